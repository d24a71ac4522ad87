/*
 * Loads a catalogue of exercises in four categories and of group classes from the REST API, shows
 * one category at a time in a list, and returns the entries whose add flag is true to the calling
 * activity as a JSON string. The flow is onCreate, then importarAssets to bind views and handlers,
 * then getAllExercises, which on success chains into getAllGroupClasses, which ends in
 * setUpAdapters. The plano extra selects one of two modes: group classes filtered by weekday, or
 * the other four categories filtered by muscle group. If a response reports a non-2xx status, the
 * activity registers as a token observer and onTokenChange replays the request that failed.
 * Per-category values and notes are kept in shared arrays, edited in a separate activity and
 * copied into every selected entry of that category on save.
 */
package com.syrevan.FMFitnessMove;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.library.ConstantsNew;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.CustomListViewAddExerciseAdapter;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.ListaPlanoTreino;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.FMFitnessMove.library.tokenObserver.Subject;
import com.syrevan.FMFitnessMove.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity screen that also acts as the TokenObserver it registers with AccessTokenUtilities
 * whenever a request comes back with a non-2xx status.
 */
public class VirtualGymAddExerciseActivity extends CustomAppCompatActivity implements TokenObserver{

    /**
     * Set only when a token refresh is started; it holds the singleton returned by
     * AccessTokenUtilities.getInstance().
     */
    private Subject mAccessTokenUtilities;
    /**
     * Which request onTokenChange must replay: 1 for getAllExercises, 2 for getAllGroupClasses,
     * null when no refresh is pending.
     */
    private Integer requestToReload = null;

    /**
     * Created in importarAssets and shared by both requests; getAllExercises leaves it open on
     * success so that getAllGroupClasses can reuse it.
     */
    private ProgressDialog progressDialog;
    private LinearLayout linearLayoutSearch;

    private Button buttonSelectType;
    private Button buttonSelectMuscle;
    private Button buttonSelectDay;
    private Button buttonEditar;
    private Button buttonGuardar;
    private ListView listViewContent;

    /**
     * Category name to its entries; getAllExercises creates all five keys, so get() on these names
     * never returns null once loading has started.
     */
    private HashMap<String, List<Exercise>> exercises;
    /**
     * One adapter per visible category, built in setUpAdapters; it stays null until that runs,
     * which is why the search handlers check it first.
     */
    private HashMap<String, CustomListViewAddExerciseAdapter> adapters;
    /**
     * Category names offered in the type picker; setUpAdapters prunes it to one mode, so it can be
     * shorter than the keys of exercises.
     */
    private ArrayList<String> exercisesTypes;
    private ArrayList<String> muscularTypes;
    /**
     * Muscle-group description to id; the "all" label from
     * R.string.VirtualGymAddExerciseActivity_1 maps to 0, matching the initial value of filterId.
     */
    private HashMap<String, Integer> muscularId;

    /**
     * Name of the category shown in the list; null until setUpAdapters picks the first remaining
     * type, and the Editar button does nothing while it is null.
     */
    private String currentType;
    private String currentDay;
    /**
     * Weekday id looked up from ConstantsNew.NEW_WEEK_DAYS_ID; used as the adapter filter key only
     * in group-class mode.
     */
    private Integer currentDayId;

    /**
     * Mode string from the intent; equal to R.string.edit_train_plan_24 means group-class mode,
     * and it is echoed back under "plano" by save.
     */
    private String plano;
    private Integer numSocio;
    private Integer numFuncionario;

    /**
     * Current search text, reapplied with filterId whenever the category or the muscle group
     * changes.
     */
    private String searchTerm = "";
    /**
     * Muscle-group id passed to the adapter filter; 0 selects the "all" entry.
     */
    private Integer filterId = 0;
    /**
     * Label shown on the muscle button, replaced in onCreate by the "all" string.
     */
    private String filter = "";

    /**
     * exitDialogFlag is copied from the editor's result and decides whether leaving asks to save
     * first; exitDialogFlag2 is what save returns to the caller.
     */
    public boolean exitDialogFlag = false, exitDialogFlag2 = false;

    /**
     * Per-category values in the order the Editar handler labels them: 5 for functional training,
     * 4 for cardio, 4 for weight training, 2 for stretching. The Editar handler reads fixed
     * indexes, so values returned by the editor must split into at least that many lines.
     */
    private String[] treinoFunionalData = {"0", "0", "0", "0", "0"};
    private String[] cardioData = {"0", "0", "0", "0"};
    private String[] musculacaoData = {"0", "0", "0", "0"};
    private String[] alongamentosData = {"0", "0"};

    /**
     * Per-category notes returned by the editor (or, for group classes, typed in
     * showTextDialogNotes) and copied into each saved entry of that category.
     */
    private String obsFuncional      = "";
    private String obsCardio      = "";
    private String obsMusc      = "";
    private String obsAlong      = "";
    private String obsAulas      = "";

    /**
     * One list row, holding both catalogue data and the add flag that save reads; which fields are
     * filled depends on the constructor used.
     */
    public class Exercise{

