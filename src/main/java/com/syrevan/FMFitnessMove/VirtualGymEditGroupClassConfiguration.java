/*
 * Edits, clones, inactivates or creates a weekly group class, with class data, profile and
 * live-stream panels that a horizontal tab strip switches between. onCreate reads the class id,
 * date and clone flag from the intent, and getGroupClassesWeeklyCalendar posts one request whose
 * response fills the shared lists (activities, employees, studios, aggregators, profiles,
 * platforms, lives) and the selected indexes. Only after that do the four config methods wire the
 * panels, and every picker or field then writes back into those shared fields and sets one of
 * three change flags. Saving goes through saveData while edit is true and through createClass
 * otherwise, and each save posts JSON and closes the screen when the server reports success.
 */
package com.syrevan.FMFitnessMove;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.FMFitnessMove.library.Constants;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.CustomHorizontalTabsAdapter;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.ListaPlanoTreino;
import com.syrevan.FMFitnessMove.library.ProgressBuilder;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.tokenObserver.Subject;
import com.syrevan.FMFitnessMove.library.tokenObserver.TokenObserver;
import com.syrevan.FMFitnessMove.library.tokenObserver.AccessTokenUtilities;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so onTokenChange can react to token state changes, and TabsInterface so
 * the tab adapter built in configTabs, which receives this activity, can call action to switch the
 * visible panel.
 */
public class VirtualGymEditGroupClassConfiguration extends CustomAppCompatActivity implements TokenObserver, CustomHorizontalTabsAdapter.TabsInterface {

    /**
     * Preferences read before every request for the gym key, the employee number, the role and the
     * access token.
     */
    SharedPreferences prefs;
    /**
     * Blocking progress indicator shown before each network call and dismissed from the response
     * handlers.
     */
    ProgressBuilder progressDialog;

    View viewSeparator;
    RelativeLayout relativeLayoutMain;
    LinearLayout linearLayoutSave;
    View viewSeparatorLiveData;
    LinearLayout linearLayoutSaveLiveData;
    RecyclerView listViewFilterCategories;
    RelativeLayout relativeLayoutClassData;
    TextView editTextHora;
    TextView textListaDiretosLabel;
    TextView textListaDiretosTotal;
    EditText editTextDuracao;
    EditText editTextLotacaoMobile;
    EditText editTextLotacaoTotal;
    EditText editTextLotacaoLive;
    EditText editTextLotacaoObjectivo;
    TextView buttonStudio;
    TextView buttonSaveClassData;
    RelativeLayout relativeLayoutProfileData;
    TextView buttonAgregadorProfile;
    RecyclerView recyclerViewProfiles;
    TextView buttonSaveProfileData;
    View viewSeparatorProfileData;
    LinearLayout linearLayoutSaveProfileData;
    View viewSeparatorProfileData2;
    RelativeLayout relativeLayoutLiveData;
    RecyclerView recyclerViewLive;
    TextView buttonPlatform;
    TextView buttonSaveLiveData;
    EditText editTextLink;
    ImageView imageViewAddLink;
    EditText editTextNewPlat;
    TextView buttonProf;
    TextView buttonProfOther;
    TextView buttonDay;
    TextView buttonActivity;
    LinearLayout linearLayoutActivity;
    LinearLayout linearLayoutDay;
    LinearLayout linearLayoutOtherProfs;

    /**
     * Lists rebuilt from each calendar response; the pickers show their descricao texts, and the
     * index fields below hold positions within these lists, not server ids.
     */
    ArrayList<Item> activities;
    ArrayList<Item> employees;
    ArrayList<Item> studios;
    ArrayList<Item> agregadores;
    ArrayList<Item> profiles;
    ArrayList<Item> platforms;
    /**
     * Created when the response carries liveStreams, else left empty by configLiveAdapter; addLink appends to it and the delete
     * icon in the live list removes from it in place.
     */
    ArrayList<Item> lives;
    ArrayList<Item> daysOfWeek;

    /**
     * Positions in activities and employees of the class's activity and main employee; when no
     * entry matches they keep their previous value, which is 0 on the first load.
     */
    int indexClass;
    int indexFunc;
    /**
     * Whole minutes between dataInicio and dataFim, worked out in configClassDataLayout and shown
     * as the duration field's text and hint.
     */
    int duracao;
    /**
     * Start and end as yyyy-MM-dd HH:mm:ss strings, taken from the returned class or from cal when
     * the response holds no single class.
     */
    String dataInicio, dataFim;
    /**
     * The capacity values seed the form fields; idFuncionariosAtividadesGrupoSemana above 0 means
     * a weekly instance already exists, which decides the request shape in saveData and in the
     * live save.
     */
    int lotacaoMobile, lotacaoTotal, lotacaoLive, lotacaoObjectivo, fk_idAtividadeGrupo, idFuncionariosAtividadesGrupoSemana;
    /**
     * After getGroupClassesWeeklyCalendar runs, this holds the Monday of the week of
     * data_atividade at midnight; createClass sends it as dataAplicacao.
     */
    Calendar cal;

    /**
     * Class id from the intent; the value "0" turns edit off in onCreate, which sends saves to
     * createClass.
     */
    String idFuncionariosAtividadesGrupo;
    String data_atividade;
    /**
     * Read from the intent; once data arrives it turns edit off, so the loaded class opens filled
     * in and is saved as a new class.
     */
    Boolean cloneClass;
    /**
     * Change flags for the class data, profile and live panels; if any is true, back and Up open
     * exitDialog instead of finishing straight away.
     */
    boolean hasDataChanges;
    boolean hasProfileChanges;
    boolean hasLiveChanges;
    /**
     * True when saving updates an existing class; false sends saves to createClass, shows the
     * activity and day pickers and leaves the live tab out of configTabs.
     */
    Boolean edit = true;

    /**
     * Reset to -1 when the exit dialog is cancelled.
     */
    int fromGoBackButton = -1;

    /**
     * Checked by onTokenChange when the token state is 1.
     */
    private Integer requestToReload = null;
    private Subject mAccessTokenUtilities;

    /**
     * Positions in employees (not employee ids) of the secondary employees; every save maps each
     * position back to employees.get(i).id.
     */
    ArrayList<Integer> otherIndexFunc = new ArrayList<>();
    /**
     * indexDayOfWeek runs from 0 for Monday to 6 for Sunday, matching the order of daysOfWeek; the
     * others are positions in studios, agregadores and platforms.
     */
    int indexDayOfWeek, indexStudio, indexAgregadores, indexPlatform;
    /**
     * Comma-separated profile ids of the loaded class, used to mark entries of profiles as
     * selected.
     */
    String perfis="";
    /**
     * Parsed start (d1) and end (d2); the time picker changes only d1, and every save derives the
     * end again as d1 plus getDuracao minutes, so d2 is only read when the duration is first
     * worked out.
     */
    Date d1 = null;
    Date d2 = null;

    /**
     * Timestamp format shared by parsing dataInicio and dataFim and by writing start and end into
     * requests; dateFormatHour shows only hour and minute in editTextHora.
     */
    SimpleDateFormat dateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat dateFormatHour = new SimpleDateFormat("HH:mm");


