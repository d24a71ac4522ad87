/*
 * Shows one day at a time of bookable gym blocks, colour-coded by how full each block is, along
 * with a live occupancy bar for the selected gym. On first creation it fetches calendar settings,
 * then a week-view loader asks for each visible day; days not yet cached and inside the allowed
 * window trigger getData, which fetches, caches and colours the blocks, and later refreshes the
 * view through checkIfComplete. The two maps keyed by year and day of year are the shared cache,
 * and clearing them (refresh, observer, block-details result) forces a refetch. Tapping a block
 * opens the details screen; picking another gym stores it in preferences and asks the host
 * activity to reload.
 */
package com.syrevan.FMFitnessMove;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alamkanak.weekview.CustomWeekViewGymReservations;
import com.alamkanak.weekview.DateTimeInterpreter;
import com.alamkanak.weekview.Reservation;
import com.alamkanak.weekview.WeekViewEvent;
import com.alamkanak.weekview.WeekViewLoader;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.library.Constants;
import com.syrevan.FMFitnessMove.library.ConstantsNew;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.ProgressBuilder;
import com.syrevan.FMFitnessMove.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Field values survive when only the view is recreated, so onCreateView checks whether arguments,
 * caches and gym lists are already filled before reading or fetching them again.
 */
public class VirtualGymGymReservationsFragment extends Fragment {

    private TextView textViewLotation;
    private TextView textViewLastUpdate;
    private TextView textViewMaxLotation;
    private TextView textViewData;
    private TextView textView1,textView2,textView3;
    private RelativeLayout relativeLayoutLiveLotation;
    private ImageView imageViewUpdate;
    private ImageView imageViewFilterList;
    private ImageView previousButton;
    private ImageView nextButton;
    private View viewCorrectLayout;
    private ProgressBar progressBar;
    private ProgressBar progressBarAux;
    /**
     * Day currently shown in the header. toWeekViewPeriodIndex sets it, and the previous/next
     * buttons and configWeekView start from it.
     */
    Calendar currentDay;
    private SharedPreferences prefs;

    /**
     * Layout mode codes; setNumberOfVisibleDays(1) in configWeekView always shows a single day.
     */
    private static final int TYPE_DAY_VIEW = 1;
    private static final int TYPE_THREE_DAY_VIEW = 2;
    private static final int TYPE_WEEK_VIEW = 3;

    private CustomWeekViewGymReservations mWeekView;
    Button buttomGymName;
    /**
     * Gym totals and reservation bounds copied from the "configs" object of the most recent
     * getRoomBlocks response; maxLotation is also the fallback capacity for blocks that lack their
     * own.
     */
    private int currentGymIndex = 0;
    int maxLotation=0,inicioReserva=0,fimReserva=0;
    Integer realTimeLotation = null;
    Date lastUpdateDateDate = null;
    int periodDuration = 0;
    /**
     * Booking window in days: the loader fetches only days from today minus
     * nDaysVisibleToClientInPast up to today plus nDaysVisibleToClient minus one. Server settings
     * replace these defaults.
     */
    int nDaysVisibleToClient=7;
    int nDaysVisibleToClientInPast=0;
    SimpleDateFormat simpleDateFormatDate;
    SimpleDateFormat simpleDateFormatDateDisplay;
    SimpleDateFormat simpleDateFormatHour;
    SimpleDateFormat simpleDateFormatDataBase;
    /**
     * Block cache keyed by year and day of year written with no padding, e.g. day 45 of 2024 is
     * "202445". events holds what was fetched; eventsFiltered is what the loader returns.
     */
    private HashMap<String, List<WeekViewEvent>> events,eventsFiltered;
    private ArrayList<Integer> gymIds;
    private ArrayList<String> gymDescs;
    /**
     * Gym names split from the "listOfGyms" preference; the chooser dialogs list these and store
     * the chosen name.
     */
    private ArrayList<String> spinnerArray = new ArrayList<String>();
    private ProgressBuilder progressDialog;

    private int mWeekViewType = TYPE_DAY_VIEW;
    private int idTiposReserva=0;
    private int percentagem=0,esconderLotacaoCinza=0;
    private String descricao="";
    /**
     * Pre-reservation limits with their defaults; getData replaces them with server values and
     * turns them into the preReservationStart/End instants.
     */
    int limiteMinutosPreReservas = -60;
    Calendar preReservationStart;
    int limiteHorasPreReservas = 72;
    Calendar preReservationEnd;
    private int currentGymIndexAux = 0;
    /**
     * Set once the calendar settings are applied. Until then the loader returns empty days and
     * never calls getData.
     */
    boolean configsDone = false;
    /**
     * First visible hour recorded on every touch, so a recreated view scrolls back to the same
     * place instead of the current hour.
     */
    public Double currentScroledHour;

    /**
     * State labels from the settings response; states 1 to 3 fill the legend text views.
     */
    String gym_reservation_state_1,gym_reservation_state_2,gym_reservation_state_3,gym_reservation_state_0;

    public ArrayList<Integer> idOpcoesReservaList;
    public ArrayList<Integer> durationsList;
    public ArrayList<String> opcoesDuracaoList;
    /**
     * Static copies of the duration option lists, shared by all instances. onCreateView rebuilds
     * them from the instance lists and getData appends to them after its first fill.
     */
    public static ArrayList<Integer> idOpcoesReservaListStatic;
    public static ArrayList<Integer> durationsListStatic;
    public static ArrayList<String> opcoesDuracaoListStatic;
    /**
     * Last successful settings response, kept so setCalendarConfigurations can reapply it when the
     * view is recreated without a new request.
     */
    JSONObject jsonResponse;
    /**
     * Fill ratio boundary between state 1 and state 2; a ratio of 1 or more is always state 3.
     */
    float calPercentage;
    /**
     * Gym id string last read in getData; the block click listener sends it as an integer extra.
     */
    String idGinasio;

    public class NameObserver implements Observer {

