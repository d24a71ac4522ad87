/*
 * Shows the physical evaluations of the person identified by numSocio in two tabs: a comparison
 * chart between two chosen evaluations, and per-goal evolution charts, both rendered by WebViews
 * from server pages. onCreate binds views and tabs, then getAllEvaluationDatesAndChartTypes
 * fetches evaluation dates and chart groups, sets a default start and end evaluation, wires the
 * pickers and arrows, and hands off to loadEvaluationData, which fills the last-evaluation texts
 * and starts the first chart. Every chart load and every failed API status goes through the shared
 * AccessTokenUtilities observer: the activity records a numeric requestToReload code and asks for
 * a token, and onTokenChange resumes the matching step. The goals tab is fetched lazily the first
 * time it is opened.
 */
package com.syrevan.FMFitnessMove;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.library.Constants;
import com.syrevan.FMFitnessMove.library.ConstantsNew;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.ListaPlanoTreino;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.FMFitnessMove.library.tokenObserver.Subject;
import com.syrevan.FMFitnessMove.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so that token requests started by any step report back to
 * onTokenChange, which uses requestToReload to decide what to resume.
 */
public class VirtualGymPhysicalCondictionData extends CustomAppCompatActivity implements TokenObserver {

    /**
     * Taken from the launching Intent's int extra and kept as text because it is only ever
     * concatenated into request parameters and chart URLs.
     */
    private String numSocio;

    /**
     * webView draws the comparison chart of the first tab; webView2 draws the goal evolution chart
     * of the second tab.
     */
    private WebView webView, webView2;

    /**
     * Chart page name of the selected group; loadEvaluationDataWebContent builds the page URL as
     * Constants.BASE_URL plus this value plus Mobile.php.
     */
    private String currentChartTypeIndex;
    /**
     * Evaluation ids from the dates response, appended in the same loop as datas; id1 and id2 are
     * picked from here by position.
     */
    private ArrayList<Integer> phyEvalId;
    /**
     * datas keeps the raw server timestamps (yyyy-MM-dd HH:mm:ss) used for parsing and comparing,
     * while datasFormated holds the dd-MM-yyyy HH:mm:ss versions listed in the pickers. The
     * pickers read datas and phyEvalId at the position chosen in datasFormated, so the three lists
     * must stay in step.
     */
    private ArrayList<String> datas,datasFormated;
    /**
     * Parsed start of the comparison range; the end picker refuses any date before it.
     */
    private Date dataInicio;
    /**
     * Raw start timestamp; set to an empty string only when there are no evaluations, which makes
     * loadEvaluationDataWebContent draw a blank page instead of requesting a chart.
     */
    private String dataInicioString;
    private String dataFimString;
    /**
     * Parsed end of the comparison range; the start picker refuses any date after it.
     */
    private Date dataFim;
    private Button bt_dataFim;
    private Button bt_dataInicio;
    private Button bt_PhyChartsOptions;
    /**
     * Evaluation ids sent as idAvaliacaoFisica1 (start) and idAvaliacaoFisica2 (end) in the
     * comparison chart URL.
     */
    private Integer id1, id2;
    /**
     * Position of the selected chart group in the parallel lists typesID, typesIndex and
     * typesDesc; the first tab's arrow buttons move it and wrap around both ends.
     */
    private Integer currentChartArrayIndex;
    private ArrayList<Integer> typesID;
    private ArrayList<String> typesIndex;
    private Integer currentChartTypeID;
    private ArrayList<String> typesDesc;
    /**
     * URL of the goal chart currently selected; onTokenChange loads it into webView2 for reload
     * code 5.
     */
    private String currentEvolutionChartUrl;
    private TextView textViewLastRegist, textViewGoalName, textViewGoal, textViewLastRegistUni, textViewGoalUni;
    /**
     * Position of the goal shown in the second tab within evaluationGoals; it wraps around both
     * ends like currentChartArrayIndex.
     */
    private Integer currentEvolutionChartArrayIndex;

    /**
     * Shared loading dialog, replaced by each createAndShowDialog call and dismissed by whichever
     * response, error or page finish comes first; the same reference is also handed to every token
     * request.
     */
    private ProgressDialog progressDialog;

    //----------------- TAB 1 -----------------
    private static final String TAB_1_TAG = "GRUPOS";
    //-----------------------------------------
    // ------------ TAB 2 -----------------
    private static final String TAB_2_TAG = "PARAMETROS";
    /**
     * Font sizes for the current and target value labels, chosen by string length in
     * loadEvolutionCharts: 1 character gets 50, 2 get 45, 3 get 40 and 4 get 35.
     */
    private static final Integer REGIST_TEXT_SIZE_1 = 50;
    private static final Integer REGIST_TEXT_SIZE_2 = 45;
    private static final Integer REGIST_TEXT_SIZE_3 = 40;
    private static final Integer REGIST_TEXT_SIZE_4 = 35;
    //-----------------------------------------

    private Subject mAccessTokenUtilities;
    /**
     * Step to resume after a successful token request: 1 dates and chart groups, 2 last
     * evaluation, 3 goals, 4 comparison chart in webView, 5 goal chart in webView2. onTokenChange
     * clears it after acting on it.
     */
    private Integer requestToReload;
    /**
     * Set while the comparison chart (code 4) still waits for a token, so a later code does not
     * drop it.
     */
    private boolean chartReloadPending = false;

    private Spinner chartsOptions;

    /**
     * Set only after the dates response has been handled, so onCreateOptionsMenu hides the options
     * item when the date list is known to be empty, not while it is still loading.
     */
    private Boolean flagDatesDone = false;

