package com.syrevan.FMFitnessMove;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.TrainingPlanConfigSingleton;
import com.syrevan.FMFitnessMove.library.TrainingPlanInfo;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import com.syrevan.FMFitnessMove.library.TrainingPlanConfigSingleton.Item;
import java.util.Arrays;
import android.content.Intent;
import java.util.Iterator;
import android.graphics.Paint;
import com.syrevan.FMFitnessMove.library.Constants;
import cz.msebera.android.httpclient.entity.StringEntity;
import android.view.DragEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import android.widget.BaseAdapter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import com.syrevan.FMFitnessMove.library.ConstantsNew;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

/**
 * The central invariant is that exercises holds, under key i, the element list of
 * tiposPlanos.get(i), with keys running 0 to size minus 1. addType, deleteTypeByIndex and
 * loadPredefTrainPlanByParams keep the two in step, and save and
 * getNumberOfExercisesOrGroupClasses look elements up by that shared index.
 */
public class VirtualGymManageTrainPlanAtivity extends CustomAppCompatActivity  {

    /**
     * Shared counter for temporary ids, handed out as lastAddedId-- so the first new type, phase,
     * set or element gets -1, the next -2, and so on. Because it is static, the counter keeps
     * decreasing across activity instances in the same process. save treats only ids above zero as
     * stored type ids, which is how a negative value marks an unsaved type.
     */
    public static int lastAddedId = -1;
    /**
     * Adapter position of the row being dragged, with -1 meaning unset. A row's long click sets
     * it, and the list drag listener fills it from pos when it is still -1; it is compared with
     * PositionOfItemDraggedOver to decide whether to auto-scroll.
     */
    public static int PositionOfDraggedItem = -1;


    /**
     * Plan number from the intent; setGlobalParameters only displays it through the
     * edit_train_plan_4_2 template.
     */
    int numEsquema = 0;
    /**
     * Plan header values. inicio and fim are dates in yyyy-MM-dd text form; setGlobalParameters
     * shows them as dd-MM-yyyy, and save sends them unchanged as dataInicio and dataFim.
     */
    String name = "", inicio = "", fim = "";
    /**
     * Client-visible and trainer-only notes, sent as observacoes and observacoesProfessor in
     * planInfo.
     */
    String notasCliente = "", notasProf = "";
    /**
     * Plan-level objective and parameter ids. They are replaced by trainingPlanInfo or by an
     * EDIT_GENERAL_INFO result of type 1, and save writes each id as a string.
     */
    ArrayList<Integer> globalParameters = new ArrayList<Integer>(), globalObjetives = new ArrayList<Integer>();
    /**
     * Must stay a valid index into tiposPlanos whenever changePlanType runs, because that method
     * calls tiposPlanos.get(indexTiposPlanos) directly. addType and processJson reuse it while
     * building the temporary copies, which is why processJson resets it to 0 afterwards.
     */
    int indexTiposPlanos = 0; // variavel que indica que plano está a ser editado
    /**
     * Plan types in display and save order; each type's position here is its ordem in the saved
     * JSON.
     */
    ArrayList<TrainingPlanConfigSingleton.Item> tiposPlanos = new ArrayList<TrainingPlanConfigSingleton.Item>();
    /**
     * Element tree per plan type, keyed by the type's index in tiposPlanos rather than by its id.
     */
    HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>> exercises = new HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>>();
    /**
     * Parsed copy of a pre-defined plan used only by the "more options" merge;
     * loadPredefTrainPlanByParams moves what it needs into the real structures and then clears
     * both temporary collections.
     */
    ArrayList<TrainingPlanConfigSingleton.Item> tiposPlanosTemp = new ArrayList<TrainingPlanConfigSingleton.Item>();
    /**
     * Element lists of tiposPlanosTemp, keyed by index in tiposPlanosTemp in the same way that
     * exercises is keyed by index in tiposPlanos.
     */
    HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>> exercisesTemp = new HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>>();

    /**
     * Adapter position of the row whose long click started the current drag; the drop handler
     * reads it to fetch the dragged Item from the adapter's list.
     */
    public int initialPositon;
    /**
     * Position currently hovered during a drag. The list drag listener copies it from pos and uses
     * it to decide whether to scroll.
     */
    public int PositionOfItemDraggedOver = -1;
    /**
     * Adapter position of the last row a drag entered, written by the row drag listener and read
     * by the list-level drag listener.
     */
    public int pos = 0;
    /**
     * Client number from the intent. save sends it as fk_numSocio for client plans, and
     * notifyClient sends it when the trainer confirms the notification.
     */
    Integer numSocio;
    /**
     * True when an existing plan is opened. onCreate then loads the plan instead of creating a
     * first type, and a client-plan save goes to updateTrainingPlan instead of createTrainingPlan.
     */
    Boolean edit;
    /**
     * Created once by the first setAdapter call; later calls refill its items list instead of
     * creating a new adapter.
     */
    CustomAdapter adapter;
    Button buttonGuardar;
    /**
     * Store named com.ovg_manager. This class reads numFuncionario, accessToken and listOfGyms
     * from it, and also uses each gym name as a key whose value is that gym's number.
     */
    SharedPreferences prefs;
    ListView listExercisesListView;
    /**
     * Intent extras read in onCreate: numEsquema, numSocio, edit and, optionally,
     * trainingPlanInfo.
     */
    Bundle b;
    /**
     * Set from the getStandardTrainingPlans response; only when it is true does the
     * save-as-pre-defined dialog offer the personal/club choice and the gym list.
     */
    boolean accessPermission = false;
    /* Funcionalidade alterar tipos de planos */
    Button buttonChoosePlanType;
    /** Referências para os elementos do layout */
    TextView textViewNumber, textViewName, inicioPlanoTextView, fimPlanoTextView;
    ImageButton imageButtonEditGeneralInfo;
    ImageView imageViewEditType, imageViewAddType;
    /**
     * Every pre-defined plan accepted by processPredDefRow, in arrival order. A plan's position in
     * this list is also its options-menu item id, which is how onOptionsItemSelected maps a tapped
     * entry back to a plan.
     */
    ArrayList<TrainingPlanConfigSingleton.Item> standardTraininingPlan = new ArrayList<TrainingPlanConfigSingleton.Item>();
    /**
     * Name typed in the save-as-pre-defined dialog; save(true) sends it as descricao in place of
     * the plan name.
     */
    String preDefPlanName = "";
    /**
     * True when the club radio button was chosen; save(true) then sends a list of gym numbers as
     * the access rule instead of the employee number.
     */
    Boolean clubPlan = false;
    String nomePlanoToLoad = "";
    Boolean preDefToReload;

    /**
     * Header of the plan being edited, taken from the intent. When present it supplies the name,
     * dates, notes, objectives and parameters, and its id_planoTreino is used both to load the
     * plan and to identify it on update.
     */
    TrainingPlanInfo trainingPlanInfo;
    ImageButton imageButtonSingleSelection, imageButtonMultipleSelection;
    TextView textViewEditParameters;
    View viewAux;
    /**
     * Response of a pre-defined plan loaded in copy mode, kept until the user decides in
     * showAlertDialogPreDefAlert whether to replace the current plan or merge into it.
     */
    JSONObject jsonResponseTemp;
    /**
     * Exercises checked in multiple selection. When EDIT_VALUES returns and itemToEdit is null,
     * the returned prescription values are written into each of them, after which the field is
     * cleared.
     */
    ArrayList<TrainingPlanConfigSingleton.Item> itemsToChange;
    TrainingPlanConfigSingleton trainingPlanConfigSingleton = TrainingPlanConfigSingleton.getSingletonInstance();
    /**
     * Becomes true after any change to the plan. exitDialog then asks for confirmation before
     * leaving, and onOptionsItemSelected loads a chosen pre-defined plan through the merge path
     * instead of replacing the plan directly.
     */
    public Boolean exitDialogFlag = false;
    /**
     * When true, exercise rows show a checkbox instead of the collapse arrow and hide their
     * details, and the edit-parameters link applies the values screen to every checked exercise.
     */
    boolean multipleSelection = false;
    /**
     * Shared by getTrainingPlan and the save button, so whichever runs last owns the dialog that
     * the callbacks and onDestroy dismiss.
     */
    ProgressDialog progressDialog;
    /**
     * Gym names, which are also preference keys, ticked in the save-as-pre-defined dialog;
     * save(true) turns each one into a gym number through prefs.
     */
    ArrayList<String> preDefSelectedGyms;
    /**
     * Target of a pending child screen: the exercise whose values are edited, the phase or set
     * that is edited, or a ghost Item whose idFase and idConjunto mark where new elements go.
     */
    TrainingPlanConfigSingleton.Item itemToEdit;
    /**
     * Exercise whose identity is replaced by the single exercise returned from the add-exercise
     * screen.
     */
    TrainingPlanConfigSingleton.Item itemToChange;
    /**
     * Exercise that receives the returned exercises as exerciseEq alternatives.
     */
    TrainingPlanConfigSingleton.Item itemToAddAlternatives;
    Integer id_planoTreinoToReload;
    /**
     * Flat row list built by the last setAdapter call; the edit-parameters click reads it to find
     * the checked exercises.
     */
    ArrayList<TrainingPlanConfigSingleton.Item> aux;
    Boolean saveInTemporyArrayToReload = false;
    /**
     * Blocks a second save while a request is in flight; both the success and the failure callback
     * of save reset it.
     */
    private boolean isBeingSaved = false;
    boolean firstTime = true;

    /*
     * Importa os elementos do layout
     */
    private void importarAssets() {
        buttonChoosePlanType = (Button)findViewById(R.id.buttonChoosePlanType);
        // The swap icon is set here first; setTypePlansLayout later replaces it with a transparent
        // drawable whenever the plan has at most one type.
        LayoutUtilities.setRightDrawable(getApplicationContext(), buttonChoosePlanType, R.drawable.substituir_menu, LayoutUtilities.dp2px(getApplicationContext(), 15));

        imageViewEditType = (ImageView) findViewById(R.id.imageViewEditType);

        imageViewAddType = (ImageView) findViewById(R.id.imageViewAddType);

        textViewNumber = (TextView) findViewById(R.id.textViewNumber);
        textViewName = (TextView) findViewById(R.id.textViewName);

        inicioPlanoTextView = (TextView) findViewById(R.id.inicioPlanoTextView);
        fimPlanoTextView = (TextView) findViewById(R.id.fimPlanoTextView);

        imageButtonEditGeneralInfo = (ImageButton) findViewById(R.id.imageButtonEditGeneralInfo);

        listExercisesListView = (ListView) findViewById(R.id.listExercisesListView);

        buttonGuardar = (Button) findViewById(R.id.buttonGuardar);

        imageButtonSingleSelection = (ImageButton) findViewById(R.id.imageButtonSingleSelection);
        imageButtonMultipleSelection = (ImageButton) findViewById(R.id.imageButtonMultipleSelection);

        textViewEditParameters = (TextView) findViewById(R.id.textViewEditParameters);

        viewAux = (View) findViewById(R.id.viewAux);
    }






