package com.syrevan.FMFitnessMove;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.library.Filtro;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.ManagerUtilities;
import com.syrevan.FMFitnessMove.library.ProgressBuilder;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.TipoFiltros;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * Fragment showing the calendar
 * <p/>
 */
public class VirtualGymCalendarActivity extends Fragment implements WeekView.EventClickListener, WeekView.EventLongPressListener,
        WeekView.EmptyViewLongPressListener, ManagerUtilities.Observer {
    private boolean filterDone;
    private int n;
    private HashMap<String, Boolean> eventsAreLoading;
    private HashMap<String, List<WeekViewEvent>> events;
    private SharedPreferences prefs;
    public HashMap<Integer, Boolean> filtroFunc;
    public static List<Filtro> filtrosFuncKeys;
    private ArrayList<TipoFiltros> allFilters;
    private ProgressBuilder progressDialog;
    ArrayList<Integer> customFilterID;
    ImageView imageViewFilterList;
    //variables to keep filters/ colaboradoes/ categorias active
    private HashMap<String, HashMap<Integer, Boolean>> dynamicFilter;
    private HashMap<String, List<Filtro>> dynamicFilterKeys;
    Integer currentFilter;
    String fk_idGinasio;
    String statusTarefas;
    Long idToOpen;
    String idTarefaToOpen;
    String data_tarefaToOpen;
    Integer lastCalledFilter;
    /**
     * Builds the Monday-to-Sunday range for the given year and ISO-style week (weeks start on
     * Monday), requests tasks, task previsions, schedules and task spaces for it, turns them into
     * WeekView events and stores them under the week's key. The filter icon is refreshed even when
     * no request is sent.
     */
    private void getCalendarAndSchedule(Integer year, Integer week) {
        // Recorded before any early return, so the icon below reflects the filter of this call
        // even when the load is skipped.
        this.lastCalledFilter = currentFilter;

        //If custom filters/pinned filters are active show them

            if(customFilterID != null){
                // Only runs when pinned filter ids exist.
                this.setPinnedFilters();
            }
            // A null or 0 filter counts as "no filter" and keeps the white icon. Any other id
            // switches to the dark icon that marks an active filter.
            this.imageViewFilterList.setBackgroundResource(((lastCalledFilter != null) && !lastCalledFilter.equals(0)) ? R.drawable.circle_dark_grey : R.drawable.circle_white);
            this.imageViewFilterList.setImageResource(((lastCalledFilter != null) && !lastCalledFilter.equals(0) ? R.drawable.filtros_branco : R.drawable.filtros_selec_18));

        // Nothing is requested until the filters have been set up. Only the icon state above is
        // updated before that.
        if (!filterDone) return;

        // The week key is year and week concatenated as text, e.g. year 2024 and week 5 give
        // "20245". The same concatenation is used when results are stored in events, so both maps
        // share keys.
        eventsAreLoading.put("" +  year + week, true);
        // The dialog is dismissed only in the error and unsuccessful-response paths below.
        progressDialog.showProgressDialog();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendarDayOfMonth = GregorianCalendar.getInstance();
        // Must be set before the day and week fields, so that week numbering and the Monday below
        // use Monday as the first day.
        calendarDayOfMonth.setFirstDayOfWeek(Calendar.MONDAY);

        // Date of Monday in the correct week
        calendarDayOfMonth.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        calendarDayOfMonth.set(Calendar.YEAR, year);
        calendarDayOfMonth.set(Calendar.WEEK_OF_YEAR, week);

        // Formatted as yyyy-MM-dd, e.g. 2024-01-01.
        String startDate = simpleDateFormat.format(calendarDayOfMonth.getTime());

        // Date of Sunday in the correct week
        calendarDayOfMonth.add(Calendar.DAY_OF_YEAR, +6);
        String endDate = simpleDateFormat.format(calendarDayOfMonth.getTime());

        // Setting the parameters and filters
        String ginasioActual = prefs.getString("ginasioActual", "");
        // Two-step lookup: the stored name of the current gym is itself the key under which that
        // gym's id is stored.
        String idGinasioActual = prefs.getString(ginasioActual, "");
        String fk_idFuncionario = prefs.getString("numFuncionario", "");
        // Without a gym id or an employee number the request is not sent. The loading flag and
        // progress dialog set above stay as they are.
        if (idGinasioActual.equals("") || fk_idFuncionario.equals("")) return;
        RequestParams params = new RequestParams();
        params.put("dataInicio", startDate);
        params.put("dataFim", endDate);
        // Index 0 holds the task status selection and index 1 the gym ids to query. Both are also
        // kept in fields for later use.
        String[] filtersArray = getStringArrays();
        statusTarefas = filtersArray[0];
        fk_idGinasio = filtersArray[1];
        // An empty status selection sends no status filter at all.
        if (!statusTarefas.equals("")) {
            params.put("statusTarefas", statusTarefas);
        }
        params.put("fk_idGinasio", fk_idGinasio);
        params.put("numFuncionario", fk_idFuncionario);
        params.put("isMobile", 1);
        params.put("version", 1);
        params.put("showTaskPrevision", 1);
        // Only filter types 50 and 17 are inspected, and only when their result is exactly
        // "CUT_SCHEDULE=1". Type 50 sets the task spaces flag and type 17 sets the availability
        // flag.
        for (TipoFiltros filtro : allFilters) {
            if (filtro.idTiposFiltro == 50) {
                if ("CUT_SCHEDULE=1".equals(filtro.filterResult)) {
                    params.put("cutTaskSpaces", 1);

                    // Clearing every loading flag lets other weeks be fetched again with the
                    // changed parameters, instead of being treated as already in progress.
                    eventsAreLoading.clear();
                }
            }
            if (filtro.idTiposFiltro == 17) {
                if ("CUT_SCHEDULE=1".equals(filtro.filterResult)) {
                    params.put("cutDisp", 1);

                    eventsAreLoading.clear();
                }
            }
        }
        // Both flags are always sent. They are 1 only when a matching filter above set them, and 0
        // otherwise.
        if (!params.has("cutTaskSpaces")) {
            params.put("cutTaskSpaces", 0);
        }
        if (!params.has("cutDisp")) {
            params.put("cutDisp", 0);
        }
        // A null filter sends no filter id.
        if (currentFilter != null) {
            params.put("idFiltros", currentFilter);
        }
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        // When no token is stored, the literal "accessToken" is sent as the token.
        RestClient.currentToken = sharedPreferences.getString("accessToken", "accessToken");
        // Getting the calendar and schedule
        RestClient.get("apiCalendarAndSchedule.php?method=getCalendarAndSchedules",
                params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        // The fragment may have been detached while the request was in flight. The
                        // response is then dropped without storing events or dismissing the
                        // dialog.
                        if (getActivity() == null) return;
                        String s = "";
                        try {
                            // If UTF-8 decoding fails, s stays empty and the JSON parse below
                            // throws, which ends in the error alert.
                            s = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // get Date Format
                        DateFormat readDateFormat = new SimpleDateFormat(
                                "yyyy-mm-dd HH:mm:ss");
                        // get Time Format
                        DateFormat readDateFormat2 = new SimpleDateFormat(
                                "HH:mm");
                        // Collects every event type for this one week. It replaces the week's
                        // entry in events only when parsing completes without a JSON or parse
                        // error.
                        List<WeekViewEvent> aux = new ArrayList<WeekViewEvent>();

                        try {

                            JSONObject json = new JSONObject(s);
                            Integer successCalendarSchedules = Integer
                                    .valueOf(json.getInt("successGetCalendarAndSchedules"));

                            // Any value other than 1 only dismisses the dialog. An empty list is
                            // then still stored for the week below.
                            if (successCalendarSchedules == 1) {

                                JSONArray employeeArray = json.getJSONArray("getEmployeesWithTasks");
                                for (int i = 0; i < employeeArray.length(); i++) {
                                    JSONObject jsonObject = employeeArray.getJSONObject(i);
                                    Integer numFuncionario = jsonObject.getInt("numFuncionario");
                                    String name = jsonObject.getString("nickname") + " - " + numFuncionario;
                                    // Employees not seen before are added as active. Employees
                                    // already known keep whatever active state the user chose.
                                    if (!filtroFunc.containsKey(numFuncionario)) {
                                        filtrosFuncKeys.add(new Filtro(numFuncionario,name, true)); //todos os funcionarios ativos no inicio
                                        filtroFunc.put(numFuncionario, true);
                                    }
                                    // for dynamic filters
                                    if(dynamicFilter.get("relacaoFiltrosFuncionarios") != null && !dynamicFilter.get("relacaoFiltrosFuncionarios").containsKey(numFuncionario)){
                                        Filtro filtro = new Filtro(numFuncionario,name, true);
                                        dynamicFilterKeys.get("relacaoFiltrosFuncionarios").add(filtro); // first time active
                                        dynamicFilter.get("relacaoFiltrosFuncionarios").put(filtro.id, filtro.active);

                                    }
                                }


                                //display filter details
                                if(new JSONObject(s).has("filterDetails")){
                                    JSONObject jsonObject = new JSONObject(s).getJSONObject("filterDetails");
                                    displayChoosenFitler(jsonObject);
                                }


                                // Each block defaults to an empty array, so a missing key simply
                                // adds no events of that kind.
                                JSONArray arrayTasks = new JSONArray();
                                if(json.has("getCalendarTasks")) {
                                    arrayTasks = json.getJSONArray("getCalendarTasks");
                                }
                                JSONArray arrayTasksPrevision = new JSONArray();
                                if(json.has("getCalendarTaskPrevision")) {
                                    arrayTasksPrevision = json.getJSONArray("getCalendarTaskPrevision");
                                }
                                JSONArray arraySchedule = new JSONArray();
                                if(json.has("getHorarioFuncionarioByGinasio")) {
                                    arraySchedule = json.getJSONArray("getHorarioFuncionarioByGinasio");
                                }

                                JSONArray arraySpaceTasks = new JSONArray();
                                if(json.has("getTaskSpacesValues")) {
                                    arraySpaceTasks = json.getJSONArray("getTaskSpacesValues");
                                }

                                /**
                                 * Add Events - Tasks
                                 */
                                for (int i = 0; i < arrayTasks.length(); i++) {
                                    JSONObject jsonObject = arrayTasks
                                            .getJSONObject(i);
                                    // Read as an int, so a missing or non-numeric status aborts
                                    // the whole response through the JSON error path.
                                    int statusGlobalTarefas = jsonObject.getInt("fk_idStatusGlobalTarefas");
                                    String dataInicio = jsonObject.getString("data_tarefa");
                                    String horaInicio = jsonObject.getString("hora_tarefa");
                                    String dataFim = jsonObject.getString("dataFimTarefa");
                                    // The server sends the literal text "null" for tasks without a
                                    // start hour or end date. Such tasks are not placed on the
                                    // calendar.
                                    if (!horaInicio.equals("null") && !dataFim.equals("null")) {
                                        Integer idEvento = jsonObject.getInt("idTarefas");
                                        String typeEvento = "T";
                                        String tipoEvento = jsonObject.getString("type");
                                        // type "1" tasks get their own id range
                                        if (tipoEvento.equals("1")) {
                                            idEvento += 30000000;
                                            typeEvento = "TT";
                                        }
                                        jsonObject.getString("tipoTarefa");
                                        // Description format is "start - end - name", e.g. "09:00
                                        // - 10:00 - name".
                                        String startDateToformatted = readDateFormat2.format(readDateFormat.parse(dataInicio + " " + horaInicio));
                                        String endDateToformatted = readDateFormat2.format(readDateFormat.parse(dataFim));
                                        String textDescription = startDateToformatted
                                                + " - "
                                                + endDateToformatted + " - " + jsonObject.getString("nome");

                                        // data_tarefa must be yyyy-MM-dd, e.g. "2024-03-05" gives
                                        // day 5, month 3, year 2024.
                                        Integer day = Integer.parseInt(dataInicio.split("-")[2]);
                                        Integer month = Integer.parseInt(dataInicio.split("-")[1]);
                                        Integer year = Integer.parseInt(dataInicio.split("-")[0]);
                                        int color = LayoutUtilities.getColorFromString(jsonObject.getString("color"));
                                        Calendar startTime = Calendar.getInstance();
                                        startTime.set(Calendar.DAY_OF_MONTH, day);
                                        // Calendar months are zero-based, so March (3) is stored
                                        // as 2.
                                        startTime.set(Calendar.MONTH, month - 1);
                                        startTime.set(Calendar.YEAR, year);
                                        // hora_tarefa must have three colon-separated parts
                                        // (HH:mm:ss). Milliseconds are zeroed so equal times
                                        // compare equal.
                                        startTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(horaInicio.split(":")[0]));
                                        startTime.set(Calendar.MINUTE, Integer.parseInt(horaInicio.split(":")[1]));
                                        startTime.set(Calendar.SECOND, Integer.parseInt(horaInicio.split(":")[2]));
                                        startTime.set(Calendar.MILLISECOND, 0);

                                        Calendar endTime = Calendar.getInstance();
                                        SimpleDateFormat sdsds = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        // Unlike the start, the end is taken from the full
                                        // date-time in dataFimTarefa.
                                        endTime.setTime(sdsds.parse(dataFim));

                                        WeekViewEvent event = new WeekViewEvent(idEvento, textDescription, startTime,
                                                endTime);
                                        event.setColor(color);
                                        // The id passed here already includes the type "1" offset
                                        // when it was applied.
                                        event.setTaskDetails(typeEvento, jsonObject.getString("idTipoTarefa"),
                                                jsonObject.getString("tipoTarefa"),
                                                jsonObject.getString("nome"), jsonObject.getString("fk_numSocio"),
                                                jsonObject.getString("gestorCliente"),
                                                jsonObject.getString("statusTarefa"),
                                                jsonObject.getString("corStatusTarefa"),
                                                jsonObject.getString("Responsavel"),
                                                jsonObject.getString("idStatusConfirmacao"),
                                                jsonObject.getString("corStatusConfirmacao"),
                                                jsonObject.getString("observacoes"),
                                                jsonObject.getString("dataFimTarefa"), String.valueOf(idEvento),
                                                jsonObject.getString("data_tarefa"),
                                                jsonObject.getString("hora_tarefa"),
                                                jsonObject.getString("showDateTime"),
                                                jsonObject.getString("NumFuncionario"),
                                                jsonObject.getString("cargoResponsavel"),
                                                jsonObject.getString("temCodigo"),
                                                jsonObject.getString("temPt"),
                                                jsonObject.getString("temDataHora"),
                                                jsonObject.getString("finalizarMobile"),
                                                jsonObject.getString("codigo"),
                                                jsonObject.getString("fk_idStatusTarefa"),
                                                jsonObject.getString("numeroTelemovel"),
                                                jsonObject.getString("email"),
                                                jsonObject.getString("hasApp"),
                                                jsonObject.getString("profiles"),
                                                jsonObject.getString("idStatusClientes"),
                                                jsonObject.getString("dataInscricao"),
                                                jsonObject.getString("dataUltimaEntrada"),
                                                jsonObject.getString("dataDeNascimento"),
                                                jsonObject.getString("isPT"),
                                                jsonObject.getString("archived")

                                        );
                                        // Keys beyond the fixed setTaskDetails set are added one
                                        // by one. Optional ones get defaults so that readers
                                        // always find a value.
                                        event.getTaskDetails().put("fk_idGinasio",
                                                jsonObject.getString("fk_idGinasio"));
                                        event.getTaskDetails().put("dataUltimaAlteracao",
                                                jsonObject.getString("dataUltimaAlteracao"));

                                        if (jsonObject.has("logObservacoes")) {
                                            event.getTaskDetails().put("logObservacoes",
                                                    jsonObject.getString("logObservacoes"));
                                        }

                                        if (jsonObject.has("podeNotificar")) {
                                            event.getTaskDetails().put("podeNotificar",
                                                    jsonObject.getString("podeNotificar"));
                                        } else {
                                            // Missing podeNotificar defaults to "1" (allowed),
                                            // while missing podeConfirmarPresenca below defaults
                                            // to "0".
                                            event.getTaskDetails().put("podeNotificar", "1");
                                        }

                                        if (jsonObject.has("podeConfirmarPresenca")) {
                                            event.getTaskDetails().put("podeConfirmarPresenca",
                                                    jsonObject.getString("podeConfirmarPresenca"));
                                        } else {
                                            event.getTaskDetails().put("podeConfirmarPresenca", "0");
                                        }

                                        if (jsonObject.has("descStatusConfirmacao")) {
                                            event.getTaskDetails().put("descStatusConfirmacao",
                                                    jsonObject.getString("descStatusConfirmacao"));
                                        } else {
                                            event.getTaskDetails().put("descStatusConfirmacao", "");
                                        }
                                        if (jsonObject.has("tipoSocio")) {
                                            event.getTaskDetails().put("tipoSocio",
                                                    jsonObject.getString("tipoSocio"));
                                        } else {

                                            // getString needs an attached activity. When detached,
                                            // tipoSocio is left unset rather than throwing.
                                            if(getActivity()!=null) {
                                                event.getTaskDetails().put("tipoSocio",
                                                        getString(R.string.socio));
                                            }
                                        }
                                        event.getTaskDetails().put("nomeCompleto",
                                                jsonObject.getString("nomeCompleto"));
                                        if (jsonObject.has("statusTarefa")) {
                                            event.getTaskDetails().put("statusTarefa",
                                                    jsonObject.getString("statusTarefa"));

                                        } else {
                                            event.getTaskDetails().put("statusTarefa",
                                                    "");
                                        }
                                        if (jsonObject.has("corStatusTarefa")) {
                                            event.getTaskDetails().put("corStatusTarefa",
                                                    jsonObject.getString("corStatusTarefa"));
                                        } else {
                                            event.getTaskDetails().put("corStatusTarefa",
                                                    "");
                                        }
                                        event.getTaskDetails().put("fk_idStatusGlobalTarefas",
                                                String.valueOf(statusGlobalTarefas));

                                        if (jsonObject.has("descStatusGlobalTarefas")) {
                                            event.getTaskDetails().put("descStatusGlobalTarefas",
                                                    jsonObject.getString("descStatusGlobalTarefas"));
                                        } else {
                                            event.getTaskDetails().put("descStatusGlobalTarefas",
                                                    "");
                                        }
                                        if (jsonObject.has("corStatusGlobalTarefas")) {
                                            event.getTaskDetails().put("corStatusGlobalTarefas",
                                                    jsonObject.getString("corStatusGlobalTarefas"));
                                        } else {
                                            event.getTaskDetails().put("corStatusGlobalTarefas",
                                                    "");
                                        }

                                        if (jsonObject.has("descStatusCliente")) {
                                            event.getTaskDetails().put("descStatusCliente",
                                                    jsonObject.getString("descStatusCliente"));
                                        } else {
                                            event.getTaskDetails().put("descStatusCliente",
                                                    "");
                                        }

                                        if (jsonObject.has("corStatusCliente")) {
                                            event.getTaskDetails().put("corStatusCliente",
                                                    jsonObject.getString("corStatusCliente"));
                                        } else {
                                            event.getTaskDetails().put("corStatusCliente",
                                                    "");
                                        }

                                        // Opens the task requested from outside once its id and
                                        // date match. idTarefaToOpen is not cleared here, so a
                                        // later reload that returns the same task opens it again.
                                        if(event.getTaskDetails().get("idTarefa").equals(idTarefaToOpen) && event.getTaskDetails().get("data_tarefa").equals(data_tarefaToOpen)){
                                            showDialog(getActivity(), event.getStartTime(), event.getEndTime(), event.getName(), event.getTaskDetails(), event);
                                        }

                                        aux.add(event);
                                    }
                                }
                                /**
                                 * Add Events - Tasks Prevision
                                 */
                                for (int i = 0; i < arrayTasksPrevision.length(); i++) {
                                    JSONObject jsonObject = arrayTasksPrevision
                                            .getJSONObject(i);
                                    // Read only so that a missing or non-integer status aborts
                                    // through the JSON error path, as it does for tasks.
                                    jsonObject.getInt("fk_idStatusGlobalTarefas");
                                    String dataInicio = jsonObject.getString("data_tarefa");
                                    String horaInicio = jsonObject.getString("hora_tarefa");
                                    String dataFim = jsonObject.getString("dataFimTarefa");
                                    if (!horaInicio.equals("null") && !dataFim.equals("null")) {
                                        Integer idEvento = jsonObject.getInt("idTarefas");
                                        jsonObject.getString("tipoTarefa");
                                        String startDateToformatted = readDateFormat2.format(readDateFormat.parse(dataInicio + " " + horaInicio));
                                        String endDateToformatted = readDateFormat2.format(readDateFormat.parse(dataFim));
                                        String textDescription = startDateToformatted
                                                + " - "
                                                + endDateToformatted + " - " + jsonObject.getString("nome");

                                        Integer day = Integer.parseInt(dataInicio.split("-")[2]);
                                        Integer month = Integer.parseInt(dataInicio.split("-")[1]);
                                        Integer year = Integer.parseInt(dataInicio.split("-")[0]);
                                        int color = LayoutUtilities.getColorFromString(jsonObject.getString("color"));
                                        Calendar startTime = Calendar.getInstance();
                                        startTime.set(Calendar.DAY_OF_MONTH, day);
                                        startTime.set(Calendar.MONTH, month - 1);
                                        startTime.set(Calendar.YEAR, year);
                                        startTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(horaInicio.split(":")[0]));
                                        startTime.set(Calendar.MINUTE, Integer.parseInt(horaInicio.split(":")[1]));
                                        startTime.set(Calendar.SECOND, Integer.parseInt(horaInicio.split(":")[2]));
                                        startTime.set(Calendar.MILLISECOND, 0);

                                        Calendar endTime = Calendar.getInstance();
                                        SimpleDateFormat sdsds = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        endTime.setTime(sdsds.parse(dataFim));

                                        WeekViewEvent event = new WeekViewEvent(idEvento, textDescription, startTime,
                                                endTime);
                                        event.setColor(color);
                                        event.getTaskDetails().put("type", "TP");
                                        event.getTaskDetails().put("idTarefa", jsonObject.getString("idTarefas"));
                                        event.getTaskDetails().put("idTipoTarefa", jsonObject.getString("fk_idTipoTarefa"));
                                        event.getTaskDetails().put("tipoTarefa", jsonObject.getString("tipoTarefa"));
                                        event.getTaskDetails().put("data_tarefa", jsonObject.getString("data_tarefa"));
                                        event.getTaskDetails().put("hora_tarefa", jsonObject.getString("hora_tarefa"));
                                        event.getTaskDetails().put("dataFimTarefa", jsonObject.getString("dataFimTarefa"));
                                        // The same end date is stored under both dataFimTarefa and
                                        // dataFinalTarefa.
                                        event.getTaskDetails().put("dataFinalTarefa", jsonObject.getString("dataFimTarefa"));
                                        event.getTaskDetails().put("fk_idGinasio", jsonObject.getString("fk_idGinasio"));
                                        event.getTaskDetails().put("nome", jsonObject.getString("nome"));
                                        event.getTaskDetails().put("numFuncionarioResponsavel", jsonObject.getString("numFuncionario"));
                                        event.getTaskDetails().put("profiles", jsonObject.getString("profiles"));
                                        event.getTaskDetails().put("idStatusClientes", jsonObject.getString("fk_idStatusClientes"));
                                        event.getTaskDetails().put("numSocio", jsonObject.getString("fk_numSocio"));
                                        // Previsions always carry confirmation id "3" and can
                                        // never confirm attendance (podeConfirmarPresenca "0").
                                        event.getTaskDetails().put("idConfirmacao", "3");
                                        // Defaults are written first and then overwritten only
                                        // when the key is present.
                                        event.getTaskDetails().put("hasApp", "0");
                                        if(jsonObject.has("hasApp")) {
                                            event.getTaskDetails().put("hasApp", jsonObject.getString("hasApp"));
                                        }
                                        event.getTaskDetails().put("email", "");
                                        if(jsonObject.has("email")) {
                                            event.getTaskDetails().put("email", jsonObject.getString("email"));
                                        }
                                        event.getTaskDetails().put("numeroTelemovel", "");
                                        if(jsonObject.has("numeroTelemovel")) {
                                            event.getTaskDetails().put("numeroTelemovel", jsonObject.getString("numeroTelemovel"));
                                        }
                                        event.getTaskDetails().put("fk_idStatusGlobalTarefas", jsonObject.getString("fk_idStatusGlobalTarefas"));
                                        // When the task-level status or its colour is missing, the
                                        // global status description and colour are used instead.
                                        try {
                                            event.getTaskDetails().put("statusTarefa",jsonObject.getString("statusTarefa"));
                                            event.getTaskDetails().put("corStatusTarefa", jsonObject.getString("corStatusTarefa"));
                                        } catch (Exception e) {
                                            event.getTaskDetails().put("statusTarefa",jsonObject.getString("descStatusGlobalTarefas"));
                                            event.getTaskDetails().put("corStatusTarefa", jsonObject.getString("corStatusGlobalTarefas"));
                                        }
                                        event.getTaskDetails().put("descStatusGlobalTarefas", jsonObject.getString("descStatusGlobalTarefas"));
                                        event.getTaskDetails().put("corStatusGlobalTarefas", jsonObject.getString("corStatusGlobalTarefas"));
                                        event.getTaskDetails().put("descStatusCliente", jsonObject.getString("descStatusCliente"));
                                        event.getTaskDetails().put("corStatusCliente", jsonObject.getString("corStatusCliente"));
                                        event.getTaskDetails().put("podeConfirmarPresenca", "0");
                                        event.getTaskDetails().put("tipoSocio", jsonObject.getString("tipoSocio"));
                                        event.getTaskDetails().put("nomeCompleto", jsonObject.getString("nomeCompleto"));
                                        event.getTaskDetails().put("responsavel", jsonObject.getString("responsavel"));
                                        event.getTaskDetails().put("idOpcoesTarefaRepetitiva", jsonObject.getString("idOpcoesTarefaRepetitiva"));
                                        // Missing archived flag means not archived ("0").
                                        if(jsonObject.has("archived")) {
                                            event.getTaskDetails().put("archived", jsonObject.getString("archived"));
                                        }else {
                                            event.getTaskDetails().put("archived", "0");
                                        }

                                        aux.add(event);
                                    }
                                }


                                /**
                                 * Add Events - Schedule
                                 */
                                for (int i = 0; i < arraySchedule.length(); i++) {

                                    JSONObject jsonObject = arraySchedule.getJSONObject(i);
                                    // The schedule id gets the 10,000,000 offset for normal
                                    // entries or 20,000,000 for blocked ones.
                                    Integer idTarefa = jsonObject.getInt("id");

                                    String startDate = jsonObject.getString("start");
                                    String endDate = jsonObject.getString("end");
                                    String nome = jsonObject.getString("title");

                                    String red;
                                    String blue;
                                    String green;

                                    try {
                                        // Colour is expected as "rgb(r, g, b)", e.g. "rgb(12, 34,
                                        // 56)" gives 12, 34 and 56. Any parse problem falls back
                                        // to grey 120, 120, 120.
                                        red = jsonObject.getString("color").replace("rgb(", "").replace(")", "").split(",")[0].replace(" ", "");
                                        green = jsonObject.getString("color").replace("rgb(", "").replace(")", "").split(",")[1].replace(" ", "");
                                        blue = jsonObject.getString("color").replace("rgb(", "").replace(")", "").split(",")[2].replace(" ", "");
                                    } catch (Exception e) {
                                        red = "120";
                                        green = "120";
                                        blue = "120";
                                    }
                                    int color = Color.rgb(Integer.parseInt(red), Integer.parseInt(green), Integer.parseInt(blue));

                                    Calendar startTime = Calendar.getInstance();
                                    // start and end must be yyyy-MM-dd HH:mm:ss.
                                    SimpleDateFormat sdsds = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    startTime.setTime(sdsds.parse(startDate));

                                    Calendar endTime = Calendar.getInstance();
                                    endTime.setTime(sdsds.parse(endDate));

                                    String startDateToformatted = readDateFormat2.format(readDateFormat.parse(startDate));
                                    String endDateToformatted = readDateFormat2.format(readDateFormat.parse(endDate));
                                    String textDescription = "";
                                    textDescription += startDateToformatted;
                                    textDescription += " - ";
                                    textDescription += endDateToformatted;
                                    textDescription += " - ";
                                    textDescription += nome;
                                    if (!startDate.equals("null") && !endDate.equals("null")) {

                                        // Schedule type "1000000" marks a blocked time slot, which
                                        // is built as a "B" event. All other types become "AG"
                                        // events.
                                        if(!jsonObject.getString("fk_idTipoHorario").equals("1000000")) {
                                            WeekViewEvent event = new WeekViewEvent(idTarefa + 10000000, textDescription,
                                                    startTime, endTime);
                                            event.setColor(color);
                                            event.setTaskDetails("AG", jsonObject.getString("fk_idTipoHorario"),
                                                    jsonObject.getString("TipoHorario"), jsonObject.getString("nickname"),
                                                    jsonObject.getString("titulo"), jsonObject.getString("cargoResponsavel"),
                                                    jsonObject.getString("numFuncionario"),
                                                    jsonObject.getString("observacoes")
                                            );

                                            if (jsonObject.has("fk_idGinasio")) {
                                                event.getTaskDetails().put("fk_idGinasio",
                                                        jsonObject.getString("fk_idGinasio"));
                                            } else {
                                                // Schedules without a gym id are attributed to gym
                                                // "1".
                                                event.getTaskDetails().put("fk_idGinasio", "1");
                                            }

                                            if (jsonObject.has("showCustomStatus")){
                                                // The suggestion bubble is added only for a non-zero
                                                // showCustomStatus.
                                                if(jsonObject.getInt("showCustomStatus") != 0){
                                                    event.getTaskDetails().put("addSugestionBubble",
                                                            jsonObject.getString("showCustomStatus"));
                                                }

                                            }
                                            if (jsonObject.has("numFuncionarioSecundario")) {
                                                event.getTaskDetails().put("numFuncionarioSecundario",
                                                        jsonObject.getString("numFuncionarioSecundario"));
                                            } else {
                                                // "0" means there is no secondary employee.
                                                event.getTaskDetails().put("numFuncionarioSecundario", "0");
                                            }

                                            // Matched against the offset id, e.g. schedule 42 must
                                            // be requested as 10000042. Cleared after opening so
                                            // the dialog shows only once.
                                            if(idToOpen != null) {
                                                if (idToOpen.equals(event.getId())) {
                                                    showDialog(getActivity(), event.getStartTime(), event.getEndTime(), event.getName(), event.getTaskDetails(), event);
                                                    idToOpen = null;
                                                }
                                            }


                                            aux.add(event);
                                        }else{
                                            // Lists are joined with ";" and no trailing separator,
                                            // e.g. employees [3, 7] give "3;7", and an empty array
                                            // gives "".
                                            String fk_numFuncionario = "";
                                            JSONArray arrayFuncionarios = jsonObject.getJSONArray("employees");
                                            for(int j = 0; j < arrayFuncionarios.length(); j++){
                                                fk_numFuncionario += arrayFuncionarios.getString(j);
                                                if(j != arrayFuncionarios.length() - 1){
                                                    fk_numFuncionario +=";";
                                                }
                                            }
                                            String fk_idTipoTarefa = "";
                                            JSONArray arrayTaskTypes = jsonObject.getJSONArray("taskTypes");
                                            for(int j = 0; j < arrayTaskTypes.length(); j++){
                                                fk_idTipoTarefa += arrayTaskTypes.getString(j);
                                                if(j != arrayTaskTypes.length() - 1){
                                                    fk_idTipoTarefa +=";";
                                                }
                                            }
                                            String fk_idTipoHorario = "";
                                            JSONArray arrayScheduleTypes = jsonObject.getJSONArray("scheduleTypes");
                                            for(int j = 0; j < arrayScheduleTypes.length(); j++){
                                                fk_idTipoHorario += arrayScheduleTypes.getString(j);
                                                if(j != arrayScheduleTypes.length() - 1){
                                                    fk_idTipoHorario +=";";
                                                }
                                            }
                                            WeekViewEvent event = new WeekViewEvent(idTarefa + 20000000, textDescription,
                                                    startTime, endTime);
                                            event.setColor(color);
                                            // Blocked slots always use the fixed label "Horário
                                            // Bloqueado" as schedule type. The comma-joined id
                                            // lists go in the order employees, task types,
                                            // schedule types.
                                            event.setTaskDetails("B",
                                                    jsonObject.getString("fk_idTipoHorario"),
                                                    /* Tipo Horario*/"Hor\u00e1rio Bloqueado",
                                                     /* Nome */ jsonObject.getString("titulo"),
                                                    /* Motivo*/jsonObject.getString("observacoes"),
                                                    /* Funcionarios*/fk_numFuncionario,
                                                    /* Tipos de Tarefas*/fk_idTipoTarefa,
                                                    /* Tipos de Horarios*/fk_idTipoHorario,
                                                    jsonObject.getString("id"));
                                            if (jsonObject.has("fk_idGinasio")) {
                                                event.getTaskDetails().put("fk_idGinasio",
                                                        jsonObject.getString("fk_idGinasio"));
                                            } else {
                                                event.getTaskDetails().put("fk_idGinasio", "1");
                                            }
                                            aux.add(event);
                                        }
                                    }
                                }
                            /*
                            * TASK SPACES
                             */
                                for (int i = 0; i < arraySpaceTasks.length(); i++) {
                                    JSONObject jsonObject = arraySpaceTasks
                                            .getJSONObject(i);
                                    Integer idEvento = jsonObject.getInt("idGabinetes");
                                    String startDate = jsonObject.getString("start");
                                    String endDate = jsonObject.getString("end");
                                    String nome = jsonObject.getString("title");
                                    // Unlike schedules, task spaces have no colour fallback. A
                                    // malformed colour is not caught by the JSON or parse
                                    // handlers.
                                    String red = jsonObject.getString("color").replace("rgb(", "").replace(")", "").split(",")[0].replace(" ","");
                                    String green = jsonObject.getString("color").replace("rgb(", "").replace(")", "").split(",")[1].replace(" ","");
                                    String blue = jsonObject.getString("color").replace("rgb(", "").replace(")", "").split(",")[2].replace(" ","");

                                    int color = Color.rgb(Integer.parseInt(red), Integer.parseInt(green), Integer.parseInt(blue));

                                    Calendar startTime = Calendar.getInstance();
                                    SimpleDateFormat sdsds = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    startTime.setTime(sdsds.parse(startDate));

                                    Calendar endTime = Calendar.getInstance();
                                    endTime.setTime(sdsds.parse(endDate));

                                    String startDateToformatted = readDateFormat2.format(readDateFormat.parse(startDate));
                                    String endDateToformatted = readDateFormat2.format(readDateFormat.parse(endDate));
                                    String textDescription = startDateToformatted
                                            + " - "
                                            + endDateToformatted + " - " + nome;
                                    if (!startDate.equals("null") && !endDate.equals("null")) {
                                        // Task space ids get the 40,000,000 offset and type "S".
                                        WeekViewEvent event = new WeekViewEvent(idEvento + 40000000, textDescription,
                                                startTime, endTime);
                                        event.setColor(color);
                                        event.getTaskDetails().put("type", "S");
                                        event.getTaskDetails().put("idGabinetes", jsonObject.getString("idGabinetes"));
                                        event.getTaskDetails().put("descricao", jsonObject.getString("descricao"));
                                        event.getTaskDetails().put("title", jsonObject.getString("title"));
                                        // The literal "null" from the server is shown as an empty
                                        // string.
                                        event.getTaskDetails().put("observacoes", jsonObject.getString("observacoes").equals("null") ? "" : jsonObject.getString("observacoes"));


                                        aux.add(event);
                                    }
                                }
                            } else {
                                if (progressDialog != null) {
                                    progressDialog.dismissProgressDialog();
                                }

                            }

                        } catch (JSONException e) {
                            // Malformed or missing fields abort the whole week. Nothing is stored
                            // for it, and a single communication alert is shown.
                            e.printStackTrace();
                            if (progressDialog != null) {
                                progressDialog.dismissProgressDialog();
                            }
                            if(getActivity()!=null) {
                                showAlertDialogMessage(getString(R.string.no_comunication),
                                        getString(R.string.no_comunication_message));
                            }
                            return;
                        } catch (ParseException e) {
                            e.printStackTrace();
                            if (progressDialog != null) {
                                progressDialog.dismissProgressDialog();
                            }
                            if(getActivity()!=null) {
                                showAlertDialogMessage(getString(R.string.no_comunication),
                                        getString(R.string.no_comunication_message));
                            }
                            return;
                        }

                        // Replaces any earlier list for this week. year and week are the method's
                        // arguments, not the per-task values parsed above.
                        events.put(String.valueOf(year) + String.valueOf(week), aux);
                        // n counts outstanding loads and never goes below 0.
                        if (n > 0){

                            n--;}
                        // Events are filtered and shown only after the last outstanding load has
                        // arrived and filtering has been set up.
                        if (n <= 0 && filterDone) {
                            filterEvents();

                        }
                    }

                    @Override
                    public void onFailure(int statusCode,
                                          Header[] headers,
                                          byte[] errorResponse,
                                          Throwable error) {
                        // Network or HTTP failure stores nothing for the week, so the loading flag
                        // set before the request stays true.
                        if (progressDialog != null) {
                            progressDialog.dismissProgressDialog();
                        }
                        if(getActivity()!=null) {
                            showAlertDialogMessage(getString(R.string.no_comunication),
                                    getString(R.string.no_comunication_message));
                        }
                    }

                });
    }


    }
