/*
 * Lets staff close a member's task, or, when the "edit" extra is true, move an existing task to a
 * new date and time and save its observations. onCreate reads the intent extras and shared
 * preferences. It then decides which rows show (code entry, PT yes/no, date and time) and marks
 * the task late or in time against its final date. The finish button leads to closeTask, or to
 * editTask followed by updateObservations. Each posts JSON through RestClient; when a reply
 * carries a status outside 200–299, the request records itself in requestToReload and asks
 * AccessTokenUtilities for a new token, after which onTokenChange repeats it. Each exit goes
 * through finishAction, which sets one of two result codes.
 */
package com.syrevan.FMFitnessMove;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.FMFitnessMove.library.Constants;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.ListaPlanoTreino;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.FMFitnessMove.library.tokenObserver.Subject;
import com.syrevan.FMFitnessMove.library.tokenObserver.TokenObserver;
import com.syrevan.FMFitnessMove.library.ConstantsNew;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own date, time and token listener, so the picker callbacks and token changes arrive
 * at the overridden methods below.
 */
public class VirtualGymCloseTask extends CustomAppCompatActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, TokenObserver
{
    /**
     * Records which request waits for a new token: null for none, 1 for closeTask, 2 for editTask,
     * 3 for updateObservations. onTokenChange reads it once and resets it to null.
     */
    private Integer requestToReload = null;

    ImageView
            imageViewFotoUser,
            imageViewVericaCodigo,
            imageViewInfo;

    EditText
            editTextCodigo,
            editTextObservacoes;

    TextView
            textViewFinalTarefa,
            textViewNomeTarefa,
            textViewInfo,
            textViewNumUser,
            textViewNomeUser,
            textViewData,
            textViewHora;

    RadioButton
            radioSim,
            radioNao;

    LinearLayout
            linearLayoutCodigo,
            linearLayoutFinalizarTarefa,
            linearLayoutInfo,
            LinearLayoutRadioButtonPT;

    RelativeLayout
            relativeLayoutCodigo,
            close_task,
            relativeLayoutRadioButtonPT;

    private TextView textViewDataFinalizarTarefa;

    /**
     * The three ...Existe strings are flags, parsed with Integer.parseInt and compared against 1,
     * so they must hold digits. In edit mode they are forced to "0". mounth is written to shared
     * preferences under "reloadMounth".
     */
    private String
            nomeUser,
            tipoTarefa,
            mounth,
            codigoTarefaExiste,
            ptTarefaExiste,
            dataHoraTarefaExiste,
            idTarefas,
            codigo,
            dataFinalTarefa,
            horaTarefa,
            dataTarefa,
            observacoes;

    Bitmap imagemBitmap;

    private Integer
            numFuncionario;

    /**
     * idStatusTarefa is overwritten in onCreate with 6 or 7 from the deadline check. So closeTask
     * always sends that computed value, not the one in the extras.
     */
    private int
            idTipoTarefa,
            idStatusTarefa,
            numSocio;

    /**
     * Initial values for the pickers, filled from today or from the text already shown before each
     * dialog opens.
     */
    int
            year,
            month,
            day,
            hour,
            minute;

    /**
     * Zero-padded parts built by onDateSet and onTimeSet before they are joined into the date and
     * time text views.
     */
    String
            yearFinal,
            monthFinal,
            dayFinal,
            hourFinal,
            minuteFinal;

    /**
     * One dialog shared by all three requests and handed to the token refresh. Each method checks
     * isShowing so a second dialog is not stacked on a visible one.
     */
    private ProgressDialog progressDialog;

    private Subject mAccessTokenUtilities;

