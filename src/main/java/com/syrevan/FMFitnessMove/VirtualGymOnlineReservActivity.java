/*
 * Fetches the reservation types for the gym stored in preferences, shows them as a horizontal tab
 * strip, and places a child fragment for the chosen tab. onCreateView calls importAssets, which
 * sets prefs and progressDialog, before getBlocksReservationTypes, since the request needs both. A
 * successful response is parsed into dinamicFilterItems, and configTabLayout then builds the tabs
 * and calls changeFragment; later tab taps arrive through action. When the body reports a status
 * outside 200–299, the fragment registers as a token observer, asks for a new token, and
 * onTokenChange either runs the fetch again or logs out.
 */
package com.syrevan.FMFitnessMove;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.CustomHorizontalTabsAdapter;
import com.syrevan.FMFitnessMove.library.ProgressBuilder;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.FMFitnessMove.library.tokenObserver.Subject;
import com.syrevan.FMFitnessMove.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymOnlineReservActivity extends Fragment implements TokenObserver, CustomHorizontalTabsAdapter.TabsInterface {

    RecyclerView listViewFilterCategories;
    /**
     * Rebuilt on every fetch; its order sets the tab positions, so an index from the adapter is
     * used directly as an index into this list.
     */
    ArrayList<Filter> dinamicFilterItems;
    SharedPreferences prefs;
    ProgressBuilder progressDialog;


    ImageView imageViewIcon;
    TextView textViewDescricao;

    /**
     * Both labels hold defaults that the server response may replace; a value of 1 for
     * showClassesMobileLabel adds a group-classes entry with id 0 at the head of the list.
     */
    String groupClassesMobileLabel = "";
    int showClassesMobileLabel = 1;

    private Subject mAccessTokenUtilities;
    /**
     * Id of the filter whose fragment is shown; its string form is the child fragment's tag and
     * back-stack name.
     */
    public int id;
    CustomHorizontalTabsAdapter adapter;
    LinearLayout linearLayoutEmpty;
    ArrayList<CustomHorizontalTabsAdapter.TabItem> tabs;

    /**
     * Set to 1 only when a token renewal is started from the fetch; onTokenChange runs the fetch
     * again only for that value and then clears it.
     */
    private Integer requestToReload = null;

    public void importAssets(View view) {

        prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        imageViewIcon = view.findViewById(R.id.imageViewIcon);
        textViewDescricao = view.findViewById(R.id.textViewDescricao);

        listViewFilterCategories = view.findViewById(R.id.listViewFilterCategories);
        progressDialog = new ProgressBuilder(getActivity(), getString(R.string.VirtualGymTaskEditorActivity_21));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        groupClassesMobileLabel = getString(R.string.VirtualGymOnlineReservActivity_2);
        View view = inflater.inflate(R.layout.online_reservs_layout, container, false);
        setHasOptionsMenu(true);
        importAssets(view);

        getBlocksReservationTypes();

        return view;
    }

    private void getBlocksReservationTypes() {

        // When no gym is stored yet, the first name in the semicolon-separated "listOfGyms" is
        // looked up as a preference key holding the gym id as text, with "2" as the default. For
        // example, "A;B" with "A" mapped to "5" stores 5.
        if (!prefs.contains("lastOpenReservesGym")) {
            ArrayList<String> listGyms = new ArrayList<>(Arrays.asList(prefs.getString("listOfGyms", "").split(";")));
            if (listGyms.size() > 0) {
                prefs.edit().putInt("lastOpenReservesGym", Integer.parseInt(prefs.getString(listGyms.get(0), "2"))).apply();
            }
        }

        progressDialog.showProgressDialog();

        // Started empty before the request, so a repeated fetch, such as the one after a token
        // renewal, does not add duplicates.
        dinamicFilterItems = new ArrayList<>();

        RequestParams requestParams = new RequestParams();
        requestParams.put("fk_idGinasio", prefs.getInt("lastOpenReservesGym", 2));
        // The token is read again on each call, so a retry after renewal sends the new token.
        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get("apiCalendarAndSchedule.php?method=getBlocksReservationTypes", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = "";
                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject json = new JSONObject(response);
                    if (json.has("status")) {
                        // A status in the body outside 2xx is handled as a token failure: the
                        // fragment waits for onTokenChange, and the return skips parsing. A body
                        // without "status", or one that is not JSON, falls through to the parse
                        // below, which then reports the error.
                        if (json.getInt("status") < 200 || json.getInt("status") > 299) {
                            // Begin access token generation
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymOnlineReservActivity.this);
                            requestToReload = 1;

                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {

                    JSONObject json = new JSONObject(response);
                    // getInt throws when the key is absent, and that reaches the catch below,
                    // which shows the no-communication alert.
                    Integer success = json.getInt("successGetBlocksReservationTypes");
                    if (success == 1) {
                        JSONArray jsonArray = new JSONArray();
                        if (json.has("getBlocksReservationTypes"))
                            jsonArray = json.getJSONArray("getBlocksReservationTypes");

                        if (json.has("groupClassesMobileLabel"))
                            groupClassesMobileLabel = json.getString("groupClassesMobileLabel");

                        if (json.has("showClassesMobileLabel"))
                            showClassesMobileLabel = json.getInt("showClassesMobileLabel");

                        // Example: with showClassesMobileLabel 1 and two server types, three
                        // filters result, and group classes sit at index 0.
                        if (showClassesMobileLabel == 1) {
                            Filter filter = new Filter(0, groupClassesMobileLabel);
                            dinamicFilterItems.add(filter);
                        }

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // Each entry must carry all four keys; one missing key throws, so no
                            // tabs are built and the error alert is shown instead.
                            Filter filter = new Filter(jsonObject.getInt("idTiposReserva"), jsonObject.getString("descricao"));
                            filter.percentagem = jsonObject.getInt("percentagem");
                            filter.esconderLotacaoCinza = jsonObject.getInt("esconderLotacaoCinza");
                            dinamicFilterItems.add(filter);
                        }

                        configTabLayout();

                    } else {
                        // A failure reported by the server shows the title and message from the
                        // response.
                        showAlertDialogMessage(json.getString("title"), json.getString("message"));

                        if (getActivity() != null && !getActivity().isFinishing() && progressDialog != null)
                            progressDialog.dismissProgressDialog();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));

                    if (getActivity() != null && !getActivity().isFinishing() && progressDialog != null)
                        progressDialog.dismissProgressDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // isAdded guards the getString calls, which need an attached fragment.
                if (isAdded()) {
                    if (getActivity() != null && !getActivity().isFinishing() && progressDialog != null) {
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));

                        progressDialog.dismissProgressDialog();
                    }
                }
            }

        });
    }

    /**
     * Builds one tab per filter, selects the one stored as "idTiposReservaForReload", and opens
     * its fragment. With no filters, no fragment is opened.
     */
    public void configTabLayout() {

        tabs = new ArrayList<>();

        for (Filter filter : dinamicFilterItems) {
            // Id 0 gets the group-classes drawables; every other filter gets the location
            // drawables.
            tabs.add(new CustomHorizontalTabsAdapter.TabItem(filter.id, filter.descricao, (filter.id == 0 ? R.drawable.aulas_grupo_branco : R.drawable.local_white), (filter.id == 0 ? R.drawable.aulas_grupo_180 : R.drawable.local_b4b4b4)));
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);

        adapter = new CustomHorizontalTabsAdapter(tabs, VirtualGymOnlineReservActivity.this);
        int pos = 0;
        for (Filter i : dinamicFilterItems) {
            if (i.id == prefs.getInt("idTiposReservaForReload", 0)) {
                adapter.activePos = pos;
                break;
            }
            pos++;
        }
        if (pos > dinamicFilterItems.size() - 1) pos = 0;

        listViewFilterCategories.setAdapter(adapter);
        listViewFilterCategories.setLayoutManager(linearLayoutManager);

        // The strip is hidden when fewer than two filters exist, so a single type opens its
        // fragment with no tab bar.
        if (dinamicFilterItems != null) {
            if (dinamicFilterItems.size() < 2)
                listViewFilterCategories.setVisibility(View.GONE);
        } else
            listViewFilterCategories.setVisibility(View.GONE);

        // changeFragment reads the list by index, so it is called only when at least one filter
        // exists.
        if (!dinamicFilterItems.isEmpty())
            changeFragment(pos);

        if (getActivity() != null && !getActivity().isFinishing() && progressDialog != null) {
            // The dialog is dismissed 300 ms later through the list view's message queue rather
            // than at once.
            listViewFilterCategories.postDelayed(new Runnable() {
                public void run() {
                    progressDialog.dismissProgressDialog();
                }
            }, 300);
        }
    }

    /**
     * Reuses a child fragment found by the filter's id tag, or creates one: id 0 gets the class
     * list, any other id gets the reservations fragment with the filter's fields as arguments.
     * Both branches replace the content and push onto the back stack under the same tag;
     * commitAllowingStateLoss lets the commit run even after the state has been saved. Any
     * exception from the usage report, including a failed cast, is ignored.
     */
    public void changeFragment(int index) {
        if (getActivity() == null)
            return;

        id = dinamicFilterItems.get(index).id;

        Filter filter = dinamicFilterItems.get(index);

        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        Fragment fragment = manager.findFragmentByTag(String.valueOf(id));
        if (fragment == null) {

            if (id == 0) {
                fragment = new VirtualGymListClassesActivity();
            } else {
                fragment = new VirtualGymGymReservationsFragment();
                Bundle args = new Bundle();
                args.putInt("idTiposReserva", id);
                args.putInt("percentagem", filter.percentagem);
                args.putInt("esconderLotacaoCinza", filter.esconderLotacaoCinza);
                args.putString("descricao", filter.descricao);
                fragment.setArguments(args);
            }

            transaction.replace(R.id.content, fragment, String.valueOf(id)).addToBackStack(String.valueOf(id));
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.content, fragment, String.valueOf(id)).addToBackStack(String.valueOf(id));
            transaction.commitAllowingStateLoss();
        }

        try {
            ((CustomAppCompatActivity) getActivity()).sendUsageDateToServer();
        } catch (Exception e) {
        }
    }

    /**
     * Called by the tab adapter with a position that matches dinamicFilterItems, because
     * configTabLayout builds tabs in the same order.
     */
    @Override
    public void action(int index) {
        changeFragment(index);
    }

    /**
     * Modal alert whose OK button only closes it; it needs an attached activity for the builder.
     */
    public void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Called by AccessTokenUtilities after a renewal. On success, a pending fetch is run again;
     * any other result logs out through MainActivity.
     */
    @Override
    public void onTokenChange(Integer isSuccess) {
        if (isSuccess == AccessTokenUtilities.TOKEN_GERADO) {
            if (requestToReload != null && requestToReload == 1) {
                getBlocksReservationTypes();
            }

            requestToReload = null;
        } else {
            //unsuccess, then logout
            if (getActivity() != null)
                ((MainActivity) getActivity()).logout();
        }
    }

    /**
     * One reservation type. Id 0 is reserved for the group-classes entry; percentagem and
     * esconderLotacaoCinza are set only for server entries and are passed to the reservations
     * fragment.
     */
    class Filter {
        int id, percentagem, esconderLotacaoCinza;
        String descricao;

        Filter(int id, String descricao) {
            this.id = id;
            this.descricao = descricao;
        }
    }
}
