/*
 * Lets a member record values for one exercise of a training plan. It also lists past values for a
 * chosen evolution parameter, updates or deletes them, and runs a duration/rest countdown.
 * onCreate reads the exercise and category from the intent extras, takes the matching parameter
 * list from the ListaPlanoTreino singleton, fills two parallel chooser lists and loads the history
 * of the first parameter. Each server call reads the access token from preferences first. When a
 * JSON reply carries a status outside 200–299, the activity registers as token observer and stores
 * a reload code with its arguments, and onTokenChange repeats that call or sends the user to
 * login. The countdown runs in CountdownTimerService, fed through static fields, and reports back
 * through the local broadcast "time_info", which TimerStatusReceiver draws on screen.
 */
package com.syrevan.FMFitnessMove;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.library.CardioFitness;
import com.syrevan.FMFitnessMove.library.Constants;
import com.syrevan.FMFitnessMove.library.ConstantsNew;
import com.syrevan.FMFitnessMove.library.CountdownTimerService;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.CustomListViewHistoricByParameter;
import com.syrevan.FMFitnessMove.library.EvolucaosPlanoTreino;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.ListaPlanoTreino;
import com.syrevan.FMFitnessMove.library.Musculacao;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.SubPlanoTreino;
import com.syrevan.FMFitnessMove.library.TreinoFuncional;
import com.syrevan.FMFitnessMove.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.FMFitnessMove.library.tokenObserver.Subject;
import com.syrevan.FMFitnessMove.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so a token refresh started by a failed request can call onTokenChange
 * back, and OnTouchListener so touches only hide the keyboard.
 */