        public String type;
        public String id;
        public String nome;
        public Boolean add;
        public Boolean filter = true;
        public String musculoAgonista;
        public String esp;
        public String idGrupoMuscular;

        /**
         * Group-class fields, filled only by the ten-argument constructor.
         */
        public String hora;
        public String localAtividade;
        public String prof;
        public Integer diaSemana;
        public Integer duracao;
        public String gasto_calorico;
        public String lotacaoTotal;

        /**
         * Machine number; set only for weight-training entries, left empty for the others built
         * with the four- or six-argument constructors.
         */
        public String numMaq;

        /**
         * Group-class entry: esp, musculoAgonista, numMaq and idGrupoMuscular stay null, and none
         * of them is read by the group-class branch of save.
         */
        public Exercise(String type, String id, String nome, String hora, String prof, Integer diaSemana, Integer duracao,
                        String gasto_calorico, String localAtividade, String lotacaoTotal){
            this.type = type;
            this.id = id;
            this.nome = nome;
            this.hora = hora;
            this.prof = prof;
            this.diaSemana = diaSemana;
            this.duracao = duracao;
            this.add = false;
            this.gasto_calorico = gasto_calorico;
            this.localAtividade = localAtividade;
            this.lotacaoTotal = lotacaoTotal;
        }

        /**
         * Cardio entry with no muscle group, so idGrupoMuscular stays null and musculoAgonista is
         * empty.
         */
        public Exercise(String type, String id, String nome, String esp){
            this.type = type;
            this.id = id;
            this.nome = nome;
            this.esp = esp;
            this.musculoAgonista = "";
            this.add = false;
            this.numMaq = "";
        }

        /**
         * Entry tied to a muscle group by idGrupoMuscular, used for stretching, functional
         * training and weight training.
         */
        public Exercise(String type, String id, String nome, String esp, String idGrupoMuscular, String musculoAgonista){
            this.type = type;
            this.id = id;
            this.nome = nome;
            this.esp = esp;
            this.idGrupoMuscular = idGrupoMuscular;
            this.musculoAgonista = musculoAgonista;
            this.add = false;
            this.numMaq = "";
        }

        public void setNumMaq(String numMaq) {
            this.numMaq = numMaq;
        }

        /**
         * Marks or unmarks the entry for save; every constructor starts it at false.
         */
        public void setAdd(Boolean add) {
            this.add = add;
        }
    }

    /**
     * importarAssets must run before getAllExercises, because it creates the progressDialog and
     * buttons that the request path uses right away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_exercise);
        LayoutUtilities.correctRotation(this);
        // Starts the muscle button label on the "all" entry, which setUpAdapters later writes to
        // the button.
        filter = getString(R.string.VirtualGymAddExerciseActivity_1);

        importarAssets();
        SharedPreferences sharedPreferences = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        // The preference is stored as a string; a missing value yields 0, but a non-numeric string
        // would make parseInt throw here.
        numFuncionario = Integer.parseInt(sharedPreferences.getString("numFuncionario", "0"));

        Bundle bundle = getIntent().getExtras();
        // The intent must carry extras and a "plano" string, since both are dereferenced without a
        // null check; a missing "numSocio" gives 0.
        this.plano = bundle.getString("plano");
        this.numSocio = bundle.getInt("numSocio");

        // Starts the asynchronous chain; the list stays empty until both requests finish and
        // setUpAdapters runs.
        getAllExercises();

        // Group-class mode gets a different toolbar title; the same comparison drives
        // setUpAdapters.
        if(plano.equals(getString(R.string.edit_train_plan_24))){
            getSupportActionBar().setTitle(R.string.VirtualGymAddExerciseActivity_10);
        }else{
            getSupportActionBar().setTitle(R.string.VirtualGymAddExerciseActivity_2);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    /**
     * Inflates the menu that holds the search action handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_exercise_menu, menu);
        return true;
    }

    /**
     * Up navigation behaves like onBackPressed: it asks to save only when the editor reported
     * changes through exitDialogFlag.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer id = item.getItemId();
        if(id == android.R.id.home){
            if(exitDialogFlag){
                exitDialog();
            }else{
                finish();
            }
            return true;
        }
        // Toggles the search panel but does not return true, so the item still falls through to
        // the superclass handler.
        if (id == R.id.action_search){
            if(this.linearLayoutSearch.getVisibility() == View.VISIBLE){
                linearLayoutSearch.setVisibility(View.GONE);
            }else{
                linearLayoutSearch.setVisibility(View.VISIBLE);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks to save before leaving only when exitDialogFlag is set; otherwise it closes without
     * returning a result.
     */
    @Override
    public void onBackPressed(){
        if(exitDialogFlag){
            exitDialog();
        }else{
            finish();
        }
    }

