/*
 * Shows and edits one member's anamnesis questionnaire and risk stratification, loaded from and
 * saved to a REST API, grouped so the user can switch between groups. onCreate reads the staff and
 * member numbers and calls getAllGroupTypesAndAnswers. When that succeeds it chains into
 * getStratAnswers, which fills two locally defined groups (keys 1000000 and 2000000), builds the
 * list adapters and wires the buttons. The nested answers map (group id, then question id, then
 * FichaAnamnese) is the shared state read by the adapters, calcRiskFator and updateAnswers. When a
 * response body carries a non-2xx status, the activity registers as a token observer, records
 * which request to repeat in requestToReload, and onTokenChange either repeats it or returns to
 * login.
 */
package com.syrevan.FMFitnessMove;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.library.Constants;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.CustomListViewFichaAnamneseAdapter;
import com.syrevan.FMFitnessMove.library.FichaAnamnese;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.ListaPlanoTreino;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.FMFitnessMove.library.tokenObserver.Subject;
import com.syrevan.FMFitnessMove.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymFichaAnamneseActivity extends CustomAppCompatActivity implements TokenObserver {



    private String idQuestionarioEstratificacaoRisco;
    /**
     * Risk class shown by the three radio buttons: 1 checks radioButton1, 2 checks radioButton2, 3
     * checks radioButton3. It is set by getStratAnswers and calcRiskFator and sent as
     * riskData.fatorRisco.
     */
    private Integer fatorRisco;
    /**
     * Label and key of the group currently shown; loadType reads both, and the type chooser or the
     * end of getStratAnswers sets them.
     */
    private String currentTypeDesc;
    private Integer currentTypeId;
    /**
     * Member number, parsed from the required "numSocio" intent extra and sent with every request.
     */
    private int numSocio;
    /**
     * Staff number from the login preferences; it falls back to 1000000 when nothing is stored.
     */
    private int fk_numFuncionario;
    private ProgressDialog progressDialog;
    /**
     * Parallel to typesDesc: index i in both lists is the same group, so a position picked from
     * the descriptions maps back to an id.
     */
    private ArrayList<Integer> typesId;
    private ArrayList<String> typesDesc;
    /**
     * Group id, then question id, then question with its answers. Server groups are filled in
     * getAllGroupTypesAndAnswers; the fixed groups 1000000 and 2000000 are filled in
     * getStratAnswers.
     */
    private HashMap<Integer, HashMap<Integer, FichaAnamnese>> answers;
    private Button buttonSelectType;
    private TextView textViewEvaluationNumber;
    private TextView textViewRisco;
    /**
     * Public and static. Inside this class it is only reset to false in onCreate and read in
     * exitDialog, where true makes leaving ask for confirmation.
     */
    public static boolean changed;
    private RadioGroup radioGroupRisco;
    private RadioButton radioButton1;
    private RadioButton radioButton2;
    private RadioButton radioButton3;
    private ListView listViewContent;
    private LinearLayout linearLayoutLista;
    private LinearLayout linearLayoutRisco;
    private Button buttonGuardar;
    /**
     * True unless the server reports no stored questionnaire (id 0). It picks the update or create
     * endpoint, the matching success key, and the save button's label.
     */
    public Boolean edit;

    /**
     * Its key set decides which groups updateAdapters builds adapters for. Keys are first added
     * with null values while loading, then replaced with real adapters.
     */
    private HashMap<Integer, CustomListViewFichaAnamneseAdapter> groupTypesAdapters;
    /**
     * Age and sex may come from the intent extras, but a successful load replaces them with values
     * from the server; both feed the age thresholds for the risk class.
     */
    private int age;
    private String sex;
    /**
     * Stored questionnaire id echoed back on save; 0 marks a member with no questionnaire yet.
     */
    private int idAnamneseQuestionarioClientes;
    /**
     * Which request to repeat after a token refresh: 1 is the answers load, 2 is the risk load, 3
     * is the save. Null means nothing is pending.
     */
    private Integer requestToReload = null;
    private Subject mAccessTokenUtilities;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ficha_anamnese_edit);
        //ajusta o idioma do layout
        LayoutUtilities.setAppLocale(this);
        //ajusta a rotacao automatica de acordo com as definicoes do equipamento
        LayoutUtilities.correctRotation(this);
        //importar componentes do layout
        importarAssets();

        // Start in update mode; the first load switches to create mode when the stored
        // questionnaire id is 0.
        edit = true;
        changed = false;

        // Same preferences file that holds the access token read before each request.
        SharedPreferences sharedPreferencesLogin = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        fk_numFuncionario = Integer.parseInt(sharedPreferencesLogin.getString("numFuncionario", "1000000"));
        Bundle given = getIntent().getExtras();
        // The member number extra is required; sex and age below are optional and act as fallbacks
        // only when the server omits them.
        numSocio = Integer.parseInt(given.getString("numSocio"));


        if(given.containsKey("sex")){
            sex = given.getString("sex");
        }
        if(given.containsKey("age")){
            age = Integer.parseInt(given.getString("age"));
        }

        // Runs after importarAssets, because the load uses the progressDialog created there.
        getAllGroupTypesAndAnswers();
        getSupportActionBar().setTitle(getApplicationContext().getString(R.string.virtualGymfichaanamneseactivity_1));
        // Set up the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes through the same confirmation as Back, and super is still called afterwards.
        if (item.getItemId() == android.R.id.home) {
            exitDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        exitDialog();
    }

    /**
     * Without pending changes the activity closes at once. Otherwise Yes closes it, while No and
     * Cancel both only close the dialog and leave the activity open.
     */
    public void exitDialog() {
        if(!changed){
            this.finish();
        }else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.virtualGymfichaanamneseactivity_2);
            builder.setMessage(R.string.virtualGymfichaanamneseactivity_3);
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    VirtualGymFichaAnamneseActivity.this.finish();
                }
            });
            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            AlertDialog d = builder.create();
            d.show();
        }
    }
    /**
     * The four collections are recreated on every call, so a repeat after a token refresh starts
     * from empty groups instead of appending duplicates.
     */
    private void getAllGroupTypesAndAnswers() {
        //show progress dialog
        progressDialog.setMessage(getString(R.string.wait_please_label));
        progressDialog.show();
        typesId = new ArrayList<>();
        typesDesc = new ArrayList<>();
        answers = new HashMap<>();
        groupTypesAdapters = new HashMap<>();



        RequestParams requestParams = new RequestParams();
        requestParams.put("fk_numSocio", numSocio);
        SharedPreferences sharedPreferences = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        // The stored token is copied into RestClient before each request; the string "accessToken"
        // is used when none is saved.
        RestClient.currentToken = sharedPreferences.getString("accessToken", "accessToken");
        RestClient.get("apiAnamnese.php?method=getAnamneseAnswersClient", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                //dismiss progress dialog
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }

                String jsonString = "";
                try {
                    jsonString = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonObjStructure = new JSONObject(jsonString);
                    // A 200 response can still carry an error status in its body. Such a body
                    // starts a token refresh and marks request 1 for onTokenChange to repeat. A
                    // body that is not JSON is logged here and then fails again in the parse
                    // below, which shows the error alert.
                    if (jsonObjStructure.has("status") && (jsonObjStructure.getInt("status") < 200 || jsonObjStructure.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymFichaAnamneseActivity.this);
                        requestToReload = 1;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymFichaAnamneseActivity.this, getApplicationContext(), progressDialog);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(jsonString);
                    // Check for success tag
                    int success = Integer.valueOf(jsonResponse.getInt("successGetAnamneseAnswersClient"));
                    if (success == 1)  {

                        // Values from the server replace the sex and age passed in the intent.
                        if(jsonResponse.has("sexo")){
                            sex = jsonResponse.getString("sexo");
                        }
                        if(jsonResponse.has("dataDeNascimento")){
                            // The birth date is expected as yyyy-MM-dd and the age comes from
                            // VirtualGymListUsersActivity.getAge. An unparsable date gives age 0,
                            // which is below both the 45 and 55 thresholds.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

                            // calc age
                            Calendar c2 = Calendar.getInstance();

                            try {
                                c2.setTime(sdf.parse(jsonResponse.getString("dataDeNascimento")));
                                int age2 = VirtualGymListUsersActivity.getAge(c2);
                                age = age2;
                            } catch (ParseException e) {
                                age = 0;
                            }
                        }



                        // The field keeps the id for saving. The local copy with the same name is
                        // the one put into each answer below. A value of 0 switches this screen to
                        // create mode.
                        idAnamneseQuestionarioClientes = jsonResponse.getInt("idAnamneseQuestionarioClientes");
                        Integer idAnamneseQuestionarioClientes = jsonResponse.getInt("idAnamneseQuestionarioClientes");
                        if (idAnamneseQuestionarioClientes == 0){
                            edit = false;
                        }
                        JSONArray dados = new JSONArray();
                        if(jsonResponse.has("getAnamneseTypes")) {
                            dados = jsonResponse.getJSONArray("getAnamneseTypes");
                        }
                        // Server groups are added in response order, each with an empty question
                        // map and a null adapter placeholder that updateAdapters fills later.
                        for(int i = 0;i < dados.length(); i++) {
                            JSONObject obj = dados.getJSONObject(i);
                            typesId.add(obj.getInt("idTipoAnamnese"));
                            typesDesc.add(obj.getString("descricao"));
                            answers.put(obj.getInt("idTipoAnamnese"), new HashMap<Integer, FichaAnamnese>());
                            groupTypesAdapters.put(obj.getInt("idTipoAnamnese"), null);
                        }

                        // Two fixed groups are appended after the server groups, so they are last
                        // in the chooser. getStratAnswers fills their questions. Their ids share
                        // the key space with server idTipoAnamnese values, so a server group must
                        // not use either number.
                        typesId.add(1000000);
                        typesDesc.add("PAR_Q & YOU");
                        answers.put(1000000, new HashMap<Integer, FichaAnamnese>());
                        groupTypesAdapters.put(1000000, null);

                        typesId.add(2000000);
                        typesDesc.add("ESTRATIFICAÇÃO DO RISCO");
                        answers.put(2000000, new HashMap<Integer, FichaAnamnese>());
                        groupTypesAdapters.put(2000000, null);

                        JSONArray asnwersArray = new JSONArray();

                        if(jsonResponse.has("getAllAnswers")) {
                            asnwersArray = jsonResponse.getJSONArray("getAllAnswers");
                        }

                        int count = 0;

                        // Each row is one answer. Several rows can belong to the same question,
                        // and they are collected under it in row order.
                        for(int i = 0;i < asnwersArray.length(); i++) {
                            JSONObject obj = asnwersArray.getJSONObject(i);
                            Integer idQuestion = obj.getInt("idAnamnesePerguntas");
                            Integer typeQuestion = obj.getInt("fk_idTipoPergunta");
                            Integer fk_idTipoAnamnese = obj.getInt("fk_idTipoAnamnese");
                            Integer sexo = obj.getInt("sexo");
                            Integer idAnswer = obj.getInt("idAnamneseRespostas");
                            String pergunta = obj.getString("pergunta");
                            String placeHolder = obj.getString("placeHolder");

                            String resposta = obj.getString("resposta");

                            // Empty answers get a placeholder, except for question type 3, which
                            // stays empty. Type 5 gets "0" and every other type gets "-". For
                            // example, an empty type 1 answer becomes "-".
                            if (resposta.equals("") && typeQuestion != 3 ) {
                                if (typeQuestion == 5) {
                                    resposta = "0";
                                }else {
                                    resposta = "-";
                                }
                            }


                            // The first row seen for a question creates it with the running
                            // counter as its order value. The counter runs across all groups, so
                            // rows for q10, q10, q7 give q10 order 0 and q7 order 1.
                            if (!answers.get(fk_idTipoAnamnese).containsKey(idQuestion)) {
                                answers.get(fk_idTipoAnamnese).put(idQuestion, new FichaAnamnese(idQuestion, pergunta, count));
                                count++; //contador para nao ordenar pelo id mas pela ordem dos dados recebidos
                            }

                            // Each row's fk_idTipoAnamnese has to be one of the groups listed in
                            // getAnamneseTypes, because the map lookup has no fallback.
                            answers.get(fk_idTipoAnamnese).get(idQuestion).respostas.add
                                    (new FichaAnamnese.FichaAnamneseRespostas(typeQuestion, fk_idTipoAnamnese, sexo, idAnamneseQuestionarioClientes, idAnswer, placeHolder, resposta));
                        }

                    } else {
                        // The alert's OK calls onBackPressed, so a failed load leaves the screen
                        // through exitDialog.
                        showAlertDialogMessage2(getString(R.string.VirtualGymEditPhyEvalActivity_24), getString(R.string.no_comunication_message));
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage2(getString(R.string.VirtualGymEditPhyEvalActivity_24), getString(R.string.no_comunication_message));
                    return;
                }
                // Runs only after a successful response, because it relies on the fixed groups
                // and maps created above.
                getStratAnswers();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // called when response HTTP status is "4XX" (eg. 401, 403, 404)

                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }

                // When Http response code is '404'
                if (statusCode == 404) {
                    showAlertDialogMessage2(getString(R.string.VirtualGymEditPhyEvalActivity_24), getString(R.string.no_comunication_message));
                }
                // When Http response code is '500'
                else if (statusCode == 500) {
                    showAlertDialogMessage2(getString(R.string.VirtualGymEditPhyEvalActivity_24), getString(R.string.no_comunication_message));
                }
                // When Http response code other than 404, 500
                else {
                    showAlertDialogMessage2(getString(R.string.VirtualGymEditPhyEvalActivity_24), getString(R.string.no_comunication_message));

                }
            }
        });
    }

    /**
     * Adds fixed questions and their stored or default answers to the two local groups, sets
     * fatorRisco, and then builds the screen. It relies on the empty maps for keys 1000000 and
     * 2000000 that getAllGroupTypesAndAnswers created.
     */
    private void getStratAnswers() {

        //show progress dialog
        progressDialog.setMessage(getString(R.string.VirtualGymCompareImages_1));
        progressDialog.show();



        RequestParams requestParams = new RequestParams();
        requestParams.put("fk_numSocio", numSocio);
        SharedPreferences sharedPreferences = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        RestClient.currentToken = sharedPreferences.getString("accessToken", "accessToken");
        // Token handling follows the same pattern as the first load, with requestToReload set to
        // 2.
        RestClient.get("apiAnamnese.php?method=getRiskStratificationData", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                //dismiss progress dialog
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }

                String jsonString = "";
                try {
                    jsonString = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonObjStructure = new JSONObject(jsonString);
                    if (jsonObjStructure.has("status") && (jsonObjStructure.getInt("status") < 200 || jsonObjStructure.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymFichaAnamneseActivity.this);
                        requestToReload = 2;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymFichaAnamneseActivity.this, getApplicationContext(), progressDialog);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonResponse = new JSONObject(jsonString);
                    // Check for success tag
                    int success = Integer.valueOf(jsonResponse.getInt("successGetRiskStratificationData"));

                    if (success == 1)  {

                        // Seven questions in the 1000000 group, using keys 1 to 7 and order values
                        // 1 to 7, with texts from string resources.
                        answers.get(1000000).put(1, new FichaAnamnese(1, getString(R.string.qy1), 1));
                        answers.get(1000000).put(2, new FichaAnamnese(2, getString(R.string.qy2), 2));
                        answers.get(1000000).put(3, new FichaAnamnese(3, getString(R.string.qy3), 3));
                        answers.get(1000000).put(4, new FichaAnamnese(4, getString(R.string.qy4), 4));
                        answers.get(1000000).put(5, new FichaAnamnese(5, getString(R.string.qy5), 5));
                        answers.get(1000000).put(6, new FichaAnamnese(6, getString(R.string.qy6), 6));
                        answers.get(1000000).put(7, new FichaAnamnese(7, getString(R.string.qy7), 7));

                        // Keys 100 and 200 are headings with order values 100 and 200. Questions 1
                        // to 8 get 101 to 108 and questions 9 and 10 get 201 and 202, so in order
                        // value each heading comes just before its own questions. The headings get
                        // no answers, and calcRiskFator only reads keys 1 to 10.
                        answers.get(2000000).put(100, new FichaAnamnese(100, getString(R.string.fr_titulo1),100));
                        answers.get(2000000).put(200, new FichaAnamnese(200, getString(R.string.fr_titulo2),200));
                        answers.get(2000000).put(1, new FichaAnamnese(1, getString(R.string.fr1),101));
                        answers.get(2000000).put(2, new FichaAnamnese(2, getString(R.string.fr2),102));
                        answers.get(2000000).put(3, new FichaAnamnese(3, getString(R.string.fr3),103));
                        answers.get(2000000).put(4, new FichaAnamnese(4, getString(R.string.fr4),104));
                        answers.get(2000000).put(5, new FichaAnamnese(5, getString(R.string.fr5),105));
                        answers.get(2000000).put(6, new FichaAnamnese(6, getString(R.string.fr6),106));
                        answers.get(2000000).put(7, new FichaAnamnese(7, getString(R.string.fr7),107));
                        answers.get(2000000).put(8, new FichaAnamnese(8, getString(R.string.fr8),108));
                        answers.get(2000000).put(9, new FichaAnamnese(9, getString(R.string.fr9),201));
                        answers.get(2000000).put(10, new FichaAnamnese(10, getString(R.string.fr10),202));

                        // The payload is a JSONArray when the member has no stored stratification
                        // and a JSONObject when one exists; each case is handled in its own
                        // branch.
                        Object dados = jsonResponse.get("getRiskStratificationData");


                        // sem registos!
                        if(dados instanceof JSONArray){
                            // With no stored record, every answer starts as "0" and the class
                            // starts at 1. It is raised to 2 for men aged 45 or more and for women
                            // aged 55 or more. For example, sex "F" with age 60 gives 2.
                            fatorRisco = 1;
                            answers.get(1000000).get(1).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9998, "0"));
                            answers.get(1000000).get(2).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9998, "0"));
                            answers.get(1000000).get(3).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9998, "0"));
                            answers.get(1000000).get(4).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9998, "0"));
                            answers.get(1000000).get(5).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9998, "0"));
                            answers.get(1000000).get(6).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9998, "0"));
                            answers.get(1000000).get(7).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9998, "0"));

                            answers.get(2000000).get(1).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9999, "0"));
                            answers.get(2000000).get(2).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9999, "0"));
                            answers.get(2000000).get(3).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9999, "0"));
                            answers.get(2000000).get(4).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9999, "0"));
                            answers.get(2000000).get(5).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9999, "0"));
                            answers.get(2000000).get(6).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9999, "0"));
                            answers.get(2000000).get(7).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9999, "0"));
                            answers.get(2000000).get(8).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9999, "0"));
                            answers.get(2000000).get(9).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9999, "0"));
                            answers.get(2000000).get(10).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9999, "0"));


                            // Sex is compared to exactly "M" or "F"; any other value keeps class
                            // 1.
                            if(sex.equals("M")){
                                if(age >= 45){
                                    fatorRisco = 2;
                                }
                            }
                            if(sex.equals("F")){
                                if(age >= 55){
                                    fatorRisco = 2;
                                }
                            }
                        }

                        if(dados instanceof JSONObject) {
                            // get the data
                            JSONObject obj = (JSONObject) dados;
                            //1- Aparentemente saudável, 2- Risco Aumentado, 3- Doença Conhecida
                            fatorRisco = obj.getInt("fatorRisco");
                            answers.get(1000000).get(1).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9998, obj.getString("resposta1_qy")));
                            answers.get(1000000).get(2).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9998, obj.getString("resposta2_qy")));
                            answers.get(1000000).get(3).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9998, obj.getString("resposta3_qy")));
                            answers.get(1000000).get(4).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9998, obj.getString("resposta4_qy")));
                            answers.get(1000000).get(5).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9998, obj.getString("resposta5_qy")));
                            answers.get(1000000).get(6).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9998, obj.getString("resposta6_qy")));
                            answers.get(1000000).get(7).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9998, obj.getString("resposta7_qy")));

                            answers.get(2000000).get(1).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9999, obj.getString("resposta1_fr")));
                            answers.get(2000000).get(2).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9999, obj.getString("resposta2_fr")));
                            answers.get(2000000).get(3).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9999, obj.getString("resposta3_fr")));
                            answers.get(2000000).get(4).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9999, obj.getString("resposta4_fr")));
                            answers.get(2000000).get(5).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9999, obj.getString("resposta5_fr")));
                            answers.get(2000000).get(6).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9999, obj.getString("resposta6_fr")));
                            answers.get(2000000).get(7).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9999, obj.getString("resposta7_fr")));
                            answers.get(2000000).get(8).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9999, obj.getString("resposta8_fr")));
                            answers.get(2000000).get(9).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9999, obj.getString("resposta_dc")));
                            answers.get(2000000).get(10).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9999, obj.getString("resposta_ssdc")));

                        }
                        // Only after fatorRisco is set in one of the branches does this select the
                        // matching radio button.
                        updateRiskLabel();

                    } else {
                        showAlertDialogMessage2(getString(R.string.VirtualGymEditPhyEvalActivity_24), getString(R.string.no_comunication_message));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage2(getString(R.string.VirtualGymEditPhyEvalActivity_24), getString(R.string.no_comunication_message));
                }


                // This also runs after the error alert above. typesId holds at least the two fixed
                // groups by now, so index 0 exists: it is the first server group, or the fixed
                // 1000000 group when the server sent none.
                currentTypeId = typesId.get(0);
                currentTypeDesc = typesDesc.get(0);

                // Adapters must exist before loadType sets one on the list, and configGuardar
                // reads edit, which the first load has already decided.
                updateAdapters();
                loadType();
                configTypesButton();
                configGuardar();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                // When Http response code is '404'
                if (statusCode == 404) {
                    showAlertDialogMessage2(getString(R.string.VirtualGymEditPhyEvalActivity_24), getString(R.string.no_comunication_message));
                }
                // When Http response code is '500'
                else if (statusCode == 500) {
                    showAlertDialogMessage2(getString(R.string.VirtualGymEditPhyEvalActivity_24), getString(R.string.no_comunication_message));
                }
                // When Http response code other than 404, 500
                else {
                    showAlertDialogMessage2(getString(R.string.VirtualGymEditPhyEvalActivity_24), getString(R.string.no_comunication_message));
                }
            }
        });
    }
    /**
     * Builds one JSON body and posts it. root holds the ids, anamneseData holds one object for
     * each answer of the server groups, and riskData holds fatorRisco plus the 17 fixed answers.
     */
    public void updateAnswers(){
        JSONObject root = new JSONObject();
        JSONArray anamneseData = new JSONArray();
        JSONObject riskData = new JSONObject();
        try {
            // JSON put errors are only logged, so the request is still sent with whatever keys
            // were added.
            root.put("numFuncionario", fk_numFuncionario);
            root.put("fk_numSocio", numSocio);
            root.put("idAnamneseQuestionarioClientes", idAnamneseQuestionarioClientes);
            root.put("isMobile", 1);

            riskData.put("fatorRisco", fatorRisco);
            riskData.put("fk_numSocio", numSocio);
            riskData.put("numFuncionario", fk_numFuncionario);


        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        for (Integer typeId: typesId) {

            // Each fixed question holds exactly one answer after a load, added in getStratAnswers,
            // so index 0 is the current value.
            if(typeId == 1000000){
                HashMap<Integer,FichaAnamnese> data = answers.get(typeId);

                    try {
                        riskData.put("resposta1_qy", data.get(1).respostas.get(0).resposta.toString());
                        riskData.put("resposta2_qy", data.get(2).respostas.get(0).resposta);
                        riskData.put("resposta3_qy", data.get(3).respostas.get(0).resposta);
                        riskData.put("resposta4_qy", data.get(4).respostas.get(0).resposta);
                        riskData.put("resposta5_qy", data.get(5).respostas.get(0).resposta);
                        riskData.put("resposta6_qy", data.get(6).respostas.get(0).resposta);
                        riskData.put("resposta7_qy", data.get(7).respostas.get(0).resposta);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


            }
            // Questions 9 and 10 go out under resposta_dc and resposta_ssdc, the same keys
            // getStratAnswers reads them from.
            if(typeId == 2000000){
                HashMap<Integer,FichaAnamnese> data = answers.get(typeId);
                    try {
                        riskData.put("resposta1_fr", data.get(1).respostas.get(0).resposta);
                        riskData.put("resposta2_fr", data.get(2).respostas.get(0).resposta);
                        riskData.put("resposta3_fr", data.get(3).respostas.get(0).resposta);
                        riskData.put("resposta4_fr", data.get(4).respostas.get(0).resposta);
                        riskData.put("resposta5_fr", data.get(5).respostas.get(0).resposta);
                        riskData.put("resposta6_fr", data.get(6).respostas.get(0).resposta);
                        riskData.put("resposta7_fr", data.get(7).respostas.get(0).resposta);
                        riskData.put("resposta8_fr", data.get(8).respostas.get(0).resposta);
                        riskData.put("resposta_dc", data.get(9).respostas.get(0).resposta);
                        riskData.put("resposta_ssdc", data.get(10).respostas.get(0).resposta);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


            }


            // Server groups are flattened into one object per answer. They follow HashMap key
            // order, not display order, and an answer's own id lets the server match rows.
            if(typeId != 2000000 && typeId != 1000000) {


                HashMap<Integer, FichaAnamnese> questions = answers.get(typeId);
                for (Integer questionId : questions.keySet()) {
                    ArrayList<FichaAnamnese.FichaAnamneseRespostas> respostas = questions.get(questionId).respostas;
                    for (FichaAnamnese.FichaAnamneseRespostas resposta : respostas) {
                        Integer idAnswer = resposta.idAnamneseRespostas;
                        String answer = resposta.resposta;
                        Integer tipo = resposta.fk_idTipoPergunta;
                        JSONObject data = new JSONObject();
                        try {
                            data.put("idAnamneseRespostas", idAnswer);
                            data.put("resposta", answer);
                            data.put("fk_idAnamnesePerguntas", questionId);
                            data.put("fk_idTipoPergunta", tipo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        anamneseData.put(data);
                    }
                }
            }
        }

        try {
            root.put("anamneseData", anamneseData);
            root.put("riskData", riskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(root.toString(), "UTF-8");

        String url;
        // The endpoint follows edit; the success key read from the response below has to match it.
        if (edit){
            url = "apiAnamnese.php?method=updateAnamneseInquiry";
        }else {
            url = "apiAnamnese.php?method=createAnamneseInquiry";
        }



        //show progress dialog
        progressDialog.setMessage("A guardar ficha de anamnese ... Por favor, aguarde.");
        progressDialog.show();
        SharedPreferences sharedPreferences = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        RestClient.currentToken = sharedPreferences.getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, url, entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                //dismiss progress dialog
                if(progressDialog != null)
                    progressDialog.dismiss();
                String jsonString = "";
                try {
                    jsonString = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    org.json.JSONObject jsonObjStructure = new org.json.JSONObject(jsonString);
                    // A token error marks request 3, and the repeat rebuilds the body from the
                    // current answers, so edits made in the meantime are included.
                    if (jsonObjStructure.has("status") && (jsonObjStructure.getInt("status") < 200 || jsonObjStructure.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymFichaAnamneseActivity.this);
                        requestToReload = 3;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymFichaAnamneseActivity.this, getApplicationContext(), progressDialog);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String action = ""; // criada ou atualizada

                if (!edit){
                    action = "criada";
                }else {
                    action = "atualizada";
                }

                try {
                    org.json.JSONObject jsonResponse = new org.json.JSONObject(jsonString);
                    // Check for success tag
                    int success;
                    if (edit){
                        // The success flag is read as a string and parsed; a missing key or a
                        // non-number lands in the catch below and shows the error dialog.
                        success = Integer.parseInt(jsonResponse.getString("successUpdateAnamneseInquiry"));
                    }else {
                        success = Integer.parseInt(jsonResponse.getString("successCreateAnamneseInquiry"));
                    }



                    // Success shows a dialog whose OK closes the activity. The error dialogs close
                    // only themselves, so the user can save again.
                    if (success == 1)  {

                        if(edit){
                            showAlertDialogMessage("Sucesso", "A ficha de anamnese foi "+action+" com sucesso");
                        }else {
                            showAlertDialogMessage("Sucesso", "A ficha de anamnese foi "+action+" com sucesso");
                        }
                    } else {
                        showAlertDialogMessageError("Falha no pedido", "Ocorreu um erro a comunicar com o servidor.\nPor favor, tente novamente");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessageError("Falha no pedido", "Ocorreu um erro a comunicar com o servidor.\nPor favor, tente novamente");
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                //dismiss progress dialog
                if(progressDialog != null)
                    progressDialog.dismiss();
                showAlertDialogMessageError("Falha no pedido", "Ocorreu um erro a comunicar com o servidor.\nPor favor, tente novamente");

            }
        });
    }
    /**
     * Priority order is known disease, then age, then risk answers. Question 9 or 10 equal to "1"
     * gives 3. Otherwise men aged 45 or more and women aged 55 or more give 2. The radio button is
     * refreshed only when the class actually changes.
     */
    public void calcRiskFator(){

        Integer riscoAumentado = 0;
        // The else-if means question 10 is checked only when 9 is not "1"; either one alone brings
        // the counter to 1.
        if (answers.get(2000000).get(9).respostas.get(0).resposta.equals("1")){
            riscoAumentado++;
        }else if (answers.get(2000000).get(10).respostas.get(0).resposta.equals("1")){
            riscoAumentado++;
        }

        // The counter is 1 here only through questions 9 and 10. Every path that does not return
        // leaves it at 0, so the count below starts from zero.
        if (riscoAumentado == 1){
          // doença conhecida
            if(fatorRisco != 3){
                fatorRisco = 3;
                updateRiskLabel();
            }
            return;
        }
        // HOMENS MAIOR 45, MULHERES MAIOR 55
        if(sex.equals("M")){
            if(age >= 45){

                // risco aumentado
                if(fatorRisco != 2){
                    fatorRisco = 2;
                    updateRiskLabel();
                }
                return;
            }
        }
        if(sex.equals("F")){
            if(age >= 55){
                // risco aumentado
                if(fatorRisco != 2){
                    fatorRisco = 2;
                    updateRiskLabel();
                }

                return;
            }
        }
        //SAUDAVEL, RISCO AUMENTADO

        if (answers.get(2000000).get(1).respostas.get(0).resposta.equals("1")){
           riscoAumentado++;
        }
        if (answers.get(2000000).get(2).respostas.get(0).resposta.equals("1")){
            riscoAumentado++;
        }
        if (answers.get(2000000).get(3).respostas.get(0).resposta.equals("1")){
            riscoAumentado++;
        }
        if (answers.get(2000000).get(4).respostas.get(0).resposta.equals("1")){
            riscoAumentado++;
        }
        if (answers.get(2000000).get(5).respostas.get(0).resposta.equals("1")){
            riscoAumentado++;
        }
        if (answers.get(2000000).get(6).respostas.get(0).resposta.equals("1")){
            riscoAumentado++;
        }
        if (answers.get(2000000).get(7).respostas.get(0).resposta.equals("1")){
            riscoAumentado++;
        }
        if (answers.get(2000000).get(8).respostas.get(0).resposta.equals("1")){
            riscoAumentado--;
        }



        if(riscoAumentado < 2){
            // saudavel
            if(fatorRisco != 1){
                fatorRisco = 1;
                updateRiskLabel();
            }
        }else {
            // risco aumentado
            if(fatorRisco != 2){
                fatorRisco = 2;
                updateRiskLabel();
            }
        }


    }
    /**
     * The buttons sit in one RadioGroup, so checking one clears the others. A value outside 1 to 3
     * leaves the current selection as it is.
     */
    public void updateRiskLabel(){
        if(fatorRisco == 1){
            radioButton1.setChecked(true);
        }
        if(fatorRisco == 2){
            radioButton2.setChecked(true);
        }
        if(fatorRisco == 3){
            radioButton3.setChecked(true);
        }
    }
    /**
     * Must run before any request, because every network method shows this progressDialog.
     */
    private void importarAssets(){

        progressDialog = new ProgressDialog(VirtualGymFichaAnamneseActivity.this);

        buttonSelectType = (Button)findViewById(R.id.buttonSelectType);
        textViewEvaluationNumber = (TextView)findViewById(R.id.textViewEvaluationNumber);
        textViewRisco = (TextView)findViewById(R.id.textViewRisco);
        textViewEvaluationNumber.setText("Ficha Anamnese");

        listViewContent = (ListView)findViewById(R.id.listViewContent);
        linearLayoutLista = (LinearLayout)findViewById(R.id.linearLayoutLista);
        linearLayoutRisco = (LinearLayout)findViewById(R.id.linearLayoutRisco);
        buttonGuardar = (Button)findViewById(R.id.buttonGuardar);
        radioGroupRisco = (RadioGroup)findViewById(R.id.radioGroupRisco);
        // The radio buttons cannot be clicked, so only updateRiskLabel changes which one is
        // selected.
        radioGroupRisco.setEnabled(false);

        radioButton1 = (RadioButton)findViewById(R.id.radioButton1);
        radioButton1.setClickable(false);
        radioButton1.setText("APARENTEMENTE SAUDAVEL");

        radioButton2 = (RadioButton)findViewById(R.id.radioButton2);
        radioButton2.setClickable(false);
        radioButton2.setText("RISCO AUMENTADO");

        radioButton3 = (RadioButton)findViewById(R.id.radioButton3);
        radioButton3.setClickable(false);
        radioButton3.setText("DOENÇA CONHECIDA");


    }

    /**
     * Lists the group descriptions. The picked index is read from typesId as well, which works
     * because both lists were filled together in the same order.
     */
    public void configTypesButton(){
        buttonSelectType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymFichaAnamneseActivity.this);
                final CharSequence[] items = typesDesc.toArray(new CharSequence[typesDesc.size()]);
                builder.setTitle("Escolha a ficha a visualizar")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The 'which' argument contains the index position
                                // of the selected item

                                currentTypeId = typesId.get(which);
                                currentTypeDesc = typesDesc.get(which);
                                loadType();
                            }
                        });
                builder.create().show();
            }
        });
    }

    /**
     * The label and the save endpoint both follow edit, so this is called only after the first
     * load has set it.
     */
    public void configGuardar(){

        if (!edit){
            buttonGuardar.setText("GUARDAR FICHA");
        }else {
            buttonGuardar.setText("ATUALIZAR FICHA");
        }
        buttonGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateAnswers();
            }
        });
    }
    /**
     * Shows the adapter built for the selected group. The risk group shrinks the list to weight 8
     * and shows the risk panel; every other group uses weight 10 and hides the panel.
     */
    public void loadType(){
       buttonSelectType.setText(currentTypeDesc);
       listViewContent.setAdapter(groupTypesAdapters.get(currentTypeId));

       if(currentTypeId == 2000000){
           LinearLayout.LayoutParams pp = (LinearLayout.LayoutParams)linearLayoutLista.getLayoutParams();
           pp.weight = 8f;
           linearLayoutLista.setLayoutParams(pp);
           linearLayoutRisco.setVisibility(View.VISIBLE);
       }else {
           LinearLayout.LayoutParams pp = (LinearLayout.LayoutParams)linearLayoutLista.getLayoutParams();
           pp.weight = 10f;
           linearLayoutLista.setLayoutParams(pp);
           linearLayoutRisco.setVisibility(View.GONE);
       }

    }

    /**
     * Builds a new adapter for each group key, from that group's questions sorted by
     * FichaAnamnese's natural order. Putting into an existing key while walking the key set does
     * not change the map's structure, so the loop is not interrupted.
     */
    public void updateAdapters(){

       for (Integer typeId : groupTypesAdapters.keySet()){

           ArrayList<FichaAnamnese> list =  new ArrayList<FichaAnamnese>(answers.get(typeId).values());
           Collections.sort(list);
           CustomListViewFichaAnamneseAdapter newAdapter = new CustomListViewFichaAnamneseAdapter(getApplicationContext(), list, this);
           groupTypesAdapters.put(typeId, newAdapter);
       }
    }

    /**
     * Not cancelable, and OK closes the activity; used after a successful save.
     */
    private void showAlertDialogMessage(String title, String message) {
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(this);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                finish();
            }
        });

        alertDialog.create().show();
    }

    /**
     * Not cancelable, and OK calls onBackPressed, so the activity closes directly unless changed
     * is set, in which case the exit confirmation appears.
     */
    private void showAlertDialogMessage2(String title, String message) {
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(this);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                onBackPressed();
            }
        });
        alertDialog.create().show();
    }
    /**
     * Cancelable, and OK does nothing, so the activity stays open for another attempt.
     */
    private void showAlertDialogMessageError(String title, String message) {
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(this);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {

            }
        });

        alertDialog.create().show();
    }

    @Override
    public void onTokenChange(Integer response) {
        // A new token repeats the request that failed, and the marker is then cleared so a later
        // refresh does not repeat it again.
        if (response == AccessTokenUtilities.TOKEN_GERADO) {
            // reenviar pedido já que o token foi refreshed
            if (requestToReload != null){
                if(requestToReload == 1)getAllGroupTypesAndAnswers();
                if(requestToReload == 2)getStratAnswers();
                if(requestToReload == 3)updateAnswers();
            }
            requestToReload = null;
        }else{
            // user logged out => reset related Singletons and logout
            // apagar plano de treino e categorias atuais ao sair da conta!
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();

            //show login screen
            getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            Intent i = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            // Closing all the Activities
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }


    }
}
