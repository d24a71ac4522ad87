package com.syrevan.FMFitnessMove;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.FMFitnessMove.library.AutoCompleteSetup;
import com.syrevan.FMFitnessMove.library.Constants;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.CustomAutoCompleteAdapter;
import com.syrevan.FMFitnessMove.library.CustomHorizontalTabsAdapter;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymTaskEditorActivity extends CustomAppCompatActivity implements TokenObserver, CustomAutoCompleteAdapter.AutoCompleteInterface, CustomHorizontalTabsAdapter.TabsInterface {


    int idLembretesTarefas = 0;
    String dataLembrete = "";
    JSONArray observations = new JSONArray();

    SimpleDateFormat dateFormat, dateFormat2;
    TextView textViewLembrete;
    ImageView imageViewApagarLembrete;
    LinearLayout linearLayoutLembrete;
    private View viewSeparatorEditRemoveLembrete;
    ImageView imageViewEditarLembrete;

    String newDate;


    /* Gerenciar Lembrete*/
    private void setLembrete() {

        // 0 means no reminder; any other value, including -1 for an unsaved one, means a reminder
        // date is shown.
        if (idLembretesTarefas == 0) {
            //não existe lembrete
            textViewLembrete.setText(R.string.tasks_adapter_1);
            imageViewApagarLembrete.setVisibility(View.GONE);
            imageViewEditarLembrete.setImageResource(R.drawable.attach_white);
            imageViewEditarLembrete.setPadding(LayoutUtilities.dp2px(this, 6), 0, 0, 0);
        } else {
            //tem lembrete
            SimpleDateFormat dateFormatDisplay = new SimpleDateFormat(getString(R.string.format1));

            if (LayoutUtilities.getLocale() != null)
                dateFormatDisplay = new SimpleDateFormat(getString(R.string.format1), LayoutUtilities.getLocale());

            String dataLembreteFormatado;

            // dataLembrete is stored in the dateFormat2 pattern and shown in the format1 pattern;
            // if it cannot be parsed the raw text is shown instead.
            try {
                dataLembreteFormatado = dateFormatDisplay.format(dateFormat2.parse(dataLembrete));
            } catch (ParseException e) {
                dataLembreteFormatado = dataLembrete;
            }


            textViewLembrete.setText(dataLembreteFormatado);
            imageViewApagarLembrete.setVisibility(View.VISIBLE);
            imageViewEditarLembrete.setImageResource(R.drawable.edit_file_2);
            viewSeparatorEditRemoveLembrete.setVisibility(View.VISIBLE);
            // The edit icon is resized and its margin set only in this branch, so once a reminder
            // has been shown these sizes stay even after it is removed.
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) imageViewEditarLembrete.getLayoutParams();
            marginLayoutParams.width = LayoutUtilities.dp2px(this, 24);
            marginLayoutParams.height = LayoutUtilities.dp2px(this, 24);
            marginLayoutParams.setMarginStart(LayoutUtilities.dp2px(this, 10));
            imageViewEditarLembrete.setLayoutParams(marginLayoutParams);
            imageViewEditarLembrete.setPadding(LayoutUtilities.dp2px(this, 0), 0, 0, 0);

        }


        // Listeners are set again on every call, replacing the previous ones, so the add or edit
        // choice follows the current idLembretesTarefas.
        linearLayoutLembrete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (idLembretesTarefas == 0) {

                    chooseDateDialog(1);

                } else {

                    chooseDateDialog(2);

                }


            }
        });

        imageViewApagarLembrete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When editing a saved task the removal goes to the server; otherwise only the
                // local reminder fields are reset.
                if (edit) {
                    try {
                        gerirLembrete(null, 3);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    idLembretesTarefas = 0;
                    dataLembrete = "";
                    viewSeparatorEditRemoveLembrete.setVisibility(View.GONE);
                    setLembrete();

                }


            }
        });
    }

    boolean changed = false;

    private void chooseDateDialog(final int type) {

        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(this);


        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView;

        dialogView = inflater.inflate(R.layout.select_task_reminder_date, null);


        String labelPositiveButton = "";

        // Type 1 opens the dialog to add and type 2 to edit; any other type shows no dialog.
        if (type == 1)
            labelPositiveButton = getString(R.string.add_label);

        else if (type == 2)
            labelPositiveButton = getString(R.string.edit_label);

        else return;

        DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.date_picker);

        Calendar today = Calendar.getInstance();
        today.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH));

        Calendar dataLembreteCalendar = Calendar.getInstance();

        // An existing reminder date preselects the picker; with none, or if it cannot be parsed,
        // the picker starts on today.
        if (dataLembrete != null && !dataLembrete.isEmpty()) {
            try {
                dataLembreteCalendar.setTime(dateFormat2.parse(dataLembrete));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            dataLembreteCalendar.setTime(today.getTime());
        }

        // newDate defaults to today so confirming without moving the picker saves today; the
        // minimum date stops choosing a past day.
        newDate = dateFormat2.format(today.getTime());
        datePicker.setMinDate(today.getTimeInMillis());

        datePicker.init(dataLembreteCalendar.get(Calendar.YEAR), dataLembreteCalendar.get(Calendar.MONTH), dataLembreteCalendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {


                Calendar calendar = new GregorianCalendar();

                // Only the date matters: the time is set to midnight before formatting with
                // dateFormat2.
                calendar.set(year, monthOfYear, dayOfMonth, 0, 0);

                newDate = dateFormat2.format(calendar.getTime());


            }
        });


        alertDialog.setPositiveButton(labelPositiveButton, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                changed = true;

                if (edit) {
                    try {
                        gerirLembrete(newDate, type);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    dataLembrete = newDate;
                    // -1 marks a reminder picked on a task not yet saved: it is non-zero so
                    // setLembrete shows the date and the click opens the edit dialog, but it
                    // carries no server id.
                    idLembretesTarefas = -1;
                    setLembrete();
                }

            }
        });


        alertDialog.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                dialog.dismiss();

            }
        });


        alertDialog.setView(dialogView);

        android.support.v7.app.AlertDialog dialog = alertDialog.create();


        dialog.show();


    }

    public void gerirLembrete(final String dataLembrete, final Integer type) throws JSONException {


        JSONObject jsonObject = new JSONObject();

        jsonObject.put("eventType", 0);
        jsonObject.put("fk_numFuncionario", prefs.getString("numFuncionario", "0"));
        jsonObject.put("type", type);

        JSONObject reminder = new JSONObject();


        // Type 1 adds, 2 edits and 3 removes; only add and edit carry a date, and only edit and
        // remove need the existing reminder id.
        if (type == 1 || type == 2)
            reminder.put("dataLembrete", dataLembrete);
        reminder.put("fk_idTarefas", idTarefa);
        if (type == 2 || type == 3) reminder.put("idLembretesTarefas", idLembretesTarefas);

        jsonObject.put("reminderData", reminder);

        StringEntity bodyRequest = new StringEntity(jsonObject.toString(), "UTF-8");


        // Local state changes before the request is sent, so the screen updates at once; on any
        // failure or rejection the task is reloaded from the server to undo this optimistic
        // change.
        if (type == 3)
            idLembretesTarefas = 0;

        else if (type == 1)
            idLembretesTarefas = -1;


        if (type == 1 || type == 2)
            this.dataLembrete = dataLembrete;
        else
            this.dataLembrete = "";

        setLembrete();

        // The token is reloaded from preferences before each call, so a refreshed token is used;
        // if none is stored the literal default string is sent.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.postJson(this, Constants.BASE_URL, "apiCalendarAndSchedule.php?method=manageTaskReminder",
                bodyRequest, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String response = "";

                        try {
                            response = new String(responseBody, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        JSONObject jsonObject;

                        try {
                            jsonObject = new JSONObject(response);


                            // The server reports success as a string holding an integer; a missing
                            // key or non-numeric value throws and falls into the catch below,
                            // which shows the no-communication message and reloads the task.
                            if (Integer.parseInt(jsonObject.getString("successManageTaskReminder")) == 1) {
                                getTaskInformationOptimized(false);
                            } else {
                                showAlertDialogMessage(getString(R.string.tasks_adapter_1), jsonObject.getString("message"));
                                getTaskInformationOptimized();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();

                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                            getTaskInformationOptimized();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                        getTaskInformationOptimized();
                    }
                });


    }


    CustomAdapter adapterOBS;

    public void updateObservations(final String nova) {

        // An empty observation is neither shown nor sent.
        if (nova.equals("")) return;

        JSONObject bodyRequest = new JSONObject();
        try {
            bodyRequest.put("idTarefas", idTarefa);
            bodyRequest.put("observacoes", nova);
            // The employee number is sent as a number here but as a string in the local entry; a
            // non-numeric stored value throws and the catch below still sends the partly built
            // body.
            bodyRequest.put("fk_numFuncionario", Integer.parseInt(prefs.getString("numFuncionario", "0")));


            JSONObject newl = new JSONObject();
            newl.put("idLogTarefas", "");
            newl.put("dataRegisto", dateFormat.format(new Date()));
            newl.put("observacoes", nova);
            newl.put("fk_numFuncionario", prefs.getString("numFuncionario", "0"));
            newl.put("nickname", prefs.getString("nickname", "0"));

            JSONArray new_array = new JSONArray();
            new_array.put(newl);

            // The new entry goes first and the existing ones follow, so the list stays newest
            // first; an entry that cannot be read is skipped rather than aborting the copy.
            for (int i = 0; i < observations.length(); i++) {

                try {
                    new_array.put(observations.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // The local list is updated before the request so the observation shows immediately;
            // the later reload replaces it with the server's copy, including the real idLogTarefas
            // left empty here.
            observations = new_array;

            adapterOBS.notifyDataSetChanged();
            setObsTotal();


        } catch (Exception e) {
            e.printStackTrace();
        }

        StringEntity request = new StringEntity(bodyRequest.toString(), "UTF-8");


        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.postJson(this, Constants.BASE_URL, "apiTasks.php?method=addTaskObservation", request, new
                AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                        String responseJSON = "";

                        try {
                            responseJSON = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        JSONObject jsonObject;

                        try {
                            jsonObject = new JSONObject(responseJSON);

                            int success = Integer.parseInt(jsonObject.getString("successAddTaskObservation"));

                            if (success == 1) {

                                getTaskInformationOptimized(false);

                            } else {

                                showAlertDialogMessage(getString(R.string.tasks_adapter_23),
                                        getString(R.string.tasks_adapter_25));

                                getTaskInformationOptimized();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            showAlertDialogMessage(getString(R.string.no_comunication),
                                    getString(R.string.no_comunication_message));
                            getTaskInformationOptimized();
                        }

                    }

                    @Override
                    public void onFailure(int errorCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        showAlertDialogMessage(getString(R.string.no_comunication),
                                getString(R.string.no_comunication_message));

                        getTaskInformationOptimized();
                    }
                });


    }

    private SharedPreferences prefs;

    private ImageView imageViewEditGoToNumSocio, imageViewRemoveNumSocio;

    private Integer numSocio;
    private CustomAutoCompleteAdapter.AutoCompleteItem numSocioPrincipal;
    private TextView editTextNumSocio2;
    boolean canChooseNumSocio = true;

    private void setNumSocio() {

        editTextNumSocio.setText("");

        editTextNumSocio2.setVisibility(View.VISIBLE);

        // The label shows the member number and, for names of several words, only the first and
        // last word; a single-word name or the no-client-data text is shown whole.
        String nomeCliente = getString(R.string.VirtualGymTaskEditorActivity_1) + String.valueOf(numSocioPrincipal.numSocio);

        String nomeClienteSplit[] = numSocioPrincipal.nome.split(" ");

        if (!(nomeClienteSplit.length > 1) || numSocioPrincipal.nome.equals(getString(R.string.no_client_data)))
            nomeCliente += ": " + numSocioPrincipal.nome;

        else
            nomeCliente += ": " + nomeClienteSplit[0] + " " + nomeClienteSplit[nomeClienteSplit.length - 1];

        editTextNumSocio2.setText(nomeCliente);

        // The go-to button appears only when a member can be chosen and the task is new, not being
        // edited.
        if (canChooseNumSocio && !edit) {
            imageViewEditGoToNumSocio.setVisibility(View.VISIBLE);
        } else
            imageViewEditGoToNumSocio.setVisibility(View.GONE);


    }

    /**
     * Clears the member both in state and on screen, and switches the button icon back to the
     * plain arrow.
     */
    private void clearSocioPrincipal() {
        numSocio = null;
        numSocioPrincipal = null;
        editTextNumSocio.setText("");
        editTextNumSocio2.setVisibility(View.VISIBLE);
        imageViewRemoveNumSocio.setVisibility(View.GONE);
        imageViewEditGoToNumSocio.setImageResource(R.drawable.right_branco);
        imageViewEditGoToNumSocio.setPadding(LayoutUtilities.dp2px(this, 9), 0, 0, 0);
        editTextNumSocio2.setText("");
    }

    private Integer idTarefa;
    private Boolean edit;

    private EditText editTextNumSocio;


    AutoCompleteSetup autoCompleteSetup;

    private void setTextSearchMode(int mode) {


        // Nothing happens until the auto-complete setup exists.
        if (autoCompleteSetup == null)
            return;


        autoCompleteSetup.mode = mode;

        editTextNumSocio.setText("");

        // Mode 1 searches by phone, 2 by email, and any other value by number or name; the field
        // is cleared so old text does not run against the new mode.
        if (mode == 1)
            editTextNumSocio.setHint(R.string.search_label_phone);
        else if (mode == 2)
            editTextNumSocio.setHint(R.string.search_label_email);
        else
            editTextNumSocio.setHint(R.string.search_label_n_or_name);


    }


}
