/*
 * Shows a paged list of tasks fetched from the server and lets the user narrow it with
 * server-defined filters, saved filters and a text search. onCreateView binds the views, then
 * getAllMobileFilters downloads the filter definitions. Its success handler fills the filter
 * collections, the pinned-filter strip and the static task-type lists in
 * VirtualGymTaskEditorActivity and VirtualGymCalendarActivity, then calls getAllTasks with the
 * predefined saved filter. getAllTasks posts a JSON body that is either cached in usedJsonFilter
 * or built by buildJsonFilter, turns the reply into ListViewItem rows and hands them to
 * addAdapterToListView, whose scroll listener asks for the next page. page, items, usedJsonFilter,
 * lastCalledFilter and isLoadingMoreItems are shared by every request path. Search typing, filter
 * dialogs and the cancel, reopen and archive actions all end in getAllTasks.
 */
package com.syrevan.FMFitnessMove;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.library.Constants;
import com.syrevan.FMFitnessMove.library.CustomListViewTasksAdapter;
import com.syrevan.FMFitnessMove.library.DinamicFilterDialog;
import com.syrevan.FMFitnessMove.library.Filtro;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.ProgressBuilder;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.StringUtils;
import com.syrevan.FMFitnessMove.library.TipoFiltros;
import com.syrevan.FMFitnessMove.library.ConstantsNew;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymListTasksActivity extends Fragment{

    /**
     * Created on the first addAdapterToListView call and reused after that. onCreateView sets it
     * back to null so a recreated view gets a fresh adapter bound to the new ListView.
     */
    CustomListViewTasksAdapter adapter;
    View rootView;
    /**
     * page is the 1-based number of the last page requested, and null means no page has been
     * loaded since the last reset. pageOffset is derived as (page - 1) * pageSize.
     */
    Integer page, pageOffset;
    /**
     * totalPages and totalTasks are overwritten after every successful task request. The scroll
     * listener only asks for another page while page is below totalPages.
     */
    int pageSize = 25, totalPages = 1, totalTasks = 1;
    private String nickname, searchTerm="";
    private boolean selectData,selectAllFunc;
    /**
     * Set by the cancel-search icon just before the text is cleared, so the resulting text change
     * runs filter() at once instead of waiting for the one-second debounce.
     */
    boolean statusSearchCanceled;
    private EditText inputSearch;
    private TextView textViewTypeHistory, textViewTypeHistory2, textViewClose;
    private ListView listViewTasks;
    private RelativeLayout relativeLayoutSearch;
    RelativeLayout relativeLayoutNoData;
    private Boolean selectAllConfirm, selectAllTarefas, selectAllCargos, selectAllDisp,
            filtroArquivadas, filtroNaoArquivadas;
    private List<Filtro> filtrosTarefasKeys, filtrosCargosKeys, filtrosConfirmKeys,
            filtrosFuncKeys;
    /**
     * Each map goes from a filter id to its active flag. The matching get...Filter method
     * recreates it with every id set to true.
     */
    public HashMap<Integer, Boolean> filtroTarefas, filtroCargos, filtroConfirm, filtroFunc;
    public SharedPreferences prefs;
    /**
     * Maps a role description to its cod_cargo. If two roles share a description, the later one
     * wins.
     */
    public HashMap<String, Integer> cargosId;
    /**
     * Filled by getFuncFilter from id_funcionario to numFuncionario, the id that the employee
     * filters are keyed by.
     */
    public HashMap<Integer, Integer> funcIdToNum;
    private ProgressBuilder progressDialog;
    private int dataBeenSelected;
    /**
     * Counts the task types whose podeCriar value is 1 or 2. onCreateOptionsMenu shows the
     * add_task item only when this is non-zero.
     */
    private Integer nTasksToCreate = 0;
    /**
     * Rows accumulated across pages. When it is null, or on a reload, the next successful response
     * starts a new list instead of appending.
     */
    List<ListViewItem> items;
    /**
     * LinkedHashSet keeps insertion order and drops repeats, so the "all" label added first stays
     * first. getAllTasks rebuilds both sets before each request, so they hold only the names seen
     * in the latest response.
     */
    LinkedHashSet<String> setResponsaveis;
    LinkedHashSet<String> setTiposDeTarefa;
    /**
     * Static, so other classes can read it without a reference to this fragment. It is replaced
     * before every task request and keyed by idAreaResponsavel.
     */
    public static HashMap<Integer, Filtro> managerAreas;
    ImageView imageViewCancelSearch;
    private RelativeLayout relativeLayoutScrollViewPinned;
    /**
     * One task row as read from getTasksByPage. All fields are public and mutable, and the adapter
     * and toggleArchive change them in place.
     */
    public class ListViewItem{
        public String imagem, nome, numTelemovel, data_tarefa, observacoes, tipoTarefa,
                responsavel, atribuidor, hora_tarefa, idTarefas, email, hasApp,
                codigoTarefaExiste, ptTarefaExiste, dataHoraTarefaExiste,
                codigo, finalizarMobile, numFuncionarioResponsavel,cargo, dataLembrete, tipoSocio,
                dataFimTarefa, statusTarefa;
        /**
         * These default to empty strings so that descriptions and colours missing from the server
         * reply are never null when a row is drawn.
         */
        public String statusGlobalTarefa="", corStatusGlobalTarefa="", corStatusTarefa="",
                descStatusConfirmacao="", corStatusConfirmacao="", descStatusCliente="",
                corStatusCliente="";
        public int idTipoTarefa, idStatusTarefa, fk_numSocio, diffDate;
        /**
         * Defaults that getAllTasks overwrites only when the reply has the matching key.
         */
        public Integer podeNotificar=1, podeConfirmarPresenca=0, idOpcoesTarefaRepetitiva=0,
                fk_idStatusClientes=1, fk_idStatusGlobalTarefas=1, fk_idStatusTarefa=1,
                idStatusConfirmacao, idLembretesTarefas, archived, fk_idAreaResponsavel,
                fk_idGinasio;
        public Bitmap imagemUser;
        public Boolean edit;
        public Filtro filtro;
        /**
         * True for items built with the no-argument constructor. The full constructor always sets
         * it to false.
         */
        public boolean calendar=true;

        public void setImagem(Bitmap imagemUser){
            this.imagemUser = imagemUser;
        }
        public ListViewItem() {}
        /**
         * Copies every argument into its field. email, hasApp and the optional permission and
         * status fields are not parameters, so getAllTasks sets them after construction.
         */
        public ListViewItem( String imagem,
                             String data_tarefa,
                             int diffDate,
                             String observacoes,
                             String tipoTarefa,
                             int idTipoTarefa,
                             int idStatusTarefa,
                             String statusTarefa,
                             int fk_numSocio,
                             String responsavel,
                             String atribuidor,
                             String hora_tarefa,
                             String nome,
                             String numTelemovel,
                             String idTarefas,
                             String codigoTarefaExiste,
                             String ptTarefaExiste,
                             String dataHoraTarefaExiste,
                             String codigo,
                             String finalizarMobile,
                             String numFuncionarioResponsavel,
                             String cargo,
                             Integer idStatusConfirmacao,
                             Integer idLembretesTarefas,
                             String dataLembrete,
                             Integer archived,
                             String dataFimTarefa,
                             Integer fk_idAreaResponsavel,
                             Integer fk_idGinasio,
                             String tipoSocio,
                             Integer fk_idStatusGlobalTarefas,
                             String statusGlobalTarefa,
                             String corStatusGlobalTarefa,
                             Integer fk_idStatusTarefa,
                             String corStatusTarefa){
            this.fk_idStatusGlobalTarefas = fk_idStatusGlobalTarefas;
            this.statusGlobalTarefa = statusGlobalTarefa;
            this.corStatusGlobalTarefa = corStatusGlobalTarefa;
            this.fk_idStatusTarefa = fk_idStatusTarefa;
            this.corStatusTarefa = corStatusTarefa;
            this.imagem = imagem;
            this.data_tarefa = data_tarefa;
            this.diffDate = diffDate;
            this.observacoes = observacoes;
            this.tipoTarefa = tipoTarefa;
            this.idTipoTarefa = idTipoTarefa;
            this.idStatusTarefa = idStatusTarefa;
            this.statusTarefa = statusTarefa;
            this.fk_numSocio = fk_numSocio;
            this.responsavel = responsavel;
            this.atribuidor = atribuidor;
            this.calendar = false;
            this.hora_tarefa = hora_tarefa;
            this.nome = nome;
            this.numTelemovel = numTelemovel;
            this.idTarefas = idTarefas;
            this.codigoTarefaExiste = codigoTarefaExiste;
            this.ptTarefaExiste = ptTarefaExiste;
            this.dataHoraTarefaExiste = dataHoraTarefaExiste;
            this.codigo = codigo;
            this.finalizarMobile = finalizarMobile;
            this.numFuncionarioResponsavel = numFuncionarioResponsavel;
            this.cargo = cargo;
            this.idStatusConfirmacao = idStatusConfirmacao;
            this.idLembretesTarefas = idLembretesTarefas;
            this.dataLembrete = dataLembrete;
            this.archived = archived;
            this.dataFimTarefa = dataFimTarefa;
            this.fk_idAreaResponsavel = fk_idAreaResponsavel;
            this.fk_idGinasio = fk_idGinasio;
            this.tipoSocio = tipoSocio;
        }
        public void setObservacoes(String observacoes){
            this.observacoes = observacoes;
        }
        public void setEdit(Boolean edit){
            this.edit = edit;
        }
    }

    private LinearLayout linearLayoutPinned;
    private HorizontalScrollView horizontalScrollViewPinned;

    // Options Menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu,inflater);

        getActivity().getMenuInflater().inflate(R.menu.tasks_menu, menu);
        // The second filter action in the shared menu resource is always hidden on this screen.
        menu.findItem(R.id.action_filter2).setVisible(false);

        if(nTasksToCreate == 0)
            menu.findItem(R.id.add_task).setVisible(false);
        else
            menu.findItem(R.id.add_task).setVisible(true);

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {

            case R.id.add_task:

                // Counts the active options of the gym filter. Only when exactly one gym is active
                // is its description passed to the editor, so with two active gyms no currentGym
                // extra is sent.
                int nGymsSelected = 0;
                String currentGym = "";

                List<Filtro> gymFilters = dynamicFilterKeys == null ? null : dynamicFilterKeys.get("relacaoFiltrosGinasios");
                for(Filtro filter : gymFilters != null ? gymFilters : new ArrayList<Filtro>()){
                    if(filter.active) {
                        nGymsSelected++;
                        currentGym = filter.desc;
                    }
                }

                Intent addTask = new Intent(getContext(), VirtualGymTaskEditorActivity.class);
                addTask.putExtra("edit", false);
                if(nGymsSelected == 1)
                    addTask.putExtra("currentGym",currentGym);
                // The editor receives the current time formatted as year-month-day hours:minutes.
                addTask.putExtra("date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
                addTask.putExtra("classFrom",this.getClass().toString());

                // Request code 100 pairs with onActivityResult, which reloads the list when the
                // editor returns result code 101.
                startActivityForResult(addTask,ConstantsNew.REQUEST_TASK_EDITOR);

                return true;

            case R.id.action_search:
                // The search bar and the pinned-filter strip share the same place, so showing one
                // always hides the other.
                if(relativeLayoutSearch.getVisibility() == View.VISIBLE) {
                    relativeLayoutSearch.setVisibility(View.GONE);
                    relativeLayoutScrollViewPinned.setVisibility(View.VISIBLE);
                }
                else {
                    relativeLayoutSearch.setVisibility(View.VISIBLE);
                    relativeLayoutScrollViewPinned.setVisibility(View.GONE);
                }
                return true;

            case R.id.action_reload:
                // Reload with no selected filter: every page loaded so far is fetched again from
                // offset 0, using the cached usedJsonFilter if there is one.
                getAllTasks(true, null);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Getting all Gyms mobile filters
     * */
    public void getAllMobileFilters() {

        // Showing progress dialog before making http request
        progressDialog.showProgressDialog();

        RequestParams params = new RequestParams();

        // Making a request to url and getting response
        String ginasioActual = prefs.getString("ginasioActual","");

        // ginasioActual holds the name of another preference key, and the gym id is read from that
        // key.
        params.put("fk_idGinasio", prefs.getString(ginasioActual,""));
        params.put("numFuncionario", prefs.getString("numFuncionario",""));
        params.put("cod_cargo", prefs.getString("cod_cargo",""));
        params.put("idAreas", 1);

        // The access token is copied into RestClient before each request. If none is stored, the
        // literal default string is sent.
        if (getActivity()!= null) {
            RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE)
                    .getString("accessToken", "accessToken");
        }

        RestClient.get("apiDynamicFilters.php?method=getAllMobileFilters", params,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                        String res = "";
                        try {
                            // If decoding fails, res stays empty, JSONObject then throws
                            // JSONException, and the no-communication alert is shown.
                            res = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        try {

                            JSONObject obj = new JSONObject(res);
                            // getInt throws when the success key is missing, which routes the
                            // reply to the JSONException branch.
                            Integer success =obj.getInt("successGetAllMobileFilters");

                            // The editor's static task-type lists are emptied, or created, before
                            // the success flag is checked, so after a failed reply they stay
                            // empty. getTaskFilter fills them again on success.
                            if (VirtualGymTaskEditorActivity.todosTiposTarefas != null
                                    && VirtualGymTaskEditorActivity.todosTiposTarefasDescs != null) {
                                VirtualGymTaskEditorActivity.todosTiposTarefas.clear();
                                VirtualGymTaskEditorActivity.todosTiposTarefasDescs.clear();
                            }else{
                                VirtualGymTaskEditorActivity.todosTiposTarefas = new ArrayList<>();
                                VirtualGymTaskEditorActivity.todosTiposTarefasDescs = new ArrayList<>();
                            }

                            if (success == 1) {

                                // predefined keeps its previous value, initially null, when the
                                // reply has no such key. lastCalledFilter may therefore be null,
                                // which updatePinnedFilters accepts.
                                if (obj.has("predefined"))
                                    predefined = obj.getInt("predefined");

                                lastCalledFilter = predefined;

                                updatePinnedFilters();

                                // The order matters. allFilters fills dynamicFilterKeys through
                                // saveFilterList, the get...Filter methods rebuild the typed
                                // lists, and getAllFilterByEmployeeAndTypeAux runs last because
                                // its setPinnedFilters call needs predefined and customFilterID.
                                allFilters(obj);

                                getTaskFilter(obj);
                                getCargoFilter(obj);
                                getConfirmFilter(obj);
                                getFuncFilter(obj);
                                getAllFilterByEmployeeAndTypeAux(obj);

                                //Tasks
                                // Selecting first the predefined filter
                                getAllTasks(false, predefined);
                            }else{

                                // Dismiss Dialog
                                progressDialog.dismissProgressDialog();

                                if (getActivity()!= null) {

                                    String message = obj.getString("message");
                                    String title = getString(R.string.VirtualGymListTasksActivity_4);
                                    showAlertDialogMessage(title, message);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Dismiss Dialog
                            progressDialog.dismissProgressDialog();

                            if (getActivity()!= null) {
                                String message = getString(R.string.no_comunication_message);
                                String title = getString(R.string.no_comunication);
                                showAlertDialogMessage(title, message);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                        // Dismiss Dialog
                        progressDialog.dismissProgressDialog();

                        if (getActivity()!= null) {
                            String message = getString(R.string.no_comunication_message);
                            String title = getString(R.string.no_comunication);
                            showAlertDialogMessage(title, message);
                        }
                    }
                });
    }

    private ArrayList<TipoFiltros> allFilters;

    /**
     * Replaces allFilters with a fresh TipoFiltros list. A tableName equal to the string "null",
     * which getString returns for JSON null, marks a free-valued filter whose value goes into
     * otherFilter. Every other tableName names the option array that saveFilterList loads.
     */
    private void allFilters(JSONObject obj) throws JSONException {

        allFilters = new ArrayList<>();

        JSONArray objAllCrossTableFilters = obj.getJSONArray("allFilters");
        for (int i=0; i < objAllCrossTableFilters.length(); i++) {

            JSONObject objV = objAllCrossTableFilters.getJSONObject(i);

            TipoFiltros tipoFiltro = new TipoFiltros(objV.getInt("idTiposFiltro"),objV.getString("descricao"),objV.getString("tableName"),objV.getString("widgetTypeTag"));

            allFilters.add(tipoFiltro);

            if(!tipoFiltro.tableName.equals("null"))
                saveFilterList(obj,tipoFiltro.tableName);
        }
    }

    /**
     * First makes sure all three maps have an entry for key. An existing option list is cleared,
     * but an existing active map and select-all flag are kept. Then each JSON entry becomes an
     * active Filtro, and the id and description fields it reads depend on the key.
     */
    private void saveFilterList(JSONObject obj, String key) throws JSONException {

        /* FIRST PREPARE THE MAPS FOR THIS KEY */
        if(dynamicFilterKeys == null)
            dynamicFilterKeys = new HashMap<>();
        if(!dynamicFilterKeys.containsKey(key)){
            dynamicFilterKeys.put(key, new ArrayList<Filtro>());
        }else{
            dynamicFilterKeys.get(key).clear();
        }

        if(dynamicFilter == null)
            dynamicFilter = new HashMap<>();
        if(!dynamicFilter.containsKey(key)){
            dynamicFilter.put(key, new HashMap<Integer, Boolean>());
        }

        if(dynamicSelectAll == null)
            dynamicSelectAll = new HashMap<>();
        if(!dynamicSelectAll.containsKey(key)){
            // The select-all flag defaults to true only when the key is seen for the first time.
            // Later reloads keep whatever value the dialog left there.
            dynamicSelectAll.put(key, true);
        }

        /* SECOND INCLUDE FIELDS */
        if(obj.has(key)) {
            JSONArray objtarefas = obj.getJSONArray(key);

            for (int i = 0; i < objtarefas.length(); i++) { //each relation

                JSONObject objV = objtarefas.getJSONObject(i);

                Filtro filtro;

                if(key.equals("relacaoFiltrosTipoTarefa")){

                    Integer id = objV.getInt("idTipoTarefa");
                    String desc = objV.getString("descricao");
                    filtro = new Filtro(id,desc, true);
                    filtro.addTask = objV.getInt("podeCriar");
                    filtro.editTaskHour = objV.getInt("podeEditar");
                    filtro.editTaskEmp= objV.getInt("podeEditarResponsavel");
                    filtro.cancelTask = objV.getInt("podeCancelar");
                    filtro.reopenTask = objV.getInt("podeReabrir");
                }else if(key.equals("relacaoFiltrosCodCargo")){
                    Integer id = objV.getInt("cod_cargo");
                    String desc = objV.getString("descricao");
                    filtro = new Filtro(id,desc, true);
                }else if(key.equals("relacaoFiltrosStatusConfirmacao")){
                    Integer id = objV.getInt("idStatusConfirmacao");
                    String desc = objV.getString("descricao");
                    filtro = new Filtro(id,desc, true);
                }else if(key.equals("relacaoFiltrosFuncionarios")){
                    Integer id = objV.getInt("numFuncionario");
                    // Example: nickname "ana" with numFuncionario 12 gives the description "ana -
                    // 12".
                    String desc = objV.getString("nickname") + " - " + objV.getInt("numFuncionario");
                    filtro = new Filtro(id,desc, true);
                }else{
                    Integer id = objV.getInt("id");
                    String desc = objV.getString("desc");
                    filtro = new Filtro(id,desc, true);
                }

                dynamicFilterKeys.get(key).add(filtro);
                // Every option is written to the map as active, which overwrites a previous false.
                // If an id appears twice in the array, the list gets two Filtro objects but the
                // map keeps one entry.
                dynamicFilter.get(key).put(filtro.id, filtro.active);
            }
        }
    }

    ArrayList<String> customFilterDescs;
    ArrayList<Integer> customFilterID;

    /**
     * Fills customFilterDescs and customFilterID as parallel lists, so the same index gives a
     * saved filter's description and id. setPinnedFilters and setFilterDialogLayout rely on both
     * having the same length.
     */
    public void getAllFilterByEmployeeAndTypeAux(JSONObject obj) throws JSONException {

        customFilterDescs = new ArrayList<>();
        customFilterID = new ArrayList<>();

        JSONArray objAllFilterByEmployeeAndTypeAux = obj.getJSONArray("getAllFilterByEmployeeAndTypeAux");
        for (int i=0; i < objAllFilterByEmployeeAndTypeAux.length(); i++) {

            JSONObject objV = objAllFilterByEmployeeAndTypeAux.getJSONObject(i);

            customFilterDescs.add(objV.getString("descricao"));
            customFilterID.add(objV.getInt("idFiltros"));
        }
        // Rebuilds the pinned strip here because this is the point where both predefined and the
        // saved-filter ids are known.
        setPinnedFilters();

        // Again Create Menu
        if(getActivity() != null)
            getActivity().invalidateOptionsMenu();
    }

    /**
     * Keyed by the filter table name, then by option id. It holds the active flag of each option
     * and is shared by reference with DinamicFilterDialog.
     */
    private HashMap<String, HashMap<Integer, Boolean>> dynamicFilter;
    private HashMap<String, Boolean> dynamicSelectAll;
    /**
     * Keyed by table name. Each entry holds the Filtro options shown in the dynamic dialog, and
     * their active flags are kept in step with dynamicFilter.
     */
    private HashMap<String, List<Filtro>> dynamicFilterKeys;

    /**
     * Rebuilds the task-type filters. The same Filtro objects go into both filtrosTarefasKeys and
     * VirtualGymCalendarActivity.filtrosTarefasKeys, so an active-flag change is seen by both.
     * Each type is also added to the editor's static TipoTarefa and description lists, which
     * getAllMobileFilters empties just before.
     */
    public void getTaskFilter(JSONObject obj) throws JSONException {

        filtrosTarefasKeys = new ArrayList<Filtro>();
        VirtualGymCalendarActivity.filtrosTarefasKeys = new ArrayList<Filtro>();
        filtroTarefas = new HashMap<Integer, Boolean>();
        JSONArray objtarefas = obj.getJSONArray("relacaoFiltrosTipoTarefa");
        for (int i = 0; i < objtarefas.length(); i++) {
            JSONObject objV = objtarefas.getJSONObject(i);
            Integer id = objV.getInt("idTipoTarefa");
            String desc = objV.getString("descricao");
            Filtro filtro = new Filtro(id,desc, true);

            filtro.addTask = objV.getInt("podeCriar");
            filtro.editTaskHour = objV.getInt("podeEditar");
            filtro.editTaskEmp= objV.getInt("podeEditarResponsavel");
            filtro.cancelTask = objV.getInt("podeCancelar");
            filtro.reopenTask = objV.getInt("podeReabrir");
            filtro.hasTaskSpaceConfig = objV.getInt("hasTaskSpaceConfig");
            filtro.podeAlternar = objV.getInt("podeAlternar");
            filtro.isWorkflowTask = objV.getInt("isWorkflowTask");
            filtro.hasSubTasks = objV.getInt("hasSubTasks");
            filtro.isRepeatable = objV.getInt("isRepeatable");

            JSONArray objAllowedSchedules = objV.getJSONArray("allowedSchedules");

            for (int j = 0; j < objAllowedSchedules.length(); j++) {
                String allowedSchedules = objAllowedSchedules.getString(j);
                // Empty schedule strings are skipped, so allowedSchedules holds only non-empty
                // entries.
                if(!allowedSchedules.equals(""))
                    filtro.allowedSchedules.add(allowedSchedules);
            }

            filtrosTarefasKeys.add(filtro);
            VirtualGymCalendarActivity.filtrosTarefasKeys.add(filtro);

            filtroTarefas.put(id, true);

            // Copies the duration array into a list of Integer for the TipoTarefa constructor. An
            // empty array gives an empty list.
            JSONArray duracoes = objV.getJSONArray("duracoes");
            ArrayList<Integer> arrayDuracoes = new ArrayList<>();
            for(int j=0; j<duracoes.length(); j++){
                arrayDuracoes.add(duracoes.getInt(j));
            }

            // Generate all allow tasks type list for other purposes
            VirtualGymTaskEditorActivity.TipoTarefa tipoTarefa = new VirtualGymTaskEditorActivity.TipoTarefa(id, desc,
                    objV.getInt("showDateTime"),
                    filtro.addTask,
                    filtro.editTaskHour,
                    filtro.editTaskEmp,
                    filtro.cancelTask,
                    arrayDuracoes,
                    objV.getString("color"),
                    filtro.allowedSchedules,
                    filtro.hasTaskSpaceConfig,
                    filtro.podeAlternar,
                    filtro.isWorkflowTask,
                    filtro.hasSubTasks,
                    filtro.isRepeatable);

            VirtualGymTaskEditorActivity.todosTiposTarefas.add(tipoTarefa);

            // Only podeCriar values 1 and 2 count as creatable. The counter is never decreased in
            // this class, and onCreateOptionsMenu only compares it with zero.
            if(filtro.addTask == 1 || filtro.addTask == 2){
                nTasksToCreate++;
            }

            VirtualGymTaskEditorActivity.todosTiposTarefasDescs.add(desc);
        }
        // Again Create Menu
        if(getActivity() != null)
            getActivity().invalidateOptionsMenu();
    }

    /*
    * EMPLOYEE FILTERS
    * */
    private void getCargoFilter(JSONObject obj) throws JSONException {
        filtrosCargosKeys = new ArrayList<>();
        filtroCargos = new HashMap<>();
        cargosId = new HashMap<>();
        JSONArray objCargos = obj.getJSONArray("relacaoFiltrosCodCargo");
        for (int i = 0; i < objCargos.length(); i++) {
            JSONObject objV = objCargos.getJSONObject(i);
            Integer id = objV.getInt("cod_cargo");
            String desc = objV.getString("descricao");

            if(id.equals(Integer.parseInt(prefs.getString("cod_cargo","")))){
                if(objV.has("defaultFilter"))
                    defaultFilter = objV.getInt("defaultFilter");
            }

            filtrosCargosKeys.add(new Filtro(id, desc, true));
            filtroCargos.put(id, true);
            cargosId.put(desc, id);
        }
    }

    /**
     * Rebuilds the confirmation-status filters, all of them active.
     */
    private void getConfirmFilter(JSONObject obj) throws JSONException {
        filtrosConfirmKeys = new ArrayList<>();
        filtroConfirm = new HashMap<>();
        JSONArray objCargos = obj.getJSONArray("relacaoFiltrosStatusConfirmacao");
        for (int i = 0; i < objCargos.length(); i++) {
            JSONObject objV = objCargos.getJSONObject(i);
            Integer id = objV.getInt("idStatusConfirmacao");
            String desc = objV.getString("descricao");
            filtrosConfirmKeys.add(new Filtro(id, desc, true));
            filtroConfirm.put(id, true);
        }
    }

    /**
     * Employee filters are keyed by numFuncionario, and funcIdToNum records which id_funcionario
     * belongs to each one.
     */
    private void getFuncFilter(JSONObject obj) throws JSONException {
        filtrosFuncKeys = new ArrayList<>();
        filtroFunc = new HashMap<>();
        funcIdToNum = new HashMap<>();
        JSONArray objFunc = obj.getJSONArray("relacaoFiltrosFuncionarios");
        for (int i = 0; i < objFunc.length(); i++) {
            JSONObject objV = objFunc.getJSONObject(i);
            Integer id = objV.getInt("numFuncionario");
            Integer idFuncionario = objV.getInt("id_funcionario");
            String desc = objV.getString("nickname") + " - " + id;
            filtrosFuncKeys.add(new Filtro(id, desc, true));
            filtroFunc.put(id, true);
            funcIdToNum.put(idFuncionario, id);
        }
    }

    private String dateFilter = "";
    private Integer dateFilterType = 3;
    private ImageView imageViewFilterList;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_virtual_gym_list_tasks_new,container, false);
        progressDialog = new ProgressBuilder(getActivity(),getString(R.string.VirtualGymTaskEditorActivity_21));

        adapter = null;
        page = null;
        pageOffset = null;
        pageSize = 25;
        totalPages = 1;
        totalTasks = 1;
        items = null;

        importarAssets(rootView);
        setHasOptionsMenu(true);
        ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.VirtualGymListTasksActivity_1));

        // Set nickname
        prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        nickname = prefs.getString("nickname","");

        // The flag is set before the text is cleared because setText fires afterTextChanged at
        // once. That watcher then runs filter() immediately instead of starting the delay.
        imageViewCancelSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statusSearchCanceled = true;
                inputSearch.setText("");
                hideKeyboard();
            }
        });

        ImageView imageViewChangeSearchType = (ImageView) rootView.findViewById(R.id.imageViewChangeSearchType);
        imageViewChangeSearchType.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Lets the user pick what the search box matches. typeFilter becomes 0 for name or
                // number, 1 for email or 2 for phone, and buildJsonFilter reads it on the next
                // search.
                final Dialog dialog = new Dialog(getActivity(),R.style.full_screen_dialog_2);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.change_filter_type);

                TextView textViewNameOrNum = (TextView) dialog.findViewById(R.id.textViewNameOrNum);
                TextView textViewEmail = (TextView) dialog.findViewById(R.id.textViewEmail);
                TextView textViewPhone = (TextView) dialog.findViewById(R.id.textViewPhone);

                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(v.getId() == R.id.textViewNameOrNum){
                            typeFilter = 0;
                            inputSearch.setHint(R.string.search_label_n_or_name);
                        }else if(v.getId() == R.id.textViewEmail){
                            typeFilter = 1;
                            inputSearch.setHint(R.string.search_label_email);
                        }else if(v.getId() == R.id.textViewPhone) {
                            typeFilter = 2;
                            inputSearch.setHint(R.string.search_label_phone);
                        }
                        dialog.dismiss();
                    }
                };

                textViewNameOrNum.setOnClickListener(listener);
                textViewEmail.setOnClickListener(listener);
                textViewPhone.setOnClickListener(listener);

                dialog.show();
            }
        });

        inputSearch.setHint(R.string.search_label_n_or_name);

        /*
        * FILTERS
        * */
        getAllMobileFilters();

        return rootView;
    }

    /**
     * Registered on MainActivity.ms in onResume. When the observable reports a String, the list is
     * emptied and the filter definitions and tasks are loaded again. Any other argument is only
     * logged.
     */
    public class NameObserver implements Observer
    {
        private String name = null;

        @Override
        public void update(Observable ms, Object arg)
        {

            if(getActivity()!= null){
                if (arg instanceof String) {
                    this.name = (String) arg;
                    System.out.println("NameObserver: Name changed to " + this.name);
                    listViewTasks.setAdapter(null);
                    adapter = null;
                    page = null;
                    items = null;
                    usedJsonFilter = null;
                    getAllMobileFilters();
                }
                else{
                    System.out.println("NameObserver: Some other change to subject!");
                }

            }
        }
    }

    private final NameObserver nameObserver = new NameObserver();

    @Override
    public void onResume() {
        super.onResume();
        MainActivity mA = (MainActivity) getActivity();
        mA.ms.addObserver(nameObserver);
    }

    @Override
    public void onPause() {
        MainActivity mA = (MainActivity) getActivity();
        if (mA != null)
            mA.ms.deleteObserver(nameObserver);
        super.onPause();
    }

    /*
    * FILTERS
    * */

    public JSONObject usedJsonFilter = null;
    /**
     * Id of the saved filter behind the current list, or 0 when the list comes from ad-hoc filters
     * or search. It drives the filter icon style and the pinned-chip highlight.
     */
    Integer lastCalledFilter = 0;

    /**
     * Returns one of two shapes. With no saved filter, it builds {clientFilters, filters:
     * {tableName: [ids], otherFilter: [...]}} from the active filter types and the search box.
     * With a saved filter, it returns only {idFiltros: id}. getAllTasks then adds the paging and
     * user fields to whichever object it gets.
     */
    public JSONObject buildJsonFilter(Integer selectedFilter) throws JSONException {

        JSONObject jsonFilter = new JSONObject();
        JSONObject filters = new JSONObject();

        if(selectedFilter == null) { // No saved filter selected, build it from the active filters
            /*
             * BUILD FILTERS
             * */
            // Other Filter
            JSONArray otherFilter = new JSONArray();
            if(allFilters != null){
                for(TipoFiltros tipoFiltro: allFilters) {

                    // Only active filter types are sent. A table filter sends the ids of its
                    // active options, or an empty array when none are active.
                    if(tipoFiltro.active) {

                        if(tipoFiltro.tableName.equals("null")){
                            // A free-valued filter is skipped while its filterResult is empty.
                            if(!tipoFiltro.filterResult.equals("")) {
                                JSONObject fkFilterType = new JSONObject();
                                fkFilterType.put("fk_idTiposFiltro", tipoFiltro.idTiposFiltro);
                                fkFilterType.put("valor", tipoFiltro.filterResult);
                                fkFilterType.put("descricao", tipoFiltro.descricao);
                                fkFilterType.put("widgetTypeTag", tipoFiltro.widgetTypeTag);
                                otherFilter.put(fkFilterType);
                            }
                        }else{
                            JSONArray tableNameFilter = new JSONArray();
                            if(dynamicFilterKeys.containsKey(tipoFiltro.tableName))
                                for (Filtro filtro : dynamicFilterKeys.get(tipoFiltro.tableName)) {
                                    if(filtro.active)
                                        tableNameFilter.put(filtro.id);
                                }
                            filters.put(tipoFiltro.tableName, tableNameFilter);
                        }
                    }
                }
            }

            /*
             * SEARCH FILTERS capture fields
             * */
            searchTerm = inputSearch.getText().toString();

            /*
             * CREATE JSONFILTERS
             * */
            JSONObject clientFilter = new JSONObject();

            if(!searchTerm.equals("")){

                // A numeric term is sent as-is, as numSocio in name mode or as phoneFilter in
                // phone mode. Any other term has its accents stripped and is turned into a pattern
                // of lookaheads. Example: "ana silva" gives ^(?=.*ANA)(?=.*SILVA).*$, which needs
                // both words in any order. Two spaces in a row give an empty lookahead that
                // matches anything.
                if(CustomListViewTasksAdapter.isValidInteger(searchTerm) && typeFilter == 0){
                    clientFilter.put("numSocio", searchTerm);
                }else if(CustomListViewTasksAdapter.isValidInteger(searchTerm) && typeFilter == 2){
                    clientFilter.put("phoneFilter", searchTerm);
                }else{
                    searchTerm = StringUtils.stripAccents(searchTerm);
                    String[] words = searchTerm.toUpperCase().split(" ");
                    StringBuilder sb = new StringBuilder();
                    sb.append("^");
                    for (String s : words) {
                        sb.append("(?=.*" + VirtualGymListUsersActivity.escapeRegex(s) + ")");
                    }
                    sb.append(".*" + "$");

                    if(typeFilter == 1)
                        clientFilter.put("emailFilter", sb.toString());
                    else if(typeFilter == 2)
                        clientFilter.put("phoneFilter", sb.toString());
                    else
                        clientFilter.put("nameFilter", sb.toString());
                }
            }

            jsonFilter.put("clientFilters", clientFilter);
            filters.put("otherFilter", otherFilter);
            jsonFilter.put("filters", filters);

            return jsonFilter;

        }else{ // A saved filter is selected
            // A saved filter ignores the search text and all the individually selected filters.
            filters.put("idFiltros", selectedFilter);
            return filters;
        }
    }

    /**
     * Set at the start of getAllTasks and cleared in both response handlers. The scroll listener
     * also checks it, so only one task request runs at a time.
     */
    boolean isLoadingMoreItems = false;

    /**
     * reload true fetches every page shown so far from offset 0 and replaces items. reload false
     * fetches the next page and appends it, or fetches page 1 when page is null. A non-null
     * selectedFilter runs that saved filter, unless usedJsonFilter is already cached.
     */
    public void getAllTasks(final Boolean reload, Integer selectedFilter ) {

        // Ignore new requests while one is still loading
        if(isLoadingMoreItems)
            return;
        isLoadingMoreItems = true;

        // Reset last called fitler
        if(reload || page == null || items == null) {
            if (selectedFilter != null)
                lastCalledFilter = selectedFilter;
            else
                lastCalledFilter = 0;
        }

        updatePinnedFilters();

        // Reset all other filters!
        if(selectedFilter != null)
            for(TipoFiltros f : allFilters)
                f.active = false;

        // The padding is captured before any change, so both handlers can restore the bottom
        // padding after the 40 dp used for the loading bar.
        final int paddingLeft=listViewTasks.getPaddingLeft();
        final int paddingRight=listViewTasks.getPaddingRight();

        // When a page is appended to an existing list, only the small bottom bar is shown and the
        // list is disabled. A fresh load or reload shows the blocking progress dialog instead.
        if(!reload && items!= null) {
            // Show the ProgressBar
            progressBarAddMoreItems.setVisibility(View.VISIBLE);
            listViewTasks.setEnabled(false);
            if (getContext() != null) {
                listViewTasks.setPadding(paddingLeft, 0, paddingRight, LayoutUtilities.dp2px(getContext(), 40));
            }
        }else{
            if (progressDialog != null)
                progressDialog.showProgressDialog();
        }

        // Rebuilt before every request. After the response they hold only the latest reply's
        // areas, task types and responsible names, with the "all" labels first.
        managerAreas = new HashMap<>();
        setTiposDeTarefa = new LinkedHashSet<>();
        if (getActivity() != null)
            setTiposDeTarefa.add(getString(R.string.VirtualGymListTasksActivity_5));
        else
            setTiposDeTarefa.add("Todos os tipos de tarefas");

        setResponsaveis = new LinkedHashSet<>();
        if (getActivity() != null)
            setResponsaveis.add(getString(R.string.VirtualGymListTasksActivity_6));
        else
            setResponsaveis.add("Todos os Profissionais");

        // Create JSON OBJECT
        JSONObject jsonFilter = new JSONObject();

        try {

            // The cached body is reused, and the paging and user fields below are written onto
            // that same object each time. Callers that change the filter set usedJsonFilter to
            // null first, so that it gets rebuilt.
            if(usedJsonFilter != null){
                jsonFilter = usedJsonFilter;
            }else{
                jsonFilter = buildJsonFilter(selectedFilter);
                usedJsonFilter = jsonFilter;
            }

            /*
             * PAGE FILTERS
             * */
            JSONObject pageFilters = new JSONObject();
            /*
             * ORDER FILTERS
             * */
            JSONArray orderFiltersArray = new JSONArray();
            // Three sort keys are sent in order: date, then hour, then task id. The sortBy codes
            // are passed through unchanged.
            JSONObject orderFiltersDateObj = new JSONObject();
            orderFiltersDateObj.put("key", "data_tarefa");
            orderFiltersDateObj.put("sortBy", "1");
            orderFiltersArray.put(orderFiltersDateObj);

            JSONObject orderFiltersHourObj = new JSONObject();
            orderFiltersHourObj.put("key", "hora_tarefa");
            orderFiltersHourObj.put("sortBy", "1");
            orderFiltersArray.put(orderFiltersHourObj);

            JSONObject orderFiltersTaskIDObj = new JSONObject();
            orderFiltersTaskIDObj.put("key", "idTarefas");
            orderFiltersTaskIDObj.put("sortBy", "2");
            orderFiltersArray.put(orderFiltersTaskIDObj);

            pageFilters.put("order", orderFiltersArray);

            // Example: after three pages with pageSize 25, a reload asks for offset 0 and size 75.
            // page stays 3, so paging goes on from page 4.
            if(reload){
                if(page == null)
                    page = 1;

                // Request every task already shown, from the start
                int total = pageSize * page;
                pageFilters.put("pageOffset", 0);
                pageFilters.put("pageSize", total);

            }else{
                // Increase the page value, to retrieve a list with different info
                if(page == null) {
                    page = 1;
                }else {
                    page++;
                }

                pageOffset = (page -1) * pageSize;
                pageFilters.put("pageOffset", pageOffset);
                pageFilters.put("pageSize", pageSize);
            }

            jsonFilter.put("pageFilters", pageFilters);
            jsonFilter.put("fk_idGinasio", prefs.getString(prefs.getString("ginasioActual",""),""));
            jsonFilter.put("numFuncionario", prefs.getString("numFuncionario",""));

            jsonFilter.put("reloadActiveEmployees", 0);
            jsonFilter.put("role", prefs.getString("cod_cargo",""));
            jsonFilter.put("isMobile", 1);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(getActivity() == null)
            return;

        // The whole filter object is sent as a UTF-8 JSON body.
        StringEntity entity = new StringEntity(jsonFilter.toString(), "UTF-8");

        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE)
                .getString("accessToken", "accessToken");

        // Post as json since the body is a json object
        RestClient.postJson(getContext(),Constants.BASE_URL, "apiTasks.php?method=getTasksByPage", entity,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                        String res = "";
                        try {
                            res = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        // A new list is started on a reload or when no list exists yet. Otherwise
                        // the new rows are appended to the current items.
                        if (reload || items == null)
                            items = new ArrayList<>();

                        try {

                            JSONObject getTasksByPageCounts = new JSONObject(res).getJSONObject("getTasksByPageCounts");
                            totalTasks = getTasksByPageCounts.getInt("totalTasks");

                            // Rounds up to whole pages of 25. Example: 51 tasks gives 51 / 25 = 2,
                            // and the remainder 1 adds one more, so 3 pages.
                            totalPages = totalTasks / 25;
                            if (totalTasks % 25 > 0)
                                totalPages++;

                            JSONArray objtarefas = new JSONObject(res).getJSONArray("getTasksByPage");

                            for (int i = 0; i < objtarefas.length(); i++) {

                                JSONObject objV = objtarefas.getJSONObject(i);

                                String photoURL = "";
                                // The photo path is built only when nome is not "Protegido".
                                // Otherwise the image string stays empty.
                                if(!objV.getString("nome").equals("Protegido"))
                                    photoURL = "https://cdn.example/images/club/users/"+objV.getString("fk_numSocio")+".jpg";

                                String cargo = "";
                                // Looks up the role description from the row's fk_cod_cargo among
                                // the loaded role filters. When no role matches, cargo stays
                                // empty.
                                for(Filtro filter : filtrosCargosKeys){
                                    if(filter.id == objV.getInt("fk_cod_cargo")){
                                        cargo = filter.desc;
                                        break;
                                    }
                                }

                                // codigoTarefaExiste is always "0" and codigo always empty for
                                // rows built here.
                                ListViewItem item = new
                                        ListViewItem(photoURL,
                                        objV.getString("data_tarefa"),
                                        objV.getInt("daysToTask"),
                                        objV.getString("logObservacoes"),
                                        objV.getString("descricaoTipoTarefa"),
                                        objV.getInt("fk_idTipoTarefa"),
                                        objV.getInt("fk_idStatusTarefa"),
                                        objV.getString("statusTarefa"),
                                        objV.getInt("fk_numSocio"),
                                        objV.getString("Responsavel"),
                                        objV.getString("Atribuidor"),
                                        objV.getString("hora_tarefa"),
                                        objV.getString("nome"),
                                        objV.getString("numeroTelemovel"),
                                        objV.getString("idTarefas"),
                                        "0",
                                        objV.getString("temPt"),
                                        objV.getString("temDataHora"),
                                        "",
                                        objV.getString("finalizarMobile"),
                                        objV.getString("numFuncionarioResponsavel"),
                                        cargo,
                                        objV.getInt("fk_idStatusConfirmacao"),
                                        objV.getInt("idLembretesTarefas"),
                                        objV.getString("dataLembrete"),
                                        objV.getInt("archived"),
                                        objV.getString("dataFimTarefa"),
                                        objV.getInt("fk_idAreaResponsavel"),
                                        objV.getInt("fk_idGinasio"),
                                        objV.getString("tipoSocio"),
                                        objV.getInt("fk_idStatusGlobalTarefas"),
                                        objV.getString("statusGlobalTarefa"),
                                        objV.getString("corStatusGlobalTarefa"),
                                        objV.getInt("fk_idStatusTarefa"),
                                        objV.getString("corStatusTarefa"));

                                // If it has the podeNotifcar attribute
                                if(objV.has("podeNotificar"))
                                    item.podeNotificar = objV.getInt("podeNotificar");
                                if(objV.has("podeConfirmarPresenca"))
                                    item.podeConfirmarPresenca = objV.getInt("podeConfirmarPresenca");

                                // Task Status Confirmation table
                                if(objV.has("descStatusConfirmacao"))
                                    item.descStatusConfirmacao = objV.getString("descStatusConfirmacao");

                                if(objV.has("corStatusConfirmacao"))
                                    item.corStatusConfirmacao = objV.getString("corStatusConfirmacao");

                                // Clients Status
                                if(objV.has("fk_idStatusClientes"))
                                    item.fk_idStatusClientes = objV.getInt("fk_idStatusClientes");

                                if(objV.has("descStatusCliente"))
                                    item.descStatusCliente = objV.getString("descStatusCliente");

                                if(objV.has("corStatusCliente"))
                                    item.corStatusCliente = objV.getString("corStatusCliente");

                                /* Only set for recurrent tasks, the server sends "null" otherwise */
                                if(objV.has("idOpcoesTarefaRepetitiva") && !objV.getString("idOpcoesTarefaRepetitiva").equals("null"))
                                    item.idOpcoesTarefaRepetitiva = objV.getInt("idOpcoesTarefaRepetitiva");

                                item.email = objV.getString("email");
                                item.hasApp = objV.getString("hasApp");

                                // A row is kept only when its task type is among the loaded
                                // task-type filters. Example: 25 rows with 2 of unknown type add
                                // 23 items, while totalTasks still counts all 25. The two sets
                                // below are filled from every row.
                                Filtro cachedFilter = null;
                                for (Filtro filtro : filtrosTarefasKeys) {
                                    if (filtro.id == objV.getInt("fk_idTipoTarefa")) {
                                        cachedFilter = filtro;
                                        break;
                                    }
                                }

                                if (cachedFilter != null) {
                                    item.filtro = cachedFilter;
                                    items.add(item);
                                }

                                setResponsaveis.add(objV.getString("Responsavel"));
                                setTiposDeTarefa.add(objV.getString("descricaoTipoTarefa"));
                            }

                            // Save the manager areas
                            if(new JSONObject(res).has("managerAreas"))  {
                                JSONArray managerAreasJson = new JSONObject(res).getJSONArray("managerAreas");
                                for (int i = 0; i < managerAreasJson.length(); i++) {

                                    JSONObject objV = managerAreasJson.getJSONObject(i);

                                    managerAreas.put(objV.getInt("idAreaResponsavel"),
                                            new Filtro(
                                                    objV.getInt("idAreaResponsavel"),
                                                    objV.getString("descricao"),
                                                    true));
                                }
                            }

                            // Pre-Select the filters
                            if(new JSONObject(res).has("filterDetails")) {
                                // Restores which filter options were active, so the dialogs
                                // reflect the saved filter the server applied.
                                displayChoosenFitler( new JSONObject(res).getJSONObject("filterDetails"));
                            }

                            setTitle(selectedFilter,totalTasks);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Runs even when parsing failed partway, so whatever rows were read still
                        // reach the list.
                        if (getActivity()!= null)
                            addAdapterToListView(items);

                        // Dismiss Dialog
                        if( getActivity()!= null && !getActivity().isFinishing()) {
                            if (progressDialog != null)
                                progressDialog.dismissProgressDialog();
                        }

                        progressBarAddMoreItems.setVisibility(View.GONE);
                        listViewTasks.setEnabled(true);
                        listViewTasks.setPadding(paddingLeft, 0, paddingRight, 0);
                        // The flag is cleared last, after the list is enabled again, so the scroll
                        // listener can request the next page.
                        isLoadingMoreItems = false;
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                        // Dismiss Dialog
                        progressDialog.dismissProgressDialog();
                        isLoadingMoreItems = false;

                        progressBarAddMoreItems.setVisibility(View.GONE);
                        listViewTasks.setEnabled(true);
                        listViewTasks.setPadding(paddingLeft, 0, paddingRight, 0);

                        if (getActivity() != null) {
                            String message = getString(R.string.no_comunication_message);
                            String title = getString(R.string.no_comunication);
                            showAlertDialogMessage(title, message);
                        }
                    }
                });
    }

    /**
     * allPinnedView and allPinned are parallel by index and rebuilt by setPinnedFilters. firstView
     * is assigned only while it is null, so it keeps the first chip ever created and serves as the
     * scroll origin.
     */
    ArrayList<View> allPinnedView = new ArrayList<View>();
    ArrayList<TextView> allPinned = new ArrayList<TextView>();
    View firstView = null;

    /**
     * The filter icon turns dark while a saved filter is in use. Each chip's Integer tag, its
     * saved-filter id, is compared with lastCalledFilter, and a null lastCalledFilter highlights
     * no chip.
     */
    private void updatePinnedFilters(){

        if(lastCalledFilter != null && !lastCalledFilter.equals(0)) {
            imageViewFilterList.setBackgroundResource(R.drawable.circle_dark_grey);
            imageViewFilterList.setImageResource(R.drawable.filtros_branco);
        }else {
            imageViewFilterList.setBackgroundResource(R.drawable.circle_white);
            imageViewFilterList.setImageResource(R.drawable.filtros_selec_18);
        }

        for(int index=0; index<allPinned.size();index++){

            TextView pinned = allPinned.get(index);
            boolean selectedTag = ((Integer) pinned.getTag()).equals(lastCalledFilter);
            pinned.setBackgroundResource(selectedTag ? R.drawable.rounded_edittext_filter_gymcolor_selected : R.drawable.rounded_edittext_filter_gymcolor_not_selected);
        }
    }

    /**
     * Always shows the same title and the task count. The filter argument is not read.
     */
    private void setTitle(Integer filter, int totalTasks){
        if(getActivity() != null) {
            textViewTypeHistory.setText(getString(R.string.VirtualGymListTasksActivity_1));
            textViewTypeHistory2.setText(String.valueOf(totalTasks));
        }
    }

    /**
     * For each filter type whose tableName is a key in filterDetails, the type is activated and
     * exactly its listed options are marked active. The value may be an array or a single int, and
     * 0 means none. Other types are matched by fk_idTiposFiltro in otherFilter, and their valor is
     * restored. Example: {"relacaoFiltrosCodCargo":[3,5]} activates options 3 and 5 and
     * deactivates the rest.
     */
    public void displayChoosenFitler(JSONObject filterDetails) {
        try {
            /*
             * BUILD FILTERS
             * */
            for (TipoFiltros tipoFiltro : allFilters) {

                if(filterDetails.has(tipoFiltro.tableName)){

                    tipoFiltro.active=true;

                    ArrayList<Integer> filterArray = new ArrayList<>();

                    try {
                        JSONArray tableFilterArray = filterDetails.getJSONArray(tipoFiltro.tableName);
                        for (int i = 0; i < tableFilterArray.length(); i++) {
                            filterArray.add(tableFilterArray.getInt(i));
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();

                        try {
                            Integer value = filterDetails.getInt(tipoFiltro.tableName);
                            if(value != 0)
                                filterArray.add(value);
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }
                    }

                    // Distinguish which filter must me selected
                    List<Filtro> selectedFilter = dynamicFilterKeys.get(tipoFiltro.tableName);

                    if (selectedFilter != null)
                        for (Filtro filtro : selectedFilter) {
                            filtro.active = filterArray.contains(filtro.id) ? true : false;
                            // dynamicFilter is updated together with the Filtro objects because
                            // DinamicFilterDialog receives both.
                            dynamicFilter.get(tipoFiltro.tableName).put(filtro.id, filtro.active);
                        }

                }else{ // check for otherfilters

                    if(filterDetails.has("otherFilter")) {

                        JSONArray objOtherFilter = filterDetails.getJSONArray("otherFilter");
                        for (int i = 0; i < objOtherFilter.length(); i++) {

                            JSONObject objV = objOtherFilter.getJSONObject(i);

                            if(tipoFiltro.idTiposFiltro == objV.getInt("fk_idTiposFiltro")){
                                tipoFiltro.active = true;
                                tipoFiltro.filterResult = objV.getString("valor");
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Fills the saved-filter dialog. The predefined filter and up to three often-used filters go
     * in the top section, and the rest go below. Usage counts come from the "filterIdUsage_" + id
     * preferences, which go up each time a filter is picked.
     */
    private void setFilterDialogLayout(final Dialog dialog){

        RelativeLayout relativeLayoutAdvancedSearch = (RelativeLayout) dialog.findViewById(R.id.relativeLayoutAdvancedSearch);
        TextView textViewAdvancedSearch = (TextView) dialog.findViewById(R.id.textViewAdvancedSearch);

        relativeLayoutAdvancedSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new DinamicFilterDialog(confirmInterface, getActivity(), dynamicFilterKeys, dynamicFilter, allFilters).showFilterDialog();
                dialog.dismiss();
            }
        });

        Integer valueFilter1 = 0,valueFilter2 = 0, valueFilter3 = 0;
        // A filter needs more than 5 uses to take a slot. Each id goes to the first slot whose
        // count it beats and replaces that slot's holder. Example: counts A=10, B=7, C=12 in that
        // order put C in slot 1 and B in slot 2, and A holds none.
        int countFilter1 = 5, countFilter2 = 5, countFilter3 = 5;

        for (int a = 0; a < customFilterID.size(); a++) {

            int it = customFilterID.get(a);
            String filterIdUsage = "filterIdUsage_" + it;
            int contFilter = prefs.getInt(filterIdUsage, 0);

            if (contFilter > countFilter1) {
                valueFilter1 = it;
                countFilter1 = contFilter;
            } else if (contFilter > countFilter2) {
                valueFilter2 = it;
                countFilter2 = contFilter;
            } else if (contFilter > countFilter3) {
                valueFilter3 = it;
                countFilter3 = contFilter;
            }

        }

        ArrayList<Integer> topFilters = new ArrayList<>();
        // Add Search Filters
        if (valueFilter1 > 0)
            topFilters.add(valueFilter1);

        if (valueFilter2 > 0)
            topFilters.add(valueFilter2);

        if (valueFilter3 > 0)
            topFilters.add(valueFilter3);

        // Empty slots are filled from the start of the list. With zero or one slot taken, the
        // first two ids are added, and with two taken, the first id is added. An id may appear
        // twice, which only matters for the contains check below.
        if (topFilters.size() <= 1) {
            if (customFilterID.size() > 0)
                topFilters.add(customFilterID.get(0));

            if (customFilterID.size() > 1)
                topFilters.add(customFilterID.get(1));
        }else if (topFilters.size() == 2) {
            if (customFilterID.size() > 0)
                topFilters.add(customFilterID.get(0));
        }

        // A one-element array so the listeners can record which star icon was last marked. It
        // starts as null, and the dialog is rebuilt after each change anyway.
        final ImageView[] selectedPredefined = {null};

        LinearLayout linearLayoutMostUsedFilters = (LinearLayout) dialog.findViewById(R.id.linearLayoutMostUsedFilters);
        ArrayList<View> topFilterViews = new ArrayList<View>();

        LinearLayout linearLayoutOtherFilters = (LinearLayout) dialog.findViewById(R.id.linearLayoutOtherFilters);
        // Add views
        linearLayoutMostUsedFilters.removeAllViews();
        linearLayoutOtherFilters.removeAllViews();

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        // Add Most Useful Filters
        View predefinedView = null;
        for (int a = 0; a < customFilterDescs.size(); a++) {

            final int id = customFilterID.get(a);
            String desc = customFilterDescs.get(a);

            final View rowView = layoutInflater.inflate(R.layout.filter_intermitiated_layout_row, null);

            TextView textView = (TextView) rowView.findViewById(R.id.textView);
            textView.setText(desc);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The order matters. Clearing the text fires the watcher, which queues a
                    // debounced search, and forceSearch(false) then cancels that queued search.
                    // The usage count is bumped and the cache dropped, and the saved filter
                    // reloads from page 1.
                    inputSearch.setText("");
                    forceSearch(false);

                    String filterIdUsage = "filterIdUsage_" + id;
                    int cont = prefs.getInt(filterIdUsage, 0);

                    cont++;
                    prefs.edit().putInt(filterIdUsage, cont).apply();

                    usedJsonFilter = null;
                    getAllTasks(true, id);

                    dialog.dismiss();
                    // scroll

                    scrollToAPinnedFilter();
                }
            });

            final ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView);
            Set<String> pinnedFilter = prefs.getStringSet("pinnedFiltersTasks",new HashSet<String>());

            // The pin icon looks pinned when the id is in the stored set or is the predefined
            // filter.
            if (!pinnedFilter.contains(String.valueOf(id)) && !Integer.valueOf(id).equals(predefined))
                imageView.setImageResource(R.drawable.afixar);
            else
                imageView.setImageResource(R.drawable.afixado);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The predefined filter is always shown first in the strip, so unpinning it is
                    // refused with a warning.
                    if(Integer.valueOf(id).equals(predefined)){
                        showAlertDialogMessage(getString(R.string.warning),getString(R.string.pinned_warning) );
                        return;
                    }

                    // Work on a copy, the set returned by the preferences must not be modified
                    Set<String> pinnedFilters = new HashSet<String>(prefs.getStringSet("pinnedFiltersTasks",new HashSet<String>()));

                    if (pinnedFilters.contains(String.valueOf(id))){
                        pinnedFilters.remove(String.valueOf(id));
                        imageView.setImageResource(R.drawable.afixar);
                    }else{
                        // The new set is stored, and the strip is rebuilt at once so the chip
                        // appears or disappears.
                        pinnedFilters.add(String.valueOf(id));
                        imageView.setImageResource(R.drawable.afixado);
                    }

                    prefs.edit().putStringSet("pinnedFiltersTasks", pinnedFilters).apply();
                    setPinnedFilters();
                }
            });

            final ImageView imageViewPredefined = (ImageView) rowView.findViewById(R.id.imageViewPredefined);

            // Mark the predefined filter
            imageViewPredefined.setImageResource(Integer.valueOf(id).equals(predefined) ? R.drawable.aval_quest_white : R.drawable.aval_quest_empty_white);

            imageViewPredefined.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Makes this id the predefined filter and stores it on the server through
                    // LayoutUtilities. Then the strip and this same dialog are rebuilt, so the row
                    // moves to the top section.
                    if (!Integer.valueOf(id).equals(predefined)) {

                        if (selectedPredefined[0] != null)
                            selectedPredefined[0].setImageResource(R.drawable.aval_quest_empty_white);

                        imageViewPredefined.setImageResource(R.drawable.aval_quest_white);
                        selectedPredefined[0] = imageViewPredefined;
                        predefined = id;

                        try {
                            LayoutUtilities.setPredefinedFilter(getContext(), 1, id, prefs.getString("numFuncionario", ""));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        setPinnedFilters();

                        setFilterDialogLayout(dialog);

                    } else
                        showAlertDialogMessage(getString(R.string.warning),getString(R.string.predefined_warning) );
                }
            });

            // Row placement: the predefined row first, then the often-used rows in list order, and
            // all other rows in the lower section.
            if (Integer.valueOf(id).equals(predefined)) {
                predefinedView = rowView;
            }else if (topFilters.contains(id))
                topFilterViews.add(rowView);
            else
                linearLayoutOtherFilters.addView(rowView);

        }

        if (predefinedView != null) {
            linearLayoutMostUsedFilters.addView(predefinedView);
        }
        for (View warningView : topFilterViews){
            linearLayoutMostUsedFilters.addView(warningView);
        }
    }

    /**
     * Opens the saved-filter list as a full-screen dialog. The close label closes it.
     */
    private void showAllFilters() {

        final Dialog dialog = new Dialog(getActivity(),R.style.full_screen_dialog_2);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.filter_intermitiated_layout);

        setFilterDialogLayout(dialog);

        TextView textViewClose = (TextView) dialog.findViewById(R.id.textViewClose);
        textViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private ProgressBar progressBarAddMoreItems;

    /**
     * The two views looked up on rootView and the rest looked up on v are the same tree, because
     * onCreateView passes rootView. The filter status fields are given their starting values here.
     */
    public void importarAssets(View v) {

        // Set No Data Layout
        relativeLayoutNoData = (RelativeLayout)  rootView.findViewById(R.id.relativeLayoutNoData);
        imageViewCancelSearch = (ImageView) rootView.findViewById(R.id.imageViewCancelSearch);

        textViewTypeHistory = (TextView) v.findViewById(R.id.textViewTypeHistory);
        textViewTypeHistory2 = (TextView) v.findViewById(R.id.textViewTypeHistory2);
        textViewClose = (TextView) v.findViewById(R.id.textViewClose);

        imageViewFilterList = (ImageView) v.findViewById(R.id.imageViewFilterList);
        linearLayoutPinned = (LinearLayout) v.findViewById(R.id.linearLayoutPinned);
        horizontalScrollViewPinned = (HorizontalScrollView) v.findViewById(R.id.horizontalScrollViewPinned);

        imageViewFilterList.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // While a saved filter is in use, the saved-filter list opens first. Otherwise the
                // dynamic filter dialog opens directly.
                if(lastCalledFilter != null && !lastCalledFilter.equals(0))
                    showAllFilters();
                else
                    new DinamicFilterDialog(confirmInterface, getActivity(), dynamicFilterKeys, dynamicFilter, allFilters).showFilterDialog();
            }
        });

        inputSearch = (EditText) v.findViewById(R.id.inputSearch);
        listViewTasks = (ListView) v.findViewById(R.id.listTasksListView);
        relativeLayoutSearch = (RelativeLayout) v.findViewById(R.id.relativeLayoutSearch);
        relativeLayoutScrollViewPinned = (RelativeLayout) v.findViewById(R.id.relativeLayoutScrollViewPinned);

        relativeLayoutSearch.setVisibility(View.GONE);

        progressBarAddMoreItems = (ProgressBar) v.findViewById(R.id.progressBarAddMoreItems);
        progressBarAddMoreItems.setVisibility(View.GONE);

        /*
        * Filter Status
        * */
        dataBeenSelected = -1;
        selectData = false;
        selectAllDisp = false;
        selectAllTarefas = true;
        selectAllCargos = true;
        selectAllConfirm = true;
        selectAllFunc = true;
        filtroArquivadas = false;
        filtroNaoArquivadas = true;

        textViewClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                relativeLayoutSearch.setVisibility(View.GONE);
                relativeLayoutScrollViewPinned.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Rebuilds the chip strip: the predefined filter first, then the pinned filters in list order.
     * On first use, the first two saved filters are pinned and stored. If the fragment is
     * detached, it returns after emptying the chip lists.
     */
    private void setPinnedFilters(){

        allPinned = new ArrayList<TextView>();
        allPinnedView = new ArrayList<View>();

        LayoutInflater layoutInflater = null;
        if(getActivity() == null)
            return;
        else
            layoutInflater = LayoutInflater.from(getActivity());


        Set<String> pinnedFilter;
        if(!prefs.contains("pinnedFiltersTasks")){
            // By default pin the first two filters
            pinnedFilter = new HashSet<>();
            for(int index=0; index<customFilterID.size(); index++){

                Integer id = customFilterID.get(index);
                pinnedFilter.add(String.valueOf(id));

                // Stops after index 1, so at most two filters are pinned by default.
                if(index >= 1)
                    break;
            }

            prefs.edit().putStringSet("pinnedFiltersTasks",pinnedFilter).apply();
        }else{
            pinnedFilter = prefs.getStringSet("pinnedFiltersTasks",new HashSet<String>());
        }

        /*
        *
        * SET PINNED
        *
        * */
        linearLayoutPinned.removeAllViews();

        /*
        * Defaults always first
        * */
        for(int index=0; index< customFilterID.size(); index++) {

            Integer id = customFilterID.get(index);
            String desc = customFilterDescs.get(index);

            // No predefined chip is made while predefined is null, because no id equals null.
            if(id.equals(predefined)) {
                View rowView = layoutInflater.inflate(R.layout.pinned_filter_col, null);
                TextView textView = (TextView) rowView.findViewById(R.id.textViewSecondPinned);
                textView.setText(desc);
                textView.setTag(id);
                textView.setBackgroundResource(id.equals(lastCalledFilter)  ? R.drawable.rounded_edittext_filter_gymcolor_selected : R.drawable.rounded_edittext_filter_gymcolor_not_selected);

                if (firstView == null)
                    firstView = rowView;

                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        inputSearch.setText("");
                        // As in the dialog rows, clearing the text queues a debounced search, and
                        // forceSearch(false) cancels it before the saved filter loads.
                        forceSearch(false);

                        String filterIdUsage = "filterIdUsage_" + id;
                        int cont = prefs.getInt(filterIdUsage, 0);

                        cont++;
                        prefs.edit().putInt(filterIdUsage, cont).apply();

                        usedJsonFilter = null;
                        getAllTasks(true, id);
                    }
                });

                allPinnedView.add(rowView);
                allPinned.add(textView);

                linearLayoutPinned.addView(rowView);
            }
        }

        /*
         * Other filters
         * */
        for(int index=0; index< customFilterID.size(); index++) {

            Integer id = customFilterID.get(index);
            String desc = customFilterDescs.get(index);

            // The predefined id is skipped here so it never gets a second chip.
            if (pinnedFilter.contains(String.valueOf(id)) && !id.equals(predefined)) {

                View rowView = layoutInflater.inflate(R.layout.pinned_filter_col, null);
                TextView textView = (TextView) rowView.findViewById(R.id.textViewSecondPinned);
                textView.setText(desc);
                textView.setTag(id);
                textView.setBackgroundResource(id.equals(lastCalledFilter) ? R.drawable.rounded_edittext_filter_gymcolor_selected : R.drawable.rounded_edittext_filter_gymcolor_not_selected);

                if (firstView == null)
                    firstView = rowView;

                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        inputSearch.setText("");
                        forceSearch(false);

                        String filterIdUsage = "filterIdUsage_" + id;
                        int cont = prefs.getInt(filterIdUsage, 0);

                        cont++;
                        prefs.edit().putInt(filterIdUsage, cont).apply();
                        usedJsonFilter = null;
                        getAllTasks(true, id);
                    }
                });

                allPinnedView.add(rowView);
                allPinned.add(textView);

                linearLayoutPinned.addView(rowView);
            }
        }
    }

    /**
     * Scrolls to every chip whose tag equals lastCalledFilter. Any exception ends the search
     * without a message.
     */
    private void scrollToAPinnedFilter(){
        try {
            for (int i = 0; i < allPinned.size(); i++) {

                View viewSelected = allPinnedView.get(i);
                TextView pinned = allPinned.get(i);

                if (((Integer) pinned.getTag()).equals(lastCalledFilter))
                    scrollToAPinnedFilter(viewSelected);
            }
        }catch (Exception e){

        }
    }

    /**
     * Posted so the offsets are read after layout. The target is measured from firstView. Example:
     * firstView at left 0 and the chip at left 240 scroll to x = 240.
     */
    private void scrollToAPinnedFilter(final View viewSelected){

        if(viewSelected == null || firstView == null)
            return;

        horizontalScrollViewPinned.post(new Runnable() {
            @Override
            public void run() {

                try {
                    int firstX = firstView.getLeft();
                    int firstY = firstView.getTop();

                    int clickX = viewSelected.getLeft();
                    int clickY = viewSelected.getTop();

                    horizontalScrollViewPinned.smoothScrollTo(clickX - firstX, clickY - firstY);
                }catch (Exception e){

                }
            }
        });
    }

    /**
     * getCurrentFocus may be null, and the resulting exception is caught and printed.
     */
    private void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        try {
            if(imm.isAcceptingText()) {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Confirm runs filter(), a fresh page-1 request built from the dialog's current selections.
     * Back reopens the saved-filter list.
     */
    DinamicFilterDialog.ConfirmInterface confirmInterface = new DinamicFilterDialog.ConfirmInterface() {
        @Override
        public void confirm() {
            filter();
        }

        @Override
        public void goBack() {
            showAllFilters();
        }
    };

    private void showAlertDialogMessage(String title, String msg){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        // Set Dialog Title
        alertDialog.setTitle(title);

        // Set Dialog Message
        alertDialog.setMessage(msg);

        // The Ok button just closes the dialog
        alertDialog.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
            }
        });

        // Showing Alert Message
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.create().show();
    }

    /**
     * predefined stays null until the filters reply has a "predefined" key. defaultFilter starts
     * at 1 and is replaced only for the user's own role.
     */
    Integer predefined = null, defaultFilter =1;

    /**
     * The first call creates the adapter with this fragment and the current number of responsible
     * names. Later calls pass the new list to it. The no-data panel shows for a null or empty
     * list.
     */
    public void addAdapterToListView(List<ListViewItem> gItems) {

        if (adapter == null) {
            adapter = new CustomListViewTasksAdapter(getActivity(), gItems,setResponsaveis.size(),this);
            listViewTasks.setAdapter(adapter);
        } else {
            // Update List
            adapter.updateList(gItems);
            adapter.notifyDataSetChanged();
        }

        // Show message
        if (gItems == null || gItems.size() <= 0)
            relativeLayoutNoData.setVisibility(View.VISIBLE);
        else
            relativeLayoutNoData.setVisibility(View.GONE);

        listViewTasks.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            View lastView = null;

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                lastView =  view;
            }
        });

        addSearchListner();

        // Load the next page when the end of the list is reached
        listViewTasks.setOnScrollListener(new AbsListView.OnScrollListener() {


           @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

               // Ignores callbacks with nothing visible, such as while an empty list is being laid
               // out.
               if(firstVisibleItem == 0 && visibleItemCount == 0)
                   return;

               // When the last row becomes visible and no request is running, the next page is
               // requested. Example: totalTasks 60 gives 3 pages, and once page 3 has loaded, 3 <
               // 3 is false, so loading stops.
               if (firstVisibleItem + visibleItemCount == totalItemCount && !isLoadingMoreItems) {

                   if(page == null)
                       page =1;

                   if(page != null && page < totalPages) {
                       getAllTasks(false, null);
                   }
               }
            }

           @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

        });
    }

    /**
     * Hides the keyboard, records the text and runs filter() only when asked. It always cancels
     * the pending debounced search so it cannot run a second time.
     */
    private void forceSearch(boolean search){
        hideKeyboard();
        searchTerm = inputSearch.getText().toString();
        if(search)
            filter();
        stopDisconnectTimer();
    }

    private void addSearchListner() {

        // First set search listener
        inputSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_ENTER){

                    forceSearch(true);
                    // Returning true uses up the Enter key, so the EditText does not handle it as
                    // well.
                    return true;
                } else {
                    return false;
                }
            }
        });

        inputSearch.removeTextChangedListener(textWatcher);
        inputSearch.addTextChangedListener(textWatcher);
    }

    /**
     * Created when the fragment object is built, so its callbacks run on that thread's looper.
     */
    private Handler searchHandler = new Handler();
    int typeFilter;
    /**
     * When false, the next text change skips searching, and afterTextChanged then sets it back to
     * true. Setting it false therefore mutes exactly one change.
     */
    boolean search = true;

    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The cancel icon shows only while the box has text.
            imageViewCancelSearch.setVisibility(editable.length() == 0 ? View.GONE : View.VISIBLE);

            if(search) {
                // user is typing: reset already started timer (if existing)
                searchTerm = editable.toString();

                // Right after the cancel icon clears the box, the list refreshes at once. Normal
                // typing goes through the one-second debounce.
                if(statusSearchCanceled) {
                    filter();
                    stopDisconnectTimer();
                }else{
                    resetDisconnectTimer();
                }

                statusSearchCanceled=false;

            }
            search=true;
        }



    };

    private Runnable searchCallback = new Runnable() {
        @Override
        public void run() {
            filter();
        }
    };

    /**
     * Each change removes the pending search and schedules a new one 1000 ms later. Example:
     * typing "abc" quickly runs one filter about a second after the "c".
     */
    public void resetDisconnectTimer() {
        searchHandler.removeCallbacks(searchCallback);
        searchHandler.postDelayed(searchCallback, 1000L);
    }

    public void stopDisconnectTimer() {
        searchHandler.removeCallbacks(searchCallback);
    }

    /**
     * Reloads all shown pages when a child screen returns 601 for request 600, or 101 for request
     * 100. For request 1, the extra is read and its value is not used.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Check which request we're responding to
        if (requestCode == 1) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {
                data.getIntExtra("resultFromManageUser", -1);
            }
        }

        if((requestCode == ConstantsNew.WEB_CLOSE_TASK && resultCode == ConstantsNew.WEB_CLOSE_TASK_RESPONSE_UPDATE) ||
                (requestCode == ConstantsNew.REQUEST_TASK_EDITOR && resultCode == ConstantsNew.SUCCESS_TASK_EDITOR))
            getAllTasks(true, null);
    }

    /**
     * Function to Cancel Task
     * */

    public void cancelTask(String idTarefas) throws JSONException, UnsupportedEncodingException {

        progressDialog.showProgressDialog();

        JSONObject jsonParams = new JSONObject();
        jsonParams.put("numFuncionarioAtribuidor", prefs.getString("numFuncionario", " - "));

        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.postJson(getActivity(),Constants.BASE_URL, "apiTasks.php?method=forceToCloseTask&idTarefa="+idTarefas, entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String res = "";
                try {
                    res = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                if (progressDialog != null)
                    progressDialog.dismissProgressDialog();

                try {
                    // The flag is read as a string and parsed, so "1" and 1 are treated the same.
                    if (Integer.parseInt(new JSONObject(res).getString("successForceToCloseTask")) == 1) {
                        getAllTasks(true, null);
                    } else if (Integer.parseInt(new JSONObject(res).getString("successForceToCloseTask")) == 0) {
                        if(new JSONObject(res).has("message"))
                            showAlertDialogMessage((new JSONObject(res).has("title") ? new JSONObject(res).getString("title") : ""), new JSONObject(res).getString("message"));
                        else
                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                if (progressDialog != null)
                    progressDialog.dismissProgressDialog();

                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * Function  to Reopen Tasks
     * */

    public void reopenTask(Integer idTipoTarefa, String idTarefas, Integer numSocio, String numFuncionarioResponsavel,String data_tarefa,String hora_tarefa) throws JSONException {


        // Dismiss any progress dialog still showing
        progressDialog.dismissProgressDialog();

        JSONObject jsonParams = new JSONObject();
        jsonParams.put("numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));

        JSONObject operation = new JSONObject();
        operation.put("operationType", 5);
        jsonParams.put("operation", operation);

        JSONArray updateTasksList = new JSONArray();

        JSONObject taskJson = new JSONObject();
        taskJson.put("fk_idTipoTarefa", idTipoTarefa);
        taskJson.put("fk_numSocio", numSocio);
        taskJson.put("idTarefas", idTarefas);
        taskJson.put("numFuncionarioResponsavel", numFuncionarioResponsavel);
        taskJson.put("operationType", 5);
        taskJson.put("temporaryTask", 0);

        JSONObject toUpdate = new JSONObject();
        toUpdate.put("data_tarefa", data_tarefa);
        toUpdate.put("hora_tarefa", hora_tarefa);

        taskJson.put("toUpdate", toUpdate);

        taskJson.put("validateTaskOperation", 1);

        updateTasksList.put(taskJson);

        jsonParams.put("updateTasksList", updateTasksList);

        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.postJson(getActivity(), Constants.BASE_URL, "apiTasks.php?method=tasksOperation", entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String res = "";
                try {
                    res = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject obj = new JSONObject(res);
                    if (Integer.parseInt(obj.getString("successTasksOperation")) == 1) {
                        getAllTasks(true, null);
                        progressDialog.dismissProgressDialog();
                    } else{
                        showAlertDialogMessage(obj.getString("title"), obj.getString("message"));
                        progressDialog.dismissProgressDialog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    String title = getString(R.string.no_comunication);
                    String message = getString(R.string.no_comunication_message);
                    showAlertDialogMessage(title, message);
                    progressDialog.dismissProgressDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                String title = getString(R.string.no_comunication);
                String message = getString(R.string.no_comunication_message);
                showAlertDialogMessage(title, message);
                progressDialog.dismissProgressDialog();

            }
        });

    }

    /**
     * Function  to Archive Tasks
     * */

    public void toggleArchive(final ListViewItem currentItem) throws JSONException {

        JSONObject jsonParams = new JSONObject();
        JSONArray arrayTasks = new JSONArray();
        arrayTasks.put(currentItem.idTarefas);
        jsonParams.put("tarefas", arrayTasks);

        Integer newStatusTarefa = 0;
        if(currentItem.archived == 0) {
            newStatusTarefa = 1;
            jsonParams.put("archived", newStatusTarefa);
        }else{
            jsonParams.put("archived", newStatusTarefa);
        }

        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

        // Locally hide
        if (adapter != null) {

            // Both flags start true, and only an active filter of type 14 changes them. Example:
            // filterResult "CHB?INDEX=0" gives hideArchived false, so the row is removed. An empty
            // result keeps both true, so the row stays and only its archived value flips.
            boolean hideArchived = true;
            boolean hideNotArchived = true;
            for (TipoFiltros tipoFiltros : allFilters) {
                // Filter type 14 selects archived and/or not archived tasks
                if (tipoFiltros.idTiposFiltro == 14 && tipoFiltros.active) {
                    if (tipoFiltros.filterResult.equals("CHB?INDEX=1") || tipoFiltros.filterResult.equals(""))
                        hideArchived = true;
                    else
                        hideArchived = false;

                    if (tipoFiltros.filterResult.equals("CHB?INDEX=0") || tipoFiltros.filterResult.equals(""))
                        hideNotArchived = true;
                    else
                        hideNotArchived = false;
                }
            }

            if (!hideArchived || !hideNotArchived) {
                // The task no longer matches the active filter
                ListViewItem removeItem = null;
                for(ListViewItem itemll : items){
                    if(currentItem.idTarefas.equals(itemll.idTarefas)) {
                        removeItem = itemll;
                        break;
                    }
                }

                if(removeItem != null)
                    items.remove(removeItem);

                // Keeps the shown count in step with the row removed locally, without another
                // request.
                totalTasks--;
                setTitle(0,totalTasks);
            }else{
                // The task stays in the list
                currentItem.archived = newStatusTarefa;
            }

            // Update Adapter
            adapter.notifyDataSetChanged();
        }

        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.postJson(getActivity(), Constants.BASE_URL, "apiTasks.php?method=updateTasksArchivedStatus", entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // Dismiss the progress dialog
                if (progressDialog != null)
                    progressDialog.dismissProgressDialog();

                String res = "";
                try {
                    res = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject obj = new JSONObject(res);
                    // Any value other than 1 shows the message and reloads, which undoes the local
                    // change.
                    if (Integer.parseInt(obj.getString("successUpdateTasksArchivedStatus")) != 1) {
                        if(obj.has("message"))
                            showAlertDialogMessage("", obj.getString("message"));
                        else
                            showAlertDialogMessage("", getString(R.string.error_arquive));

                        // Get all tasks again
                        getAllTasks(true, null);
                    }
                } catch (Exception e) {
                    showAlertDialogMessage("", getString(R.string.error_arquive));

                    // Get all tasks again
                    getAllTasks(true, null);

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                showAlertDialogMessage("", getString(R.string.error_arquive));

                // Get all tasks again
                getAllTasks(true, null);
            }
        });
    }

    /**
     * Drops the page, rows and cached body, so the following request rebuilds the filter from the
     * current selections. It fetches page 1 at offset 0 and sets lastCalledFilter to 0.
     */
    public void filter() {
        page = null;
        items = null;
        usedJsonFilter = null;
        getAllTasks(false,null);
    }

    /**
     * Fetches all shown pages again with the cached filter body, so the paging position is kept.
     */
    public void updateFilter() {
        getAllTasks(true,null);
    }
}
