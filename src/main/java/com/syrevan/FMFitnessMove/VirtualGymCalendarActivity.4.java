package com.syrevan.FMFitnessMove;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.syrevan.FMFitnessMove.library.Filtro;
import com.syrevan.FMFitnessMove.library.ManagerUtilities;
import com.syrevan.FMFitnessMove.library.ProgressBuilder;
import com.syrevan.FMFitnessMove.library.StringUtils;
import com.syrevan.FMFitnessMove.library.TipoFiltros;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calendar fragment that keeps every loaded event per date key and rebuilds a filtered copy from
 * the active filters and the search term.
 */
public class VirtualGymCalendarActivity extends Fragment implements WeekView.EventClickListener, WeekView.EventLongPressListener,  WeekView.EmptyViewLongPressListener, ManagerUtilities.Observer {

    public WeekView mWeekView;


    ImageView imageViewFilterList;

    private HashMap<String, List<WeekViewEvent>> events;
    private HashMap<String, List<WeekViewEvent>> eventsFiltered;
    private String searchTerm;
    private HashMap<String, HashMap<Integer, Boolean>> dynamicFilter;
    private ArrayList<TipoFiltros> allFilters;
    public HashMap<String, Integer> cargosId ;
    private HashMap<String, List<Filtro>> dynamicFilterKeys; //Key: TableName, Value: List of objects!
    private HashMap<String, TipoFiltros> allFiltersByTableName;
    private ProgressBuilder progressDialog;
    Integer minNumSocioEmployee;
    Integer minNumSocioGuest;
    Integer maxNumSocioEmployee;
    Integer maxNumSocioGuest;

    String fk_idGinasio;

