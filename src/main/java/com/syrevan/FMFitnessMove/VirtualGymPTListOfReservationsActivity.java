/*
 * Shows a staff member's client booking suggestions for one day and time window. The first tab
 * lists pending, accepted and rejected suggestions that overlap the window; the second lists
 * confirmed ones with their linked task. Replies from the REST service are split into shared
 * static lists on VirtualGymCheckPtAvailability, init rebuilds the filter maps from them, and
 * filterReserves sorts and filters the result into the list adapter. The window (dataInicio,
 * dataFim, duracao) is changed through time pickers and a filter dialog, and every change ends in
 * filterReserves. Confirming or cancelling a suggestion posts to the server and, on success,
 * reloads the day through update, which ends in init again.
 */
package com.syrevan.FMFitnessMove;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alamkanak.weekview.Reservation;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.library.Constants;
import com.syrevan.FMFitnessMove.library.ConstantsNew;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.NotificationsUtilites;
import com.syrevan.FMFitnessMove.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"ALL", "deprecation"})
public class VirtualGymPTListOfReservationsActivity extends CustomAppCompatActivity {

    RelativeLayout relativeLayoutTime, relativeLayoutDuration;
    TextView textViewTime, textViewDuration, textViewDataSugestoes, textViewDateFilterPreview;
    Button spinnerChooseTask, buttonReserve, buttonCancel ;
    ImageView imageViewDur, imageViewShowFilter;
    ListView listViewPTReservations;
    EditText editTextNumSocio;
    SimpleDateFormat simpleDateFormatDisplay, simpleDateFormatDisplay2, simpleDateFormatHour, simpleDateFormatDay, simpleDateFormatDay2, simpleDateFormatDataBase, simpleDateFormatDataBaseDate, simpleDateFormatDataBaseHour;
    // Descriptions of the duration filters, in the same order as
    // VirtualGymCheckPtAvailability.durations. This lets the index picked in the duration dialog
    // map straight back to that list.
    List<String> durationsDesc;
    // reservations is the whole day, sorted in the current order, and reservationsFiltered is the
    // subset the list adapter reads. The adapter holds reservationsFiltered directly, so after
    // creation it is cleared and refilled in place, never replaced.
    List<Reservation> reservations, reservationsFiltered;
    List<FilterOptionButton> filterOptionButtonList;
    // dataFim uses the same yyyy-MM-dd HH:mm:ss text as dataInicio, and every editor of the window
    // keeps it equal to dataInicio plus duracao minutes. When numFuncionarioToOverride is
    // non-null, it is sent instead of the stored staff number.
    String dataFim, numFuncionarioToOverride, idGinasio, tiposHorario;
    String dataInicio; //DATE IN SQL FORMAT
    LinearLayout linearLayoutFilterToReserve;
    // duracao is the window length in minutes, and fk_idSessoesPT is set from the picked duration
    // filter. idPreReservasPTToConfirm is the id that confirmReserve sends, and numberOfConcorrent
    // holds the overlap count from the last confirm tap.
    int duracao, fk_idSessoesPT, idPreReservasPTToConfirm, numberOfConcorrent;
    // Null or zero means no task type is chosen yet; onCreate then fetches the task configuration
    // first, and the add menu item stays hidden.
    Integer fk_idTipoTarefa;
    CustomAdapter customAdapter;
    // Keyed by Filter.idFiltro and holding the same Filter objects as the static durations and
    // states lists. A block flag changed through the filter dialog is therefore seen here without
    // copying.
    HashMap<Integer, VirtualGymCheckPtAvailability.Filter> durationFilters, stateFilters;
    // Kept so the header filter icon can open the dialog directly on the start-time page.
    FilterOptionButton initialHourFilter;
    // One filter dialog per tab, built the first time it is needed and then reused. Pending
    // checkbox choices therefore persist between openings until confirmed or cancelled.
    private FilterBlock filter1, filter2;
    SharedPreferences prefs;
    private ProgressDialog progressDialog;
    private TabHost tabhost;
    private Dialog dialog;
    // fromCalendar is set by the mere presence of the extra, whatever its value. It shows the task
    // chooser and hides the duration and filter controls in the header.
    boolean add = false, fromCalendar = false;
    // Set when a confirm tap finds overlapping pending suggestions; the neutral dialog button
    // reads it to narrow the window to this reservation.
    Reservation reservationSelectedToConfirm;
    Reservation reservationSelectedToCancel;

    // False orders the list by registration time, true by start time; the menu toggles it.
    boolean orderByStart = false;

    // Description of the filter page last picked in the grid.
    private String currentFilter = "Durações";
    // Tag of the visible tab, "tag1" or "tag2". filterReserves, the adapter, the menu and the
    // filter dialogs all branch on it.
    String selectedTab = "tag1";
    // init runs again after every reload, so this flag makes sure the tabs are added only once.
    private boolean setupTabhost = true;

    // Looks up the views and builds the shared date formats and the progress dialog. Must run
    // after setContentView and before anything reads these fields.
    private void importAssets(){
        spinnerChooseTask = (Button) findViewById(R.id.spinnerChooseTask);
        linearLayoutFilterToReserve = (LinearLayout) findViewById(R.id.linearLayoutFilterToReserve);
        relativeLayoutDuration = (RelativeLayout) findViewById(R.id.relativeLayoutDuration);
        textViewDuration = (TextView) findViewById(R.id.textViewDuration);
        relativeLayoutTime= (RelativeLayout) findViewById(R.id.relativeLayoutTime);
        textViewTime = (TextView) findViewById(R.id.textViewTime);
        imageViewShowFilter = (ImageView) findViewById(R.id.imageViewShowFilter);
        listViewPTReservations = (ListView) findViewById(R.id.listViewPTReservations);
        buttonReserve = (Button) findViewById(R.id.buttonReserve);
        buttonCancel = (Button) findViewById(R.id.buttonCancel);
        editTextNumSocio = (EditText) findViewById(R.id.editTextNumSocio);
        textViewDataSugestoes = (TextView) findViewById(R.id.textViewDataSugestoes);
        imageViewDur = (ImageView) findViewById(R.id.imageViewDur);
        textViewDateFilterPreview = (TextView) findViewById(R.id.textViewDateFilterPreview);
        imageViewShowFilter = (ImageView) findViewById(R.id.imageViewShowFilter);

        prefs = getSharedPreferences("com.ovg_manager", CustomAppCompatActivity.MODE_PRIVATE);
        simpleDateFormatDisplay = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        simpleDateFormatDisplay2 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        simpleDateFormatDay = new SimpleDateFormat("dd-MM-yyyy");
        simpleDateFormatDay2 = new SimpleDateFormat("EEEE, dd 'de' MMMM 'de' yyyy");
        simpleDateFormatHour =  new SimpleDateFormat("HH:mm");
        // simpleDateFormatDataBase parses and formats dataInicio and dataFim everywhere. Its time
        // zone is set from the picker's Calendar whenever a time is chosen.
        simpleDateFormatDataBase =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormatDataBaseDate =  new SimpleDateFormat("yyyy-MM-dd");
        simpleDateFormatDataBaseHour =  new SimpleDateFormat("HH:mm:ss");

        // The progress dialog cannot be cancelled, so it stays up until a request callback or
        // toggleButton dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.VirtualGymPTListOfReservationsActivity_1));

        LayoutUtilities.setLeftDrawable(this, buttonCancel, R.drawable.exercise_not_completed_ss, dp2px(12));

        tabhost = (TabHost) findViewById(R.id.tabHost2);

    }
    // Reads the window and task type from the launching intent and derives dataFim. It then either
    // fetches the task types or builds the screen straight away, depending on whether a task type
    // was passed.
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        LayoutUtilities.setAppLocale(this);
        LayoutUtilities.correctRotation(this);
        setContentView(R.layout.list_pt_reservations);

        importAssets();
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            dataInicio = extras.getString("dataInicio");
            duracao = extras.getInt("duracao");
            // getInt returns 0 when the extra is absent, and the task-type check below treats 0 as
            // no task chosen.
            fk_idTipoTarefa = extras.getInt("fk_idTipoTarefa");
            idGinasio = extras.getString("idGinasio");
            tiposHorario = extras.getString("tiposHorario");
            numFuncionarioToOverride = extras.getString("numFuncionarioToOverride", null);

            if(extras.containsKey("add"))
                add = true;
            if(extras.containsKey("fromCalendar"))
                fromCalendar = true;

