/*
 * Shows one day at a time of an employee's availability and reservations for a chosen task type at
 * the current gym, loaded from a REST API. On creation it requests the task-type configuration and
 * builds horizontal filter chips from it; once a filter is active, the week view's loader asks for
 * each day that is not cached and getEmployeeAvailability fetches it. Each response fills per-day
 * maps of availability slots and reservations, and filterEvents combines them into the list the
 * calendar shows. Pending reservations that overlap a slot widen it into a counted conflict block.
 * Refresh, gym change, filter change and a successful return from the reservation list all call
 * clearDataSets, so visible days are fetched again, and tapping an event opens the reservation
 * list for that time.
 */
package com.syrevan.FMFitnessMove;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alamkanak.weekview.CustomWeekView;
import com.alamkanak.weekview.DateTimeInterpreter;
import com.alamkanak.weekview.Reservation;
import com.alamkanak.weekview.WeekViewEvent;
import com.alamkanak.weekview.WeekViewLoader;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.library.ConstantsNew;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.RestClient;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static collections are rebuilt in onCreateView and emptied by clearDataSets, so they only
 * hold data for the current gym and filter since the last reset.
 */
public class VirtualGymCheckPtAvailability extends Fragment {

    /**
     * Task-type filters from the configuration response; replaced on every successful
     * configuration request and handed to the chip adapter.
     */
    static List<Filter> allTasks;
    /**
     * Filled from the availability response only while empty, so after each reset the first
     * response that carries "durations" supplies them.
     */
    public static List<Filter> durations;
    /**
     * Reservation states with their colour, filled once per reset in the same way as durations.
     */
    public static List<Filter> states;
    /**
     * Availability-slot reservations keyed by the server's schedule id; a repeated id replaces the
     * earlier entry.
     */
    public static HashMap<Integer, Reservation> disp;
    /**
     * States 1 and -4 go here, state 2 goes to pendingReservations, any other state to
     * rejectedReservations; entries from every loaded day pile up until clearDataSets.
     */
    public static List<Reservation> acceptedReservations;
    public static List<Reservation> pendingReservations;
    public static List<Reservation> rejectedReservations;
    CustomHorizontalFilterAdapter customAdapterFilterForTasks;
    /**
     * events holds only the availability slots of each day; eventsFiltered holds what the calendar
     * draws, which is those slots plus accepted and non-conflicting pending reservations. Both use
     * the day key built in getEmployeeAvailability.
     */
    private HashMap<String, List<WeekViewEvent>> events, eventsFiltered;
    /**
     * Last calendar the week view passed to toWeekViewPeriodIndex; the previous and next buttons
     * step from it, so they depend on the view having asked for a period first.
     */
    Calendar currentDay;
    /**
     * Reservations of each day, refilled by each availability response and sorted by start in
     * filterEvents.
     */
    private HashMap<String, List<Reservation>> reservationsPerDay;
    private SharedPreferences prefs;
    private CustomWeekView mWeekView;
    private ArrayList<String> spinnerArray = new ArrayList<>();
    private ImageButton imageViewHideExpand;
    private TextView textViewGymAtual;
    private ProgressDialog progressDialog;
    private ImageView previousButton, nextButton;
    /**
     * The first format gives date only and is used for the request's start and end params; the
     * second gives a full timestamp and is used for the notification start and the intent extra.
     */
    SimpleDateFormat simpleDateFormat,simpleDateFormat2;
    private RecyclerView listViewFilterTasks;

    /**
     * Public statics read by this fragment: idTipoTarefa picks the starting chip,
     * inicioNotificacao and duracaoNotificacao open the reservation list once after loading,
     * messageDialog is passed on with it. The first three are set to null here after use.
     */
    public static String idTipoTarefa,inicioNotificacao,duracaoNotificacao,messageDialog;

    /**
     * Countdown of filtered days: the calendar refresh, progress dismissal and notification
     * handling in filterEvents wait until three days have been filtered since the last reset.
     */
    int n=3;

    /**
     * Id for every WeekViewEvent created; clearDataSets does not reset it, so ids stay unique
     * across reloads.
     */
    private int lastID = 0;

    //Indica se e necessario carregar os filtros de pesquisa do servidor
    private boolean getFilters = true;

    /**
     * Gates the loader: days are only fetched after a configuration response that produced an
     * active filter, because the availability request reads that filter.
     */
    private Boolean configurationComplete = false;

    private int currentGymIndex = 0;

    /**
     * Empty view whose height is set to the calendar header text height in configWeekView.
     */
    private View viewCorrectLayout;

    //Indica que dias estao a ser carregados
    ArrayList<String> loadingDays = new ArrayList<>();

