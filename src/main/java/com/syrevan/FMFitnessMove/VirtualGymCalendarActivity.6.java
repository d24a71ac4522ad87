package com.syrevan.FMFitnessMove;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.FMFitnessMove.library.Constants;
import com.syrevan.FMFitnessMove.library.ManagerUtilities;
import com.syrevan.FMFitnessMove.library.ProgressBuilder;
import com.syrevan.FMFitnessMove.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Week calendar screen for staff schedules, blocks and tasks. It turns user actions into JSON
 * POSTs to the gym API. After each successful change it clears the cached events for the visible
 * week and asks the WeekView to redraw.
 */
public class VirtualGymCalendarActivity extends Fragment implements WeekView.EventClickListener,
        WeekView.EventLongPressListener,
        WeekView.EmptyViewLongPressListener,
        ManagerUtilities.Observer
{

    public WeekView mWeekView;

    private SharedPreferences prefs;
    private HashMap<String, List<WeekViewEvent>> eventsFiltered;
    private ProgressBuilder progressDialog;

    public void toggleArchive(final HashMap<String, String> taskInfo) throws JSONException {

        JSONObject jsonParams = new JSONObject();

        JSONArray arrayTarefas = new JSONArray();

        arrayTarefas.put(taskInfo.get("idTarefa"));
        jsonParams.put("tarefas",arrayTarefas);

        // Only the exact string "0" counts as unarchived; any other value, including "1", is
        // toggled back to 0.
        if (taskInfo.get("archived").equals("0")) {
            jsonParams.put("archived", 1);
            // The local map is flipped before the request is sent, so filterEvents below already
            // sees the new archived state.
            taskInfo.put("archived", "1");
        } else {
            jsonParams.put("archived", 0);
            taskInfo.put("archived", "0");
        }

        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
        // Runs before the server answers, so the view updates right away whatever the outcome.
        filterEvents();

        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.postJson(getActivity(), Constants.BASE_URL, "apiTasks.php?method=updateTasksArchivedStatus", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressDialog.dismissProgressDialog();
                String jsonString = "";
                try {
                    // If decoding fails, jsonString stays empty, and new JSONObject("") then
                    // throws into the error path below.
                    jsonString = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException ignore) {
                    ignore.printStackTrace();
                }
                try {
                    JSONObject jsonObjForceTaskToClose = new JSONObject(jsonString);
                    // The flag arrives as a string and is parsed to int. A missing key or a
                    // non-numeric value throws, and the catch below shows the generic archive
                    // error.
                    int successForceToCloseTask = Integer.parseInt(jsonObjForceTaskToClose.getString("successUpdateTasksArchivedStatus"));
                    if (successForceToCloseTask != 1) {
                        if (jsonObjForceTaskToClose.has("message")) {
                            showAlertDialogMessage(
                                    "",
                                    jsonObjForceTaskToClose.getString("message"));
                        } else {
                            showAlertDialogMessage("",
                                    getString(R.string.error_arquive));
                        }
                    }
                } catch (Exception ignore) {
                    showAlertDialogMessage("",
                            getString(R.string.error_arquive));
                }

            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showAlertDialogMessage("",
                        getString(R.string.error_arquive));
            }
        });

    }
    public void deleteEvent(WeekViewEvent event) {

        progressDialog.showProgressDialog();

        // Schedule events carry an id offset; remove it to get the server id
        String idTarefa = String.valueOf(event.getId() - 10000000L);
        // Minute precision in the fields "start" and "end", using the device's default time zone.
        SimpleDateFormat writtenDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String start = writtenDate.format(event.getStartTime().getTime());
        String end = writtenDate.format(event.getEndTime().getTime());

        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        String ginasioActual = prefs.getString("ginasioActual", "");
        final String currentGym = prefs.getString(ginasioActual, "");
        try {
            jsonObject.put("fk_idGinasio", currentGym);
            jsonObject.put("status", "removed");
            jsonObject.put("fk_idTipoHorario",event.getTaskDetails().get("idtipoHorario"));
            jsonObject.put("TipoHorario",event.getTaskDetails().get("tipoHorario"));
            jsonObject.put("start",start);
            jsonObject.put("end",end);
            jsonObject.put("titulo",event.getTaskDetails().get("titulo"));
            jsonObject.put("observacoes",event.getTaskDetails().get("observacoes"));
            jsonObject.put("numFuncionario",event.getTaskDetails().get("numFuncionarioResponsavel"));
            jsonObject.put("id", idTarefa);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        jsonArray.put(jsonObject);

        StringEntity entity = new StringEntity(jsonArray.toString(), "UTF-8");

        // Prefers "cod_cargo" and falls back to "cargo" only when the first is empty or absent.
        final String role = prefs.getString("cod_cargo", "").equals("") ? prefs.getString("cargo", "") : prefs.getString("cod_cargo", "");
        final String numFuncionario = prefs.getString("numFuncionario", "");

        // The role goes into the query string, so it is URL-encoded; numFuncionario is appended as
        // is.
        final String role_encoded = URLEncoder.encode(role);
        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");
        // Sends a one-element array holding the schedule entry with status "removed" and its
        // original start, end and details, so the server can match the slot being removed.
        RestClient.postJson(getContext(), Constants.BASE_URL, "apiCalendarAndSchedule.php?method=saveHorarioFuncionario&fk_numFuncionarioAtribuidor=" + numFuncionario + "&role=" + role_encoded, entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String jsonString = "";
                try {
                    jsonString = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {


                    JSONObject jsonObjSaveHorario = new JSONObject(jsonString);
                    int successSaveHorario = Integer.parseInt(jsonObjSaveHorario.getString("successSaveHorarioFuncionario"));
                    if (successSaveHorario == 1) {

                        // Cache keys are the year followed by the week number with no padding, so
                        // week 5 of 2024 gives "20245". The same key is built in each success
                        // handler and must stay identical to whatever fills eventsFiltered.
                        Calendar c = mWeekView.getFirstVisibleDay();
                        Integer semana = c.get(Calendar.WEEK_OF_YEAR);
                        String key = c.get(Calendar.YEAR) + "" + semana;
                        // Dropping the visible week's entry makes the next redraw fetch fresh
                        // events instead of showing the deleted schedule.
                        eventsFiltered.remove(key);
                        mWeekView.notifyDatasetChanged();
                    } else {
                        showAlertDialogMessage(
                                getString(R.string.VirtualGymCalendarActivity_29),
                                getString(R.string.VirtualGymCalendarActivity_30));
                    }
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                    showAlertDialogMessage(
                            getString(R.string.VirtualGymCalendarActivity_29),
                            getString(R.string.VirtualGymCalendarActivity_30));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showAlertDialogMessage(
                        getString(R.string.VirtualGymCalendarActivity_29),
                        getString(R.string.VirtualGymCalendarActivity_30));
            }
        });
        // The request is asynchronous, so the dialog is dismissed right after sending, before any
        // response arrives.
        dismissDialog();
    }
    public void deleteBlock(WeekViewEvent event) throws JSONException {

        progressDialog.showProgressDialog();

        JSONObject jsonObject = new JSONObject();
        String idGinasio = prefs.getString("ginasioActual", "");
        String idGym = prefs.getString(idGinasio, "");
        String numFuncionario = prefs.getString("numFuncionario", "1");

        String role = prefs.getString("cod_cargo", "").equals("") ? prefs.getString("cargo", "") : prefs.getString("cod_cargo", "");

        jsonObject.put("fk_idGinasio", idGym);
        jsonObject.put("fk_numFuncionarioAtribuidor", numFuncionario);
        // Sent as 0 on every deletion from this screen.
        jsonObject.put("override", 0);
        jsonObject.put("role", role);
        JSONArray restrictArray = new JSONArray();
        JSONObject restrict = new JSONObject();
        // Block events carry an id offset; remove it to get the restriction id
        restrict.put("id", String.valueOf(event.getId() - 20000000L));
        // Status "3" is the value sent to remove a restriction through updateScheduleRestrictions.
        restrict.put("status", "3");
        restrictArray.put(restrict);
        jsonObject.put("restrictions", restrictArray);

        StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");

        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");
        RestClient.postJson(getContext(), Constants.BASE_URL, "apiCalendarAndSchedule.php?method=updateScheduleRestrictions", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String jsonString = "";
                try {
                    jsonString = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {

                    JSONObject jsonObjectUpdateSchedule = new JSONObject(jsonString);
                    int successUpdateSchedule = Integer.parseInt(jsonObjectUpdateSchedule.getString("successUpdateScheduleRestrictions"));
                    if (successUpdateSchedule == 1) {
                        // Atualiza dados
                        Calendar c = mWeekView.getFirstVisibleDay();
                        Integer semana = c.get(Calendar.WEEK_OF_YEAR);
                        String key = c.get(Calendar.YEAR) + "" + semana;
                        eventsFiltered.remove(key);

                        mWeekView.notifyDatasetChanged();

                    } else {
                        showAlertDialogMessage(
                                getString(R.string.VirtualGymCalendarActivity_29),
                                getString(R.string.VirtualGymCalendarActivity_30));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(
                            getString(R.string.VirtualGymCalendarActivity_29),
                            getString(R.string.VirtualGymCalendarActivity_30));
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showAlertDialogMessage(
                        getString(R.string.VirtualGymCalendarActivity_29),
                        getString(R.string.VirtualGymCalendarActivity_30));
            }
        });
        // As in deleteEvent, this runs as soon as the request is queued, not when it completes.
        dismissDialog();
    }

    private void cancelTask(final HashMap<String, String> taskInfo) throws JSONException {

        // "TT" tasks are closed through forceToCloseTask. Every other type goes through
        // tasksOperation, and "TP" adds the date and repetition option.
        if (taskInfo.get("type").equals("TT")) {
            progressDialog.showProgressDialog();

            JSONObject jsonParams = new JSONObject();

            int idTarefa = Integer.parseInt(taskInfo.get("idTarefa"));
            // The status depends on whether the task date has already passed; see getStatusTask.
            jsonParams.put("fk_idStatusTask", getStatusTask(taskInfo));

            if (taskInfo.get("type").equals("TT")) {
                jsonParams.put("isTempTask", 1);
                // Temporary-task ids carry a 30000000 offset in the calendar; the server expects
                // the raw id, so 30000123 is sent as 123. This branch is only entered for "TT", so
                // the subtraction always applies here.
                idTarefa = idTarefa - 30000000;
            }

            jsonParams.put("numFuncionarioAtribuidor", prefs.getString("numFuncionario", " - "));

            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
            RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");
            RestClient.postJson(getActivity(), Constants.BASE_URL, "apiTasks.php?method=forceToCloseTask&idTarefa=" + idTarefa, entity,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            String jsonString = "";
                            try {
                                jsonString = new String(responseBody, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            try {
                                int successForceToCloseTask = Integer.parseInt(new JSONObject(jsonString).getString("successForceToCloseTask"));
                                // On success a server message is still shown when present,
                                // otherwise a default confirmation. The week is then reloaded.
                                if (successForceToCloseTask == 1) {

                                    if (new JSONObject(jsonString).has("message")) {
                                        showAlertDialogMessage(
                                                new JSONObject(jsonString).has("title") ? new JSONObject(jsonString).getString("title") : "",
                                                new JSONObject(jsonString).getString("message"));
                                    } else {
                                        showAlertDialogMessage(
                                                "",
                                                getString(R.string.VirtualGymCalendarActivity_32));
                                    }

                                    // Atualiza dados
                                    Calendar c = mWeekView.getFirstVisibleDay();
                                    Integer semana = c.get(Calendar.WEEK_OF_YEAR);
                                    String key = c.get(Calendar.YEAR) + "" + semana;
                                    eventsFiltered.remove(key);

                                    mWeekView.notifyDatasetChanged();
                                } else if (Integer.parseInt(new JSONObject(jsonString).getString("successForceToCloseTask")) == 0) {

                                    if (new JSONObject(jsonString).has("message")) {
                                        showAlertDialogMessage(
                                                new JSONObject(jsonString).has("title") ? new JSONObject(jsonString).getString("title") : "",
                                                new JSONObject(jsonString).getString("message"));
                                    } else {
                                        showAlertDialogMessage(getString(R.string.no_comunication),
                                                getString(R.string.no_comunication_message));
                                    }

                                    if (progressDialog != null)
                                        progressDialog.dismissProgressDialog();
                                }
                            } catch (JSONException ignore) {
                                ignore.printStackTrace();

                                if (progressDialog != null)
                                    progressDialog.dismissProgressDialog();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            if (progressDialog != null)
                                progressDialog.dismissProgressDialog();

                            showAlertDialogMessage(getString(R.string.no_comunication),
                                    getString(R.string.no_comunication_message));
                            if (progressDialog != null)
                                progressDialog.dismissProgressDialog();

                        }
                    });
        } else {
            progressDialog.showProgressDialog();

            JSONObject jsonParams = new JSONObject();

            if (taskInfo.get("type").equals("TP")) {
                // Repetitive-task cancellation needs the occurrence date and the option id so that
                // only that occurrence is targeted; "operationMode" is fixed at "1".
                jsonParams.put("dataTarefa", taskInfo.get("data_tarefa"));
                jsonParams.put("idOpcoesTarefaRepetitiva", taskInfo.get("idOpcoesTarefaRepetitiva"));
                jsonParams.put("operationMode", "1");
            }

            jsonParams.put("numFuncionarioAtribuidor", prefs.getString("numFuncionario", " - "));

            JSONObject jsonObjOperation = new JSONObject();
            // "operationType" "4" is set both at the top level and on the task entry; the server
            // reads both.
            jsonObjOperation.put("operationType", "4");
            jsonParams.put("operation", jsonObjOperation);

            JSONArray jsonObjTasks = new JSONArray();
            JSONObject jsonObjTask = new JSONObject();
            jsonObjTask.put("idTarefas", taskInfo.get("idTarefa"));
            jsonObjTask.put("operationType", "4");
            // Sent as "0" because temporary tasks are handled by the "TT" branch above.
            jsonObjTask.put("temporaryTask", "0");
            //false
            jsonObjTask.put("validateTaskOperation", "0");

            jsonObjTasks.put(jsonObjTask);
            jsonParams.put("updateTasksList", jsonObjTasks);

            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

            RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");
            RestClient.postJson(getActivity(), Constants.BASE_URL, "apiTasks.php?method=tasksOperation", entity,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            String jsonString = "";
                            try {
                                jsonString = new String(responseBody, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            try {
                                int successForceToCloseTask = Integer.parseInt(new JSONObject(jsonString).getString("successTasksOperation"));
                                // On success no dialog is shown, unlike the "TT" branch; the
                                // visible week is just reloaded.
                                if (successForceToCloseTask == 1) {

                                    // Atualiza dados
                                    Calendar c = mWeekView.getFirstVisibleDay();
                                    Integer semana = c.get(Calendar.WEEK_OF_YEAR);
                                    String key = c.get(Calendar.YEAR) + "" + semana;
                                    eventsFiltered.remove(key);

                                    mWeekView.notifyDatasetChanged();
                                } else if (Integer.parseInt(new JSONObject(jsonString).getString("successTasksOperation")) == 0) {

                                    if (new JSONObject(jsonString).has("message")) {
                                        showAlertDialogMessage(
                                                new JSONObject(jsonString).has("title") ? new JSONObject(jsonString).getString("title") : "",
                                                new JSONObject(jsonString).getString("message"));
                                    } else {
                                        showAlertDialogMessage(getString(R.string.no_comunication),
                                                getString(R.string.no_comunication_message));
                                    }

                                    if (progressDialog != null)
                                        progressDialog.dismissProgressDialog();
                                }
                            } catch (JSONException ignore) {
                                ignore.printStackTrace();

                                if (progressDialog != null)
                                    progressDialog.dismissProgressDialog();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            if (progressDialog != null)
                                progressDialog.dismissProgressDialog();

                            showAlertDialogMessage(getString(R.string.no_comunication),
                                    getString(R.string.no_comunication_message));
                            if (progressDialog != null)
                                progressDialog.dismissProgressDialog();

                        }
                    });
        }


    }

    /**
     * Returns "6" for tasks dated before today and "7" for today or later. Expects "data_tarefa"
     * in yyyy-MM-dd format.
     */
    public String getStatusTask(HashMap<String, String> taskInfo) {
        Date currentTime = Calendar.getInstance().getTime();

        SimpleDateFormat dateF = new SimpleDateFormat("yyyy-MM-dd");

        String currentDate = dateF.format(currentTime);

        Date cal1 = null, cal2 = null;
        try {
            cal1 = dateF.parse(currentDate);
            cal2 = dateF.parse(taskInfo.get("data_tarefa"));
        } catch (ParseException e) {
            e.printStackTrace();
        }


        // True only when today is strictly after the task date. Both sides are parsed at day
        // precision, so the time of day is ignored: a task dated today yields "7", a task dated
        // yesterday yields "6".
        boolean sameDay = cal1.after(cal2);

        if (sameDay) {
            return "6";
        } else {
            return "7";
        }
    }


    /**
     * A modal notice whose OK button only closes it; callers pass "" when there is no title.
     */
    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialogBuilder.create().show();
    }


}
