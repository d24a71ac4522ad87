/*
 * Shows the logged-in employee's conversations and notifications as a paged RecyclerView filled
 * from a JSON POST request, with text search, a filter dialog and swipe buttons for delete,
 * archive toggling and marking unread. getAllNotifications builds the request from the filter
 * state and the two search boxes, appends the parsed rows to notificacoes, and setAdapter copies
 * them into notificacoesFiltered, which the adapter and the swipe buttons index by position.
 * Scrolling to the end asks for the next page. Searches, filter confirmation and results from
 * other screens reload every page loaded so far in one request. When a delete or read-status call
 * gets a non-2xx status in its body, the fragment registers as a token observer and stores the
 * pending call, and onTokenChange replays it once a token is generated or logs out otherwise.
 */
package com.syrevan.FMFitnessMove;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.library.Constants;
import com.syrevan.FMFitnessMove.library.DinamicFilterDialog;
import com.syrevan.FMFitnessMove.library.Filtro;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.TipoFiltros;
import com.syrevan.FMFitnessMove.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.FMFitnessMove.library.tokenObserver.Subject;
import com.syrevan.FMFitnessMove.library.tokenObserver.TokenObserver;
import com.syrevan.LayoutRes.SwipeController;
import com.syrevan.LayoutRes.SwipeControllerButtonHandler;
import com.syrevan.FMFitnessMove.library.ConstantsNew;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Classe para lista das notificações e seu tipo
 *
 */
public class VirtualGymListNotificationsActivity extends Fragment implements TokenObserver{

    /**
     * Master list of rows received so far, and each page response appends to it. A clear reload
     * replaces it with a new list. A response whose captured list is no longer this instance is
     * ignored, so replacing it also drops results still in flight.
     */
    private ArrayList <Notification> notificacoes;
    /**
     * List that the adapter and the swipe buttons read by position. addAllNotification refills
     * this same instance from notificacoes, so deletes and archive changes remove the row from
     * both lists to keep them equal.
     */
    private ArrayList <Notification> notificacoesFiltered;
    /**
     * Employee number read from the "numFuncionario" preference in onCreateView; it is sent with
     * the list, delete, archive and read-status requests.
     */
    private String numFuncLogado;

    private CustomRecyclerViewAdapter adapter;
    private RecyclerView listViewNotifications;

    private ProgressDialog progressDialog;
    private EditText inputSearch;
    private RelativeLayout relativeLayoutSearch;
    private EditText inputSearchSubject;

    /**
     * Shown only while a further page is loading, together with viewCorrect; both response
     * handlers hide them again.
     */
    private ProgressBar progressBarAddMoreItems;
    private View viewCorrect;

    /**
     * For each filter key ("conversationType", "archived"), the options the filter dialog lists;
     * built by setFilterArrays.
     */
    private HashMap<String, List<Filtro>> dynamicFilterKeys;
    /**
     * For each filter key, the map from option id to selected flag; the dialog edits it and
     * getAllNotifications turns it into request fields. The keys and option ids must match those
     * made in setFilterArrays, because the lookups unbox the Boolean directly.
     */
    private HashMap<String, HashMap<Integer, Boolean>> dynamicFilter;
    /**
     * Filter types with ids 1000001 (dates), 1000002 (conversation type) and 1000003 (archived).
     * Their active flag decides whether the user's choices or the defaults go into the request.
     */
    private ArrayList<TipoFiltros> allFilters;

    /**
     * Which call to replay after a token refresh: 1 reloads the list, 2 repeats a delete of
     * itemToReload, 4 repeats a read-status change with statusToReload. Null means nothing is
     * pending.
     */
    private Integer requestToReload = null;
    private Notification itemToReload = null;
    /**
     * Conversation opened by startDetailsActivity. onActivityResult applies delete, archive or
     * unread to it and then clears it.
     */
    private Notification openNotification;