    /**
     * Returns this activity, for helpers and dialogs that take an Activity.
     */
    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Binds every view, resets the change flags and intent-backed fields, and installs the
     * keyboard and link listeners. onCreate calls it after setContentView, because findViewById
     * needs the inflated layout, and before reading the intent, so the intent values overwrite the
     * defaults set here.
     */
    private void importarAssets() {
        prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        progressDialog = new ProgressBuilder(getActivity(),
                getString(R.string.VirtualGymTaskEditorActivity_21));

        hasDataChanges=false;
        hasProfileChanges=false;
        hasLiveChanges=false;

        idFuncionariosAtividadesGrupo="";
        data_atividade = "";
        cloneClass=false;

        viewSeparator = findViewById(R.id.viewSeparator);
        relativeLayoutMain = findViewById(R.id.relativeLayoutMain);
        linearLayoutSave = findViewById(R.id.linearLayoutSave);
        viewSeparatorLiveData = findViewById(R.id.viewSeparatorLiveData);
        linearLayoutSaveLiveData = findViewById(R.id.linearLayoutSaveLiveData);
        listViewFilterCategories = findViewById(R.id.listViewFilterCategories);
        relativeLayoutClassData = findViewById(R.id.relativeLayoutClassData);
        buttonProf = findViewById(R.id.buttonProf);
        // Dropdown-style buttons get a right-hand arrow sized with dp2px, the hour field gets an
        // edit icon, and the save buttons further down get a left-hand icon.
        LayoutUtilities.setRightDrawable(this,buttonProf, R.drawable.down_branco, LayoutUtilities.dp2px(this, 15));
        buttonProfOther = findViewById(R.id.buttonProfOther);
        LayoutUtilities.setRightDrawable(this,buttonProfOther, R.drawable.down_branco, LayoutUtilities.dp2px(this, 15));
        editTextHora = findViewById(R.id.editTextHora);
        LayoutUtilities.setRightDrawable(this,editTextHora, R.drawable.edit_file_2, LayoutUtilities.dp2px(this, 24));
        textListaDiretosLabel = findViewById(R.id.textListaDiretosLabel);
        textListaDiretosTotal = findViewById(R.id.textListaDiretosTotal);
        editTextDuracao = findViewById(R.id.editTextDuracao);
        editTextLotacaoMobile = findViewById(R.id.editTextLotacaoMobile);
        editTextLotacaoTotal = findViewById(R.id.editTextLotacaoTotal);
        editTextLotacaoLive = findViewById(R.id.editTextLotacaoLive);
        editTextLotacaoObjectivo = findViewById(R.id.editTextLotacaoObjectivo);
        buttonStudio = findViewById(R.id.buttonStudio);
        LayoutUtilities.setRightDrawable(this,buttonStudio, R.drawable.down_branco, LayoutUtilities.dp2px(this, 15));
        buttonSaveClassData = findViewById(R.id.buttonSaveClassData);
        LayoutUtilities.setLeftDrawable(this,buttonSaveClassData, R.drawable.guardar_18, LayoutUtilities.dp2px(this, 12));
        relativeLayoutProfileData = findViewById(R.id.relativeLayoutProfileData);
        buttonAgregadorProfile = findViewById(R.id.buttonAgregadorProfile);
        recyclerViewProfiles = findViewById(R.id.recyclerViewProfiles);
        buttonSaveProfileData = findViewById(R.id.buttonSaveProfileData);
        LayoutUtilities.setLeftDrawable(this,buttonSaveProfileData, R.drawable.guardar_18, LayoutUtilities.dp2px(this, 12));
        viewSeparatorProfileData = findViewById(R.id.viewSeparatorProfileData);
        linearLayoutSaveProfileData = findViewById(R.id.linearLayoutSaveProfileData);
        viewSeparatorProfileData2 = findViewById(R.id.viewSeparatorProfileData2);
        relativeLayoutLiveData = findViewById(R.id.relativeLayoutLiveData);
        recyclerViewLive = findViewById(R.id.recyclerViewLive);
        buttonPlatform = findViewById(R.id.buttonPlatform);
        LayoutUtilities.setRightDrawable(this,buttonPlatform, R.drawable.down_branco, LayoutUtilities.dp2px(this, 15));
        buttonSaveLiveData = findViewById(R.id.buttonSaveLiveData);
        LayoutUtilities.setLeftDrawable(this,buttonSaveLiveData, R.drawable.guardar_18, LayoutUtilities.dp2px(this, 12));
        editTextLink = findViewById(R.id.editTextLink);
        imageViewAddLink = findViewById(R.id.imageViewAddLink);
        editTextNewPlat = findViewById(R.id.editTextNewPlat);
        linearLayoutOtherProfs = findViewById(R.id.linearLayoutOtherProfs);
        linearLayoutActivity = findViewById(R.id.linearLayoutActivity);
        buttonActivity = findViewById(R.id.buttonActivity);
        LayoutUtilities.setRightDrawable(this,buttonActivity, R.drawable.down_branco, LayoutUtilities.dp2px(this, 15));
        linearLayoutDay = findViewById(R.id.linearLayoutDay);
        buttonDay = findViewById(R.id.buttonDay);
        LayoutUtilities.setRightDrawable(this,buttonDay, R.drawable.down_branco, LayoutUtilities.dp2px(this, 15));

        // Starts on the class data panel before the tabs exist, so the profile and live panels are
        // hidden while data loads.
        action(0);

        // Treats the keyboard as open when the part of the root view below the visible frame is
        // more than 15% of its height, e.g. a root of 2000 px with a visible bottom at 1500 gives
        // 500 > 300, and then hides the three save bars and their separators; they come back once
        // the gap drops to 15% or less.
        relativeLayoutMain.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        relativeLayoutMain.getWindowVisibleDisplayFrame(r);
                        int screenHeight = relativeLayoutMain.getRootView().getHeight();
                        double keypadHeight = screenHeight - r.bottom;
                        if (keypadHeight > screenHeight * 0.15) {
                            viewSeparator.setVisibility(View.GONE);
                            linearLayoutSave.setVisibility(View.GONE);
                            viewSeparatorLiveData.setVisibility(View.GONE);
                            linearLayoutSaveLiveData.setVisibility(View.GONE);
                            viewSeparatorProfileData.setVisibility(View.GONE);
                            linearLayoutSaveProfileData.setVisibility(View.GONE);
                        } else {
                            viewSeparator.setVisibility(View.VISIBLE);
                            linearLayoutSave.setVisibility(View.VISIBLE);
                            viewSeparatorLiveData.setVisibility(View.VISIBLE);
                            linearLayoutSaveLiveData.setVisibility(View.VISIBLE);
                            viewSeparatorProfileData.setVisibility(View.VISIBLE);
                            linearLayoutSaveProfileData.setVisibility(View.VISIBLE);
                        }
                    }
                });

        // The Done key of the link field adds the link just like the add icon; returning true
        // consumes Done, and other actions fall through to default handling.
        editTextLink.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    addLink();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_group_class);
        LayoutUtilities.correctRotation(this);

        importarAssets();
        // Without extras, idFuncionariosAtividadesGrupo and data_atividade keep the values from
        // importarAssets, and the date parse in getGroupClassesWeeklyCalendar then fails, so it
        // returns before any request is sent.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            idFuncionariosAtividadesGrupo = b.getString("idFuncionariosAtividadesGrupo");
            // The id "0" marks a class that doesn't exist yet, so edit goes false and every save
            // path creates a class instead of updating one.
            if(idFuncionariosAtividadesGrupo.equals("0")){
                edit = false;
            }
            data_atividade = b.getString("data_atividade");
            cloneClass = b.getBoolean("cloneClass", false);
        }
        try {
            getGroupClassesWeeklyCalendar();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.virtualGymgymreservationsblockdetails_4);
    }

    /**
     * Builds the tab list, adding the live tab only while editing, and gives the adapter this
     * activity as its TabsInterface; the positions 0, 1 and 2 are the ones action switches on.
     * invalidateOptionsMenu makes onCreateOptionsMenu run again so the inactivate and clone items
     * follow the current edit value.
     */
    private void configTabs() {

        ArrayList<CustomHorizontalTabsAdapter.TabItem> tabsList = new ArrayList<>();

        tabsList.add(new CustomHorizontalTabsAdapter.TabItem(getString(R.string.dados_da_aula), R.drawable.info_icon, R.drawable.info_icon_b4b4b4));
        tabsList.add(new CustomHorizontalTabsAdapter.TabItem(getString(R.string.perfis_da_aula), R.drawable.listas_branco, R.drawable.listas_branco_b4b4b4));
        if(edit){
            tabsList.add(new CustomHorizontalTabsAdapter.TabItem(getString(R.string.diretos_da_aula), R.drawable.live_class_white, R.drawable.live_class_b4b4b4));
        }

        LinearLayoutManager linearLayoutManagerAgregador = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        CustomHorizontalTabsAdapter adapter = new CustomHorizontalTabsAdapter(tabsList, this);
        listViewFilterCategories.setAdapter(adapter);
        listViewFilterCategories.setLayoutManager(linearLayoutManagerAgregador);

        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_group_class_menu, menu);
        menu.findItem(R.id.inativate_group_class).setVisible(edit);
        menu.findItem(R.id.clonar_aula).setVisible(edit);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Integer id = item.getItemId();
        if (id == android.R.id.home) {
            if(hasDataChanges || hasProfileChanges || hasLiveChanges){
                exitDialog();
            }
            else{
                finish();
            }
            return true;
        } else if(id == R.id.inativate_group_class){
            // The four lists are parallel, one entry per dialog button in order; the red confirm
            // button runs saveData(true), which inactivates the weekly instance or sends the class
            // with active 0, and then closes the dialog.
            final Dialog customDialog = LayoutUtilities.getCustomDialog(getActivity());
            ArrayList<String> textList = new ArrayList<>();
            ArrayList<Integer> backgroundList = new ArrayList<>();
            ArrayList<String> colorList = new ArrayList<>();
            ArrayList<View.OnClickListener> listenerList = new ArrayList<>();

            textList.add(getString(R.string.inativar));
            backgroundList.add(R.drawable.dialog_button_red_background);
            colorList.add("#ffffff");
            listenerList.add(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveData(true);
                    customDialog.dismiss();
                }
            });
            textList.add(getString(R.string.cancel));
            backgroundList.add(R.drawable.dialog_button_white_background);
            colorList.add("#121212");
            listenerList.add(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customDialog.dismiss();
                }
            });

            LayoutUtilities.showMessageDialog(LayoutInflater.from(getActivity()),
                    getActivity().getString(R.string.inativar_aula),
                    getString(R.string.inativar_aula_label), "#b4b4b4", textList, backgroundList, colorList, listenerList);

        } else if(id == R.id.clonar_aula){
            final Dialog customDialog = LayoutUtilities.getCustomDialog(getActivity());
            ArrayList<String> textList = new ArrayList<>();
            ArrayList<Integer> backgroundList = new ArrayList<>();
            ArrayList<String> colorList = new ArrayList<>();
            ArrayList<View.OnClickListener> listenerList = new ArrayList<>();

            textList.add(getString(R.string.clonar));
            backgroundList.add(R.drawable.dialog_button_green_background);
            colorList.add("#ffffff");
            listenerList.add(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cloning switches to create mode and rebuilds every panel from the values
                    // already loaded, so the live tab disappears, the activity and day pickers
                    // appear, and the next save calls createClass with the same data.
                    edit=false;
                    configTabs();
                    configClassDataLayout();
                    configProfileDataLayout();
                    configLiveDataLayout();
                    customDialog.dismiss();
                }
            });
            textList.add(getString(R.string.cancel));
            backgroundList.add(R.drawable.dialog_button_white_background);
            colorList.add("#121212");
            listenerList.add(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customDialog.dismiss();
                }
            });

            LayoutUtilities.showMessageDialog(LayoutInflater.from(getActivity()),
                    getActivity().getString(R.string.clonar_aula),
                    getString(R.string.clone_class_message), "#b4b4b4", textList, backgroundList, colorList, listenerList);

        }else if(id == R.id.save){
            // Same routing as the class data save button: update when editing, create otherwise.
            if(edit){
                saveData(false);
            }
            else{
                createClass();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if(hasDataChanges || hasProfileChanges || hasLiveChanges){
            exitDialog();
        }
        else{
            finish();
        }
        return;
    }

    /**
     * Negative button finishes without saving; the neutral button only closes the dialog and keeps
     * the screen open with its edits.
     */
    public void exitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.leave_without_save);
        builder.setMessage(R.string.leave_without_save_message);
        builder.setNegativeButton(R.string.exitdialog_1, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                fromGoBackButton = -1;
                dialog.dismiss();
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Loads the class and every list the screen needs in one request for the week that contains
     * data_atividade. It posts the Monday of that week with the gym, employee, role and class id;
     * on success it rebuilds all lists, resolves the selected indexes and calls the four config
     * methods. It runs when the screen opens and again after the profile and live saves succeed.
     */
    private void getGroupClassesWeeklyCalendar() throws JSONException {
        progressDialog.setMessage(getString(R.string.wait_please_label));
        progressDialog.showProgressDialog();

        // dateFormatInputDB parses data_atividade with no time part, so cal starts at midnight of
        // that day.
        SimpleDateFormat dateFormatInputDB = new SimpleDateFormat("yyyy-MM-dd");
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        cal = Calendar.getInstance();
        // With Monday as first day, setting DAY_OF_WEEK to MONDAY below moves to the Monday of the
        // same week, e.g. a Sunday goes back six days rather than forward one.
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        try {
            cal.setTime(dateFormatInputDB.parse(data_atividade));
        } catch (ParseException e) {
            return;
        }

        // Maps the weekday to 0 for Monday through 6 for Sunday, e.g. a Wednesday gives 2, the
        // same order in which daysOfWeek is filled.
        if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY){
            indexDayOfWeek=0;
        }
        else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY){
            indexDayOfWeek=1;
        }
        else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY){
            indexDayOfWeek=2;
        }
        else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY){
            indexDayOfWeek=3;
        }
        else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY){
            indexDayOfWeek=4;
        }
        else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY){
            indexDayOfWeek=5;
        }
        else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
            indexDayOfWeek=6;
        }

        // cal stays on this Monday afterwards; the default start and end below and createClass's
        // dataAplicacao both read it.
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataInicio", dateFormatInputDB.format(cal.getTime()));
        // The gym id is a two-step lookup: the string stored under ginasioActual is itself the
        // preference key that holds the id, and the same pattern repeats in every request of this
        // class.
        dataObj.put("fk_idGinasio", prefs.getString(prefs.getString("ginasioActual", ""), ""));
        dataObj.put("numFuncionario", prefs.getString("numFuncionario", ""));
        dataObj.put("role", prefs.getString("cod_cargo", ""));

        dataObj.put("idFuncionariosAtividadesGrupo", idFuncionariosAtividadesGrupo);
        dataObj.put("isMobile", 1);

        StringEntity entity = new StringEntity(dataObj.toString(), "UTF-8");

        // The access token is copied from preferences into RestClient.currentToken right before
        // each request in this class.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL,
                "apiGroupClassesCalendar.php?method=getGroupClassesWeeklyCalendar", entity, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        // If decoding fails, str stays empty, which makes the JSONObject
                        // constructor below throw and the catch show the no-communication dialog.
                        String str = "";
                        try {
                            str = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            try {
                                str = "";
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                                progressDialog.dismissProgressDialog();
                            }
                        }
                        try {
                            JSONObject jsonObj = new JSONObject(str);
                            // The success flag is read as a string and parsed, so a missing or
                            // non-numeric flag lands in the catch below; any value other than 1
                            // shows the server's title and message when both are present, and a
                            // generic message otherwise.
                            if (Integer.parseInt(jsonObj.getString("successGetGroupClassesWeeklyCalendar")) != 1) {
                                if(jsonObj.has("title") && jsonObj.has("message")){
                                    showAlertDialogMessage(jsonObj.getString("title"), jsonObj.getString("message"));
                                }
                                else {
                                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                                }
                            }
                            else {
                                ArrayList<Integer> listaids = new ArrayList<>();
                                // listaids collects the ids of secondary employees; num_func and
                                // fk_local stay 0 when no class is returned, so no employee or
                                // studio matches them further down.
                                int num_func = 0, fk_local = 0;

                                // Only an array with exactly one entry counts as an existing
                                // class; an empty array or several entries leave the form on the
                                // defaults set in the else branch.
                                if(jsonObj.has("getGroupClassesWeeklyCalendar") && jsonObj.getJSONArray("getGroupClassesWeeklyCalendar").length() == 1) {
                                    JSONObject curObj = jsonObj.getJSONArray("getGroupClassesWeeklyCalendar").getJSONObject(0);
                                    num_func = curObj.getInt("numFuncionario");

                                    dataInicio = curObj.getString("start");
                                    dataFim = curObj.getString("end");
                                    perfis = curObj.getString("perfis");
                                    lotacaoMobile = curObj.getInt("lotacaoPreReservas");
                                    lotacaoTotal = curObj.getInt("lotacaoTotal");
                                    lotacaoLive = curObj.getInt("lotacaoTotalOnline");
                                    lotacaoObjectivo = curObj.getInt("lotacaoObjetivo");
                                    fk_idAtividadeGrupo = curObj.getInt("fk_idAtividadeGrupo");
                                    idFuncionariosAtividadesGrupoSemana = curObj.getInt("idFuncionariosAtividadesGrupoSemana");

                                    JSONArray ids = new JSONArray();
                                    if (curObj.has("secondaryEmployees")) {
                                        ids = curObj.getJSONArray("secondaryEmployees");
                                    }
                                    for (int i1 = 0; i1 < ids.length(); i1++) {
                                        listaids.add(ids.getInt(i1));
                                    }
                                    fk_local = curObj.getInt("fk_idLocal");

                                    // lives is replaced only when liveStreams is present; each
                                    // stream becomes an Item whose descricao is the link, whose
                                    // group is its platform id and whose selected flag is true.
                                    if(curObj.has("liveStreams")){
                                        lives = new ArrayList<>();
                                        JSONArray getLivesStreams = new JSONArray();
                                        if (curObj.has("liveStreams")) {
                                            getLivesStreams = curObj.getJSONArray("liveStreams");
                                        }
                                        for(int i1 = 0; i1 < getLivesStreams.length(); i1++) {
                                            JSONObject curObjLive = getLivesStreams.getJSONObject(i1);
                                            Item tmpLive = new Item(curObjLive.getInt("idRelacaoFuncionariosAtividadesGrupoPlataformaStream"),
                                                    curObjLive.getString("link"),
                                                    curObjLive.getInt("fk_idPlataformasStream"), true);
                                            lives.add(tmpLive);
                                        }
                                    }
                                }
                                else {
                                    // With no single class, start and end both become Monday
                                    // 00:00:00 of the week, so the duration worked out later is 0.
                                    dataInicio = dateFormat.format(cal.getTime());
                                    dataFim = dateFormat.format(cal.getTime());
                                }

                                // The daysOfWeek ids are all 0; only the position matters, and it
                                // is stored as indexDayOfWeek.
                                daysOfWeek = new ArrayList<>();
                                daysOfWeek.add(new Item(0, getString(R.string.monday_ext)));
                                daysOfWeek.add(new Item(0, getString(R.string.tuesday_ext)));
                                daysOfWeek.add(new Item(0, getString(R.string.wednesday_ext)));
                                daysOfWeek.add(new Item(0, getString(R.string.thursday_ext)));
                                daysOfWeek.add(new Item(0, getString(R.string.friday_ext)));
                                daysOfWeek.add(new Item(0, getString(R.string.saturday_ext)));
                                daysOfWeek.add(new Item(0, getString(R.string.sunday_ext)));

                                // The class's fk_idAtividadeGrupo picks indexClass; with no match,
                                // or no class, indexClass keeps its earlier value.
                                activities = new ArrayList<>();
                                JSONArray getActivitiesList = new JSONArray();
                                if (jsonObj.has("getActivitiesList")) {
                                    getActivitiesList = jsonObj.getJSONArray("getActivitiesList");
                                }
                                for(int i1 = 0; i1 < getActivitiesList.length(); i1++) {
                                    JSONObject curObjActivity = getActivitiesList.getJSONObject(i1);
                                    Item tmpActivity = new Item(curObjActivity.getInt("id_AtividadesGrupo"), curObjActivity.getString("nomeAtividade"));
                                    activities.add(tmpActivity);
                                    if(curObjActivity.getInt("id_AtividadesGrupo") == fk_idAtividadeGrupo){
                                        indexClass = i1;
                                    }
                                }

                                // Employees come from the week's employee list, and the entry
                                // whose numFuncionario equals the class's main employee sets
                                // indexFunc.
                                employees = new ArrayList<>();
                                JSONArray getEmployeesList = new JSONArray();
                                if (jsonObj.has("getWeekEmployeesList")) {
                                    getEmployeesList = jsonObj.getJSONArray("getWeekEmployeesList");
                                }
                                for(int j1 = 0; j1 < getEmployeesList.length(); j1++) {
                                    JSONObject curObjFunc1 = getEmployeesList.getJSONObject(j1);
                                    Item tmpEmployee1 = new Item(curObjFunc1.getInt("numFuncionario"), curObjFunc1.getString("nickname"));
                                    employees.add(tmpEmployee1);
                                    if(curObjFunc1.getInt("numFuncionario") == num_func){
                                        indexFunc = j1;
                                    }
                                }

                                // Turns secondary employee ids into positions in employees,
                                // dropping ids with no matching employee; the positions are added
                                // to whatever otherIndexFunc already holds.
                                for(int j1 = 0; j1 < employees.size(); j1++){
                                    if(listaids.contains(employees.get(j1).id)){
                                        otherIndexFunc.add(j1);
                                    }
                                }

                                // Studios are matched on idLocalAtividades against the class's
                                // fk_idLocal to set indexStudio.
                                studios = new ArrayList<>();
                                JSONArray estudios = new JSONArray();
                                if (jsonObj.has("estudios")) {
                                    estudios = jsonObj.getJSONArray("estudios");
                                }
                                for(int j1 = 0; j1 < estudios.length(); j1++) {
                                    JSONObject estudio_obj = estudios.getJSONObject(j1);
                                    Item estudio = new Item(estudio_obj.getInt("idLocalAtividades"), estudio_obj.getString("descricao"));
                                    studios.add(estudio);
                                    if(estudio_obj.getInt("idLocalAtividades") == fk_local){
                                        indexStudio = j1;
                                    }
                                }

                                // Aggregators are listed in response order;
                                // configProfileDataLayout labels its button with the first one.
                                agregadores = new ArrayList<>();
                                JSONArray getAggregators = new JSONArray();
                                if (jsonObj.has("getAggregators")) {
                                    getAggregators = jsonObj.getJSONArray("getAggregators");
                                }
                                for(int j1 = 0; j1 < getAggregators.length(); j1++) {
                                    JSONObject curObj = getAggregators.getJSONObject(j1);
                                    Item tmpAgr = new Item(curObj.getInt("idAgrupadorPerfis"), curObj.getString("descricao"));
                                    agregadores.add(tmpAgr);
                                }

                                platforms = new ArrayList<>();
                                JSONArray getStreamingPlatforms = new JSONArray();
                                if (jsonObj.has("getStreamingPlatforms")) {
                                    getStreamingPlatforms = jsonObj.getJSONArray("getStreamingPlatforms");
                                }
                                for(int j1 = 0; j1 < getStreamingPlatforms.length(); j1++) {
                                    JSONObject curObj = getStreamingPlatforms.getJSONObject(j1);
                                    Item tmpPlat = new Item(curObj.getInt("idPlataformasStream"), curObj.getString("descricao"));
                                    platforms.add(tmpPlat);
                                }

                                // An extra platform entry with id 1000000 and the outro_label text
                                // is appended last; choosing it shows editTextNewPlat, and addLink
                                // then stores the typed platform name instead of a platform id.
                                platforms.add(new Item(1000000, getString(R.string.outro_label)));

                                // The class's profile ids split on commas, e.g. "3,7" marks
                                // profiles 3 and 7 as selected; with "3,x,7" the loop stops at x,
                                // so a profile with id 7 stays unselected.
                                String[] array_perfis = perfis.split(",");

                                profiles = new ArrayList<>();
                                JSONArray getAllGymProfiles = new JSONArray();
                                if (jsonObj.has("getAllGymProfiles")) {
                                    getAllGymProfiles = jsonObj.getJSONArray("getAllGymProfiles");
                                }
                                for(int j1 = 0; j1 < getAllGymProfiles.length(); j1++) {
                                    JSONObject curObj = getAllGymProfiles.getJSONObject(j1);

                                    boolean inside=false;
                                    // an id that cannot be parsed ends the search
                                    try{
                                        for(String value: array_perfis){
                                            if(Integer.parseInt(value)==curObj.getInt("idPerfis")){
                                                inside=true;
                                            }
                                        }
                                    }
                                    catch (Exception e){

                                    }

                                    // Each profile keeps its aggregator id as group, which
                                    // changeProfileAdapter filters on, and selected records
                                    // whether the class already had it.
                                    Item tmpAgr = new Item(curObj.getInt("idPerfis"), curObj.getString("descricao"), curObj.getInt("fk_idAgrupadorPerfis"), inside);
                                    profiles.add(tmpAgr);
                                }

                                // Clone requests switch to create mode only after the data has
                                // loaded, so the form opens filled in with the source class's
                                // values.
                                if(cloneClass){
                                    edit=false;
                                }

                                // Tabs and panels are set up only after every list exists, because
                                // each config method indexes into those lists.
                                configTabs();
                                configClassDataLayout();
                                configProfileDataLayout();
                                configLiveDataLayout();

                            }
                            progressDialog.dismissProgressDialog();
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                            progressDialog.dismissProgressDialog();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                        progressDialog.dismissProgressDialog();
                    }


                });

    }

    /**
     * Wires the live panel: the platform picker, the add-link icon and the live save button, then
     * fills the link list from lives. The picker labels are built once here from platforms.
     */
    private void configLiveDataLayout() {
        final ArrayList<String> platformsString = new ArrayList<>();
        for(Item item:platforms){
            platformsString.add(item.descricao);
        }
        buttonPlatform.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymEditGroupClassConfiguration.this);
                builder.setTitle("").setItems(platformsString.toArray(new CharSequence[platformsString.size()]),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int pos) {
                                // The button shows the first three characters of the chosen
                                // platform plus a dot, e.g. "Abcdef" becomes "Abc.", and names
                                // shorter than three in full; the extra entry reveals
                                // editTextNewPlat, and the link field is cleared on every choice.
                                indexPlatform = pos;
                                if(platforms.get(indexPlatform).descricao.length() >= 3) {
                                    buttonPlatform.setText(platforms.get(indexPlatform).descricao.substring(0, 3) + ".");
                                }
                                else{
                                    buttonPlatform.setText(platforms.get(indexPlatform).descricao);
                                }

                                if(platforms.get(indexPlatform).id==1000000){
                                    editTextNewPlat.setVisibility(View.VISIBLE);
                                }
                                else{
                                    editTextNewPlat.setVisibility(View.GONE);
                                }

                                editTextLink.setText("");
                            }
                        });
                android.app.AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // Applies the same label and visibility rule to the current indexPlatform when the panel
        // is built, which is position 0 on the first load.
        if(platforms.get(indexPlatform).descricao.length() >= 3) {
            buttonPlatform.setText(platforms.get(indexPlatform).descricao.substring(0, 3) + ".");
        }
        else{
            buttonPlatform.setText(platforms.get(indexPlatform).descricao);
        }

        if(platforms.get(indexPlatform).id==1000000){
            editTextNewPlat.setVisibility(View.VISIBLE);
        }
        else{
            editTextNewPlat.setVisibility(View.GONE);
        }

        imageViewAddLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addLink();
            }
        });

        // Sends every link of the class as one operation. The class is referenced by its weekly
        // instance id when one exists; otherwise a full eventData block is sent, with the end
        // worked out as d1 plus getDuracao minutes from the class data fields.
        buttonSaveLiveData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONArray jsonArr = new JSONArray();

                try {
                    JSONObject dataObj = new JSONObject();

                    if(idFuncionariosAtividadesGrupoSemana > 0 ){

                        dataObj.put("fk_idFuncionariosAtividadesGrupoSemana", idFuncionariosAtividadesGrupoSemana );
                    }else{
                        JSONObject classData = new JSONObject();
                        classData.put("active", "1");

                        Calendar c1 = Calendar.getInstance();
                        c1.setTime(d1);
                        c1.add(Calendar.MINUTE,getDuracao());

                        classData.put("dataFim", dateFormatDataBase.format(c1.getTime()));
                        classData.put("dataInicio", dateFormatDataBase.format(d1));
                        classData.put("fk_idAtividadeGrupo", fk_idAtividadeGrupo + "");
                        classData.put("fk_idGinasio", prefs.getString(prefs.getString("ginasioActual", ""), ""));
                        classData.put("fk_idLocal", studios.get(indexStudio).id + "");
                        classData.put("fk_id_funcionariosAtividadesGrupo", idFuncionariosAtividadesGrupo);
                        classData.put("fk_numFuncionario", employees.get(indexFunc).id + "");
                        classData.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));
                        classData.put("lotacaoObjetivo", getLotacaoObjectivo());
                        classData.put("lotacaoPreReservas", getLotacaoMobile());
                        classData.put("lotacaoTotal", getLotacaoTotal());
                        classData.put("lotacaoTotalOnline", getLotacaoLive());

                        dataObj.put("eventData", classData);
                    }

                    JSONArray liveStreams = new JSONArray();
                    // Links with group 0 are sent with the typed platform name as nomePlataforma;
                    // all others are sent with their platform id as fk_idPlataformasStream.
                    for(Item tempLive : lives){
                        JSONObject currentLife = new JSONObject();

                        if(tempLive.group==0) {
                            currentLife.put("link", tempLive.descricao);
                            currentLife.put("nomePlataforma", tempLive.descricaoGroup);
                        }
                        else {
                            currentLife.put("fk_idPlataformasStream", tempLive.group + "");
                            currentLife.put("link", tempLive.descricao);
                        }

                        liveStreams.put(currentLife);
                    }

                    dataObj.put("liveStreams", liveStreams);
                    dataObj.put("operationType", "1");

                    jsonArr.put(dataObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The progress indicator opens only after the payload is built, so a JSON error
                // above still sends whatever jsonArr holds at that point.
                progressDialog.setMessage(getString(R.string.wait_please_label));
                progressDialog.showProgressDialog();

                StringEntity entity = new StringEntity(jsonArr.toString(), "UTF-8");

                RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
                RestClient.postJson(getApplicationContext(), Constants.BASE_URL,
                        "apiGroupClassesCalendar.php?method=updateGroupClassLiveStreams", entity, new AsyncHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                String str = "";
                                try {
                                    str = new String(response, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    JSONObject jsonObj = new JSONObject(str);
                                    // On success the live flag is cleared, the data is reloaded
                                    // and the screen closes; the server's title and message are
                                    // shown when present, and showAlertDialogMessage skips them
                                    // once finishing.
                                    if (Integer.parseInt(jsonObj.getString("successUpdateGroupClassLiveStreams")) == 1) {
                                        hasLiveChanges=false;
                                        getGroupClassesWeeklyCalendar();
                                        if(jsonObj.has("title") && jsonObj.has("message")) {
                                            showAlertDialogMessage(jsonObj.getString("title"), jsonObj.getString("message"));
                                        }
                                        finish();
                                    }
                                    else{
                                        if(jsonObj.has("title") && jsonObj.has("message")) {
                                            showAlertDialogMessage(jsonObj.getString("title"), jsonObj.getString("message"));
                                        }
                                        else {
                                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                                        }
                                    }
                                    progressDialog.dismissProgressDialog();
                                }
                                catch (Exception ex) {
                                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                                    progressDialog.dismissProgressDialog();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                                progressDialog.dismissProgressDialog();
                            }
                        });
            }
        });

        configLiveAdapter();
    }

    /**
     * Checks and appends one link to lives, then redraws the list and sets hasLiveChanges. The
     * checks run in order: the extra platform needs a name, that name must not equal any listed
     * platform text exactly (so typing the outro_label text itself is refused), and the link must
     * not be empty.
     */
    private void addLink() {

        if(platforms.get(indexPlatform).id==1000000 && editTextNewPlat.getText().length()==0){
            showAlertDialogMessage("", getString(R.string.VirtualGymTaskEditorActivity_11));
            return;
        }

        if(platforms.get(indexPlatform).id==1000000){
            for(Item item:platforms){
                if(item.descricao.equals(editTextNewPlat.getText().toString())){
                    showAlertDialogMessage("", getString(R.string.new_plat_error));
                    return;
                }
            }
        }

        if(editTextLink.getText().length()==0){
            showAlertDialogMessage("", getString(R.string.VirtualGymTaskEditorActivity_11));
            return;
        }

        // Links for the extra platform use the three-argument Item, leaving group 0 and storing
        // the typed name; all others store the platform id as group with selected false.
        if(platforms.get(indexPlatform).id==1000000){
            lives.add(new Item(0,editTextLink.getText().toString(), editTextNewPlat.getText().toString()));
        }
        else {
            lives.add(new Item(0, editTextLink.getText().toString(), platforms.get(indexPlatform).id, false));
        }

        hasLiveChanges=true;
        configLiveAdapter();
    }

    /**
     * Shows the link count and binds a new adapter to lives itself rather than a copy, so a delete
     * in the adapter removes the entry from lives and the next live save leaves it out.
     */
    public void configLiveAdapter(){
        if(lives == null) {
            lives = new ArrayList<>();
        }
        textListaDiretosTotal.setText(String.valueOf(lives.size()));

        LinearLayoutManager linearLayoutManagerAgregador = new LinearLayoutManager(VirtualGymEditGroupClassConfiguration.this, LinearLayoutManager.VERTICAL, false);
        CustomAdapter adapterLinks = new CustomAdapter(lives,2);
        recyclerViewLive.setAdapter(adapterLinks);
        recyclerViewLive.setLayoutManager(linearLayoutManagerAgregador);
    }

    /**
     * Wires the aggregator picker and the profile save button, then shows the profiles of the
     * current aggregator. The button text starts on the first aggregator, and indexAgregadores is
     * 0 on the first load, so both agree then.
     */
    private void configProfileDataLayout() {

        final ArrayList<String> agregadoresString = new ArrayList<>();
        for(Item item:agregadores){
            agregadoresString.add(item.descricao);
        }

        // With no aggregators the button keeps its layout text and no picker is attached.
        if(agregadores.size()>0) {
            buttonAgregadorProfile.setText(agregadores.get(0).descricao);
            LayoutUtilities.setRightDrawable(this,buttonAgregadorProfile, R.drawable.down_branco, LayoutUtilities.dp2px(this, 15));

            buttonAgregadorProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymEditGroupClassConfiguration.this);
                    builder.setTitle("").setItems(agregadoresString.toArray(new CharSequence[agregadoresString.size()]),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int pos) {
                                    indexAgregadores = pos;
                                    buttonAgregadorProfile.setText(agregadores.get(indexAgregadores).descricao);
                                    changeProfileAdapter();
                                }
                            });
                    android.app.AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }

        buttonSaveProfileData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In create mode the profile save creates the whole class, since createClass
                // already sends the selected profiles with it.
                if(!edit){
                    createClass();
                    return;
                }

                JSONObject dataObj = new JSONObject();

                try {
                    // Sends the class id and every selected profile across all aggregators, not
                    // only the visible ones, because selection is kept on the shared Item objects
                    // in profiles.
                    JSONArray timeTableIds = new JSONArray();
                    timeTableIds.put(idFuncionariosAtividadesGrupo);
                    dataObj.put("groupClasses", timeTableIds);

                    JSONArray profiles_array = new JSONArray();
                    for(Item item:profiles){
                        if(item.selected){
                            profiles_array.put(item.id+"");
                        }
                    }
                    dataObj.put("profilesToAdd", profiles_array);
                    dataObj.put("type", "1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                progressDialog.setMessage(getString(R.string.wait_please_label));
                progressDialog.showProgressDialog();

                StringEntity entity = new StringEntity(dataObj.toString(), "UTF-8");

                RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
                RestClient.postJson(getApplicationContext(), Constants.BASE_URL,
                        "apiGroupClassesCalendar.php?method=manageGroupClassProfiles", entity, new AsyncHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                String str = "";
                                try {
                                    str = new String(response, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    JSONObject jsonObj = new JSONObject(str);
                                    // On success the profile flag is cleared, the data is reloaded
                                    // and the screen closes; any other result keeps the screen
                                    // open with the server's or a generic message.
                                    if (Integer.parseInt(jsonObj.getString("successManageGroupClassProfiles")) == 1) {
                                        hasProfileChanges=false;
                                        getGroupClassesWeeklyCalendar();
                                        if(jsonObj.has("title") && jsonObj.has("message")) {
                                            showAlertDialogMessage(jsonObj.getString("title"), jsonObj.getString("message"));
                                        }
                                        finish();
                                    }
                                    else{
                                        if(jsonObj.has("title") && jsonObj.has("message")) {
                                            showAlertDialogMessage(jsonObj.getString("title"), jsonObj.getString("message"));
                                        }
                                        else {
                                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                                        }
                                    }
                                    progressDialog.dismissProgressDialog();
                                }
                                catch (Exception ex) {
                                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                                    progressDialog.dismissProgressDialog();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                                progressDialog.dismissProgressDialog();
                            }
                        });
            }
        });

        changeProfileAdapter();
    }

    /**
     * Builds a filtered list of the profiles whose group equals the chosen aggregator's id and
     * binds it as a checkbox list. The Items are shared with profiles, so ticking one here updates
     * profiles and the selection survives switching to another aggregator.
     */
    public void changeProfileAdapter(){

        ArrayList<Item> newProfiles = new ArrayList<>();
        for(Item item: profiles){
            if(item.group == agregadores.get(indexAgregadores).id){
                newProfiles.add(item);
            }
        }

        LinearLayoutManager linearLayoutManagerAgregador = new LinearLayoutManager(VirtualGymEditGroupClassConfiguration.this, LinearLayoutManager.VERTICAL, false);
        CustomAdapter adapterProfiles = new CustomAdapter(newProfiles,1);
        recyclerViewProfiles.setAdapter(adapterProfiles);
        recyclerViewProfiles.setLayoutManager(linearLayoutManagerAgregador);
    }

    /**
     * Fills the class data form from the loaded fields and wires its pickers, edit fields and save
     * button; the activity and day pickers are shown only in create mode.
     */
    private void configClassDataLayout(){
        linearLayoutActivity.setVisibility(edit ? View.GONE : View.VISIBLE);
        linearLayoutDay.setVisibility(!edit ? View.VISIBLE : View.GONE);

        // If either timestamp can't be parsed the method returns here, leaving the form fields and
        // every listener below unset.
        try {
            d1 = dateFormatDataBase.parse(dataInicio);
            d2 = dateFormatDataBase.parse(dataFim);
        } catch (ParseException e) {
            return;
        }
        // Duration in whole minutes, e.g. 10:00:00 to 10:45:00 is 2,700,000 ms / 60000 = 45.
        duracao = (int) ((d2.getTime() - d1.getTime()) / 60000);

        // One secondary employee shows that employee's name; zero or several show a count through
        // the selected_funcs format.
        if(otherIndexFunc.size()==1){
            buttonProfOther.setText(employees.get(otherIndexFunc.get(0)).descricao);
        }
        else{
            buttonProfOther.setText(String.format(getString(R.string.selected_funcs),otherIndexFunc.size()));
        }
        buttonProf.setText(employees.get(indexFunc).descricao);

        buttonActivity.setText(processString(activities.get(indexClass).descricao));

        buttonDay.setText(daysOfWeek.get(indexDayOfWeek).descricao);

        editTextHora.setText(dateFormatHour.format(d1));
        // Each numeric field gets its value as both text and hint, because the getters fall back
        // to the hint when the text is empty.
        editTextDuracao.setText(duracao+"");
        editTextDuracao.setHint(duracao+"");
        editTextLotacaoMobile.setText(lotacaoMobile+"");
        editTextLotacaoMobile.setHint(lotacaoMobile+"");
        editTextLotacaoTotal.setText(lotacaoTotal+"");
        editTextLotacaoTotal.setHint(lotacaoTotal+"");
        editTextLotacaoLive.setText(lotacaoLive+"");
        editTextLotacaoLive.setHint(lotacaoLive+"");
        editTextLotacaoObjectivo.setText(lotacaoObjectivo+"");
        editTextLotacaoObjectivo.setHint(lotacaoObjectivo+"");
        buttonStudio.setText(studios.get(indexStudio).descricao);

        // Focusing a field clears it, leaving the previous value visible as the hint; leaving it
        // empty puts the hint back as text, and leaving it filled makes the new text the hint.
        // Clearing on focus also fires the TextWatcher below, so just focusing a field sets
        // hasDataChanges.
        View.OnFocusChangeListener changeListener = new View.OnFocusChangeListener(){
            public void onFocusChange(View v, boolean hasFocus){
                EditText et=(EditText)v;
                if (hasFocus){
                    et.setText("");
                }
                else{
                    //lost focus
                    if(et.getText().length() == 0){
                        et.setText(et.getHint().toString());
                    }
                    else if(et.getText().length() > 0){
                        //put the text as hint
                        et.setHint(et.getText().toString());
                    }
                }
            }
        };

        editTextDuracao.setOnFocusChangeListener(changeListener);
        editTextLotacaoMobile.setOnFocusChangeListener(changeListener);
        editTextLotacaoTotal.setOnFocusChangeListener(changeListener);
        editTextLotacaoLive.setOnFocusChangeListener(changeListener);
        editTextLotacaoObjectivo.setOnFocusChangeListener(changeListener);

        // Any edit in the five numeric fields sets hasDataChanges; on the first call it is
        // attached after the setText calls above, so filling the form from the response does not
        // count as a change.
        TextWatcher textWatcher = new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }


                @Override
                public void afterTextChanged(Editable editable) {
                    hasDataChanges=true;
                    return;
                }
            };

        editTextDuracao.addTextChangedListener(textWatcher);
        editTextLotacaoMobile.addTextChangedListener(textWatcher);
        editTextLotacaoTotal.addTextChangedListener(textWatcher);
        editTextLotacaoLive.addTextChangedListener(textWatcher);
        editTextLotacaoObjectivo.addTextChangedListener(textWatcher);

        // Activity labels are built once from activities; picking one stores its position in
        // indexClass, which createClass sends as the activity id.
        final ArrayList<String> activitiesString = new ArrayList<>();
        for(Item item:activities){
            activitiesString.add(item.descricao);
        }
        buttonActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymEditGroupClassConfiguration.this);
                builder.setTitle(R.string.selecione_a_atividade).setItems(activitiesString.toArray(new CharSequence[activitiesString.size()]),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int pos) {
                                indexClass = pos;
                                buttonActivity.setText(processString(activities.get(indexClass).descricao));
                                hasDataChanges = true;
                            }
                        });
                android.app.AlertDialog dialog = builder.create();
                dialog.show();
            }
        });


        final ArrayList<String> daysOfWeekString = new ArrayList<>();
        for(Item item:daysOfWeek){
            daysOfWeekString.add(item.descricao);
        }

        // The chosen position becomes indexDayOfWeek, which createClass adds as days to the Monday
        // of d1's week.
        buttonDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymEditGroupClassConfiguration.this);
                builder.setTitle(R.string.selecione_o_dia).setItems(daysOfWeekString.toArray(new CharSequence[daysOfWeekString.size()]),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int pos) {
                                indexDayOfWeek = pos;
                                buttonDay.setText(daysOfWeek.get(indexDayOfWeek).descricao);
                                hasDataChanges = true;
                            }
                        });
                android.app.AlertDialog dialog = builder.create();
                dialog.show();
            }
        });


        // Picking the main employee stores its position in indexFunc; every save sends
        // employees.get(indexFunc).id.
        final ArrayList<String> employeesString1 = new ArrayList<>();
        for(Item item:employees){
            employeesString1.add(item.descricao);
        }

        buttonProf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymEditGroupClassConfiguration.this);
                builder.setTitle(R.string.selecione_o_responsavel).setItems(employeesString1.toArray(new CharSequence[employeesString1.size()]),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int pos) {
                                indexFunc = pos;
                                buttonProf.setText(employees.get(indexFunc).descricao);
                                hasDataChanges = true;
                            }
                        });
                android.app.AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // checkedItems is sized to employees when the form is built and refilled from
        // otherIndexFunc before each opening, so the dialog always starts from the current
        // selection.
        final ArrayList<String> employeesString2 = new ArrayList<>();
        final boolean[] checkedItems = new boolean[employees.size()];
        buttonProfOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                employeesString2.clear();
                Integer i=0;
                for(Item item:employees){
                    employeesString2.add(item.descricao);
                    checkedItems[i] = otherIndexFunc.contains(i);
                    i=i+1;
                }

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymEditGroupClassConfiguration.this);
                builder.setTitle(R.string.selecione_os_responsaveis_secundarios);
                builder.setMultiChoiceItems(employeesString2.toArray(new CharSequence[employeesString2.size()]), checkedItems, new DialogInterface.OnMultiChoiceClickListener() {

                    // Each tick updates otherIndexFunc at once, so closing the dialog needs no
                    // confirm step; Integer.valueOf makes remove drop that value instead of the
                    // element at that position.
                    public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
                        hasDataChanges = true;
                        if (isChecked) {
                            // If the user checked the item, add it to the selected items
                            otherIndexFunc.add(whichButton);
                        } else if (otherIndexFunc.contains(whichButton)) {
                            // Else, if the item is already in the array, remove it
                            otherIndexFunc.remove(Integer.valueOf(whichButton));
                        }

                        if(otherIndexFunc.size()==1){
                            buttonProfOther.setText(employees.get(otherIndexFunc.get(0)).descricao);
                        }
                        else{
                            buttonProfOther.setText(String.format(getString(R.string.selected_funcs),otherIndexFunc.size()));
                        }
                    }
                }).setPositiveButton(R.string.fechar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                android.app.AlertDialog dialog = builder.create();
                dialog.show();

            }
        });

        // Opens the shared date-time layout with only the time picker visible, in 24-hour mode;
        // the change flag is set on opening, whether or not a time is then confirmed.
        editTextHora.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hasDataChanges=true;

                View v1 = View.inflate(VirtualGymEditGroupClassConfiguration.this, R.layout.date_time_picker, null);
                final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(VirtualGymEditGroupClassConfiguration.this).create();

                Button buttonDate = v1.findViewById(R.id.buttonDate);
                Button buttonHour = v1.findViewById(R.id.buttonHour);
                final DatePicker date_picker = v1.findViewById(R.id.date_picker);
                final TimePicker time_picker = v1.findViewById(R.id.time_picker);

                date_picker.setVisibility(View.GONE);
                buttonDate.setVisibility(View.GONE);
                buttonHour.setVisibility(View.GONE);

                time_picker.setVisibility(View.VISIBLE);
                time_picker.setIs24HourView(true);

                Calendar c1 = Calendar.getInstance();
                c1.setTime(d1);

                // setHour and setMinute exist only from API 23, so older devices open the picker
                // without the class's time preset.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    time_picker.setHour(c1.get(Calendar.HOUR_OF_DAY));
                    time_picker.setMinute(c1.get(Calendar.MINUTE));
                }

                // Confirming keeps d1's date and seconds and replaces only hour and minute, e.g. a
                // start of 10:00 set to 18:30 gives 18:30 on the same day.
                v1.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Calendar c1 = Calendar.getInstance();
                        c1.setTime(d1);

                        c1.set(Calendar.HOUR_OF_DAY, time_picker.getCurrentHour());
                        c1.set(Calendar.MINUTE, time_picker.getCurrentMinute());

                        d1 = c1.getTime();

                        editTextHora.setText(dateFormatHour.format(d1));
                        dialog.dismiss();
                    }
                });
                dialog.setView(v1);
                dialog.show();
            }
        });


        // Studio labels are built once; picking one stores its position in indexStudio, and every
        // save sends studios.get(indexStudio).id as fk_idLocal.
        final ArrayList<String> studiosString = new ArrayList<>();
        for(Item item:studios){
            studiosString.add(item.descricao);
        }
        buttonStudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymEditGroupClassConfiguration.this);
                builder.setTitle(R.string.selecione_o_estudio).setItems(studiosString.toArray(new CharSequence[studiosString.size()]),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int pos) {
                                indexStudio = pos;
                                buttonStudio.setText(studios.get(indexStudio).descricao);
                                hasDataChanges = true;
                            }
                        });
                android.app.AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // Saves the form by edit: an existing class is updated through saveData(false), a new or
        // cloned one goes through createClass.
        buttonSaveClassData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(edit){
                    saveData(false);
                }
                else{
                    createClass();
                }
            }
        });
    }

    /**
     * Returns the typed duration or, when the field is empty, its hint; non-numeric text such as
     * "abc" makes parseInt throw NumberFormatException. The four capacity getters below follow the
     * same rule for their own fields.
     */
    private int getDuracao() {
        Integer resultDurationHint = Integer.parseInt(editTextDuracao.getHint().toString());
        return !editTextDuracao.getText().toString().equals("") ? Integer.parseInt(editTextDuracao.getText().toString()) : resultDurationHint;
    }

    private int getLotacaoMobile() {
        Integer resultLotacaoMobileHint = Integer.parseInt(editTextLotacaoMobile.getHint().toString());
        return !editTextLotacaoMobile.getText().toString().equals("") ? Integer.parseInt(editTextLotacaoMobile.getText().toString()) : resultLotacaoMobileHint;
    }

    private int getLotacaoTotal() {
        Integer resultLotacaoTotalHint = Integer.parseInt(editTextLotacaoTotal.getHint().toString());
        return !editTextLotacaoTotal.getText().toString().equals("") ? Integer.parseInt(editTextLotacaoTotal.getText().toString()) : resultLotacaoTotalHint;
    }

    private int getLotacaoLive() {
        Integer resultLotacaoLiveHint = Integer.parseInt(editTextLotacaoLive.getHint().toString());
        return !editTextLotacaoLive.getText().toString().equals("") ? Integer.parseInt(editTextLotacaoLive.getText().toString()) : resultLotacaoLiveHint;
    }

    private int getLotacaoObjectivo() {
        Integer resultLotacaoObjectivoHint = Integer.parseInt(editTextLotacaoObjectivo.getHint().toString());
        return !editTextLotacaoObjectivo.getText().toString().equals("") ? Integer.parseInt(editTextLotacaoObjectivo.getText().toString()) : resultLotacaoObjectivoHint;
    }

    /**
     * Creates a new weekly class from the form and closes on success. The body holds a default
     * block for the recurring class (weekday, hour, duration, capacities, staff) with ativo 0 and
     * the loaded week's Monday as dataAplicacao, a weekly block for this week's instance with
     * active 1, the selected profiles, and today's date as systemDate.
     */
    private void createClass() {
        progressDialog.setMessage(getString(R.string.wait_please_label));
        progressDialog.showProgressDialog();

        SimpleDateFormat dateFormatInputDB = new SimpleDateFormat("yyyy-MM-dd");
        JSONObject dataObj = new JSONObject();

        // c1 moves d1 to the chosen weekday of the same Monday-based week while keeping its time,
        // e.g. d1 on a Thursday with indexDayOfWeek 4 gives the Friday of that week.
        Calendar c1 = Calendar.getInstance();
        c1.setTime(d1);
        c1.setFirstDayOfWeek(Calendar.MONDAY);
        c1.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        c1.add(Calendar.DAY_OF_WEEK, indexDayOfWeek);

        try {
            JSONObject classData = new JSONObject();
            classData.put("ativo", "0");
            classData.put("dataAplicacao", dateFormatInputDB.format(cal.getTime()));
            classData.put("dia_semana", indexDayOfWeek);
            classData.put("duracao", getDuracao());
            classData.put("fk_idAtividadeGrupo", activities.get(indexClass).id);
            classData.put("fk_idGinasio", prefs.getString(prefs.getString("ginasioActual", ""), ""));
            classData.put("fk_idLocal", studios.get(indexStudio).id);
            classData.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));
            // The hour text is HH:mm, so appending ":00" gives HH:mm:ss, e.g. 18:30 becomes
            // 18:30:00.
            classData.put("hora", editTextHora.getText().toString()+":00");
            classData.put("lotacaoObjetivo", getLotacaoObjectivo());
            classData.put("lotacaoPreReservas", getLotacaoMobile());
            classData.put("lotacaoTotal", getLotacaoTotal());
            classData.put("lotacaoTotalOnline", getLotacaoLive());
            classData.put("numFuncionario", employees.get(indexFunc).id);

            // Maps the stored positions back to employee ids; the same array is reused by the
            // weekly block.
            JSONArray secondaryEmployees = new JSONArray();
            for(Integer value : otherIndexFunc){
                secondaryEmployees.put(employees.get(value).id);
            }
            classData.put("secondaryEmployees", secondaryEmployees);

            dataObj.put("default", classData);

            JSONArray perfis_array = new JSONArray();
            for(Item item:profiles){
                if(item.selected){
                    perfis_array.put(item.id+"");
                }
            }
            dataObj.put("perfis", perfis_array);
            dataObj.put("systemDate",dateFormatInputDB.format(new Date()));

            JSONObject weeklyData = new JSONObject();
            weeklyData.put("active", "1");
            weeklyData.put("dataInicio", dateFormatDataBase.format(c1.getTime()));
            // Adding the duration only after dataInicio is written turns c1 into the end time,
            // e.g. 18:30 plus 45 minutes gives 19:15.
            c1.add(Calendar.MINUTE,getDuracao());
            weeklyData.put("dataFim", dateFormatDataBase.format(c1.getTime()));
            weeklyData.put("fk_idAtividadeGrupo", activities.get(indexClass).id);
            weeklyData.put("fk_idGinasio", prefs.getString(prefs.getString("ginasioActual", ""), ""));
            weeklyData.put("fk_idLocal", studios.get(indexStudio).id);
            weeklyData.put("fk_numFuncionario", employees.get(indexFunc).id);
            weeklyData.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));
            weeklyData.put("lotacaoObjetivo", getLotacaoObjectivo());
            weeklyData.put("lotacaoPreReservas", getLotacaoMobile());
            weeklyData.put("lotacaoTotal", getLotacaoTotal());
            weeklyData.put("lotacaoTotalOnline", getLotacaoLive());

            weeklyData.put("secondaryEmployees", secondaryEmployees);

            dataObj.put("weekly", weeklyData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(dataObj.toString(), "UTF-8");

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL,
                "apiGroupClassesCalendar.php?method=createWeeklyGroupClass", entity, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        String str = "";
                        try {
                            str = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject jsonObj = new JSONObject(str);
                            // Success closes the screen; any other result shows the server's title
                            // and message when both are present and keeps the form open for
                            // another try.
                            if (Integer.parseInt(jsonObj.getString("successCreateWeeklyGroupClass")) == 1) {
                                finish();
                            }
                            else{
                                if(jsonObj.has("title") && jsonObj.has("message")) {
                                    showAlertDialogMessage(jsonObj.getString("title"), jsonObj.getString("message"));
                                }
                                else {
                                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                                }
                            }
                            progressDialog.dismissProgressDialog();
                        }
                        catch (Exception ex) {
                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                            progressDialog.dismissProgressDialog();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                        progressDialog.dismissProgressDialog();
                    }
                });
    }

    /**
     * Updates or inactivates the class through one endpoint, sending a one-element array, and
     * closes the screen on success. The payload shape depends on whether a weekly instance exists
     * and whether this is an inactivation.
     */
    private void saveData(Boolean inactivate) {
        JSONArray jsonArr = new JSONArray();

        try {
            JSONObject dataObj = new JSONObject();
            JSONObject classData = new JSONObject();

            // Type 4: an existing weekly instance is inactivated by its id alone, with the acting
            // employee number.
            if(inactivate && idFuncionariosAtividadesGrupoSemana > 0 ){

                dataObj.put("active", 0);
                dataObj.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));
                dataObj.put("idFuncionariosAtividadesGrupoSemana", idFuncionariosAtividadesGrupoSemana);
                dataObj.put("type", 4);

            }else if (idFuncionariosAtividadesGrupoSemana > 0 && (!inactivate) ) {

                Calendar c1 = Calendar.getInstance();
                c1.setTime(d1);
                c1.add(Calendar.MINUTE,getDuracao());

                classData.put("dataFim", dateFormatDataBase.format(c1.getTime()));
                classData.put("dataInicio", dateFormatDataBase.format(d1));
                classData.put("fk_idLocal", studios.get(indexStudio).id + "");
                classData.put("fk_numFuncionario", employees.get(indexFunc).id + "");
                classData.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));
                classData.put("idFuncionariosAtividadesGrupoSemana", idFuncionariosAtividadesGrupoSemana + "");
                classData.put("lotacaoObjetivo", getLotacaoObjectivo());
                classData.put("lotacaoPreReservas", getLotacaoMobile());
                classData.put("lotacaoTotal", getLotacaoTotal());
                classData.put("lotacaoTotalOnline", getLotacaoLive());

                JSONArray secondaryEmployees = new JSONArray();
                for(Integer value : otherIndexFunc){
                    secondaryEmployees.put(employees.get(value).id);
                }
                classData.put("secondaryEmployees", secondaryEmployees);

                dataObj.put("data", classData);
                dataObj.put("type", "3");
            }
            else {

                classData.put("active", inactivate ? "0":"1");

                Calendar c1 = Calendar.getInstance();
                c1.setTime(d1);
                c1.add(Calendar.MINUTE,getDuracao());

                classData.put("dataFim", dateFormatDataBase.format(c1.getTime()));
                classData.put("dataInicio", dateFormatDataBase.format(d1));
                classData.put("fk_idAtividadeGrupo", fk_idAtividadeGrupo + "");
                classData.put("fk_idGinasio", prefs.getString(prefs.getString("ginasioActual", ""), ""));
                classData.put("fk_idLocal", studios.get(indexStudio).id + "");
                classData.put("fk_id_funcionariosAtividadesGrupo", idFuncionariosAtividadesGrupo);
                classData.put("fk_numFuncionario", employees.get(indexFunc).id + "");
                classData.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));
                classData.put("lotacaoObjetivo", getLotacaoObjectivo());
                classData.put("lotacaoPreReservas", getLotacaoMobile());
                classData.put("lotacaoTotal", getLotacaoTotal());
                classData.put("lotacaoTotalOnline", getLotacaoLive());

                JSONArray secondaryEmployees = new JSONArray();
                for(Integer value : otherIndexFunc){
                    secondaryEmployees.put(employees.get(value).id);
                }
                classData.put("secondaryEmployees", secondaryEmployees);

                dataObj.put("data", classData);
                dataObj.put("type", "1");
            }
            jsonArr.put(dataObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        progressDialog.setMessage(getString(R.string.wait_please_label));
        progressDialog.showProgressDialog();

        StringEntity entity = new StringEntity(jsonArr.toString(), "UTF-8");

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL,
                "apiGroupClassesCalendar.php?method=updateWeekGroupClass", entity, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        String str = "";
                        try {
                            str = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject jsonObj = new JSONObject(str);
                            // Success clears the data flag and closes the screen; other results
                            // keep the screen open with the server's or a generic message.
                            if (Integer.parseInt(jsonObj.getString("successUpdateWeekGroupClass")) == 1) {
                                hasDataChanges=false;
                                finish();
                            }
                            else{
                                if(jsonObj.has("title") && jsonObj.has("message")) {
                                    showAlertDialogMessage(jsonObj.getString("title"), jsonObj.getString("message"));
                                }
                                else {
                                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                                }
                                progressDialog.dismissProgressDialog();
                            }
                        }
                        catch (Exception ex) {
                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                            progressDialog.dismissProgressDialog();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                        progressDialog.dismissProgressDialog();
                    }
                });
    }

    @Override
    public void onTokenChange(Integer state) {
        if(state == AccessTokenUtilities.TOKEN_GERADO) {
            if (requestToReload == null) {
                return;
            }
        } else{
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            Intent intent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Skipped once the activity is finishing, e.g. right after a successful save called finish();
     * otherwise shows an alert that can't be dismissed by tapping outside and closes only with Ok.
     */
    private void showAlertDialogMessage(String title, String message ) {
        if (isFinishing()) {
            return;
        }

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setCancelable(false);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        android.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns the text unchanged; activity labels pass through it before display.
     */
    private String processString(String s) {
        return s;
    }

    @Override
    public void action(int position) {
        switch (position) {
            case 0:
                relativeLayoutClassData.setVisibility(View.VISIBLE);
                relativeLayoutProfileData.setVisibility(View.GONE);
                relativeLayoutLiveData.setVisibility(View.GONE);
                break;
            case 1:
                relativeLayoutClassData.setVisibility(View.GONE);
                relativeLayoutProfileData.setVisibility(View.VISIBLE);
                relativeLayoutLiveData.setVisibility(View.GONE);
                break;
            case 2:
                relativeLayoutClassData.setVisibility(View.GONE);
                relativeLayoutProfileData.setVisibility(View.GONE);
                relativeLayoutLiveData.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Shared row model for pickers, profiles and links. descricao is the display text or, for
     * links, the URL; group is the aggregator id for profiles and the platform id for links;
     * selected marks chosen profiles; descricaoGroup holds a typed platform name.
     */
    class Item{
        int id;
        String descricao;
        String descricaoGroup;
        Boolean selected = false;
        int group = 0;

        /**
         * Plain id and text entry, used for activities, employees, studios, aggregators, platforms
         * and weekdays.
         */
        public Item(int id, String descricao) {
            this.id = id;
            this.descricao = descricao;
        }

        /**
         * Entry with a group and a selection state, used for profiles and for links to listed
         * platforms.
         */
        public Item(int id, String descricao, int group, Boolean selected) {
            this.id = id;
            this.descricao = descricao;
            this.group = group;
            this.selected = selected;
        }

        /**
         * Link on the extra platform: group stays 0 and the typed platform name goes in
         * descricaoGroup, which the live save and the list row both check.
         */
        public Item(int id, String link, String nomePlataforma) {
            this.id = id;
            this.descricao = link;
            this.descricaoGroup = nomePlataforma;
        }
    }

    /**
     * One row layout serves two uses: type 1 shows a checkbox per profile, type 2 shows a link
     * under its platform name with a delete icon. It keeps the list it was given, not a copy, so
     * every removal shows in the caller's list.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolder> {

        ArrayList<Item> itemsFiltered;
        int type;

        public CustomAdapter(ArrayList<Item> a, int type) {
            itemsFiltered = a;
            this.type = type;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_group_class_profile_line, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {

            final Item item = itemsFiltered.get(position);

            if(type==1) {
                configCombo(item, holder);
            }
            else if(type==2){
                // The position is captured at bind time; notifyDataSetChanged after a delete
                // rebinds every row, so each delete button then holds its new position.
                final int pos = position;
                configLabelDelete(item, holder, pos);
            }
        }

        private void configLabelDelete(final Item item, final ViewHolder holder, final int pos) {
            holder.checkBox.setVisibility(View.GONE);
            holder.textView.setVisibility(View.VISIBLE);
            holder.imageViewDelete.setVisibility(View.VISIBLE);
            holder.textViewSub.setVisibility(View.VISIBLE);

            // Links from the server or from a listed platform have no descricaoGroup, so the
            // platform name is looked up by group id; if no platform matches, the title stays
            // empty.
            if(item.descricaoGroup == null) {
                String stringPlat = "";
                for (Item item_tmp : platforms) {
                    if (item_tmp.id == item.group) {
                        stringPlat = item_tmp.descricao;
                        break;
                    }
                }
                holder.textView.setText(stringPlat);
                holder.textViewSub.setText(item.descricao);
            }
            else{
                holder.textView.setText(item.descricaoGroup);
                holder.textViewSub.setText(item.descricao);
            }

            holder.imageViewDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing from itemsFiltered removes the link from lives, because
                    // configLiveAdapter passes lives itself.
                    itemsFiltered.remove(pos);
                    notifyDataSetChanged();
                    hasLiveChanges=true;
                }
            });
        }

        private void configCombo(final Item item, final ViewHolder holder) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.viewToClick.setVisibility(View.VISIBLE);
            holder.textView.setVisibility(View.GONE);
            holder.imageViewDelete.setVisibility(View.GONE);

            holder.checkBox.setChecked(item.selected);
            holder.checkBox.setText(item.descricao);

            // Both the row and the overlay view flip selection on the shared Item, set
            // hasProfileChanges and sync the checkbox.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.selected = !item.selected;
                    hasProfileChanges=true;
                    holder.checkBox.setChecked(item.selected);
                }
            };

            holder.relativeLayoutMain.setOnClickListener(listener);
            holder.viewToClick.setOnClickListener(listener);
        }

        @Override
        public int getItemCount() {
            return itemsFiltered.size();
        }
    }

    /**
     * Holds the views of one profile or link row; all lookups happen once when the holder is
     * built, and each adapter type hides the views it doesn't use.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        View vi;
        View viewToClick;
        CheckBox checkBox;
        TextView textView, textViewSub;
        ImageView imageViewDelete;
        RelativeLayout relativeLayoutMain;

        public ViewHolder(View itemView) {
            super(itemView);

            vi = itemView;
            viewToClick = vi.findViewById(R.id.viewToClick);
            checkBox = vi.findViewById(R.id.checkBox);
            textView = vi.findViewById(R.id.textView);
            textViewSub = vi.findViewById(R.id.textViewSub);
            imageViewDelete = vi.findViewById(R.id.imageViewDelete);
            relativeLayoutMain = vi.findViewById(R.id.relativeLayoutMain);
        }
    }
}
