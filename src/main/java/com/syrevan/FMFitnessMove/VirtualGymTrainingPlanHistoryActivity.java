package com.syrevan.FMFitnessMove;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.library.CustomListViewTrainingPlanAdapter;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.TrainingPlanConfigSingleton;
import com.syrevan.FMFitnessMove.library.TrainingPlanInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Histórico dos planos de treino de um cliente: planos atuais e arquivados, abrir/iniciar o plano
 * atual, criar, editar, apagar e arquivar planos (as linhas são do CustomListViewTrainingPlanAdapter).
 */
public class VirtualGymTrainingPlanHistoryActivity extends ClientRecordsActivity implements TrainingPlanConfigSingleton.CallBack {

    /**
     * Set by LayoutUtilities.parseUserDataForHistoryLists while the soft keyboard is open; the
     * options menu is left empty meanwhile.
     */
    public static boolean keyboardOpen = false;

    // assets
    private ListView listViewPlans;
    private TextView textViewNoPlans, textViewListSize;
    private Button buttonCurrentPlans, buttonArchivedPlans;
    private CustomListViewTrainingPlanAdapter adapter;

    // input
    private Integer numSocio;
    private Integer idPlanoTreinoOpen = 0;
    private Integer numEsquemaOpen = 0;

    /**
     * Set by the adapter's constructor: the highest numEsquema of the member's plans and its id.
     */
    public Integer ultimoEsquema = 0;
    public Integer idUltimoPlanoTreino = 0;

    public List<TrainingPlanInfo> trainingPlanInfos = new ArrayList<>();
    public List<TrainingPlanInfo> trainingPlanInfosArchived = new ArrayList<>();