    /**
     * Rebuilds the active state of every filter from a saved filter result. Each key of the result
     * is a filter table name. Its value is an array of ids, or a single id.
     */
    public void displayChoosenFitler(JSONObject filterResult)
    {

        try{

            for(TipoFiltros tf : allFilters)
            {
                // Every filter starts inactive, so a filter missing from the result stays off
                // instead of keeping its earlier state.
                tf.active = false;

                // The room filter is always active. When the result has no room ids, the branch
                // below clears every room, and then no "S" event passes.
                if(tf.tableName.equals("relacaoFiltrosGabinetes"))
                    tf.active = true;

                if(filterResult.has(tf.tableName))
                {
                    tf.active = true;

                    ArrayList<Integer> idsFilters = new ArrayList<>();

                    try
                    {
                        // The array form is tried first. If it fails, the single id form is tried
                        // in the catch below.
                        JSONArray array = filterResult.getJSONArray(tf.tableName);

                        for (int i=0; i<array.length(); i++)
                            idsFilters.add(array.getInt(i));
                    }
                    catch (JSONException je)
                    {
                        je.printStackTrace();

                        // The value may be a single id instead of an array
                        try
                        {
                            Integer id = filterResult.getInt(tf.tableName);

                            // A single id of 0 adds no id, so the table is active but no entry in
                            // it is selected.
                            if(id != 0)
                                idsFilters.add(id);
                        }
                        catch (JSONException je2)
                        {
                            je2.printStackTrace();
                        }
                    }

                    List<Filtro> filters = dynamicFilterKeys.get(tf.tableName);

                    if(filters != null) {
                        for (Filtro f : filters) {
                            // An entry is selected only when its id appears in the result. The
                            // same flag is copied into dynamicFilter, which filterEvents reads.
                            f.active = idsFilters.contains(f.id);

                            dynamicFilter.get(tf.tableName).put(f.id, f.active);
                        }
                    }
                }
                else if(tf.tableName.equals("relacaoFiltrosGabinetes"))
                {
                    // The room table is missing from the result, so every room is cleared.
                    List<Filtro> filters = dynamicFilterKeys.get(tf.tableName);

                    if(filters != null) {
                        for (Filtro f: filters)
                        {
                            f.active = false;

                            dynamicFilter.get(tf.tableName).put(f.id, f.active);
                        }
                    }
                }
                else if (filterResult.has("otherFilter"))
                {
                    // Extra filters are matched by fk_idTiposFiltro, only for tables that are not
                    // in the result. Their raw "valor" is kept for filterEvents to parse.
                    JSONArray jsonArrayExtra = filterResult.getJSONArray("otherFilter");

                    for(int i=0; i<jsonArrayExtra.length(); i++)
                    {
                        JSONObject extraFilter = jsonArrayExtra.getJSONObject(i);

                        if(tf.idTiposFiltro == extraFilter.getInt("fk_idTiposFiltro"))
                        {
                            tf.active = true;
                            tf.filterResult = extraFilter.getString("valor");
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // A JSON error here stops the loop. Filters already handled keep their new state and
            // the rest stay inactive.
            e.printStackTrace();
        }
        String[] arrayGinasio = getStringArrays();
        fk_idGinasio = arrayGinasio[0] ;
        fk_idGinasio = arrayGinasio[1] ;
    }

    //Apply the filters and displays all events that matches them
    private void filterEvents()
    {
        // -1 means the search term is not a number.
        Integer searchNumber = -1;
        eventsFiltered.clear();

        if (!searchTerm.equals(""))
        {
            // The filter icon shows the selected look while a search term is set.
            imageViewFilterList.setBackgroundResource(R.drawable.circle_white);
            imageViewFilterList.setImageResource(R.drawable.filtros_selec_18);
        }

        setPinnedFilters();

        // A numeric search is matched against the member number. Otherwise accents are removed so
        // the name comparison ignores them.
        if (isInteger(searchTerm))
        {
            searchNumber = Integer.parseInt(searchTerm);
        }
        else
        {
            searchTerm = StringUtils.stripAccents(searchTerm);
        }

        // Iterates over a copy of the keys, so the date set is fixed for this pass.
        for (String date: new ArrayList<>(events.keySet()))
        {
            List<WeekViewEvent> keyEvents = events.get(date);
            List<WeekViewEvent> eventsFilteredArray = new ArrayList<>();

            for (final WeekViewEvent event: keyEvents)
            {
                // Room bookings are shown only with an empty search. If a room id has no entry,
                // the unboxing throws, the empty catch swallows it and the event is dropped.
                if(event.getTaskDetails().get("type").equals("S"))
                {
                    Integer gabineteBookingId = Integer.parseInt( event.getTaskDetails().get("idGabinetes") );

                    if(searchTerm.equals(""))
                    {
                        try
                        {
                            if(dynamicFilter.get("relacaoFiltrosGabinetes").get(gabineteBookingId) || (this.allFiltersByTableName.get("relacaoFiltrosGabinetes") != null && !this.allFiltersByTableName.get("relacaoFiltrosGabinetes").active))
                                eventsFilteredArray.add(event);
                        }
                        catch (Exception e) {}
                    }
                }
                else if(event.getTaskDetails().get("type").equals("B"))
                {
                    // Block events pass three checks in order: employee, then task type, then
                    // schedule type. Each check is only reached if the one before it passed.
                    Boolean empFilter = false, taskType = false, horarioType = false;
                    Integer eventScheduleType = Integer.parseInt( event.getTaskDetails().get("idtipoHorario") );
                    String[] eventEmployees = event.getTaskDetails().get("employees").split(";"),
                            eventTaskTypes = event.getTaskDetails().get("taskTypes").split(";"),
                            eventScheduleTypes  = event.getTaskDetails().get("scheduleTypes").split(";");

                    //Se encontrarmos o tipo de trabalador
                    if (this.allFiltersByTableName.get("relacaoFiltrosFuncionarios").active)
                    {

                        // One selected employee id is enough. Parts that are not numeric are
                        // skipped.
                        for(int i=0; i<eventEmployees.length; i++)
                        {
                            try
                            {
                                Integer employeeId = Integer.parseInt(eventEmployees[i]);
                                HashMap<Integer, Boolean> empFilterHash = dynamicFilter.get("relacaoFiltrosFuncionarios");
                                if(empFilterHash.containsKey(employeeId) && empFilterHash.get(employeeId))
                                {
                                    empFilter = true;
                                }
                            } catch (NumberFormatException e){}

                            if(empFilter) break;
                        }
                    }
                    else
                        empFilter = true; //Empregado é verificado

                    if(empFilter)
                    {
                        //Se encontrarmos o tipo de tarefa
                        if (this.allFiltersByTableName.get("relacaoFiltrosTipoTarefa").active)
                        {

                            // Same rule as the employee check: any selected task type id passes.
                            for(int i=0; i<eventTaskTypes.length; i++)
                            {
                                try
                                {
                                    Integer tarefaId = Integer.parseInt(eventTaskTypes[i]);
                                    HashMap<Integer, Boolean> tarefasFilterHash = dynamicFilter.get("relacaoFiltrosTipoTarefa");
                                    if(tarefasFilterHash.containsKey(tarefaId) && tarefasFilterHash.get(tarefaId))
                                    {
                                        taskType = true;
                                    }
                                } catch (NumberFormatException e){}

                                if(taskType) break;
                            }
                        }
                        else
                            taskType = true; //Se nao tivermos filtro da tarefa aplicatno sempre a true
                    }

                    if(taskType)
                    {
                        //Se encontrarmos o tipo de horario
                        if (this.allFiltersByTableName.get("relacaoFiltrosTipoHorario").active)
                        {

                            // Same rule for the schedule type list.
                            for(int i=0; i<eventScheduleTypes.length; i++)
                            {
                                try
                                {
                                    Integer horarioId = Integer.parseInt(eventScheduleTypes[i]);
                                    HashMap<Integer, Boolean> horarioFilterHash = dynamicFilter.get("relacaoFiltrosTipoHorario");
                                    if(horarioFilterHash.containsKey(horarioId) && horarioFilterHash.get(horarioId))
                                    {
                                        horarioType = true;
                                    }
                                } catch (NumberFormatException e){}

                                if(horarioType) break;
                            }
                        }
                        else
                            horarioType = true;
                    }


                    // Besides the list check, the event's own idtipoHorario must be selected when
                    // that filter is active. A search term always hides block events.
                    if(searchTerm.equals("") && (dynamicFilter.get("relacaoFiltrosTipoHorario").get(eventScheduleType) || !this.allFiltersByTableName.get("relacaoFiltrosTipoHorario").active) && horarioType)
                        eventsFilteredArray.add(event);
                }
                else
                {
                    // All other event types. Any exception from a missing key or a value that is
                    // not numeric drops the event after printing the stack trace.
                    try {

                        //Faz o filtro pelos funcionarios
                        Boolean addEvent = dynamicFilter.get("relacaoFiltrosFuncionarios").get(Integer.parseInt(event.getTaskDetails().get("numFuncionarioResponsavel")));

                        //Verificar tambem os funcionarios secundarios
                        if ( !addEvent && event.getTaskDetails().containsKey("numFuncionarioSecundario") )
                        {
                            for (String func : event.getTaskDetails().get("numFuncionarioSecundario").split(","))
                            {
                                try {
                                    if (dynamicFilter.get("relacaoFiltrosFuncionarios").get(Integer.parseInt(func)))
                                    {
                                        addEvent = true;
                                        break;
                                    }
                                } catch (Exception e) {}
                            }
                        }

                        // A failed employee match only excludes the event while the employee
                        // filter is active.
                        if (!addEvent && this.allFiltersByTableName.get("relacaoFiltrosFuncionarios").active)
                            continue;

                        //Faz o filtro pelo cargo
                        if (event.getTaskDetails().containsKey("cargoResponsavel") && !dynamicFilter.get("relacaoFiltrosCodCargo").get(cargosId.get(event.getTaskDetails().get("cargoResponsavel"))) && this.allFiltersByTableName.get("relacaoFiltrosCodCargo").active)
                            continue;

                        //Implementação dos perfis
                        if ( (event.getTaskDetails().get("type").equals("T") || event.getTaskDetails().get("type").equals("TT") || event.getTaskDetails().get("type").equals("TP") ) ) {
                            //Verificamos os perfis se estiver activo!
                            boolean profileActivated = false;
                            // Profiles are a comma separated id list. Any one selected profile
                            // passes.
                            String[] profiles = event.getTaskDetails().get("profiles").split(",");
                                if (this.allFiltersByTableName.get("relacaoFiltrosPerfis").active) {
                                    for (String profile : profiles) {
                                        try {
                                            if (dynamicFilter.get("relacaoFiltrosPerfis").get(Integer.parseInt(profile)))
                                            {
                                                profileActivated = true;
                                                break;
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                } else
                                    profileActivated = true;

                            //Faz o filtro por status do socio
                            boolean showOnActivated = !this.allFiltersByTableName.get("relacaoFiltrosStatusClientes").active || dynamicFilter.get("relacaoFiltrosStatusClientes").get(Integer.parseInt(event.getTaskDetails().get("idStatusClientes")));

                            // The member number decides the member type. The range bounds are
                            // exclusive. Example: with an employee range of 1000 to 2000, member
                            // 1500 is an employee and 1000 counts as type 1.
                            int socioNum = Integer.parseInt(event.getTaskDetails().get("numSocio"));
                            //Verificar o tipo de socio
                            if(this.allFiltersByTableName.get("relacaoFiltrosTipoSocio").active)
                            {
                                boolean isSocio = false;

                                for(Filtro f: dynamicFilterKeys.get("relacaoFiltrosTipoSocio"))
                                {
                                    // Type 1: members outside the employee and guest ranges
                                    if((f.id == 1 && f.active) && ((socioNum <= minNumSocioEmployee || socioNum >= maxNumSocioEmployee) && (socioNum <= minNumSocioGuest || socioNum >= maxNumSocioGuest)))
                                        isSocio = true;

                                    if((f.id == 2 && f.active) && (socioNum > minNumSocioEmployee && socioNum < maxNumSocioEmployee))
                                        isSocio = true;

                                    if((f.id == 3 && f.active) && (socioNum > minNumSocioGuest && socioNum < maxNumSocioGuest))
                                        isSocio = true;
                                }
                                // Member type narrows the status result. It never widens it.
                                showOnActivated = showOnActivated && isSocio;
                            }

                            for(TipoFiltros tf: allFilters)
                            {
                                // A table name of "null" marks filters that keep their value in
                                // filterResult instead of in a table. An empty value is ignored.
                                if(tf.tableName.equals("null") && tf.active && !tf.filterResult.equals(""))
                                {
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

                                    // Date range filters
                                    if (tf.idTiposFiltro == 11 || tf.idTiposFiltro == 12 || tf.idTiposFiltro == 18)
                                    {
                                        // The value is split on "$". Parts 1 and 2 are the from
                                        // and to dates in yyyy-MM-dd, both inclusive. Example:
                                        // "x$2024-01-01$2024-01-31" keeps dates from 1 to 31
                                        // January.
                                        final String[] dateAreas = tf.filterResult.split("\\$");

                                        try
                                        {
                                            Date de, ate;
                                            de = dateFormat.parse(dateAreas[1]);
                                            ate = dateFormat.parse(dateAreas[2]);

                                            // 11 checks the signup date, 18 the last change date,
                                            // and 12 the last entry date, whose time part is cut
                                            // off at the first space.
                                            if (tf.idTiposFiltro == 11) {
                                                Date dataInscricao = dateFormat.parse(event.getTaskDetails().get("dataInscricao"));
                                                showOnActivated = showOnActivated && !(dataInscricao.before(de) || dataInscricao.after(ate));
                                            }
                                            else if (tf.idTiposFiltro == 18) //Data ultima alteracao
                                            {
                                                Date dataUltimaAlteracao = dateFormat.parse(event.getTaskDetails().get("dataUltimaAlteracao"));
                                                showOnActivated = showOnActivated && !(dataUltimaAlteracao.before(de) || dataUltimaAlteracao.after(ate));
                                            }
                                            else
                                            {
                                                Date dataUltimaEntrada = dateFormat.parse(event.getTaskDetails().get("dataUltimaEntrada").split(" ")[0]);
                                                showOnActivated = showOnActivated && !(dataUltimaEntrada.before(de) || dataUltimaEntrada.after(ate));
                                            }
                                        }
                                        catch (Exception e){}
                                    } //Verificar a idade
                                    else if (tf.idTiposFiltro == 15)
                                    {
                                        // This parse is outside the inner try. A bad birth date
                                        // reaches the outer catch and drops the event.
                                        Date birthdate = dateFormat.parse(event.getTaskDetails().get("dataDeNascimento"));
                                        try
                                        {
                                            Calendar today = Calendar.getInstance();
                                            Calendar birthdateCal = Calendar.getInstance();
                                            birthdateCal.setTime(birthdate);
                                            // The age starts as the difference in years and is
                                            // lowered by one when the birthday is judged not yet
                                            // reached this year.
                                            int age = today.get(Calendar.YEAR) - birthdateCal.get(Calendar.YEAR);
                                            int yearDiffBio = birthdateCal.get(Calendar.DAY_OF_YEAR), yearDiffToday = today.get(Calendar.DAY_OF_YEAR);


                                            if( !((yearDiffBio - yearDiffToday > 3.0) || (birthdateCal.get(Calendar.MONTH) > today.get(Calendar.MONTH))) )
                                            {
                                                if(birthdateCal.get(Calendar.MONTH) == today.get(Calendar.MONTH))
                                                {
                                                    if(birthdateCal.get(Calendar.DAY_OF_MONTH) > today.get(Calendar.DAY_OF_MONTH))
                                                        age--;
                                                }
                                            }
                                            else
                                                age--;
                                            //Verificar se a idade apresentada é igual, acima ou abaixo de determinado parametro

                                                    final int typeAge = Integer.parseInt( tf.filterResult.split("#")[0].replace("CB?ID=", "") ) ;
                                                    // The value has the form
                                                    // "CB?ID=<type>#TF_NUM?VALUE=<n>". Type 1 needs the
                                                    // exact age, 2 at least n, and 3 at most n. Example:
                                                    // age 30 with "CB?ID=2#TF_NUM?VALUE=25" passes.
                                                    final int ageValue = Integer.parseInt( tf.filterResult.split("#")[1].replace("TF_NUM?VALUE=", "") ) ;

                                                    showOnActivated = showOnActivated && !((typeAge == 1 && age != ageValue) || (typeAge == 2 && age < ageValue) || (typeAge == 3 && age > ageValue) );


                                        } catch (Exception ex) {}
                                    }
                                    else if (tf.idTiposFiltro == 13)
                                    {
                                        // Checkbox filters compare the whole stored value with
                                        // "CHB?INDEX=" plus the event's value. For example,
                                        // "CHB?INDEX=1" matches isPT "1".
                                        showOnActivated = showOnActivated && ( tf.filterResult.equals("CHB?INDEX=" + event.getTaskDetails().get("isPT")) );
                                    }
                                    else if (tf.idTiposFiltro == 14)
                                    {
                                        // Same exact comparison, here with the event's "archived"
                                        // value.
                                        showOnActivated = showOnActivated && ( tf.filterResult.equals("CHB?INDEX=" + event.getTaskDetails().get("archived")) );
                                    }
                                }
                            }

                            // Search by name or member number, then the task type and confirmation filters
                            int tipoTarefa = Integer.parseInt(event.getTaskDetails().get("idTipoTarefa"));
                            int tipoConfirmacao = Integer.parseInt(event.getTaskDetails().get("idConfirmacao"));
                            boolean containsSearchCriteria = false;
                            boolean fit = false;

                            // Every word of the search has to appear in the name
                            String name = event.getTaskDetails().get("nome").toUpperCase();
                            // Builds one lookahead per word, so the words may appear in any order.
                            // Example: "ana silva" becomes ^(?=.*ANA)(?=.*SILVA).*$, which matches
                            // "SILVA ANA". Pattern.quote keeps regex characters in the search
                            // literal.
                            StringBuilder searchPattern = new StringBuilder("^");
                            for (String word : searchTerm.toUpperCase().split(" "))
                                searchPattern.append("(?=.*").append(Pattern.quote(word)).append(")");

                            fit = StringUtils.stripAccents(name).matches(searchPattern.append(".*$").toString());

                            // A name match only counts when the search is not numeric.
                            if(fit && searchNumber == -1)
                                containsSearchCriteria = true;


                            // The event is added when it matches the name, the member number or an
                            // empty search, and it also passes the task type, confirmation,
                            // profile and status checks.
                            if ( (containsSearchCriteria ||
                                    ( (Integer.parseInt(event.getTaskDetails().get("numSocio")) == searchNumber || (searchTerm.equals("") && searchNumber == -1)) ) ) &&
                                    ((dynamicFilter.get("relacaoFiltrosTipoTarefa").get(tipoTarefa) || !this.allFiltersByTableName.get("relacaoFiltrosTipoTarefa").active)) &&
                                    ((dynamicFilter.get("relacaoFiltrosStatusConfirmacao").get(tipoConfirmacao) || !this.allFiltersByTableName.get("relacaoFiltrosStatusConfirmacao").active)) &&
                                    profileActivated 
                                && showOnActivated
                                    )
                                eventsFilteredArray.add(event);
                        }
                        //Agendamentos de grupo
                        else if(event.getTaskDetails().get("type").equals("AG"))
                        {
                            // Group bookings are shown only with an empty search and a selected or
                            // inactive schedule type filter.
                            Integer scheduleType = Integer.parseInt(event.getTaskDetails().get("idtipoHorario"));

                            if(searchTerm.equals("") && (dynamicFilter.get("relacaoFiltrosTipoHorario").get(scheduleType) || !this.allFiltersByTableName.get("relacaoFiltrosTipoHorario").active))
                                eventsFilteredArray.add(event);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                }
            }
            // Every date key gets a list, which may be empty, so no date keeps results from the
            // previous pass.
            this.eventsFiltered.put(date, eventsFilteredArray);
        }

        // Redraws the calendar. The progress dialog is dismissed only while the activity is still
        // alive.
        mWeekView.notifyDatasetChanged();
        if(progressDialog != null && getActivity()!=null && !getActivity().isFinishing()){
            progressDialog.dismissProgressDialog();
        }
    }

    /**
     * Returns false for null and for any text Integer.parseInt rejects, including "" and values
     * outside the int range.
     */
    public static boolean isInteger(String s)
    {
        try
        {
            Integer.parseInt(s);
        }
        catch (NumberFormatException nfe)
        {
            return false;
        }
        catch(NullPointerException npe)
        {
            return false;
        }

        return true;
    }
}
