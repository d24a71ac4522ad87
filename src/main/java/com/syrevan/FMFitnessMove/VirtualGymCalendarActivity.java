/*
 * Shows one employee's gym calendar in a WeekView, with tasks, task forecasts, schedule slots,
 * blocked periods and space bookings, and lets the user filter, search, open, create, edit,
 * cancel, archive and reopen them. onCreateView binds the views and asks the server for filter
 * definitions; that response fills the filter maps and sets filterDone, which opens the gate for
 * calendar requests. WeekView then calls the loader's onLoad per week. It serves lists cached in
 * eventsFiltered, or calls getCalendarAndSchedule, which stores raw events in events and lets
 * filterEvents rebuild eventsFiltered. Every cache key is the year followed by the week number,
 * and removing a key and calling notifyDatasetChanged is how any week is reloaded.
 */
package com.syrevan.FMFitnessMove;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alamkanak.weekview.DateTimeInterpreter;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.alamkanak.weekview.WeekViewLoader;
import com.syrevan.FMFitnessMove.library.DinamicFilterDialog;
import com.syrevan.FMFitnessMove.library.Filtro;
import com.syrevan.FMFitnessMove.library.ManagerUtilities;
import com.syrevan.FMFitnessMove.library.ProgressBuilder;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.TipoFiltros;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;
import java.io.UnsupportedEncodingException;
import android.graphics.Color;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.GregorianCalendar;
import com.syrevan.FMFitnessMove.library.StringUtils;
import java.util.regex.Pattern;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.Log;
import android.widget.Button;
import com.syrevan.FMFitnessMove.library.ConstantsNew;
import com.syrevan.FMFitnessMove.library.NotificationsUtilites;
import com.squareup.picasso.Picasso;
import com.syrevan.FMFitnessMove.library.Constants;
import cz.msebera.android.httpclient.entity.StringEntity;
import java.net.URLEncoder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import java.util.HashSet;
import android.widget.DatePicker;
import android.widget.TimePicker;
import java.util.Observable;

/**
 * A support-library Fragment that WeekView calls back for event clicks, long presses and
 * empty-slot long presses. ManagerUtilities calls back through its Observer interface, whose
 * methods are left empty at the end of the class. All state lives in instance fields, except the
 * static filter key lists below, which are shared by every instance of the class.
 */