    /**
     * The adapter's own list: the plans of the tab shown (current or archived). setAdapter refills
     * it, so the adapter keeps the same list object while the screen lives.
     */
    private List<TrainingPlanInfo> shownPlans = new ArrayList<>();
    private boolean showArchived = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.training_plan_history);
        LayoutUtilities.correctRotation(this);
        importarAssets();

        Bundle extras = getIntent().getExtras();
        numSocio = Integer.parseInt(extras.getString("numSocio"));
        // From the clients list: the plan to open, "null" when the member has none
        try {
            idPlanoTreinoOpen = Integer.parseInt(extras.getString("id_planoTreino"));
            numEsquemaOpen = Integer.parseInt(extras.getString("numEsquema"));
        } catch (Exception e) {
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.ManagerUtilities_9);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The plan editors need the prescription configurations; they are loaded once per employee
        if (TrainingPlanConfigSingleton.getSingletonInstanceButNotCreate() == null) {
            showProgressDialog();
            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            RestClient.currentToken = prefs.getString("accessToken", "accessToken");
            TrainingPlanConfigSingleton.getSingletonInstance(this, this, prefs.getString("numFuncionario", ""));
        } else {
            getHistoricalOfTrainingPlan();
        }
    }

    @Override
    public void singletonCreated(Boolean sucess) {
        if (isFinishing())
            return;
        getHistoricalOfTrainingPlan();
    }

    private void importarAssets() {
        listViewPlans = (ListView) findViewById(R.id.listViewPlans);
        textViewNoPlans = (TextView) findViewById(R.id.textViewNoPlans);
        textViewListSize = (TextView) findViewById(R.id.textViewListSize);
        buttonCurrentPlans = (Button) findViewById(R.id.buttonCurrentPlans);
        buttonArchivedPlans = (Button) findViewById(R.id.buttonArchivedPlans);

        listViewPlans.setEmptyView(textViewNoPlans);

        buttonCurrentPlans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showArchived = false;
                setAdapter();
            }
        });
        buttonArchivedPlans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showArchived = true;
                setAdapter();
            }
        });
    }

    //
    // menu
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (keyboardOpen)
            return true;
        getMenuInflater().inflate(R.menu.training_plan_history_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.itemNewPlan) {
            // New plan in the plan editor; it takes the number after the member's last scheme
            Intent intent = new Intent(this, VirtualGymManageTrainPlanAtivity.class);
            intent.putExtra("numEsquema", ultimoEsquema + 1);
            intent.putExtra("numSocio", numSocio.intValue());
            intent.putExtra("edit", false);
            startActivity(intent);
            return true;
        }

        if (id == R.id.itemNewPlanOldEditor) {
            // New plan in the older editor (exercises per plan letter, predefined plans)
            Intent intent = new Intent(this, VirtualGymEditTrainPlanActivity.class);
            intent.putExtra("numSocio", numSocio.intValue());
            intent.putExtra("ultimoEsquema", ultimoEsquema.intValue());
            intent.putExtra("edit", false);
            intent.putExtra("prevData", false);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //
    // web services
    //

    public void getHistoricalOfTrainingPlan() {
        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);
        call("api.php?method=getHistoricalOfTrainingPlan", params, new Runnable() {
            public void run() {
                getHistoricalOfTrainingPlan();
            }
        }, new Answer() {
            public void read(JSONObject jsonObject) throws JSONException {
                Integer success = jsonObject.getInt("successGetHistoricalOfTrainingPlan");
                if (success == 1) {
                    trainingPlanInfos = new ArrayList<>();
                    trainingPlanInfosArchived = new ArrayList<>();
                    shownPlans = new ArrayList<>();

                    // The plan now open for the member, when the server knows one
                    if (jsonObject.has("id_planoTreinoToOpen") && !jsonObject.isNull("id_planoTreinoToOpen")) {
                        idPlanoTreinoOpen = jsonObject.getInt("id_planoTreinoToOpen");
                    }

                    JSONArray jsonArray = new JSONArray();
                    if (jsonObject.has("getHistoricalOfTrainingPlan")) {
                        jsonArray = jsonObject.getJSONArray("getHistoricalOfTrainingPlan");
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        TrainingPlanInfo info = parsePlan(jsonArray.getJSONObject(i));
                        if (info.id_planoTreino.equals(idPlanoTreinoOpen)) {
                            numEsquemaOpen = info.numEsquema;
                        }
                        shownPlans.add(info);
                        if (info.archived) {
                            trainingPlanInfosArchived.add(info);
                        } else {
                            trainingPlanInfos.add(info);
                        }
                    }

                    // Built with every plan, so that ultimoEsquema counts the archived ones too;
                    // setAdapter then leaves the plans of the tab shown.
                    adapter = new CustomListViewTrainingPlanAdapter(VirtualGymTrainingPlanHistoryActivity.this,
                            VirtualGymTrainingPlanHistoryActivity.this, shownPlans, numSocio, VirtualGymTrainingPlanHistoryActivity.this);
                    adapter.setIdPlanoTreinoOpen(idPlanoTreinoOpen);
                    listViewPlans.setAdapter(adapter);
                    setAdapter();
                } else {
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }
        });
    }

    private TrainingPlanInfo parsePlan(JSONObject row) throws JSONException {
        ArrayList<Integer> objectivos = new ArrayList<>();
        if (row.has("objectivos")) {
            JSONArray array = row.getJSONArray("objectivos");
            for (int j = 0; j < array.length(); j++) {
                objectivos.add(array.getInt(j));
            }
        }
        ArrayList<Integer> parametros = new ArrayList<>();
        if (row.has("parametros")) {
            JSONArray array = row.getJSONArray("parametros");
            for (int j = 0; j < array.length(); j++) {
                parametros.add(array.getInt(j));
            }
        }

        TrainingPlanInfo info = new TrainingPlanInfo(row.getInt("id_planoTreino"), row.getString("professor"), row.getInt("numEsquema"),
                objectivos, row.getString("inicio"), row.getString("fim"), null, null, parametros,
                row.optString("observacoes", ""), row.optString("observacoesProfessor", ""), row.getString("nomePlano"),
                row.getInt("fk_numFuncionarioAtribuidor"));
        info.archived = row.optInt("archived", 0) == 1;
        return info;
    }

    //
    // called by the adapter
    //

    /**
     * Puts every plan in the list its archived flag names and shows the plans of the chosen tab.
     */
    public void setAdapter() {
        if (adapter == null)
            return;

        List<TrainingPlanInfo> all = new ArrayList<>(trainingPlanInfos);
        all.addAll(trainingPlanInfosArchived);
        trainingPlanInfos.clear();
        trainingPlanInfosArchived.clear();
        for (TrainingPlanInfo info : all) {
            if (info.archived) {
                trainingPlanInfosArchived.add(info);
            } else {
                trainingPlanInfos.add(info);
            }
        }
        Collections.sort(trainingPlanInfos);
        Collections.sort(trainingPlanInfosArchived);

        shownPlans.clear();
        shownPlans.addAll(showArchived ? trainingPlanInfosArchived : trainingPlanInfos);
        adapter.notifyDataSetChanged();

        buttonCurrentPlans.setEnabled(showArchived);
        buttonArchivedPlans.setEnabled(!showArchived);

        if (shownPlans.size() == 0) {
            setNoLayout();
        }
        listSize(shownPlans.size());
    }

    /**
     * The list shows this text while it has no rows.
     */
    public void setNoLayout() {
        textViewNoPlans.setText(showArchived ? R.string.training_plan_history_no_archived : R.string.training_plan_history_no_plans);
    }

    public void listSize(int size) {
        // A plan the adapter deleted is gone from its rows; drop it from the lists here too
        (showArchived ? trainingPlanInfosArchived : trainingPlanInfos).retainAll(shownPlans);
        textViewListSize.setText(String.format(getString(R.string.training_plan_history_count), size));
    }

    public void changePlantOpen(Integer id_planoTreino, Integer numEsquema) {
        idPlanoTreinoOpen = id_planoTreino;
        numEsquemaOpen = numEsquema;
    }

    /**
     * Opens the member's open plan to run it.
     */
    public void startCurrentTrain() {
        Intent intent = new Intent(this, VirtualGymListExercisesActivity.class);
        intent.putExtra("numSocio", String.valueOf(numSocio));
        intent.putExtra("id_planoTreino", String.valueOf(idPlanoTreinoOpen));
        intent.putExtra("numEsquema", String.valueOf(numEsquemaOpen));
        startActivity(intent);
    }
}
