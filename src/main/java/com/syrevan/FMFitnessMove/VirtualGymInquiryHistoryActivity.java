package com.syrevan.FMFitnessMove;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.CustomListViewPhysicalEvaluationAdapter;
import com.syrevan.FMFitnessMove.library.Inquiry;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.ListaPlanoTreino;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.FMFitnessMove.library.tokenObserver.Subject;
import com.syrevan.FMFitnessMove.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Questionários de um tipo (idTipoQuestionario) preenchidos para um cliente: lista (editar e apagar),
 * novo questionário no formulário web e, quando o tipo é a anamnese, a ficha de anamnese.
 */
public class VirtualGymInquiryHistoryActivity extends CustomAppCompatActivity implements TokenObserver, CustomListViewPhysicalEvaluationAdapter.EvaluationInterface {

    // Ligaçoes com o webservice
    /**
     * 1 repeats the list load, 2 the delete of idToDelete.
     */
    private Integer requestToReload = null;
    private Subject mAccessTokenUtilities;
    private Integer idToDelete = null;

    // assets
    private ProgressDialog progressDialog;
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
        numSocio = Integer.parseInt(extras.getString("numSocio"));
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

    @Override
    protected void onDestroy() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    private void showProgressDialog() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(this, "", getString(R.string.wait_please_label));
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The questionnaire types come from the server by name alone; the anamnesis is the type whose
     * name says so ("Anamnese", "Anamnesis").
     */
    private boolean isAnamnese() {
        return title != null && title.toString().toLowerCase().contains("anamnes");
    }

    //
    // menu
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.inquiry_history_menu, menu);
        menu.findItem(R.id.itemAnamnese).setVisible(isAnamnese());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (id == R.id.itemNewInquiry) {
            // formulário web do questionário, sem idQuestionarios = novo
            Intent intent = new Intent(this, GenericWebView.class);
            intent.putExtra("numSocio", "" + numSocio);
            intent.putExtra("fk_idTipoQuestionario", "" + idTipoQuestionario);
            startActivity(intent);
            return true;
        }

        if (id == R.id.itemAnamnese) {
            Intent intent = new Intent(this, VirtualGymFichaAnamneseActivity.class);
            intent.putExtra("numSocio", "" + numSocio);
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
        showProgressDialog();

        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);
        params.put("fk_idTipoQuestionario", idTipoQuestionario);

        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.get("apiInquiries.php?method=getEvaluationInquiries", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                dismissProgressDialog();
                String responseString = "";
                try {
                    responseString = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(responseString);
                    if (jsonResponse.has("status")) {
                        if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymInquiryHistoryActivity.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymInquiryHistoryActivity.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    Integer success = jsonObject.getInt("successGetEvaluationInquiries");
                    if (success == 1) {
                        inquiries = new ArrayList<>();

                        JSONArray jsonArray = new JSONArray();
                        if (jsonObject.has("getEvaluationInquiries")) {
                            jsonArray = jsonObject.getJSONArray("getEvaluationInquiries");
                        }
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject row = jsonArray.getJSONObject(i);
                            String type = row.optString("descricao", "");
                            if ((type.equals("") || type.equals("null")) && title != null) {
                                type = title.toString();
                            }
                            if (type.equals("") || type.equals("null")) {
                                type = getString(R.string.GenericWebView_2);
                            }
                            inquiries.add(new Inquiry(row.getInt("idQuestionarios"), row.getString("dataRegisto"),
                                    row.getInt("fk_numFuncionario"), row.getString("nickname"), null,
                                    "", "", "", idTipoQuestionario, type, type));
                        }

                        listViewInquiries.setAdapter(new CustomListViewPhysicalEvaluationAdapter(VirtualGymInquiryHistoryActivity.this,
                                inquiries, numSocio, VirtualGymInquiryHistoryActivity.this, idTipoQuestionario));
                    } else {
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                dismissProgressDialog();
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * EvaluationInterface: asks first, then deletes the questionnaire.
     */
    @Override
    public void delete(String title, String message, final Integer pkPhysicalEvaluation) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.screens_delete_inquiry_title);
        builder.setMessage(R.string.screens_delete_inquiry_message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteClientInquiry(pkPhysicalEvaluation);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public void deleteClientInquiry(final Integer idQuestionarios) {
        showProgressDialog();

        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);
        params.put("idQuestionarios", idQuestionarios);

        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.get("apiInquiries.php?method=deleteClientInquiry", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                dismissProgressDialog();
                String responseString = "";
                try {
                    responseString = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(responseString);
                    if (jsonResponse.has("status")) {
                        if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymInquiryHistoryActivity.this);
                            requestToReload = 2;
                            idToDelete = idQuestionarios;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymInquiryHistoryActivity.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    if (jsonObject.getInt("successDeleteClientInquiry") == 1) {
                        getEvaluationInquiries();
                    } else if (jsonObject.has("message")) {
                        showAlertDialogMessage(getString(R.string.screens_delete_inquiry_title), jsonObject.getString("message"));
                    } else {
                        showAlertDialogMessage(getString(R.string.screens_delete_inquiry_title), getString(R.string.screens_delete_error));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                dismissProgressDialog();
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    //
    // Alert dialogs
    //

    private void showAlertDialogMessage(String title, String message) {
        if (isFinishing())
            return;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.create().show();
    }

    //
    // Observer
    //
    @Override
    public void onTokenChange(Integer success) {
        if (success == 1) {
            if (requestToReload != null && requestToReload == 1) {
                getEvaluationInquiries();
            }
            if (requestToReload != null && requestToReload == 2 && idToDelete != null) {
                deleteClientInquiry(idToDelete);
            }
            requestToReload = null;
            idToDelete = null;
        } else {
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            Intent intent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }
}
