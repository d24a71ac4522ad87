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

public class VirtualGymManageTrainPlanAtivity extends CustomAppCompatActivity  {

    public static int lastAddedId = -1;
    public static int PositionOfDraggedItem = -1;


    int numEsquema = 0;
    String name = "", inicio = "", fim = "";
    String notasCliente = "", notasProf = "";
    ArrayList<Integer> globalParameters = new ArrayList<Integer>(), globalObjetives = new ArrayList<Integer>();
    int indexTiposPlanos = 0; // variavel que indica que plano está a ser editado
    ArrayList<TrainingPlanConfigSingleton.Item> tiposPlanos = new ArrayList<TrainingPlanConfigSingleton.Item>();
    HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>> exercises = new HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>>();
    ArrayList<TrainingPlanConfigSingleton.Item> tiposPlanosTemp = new ArrayList<TrainingPlanConfigSingleton.Item>();
    HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>> exercisesTemp = new HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>>();

    public int initialPositon;
    public int PositionOfItemDraggedOver = -1;
    public int pos = 0;
    Integer numSocio;
    Boolean edit;
    CustomAdapter adapter;
    Button buttonGuardar;
    SharedPreferences prefs;
    ListView listExercisesListView;
    Bundle b;
    boolean accessPermission = false;
    /* Funcionalidade alterar tipos de planos */
    Button buttonChoosePlanType;
    /** Referências para os elementos do layout */
    TextView textViewNumber, textViewName, inicioPlanoTextView, fimPlanoTextView;
    ImageButton imageButtonEditGeneralInfo;
    ImageView imageViewEditType, imageViewAddType;
    ArrayList<TrainingPlanConfigSingleton.Item> standardTraininingPlan = new ArrayList<TrainingPlanConfigSingleton.Item>();
    String preDefPlanName = "";
    Boolean clubPlan = false;
    String nomePlanoToLoad = "";
    Boolean preDefToReload;

    TrainingPlanInfo trainingPlanInfo;
    ImageButton imageButtonSingleSelection, imageButtonMultipleSelection;
    TextView textViewEditParameters;
    View viewAux;
    JSONObject jsonResponseTemp;
    ArrayList<TrainingPlanConfigSingleton.Item> itemsToChange;
    TrainingPlanConfigSingleton trainingPlanConfigSingleton = TrainingPlanConfigSingleton.getSingletonInstance();
    public Boolean exitDialogFlag = false;
    boolean multipleSelection = false;
    ProgressDialog progressDialog;
    ArrayList<String> preDefSelectedGyms;
    TrainingPlanConfigSingleton.Item itemToEdit;
    TrainingPlanConfigSingleton.Item itemToChange;
    TrainingPlanConfigSingleton.Item itemToAddAlternatives;
    Integer id_planoTreinoToReload;
    ArrayList<TrainingPlanConfigSingleton.Item> aux;
    Boolean saveInTemporyArrayToReload = false;
    private boolean isBeingSaved = false;
    boolean firstTime = true;