        private String name = null;
        /**
         * Any String notification empties both caches, so the week view reloads and getData
         * refetches every visible day.
         */
        public void update(Observable subject, Object arg) {
            Object obj = arg;
            if(obj instanceof String) {
                events.clear();
                eventsFiltered.clear();
                mWeekView.notifyDatasetChanged();
            }
        }
    }

    WeekViewLoader mWeekViewLoader = new WeekViewLoader() {
        @Override
        public double toWeekViewPeriodIndex(Calendar instance) {
            SimpleDateFormat simpleDateFormatDateDisplayAux = new SimpleDateFormat("EEEE',' dd 'de' MMMM 'de' yyyy");
            SimpleDateFormat simpleDateFormatWeekDay = new SimpleDateFormat("EEEE");
            SimpleDateFormat simpleDateFormatDayMonthYear = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy");
            // Default-locale formatters are swapped for the app locale when LayoutUtilities
            // provides one.
            if(LayoutUtilities.getLocale()!=null) {
                simpleDateFormatDateDisplayAux = new SimpleDateFormat("EEEE',' dd 'de' MMMM 'de' yyyy", LayoutUtilities.getLocale());
                simpleDateFormatWeekDay = new SimpleDateFormat("EEEE", LayoutUtilities.getLocale());
                simpleDateFormatDayMonthYear = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy", LayoutUtilities.getLocale());
            }
            try {
                // Builds a short weekday: first letter upper case, next two lower case, then "., "
                // and the date in lower case. Any exception, such as a weekday name shorter than
                // three characters making substring throw, falls back to the full single-pattern
                // format.
                textViewData.setText(simpleDateFormatWeekDay.format(instance.getTime()).substring(0,1).toUpperCase() + simpleDateFormatWeekDay.format(instance.getTime()).substring(1,3).toLowerCase() + "., " + simpleDateFormatDayMonthYear.format(instance.getTime()).toLowerCase());
            } catch (Exception e) {
                textViewData.setText(simpleDateFormatDateDisplayAux.format(instance.getTime()));
            }
            currentDay = instance;
            int dayOfYear = instance.get(Calendar.DAY_OF_YEAR);
            return Integer.parseInt("" + instance.get(Calendar.YEAR) + "" + "000" + "" + dayOfYear);
        }

        @Override
        public List<? extends WeekViewEvent> onLoad(int instance,Boolean json) {
            if(!json){
                return new ArrayList<WeekViewEvent>();
            }
            else {
                String periodIndexAux = String.valueOf(instance);
                // Decodes the index from toWeekViewPeriodIndex: "2024000045" gives year 2024 from
                // the first four digits, and removing "2024" leaves "000045", which parses as 45.
                int year = Integer.parseInt(periodIndexAux.substring(0,4));
                int dayOfYear = Integer.parseInt(periodIndexAux.replace(String.valueOf(year), ""));
                try{
                    // Sets the JVM default locale from RestClient.lang split on "_" into language
                    // and country; a null or single-part value throws and selects pt_PT.
                    // Formatters built later without a locale, as in getData, use this default.
                    Locale locale = new Locale(RestClient.lang.split("_")[0], RestClient.lang.split("_")[1]); Locale.setDefault(locale);
                }catch (Exception e){
                    Locale locale = new Locale("pt", "PT"); Locale.setDefault(locale);
                }
                // Before settings arrive, every day is empty; afterwards the cached filtered list
                // is used when present.
                List<WeekViewEvent> matchedEvents = configsDone ? (eventsFiltered.containsKey("" + year + "" + dayOfYear) ? eventsFiltered.get("" + year + "" + dayOfYear) : new ArrayList<WeekViewEvent>()) :  new ArrayList<WeekViewEvent>();
                if (configsDone) {
                    if (! eventsFiltered.containsKey("" + year  + dayOfYear)) {
                        matchedEvents = new ArrayList<WeekViewEvent>();
                        // Window check: with nDaysVisibleToClient 7 and nDaysVisibleToClientInPast
                        // 0, a Monday allows Monday to Sunday. Both bounds and inputDate carry the
                        // current time of day, so they compare as whole days.
                        Calendar firstAllowedDay = Calendar.getInstance();
                        Calendar lastAllowedDay = (Calendar) firstAllowedDay.clone();
                        Calendar inputDate = (Calendar) firstAllowedDay.clone();inputDate.set(Calendar.YEAR, year);inputDate.set(Calendar.DAY_OF_YEAR, dayOfYear);
                        firstAllowedDay.add(Calendar.DAY_OF_MONTH, -nDaysVisibleToClientInPast);
                        lastAllowedDay.add(Calendar.DAY_OF_MONTH, nDaysVisibleToClient-1);
                        if(inputDate.before(firstAllowedDay) || inputDate.after(lastAllowedDay)) {
                            matchedEvents = new ArrayList<WeekViewEvent>();
                        }
                        else {
                            // Fetches asynchronously; meanwhile this call still returns the empty
                            // list set above.
                            getData(year, dayOfYear);
                        }
                    } else {
                        // A cached key whose list is present returns it, even when the list was
                        // emptied in place by a pending getData.
                        if (eventsFiltered.get("" + year + "" + dayOfYear) != null) {
                            matchedEvents = eventsFiltered.get("" + year + "" + dayOfYear);
                        }
                    }
                }

                return matchedEvents;
            }
        }
    };
    /**
     * Event id counter raised for every parsed block across all loads, so ids stay unique for the
     * fragment's lifetime.
     */
    Integer idInt=0;
    /**
     * Latest live occupancy values. lotacaoTempoReal is null whenever the last update gave no
     * usable data, and that hides the panel.
     */
    Integer lotacaoTempoReal=null,lotacaoMaximaTempoReal=null;
    int asPercentage = 0,hideTotal = 0;

