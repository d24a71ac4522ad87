/*
 * Shows one group-class session to a staff member: a header with the teacher photo, date, start
 * and end time, capacity and studio, above a tabbed list of pre-reservations, reservations,
 * optional live reservations and the wait list. onCreate binds the views, builds the filter model,
 * reads the intent extras, fills the header and fetches the session from the server. The response
 * is parsed into one shared list of ClassReserveItem rows, with a counter for each kind;
 * configTabsSuccess or configTabsError then builds the tabs and the list adapter. Tab taps reach
 * action, and search typing and the filter dialog both end in filter. Selected rows feed bulk
 * removal, presence confirmation and SMS, email or app notification. selectedTab is the shared
 * state most methods read to decide which kind of row they act on.
 */
package com.syrevan.FMFitnessMove;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.library.CircleTransform;
import com.syrevan.FMFitnessMove.library.Constants;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.CustomHorizontalTabsAdapter;
import com.syrevan.FMFitnessMove.library.CustomListViewUserReserveAdapter;
import com.syrevan.FMFitnessMove.library.DinamicFilterDialog;
import com.syrevan.FMFitnessMove.library.Filtro;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.NotificationsUtilites;
import com.syrevan.FMFitnessMove.library.ProgressBuilder;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.TipoFiltros;
import com.syrevan.FMFitnessMove.library.dialog.ConfirmationDialog;
import com.syrevan.FMFitnessMove.library.ConstantsNew;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TabsInterface so the horizontal tab strip can call back into action(position) and
 * getActivity. Implements ConfirmationDialogInterface so the pre-reservation confirmation dialog
 * can hand its result back through confirm.
 */
public class VirtualGymDetailsGroupClasses_ClassesSector extends CustomAppCompatActivity implements CustomHorizontalTabsAdapter.TabsInterface, ConfirmationDialog.ConfirmationDialogInterface {

    private ListView listReserves ;

    TextView textViewLotation ;

    private ImageView imageViewCheckAllAsPresent ;

    private ImageView imageViewSendNotification ;

    ImageView imageViewFotoFunc ;

    TextView textViewNomeAtividade ;

    TextView textViewData ;

    TextView textViewHora ;

    TextView textViewHoraFinal ;

    TextView textViewEstudio ;

    TextView textViewClose ;

    private RelativeLayout relativeLayoutSearch ;

    TextView textViewTypeHistory ;

    TextView textViewTypeHistory2 ;

    private ProgressBuilder progressDialog;

    /**
     * Employee number taken from the intent extras. setUpHeader uses it only to build the photo
     * URL. The fetch request sends a different employee number, read from shared preferences.
     */
    private String numFuncionario;

    /**
     * Holds every row of every kind in one list, in parse order: wait list first, then
     * reservations, then pre-reservations. Each fetch replaces the list, and the removal methods
     * also delete rows from it.
     */
    private ArrayList<ClassReserveItem> reservasDaAula;
    /**
     * Session id. It is sent with the fetch and with add-reservation requests, and each parsed row
     * copies it for later removal requests.
     */
    private String fk_idFuncionariosAtividadesGrupo ;

    CustomListViewUserReserveAdapter adapter;


    private EditText inputSearch ;

    private  ImageView imageViewCancelSearch ;


    /**
     * Class date in the yyyy-MM-dd form that setUpHeader parses. It is also sent as dataAula when
     * fetching and as data_atividade when confirming a reservation.
     */
    private String dia ;


    private ImageView imageViewRemoveAll;

    /**
     * Tag of the active tab. The value is "" until the first successful load, and is then one of
     * "tag1" (pre-reservations), "tag2" (reservations), "tag3" (wait list) or "tag4" (live
     * reservations), matching the kind codes 1 to 4 that filter passes to the adapter.
     */
    private String selectedTab="";


    ImageView imageViewFilterList ;

    private String nomeAtividade ;

    private String data  ;

    private String professor  ;

    private String inicio  ;
    private String dia2;

    private String fim  ;

    /**
     * Capacity and current reservation total, both parsed from intent extras and never refreshed
     * by a fetch. Their difference caps multiple reservations in showAddReservationsDialog.
     */
    private int lotacao  ;
    private int totalReservas ;

    /**
     * Per-kind counters shown in the tab labels and the header count. A successful fetch resets
     * and recounts them, and each local removal decrements one of them.
     */
    private int reserves = 0;
    private int onlineReserves = 0;
    private int waitList = 0;
    private int preReserves = 0;

    /**
     * Both flags are copied from the fetch response. modoOnlineReserva == 1 adds the live tab. A
     * non-zero modoPreReserva drops the pre-reservation tab while there are no pre-reservations.
     */
    private int modoOnlineReserva = 0;
    private int modoPreReserva = 0;

    /**
     * Set in onCreate when the intent merely contains the key, whatever its value. They only
     * choose the first tab, and only on the first successful load.
     */
    private Boolean openReservationsTab = false ;

    private Boolean openWaitListTab = false ;


    /**
     * Callback for the filter dialog, which is handed the same filter maps. On confirm, filter
     * re-reads those maps and re-filters the list. goBack does nothing.
     */
    DinamicFilterDialog.ConfirmInterface confirmInterface = new DinamicFilterDialog.ConfirmInterface() {
        @Override
        public void confirm() {
            filter();
        }

        @Override
        public void goBack() {

        }
    };

    /**
     * Created once by configTabs. Later loads swap its tab list in place and keep its active
     * position.
     */
    CustomHorizontalTabsAdapter adapterTabs;

    /**
     * tabs and tabsTags are parallel lists, where tabsTags.get(i) is the tag of tab i. configTabs
     * and action both depend on that index alignment, so the two lists must always be rebuilt
     * together.
     */
    ArrayList<CustomHorizontalTabsAdapter.TabItem> tabs = new ArrayList<>();

    ArrayList<String> tabsTags = new ArrayList<>();

    RecyclerView listViewFilterCategories ;

    /**
     * Set by the search cancel button so the next text change filters at once instead of waiting
     * for the debounce delay. afterTextChanged clears it again.
     */
    boolean statusSearchCanceled = false;
    private TextWatcher searchTextWatcher;

    /**
     * Debounce for the search box: each keystroke reposts searchCallback, so filter runs only once
     * typing pauses.
     */
    private Handler searchHandler = new Handler();
    private Runnable searchCallback = new Runnable(){
        @Override
        public void run(){
            filter();
        }
    };

    /**
     * Filter model shared with DinamicFilterDialog. allFilters lists the filter groups and their
     * active flags. dynamicFilterKeys gives each group key its options. dynamicFilter maps group
     * key to option id to selected. dynamicSelectAll records select-all per key.
     */
    private ArrayList<TipoFiltros> allFilters;
    private HashMap<String, List<Filtro>> dynamicFilterKeys;
    private HashMap<String, HashMap<Integer, Boolean>> dynamicFilter;
    private HashMap<String, Boolean> dynamicSelectAll;


