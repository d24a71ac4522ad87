package com.syrevan.FMFitnessMove;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A gaveta de navegacao do MainActivity: o nickname do funcionario, o ginasio actual (quando tem
 * mais do que um) e as seccoes da app.
 */
public class NavigationDrawerFragment extends Fragment {

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    public static NavigationDrawerFragment navigationDrawerFragment;

    public MenuListAdapter mAdapter;
    private TextView textViewNickname;
    private SharedPreferences prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        navigationDrawerFragment = this;
        prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        textViewNickname = (TextView) view.findViewById(R.id.textViewNickname);
        updateNickname(prefs.getString("nickname", ""));

        setGymSpinner((Spinner) view.findViewById(R.id.spinnerGyms));

        ListView listViewMenu = (ListView) view.findViewById(R.id.listViewMenu);
        mAdapter = new MenuListAdapter(getActivity(), getResources().getStringArray(R.array.navigation_drawer_sections));
        listViewMenu.setAdapter(mAdapter);
        listViewMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ((NavigationDrawerCallbacks) getActivity()).onNavigationDrawerItemSelected(position);
            }
        });
        return view;
    }

    public void updateNickname(String nickname) {
        textViewNickname.setText(nickname);
    }

    // o ginasio escolhido passa a ser o ginasioActual e os fragments sao avisados atraves do MainActivity.ms
    private void setGymSpinner(Spinner spinnerGyms) {
        final ArrayList<String> gyms = new ArrayList<>(Arrays.asList(prefs.getString("listOfGyms", "").split(";")));
        gyms.remove("");
        if (gyms.size() < 2) {
            spinnerGyms.setVisibility(View.GONE);
            return;
        }
        ArrayAdapter<String> gymsAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, gyms);
        gymsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGyms.setAdapter(gymsAdapter);
        spinnerGyms.setSelection(Math.max(0, gyms.indexOf(prefs.getString("ginasioActual", ""))));
        spinnerGyms.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (gyms.get(position).equals(prefs.getString("ginasioActual", "")))
                    return;
                prefs.edit().putString("ginasioActual", gyms.get(position)).apply();
                ((MainActivity) getActivity()).ms.setS(gyms.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * As entradas da gaveta, uma por seccao.
     */
    public static class MenuListAdapter extends BaseAdapter {

        private final Context context;
        private final String[] sections;

        public MenuListAdapter(Context context, String[] sections) {
            this.context = context;
            this.sections = sections;
        }

        @Override
        public int getCount() {
            return sections.length;
        }

        @Override
        public Object getItem(int position) {
            return sections[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(sections[position]);
            return convertView;
        }
    }
}