    /*
     * Importa os elementos do layout
     */
    private void importarAssets() {
        buttonChoosePlanType = (Button)findViewById(R.id.buttonChoosePlanType);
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






    private void setTypePlansLayout() {

        // With zero or one type there is nothing to switch to, so the arrow icon is hidden and the
        // click does nothing.
        if (tiposPlanos.size() <= 1) {
            LayoutUtilities.setRightDrawable(getApplicationContext(), buttonChoosePlanType, R.drawable.transparent, LayoutUtilities.dp2px(getApplicationContext(), 15));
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

                    int index = 0;

                    final ArrayList<String> nomeTiposPlanos = new ArrayList<String>();

                    for (TrainingPlanConfigSingleton.Item i : tiposPlanos) {

                        String desc = i.desc;

                        // Single-character descriptions such as "A" are wrapped in a localized
                        // format string; longer names are shown as they are.
                        if (desc.length() == 1) {
                            desc = String.format(getString(R.string.VirtualGymMainActivity_1), desc);
                        }

                        // The index follows tiposPlanos order, so the count shown in each label
                        // belongs to the type at the same position.
                        nomeTiposPlanos.add(desc + " (" + getNumberOfExercisesOrGroupClasses(index) + ")");

                        index++;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this);
                    builder.setTitle(R.string.select_plan_type_label)
                            .setItems(nomeTiposPlanos.toArray(new CharSequence[nomeTiposPlanos.size()]), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // The position chosen in the dialog becomes the index of the
                                    // type being edited, and changePlanType then acts on it.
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
        prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);



        importarAssets();

        b = getIntent().getExtras(); //recebemos os dados do Intent

        // Without extras, edit stays null, and the unboxing in the checks below would throw.
        if(b != null) {

            numEsquema = b.getInt("numEsquema");
            numSocio = b.getInt("numSocio");
            edit = b.getBoolean("edit");

            if(b.containsKey("trainingPlanInfo"))
                    trainingPlanInfo = (TrainingPlanInfo) b.getSerializable("trainingPlanInfo");
        }

        // When no plan info is passed, the plan starts today and ends after the configured
        // extension in days. For example, a start of 2020-01-01 with an extension of 30 gives an
        // end of 2020-01-31.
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

            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
            Calendar now = Calendar.getInstance();

            inicio = s.format(now.getTime());
            now.add(Calendar.DATE, trainingPlanConfigSingleton.prolongamentoPlanoTreino);
            fim = s.format(now.getTime());
        }



        if (edit == false) {


            // The loop breaks after one pass, so only the first default alternative becomes the
            // starting type.
            for(TrainingPlanConfigSingleton.Item i :trainingPlanConfigSingleton.defaultPlanAlternatives) {

                addType(i.desc,new ArrayList<Integer>(),new ArrayList<Integer>());
                break;

            }

            // Quando criar plano usar o tipo A
            if (tiposPlanos.size() == 0) {
                addType("A",new ArrayList<Integer>(), new ArrayList<Integer>());
            }

            setInitalLayout();
        }

        else {
            getTrainingPlan();
        }


        getSupportActionBar().setTitle(edit ? getString(R.string.edit_plan_label) : getString(R.string.create_plan_label));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onBackPressed () {
        exitDialog();
    }

    private void processPredDefRow(JSONObject rowJSON, HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>> preDefOvgHierchy,
                                   HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>> preDefMineHierchy,
                                   HashMap<Integer, HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>>> preDefGymHierchy) throws JSONException {
        // The same rowItem instance is placed in every hierarchy bucket it belongs to. This lets
        // indexOf in onCreateOptionsMenu resolve each bucket entry to one position.
        TrainingPlanConfigSingleton.Item rowItem = new TrainingPlanConfigSingleton.Item(0, rowJSON.getInt("idPlanoTreino"), rowJSON.getString("nomePlano"));
        JSONArray arrayJSONAux;

        // Rows missing either key count as global plans and are grouped by objective only. The
        // later branches compare the literal string "null", because that is how getString renders
        // a JSON null.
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


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        getMenuInflater().inflate(R.menu.training_plan_edit_menu, menu);
        // Exercises are not added from this menu, so its add item is always hidden.
        menu.findItem(R.id.itemAddExercise).setVisible(false);
        // Every grouping submenu shares id 999999 so that onOptionsItemSelected can tell it apart
        // from a plan entry, which carries a small list index. That only works while the number of
        // predefined plans stays below 999999.
        final SubMenu subMenuPreDefOvg = menu.addSubMenu(Menu.NONE, 999999, Menu.NONE, R.string.ovg_prefdef_plan);
        final SubMenu subMenuPreDefMine = menu.addSubMenu(Menu.NONE, 999999, Menu.NONE, R.string.my_prefdef_plan);
        final SubMenu subMenuPreDefClub = menu.addSubMenu(Menu.NONE, 999999, Menu.NONE, R.string.club_prefdef_plan);
        final HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>> subMenuPreDefOvgHierchy = new HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>>();
        final HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>> subMenuPreDefMineHierchy = new HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>>();
        final HashMap<Integer, HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>>> subMenuPreDefGymHierchy = new HashMap<Integer, HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>>>();
        final SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        RequestParams params = new RequestParams();
        params.put("fk_numFuncionario", prefs.getString("numFuncionario", ""));

        // The access token is read before the request. If none is stored, the literal string
        // "accessToken" is sent in its place.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE).getString("accessToken","accessToken");

        RestClient.get("apiTrainingPlan.php?method=getStandardTrainingPlans", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String resposta = "";
                try {
                    resposta = new String(response,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {

                    JSONObject jsonResponse = new JSONObject(resposta);
                    Integer successGetStandardTrainingPlansInt = jsonResponse.getInt("successGetStandardTrainingPlans");

                    // The menus are only filled when the flag equals 1. On any other value, or on
                    // a network failure, the three submenus stay empty and accessPermission keeps
                    // its last value.
                    if (successGetStandardTrainingPlansInt.intValue() == 1) {
                        /* Planos predefinidos OVG, se vierem na resposta */

                        if (jsonResponse.has("getStandardOVGTrainingPlans")){
                            JSONArray standardOVGTrainingPlans = jsonResponse.getJSONArray("getStandardOVGTrainingPlans");

                            for (int i = 0; i < standardOVGTrainingPlans.length(); i++) {
                                JSONObject standardOVGRow = standardOVGTrainingPlans.getJSONObject(i);
                                processPredDefRow(standardOVGRow, subMenuPreDefOvgHierchy, subMenuPreDefMineHierchy, subMenuPreDefGymHierchy);
                            }

                        }
                        JSONArray standardTraininingPlans = jsonResponse.getJSONArray("getStandardTrainingPlans");
                        for (int i = 0; i < standardTraininingPlans.length(); i++) {
                            JSONObject standardRow = standardTraininingPlans.getJSONObject(i);
                            processPredDefRow(standardRow, subMenuPreDefOvgHierchy, subMenuPreDefMineHierchy, subMenuPreDefGymHierchy);
                        }
                        TrainingPlanConfigSingleton singleton = TrainingPlanConfigSingleton.getSingletonInstance();
                        for (TrainingPlanConfigSingleton.Item objective : singleton.objectives) {
                            // Only objectives listed in the singleton's objectives get a submenu,
                            // in that list's order; plans whose objective ids are missing from it
                            // never appear in the menu.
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

                        // Each name in listOfGyms is also the preferences key that holds that
                        // gym's number. A name with no stored number maps to gym 0.
                        String[] listOfGyms = prefs.getString("listOfGyms", "").split(";");

                        for (String gymName : listOfGyms) {
                            String gymKey = gymName;
                            // Integer.valueOf throws NumberFormatException on a non-numeric stored
                            // value, and the catch below it only handles JSONException.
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
                        // The permission is true only when the key is present and true. It becomes
                        // known only after this asynchronous reply arrives.
                        accessPermission = (jsonResponse.has("accessPermission") && jsonResponse.getBoolean("accessPermission"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

            }
        });
        return true;
    }

    /**
     * called when a menu item is selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            exitDialog();
            return true;
        }
        if (item.getItemId() == R.id.itemSaveAsPreDefined) {
                savePlanAsPreDefinedDialog();
        }
        else if (standardTraininingPlan.size() > item.getItemId()) {
            // When a plan is already being edited, or the exit flag was set by an earlier load,
            // the plan is loaded with true. The first load on a new plan sets the flag and passes
            // false, so only later loads get the true path.
            if (exitDialogFlag == true || edit == true) {
                getPreDefTrainingPlan(true, standardTraininingPlan.get(item.getItemId()));
            }
            else {
                exitDialogFlag = true;
                getPreDefTrainingPlan(false, standardTraininingPlan.get(item.getItemId()));
            }
        }

        // Plan and save-as items still fall through to the superclass instead of returning true.
        // Only the home item is consumed here.
        return super.onOptionsItemSelected(item);
    }

}