    /**
     * Must run before configWeekView, which uses mWeekView and viewCorrectLayout found here.
     */
    private void importAssets(View rootView) {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.VirtualGymCheckPtAvailability_1));
        mWeekView = (CustomWeekView) rootView.findViewById(R.id.weekView);
        viewCorrectLayout = rootView.findViewById(R.id.viewCorrectLayout);
        n=3;
        // Holds the access token, the gym list, the current gym name, each gym's id stored under
        // its name, and the employee number.
        prefs = getContext().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        listViewFilterTasks = (RecyclerView) rootView.findViewById(R.id.listViewFilterTasks);
        textViewGymAtual = (TextView) rootView.findViewById(R.id.textViewGymAtual);
        imageViewHideExpand = (ImageButton) rootView.findViewById(R.id.imageViewHideExpand);
        imageViewHideExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the gym-name label and swaps the arrow icon to match.
                if(textViewGymAtual.getVisibility() == View.GONE) //Expand
                {
                    textViewGymAtual.setVisibility(View.VISIBLE);
                    imageViewHideExpand.setImageResource(R.drawable.icon_arrow_up);
                }
                else // Collapse
                {
                    textViewGymAtual.setVisibility(View.GONE);
                    imageViewHideExpand.setImageResource(R.drawable.icon_arrow_down);
                }
            }
        });

        previousButton = (ImageView) rootView.findViewById(R.id.previousButton);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works on a copy so currentDay is not shifted here; goToDate makes the view ask
                // the loader for the new day, which updates currentDay.
                Calendar mc = Calendar.getInstance();
                mc.setTime(currentDay.getTime());
                mc.add(Calendar.DATE, -1);
                mWeekView.goToDate(mc);
            }
        });

        nextButton = (ImageView) rootView.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar mc = Calendar.getInstance();
                mc.setTime(currentDay.getTime());
                mc.add(Calendar.DATE, 1);
                mWeekView.goToDate(mc);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The static and per-day collections are recreated each time the view is built, so nothing
        // from an earlier instance survives.
        View view = inflater.inflate(R.layout.pt_availability_calendar, container, false);
        events = new HashMap<>();
        eventsFiltered = new HashMap<>();

        reservationsPerDay = new HashMap<>();
        acceptedReservations = new ArrayList<>();
        pendingReservations = new ArrayList<>();
        rejectedReservations = new ArrayList<>();
        durations = new ArrayList<>();
        states = new ArrayList<>();
        disp = new HashMap<>();

        try
        {
            // RestClient.lang is split as "language_COUNTRY"; a value without an underscore throws
            // and the default falls back to pt_PT. Date formats created afterwards use this locale
            // for weekday and month names.
            Locale.setDefault(new Locale(RestClient.lang.split("_")[0],RestClient.lang.split("_")[1]));
        }
        catch (Exception e)
        {
            Locale.setDefault(new Locale("pt","PT"));
        }

        // Views are bound and the calendar set up before the configuration request, whose handler
        // uses progressDialog, the chip list and mWeekView.
        importAssets(view);
        configWeekView();

        setHasOptionsMenu(true);//Indicar que este fragment tem menu (View menu)

        //Fazer pedido ao servidor para obter configuracao de disponibilidades para os trabalhadores
        getCalendarAvailabilityConfigurationsForEmployees();

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful return from the reservation list drops all cached days; since
        // configurationComplete stays true, the refresh makes the loader fetch the visible days
        // again.
        if(requestCode == ConstantsNew.PRE_RESERVES_REQUEST_CODE && resultCode==ConstantsNew.PRE_RESERVES_REQUEST_SUCCESS)
        {
            Locale.setDefault(new Locale(RestClient.lang.split("_")[0],RestClient.lang.split("_")[1]));

            clearDataSets();
            mWeekView.notifyDatasetChanged();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        //Inflate the menu; this adds items to the action bar if it is present.
        getActivity().getMenuInflater().inflate(R.menu.users_menu, menu);

        // listOfGyms is a semicolon-separated list of gym names; an empty preference still splits
        // into one empty entry, so get(0) below has an element.
        ArrayList<String> spinnerArrayCopy = new ArrayList<>(Arrays.asList(prefs.getString("listOfGyms","").split(";")));

        // The gym picker only appears when there is more than one gym.
        menu.findItem(R.id.calendartype_filter).setVisible(spinnerArrayCopy.size() > 1);

        SharedPreferences.Editor editor = prefs.edit();
        // When no current gym is stored yet, the first one in the list becomes the current gym.
        if(prefs.getString("ginasioActual","").equals(""))
        {
            editor.putString("ginasioActual", spinnerArrayCopy.get(0)); //currentGym
            editor.apply();
        }
        textViewGymAtual.setText(prefs.getString("ginasioActual",""));

        // The picker below lists this copy, refreshed each time the menu is created.
        spinnerArray = spinnerArrayCopy;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Refresh keeps the filter and configuration and only drops cached days, which the
            // loader then fetches again.
            case R.id.refreshItem:
                try
                {
                    Locale.setDefault(new Locale(RestClient.lang.split("_")[0],RestClient.lang.split("_")[1]));
                }
                catch (Exception e)
                {
                    Locale.setDefault(new Locale("pt","PT"));
                }
                clearDataSets();
                mWeekView.notifyDatasetChanged();
                return true;
            case R.id.calendartype_filter:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.choose_gym_users))
                        .setItems(spinnerArray.toArray(new CharSequence[spinnerArray.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Only the gym name is stored; requests later read the gym id from
                                // prefs under that name.
                                currentGymIndex = which;
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("ginasioActual", spinnerArray.get(currentGymIndex)); //currentGym
                                editor.apply();
                                textViewGymAtual.setText(spinnerArray.get(currentGymIndex));
                                // Caches are cleared before the new configuration request; that
                                // request's handler rebuilds the chips and refreshes the calendar.
                                clearDataSets();
                                //Fazer pedido ao servidor para obter configuracao de disponibilidades para os trabalhadores
                                getCalendarAvailabilityConfigurationsForEmployees();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Applies the calendar's loader, click listener, sizing and start hour.
     */
    public void configWeekView()
    {
        // Set up a week view.
        mWeekView.setWeekViewLoader(mWeekViewLoader);
        mWeekView.setOnEventClickListener(mEventClickListener);
        // One visible day, so each loader period is a single day.
        mWeekView.setNumberOfVisibleDays(1);
        //Definir o espacamento entre colunas
        int value = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        mWeekView.setColumnGap(value);

        //Definir o tamanho da fonte do cabecalho
        value = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        mWeekView.setTextSize(value);

        value = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        mWeekView.setEventTextSize(value);

        // Starts two hours before the current hour; at 14:xx the view opens at 12:00.
        Double initialHour = (double) new Date().getHours();

        //Definir a primeira hora para ser apresentada nas views dos dias da semana
        mWeekView.goToHour(initialHour - 2);
        setupDateTimeInterpreter(false);

        //Definir a altura correta da view vazia por baixo do prev pois depende do tamanho da letra do cabecalho
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewCorrectLayout.getLayoutParams();
        // Keeps the spacer as tall as the header so the layout next to the navigation arrows lines
        // up with the day header.
        params.height = mWeekView.getHeaderTextHeight();
        viewCorrectLayout.requestLayout();
    }

    /**
     * Set up a date time interpreter which will show short date values when in week view and long
     * date values otherwise.
     *
     * @param shortDate True if the date values should be short.
     */
    private void setupDateTimeInterpreter(final boolean shortDate) {
        // The interpreter is called by the week view to label the day header and the hour rows.
        mWeekView.setDateTimeInterpreter(new DateTimeInterpreter() {
            @Override
            public String interpretDate(Calendar date) {
                try
                {
                    // The default locale is set again before each format so weekday and month
                    // names follow the app language.
                    Locale.setDefault(new Locale(RestClient.lang.split("_")[0],RestClient.lang.split("_")[1]));
                }
                catch (Exception e)
                {
                    Locale.setDefault(new Locale("pt","PT"));
                }

                SimpleDateFormat weekdayNameFormat = new SimpleDateFormat("EEEE','");
                String weekday = weekdayNameFormat.format(date.getTime());
                SimpleDateFormat format = new SimpleDateFormat(" dd 'de' MMMM 'de' yyyy");

                // Long form joins the weekday with the comma from its pattern and " dd de MMMM de
                // yyyy"; short form keeps only the weekday's first letter before that date part.
                return (shortDate ? weekday.charAt(0) : weekday) + format.format(date.getTime());
            }

            @Override
            public String interpretTime(int hour) {
                // Hours up to 9 are zero-padded: 7 gives "07:00", 14 gives "14:00".
                if (hour <= 9) {
                    return "0" + hour + ":00";
                } else {
                    return hour + ":00";
                }
            }
        });
    }

    WeekViewLoader mWeekViewLoader = new WeekViewLoader() {
        @Override
        public double toWeekViewPeriodIndex(Calendar instance) {
            // Side effect: records the day being shown so the previous and next buttons can step
            // from it.
            currentDay = instance;

            // The index is year, "000", then day of year, joined as text: year 2024 and day 45
            // give 202400045.
            return Integer.parseInt(instance.get(Calendar.YEAR) + "000" + instance.get(Calendar.DAY_OF_YEAR));
        }

        @Override
        public List<? extends WeekViewEvent> onLoad(int periodIndex, Boolean todayIncluded) {

            // Reverses the index: "202400045" gives year 2024, and removing "2024" leaves "00045",
            // so day 45.
            String year = String.valueOf(periodIndex);
            int yearNumber = Integer.parseInt(year.substring(0,4));
            int dayNumber = Integer.parseInt(year.replace(yearNumber+"",""));

            try
            {
                Locale.setDefault(new Locale(RestClient.lang.split("_")[0],RestClient.lang.split("_")[1]));
            }
            catch (Exception e)
            {
                Locale.setDefault(new Locale("pt","PT"));
            }

            List<WeekViewEvent> list;
            // A cached day is returned as is; otherwise an empty list is shown for now and the
            // fetch's handler refreshes the calendar, which calls onLoad again and finds the
            // cached key.
            if( eventsFiltered.containsKey(yearNumber+""+dayNumber))
                list =  eventsFiltered.get(yearNumber+""+dayNumber);
            else
            {
                list = new ArrayList<>();
                // The fetch guards itself against repeats for a day already loading.
                if(configurationComplete)
                    getEmployeeAvailability(yearNumber,dayNumber);
            }
            return list;
        }
    };

    CustomWeekView.EventClickListener mEventClickListener = new CustomWeekView.EventClickListener() {
        @Override
        public void onEventClick(WeekViewEvent event, RectF eventRect) {
            // Availability slots carry state 9999, so only they open the list as available;
            // reservation events pass false.
            startNextActivity(event.getReservation().start.getTime(),
                    event.getReservation().duration,(event.getReservation().state == 9999), false);
        }
    };

    private void getCalendarAvailabilityConfigurationsForEmployees()
    {
        // The dialog is closed through LayoutUtilities in every handled outcome below.
        progressDialog.show();

        RequestParams params = new RequestParams();
        String currentGym = prefs.getString("ginasioActual", "");
        // The gym id is stored under the gym's name; an unknown name gives an empty id.
        String idGinasio = prefs.getString(currentGym, "");
        params.put("numFuncionario", prefs.getString("numFuncionario", "0"));
        params.put("fk_idGinasio", idGinasio);

        // The stored access token is copied into RestClient before each request so it goes with
        // this call.
        RestClient.currentToken =
                getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get("apiTaskSugestions.php?method=getCalendarAvailabilityConfigurationsForEmployees", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String s = "";
                JSONObject json;

                try {
                    s = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {

                    json = new JSONObject(s);

                    // Any value other than 1 shows the server's own title and message.
                    int success = Integer.valueOf(json.getInt("successGetCalendarAvailabilityConfigurationsForEmployees"));

                    if (success == 1) {
                        allTasks = new ArrayList<>();

                        JSONArray availableTasks = new JSONArray();
                        // Without "availableTasks" the list is empty, the adapter gets no active
                        // filter and no days are ever fetched.
                        if (json.has("availableTasks")) {
                            availableTasks = json.getJSONArray("availableTasks");
                        }
                        for (int i = 0; i < availableTasks.length(); i++) {
                            JSONObject c = availableTasks.getJSONObject(i);
                            // Id and number both carry the task type id; tiposHorario becomes
                            // extraCond and is sent with every availability request for this
                            // filter.
                            allTasks.add(new Filter(c.getInt("fk_idTipoTarefa"), c.getInt("fk_idTipoTarefa"), c.getString("descricao"), true, c.getString("tiposHorario")));
                        }

                        // A new adapter is built each time, so the active filter is chosen again
                        // from idTipoTarefa or the first task.
                        configHorizontalTaskFilters();

                        // An active filter exists only when at least one task came back.
                        configurationComplete = customAdapterFilterForTasks.activeFilter != null;

                        LayoutUtilities.dismissProgressDialog(getActivity(),progressDialog);

                        // Makes the week view call onLoad, which now starts the day fetches.
                        mWeekView.notifyDatasetChanged();

                    }
                    else
                    {
                        //Apresentar mensagem de erro
                        showAlertDialogMessage(json.getString("title"),json.getString("message"),false);
                        LayoutUtilities.dismissProgressDialog(getActivity(),progressDialog);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // getString needs the fragment attached, so the message is skipped after it is
                    // detached.
                    if (isAdded()) {
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message),false);
                    }
                    LayoutUtilities.dismissProgressDialog(getActivity(),progressDialog);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                try
                {
                    // Exceptions here are swallowed so a failure after the fragment is gone does
                    // not crash.
                    if (isAdded()) {
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message),false);
                    }
                    LayoutUtilities.dismissProgressDialog(getActivity(),progressDialog);
                }catch (Exception e1){}
            }
        });
    }

    /**
     * Fetches one day's reservations and availability and stores them under the day key; the
     * handler then calls filterEvents.
     */
    private void getEmployeeAvailability(int yearNumber, int dayNumber)
    {
        //Verificar se estamos a carregar um dia
        if(loadingDays.contains(yearNumber+"_"+dayNumber)) return;

        loadingDays.add(yearNumber+"_"+dayNumber);

        progressDialog.show();

        // Lists are cleared in place, so while loading, onLoad returns the existing empty list for
        // that day.
        if( events.containsKey(yearNumber+""+dayNumber))
            events.get((yearNumber+""+dayNumber)).clear();

        if( eventsFiltered.containsKey(yearNumber+""+dayNumber))
            eventsFiltered.get((yearNumber+""+dayNumber)).clear();

        // This local full-timestamp format parses the response; the date-only field is used
        // through this.simpleDateFormat below.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // The calendar keeps today's time of day, but only its date is formatted and sent.
        Calendar c = GregorianCalendar.getInstance();
        c.set(Calendar.DAY_OF_YEAR, dayNumber);
        c.set(Calendar.YEAR, yearNumber);
        final String actualDate = this.simpleDateFormat.format(c.getTime());

        RequestParams params = new RequestParams();
        String currentGym = prefs.getString("ginasioActual", "");
        String idGinasio = prefs.getString(currentGym, "");
        // Reading activeFilter relies on the configurationComplete gate in onLoad.
        params.put("fk_idTipoTarefa", customAdapterFilterForTasks.activeFilter.idFiltro);
        params.put("fk_idGinasio", idGinasio);
        params.put("tiposHorario", customAdapterFilterForTasks.activeFilter.extraCond);
        params.put("numFuncionario", prefs.getString("numFuncionario", "0"));
        // Start and end are the same date, so the server is asked for a single day.
        params.put("inicio", actualDate);
        params.put("fim", actualDate);

        // Only the first request after a reset asks for the filter lists; later ones send 0.
        if(getFilters)
            params.put("getFilters", 1);
        else
            params.put("getFilters", 0);

        getFilters = false;

        // The key identifies a single day: year followed by day of year, with no
        // padding. Example: 2023 and day 45 give "202345". events, eventsFiltered and filterEvents
        // use this same form.
        String dayKey = yearNumber+""+dayNumber ;
        if (!reservationsPerDay.containsKey(dayKey)) {
            reservationsPerDay.put(dayKey, new ArrayList<Reservation>());
        }
        // Cleared before the request so a reload does not add a day's reservations twice.
        reservationsPerDay.get(dayKey).clear();

        RestClient.currentToken =
                getContext().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get("apiTaskSugestions.php?method=getEmployeeAvailabilityForTaskForEmployee", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String s = "";
                JSONObject json;

                try {
                    s = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    json = new JSONObject(s);

                    int success = Integer.valueOf(json.getInt("successGetEmployeeAvailabilityForTaskForEmployee"));

                    if (success == 1) {

                        //Recuperar lista de eventos
                        List<WeekViewEvent> list = new ArrayList<>();

                        JSONArray durations = new JSONArray();
                        // Durations and states are added only while the static lists are empty, so
                        // later responses do not duplicate them.
                        if (json.has("durations") && VirtualGymCheckPtAvailability.durations.isEmpty()) {
                            durations = json.getJSONArray("durations");
                        }
                        for (int i = 0; i < durations.length(); i++) {
                            JSONObject c = durations.getJSONObject(i);
                            VirtualGymCheckPtAvailability.durations.add(new Filter(c.getInt("duracao"), c.getInt("duracao"), c.getString("descricao"), true));
                        }

                        JSONArray states = new JSONArray();
                        if (json.has("allStates") && VirtualGymCheckPtAvailability.states.isEmpty()) {
                            states = json.getJSONArray("allStates");
                        }
                        for (int i = 0; i < states.length(); i++) {
                            JSONObject c = states.getJSONObject(i);
                            VirtualGymCheckPtAvailability.states.add(new Filter(c.getInt("idStatusSugestaoTarefa"), c.getString("descricao"), true, c.getString("color")));
                        }

                        JSONArray reservations = new JSONArray();
                        if (json.has("reservations")) {
                            reservations = json.getJSONArray("reservations");
                        }
                        for (int i = 0; i < reservations.length(); i++) {
                            JSONObject c = reservations.getJSONObject(i);
                            Date dataInicio = simpleDateFormat.parse(c.getString("dataInicio"));
                            Date dataAtivacao = simpleDateFormat.parse(c.getString("dataAtivacao"));
                            int duracao = c.getInt("duracao");
                            int state = c.getInt("state");
                            int id = c.getInt("id");
                            int numFT = c.getInt("fk_numSocio");
                            int numFuncionario = c.getInt("fk_numFuncionario");
                            int idDuracao = c.getInt("idDuracao");

                            Calendar calendarInicio = Calendar.getInstance();
                            calendarInicio.setTime(dataInicio);
                            Calendar calendarFim = Calendar.getInstance();
                            calendarFim.setTime(dataInicio);
                            // End is start plus the duration in minutes: 10:00 with 45 gives
                            // 10:45.
                            calendarFim.add(Calendar.MINUTE, duracao);

                            Calendar calendarAtivacao = Calendar.getInstance();
                            calendarAtivacao.setTime(dataAtivacao);

                            Reservation reservation = new Reservation(id,calendarAtivacao, calendarInicio, calendarFim, idDuracao, duracao, state,numFT,numFuncionario);

                            //Preencher valores de informacao adicional
                            reservation.hasApp=c.getString("hasApp");
                            reservation.email=c.getString("email");
                            reservation.numeroTelemovel=c.getString("numeroTelemovel");
                            reservation.nome=c.getString("nomeSocio");

                            //Preencher valores de observacoes se existir
                            if(c.has("observacoes") && !c.getString("observacoes").equals("null"))
                                reservation.obs=c.getString("observacoes");

                            //Preencher valores de informacao adicional da tarefa
                            reservation.fk_idTarefas=c.getString("fk_idTarefas");
                            reservation.fk_idTipoTarefa=c.getString("fk_idTipoTarefa");
                            reservation.estadoTarefa=c.getString("estadoTarefa");
                            reservation.corTarefa=c.getString("corTarefa");
                            reservation.data_tarefa=c.getString("data_tarefa");
                            reservation.hora_tarefa=c.getString("hora_tarefa");
                            reservation.dataFimTarefa=c.getString("dataFimTarefa");
                            reservation.tipoTarefa=c.getString("tipoTarefa");
                            reservation.fk_idStatusGlobalTarefas=c.getString("fk_idStatusGlobalTarefas");

                            // This sorting matches filterEvents: states 1 and -4 are drawn as
                            // accepted, state 2 as pending, others are not drawn.
                            if(state == 1 || state == -4)
                            {
                                VirtualGymCheckPtAvailability.acceptedReservations.add(reservation);
                            }
                            else if(state == 2)
                                VirtualGymCheckPtAvailability.pendingReservations.add(reservation);
                            else
                                VirtualGymCheckPtAvailability.rejectedReservations.add(reservation);

                            // Kept per day so filterEvents can lay this day's reservations over
                            // its slots.
                            reservationsPerDay.get(dayKey).add(reservation);
                        }

                        JSONArray availability = new JSONArray();
                        if (json.has("getAvailability"))
                        {
                            availability = json.getJSONArray("getAvailability");
                        }

                        // Each availability entry becomes a white event whose reservation carries
                        // state 9999, the marker the click listener checks.
                        for (int i = 0; i < availability.length(); i++) {
                            JSONObject c = availability.getJSONObject(i);

                            String datahoraInicio = c.getString("start");
                            String datahoraFim = c.getString("end");
                            Integer idHorarioFuncionarios = c.getInt("idHorarioFuncionarios");

                            Calendar horaInicio = Calendar.getInstance();
                            Date date = simpleDateFormat.parse(datahoraInicio);
                            horaInicio.setTime(date);

                            WeekViewEvent event;

                            Calendar horaInicioEvento = Calendar.getInstance();
                            horaInicioEvento.setTime(date);

                            Calendar horaFim = Calendar.getInstance();
                            date = simpleDateFormat.parse(datahoraFim);
                            horaFim.setTime(date);

                            Calendar horaFimEvento = Calendar.getInstance();
                            horaFimEvento.setTime(date);

                            // Duration starts at 0 and is set from the event's times a few lines
                            // down.
                            Reservation reservation = new Reservation(idHorarioFuncionarios,horaInicio, horaFim,0, 9999);

                            VirtualGymCheckPtAvailability.disp.put(idHorarioFuncionarios, reservation);

                            event = new WeekViewEvent(lastID++, "", horaInicioEvento, horaFim);

                            // Minutes between end and start: 09:00 to 10:30 gives 90.
                            reservation.duration = (int) ((event.getEndTime().getTime().getTime() - event.getStartTime().getTime().getTime()) / (1000 * 60));
                            event.setReservation(reservation);
                            event.setColor(ContextCompat.getColor(getContext(), R.color.whiteColorBackground));

                            list.add(event);
                        }

                        // Raw slots are stored first because filterEvents copies them from events.
                        events.put(yearNumber +""+dayNumber, list);
                        filterEvents(yearNumber+""+dayNumber);

                    } else {
                        //Apresentar mensagem de erro
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
                        LayoutUtilities.dismissProgressDialog(getActivity(),progressDialog);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
                    LayoutUtilities.dismissProgressDialog(getActivity(),progressDialog);
                } catch (ParseException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
                    LayoutUtilities.dismissProgressDialog(getActivity(),progressDialog);
                }
                // Runs after success and after the handled exceptions, so the day can be requested
                // again.
                loadingDays.remove(yearNumber+"_"+dayNumber);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
                LayoutUtilities.dismissProgressDialog(getActivity(),progressDialog);
                // Cleared on failure as well, otherwise this day would never be fetched again.
                loadingDays.remove(yearNumber+"_"+dayNumber);
            }
        });
    }

    /*Funcao chamada sempre que se carrega um novo dia para filtrar o array de eventos com a lista de marcacoes do PT associada
	 * */

    private void filterEvents(String yearDate) {

        // Emptied first in case a reload of the day has already stored a list.
        if(eventsFiltered.containsKey(yearDate)) eventsFiltered.get(yearDate).clear();

        //Copiar lista inicial de todos os eventos disponiveis
        ArrayList<WeekViewEvent> events = new ArrayList<>(this.events.get(yearDate));

        // Reservations are handled in start order, so each pending one is compared with slots
        // already widened by earlier ones.
        Collections.sort(reservationsPerDay.get(yearDate), Reservation.orderByStart);

        //Adicionar novos eventos do regime aceites ou pendentes
        for (Reservation e : reservationsPerDay.get(yearDate)) {
            WeekViewEvent evento = null;

            // Accepted reservations are always drawn, titled with their minutes, e.g. 45 gives
            // "45'".
            if(e.state == 1 || e.state == -4)
            {
                evento = new WeekViewEvent(lastID++, e.duration + "'", e.start, e.end);
                evento.setColor(ContextCompat.getColor(getContext(), R.color.available_event));
            }

            // A pending reservation is drawn only when it overlaps nothing; on overlap the
            // matching event is widened instead and no new event is added.
            if(e.state == 2)
            {
                String titulo = e.duration + "'";
                WeekViewEvent conflictEvent = checkIfExistsConcurrentEvent(e, events);

                if (conflictEvent == null) {
                    evento = new WeekViewEvent(lastID++, titulo, e.start, e.end);
                    evento.setColor(ContextCompat.getColor(getContext(), R.color.one_event));
                }
            }

            if(evento != null)
            {
                evento.setReservation(e);
                events.add(evento);
            }
        }

        // The filtered list replaces any previous one for this day.
        this.eventsFiltered.put(yearDate, events);

        // Counts down to 0 and stays there, so after the first three days every later day
        // refreshes straight away.
        if (n != 0)
            n--;

        //Fim de adicionar a lista de eventos
        if (n == 0) {
            //Fim de calcular todos os eventos entao fazer o refresh do calendario
            mWeekView.notifyDatasetChanged();

            // This close call happens only here, so the progress dialog may stay on screen until
            // the countdown ends.
            if(progressDialog != null)
                progressDialog.dismiss();

        //Verificar se vem de uma notificacao
            if(duracaoNotificacao != null && inicioNotificacao != null)
            {
                try {
                    // The notification's reservation list is opened once, then both values are
                    // cleared so later refreshes do not open it again.
                    startNextActivity(simpleDateFormat2.parse(inicioNotificacao),Integer.parseInt(duracaoNotificacao), false,true);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                duracaoNotificacao=null;
                inicioNotificacao=null;
            }
        }
    }

    /**
     * Returns the first event in the list that overlaps the reservation, after widening it to
     * cover both; accepted reservations are skipped. Returns null when nothing overlaps.
     */
    public WeekViewEvent checkIfExistsConcurrentEvent(Reservation r, ArrayList<WeekViewEvent> events) {

        Calendar start = r.start;
        Calendar end = r.end;

        for (WeekViewEvent e : events) {

            //Apenas eventos que nao sejam marcacoes aceites sao considerados para conflitos
            if(e.getReservation().state == 1 || e.getReservation().state == -4) continue;

            Calendar eventStart = e.getStartTime();
            Calendar eventEnd = e.getEndTime();

            // Counts as overlap when either range cuts into the other or both match exactly;
            // touching ends do not count. Slot 10:00–11:00 and pending 10:30–11:30 overlap;
            // 10:00–11:00 and 11:00–12:00 do not.
            if (((eventStart.before(start) && eventEnd.after(start)) || (eventStart.before(end) && eventEnd.after(end)) ||
                    (start.before(eventStart) && end.after(eventStart)) || (start.before(eventEnd) && end.after(eventEnd))
                    || (eventStart.equals(start) && eventEnd.equals(end))
            )) {
                //Evento conflito calcular dados relativos ao conflito
                Calendar newStart = Calendar.getInstance();
                // The merged event spans the earlier start and the later end: 10:00–11:00 and
                // 10:30–11:30 give 10:00–11:30.
                if (start.before(eventStart)) {
                    newStart.setTime(start.getTime());
                } else {
                    newStart.setTime(eventStart.getTime());
                }

                Calendar newEnd = Calendar.getInstance();
                if (end.after(eventEnd)) {
                    newEnd.setTime(end.getTime());
                } else {
                    newEnd.setTime(eventEnd.getTime());
                }

                // Merged length in minutes: 10:00 to 11:30 gives 90.
                int duracao = (int) ((newEnd.getTime().getTime() - newStart.getTime().getTime()) / (1000 * 60));

                e.setStartTime(newStart);
                e.setEndTime(newEnd);
                e.setColor(ContextCompat.getColor(getContext(), R.color.conflict_event));

                // The first conflict gives a new reservation with count "2"; each later one adds
                // 1, and the event's title shows the count.
                if (e.getReservation().getFrequency() == null) {
                    e.setReservation(new Reservation(newStart, newEnd, duracao, 0));
                    e.getReservation().setFrequency("2");
                    e.setName("2");
                } else {
                    e.getReservation().start = newStart;
                    e.getReservation().end = newEnd;
                    e.getReservation().duration = duracao;

                    String freq = e.getReservation().getFrequency();
                    int nextFreq = Integer.parseInt(freq) + 1;
                    e.getReservation().setFrequency(String.valueOf(nextFreq));
                    e.setName(e.getReservation().getFrequency());
                }

                // Only the first overlapping event is merged.
                return e;
            }
        }

        return null;
    }

    /**
     * Action 1 makes the adapter use the large text size and clear the calendar when a chip
     * changes.
     */
    public void configHorizontalTaskFilters() {
        LinearLayoutManager horizontalLayoutFilters = new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false);
        customAdapterFilterForTasks = new CustomHorizontalFilterAdapter(horizontalLayoutFilters, allTasks,1);
        listViewFilterTasks.setAdapter(customAdapterFilterForTasks);
        listViewFilterTasks.setLayoutManager(horizontalLayoutFilters);
    }


    //Funcao para apresentar uma mensagem de alerta ao utilizador em relacao a algum erro ocorrido
    private void showAlertDialogMessage(String title, String message, boolean result) {

        // Without an activity the dialog cannot be built, so the message is dropped.
        if (getActivity() == null)
            return;

        AlertDialog.Builder alertDialog =
                new AlertDialog.Builder(getContext());
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        // The result flag only decides whether back or tapping outside can close the dialog.
        alertDialog.setCancelable(result);
        // Setting OK Button
        alertDialog.setPositiveButton(R.string.VirtualGymCheckPtAvailability_2, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.create().show();
    }

    /**
     * Opens the reservation list for a time slot; its result comes back to onActivityResult with
     * the same request code.
     */
    public void startNextActivity(Date inicioReserva, Integer duracao, boolean available,boolean hasMessage) {

        Intent intent = new Intent(getContext(), VirtualGymPTListOfReservationsActivity.class);

        // The start goes out as "yyyy-MM-dd HH:mm:ss".
        String dataFormatada2 = simpleDateFormat2.format(inicioReserva);
        String currentGym = prefs.getString("ginasioActual", "");
        String idGinasio = prefs.getString(currentGym, "");

        intent.putExtra("dataInicio", dataFormatada2);
        intent.putExtra("duracao", duracao);
        // Needs an active filter; task type and schedule types are taken from it.
        intent.putExtra("fk_idTipoTarefa", customAdapterFilterForTasks.activeFilter.idFiltro);
        intent.putExtra("idGinasio", idGinasio);
        intent.putExtra("tiposHorario", customAdapterFilterForTasks.activeFilter.extraCond);

        if(hasMessage)
            intent.putExtra("messageDialog", messageDialog);

        startActivityForResult(intent, ConstantsNew.PRE_RESERVES_REQUEST_CODE);
    }

    /**
     * Holds the chip label and the root view, which takes the click.
     */
    class ViewHolderFilters extends RecyclerView.ViewHolder {
        TextView textViewDesc;
        View vi;

        public ViewHolderFilters(View v) {
            super(v);
            vi = v;
            textViewDesc = (TextView) v.findViewById(R.id.textViewDesc);
        }
    }

    /**
     * A filter entry; each constructor fills a different subset of fields: task chips set
     * extraCond, durations set descInt, states set descColor.
     */
    public static class Filter {
        int idFiltro;
        Integer descInt;
        String descColor, extraCond;
        String descString;
        Boolean block, newValue;

        Filter(int idFiltro, int descint, String desc, Boolean block) {
            this.idFiltro = idFiltro;
            this.descInt = descint;
            this.descString = desc;
            this.block = block;
        }

        Filter(int idFiltro, String desc, Boolean block) {
            this.idFiltro = idFiltro;
            this.descString = desc;
            this.block = block;
        }

        Filter(int idFiltro, String desc, Boolean block, String cor) {
            this.idFiltro = idFiltro;
            this.descString = desc;
            this.block = block;
            this.descColor = cor;
        }

        Filter(int idFiltro, int descint, String desc, Boolean block, String tiposHorario) {
            this.idFiltro = idFiltro;
            this.descInt = descint;
            this.descString = desc;
            this.block = block;
            this.extraCond = tiposHorario;
        }
    }


    //Objeto responsavel pela construcao dos filtros
    class CustomHorizontalFilterAdapter extends RecyclerView.Adapter<ViewHolderFilters> {
        List<Filter> filterItems;
        LinearLayoutManager linearLayoutManager;
        Filter activeFilter;
        /**
         * activeID mirrors activeFilter's id and drives the highlight; action 1 marks the task
         * chips of this screen.
         */
        int activeID, action;

        public CustomHorizontalFilterAdapter(LinearLayoutManager horizontalLayoutFilters, List<Filter> filterItems, int action) {
            linearLayoutManager = horizontalLayoutFilters;
            this.filterItems = filterItems;
            this.action = action;

            // A task type id set from outside selects the starting filter once and is then
            // cleared. With no id given, or when no filter has that id, the first filter is used.
            // An empty list leaves no active filter.
            if (idTipoTarefa != null) {
                for (Filter filter : filterItems) {

                    if (filter.idFiltro == Integer.parseInt(idTipoTarefa)) {
                        activeFilter = filter;
                        break;
                    }
                }

                idTipoTarefa = null;
            }

            // The first filter is used when no id was given or no filter matched.
            if (activeFilter == null && !filterItems.isEmpty()) {
                activeFilter = filterItems.get(0);
            }

            if (activeFilter != null)
                activeID = activeFilter.idFiltro;
        }

        @Override
        public ViewHolderFilters onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.multimedia_horizontal_filter_item, viewGroup, false);
            ViewHolderFilters storeFilterViewHolder = new ViewHolderFilters(v);
            return storeFilterViewHolder;
        }

        @Override
        public void onBindViewHolder(final ViewHolderFilters holder, final int position) {
            // Each chip shows its description and is highlighted when its id equals activeID.
            final Filter item = filterItems.get(position);

            holder.textViewDesc.setText(item.descString);

            if (item.idFiltro == activeID) {
                holder.textViewDesc.setBackgroundResource(R.drawable.active_category_background);
                holder.textViewDesc.setTypeface(null, Typeface.BOLD);
            } else {
                holder.textViewDesc.setBackgroundResource(R.color.transparent_event);
                holder.textViewDesc.setTypeface(null, Typeface.NORMAL);
            }

            // Text sizes are in raw pixels, so they do not scale with screen density.
            if (action == 1)
                holder.textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60);
            else
                holder.textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);

            holder.vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // While any day is loading, a tap only shows the progress dialog again and the
                    // selection is not changed.
                    if(loadingDays.size() > 0)
                    {
                        try
                        {
                            progressDialog.show();
                        }catch (Exception e){}
                    }
                    else
                    {
                        // Tapping the active chip does nothing.
                        if (activeID != item.idFiltro) {
                            activeID = item.idFiltro;
                            activeFilter = item;

                            //Limpar os dados para voltar a carregar os eventos com o novo filtro
                            if (action == 1) {
                                // Clearing and refreshing makes the loader fetch the visible days
                                // again with the new filter.
                                clearDataSets();
                                mWeekView.notifyDatasetChanged();
                            }

                            // Rebinds every chip so the highlight moves to the tapped one.
                            notifyDataSetChanged();

                            // Scrolls so a chip at either edge of the strip is fully visible.
                            if (linearLayoutManager.findFirstVisibleItemPosition() == position) {
                                linearLayoutManager.scrollToPosition(position);
                            } else if (linearLayoutManager.findLastVisibleItemPosition() == position) {
                                linearLayoutManager.scrollToPositionWithOffset(position, 1);
                            }
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return filterItems.size();
        }
    }

    /**
     * Empties every cache and static list so the next loader pass fetches again;
     * configurationComplete and the active filter are kept.
     */
    public void clearDataSets()
    {
        events.clear();
        eventsFiltered.clear();
        reservationsPerDay.clear();
        acceptedReservations.clear();
        pendingReservations.clear();
        rejectedReservations.clear();
        disp.clear();
        states.clear();
        durations.clear();

        // Restarts the countdown, and the next request asks for the filter lists again.
        n=3;
        getFilters = true;
    }
}
