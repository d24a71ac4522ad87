package com.syrevan.FMFitnessMove;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that shows the gym calendar in a WeekView. Events are cached in eventsFiltered, keyed
 * by year and week of year, so a cache entry can be dropped to force one week to reload.
 */
public class VirtualGymCalendarActivity extends Fragment implements WeekView.EventClickListener, WeekView.EventLongPressListener, WeekView.EmptyViewLongPressListener, ManagerUtilities.Observer {

    public WeekView mWeekView;

    private HashMap<String, List<WeekViewEvent>> eventsFiltered;

    private Boolean selectAllDisp;
    private Boolean selectAllTarefas;

    private Boolean selectAllCargos;
    private Boolean selectAllConfirm;

    private ProgressBuilder progressDialog;

    private boolean filterDone;

    private boolean selectAllFunc;

    public void showDatePicker() {
        View dateDialog = View.inflate(getActivity(), R.layout.date_time_picker, null);

        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

        final Button buttonDate = (Button) dateDialog.findViewById(R.id.buttonDate);
        final Button buttonHour = (Button) dateDialog.findViewById(R.id.buttonHour);


        dateDialog.findViewById(R.id.linearLayoutChooseMode).setVisibility(View.GONE);
        buttonDate.setVisibility(View.GONE);
        buttonHour.setVisibility(View.GONE);



        final DatePicker date_picker = (DatePicker) dateDialog.findViewById(R.id.date_picker);
        final TimePicker time_picker = (TimePicker) dateDialog.findViewById(R.id.time_picker);
        time_picker.setVisibility(View.GONE);


        // The date button is disabled and the hour button enabled, which marks the date page as
        // active. Both buttons are hidden above, so this state is not visible to the user.
        buttonDate.setEnabled(false);
        buttonHour.setEnabled(true);

        date_picker.setVisibility(View.VISIBLE);
        time_picker.setVisibility(View.GONE);
        time_picker.setIs24HourView(true);
        // Start the picker on the first day currently shown in the calendar
        Calendar c = mWeekView.getFirstVisibleDay();
        date_picker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);

