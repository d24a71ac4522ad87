/*
 * Edits one member's training plan and saves it to the server. Loading runs as a chain: stretch
 * names, then lookup tables, then either a saved plan, a copied plan or an empty one. The
 * exercises go into one list per key of planos, and the list for the selected key is shown through
 * a CustomListViewEditTrainPlanAdapter. Child activities return edited general info, edited
 * exercise values and new exercises through onActivityResult, which changes those lists in place
 * and rebuilds the adapters. Saving serialises every list with calExerciseArray and posts it. Each
 * server call that gets a status outside 200–299 stores a requestToReload code, asks
 * AccessTokenUtilities for a new token, and repeats the call in onTokenChange.
 */
package com.syrevan.FMFitnessMove;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.library.Alongamentos;
import com.syrevan.FMFitnessMove.library.AulasGrupo;
import com.syrevan.FMFitnessMove.library.CardioFitness;
import com.syrevan.FMFitnessMove.library.Constants;
import com.syrevan.FMFitnessMove.library.ConstantsNew;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.CustomListViewEditTrainPlanAdapter;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.ListaPlanoTreino;
import com.syrevan.FMFitnessMove.library.Musculacao;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.SubPlanoTreino;
import com.syrevan.FMFitnessMove.library.TreinoFuncional;
import com.syrevan.FMFitnessMove.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.FMFitnessMove.library.tokenObserver.Subject;
import com.syrevan.FMFitnessMove.library.tokenObserver.TokenObserver;
import com.syrevan.LayoutRes.CustomAlertDialogBuilder;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so that, after registering with AccessTokenUtilities on a rejected
 * status, it receives onTokenChange and repeats the call named by requestToReload. exitDialogFlag
 * decides whether back and home ask to save before leaving.
 */
public class VirtualGymEditTrainPlanActivity extends CustomAppCompatActivity implements TokenObserver {

    /**
     * Static and public, so every instance shares it and other classes can read it. -1 means no
     * drag has a start row. A long-press sets it to the pressed row, and onDrag falls back to pos
     * while it is still -1.
     */
    public static int PositionOfDraggedItem = -1;

    /**
     * Arguments of savePreDefinedPlan kept so request code 8 can repeat that call after a new
     * token arrives; onTokenChange sets all three back to null after the replay.
     */
    Integer fk_idObjectivoToReload;
    String nomePlanoToReload;
    Integer fk_idGinasioToReload;
    /**
     * Predefined plan id kept for request code 2; onTokenChange clears it after the replay.
     */
    private Integer idToReload;

    private Integer idPlanoToReload;
    /**
     * Read from the extras only when the key is present, and sent as planInfo.fk_idPlanoTreino
     * only in edit mode.
     */
    private Integer fk_idPlanoTreino;

    private Subject mAccessTokenUtilities;
    /**
     * Code of the request to repeat once a token is generated: 1 getTrainingPlan, 2
     * getPreDefTrainingPlan, 3 save, 5 getAllAlong, 6 getDataBaseData, 7 restart this activity, 8
     * savePreDefinedPlan. Null means nothing is pending.
     */
    private Integer requestToReload = null;

    /**
     * Fixed, ordered plan keys built in onCreate. The order drives the plan picker, the per-plan
     * lists and the gap check in save. The edit_train_plan_24 entry holds group classes
     * (AulasGrupo), filtered by week day. The other entries hold ordinary exercises.
     */
    private ArrayList<String> planos;
    /**
     * Week-day names hidden from the day picker. Each load starts from all of NEW_WEEK_DAYS except
     * one entry, then unhides the day of every group class. visibleWeekDays is what remains, in
     * NEW_WEEK_DAYS order.
     */
    private ArrayList<String> notVisibleWeekDays;
    private ArrayList<String> visibleWeekDays;
    /**
     * One mutable list per key of planos. The loaders replace the whole map, while
     * onActivityResult edits the lists in place. setUpAdapters sorts each list and gives that same
     * list object to its adapter, so the map and the adapter share it.
     */
    private HashMap<String, ArrayList<SubPlanoTreino>> planDetails;
    /**
     * Ids of the group classes already in the plan. Loaders fill it, and ADD_EXERCISE adds to it,
     * so an added class whose id is already here is skipped.
     */
    public ArrayList<String> groupClassesIds;


    /**
     * One adapter per plan key, rebuilt on every setUpAdapters call. The list view shows
     * adapters.get(currentPlan).
     */
    private HashMap<String, CustomListViewEditTrainPlanAdapter> adapters;

    /**
     * Tables filled by getDataBaseData that map a description to its numeric id. The general-info
     * fields hold descriptions, and save and savePreDefinedPlan turn them into ids here. A
     * description that is not found gives a null Integer, and JSONObject.put with null leaves that
     * key out.
     */
    private HashMap<String, Integer> metodosTreino;
    private HashMap<String, Integer> tiposMusculares;
    private HashMap<String, Integer> modosAplicacao;
    private HashMap<String, Integer> objetivos;

    /**
     * Stretch names keyed by idMaq, filled by getAllAlong before any plan loads. getTrainingPlan
     * uses it to turn each Musculacao record's id_along into a name.
     */
    private HashMap<Integer, String> listaAlogamentos;

    private int addDays; // -> numero de dias de acrescimo a data atual para definir a data final

    private ListView listExercisesListView;

    /**
     * One dialog, created in importarAssets and reused by every request. Each request sets its own
     * message, and the response handlers dismiss it before showing a result.
     */
    private ProgressDialog progressDialog;

    /**
     * numEsquema and id_planoTreino are read from the extras in getDataBaseData, for edit or
     * prevData only. numFuncionario comes from shared preferences in onCreate and is 0 when unset.
     */
    private Integer numSocio;
    private Integer numEsquema;
    private Integer numFuncionario;
    private Integer id_planoTreino;

    /**
     * Day name shown on the day picker. Through NEW_WEEK_DAYS_ID it selects the filter of the
     * group-class adapter. currentPlan is the planos key on screen, and it survives adapter
     * rebuilds.
     */
    public String currentDay;
    private String currentPlan;

    private TextView numEsquemaTextView;
    private TextView inicioPlanoTextView;
    private TextView fimPlanoTextView;
    private TextView textViewObj;

    /**
     * Both layouts are reweighted, or shown and hidden, when switching between the group-class
     * list and the other plans.
     */
    private LinearLayout linearLayoutList;
    private LinearLayout linearLayoutDay;
    /**
     * Buttons used as pickers: each opens a list dialog and then shows the chosen plan or day as
     * its text.
     */
    private Button spinnerPlanoTreino;
    private Button spinnerDay;
    private Button buttonGuardar;

    Bundle extrasBundle;

    private ImageButton imageButtonEditGeneralInfo;

    /**
     * Scheme number of the member's latest plan. A new plan is labelled and saved as ultimoEsquema
     * + 1.
     */
    private int ultimoEsquema = 0;

    /**
     * Row under the drag, read by onDrag. Nothing in this class assigns it, so it holds whatever
     * other code writes to this public field.
     */
    public int pos = 0;
    /**
     * Row where the current drag began, stored on long-press.
     */
    public int initialPositon;
    public int PositionOfItemDraggedOver = -1;
    // -1 = out of current list

    public Boolean exitDialogFlag = false;

    /**
     * edit makes save update an existing plan instead of creating one. prevData starts a new plan
     * from an earlier plan's settings and exercises. Both come from the extras.
     */
    private Boolean edit;
    private Boolean prevData;

    /**
     * General info held as display strings. They are filled from the extras, from defaults, or
     * from VirtualGymEditTrainPlanGeneralInfoActivity. inicio and fim are yyyy-MM-dd when built
     * here, and the description fields become ids only at save time.
     */
    private String inicio = "";
    private String fim = "";
    private String intensidade = "";
    private String metodoTreino = "";
    private String tipoTrabalhoMuscular = "";
    private String modoAplicacao = "";
    private String observacoes = "";
    private String objetivo = "";

    /**
     * Objective and plan names of predefined plans keyed by id, rebuilt on each
     * onCreateOptionsMenu. The keys of the plan maps are the menu item ids that
     * onOptionsItemSelected looks up.
     */
    private HashMap<Integer, String> preDefObj;
    private HashMap<Integer, String> preDefPlans;

    private HashMap<Integer, String> preDefObjClub;
    private HashMap<Integer, String> preDefPlansClub;

    /**
     * Bare plan names, used for the duplicate-name warning in the save-as-predefined dialog. Club
     * menu titles carry the gym name in front; these names do not.
     */
    public ArrayList<String> clubPlanNameList = new ArrayList<>();
    public ArrayList<String> myPlanNameList = new ArrayList<>();

    /**
     * Objective descriptions for the dialog spinner, copied once from the keys of objetivos in
     * HashMap order.
     */
    ArrayList<String> planObjectiveDescs;