    /**
     * Configures the type chooser button according to how many types exist. It is called after
     * every addType and deleteTypeByIndex so the button tracks the current count.
     */
    private void setTypePlansLayout() {

        // With zero or one type there is nothing to switch to, so the icon is hidden and the click
        // does nothing.
        if (tiposPlanos.size() <= 1) {
            LayoutUtilities.setRightDrawable(getApplicationContext(), buttonChoosePlanType, R.drawable.transparent, LayoutUtilities.dp2px(getApplicationContext(), 15));
            // An empty listener is set rather than none, so it replaces a chooser listener
            // installed while there were still two or more types.
            buttonChoosePlanType.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                }
            });
        }

        else {

            LayoutUtilities.setRightDrawable(getApplicationContext(), buttonChoosePlanType, R.drawable.substituir_menu, LayoutUtilities.dp2px(getApplicationContext(), 15));
            buttonChoosePlanType.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The index advances in the same order as tiposPlanos, so it is also the key
                    // of each type's list in exercises.
                    int index = 0;

                    final ArrayList<String> nomeTiposPlanos = new ArrayList<String>();

                    for (TrainingPlanConfigSingleton.Item i : tiposPlanos) {

                        String desc = i.desc;

                        // One-character names, such as A, are shown through the
                        // VirtualGymMainActivity_1 template; longer names are shown as they are.
                        // This differs from changePlanType, which applies the template only to the
                        // letters A to F.
                        if (desc.length() == 1) {
                            desc = String.format(getString(R.string.VirtualGymMainActivity_1), desc);
                        }

                        // Each entry is the label followed by the element count, for example a
                        // type with three exercises ends in " (3)".
                        nomeTiposPlanos.add(desc + " (" + getNumberOfExercisesOrGroupClasses(index) + ")");

                        index++;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this);
                    builder.setTitle(R.string.select_plan_type_label)
                            .setItems(nomeTiposPlanos.toArray(new CharSequence[nomeTiposPlanos.size()]), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // which is the tapped row, and the rows were built in
                                    // tiposPlanos order, so it is a valid type index.
                                    indexTiposPlanos = which;
                                    changePlanType();
                                }
                            });
                    // Create the AlertDialog
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });

        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.manage_train_plan);


        LayoutUtilities.correctRotation(VirtualGymManageTrainPlanAtivity.this);
        // Private preference store that holds the logged-in employee's data used throughout this
        // screen.
        prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);



        // Must run before any method below, because setInitalLayout, changePlanType and
        // setTypePlansLayout all use the view fields it assigns.
        importarAssets();

        b = getIntent().getExtras(); //recebemos os dados do Intent

        // Without extras, numEsquema stays 0 and numSocio, edit and trainingPlanInfo stay null.
        if(b != null) {

            numEsquema = b.getInt("numEsquema");
            numSocio = b.getInt("numSocio");
            edit = b.getBoolean("edit");

            if(b.containsKey("trainingPlanInfo"))
                    trainingPlanInfo = (TrainingPlanInfo) b.getSerializable("trainingPlanInfo");
        }

        // The values from trainingPlanInfo overwrite the empty defaults of the fields.
        if(trainingPlanInfo != null){
            name = trainingPlanInfo.nomePlano;
            inicio = trainingPlanInfo.inicio;
            fim = trainingPlanInfo.fim;
            notasCliente = trainingPlanInfo.observacoes;
            notasProf = trainingPlanInfo.observacoesProfessor;
            globalParameters = trainingPlanInfo.parametros;
            globalObjetives = trainingPlanInfo.objectivos;
        }
        else {

            // A new plan runs from today until today plus prolongamentoPlanoTreino days; with a
            // value of 30, fim is 30 days after inicio. SimpleDateFormat uses the device's default
            // time zone.
            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
            Calendar now = Calendar.getInstance();

            inicio = s.format(now.getTime());
            now.add(Calendar.DATE, trainingPlanConfigSingleton.prolongamentoPlanoTreino);
            fim = s.format(now.getTime());
        }



        // New plan: create one empty type so the screen always has a current type, then wire the
        // layout. addType already calls changePlanType, which works because importarAssets has
        // run.
        if (edit == false) {


            // The loop stops after its first pass, so only the first default alternative, if any,
            // becomes the starting type.
            for(TrainingPlanConfigSingleton.Item i :trainingPlanConfigSingleton.defaultPlanAlternatives) {

                addType(i.desc,new ArrayList<Integer>(),new ArrayList<Integer>());
                break;

            }

            // Quando criar plano usar o tipo A
            if (tiposPlanos.size() == 0) {
                // Used when no default alternatives are configured.
                addType("A",new ArrayList<Integer>(), new ArrayList<Integer>());
            }

            setInitalLayout();
        }

        else {
            // Existing plan: the layout is wired later, when processJson handles the response and
            // calls setInitalLayout.
            getTrainingPlan();
        }


        getSupportActionBar().setTitle(edit ? getString(R.string.edit_plan_label) : getString(R.string.create_plan_label));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onBackPressed () {
        // The back key goes through the same unsaved-changes check as the up arrow.
        exitDialog();
    }

    /**
     * Files one pre-defined plan row into one of three groups. Rows missing the employee or gyms
     * field are general plans grouped by objective. Rows with gyms and a "null" employee are club
     * plans grouped by gym and then objective. Rows with "null" gyms whose employee equals the
     * logged-in employee are personal plans. Rows matching none of these are ignored. An accepted
     * row is appended to standardTraininingPlan, and the same Item object goes into the group map,
     * so indexOf later finds its menu id.
     */
    private void processPredDefRow(JSONObject rowJSON, HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>> preDefOvgHierchy,
                                   HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>> preDefMineHierchy,
                                   HashMap<Integer, HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>>> preDefGymHierchy) throws JSONException {
        // Category 0, the plan's server id and its name; onOptionsItemSelected loads a plan
        // through this id.
        TrainingPlanConfigSingleton.Item rowItem = new TrainingPlanConfigSingleton.Item(0, rowJSON.getInt("idPlanoTreino"), rowJSON.getString("nomePlano"));
        JSONArray arrayJSONAux;

        // A missing key puts the row in the general group without looking at the other field.
        if (!rowJSON.has("fk_numFuncionario") || !rowJSON.has("ginasios")) {
            /* Planos sem funcionário nem ginásios */
            standardTraininingPlan.add(rowItem);
            arrayJSONAux = rowJSON.getJSONObject("planGlobalParameters").getJSONArray("objetives");
            for (int i = 0; i < arrayJSONAux.length(); i++) {
                Integer numObjetivo = arrayJSONAux.getInt(i);
                if (!preDefOvgHierchy.containsKey(numObjetivo))
                    preDefOvgHierchy.put(numObjetivo, new ArrayList<TrainingPlanConfigSingleton.Item>());
                preDefOvgHierchy.get(numObjetivo).add(rowItem);
            }
        } else if (!rowJSON.getString("ginasios").equals("null") && rowJSON.getString("fk_numFuncionario").equals("null")) {
            standardTraininingPlan.add(rowItem);
            /* Planos dos ginásios */
            arrayJSONAux = rowJSON.getJSONArray("ginasios");
            for (int i = 0; i < arrayJSONAux.length(); i++) {
                Integer numGinasio = arrayJSONAux.getInt(i);
                if (!preDefGymHierchy.containsKey(numGinasio))
                    preDefGymHierchy.put(numGinasio, new HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>>());
                JSONArray objectives = rowJSON.getJSONObject("planGlobalParameters").getJSONArray("objetives");
                for (int j = 0; j < objectives.length(); j++) {
                    Integer numObjetivo = objectives.getInt(j);
                    if (!preDefGymHierchy.get(numGinasio).containsKey(numObjetivo))
                        preDefGymHierchy.get(numGinasio).put(numObjetivo, new ArrayList<TrainingPlanConfigSingleton.Item>());
                    preDefGymHierchy.get(numGinasio).get(numObjetivo).add(rowItem);
                }
            }
        } else if (rowJSON.getString("ginasios").equals("null") && rowJSON.getString("fk_numFuncionario").equals(prefs.getString("numFuncionario", ""))) {
            standardTraininingPlan.add(rowItem);
            /* Planos do próprio funcionário */
            arrayJSONAux = rowJSON.getJSONObject("planGlobalParameters").getJSONArray("objetives");
            for (int i = 0; i < arrayJSONAux.length(); i++) {
                Integer numObjetivo = arrayJSONAux.getInt(i);
                if (!preDefMineHierchy.containsKey(numObjetivo))
                    preDefMineHierchy.put(numObjetivo, new ArrayList<TrainingPlanConfigSingleton.Item>());
                preDefMineHierchy.get(numObjetivo).add(rowItem);
            }
        }
    }


    /**
     * Builds the fixed menu, adds three empty submenus and returns at once; the submenus are
     * filled later, when getStandardTrainingPlans answers. Grouping entries all use id 999999, and
     * plan entries use their index in standardTraininingPlan, which is the value
     * onOptionsItemSelected checks against the list size.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        getMenuInflater().inflate(R.menu.training_plan_edit_menu, menu);
        // The add-exercise entry from the menu resource is not used on this screen.
        menu.findItem(R.id.itemAddExercise).setVisible(false);
        final SubMenu subMenuPreDefOvg = menu.addSubMenu(Menu.NONE, 999999, Menu.NONE, R.string.ovg_prefdef_plan);
        final SubMenu subMenuPreDefMine = menu.addSubMenu(Menu.NONE, 999999, Menu.NONE, R.string.my_prefdef_plan);
        final SubMenu subMenuPreDefClub = menu.addSubMenu(Menu.NONE, 999999, Menu.NONE, R.string.club_prefdef_plan);
        final HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>> subMenuPreDefOvgHierchy = new HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>>();
        final HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>> subMenuPreDefMineHierchy = new HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>>();
        final HashMap<Integer, HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>>> subMenuPreDefGymHierchy = new HashMap<Integer, HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>>>();
        final SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        RequestParams params = new RequestParams();
        // The server receives the logged-in employee's number, so it can return that employee's
        // personal plans.
        params.put("fk_numFuncionario", prefs.getString("numFuncionario", ""));

        // RestClient keeps the token in a static field, so it is refreshed from prefs before each
        // request; "accessToken" is the fallback when none is stored.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE).getString("accessToken","accessToken");

        RestClient.get("apiTrainingPlan.php?method=getStandardTrainingPlans", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String resposta = "";
                try {
                    // If decoding fails the text stays empty, and the JSONObject constructor below
                    // throws a JSONException that is caught, leaving the submenus empty.
                    resposta = new String(response,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {

                    JSONObject jsonResponse = new JSONObject(resposta);
                    Integer successGetStandardTrainingPlansInt = jsonResponse.getInt("successGetStandardTrainingPlans");

                    // Any other value leaves the submenus empty and accessPermission unchanged.
                    if (successGetStandardTrainingPlansInt.intValue() == 1) {
                        /* Planos predefinidos OVG, se vierem na resposta */

                        if (jsonResponse.has("getStandardOVGTrainingPlans")){
                            JSONArray standardOVGTrainingPlans = jsonResponse.getJSONArray("getStandardOVGTrainingPlans");

                            for (int i = 0; i < standardOVGTrainingPlans.length(); i++) {
                                JSONObject standardOVGRow = standardOVGTrainingPlans.getJSONObject(i);
                                processPredDefRow(standardOVGRow, subMenuPreDefOvgHierchy, subMenuPreDefMineHierchy, subMenuPreDefGymHierchy);
                            }

                        }
                        // The main list is required: if it is missing, getJSONArray throws and
                        // everything below, including accessPermission, is skipped.
                        JSONArray standardTraininingPlans = jsonResponse.getJSONArray("getStandardTrainingPlans");
                        for (int i = 0; i < standardTraininingPlans.length(); i++) {
                            JSONObject standardRow = standardTraininingPlans.getJSONObject(i);
                            processPredDefRow(standardRow, subMenuPreDefOvgHierchy, subMenuPreDefMineHierchy, subMenuPreDefGymHierchy);
                        }
                        TrainingPlanConfigSingleton singleton = TrainingPlanConfigSingleton.getSingletonInstance();
                        // Submenus follow the order of the configured objectives, not the response
                        // order, and an objective gets a submenu only when at least one plan
                        // carries it.
                        for (TrainingPlanConfigSingleton.Item objective : singleton.objectives) {
                            if (subMenuPreDefOvgHierchy.containsKey(objective.id)) {
                                SubMenu subMenuObjective = subMenuPreDefOvg.addSubMenu(Menu.NONE, 999999, Menu.NONE, objective.desc);
                                for (TrainingPlanConfigSingleton.Item trainPlan : subMenuPreDefOvgHierchy.get(objective.id))
                                    subMenuObjective.add(Menu.NONE, standardTraininingPlan.indexOf(trainPlan), Menu.NONE, trainPlan.desc);
                            }
                        }

                        for (TrainingPlanConfigSingleton.Item objective : singleton.objectives) {
                            if (subMenuPreDefMineHierchy.containsKey(objective.id)) {
                                SubMenu subMenuObjective = subMenuPreDefMine.addSubMenu(Menu.NONE, 999999, Menu.NONE, objective.desc);
                                for (TrainingPlanConfigSingleton.Item trainPlan : subMenuPreDefMineHierchy.get(objective.id)) {
                                    subMenuObjective.add(Menu.NONE, standardTraininingPlan.indexOf(trainPlan), Menu.NONE, trainPlan.desc);
                                }
                            }
                        }

                        // listOfGyms is a ";"-separated list of gym names, and each name is also a
                        // preference key whose value is the gym number. For example, "GymA;GymB"
                        // means reading the keys GymA and GymB.
                        String[] listOfGyms = prefs.getString("listOfGyms", "").split(";");

                        for (String gymName : listOfGyms) {
                            String gymKey = gymName;
                            // A name with no stored number maps to 0, which only matches plans
                            // filed under gym 0.
                            Integer numGinasio = Integer.valueOf(prefs.getString(gymKey, "0"));
                            if (subMenuPreDefGymHierchy.containsKey(numGinasio)) {
                                SubMenu subMenuGym = subMenuPreDefClub.addSubMenu(Menu.NONE, 999999, Menu.NONE, gymName);
                                for (TrainingPlanConfigSingleton.Item objective : singleton.objectives) {
                                    if (subMenuPreDefGymHierchy.get(numGinasio).containsKey(objective.id)) {
                                        SubMenu subMenuObjective = subMenuGym.addSubMenu(Menu.NONE, 999999, Menu.NONE, objective.desc);
                                        for (TrainingPlanConfigSingleton.Item trainPlan : subMenuPreDefGymHierchy.get(numGinasio).get(objective.id)) {
                                            subMenuObjective.add(Menu.NONE, standardTraininingPlan.indexOf(trainPlan), Menu.NONE, trainPlan.desc);
                                        }
                                    }
                                }
                            }
                        }
                        // Remains false unless the response explicitly grants the permission.
                        accessPermission = (jsonResponse.has("accessPermission") && jsonResponse.getBoolean("accessPermission"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // On failure the three submenus stay empty.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

            }
        });
        // Returning true shows the menu immediately, before the request answers.
        return true;
    }

    /**
     * called when a menu item is selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow uses the same unsaved-changes check as the back key.
        if (item.getItemId() == android.R.id.home) {
            exitDialog();
            return true;
        }
        if (item.getItemId() == R.id.itemSaveAsPreDefined) {
                savePlanAsPreDefinedDialog();
        }
        else if (standardTraininingPlan.size() > item.getItemId()) {
            // If the plan already has changes or is an existing plan, the pre-defined plan is
            // fetched into jsonResponseTemp and the user chooses how to combine it. Otherwise the
            // plan is untouched, so it is replaced directly and marked as changed.
            if (exitDialogFlag == true || edit == true) {
                getPreDefTrainingPlan(true, standardTraininingPlan.get(item.getItemId()));
            }
            else {
                exitDialogFlag = true;
                getPreDefTrainingPlan(false, standardTraininingPlan.get(item.getItemId()));
            }
        }

        return super.onOptionsItemSelected(item);
    }

  /**
   * Resets the name, the club flag and the gym selection each time, builds one checkbox per gym,
   * validates the input when Save is pressed, and then posts the plan as a standard plan through
   * save(true).
   */
  private void savePlanAsPreDefinedDialog() {
    this.preDefPlanName = "";
    this.clubPlan = false;
    if (this.preDefSelectedGyms == null) {
      this.preDefSelectedGyms = new ArrayList<>();
    }
    this.preDefSelectedGyms.clear();
    String listOfGyms = this.prefs.getString("listOfGyms", "");
    // Splitting an empty preference string yields one empty name, so gyms is never empty.
    final ArrayList<String> gyms = new ArrayList<>(Arrays.asList(listOfGyms.split(";")));
    android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
    LayoutInflater           inflater           = LayoutInflater.from(this);
    View                     subView            = inflater.inflate(R.layout.save_plan_as_pre_def_dialog_2, null);
    EditText                 editTextDialog     = (EditText) subView.findViewById(R.id.editTextName);
    TextView                 textViewCanSaveClubPlansLabels = (TextView) subView.findViewById(R.id.textViewCanSaveClubPlansLabels);
    RadioGroup               textViewCanSaveClubPlans = (RadioGroup) subView.findViewById(R.id.textViewCanSaveClubPlans);
    final RadioButton        radioButtonPersonal = (RadioButton) subView.findViewById(R.id.radioButtonPersonal);
    final RadioButton        radioButtonClub = (RadioButton) subView.findViewById(R.id.radioButtonClub);
    final TextView           textViewClubsLabel = (TextView) subView.findViewById(R.id.textViewClubsLabel);
    Button                   buttonCancel = (Button) subView.findViewById(R.id.buttonCancel);
    Button                   buttonSave   = (Button) subView.findViewById(R.id.buttonSave);
    final CheckBox           checkBoxSelectAll = (CheckBox) subView.findViewById(R.id.checkBoxSelectAll);
    final LinearLayout       allClubs = (LinearLayout) subView.findViewById(R.id.allClubs);

    // Without permission the personal/club choice stays hidden and clubPlan stays false, so
    // save(true) records the plan as personal.
    textViewCanSaveClubPlansLabels.setVisibility(this.accessPermission ? View.VISIBLE : View.GONE);
    textViewCanSaveClubPlans.setVisibility(this.accessPermission ? View.VISIBLE : View.GONE);
    if (this.accessPermission) {
      // One listener serves both radio buttons. The gym list appears only for a club plan when
      // there is more than one gym; with a single gym the save handler selects that gym itself.
      View.OnClickListener l = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          VirtualGymManageTrainPlanAtivity.this.clubPlan = radioButtonClub.isChecked();
          textViewClubsLabel.setVisibility(((VirtualGymManageTrainPlanAtivity.this.clubPlan) && (gyms.size() > 1)) ? View.VISIBLE : View.GONE);
          checkBoxSelectAll.setVisibility(((VirtualGymManageTrainPlanAtivity.this.clubPlan) && (gyms.size() > 1)) ? View.VISIBLE : View.GONE);
          allClubs.setVisibility(((VirtualGymManageTrainPlanAtivity.this.clubPlan) && (gyms.size() > 1)) ? View.VISIBLE : View.GONE);
        }
      };

      radioButtonPersonal.setOnClickListener(l);
      radioButtonClub.setOnClickListener(l);
    }
    // Keeps preDefPlanName in step with the field, so the save handler and save(true) read the
    // typed name.
    editTextDialog.addTextChangedListener(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}

      @Override
      public void afterTextChanged(Editable s) {
        VirtualGymManageTrainPlanAtivity.this.preDefPlanName = s.toString();
      }
    });

    final ArrayList<CheckBox> checkBoxes = new ArrayList<>();
    allClubs.removeAllViews();
    // Each box adds or removes its gym name in preDefSelectedGyms; the captured gym string is the
    // value that is added and removed.
    for (final String gym : gyms) {
      CheckBox ch = new CheckBox(this);
      ch.setText(gym);
      ch.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      ch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          if (isChecked) VirtualGymManageTrainPlanAtivity.this.preDefSelectedGyms.add(gym);
          else VirtualGymManageTrainPlanAtivity.this.preDefSelectedGyms.remove(gym);
        }
      });
      checkBoxes.add(ch);
      allClubs.addView(ch);
    }

    // Toggles every gym box. CompoundButton notifies only when the state actually changes, so
    // boxes already in the target state add no duplicate names.
    checkBoxSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        for (CheckBox ch : checkBoxes) {
          ch.setChecked(isChecked);
        }
      }
    });

    alertDialogBuilder.setView(subView);
    final android.support.v7.app.AlertDialog dialog = alertDialogBuilder.create();
    buttonCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();
      }
    });
    buttonSave.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // With a single gym the checkbox list is hidden, so that gym is selected implicitly; it is
        // added only once across repeated taps.
        if (gyms.size() == 1 && !VirtualGymManageTrainPlanAtivity.this.preDefSelectedGyms.contains(gyms.get(0))) VirtualGymManageTrainPlanAtivity.this.preDefSelectedGyms.add(gyms.get(0));
        // Collects every problem in one message: the first starts with warning_1, and later ones
        // are appended after a space. For example, a missing name plus a club plan with no gym
        // gives warning_1, warning_2 and warning_4 in that order, while only a missing choice
        // gives warning_1 and warning_3_1.
        StringBuilder warningMessage = new StringBuilder("");
        if (VirtualGymManageTrainPlanAtivity.this.preDefPlanName.equals("")) {
          if (warningMessage.length() == 0) {
            warningMessage.append(VirtualGymManageTrainPlanAtivity.this.getString(R.string.pre_def_no_name_warning_1));
          }
          warningMessage.append(" ");
          warningMessage.append(VirtualGymManageTrainPlanAtivity.this.getString(R.string.pre_def_no_name_warning_2));
        }
        // The personal/club choice is required only when it was offered.
        if ((!radioButtonClub.isChecked()) && (!radioButtonPersonal.isChecked()) && (VirtualGymManageTrainPlanAtivity.this.accessPermission)) {
          if (warningMessage.length() == 0) {
            warningMessage.append(VirtualGymManageTrainPlanAtivity.this.getString(R.string.pre_def_no_name_warning_1));
            warningMessage.append(" ");
            warningMessage.append(VirtualGymManageTrainPlanAtivity.this.getString(R.string.pre_def_no_name_warning_3_1));
          } else {
            warningMessage.append(" ");
            warningMessage.append(VirtualGymManageTrainPlanAtivity.this.getString(R.string.pre_def_no_name_warning_3));
          }
        }

        // A club plan needs at least one gym, otherwise the access rule would list none.
        if ((VirtualGymManageTrainPlanAtivity.this.accessPermission) && (VirtualGymManageTrainPlanAtivity.this.clubPlan) && (VirtualGymManageTrainPlanAtivity.this.preDefSelectedGyms.size() == 0)) {
          if (warningMessage.length() == 0) {
            warningMessage.append(VirtualGymManageTrainPlanAtivity.this.getString(R.string.pre_def_no_name_warning_1));
            warningMessage.append(" ");
            warningMessage.append(VirtualGymManageTrainPlanAtivity.this.getString(R.string.pre_def_no_name_warning_4_1));
          } else {
            warningMessage.append(" ");
            warningMessage.append(VirtualGymManageTrainPlanAtivity.this.getString(R.string.pre_def_no_name_warning_4));
          }
        }

        // The dialog stays open so the user can correct the input.
        if (warningMessage.length() > 0) {
          VirtualGymManageTrainPlanAtivity.this.showAlertDialogMessage("", warningMessage.toString());
          return;
        }
        // The dialog closes right after the request is sent; the outcome appears later in a
        // message from the save callback.
        VirtualGymManageTrainPlanAtivity.this.save(true);
        dialog.dismiss();
      }
    });
    dialog.show();
  }

  /**
   * Asks what to do with the pre-defined plan held in jsonResponseTemp. Yes replaces the whole
   * plan, More options compares types and lets each one be replaced, merged, cleared, deleted or
   * added, and No leaves everything unchanged. previousName is inserted into the message text.
   */
  private void showAlertDialogPreDefAlert(String previousName) {
    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
    alertDialog.setTitle(R.string.load_predef_label);
    alertDialog.setMessage(String.format(this.getString(R.string.load_predef_message), previousName));
    // Not cancelable, so the user must pick one of the three buttons.
    alertDialog.setCancelable(false);
    alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Replacing the plan counts as a change to confirm on exit.
        VirtualGymManageTrainPlanAtivity.this.exitDialogFlag = true;
        try {
          // With false, processJson clears tiposPlanos and exercises before parsing, so nothing of
          // the previous plan remains.
          VirtualGymManageTrainPlanAtivity.this.processJson(VirtualGymManageTrainPlanAtivity.this.jsonResponseTemp, false);
        } catch (Exception e) { e.printStackTrace(); }
        VirtualGymManageTrainPlanAtivity.this.jsonResponseTemp = null;
      }
    });
    alertDialog.setNeutralButton(R.string.more_options, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        try {
          // Parses the pre-defined plan into the temporary structures; the processJson temp branch
          // then also redraws the current type.
          if (VirtualGymManageTrainPlanAtivity.this.jsonResponseTemp != null) {
            VirtualGymManageTrainPlanAtivity.this.tiposPlanosTemp.clear();
            VirtualGymManageTrainPlanAtivity.this.processJson(VirtualGymManageTrainPlanAtivity.this.jsonResponseTemp, true);
          }

        } catch (Exception e) { e.printStackTrace(); }

        // 0 = only in the current plan, 1 = only in the pre-defined plan, 2 = in both
        final ArrayList<String> allTypes = new ArrayList<>();
        // Type names are keyed in upper case, so "a" and "A" count as the same type, while
        // allTypes keeps the first spelling seen. For example, current types A and B with
        // pre-defined types B and C give A→0, B→2, C→1.
        final HashMap< String , Integer > typeCounts = new HashMap<>();
        for (Item item : VirtualGymManageTrainPlanAtivity.this.tiposPlanos) {
          if (!typeCounts.containsKey(item.desc.toUpperCase())) {
            allTypes.add(item.desc);
            typeCounts.put(item.desc.toUpperCase(), 0);
          }
        }
        for (Item item : VirtualGymManageTrainPlanAtivity.this.tiposPlanosTemp) {
          if (!typeCounts.containsKey(item.desc.toUpperCase())) {
            allTypes.add(item.desc);
            typeCounts.put(item.desc.toUpperCase(), 1);
          } else typeCounts.put(item.desc.toUpperCase(), 2);
        }
        // The text "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
        LayoutInflater inflater = (LayoutInflater) VirtualGymManageTrainPlanAtivity.this.getSystemService("layout_inflater");
        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this);
        View dialogView = inflater.inflate(R.layout.dialog_spinner_predef_more_options, null);

        alertDialog.setTitle(R.string.load_predef_label);
        LinearLayout linearLayout = (LinearLayout) dialogView.findViewById(R.id.linearLayout);
        linearLayout.removeAllViews();
        // Chosen action per upper-case type name. It is pre-filled with each spinner's first
        // option, so a spinner the user never touches still yields an action.
        final HashMap< String, Integer > typesResults = new HashMap<>();
        for (final String desc : allTypes) {
          View dialogViewRow = inflater.inflate(R.layout.dialog_spinner_predef_more_options_row,null);
          TextView textViewDesc = (TextView) dialogViewRow.findViewById(R.id.textViewDesc);
          TextView textViewDesc2 = (TextView) dialogViewRow.findViewById(R.id.textViewDesc2);
          Spinner spinner = (Spinner) dialogViewRow.findViewById(R.id.spinner);
          final String descUpper = desc.toUpperCase();
          Integer val = typeCounts.get(descUpper);
          ArrayList<String> spinnerList = new ArrayList<>();
          final ArrayList<Integer> spinnerListValues = new ArrayList<>();
          String label;
          // Type only in the pre-defined plan: 5 adds it to the plan, 6 leaves it out. val is
          // never null, because every name in allTypes was put into typeCounts.
          if (val == 1) {
            label = VirtualGymManageTrainPlanAtivity.this.getString(R.string.preds_label_1);
            typesResults.put(descUpper, 5);
            spinnerList.add(VirtualGymManageTrainPlanAtivity.this.getString(R.string.preds_label_9));
            spinnerListValues.add( 5 );
            spinnerList.add(VirtualGymManageTrainPlanAtivity.this.getString(R.string.preds_label_10));
            spinnerListValues.add(6);
          } else {
            // Type in both plans: 0 replaces the current elements, 1 merges them, 2 keeps them
            // unchanged, and 3 deletes the type.
            if (val == 2) {
              label = VirtualGymManageTrainPlanAtivity.this.getString(R.string.preds_label_2);
              typesResults.put(descUpper, 0);
              spinnerList.add(VirtualGymManageTrainPlanAtivity.this.getString(R.string.preds_label_4));
              spinnerListValues.add(0);
              spinnerList.add(VirtualGymManageTrainPlanAtivity.this.getString(R.string.preds_label_5));
              spinnerListValues.add(1);
              spinnerList.add(VirtualGymManageTrainPlanAtivity.this.getString(R.string.preds_label_6));
              spinnerListValues.add(2);
              spinnerList.add(VirtualGymManageTrainPlanAtivity.this.getString(R.string.preds_label_7));
              spinnerListValues.add(3);
            } else {
              // Type only in the current plan: 4 clears its elements, 2 keeps it, and 3 deletes
              // it.
              label = VirtualGymManageTrainPlanAtivity.this.getString(R.string.preds_label_3);
              typesResults.put(descUpper, 4);
              spinnerList.add(VirtualGymManageTrainPlanAtivity.this.getString(R.string.preds_label_8));
              spinnerListValues.add(4);
              spinnerList.add(VirtualGymManageTrainPlanAtivity.this.getString(R.string.preds_label_6));
              spinnerListValues.add(2);
              spinnerList.add(VirtualGymManageTrainPlanAtivity.this.getString(R.string.preds_label_7));
              spinnerListValues.add(3);
            }
          }

          textViewDesc.setText(desc);
          textViewDesc2.setText(label);
          ArrayAdapter<String> adapter = new ArrayAdapter<String>(VirtualGymManageTrainPlanAtivity.this, android.R.layout.simple_spinner_item, spinnerList);
          adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
          spinner.setAdapter(adapter);
          // The listener overwrites the pre-filled action with the code stored at the same
          // position as the chosen label.
          spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
              typesResults.put(descUpper, spinnerListValues.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
          });
          linearLayout.addView(dialogViewRow);
        }

        alertDialog.setPositiveButton(R.string.load_predef_label, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Applying the choices happens only when the load button is pressed; cancel leaves the
            // plan and the temporary copies as they are.
            VirtualGymManageTrainPlanAtivity.this.loadPredefTrainPlanByParams(allTypes, typesResults);
          }
        });
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {

          }
        });
        alertDialog.setView(dialogView);
        alertDialog.create().show();
      }
    });

    alertDialog.setNegativeButton("Não", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    alertDialog.create().show();
  }

  /**
   * Applies the chosen actions. It walks the current types, then appends the pre-defined-only
   * types marked 5, clears the temporary structures, deletes the types marked 3 and shows the
   * first type. Codes 2 and 6 have no branch and so leave a type as it is.
   */
  private void loadPredefTrainPlanByParams(ArrayList<String> allTypes, HashMap<String, Integer> typesResults) {

    // 0 = replace, 1 = merge, 3 = delete type, 4 = clear, 5 = add the pre-defined type
    ArrayList<Integer> toDelete = new ArrayList<>();
    int i = 0;
    // i is the current type's index and therefore its key in exercises.
    for (Item item : this.tiposPlanos) {
      // Every current type name was put into typesResults by the dialog, so val is not null here.
      Integer val = typesResults.get(item.desc.toUpperCase());
      // Replace: the type's list is emptied and refilled with the pre-defined type's Item objects,
      // which move over without being cloned.
      if (val == 0) {
        this.exercises.get(i).clear();
        // For code 0 the name exists in both plans, so the lookup finds a real index in
        // tiposPlanosTemp.
        Integer toSetIndex = getIndexOfPlanByDesc(this.tiposPlanosTemp, item.desc);
        this.exercises.get(i).addAll(this.exercisesTemp.get(toSetIndex));
      } else {
        // Merge: a pre-defined phase whose name matches a current phase, ignoring case, has its
        // children appended to that phase, and every other element is appended to the end of the
        // list. For example, a current phase "Warm up" with 2 children and a pre-defined "WARM UP"
        // with 3 end as one phase with 5.
        if (val == 1) {
          Integer toSetIndex = getIndexOfPlanByDesc(this.tiposPlanosTemp, item.desc);
          for (Item item1 : this.exercisesTemp.get(toSetIndex)) {
            if (item1.tag.equals("fase")) {
              boolean wasNotFound = true;
              Item toGo = null;
              for (Item item2 : this.exercises.get(i)) {
                if ( (item2.tag.equals("fase")) && (item2.desc.toUpperCase().equals(item1.desc.toUpperCase())) ) {
                  wasNotFound = false;
                  toGo = item2;
                  break;
                }
              }
              // With no matching phase, the whole pre-defined phase is added as a new phase.
              if (wasNotFound) this.exercises.get(i).add(item1);
              else toGo.subItems.addAll(item1.subItems);
            } else this.exercises.get(i).add(item1);
          }
        } else if (val == 3) {
          // Deletion is postponed so that i and the exercises keys stay valid for the rest of the
          // loop.
          toDelete.add(i);
        } else if (val == 4) {
          this.exercises.get(i).clear();
        }
      }
      i++;
    }

    int j = 0;
    // j walks tiposPlanosTemp in parallel, so it is also the key of each temporary type's list in
    // exercisesTemp.
    for (Item item : this.tiposPlanosTemp) {
      Integer val = typesResults.get(item.desc.toUpperCase());
      if (val == 5) {
        // The new type goes to the end, and its list is stored under size minus 1, its new index,
        // which keeps the two structures aligned.
        this.tiposPlanos.add(item);
        this.exercises.put(this.tiposPlanos.size() - 1, this.exercisesTemp.get(j));
      }
      j++;
    }

    // Clearing the temporary containers does not affect the lists that were moved, because the
    // real structures now reference them.
    this.tiposPlanosTemp.clear();
    this.exercisesTemp.clear();
    int removedItems = 0;
    // toDelete is in ascending order, and each deletion shifts later types down by one, so the
    // number already removed is subtracted. For example, [1,3] deletes index 1 and then index 2.
    for (Integer index : toDelete) {
      deleteTypeByIndex(index - removedItems);
      removedItems++;
    }
    // Deletions can remove the type that was on screen, so the view moves to the first type.
    this.indexTiposPlanos = 0;
    changePlanType();
  }

  /**
   * Case-insensitive search; when nothing matches it returns items.size(), one past the end. For
   * example, [A,B] searched for "c" returns 2.
   */
  private Integer getIndexOfPlanByDesc(ArrayList<Item> items, String desc) {
    Integer i = 0;
    for (Item item : items) {
      if (item.desc.toUpperCase().equals(desc.toUpperCase())) return i;
      i++;
    }
    return i;
  }

  /**
   * With newArray the current plan stays, and the pre-defined plan is fetched in copy mode so the
   * user can choose how to combine it. Otherwise the current types and elements are cleared first,
   * and processJson fills them again from the response.
   */
  private void getPreDefTrainingPlan(Boolean newArray, Item item ) {
    if (newArray) {
      this.jsonResponseTemp = null;
      getTrainingPlan(item.id, true);
    }
    else {
      this.tiposPlanos.clear();
      this.exercises.clear();
      getTrainingPlan(item.id);
    }
  }

  public void exitDialog( ) {

    // With no unsaved changes the screen closes without asking.
    if (!this.exitDialogFlag) {
      finish();
    } else {

      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
      builder.setTitle(R.string.leave_without_save);
      builder.setMessage(R.string.leave_message_label);
      builder.setPositiveButton(R.string.leave_label, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
          finish();
        }
      });
      builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
          paramDialogInterface.dismiss();
        }
      });
      builder.setIcon(android.R.drawable.ic_dialog_alert);
      builder.create().show();
    }
  }

  /**
   * A null id makes the three-argument overload assign a new temporary id.
   */
  private void addType(  String desc, ArrayList<Integer> objectives, ArrayList< Integer > parameters ) {
    addType(null, desc, objectives, parameters);
  }

  private void addType(Integer id, String desc, ArrayList<Integer> objectives, ArrayList< Integer > parameters) {
    addType(id, desc, objectives, parameters, false);
  }

  /**
   * Adds a type to the real or the temporary structures. A real type becomes current, gets an
   * empty list under its new index and is shown at once. A temporary type only moves
   * indexTiposPlanos to its index in tiposPlanosTemp, which processJson relies on when it adds
   * phases to the temporary copy.
   */
  private void addType(Integer id, String desc, ArrayList<Integer> objectives, ArrayList< Integer > parameters, Boolean toTemp) {
    // new types get decreasing negative ids until saved
    if (id == null) id = lastAddedId--;
    final Item item = new Item(0, id, desc);
    item.objetives = objectives;
    item.parameters = parameters;
    if (!toTemp) {
      this.tiposPlanos.add(item);
      this.indexTiposPlanos = this.tiposPlanos.size() - 1;
      // The new index is size minus 1, so adding the empty list here keeps exercises aligned with
      // tiposPlanos.
      this.exercises.put(this.indexTiposPlanos, new ArrayList<Item>());
      changePlanType();
    } else {
      this.tiposPlanosTemp.add(item);
      this.indexTiposPlanos = this.tiposPlanosTemp.size() - 1;
      this.exercisesTemp.put(this.indexTiposPlanos, new ArrayList<Item>());
    }

    // Runs in both branches, but it only counts tiposPlanos, so the temporary path leaves the
    // chooser unchanged.
    setTypePlansLayout();
  }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 40000: ligação de parâmetros de prescrição
        if(requestCode == ConstantsNew.EDIT_VALUES ){
            if(resultCode == ConstantsNew.EXERCISE_SUCCESS) {
                if(itemToEdit != null) {
                    exitDialogFlag = true;
                    Bundle bundle = data.getExtras();
                    itemToEdit.observacoes = bundle.getString("observacoes");
                    // The item's whole subItems list is replaced by the list the screen returns.
                    itemToEdit.subItems = (ArrayList<Item>)bundle.getSerializable("prescriptionParameters");
                    itemToEdit.materials = bundle.getIntegerArrayList("materials");
                } else if(itemsToChange != null) {
                    exitDialogFlag = true;
                    ArrayList<Item> prescriptions = (ArrayList<Item>)data.getExtras().getSerializable("prescriptionParameters");
                    for (Item itemToChange : itemsToChange) {
                        if (itemToChange.subItems != null) {
                            for (Item subItem : itemToChange.subItems) {
                                for (Item prescription : prescriptions) {
                                    // Parameters are matched by id, and only those flagged
                                    // addParameter in the returned list are copied. For example, a
                                    // returned parameter 7 with result "12" sets parameter 7 of
                                    // every checked exercise to "12".
                                    if (prescription.addParameter && subItem.id.equals(prescription.id)) {
                                        subItem.result = prescription.result;
                                    }
                                }
                            }
                        }
                    }
                }
                // Both pending targets are cleared so a later result cannot reach these items
                // again.
                itemsToChange = null;
                itemToEdit = null;
                changePlanType();
            }
        } else if(requestCode == ConstantsNew.EDIT_GENERAL_INFO){ // criar ou editar tipo/fase/conjunto/plano
            if(resultCode == ConstantsNew.EXERCISE_SUCCESS) {
                Bundle b = data.getExtras();

                // The local names below shadow the activity fields, which is why the type 1 branch
                // assigns through this. and the list code uses this.exercises.
                int createOrEdit = b.getInt("type");
                String name = b.getString("name");
                int nRondas = b.getInt("nRondas");
                int durRondas = b.getInt("durRondas");
                int intRondas = b.getInt("intRondas");
                String inicio = b.getString("inicio");
                String fim = b.getString("fim");
                String notasCliente = b.getString("notasCliente");
                String notasProf = b.getString("notasProf");
                ArrayList<Integer> objetivos = b.getIntegerArrayList("objectives");
                ArrayList<Integer> parametros = b.getIntegerArrayList("parameters");
                ArrayList<Item> exercises = (ArrayList<Item>)b.getSerializable("exercises");
                // add conjunto a fase/conjunto
                if(createOrEdit == 8 && itemToEdit != null) {
                    exitDialogFlag = true;
                    ArrayList<Item> itensToChange = null;
                    // Neither id is set, so the set goes to the top level of the current type.
                    if (itemToEdit.idFase == null && itemToEdit.idConjunto == null) {
                        itensToChange = this.exercises.get(indexTiposPlanos);
                    } else if (itemToEdit.idFase != null && itemToEdit.idConjunto == null) {
                        // procurar fase com id igual ao que foi passado
                        for (Item subItem : this.exercises.get(indexTiposPlanos)) {
                            if (subItem.tag.equals("fase") && subItem.subItems != null) {
                                if (subItem.id.equals(itemToEdit.idFase)) {
                                    itensToChange = subItem.subItems;
                                    break;
                                }
                            }
                        }
                    } else if (itemToEdit.idFase == null && itemToEdit.idConjunto != null) {
                        // procurar conjunto id igual ao que foi passado
                        for (Item subItem : this.exercises.get(indexTiposPlanos)) {
                            if (subItem.tag.equals("set") && subItem.subItems != null) {
                                if (subItem.id.equals(itemToEdit.idConjunto)) {
                                    itensToChange = subItem.subItems;
                                    break;
                                }
                            }
                        }
                    } else if (itemToEdit.idFase != null && itemToEdit.idConjunto != null) {
                        // procurar fase id igual ao passado, e depois id igual ao passado para a lista de conjuntos
                        for (Item fase : this.exercises.get(indexTiposPlanos)) {
                            if (fase.tag.equals("fase") && fase.subItems != null) {
                                if (fase.id.equals(itemToEdit.idFase)) {
                                    for (Item conjunto : fase.subItems) {
                                        if (conjunto.tag.equals("set") && conjunto.subItems != null) {
                                            if (conjunto.id.equals(itemToEdit.idConjunto)) {
                                                itensToChange = conjunto.subItems;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else { // mete no nivel $indexTiposPlanos
                        itensToChange = this.exercises.get(indexTiposPlanos);
                    }

                    // The new set gets a temporary id. The returned exercises take that id as
                    // idConjunto, so setAdapter and getArrayOfItem treat them as the set's
                    // members; the set keeps the target's phase id.
                    Item newConjunto = new Item(0, lastAddedId--, name, "set");
                    newConjunto.idFase = itemToEdit.idFase;
                    newConjunto.objetives = objetivos;
                    newConjunto.parameters = parametros;
                    newConjunto.observacoes = notasCliente;
                    newConjunto.nRondas = nRondas;
                    newConjunto.durRondas = durRondas;
                    newConjunto.intRondas = intRondas;
                    newConjunto.subItems = new ArrayList<>();
                    for(Item list : exercises) {
                        list.idConjunto = newConjunto.id;
                        newConjunto.subItems.add(list);
                    }
                    itensToChange.add(newConjunto);

                    changePlanType();
                    itemToEdit = null;
                } else if(createOrEdit == 7) {
                    exitDialogFlag = true;
                    itemToEdit.objetives = objetivos;
                    itemToEdit.parameters = parametros;
                    itemToEdit.observacoes = notasCliente;
                    itemToEdit.nRondas = nRondas;
                    itemToEdit.durRondas = durRondas;
                    itemToEdit.intRondas = intRondas;
                    itemToEdit.subItems = new ArrayList<>();
                    for(Item list : exercises) {
                        list.idConjunto = itemToEdit.id;
                        itemToEdit.subItems.add(list);
                    }
                    changePlanType();
                    itemToEdit = null;
                } else if(createOrEdit == 5) {
                    exitDialogFlag = true;
                    addFase(name, objetivos, parametros);
                } else if(createOrEdit == 4 && itemToEdit != null) {
                    exitDialogFlag = true;
                    itemToEdit.desc = name;
                    itemToEdit.objetives = objetivos;
                    itemToEdit.parameters = parametros;
                    changePlanType();
                    itemToEdit = null;
                } else if(createOrEdit == 6) {
                    exitDialogFlag = true;
                    ArrayList<Item> copyExercises = new ArrayList<>();
                    for(Item i : this.exercises.get(indexTiposPlanos)) {
                        copyExercises.add(i.clone());
                    }
                    addType(name, objetivos, parametros);
                    this.exercises.put(indexTiposPlanos, copyExercises);
                    changePlanType();
                } else if(createOrEdit == 3) {
                    exitDialogFlag = true;
                    addType(name, objetivos, parametros);
                } else if(createOrEdit == 2) {
                    exitDialogFlag = true;
                    tiposPlanos.get(indexTiposPlanos).desc = name;
                    tiposPlanos.get(indexTiposPlanos).objetives = objetivos;
                    tiposPlanos.get(indexTiposPlanos).parameters = parametros;
                    changePlanType();
                } else if(createOrEdit == 1) {
                    exitDialogFlag = true;
                    this.name = name;
                    this.inicio = inicio;
                    this.fim = fim;
                    this.notasCliente = notasCliente;
                    this.notasProf = notasProf;
                    globalObjetives = objetivos;
                    globalParameters = parametros;
                    setGlobalParameters();
                }
            }
        } else if(requestCode == ConstantsNew.ADD_EXERCISE) { // escolha de exercicios
            if(resultCode == ConstantsNew.EXERCISE_SUCCESS) {
                Bundle b = data.getExtras();
                // Any successful pick marks the plan as changed, even if none of the three modes
                // applies.
                exitDialogFlag = true;
                ArrayList<Item> listaEx = (ArrayList<Item>)b.getSerializable("addedExercises");


                // The same four-way lookup as for a new set finds the destination list from the
                // ghost's or row's phase and set ids.
                if(itemToEdit != null) {
                    exitDialogFlag = true;
                    ArrayList<Item> itensToChange = null;
                    if (itemToEdit.idFase == null && itemToEdit.idConjunto == null) {
                        itensToChange = this.exercises.get(indexTiposPlanos);
                    } else if (itemToEdit.idFase != null && itemToEdit.idConjunto == null) {
                        // procurar fase com id igual ao que foi passado
                        for (Item subItem : this.exercises.get(indexTiposPlanos)) {
                            if (subItem.tag.equals("fase") && subItem.subItems != null) {
                                if (subItem.id.equals(itemToEdit.idFase)) {
                                    itensToChange = subItem.subItems;
                                    break;
                                }
                            }
                        }
                    } else if (itemToEdit.idFase == null && itemToEdit.idConjunto != null) {
                        // procurar conjunto id igual ao que foi passado
                        for (Item subItem : this.exercises.get(indexTiposPlanos)) {
                            if (subItem.tag.equals("set") && subItem.subItems != null) {
                                if (subItem.id.equals(itemToEdit.idConjunto)) {
                                    itensToChange = subItem.subItems;
                                    break;
                                }
                            }
                        }
                    } else if (itemToEdit.idFase != null && itemToEdit.idConjunto != null) {
                        // procurar fase id igual ao passado, e depois id igual ao passado para a lista de conjuntos
                        for (Item fase : this.exercises.get(indexTiposPlanos)) {
                            if (fase.tag.equals("fase") && fase.subItems != null) {
                                if (fase.id.equals(itemToEdit.idFase)) {
                                    for (Item conjunto : fase.subItems) {
                                        if (conjunto.tag.equals("set") && conjunto.subItems != null) {
                                            if (conjunto.id.equals(itemToEdit.idConjunto)) {
                                                itensToChange = conjunto.subItems;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else { // mete no nivel $indexTiposPlanos
                        itensToChange = this.exercises.get(indexTiposPlanos);
                    }
                    // If the phase or set was not found, the picked elements are discarded.
                    if(itensToChange != null) {
                        for (Item list : listaEx) {
                            // Added elements adopt the destination's phase and set; a picked set
                            // also stamps the phase id on its own exercises, so the separators and
                            // later moves see them as part of the phase.
                            list.idFase = itemToEdit.idFase;
                            list.idConjunto = itemToEdit.idConjunto;
                            if(list.tag.equals("set") && list.subItems != null) { // exercicios do conjunto
                                for(Item exercise : list.subItems) {
                                    exercise.idFase = itemToEdit.idFase;
                                }
                            }
                            itensToChange.add(list);
                        }
                    }
                    itemToEdit = null;
                } else if(itemToChange != null && listaEx.size() == 1) { // alteração de exercicio
                    exitDialogFlag = true;
                    itemToChange.id = listaEx.get(0).id;
                    itemToChange.desc = listaEx.get(0).desc;
                    itemToChange.otherParams = listaEx.get(0).otherParams;
                    itemToChange = null;
                } else if(itemToAddAlternatives != null) { // alternative exercises
                    exitDialogFlag = true;
                    for(Item list : listaEx) {
                        list.tag = "exerciseEq";
                        itemToAddAlternatives.subItems.add(list);
                    }
                    itemToAddAlternatives = null;
                }
                // Redraws after any successful pick, even if no mode applied.
                changePlanType();
            }
        }

    }

    /**
     * Writes the header: plan number, name (shortened), an objective summary and the two dates.
     */
    private void setGlobalParameters() {
        textViewNumber.setText(String.format(
                getString(R.string.edit_train_plan_4_2), numEsquema));
        String title;
        // Names longer than 35 characters are cut; a 40-character name shows its first 35 followed
        // by "...".
        if(name.length() > 35) {
            title = name.substring(0, 35)+"...";
        } else {
            title = name;
        }
        title += "\n";
        // An empty name replaces the whole title, including the line break, so the objective text
        // follows the no-name label on the same line.
        if(name.equals("")) {
            title = getString(R.string.no_name_label);
        }
        if(globalObjetives.size() == 0) {
            title += getString(R.string.no_objectives);
        } else if(globalObjetives.size() == 1) {
            // With exactly one objective, the label comes from the first configured objective
            // whose id is in the list; if none matches, nothing is appended.
            findTitle: for (Item item : trainingPlanConfigSingleton.objectives) {
                if (globalObjetives.contains(item.id)) {
                    title += "(" + item.desc + ")";
                    break findTitle;
                }
            }
        } else {
            title += String.format(
                    getString(R.string.obj_number_label), globalObjetives.size());
        }

        textViewName.setText(title);

        // Stored dates in yyyy-MM-dd form are shown as dd-MM-yyyy; text that fails to parse is
        // shown as it is.
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        try {
            inicioPlanoTextView.setText(sdf.format(sdf1.parse(inicio)));
        } catch (Exception e1) {
            inicioPlanoTextView.setText(inicio);
        }
        try {
            fimPlanoTextView.setText(sdf.format(sdf1.parse(fim)));
        } catch (Exception e1) {
            fimPlanoTextView.setText(fim);
        }
    }

    /**
     * Counts exercise and groupclasses leaves in one type: at the top level, inside top-level
     * sets, directly inside phases and inside sets within phases. Phases, sets and exerciseEq
     * alternatives are not counted. For example, an exercise, a set of 2 and a phase holding a
     * group class and a set of 3 give 7.
     */
    private int getNumberOfExercisesOrGroupClasses(int indexTiposPlanos) {
        int count = 0;
        try {
            // A type index with no list counts as 0.
            if(exercises != null && exercises.get(indexTiposPlanos) != null) {
                for (Item item : exercises.get(indexTiposPlanos)) {
                    if(item.tag.equals("exercise") || item.tag.equals("groupclasses")) {
                        count++;
                    } else if(item.tag.equals("set")) {
                        // A top-level set's subItems is read without a null check; the surrounding
                        // catch then returns what was counted so far.
                        for (Item exercise : item.subItems) {
                            if(exercise.tag.equals("exercise") || exercise.tag.equals("groupclasses")) {
                                count++;
                            }
                        }
                    } else if(item.tag.equals("fase") && item.subItems != null) {
                        for (Item conjunto : item.subItems) {
                            if(conjunto.tag.equals("exercise") || conjunto.tag.equals("groupclasses")) {
                                count++;
                            } else if(conjunto.tag.equals("set")) {
                                for (Item exercise : conjunto.subItems) {
                                    if(exercise.tag.equals("exercise") || exercise.tag.equals("groupclasses")) {
                                        count++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // contagem parcial em caso de subItems nulos
        }
        return count;
    }

    /**
     * Writes the current type's label, element count and objective summary into the chooser
     * button, then rebuilds the rows. Call it after any change to indexTiposPlanos or to the
     * current element lists.
     */
    private void changePlanType() {
        imageViewEditType.setVisibility(View.VISIBLE);
        String desc = tiposPlanos.get(indexTiposPlanos).desc;
        // nomes de uma só letra são mostrados com o formato de tipo de plano
        ArrayList<String> letters = new ArrayList<>();
        letters.add("A");
        letters.add("B");
        letters.add("C");
        letters.add("D");
        letters.add("E");
        letters.add("F");
        // Names are cut to 20 characters before the letter test, so a long name never matches a
        // letter.
        if(desc.length() > 20) {
            desc = desc.substring(0, 20) + "...";
        }
        // Only single letters A to F, in any case, use the type template; for example "b" is shown
        // through it, while "G" is shown as plain text.
        String title = letters.contains(desc.toUpperCase())
                ? String.format(getString(R.string.VirtualGymMainActivity_1), desc) : desc;
        title += " ("+getNumberOfExercisesOrGroupClasses(indexTiposPlanos)+")";
        title += "\n";
        // Each type's objectives list is read without a null check, so types are expected to carry
        // a list, even an empty one.
        if(tiposPlanos.get(indexTiposPlanos).objetives.size() == 0) {
            title += getString(R.string.no_objectives);
        } else if(tiposPlanos.get(indexTiposPlanos).objetives.size() == 1) {
            findTitle: for (Item item : trainingPlanConfigSingleton.objectives) {
                if (tiposPlanos.get(indexTiposPlanos).objetives.contains(item.id)) {
                    title += "(" + item.desc + ")";
                    break findTitle;
                }
            }
        } else {
            title += String.format(
                    getString(R.string.obj_number_label), tiposPlanos.get(indexTiposPlanos).objetives.size());
        }
        buttonChoosePlanType.setText(title);
        setAdapter();
    }

    /**
     * Wires the header, the type buttons, the selection toggles and the save button. It runs once
     * for a new plan and again after every non-temporary processJson; setOnClickListener replaces
     * rather than adds, so repeated calls do not stack handlers.
     */
    private void setInitalLayout(){
        //Edit Parameters
        textViewEditParameters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // aux is null until setAdapter first runs, and then the link does nothing.
                if(aux != null){

                    // Only rows present in aux are considered, so exercises inside collapsed sets
                    // or phases are not offered for multiple change even if they were checked
                    // earlier.
                    itemsToChange = new ArrayList<>();
                    //number of occurrences per parameter id
                    HashMap <Integer,Integer> numberPerId = new HashMap<>();
                    ArrayList<Integer> idsExistentes = new ArrayList<>();
                    ArrayList<TrainingPlanConfigSingleton.Item> prescriptionParameters = new ArrayList<>();


                    for(TrainingPlanConfigSingleton.Item ite : aux){
                        if(ite.tag.equals("exercise") && ite.addParametersToMultipleChange){
                            if(!itemsToChange.contains(ite)) {
                                itemsToChange.add(ite);
                            }

                            if(ite.subItems != null) {
                                for (TrainingPlanConfigSingleton.Item item : ite.subItems) {
                                    // Prescription parameters are the subItems with an empty tag;
                                    // exerciseEq alternatives are skipped.
                                    if (item.tag.equals("")) {
                                        // The first occurrence of a parameter id becomes the shown
                                        // representative, and later occurrences raise its count
                                        // and compare results. For example, values "3", "3" and
                                        // "4" give a count of 3 with hasDifferentValues set. The
                                        // flag is written on the first exercise's own parameter
                                        // Item.
                                        if (!idsExistentes.contains(item.id) && item.addParameter) {
                                            prescriptionParameters.add(item);
                                            idsExistentes.add(item.id);
                                            numberPerId.put(item.id, 1);
                                        } else if (item.addParameter) {
                                            int numVezes = numberPerId.get(item.id);
                                            numberPerId.put(item.id, ++numVezes);
                                            int index = idsExistentes.indexOf(item.id);

                                            if (!prescriptionParameters.get(index).result.equals(item.result)) {
                                                prescriptionParameters.get(index).hasDifferentValues = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The values screen gets the representatives and the count per id;
                    // onActivityResult applies its result to itemsToChange only when itemToEdit is
                    // null.
                    Intent mIntent = new Intent(getApplicationContext(), VirtualGymManageExercisesValuesActivity.class);
                    mIntent.putExtra("hideFase",true);
                    mIntent.putExtra("prescriptionParameters", prescriptionParameters);
                    mIntent.putExtra("numberPerId", numberPerId);
                    startActivityForResult(mIntent, ConstantsNew.EDIT_VALUES);
                }
            }
        });

        // The screen starts in single selection, so the link and the single-selection button are
        // hidden.
        textViewEditParameters.setVisibility(View.GONE);
        textViewEditParameters.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        viewAux.setVisibility(View.VISIBLE);
        imageViewEditType.setVisibility(View.VISIBLE);
        imageViewAddType.setVisibility(View.VISIBLE);

        imageButtonSingleSelection.setVisibility(View.GONE);
        imageButtonMultipleSelection.setVisibility(View.VISIBLE);

        // Leaving multiple selection restores the type controls, and changePlanType redraws the
        // rows so the checkboxes give way to collapse arrows again.
        imageButtonSingleSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textViewEditParameters.setVisibility(View.GONE);

                viewAux.setVisibility(View.VISIBLE);
                imageViewEditType.setVisibility(View.VISIBLE);
                imageViewAddType.setVisibility(View.VISIBLE);

                multipleSelection = false;
                changePlanType();

                imageButtonSingleSelection.setVisibility(View.GONE);
                imageButtonMultipleSelection.setVisibility(View.VISIBLE);
            }
        });

        // Entering multiple selection hides the type controls, shows the edit-parameters link, and
        // redraws so exercise rows show checkboxes.
        imageButtonMultipleSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textViewEditParameters.setVisibility(View.VISIBLE);

                viewAux.setVisibility(View.GONE);
                imageViewEditType.setVisibility(View.GONE);
                imageViewAddType.setVisibility(View.GONE);

                multipleSelection = true;
                changePlanType();

                imageButtonSingleSelection.setVisibility(View.VISIBLE);
                imageButtonMultipleSelection.setVisibility(View.GONE);
            }
        });

        setGlobalParameters();
        //Edit General Info
        imageButtonEditGeneralInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Type 1 makes onActivityResult replace the plan header with the returned values.
                Intent mIntent = new Intent(getApplicationContext(), VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                mIntent.putExtra("type", 1);
                mIntent.putExtra("name", name);
                mIntent.putExtra("notasCliente", notasCliente);
                mIntent.putExtra("notasProf", notasProf);
                mIntent.putExtra("inicio", inicio);
                mIntent.putExtra("fim", fim);
                mIntent.putExtra("objectives", globalObjetives);
                mIntent.putExtra("parameters", globalParameters);

                startActivityForResult(mIntent, ConstantsNew.EDIT_GENERAL_INFO);
            }
        });

        setTypePlansLayout();

        //Edit Type
        imageViewEditType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Names of the existing types in upper case; the info screen receives them as
                // names that are already taken.
                final ArrayList<String> namestoValidate = new ArrayList<>();
                for(TrainingPlanConfigSingleton.Item item : tiposPlanos){
                    namestoValidate.add(item.desc.toUpperCase());
                }


                // The switch below relies on this order: 0 copy, 1 edit, 2 clear, 3 add element, 4
                // delete.
                String [] opcoes = new String[]{getString(R.string.option_type_plan_1), getString(R.string.option_type_plan_2), getString(R.string.option_type_plan_3), getString(R.string.add_element_label), getString(R.string.option_type_plan_4)};
                // With a single type the delete entry is left out, so the plan always keeps at
                // least one type.
                if(tiposPlanos.size() == 1){
                    opcoes = new String[]{getString(R.string.option_type_plan_1), getString(R.string.option_type_plan_2), getString(R.string.option_type_plan_3), getString(R.string.add_element_label)};
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this);
                builder.setTitle(R.string.VirtualGymCalendarActivity_9)
                        .setItems(opcoes , new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which)
                                {
                                    case 0:
                                        replicateType();
                                        break;
                                    case 1:
                                        Intent mIntent = new Intent(getApplicationContext(), VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                                        // Type 2 makes onActivityResult rename the current type.
                                        mIntent.putExtra("type", 2);
                                        mIntent.putExtra("name", tiposPlanos.get(indexTiposPlanos).desc);
                                        mIntent.putExtra("objectives", tiposPlanos.get(indexTiposPlanos).objetives);
                                        mIntent.putExtra("parameters", tiposPlanos.get(indexTiposPlanos).parameters);
                                        mIntent.putExtra("namestoValidate", namestoValidate);

                                        startActivityForResult(mIntent, ConstantsNew.EDIT_GENERAL_INFO);
                                        break;
                                    case 2:
                                        final android.support.v7.app.AlertDialog.Builder builder2 = new android.support.v7.app.AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this);
                                        builder2.setIcon(android.R.drawable.ic_dialog_alert)
                                                .setMessage(R.string.clear_plan_label)
                                                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        //Limpar todos os exercicios
                                                        exercises.get(indexTiposPlanos).clear();
                                                        // Only the current type's list is emptied; the type
                                                        // itself remains.
                                                        changePlanType();
                                                    }
                                                })
                                                .setNegativeButton(getString(R.string.no), null);
                                        builder2.create().show();
                                        break;
                                    case 3:
                                        //Empty exercise for the add
                                        TrainingPlanConfigSingleton.Item item = new TrainingPlanConfigSingleton.Item(0,0,getString(R.string.add_element_label),"ghost");;
                                        exercisePopup(item,0);
                                        break;
                                    case 4:
                                        final android.support.v7.app.AlertDialog.Builder builder3 = new android.support.v7.app.AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this);
                                        builder3.setIcon(android.R.drawable.ic_dialog_alert)
                                                .setMessage(R.string.delete_plan_type_question)
                                                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Removes the type and its list, shifting the later
                                                        // keys down, then shows the first type.
                                                        deleteTypeByIndex(indexTiposPlanos);
                                                        indexTiposPlanos = 0;
                                                        changePlanType();
                                                    }
                                                })
                                                .setNegativeButton(getString(R.string.no), null);
                                        builder3.create().show();
                                        break;
                                }
                            }
                        });

                builder.create().show();
            }
        });

        //Add Type
        imageViewAddType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ArrayList<String> namestoValidate = new ArrayList<>();
                for(TrainingPlanConfigSingleton.Item item : tiposPlanos){
                    namestoValidate.add(item.desc.toUpperCase());
                }

                // Offers default type names not yet used, ignoring case, followed by a final
                // "create" entry. tiposPlanosAux holds the display labels and tiposPlanosDescs the
                // raw names at the same positions, so a tapped index selects the matching raw
                // name.
                final ArrayList<String> tiposPlanosAux = new ArrayList<>();
                final ArrayList<String> tiposPlanosDescs = new ArrayList<>();
                for (TrainingPlanConfigSingleton.Item  item : trainingPlanConfigSingleton.defaultPlanAlternatives){
                    if(!namestoValidate.contains(item.desc.toUpperCase())){
                        String value = item.desc;
                        if (value.length() == 1){
                            value = String.format(getString(R.string.VirtualGymMainActivity_1),value);
                        }

                        tiposPlanosAux.add(value);
                        tiposPlanosDescs.add(item.desc);
                    }
                }
                tiposPlanosAux.add(getString(R.string.create_plan_type_label));

                // Only the "create" entry is left, so the info screen opens directly.
                if(tiposPlanosAux.size() == 1){
                    Intent mIntent = new Intent(getApplicationContext(), VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                    mIntent.putExtra("type", 3);
                    mIntent.putExtra("name", "");
                    mIntent.putExtra("objectives", new ArrayList<Integer>());
                    mIntent.putExtra("parameters", new ArrayList<Integer>());
                    mIntent.putExtra("namestoValidate", namestoValidate);

                    startActivityForResult(mIntent, ConstantsNew.EDIT_GENERAL_INFO);
                }
                else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this);
                    builder.setTitle(R.string.choose_type_plan_to_add)
                            .setItems(tiposPlanosAux.toArray(new CharSequence[tiposPlanosAux.size()]) , new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int index) {
                                    // The last entry is always "create"; every other index is a
                                    // default name.
                                    if(index == tiposPlanosAux.size() - 1){
                                        //adicionar
                                        Intent mIntent = new Intent(getApplicationContext(), VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                                        mIntent.putExtra("type", 3);
                                        mIntent.putExtra("name", "");
                                        mIntent.putExtra("objectives", new ArrayList<Integer>());
                                        mIntent.putExtra("parameters", new ArrayList<Integer>());
                                        mIntent.putExtra("namestoValidate", namestoValidate);

                                        startActivityForResult(mIntent, ConstantsNew.EDIT_GENERAL_INFO);
                                    }
                                    else{
                                        exitDialogFlag = true;
                                        // The raw name is used, not the templated label, so the
                                        // type stores for example "A".
                                        addType(tiposPlanosDescs.get(index), new ArrayList<Integer>(),new ArrayList<Integer>());
                                    }
                                }
                            });
                    builder.create().show();
                }
            }
        });

        //Save
        buttonGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap while a save is still in flight is ignored.
                if(!isBeingSaved) {
                    isBeingSaved = true;
                    progressDialog = ProgressDialog.show(VirtualGymManageTrainPlanAtivity.this, getString(R.string.VirtualGymTrainingDataActivity_1), getString(R.string.VirtualGymTrainingDataActivity_2));
                    save();
                }
            }
        });
    }

    /**
     * Removes one type and its list while keeping the exercises keys contiguous with tiposPlanos,
     * then refreshes the chooser. The caller is responsible for choosing a valid indexTiposPlanos
     * afterwards.
     */
    private void deleteTypeByIndex(int index){
        //Delete last type
        if(index == (tiposPlanos.size() -1)){
            // On a HashMap with Integer keys, remove(index) boxes the int and removes that key,
            // whereas tiposPlanos.remove(index) on the next line removes by position.
            exercises.remove(index);
            tiposPlanos.remove(index);
        }
        else { //delete other type
            // Rebuilds the map with later keys shifted down by one. For example, deleting type 0
            // of three maps new 0 to old 1 and new 1 to old 2.
            HashMap<Integer,ArrayList<TrainingPlanConfigSingleton.Item>> exercisesAux = new HashMap<>();
            exercisesAux.putAll(exercises);

            tiposPlanos.remove(index);
            exercises.clear();

            for (int i = 0; i < tiposPlanos.size();i++){
                if(i < index) {
                    exercises.put(i,exercisesAux.get(i));
                }
                else{
                    exercises.put(i,exercisesAux.get(i+1));
                }
            }
        }

        setTypePlansLayout();
    }

    /**
     * Saves as a client plan.
     */
    private void save(){
        save(false);
    }

    //*********************************
    //*         JSON Methods          *
    //*********************************

    private void save(Boolean preDef){

        // Builds one body with planAlternatives, planPhases, planInfo, planElements and planType,
        // then posts it to the create or update method. preDef selects a standard plan, which has
        // no dates or client and carries an access rule instead.
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray alternativeGlobalParametersArray = new JSONArray();
            // i starts at 1, so ordem, written as i minus 1, is the type's 0-based position.
            int i = 1;
            for (Item item : tiposPlanos) {
                JSONObject jsonItem = new JSONObject();
                JSONObject alternativeGlobalParameters = new JSONObject();
                //1 - global parameters
                JSONArray array = new JSONArray();
                // Ids are written as strings here and in the other parameter arrays.
                for (Integer parameter : item.parameters) {
                    array.put(String.valueOf(parameter));
                }
                alternativeGlobalParameters.put("globalParameters", array);
                //2 - objetives
                array = new JSONArray();
                for (Integer parameter : item.objetives) {
                    array.put(String.valueOf(parameter));
                }
                alternativeGlobalParameters.put("objetives", array);
                //3 - put into the json item
                jsonItem.put("alternativeGlobalParameters", alternativeGlobalParameters);
                jsonItem.put("descricaoAlternativa", item.desc);
                // Only positive ids are sent; new types with temporary negative ids are written
                // without idAlternativasPlanoTreino.
                if(item.id > 0){
                    jsonItem.put("idAlternativasPlanoTreino", String.valueOf(item.id));
                }
                jsonItem.put("ordem", String.valueOf(i - 1));
                alternativeGlobalParametersArray.put(jsonItem);
                i++;
            }
            jsonObject.put("planAlternatives", alternativeGlobalParametersArray);

            alternativeGlobalParametersArray = new JSONArray();
            // i is the type's index and therefore its key in exercises.
            i = 0;
            for (Item item : tiposPlanos) {
                // j counts every top-level element, not only phases, so a phase's ordem is its
                // 1-based position in the whole list. For example, [exercise, phase, set, phase]
                // gives the phases 2 and 4.
                int j = 1;
                for (Item fase : exercises.get(i)) {
                    if(fase.tag.equals("fase")){
                        JSONObject jsonItem = new JSONObject();
                        jsonItem.put("descricaoAlternativa", item.desc);
                        jsonItem.put("descricaoFase", fase.desc);
                        // The type and phase ids can be temporary negative values for unsaved
                        // items.
                        jsonItem.put("fk_idAlternativasPlanoTreino", item.id);
                        jsonItem.put("idFasesPlanoTreino", fase.id);
                        jsonItem.put("ordem", j);

                        JSONObject phaseGlobalParameters = new JSONObject();
                        //1 - global parameters
                        JSONArray array = new JSONArray();
                        for (Integer parameter : fase.parameters) {
                            array.put(String.valueOf(parameter));
                        }
                        phaseGlobalParameters.put("globalParameters", array);
                        //2 - objetives
                        array = new JSONArray();
                        for (Integer parameter : fase.objetives) {
                            array.put(String.valueOf(parameter));
                        }

                        phaseGlobalParameters.put("objetives", array);

                        jsonItem.put("phaseGlobalParameters", phaseGlobalParameters);
                        alternativeGlobalParametersArray.put(jsonItem);

                    }
                    j++;
                }
                i++;
            }
            jsonObject.put("planPhases", alternativeGlobalParametersArray);

            //fk_numFuncionarioAtribuidor identifies the employee who assigns the plan
            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

            JSONObject planInfo = new JSONObject();
            // Dates belong only to client plans.
            if(!preDef){
                planInfo.put("dataFim", fim);
                planInfo.put("dataInicio", inicio);
            }
            planInfo.put("descricao", name);
            // A standard plan is named with the text from the save dialog instead of the plan
            // name.
            if(preDef){
                planInfo.put("descricao", preDefPlanName);
            }

            planInfo.put("fk_idTipoPlanoTreino", "1");
            planInfo.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));

            if(!preDef){
                // Normal plan (not predefined) - must have a client id
                planInfo.put("fk_numSocio", numSocio);
                if(edit){
                    //For update we need to identify the plan to be updated
                    planInfo.put("idPlanoTreino", trainingPlanInfo.id_planoTreino);
                }
            }
            planInfo.put("observacoes", notasCliente);
            planInfo.put("observacoesProfessor", notasProf);

            JSONObject planGlobalParameters = new JSONObject();
            //1 - global parameters
            JSONArray array = new JSONArray();
            for (Integer parameter : globalParameters) {
                array.put(String.valueOf(parameter));
            }
            planGlobalParameters.put("globalParameters", array);
            //2 - objetives
            array = new JSONArray();
            for (Integer parameter : globalObjetives) {
                array.put(String.valueOf(parameter));
            }
            planGlobalParameters.put("objetives", array);
            planInfo.put("planGlobalParameters", planGlobalParameters);

            //Add pre-defined plan access roles

            JSONObject trainingPlanAccess = new JSONObject();

            // A club plan lists the number stored for each selected gym name, skipping names with
            // no stored number; a personal plan is tied to the logged-in employee.
            if(preDef){
                if(clubPlan){
                    JSONArray gyms = new JSONArray();
                    for(String gymKey : preDefSelectedGyms){
                        String gymNum = prefs.getString(gymKey, "");
                        if(!gymNum.equals("")){
                            gyms.put(gymNum);
                        }
                    }
                    trainingPlanAccess.put("ginasios", gyms);
                }else{
                    trainingPlanAccess.put("fk_numFuncionario", prefs.getString("numFuncionario", ""));
                }

                planInfo.put("trainingPlanAccess", trainingPlanAccess);
            }

            jsonObject.put("planInfo", planInfo);

            alternativeGlobalParametersArray = new JSONArray();
            // i is again the type index used as the exercises key.
            i = 0;
            for (Item item : tiposPlanos) {
                int j = 0;
                for (Item elemento : exercises.get(i)) {
                    // j is incremented before use, so top-level elements get a 1-based ordem that
                    // counts phases as well.
                    j++;
                    if(elemento.tag.equals("exercise")){
                        JSONObject jsonExercise = getExerciseJSONObject(item, null, elemento, j, "elementId");
                        alternativeGlobalParametersArray.put(jsonExercise);
                        //Add equivalent items with a parent id
                        int z = 0;
                        // Only exerciseEq entries are written as alternatives; prescription
                        // parameters in the same list are serialized by getExerciseJSONObject.
                        for(Item eq : elemento.subItems){
                            if(eq.tag.equals("exerciseEq")){
                                // Alternatives are numbered 0, 1, ... among themselves, and their
                                // prescriptions are replaced by an empty array.
                                JSONObject jsonEquivalent = getExerciseJSONObject(item, null, eq, z, "elementId");
                                //remove prescription values
                                jsonEquivalent.remove("prescriptionValues");
                                //add empty prescription values
                                jsonEquivalent.put("prescriptionValues", new JSONArray());
                                JSONArray parentsArray = new JSONArray();
                                // The parent's id is read from its JSON, which also holds the
                                // temporary id given to a new parent by getExerciseJSONObject.
                                parentsArray.put(jsonExercise.opt("elementId"));
                                jsonEquivalent.put("pais", parentsArray);
                                alternativeGlobalParametersArray.put(jsonEquivalent);
                                z++;
                            }
                        }
                    } else if(elemento.tag.equals("groupclasses")){
                        alternativeGlobalParametersArray.put(getGCJSONObject(item, null, elemento, j, "elementId"));
                    } else if(elemento.tag.equals("set")){
                        alternativeGlobalParametersArray.put(getSetJSONObject(item, null, elemento, j));
                    } else if(elemento.tag.equals("fase")){
                        // Inside a phase, exercises, group classes and sets share one 0-based
                        // sequence: exercises and group classes use z minus 1 after the increment,
                        // and sets use z before it. For example, [exercise, set, group class]
                        // gives 0, 1 and 2.
                        int z = 0;
                        for(Item ex : elemento.subItems){
                            if(ex.tag.equals("exercise")){
                                z++;
                                JSONObject jsonPhaseExercise = getExerciseJSONObject(item, elemento, ex, z - 1, "elementId");
                                alternativeGlobalParametersArray.put(jsonPhaseExercise);
                                //Add equivalent items with a parent id
                                int w = 0;
                                for(Item eq : ex.subItems){
                                    if(eq.tag.equals("exerciseEq")){
                                        // Alternatives of phase exercises are written without a
                                        // phase, so their descricaoFase is empty; the link to
                                        // their parent is only the pais id.
                                        JSONObject jsonEquivalent = getExerciseJSONObject(item, null, eq, w, "elementId");
                                        //remove prescription values
                                        jsonEquivalent.remove("prescriptionValues");
                                        //add empty prescription values
                                        jsonEquivalent.put("prescriptionValues", new JSONArray());
                                        JSONArray parentsArray = new JSONArray();
                                        // opt returns the parent's elementId as stored in its
                                        // JSON, including a temporary id given to a new parent.
                                        parentsArray.put(jsonPhaseExercise.opt("elementId"));
                                        jsonEquivalent.put("pais", parentsArray);
                                        alternativeGlobalParametersArray.put(jsonEquivalent);
                                        w++;
                                    }
                                }
                            }else if(ex.tag.equals("groupclasses")){
                                z++;
                                alternativeGlobalParametersArray.put(getGCJSONObject(item, elemento, ex, z - 1, "elementId"));
                            } else if(ex.tag.equals("set")){
                                // In a phase, a set's ordem is the count of phase children before
                                // it.
                                alternativeGlobalParametersArray.put(getSetJSONObject(item, elemento, ex, z));
                                z++;
                            }
                        }
                    }
                }
                i++;
            }
            jsonObject.put("planElements", alternativeGlobalParametersArray);

            if(preDef){
                // The server distinguishes standard plans from client plans by this field.
                jsonObject.put("planType", "standard");
            }else{
                jsonObject.put("planType", "client");
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "apiTrainingPlan.php?method=";
        // Only a client plan that is being edited is updated; saving as pre-defined always creates
        // a new plan, even while editing.
        if(edit && !preDef){
            url += "updateTrainingPlan";
        }else{
            url += "createTrainingPlan";
        }
        // The body is sent as UTF-8 JSON text.
        StringEntity stringEntity = new StringEntity(jsonObject.toString(), "UTF-8");

        //add Token
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, url, stringEntity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // The guard is reset first, so the save button works again whatever the response
                // says.
                VirtualGymManageTrainPlanAtivity.this.isBeingSaved = false;
                String sg = "";
                try {
                    sg = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                try {
                    JSONObject json = new JSONObject(sg);
                    int response = 0;
                    // The success key follows the method that was called.
                    if(edit && !preDef){
                        response = Integer.parseInt(json.getString("successUpdateTrainingPlan"));
                    }else{
                        response = Integer.parseInt(json.getString("successCreateTrainingPlan"));
                    }
                    // title and message are required; if either is missing, the exception path
                    // shows the no-communication message instead.
                    String title = json.getString("title");
                    String message = json.getString("message");
                    // A successful client save asks about notifying the client, and either answer
                    // closes the screen. A successful pre-defined save only shows the server
                    // message, so editing can continue.
                    if(response == 1){
                        if(!preDef){
                            int message_id = edit?R.string.training_plan_update_notification_message:R.string.training_plan_save_notification_message;
                            showAlertDialogMessageNotificationConfirmation(message_id, edit, numSocio, prefs.getString("numFuncionario", ""));
                        }else{
                            showAlertDialogMessage(title, message);
                        }
                    }else{
                        showAlertDialogMessage(title, message);
                    }
                } catch (Exception e) {
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
                // The dialog is dismissed only while the activity is not finishing.
                if (!isFinishing()) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // The guard is reset so the user can try again after the failure message.
                VirtualGymManageTrainPlanAtivity.this.isBeingSaved = false;
                if (!isFinishing()) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });

    }

    /**
     * Generate a json object with the info of a set Item and its inner elements
     * @param item - the plan alternative
     * @param element - the phase holding the set, or null
     * @param exercise - the set
     * @param order - position of the set
     * @return the set as json
     */
    private JSONObject getSetJSONObject(Item item, Item element, Item exercise, Integer order){


        // The result is built field by field; a JSONException stops the filling but the partly
        // built object is still returned.
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("descricaoAlternativa", item.desc);

            jsonObject.put("descricaoElemento", exercise.desc);
            jsonObject.put("descricaoFase", element != null?element.desc:"");
            // new elements get a temporary negative id
            int elementId;
            // For example, with the counter at -5 the set is sent with -5 and the counter moves to
            // -6. The id is not stored back on the item, so a later save hands out a new one.
            if(exercise.elementId == null){
                elementId = lastAddedId;
                lastAddedId--;
            }else{
                elementId = exercise.elementId;
            }
            jsonObject.put("elementId", elementId);
            jsonObject.put("elementTag", "set");
            jsonObject.put("fk_idConjuntosTreino",exercise.id);
            // observacoes is written twice; both puts fall back to an empty string when
            // observacoes is null.
            jsonObject.put("observacoes", (exercise.observacoes!= null)?exercise.observacoes:"");

            // Rounds, round time and rest interval are taken from the set's Item fields as they
            // are.
            jsonObject.put("numRondas", exercise.nRondas);
            jsonObject.put("tempoRonda", exercise.durRondas);
            jsonObject.put("observacoes", (exercise.observacoes!= null)?exercise.observacoes:"");
            jsonObject.put("intervaloDescanso", exercise.intRondas);

            JSONObject setGlobalParameters = new JSONObject();
            //1 - global parameters
            JSONArray array = new JSONArray();
            // parameters and objetives are iterated without null checks, so sets are expected to
            // carry both lists.
            for (Integer parameter : exercise.parameters) {
                array.put(String.valueOf(parameter));
            }
            setGlobalParameters.put("globalParameters", array);
            //2 - objetives
            array = new JSONArray();
            for (Integer parameter : exercise.objetives) {
                array.put(String.valueOf(parameter));
            }
            setGlobalParameters.put("objetives", array);

            jsonObject.put("setGlobalParameters", setGlobalParameters);

            jsonObject.put("ordem", order);

            // i advances for every member, so an entry with another tag still uses up a position.
            // Members get 0-based ordem and are keyed "setElementId" instead of "elementId".
            int i = 0;
            JSONArray puttedSubItems = new JSONArray();
            for(Item subItem : exercise.subItems){
                JSONObject innerElement = null;
                if(subItem.tag.equals("exercise")){
                    innerElement = getExerciseJSONObject(item, element, subItem, i, "setElementId");
                }else if(subItem.tag.equals("groupclasses")){
                    innerElement = getGCJSONObject(item, element, subItem, i, "setElementId");
                }
                if(innerElement != null){
                    puttedSubItems.put(innerElement);
                }
                i++;
            }

            jsonObject.put("setElementsList", puttedSubItems);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Generate a json object with the Exercise info at Item object
     * @param item - the plan alternative
     * @param element - the phase holding the exercise, or null
     * @param exercise - the exercise
     * @param order - position of the exercise
     * @param key - name of the id field
     * @return the exercise as json
     */
    private JSONObject getExerciseJSONObject(Item item, Item element, Item exercise, Integer order, String key){
        // Serializes one exercise, or an alternative, with its materials and the prescription
        // parameters flagged addParameter. key lets the caller choose elementId or setElementId
        // for the id field.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("descricaoAlternativa", item.desc);

            jsonObject.put("descricaoElemento", exercise.desc);
            jsonObject.put("descricaoFase", element != null?element.desc:"");
            // new elements get a temporary negative id
            int elementId;
            // Same temporary id scheme as sets: a missing elementId takes the current counter
            // value, which then decreases.
            if(exercise.elementId == null){
                elementId = lastAddedId;
                lastAddedId--;
            }else{
                elementId = exercise.elementId;
            }
            jsonObject.put(key, elementId);
            jsonObject.put("elementTag", "exercise");
            jsonObject.put("fk_idExercicios",exercise.id);

            // Each material becomes an object holding only fk_idMateriaisTreino.
            JSONArray materiais = new JSONArray();
            for(Integer i : exercise.materials){
                JSONObject jsonMaterial = new JSONObject();
                jsonMaterial.put("fk_idMateriaisTreino", i);
                materiais.put(jsonMaterial);
            }

            if(materiais.length() <= 0){
                materiais = new JSONArray();
            }
            jsonObject.put("materials", materiais);
            jsonObject.put("observacoes", (exercise.observacoes!= null)?exercise.observacoes:"");

            jsonObject.put("ordem", order);

            // i counts every subItem, alternatives included, so a parameter's ordem is its 1-based
            // position in subItems. For example, [parameter, alternative, parameter] gives 1 and
            // 3.
            JSONArray prescriptionValues = new JSONArray();
            int i = 0;
            for(Item prescItem : exercise.subItems){
                if(prescItem.tag.equals("exerciseEq")){
                    i++;
                    continue;
                }
                // Parameters not flagged addParameter are left out of the request.
                if(prescItem.addParameter){
                    JSONObject pValue = new JSONObject();
                    pValue.put("fk_idParametrosPrescricaoTreino", prescItem.id);
                    pValue.put("ordem", i + 1);
                    pValue.put("parametro", prescItem.desc);
                    pValue.put("valorPrescrito", prescItem.result);

                    prescriptionValues.put(pValue);
                }
                i++;
            }
            jsonObject.put("prescriptionValues", prescriptionValues);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Generate a json object with the group class info at Item object
     * @param item - the plan alternative
     * @param element - the phase holding the group class, or null
     * @param exercise - the group class
     * @param order - position of the group class
     * @param key - name of the id field
     * @return the group class as json
     */
    private JSONObject getGCJSONObject(Item item, Item element, Item exercise, Integer order, String key){
        // Serializes one group class; the weekday and time are written only when present in
        // otherParams, under the keys diaSemana and horas.
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("descricaoAlternativa", item.desc);

            jsonObject.put("descricaoElemento", exercise.desc);
            jsonObject.put("descricaoFase", element != null?element.desc:"");
            if(exercise.otherParams.containsKey("dia_semana")){
                jsonObject.put("diaSemana", exercise.otherParams.get("dia_semana"));
            }
            // new elements get a temporary negative id
            int elementId;
            if(exercise.elementId == null){
                elementId = lastAddedId;
                lastAddedId--;
            }else{
                elementId = exercise.elementId;
            }
            jsonObject.put(key, elementId);
            // Written as "groupClass", while the local tag is "groupclasses"; processJson maps the
            // server tag back.
            jsonObject.put("elementTag", "groupClass");
            jsonObject.put("fk_idAtividadesGrupo",exercise.id);
            if(exercise.otherParams.containsKey("hora")){
                jsonObject.put("horas", exercise.otherParams.get("hora"));
            }
            jsonObject.put("observacoes", (exercise.observacoes!= null)?exercise.observacoes:"");

            jsonObject.put("ordem", order);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }


    //*********************************
    //*         Notifications         *
    //*********************************

    private void showAlertDialogMessageNotificationConfirmation(int message_id, final Boolean edit, final int numSocio, final String numFuncionario) {
        // Asks whether the client should be told about the new or updated plan. Both answers
        // finish the activity, and exceptions from showing the dialog are ignored.
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this);
            alert.setTitle(R.string.training_plan_notification_title);
            alert.setMessage(message_id);
            alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The notification request is sent before finish, and its callbacks do
                    // nothing, so closing the screen does not depend on it.
                    notifyClient(edit, numSocio, numFuncionario);
                    finish();
                }
            });

            alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                }
            });
            alert.setIcon(android.R.drawable.ic_dialog_alert);
            alert.create().show();
        } catch (Exception e) {

        }
    }

    /**
     * Sends the notify request, with messageType "0" after an update and "1" after a creation, and
     * ignores the outcome.
     */
    private void notifyClient(final Boolean edit, final int numSocio, final String numFuncionario) {
        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);
        params.put("numFuncionario", numFuncionario);
        params.put("messageType", edit?"0":"1");
        //add Token
        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.get("apiTrainingPlan.php?method=sendNotificationClientTrainingPlan", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        try {
            // Dismisses any open progress dialog before the window goes away, so it does not
            // outlive the activity.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    ///Copy/
    private void replicateType() {
        // Names of existing types in upper case, used both to hide defaults already used and to
        // validate a typed name.
        ArrayList<String> namestoValidate = new ArrayList<>();
        for (TrainingPlanConfigSingleton.Item item : tiposPlanos) namestoValidate.add(item.desc.toUpperCase());
        final ArrayList<String> tiposPlanosAux = new ArrayList<>();
        // Offers unused default type names plus a final "new" entry.
        for (TrainingPlanConfigSingleton.Item item : trainingPlanConfigSingleton.defaultPlanAlternatives) {
            if (!namestoValidate.contains(item.desc.toUpperCase()))
                tiposPlanosAux.add(item.desc);
        }
        tiposPlanosAux.add(getString(R.string.add_new_type_plan));
        // Copies of the current type's objectives and parameters, so the new type does not share
        // those list objects with the source.
        final ArrayList<Integer> objectives = new ArrayList<>();
        objectives.addAll(tiposPlanos.get(indexTiposPlanos).objetives);
        final ArrayList<Integer> parameters = new ArrayList<>();
        parameters.addAll(tiposPlanos.get(indexTiposPlanos).parameters);
        // Only the "new" entry is left, so the info screen opens directly; type 6 makes
        // onActivityResult clone the current type.
        if (tiposPlanosAux.size() == 1) {
            final Intent intent = new Intent(getApplicationContext(), VirtualGymManageTrainPlanGeneralInfoAtivity.class);
            intent.putExtra("type", 6);
            intent.putExtra("name", tiposPlanos.get(indexTiposPlanos).desc);
            intent.putExtra("objectives", objectives);
            intent.putExtra("parameters", parameters);
            intent.putExtra("namestoValidate", namestoValidate);
            startActivityForResult(intent, ConstantsNew.EDIT_GENERAL_INFO);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.choose_plan)
                .setItems(tiposPlanosAux.toArray(new CharSequence[tiposPlanosAux.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == tiposPlanosAux.size() - 1) {
                            Intent intent = new Intent(getApplicationContext(), VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                            intent.putExtra("type", 6);
                            intent.putExtra("name", tiposPlanos.get(indexTiposPlanos).desc);
                            intent.putExtra("objectives", objectives);
                            intent.putExtra("parameters", parameters);
                            intent.putExtra("namestoValidate", namestoValidate);
                            startActivityForResult(intent, ConstantsNew.EDIT_GENERAL_INFO);
                        }
                        else {
                            // The elements are cloned before addType, because addType moves
                            // indexTiposPlanos to the new type; the clones then replace its empty
                            // list.
                            ArrayList<TrainingPlanConfigSingleton.Item> auxExercises = new ArrayList<>();
                            for (TrainingPlanConfigSingleton.Item item : exercises.get(indexTiposPlanos)) auxExercises.add(item.clone());
                            addType(tiposPlanosAux.get(which), objectives, parameters);
                            exercises.put(indexTiposPlanos, auxExercises);
                            changePlanType();
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Loads the plan named by trainingPlanInfo.
     */
    public void getTrainingPlan() {
        getTrainingPlan(trainingPlanInfo.id_planoTreino);
    }

    public void getTrainingPlan(Integer trainingPlanId) {
        getTrainingPlan(trainingPlanId, false);
    }

    /**
     * Fetches a plan by id behind a progress dialog. With copy the response is stored in
     * jsonResponseTemp and the user chooses how to combine it; otherwise processJson replaces the
     * plan.
     */
    public void getTrainingPlan(Integer trainingPlanId, final Boolean copy) {
        progressDialog = ProgressDialog.show(VirtualGymManageTrainPlanAtivity.this, this.getString(R.string.VirtualGymTrainingDataActivity_1), this.getString(R.string.VirtualGymTrainingDataActivity_2));
        RequestParams params = new RequestParams();
        params.put("fk_idPlanoTreino", trainingPlanId);
        // The token is refreshed from prefs before the request, as for the other calls.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiTrainingPlan.php?method=getTrainingPlan", params, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String responseString = "";
                try {
                    responseString = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jResponse = new JSONObject(responseString);
                    // Anything other than 1 shows the server's title and message, or a generic
                    // error if they are absent.
                    if (Integer.valueOf(jResponse.getInt("successGetTrainingPlan")) == 1) {
                        if (copy) {
                            jsonResponseTemp = jResponse;
                            showAlertDialogPreDefAlert("");
                        } else {
                            // A JSONException thrown while parsing is caught below and shown as
                            // the generic error.
                            processJson(jResponse, false);
                        }
                    } else {
                        if (jResponse.has("title") && jResponse.has("message")) {
                            showAlertDialogMessage(jResponse.getString("title"), jResponse.getString("message"));
                        } else {
                            showAlertDialogMessage(getString(R.string.VirtualGymTrainingPlanHistoryActivity_4), VirtualGymManageTrainPlanAtivity.this.getString(R.string.VirtualGymTrainingPlanHistoryActivity_6));
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    showAlertDialogMessage(getString(R.string.VirtualGymTrainingPlanHistoryActivity_4), getString(R.string.VirtualGymTrainingPlanHistoryActivity_6));
                }

                // The dismiss runs after every outcome; the catch covers a dialog whose window is
                // already gone.
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e1) {
                }

                showAlertDialogMessage(getString(R.string.VirtualGymTrainingPlanHistoryActivity_4), VirtualGymManageTrainPlanAtivity.this.getString(R.string.VirtualGymTrainingPlanHistoryActivity_6));
            }
        });
    }

    /**
     * Builds a group class Item from an element row. The optional weekday and time go into
     * otherParams under the same keys that getGCJSONObject reads, so they survive a load and save
     * cycle.
     */
    private TrainingPlanConfigSingleton.Item getGCFromJSON(JSONObject setElementJson) throws JSONException {
        final TrainingPlanConfigSingleton.Item item = new TrainingPlanConfigSingleton.Item(0, setElementJson.getInt("fk_idAtividadesGrupo"), setElementJson.getString("descricaoElemento"), "groupclasses");
        if (setElementJson.has("elementId")) item.elementId = setElementJson.getInt("elementId");
        if (setElementJson.has("observacoes"))
            item.observacoes = setElementJson.getString("observacoes");
        if (setElementJson.has("diaSemana"))
            item.otherParams.put("dia_semana", setElementJson.getString("diaSemana"));
        if (setElementJson.has("horas"))
            item.otherParams.put("hora", setElementJson.getString("horas"));

        return item;
    }

    /**
     * Builds an exercise Item from an element row. exerciseMainCategory, fk_idExercicios,
     * descricaoElemento and prescriptionValues are required, while elementId, media, imagePath,
     * observacoes and materials are optional.
     */
    private TrainingPlanConfigSingleton.Item getExerciseFromJSON(JSONObject setElementJson) throws JSONException {
        final TrainingPlanConfigSingleton.Item item = new TrainingPlanConfigSingleton.Item(setElementJson.getInt("exerciseMainCategory"), setElementJson.getInt("fk_idExercicios"), setElementJson.getString("descricaoElemento"), "exercise");
        if (setElementJson.has("elementId"))
            item.elementId = setElementJson.getInt("elementId");

        if (setElementJson.has("media")) {
            JSONArray jsonMedia = setElementJson.getJSONArray("media");
            if (jsonMedia.length() > 0 && jsonMedia.getJSONObject(0).has("imageDetails")) {
                JSONObject jsonImage = jsonMedia.getJSONObject(0).getJSONObject("imageDetails");
                if (jsonImage.has("s3Filepath")) {
                    item.otherParams.put("s3Filepath", jsonImage.getString("s3Filepath"));
                }
            }
        }

        // When both sources are present, imagePath is written last and wins over the media image
        // path.
        if (setElementJson.has("imagePath")) {
            item.otherParams.put("s3Filepath", setElementJson.getString("imagePath"));
        }

        // Starts with only prescription parameters; processJson adds any exerciseEq alternatives
        // to this list later.
        item.subItems = new ArrayList<>();

        // Add parameters
        final JSONArray jsonExerciseParameters = setElementJson.getJSONArray("prescriptionValues");
        for (int i = 0; i < jsonExerciseParameters.length(); i++) {
            final JSONObject jsonExerciseParam = jsonExerciseParameters.getJSONObject(i);
            // Each prescription becomes a subItem holding the parameter id and name, with the
            // prescribed value in result.
            final TrainingPlanConfigSingleton.Item subItem = new TrainingPlanConfigSingleton.Item(0, jsonExerciseParam.getInt("fk_idParametrosPrescricaoTreino"), jsonExerciseParam.getString("parametro"));
            subItem.result = jsonExerciseParam.getString("valorPrescrito");
            item.subItems.add(subItem);
        }

        if (setElementJson.has("observacoes"))
            item.observacoes = setElementJson.getString("observacoes");

        if (setElementJson.has("materials")) {
            JSONArray jsonMaterials = setElementJson.getJSONArray("materials");
            for (int j = 0; j < jsonMaterials.length(); j++) {
                JSONObject jsonMaterial = jsonMaterials.getJSONObject(j);
                item.materials.add(jsonMaterial.getInt("fk_idMateriaisTreino"));
            }
        }

        return item;
    }

    /**
     * Builds a set Item with its objectives, parameters, round settings and members.
     * setGlobalParameters, observacoes and the three round fields are required keys.
     */
    private TrainingPlanConfigSingleton.Item getSetFromJSON(JSONObject jsonSet) throws JSONException {
        final TrainingPlanConfigSingleton.Item item = new TrainingPlanConfigSingleton.Item(0, jsonSet.getInt("fk_idConjuntosTreino"), jsonSet.getString("descricaoElemento"), "set");

        if (jsonSet.has("elementId"))
            item.elementId = jsonSet.getInt("elementId");

        JSONObject jsonSetGlobalParameters = jsonSet.getJSONObject("setGlobalParameters");
        JSONArray objetives = jsonSetGlobalParameters.getJSONArray("objetives");
        ArrayList<Integer> objetiveList = new ArrayList<>();
        for (int i = 0; i < objetives.length(); i++) {
            objetiveList.add(objetives.getInt(i));
        }
        JSONArray params = jsonSetGlobalParameters.getJSONArray("globalParameters");
        ArrayList<Integer> parametersList = new ArrayList<>();
        for (int i = 0; i < params.length(); i++) {
            parametersList.add(params.getInt(i));
        }
        item.objetives = objetiveList;
        item.parameters = parametersList;
        item.observacoes = jsonSet.getString("observacoes");
        // A JSON null comes back from getString as "null", so missing round values become 0; for
        // example, tempoRonda null gives durRondas 0.
        item.nRondas = jsonSet.getString("numRondas").equals("null") ? 0 : jsonSet.getInt("numRondas");
        item.durRondas = jsonSet.getString("tempoRonda").equals("null") ? 0 : jsonSet.getInt("tempoRonda");
        item.intRondas = jsonSet.getString("intervaloDescanso").equals("null") ? 0 : jsonSet.getInt("intervaloDescanso");

        item.subItems = new ArrayList<>();

        //Populate
        final JSONArray jsonSetElements = jsonSet.getJSONArray("setElementsList");
        // Only exercise and groupClass members are kept, and each takes the set's id as
        // idConjunto.
        for(int k = 0; k < jsonSetElements.length(); k++) {
            final JSONObject setElementJson = jsonSetElements.getJSONObject(k);

            // Add item in list
            if (setElementJson.getString("elementTag").equals("exercise")) {
                final TrainingPlanConfigSingleton.Item subItem = getExerciseFromJSON(setElementJson);
                subItem.idConjunto = item.id;
                item.subItems.add(subItem);
            } else if (setElementJson.getString("elementTag").equals("groupClass")) {
                final TrainingPlanConfigSingleton.Item subItem = getGCFromJSON(setElementJson);
                subItem.idConjunto = item.id;
                item.subItems.add(subItem);
            }
        }
        return item;
    }

    /**
     * Shows a plain message with an OK button; exceptions, such as a window that is no longer
     * valid, are ignored.
     */
    private void showAlertDialogMessage(String title, String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            final AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Flattens the current type into rows. Exercises are followed by their alternatives when
     * expanded; an expanded set is followed by its members and a ghost add row; an expanded phase
     * is followed by its children, with nested sets and a ghost row of their own, and then the
     * phase's ghost row; one final top-level ghost row always closes the list. For example, an
     * expanded exercise with one alternative and an expanded set of two gives 7 rows.
     */
    private void setAdapter() {
        hideKeyboard();
        if (firstTime) {
            firstTime = false;
        }
        // A new list is built on each call; the adapter keeps its own list and receives a copy of
        // these rows.
        aux = new ArrayList<TrainingPlanConfigSingleton.Item>();
        if (exercises.get(indexTiposPlanos) != null) {
            for (TrainingPlanConfigSingleton.Item item : exercises.get(indexTiposPlanos)) {
                if (item.tag.equals("exercise") || item.tag.equals("groupclasses")) {
                    aux.add(item);
                    // Alternatives appear only under an exercise that is not collapsed.
                    if (item.tag.equals("exercise") && !item.isColapsed()) {
                        for (TrainingPlanConfigSingleton.Item eq : item.subItems)
                            if (eq.tag.equals("exerciseEq"))
                                aux.add(eq);
                    }
                }
                else if (item.tag.equals("set")) {
                    //Add Set
                    aux.add(item);
                    if (!item.isColapsed()) {
                        //Iterate all
                        for (TrainingPlanConfigSingleton.Item subitem : item.subItems) {
                            if (subitem.tag.equals("exercise") || subitem.tag.equals("groupclasses"))
                                aux.add(subitem);
                        }

                        //Add button to add children
                        final TrainingPlanConfigSingleton.Item item2 = new TrainingPlanConfigSingleton.Item(0, 0, getString(R.string.add_element_label), "ghost");
                        // The ghost carries the set's id, so adding from it or dropping on it
                        // targets that set.
                        item2.idConjunto = item.id;
                        aux.add(item2);
                    }
                }
                else if (item.tag.equals("fase")) {
                    // A phase with no child list is not shown at all.
                    if (item.subItems == null) continue;

                    //Add Fase
                    aux.add(item);

                    if (!item.isColapsed()) {
                        //Iterate all children
                        for (TrainingPlanConfigSingleton.Item subitem : item.subItems) {
                            if (subitem.tag.equals("exercise") || subitem.tag.equals("groupclasses")) {
                                aux.add(subitem);
                                if (subitem.tag.equals("exercise") && !subitem.isColapsed()) {
                                    for (TrainingPlanConfigSingleton.Item eq : subitem.subItems)
                                        if (eq.tag.equals("exerciseEq")) {
                                            // Gives the alternatives of phase exercises the phase
                                            // id, so their rows draw the phase separator.
                                            eq.idFase = item.id;
                                            aux.add(eq);
                                        }
                                }
                            }
                            else if (subitem.tag.equals("set")) {
                                //Add
                                aux.add(subitem);
                                if (!subitem.isColapsed()) {
                                    //Iterate all children
                                    for (TrainingPlanConfigSingleton.Item itemset : subitem.subItems) {
                                        if (itemset.tag.equals("exercise") || itemset.tag.equals("groupclasses"))
                                            aux.add(itemset);
                                    }

                                    //Add button to add child
                                    final TrainingPlanConfigSingleton.Item item2 = new TrainingPlanConfigSingleton.Item(0, 0, getString(R.string.add_element_label), "ghost");
                                    // The ghost carries both the phase and the set id, so the add
                                    // menu and drops target the set inside the phase.
                                    item2.idFase = item.id;
                                    item2.idConjunto = subitem.id;
                                    aux.add(item2);
                                }
                            }
                        }

                        //Add button to add children to fase
                        final TrainingPlanConfigSingleton.Item item2 = new TrainingPlanConfigSingleton.Item(0, 0, getString(R.string.add_element_label), "ghost");
                        item2.idFase = item.id;
                        aux.add(item2);
                    }
                }
            }
        }
        // A top-level add row is present even when the type is empty.
        aux.add(new TrainingPlanConfigSingleton.Item(0, 0, getString(R.string.add_element_label), "ghost"));

        // On the first call the adapter uses aux itself as its list; later calls copy the new rows
        // into adapter.items and notify it.
        if (adapter == null) {
            adapter = new CustomAdapter(aux);
            listExercisesListView.setAdapter(adapter);

            // List-level drag listener. It takes the hovered position from pos, which row
            // listeners set on entry, and scrolls when the hovered row is within one row of the
            // first or last visible position. For example, with rows 10 to 20 visible, hovering
            // row 19 scrolls toward 21.
            listExercisesListView.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View v, DragEvent event) {

                    if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
                        if (PositionOfDraggedItem == -1)
                            PositionOfDraggedItem = pos;

                        PositionOfItemDraggedOver = pos;

                        //Scroll the list when dragging near the edges of the visible range
                        int LastVisiblePosition = listExercisesListView.getLastVisiblePosition();
                        int FirstVisiblePosition = listExercisesListView.getFirstVisiblePosition();
                        if (PositionOfItemDraggedOver != -1 && PositionOfItemDraggedOver != PositionOfDraggedItem) {
                            if (PositionOfItemDraggedOver == LastVisiblePosition - 1 ||
                                    PositionOfItemDraggedOver == LastVisiblePosition ||
                                    PositionOfItemDraggedOver == LastVisiblePosition + 1)
                                listExercisesListView.smoothScrollToPosition(LastVisiblePosition + 1);
                            else if (PositionOfItemDraggedOver == FirstVisiblePosition - 1 ||
                                    PositionOfItemDraggedOver == FirstVisiblePosition + 1 ||
                                    PositionOfItemDraggedOver == FirstVisiblePosition)
                                listExercisesListView.smoothScrollToPosition(FirstVisiblePosition - 1);
                        }
                    }

                    // Returning true keeps the list receiving the rest of the drag's events.
                    return true;
                }
            });
        } else {
            adapter.items.clear();
            adapter.items.addAll(aux);
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * Offers the add and edit actions that fit the tapped row. The checks run in order, and later
     * ones override earlier ones: a top-level ghost allows everything, a phase ghost removes
     * create-phase, a set ghost leaves only exercise and group class, and phase and set rows add
     * their own edit and remove entries. For example, a ghost of a set inside a phase ends with
     * [add exercise, add group class].
     */
    private void exercisePopup(final TrainingPlanConfigSingleton.Item item, int position){

        final String create_fase = getString(R.string.create_fase);
        final String add_exercise = getString(R.string.add_exercise);
        final String add_set = getString(R.string.add_set);
        final String create_set = getString(R.string.create_set);
        final String edit_fase = getString(R.string.edit_fase_label);
        final String add_gc = getString(R.string.add_gc_label);
        final String remove_set = getString(R.string.remove_set);
        final String edit_set = getString(R.string.edit_set_label);
        final String remove_fase = getString(R.string.remove_fase_label);

        String[] options = {create_fase, add_exercise,
                add_gc ,
                add_set,create_set};
        if (item.idFase!=null){
            options = new String[]{add_exercise, add_gc , add_set, create_set};
        }
        if (item.idConjunto !=null){
            options = new String[]{add_exercise,add_gc};
        }
        if (item.tag.equals("fase")){
            options = new String[]{add_exercise, add_gc ,add_set, create_set, edit_fase, remove_fase};
        }
        if (item.tag.equals("set")){
            options = new String[]{add_exercise, add_gc, edit_set, remove_set};
        }
        final String[] finalOptions = options;
        AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this);
        builder.setTitle(R.string.VirtualGymCalendarActivity_9)
                .setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int which) {
                        // itemToEdit becomes the insertion target. For phase and set rows a ghost
                        // pointing inside them is used instead, so results are added into the
                        // phase or set rather than next to it.
                        itemToEdit = item;
                        if (item.tag.equals("fase")){
                            TrainingPlanConfigSingleton.Item newItem = new TrainingPlanConfigSingleton.Item(0,0, getString(R.string.add_element_label),"ghost");
                            newItem.idFase = item.id;
                            itemToEdit =newItem;
                        }
                        if (item.tag.equals("set")){
                            TrainingPlanConfigSingleton.Item newItem = new TrainingPlanConfigSingleton.Item(0,0, getString(R.string.add_element_label),"ghost");
                            newItem.idFase = item.idFase;
                            newItem.idConjunto = item.id;
                            itemToEdit =newItem;
                        }
                        // The choice is resolved by the option's label, because each row kind
                        // builds a different array.
                        String selectedOption = finalOptions[which];
                        if (selectedOption.equals(create_fase)){
                            // A new phase always goes to the top level of the current type, so no
                            // target is kept.
                            itemToEdit=null;
                            dialogCreateFase();
                        }else if (selectedOption.equals(add_exercise)){
                            Intent  intent= new Intent(getApplicationContext(), VirtualGymManageTrainPlanAddExerciseAtivity.class);
                            // Sets are hidden in the picker when the target is already inside a
                            // set, so sets are never nested in sets.
                            intent.putExtra("hideSets", item.idConjunto !=null|| item.tag.equals("set"));
                            startActivityForResult(intent, ConstantsNew.ADD_EXERCISE);
                        }else if (selectedOption.equals(add_gc)){
                            Intent  intent= new Intent(getApplicationContext(), VirtualGymManageTrainPlanAddExerciseAtivity.class);
                            intent.putExtra("hideSets", item.idConjunto !=null|| item.tag.equals("set"));
                            intent.putExtra("openGC",true);
                            startActivityForResult(intent, ConstantsNew.ADD_EXERCISE);
                        }else if (selectedOption.equals(add_set)){
                            Intent  intent= new Intent(getApplicationContext(), VirtualGymManageTrainPlanAddExerciseAtivity.class);
                            intent.putExtra("openSet",true);
                            startActivityForResult(intent, ConstantsNew.ADD_EXERCISE);
                        }else if (selectedOption.equals(edit_fase)){
                            // Editing targets the phase itself; its name is checked against the
                            // phase names of the current type.
                            itemToEdit=item;
                            ArrayList<String> namestoValidate = new ArrayList();
                            if (exercises.get(indexTiposPlanos)!=null) {
                                for(TrainingPlanConfigSingleton.Item item : exercises.get(indexTiposPlanos)){
                                    if (item.tag.equals("fase")) {
                                        namestoValidate.add(item.desc);
                                    }
                                }
                            }
                            Intent intent = new Intent(getApplicationContext(),VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                            intent.putExtra("type", 4);
                            intent.putExtra("name",item.desc);
                            intent.putExtra("objectives",item.objetives);
                            intent.putExtra("parameters",item.parameters);
                            intent.putExtra("namestoValidate",namestoValidate);
                            startActivityForResult(intent, ConstantsNew.EDIT_GENERAL_INFO);
                        }else if (selectedOption.equals(remove_fase) || selectedOption.equals(remove_set)){
                            // Clearing the target keeps a later result from being added into the
                            // removed phase or set.
                            itemToEdit=null;
                            deleteRow(item);
                        }else if (selectedOption.equals(create_set)){
                            // Type 8 makes onActivityResult create a set in the list that
                            // itemToEdit points at.
                            ArrayList<String> namestoValidate = new ArrayList();
                            Intent intent = new Intent(getApplicationContext(),VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                            intent.putExtra("type", 8);
                            intent.putExtra("name","");
                            intent.putExtra("objectives",new ArrayList());
                            intent.putExtra("parameters",new ArrayList());
                            intent.putExtra("exercises",new ArrayList<TrainingPlanConfigSingleton.Item>());
                            intent.putExtra("namestoValidate",namestoValidate);
                            startActivityForResult(intent, ConstantsNew.EDIT_GENERAL_INFO);
                        }else if (selectedOption.equals(edit_set)){
                            // Type 7 makes onActivityResult update this set in place, including
                            // its members.
                            itemToEdit=item;
                            ArrayList<String> namestoValidate = new ArrayList();
                            Intent intent = new Intent(getApplicationContext(),VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                            intent.putExtra("type", 7);
                            intent.putExtra("name",item.desc);
                            intent.putExtra("objectives",item.objetives);
                            intent.putExtra("parameters",item.parameters);
                            intent.putExtra("exercises",item.subItems);
                            intent.putExtra("nRondas",item.nRondas);
                            intent.putExtra("durRondas",item.durRondas);
                            intent.putExtra("intRondas",item.intRondas);
                            intent.putExtra("notasCliente",item.observacoes);
                            intent.putExtra("namestoValidate",namestoValidate);
                            startActivityForResult(intent, ConstantsNew.EDIT_GENERAL_INFO);
                        }
                    }
                });

        builder.create().show();
    }

    /**
     * Removes the item from whichever list holds it and redraws; if no list holds it, only the
     * redraw happens.
     */
    public void deleteRow(TrainingPlanConfigSingleton.Item item) {
        ArrayList array = getArrayOfItem(item);
        if (getArrayOfItem(item) != null) {
            array.remove(item);
        }
        changePlanType();
    }
    private void hideKeyboard() {
        try {
            // getCurrentFocus can be null when nothing has focus; the resulting exception is
            // caught and logged.
            InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            in.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers default phase names not yet used in the current type, ignoring case, followed by a
     * final "create" entry; picking a default adds it at once with no objectives or parameters.
     */
    private void dialogCreateFase() {
        ArrayList<String> namestoValidate = new ArrayList();
        if (exercises.get(indexTiposPlanos)!=null) {
            for(TrainingPlanConfigSingleton.Item item : exercises.get(indexTiposPlanos)){
                if (item.tag.equals("fase")) {
                    namestoValidate.add(item.desc.toUpperCase());
                }
            }
        }
        final ArrayList<String> fasesAux = new ArrayList();
        for (TrainingPlanConfigSingleton.Item fase : trainingPlanConfigSingleton.defaultPlanPhases) {
            if (!namestoValidate.contains(fase.desc.toUpperCase())){
                fasesAux.add(fase.desc);
            }
        }
        fasesAux.add(getString(R.string.create_fase_label));

        // Only the "create" entry is left: open the creation screen directly
        if (fasesAux.size() == 1)
        {
            Intent intent = new Intent(getApplicationContext(),VirtualGymManageTrainPlanGeneralInfoAtivity.class);
            intent.putExtra("type", 5);
            intent.putExtra("name","");
            intent.putExtra("objectives",new ArrayList());
            intent.putExtra("parameters",new ArrayList());
            intent.putExtra("namestoValidate",namestoValidate);
            startActivityForResult(intent, ConstantsNew.EDIT_GENERAL_INFO);
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this);
            builder.setTitle(R.string.add_fase_label_title)
                    .setItems(fasesAux.toArray(new CharSequence[fasesAux.size()]), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, final int which) {
                            if (which == fasesAux.size() - 1) {
                                Intent intent = new Intent(getApplicationContext(),VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                                intent.putExtra("type", 5);
                                intent.putExtra("name","");
                                intent.putExtra("objectives",new ArrayList());
                                intent.putExtra("parameters",new ArrayList());
                                intent.putExtra("namestoValidate",namestoValidate);
                                startActivityForResult(intent, ConstantsNew.EDIT_GENERAL_INFO);
                            } else {
                                exitDialogFlag = true;
                                // The phase is added to the current type and the rows redraw.
                                addFase(fasesAux.get(which),new ArrayList<Integer>(),new ArrayList<Integer>());
                            }
                        }
                    });

            builder.create().show();
        }
    }

    private void addFase(String desc,ArrayList<Integer> objetives,ArrayList<Integer> parameters) {
        addFase(null,desc,objetives, parameters);
    }

    private void addFase(Integer idFase,String desc,ArrayList<Integer> objetives,ArrayList<Integer> parameters) {
        addFase(idFase,desc,objetives, parameters,false);
    }

    /**
     * refresh selects the temporary structures; processJson passes its temp flag here. In either
     * case the phase goes into the list under indexTiposPlanos, so callers set that index first.
     */
    private void addFase(Integer idFase,String desc,ArrayList<Integer> objetives,ArrayList<Integer> parameters,Boolean refresh) {
        // New phases get temporary negative ids
        if (idFase==null) {
            idFase = lastAddedId--;
        }
        TrainingPlanConfigSingleton.Item item = new TrainingPlanConfigSingleton.Item(0, idFase, desc, "fase");
        item.objetives = objetives;
        item.parameters = parameters;
        item.subItems = new ArrayList();
        if (!refresh) {
            // A missing list is created so the phase always has a container.
            if (exercises.get(indexTiposPlanos) == null) {
                exercises.put(indexTiposPlanos, new ArrayList<TrainingPlanConfigSingleton.Item>());
            }

            exercises.get(indexTiposPlanos).add(item);
            // Only the real structures trigger a redraw; the temporary path is redrawn by
            // processJson.
            changePlanType();

        }else{
            if (exercisesTemp.get(indexTiposPlanos) == null) {
                exercisesTemp.put(indexTiposPlanos, new ArrayList<TrainingPlanConfigSingleton.Item>());
            }
            exercisesTemp.get(indexTiposPlanos).add(item);

        }
    }

    /**
     * Finds the list that holds item in the current type: first the top level, then any element's
     * subItems (phase children, set members, or an exercise's parameters and alternatives), then
     * sets nested in phases. Returns null when none holds it.
     */
    private ArrayList<TrainingPlanConfigSingleton.Item> getArrayOfItem(TrainingPlanConfigSingleton.Item item) {
        ArrayList<TrainingPlanConfigSingleton.Item> array = null;
        if (exercises.get(indexTiposPlanos).contains(item)){
            array = exercises.get(indexTiposPlanos);
        }
        if (array == null) {
            for (TrainingPlanConfigSingleton.Item itemSearch : exercises.get(indexTiposPlanos)) {
                if (itemSearch.subItems != null && itemSearch.subItems.contains(item)) {
                    array = itemSearch.subItems;
                    break;
                }
            }
        }
        if (array == null) {
            // Sets nested inside phases
            for (TrainingPlanConfigSingleton.Item itemSearch : exercises.get(indexTiposPlanos)) {
                if (itemSearch.tag.equals("fase") && itemSearch.subItems != null) {
                    for (TrainingPlanConfigSingleton.Item itemSearchSet : itemSearch.subItems) {
                        if (itemSearchSet.subItems != null && itemSearchSet.subItems.contains(item)) {
                            array = itemSearchSet.subItems;
                            break;
                        }
                    }
                }
            }
        }
        return array;
    }

    /**
     * Moves a dragged element in front of the element it was dropped on. A phase cannot be placed
     * inside a phase or a set, and a set cannot be placed inside a set; these cases show a toast
     * and change nothing.
     */
    private void changePosition(TrainingPlanConfigSingleton.Item itemFrom, TrainingPlanConfigSingleton.Item itemTo) {
        // Dropping a row on itself does nothing.
        if (itemFrom.equals(itemTo)) {
            return;
        }
        if (itemFrom.tag.equals("fase") && itemTo.idFase != null) {
            Toast.makeText(VirtualGymManageTrainPlanAtivity.this, R.string.message_frag_1, Toast.LENGTH_LONG).show();
            return;
        }
        if (itemFrom.tag.equals("fase") && itemTo.idConjunto != null) {
            Toast.makeText(VirtualGymManageTrainPlanAtivity.this, R.string.message_frag_2, Toast.LENGTH_LONG).show();
            return;
        }
        if (itemFrom.tag.equals("set") && itemTo.idConjunto != null) {
            Toast.makeText(VirtualGymManageTrainPlanAtivity.this, R.string.message_frag_3, Toast.LENGTH_LONG).show();
            return;
        }
        // Source list of the dragged element.
        ArrayList<TrainingPlanConfigSingleton.Item> array = getArrayOfItem(itemFrom);

        ArrayList<TrainingPlanConfigSingleton.Item> arrayNew = getArrayOfItem(itemTo);
        // Dropping on a placeholder row: resolve the list it stands for
        if (itemTo.tag.equals("ghost") && arrayNew == null) {
            // A top-level ghost stands for the type's own list.
            if (itemTo.idFase == null && itemTo.idConjunto==null) {
                arrayNew =  exercises.get(indexTiposPlanos);
            }else if (itemTo.idConjunto!=null) {
                // The set is looked up among the visible rows; its ghost exists only while it is
                // expanded, so the set row is in the list.
                for(TrainingPlanConfigSingleton.Item item : adapter.items) {
                    if (item.tag.equals("set") && item.id.equals(itemTo.idConjunto)) {
                        if (item.subItems == null) {
                            item.subItems = new ArrayList();
                        }
                        arrayNew = item.subItems;
                    }
                }
            }else if (itemTo.idFase!=null) {
                for(TrainingPlanConfigSingleton.Item item : adapter.items) {
                    if (item.tag.equals("fase") && item.id.equals(itemTo.idFase)) {
                        if (item.subItems == null) {
                            item.subItems = new ArrayList();
                        }
                        arrayNew = item.subItems;
                    }
                }
            }
        }
        if (array != null && arrayNew != null) {
            // The moved element takes the target's phase and set membership, and a moved set also
            // updates its members' phase id.
            itemFrom.idFase = itemTo.idFase;
            itemFrom.idConjunto = itemTo.idConjunto;
            if (itemFrom.tag.equals("set") && itemFrom.subItems!=null){
                for(TrainingPlanConfigSingleton.Item item  : itemFrom.subItems) {
                    item.idFase = itemTo.idFase;
                }
            }
            // Ghost rows are in no data list, so the index is -1; add(-1, x) throws
            // IndexOutOfBoundsException and the catch appends at the end.
            Integer indexAuxToInsert = arrayNew.indexOf(itemTo);
            int currentPositionOnArray = array.indexOf(itemFrom);
            // Dropping onto its own position changes nothing.
            if (array.equals(arrayNew) && indexAuxToInsert == currentPositionOnArray) {
                return;
            }
            // Removing from the same list shifts the target, so its index is looked up again. For
            // example, in [a,b,c,d], moving a onto c leaves c at 1 and gives [b,a,c,d].
            array.remove(itemFrom);
            if (array.equals(arrayNew)) {
                indexAuxToInsert = arrayNew.indexOf(itemTo);
            }
            try {
                arrayNew.add(indexAuxToInsert, itemFrom);
            } catch (Exception e) {
                arrayNew.add(itemFrom);
            }

            // A successful move marks the plan as changed and redraws the rows.
            exitDialogFlag = true;
            changePlanType();

        }



    }

    /**
     * Holds one row's views plus the last touch point inside the row, which the drag shadow uses
     * as its anchor.
     */
    public static class ViewHolder {
        public TrainingPlanConfigSingleton.Item item;
        /**
         * Written by CustomAdapter.onTouch on every touch of the row.
         */
        public float lastTouchedX,lastTouchedY;

        CheckBox checkboxExercise;
        View separator1,separator2;
        TextView textViewNome,textViewInfo, textViewObs;
        public ImageView itemImageViewExercise;
        ImageButton imageViewColapse,imageViewOptions,imageViewAddElement,imageViewNotas,imageViewEditExercise,imageViewDeleteExercise;

        LinearLayout linearLayoutRetracted,linearLayoutExpandaded;

        public void setItem(TrainingPlanConfigSingleton.Item item) {
            this.item = item;
        }

        public ViewHolder(View view) {
            checkboxExercise = (CheckBox) view.findViewById(R.id.checkboxExercise);
            separator1=(View) view.findViewById(R.id.separator1);
            separator2=(View) view.findViewById(R.id.separator2);

            textViewNome = (TextView) view.findViewById(R.id.textViewNome);
            textViewInfo = (TextView) view.findViewById(R.id.textViewInfo);
            textViewObs = (TextView) view.findViewById(R.id.textViewObs);
            imageViewEditExercise = (ImageButton) view.findViewById(R.id.imageViewEditExercise);
            imageViewDeleteExercise = (ImageButton) view.findViewById(R.id.imageViewDeleteExercise);

            itemImageViewExercise = (ImageView) view.findViewById(R.id.itemImageViewExercise);

            imageViewNotas = (ImageButton) view.findViewById(R.id.imageViewNotas);

            imageViewColapse = (ImageButton) view.findViewById(R.id.imageViewColapse);
            imageViewAddElement = (ImageButton) view.findViewById(R.id.imageViewAddElement);
            imageViewOptions = (ImageButton) view.findViewById(R.id.imageViewOptions);

            linearLayoutRetracted= (LinearLayout) view.findViewById(R.id.linearLayoutRetracted);
            linearLayoutExpandaded= (LinearLayout) view.findViewById(R.id.linearLayoutExpandaded);



        }
    }


    /**
     * Rebuilds the plan from a getTrainingPlan response in passes: types; phases, added to their
     * type by name; top-level elements placed by ordemFase; elements of phases, appended in
     * response order; and finally alternatives, attached to their parent through elementId.
     * myIsTemp selects the temporary structures, which the merge dialog uses.
     */
    private void processJson(JSONObject myJson, Boolean myIsTemp) throws JSONException {
        ArrayList<TrainingPlanConfigSingleton.Item> tempPlans;
        HashMap<Integer,ArrayList<TrainingPlanConfigSingleton.Item>> tempPlansExercises;
        if(myIsTemp==true){
            tempPlans=tiposPlanosTemp;
            tempPlansExercises=exercisesTemp;
        }
        else{
            tempPlans=tiposPlanos;
            tempPlansExercises=exercises;
        }

        // The target structures are cleared first, so the response fully replaces them.
        tempPlans.clear();
        tempPlansExercises.clear();

        JSONArray planAlternatives= myJson.getJSONArray("getPlanAlternatives");
        JSONObject planAlternative;
        JSONObject planAlternativeGlobalParameters;
        JSONArray globalArrayParameters;
        JSONArray globalArrayObjetives;

        // Types keep their server ids. On the real path each addType also redraws, with the last
        // type current until the end of this method.
        for(int i = 0; i < planAlternatives.length(); i++){
            planAlternative=planAlternatives.getJSONObject(i);
            planAlternativeGlobalParameters=planAlternative.getJSONObject("alternativeGlobalParameters");

            globalArrayObjetives=planAlternativeGlobalParameters.getJSONArray("objetives");
            ArrayList<Integer> globalPlanObjetivos = new ArrayList<>();
            int objetivo;
            for(int k = 0; k <globalArrayObjetives.length(); k++){
                objetivo=globalArrayObjetives.getInt(k);
                globalPlanObjetivos.add(objetivo);
            }

            globalArrayParameters=planAlternativeGlobalParameters.getJSONArray("globalParameters");
            ArrayList<Integer> globalPlanParameters = new ArrayList<>();
            int param;
            for(int k = 0; k<globalArrayParameters.length(); k++){
                param=globalArrayParameters.getInt(k);
                globalPlanParameters.add(param);
            }
            int idPlano=planAlternative.getInt("idAlternativasPlanoTreino");
            String desc=planAlternative.getString("descricaoAlternativa");

            addType(idPlano,desc,globalPlanObjetivos,globalPlanParameters,myIsTemp);
        }


        JSONArray planPhases= myJson.getJSONArray("getPlanPhases");
        JSONObject planPhase;
        JSONObject planPhaseGlobalParameters ;
        JSONArray globalArrayParametersPhase;
        JSONArray globalArrayObjetivesPhase;

        for(int i = 0; i < planPhases.length(); i++){
            planPhase=planPhases.getJSONObject(i);

            int pos=0;
            // pos becomes the index of the first type whose description matches exactly, including
            // case.
            for (TrainingPlanConfigSingleton.Item planType:tempPlans) {
                if(planType.desc.equals(planPhase.getString("descricaoAlternativa"))){
                    break;
                }
                pos++;
            }
            planPhaseGlobalParameters=planPhase.getJSONObject("phaseGlobalParameters");

            globalArrayObjetivesPhase=planPhaseGlobalParameters.getJSONArray("objetives");
            ArrayList<Integer> globalPlanObjetivosPhase = new ArrayList<>();
            int objetivo;
            for(int k = 0; k <globalArrayObjetivesPhase.length(); k++){
                objetivo=globalArrayObjetivesPhase.getInt(k);
                globalPlanObjetivosPhase.add(objetivo);
            }

            globalArrayParametersPhase=planPhaseGlobalParameters.getJSONArray("globalParameters");
            ArrayList<Integer> globalPlanParametersPhase = new ArrayList<>();
            int param;
            for(int k = 0; k<globalArrayParametersPhase.length(); k++){
                param=globalArrayParametersPhase.getInt(k);
                globalPlanParametersPhase.add(param);
            }
            // addFase adds into the list under indexTiposPlanos, so the index is pointed at the
            // phase's type first.
            indexTiposPlanos=pos;

            int idPlanFase=planPhase.getInt("idFasesPlanoTreino");
            String desc=planPhase.getString("descricaoFase");

            addFase(idPlanFase,desc,globalPlanObjetivosPhase,globalPlanParametersPhase,myIsTemp);
        }

//id Plano, desc, ordem fase
        JSONArray planElements= myJson.getJSONArray("getPlanElements");

        JSONObject planElement;
        // First pass: top-level exercises with no parent, sets and group classes. Phase members
        // and alternatives are skipped here. "null" is compared as text because getString returns
        // "null" for a JSON null.
        for(int i = 0; i<planElements.length(); i++){
            planElement=planElements.getJSONObject(i);

            int pos=0;

            for (TrainingPlanConfigSingleton.Item planType:tempPlans) {
                if(planType.desc.equals(planElement.getString("descricaoAlternativa"))){
                    break;
                }
                pos++;
            }

            JSONArray arrayPais;
            arrayPais= new JSONArray();

            // Without pais the element has no parent, which is what separates plain exercises from
            // alternatives.
            if(planElement.has("pais")==true){
                arrayPais=planElement.getJSONArray("pais");
            }


            // ordemFase is 1-based and becomes a 0-based insert index, floored at 0. For example,
            // with 2 phases already in the list, ordemFase 1 inserts at 0, in front of the phases,
            // while 5 appends.
            int ordemFase= planElement.getInt("ordemFase")-1;
            if(ordemFase<0){
                ordemFase=0;
            }

            if(ordemFase>tempPlansExercises.get(pos).size()-1){//ordem fora da lista: adiciona no fim

                //é um exercicio, ou grupo ou set
                //exercicios com pais ficam para o ultimo ciclo
                if(planElement.getString("elementTag").equals("exercise") && planElement.getString("descricaoFase").equals("null") && arrayPais.length()==0){

                    tempPlansExercises.get(pos).add(getExerciseFromJSON(planElement));
                }
                else if(planElement.getString("elementTag").equals("set") && planElement.getString("descricaoFase").equals("null") ){

                    tempPlansExercises.get(pos).add(getSetFromJSON(planElement));
                }
                else if(planElement.getString("elementTag").equals("groupClass") && planElement.getString("descricaoFase").equals("null") ){

                    tempPlansExercises.get(pos).add(getGCFromJSON(planElement));
                }


            }else{

                if(planElement.getString("elementTag").equals("exercise") && planElement.getString("descricaoFase").equals("null") && arrayPais.length()==0){

                    tempPlansExercises.get(pos).add(ordemFase,getExerciseFromJSON(planElement));
                }
                else if(planElement.getString("elementTag").equals("set") && planElement.getString("descricaoFase").equals("null")  ){

                    tempPlansExercises.get(pos).add(ordemFase,getSetFromJSON(planElement));
                }
                else if(planElement.getString("elementTag").equals("groupClass") && planElement.getString("descricaoFase").equals("null")  ){

                    tempPlansExercises.get(pos).add(ordemFase,getGCFromJSON(planElement));
                }

            }
        }

        //elementos que pertencem a uma fase
        for(int i = 0; i<planElements.length(); i++){
            planElement=planElements.getJSONObject(i);
            if(planElement.getString("descricaoFase").equals("null")==false){
                //nestase caso vou ter de meter na fase certa

                int pos=0;
                for (TrainingPlanConfigSingleton.Item planType:tempPlans) {
                    if(planType.desc.equals(planElement.getString("descricaoAlternativa"))){
                        break;
                    }
                    pos++;
                }
                TrainingPlanConfigSingleton.Item fase=null;
                for (TrainingPlanConfigSingleton.Item elemento:tempPlansExercises.get(pos)) {

                    if(elemento.tag.equals("fase") && elemento.desc.equals(planElement.getString("descricaoFase"))){
                        fase=elemento;
                        break;
                    }
                }
                if(fase!=null){
                    // A phase without a child list gets one here, so it can receive members.
                    if(fase.subItems==null){
                        fase.subItems = new ArrayList<>();

                    }
                    if(planElement.getString("elementTag").equals("exercise")){
                        TrainingPlanConfigSingleton.Item exercise=getExerciseFromJSON(planElement);
                        exercise.idFase=fase.id;
                        fase.subItems.add(exercise);
                    }
                    else if(planElement.getString("elementTag").equals("set")){
                        TrainingPlanConfigSingleton.Item set=getSetFromJSON(planElement);
                        set.idFase=fase.id;
                        // A set's members also take the phase id, so the adapter and later moves
                        // treat them as part of the phase.
                        if(set.subItems!=null){
                            for(TrainingPlanConfigSingleton.Item exercise: set.subItems){
                                exercise.idFase=fase.id;
                            }
                        }
                        fase.subItems.add(set);
                    }
                    else if(planElement.getString("elementTag").equals("groupClass")){
                        TrainingPlanConfigSingleton.Item groupClassCompoundSet=getGCFromJSON(planElement);
                        groupClassCompoundSet.idFase=fase.id;
                        fase.subItems.add(groupClassCompoundSet);
                    }
                }
            }
        }

        //agora os exercise eqiv
        for(int i = 0; i<planElements.length(); i++){
            planElement=planElements.getJSONObject(i);

            // Third pass: an exercise with no phase and a parent is an alternative. It is attached
            // to the top-level element, or the direct phase child, whose elementId equals the
            // first parent id; set members are not searched.
            int pos=0;

            for (TrainingPlanConfigSingleton.Item planType:tempPlans) {
                if(planType.desc.equals(planElement.getString("descricaoAlternativa"))){
                    break;
                }
                pos++;
            }

            JSONArray arrayPais;
            arrayPais= new JSONArray();

            if(planElement.has("pais")==true){
                arrayPais=planElement.getJSONArray("pais");
            }

            if(planElement.getString("elementTag").equals("exercise") && planElement.getString("descricaoFase").equals("null") && arrayPais.length()>0 ){


                TrainingPlanConfigSingleton.Item exercise=getExerciseFromJSON(planElement);
                // The tag marks it as an alternative, so the adapter, the counter and save treat
                // it differently from a parameter or a plain exercise.
                exercise.tag="exerciseEq";
                for (TrainingPlanConfigSingleton.Item elemento:tempPlansExercises.get(pos)){
                    if (elemento.elementId!=null && elemento.elementId.equals(arrayPais.getInt(0))){
                        if(elemento.subItems==null){
                            elemento.subItems = new ArrayList<>();

                        }
                        elemento.subItems.add(exercise);

                    }
                    else{
                        if(elemento.tag.equals("fase")){
                            for (TrainingPlanConfigSingleton.Item elemento2:elemento.subItems) {
                                if (elemento2.elementId!=null && elemento2.elementId.equals(arrayPais.getInt(0))){
                                    if(elemento2.subItems==null){
                                        elemento2.subItems = new ArrayList<>();

                                    }
                                    elemento2.subItems.add(exercise);

                                }
                            }
                        }
                    }
                }
            }
        }


        // Temporary path: only redraws the current plan, because changePlanType reads tiposPlanos,
        // not the temporary copy.
        if(myIsTemp==true){
            indexTiposPlanos=0;
            changePlanType();
        }
        else{
            // Real path: wires the layout, then shows the first type that has elements, falling
            // back to type 0. For example, with type A empty and type B holding 3 elements, B is
            // shown. Each type has a list here because addType created one.
            setInitalLayout();

            indexTiposPlanos=0;
            for(int i = 0; i<tiposPlanos.size(); i++){//escolher o primeiro que tenha elementos
                if(exercises.get(i).size()>0){
                    indexTiposPlanos=i;
                    break;
                }
            }

            changePlanType();
        }


    }




    /**
     * Draws the flattened rows, lets rows be dragged and dropped onto each other, and records
     * touch points for the drag shadow. items is the list it shows; setAdapter refills it in
     * place.
     */
    public class CustomAdapter extends BaseAdapter implements View.OnTouchListener{
        ArrayList<TrainingPlanConfigSingleton.Item> items ;

        /**
         * Formats a date as the full weekday name in the default locale, for group class rows.
         */
        SimpleDateFormat format = new SimpleDateFormat("EEEE");

        private int lastPosition,firstPosition;
        /**
         * Position of the last row a drag entered.
         */
        private int prevPosition;


        public CustomAdapter(ArrayList<TrainingPlanConfigSingleton.Item> items) {
            super();
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public TrainingPlanConfigSingleton.Item getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            // Rows are recycled, so every visual property below is set on each call, whatever the
            // row showed before.
            final TrainingPlanConfigSingleton.Item item = items.get(position);

            View retval = convertView;
            ViewHolder viewHolder = null;
            if(convertView == null){
                retval = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_training_plan_row, parent, false);

                // The touch listener records where the finger is, so a later long click can anchor
                // the drag shadow there.
                retval.setOnTouchListener(this);
                viewHolder = new ViewHolder(retval);
                viewHolder.setItem(item);
                retval.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) retval.getTag();
            }

            // separator1 marks rows inside a phase; separator2 marks set members and alternatives.
            viewHolder.separator1.setVisibility(item.idFase == null ? View.GONE : View.VISIBLE);
            viewHolder.separator2.setVisibility(item.idConjunto == null && !item.tag.equals("exerciseEq") ? View.GONE : View.VISIBLE);

            final View rowView1 = retval;

            // Alternative rows cannot be drop targets; the listener is cleared because recycled
            // rows may carry one.
            if(item.tag.equals("exerciseEq")){
                rowView1.setOnDragListener(null);
            }else{
                rowView1.setOnDragListener(new View.OnDragListener() {

                    @Override
                    public boolean onDrag(View v, DragEvent event) {

                        int action = event.getAction();
                        ListView list = (ListView) v.getRootView().findViewById(R.id.listExercisesListView);


                        switch (action) {
                            case DragEvent.ACTION_DRAG_ENTERED: {
                                // Stores the entered row's position in pos for the list listener's
                                // auto-scroll, and draws a top line as the insert marker.
                                prevPosition = list.getPositionForView(v);

                                v.setBackgroundResource(R.drawable.line_top);
                                pos = list.getPositionForView(v);

                                break;
                            }
                            case DragEvent.ACTION_DROP: {
                                // Dropped, move the dragged item to this row's position
                                changePosition(items.get(initialPositon), items.get(list.getPositionForView(v)));
                                v.setBackgroundResource(android.R.color.transparent);

                            }
                            break;
                            // Leaving a row removes its insert marker.
                            case DragEvent.ACTION_DRAG_EXITED:
                                v.setBackgroundResource(android.R.color.transparent);

                                break;
                            case DragEvent.ACTION_DRAG_LOCATION:
                                break;
                            case DragEvent.ACTION_DRAG_STARTED:
                                break;
                            case DragEvent.ACTION_DRAG_ENDED:
                                break;
                        }
                        return true;
                    }
                });
            }

            // Ghost rows show only an italic add label and an add button; any tap opens
            // exercisePopup with the ghost's phase and set ids.
            if(item.tag.equals("ghost")){

                viewHolder.textViewNome.setTypeface(null, Typeface.ITALIC);
                viewHolder.linearLayoutRetracted.setVisibility(View.VISIBLE);
                viewHolder.linearLayoutExpandaded.setVisibility(View.GONE);
                viewHolder.textViewInfo.setVisibility(View.GONE);
                viewHolder.textViewObs.setVisibility(View.GONE);
                ((View)viewHolder.itemImageViewExercise.getParent()).setVisibility(View.GONE);
                viewHolder.imageViewColapse.setVisibility(View.GONE);
                viewHolder.checkboxExercise.setVisibility(View.GONE);
                viewHolder.imageViewAddElement.setVisibility(View.VISIBLE);
                viewHolder.itemImageViewExercise.setVisibility(View.INVISIBLE);
                viewHolder.imageViewOptions.setVisibility(View.INVISIBLE);


                viewHolder.textViewNome.setText(item.desc);

                View.OnClickListener listener = new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        exercisePopup(item, position);
                    }
                };
                viewHolder.imageViewAddElement.setOnClickListener(listener);
                rowView1.setOnClickListener(listener);
                // Recycled rows may still carry the drag listener of a real row, so long clicks
                // are cleared here.
                rowView1.setOnLongClickListener(null);
                viewHolder.itemImageViewExercise.setOnLongClickListener(null);
                viewHolder.imageViewColapse.setOnLongClickListener(null);

            }else {
                viewHolder.textViewNome.setTypeface(null, Typeface.BOLD);

                ((View)viewHolder.itemImageViewExercise.getParent()).setVisibility(View.VISIBLE);
                ((View) viewHolder.imageViewColapse).setVisibility(multipleSelection && item.tag.equals("exercise") ? View.GONE : View.VISIBLE);
                ((View) viewHolder.checkboxExercise).setVisibility(multipleSelection && item.tag.equals("exercise") ? View.VISIBLE : View.GONE);
                ((View) viewHolder.imageViewAddElement).setVisibility(View.GONE);
                ((View) viewHolder.itemImageViewExercise).setVisibility(View.VISIBLE);
                ((View) viewHolder.imageViewOptions).setVisibility(View.VISIBLE);

                if(item.tag.equals("exercise")){
                    // The old listener is detached before the stored state is restored, so a
                    // recycled row does not write this state into the item it showed before.
                    viewHolder.checkboxExercise.setOnCheckedChangeListener(null);
                    viewHolder.checkboxExercise.setChecked(item.addParametersToMultipleChange);
                    viewHolder.checkboxExercise.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            // Marks the exercise for the edit-parameters link in multiple
                            // selection.
                            item.addParametersToMultipleChange = b;
                        }
                    });
                }
                viewHolder.textViewNome.setText(item.desc);

                if (item.tag.equals("exercise") || item.tag.equals("groupclasses") || item.tag.equals("exerciseEq")) {

                    // Exercise, group class and alternative rows show details only when expanded
                    // and not in multiple selection.
                    if (item.isColapsed() || multipleSelection) {    // retracted

                        ((View) viewHolder.linearLayoutRetracted).setVisibility(View.VISIBLE);
                        ((View) viewHolder.linearLayoutExpandaded).setVisibility(View.GONE);
                        ((TextView) viewHolder.textViewInfo).setVisibility(View.GONE);
                        ((TextView) viewHolder.textViewObs).setVisibility(View.GONE);
                        viewHolder.imageViewColapse.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow_right));

                    } else {   // details shown

                        ((View) viewHolder.linearLayoutRetracted).setVisibility(View.VISIBLE);
                        ((View) viewHolder.linearLayoutExpandaded).setVisibility(View.GONE);
                        ((TextView) viewHolder.textViewInfo).setVisibility(View.VISIBLE);
                        ((TextView) viewHolder.textViewObs).setVisibility(View.VISIBLE);
                        viewHolder.imageViewColapse.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow_down));

                    }
                } else {

                    ((View) viewHolder.linearLayoutRetracted).setVisibility(View.VISIBLE);
                    ((View) viewHolder.linearLayoutExpandaded).setVisibility(View.GONE);
                    ((TextView) viewHolder.textViewInfo).setVisibility(View.GONE);
                    ((TextView) viewHolder.textViewObs).setVisibility(View.GONE);
                    viewHolder.imageViewColapse.setImageDrawable(item.isColapsed() ? getResources().getDrawable(R.drawable.icon_arrow_right) : getResources().getDrawable(R.drawable.icon_arrow_down));

                }
                // Toggles the row. Expanding an exercise or group class first collapses every
                // other visible exercise and group class row, so one at most stays open; the rows
                // are then rebuilt.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        boolean newStatus = !item.isColapsed();
                        if(item.tag.equals("exercise") || item.tag.equals("groupclasses")){
                            for(TrainingPlanConfigSingleton.Item ex : items){
                                if(ex.tag.equals("exercise") || ex.tag.equals("groupclasses")){
                                    ex.setColapsed(true);
                                }
                            }
                        }
                        item.setColapsed(newStatus);
                        changePlanType();

                    }
                };

                rowView1.setOnClickListener(listener);
                viewHolder.imageViewColapse.setOnClickListener(listener);


                // The image URL is the base exercise URL plus the stored path; without a path only
                // the base URL is loaded.
                String urlFinal = ConstantsNew.IMAGE_EXERCISES_URL;
                if(item.otherParams.containsKey("s3Filepath")){
                    urlFinal +=  item.otherParams.get("s3Filepath");
                }
                // Fallback image by main category: 2, 3 and 4 have their own image, and any other
                // value uses the functional one.
                int errorResource = R.drawable.no_funcional;
                if(item.idMainCategory == 2){
                    errorResource = R.drawable.no_cardio;
                } else if(item.idMainCategory == 3){
                    errorResource = R.drawable.no_musculacao;
                } else if(item.idMainCategory == 4){
                    errorResource = R.drawable.no_alongamento;
                }

                if(item.tag.equals("fase")){
                    // The tag is reset to "", so if this view is recycled for an exercise, the URL
                    // check below loads the image again.
                    viewHolder.itemImageViewExercise.setTag("");
                    viewHolder.itemImageViewExercise.setPadding(0, LayoutUtilities.dp2px(getApplicationContext(), 12), 0, LayoutUtilities.dp2px(getApplicationContext(), 12));
                    viewHolder.itemImageViewExercise.setImageResource(R.drawable.fase_presc);
                }
                else if(item.tag.equals("set")){
                    viewHolder.itemImageViewExercise.setTag("");
                    viewHolder.itemImageViewExercise.setPadding(0, LayoutUtilities.dp2px(getApplicationContext(), 12), 0, LayoutUtilities.dp2px(getApplicationContext(), 12));
                    viewHolder.itemImageViewExercise.setImageResource(R.drawable.conjunto);
                } else if(item.tag.equals("groupclasses")){
                    viewHolder.itemImageViewExercise.setTag("");
                    viewHolder.itemImageViewExercise.setPadding(0, LayoutUtilities.dp2px(getApplicationContext(), 12), 0, LayoutUtilities.dp2px(getApplicationContext(), 12));
                    viewHolder.itemImageViewExercise.setImageResource(R.drawable.groupclassiconfray);
                } else {

                    viewHolder.itemImageViewExercise.setPadding(0, 0, 0, 0);

                    // The image is loaded only when the view's tag differs from the URL, so
                    // rebinding the same row does not reload it; it is resized to 50 dp square and
                    // bypasses the memory cache.
                    if((viewHolder.itemImageViewExercise.getTag() == null || !viewHolder.itemImageViewExercise.getTag().equals(urlFinal))){
                        try {
                            Picasso.get().load(urlFinal).error(errorResource).memoryPolicy(MemoryPolicy.NO_CACHE).resize(LayoutUtilities.dp2px(getApplicationContext(), 50), LayoutUtilities.dp2px(getApplicationContext(), 50)).into(viewHolder.itemImageViewExercise);
                        }catch (Exception ex){}
                    }

                    viewHolder.itemImageViewExercise.setTag(urlFinal);
                }

                // A long click records the dragged position and starts a system drag whose shadow
                // is anchored at the last touch point, rounded to whole pixels with + .5f.
                View.OnLongClickListener l2 = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        initialPositon = position;
                        PositionOfDraggedItem = position;

                        ViewHolder viewHolder = (ViewHolder) rowView1.getTag();
                        final int touchedX = (int) (viewHolder.lastTouchedX + .5f);
                        final int touchedY = (int) (viewHolder.lastTouchedY + .5f);

                        try {
                            // No clip data is attached; the row view is passed as the local state,
                            // and any exception from starting the drag is ignored.
                            rowView1.startDrag(null, new View.DragShadowBuilder(rowView1) {

                                @Override
                                public void onProvideShadowMetrics(Point shadowSize, Point touchPoint) {
                                    super.onProvideShadowMetrics(shadowSize, touchPoint);

                                    touchPoint.x = touchedX;
                                    touchPoint.y = touchedY;
                                }

                                @Override
                                public void onDrawShadow(Canvas canvas) {
                                    super.onDrawShadow(canvas);
                                }
                            }, rowView1, 0);
                        } catch (Exception ex) {

                        }
                        return true;
                    }
                };
                //no dragging for equivalent exercises
                if (item.tag.equals("exerciseEq")) {
                    rowView1.setOnLongClickListener(null);
                    viewHolder.itemImageViewExercise.setOnLongClickListener(null);
                    viewHolder.imageViewColapse.setOnLongClickListener(null);
                } else {
                    rowView1.setOnLongClickListener(l2);
                    viewHolder.itemImageViewExercise.setOnLongClickListener(l2);
                    viewHolder.imageViewColapse.setOnLongClickListener(l2);
                }

                // Info text lists the flagged prescription parameters with their values, the names
                // of the selected materials and, for group classes, the weekday and time, one per
                // bullet.
                StringBuilder stringBuilder = new StringBuilder("");

                if(item.subItems != null) {
                    if (item.tag.equals("exercise")) {
                        for (TrainingPlanConfigSingleton.Item i2 : item.subItems) {
                            // Alternatives share subItems with the parameters and are left out by
                            // tag.
                            if (i2.addParameter && !i2.tag.equals("exerciseEq")) {
                                stringBuilder.append("•   ");
                                stringBuilder.append(i2.desc);
                                stringBuilder.append(": ");
                                stringBuilder.append(i2.result);
                                stringBuilder.append("\n");
                            }
                        }
                    }
                }

                TrainingPlanConfigSingleton configSingleton = TrainingPlanConfigSingleton.getSingletonInstance();
                if(item.materials.size() > 0) {
                    stringBuilder.append("•   ");stringBuilder.append(getString(R.string.materials_label));stringBuilder.append(": ");
                    // Materials are listed in the order of the configured materials, each followed
                    // by "; ", whatever order item.materials has.
                    for(TrainingPlanConfigSingleton.Item material : configSingleton.trainingMaterials){
                        if(item.materials.contains(material.id)) stringBuilder.append(material.desc).append("; ");
                    }
                }
                if(item.tag.equals("groupclasses") && item.otherParams.size() > 0) {
                    if (item.otherParams.containsKey("dia_semana")) {
                        try {
                            Calendar calendar = Calendar.getInstance();
                            // dia_semana plus 2 gives the Calendar weekday, where SUNDAY is 1 and
                            // MONDAY is 2, so "0" shows Monday and "4" shows Friday. Text that is
                            // not a number is skipped by the catch.
                            calendar.set(Calendar.DAY_OF_WEEK, Integer.parseInt(item.otherParams.get("dia_semana")) + 2);
                            stringBuilder.append("•   ");stringBuilder.append(getString(R.string.day_of_week));stringBuilder.append(": ");
                            stringBuilder.append(format.format(calendar.getTime())).append("\n");
                        }catch (Exception ex){}
                    }
                    if (item.otherParams.containsKey("hora")) {
                        stringBuilder.append("•   ");stringBuilder.append(getString(R.string.times_label));stringBuilder.append(": ");
                        stringBuilder.append(item.otherParams.get("hora")).append("\n");
                    }
                }
                viewHolder.textViewInfo.setText(stringBuilder.toString());

                // Notes are shown through the obs_formatted template; an empty value shows the
                // italic no-notes label.
                if (item.observacoes != null && !item.observacoes.equals("")) {
                    viewHolder.textViewObs.setText(String.format(getString(R.string.obs_formated), item.observacoes));
                    viewHolder.textViewObs.setTypeface(null, Typeface.NORMAL);
                } else {
                    viewHolder.textViewObs.setText(R.string.no_obs_label);
                    viewHolder.textViewObs.setTypeface(null, Typeface.ITALIC);
                }
                // Alternatives never show notes; other rows keep the visibility set by the expand
                // logic above.
                viewHolder.textViewObs.setVisibility(item.tag.equals("exerciseEq") ? View.GONE : viewHolder.textViewObs.getVisibility());

                viewHolder.imageViewNotas.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showTextDialogNotes(item);
                    }
                });

                viewHolder.imageViewDeleteExercise.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteRow(item);
                    }
                });
                // Group classes have no values screen, so the edit button is hidden for them.
                viewHolder.imageViewEditExercise.setVisibility(item.tag.equals("groupclasses") ? View.GONE : View.VISIBLE);
                viewHolder.imageViewEditExercise.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editExercise(item);
                    }
                });

                // Leaf rows get a popup menu of actions; phase and set rows open exercisePopup
                // instead.
                if (item.tag.equals("exercise") || item.tag.equals("groupclasses") || item.tag.equals("exerciseEq")) {
                    final ViewHolder vh = viewHolder;
                    viewHolder.imageViewOptions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PopupMenu popup = new PopupMenu(VirtualGymManageTrainPlanAtivity.this, vh.imageViewOptions);
                            //inflating menu from xml resource
                            popup.getMenuInflater().inflate(R.menu.options_plan_menu, popup.getMenu());
                            // Edit is hidden for group classes; change and replicate are only for
                            // exercises; adding alternatives is only for exercises outside a set;
                            // notes are hidden for alternatives.
                            popup.getMenu().findItem(R.id.itemEdit).setVisible(!item.tag.equals("groupclasses"));
                            popup.getMenu().findItem(R.id.itemChangeExe).setVisible(!item.tag.equals("groupclasses") && !item.tag.equals("exerciseEq"));
                            popup.getMenu().findItem(R.id.itemRepExe).setVisible(!item.tag.equals("groupclasses") && !item.tag.equals("exerciseEq"));
                            popup.getMenu().findItem(R.id.itemAddEq).setVisible(!item.tag.equals("groupclasses") && !item.tag.equals("exerciseEq") && item.idConjunto == null);
                            popup.getMenu().findItem(R.id.itemObs).setVisible(!item.tag.equals("exerciseEq"));
                            popup.getMenu().findItem(R.id.itemDelete).setTitle(item.tag.equals("groupclasses") ? getString(R.string.label_delete_gc) : getString(R.string.label_delete_exe));
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item2) {

                                    if (item2.getItemId() == R.id.itemDelete) {
                                        deleteRow(item);
                                    } else if (item2.getItemId() == R.id.itemEdit) {
                                        // editExercise also sets itemToEdit, so onActivityResult
                                        // updates this item.
                                        itemToEdit = item;
                                        editExercise(item);
                                    } else if (item2.getItemId() == R.id.itemObs) {
                                        showTextDialogNotes(item);
                                    }else if (item2.getItemId() == R.id.itemChangeExe) {
                                        // With itemToChange set and the other targets cleared, the
                                        // single pick replaces this exercise in onActivityResult.
                                        itemToChange = item;
                                        itemToEdit = null;
                                        Intent intent = new Intent(getApplicationContext(), VirtualGymManageTrainPlanAddExerciseAtivity.class);
                                        intent.putExtra("hideSets", true);
                                        intent.putExtra("hideGC", true);
                                        intent.putExtra("idMainCategory", item.idMainCategory);
                                        intent.putExtra("fk_idExercicios", item.id);
                                        intent.putExtra("singleSelection", true);
                                        startActivityForResult(intent, ConstantsNew.ADD_EXERCISE);
                                    } else if (item2.getItemId() == R.id.itemAddEq) {
                                        // The other targets are cleared so onActivityResult
                                        // reaches the alternatives branch.
                                        itemToAddAlternatives = item;
                                        itemToChange = null;
                                        itemToEdit = null;
                                        Intent intent = new Intent(getApplicationContext(), VirtualGymManageTrainPlanAddExerciseAtivity.class);
                                        intent.putExtra("hideSets", true);
                                        intent.putExtra("hideGC", true);
                                        intent.putExtra("idMainCategory", item.idMainCategory);
                                        intent.putExtra("fk_idExercicios", item.id);
                                        startActivityForResult(intent, ConstantsNew.ADD_EXERCISE);
                                    }else if (item2.getItemId() == R.id.itemRepExe) {

                                        // The copy gets its own temporary elementId, so it is
                                        // saved as a separate element with its own alternatives
                                        // link, and it is appended at the end of the same list.
                                        TrainingPlanConfigSingleton.Item exe = item.clone();
                                        exe.elementId = VirtualGymManageTrainPlanAtivity.lastAddedId--;
                                        if(getArrayOfItem(item) != null){
                                            getArrayOfItem(item).add(exe);
                                        }
                                        changePlanType();
                                    }

                                    return true;
                                }
                            });

                            popup.show();//showing popup menu
                        }
                    });
                } else {
                    // Phase and set rows share the add and edit menu used by ghost rows.
                    viewHolder.imageViewOptions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            exercisePopup(item, position);
                        }
                    });
                }
            }

            return retval;
        }
        /**
         * Opens the values screen for one item; its result is applied to this item under
         * EDIT_VALUES. Alternatives are sent an empty parameter list, so they are edited without
         * prescriptions.
         */
        private void editExercise(TrainingPlanConfigSingleton.Item item){

            itemToEdit = item;
            Intent intent = new Intent(getApplicationContext(), VirtualGymManageExercisesValuesActivity.class);
            intent.putExtra("hideFase", true);
            intent.putExtra("observacoes", item.observacoes);
            if(item.tag.equals("exerciseEq")){
                intent.putExtra("prescriptionParameters", new ArrayList<TrainingPlanConfigSingleton.Item>());
            }else {
                intent.putExtra("prescriptionParameters", item.subItems);
            }
            intent.putExtra("idMainCategory", item.idMainCategory);
            intent.putExtra("materials", item.materials);
            intent.putExtra("id", item.id);
            startActivityForResult(intent, ConstantsNew.EDIT_VALUES);

        }

        /**
         * Stores the touch point relative to the row and returns false, so clicks and long clicks
         * still fire.
         */
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            ViewHolder vh = (ViewHolder) view.getTag();
            vh.lastTouchedX = motionEvent.getX();
            vh.lastTouchedY = motionEvent.getY();
            return false;
        }

        /**
         * Edits an item's notes in a dialog. Saving writes the text even when it is empty, marks
         * the plan changed and redraws the rows without rebuilding them.
         */
        public void showTextDialogNotes(final TrainingPlanConfigSingleton.Item item) {

            final EditText taskEditText = new EditText(getApplicationContext());
            taskEditText.setTextColor(Color.WHITE);
            // The text "null", which a JSON null becomes through getString, is treated as no
            // notes.
            if(item.observacoes != null && item.observacoes.length() != 0 && !item.observacoes.equals("null")) {
                taskEditText.setText(item.observacoes);
            }else{
                taskEditText.setText("");
            }
            android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this)
                    .setTitle(R.string.edit_obs)
                    .setView(taskEditText)
                    .setPositiveButton(R.string.save_string, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            item.observacoes = taskEditText.getText().toString();
                            exitDialogFlag = true;
                            // Only the text changed, so redrawing the existing rows is enough and
                            // setAdapter is not needed.
                            notifyDataSetChanged();
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(taskEditText.getWindowToken(), 0);

                        }
                    })
                    .setNegativeButton(R.string.cancel_string, null)
                    .create();
            dialog.show();
        }

    }

}
