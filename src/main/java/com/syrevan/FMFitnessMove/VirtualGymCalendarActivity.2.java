package com.syrevan.FMFitnessMove;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.library.Filtro;
import com.syrevan.FMFitnessMove.library.ManagerUtilities;
import com.syrevan.FMFitnessMove.library.ProgressBuilder;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.TipoFiltros;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymCalendarActivity extends Fragment implements WeekView.EventClickListener, WeekView.EventLongPressListener, WeekView.EmptyViewLongPressListener, ManagerUtilities.Observer{

    //The calendar widget
    public WeekView mWeekView;

    private SharedPreferences prefs;

    private boolean filterDone;
    private Integer nTasksToCreate;

    private HashMap<String, List<Filtro>> dynamicFilterKeys;
    private HashMap<String, HashMap<Integer, Boolean>> dynamicFilter;
    private HashMap<String, Boolean> dynamicSelectAll;
    public static List<Filtro> filtrosTarefasKeys;
    public static List<Filtro> filtrosDispKeys;
    private List<Filtro> filtrosCargosKeys;
    private List<Filtro> filtrosConfirmKeys;
    public static List<Filtro> filtrosFuncKeys;
    public HashMap<Integer, Boolean> filtroTarefas;
    public HashMap<Integer, Boolean> filtroDisp;
    public HashMap<Integer, Boolean> filtroCargos;
    public HashMap<Integer, Boolean> filtroConfirm;
    public HashMap<Integer, Boolean> filtroFunc;
    public HashMap<String, Integer> cargosId;

    private ProgressBuilder progressDialog;

    // Save events query from database
    private HashMap<String, List<WeekViewEvent>> eventsFiltered;

    Integer minNumSocioEmployee;
    Integer maxNumSocioEmployee;
    Integer minNumSocioGuest;
    Integer maxNumSocioGuest;

    String actionBarMenu;

    Integer predefined;
    Integer currentFilter;
    ArrayList<String> customFilterDescs;
    ArrayList<Integer> customFilterID;

    private ArrayList<TipoFiltros> allFilters;
    private HashMap<String, TipoFiltros> allFiltersByTableName;

    public void getAllMobileFilters(){
        progressDialog.showProgressDialog();

        RequestParams params = new RequestParams();

        String ginasioActual = prefs.getString("ginasioActual","");

        // The gym id is read in two steps: the stored value of "ginasioActual" is itself the key
        // under which the gym id is kept.
        params.put("fk_idGinasio",prefs.getString(ginasioActual,""));
        params.put("numFuncionario",prefs.getString("numFuncionario",""));
        params.put("cod_cargo",prefs.getString("cod_cargo",""));
        params.put("idAreas",2);

        // Token used by RestClient for the request
        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", 0).getString("accessToken","accessToken");

        RestClient.get("apiDynamicFilters.php?method=getAllMobileFilters", params, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] response)
            {
                // If decoding fails the string stays empty, the JSONObject constructor then
                // throws, and the JSON error branch shows the communication message.
                String responseString = "";

                try
                {
                    responseString = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }

                try
                {
                    JSONObject json = new JSONObject(responseString);

                    Integer success = json.getInt("successGetAllMobileFilters");

                    // The shared task-type lists are emptied or created before success is checked,
                    // so a failed response still leaves the editor with empty lists rather than
                    // stale ones; getTaskFilter clears them again before filling.
                    if(VirtualGymTaskEditorActivity.todosTiposTarefas != null && VirtualGymTaskEditorActivity.todosTiposTarefasDescs!=null){
                        VirtualGymTaskEditorActivity.todosTiposTarefas.clear();
                        VirtualGymTaskEditorActivity.todosTiposTarefasDescs.clear();
                    } else {
                        VirtualGymTaskEditorActivity.todosTiposTarefas = new ArrayList<>();
                        VirtualGymTaskEditorActivity.todosTiposTarefasDescs = new ArrayList<>();
                    }

                    if(success == 1)
                    {
                        // save a var global com estes dados para as datas e limites permitidos funções
                        minNumSocioEmployee = json.getInt("minNumSocioEmployee");
                        maxNumSocioEmployee = json.getInt("maxNumSocioEmployee");
                        minNumSocioGuest = json.getInt("minNumSocioGuest");
                        maxNumSocioGuest = json.getInt("maxNumSocioGuest");

                        // predefined is optional; without it currentFilter keeps its previous
                        // value, which may be null, and then no custom filter matches in the loop
                        // below.
                        if(json.has("predefined"))
                        {
                            currentFilter = json.getInt("predefined");
                            predefined = json.getInt("predefined");
                        }

                        // allFilters must run before the typed filter readers and
                        // setPinnedFilters, since it builds allFiltersByTableName and the dynamic
                        // filter maps they rely on.
                        allFilters(json);

                        //get custom filter from aux table
                        getAllFilterByEmployeeAndTypeAux(json);
                        // This needs customFilterDescs and customFilterID filled in step, index
                        // for index, by getAllFilterByEmployeeAndTypeAux just above; if no custom
                        // filter id equals currentFilter the action bar title is left unchanged.
                        for (int j=0; j < customFilterDescs.size(); j++) {
                            if(customFilterID.get(j).equals(currentFilter)) {
                                actionBarMenu = customFilterDescs.get(j);
                                if(getActivity() != null) ((MainActivity) getActivity()).setActionBarTitle(actionBarMenu);
                                break;
                            }
                        }

                        // Filtro de eventos
                        getTaskFilter(json);

                        // Filtro de marcações
                        getDispFilter(json);

                        // Filtro de cargos
                        getCargoFilter(json);

                        // Filtro de estados de confirmação
                        getConfirmFilter(json);

                        // Filtro de funcionários - Calendário
                        getFuncFilter(json);

                        setPinnedFilters();
                    }
                    else
                    {
                        // The progress dialog is dismissed on each error path; on success it is
                        // left open for the week load that getFuncFilter sets off.
                        progressDialog.dismissProgressDialog();
                        if(getActivity() != null) showAlertDialogMessage(getString(R.string.no_comunication), json.getString("message"));
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();

                    progressDialog.dismissProgressDialog();
                    if(getActivity() != null) showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
                // The options menu is rebuilt after success and after a JSON error alike, so it
                // shows the filter state that was actually loaded.
                if(getActivity() != null)
                    getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] errorResponse, Throwable e)
            {
                progressDialog.dismissProgressDialog();

                if(getActivity() != null) showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * Replaces the custom filter lists on every call; both lists grow together so index j of one
     * matches index j of the other.
     */
    public void getAllFilterByEmployeeAndTypeAux(JSONObject json)
            throws JSONException {
        customFilterDescs = new ArrayList<String>();
        customFilterID = new ArrayList<Integer>();

        JSONArray jsonChildNode = json.getJSONArray("getAllFilterByEmployeeAndTypeAux");
        for (int i = 0; i < jsonChildNode.length(); i++) {
            JSONObject c = jsonChildNode.getJSONObject(i);

            customFilterDescs.add(c.getString("descricao"));
            customFilterID.add(c.getInt("idFiltros"));
        }

        if(getActivity() != null)
            getActivity().invalidateOptionsMenu();
    }

    /**
     * Both collections are rebuilt from scratch, while saveFilterList keeps what the dynamic maps
     * already hold for each table across calls.
     */
    private void allFilters(JSONObject json)
            throws JSONException {
        allFilters = new ArrayList<>();
        HashMap<String, TipoFiltros> ti = new HashMap<String, TipoFiltros>();
        allFiltersByTableName = ti;

        JSONArray jsonChildNode = json.getJSONArray("allFilters");
        for (int i = 0; i < jsonChildNode.length(); i++) {
            JSONObject c = jsonChildNode.getJSONObject(i);

            TipoFiltros t = new TipoFiltros(c.getInt("idTiposFiltro"), c.getString("descricao"), c.getString("tableName"), c.getString("widgetTypeTag"));
            //default
            if(c.getString("tableName").equals("relacaoFiltrosGabinetes")){
                t.active = true;
            }
            allFilters.add(t);
            allFiltersByTableName.put(c.getString("tableName"), t);

            // A tableName that is the literal text "null" marks a filter type with no list of
            // values, so nothing is saved for it.
            if(!t.tableName.equals("null"))
                saveFilterList(json, t.tableName);
        }
    }

    /**
     * Each map entry is created only if absent, so a repeat load appends to the existing list for
     * the table and overwrites the map values by id; dynamicSelectAll starts as true for a new
     * table.
     */
    private void saveFilterList(JSONObject json ,String tableName)
            throws JSONException {
        if(dynamicFilterKeys == null)
            dynamicFilterKeys = new HashMap<>();
        if(!dynamicFilterKeys.containsKey(tableName))
            dynamicFilterKeys.put(tableName, new ArrayList<Filtro>());
        if(dynamicFilter == null)
            dynamicFilter = new HashMap<>();
        if(!dynamicFilter.containsKey(tableName))
            dynamicFilter.put(tableName, new HashMap<Integer, Boolean>());
        if(dynamicSelectAll == null)
            dynamicSelectAll = new HashMap<>();
        if(!dynamicSelectAll.containsKey(tableName))
            dynamicSelectAll.put(tableName, true);

        if(json.has(tableName)) {
            JSONArray jsonChildNode = json.getJSONArray(tableName);
            for (int i = 0; i < jsonChildNode.length(); i++) {
                JSONObject c = jsonChildNode.getJSONObject(i);

                Filtro f;
                //Lista tipo tarefa
                if(tableName.equals("relacaoFiltrosTipoTarefa")) {
                    Integer id = c.getInt("idTipoTarefa");
                    String descricao = c.getString("descricao");

                    f = new Filtro(id, descricao, true);
                    f.addTask = c.getInt("podeCriar");
                    f.editTaskHour = c.getInt("podeEditar");
                    f.editTaskEmp = c.getInt("podeEditarResponsavel");
                    f.cancelTask = c.getInt("podeCancelar");
                    f.reopenTask = c.getInt("podeReabrir");
                }else if(tableName.equals("relacaoFiltrosCodCargo")){
                    Integer id = c.getInt("cod_cargo");
                    String descricao = c.getString("descricao");

                    f = new Filtro(id, descricao, true);
                }else if(tableName.equals("relacaoFiltrosStatusConfirmacao")){
                    Integer id = c.getInt("idStatusConfirmacao");
                    String descricao = c.getString("descricao");

                    f = new Filtro(id, descricao, true);
                }else if(tableName.equals("relacaoFiltrosFuncionarios")){
                    Integer id = c.getInt("numFuncionario");
                    String descricao = c.getString("nickname")+" - "+id;

                    f = new Filtro(id, descricao, true);
                }else if(tableName.equals("relacaoFiltrosTipoHorario")){
                    Integer id = c.getInt("idREF_TipoHorario");
                    String descricao = c.getString("descricao");

                    f = new Filtro(id, descricao, true);
                }else{
                    Integer id = c.getInt("id");
                    String descricao = c.getString("desc");

                    f = new Filtro(id, descricao, !tableName.equals("relacaoFiltrosTipoHorario"));
                }

                dynamicFilterKeys.get(tableName).add(f);
                dynamicFilter.get(tableName).put(f.id, f.active);
            }
            //Adiciona bloqueado
            if(tableName.equals("relacaoFiltrosTipoHorario")){
                Integer id = 1000000;
                String descricao = "Hor\u00e1rio Bloqueado";

                Filtro f = new Filtro(id, descricao, true);
                dynamicFilterKeys.get(tableName).add(f);
                dynamicFilter.get(tableName).put(f.id, f.active);
            }
        }
    }

    /**
     * Unlike saveFilterList, this reads relacaoFiltrosTipoTarefa unconditionally, so the response
     * must contain that array or loading fails with a JSONException.
     */
    private void getTaskFilter(JSONObject json)
            throws JSONException{
        filtrosTarefasKeys = new ArrayList<>();
        filtroTarefas = new HashMap<>();

        if(VirtualGymTaskEditorActivity.todosTiposTarefas != null && VirtualGymTaskEditorActivity.todosTiposTarefasDescs!=null){
            VirtualGymTaskEditorActivity.todosTiposTarefas.clear();
            VirtualGymTaskEditorActivity.todosTiposTarefasDescs.clear();
        } else {
            VirtualGymTaskEditorActivity.todosTiposTarefas = new ArrayList<>();
            VirtualGymTaskEditorActivity.todosTiposTarefasDescs = new ArrayList<>();
        }

        JSONArray jsonChildNode = json.getJSONArray("relacaoFiltrosTipoTarefa");
        for (int i = 0; i < jsonChildNode.length(); i++) {
            JSONObject c = jsonChildNode.getJSONObject(i);

            Integer id = c.getInt("idTipoTarefa");
            String descricao = c.getString("descricao");

            Filtro f = new Filtro(id, descricao, true);
            f.addTask = c.getInt("podeCriar");
            f.editTaskHour = c.getInt("podeEditar");
            f.editTaskEmp = c.getInt("podeEditarResponsavel");
            f.cancelTask = c.getInt("podeCancelar");
            f.reopenTask = c.getInt("podeReabrir");
            f.hasTaskSpaceConfig = c.getInt("hasTaskSpaceConfig");
            f.podeAlternar = c.getInt("podeAlternar");
            f.isWorkflowTask = c.getInt("isWorkflowTask");
            f.hasSubTasks = c.getInt("hasSubTasks");
            f.isRepeatable = c.getInt("isRepeatable");

            JSONArray jsonChildNode2 = c.getJSONArray("allowedSchedules");

            for (int j = 0; j < jsonChildNode2.length(); j++) {
                String s = jsonChildNode2.getString(j);
                // Empty strings are skipped so allowedSchedules only holds real entries.
                if(!s.equals(""))
                    f.allowedSchedules.add(s);
            }

            filtrosTarefasKeys.add(f);
            filtroTarefas.put(id, true);

            Integer tarefaPrincipal = c.getInt("tarefaPrincipal");
            Integer showTaskDate = c.getInt("showDateTime");
            // A task type can be blocked only when it is both a main task and shown with date and
            // time, with both flags equal to 1.
            if(tarefaPrincipal == 1 && showTaskDate == 1)
                f.blockable = true;

            JSONArray jsonChildNode3 = c.getJSONArray("duracoes");
            ArrayList<Integer> duracoes = new ArrayList<>();
            for (int j = 0; j < jsonChildNode3.length(); j++) {
                Integer minutos = jsonChildNode3.getInt(j);
                duracoes.add(minutos);
            }

            String color = c.getString("color");

            VirtualGymTaskEditorActivity.todosTiposTarefas.add(new VirtualGymTaskEditorActivity.TipoTarefa(id, descricao, showTaskDate, f.addTask, f.editTaskHour, f.editTaskEmp, f.cancelTask, duracoes, color, f.allowedSchedules, f.hasTaskSpaceConfig, f.podeAlternar, f.isWorkflowTask, f.hasSubTasks, f.isRepeatable));
            VirtualGymTaskEditorActivity.todosTiposTarefasDescs.add(descricao);

            // nTasksToCreate is only incremented here, never set, so it must be initialised before
            // the response arrives or unboxing it throws a NullPointerException; it counts task
            // types whose podeCriar is 1 or 2.
            if(f.addTask == 1 || f.addTask == 2) nTasksToCreate++;
        }
    }

    private void getDispFilter(JSONObject json)
            throws JSONException{
        filtrosDispKeys = new ArrayList<>();
        filtroDisp = new HashMap<>();

        JSONArray jsonChildNode = json.getJSONArray("relacaoFiltrosTipoHorario");
        for (int i = 0; i < jsonChildNode.length(); i++) {
            JSONObject c = jsonChildNode.getJSONObject(i);

            Integer id = c.getInt("idREF_TipoHorario");
            String descricao = c.getString("descricao");

            Filtro f = new Filtro(id, descricao, false);
            // Schedule type 3 carries no rules, so all permissions and day limits are forced off
            // or to zero without reading the JSON fields.
            if(id == 3){
                //Horario indisponivel nao tem regras
                f.add = false;
                f.edit = false;
                f.remove = false;

                f.editInt = 0;
                f.addInt = 0;
                f.removeInt = 0;

                f.addTime = 0;
                f.editTime = 0;
                f.removeTime = 0;
            } else {
                f.add = convertIntToBool(c.getInt("podeCriar"));
                f.edit = convertIntToBool(c.getInt("podeEditar"));
                f.remove = convertIntToBool(c.getInt("podeRemover"));
                f.editInt = c.getInt("podeEditar");
                f.addInt = c.getInt("podeCriar");
                f.removeInt = c.getInt("podeRemover");

                f.addTime = c.getInt("maxDiasCriar");
                f.editTime = c.getInt("maxDiasEditar");
                f.removeTime = c.getInt("maxDiasRemover");
            }

            filtrosDispKeys.add(f);
            filtroDisp.put(id, false);

            //Default marcações
            if(id==4){
                f.active = true;
                filtroDisp.put(id, true);
            }
        }
        // Extra blocked-time entry, visible by default and never addable, editable or removable;
        // its label stays empty when the fragment is detached, because getString needs an attached
        // activity.
        Integer id = 1000000;
        String descricao = "";
        if(getActivity() != null)
            descricao = getString(R.string.VirtualGymCalendarActivity_11);

        Filtro f = new Filtro(id, descricao, true);

        filtrosDispKeys.add(f);
        f.add = false;
        f.edit = false;
        f.remove = false;

        f.addTime = 1;
        f.editTime = 1;
        f.removeTime = 1;

        filtroDisp.put(id, true);

    }

    private void getCargoFilter(JSONObject json)
            throws JSONException{
        filtrosCargosKeys = new ArrayList<>();
        filtroCargos = new HashMap<>();
        cargosId = new HashMap<>();

        JSONArray jsonChildNode = json.getJSONArray("relacaoFiltrosCodCargo");
        for (int i = 0; i < jsonChildNode.length(); i++) {
            JSONObject c = jsonChildNode.getJSONObject(i);

            Integer id = c.getInt("cod_cargo");
            String descricao = c.getString("descricao");

            filtrosCargosKeys.add(new Filtro(id, descricao, true));
            filtroCargos.put(id, true);
            // cargosId maps each description back to its code; if two roles share a description,
            // the later one wins.
            cargosId.put(descricao, id);
        }
    }

    private void getConfirmFilter(JSONObject json)
            throws JSONException{
        filtrosConfirmKeys = new ArrayList<>();
        filtroConfirm = new HashMap<>();

        JSONArray jsonChildNode = json.getJSONArray("relacaoFiltrosStatusConfirmacao");
        for (int i = 0; i < jsonChildNode.length(); i++) {
            JSONObject c = jsonChildNode.getJSONObject(i);

            Integer id = c.getInt("idStatusConfirmacao");
            String descricao = c.getString("descricao");

            Filtro f = new Filtro(id, descricao, true);
            filtrosConfirmKeys.add(f);
            filtroConfirm.put(id, true);
        }
    }

    private void getFuncFilter(JSONObject json)
            throws JSONException{
        filtrosFuncKeys = new ArrayList<>();
        filtroFunc = new HashMap<>();

        JSONArray jsonChildNode = json.getJSONArray("relacaoFiltrosFuncionarios");
        for (int i = 0; i < jsonChildNode.length(); i++) {
            JSONObject c = jsonChildNode.getJSONObject(i);

            Integer id = c.getInt("numFuncionario");
            String descricao = c.getString("nickname")+" - "+id;

            //Default all employees
            Filtro f = new Filtro(id, descricao, true);
            filtrosFuncKeys.add(f);
            filtroFunc.put(id, true);
        }

        // filterDone is set once the last filter list is built; from here on the calendar may
        // query events.
        filterDone = true;

        // Rebuilding the filters only marks the current week stale: its cached events are dropped
        // under the same key as eventsFiltered uses, and notifyDatasetChanged makes the calendar
        // fetch them again with the new filters.
        Calendar day = mWeekView.getFirstVisibleDay();
        // With no visible day yet the current date is used, and the progress dialog is closed here
        // because no week load will follow to close it.
        if (day == null) {
            day = Calendar.getInstance();
            progressDialog.dismissProgressDialog();
        }
        Integer week = day.get(Calendar.WEEK_OF_YEAR);
        // The cache key is the year followed by the week number with no separator, e.g. year 2024
        // week 5 gives "20245" and week 15 gives "202415"; a change to this format must match
        // every other place that reads eventsFiltered.
        String yearWeekNumber = "" + day.get(Calendar.YEAR) + week;

        eventsFiltered.remove(yearWeekNumber);
        mWeekView.notifyDatasetChanged();
    }

    /**
     * Returns two comma-joined id lists: index 0 holds the active global task statuses, index 1
     * the gyms. When the gym filter is inactive every gym id is sent, not only the active ones.
     * Example: active ids 2 and 5 give "2,5".
     */
    private String[] getStringArrays(){
        String[] result = new String[2];

        StringBuilder status = new StringBuilder("");
        StringBuilder espacosGab = new StringBuilder("");

        // A missing filter type or list makes the lookup throw; the exception is swallowed and
        // whatever was built so far is returned, which may be empty strings.
        try {
            boolean tarefasActive = allFiltersByTableName.get("relacaoFiltrosStatusGlobalTarefas").active;
            if(tarefasActive) {
                for (Filtro s : dynamicFilterKeys.get("relacaoFiltrosStatusGlobalTarefas")) {
                    if(s.active) {
                        if (status.toString().equals(""))
                            status.append(s.id);
                        else
                            status.append(",").append(s.id);
                    }
                }
            }

            boolean active = allFiltersByTableName.get("relacaoFiltrosGinasios").active;
            if(active) {
                for (Filtro s : dynamicFilterKeys.get("relacaoFiltrosGinasios")) {
                    if(s.active) {
                        if (espacosGab.toString().equals(""))
                            espacosGab.append(s.id);
                        else
                            espacosGab.append(",").append(s.id);
                    }
                }
            }else{
                for (Filtro s : dynamicFilterKeys.get("relacaoFiltrosGinasios")) {
                    if (espacosGab.toString().equals(""))
                        espacosGab.append(s.id);
                    else
                        espacosGab.append(",").append(s.id);
                }
            }
        } catch (Exception e) {
            //do nothing
        }
        result[0]=status.toString();
        result[1]=espacosGab.toString();

        return result;
    }
}