public class VirtualGymInsertDataActivity extends CustomAppCompatActivity implements
        TokenObserver, View.OnTouchListener{
    /**
     * Label/unit/id entries that preencherArrayValores appends to for one training type; each call
     * adds to what is already there.
     */
    private ArrayList<classeCardio> arrayValoresCardio;
    private ArrayList<classeMusculacao> arrayValoresMusc;
    private ArrayList<classeTreinoFuncional> arrayValoresTreinoFuncional;
    private TextView nomeExercicio;
    private ImageView imagemExercicio;
    private ListView listViewHistoricByParameter;
    /**
     * Rebuilt from the server reply on every history load, one entry per record;
     * updatRegisteredData reads its first element.
     */
    private List<ListViewItem> items;
    private CustomListViewHistoricByParameter adapter;
    private String numSocio;
    private String idExercicio;
    private String tipoPlanoTreino;
    private String sequence;
    private String freq_cardiaca;
    private String calorias;
    private String distancia;
    private String repeticoes;
    private String cargaM;
    private String cargaRM;
    private String cargaTF;

    private Button buttonRest;
    private Button buttonDuration;
    private TextView textViewTimer;
    private ImageView imageViewPlay;
    private LinearLayout linearLayoutTimer;

    /**
     * Set only when a reply reports a bad status, just before a new token is requested.
     */
    private Subject mAccessTokenUtilities;
    private ProgressDialog progressDialog;
    /**
     * Code of the call to repeat once a new token exists: 1 history load, 2 insert, 3 update, 5
     * delete; null when nothing is pending, and reset to null by onTokenChange after a new token
     * is reported.
     */
    private Integer requestToReload = null;
    /**
     * Saved when a history load fails on the token; onTokenChange only checks that this and
     * tipoTreinoToReload are non-null before reloading.
     */
    private String tipoToReload;
    private String tipoTreinoToReload;
    /**
     * Record id and new value kept for replaying an update (code 3) or a delete (code 5, id only).
     */
    private String idRegistoToReload;
    private String valueToReload;

    private Button spinnerTipoValor;
    private EditText editTextValor;
    private EditText editTextValorClearFocus;
    private RelativeLayout linearLayoutInsertData;
    /**
     * Replaced again in onCreate by the same singleton getter.
     */
    ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
    /**
     * Plan letter from the intent extras; isFinalize matches it against stored plans, and it is
     * sent with every insert.
     */
    private char plano;
    private TimerStatusReceiver receiver;
    private Integer idPlanoTreino = null;

    /**
     * isPaused and isCanceled are both true while the timer is idle; the play button starts the
     * service when either is true and stops it otherwise.
     */
    private boolean isPaused = true;
    private boolean isCanceled = true;
    private long reminingTime = 0;
    /**
     * Seconds of the selected timer mode; startService hands it to the service on a fresh start
     * and stopService writes it back to the display.
     */
    private int initTime = 0;
    private int error = 0;
    /**
     * Exercise whose record list is updated after a save; insert and update pick one of these
     * three by the parameter's group type 1, 2 or 3.
     */
    private Musculacao exercicioM;
    private TreinoFuncional exercicioTF;
    private CardioFitness exercicioC;
    /**
     * Index into evolucaosPlanoTreinos, spinnerEscolhasId and spinnerEscolhasDesc; onCreate fills
     * them in the same order, so one index names the same parameter in all three.
     */
    Integer currentIndex = 0;
    ArrayList<EvolucaosPlanoTreino> evolucaosPlanoTreinos;

    /**
     * Pattern of the selected parameter; the entered text must match it entirely (String.matches)
     * before an insert or update is sent.
     */
    String regex = "";
    String resposta = "";

    ArrayList<Integer> spinnerEscolhasId;
    ArrayList<String> spinnerEscolhasDesc;
    /**
     * tempo and intervalo are seconds from the exercise prescription, set in configLayout; zero
     * means that mode has no button.
     */
    int tempo = 0;
    int intervalo = 0;

    /**
     * When true, starting resets the service to initTime and stopping restores initTime on screen;
     * the pause path sets it false so the next start resumes from the service's own seconds.
     */
    boolean isStopped = true;
    String label = "";

    CountDownTimer timer;
    /**
     * 0 (the default when the extra is missing) means the parameter list is chosen from the
     * tipoPlanoTreino text; any other value is used directly as the map key.
     */
    private  Integer exerciseMainCategory = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.insert_data);
        LayoutUtilities.correctRotation(this);
        receiver = new TimerStatusReceiver();
        // Views must exist before the extras are shown, so importarAssets runs before any field
        // below touches them.
        planoTreino = ListaPlanoTreino.getSingletonInstance();

        arrayValoresCardio = new ArrayList<VirtualGymInsertDataActivity.classeCardio>();
        arrayValoresMusc = new ArrayList<VirtualGymInsertDataActivity.classeMusculacao>();
        arrayValoresTreinoFuncional = new ArrayList<VirtualGymInsertDataActivity.classeTreinoFuncional>();

        // finish() only schedules the close, so the rest of onCreate still runs against the empty
        // plan.
        if (planoTreino.receberTamanho() == 0) {
            finish();
        }

        importarAssets();

        Bundle extras = getIntent().getExtras();
        nomeExercicio.setText(extras.getString("nomeExercicio"));
        idExercicio = extras.getString("idExercicio");
        tipoPlanoTreino = extras.getString("tipoPlanoTreino");
        numSocio = extras.getString("numSocio");
        // getInt yields 0 when the extra is absent.
        idPlanoTreino = extras.getInt("id_planoTreino");
        exerciseMainCategory = extras.getInt("exerciseMainCategory", 0);

        spinnerEscolhasId = new ArrayList<>();
        spinnerEscolhasDesc = new ArrayList<>();

        // The category text selects the key of the evolutions map: "TREINO FUNCIONAL" gives 1,
        // "CARDIO FITNESS" gives 2, "MUSCULAÇÃO" gives 3; any other text leaves the list null and
        // the screen closes below.
        if (exerciseMainCategory == 0) {
            if (tipoPlanoTreino.equals("TREINO FUNCIONAL")) {
                evolucaosPlanoTreinos = planoTreino.getEvolucoesPlanoTreino().get(1);

            } else if (tipoPlanoTreino.equals("MUSCULAÇÃO")) {
                evolucaosPlanoTreinos = planoTreino.getEvolucoesPlanoTreino().get(3);

            } else if (tipoPlanoTreino.equals("CARDIO FITNESS")) {
                evolucaosPlanoTreinos = planoTreino.getEvolucoesPlanoTreino().get(2);
            }
        }
        else{
            // Non-zero category: e.g. exerciseMainCategory 4 reads key 4 of the evolutions map,
            // and a missing key leaves the list null.
            if (planoTreino != null &&planoTreino.getEvolucoesPlanoTreino()!=null){
                evolucaosPlanoTreinos = planoTreino.getEvolucoesPlanoTreino().get(exerciseMainCategory);

            }
        }


        // Id and description lists are filled in the list's order so currentIndex addresses the
        // same parameter in both.
        if(evolucaosPlanoTreinos != null) {
            for (EvolucaosPlanoTreino evolucaosPlanoTreino : evolucaosPlanoTreinos) {
                spinnerEscolhasId.add(evolucaosPlanoTreino.idRelacaoEvolucaoGruposTreino);
                spinnerEscolhasDesc.add(evolucaosPlanoTreino.descricaoEvolucao);
            }
        }else{
            finish();
        }

        // plano and sequence must be read before configLayout, which looks up the exercise by
        // both.
        plano = extras.getChar("plano");
        sequence = extras.getString("sequence");

        configLayout(sequence, null);
        // Picks the first parameter and starts its history load; returns early when the list is
        // empty.
        escolherPrimeiroTipoValor();

        imagemExercicio.setImageBitmap(null);

        // The button opens a list dialog rather than acting as a real spinner.
        spinnerTipoValor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                escolherTipoValor();
            }
        });

        linearLayoutInsertData.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideSoftKeyboard(VirtualGymInsertDataActivity.this);
            }
        });

        // The up arrow is handled in onOptionsItemSelected by closing the screen.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.insert_exerciises);

        // Register the receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("time_info"));

    }

    /**
     * Undoes the receiver registration made at the end of onCreate, so no broadcast reaches a
     * destroyed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregister the receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds every view used later and makes the keyboard's Done action submit the value, the same
     * as the save button.
     */
    public void importarAssets(){
        nomeExercicio = (TextView) findViewById(R.id.TextViewNomeExercicio);
        imagemExercicio = (ImageView) findViewById(R.id.imageViewexErcicio);
        spinnerTipoValor  = (Button) findViewById(R.id.spinnerTipoValor);

        editTextValor = (EditText) findViewById(R.id.editTextValor);
        editTextValor.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;
                // Only IME_ACTION_DONE is consumed; other actions return false so the default
                // handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    inserirEvolucoesTreinoServidor();
                    handled = true;
                }
                return handled;
            }
        });

        // Second text field that takes focus after a submit, moving focus off the value field.
        editTextValorClearFocus = (EditText) findViewById(R.id.editTextValorClearFocus);

        linearLayoutTimer = (LinearLayout) findViewById(R.id.linearLayoutTimer);
        buttonRest = (Button) findViewById(R.id.buttonRest);
        buttonDuration= (Button) findViewById(R.id.buttonDuration);
        textViewTimer = (TextView) findViewById(R.id.textViewTimer);
        imageViewPlay = (ImageView) findViewById(R.id.imageViewPlay);

        listViewHistoricByParameter = (ListView) findViewById(R.id.listViewHistoricByParameter);
        linearLayoutInsertData = (RelativeLayout) findViewById(R.id.linearLayoutInsertData);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        hideSoftKeyboard(this);

        return super.onTouchEvent(event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


    /**
     * Appends fixed label/unit/id entries for one training type: "MUSCULAÇÃO" adds two load
     * entries, and any text other than the two named types adds three cardio entries (distance,
     * calories, max heart rate). Exceptions are swallowed.
     */
    public void preencherArrayValores(String tipoTreino) {
        classeTreinoFuncional objecto;
        classeCardio objecto2;
        classeMusculacao objecto3;

        try {
            if (tipoTreino.equals("TREINO FUNCIONAL")) {
                objecto = new classeTreinoFuncional("Repetições", "Reps", "1");
                objecto = new classeTreinoFuncional("Carga", "Kg", "2");
                arrayValoresTreinoFuncional.add(objecto);
                objecto = new classeTreinoFuncional("Repetições", "Reps", "1");
                arrayValoresTreinoFuncional.add(objecto);
            } else if (tipoTreino.equals("MUSCULAÇÃO")) {
                objecto3 = new classeMusculacao("Carga", "Kg", "1");
                arrayValoresMusc.add(objecto3);
                objecto3 = new classeMusculacao("Carga(RM)", "Kg", "2");
                arrayValoresMusc.add(objecto3);
            } else {
                objecto2 = new classeCardio("Distância", "Km", "1");
                arrayValoresCardio.add(objecto2);
                objecto2 = new classeCardio("Calorias", "Kcal", "2");
                arrayValoresCardio.add(objecto2);
                objecto2 = new classeCardio("F.C. Máx", "Bpm", "3");
                arrayValoresCardio.add(objecto2);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onTouch(View arg0, MotionEvent arg1) {

        hideSoftKeyboard(VirtualGymInsertDataActivity.this);

        return true;
    }


    /**
     * Lists the parameter descriptions; the chosen position becomes currentIndex, from which regex
     * and the hint are read and the history is reloaded.
     */
    public void escolherTipoValor() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.VirtualGymInsertDataActivity_1);
        builder.setItems(
                spinnerEscolhasDesc.toArray(new CharSequence[spinnerEscolhasDesc.size()]),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int item) {
                        currentIndex  = item;
                        spinnerTipoValor.setText(spinnerEscolhasDesc.get(currentIndex));
                        regex = evolucaosPlanoTreinos.get(currentIndex).regex;
                        editTextValor.setHint(evolucaosPlanoTreinos.get(currentIndex).abreviatura);

                        loadHistoryByParameter();
                    }
                });
        builder.create().show();
    }


    /**
     * Same as a choice of position 0 in escolherTipoValor, without the dialog.
     */
    public void escolherPrimeiroTipoValor() {

        if(spinnerEscolhasDesc.size() == 0)
            return;
        currentIndex = 0;
        spinnerTipoValor.setText(spinnerEscolhasDesc.get(currentIndex));
        regex = evolucaosPlanoTreinos.get(currentIndex).regex;

        editTextValor.setHint(evolucaosPlanoTreinos.get(currentIndex).abreviatura);

        loadHistoryByParameter();
    }

    // Carrega o histórico de registos do parâmetro selecionado.
    public void loadHistoryByParameter() {

        // If the dialog cannot be shown the error is ignored and progressDialog keeps its previous
        // value.
        try {
            progressDialog = ProgressDialog.show(VirtualGymInsertDataActivity.this, "", getString(R.string.VirtualGymInsertDataActivity_2));
        }catch (Exception e){

        }
        //Create RequestParams object
        RequestParams params = new RequestParams();

        // The query names the member, the parameter's group type, the parameter id and the
        // exercise; newVersion is sent as 1.
        params.put("fk_numSocio", numSocio);
        params.put("type", evolucaosPlanoTreinos.get(currentIndex).idGruposPlanoTreino);
        params.put("fk_idRelacaoEvolucaoGruposTreino", spinnerEscolhasId.get(currentIndex));

        params.put("fk_idMaq", idExercicio);
        params.put("newVersion", 1);

        // The token is read fresh on every call so one refreshed by AccessTokenUtilities is used;
        // "accessToken" is the fallback when none is saved.
        SharedPreferences settings = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        RestClient.currentToken = settings.getString("accessToken", "accessToken");

        RestClient.get("api.php?method=getHistoricOfEvolutionsByParameterNew",params, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers,byte[] response) {

                items = new ArrayList<ListViewItem>();
                String s = null;

                // A decoding failure leaves an empty string, which then fails to parse and lands
                // in the JSON catch below.
                try {
                    s = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    s = "";
                }

                try {
                    JSONObject obj = new JSONObject(s);

                    int responseStatus = 0;

                    // A body with no "status" skips this check. A status such as 401 falls outside
                    // 200–299, so a new token is requested with the still-open progress dialog,
                    // the load is marked as code 1 and the method returns.
                    if(obj.has("status")){
                        responseStatus = obj.getInt("status");

                        if(responseStatus < 200 || responseStatus > 299){
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymInsertDataActivity.this);
                            requestToReload = 1;
                            // Both values are only tested for null in onTokenChange; the repeated
                            // load reads currentIndex again.
                            tipoToReload = String.valueOf(evolucaosPlanoTreinos.get(currentIndex).idGruposPlanoTreino);
                            tipoTreinoToReload = String.valueOf(spinnerEscolhasId.get(currentIndex));

                            ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(VirtualGymInsertDataActivity.this, getApplicationContext(), progressDialog);

                            return;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                items = new ArrayList<ListViewItem>();

                try {
                    JSONObject obj = new JSONObject(s);

                    // The flag arrives as a string: "0" hides the list with a message, "1" builds
                    // it; a missing key throws into the catch below.
                    if (Integer.parseInt(obj.getString("successGetHistoricOfEvolutionsByParameter")) == 0)
                    {
                        if(progressDialog != null && !isFinishing()){
                            progressDialog.dismiss();
                        }
                        listViewHistoricByParameter.setVisibility(View.INVISIBLE);
                        Toast.makeText(getBaseContext(),
                                getString(R.string.no_comunication_message), Toast.LENGTH_LONG).show();
                    }
                    else if (Integer.parseInt(obj.getString("successGetHistoricOfEvolutionsByParameter")) == 1)
                    {
                        listViewHistoricByParameter.setVisibility(View.VISIBLE);
                        JSONObject jis = new JSONObject(s);
                        JSONArray jsonarra = jis
                                .getJSONArray("getHistoricOfEvolutionsByParameter");
                        // Each array element becomes a ListViewItem carrying id, value, date and
                        // unit.
                        for (int i = 0; i < jsonarra.length(); i++) {
                            JSONObject insideobj = jsonarra.getJSONObject(i);

                            String idRegisto = insideobj.getString("id");
                            String valorRegisto = insideobj.getString("valor");
                            String dataRegisto = insideobj.getString("data");
                            String unidadeRegisto = insideobj.getString("unidade")  ;

                            ListViewItem item = new ListViewItem(idRegisto, valorRegisto, dataRegisto, unidadeRegisto);
                            // The text "null" becomes 0; any other value must parse as an integer.
                            item.numFuncionario = insideobj.getString("fk_numFuncionario").equals("null") ? 0 : Integer.parseInt(insideobj.getString("fk_numFuncionario"));
                            items.add(item);
                        }

                        // A new adapter is made on every load, replacing the earlier list.
                        adapter = new CustomListViewHistoricByParameter(VirtualGymInsertDataActivity.this, items);
                        listViewHistoricByParameter.setAdapter(adapter);

                        try{
                            if(progressDialog != null && !isFinishing()){
                                progressDialog.dismiss();
                            }
                        }catch (Exception e){

                        }
                    }
                } catch (JSONException e) {
                    // A malformed reply hides the list and shows an error toast.
                    if(!isFinishing()) {
                        progressDialog.dismiss();
                    }
                    listViewHistoricByParameter.setVisibility(View.INVISIBLE);
                    Toast.makeText(getBaseContext(),
                            R.string.VirtualGymInsertDataActivity_3, Toast.LENGTH_LONG).show();
                    e.printStackTrace();

                }

            }

            // Quando ocorre uma falha no acesso ao servidor apresenta este
            // mensagem.
            @Override
            public void onFailure(int statusCode, Header[] arg1,byte[] response, Throwable error) {
                // A transport failure closes the dialog through LayoutUtilities, hides the list
                // and shows the no-connection message.
                LayoutUtilities.dismissProgressDialog(VirtualGymInsertDataActivity.this,progressDialog);
                listViewHistoricByParameter.setVisibility(View.INVISIBLE);
                Toast.makeText(getBaseContext(),
                        getString(R.string.no_comunication_message), Toast.LENGTH_LONG).show();
            }

        });
    }

    /**
     * Opens the evolution charts screen with this exercise's name, id, member, plan type and plan
     * id.
     */
    public void openChartsEvolution(View v){
        Intent intent = new Intent(getApplicationContext(), VirtualGymChartsEvolutionActivity.class);
        intent.putExtra("nomeExercicio", nomeExercicio.getText().toString());
        intent.putExtra("idExe", idExercicio);
        intent.putExtra("numSocio", numSocio);
        intent.putExtra("tipoPlanoTreino", tipoPlanoTreino);
        intent.putExtra("idPlanoTreino", idPlanoTreino);

        VirtualGymInsertDataActivity.this.startActivity(intent);
    }

    /**
     * View overload for click handlers; delegates to the no-argument version.
     */
    public void inserirEvolucoesTreinoServidor(View v){
        inserirEvolucoesTreinoServidor();
    }

    // Insere os registos necessários para a base de dados
    public void inserirEvolucoesTreinoServidor() {

        // Validar se todos os campos um foram preenchidos
        if (editTextValor.length() == 0) {
            Toast.makeText(this,
                    R.string.VirtualGymInsertDataActivity_4,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Verificar se a frequencia máxima é superior a 220.
        if (editTextValor.length() != 0 && spinnerTipoValor.getText().toString().equals("F.C. Máx") && Float.parseFloat(editTextValor.getText().toString()) > 220) {
            Toast.makeText(this,
                    R.string.VirtualGymInsertDataActivity_5,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (editTextValor.length() != 0 && spinnerTipoValor.getText().toString().equals("F.C. Máx") && Float.parseFloat(editTextValor.getText().toString()) > 1000) {
            Toast.makeText(this,
                    R.string.VirtualGymInsertDataActivity_6,
                    Toast.LENGTH_SHORT).show();
        }

        // Verificar se o pano de treino pode ser finalizado.
        if (isFinalize()) {
            showAlertDialogMessage(
                    String.format(getString(R.string.VirtualGymInsertDataActivity_7), plano),
                    String.format(getString(R.string.VirtualGymInsertDataActivity_8), plano));

            return;
        }

        // Caso todas as verificações sejam efetuadas corretamente, então insere o registo de dados do exercício no servidor.
        progressDialog = ProgressDialog.show(VirtualGymInsertDataActivity.this, "", getString(R.string.VirtualGymInsertDataActivity_9));
        try {
            insertRegisteredData();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Moves focus to the helper field after the request has been started.
        if(editTextValorClearFocus!=null){
            editTextValorClearFocus.requestFocus();
        }

    }

    // Verifica se o pano de treino pode ser finalizado.
    public boolean isFinalize() {

        SharedPreferences settings = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        List<String> listaGrupoDePlanoTreino = new ArrayList<String>(Arrays.asList(settings.getString("listOfPlans", "").split(";")));

        List<String> subPlanoTreino;
        for (int i = 0; i < listaGrupoDePlanoTreino.size(); i++) {

            Character aux = listaGrupoDePlanoTreino.get(i).charAt(listaGrupoDePlanoTreino.get(i).length() - 1);

            if (aux == plano) {
                planoTreino.receberExerciciosPorPlano(aux);

                subPlanoTreino = new ArrayList<String>(Arrays.asList(settings.getString("PLANO " + plano, "").split(";")));

                for (int j = 0; j < subPlanoTreino.size(); j++) {

                    // Verifica se algum exercício do plano tem o estado 2 ou 3.
                    if ((subPlanoTreino.get(j).contains("3") || subPlanoTreino.get(j).contains("2"))) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    // Mensagem para mostrar que o pano de treino já foi finalizado ou por mostrar um aviso.
    public void showAlertDialogMessage(String tittle, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymInsertDataActivity.this);

        // Set Dialog Title
        builder.setTitle(tittle);

        // Set Dialog Message
        builder.setMessage(message);

        // Positive button
        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        // Set Alert Dialog Icon
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        // Create Alert Dialog
        AlertDialog alertDialog = builder.create();
        // Show Alert Dialog
        alertDialog.show();
    }

    // Insere valor (Carga ou Kcal)
    private void insertRegisteredData() throws JSONException {
        String registo = editTextValor.getText().toString();
        if(!registo.matches(regex)){
            String message = getString(R.string.VirtualGymInsertDataActivity_10);
            message += "\n";

            if(evolucaosPlanoTreinos.get(currentIndex).tipoResposta.equals("FLOAT")){
                message += getString(R.string.VirtualGymInsertDataActivity_11);
            }else if(evolucaosPlanoTreinos.get(currentIndex).tipoResposta.equals("INT")){
                message += getString(R.string.VirtualGymInsertDataActivity_12);
            }
            showAlertDialogMessage(getString(R.string.VirtualGymInsertDataActivity_13), message);
            if(!isFinishing()){
                progressDialog.dismiss();
            }

            return;
        }

        JSONObject obj = new JSONObject();

        hideKeyboard(this);

        SharedPreferences settings = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        obj.put("id_planoTreino", settings.getString("id_planoTreino", ""));
        obj.put("plano", ""+plano);

        // Captured as finals so the callback uses the parameter that was selected when the request
        // was sent, even if currentIndex changes meanwhile.
        final int type = evolucaosPlanoTreinos.get(currentIndex).idGruposPlanoTreino;
        final int fk_idRelacaoEvolucaoGruposTreino = evolucaosPlanoTreinos.get(currentIndex).idRelacaoEvolucaoGruposTreino;
        obj.put("type", type);
        obj.put("idExercicio", idExercicio);
        obj.put("numSocio", numSocio);
        obj.put("fk_idRelacaoEvolucaoGruposTreino",fk_idRelacaoEvolucaoGruposTreino);
        obj.put("registo", editTextValor.getText().toString());
        obj.put("numFuncionario", settings.getString("numFuncionario", ""));

        // The body is sent as UTF-8 so accented text survives.
        StringEntity entity = new StringEntity(obj.toString(), "UTF-8");

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(this, Constants.BASE_URL,"api.php?method=addEvolutions", entity, new AsyncHttpResponseHandler() {

            public void onSuccess(int statusCode,Header[] headers,byte[] response) {
                String s = null;

                try {
                    s = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    s = "";
                }

                try {
                    JSONObject obj = new JSONObject(s);

                    int responseStatus = 0;

                    if(obj.has("status")){
                        responseStatus = obj.getInt("status");

                        // Code 2 saves no arguments: the replay re-reads the field, currentIndex
                        // and preferences, so the typed value must still be in editTextValor.
                        if(responseStatus < 200 || responseStatus > 299){
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymInsertDataActivity.this);
                            requestToReload = 2;

                            ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(VirtualGymInsertDataActivity.this, getApplicationContext(), progressDialog);

                            return;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The progress dialog closes here, before the body is examined.
                if(!isFinishing()){
                    progressDialog.dismiss();
                }

                try {
                    JSONObject obj = new JSONObject(s);

                    // getString throws when "success" is missing, which jumps to the catch and
                    // skips the clear and reload below.
                    if (obj.getString("success") != null) {

                        if (Integer.parseInt(obj.getString("success")) == 1) {

                            // Mostra mensagem.
                            String abreviatura;
                            try {
                                // Falls back to an empty abbreviation if the parameter lookup
                                // fails.
                                abreviatura = evolucaosPlanoTreinos.get(currentIndex).abreviatura;
                            }catch (Exception e){
                                abreviatura = "";
                            }
                            showMessage(getString(R.string.VirtualGymInsertDataActivity_14), registo, abreviatura);

                            // Atualizar última carga realizada
                            SubPlanoTreino currentSubPlanoTreino = null;
                            // Group type 1 updates exercicioM, 2 exercicioTF and 3 exercicioC; any
                            // other type updates nothing.
                            if(type == 1) {
                                currentSubPlanoTreino = exercicioM;
                            }else if(type == 2){
                                currentSubPlanoTreino = exercicioTF;
                            }else if(type == 3){
                                currentSubPlanoTreino = exercicioC;
                            }

                            if(currentSubPlanoTreino != null) {

                                Boolean hasFound = false;

                                // Every last record of this parameter gets the new value; with
                                // none found, a record is appended whose name, icon and
                                // abbreviation come from the last matching parameter in
                                // evolucaosPlanoTreinos. For example a first save of 50 for
                                // parameter 7 appends one record with value "50".
                                for (SubPlanoTreino.Record record : currentSubPlanoTreino.getLastRecord()) {
                                    if (fk_idRelacaoEvolucaoGruposTreino == record.idRelacaoEvolucaoGruposTreino){
                                        record.registo = editTextValor.getText().toString();
                                        hasFound = true;
                                    }
                                }

                                if(!hasFound){
                                    String nomeEvolucao = "";
                                    String iconName = "";
                                    String abreviatura_tmp = "";

                                    for(EvolucaosPlanoTreino evol: evolucaosPlanoTreinos){
                                        if (fk_idRelacaoEvolucaoGruposTreino == evol.idRelacaoEvolucaoGruposTreino){
                                            nomeEvolucao = evol.descricaoEvolucao;
                                            iconName = evol.iconName;
                                            abreviatura_tmp = evol.abreviatura;
                                        }
                                    }
                                    currentSubPlanoTreino.getLastRecord().add(new SubPlanoTreino.Record(
                                            Integer.parseInt(currentSubPlanoTreino.getIdExercicio()),
                                            fk_idRelacaoEvolucaoGruposTreino,
                                            editTextValor.getText().toString(),
                                            type,
                                            nomeEvolucao, iconName, abreviatura_tmp));
                                }

                            }

                            // setResult keeps only the latest call, so the caller receives
                            // CHANGE_VALUES_PLAN_TRAINNING with an empty intent.
                            Intent mIntent = new Intent();
                            setResult(Activity.RESULT_OK, mIntent);

                            Intent intent = new Intent();
                            setResult(ConstantsNew.CHANGE_VALUES_PLAN_TRAINNING, intent);

                            // getJSONArray throws if "goalsReached" is absent, which skips the
                            // clear and reload below.
                            JSONArray metas = new JSONObject(s).getJSONArray("goalsReached");
                            HashMap<String, String> map = new HashMap<String, String>();
                            if(metas != null){
                                for(int i = 0; i < metas.length(); i++){
                                    JSONObject metasResponse = metas.getJSONObject(i);
                                    String nomeMeta = metasResponse.getString("nomeMeta");
                                    String diffDays = metasResponse.getString("diffDays");
                                    // An empty or "null" day count is treated as 0, meaning the
                                    // goal is reached now.
                                    if(diffDays.length()==0  || diffDays.equals("null"))
                                    {
                                        diffDays = "0";
                                    }
                                    // Goals are keyed by name, so a repeated name keeps only its
                                    // last day count.
                                    map.put(nomeMeta, diffDays);
                                }
                            }
                            // One goal gets the singular header and no dash; several get the
                            // plural header and a "- " before each line. For example {"Peso": "3"}
                            // yields the header plus "Peso em 3 dia(s).", while a count of "0"
                            // uses the reached-goal text instead.
                            if(map.size() != 0) {
                                String message = "";
                                if(map.size() == 1){
                                    message += getString(R.string.VirtualGymInsertDataActivity_15);
                                }else{
                                    message += getString(R.string.VirtualGymInsertDataActivity_16);
                                }
                                Set<Map.Entry<String, String>> set = map.entrySet();

                                for (Map.Entry<String, String> me:set) {
                                    String key = me.getKey();
                                    String val = me .getValue();
                                    if(Integer.parseInt(val) == 0){
                                        if(map.size() > 1){
                                            message += "- ";
                                        }
                                        message += key + getString(R.string.VirtualGymInsertDataActivity_17);
                                    }else{
                                        if(map.size() > 1){
                                            message += "- ";
                                        }
                                        message += key + " em " + val + " dia(s).\n";
                                    }
                                }
                                showAlertDialogMessage(getString(R.string.VirtualGymInsertDataActivity_18), message);
                            }

                        } else {
                            Toast.makeText(VirtualGymInsertDataActivity.this, R.string.VirtualGymInsertDataActivity_19,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    // Runs after both a success and a server rejection: the field is cleared and
                    // the history reloaded.
                    editTextValor.setText("");

                    loadHistoryByParameter();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // Quando ocorre uma falha no acesso ao servidor apresenta este mensagem.
            @Override
            public void onFailure(int statusCode,Header[] headers,byte[] errorResponse, Throwable error) {
                Toast.makeText(getBaseContext(), R.string.VirtualGymInsertDataActivity_20,
                        Toast.LENGTH_LONG).show();

                if(!isFinishing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Sends a new value for an existing record, checked against the selected parameter's regex
     * first; a mismatch shows the same message as an insert and closes the shared progressDialog.
     * The type and parameter id are captured as finals for the callback, like an insert.
     */
    public void updatRegisteredData(final String idRegisto, String value) {
        RequestParams params = new RequestParams();
        if(!value.matches(regex)){
            String message = getString(R.string.VirtualGymInsertDataActivity_10);
            message += "\n";

            if(evolucaosPlanoTreinos.get(currentIndex).tipoResposta.equals("FLOAT")){
                message += getString(R.string.VirtualGymInsertDataActivity_11);
            }else if(evolucaosPlanoTreinos.get(currentIndex).tipoResposta.equals("INT")){
                message += getString(R.string.VirtualGymInsertDataActivity_12);
            }
            showAlertDialogMessage(getString(R.string.VirtualGymInsertDataActivity_13), message);
            if(!isFinishing()){
                progressDialog.dismiss();
            }
            return;
        }
        params.put("idRegist", idRegisto);
        params.put("value", value);

        final int type = evolucaosPlanoTreinos.get(currentIndex).idGruposPlanoTreino;
        final int fk_idRelacaoEvolucaoGruposTreino = evolucaosPlanoTreinos.get(currentIndex).idRelacaoEvolucaoGruposTreino;
        params.put("type", type);
        hideKeyboard(this);

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("api.php?method=updateEvolutions",params, new AsyncHttpResponseHandler() {

            public void onSuccess(int statusCode,Header[] headers,byte[] response) {
                String s = null;

                try {
                    s = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    s = "";
                }

                try {
                    JSONObject obj = new JSONObject(s);

                    int responseStatus = 0;

                    if(obj.has("status")){
                        responseStatus = obj.getInt("status");

                        if(responseStatus < 200 || responseStatus > 299){
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymInsertDataActivity.this);
                            // Code 3 keeps the record id and value so onTokenChange can resend
                            // this exact update.
                            requestToReload = 3;
                            idRegistoToReload = idRegisto;
                            valueToReload = value;

                            ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(VirtualGymInsertDataActivity.this, getApplicationContext(), progressDialog);

                            return;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(!isFinishing()){
                    progressDialog.dismiss();
                }

                try {
                    JSONObject obj = new JSONObject(s);

                    // "0" hides the list with a no-connection message; "1" confirms, updates the
                    // cached last record and reloads the history.
                    if (Integer.parseInt(obj.getString("successUpdateEvolutions")) == 0) {
                        if(progressDialog != null && !isFinishing()){
                            progressDialog.dismiss();
                        }
                        listViewHistoricByParameter.setVisibility(View.INVISIBLE);
                        Toast.makeText(getBaseContext(),
                                getString(R.string.no_comunication_message), Toast.LENGTH_LONG).show();
                    } else if (Integer.parseInt(obj.getString("successUpdateEvolutions")) == 1) {
                        Toast.makeText(getBaseContext(), R.string.VirtualGymInsertDataActivity_21,
                                Toast.LENGTH_LONG).show();

                        // Atualizar última carga realizada
                        SubPlanoTreino currentSubPlanoTreino = null;
                        // Same type-to-exercise mapping as insert.
                        if(type == 1) {
                            currentSubPlanoTreino = exercicioM;
                        }else if(type == 2){
                            currentSubPlanoTreino = exercicioTF;
                        }else if(type == 3){
                            currentSubPlanoTreino = exercicioC;
                        }
                        if(currentSubPlanoTreino != null) {

                            // Only records of the same parameter are candidates, and only when the
                            // first history entry is the record being changed.
                            for (SubPlanoTreino.Record record : currentSubPlanoTreino.getLastRecord()) {
                                if (fk_idRelacaoEvolucaoGruposTreino == record.idRelacaoEvolucaoGruposTreino && items.get(0).idRegisto == idRegisto) {
                                    record.registo = value;
                                }
                            }
                        }
                        loadHistoryByParameter();

                    }

                    if(!isFinishing()) {
                        progressDialog.dismiss();
                    }
                } catch (JSONException e) {
                    // A malformed reply closes the dialog, hides the list and shows the
                    // update-error message.
                    if(!isFinishing()) {
                        progressDialog.dismiss();
                    }
                    listViewHistoricByParameter.setVisibility(View.INVISIBLE);
                    Toast.makeText(getBaseContext(),
                            R.string.VirtualGymInsertDataActivity_22, Toast.LENGTH_LONG).show();
                    e.printStackTrace();

                }

            }

            // Quando ocorre uma falha no acesso ao servidor apresenta este
            // mensagem.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                // Transport failure: shows the update-error message and closes the dialog.
                Toast.makeText(getBaseContext(),
                        R.string.VirtualGymInsertDataActivity_22, Toast.LENGTH_LONG).show();
                if(!isFinishing()) {
                    progressDialog.dismiss();
                }
            }

        });
    }


    /**
     * Shows the title as a long toast; the formatted date and time strings are not shown.
     */
    public void showMessage(String title, String value, String abreviatura) {

        /** CURRENT DATE **/
        Calendar time = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd - MM - yyyy");
        sdf.format(time.getTime());

        /** CURRENT TIME **/
        sdf = new SimpleDateFormat("HH:mm:ss");
        sdf.format(time.getTime());

        Toast.makeText(this, title, Toast.LENGTH_LONG).show();
    }

    /**
     * Hides the keyboard using the window token of the focused view; any exception, e.g. when no
     * view has focus, is ignored.
     */
    public static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity
                    .getCurrentFocus().getWindowToken(), 0);
        }
        catch(Exception e){

        }
    }

    /**
     * Uses the content root's window token instead of the focused view, so it also works when
     * nothing has focus.
     */
    public static void hideKeyboard(Activity activity) {
        try {
            View view = activity.findViewById(android.R.id.content);
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }catch(Exception e){

        }
    }

    @Override
    public void onTokenChange(Integer tokenStatus) {
        if(tokenStatus == AccessTokenUtilities.TOKEN_GERADO){

            if(requestToReload != null){

                if(requestToReload == 1){

                    // Both saved type values must be present; they are cleared whether or not the
                    // reload ran.
                    if(tipoTreinoToReload != null && tipoToReload != null) {
                        loadHistoryByParameter();
                    }

                    tipoTreinoToReload = null;
                    tipoToReload = null;
                }

                if (requestToReload == 2){
                    try {
                        insertRegisteredData();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (requestToReload == 3){

                    // Replays with the saved id and value, which are cleared afterwards so a later
                    // token event cannot resend them.
                    if(idRegistoToReload != null && valueToReload != null) {

                        updatRegisteredData(idRegistoToReload, valueToReload);
                    }

                    idRegistoToReload = null;
                    valueToReload = null;
                }

                if (requestToReload == 5){

                    // Only the record id is needed to repeat a delete.
                    if(idRegistoToReload != null) {

                        deleteRegisteredData(idRegistoToReload);
                    }

                    idRegistoToReload = null;
                }
            }

            // Cleared even when no code was pending, so each failure is replayed at most once.
            requestToReload = null;
        }
        else{
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

            Intent i = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            // Closing all the Activities from stack
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Staring Login Activity
            startActivity(i);
            finish();
        }
    }

    /**
     * Hides the timer, then scans the exercise's prescription values: "Duracao" and "TempoSeg" set
     * tempo in seconds, "TempoMin" sets tempo to minutes × 60, and "Intervalo" sets intervalo. For
     * example TempoMin "2" and Intervalo "30" give 120 and 30, so both buttons show and duration
     * is selected. Only rest selects rest, and neither leaves the timer hidden. Any exception,
     * such as no exercise found or a non-numeric value, also leaves it hidden. Button listeners
     * are attached in every case.
     */
    public void configLayout(String sequence, Bitmap bitmap) {

        linearLayoutTimer.setVisibility(View.INVISIBLE);
        buttonRest.setText(R.string.rest_label);
        buttonDuration.setText(R.string.time_label);

        try {
            SubPlanoTreino exerciseHistoric = planoTreino
                    .receberExerciciosPelaSequencia("TreinoFuncional", plano, sequence);

            for (SubPlanoTreino.PrescriptionValue prescriptionValue : exerciseHistoric.getPrescriptionValues()){
                Log.d("RESTCLIENT", "configLayout: "+ prescriptionValue.tag);
                if(prescriptionValue.tag.equals("Duracao")){
                    tempo = Integer.parseInt(prescriptionValue.valorPrescrito);
                }else if(prescriptionValue.tag.equals("Intervalo")){
                    intervalo = Integer.parseInt(prescriptionValue.valorPrescrito);
                }else if(prescriptionValue.tag.equals("TempoMin")){
                    tempo = Integer.parseInt(prescriptionValue.valorPrescrito) * 60;
                }else if(prescriptionValue.tag.equals("TempoSeg")){
                    tempo = Integer.parseInt(prescriptionValue.valorPrescrito);
                }
            }

            if (tempo != 0 && intervalo != 0) {
                linearLayoutTimer.setVisibility(View.VISIBLE);
                buttonRest.setVisibility(View.VISIBLE);
                buttonDuration.setVisibility(View.VISIBLE);

                selectChangeTimer(1, true);
            } else if (tempo != 0 && intervalo == 0) {
                linearLayoutTimer.setVisibility(View.VISIBLE);
                buttonRest.setVisibility(View.INVISIBLE);
                buttonDuration.setVisibility(View.VISIBLE);
                selectChangeTimer(1, true);

            } else if (tempo == 0 && intervalo != 0) {
                linearLayoutTimer.setVisibility(View.VISIBLE);
                buttonRest.setVisibility(View.VISIBLE);
                buttonDuration.setVisibility(View.INVISIBLE);
                selectChangeTimer(2, true);

            }
        }catch(Exception e){

        }

        configButtons();
    }

    /**
     * Mode buttons set isStopped so the switch resets the display to the new mode's seconds; the
     * play image toggles start and stop.
     */
    public void configButtons(){
        buttonDuration.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                isStopped = true;
                selectChangeTimer(1, false);

            }
        });

        buttonRest.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                isStopped = true;
                selectChangeTimer(2, false);

            }
        });

        imageViewPlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (isPaused || isCanceled) {
                    startService();
                } else {
                    // Clearing isStopped before stopping keeps the last shown seconds, and the
                    // next start resumes instead of resetting.
                    isStopped = false;
                    stopService();
                }
            }
        });
    }

    /**
     * Type 1 selects duration and 2 rest, highlighting the chosen button and loading its seconds
     * and label. The first call from configLayout skips stopService. Every call resets the state
     * to idle and cancels timer.
     */
    public void selectChangeTimer(int type, Boolean isFirstTime) {
        if (!isFirstTime) {
            stopService();
        }

        isCanceled = true;
        isPaused = true;
        imageViewPlay.setBackgroundResource(R.drawable.play);
        if (timer!= null)
            timer.cancel();

        if (type == 1) {
            buttonDuration.setBackgroundResource(R.color.gymColor);
            buttonRest.setBackgroundResource(R.color.blackColor);
            textViewTimer.setText(String.valueOf(tempo));
            initTime = tempo;
            label = getString(R.string.time_label);
        } else if (type == 2) {
            buttonDuration.setBackgroundResource(R.color.blackColor);
            buttonRest.setBackgroundResource(R.color.gymColor);
            textViewTimer.setText(String.valueOf(intervalo));
            initTime = intervalo;
            label = getString(R.string.rest_label);
        }
    }

    /**
     * Sets canceledOnStart, stops any running service, then sets the static fields before starting
     * it, so they are in place when the new run begins.
     */
    public void startService() {

        CountdownTimerService.canceledOnStart = true;
        stopService(new Intent(this, CountdownTimerService.class));

        imageViewPlay.setBackgroundResource(R.drawable.pause);
        isPaused = false;
        isCanceled = false;

        // Only a stopped timer is reset to initTime; after a pause the service keeps its remaining
        // seconds.
        if (isStopped) {
            CountdownTimerService.seconds = initTime;
        }

        CountdownTimerService.nomeExercicio = nomeExercicio.getText().toString();
        CountdownTimerService.label = label;
        CountdownTimerService.tipoPlanoTreino = tipoPlanoTreino;
        CountdownTimerService.idExercicio = idExercicio;

        startService(new Intent(this, CountdownTimerService.class));

    }

    /**
     * Marks the timer idle and shows the play image; the display goes back to initTime only when
     * isStopped is true.
     */
    public void stopService() {
        imageViewPlay.setBackgroundResource(R.drawable.play);
        isPaused = true;
        isCanceled = true;
        if (isStopped) {
            //canceled by button then show the value
            textViewTimer.setText("" + initTime);
        }
        stopService(new Intent(this, CountdownTimerService.class));
    }

    /**
     * Deletes a record by id with no value check. The reply's message is shown on both success and
     * failure, and a success also marks the plan as changed and reloads the history.
     */
    public void deleteRegisteredData(final String idRegisto) {
        RequestParams params = new RequestParams();
        params.put("idRegist", idRegisto);


        final int type = evolucaosPlanoTreinos.get(currentIndex).idGruposPlanoTreino;
        final int fk_idRelacaoEvolucaoGruposTreino = evolucaosPlanoTreinos.get(currentIndex).idRelacaoEvolucaoGruposTreino;
        params.put("type", type);
        hideKeyboard(this);

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("api.php?method=deleteEvolutions", params, new AsyncHttpResponseHandler() {

            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String s = null;

                try {
                    s = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    s = "";
                }

                try {
                    JSONObject obj = new JSONObject(s);

                    int responseStatus = 0;

                    if(obj.has("status")){
                        responseStatus = obj.getInt("status");

                        if(responseStatus < 200 || responseStatus > 299){
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymInsertDataActivity.this);
                            // Code 5 saves only the record id, so onTokenChange can repeat the
                            // delete after the token refresh.
                            requestToReload = 5;
                            idRegistoToReload = idRegisto;

                            ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(VirtualGymInsertDataActivity.this, getApplicationContext(), progressDialog);

                            return;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(!isFinishing()){
                    progressDialog.dismiss();
                }

                try {
                    JSONObject obj = new JSONObject(s);

                    // Flag "0" shows the server's message; "1" shows it too and then marks the
                    // result and reloads.
                    if (Integer.parseInt(obj.getString("successDeleteEvolutions")) == 0) {
                        if(progressDialog != null && !isFinishing()){
                            progressDialog.dismiss();
                        }

                        Toast.makeText(getBaseContext(),
                                obj.getString("message"), Toast.LENGTH_LONG).show();
                    } else if (Integer.parseInt(obj.getString("successDeleteEvolutions")) == 1) {
                        Toast.makeText(getBaseContext(), obj.getString("message"),
                                Toast.LENGTH_LONG).show();

                        // Tells the caller that plan values changed, the same result code an
                        // insert sets.
                        setResult(ConstantsNew.CHANGE_VALUES_PLAN_TRAINNING);

                        loadHistoryByParameter();

                    }

                    if(!isFinishing()) {
                        progressDialog.dismiss();
                    }
                } catch (JSONException e) {
                    // A malformed reply hides the list and shows the delete-error message.
                    if(!isFinishing()) {
                        progressDialog.dismiss();
                    }
                    listViewHistoricByParameter.setVisibility(View.INVISIBLE);
                    Toast.makeText(getBaseContext(),
                            R.string.insert_data_23, Toast.LENGTH_LONG).show();
                    e.printStackTrace();

                }

            }

            // Quando ocorre uma falha no acesso ao servidor apresenta este
            // mensagem.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                // Transport failure: shows the no-connection message and closes the dialog.
                Toast.makeText(getBaseContext(),
                        getString(R.string.no_comunication_message), Toast.LENGTH_LONG).show();
                if(!isFinishing()) {
                    progressDialog.dismiss();
                }
            }

        });
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Classe auxiliar de musculação
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public class classeMusculacao {
        public String nomeMusc;
        public String refMusc;
        public String idMusc;

        public classeMusculacao(String nome, String ref, String idMusc) {
            this.nomeMusc = nome;
            this.refMusc = ref;
            this.idMusc = idMusc;
        }

        public String getNomeMusc() {
            return this.nomeMusc;
        }

        public String getRefMusc() {
            return this.refMusc;
        }

        public String getIdMusc(){
            return this.idMusc;
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Classe auxiliar de Treino Funcionl
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public class classeTreinoFuncional {
        public String nomeTf;
        public String refTf;
        public String idTf;

        public classeTreinoFuncional(String nome, String ref, String idTf) {
            this.nomeTf = nome;
            this.refTf = ref;
            this.idTf = idTf;
        }

        public String getNomeTf() {
            return this.nomeTf;
        }

        public String getRefTf() {
            return this.refTf;
        }

        public String getIdTf(){
            return this.idTf;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Classe auxiliar de cardio
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public class classeCardio {
        public String nomeCardio;
        public String refCardio;
        public String idCardio;

        public classeCardio(String nome, String ref, String idCardio) {
            this.nomeCardio = nome;
            this.refCardio = ref;
            this.idCardio = idCardio;
        }

        public String getNomeCardio() {
            return this.nomeCardio;
        }

        public String getRefCardio() {
            return this.refCardio;
        }

        public String getIdCardio(){
            return this.idCardio;
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Item do histórico de registos
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public class ListViewItem {
        public String idRegisto;
        public String valorRegisto;
        public String dataRegisto;
        public String unidadeRegisto;
        public int numFuncionario;

        public ListViewItem(String idRegisto, String valorRegisto, String dataRegisto,
                            String unidadeRegisto) {
            this.idRegisto = idRegisto;
            this.valorRegisto = valorRegisto;
            this.dataRegisto = dataRegisto;
            this.unidadeRegisto = unidadeRegisto;
            this.numFuncionario = 0;
        }

    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Receiver para ouvir as mensagens do serviço para mostrar os segundos
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private class TimerStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction().equals("time_info")) {
                if (intent.hasExtra("VALUE")) {
                    if (intent.getStringExtra("VALUE").equals("STOPPED")) {
                        stopService();
                    } else {

                        if(CountdownTimerService.tipoPlanoTreino.equals(tipoPlanoTreino) && CountdownTimerService.idExercicio.equals(idExercicio)) {

                            isStopped = true;
                            imageViewPlay.setBackgroundResource(R.drawable.pause);
                            isPaused = false;
                            isCanceled = false;
                            textViewTimer.setText(intent.getStringExtra("VALUE"));
                        }
                    }
                }
            }
        }
    }
}
