package com.syrevan.FMFitnessMove;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymTaskEditorActivity extends CustomAppCompatActivity implements TokenObserver, CustomAutoCompleteAdapter.AutoCompleteInterface, CustomHorizontalTabsAdapter.TabsInterface {

    private ProgressBuilder progressDialog;

    /****Graphic Components****/
    private TextView buttonChooseTiposTarefas, buttonChooseGinasio, editTextObs;
    private TextView textViewHora;

    /****Logic Components****/
    private CustomAutoCompleteAdapter.AutoCompleteItem numSocioPrincipal;
    private Boolean edit;
    private SharedPreferences prefs;
    private String currentGym, classFrom, data_tarefa, type;
    private List<TipoTarefa> tiposTarefas;
    private List<Integer> funcIDs;
    private Integer idTarefa;
    private Integer numSocio;
    private Integer idTipoTarefa;
    private int currentTaskIndex = -1, currentFuncIndex = -1;
    private ArrayList<CustomAutoCompleteAdapter.AutoCompleteItem> numSocioSecundarios = new ArrayList<>();
    private int duracao = 0;
    int fk_idStatusGlobalTarefas = 0;
    String dataLembrete = "";
    boolean changed = false;
    int operationMode = 0;
    LinearLayout linearLayoutAddMembers;
    ImageView imageViewGabinetes;
    TextView textViewGabinetes;
    int idGabinete = 0;
    String descGabinete ="";
    ImageView imageViewEditGabinetes;
    LinearLayout linearLayoutGabinetes;
    LinearLayout linearLayoutDisp;
    private View viewSeparatorEditeRemoveGabinete;
    private LinearLayout linearLayoutRepeatable;
    JSONObject jsonRepetition;
    String idOpcoesTarefaRepetitiva = null;

    private void save() throws JSONException {

        /** Validation Logic **/
        if (tiposTarefas != null && currentTaskIndex >= 0) {
            TipoTarefa currentTask = tiposTarefas.get(currentTaskIndex);

            // Returning here happens before the progress dialog is shown, so there is nothing to
            // dismiss.
            if (duracao == 0 && currentTask.duracoes.size() > 0) {
                showAlertMessage("", getString(R.string.not_duration_warning));
                return;
            }
        }

        /** Build JSON Request **/
        progressDialog.showProgressDialog(false);

        JSONObject data = new JSONObject();

        // Edit and add build nearly the same entry. Edit adds idTarefas and temporaryTask, sets
        // operationType "2" instead of "1", and wraps it in updateTasksList instead of
        // addTasksList.
        if (edit) {
            JSONObject jsonSendOption = new JSONObject();

            jsonSendOption.put("dataLembrete", dataLembrete);
            jsonSendOption.put("fk_idGabinetes", idGabinete);
            jsonSendOption.put("fk_idGinasio", prefs.getString(currentGym, "0"));

            //Checking Task Types
            if(currentTaskIndex > -1){
                jsonSendOption.put("fk_idTipoTarefa", tiposTarefas.get(currentTaskIndex).idTipoTarefa);
            }

            //Checking Main Client
            if(numSocioPrincipal != null){
                jsonSendOption.put("fk_numSocio", numSocioPrincipal.numSocio);
            }

            jsonSendOption.put("idTarefas", idTarefa);

            //Checking Functionary
            if(currentFuncIndex > -1){
                jsonSendOption.put("numFuncionarioResponsavel", funcIDs.get(currentFuncIndex));
            }

            jsonSendOption.put("observacoes", editTextObs.getText().toString());
            jsonSendOption.put("operationType", "2");
            jsonSendOption.put("secondaryClients", getSecondaryClientsJSONArray());
            // Only a task of type "TT" is flagged as temporary. Any other type sends "0".
            jsonSendOption.put("temporaryTask", type.equals("TT") ? "1" : "0");
            jsonSendOption.put("toUpdate", getToUpdateJSONObject());
            jsonSendOption.put("validateTaskOperation", 1);

            JSONArray jsonSendArrayOption = new JSONArray();

            jsonSendArrayOption.put(jsonSendOption);

            data.put("updateTasksList", jsonSendArrayOption);
        } else {
            JSONObject jsonSendOption = new JSONObject();

            jsonSendOption.put("dataLembrete", dataLembrete);
            jsonSendOption.put("fk_idGabinetes", idGabinete);
            jsonSendOption.put("fk_idGinasio", prefs.getString(currentGym, "0"));

            //Checking Task Types
            if(currentTaskIndex > -1){
                jsonSendOption.put("fk_idTipoTarefa", tiposTarefas.get(currentTaskIndex).idTipoTarefa);
            }

            //Checking Main Client
            if(numSocioPrincipal != null){
                jsonSendOption.put("fk_numSocio", numSocioPrincipal.numSocio);
            }

            //Checking Functionary
            if(currentFuncIndex > -1){
                jsonSendOption.put("numFuncionarioResponsavel", funcIDs.get(currentFuncIndex));
            }

            jsonSendOption.put("observacoes", editTextObs.getText().toString());
            jsonSendOption.put("operationType", "1");
            jsonSendOption.put("secondaryClients", getSecondaryClientsJSONArray());
            jsonSendOption.put("toUpdate", getToUpdateJSONObject());
            jsonSendOption.put("validateTaskOperation", 1);

            JSONArray jsonSendArrayOption = new JSONArray();

            jsonSendArrayOption.put(jsonSendOption);

            data.put("addTasksList", jsonSendArrayOption);
        }

        // The assigning employee is sent under both key names. When the preference is absent, both
        // get "".
        data.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));
        data.put("numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));

        data.put("idOpcoesTarefaRepetitiva", idOpcoesTarefaRepetitiva);

        if(edit){
            // operationMode is sent only when editing. Adding a task never includes it.
            data.put("operationMode", operationMode);
        }

        data.put("idTarefas", idTarefa);

        if(edit){
            // Only a repeat-series edit or a "TP" task gets isRepetitionMainTask. A "TP" task
            // sends 0 plus its own dataTarefa, while a task that owns repeat options sends 1.
            if (idOpcoesTarefaRepetitiva != null || type.equals("TP")) {
                data.put("isRepetitionMainTask", type.equals("TP") ? 0 : 1);

                if(type.equals("TP")){
                    data.put("dataTarefa", data_tarefa);
                }
            }
        }

        JSONObject operation = new JSONObject();
        operation.put("operationType", edit ? "2" : "1");
        data.put("operation", operation);

        JSONObject jsonSendOptionRp = new JSONObject();
        jsonSendOptionRp.put("fk_idTarefas", idTarefa);
        jsonSendOptionRp.put("idOpcoesTarefaRepetitiva", idOpcoesTarefaRepetitiva);
        // The repeat screen's indexOfRepetition selects the block below: 0 daily, 1 weekly, 2
        // monthly, 3 yearly, 4 periodically, 5 custom. A null jsonRepetition gives -1, so no
        // taskRepeatOptions key is sent.
        int repeatTag = jsonRepetition != null ? jsonRepetition.getInt("indexOfRepetition") : -1;

        //REPETIÇÂO !!!
        if (repeatTag == 0) {
            // Repeat options are updated ("2") only when editing a task that already has an
            // idOpcoesTarefaRepetitiva. Otherwise they are created ("1"), even while editing.
            jsonSendOptionRp.put("operationType", edit && idOpcoesTarefaRepetitiva != null ? "2" : "1");
            jsonSendOptionRp.put("optionId", "1");
            jsonSendOptionRp.put("tag", "daily");

            data.put("taskRepeatOptions", jsonSendOptionRp);
        }else if (repeatTag == 1) {
            jsonSendOptionRp.put("daysOfWeek", jsonRepetition.getJSONArray("allSelecteDayWeeks"));
            jsonSendOptionRp.put("operationType", edit  && idOpcoesTarefaRepetitiva != null  ? "2" : "1");
            jsonSendOptionRp.put("optionId", "1");
            jsonSendOptionRp.put("tag", "weekly");

            data.put("taskRepeatOptions", jsonSendOptionRp);
        } else if (repeatTag == 2) {
            int index_montly_option = jsonRepetition.getInt("index_montly");
            if (index_montly_option == 0) {
                jsonSendOptionRp.put("daysOfMonth", 1);
                jsonSendOptionRp.put("daysOfWeek", jsonRepetition.getInt("index_montly_on_the_day_of_week"));

                int numberOfWeeksSelected = jsonRepetition.getInt("index_montly_on_the_number");
                // The picker's last week entry, index 4, maps to -1. Indexes 0 to 3 become weeks 1
                // to 4, so index 2 sends numberOfWeeks 3.
                jsonSendOptionRp.put("numberOfWeeks", numberOfWeeksSelected == 4 ? -1 : (numberOfWeeksSelected + 1));
            } else {
                int numberDaysMonthSelected = jsonRepetition.getInt("index_montly_on_day_number");

                // The picker's last day entry, index 28, maps to -1. Indexes 0 to 27 become days 1
                // to 28, so index 9 sends daysOfMonth 10.
                jsonSendOptionRp.put("daysOfMonth", numberDaysMonthSelected == 28 ? -1 : (numberDaysMonthSelected + 1));
                jsonSendOptionRp.put("daysOfWeek", 0);
                jsonSendOptionRp.put("numberOfWeeks", 1);
            }

            jsonSendOptionRp.put("operationType", edit  && idOpcoesTarefaRepetitiva != null  ? "2" : "1");
            // The monthly option picked in the repeat screen is 0-based and is sent as 1-based.
            // "On the Nth weekday" sends optionId "1", "on day N" sends "2".
            jsonSendOptionRp.put("optionId", String.valueOf(index_montly_option + 1));
            jsonSendOptionRp.put("tag", "monthly");

            data.put("taskRepeatOptions", jsonSendOptionRp);
        } else if (repeatTag == 3) {
            jsonSendOptionRp.put("operationType", edit  && idOpcoesTarefaRepetitiva != null  ? "2" : "1");
            jsonSendOptionRp.put("optionId", "1");
            jsonSendOptionRp.put("tag", "yearly");

            data.put("taskRepeatOptions", jsonSendOptionRp);
        } else if (repeatTag == 4) {
            // The repeat screen's index is 0-based, so index 0 sends daysAfter 1.
            jsonSendOptionRp.put("daysAfter", jsonRepetition.getInt("index_days_after_conclusiuon") + 1);
            jsonSendOptionRp.put("operationType", edit  && idOpcoesTarefaRepetitiva != null  ? "2" : "1");
            jsonSendOptionRp.put("optionId", "1");
            jsonSendOptionRp.put("tag", "periodically");

            data.put("taskRepeatOptions", jsonSendOptionRp);
        } else if (repeatTag == 5 ) {
            if(jsonRepetition.getInt("index_custom_type") == 0) {
                // Custom type 0 repeats every N weeks on the selected weekdays. The index is
                // 0-based, so index 1 sends numberOfWeeks 2.
                jsonSendOptionRp.put("numberOfWeeks", jsonRepetition.getInt("index_custom_number") + 1);
                jsonSendOptionRp.put("daysOfWeek", jsonRepetition.getJSONArray("allCustomSelecteDayWeeks"));
            }else if(jsonRepetition.getInt("index_custom_type") == 1) {
                jsonSendOptionRp.put("numberOfMonths", jsonRepetition.getInt("index_custom_number") + 1);

                int numberDaysMonthSelected = jsonRepetition.getInt("index_montly_on_day_number");

                // Same mapping as the monthly "on day N" option: index 28 sends -1, and any other
                // index sends index plus one.
                jsonSendOptionRp.put("daysOfMonth", numberDaysMonthSelected == 28 ? -1 : (numberDaysMonthSelected + 1));
            }

            jsonSendOptionRp.put("operationType", edit  && idOpcoesTarefaRepetitiva != null  ? "2" : "1");
            // Unlike the other tags, optionId is sent here as a number rather than a string.
            jsonSendOptionRp.put("optionId", jsonRepetition.getInt("index_custom_type") + 1);
            jsonSendOptionRp.put("tag", "custom");

            data.put("taskRepeatOptions", jsonSendOptionRp);
        }

        // The body is encoded as UTF-8 so that non-ASCII observation text reaches the server
        // intact.
        StringEntity postEntity = new StringEntity(data.toString(), "UTF-8");

        SharedPreferences sharedPreferences = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        // The token is read fresh before every request. The default string "accessToken" is sent
        // when none is stored.
        RestClient.currentToken = sharedPreferences.getString("accessToken", "accessToken");

        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiTasks.php?method=tasksOperation", postEntity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String strResponse = "";

                try {
                    // If decoding fails, strResponse stays "". The JSON parse below then throws,
                    // and the user sees the no-communication message.
                    strResponse = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }

                try{
                    JSONObject itemResponse = new JSONObject(strResponse);

                    if(Integer.parseInt(itemResponse.getString("successTasksOperation")) == 1){
                        // This assumes a task type was selected. With currentTaskIndex at -1 the
                        // get throws, and the catch below shows the communication error even
                        // though the save succeeded.
                        TipoTarefa currentTask = tiposTarefas.get(currentTaskIndex);

                        // When the editor was opened from the calendar and the task type has no
                        // date or time, the user must first acknowledge that the task won't appear
                        // on the calendar. Only then does the screen close.
                        if (classFrom.contains("VirtualGymCalendarActivity") && currentTask.showDateTime == 0) {
                            try {
                                AlertDialog mAlertDialog;

                                AlertDialog.Builder mBuilder = new AlertDialog.Builder(VirtualGymTaskEditorActivity.this);
                                mBuilder.setTitle("");
                                mBuilder.setMessage(R.string.message_task_without_hour);
                                mBuilder.setCancelable(false);
                                mBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        setPositiveResult();
                                        finish();
                                    }
                                });
                                mAlertDialog = mBuilder.create();
                                mAlertDialog.show();
                            } catch (Exception e) {}
                        }else {
                            setPositiveResult();
                            finish();
                        }
                    }else{
                        // A server-side rejection keeps the screen open. The dialog is dismissed
                        // so the user can correct the input and retry.
                        showAlertDialogMessage(itemResponse.getString("title"), itemResponse.getString("message"));
                        progressDialog.dismissProgressDialog();
                    }
                }catch(Exception ex){
                    ex.printStackTrace();

                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));

                    progressDialog.dismissProgressDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));

                progressDialog.dismissProgressDialog();
            }
        });
    }

    private void configAddMoreMembers(){
        linearLayoutAddMembers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent addMoreMembers = new Intent(VirtualGymTaskEditorActivity.this, VirtualGymTaskEditorAddMoreMembersActivity.class);
                addMoreMembers.putExtra("numSocioPrincipal", numSocioPrincipal);
                addMoreMembers.putParcelableArrayListExtra("numSocioSecundarios", numSocioSecundarios);
                addMoreMembers.putExtra("edit", edit);
                // The members screen is read-only while editing a task whose global status is not
                // 1.
                addMoreMembers.putExtra("justView", fk_idStatusGlobalTarefas != 1 && edit);

                // Request codes: 501 repeat, 502 members, 503 availability, 504 office. Results
                // are told apart by these codes.
                startActivityForResult(addMoreMembers, 502);
            }
        });
    }

    private void configReapeatTask(){
        linearLayoutRepeatable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent =new Intent(VirtualGymTaskEditorActivity.this, VirtualGymTaskEditorRepeatTaskActivity.class);

                // Any existing repetition is passed back so the repeat screen can reopen with the
                // previous choices.
                if (jsonRepetition != null)
                    intent.putExtra("jsonRepetition", jsonRepetition.toString());

                startActivityForResult(intent,501);
            }
        });
    }

    private void configDispTask(){
        linearLayoutDisp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //VALIDAÇÕES

                if(currentFuncIndex == -1)
                    return;

                //tipo de tarefas selected
                if(buttonChooseTiposTarefas.getText().toString().equals(getString(R.string.VirtualGymTaskEditorActivity_17)) || currentTaskIndex == -1){
                    showAlertDialogMessage("", getString(R.string.warning_disp_3));
                    return;
                }

                //ginasio selected
                if(buttonChooseGinasio.getText().toString().equals(getString(R.string.VirtualGymTaskEditorActivity_19))){
                    showAlertDialogMessage("", getString(R.string.warning_disp_4));
                    return;
                }

                //duracao selected
                if(duracao == 0){
                    showAlertDialogMessage("", getString(R.string.warning_disp_5));
                    return;
                }

                Intent intent = new Intent(VirtualGymTaskEditorActivity.this, VirtualGymTaskEditorCalendarActivity.class);
                intent.putExtra("type", 0);
                intent.putExtra("duracao", duracao);
                // The gym id is looked up in prefs by the gym's display name. When the name is
                // unknown, it falls back to "2", and a non-numeric stored value makes parseInt
                // throw.
                intent.putExtra("fk_idGinasio", Integer.parseInt(prefs.getString(buttonChooseGinasio.getText().toString(),"2")));

                intent.putExtra("fk_idTipoTarefa", tiposTarefas.get(currentTaskIndex).idTipoTarefa);

                intent.putExtra("data_tarefa", data_tarefa);
                intent.putExtra("hora_tarefa", textViewHora.getText().toString());

                intent.putExtra("numFuncionario", funcIDs.get(currentFuncIndex));


                startActivityForResult(intent, 503);
            }
        });
    }

    private void configGabineteTask(){
        linearLayoutGabinetes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //tipo de tarefas selected
                if(buttonChooseTiposTarefas.getText().toString().equals(getString(R.string.VirtualGymTaskEditorActivity_17))){
                    showAlertDialogMessage("", getString(R.string.warning_disp_3));
                    return;
                }

                //ginasio selected
                if(buttonChooseGinasio.getText().toString().equals(getString(R.string.VirtualGymTaskEditorActivity_19))){
                    showAlertDialogMessage("", getString(R.string.warning_disp_4));
                    return;
                }

                //duracao selected
                if(duracao == 0){
                    showAlertDialogMessage("", getString(R.string.warning_disp_5));
                    return;
                }

                Intent intent = new Intent(VirtualGymTaskEditorActivity.this, VirtualGymTaskEditorCalendarActivity.class);
                // Type 1 opens the calendar for office selection, while type 0 is availability.
                // The current office is passed so it can be preselected.
                intent.putExtra("type", 1);
                intent.putExtra("duracao", duracao);
                intent.putExtra("fk_idGinasio", Integer.parseInt(prefs.getString(buttonChooseGinasio.getText().toString(),"2")));

                intent.putExtra("fk_idTipoTarefa", tiposTarefas.get(currentTaskIndex).idTipoTarefa);

                intent.putExtra("data_tarefa", data_tarefa);
                intent.putExtra("hora_tarefa", textViewHora.getText().toString());

                intent.putExtra("idGabinete", idGabinete);
                intent.putExtra("descGabinete",descGabinete);

                startActivityForResult(intent, 504);
            }
        });

        imageViewGabinetes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the office marks the form as changed. It resets both the id and the
                // description, and idGabinete 0 means no office.
                changed= true;
                idGabinete =0;
                descGabinete ="";
                setGabinete();
            }
        });
    }

    private void setGabinete() {
        // idGabinete 0 hides the remove icon and the separator, and shows an arrow with 9dp left
        // padding. Any other id shows the edit icon with no padding.
        imageViewGabinetes.setVisibility( idGabinete ==0 ? View.GONE : View.VISIBLE );
        imageViewEditGabinetes.setImageResource(idGabinete ==0 ? R.drawable.right_branco : R.drawable.edit_file_2);
        imageViewEditGabinetes.setPadding(LayoutUtilities.dp2px(this, idGabinete ==0 ? 9 : 0),0,0,0);
        textViewGabinetes.setText(descGabinete.equals("") ? getString(R.string.select_gabinetes) : descGabinete);

        viewSeparatorEditeRemoveGabinete.setVisibility(idGabinete !=0 ? View.VISIBLE : View.GONE);
    }
}
