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
 * Avaliações físicas de um cliente: lista (editar, apagar), nova avaliação, comparação e metas,
 * imagens corporais.
 */
public class VirtualGymPhysicalEvaluationActivity extends CustomAppCompatActivity implements TokenObserver, CustomListViewPhysicalEvaluationAdapter.EvaluationInterface {

    // Ligaçoes com o webservice
    /**
     * 1 repeats the list load, 2 the delete of idToDelete.
     */
    private Integer requestToReload = null;
    private Subject mAccessTokenUtilities;
    private Integer idToDelete = null;

    // assets
    private ProgressDialog progressDialog;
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
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (id == R.id.itemNewEvaluation) {
            Intent intent = new Intent(this, VirtualGymEditPhyEvalActivity.class);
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
        showProgressDialog();

        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);

        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.get("apiPhysicalEvaluation.php?method=getPhysicalEvaluationsEmployeesApp", params, new AsyncHttpResponseHandler() {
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
                            mAccessTokenUtilities.registerObserver(VirtualGymPhysicalEvaluationActivity.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymPhysicalEvaluationActivity.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    Integer success = jsonObject.getInt("successGetPhysicalEvaluationsTypesAndDatesMobile");
                    if (success == 1) {
                        evaluations = new ArrayList<>();

                        JSONArray jsonArray = new JSONArray();
                        if (jsonObject.has("getPhysicalEvaluationsDatesOfClient")) {
                            jsonArray = jsonObject.getJSONArray("getPhysicalEvaluationsDatesOfClient");
                        }
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject row = jsonArray.getJSONObject(i);
                            String type = row.optString("descricao", "");
                            if (type.equals("") || type.equals("null")) {
                                type = getString(R.string.ManagerUtilities_10);
                            }
                            Inquiry evaluation = new Inquiry(row.getInt("idAvaliacaoFisica"), row.getString("dataRegisto"),
                                    row.getInt("fk_numFuncionario"), row.getString("nickname"), sexToInt(),
                                    row.optString("observacoes", ""), row.optString("recomendacoes", ""), row.optString("notas", ""),
                                    row.getInt("fk_idTiposAvaliacaoFisica"), type, type);
                            // the editor reads the all-zero date as "no next evaluation"
                            String nextDate = row.optString("proximaAvaliacao", "null");
                            evaluation.setNextDate(nextDate.equals("null") || nextDate.equals("") ? "0000-00-00 00:00:00" : nextDate);
                            evaluations.add(evaluation);
                        }

                        listViewEvaluations.setAdapter(new CustomListViewPhysicalEvaluationAdapter(VirtualGymPhysicalEvaluationActivity.this,
                                evaluations, numSocio, VirtualGymPhysicalEvaluationActivity.this));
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
     * EvaluationInterface: asks first, then deletes the evaluation.
     */
    @Override
    public void delete(String title, String message, final Integer pkPhysicalEvaluation) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deletePhysicalEvaluation(pkPhysicalEvaluation);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public void deletePhysicalEvaluation(final Integer idAvaliacaoFisica) {
        showProgressDialog();

        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);
        params.put("idAvaliacaoFisica", idAvaliacaoFisica);

        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.get("apiPhysicalEvaluation.php?method=deletePhysicalEvaluation", params, new AsyncHttpResponseHandler() {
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
                            mAccessTokenUtilities.registerObserver(VirtualGymPhysicalEvaluationActivity.this);
                            requestToReload = 2;
                            idToDelete = idAvaliacaoFisica;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymPhysicalEvaluationActivity.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    if (jsonObject.getInt("successDeletePhysicalEvaluation") == 1) {
                        getPhysicalEvaluations();
                    } else if (jsonObject.has("message")) {
                        showAlertDialogMessage(getString(R.string.physical_evaluation_3), jsonObject.getString("message"));
                    } else {
                        showAlertDialogMessage(getString(R.string.physical_evaluation_3), getString(R.string.screens_delete_error));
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
                getPhysicalEvaluations();
            }
            if (requestToReload != null && requestToReload == 2 && idToDelete != null) {
                deletePhysicalEvaluation(idToDelete);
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