    /**
     * Watches the number/name box. Normal typing restarts a one-second timer, so the search runs
     * once typing pauses. A change made by the cancel button, which sets statusSearchCanceled
     * first, filters at once and cancels any pending timer.
     */
    TextWatcher textWatcher1 = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            if (statusSearchCanceled) {
                filter();
                stopDisconnectTimer();
            } else {
                resetDisconnectTimer();
            }
            // Reset after every change, so only the single change made by the cancel button takes
            // the immediate path.
            statusSearchCanceled = false;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }
    };

    //Handler para pesquisa por numero de conversa ou assunto

    TextWatcher textWatcher2 = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // Same logic as textWatcher1, for the subject box and keyed on statusSearchCanceled2.
            if (statusSearchCanceled2) {
                filter();
                stopDisconnectTimer();
            } else {
                resetDisconnectTimer();
            }
            statusSearchCanceled2 = false;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }
    };
    /**
     * True while both watchers are attached. It keeps setTextWatchers(false) from adding a second
     * copy of each listener after repeated loads.
     */
    boolean textWatcherSeted = false;
    /**
     * True only until the first onCreateView load, which then loads page 1 instead of reloading.
     */
    boolean firstTime = true;

    /**
     * Set by the matching cancel button just before it clears its box, then read and reset by that
     * box's watcher.
     */
    boolean statusSearchCanceled = false;
    boolean statusSearchCanceled2 = false;

    /**
     * removeCallbacks in the timer methods keeps at most one delayed search pending on this
     * handler.
     */
    private Handler searchHandler = new Handler();
    /**
     * A debounced search is a full reload through filter(), not a local filter of the rows already
     * loaded.
     */
    private Runnable searchCallback = new Runnable() {
        public void run() {
            //Execute the serach
            filter();
        }
    };

    /**
     * Which archive states the current list shows. They are set from the archived filter on each
     * load and used after an archive toggle to drop rows that no longer match.
     */
    boolean archivedFilter, nonArchivedFilter;

    /**
     * Rows per page; a page response with fewer rows than this sets lastPage.
     */
    int pageSize = 25;
    /**
     * page counts loaded pages and stays null until the first non-clear load sets it to 1; a clear
     * reload multiplies by it, so it must be set before then. statusToReload holds the read status
     * to replay after a token refresh.
     */
    Integer page, statusToReload;
    int pageOffset;
    /**
     * isLoadingMoreItems keeps the scroll listener from starting a second request while one is in
     * flight. lastPage stops further page requests until the next load resets it.
     */
    boolean isLoadingMoreItems = false, lastPage = false;

    /**
     * Kept so that setSwipeController can detach the previous helper before it attaches a new one.
     */
    ItemTouchHelper itemTouchhelper;

    private Subject mAccessTokenUtilities;


    public VirtualGymListNotificationsActivity(){
        super();
    }

    @Override
    public void onTokenChange(Integer status){
        // Called by the token subject. On a generated token the stored request is replayed and
        // then cleared. Any other status logs the user out through MainActivity when the fragment
        // is attached.
        if(status == AccessTokenUtilities.TOKEN_GERADO){
            if(requestToReload == null)
                return;
            if (requestToReload == 1)
                getAllNotifications(true);
            if (requestToReload == 2) {
                if (itemToReload != null)
                    makeDeleteConversationRequest(itemToReload);
                // Cleared even when it was already null, so a later refresh cannot repeat this
                // delete.
                itemToReload = null;
            }
            else if (requestToReload == 4) {
                // Replays only when both the row and its target status are stored; otherwise they
                // are left as they were.
                if (itemToReload != null)
                    if (statusToReload != null) {
                        changeReadedStatus(itemToReload, statusToReload);
                        itemToReload = null;
                        statusToReload = null;
                    }
            }

            // Cleared last, so one refresh event replays the stored call only once.
            requestToReload = null;
        }
        else{
            if(getActivity() != null)
                ((MainActivity) getActivity()).logout();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.list_notifications, container,false);

        // The dialog is shown and dismissed at once so that progressDialog exists before any
        // request; later methods call setMessage and show on it without a null check.
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.wait_please_label));
        LayoutUtilities.dismissProgressDialog(getActivity(), progressDialog);

        setHasOptionsMenu(true);

        numFuncLogado="";

        // Built only when missing, so filter choices held by this fragment instance survive a
        // recreated view.
        if(dynamicFilterKeys == null || dynamicFilter  == null || allFilters == null)
            setFilterArrays();


        // Must run before setTextWatchers and getAllNotifications, which read the views it looks
        // up.
        importarAssets(view);

        SharedPreferences settings = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        // Detaches the watchers for the load; its response handler attaches them again.
        setTextWatchers(true);

        numFuncLogado = settings.getString("numFuncionario", "");

        // On the first view firstTime is true, so this is a page load that sets page to 1 and
        // fetches offset 0 with size 25. On later views it reloads every page loaded so far in one
        // request.
        getAllNotifications(!firstTime);

        firstTime = false;

        return view;
    }

    //Definir o textWatcher para pesquisa
    private void setTextWatchers(boolean status){
        // Passing true detaches both watchers and clears the attached flag. Passing false attaches
        // them only when they are not already attached. Does nothing until importarAssets has
        // found both boxes.
        if(inputSearch == null || inputSearchSubject == null)
            return;
        if(status) {
            textWatcherSeted = false;
            inputSearch.removeTextChangedListener(textWatcher1);
            inputSearchSubject.removeTextChangedListener(textWatcher2);
        }
        else{
            if(!textWatcherSeted) {
                textWatcherSeted = true;
                inputSearch.addTextChangedListener(textWatcher1);
                inputSearchSubject.addTextChangedListener(textWatcher2);
            }
        }
    }

    /*
    * Importa e declara componentes do layout
    * inputSearch define a caixa de texto para a pesquisa dos números das conversas
    * inputSearchSubject define a caixa de texto para a pesquisa dos assuntos das conversas
    * */
    public void importarAssets(View view){
        // Looks up the list, the paging progress views, the search panel and its two boxes, and
        // wires the cancel buttons and the Enter keys.
        listViewNotifications = (RecyclerView) view.findViewById(R.id.listNotifications);

        progressBarAddMoreItems = (ProgressBar) view.findViewById(R.id.progressBarAddMoreItems);
        viewCorrect = view.findViewById(R.id.viewCorrect);
        // Paging views start hidden; getAllNotifications shows them only for a page load.
        progressBarAddMoreItems.setVisibility(View.GONE);
        viewCorrect.setVisibility(View.GONE);

        relativeLayoutSearch = (RelativeLayout) view.findViewById(R.id.relativeLayoutSearch);

        inputSearch = (EditText) view.findViewById(R.id.inputSearch);
        inputSearchSubject = (EditText) view.findViewById(R.id.inputSearchSubject);
        Button cancelButton = (Button) view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Set before setText so the resulting watcher call runs the search at once instead
                // of waiting for the timer. If the watcher is detached because a load is running,
                // the flag stays set until the next change to the box.
                statusSearchCanceled = true;
                inputSearch.setText("");
                hideKeyboard();
                relativeLayoutSearch.setVisibility(View.GONE);
            }
        });

        Button cancelButton2 = (Button) view.findViewById(R.id.cancelSubject);
        cancelButton2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                statusSearchCanceled2 = true;
                inputSearchSubject.setText("");
                hideKeyboard();
                relativeLayoutSearch.setVisibility(View.GONE);
            }
        });

        inputSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter runs the search at once and cancels the
                // debounce timer.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    hideKeyboard();
                    filter();
                    stopDisconnectTimer();
                    return true;
                }
                return false;
            }
        });

        inputSearchSubject.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    hideKeyboard();
                    filter();
                    stopDisconnectTimer();
                    return true;
                }
                return false;
            }
        });
    }

    //Resetar o timer da pesquisa
    public void resetDisconnectTimer(){
        // Removing first keeps a single pending search, and each keystroke pushes it one second
        // later. Example: keys at 0 ms and 600 ms give one search at 1600 ms.
        searchHandler.removeCallbacks(searchCallback);
        searchHandler.postDelayed(searchCallback, 1000);
    }
    /**
     * Called after an immediate search so the pending debounced search does not run the same query
     * again.
     */
    public void stopDisconnectTimer(){
        searchHandler.removeCallbacks(searchCallback);
    }

    //Esconde o teclado após pesquisa
    private void hideKeyboard() {
        // getCurrentFocus returns null when no view has focus; the catch swallows the resulting
        // exception, and the keyboard then stays as it is.
        InputMethodManager imm = (InputMethodManager)getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            if(imm.isAcceptingText()){
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    //Result do controlo das opçoes do menu
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // The menu supplies the add, refresh, filter and search items handled in
        // onOptionsItemSelected.
        inflater.inflate(R.menu.notifications_menu, menu);

    }

    //Location da ação com o menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Add opens the new-notification screen, refresh reloads all loaded pages, filter opens
        // the dialog, and search toggles the search panel.
        int id = item.getItemId();

        if (id == R.id.notifications_add) {
            startNewNotification();
            return true;
        }
        if (id == R.id.notifications_refresh) {
            getAllNotifications(true);
            return true;
        }
        if (id == R.id.notifications_filter) {
            // The dialog gets the fragment's own filter maps and list, and
            // confirmInterface.confirm then reloads using them.
            DinamicFilterDialog builder =
                    new DinamicFilterDialog(confirmInterface, getActivity(), dynamicFilterKeys, dynamicFilter, allFilters);
            builder.showFilterDialog();
            return true;
        }
        if (id == R.id.action_search) {
            if(relativeLayoutSearch.getVisibility() == View.VISIBLE)
                relativeLayoutSearch.setVisibility(View.GONE);
            else{
                relativeLayoutSearch.setVisibility(View.VISIBLE);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Callbacks from the filter dialog: going back leaves the list unchanged, and confirming runs
     * a full reload.
     */
    DinamicFilterDialog.ConfirmInterface confirmInterface = new DinamicFilterDialog.ConfirmInterface() {

        @Override
        public void goBack() {
        }

        @Override
        public void confirm() {
            filter();
        }
    };

    /**
     * Loads conversations from the server. With clearRequest true it drops the adapter and the
     * list and asks for every page loaded so far behind the progress dialog. With false it asks
     * for the next page and shows the footer spinner. Does nothing when detached from an activity.
     */
    private void getAllNotifications(boolean clearRequest){
        if(getActivity() == null)
            return;
        lastPage = false;
        final SharedPreferences settings = getContext().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        // Set before the request so the scroll listener does not ask for the same page again; both
        // response handlers clear it.
        isLoadingMoreItems = true;
        // Paddings are captured so they can be restored after the footer spinner, which adds 40dp
        // of bottom padding for the load.
        final int leftPadding= listViewNotifications.getPaddingLeft();
        final int rightPadding=listViewNotifications.getPaddingRight();

        if(clearRequest){
            adapter = null;
        }

        // A missing list also counts as a fresh load, so the full-screen dialog is used.
        if (clearRequest || notificacoes == null) {
            notificacoes = new ArrayList<Notification>();
            if(getActivity() != null)
                progressDialog.setMessage(getString(R.string.VirtualGymListNotificationsActivity_1));
            progressDialog.show();
        }
        else{
            progressBarAddMoreItems.setVisibility(View.VISIBLE);
            viewCorrect.setVisibility(View.VISIBLE);
            listViewNotifications.setEnabled(false);
            // The extra bottom padding makes room for the footer spinner under the last rows, and
            // the list stays disabled until the response arrives.
            listViewNotifications.setPadding(leftPadding,0,rightPadding,LayoutUtilities.dp2px(getContext(), 40));
        }

        // Request body: filter fields, search text, the paging window and the employee number.
        JSONObject filtro = new JSONObject();
        try {
            for (TipoFiltros filtros : allFilters){
                if(filtros.idTiposFiltro == 1000001 && filtros.active){
                    // The date filter result carries a "dateFilter=1?" prefix and two dates joined
                    // by "##". The first is sent as dataFim and the second as dataInicio; anything
                    // but exactly two parts sends no date range.
                    String[] data = filtros.filterResult.replace("dateFilter=1?", "").split("##");
                    if(data.length == 2){
                        JSONObject dataObj = new JSONObject();
                        dataObj.put("dataFim", data[0]);
                        dataObj.put("dataInicio", data[1]);
                        filtro.put("dates", dataObj);
                    }
                }

                if(filtros.idTiposFiltro == 1000002 && filtros.active) {
                    JSONArray notTypesArray = new JSONArray();
                    // Option 1 maps to type "1", option 2 to types "2" and "3", and option 3 to
                    // "4"; with none selected an empty array is sent. Example: options 1 and 3
                    // selected send ["1","4"].
                    if(dynamicFilter.get("conversationType").get(1)){
                        notTypesArray.put("1");
                    }
                    if(dynamicFilter.get("conversationType").get(2)){
                        notTypesArray.put("2");
                        notTypesArray.put("3");
                    }
                    if(dynamicFilter.get("conversationType").get(3)){
                        notTypesArray.put("4");
                    }
                    filtro.put("notificationTypes", notTypesArray);
                }
                else if(filtros.idTiposFiltro == 1000002){
                    // An inactive conversation-type filter sends all four types.
                    JSONArray notTypesArray = new JSONArray();
                    notTypesArray.put("1");
                    notTypesArray.put("2");
                    notTypesArray.put("3");
                    notTypesArray.put("4");
                    filtro.put("notificationTypes", notTypesArray);
                }

                if(filtros.idTiposFiltro == 1000003 && filtros.active) {
                    // Both or neither option selected sends no "archived" field; only option 1
                    // sends "1", and only option 2 sends "0".
                    archivedFilter = dynamicFilter.get("archived").get(1);
                    nonArchivedFilter = dynamicFilter.get("archived").get(2);
                    if(dynamicFilter.get("archived").get(1) && !dynamicFilter.get("archived").get(2)){
                        filtro.put("archived", "1");
                    }
                    if(dynamicFilter.get("archived").get(2) && !dynamicFilter.get("archived").get(1)){
                        filtro.put("archived", "0");
                    }
                }
                else if(filtros.idTiposFiltro == 1000003){
                    // An inactive archived filter lists non-archived rows only, and the flags are
                    // set to match, so archiving a row later removes it from the list.
                    archivedFilter = false;
                    nonArchivedFilter = true;
                    filtro.put("archived", "0");
                }
            }

            // Empty boxes add no search fields.
            if(inputSearch.getText().toString().length() != 0)
                filtro.put("numOrName", inputSearch.getText().toString());
            if(inputSearchSubject.getText().toString().length() != 0)
                filtro.put("subject", inputSearchSubject.getText().toString());


            // A reload covers every page loaded so far from offset 0. Example: after three pages
            // page is 3, so limitSize is 75 and page stays 3.
            if(clearRequest){
                int fl = pageSize*page;
                filtro.put("limitOffset", 0);
                filtro.put("limitSize", fl);
            }
            else {
                // Next page: page 3 becomes 4, giving offset (4-1)*25 = 75 and size 25. The first
                // call sets page to 1, giving offset 0.
                if (page == null)
                    page = 1;
                else
                    page++;
                pageOffset = (page -1)* pageSize;
                filtro.put("limitOffset", pageOffset);
                filtro.put("limitSize", pageSize);
            }
            filtro.put("numFuncionario", numFuncLogado);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity jsonParms = new StringEntity(filtro.toString(), "UTF-8");
        // Captures the list this request fills, so the response can tell whether a newer load has
        // replaced it.
        final ArrayList<Notification> requestList = notificacoes;


        // The token is read from preferences before each call; "accessToken" is the fallback when
        // none is stored.
        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.postJson(getContext(), Constants.BASE_URL, "apiPushNotifications.php?method=getAllEmployeeNotificationsWithFilters", jsonParms, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {

                // A response for a replaced list is dropped without touching the UI or the loading
                // flag; the newer load's response handles those.
                if (requestList != notificacoes)
                    return;
                isLoadingMoreItems = false;
                if(getActivity() != null)
                    LayoutUtilities.dismissProgressDialog(getActivity(), progressDialog);
                progressBarAddMoreItems.setVisibility(View.GONE);
                viewCorrect.setVisibility(View.GONE);
                listViewNotifications.setEnabled(true);
                listViewNotifications.setPadding(leftPadding,0,rightPadding,0);

                String content = "";
                try {
                    content = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    // The count in "deletedByIntervenient", when present, is added to the row
                    // count before it is compared with the page size. Example: 20 rows plus 3 is
                    // 23, under 25, so this is the last page; 22 plus 3 is 25, so more pages may
                    // follow.
                    JSONArray messages = new JSONObject(content).getJSONArray("getAllEmployeeNotificationsWithFilters");
                    if(new JSONObject(content).has("deletedByIntervenient")) {
                        if ((messages.length() + new JSONObject(content).getInt("deletedByIntervenient")) < pageSize) {
                            lastPage = true;
                        }
                    }
                    else{
                        if (messages.length() < pageSize) {
                            lastPage = true;
                        }
                    }

                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject obj = messages.getJSONObject(i);

                        String statusLeitura;

                        // Any value other than "1" is stored as unread, "0".
                        if(obj.getString("statusLeitura").equals("1")){
                            statusLeitura = "1";
                        }
                        else{
                            statusLeitura = "0";
                        }

                        //adiciona a notificação à lista
                        Notification notification = new Notification(obj.getString("id_funcionarios_mensagens"),
                                (obj.getString("fk_idGrupoNotificacoes").equals("null") ? "0" : obj.getString("fk_idGrupoNotificacoes")), obj.getString("data_registo"), obj.getString("numFuncionarioRemetente"), obj.getString("nicknameRemetente"),
                                obj.getString("numFuncionarioDestino"),
                                obj.getString("nicknameDestino"),
                                obj.getString("numSocioRemetente"),
                                obj.getString("nomeSocioRemetente"),
                                obj.getString("numSocioDestino"),
                                obj.getString("nomeSocioDestino"),
                                statusLeitura,
                                obj.getString("fk_idFuncionarioMensagensAssunto"),
                                obj.getString("assunto"),
                                obj.getString("countMensagens"),
                                obj.getInt("type")
                        );


                        // The title is one name picked by who sent and who received the row, with
                        // the message count in parentheses only when it is not "0" or "1"; "5"
                        // gives "name (5)". Absent ids arrive as the text "null", and a row
                        // matching no case keeps an empty title.
                        notification.firstLineName = "";

                        // A non-empty member-recipient name takes priority over every other case.
                        if(!notification.nomeSocioDestino.equals("")){
                            if(!notification.countMensagens.equals("0") && !notification.countMensagens.equals("1"))
                                notification.firstLineName = notification.nomeSocioDestino + " (" + notification.countMensagens + ")";
                            else
                                notification.firstLineName = notification.nomeSocioDestino;
                        }
                        else if(!notification.numFuncionarioRemetente.equals("null") && !notification.numFuncionarioDestino.equals("null")){
                            // Types 2 and 3 show the sender's nickname. Other employee-to-employee
                            // rows show the other employee, found by comparing the sender with the
                            // stored employee number.
                            if(notification.type == 2 || notification.type == 3){
                                if(!notification.countMensagens.equals("0") && !notification.countMensagens.equals("1"))
                                    notification.firstLineName = notification.nicknameRemetente + " (" + notification.countMensagens + ")";
                                else
                                    notification.firstLineName = notification.nicknameRemetente;
                            }
                            else {
                                if (notification.numFuncionarioRemetente.equals(settings.getString("numFuncionario", ""))) {
                                    if(!notification.countMensagens.equals("0") && !notification.countMensagens.equals("1"))
                                        notification.firstLineName = notification.nicknameDestino + " (" + notification.countMensagens + ")";
                                    else
                                        notification.firstLineName = notification.nicknameDestino;

                                } else {
                                    if(!notification.countMensagens.equals("0") && !notification.countMensagens.equals("1"))
                                        notification.firstLineName = notification.nicknameRemetente + " (" + notification.countMensagens + ")";
                                    else
                                        notification.firstLineName = notification.nicknameRemetente;
                                }
                            }
                        }
                        else if(!notification.numFuncionarioRemetente.equals("null") && !notification.numSocioDestino.equals("null")){
                            // Employee-to-member rows show the receiving member;
                            // member-to-employee rows below show the sending member.
                            if(!notification.countMensagens.equals("0") && !notification.countMensagens.equals("1"))
                                notification.firstLineName = notification.nomeSocioDestino + " (" + notification.countMensagens + ")";
                            else
                                notification.firstLineName = notification.nomeSocioDestino;
                        }
                        else if(!notification.numFuncionarioDestino.equals("null") && !notification.numSocioRemetente.equals("null")){
                            if(!notification.countMensagens.equals("0") && !notification.countMensagens.equals("1"))
                                notification.firstLineName = notification.nomeSocioRemetente + " (" + notification.countMensagens + ")";
                            else
                                notification.firstLineName = notification.nomeSocioRemetente;
                        }

                        // Any archived value other than 1 leaves the default of 0 set by the
                        // constructor.
                        if(obj.getInt("archived") == 1)
                            notification.arquivada = 1;

                        if(notificacoes == null)
                            notificacoes = new ArrayList<>();
                        notificacoes.add(notification);


                        if (statusLeitura.equals("0")) {
                        }
                    }

                    // notificacoes holds all pages, so a page load opens this dialog only when the
                    // whole list is still empty.
                    if (notificacoes.size() == 0) {
                        if(getActivity() != null) {
                            //mostra a msg de q não existe nem 1 notificação
                            showAlertDialogMessage(getString(R.string.VirtualGymListNotificationsActivity_2), getString(R.string.VirtualGymListNotificationsActivity_3));
                        }
                    }

                    // Copies the rows into the adapter list and, on a clear load, creates the
                    // adapter.
                    setAdapter();

                    if(getActivity() != null) {
                        // A pending message id on MainActivity opens that conversation once it
                        // appears in the rows and is then cleared so it opens only once. If the id
                        // is not among the loaded rows, it stays pending for a later load.
                        String messageToRead = ((MainActivity) getActivity()).messageToRead;
                        if (messageToRead != null) {
                            for (Notification notification: notificacoes){
                                if(notification.id_funcionarios_mensagens.equals(messageToRead)){
                                    startDetailsActivity(notification);
                                    ((MainActivity) getActivity()).messageToRead = null;
                                }
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The watchers are reattached only when a load ends, so changing the text
                // during a load does not start another search.
                setTextWatchers(false);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers,byte[] errorResponse, Throwable e) {
                // Clears the loading state and attaches the watchers again, as on success, and
                // leaves the list as it was before the request.
                isLoadingMoreItems = false;

                LayoutUtilities.dismissProgressDialog(getActivity(), progressDialog);
                progressBarAddMoreItems.setVisibility(View.GONE);
                viewCorrect.setVisibility(View.GONE);
                listViewNotifications.setEnabled(true);
                listViewNotifications.setPadding(leftPadding,0,rightPadding,0);
                setTextWatchers(false);

                if(getActivity() != null)
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    // recarrega a lista caso tenha sido pedido nas preferências

    @Override
    public void onResume() {
        super.onResume();

        final SharedPreferences settings = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        // Another screen can set the "realodNot" preference to ask for a reload. The key is
        // removed after the check, so each request reloads once.
        if(settings.contains("realodNot")){
            getAllNotifications(true);
        }
        settings.edit().remove("realodNot").commit();
    }

    // metodo para mostrar uma mensagem de alerta
    private void showAlertDialogMessage(String title, String message) {
        // Informational dialog whose single OK button only closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.create().show();
    }


    /**
     * Metodo para ir ao ecra de criar notificação
     */
    public void startNewNotification(){
        Intent i = new Intent(getActivity(), VirtualGymChooseForWhoSendNotification.class);
        // The result comes back to onActivityResult under SEND_NOTIFICATION_REQUEST_CODE.
        startActivityForResult(i, ConstantsNew.SEND_NOTIFICATION_REQUEST_CODE);
    }

    /**
     * Metodo para tratar o resultado de uma activity para dar reload à lista
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The new-notification screen and the details screen share this request code. A success
        // result reloads, and the delete, archive and unread results act on openNotification; it
        // is cleared after any result.
        if (requestCode == ConstantsNew.SEND_NOTIFICATION_REQUEST_CODE) {
            if (resultCode == ConstantsNew.SEND_NOTIFICATION_REQUEST_SUCCESS) {
                data.putExtra("result_selected_item_Notifications", data.getStringExtra("result_selected_item_Notifications"));
                getAllNotifications(true);
            }
            if (resultCode == ConstantsNew.SEND_NOTIFICATION_REQUEST_DELETE_NOTIFICATION) {
                if (openNotification != null)
                    makeDeleteConversationRequest(openNotification);
            }
            if (resultCode == ConstantsNew.SEND_NOTIFICATION_REQUEST_ARCHIVE_NOTIFICATION) {
                if (openNotification != null)
                    makeArchiveConversationRequest(openNotification);
            }
            if (resultCode == ConstantsNew.SEND_NOTIFICATION_REQUEST_MARK_UNREADED_NOTIFICATION) {
                if (openNotification != null)
                    markAsUnReaded(openNotification);
            }
        }
        openNotification = null;
    }

    /**
     * Metodo para ir ao ecra de mostrar a conversa selecionada
     * @param notification
     */
    public void startDetailsActivity(Notification notification){
        // Kept so onActivityResult knows which row the details screen acted on.
        openNotification = notification;

        final SharedPreferences settings = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        Intent i = new Intent(getActivity().getApplicationContext(), VirtualGymNotificationDetails.class);
        i.putExtra("fk_idFuncionarioMensagens", notification.id_funcionarios_mensagens); // id_funcionario_mensagem
        i.putExtra("fk_idFuncionarioMensagensAssunto", notification.fk_idFuncionarioMensagensAssunto); // id_funcionario_mensagens_assunto
        i.putExtra("assunto", notification.assunto);
        i.putExtra("statusLeitura", notification.statusLeitura);//para o ecra das mensagens ver se tem q trocar ou nao o numero de mensagens nao lida
        i.putExtra("filtroArchives", notification.arquivada == 1);
        i.putExtra("type", notification.type);
        //verificar se foi o cliente ou o funcionario a ser recetor ou remetente

        if(!notification.numFuncionarioRemetente.equals("null") && !notification.numFuncionarioDestino.equals("null")) {
            // The extras put the other party in the "Destino" slots. When the stored employee sent
            // the row, the receiver is passed; otherwise the sender is passed as the destination
            // and toRead is "SIM".
            if (notification.numFuncionarioRemetente.equals(settings.getString("numFuncionario", ""))) {
                // fala com o funcionario passa o destino
                i.putExtra("numFuncionarioDestino", notification.numFuncionarioDestino);// iremos buscar o nick que corresponde a esse numFuncionario
                i.putExtra("nicknameDestino", notification.nicknameDestino);
                i.putExtra("numFuncionarioRemetente", notification.numFuncionarioRemetente);// se existir e para mostrar na popup da notificacao
            } else {
                // recebeu uma msg
                i.putExtra("numFuncionarioDestino", notification.numFuncionarioRemetente);// iremos buscar o nick que corresponde a esse numFuncionario
                i.putExtra("nicknameDestino", notification.nicknameRemetente);
                i.putExtra("numFuncionarioRemetente", notification.numFuncionarioDestino);// se existir e para mostrar na popup da notificacao
                i.putExtra("toRead", "SIM");
            }
        }
        else if(!notification.numFuncionarioRemetente.equals("null") && !notification.numSocioDestino.equals("null")){
            // Employee-to-member rows get these extras only when the stored employee is the
            // sender.
            if(notification.numFuncionarioRemetente.equals(settings.getString("numFuncionario",""))) {
                i.putExtra("numSocioDestino", notification.numSocioDestino);// numero socio
                i.putExtra("nomeSocioDestino", notification.nomeSocioDestino);
                i.putExtra("numFuncionarioRemetente", numFuncLogado);// se existir e para mostrar na popup da notificacao
                i.putExtra("funcParaSocio", "paraSocio");
            }
        }
        else if(!notification.numFuncionarioDestino.equals("null") && !notification.numSocioRemetente.equals("null")){
            // Member-to-employee rows pass the member as destination and set toRead.
            i.putExtra("numSocioDestino", notification.numSocioRemetente);// numero socio
            i.putExtra("nomeSocioDestino", notification.nomeSocioRemetente);
            i.putExtra("numFuncionarioRemetente", notification.numFuncionarioDestino);// se existir e para mostrar na popup da notificacao
            i.putExtra("funcParaSocio", "paraSocio");
            i.putExtra("toRead", "SIM");
        }

        // Marks the row read on the server as the details screen opens; the list row changes only
        // when that call succeeds.
        changeReadedStatus(notification, 1);

        startActivityForResult(i, ConstantsNew.SEND_NOTIFICATION_REQUEST_CODE);
    }

    /**
     * Metodo para eliminar uma conversa
     * @param notification
     */
    public void deleteConversation(final Notification notification){
        // Asks for confirmation first: only Yes sends the delete, No just closes the dialog, and
        // the dialog cannot be dismissed without choosing one.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.VirtualGymListNotificationsActivity_4);
        builder.setIcon(android.R.drawable.ic_delete);
        builder.setMessage(R.string.VirtualGymListNotificationsActivity_5)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        makeDeleteConversationRequest(notification);
                    }
                })
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
        builder.create().show();
    }

    /**
     * Metodo para pedir ao servidor para procede ao delete do conjunto de mensagens
     * @param notification
     */
    private void makeDeleteConversationRequest(final Notification notification){
        // Deletes every message of the conversation's subject; a subject id of "null" is sent as
        // "0".
        if(getActivity() != null)
            progressDialog.setMessage(getString(R.string.VirtualGymListNotificationsActivity_6));
        progressDialog.show();


        RequestParams params = new RequestParams();
        params.put("id_funcionarios_mensagens", notification.id_funcionarios_mensagens);
        if(notification.fk_idFuncionarioMensagensAssunto.equals("null"))
            params.put("fk_idFuncionarioMensagensAssunto", "0");
        else
            params.put("fk_idFuncionarioMensagensAssunto", notification.fk_idFuncionarioMensagensAssunto);
        params.put("numFuncionario", numFuncLogado);

        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get("apiUsers.php?method=deleteAllNotificationOfClientOrEmployeeBySubject", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {

                LayoutUtilities.dismissProgressDialog(getActivity(),progressDialog);

                String content = "";
                try {
                    content = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject response = new JSONObject(content);
                    // A "status" outside 200 to 299 in the body is handled as an expired token.
                    // The fragment registers with the token subject, stores code 2 and this row,
                    // and returns, so onTokenChange repeats the delete after a new token.
                    if(response.has("status")) {
                        if (response.getInt("status") < 200 || response.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymListNotificationsActivity.this);
                            requestToReload = 2;
                            itemToReload = notification;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                try {
                    // "0" means the server did not delete, and only a toast is shown; any other
                    // number removes the row and redraws the list.
                    int successDelete = Integer.parseInt(new JSONObject(content).getString("successDeleteAllNotificationOfClientOrEmployeeBySubject"));
                    if(successDelete == 0){
                        if(getActivity() != null)
                            Toast.makeText(getActivity(),getString(R.string.VirtualGymListNotificationsActivity_7)+"\n"+getString(R.string.VirtualGymListNotificationsActivity_8),Toast.LENGTH_LONG).show();
                        return;
                    }else{//delete feito
                        // Both lists lose the row, because the adapter reads notificacoesFiltered
                        // and a later addAllNotification copies from notificacoes.
                        notificacoes.remove(notification);
                        notificacoesFiltered.remove(notification);
                        adapter.notifyDataSetChanged();
                        if(getActivity() != null)
                            Toast.makeText(getActivity(), R.string.VirtualGymListNotificationsActivity_9,Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                LayoutUtilities.dismissProgressDialog(getActivity(), progressDialog);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] errorResponse, Throwable e) {

                LayoutUtilities.dismissProgressDialog(getActivity(), progressDialog);
                if(getActivity() != null)
                    Toast.makeText(getActivity(),getString(R.string.VirtualGymListNotificationsActivity_7)+"\n"+getString(R.string.VirtualGymListNotificationsActivity_8),Toast.LENGTH_LONG).show();
            }
        });

    }

    public void archiveConversation(final Notification notification){
        makeArchiveConversationRequest(notification);
    }

    /**
     * Toggles the archive state. An archived row (arquivada 1) is sent with archived 0 and any
     * other row with 1, and the dialog message follows the direction. The stored employee is sent
     * as the intervenient with intervenientType 2.
     */
    private void makeArchiveConversationRequest(final Notification notification){
        JSONObject jsonParams = new JSONObject();
        Integer newStatus = 0;
        if(notification.arquivada == 1)
            newStatus = 0;
        else
            newStatus = 1;

       if(getActivity() != null) {
           if (newStatus == 0)
               progressDialog.setMessage(getString(R.string.VirtualGymListNotificationsActivity_10));
           else
               progressDialog.setMessage(getString(R.string.VirtualGymListNotificationsActivity_11));
       }
        progressDialog.show();

        try {
            jsonParams.put("fk_idFuncionarioMensagensAssunto", notification.fk_idFuncionarioMensagensAssunto);
            jsonParams.put("fk_idGrupoNotificacoes", notification.fk_idGrupoNotificacoes);
            jsonParams.put("intervenient", numFuncLogado);
            jsonParams.put("intervenientType", 2);
            jsonParams.put("notificationType", notification.type);
            jsonParams.put("archived", newStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity jsonParms = new StringEntity(jsonParams.toString(), "UTF-8");

        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        // Copied into a variable that is never reassigned so the anonymous handler can read it;
        // newStatus itself is reassigned above.
        final Integer finalNewStatus = newStatus;
        RestClient.postJson(getContext(), Constants.BASE_URL, "apiPushNotifications.php?method=updateArchiveStatus", jsonParms, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {

                LayoutUtilities.dismissProgressDialog(getActivity(),progressDialog);

                String content = "";
                try {
                    content = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject obj = new JSONObject(content);
                    // A "message" field in the response replaces the default toast text. Any
                    // exception here, including a missing or non-numeric success field, shows the
                    // default error toast instead.
                    int success = Integer.parseInt(obj.getString("successUpdateArchiveStatus"));
                    String msg = getString(R.string.VirtualGymListNotificationsActivity_12);

                    if (obj.has("message"))
                        msg = obj.getString("message");
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();

                    // After a toggle the row is dropped when the current filter hides its new
                    // state. Example: under the default filter archivedFilter is false, so
                    // archiving a row removes it; with both states shown the row stays.
                    if (success == 1) {
                        notification.arquivada = finalNewStatus;
                        if(notification.arquivada == 1 && !archivedFilter){
                            notificacoes.remove(notification);
                            notificacoesFiltered.remove(notification);
                        }
                        else if(notification.arquivada == 0 && !nonArchivedFilter){
                            notificacoes.remove(notification);
                            notificacoesFiltered.remove(notification);
                        }

                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }catch (Exception e){
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.VirtualGymListNotificationsActivity_12), Toast.LENGTH_LONG).show();
                    }
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] errorResponse, Throwable e) {

                LayoutUtilities.dismissProgressDialog(getActivity(), progressDialog);
                if (getActivity() != null)  {
                    Toast.makeText(getActivity(), getString(R.string.VirtualGymListNotificationsActivity_12), Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    private void markAsUnReaded(final Notification notification){
        // Sets status 0, the unread state, through the same server call used to mark rows read.
        changeReadedStatus(notification, 0);
    }

    /**
     * Metodo para alterar o statusLeitura da conversa
     * @param notification
     * @param status
     */
    private void changeReadedStatus(final Notification notification, final int status){
        // Sends the new read status, 1 for read and 0 for unread, for the conversation's subject
        // and group. On success the row's statusLeitura becomes that value as text and the list
        // redraws, so the bold text and background follow it.
        if(getActivity() != null)
            progressDialog.setMessage(getString(R.string.wait_please_label));
        progressDialog.show();

        JSONObject jsonParams = new JSONObject();

        try {
            jsonParams.put("fk_idFuncionarioMensagensAssunto", notification.fk_idFuncionarioMensagensAssunto);
            jsonParams.put("fk_idGrupoNotificacoes", notification.fk_idGrupoNotificacoes);
            jsonParams.put("intervenient", numFuncLogado);
            jsonParams.put("intervenientType", 2);
            jsonParams.put("notificationType", notification.type);
            jsonParams.put("statusLeitura", status);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity jsonParms = new StringEntity(jsonParams.toString(), "UTF-8");

        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.postJson(getContext(), Constants.BASE_URL, "apiPushNotifications.php?method=setNotificationAsReaded", jsonParms, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {

                String content = "";
                try {
                    content = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject response = new JSONObject(content);
                    // Same token handling as the delete, with code 4 and the target status kept in
                    // statusToReload for the replay.
                    if(response.has("status")) {
                        if (response.getInt("status") < 200 || response.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymListNotificationsActivity.this);
                            requestToReload = 4;
                            itemToReload = notification;
                            statusToReload = status;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                try {
                    int success = new JSONObject(content).getInt("successSetNotificationAsReaded");
                    if(success == 1){
                        notification.statusLeitura = String.valueOf(status);
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                try{
                    LayoutUtilities.dismissProgressDialog(getActivity(),progressDialog);
                }
                catch (Exception e){

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] errorResponse, Throwable e) {
                // Failure only closes the dialog, and the row keeps its old status.
                LayoutUtilities.dismissProgressDialog(getActivity(), progressDialog);
            }
        });
    }

    /**
     * Class adapter
     */
    public class CustomRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder>
    {

        /**
         * Taken when the adapter is built; the row click casts it to MainActivity, so the adapter
         * must be created while attached to that activity.
         */
        Context context = getContext();

        public CustomRecyclerViewAdapter(){
        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
        {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_list_notification, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i)
        {
            // Positions index notificacoesFiltered, the same list that getItemCount sizes.
            final Notification notification = notificacoesFiltered.get(i);
            String assunto = "";
            // Rows whose subject id is "null" show an empty subject.
            if(!notification.fk_idFuncionarioMensagensAssunto.equals("null")) {
                assunto = notification.assunto;
            }

            viewHolder.itemTextViewAssunto.setText(LayoutUtilities.decodeFromNonLossyAscii(assunto));
            // Server timestamps are parsed as "yyyy-MM-dd HH:mm:ss" and shown as day, full month
            // name, year, then hour and minute, in LayoutUtilities' locale when it has one and the
            // default locale otherwise. On a parse failure the date view keeps its previous text.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat dateFormatResult = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy '-' HH:mm");

            if (LayoutUtilities.getLocale() != null) {
                dateFormatResult = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy '-' HH:mm", LayoutUtilities.getLocale());
            }

            Date date = null;
            try {
                date = dateFormat.parse(notification.data_registo);
                viewHolder.itemTextViewData.setText(dateFormatResult.format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            final SharedPreferences settings = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

            // Type 1, types 2 and 3, and type 4 each get their own icon; any other type leaves the
            // reused holder's image as it was.
            if (notification.type == 1) {
                viewHolder.imageExercise.setImageResource(R.drawable.icon_notification_manager);
            }
            else{
                if (notification.type == 2 || notification.type == 3) {
                    viewHolder.imageExercise.setImageResource(R.drawable.icon_group_classes);
                }
                else{
                    if(notification.type == 4) {
                        viewHolder.imageExercise.setImageResource(R.drawable.alerts);
                    }
                }
            }

            viewHolder.txtTitle.setText(notification.firstLineName);

            // Unread rows ("0") get a translucent grey background and bold title and subject.
            // Every other value resets both, which matters because holders are reused for other
            // rows.
            if (notification.statusLeitura.equals("0")) {
                // se for 0 notificação nao foi visualizada
                viewHolder.vi.setBackgroundColor(Color.argb(64, 184, 184, 184));
                viewHolder.txtTitle.setTypeface(Typeface.DEFAULT_BOLD);
                viewHolder.itemTextViewAssunto.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                viewHolder.vi.setBackgroundColor(Color.TRANSPARENT);
                viewHolder.txtTitle.setTypeface(Typeface.DEFAULT);
                viewHolder.itemTextViewAssunto.setTypeface(Typeface.DEFAULT);
            }

            viewHolder.vi.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The click finds the fragment currently in R.id.container and opens the row
                    // through it, so that fragment must be this screen.
                    VirtualGymListNotificationsActivity activity = ((VirtualGymListNotificationsActivity)((MainActivity)context).getSupportFragmentManager().findFragmentById(R.id.container));
                    activity.startDetailsActivity(notification);
                }
            });
        }


        @Override
        public int getItemCount()
        {
            return notificacoesFiltered.size();
        }

    }

    /**
     * Holds the row's views, looked up once for each inflated item.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView itemTextViewAssunto;
        RelativeLayout layout;
        ImageView imageExercise;
        TextView txtTitle;
        TextView itemTextViewData;
        View vi;

        public ViewHolder(View view_) {
            super(view_);
            vi = view_;

            layout = (RelativeLayout) view_.findViewById(R.id.itemRelativeLayoutExercises);
            imageExercise = (ImageView) vi.findViewById(R.id.itemImageViewExercise);
            txtTitle = (TextView) vi.findViewById(R.id.itemTextViewTitle);
            itemTextViewAssunto = (TextView) vi.findViewById(R.id.itemTextViewAssunto);
            itemTextViewData = (TextView) vi.findViewById(R.id.itemTextViewData);
        }
    }

    /**
     * One conversation row as parsed from the list response; ids and names keep the server's text,
     * including "null" for absent values. arquivada starts at 0 and is set to 1 for archived rows,
     * and firstLineName is filled after construction.
     */
    public class Notification{
        public String id_funcionarios_mensagens;
        public String fk_idGrupoNotificacoes;
        public String data_registo;
        public String numFuncionarioRemetente;
        public String nicknameRemetente;
        public String numFuncionarioDestino;
        public String nicknameDestino;
        public String numSocioRemetente;
        public String nomeSocioRemetente;
        public String numSocioDestino;
        public String nomeSocioDestino;
        public String statusLeitura;
        public String fk_idFuncionarioMensagensAssunto;
        public String assunto;
        public String countMensagens;
        public String firstLineName;
        public Integer arquivada;
        public Integer type;

        public Notification(String id_funcionarios_mensagens, String fk_idGrupoNotificacoes, String data_registo, String numFuncionarioRemetente, String nicknameRemetente, String numFuncionarioDestino, String nicknameDestino, String numSocioRemetente, String nomeSocioRemetente, String numSocioDestino, String nomeSocioDestino, String statusLeitura, String fk_idFuncionarioMensagensAssunto, String assunto, String countMensagens, Integer type) {
            this.id_funcionarios_mensagens = id_funcionarios_mensagens;
            this.fk_idGrupoNotificacoes = fk_idGrupoNotificacoes;
            this.data_registo = data_registo;
            this.numFuncionarioRemetente = numFuncionarioRemetente;
            this.nicknameRemetente = nicknameRemetente;
            this.numFuncionarioDestino = numFuncionarioDestino;
            this.nicknameDestino = nicknameDestino;
            this.numSocioRemetente = numSocioRemetente;
            this.nomeSocioRemetente = nomeSocioRemetente;
            this.numSocioDestino = numSocioDestino;
            this.nomeSocioDestino = nomeSocioDestino;
            this.statusLeitura = statusLeitura;
            this.fk_idFuncionarioMensagensAssunto = fk_idFuncionarioMensagensAssunto;
            this.assunto = assunto;
            this.countMensagens = countMensagens;
            this.arquivada = 0;
            this.type = type;
        }
    }

    /**
     * Default filter state: all three conversation types selected, and under archived only option
     * 2 selected. The three TipoFiltros ids are the ones getAllNotifications checks when it builds
     * a request.
     */
    public void setFilterArrays(){
        allFilters = new ArrayList<>();
        allFilters.add(new TipoFiltros(1000001, getString(R.string.VirtualGymListNotificationsActivity_15), "null", "null"));
        allFilters.add(new TipoFiltros(1000002, getString(R.string.VirtualGymListNotificationsActivity_16), "conversationType", "null"));
        allFilters.add(new TipoFiltros(1000003, getString(R.string.VirtualGymListNotificationsActivity_17), "archived", "null"));

        dynamicFilterKeys = new HashMap<>();
        dynamicFilter = new HashMap<>();

        List<Filtro> filterValues = new ArrayList<>();
        HashMap<Integer, Boolean> filterValuesSelected = new HashMap<>();
        filterValues.add(new Filtro(1, getString(R.string.VirtualGymListNotificationsActivity_19), true));
        filterValuesSelected.put(1, true);

        filterValues.add(new Filtro(2, getString(R.string.VirtualGymListNotificationsActivity_20), true));
        filterValuesSelected.put(2, true);

        filterValues.add(new Filtro(3, getString(R.string.VirtualGymListNotificationsActivity_21), true));
        filterValuesSelected.put(3, true);

        dynamicFilterKeys.put("conversationType", filterValues);
        dynamicFilter.put("conversationType", filterValuesSelected);

        filterValues = new ArrayList<>();
        filterValuesSelected = new HashMap<>();
        filterValues.add(new Filtro(1, getString(R.string.VirtualGymListNotificationsActivity_22), false));
        filterValuesSelected.put(1, false);

        filterValues.add(new Filtro(2, getString(R.string.VirtualGymListNotificationsActivity_23), true));
        filterValuesSelected.put(2, true);

        dynamicFilterKeys.put("archived", filterValues);
        dynamicFilter.put("archived", filterValuesSelected);
    }

    public void filter(){
        // Nulling the list and adapter makes getAllNotifications do a full reload with the current
        // search text and filters.
        notificacoes = null;
        adapter = null;
        getAllNotifications(true);
    }
    /**
     * Rebuilds the swipe buttons and attaches them to the list. Detaching the old helper first
     * keeps a single helper on the list after repeated calls. Button type 1 deletes, 2 toggles the
     * archive state and 3 marks unread; each icon is scaled to 80 by 80 pixels.
     */
    public void setSwipeController(){
        if(getActivity() == null)
            return;
            
        if(itemTouchhelper != null)
            itemTouchhelper.attachToRecyclerView(null);

        Bitmap trash = BitmapFactory.decodeResource(getResources(), R.drawable.trash);
        Bitmap trash_scaled = Bitmap.createScaledBitmap(trash, 80, 80, false);


        Bitmap read = BitmapFactory.decodeResource(getResources(), R.drawable.unarchive);
        Bitmap read_scaled = Bitmap.createScaledBitmap(read, 80, 80, false);

        Bitmap unread = BitmapFactory.decodeResource(getResources(), R.drawable.mark_unread);
        Bitmap unread_scaled = Bitmap.createScaledBitmap(unread, 80, 80, false);

        HiddenMenuButton hRemove =  new HiddenMenuButton(ResourcesCompat.getColor(getResources(), R.color.hidden_button_color, null), trash_scaled, 1);
        HiddenMenuButton hRead =  new HiddenMenuButton(ResourcesCompat.getColor(getResources(), R.color.hidden_button_color, null), read_scaled, 2);
        HiddenMenuButton hUnread = new HiddenMenuButton(ResourcesCompat.getColor(getResources(), R.color.hidden_button_color, null), unread_scaled, 3);


        // The order of this list is the order handed to SwipeController.
        ArrayList<SwipeControllerButtonHandler> buttons=new ArrayList<>();
        buttons.add(hRead);
        buttons.add(hRemove);
        buttons.add(hUnread);
        SwipeController swipeController=new SwipeController(buttons, 150.0F);
        itemTouchhelper=new ItemTouchHelper(swipeController);
        itemTouchhelper.attachToRecyclerView(listViewNotifications);
    }

    /**
     * Refills the existing notificacoesFiltered instance, so the adapter keeps reading the same
     * object. When an adapter exists it also rebuilds the swipe buttons and redraws; for a new
     * adapter setAdapter does both.
     */
    public void addAllNotification() {
        if (notificacoesFiltered == null)
            notificacoesFiltered = new ArrayList<>();
        else
            notificacoesFiltered.clear();

        notificacoesFiltered.addAll(notificacoes);

        if (adapter != null) {
            setSwipeController();
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * On a clear load the adapter is null here, so a new adapter, layout manager, swipe controller
     * and scroll listener are set up. On a page load only a redraw is needed.
     */
    private void setAdapter(){
        addAllNotification();
        if(adapter == null) {
            adapter = new CustomRecyclerViewAdapter();
            listViewNotifications.setAdapter(adapter);
            final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            listViewNotifications.setLayoutManager(layoutManager);
            setSwipeController();

            // The empty listener makes the overlay clickable, so taps on it are consumed while it
            // is shown during a page load.
            viewCorrect.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                }
            });

            listViewNotifications.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // visibleItemCount counts the rows from the first to the last visible one.
                    // Example: 25 rows with rows 18 to 24 visible gives 18 + 7 = 25, equal to the
                    // total, so the next page loads if none is loading and the last page has not
                    // been reached.
                    int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    int visibleItemCount = layoutManager.findLastVisibleItemPosition() - firstVisibleItem + 1;
                    int totalItemCount = layoutManager.getItemCount();

                    // Skips the check when the first position is 0 and the computed visible count
                    // is 0.
                    if (firstVisibleItem == 0 && visibleItemCount == 0)
                        return;

                    if ((firstVisibleItem + visibleItemCount) == totalItemCount && !isLoadingMoreItems && !lastPage) {
                        getAllNotifications(false);
                    }
                }
            });
        }
        else {
            // notify the adapter that data has changed
            adapter.notifyDataSetChanged();

        }
    }

    /**
     * Swipe button for one row position; its type, 1, 2 or 3 as set in setSwipeController, picks
     * the action.
     */
    class HiddenMenuButton extends com.syrevan.LayoutRes.HiddenMenuButton{

        public HiddenMenuButton(Integer colorId, Bitmap drawableBitmap, Integer type) {
            super(colorId, drawableBitmap, type);
        }

        @Override
        public void onButtonClick(int pos) {
            // pos indexes notificacoesFiltered, the list the adapter shows. Delete asks for
            // confirmation first, while archive and unread send their request at once.
            if(getType() == 1){
                deleteConversation(notificacoesFiltered.get(pos));
            } else if(getType() == 2){
                archiveConversation(notificacoesFiltered.get(pos));
            } else if(getType() == 3){
                markAsUnReaded(notificacoesFiltered.get(pos));
            }
        }
    }
}