        // Switches back to the date page. This mirrors the initial state so the dialog behaves the
        // same however it was reached.
        buttonDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonDate.setEnabled(false);
                buttonHour.setEnabled(true);
                date_picker.setVisibility(View.VISIBLE);
                time_picker.setVisibility(View.GONE);
            }
        });

        dateDialog.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePicker datePick = (DatePicker) dateDialog.findViewById(R.id.date_picker);
                // The time is set to midnight, because only the day matters when moving the
                // calendar.
                Calendar calendar = new GregorianCalendar(datePick.getYear(),
                        datePick.getMonth(),
                        datePick.getDayOfMonth(),
                        0, 0);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                sdf.setTimeZone(calendar.getTimeZone());
                mWeekView.goToDate(calendar);
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(dateDialog);
        alertDialog.show();
    }
    /*
     * convert integer to boolean
     */
    public boolean convertIntToBool(Integer intVal) {
        // Both 1 and 2 count as true, and every other value counts as false. A null argument
        // throws when it is unboxed.
        return intVal == 1 || intVal == 2 ? true : false;
    }

    @Override
    public void genericOperation(ManagerUtilities.SpinnerItem spinnerItem, int operation) {

    }

    @Override
    public void onSelectedArea(ManagerUtilities.SpinnerItem spinnerItem) {

    }

    @Override
    public void onSelectedProf(ManagerUtilities.Funcionario funcionario) {

    }

    @Override
    public void onSelectedAreaAndProf(ManagerUtilities.SpinnerItem spinnerItem, ManagerUtilities.Funcionario funcionario) {

    }

    @Override
    public void onEventLongPress(WeekViewEvent event, RectF eventRect) {

    }

    /**
     * Sends operation type 5 for a single task to the tasks endpoint. The progress dialog shown
     * here is dismissed on every path of the response handler: success, server-reported failure,
     * parse error and network failure.
     */
    private void reopenTask(HashMap<String, String> task) throws JSONException {
        progressDialog.showProgressDialog();
        JSONObject jsonParams = new JSONObject();

        // The caller's employee number comes from private preferences. If it was never stored, an
        // empty string is sent.
        SharedPreferences manager_preferences = getContext().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        String numFuncionario = manager_preferences.getString("numFuncionario", "");
        jsonParams.put("numFuncionarioAtribuidor", numFuncionario);

        JSONObject operation = new JSONObject();

        operation.put("operationType", 5);

        jsonParams.put("operation", operation);
        
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("fk_idTipoTarefa", task.get("idTipoTarefa"));
        jsonObject.put("fk_numSocio", task.get("numSocio"));
        jsonObject.put("idTarefas",  task.get("idTarefa"));
        jsonObject.put("numFuncionarioResponsavel", task.get("numFuncionarioResponsavel"));
        jsonObject.put("operationType", 5);
        jsonObject.put("temporaryTask", 0);
        JSONObject toUpdate = new JSONObject();

        // Only date and time are put under toUpdate. They are taken unchanged from the task map,
        // and missing keys give null values.
        toUpdate.put("data_tarefa", task.get("data_tarefa"));
        toUpdate.put("hora_tarefa",  task.get("hora_tarefa"));
        jsonObject.put("toUpdate", toUpdate);
        jsonObject.put("validateTaskOperation", 1);
        jsonArray.put(jsonObject);
        jsonParams.put("updateTasksList", jsonArray);

        StringEntity strEntity = new StringEntity(jsonParams.toString(), "UTF-8");

        // The token is written to a static field shared by all RestClient calls. The default
        // "accessToken" is used when no token has been saved.
        RestClient.currentToken = getContext().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.postJson(getContext(), Constants.BASE_URL, "apiTasks.php?method=tasksOperation", strEntity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String responseString = null;
                try {
                    responseString = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    // With an empty string the JSONObject constructor throws, so an undecodable
                    // body also ends in the no-communication alert.
                    responseString = "";
                }
                try {
                    JSONObject jsonObject = new JSONObject(responseString);

                    // The flag arrives as a string and is parsed. A missing or non-numeric value
                    // throws and lands in the catch, which shows the no-communication alert.
                    int successTasksOperation = Integer.parseInt(jsonObject.getString("successTasksOperation"));

                    if (successTasksOperation == 1) {
                        // Drop the cached events of the visible week so they are reloaded
                        Calendar c = mWeekView.getFirstVisibleDay();
                        Integer weekOfYear = c.get(Calendar.WEEK_OF_YEAR);
                        Integer year = c.get(Calendar.YEAR);
                        // Key is the year followed by the week number with no separator and no
                        // padding, e.g. year 2021 and week 5 give "20215". It must match the key
                        // used when the week was stored, or the remove below does nothing.
                        String keyMapa = "" + year + weekOfYear;

                        // Only the week of the first visible day is dropped. If the view spans two
                        // weeks, the other week stays cached until it is cleared elsewhere.
                        eventsFiltered.remove(keyMapa);
                        mWeekView.notifyDatasetChanged();
                        progressDialog.dismissProgressDialog();
                    } else {
                        showAlertDialogMessage(jsonObject.getString("title"), jsonObject.getString("message"));
                        progressDialog.dismissProgressDialog();
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getContext().getString(R.string.no_comunication), getContext().getString(R.string.no_comunication_message));
                    progressDialog.dismissProgressDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                showAlertDialogMessage(getContext().getString(R.string.no_comunication), getContext().getString(R.string.no_comunication_message));
                progressDialog.dismissProgressDialog();
            }
        });

    }

    public class NameObserver implements Observer
    {
        private String name = null;

        @Override
        public void update(Observable obj, Object arg)
        {
            // Guards against updates that arrive after the fragment has been detached from its
            // activity, since getActivity() is then null.
            if(getActivity() != null) {

                // This casts the host to MainActivity, so this observer only works while the
                // fragment sits inside that activity.
                System.out.println("updated para " + ((MainActivity)getActivity()).ms.s);
            if (arg instanceof String)
            {
                // A string argument resets the filter state. The filters are fetched again, every
                // cached week is discarded and the view is redrawn. The select-all flags are then
                // reset, with availability off and all the others on.
                filterDone = false;
                name = (String) arg;
                System.out.println("NameObserver: Name changed to " + name);
                getAllMobileFilters();
                eventsFiltered.clear();
                mWeekView.notifyDatasetChanged();
                selectAllDisp = false;
                selectAllTarefas= true;
                selectAllCargos= true;
                selectAllConfirm= true;
                selectAllFunc= true;
            }
            else
            {
                System.out.println("NameObserver: Some other change to subject!");
            }

            }
        }
    }

}
