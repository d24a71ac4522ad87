/*
 * Lists a member's physical evaluations, fetched from the physical-evaluation service on every
 * resume and shown through the shared evaluation list adapter. onCreate takes numSocio and, when
 * present, sex from the intent. sexToInt turns sex into a 0/1/2 code for both the new-evaluation
 * editor and each listed Inquiry. The menu opens the editor for a new evaluation, the comparison
 * and goals screen, or the body images screen, passing numSocio to each as an int. A delete starts
 * in the adapter, goes through delete and a confirmation to deletePhysicalEvaluation, and that
 * request's answer reloads the list.
 */
package com.syrevan.FMFitnessMove;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.library.CustomListViewPhysicalEvaluationAdapter;
import com.syrevan.FMFitnessMove.library.Inquiry;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Avaliações físicas de um cliente: lista (editar, apagar), nova avaliação, comparação e metas,
 * imagens corporais.
 */
public class VirtualGymPhysicalEvaluationActivity extends ClientRecordsActivity implements CustomListViewPhysicalEvaluationAdapter.EvaluationInterface {

    // assets
    private ListView listViewEvaluations;
    private TextView textViewNoEvaluations;

    // input
    private Integer numSocio;
    /**
     * The member's sex as the clients list gives it ("M"/"F"); the evaluation editor takes it as
     * an int (sexToInt).
     */
    private String sex;

    private List<Inquiry> evaluations = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.physical_evaluation);
        LayoutUtilities.correctRotation(this);

        listViewEvaluations = (ListView) findViewById(R.id.listViewEvaluations);
        textViewNoEvaluations = (TextView) findViewById(R.id.textViewNoEvaluations);
        listViewEvaluations.setEmptyView(textViewNoEvaluations);

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras with a numeric numSocio string; a null bundle or
        // a non-numeric value throws here.
        numSocio = Integer.parseInt(extras.getString("numSocio"));
        if (extras.containsKey("sex")) {
            sex = extras.getString("sex");
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.ManagerUtilities_10);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every return, so evaluations created or edited meanwhile are listed
        getPhysicalEvaluations();
    }

    /**
     * "M" maps to 1, "F" to 2, and anything else maps to 0, including a null sex when the intent
     * had none. Calling equals on the literal keeps null from throwing.
     */
    private int sexToInt() {
        if ("M".equals(sex))
            return 1;
        if ("F".equals(sex))
            return 2;
        return 0;
    }

    //
    // menu
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.physical_evaluation_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.itemNewEvaluation) {
            Intent intent = new Intent(this, VirtualGymEditPhyEvalActivity.class);
            // Here the editor gets numSocio and sex as ints, while this screen received numSocio
            // as a string.
            intent.putExtra("new", "new");
            intent.putExtra("numSocio", numSocio.intValue());
            intent.putExtra("sex", sexToInt());
            startActivity(intent);
            return true;
        }

        if (id == R.id.itemEvaluationCharts) {
            // comparação de avaliações e metas
            Intent intent = new Intent(this, VirtualGymPhysicalCondictionData.class);
            intent.putExtra("numSocio", numSocio.intValue());
            startActivity(intent);
            return true;
        }

        if (id == R.id.itemBodyImages) {
            Intent intent = new Intent(this, VirtualGymCompareImages.class);
            intent.putExtra("numSocio", numSocio.intValue());
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //
    // web services
    //

    public void getPhysicalEvaluations() {
        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);
        call("apiPhysicalEvaluation.php?method=getPhysicalEvaluationsEmployeesApp", params, new Runnable() {
            public void run() {
                getPhysicalEvaluations();
            }
        }, new Answer() {
            public void read(JSONObject jsonObject) throws JSONException {
                // The reply is read under keys that differ from the method name requested,
                // successGetPhysicalEvaluationsTypesAndDatesMobile and
                // getPhysicalEvaluationsDatesOfClient. If the server renames a key, both this code
                // and the endpoint must change together.
                Integer success = jsonObject.getInt("successGetPhysicalEvaluationsTypesAndDatesMobile");
                if (success == 1) {
                    // A new list is built for each successful reply, so a reload replaces the
                    // rows. A reply without the array key leaves the list empty and shows
                    // textViewNoEvaluations.
                    evaluations = new ArrayList<>();

                    JSONArray jsonArray = new JSONArray();
                    if (jsonObject.has("getPhysicalEvaluationsDatesOfClient")) {
                        jsonArray = jsonObject.getJSONArray("getPhysicalEvaluationsDatesOfClient");
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject row = jsonArray.getJSONObject(i);
                        String type = row.optString("descricao", "");
                        // An empty or "null" descricao falls back to the same string used as the
                        // screen title.
                        if (type.equals("") || type.equals("null")) {
                            type = getString(R.string.ManagerUtilities_10);
                        }
                        // Every row carries the code from sexToInt and the row's own evaluation
                        // type id. The three text fields default to "". If one of the getInt or
                        // getString keys is missing, read throws and the adapter is not replaced.
                        Inquiry evaluation = new Inquiry(row.getInt("idAvaliacaoFisica"), row.getString("dataRegisto"),
                                row.getInt("fk_numFuncionario"), row.getString("nickname"), sexToInt(),
                                row.optString("observacoes", ""), row.optString("recomendacoes", ""), row.optString("notas", ""),
                                row.getInt("fk_idTiposAvaliacaoFisica"), type, type);
                        // the editor reads the all-zero date as "no next evaluation"
                        String nextDate = row.optString("proximaAvaliacao", "null");
                        // An absent key (the default "null"), a JSON null or an empty string all
                        // map to the placeholder date. Any other text is stored unchanged.
                        evaluation.setNextDate(nextDate.equals("null") || nextDate.equals("") ? "0000-00-00 00:00:00" : nextDate);
                        evaluations.add(evaluation);
                    }

                    // This uses the four-argument adapter constructor with no type id, unlike the
                    // questionnaire screen. This activity receives the row deletes.
                    listViewEvaluations.setAdapter(new CustomListViewPhysicalEvaluationAdapter(VirtualGymPhysicalEvaluationActivity.this,
                            evaluations, numSocio, VirtualGymPhysicalEvaluationActivity.this));
                } else {
                    // Any success value other than 1 shows the communication-error dialog and
                    // keeps the rows already shown.
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }
        });
    }

    /**
     * EvaluationInterface: asks first, then deletes the evaluation.
     */
    @Override
    public void delete(String title, String message, final Integer pkPhysicalEvaluation) {
        // The title and message supplied by the adapter are passed to the confirmation unchanged.
        confirmDelete(title, message, new Runnable() {
            public void run() {
                deletePhysicalEvaluation(pkPhysicalEvaluation);
            }
        });
    }

    public void deletePhysicalEvaluation(final Integer idAvaliacaoFisica) {
        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);
        params.put("idAvaliacaoFisica", idAvaliacaoFisica);
        // The final parameter lets the Runnable issue the same delete again with the same id.
        call("apiPhysicalEvaluation.php?method=deletePhysicalEvaluation", params, new Runnable() {
            public void run() {
                deletePhysicalEvaluation(idAvaliacaoFisica);
            }
        }, new Answer() {
            public void read(JSONObject jsonObject) throws JSONException {
                // readDelete gets the reply's success key, the physical_evaluation_3 title, and a
                // Runnable that reloads the list through getPhysicalEvaluations.
                readDelete(jsonObject, "successDeletePhysicalEvaluation", getString(R.string.physical_evaluation_3), new Runnable() {
                    public void run() {
                        getPhysicalEvaluations();
                    }
                });
            }
        });
    }
}
