/*
 * Shows a chart of reservation history for one group class, identified by an intent extra. On
 * creation it fetches the class's past activity dates and picks a default window of up to twelve
 * weeks counted from the first returned date. It writes that window into the two date labels and
 * loads a server-rendered chart page into a WebView with a bearer token header. The labels double
 * as state: later requests and the validity check split their text on ": " to recover the dates. A
 * response with a non-2xx status triggers token regeneration, and onTokenChange either repeats the
 * history fetch or sends the user back to login.
 */
package com.syrevan.FMFitnessMove;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.library.Constants;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.ListaPlanoTreino;
import com.syrevan.FMFitnessMove.library.ProgressBuilder;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.FMFitnessMove.library.tokenObserver.Subject;
import com.syrevan.FMFitnessMove.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymChartsEvolutionGroupClassesActivity extends Activity implements TokenObserver {

    private int interval;
    private String dia_semana, nome, horas;

    private TextView bt_dataInicio, bt_dataFim;
    private Spinner spinnerChartOptions;
    private WebView chartview;

    private ProgressBuilder progressDialog;
    /**
     * Holds the chart URL built by makeHTTPRequest so the posted runnable can read it when it
     * runs.
     */
    private String urlFinal;

    private String fk_idFuncionariosAtividadesGrupo;

    /**
     * Marks which request to repeat once a new token arrives: null means none, 1 means the history
     * fetch in getAllGroupClassesFromId.
     */
    private Integer requestToReload = null;
    /**
     * Set only when a response reports a non-2xx status, at which point this activity registers
     * itself as an observer of token changes.
     */
    private Subject mAccessTokenUtilities;

    /**
     * Dates of past sessions as returned by the server, kept in response order as "dd-MM-yyyy"
     * strings; they feed both the default window and the pick lists of the two date dialogs.
     */
    private ArrayList<String> historicoAulas;

    /**
     * Reads the class extras, styles the two date labels with a dropdown arrow and starts the
     * history fetch; the intent must carry extras, as getExtras is dereferenced without a null
     * check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.chart_evolutions_groupclasses_assiduity);

        LayoutUtilities.setAppLocale(this);
        progressDialog = new ProgressBuilder(this, getString(R.string.VirtualGymTaskEditorActivity_21));

        // The class id read here keys both the history request and the chart URL.
        Bundle extras = getIntent().getExtras();
        fk_idFuncionariosAtividadesGrupo = extras.getString("fk_idFuncionariosAtividadesGrupo");
        horas = extras.getString("horas");
        nome = extras.getString("nome");
        dia_semana = extras.getString("dia_semana");

        bt_dataInicio = findViewById(R.id.bt_dataInicio);
        LayoutUtilities.setRightDrawable(this, bt_dataInicio, R.drawable.down_branco, LayoutUtilities.dp2px(this, 15));
        bt_dataFim = findViewById(R.id.bt_dataFim);
        LayoutUtilities.setRightDrawable(this, bt_dataFim, R.drawable.down_branco, LayoutUtilities.dp2px(this, 15));

        chartview = findViewById(R.id.chartview);
        // The chart is not loaded here; it follows only after the history arrives and a default
        // window is chosen.
        getAllGroupClassesFromId();
    }

    /**
     * Fetches the session history for the class and, on a non-empty result, chains into
     * chooseDefaultDates and then the chart load, so the progress dialog shown here stays up
     * across that chain until the page finishes, an error dialog appears or the server reports no
     * history.
     */
    private void getAllGroupClassesFromId(){
        progressDialog.showProgressDialog();
        RequestParams params = new RequestParams();
        // Reset on every call so a retry after a failure or a token renewal does not append
        // duplicate dates.
        historicoAulas = new ArrayList<>();
        params.put("fk_idFuncionariosAtividadesGrupo", fk_idFuncionariosAtividadesGrupo);

        SharedPreferences sharedPreferences = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        // The stored token, or the literal default string when none is saved, is handed to
        // RestClient through its static field before the request is sent.
        RestClient.currentToken = sharedPreferences.getString("accessToken", "accessToken");
        RestClient.get("apiGroupClasses.php?method=getHistoricOfReservationsByGroupClass", params, new AsyncHttpResponseHandler() {
            // Decodes the body as UTF-8; a failed decode leaves an empty string, which then fails
            // JSON parsing below and ends in onFailure.
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = "";
                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }

                try {
                    JSONObject jsonMessageStatus = new JSONObject(response);
                    // The status test applies only when the body has a "status" key; a body that
                    // is not a JSON object is ignored here and handled by the parsing below.
                    if (jsonMessageStatus.has("status"))
                        if ((jsonMessageStatus.getInt("status") < 200) || (jsonMessageStatus.getInt("status") > 299)) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymChartsEvolutionGroupClassesActivity.this);
                            // Records that the history fetch must be repeated; onTokenChange reads
                            // and clears this after the new token is generated.
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymChartsEvolutionGroupClassesActivity.this, getApplicationContext(), progressDialog);
                            return;
                        }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // A success flag of 0 means no history: the date labels are hidden, so they no
                    // longer take clicks, and no chart is requested. A missing flag or a
                    // non-numeric value throws and is routed to onFailure.
                    if (Integer.parseInt((new JSONObject(response)).getString("successGetHistoricOfReservationsByGroupClass")) == 0) {
                        progressDialog.dismissProgressDialog();
                        Toast.makeText(VirtualGymChartsEvolutionGroupClassesActivity.this, R.string.VirtualGymChartsEvolutionGroupClassesActivity_1, Toast.LENGTH_LONG).show();
                        bt_dataInicio.setVisibility(View.INVISIBLE);
                        bt_dataFim.setVisibility(View.INVISIBLE);
                        return;
                    }

                    JSONArray jsonArray = (new JSONObject(response)).getJSONArray("getHistoricOfReservationsByGroupClass");
                    for(int i = 0; i < jsonArray.length(); i++){
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        historicoAulas.add(jsonObject.getString("data_atividade"));
                    }

                    // With an empty array nothing further is requested.
                    if(historicoAulas.size() > 0){
                        chooseDefaultDates();
                    }

                }catch (Exception e){
                    progressDialog.dismissProgressDialog();
                    e.printStackTrace();
                    // Parsing errors reuse the failure dialog, so the user gets the same
                    // retry-or-leave choice as for a network error.
                    onFailure(statusCode, headers, responseBody, e);
                }
            }

            // Offers a retry that restarts the whole history fetch, or closes the activity; the
            // dialog is not cancelable, so one of the two buttons must be chosen.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                progressDialog.dismissProgressDialog();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VirtualGymChartsEvolutionGroupClassesActivity.this);
                // set title
                alertDialogBuilder.setTitle(R.string.warning);
                // set dialog icon
                alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                // set dialog message
                alertDialogBuilder.setMessage(R.string.no_comunication_message_try_again).setCancelable(false)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                getAllGroupClassesFromId();
                            }
                        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * Picks the default chart window from the history. The first entry is fixed as one end, and
     * the scan keeps the last entry lying no more than 12 weeks from it as the other end. The
     * first entry lands on the end-date label and the furthest in-window entry on the start-date
     * label. For example, with entries A, B, C, D where B and C fall within 12 weeks of A and D
     * does not, the loop stops at D, the start label shows C and the end label shows A. The chart
     * is then requested without checkDatasValidas.
     */
    public void chooseDefaultDates(){
        String dataInicio = null;
        String dataFim = null;

        SimpleDateFormat spf = new SimpleDateFormat("dd-MM-yyyy");
        long diferenceInWeeks;
        int count = 12;
        // Walk the history until a date lies more than 12 weeks from the first one
        for(String data : historicoAulas){
            if(dataInicio == null){
                dataInicio = data;
                dataFim = dataInicio;
            }

            try {
                // On the first pass the first entry is compared with itself, and dataFim was
                // already set to it, so dataFim holds at least that entry.
                diferenceInWeeks = LayoutUtilities.diferenceInWeeks(spf.parse(dataInicio), spf.parse(data));
                if(diferenceInWeeks <= count){
                    dataFim = data;
                } else {
                    break;
                }
            } catch (Exception e){
                e.printStackTrace();
                // A date that fails to parse stops the scan, keeping the window found so far.
                break;
            }
        }

        // Both variables are null only when the loop ran zero times, which the caller rules out by
        // calling this only with a non-empty history.
        if(dataFim == null){
            // The formatted label must keep ": " before the date, as checkDatasValidas and
            // makeHTTPRequest recover the date by splitting on it and taking the second piece.
            bt_dataInicio.setText(String.format(getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_3), historicoAulas.get(0)));
        } else{
            bt_dataInicio.setText(String.format(getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_3), dataFim));
        }

        if(dataInicio == null){
            bt_dataFim.setText(String.format(getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_2), historicoAulas.get(0)));
        } else{
            bt_dataFim.setText(String.format(getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_2), dataInicio));
        }

        makeHTTPRequest();
    }

    /**
     * Lets the user pick a start date from the history list; the label is updated before
     * validation, so a rejected date stays shown while the chart is reloaded only for a pair that
     * passes checkDatasValidas.
     */
    public void chooseDataInicio(View v) {
        LayoutUtilities.setAppLocale(this);

        if (historicoAulas.size() == 0) {
            Toast.makeText(VirtualGymChartsEvolutionGroupClassesActivity.this, getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_1), Toast.LENGTH_LONG).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymChartsEvolutionGroupClassesActivity.this);
        builder.setTitle(R.string.VirtualGymChartsEvolutionGroupClassesActivity_4);
        // Items appear in the same order as historicoAulas, so the clicked index maps straight
        // back to the date string.
        builder.setItems(historicoAulas.toArray(new CharSequence[historicoAulas.size()]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                String dataHistorico = historicoAulas.get(item);
                bt_dataInicio.setText(String.format(getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_3), dataHistorico));
                if (checkDatasValidas())
                    makeHTTPRequest();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Mirror of chooseDataInicio for the end label, with the same rule that the new label text
     * stays even when validation fails.
     */
    public void chooseDataFim(View v) {
        LayoutUtilities.setAppLocale(this);
        if (historicoAulas.size() == 0) {
            Toast.makeText(VirtualGymChartsEvolutionGroupClassesActivity.this, getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_1), Toast.LENGTH_LONG).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymChartsEvolutionGroupClassesActivity.this);
        builder.setTitle(R.string.VirtualGymChartsEvolutionGroupClassesActivity_5);
        builder.setItems(historicoAulas.toArray(new CharSequence[historicoAulas.size()]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                String dataHistorico = historicoAulas.get(item);
                bt_dataFim.setText(String.format(getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_2), dataHistorico));
                if (checkDatasValidas())
                    makeHTTPRequest();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Recovers both dates from the label text and accepts the pair only when neither holds the
     * text of R.string.VirtualGymChartsEvolutionGroupClassesActivity_8 and the start is not after
     * the end; equal dates pass. Each rejection shows its own toast except a parse failure, which
     * returns false silently.
     */
    public boolean checkDatasValidas() {
        // A label without ": " throws ArrayIndexOutOfBoundsException here, outside the try block
        // below.
        String dataInicio = bt_dataInicio.getText().toString().split(": ")[1];
        String dataFim = bt_dataFim.getText().toString().split(": ")[1];
        // The end date is checked first, so when both labels hold that text only the end-date
        // toast appears.
        if (dataFim.contains(getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_8))) {
            Toast.makeText(VirtualGymChartsEvolutionGroupClassesActivity.this, R.string.VirtualGymChartsEvolutionGroupClassesActivity_6, Toast.LENGTH_SHORT).show();
            return false;
        } else if (dataInicio.contains(getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_8))) {
            Toast.makeText(VirtualGymChartsEvolutionGroupClassesActivity.this, R.string.VirtualGymChartsEvolutionGroupClassesActivity_7, Toast.LENGTH_SHORT).show();
            return false;
        }

        try {
            // A default SimpleDateFormat is lenient, so an out-of-range day or month rolls over
            // instead of failing to parse.
            SimpleDateFormat spf = new SimpleDateFormat("dd-MM-yyyy");
            Date dataInicioConv = spf.parse(dataInicio);
            Date dataFimConv = spf.parse(dataFim);
            if (dataInicioConv.after(dataFimConv)) {
                Toast.makeText(VirtualGymChartsEvolutionGroupClassesActivity.this, R.string.VirtualGymChartsEvolutionGroupClassesActivity_9, Toast.LENGTH_LONG).show();
                return false;
            }

            return true;
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Builds the chart page URL from the class id and the two label dates and loads it into the
     * WebView with the stored token as a bearer header; the progress dialog shown here is
     * dismissed when the page finishes loading.
     */
    private void makeHTTPRequest() {
        progressDialog.showProgressDialog();
        String url = Constants.URL_GROUP_CLASSES_HISTORY_CHARTS;
        String dataInicio = bt_dataInicio.getText().toString().split(": ")[1];
        String dataFim = bt_dataFim.getText().toString().split(": ")[1];

        // Dates are appended as shown on the labels, in "dd-MM-yyyy" form, without URL encoding.
        url += "?fk_idFuncionariosAtividadesGrupo=" + fk_idFuncionariosAtividadesGrupo;
        url += "&data_inicio=" + dataInicio;
        url += "&data_fim=" + dataFim;
        url += "&blackBackground=1";

        urlFinal = url;
        chartview.getSettings().setDomStorageEnabled(true);
        chartview.getSettings().setJavaScriptEnabled(true);
        chartview.getSettings().setBuiltInZoomControls(true);
        Log.d("RESTCLIENT", "urlFinal: " + urlFinal);
        SharedPreferences sharedPrefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        final Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        // Falls back to the literal default string when no token is saved, the same way the
        // history fetch does.
        headers.put("Authorization", "Bearer " + sharedPrefs.getString("accessToken", "accessToken"));
        headers.put("Accept-Language", RestClient.lang);
        // Posting defers the load to the WebView's message queue; when this method runs on the UI
        // thread, the client set just below is already installed by the time loadUrl executes.
        chartview.post(new Runnable() {
            @Override
            public void run() {
                chartview.loadUrl(urlFinal, headers);
            }
        });

        // Reinstalled on every call; onPageFinished reveals the chart and ends the progress dialog
        // started at the top of this method.
        chartview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                chartview.setVisibility(View.VISIBLE);
                progressDialog.dismissProgressDialog();

            }
        });
    }

    /**
     * Receives token results from AccessTokenUtilities. When a token was generated, the request
     * recorded in requestToReload is repeated and the marker cleared, so a later notification does
     * not repeat it again. Any other value clears the training plan singleton and returns to the
     * login screen with FLAG_ACTIVITY_CLEAR_TOP, finishing this activity.
     */
    @Override
    public void onTokenChange(Integer integer) {
        if (integer == AccessTokenUtilities.TOKEN_GERADO) {
            if (requestToReload != null)
                if (requestToReload == 1) {
                    getAllGroupClassesFromId();
                }
            requestToReload = null;

        } else {
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            Intent intent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }
}
