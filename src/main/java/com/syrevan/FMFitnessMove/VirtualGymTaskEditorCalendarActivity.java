/*
 * Lets the user place a task of fixed length on a one-day calendar and choose, for that slot,
 * either a numFuncionario (type 0) or a gabinete (type 1), then returns the choice to the calling
 * screen as an activity result. The caller's extras supply the task date, time, length in minutes
 * and filter ids. importAssets parses that date and unblocks the WeekView loader, which fetches
 * one week of server events at a time and caches each week's list in eventsFiltered under a
 * year-plus-week key. Tapping empty time moves the white task block, and tapping an event selects
 * a candidate. Save gathers every event overlapping the block, asks with a spinner dialog when
 * several match, then calls setResult and finish.
 */
package com.syrevan.FMFitnessMove;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.alamkanak.weekview.WeekViewLoader;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.FMFitnessMove.library.Constants;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymTaskEditorCalendarActivity extends CustomAppCompatActivity implements WeekView.EventClickListener, WeekView.EventLongPressListener, WeekView.EmptyViewLongPressListener,WeekView.EmptyViewClickListener, TokenObserver {

	/**
	 * The white block that represents the task being placed. It is created lazily, either on the
	 * first successful week load or on the first tap on empty time. Save reads its start and end,
	 * so it must exist before Save is pressed.
	 */
	WeekViewEvent currentTask;

	WeekView mWeekView;

	LinearLayout linearLayoutGabinete;
	TextView textViewGabineteSeleccionado;
	
	SimpleDateFormat simpleDateFormatDay;
	SimpleDateFormat simpleDateFormatHour;
	
	SimpleDateFormat simpleDateFormatDataBase;
	
	/**
	 * Selects the mode: 0 fetches numFuncionario availability, 1 fetches gabinetes. onCreate
	 * finishes the activity for any other value.
	 */
	int type = 0;

	String data_tarefa;
	String hora_tarefa;
	int duracao = 0; 
	int fk_idGinasio = 0;
	int fk_idTipoTarefa = 0;
	int idGabinete = 0;
	String descGabinete = "";
	int numFuncionario = 0;

	/**
	 * Stays true until importAssets parses the task date. While true, the loader returns empty
	 * lists and never contacts the server.
	 */
	boolean waitToStart = true;

	private ProgressDialog progressDialog;
	/**
	 * Week cache keyed by year followed by week number, for example year YYYY week 7 gives
	 * "YYYY7". onLoad first stores an empty placeholder here, and the server callback later
	 * replaces it with the real list.
	 */
	private HashMap<String, List<WeekViewEvent>> eventsFiltered = new HashMap<String, List<WeekViewEvent>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.task_editor_calendar);

		// Without extras the task fields stay null, so the date parse in importAssets fails and
		// waitToStart stays true.
		Bundle extras = getIntent().getExtras();
		if(extras !=null) { 
			type = extras.getInt("type");
			duracao = extras.getInt("duracao");
			fk_idGinasio = extras.getInt("fk_idGinasio");
			fk_idTipoTarefa = extras.getInt("fk_idTipoTarefa");
			data_tarefa = extras.getString("data_tarefa");
			hora_tarefa = extras.getString("hora_tarefa");
			idGabinete = extras.getInt("idGabinete",0);
			descGabinete = extras.getString("descGabinete","");
			numFuncionario = extras.getInt("numFuncionario",0);
		}

		// importAssets must run first because setLayout uses the views it binds. It also clears
		// waitToStart before the loader is attached.
		importAssets();
		setLayout();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (type == 0) {
			getSupportActionBar().setTitle(R.string.ver_disp_label);
		}else if (type == 1) {
			getSupportActionBar().setTitle(R.string.gabinetes_label);
		} else {
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.calendar_menu, menu);
		// calendar_menu is shared with other calendar screens, so every item except Save is hidden
		// here.
		menu.findItem(R.id.action_search).setVisible(false);
		menu.findItem(R.id.action_filter2).setVisible(false);
		menu.findItem(R.id.add_task).setVisible(false);
		menu.findItem(R.id.action_filter).setVisible(false);
		menu.findItem(R.id.action_today).setVisible(false);
		
		menu.findItem(R.id.action_GoTo).setVisible(false);
		
		menu.findItem(R.id.action_reload).setVisible(false);
		menu.findItem(R.id.see_all_events).setVisible(false);
		menu.findItem(R.id.see_own_events).setVisible(false);
		
		menu.findItem(R.id.action_day_view).setVisible(false);
		menu.findItem(R.id.action_three_day_view).setVisible(false);
		menu.findItem(R.id.action_week_view).setVisible(false);
		menu.findItem(R.id.save).setVisible(true);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes the screen without calling setResult, so the caller receives no selection.
		Integer i = item.getItemId();
		if (i == android.R.id.home) {
			finish();
			return true;
		} else if (i == R.id.save) {
			if (type == 0 ) {
				// Index 0 of both lists is a placeholder entry with id 0. A list size of 2
				// therefore means exactly one overlapping event, and anything above 2 means
				// several.
				final ArrayList<String> funcsDisp = new ArrayList<String>();
				funcsDisp.add(getString(R.string.não_alterar_label));
				final ArrayList<Integer> idsFuncs = new ArrayList<Integer>();
				idsFuncs.add(0);
				
				for (Map.Entry<String, List<WeekViewEvent>> evento : eventsFiltered.entrySet()) {
					for (WeekViewEvent task : evento.getValue()) {
						// An event counts as overlapping when the block starts strictly inside it,
						// ends strictly inside it, has exactly the same start and end, or contains
						// it whole. The
						// block itself is stored in the cached lists too. Any entry whose id
						// cannot be parsed as an int throws, is caught, and is left out of both
						// lists.
						if ( (( currentTask.getStartTime().after(task.getStartTime()) )
								&&
								currentTask.getStartTime().before(task.getEndTime()))
								||
								(( currentTask.getEndTime().after(task.getStartTime()) )
								&&
								currentTask.getEndTime().before(task.getEndTime()))
								||
								(( currentTask.getStartTime().equals(task.getStartTime()) )
								&&
								currentTask.getEndTime().equals(task.getEndTime()))
								||
								(( !task.getStartTime().before(currentTask.getStartTime()) )
								&&
								!task.getEndTime().after(currentTask.getEndTime())))
							try {
								idsFuncs.add(Integer.parseInt(task.getTaskDetails().get("id")));
								funcsDisp.add(task.getTaskDetails().get("desc"));
							}catch (Exception e) { }
					}
				}
				
				// The dialog appears only when several candidates overlap and no numFuncionario
				// has been chosen yet, for example by a tap. With three entries (placeholder plus
				// two matches), the spinner offers all three.
				if (funcsDisp.size() > 2 && idsFuncs.size() > 2 && numFuncionario == 0) {
					
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					AlertDialog.Builder dialog = new AlertDialog.Builder(this);
					final View dialogViws = inflater.inflate(R.layout.dialog_spinner, null);

					dialog.setMessage(R.string.select_disp_message);
					final Spinner input = (Spinner) dialogViws.findViewById(R.id.spinner);
					ArrayAdapter<String> dataadapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, funcsDisp);
					dataadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					input.setAdapter(dataadapter);

					input.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View selectedView, int position, long rowId) {
							// Choosing the placeholder at position 0 sets numFuncionario back to
							// 0, and setDisp then omits it from the result.
							numFuncionario = idsFuncs.get(position);
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) { }
					});

					dialog.setPositiveButton(R.string.save_label,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							setDisp();
							dialog.dismiss();
						}
					});


					dialog.setNegativeButton(R.string.cancel_label,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
				
					dialog.setView(dialogViws);

					AlertDialog alert = dialog.create();
					alert.show();
					
				}else if (funcsDisp.size() == 2 && idsFuncs.size() == 2) {
					// With exactly one overlap, that entry is chosen without asking.
					numFuncionario = idsFuncs.get(1);
					setDisp();
				} else {
					// With no overlaps, or with a choice already made, the current numFuncionario
					// is returned unchanged.
					setDisp();
				}
				
			} else if (type == 1) {
				final ArrayList<String> funcsDisp = new ArrayList<String>();
				funcsDisp.add(getString(R.string.select_gabinetes));
				final ArrayList<Integer> idsFuncs = new ArrayList<Integer>();
				idsFuncs.add(0);
				
				for (Map.Entry<String, List<WeekViewEvent>> evento : eventsFiltered.entrySet()) {
					for (WeekViewEvent task : evento.getValue()) {
						if ( (( currentTask.getStartTime().after(task.getStartTime()) )
								&&
								currentTask.getStartTime().before(task.getEndTime()))
								||
								(( currentTask.getEndTime().after(task.getStartTime()) )
								&&
								currentTask.getEndTime().before(task.getEndTime()))
								||
								(( currentTask.getStartTime().equals(task.getStartTime()) )
								&&
								currentTask.getEndTime().equals(task.getEndTime()))
								||
								(( !task.getStartTime().before(currentTask.getStartTime()) )
								&&
								!task.getEndTime().after(currentTask.getEndTime())))
							try {
								idsFuncs.add(Integer.parseInt(task.getTaskDetails().get("id")));
								funcsDisp.add(task.getTaskDetails().get("desc"));
							}catch (Exception e) { }
					}
				}
				
				// Same rule as type 0, except the dialog is skipped only when both idGabinete and
				// descGabinete already hold a choice.
				if (funcsDisp.size() > 2 && idsFuncs.size() > 2 && idGabinete == 0 && descGabinete.equals("")) {
					
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					AlertDialog.Builder dialog = new AlertDialog.Builder(this);
					final View dialogViws = inflater.inflate(R.layout.dialog_spinner, null);

					dialog.setMessage(R.string.select_gabinte_message);
					final Spinner input = (Spinner) dialogViws.findViewById(R.id.spinner);
					ArrayAdapter<String> dataadapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, funcsDisp);
					dataadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					input.setAdapter(dataadapter);

					input.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View selectedView, int position, long rowId) {
							idGabinete = idsFuncs.get(position);
							// The spinner text is stored alongside the id so the caller receives
							// both. The prompt at position 0 stores an empty text.
							descGabinete = position == 0 ? "" : funcsDisp.get(position);
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) { }
					});

					dialog.setPositiveButton(R.string.save_label,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							setGabinetes();
							dialog.dismiss();
						}
					});


					dialog.setNegativeButton(R.string.cancel_label,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
				
					dialog.setView(dialogViws);

					AlertDialog alert = dialog.create();
					alert.show();
					
				} else if (funcsDisp.size() == 2 && idsFuncs.size() == 2) {
					idGabinete = idsFuncs.get(1);
					descGabinete = funcsDisp.get(1);
					setGabinetes();
				} else {
					setGabinetes();
				}
			}

			return true;
		} 
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the type 0 result. numFuncionario is included only when it is non-zero. The block's
	 * start Calendar is always sent as "startTime", provided the block exists. The result code is
	 * 1.
	 */
	private void setDisp() {
		Intent returnedIntent = new Intent();

		if (numFuncionario != 0) {
			returnedIntent.putExtra("numFuncionario",numFuncionario);
		}
		if (currentTask != null ) {
			if (returnedIntent == null ) returnedIntent = new Intent();
			returnedIntent.putExtra("startTime",currentTask.getStartTime());
		}
		if (returnedIntent != null) setResult(1,returnedIntent);
		finish();
	}

	/**
	 * Builds the type 1 result. idGabinete and descGabinete are always included, even when they
	 * are 0 and empty. The result code is 1, the same as setDisp.
	 */
	private void setGabinetes() {
		Intent returnedIntent = new Intent();
		
		returnedIntent.putExtra("idGabinete",idGabinete);
		returnedIntent.putExtra("descGabinete",descGabinete);

		if (currentTask != null ) {
			if (returnedIntent == null ) returnedIntent = new Intent();
			returnedIntent.putExtra("startTime",currentTask.getStartTime());
		}
		if (returnedIntent != null) setResult(1,returnedIntent);
		finish();
	}

	void importAssets() {		

		mWeekView = (WeekView) findViewById(R.id.weekView);
		linearLayoutGabinete = (LinearLayout) findViewById(R.id.linearLayoutGabinete);
		textViewGabineteSeleccionado = (TextView) findViewById(R.id.textViewGabineteSeleccionado);

		// Shows a single day column. Gap and text sizes are converted from dp and sp, so they
		// scale with screen density.
		mWeekView.setNumberOfVisibleDays(1);
		mWeekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
		mWeekView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
		mWeekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));

		// The server returns times with seconds, so every server time, and the task time with
		// ":00" appended, is parsed with this pattern.
		simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		
		simpleDateFormatDay = new SimpleDateFormat("dd-MM-yyyy");		
		simpleDateFormatHour = new SimpleDateFormat("HH:mm");
		Calendar tmpCalendar = Calendar.getInstance();

		try {
			// hora_tarefa must be "HH:mm", e.g. "09:30", which scrolls the view to hour 9 on the
			// task's day. On a parse failure waitToStart stays true, and the calendar stays empty.
			tmpCalendar.setTime(simpleDateFormat.parse(data_tarefa+" "+hora_tarefa));
			mWeekView.goToHour(tmpCalendar.get(Calendar.HOUR_OF_DAY));
			mWeekView.goToDate(tmpCalendar);
			waitToStart = false;
		} catch (ParseException e) { e.printStackTrace(); }
	}

	/**
	 * Fetches availability for one week and fills that week's cache entry. It is called only from
	 * onLoad, and it replies asynchronously.
	 */
	void getDisp(final Integer newYear, final Integer newWeek) throws JSONException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		Calendar cal = GregorianCalendar.getInstance();

		// Moves the calendar to the Monday of the requested week, with Monday as the first
		// weekday. Adding 6 days then gives that week's Sunday, so the request covers Monday
		// through Sunday.
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		cal.set(Calendar.YEAR, newYear);
		cal.set(Calendar.WEEK_OF_YEAR, newWeek);
		
		String dataInicioString = sdf.format(cal.getTime());
		
		cal.add(Calendar.DATE, 6);
		
		String dataFimString = sdf.format(cal.getTime());
		
		JSONObject jsonCreateTask = new JSONObject();
		jsonCreateTask.put("dataInicio",dataInicioString);
		jsonCreateTask.put("dataFim",dataFimString);
		jsonCreateTask.put("fk_idGinasio",fk_idGinasio);
		jsonCreateTask.put("fk_idTipoTarefa",fk_idTipoTarefa);

		StringEntity entityTask = new StringEntity(jsonCreateTask.toString(), "UTF-8");
		
		// Loads the stored access token into the shared RestClient before each request. If no
		// token is saved, the literal default string is used.
		RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

		RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiCalendarAndSchedule.php?method=getTaskTypeRelatedSchedulesAvailability", entityTask,new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] result) {
				String jasonString = "";
				try { jasonString = new String(result, "UTF-8"); } 
				catch (UnsupportedEncodingException e) { e.printStackTrace(); }
				try {

					JSONObject jsonResult = new JSONObject(jasonString);

					// The success flag arrives as a string and must parse to 1. Any other value
					// leaves the week's placeholder list empty.
					int getTaskTypeRelatedSchedulesAvailabilityInt = Integer.parseInt(jsonResult.getString("successGetTaskTypeRelatedSchedulesAvailability"));
					if (getTaskTypeRelatedSchedulesAvailabilityInt == 1) {			
						List<WeekViewEvent> tmpEvents = new ArrayList<WeekViewEvent>();

						JSONArray getTaskTypeRelatedSchedulesAvailability = jsonResult.getJSONArray("getTaskTypeRelatedSchedulesAvailability");

						for (int i = 0; i < getTaskTypeRelatedSchedulesAvailability.length(); i++) {
							JSONObject getTaskTypeRelatedSchedulesAvailabilityJson = getTaskTypeRelatedSchedulesAvailability.getJSONObject(i);

							// Expects colours written as "rgb(r, g, b)". For example, "rgb(12, 34,
							// 56)" loses its brackets and spaces, splits into 12, 34 and 56, and
							// those values go to Color.rgb.
							String color_red = getTaskTypeRelatedSchedulesAvailabilityJson.getString("color").replace("rgb(", "").replace(")", "").split(",")[0].replace(" ","");
							String color_green = getTaskTypeRelatedSchedulesAvailabilityJson.getString("color").replace("rgb(", "").replace(")", "").split(",")[1].replace(" ","");
							String color_blue = getTaskTypeRelatedSchedulesAvailabilityJson.getString("color").replace("rgb(", "").replace(")", "").split(",")[2].replace(" ","");

							int color = Color.rgb(Integer.parseInt(color_red), 
									Integer.parseInt(color_green),
									Integer.parseInt(color_blue));

							// Initialize start time.
							Calendar startTime = Calendar.getInstance();
							// Date and times are concatenated and parsed with seconds, so
							// horaInicio and horaFim must be "HH:mm:ss".
							startTime.setTime(simpleDateFormatDataBase.parse(getTaskTypeRelatedSchedulesAvailabilityJson.getString("dataHorario")+" "+getTaskTypeRelatedSchedulesAvailabilityJson.getString("horaInicio")));
							// Initialize end time.
							Calendar endTime = Calendar.getInstance();
							endTime.setTime(simpleDateFormatDataBase.parse(getTaskTypeRelatedSchedulesAvailabilityJson.getString("dataHorario")+" "+getTaskTypeRelatedSchedulesAvailabilityJson.getString("horaFim")));

							// Event ids come from the activity-wide counter id. It is never reset,
							// so ids stay distinct across every loaded week.
							WeekViewEvent event = new WeekViewEvent(id++, getTaskTypeRelatedSchedulesAvailabilityJson.getString("descricao"),startTime,
									endTime);

							// Set event colour
							event.setColor(color);

							// Save and onEventClick later read this "id" as an int and this "desc"
							// as the label.
							event.getTaskDetails().put("id", getTaskTypeRelatedSchedulesAvailabilityJson.getString("fk_numFuncionario"));
							event.getTaskDetails().put("desc", getTaskTypeRelatedSchedulesAvailabilityJson.getString("descricao"));

							tmpEvents.add(event);
						}
						
						// The task block is built once, on the first successful load, from the
						// caller's date and time plus duracao minutes. For example, "10:00" with
						// duracao 45 ends at 10:45. A block made earlier by a tap is added to
						// this list when no cached list holds it yet.
						if (currentTask != null && !isTaskListed()) tmpEvents.add(currentTask);
						if (currentTask == null) {
							try {
								// Initialize start time.
								Calendar startTimer = Calendar.getInstance();
								startTimer.setTime(simpleDateFormatDataBase.parse(data_tarefa+" "+hora_tarefa+":00"));

								// Initialize end time.
								Calendar endTimer = Calendar.getInstance();
								endTimer.setTime(simpleDateFormatDataBase.parse(data_tarefa+" "+hora_tarefa+":00"));
								endTimer.add(Calendar.MINUTE, duracao);

								currentTask = new WeekViewEvent(1000000, getString(R.string.tarefa_label), startTimer, endTimer);
								currentTask.overap = true;
								currentTask.setColor(Color.WHITE);
								
								tmpEvents.add(currentTask);
							} catch (ParseException e1) {
								e1.printStackTrace();
							}
						}
						
						// Replaces the placeholder list with a new one, then asks WeekView to
						// reload. The next onLoad for this week then hits the cache. Any exception
						// above skips this, leaving the week empty.
						eventsFiltered.put(String.valueOf(newYear) + 
								String.valueOf(newWeek), tmpEvents);
						mWeekView.notifyDatasetChanged();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				// progressDialog is dismissed only when it exists and the activity is not closing.
				// A dismiss after the window is gone could throw.
				if(progressDialog !=null && !isFinishing())	progressDialog.dismiss();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] result, Throwable error) {
				eventsFiltered.remove(String.valueOf(newYear) + String.valueOf(newWeek));
				if(progressDialog !=null && !isFinishing())	progressDialog.dismiss();
			}

		});
	}
	
	/**
	 * Mirrors getDisp but queries gabinetes. Each event's "id" holds idGabinetes, so a selection
	 * maps to a gabinete rather than a numFuncionario.
	 */
	void getGabinetes(final Integer newYear, final Integer newWeek) throws JSONException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		Calendar cal = GregorianCalendar.getInstance();

		cal.setFirstDayOfWeek(Calendar.MONDAY);
		cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		cal.set(Calendar.YEAR, newYear);
		cal.set(Calendar.WEEK_OF_YEAR, newWeek);
		
		String dataInicioString = sdf.format(cal.getTime());
		
		cal.add(Calendar.DATE, 6);
		
		String dataFimString = sdf.format(cal.getTime());
		
		JSONObject jsonCreateTask = new JSONObject();
		jsonCreateTask.put("dataInicio",dataInicioString);
		jsonCreateTask.put("dataFim",dataFimString);
		jsonCreateTask.put("fk_idGinasio",fk_idGinasio);
		jsonCreateTask.put("fk_idTipoTarefa",fk_idTipoTarefa);

		StringEntity entityTask = new StringEntity(jsonCreateTask.toString(), "UTF-8");
		
		RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

		RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiCalendarAndSchedule.php?method=getTaskSpacesAvailability", entityTask,new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] result) {
				String jasonString = "";
				try { jasonString = new String(result, "UTF-8"); } 
				catch (UnsupportedEncodingException e) { e.printStackTrace(); }
				try {

					JSONObject jsonResult = new JSONObject(jasonString);

					// Same success-flag rule as getDisp, under this endpoint's own key.
					int getTaskSpacesAvailabilityInt = Integer.parseInt(jsonResult.getString("successGetTaskSpacesAvailability"));
					if (getTaskSpacesAvailabilityInt == 1) {			
						List<WeekViewEvent> tmpEvents = new ArrayList<WeekViewEvent>();

						JSONArray getTaskSpacesAvailability = jsonResult.getJSONArray("getTaskSpacesAvailability");

						for (int i = 0; i < getTaskSpacesAvailability.length(); i++) {
							JSONObject getTaskSpacesAvailabilityJson = getTaskSpacesAvailability.getJSONObject(i);

							String color_red = getTaskSpacesAvailabilityJson.getString("color").replace("rgb(", "").replace(")", "").split(",")[0].replace(" ","");
							String color_green = getTaskSpacesAvailabilityJson.getString("color").replace("rgb(", "").replace(")", "").split(",")[1].replace(" ","");
							String color_blue = getTaskSpacesAvailabilityJson.getString("color").replace("rgb(", "").replace(")", "").split(",")[2].replace(" ","");

							int color = Color.rgb(Integer.parseInt(color_red), 
									Integer.parseInt(color_green),
									Integer.parseInt(color_blue));

							// Initialize start time.
							Calendar startTime = Calendar.getInstance();
							startTime.setTime(simpleDateFormatDataBase.parse(getTaskSpacesAvailabilityJson.getString("dataHorario")+" "+getTaskSpacesAvailabilityJson.getString("horaInicio")));
							// Initialize end time.
							Calendar endTime = Calendar.getInstance();
							endTime.setTime(simpleDateFormatDataBase.parse(getTaskSpacesAvailabilityJson.getString("dataHorario")+" "+getTaskSpacesAvailabilityJson.getString("horaFim")));

							WeekViewEvent event = new WeekViewEvent(id++, getTaskSpacesAvailabilityJson.getString("descricao"),startTime,
									endTime);

							// Set event colour
							event.setColor(color);

							// Stores the gabinete id that onEventClick and Save compare against
							// idGabinete.
							event.getTaskDetails().put("id", getTaskSpacesAvailabilityJson.getString("idGabinetes"));
							event.getTaskDetails().put("desc", getTaskSpacesAvailabilityJson.getString("descricao"));

							tmpEvents.add(event);
						}
						
						// Only the first successful load, of either kind, creates the task block.
						if (currentTask != null && !isTaskListed()) tmpEvents.add(currentTask);
						if (currentTask == null) {
							try {
								// Initialize start time.
								Calendar startTimer = Calendar.getInstance();
								startTimer.setTime(simpleDateFormatDataBase.parse(data_tarefa+" "+hora_tarefa+":00"));

								// Initialize end time.
								Calendar endTimer = Calendar.getInstance();
								endTimer.setTime(simpleDateFormatDataBase.parse(data_tarefa+" "+hora_tarefa+":00"));
								endTimer.add(Calendar.MINUTE, duracao);

								currentTask = new WeekViewEvent(1000000, getString(R.string.tarefa_label), startTimer, endTimer);
								currentTask.overap = true;
								currentTask.setColor(Color.WHITE);
								
								tmpEvents.add(currentTask);
							} catch (ParseException e1) {
								e1.printStackTrace();
							}
						}
						
						// Same key format as onLoad, so the placeholder it returned is replaced
						// and the reload finds the data.
						eventsFiltered.put(String.valueOf(newYear) + 
								String.valueOf(newWeek), tmpEvents);
						mWeekView.notifyDatasetChanged();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				if(progressDialog !=null && !isFinishing())	progressDialog.dismiss();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] result, Throwable error) {
				eventsFiltered.remove(String.valueOf(newYear) + String.valueOf(newWeek));
				if(progressDialog !=null && !isFinishing())	progressDialog.dismiss();
			}

		});
	}

	void setLayout() {
		
		final WeekViewLoader mWeekViewLoader = new WeekViewLoader() {

			@Override
			public double toWeekViewPeriodIndex(Calendar instance) {
				// Builds the period index by writing the year digits followed by the week number.
				// Years of 999 or less get 1000 added so the prefix is always four digits, which
				// onLoad depends on when it splits.
				int weekOfYear = instance.get(Calendar.WEEK_OF_YEAR);
				int year = instance.get(Calendar.YEAR);
				if (weekOfYear == 1 && instance.get(Calendar.MONTH) == Calendar.DECEMBER) year++;
				
				// Period index is the four-digit year followed by the week number.
				double valueSet = Integer.parseInt((""+ (year <= 999 ? year+1000 : year) + weekOfYear));
				return valueSet;
			}
			@Override
			public List<? extends WeekViewEvent> onLoad(int periodIndex,Boolean reaload) {
				
				String idYearWeekString = String.valueOf(periodIndex);
				// Reverses toWeekViewPeriodIndex: the first four digits give the year and the rest
				// give the week. For example, "YYYY12" gives week 12.
				int newYear = Integer.parseInt(idYearWeekString.substring(0,4));
				int newWeek = Integer.parseInt(idYearWeekString.substring(4));
				
				try {
     				// The default locale is taken from RestClient.lang written as "xx_YY". If that
     				// value is missing or has no underscore, the code falls back to pt_PT.
     				Locale.setDefault(new Locale(RestClient.lang.split("_")[0], RestClient.lang.split("_")[1]));
     			} catch (Exception e) {
     				Locale.setDefault(new Locale("pt","PT"));
     			}
				
				Boolean cached = eventsFiltered.containsKey(""+newYear+newWeek);
				
				if (waitToStart) { // nothing is loaded until the task's date has been parsed
					return new ArrayList<WeekViewEvent>();
				} else if (cached){
					return eventsFiltered.get(""+newYear+newWeek);
				} else {
					// Stores an empty list before the request starts, so repeated onLoad calls for
					// the same week find it cached and do not start another request.
					if (!eventsFiltered.containsKey(""+newYear+newWeek))
						eventsFiltered.put(""+newYear+newWeek, new ArrayList<WeekViewEvent>());
					List<WeekViewEvent> returnValue = eventsFiltered.get(""+newYear+newWeek);
					
					if (type == 0){
						//check dispo
						try { 
							getDisp(newYear,newWeek);
						} catch (JSONException e) { e.printStackTrace(); }
					} else if (type == 1) {
						//check gab
						try {
							getGabinetes(newYear,newWeek);
						} catch (JSONException e) { e.printStackTrace(); }
					}					
					// This list stays empty. The server callback installs a separate list under
					// the same key and calls notifyDatasetChanged.
					return returnValue;
				}
				
			}
		};
		
		mWeekView.setOnEventClickListener(this);
		mWeekView.setEmptyViewClickListener(this);
		
		mWeekView.setWeekViewLoader(mWeekViewLoader);
		mWeekView.setEventLongPressListener(this);
		mWeekView.setEmptyViewLongPressListener(this);
		
		// The gabinete label row appears only in type 1, where taps change the selection.
		if (type == 1) {
			linearLayoutGabinete.setVisibility(LinearLayout.VISIBLE);
			setGabineteLabel();

		} else {
			linearLayoutGabinete.setVisibility(LinearLayout.GONE);
		}
	}

	/**
	 * Shows the chosen gabinete, or a prompt text when nothing is selected.
	 */
	void setGabineteLabel() {
		if (descGabinete.equals("")){
			textViewGabineteSeleccionado.setText(R.string.select_gabinetes_2);
		} else {
			textViewGabineteSeleccionado.setText(descGabinete);
		}
	}

	@Override
	public void onEventClick(WeekViewEvent event, RectF eventRect) {

		// In type 1, tapping an event with details selects its gabinete. The label blinks only
		// when the selection actually changes, but the label text is refreshed on every such tap.
		if (type == 1) {
			if (event.getTaskDetails().size() > 0) {
				if (Integer.parseInt(event.getTaskDetails().get("id")) != idGabinete) {
					idGabinete = Integer.parseInt(event.getTaskDetails().get("id"));
					descGabinete = event.getTaskDetails().get("desc");
					
					// Saved so the blink can alternate between the tapped event's colour and
					// white.
					changedColor = event.getColor();

					changeColorGabineteColor(0);
				}
				setGabineteLabel();
			}
		} else if (type == 0) {
			if (event.getTaskDetails().size() > 0) {
				// In type 0, tapping an event selects its numFuncionario. This skips the Save
				// dialog, because that dialog appears only while numFuncionario is 0.
				numFuncionario = Integer.parseInt(event.getTaskDetails().get("id"));
			}
		}
	}
	
	/**
	 * Colour used by the blink on even steps. It is set from the last tapped event.
	 */
	int changedColor = 0;
	// Blinks the selected label between the event colour and white.
	private void changeColorGabineteColor(final int step) {
		// Steps run 0 to 4, 200 ms apart: 0 and 2 use changedColor, 1 and 3 use white, and step 4
		// ends on white. The whole blink takes 800 ms.
		if (step % 2 == 0) {
			textViewGabineteSeleccionado.setTextColor(changedColor);
		} else {
			textViewGabineteSeleccionado.setTextColor(Color.WHITE);
		}
		if (step == 4) {
			textViewGabineteSeleccionado.setTextColor(Color.WHITE);
			return;
		}
		textViewGabineteSeleccionado.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Stops scheduling further steps once the activity is finishing.
				if (!isFinishing()) changeColorGabineteColor(step + 1);
			}
		}, 200);
	}

	// True when one of the cached week lists already holds the task block.
	private boolean isTaskListed() {
		for (List<WeekViewEvent> events : eventsFiltered.values()) {
			if (events.contains(currentTask)) return true;
		}
		return false;
	}

	/**
	 * Running id source for server events in both loaders.
	 */
	int id = 0;

	/**
	 * Long presses on events do nothing. Only single taps select.
	 */
	@Override
	public void onEventLongPress(WeekViewEvent event, RectF eventRect) {
		
	}
	
	/**
	 * Tapping free time clears any previous choice, so Save must pick again from whatever the
	 * block now overlaps.
	 */
	@Override
	public void onEmptyViewClicked(Calendar time) {
		if (type == 1) {
			idGabinete = 0;
			descGabinete = "";
		} else if (type == 0) {
			numFuncionario = 0;
		}
		
		Calendar startTimeCalendar = Calendar.getInstance();
		startTimeCalendar.setTime(time.getTime());
		// Rounds the minutes down to a quarter hour. For example, a tap at 10:37 starts the block
		// at 10:30, and duracao 45 ends it at 11:15.
		startTimeCalendar.set(Calendar.MINUTE, (startTimeCalendar.get(Calendar.MINUTE)/15)*15);
		Calendar endTimeCalendar = Calendar.getInstance();
		endTimeCalendar.setTime(startTimeCalendar.getTime());
        endTimeCalendar.add(Calendar.MINUTE, duracao);
		
		// When no block exists yet, one is created here so Save has a time range to compare.
		if (currentTask == null) {
			currentTask = new WeekViewEvent(1000000, getString(R.string.tarefa_label), startTimeCalendar, endTimeCalendar);
			currentTask.overap = true;
			currentTask.setColor(Color.WHITE);
		}
		
		currentTask.setStartTime(startTimeCalendar);
		currentTask.setEndTime(endTimeCalendar);

		// Triggers a redraw so the block appears at its new time.
		mWeekView.notifyDatasetChanged();
		
		if (type == 1) {
			idGabinete = 0;
			descGabinete = "";
			// Resets the label to the prompt text, because the selection was cleared above.
			setGabineteLabel();
		}
	}
	
	/**
	 * Long presses on empty time do nothing. Only a tap moves the block.
	 */
	@Override
	public void onEmptyViewLongPress(Calendar time) {
		
	}
	
	/**
	 * Token updates require no action here, because each request reads the stored token just
	 * before it is sent.
	 */
	@Override
	public void onTokenChange(Integer status) {
		
	}
}