    /**
     * *************************** ANDROID VIRTUAL GYM MENU FUNCTIONS ******************************************
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_training_plan);
        LayoutUtilities.correctRotation(this);

        // This order is the order of the plan picker and of the gap check in save. The first entry
        // is the plan that must not be empty, and edit_train_plan_24 holds the group classes.
        planos = new ArrayList<>();
        planos.add(getString(R.string.edit_train_plan_18));
        planos.add(getString(R.string.edit_train_plan_19));
        planos.add(getString(R.string.edit_train_plan_20));
        planos.add(getString(R.string.edit_train_plan_21));
        planos.add(getString(R.string.edit_train_plan_22));
        planos.add(getString(R.string.edit_train_plan_23));
        planos.add(getString(R.string.edit_train_plan_24));


        // Must run before anything touches a view or progressDialog, since it creates the dialog
        // and binds every view field.
        importarAssets();
        // The preference holds a string; when it is unset, "0" parses to 0.
        numFuncionario = Integer.parseInt(getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("numFuncionario", "0"));
        extrasBundle = getIntent().getExtras();
        // getInt returns 0 for a missing numSocio or ultimoEsquema, and getBoolean returns false
        // for a missing edit or prevData.
        numSocio = extrasBundle.getInt("numSocio");
        ultimoEsquema = extrasBundle.getInt("ultimoEsquema");
        edit = extrasBundle.getBoolean("edit");
        prevData = extrasBundle.getBoolean("prevData");


        if (extrasBundle.containsKey("fk_idPlanoTreino"))
            fk_idPlanoTreino = extrasBundle.getInt("fk_idPlanoTreino");

        setImageButtonEditGeneralInfo();

        // Starts the asynchronous chain getAllAlong, then getDataBaseData, then getTrainingPlan or
        // an empty plan. The lists and adapters only exist once those responses arrive.
        getAllAlong();


        if (edit) {
            getSupportActionBar().setTitle(R.string.edit_train_plan_1);
        } else {
            getSupportActionBar().setTitle(R.string.edit_train_plan_2);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    public void onResume() {
        super.onResume();
    }

    /**
     * results functions
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == ConstantsNew.EDIT_GENERAL_INFO) {
            // Copies the general info edited in the child back into the fields that save sends and
            // refreshes the three labels. The child also returns the new value of exitDialogFlag.
            if (resultCode == ConstantsNew.EXERCISE_SUCCESS) {
                Bundle extras = data.getExtras();
                inicio = extras.getString("inicio");
                fim = extras.getString("fim");
                intensidade = extras.getString("intensidade");
                metodoTreino = extras.getString("metodoTreino");
                tipoTrabalhoMuscular = extras.getString("tipoTrabalhoMuscular");
                modoAplicacao = extras.getString("modoAplicacao");
                objetivo = extras.getString("objetivo");
                observacoes = extras.getString("observacoes");
                exitDialogFlag = extras.getBoolean("exitDialogFlag");
                inicioPlanoTextView.setText(inicio);
                fimPlanoTextView.setText(fim);
                textViewObj.setText(objetivo);
            }
        }

        if (requestCode == ConstantsNew.EDIT_EXERCISE) {
            if (resultCode == ConstantsNew.EXERCISE_SUCCESS) {
                Bundle extras = data.getExtras();
                // values is a newline-separated field list. Its line order depends on the exercise
                // type, as the branches below split it.
                String values = extras.getString("values");
                String obs = extras.getString("obs");
                String plano = extras.getString("plano");
                String sequencia = extras.getString("sequencia");
                exitDialogFlag = extras.getBoolean("exitDialogFlag");

                String planKey = "";

                // Letter Z stands for the group-class list. Any other letter is appended to the
                // plan label, so B gives the training_plan_list_exercicses_label text plus " B".
                // That key must match an entry of planos, or planDetails.get returns null.
                if(plano.equals("Z")) {
                    planKey = getString(R.string.edit_train_plan_24);
                } else {
                    planKey = getString(R.string.training_plan_list_exercicses_label) + " " + plano;
                }

                // Finds the exercise by sequencia inside that one plan list. Only the first match
                // changes; the loop then stops after redrawing that plan's adapter.
                for (SubPlanoTreino ex : planDetails.get(planKey)) {
                    String className = ex.getClass().getSimpleName();

                    if (ex.getSequencia().equals(sequencia)) {
                        ex.setObservacoes(obs);
                        // Chosen by simple class name. For Musculacao the lines are carga, series,
                        // repeticoes, intervalo, so "20\n3\n12\n60" sets carga 20, series 3,
                        // repeticoes 12 and intervalo 60. TreinoFuncional adds tempo as a fifth
                        // line. CardioFitness takes tempo, velocidade, inclinação and FCT.
                        // Alongamentos takes tempo, then series.
                        if (className.equalsIgnoreCase("Musculacao")) {
                            Musculacao tmp = (Musculacao) ex;
                            tmp.setCarga(values.split("\n")[0]);
                            tmp.setSeries(values.split("\n")[1]);
                            tmp.setRepeticoes(values.split("\n")[2]);
                            tmp.setIntervalo(values.split("\n")[3]);
                        } else if (className.equalsIgnoreCase("TreinoFuncional")) {
                            TreinoFuncional tmp = (TreinoFuncional) ex;
                            tmp.setCarga(values.split("\n")[0]);
                            tmp.setSeries(values.split("\n")[1]);
                            tmp.setRepeticoes(values.split("\n")[2]);
                            tmp.setIntervalo(values.split("\n")[3]);
                            tmp.setTempo(values.split("\n")[4]);
                        } else if (className.equalsIgnoreCase("CardioFitness")) {
                            CardioFitness tmp = (CardioFitness) ex;
                            tmp.setTempo(values.split("\n")[0]);
                            tmp.setVelocidade(values.split("\n")[1]);
                            tmp.setInclinacaiNivel(values.split("\n")[2]);
                            tmp.setFCT(values.split("\n")[3]);
                        } else if (className.equalsIgnoreCase("Alongamentos")) {
                            Alongamentos tmp = (Alongamentos) ex;
                            tmp.setTempo(values.split("\n")[0]);
                            tmp.setSeries(values.split("\n")[1]);
                        }

                        // The adapter holds the same list objects, so a notify is enough to redraw
                        // the edited row.
                        adapters.get(planKey).notifyDataSetChanged();
                        break;
                    }
                }
            }
        }

        if (requestCode == ConstantsNew.ADD_EXERCISE) {
            if (resultCode == ConstantsNew.EXERCISE_SUCCESS) {
                visibleWeekDays = new ArrayList<>();
                notVisibleWeekDays = new ArrayList<>();

                notVisibleWeekDays.addAll(ConstantsNew.NEW_WEEK_DAYS);
                notVisibleWeekDays.remove("Todos");

                Bundle extras = data.getExtras();
                exitDialogFlag = extras.getBoolean("exitDialogFlag");
                JSONObject json;

                try {
                    // resposta holds plano, the target plan key, and arrayResposta, the added
                    // exercises.
                    json = new JSONObject(extras.getString("resposta"));
                    // The plan letter is the first character of the key's second word: "PLANO B"
                    // gives 'B'.
                    char planoChar = json.getString("plano").split(" ")[1].charAt(0);
                    Integer seq = 0;

                    // The group-class adapter gets -1 before its list is read and changed, the
                    // same value calExerciseArray passes before walking all lists.
                    adapters.get(getString(R.string.edit_train_plan_24)).filterDay(-1);

                    List<SubPlanoTreino> retrivedSubPlan = planDetails.get(json.getString("plano"));
                    List<SubPlanoTreino> newGroupClasses = planDetails.get(getString(R.string.edit_train_plan_24));

                    // Sequences are strings; new exercises continue after the highest one already
                    // in the target plan. Existing 1, 2 and 5 give the new exercises 6, 7 and so
                    // on. Each added item advances seq, group classes included, even though they
                    // do not use it.
                    for (SubPlanoTreino tmp : retrivedSubPlan) {
                        if (Integer.parseInt(tmp.getSequencia()) > seq)
                            seq = Integer.parseInt(tmp.getSequencia());
                    }

                    JSONArray arrayAddedExercises = json.getJSONArray("arrayResposta");

                    for (int i = 0; i < arrayAddedExercises.length(); i++) {

                        JSONObject exercise = arrayAddedExercises.getJSONObject(i);
                        seq++;

                        // Maps the add screen's type label to a local code 0–4. An unknown label
                        // keeps -1, and that item is skipped. These codes differ from the server's
                        // typePlan codes used in getTrainingPlan.
                        int typePlan = -1;
                        String type = exercise.getString("type");

                        switch (type) {
                            case "Musculação":
                                typePlan = 0;
                                break;

                            case "Cardio":
                                typePlan = 1;
                                break;

                            case "Alongamentos":
                                typePlan = 2;
                                break;
                            case "Treino Funcional":
                                typePlan = 3;
                                break;
                            case "Aulas de Grupo":
                                typePlan = 4;
                                break;
                        }

                        switch (typePlan) {
                            case 0:
                                // The constructor takes series before carga, so the lines [carga,
                                // series, repeticoes, intervalo] are passed as result[1],
                                // result[0], result[2], result[3].
                                String result [] = exercise.getString("values").split("\n");
                                String musculoAgonista = exercise.getString("musculoAgonista");

                                retrivedSubPlan.add(new Musculacao(planoChar, exercise.getString("nome"), seq.toString(), result[1], result[0],
                                        result[2], result[3], "", exercise.getString("especificacao"), exercise.getString("id"), musculoAgonista, exercise.getString("id_along"),
                                        exercise.getString("numeroMaq"), exercise.getString("obs"), "", ""));
                                break;
                            case 1:
                                // Cardio lines keep their order: tempo, velocidade,
                                // inclinação/nível, FCT.
                                String values [] = exercise.getString("values").split("\n");
                                retrivedSubPlan.add(new CardioFitness(planoChar, exercise.getString("nome"), seq.toString(),
                                        values[0], values[1], values[2], values[3], "", exercise.getString("especificacao"), exercise.getString("id"),
                                        exercise.getString("obs"),"", "", ""));
                                break;
                            case 2:
                                // Alongamentos lines are [tempo, series], and the constructor
                                // takes series first.
                                String resultAlongamento [] = exercise.getString("values").split("\n");
                                retrivedSubPlan.add(new Alongamentos(planoChar, exercise.getString("nome"), seq.toString(), resultAlongamento[1], resultAlongamento[0],
                                        "", exercise.getString("especificacao"), exercise.getString("id"), "", exercise.getString("obs")));
                                break;
                            case 3:
                                // Same first four lines as Musculacao, with series passed first,
                                // plus tempo from the fifth line.
                                String valuesTreinoFuncional [] = exercise.getString("values").split("\n");
                                retrivedSubPlan.add(new TreinoFuncional(planoChar, exercise.getString("nome"), seq.toString(), valuesTreinoFuncional[1], valuesTreinoFuncional[0],
                                        valuesTreinoFuncional[2], valuesTreinoFuncional[3], "", exercise.getString("especificacao"), exercise.getString("id"), "",
                                        valuesTreinoFuncional[4], exercise.getString("obs"), "", ""));
                                break;
                            case 4:
                                // verificar se ja q esta no plano
                                if (!groupClassesIds.contains(exercise.getString("id"))) {
                                    // Places the new class in the existing group-class list, which
                                    // is taken to be in sequence order, and moves every later
                                    // class up by one. For existing (seq, day, hora)
                                    // (1,0,"10:00"), (2,0,"18:00"), (3,2,"09:00") and a new class
                                    // on day 0 at "12:00": item 1 gives newSeq 2. Item 2 is later
                                    // the same day, so it becomes 3 and added is set. Item 3
                                    // becomes 4, and the new class takes 2. Times compare as
                                    // strings, so the order holds only for equal-width formats
                                    // such as HH:mm.
                                    Integer newSeq = -1;
                                    Integer diaSemanaInteger = Integer.parseInt(exercise.getString("dia_semana"));
                                    String hora = exercise.getString("hora");
                                    Boolean added = false;

                                    for (int j = 0; j < newGroupClasses.size(); j++) {
                                        AulasGrupo guiLoop = (AulasGrupo) newGroupClasses.get(j);
                                        Integer seqLoop = Integer.parseInt(guiLoop.getSequencia());
                                        Integer diaSemanaLoop = Integer.parseInt(guiLoop.getdiaSemana());
                                        String horaLoop = guiLoop.getHora();

                                        if (added) {
                                            guiLoop.setSequencia("" + (seqLoop + 1));
                                        } else {
                                            if (diaSemanaInteger == diaSemanaLoop) {
                                                if (hora.compareTo(horaLoop) < 0) {
                                                    added = true;
                                                    guiLoop.setSequencia("" + (seqLoop + 1));
                                                    newSeq = seqLoop;
                                                } else {
                                                    newSeq = seqLoop + 1;
                                                }
                                            } else {
                                                newSeq = seqLoop + 1;
                                            }
                                        }
                                    }

                                    // Group classes always go to plan 'Z'. When newGroupClasses is
                                    // empty the loop above never runs, so the class is created
                                    // with sequence -1.
                                    AulasGrupo nova = new AulasGrupo('Z', exercise.getString("nome"), "" + newSeq, exercise.getString("dia_semana"),
                                            exercise.getString("hora"), exercise.getString("duracao"), exercise.getString("gasto_calorico"),
                                            exercise.getString("localAtividade"), exercise.getString("nickname"), exercise.getString("numFuncionario"),
                                            exercise.getString("nome_imagem"), exercise.getString("descricao_breve"), exercise.getString("code"),
                                            exercise.getString("lotacaoTotal"), exercise.getString("especificacao"), exercise.getString("id"), exercise.getString("observacoes"));

                                    // Like classes loaded from the server, classes added here
                                    // are recorded in groupClassesIds, so the same class is not
                                    // added again in a later round.
                                    newGroupClasses.add(nova);
                                    groupClassesIds.add(exercise.getString("id"));
                                }

                                break;
                        }
                    }

                    // Unhides each day that now has a group class: dia_semana 0 is Segunda and 6
                    // is Domingo. These names must equal NEW_WEEK_DAYS entries exactly for the day
                    // to show. Values outside 0–6 change nothing.
                    for (int i = 0; i < newGroupClasses.size(); i++) {
                        AulasGrupo guiLoop = (AulasGrupo) newGroupClasses.get(i);
                        Integer diaSemana = Integer.parseInt(guiLoop.getdiaSemana());
                        switch (diaSemana) {

                            case 0:
                                if (notVisibleWeekDays.contains("Segunda")) {
                                    notVisibleWeekDays.remove("Segunda");
                                }
                                break;
                            case 1:
                                if (notVisibleWeekDays.contains("Terça")) {
                                    notVisibleWeekDays.remove("Terça");
                                }
                                break;
                            case 2:
                                if (notVisibleWeekDays.contains("Quarta")) {
                                    notVisibleWeekDays.remove("Quarta");
                                }
                                break;
                            case 3:
                                if (notVisibleWeekDays.contains("Quinta")) {
                                    notVisibleWeekDays.remove("Quinta");
                                }
                                break;
                            case 4:
                                if (notVisibleWeekDays.contains("Sexta")) {
                                    notVisibleWeekDays.remove("Sexta");
                                }
                                break;
                            case 5:
                                if (notVisibleWeekDays.contains("Sabado")) {
                                    notVisibleWeekDays.remove("Sabado");
                                }
                                break;
                            case 6:
                                if (notVisibleWeekDays.contains("Domingo")) {
                                    notVisibleWeekDays.remove("Domingo");
                                }
                                break;
                        }
                    }

                    // Visible days follow NEW_WEEK_DAYS order, whatever order the classes arrived
                    // in. Classes on days 4 and 0 list Segunda before Sexta if NEW_WEEK_DAYS does.
                    for (String day : ConstantsNew.NEW_WEEK_DAYS) {
                        if (!notVisibleWeekDays.contains(day))
                            visibleWeekDays.add(day);
                    }

                    // Rebuilds every adapter over the changed lists. currentPlan is kept, and
                    // currentDay is reset to the first visible day.
                    setUpAdapters();

                } catch (JSONException e) {
                    // A malformed response is only logged, and setUpAdapters is skipped. Exercises
                    // added before the failing entry stay in their list.
                    e.printStackTrace();
                }


            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Runs on every menu creation, including after invalidateOptionsMenu, so the name lists
        // and id maps are rebuilt from the server each time.
        clubPlanNameList = new ArrayList<>();
        myPlanNameList = new ArrayList<>();

        getMenuInflater().inflate(R.menu.training_plan_edit_menu, menu);

        preDefObj = new HashMap<>();
        preDefPlans = new HashMap<>();

        preDefObjClub = new HashMap<>();
        preDefPlansClub = new HashMap<>();

        HashMap<Integer, SubMenu> mapObj = new HashMap<>();
        HashMap<Integer, SubMenu> mapObjClub = new HashMap<>();


        // The submenus are added empty. Their items arrive asynchronously, after this method has
        // already returned true.
        final SubMenu sub1 = menu.addSubMenu("Planos Predefinidos");
        final SubMenu sub2 = menu.addSubMenu("Planos Predefinidos do clube");


        SharedPreferences sharedpreferences = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        RequestParams params = new RequestParams();
        params.put("numEmployee", sharedpreferences.getString("numFuncionario", ""));
        // role is cod_cargo when that preference is set, otherwise cargo.
        if (sharedpreferences.getString("cod_cargo", "").equals(""))
            params.put("role", sharedpreferences.getString("cargo", ""));
        else
            params.put("role", sharedpreferences.getString("cod_cargo", ""));

        // The token for RestClient is read from preferences for each request and falls back to the
        // literal "accessToken" when unset.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("api.php?method=getNamesOfPreDefinedTrainingPlansOfEmployee", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response;
                JSONObject json;
                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    response = "";
                }

                try {
                    json = new JSONObject(response);
                    if (json.has("status")) {
                        // A status outside 200–299 queues code 7. After a new token, onTokenChange
                        // restarts this activity, which builds the menu again from scratch.
                        if (json.getInt("status") < 200 || json.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymEditTrainPlanActivity.this);
                            requestToReload = 7;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymEditTrainPlanActivity.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    json = new JSONObject(response);
                    // The same text is parsed a second time. A missing success key throws
                    // JSONException, which shows the menu error.
                    int success = Integer.valueOf(json.getInt("successGetNamesOfPreDefinedTrainingPlansOfEmployee"));
                    if (success == 1) {
                        JSONArray records = new JSONArray();
                        if (json.has("getNamesOfPreDefinedTrainingPlansOfEmployee"))
                            records = json.getJSONArray("getNamesOfPreDefinedTrainingPlansOfEmployee");
                        for (int i = 0; i < records.length(); i++) {
                            JSONObject record = (JSONObject) records.get(i);

                            Integer objId = record.getInt("idObjetivo");
                            // One submenu is created per objective id in this menu; later plans with
                            // the same objective are added to that submenu. (The maps of names are
                            // shared with a menu built meanwhile, so they can't tell.)
                            if (!mapObj.containsKey(objId)) {
                                preDefObj.put(objId, record.getString("objetivo"));
                                mapObj.put(objId, sub1.addSubMenu(record.getString("objetivo")));
                            }
                            SubMenu tmp = mapObj.get(objId);

                            // Each item uses fk_idPadraoPlanoTreino as its menu id, the key
                            // onOptionsItemSelected matches against preDefPlans.
                            tmp.add(0, record.getInt("fk_idPadraoPlanoTreino"), 0, record.getString("nomePlano"));
                            preDefPlans.put(record.getInt("fk_idPadraoPlanoTreino"), record.getString("nomePlano"));
                            myPlanNameList.add(record.getString("nomePlano"));
                        }

                        JSONArray recordsClub = new JSONArray();
                        if (json.has("getNamesOfPreDefinedTrainingPlansOfGym"))
                            recordsClub = json.getJSONArray("getNamesOfPreDefinedTrainingPlansOfGym");
                        for (int i = 0; i < recordsClub.length(); i++) {
                            JSONObject record = (JSONObject) recordsClub.get(i);

                            Integer objId = record.getInt("idObjetivo");
                            if (!mapObjClub.containsKey(objId)) {
                                preDefObjClub.put(objId, record.getString("objetivo"));
                                mapObjClub.put(objId, sub2.addSubMenu(record.getString("objetivo")));
                            }
                            SubMenu tmp = mapObjClub.get(objId);

                            // Club items are titled "gym: plan", while clubPlanNameList keeps only
                            // the plan name for the duplicate check.
                            tmp.add(0, record.getInt("fk_idPadraoPlanoTreino"), 0, record.getString("ginasio") + ": " + record.getString("nomePlano"));
                            preDefPlansClub.put(record.getInt("fk_idPadraoPlanoTreino"), record.getString("ginasio") + ": " + record.getString("nomePlano"));
                            clubPlanNameList.add(record.getString("nomePlano"));
                        }
                    } else {
                        showAlertDialogMessage("Menu", "Não foi possivel carregar o menu. Por favor, tente mais tarde");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage("Menu", "Não foi possivel carregar o menu. Por favor, tente mais tarde");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (progressDialog.isShowing()) progressDialog.dismiss();
                showAlertDialogMessage("Menu", "Não foi possivel carregar o menu. Por favor, tente mais tarde");
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home asks before leaving only when exitDialogFlag is set.
        if (item.getItemId() == android.R.id.home) {
            if (exitDialogFlag)
                exitDialog();
            else
                finish();
            return true;
        }

        if (item.getItemId() == R.id.itemAddExercise) {
            // The add screen receives the plan on screen. Its result returns as ADD_EXERCISE with
            // the target key inside resposta.
            Intent intent = new Intent(getApplicationContext(), VirtualGymAddExerciseActivity.class);
            intent.putExtra("plano", currentPlan);
            intent.putExtra("numSocio", numSocio);

            startActivityForResult(intent, ConstantsNew.ADD_EXERCISE);
        } else if (item.getItemId() == R.id.itemSaveAsPreDefined) {
            savePlanAsPreDefinedDialog();
        } else {

            // Any other item id is treated as a predefined plan id. A new plan with exitDialogFlag
            // unset loads at once; otherwise a confirmation dialog warns that unsaved data is
            // lost. Loading sets exitDialogFlag, so leaving afterwards asks to save. An id found
            // in both maps runs both branches.
            if (preDefPlans.containsKey(item.getItemId())) {
                if (!exitDialogFlag && !edit) {
                    exitDialogFlag = true;
                    getPreDefTrainingPlan(item.getItemId());
                } else {
                    showAlertDialogPreDefAlert(item.getTitle().toString(), item.getItemId());
                }
            }

            if (preDefPlansClub.containsKey(item.getItemId())) {
                if (!exitDialogFlag && !edit) {
                    exitDialogFlag = true;
                    getPreDefTrainingPlan(item.getItemId());
                } else {
                    showAlertDialogPreDefAlert(item.getTitle().toString(), item.getItemId());
                }
            }

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the save-as-predefined dialog: an objective spinner, an optional club checkbox with a
     * gym spinner, and a name field with a live duplicate warning. getDataBaseData must have
     * filled objetivos first.
     */
    public void savePlanAsPreDefinedDialog() {

        // Filled on the first call only; later dialogs reuse the same list.
        if (planObjectiveDescs == null) {
            planObjectiveDescs = new ArrayList<>();
            planObjectiveDescs.addAll(objetivos.keySet());
        }

        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        View rowView = LayoutInflater.from(this).inflate(R.layout.save_plan_as_pre_def_dialog, null);

        final Spinner spinnerSelectTypeOfPlan = (Spinner) rowView.findViewById(R.id.spinnerSelectTypeOfPlan);
        final CheckBox checkboxGymPlan = (CheckBox) rowView.findViewById(R.id.checkboxGymPlan);
        // The club option appears only when ConstantsNew.canUpdateClubPreDefinedPlans is true.
        if (ConstantsNew.canUpdateClubPreDefinedPlans)
            checkboxGymPlan.setVisibility(View.VISIBLE);
        else
            checkboxGymPlan.setVisibility(View.GONE);

        final Spinner spinnerSelectGym = (Spinner) rowView.findViewById(R.id.spinnerSelectGym);
        final EditText editTextNomePlano = (EditText) rowView.findViewById(R.id.editTextNomePlano);
        final TextView textViewError = (TextView) rowView.findViewById(R.id.textViewError);
        final TextView textViewSelectGym = (TextView) rowView.findViewById(R.id.textViewSelectGym);

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, planObjectiveDescs);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSelectTypeOfPlan.setAdapter(spinnerArrayAdapter);
        spinnerSelectGym.setVisibility(View.GONE);
        textViewSelectGym.setVisibility(View.GONE);