    /**
     * Stores what VirtualGymEditExerciseValuesActivity returns; any other request code or result
     * code is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == ConstantsNew.EDIT_VALUES && resultCode == ConstantsNew.EXERCISE_SUCCESS){
            Bundle bundle = data.getExtras();
            String nome = bundle.getString("nome");
            String values = bundle.getString("values");
            String obs = bundle.getString("obs");
            // The flag is replaced, not ORed, so a later edit that returns false clears an earlier
            // true.
            exitDialogFlag = bundle.getBoolean("exitDialogFlag");
            // The returned name picks the category; values is split on newlines, so
            // "10\n3\n12\n60" replaces musculacaoData with four strings.
            if(nome.equals("Treino Funcional")){
                treinoFunionalData = values.split("\n");
                obsFuncional = obs;
            } else if(nome.equals("Cardio")){
                cardioData = values.split("\n");
                obsCardio = obs;
            }else if(nome.equals("Musculação")){
                musculacaoData = values.split("\n");
                obsMusc = obs;
            } else if(nome.equals("Alongamentos")){
                alongamentosData = values.split("\n");
                obsAlong = obs;
            }
            else if(nome.equals("Aulas de Grupo")){
                obsAulas = obs;
            }
        }
    }

    /**
     * Resets every collection before loading, so a replay after a token refresh rebuilds them
     * instead of adding duplicates.
     */
    private void getAllExercises(){
        this.exercises = new HashMap<>();
        this.exercisesTypes = new ArrayList<>();
        this.muscularTypes = new ArrayList<>();
        this.muscularId = new HashMap<>();
        // The five category keys are fixed here; the JSON parsing, the type picker and save all
        // look them up by these exact names.
        this.exercises.put("Treino Funcional", new ArrayList<Exercise>());
        this.exercises.put("Cardio", new ArrayList<Exercise>());
        this.exercises.put("Musculação", new ArrayList<Exercise>());
        this.exercises.put("Alongamentos", new ArrayList<Exercise>());
        this.exercises.put("Aulas de Grupo", new ArrayList<Exercise>());
        this.exercisesTypes.add("Treino Funcional");
        this.exercisesTypes.add("Cardio");
        this.exercisesTypes.add("Musculação");
        this.exercisesTypes.add("Alongamentos");
        this.exercisesTypes.add("Aulas de Grupo");
        // The dialog is left open on success and reused by getAllGroupClasses; it is dismissed
        // only on the error paths below.
        progressDialog.setMessage(getString(R.string.VirtualGymAddExerciseActivity_3));
        progressDialog.show();
        RequestParams requestParams = new RequestParams();
        requestParams.put("numFuncionario", numFuncionario);
        requestParams.put("numSocio", numSocio);
        // The access token is read from preferences before each request, so a token renewed by
        // AccessTokenUtilities is picked up on replay.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        // Sends numFuncionario and numSocio as query parameters; callbacks from this async client
        // run on the thread that made the request.
        RestClient.get("api.php?method=getExercisesMobile", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result = "";
                try {
                    // On an encoding failure result stays empty, and both JSON parses below then
                    // fail.
                    result = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject object = new JSONObject(result);
                    if (object.has("status")) {
                        // A body whose status lies outside 200..299 is treated as an expired
                        // token: the request is marked as 1 and retried later by onTokenChange.
                        if (object.getInt("status") < 200 || object.getInt("status") > 299) {
                            /**
                             * Perform "Access Token" actions.
                             **/
                            // Instancia o observable
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            // Regista o observer no objeto observable
                            mAccessTokenUtilities.registerObserver(VirtualGymAddExerciseActivity.this);
                            // Indica que esta atividade quer pedir um acess token.
                            requestToReload = 1;
                            // Pede o access token
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(
                                    VirtualGymAddExerciseActivity.this,
                                    getApplicationContext(),
                                    progressDialog);
                            // Returns without dismissing the dialog, which is handed to
                            // generateAccessToken instead.
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The body is parsed a second time because the first try block only looks at
                // status; a missing success key throws and shows the error alert.
                try {
                    JSONObject object = new JSONObject(result);
                    Integer success = object.getInt("successGetExercisesMobile");
                    if(success == 1){
                        // Each catalogue array is optional; a missing key leaves an empty array,
                        // so that category simply has no entries.
                        JSONArray getMuscleGroups = new JSONArray();
                        if(object.has("getMuscleGroups")){
                            getMuscleGroups = object.getJSONArray("getMuscleGroups");
                        }

                        JSONArray getExercisesCardio = new JSONArray();
                        if(object.has("getExercisesCardio")){
                            getExercisesCardio = object.getJSONArray("getExercisesCardio");
                        }

                        JSONArray getExercisesMusculacao = new JSONArray();
                        if(object.has("getExercisesMusculacao")){
                            getExercisesMusculacao = object.getJSONArray("getExercisesMusculacao");
                        }

                        JSONArray getExercisesTreinoFuncional = new JSONArray();
                        if(object.has("getExercisesTreinoFuncional")){
                            getExercisesTreinoFuncional = object.getJSONArray("getExercisesTreinoFuncional");
                        }

                        JSONArray getExercisesAlongamentos = new JSONArray();
                        if(object.has("getExercisesAlongamentos")){
                            getExercisesAlongamentos = object.getJSONArray("getExercisesAlongamentos");
                        }

                        // The "all" entry goes first with id 0, so index 0 of the muscle picker
                        // clears the filter.
                        VirtualGymAddExerciseActivity.this.muscularTypes.add(getString(R.string.VirtualGymAddExerciseActivity_1));
                        VirtualGymAddExerciseActivity.this.muscularId.put(getString(R.string.VirtualGymAddExerciseActivity_1), 0);
                        for(int i = 0; i < getMuscleGroups.length(); i++) {
                            JSONObject innerObject = getMuscleGroups.getJSONObject(i);
                            VirtualGymAddExerciseActivity.this.muscularTypes.add(innerObject.getString("descricao"));
                            VirtualGymAddExerciseActivity.this.muscularId.put(innerObject.getString("descricao"), innerObject.getInt("idGruposMusculares"));
                        }

                        // Cardio uses the four-argument constructor, so its entries have no muscle
                        // group.
                        for(int i = 0; i < getExercisesCardio.length(); i++) {
                            JSONObject innerObject = getExercisesCardio.getJSONObject(i);
                            Exercise exercise = new Exercise("Cardio", innerObject.getString("idMaq"),
                                    innerObject.getString("nome"), innerObject.getString("especificacao"));
                            VirtualGymAddExerciseActivity.this.exercises.get("Cardio").add(exercise);
                        }

                        // Stretching entries take the description of their muscle group. Integer
                        // compared with int unboxes, so the values are compared; with groups all=0
                        // and X=3, fk 3 gives "X". The loop does not break, so the last match
                        // wins.
                        for(int i = 0; i < getExercisesAlongamentos.length(); i++) {
                            JSONObject innerObject = getExercisesAlongamentos.getJSONObject(i);
                            String musculoAgonista = "";
                            for (String muscularType : VirtualGymAddExerciseActivity.this.muscularTypes) {
                                if (VirtualGymAddExerciseActivity.this.muscularId.get(muscularType) == innerObject.getInt("fk_idGruposMusculares")) {
                                    musculoAgonista = muscularType;
                                }
                            }
                            Exercise exercise = new Exercise("Alongamentos", innerObject.getString("idMaq"),
                                    innerObject.getString("nome"), innerObject.getString("especificacao"),
                                    innerObject.getString("fk_idGruposMusculares"), musculoAgonista);
                            VirtualGymAddExerciseActivity.this.exercises.get("Alongamentos").add(exercise);
                        }

                        // Weight training must be parsed after stretching, because musculoAgonista
                        // here is the name of the first stretching exercise with the same group
                        // id, not the muscle-group description; with no such exercise it stays
                        // empty.
                        for(int i = 0; i < getExercisesMusculacao.length(); i++) {
                            JSONObject innerObject = getExercisesMusculacao.getJSONObject(i);
                            String musculoAgonista = "";
                            Integer idGruposMusculares = innerObject.getInt("fk_idGruposMusculares");
                            for(Exercise ex : VirtualGymAddExerciseActivity.this.exercises.get("Alongamentos")){
                                if(Integer.parseInt(ex.idGrupoMuscular) == idGruposMusculares){
                                    musculoAgonista = ex.nome;
                                    break;
                                }
                            }
                            Exercise exercise = new Exercise("Musculação", innerObject.getString("idMaq"),
                                    innerObject.getString("nome"), innerObject.getString("especificacao") , innerObject.getString("fk_idGruposMusculares"), musculoAgonista);
                            // Only weight-training entries read numeroMaq, so the key is required
                            // in that array alone.
                            exercise.setNumMaq(innerObject.getString("numeroMaq"));
                            VirtualGymAddExerciseActivity.this.exercises.get("Musculação").add(exercise);
                        }
                        for(int i = 0; i < getExercisesTreinoFuncional.length(); i++) {
                            JSONObject innerObject = getExercisesTreinoFuncional.getJSONObject(i);
                            String musculoAgonista = "";
                            for (String muscularType : VirtualGymAddExerciseActivity.this.muscularTypes) {
                                if (VirtualGymAddExerciseActivity.this.muscularId.get(muscularType) == innerObject.getInt("fk_idGruposMusculares")) {
                                    musculoAgonista = muscularType;
                                }
                            }
                            Exercise exercise = new Exercise("Treino Funcional", innerObject.getString("idMaq"),
                                    innerObject.getString("nome"), innerObject.getString("especificacao"),
                                    innerObject.getString("fk_idGruposMusculares"), musculoAgonista);
                            VirtualGymAddExerciseActivity.this.exercises.get("Treino Funcional").add(exercise);
                        }
                        // Chains the second request and returns early, so the dialog stays open
                        // until group classes load.
                        getAllGroupClasses();
                        return;
                    }else{
                        // A success value other than 1 shows the error alert and falls through to
                        // dismiss the dialog; no adapters are built.
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }

                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }

            // A transport or HTTP failure only shows the alert; requestToReload is untouched, so
            // nothing is retried.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * Second step of loading; it ends in setUpAdapters whether or not the server reports success.
     */
    private void getAllGroupClasses(){
        // Reuses the dialog left open by getAllExercises and only changes its message.
        progressDialog.setMessage(getString(R.string.VirtualGymAddExerciseActivity_4));
        progressDialog.show();
        RequestParams requestParams = new RequestParams();
        getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        requestParams.put("numSocio", this.numSocio);
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        // Only numSocio is sent to this endpoint.
        RestClient.get("apiGroupClasses.php?method=getAllGroupClassesTypeOnTrainPlan" , requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result = "";
                try {
                    result = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject object = new JSONObject(result);
                    if (object.has("status")) {
                        // Same token handling as getAllExercises, but marked 2 so that only this
                        // request is replayed.
                        if (object.getInt("status") < 200 || object.getInt("status") > 299) {
                            /**
                             * Perform "Access Token" actions.
                             **/
                            // Instancia o observable
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            // Regista o observer no objeto observable
                            mAccessTokenUtilities.registerObserver(VirtualGymAddExerciseActivity.this);
                            // Indica que esta atividade quer pedir um acess token.
                            requestToReload = 2;
                            // Pede o access token
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(
                                    VirtualGymAddExerciseActivity.this,
                                    getApplicationContext(),
                                    progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A malformed body shows the alert and never calls setUpAdapters, so adapters
                // stays null and the list stays empty.
                try {
                    JSONObject object = new JSONObject(result);
                    Integer success = object.getInt("successGetAllGroupClassesTypeOnTrainPlan");
                    if(success == 1){
                        JSONArray getAllGroupClassesTypeOnTrainPlan = new JSONArray();
                        if(object.has("getAllGroupClassesTypeOnTrainPlan")){
                            getAllGroupClassesTypeOnTrainPlan = object.getJSONArray("getAllGroupClassesTypeOnTrainPlan");
                        }

                        for(int i = 0; i < getAllGroupClassesTypeOnTrainPlan.length(); i++) {
                            JSONObject innerObject = getAllGroupClassesTypeOnTrainPlan.getJSONObject(i);
                            // Group classes have no calorie or capacity fields in this response,
                            // so both are stored as "0" and sent back that way by save.
                            Exercise exercise = new Exercise("Aulas de Grupo", innerObject.getString("fk_idAtividadeGrupo"),
                                    innerObject.getString("descricao"), innerObject.getString("hora"),
                                    innerObject.getString("nickname"), innerObject.getInt("dia_semana"),
                                    innerObject.getInt("duracao"), "0", innerObject.getString("localAtividade"), "0");
                            VirtualGymAddExerciseActivity.this.exercises.get("Aulas de Grupo").add(exercise);
                            // currentDay is set here when at least one group class arrives. With
                            // an empty list setUpAdapters falls back to the first weekday.
                            VirtualGymAddExerciseActivity.this.currentDay = ConstantsNew.NEW_WEEK_DAYS.get(0);
                        }
                        // Builds the lists even when the array is empty; group-class mode then
                        // shows an empty list.
                        VirtualGymAddExerciseActivity.this.setUpAdapters();
                    }else{
                        // Unlike getAllExercises, a failed success flag here still shows the
                        // already loaded exercises.
                        VirtualGymAddExerciseActivity.this.setUpAdapters();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }

                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * Keeps only the categories for the current mode, builds one adapter per category and wires
     * the three picker buttons. It can run again after a token replay; currentType and currentDay
     * keep their earlier values because they are only set when null.
     */
    private void setUpAdapters(){
        this.adapters = new HashMap<>();
        // Group-class mode leaves "Aulas de Grupo" as the only category, hides the muscle picker
        // and shows the day picker. Only exercisesTypes is pruned; save still walks every key of
        // exercises.
        if(this.plano.equals(getString(R.string.edit_train_plan_24))){
            this.exercisesTypes.remove("Treino Funcional");
            this.exercisesTypes.remove("Cardio");
            this.exercisesTypes.remove("Musculação");
            this.exercisesTypes.remove("Alongamentos");
            this.buttonSelectMuscle.setVisibility(View.GONE);
            this.buttonSelectDay.setVisibility(View.VISIBLE);
        }else{
            // Normal mode removes group classes; the visibility of the muscle and day buttons then
            // comes from the layout until a type is picked.
            this.exercisesTypes.remove("Aulas de Grupo");
        }
        for(String type: this.exercisesTypes){
            List<Exercise>exercisesTmp = this.exercises.get(type);
            // Each adapter gets the activity as well as the list; setAdd is public, so it can be
            // called from outside this class.
            CustomListViewAddExerciseAdapter adapterTmp = new CustomListViewAddExerciseAdapter(getApplicationContext(), exercisesTmp, this);
            this.adapters.put(type, adapterTmp);
        }
        // Defaults to the first remaining type: "Aulas de Grupo" in group-class mode, otherwise
        // "Treino Funcional" by insertion order.
        if(this.currentType == null){
            this.currentType = this.exercisesTypes.get(0);
        }
        this.buttonSelectType.setText(currentType);
        CustomListViewAddExerciseAdapter currentAdapter = this.adapters.get(this.currentType);
        listViewContent.setAdapter(currentAdapter);
        buttonSelectType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymAddExerciseActivity.this);
                builder.setTitle(R.string.VirtualGymAddExerciseActivity_12)
                        .setItems(exercisesTypes.toArray(new CharSequence[exercisesTypes.size()]), new DialogInterface.OnClickListener() {
                            // Picking a category switches the visible filter button: none for
                            // cardio, the day picker for group classes, the muscle picker for the
                            // others.
                            public void onClick(DialogInterface dialog, int which) {
                                currentType = exercisesTypes.get(which);
                                if(currentType.equals("Cardio")){
                                    buttonSelectMuscle.setVisibility(View.GONE);
                                    buttonSelectDay.setVisibility(View.GONE);
                                }else if(currentType.equals("Aulas de Grupo")){
                                    buttonSelectMuscle.setVisibility(View.GONE);
                                    buttonSelectDay.setVisibility(View.VISIBLE);
                                }else{
                                    buttonSelectMuscle.setVisibility(View.VISIBLE);
                                    buttonSelectDay.setVisibility(View.GONE);
                                }
                                buttonSelectType.setText(currentType);
                                CustomListViewAddExerciseAdapter adapterTmp = adapters.get(currentType);
                                listViewContent.setAdapter(adapterTmp);
                                // Adapters filter independently, so the current muscle id and
                                // search text are applied again to the newly shown adapter.
                                adapterTmp.filter(filterId, searchTerm);
                            }
                        });
                builder.create().show();
            }
        });

        // The label is the filter field, so it shows the "all" text until a group is picked.
        buttonSelectMuscle.setText(this.filter);
        buttonSelectMuscle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymAddExerciseActivity.this);
                builder.setTitle(R.string.VirtualGymAddExerciseActivity_6)
                        .setItems(muscularTypes.toArray(new CharSequence[muscularTypes.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                filter = muscularTypes.get(which);
                                // Every description in muscularTypes was also put into muscularId,
                                // so this lookup does not return null.
                                filterId = muscularId.get(filter);
                                buttonSelectMuscle.setText(muscularTypes.get(which));
                                CustomListViewAddExerciseAdapter adapterTmp = adapters.get(currentType);
                                // Only the visible adapter is filtered; the others pick up the new
                                // filterId when the category changes.
                                adapterTmp.filter(filterId, searchTerm);
                            }
                        });
                builder.create().show();
            }
        });

        // Falls back to the first weekday when no group class set currentDay.
        if(currentDay == null){
            currentDay = ConstantsNew.NEW_WEEK_DAYS.get(0);
        }
        this.buttonSelectDay.setText(currentDay);
        // In group-class mode the adapter filter receives the weekday id instead of a muscle id,
        // so the list opens already filtered to currentDay.
        if(plano.equals(getString(R.string.edit_train_plan_24))){
            currentDayId = ConstantsNew.NEW_WEEK_DAYS_ID.get(currentDay);
            CustomListViewAddExerciseAdapter adapterTmp = adapters.get(currentType);
            adapterTmp.filter(currentDayId, searchTerm);
        }

        buttonSelectDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymAddExerciseActivity.this);
                builder.setTitle(R.string.VirtualGymAddExerciseActivity_11)
                        .setItems(ConstantsNew.NEW_WEEK_DAYS.toArray(new CharSequence[ConstantsNew.NEW_WEEK_DAYS.size()]), new DialogInterface.OnClickListener() {
                            // Picking a day filters the visible adapter by that day's id together
                            // with the current search text.
                            public void onClick(DialogInterface dialog, int which) {
                                currentDay = ConstantsNew.NEW_WEEK_DAYS.get(which);
                                currentDayId = ConstantsNew.NEW_WEEK_DAYS_ID.get(currentDay);
                                buttonSelectDay.setText(currentDay);
                                CustomListViewAddExerciseAdapter adapterTmp = adapters.get(currentType);
                                adapterTmp.filter(currentDayId, searchTerm);
                            }
                        });
                builder.create().show();
            }
        });
    }

