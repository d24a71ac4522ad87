/*
 * Lets the user edit a training plan's general details: start and end dates, intensity,
 * observations and four category choices. The values arrive as intent extras and are kept twice,
 * as working fields that the listeners, pickers and choice dialogs update, and as an untouched
 * snapshot from launch. getData fetches the four option lists from the server, and only after they
 * are parsed does setSpinners make the category buttons open their choice dialogs. Every way out
 * goes through save, which returns the working values plus a flag telling whether any of them
 * differs from the snapshot. If the server reports a non-2xx status, a new access token is
 * requested and onTokenChange either reloads the lists or sends the user to login.
 */
package com.syrevan.FMFitnessMove;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.ListaPlanoTreino;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.FMFitnessMove.library.tokenObserver.Subject;
import com.syrevan.FMFitnessMove.library.tokenObserver.TokenObserver;
import com.syrevan.FMFitnessMove.library.ConstantsNew;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so that AccessTokenUtilities can call onTokenChange when a token
 * regeneration it started has finished, successfully or not.
 */
public class VirtualGymEditTrainPlanGeneralInfoActivity extends CustomAppCompatActivity implements TokenObserver {

    private Button buttonMetodo, buttonTrabalho, buttonAplicacao, buttonObj, buttonSave;

    private EditText editTextIntensidade, editTextObs;

    private TextView textViewInicio, textViewFim;

    /**
     * Option lists shown by the four choice dialogs; getData recreates and fills them from the
     * server response.
     */
    private ArrayList<String> metodosTreino, tiposMusculares, modosAplicacao ,objetivos;

    /**
     * requestToReload is null when nothing waits on a token refresh; getData sets it to 1 before
     * asking for a new token, and onTokenChange then reruns getData once and clears it.
     */
    private Integer numSocio, numEsquema, addDays,
                    requestToReload = null;

    /**
     * Working values: text watchers, the date picker and the choice dialogs overwrite them, and
     * save sends them back to the caller.
     */
    private String inicio = "", fim = "", intensidade = "", metodoTreino = "", tipoTrabalhoMuscular = "", modoAplicacao = "", objetivo = "", observacoes = "";

    /**
     * Snapshot of the launch values, never changed afterwards; save compares each working value
     * against its counterpart here.
     */
    private String inicioOriginal = "", fimOriginal = "", intensidadeOriginal = "", metodoTreinoOriginal = "", tipoTrabalhoMuscularOriginal = "", modoAplicacaoOriginal = "", objetivoOriginal = "", observacoesOriginal = "";

    /**
     * Parses and formats stored dates as yyyy-MM-dd, the same pattern the picker writes back into
     * inicio and fim.
     */
    private SimpleDateFormat simpleDateFormatDataBase;

    private ProgressDialog progressDialog;

    private ImageButton imageButtonInicio, imageButtonFim;

    /**
     * Starts false and only ever becomes true, set in save when at least one field differs from
     * its original.
     */
    private Boolean exitDialogFlag = false;

    /**
     * Assigned only when a response carries a failing status, just before this activity registers
     * itself as an observer.
     */
    private Subject mAccessTokenUtilities;

