/*
 * Fragment screen that lists a gym's customers, fetched page by page from the server, narrowed by
 * saved filters, dynamic filters or a search box, with an actions dialog for each customer.
 * onCreateView binds the views and calls getAllMobileFilters, which parses the filter catalogue
 * and the saved filters, builds the strip of pinned filter chips and then requests the first page
 * through getCustomersByPage. That method builds or reuses the JSON request body, adds paging and
 * sort keys and posts it. The response rows are appended to items, the list the adapter holds, and
 * scrolling to the bottom asks for the next page. lastCalledFilter, page, usedJsonFilter and the
 * pinned set and usage counters in SharedPreferences carry state between these calls. When a
 * response body carries a non-2xx status, a new access token is requested and onTokenChange
 * repeats the request recorded in requestToReload.
 */
package com.syrevan.FMFitnessMove;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.library.Constants;
import com.syrevan.FMFitnessMove.library.CustomListViewUsersAdapter;
import com.syrevan.FMFitnessMove.library.DinamicFilterDialog;
import com.syrevan.FMFitnessMove.library.Filtro;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.LoginUtilities;
import com.syrevan.FMFitnessMove.library.ManagerUtilities;
import com.syrevan.FMFitnessMove.library.ProgressBuilder;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.StringUtils;
import com.syrevan.FMFitnessMove.library.TipoFiltros;
import com.syrevan.FMFitnessMove.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.FMFitnessMove.library.tokenObserver.Subject;
import com.syrevan.FMFitnessMove.library.tokenObserver.TokenObserver;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so a request can be repeated after the access token is regenerated, and
 * ManagerUtilities.Observer so the start-plan action can report back; of those observer methods
 * only genericOperation and onTokenChange act.
 */
public class VirtualGymListUsersActivity extends Fragment implements TokenObserver, ManagerUtilities.Observer{

    private EditText inputSearch;
    /**
     * Main-thread handler holding the delayed search callback; resetDisconnectTimer and
     * stopDisconnectTimer post and cancel on it.
     */
    private Handler searchHandler = new Handler();
    private RelativeLayout relativeLayoutNoData;
    private TextView textViewObsMsg;
    private ImageView imageViewChangeSearchType;
    /**
     * Strip of pinned filter chips; it and relativeLayoutSearch are shown alternately, so opening
     * the search bar hides the strip and closing it brings the strip back.
     */
    HorizontalScrollView horizontalScrollView;
    LinearLayout linearLayoutPinned;
    TextView textViewClose;
    ImageView imageViewCancelSearch;
    View rootView;
    /**
     * The "com.ovg_manager" preferences, read for employee, gym, role and token, and written for
     * the pinned filter set and the per-filter usage counters.
     */
    SharedPreferences prefs;
    /**
     * Shown while a request runs and dismissed by that request's handlers.
     */
    public ProgressBuilder progressDialog;
    private Subject mAccessTokenUtilities;
    /**
     * Which request onTokenChange repeats once a new token arrives: 5 for getTaskTypes, 6 for
     * getAllMobileFilters, null when nothing is pending.
     */
    private Integer requestToReload = null;
    /**
     * Taken from each customer page response and handed to every new adapter.
     */
    private boolean canUpdateManagers = false;
    /**
     * Id of the predefined saved filter, from the server or chosen in the filters dialog; it is
     * drawn first in the pinned strip and its pin cannot be removed.
     */
    Integer predefined = null;
    /**
     * Description and id of the saved filters tagged own_clients_filter and func_clients_filter;
     * the ids pad the most-used section of the filters dialog and stay null when no such tag
     * arrives.
     */
    String own_clients_filter = null;
    Integer own_clients_filterId = null;
    String func_clients_filter = null;
    Integer func_clients_filterId = null;
    /**
     * Parallel lists rebuilt by setPinnedFilters: at each index the inflated chip view and its
     * text view, whose tag is the filter id.
     */
    ArrayList<View> allPinnedView = new ArrayList<>();
    ArrayList<TextView> allPinned = new ArrayList<>();
    /**
     * First chip view ever inflated; it is set only while null, and scroll targets are measured as
     * offsets from its left edge.
     */
    View firstView = null;

    /**
     * True from the moment a page request is sent until its success or failure handler runs; the
     * scroll listener does not load while it is set.
     */
    boolean isLoadingMoreItems = false;
    /**
     * Rows per page; onCreateView resets it to 25.
     */
    int pageSize = 25;
    /**
     * Set when the last response returned fewer rows than pageSize, which stops further
     * scroll-triggered loads.
     */
    private boolean lastPage = false;
    /**
     * Id of the saved filter currently applied, or 0 when the list comes from the dynamic filters
     * or the search box; it drives chip highlighting and what the filter button opens.
     */
    Integer lastCalledFilter = 0;

