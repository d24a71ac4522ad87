/*
 * Lists the questionnaires of one type filled in for one member, fetched from the inquiries web
 * service on every resume and shown through the shared evaluation list adapter. onCreate reads
 * numSocio, idTipoQuestionario, title and the optional sex and age from the launching intent, and
 * every later request and intent uses these fields. The menu opens a blank web form for a new
 * questionnaire of this type. Only when the title names the anamnesis does it also open the
 * anamnesis sheet. A delete starts in the adapter, goes through delete and a confirmation to
 * deleteClientInquiry, and that request's answer reloads the list.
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
 * Questionários de um tipo (idTipoQuestionario) preenchidos para um cliente: lista (editar e apagar),
 * novo questionário no formulário web e, quando o tipo é a anamnese, a ficha de anamnese.
 */
public class VirtualGymInquiryHistoryActivity extends ClientRecordsActivity implements CustomListViewPhysicalEvaluationAdapter.EvaluationInterface {

    // assets
    private ListView listViewInquiries;
    private TextView textViewNoInquiries;

    // input
    private Integer numSocio;
    private Integer idTipoQuestionario;
    private CharSequence title;
    private String sex, age;

    private List<Inquiry> inquiries = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inquiry_history);
        LayoutUtilities.correctRotation(this);

        listViewInquiries = (ListView) findViewById(R.id.listViewInquiries);
        textViewNoInquiries = (TextView) findViewById(R.id.textViewNoInquiries);
        listViewInquiries.setEmptyView(textViewNoInquiries);

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras with a numeric numSocio string; a null bundle or
        // a non-numeric value throws here.
        numSocio = Integer.parseInt(extras.getString("numSocio"));
        // Bundle.getInt returns 0 when the key is absent, so the server is then asked for type 0.
        idTipoQuestionario = extras.getInt("idTipoQuestionario");
        title = extras.getCharSequence("title");
        // only the clients list gives these two
        if (extras.containsKey("sex")) {
            sex = extras.getString("sex");
        }
        if (extras.containsKey("age")) {
            age = extras.getString("age");
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (title != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every return, so questionnaires filled in meanwhile are listed
        getEvaluationInquiries();
    }

    /**
     * The questionnaire types come from the server by name alone; the anamnesis is the type whose
     * name says so ("Anamnese", "Anamnesis").
     */
    private boolean isAnamnese() {
        // The test is a case-insensitive substring match: the title "Ficha de Anamnese" lowercases
        // to "ficha de anamnese", which contains "anamnes", so it is true. A null title gives
        // false.
        return title != null && title.toString().toLowerCase().contains("anamnes");
    }

    //
    // menu
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.inquiry_history_menu, menu);
        // The item is always inflated and is hidden unless isAnamnese is true, so the anamnesis
        // branch below is only reachable for that type.
        menu.findItem(R.id.itemAnamnese).setVisible(isAnamnese());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.itemNewInquiry) {
            // formulário web do questionário, sem idQuestionarios = novo
            Intent intent = new Intent(this, GenericWebView.class);
            // Both ids are sent as strings, built by concatenating with "".
            intent.putExtra("numSocio", "" + numSocio);
            intent.putExtra("fk_idTipoQuestionario", "" + idTipoQuestionario);
            startActivity(intent);
            return true;
        }

        if (id == R.id.itemAnamnese) {
            Intent intent = new Intent(this, VirtualGymFichaAnamneseActivity.class);
            intent.putExtra("numSocio", "" + numSocio);
            // sex and age are forwarded only when this screen received them, so the anamnesis
            // sheet then sees the keys absent rather than holding null values.
            if (sex != null) {
                intent.putExtra("sex", sex);
            }
            if (age != null) {
                intent.putExtra("age", age);
            }
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //
    // web services
    //

    public void getEvaluationInquiries() {
        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);
        params.put("fk_idTipoQuestionario", idTipoQuestionario);
        // call receives the endpoint, the parameters, a Runnable that issues this same request
        // again, and the Answer that parses the reply.
        call("apiInquiries.php?method=getEvaluationInquiries", params, new Runnable() {
            public void run() {
                getEvaluationInquiries();
            }
        }, new Answer() {
            public void read(JSONObject jsonObject) throws JSONException {
                Integer success = jsonObject.getInt("successGetEvaluationInquiries");
                if (success == 1) {
                    // A new list is built for each successful reply, so a reload replaces the rows
                    // instead of appending to them.
                    inquiries = new ArrayList<>();

                    // If the reply has no array key, the empty array leaves no rows, and the list
                    // falls back to textViewNoInquiries through setEmptyView.
                    JSONArray jsonArray = new JSONArray();
                    if (jsonObject.has("getEvaluationInquiries")) {
                        jsonArray = jsonObject.getJSONArray("getEvaluationInquiries");
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject row = jsonArray.getJSONObject(i);
                        String type = row.optString("descricao", "");
                        // The row label falls back in two steps: descricao, then the screen title,
                        // then a fixed string. For example, a null descricao (read as "null") with
                        // the title "Anamnese" gives "Anamnese". With no title either, it gives
                        // the GenericWebView_2 text.
                        if ((type.equals("") || type.equals("null")) && title != null) {
                            type = title.toString();
                        }
                        if (type.equals("") || type.equals("null")) {
                            type = getString(R.string.GenericWebView_2);
                        }
                        // A missing idQuestionarios, dataRegisto, fk_numFuncionario or nickname
                        // makes getInt or getString throw JSONException out of read, and the
                        // adapter is then not replaced.
                        inquiries.add(new Inquiry(row.getInt("idQuestionarios"), row.getString("dataRegisto"),
                                row.getInt("fk_numFuncionario"), row.getString("nickname"), null,
                                "", "", "", idTipoQuestionario, type, type));
                    }

                    // This activity is passed as the EvaluationInterface, so row deletes come back
                    // to delete below. idTipoQuestionario is also handed to the adapter.
                    listViewInquiries.setAdapter(new CustomListViewPhysicalEvaluationAdapter(VirtualGymInquiryHistoryActivity.this,
                            inquiries, numSocio, VirtualGymInquiryHistoryActivity.this, idTipoQuestionario));
                } else {
                    // Any success value other than 1 shows the communication-error dialog and
                    // keeps the rows already shown.
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }
        });
    }

    /**
     * EvaluationInterface: asks first, then deletes the questionnaire.
     */
    @Override
    public void delete(String title, String message, final Integer pkPhysicalEvaluation) {
        // The title and message supplied by the adapter are not used; the dialog always shows this
        // screen's questionnaire-delete strings.
        confirmDelete(getString(R.string.screens_delete_inquiry_title), getString(R.string.screens_delete_inquiry_message), new Runnable() {
            public void run() {
                // The row's primary key is taken as the idQuestionarios to delete.
                deleteClientInquiry(pkPhysicalEvaluation);
            }
        });
    }

    public void deleteClientInquiry(final Integer idQuestionarios) {
        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);
        params.put("idQuestionarios", idQuestionarios);
        call("apiInquiries.php?method=deleteClientInquiry", params, new Runnable() {
            public void run() {
                deleteClientInquiry(idQuestionarios);
            }
        }, new Answer() {
            public void read(JSONObject jsonObject) throws JSONException {
                // readDelete gets the reply's success key, a dialog title, and a Runnable that
                // reloads the list through getEvaluationInquiries.
                readDelete(jsonObject, "successDeleteClientInquiry", getString(R.string.screens_delete_inquiry_title), new Runnable() {
                    public void run() {
                        getEvaluationInquiries();
                    }
                });
            }
        });
    }
}