    //Layout
    private TextView evaluationDate;
    /**
     * Labels filled with the latest recommended activities and notes; showTextDialogNotes reads
     * the dialog text back from them.
     */
    private TextView otherActivities;
    private TextView notes;
    /**
     * Stays null until the goals request succeeds; the tab listener fetches only while it is null,
     * so an unsuccessful or failed response lets the next switch to that tab try again.
     */
    private ArrayList<EvaluationGoal> evaluationGoals = null;
    private Menu menu;
    /**
     * The plain pair cycles chart groups in the first tab; the pair ending in 2 cycles goals in
     * the second tab.
     */
    private ImageButton imageButtonNext, imageButtonPrev, imageButtonPrev2, imageButtonNext2;
    private LinearLayout linearLayoutArrows;
    private TabWidget tabs;
    private ProgressBar progressBarLoadWebView;
    /**
     * Comparison chart URL built by getChartsData and loaded by onTokenChange once a token is
     * available.
     */
    private String urlFinal;
    private String ultima_data_registo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.physical_condiction_data);

        // Must run before configTabs and the data request, because both use the views bound here
        // and the locale applied here.
        importarAssets();

        configTabs();

        // Created once here; getAllEvaluationDatesAndChartTypes recreates its other lists but
        // appends to this one.
        datas = new ArrayList<String>();

        Bundle extras = getIntent().getExtras();
        // The launching Intent must carry extras; getInt yields 0 when the numSocio key is absent.
        numSocio = String.valueOf(extras.getInt("numSocio"));

        // Starts the asynchronous load chain; the views are already bound, and the response
        // handlers fill them later.
        getAllEvaluationDatesAndChartTypes();

        getSupportActionBar().setTitle(R.string.VirtualGymPhysicalCondictionData_1);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.physical_condition_menu, menu);
        // Kept so the dates response can hide the options item when it arrives after the menu has
        // been created.
        this.menu = menu;
        // Covers the order where the dates response arrived before the menu existed: once loading
        // is done and no dates came back, the notes and activities options are hidden.
        if(datas.size() == 0 && menu != null && flagDatesDone)
            menu.findItem(R.id.options).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.options) {
            // Entries are the two localized labels; the click handler matches the chosen text back
            // to a label instead of relying on its position.
            ArrayList<String> ops = new ArrayList<String>(){
                {
                    add(String.valueOf(getText(R.string.last_notes_label)));
                    add(String.valueOf(getText(R.string.last_acti_label)));
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymPhysicalCondictionData.this);
            builder.setTitle(R.string.VirtualGymPhysicalCondictionData_2)
                    .setItems(ops.toArray(new CharSequence[ops.size()]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The notes label opens the notes dialog (type 1); the activities
                            // label opens the recommended activities dialog (type 0).
                            if(ops.get(which).equals(String.valueOf(getText(R.string.last_notes_label)))){
                                showTextDialogNotes(1);
                            }else if(ops.get(which).equals(String.valueOf(getText(R.string.last_acti_label)))){
                                showTextDialogNotes(0);
                            }
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
            return true;
        }else if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches all evaluation dates and chart groups in one request, then configures the first tab.
     * On success it sets the default range, fills the group lists, attaches the picker and arrow
     * listeners and calls loadEvaluationData; a status outside 200 to 299 starts a token request
     * with code 1, which repeats this whole method once a token is ready.
     */
    public void getAllEvaluationDatesAndChartTypes() {
        // Recreated on every call so that a repeat after a token request starts from empty lists.
        datasFormated = new ArrayList<String>();
        phyEvalId = new ArrayList<Integer>();
        typesID = new ArrayList<Integer>();
        typesDesc = new ArrayList<String>();
        typesIndex = new ArrayList<String>();

        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);

        // Requests carry the access token stored in shared preferences; the default value is used
        // when none has been saved.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiPhysicalEvaluation.php?method=getPhysicalEvaluationsEmployeesApp", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String resposta = "";
                try {
                    // If decoding fails resposta stays empty, so the parsing below throws
                    // JSONException and the generic error dialog is shown.
                    resposta = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonAux = new JSONObject(resposta);
                    // A body with a status field outside the 2xx range is treated as an
                    // authorization failure: register as observer, record code 1 and return,
                    // leaving onTokenChange to repeat the request. A body that is not a JSON
                    // object falls to the catch and continues to the parsing below.
                    if (jsonAux.has("status")) {
                        if (jsonAux.getInt("status") < 200 || jsonAux.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymPhysicalCondictionData.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymPhysicalCondictionData.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonAux = new JSONObject(resposta);

                    // A missing success key throws JSONException and ends in the generic error
                    // dialog.
                    Integer success = jsonAux.getInt("successGetPhysicalEvaluationsTypesAndDatesMobile");
                    if (success == 1) {

                        JSONArray json = new JSONArray();

                        // A missing array is treated as empty, so the person without evaluations
                        // goes through the empty-list branch below.
                        if (jsonAux.has("getPhysicalEvaluationsDatesOfClient")) {
                            json = jsonAux.getJSONArray("getPhysicalEvaluationsDatesOfClient");
                        }
                        for (int i = 0; i < json.length(); i++) {

                            JSONObject element = json.getJSONObject(i);

                            datas.add(element.getString("dataRegisto"));
                            // Each entry keeps its raw timestamp in datas and a display version
                            // with day first in datasFormated.
                            String inputPattern = "yyyy-MM-dd HH:mm:ss";
                            String outputPattern = "dd-MM-yyyy HH:mm:ss";
                            SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
                            SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);

                            Date date = null;
                            try {
                                // A timestamp that fails to parse is still added to datas and
                                // phyEvalId but is left out of datasFormated.
                                date = inputFormat.parse(element.getString("dataRegisto"));
                                datasFormated.add(outputFormat.format(date));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            phyEvalId.add(element.getInt("idAvaliacaoFisica"));
                        }

                        String inputPattern = "yyyy-MM-dd HH:mm:ss";
                        String outputPattern = "dd-MM-yyyy";
                        SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
                        SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);

                        try {
                            // The first entry becomes the end of the range and the second the
                            // start, so with evaluations A at index 0 and B at index 1 the default
                            // comparison runs from B to A.
                            if (datas.size() >= 2) {
                                dataInicio = inputFormat.parse(datas.get(1));
                                dataInicioString = datas.get(1);
                                bt_dataInicio.setText(getString(R.string.VirtualGymPhysicalCondictionData_3) + outputFormat.format(dataInicio));
                                id1 = phyEvalId.get(1);

                                dataFim = inputFormat.parse(datas.get(0));
                                dataFimString = datas.get(0);
                                bt_dataFim.setText(getString(R.string.VirtualGymPhysicalCondictionData_4) + outputFormat.format(dataFim));
                                id2 = phyEvalId.get(0);
                            } else if (datas.size() == 1) {
                                dataInicio = inputFormat.parse(datas.get(0));
                                dataInicioString = datas.get(0);
                                bt_dataInicio.setText(getString(R.string.VirtualGymPhysicalCondictionData_3) + outputFormat.format(dataInicio).toString());

                                dataFim = inputFormat.parse(datas.get(0));
                                dataFimString = datas.get(0);
                                bt_dataFim.setText(getString(R.string.VirtualGymPhysicalCondictionData_4) + outputFormat.format(dataFim).toString());
                                id2 = phyEvalId.get(0);
                                id1 = phyEvalId.get(0);

                                findViewById(R.id.linearLayoutDatas).setVisibility(View.GONE);
                                LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayoutGraphs);
                                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) layout.getLayoutParams();
                                param.weight = 8.0f;
                                layout.setLayoutParams(param);
                            } else if (datas.size() == 0) {
                                dataInicio = new Date();
                                dataInicioString = "";
                                dataFim = new Date();
                                dataFimString = "";
                                bt_dataInicio.setText(R.string.VirtualGymPhysicalCondictionData_5);
                                bt_dataInicio.setEnabled(false);
                                bt_dataFim.setText(R.string.VirtualGymPhysicalCondictionData_6);
                                bt_dataFim.setEnabled(false);
                                if (menu != null) menu.findItem(R.id.options).setVisible(false);
                                findViewById(R.id.linearLayoutDatas).setVisibility(View.GONE);
                                findViewById(R.id.linearLayoutTypes).setVisibility(View.GONE);
                                evaluationDate.setText(R.string.VirtualGymPhysicalCondictionData_7);
                                LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayoutGraphs);
                                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) layout.getLayoutParams();
                                param.weight = 9.0f;
                                layout.setLayoutParams(param);
                                linearLayoutArrows.setVisibility(View.GONE);
                                tabs.setVisibility(View.GONE);

                                showAlertDialogMessageError(getString(R.string.warning), getString(R.string.VirtualGymPhysicalCondictionData_8));
                            }

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        JSONArray json2 = new JSONArray();

                        if (jsonAux.has("getPhysicalEvaluationsTypes")) {
                            json2 = jsonAux.getJSONArray("getPhysicalEvaluationsTypes");
                        }

                        for (int i = 0; i < json2.length(); i++) {
                            JSONObject element = json2.getJSONObject(i);

                            // Groups with an empty chartIndex have no chart page and are skipped,
                            // so the three type lists stay parallel and hold only chartable
                            // groups.
                            if (!element.getString("chartIndex").equals("")) {
                                typesID.add(element.getInt("idGrupoAvaliacaoFisica"));
                                typesDesc.add(element.getString("descricao"));
                                typesIndex.add(element.getString("chartIndex"));
                            }
                        }

                        // The first chartable group is selected by default; the arrows move on
                        // from here.
                        currentChartArrayIndex = 0;
                        if (!typesID.isEmpty()) {
                            currentChartTypeID = typesID.get(0);
                            currentChartTypeIndex = typesIndex.get(0);
                            bt_PhyChartsOptions.setText(typesDesc.get(0));
                        } else {
                            currentChartTypeIndex = null;
                            findViewById(R.id.linearLayoutTypes).setVisibility(View.GONE);
                        }


                        // Listeners are attached only now, after the lists they read have been
                        // filled.
                        configInitialDateButton();
                        configFinalDateButton();
                        if (!typesID.isEmpty()) configPhyChartsButton();

                        // Chains into the last-evaluation request, which in turn starts the first
                        // comparison chart.
                        loadEvaluationData();

                        // Marks the dates as known so a later menu creation may hide the options
                        // item.
                        flagDatesDone = true;
                    } else {
                        showAlertDialogMessageError(getString(R.string.VirtualGymPhysicalCondictionData_9), getString(R.string.VirtualGymPhysicalCondictionData_10));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessageError(getString(R.string.VirtualGymPhysicalCondictionData_9), getString(R.string.VirtualGymPhysicalCondictionData_10));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                LayoutUtilities.dismissDialog(VirtualGymPhysicalCondictionData.this, progressDialog);

                showAlertDialogMessageError(getString(R.string.VirtualGymPhysicalCondictionData_9), getString(R.string.VirtualGymPhysicalCondictionData_10));
            }
        });
    }

    /**
     * Clears the comparison chart, shows the spinner and asks getChartsData for the page of the
     * selected group; when either range end is empty or no group is selected it passes the SemDatas marker so a blank page
     * is drawn instead.
     */
    public void loadEvaluationDataWebContent(){
        webView.clearView();
        progressBarLoadWebView.setVisibility(View.VISIBLE);
        if(!dataInicioString.equals("") && !dataFimString.equals("") && currentChartTypeIndex != null)
            getChartsData(Constants.BASE_URL + currentChartTypeIndex+"Mobile.php");
        else
            getChartsData("SemDatas");
    }

    /**
     * Fetches the latest evaluation to fill the date line, recommended activities and notes, then
     * starts the comparison chart. The loading dialog opened here is closed by getChartsData; a
     * bad status starts a token request with code 2, and a network failure asks the user whether
     * to retry.
     */
    public void loadEvaluationData(){
        progressDialog = LayoutUtilities.createAndShowDialog(VirtualGymPhysicalCondictionData.this, "", getString(R.string.VirtualGymPhysicalCondictionData_11));

        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiUsers.php?method=getLastPhysicConditionEvaluation", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String resposta = "";

                try {
                    resposta = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonAux = new JSONObject(resposta);
                    if (jsonAux.has("status")) {
                        if (jsonAux.getInt("status") < 200 || jsonAux.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymPhysicalCondictionData.this);
                            requestToReload = 2;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymPhysicalCondictionData.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {

                    JSONObject jsonObject = new JSONObject(resposta);

                    // Each entry overwrites the same labels, so with several entries the last one
                    // is what remains on screen.
                    JSONArray jsonArray = jsonObject.getJSONArray("getLastPhysicConditionEvaluation");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject elemento = jsonArray.getJSONObject(i);

                        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy");

                        Date data_geral = null;
                        try {
                            data_geral = inputFormat.parse(elemento.getString("data_registo"));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // Reformats the timestamp to dd-MM-yyyy for the ultima_avaliacao format
                        // string shown below.
                        String data = outputFormat.format(data_geral);
                        ultima_data_registo = elemento.getString("data_registo");

                        evaluationDate.setText(String.format(getString(R.string.ultima_avaliacao), data));
                        otherActivities.setText(elemento.getString("outras_atividades_recomendadas"));
                        notes.setText(elemento.getString("notas"));
                    }

                    // Runs after the loop, so the chart is requested even when the array is empty.
                    loadEvaluationDataWebContent();

                } catch (JSONException e) {
                    // On a malformed body only the dialog is closed; labels and chart keep their
                    // previous content.
                    LayoutUtilities.dismissDialog(VirtualGymPhysicalCondictionData.this, progressDialog);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                LayoutUtilities.dismissDialog(VirtualGymPhysicalCondictionData.this, progressDialog);

                // Retry prompt: Yes calls loadEvaluationData again, which opens a new loading
                // dialog and repeats the request; No only closes the prompt.
                AlertDialog.Builder alertaMensagem = new AlertDialog.Builder(VirtualGymPhysicalCondictionData.this);
                alertaMensagem.setTitle(R.string.VirtualGymPhysicalCondictionData_12);
                alertaMensagem.setIcon(android.R.drawable.ic_dialog_alert);
                alertaMensagem.setMessage(R.string.no_comunication_message_try_again).setCancelable(false)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogG, int which) {
                                loadEvaluationData();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogG, final int id) {
                                dialogG.cancel();
                            }
                        });

                AlertDialog no_comunication = alertaMensagem.create();
                // Not shown once the activity is finishing, since the response can arrive after
                // the user has left the screen.
                if(!isFinishing())
                    no_comunication.show();
            }
        });
    }

    /**
     * Wires the first tab's arrows to cycle through chart groups with wraparound and reload the
     * comparison chart for the new group; the date range and evaluation ids stay unchanged.
     */
    public void configPhyChartsButton(){
        imageButtonPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts from the last index so stepping back from 0 wraps: with 3 groups at index
                // 0, prev is -1 and the index becomes 2; at index 2, prev is 1 and is used as it
                // is.
                Integer indexF = typesIndex.size() - 1, prev;

                prev = currentChartArrayIndex - 1;
                if(prev >= 0){
                    indexF = prev;
                }

                currentChartArrayIndex = indexF;
                bt_PhyChartsOptions.setText(typesDesc.get(currentChartArrayIndex));
                currentChartTypeID = typesID.get(currentChartArrayIndex);
                currentChartTypeIndex = typesIndex.get(currentChartArrayIndex);

                loadEvaluationDataWebContent();
            }
        });

        imageButtonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps forward: with 3 groups the last index is 2, so from 2 next is 3, which
                // exceeds it and resets to 0; from 0 it simply becomes 1.
                Integer indexF = typesIndex.size() - 1, next;
                next = currentChartArrayIndex + 1;
                if(next > indexF){
                    indexF = 0;
                }else
                    indexF = next;

                currentChartArrayIndex = indexF;
                bt_PhyChartsOptions.setText(typesDesc.get(currentChartArrayIndex));
                currentChartTypeID = typesID.get(currentChartArrayIndex);
                currentChartTypeIndex = typesIndex.get(currentChartArrayIndex);

                loadEvaluationDataWebContent();
            }
        });
    }

    /**
     * Lets the user pick the end of the range from the formatted dates; a date earlier than the
     * current start is refused with a warning and nothing changes, otherwise dataFim,
     * dataFimString, the button label and id2 are updated and the chart reloads.
     */
    public void configFinalDateButton(){

        bt_dataFim.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymPhysicalCondictionData.this);
                builder.setTitle(R.string.VirtualGymPhysicalCondictionData_13)
                        .setItems(datasFormated.toArray(new CharSequence[datasFormated.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                String inputPattern = "yyyy-MM-dd HH:mm:ss";
                                String outputPattern = "dd-MM-yyyy";
                                SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
                                SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);

                                try {
                                    // Comparison uses the parsed Date, so two evaluations on the
                                    // same day are ordered by time; choosing the same evaluation
                                    // as the start is accepted because before() is false for equal
                                    // dates.
                                    Date date = inputFormat.parse(datas.get(which));
                                    if(date.before(dataInicio)){
                                        showAlertDialogMessageError(getString(R.string.warning), getString(R.string.VirtualGymPhysicalCondictionData_14));
                                        return;
                                    }
                                    dataFim = inputFormat.parse(datas.get(which));
                                    dataFimString = datas.get(which);
                                    bt_dataFim.setText(getString(R.string.VirtualGymPhysicalCondictionData_4) + outputFormat.format(dataFim).toString());
                                    id2 = phyEvalId.get(which);

                                    loadEvaluationDataWebContent();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                builder.create().show();
            }
        });
    }

    /**
     * Mirror of configFinalDateButton for the start: a date after the current end is refused,
     * otherwise dataInicio, dataInicioString, the label and id1 change and the chart reloads.
     */
    public void configInitialDateButton(){

        bt_dataInicio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymPhysicalCondictionData.this);
                builder.setTitle(R.string.VirtualGymChartsEvolutionGroupClassesActivity_4)
                        .setItems(datasFormated.toArray(new CharSequence[datasFormated.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                String inputPattern = "yyyy-MM-dd HH:mm:ss";
                                String outputPattern = "dd-MM-yyyy";
                                SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
                                SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);

                            try {
                                Date date = inputFormat.parse(datas.get(which));
                                // A date equal to the end is accepted, so start and end may be the
                                // same evaluation.
                                if(date.after(dataFim)){
                                    showAlertDialogMessageError(getString(R.string.warning), getString(R.string.VirtualGymPhysicalCondictionData_15));
                                }else {
                                    dataInicio = date;
                                    dataInicioString = datas.get(which);
                                    bt_dataInicio.setText(getString(R.string.VirtualGymPhysicalCondictionData_3) + outputFormat.format(dataInicio));
                                    id1 = phyEvalId.get(which);

                                    loadEvaluationDataWebContent();
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                });
                builder.create().show();
            }
        });
    }

    /**
     * Prepares the comparison chart. For the SemDatas marker it draws an empty transparent page
     * and stops; otherwise it builds urlFinal with the chart size and the numSocio, evaluation and
     * group ids, then asks for a token with code 4. The page itself is loaded later in
     * onTokenChange with an Authorization header, not here.
     */
    public void getChartsData(final String index) {

        if(index.equals("SemDatas")){
            webView.setBackgroundColor(Color.argb(0, 255, 255, 255));
            LayoutUtilities.dismissDialog(VirtualGymPhysicalCondictionData.this, progressDialog);
            webView.loadData("<!DOCTYPE html>\n" +
                    "<html>\n" +
                    "<head>\n" +
                    "\t<meta charset=\"UTF-8\">\n" +
                    "\t<title></title>\n" +
                    "</head>\n" +
                    "<body>\n" +
                    "\n" +
                    "\t<p align=\"center\" style=\"color: #ffffff\"><br/><br/><br/></p>\n" +
                    "\n" +
                    "</body>\n" +
                    "</html>", null, "UTF-8");
            return;
        }
        int widthC, heightC;
        // Large and extra-large screens get a wide 900 by 305 chart, smaller ones a 265 square.
        // Example on a phone with numSocio 12, ids 7 and 9 and group 3:
        // index?width=0&height=0&widthC=265&heightC=265&numSocio=12&idAvaliacaoFisica1=7&idAvaliacaoFisica2=9&fk_idGrupoAvaliacaoFisica=3.
        if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            widthC = 900;
            heightC = 305;
            urlFinal = index + "?width=0&height=0&widthC=" + widthC + "&heightC=" + heightC;
        }else{
            widthC = 265;
            heightC = 265;
            urlFinal = index + "?width=0&height=0&widthC=" + widthC + "&heightC=" + heightC;
        }

        urlFinal += "&numSocio=" + numSocio + "&idAvaliacaoFisica1=" + id1 + "&idAvaliacaoFisica2=" + id2 +
                "&fk_idGrupoAvaliacaoFisica=" + currentChartTypeID;

        // Transparent background so the layout behind shows through the chart page.
        webView.setBackgroundColor(Color.argb(0, 255, 255, 255));
        // Closes the dialog opened by loadEvaluationData before the token request, which receives
        // the same progressDialog reference.
        LayoutUtilities.dismissDialog(VirtualGymPhysicalCondictionData.this, progressDialog);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);

        AccessTokenUtilities.maxRequest = 0;
        // Registering with code 4 makes onTokenChange load urlFinal into webView once the token
        // request reports back; loadEvolutionCharts uses the same sequence with code 5.
        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
        mAccessTokenUtilities.registerObserver(VirtualGymPhysicalCondictionData.this);
        requestToReload = 4;
        chartReloadPending = true;
        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymPhysicalCondictionData.this, getApplicationContext(), progressDialog);

        // Dismisses the loading dialog again once a page finishes, covering a dialog that is still
        // showing at that point.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                LayoutUtilities.dismissDialog(VirtualGymPhysicalCondictionData.this, progressDialog);
            }
        });
    }

    /**
     * Shows a dialog with the recommended activities (type 0) or the notes (any other value), read
     * from the labels filled by loadEvaluationData. Literal backslash-n pairs in the stored text
     * become real line breaks, so a\nb typed as two characters between a and b shows on two lines;
     * long text scrolls inside the dialog.
     */
    public void showTextDialogNotes(int type) {
        final Dialog textDialog = new Dialog(VirtualGymPhysicalCondictionData.this);
        textDialog.setContentView(R.layout.text_dialog);

        if(type == 0)
            textDialog.setTitle(R.string.VirtualGymPhysicalCondictionData_16);
        else
            textDialog.setTitle(R.string.VirtualGymPhysicalCondictionData_17);

        ImageView image = (ImageView) textDialog.findViewById(R.id.image);
        image.setImageResource(R.drawable.icon_notas);
        TextView text = (TextView) textDialog.findViewById(R.id.text);
        if(type == 0)
            text.setText(otherActivities.getText().toString().replace("\\n", "\n"));
        else
            text.setText(notes.getText().toString().replace("\\n", "\n"));
        // White text to stand out on the dialog's layout.
        text.setTextColor(Color.parseColor("#ffffff"));
        text.setMovementMethod(new ScrollingMovementMethod());

        textDialog.show();
    }

    /**
     * Applies the locale from LayoutUtilities to the resources and as the JVM default, so strings
     * and the SimpleDateFormat instances created without a locale follow it; any exception is
     * ignored and the current locale stays.
     */
    public void adjustLang(){
        try {
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            android.content.res.Configuration conf = res.getConfiguration();
            conf.setLocale(LayoutUtilities.getLocale());
            Locale.setDefault(LayoutUtilities.getLocale());
            res.updateConfiguration(conf, dm);
        }catch (Exception e){}
    }

    /**
     * Binds all views once and hooks the activities and notes buttons to showTextDialogNotes; it
     * needs the layout already inflated by setContentView, and adjustLang runs first so texts
     * resolved afterwards use the app locale.
     */
    public void importarAssets(){
        adjustLang();

        evaluationDate = (TextView) findViewById(R.id.textViewEvaluationDate);
        otherActivities = (TextView) findViewById(R.id.textViewOtherActivities);
        ((Button) findViewById(R.id.buttonOtherActivities)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTextDialogNotes(0);
            }
        });
        notes = (TextView) findViewById(R.id.textViewNotes);
        textViewGoalName = (TextView) findViewById(R.id.textViewGoalName);
        textViewLastRegist = (TextView) findViewById(R.id.textViewLastRegist);
        textViewLastRegistUni = (TextView) findViewById(R.id.textViewLastRegistUni);
        textViewGoal = (TextView) findViewById(R.id.textViewGoal);
        textViewGoalUni = (TextView) findViewById(R.id.textViewGoalUni);

        ((Button)findViewById(R.id.buttonNotes)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTextDialogNotes(1);
            }
        });
        webView = (WebView) findViewById(R.id.webViewCharts);
        webView2 = (WebView) findViewById(R.id.webViewCharts2);
        bt_dataFim = (Button) findViewById(R.id.bt_dataFim);
        bt_dataInicio = (Button) findViewById(R.id.bt_dataInicio);
        bt_PhyChartsOptions = (Button) findViewById(R.id.bt_PhyChartsOptions);
        imageButtonPrev = (ImageButton) findViewById(R.id.imageButtonPrev);
        imageButtonPrev2 = (ImageButton) findViewById(R.id.imageButtonPrev2);
        imageButtonNext = (ImageButton) findViewById(R.id.imageButtonNext);
        imageButtonNext2 = (ImageButton) findViewById(R.id.imageButtonNext2);
        linearLayoutArrows = (LinearLayout) findViewById(R.id.linearLayoutArrows);
        tabs = (TabWidget) findViewById(android.R.id.tabs);
        progressBarLoadWebView = (ProgressBar) findViewById(R.id.progressBarLoadWebView);
    }

    /**
     * Shows a title and message with a single Ok button that only closes it; any exception from
     * show() is swallowed so a late response cannot crash the activity.
     */
    private void showAlertDialogMessageError(String tittle, String mensagem){
        AlertDialog.Builder alertaMensagem = new AlertDialog.Builder(this);
        alertaMensagem.setTitle(tittle);
        alertaMensagem.setMessage(mensagem);
        alertaMensagem.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {}
        });

        AlertDialog alert = alertaMensagem.create();

        try {
            alert.show();
        } catch (Exception e){}
    }

    /**
     * Creates the two tabs: the first holds the comparison chart, the second the goals, which are
     * fetched when the second tab is opened while evaluationGoals is still null. Each tab gets a
     * background selector and a localized title that replaces its tag text.
     */
    public void configTabs(){
        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setup();

        TabHost.TabSpec tab1Spec = tabHost.newTabSpec(TAB_1_TAG);
        tab1Spec.setContent(R.id.tab1);
        tab1Spec.setIndicator(TAB_1_TAG);
        tabHost.addTab(tab1Spec);

        TabHost.TabSpec tab2Spec = tabHost.newTabSpec(TAB_2_TAG);
        tab2Spec.setContent(R.id.tab2);
        tab2Spec.setIndicator(TAB_2_TAG);
        tabHost.addTab(tab2Spec);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if(TAB_2_TAG.equals(tabId)){
                    if(evaluationGoals == null){
                        getClientPhysicalEvaluationGoalsMobile();
                    }
                }
            }
        });

        TabWidget widget = (TabWidget)findViewById(android.R.id.tabs);
        // Indexes 0 and 1 exist because exactly two tabs were added above.
        widget.getChildAt(0).setBackgroundResource(R.drawable.selector_tab_host_2);
        widget.getChildAt(1).setBackgroundResource(R.drawable.selector_tab_host_2);

        TextView tv = (TextView) tabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
        tv.setText(R.string.VirtualGymPhysicalCondictionData_18);
        tv.setTextSize(TAB_TEXT_SIZE);
        tv.setCompoundDrawablePadding(20);
        tv = (TextView) tabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
        tv.setText(R.string.VirtualGymPhysicalCondictionData_19);
        tv.setTextSize(TAB_TEXT_SIZE);
        tv.setCompoundDrawablePadding(20);
    }

    /**
     * Fetches the goals for the second tab, building one EvaluationGoal per entry with a chart URL
     * that ends at today's date, then wires the goal arrows and shows the first goal. A bad status
     * starts a token request with code 3; any other outcome just closes the loading dialog.
     */
    public void getClientPhysicalEvaluationGoalsMobile(){
        progressDialog = LayoutUtilities.createAndShowDialog(VirtualGymPhysicalCondictionData.this, "", getString(R.string.VirtualGymPhysicalCondictionData_20));

        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiGoals.php?method=getClientPhysicalEvaluationGoalsMobile", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String resposta = "";

                try {
                    resposta = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonAux = new JSONObject(resposta);
                    if (jsonAux.has("status")) {
                        if (jsonAux.getInt("status") < 200 || jsonAux.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymPhysicalCondictionData.this);
                            requestToReload = 3;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymPhysicalCondictionData.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(resposta);

                    Integer success = jsonObject.getInt("successGetClientPhysicalEvaluationGoalsMobile");

                    Date today = new Date();
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

                    // Today's date in yyyy-MM-dd is the end of every goal chart's range, so each
                    // chart reaches the current day.
                    String limitDate = formatter.format(today);

                    if (success == 1) {
                        // Assigned only on success, so the tab listener keeps retrying until this
                        // point is reached.
                        evaluationGoals = new ArrayList<EvaluationGoal>();
                        JSONArray jsonArray = jsonObject.getJSONArray("getClientGoalsMobile");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject slot = jsonArray.getJSONObject(i);

                            EvaluationGoal evaluationGoal = new EvaluationGoal(slot.getInt("idMetas"), slot.getString("nomeMeta"),
                                    slot.getString("valorMeta"), slot.getString("abreviatura"),
                                    slot.getString("abreviaturaMeta"), slot.getString("valorAtualCliente"));

                            // Each goal's chart URL combines the goal id, numSocio, a fixed start
                            // date and today's date as query parameters.
                            evaluationGoal.url = ConstantsNew.BASE_URL_HTTP + ConstantsNew.EVALUATION_GOALS_BASE_URL +
                                    "fk_idMetas=" + evaluationGoal.idMetas + "&fk_numSocio=" + numSocio +
                                    "&dataInicio=2015-01-01&dataLimite=" + limitDate;

                            evaluationGoals.add(evaluationGoal);
                        }
                        // Display starts at the first goal; the arrows move from here.
                        currentEvolutionChartArrayIndex = 0;
                        if (!evaluationGoals.isEmpty()) {
                            configEvolutionButtons();
                            loadEvolutionCharts();
                        }
                        LayoutUtilities.dismissDialog(VirtualGymPhysicalCondictionData.this, progressDialog);
                    } else {
                        LayoutUtilities.dismissDialog(VirtualGymPhysicalCondictionData.this, progressDialog);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LayoutUtilities.dismissDialog(VirtualGymPhysicalCondictionData.this, progressDialog);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                LayoutUtilities.dismissDialog(VirtualGymPhysicalCondictionData.this, progressDialog);
            }
        });
    }

    /**
     * Configures webView2 for the goal charts and wires the second tab's arrows, which wrap
     * through evaluationGoals like the group arrows and call loadEvolutionCharts. Links followed
     * inside the chart are loaded in webView2 itself instead of being handed to another app.
     */
    public void configEvolutionButtons(){
        webView2.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView2.getSettings().setJavaScriptEnabled(true);
        // Overview mode with a wide viewport scales the chart page to fit the view width.
        webView2.getSettings().setLoadWithOverviewMode(true);
        webView2.getSettings().setUseWideViewPort(true);

        webView2.getSettings().setBuiltInZoomControls(true);
        webView2.getSettings().setDisplayZoomControls(false);
        webView2.setBackgroundColor(Color.argb(0, 255, 255, 255));

        webView2.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });

        imageButtonPrev2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With 4 goals at index 0, prev is -1, so the index wraps to the last goal, 3.
                Integer indexF = evaluationGoals.size() - 1, prev;

                prev = currentEvolutionChartArrayIndex - 1;
                if(prev >= 0){
                    indexF = prev;
                }

                currentEvolutionChartArrayIndex = indexF;
                loadEvolutionCharts();
            }
        });

        imageButtonNext2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With 4 goals at index 3, next is 4, past the last index, so it wraps back to 0.
                Integer indexF = evaluationGoals.size() - 1, next;
                next = currentEvolutionChartArrayIndex + 1;
                if(next > indexF){
                    indexF = 0;
                }else
                    indexF = next;

                currentEvolutionChartArrayIndex = indexF;
                loadEvolutionCharts();
            }
        });
    }

    /**
     * Shows the selected goal: name, units, and current and target values with a font size chosen
     * by length, then asks for a token with code 5 so onTokenChange loads the goal's URL into
     * webView2. Values are displayed exactly as received.
     */
    public void loadEvolutionCharts(){
        textViewGoalName.setText(evaluationGoals.get(currentEvolutionChartArrayIndex).nomeMeta);
        textViewLastRegistUni.setText(evaluationGoals.get(currentEvolutionChartArrayIndex).abreviatura);
        textViewGoalUni.setText(evaluationGoals.get(currentEvolutionChartArrayIndex).abreviaturaMeta);
        currentEvolutionChartUrl = evaluationGoals.get(currentEvolutionChartArrayIndex).url;
        String valorAtualCliente = evaluationGoals.get(currentEvolutionChartArrayIndex).valorAtualCliente;
        Integer numLength = valorAtualCliente.length();
        // Example: a current value of 82.5 has 4 characters and gets size 35, a value of 7 gets
        // 50, and values of 5 or more characters keep whatever size the label had before.
        if(numLength == 1){
            textViewLastRegist.setTextSize(REGIST_TEXT_SIZE_1);
        }else if(numLength == 2){
            textViewLastRegist.setTextSize(REGIST_TEXT_SIZE_2);
        }else if(numLength == 3){
            textViewLastRegist.setTextSize(REGIST_TEXT_SIZE_3);
        }else if(numLength == 4){
            textViewLastRegist.setTextSize(REGIST_TEXT_SIZE_4);
        }
        textViewLastRegist.setText(valorAtualCliente);

        String valorMeta = evaluationGoals.get(currentEvolutionChartArrayIndex).valorMeta;
        numLength = valorMeta.length();
        if(numLength == 1){
            textViewGoal.setTextSize(REGIST_TEXT_SIZE_1);
        }else if(numLength == 2){
            textViewGoal.setTextSize(REGIST_TEXT_SIZE_2);
        }else if(numLength == 3){
            textViewGoal.setTextSize(REGIST_TEXT_SIZE_3);
        }else if(numLength == 4){
            textViewGoal.setTextSize(REGIST_TEXT_SIZE_4);
        }
        textViewGoal.setText(valorMeta);

        // Same token sequence as getChartsData, but with code 5 and the goal URL stored in
        // currentEvolutionChartUrl.
        AccessTokenUtilities.maxRequest = 0;
        webView2.clearView();
        progressBarLoadWebView.setVisibility(View.VISIBLE);
        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
        mAccessTokenUtilities.registerObserver(VirtualGymPhysicalCondictionData.this);
        requestToReload = 5;
        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymPhysicalCondictionData.this, getApplicationContext(), progressDialog);
    }

    @Override
    public void onTokenChange(final Integer status) {
        if (status == AccessTokenUtilities.TOKEN_GERADO) {
            if (requestToReload != null) {
                if (requestToReload == 1) {
                    getAllEvaluationDatesAndChartTypes();
                }
                if (requestToReload == 2) {
                    loadEvaluationData();
                }
                if (requestToReload == 3) {
                    getClientPhysicalEvaluationGoalsMobile();
                }
                if (requestToReload == 4 || chartReloadPending) {
                    SharedPreferences preferences = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

                    // WebView loads do not go through RestClient, so the token and language are
                    // passed as extra headers on loadUrl.
                    final Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", "Bearer " + preferences.getString("accessToken", "accessToken"));
                    headers.put("Accept-Language", RestClient.lang);
                    // Posted to the view's queue so the WebView calls run on the UI thread even if
                    // this callback arrives from another thread.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            WebSettings settings = webView.getSettings();
                            settings.setBuiltInZoomControls(true);
                            // setDisplayZoomControls is guarded; if it throws, the default zoom
                            // controls stay.
                            try {
                                settings.setDisplayZoomControls(false);
                            }catch (Exception e){}
                            webView.loadUrl(urlFinal, headers);
                            // The spinner is hidden as soon as the load is started, not when the
                            // page finishes.
                            progressBarLoadWebView.setVisibility(View.GONE);
                        }
                    });
                }
                if (requestToReload == 5) {
                    SharedPreferences preferences = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

                    final Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", "Bearer " + preferences.getString("accessToken", "accessToken"));
                    headers.put("Accept-Language", RestClient.lang);
                    // Unlike code 4, this load runs directly in the callback rather than being
                    // posted to the view.
                    webView2.loadUrl(currentEvolutionChartUrl, headers);
                    progressBarLoadWebView.setVisibility(View.GONE);
                }
            }
            // Cleared so a later status 1 notification repeats nothing until a new code is
            // recorded.
            requestToReload = null;
            chartReloadPending = false;
        } else {
            // The token could not be renewed: the shared ListaPlanoTreino instance is discarded
            // and the login screen is opened with CLEAR_TOP, which removes activities above it
            // when it is already in the back stack.
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();

            getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            Intent intent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Text size of both tab titles, applied in configTabs.
     */
    private static final Integer TAB_TEXT_SIZE = 14;

    /**
     * Holder for one goal from the goals request; values are kept as strings for display, except
     * the id, and url is filled in after construction by getClientPhysicalEvaluationGoalsMobile.
     */
    public class EvaluationGoal {
        public Integer idMetas;
        public String nomeMeta;
        public String valorMeta;
        public String abreviatura;
        public String abreviaturaMeta;
        public String valorAtualCliente;
        public String url;

        public EvaluationGoal(Integer idMetas, String nomeMeta, String valorMeta, String abreviatura, String abreviaturaMeta, String valorAtualCliente) {
            this.idMetas = idMetas;
            this.nomeMeta = nomeMeta;
            this.valorMeta = valorMeta;
            this.abreviatura = abreviatura;
            this.abreviaturaMeta = abreviaturaMeta;
            this.valorAtualCliente = valorAtualCliente;
        }
    }
}