    /**
     * Creates the progress dialog and binds the buttons and the search box; it must run before any
     * request or adapter setup.
     */
    private void importarAssets(){
        progressDialog = new ProgressDialog(this);
        this.linearLayoutSearch = (LinearLayout) findViewById(R.id.linearLayoutSearch);
        this.buttonSelectType = (Button) findViewById(R.id.buttonSelectType);
        this.buttonSelectMuscle = (Button) findViewById(R.id.buttonSelectMuscle);
        this.buttonSelectDay = (Button) findViewById(R.id.buttonSelectDay);
        this.buttonEditar = (Button) findViewById(R.id.buttonEditar);
        this.buttonGuardar = (Button) findViewById(R.id.buttonGuardar);
        this.listViewContent = (ListView) findViewById(R.id.listViewContent);

        // Editar opens either the group-class note dialog or the value editor for the current
        // category.
        buttonEditar.setText(R.string.VirtualGymAddExerciseActivity_8);
        buttonEditar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // currentType is null until setUpAdapters has run, so clicks made during loading
                // are ignored.
                if(currentType == null){
                    return;
                }
                if(currentType.equals("Aulas de Grupo")){
                    showTextDialogNotes();
                }else{
                    // Sends each stored value as a "Label: value" line; with defaults, weight
                    // training gives "Carga(kg): 0\nSéries: 0\nRepetições: 0\nIntervalo: 0".
                    StringBuilder modificacoes = new StringBuilder("");
                    String obsInner = "";
                    if(currentType.equals("Treino Funcional")) {
                        modificacoes.append("Carga(kg): "+treinoFunionalData[0]);
                        modificacoes.append("\nSéries: "+treinoFunionalData[1]);
                        modificacoes.append("\nRepetições: "+treinoFunionalData[2]);
                        modificacoes.append("\nIntervalo: "+treinoFunionalData[3]);
                        modificacoes.append("\nTempo/Duração: "+treinoFunionalData[4]);
                        obsInner = obsFuncional;
                    }
                    else if(currentType.equals("Cardio")) {
                        modificacoes.append("Tempo: "+cardioData[0]);
                        modificacoes.append("\nVelocidade: "+cardioData[1]);
                        modificacoes.append("\nInclin/Nivel: "+cardioData[2]);
                        modificacoes.append("\nFCT: "+cardioData[3]);
                        obsInner = obsCardio;
                    }
                    else if(currentType.equals("Alongamentos")) {
                        modificacoes.append("Tempo: "+alongamentosData[0]);
                        modificacoes.append("\nSéries: "+alongamentosData[1]);
                        obsInner = obsAlong;
                    }
                    else if(currentType.equals("Musculação")) {
                        modificacoes.append("Carga(kg): "+musculacaoData[0]);
                        modificacoes.append("\nSéries: "+musculacaoData[1]);
                        modificacoes.append("\nRepetições: "+musculacaoData[2]);
                        modificacoes.append("\nIntervalo: "+musculacaoData[3]);
                        obsInner = obsMusc;
                    }

                    // Passes the category name back as "nome", which onActivityResult uses to
                    // choose the array to replace.
                    Intent intent = new Intent(getApplicationContext(), VirtualGymEditExerciseValuesActivity.class);
                    intent.putExtra("nome", currentType);
                    intent.putExtra("values", modificacoes.toString());
                    intent.putExtra("obs", obsInner);
                    intent.putExtra("plano", plano);
                    intent.putExtra("sequencia", "");
                    startActivityForResult(intent, ConstantsNew.EDIT_VALUES);
                }
            }
        });

        // Adicionar returns every marked entry to the caller right away through save.
        buttonGuardar.setText("Adicionar");
        buttonGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        final EditText inputSearch = (EditText) findViewById(R.id.inputSearch);
        inputSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter commits the search, closes the panel and reapplies the filter; before the
                // adapters exist it only stores the text.
                if (keyCode == KeyEvent.KEYCODE_ENTER){
                    hideKeyboard();
                    searchTerm = inputSearch.getText().toString();
                    linearLayoutSearch.setVisibility(View.GONE);
                    if(adapters == null){
                        return true;
                    }
                    CustomListViewAddExerciseAdapter adapterTmp = adapters.get(currentType);
                    adapterTmp.filter(filterId, searchTerm);
                    return true;
                }
                return false;
            }
        });
        // Filters on every edit as well, so Enter mostly closes the panel.
        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                searchTerm = s.toString();
                // Text typed during loading is stored in searchTerm and applied once a category is
                // picked or filtered.
                if(adapters == null){
                    return;
                }
                CustomListViewAddExerciseAdapter adapterTmp = adapters.get(currentType);
                adapterTmp.filter(filterId, searchTerm);
            }
        });

        // Cancel clears the text, which fires afterTextChanged with an empty term and so removes
        // the search filter.
        Button bntCancel = (Button) findViewById(R.id.cancel);
        bntCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputSearch.setText("");
                hideKeyboard();
            }
        });
    }

    /**
     * Edits the single note shared by every selected group class; it is saved only through the
     * positive button.
     */
    public void showTextDialogNotes() {
        final EditText taskEditText = new EditText(this);

        // The literal text "null" is shown as an empty field.
        if (obsAulas.length() == 0 || obsAulas.equals("null")) {
            taskEditText.setText("");
        }else {
            taskEditText.setText(obsAulas);
        }

        new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle("Editar observações")
                .setView(taskEditText)
                .setPositiveButton("Guardar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        obsAulas = taskEditText.getText().toString();
                    }
                })
                .setNegativeButton("Cancelar", null)
                .create()
                .show();

    }

    /**
     * Modal alert whose OK button does nothing more than close it.
     */
    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
        myAlertDialog.setTitle(title);
        myAlertDialog.setMessage(message);
        myAlertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        myAlertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        myAlertDialog.create().show();
    }

    /**
     * Any failure is only logged; getCurrentFocus can return null, and the catch also covers the
     * exception that follows.
     */
    private void hideKeyboard(){
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        try{
            if (inputManager.isAcceptingText()) {
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Three choices: yes saves and returns the selection, no closes without a result, cancel keeps
     * the screen open.
     */
    public void exitDialog(){

        android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(this);
        dialog.setTitle(R.string.exitdialog_1);
        dialog.setMessage(R.string.exitdialog_3);
        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface pDialog, int status ) {
                // save already calls finish, so the finish that follows has no further effect.
                save();
                finish();
            }
        });
        dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface pDialog, int status ) {
                finish();
            }
        });

        dialog.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface pDialog, int status ) {
                pDialog.dismiss();
            }
        });

        dialog.setIcon( android.R.drawable.ic_dialog_alert );
        dialog.create().show();
    }


    /**
     * Builds {"plano": ..., "arrayResposta": [...]} from every entry whose add flag is true in all
     * five categories, sets it as the result and closes. HashMap iteration gives no fixed category
     * order in the array.
     */
    private void save(){
        JSONObject result = new JSONObject();
        JSONArray list = new JSONArray();

        for(String type: this.exercises.keySet()){
            for(Exercise exercise: this.exercises.get(type)){
                // Entries that fail to serialise are logged and left out, so the array can be
                // shorter than the number of marked entries.
                if(exercise.add) {
                    JSONObject innerObject = new JSONObject();
                    try {
                        // Group classes carry schedule fields and the group-class note; the
                        // constant fields are sent as "0" or empty strings.
                        if(type.equals("Aulas de Grupo")){
                            innerObject.put("type", "Aulas de Grupo");
                            innerObject.put("nome", exercise.nome);
                            innerObject.put("dia_semana", exercise.diaSemana);
                            innerObject.put("hora", exercise.hora);
                            innerObject.put("duracao", exercise.duracao);
                            innerObject.put("gasto_calorico", exercise.gasto_calorico);
                            innerObject.put("localAtividade", exercise.localAtividade);
                            innerObject.put("nickname", exercise.prof);
                            innerObject.put("numFuncionario", "0");
                            innerObject.put("nome_imagem", "");
                            innerObject.put("descricao_breve", "");
                            innerObject.put("code", "");
                            innerObject.put("lotacaoTotal", exercise.lotacaoTotal);
                            innerObject.put("especificacao", "");
                            innerObject.put("id", exercise.id);
                            innerObject.put("observacoes", obsAulas);
                        }else{
                            // Other categories share one set of values and one note per category,
                            // so every selected exercise in a category gets the same values.
                            innerObject.put("nome", exercise.nome);
                            if(type.equals("Treino Funcional")){
                                innerObject.put("type", "Treino Funcional");
                                innerObject.put("values", TextUtils.join("\n", treinoFunionalData));
                                innerObject.put("obs", obsFuncional);
                            } else if(type.equals("Cardio")){
                                innerObject.put("type", "Cardio");
                                innerObject.put("values", TextUtils.join("\n", cardioData));
                                innerObject.put("obs", obsCardio);
                            }
                            else if(type.equals("Alongamentos")) {
                                innerObject.put("type", "Alongamentos");
                                innerObject.put("values", TextUtils.join("\n", alongamentosData));
                                innerObject.put("obs", obsAlong);
                            }
                            else if(type.equals("Musculação")) {
                                // Only weight-training entries send musculoAgonista, which holds
                                // the matching stretching exercise name set during loading.
                                innerObject.put("musculoAgonista", exercise.musculoAgonista);
                                innerObject.put("type", "Musculação");
                                innerObject.put("values", TextUtils.join("\n", musculacaoData));
                                innerObject.put("obs", obsMusc);
                            }
                            // Fields common to the non-group categories; for cardio
                            // idGrupoMuscular is null.
                            innerObject.put("especificacao", exercise.esp);
                            innerObject.put("id", exercise.id);
                            innerObject.put("id_along", exercise.idGrupoMuscular);
                            innerObject.put("numeroMaq", exercise.numMaq);
                        }
                        list.put(innerObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        try {
            result.put("plano", this.plano);
            result.put("arrayResposta", list);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The result is sent as a string under "resposta", together with exitDialogFlag2, using
        // the custom result code EXERCISE_SUCCESS.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("resposta", result.toString());
        returnIntent.putExtra("exitDialogFlag", exitDialogFlag2);
        setResult(ConstantsNew.EXERCISE_SUCCESS,returnIntent);
        finish();
    }

    /**
     * TokenObserver implementation.
     */
    @Override
    public void onTokenChange(Integer state) {
        // On a new token, replays the request named by requestToReload and clears the marker so a
        // later notice does nothing. Any other state drops the shared plan singleton and sends the
        // user to the login screen.
        if (state == AccessTokenUtilities.TOKEN_GERADO){
            if (this.requestToReload != null) {
                if (this.requestToReload == 1) {
                    getAllExercises();
                }
                if (this.requestToReload == 2) {
                    getAllGroupClasses();
                }
            }
            this.requestToReload = null;
        } else {
            // Clears the shared training-plan state before going to login.
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing login activity to the front and clears
            // the activities above it; finish also closes this screen.
            Intent i = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }
    }

}