        // The checkbox decides which names count as duplicates: club names when checked, the
        // employee's own names when not. The current text is checked again at once so the warning
        // matches the new target.
        checkboxGymPlan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    spinnerSelectGym.setVisibility(View.VISIBLE);
                    textViewSelectGym.setVisibility(View.VISIBLE);

                    if (clubPlanNameList.contains(editTextNomePlano.getText().toString())) {
                        editTextNomePlano.setBackgroundResource(R.drawable.border_red);
                        textViewError.setVisibility(View.VISIBLE);
                    } else {
                        editTextNomePlano.setBackgroundResource(R.color.transparent_event);
                        textViewError.setVisibility(View.GONE);
                    }
                } else {
                    spinnerSelectGym.setVisibility(View.GONE);
                    textViewSelectGym.setVisibility(View.GONE);

                    if (myPlanNameList.contains(editTextNomePlano.getText().toString())) {
                        editTextNomePlano.setBackgroundResource(R.drawable.border_red);
                        textViewError.setVisibility(View.VISIBLE);
                    } else {
                        editTextNomePlano.setBackgroundResource(R.color.transparent_event);
                        textViewError.setVisibility(View.GONE);
                    }
                }
            }
        });
        SharedPreferences sharedpreferences = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        final SharedPreferences finalSharedpreferences = sharedpreferences;

        // listOfGyms is a semicolon-separated list of gym names; an empty preference gives one
        // empty entry.
        ArrayList<String> listOfGyms = new ArrayList<String>(Arrays.asList(sharedpreferences.getString("listOfGyms", "").split(";")));
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, listOfGyms);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSelectGym.setAdapter(spinnerAdapter);

        editTextNomePlano.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Nothing is updated once the activity is finishing.
                if (!isFinishing()) {
                    if (checkboxGymPlan.isChecked()) {
                        // Exact, case-sensitive match. The warning is only visual; the Guardar
                        // handler does not consult it.
                        if (clubPlanNameList.contains(s.toString())) {
                            editTextNomePlano.setBackgroundResource(R.drawable.border_red);
                            textViewError.setVisibility(View.VISIBLE);
                        } else {
                            editTextNomePlano.setBackgroundResource(R.color.transparent_event);
                            textViewError.setVisibility(View.GONE);
                        }
                    } else {
                        if (myPlanNameList.contains(s.toString())) {
                            editTextNomePlano.setBackgroundResource(R.drawable.border_red);
                            textViewError.setVisibility(View.VISIBLE);
                        } else {
                            editTextNomePlano.setBackgroundResource(R.color.transparent_event);
                            textViewError.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });

        alert.setPositiveButton("Guardar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // Turns the chosen description back into its id. The spinner items come from the
                // keys of objetivos, so the lookup finds them.
                int objId = objetivos.get((String) spinnerSelectTypeOfPlan.getSelectedItem());
                String nomePlano = editTextNomePlano.getText().toString();

                Integer fk_idGinasio = null;

                if (checkboxGymPlan.isChecked()) {
                    // The gym id is stored in preferences as a string under the gym name itself,
                    // and a missing entry gives 0. When the box is unchecked, fk_idGinasio stays
                    // null and is left out of planInfo.
                    fk_idGinasio = Integer.parseInt(finalSharedpreferences.getString((String) spinnerSelectGym.getSelectedItem(), "0"));
                }

                try {
                    savePreDefinedPlan(objId, nomePlano, fk_idGinasio);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                dialog.dismiss();
            }
        });

        alert.setView(rowView);
        alert.create().show();
    }

    /**
     * Posts the current lists as a standard plan with the given objective and name. Group classes
     * are not sent here. The array keys (functionalExercises, cardioExercises, bodybuildExercises,
     * stretchExercises) differ from the ones save uses.
     */
    public void savePreDefinedPlan(int fk_idObjectivo, String nomePlano, Integer fk_idGinasio) throws JSONException {

        progressDialog.setMessage(getString(R.string.edit_train_plan_8));
        progressDialog.show();

        SharedPreferences sharedpreferences = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        JSONObject root = new JSONObject();


        JSONObject planInfo = new JSONObject();

        // Descriptions become ids through the lookup maps. An unknown description gives null, and
        // put then leaves the key out.
        planInfo.put("fk_idMetodoTreino", metodosTreino.get(metodoTreino));
        planInfo.put("fk_idModoAplicacao", modosAplicacao.get(modoAplicacao));
        planInfo.put("fk_idObjectivo", fk_idObjectivo);
        planInfo.put("fk_idTipoTrabalhoMuscular", tiposMusculares.get(tipoTrabalhoMuscular));
        if (fk_idGinasio != null)
            planInfo.put("fk_idGinasio", fk_idGinasio);

        planInfo.put("nomePlano", nomePlano);

        planInfo.put("numFuncionario", sharedpreferences.getString("numFuncionario", ""));

        planInfo.put("isMobile", 1);

        root.put("planInfo",planInfo);

        // calExerciseArray also calls filterDay(-1) on the group-class adapter.
        JSONObject jsonObject = calExerciseArray();

        root.put("functionalExercises", jsonObject.getJSONArray("functionalTrainingExercises"));
        root.put("cardioExercises", jsonObject.getJSONArray("cardioExercises"));
        root.put("bodybuildExercises", jsonObject.getJSONArray("bodyBuildingExercises"));
        root.put("stretchExercises", jsonObject.getJSONArray("stretchingExercises"));

        StringEntity entity = new StringEntity(root.toString(),"UTF-8");

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "api.php?method=createStandardTrainingPlan", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressDialog.dismiss();
                String response;
                JSONObject json;

                try {
                    response = new String(responseBody, "UTF-8");
                }catch (UnsupportedEncodingException e){
                    e.printStackTrace();
                    response = "";
                }

                try {
                    json = new JSONObject(response);
                    if (json.has("status")) {
                        if (json.getInt("status") < 200 || json.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymEditTrainPlanActivity.this);
                            // The arguments are kept so that code 8 can repeat this post with a
                            // new token.
                            fk_idObjectivoToReload = fk_idObjectivo;
                            nomePlanoToReload = nomePlano;
                            fk_idGinasioToReload = fk_idGinasio;
                            requestToReload = 8;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymEditTrainPlanActivity.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                }

                try {
                    json = new JSONObject(response);
                    String title=null, message=null;
                    // The server may send its own title and message. The local texts are used only
                    // where those are absent.
                    int success = Integer.parseInt(json.getString("successCreateStandardTrainingPlan"));

                    if(json.has("title")) title=json.getString("title");
                    if(json.has("message")) message=json.getString("message");
                    if(title==null){
                        title="Criação de Plano Predefinido";
                    }
                    if (success == 1) {
                        if(message==null) message = "O Plano de Treino predefinido foi criado com sucesso.";
                        showAlertDialogMessageError(title, message, false);
                        // Rebuilds the options menu so the new plan is listed under the predefined
                        // submenus.
                        invalidateOptionsMenu();
                    } else {
                        if(message==null) message = "Lamentamos, mas não foi possível criar o plano de treino predefinido.\n\nPor favor, tente novamente.";
                        showAlertDialogMessageError(title, message, false);
                    }

                } catch (Exception error) {
                    error.printStackTrace();
                    // Any parse error, including a missing success key, ends up here.
                    showAlertDialogMessageError(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressDialog.dismiss();
                showAlertDialogMessageError(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Same rule as the home button: ask only when exitDialogFlag is set.
        if (exitDialogFlag) {
            exitDialog();
        } else {
            finish();
        }
    }

    /**
     * ************** CUSTOM FUNCTIONS ****************************************************
     */

    private void getTrainingPlan() {
        // Loads plan id_planoTreino of member numSocio and rebuilds planDetails, groupClassesIds
        // and both day lists from scratch, then calls setUpAdapters. listaAlogamentos must already
        // be filled.
        planDetails = new HashMap<>();
        groupClassesIds = new ArrayList<>();
        visibleWeekDays = new ArrayList<>();
        notVisibleWeekDays = new ArrayList<>();

        notVisibleWeekDays.addAll(ConstantsNew.NEW_WEEK_DAYS);
        notVisibleWeekDays.remove(ConstantsNew.NEW_WEEK_DAYS.get(0));

        // Every plan key starts with an empty list, so plans without records still get an adapter.
        for (String plano : planos) {
            planDetails.put(plano, new ArrayList<SubPlanoTreino>());
        }

        progressDialog.setMessage(getString(R.string.wait_please_label));
        progressDialog.show();

        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);
        params.put("id_planoTreino", id_planoTreino);

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("api.php?method=getTraininPlanMobileByID", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (progressDialog.isShowing()) progressDialog.dismiss();
                String response;
                JSONObject json;
                try {
                    response = new String(responseBody, "UTF-8");
                }catch (UnsupportedEncodingException e){
                    e.printStackTrace();
                    response = "";
                }

                try {
                    json = new JSONObject(response);
                    if (json.has("status")) {
                        if (json.getInt("status") < 200 || json.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymEditTrainPlanActivity.this);
                            // Code 1 makes onTokenChange call this method again.
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymEditTrainPlanActivity.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try{
                    json= new JSONObject(response);
                    int success= Integer.valueOf(json.getInt("successGetTrainingPlanMobile"));
                    if(success==1){
                        JSONArray records= new JSONArray();
                        if(json.has("user")) records = json.getJSONArray("user");

                        for(int i=0;i<records.length();i++){
                            JSONObject record = records.getJSONObject(i);
                            SubPlanoTreino exe = null;
                            // Server typePlan codes: 1 TreinoFuncional, 2 CardioFitness, 3
                            // Musculacao, 4 Alongamentos, 5 AulasGrupo.
                            int typePlan = Integer.parseInt(record.getString("typePlan"));
                            // Key for this record: label, space and plan letter. It must equal an
                            // entry of planos.
                            String planIndicator = getString(R.string.training_plan_list_exercicses_label) + " " + record.getString("plano");

                            switch(typePlan) {
                                case 3:
                                    // musculoAgonista is the stretch name found by id_along in
                                    // listaAlogamentos, and null when that id is absent. The raw
                                    // id_along is passed as well.
                                    exe = new Musculacao(record.getString("plano").charAt(0),record.getString("nome"),
                                            record.getString("sequencia"), record.getString("series"), record.getString("carga"),
                                            record.getString("repeticoes"), record.getString("intervalo"), "", record.getString("especificacao"),
                                            record.getString("id"), listaAlogamentos.get(record.getInt("id_along")), record.getString("id_along"), record.getString("numeroMaq"),
                                            record.getString("observacoes"), record.getString("regCarga"), record.getString("regCargaRM") );
                                    break;
                                case 2:
                                    exe = new CardioFitness(record.getString("plano").charAt(0), record.getString("nome"), record.getString("sequencia"),
                                            record.getString("tempo"),record.getString("velocidade"), record.getString("inclinacaoNivel"), record.getString("FCT"), "",
                                            record.getString("especificacao"), record.getString("id"), record.getString("observacoes"), record.getString("regDistancia"), record.getString("regCalorias"), record.getString("regFC"));
                                    break;
                                case 4:
                                    exe = new Alongamentos(record.getString("plano").charAt(0), record.getString("nome"), record.getString("sequencia"),
                                            record.getString("series"), record.getString("tempo"), "", record.getString("especificacao"), record.getString("id"), record.getString("descricao"), record.getString("observacoes"));
                                    break;
                                case 1:
                                    exe = new TreinoFuncional(record.getString("plano").charAt(0), record.getString("nome"), record.getString("sequencia"),
                                            record.getString("series"), record.getString("carga"), record.getString("repeticoes"), record.getString("intervalo"), "",
                                            record.getString("especificacao"), record.getString("id"), record.getString("descricao"),
                                            record.getString("tempo"), record.getString("observacoes"), record.getString("regCarga"), record.getString("regRepeticoes"));
                                    break;
                                case 5:
                                    exe = new AulasGrupo('Z', record.getString("nome"), record.getString("sequencia"), record.getString("dia_semana"),
                                            record.getString("hora"), record.getString("duracao"), record.getString("gasto_calorico"), record.getString("localAtividade"),
                                            record.getString("nickname"), record.getString("numFuncionario"), record.getString("nome_imagem"), record.getString("descricao_breve"),
                                            record.getString("code"), record.getString("lotacaoTotal"), record.getString("especificacao"), record.getString("id"), record.getString("observacoes"));
                                    // Recorded so that adding the same class again later is
                                    // skipped.
                                    groupClassesIds.add(record.getString("id"));

                                    // Same day-number-to-name mapping as in onActivityResult.
                                    switch (Integer.parseInt(record.getString("dia_semana"))) {

                                        case 0:
                                            if (notVisibleWeekDays.contains("Segunda")) {
                                                notVisibleWeekDays.remove("Segunda");
                                            }
                                            break;
                                        case 1:
                                            if (notVisibleWeekDays.contains("Terça")) {
                                                notVisibleWeekDays.remove("Terça");
                                            }
                                            break;
                                        case 2:
                                            if (notVisibleWeekDays.contains("Quarta")) {
                                                notVisibleWeekDays.remove("Quarta");
                                            }
                                            break;
                                        case 3:
                                            if (notVisibleWeekDays.contains("Quinta")) {
                                                notVisibleWeekDays.remove("Quinta");
                                            }
                                            break;
                                        case 4:
                                            if (notVisibleWeekDays.contains("Sexta")) {
                                                notVisibleWeekDays.remove("Sexta");
                                            }
                                            break;
                                        case 5:
                                            if (notVisibleWeekDays.contains("Sabado")) {
                                                notVisibleWeekDays.remove("Sabado");
                                            }
                                            break;
                                        case 6:
                                            if (notVisibleWeekDays.contains("Domingo")) {
                                                notVisibleWeekDays.remove("Domingo");
                                            }
                                            break;
                                    }

                                    break;
                            }

                            // A record whose key is not in planos goes to the group-class list
                            // only when its key is PLANO Z. Any other unknown key is dropped.
                            if (planDetails.containsKey(planIndicator)) {
                                planDetails.get(planIndicator).add(exe);
                            } else if(planIndicator.equals("PLANO Z")) {
                                planDetails.get(getString(R.string.edit_train_plan_24)).add(exe);
                            }
                        }

                        for (String day : ConstantsNew.NEW_WEEK_DAYS) {
                            if (!notVisibleWeekDays.contains(day))
                                visibleWeekDays.add(day);
                        }

                        // Adapters are built only after every record is placed and the visible
                        // days are known.
                        setUpAdapters();
                    } else {
                        showAlertDialogMessage("Info", "Não foi possivel realizar o pedido. Por favor, tente mais tarde");
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage("Info", "Não foi possivel realizar o pedido. Por favor, tente mais tarde");
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (progressDialog.isShowing()) progressDialog.dismiss();
                showAlertDialogMessage("Info", "Não foi possivel realizar o pedido. Por favor, tente mais tarde");
            }

        });

    }

    /**
     * Replaces the current lists with a predefined plan's exercises. Unlike getTrainingPlan, it
     * builds keys as "PLANO " plus letter, passes id_along as both agonist and id, leaves the
     * regCarga-type fields empty, and also sets the objective label.
     */
    private void getPreDefTrainingPlan(final Integer id) {
        planDetails = new HashMap<>();
        groupClassesIds = new ArrayList<>();
        visibleWeekDays = new ArrayList<>();
        notVisibleWeekDays = new ArrayList<>();

        notVisibleWeekDays.addAll(ConstantsNew.NEW_WEEK_DAYS);
        notVisibleWeekDays.remove("Todos");

        for (String plano : planos) {
            planDetails.put(plano, new ArrayList<SubPlanoTreino>());
        }
        progressDialog.setMessage("A carregar o plano de treino. Por favor, aguarde.");
        progressDialog.show();

        RequestParams params = new RequestParams();
        params.put("fk_idPadraoPlanoTreino", id);

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("api.php?method=getPreDefinedTrainingPlanOfEmployeeOrGym", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (progressDialog.isShowing()) progressDialog.dismiss();
                String response;
                JSONObject json;
                try {
                    response = new String(responseBody, "UTF-8");
                }catch (UnsupportedEncodingException e){
                    e.printStackTrace();
                    response = "";
                }

                try {
                    json = new JSONObject(response);
                    if (json.has("status")) {
                        if (json.getInt("status") < 200 || json.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymEditTrainPlanActivity.this);
                            requestToReload = 2;
                            // The plan id is kept so that code 2 can repeat this load.
                            idToReload = id;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymEditTrainPlanActivity.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try{
                    json= new JSONObject(response);
                    int success= Integer.valueOf(json.getInt("successGetPreDefinedTrainingPlanOfEmployee"));
                    if(success==1){

                        // The objective name comes from the employee map, then from the club map.
                        // When neither has the id, objetivo keeps its old value, but the label is
                        // still refreshed.
                        Integer objId = json.getInt("idObjetivo");
                        if (preDefObj.containsKey(objId)) {
                            objetivo = preDefObj.get(objId);
                        } else if (preDefObjClub.containsKey(objId)) {
                            objetivo = preDefObjClub.get(objId);
                        }


                        textViewObj.setText(objetivo);

                        JSONArray records = new JSONArray();
                        if (json.has("preDefinedTrainingPlan"))
                            records = json.getJSONArray("preDefinedTrainingPlan");

                        for (int i = 0; i < records.length(); i++) {
                            JSONObject record = records.getJSONObject(i);

                            SubPlanoTreino exe = null;
                            int typePlan = Integer.parseInt(record.getString("typePlan"));
                            String planIndicator = "PLANO " + record.getString("plano");

                            switch (typePlan) {
                                case 3:
                                    String numeroMaq = "";
                                    // numeroMaq is optional in this response and defaults to
                                    // empty.
                                    if(record.has("numeroMaq")) numeroMaq = record.getString("numeroMaq");
                                    exe = new Musculacao(record.getString("plano").charAt(0), record.getString("nome"),
                                            record.getString("sequencia"), record.getString("series"), record.getString("carga"),
                                            record.getString("repeticoes"), record.getString("intervalo"), "", record.getString("especificacao"),
                                            record.getString("id"), record.getString("id_along"), record.getString("id_along"),
                                            numeroMaq,record.getString("observacoes"), "", "");
                                    break;
                                case 2:
                                    exe = new CardioFitness(record.getString("plano").charAt(0), record.getString("nome"), record.getString("sequencia"),
                                            record.getString("tempo"), record.getString("velocidade"), record.getString("inclinacaoNivel"), record.getString("FCT"), "",
                                            record.getString("especificacao"), record.getString("id"), record.getString("observacoes"), "", "", "");
                                    break;
                                case 4:
                                    exe = new Alongamentos(record.getString("plano").charAt(0), record.getString("nome"), record.getString("sequencia"),
                                            record.getString("series"), record.getString("tempo"), "", record.getString("especificacao"), record.getString("id"), "", record.getString("observacoes"));
                                    break;
                                case 1:
                                    exe = new TreinoFuncional(record.getString("plano").charAt(0), record.getString("nome"), record.getString("sequencia"),
                                            record.getString("series"), record.getString("carga"), record.getString("repeticoes"), record.getString("intervalo"), "",
                                            record.getString("especificacao"), record.getString("id"), "", record.getString("tempo"), record.getString("observacoes"), "", "");
                                    break;
                                case 5:
                                    exe = new AulasGrupo('Z', record.getString("nome"), record.getString("sequencia"), record.getString("dia_semana"),
                                            record.getString("hora"), record.getString("duracao"), record.getString("gasto_calorico"), record.getString("localAtividade"),
                                            record.getString("nickname"), record.getString("numFuncionario"), record.getString("nome_imagem"), record.getString("descricao_breve"),
                                            record.getString("code"), record.getString("lotacaoTotal"), record.getString("especificacao"), record.getString("id"), record.getString("observacoes"));
                                    groupClassesIds.add(record.getString("id"));

                                    switch (Integer.parseInt(record.getString("dia_semana"))) {

                                        case 0:
                                            if (notVisibleWeekDays.contains("Segunda")) {
                                                notVisibleWeekDays.remove("Segunda");
                                            }
                                            break;
                                        case 1:
                                            if (notVisibleWeekDays.contains("Terça")) {
                                                notVisibleWeekDays.remove("Terça");
                                            }
                                            break;
                                        case 2:
                                            if (notVisibleWeekDays.contains("Quarta")) {
                                                notVisibleWeekDays.remove("Quarta");
                                            }
                                            break;
                                        case 3:
                                            if (notVisibleWeekDays.contains("Quinta")) {
                                                notVisibleWeekDays.remove("Quinta");
                                            }
                                            break;
                                        case 4:
                                            if (notVisibleWeekDays.contains("Sexta")) {
                                                notVisibleWeekDays.remove("Sexta");
                                            }
                                            break;
                                        case 5:
                                            if (notVisibleWeekDays.contains("Sabado")) {
                                                notVisibleWeekDays.remove("Sabado");
                                            }
                                            break;
                                        case 6:
                                            if (notVisibleWeekDays.contains("Domingo")) {
                                                notVisibleWeekDays.remove("Domingo");
                                            }
                                            break;
                                    }

                                    break;
                            }

                            if (planDetails.containsKey(planIndicator)) {
                                planDetails.get(planIndicator).add(exe);
                            } else if(planIndicator.equals("PLANO Z")) {
                                planDetails.get(getString(R.string.edit_train_plan_24)).add(exe);
                            }
                        }

                        for (String day : ConstantsNew.NEW_WEEK_DAYS) {
                            if (!notVisibleWeekDays.contains(day))
                                visibleWeekDays.add(day);
                        }

                        setUpAdapters();
                        // Shown after the lists are in place; the text comes from the server.
                        if(json.has("inactiveDefaultExercisesMessage")) showAlertDialogMessage("Obter plano predefinido", json.getString("inactiveDefaultExercisesMessage"));
                    } else {
                        showAlertDialogMessage("Obter plano predefinido", "Não foi possivel realizar o pedido. Por favor, tente mais tarde");
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage("Obter plano predefinido", "Não foi possivel realizar o pedido. Por favor, tente mais tarde");
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (progressDialog.isShowing()) progressDialog.dismiss();
                showAlertDialogMessage("Obter plano predefinido", "Não foi possivel realizar o pedido. Por favor, tente mais tarde");
            }

        });

    }

    /**
     * Sorts each plan list in place by SubPlanoTreino's natural order and wraps it in a new
     * adapter. It then shows currentPlan (the first plan on the first call) and the first visible
     * day. Drag is enabled except on the group-class list, which is filtered by currentDay
     * instead. The picker click handlers are attached again on each call.
     */
    private void setUpAdapters() {
        adapters = new HashMap<>();

        for (String plan : planos) {
            List<SubPlanoTreino> list = planDetails.get(plan);
            // Sorting in place keeps planDetails and the adapter on one ordered list, so a change
            // through either is seen by both.
            Collections.sort(list);

            final CustomListViewEditTrainPlanAdapter adapter = new CustomListViewEditTrainPlanAdapter(getApplicationContext(), list, numSocio, VirtualGymEditTrainPlanActivity.this);

            adapters.put(plan, adapter);
        }


        if (currentPlan == null) currentPlan = planos.get(0);
        spinnerPlanoTreino.setText(currentPlan);

        // Falls back to the first entry of NEW_WEEK_DAYS when no day is visible.
        if (visibleWeekDays.size() == 0) currentDay = ConstantsNew.NEW_WEEK_DAYS.get(0);
        else currentDay = visibleWeekDays.get(0);
        spinnerDay.setText(currentDay);

        CustomListViewEditTrainPlanAdapter adapter = adapters.get(currentPlan);
        listExercisesListView.setAdapter(adapter);

        // setting listeners
        setUpListeners();

        // On the group-class list the rows are filtered by the day id from NEW_WEEK_DAYS_ID. The
        // long-press listener that setUpListeners just set is removed, so classes cannot be
        // dragged.
        if (currentPlan.equals(getString(R.string.edit_train_plan_24))) {
            adapter.filterDay(ConstantsNew.NEW_WEEK_DAYS_ID.get(currentDay));
            listExercisesListView.setOnItemLongClickListener(null);
        }

        spinnerPlanoTreino.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomAlertDialogBuilder select_plano = new CustomAlertDialogBuilder(VirtualGymEditTrainPlanActivity.this);

                select_plano.setTitle("Escolha o plano a visualizar")
                        .setItems(planos.toArray(new CharSequence[planos.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                currentPlan = planos.get(which);
                                spinnerPlanoTreino.setText(currentPlan);

                                CustomListViewEditTrainPlanAdapter adapter = adapters.get(currentPlan);
                                listExercisesListView.setAdapter(adapter);

                                if (currentPlan.equals(getString(R.string.edit_train_plan_24))) {
                                    // Group-class list: show the day picker, give the list weight
                                    // 9 so the day row fits, filter by the current day, and
                                    // disable drag.
                                    linearLayoutDay.setVisibility(View.VISIBLE);
                                    spinnerDay.setVisibility(View.VISIBLE);
                                    // reajustamento da view
                                    LinearLayout.LayoutParams parameter = (LinearLayout.LayoutParams) linearLayoutList.getLayoutParams();
                                    parameter.weight = 9;

                                    adapter.filterDay(ConstantsNew.NEW_WEEK_DAYS_ID.get(currentDay));

                                    listExercisesListView.setOnItemLongClickListener(null);
                                } else {

                                    // reajustamento da view
                                    LinearLayout.LayoutParams parameter = (LinearLayout.LayoutParams) linearLayoutList.getLayoutParams();
                                    // Other plans: give the list weight 10, hide the day picker,
                                    // and attach the drag listeners removed for the group-class
                                    // list.
                                    parameter.weight = 10;

                                    spinnerDay.setVisibility(View.GONE);
                                    linearLayoutDay.setVisibility(View.GONE);

                                    setUpListeners();

                                }
                            }
                        });

                select_plano.create().show();
            }
        });

        spinnerDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.app.AlertDialog.Builder select_dia = new android.app.AlertDialog.Builder(VirtualGymEditTrainPlanActivity.this);

                select_dia.setTitle("Escolha o dia a visualizar")
                        .setItems(visibleWeekDays.toArray(new CharSequence[visibleWeekDays.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Picking a day only refilters the group-class adapter. currentDay
                                // lasts until the next setUpAdapters resets it to the first
                                // visible day.
                                currentDay = visibleWeekDays.get(which);
                                spinnerDay.setText(currentDay);

                                CustomListViewEditTrainPlanAdapter adapter = adapters.get(getString(R.string.edit_train_plan_24));

                                adapter.filterDay(ConstantsNew.NEW_WEEK_DAYS_ID.get(currentDay));
                            }
                        });

                select_dia.create().show();
            }
        });
    }

    /**
     * Long-press starts a drag of the pressed row. The drag listener tracks the row under the
     * finger and scrolls the list when that row nears an edge.
     */
    public void setUpListeners() {
        listExercisesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // All rows of the current plan are collapsed before the drag starts.
                adapters.get(currentPlan).colapseAll();

                initialPositon = position;

                PositionOfDraggedItem = position;

                // The adapter's view holder keeps the last touch point. Adding 0.5 before the cast
                // rounds it, so 12.6 becomes 13.
                CustomListViewEditTrainPlanAdapter.ViewHolder viewholder=(CustomListViewEditTrainPlanAdapter.ViewHolder)view.getTag();

                final int touchedX = (int)(viewholder.lastTouchedX +0.5f);
                final int touchedY = (int)(viewholder.lastTouchedY +0.5f);

                // The shadow's touch point is set to where the finger pressed, instead of the
                // default centre of the view. The row view is passed as the drag's local state.
                view.startDrag(null, new View.DragShadowBuilder(view){
                    @Override
                    public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint){
                        super.onProvideShadowMetrics(shadowSize, shadowTouchPoint);
                        shadowTouchPoint.x = touchedX;
                        shadowTouchPoint.y = touchedY;
                    }

                    @Override
                    public void onDrawShadow(Canvas canvas) {
                        super.onDrawShadow(canvas);
                    }
                }, view, 0);
                return true;
            }
        });

        listExercisesListView.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                // Only location updates are handled. Every event returns true, so the list keeps
                // receiving drag events.
                if(event.getAction() == DragEvent.ACTION_DRAG_LOCATION){


                    // When no long-press set a start row, the hovered row pos is used.
                    if(PositionOfDraggedItem == -1){
                        PositionOfDraggedItem = pos;
                    }
                    PositionOfItemDraggedOver = pos;

                    int lastVisible = listExercisesListView.getLastVisiblePosition();
                    int firstVisible = listExercisesListView.getFirstVisiblePosition();

                    // Scrolls when the hovered row is within one row of an edge. With rows 4–10
                    // visible, hovering 9, 10 or 11 scrolls toward 11, and hovering 3, 4 or 5
                    // scrolls toward 3. Nothing scrolls while over the start row or with -1.
                    if(PositionOfItemDraggedOver !=-1 && PositionOfItemDraggedOver !=PositionOfDraggedItem){
                        if(PositionOfItemDraggedOver == lastVisible-1 || PositionOfItemDraggedOver == lastVisible || PositionOfItemDraggedOver ==lastVisible+1){
                            listExercisesListView.smoothScrollToPosition(lastVisible + 1);
                        }else if(PositionOfItemDraggedOver ==firstVisible-1 || PositionOfItemDraggedOver ==firstVisible+1 || PositionOfItemDraggedOver == firstVisible){
                            listExercisesListView.smoothScrollToPosition(firstVisible-1);
                        }
                    }
                }
                return true;
            }
        });
    }

    /**
     * Opens the value editor for one exercise. plano and sequencia come back in the result and
     * tell onActivityResult which item to update.
     */
    public void editExercise(String nome, String values, String obs, String plano, String sequencia) {
        Intent intent = new Intent(getApplicationContext(), VirtualGymEditExerciseValuesActivity.class);
        intent.putExtra("nome", nome);
        intent.putExtra("values", values);
        intent.putExtra("obs", obs);
        intent.putExtra("plano", plano);
        intent.putExtra("sequencia", sequencia);

        startActivityForResult(intent, ConstantsNew.EDIT_EXERCISE);
    }


    /**
     * Creates progressDialog and binds every view field; the save button calls save.
     */
    private void importarAssets() {

        progressDialog = new ProgressDialog(this);

        numEsquemaTextView = (TextView) findViewById(R.id.numEsquemaTextView);
        inicioPlanoTextView = (TextView) findViewById(R.id.inicioPlanoTextView);
        fimPlanoTextView = (TextView) findViewById(R.id.fimPlanoTextView);
        textViewObj = (TextView) findViewById(R.id.textViewObj);

        linearLayoutList = (LinearLayout) findViewById(R.id.linearLayoutList);
        linearLayoutDay = (LinearLayout) findViewById(R.id.linearLayoutDay);

        spinnerPlanoTreino = (Button) findViewById(R.id.spinnerPlanoTreino);
        spinnerDay = (Button) findViewById(R.id.spinnerDay);
        buttonGuardar = (Button) findViewById(R.id.buttonGuardar);
        buttonGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();

            }
        });

        listExercisesListView = (ListView) findViewById(R.id.listExercisesListView);
        imageButtonEditGeneralInfo = (ImageButton) findViewById(R.id.imageButtonEditGeneralInfo);
    }

    /**
     * Serialises every list in planDetails into five JSON arrays by exercise class. Keys are
     * walked in HashMap order, so array order does not follow planos; each item carries its own
     * plano and sequencia. It first calls filterDay(-1) on the group-class adapter.
     */
    private JSONObject calExerciseArray() throws JSONException {

        JSONObject json = new JSONObject();

        JSONArray arrayFuncional = new JSONArray();
        JSONArray arrayCardio = new JSONArray();
        JSONArray arrayMusculacao = new JSONArray();
        JSONArray arrayAlongamento = new JSONArray();
        JSONArray arrayAulasGrupo = new JSONArray();

        CustomListViewEditTrainPlanAdapter adapter = adapters.get(getString(R.string.edit_train_plan_24));
        adapter.filterDay(-1);

        for (String plan : planDetails.keySet()) {
            List<SubPlanoTreino> lista = planDetails.get(plan);

            for (SubPlanoTreino tmp : lista) {
                // Type is found by simple class name, ignoring case. Other classes are skipped.
                String className = tmp.getClass().getSimpleName();

                if (className.equalsIgnoreCase("Musculacao")) {
                    JSONObject exe = new JSONObject();
                    Musculacao exercicio = (Musculacao) tmp;

                    exe.put("nomeExercicio", exercicio.getNome());
                    // The plan letter is the key's second word: "PLANO B" gives "B".
                    exe.put("plano", plan.split(" ")[1]);
                    // Quotes are backslash-escaped before put, and JSONObject then escapes the
                    // backslash too. An observation it's is written as the JSON text it\\'s and
                    // arrives as it\'s. The name and sequencia go unescaped.
                    exe.put("carga", exercicio.getCarga().replace("'", "\\'").replace("\"", "\\\""));
                    exe.put("series", exercicio.getSeries().replace("'", "\\'").replace("\"", "\\\""));
                    exe.put("repeticoes", exercicio.getRepeticoes().replace("'", "\\'").replace("\"", "\\\""));
                    exe.put("intervalo", exercicio.getIntervalo().replace("'", "\\'").replace("\"", "\\\""));
                    exe.put("alongamento", exercicio.getMusculoAgonista());
                    exe.put("observacoes", exercicio.getObservacoes().replace("'", "\\'").replace("\"", "\\\""));
                    exe.put("sequencia", exercicio.getSequencia());
                    exe.put("id", tmp.getIdExercicio());

                    arrayMusculacao.put(exe);

                } else if (className.equalsIgnoreCase("TreinoFuncional")) {
                    JSONObject exe = new JSONObject();
                    TreinoFuncional exercicio = (TreinoFuncional) tmp;

                    exe.put("nomeExercicio", exercicio.getNome());
                    exe.put("plano", plan.split(" ")[1]);
                    exe.put("carga", exercicio.getCarga().replace("'", "\\'").replace("\"", "\\\""));
                    exe.put("series", exercicio.getSeries().replace("'", "\\'").replace("\"", "\\\""));
                    exe.put("repeticoes", exercicio.getRepeticoes().replace("'", "\\'").replace("\"", "\\\""));
                    exe.put("intervalo", exercicio.getIntervalo().replace("'", "\\'").replace("\"", "\\\""));
                    exe.put("tempo", exercicio.getTempo());
                    exe.put("observacoes", exercicio.getObservacoes().replace("'", "\\'").replace("\"", "\\\""));
                    exe.put("sequencia", exercicio.getSequencia());
                    exe.put("id", tmp.getIdExercicio());

                    arrayFuncional.put(exe);

                } else if (className.equalsIgnoreCase("CardioFitness")) {
                    JSONObject exe = new JSONObject();
                    CardioFitness exercicio = (CardioFitness) tmp;

                    exe.put("nomeExercicio", exercicio.getNome());
                    exe.put("plano", plan.split(" ")[1]);
                    exe.put("tempo", exercicio.getTempo().replace("'", "\\'").replace("\"", "\\\""));
                    exe.put("velocidade", exercicio.getVelocidade().replace("'", "\\'").replace("\"", "\\\""));
                    exe.put("inclinacaoNivel", exercicio.getInclinacaoNivel().replace("'", "\\'").replace("\"", "\\\""));
                    exe.put("FCT", exercicio.getFCT().replace("'", "\\'").replace("\"", "\\\""));
                    exe.put("observacoes", exercicio.getObservacoes().replace("'", "\\'").replace("\"", "\\\""));
                    exe.put("sequencia", exercicio.getSequencia());
                    exe.put("id", tmp.getIdExercicio());

                    arrayCardio.put(exe);

                } else if (className.equalsIgnoreCase("Alongamentos")) {
                    JSONObject exe = new JSONObject();
                    Alongamentos exercicio = (Alongamentos) tmp;

                    exe.put("nomeExercicio", exercicio.getNome());
                    exe.put("plano", plan.split(" ")[1]);
                    exe.put("tempo", exercicio.getTempo().replace("'", "\\'").replace("\"", "\\\""));
                    exe.put("series", exercicio.getSeries().replace("'", "\\'").replace("\"", "\\\""));
                    exe.put("observacoes", exercicio.getObservacoes().replace("'", "\\'").replace("\"", "\\\""));
                    exe.put("sequencia", exercicio.getSequencia());
                    exe.put("id", tmp.getIdExercicio());

                    arrayAlongamento.put(exe);
                } else if (className.equalsIgnoreCase("AulasGrupo")) {
                    JSONObject exe = new JSONObject();
                    AulasGrupo exercicio = (AulasGrupo) tmp;

                    // Group classes are sent only as activity id, day, observations and sequence.
                    exe.put("fk_idAtividadeGrupo", exercicio.getIdExercicio());
                    exe.put("dia_semana", exercicio.getdiaSemana());

                    exe.put("observacoes", exercicio.getObservacoes().replace("'", "\\'").replace("\"", "\\\""));
                    exe.put("sequencia", exercicio.getSequencia());

                    arrayAulasGrupo.put(exe);
                }
            }
        }

        json.put("functionalTrainingExercises", arrayFuncional);
        json.put("cardioExercises", arrayCardio);
        json.put("bodyBuildingExercises", arrayMusculacao);
        json.put("stretchingExercises", arrayAlongamento);
        json.put("groupClasses", arrayAulasGrupo);

        return json;
    }


    /**
     * Checks that the filled plans form an unbroken run from the first one and that the first plan
     * is not empty. It then posts planInfo and the five arrays to the update or create endpoint,
     * chosen by edit.
     */
    private void save() {
        progressDialog.setMessage("A guardar plano... Por favor, aguarde.");
        progressDialog.show();

        Boolean firstActive = null;
        Integer frequencia = 0;


        // frequencia counts every non-empty list, the group-class list included, so plans A and B
        // plus one group class give 3.
        for (ArrayList<SubPlanoTreino> lista : planDetails.values()) {
            if (lista.size() > 0)
                frequencia++;
        }

        String plano = "";
        String valores = "então tem de prescrever o(s) plano(s): A";
        // Finds a filled plan that comes after an empty one, walking planos in order and skipping
        // the group-class list. With keys ending A, B, C where A is filled, B is empty and C is
        // filled: A sets firstActive true. B appends ", B" and sets it false. C is filled, so
        // plano becomes "C". The message then asks for A, B. With no gap, plano stays "".
        for (String key : planos) {

            if (key.equals(getString(R.string.edit_train_plan_24))) continue;

            List<SubPlanoTreino> lista = planDetails.get(key);

            if (firstActive == null) {
                if(lista.size() != 0) {
                    firstActive = true;
                } else {
                    firstActive = false;
                }
            } else if (!firstActive) {
                if (lista.size() > 0) {
                    plano = key.split(" ")[1];
                    break;
                } else {
                    valores += ", " + key.split(" ")[1];
                    continue;
                }
            } else {
                valores += ", " + key.split(" ")[1];
                if(lista.size() != 0) {
                    firstActive = true;
                }else{
                    firstActive = false;
                }
            }
        }

        if (!plano.equals("")) {
            progressDialog.dismiss();
            // plano names the first filled plan after a gap, and valores lists the plans before
            // it.
            showAlertDialogMessageError("Validação plano", "Se prescreveu o " + plano + ", " + valores + ".", false);
            return;
        } else {
            // With no gap but every plan empty, the check on the first entry of planos still
            // fails.
            if (planDetails.get(getString(R.string.edit_train_plan_18)).size() == 0) {
                progressDialog.dismiss();
                showAlertDialogMessageError("Validação plano", "Tem de preencher o plano A!", false);
                return;
            }
        }


        JSONObject root = new JSONObject();

        JSONObject planInfo = new JSONObject();

        try {
            planInfo.put("altura", "");
            planInfo.put("fim", fim);
            planInfo.put("fk_idMetodoTreino", metodosTreino.get(metodoTreino));
            planInfo.put("fk_idModoAplicacao", modosAplicacao.get(modoAplicacao));
            // objetivo is a description; an unknown one gives null and the key is left out.
            planInfo.put("fk_idObjectivo", objetivos.get(objetivo));

            if(edit) {
                planInfo.put("fk_idPlanoTreino", fk_idPlanoTreino);
            }

            planInfo.put("fk_idTipoTrabalhoMuscular", tiposMusculares.get(tipoTrabalhoMuscular));
            planInfo.put("fk_numSocio", numSocio);
            planInfo.put("frequencia", frequencia);
            planInfo.put("inicio", inicio);

            if(edit) {
                // Editing keeps the plan's scheme number; a new plan takes the next one after
                // ultimoEsquema.
                planInfo.put("numEsquema", numEsquema);
            } else {
                planInfo.put("numEsquema", ultimoEsquema + 1);
            }

            planInfo.put("numFuncionario", numFuncionario);
            planInfo.put("observacoes", observacoes.replace("'", "\\'").replace("\"", "\\\""));
            planInfo.put("peso", "");
            planInfo.put("intensidade", intensidade);
            planInfo.put("isMobile", 1);

            root.put("planInfo",planInfo);

            JSONObject jsonObject = calExerciseArray();

            root.put("functionalTrainingExercises", jsonObject.getJSONArray("functionalTrainingExercises"));
            root.put("cardioExercises", jsonObject.getJSONArray("cardioExercises"));
            root.put("bodyBuildingExercises", jsonObject.getJSONArray("bodyBuildingExercises"));
            root.put("stretchingExercises", jsonObject.getJSONArray("stretchingExercises"));
            root.put("groupClasses", jsonObject.getJSONArray("groupClasses"));
        } catch (JSONException e) {
            // A JSON error is only logged, and the request still goes out with whatever root
            // holds.
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(root.toString(),"UTF-8");

        String url = edit ? "api.php?method=updateTrainingPlanAndExercises" : "api.php?method=createTrainingPlan";

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, url, entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if(progressDialog != null)progressDialog.dismiss();
                String response;
                JSONObject json;
                try {
                    response = new String(responseBody, "UTF-8");

                }catch (UnsupportedEncodingException e){
                    e.printStackTrace();
                    response = "";
                }

                try {
                    json = new JSONObject(response);
                    if (json.has("status")) {
                        if (json.getInt("status") < 200 || json.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymEditTrainPlanActivity.this);
                            // Code 3 makes onTokenChange run save again, including its checks.
                            requestToReload = 3;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymEditTrainPlanActivity.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {

                    json = new JSONObject(response);
                    int success;
                    // The success key depends on which endpoint was called.
                    if (edit) {
                        success = Integer.parseInt(json.getString("successUpdateTrainingPlanAndExercises"));
                    } else {
                        success = Integer.parseInt(json.getString("successCreateTrainingPlan"));
                    }
                    String title=null, message=null;
                    if(json.has("title")) title=json.getString("title");
                    if(json.has("message")) message=json.getString("message");
                    if(title==null){
                        if(edit) title="Atualizar Plano de Treino";
                        else title="Criação do Plano de Treino";
                    }
                    if (success == 1) {
                        if(message==null) {
                            if (edit) message = "O Plano de Treino foi atualizado com sucesso.";
                            else message = "O Plano de Treino foi criado com sucesso.";
                        }
                        // After a successful save, Ok closes this activity.
                        showAlertDialogMessage2(title, message);
                    } else {
                        if(message==null) {
                            if (edit) message = "Lamentamos, mas não foi possível atualizar o plano de treino.\n\nPor favor, tente novamente.";
                            else message = "Lamentamos, mas não foi possível criar o plano de treino.\n\nPor favor, tente novamente.";
                        }
                        showAlertDialogMessageError(title, message, false);
                    }

                } catch (Exception error) {
                    showAlertDialogMessageError("Falha no pedido", "Ocorreu um erro a comunicar com o servidor.\nPor favor, tente novamente", false);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if(progressDialog != null)progressDialog.dismiss();
                showAlertDialogMessageError("Falha no pedido", "Ocorreu um erro a comunicar com o servidor.\nPor favor, tente novamente", false);
            }
        });
    }

    /**
     * First request of the load chain. It fills listaAlogamentos from getExercisesAlongamentos and
     * calls getDataBaseData only on success.
     */
    private void getAllAlong() {
        progressDialog.setMessage("A carregar o plano de treino. Por favor, aguarde.");
        progressDialog.show();

        listaAlogamentos= new HashMap<>();
        RequestParams params = new RequestParams();
        params.put("numFuncionario",numFuncionario);
        params.put("numSocio", numSocio);


        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("api.php?method=getExercisesMobile", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if(progressDialog.isShowing()) progressDialog.dismiss();
                String response;
                JSONObject json;
                try {
                    response = new String(responseBody, "UTF-8");
                }catch (UnsupportedEncodingException e){
                    e.printStackTrace();
                    response = "";
                }

                try {
                    json = new JSONObject(response);
                    if (json.has("status")) {
                        if (json.getInt("status") < 200 || json.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymEditTrainPlanActivity.this);
                            // Code 5 repeats this call; the chain then continues from here.
                            requestToReload = 5;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymEditTrainPlanActivity.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try{
                    json= new JSONObject(response);
                    int success= Integer.valueOf(json.getInt("successGetExercisesMobile"));
                    if(success==1){
                        JSONArray records= new JSONArray();
                        if(json.has("getExercisesAlongamentos")) records = json.getJSONArray("getExercisesAlongamentos");
                        for(int i=0;i<records.length();i++){
                            JSONObject record = records.getJSONObject(i);
                            listaAlogamentos.put(record.getInt("idMaq"), record.getString("nome"));
                        }


                        getDataBaseData();
                    } else {
                        showAlertDialogMessage("Info", "Não foi possivel realizar o pedido. Por favor, tente mais tarde");
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage("Info", "Não foi possivel realizar o pedido. Por favor, tente mais tarde");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if(progressDialog.isShowing()) progressDialog.dismiss();
                showAlertDialogMessage("Info", "Não foi possivel realizar o pedido. Por favor, tente mais tarde");

            }
        });
    }

    /**
     * Fills the four description-to-id maps and addDays, then sets up the plan by mode. Edit
     * copies all general info from the extras and loads the plan. A new plan gets today as inicio
     * and today plus addDays as fim.
     */
    private void getDataBaseData(){
        metodosTreino= new HashMap<>();
        tiposMusculares=new HashMap<>();
        modosAplicacao=new HashMap<>();
        objetivos=new HashMap<>();
        RequestParams params= new RequestParams();


        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("api.php?method=getDatabaseData", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if(progressDialog.isShowing()) progressDialog.dismiss();
                String response;
                JSONObject json;
                try {
                    response = new String(responseBody, "UTF-8");
                }catch (UnsupportedEncodingException e){
                    e.printStackTrace();
                    response = "";
                }

                try {
                    json = new JSONObject(response);
                    if (json.has("status")) {
                        if (json.getInt("status") < 200 || json.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymEditTrainPlanActivity.this);
                            requestToReload = 6;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymEditTrainPlanActivity.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try{
                    json= new JSONObject(response);

                    JSONArray records= json.getJSONArray("TrainingMethod");
                    for(int i=0;i<records.length();i++){
                        JSONObject record =(JSONObject) records.get(i);
                        metodosTreino.put(record.getString("descricao"),record.getInt("idMetodoTreino"));

                    }

                    records= json.getJSONArray("MuscularType");
                    for(int i=0;i<records.length();i++){
                        JSONObject record =(JSONObject) records.get(i);
                        tiposMusculares.put(record.getString("descricao"),record.getInt("idTipoTrabalhoMuscular"));

                    }
                    records= json.getJSONArray("ApplicationMethod");
                    for(int i=0;i<records.length();i++){
                        JSONObject record =(JSONObject) records.get(i);
                        modosAplicacao.put(record.getString("descricao"),record.getInt("idModoAplicacao"));

                    }
                    records= json.getJSONArray("Objectives");
                    for(int i=0;i<records.length();i++){
                        JSONObject record =(JSONObject) records.get(i);
                        objetivos.put(record.getString("descricao"),record.getInt("idObjetivo"));
                        // The first objective received becomes a new plan's default.
                        if(i == 0) objetivo = record.getString("descricao");
                    }

                    // Plan length in days, sent by the server.
                    addDays = json.getInt("prolongamentoPlanoTreino");

                    if(edit) {
                        // Edit mode takes every general field from the extras and then loads the
                        // saved exercises.
                        numEsquema = extrasBundle.getInt("numEsquema");
                        id_planoTreino = extrasBundle.getInt("id_planoTreino");
                        inicio = extrasBundle.getString("inicio");
                        fim = extrasBundle.getString("fim");
                        intensidade = extrasBundle.getString("intensidade");
                        metodoTreino = extrasBundle.getString("metodoTreino");
                        tipoTrabalhoMuscular = extrasBundle.getString("tipoTrabalhoMuscular");
                        modoAplicacao = extrasBundle.getString("modoAplicacao");
                        objetivo = extrasBundle.getString("objetivo");
                        observacoes = extrasBundle.getString("observacoes");


                        numEsquemaTextView.setText(String.valueOf(numEsquema) + "º Esquema");
                        inicioPlanoTextView.setText(inicio);
                        fimPlanoTextView.setText(fim);
                        textViewObj.setText(objetivo);
                        buttonGuardar.setText(R.string.edit_train_plan_38);
                        getTrainingPlan();
                    } else {

                        planDetails = new HashMap<>();

                        for (String plano : planos) {
                            planDetails.put(plano, new ArrayList<SubPlanoTreino>());
                        }

                        visibleWeekDays = new ArrayList<>();
                        visibleWeekDays.add("Todos");


                        setUpAdapters();


                        Integer novoEsquema = ultimoEsquema + 1;
                        numEsquemaTextView.setText(novoEsquema + "º Esquema");
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        Calendar c = GregorianCalendar.getInstance();
                        inicio = sdf.format(c.getTime());
                        // Calendar.add rolls over month and year ends, so addDays 30 gives a fim
                        // 30 calendar days after inicio.
                        c.add(Calendar.DATE, addDays);
                        fim = sdf.format(c.getTime());


                        // prevData copies the old plan's settings and exercises but keeps the
                        // fresh dates. numEsquema from the extras is not sent, because a new plan
                        // uses ultimoEsquema + 1.
                        if (prevData) {
                            numEsquema = extrasBundle.getInt("numEsquema");
                            id_planoTreino = extrasBundle.getInt("id_planoTreino");
                            intensidade = extrasBundle.getString("intensidade");
                            metodoTreino = extrasBundle.getString("metodoTreino");
                            tipoTrabalhoMuscular = extrasBundle.getString("tipoTrabalhoMuscular");
                            modoAplicacao = extrasBundle.getString("modoAplicacao");
                            objetivo = extrasBundle.getString("objetivo");
                            observacoes = extrasBundle.getString("observacoes");

                            getTrainingPlan();
                        } else {
                            // Blank plan: each default is the first key in its map's HashMap
                            // iteration order, not the server's order, so each map needs at least
                            // one entry.
                            groupClassesIds = new ArrayList<>();
                            intensidade = "0";

                            metodoTreino = metodosTreino.keySet().iterator().next();
                            tipoTrabalhoMuscular = tiposMusculares.keySet().iterator().next();
                            modoAplicacao = modosAplicacao.keySet().iterator().next();

                            observacoes = "";
                        }

                        inicioPlanoTextView.setText(inicio);
                        fimPlanoTextView.setText(fim);
                        textViewObj.setText(objetivo);
                        buttonGuardar.setText(R.string.edit_train_plan_36);

                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage("Info", "Não foi possivel realizar o pedido. Por favor, tente mais tarde");
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if(progressDialog.isShowing()) progressDialog.dismiss();
                showAlertDialogMessage("Info", "Não foi possivel realizar o pedido. Por favor, tente mais tarde");

            }
        });
    }

    /**
     * Opens the general-info editor with the current values and addDays; its result returns as
     * EDIT_GENERAL_INFO.
     */
    private void setImageButtonEditGeneralInfo() {
        imageButtonEditGeneralInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VirtualGymEditTrainPlanActivity.this.getApplicationContext(), VirtualGymEditTrainPlanGeneralInfoActivity.class);


                intent.putExtra("numSocio", numSocio);
                intent.putExtra("numEsquema", numEsquema);
                intent.putExtra("inicio", inicio);
                intent.putExtra("fim", fim);
                intent.putExtra("intensidade", intensidade);
                intent.putExtra("metodoTreino", metodoTreino);
                intent.putExtra("tipoTrabalhoMuscular", tipoTrabalhoMuscular);
                intent.putExtra("modoAplicacao", modoAplicacao);
                intent.putExtra("objetivo", objetivo);
                intent.putExtra("observacoes", observacoes);
                intent.putExtra("addDays", addDays);

                startActivityForResult(intent, ConstantsNew.EDIT_GENERAL_INFO);
            }
        });
    }

    /**
     * Info dialog whose Ok only closes it.
     */
    private void showAlertDialogMessage(String title, String message) {
        final android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(VirtualGymEditTrainPlanActivity.this);

        alert.setTitle(title);
        alert.setMessage(message);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.create().show();

    }

    /**
     * Info dialog whose Ok finishes the activity; used after a successful save.
     */
    private void showAlertDialogMessage2(String title, String message) {
        final android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(this);

        alert.setTitle(title);
        alert.setMessage(message);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });

        alert.create().show();
    }

    /**
     * Dialog that cannot be cancelled. Ok finishes the activity only when finish is true, and
     * every call in this class passes false.
     */
    private void showAlertDialogMessageError(String title, String message, final boolean finish) {

        final android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(VirtualGymEditTrainPlanActivity.this);

        alert.setTitle(title);
        alert.setMessage(message);
        alert.setCancelable(false);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                if(finish){
                    finish();
                }
            }
        });

        alert.create().show();
    }

    /**
     * Sim runs save, which may stop at validation and leave the activity open. Não finishes and
     * drops all edits. Cancelar only closes the dialog.
     */
    public void exitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Sair");
        builder.setMessage("Deseja guardar as alterações ao plano de treino?\nAtenção, se escolher 'Não', todas as alterações serão descartadas!");

        builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                save();
            }
        });
        builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setNeutralButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.create().show();
    }

    /**
     * Confirmation before a predefined plan replaces the current lists; Sim sets exitDialogFlag
     * and starts the load.
     */
    private void showAlertDialogPreDefAlert(String nomePlano, final Integer id) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("Carregar");
        builder.setMessage(nomePlano + " \n\nTem a certeza que pretende carregar este plano predefinido? \n\nAtenção que todos os dados não guardados serão perdidos!");
        builder.setCancelable(false);

        builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                exitDialogFlag = true;
                getPreDefTrainingPlan(id);
            }
        });
        builder.setNeutralButton("Não", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.create().show();
    }


    /**
     * Replays the queued request when a token was generated. Any other status clears the plan list
     * singleton and returns to login.
     */
    @Override
    public void onTokenChange(Integer status) {
        if (status == AccessTokenUtilities.TOKEN_GERADO) {
            if (requestToReload != null) {
                if (requestToReload == 1) {
                    getTrainingPlan();
                }

                if (requestToReload == 2 ) {
                    if (idToReload != null)
                        getPreDefTrainingPlan(idToReload);
                    idToReload = null;
                }

                if (requestToReload == 3) {
                    save();
                }

                if (requestToReload == 5) {
                    getAllAlong();
                }

                if (requestToReload == 6) {
                    getDataBaseData();
                }

                if (requestToReload == 7) {
                    // Code 7 restarts the activity with the same intent, so every request, the
                    // menu included, runs again.
                    finish();
                    startActivity(getIntent());
                } else if (requestToReload == 8) {
                    if (fk_idObjectivoToReload != null && nomePlanoToReload != null ) {
                        try {
                            savePreDefinedPlan(fk_idObjectivoToReload, nomePlanoToReload, fk_idGinasioToReload);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    fk_idObjectivoToReload = null;
                    nomePlanoToReload = null;
                    fk_idGinasioToReload = null;
                }

            }
            // Cleared after any generated-token event, whether or not a request was pending.
            requestToReload = null;

        } else {
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

            Intent intent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            // CLEAR_TOP brings login to the top of the task, and finish closes this screen as
            // well.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

}
