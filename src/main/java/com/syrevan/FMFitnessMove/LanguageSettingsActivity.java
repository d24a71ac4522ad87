/*
 * Activity that lists three languages with checkboxes and restarts the app in the one the user
 * taps. setAdapter checks the entry that matches the saved choosenLang, or the device locale if
 * none is saved. NotificationItemAdapter renders each row and wires its click. Tapping the checked
 * row shows a warning; tapping another calls setLocale, which sets RestClient.lang, relaunches the
 * app's launch activity in a fresh task with a lang extra, and exits the process.
 */
package com.syrevan.FMFitnessMove;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.RestClient;

import java.util.ArrayList;
import java.util.Locale;

public class LanguageSettingsActivity extends CustomAppCompatActivity
{
    private ListView listView;

    /**
     * Row model that reuses the notification-settings layout. idNotification "1", "2" or "3"
     * selects pt, en or es, and active marks the current language.
     */
    public class Notification
    {
        public String idNotification;
        public Boolean active;
        public String title;
        public Notification(String _idNotification, Boolean _active, String _title)
        {
            idNotification = _idNotification;
            active = _active;
            title = _title;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_settings);

        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.getSupportActionBar().setTitle(R.string.change_lang);

        listView = (ListView) findViewById(R.id.listViewNotificatioSettings);
        setAdapter();
    }
    private void setAdapter()
    {
        boolean pt = false;
        boolean en = false;
        boolean es = false;

        SharedPreferences prefs = this.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        String deviveLang = Locale.getDefault().toString();
        // Falls back to the device locale string, for example en_US, when no language has been
        // saved.
        String choosenLang = prefs.getString("choosenLang", deviveLang);
        Log.d("RESTCLIENT", "deviveLang: " + deviveLang);
        // Substring checks run in pt, en, es order, so at most one flag is set. A locale matching
        // none, for example fr_FR, leaves all three rows unchecked and selectable.
        if(choosenLang.contains("pt"))
        {
            pt = true;
        }
        else if(choosenLang.contains("en"))
        {
            en = true;
        }
        else if(choosenLang.contains("es"))
        {
            es = true;
        }

        ArrayList<Notification> arrayNotification = new ArrayList<>();
        arrayNotification.add(new Notification("1", pt, getString(R.string.pt_label)));
        arrayNotification.add(new Notification("2", en, getString(R.string.en_label)));
        arrayNotification.add(new Notification("3", es, getString(R.string.es_label)));
        NotificationItemAdapter arrayAdapter = new NotificationItemAdapter(getApplicationContext(), android.R.layout.simple_list_item_1, arrayNotification);
        listView.setAdapter(arrayAdapter);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Integer id = item.getItemId();

        if (id == android.R.id.home) {
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }
    public class NotificationItemAdapter extends ArrayAdapter<Notification>
    {
        private ArrayList<Notification> rows;
        public NotificationItemAdapter(Context context, int textViewResourceId, ArrayList<Notification> rows)
        {
            super(context, textViewResourceId, rows);
            this.rows = rows;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // rows is the same list passed to ArrayAdapter, so positions match the three entries
            // added in setAdapter.
            final Notification row = rows.get(position);

            // getSystemService resolves to the enclosing activity, so the inflater comes from the
            // activity.
            LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if(row.title != null)
            {

                // inflar view
                if (convertView == null)
                {
                    convertView = vi.inflate(R.layout.item_list_notification_settings, null);
                }
                if (row != null)
                {
                    TextView title =(TextView) convertView.findViewById(R.id.titleNotification);
                    TextView description =(TextView) convertView.findViewById(R.id.descriptionNotification);
                    CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBoxNotification);
                    if (title != null) {
                        // definir valores
                        title.setText(row.title);
                    }
                    description.setVisibility(View.GONE);
                    checkBox.setChecked(row.active);
                }
            }

            // This is set outside the title check, so convertView must exist by now. Every row
            // built in setAdapter takes its title from a string resource.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    if(row.active) //ja esta selecionado impedir de alterar
                    {
                        showAlertDialogMessage("", getString(R.string.select_other_lang));
                    }
                    else
                    {
                        if(row.idNotification.equals("1"))
                        {
                            Locale locale = new Locale("pt", "PT");
                            // The id is passed as an int so setLocale can map 1, 2 and 3 to the
                            // REST language code.
                            setLocale("pt_PT", locale, Integer.parseInt(row.idNotification));
                        }
                        else if(row.idNotification.equals("2"))
                        {
                            Locale locale = new Locale("en", "GB");
                            setLocale("en_GB", locale, Integer.parseInt(row.idNotification));
                        }
                        else if(row.idNotification.equals("3"))
                        {
                            Locale locale = new Locale("es", "ES");
                            setLocale("es_ES", locale, Integer.parseInt(row.idNotification));
                        }
                    }
                }
            });

            return convertView;
        }

    }
    private void showAlertDialogMessage(String title,String message)
    {
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);

        dlgAlert.setTitle(title);
        dlgAlert.setMessage(message);
        dlgAlert.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing
                    }
                });
        dlgAlert.setIcon(android.R.drawable.ic_dialog_alert);
        dlgAlert.create().show();
    }
    public void setLocale(String lang, Locale locale, int idLangMobile)
    {
        // Only idLangMobile decides RestClient.lang. The lang argument goes only into the restart
        // intent.
        if(idLangMobile == 1)
            RestClient.lang = "pt_PT";
        else if(idLangMobile == 2)
            RestClient.lang = "en_GB";
        else if(idLangMobile == 3)
            RestClient.lang = "es_ES";

        // makeRestartActivityTask builds an intent that clears the existing task and starts the
        // launch activity as its root, so every screen is recreated.
        Intent refresh = Intent.makeRestartActivityTask(getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName()).getComponent());
        refresh.putExtra("lang", lang);
        getApplicationContext().startActivity(refresh);
        // Ending the process drops all in-memory state, including the static RestClient.lang just
        // set. The lang extra is what carries the choice into the restarted app.
        Runtime.getRuntime().exit(0);
    }
}
