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

/**
 * Calendar screen built on WeekView. Events are cached per period in eventsFiltered under a key
 * made of the year followed by the week number, with no padding. For example, year 2024 and week 5
 * give "20245". Every cache eviction in this class must build the key the same way.
 */
public class VirtualGymCalendarActivity extends Fragment 
	implements WeekView.EventClickListener, WeekView.EventLongPressListener, WeekView.EmptyViewLongPressListener, ManagerUtilities.Observer {

    private static final int TYPE_DAY_VIEW = 1;
    private static final int TYPE_THREE_DAY_VIEW = 2;
    private static final int TYPE_WEEK_VIEW = 3;
    private int mWeekViewType = TYPE_THREE_DAY_VIEW;
    public WeekView mWeekView;

    /*HAshmaps dos filtros do calendario*/
    public HashMap<Integer, Boolean> filtroFunc;
    public HashMap<Integer, Boolean> filtroDisp;
    public HashMap<Integer, Boolean> filtroTarefas;
    public HashMap<Integer, Boolean> filtroConfirm;
    public HashMap<Integer, Boolean> filtroCargos;
    public HashMap<String, Integer> cargosId;
    
    private HashMap<String, List<WeekViewEvent>> eventsFiltered = new HashMap<String, List<WeekViewEvent>>();
    private HashMap<String, Boolean> eventsAreLoading = new HashMap<String, Boolean>();
    
    private HashMap<String, List<WeekViewEvent>> events = new HashMap<String, List<WeekViewEvent>>();

    private SharedPreferences prefs;

    //listas de keys dos filtros
    public static List<Filtro> filtrosFuncKeys, filtrosDispKeys, filtrosTarefasKeys;
    private List<Filtro> filtrosCargosKeys;
    private List<Filtro> filtrosConfirmKeys;

    private HashMap<String, HashMap<Integer, Boolean>> dynamicFilter;
    private HashMap<String, List<Filtro>> dynamicFilterKeys;
    private HashMap<String, Boolean> dynamicSelectAll;

	private Dialog dialog;
    private ProgressBuilder progressDialog;
    private int n = 3;
    private Integer nTasksToCreate = 0;

    private EditText inputSearch;
    private String searchTerm = "";
    private ImageView imageViewCancelSearch;
    private RelativeLayout relativeLayoutMoreFilters;
    private RelativeLayout relativeLayoutSearch;
    private TextView textViewSearch;

    /**
     * These multiples of 10,000,000 give separate numeric ranges for availability, block,
     * temporary-task and spaces IDs, so they can share one id space without colliding. Any new
     * range must stay a distinct multiple.
     */
    private static final int DISP_ID_CORRETION = 10000000;
    private static final int BLOCK_ID_CORRETION = DISP_ID_CORRETION * 2;
    private static final int TEMP_TASK_ID_CORRETION = DISP_ID_CORRETION * 3;
    private static final int SPACES_TASK_ID_CORRETION = DISP_ID_CORRETION * 4;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
        
        // The fragment instance and its fields can outlive its view, so collections left from a
        // previous view are cleared before filters and events are loaded again.
        filterDone = false;

		View view = inflater.inflate(R.layout.calendar, container, false);
        this.inflater = inflater;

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

        prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        getAllMobileFilters();
        
        setHasOptionsMenu(true);

        mWeekView.setOnEventClickListener(this);

        mWeekView.setWeekViewLoader(mWeekViewLoader);

        mWeekView.setEventLongPressListener(this);

        mWeekView.setEmptyViewLongPressListener(this);
        
        // Scrolls the grid to two hours before the current hour. At 10:xx the view opens at 8:00.
        double st = new Date().getHours();        
        mWeekView.goToHour(st-2);

        setupDateTimeInterpreter(false);
                
        ((MainActivity)getActivity()).setActionBarTitle(actionBarMenu);

    	return view;
	}

    @Override
    public void onResume() {

        super.onResume();

        MainActivity activity = ((MainActivity)getActivity());

        // add listener (view) to observable-model
        final NameObserver nameObserver = new NameObserver();
        activity.ms.addObserver(nameObserver);

    	// Another screen can ask for one period to be reloaded by storing its cache key here. The
    	// key is removed before the cache entry is evicted, so the reload happens once.
    	String reloadMes = prefs.getString("reloadMounth", "-");
		
		if(!(reloadMes.equals("-"))){
			
			prefs.edit().remove("reloadMounth").commit();
			
			eventsFiltered.remove(reloadMes);
			mWeekView.notifyDatasetChanged();
		}

        try{
            // RestClient.lang is expected to look like "pt_PT". If it does not, the exception is
            // ignored and the current default locale stays.
            Locale.setDefault(new Locale(RestClient.lang.split("_")[0], RestClient.lang.split("_")[1]));
        }catch (Exception e){

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	if(mWeekView.getFirstVisibleDay()==null || eventsFiltered==null) return;
    	
    	if(mWeekView==null || progressDialog == null) return;
    	
    	// Request codes 200 and 400 are the create screens started from addDisp and addTask.
    	// Result 101 evicts both the first visible week and the following week, because a
    	// three-day or week view can span two weeks.
    	if(((requestCode == 300 || requestCode == 200 || requestCode == 400 || requestCode == 500)&&resultCode == 101)){
    		
    		Calendar currentDate = this.mWeekView.getFirstVisibleDay();
            Integer currentWeek = currentDate.get(Calendar.WEEK_OF_YEAR);
            String currentMouth = ""+currentDate.get(Calendar.YEAR)+currentWeek;
            
            eventsFiltered.remove(currentMouth);
            
            currentWeek++;
            currentMouth = ""+currentDate.get(Calendar.YEAR)+currentWeek;
            eventsFiltered.remove(currentMouth);
            
            mWeekView.notifyDatasetChanged();
            return;
    	}
    	else if(requestCode == 600 && resultCode == 601){
            Calendar currentDate = this.mWeekView.getFirstVisibleDay();
            if(currentDate!=null){
	            Integer currentWeek = currentDate.get(Calendar.WEEK_OF_YEAR);
	            String currentMouth = ""+currentDate.get(Calendar.YEAR)+currentWeek;
	            
	            eventsFiltered.remove(currentMouth);

	            mWeekView.notifyDatasetChanged();
	            dismissDialog();
            }
    	}
    	
    	// Reached by every path except the 101 branch, which returns early.
    	progressDialog.dismissProgressDialog();
    	
    }

    private void dismissDialog() {
        if(dialog != null){
            dialog.dismiss();

            // These are reset only when a dialog exists.
            idToOpen = null;
            idTarefaToOpen = null;
            data_tarefaToOpen = null;
        }
    }

	private boolean selectAllFunc;
    private boolean filterDone = false;

    ArrayList<Integer> customFilterID;
    ArrayList<String> customFilterDescs;
    private ArrayList<TipoFiltros> allFilters;
    private HashMap<String, TipoFiltros> allFiltersByTableName;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        MenuItem intem2;
        
        getActivity().getMenuInflater().inflate(R.menu.calendar_menu_new, menu);
    	
    	intem2 = menu.findItem(R.id.action_filter2);
    	intem2.setVisible(false);
    }
    
    Integer currentFilter = null;
    Integer predefined = null;
    String fk_idGinasio = "";
    private Boolean selectAllTarefas, selectAllDisp, selectAllConfirm, selectAllCargos;
    String statusTarefas = "";
    Long idToOpen = null;
    String idTarefaToOpen = null;
    String data_tarefaToOpen = null;
    Integer lastCalledFilter = 0;
    ArrayList<View> allPinnedView = new ArrayList<View>();
    ArrayList<TextView> allPinned = new ArrayList<TextView>();
    View firstView = null;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();
        // The date header uses one-letter weekday names only in week view.
        setupDateTimeInterpreter(id == R.id.action_week_view);

        Calendar firstVisibleDayToReload;
        String mounthToreload;
        
        switch (id){
            case R.id.action_today:
                mWeekView.goToToday();
                return true;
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
                if (mWeekViewType != TYPE_DAY_VIEW) {
                    item.setChecked(!item.isChecked());
                    mWeekViewType = TYPE_DAY_VIEW;
                    mWeekView.setNumberOfVisibleDays(1);
                    // Lets change some dimensions to best fit the view.
                    mWeekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
                    mWeekView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
                    mWeekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));

                    // The first visible day is copied before goToHour, so the same day can be
                    // restored with goToDate once the number of visible days has changed.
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
            case R.id.action_reload:

                firstVisibleDayToReload = this.mWeekView.getFirstVisibleDay();
                Integer currentWeek = firstVisibleDayToReload.get(Calendar.WEEK_OF_YEAR);

                // Evicting the cached entry makes the next onLoad for this week fetch it again.
                mounthToreload = "" + firstVisibleDayToReload.get(Calendar.YEAR) + currentWeek;

                eventsFiltered.remove(mounthToreload);
                mWeekView.notifyDatasetChanged();

                return true;
            case R.id.action_GoTo:

            	showDatePicker();

                return true;
            case R.id.action_filter2:
				
				DinamicFilterDialog fDialog = new DinamicFilterDialog(confirmInterface, getActivity(), dynamicFilterKeys, dynamicFilter, allFilters);
				fDialog.showFilterDialog();
				
                return true;
            default:
            	
                // Custom filter menu items have dynamic ids, so they are matched against
                // customFilterID by index. customFilterID and customFilterDescs must stay the same
                // length and order.
                if(customFilterDescs != null){
                	
                	int i = 0;

                    for(i = 0; i < customFilterDescs.size(); i++){
                    	if(customFilterID.get(i) == id){
                    		
                    		// Choosing a predefined filter clears the search text and reloads only
                    		// the current week.
                    		inputSearch.setText("");
                    		
                    		currentFilter = id;
                    		
                    		actionBarMenu = customFilterDescs.get(i);
                    		
                    		((MainActivity)getActivity()).setActionBarTitle(actionBarMenu);
                    		
                    		Calendar currentDate2 = mWeekView.getFirstVisibleDay();
                            Integer currentWeek2 = currentDate2.get(Calendar.WEEK_OF_YEAR);
                            String currentMouth2 = ""+currentDate2.get(Calendar.YEAR)+currentWeek2;
                    		
                    		eventsFiltered.remove(currentMouth2);
                            mWeekView.notifyDatasetChanged();
                    		
                    		break;
                    	}
                    }
                }
                
            	return super.onOptionsItemSelected(item);

        }
    }
    
    public void onEmptyViewLongPress(final Calendar time) {

        add(time);
    }

    /**
     * A null time means "now". When no task type can be created, the chooser is skipped and the
     * availability screen opens directly.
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

    	final Calendar finalTime1 = time;
    	builder.setTitle(R.string.VirtualGymCalendarActivity_9)
    	  .setItems(items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener() {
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

        // The builder is created even when it is not shown, because both paths use finalTime1.
        if(nTasksToCreate == 0){
            addDisp(finalTime1);
        }
        else{
            builder.create().show();
        }
	}

	public void addDisp(Calendar time){

		// Nothing opens until both filter key lists are loaded.
		if(filtrosDispKeys == null || filtrosFuncKeys == null) return;

        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        JSONArray arrayfiltrosDisp = new JSONArray();

        for(Filtro f : filtrosDispKeys){

            // Entries with id 3 and entries not marked as addable are left out of the availability
            // choices sent to the editor.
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
        for(Filtro f : filtrosFuncKeys){

                JSONObject jsonObjectFilters = new JSONObject();
                try {
                    jsonObjectFilters.put("id", f.id);
                    jsonObjectFilters.put("desc", f.desc);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only active employee filters are passed on, although a JSON object is built for
                // every entry.
                if(f.active)
                    arrayfiltrosFunc.put(jsonObjectFilters);
        }

        Intent i = new Intent(getContext(), VirtualGymCreateEventActivity.class);
        // Both editors receive the time as "yyyy-MM-dd HH:mm" in the default locale, for example
        // "2024-03-05 14:30".
        i.putExtra("date", sdf2.format(time.getTime()));
        i.putExtra("arrayDisp", arrayfiltrosDisp.toString());
        i.putExtra("arrayFunc", arrayfiltrosFunc.toString());
        i.putExtra("edit", false);
        startActivityForResult(i, 200);
	}

    public void addTask(Calendar finalTime1){

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        String gymId = "";

        int n = 0 ;

        // This counts the active gym filters. The gym is preselected only when exactly one is
        // active. With zero or several active gyms, the editor gets no currentGym.
        for (Filtro ginStr : dynamicFilterKeys.get("relacaoFiltrosGinasios")){

            if(!ginStr.active) continue;

            gymId = ginStr.desc;

            n++;
        }

        Intent i2 = new Intent(getContext(), VirtualGymTaskEditorActivity.class);
        i2.putExtra("edit", false);

        if (n == 1)
            i2.putExtra("currentGym", gymId);

        i2.putExtra("date", sdf.format(finalTime1.getTime()));
        // Tells the task editor which screen opened it.
        i2.putExtra("classFrom", VirtualGymCalendarActivity.this.getClass().toString());
        startActivityForResult(i2, 400);
	}

	public void onEventClick(WeekViewEvent event, RectF eventRect) {
        showDialog(getActivity(), event.getStartTime(), event.getEndTime(), event.getName(), event.getTaskDetails(), event);
	}

    private void setupDateTimeInterpreter(final boolean shortDate) {
        mWeekView.setDateTimeInterpreter(new DateTimeInterpreter() {
            @Override
            public String interpretDate(Calendar date) {
                SimpleDateFormat weekdayNameFormat = new SimpleDateFormat("EEE", Locale.getDefault());
                String weekday = weekdayNameFormat.format(date.getTime());
                SimpleDateFormat format = new SimpleDateFormat(" d/M", Locale.getDefault());

                // In week view the weekday is cut to its first letter, so Monday on 3 June shows
                // as "M 3/6", while other views show "MON 3/6".
                if (shortDate || mWeekViewType == TYPE_WEEK_VIEW)
                    weekday = String.valueOf(weekday.charAt(0));
                return weekday.toUpperCase() + format.format(date.getTime());
            }

            @Override
            public String interpretTime(int hour) {
            	// Hours up to 9 are zero-padded, so 9 shows as "09:00" and 14 as "14:00".
            	if(hour <= 9){
            		return (("0"+hour)+":00");
            	}
        		return (""+hour+":00");
            }
        });
    }

	DinamicFilterDialog.ConfirmInterface confirmInterface = new DinamicFilterDialog.ConfirmInterface() {
		
		@Override
		public void goBack() {
			showAllFilters();
		}
		
		@Override
		public void confirm() {
			
			imageViewFilterList.setBackgroundResource(R.drawable.circle_white);
            imageViewFilterList.setImageResource(R.drawable.filtros_selec_18);
            setPinnedFilters();
            
            currentFilter = null;
            
            actionBarMenu = getString(R.string.VirtualGymCalendarActivity_1);
            
        	getStringArrays();

        	Calendar currentDate = mWeekView.getFirstVisibleDay();
            Integer currentWeek = currentDate.get(Calendar.WEEK_OF_YEAR);
            String currentMouth = ""+currentDate.get(Calendar.YEAR)+currentWeek;
            
            eventsFiltered.clear();
            mWeekView.notifyDatasetChanged();
		}
	};

	Integer maxNumSocioEmployee, minNumSocioEmployee,maxNumSocioGuest, minNumSocioGuest;
	ImageView imageViewFilterList;
    LayoutInflater inflater;
    HorizontalScrollView horizontalScrollView;
    TextView textViewClose;
    LinearLayout linearLayoutPinned;
	
    /**
     * The period index is the same year-and-week number that is used as the cache key.
     */
    WeekViewLoader mWeekViewLoader = new WeekViewLoader() {
        @Override
        public double toWeekViewPeriodIndex(Calendar instance) {

	    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

            int month = instance.get(Calendar.MONTH);
            int week = instance.get(Calendar.WEEK_OF_YEAR);
            int year = instance.get(Calendar.YEAR);

            // week 1 inside December belongs to the next year
            return (double) Integer.parseInt((week == 1 &&
                    month == 11 ? "" + (year + 1) : "" + year) + week);
        }

        @Override
        public List<? extends WeekViewEvent> onLoad(int periodIndex, Boolean primeiraVez) {
            // The first four digits are the year and the rest is the week. For example, 202452
            // gives year 2024 and week 52. This assumes four-digit years.
            String mounth = String.valueOf(periodIndex);
            int year = Integer.parseInt(mounth.substring(0, 4));
            int week = Integer.parseInt(mounth.replace(String.valueOf(year), ""));

            // Loading can run with a changed default locale, so it is set again here. If
            // RestClient.lang cannot be split into language and country, Portuguese (Portugal) is
            // used.
            try{
                Locale.setDefault(new Locale(RestClient.lang.split("_")[0], RestClient.lang.split("_")[1]));
            }catch (Exception e){
                Locale.setDefault(new Locale("pt", "PT"));
            }

            // There are three states. A cached week is returned and marked as no longer loading.
            // An uncached week that is not loading starts a fetch and shows empty for now. A week
            // already being fetched also shows empty, so no duplicate request is sent.
            Boolean haveInCache = eventsFiltered.containsKey(String.valueOf("" + year + week));
            Boolean areLoading = eventsAreLoading.containsKey(String.valueOf("" + year + week)) && eventsAreLoading.get(String.valueOf("" + year + week));

            List<WeekViewEvent> list;

            if(haveInCache) {
                list = eventsFiltered.get(String.valueOf("" + year + week));
                eventsAreLoading.put(String.valueOf("" + year + week), false);
            }
            else if(!areLoading){
                list = new ArrayList<WeekViewEvent>();
                // The fetched result is expected to fill eventsFiltered, and a later
                // notifyDatasetChanged calls onLoad again to show it.
                getCalendarAndSchedule(year, week);
            }
            else{
                list = new ArrayList<WeekViewEvent>();
            }

            return list;
        }
    };
	
    String actionBarMenu = "";

}
