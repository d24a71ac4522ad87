package com.syrevan.FMFitnessMove;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.FMFitnessMove.library.Constants;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.CustomAutoCompleteAdapter;
import com.syrevan.FMFitnessMove.library.CustomHorizontalTabsAdapter;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.ProgressBuilder;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymTaskEditorActivity extends CustomAppCompatActivity implements TokenObserver, CustomAutoCompleteAdapter.AutoCompleteInterface, CustomHorizontalTabsAdapter.TabsInterface {

    private SharedPreferences prefs;
    private ProgressBuilder progressDialog;
    private String type;
    private List<TipoTarefa> tiposTarefas;
    private Integer idTarefa;
    private Integer fk_idGinasio;
    private Integer numSocio;
    private Boolean edit;
    private int currentTaskIndex = -1;
    private String data_tarefa;
    private ArrayList<CustomAutoCompleteAdapter.AutoCompleteItem> numSocioSecundarios = new ArrayList<CustomAutoCompleteAdapter.AutoCompleteItem>();
    private TextView buttonChooseGinasio, buttonChooseTiposTarefas, buttonChooseResponsavel, buttonChooseDuration;
    private ImageView imageViewAddDate, imageViewAddHour, imageViewEditMoreMembersLabel;
    private TextView textViewData, textViewHora;
    LinearLayout linearLayoutAddMembers;
    private View viewSeparator;
    private LinearLayout linearLayoutRepeatable;
    private LinearLayout linearLayoutSave;
    int fk_idStatusGlobalTarefas = 0, archived = 0, idLembretesTarefas = 0;
    SimpleDateFormat dateFormat;
    LinearLayout linearLayoutConfirmation;
    String statusConfirmacao = "";
    Integer idStatusConfirmacao = 0;
    private LinearLayout linearLayoutObs;

    int idGabinete = 0;
    String descGabinete = "";
    LinearLayout linearLayoutDisp, linearLayoutLembrete;
    String dataLembrete = "";
    TextView textViewConfirmation;
    TextView textViewObsLabel, textViewObsTotal, textViewObsMsg;
    TextView textViewNotTotal, textViewNotMsg, textViewNot;
    ImageView imageViewObsMsg, imageViewNotMsg;
    RelativeLayout relativeLayoutAddNot;
    EditText editTextAddObs, editTextAddNot;
    ImageView imageViewAddNot, imageViewAddOvs;
    JSONArray observations = new JSONArray();
    JSONArray notifications = new JSONArray();
    RecyclerView recyclerViewObs, recyclerViewNot;
    CustomAdapter adapterOBS;
    CustomAdapter adapterNOT;
    View viewSeparatorNot;
    String notificationsMsg = "";
    LinearLayout linearLayoutGabinetes;
    JSONObject jsonRepetition;
    String idOpcoesTarefaRepetitiva = null;

    private void getTaskInformationOptimized(boolean showProgressBar) {
        // Only task types "TT", "T" and "TP" are reloaded; any other type returns without a
        // request and without touching the progress dialog.
        if (type.equals("TT") || type.equals("T") || type.equals("TP")) {
            if (showProgressBar) {
                try {
                    if (progressDialog != null)
                        progressDialog.showProgressDialog();
                } catch (Exception e) {
                }
            }
            JSONObject jsonParam = new JSONObject();

            try {
                jsonParam.put("codCargoOperador", prefs.getString("cod_cargo", ""));
                jsonParam.put("fk_idGinasio", fk_idGinasio);
                jsonParam.put("fk_idTipoHorario", "");
                jsonParam.put("fk_numSocio", numSocio);

                String idTarefaStr = String.valueOf(idTarefa);
                if (type.equals("TP")) {
                    // For "TP" the id sent is a composite
                    // "idTarefa:idOpcoesTarefaRepetitiva:data_tarefa", e.g. 12, "3" and a date
                    // give "12:3:<date>". If idOpcoesTarefaRepetitiva is still null the middle
                    // part is the text "null".
                    idTarefaStr += ":" + idOpcoesTarefaRepetitiva + ":" + data_tarefa;
                }

                jsonParam.put("id", idTarefaStr);
                jsonParam.put("numFuncionarioOperador", prefs.getString("numFuncionario", ""));
                jsonParam.put("protegido", "0");
                jsonParam.put("tipoEvento", "1");
                // The server receives "1" for "TT", "2" for "TP" and "0" for every other type that
                // reaches this point, which here is only "T".
                String typeStr = "0";
                if (type.equals("TT")) typeStr = "1";
                else if (type.equals("TP")) typeStr = "2";
                jsonParam.put("type", typeStr);
            } catch (Exception e) {
                e.printStackTrace();
            }

            StringEntity entity = new StringEntity(jsonParam.toString(), "UTF-8");
            SharedPreferences preferences = getSharedPreferences("com.ovg_manager",
                    Context.MODE_PRIVATE);
            // The token is read fresh before each call. If no token is stored, the literal default
            // "accessToken" is sent instead.
            RestClient.currentToken = preferences.getString("accessToken", "accessToken");
            RestClient.postJson(VirtualGymTaskEditorActivity.this,
                    Constants.BASE_URL,
                    "apiCalendarAndSchedule.php?method=reloadEventInformation", entity,
                    new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int i, Header[] headers, byte[] bytes) {
                            String response = "";
                            try {
                                response = new String(bytes, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                if (Integer.valueOf(jsonObject.getInt("successReloadEventInformation")) == 1) {
                                    JSONObject eventExtraInfo = jsonObject.getJSONObject("eventExtraInfo");

                                    // The gabinete is applied only when the field is not empty,
                                    // not the text "null" and not "0". Otherwise idGabinete and
                                    // descGabinete keep their earlier values, so a reload never
                                    // clears a gabinete shown before.
                                    if (!eventExtraInfo.getString("fk_idGabinetes").equals("") && !eventExtraInfo.getString("fk_idGabinetes").equals("null") && !eventExtraInfo.getString("fk_idGabinetes").equals("0")) {
                                        idGabinete = eventExtraInfo.getInt("fk_idGabinetes");
                                        descGabinete = eventExtraInfo.getString("descricaoGabinete");
                                        setGabinete();
                                    }

                                    fk_idStatusGlobalTarefas = eventExtraInfo.getInt("fk_idStatusGlobalTarefas");
                                    archived = eventExtraInfo.getInt("archived");
                                    idLembretesTarefas = eventExtraInfo.getInt("idLembretesTarefas");
                                    // The server sends missing values as the string "null", and
                                    // these fields turn that into "" (or 0 for
                                    // idStatusConfirmacao) so later equals("") checks work.
                                    dataLembrete = eventExtraInfo.getString("dataLembrete").equals("null") ? "" : eventExtraInfo.getString("dataLembrete");
                                    statusConfirmacao = eventExtraInfo.getString("descStatusConfirmacao").equals("null") ? "" : eventExtraInfo.getString("descStatusConfirmacao");
                                    idStatusConfirmacao = eventExtraInfo.getString("idStatusConfirmacao").equals("null") ? 0 : eventExtraInfo.getInt("idStatusConfirmacao");

                                    observations = eventExtraInfo.getJSONArray("observations");

                                    try {
                                        // A missing or malformed notificationOperations block is
                                        // caught here so it does not abort the whole reload. It
                                        // only resets the message, leaving any earlier
                                        // notifications array in place.
                                        JSONObject notificationOperations = eventExtraInfo.getJSONObject("notificationOperations");
                                        int showInfo = notificationOperations.getInt("showInfo");
                                        // When showInfo is 1, "value" is a list of notifications.
                                        // Any other value means "value" is a text message to show
                                        // in place of the list.
                                        if (showInfo == 1) {
                                            notifications = notificationOperations.getJSONArray("value");
                                        } else
                                            notificationsMsg = notificationOperations.getString("value");
                                    } catch (JSONException e) {
                                        notificationsMsg = "";
                                    }

                                    // If taskRepeatOptions is absent, jsonRepetition is cleared,
                                    // so the task is treated as non-repeating after this reload.
                                    if(eventExtraInfo.has("taskRepeatOptions"))
                                        convertRepetionFromBackEndFormat(eventExtraInfo.getJSONObject("taskRepeatOptions"));
                                    else
                                        jsonRepetition = null;

                                    // Secondary members are appended, never replaced. Each
                                    // successful reload adds the same members again unless
                                    // numSocioSecundarios is cleared elsewhere. Entries with
                                    // principal == 1 are the main member and are skipped.
                                    JSONArray infoSecundarios = eventExtraInfo.getJSONArray("secondaryClientsInformation");
                                    for (int x = 0; x < infoSecundarios.length(); x++) {
                                        JSONObject jsonSecundario = infoSecundarios.getJSONObject(x);
                                        if (jsonSecundario.getInt("principal") == 0) {
                                            numSocioSecundarios.add(new CustomAutoCompleteAdapter.AutoCompleteItem(jsonSecundario.getInt("fk_numSocio"), jsonSecundario.getString("nome"), jsonSecundario.getString("nome")));
                                        }
                                    }

                                    // The setters run in this order. setEditLayout reads
                                    // currentTaskIndex and the status fields set above, and
                                    // setExtrachanges then overrides some of the visibility it
                                    // sets for non-editable tasks.
                                    setSecundaryMembers();
                                    setEditLayout();
                                    setExtrachanges();
                                    invalidateOptionsMenu();
                                    // The dismiss also runs on reloads started with
                                    // showProgressBar false. This assumes progressDialog is not
                                    // null here, unlike the guarded show call above.
                                    progressDialog.dismissProgressDialog();
                                } else {
                                    // Erro
                                    progressDialog.dismissProgressDialog();
                                    showAlertDialogMessage(getString(R.string.VirtualGymListTasksActivity_4),
                                            jsonObject.getString("message")
                                    );
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                progressDialog.dismissProgressDialog();
                                // A response that is not the expected JSON is reported to the user
                                // as a communication failure, the same as a network error.
                                showAlertDialogMessage(getString(R.string.no_comunication),
                                        getString(R.string.no_comunication_message)
                                );
                            }
                        }

                        @Override
                        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                            progressDialog.dismissProgressDialog();
                            showAlertDialogMessage(getString(R.string.no_comunication),
                                    getString(R.string.no_comunication_message)
                            );
                        }

                    }
            );
        }
    }

    private void setExtrachanges() {
        // Tasks with a global status other than 1 cannot be edited once opened in edit mode. Every
        // selector loses its arrow and is disabled, and the optional sections are hidden unless
        // they already hold data.
        if (fk_idStatusGlobalTarefas != 1 && edit) {
            LayoutUtilities.setRightDrawable(VirtualGymTaskEditorActivity.this, buttonChooseGinasio, R.drawable.transparent, LayoutUtilities.dp2px(VirtualGymTaskEditorActivity.this, 15));
            buttonChooseGinasio.setEnabled(false);
            LayoutUtilities.setRightDrawable(VirtualGymTaskEditorActivity.this, buttonChooseTiposTarefas, R.drawable.transparent, LayoutUtilities.dp2px(VirtualGymTaskEditorActivity.this, 15));
            buttonChooseTiposTarefas.setEnabled(false);
            LayoutUtilities.setRightDrawable(VirtualGymTaskEditorActivity.this, buttonChooseResponsavel, R.drawable.transparent, LayoutUtilities.dp2px(VirtualGymTaskEditorActivity.this, 15));
            buttonChooseResponsavel.setEnabled(false);
            LayoutUtilities.setRightDrawable(VirtualGymTaskEditorActivity.this, buttonChooseDuration, R.drawable.transparent, LayoutUtilities.dp2px(VirtualGymTaskEditorActivity.this, 15));
            buttonChooseDuration.setEnabled(false);
            linearLayoutRepeatable.setVisibility(View.GONE);
            linearLayoutConfirmation.setVisibility(View.GONE);
            // The gabinete and extra-members rows stay visible only when there is something to
            // show, so read-only tasks still list their existing values.
            linearLayoutGabinetes.setVisibility(idGabinete > 0 ? View.VISIBLE : View.GONE);
            linearLayoutDisp.setVisibility(View.GONE);
            linearLayoutLembrete.setVisibility(View.GONE);
            linearLayoutAddMembers.setVisibility(numSocioSecundarios.size() > 0 ? View.VISIBLE : View.GONE);
            imageViewEditMoreMembersLabel.setImageResource(R.drawable.right_branco);
            imageViewEditMoreMembersLabel.setPadding(LayoutUtilities.dp2px(VirtualGymTaskEditorActivity.this, 9), 0, 0, 0);
        } else {
            // For "TT" tasks the add-members row is always hidden in the editable case.
            if (type.equals("TT")) {
                linearLayoutAddMembers.setVisibility(View.GONE);
            }
        }
    }

    private void setEditLayout() {
        linearLayoutObs.setVisibility(View.GONE);

        // Status 1 is treated as the only editable state. Any other status locks date, hour,
        // duration, responsible and repeat, and hides the save bar.
        if (fk_idStatusGlobalTarefas != 1) {
            buttonChooseGinasio.setEnabled(false);
            imageViewAddDate.setVisibility(View.INVISIBLE);
            textViewData.setEnabled(false);
            imageViewAddHour.setVisibility(View.INVISIBLE);
            textViewHora.setEnabled(false);
            buttonChooseDuration.setEnabled(false);
            linearLayoutRepeatable.setEnabled(false);
            buttonChooseResponsavel.setEnabled(false);
            linearLayoutSave.setVisibility(View.GONE);
            viewSeparator.setVisibility(View.GONE);
        } else {
            buttonChooseGinasio.setEnabled(true);
            // The date and hour icons copy the current visibility of their text views, so they
            // appear only where those fields are shown.
            imageViewAddDate.setVisibility(textViewData.getVisibility());
            textViewData.setEnabled(true);
            imageViewAddHour.setVisibility(textViewHora.getVisibility());
            textViewHora.setEnabled(true);
            buttonChooseDuration.setEnabled(true);
            linearLayoutRepeatable.setEnabled(true);
            buttonChooseResponsavel.setEnabled(true);
            linearLayoutSave.setVisibility(View.VISIBLE);
            viewSeparator.setVisibility(View.VISIBLE);
        }

        // This assumes currentTaskIndex has already been set to a valid position. With its initial
        // value of -1 the get call throws.
        TipoTarefa tarefaActual = tiposTarefas.get(currentTaskIndex);
        // The confirmation row needs a non-empty status, a task type that shows date and time, and
        // a type other than "TT".
        linearLayoutConfirmation.setVisibility(!statusConfirmacao.equals("") && tarefaActual.showDateTime != 0 && !type.equals("TT") ? View.VISIBLE : View.GONE);

        // For 0 the server's own description is shown. Codes 1 to 3 use localized strings, and any
        // other code leaves the previous text in place.
        if (idStatusConfirmacao == 0)
            textViewConfirmation.setText(statusConfirmacao);
        else if (idStatusConfirmacao == 1)
            textViewConfirmation.setText(R.string.presenca_confirmada);
        else if (idStatusConfirmacao == 2)
            textViewConfirmation.setText(R.string.presenca_rejeitada);
        else if (idStatusConfirmacao == 3)
            textViewConfirmation.setText(R.string.presenca_aguardar);

        linearLayoutLembrete.setVisibility(fk_idStatusGlobalTarefas == 1 ? View.VISIBLE : View.GONE);
        if (fk_idStatusGlobalTarefas == 1)
            setLembrete();

        //OBSEERVATIONS AND NOTIFICATIONS
        LinearLayoutManager horizontalLayoutManagaerObs
                = new LinearLayoutManager(VirtualGymTaskEditorActivity.this, LinearLayoutManager.VERTICAL, false);
        // The CustomAdapter argument 0 selects observations and 1 selects notifications. The
        // counters below read these adapters, so the adapters must exist before setObsTotal and
        // setNotTotal run.
        adapterOBS = new CustomAdapter(0);
        recyclerViewObs.setAdapter(adapterOBS);
        setObsTotal();
        recyclerViewObs.setLayoutManager(horizontalLayoutManagaerObs);

        // Each reload sets the click listeners again. This replaces the previous listener rather
        // than adding a second one.
        imageViewAddOvs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = String.valueOf(editTextAddObs.getText());
                updateObservations(msg);
                editTextAddObs.setText("");
            }
        });

        LinearLayoutManager horizontalLayoutManagaerNot
                = new LinearLayoutManager(VirtualGymTaskEditorActivity.this, LinearLayoutManager.VERTICAL, false);
        // An empty notificationsMsg means the server returned a list, so the list and the input
        // box are shown. Otherwise only the server's message is shown and sending is hidden.
        if (notificationsMsg.equals("")) {
            adapterNOT = new CustomAdapter(1);
            recyclerViewNot.setAdapter(adapterNOT);
            recyclerViewNot.setLayoutManager(horizontalLayoutManagaerNot);

            textViewNotMsg.setVisibility(View.GONE);
            imageViewNotMsg.setVisibility(View.GONE);
            textViewNot.setVisibility(View.VISIBLE);
            textViewNotTotal.setVisibility(View.VISIBLE);
            relativeLayoutAddNot.setVisibility(View.VISIBLE);
            viewSeparatorNot.setVisibility(View.VISIBLE);
            recyclerViewNot.setVisibility(View.VISIBLE);

            imageViewAddNot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String msg = String.valueOf(editTextAddNot.getText());
                    addNotification(msg);
                    editTextAddNot.setText("");
                }
            });
            setNotTotal();
        } else {
            textViewNotMsg.setText(notificationsMsg);
            textViewNotMsg.setVisibility(View.VISIBLE);
            imageViewNotMsg.setVisibility(View.VISIBLE);
            textViewNotTotal.setVisibility(View.GONE);
            textViewNot.setVisibility(View.GONE);
            relativeLayoutAddNot.setVisibility(View.GONE);
            viewSeparatorNot.setVisibility(View.GONE);
            recyclerViewNot.setVisibility(View.GONE);
        }
    }

    private void setObsTotal() {
        // The count and visibility follow adapterOBS, so the adapter must be set before this is
        // called.
        textViewObsTotal.setText(String.valueOf(adapterOBS.getItemCount()));

        if (adapterOBS.getItemCount() > 0) {
            textViewObsLabel.setVisibility(View.VISIBLE);
            textViewObsTotal.setVisibility(View.VISIBLE);
            textViewObsMsg.setVisibility(View.GONE);
            imageViewObsMsg.setVisibility(View.GONE);
        } else {
            textViewObsLabel.setVisibility(View.GONE);
            textViewObsTotal.setVisibility(View.GONE);
            textViewObsMsg.setVisibility(View.VISIBLE);
            imageViewObsMsg.setVisibility(View.VISIBLE);
        }
    }

    private void addNotification(String mensagem) {
        // An empty message is ignored, so no blank notification is sent or shown.
        if (mensagem.equals(""))
            return;

        JSONObject jsonParam = new JSONObject();

        try {
            jsonParam.put("fk_idTarefas", idTarefa);
            jsonParam.put("mensagem", mensagem);
            jsonParam.put("numFuncionarioRemetente", prefs.getString("numFuncionario", ""));
            jsonParam.put("numSocioDestino", numSocio);

            JSONObject jsonNotification = new JSONObject();
            jsonNotification.put("nicknameRemetente", prefs.getString("nickname", ""));
            // The sender's member name is sent as the text "null", matching how the server marks
            // missing values.
            jsonNotification.put("nomeSocioRemetente", "null");
            jsonNotification.put("mensagem", mensagem);
            jsonNotification.put("data_registo", dateFormat.format(new Date()));

            // The new notification is put first and the existing ones follow, giving newest-first
            // order. It is shown before the server confirms it.
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(jsonNotification);
            for (int x = 0; x < notifications.length(); x++) {
                try {
                    jsonArray.put(notifications.getJSONObject(x));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            notifications = jsonArray;
            adapterNOT.notifyDataSetChanged();

            setNotTotal();

        } catch (Exception e) {
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(jsonParam.toString(), "UTF-8");
        SharedPreferences preferences = getSharedPreferences("com.ovg_manager",
                Context.MODE_PRIVATE);
        RestClient.currentToken = preferences.getString("accessToken", "accessToken");
        RestClient.postJson(VirtualGymTaskEditorActivity.this,
                Constants.BASE_URL,
                "apiUsers.php?method=sendNotificationToClientOrEmployee", entity,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        String response = "";
                        try {
                            response = new String(bytes, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (Integer.parseInt(jsonObject.getString("successSendNotificationToClientManager")) == 1) {
                                // After success the task is reloaded quietly, without the progress
                                // dialog, to replace the local entry with the server's data.
                                getTaskInformationOptimized(false);
                            } else {// Erro
                                showAlertDialogMessage(getString(R.string.tasks_adapter_23),
                                        getString(R.string.tasks_adapter_25)
                                );
                                // On failure the view is reloaded through the overload with no
                                // argument, so the optimistic local entry is replaced by server
                                // state.
                                getTaskInformationOptimized();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showAlertDialogMessage(getString(R.string.no_comunication),
                                    getString(R.string.no_comunication_message)
                            );
                            getTaskInformationOptimized();
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        showAlertDialogMessage(getString(R.string.no_comunication),
                                getString(R.string.no_comunication_message)
                        );
                        getTaskInformationOptimized();
                    }

                }
        );
    }

    private void setNotTotal() {
        // An empty list shows a fixed "no notifications" text, overwriting any message from the
        // server in textViewNotMsg.
        textViewNotTotal.setText(String.valueOf(adapterNOT.getItemCount()));

        if (adapterNOT.getItemCount() > 0) {
            textViewNot.setVisibility(View.VISIBLE);
            textViewNotTotal.setVisibility(View.VISIBLE);
            imageViewNotMsg.setVisibility(View.GONE);
            textViewNotMsg.setVisibility(View.GONE);
        } else {
            textViewNot.setVisibility(View.GONE);
            textViewNotTotal.setVisibility(View.GONE);
            imageViewNotMsg.setVisibility(View.VISIBLE);
            textViewNotMsg.setVisibility(View.VISIBLE);
            textViewNotMsg.setText(R.string.esta_tarefa_nao_possui_notificacoes);
        }
    }
}