    /**
     * Builds two filter groups: "presencas" (option 1 present, option 2 absent) and "entrada"
     * (option 1 with entries, option 2 without). Every option starts selected, so no row is hidden
     * at first. It must run before filter or the filter dialog; onCreate calls it before the first
     * fetch.
     */
    public void configFilters(){

        allFilters = new ArrayList<>();
        dynamicFilterKeys = new HashMap<>();
        dynamicFilter = new HashMap<>();
        dynamicSelectAll = new HashMap<>();

        TipoFiltros tipoFiltrosCategoria = new TipoFiltros(1, getString(R.string.presencas), "presencas", "null");
        // Only groups flagged active are read by filter. The presence group starts active; the
        // entries group starts inactive, so its options have no effect until the flag changes.
        tipoFiltrosCategoria.active=true;
        allFilters.add(tipoFiltrosCategoria);

        List<Filtro> ata = new ArrayList<>();
        ata.add(new Filtro(1, getString(R.string.presentes), true));
        ata.add(new Filtro(2, getString(R.string.ausentes), true));

        dynamicFilterKeys.put("presencas", ata);

        HashMap<Integer, Boolean> dados = new HashMap<>();
        dados.put(1, true);
        dados.put(2, true);

        dynamicFilter.put("presencas", dados);
        dynamicSelectAll.put("presencas", true);


        TipoFiltros tipoFiltrosCategoria2 = new TipoFiltros(2, getString(R.string.entradas), "entrada", "null");
        tipoFiltrosCategoria2.active=false;
        allFilters.add(tipoFiltrosCategoria2);

        List<Filtro> ata2 = new ArrayList<>();
        ata2.add(new Filtro(1, getString(R.string.com_entradas), true));
        ata2.add(new Filtro(2, getString(R.string.sem_entradas), true));

        dynamicFilterKeys.put("entrada", ata2);

        HashMap<Integer, Boolean> dados2 = new HashMap<>();
        dados2.put(1, true);
        dados2.put(2, true);

        dynamicFilter.put("entrada", dados2);
        dynamicSelectAll.put("entrada", true);


    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before importarAssets looks up views, and the header and list
        // code below need those views bound.
        setContentView(R.layout.details_group_class);

        LayoutUtilities.correctRotation(this);

        progressDialog = new ProgressBuilder(getActivity(), getString(R.string.VirtualGymTaskEditorActivity_21));

        // Binds all views and listeners. It must come before setUpHeader, which writes into those
        // views.
        importarAssets();

        // The filter maps must exist before any filter call or filter-dialog open, and the fetch
        // below can lead to both.
        configFilters();

        Bundle extras = getIntent().getExtras();
        // getExtras is assumed to be non-null. With no extras this line throws a
        // NullPointerException and the screen fails to start.
        fk_idFuncionariosAtividadesGrupo = extras.getString("fk_idFuncionariosAtividadesGrupo");
        dia = extras.getString("data");
        numFuncionario = extras.getString("numFuncionario");
        nomeAtividade = extras.getString("nomeAtividade");
        professor = extras.getString("professor");
        data = extras.getString("dataLabel");
        dia2 = extras.getString("dia");
        // The time range must contain " - "; for example "18:00 - 19:00" gives inicio "18:00" and
        // fim "19:00". A value without the separator throws ArrayIndexOutOfBoundsException here.
        String[] horario = extras.getString("horario").split(" - ");
        inicio = horario[0];
        fim = horario[1];
        // Both extras must be integer strings, otherwise Integer.parseInt throws
        // NumberFormatException and onCreate aborts.
        lotacao = Integer.parseInt(extras.getString("lotacao"));
        totalReservas = Integer.parseInt(extras.getString("totalReservas"));

        // Only the presence of the key counts; showAlertDialogMessageReload and the
        // add-reservation success path add or remove this key before restarting the activity.
        if (extras.containsKey("openReservationsTab")) {
            openReservationsTab = true;
        }
        if (extras.containsKey("openWaitListTab")) {
            openWaitListTab = true;
        }

        setUpHeader();

        // The request is asynchronous, so tabs and list appear only when the response arrives;
        // until then selectedTab is "" and the adapter is null.
        getDetailsOfGroupClass();


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.VirtualGymDetailsGroupClasses_ClassesSector_2);
    }


    /**
     * Fills the header from the fields read in onCreate and from extras. Each part degrades on bad
     * input instead of failing the screen.
     */
    private void setUpHeader() {
        final Bundle extras = getIntent().getExtras();

        final String imageUrl = "https://cdn.gym-app.example/images/users/employees/" + numFuncionario + ".jpg";

        // Picasso loads the employee photo into the header, resized to 60x60 and cropped to a
        // circle, with a placeholder while it loads. Any exception is swallowed so the rest of the
        // header still fills.
        if (getApplicationContext()!=null) {
            try {
                Picasso
                        .get()
                        .load(imageUrl)
                        .resize(60, 60)
                        .placeholder(R.drawable.userphoto)
                        .transform(new CircleTransform())
                        .into(imageViewFotoFunc);
            } catch (Exception e) {
            }
        }


        // Tapping the photo opens zoomPic with the same URL.
        imageViewFotoFunc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zoomPic(imageUrl);

            }
        });
        textViewNomeAtividade.setText(LayoutUtilities.capitalizeFirst(nomeAtividade));

        // Reformats the class date from yyyy-MM-dd to day/month. If parsing fails, the raw text is
        // shown instead.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat output = new SimpleDateFormat("dd/MM");
        try {
            Date dataAula = sdf.parse(dia);
            String datetreinopadrao = output.format(dataAula).toLowerCase();
            textViewData.setText(datetreinopadrao);
        } catch (ParseException e) {
            textViewData.setText(dia);
        }
        // Splits the time range again for the start and end labels. Any failure leaves both labels
        // unchanged rather than crashing.
        try{
            String time =extras.getString("horario");

            String[] parts = time.split(" - ");

            textViewHora.setText(parts[0]);
            textViewHoraFinal.setText(parts[1]);

        }catch(Exception e){

        }

        // The capacity string from the extras is inserted into a format resource and its first
        // letter is capitalised.
        textViewLotation.setText(LayoutUtilities.capitalizeFirst(String.format(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_1), extras.getString("lotacao"))));
        textViewEstudio.setText(LayoutUtilities.capitalizeFirst(extras.getString("local")));

    }

    /**
     * Shows the photo full size in a dialog without a title. Picasso shows an animated placeholder
     * while loading and a fallback drawable on error.
     */
    private void zoomPic(String imageUrl) {

        Dialog builder = new Dialog(this);
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);

        builder.setContentView(R.layout.zoom_pic_dialog);

        ImageView imageViewZoom = (ImageView) builder.findViewById(R.id.imageViewZoom);
        TextView textViewZoom = (TextView) builder.findViewById(R.id.textViewZoom);

        // Both views are hidden first and then only the image is shown, so the text view of the
        // shared dialog layout stays hidden.
        imageViewZoom.setVisibility(View.GONE);
        textViewZoom.setVisibility(View.GONE);

        imageViewZoom.setVisibility(View.VISIBLE);

        try {
            Picasso
                    .get()
                    .load(imageUrl)
                    .error(R.drawable.body_evaluation)
                    .placeholder(R.drawable.progress_animation)
                    .into(imageViewZoom);
        } catch (Exception e) {
        }
        builder.show();
    }


    /**
     * Runs when the menu is first created and again after each invalidateOptionsMenu from
     * checkIfCanCheck, so item visibility follows the current tab.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.group_classes_manage_menu, menu);

        // Pre-reservation and wait-list tabs hide the guest entries. The reservations tab shows
        // them. Any other tag, including "" before the first load and "tag4", also hides the
        // add-reservation entry.
        if (selectedTab.equals("tag1") || selectedTab.equals("tag3")) {
            menu.findItem(R.id.itemAddGuest).setVisible(false);
            menu.findItem(R.id.itemAddMultipleGuest).setVisible(false);
            menu.findItem(R.id.checkAsPresent).setVisible(false);
            menu.findItem(R.id.checkAsNotPresent).setVisible(false);


        } else if (selectedTab.equals("tag2")) {
            menu.findItem(R.id.itemAddGuest).setVisible(true);
            menu.findItem(R.id.itemAddMultipleGuest).setVisible(true);
            menu.findItem(R.id.checkAsPresent).setVisible(true);
            menu.findItem(R.id.checkAsNotPresent).setVisible(true);
        } else {
            menu.findItem(R.id.showAddReservation).setVisible(false);
            menu.findItem(R.id.itemAddGuest).setVisible(false);
            menu.findItem(R.id.itemAddMultipleGuest).setVisible(false);
            menu.findItem(R.id.checkAsPresent).setVisible(false);
            menu.findItem(R.id.checkAsNotPresent).setVisible(false);


        }
        // After the branches above, the presence and notification entries are hidden on every tab.
        // Those actions are reached through the image buttons wired in importarAssets instead.
        menu.findItem(R.id.checkAsPresent).setVisible(false);
        menu.findItem(R.id.checkAsNotPresent).setVisible(false);


        menu.findItem(R.id.sendSms).setVisible(false);

        menu.findItem(R.id.sendEmail).setVisible(false);

        menu.findItem(R.id.sendNotification).setVisible(false);


        return true;
    }

    /**
     * Menu actions without an explicit return fall through to the superclass handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.itemAddGuest) {
            showAddReservationsDialog(true);
            return true;
        } else if (item.getItemId() == R.id.itemAdd) {
            showAddReservationsDialog(false);
            return true;
        }else if (item.getItemId() == R.id.itemAddMultipleGuest) {
            showAddReservationsDialog(true, true);
            return true;
        } else if (item.getItemId() == R.id.action_search) {
            // Toggles the search panel; textViewClose in importarAssets also hides it.
            if (relativeLayoutSearch.getVisibility() == View.VISIBLE) {
                relativeLayoutSearch.setVisibility(View.GONE);

            } else {
                relativeLayoutSearch.setVisibility(View.VISIBLE);
            }
        } else if (item.getItemId() == R.id.sendSms) {
            sendNotificationByType(1);
        } else if (item.getItemId() == R.id.sendEmail) {
            sendNotificationByType(2);
        } else if (item.getItemId() == R.id.sendNotification) {
            sendNotificationByType(3);
        } else if (item.getItemId() == R.id.checkAsPresent) {
            changePresentStatus(true, false);
        } else if (item.getItemId() == R.id.checkAsNotPresent) {
            changePresentStatus(false, false);
        } else if (item.getItemId() == R.id.action_filter) {
            // Opens the same filter dialog as the filter icon, with the same maps and callback.
            new DinamicFilterDialog(confirmInterface, this, dynamicFilterKeys, dynamicFilter, allFilters).showFilterDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True when every row the adapter returns is confirmed by the teacher. It picks the icon of
     * the check-all button, and changePresentStatus flips it when no explicit status is given.
     */
    private Boolean buttonCheckAllAsPresentChecked = false;
    private Boolean buttonSelectAllChecked = false;

    private CheckBox checkBoxSelectAll;

    /**
     * Counts the selected rows, meaning rows whose sendNotification flag is set, then shows the
     * bulk-action buttons only when the list is non-empty and at least one row is selected. The
     * check-all-present button appears only on the reservations tab.
     */
    public void checkIfCanCheck(){
        int qtdSelecionados  = 0;

        if(adapter!=null) {
            for (ClassReserveItem cri : adapter.items) {

                if (cri.sendNotification) {
                    qtdSelecionados++;
                }
            }
        }
        if(selectedTab.equals("tag2")){


            if(adapter!=null) {
                imageViewCheckAllAsPresent.setVisibility(adapter.getCount() != 0 && qtdSelecionados != 0 ? View.VISIBLE : View.GONE);
                imageViewSendNotification.setVisibility(adapter.getCount() != 0 && qtdSelecionados != 0 ? View.VISIBLE : View.GONE);
                imageViewRemoveAll.setVisibility(adapter.getCount() != 0 && qtdSelecionados != 0? View.VISIBLE : View.GONE);
                // Counts the confirmed rows. If they equal the row count, all are treated as
                // confirmed; an empty list gives 0 == 0 and so also counts as all confirmed.
                int qtdSelecionadoConfirmadoPorProf=0;
                for (ClassReserveItem classReserveItem : adapter.getItems()
                ) {

                    if (classReserveItem.confirmadPorProf == 1) {
                        qtdSelecionadoConfirmadoPorProf++;

                    }
                }

                if(adapter.getItems().size()==qtdSelecionadoConfirmadoPorProf){
                    buttonCheckAllAsPresentChecked = true;
                }else{
                    buttonCheckAllAsPresentChecked = false;
                }

                // The checked state shows a rotated attach icon; the unchecked state shows the
                // save icon at normal rotation.
                if(buttonCheckAllAsPresentChecked) {
                    imageViewCheckAllAsPresent.setImageResource(R.drawable.attach_white);
                    imageViewCheckAllAsPresent.setRotation(45.0f);
                }else{
                    imageViewCheckAllAsPresent.setImageResource(R.drawable.guardar_237);
                    imageViewCheckAllAsPresent.setRotation(0.0f);
                }


            }else{
                imageViewCheckAllAsPresent.setVisibility(View.GONE);
                imageViewSendNotification.setVisibility(View.GONE);
                imageViewRemoveAll.setVisibility(View.GONE);
            }


        }else{
            if(adapter!=null) {
                imageViewCheckAllAsPresent.setVisibility(View.GONE);
                imageViewSendNotification.setVisibility(adapter.getCount() != 0 && qtdSelecionados != 0 ? View.VISIBLE : View.GONE);
                imageViewRemoveAll.setVisibility(adapter.getCount() != 0 && qtdSelecionados != 0 ? View.VISIBLE : View.GONE);

            }else{
                imageViewCheckAllAsPresent.setVisibility(View.GONE);
                imageViewSendNotification.setVisibility(View.GONE);
                imageViewRemoveAll.setVisibility(View.GONE);
            }
        }

        // Forces onCreateOptionsMenu to run again so the menu matches the current tab.
        invalidateOptionsMenu();


    }

    /**
     * Used when the server reports failure or the response cannot be parsed. It builds count-less
     * tabs: pre-reservations only when modoPreReserva is 0, then reservations. modoPreReserva
     * still holds the value from the last successful parse, or 0. The list adapter is left as it
     * was.
     */
    private void configTabsError() {
        tabs = new ArrayList<>();
        tabsTags = new ArrayList<>();

        if(modoPreReserva == 0) {
            tabs.add(new CustomHorizontalTabsAdapter.TabItem(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_5)));
            tabsTags.add("tag1");
        }

        tabs.add(new CustomHorizontalTabsAdapter.TabItem(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_6)));
        tabsTags.add("tag2");

        configTabs();
        checkIfCanCheck();
    }

    /**
     * Rebuilds the tabs from the counters, in the order tag1 (only when preReserves != 0 or
     * modoPreReserva == 0), tag2, tag4 (only when modoOnlineReserva == 1), tag3. For example,
     * modoPreReserva = 1 with no pre-reservations and no live mode gives [tag2, tag3]. It then
     * creates or refreshes the list adapter.
     */
    private void configTabsSuccess() {
        tabs = new ArrayList<>();
        tabsTags = new ArrayList<>();
        Boolean filterUpdate = false;

        if(preReserves !=0 || modoPreReserva==0) {
            tabs.add(new CustomHorizontalTabsAdapter.TabItem(String.format(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_7), preReserves), R.drawable.lotacao_mobile_branco, R.drawable.lotacao_mobile_b4b4b4));
            tabsTags.add("tag1");
        }
        tabs.add(new CustomHorizontalTabsAdapter.TabItem(String.format(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_8), reserves), R.drawable.lotacao_total_branco, R.drawable.lotacao_total_b4b4b4));
        tabsTags.add("tag2");

        if(modoOnlineReserva==1) {
            tabs.add(new CustomHorizontalTabsAdapter.TabItem(String.format(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_10), onlineReserves), R.drawable.icon_live_video_white, R.drawable.icon_live_video_b4b4b4));
            tabsTags.add("tag4");
        }

        tabs.add(new CustomHorizontalTabsAdapter.TabItem(String.format(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_9), waitList), R.drawable.lista_espera_branco, R.drawable.lista_espera_b4b4b4));
        tabsTags.add("tag3");

        // First load only: picks the starting list. The wait-list flag wins; next, a missing
        // pre-reservation tab forces reservations; then the reservations flag; otherwise
        // pre-reservations. Here position is the kind code passed to adapter.filter (1
        // pre-reservations, 2 reservations, 3 wait list), not a tab index.
        if(adapter==null){
            int position = 0;
            if(openWaitListTab){
                position = 3;
                textViewTypeHistory.setText(R.string.lista_de_espera_desc);
                textViewTypeHistory2.setText(String.valueOf(waitList));
                selectedTab = "tag3";
            }else if(preReserves==0 && modoPreReserva != 0){
                position = 2;
                textViewTypeHistory.setText(R.string.reservas_desc);
                textViewTypeHistory2.setText(String.valueOf(reserves));
                selectedTab = "tag2";
            }else{
                if(openReservationsTab) {
                    position = 2;
                    textViewTypeHistory.setText(R.string.reservas_desc);
                    textViewTypeHistory2.setText(String.valueOf(reserves));
                    selectedTab = "tag2";
                }else{
                    position = 1;
                    textViewTypeHistory.setText(R.string.pre_reservas_desc);
                    textViewTypeHistory2.setText(String.valueOf(preReserves));
                    selectedTab = "tag1";
                }
            }

            adapter = new CustomListViewUserReserveAdapter(VirtualGymDetailsGroupClasses_ClassesSector.this, reservasDaAula);

            // Applies the chosen kind with an empty search text before the adapter is attached to
            // the list.
            adapter.filter(position, "", true, true, true, true, false);

            listReserves.setAdapter(adapter);

        }else {

            // Later loads rebind the existing adapter to the fresh list. filterUpdate makes the
            // end of this method re-apply the active tab so the list shows the right kind again.
            adapter._constructor(VirtualGymDetailsGroupClasses_ClassesSector.this, reservasDaAula);
            filterUpdate = true;
        }

        // setSearch swaps out its previous TextWatcher, so calling it on every load does not stack
        // listeners.
        setSearch();

        if(adapter!=null) {
            // The select-all box is hidden when the filtered list is empty.
            checkBoxSelectAll.setVisibility(adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
        }


        configTabs();
        checkIfCanCheck();

        // only re-apply the active tab when the existing adapter was refreshed
        if(adapterTabs!=null && filterUpdate) {
            // action re-filters by the tab at activePos, clears the search and selection, and
            // refreshes the header count and buttons.
            action(adapterTabs.activePos);
        }


    }

    /**
     * Finds the index of selectedTab in tabsTags; if the tag is absent, the index equals the list
     * size. For example, tags [tag1, tag2, tag4, tag3] with selectedTab "tag3" give 3. The index
     * is used only when the tab adapter is first created.
     */
    private void configTabs() {
        int position = 0;

        if (!selectedTab.equals("")) {
            for (String tag : tabsTags
            ) {

                if (tag.equals(selectedTab)) {
                    break;
                }

                position++;
            }
        }

        if(adapterTabs==null) {
            LinearLayoutManager layoutManagerCategory = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            adapterTabs = new CustomHorizontalTabsAdapter(tabs, this);
            adapterTabs.activePos = position;
            listViewFilterCategories.setAdapter(adapterTabs);
            listViewFilterCategories.setLayoutManager(layoutManagerCategory);
        }else{
            adapterTabs.tabs = tabs;
            adapterTabs.notifyDataSetChanged();
        }


    }

    /**
     * Sets the check-all flag to true when at least one row in adapter.items is not confirmed, and
     * to false when all are confirmed.
     */
    public void setConfirmationButton(){
        int qtdSelecionados  = adapter.getCount();
        int qtdSelecionadoConfirmadoPorProf=0;
        for (ClassReserveItem classReserveItem : adapter.items
        ) {
            if (classReserveItem.confirmadPorProf == 1) {
                qtdSelecionadoConfirmadoPorProf++;

            }
        }
        buttonCheckAllAsPresentChecked = qtdSelecionados != qtdSelecionadoConfirmadoPorProf;
    }


    /**
     * Fetches with the loading dialog shown; the one-argument form is used on start and on retry.
     */
    private void getDetailsOfGroupClass() {
        getDetailsOfGroupClass(true);
    }


    /**
     * Loads the session's wait list, reservations and pre-reservations in one request.
     * onActivityResult passes showLoading = false for a silent refresh after adding a reservation.
     */
    private void getDetailsOfGroupClass(boolean showLoading) {
        if(showLoading){
            progressDialog.showProgressDialog();
        }

        RequestParams params = new RequestParams();


        // The list is replaced before the request, so a failed request leaves an empty new list
        // while the adapter may still hold the previous one.
        reservasDaAula = new ArrayList<ClassReserveItem>();


        params.put("id_funcionariosAtividadesGrupo", fk_idFuncionariosAtividadesGrupo);
        params.put("dataAula", dia);
        // The employee number sent here comes from shared preferences, not from the intent extra
        // used for the photo.
        params.put("numFuncionario", getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("numFuncionario", ""));

        // The access token is set on RestClient's static field right before each call, falling
        // back to a fixed literal when none is stored.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiGroupClassesCalendar.php?method=getWeeklyGroupClassReservations",params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String str = "";
                try {
                    // If decoding fails, str stays "" and the JSONObject constructor below throws,
                    // which ends in the catch that shows the error tabs.
                    str = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {

                    JSONObject jsoGetWeeklyGroupClassReservations = new JSONObject(str);
                    // The success flag arrives as a string and is parsed to an int; 0 shows a
                    // toast and the error tabs without touching the counters.
                    int successGetWeeklyGroupClassReservations = Integer.parseInt(jsoGetWeeklyGroupClassReservations.getString("successGetWeeklyGroupClassReservations"));

                    if (successGetWeeklyGroupClassReservations == 0) {
                        progressDialog.dismissProgressDialog();
                        Toast.makeText(VirtualGymDetailsGroupClasses_ClassesSector.this, R.string.VirtualGymDetailsGroupClasses_ClassesSector_4, Toast.LENGTH_LONG).show();
                        configTabsError();
                    } else {
                        // Counters and the list are reset so a reload does not add to the previous
                        // totals.
                        preReserves = 0;
                        reserves = 0;
                        onlineReserves = 0;
                        waitList = 0;
                        reservasDaAula = new ArrayList<ClassReserveItem>();

                        modoPreReserva = new JSONObject(str).getInt("modoPreReserva");


                        // Wait-list rows get type "lista-espera". A missing required key makes
                        // getString or getInt throw, which abandons the parse part-way and shows
                        // the error tabs instead.
                        JSONArray getGroupClassWaitingList = new JSONObject(str).getJSONArray("getGroupClassWaitingList");
                        for (int i = 0; i < getGroupClassWaitingList.length(); i++) {
                            JSONObject jsoo = getGroupClassWaitingList.getJSONObject(i);

                            // The server "id" is passed both as the reservation id and as the
                            // pre-reservation id, so later removal requests can read either field.
                            ClassReserveItem classReserveItem = new ClassReserveItem(jsoo.getString("data_registo"), jsoo.getString("fk_numSocio"), jsoo.getString("nome"), jsoo.getString("id"), "lista-espera", jsoo.getString("dataBloqueioPreReservasMobile"), jsoo.getString("id") , fk_idFuncionariosAtividadesGrupo, dia);

                            if(jsoo.has("numFuncionarioAtribuidor"))
                                classReserveItem.numFuncionarioAtribuidor =jsoo.getString("numFuncionarioAtribuidor");

                            classReserveItem.descStatusCliente = jsoo.getString("descStatusCliente");
                            classReserveItem.corStatusCliente = jsoo.getString("corStatusCliente");
                            classReserveItem.fk_idStatusClientes = jsoo.getInt("fk_idStatusClientes");
                            classReserveItem.tipoSocio = jsoo.getString("tipoSocio");

                            if(jsoo.has("confirmadPorProf")){
                                classReserveItem.confirmadPorProf = jsoo.getInt("confirmadPorProf");
                            }

                            // hasEntry becomes true only when the key exists and equals 1; any
                            // other value keeps the default false.
                            if(jsoo.has("hasEntry") && jsoo.getInt("hasEntry")==1){
                                classReserveItem.hasEntry = true;
                            }

                            // A literal "null" text is ignored, so entryDate keeps its empty
                            // default.
                            if(jsoo.has("entryDate") && !jsoo.getString("entryDate").equals("null")){
                                classReserveItem.entryDate = jsoo.getString("entryDate");
                            }

                            classReserveItem.hasApp = jsoo.getString("hasApp");
                            classReserveItem.email = jsoo.getString("email");
                            classReserveItem.numeroTelemovel = jsoo.getString("numeroTelemovel");


                            if(jsoo.has("origem")){
                                // Line breaks in the origin text are turned into spaces.
                                classReserveItem.origin = jsoo.getString("origem").replace("\n"," ");
                            }

                            // An empty string is skipped, so funcionarioAtribuidor stays null
                            // rather than "".
                            if(jsoo.has("funcionarioAtribuidor") && !jsoo.getString("funcionarioAtribuidor").equals("")){
                                classReserveItem.funcionarioAtribuidor = jsoo.getString("funcionarioAtribuidor");
                            }

                            if(jsoo.has("observacoes")){
                                classReserveItem.obs = jsoo.getString("observacoes");
                            }

                            if(jsoo.has("classSubscription")){
                                classReserveItem.classSubscription = jsoo.getString("classSubscription");
                            }


                            waitList++;
                            reservasDaAula.add(classReserveItem);

                        }


                        // A value of 1 adds the live-reservations tab in configTabsSuccess.
                        modoOnlineReserva = new JSONObject(str).getInt("showOnlineReservationsButton");

                        JSONArray getGroupClassReservations = new JSONObject(str).getJSONArray("getGroupClassReservations");
                        for (int i = 0; i < getGroupClassReservations.length(); i++) {
                            JSONObject jsoo = getGroupClassReservations.getJSONObject(i);

                            String typeReturn = "";
                            // modoReserva "2" marks a live reservation and "1" a regular one; each
                            // increments its own counter. Any other value leaves the type as ""
                            // and increments no counter.
                            if (jsoo.getString("modoReserva").equals("2")) {
                                typeReturn = "reservas-live";
                                onlineReserves++;
                            } else if (jsoo.getString("modoReserva").equals("1")) {
                                typeReturn = "reservas";
                                reserves++;
                            }

                            ClassReserveItem classReserveItem = new ClassReserveItem(jsoo.getString("data_registo"), jsoo.getString("fk_numSocio"), jsoo.getString("nome"), jsoo.getString("id"), typeReturn, jsoo.getString("dataBloqueioPreReservasMobile"), jsoo.getString("id"), fk_idFuncionariosAtividadesGrupo, dia);


                            if(jsoo.has("numFuncionarioAtribuidor"))
                                classReserveItem.numFuncionarioAtribuidor =jsoo.getString("numFuncionarioAtribuidor");


                            classReserveItem.descStatusCliente = jsoo.getString("descStatusCliente");
                            classReserveItem.corStatusCliente = jsoo.getString("corStatusCliente");
                            classReserveItem.fk_idStatusClientes = jsoo.getInt("fk_idStatusClientes");
                            classReserveItem.tipoSocio = jsoo.getString("tipoSocio");


                            if(jsoo.has("confirmadPorProf")){
                                classReserveItem.confirmadPorProf = jsoo.getInt("confirmadPorProf");
                            }

                            if(jsoo.has("hasEntry") && jsoo.getInt("hasEntry")==1){
                                classReserveItem.hasEntry = true;
                            }

                            if(jsoo.has("entryDate") && !jsoo.getString("entryDate").equals("null")){
                                classReserveItem.entryDate = jsoo.getString("entryDate");
                            }

                            classReserveItem.hasApp = jsoo.getString("hasApp");
                            classReserveItem.email = jsoo.getString("email");
                            classReserveItem.numeroTelemovel = jsoo.getString("numeroTelemovel");

                            if(jsoo.has("origem")){
                                classReserveItem.origin = jsoo.getString("origem").replace("\n"," ");
                            }

                            if(jsoo.has("funcionarioAtribuidor") && !jsoo.getString("funcionarioAtribuidor").equals("")){
                                classReserveItem.funcionarioAtribuidor = jsoo.getString("funcionarioAtribuidor");
                            }

                            if(jsoo.has("observacoes")){
                                classReserveItem.obs = jsoo.getString("observacoes");
                            }

                            if(jsoo.has("classSubscription")){
                                classReserveItem.classSubscription = jsoo.getString("classSubscription");
                            }

                            reservasDaAula.add(classReserveItem);

                        }

                        // Pre-reservation rows get type "pre-reservas" and increment preReserves.
                        JSONArray getGroupClassPreReservations = new JSONObject(str).getJSONArray("getGroupClassPreReservations");
                        for (int i = 0; i < getGroupClassPreReservations.length(); i++) {
                            JSONObject jsoo = getGroupClassPreReservations.getJSONObject(i);

                            ClassReserveItem classReserveItem = new ClassReserveItem(jsoo.getString("data_registo"), jsoo.getString("fk_numSocio"), jsoo.getString("nome"), jsoo.getString("id"), "pre-reservas", jsoo.getString("dataBloqueioPreReservasMobile"), jsoo.getString("id") , fk_idFuncionariosAtividadesGrupo, dia);

                            if(jsoo.has("numFuncionarioAtribuidor"))
                                classReserveItem.numFuncionarioAtribuidor =jsoo.getString("numFuncionarioAtribuidor");

                            classReserveItem.descStatusCliente = jsoo.getString("descStatusCliente");
                            classReserveItem.corStatusCliente = jsoo.getString("corStatusCliente");
                            classReserveItem.fk_idStatusClientes = jsoo.getInt("fk_idStatusClientes");
                            classReserveItem.tipoSocio = jsoo.getString("tipoSocio");

                            if(jsoo.has("confirmadPorProf")){
                                classReserveItem.confirmadPorProf = jsoo.getInt("confirmadPorProf");
                            }


                            if(jsoo.has("hasEntry") && jsoo.getInt("hasEntry")==1){
                                classReserveItem.hasEntry = true;
                            }

                            if(jsoo.has("entryDate") && !jsoo.getString("entryDate").equals("null")){
                                classReserveItem.entryDate = jsoo.getString("entryDate");
                            }

                            classReserveItem.hasApp = jsoo.getString("hasApp");
                            classReserveItem.email = jsoo.getString("email");
                            classReserveItem.numeroTelemovel = jsoo.getString("numeroTelemovel");

                            if(jsoo.has("origem")){
                                classReserveItem.origin = jsoo.getString("origem").replace("\n"," ");
                            }

                            if(jsoo.has("funcionarioAtribuidor") && !jsoo.getString("funcionarioAtribuidor").equals("")){
                                classReserveItem.funcionarioAtribuidor = jsoo.getString("funcionarioAtribuidor");
                            }

                            if(jsoo.has("observacoes")){
                                classReserveItem.obs = jsoo.getString("observacoes");
                            }

                            if(jsoo.has("classSubscription")){
                                classReserveItem.classSubscription = jsoo.getString("classSubscription");
                            }

                            preReserves++;
                            reservasDaAula.add(classReserveItem);

                        }

                        // The progress dialog is dismissed before the tabs are built;
                        // configTabsSuccess then picks the tab and filters the list.
                        progressDialog.dismissProgressDialog();

                        configTabsSuccess();


                    }

                } catch (Exception e) {
                    configTabsError();

                    progressDialog.dismissProgressDialog();

                    e.printStackTrace();
                }

            }

            // Network failure asks whether to retry: yes runs the fetch again with the loading
            // dialog, no closes the screen.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                progressDialog.dismissProgressDialog();
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(VirtualGymDetailsGroupClasses_ClassesSector.this);

                // Setting Dialog Title
                alertDialog.setTitle(R.string.warning);

                // Setting Dialog Message
                alertDialog.setMessage(R.string.no_comunication_message_try_again).setCancelable(false);

                // Setting Icon to Dialog
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

                // Setting Positive "Yes" Button
                alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getDetailsOfGroupClass();
                    }
                });

                // Setting Negative "NO" Button
                alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

                // Showing Alert Message
                AlertDialog alertDialogNetwork = alertDialog.create();


                // The dialog is skipped when the activity is already finishing, since it could no
                // longer be attached to a window.
                if (!isFinishing()) {
                    alertDialogNetwork.show();
                }
            }
        });


    }


    /**
     * Wires the cancel button and a fresh search watcher. Typing filters after a one-second pause,
     * while cancelling clears the text and filters at once.
     */
    private void setSearch() {
        imageViewCancelSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag must be set before setText, because setText fires afterTextChanged
                // synchronously and that handler reads the flag.
                statusSearchCanceled = true;
                inputSearch.setText("");
                hideKeyboard();
            }
        });

        // configTabsSuccess calls this on every load, so the old watcher is removed first to avoid
        // filtering more than once per edit.
        if (searchTextWatcher != null)
            inputSearch.removeTextChangedListener(searchTextWatcher);
        searchTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The cancel icon is shown only while there is search text.
                if(editable.length() > 0){
                    imageViewCancelSearch.setVisibility(View.VISIBLE);
                }else{
                    imageViewCancelSearch.setVisibility(View.GONE);
                }

                // After a cancel, filter runs now and any pending debounced run is dropped. Normal
                // typing restarts the one-second timer instead.
                if(statusSearchCanceled){
                    filter();
                    stopDisconnectTimer();

                }else {
                    resetDisconnectTimer();
                }

                statusSearchCanceled = false;

            }
        };
        inputSearch.addTextChangedListener(searchTextWatcher);


    }


    /**
     * Restarts the one-second debounce. With keystrokes 200 ms apart, each one removes the pending
     * callback, so filter runs once, about 1000 ms after the last key.
     */
    public void resetDisconnectTimer(){
        searchHandler.removeCallbacks(searchCallback);
        searchHandler.postDelayed(searchCallback, 1000);
    }

    /**
     * Drops a pending debounced filter.
     */
    public void stopDisconnectTimer(){
        searchHandler.removeCallbacks(searchCallback);
    }


    /**
     * Hides the soft keyboard for the focused view. If no view has focus, getCurrentFocus returns
     * null and the exception is caught and logged.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        try {
            if (imm.isAcceptingText()) { // verify if the soft keyboard is open
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the selected options of the active filter groups, updates the filter icon and
     * re-filters the adapter by the current tab's kind code and search text. All four flags
     * default to true, so an inactive group does not restrict anything.
     */
    private void filter() {
        boolean confirmed = true;
        boolean notConfirmed = true;

        boolean entry = true;
        boolean noEntry = true;

        for (TipoFiltros filtro : allFilters
        ) {
            // Group ids 1 and 2 match the ids given in configFilters. Unboxing the map values
            // relies on configFilters having stored options 1 and 2 for both keys.
            if(filtro.active && filtro.idTiposFiltro==1){
                confirmed = dynamicFilter.get("presencas").get(1);
                notConfirmed = dynamicFilter.get("presencas").get(2);
            }
            if(filtro.active && filtro.idTiposFiltro==2){
                entry = dynamicFilter.get("entrada").get(1);
                noEntry = dynamicFilter.get("entrada").get(2);
            }
        }


        // All four options selected means no filtering, shown with the neutral icon; otherwise the
        // highlighted icon tells the user a filter is applied.
        boolean estaoTodosActivados = confirmed && notConfirmed && entry && noEntry;

        imageViewFilterList.setBackgroundResource(estaoTodosActivados ? R.drawable.circle_dark_grey : R.drawable.circle_white);
        imageViewFilterList.setImageResource(estaoTodosActivados ? R.drawable.filtros_branco : R.drawable.filtros_selec_18);

        // Tags map to the same kind codes 1 to 4 used elsewhere. With selectedTab "" no branch
        // runs and the list is left as is.
        if(selectedTab.equals("tag1")) {
            adapter.filter(1, inputSearch.getText().toString(), confirmed, notConfirmed, entry, noEntry);
        } else if(selectedTab.equals("tag2")) {
            adapter.filter(2, inputSearch.getText().toString(), confirmed, notConfirmed, entry, noEntry);
        } else if(selectedTab.equals("tag3")) {
            adapter.filter(3, inputSearch.getText().toString(), confirmed, notConfirmed, entry, noEntry);
        } else if(selectedTab.equals("tag4")) {
            adapter.filter(4, inputSearch.getText().toString(), confirmed, notConfirmed, entry, noEntry);
        }


        // The select-all box is hidden when the filtered list is empty.
        if(adapter!=null) {
            checkBoxSelectAll.setVisibility(adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
        }


    }


    /**
     * Binds every view used by the screen and wires its click and check listeners. It needs the
     * content view to be set already.
     */
    public void importarAssets() {
        textViewClose = (TextView) findViewById(R.id.textViewClose);
        textViewTypeHistory2 = (TextView) findViewById(R.id.textViewTypeHistory2);
        textViewTypeHistory = (TextView) findViewById(R.id.textViewTypeHistory);


        imageViewFilterList = (ImageView) findViewById(R.id.imageViewFilterList);


        // Opens the filter dialog with the shared maps; confirming ends in filter.
        imageViewFilterList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DinamicFilterDialog(confirmInterface, VirtualGymDetailsGroupClasses_ClassesSector.this, dynamicFilterKeys, dynamicFilter, allFilters).showFilterDialog();
            }
        });

        imageViewFotoFunc = (ImageView) findViewById(R.id.imageViewFotoFunc);
        textViewNomeAtividade = (TextView) findViewById(R.id.textViewNomeAtividade);
        textViewData = (TextView) findViewById(R.id.textViewData);
        textViewHora = (TextView) findViewById(R.id.textViewHora);
        textViewHoraFinal = (TextView) findViewById(R.id.textViewHoraFinal);
        textViewLotation = (TextView) findViewById(R.id.textViewLotation);
        textViewEstudio = (TextView) findViewById(R.id.textViewEstudio);
        listViewFilterCategories = (RecyclerView) findViewById(R.id.listViewFilterCategories);

        listReserves = (ListView) findViewById(R.id.listReserves);
        listReserves = (ListView) findViewById(R.id.listReserves);

        relativeLayoutSearch = (RelativeLayout) findViewById(R.id.relativeLayoutSearch);


        inputSearch = (EditText) findViewById(R.id.inputSearch);
        imageViewCancelSearch = (ImageView) findViewById(R.id.imageViewCancelSearch);

        checkBoxSelectAll = (CheckBox) findViewById(R.id.checkBoxSelectAll);

        // Checking or unchecking select-all marks or clears every row's selection flag and
        // refreshes the row ticks. A programmatic setChecked fires this listener too, but only
        // when the state actually changes.
        checkBoxSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changebuttonSelectAll(isChecked, true);
            }
        });

        imageViewCheckAllAsPresent = (ImageView) findViewById(R.id.imageViewCheckAllAsPresent);
        imageViewSendNotification = (ImageView) findViewById(R.id.imageViewSendNotification);
        imageViewRemoveAll = (ImageView) findViewById(R.id.imageViewRemoveAll);


        imageViewCheckAllAsPresent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // null means toggle: changePresentStatus uses the opposite of the current
                // all-confirmed flag.
                changebuttonCheckAllAsPresent(null);
            }
        });

        textViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                relativeLayoutSearch.setVisibility(View.GONE);
            }
        });


        // Offers SMS, email or app notification for the selected rows, plus cancel. The label,
        // background, text colour and action lists are index-aligned, one entry per button.
        imageViewSendNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    final Dialog dialog = LayoutUtilities.getCustomDialog(VirtualGymDetailsGroupClasses_ClassesSector.this);

                    ArrayList<String> labels= new ArrayList<>();
                    ArrayList<Integer> backgrounds = new ArrayList<>();
                    ArrayList<String> colors = new ArrayList<>();
                    ArrayList<View.OnClickListener> actions  = new ArrayList<>();
                    ArrayList<Integer> imgs  = new ArrayList<>();

                    labels.add(getString(R.string.send_sms));
                    backgrounds.add(R.drawable.dialog_button_white_background);
                    colors.add("#121212");
                    actions.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            sendNotificationByType(1);
                        }
                    });
                    imgs.add(R.drawable.lotacao_mobile_18);


                    labels.add(getString(R.string.send_email));
                    backgrounds.add(R.drawable.dialog_button_white_background);
                    colors.add("#121212");
                    actions.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            sendNotificationByType(2);
                        }
                    });
                    imgs.add(R.drawable.mail_18);

                    labels.add(getString(R.string.send_app));
                    backgrounds.add(R.drawable.dialog_button_white_background);
                    colors.add("#121212");
                    actions.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            sendNotificationByType(3);
                        }
                    });
                    imgs.add(R.drawable.notification_18);


                    labels.add(getString(R.string.cancel));
                    backgrounds.add(R.drawable.dialog_button_red_background);
                    colors.add("#ffffff");
                    actions.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    LayoutUtilities.showMessageDialog(LayoutInflater.from(VirtualGymDetailsGroupClasses_ClassesSector.this), getString(R.string.notificar_clientes), getString(R.string.notificar_clientes_message), "#b4b4b4", labels, backgrounds, colors, actions, imgs, false);


                }catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        // Asks for confirmation and then removes every selected row, using the removal request
        // that matches the current tab.
        imageViewRemoveAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    final Dialog dialog = LayoutUtilities.getCustomDialog(VirtualGymDetailsGroupClasses_ClassesSector.this);

                    ArrayList<String> labels = new ArrayList<>();
                    ArrayList<Integer> backgrounds = new ArrayList<>();
                    ArrayList<String> colors = new ArrayList<>();
                    ArrayList<View.OnClickListener> actions = new ArrayList<>();

                    labels.add(getString(R.string.yes));
                    backgrounds.add(R.drawable.dialog_button_white_background);
                    colors.add("#121212");
                    actions.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The selected rows are copied first because each removal method
                            // deletes from adapter.items; removing while iterating that list would
                            // throw ConcurrentModificationException.
                            ArrayList<ClassReserveItem> reservasDaAulaPassear = new ArrayList<>();


                            for (ClassReserveItem reserv : adapter.items
                            ) {
                                if (reserv.sendNotification) {
                                    reservasDaAulaPassear.add(reserv);
                                }
                            }


                            for (ClassReserveItem pss : reservasDaAulaPassear) {

                                // Reservations and live reservations share one removal request;
                                // pre-reservations and wait-list rows each have their own. Each
                                // row sends its own request.
                                if (selectedTab.equals("tag2") || selectedTab.equals("tag4")) {
                                    removerReserva(pss);
                                } else if (selectedTab.equals("tag1")) {
                                    removerPreReserva(pss);
                                } else if (selectedTab.equals("tag3")) {
                                    removerWaitList(pss);
                                }
                            }

                            dialog.dismiss();
                        }
                    });


                    labels.add(getString(R.string.cancel));
                    backgrounds.add(R.drawable.dialog_button_red_background);
                    colors.add("#ffffff");
                    actions.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    LayoutUtilities.showMessageDialog(LayoutInflater.from(VirtualGymDetailsGroupClasses_ClassesSector.this), getString(R.string.remover_reservas), getString(R.string.remover_reservas_message), "#b4b4b4", labels, backgrounds, colors, actions);


                }catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Removes a pre-reservation locally first, updating the list, the counter and the tabs, then
     * asks the server. On a non-1 result, a bad response or a network failure it shows an alert
     * and reloads the whole session so the row reappears.
     */
    private void removerPreReserva(ClassReserveItem classReserveItem) {

        Boolean removeFromWaitList = false;

        final SharedPreferences applicationPreferences = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

        JSONObject jsonParams = new JSONObject();
        StringEntity params = null;
        try {
            // Uses the pre-reservation id, which the parser filled from the same server "id".
            jsonParams.put("idPreReservasAtividadesGrupo", classReserveItem.fk_idPreReservasAtividadeGrupo);
            params = new StringEntity(jsonParams.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The row is removed from the shared list and from both adapter lists so the screen no
        // longer shows it.
        if (reservasDaAula != null) {
            reservasDaAula.remove(classReserveItem);
        }

        adapter.items.remove(classReserveItem);
        adapter.arraylist.remove(classReserveItem);


        // false as the first argument makes updateReservationsNumber decrement preReserves and
        // rebuild the tabs.
        updateReservationsNumber(removeFromWaitList, false);

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.postJson(VirtualGymDetailsGroupClasses_ClassesSector.this, Constants.BASE_URL, "apiGroupClasses.php?method=removePreReservationOfClientToActivityGroupClasses", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String str = "";
                try {
                    str = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {

                    e.printStackTrace();
                }


                try {

                    JSONObject jsoAddReservationOfClientToActivityGroupClasses = new JSONObject(str);

                    int successAddReservationOfClientToActivityGroupClasses = Integer.parseInt(jsoAddReservationOfClientToActivityGroupClasses.getString("successRemovePreReservationOfClientToActivityGroupClasses"));

                    if (successAddReservationOfClientToActivityGroupClasses != 1) {
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                        getDetailsOfGroupClass();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));

                    getDetailsOfGroupClass();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                getDetailsOfGroupClass();


            }
        });

    }


    /**
     * Removes a reservation or live reservation locally, adjusts the matching counter, then asks
     * the server. Any failure shows an alert and reloads the session to restore the true state.
     */
    private void removerReserva(ClassReserveItem classReserveItem) {

        final SharedPreferences applicationPreferences = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

        JSONObject jsonParams = new JSONObject();
        StringEntity params = null;
        try {
            // The request carries the reservation id, the member number, the session id and the
            // class date.
            jsonParams.put("idReservasAtividadesGrupo", classReserveItem.fk_idReservasAtividadeGrupo);
            jsonParams.put("fk_numSocio", classReserveItem.numSocio);
            jsonParams.put("fk_idFuncionariosAtividadesGrupo", classReserveItem.fk_idFuncionariosAtividadesGrupo);
            jsonParams.put("dataAtividade", classReserveItem.dia);
            params = new StringEntity(jsonParams.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (reservasDaAula != null) {
            reservasDaAula.remove(classReserveItem);
        }

        adapter.items.remove(classReserveItem);
        adapter.arraylist.remove(classReserveItem);

        // The counter follows the row type: "reservas" decrements reserves and "reservas-live"
        // decrements onlineReserves; any other type changes no counter and does not rebuild the
        // tabs.
        if(classReserveItem.typereturn.equals("reservas")) {

            Boolean isReserveOrPreReserve = true;
            Boolean isReservaLive = false;

            updateReservationsNumber(isReserveOrPreReserve, isReservaLive);

        }else if(classReserveItem.typereturn.equals("reservas-live")) {

            Boolean isReserveOrPreReserve = true;
            Boolean isReservaLive = true;

            updateReservationsNumber(isReserveOrPreReserve, isReservaLive);

        }


        RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(VirtualGymDetailsGroupClasses_ClassesSector.this, Constants.BASE_URL, "apiGroupClasses.php?method=removeReservationOfClientToActivityGroupClasses", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String str = "";
                try {
                    str = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {

                    e.printStackTrace();
                }


                try {

                    JSONObject jsoAddReservationOfClientToActivityGroupClasses = new JSONObject(str);

                    int successAddReservationOfClientToActivityGroupClasses = Integer.parseInt(jsoAddReservationOfClientToActivityGroupClasses.getString("successRemoveReservationOfClientToActivityGroupClasses"));

                    if (successAddReservationOfClientToActivityGroupClasses != 1) {
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                        getDetailsOfGroupClass();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));

                    getDetailsOfGroupClass();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                progressDialog.dismissProgressDialog();

                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                getDetailsOfGroupClass();


            }
        });
    }

    /**
     * Removes a wait-list row locally, decrements the wait-list counter, then asks the server. On
     * failure it shows the server message when one is given, else a generic one; no reload
     * follows.
     */
    private void removerWaitList(ClassReserveItem classReserveItem) {
        final SharedPreferences applicationPreferences = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

        JSONObject jsonParams = new JSONObject();
        StringEntity params = null;
        try {
            // The row id is sent under the wait-list key.
            jsonParams.put("idPreReservasListaEspera", classReserveItem.fk_idReservasAtividadeGrupo);
            params = new StringEntity(jsonParams.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (reservasDaAula != null) {
            reservasDaAula.remove(classReserveItem);
        }
        adapter.items.remove(classReserveItem);
        adapter.arraylist.remove(classReserveItem);

        updateWaitList();

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(VirtualGymDetailsGroupClasses_ClassesSector.this, Constants.BASE_URL, "apiGroupClasses.php?method=removeClientFromWaitingListOfGroupClass", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String str = "";
                try {
                    str = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {

                    e.printStackTrace();
                }


                try {

                    JSONObject jsoRemoveClientFromWaitingListOfGroupClass = new JSONObject(str);

                    int successRemoveClientFromWaitingListOfGroupClass = Integer.parseInt(jsoRemoveClientFromWaitingListOfGroupClass.getString("successRemoveClientFromWaitingListOfGroupClass"));

                    if (successRemoveClientFromWaitingListOfGroupClass != 1) {
                        if (jsoRemoveClientFromWaitingListOfGroupClass.has("message")) {
                            showAlertDialogMessage(getString(R.string.no_comunication), jsoRemoveClientFromWaitingListOfGroupClass.getString("message"));
                        }else{
                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));

                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));

            }
        });
    }

    /**
     * Always passes null, so the presence status toggles against the current all-confirmed flag;
     * the status argument is not read.
     */
    private void changebuttonCheckAllAsPresent(Boolean status) {


        if(adapter!=null) {
            changePresentStatus(null, false);


        }
    }

    /**
     * Sets every row's selection flag to status. When refreshUI is true, it also shows or hides
     * each row's tick view where the row holds one. checkIfCanCheck then updates the bulk-action
     * buttons.
     */
    private void changebuttonSelectAll(Boolean status, Boolean refreshUI) {


        buttonSelectAllChecked = status;

        if(adapter!=null) {
            for (ClassReserveItem classReserveItem : adapter.getItems()) {
                classReserveItem.sendNotification = buttonSelectAllChecked;
                if (refreshUI && classReserveItem.imageViewExerciseFinalized != null) {
                    classReserveItem.imageViewExerciseFinalized.setVisibility(classReserveItem.sendNotification ? View.VISIBLE : View.GONE);
                }
            }
        }

        checkIfCanCheck();


    }


    /**
     * A notification-sent result dismisses the notification dialog. Any add-reservation result
     * other than 0 (RESULT_CANCELED) triggers a silent reload so new rows appear.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ConstantsNew.NOTIFICATION_REQUEST && resultCode == ConstantsNew.NOTIFICATION_REQUEST_NOTIFICATION_SENT) {
            NotificationsUtilites.dismissDialog();
        }
        if (requestCode == ConstantsNew.ADD_RESERVATION && resultCode!=0) {
            getDetailsOfGroupClass(false);
        }

    }


    /**
     * Callback from ConfirmationDialog; the three-argument confirmPreReservation sends the request
     * only when state is true.
     */
    @Override
    public void confirm(String numeroSocio, String obs, Boolean state) {
        try {
            confirmPreReservation(numeroSocio, obs, state);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void showAddReservationsDialog(Boolean isGuest) {
        showAddReservationsDialog(isGuest, false);
    }
    /**
     * Opens AddReservationActivity with the session details, the current tab and the guest flag.
     * The title extra depends on the tab; tag4 or "" set none. For multiple reservations the cap
     * is capacity minus total reservations, for example 20 - 14 = 6; otherwise 0.
     */
    public void showAddReservationsDialog(Boolean isGuest, final Boolean multipleReservations) {


        Intent intent = new Intent(getApplicationContext(), AddReservationActivity.class);

        if(selectedTab.equals("tag1")){
            intent.putExtra("getSupportActionBarName", String.format(getString(R.string.pre_reservar_format), nomeAtividade));
        }else if(selectedTab.equals("tag2")){
            intent.putExtra("getSupportActionBarName", String.format(getString(R.string.reservar_format), nomeAtividade));
        }else if(selectedTab.equals("tag3")){
            intent.putExtra("getSupportActionBarName", String.format(getString(R.string.add_wait_llist_label), nomeAtividade));
        }
        intent.putExtra("type", "GROUPCLASSES");
        intent.putExtra("tabhost", selectedTab);

        intent.putExtra("dia", dia);

        intent.putExtra("fk_idFuncionariosAtividadesGrupo", fk_idFuncionariosAtividadesGrupo);
        intent.putExtra("guest", isGuest);
        intent.putExtra("professor", professor);
        intent.putExtra("data", data);
        intent.putExtra("inicio", inicio);
        intent.putExtra("fim", fim);
        intent.putExtra("waitList",selectedTab.equals("tag3"));
        intent.putExtra("multipleReservation",multipleReservations);
        if(multipleReservations)
            intent.putExtra("multipleReservationMax",lotacao - totalReservas);
        else
            intent.putExtra("multipleReservationMax",0);

        startActivityForResult(intent,ConstantsNew.ADD_RESERVATION);
    }
    /**
     * Shows a message whose OK restarts this activity with its original intent. The
     * reservations-tab key is added only when showWaiList is true and the reservations tab is
     * active, and removed otherwise, because onCreate checks only for the key's presence.
     */
    private void showAlertDialogMessageReload(String title, String message, final Boolean showWaiList) {

        AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymDetailsGroupClasses_ClassesSector.this);

        builder.setTitle(title);

        builder.setMessage(message);
        builder.setCancelable(false);

        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = getIntent();
                        finish();

                        if(showWaiList && selectedTab.equals("tag2"))
                            intent.putExtra("openReservationsTab", 1);
                        else
                            intent.removeExtra("openReservationsTab");

                        startActivity(intent);
                    }
                });

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows a one-button alert. Exceptions from show() are swallowed, such as when the activity's
     * window is already gone by the time a network callback arrives.
     */
    private void showAlertDialogMessage(String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymDetailsGroupClasses_ClassesSector.this);

        builder.setTitle(title);

        builder.setMessage(message);
        builder.setCancelable(false);

        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alert = builder.create();

        try {

            alert.show();
        } catch (Exception e) {

        }
    }

    /**
     * Decrements one counter after a local removal, sets selectedTab and rebuilds the tabs through
     * configTabsSuccess. Because the adapter already exists there, the active tab is re-applied.
     * No lower bound is enforced on the counters.
     */
    public void updateReservationsNumber(Boolean isReserveOrPreReserve, Boolean isReservaLive) {


        if (isReserveOrPreReserve) {
            if (!isReservaLive) {
                reserves--;
                selectedTab = "tag2";
            }else {
                onlineReserves--;
                selectedTab = "tag3";
            }
        } else {
            preReserves--;
            selectedTab = "tag1";
        }


        configTabsSuccess();

    }

    /**
     * Decrements the wait-list counter after a local removal, sets selectedTab and rebuilds the
     * tabs through configTabsSuccess.
     */
    public void updateWaitList() {

        selectedTab = "tag4";
        waitList--;


        configTabsSuccess();


    }


    /**
     * One row of the roster. typereturn holds "lista-espera", "reservas", "reservas-live",
     * "pre-reservas" or "" as set by the parser. sendNotification is the row-selection flag read
     * by every bulk action, not only by notifications.
     */
    public class ClassReserveItem {
        public String numSocio;
        public String data_registo;
        public String nome;
        public String fk_idReservasAtividadeGrupo;
        public String fk_idPreReservasAtividadeGrupo;
        public String typereturn;
        public String dataBloqueioPreReservasMobile;
        public String fk_idFuncionariosAtividadesGrupo;
        public String dia;

        public String hasApp;
        public String email;
        public String numeroTelemovel;
        public String origin;
        public String obs;
        public String funcionarioAtribuidor;

        /**
         * Teacher confirmation, 1 confirmed and 0 not. It is changed before the server call and
         * flipped back when that call fails.
         */
        public int confirmadPorProf;

        public String numFuncionarioAtribuidor = "0";

        public boolean sendNotification = false;

        public boolean hasEntry = false;
        public String entryDate = "";

        public String classSubscription = "";

        public String tipoSocio = "";

        public Integer fk_idStatusClientes = 1;

        public String descStatusCliente = "";
        public String corStatusCliente = "";


        /**
         * Tick view of the row, when one has been set; changebuttonSelectAll updates its
         * visibility directly.
         */
        public ImageView imageViewExerciseFinalized = null;


        /**
         * The id argument is stored as the reservation id, and the separate argument as the
         * pre-reservation id; the parser passes the same server "id" to both.
         */
        public ClassReserveItem(String data_registo, String fk_numSocio, String nome, String id, String typereturn, String dataBloqueioPreReservasMobile, String fk_idPreReservasAtividadeGrupo, String fk_idFuncionariosAtividadesGrupo, String dia) {
            this.data_registo = data_registo;
            this.numSocio = fk_numSocio;
            this.nome = nome;
            this.fk_idReservasAtividadeGrupo = id;
            this.typereturn = typereturn;
            this.dataBloqueioPreReservasMobile = dataBloqueioPreReservasMobile;
            this.fk_idPreReservasAtividadeGrupo = fk_idPreReservasAtividadeGrupo;
            this.fk_idFuncionariosAtividadesGrupo = fk_idFuncionariosAtividadesGrupo;
            this.dia = dia;
            this.confirmadPorProf = 0;

        }

        public void setDataBloqueioPreReservasMobile(String dataBloqueioPreReservasMobile) {
            this.dataBloqueioPreReservasMobile   = dataBloqueioPreReservasMobile;
        }
    }

    /**
     * Opens the confirmation dialog with this activity as its callback; the user's answer comes
     * back through confirm.
     */
    public void confirmPreReservation(final String socioId, final String obs) throws JSONException {
        SharedPreferences applicationPreferences = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

        LayoutInflater inflater = LayoutInflater.from(this);
        ConfirmationDialog confirmDialog = new ConfirmationDialog(socioId, obs,  this,  inflater,  getString(R.string.confirmar_reserva),
                getString(R.string.confirmar_reserva_message), getString(R.string.confirmar_reserva_check),
                VirtualGymDetailsGroupClasses_ClassesSector.this, applicationPreferences);

        confirmDialog.showDialog();
    }

    /**
     * Books a reservation for a member once the dialog returns state = true. The client time is
     * sent to the hour ("yyyy-MM-dd HH") along with the session, date, current gym and the
     * assigning employee from preferences. Observations are added only when not null.
     */
    public void confirmPreReservation(final String socioId, final String obs, boolean state) throws JSONException {

        if (!state) return;
        progressDialog.showProgressDialog();
        final String message = getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_19);
        final String title = getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_20);

        final SharedPreferences applicationPreferences = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

        JSONObject jsonParams = new JSONObject();

        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH");
        jsonParams.put("numSocio", socioId);
        jsonParams.put("fk_numSocio", socioId);
        jsonParams.put("data_atividade", dia);
        jsonParams.put("clientDateTime", sdfDate.format(Calendar.getInstance().getTime()));
        jsonParams.put("idFuncionariosAtividadesGrupo", fk_idFuncionariosAtividadesGrupo);
        jsonParams.put("gymName", applicationPreferences.getString("ginasioActual", ""));
        jsonParams.put("desktop", 1);
        jsonParams.put("ignoreIndicativeOfClub", 1);
        jsonParams.put("fk_numFuncionarioAtribuidor", applicationPreferences.getString("numFuncionario", ""));

        if(obs != null){
            jsonParams.put("observacoes", obs);
        }


        new JSONObject();
        StringEntity params = new StringEntity(jsonParams.toString(), "UTF-8");

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiGroupClasses.php?method=addReservationOfClientToActivityGroupClasses", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                progressDialog.dismissProgressDialog();

                String str = "";
                try {
                    str = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {

                    e.printStackTrace();
                }


                try {

                    JSONObject jsoAddReservationOfClientToActivityGroupClasses = new JSONObject(str);

                    int successAddReservationOfClientToActivityGroupClasses = Integer.parseInt(jsoAddReservationOfClientToActivityGroupClasses.getString("successAddReservationOfClientToActivityGroupClasses"));

                    // On success the activity restarts with its own intent plus the
                    // reservations-tab key, so the new instance opens on the reservations tab with
                    // fresh data. Otherwise the server's message is shown.
                    if (successAddReservationOfClientToActivityGroupClasses == 1) {
                        Intent intent = getIntent();
                        finish();
                        intent.putExtra("openReservationsTab", 1);
                        startActivity(intent);


                    } else {
                        showAlertDialogMessage(title, jsoAddReservationOfClientToActivityGroupClasses.getString("messageAddReservationOfClientToActivityGroupClasses"));
                    }
                } catch (Exception e) {

                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                progressDialog.dismissProgressDialog();
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));


            }
        });


    }

    /**
     * Confirms or unconfirms teacher presence. When newStatus is null it uses the opposite of the
     * all-confirmed flag, so if every row is confirmed the action unconfirms. With rows selected
     * only those change; with none selected every listed row changes. Each row then gets its own
     * update request.
     */
    private void changePresentStatus(final Boolean newStatus, boolean avoidDialog) {
        if(adapter==null)
            return;

        final Boolean updateStatus = newStatus!=null?newStatus:!buttonCheckAllAsPresentChecked;

        String message = "";

        final ArrayList<ClassReserveItem> reservasDaAulaPassear = new ArrayList<>();

        // Selected rows are collected only when the dialog is not skipped; every shown caller
        // passes avoidDialog = false.
        if(!avoidDialog) {
            for (ClassReserveItem classReserveItem : adapter.getItems()) {
                if (classReserveItem.sendNotification)
                    reservasDaAulaPassear.add(classReserveItem);
            }
        }

        // Picks one of six messages: the skip-dialog pair, the all-rows pair or the selected-rows
        // pair, each split by confirm or unconfirm.
        if(avoidDialog)
            message = updateStatus?getString(R.string.checkReserves_5):getString(R.string.checkReserves_6);
        else {

            if (reservasDaAulaPassear.size() == 0) {
                message = updateStatus ? getString(R.string.checkReserves_1) : getString(R.string.checkReserves_2);
            } else {
                message = updateStatus ? getString(R.string.checkReserves_3) : getString(R.string.checkReserves_4);
            }

        }


        AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymDetailsGroupClasses_ClassesSector.this);

        builder.setTitle("");

        builder.setMessage(message);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag and icon change as soon as the user agrees, before any server
                        // reply.
                        buttonCheckAllAsPresentChecked = updateStatus;

                        if (buttonCheckAllAsPresentChecked) {
                            imageViewCheckAllAsPresent.setImageResource(R.drawable.attach_white);
                            imageViewCheckAllAsPresent.setRotation(45.0f);
                        } else {
                            imageViewCheckAllAsPresent.setImageResource(R.drawable.guardar_237);
                            imageViewCheckAllAsPresent.setRotation(0.0f);
                        }

                        // No selection means the change applies to every row the adapter currently
                        // returns.
                        if (reservasDaAulaPassear.size() == 0) {
                            for (ClassReserveItem classReserveItem : adapter.getItems()) {
                                if (updateStatus) {
                                    classReserveItem.confirmadPorProf = 1;
                                } else {
                                    classReserveItem.confirmadPorProf = 0;
                                }
                                updateConfirmationStatusOfReserv(classReserveItem);
                                adapter.notifyDataSetChanged();
                            }

                        }else {
                            for (ClassReserveItem classReserveItem : reservasDaAulaPassear) {
                                if (updateStatus) {
                                    classReserveItem.confirmadPorProf = 1;
                                } else {
                                    classReserveItem.confirmadPorProf = 0;
                                }

                                updateConfirmationStatusOfReserv(classReserveItem);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                });

        builder.setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sends a row's new confirmation state with a millisecond timestamp. A non-1 result, a parse
     * error or a network failure flips confirmadPorProf back, shows a toast and redraws the list,
     * so the screen matches the server.
     */
    public void updateConfirmationStatusOfReserv(final ClassReserveItem classReserveItem) {
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("idReservasAtividadesGrupo", classReserveItem.fk_idReservasAtividadeGrupo);
            jsonParams.put("confirmadPorProf", classReserveItem.confirmadPorProf);
            jsonParams.put("dataPedido", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));

        } catch (JSONException e) {
            e.printStackTrace();
        }


        StringEntity params = new StringEntity(jsonParams.toString(), "UTF-8");

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiGroupClasses.php?method=updateConfirmationStatusOfReserv", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] response) {
                String str = "";
                try {
                    str = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }


                try {
                    JSONObject jsoUpdateConfirmationStatusOfReserv = new JSONObject(str);


                    int successUpdateConfirmationStatusOfReserv = Integer.parseInt(jsoUpdateConfirmationStatusOfReserv.getString("successUpdateConfirmationStatusOfReserv"));

                    if (successUpdateConfirmationStatusOfReserv == 1) {


                    } else {
                        if (classReserveItem.confirmadPorProf == 1) {
                            classReserveItem.confirmadPorProf = 0;
                        } else {
                            classReserveItem.confirmadPorProf = 1;
                        }
                        // The server's message is shown when present, otherwise a generic error
                        // string.
                        Toast.makeText(VirtualGymDetailsGroupClasses_ClassesSector.this, jsoUpdateConfirmationStatusOfReserv.optString("message", getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_23)), Toast.LENGTH_SHORT).show();
                        adapter.notifyDataSetChanged();


                    }
                } catch (Exception e) {

                    if (classReserveItem.confirmadPorProf == 1) {
                        classReserveItem.confirmadPorProf = 0;
                    } else {
                        classReserveItem.confirmadPorProf = 1;
                    }

                    Toast.makeText(VirtualGymDetailsGroupClasses_ClassesSector.this, R.string.VirtualGymDetailsGroupClasses_ClassesSector_23, Toast.LENGTH_SHORT).show();
                    adapter.notifyDataSetChanged();


                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                if (classReserveItem.confirmadPorProf == 1) {
                    classReserveItem.confirmadPorProf = 0;
                } else {
                    classReserveItem.confirmadPorProf = 1;
                }

                Toast.makeText(VirtualGymDetailsGroupClasses_ClassesSector.this, R.string.VirtualGymDetailsGroupClasses_ClassesSector_23, Toast.LENGTH_SHORT).show();
                adapter.notifyDataSetChanged();

            }
        });
    }

    /**
     * Gathers contact data from the selected rows and then sends by type: 1 SMS, 2 email, 3 app.
     * Members with the app are joined by ",", while phones, emails and the lists of unreachable
     * members are joined by ";". For example, with member A (app, phone, email) and member B (no
     * app, no phone, email), SMS targets only A's phone and B is listed as unreachable.
     */
    private void sendNotificationByType(int typeOfNotification) {
        if(adapter==null)
            return;

        StringBuilder arrayOfSms = null;
        StringBuilder arrayOfEmail = null;
        StringBuilder arrayOfSocios = null;


        StringBuilder arrayOfNotAppSocios = null;
        StringBuilder arrayOfNotEmailSocios = null;
        StringBuilder arrayOfNotSmsSocios = null;


        for (ClassReserveItem reserv : adapter.getItems()) {
            if (reserv.sendNotification) {

                if (reserv.hasApp.equals("1")) {
                    if (arrayOfSocios == null) {
                        arrayOfSocios = new StringBuilder();
                        arrayOfSocios.append(reserv.numSocio);
                    } else
                        arrayOfSocios.append(",").append(reserv.numSocio);
                } else {
                    if (arrayOfNotAppSocios == null) {
                        arrayOfNotAppSocios = new StringBuilder();
                        arrayOfNotAppSocios.append(reserv.numSocio);
                    } else
                        arrayOfNotAppSocios.append(";").append(reserv.numSocio);
                }

                if (!reserv.numeroTelemovel.equals("")) {

                    if (arrayOfSms == null) {
                        arrayOfSms = new StringBuilder();
                        arrayOfSms.append(reserv.numeroTelemovel);
                    } else
                        arrayOfSms.append(";").append(reserv.numeroTelemovel);
                } else {
                    if (arrayOfNotSmsSocios == null) {
                        arrayOfNotSmsSocios = new StringBuilder();
                        arrayOfNotSmsSocios.append(reserv.numSocio);
                    } else
                        arrayOfNotSmsSocios.append(";").append(reserv.numSocio);
                }

                if (!reserv.email.equals("")) {

                    if (arrayOfEmail == null) {
                        arrayOfEmail = new StringBuilder();
                        arrayOfEmail.append(reserv.email);
                    } else
                        arrayOfEmail.append(";").append(reserv.email);
                } else {
                    if (arrayOfNotEmailSocios == null) {
                        arrayOfNotEmailSocios = new StringBuilder();
                        arrayOfNotEmailSocios.append(reserv.numSocio);
                    } else
                        arrayOfNotEmailSocios.append(";").append(reserv.numSocio);
                }
            }

        }

        String sendArray = "";

        // If no selected row has the chosen channel, its builder is still null and toString
        // throws. The catch then shows an alert and stops without sending.
        try{
            if (typeOfNotification == 1) {
                sendArray = arrayOfSms.toString();
            } else if (typeOfNotification == 2) {
                sendArray = arrayOfEmail.toString();
            } else if (typeOfNotification == 3) {
                // App notifications send member numbers wrapped in brackets, for example
                // "[12,34]".
                sendArray = "[" + arrayOfSocios.toString() + "]";
            }
        }catch(Exception e){
            showAlertDialogMessage("", getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_24));
            return;
        }


        // When some selected members cannot be reached on the chosen channel, their numbers are
        // listed first. The positive button goes on to send to the reachable ones only.
        if ((arrayOfNotSmsSocios != null && typeOfNotification == 1) || (arrayOfNotEmailSocios != null && typeOfNotification == 2) || (arrayOfNotAppSocios != null && typeOfNotification == 3)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymDetailsGroupClasses_ClassesSector.this);

            if (typeOfNotification == 1) {
                builder.setTitle(R.string.VirtualGymDetailsGroupClasses_ClassesSector_28);
                builder.setMessage(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_25) + arrayOfNotSmsSocios);


            } else if (typeOfNotification == 2) {
                builder.setTitle(R.string.VirtualGymDetailsGroupClasses_ClassesSector_29);
                builder.setMessage(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_26) + arrayOfNotEmailSocios);
            } else if (typeOfNotification == 3) {
                builder.setTitle(R.string.VirtualGymDetailsGroupClasses_ClassesSector_30);
                builder.setMessage(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_27) + arrayOfNotAppSocios);
            }


            builder.setCancelable(false);

            final String finalSendArray = sendArray;
            builder.setPositiveButton(R.string.VirtualGymDetailsGroupClasses_ClassesSector_31,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            sendNotificationByType(typeOfNotification, finalSendArray);
                        }
                    });

            builder.setNegativeButton(R.string.VirtualGymDetailsGroupClasses_ClassesSector_32,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            builder.setIcon(android.R.drawable.ic_dialog_alert);
            AlertDialog alert = builder.create();
            alert.show();

        } else {
            sendNotificationByType(typeOfNotification, sendArray);
        }


    }

    /**
     * Performs the send for one channel with an already-built recipient string: the SMS app, an
     * email chooser, or the in-app notification screen.
     */
    private void sendNotificationByType(int typeOfNotification, String arrayOfSocios) {
        if (typeOfNotification == 1) {

            try{

            // Without the permission, the code asks for it at once when Android says a rationale
            // should be shown. Otherwise it explains with a message first, then asks.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.CALL_PHONE)) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CALL_PHONE}, 1);
                } else {
                    new AlertDialog.Builder(this)
                            .setMessage(getString(R.string.VirtualGymAddImages_2))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    ActivityCompat.requestPermissions(VirtualGymDetailsGroupClasses_ClassesSector.this,
                                            new String[]{Manifest.permission.CALL_PHONE}, 1);
                                }
                            }).setCancelable(false).show();
                }
            } else {
                // Reached only when the permission is already granted; a call that has to request
                // permission opens no SMS screen. The recipients are the ";"-joined phone numbers
                // in an sms: URI with an empty body.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.putExtra("sms_body", "");


                i.setData(Uri.parse("sms:" + arrayOfSocios));
                startActivity(i);

            }

            }catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.VirtualGymDetailsGroupClasses_ClassesSector_33, Toast.LENGTH_LONG).show();
            }

        } else if (typeOfNotification == 2) {
            try {
                // The ";"-joined addresses go into a mailto URI shown through a chooser. A missing
                // handler is caught and reported with a toast.
                Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", arrayOfSocios, null));
                startActivity(Intent.createChooser(i, "Send email..."));
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.VirtualGymDetailsGroupClasses_ClassesSector_34, Toast.LENGTH_LONG).show();
            }

        } else if (typeOfNotification == 3) {
            final SharedPreferences applicationPreferences = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

            // Both values are committed synchronously, so they are stored before the notification
            // screen starts.
            applicationPreferences.edit().putString("TypeOfRequest","CLIENT").commit();
            applicationPreferences.edit().putString("arrayOfClientOrEmployee",arrayOfSocios).commit();

            Intent i = new Intent(getApplicationContext(), VirtualGymNotificationSendNew.class);
            startActivityForResult(i, ConstantsNew.SEND_NOTIFICATION_REQUEST_CODE);
        }
    }

    /**
     * Tab strip callback, where position is an index into tabsTags. It switches the kind shown,
     * clears the selection and search, and updates the header label and count. It does nothing
     * before the first successful load, while the adapter is still null.
     */
    @Override
    public void action(int position) {

        if(adapter==null || selectedTab==null || tabsTags==null)
            return;

        selectedTab = tabsTags.get(position);

        // Clears the selection so bulk actions cannot act on rows of the previous tab.
        changebuttonSelectAll(false, false);

        if (selectedTab.equals("tag1")) {
            // The one-argument filter passes only the kind code, without the search text or the
            // dynamic filter flags.
            adapter.filter(1);
            textViewTypeHistory.setText(R.string.pre_reservas_desc);
            textViewTypeHistory2.setText(String.valueOf(preReserves));
        } else if (selectedTab.equals("tag2")) {
            adapter.filter(2);

            textViewTypeHistory.setText(R.string.reservas_desc);
            textViewTypeHistory2.setText(String.valueOf(reserves));
        } else if (selectedTab.equals("tag3")) {
            adapter.filter(3);

            textViewTypeHistory.setText(R.string.lista_de_espera_desc);
            textViewTypeHistory2.setText(String.valueOf(waitList));
        } else if (selectedTab.equals("tag4")) {
            adapter.filter(4);

            textViewTypeHistory.setText(R.string.reservas_live);
            textViewTypeHistory2.setText(String.valueOf(onlineReserves));
        }

        if(adapter!=null) {
            checkBoxSelectAll.setVisibility(adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
        }

        // Clearing the text fires afterTextChanged, which posts a debounced filter;
        // stopDisconnectTimer right after drops it, since the tab filter has already been applied.
        inputSearch.setText("");
        stopDisconnectTimer();

        hideKeyboard();
        checkIfCanCheck();
        // Unchecks select-all after the list has changed. If it was checked, the listener clears
        // the row flags again with UI refresh.
        checkBoxSelectAll.setChecked(false);

    }

    /**
     * Returns this activity; onCreate uses it to build the progress dialog.
     */
    @Override
    public Activity getActivity() {
        return this;
    }

}