            // A message passed by the caller is shown at once, before any data loads.
            if(extras.containsKey("messageDialog"))
                showAlertDialogMessage("", extras.getString("messageDialog"), false);

        }

        if(fromCalendar){
            spinnerChooseTask.setVisibility(View.VISIBLE);
            imageViewDur.setVisibility(View.GONE);
            textViewDateFilterPreview.setVisibility(View.GONE);
            imageViewShowFilter.setVisibility(View.GONE);
        }else{
            spinnerChooseTask.setVisibility(View.GONE);
        }

        // The window end is start plus duration; for example, a start of 10:00 with duracao 45
        // gives a dataFim of 10:45 on the same day. If dataInicio fails to parse, dataFim stays
        // null.
        Calendar myDate = Calendar.getInstance();
        try {
            myDate.setTime(simpleDateFormatDataBase.parse(dataInicio));
            myDate.add(Calendar.MINUTE, duracao);
            dataFim = simpleDateFormatDataBase.format(myDate.getTime());

        } catch (ParseException e) {
            e.printStackTrace();
        }

        setDateFilterLabel();

        // Without a task type, the task list is fetched first and its callback calls update. With
        // one, init uses the shared static lists already filled before this screen opened.
        if(fk_idTipoTarefa == null || fk_idTipoTarefa == 0)
            getCalendarAvailabilityConfigurationsForEmployees();
        else
            init();

        // RestClient.lang is split on "_" into language and country. A value without an underscore
        // throws, and the default falls back to pt_PT.
        try{
            Locale.setDefault(new Locale(RestClient.lang.split("_")[0], RestClient.lang.split("_")[1]));
        }catch (Exception e){
            Locale.setDefault(new Locale("pt", "PT"));
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.sugested_titles);

    }

    // Tab changes call invalidateOptionsMenu, so this visibility rule is checked again on each
    // switch.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.list_of_reservations_menu, menu);

        // The add-suggestion item is shown only on the first tab, and only once a task type is
        // chosen.
        if(selectedTab.equals("tag1") && fk_idTipoTarefa != null && fk_idTipoTarefa != 0)
            menu.findItem(R.id.showAddReservation).setVisible(true);
        else
            menu.findItem(R.id.showAddReservation).setVisible(false);

        return super.onCreateOptionsMenu(menu);

    }
    // Handles menu taps: reorder, open the current tab's filter dialog, go back, or open the add
    // screen for the current window.
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar actions click
        switch (item.getItemId())
        {
            case R.id.itemChangeOrder:
                // The item's title is set to the other ordering, meaning the one the next tap will
                // switch to.
                orderByStart = !orderByStart;

                if(orderByStart)
                    item.setTitle(getString(R.string.order_by_regist));
                else
                    item.setTitle(getString(R.string.order_by_start));

                filterReserves();
                break;
            case R.id.itemFilters:

                // Each tab has its own filter dialog, created the first time it is needed.
                if(selectedTab.equals("tag1")) {
                    if (filter1 == null)
                        filter1 = new FilterBlock();

                    filter1.showFilter();
                }

                if(selectedTab.equals("tag2")) {

                    if (filter2 == null)
                        filter2 = new FilterBlock();

                    filter2.showFilter();
                }


                break;
            case android.R.id.home:

                finish();
                break;
            case R.id.showAddReservation :

                // Opens the add screen for the current window and task. A result of 2001 on this
                // request code triggers a reload in onActivityResult.
                Intent i = new Intent(getApplicationContext(), AddReservationActivity.class);
                i.putExtra("getSupportActionBarName", getString(R.string.add_sugestion_label));
                i.putExtra("type", "SUGESTIONS");

                i.putExtra("dataInicio", dataInicio);
                // idGinasio must be numeric text here, or parseInt throws.
                i.putExtra("fk_idGinasio", Integer.parseInt(idGinasio));
                i.putExtra("fk_idTipoTarefa", fk_idTipoTarefa);
                i.putExtra("tiposHorario", tiposHorario);

                startActivityForResult(i, ConstantsNew.PRE_RESERVES_REQUEST_CODE);

                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 9000 returning 9001 only dismisses the notification helper's dialog; no
        // data reload happens.
        if (requestCode == ConstantsNew.NOTIFICATION_REQUEST)
        {
            if (resultCode == ConstantsNew.NOTIFICATION_REQUEST_NOTIFICATION_SENT)
                NotificationsUtilites.dismissDialog();
        }

        // Any other result from the add screen is ignored and the list is left as it was.
        if (requestCode == ConstantsNew.PRE_RESERVES_REQUEST_CODE)
        {
            if (resultCode == ConstantsNew.ADD_RESERVATION_RELOAD)
            {
                update();
            }
        }
    }

    // Runs after every successful load. It rebuilds the filters from the static lists, refreshes
    // labels and the list, reattaches click listeners and sets up the tabs once. Order matters,
    // because configLayout filters with the maps that configDataSet has just built.
    private void init(){
        configDataSet();
        configLayout();
        configButtons();
        setTabhost();
    }

    // Duration and state pages are added only when those lists exist and a task type is set. The
    // two time pages are always added, and start time is marked selected, so a new filter dialog
    // opens on that page.
    private void configDataSet(){
        durationsDesc = new ArrayList<>();
        filterOptionButtonList = new ArrayList<>();
        stateFilters = new HashMap<>();
        durationFilters = new HashMap<>();

        // The Filter objects go into both the description list and the map by reference, so both
        // share one block flag per filter.
        if(VirtualGymCheckPtAvailability.durations != null && fk_idTipoTarefa != null && fk_idTipoTarefa != 0){
            for (VirtualGymCheckPtAvailability.Filter filter : VirtualGymCheckPtAvailability.durations){
                durationsDesc.add(filter.descString);
                durationFilters.put(filter.idFiltro, filter);
            }
            filterOptionButtonList.add(new FilterOptionButton(getString(R.string.duracoes), false, VirtualGymCheckPtAvailability.durations, 1));
        }

        if(VirtualGymCheckPtAvailability.states != null && fk_idTipoTarefa != null && fk_idTipoTarefa != 0){
            for (VirtualGymCheckPtAvailability.Filter filter : VirtualGymCheckPtAvailability.states){
                stateFilters.put(filter.idFiltro, filter);
            }
            filterOptionButtonList.add(new FilterOptionButton("Estados", false, VirtualGymCheckPtAvailability.states, 1));
        }

        // Types 2 and 3 carry no filter list; FilterBlock.changeType uses them to show the time
        // picker on dataInicio or dataFim.
        initialHourFilter = new FilterOptionButton("Hora Inicial", true, null, 2);
        filterOptionButtonList.add(initialHourFilter);
        filterOptionButtonList.add(new FilterOptionButton("Hora Final", false, null, 3));

    }

    // Hides the reserve controls, refreshes the header times and fills the list for the current
    // window.
    private void configLayout(){

        linearLayoutFilterToReserve.setVisibility(View.GONE);
        buttonReserve.setVisibility(View.GONE);
        editTextNumSocio.setVisibility(View.GONE);
        buttonReserve.measure(0, 0);
        buttonReserve.getMeasuredHeight();
        listViewPTReservations.setPadding(0, 0, 0, 0);
        updateTimeStrings();
        // The first call creates the adapter, because reservationsFiltered is still null; later
        // calls reuse it.
        filterReserves();

    }

    // Attaches the header, duration, bulk-cancel and task-chooser listeners. These are reattached
    // on every init, and each new listener replaces the previous one.
    private void configButtons(){

        relativeLayoutTime.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 2 edits the start time and, once a duration has been picked, keeps that
                // duration.
                showDateTimePicker(2);
            }
        });

        relativeLayoutDuration.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymPTListOfReservationsActivity.this);
                builder.setTitle(R.string.VirtualGymPTListOfReservationsActivity_2)
                        .setItems(durationsDesc.toArray(new CharSequence[durationsDesc.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // which indexes durations directly, which works because
                                // durationsDesc was filled from that list in the same order. For
                                // example, picking a 60-minute entry with dataInicio at 09:30
                                // gives dataFim 10:30.
                                duracao = VirtualGymCheckPtAvailability.durations.get(which).descInt;
                                textViewDuration.setText(String.valueOf(duracao));
                                fk_idSessoesPT = VirtualGymCheckPtAvailability.durations.get(which).idFiltro;

                                try {
                                    Date date = simpleDateFormatDataBase.parse(dataInicio);
                                    Calendar myDate = Calendar.getInstance();
                                    myDate.setTime(date);
                                    myDate.add(Calendar.MINUTE, duracao);
                                    dataFim = simpleDateFormatDataBase.format(myDate.getTime());

                                    updateTimeStrings();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                filterReserves();
                            }
                        });
                AlertDialog dialogChooseDuration = builder.create();
                dialogChooseDuration.show();

            }

        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts pending suggestions among those shown. The bulk cancel prompt appears
                // only when at least one exists; otherwise the tap does nothing.
                int count = 0;
                for(Reservation res : reservationsFiltered)
                    if(res.state == 2)
                        count++;

                if(count > 0)
                    showConfirmDialogMessage(getString(R.string.warning), String.format(getString(R.string.VirtualGymPTListOfReservationsActivity_8), count), 2);

            }
        });

        // The task chooser exists only when the screen was opened from the calendar.
        if(fromCalendar){
            spinnerChooseTask.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    ArrayList<String> descTasks = new ArrayList<String>();

                    try {
                        // Any failure while building the chooser, such as allTasks not being
                        // loaded yet, is swallowed and no dialog appears.
                        for(VirtualGymCheckPtAvailability.Filter filter : VirtualGymCheckPtAvailability.allTasks){
                            descTasks.add(filter.descString);
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymPTListOfReservationsActivity.this);
                        builder.setTitle("Escolha um tipo de tarefa")
                                .setItems(descTasks.toArray(new CharSequence[descTasks.size()]), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        fk_idTipoTarefa = VirtualGymCheckPtAvailability.allTasks.get(which).idFiltro;
                                        spinnerChooseTask.setText(VirtualGymCheckPtAvailability.allTasks.get(which).descString);

                                        // A new task type reloads the whole day, so reservations
                                        // and filters match it.
                                        update();
                                    }
                                });
                        AlertDialog dialogChooseTask = builder.create();
                        dialogChooseTask.show();
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    // Writes the long date and the HH:mm range into the header. If parsing fails part-way, the
    // values parsed so far are kept, so one half of the range may be blank.
    private void updateTimeStrings(){

        String strHorasInicio = "";
        String strHorasFim = "";

        try {
            Date date = simpleDateFormatDataBase.parse(dataInicio);
            textViewDataSugestoes.setText(simpleDateFormatDay2.format(date));
            strHorasInicio = simpleDateFormatHour.format(date);

            Date date2 = simpleDateFormatDataBase.parse(dataFim);
            strHorasFim = simpleDateFormatHour.format(date2);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        textViewTime.setText(strHorasInicio + " - " + strHorasFim);

    }

    // Both tabs use the same content view, so switching tabs never swaps lists. It only changes
    // selectedTab, refilters and redraws the menu.
    public void setTabhost(){
        if(setupTabhost) {
            tabhost.setup();

            TabSpec startTime = tabhost.newTabSpec("tag1");
            startTime.setContent(R.id.tab1);
            startTime.setIndicator(getString(R.string.sugested_titles));
            tabhost.addTab(startTime);

            TabSpec endTime = tabhost.newTabSpec("tag2");
            endTime.setContent(R.id.tab1);
            endTime.setIndicator(getString(R.string.sugested_titles_confirmed));
            tabhost.addTab(endTime);

            tabhost.setOnTabChangedListener(new OnTabChangeListener() {
                public void onTabChanged(String tabId) {
                    selectedTab = tabId;

                    filterReserves();

                    invalidateOptionsMenu();
                }
            });
            setupTabhost = false;
        }
    }

    // Fills the shared task dialog for a confirmed suggestion in read-only form. Every action
    // button is hidden; only date, time, title, client, status and the staff nickname are shown.
    private void showDialog(Activity atividade, Reservation reservation) {

        dialog = new Dialog(atividade);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.info_dialog);

        LinearLayout linearLayoutFunc = (LinearLayout) dialog.findViewById(R.id.linearLayoutFunc);
        linearLayoutFunc.setVisibility(View.GONE);


        TextView textViewData = (TextView) dialog.findViewById(R.id.textViewData);
        TextView textViewHora = (TextView) dialog.findViewById(R.id.textViewHora);
        TextView textViewTitulo = (TextView) dialog.findViewById(R.id.textViewTitulo);
        LinearLayout linearLayoutTaskDetails = (LinearLayout) dialog.findViewById(R.id.linearLayoutTaskDetails);
        LinearLayout linearLayoutAGDetails = (LinearLayout) dialog.findViewById(R.id.linearLayoutAGDetails);
        LinearLayout linearLayoutCorrect = (LinearLayout) dialog.findViewById(R.id.linearLayoutCorrect);
        linearLayoutCorrect.setPadding(0, 0, 0, 0);
        TextView textViewNomeSocio = (TextView) dialog.findViewById(R.id.textViewNomeSocio);
        TextView textViewNumSocio = (TextView) dialog.findViewById(R.id.textViewNumSocio);
        TextView textViewGestor = (TextView) dialog.findViewById(R.id.textViewGestor);
        TextView textViewStatus = (TextView) dialog.findViewById(R.id.textViewStatus);
        TextView textViewDialog = (TextView) dialog.findViewById(R.id.textViewDialog);
        TextView textViewStatusConfirmacao = (TextView) dialog.findViewById(R.id.textViewStatusConfirmacao);
        Button buttonEditar = (Button) dialog.findViewById(R.id.buttonEditar);
        buttonEditar.setText(R.string.VirtualGymCalendarActivity_13);
        buttonEditar.setBackgroundColor(getResources().getColor(R.color.buttonEditarColor));
        Button buttonFinalizar = (Button) dialog.findViewById(R.id.buttonFinalizar);
        buttonFinalizar.setText(R.string.VirtualGymCalendarActivity_14);
        buttonFinalizar.setBackgroundColor(getResources().getColor(R.color.buttonFinalizarColor));
        Button buttonCancelar = (Button) dialog.findViewById(R.id.buttonCancelar);
        buttonCancelar.setText(R.string.VirtualGymCalendarActivity_15);
        buttonCancelar.setBackgroundColor(getResources().getColor(R.color.buttonCancelarColor));
        Button buttonReOpen = (Button) dialog.findViewById(R.id.buttonReOpen);
        buttonReOpen.setText(R.string.VirtualGymCalendarActivity_16);
        buttonReOpen.setBackgroundColor(getResources().getColor(R.color.buttonFinalizarColor));

        Button buttonEditarAG = (Button) dialog.findViewById(R.id.buttonEditarAG);
        buttonEditarAG.setText(R.string.VirtualGymCalendarActivity_17);
        buttonEditarAG.setBackgroundColor(getResources().getColor(R.color.buttonEditarColor));

        Button buttonDeleteAG = (Button) dialog.findViewById(R.id.buttonDeleteAG);
        buttonDeleteAG.setText(R.string.VirtualGymCalendarActivity_18);
        buttonDeleteAG.setBackgroundColor(getResources().getColor(R.color.buttonCancelarColor));

        Button buttonCheckInquiry = (Button) dialog.findViewById(R.id.buttonCheckInquiry);
        buttonCheckInquiry.setText(R.string.VirtualGymCalendarActivity_33);
        buttonCheckInquiry.setBackgroundColor(getResources().getColor(R.color.grey_button));

        ImageView imageViewSendNotification = (ImageView) dialog.findViewById(R.id.imageViewSendNotification);
        ImageView imageViewClientMenu = (ImageView) dialog.findViewById(R.id.imageViewClientMenu);

        imageViewSendNotification.setVisibility(View.GONE);
        imageViewClientMenu.setVisibility(View.GONE);
        buttonReOpen.setVisibility(View.GONE);
        buttonCheckInquiry.setVisibility(View.GONE);

        buttonEditarAG.setVisibility(View.GONE);
        buttonDeleteAG.setVisibility(View.GONE);

        SimpleDateFormat ft = new SimpleDateFormat("EEEE ',' dd 'de' MMMM 'de' yyyy");
        SimpleDateFormat ftHours = new SimpleDateFormat("HH:mm");

        try{
            Calendar calendarInicio= Calendar.getInstance();
            // The start is built by joining data_tarefa and hora_tarefa with a space, so they must
            // be in yyyy-MM-dd and HH:mm:ss form. A parse failure only leaves the date and time
            // lines blank.
            calendarInicio.setTime(simpleDateFormatDataBase.parse(reservation.data_tarefa + " " + reservation.hora_tarefa));

            Calendar calendarFim= Calendar.getInstance();
            calendarFim.setTime(simpleDateFormatDataBase.parse(reservation.dataFimTarefa));

            textViewData.setText(ft.format(calendarInicio.getTime()));
            textViewHora.setText(ftHours.format(calendarInicio.getTime()) + " - " + ftHours.format(calendarFim.getTime()));

        }catch (ParseException e){
            e.printStackTrace();
        }

        String tipoTarefa = reservation.tipoTarefa;

        // Statuses 2, 3 and 4 append a suffix to the title, and any other value leaves it
        // unchanged. A non-numeric status throws.
        int fk_idStatusGlobalTarefas = Integer.parseInt(reservation.fk_idStatusGlobalTarefas);

        if(fk_idStatusGlobalTarefas == 2){
            tipoTarefa += getString(R.string.VirtualGymCalendarActivity_19);
        }else if(fk_idStatusGlobalTarefas == 3){
            tipoTarefa += getString(R.string.VirtualGymCalendarActivity_21);
        }else if(fk_idStatusGlobalTarefas == 4){
            tipoTarefa += getString(R.string.VirtualGymCalendarActivity_20);
        }

        textViewTitulo.setText(tipoTarefa);
        linearLayoutTaskDetails.setVisibility(View.VISIBLE);
        linearLayoutAGDetails.setVisibility(View.GONE);

        textViewNumSocio.setText(getText(R.string.ordenation_n_socio) + ": " + reservation.fk_numSocio);
        textViewNumSocio.setTextColor(Color.WHITE);

        // A name of exactly " - " counts as no name and hides the line.
        if(reservation.nome.equals(" - "))
            textViewNomeSocio.setVisibility(View.GONE);
        else
            textViewNomeSocio.setText(reservation.nome);

        textViewNomeSocio.setTextColor(Color.WHITE);

        textViewGestor.setVisibility(View.GONE);

        textViewStatus.setText(getString(R.string.tarefa_label) + " " + reservation.estadoTarefa);
        // corTarefa is read as "rgb(r, g, b)": the prefix and closing bracket are removed, the
        // rest is split on commas, and spaces are stripped. So "rgb(10, 20, 30)" gives 10, 20 and
        // 30; fewer than three parts throws.
        String r = reservation.corTarefa.replace("rgb(", "").replace(")", "").split(",")[0].replace(" ", "");

        String g = reservation.corTarefa.replace("rgb(", "").replace(")", "").split(",")[1].replace(" ", "");

        String b = reservation.corTarefa.replace("rgb(", "").replace(")", "").split(",")[2].replace(" ", "");


        textViewStatus.setTextColor(Color.rgb(Integer.parseInt(r), Integer.parseInt(g), Integer.parseInt(b)));


        // The dialog names the logged-in staff member from the stored nickname, or " - " if there
        // is none.
        textViewDialog.setText(String.format(getString(R.string.VirtualGymCalendarActivity_23), prefs.getString("nickname", " - ")));
        textViewStatusConfirmacao.setVisibility(View.GONE);
        buttonEditar.setVisibility(View.GONE);
        buttonFinalizar.setVisibility(View.GONE);
        buttonCancelar.setVisibility(View.GONE);
        buttonCheckInquiry.setVisibility(View.GONE);
        LinearLayout itemObservacoesLL = (LinearLayout) dialog.findViewById(R.id.itemObservacoesLL);
        itemObservacoesLL.setVisibility(View.GONE);

        dialog.show();
    }

    // Loads the task types this staff member can use and keeps those whose tiposHorario contains
    // this screen's tiposHorario. If no task is set, it picks the first one kept, then calls
    // update to load the day.
    private void getCalendarAvailabilityConfigurationsForEmployees(){
        progressDialog.show();
        RequestParams params = new RequestParams();

        // The gym id is stored under a key that is itself stored under "ginasioActual", so two
        // lookups are needed. A missing entry sends an empty id.
        String ginActual = prefs.getString("ginasioActual", "");
        String gin = prefs.getString(ginActual, "");

        params.put("numFuncionario",
                prefs.getString("numFuncionario", "0"));
        params.put("fk_idGinasio", gin);

        // The token is read from preferences before each request, because RestClient.currentToken
        // is shared static state.
        RestClient.currentToken = this.getSharedPreferences("com.ovg_manager",
                CustomAppCompatActivity.MODE_PRIVATE).getString("accessToken",
                "accessToken");

        RestClient.get("apiTaskSugestions.php?method=getCalendarAvailabilityConfigurationsForEmployees",
                params, new AsyncHttpResponseHandler()
                {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response)
                    {
                        progressDialog.dismiss();
                        String str = "";

                        try
                        {
                            str = new String(response, "UTF-8");
                        }
                        catch (UnsupportedEncodingException e)
                        {
                            e.printStackTrace();
                        }

                        try
                        {
                            JSONObject res = new JSONObject(str);
                            Integer success = res.getInt("successGetCalendarAvailabilityConfigurationsForEmployees");

                            if(success == 1)
                            {

                                // Replaced with a new list on every success, so tasks from an
                                // earlier load never remain.
                                VirtualGymCheckPtAvailability.allTasks = new ArrayList<>();
                                JSONArray availableTasksTypes = new JSONArray();

                                if(res.has("availableTasks")){
                                    availableTasksTypes = res.getJSONArray("availableTasks");
                                }
                                for(int j = 0; j < availableTasksTypes.length(); j++){
                                    JSONObject item = availableTasksTypes.getJSONObject(j);

                                    // This is a substring match: a task is kept if its
                                    // tiposHorario text contains this screen's value anywhere.
                                    if(item.getString("tiposHorario").contains(tiposHorario)) {

                                        VirtualGymCheckPtAvailability.allTasks.add(new VirtualGymCheckPtAvailability.Filter
                                                (
                                                        item.getInt("fk_idTipoTarefa"),
                                                        item.getInt("fk_idTipoTarefa"),
                                                        item.getString("descricao"),
                                                        true,
                                                        item.getString("tiposHorario")
                                                ));
                                        // Only the first matching task becomes current; later
                                        // matches are just added to the chooser.
                                        if(fk_idTipoTarefa == null || fk_idTipoTarefa == 0) {
                                            fk_idTipoTarefa = item.getInt("fk_idTipoTarefa");
                                            spinnerChooseTask.setText(item.getString("descricao"));
                                        }
                                    }
                                }
                                // With a single task there is nothing to choose, so the chooser's
                                // drawables are removed.
                                if(VirtualGymCheckPtAvailability.allTasks.size() == 1)
                                    spinnerChooseTask.setCompoundDrawables(null, null, null, null);

                                // Runs even when no task matched; fk_idTipoTarefa then stays unset
                                // and the request leaves it out.
                                update();

                            }else{
                                showAlertDialogMessage(res.getString("title"), res.getString("message"), false);
                            }

                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
                    {
                        progressDialog.dismiss();
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
                    }
                });
    }

    // Reloads the day of dataInicio. Only its year and day of year are passed on, so the time of
    // day does not affect what is fetched. A parse failure skips the reload silently.
    private void update(){

        Calendar c = Calendar.getInstance();
        try {
            c.setTime(simpleDateFormatDataBase.parse(dataInicio));
            int day = c.get(Calendar.DAY_OF_YEAR);
            int year = c.get(Calendar.YEAR);
            getEmployeeAvailability(year, day);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    // Fetches the day's suggestions and filters, splits the suggestions into the three shared
    // static lists by state, then runs init. The static lists are emptied before the request is
    // sent, so they stay empty until the reply arrives.
    private void getEmployeeAvailability(int year, int day)
    {
        // Sets the success result on the caller's intent before the request, so leaving now still
        // tells the caller that data may have changed.
        Intent output = getIntent();
        setResult(ConstantsNew.PRE_RESERVES_REQUEST_SUCCESS, output);

        progressDialog.show();

        SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
        // The calendar starts at the current instant and only the year and day of year are
        // replaced. Just the date part is formatted, so the clock time does not matter.
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.set(Calendar.DAY_OF_YEAR, day);
        calendar.set(Calendar.YEAR, year);

        String startDay = simpleDateFormatDataBaseDate.format(calendar.getTime());

        RequestParams params = new RequestParams();
        if(fk_idTipoTarefa != null && fk_idTipoTarefa != 0)
            params.put("fk_idTipoTarefa", fk_idTipoTarefa);
        params.put("fk_idGinasio", idGinasio);
        params.put("tiposHorario", tiposHorario);

        if(numFuncionarioToOverride != null)
            params.put("numFuncionario", numFuncionarioToOverride);
        else
            params.put("numFuncionario", prefs.getString("numFuncionario", "0"));

        // inicio and fim are the same date, which asks for a single day.
        params.put("inicio", startDay);
        params.put("fim", startDay);

        params.put("getFilters", 1);

        // Existing lists are cleared rather than replaced, so every holder of these list
        // references sees them empty.
        if (VirtualGymCheckPtAvailability.acceptedReservations != null)
            VirtualGymCheckPtAvailability.acceptedReservations.clear();
        else
            VirtualGymCheckPtAvailability.acceptedReservations = new ArrayList<>();

        if (VirtualGymCheckPtAvailability.pendingReservations != null)
            VirtualGymCheckPtAvailability.pendingReservations.clear();
        else
            VirtualGymCheckPtAvailability.pendingReservations = new ArrayList<>();

        if (VirtualGymCheckPtAvailability.rejectedReservations != null)
            VirtualGymCheckPtAvailability.rejectedReservations.clear();
        else
            VirtualGymCheckPtAvailability.rejectedReservations = new ArrayList<>();


        if (VirtualGymCheckPtAvailability.durations != null)
            VirtualGymCheckPtAvailability.durations.clear();
        else
            VirtualGymCheckPtAvailability.durations = new ArrayList<>();

        if (VirtualGymCheckPtAvailability.states != null)
            VirtualGymCheckPtAvailability.states.clear();
        else
            VirtualGymCheckPtAvailability.states = new ArrayList<>();

        RestClient.currentToken = this.getSharedPreferences("com.ovg_manager", CustomAppCompatActivity.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiTaskSugestions.php?method=getEmployeeAvailabilityForTaskForEmployee", params, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response)
            {
                String str = "";

                try
                {
                    str = new String(response, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }

                try
                {
                    JSONObject res = new JSONObject(str);
                    Integer success = res.getInt("successGetEmployeeAvailabilityForTaskForEmployee");

                    if(success == 1){

                        ArrayList<Integer> employeesList = new ArrayList<>();

                        JSONArray durationsPt = new JSONArray();

                        // Durations and states are filled only when the list is empty, and both
                        // were cleared above. Each reply therefore brings fresh Filter objects
                        // with block set to true, dropping earlier filter choices.
                        if(res.has("durations") && VirtualGymCheckPtAvailability.durations.isEmpty())
                            durationsPt = res.getJSONArray("durations");

                        for(int j = 0; j < durationsPt.length(); j++){
                            JSONObject item = durationsPt.getJSONObject(j);

                            VirtualGymCheckPtAvailability.durations.add(new VirtualGymCheckPtAvailability.Filter
                                   (
                                            item.getInt("duracao"),
                                            item.getInt("duracao"),
                                            item.getString("descricao"),
                                            true
                                    ));

                        }

                        JSONArray allStates = new JSONArray();
                        if(res.has("allStates") && VirtualGymCheckPtAvailability.states.isEmpty())
                            allStates = res.getJSONArray("allStates");

                        for(int j = 0; j < allStates.length(); j++){
                            JSONObject item = allStates.getJSONObject(j);

                            VirtualGymCheckPtAvailability.states.add(new VirtualGymCheckPtAvailability.Filter
                                    (
                                            item.getInt("idStatusSugestaoTarefa"),
                                            item.getString("descricao"),
                                            true,
                                            item.getString("color")
                                    ));

                        }

                        JSONArray resProcura = new JSONArray();
                        if(res.has("reservations"))
                            resProcura = res.getJSONArray("reservations");

                        for(int i = 0; i < resProcura.length(); i++){
                            JSONObject item = resProcura.getJSONObject(i);

                            // ft matches the server's yyyy-MM-dd HH:mm:ss text. One unparseable
                            // date aborts the whole reply through the ParseException handler.
                            Date dataInicio = ft.parse(item.getString("dataInicio"));
                            Date dataAtivacao = ft.parse(item.getString("dataAtivacao"));
                            Integer duracao = item.getInt("duracao");
                            Integer state  = item.getInt("state");
                            Integer idSugestaoTarefa = item.getInt("id");
                            Integer fk_numSocio = item.getInt("fk_numSocio");
                            Integer fk_numFuncionario = item.getInt("fk_numFuncionario");
                            int idDuracao = item.getInt("idDuracao");

                            Calendar calendarInicio = Calendar.getInstance();
                            calendarInicio.setTime(dataInicio);
                            Calendar calendarFim = Calendar.getInstance();
                            calendarFim.setTime(dataInicio);
                            // The end is start plus duracao minutes; for example, a 14:00 start
                            // with duracao 30 ends at 14:30.
                            calendarFim.add(Calendar.MINUTE, duracao);
                            Calendar calendarAtivacao = Calendar.getInstance();
                            calendarAtivacao.setTime(dataAtivacao);

                            Reservation nova = new Reservation(idSugestaoTarefa, calendarAtivacao, calendarInicio, calendarFim, idDuracao, duracao, state
                                    ,fk_numSocio, fk_numFuncionario);

                            nova.hasApp = item.getString("hasApp");
                            nova.email = item.getString("email");
                            nova.numeroTelemovel = item.getString("numeroTelemovel");
                            nova.nome = item.getString("nomeSocio");
                            // The text "null" counts as absent, leaving obs null so the
                            // observations link is hidden.
                            if(item.has("observacoes") && !item.getString("observacoes").equals("null"))
                                nova.obs = item.getString("observacoes");

                            nova.fk_idTarefas = item.getString("fk_idTarefas");
                            nova.fk_idTipoTarefa = item.getString("fk_idTipoTarefa");
                            nova.estadoTarefa = item.getString("estadoTarefa");
                            nova.corTarefa = item.getString("corTarefa");
                            nova.data_tarefa = item.getString("data_tarefa");
                            nova.hora_tarefa = item.getString("hora_tarefa");
                            nova.dataFimTarefa = item.getString("dataFimTarefa");
                            nova.tipoTarefa = item.getString("tipoTarefa");
                            nova.fk_idStatusGlobalTarefas = item.getString("fk_idStatusGlobalTarefas");

                            // states 1 and -4 are accepted, 2 is pending, any other is rejected
                            if (state == 1 || state == -4)
                                VirtualGymCheckPtAvailability.acceptedReservations.add(nova);
                            else if (state == 2)
                                VirtualGymCheckPtAvailability.pendingReservations.add(nova);
                            else
                                VirtualGymCheckPtAvailability.rejectedReservations.add(nova);
                        }

                        // Runs only after all three lists are refilled, so the filters and list
                        // are rebuilt from complete data.
                        init();


                    }else{
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
                    }

                }
                catch (JSONException e)
                {                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
                } catch (ParseException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
                }

                // The progress dialog is dismissed after every outcome of a successful HTTP reply,
                // including JSON and date failures.
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
            {
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
                progressDialog.dismiss();
            }
        });
    }

    // Posts idPreReservasPTToConfirm with the current staff number as assigner. On success it
    // shows the server's message and reloads the day; toggleButton keeps the progress dialog up
    // during the call.
    public void confirmReserve(){
        toggleButton(false);

        JSONObject sendData = new JSONObject();
        try
        {
            // idPreReservasPTToConfirm must already be set by the confirm tap when this runs.
            sendData.put("idSugestaoTarefasClientes", idPreReservasPTToConfirm);

            sendData.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", "0"));

        } catch (JSONException e){
            e.printStackTrace();
        }

        final StringEntity stringEntity = new StringEntity(sendData.toString(), "UTF-8");

        RestClient.currentToken = this.getSharedPreferences("com.ovg_manager", CustomAppCompatActivity.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiTaskSugestions.php?method=confirmSugestion", stringEntity, new AsyncHttpResponseHandler()
        {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response)
            {
                String str = "";

                try
                {
                    str = new String(response, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }

                try
                {
                    JSONObject responseJSON = new JSONObject(str);

                    // The success flag is read as text and then parsed. A missing key or
                    // non-numeric value lands in the generic catch and shows the no-communication
                    // message.
                    if (Integer.parseInt(responseJSON.getString("successConfirmSugestion")) == 1)
                    {
                        showAlertDialogMessage(responseJSON.getString("title"), responseJSON.getString("message"), false);
                        update();

                    }
                    else
                    {
                        showAlertDialogMessage(responseJSON.getString("title"), responseJSON.getString("message"), false);
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
                }
                // Runs after both the success and error paths, so the progress dialog always
                // closes.
                toggleButton(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
            {
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
                toggleButton(true);
            }
        });
    }


    // With a null id, cancels every pending suggestion in the visible list; otherwise only the
    // given id. Pending ids are collected in both cases but sent only in the null case.
    public void cancelAll(Integer id){
        toggleButton(false);

        JSONObject sendData = new JSONObject();
        JSONArray idSugestion = new JSONArray();

        for(Reservation res : reservationsFiltered)
            if(res.state == 2)
                idSugestion.put(res.idReservation);

        try
        {
            if(id == null)
                sendData.put("idSugestion", idSugestion);
            else{
                JSONArray idSugestion2 = new JSONArray();
                idSugestion2.put(id);
                sendData.put("idSugestion", idSugestion2);
            }

        } catch (JSONException e){
            e.printStackTrace();
        }

        final StringEntity stringEntity = new StringEntity(sendData.toString(), "UTF-8");

        // On success the day is reloaded, so the cancelled suggestions move to their new state
        // group.
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiTaskSugestions.php?method=cancelMultipleSugestions", stringEntity, new AsyncHttpResponseHandler()
        {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response)
            {
                String str = "";

                try
                {
                    str = new String(response, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }

                try
                {
                    JSONObject responseJSON = new JSONObject(str);

                    if (Integer.parseInt(responseJSON.getString("successCancelMultipleSugestions")) == 1)
                    {
                        showAlertDialogMessage(responseJSON.getString("title"), responseJSON.getString("message"), false);
                        update();

                    }
                    else
                    {
                        showAlertDialogMessage(responseJSON.getString("title"), responseJSON.getString("message"), false);
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
                }
                toggleButton(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
            {
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
                toggleButton(true);
            }
        });
    }

    // Converts dp to pixels, rounding to nearest by adding 0.5 before truncation. With density
    // 2.0, 12 dp gives 24.5 and then 24 px.
    protected int dp2px(int dp)
    {
        float px = dp * getResources().getDisplayMetrics().density + 0.5f;
        return (int) px;
    }

    // Builds an oval filled with fillColor and outlined with a 10-pixel stroke of strokeColor.
    // Callers pass the same colour for both to get a solid dot.
    public static GradientDrawable drawCircle (int fillColor, int strokeColor)
    {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        float[] cornerRadius = new float[]{0,0,0,0,0,0,0,0};
        circle.setCornerRadii(cornerRadius);
        int strokeWidth = 10;
        circle.setColor(fillColor);
        circle.setStroke(strokeWidth, strokeColor);
        return circle;
    }

    // false shows the blocking progress dialog and true dismisses it; each request calls it once
    // before and once after the network call.
    public void toggleButton(boolean b)
    {
        if (b)
        {
            progressDialog.dismiss();
        }
        else
        {
            progressDialog.show();
        }
    }

    // Pressing OK always sets the success result on the launching intent, and closes the screen
    // only when finish is true. The dialog cannot be cancelled, so OK is the only way out.
    private void showAlertDialogMessage(String title, String msg, final Boolean finish)
    {
        // show message
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        // Setting Dialog Title
        alertDialog.setTitle(title);
        // Setting Dialog Message
        alertDialog.setMessage(msg);
        alertDialog.setCancelable(false);
        // Setting Positive "Ok" Button
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {

                Intent output = getIntent();
                setResult(ConstantsNew.PRE_RESERVES_REQUEST_SUCCESS, output);

                if (finish)
                {
                    finish();
                }
            }
        });
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        // Showing Alert Message
        alertDialog.create().show();
    }

    // Type 0 confirms the selected suggestion and adds a neutral button that narrows the list to
    // its competitors. Type 2 cancels all visible pending suggestions. For any other type, Yes
    // does nothing.
    private void showConfirmDialogMessage(String title, String msg, final int type)
    {
        // show message
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        // Setting Dialog Title
        alertDialog.setTitle(title);
        // Setting Dialog Message
        alertDialog.setMessage(msg);
        alertDialog.setCancelable(false);
        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if(type == 0)
                    confirmReserve();
                else if(type == 2)
                    cancelAll(null);
            }
        });
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                return;
            }
        });
        if(type == 0)
            alertDialog.setNeutralButton(R.string.VirtualGymPTListOfReservationsActivity_12, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    filterReservesConcorrent(null);
                }
            });

        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        // Showing Alert Message
        alertDialog.create().show();
    }

    // Yes cancels only the given reservation, by passing its id to cancelAll.
    private void showCancelDialogMessage(String title, String msg, final Reservation reservation)
    {
        // show message
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        // Setting Dialog Title
        alertDialog.setTitle(title);
        // Setting Dialog Message
        alertDialog.setMessage(msg);
        alertDialog.setCancelable(false);
        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                cancelAll(reservation.idReservation);
            }
        });
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                return;
            }
        });

        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        // Showing Alert Message
        alertDialog.create().show();
    }

    // Lets the user pick a time on the day of dataInicio. Type 0 changes the start, type 1 the
    // end, and type 2 the start while keeping a picked duration. The new window is applied only if
    // its start is before its end; duracao is then recomputed and the list refiltered.
    public void showDateTimePicker (final int type) {

        final View dialogView = View.inflate(this, R.layout.time_picker, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        // The date parts are cut from dataInicio's text, so it must be in yyyy-MM-dd HH:mm:ss
        // form.
        final int year = Integer.parseInt(dataInicio.split(" ")[0].split("-")[0]);
        final int month = Integer.parseInt(dataInicio.split(" ")[0].split("-")[1]);
        final int day = Integer.parseInt(dataInicio.split(" ")[0].split("-")[2]);

        TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.time_picker);

        String timePickerVal;

        if (type == 0 || type == 2)
            timePickerVal = dataInicio;
        else
            timePickerVal = dataFim;

        // setHour and setMinute exist only from API 23; on older devices the picker opens at its
        // default time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            timePicker.setHour(Integer.parseInt(timePickerVal.split(" ")[1].split(":")[0]));
            timePicker.setMinute(Integer.parseInt(timePickerVal.split(" ")[1].split(":")[1]));
        }

        timePicker.setIs24HourView(true);

        dialogView.findViewById(R.id.date_time_set).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.time_picker);
                // month-1 is needed because Calendar months start at 0.
                Calendar c = new GregorianCalendar(year, month-1, day, timePicker.getCurrentHour(), timePicker.getCurrentMinute());

                simpleDateFormatDataBase.setTimeZone(c.getTimeZone());

                String inicio, fim;

                if (type == 0) {
                    inicio = simpleDateFormatDataBase.format(c.getTime());
                    fim = dataFim;
                } else if (type == 1) {
                    inicio = dataInicio;
                    fim = simpleDateFormatDataBase.format(c.getTime());
                } else {
                    inicio = simpleDateFormatDataBase.format(c.getTime());
                    // While the duration label still shows the choose-duration prompt, no duration
                    // has been picked, so the current end is kept. Otherwise the end is the new
                    // start plus duracao.
                    if (textViewDuration.getText().toString().equals(getString(R.string.choose_duration))) {
                        fim = dataFim;
                    } else {
                        c.add(Calendar.MINUTE, duracao);
                        fim = simpleDateFormatDataBase.format(c.getTime());
                    }
                }
                Date dataInicioDate, dataFimDate;
                try {
                    dataInicioDate = simpleDateFormatDataBase.parse(inicio);
                    dataFimDate = simpleDateFormatDataBase.parse(fim);
                    // For example, start 10:00 with end 11:30 passes and sets duracao to 90. Start
                    // 11:30 with end 10:00 shows a warning and leaves the window unchanged.
                    if (dataInicioDate.before(dataFimDate)) {

                        dataInicio = inicio;
                        dataFim = fim;
                        // Editing one bound on its own breaks the link to a picked duration, so
                        // the label goes back to the prompt.
                        if (type == 0 || type == 1)
                            textViewDuration.setText(getString(R.string.choose_duration));

                        updateTimeStrings();

                        long diff = dataFimDate.getTime() - dataInicioDate.getTime();

                        duracao = (int) (diff / (60 * 1000));

                    } else {
                        alertDialog.dismiss();
                        showAlertDialogMessage(getString(R.string.warning), getString(R.string.VirtualGymPTListOfReservationsActivity_9), false);
                        return;
                    }
                } catch (ParseException e) {
                }

                filterReserves();
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    // Counts pending suggestions in the full day list that overlap aux, leaving out aux itself by
    // id. Overlap is strict: 10:00–10:30 and 10:30–11:00 only touch and do not count, while
    // identical intervals do.
    public Integer countNumberOfConcorrentReserves(Reservation aux){
        Calendar start = Calendar.getInstance();
        start.setTime(aux.start.getTime());
        Calendar end = Calendar.getInstance();
        end.setTime(aux.end.getTime());
        Integer numberOfConcorrent = 0;
        for (Reservation t : reservations)
        {
            boolean conflicts = false;

            Calendar tStart = t.start;
            Calendar tEnd = t.end;

            if ((tStart.before(start) && tEnd.after(start)) || (tStart.before(end) && tEnd.after(end)) || (start.before(tStart) && end.after(tStart)) || (start.before(tEnd) && end.after(tEnd)) || (tStart.equals(start) && tEnd.equals(end)))
                conflicts = true;

            if (conflicts && aux.idReservation != t.idReservation && t.state == 2)
                numberOfConcorrent++;
        }
        return numberOfConcorrent;
    }

    // Sets the window to the reservation's own start and length, then refilters, so the list shows
    // just the suggestions competing with it. With null, the reservation stored by the last
    // confirm tap is used.
    public void filterReservesConcorrent (Reservation aux) {
        if (aux == null)
            aux = reservationSelectedToConfirm;

        long diff = aux.end.getTime().getTime() - aux.start.getTime().getTime();

        // Minutes between start and end; for example, 09:00 to 09:45 gives 45.
        duracao = (int) (diff / (60 * 1000));

        dataInicio = simpleDateFormatDataBase.format(aux.start.getTime());
        dataFim = simpleDateFormatDataBase.format(aux.end.getTime());
        updateTimeStrings();

        filterReserves();
    }

    // Rebuilds reservations with pending first, then accepted, then rejected, each group sorted by
    // registration time. The static lists themselves are sorted in place.
    public void sortByRegist(){
        reservations = new ArrayList<>();

        if (VirtualGymCheckPtAvailability.pendingReservations != null){
            Collections.sort(VirtualGymCheckPtAvailability.pendingReservations, Reservation.orderByRegist);
            reservations.addAll(VirtualGymCheckPtAvailability.pendingReservations);
        }

        if (VirtualGymCheckPtAvailability.acceptedReservations != null){
            Collections.sort(VirtualGymCheckPtAvailability.acceptedReservations, Reservation.orderByRegist);
            reservations.addAll(VirtualGymCheckPtAvailability.acceptedReservations);
        }
        if (VirtualGymCheckPtAvailability.rejectedReservations != null){
            Collections.sort(VirtualGymCheckPtAvailability.rejectedReservations, Reservation.orderByRegist);
            reservations.addAll(VirtualGymCheckPtAvailability.rejectedReservations);
        }
    }

    // Rebuilds reservations grouped by state, with accepted first, then pending, then rejected,
    // each group sorted by start time in place.
    public void sortByStart(){
        reservations = new ArrayList<>();
        if (VirtualGymCheckPtAvailability.pendingReservations != null){
            Collections.sort(VirtualGymCheckPtAvailability.acceptedReservations, Reservation.orderByStart);
            reservations.addAll(VirtualGymCheckPtAvailability.acceptedReservations);
        }
        if (VirtualGymCheckPtAvailability.acceptedReservations != null){
            Collections.sort(VirtualGymCheckPtAvailability.pendingReservations, Reservation.orderByStart);
            reservations.addAll(VirtualGymCheckPtAvailability.pendingReservations);
        }
        if (VirtualGymCheckPtAvailability.rejectedReservations != null){
            Collections.sort(VirtualGymCheckPtAvailability.rejectedReservations, Reservation.orderByStart);
            reservations.addAll(VirtualGymCheckPtAvailability.rejectedReservations);
        }
    }

    // Rebuilds reservationsFiltered from the sorted day list. It keeps reservations that overlap
    // the window, pass the tab's state rule and have an enabled duration filter, then updates the
    // bulk cancel button and the list.
    private void filterReserves(){
        boolean createAdapter = false;
        if (reservationsFiltered == null)
        {
            reservationsFiltered = new ArrayList<>();
            createAdapter = true;
        }
        else
        {
            reservationsFiltered.clear();
        }

        if(orderByStart)
            sortByStart();
        else
            sortByRegist();

        //DATA SELECIONADA
        Date date = null;
        try
        {
            date = simpleDateFormatDataBase.parse(dataInicio);
        }
        catch (ParseException e)
        {
        }

        Calendar firstStart = Calendar.getInstance();
        firstStart.setTime(date);

        Calendar firstEnd = Calendar.getInstance();
        firstEnd.setTime(date);
        firstEnd.add(Calendar.MINUTE, duracao);

        for (Reservation r : reservations)
        {
            boolean fitsTime, fitsType, fitsHour;

            Calendar secondStart = r.start;
            Calendar secondEnd = r.end;

            // Uses the same strict overlap rule as countNumberOfConcorrentReserves. For example, a
            // 10:00–10:45 window keeps 10:30–11:00, which starts before the window ends and ends
            // after it, but drops 10:45–11:15, which only touches the end.
            if ((secondStart.before(firstStart) && secondEnd.after(firstStart)) || (secondStart.before(firstEnd) && secondEnd.after(firstEnd)) || (firstStart.before(secondStart) && firstEnd.after(secondStart)) || (firstStart.before(secondEnd) && firstEnd.after(secondEnd)) || (secondStart.getTime().equals(firstStart.getTime()) && secondEnd.getTime().equals(firstEnd.getTime())))
                fitsTime = true;
            else
                fitsTime = false;

            // On the first tab, the reservation's state needs a Filter whose block flag is true; a
            // state with no Filter is always hidden.
            if(selectedTab.equals("tag1")){
                if (fitsTime && stateFilters.get(r.state) != null && stateFilters.get(r.state).block)
                    fitsType = true;
                else
                    fitsType = false;
            }else if(selectedTab.equals("tag2")){
                if (fitsTime && r.state == 1)
                    fitsType = true;
                else
                    fitsType = false;
            }else{
                fitsType = fitsTime;
            }

            // The duration rule applies on both tabs: a reservation is shown only when its
            // idRelacaoTipoTarefaDuracao maps to a Filter with block set to true.
            if (fitsType && durationFilters.get(r.idRelacaoTipoTarefaDuracao) != null && durationFilters.get(r.idRelacaoTipoTarefaDuracao).block)
                fitsHour = true;
            else
                fitsHour = false;

            if (fitsHour)
                reservationsFiltered.add(r);
        }

        int count = 0;
        for(Reservation res : reservationsFiltered)
            if(res.state == 2)
                count++;

        // INVISIBLE rather than GONE keeps the button's space in the layout.
        if(count == 0)
            buttonCancel.setVisibility(View.INVISIBLE);
        else
            buttonCancel.setVisibility(View.VISIBLE);

        // The adapter is created once. After that, notifyDataSetChanged is enough, because the
        // adapter reads this same reservationsFiltered instance.
        if (createAdapter)
        {
            customAdapter = new CustomAdapter();
            listViewPTReservations.setAdapter(customAdapter);
        }
        else
        {
            customAdapter.notifyDataSetChanged();
        }
    }

    // Caches the row views of list_pt_reservations_item so recycled rows skip findViewById.
    class ViewHolder
    {
        TextView textViewName;
        TextView textViewHour;
        TextView textViewNumber;
        TextView textViewDate;
        TextView textViewDuration;
        TextView textViewStateDesc;
        TextView textViewObs;
        Button imageButtonConfirm;
        Button imageButtonCancel;
        Button imageButtonSendNotification;
        Button imageButtonViewTask;
        LinearLayout linearLayoutimageButtonConfirm;
        LinearLayout linearLayoutimageButtonSendNotification;
        LinearLayout linearLayoutimageButtonCancel;
        LinearLayout linearLayoutimageButtonViewTask;
        ImageView imageViewDur;
        View videoState;

        ViewHolder(View v)
        {

            textViewStateDesc = (TextView) v.findViewById(R.id.textViewStateDesc);
            textViewName = (TextView) v.findViewById(R.id.textViewName);
            textViewHour = (TextView) v.findViewById(R.id.textViewHour);
            textViewNumber = (TextView) v.findViewById(R.id.textViewNumber);
            textViewDate = (TextView) v.findViewById(R.id.textViewDate);
            textViewDuration = (TextView) v.findViewById(R.id.textViewDuration);
            videoState = v.findViewById(R.id.videoState);
            imageButtonConfirm = (Button) v.findViewById(R.id.imageButtonConfirm);
            imageButtonCancel = (Button) v.findViewById(R.id.imageButtonCancel);
            textViewObs = (TextView) v.findViewById(R.id.textViewObs);
            imageButtonSendNotification = (Button) v.findViewById(R.id.imageButtonSendNotification);
            linearLayoutimageButtonConfirm = (LinearLayout) v.findViewById(R.id.linearLayoutimageButtonConfirm);
            linearLayoutimageButtonSendNotification = (LinearLayout) v.findViewById(R.id.linearLayoutimageButtonSendNotification);
            linearLayoutimageButtonCancel = (LinearLayout) v.findViewById(R.id.linearLayoutimageButtonCancel);
            imageButtonViewTask = (Button) v.findViewById(R.id.imageButtonViewTask);
            linearLayoutimageButtonViewTask = (LinearLayout) v.findViewById(R.id.linearLayoutimageButtonViewTask);
            imageViewDur = (ImageView) v.findViewById(R.id.imageViewDur);

        }
    }

    // Reads reservationsFiltered live for its count and rows. getItem and getItemId are not used
    // for lookup and return fixed values.
    class CustomAdapter extends BaseAdapter{
        LayoutInflater layoutinflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount()
        {
            return reservationsFiltered.size();
        }

        @Override
        public Object getItem(int arg0)
        {
            return null;
        }

        @Override
        public long getItemId(int arg0)
        {
            return 0;
        }

        @Override
        public View getView(int arg0, View arg1, ViewGroup arg2)
        {
            // Recycled rows keep their holder in the tag. config1 and config2 therefore reset
            // every visibility and listener they touch, or a row would show controls from the
            // reservation it held before.
            View listView = arg1;
            ViewHolder listViewHolder = null;

            if (listView == null)
            {
                listView = layoutinflater.inflate(R.layout.list_pt_reservations_item, arg2, false);
                listViewHolder = new ViewHolder(listView);
                listView.setTag(listViewHolder);
            }
            else
            {
                listViewHolder = (ViewHolder) listView.getTag();
            }

            final Reservation item = reservationsFiltered.get(arg0);

            // A tab other than these two returns the row unchanged.
            if(selectedTab.equals("tag1"))
                config1(listView, listViewHolder, item);
            else if(selectedTab.equals("tag2"))
                config2(listView, listViewHolder, item);

            return listView;
        }


        /**
         * Shows the notification button only if the client has at least one channel: the app flag
         * "1", a non-empty email or a non-empty phone number. With none, the button is hidden and
         * its listener removed.
         */
        private void commonConfig(View listView, ViewHolder listViewHolder, final Reservation item){
            int option = 0;
            if(item.hasApp.equals("1"))
                option++;
            if(!item.email.equals(""))
                option++;
            if(!item.numeroTelemovel.equals(""))
                option++;

            if(option == 0){
                listViewHolder.linearLayoutimageButtonSendNotification.setVisibility(View.INVISIBLE);
                listViewHolder.linearLayoutimageButtonSendNotification.setOnClickListener(null);

            }
            else{
                listViewHolder.linearLayoutimageButtonSendNotification.setVisibility(View.VISIBLE);
                View.OnClickListener ocl = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NotificationsUtilites.chooseNotificationToSend(VirtualGymPTListOfReservationsActivity.this, item.email, item.numeroTelemovel, item.hasApp, item.fk_numSocio);
                    }
                };

                listViewHolder.linearLayoutimageButtonSendNotification.setOnClickListener(ocl);
                listViewHolder.imageButtonSendNotification.setOnClickListener(ocl);


                LayoutUtilities.setLeftDrawable(getApplicationContext(), listViewHolder.imageButtonSendNotification, R.drawable.envelope_aberto, dp2px(13));

            }
        }

        /**
         * Fills a first-tab row with the state colour dot and label from the matching state
         * Filter, plus name, client number, time range, duration and registration time. Confirm
         * and cancel actions appear only on pending rows.
         */
        private void config1(View listView, ViewHolder listViewHolder, final Reservation item){

            for(VirtualGymCheckPtAvailability.Filter filter : VirtualGymCheckPtAvailability.states){
                if(filter.idFiltro == item.state){
                    listViewHolder.textViewStateDesc.setText(filter.descString);

                    // Components are trimmed; a parse failure falls back to a fixed green.
                    String[] rgb =  filter.descColor.replace("rgb(", "").replace(")", "").split(",");
                    try{
                        int r = Integer.parseInt(rgb[0].trim());
                        int g = Integer.parseInt(rgb[1].trim());
                        int b = Integer.parseInt(rgb[2].trim());

                        listViewHolder.videoState.setBackground(VirtualGymPTListOfReservationsActivity.drawCircle(Color.rgb(r, g, b), Color.rgb(r, g, b)));

                    }catch (Exception e){
                        listViewHolder.videoState.setBackground(VirtualGymPTListOfReservationsActivity.drawCircle(Color.rgb(141, 198, 63), Color.rgb(141, 198, 63)));

                    }

                }
            }

            String nomeAux = "";
            // Shows only the first and last words of the name. Three words become "first last",
            // one word stays as it is, and an empty name gives empty text.
            String[] nomeArray = item.nome.split(" ");
            if(nomeArray.length != 0){
                nomeAux += nomeArray[0];
                if(nomeArray.length != 1)
                    nomeAux += " " + nomeArray[nomeArray.length - 1];
            }

            listViewHolder.textViewName.setText(nomeAux);
            listViewHolder.textViewNumber.setText(getString(R.string.client_number) + " " + item.fk_numSocio);
            listViewHolder.textViewHour.setText(simpleDateFormatHour.format(item.start.getTime()) + " - " + simpleDateFormatHour.format(item.end.getTime()));
            listViewHolder.textViewDuration.setText(String.valueOf(item.duration) + " min.");

            String data =  simpleDateFormatDisplay2.format(item.regist.getTime());
            listViewHolder.textViewDate.setText(String.format(getString(R.string.registado_em), data));
            listViewHolder.imageViewDur.setImageResource(R.drawable.duracao);

            listViewHolder.linearLayoutimageButtonViewTask.setVisibility(View.GONE);
            listViewHolder.linearLayoutimageButtonViewTask.setOnClickListener(null);

            if (item.state == 2)
            {
                listViewHolder.linearLayoutimageButtonConfirm.setVisibility(View.VISIBLE);
                LayoutUtilities.setLeftDrawable(getApplicationContext(), listViewHolder.imageButtonConfirm, R.drawable.visto, dp2px(10));
                View.OnClickListener ocl = new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Overlap is checked against pending suggestions of the whole day; with
                        // none, the confirm runs at once without a prompt.
                        reservationSelectedToConfirm = item;

                        numberOfConcorrent = countNumberOfConcorrentReserves(item);
                        idPreReservasPTToConfirm = item.idReservation;
                        if (numberOfConcorrent == 0)
                            confirmReserve();
                        else
                            showConfirmDialogMessage(getString(R.string.warning), String.format(getString(R.string.VirtualGymPTListOfReservationsActivity_11), numberOfConcorrent), 0);
                    }
                };

                listViewHolder.linearLayoutimageButtonConfirm.setOnClickListener(ocl);
                listViewHolder.imageButtonConfirm.setOnClickListener(ocl);


                listViewHolder.linearLayoutimageButtonCancel.setVisibility(View.VISIBLE);
                LayoutUtilities.setLeftDrawable(getApplicationContext(), listViewHolder.imageButtonCancel, R.drawable.fechar, dp2px(10));
                View.OnClickListener ocl2 = new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        reservationSelectedToCancel = item;
                        showCancelDialogMessage(getString(R.string.warning), getString(R.string.cancel_dialog_warning), reservationSelectedToCancel);
                    }
                };

                listViewHolder.linearLayoutimageButtonCancel.setOnClickListener(ocl2);
                listViewHolder.imageButtonCancel.setOnClickListener(ocl2);

            }
            else
            {

                listViewHolder.linearLayoutimageButtonConfirm.setVisibility(View.GONE);
                listViewHolder.linearLayoutimageButtonConfirm.setOnClickListener(null);

                listViewHolder.linearLayoutimageButtonCancel.setVisibility(View.GONE);
                listViewHolder.linearLayoutimageButtonCancel.setOnClickListener(null);

            }

            LayoutUtilities.setLeftDrawable(getApplicationContext(), listViewHolder.textViewObs, R.drawable.view_white_2, dp2px(13));
            // The observations link is shown only when obs exists. Its listener is still set on
            // every row and shows obs in a dialog.
            if(item.obs != null)
                listViewHolder.textViewObs.setVisibility(View.VISIBLE);
            else
                listViewHolder.textViewObs.setVisibility(View.GONE);

            listViewHolder.textViewObs.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(VirtualGymPTListOfReservationsActivity.this);
                    alertDialog.setMessage(item.obs);
                    alertDialog.setCancelable(true);
                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.create().show();
                }
            });

            commonConfig(listView, listViewHolder, item);

        }

        /**
         * Fills a second-tab row from the linked task: status text, task date and time, the
         * suggestion's range in the date line, a colour dot from corTarefa, and a view-task button
         * that opens showDialog. Confirm, cancel and observations are hidden.
         */
        private void config2(View listView, ViewHolder listViewHolder, final Reservation item){

            listViewHolder.textViewStateDesc.setText(item.estadoTarefa);


            String nomeAux = "";
            String[] nomeArray = item.nome.split(" ");
            if(nomeArray.length != 0){
                nomeAux += nomeArray[0];
                if(nomeArray.length != 1)
                    nomeAux += " " + nomeArray[nomeArray.length - 1];
            }

            listViewHolder.textViewName.setText(nomeAux);
            listViewHolder.textViewNumber.setText("Sócio nº: " + item.fk_numSocio);
            // data_tarefa in yyyy-MM-dd form is shown as dd-MM-yyyy, and hora_tarefa below is
            // shortened to HH:mm. If either fails to parse, its raw text is shown.
            try {
                Date data_tarefaDate = simpleDateFormatDataBaseDate.parse(item.data_tarefa);
                listViewHolder.textViewHour.setText(simpleDateFormatDay.format(data_tarefaDate));
            } catch (Exception ex){
                listViewHolder.textViewHour.setText(item.data_tarefa);
            }

            try {
                Date hora_tarefaDate = simpleDateFormatDataBaseHour.parse(item.hora_tarefa);
                listViewHolder.textViewDuration.setText(simpleDateFormatHour.format(hora_tarefaDate));
            } catch (Exception ex){
                listViewHolder.textViewDuration.setText(item.hora_tarefa);
            }



            listViewHolder.textViewDate.setText(String.format(getString(R.string.VirtualGymPTListOfReservationsActivity_13), simpleDateFormatHour.format(item.start.getTime()), simpleDateFormatHour.format(item.end.getTime())));

            listViewHolder.imageViewDur.setImageResource(R.drawable.text_field_icon_calendar_menu);

            String[] rgb =  item.corTarefa.replace("rgb(", "").replace(")", "").split(",");
            try{
                int r = Integer.parseInt(rgb[0].trim());
                int g = Integer.parseInt(rgb[1].trim());
                int b = Integer.parseInt(rgb[2].trim());

                listViewHolder.videoState.setBackground(VirtualGymPTListOfReservationsActivity.drawCircle(Color.rgb(r, g, b), Color.rgb(r, g, b)));

            }catch (Exception e){
                listViewHolder.videoState.setBackground(VirtualGymPTListOfReservationsActivity.drawCircle(Color.rgb(141, 198, 63), Color.rgb(141, 198, 63)));

            }
            listViewHolder.linearLayoutimageButtonConfirm.setVisibility(View.GONE);
            listViewHolder.linearLayoutimageButtonConfirm.setOnClickListener(null);

            listViewHolder.linearLayoutimageButtonCancel.setVisibility(View.GONE);
            listViewHolder.linearLayoutimageButtonCancel.setOnClickListener(null);

            listViewHolder.linearLayoutimageButtonViewTask.setVisibility(View.VISIBLE);
            LayoutUtilities.setLeftDrawable(getApplicationContext(), listViewHolder.imageButtonViewTask, R.drawable.see_tarefas, dp2px(13));
            View.OnClickListener ocl = new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showDialog(VirtualGymPTListOfReservationsActivity.this, item);
                }
            };

            listViewHolder.linearLayoutimageButtonViewTask.setOnClickListener(ocl);
            listViewHolder.imageButtonViewTask.setOnClickListener(ocl);

            LayoutUtilities.setLeftDrawable(getApplicationContext(), listViewHolder.textViewObs, R.drawable.view_white_2, dp2px(13));
            listViewHolder.textViewObs.setVisibility(View.GONE);

            commonConfig(listView, listViewHolder, item);

        }
    }

    // One page button in the filter dialog's grid. Type 1 shows filterList as checkboxes, while
    // types 2 and 3 show the time picker on the start or end of the window. selected marks the
    // page being shown.
    public class FilterOptionButton {
        String desc;
        Boolean selected;
        List<VirtualGymCheckPtAvailability.Filter> filterList;
        int type = 1;
        int datetype = 1;

        FilterOptionButton (String aDesc, Boolean aSelected, List<VirtualGymCheckPtAvailability.Filter> aFilterList, int atype) {
            desc = aDesc;
            selected = aSelected;
            filterList = aFilterList;
            type = atype;
        }
    }

    // Draws the grid of filter pages; the selected page is bold and disabled. Tapping another page
    // selects it by description and switches the current tab's FilterBlock to that page.
    public class CustomGridAdapter extends BaseAdapter
    {
        private Context context;
        private List<FilterOptionButton> listItem;

        private LayoutInflater layoutinflater;

        public CustomGridAdapter(Context context, List<FilterOptionButton> listItem)
        {
            this.context = context;
            this.listItem = listItem;
            layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            return listItem.size();
        }

        @Override
        public Object getItem(int arg0)
        {
            return arg0;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View gridView = convertView;

            final FilterOptionButton item = listItem.get(position);

            ViewHolder listViewHolder = null;
            if (gridView == null)
            {
                listViewHolder = new ViewHolder();
                gridView = layoutinflater.inflate(R.layout.list_item_block_buttons, parent, false);
                listViewHolder.buttonGridView = (Button) gridView.findViewById(R.id.buttonGridView);

                gridView.setTag(listViewHolder);
            }
            else
            {
                listViewHolder = (ViewHolder) gridView.getTag();
            }

            listViewHolder.buttonGridView.setText(item.desc);

            if (item.selected)
            {
                listViewHolder.buttonGridView.setTextColor(getResources().getColor(R.color.whiteColorLetters));
                listViewHolder.buttonGridView.setTypeface(null, Typeface.BOLD);
                listViewHolder.buttonGridView.setEnabled(false);
            }
            else
            {
                listViewHolder.buttonGridView.setTextColor(getResources().getColor(R.color.lightGrey));
                listViewHolder.buttonGridView.setTypeface(null, Typeface.NORMAL);
                listViewHolder.buttonGridView.setEnabled(true);
            }

            listViewHolder.buttonGridView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    List<VirtualGymCheckPtAvailability.Filter> aFilterList = null;
                    int type = 1;
                    for (FilterOptionButton aux : listItem)
                    {
                        // Matching is by desc text, so two buttons with the same description would
                        // both be selected.
                        if (aux.desc.equals(item.desc))
                        {
                            aux.selected = true;
                            currentFilter = aux.desc;

                            type = aux.type;
                            aFilterList = aux.filterList;
                        }
                        else
                        {
                            aux.selected = false;
                        }
                    }
                    // This assumes the current tab's FilterBlock exists, which holds because this
                    // grid is shown inside that block's dialog.
                    if(selectedTab.equals("tag1"))
                        filter1.changeType(type, aFilterList);
                    else if(selectedTab.equals("tag2"))
                        filter2.changeType(type, aFilterList);

                    CustomGridAdapter.this.notifyDataSetChanged();
                }
            });

            return gridView;
        }

        /*private view holder class*/
        class ViewHolder
        {
            Button buttonGridView;
        }
    }

    // Lists filters with checkboxes. Each checkbox shows the pending newValue if one is set,
    // otherwise the committed block flag. Toggling writes only newValue, which FilterBlock.confirm
    // commits and cancel discards.
    public class CustomListFilterAdapter extends BaseAdapter
    {
        private Context context;
        private List<VirtualGymCheckPtAvailability.Filter> listItem;

        private LayoutInflater layoutinflater;

        public CustomListFilterAdapter(Context context, List<VirtualGymCheckPtAvailability.Filter> listItem)
        {
            this.context = context;
            this.listItem = listItem;
            layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            return listItem.size();
        }

        @Override
        public Object getItem(int arg0)
        {
            return arg0;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View listView = convertView;

            final VirtualGymCheckPtAvailability.Filter item = listItem.get(position);

            final ViewHolder listViewHolder;
            // A new row is inflated on every call and convertView is ignored, so each checkbox
            // listener is bound to its own fresh row.
            listViewHolder = new ViewHolder();

            listView = layoutinflater.inflate(R.layout.list_item_block_list, parent, false);

            listViewHolder.checkBoxSelect = (CheckBox) listView.findViewById(R.id.checkBoxSelect);
            listViewHolder.textViewBlockDesc = (TextView) listView.findViewById(R.id.textViewBlockDesc);

            listViewHolder.textViewBlockDesc.setText(item.descString);

            if (item.newValue == null)
            {
                if (item.block){
                    listViewHolder.checkBoxSelect.setChecked(true);
                }else
                    listViewHolder.checkBoxSelect.setChecked(false);
            }
            else
            {
                if (item.newValue){
                    listViewHolder.checkBoxSelect.setChecked(true);
                }else {
                    listViewHolder.checkBoxSelect.setChecked(false);
                }
            }

            // Tapping anywhere on the row toggles the checkbox, which records newValue through the
            // listener below.
            listView.setOnClickListener(new OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    if (listViewHolder.checkBoxSelect.isChecked())
                    {
                        listViewHolder.checkBoxSelect.setChecked(false);
                    }
                    else
                    {
                        listViewHolder.checkBoxSelect.setChecked(true);
                    }
                }
            });

            listViewHolder.checkBoxSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    item.newValue = isChecked;
                }
            });

            return listView;
        }

        class ViewHolder
        {
            TextView textViewBlockDesc;
            CheckBox checkBoxSelect;
        }
    }

    // The filter dialog of one tab: a grid of pages on top, and below it either a checkbox list of
    // filters or a time picker. Time changes apply to the window at once, while checkbox changes
    // wait for Confirm.
    private class FilterBlock
    {
        TextView textViewSelectAll;
        CheckBox checkBoxSelectAll;
        LinearLayout linearLayoutSelectAll;
        LinearLayout linearLayoutDateFilter;
        LinearLayout linearLayoutBlock;
        ListView listViewBlock;
        GridView gridView;
        CustomListFilterAdapter customListAdapter;
        TimePicker timePicker;
        android.support.v7.app.AlertDialog dialog;
        View view;

        public FilterBlock()
        {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;

            android.support.v7.app.AlertDialog.Builder builderSingle = new android.support.v7.app.AlertDialog.Builder(VirtualGymPTListOfReservationsActivity.this);
            LayoutInflater inflater = LayoutInflater.from(VirtualGymPTListOfReservationsActivity.this);
            View view = inflater.inflate(R.layout.disp_filter, null);
            gridView = (GridView) view.findViewById(R.id.gridViewBlock);
            listViewBlock = (ListView) view.findViewById(R.id.listViewBlock);
            checkBoxSelectAll = (CheckBox) view.findViewById(R.id.checkBoxSelectAll);
            textViewSelectAll = (TextView ) view.findViewById(R.id.textViewSelectAll);
            linearLayoutSelectAll = (LinearLayout ) view.findViewById(R.id.linearLayoutSelectAll);
            linearLayoutBlock = (LinearLayout ) view.findViewById(R.id.linearLayoutBlock);
            linearLayoutDateFilter = (LinearLayout ) view.findViewById(R.id.linearLayoutDateFilter);
            timePicker = (TimePicker ) view.findViewById(R.id.timePicker);
            this.view = view.findViewById(R.id.view);


            // The second tab leaves out the "Estados" page, because its list shows only state 1
            // whatever the state filters say.
            List<FilterOptionButton> filterOptionButtonList = new ArrayList<>();
            if (selectedTab.equals("tag1"))
            {
                    filterOptionButtonList.addAll(VirtualGymPTListOfReservationsActivity.this.filterOptionButtonList);

            }
            else if (selectedTab.equals("tag2"))
            {
                for (FilterOptionButton aux : VirtualGymPTListOfReservationsActivity.this.filterOptionButtonList)
                    if (!aux.desc.equals("Estados"))
                        filterOptionButtonList.add(aux);

            }
            gridView.setAdapter(new CustomGridAdapter(VirtualGymPTListOfReservationsActivity.this, filterOptionButtonList));

            // The dialog opens on the first page marked selected; with the default buttons that is
            // the start-time page.
            for (FilterOptionButton aux : filterOptionButtonList)
                if (aux.selected)
                {
                    changeType(aux.type, aux.filterList);
                    break;
                }

            // For example, on a screen 1920 px tall with density 2.0, dp2px(145) is 290, so the
            // content view gets 1630 px.
            LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) this.view.getLayoutParams();
            params2.height = height - dp2px(145);
            this.view.setLayoutParams(params2);

            builderSingle.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Confirm refreshes the header label from the window the picker may already
                    // have changed, commits pending checkbox choices, then refilters the list.
                    setDateFilterLabel();
                    confirm();
                    filterReserves();

                    dialog.dismiss();
                }
            });
            builderSingle.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Cancel drops pending checkbox choices only; times already changed with the
                    // picker stay in effect.
                    cancel();
                    dialog.dismiss();
                }
            });

            builderSingle.setView(view);

            dialog = builderSingle.create();
            dialog.getWindow().setLayout(width, height);

        }

        public void showFilter()
        {
            showFilter(false);
        }

        /**
         * With true, switches to the start-time page before showing, without changing which grid
         * button is marked selected.
         */
        public void showFilter(Boolean setInitialHour)
        {
            if (setInitialHour)
            {
                changeType(initialHourFilter.type, initialHourFilter.filterList);
            }

            dialog.show();

        }

        /**
         * Type 1 shows the checkbox list for filterList. Types 2 and 3 show the time picker on the
         * window's start or end, and a time change there rewrites the window at once.
         */
        public void changeType(final int type, List<VirtualGymCheckPtAvailability.Filter> filterList)
        {

            if (type == 1)
            {
                linearLayoutBlock.setVisibility(View.VISIBLE);
                linearLayoutDateFilter.setVisibility(View.GONE);

                setAdapter(filterList);
            }
            else
            {
                linearLayoutBlock.setVisibility(View.GONE);
                linearLayoutDateFilter.setVisibility(View.VISIBLE);

                // The old listener is removed first, so setting the picker's hour and minute below
                // does not rewrite the window.
                timePicker.setOnTimeChangedListener(null);

                String timePickerVal;

                if (type == 2)
                 {
                    timePickerVal = dataInicio;
                }
                else
                {
                    timePickerVal = dataFim;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
                {
                    timePicker.setHour(Integer.parseInt(timePickerVal.split(" ")[1].split(":")[0]));
                    timePicker.setMinute(Integer.parseInt(timePickerVal.split(" ")[1].split(":")[1]));
                }

                // The date parts come from the same bound the picker shows, so the chosen time
                // stays on that day.
                final int year = Integer.parseInt(timePickerVal.split(" ")[0].split("-")[0]);
                final int month = Integer.parseInt(timePickerVal.split(" ")[0].split("-")[1]);
                final int day = Integer.parseInt(timePickerVal.split(" ")[0].split("-")[2]);

                timePicker.setIs24HourView(true);

                timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

                    @Override
                    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

                        Calendar c = new GregorianCalendar(year, month-1, day, timePicker.getCurrentHour(), timePicker.getCurrentMinute());

                        simpleDateFormatDataBase.setTimeZone(c.getTimeZone());

                        String inicio = null, fim = null;

                        // Type 2 replaces the start and keeps the end; type 3 replaces the end and
                        // keeps the start. The new duration is the difference; for example, start
                        // 10:00 with the end moved to 11:15 gives 75.
                        if (type == 2) {
                            inicio = simpleDateFormatDataBase.format(c.getTime());
                            fim = dataFim;
                        } else if (type == 3) {
                            inicio = dataInicio;
                            fim = simpleDateFormatDataBase.format(c.getTime());
                        }

                        Date dataInicioDate, dataFimDate;
                        try
                        {
                            dataInicioDate = simpleDateFormatDataBase.parse(inicio);
                            dataFimDate = simpleDateFormatDataBase.parse(fim);
                            // As in the window's own picker, only a start before the end is kept;
                            // an end turned before the start leaves the window as it was.
                            if (dataInicioDate.before(dataFimDate)) {
                                dataInicio = inicio;
                                dataFim = fim;
                                updateTimeStrings();

                                long diff = dataFimDate.getTime() - dataInicioDate.getTime();

                                duracao = (int) (diff / (60 * 1000));
                            }


                        }
                        catch (ParseException e)
                        {
                        }
                    }
                });
            }

        }

        /**
         * Shows the given filters. The select-all box is checked, with the remove-all label, only
         * when every filter's committed block flag is true; pending choices are not counted.
         */
        public void setAdapter(List<VirtualGymCheckPtAvailability.Filter> aFilterList)
        {
            customListAdapter = new CustomListFilterAdapter(VirtualGymPTListOfReservationsActivity.this, aFilterList);
            listViewBlock.setAdapter(customListAdapter);
            Integer count = aFilterList.size();
            for (VirtualGymCheckPtAvailability.Filter b : aFilterList)
                if (b.block)
                    count = count - 1;

            if (count == 0)
            {
                checkBoxSelectAll.setChecked(true);
                textViewSelectAll.setText(R.string.remove_all);
            }
            else
            {
                checkBoxSelectAll.setChecked(false);
                textViewSelectAll.setText(R.string.select_all);
            }
        }

        /**
         * Copies each pending newValue into block and clears it, for both states and durations.
         * Filters without a pending value keep their flag.
         */
        public void confirm ()
        {
            for (VirtualGymCheckPtAvailability.Filter aux : VirtualGymCheckPtAvailability.states)
            {
                if (aux.newValue != null)
                {
                    if (aux.block != aux.newValue)
                        aux.block = aux.newValue;

                    aux.newValue = null;
                }
            }
            for (VirtualGymCheckPtAvailability.Filter aux : VirtualGymCheckPtAvailability.durations)
            {
                if (aux.newValue != null)
                {
                    if (aux.block != aux.newValue)
                        aux.block = aux.newValue;

                    aux.newValue = null;
                }
            }
        }

        /**
         * Clears every pending newValue, so the checkboxes show the committed flags the next time
         * the list is drawn.
         */
        public void cancel ()
        {
            for (VirtualGymCheckPtAvailability.Filter aux : VirtualGymCheckPtAvailability.states)
            {
                if (aux.newValue != null)
                {
                    aux.newValue = null;
                }
            }
            for (VirtualGymCheckPtAvailability.Filter aux : VirtualGymCheckPtAvailability.durations)
            {
                if (aux.newValue != null)
                {
                    aux.newValue = null;
                }
            }
        }

    }

    // Shows the window's HH:mm range in the header, and hides it if either bound fails to parse.
    // It also sets the filter icon's listener, which opens the current tab's dialog straight on
    // the start-time page.
    private void setDateFilterLabel()
    {
        try
        {
            //DATA SELECIONADA
            Date dataInicioDate = simpleDateFormatDataBase.parse(dataInicio);
            Date dataFimDate = simpleDateFormatDataBase.parse(dataFim);
            textViewDateFilterPreview.setText(simpleDateFormatHour.format(dataInicioDate) + " - " + simpleDateFormatHour.format(dataFimDate));

        }
        catch (ParseException e)
        {
            textViewDateFilterPreview.setVisibility(View.GONE);
        }

        imageViewShowFilter.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Boolean setInitialHour = true;

                if (selectedTab.equals("tag1"))
                {
                    if (filter1 == null)
                        filter1 = new FilterBlock();

                    filter1.showFilter(setInitialHour);
                }
                if (selectedTab.equals("tag2"))
                {
                    if (filter2 == null)
                        filter2 = new FilterBlock();

                    filter2.showFilter(setInitialHour);
                }

            }
        });
    }
}