    /**
     * Binds the layout's views and their click handlers. imageViewCancelSearch is read from the
     * rootView field rather than the parameter, so the field must already hold the inflated
     * layout, as onCreateView ensures before calling.
     */
    public void importarAssets(View rootView) {
        prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        inputSearch = (EditText) rootView.findViewById(R.id.inputSearch);
        relativeLayoutNoData = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutNoData);
        textViewObsMsg = (TextView) rootView.findViewById(R.id.textViewObsMsg);
        imageViewChangeSearchType = (ImageView) rootView.findViewById(R.id.imageViewChangeSearchType);
        horizontalScrollView = rootView.findViewById(R.id.horizontalScrollView);
        linearLayoutPinned = rootView.findViewById(R.id.linearLayoutPinned);
        textViewClose = rootView.findViewById(R.id.textViewClose);
        imageViewCancelSearch = (ImageView) this.rootView.findViewById(R.id.imageViewCancelSearch);
        // Opens a dialog with three search modes; the choice sets typeFilter to 0, 1 or 2 with the
        // matching hint, and buildJsonFilter reads typeFilter on the next search.
        imageViewChangeSearchType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(getActivity(), R.style.full_screen_dialog_2);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.change_filter_type);
                TextView textViewNameOrNum = (TextView) dialog.findViewById(R.id.textViewNameOrNum);
                TextView textViewEmail = (TextView) dialog.findViewById(R.id.textViewEmail);
                TextView textViewPhone = (TextView) dialog.findViewById(R.id.textViewPhone);
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getId() == R.id.textViewNameOrNum) {
                            typeFilter = 0;
                            inputSearch.setHint(R.string.search_label_n_or_name);
                        } else if (v.getId() == R.id.textViewEmail) {
                            typeFilter = 1;
                            inputSearch.setHint(R.string.search_label_email);
                        } else if (v.getId() == R.id.textViewPhone) {
                            typeFilter = 2;
                            inputSearch.setHint(R.string.search_label_phone);
                        }
                        dialog.dismiss();
                    }
                };
                textViewNameOrNum.setOnClickListener(onClickListener);
                textViewEmail.setOnClickListener(onClickListener);
                textViewPhone.setOnClickListener(onClickListener);

                dialog.show();
            }
        });
        // The default hint matches the initial typeFilter of 0.
        inputSearch.setHint(R.string.search_label_n_or_name);
        TabHost mTabHost = (TabHost) rootView.findViewById(R.id.tabHost2);

        listViewUsers = (ListView) rootView.findViewById(R.id.listUsersListView);

        relativeLayoutSearch = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutSearch);
        // The search bar starts hidden; the action_search menu item and textViewClose toggle it
        // against the pinned strip.
        relativeLayoutSearch.setVisibility(View.GONE);

        textViewTypeHistory = (TextView) rootView.findViewById(R.id.textViewTypeHistory);
        textViewTypeHistory2 = (TextView) rootView.findViewById(R.id.textViewTypeHistory2);

        imageViewFilterList = (ImageView) rootView.findViewById(R.id.imageViewFilterList);
        imageViewFilterList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a saved filter applied the button opens the saved filters dialog; with none
                // (null or 0) it goes straight to the dynamic filter dialog.
                if(lastCalledFilter != null && !lastCalledFilter.equals(0)){
                    showAllFilters();
                } else {
                    new DinamicFilterDialog(confirmInterface, getActivity(), dynamicFilterKeys, dynamicFilter, allFilters).showFilterDialog();
                }
            }
        });

        textViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                relativeLayoutSearch.setVisibility(View.GONE);
                horizontalScrollView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Shows the saved filters in a full-screen dialog whose rows setFilterDialogLayout builds;
     * confirmInterface.goBack returns here from the dynamic filter dialog.
     */
    private void showAllFilters(){

        final Dialog dialog = new Dialog(getActivity(), R.style.full_screen_dialog_2);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.filter_intermitiated_layout);
        setFilterDialogLayout(dialog);

        TextView textViewClose = (TextView) dialog.findViewById(R.id.textViewClose);
        textViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Fills the saved filters dialog with one row per saved filter, split into a most-used section
     * and an others section, and wires each row's apply, pin and predefined controls. Both
     * containers are cleared first, so it can be called again on the same dialog to rebuild it
     * after the predefined filter changes.
     */
    private void setFilterDialogLayout(final Dialog dialog){

        RelativeLayout relativeLayoutAdvancedSearch = (RelativeLayout) dialog.findViewById(R.id.relativeLayoutAdvancedSearch);
        TextView textViewAdvancedSearch = (TextView) dialog.findViewById(R.id.textViewAdvancedSearch);

        // Advanced search swaps this dialog for the dynamic filter dialog, which works on the same
        // allFilters, dynamicFilterKeys and dynamicFilter as this fragment.
        relativeLayoutAdvancedSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                new DinamicFilterDialog(confirmInterface, getActivity(), dynamicFilterKeys, dynamicFilter, allFilters).showFilterDialog();
                dialog.dismiss();
            }
        });

        // Picks up to three frequently used filters from the counters stored under
        // filterIdUsage_<id>. Each limit starts at 5, so a filter needs more than 5 uses to
        // qualify, and an id of 0 marks an empty slot.
        Integer firstMostUsedFilter = 0;
        Integer firstHigherLimit = 5;
        Integer secondMostUsedFilter = 0;
        Integer secondHigherLimit = 5;
        Integer thirdMostUsedFilter = 0;
        Integer thirdHigherLimit = 5;

        // Each count is tested against the first limit, then the second, then the third. For
        // counts 9, 7 and 6 in list order: 9 takes the first slot, 7 fails 9 but beats 5 for the
        // second, and 6 beats only the third limit.
        for(int i = 0; i < customFilterID.size(); i++){
            int idFilter = customFilterID.get(i);
            String filterIdUsage = "filterIdUsage_" + idFilter;
            int currentFilterIdUsage = prefs.getInt(filterIdUsage, 0);
            if (currentFilterIdUsage > firstHigherLimit ){
                firstMostUsedFilter = idFilter;
                firstHigherLimit = currentFilterIdUsage;
            } else if (currentFilterIdUsage > secondHigherLimit){
                secondMostUsedFilter = idFilter;
                secondHigherLimit = currentFilterIdUsage;
            } else if (currentFilterIdUsage > thirdHigherLimit){
                thirdMostUsedFilter = idFilter;
                thirdHigherLimit = currentFilterIdUsage;
            }
        }

        ArrayList<Integer> mostUsedFilters = new ArrayList<>();

        if(firstMostUsedFilter > 0){
            mostUsedFilters.add(firstMostUsedFilter);
        }
        if(secondMostUsedFilter > 0){
            mostUsedFilters.add(secondMostUsedFilter);
        }
        if(thirdMostUsedFilter > 0){
            mostUsedFilters.add(thirdMostUsedFilter);
        }
        // Pads with the own-clients and func-clients filter ids: both when fewer than two filters
        // qualified, only the own-clients id when exactly two did, none when three did.
        if(mostUsedFilters.size() == 0 || mostUsedFilters.size() == 1){
            mostUsedFilters.add(own_clients_filterId);
            mostUsedFilters.add(func_clients_filterId);
        } else if(mostUsedFilters.size() == 2){
            mostUsedFilters.add(own_clients_filterId);
        }

        // One-element array so the anonymous listeners can change which predefined icon is
        // currently marked.
        final ImageView[] predefinedFilterImageView = {null};
        LinearLayout linearLayoutMostUsedFilters = (LinearLayout) dialog.findViewById(R.id.linearLayoutMostUsedFilters);
        ArrayList<View> additionalMostUsedFilters = new ArrayList<>();
        LinearLayout linearLayoutOtherFilters = (LinearLayout) dialog.findViewById(R.id.linearLayoutOtherFilters);
        linearLayoutMostUsedFilters.removeAllViews();
        linearLayoutOtherFilters.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View predefinedFilter = null;

        // customFilterDescs and customFilterID are filled together, so the same index gives one
        // filter's description and id.
        for(int i = 0; i < customFilterDescs.size(); i++){

            final int id = customFilterID.get(i);
            String filterDesc = customFilterDescs.get(i);

            View view = inflater.inflate(R.layout.filter_intermitiated_layout_row, null);

            TextView textView = (TextView) view.findViewById(R.id.textView);
            textView.setText(filterDesc);
            // Applying a filter bumps its usage counter, drops the loaded rows and the cached
            // request body so getCustomersByPage builds a fresh one for this id, then closes the
            // dialog and scrolls the strip to the filter's chip if it is shown.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String idFiltroStr = "filterIdUsage_" + id;
                    int filterUsage = prefs.getInt(idFiltroStr, 0);
                    prefs.edit().putInt(idFiltroStr, (filterUsage + 1)).apply();


                    items = null;
                    usedJsonFilter = null;
                    getCustomersByPage(true, id);
                    dialog.dismiss();
                    scrollToAPinnedFilter();
                }
            });

            final ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            // The pin icon is filled when the id is in the stored pinned set or is the predefined
            // filter, which is always shown pinned.
            HashSet<String> aux = (HashSet<String>) prefs.getStringSet("pinnedFiltersUsers", new HashSet<>());
            int drawable = R.drawable.afixar;
            if(aux.contains(String.valueOf(id)) || Integer.valueOf(id).equals(predefined)){
                drawable = R.drawable.afixado;
            }
            imageView.setImageResource(drawable);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The predefined filter cannot be unpinned; a warning is shown instead.
                    if(Integer.valueOf(id).equals(predefined)){
                        showAlertDialogMessage(getString(R.string.warning), getString(R.string.pinned_warning));
                    } else {
                        // The stored set is copied, changed and written back as a new instance.
                        HashSet<String> aux = new HashSet<>(prefs.getStringSet("pinnedFiltersUsers", new HashSet<String>()));
                        // The id and the icon are toggled together, then the set is stored and the
                        // strip rebuilt so the chip appears or disappears at once.
                        if(aux.contains(String.valueOf(id))){
                            aux.remove(String.valueOf(id));
                            imageView.setImageResource(R.drawable.afixar);
                        } else {
                            aux.add(String.valueOf(id));
                            imageView.setImageResource(R.drawable.afixado);
                        }
                        prefs.edit().putStringSet("pinnedFiltersUsers", aux).apply();
                        setPinnedFilters();
                    }
                }
            });
            final ImageView imageViewPredefined = (ImageView) view.findViewById(R.id.imageViewPredefined);
            // The predefined marker is filled only on the current predefined filter's row.
            imageViewPredefined.setImageResource(Integer.valueOf(id).equals(predefined) ? R.drawable.aval_quest_white : R.drawable.aval_quest_empty_white);
            imageViewPredefined.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Choosing a new predefined filter unmarks the previous icon, marks this one,
                    // records the id locally and through LayoutUtilities.setPredefinedFilter for
                    // the logged-in employee, then rebuilds the strip and this dialog so the row
                    // moves to the top. Tapping the current one only shows a warning.
                    if(!Integer.valueOf(id).equals(predefined)){
                        if(predefinedFilterImageView[0] != null ){
                            predefinedFilterImageView[0].setImageResource(R.drawable.aval_quest_empty_white);
                        }
                        imageViewPredefined.setImageResource(R.drawable.aval_quest_white);
                        predefinedFilterImageView[0] = imageViewPredefined;
                        predefined = id;
                        try {
                            LayoutUtilities.setPredefinedFilter(getContext(), 3, id, prefs.getString("numFuncionario", ""));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        setPinnedFilters();
                        setFilterDialogLayout(dialog);

                    } else {
                        showAlertDialogMessage(getString(R.string.warning), getString(R.string.predefined_warning));
                    }
                }
            });

            // Row placement: the predefined row is held back to lead the most-used section, rows
            // whose id is in mostUsedFilters follow it in list order, and all others go to the
            // others section.
            if (Integer.valueOf(id).equals(predefined)) {
                predefinedFilterImageView[0] = imageViewPredefined;
                predefinedFilter = view;
            } else if (mostUsedFilters.contains(id)) {
                additionalMostUsedFilters.add(view);
            } else {
                linearLayoutOtherFilters.addView(view);
            }
        }
        // Added after the loop so the predefined row leads the section wherever it sits in the
        // list.
        if(predefinedFilter != null){
            linearLayoutMostUsedFilters.addView(predefinedFilter);
        }

        for (View item : additionalMostUsedFilters) {
            linearLayoutMostUsedFilters.addView(item);
        }
    }

    /**
     * Resets the per-screen state, because a fragment instance can create its view more than once
     * and these fields would keep values from the earlier view, then starts loading unless the
     * orientation check returns the bare layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.list_users_listview_new, container, false);
        // Shown at once; the handlers of the customer request dismiss it.
        progressDialog = new ProgressBuilder(getActivity(), getString(R.string.VirtualGymTaskEditorActivity_21));
        progressDialog.showProgressDialog();

        allFilters = null;
        dynamicFilterKeys = null;
        dynamicFilter = null;
        dynamicSelectAll = null;
        adapter = null;
        page = null;
        pageOffset = null;
        pageSize = 25;
        items = null;
        lastPage = false;

        // The screen size bits of the configuration decide tablet versus phone; large and
        // extra-large both count as tablet.
        final int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        final boolean isTablet = screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        // Tablets in portrait and phones in landscape get the bare layout with no views wired and
        // no data requested. The progress dialog shown above is dismissed in that case.
        if ((isTablet && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) || (!isTablet && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            progressDialog.dismissProgressDialog();
            return rootView;
        }
        // The options menu and view wiring happen only past the orientation check, so menu
        // handlers can rely on the views being bound.
        setHasOptionsMenu(true);
        importarAssets(rootView);
        SharedPreferences prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        // Kept for addAdapterToListView, which copies it into ClientFilter.
        nickname = prefs.getString("nickname", "");

        ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.VirtualGymListUsersActivity_2_1));

        // Starts the load chain: filter catalogue and saved filters, pinned strip, then the first
        // customer page.
        getAllMobileFilters();

        imageViewCancelSearch.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 // The flag is raised before the text is cleared so the text watcher runs the
                 // search at once instead of scheduling the delayed one.
                 statusSearchCanceled = true;
                 inputSearch.setText("");
                 hideKeyboard();
             }
         });

        hideKeyboard();
        return rootView;
    }

    /**
     * Fetches in one GET the dynamic filter catalogue, the employee's saved filters, the
     * predefined filter id and the inquiry types, hands each to its parser and then requests the
     * first customer page.
     */
    public void getAllMobileFilters() {

        RequestParams params = new RequestParams();
        // The gym id is read in two steps: ginasioActual holds a preference key, and the value
        // stored under that key is sent as fk_idGinasio.
        String ginasioActual = prefs.getString("ginasioActual", "");
        params.put("fk_idGinasio", prefs.getString(ginasioActual, ""));
        params.put("numFuncionario", prefs.getString("numFuncionario", ""));
        params.put("cod_cargo", prefs.getString("cod_cargo", ""));
        params.put("idAreas", 3);

        SharedPreferences prefs2 = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        // RestClient reads the token from this static field, so it is set right before each
        // request.
        RestClient.currentToken = prefs2.getString("accessToken", "accessToken");
        RestClient.get("apiDynamicFilters.php?method=getAllMobileFilters", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String responseBody = "";

                try {
                    responseBody = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsn = new JSONObject(responseBody);
                    if (jsn.has("status")) {
                        int statusCodeReceived = jsn.getInt("status");

                        // A body status outside 200–299 is treated as a token problem: the
                        // fragment registers with AccessTokenUtilities, records 6 so onTokenChange
                        // calls getAllMobileFilters again, and stops handling this response.
                        if (statusCodeReceived < 200 || statusCodeReceived > 299) {
                            //request a new token
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymListUsersActivity.this);
                            requestToReload = 6;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), null);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A body without successGetAllMobileFilters throws here, which ends in the
                // no-communication alert.
                try {
                    JSONObject jsn = new JSONObject(responseBody);
                    Integer success = jsn.getInt("successGetAllMobileFilters");

                    if (extraOptions == null) {
                        extraOptions = new ArrayList<>();
                    }

                    if (extraOptionsMap == null) {
                        extraOptionsMap = new HashMap<>();
                    }

                    // The inquiry types live in static lists and are filled only while empty, so
                    // they load once and are reused by later screens. Each description maps to its
                    // idTipoQuestionario; a repeated description appears twice in the list while
                    // the map keeps the last id.
                    if (extraOptions.size() == 0) {

                        JSONArray jsnarray = new JSONArray();
                        JSONObject jsntipo = new JSONObject(responseBody);
                        if (jsntipo.has("getAllInquiryTypesByTypeOfEvaluation")) {
                            jsnarray = new JSONObject(responseBody).getJSONArray("getAllInquiryTypesByTypeOfEvaluation");
                        }
                        for (int j = 0; j < jsnarray.length(); j++) {
                            Integer id = jsnarray.getJSONObject(j).getInt("idTipoQuestionario");
                            String text = jsnarray.getJSONObject(j).getString("descricao");
                            extraOptions.add(text);
                            extraOptionsMap.put(text, id);
                        }
                    }

                    // The task type lists shared with VirtualGymTaskEditorActivity are emptied
                    // here, so an add-task action from the options dialog finds them empty and
                    // fetches them through getTaskTypes.
                    if (VirtualGymTaskEditorActivity.todosTiposTarefas != null && VirtualGymTaskEditorActivity.todosTiposTarefasDescs != null) {
                        VirtualGymTaskEditorActivity.todosTiposTarefas.clear();
                        VirtualGymTaskEditorActivity.todosTiposTarefasDescs.clear();
                    } else {
                        VirtualGymTaskEditorActivity.todosTiposTarefas = new ArrayList<VirtualGymTaskEditorActivity.TipoTarefa>();
                        VirtualGymTaskEditorActivity.todosTiposTarefasDescs = new ArrayList<String>();
                    }

                    if (success == 1) {

                        // Without a predefined key the field keeps its current value, null after
                        // onCreateView, and the first page is then requested with no saved filter
                        // id.
                        if(jsn.has("predefined")){
                            predefined = jsn.getInt("predefined");
                        }

                        // allFilters runs first so the dynamic filter maps exist before they are
                        // used. setPinnedFilters, called inside getAllFilterByEmployeeAndTypeAux,
                        // highlights by the previous lastCalledFilter, so updatePinnedFilters is
                        // called after assigning the predefined id to recolour the chips.
                        allFilters(jsn);
                        getAllFilterByEmployeeAndTypeAux(jsn);

                        lastCalledFilter = predefined;
                        updatePinnedFilters();
                        // newFilter false takes the paging branch, so with page still null from
                        // onCreateView this asks for page 1 at offset 0.
                        getCustomersByPage(false, predefined);

                    } else {
                        // getActivity is checked because the response can arrive after the
                        // fragment has been detached.
                        if(getActivity() != null) {
                            showAlertDialogMessage(getString(R.string.VirtualGymListTasksActivity_4), jsn.getString("message"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(getActivity() != null) {
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                if(getActivity() != null) {
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }
        });
    }

    /**
     * Shows the section title and the total customer count for the current filter; does nothing
     * once detached.
     */
    private void setFitlerButtons(Integer idFilter, Integer numberOfClients) {

        if(getActivity() == null){
            return;
        }
        textViewTypeHistory.setText(getString(R.string.title_section1));
        textViewTypeHistory2.setText(String.valueOf(numberOfClients));
    }

    /**
     * Rebuilds the saved filter lists from the getAllFilterByEmployeeAndTypeAux array, in server
     * order, and notes the own-clients and func-clients filters by their tag. A missing key throws
     * JSONException to the caller.
     */
    public void getAllFilterByEmployeeAndTypeAux(JSONObject jsn) throws JSONException {

        customFilterDescs = new ArrayList<>();
        customFilterID = new ArrayList<>();

        JSONArray jsntipo = new JSONObject(jsn.toString()).getJSONArray("getAllFilterByEmployeeAndTypeAux");
        for (int j = 0; j < jsntipo.length(); j++) {
            JSONObject json_data = jsntipo.getJSONObject(j);
            String name = json_data.getString("descricao");
            Integer id = json_data.getInt("idFiltros");

            customFilterDescs.add(name);
            customFilterID.add(id);
            if(json_data.getString("tag").equals("own_clients_filter")){
                own_clients_filter = json_data.getString("descricao");
                own_clients_filterId = json_data.getInt("idFiltros");
            }
            if(json_data.getString("tag").equals("func_clients_filter")){
                func_clients_filter = json_data.getString("descricao");
                func_clients_filterId = json_data.getInt("idFiltros");
            }
        }

        // The strip is rebuilt from the new lists, and invalidateOptionsMenu makes the activity
        // recreate the menu.
        setPinnedFilters();
        if(getActivity() != null){
            getActivity().invalidateOptionsMenu();//force menu update
        }
    }

    /**
     * Rebuilds the strip of pinned filter chips: the predefined filter first, then each pinned
     * filter in server order. The chip lists are reset before the detached check, so no views from
     * an earlier strip stay referenced.
     */
    private void setPinnedFilters() {

        allPinnedView = new ArrayList<>();
        allPinned = new ArrayList<>();

        if(getActivity() == null){
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        HashSet<String> aux;
        // On first use the pinned set is seeded with the first two saved filter ids; the break
        // after index 1 ends the loop. For ids 12, 7, 30 the stored set is "12" and "7".
        if(!prefs.contains("pinnedFiltersUsers")){
            aux = new HashSet<>();
            for(int i = 0; i < customFilterID.size(); i++){
                aux.add(String.valueOf(customFilterID.get(i)));
                if(i >= 1){
                    break;
                }
            }
            prefs.edit().putStringSet("pinnedFiltersUsers", aux).apply();
        } else {
            aux = (HashSet<String>) prefs.getStringSet("pinnedFiltersUsers", new HashSet<String>());
        }

        linearLayoutPinned.removeAllViews();

        // First pass adds only the predefined filter, so its chip is leftmost.
        for (int i = 0; i < customFilterID.size(); i++) {

            final Integer id = customFilterID.get(i);
            final String filterDesc = customFilterDescs.get(i);

            if (id.equals(predefined)) {
                final View view = inflater.inflate(R.layout.pinned_filter_col, null);
                TextView textView = view.findViewById(R.id.textViewSecondPinned);
                textView.setText(filterDesc);
                // The tag holds the id as an Integer; updatePinnedFilters and
                // scrollToAPinnedFilter compare it with lastCalledFilter through equals.
                textView.setTag(id);
                int drawableId = R.drawable.rounded_edittext_filter_gymcolor_not_selected;
                if (id.equals(lastCalledFilter)) {
                    drawableId = R.drawable.rounded_edittext_filter_gymcolor_selected;
                }
                textView.setBackgroundResource(drawableId);

                if (firstView == null) {
                    firstView = view;
                }

                // Tapping a chip counts a use, drops the loaded rows and the cached request body,
                // and loads the first page for this filter.
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String idFiltroStr = "filterIdUsage_" + String.valueOf(id);
                        int filterUsage = prefs.getInt(idFiltroStr, 0);
                        prefs.edit().putInt(idFiltroStr, (filterUsage + 1)).apply();

                        items = null;
                        usedJsonFilter = null;
                        getCustomersByPage(true, id);
                    }
                });

                allPinnedView.add(view);
                allPinned.add(textView);

                linearLayoutPinned.addView(view);
            }
        }

        for (int i = 0; i < customFilterID.size(); i++) {
            final Integer id = customFilterID.get(i);
            final String filterDesc = customFilterDescs.get(i);

            // Second pass adds the pinned filters, skipping the predefined one so it is not drawn
            // twice.
            if (aux.contains(String.valueOf(id)) && !id.equals(predefined)) {
                final View view = inflater.inflate(R.layout.pinned_filter_col, null);
                TextView textView = (TextView) view.findViewById(R.id.textViewSecondPinned);
                textView.setText(filterDesc);
                textView.setTag(id);

                int drawableId = R.drawable.rounded_edittext_filter_gymcolor_not_selected;
                if (id.equals(lastCalledFilter)) {
                    drawableId = R.drawable.rounded_edittext_filter_gymcolor_selected;
                }
                textView.setBackgroundResource(drawableId);

                if (firstView == null) {
                    firstView = view;
                }

                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String idFiltroStr = "filterIdUsage_" + String.valueOf(id);
                        int filterUsage = prefs.getInt(idFiltroStr, 0);
                        prefs.edit().putInt(idFiltroStr, (filterUsage + 1)).apply();

                        items = null;
                        usedJsonFilter = null;
                        getCustomersByPage(true, id);
                    }
                });

                allPinnedView.add(view);
                allPinned.add(textView);

                linearLayoutPinned.addView(view);
            }
        }
    }

    /**
     * Scrolls the strip to the chip whose tag equals lastCalledFilter, if one is shown; an
     * exception while matching is only printed.
     */
    private void scrollToAPinnedFilter(){
        try{
            for(int i = 0; i < allPinned.size(); i++){
                final View viewSelected = allPinnedView.get(i);
                if(( allPinned.get(i)).getTag().equals(lastCalledFilter)){
                    scrollToAPinnedFilter(viewSelected);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The scroll runs in a post so it happens after layout, when getLeft and getTop of newly added
     * chips are valid. The target is the chip's offset from firstView: with firstView at left 0
     * and the chip at 240, the strip scrolls to x 240.
     */
    private void scrollToAPinnedFilter(final View viewSelected){
        if(viewSelected != null && firstView != null){
            horizontalScrollView.post(new Runnable() {
                @Override
                public void run() {
                    try{
                        int firstX = firstView.getLeft();
                        int firstY = firstView.getTop();
                        int viewX = viewSelected.getLeft();
                        int viewY = viewSelected.getTop();
                        int xDelta = viewX - firstX;
                        int yDelta = viewY - firstY;
                        horizontalScrollView.smoothScrollTo(xDelta, yDelta);

                    } catch (Exception e){
                    }
                }
            });
        }
    }

    /**
     * While a saved filter is applied (non-null, non-zero id) the filter button gets a dark
     * background and white icon, otherwise a white background; each chip is drawn selected only
     * when its tag equals lastCalledFilter.
     */
    private void updatePinnedFilters() {
        imageViewFilterList.setBackgroundResource(lastCalledFilter != null && !lastCalledFilter.equals(0) ? R.drawable.circle_dark_grey : R.drawable.circle_white);
        imageViewFilterList.setImageResource((lastCalledFilter != null && !lastCalledFilter.equals(0)) ? R.drawable.filtros_branco : R.drawable.filtros_selec_18);

        for (TextView item : allPinned) {
            int color = R.drawable.rounded_edittext_filter_gymcolor_not_selected;
            if (item.getTag().equals(lastCalledFilter)) {
                color = R.drawable.rounded_edittext_filter_gymcolor_selected;
            }
            item.setBackgroundResource(color);
        }
    }

    /**
     * Requests one page of customers and fills the list. newFilter true starts a fresh list and
     * fetches rows 0 up to page*pageSize in one request; false appends the next page. idFiltros is
     * a saved filter id, or null to use the dynamic filters and search box.
     */
    public void getCustomersByPage(Boolean newFilter, Integer idFiltros) {
        if(getActivity() == null || getActivity().isFinishing()){
            return;
        }

        // Paging calls keep the current lastCalledFilter; only a new filter changes it, with null
        // stored as 0.
        if(newFilter){
            if(idFiltros != null){
                lastCalledFilter = idFiltros;
            } else {
                lastCalledFilter = 0;
            }
        }

        updatePinnedFilters();
        if(getActivity() != null){
            ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.VirtualGymListUsersActivity_2));
        }

        if (extraOptions == null) {
            extraOptions = new ArrayList<>();
        }

        if (extraOptionsMap == null) {
            extraOptionsMap = new HashMap<>();
        }

        // A new filter always gets a new list, which addAdapterToListView hands to a new adapter;
        // paging appends to the list the adapter already holds.
        if (items == null || newFilter) {
            items = new ArrayList<>();
        }

        // Applying a saved filter clears every dynamic filter flag; the response's filterDetails
        // sets them again through displayChoosenFitler.
        if(idFiltros != null){
            for (TipoFiltros tiposFiltroActual : allFilters) {
                tiposFiltroActual.active = false;
            }
        }

        // Raised before sending so the scroll listener cannot start a second request meanwhile.
        isLoadingMoreItems = true;
        if(getActivity() != null && !getActivity().isFinishing()){
            progressDialog.showProgressDialog();
        }

        JSONObject jsonFilter = new JSONObject();
        try {
            // The body is built once per filter and cached so later pages send the same filter;
            // callers null usedJsonFilter to force a rebuild. The refresh menu item does not, so
            // it reloads with the cached body.
            if (usedJsonFilter != null) {
                jsonFilter = usedJsonFilter;
            } else {
                jsonFilter = buildJsonFilter(idFiltros);
                usedJsonFilter = jsonFilter;
            }

            JSONObject pageJson = new JSONObject();
            JSONArray orderArray = new JSONArray();
            JSONObject orderObject = new JSONObject();
            // Default order is numSocio with sortBy 1. An active type 43 filter without a table
            // supplies both from its "key#sortBy" value with any CB?ID= prefix removed, so
            // "CB?ID=nome#CB?ID=2" gives key nome and sortBy 2.
            String orderBy = "numSocio";
            String sortBy = "1";
            if(allFilters != null){
                for (TipoFiltros aUX: allFilters){
                    if(aUX.active && aUX.tableName.equals("null") && !aUX.filterResult.equals("") && (aUX.idTiposFiltro == 43)){
                        orderBy = aUX.filterResult.split("#")[0].replace("CB?ID=", "");
                        sortBy = aUX.filterResult.split("#")[1].replace("CB?ID=", "");
                    }
                }
            }
            orderObject.put("key", orderBy);
            orderObject.put("sortBy", sortBy);
            orderArray.put(orderObject);
            pageJson.put("order", orderArray);

            // A reload keeps the depth reached: after scrolling to page 3 it asks for 75 rows from
            // offset 0, so the next scroll continues at page 4.
            if(newFilter){
                if (page == null) {
                    page = 1;
                }

                int pageSizeInt = page * pageSize;
                pageJson.put("pageOffset", 0);
                pageJson.put("pageSize", pageSizeInt);
            } else {
                if (page == null) {
                    page = 1;
                } else {
                    page = page+1;
                }
                pageOffset = (page-1) * pageSize;
                pageJson.put("pageOffset", pageOffset);
                pageJson.put("pageSize", pageSize);

            }
            // These keys are written into the cached object as well, so each later page overwrites
            // them with its own values.
            jsonFilter.put("pageFilters", pageJson);

            jsonFilter.put("numFuncionario", prefs.getString("numFuncionario", ""));
            jsonFilter.put("role", prefs.getString("cod_cargo", ""));
            jsonFilter.put("isMobile", 1);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity entity = new StringEntity(jsonFilter.toString(), "UTF-8");

        SharedPreferences prefs2;
        if(getActivity() != null){
            prefs2 = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            RestClient.currentToken = prefs2.getString("accessToken", "accessToken");
        }

        // Checked again before posting because the fragment may have been detached while the body
        // was built.
        if(getActivity() == null || getActivity().isFinishing()){
            return;
        }

        RestClient.postJson(getContext(), Constants.BASE_URL, "apiUsers.php?method=getCustomersByPage", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String responseBody = "";
                int totalCustomers = 0;

                try {
                    responseBody = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsn = new JSONObject(responseBody);
                    int success = jsn.getInt("successGetCustomersByPage");
                    if (success == 1) {

                        // The total stays 0 when the counts object or its totalCustomers key is
                        // absent.
                        if(jsn.has("getCustomersByPageCounts")){
                            JSONObject tmp = jsn.getJSONObject("getCustomersByPageCounts");
                            if(tmp.has("totalCustomers")){
                                totalCustomers = tmp.getInt("totalCustomers");
                            }
                        }


                        if(idFiltros != null){
                            setFitlerButtons(idFiltros, totalCustomers);
                        } else {
                            setFitlerButtons(0, totalCustomers);
                        }
                        canUpdateManagers = jsn.getInt("canUpdateManagers") != 1 ? false : true;
                        JSONArray jsonArray = jsn.getJSONArray("getCustomersByPage");
                        // Fewer rows than pageSize (25) marks the end, so an empty page also stops
                        // scroll-triggered loads.
                        lastPage = (jsonArray.length() < pageSize);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject customer = jsonArray.getJSONObject(i);
                            // Only customers with protegido 0 get a photo URL, built from the
                            // baseUrl system property or its fallback and their number; others get
                            // an empty string, which the options dialog shows as a placeholder
                            // icon.
                            String image = customer.getInt("protegido") == 0 ? System.getProperty("baseUrl", "https://cdn.example/") + "images/gym/users/" + customer.getString("numSocio") + ".jpg" : "";

                            // The ToOpen ids win whenever they are not the text "null", which is
                            // how a JSON null reads through getString.
                            String cardioPLanId = customer.getString("numEsquema");
                            if (!customer.getString("numEsquemaToOpen").equals("null")) {
                                cardioPLanId = customer.getString("numEsquemaToOpen");
                            }

                            String planId = customer.getString("id_planoTreino");
                            if (!customer.getString("id_planoTreinoToOpen").equals("null")) {
                                planId = customer.getString("id_planoTreinoToOpen");
                            }

                            JSONArray allManagers = customer.getJSONArray("managers");

                            // The instructor shown is the nickname of the last manager whose
                            // fk_idAreaResponsavel is 3.
                            String instructor = "";
                            for(int k = 0; k < allManagers.length(); k++){
                                JSONObject tmpInstructor = allManagers.getJSONObject(k);
                                if(tmpInstructor.getInt("fk_idAreaResponsavel") == 3){
                                    instructor = tmpInstructor.getString("nickname");
                                }
                            }

                            ListViewItem listViewItem = new ListViewItem(image, customer.getString("nome"), customer.getString("numSocio"), customer.getString("dataIncricao"), customer.getString("email"), customer.getString("dataDeNascimento"), customer.getString("sexo"), planId, cardioPLanId, customer.getString("ratio"), customer.getString("dataUltimaEntrada"), customer.getString("countDays"), instructor, customer.getString("codRegisto"), customer.getInt("idStatusClientes"), customer.getString("statusCliente"), customer.getString("tipoSocio"));
                            listViewItem.hasApp = customer.getString("hasApp");
                            listViewItem.telefone = customer.getString("numeroTelemovel");
                            if(customer.has("statusColor")){
                                listViewItem.cor = customer.getString("statusColor");
                            }
                            // The shared managerOrder list is cleared for every customer, so after
                            // the loop it holds the areas of the last customer's managers, in
                            // order.
                            if (CustomListViewUsersAdapter.managerOrder == null) {
                                CustomListViewUsersAdapter.managerOrder = new ArrayList<>();
                            } else {
                                CustomListViewUsersAdapter.managerOrder.clear();
                            }
                            // The shared spinner items are filled only while null, from the
                            // managers of the first customer parsed, and then reused.
                            if(ManagerUtilities.spinnerItems == null){
                                ManagerUtilities.spinnerItems = new ArrayList<>();
                                for(int k = 0; k < allManagers.length(); k++){
                                    JSONObject tmpInstructor = allManagers.getJSONObject(k);
                                    ManagerUtilities.SpinnerItem spinnerItem = new ManagerUtilities.SpinnerItem(tmpInstructor.getInt("fk_idAreaResponsavel"), tmpInstructor.getString("areaResponsabilidade"));
                                    ManagerUtilities.spinnerItems.add(spinnerItem);
                                }
                            }
                            for(int k = 0; k < allManagers.length(); k++) {
                                JSONObject tmpInstructor = allManagers.getJSONObject(k);
                                listViewItem.addManager(tmpInstructor.getString("areaResponsabilidade"), tmpInstructor.getString("nickname"), tmpInstructor.getInt("fk_numFuncionario"));
                                CustomListViewUsersAdapter.managerOrder.add(tmpInstructor.getString("areaResponsabilidade"));
                            }
                            items.add(listViewItem);
                        }

                        // When the response carries filterDetails, the dynamic filter state is set
                        // to match the filter the server applied.
                        jsn = new JSONObject(responseBody);
                        if (jsn.has("filterDetails")) {
                            displayChoosenFitler(new JSONObject(responseBody).getJSONObject("filterDetails"));
                        }

                        // A page appended to an existing adapter only needs a refresh; a new
                        // filter or a missing adapter gets a new adapter.
                        if(adapter != null && !newFilter){
                            adapter.notifyDataSetChanged();
                        } else {
                            addAdapterToListView(items);
                        }
                    }

                    // A message key is shown in an alert titled by the tilte key; if that key is
                    // missing, the exception path shows the no-communication alert.
                    if (jsn.has("message")) {
                        showAlertDialogMessage(jsn.getString("tilte"), jsn.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(getActivity() != null) {
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    }
                }
                // Both outcomes dismiss the progress dialog and clear the loading flag so
                // scrolling can request again.
                progressDialog.dismissProgressDialog();
                isLoadingMoreItems = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                progressDialog.dismissProgressDialog();
                isLoadingMoreItems = false;
                if(getActivity() != null) {
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }
        });
    }

    /**
     * Marks the dynamic filters to match the filter details the server applied. For a type with a
     * table name, the value under that name is read as an id array or, failing that, a single id
     * with 0 ignored, and each option's active flag and dynamicFilter entry follow membership.
     * Table-less types take their value from the matching otherFilter entry. Any other exception
     * is printed and ends the update.
     */
    public void displayChoosenFitler(JSONObject jsn) {
        try {
            for (TipoFiltros taux : allFilters) {
                if (jsn.has(taux.tableName)) {
                    taux.active = true;
                    ArrayList<Integer> ids = new ArrayList<>();
                    try {
                        JSONArray jsnarray = jsn.getJSONArray(taux.tableName);
                        for (int i = 0; i < jsnarray.length(); i++) {
                            ids.add(jsnarray.getInt(i));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        try {
                            Integer id = jsn.getInt(taux.tableName);
                            if (id != 0) {
                                ids.add(id);
                            }
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }
                    }
                    List<Filtro> list = dynamicFilterKeys.get(taux.tableName);
                    if (list != null) {
                        for (Filtro filtro : list) {
                            filtro.active = ids.contains(filtro.id);
                            dynamicFilter.get(taux.tableName).put(filtro.id, filtro.active);
                        }
                    }
                } else {
                    if (jsn.has("otherFilter")) {
                        JSONArray jsnarray = jsn.getJSONArray("otherFilter");
                        for (int i = 0; i < jsnarray.length(); i++) {
                            JSONObject json_data = jsnarray.getJSONObject(i);
                            if (taux.idTiposFiltro == json_data.getInt("fk_idTiposFiltro")) {
                                taux.active = true;
                                taux.filterResult = json_data.getString("valor");
                            }
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Inflates users_menu with the calendar filter item hidden and the search item shown.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        getActivity().getMenuInflater().inflate(R.menu.users_menu, menu);

        MenuItem calendarFilterMenuItem = menu.findItem(R.id.calendartype_filter);
        calendarFilterMenuItem.setVisible(false);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        searchMenuItem.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // action_search toggles the search bar against the pinned strip; refreshItem reloads from
        // row 0 with the cached body and, as the id is null, sets lastCalledFilter to 0; any other
        // non-zero id is applied as a saved filter id before the superclass call.
        switch (item.getItemId()) {
            case R.id.action_search:
                if(relativeLayoutSearch.getVisibility() == View.VISIBLE){
                    relativeLayoutSearch.setVisibility(View.GONE);
                    horizontalScrollView.setVisibility(View.VISIBLE);
                }else {
                    relativeLayoutSearch.setVisibility(View.VISIBLE);
                    horizontalScrollView.setVisibility(View.GONE);
                }
                return true;

            case R.id.calendartype_filter:
                new DinamicFilterDialog(confirmInterface, getActivity(), dynamicFilterKeys, dynamicFilter, allFilters).showFilterDialog();
                return true;
            case R.id.refreshItem:
                getCustomersByPage(true, null);
                return true;
            default:

                if (item.getItemId() != 0) {
                    items = null;
                    usedJsonFilter = null;
                    getCustomersByPage(true, item.getItemId());
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Callbacks of the dynamic filter dialog: confirm applies the edited filters, goBack reopens
     * the saved filters dialog.
     */
    DinamicFilterDialog.ConfirmInterface confirmInterface = new DinamicFilterDialog.ConfirmInterface() {
        public void confirm() {
            filter();
        }

        public void goBack(){
            showAllFilters();
        }
    };

    /**
     * Last search text, accent-stripped when it went the regex path.
     */
    String searchTerm = "";
    /**
     * Request body of the current filter, reused for later pages; null forces buildJsonFilter on
     * the next request.
     */
    public JSONObject usedJsonFilter = null;
    // 0 = number or name, 1 = email, 2 = phone
    int typeFilter = 0;

    /**
     * Applies the dynamic filters and the search box: clears rows and the cached body, then loads
     * with no saved filter id.
     */
    public void filter(){
        items = null;
        usedJsonFilter = null;
        getCustomersByPage(true, null);
    }

    /**
     * Builds the request body. With a saved filter id it is just an object holding idFiltros.
     * Otherwise it holds filters, keyed by table name with the ids of active options plus an
     * otherFilter array for table-less types, and clientFilters from the search box.
     */
    public JSONObject buildJsonFilter(Integer idFiltros) throws JSONException {

        JSONObject jsonFilter = new JSONObject();


        JSONObject jsonFilters = new JSONObject();

        if (idFiltros == null) {
            JSONArray ids2 = new JSONArray();
            if (allFilters != null) {
                for (TipoFiltros taux : allFilters) {
                    if (taux.active) {

                        // Table-less types send their value object when it is non-empty; type 43
                        // is left out because getCustomersByPage turns it into the sort order.
                        if (taux.tableName.equals("null")) {
                            if(!taux.filterResult.equals("") && (taux.idTiposFiltro != 43)){
                                JSONObject jsnIds2Obj = new JSONObject();
                                jsnIds2Obj.put("fk_idTiposFiltro", taux.idTiposFiltro);
                                jsnIds2Obj.put("valor", taux.filterResult);
                                jsnIds2Obj.put("descricao", taux.descricao);
                                jsnIds2Obj.put("widgetTypeTag", taux.widgetTypeTag);
                                ids2.put(jsnIds2Obj);
                            }
                            continue;
                        }

                        // An active table type with no active options still sends an empty array.
                        JSONArray ids3 = new JSONArray();
                        if (dynamicFilterKeys.containsKey(taux.tableName)) {
                            for (Filtro filtro : dynamicFilterKeys.get(taux.tableName)) {
                                if (filtro.active) {
                                    ids3.put(filtro.id);
                                }
                            }
                        }
                        jsonFilters.put(taux.tableName, ids3);
                    }

                }
            }

            searchTerm = inputSearch.getText().toString();
            JSONObject clientFilter = new JSONObject();
            if (!searchTerm.equals("")) {
                // Text that parses as an int goes out as an exact numSocio in mode 0 or as the raw
                // phone text in mode 2; anything else becomes a regex on name, email or phone by
                // mode. "12345" in mode 0 sends numSocio, while an 11-digit number overflows int
                // and becomes a name regex.
                if (isValidInteger(searchTerm) && typeFilter == 0) {
                    clientFilter.put("numSocio", searchTerm);
                } else if(isValidInteger(searchTerm) && typeFilter == 2) {

                    clientFilter.put("phoneFilter", searchTerm);
                } else {
                    // Accents are stripped and the text upper-cased before the regex is built.
                    searchTerm = StringUtils.stripAccents(searchTerm);
                    StringBuilder regexStringBuilder = new StringBuilder();
                    regexStringBuilder.append("^");

                    // Each space-separated word becomes a lookahead, so all words must appear in
                    // any order. For example "ana silva" becomes ^(?=.*ANA)(?=.*SILVA).*$. The
                    // words are escaped before insertion, and consecutive spaces produce empty
                    // lookaheads.
                    for (String thisTerm : searchTerm.toUpperCase().split(" ")) {
                        regexStringBuilder.append("(?=.*" + escapeRegex(thisTerm) + ")");
                    }
                    regexStringBuilder.append(".*$");
                    if (typeFilter == 1) {
                        clientFilter.put("emailFilter", regexStringBuilder.toString());
                    } else if(typeFilter == 2){
                        clientFilter.put("phoneFilter", regexStringBuilder.toString());
                    } else {
                        clientFilter.put("nameFilter", regexStringBuilder.toString());
                    }
                }
            }
            jsonFilter.put("clientFilters", clientFilter);
            jsonFilters.put("otherFilter", ids2);

            jsonFilter.put("filters", jsonFilters);
        } else {
            jsonFilters.put("idFiltros", idFiltros);
            jsonFilter = jsonFilters;
        }
        return jsonFilter;
    }

    /**
     * Hides the soft keyboard if it is taking input; a missing activity or focused view throws,
     * and the exception is only printed.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isAcceptingText()) { // verify if the soft keyboard is open
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        MainActivity activity = (MainActivity) getActivity();
    }
    /**
     * Adapter over items; replaced on every new filter.
     */
    CustomListViewUsersAdapter adapter;
    private ListView listViewUsers;
    ListViewItem selectedItem;
    RelativeLayout relativeLayoutSearch;
    ImageView imageViewFilterList;
    /**
     * Customer rows of the current filter; the adapter holds this same list object, so rows
     * appended here show after notifyDataSetChanged.
     */
    List<ListViewItem> items;
    /**
     * Filter types from the catalogue; their active and filterResult fields hold the current
     * dynamic filter state.
     */
    private ArrayList<TipoFiltros> allFilters;
    /**
     * Options of each table-backed filter type, keyed by table name.
     */
    private HashMap<String, List<Filtro>> dynamicFilterKeys;
    /**
     * Table name to option id to active flag, mirroring the options and passed to the dynamic
     * filter dialog.
     */
    private HashMap<String, HashMap<Integer, Boolean>> dynamicFilter;
    /**
     * Select-all state per table, set to true when the table is first loaded.
     */
    private HashMap<String, Boolean> dynamicSelectAll;
    private String nickname;
    private String ClientFilter;
    TextView textViewTypeHistory;
    TextView textViewTypeHistory2;

    ArrayList<String> customFilterDescs;

    ArrayList<Integer> customFilterID;
    /**
     * Inquiry type descriptions shown as extra actions, and their idTipoQuestionario by
     * description; static, so shared by every instance.
     */
    public static ArrayList<String> extraOptions;
    public static HashMap<String, Integer> extraOptionsMap;
    public static boolean reloadOnResume = false;
    /**
     * Last page number requested, null before the first load; pageOffset is the row offset of the
     * last appended page.
     */
    Integer page;
    Integer pageOffset;

    /**
     * Installs a new adapter over the given rows and re-wires the list and search listeners. The
     * no-data panel shows when the list is null or empty.
     */
    public void addAdapterToListView(List<ListViewItem> items) {
        if(getActivity() == null){
            return;
        }
        ClientFilter = nickname;
        relativeLayoutNoData.setVisibility(items != null && items.size() > 0 ? View.GONE : View.VISIBLE);
        textViewObsMsg.setText(R.string.no_clients);


        adapter = new CustomListViewUsersAdapter(getActivity(), items, VirtualGymListUsersActivity.this);
        adapter.setCanUpdateManagers(canUpdateManagers);
        listViewUsers.setAdapter(adapter);
        listViewUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, final View v, final int position, long id) {

                // The actions dialog opens only when the stored arrayModulos JSON array contains
                // "2".
                SharedPreferences prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
                Gson gson = new Gson();

                String json = prefs.getString("arrayModulos", null);
                String[] arrayModulos = gson.fromJson(json, String[].class);
                Boolean showPopup = false;
                for (String i : arrayModulos) {
                    if (i.equals("2")) {
                        showPopup = true;
                    }
                }

                selectedItem = items.get(position);
                if(showPopup){
                    // Rows named Protegido get the blocked menu, which only offers cancel.
                    if(selectedItem.name.equals("Protegido")){
                        showOptionsMenuBlocked(selectedItem);
                    } else {
                        showOptionsMenu(selectedItem);
                    }
                }
            }
        });



        inputSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on key-up cancels any pending delayed search, hides the keyboard and
                // searches at once.
                if ((event.getAction() == KeyEvent.ACTION_UP)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    stopDisconnectTimer();
                    hideKeyboard();
                    filter();
                    return true;
                }
                return false;
            }
        });
        // The earlier watcher is removed first, since this method runs on every new filter and
        // each extra watcher would fire too.
        inputSearch.removeTextChangedListener(searchWatcher);
        searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // The cancel icon shows only while there is text. After the cancel button cleared
                // the text the search runs now; any other edit restarts the one-second delay. The
                // flag is cleared after every change.
                imageViewCancelSearch.setVisibility(arg0.length() == 0 ? View.GONE : View.VISIBLE);
                if(statusSearchCanceled) {
                    filter();
                    stopDisconnectTimer();
                } else {
                    resetDisconnectTimer();
                }
                statusSearchCanceled = false;
            }
        };
        inputSearch.addTextChangedListener(searchWatcher);

        listViewUsers.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // Skips the callback made before the list has laid out any rows.
                if (firstVisibleItem == 0 && visibleItemCount == 0) {
                    return;
                }
                // Check if the scroll reached the bottom of the ListView
                if ((firstVisibleItem + visibleItemCount == totalItemCount) && !isLoadingMoreItems && !lastPage) {
                    getCustomersByPage(false, null);
                }
            }
        });
    }
    boolean  statusSearchCanceled =false;
    private TextWatcher searchWatcher;
    /**
     * Search posted with a delay by resetDisconnectTimer.
     */
    private Runnable searchCallback = new Runnable() {
        @Override
        public void run() {
            filter();
        }
    };
    /**
     * Cancels any pending search and schedules a new one 1000 ms ahead, so quick typing runs one
     * search, a second after the last change.
     */
    public void resetDisconnectTimer() {
        searchHandler.removeCallbacks(searchCallback);
        searchHandler.postDelayed(searchCallback, 1000);
    }
    public void stopDisconnectTimer() {
        searchHandler.removeCallbacks(searchCallback);
    }
    /**
     * Puts a backslash before each regex metacharacter so search words match literally: "a.b"
     * becomes "a\.b". Other characters, spaces included, pass through unchanged.
     */
    static String escapeRegex(String term) {
        StringBuilder sb = new StringBuilder();
        for (char c : term.toCharArray()) {
            if ("\\^$.|?*+()[]{}".indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
    /**
     * True when Integer.valueOf parses the text: "007" and "-5" pass, while "12a", an empty string
     * and values beyond the int range fail.
     */
    public static Boolean isValidInteger(String inputValue) {
        Integer valor;
        try {
            valor = Integer.valueOf(inputValue);
            if (valor != null) {
                return true;
            }
            else {
                return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }
    }
    /**
     * One customer row as received from the server, most values kept as strings; hasApp, telefone
     * and cor are set after construction.
     */
    public class ListViewItem {
        public String name;
        public String numSocio;
        public String image;
        public String dataInscricao;
        public String email;
        public String dataNascimento;
        public String sexo;
        public String id_planoTreino;
        public String numEsquema;
        public String hasApp;
        public String statusApp;
        public String telefone;
        public Integer idStatusClientes;
        public String status;
        public String cor;
        public String tipoSocio;
        public String ratio;
        public String dataUltimaEntrada;
        public String countDays;
        public String nickname;
        public String codRegisto;
        /**
         * Area description to manager nickname and to manager employee number; a second manager
         * for the same area replaces the first.
         */
        public HashMap<String, String> managers;
        public HashMap<String, Integer> managerNums;


        public ListViewItem(String image, String name, String numSocio, String dataInscricao, String email, String dataNascimento, String sexo, String id_planoTreino, String numEsquema, String ratio, String dataUltimaEntrada, String countDays, String nickname, String codRegisto, Integer idStatusClientes, String status, String tipoSocio) {
            this.image = image;
            this.name = name;
            this.numSocio = numSocio;
            this.dataInscricao = dataInscricao;
            this.email = email;
            this.dataNascimento = dataNascimento;
            this.sexo = sexo;
            this.id_planoTreino = id_planoTreino;
            this.numEsquema = numEsquema;
            this.idStatusClientes = idStatusClientes;
            this.status = status;
            this.tipoSocio = tipoSocio;
            this.ratio = ratio;
            this.dataUltimaEntrada = dataUltimaEntrada;
            this.countDays = countDays;
            this.nickname = nickname;
            this.codRegisto = codRegisto;
            this.managers = new HashMap<>();
            this.managerNums = new HashMap<>();
        }

        public void addManager(String areaResponsabilidade, String nickname, Integer fk_numFuncionario) {
            managers.put(areaResponsabilidade, nickname);
            managerNums.put(areaResponsabilidade, fk_numFuncionario);
        }
    }
    /**
     * Customer chosen for a new task, and whether getTaskTypes should open the editor once the
     * task types arrive; addTask clears numSocio and the flag.
     */
    Integer numSocio = null;
    String nome = "";
    boolean openAddTaskOnSucess = false;
    /**
     * Opens the task editor pre-filled with the chosen customer and the current time as yyyy-MM-dd
     * HH:mm. The gym name is passed only when exactly one option of relacaoFiltrosGinasios is
     * active. Any exception is swallowed.
     */
    public void addTask() {

        try{
            if(getActivity() != null) {
                String currentGym = "";
                int activegyms = 0;
                List<Filtro> gymFilters = dynamicFilterKeys == null ? null : dynamicFilterKeys.get("relacaoFiltrosGinasios");
                for (Filtro filtro : gymFilters != null ? gymFilters : new ArrayList<Filtro>()) {
                    if(filtro.active){
                        activegyms++;
                        currentGym = filtro.desc;
                    }
                }
                Intent intent = new Intent(getContext(), VirtualGymTaskEditorActivity.class);
                intent.putExtra("edit", false);
                if(activegyms == 1){
                    intent.putExtra("currentGym", currentGym);
                }
                intent.putExtra("date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
                if(numSocio != null){
                    intent.putExtra("numSocio", numSocio);
                    intent.putExtra("nome", nome);
                }
                intent.putExtra("classFrom", getClass().toString());
                startActivity(intent);
                openAddTaskOnSucess = false;
                numSocio = null;
            }
        } catch (Exception ignored) {

        }

    }
    /**
     * Builds the customer actions dialog: a header with status icon, photo, short name, number and
     * coloured status, then one row per option wired to its screen.
     */
    private void showOptionsMenu(final ListViewItem listViewItem) {

        // Set when the stored arrayModulos contain "5"; it puts the ManagerUtilities_13 option in
        // front.
        Boolean require2 = false;
        SharedPreferences prefs;
        String json;

        prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        final Gson gson = new Gson();


        json = prefs.getString("arrayModulos", null);
        final String[] arrayModulos = gson.fromJson(json, String[].class);
        for (String i : arrayModulos) {
            if (i.equals("5")) {
                require2 = true;
            }
        }


        CharSequence[] options = {};
        if(LoginUtilities.newInquiry){
            // With newInquiry the array holds the fixed options, each inquiry type and a final
            // cancel entry: with require2 and 2 inquiry types that is 4 + 2 + 1 = 7 entries,
            // cancel at index 6. Otherwise a fixed list that includes ManagerUtilities_11 is used.
            int size = require2 ? (4 + 1 + extraOptions.size()) : 3 + 1 + extraOptions.size();
            options = new CharSequence[size];
            int i = 0;

            if (require2) {
                options[i++] = getString(R.string.ManagerUtilities_13);
                options[i++] = getString(R.string.ManagerUtilities_14);
                options[i++] = getString(R.string.ManagerUtilities_9);
                options[i++] = getString(R.string.ManagerUtilities_10);

            } else {
                options[i++] = getString(R.string.ManagerUtilities_14);
                options[i++] = getString(R.string.ManagerUtilities_9);
                options[i++] = getString(R.string.ManagerUtilities_10);
            }

            for (String s : extraOptions) {
                options[i++] = s;
            }

            options[size - 1] = getString(R.string.cancel_label);
        } else {
            if (require2) {
                options = new CharSequence[]{getString(R.string.ManagerUtilities_13), getString(R.string.ManagerUtilities_14),  getString(R.string.ManagerUtilities_9), getString(R.string.ManagerUtilities_10), getString(R.string.ManagerUtilities_11), getString(R.string.cancel_label)};

            } else {
                options = new CharSequence[]{getString(R.string.ManagerUtilities_14),  getString(R.string.ManagerUtilities_9), getString(R.string.ManagerUtilities_10), getString(R.string.ManagerUtilities_11), getString(R.string.cancel_label)};
            }
        }

        final Dialog dialog = new Dialog(getActivity(), R.style.full_screen_dialog_2);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.manage_client_dialog);
        ImageView imageViewClientStatus = (ImageView) dialog.findViewById(R.id.imageViewClientStatus);

        // card elevation
        CardView dialogView = (CardView) dialog.findViewById(R.id.cardView);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            dialogView.setElevation(0);
        }

        // idStatusClientes 2 to 5 pick their own icons; any other value keeps the default icon.
        int clientStatus = R.drawable.cliente_ativo;
        if(listViewItem.idStatusClientes.equals(2)){
            clientStatus = R.drawable.cliente_pendente;
        } else if(listViewItem.idStatusClientes.equals(3)){
            clientStatus = R.drawable.cliente_suspenso;
        } else if(listViewItem.idStatusClientes.equals(4)){
            clientStatus = R.drawable.cliente_sleeper;
        } else if(listViewItem.idStatusClientes.equals(5)){
            clientStatus = R.drawable.cliente_inativo;
        }
        imageViewClientStatus.setImageResource(clientStatus);


        // Image load
        ImageView imageViewClient = (ImageView) dialog.findViewById(R.id.imageViewClient);
        // An empty URL, as built for protected customers, shows the placeholder icon; otherwise
        // Picasso loads the photo with the placeholder shown meanwhile.
        if (listViewItem.image == null || listViewItem.image.equals("")) {
            imageViewClient.setImageResource(R.drawable.icon_notification_manager_237_padded);
        } else {
            try {
                Picasso.get()
                        .load(listViewItem.image)
                        .placeholder(R.drawable.icon_notification_manager_237_padded)
                        .into(imageViewClient);
            } catch (Exception e) {
            }
        }

        // Client first name and last name
        TextView textViewNome = (TextView) dialog.findViewById(R.id.textViewNome);
        // Names of more than one word are cut to the first and last word, so three words X Y Z
        // show as X Z; one-word names are kept.
        String nome = listViewItem.name;
        try {
            String name[] = listViewItem.name.split(" ");
            if (name.length > 1) {
                String firstName = name[0].substring(0, 1) + name[0].substring(1);
                String lastName = name[name.length - 1].substring(0, 1) + name[name.length - 1].substring(1);
                nome = firstName + " " + lastName;
            }
        } catch (Exception ignored) {

        }
        textViewNome.setText(nome);

        // Client number
        TextView textViewNumber = (TextView) dialog.findViewById(R.id.textViewNumber);
        // The number line is the member type, then nº, then the customer number.
        textViewNumber.setText(listViewItem.tipoSocio + " n\u00ba: " + listViewItem.numSocio);


        // Status
        TextView textViewStatus = (TextView) dialog.findViewById(R.id.textViewStatus);
        // Status text gets one capital, e.g. ACTIVE becomes Active; text of one character is kept
        // as is.
        if(listViewItem.status.length() > 1){
            textViewStatus.setText(listViewItem.status.substring(0, 1).toUpperCase() + listViewItem.status.substring(1).toLowerCase());
        } else {
            textViewStatus.setText(listViewItem.status);
        }
        // cor is read as rgb(r,g,b): rgb(10,20,30) gives Color.rgb(10, 20, 30). A value that fails
        // to parse leaves the default text colour.
        if(listViewItem.cor != null){
            try {
                String cor = listViewItem.cor.replace("rgb(", "").replace(")", "");
                String[] colores = cor.split(",");
                textViewStatus.setTextColor(Color.rgb(Integer.parseInt(colores[0]), Integer.parseInt(colores[1]), Integer.parseInt(colores[2])));
            } catch (Exception ignored){
            }
        }

        // Options
        LinearLayout linearLayoutOptions = (LinearLayout) dialog.findViewById(R.id.linearLayoutOptions);
        linearLayoutOptions.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The cancel entry gets no row; the dialog closes through textViewClose. Every other
        // option is matched against its string resource to pick its icon and action.
        for (int i = 0; i < options.length; i++) {

            if(options[i] == getString(R.string.cancel_label)){
                continue;
            }

            View view = inflater.inflate(R.layout.manage_client_dialog_row, null);

            TextView textView = (TextView) view.findViewById(R.id.textView);
            textView.setText(options[i]);

            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            imageView.setImageResource(R.drawable.historico_branco);

            if (options[i].equals(getString(R.string.ManagerUtilities_13))) {
                imageView.setImageResource(R.drawable.attach_white);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The row is disabled for a second to absorb double taps. Task types
                        // already loaded open the editor at once; otherwise they are fetched with
                        // openAddTaskOnSucess set so getTaskTypes opens it.
                        v.setEnabled(false);
                        numSocio = Integer.valueOf(listViewItem.numSocio);
                        VirtualGymListUsersActivity.this.nome = listViewItem.name;
                        if (VirtualGymTaskEditorActivity.todosTiposTarefas != null && VirtualGymTaskEditorActivity.todosTiposTarefasDescs != null && VirtualGymTaskEditorActivity.todosTiposTarefas.size() != 0 && VirtualGymTaskEditorActivity.todosTiposTarefasDescs.size() != 0) {
                            addTask();
                        } else {
                            openAddTaskOnSucess = true;
                            getTaskTypes();
                        }
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                v.setEnabled(true);
                            }
                        }, 1000);
                    }
                });

            } else if (options[i].equals(getString(R.string.ManagerUtilities_9))) {
                // Training history opens with the customer's number and the scheme and plan ids,
                // which are the ToOpen ids whenever the server sent them.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        v.setEnabled(false);
                        Intent intent = new Intent(getActivity().getApplicationContext(), VirtualGymTrainingPlanHistoryActivity.class);
                        intent.putExtra("numSocio", listViewItem.numSocio);
                        intent.putExtra("numEsquema", listViewItem.numEsquema);
                        intent.putExtra("id_planoTreino", listViewItem.id_planoTreino);
                        startActivity(intent);
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                v.setEnabled(true);
                            }
                        }, 1000);
                    }
                });
            } else if (options[i].equals(getString(R.string.ManagerUtilities_14))) {
                imageView.setImageResource(R.drawable.play_white);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        v.setEnabled(false);
                        // Starting a plan goes through ManagerUtilities with this fragment as
                        // observer, and genericOperation receives the result.
                        ManagerUtilities managerUtilities = new ManagerUtilities(getContext(), inflater , VirtualGymListUsersActivity.this);
                        managerUtilities.startTrainningPlan(Integer.parseInt(listViewItem.numSocio), "", v);

                    }
                });
            } else if (options[i].equals(getString(R.string.ManagerUtilities_10))) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        v.setEnabled(false);
                        // Physical evaluation and, below, anamnesis open with the customer number
                        // and sex.
                        Intent intent = new Intent(getActivity().getApplicationContext(), VirtualGymPhysicalEvaluationActivity.class);
                        intent.putExtra("numSocio", listViewItem.numSocio);
                        intent.putExtra("sex", listViewItem.sexo);
                        startActivity(intent);
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                v.setEnabled(true);
                            }
                        }, 1000);
                    }
                });

            } else if (options[i].equals(getString(R.string.ManagerUtilities_11))) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        v.setEnabled(false);
                        Intent intent = new Intent(getActivity().getApplicationContext(), VirtualGymFichaAnamneseActivity.class);
                        intent.putExtra("numSocio", listViewItem.numSocio);
                        intent.putExtra("sex", listViewItem.sexo);
                        startActivity(intent);
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                v.setEnabled(true);
                            }
                        }, 1000);
                    }
                });

            } else if (options[i].equals(getString(R.string.cancel_label))) {
                imageView.setVisibility(View.GONE);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        dialog.dismiss();
                    }
                });
            } else if (extraOptionsMap.containsKey(options[i])) {
                final CharSequence[] aux = options;
                final int finalI = i;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setEnabled(false);
                        Intent intent = new Intent(getActivity().getApplicationContext(), VirtualGymInquiryHistoryActivity.class);
                        intent.putExtra("numSocio", listViewItem.numSocio);
                        intent.putExtra("sex", listViewItem.sexo);
                        SimpleDateFormat dbDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd");
                        Calendar dateTimeClient = Calendar.getInstance();
                        try {
                            dateTimeClient.setTime(dbDateTimeFormat.parse(listViewItem.dataNascimento));
                            intent.putExtra("age", "" + getAge(dateTimeClient));
                        } catch (ParseException e) {
                            intent.putExtra("age", "0");
                        }

                        intent.putExtra("idTipoQuestionario", extraOptionsMap.get(aux[finalI]));
                        intent.putExtra("title", aux[finalI]);
                        startActivity(intent);
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                v.setEnabled(true);
                            }
                        }, 1000);
                    }
                });
            }

            view.setPadding(0, LayoutUtilities.dp2px(getActivity(), 15), 0, LayoutUtilities.dp2px(getActivity(), 15));
            linearLayoutOptions.addView(view);
        }

        ((TextView)dialog.findViewById(R.id.textViewClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
    /**
     * Whole years from the birth date to today: the year difference, less one when this year's
     * birthday is still ahead. A difference of 30 in the same month, with birth day 15 and today
     * the 10th, gives 29.
     */
    public static int getAge(Calendar dateOfBirth) {
        Calendar today = Calendar.getInstance();

        int age = today.get(Calendar.YEAR) - dateOfBirth.get(Calendar.YEAR);

        int today_month = today.get(Calendar.MONTH);
        int dob_month = dateOfBirth.get(Calendar.MONTH);
        if (dob_month > today_month) {
            age--;
        } else if (dob_month == today_month) {
            int today_day = today.get(Calendar.DAY_OF_MONTH);
            int dob_day = dateOfBirth.get(Calendar.DAY_OF_MONTH);
            if (dob_day > today_day) {
                age--;
            }
        }

        return age;
    }
    /**
     * Menu for protected customers: the title shows the customer number and the single item only
     * dismisses.
     */
    private void showOptionsMenuBlocked(final ListViewItem listViewItem) {

        final CharSequence[] items = {getString(R.string.cancel_label)};
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        builder.setTitle(getString(R.string.VirtualGymListUsersActivity_3) + listViewItem.numSocio);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(getString(R.string.cancel_label))) {
                    //cancel
                    dialog.dismiss();
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Loads the task types the employee can use into the lists shared with
     * VirtualGymTaskEditorActivity, building one TipoTarefa per type with its permissions,
     * durations, colour and allowed schedules.
     */
    public void getTaskTypes() {

        progressDialog.showProgressDialog();
        RequestParams params = new RequestParams();
        String ginasioActual = prefs.getString("ginasioActual", "");
        params.put("fk_idGinasio", prefs.getString(ginasioActual, ""));
        params.put("numFuncionario", prefs.getString("numFuncionario", ""));
        SharedPreferences prefs2 = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        RestClient.currentToken = prefs2.getString("accessToken", "accessToken");
        RestClient.get("apiTasks.php?method=getAllTaskTypeByEmployee", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String responseBody = "";

                try {
                    responseBody = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsn = new JSONObject(responseBody);
                    if (jsn.has("status")) {
                        int statusCodeReceived = jsn.getInt("status");

                        // As in getAllMobileFilters, a non-2xx body status requests a new token; 5
                        // makes onTokenChange call this method again.
                        if (statusCodeReceived < 200 || statusCodeReceived > 299) {
                            //request a new token
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymListUsersActivity.this);
                            requestToReload = 5;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), null);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsn = new JSONObject(responseBody);
                    Integer success = jsn.getInt("successGetAllTaskTypeByEmployee");

                    // The shared lists are cleared before success is checked, so a failed load
                    // leaves them empty.
                    if (VirtualGymTaskEditorActivity.todosTiposTarefas != null && VirtualGymTaskEditorActivity.todosTiposTarefasDescs != null) {
                        VirtualGymTaskEditorActivity.todosTiposTarefas.clear();
                        VirtualGymTaskEditorActivity.todosTiposTarefasDescs.clear();
                    } else {
                        VirtualGymTaskEditorActivity.todosTiposTarefas = new ArrayList<VirtualGymTaskEditorActivity.TipoTarefa>();
                        VirtualGymTaskEditorActivity.todosTiposTarefasDescs = new ArrayList<String>();
                    }

                    if (success == 1) {
                        JSONArray jsnarray = jsn.getJSONArray("getAllTaskTypeByEmployee");

                        for (int j = 0; j < jsnarray.length(); j++) {
                            JSONObject type = jsnarray.getJSONObject(j);
                            Integer idTipoTarefa = type.getInt("idTipoTarefa");
                            String descricao = type.getString("descricao");
                            // A Filtro serves as holder for the permission flags and schedules,
                            // which are then passed into TipoTarefa.
                            Filtro w = new Filtro(idTipoTarefa, descricao, true);
                            w.addTask = type.getInt("podeCriar");
                            w.editTaskHour = type.getInt("podeEditar");
                            w.editTaskEmp = type.getInt("podeEditarResponsavel");
                            w.cancelTask = type.getInt("podeCancelar");
                            w.reopenTask = type.getInt("podeReabrir");
                            w.hasTaskSpaceConfig = type.getInt("hasTaskSpaceConfig");
                            w.podeAlternar = type.getInt("podeAlternar");
                            w.isWorkflowTask = type.getInt("isWorkflowTask");
                            w.hasSubTasks = type.getInt("hasSubTasks");
                            w.isRepeatable = type.getInt("isRepeatable");
                            JSONArray jsnarray3 = type.getJSONArray("allowedSchedules");
                            for (int i = 0; i < jsnarray3.length(); i++) {
                                final String hora = jsnarray3.getString(i);
                                // Empty schedule strings are skipped.
                                if (!hora.equals("")) {
                                    w.allowedSchedules.add(hora);
                                }
                            }
                            JSONArray jsnarray2 = type.getJSONArray("duracoes");
                            ArrayList<Integer> duracao = new ArrayList<Integer>();
                            for (int k = 0; k < jsnarray2.length(); k++) {
                                duracao.add(jsnarray2.getInt(k));
                            }
                            VirtualGymTaskEditorActivity.todosTiposTarefas.add(new VirtualGymTaskEditorActivity.TipoTarefa(idTipoTarefa, descricao, type.getInt("showDateTime"), w.addTask, w.editTaskHour, w.editTaskEmp, w.cancelTask, duracao, type.getString("color"), w.allowedSchedules, w.hasTaskSpaceConfig, w.podeAlternar, w.isWorkflowTask, w.hasSubTasks, w.isRepeatable));
                            VirtualGymTaskEditorActivity.todosTiposTarefasDescs.add(descricao);

                            // addTask resets openAddTaskOnSucess, so one pending request opens the
                            // editor once.
                            if(openAddTaskOnSucess){
                                addTask();
                            }
                        }
                        progressDialog.dismissProgressDialog();
                    } else {
                        progressDialog.dismissProgressDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismissProgressDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                progressDialog.dismissProgressDialog();
            }
        });
    }

    @Override
    public void onSelectedArea(ManagerUtilities.SpinnerItem spinnerItem) {

    }

    @Override
    public void onSelectedAreaAndProf(ManagerUtilities.SpinnerItem spinnerItem, ManagerUtilities.Funcionario funcionario) {

    }

    @Override
    public void onSelectedProf(ManagerUtilities.Funcionario funcionario) {

    }

    /**
     * Operation 1 opens the exercise list of the customer last tapped in the list, with the plan
     * id taken from spinnerItem.id.
     */
    @Override
    public void genericOperation(ManagerUtilities.SpinnerItem spinnerItem, int idOperation) {
        if (idOperation == 1) {
            Intent intent = new Intent(getActivity().getApplicationContext(), VirtualGymListExercisesActivity.class);
            intent.putExtra("numSocio", selectedItem.numSocio);
            intent.putExtra("id_planoTreino", String.valueOf(spinnerItem.id));
            startActivity(intent);
        }
    }

    /**
     * A generated token repeats the recorded request (5 task types, 6 filter catalogue) and clears
     * the record; any other result logs out through MainActivity.
     */
    @Override
    public void onTokenChange(Integer refreshed) {
        if (refreshed == AccessTokenUtilities.TOKEN_GERADO) {
            if (requestToReload == null) {
                return;
            }
            if (requestToReload == 5) {
                getTaskTypes();
            }
            if (requestToReload == 6) {
                getAllMobileFilters();
            }
            requestToReload = null;
        } else {
            if(getActivity() != null) {
                ((MainActivity) getActivity()).logout();
            }
        }
    }

    /**
     * Rebuilds allFilters from the allFilters array. A tableName of the text "null" marks a type
     * with a free value instead of an option list; every other type loads its options through
     * saveFilterList.
     */
    private void allFilters(JSONObject jsn) throws JSONException {

        allFilters = new ArrayList<>();
        JSONArray jsnarray = jsn.getJSONArray("allFilters");
        for (int j = 0; j < jsnarray.length(); j++) {
            JSONObject json_data = jsnarray.getJSONObject(j);
            TipoFiltros aux = new TipoFiltros(json_data.getInt("idTiposFiltro"), json_data.getString("descricao"), json_data.getString("tableName"), json_data.getString("widgetTypeTag"));
            allFilters.add(aux);
            if (!aux.tableName.equals("null")) {
                saveFilterList(jsn, aux.tableName);
            }
        }
    }

    /**
     * Loads the options of one table-backed type into dynamicFilterKeys and dynamicFilter,
     * creating the maps and per-table entries on first use; every option starts active and
     * select-all starts true. onCreateView resets the maps, so each view starts from empty ones.
     */
    private void saveFilterList(JSONObject jsn, String jsonPartName) throws JSONException {

        if (dynamicFilterKeys == null) {
            dynamicFilterKeys = new HashMap<>();
        }
        if (!dynamicFilterKeys.containsKey(jsonPartName)) {
            dynamicFilterKeys.put(jsonPartName, new ArrayList<Filtro>());
        }
        if (dynamicFilter == null) {
            dynamicFilter = new HashMap<>();
        }
        if (!dynamicFilter.containsKey(jsonPartName)) {
            dynamicFilter.put(jsonPartName, new HashMap<Integer, Boolean>());
        }
        if (dynamicSelectAll == null) {
            dynamicSelectAll = new HashMap<>();
        }
        if (!dynamicSelectAll.containsKey(jsonPartName)) {
            dynamicSelectAll.put(jsonPartName, true);
        }

        if (jsn.has(jsonPartName)) {
            JSONArray jsnarray = jsn.getJSONArray(jsonPartName);

            for (int j = 0; j < jsnarray.length(); j++) {
                JSONObject json_data = jsnarray.getJSONObject(j);
                Filtro aux;
                // Employee options use numFuncionario as id and "nickname - number" as label, so
                // nickname jo with 42 gives "jo - 42"; other tables use their id and desc fields.
                if (jsonPartName.equals("relacaoFiltrosFuncionarios")) {
                    Integer idNumFuncionario = json_data.getInt("numFuncionario");
                    String funcionarioDesc = json_data.getString("nickname") + " - " + idNumFuncionario;
                    aux = new Filtro(idNumFuncionario, funcionarioDesc, true);
                } else {
                    Integer id = json_data.getInt("id");
                    String desc = json_data.getString("desc");
                    aux = new Filtro(id, desc, true);
                }
                dynamicFilterKeys.get(jsonPartName).add(aux);
                dynamicFilter.get(jsonPartName).put(aux.id, aux.active);
            }
        }
    }


    /**
     * Plain alert with an Ok button that only closes it.
     */
    private void showAlertDialogMessage(String title, String string){
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity());
        builder.setTitle(title);
        builder.setMessage(string);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alert = builder.create();
        alert.show();
    }
}