    /**
     * True when the screen only reschedules a task and updates its observations. False when it
     * closes the task.
     */
    private boolean edit;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.close_task);
        LayoutUtilities.correctRotation(this);

        //importar assets
        importarAssets();

        //check numFuncionario na sharedPrefs
        SharedPreferences prefs = this.getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        // The employee number is kept as a string in preferences; a missing entry becomes 0, and a
        // non-numeric one would throw here.
        numFuncionario = Integer.parseInt(prefs.getString("numFuncionario", "0"));

        // The screen depends on its extras: edit, nome, observacoes and dataFinalTarefa are read
        // or dereferenced below. Missing keys give false, 0 or null.
        Bundle extras = getIntent().getExtras();

        edit = extras.getBoolean("edit");
        numSocio = extras.getInt("numSocio");
        observacoes = extras.getString("observacoes");
        nomeUser = extras.getString("nome");
        dataFinalTarefa = extras.getString("dataFinalTarefa");
        idTarefas = extras.getString("idTarefa");
        tipoTarefa = extras.getString("tipoTarefa");

        if(edit)
        {
            dataTarefa = extras.getString("data_tarefa");
            // data_tarefa is split on "-" with the year first and the month second.
            // Integer.parseInt drops a month's leading zero, so month "03" contributes just "3".
            String dataSeparadaTarefa = dataTarefa.split("-")[0];
            String dataSeparadaTarefa1 = dataTarefa.split("-")[1];
            // both parts are concatenated as text, not added
            String data = "" + Integer.parseInt(dataSeparadaTarefa) + Integer.parseInt(dataSeparadaTarefa1);
            mounth = data+"";

            // commit writes the value synchronously, so it is stored before this screen can
            // finish.
            prefs.edit().putString("reloadMounth", mounth).commit();
            horaTarefa = extras.getString("hora_tarefa");
            // In edit mode the row with the final date is hidden but keeps its space (INVISIBLE,
            // not GONE).
            findViewById(R.id.linearLayoutDateFinal).setVisibility(View.INVISIBLE);
        }

        if (edit == false)
        {
            // The reload key is written only when a task date was passed; otherwise mounth stays
            // null and the stored value is left as it was.
            if(extras.containsKey("data_tarefa"))
            {
                dataTarefa = extras.getString("data_tarefa");
                String dataSeparadaTarefa = dataTarefa.split("-")[0];
                String dataSeparadaTarefa1 = dataTarefa.split("-")[1];
                String data = "" + Integer.parseInt(dataSeparadaTarefa) + Integer.parseInt(dataSeparadaTarefa1);
                mounth = data + "";

                prefs.edit().putString("reloadMounth", mounth).commit();
            }

            // In close mode these flags come from the caller and feed Integer.parseInt below, so
            // each must be present and numeric.
            codigoTarefaExiste = extras.getString("codigoTarefa");
            ptTarefaExiste = extras.getString("ptTarefa");
            dataHoraTarefaExiste = extras.getString("dataHoraTarefa");
            codigo = extras.getString("codigo");
            idTipoTarefa = extras.getInt("idTipoTarefa");
            idStatusTarefa = extras.getInt("idStatusTarefa");
            // The member photo arrives as a parcelable Bitmap extra; when absent, the default
            // drawable is used further down.
            imagemBitmap = (Bitmap) getIntent().getParcelableExtra("ImagemUser");
        }
        else
        {
            // Forcing every flag to "0" hides the code field and the PT radios in edit mode. The
            // date and time row still shows through the "|| edit" test below.
            codigoTarefaExiste = "0";
            dataHoraTarefaExiste = "0";
            ptTarefaExiste = "0";
        }

        //actionBar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if(edit)
        {
            getSupportActionBar().setTitle(R.string.VirtualGymCloseTask_1);
        }
        else
        {
            getSupportActionBar().setTitle(R.string.VirtualGymCloseTask_2);
        }




        // "----" is the placeholder for "not chosen". The click handler, the back handlers and
        // addDate all test the text for it, so any other placeholder would break those checks.
        if(edit)
        {
            linearLayoutInfo.setVisibility(View.INVISIBLE);
            textViewDataFinalizarTarefa.setText(R.string.VirtualGymCloseTask_3);
            if(dataTarefa == null || dataTarefa.equals("null"))
            {
                textViewData.setText("----");
            }
            else
            {
                // Reverses the three parts of yyyy-MM-dd into dd-MM-yyyy. That is the text form
                // addDate, calcularDifDias, closeTask and editTask parse back.
                String data = dataTarefa.split("-")[2] + "-" + dataTarefa.split("-")[1] + "-" + dataTarefa.split("-")[0];
                textViewData.setText(data);
            }

            if(horaTarefa == null || horaTarefa.equals("null"))
            {
                textViewHora.setText("----");
            }
            else
            {
                // Keeps hours and minutes only: "09:30:00" shows as "09:30". editTask adds ":00"
                // again before sending.
                String hora = horaTarefa.split(":")[0] + ":" + horaTarefa.split(":")[1];
                textViewHora.setText(hora);
            }

        }
        else
        {
            textViewDataFinalizarTarefa.setText(R.string.VirtualGymCloseTask_4);
        }

        // The caller passes the literal text "null" for a missing name; that text is blanked
        // instead of shown.
        if(nomeUser.equals("null"))
        {
            textViewNomeUser.setText("");
        }
        else
        {
            textViewNomeUser.setText(nomeUser);
        }

        // With no photo extra, the app's default user drawable is cropped to a circle the same
        // way.
        if(imagemBitmap == null)
        {
            Bitmap icon = ((BitmapDrawable)getResources().getDrawable(R.drawable.userphoto)).getBitmap();
            imageViewFotoUser.setImageBitmap(getRoundedShape(icon));
        }
        else
        {
            imageViewFotoUser.setImageBitmap(getRoundedShape(imagemBitmap));
        }

        //codigo text view
        if(Integer.parseInt(codigoTarefaExiste) == 1 && edit == false)
        {
            relativeLayoutCodigo.setVisibility(View.VISIBLE);
            editTextCodigo.setVisibility(View.VISIBLE);
        }
        else
        {
            relativeLayoutCodigo.setVisibility(View.GONE);
            editTextCodigo.setVisibility(View.GONE);
        }

        // The PT yes/no choice shows only for a close whose type asks for it; closeTask then
        // insists one radio is checked.
        if(Integer.parseInt(ptTarefaExiste) == 1 && edit == false)
        {
            LinearLayoutRadioButtonPT.setVisibility(View.VISIBLE);
        }
        else
        {
            LinearLayoutRadioButtonPT.setVisibility(View.GONE);
        }

        // The task name is set only in this branch, so it stays at its layout text when the date
        // and time row is hidden.
        if(Integer.parseInt(dataHoraTarefaExiste) == 1 || edit)
        {
            textViewNomeTarefa.setText(tipoTarefa);
            linearLayoutCodigo.setVisibility(View.VISIBLE);
        }
        else
        {
            linearLayoutCodigo.setVisibility(View.GONE);
        }



        // numSocio defaults to 0 when the extra is missing, which would show as "Nº 0".
        textViewNumUser.setText("Nº " + numSocio);

        // Both the literal "null" and empty text leave the observations box empty.
        if(observacoes.equals("null") || observacoes.length()<=0 )
        {
            editTextObservacoes.setText("");
        }
        else
        {
            editTextObservacoes.setText(observacoes);
        }


        // Get Current Date
        final Calendar c = Calendar.getInstance();
        Date date = c.getTime();

        // Formatting today and parsing it back drops the time of day, so both dates below sit at
        // midnight and compare by day only.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = df.format(date);

        Date datahoje = null, datafinal = null;
        try
        {
            datahoje = df.parse(formattedDate);
            // dataFinalTarefa must be in yyyy-MM-dd, the same pattern as df.
            datafinal = df.parse(dataFinalTarefa);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        // after() is strict: on the final date itself the task is in time (status 7); from the
        // next day it is late (status 6).
        if(datahoje.after(datafinal))
        {
            textViewInfo.setText(R.string.textViewForaPrazo);
            imageViewInfo.setImageResource(R.drawable.icon_imc_orange);
            idStatusTarefa = 6;
        }
        else
        {
            textViewInfo.setText(R.string.textViewDentroPrazo);
            imageViewInfo.setImageResource(R.drawable.icon_imc_green);
            idStatusTarefa = 7;
        }

        textViewFinalTarefa.setText(dataFinalTarefa);

        // Gives live feedback as the code is typed; the match is exact and case-sensitive against
        // the expected code from the extras.
        editTextCodigo.addTextChangedListener(new TextWatcher()
        {
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if(codigo.equals(editTextCodigo.getText().toString()))
                {
                    imageViewVericaCodigo.setImageResource(R.drawable.check_2);
                }
                else
                {
                    imageViewVericaCodigo.setImageResource(R.drawable.not_check_2);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {}
        });


        linearLayoutFinalizarTarefa.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                if(edit)
                {
                    editTask();
                }
                else
                {
                    //codigo textview da
                    if(editTextCodigo.getVisibility() == View.VISIBLE  && codigo.equals(editTextCodigo.getText().toString()))
                    {
                        imageViewVericaCodigo.setImageResource(R.drawable.check_2);
                        closeTask();
                    }
                    else if(editTextCodigo.getVisibility() == View.VISIBLE  && codigo.equals(editTextCodigo.getText().toString()) == false)
                    {
                        imageViewVericaCodigo.setImageResource(R.drawable.not_check_2);
                        Toast.makeText(getBaseContext(), R.string.VirtualGymCloseTask_5, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // Date and time are required only when their row is visible; a "----" in
                        // either stops the close with a toast.
                        if((textViewData.getText().toString().contains("----")) && (linearLayoutCodigo.getVisibility() == View.VISIBLE))
                        {
                            Toast.makeText(getBaseContext(), R.string.VirtualGymCloseTask_6, Toast.LENGTH_SHORT).show();
                        }
                        else if((textViewHora.getText().toString().contains("----")) && (linearLayoutCodigo.getVisibility() == View.VISIBLE))
                        {
                            Toast.makeText(getBaseContext(), R.string.VirtualGymCloseTask_7, Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            closeTask();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // The discard prompt is shown when there are observations, a typed code, or a chosen date
        // or time. Only one prompt opens even when both inner checks pass. Leaving without a
        // prompt returns result 602.
        int saveBoo = 0;

        if(editTextObservacoes.getText().toString().equals(""))
        {
            if(editTextCodigo.getVisibility() == View.VISIBLE && !editTextCodigo.getText().toString().equals(""))
            {
                saveBoo = 1;
                voltarAtras();
            }
            else if ((linearLayoutCodigo.getVisibility() == View.VISIBLE && !textViewData.getText().toString().contains("----")) || !textViewHora.getText().toString().contains("----"))
            {
                saveBoo = 1;
                voltarAtras();
            }
        }
        else
        {
            saveBoo = 1;
            voltarAtras();
        }

        if(saveBoo==0)
        {
            finishAction(false);
        }
    }

    /**
     * The two result codes tell the calling screen whether the task changed. The Intent carries no
     * data.
     */
    public void finishAction(Boolean closetask) {
        if (closetask) {
            setResult(ConstantsNew.WEB_CLOSE_TASK_RESPONSE_UPDATE, (new Intent()));
        }
        else
        {
            setResult(ConstantsNew.WEB_CLOSE_TASK_RESPONSE_NO_UPDATE, (new Intent()));
        }

        finish();
    }

    /**
     * Returns the whole days from now until the shown date, as text. The shown date is parsed as
     * dd-MM-yyyy at midnight, and the current time is subtracted. Long division truncates toward
     * zero, so a date tomorrow checked at 18:00 (6 hours ahead) gives "0". Today's date checked at
     * 10:00 (10 hours behind) also gives "0".
     */
    public  String calcularDifDias(){

        String due_date = textViewData.getText().toString();

        Date date = null;
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");

        try
        {
            date = format.parse(due_date);

        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        long due_date_milliseconds = calendar.getTimeInMillis();

        //Get current date in milliseconds
        Calendar current_date_cal = Calendar.getInstance();
        long current_date_milliseconds = current_date_cal.getTimeInMillis();

        // 1000*60*60*24 is 86,400,000 milliseconds per day, which fits in an int.
        long time_span_of_two_dates = (due_date_milliseconds - current_date_milliseconds ) / (1000*60*60*24);

        String diferenca = String.valueOf(time_span_of_two_dates);

        return diferenca;

    }

    /**
     * Sends the close request. The body has the type, the computed status, the member,
     * observations and current gym. It also carries the code when the type needs one, the PT
     * choice when shown, and the date, time and day difference when that row is visible. A reply
     * of successCloseTask 1 finishes with the update result.
     */
    public void closeTask()
    {
        if(progressDialog == null)
        {
            progressDialog = ProgressDialog.show(VirtualGymCloseTask.this, "", getString(R.string.VirtualGymCloseTask_8));
        }
        else
        {
            if(progressDialog.isShowing() == false)
            {
                progressDialog = ProgressDialog.show(VirtualGymCloseTask.this, "", getString(R.string.VirtualGymCloseTask_8));
            }
        }

        StringEntity stringEntity = null;
        JSONObject jsonParams = new JSONObject();
        SharedPreferences pref = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

        try {
            // Type and status go as strings, while numSocio goes as a JSON number.
            jsonParams.put("fk_idTipoTarefa", String.valueOf(idTipoTarefa));
            jsonParams.put("fk_idStatusTarefa", String.valueOf(idStatusTarefa));
            jsonParams.put("fk_numSocio", (numSocio));
            jsonParams.put("observacoes", editTextObservacoes.getText().toString());
            jsonParams.put("ginasio", pref.getString("ginasioActual", ""));

            if(Integer.parseInt(codigoTarefaExiste) == 1)
            {
                jsonParams.put("codigo", codigo);
            }

            // The PT answer is required when the radios are visible. With neither checked, the
            // dialog is closed and nothing is sent.
            if((LinearLayoutRadioButtonPT.getVisibility() == View.VISIBLE))
            {
                boolean isSim;
                if (radioSim.isChecked()) {
                    isSim = true;
                } else if (radioNao.isChecked()) {
                    isSim = false;
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(getBaseContext(), R.string.VirtualGymCloseTask_9, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (isSim) {
                    jsonParams.put("isPT", "1");
                } else {
                    jsonParams.put("isPT", "0");
                }
            }

            if(linearLayoutCodigo.getVisibility() == View.VISIBLE)
            {
                // Both patterns use lowercase mm (minutes). The month digits are therefore parsed
                // into the minute field and written back from it unchanged. Day 15 and month 03
                // come out as yyyy-03-15.
                DateFormat inputDF = new SimpleDateFormat("yyyy-mm-dd");
                DateFormat inputFD = new SimpleDateFormat("dd-mm-yyyy");

                String data = textViewData.getText().toString();
                String hora = textViewHora.getText().toString() + ":00";

                String dataString = inputDF.format(inputFD.parse(data));

                jsonParams.put("dataAvaliacao", dataString+" "+hora);
                jsonParams.put("diferencaDias", calcularDifDias());
            }

            stringEntity = new StringEntity(jsonParams.toString(), "UTF-8");
        }
        catch (Exception e) {
            e.printStackTrace();
            progressDialog.dismiss();
            return;
        }
        // RestClient.currentToken is set before every post, since the three requests share it and
        // the token may have been renewed in between.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        // The employee number in the query is taken raw from preferences, defaulting to " - ".
        RestClient.postJson(this, Constants.BASE_URL, "apiTasks.php?method=closeTask&numFuncionario=" + pref.getString("numFuncionario", " - ") + "&idTarefa=" + idTarefas, stringEntity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String utfString = "";
                try
                {
                    utfString = new String(responseBody, "UTF-8");

                } catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }

                try
                {
                    JSONObject jsonObject = new JSONObject(utfString);

                    // A status field outside 200–299 inside a successful HTTP reply means the
                    // token must be renewed. This request registers for the result and marks
                    // itself as 1 so onTokenChange can send it again. A body without status, or
                    // one that is not JSON, falls through.
                    if ((jsonObject.has("status") && ((jsonObject.getInt("status") < 200) || jsonObject.getInt("status") > 299))) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymCloseTask.this);
                        requestToReload = 1;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymCloseTask.this, getApplicationContext(), progressDialog);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try
                {
                    JSONObject jsonobj = new JSONObject(utfString);

                    // successCloseTask is read as a string and parsed. A missing key throws
                    // JSONException, which only closes the dialog and leaves the screen open.
                    int result = Integer.parseInt(jsonobj.getString("successCloseTask"));



                    if(result==1)
                    {
                        progressDialog.dismiss();
                        // "CloseTask" is set to "SIM" in preferences before finishing, the same
                        // flag the message dialog writes on its finish path.
                        pref.edit().putString("CloseTask", "SIM").commit();
                        finishAction(true);
                    }
                    else
                    {
                        progressDialog.dismiss();
                        showAlertDialogError(getString(R.string.VirtualGymCloseTask_15), jsonobj.getString("errorMessage"));
                    }

                } catch (JSONException e)
                {
                    e.printStackTrace();

                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                // A transport failure only closes the dialog; no message is shown and the user can
                // press the button again.
                progressDialog.dismiss();
            }
        });
    }



    /**
     * Sends the new date and time of an existing task. On success it chains into
     * updateObservations while the same progress dialog stays open, so that both requests appear
     * as one step.
     */
    public void editTask()
    {
        if(progressDialog == null)
        {
            progressDialog = ProgressDialog.show(VirtualGymCloseTask.this, "", getString(R.string.VirtualGymCloseTask_10));
        }
        else
        {
            if(progressDialog.isShowing() == false)
            {
                progressDialog = ProgressDialog.show(VirtualGymCloseTask.this, "", getString(R.string.VirtualGymCloseTask_10));
            }
        }

        // The same lowercase mm pair as in closeTask carries the month through the minute field.
        // The text must be dd-MM-yyyy as written by onDateSet or by onCreate.
        SimpleDateFormat inputDF = new SimpleDateFormat("dd-mm-yyyy");
        SimpleDateFormat inputFD = new SimpleDateFormat("yyyy-mm-dd");
        Date newDataTarefa = null;

        try
        {
            newDataTarefa = inputDF.parse(textViewData.getText().toString());
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        String data = inputFD.format(newDataTarefa);
        String hora = textViewHora.getText().toString();

        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("dataTarefa", data);
            jsonObject.put("horaTarefa", hora + ":00");
            // numFuncionario was parsed from preferences in onCreate.
            jsonObject.put("numFuncionario", numFuncionario);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        StringEntity stringEntity = new StringEntity(jsonObject.toString(), "UTF-8");
        RestClient.currentToken = getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(this.getApplicationContext(), Constants.BASE_URL, "apiTasks.php?method=updateDateTimeOfTask&idTarefa=" + idTarefas, stringEntity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
            {
                String utfString = "";
                try
                {
                    utfString = new String(responseBody, "UTF-8");

                } catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }

                try
                {
                    JSONObject jsonObject = new JSONObject(utfString);

                    if ((jsonObject.has("status") && ((jsonObject.getInt("status") < 200) || jsonObject.getInt("status") > 299))) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymCloseTask.this);
                        // Marks this request as 2 so a renewed token repeats editTask from the
                        // start, date and time included.
                        requestToReload = 2;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymCloseTask.this, getApplicationContext(), progressDialog);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try
                {
                    JSONObject responseObj = new JSONObject(utfString);

                    // The dialog is not dismissed before updateObservations, which dismisses it
                    // when its own reply arrives.
                    Integer result = responseObj.getInt("successUpdateDateTimeOfTask");
                    if (result == 1)
                    {
                        updateObservations();
                    }
                    else
                    {
                        String errorMsg = responseObj.getString("errorMessage");
                        if (progressDialog != null)
                        {
                            progressDialog.dismiss();
                        }
                        // showAlertDialogMessage takes the title first and the message second.
                        // Its Ok button sets "CloseTask" and finishes with 601 only when finish
                        // is true.
                        showAlertDialogMessage(getString(R.string.update_label).toUpperCase(), errorMsg, false);
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();

                    if (progressDialog != null)
                    {
                        progressDialog.dismiss();
                    }
                    showAlertDialogMessage(getString(R.string.update_label).toUpperCase(), getString(R.string.VirtualGymCloseTask_11), false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                }
                showAlertDialogMessage(getString(R.string.update_label).toUpperCase(), getString(R.string.VirtualGymCloseTask_11), false);
            }
        });
    }

    /**
     * Posts the current observations text for the task, with the employee number re-read from
     * preferences. Only a reply of 1 shows the message whose Ok button finishes the screen.
     */
    public void updateObservations()
    {
        JSONObject jsonObject = new JSONObject();
        String obs = editTextObservacoes.getText().toString();
        // getText().toString() yields text, so empty input is sent as "".
        if (obs == null || editTextObservacoes.getText().toString().equals(""))
        {
            obs = "";
        }
        else
        {
            obs = editTextObservacoes.getText().toString();
        }
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        Integer fk_numFuncionario = Integer.parseInt(prefs.getString("numFuncionario", "0"));
        try
        {
            jsonObject.put("idTarefas", idTarefas);
            jsonObject.put("observacoes", obs);
            jsonObject.put("fk_numFuncionario", fk_numFuncionario);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity stringEntity = new StringEntity(jsonObject.toString(), "UTF-8");
        RestClient.currentToken = getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(this.getApplicationContext(), Constants.BASE_URL, "apiTasks.php?method=addTaskObservation", stringEntity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The dialog is closed first. The renewal path below still receives this dialog.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                String utfString = "";
                try {
                    utfString = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(utfString);

                    if ((jsonObject.has("status") && ((jsonObject.getInt("status") < 200) || jsonObject.getInt("status") > 299))) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymCloseTask.this);
                        // Marks this request as 3, so only the observations step is repeated after
                        // a new token, not the date change.
                        requestToReload = 3;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymCloseTask.this, getApplicationContext(), progressDialog);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject responseObj = new JSONObject(utfString);

                    Integer result = responseObj.getInt("successAddTaskObservation");

                    if (result == 1) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // Only this branch passes finish=true, so only here does the dialog's Ok
                        // button finish the screen.
                        showAlertDialogMessage(getString(R.string.VirtualGymCloseTask_12), getString(R.string.VirtualGymCloseTask_13), true);

                    } else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // A result other than 1 shows the failure message and keeps the screen
                        // open for another try.
                        showAlertDialogMessage(getString(R.string.VirtualGymCloseTask_12), getString(R.string.VirtualGymCloseTask_14), false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    showAlertDialogMessage(getString(R.string.VirtualGymCloseTask_12), getString(R.string.VirtualGymCloseTask_14), false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                showAlertDialogMessage(getString(R.string.VirtualGymCloseTask_12), getString(R.string.VirtualGymCloseTask_14), false);
            }
        });
    }

    /**
     * Opens a date picker starting at today or at the date already shown. Past days are blocked,
     * and the choice returns through onDateSet.
     */
    public void addDate(View view)
    {
        final Calendar c = Calendar.getInstance();

        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);

        if(textViewData.getText().toString().contains("-") && !(textViewData.getText().toString().equals("----")))
        {
            String dataTeste = textViewData.getText().toString();

            //dd-mm-yyyy

            day = Integer.parseInt(dataTeste.split("-")[0]);
            // The text holds months 1–12 while DatePickerDialog counts 0–11, hence the minus one.
            month = Integer.parseInt(dataTeste.split("-")[1]) - 1;
            year = Integer.parseInt(dataTeste.split("-")[2]);

        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, this, year, month, day);

        // The minimum is the current moment, so today stays selectable and earlier days do not.
        datePickerDialog.getDatePicker().setMinDate(c.getTimeInMillis());

        datePickerDialog.show();
    }

    /**
     * Opens a time picker at the current time or at the time already shown, in 24-hour or 12-hour
     * style per the device setting. The result returns through onTimeSet.
     */
    public void addTime(View view)
    {

        final Calendar c = Calendar.getInstance();

        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);

        if(textViewHora.getText().toString().contains(":"))
        {
            String dataTeste = textViewHora.getText().toString();

            hour = Integer.parseInt(dataTeste.split(":")[0]);
            minute = Integer.parseInt(dataTeste.split(":")[1]);

        }

        TimePickerDialog timePickerDialog = new TimePickerDialog(this, this, hour, minute, android.text.format.DateFormat.is24HourFormat(this));
        timePickerDialog.show();
    }

    /**
     * Applies the same discard check as onBackPressed to every menu item, the up arrow included,
     * and always reports the item as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int saveBoo=0;

        if(editTextObservacoes.getText().toString().equals(""))
        {
            if (editTextCodigo.getVisibility() == View.VISIBLE && !editTextCodigo.getText().toString().equals(""))
            {
                saveBoo = 1;
                voltarAtras();
            }
            else if ((linearLayoutCodigo.getVisibility() == View.VISIBLE && !textViewData.getText().toString().contains("----")) || !textViewHora.getText().toString().contains("----"))
            {
                saveBoo = 1;
                voltarAtras();
            }
        }
        else
        {
            saveBoo = 1;
            voltarAtras();
        }

        if(saveBoo==0)
        {
            finishAction(false);
        }

        return true;
    }

    /**
     * Asks before leaving. Yes finishes without the update result, and No leaves the dialog closed
     * and the screen as it is.
     */
    public void voltarAtras()
    {
        new AlertDialog.Builder(this)
                .setTitle(R.string.warning)
                .setMessage(R.string.VirtualGymCloseTask_16)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finishAction(false);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Returns a copy of the bitmap, same size, clipped to a circle with a transparent outside. The
     * circle sits at ((w-1)/2, (h-1)/2) with radius min(w, h)/2, so a 100×80 image gives centre
     * (49.5, 39.5) and radius 40. The source and target rects are equal, so the image is drawn
     * 1:1.
     */
    public Bitmap getRoundedShape(Bitmap scaleBitmapImage)
    {
        int targetWidth = scaleBitmapImage.getWidth();
        int targetHeight = scaleBitmapImage.getHeight();
        Bitmap targetBitmap = Bitmap.createBitmap(targetWidth,
                targetHeight,Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(targetBitmap);
        Path path = new Path();
        path.addCircle(((float) targetWidth - 1) / 2,
                ((float) targetHeight - 1) / 2,
                (Math.min(((float) targetWidth),
                        ((float) targetHeight)) / 2),
                Path.Direction.CCW);

        canvas.clipPath(path);
        Bitmap sourceBitmap = scaleBitmapImage;
        canvas.drawBitmap(sourceBitmap,
                new Rect(0, 0, sourceBitmap.getWidth(),
                        sourceBitmap.getHeight()),
                new Rect(0, 0, targetWidth,
                        targetHeight), null);
        return targetBitmap;
    }

    /**
     * Binds the view fields. onCreate calls it right after setContentView and before it touches
     * any of them; the layout must define each id here.
     */
    public void importarAssets()
    {
        imageViewFotoUser = (ImageView)findViewById(R.id.imageViewFotoUser);
        textViewNumUser = (TextView)findViewById(R.id.textViewNumUser);
        editTextCodigo = (EditText)findViewById(R.id.editTextCodigo);
        editTextObservacoes = (EditText)findViewById(R.id.editTextObservacoes);
        textViewFinalTarefa = (TextView)findViewById(R.id.textViewFinalTarefa);
        textViewInfo = (TextView)findViewById(R.id.textViewInfo);
        linearLayoutFinalizarTarefa = (LinearLayout)findViewById(R.id.linearLayoutFinalizarTarefa);
        linearLayoutInfo = (LinearLayout)findViewById(R.id.linearLayoutInfo);
        textViewNomeUser = (TextView)findViewById(R.id.textViewNomeUser);
        linearLayoutCodigo = (LinearLayout)findViewById(R.id.linearLayoutCodigo);
        textViewData = (TextView)findViewById(R.id.textViewData);
        textViewHora = (TextView)findViewById(R.id.textViewHora);
        LinearLayoutRadioButtonPT = (LinearLayout)findViewById(R.id.LinearLayoutRadioButtonPT);
        imageViewInfo = (ImageView)findViewById(R.id.imageViewInfo);
        radioSim = (RadioButton)findViewById(R.id.radioSim);
        radioNao = (RadioButton)findViewById(R.id.radioNao);
        imageViewVericaCodigo = (ImageView)findViewById(R.id.imageViewVericaCodigo);
        relativeLayoutCodigo = (RelativeLayout)findViewById(R.id.relativeLayoutCodigo);
        close_task = (RelativeLayout) findViewById(R.id.close_task);
        relativeLayoutRadioButtonPT = (RelativeLayout)findViewById(R.id.relativeLayoutRadioButtonPT);
        textViewNomeTarefa = (TextView)findViewById(R.id.textViewNomeTarefa);
        textViewDataFinalizarTarefa = (TextView)findViewById(R.id.textViewDataFinalizarTarefa);
    }

    /**
     * Month arrives zero-based and is raised by one. Month and day are then zero-padded into
     * dd-MM-yyyy, so index 2 and day 5 become "05-03-" followed by the year, the form the rest of
     * the screen parses.
     */
    @Override
    public void onDateSet(DatePicker view, int yearFinal2, int monthOfYear, int dayOfMonth) {

        //yyyy
        yearFinal= String.valueOf(yearFinal2);

        //mm
        monthOfYear++;

        if(monthOfYear < 10) {
            monthFinal = "0" + monthOfYear;
        }
        else {
            monthFinal = String.valueOf(monthOfYear);
        }

        //dd
        if(dayOfMonth < 10){
            dayFinal = "0" + dayOfMonth;
        }
        else{
            dayFinal = String.valueOf(dayOfMonth);
        }

        textViewData.setText(dayFinal + "-" + monthFinal + "-" + yearFinal);
    }

    /**
     * Pads both parts to two digits: 9 and 5 become "09:05", matching the HH:mm text that addTime
     * and editTask read.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

        //hh
        if(hourOfDay < 10){
            hourFinal = "0" + hourOfDay;
        }
        else{
            hourFinal = String.valueOf(hourOfDay);
        }

        //MM
        if(minute < 10){
            minuteFinal = "0" + minute;
        }
        else{
            minuteFinal = String.valueOf(minute);
        }

        textViewHora.setText(hourFinal + ":" + minuteFinal);
    }

    /**
     * Not cancelable, so only the Ok button closes it.
     */
    private void showAlertDialogMessage(String title, String message, Boolean finish)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);

        builder.setMessage(message);

        builder.setCancelable(false);
        SharedPreferences sharedPref = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (finish) {
                    sharedPref.edit().putString("CloseTask", "SIM").commit();
                    finishAction(true);
                } else {
                    dialog.dismiss();
                }

            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Shows the server's error text. Ok only closes the dialog, so the user stays on the screen
     * and can retry the close.
     */
    private void showAlertDialogError(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);

        builder.setMessage(message);

        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Called by AccessTokenUtilities after a renewal. On success it repeats the request marked in
     * requestToReload. On any other status it clears the ListaPlanoTreino singleton, opens the
     * login screen with CLEAR_TOP and finishes with the no-update result.
     */
    @Override
    public void onTokenChange(Integer status) {
        if (status == AccessTokenUtilities.TOKEN_GERADO) {
            if (requestToReload != null) {
                if (requestToReload == 1) {
                    closeTask();
                }
                if (requestToReload == 2) {
                    editTask();
                }
                if (requestToReload == 3) {
                    updateObservations();
                }
            }
            // The repeated request posts asynchronously, so its reply arrives after this reset and
            // can mark itself again if renewal is needed once more.
            requestToReload = null;
        }
        else {
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            SharedPreferences preferences = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

            Intent intent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);
            finishAction(false);
        }
    }
}