    CustomWeekViewGymReservations.EventClickListener mEventClickListener = new CustomWeekViewGymReservations.EventClickListener() {
        @Override
        public void onEventClick(WeekViewEvent event, RectF eventRect) {
            Intent i = new Intent(getActivity().getApplicationContext(), VirtualGymGymReservationsBlockDetails.class);
            i.putExtra("maxLotation" , maxLotation);
            i.putExtra("dataInicio" , simpleDateFormatDataBase.format(event.getReservation().start.getTime()));
            i.putExtra("dataFim" , simpleDateFormatDataBase.format(event.getReservation().end.getTime()));
            i.putExtra("idTiposReserva" , idTiposReserva);
            i.putExtra("descricao" , descricao);
            i.putExtra("lotacao" , event.getReservation().maxReservations);
            i.putExtra("totalReservas" , event.getReservation().nReservations);
            try{
                // idGinasio is null before any getData call, or may be non-numeric; the extra is
                // then silently left out.
                i.putExtra("fk_idGinasio" , Integer.parseInt(idGinasio));
            } catch(Exception e) {}
            startActivityForResult(i, ConstantsNew.OPEN_BLOCK_DETAILS_REQUEST_CODE);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflaterParam, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflaterParam.inflate(R.layout.gym_reservation_layout, container, false);

        // Arguments are read only while idTiposReserva is still 0, i.e. on the first view of this
        // instance; later views keep the values already held.
        if(idTiposReserva ==0){
            idTiposReserva = getArguments().getInt("idTiposReserva");
            percentagem = getArguments().getInt("percentagem");
            esconderLotacaoCinza = getArguments().getInt("esconderLotacaoCinza");
            descricao = getArguments().getString("descricao");
        }

        // First creation makes empty caches and lists; a recreated view keeps the cached days and
        // refills the static lists from the instance lists.
        if(events==null || eventsFiltered==null || idOpcoesReservaList==null) {
            events = new HashMap<String, List<WeekViewEvent>>();
            eventsFiltered = new HashMap<String, List<WeekViewEvent>>();
            idOpcoesReservaList = new ArrayList<>();
            durationsList = new ArrayList<>();
            opcoesDuracaoList = new ArrayList<>();
            idOpcoesReservaListStatic = new ArrayList<>();
            durationsListStatic = new ArrayList<>();
            opcoesDuracaoListStatic = new ArrayList<>();
        }
        else{
            idOpcoesReservaListStatic = new ArrayList<>();
            durationsListStatic = new ArrayList<>();
            opcoesDuracaoListStatic = new ArrayList<>();
            idOpcoesReservaListStatic.addAll(idOpcoesReservaList);
            durationsListStatic.addAll(durationsList);
            opcoesDuracaoListStatic.addAll(opcoesDuracaoList);
        }

        importAssets(rootView);
        // Read after importAssets, which sets prefs; an absent member number becomes the empty
        // string.
        this.numSocio = prefs.getString("numSocio", "");

        setHasOptionsMenu(true);

        //getGymIds
        if((gymDescs== null && gymIds==null) || jsonResponse == null) {
            // No gym lists or stored response yet means settings were never fetched successfully. The request is asynchronous and
            // configsDone stays false until it succeeds.
            getCalendarConfigurations();
        }
        else{
            try {
                // Reapplies the stored settings response. Any exception is only printed, and
                // configsDone is set anyway so the loader starts fetching days.
                setCalendarConfigurations();
            } catch (Exception e) {
                e.printStackTrace();
            }
            configsDone = true;
        }

        configWeekView();
        // Redraws the live occupancy panel from values kept in fields; when they are null it is
        // hidden.
        if(events!=null && eventsFiltered!=null && idOpcoesReservaList != null) {
            setUpLiveLotations();
        }

        setHasOptionsMenu(true);
        return rootView;
    }

    private NameObserver nameObserver;

    @Override
    public void onResume() {
        // Each resume registers a new NameObserver with the activity's ms through addObserver,
        // linking those notifications to the cache reset; onPause removes it again.
        super.onResume();
        MainActivity MainActivity = (MainActivity) getActivity();
        nameObserver = new NameObserver();
        MainActivity.ms.addObserver(nameObserver);//register for events
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null && nameObserver != null) {
            mainActivity.ms.deleteObserver(nameObserver);
        }
        nameObserver = null;
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        // Adds the shared menu and hides the calendar-type entry; the chooser is opened instead
        // through the filter icon.
        getActivity().getMenuInflater().inflate(R.menu.users_menu, menu);
        // Splitting an empty preference gives one empty name, so get(0) below never fails; a
        // single name hides the filter icon.
        final ArrayList<String> listOfGyms= new ArrayList<String>(Arrays.asList(prefs.getString("listOfGyms", "").split(";")));

        MenuItem item2 = menu.findItem(R.id.calendartype_filter);
        item2.setVisible(false);

        SharedPreferences.Editor prefsEditor = prefs.edit();

        // With no current gym stored, the first listed gym name becomes the current one.
        if(prefs.getString("ginasioActual","").equals("")){
            prefsEditor.putString("ginasioActual", listOfGyms.get(0));
            prefsEditor.apply();
        }

        spinnerArray = listOfGyms;
        if(spinnerArray.size()>1){
            imageViewFilterList.setVisibility(View.VISIBLE);
        }
        else{
            imageViewFilterList.setVisibility(View.GONE);
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle presses on the action bar items
        switch (menuItem.getItemId()) {
            case R.id.calendartype_filter:

                AlertDialog.Builder localCalendarBuilder = new AlertDialog.Builder(getActivity());
                localCalendarBuilder.setTitle(getString(R.string.choose_gym_block_reservations));
                localCalendarBuilder.setItems(spinnerArray.toArray(new CharSequence[spinnerArray.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Saves the chosen gym name and, under "lastOpenReservesGym", the id
                        // stored under that name ("2" when none is stored; a non-numeric value
                        // makes parseInt throw). idTiposReserva is saved for the reload the
                        // activity performs.
                        currentGymIndexAux=item;
                        SharedPreferences.Editor prefsEditor = prefs.edit();
                        prefsEditor.putString("ginasioActual", spinnerArray.get(currentGymIndexAux));
                        prefsEditor.apply();
                        prefs.edit().putInt("lastOpenReservesGym",Integer.parseInt(prefs.getString(spinnerArray.get(currentGymIndexAux), "2"))).apply();
                        prefs.edit().putInt("idTiposReservaForReload",idTiposReserva).apply();
                        if(getActivity()!=null) {
                            ((MainActivity)getActivity()).reloadOnlineReservs();
                        }
                    }
                });

                AlertDialog alertLocalCalendars = localCalendarBuilder.create();
                alertLocalCalendars.show();

                return true;
            case R.id.refreshItem:

                // Refresh empties both caches; notifyDatasetChanged makes the view ask the loader
                // again, which refetches each visible day inside the window.
                events.clear();
                eventsFiltered.clear();
                mWeekView.notifyDatasetChanged();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Fetches gym list and calendar settings for this reservation type with a GET, sending the
     * access token read from preferences. Success fills gymIds and gymDescs, stores the response,
     * applies it and lets the loader start fetching days.
     */
    public void getCalendarConfigurations(){
        progressDialog.showProgressDialog();

        // New lists are made before the request, so gymIds is non-null from here on and a
        // recreated view takes the stored-settings path.
        gymIds = new ArrayList<>();
        gymDescs = new ArrayList<>();

        RequestParams params = new RequestParams();
        params.put("idTiposReserva", idTiposReserva);
        RestClient.currentToken = this.getActivity().getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiCalendarAndSchedule.php?method=getAllCalendarConfigurationsForClientApp", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String res = "";
                try {
                    // UTF-8 is always supported, so res is not left empty by this catch; an empty
                    // body still reaches the JSON parse and its error dialog.
                    res = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject allCalendarConfigurationsForClientApp = new JSONObject(res);
                    Integer successGetAllCalendarConfigurationsForClientApp = Integer.valueOf(allCalendarConfigurationsForClientApp.getInt("successGetAllCalendarConfigurationsForClientApp"));
                    if(successGetAllCalendarConfigurationsForClientApp == 1) {
                        JSONArray allGyms = new JSONArray();
                        // A missing "allGyms" array counts as no gyms rather than an error.
                        if(allCalendarConfigurationsForClientApp.has("allGyms")){
                            allGyms = allCalendarConfigurationsForClientApp.getJSONArray("allGyms");
                        }

                        for(int i=0;i<allGyms.length();i++) {
                            JSONObject current = allGyms.getJSONObject(i);
                            gymIds.add(current.getInt("idGinasio"));
                            gymDescs.add(current.getString("descricao"));
                        }

                        if(getActivity()!=null) {
                            // Rebuilds the options menu so it reflects the new gym data.
                            getActivity().invalidateOptionsMenu();
                        }

                        jsonResponse = allCalendarConfigurationsForClientApp;
                        setCalendarConfigurations();
                        // configsDone is set only after the settings are applied, so the loader
                        // never asks for days with default window values.
                        configsDone = true;
                        mWeekView.notifyDatasetChanged();
                    } else {
                        String title = allCalendarConfigurationsForClientApp.getString("title");
                        String message = allCalendarConfigurationsForClientApp.getString("message");
                        // A flag other than 1 shows the server's own title and message; a missing
                        // key throws and the generic communication dialog is shown instead.
                        showAlertDialogMessage(title, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }

                // Runs on every success outcome, including after an error dialog.
                progressDialog.dismissProgressDialog();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The failure dialog and dismissal need an attached fragment and a live activity;
                // otherwise the callback does nothing.
                if (VirtualGymGymReservationsFragment.this.isAdded() && getActivity()!=null && !getActivity().isFinishing() && progressDialog!=null) {
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    progressDialog.dismissProgressDialog();
                }
            }
        });
    }
    /**
     * Applies the stored settings response: visibility window, state labels, fill threshold and
     * the live-occupancy refresh button. Throws JSONException when a required key is missing,
     * leaving later fields unchanged.
     */
    public void setCalendarConfigurations() throws JSONException{
        nDaysVisibleToClient = jsonResponse.getInt("nDaysVisibleToClient");
        nDaysVisibleToClientInPast = jsonResponse.getInt("nDaysVisibleToClientInPast");
        gym_reservation_state_0 = jsonResponse.getString("myReservesLabel");
        gym_reservation_state_1 = jsonResponse.getString("lowLabel");
        gym_reservation_state_2 = jsonResponse.getString("mediumLabel");
        gym_reservation_state_3 = jsonResponse.getString("highLabel");

        textView1.setText(gym_reservation_state_1);
        textView2.setText(gym_reservation_state_2);
        textView3.setText(gym_reservation_state_3);

        // The threshold comes as a string, e.g. "0.5": a block at 0.5 of capacity or more is state
        // 2, below it state 1.
        calPercentage = Float.parseFloat(jsonResponse.getString("calPercentage"));

        imageViewUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Refresh button: fetches live occupancy for the current gym, whose id is stored
                // in preferences under the gym's name.
                progressDialog.showProgressDialog();

                RequestParams params = new RequestParams();
                String ginasioAtual = prefs.getString("ginasioActual", "");
                params.put("fk_idGinasio", prefs.getString(ginasioAtual, ""));

                RestClient.currentToken = VirtualGymGymReservationsFragment.this.getActivity().getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE).getString("accessToken", "accessToken");
                RestClient.get("apiCalendarAndSchedule.php?method=getLiveGymLotation", params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        progressDialog.dismissProgressDialog();

                        String res = "";
                        try {
                            res = new String(responseBody, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        JSONObject getLiveGymLotationResult = null;
                        try {
                            getLiveGymLotationResult = new JSONObject(res);
                            Integer successGetLiveGymLotation = Integer.valueOf(getLiveGymLotationResult.getInt("successGetLiveGymLotation"));

                            // Success passes "lotationMap" through with show true; any other flag,
                            // a parse error or a network failure hides the panel by passing an
                            // empty object with show false.
                            if(successGetLiveGymLotation.intValue()==1) {
                                JSONObject getLiveGymLotation = getLiveGymLotationResult.getJSONObject("lotationMap");
                                setUpLiveLotations(getLiveGymLotation, true);
                            }
                            else{
                                setUpLiveLotations(new JSONObject(), false);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            try {
                                setUpLiveLotations(new JSONObject(), false);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        if (VirtualGymGymReservationsFragment.this.isAdded() && getActivity()!=null && !getActivity().isFinishing() && progressDialog!=null) {
                            progressDialog.dismissProgressDialog();

                            try {
                                setUpLiveLotations(new JSONObject(), false);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                });
            }
        });
    }

    public void configWeekView() {

        mWeekView.setWeekViewLoader(mWeekViewLoader);
        mWeekView.setOnEventClickListener(mEventClickListener);
        mWeekView.setNumberOfVisibleDays(1);
        // Display options from the fragment arguments are set directly on the custom view.
        mWeekView.percentagem = this.percentagem;
        mWeekView.esconderLotacaoCinza = this.esconderLotacaoCinza;
        // Converts 8 dp and 12 sp to pixels for the current screen density, then truncates to int.
        mWeekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        mWeekView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        mWeekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));

        Double currentHour = (double) new Date().getHours();

        // A recreated view returns to the day and scroll hour held from the previous view; a new
        // one starts at the current hour.
        if(currentDay != null) {
            mWeekView.goToDate(currentDay);
        }
        if(this.currentScroledHour==null) {
            mWeekView.goToHour(currentHour);
        }
        else{
            mWeekView.goToHour(currentScroledHour);
        }

        // Header format for one visible day with full weekday names.
        setupDateTimeInterpreter(false, 1);

        mWeekView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Records the scroll position on each touch; returning false lets the week view
                // still handle the touch.
                currentScroledHour = mWeekView.getFirstVisibleHour();
                return false;
            }
        });

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)viewCorrectLayout.getLayoutParams();
        // Sets the spacer view's height to the week view's header text height so the surrounding
        // layout lines up with it.
        layoutParams.height = mWeekView.getHeaderTextHeight();
        viewCorrectLayout.requestLayout();
    }

    private void setupDateTimeInterpreter(final boolean shortDate, final int nDays) {
        // Formats the week view's own day and hour labels, with the same default-locale setup as
        // the loader.
        mWeekView.setDateTimeInterpreter(new DateTimeInterpreter() {
            @Override
            public String interpretDate(Calendar date) {
                String weekday = "";
                SimpleDateFormat sdf = null;
                try{
                    Locale locale = new Locale(RestClient.lang.split("_")[0], RestClient.lang.split("_")[1]); Locale.setDefault(locale);
                }catch (Exception e){
                    Locale locale = new Locale("pt", "PT"); Locale.setDefault(locale);
                }
                // One visible day gives "weekday, dd de MMMM de yyyy"; more days give an
                // abbreviated weekday and " d/M", e.g. " 5/3". shortDate keeps only the first
                // letter of the weekday.
                if(nDays==1){
                    weekday = new SimpleDateFormat("EEEE','").format(date.getTime());
                    sdf = new SimpleDateFormat(" dd 'de' MMMM 'de' yyyy");
                }
                else{
                    weekday = new SimpleDateFormat("EEE,").format(date.getTime());
                    sdf = new SimpleDateFormat(" d/M");
                }
                String format = sdf.format(date.getTime());
                return shortDate ? weekday.charAt(0) + format : weekday + format;
            }

            @Override
            public String interpretTime(int hour) {
                // Pads hours 0 to 9 to two digits: 7 gives "07:00", 13 gives "13:00".
                if(hour<=9){
                    return "0" + hour + ":00";
                }
                return hour + ":00";
            }
        });
    }

    /**
     * Fetches blocks for one day of the current gym and stores them under that day's key;
     * checkIfComplete then refreshes the view. Lists already cached for the key are emptied in
     * place first, so anything still holding them shows an empty day until the reply arrives.
     */
    public void getData(final int year, final int dayOfYear) {

        String key = "" + year + "" + dayOfYear;
        if (events.containsKey(key)) {
            events.get(key).clear();
        }
        if (eventsFiltered.containsKey(key)) {
            eventsFiltered.get(key).clear();
        }

        SimpleDateFormat simpleDateFormatEventsAux = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Builds the requested day from the loader's year and day of year; only its date part is
        // sent, as both start and end, so one day is requested.
        Calendar c = GregorianCalendar.getInstance();
        c.set(Calendar.DAY_OF_YEAR, dayOfYear);
        c.set(Calendar.YEAR, year);

        String date = simpleDateFormatDate.format(c.getTime());

        progressDialog.showProgressDialog();

        // "ginasioActual" holds a gym name, and the gym's id is stored under that name as its own
        // key.
        String ginasioAtual = prefs.getString("ginasioActual", "");
        idGinasio = prefs.getString(ginasioAtual, "");

        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("fk_idGinasio", idGinasio);
            paramsJson.put("dataInicio", date);
            paramsJson.put("dataFim", date);
            paramsJson.put("fk_idTiposReserva", idTiposReserva);
            // modoReserva is always sent as 2 and the staff number comes from preferences; a JSON
            // put failure is only printed.
            paramsJson.put("modoReserva", 2);
            paramsJson.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(paramsJson.toString(), "UTF-8");

        RestClient.currentToken = this.getActivity().getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getContext(), Constants.BASE_URL, "apiCalendarAndSchedule.php?method=getRoomBlocks", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String res = "";
                try {
                    res = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject getRoomBlocks = new JSONObject(res);
                    Integer successGetRoomBlocks = Integer.valueOf(getRoomBlocks.getInt("successGetRoomBlocks"));

                    if(successGetRoomBlocks.intValue()==1) {

                        // Server settings from this reply replace the defaults for capacity,
                        // bounds, block size and pre-reservation limits.
                        JSONObject configs = getRoomBlocks.getJSONObject("configs");
                        maxLotation = configs.getInt("lotacaoTotalBloco");
                        inicioReserva = configs.getInt("inicioReserva");
                        fimReserva = configs.getInt("fimReserva");
                        periodDuration = configs.getInt("showTamanhoBloco");
                        limiteMinutosPreReservas = configs.getInt("limiteMinutosPreReservas");
                        preReservationStart = Calendar.getInstance();
                        // The minute limit is subtracted from now: the default -60 puts the start
                        // one hour ahead, a value of 30 puts it 30 minutes back.
                        preReservationStart.add(Calendar.MINUTE, -limiteMinutosPreReservas);
                        limiteHorasPreReservas = configs.getInt("limiteHorasPreReservas");
                        preReservationEnd = Calendar.getInstance();
                        preReservationEnd.add(Calendar.HOUR_OF_DAY, limiteHorasPreReservas);

                        try {
                            // Each day reply can carry live occupancy too; a missing map or any
                            // error while reading it hides the panel.
                            if(getRoomBlocks.has("lotationMap")) {
                                JSONObject getLiveGymLotation = getRoomBlocks.getJSONObject("lotationMap");
                                setUpLiveLotations(getLiveGymLotation, true);
                            }
                            else {
                                JSONObject getLiveGymLotation = new JSONObject();
                                setUpLiveLotations(getLiveGymLotation, false);
                            }
                        } catch (Exception e) {
                            JSONObject getLiveGymLotation = new JSONObject();
                            setUpLiveLotations(getLiveGymLotation, false);
                        }

                        // Duration options are read only from the first reply that fills them and
                        // then copied to the static lists, so later days never add duplicates.
                        if(idOpcoesReservaList.size()==0) {
                            JSONArray duracoes = new JSONArray();
                            if(configs.has("duracoes")){
                                duracoes = configs.getJSONArray("duracoes");
                            }

                            for (int i = 0; i < duracoes.length(); i++) {
                                JSONObject current = duracoes.getJSONObject(i);
                                idOpcoesReservaList.add(current.getInt("idOpcoesReserva"));
                                durationsList.add(current.getInt("parametroValidacao"));
                                opcoesDuracaoList.add(current.getString("descricao"));
                            }

                            idOpcoesReservaListStatic.addAll(idOpcoesReservaList);
                            durationsListStatic.addAll(durationsList);
                            opcoesDuracaoListStatic.addAll(opcoesDuracaoList);
                        }

                        List<WeekViewEvent> matchedEvents = new ArrayList<WeekViewEvent>();
                        JSONArray getRoomBlocksVector = new JSONArray();
                        if(getRoomBlocks.has("getRoomBlocks")){
                            getRoomBlocksVector = getRoomBlocks.getJSONArray("getRoomBlocks");
                        }

                        // Turns each block into a coloured event. A block whose start or end does
                        // not parse is skipped and no event is made for it.
                        for (int z = 0; z < getRoomBlocksVector.length(); z++) {
                            JSONObject reserva = getRoomBlocksVector.getJSONObject(z);

                            idInt++;
                            Integer totalReservations = reserva.getInt("totalReservations");
                            Date startTime = null, endTime = null;

                            try {
                                startTime = simpleDateFormatEventsAux.parse(reserva.getString("start"));
                                endTime = simpleDateFormatEventsAux.parse(reserva.getString("end"));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            if(startTime !=null && endTime != null) {
                                Calendar startTimeAux = new GregorianCalendar();startTimeAux.setTime(startTime);
                                Calendar endTimeAux = new GregorianCalendar();endTimeAux.setTime(endTime);

                                int lotacaoMaximaReal = 0;
                                try {
                                    // Blocks without their own "lotacaoMaxima" use the gym-wide
                                    // block capacity.
                                    lotacaoMaximaReal = reserva.getInt("lotacaoMaxima");
                                } catch (Exception e) {
                                    lotacaoMaximaReal = maxLotation;
                                }

                                // Fill ratio picks the state: with calPercentage 0.5 and capacity
                                // 20, 3 bookings (0.15) give state 1, 12 (0.6) state 2 and 20
                                // (1.0) state 3. A zero capacity gives an infinite or NaN ratio,
                                // which fails both range tests and lands in state 3.
                                float percentagem = (float) totalReservations / (float) lotacaoMaximaReal;
                                int colorId;
                                int estado;
                                if (percentagem >= 0 && percentagem < calPercentage) {
                                    colorId = R.color.gym_reservation_state_1;
                                    estado = 1;
                                } else if (percentagem >= calPercentage && percentagem < 1) {
                                    colorId = R.color.gym_reservation_state_2;
                                    estado = 2;
                                } else {
                                    colorId = R.color.gym_reservation_state_3;
                                    estado = 3;
                                }

                                Reservation reservation = new Reservation(startTimeAux, endTimeAux, periodDuration, totalReservations, lotacaoMaximaReal, estado);

                                WeekViewEvent reservationEvent = new WeekViewEvent(idInt, "", startTimeAux, endTimeAux);
                                reservationEvent.setReservation(reservation);
                                // Colour is set only while attached, since getContext is needed to
                                // resolve the resource.
                                if(getActivity()!=null) {
                                    reservationEvent.setColor(ContextCompat.getColor(getContext(), colorId));
                                }

                                matchedEvents.add(reservationEvent);
                            }
                        }

                        // The new list replaces the cached one; filterEvents copies it for the
                        // loader and triggers the refresh.
                        events.put(key, matchedEvents);
                        filterEvents(key);
                    }

                    // A "message" is shown whether or not the flag was 1, with the title
                    // defaulting to empty and the day's date string passed along.
                    if(getRoomBlocks.has("message")) {
                        String title = "";
                        if(getRoomBlocks.has("title")){
                            title = getRoomBlocks.getString("title");
                        }
                        String message = getRoomBlocks.getString("message");
                        LayoutUtilities.showAlertDialogMessageOneTime(getActivity(), date, title, message);
                    }

                    progressDialog.dismissProgressDialog();
                } catch (JSONException e) {
                    e.printStackTrace();

                    if(getActivity()!=null) {
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    }
                    progressDialog.dismissProgressDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // As with the settings call, failures are reported only while the fragment is
                // attached to a live activity.
                if (VirtualGymGymReservationsFragment.this.isAdded() && getActivity()!=null && !getActivity().isFinishing() && progressDialog!=null) {
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    progressDialog.dismissProgressDialog();
                }
            }
        });
    }

    /**
     * Binds the views, opens the preferences, builds the shared date formatters and wires the day
     * navigation and gym chooser. Must run before anything that uses prefs, the formatters or the
     * views.
     */
    private void importAssets(View rootView) {
        progressDialog = new ProgressBuilder(getActivity(), getString(R.string.VirtualGymTaskEditorActivity_21));
        mWeekView = (CustomWeekViewGymReservations) rootView.findViewById(R.id.weekView);
        textView1 = (TextView) rootView.findViewById(R.id.textView1);
        textView2 = (TextView) rootView.findViewById(R.id.textView2);
        textView3 = (TextView) rootView.findViewById(R.id.textView3);
        relativeLayoutLiveLotation = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutLiveLotation);imageViewFilterList = (ImageView) rootView.findViewById(R.id.imageViewFilterList);
        textViewLotation = (TextView) rootView.findViewById(R.id.textViewLotation);
        textViewLastUpdate = (TextView) rootView.findViewById(R.id.textViewLastUpdate);
        textViewMaxLotation = (TextView) rootView.findViewById(R.id.textViewMaxLotation);
        imageViewUpdate = (ImageView) rootView.findViewById(R.id.imageViewUpdate);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        progressBarAux = (ProgressBar) rootView.findViewById(R.id.progressBarAux);
        viewCorrectLayout  = rootView.findViewById(R.id.viewCorrectLayout);
        textViewData  = (TextView) rootView.findViewById(R.id.textViewData);

        this.prefs = getContext().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        simpleDateFormatDate = new SimpleDateFormat("yyyy-MM-dd");
        simpleDateFormatDateDisplay = new SimpleDateFormat("dd-MM-yyyy");
        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormatHour = new SimpleDateFormat("HH:mm");

        previousButton = (ImageView) rootView.findViewById(R.id.previousButton);
        nextButton = (ImageView) rootView.findViewById(R.id.nextButton);

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves one day back from the day shown; Calendar.add handles month and year
                // boundaries, e.g. 1 January goes to 31 December of the year before.
                Calendar calToday = Calendar.getInstance(); calToday.setTime(currentDay.getTime());
                calToday.add(Calendar.DAY_OF_MONTH, -1);
                mWeekView.goToDate(calToday);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar calToday = Calendar.getInstance(); calToday.setTime(currentDay.getTime());
                calToday.add(Calendar.DAY_OF_MONTH, 1);
                mWeekView.goToDate(calToday);
            }
        });

        imageViewFilterList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chooser opens only with more than one gym, matching the icon's visibility
                // set in onCreateOptionsMenu.
                if(spinnerArray.size()>1) {
                    AlertDialog.Builder localCalendarBuilder = new AlertDialog.Builder(getActivity());
                    localCalendarBuilder.setTitle(getString(R.string.choose_gym_block_reservations));
                    localCalendarBuilder.setItems(spinnerArray.toArray(new CharSequence[spinnerArray.size()]), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            currentGymIndexAux = item;
                            SharedPreferences.Editor prefsEditor = prefs.edit();
                            prefsEditor.putString("ginasioActual", spinnerArray.get(currentGymIndexAux));
                            prefsEditor.apply();
                            // As in the menu handler: saves the gym name and its stored id
                            // (default "2"), then asks the host activity to reload.
                            prefs.edit().putInt("lastOpenReservesGym", Integer.parseInt(prefs.getString(spinnerArray.get(currentGymIndexAux), "2"))).apply();
                            prefs.edit().putInt("idTiposReservaForReload", idTiposReserva).apply();
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).reloadOnlineReservs();
                            }
                        }
                    });

                    AlertDialog alertLocalCalendars = localCalendarBuilder.create();
                    alertLocalCalendars.show();
                }
            }
        });
    }

    /**
     * Shows every part of the live panel, except that the maximum label stays hidden while
     * hideTotal is 1.
     */
    private void showLiveLotation(){
        progressBar.setVisibility(View.VISIBLE);
        textViewLotation.setVisibility(View.VISIBLE);
        textViewLastUpdate.setVisibility(View.VISIBLE);
        if(hideTotal==1){
            textViewMaxLotation.setVisibility(View.GONE);
        }
        else {
            textViewMaxLotation.setVisibility(View.VISIBLE);
        }
        imageViewUpdate.setVisibility(View.VISIBLE);
        progressBarAux.setVisibility(View.VISIBLE);
    }

    private void hideLiveLotation(){
        progressBar.setVisibility(View.GONE);
        textViewLotation.setVisibility(View.GONE);
        textViewLastUpdate.setVisibility(View.GONE);
        textViewMaxLotation.setVisibility(View.GONE);
        imageViewUpdate.setVisibility(View.GONE);
        progressBarAux.setVisibility(View.GONE);
    }

    String numSocio;
    /**
     * Reads live occupancy from a lotation map and redraws the panel. Both counts must be present
     * and show true, otherwise the panel is hidden. A missing "asPercentage", "hideTotal" or
     * "lastUpdateDate" throws JSONException to the caller.
     */
    public void setUpLiveLotations(JSONObject getLiveGymLotation, boolean show) throws JSONException{
        // Cleared first so a reply without data cannot leave an old count on screen.
        lotacaoTempoReal = null;

        if(getLiveGymLotation.has("lotacaoTempoReal") && getLiveGymLotation.has("lotacaoMaximaTempoReal") && show) {
            lotacaoTempoReal = getLiveGymLotation.getInt("lotacaoTempoReal");
            lotacaoMaximaTempoReal = getLiveGymLotation.getInt("lotacaoMaximaTempoReal");
            asPercentage = getLiveGymLotation.getInt("asPercentage");
            hideTotal = getLiveGymLotation.getInt("hideTotal");


            try {
                // An unparsable update time is kept as null and the panel then shows the text
                // without a date.
                lastUpdateDateDate = simpleDateFormatDataBase.parse(getLiveGymLotation.getString("lastUpdateDate"));
            } catch (ParseException e) {
                lastUpdateDateDate = null;
                e.printStackTrace();
            }

            setUpLiveLotations();
        }
        else{
            hideLiveLotation();
        }
    }

    /**
     * Redraws the panel from the stored fields, so it can be called again after the view is
     * recreated without a new request.
     */
    public void setUpLiveLotations() {
        if(lotacaoTempoReal!=null && lotacaoMaximaTempoReal!=null && lastUpdateDateDate!=null){

            String dateFormat = simpleDateFormatDateDisplay.format(lastUpdateDateDate);
            String hourFormat = simpleDateFormatHour.format(lastUpdateDateDate);

            textViewLastUpdate.setText(getString(R.string.VirtualGymGymReservationsFragment_2)+"\n"+getString(R.string.VirtualGymGymReservationsFragment_3)+dateFormat+" "+hourFormat);
        }
        else if(lotacaoTempoReal!=null && lotacaoMaximaTempoReal!=null){

            textViewLastUpdate.setText(getString(R.string.VirtualGymGymReservationsFragment_2)+"\n"+getString(R.string.VirtualGymGymReservationsFragment_4));
        }

        if(lotacaoTempoReal!=null && lotacaoMaximaTempoReal!=null) {
            // Ratio and percentage, truncated: 45 of 60 gives 0.75 and 75, 2 of 3 gives 66. The
            // colour uses the same thresholds as the blocks.
            float percentagem = (float) lotacaoTempoReal / (float) lotacaoMaximaTempoReal;

            int percentagemInt = (int) (percentagem * 100);

            int colorId;

            if (percentagem >= 0 && percentagem < calPercentage) {
                colorId = R.color.gym_reservation_state_1;
            } else if (percentagem >= calPercentage && percentagem < 1) {
                colorId = R.color.gym_reservation_state_2;
            } else {
                colorId = R.color.gym_reservation_state_3;
            }

            int resColor = ContextCompat.getColor(getContext(), colorId);
            Drawable drawable = (progressBar).getProgressDrawable();
            // MULTIPLY tints the bar's existing drawable with the state colour.
            drawable.setColorFilter(resColor, PorterDuff.Mode.MULTIPLY);

            progressBar.setProgressDrawable(drawable);

            // asPercentage 1 shows "75%"; otherwise the raw count is shown.
            if(asPercentage==1) {
                textViewLotation.setText(percentagemInt + "%");
            }
            else{
                textViewLotation.setText(lotacaoTempoReal+"");
            }
            textViewMaxLotation.setText(getString(R.string.VirtualGymGymReservationsFragment_5) + lotacaoMaximaTempoReal);

            progressBar.setProgress(percentagemInt);

            showLiveLotation();
        }
        else{
            hideLiveLotation();
        }
    }

    /**
     * Rebuilds the loader's list for one day from the fetched events. Every event is copied
     * whether or not it is all-day, then a refresh is scheduled.
     */
    private void filterEvents(String key) {

        eventsFiltered.put(key, new ArrayList<WeekViewEvent>());

        for (WeekViewEvent eventAux : events.get(key)) {
            if(eventAux.isAllDay()) {
                eventsFiltered.get(key).add(eventAux);
            } else {
                eventsFiltered.get(key).add(eventAux);
            }
        }

        checkIfComplete();
    }

    /**
     * Starts at 1; the first completed load brings it to 0 and it then stays 0, so every later
     * load refreshes the view too.
     */
    int pendingLoads = 1;

    public void checkIfComplete() {
        // Posting to a Handler runs the refresh on a later pass of the creating thread's looper
        // instead of inside the network callback.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {

                if (pendingLoads != 0) {
                    pendingLoads -= 1;
                }
                if (pendingLoads == 0) {
                    mWeekView.notifyDatasetChanged();
                    progressDialog.dismissProgressDialog();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if(requestCode==ConstantsNew.OPEN_BLOCK_DETAILS_REQUEST_CODE && resultCode==ConstantsNew.OPEN_BLOCK_DETAILS_RELOAD) {
            Bundle datos = intent.getExtras();
            if(datos !=null) {
                try {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime( simpleDateFormatDataBase.parse(datos.getString("dataInicio")));
                    int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
                    // Builds the same year-plus-day key as getData, e.g. "2024-02-14 10:00:00"
                    // gives "202445".
                    String key = "" + cal.get(Calendar.YEAR) + "" + dayOfYear;
                    events.remove(key);
                    eventsFiltered.remove(key);
                    mWeekView.notifyDatasetChanged();
                }catch (ParseException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Shows a simple alert whose OK button only closes it; it needs a non-null activity to build.
     */
    public void showAlertDialogMessage(String title, String message){

        AlertDialog.Builder errorCon = new AlertDialog.Builder(getActivity());
        errorCon.setTitle(title);
        errorCon.setMessage(message);
        errorCon.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        errorCon.setIcon(android.R.drawable.ic_dialog_alert);
        errorCon.create().show();
    }
}