public class VirtualGymCalendarActivity extends Fragment 
	implements WeekView.EventClickListener, WeekView.EventLongPressListener, WeekView.EmptyViewLongPressListener, ManagerUtilities.Observer {

    /**
     * Layout modes for the WeekView. onOptionsItemSelected compares mWeekViewType against these
     * before reconfiguring, so choosing the mode already shown does nothing. The interpreter also
     * reads it, to shorten weekday names in the seven-day layout.
     */
    private static final int TYPE_DAY_VIEW = 1;
    private static final int TYPE_THREE_DAY_VIEW = 2;
    private static final int TYPE_WEEK_VIEW = 3;
    /**
     * Starts as the three-day layout. This must match how the layout file configures the WeekView,
     * otherwise the first menu switch to three days would be skipped by the type check.
     */
    private int mWeekViewType = TYPE_THREE_DAY_VIEW;
    /**
     * Bound in importarAssets. Almost every method dereferences it, so importarAssets has to run
     * before any listener or loader is attached.
     */
    public WeekView mWeekView;

    /*HAshmaps dos filtros do calendario*/
    public HashMap<Integer, Boolean> filtroFunc;
    /**
     * Per-table id-to-enabled maps built by the older loaders (getDispFilter, getTaskFilter and
     * the rest). filterEvents reads the dynamic maps instead, but the detail dialog and addDisp
     * still rely on the key lists that are built next to these maps.
     */
    public HashMap<Integer, Boolean> filtroDisp;
    public HashMap<Integer, Boolean> filtroTarefas;
    public HashMap<Integer, Boolean> filtroConfirm;
    public HashMap<Integer, Boolean> filtroCargos;
    /**
     * Maps a position description to its code. filterEvents uses it to turn the cargoResponsavel
     * text of an event into the id checked in the dynamic position filter. If two positions share
     * a description, the later one wins.
     */
    public HashMap<String, Integer> cargosId;
    
    /**
     * Filtered events per week, keyed by year plus week number, for example "202416" for week 16
     * of 2024 and "20241" for week 1. A key being present is what onLoad treats as "cached".
     * Removing a key is the standard way to force that week to be fetched again.
     */
    private HashMap<String, List<WeekViewEvent>> eventsFiltered = new HashMap<String, List<WeekViewEvent>>();
    /**
     * True while a request for that week key is in flight, so repeated onLoad calls for the same
     * week do not fire duplicate requests. It is set back to false on a cache hit or on a network
     * failure, and cleared entirely when a cut-schedule filter is applied.
     */
    private HashMap<String, Boolean> eventsAreLoading = new HashMap<String, Boolean>();
    
    /**
     * Raw, unfiltered events per week under the same keys as eventsFiltered. It is filled by
     * getCalendarAndSchedule and read in full by filterEvents. Search and filter changes therefore
     * re-filter it without going back to the server.
     */
    private HashMap<String, List<WeekViewEvent>> events = new HashMap<String, List<WeekViewEvent>>();

    /**
     * Preferences file shared with the rest of the app. It holds the current gym name and id, the
     * employee number, position, access token, the pinned filter set, per-filter usage counts, and
     * the pending week key under "reloadMounth".
     */
    private SharedPreferences prefs;

    //listas de keys dos filtros
    public static List<Filtro> filtrosFuncKeys, filtrosDispKeys, filtrosTarefasKeys;
    /**
     * Position and confirmation status keys rebuilt by getCargoFilter and getConfirmFilter. They
     * are private, unlike the three static lists above, which other code reads as well.
     */
    private List<Filtro> filtrosCargosKeys;
    private List<Filtro> filtrosConfirmKeys;

    /**
     * Dynamic filter state keyed by table name. dynamicFilter maps each item id to its enabled
     * flag, dynamicFilterKeys keeps the Filtro objects in server order, and dynamicSelectAll
     * starts true for each new table. The same map instances are handed to DinamicFilterDialog, so
     * the dialog's edits show up here directly.
     */
    private HashMap<String, HashMap<Integer, Boolean>> dynamicFilter;
    private HashMap<String, List<Filtro>> dynamicFilterKeys;
    private HashMap<String, Boolean> dynamicSelectAll;

	/**
	 * Event detail dialog. showDialog creates it once and reuses it; importarAssets sets it back
	 * to null when the view is rebuilt, so a new view never reuses a dialog tied to the old one.
	 */
	private Dialog dialog;
    private ProgressBuilder progressDialog;
    /**
     * Counter that getCalendarAndSchedule's success handler decrements down to zero before
     * filterEvents may run. With the starting value 3, the first two successful responses only
     * store raw events in events; the third and every later one also filter and publish them.
     */
    private int n = 3;
    /**
     * Number of task types the user may create (podeCriar 1 or 2), counted in getTaskFilter. When
     * it is zero, add() skips the chooser and goes straight to creating a schedule slot.
     */
    private Integer nTasksToCreate = 0;

    private EditText inputSearch;
    private String searchTerm = "";
    private ImageView imageViewCancelSearch;
    private RelativeLayout relativeLayoutMoreFilters;
    private RelativeLayout relativeLayoutSearch;
    private TextView textViewSearch;

    /**
     * Id offsets keep the different kinds of WeekView events in separate id ranges. Schedule slots
     * get +10000000, blocks +20000000, type "1" tasks +30000000 and space bookings +40000000. Edit
     * and delete handlers subtract the same offset before talking to the server; schedule id 42,
     * for example, is shown as 10000042 and sent back as 42.
     */
    private static final int DISP_ID_CORRETION = 10000000;
    private static final int BLOCK_ID_CORRETION = DISP_ID_CORRETION * 2;
    private static final int TEMP_TASK_ID_CORRETION = DISP_ID_CORRETION * 3;
    private static final int SPACES_TASK_ID_CORRETION = DISP_ID_CORRETION * 4;

	/**
	 * Builds the view and starts the filter request. The calendar itself loads only after that
	 * request finishes, because getCalendarAndSchedule returns early until filterDone is true.
	 * Cached maps are cleared first because a fragment instance can outlive its view, and stale
	 * weeks or filters from the previous view would otherwise be served again.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
        
        // Closes the gate for calendar requests until getFuncFilter sets it after the new filter
        // response is parsed.
        filterDone = false;

		View view = inflater.inflate(R.layout.calendar, container, false);
        this.inflater = inflater;

        // Created before getAllMobileFilters, which shows it immediately.
        progressDialog = new ProgressBuilder(getActivity(), getString(R.string.VirtualGymTaskEditorActivity_21));

        actionBarMenu = getString(R.string.VirtualGymCalendarActivity_1);
        
        if(events != null){
        	events.clear();
        }
        
        if(allFilters != null){
        	allFilters.clear();
        }
        
        if(allFiltersByTableName != null){
        	allFiltersByTableName.clear();
        }
        
        if(dynamicFilterKeys != null){
        	dynamicFilterKeys.clear();
        }
        
        if(dynamicFilter != null){
        	dynamicFilter.clear();
        }
        
        if(dynamicSelectAll != null){
        	dynamicSelectAll.clear();
        }

        // Get a reference for the week view in the layout.
        importarAssets(view);

        // Must be assigned before getAllMobileFilters, which reads the gym id, employee number and
        // position from it.
        prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        // Asynchronous. It shows the progress indicator and, on success, fills every filter
        // structure and then invalidates the visible week so the loader fetches it.
        getAllMobileFilters();
        
        setHasOptionsMenu(true);

        mWeekView.setOnEventClickListener(this);

        // From here on WeekView calls mWeekViewLoader.onLoad whenever it needs a week's events,
        // including after each notifyDatasetChanged.
        mWeekView.setWeekViewLoader(mWeekViewLoader);

        mWeekView.setEventLongPressListener(this);

        mWeekView.setEmptyViewLongPressListener(this);
        
        // Scrolls to two hours before the current hour; at 14:35, for example, the view opens at
        // 12:00.
        double st = new Date().getHours();        
        mWeekView.goToHour(st-2);

        // Long weekday names at first; onOptionsItemSelected rebuilds the interpreter on each menu
        // selection.
        setupDateTimeInterpreter(false);
                
        ((MainActivity)getActivity()).setActionBarTitle(actionBarMenu);

    	return view;
	}

    /**
     * Registered in onResume and removed in onPause, so only a resumed fragment reacts to changes
     * in MainActivity's observable.
     */
    private NameObserver nameObserver;

    @Override
    public void onPause() {
        super.onPause();
        // Deletes the observer before dropping the reference; otherwise the observable would keep
        // calling into a paused fragment.
        if (nameObserver != null) {
            ((MainActivity) getActivity()).ms.deleteObserver(nameObserver);
            nameObserver = null;
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Re-registers the observer, consumes a pending week reload left by the cancel
        // confirmation in showDialog, and restores the default Locale from RestClient.lang.
        MainActivity activity = ((MainActivity)getActivity());

        // add listener (view) to observable-model
        nameObserver = new NameObserver();
        activity.ms.addObserver(nameObserver);

    	// "-" is the marker for "nothing pending". Any other value is a cache key such as
    	// "202416".
    	String reloadWeekKey = prefs.getString("reloadMounth", "-");
		
		if(!(reloadWeekKey.equals("-"))){
			
			// The key is removed before the reload, so each pending value is acted on only once.
			prefs.edit().remove("reloadMounth").commit();
			
			// Only the stored week is dropped; notifyDatasetChanged makes WeekView call onLoad,
			// which misses the cache for that week and requests it again.
			eventsFiltered.remove(reloadWeekKey);
			mWeekView.notifyDatasetChanged();
		}

        // RestClient.lang is expected as language_country, for example "pt_PT" giving language
        // "pt" and country "PT". A value without an underscore throws here and the Locale is left
        // unchanged.
        try{
            Locale.setDefault(new Locale(RestClient.lang.split("_")[0], RestClient.lang.split("_")[1]));
        }catch (Exception e){

        }
    }

    /**
     * Handles results from the editors and the web close screen. Successful edits reload the
     * visible week and the following one; a web close with an update reloads only the visible week
     * and closes the detail dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	// Nothing can be reloaded without a visible day or a cache.
    	if(mWeekView.getFirstVisibleDay()==null || eventsFiltered==null) return;
    	
    	if(mWeekView==null || progressDialog == null) return;
    	
    	// Any of the four editor request codes counts, but only when the editor reports
    	// SUCCESS_TASK_EDITOR; other results fall through to the progress dismissal at the end.
    	if(((requestCode == ConstantsNew.EDIT_EVENT_REQUEST_CODE || requestCode == ConstantsNew.ADD_EVENT_REQUEST_CODE || requestCode == ConstantsNew.ADD_TASK_REQUEST_CODE || requestCode == ConstantsNew.EDIT_TASK_REQUEST_CODE)&&resultCode == ConstantsNew.SUCCESS_TASK_EDITOR)){
    		
    		Calendar currentDate = this.mWeekView.getFirstVisibleDay();
            Integer currentWeek = currentDate.get(Calendar.WEEK_OF_YEAR);
            String currentWeekKey = ""+currentDate.get(Calendar.YEAR)+currentWeek;
            
            // A task moved across a week boundary can change two weeks, so the visible week and
            // the next one are both dropped. Example: first visible day in week 15 of 2024 removes
            // "202415" and then "202416".
            eventsFiltered.remove(currentWeekKey);
            
            // The next key is built by adding one to the week number within the same year.
            currentWeek++;
            currentWeekKey = ""+currentDate.get(Calendar.YEAR)+currentWeek;
            eventsFiltered.remove(currentWeekKey);
            
            mWeekView.notifyDatasetChanged();
            // Returns before the dismissProgressDialog call at the end of the method, leaving the
            // indicator to the reload.
            return;
    	}
    	else if(requestCode == ConstantsNew.WEB_CLOSE_TASK && resultCode == ConstantsNew.WEB_CLOSE_TASK_RESPONSE_UPDATE){
            Calendar currentDate = this.mWeekView.getFirstVisibleDay();
            if(currentDate!=null){
	            Integer currentWeek = currentDate.get(Calendar.WEEK_OF_YEAR);
	            String currentWeekKey = ""+currentDate.get(Calendar.YEAR)+currentWeek;
	            
	            eventsFiltered.remove(currentWeekKey);

	            mWeekView.notifyDatasetChanged();
	            dismissDialog();
            }
    	}
    	
    	// Reached for every result except the editor success branch above, including cancelled
    	// editors, so an indicator shown before launching an editor is always closed.
    	progressDialog.dismissProgressDialog();
    	
    }

    /**
     * Besides closing the dialog, clears the ids that getCalendarAndSchedule uses to reopen a
     * dialog after a reload. Without this, the next load of the week would pop the dialog up
     * again. Nothing is cleared while no dialog has been created.
     */
    private void dismissDialog() {
        if(dialog != null){
            dialog.dismiss();

            idToOpen = null;
            idTarefaToOpen = null;
            data_tarefaToOpen = null;
        }
    }

	/**
	 * Select-all flags are reset in importarAssets and NameObserver.update; nothing else in this
	 * class reads them.
	 */
	private boolean selectAllFunc;
    private boolean filterDone = false;

    /**
     * Parallel lists: the custom filter at index i has id customFilterID.get(i) and title
     * customFilterDescs.get(i). Both are rebuilt together in getAllFilterByEmployeeAndTypeAux, and
     * every loop over one indexes the other.
     */
    ArrayList<Integer> customFilterID;
    ArrayList<String> customFilterDescs;
    /**
     * Every filter type from the server, in server order. allFiltersByTableName indexes the same
     * objects by table name, so toggling active on one is seen through the other.
     */
    private ArrayList<TipoFiltros> allFilters;
    private HashMap<String, TipoFiltros> allFiltersByTableName;

    /**
     * Inflates the calendar menu. action_filter2 is hidden, but onOptionsItemSelected still
     * handles it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        MenuItem intem2;
        
        getActivity().getMenuInflater().inflate(R.menu.calendar_menu_new, menu);
    	
    	intem2 = menu.findItem(R.id.action_filter2);
    	intem2.setVisible(false);
    }
    
    /**
     * Id of the custom filter sent to the server as idFiltros, or null when none is chosen.
     * predefined is the server's default filter id; setPinnedFilters always shows its chip first,
     * and the pin dialog refuses to unpin it.
     */
    Integer currentFilter = null;
    Integer predefined = null;
    /**
     * Comma-separated gym ids and status ids last computed by getStringArrays.
     * getCalendarAndSchedule and displayChoosenFitler refresh them.
     */
    String fk_idGinasio = "";
    private Boolean selectAllTarefas, selectAllDisp, selectAllConfirm, selectAllCargos;
    String statusTarefas = "";
    /**
     * Reopen markers. showDialog records them, and when the week is reloaded
     * getCalendarAndSchedule reopens the dialog for the event that matches, so the dialog shows
     * fresh data after an action. idToOpen holds the offset WeekView id of a schedule slot; the
     * other two identify a task by its idTarefa value and its date.
     */
    Long idToOpen = null;
    String idTarefaToOpen = null;
    String data_tarefaToOpen = null;
    /**
     * Copy of currentFilter taken at each calendar request. It decides which pinned chip is
     * highlighted, where the chip row scrolls, and whether the filter button opens the dynamic
     * dialog (0 or null) or the list of saved filters.
     */
    Integer lastCalledFilter = 0;
    /**
     * Parallel lists filled in setPinnedFilters: the chip view and its TextView at the same index.
     * firstView is the first chip ever inflated and serves as the origin for scroll offsets.
     */
    ArrayList<View> allPinnedView = new ArrayList<View>();
    ArrayList<TextView> allPinned = new ArrayList<TextView>();
    View firstView = null;

    /**
     * Dispatches the menu. The layout switches keep the first visible date, while reload, custom
     * filter selection and the filter dialogs work by dropping cached weeks. Unhandled ids go to
     * the custom filter lookup in the default branch.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();
        // The interpreter is rebuilt for every menu item; it uses short labels only when the item
        // is the week view. Even then, the interpreter shortens names whenever mWeekViewType is
        // the week layout.
        setupDateTimeInterpreter(id == R.id.action_week_view);

        Calendar firstVisibleDayToReload;
        String weekKeyToReload;
        
        switch (id){
            case R.id.action_today:
                mWeekView.goToToday();
                return true;
            // Toggles between the search bar and the filter bar; exactly one of the two is visible
            // after this.
            case R.id.action_search:
                if(relativeLayoutSearch.getVisibility() == View.VISIBLE){
                    relativeLayoutSearch.setVisibility(View.GONE);
                    relativeLayoutMoreFilters.setVisibility(View.VISIBLE);
                }
                else{
                    relativeLayoutSearch.setVisibility(View.VISIBLE);
                    relativeLayoutMoreFilters.setVisibility(View.GONE);
                }
                return true;
            case R.id.add_task:
                add(null);
                return true;
            case R.id.action_day_view:
                // Skips the switch when the day layout is already active. A copy of the first
                // visible day is taken, the view is scrolled to two hours before now, and then it
                // returns to that date, so changing the column count does not lose the user's
                // place.
                if (mWeekViewType != TYPE_DAY_VIEW) {
                    item.setChecked(!item.isChecked());
                    mWeekViewType = TYPE_DAY_VIEW;
                    mWeekView.setNumberOfVisibleDays(1);
                    // Lets change some dimensions to best fit the view.
                    mWeekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
                    mWeekView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
                    mWeekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));

                    Calendar bk = Calendar.getInstance();
                    bk.setTime(mWeekView.getFirstVisibleDay().getTime());

                    double st = new Date().getHours();
                    mWeekView.goToHour(st - 2);

                    mWeekView.goToDate(bk);
                }
                return true;
            case R.id.action_three_day_view:
                if (mWeekViewType != TYPE_THREE_DAY_VIEW) {
                    item.setChecked(!item.isChecked());
                    mWeekViewType = TYPE_THREE_DAY_VIEW;
                    mWeekView.setNumberOfVisibleDays(3);
                    // Lets change some dimensions to best fit the view.
                    mWeekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
                    mWeekView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
                    mWeekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));

                    Calendar bk = Calendar.getInstance();
                    bk.setTime(mWeekView.getFirstVisibleDay().getTime());

                    double st = new Date().getHours();
                    mWeekView.goToHour(st - 2);

                    mWeekView.goToDate(bk);
                }
                return true;
            // The seven-day layout uses a narrower gap and 10sp text so seven columns fit; the
            // other two layouts use 8dp and 12sp.
            case R.id.action_week_view:
                if (mWeekViewType != TYPE_WEEK_VIEW) {
                    item.setChecked(!item.isChecked());
                    mWeekViewType = TYPE_WEEK_VIEW;
                    mWeekView.setNumberOfVisibleDays(7);
                    // Lets change some dimensions to best fit the view.
                    mWeekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
                    mWeekView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
                    mWeekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));

                    Calendar bk = Calendar.getInstance();
                    bk.setTime(mWeekView.getFirstVisibleDay().getTime());

                    double st = new Date().getHours();
                    mWeekView.goToHour(st - 2);

                    mWeekView.goToDate(bk);
                }
                return true;
            // Drops only the first visible week; WeekView then asks onLoad for it again, which
            // misses the cache and starts a new request.
            case R.id.action_reload:

                firstVisibleDayToReload = this.mWeekView.getFirstVisibleDay();
                Integer currentWeek = firstVisibleDayToReload.get(Calendar.WEEK_OF_YEAR);

                weekKeyToReload = "" + firstVisibleDayToReload.get(Calendar.YEAR) + currentWeek;

                eventsFiltered.remove(weekKeyToReload);
                mWeekView.notifyDatasetChanged();

                return true;
            case R.id.action_GoTo:

            	showDatePicker();

                return true;
            // Opens the dynamic filter dialog on the shared maps; confirmInterface.confirm applies
            // the result.
            case R.id.action_filter2:
				
				DinamicFilterDialog fDialog = new DinamicFilterDialog(confirmInterface, getActivity(), dynamicFilterKeys, dynamicFilter, allFilters);
				fDialog.showFilterDialog();
				
                return true;
            default:
            	
                // Custom filters are menu items whose item id equals the server filter id. A match
                // clears the search, sets currentFilter and the title, and drops the visible week
                // so it is fetched with idFiltros. Ids with no match do nothing here.
                if(customFilterDescs != null){
                	
                	int i = 0;

                    for(i = 0; i < customFilterDescs.size(); i++){
                    	if(customFilterID.get(i) == id){
                    		
                    		inputSearch.setText("");
                    		
                    		currentFilter = id;
                    		
                    		actionBarMenu = customFilterDescs.get(i);
                    		
                    		((MainActivity)getActivity()).setActionBarTitle(actionBarMenu);
                    		
                    		Calendar currentDate2 = mWeekView.getFirstVisibleDay();
                            Integer currentWeek2 = currentDate2.get(Calendar.WEEK_OF_YEAR);
                            String currentWeekKey2 = ""+currentDate2.get(Calendar.YEAR)+currentWeek2;
                    		
                    		eventsFiltered.remove(currentWeekKey2);
                            mWeekView.notifyDatasetChanged();
                    		
                    		break;
                    	}
                    }
                }
                
            	// Custom filter selections also fall through to the superclass.
            	return super.onOptionsItemSelected(item);

        }
    }
    
    /**
     * The pressed time becomes the start time proposed for the new item.
     */
    public void onEmptyViewLongPress(final Calendar time) {

        add(time);
    }

    /**
     * Offers to create either a schedule slot or a task at the given time, or at the current time
     * when the argument is null. When no task type may be created, the chooser is skipped and a
     * schedule slot is created directly.
     */
    private void add(final Calendar finalTime) {

        Calendar time = finalTime;

    	if(finalTime == null){
    		time = Calendar.getInstance();
    	}

    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    	List<String> items = new ArrayList<String>();
    	items.add(getString(R.string.VirtualGymCalendarActivity_7));
    	items.add(getString(R.string.VirtualGymCalendarActivity_8));

    	// Final copy, so the dialog listener below captures the resolved time and not the possibly
    	// null argument.
    	final Calendar finalTime1 = time;
    	builder.setTitle(R.string.VirtualGymCalendarActivity_9)
    	  .setItems(items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener() {
    	           // The item order built above fixes the meaning of which: 0 creates a schedule
    	           // slot, 1 creates a task.
    	           public void onClick(DialogInterface dialog, int which) {
    	        	// The 'which' argument contains the index position
    	        	// of the selected item
    	        	   if(which == 0){
                           addDisp(finalTime1);
                       }
                       else if(which == 1){
                            addTask(finalTime1);
                       }
    	           }
    	    });

        if(nTasksToCreate == 0){
            addDisp(finalTime1);
        }
        else{
            builder.create().show();
        }
	}

	/**
	 * Opens the event editor for a new schedule slot. It passes the schedule types the user may
	 * create, each with its day limit, and the employees whose filter entry is enabled, both as
	 * JSON strings. Does nothing until getDispFilter and getFuncFilter have filled their lists.
	 */
	public void addDisp(Calendar time){

		if(filtrosDispKeys == null || filtrosFuncKeys == null) return;

        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        JSONArray arrayfiltrosDisp = new JSONArray();

        // Type id 3 is excluded, in line with getDispFilter giving it no creation rights. Each
        // entry looks like {"id":4,"desc":"…","days":7}, where days is maxDiasCriar from the
        // server.
        for(Filtro f : filtrosDispKeys){

            if(f.id != 3 && f.add){

                JSONObject jsonObjectFilters = new JSONObject();
                try {
                    jsonObjectFilters.put("id", f.id);
                    jsonObjectFilters.put("desc", f.desc);
                    jsonObjectFilters.put("days", f.addTime);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                arrayfiltrosDisp.put(jsonObjectFilters);
            }
        }

        JSONArray arrayfiltrosFunc = new JSONArray();
        // Every employee gets a JSON object, but only those whose Filtro is active are added to
        // the array.
        for(Filtro f : filtrosFuncKeys){

                JSONObject jsonObjectFilters = new JSONObject();
                try {
                    jsonObjectFilters.put("id", f.id);
                    jsonObjectFilters.put("desc", f.desc);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(f.active)
                    arrayfiltrosFunc.put(jsonObjectFilters);
        }

        Intent i = new Intent(getContext(), VirtualGymCreateEventActivity.class);
        // Formatted as, for example, "2024-04-15 09:30".
        i.putExtra("date", sdf2.format(time.getTime()));
        i.putExtra("arrayDisp", arrayfiltrosDisp.toString());
        i.putExtra("arrayFunc", arrayfiltrosFunc.toString());
        i.putExtra("edit", false);
        startActivityForResult(i, ConstantsNew.ADD_EVENT_REQUEST_CODE);
	}

    /**
     * Opens the task editor for a new task at the given time. The local n counts active entries in
     * the gym filter table and shadows the field of the same name. Only when exactly one gym is
     * active is its description passed as currentGym; zero or several gyms leave the choice to the
     * editor.
     */
    public void addTask(Calendar finalTime1){

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        String gymId = "";

        int n = 0 ;

        // A missing table map or gym entry is treated like an empty list, so n stays 0.
        List<Filtro> gymFilters = dynamicFilterKeys == null ? null : dynamicFilterKeys.get("relacaoFiltrosGinasios");
        for (Filtro ginStr : gymFilters != null ? gymFilters : new ArrayList<Filtro>()){

            if(!ginStr.active) continue;

            gymId = ginStr.desc;

            n++;
        }

        Intent i2 = new Intent(getContext(), VirtualGymTaskEditorActivity.class);
        i2.putExtra("edit", false);

        if (n == 1)
            i2.putExtra("currentGym", gymId);

        i2.putExtra("date", sdf.format(finalTime1.getTime()));
        i2.putExtra("classFrom", VirtualGymCalendarActivity.this.getClass().toString());
        startActivityForResult(i2, ConstantsNew.ADD_TASK_REQUEST_CODE);
	}

	/**
	 * Every event opens the shared detail dialog; the content depends on the type stored in its
	 * task details.
	 */
	public void onEventClick(WeekViewEvent event, RectF eventRect) {
        showDialog(getActivity(), event.getStartTime(), event.getEndTime(), event.getName(), event.getTaskDetails(), event);
	}

    /**
     * Formats column headers and hour labels. Dates show the locale weekday name followed by
     * day/month; for a Wednesday 10 April this is "WED 10/4", or "W 10/4" in the short form. Hours
     * are zero-padded, so 9 becomes "09:00" and 14 becomes "14:00".
     */
    private void setupDateTimeInterpreter(final boolean shortDate) {
        mWeekView.setDateTimeInterpreter(new DateTimeInterpreter() {
            @Override
            public String interpretDate(Calendar date) {
                SimpleDateFormat weekdayNameFormat = new SimpleDateFormat("EEE", Locale.getDefault());
                String weekday = weekdayNameFormat.format(date.getTime());
                SimpleDateFormat format = new SimpleDateFormat(" d/M", Locale.getDefault());

                // The seven-day layout always gets the one-letter weekday, even when shortDate is
                // false.
                if (shortDate || mWeekViewType == TYPE_WEEK_VIEW)
                    weekday = String.valueOf(weekday.charAt(0));
                return weekday.toUpperCase() + format.format(date.getTime());
            }

            @Override
            public String interpretTime(int hour) {
            	if(hour <= 9){
            		return (("0"+hour)+":00");
            	}
        		return (""+hour+":00");
            }
        });
    }

	/**
	 * Callbacks from DinamicFilterDialog. goBack returns to the list of saved filters. confirm
	 * switches from a saved filter to the ad-hoc dynamic selection: currentFilter is cleared so no
	 * idFiltros is sent, and the whole cache is dropped so every visible week is filtered again
	 * under the new selection.
	 */
	DinamicFilterDialog.ConfirmInterface confirmInterface = new DinamicFilterDialog.ConfirmInterface() {
		
		@Override
		public void goBack() {
			showAllFilters();
		}
		
		@Override
		public void confirm() {
			
			// Resets the filter button to the look used when no saved filter is active.
			imageViewFilterList.setBackgroundResource(R.drawable.circle_white);
            imageViewFilterList.setImageResource(R.drawable.filtros_selec_18);
            setPinnedFilters();
            
            currentFilter = null;
            
            actionBarMenu = getString(R.string.VirtualGymCalendarActivity_1);
            
        	getStringArrays();

            
            // The whole cache is cleared, not one week, because the new selection affects every
            // loaded week.
            eventsFiltered.clear();
            mWeekView.notifyDatasetChanged();
		}
	};

	/**
	 * Member number bounds from the filter response. filterEvents uses them to classify a member
	 * number as employee, guest or ordinary member.
	 */
	Integer maxNumSocioEmployee, minNumSocioEmployee,maxNumSocioGuest, minNumSocioGuest;
	ImageView imageViewFilterList;
    LayoutInflater inflater;
    HorizontalScrollView horizontalScrollView;
    TextView textViewClose;
    LinearLayout linearLayoutPinned;
	
    /**
     * Maps dates to WeekView period indexes and serves each week's events from the cache.
     */
    WeekViewLoader mWeekViewLoader = new WeekViewLoader() {
        @Override
        public double toWeekViewPeriodIndex(Calendar instance) {


            int month = instance.get(Calendar.MONTH);
            int week = instance.get(Calendar.WEEK_OF_YEAR);
            int year = instance.get(Calendar.YEAR);

            // week 1 inside December belongs to the next year
            return (double) Integer.parseInt((week == 1 &&
                    month == 11 ? "" + (year + 1) : "" + year) + week);
        }

        @Override
        public List<? extends WeekViewEvent> onLoad(int periodIndex, Boolean primeiraVez) {
            String periodIndexText = String.valueOf(periodIndex);
            int year = Integer.parseInt(periodIndexText.substring(0, 4));
            int week = Integer.parseInt(periodIndexText.replace(String.valueOf(year), ""));

            // Falls back to Portuguese/Portugal when RestClient.lang cannot be split into language
            // and country.
            try{
                Locale.setDefault(new Locale(RestClient.lang.split("_")[0], RestClient.lang.split("_")[1]));
            }catch (Exception e){
                Locale.setDefault(new Locale("pt", "PT"));
            }

            // A week being both cached and marked as loading counts as cached; the flag is cleared
            // so later misses for that week can fetch again.
            Boolean haveInCache = eventsFiltered.containsKey("" + year + week);
            Boolean areLoading = eventsAreLoading.containsKey("" + year + week) && eventsAreLoading.get("" + year + week);

            List<WeekViewEvent> list;

            if(haveInCache) {
                list = eventsFiltered.get("" + year + week);
                eventsAreLoading.put("" + year + week, false);
            }
            else if(!areLoading){
                list = new ArrayList<WeekViewEvent>();
                getCalendarAndSchedule(year, week);
            }
            else{
                list = new ArrayList<WeekViewEvent>();
            }

            return list;
        }
    };
	
    /**
     * Title shown in the action bar: the name of the active custom filter, or the default calendar
     * title.
     */
    String actionBarMenu = "";

    /**
     * Fetches every filter definition for the current gym, employee and position, then rebuilds
     * all filter structures in a fixed order. On success the progress indicator stays up, except
     * in one case: when getFuncFilter finds no visible day, it closes the indicator and the reload
     * that follows ends it. Errors close it and show a message.
     */
    public void getAllMobileFilters(){
        progressDialog.showProgressDialog();

        RequestParams params = new RequestParams();

        // The current gym is stored in two steps: "ginasioActual" holds a key, and the value under
        // that key is the gym id that is sent.
        String ginasioActual = prefs.getString("ginasioActual","");

        params.put("fk_idGinasio",prefs.getString(ginasioActual,""));
        params.put("numFuncionario",prefs.getString("numFuncionario",""));
        params.put("cod_cargo",prefs.getString("cod_cargo",""));
        params.put("idAreas",2);

        // Token used by RestClient for the request
        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken","accessToken");

        // RestClient.currentToken is a shared static value, so it is set just before each request.
        RestClient.get("apiDynamicFilters.php?method=getAllMobileFilters", params, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] response)
            {
                String responseString = "";

                try
                {
                    // The response bytes are decoded as UTF-8. If the encoding is unsupported the
                    // string stays empty, and the JSON parse below fails into the catch.
                    responseString = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }

                try
                {
                    JSONObject json = new JSONObject(responseString);

                    // getInt throws when the success field is missing, which goes to the
                    // JSONException branch and its generic message.
                    Integer success = json.getInt("successGetAllMobileFilters");

                    // The task editor's static type lists are emptied or created before any
                    // parsing, so a failed response leaves them empty and not half-filled.
                    // getTaskFilter does the same again before refilling them.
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

                        // When present, the predefined filter becomes both the default and the
                        // current filter, so the first calendar request already carries it as
                        // idFiltros.
                        if(json.has("predefined"))
                        {
                            currentFilter = json.getInt("predefined");
                            predefined = json.getInt("predefined");
                        }

                        // allFilters must run before the legacy loaders: it creates dynamicFilter
                        // and dynamicFilterKeys, which getCalendarAndSchedule and filterEvents
                        // expect to exist.
                        allFilters(json);

                        //get custom filter from aux table
                        getAllFilterByEmployeeAndTypeAux(json);
                        // Finds the title of the current filter. currentFilter may be null, and
                        // equals then never matches, so the default title stays.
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

                        // Builds the pinned chips now that the custom filter list exists.
                        setPinnedFilters();
                    }
                    else
                    {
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
                // Runs for both success and failure of the parse, so the menu is rebuilt whenever
                // a response arrives.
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
     * Replaces both custom filter lists with the server's entries, keeping them index-aligned,
     * then rebuilds the menu. A missing array throws JSONException before the loop, leaving the
     * lists empty.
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
     * Both collections are rebuilt from scratch, while saveFilterList reuses each table's dynamic
     * map entries and refills them on every call.
     */
    private void allFilters(JSONObject json)
            throws JSONException {
        // Each type whose table name is not the text "null" gets a dynamic list through
        // saveFilterList. Types whose table is "null" are value filters: displayChoosenFitler
        // fills their filterResult, and filterEvents evaluates it.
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

            if(!t.tableName.equals("null"))
                saveFilterList(json, t.tableName);
        }
    }

    /**
     * Each map entry is created only if absent; on a repeat load the table's list and map are
     * emptied before they are filled again; dynamicSelectAll starts as true for a new
     * table.
     */
    private void saveFilterList(JSONObject json ,String tableName)
            throws JSONException {
        if(dynamicFilterKeys == null)
            dynamicFilterKeys = new HashMap<>();
        if(!dynamicFilterKeys.containsKey(tableName))
            dynamicFilterKeys.put(tableName, new ArrayList<Filtro>());
        else
            dynamicFilterKeys.get(tableName).clear();
        if(dynamicFilter == null)
            dynamicFilter = new HashMap<>();
        if(!dynamicFilter.containsKey(tableName))
            dynamicFilter.put(tableName, new HashMap<Integer, Boolean>());
        else
            dynamicFilter.get(tableName).clear();
        if(dynamicSelectAll == null)
            dynamicSelectAll = new HashMap<>();
        if(!dynamicSelectAll.containsKey(tableName))
            dynamicSelectAll.put(tableName, true);

        if(json.has(tableName)) {
            JSONArray jsonChildNode = json.getJSONArray(tableName);
            for (int i = 0; i < jsonChildNode.length(); i++) {
                JSONObject c = jsonChildNode.getJSONObject(i);

                // Each known table has its own id and label field names; any other table is read
                // from the generic "id" and "desc". Employee labels get their number appended, for
                // example "nickname - 17". Task type entries also carry their permission flags.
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

                    // This branch never sees relacaoFiltrosTipoHorario, because that table has its
                    // own branch above, so the flag passed here is always true.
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
     * Rebuilds the task type list and, from the same data, the task editor's static list of
     * TipoTarefa entries. Each type carries its permission flags (0, 1 or 2), allowed schedules,
     * durations in minutes and colour. showDialog looks these Filtro objects up by id to decide
     * which action buttons to show.
     */
    private void getTaskFilter(JSONObject json)
            throws JSONException{
        filtrosTarefasKeys = new ArrayList<>();
        filtroTarefas = new HashMap<>();
        nTasksToCreate = 0;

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

            // Empty strings in allowedSchedules are skipped, so an array containing only "" gives
            // an empty list.
            for (int j = 0; j < jsonChildNode2.length(); j++) {
                String s = jsonChildNode2.getString(j);
                if(!s.equals(""))
                    f.allowedSchedules.add(s);
            }

            filtrosTarefasKeys.add(f);
            filtroTarefas.put(id, true);

            Integer tarefaPrincipal = c.getInt("tarefaPrincipal");
            Integer showTaskDate = c.getInt("showDateTime");
            // A type becomes blockable only when both tarefaPrincipal and showDateTime are 1.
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

            // nTasksToCreate is reset at the start of this method and incremented here; it counts
            // task types whose podeCriar is 1 or 2.
            if(f.addTask == 1 || f.addTask == 2) nTasksToCreate++;
        }
    }

    /**
     * Rebuilds the schedule type list. Types start disabled except id 4, and id 3 gets no
     * permissions at all. Rights come from podeCriar, podeEditar and podeRemover, where 1 or 2
     * mean allowed; the raw values are also kept for editInt checks. A synthetic blocked-period
     * entry with id 1000000 is appended, enabled and with every right off.
     */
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
                // convertIntToBool turns both 1 and 2 into true. The raw ints are kept because the
                // editor handler in showDialog distinguishes editInt 2.
                f.add = convertIntToBool(c.getInt("podeCriar"));
                f.edit = convertIntToBool(c.getInt("podeEditar"));
                f.remove = convertIntToBool(c.getInt("podeRemover"));
                f.editInt = c.getInt("podeEditar");
                f.addInt = c.getInt("podeCriar");
                f.removeInt = c.getInt("podeRemover");

                // Day limits that showDialog uses to hide edit and delete for older slots, and
                // that addDisp passes to the editor as "days".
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
        Integer id = 1000000;
        String descricao = "";
        // When the fragment is detached the label stays empty, because getString needs an attached
        // context.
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

    /**
     * Rebuilds the position list, its enabled map and the description-to-code map. All positions
     * start enabled.
     */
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
            cargosId.put(descricao, id);
        }
    }

    /**
     * Rebuilds the confirmation status list and map. All statuses start enabled.
     */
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

    /**
     * Rebuilds the employee list with every employee enabled, then opens the gate for calendar
     * requests and invalidates the visible week. This is the last loader called in
     * getAllMobileFilters, and its reload is what first fills the calendar.
     */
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

        // From here on getCalendarAndSchedule will send requests.
        filterDone = true;

        Calendar day = mWeekView.getFirstVisibleDay();
        // Before the WeekView has a visible day, today's week is used as the key and the progress
        // indicator is closed here, because that key may not match any week the view will load.
        if (day == null) {
            day = Calendar.getInstance();
            progressDialog.dismissProgressDialog();
        }
        Integer week = day.get(Calendar.WEEK_OF_YEAR);
        String yearWeekNumber = "" + day.get(Calendar.YEAR) + week;

        eventsFiltered.remove(yearWeekNumber);
        mWeekView.notifyDatasetChanged();
    }

    /**
     * Builds two comma-separated id lists for the calendar request. Index 0 holds the enabled
     * global task statuses, and stays empty while that filter type is inactive. Index 1 holds the
     * enabled gyms while the gym filter type is active, and every gym otherwise. Enabled ids 2 and
     * 5, for example, give "2,5".
     */
    private String[] getStringArrays(){
        String[] result = new String[2];

        StringBuilder status = new StringBuilder("");
        StringBuilder espacosGab = new StringBuilder("");

        try {
            boolean tarefasActive = allFiltersByTableName.get("relacaoFiltrosStatusGlobalTarefas").active;
            if(tarefasActive) {
                for (Filtro s : dynamicFilterKeys.get("relacaoFiltrosStatusGlobalTarefas")) {
                    if(s.active) {
                        // Checking whether the builder is still empty decides whether a comma is
                        // needed: the first id is appended bare, later ones after ",".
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
    /**
     * Requests tasks, forecasts, schedules and space bookings for one Monday-to-Sunday week and
     * turns them into WeekViewEvents. The raw list goes into events under the year+week key, and
     * filterEvents then publishes the filtered lists. Pinned chips and the filter button are
     * refreshed first, even when the request is not sent because filters are not ready yet.
     */
    private void getCalendarAndSchedule(Integer year, Integer week) {
        this.lastCalledFilter = currentFilter;

        //If custom filters/pinned filters are active show them

            if(customFilterID != null){
                this.setPinnedFilters();
            }
            // Dark button when a saved filter other than 0 is active, white otherwise.
            this.imageViewFilterList.setBackgroundResource(((lastCalledFilter != null) && !lastCalledFilter.equals(0)) ? R.drawable.circle_dark_grey : R.drawable.circle_white);
            this.imageViewFilterList.setImageResource(((lastCalledFilter != null) && !lastCalledFilter.equals(0) ? R.drawable.filtros_branco : R.drawable.filtros_selec_18));

        // Returns before the loading flag is set, so a later onLoad for the same week will try
        // again.
        if (!filterDone) return;

        eventsAreLoading.put("" +  year + week, true);
        progressDialog.showProgressDialog();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendarDayOfMonth = GregorianCalendar.getInstance();
        // Monday is made the first day of the week, so setting DAY_OF_WEEK and then WEEK_OF_YEAR
        // lands on the Monday of the requested week. If week 16 of 2024 starts on 15 April, the
        // range sent is 2024-04-15 to 2024-04-21.
        calendarDayOfMonth.setFirstDayOfWeek(Calendar.MONDAY);

        // Date of Monday in the correct week
        calendarDayOfMonth.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        calendarDayOfMonth.set(Calendar.YEAR, year);
        calendarDayOfMonth.set(Calendar.WEEK_OF_YEAR, week);

        String startDate = simpleDateFormat.format(calendarDayOfMonth.getTime());

        // Date of Sunday in the correct week
        calendarDayOfMonth.add(Calendar.DAY_OF_YEAR, +6);
        String endDate = simpleDateFormat.format(calendarDayOfMonth.getTime());

        // Setting the parameters and filters
        String ginasioActual = prefs.getString("ginasioActual", "");
        String idGinasioActual = prefs.getString(ginasioActual, "");
        String fk_idFuncionario = prefs.getString("numFuncionario", "");
        // Without a gym id or an employee number, no request is sent.
        if (idGinasioActual.equals("") || fk_idFuncionario.equals("")) return;
        RequestParams params = new RequestParams();
        params.put("dataInicio", startDate);
        params.put("dataFim", endDate);
        String[] filtersArray = getStringArrays();
        statusTarefas = filtersArray[0];
        fk_idGinasio = filtersArray[1];
        // Status ids are sent only when there are some; the gym list is always sent, even when
        // empty.
        if (!statusTarefas.equals("")) {
            params.put("statusTarefas", statusTarefas);
        }
        params.put("fk_idGinasio", fk_idGinasio);
        params.put("numFuncionario", fk_idFuncionario);
        params.put("isMobile", 1);
        params.put("version", 1);
        params.put("showTaskPrevision", 1);
        // Filter types are matched by id: type 50 adds cutTaskSpaces and type 17 adds cutDisp when
        // its value is "CUT_SCHEDULE=1". Either one also clears every loading flag, so other weeks
        // can be requested again under the cut setting.
        for (TipoFiltros filtro : allFilters) {
            if (filtro.idTiposFiltro == 50) {
                if ("CUT_SCHEDULE=1".equals(filtro.filterResult)) {
                    params.put("cutTaskSpaces", 1);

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
        // Both cut parameters default to 0 when no matching filter set them.
        if (!params.has("cutTaskSpaces")) {
            params.put("cutTaskSpaces", 0);
        }
        if (!params.has("cutDisp")) {
            params.put("cutDisp", 0);
        }
        if (currentFilter != null) {
            params.put("idFiltros", currentFilter);
        }
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        RestClient.currentToken = sharedPreferences.getString("accessToken", "accessToken");
        // Getting the calendar and schedule
        RestClient.get("apiCalendarAndSchedule.php?method=getCalendarAndSchedules",
                params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        // A response arriving after the fragment is detached is ignored, because
                        // the parsing below needs the activity for resources and dialogs.
                        if (getActivity() == null) return;
                        String s = "";
                        try {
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
                        List<WeekViewEvent> aux = new ArrayList<WeekViewEvent>();

                        try {

                            JSONObject json = new JSONObject(s);
                            Integer successCalendarSchedules = Integer
                                    .valueOf(json.getInt("successGetCalendarAndSchedules"));

                            if (successCalendarSchedules == 1) {

                                // Employees who appear with tasks but were not in the filter
                                // response are added enabled, to both the legacy and the dynamic
                                // employee filters, so their events pass the employee check in
                                // filterEvents.
                                JSONArray employeeArray = json.getJSONArray("getEmployeesWithTasks");
                                for (int i = 0; i < employeeArray.length(); i++) {
                                    JSONObject jsonObject = employeeArray.getJSONObject(i);
                                    Integer numFuncionario = jsonObject.getInt("numFuncionario");
                                    String name = jsonObject.getString("nickname") + " - " + numFuncionario;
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


                                // Each section is optional; a missing one is treated as an empty
                                // array.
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
                                    int statusGlobalTarefas = jsonObject.getInt("fk_idStatusGlobalTarefas");
                                    String dataInicio = jsonObject.getString("data_tarefa");
                                    String horaInicio = jsonObject.getString("hora_tarefa");
                                    String dataFim = jsonObject.getString("dataFimTarefa");
                                    // Tasks without a start hour or an end date have no place on
                                    // the grid and are skipped.
                                    if (!horaInicio.equals("null") && !dataFim.equals("null")) {
                                        Integer idEvento = jsonObject.getInt("idTarefas");
                                        String typeEvento = "T";
                                        String tipoEvento = jsonObject.getString("type");
                                        // type "1" tasks get their own id range
                                        if (tipoEvento.equals("1")) {
                                            idEvento += TEMP_TASK_ID_CORRETION;
                                            typeEvento = "TT";
                                        }
                                        jsonObject.getString("tipoTarefa");
                                        // Labels read "start - end - name", for example "09:00 -
                                        // 10:00 - " followed by the task name.
                                        String startDateToformatted = readDateFormat2.format(readDateFormat.parse(dataInicio + " " + horaInicio));
                                        String endDateToformatted = readDateFormat2.format(readDateFormat.parse(dataFim));
                                        String textDescription = startDateToformatted
                                                + " - "
                                                + endDateToformatted + " - " + jsonObject.getString("nome");

                                        // The start is assembled from the date and the hour
                                        // strings, for example "2024-04-15" and "09:30:05". The
                                        // month is shifted by one because Calendar months start at
                                        // 0. Milliseconds are zeroed so equal times compare equal.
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
                                        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        // The end comes from the full "yyyy-MM-dd HH:mm:ss" value
                                        // of dataFimTarefa.
                                        endTime.setTime(dateTimeFormat.parse(dataFim));

                                        WeekViewEvent event = new WeekViewEvent(idEvento, textDescription, startTime,
                                                endTime);
                                        event.setColor(color);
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
                                        // Fields that setTaskDetails does not take positionally
                                        // are added by key; optional fields get defaults when
                                        // absent. podeNotificar defaults to "1",
                                        // podeConfirmarPresenca to "0", and the status texts to
                                        // "".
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

                                            // Without an activity the member type label cannot be
                                            // resolved, so the key is left out.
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

                                        // Reopens the detail dialog for the task that showDialog
                                        // recorded, matched by its idTarefa value and date. This
                                        // keeps the dialog current after an action reloads the
                                        // week.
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
                                        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        endTime.setTime(dateTimeFormat.parse(dataFim));

                                        WeekViewEvent event = new WeekViewEvent(idEvento, textDescription, startTime,
                                                endTime);
                                        event.setColor(color);
                                        // "TP" is also what showDialog and cancelTask check to
                                        // send the forecast's date and repetition id.
                                        event.getTaskDetails().put("type", "TP");
                                        event.getTaskDetails().put("idTarefa", jsonObject.getString("idTarefas"));
                                        event.getTaskDetails().put("idTipoTarefa", jsonObject.getString("fk_idTipoTarefa"));
                                        event.getTaskDetails().put("tipoTarefa", jsonObject.getString("tipoTarefa"));
                                        event.getTaskDetails().put("data_tarefa", jsonObject.getString("data_tarefa"));
                                        event.getTaskDetails().put("hora_tarefa", jsonObject.getString("hora_tarefa"));
                                        event.getTaskDetails().put("dataFimTarefa", jsonObject.getString("dataFimTarefa"));
                                        event.getTaskDetails().put("dataFinalTarefa", jsonObject.getString("dataFimTarefa"));
                                        event.getTaskDetails().put("fk_idGinasio", jsonObject.getString("fk_idGinasio"));
                                        event.getTaskDetails().put("nome", jsonObject.getString("nome"));
                                        event.getTaskDetails().put("numFuncionarioResponsavel", jsonObject.getString("numFuncionario"));
                                        event.getTaskDetails().put("profiles", jsonObject.getString("profiles"));
                                        event.getTaskDetails().put("idStatusClientes", jsonObject.getString("fk_idStatusClientes"));
                                        event.getTaskDetails().put("numSocio", jsonObject.getString("fk_numSocio"));
                                        event.getTaskDetails().put("idConfirmacao", "3");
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
                                    Integer idTarefa = jsonObject.getInt("id");

                                    String startDate = jsonObject.getString("start");
                                    String endDate = jsonObject.getString("end");
                                    String nome = jsonObject.getString("title");

                                    String red;
                                    String blue;
                                    String green;

                                    // Colours come as "rgb(r, g, b)"; "rgb(12, 200, 7)" gives 12,
                                    // 200 and 7. Any parsing failure falls back to grey 120, 120,
                                    // 120.
                                    try {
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
                                    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    startTime.setTime(dateTimeFormat.parse(startDate));

                                    Calendar endTime = Calendar.getInstance();
                                    endTime.setTime(dateTimeFormat.parse(endDate));

                                    String startDateToformatted = readDateFormat2.format(readDateFormat.parse(startDate));
                                    String endDateToformatted = readDateFormat2.format(readDateFormat.parse(endDate));
                                    String textDescription = "";
                                    textDescription += startDateToformatted;
                                    textDescription += " - ";
                                    textDescription += endDateToformatted;
                                    textDescription += " - ";
                                    textDescription += nome;
                                    if (!startDate.equals("null") && !endDate.equals("null")) {

                                        // Slots use the schedule id offset so they never collide
                                        // with task ids in the WeekView.
                                        if(!jsonObject.getString("fk_idTipoHorario").equals("1000000")) {
                                            WeekViewEvent event = new WeekViewEvent(idTarefa + DISP_ID_CORRETION, textDescription,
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
                                                event.getTaskDetails().put("fk_idGinasio", "1");
                                            }

                                            // A non-zero showCustomStatus adds addSugestionBubble,
                                            // which makes showDialog show the suggestions button.
                                            if (jsonObject.has("showCustomStatus")){
                                                if(jsonObject.getInt("showCustomStatus") != 0){
                                                    event.getTaskDetails().put("addSugestionBubble",
                                                            jsonObject.getString("showCustomStatus"));
                                                }

                                            }
                                            if (jsonObject.has("numFuncionarioSecundario")) {
                                                event.getTaskDetails().put("numFuncionarioSecundario",
                                                        jsonObject.getString("numFuncionarioSecundario"));
                                            } else {
                                                event.getTaskDetails().put("numFuncionarioSecundario", "0");
                                            }

                                            // Reopens the dialog for the slot whose offset id was
                                            // recorded, then clears the marker so the next reload
                                            // does not reopen it again.
                                            if(idToOpen != null) {
                                                if (idToOpen.equals(event.getId())) {
                                                    showDialog(getActivity(), event.getStartTime(), event.getEndTime(), event.getName(), event.getTaskDetails(), event);
                                                    idToOpen = null;
                                                }
                                            }


                                            aux.add(event);
                                        }else{
                                            // The block's employees, task types and schedule types
                                            // are each joined with ";", for example [5, 9] becomes
                                            // "5;9". filterEvents splits them on the same
                                            // separator.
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
                                            WeekViewEvent event = new WeekViewEvent(idTarefa + BLOCK_ID_CORRETION, textDescription,
                                                    startTime, endTime);
                                            event.setColor(color);
                                            // Positional details for a block: type, schedule type
                                            // id, fixed label, title, reason, then the three
                                            // joined lists and the raw id.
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
                                    String red = jsonObject.getString("color").replace("rgb(", "").replace(")", "").split(",")[0].replace(" ","");
                                    String green = jsonObject.getString("color").replace("rgb(", "").replace(")", "").split(",")[1].replace(" ","");
                                    String blue = jsonObject.getString("color").replace("rgb(", "").replace(")", "").split(",")[2].replace(" ","");

                                    int color = Color.rgb(Integer.parseInt(red), Integer.parseInt(green), Integer.parseInt(blue));

                                    Calendar startTime = Calendar.getInstance();
                                    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    startTime.setTime(dateTimeFormat.parse(startDate));

                                    Calendar endTime = Calendar.getInstance();
                                    endTime.setTime(dateTimeFormat.parse(endDate));

                                    String startDateToformatted = readDateFormat2.format(readDateFormat.parse(startDate));
                                    String endDateToformatted = readDateFormat2.format(readDateFormat.parse(endDate));
                                    String textDescription = startDateToformatted
                                            + " - "
                                            + endDateToformatted + " - " + nome;
                                    if (!startDate.equals("null") && !endDate.equals("null")) {
                                        WeekViewEvent event = new WeekViewEvent(idEvento + SPACES_TASK_ID_CORRETION, textDescription,
                                                startTime, endTime);
                                        event.setColor(color);
                                        event.getTaskDetails().put("type", "S");
                                        event.getTaskDetails().put("idGabinetes", jsonObject.getString("idGabinetes"));
                                        event.getTaskDetails().put("descricao", jsonObject.getString("descricao"));
                                        event.getTaskDetails().put("title", jsonObject.getString("title"));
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

                        // Key from the method's own year and week arguments, the same form onLoad
                        // checks in eventsFiltered.
                        events.put(String.valueOf(year) + String.valueOf(week), aux);
                        if (n > 0){

                            n--;}
                        // filterEvents re-filters every stored week and calls
                        // notifyDatasetChanged, which makes onLoad find this week cached.
                        if (n <= 0 && filterDone) {
                            filterEvents();

                        }
                    }

                    @Override
                    public void onFailure(int statusCode,
                                          Header[] headers,
                                          byte[] errorResponse,
                                          Throwable error) {
                        // Network or HTTP failure stores nothing for the week; the loading flag is
                        // cleared so the week can be requested again.
                        eventsAreLoading.put("" + year + week, false);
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

    /**
     * Copies a saved filter's selections into the dynamic filter state. Every type is first turned
     * off, except the space booking type. Each type whose table appears in the result is turned on
     * and enabled only for the listed ids. Types without a table are turned on through
     * otherFilter, with their value stored in filterResult. The gym id list is then recomputed.
     */
    public void displayChoosenFitler(JSONObject filterResult)
    {

        try{

            for(TipoFiltros tf : allFilters)
            {
                tf.active = false;

                if(tf.tableName.equals("relacaoFiltrosGabinetes"))
                    tf.active = true;

                if(filterResult.has(tf.tableName))
                {
                    tf.active = true;

                    ArrayList<Integer> idsFilters = new ArrayList<>();

                    try
                    {
                        // The value is normally an array of ids, for example [3, 7], which enables
                        // only items 3 and 7.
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
                            // A single non-zero id is accepted as well; 0 adds nothing, which
                            // leaves every item of that table disabled.
                            Integer id = filterResult.getInt(tf.tableName);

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
                            f.active = idsFilters.contains(f.id);

                            dynamicFilter.get(tf.tableName).put(f.id, f.active);
                        }
                    }
                }
                else if(tf.tableName.equals("relacaoFiltrosGabinetes"))
                {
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
                    JSONArray jsonArrayExtra = filterResult.getJSONArray("otherFilter");

                    for(int i=0; i<jsonArrayExtra.length(); i++)
                    {
                        JSONObject extraFilter = jsonArrayExtra.getJSONObject(i);

                        // otherFilter entries are matched to filter types by id, and their valor
                        // becomes the filterResult that filterEvents parses.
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
            e.printStackTrace();
        }
        String[] arrayGinasio = getStringArrays();
        fk_idGinasio = arrayGinasio[1] ;
    }

    //Apply the filters and displays all events that matches them
    private void filterEvents()
    {
        Integer searchNumber = -1;
        eventsFiltered.clear();

        if (!searchTerm.equals(""))
        {
            imageViewFilterList.setBackgroundResource(R.drawable.circle_white);
            imageViewFilterList.setImageResource(R.drawable.filtros_selec_18);
        }

        setPinnedFilters();

        // A purely numeric search is treated as a member number. Any other text has its accents
        // stripped, so it can be compared with names stripped the same way.
        if (isInteger(searchTerm))
        {
            searchNumber = Integer.parseInt(searchTerm);
        }
        else
        {
            searchTerm = StringUtils.stripAccents(searchTerm);
        }

        // Iterates over a copy of the keys, so weeks added while this runs cannot break the loop.
        for (String date: new ArrayList<>(events.keySet()))
        {
            List<WeekViewEvent> keyEvents = events.get(date);
            List<WeekViewEvent> eventsFilteredArray = new ArrayList<>();

            for (final WeekViewEvent event: keyEvents)
            {
                // Space bookings show only when there is no search text. Then they appear when
                // their space is enabled, or when the space filter type is inactive; a booking
                // missing from the map throws and is left out.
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
                    // Blocked periods list several employees, task types and schedule types. Each
                    // check passes when any listed id is enabled, or when that filter type is
                    // inactive. The checks are chained, so a failing employee check leaves the
                    // later ones false. The block's own schedule type must also be enabled, and
                    // there must be no search text.
                    Boolean empFilter = false, taskType = false, horarioType = false;
                    Integer eventScheduleType = Integer.parseInt( event.getTaskDetails().get("idtipoHorario") );
                    String[] eventEmployees = event.getTaskDetails().get("employees").split(";"),
                            eventTaskTypes = event.getTaskDetails().get("taskTypes").split(";"),
                            eventScheduleTypes  = event.getTaskDetails().get("scheduleTypes").split(";");

                    //Se encontrarmos o tipo de trabalador
                    if (this.allFiltersByTableName.get("relacaoFiltrosFuncionarios").active)
                    {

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


                    if(searchTerm.equals("") && (dynamicFilter.get("relacaoFiltrosTipoHorario").get(eventScheduleType) || !this.allFiltersByTableName.get("relacaoFiltrosTipoHorario").active) && horarioType)
                        eventsFilteredArray.add(event);
                }
                else
                {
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

                        if (!addEvent && this.allFiltersByTableName.get("relacaoFiltrosFuncionarios").active)
                            continue;

                        //Faz o filtro pelo cargo
                        if (event.getTaskDetails().containsKey("cargoResponsavel") && !dynamicFilter.get("relacaoFiltrosCodCargo").get(cargosId.get(event.getTaskDetails().get("cargoResponsavel"))) && this.allFiltersByTableName.get("relacaoFiltrosCodCargo").active)
                            continue;

                        //Implementação dos perfis
                        if ( (event.getTaskDetails().get("type").equals("T") || event.getTaskDetails().get("type").equals("TT") || event.getTaskDetails().get("type").equals("TP") ) ) {
                            //Verificamos os perfis se estiver activo!
                            boolean profileActivated = false;
                            // A task passes the profile check when any of its comma-separated
                            // profile ids is enabled, or when the profile filter type is inactive.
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

                            // Member type uses the number ranges from the filter response, open at
                            // both ends. Type 2 is strictly inside the employee range, type 3
                            // strictly inside the guest range, and type 1 outside both; a number
                            // equal to a bound counts as outside. With employee bounds 1000 and
                            // 2000, number 1500 is type 2 and 1000 is not.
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
                                showOnActivated = showOnActivated && isSocio;
                            }

                            for(TipoFiltros tf: allFilters)
                            {
                                // Value filters without a table are applied only while active and
                                // with a non-empty filterResult.
                                if(tf.tableName.equals("null") && tf.active && !tf.filterResult.equals(""))
                                {
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

                                    // Date range filters
                                    if (tf.idTiposFiltro == 11 || tf.idTiposFiltro == 12 || tf.idTiposFiltro == 18)
                                    {
                                        // The value is split on "$"; the from and to dates are
                                        // parts 1 and 2. For "x$2024-01-01$2024-03-31", a date
                                        // from 1 January to 31 March inclusive passes. Type 11
                                        // checks the registration date, 18 the last change date,
                                        // and 12 the last entry date.
                                        final String[] dateAreas = tf.filterResult.split("\\$");

                                        try
                                        {
                                            Date de, ate;
                                            de = dateFormat.parse(dateAreas[1]);
                                            ate = dateFormat.parse(dateAreas[2]);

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
                                        // Age is the year difference, reduced by one when this
                                        // year's birthday has not come yet. The value
                                        // "CB?ID=t#TF_NUM?VALUE=v" compares age with v: t 1 keeps
                                        // equal ages, 2 keeps ages of at least v, and 3 keeps ages
                                        // of at most v. "CB?ID=2#TF_NUM?VALUE=18" keeps members
                                        // aged 18 or more.
                                        Date birthdate = dateFormat.parse(event.getTaskDetails().get("dataDeNascimento"));
                                        try
                                        {
                                            Calendar today = Calendar.getInstance();
                                            Calendar birthdateCal = Calendar.getInstance();
                                            birthdateCal.setTime(birthdate);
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
                                                    final int ageValue = Integer.parseInt( tf.filterResult.split("#")[1].replace("TF_NUM?VALUE=", "") ) ;

                                                    showOnActivated = showOnActivated && !((typeAge == 1 && age != ageValue) || (typeAge == 2 && age < ageValue) || (typeAge == 3 && age > ageValue) );


                                        } catch (Exception ex) {}
                                    }
                                    else if (tf.idTiposFiltro == 13)
                                    {
                                        // Checkbox filters pass when the value equals "CHB?INDEX="
                                        // followed by the event's isPT flag (type 13) or archived
                                        // flag (type 14).
                                        showOnActivated = showOnActivated && ( tf.filterResult.equals("CHB?INDEX=" + event.getTaskDetails().get("isPT")) );
                                    }
                                    else if (tf.idTiposFiltro == 14)
                                    {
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
                            // Builds one lookahead per search word, so every word must appear
                            // somewhere in the name, in any order. "ana silva" becomes
                            // ^(?=.*\QANA\E)(?=.*\QSILVA\E).*$. Pattern.quote keeps regex
                            // characters typed by the user literal. An empty search yields one
                            // empty word, which matches any name.
                            StringBuilder searchPattern = new StringBuilder("^");
                            for (String word : searchTerm.toUpperCase().split(" "))
                                searchPattern.append("(?=.*").append(Pattern.quote(word)).append(")");

                            fit = StringUtils.stripAccents(name).matches(searchPattern.append(".*$").toString());

                            if(fit && searchNumber == -1)
                                containsSearchCriteria = true;


                            // Shown when the name matched a text search, or the member number
                            // equals a numeric search, or there is no search at all. The event
                            // also needs its task type and confirmation status enabled, or their
                            // filter types inactive, and must pass the profile and value filters
                            // above.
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
                            Integer scheduleType = Integer.parseInt(event.getTaskDetails().get("idtipoHorario"));

                            // Schedule slots show only without search text, and only when their
                            // schedule type is enabled or that filter type is inactive.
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
            // Every week key is stored, even with an empty list, so onLoad treats it as cached and
            // does not fetch it again.
            this.eventsFiltered.put(date, eventsFilteredArray);
        }

        mWeekView.notifyDatasetChanged();
        if(progressDialog != null && getActivity()!=null && !getActivity().isFinishing()){
            progressDialog.dismissProgressDialog();
        }
    }

    /**
     * True only for text that Integer.parseInt accepts: "12" and "-3" pass, while "", "1.5" and
     * null do not.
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

    /**
     * Fills the shared detail dialog for one event. Tasks, forecasts and temporary tasks get their
     * status, client block, permission-based actions and an overflow menu; slots and blocks get
     * edit and delete; space bookings get only their title. The event is recorded first, so a
     * reload after any action reopens this dialog.
     */
    private void showDialog(final Activity context, final Calendar startTime, final Calendar endTime, final String title, final HashMap<String, String> taskDetails, final WeekViewEvent event) {
        if (getActivity() == null)
            return;

        // Slots are recorded by their WeekView id, and task types by their idTarefa value and
        // date; blocks and space bookings are not recorded.
        if (!taskDetails.get("type").equals("T") && !taskDetails.get("type").equals("TT") && !taskDetails.get("type").equals("TP")) {
            if (taskDetails.get("type").equals("AG")) {
                idToOpen = event.getId();
            }
        } else {
            idTarefaToOpen = taskDetails.get("idTarefa");
            data_tarefaToOpen = taskDetails.get("data_tarefa");
        }

        // The dialog is created once. setContentView below replaces its views each time, so no
        // listener from an earlier event survives.
        if (dialog == null)
            dialog = new Dialog(context, R.style.full_screen_dialog_2);

        dialog.setCancelable(true);
        dialog.setContentView(R.layout.info_dialog_new);

        TextView textViewClose = (TextView) dialog.findViewById(R.id.textViewClose);
        textViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });

        LinearLayout layoutFunc = (LinearLayout) dialog.findViewById(R.id.linearLayoutFunc);
        TextView textViewData = (TextView) dialog.findViewById(R.id.textViewData);
        TextView textViewHora = (TextView) dialog.findViewById(R.id.textViewHora);
        TextView textViewHoraFim = (TextView) dialog.findViewById(R.id.textViewHoraFim);
        TextView textViewTitulo = (TextView) dialog.findViewById(R.id.textViewTitulo);

        final TextView textViewFunc = (TextView) dialog.findViewById(R.id.textViewFunc);
        final ImageView imageViewFunc = (ImageView) dialog.findViewById(R.id.imageViewFunc);
        LinearLayout linearLayoutTaskDetails = (LinearLayout) dialog.findViewById(R.id.linearLayoutTaskDetails);

        LinearLayout linearLayoutAGDetails = (LinearLayout) dialog.findViewById(R.id.linearLayoutAGDetails);
        TextView textViewDialog = (TextView) dialog.findViewById(R.id.textViewDialog);

        final ImageView buttonEditar = (ImageView) dialog.findViewById(R.id.buttonEditar);
        final TextView textViewEditar = (TextView) dialog.findViewById(R.id.textViewEditar);
        final ImageView imageViewSendNotification = (ImageView) dialog.findViewById(R.id.imageViewSendNotification);
        final TextView buttonFinalizar = (TextView) dialog.findViewById(R.id.buttonFinalizar);
        final ImageView buttonCancelar = (ImageView) dialog.findViewById(R.id.buttonCancelar);
        final TextView textViewReOpen = (TextView) dialog.findViewById(R.id.textViewReOpen);
        final ImageView imageViewArchive = (ImageView) dialog.findViewById(R.id.imageViewArchive);

        final TextView buttonEditarAG = (TextView) dialog.findViewById(R.id.buttonEditarAG);
        final ImageView buttonDeleteAG = (ImageView) dialog.findViewById(R.id.buttonDeleteAG);
        final TextView buttonCheckInquiry = (TextView) dialog.findViewById(R.id.buttonCheckInquiry);
        Button buttonViewSugestions = (Button) dialog.findViewById(R.id.buttonViewSugestions);

        ImageView imageViewSocio = (ImageView) dialog.findViewById(R.id.imageViewSocio);
        TextView textViewNumSocio = (TextView) dialog.findViewById(R.id.textViewNumSocio);

        LinearLayout linearLayoutClient = (LinearLayout) dialog.findViewById(R.id.linearLayoutClient);

        ImageView imageViewSeparatorSocio = (ImageView) dialog.findViewById(R.id.imageViewSeparatorSocio);
        TextView textViewNomeSocio = (TextView) dialog.findViewById(R.id.textViewNomeSocio);
        LinearLayout linearLayoutConfirmation = (LinearLayout) dialog.findViewById(R.id.linearLayoutConfirmation);
        TextView textViewConfirmation = (TextView) dialog.findViewById(R.id.textViewConfirmation);

        //button ok
        buttonFinalizar.setText(R.string.finalizar);
        LayoutUtilities.setLeftDrawable(getActivity(), buttonFinalizar, R.drawable.guardar_18, LayoutUtilities.dp2px(getActivity(), 12));

        //button ver consulta
        buttonCheckInquiry.setText(R.string.VirtualGymCalendarActivity_33);
        LayoutUtilities.setLeftDrawable(getActivity(), buttonCheckInquiry, R.drawable.eye_18, LayoutUtilities.dp2px(getActivity(), 12));

        //editar
        textViewEditar.setText(R.string.edit_label);
        LayoutUtilities.setLeftDrawable(getActivity(), textViewEditar, R.drawable.edit_file_2_black, LayoutUtilities.dp2px(getActivity(), 18));

        //reabrir
        textViewReOpen.setText(R.string.reopen);
        LayoutUtilities.setLeftDrawable(getActivity(), textViewReOpen, R.drawable.reverse_18, LayoutUtilities.dp2px(getActivity(), 14));

        buttonEditarAG.setText(R.string.edit_label);
        LayoutUtilities.setLeftDrawable(getActivity(), buttonEditarAG, R.drawable.edit_file_2_black, LayoutUtilities.dp2px(getActivity(), 18));

        linearLayoutClient.setVisibility(View.GONE);
        linearLayoutConfirmation.setVisibility(View.GONE);

        SimpleDateFormat sdf = new SimpleDateFormat("dd '" + getString(R.string.of_label) + "' MMMM '" + getString(R.string.of_label) + "' yyyy");
        SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");

        final SimpleDateFormat isodf = new SimpleDateFormat("yyyy-MM-dd");
        final SimpleDateFormat sdf3 = new SimpleDateFormat("dd MMM yyyy");

        Date tarefaDate = startTime.getTime();
        Date date = new Date();
        // Today, tomorrow and yesterday are found by moving 24 hours from now and comparing
        // yyyy-MM-dd strings. Any other date is shown as "dd MMM yyyy".
        Date tomorrow = new Date(date.getTime() + (1000 * 60 * 60 * 24));
        Date yesterday = new Date(date.getTime() - (1000 * 60 * 60 * 24));

        if (isodf.format(date).equals(isodf.format(tarefaDate))) {
            textViewData.setText(R.string.tasks_adapter_10);
        } else if (isodf.format(tomorrow).equals(isodf.format(tarefaDate))) {
            textViewData.setText(R.string.tasks_adapter_11);
        } else if (isodf.format(yesterday).equals(isodf.format(tarefaDate))) {
            textViewData.setText(R.string.yesterday);
        } else {
            textViewData.setText(sdf3.format(tarefaDate));
        }

        textViewHora.setText(sdf2.format(startTime.getTime()));
        textViewHoraFim.setText(sdf2.format(endTime.getTime()));
        textViewTitulo.setText(taskDetails.get("titulo"));
        textViewTitulo.setVisibility(taskDetails.containsKey("titulo") && !taskDetails.get("titulo").equals("") ? View.VISIBLE : View.GONE);

        ImageView imageViewStatusColor = (ImageView) dialog.findViewById(R.id.imageViewStatusColor);

        imageViewStatusColor.setVisibility(View.GONE);

        if (taskDetails.get("type").equals("T") || taskDetails.get("type").equals("TT") || taskDetails.get("type").equals("TP")) {
            ImageView imageViewClientOptions = (ImageView) dialog.findViewById(R.id.imageViewClientOptions);
            // Client options and history are hidden for forecasts and temporary tasks.
            imageViewClientOptions.setVisibility(taskDetails.get("type").equals("TP") || taskDetails.get("type").equals("TT") ? View.GONE : View.VISIBLE);
            imageViewClientOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ManagerUtilities mu = new ManagerUtilities(getContext(), inflater, VirtualGymCalendarActivity.this);

                    String cleanClientName = taskDetails.get("nome");
                    try {
                        String[] cleanClientNameSplit = taskDetails.get("nome").split(" ");
                        if (cleanClientNameSplit.length > 1) {
                            cleanClientName = "" + cleanClientNameSplit[0].substring(0, 1) + cleanClientNameSplit[0].substring(1) + " " + cleanClientNameSplit[cleanClientNameSplit.length - 1].substring(0, 1) + cleanClientNameSplit[cleanClientNameSplit.length - 1].substring(1);
                        }
                    } catch (Exception e) {
                    }

                    String descStatusClientes = taskDetails.get("descStatusCliente").length() > 1 ? taskDetails.get("descStatusCliente").substring(0, 1).toUpperCase() + taskDetails.get("descStatusCliente").substring(1).toLowerCase() : taskDetails.get("descStatusCliente");

                    try {
                        mu.showClientMenu(Integer.parseInt(taskDetails.get("numSocio")), cleanClientName, taskDetails.get("tipoSocio"), Integer.parseInt(taskDetails.get("idStatusClientes")), descStatusClientes, taskDetails.get("corStatusCliente"));
                    } catch (Exception e) {
                    }
                }
            });

            // Archiving is offered only while the global status is "1".
            imageViewArchive.setVisibility(!taskDetails.get("fk_idStatusGlobalTarefas").equals("1") ? View.GONE : View.VISIBLE);

            // The notification button appears when at least one channel exists: the app flag is
            // "1", or there is an email, or there is a phone number.
            int numOfOptions = 0;
            numOfOptions += taskDetails.get("hasApp").equals("1") ? 1 : 0;
            if (!taskDetails.get("email").equals(""))
                numOfOptions++;
            if (!taskDetails.get("numeroTelemovel").equals(""))
                numOfOptions++;

            if (numOfOptions == 0) {
                imageViewSendNotification.setVisibility(View.GONE);
            } else {
                imageViewSendNotification.setVisibility(View.VISIBLE);
            }
            imageViewSendNotification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NotificationsUtilites.chooseNotificationToSend(VirtualGymCalendarActivity.this.getActivity(), taskDetails.get("email"), taskDetails.get("numeroTelemovel"), taskDetails.get("hasApp"), Integer.parseInt(taskDetails.get("numSocio")), true, R.style.full_screen_dialog_4);
                }
            });

            imageViewStatusColor.setVisibility(View.VISIBLE);
            TextView textViewStatus = (TextView) dialog.findViewById(R.id.textViewStatus);
            String cor = "";
            // Status "1" shows the task's own status text and colour; any other status shows the
            // global status. The text is capitalised, so "EM CURSO" becomes "Em curso".
            if (taskDetails.get("fk_idStatusGlobalTarefas").equals("1")) {
                textViewStatus.setText(String.format("%s%s", taskDetails.get("statusTarefa").substring(0, 1).toUpperCase(), taskDetails.get("statusTarefa").substring(1).toLowerCase()));
                cor = taskDetails.get("corStatusTarefa");
            } else {
                textViewStatus.setText(String.format("%s%s", taskDetails.get("descStatusGlobalTarefas").substring(0, 1).toUpperCase(), taskDetails.get("descStatusGlobalTarefas").substring(1).toLowerCase()));
                cor = taskDetails.get("corStatusGlobalTarefas");
            }

            try {
                if (cor != null) {
                    String rgb = cor;
                    // Colours arrive as CSS-like text. "rgb(12, 200, 7)" becomes the parts "12", "
                    // 200" and " 7". Integer.parseInt does not trim spaces, so each part is
                    // trimmed before parsing.
                    String[] rgb2Split = rgb.replace("rgb(", "").replace(")", "").split(",");
                    int r = Integer.parseInt(rgb2Split[0].trim());
                    int g = Integer.parseInt(rgb2Split[1].trim());
                    int b = Integer.parseInt(rgb2Split[2].trim());

                    Drawable bg = imageViewStatusColor.getBackground();
                    try {
                        if (bg instanceof ShapeDrawable) {
                            // cast to 'ShapeDrawable'
                            ((ShapeDrawable) bg).getPaint().setColor(Color.rgb(r, g, b));
                        } else if (bg instanceof GradientDrawable) {
                            // cast to 'GradientDrawable'
                            ((GradientDrawable) bg).setColor(Color.rgb(r, g, b));
                        } else if (bg instanceof ColorDrawable) {
                            ((ColorDrawable) bg).setColor(Color.rgb(r, g, b));
                        }
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            }

            final TextView textViewStatusSocio = (TextView) dialog.findViewById(R.id.textViewStatusSocio);
            String descStatusClientes = taskDetails.get("descStatusCliente");
            if (taskDetails.get("descStatusCliente").length() > 1)
                descStatusClientes = taskDetails.get("descStatusCliente").substring(0, 1).toUpperCase() + taskDetails.get("descStatusCliente").substring(1).toLowerCase();
            textViewStatusSocio.setText(descStatusClientes);

            if (taskDetails.get("corStatusCliente") != null) {
                try {
                    String rgb = taskDetails.get("corStatusCliente");
                    String[] rgb2Split = rgb.replace("rgb(", "").replace(")", "").split(",");
                    int r = Integer.parseInt(rgb2Split[0].trim());
                    int g = Integer.parseInt(rgb2Split[1].trim());
                    int b = Integer.parseInt(rgb2Split[2].trim());
                    textViewStatusSocio.setTextColor(Color.rgb(r, g, b));
                } catch (Exception e) {
                }
            }

            ImageView imageViewClientStatus = (ImageView) dialog.findViewById(R.id.imageViewClientStatus);

            // Client status ids 2 to 5 select their own icons; any other id, or no id at all,
            // keeps the active-client icon.
            int resID = R.drawable.cliente_ativo;
            if (taskDetails.containsKey("idStatusClientes")) {
                if (taskDetails.get("idStatusClientes").equals("2")) {
                    resID = R.drawable.cliente_pendente;
                } else if (taskDetails.get("idStatusClientes").equals("3")) {
                    resID = R.drawable.cliente_suspenso;
                } else if (taskDetails.get("idStatusClientes").equals("4")) {
                    resID = R.drawable.cliente_sleeper;
                } else if (taskDetails.get("idStatusClientes").equals("5")) {
                    resID = R.drawable.cliente_inativo;
                }
            }
            imageViewClientStatus.setImageResource(resID);

            ImageView imageViewClientHistory = (ImageView) dialog.findViewById(R.id.imageViewClientHistory);
            imageViewClientHistory.setVisibility(taskDetails.get("type").equals("TP") || taskDetails.get("type").equals("TT") ? View.GONE : View.VISIBLE);
            imageViewClientHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), GenericWebView.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // The history screen's base address is read from the system property
                    // "baseUrl", with a fixed fallback; the task id is added to the query.
                    String sistemOperationString = System.getProperty("baseUrl", "https://gym.example/") + "logView/taskLog.php?fk_idTarefas=" + taskDetails.get("idTarefa") + "&operations=1;2;3;4;5;6;7;8;9";
                    i.putExtra("directUrl", sistemOperationString);
                    Log.d("RESTCLIENT", sistemOperationString);
                    i.putExtra("customBarName", R.string.historico);
                    getActivity().startActivity(i);
                }
            });

            linearLayoutTaskDetails.setVisibility(View.VISIBLE);
            linearLayoutAGDetails.setVisibility(View.GONE);

            textViewDialog.setText(taskDetails.get("tipoTarefa"));
            LayoutUtilities.setLeftDrawable(getActivity(), textViewDialog, R.drawable.tipo_tarefa_branco, LayoutUtilities.dp2px(getActivity(), 16));

            textViewFunc.setText(taskDetails.get("responsavel"));
            final String imageUrl = "https://cdn.example/images/users/employees/" + taskDetails.get("numFuncionarioResponsavel") + ".jpg";
            try {
                // The photo is loaded only while the activity is alive; any exception during
                // loading is ignored and the placeholder stays.
                if (getActivity() != null && getActivity().getApplicationContext() != null && !getActivity().isFinishing() && !getActivity().isDestroyed() && getContext() != null) {
                    Picasso.get().load(imageUrl).placeholder(R.drawable.client_manager_padded).into(imageViewFunc);
                    imageViewFunc.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LayoutUtilities.zoomPic(getActivity(), imageUrl);
                        }
                    });
                }
            } catch (Exception e) {

            }

            linearLayoutClient.setVisibility(View.VISIBLE);

            // Temporary tasks show only their name in the client row.
            if (taskDetails.get("type").equals("TT")) {
                textViewNumSocio.setText(taskDetails.get("nome"));

                imageViewSeparatorSocio.setVisibility(View.GONE);
                textViewNomeSocio.setVisibility(View.GONE);
            } else {
                // Member numbers up to six characters get the member type prefix; longer ones are
                // shown alone.
                if (taskDetails.get("numSocio").length() <= 6) {
                    textViewNumSocio.setText(taskDetails.get("tipoSocio") + " nº: " + taskDetails.get("numSocio"));
                } else {
                    textViewNumSocio.setText(taskDetails.get("numSocio"));
                }

                String cleanClientName = taskDetails.get("nomeCompleto");
                try {
                    String[] cleanClientNameSplit = taskDetails.get("nomeCompleto").split(" ");
                    if (cleanClientNameSplit.length > 1) {
                        cleanClientName = "" + cleanClientNameSplit[0].substring(0, 1) + cleanClientNameSplit[0].substring(1) + " " + cleanClientNameSplit[cleanClientNameSplit.length - 1].substring(0, 1) + cleanClientNameSplit[cleanClientNameSplit.length - 1].substring(1);
                    }
                } catch (Exception e) {
                }
                textViewNomeSocio.setText(cleanClientName);
            }

            // The confirmation row needs podeConfirmarPresenca other than "0", a status text and a
            // usable colour; any one of these missing hides it.
            if (taskDetails.get("podeConfirmarPresenca").equals("0") || taskDetails.get("descStatusConfirmacao").equals("") || taskDetails.get("corConfirmacao").equals("") || taskDetails.get("corConfirmacao").equals("null")) {
                linearLayoutConfirmation.setVisibility(View.GONE);
            } else {
                linearLayoutConfirmation.setVisibility(View.VISIBLE);
                if (taskDetails.get("descStatusConfirmacao").length() <= 1) {
                    textViewConfirmation.setText(taskDetails.get("descStatusConfirmacao"));
                } else {
                    textViewConfirmation.setText(taskDetails.get("descStatusConfirmacao").substring(0, 1).toUpperCase() + taskDetails.get("descStatusConfirmacao").substring(1).toLowerCase());
                }

                try {
                    String[] rgb2Split = taskDetails.get("corConfirmacao").replace("rgb(", "").replace(")", "").split(",");
                    int r = 0;
                    int g = 0;
                    int b = 0;
                    try {
                        r = Integer.parseInt(rgb2Split[0].trim());
                        g = Integer.parseInt(rgb2Split[1].trim());
                        b = Integer.parseInt(rgb2Split[2].trim());
                    } catch (Exception e) {
                    }
                    textViewConfirmation.setTextColor(Color.rgb(r, g, b));
                } catch (Exception e) {
                }
            }

            buttonCheckInquiry.setVisibility(View.GONE);

            // Finds the task type for the action rules; when ids repeat, the last match wins.
            Filtro filtrosTarefas = null;
            for (Filtro f : filtrosTarefasKeys) {
                if (f.id == Integer.parseInt(taskDetails.get("idTipoTarefa"))) {
                    filtrosTarefas = f;
                }
            }

            // Without a known task type, every action is hidden and the method returns here,
            // before the listeners below are attached and before dialog.show() at the end.
            if (filtrosTarefas == null) {
                buttonCancelar.setVisibility(View.GONE);
                buttonFinalizar.setVisibility(View.GONE);
                buttonEditar.setVisibility(View.GONE);
                textViewEditar.setVisibility(View.GONE);
                return;
            } else {
                buttonEditar.setVisibility(View.VISIBLE);
                // Cancel rule from the task type: 2 lets anyone cancel, 1 only the responsible
                // employee (the employee number in prefs), and 0 nobody.
                if (filtrosTarefas.cancelTask == 2 || (filtrosTarefas.cancelTask == 1 && taskDetails.get("numFuncionarioResponsavel").equals(prefs.getString("numFuncionario", "")))) {
                    buttonCancelar.setVisibility(View.VISIBLE);
                } else {
                    buttonCancelar.setVisibility(View.GONE);
                }

                // Only the responsible employee may finalise, and only real tasks or forecasts.
                if (taskDetails.get("numFuncionarioResponsavel").equals(prefs.getString("numFuncionario", "")) && (taskDetails.get("type").equals("T") || taskDetails.get("type").equals("TP"))) {
                    buttonFinalizar.setVisibility(View.VISIBLE);
                } else {
                    buttonFinalizar.setVisibility(View.GONE);
                }

                // A task whose global status is not 1 cannot be edited, finalised or cancelled.
                // Status 2 additionally shows the inquiry button. Reopening is offered only for
                // statuses other than 1 and 2, following reopenTask: 2 lets anyone reopen, 1 only
                // the responsible employee.
                int status = Integer.parseInt(taskDetails.get("fk_idStatusGlobalTarefas"));
                if (status != 1) {
                    textViewEditar.setVisibility(View.GONE);
                    buttonFinalizar.setVisibility(View.GONE);
                    buttonCancelar.setVisibility(View.GONE);
                }

                if (status == 2) {
                    buttonCheckInquiry.setVisibility(View.VISIBLE);
                }

                if (status == 1 || status == 2) {
                    textViewReOpen.setVisibility(View.GONE);
                } else {
                    if (filtrosTarefas.reopenTask == 0) {
                        textViewReOpen.setVisibility(View.GONE);
                    } else if (filtrosTarefas.reopenTask == 1 && taskDetails.get("numFuncionarioResponsavel").equals(prefs.getString("numFuncionario", ""))) {
                        textViewReOpen.setVisibility(View.VISIBLE);
                    } else if (filtrosTarefas.reopenTask == 2) {
                        textViewReOpen.setVisibility(View.VISIBLE);
                    } else {
                        textViewReOpen.setVisibility(View.GONE);
                    }
                }
            }

            View.OnClickListener onClickListenerEditar = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(VirtualGymCalendarActivity.this.getContext(), VirtualGymTaskEditorActivity.class);
                    i.putExtra("edit", true);
                    if (taskDetails.get("type").equals("TT")) {
                        // Temporary tasks carry the temporary id offset, which is removed here:
                        // 30000042 is sent as 42.
                        i.putExtra("idTarefa", Integer.parseInt(taskDetails.get("idTarefa")) - TEMP_TASK_ID_CORRETION);
                    } else {
                        i.putExtra("idTarefa", Integer.parseInt(taskDetails.get("idTarefa")));
                    }
                    i.putExtra("idTipoTarefa", Integer.parseInt(taskDetails.get("idTipoTarefa")));
                    i.putExtra("numSocio", Integer.parseInt(taskDetails.get("numSocio")));
                    i.putExtra("nome", taskDetails.get("nome"));
                    i.putExtra("data_tarefa", taskDetails.get("data_tarefa"));
                    i.putExtra("hora_tarefa", taskDetails.get("hora_tarefa"));
                    i.putExtra("dataFimTarefa", taskDetails.get("dataFinalTarefa"));
                    i.putExtra("fk_idGinasio", Integer.parseInt(taskDetails.get("fk_idGinasio")));
                    i.putExtra("numFuncionarioResponsavel", Integer.parseInt(taskDetails.get("numFuncionarioResponsavel")));
                    i.putExtra("type", taskDetails.get("type"));
                    i.putExtra("idOpcoesTarefaRepetitiva", taskDetails.containsKey("idOpcoesTarefaRepetitiva") ? taskDetails.get("idOpcoesTarefaRepetitiva") : null);
                    startActivityForResult(i, ConstantsNew.EDIT_TASK_REQUEST_CODE);

                    // The indicator has no timeout and is closed in onActivityResult when the
                    // editor returns.
                    progressDialog.showProgressDialogNoTimeOut();
                }
            };

            buttonEditar.setOnClickListener(onClickListenerEditar);
            textViewEditar.setOnClickListener(onClickListenerEditar);

            // When finalise is hidden for an open task, the labelled edit text replaces the edit
            // icon; otherwise the icon is used.
            if (buttonEditar.getVisibility() == View.VISIBLE) {
                if (buttonFinalizar.getVisibility() != View.VISIBLE && taskDetails.get("fk_idStatusGlobalTarefas").equals("1")) {
                    buttonEditar.setVisibility(View.GONE);
                    textViewEditar.setVisibility(View.VISIBLE);
                } else {
                    buttonEditar.setVisibility(View.VISIBLE);
                    textViewEditar.setVisibility(View.GONE);
                }
            }

            // The web close screen reports back under WEB_CLOSE_TASK, which onActivityResult
            // handles. Forecasts also pass their repetition id and date.
            buttonFinalizar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity().getApplicationContext(), VirtualGymWebCloseTask.class);
                    i.putExtra("idTarefa", taskDetails.get("idTarefa"));
                    if (taskDetails.get("type").equals("TP")) {
                        i.putExtra("repeticao", taskDetails.get("idOpcoesTarefaRepetitiva"));
                        i.putExtra("dataTarefaRepeticao", taskDetails.get("data_tarefa"));
                    }
                    startActivityForResult(i, ConstantsNew.WEB_CLOSE_TASK);
                }

            });

            buttonCancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                    builder.setCancelable(false);
                    builder.setTitle(R.string.VirtualGymCalendarActivity_27);
                    builder.setMessage(R.string.tasks_adapter_6);
                    builder.setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    // After cancelling, the task's week is queued under
                                    // "reloadMounth", and onResume reloads it.
                                    try {
                                        cancelTask(taskDetails);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    String data_tarefa = taskDetails.get("data_tarefa");
                                    // The key is the year followed by the week number of the task
                                    // date, the same form used by the eventsFiltered cache.
                                    // Whatever reads "reloadMounth" must expect this form.
                                    Calendar taskDay = Calendar.getInstance();
                                    // Months are zero-based in Calendar, hence the minus one; for
                                    // "2024-04-15" with week 16 the stored key would be "202416".
                                    taskDay.set(Integer.parseInt(data_tarefa.split("-")[0]), Integer.parseInt(data_tarefa.split("-")[1]) - 1, Integer.parseInt(data_tarefa.split("-")[2]));
                                    String month = "" + taskDay.get(Calendar.YEAR) + taskDay.get(Calendar.WEEK_OF_YEAR);

                                    prefs.edit().putString("reloadMounth", month).commit();

                                    dismissDialog();
                                }
                            });

                    builder.setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.dismiss();
                                }
                            });

                    android.support.v7.app.AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });

            buttonCheckInquiry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(VirtualGymCalendarActivity.this.getContext(), GenericWebView.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("idTarefas", taskDetails.get("idTarefa"));
                    startActivity(i);
                }
            });

            textViewReOpen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.CustomListViewTasksAdapter_1);
                    builder.setMessage(R.string.CustomListViewTasksAdapter_2);
                    builder.setCancelable(true);

                    builder.setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        reopenTask(taskDetails);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                    builder.setNegativeButton(getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                    android.support.v7.app.AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });

            imageViewArchive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int title = -1, message = -1;
                    // The confirmation wording follows the current archived flag; toggleArchive
                    // flips it.
                    if (taskDetails.get("archived").equals("1")) {
                        title = R.string.de_archive_task;
                        message = R.string.de_archive_task_confirm;
                    } else {
                        title = R.string.archive_task;
                        message = R.string.archive_task_confirm;
                    }
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                    builder.setCancelable(false);
                    builder.setTitle(title);
                    builder.setMessage(message);
                    builder.setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    try {
                                        toggleArchive(taskDetails);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    dismissDialog();
                                }
                            });

                    builder.setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.dismiss();
                                }
                            });

                    android.support.v7.app.AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });

            LinearLayout linearLayoutTaskDetails2 = (LinearLayout) dialog.findViewById(R.id.linearLayoutTaskDetails2);

            ImageView imageViewMultipleOptions = (ImageView) dialog.findViewById(R.id.imageViewMultipleOptions);
            imageViewMultipleOptions.setVisibility(View.GONE);

            // When more than five action icons are visible, the first four stay and the rest are
            // hidden and listed in an overflow menu. With seven visible, for example, icons at
            // index 4, 5 and 6 move. Each menu entry clicks the hidden view it stands for, so it
            // runs the same listener as the icon.
            ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
            int count = linearLayoutTaskDetails2.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = linearLayoutTaskDetails2.getChildAt(i);
                if (child instanceof ImageView && child.getVisibility() == View.VISIBLE) {
                    imageViews.add((ImageView) child);
                }
            }

            if (imageViews.size() > 5) {
                //UTILIZAR OUTRAS OPÇÕES
                imageViewMultipleOptions.setVisibility(View.VISIBLE);
                final Dialog dialogMenu = LayoutUtilities.getCustomDialog(getActivity());

                final ArrayList<String> buttonsString = new ArrayList<String>();
                final ArrayList<Integer> buttonsBackGround = new ArrayList<Integer>();
                final ArrayList<String> buttonsTextColor = new ArrayList<String>();
                final ArrayList<View.OnClickListener> buttonsListner = new ArrayList<View.OnClickListener>();

                for (int i = 4; i < imageViews.size(); i++) {
                    final ImageView imageView = imageViews.get(i);
                    imageView.setVisibility(View.GONE);
                    final int imageViewId = imageView.getId();

                    String name = null;
                    if (imageViewId == R.id.buttonEditar) {
                        name = getString(R.string.VirtualGymCalendarActivity_13);
                    }
                    if (imageViewId == R.id.imageViewSendNotification) {
                        name = getString(R.string.settings_options_1_title);
                    }
                    if (imageViewId == R.id.imageViewClientOptions) {
                        name = getString(R.string.details_label);
                    }
                    if (imageViewId == R.id.buttonCancelar) {
                        name = getString(R.string.tasks_adapter_5);
                    }
                    if (imageViewId == R.id.imageViewClientHistory) {
                        name = getString(R.string.historico);
                    }
                    if (imageViewId == R.id.imageViewArchive) {
                        if (taskDetails.get("archived").equals("1")) {
                            name = getString(R.string.de_arquivar_tarefa);
                        } else {
                            name = getString(R.string.arquivar_tarefa);
                        }
                    }

                    // Icons without a known label are hidden but get no menu entry.
                    if (name != null) {
                        buttonsString.add(name);
                        buttonsBackGround.add(R.drawable.dialog_button_white_background);
                        buttonsTextColor.add("#121212");
                        buttonsListner.add(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                imageView.performClick();

                                if (imageViewId == R.id.imageViewArchive) {
                                    dialogMenu.dismiss();
                                }
                            }
                        });
                    }
                }

                imageViewMultipleOptions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LayoutUtilities.showMessageDialog(LayoutInflater.from(getActivity()), getString(R.string.outras_operacoes), "", "#b4b4b4", buttonsString, buttonsBackGround, buttonsTextColor, buttonsListner, null, true);
                    }
                });
            }
        } else {
            if (taskDetails.get("type").equals("AG")) {
                linearLayoutTaskDetails.setVisibility(View.GONE);
                linearLayoutAGDetails.setVisibility(View.VISIBLE);

                textViewDialog.setText(taskDetails.get("tipoHorario"));

                // DISPONIBILIDADE
                textViewFunc.setText(taskDetails.get("nickname"));
                // Edit and delete for a slot depend on its schedule type's rights and day limits.
                Filtro filtro = null;
                for (Filtro f : filtrosDispKeys) {
                    if (f.id == Integer.parseInt(taskDetails.get("idtipoHorario"))) {
                        filtro = f;
                    }
                }

                // Editing is allowed only when the slot starts no earlier than midnight of today
                // minus editTime days. With editTime 2 on 15 April, the limit is 13 April 00:00,
                // so a slot on 12 April cannot be edited.
                if (filtro.edit) {
                    SimpleDateFormat sdfFull = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    SimpleDateFormat sdfSimple = new SimpleDateFormat("yyyy-MM-dd");

                    Calendar calEdit = Calendar.getInstance();
                    calEdit.add(Calendar.DAY_OF_MONTH, (filtro.editTime * -1));
                    Date dayLimit = calEdit.getTime();
                    String dateLimit = sdfSimple.format(dayLimit) + " " + "00:00:00";

                    Date d = startTime.getTime();
                    // LIMIT
                    Date dateLimitEdit = null;
                    try {
                        dateLimitEdit = sdfFull.parse(dateLimit);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (d.before(dateLimitEdit)) {
                        buttonEditarAG.setVisibility(View.GONE);
                    } else {
                        buttonEditarAG.setVisibility(View.VISIBLE);
                    }
                } else {
                    buttonEditarAG.setVisibility(View.GONE);
                }

                // Deletion uses the same rule as editing, with removeTime as the day limit.
                if (filtro.remove) {
                    SimpleDateFormat sdfFull = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    SimpleDateFormat sdfSimple = new SimpleDateFormat("yyyy-MM-dd");

                    Calendar calEdit = Calendar.getInstance();
                    calEdit.add(Calendar.DAY_OF_MONTH, (filtro.removeTime * -1));
                    Date dayLimit = calEdit.getTime();
                    String dateLimit = sdfSimple.format(dayLimit) + " " + "00:00:00";

                    Date d = startTime.getTime();
                    // LIMIT
                    Date dateLimitEdit = null;
                    try {
                        dateLimitEdit = sdfFull.parse(dateLimit);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (d.before(dateLimitEdit)) {
                        buttonDeleteAG.setVisibility(View.GONE);
                    } else {
                        buttonDeleteAG.setVisibility(View.VISIBLE);
                    }
                } else {
                    buttonDeleteAG.setVisibility(View.GONE);
                }

                if (taskDetails.containsKey("addSugestionBubble")) {
                    buttonViewSugestions.setVisibility(View.VISIBLE);
                    buttonViewSugestions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getContext(), VirtualGymPTListOfReservationsActivity.class);
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String dataInicio = sdf.format(startTime.getTime());
                            String nomeGinasio = prefs.getString("ginasioActual", "");
                            String idGinasio = prefs.getString(nomeGinasio, "");

                            // The slot length is passed in minutes: 09:00 to 10:30 gives 90.
                            long different = endTime.getTime().getTime() - startTime.getTime().getTime();
                            long minutes = different / (1000 * 60);

                            intent.putExtra("dataInicio", dataInicio);
                            intent.putExtra("duracao", (int) minutes);
                            intent.putExtra("idGinasio", idGinasio);
                            intent.putExtra("tiposHorario", taskDetails.get("idtipoHorario"));
                            intent.putExtra("numFuncionarioToOverride", taskDetails.get("numFuncionarioResponsavel"));
                            intent.putExtra("fromCalendar", 1);

                            startActivityForResult(intent, ConstantsNew.PRE_RESERVES_REQUEST_CODE);
                        }
                    });
                } else {
                    buttonViewSugestions.setVisibility(View.GONE);
                }
            } else if (taskDetails.get("type").equals("B")) {
                linearLayoutTaskDetails.setVisibility(View.GONE);
                linearLayoutAGDetails.setVisibility(View.VISIBLE);

                textViewDialog.setText(taskDetails.get("tipoHorario"));

                layoutFunc.setVisibility(View.GONE);

                buttonDeleteAG.setVisibility(View.VISIBLE);
                buttonEditarAG.setVisibility(View.VISIBLE);
            } else if (taskDetails.get("type").equals("S")) {
                textViewDialog.setText(taskDetails.get("title"));
                linearLayoutTaskDetails.setVisibility(View.GONE);
                linearLayoutAGDetails.setVisibility(View.GONE);
            } else {
                linearLayoutTaskDetails.setVisibility(View.GONE);
                linearLayoutAGDetails.setVisibility(View.GONE);
            }
        }

        // Edits a slot or a block in the event editor, passing the offset-free id. Both get the
        // list of creatable schedule types. A slot also gets its day limit, and gets the employee
        // list only when its type's raw edit right is 2. A block gets its joined employee, task
        // type and schedule type lists, plus the block flag.
        buttonEditarAG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONArray disponibilidade = new JSONArray();
                for (Filtro f : filtrosDispKeys) {
                    if (f.id != 3 && f.add) {
                        JSONObject a = new JSONObject();
                        try {
                            a.put("id", f.id);
                            a.put("desc", f.desc);
                            a.put("days", f.addTime);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        disponibilidade.put(a);
                    }
                }

                // Every employee is listed here, regardless of whether its filter entry is
                // enabled.
                if (taskDetails.get("type").equals("AG")) {
                    JSONArray disponibilidadeFunc = new JSONArray();
                    for (Filtro f : filtrosFuncKeys) {
                        JSONObject a = new JSONObject();
                        try {
                            a.put("id", f.id);
                            a.put("desc", f.desc);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        disponibilidadeFunc.put(a);
                    }

                    Filtro filtro = null;
                    for (Filtro f : filtrosDispKeys) {
                        if (f.id == Integer.parseInt(taskDetails.get("idtipoHorario"))) {
                            filtro = f;
                        }
                    }

                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    Intent i = new Intent(getContext(), VirtualGymCreateEventActivity.class);
                    i.putExtra("dateInitial", dateFormat.format(event.getStartTime().getTime()));
                    i.putExtra("dateFinal", dateFormat.format(event.getEndTime().getTime()));
                    i.putExtra("fk_idTipoHorario", event.getTaskDetails().get("idtipoHorario"));
                    i.putExtra("TipoHorario", event.getTaskDetails().get("tipoHorario"));
                    // The schedule id offset is removed before the id is sent.
                    i.putExtra("id", String.valueOf(event.getId() - DISP_ID_CORRETION));
                    i.putExtra("numFuncionario", event.getTaskDetails().get("numFuncionarioResponsavel"));
                    i.putExtra("titulo", event.getTaskDetails().get("titulo"));
                    i.putExtra("observacoes", event.getTaskDetails().get("observacoes"));
                    i.putExtra("fk_idGinasio", event.getTaskDetails().get("fk_idGinasio"));
                    i.putExtra("arrayDisp", disponibilidade.toString());
                    i.putExtra("maxDays", filtro.editTime);
                    for (Filtro f : filtrosDispKeys) {
                        if (f.id == Integer.parseInt(event.getTaskDetails().get("idtipoHorario"))) {
                            if (f.editInt == 2) {
                                i.putExtra("arrayFunc", disponibilidadeFunc.toString());
                            }
                        }
                    }
                    i.putExtra("edit", true);
                    startActivityForResult(i, ConstantsNew.EDIT_EVENT_REQUEST_CODE);
                } else if (taskDetails.get("type").equals("B")) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    Intent i = new Intent(getContext(), VirtualGymCreateEventActivity.class);
                    i.putExtra("dateInitial", dateFormat.format(event.getStartTime().getTime()));
                    i.putExtra("dateFinal", dateFormat.format(event.getEndTime().getTime()));
                    i.putExtra("fk_idTipoHorario", event.getTaskDetails().get("idtipoHorario"));
                    i.putExtra("TipoHorario", event.getTaskDetails().get("tipoHorario"));
                    // The block id offset is removed before the id is sent.
                    i.putExtra("id", String.valueOf(event.getId() - BLOCK_ID_CORRETION));
                    i.putExtra("titulo", event.getTaskDetails().get("titulo"));
                    i.putExtra("observacoes", event.getTaskDetails().get("observacoes"));
                    i.putExtra("employees", event.getTaskDetails().get("employees"));
                    i.putExtra("taskTypes", event.getTaskDetails().get("taskTypes"));
                    i.putExtra("scheduleTypes", event.getTaskDetails().get("scheduleTypes"));
                    i.putExtra("fk_idGinasio", event.getTaskDetails().get("fk_idGinasio"));
                    i.putExtra("arrayDisp", disponibilidade.toString());
                    i.putExtra("edit", true);
                    i.putExtra("block", true);
                    startActivityForResult(i, ConstantsNew.EDIT_EVENT_REQUEST_CODE);
                }
            }
        });

        // Slots and blocks are deleted through different endpoints; other types do nothing here.
        buttonDeleteAG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (taskDetails.get("type").equals("AG")) {
                    deleteEvent(event);
                } else if (taskDetails.get("type").equals("B")) {
                    try {
                        deleteBlock(event);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        dialog.show();
    }

    /**
     * Flips the task's archived flag locally, re-filters the cached events, and then asks the
     * server to store the change. Because the local value changes before the request is sent, the
     * archive filter shows the result at once; the handlers below only show messages.
     */
    public void toggleArchive(final HashMap<String, String> taskInfo) throws JSONException {

        JSONObject jsonParams = new JSONObject();

        JSONArray arrayTarefas = new JSONArray();

        arrayTarefas.put(taskInfo.get("idTarefa"));
        jsonParams.put("tarefas",arrayTarefas);

        if (taskInfo.get("archived").equals("0")) {
            jsonParams.put("archived", 1);
            taskInfo.put("archived", "1");
        } else {
            jsonParams.put("archived", 0);
            taskInfo.put("archived", "0");
        }

        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
        // Re-filtering on the cached events applies archive filter 14 to the new flag without a
        // reload.
        filterEvents();

        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.postJson(getActivity(), Constants.BASE_URL, "apiTasks.php?method=updateTasksArchivedStatus", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressDialog.dismissProgressDialog();
                String jsonString = "";
                try {
                    jsonString = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException ignore) {
                    ignore.printStackTrace();
                }
                try {
                    JSONObject jsonObjArchive = new JSONObject(jsonString);
                    int successForceToCloseTask = Integer.parseInt(jsonObjArchive.getString("successUpdateTasksArchivedStatus"));
                    if (successForceToCloseTask != 1) {
                        if (jsonObjArchive.has("message")) {
                            showAlertDialogMessage(
                                    "",
                                    jsonObjArchive.getString("message"));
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
    /**
     * Asks the server to remove a schedule slot, identified by its offset-free id and its data. On
     * success the visible week is reloaded. The detail dialog closes right away, without waiting
     * for the response.
     */
    public void deleteEvent(WeekViewEvent event) {

        progressDialog.showProgressDialog();

        // Schedule events carry an id offset; remove it to get the server id
        String idTarefa = String.valueOf(event.getId() - DISP_ID_CORRETION);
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

        // The position sent is cod_cargo, falling back to cargo when it is empty, URL-encoded for
        // the query string.
        final String role = prefs.getString("cod_cargo", "").equals("") ? prefs.getString("cargo", "") : prefs.getString("cod_cargo", "");
        final String numFuncionario = prefs.getString("numFuncionario", "");

        final String role_encoded = URLEncoder.encode(role);
        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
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
        dismissDialog();
    }
    /**
     * Asks the server to set a blocked period's restriction status to "3", using the offset-free
     * block id. The visible week is reloaded on success. The detail dialog closes right away,
     * without waiting for the response.
     */
    public void deleteBlock(WeekViewEvent event) throws JSONException {

        progressDialog.showProgressDialog();

        JSONObject jsonObject = new JSONObject();
        String idGinasio = prefs.getString("ginasioActual", "");
        String idGym = prefs.getString(idGinasio, "");
        String numFuncionario = prefs.getString("numFuncionario", "1");

        String role = prefs.getString("cod_cargo", "").equals("") ? prefs.getString("cargo", "") : prefs.getString("cod_cargo", "");

        jsonObject.put("fk_idGinasio", idGym);
        jsonObject.put("fk_numFuncionarioAtribuidor", numFuncionario);
        jsonObject.put("override", 0);
        jsonObject.put("role", role);
        JSONArray restrictArray = new JSONArray();
        JSONObject restrict = new JSONObject();
        // Block events carry an id offset; remove it to get the restriction id
        restrict.put("id", String.valueOf(event.getId() - BLOCK_ID_CORRETION));
        restrict.put("status", "3");
        restrictArray.put(restrict);
        jsonObject.put("restrictions", restrictArray);

        StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");

        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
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
        dismissDialog();
    }

    /**
     * Cancels a task through one of two server paths. Temporary tasks use forceToCloseTask with a
     * status from getStatusTask and the offset-free id. Other tasks use tasksOperation with
     * operation type "4"; forecasts also send their date and repetition id with mode "1". Success
     * reloads the visible week.
     */
    private void cancelTask(final HashMap<String, String> taskInfo) throws JSONException {

        if (taskInfo.get("type").equals("TT")) {
            progressDialog.showProgressDialog();

            JSONObject jsonParams = new JSONObject();

            int idTarefa = Integer.parseInt(taskInfo.get("idTarefa"));
            // The status depends on whether the task date has passed; see getStatusTask.
            jsonParams.put("fk_idStatusTask", getStatusTask(taskInfo));

            if (taskInfo.get("type").equals("TT")) {
                jsonParams.put("isTempTask", 1);
                idTarefa = idTarefa - TEMP_TASK_ID_CORRETION;
            }

            jsonParams.put("numFuncionarioAtribuidor", prefs.getString("numFuncionario", " - "));

            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
            RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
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
                                if (successForceToCloseTask == 1) {

                                    // On success the server's message is shown when present, with
                                    // its title if one is given; otherwise a default confirmation
                                    // is shown.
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

            // A forecast is identified by its repetition id and date, not only by its task id.
            if (taskInfo.get("type").equals("TP")) {
                jsonParams.put("dataTarefa", taskInfo.get("data_tarefa"));
                jsonParams.put("idOpcoesTarefaRepetitiva", taskInfo.get("idOpcoesTarefaRepetitiva"));
                jsonParams.put("operationMode", "1");
            }

            jsonParams.put("numFuncionarioAtribuidor", prefs.getString("numFuncionario", " - "));

            JSONObject jsonObjOperation = new JSONObject();
            jsonObjOperation.put("operationType", "4");
            jsonParams.put("operation", jsonObjOperation);

            JSONArray jsonObjTasks = new JSONArray();
            JSONObject jsonObjTask = new JSONObject();
            jsonObjTask.put("idTarefas", taskInfo.get("idTarefa"));
            jsonObjTask.put("operationType", "4");
            jsonObjTask.put("temporaryTask", "0");
            //false
            jsonObjTask.put("validateTaskOperation", "0");

            jsonObjTasks.put(jsonObjTask);
            jsonParams.put("updateTasksList", jsonObjTasks);

            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

            RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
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
     * Returns "6" when today is after the task's date and "7" when the task is today or later,
     * comparing dates only. With today 2024-04-15, a task on 2024-04-14 gives "6" and one on
     * 2024-04-15 gives "7".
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


        boolean taskDatePassed = cal1.after(cal2);

        if (taskDatePassed) {
            return "6";
        } else {
            return "7";
        }
    }


    /**
     * Simple alert with one button that only closes it; every error path in the class reports
     * through here.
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

    /**
     * Binds the views, resets the per-view state, and wires the search box. The Enter key and
     * every text change both set searchTerm and re-filter the cached events, so searching never
     * contacts the server.
     */
    private void importarAssets(View view) {
        mWeekView = view.findViewById(R.id.weekView);
        horizontalScrollView = view.findViewById(R.id.horizontalScrollView);
        linearLayoutPinned = view.findViewById(R.id.linearLayoutPinned);
        imageViewFilterList = view.findViewById(R.id.imageViewFilterList);
        textViewClose = view.findViewById(R.id.textViewClose);
        dialog = null;
        selectAllDisp = false;
        selectAllTarefas = true;
        selectAllCargos = true;
        selectAllConfirm = true;
        selectAllFunc = true;
        textViewSearch = view.findViewById(R.id.textViewSearch);
        relativeLayoutSearch = view.findViewById(R.id.relativeLayoutSearch);
        relativeLayoutMoreFilters = view.findViewById(R.id.relativeLayoutMoreFilters);
        inputSearch = view.findViewById(R.id.inputSearch);
        // Restores the search text before the TextWatcher is added, so it does not trigger
        // filterEvents while imageViewCancelSearch is still unassigned.
        inputSearch.setText(searchTerm);
        inputSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    hideKeyboard();
                    searchTerm = inputSearch.getText().toString();
                    filterEvents();
                    return true;
                }
                return false;
            }
        });
        inputSearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                imageViewCancelSearch.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                searchTerm = s.toString();
                filterEvents();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        imageViewCancelSearch = view.findViewById(R.id.imageViewCancelSearch);
        imageViewCancelSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                inputSearch.setText("");
            }
        });
    }

    /**
     * Rebuilds the pinned filter chips. The predefined filter always comes first, then the pinned
     * ones in server order. On first use, when no pinned set is stored, the first two custom
     * filters are pinned and saved. A chip is highlighted when it is the last requested filter and
     * there is no search text.
     */
    private void setPinnedFilters() {
        allPinnedView = new ArrayList<>();
        allPinned = new ArrayList<>();
        if (getActivity() == null) {
            return;
        }
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        HashSet<String> array = new HashSet<>();
        if (prefs.contains("pinnedFiltersCalendar")) {
            array = (HashSet<String>) prefs.getStringSet("pinnedFiltersCalendar", new HashSet<String>());
        } else {
            // By default the first two filters are pinned
            if (customFilterID != null) {
                // The loop adds index 0, then index 1, and stops, so at most two filters are
                // pinned by default.
                int i = 0;
                while (i < customFilterID.size()) {
                    array.add(String.valueOf(customFilterID.get(i)));
                    if (i >= 1) {
                        break;
                    }
                    i++;
                }
            }
            prefs.edit().putStringSet("pinnedFiltersCalendar", array).apply();
        }
        linearLayoutPinned.removeAllViews();
        if (customFilterID != null) {
            for (int i = 0; i < customFilterID.size(); i++) {
                final Integer id = customFilterID.get(i);
                final String desc1 = customFilterDescs.get(i);
                if (id.equals(predefined)) {
                    View pinnedFilter = inflater.inflate(R.layout.pinned_filter_col, null);
                    final TextView textViewPinned = (TextView) pinnedFilter.findViewById(R.id.textViewSecondPinned);
                    textViewPinned.setText(desc1);
                    textViewPinned.setTag(id);
                    if (id.equals(lastCalledFilter) && searchTerm.equals("")) {
                        textViewPinned.setBackgroundResource(R.drawable.rounded_edittext_filter_gymcolor_selected);
                    } else {
                        textViewPinned.setBackgroundResource(R.drawable.rounded_edittext_filter_gymcolor_not_selected);
                    }
                    if (firstView == null) {
                        firstView = pinnedFilter;
                    }
                    // Selecting a chip clears the search and counts one more use under
                    // "filterIdUsage_<id>" for the most-used list. It then makes this filter
                    // current and drops the visible week, so the next request carries it as
                    // idFiltros.
                    textViewPinned.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            inputSearch.setText("");
                            String usageKey = "filterIdUsage_" + id;
                            int usage = prefs.getInt(usageKey, 0) + 1;
                            prefs.edit().putInt(usageKey, usage).apply();
                            Calendar cal = mWeekView.getFirstVisibleDay();
                            Integer weekNumber = (cal.get(Calendar.WEEK_OF_YEAR));
                            String weekKey = cal.get(Calendar.YEAR) + "" + weekNumber;
                            currentFilter = id;
                            actionBarMenu = desc1;
                            ((MainActivity) getActivity()).setActionBarTitle(actionBarMenu);
                            cal = mWeekView.getFirstVisibleDay();
                            weekNumber = (cal.get(Calendar.WEEK_OF_YEAR));
                            weekKey = cal.get(Calendar.YEAR) + "" + weekNumber;
                            eventsFiltered.remove(weekKey);
                            mWeekView.notifyDatasetChanged();
                        }
                    });
                    allPinnedView.add(pinnedFilter);
                    allPinned.add(textViewPinned);
                    linearLayoutPinned.addView(pinnedFilter);
                }
            }
            for (int i = 0; i < customFilterID.size(); i++) {
                final Integer id = customFilterID.get(i);
                final String str = customFilterDescs.get(i);
                if (array.contains(String.valueOf(id)) && !id.equals(predefined)) {
                    View pinnedFilter = inflater.inflate(R.layout.pinned_filter_col, null);
                    final TextView textViewPinned = (TextView) pinnedFilter.findViewById(R.id.textViewSecondPinned);
                    textViewPinned.setText(str);
                    textViewPinned.setTag(id);
                    if (id.equals(lastCalledFilter) && searchTerm.equals("")) {
                        textViewPinned.setBackgroundResource(R.drawable.rounded_edittext_filter_gymcolor_selected);
                    } else {
                        textViewPinned.setBackgroundResource(R.drawable.rounded_edittext_filter_gymcolor_not_selected);
                    }
                    if (firstView == null) {
                        firstView = pinnedFilter;
                    }
                    textViewPinned.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            inputSearch.setText("");
                            String usageKey = "filterIdUsage_" + id;
                            int usage = prefs.getInt(usageKey, 0) + 1;
                            prefs.edit().putInt(usageKey, usage).apply();
                            Calendar cal = mWeekView.getFirstVisibleDay();
                            Integer weekNumber = (cal.get(Calendar.WEEK_OF_YEAR));
                            String weekKey = cal.get(Calendar.YEAR) + "" + weekNumber;
                            currentFilter = id;
                            actionBarMenu = str;
                            ((MainActivity) getActivity()).setActionBarTitle(actionBarMenu);
                            cal = mWeekView.getFirstVisibleDay();
                            weekNumber = (cal.get(Calendar.WEEK_OF_YEAR));
                            weekKey = cal.get(Calendar.YEAR) + "" + weekNumber;
                            eventsFiltered.remove(weekKey);
                            mWeekView.notifyDatasetChanged();
                        }
                    });
                    allPinnedView.add(pinnedFilter);
                    allPinned.add(textViewPinned);
                    linearLayoutPinned.addView(pinnedFilter);
                }
            }
            scrollToAPinnedFilter();
        }
        // With no saved filter active, the button opens the dynamic filter dialog; otherwise it
        // opens the list of saved filters.
        imageViewFilterList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lastCalledFilter == null || lastCalledFilter.equals(0)) {
                    DinamicFilterDialog dinamicFilterDialog = new DinamicFilterDialog(confirmInterface, getActivity(), dynamicFilterKeys, dynamicFilter, allFilters);
                    dinamicFilterDialog.showFilterDialog();
                } else {
                    showAllFilters();
                }
            }
        });
        textViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relativeLayoutSearch.setVisibility(View.GONE);
                relativeLayoutMoreFilters.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Scrolls to the chip whose tag equals the last requested filter.
     */
    private void scrollToAPinnedFilter() {
        try {
            for (int i = 0; i < allPinned.size(); i++) {
                final View viewSelected = allPinnedView.get(i);
                if (allPinned.get(i).getTag().equals(lastCalledFilter)) {
                    scrollToAPinnedFilter(viewSelected);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void scrollToAPinnedFilter(final View viewSelected) {
        if (viewSelected == null || firstView == null) {
            return;
        }

        // Posted so that the chips have been laid out and report real positions. The offset is
        // measured from the first chip ever inflated.
        horizontalScrollView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    int leftFirst = firstView.getLeft();
                    int topFirst = firstView.getTop();

                    int leftSelected = viewSelected.getLeft();
                    int topSelected = viewSelected.getTop();

                    int offsetLeft = leftSelected - leftFirst;
                    int offsetTop = topSelected - topFirst;
                    horizontalScrollView.smoothScrollTo(offsetLeft, offsetTop);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Full-screen list of saved filters, with advanced search, pinning and predefined selection.
     */
    private void showAllFilters() {
        Dialog dialog = new Dialog(getActivity(), R.style.full_screen_dialog_2);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.filter_intermitiated_layout);
        setFilterDialogLayout(dialog);
        TextView closeTextView = dialog.findViewById(R.id.textViewClose);
        closeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Fills the saved-filter dialog. The predefined filter and up to three most-used filters go in
     * the top list, and all others below. A filter counts as most used only after more than five
     * uses, and each count fills the first slot whose current maximum it beats. With counts 8, 6
     * and 7 in list order, slot one gets 8 and slot two gets 6, then 7.
     */
    private void setFilterDialogLayout(final Dialog dialog) {
        final RelativeLayout advancedSearch = dialog.findViewById(R.id.relativeLayoutAdvancedSearch);
        final TextView textViewAdvancedSearch = dialog.findViewById(R.id.textViewAdvancedSearch);
        advancedSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DinamicFilterDialog dinamicFilterDialog = new DinamicFilterDialog(confirmInterface, getActivity(), dynamicFilterKeys, dynamicFilter, allFilters);
                dinamicFilterDialog.showFilterDialog();
                dialog.dismiss();
            }
        });
        int max1 = 5;
        int max2 = 5;
        int max3 = 5;
        Integer idMostUsed1 = 0;
        Integer idMostUsed2 = 0;
        Integer idMostUsed3 = 0;
        for (int i = 0; i < customFilterID.size(); i++) {
            int id = customFilterID.get(i);
            String usageKey = "filterIdUsage_" + id;
            int idUsage = prefs.getInt(usageKey, 0);
            if (idUsage > max1) {
                max1 = idUsage;
                idMostUsed1 = id;
            } else if (idUsage > max2) {
                max2 = idUsage;
                idMostUsed2 = id;
            } else if (idUsage > max3) {
                max3 = idUsage;
                idMostUsed3 = id;
            }
        }
        ArrayList<Integer> mostUsedFilters = new ArrayList<>();
        if (idMostUsed1 > 0) {
            mostUsedFilters.add(idMostUsed1);
        }
        if (idMostUsed2 > 0) {
            mostUsedFilters.add(idMostUsed2);
        }
        if (idMostUsed3 > 0) {
            mostUsedFilters.add(idMostUsed3);
        }
        // With one or no most-used filter, the first two custom filters are added; with two, the
        // first one is added, so the top list is rarely empty.
        if (mostUsedFilters.size() <= 1) {
            if (customFilterID.size() > 0) {
                mostUsedFilters.add(customFilterID.get(0));
            }
            if (customFilterID.size() > 1) {
                mostUsedFilters.add(customFilterID.get(1));
            }
        } else if (mostUsedFilters.size() == 2) {
            if (customFilterID.size() > 0) {
                mostUsedFilters.add(customFilterID.get(0));
            }
        }
        final ImageView[] predefinedFilterImageView = {null};
        LinearLayout linearLayoutMostUsedFilters = dialog.findViewById(R.id.linearLayoutMostUsedFilters);
        ArrayList<View> moreUsedFiltersArray = new ArrayList<>();
        LinearLayout linearLayoutOtherFilters = dialog.findViewById(R.id.linearLayoutOtherFilters);
        linearLayoutMostUsedFilters.removeAllViews();
        linearLayoutOtherFilters.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View viewPredefinedFilter = null;
        for (int i = 0; i < customFilterDescs.size(); i++) {
            final int filterId = customFilterID.get(i);
            final String desc = customFilterDescs.get(i);
            View view = inflater.inflate(R.layout.filter_intermitiated_layout_row, null);
            TextView textView = view.findViewById(R.id.textView);
            textView.setText(desc);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inputSearch.setText("");
                    String usageKey = "filterIdUsage_" + filterId;
                    int usage = prefs.getInt(usageKey, 0) + 1;
                    prefs.edit().putInt(usageKey, usage).apply();
                    Calendar cal = mWeekView.getFirstVisibleDay();
                    Integer weekNumber = (cal.get(Calendar.WEEK_OF_YEAR));
                    String weekKey = cal.get(Calendar.YEAR) + "" + weekNumber;
                    currentFilter = filterId;
                    actionBarMenu = desc;
                    ((MainActivity) getActivity()).setActionBarTitle(actionBarMenu);
                    cal = mWeekView.getFirstVisibleDay();
                    weekNumber = (cal.get(Calendar.WEEK_OF_YEAR));
                    weekKey = cal.get(Calendar.YEAR) + "" + weekNumber;
                    eventsFiltered.remove(weekKey);
                    mWeekView.notifyDatasetChanged();
                }
            });
            final ImageView imageViewFixar = view.findViewById(R.id.imageView);
            HashSet<String> array = (HashSet<String>) prefs.getStringSet("pinnedFiltersCalendar", new HashSet<String>());
            if (array.contains(String.valueOf(filterId)) || Integer.valueOf(filterId).equals(predefined)) {
                imageViewFixar.setImageResource(R.drawable.afixado);
            } else {
                imageViewFixar.setImageResource(R.drawable.afixar);
            }
            imageViewFixar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The predefined filter cannot be unpinned, because setPinnedFilters always
                    // shows it.
                    if (Integer.valueOf(filterId).equals(predefined)) {
                        showAlertDialogMessage(getString(R.string.warning), getString(R.string.pinned_warning));
                        return;
                    }
                    // The stored set is copied before editing, since a set returned by
                    // SharedPreferences must not be modified in place.
                    HashSet<String> array = new HashSet<String>(prefs.getStringSet("pinnedFiltersCalendar", new HashSet<String>()));
                    boolean contains = array.contains(String.valueOf(filterId));
                    if (contains) {
                        array.remove(String.valueOf(filterId));
                        imageViewFixar.setImageResource(R.drawable.afixar);
                    } else {
                        array.add(String.valueOf(filterId));
                        imageViewFixar.setImageResource(R.drawable.afixado);
                    }
                    prefs.edit().putStringSet("pinnedFiltersCalendar", array).apply();
                    setPinnedFilters();
                }
            });
            ImageView imageViewPredefined = view.findViewById(R.id.imageViewPredefined);
            if (Integer.valueOf(filterId).equals(predefined)) {
                imageViewPredefined.setImageResource(R.drawable.aval_quest_white);
            } else {
                imageViewPredefined.setImageResource(R.drawable.aval_quest_empty_white);
            }
            imageViewPredefined.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Choosing a new predefined filter stores it on the server and rebuilds the
                    // chips. This dialog's lists are then rebuilt by calling this method again;
                    // removeAllViews at the top prevents duplicate rows.
                    if (Integer.valueOf(filterId).equals(predefined)) {
                        showAlertDialogMessage(getString(R.string.warning), getString(R.string.predefined_warning));
                        return;
                    }
                    if (predefinedFilterImageView[0] != null) {
                        predefinedFilterImageView[0].setImageResource(R.drawable.aval_quest_empty_white);
                    }
                    imageViewPredefined.setImageResource(R.drawable.aval_quest_white);
                    predefinedFilterImageView[0] = imageViewPredefined;
                    predefined = filterId;
                    try {
                        LayoutUtilities.setPredefinedFilter(getContext(), 2, filterId, prefs.getString("numFuncionario", ""));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    setPinnedFilters();
                    setFilterDialogLayout(dialog);
                }
            });
            if (Integer.valueOf(filterId).equals(predefined)) {
                predefinedFilterImageView[0] = imageViewPredefined;
                viewPredefinedFilter = view;
            } else if (mostUsedFilters.contains(filterId)) {
                moreUsedFiltersArray.add(view);
            } else {
                linearLayoutOtherFilters.addView(view);
            }
        }
        if (viewPredefinedFilter != null) {
            linearLayoutMostUsedFilters.addView(viewPredefinedFilter);
        }
        for (int i = 0; i < moreUsedFiltersArray.size(); i++) {
            linearLayoutMostUsedFilters.addView(moreUsedFiltersArray.get(i));
        }
    }

    /**
     * Hides the soft keyboard. With no focused view, the exception is caught and logged.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            if (inputManager.isAcceptingText())
                inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Date-only picker that starts on the first visible day and moves the calendar to midnight of
     * the chosen date. The mode buttons and the time picker of the shared layout are hidden.
     */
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


        buttonDate.setEnabled(false);
        buttonHour.setEnabled(true);

        date_picker.setVisibility(View.VISIBLE);
        time_picker.setVisibility(View.GONE);
        time_picker.setIs24HourView(true);
        // Start the picker on the first day currently shown in the calendar
        Calendar c = mWeekView.getFirstVisibleDay();
        date_picker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);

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
                Calendar calendar = new GregorianCalendar(datePick.getYear(),
                        datePick.getMonth(),
                        datePick.getDayOfMonth(),
                        0, 0);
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
        return intVal == 1 || intVal == 2 ? true : false;
    }

    /**
     * The ManagerUtilities callbacks and event long presses need no handling in this fragment.
     */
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
     * Reopens a task through tasksOperation with operation type 5, sending its current date and
     * hour as the values to keep. Server-side validation is requested. On success the visible week
     * is reloaded; otherwise the server's title and message are shown.
     */
    private void reopenTask(HashMap<String, String> task) throws JSONException {
        progressDialog.showProgressDialog();
        JSONObject jsonParams = new JSONObject();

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

        toUpdate.put("data_tarefa", task.get("data_tarefa"));
        toUpdate.put("hora_tarefa",  task.get("hora_tarefa"));
        jsonObject.put("toUpdate", toUpdate);
        jsonObject.put("validateTaskOperation", 1);
        jsonArray.put(jsonObject);
        jsonParams.put("updateTasksList", jsonArray);

        StringEntity strEntity = new StringEntity(jsonParams.toString(), "UTF-8");

        RestClient.currentToken = getContext().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.postJson(getContext(), Constants.BASE_URL, "apiTasks.php?method=tasksOperation", strEntity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String responseString = null;
                try {
                    responseString = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    responseString = "";
                }
                try {
                    JSONObject jsonObject = new JSONObject(responseString);

                    int successTasksOperation = Integer.parseInt(jsonObject.getString("successTasksOperation"));

                    if (successTasksOperation == 1) {
                        // Drop the cached events of the visible week so they are reloaded
                        Calendar c = mWeekView.getFirstVisibleDay();
                        Integer weekOfYear = c.get(Calendar.WEEK_OF_YEAR);
                        Integer year = c.get(Calendar.YEAR);
                        String keyMapa = "" + year + weekOfYear;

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

    /**
     * Observer on MainActivity's observable. A String argument closes the calendar gate and
     * reloads every filter from the server. It also clears the cache so weeks are fetched again
     * once the filters arrive, and resets the select-all flags. Other arguments are only logged.
     */
    public class NameObserver implements Observer
    {
        private String name = null;

        @Override
        public void update(Observable obj, Object arg)
        {
            if(getActivity() != null) {

                System.out.println("updated para " + ((MainActivity)getActivity()).ms.s);
            if (arg instanceof String)
            {
                // The gate is closed first, so the loads triggered by the notification below wait
                // for the new filters instead of using the old ones.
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