    /**
     * Binds the views and wires the listeners that do not need server data; it uses findViewById,
     * so it must run after setContentView. The four category buttons are wired later by
     * setSpinners.
     */
    private void importarAssets(){

        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd");

        progressDialog = new ProgressDialog(this);

        imageButtonInicio = (ImageButton)findViewById(R.id.imageButtonInicio);
        imageButtonFim = (ImageButton)findViewById(R.id.imageButtonFim);

        editTextIntensidade = (EditText)findViewById(R.id.editTextIntensidade);
        editTextObs = (EditText)findViewById(R.id.editTextObs);

        textViewInicio = (TextView)findViewById(R.id.textViewInicio);
        textViewFim = (TextView)findViewById(R.id.textViewFim);

        buttonMetodo = (Button)findViewById(R.id.buttonMetodo);
        buttonTrabalho = (Button)findViewById(R.id.buttonTrabalho);
        buttonAplicacao = (Button)findViewById(R.id.buttonAplicacao);
        buttonObj = (Button)findViewById(R.id.buttonObj);

        buttonSave = (Button)findViewById(R.id.buttonSave);

        editTextIntensidade.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // An intensity field left empty on blur shows "0". On gaining focus, a
                // field holding exactly "0" is emptied so typing starts fresh.
                if(!hasFocus && TextUtils.isEmpty(editTextIntensidade.getText().toString()))
                {
                    // Because the text watcher below is attached by the time focus can change,
                    // this setText also sets intensidade to "0".
                    editTextIntensidade.setText("0");
                }
                else if(hasFocus && editTextIntensidade.getText().toString().equals("0")){
                    editTextIntensidade.setText("");
                }
            }
        });

        // Keeps intensidade in step with every edit, including the programmatic setText calls in
        // onCreate and the focus listener.
        editTextIntensidade.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence arg0, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                intensidade = s.toString();
            }
        });

        editTextObs.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence arg0, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                observacoes = s.toString();
            }
        });

        imageButtonInicio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The ParseException comes from showDateTimePicker parsing the shown start date;
                // on failure the trace is printed and no picker appears.
                try {
                    showDateTimePicker("inicio");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        imageButtonFim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    showDateTimePicker("fim");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        buttonSave.setText(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_1);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

    }

    /**
     * Order matters: the layout comes first, then importarAssets binds the views, the extras are
     * copied into both the working and the original fields, and only then are the views filled and
     * the lists requested.
     */
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_training_plan_general_info);

        LayoutUtilities.correctRotation(VirtualGymEditTrainPlanGeneralInfoActivity.this);

        importarAssets();

        // Assumes the caller always supplies extras; getInt returns 0 for a missing integer key.
        Bundle extras = getIntent().getExtras();

        numSocio = extras.getInt("numSocio");
        numEsquema = extras.getInt("numEsquema");
        inicio = extras.getString("inicio");
        fim = extras.getString("fim");
        intensidade = extras.getString("intensidade");
        metodoTreino = extras.getString("metodoTreino");
        tipoTrabalhoMuscular = extras.getString("tipoTrabalhoMuscular");
        modoAplicacao = extras.getString("modoAplicacao");
        objetivo = extras.getString("objetivo");
        observacoes = extras.getString("observacoes");
        addDays = extras.getInt("addDays");

        // The originals are read from the extras a second time, so later edits to the working
        // fields leave this snapshot untouched.
        inicioOriginal = extras.getString("inicio");
        fimOriginal = extras.getString("fim");
        intensidadeOriginal = extras.getString("intensidade");
        metodoTreinoOriginal = extras.getString("metodoTreino");
        tipoTrabalhoMuscularOriginal = extras.getString("tipoTrabalhoMuscular");
        modoAplicacaoOriginal = extras.getString("modoAplicacao");
        objetivoOriginal = extras.getString("objetivo");
        observacoesOriginal = extras.getString("observacoes");

        textViewInicio.setText(inicio);
        textViewFim.setText(fim);

        // These setText calls fire the watchers, which write the same strings back into
        // intensidade and observacoes.
        editTextIntensidade.setText(intensidade);
        editTextObs.setText(observacoes);

        buttonMetodo.setText(metodoTreino);

        buttonTrabalho.setText(tipoTrabalhoMuscular);

        buttonAplicacao.setText(modoAplicacao);

        buttonObj.setText(objetivo);

        // When the stored end date is already past, the start picker button is hidden so the start
        // can no longer be changed; if the end date cannot be parsed, the button stays visible.
        try {
            if (simpleDateFormatDataBase.parse(fimOriginal).before(new Date())){
                imageButtonInicio.setVisibility(View.INVISIBLE);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Shows a progress dialog until the server answers; until setSpinners runs, the category
        // buttons do nothing when tapped.
        getData();

        getSupportActionBar().setTitle(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_2);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    /**
     * The up arrow also goes through save, so every exit hands a result back to the caller.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item){

        int id = item.getItemId();

        if (id == android.R.id.home) {
            save();
            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * super.onBackPressed is not called; save finishes the activity itself after setting the
     * result.
     */
    @Override
    public void onBackPressed() {

        save();

    }

    /**
     * Builds the result intent from the working values, marks whether anything changed, sets the
     * result and finishes.
     */
    public void save(){

        Intent i = new Intent();

        i.putExtra("inicio", inicio);
        i.putExtra("fim", fim);
        i.putExtra("intensidade", intensidade);
        i.putExtra("metodoTreino", metodoTreino);
        i.putExtra("tipoTrabalhoMuscular", tipoTrabalhoMuscular);
        i.putExtra("modoAplicacao", modoAplicacao);
        i.putExtra("objetivo", objetivo);
        i.putExtra("observacoes", observacoes);

        // The comparisons are plain string equality. If the original intensity is "" and the user
        // only focuses and then leaves the intensity field, the focus listener writes "0",
        // intensidade becomes "0", and the flag turns true.
        if(!inicio.equals(inicioOriginal)) exitDialogFlag = true;
        if(!fim.equals(fimOriginal)) exitDialogFlag = true;
        if(!metodoTreino.equals(metodoTreinoOriginal)) exitDialogFlag = true;
        if(!tipoTrabalhoMuscular.equals(tipoTrabalhoMuscularOriginal)) exitDialogFlag = true;
        if(!modoAplicacao.equals(modoAplicacaoOriginal)) exitDialogFlag = true;
        if(!objetivo.equals(objetivoOriginal)) exitDialogFlag = true;
        if(!observacoes.equals(observacoesOriginal)) exitDialogFlag = true;
        if(!intensidade.equals(intensidadeOriginal)) exitDialogFlag = true;

        i.putExtra("exitDialogFlag", exitDialogFlag);

        // The result code is the same whether or not anything changed; the caller has to read
        // exitDialogFlag to tell the two apart.
        setResult(ConstantsNew.EXERCISE_SUCCESS, i);

        finish();

    }

    /**
     * Fetches the catalogue data and fills the four option lists. New lists are created on every
     * call, so a reload after a token refresh does not add duplicates.
     */
    private void getData()
    {

        metodosTreino = new ArrayList<>();
        tiposMusculares = new ArrayList<>();
        modosAplicacao = new ArrayList<>();
        objetivos = new ArrayList<>();

        progressDialog.setMessage(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_3));
        progressDialog.show();

        RequestParams params = new RequestParams();
        // The token is read from shared preferences into the static RestClient.currentToken before
        // the request; when no token is stored, the literal key name is used instead.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get("api.php?method=getDatabaseData", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                // The progress dialog is dismissed before any parsing, so it is closed on both the
                // error and the success paths.
                if(progressDialog.isShowing()) progressDialog.dismiss();

                String str = "";

                try {
                    str = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {

                    JSONObject responseJson = new JSONObject(str);

                    // Only a present status field outside 200 to 299 triggers the token path. For
                    // example, a status of 401 registers the observer, sets requestToReload to 1,
                    // asks for a new token and returns without parsing; 200, or no status field at
                    // all, falls through to parsing.
                    if(responseJson.has("status") )
                    {
                        if( responseJson.getInt("status") < 200 || responseJson.getInt("status") > 299 )
                        {

                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymEditTrainPlanGeneralInfoActivity.this);

                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymEditTrainPlanGeneralInfoActivity.this, getApplicationContext(), progressDialog);

                            return;
                        }

                    }

                } catch (JSONException e) {
                    // If the body is not valid JSON, the trace is printed here, the second parse
                    // below fails as well, and the user sees the communication alert.
                    e.printStackTrace();
                }
                // All four arrays must be present, and each entry needs a descricao string. Any
                // missing key throws: the lists filled so far remain, setSpinners is not called,
                // and the alert is shown.
                try {
                    JSONObject responseJson = new JSONObject(str);

                    JSONArray jsonMethods = responseJson.getJSONArray("TrainingMethod");

                    for(int i = 0; i < jsonMethods.length(); i++)
                    {
                        JSONObject method = jsonMethods.getJSONObject(i);

                        metodosTreino.add(method.getString("descricao"));
                    }

                    JSONArray jsonTypes = responseJson.getJSONArray("MuscularType");

                    for(int i = 0; i < jsonTypes.length(); i++)
                    {
                        JSONObject type = jsonTypes.getJSONObject(i);

                        tiposMusculares.add(type.getString("descricao"));
                    }

                    JSONArray jsonAps = responseJson.getJSONArray("ApplicationMethod");

                    for(int i = 0; i < jsonAps.length(); i++)
                    {
                        JSONObject ap = jsonAps.getJSONObject(i);

                        modosAplicacao.add(ap.getString("descricao"));
                    }

                    JSONArray jsonObjs = responseJson.getJSONArray("Objectives");

                    for(int i = 0; i < jsonObjs.length(); i++)
                    {
                        JSONObject obj = jsonObjs.getJSONObject(i);

                        objetivos.add(obj.getString("descricao"));
                    }

                    // Wired only after all four lists are complete, so a choice dialog never opens
                    // on a half-filled list.
                    setSpinners();

                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                if(progressDialog.isShowing()) progressDialog.dismiss();
                // On a network failure the lists stay empty and the category buttons remain
                // unwired.
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });

    }

    /**
     * Gives each category button a click handler that opens a list dialog of its options. The
     * chosen entry is stored in the matching working field and shown as the button text. The lists
     * are read when the button is tapped, and all four dialogs share one title string.
     */
    private void setSpinners() {

        buttonMetodo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymEditTrainPlanGeneralInfoActivity.this);

                builder.setTitle(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_4)).setItems(metodosTreino.toArray(new CharSequence[metodosTreino.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        metodoTreino = metodosTreino.get(which);
                        buttonMetodo.setText(metodoTreino);
                    }
                });
                builder.create().show();
            }
        });

        buttonTrabalho.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymEditTrainPlanGeneralInfoActivity.this);

                builder.setTitle(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_4)).setItems(tiposMusculares.toArray(new CharSequence[tiposMusculares.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        tipoTrabalhoMuscular = tiposMusculares.get(which);
                        buttonTrabalho.setText(tipoTrabalhoMuscular);
                    }
                });
                builder.create().show();
            }
        });

        buttonAplicacao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymEditTrainPlanGeneralInfoActivity.this);

                builder.setTitle(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_4)).setItems(modosAplicacao.toArray(new CharSequence[modosAplicacao.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        modoAplicacao = modosAplicacao.get(which);
                        buttonAplicacao.setText(modoAplicacao);
                    }
                });
                builder.create().show();
            }
        });

        buttonObj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymEditTrainPlanGeneralInfoActivity.this);

                builder.setTitle(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_4)).setItems(objetivos.toArray(new CharSequence[objetivos.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        objetivo = objetivos.get(which);
                        buttonObj.setText(objetivo);
                    }
                });
                builder.create().show();
            }
        });

    }

    /**
     * Shows a modal alert with one OK button that only closes it; nothing else happens after it is
     * dismissed.
     */
    private void showAlertDialogMessage(String title, String msg) {

        //Open Alert Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Reuses the date-time layout with only the date picker visible. For "fim" the earliest
     * selectable day is tomorrow, and both modes end at today plus addDays. The picker opens on
     * the date already shown when one exists. Parsing that date can throw before the dialog is
     * shown, so the caller catches it.
     */
    public void showDateTimePicker(final String tipo) throws ParseException {
        // Date-only picker dialog limited to today + addDays
        View v = View.inflate(this, R.layout.date_time_picker, null);

        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        final Button buttonDate = (Button) v.findViewById(R.id.buttonDate);
        final Button buttonHour = (Button) v.findViewById(R.id.buttonHour);
        final DatePicker date_picker = (DatePicker) v.findViewById(R.id.date_picker);
        final TimePicker time_picker = (TimePicker) v.findViewById(R.id.time_picker);

        date_picker.setVisibility(View.VISIBLE);
        buttonDate.setVisibility(View.GONE);
        buttonHour.setVisibility(View.GONE);
        time_picker.setVisibility(View.GONE);

        time_picker.setIs24HourView(true);

        if(tipo.equals("fim")){
            Calendar c = new GregorianCalendar();
            c.add(Calendar.DAY_OF_MONTH, 1);
            date_picker.setMinDate(c.getTimeInMillis());
        }

        Calendar b = new GregorianCalendar();
        b.add(Calendar.DAY_OF_MONTH, addDays);
        date_picker.setMaxDate(b.getTimeInMillis());

        final Calendar c = Calendar.getInstance();

        // Checks the working field but parses the text view; the picker's confirm handler always
        // updates both together, so they hold the same text.
        if(tipo.equals("inicio") && !inicio.equals("")){
            c.setTime(simpleDateFormatDataBase.parse(textViewInicio.getText().toString()));
            date_picker.init(c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH),null);
        }else if(tipo.equals("fim") && !fim.equals("")){
            c.setTime(simpleDateFormatDataBase.parse(textViewFim.getText().toString()));
            // The end picker opens on the stored end date.
            date_picker.init(c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH),null);
        }

        // The confirm button validates the picked day and only dismisses the dialog on success; on
        // a rejected date an alert is shown and the picker stays open.
        v.findViewById(R.id.date_time_set).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {

                        // cal holds midnight of the picked day, which the comparisons below rely
                        // on.
                        Calendar cal = new GregorianCalendar(date_picker.getYear(), date_picker.getMonth(), date_picker.getDayOfMonth());

                        SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
                        // dd-MM-yyyy is used only for the dates quoted in the error messages.
                        SimpleDateFormat SIMPLE_DATE_FORMAT2 = new SimpleDateFormat("dd-MM-yyyy");

                        if(tipo.equals("inicio")){

                            // This local fim shadows the field, which is why the parse below reads
                            // it through VirtualGymEditTrainPlanGeneralInfoActivity.this.fim.
                            Calendar fim = null;

                            Calendar f = new GregorianCalendar();
                            f.add(Calendar.DAY_OF_MONTH, addDays);

                            try {

                                Date a = SIMPLE_DATE_FORMAT.parse(VirtualGymEditTrainPlanGeneralInfoActivity.this.fim);
                                fim = Calendar.getInstance();
                                fim.setTime(a);

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // f keeps the current time of day. With addDays of 10, the tenth day
                            // ahead at midnight is before f and is accepted, while the eleventh
                            // day ahead is rejected. No lower bound is checked for the start date.
                            if(cal.after(f))
                            {
                                showAlertDialogMessage(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_5), String.format(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_6), SIMPLE_DATE_FORMAT2.format(f.getTime())));
                            }else if(fim != null && fim.before(cal)){
                                showAlertDialogMessage(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_5), String.format(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_7), SIMPLE_DATE_FORMAT2.format(fim.getTime())));
                            }else{
                                // The text view and the field are both updated, so save and later
                                // picker checks see the new start date.
                                textViewInicio.setText(SIMPLE_DATE_FORMAT.format(cal.getTime()));
                                inicio = SIMPLE_DATE_FORMAT.format(cal.getTime());
                                alertDialog.dismiss();
                            }

                        }else{

                            // now includes the current time while cal is at midnight, so picking
                            // today is always before now and is rejected. Tomorrow is the earliest
                            // end date accepted, which matches the picker's minimum.
                            GregorianCalendar now = new GregorianCalendar();

                            Calendar f = new GregorianCalendar();
                            f.add(Calendar.DAY_OF_MONTH, addDays);

                            // This local shadows the inicio field for the rest of this branch; the
                            // parse below reads the field explicitly.
                            Calendar inicio = null;

                            try {

                                Date a = SIMPLE_DATE_FORMAT.parse(VirtualGymEditTrainPlanGeneralInfoActivity.this.inicio);
                                inicio = Calendar.getInstance();
                                inicio.setTime(a);

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            if(cal.before(now))
                            {
                                showAlertDialogMessage(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_5), getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_8));
                            }else if(cal.after(f)){
                                showAlertDialogMessage(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_5), String.format(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_9), SIMPLE_DATE_FORMAT2.format(f.getTime())));
                            }else if(inicio != null && inicio.after(cal)){
                                showAlertDialogMessage(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_5), String.format(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_10),SIMPLE_DATE_FORMAT2.format(inicio.getTime())));
                            }else{
                                textViewFim.setText(SIMPLE_DATE_FORMAT.format(cal.getTime()));
                                // Here fim refers to the field, because the local fim declared in
                                // the start branch is not in scope.
                                fim = SIMPLE_DATE_FORMAT.format(cal.getTime());
                                alertDialog.dismiss();
                            }

                        }

                    }
                });

        // The custom view must be attached before show so the dialog displays the picker.
        alertDialog.setView(v);
        alertDialog.show();

    }

    /**
     * Called by AccessTokenUtilities after a regeneration started from getData. On success the
     * pending request is rerun once and the marker is cleared. Any other update type clears the
     * training plan singleton and returns to login.
     */
    @Override
    public void onTokenChange(Integer updateType)
    {
        if(updateType == AccessTokenUtilities.TOKEN_GERADO) // Novo token gerado com sucesso
        {
            if(requestToReload != null)
            {
                if(requestToReload == 1) getData();
            }

            requestToReload = null;

        }
        else
        {

            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();

            getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

            Intent i = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            // CLEAR_TOP closes the activities above an existing login activity, so back navigation
            // cannot return to this editor.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }

    }

}
