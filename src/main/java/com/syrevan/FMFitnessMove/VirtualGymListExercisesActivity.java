/*
 * Shows one client's training plan as a list of exercise cards for a single plan letter, or, when
 * the letter is 'Z', the group-class schedule as an expandable list grouped by weekday. onCreate
 * reads the member number and plan id from the intent extras and calls loadTrainingPlan, which
 * hands the fetch to TrainingPlanLoader. Its Observer callback, initPlan, fills the header (scheme
 * number, plan dates, body-fat icon, birthday banner), wires the buttons and builds the rows
 * through loadListOfExercises. The ListaPlanoTreino singleton holds the plan data and the static
 * TrainingPlanLoader.openPlans list holds the letters still open; starting or finishing a plan
 * goes through REST calls that then refresh these views.
 */
package com.syrevan.FMFitnessMove;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.library.Alongamentos;
import com.syrevan.FMFitnessMove.library.AulasGrupo;
import com.syrevan.FMFitnessMove.library.CardioFitness;
import com.syrevan.FMFitnessMove.library.Constants;
import com.syrevan.FMFitnessMove.library.ConstantsNew;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.CustomExpandableListViewTrainingClassesAdapter;
import com.syrevan.FMFitnessMove.library.CustomListViewExercisesAdapter;
import com.syrevan.FMFitnessMove.library.EvolucaosPlanoTreino;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.ListaPlanoTreino;
import com.syrevan.FMFitnessMove.library.Musculacao;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.SubPlanoTreino;
import com.syrevan.FMFitnessMove.library.TrainingPlanLoader;
import com.syrevan.FMFitnessMove.library.TreinoFuncional;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the loader's Observer and as the row adapter's ExerciseAtivity, so both the loader and
 * the adapter call back into this activity. The overriding methods below, such as initPlan,
 * updateFinalizados, registTrainingData, showAlertDialogMessage and getOpenPlans, are those
 * callbacks.
 */
public class VirtualGymListExercisesActivity extends CustomAppCompatActivity implements TrainingPlanLoader.Observer, CustomListViewExercisesAdapter.ExerciseAtivity {
	private TextView inicioPlanoTextView;
	private TextView fimPlanoTextView;
	
	private TextView exerciciosFinalizadosTextView;
	private TextView textviewFinalizarTreino;
	private TextView textviewNovoTreino;

	private TextView numEsquemaTextView;
	/**
	 * Despite its name this is a Button, not a Spinner. Its text is the plan label, a space and
	 * the current plan letter, and configButtons reads the letter back out of that text.
	 */
	private Button spinnerPlanoTreino;
	private Button botaoPlanoTreino;
	private Button botaoMapaAulas;
	private ListView listViewExercises;
	/**
	 * Rows of the exercise list. They are rebuilt from scratch on every loadListOfExercises call
	 * and are what updateFinalizados counts.
	 */
	private List<ListViewItem> items;
	private TextView numIMC;
	private ImageView iconIMCImageView;
	private LinearLayout linearLayoutListViewExercises;
	private ExpandableListView expandableListExercisesListView;
	private CustomExpandableListViewTrainingClassesAdapter listAdapter;
	private LinearLayout linearLayoutExpandableList;
	private LinearLayout linearLayoutBirthday;
	
	private RelativeLayout relativeLayoutSize;
	private LinearLayout linearLayoutTreinoAulas;
	private TextView textViewMensagemAulas;
	
	private LinearLayout belowPanel;
			
	private CustomListViewExercisesAdapter adapter;
	private ImageButton imageButtonGoToData;

	private ImageButton imageButtonShowColorCode;
	
	/**
	 * Static, so one value is shared by every instance of this activity. The tab buttons and the
	 * plan picker reset it to 0, and loadListOfExercises increments it as its first step.
	 */
	private static int varStatic;
	
	/**
	 * The current plan letter. 'Z' makes loadListOfExercises build the group-class schedule, and
	 * any other letter builds the exercise list. The letter is also sent to the server when a plan
	 * is started or finished.
	 */
	private char plano;
	
	private SharedPreferences prefs;
	
	private ProgressDialog progressDialog;
	
	/**
	 * The last list read from the singleton. loadListOfExercises fills it for the current letter,
	 * and initPlan then overwrites it with the 'Z' list.
	 */
	private ArrayList<SubPlanoTreino> listExercises;

	Parcelable state;
	
	/**
	 * Shared plan data from the singleton. initPlan fetches it again once the loader reports back.
	 */
	ListaPlanoTreino planoTreino=ListaPlanoTreino.getSingletonInstance();
	private int cont=0;
	private int numAuxiliar=0;
	
	/**
	 * Scheme number taken from the intent extras, kept as a string. When it is null, initPlan
	 * shows the stored "numEsquema" preference instead, which defaults to "1".
	 */
	private String numEsquemaInt="0";

	private Integer id_planoTreino;
	/**
	 * Member number kept as a string. Several places parse it to int, so it must hold digits
	 * before loadTrainingPlan or loadListOfExercises runs.
	 */
	private String numSocio;

	/**
	 * Binds every view field and opens the preferences file. It must run after setContentView,
	 * because findViewById searches that layout. It must also run before any method that uses
	 * prefs or these fields.
	 */
	public void importarAssets()
	{
		
		// Opened once here and reused by most methods. A few methods reopen the same file into a
		// local variable of the same name.
		prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
	
		belowPanel=(LinearLayout)findViewById(R.id.belowPanel);
		linearLayoutListViewExercises=(LinearLayout)findViewById(R.id.linearLayoutExercisesListView);
		
		expandableListExercisesListView = (ExpandableListView)findViewById(R.id.expandableListExercisesListView);
		
		linearLayoutExpandableList=(LinearLayout)findViewById(R.id.linearLayoutExpandableList);
		linearLayoutBirthday=(LinearLayout)findViewById(R.id.linearLayoutBirthday);
		
		imageButtonShowColorCode=(ImageButton)findViewById(R.id.imageButtonShowColorCode);

		
		listViewExercises=(ListView)findViewById(R.id.listExercisesListView);
		numEsquemaTextView=(TextView)findViewById(R.id.numEsquemaTextView);
		inicioPlanoTextView=(TextView)findViewById(R.id.inicioPlanoTextView);
		fimPlanoTextView=(TextView)findViewById(R.id.fimPlanoTextView);
		numIMC=(TextView)findViewById(R.id.numIMCTextView);
		iconIMCImageView=(ImageView)findViewById(R.id.iconIMCImageView);
		textviewNovoTreino=(TextView)findViewById(R.id.textviewNovoTreino);
		textviewFinalizarTreino=(TextView)findViewById(R.id.textviewFinalizarTreino);
		exerciciosFinalizadosTextView=(TextView)findViewById(R.id.textviewFinalizados);
		linearLayoutTreinoAulas=(LinearLayout)findViewById(R.id.linearLayoutTreinoAulas);
		textViewMensagemAulas=(TextView)findViewById(R.id.textViewMensagemAulas);
		spinnerPlanoTreino=(Button)findViewById(R.id.spinnerPlanoTreino);
		botaoPlanoTreino=(Button)findViewById(R.id.botaoPlanoTreino);
		botaoMapaAulas=(Button)findViewById(R.id.botaoMapaAulas);
		relativeLayoutSize=(RelativeLayout)findViewById(R.id.relativeLayoutSize);
		imageButtonGoToData=(ImageButton)findViewById(R.id.imageButtonGoToData);
		// Opens the training-data screen for this member. FLAG_ACTIVITY_CLEAR_TOP brings back an
		// existing instance of that activity in the task and finishes the activities above it.
		// When numSocio is null or not a number, parseInt throws and the click does nothing.
		imageButtonGoToData.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent t = new Intent(getApplicationContext(), VirtualGymTrainingDataActivity.class);
				t.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				try{
					t.putExtra("numSocio", Integer.parseInt(numSocio));
				}
				catch(Exception e){
					return ;
				}

				startActivity(t);			
			}
		});
	}

	/**
	 * Order matters here: layout, then rotation handling, then view binding, then the extras, then
	 * the load. The extras must be read before loadTrainingPlan, which parses numSocio and
	 * id_planoTreino.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_exercises_listview);

		LayoutUtilities.correctRotation(this);

		importarAssets();
				
        Bundle extras = getIntent().getExtras();
        if(extras != null){
        	numSocio = extras.getString("numSocio");
			String id_planoTreinoString = extras.getString("id_planoTreino");
			// Integer.parseInt throws on a missing or non-numeric "id_planoTreino" extra, so any
			// intent that carries extras must carry this one as a numeric string.
			id_planoTreino = Integer.parseInt(id_planoTreinoString);
			numEsquemaInt=extras.getString("numEsquema");
		}
  
        // The load is asynchronous. The header, buttons and lists are only filled once the loader
        // calls initPlan.
        loadTrainingPlan();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.Train_plan_label);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Reloads only when a child started with REQUEST_CODE_TRAINING_PLAN reports
		// CHANGE_VALUES_PLAN_TRAINNING. The main-exercise and data-entry screens use that request
		// code, and any other result leaves the shown data unchanged.
		if (requestCode == ConstantsNew.REQUEST_CODE_TRAINING_PLAN &&
				resultCode == ConstantsNew.CHANGE_VALUES_PLAN_TRAINNING) {
			loadTrainingPlan();
		}
	}

	/**
	 * True only until the first load, so only the first load shows a progress dialog. Reloads
	 * after an edit refresh the screen without one.
	 */
	Boolean loadTrainingPlanShowDialog=true;
	/**
	 * True while a load is in flight. The row click listener ignores taps during that time so that
	 * stale rows are not opened.
	 */
	Boolean isTrainningPlanLoading=false;
	/**
	 * Starts an asynchronous fetch through a new TrainingPlanLoader that has this activity as its
	 * observer. The matching end is initPlan, which clears the loading flag and closes the dialog.
	 */
	public void loadTrainingPlan() {
		if (loadTrainingPlanShowDialog)
			progressDialog = ProgressDialog.show(this, "", getString(R.string.wait_please_label));

		loadTrainingPlanShowDialog = false;
		isTrainningPlanLoading = true;
		TrainingPlanLoader trainingPlanLoader = new TrainingPlanLoader(this,this);

		// The adapter is null on the first load because loadListOfExercises creates it. On later
		// loads it is told the list is updating until initPlan clears that flag.
		if (adapter!=null)
			adapter.setListIsUpdating(true);

		trainingPlanLoader.loadTrainingPlan(Integer.parseInt(numSocio), id_planoTreino);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId_ = item.getItemId();
		if (itemId_ == android.R.id.home) {
			finish();
			return true;
		} 
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void initPlan(Boolean initPlan, char plano) {
		if (adapter!=null)
			adapter.setListIsUpdating(false);

		if (!initPlan) {
			// Dismisses only a dialog that is still showing on an activity that is not finishing,
			// because dismissing after the window is gone can throw.
			if (progressDialog!=null && progressDialog.isShowing() && !isFinishing())
				progressDialog.dismiss();
			isTrainningPlanLoading = false;
			return;
		}

		planoTreino=ListaPlanoTreino.getSingletonInstance();

		this.plano=plano;
		spinnerPlanoTreino.setText(getString(R.string.training_plan_list_exercicses_label) +" " + this.plano);
		// The loader can report the class schedule letter, but the screen always opens on an
		// exercise plan. For example, a reported 'Z' makes the label end in "A" and sets plano to
		// 'A'.
		if (this.plano=='Z') {
			this.plano='A';
			spinnerPlanoTreino.setText(getString(R.string.training_plan_list_exercicses_label) +" " + 'A');
		}

		// A letter with no exercises also falls back to plan 'A'. For example, if 'C' has 0
		// exercises the screen opens on 'A'.
		if(planoTreino.receberExerciciosPorPlano(this.plano)==0){
			this.plano='A';
			spinnerPlanoTreino.setText(getString(R.string.training_plan_list_exercicses_label) +" " + 'A');
		}

		if(numEsquemaInt==null){
			numEsquemaTextView.setText(String.format(getString(R.string.format_n_esquema), prefs.getString("numEsquema", "1")));
		}

		else{
			numEsquemaTextView.setText(String.format(getString(R.string.format_n_esquema), numEsquemaInt));
		}

		// Made visible before calcularMG_Actual chooses its image. When the body-fat value is
		// "---", the icon stays visible with whatever image the layout gave it.
		iconIMCImageView.setVisibility(View.VISIBLE);
		inicioPlanoTextView.setText(prefs.getString("inicioPlano",""));
		fimPlanoTextView.setText(prefs.getString("fimPlano",""));

		// These calls read the preferences and the current letter, so they must run after the
		// letter fallback above. configButtons sets every listener again on each load, replacing
		// the earlier ones.
		checkDateOfTraning();
		calcularMG_Actual();
		checkBirthdayDateOfUser();
		configButtons();
		loadListOfExercises();

		// The 'Z' list is read only to decide whether the class tab exists. Any non-empty schedule
		// shows both tab buttons and the class message row.
		listExercises=planoTreino.receberListaExercicios('Z');

		if (listExercises.size()>0){
			linearLayoutTreinoAulas.setVisibility(View.VISIBLE);
			botaoMapaAulas.setVisibility(View.VISIBLE);
			botaoPlanoTreino.setVisibility(View.VISIBLE);
			// With the tab row shown, the list area gets a layout weight of 7.7 instead of 8.4, so
			// it takes a smaller share of the parent's height.
			relativeLayoutSize.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0, 7.7f));
		}
		else{
			botaoMapaAulas.setVisibility(View.GONE);
			botaoPlanoTreino.setVisibility(View.GONE);
			linearLayoutTreinoAulas.setVisibility(View.GONE);
			relativeLayoutSize.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0, 8.4f));
		}

		// Run after the list is built so that the start and finish buttons match whether the shown
		// letter is still in openPlans.
		updateFinalize();

		if (progressDialog!=null && progressDialog.isShowing() && !isFinishing())
				progressDialog.dismiss();

		isTrainningPlanLoading = false;
	}

	@Override
	protected void onDestroy() {
		// Closes a dialog that is still showing so it does not outlive the activity window.
		// Exceptions are swallowed because the window may already be gone.
		try{
			if (progressDialog!=null && progressDialog.isShowing())
				progressDialog.dismiss();
		}
		catch (Exception e){}

		super.onDestroy();
	}

	/**
	 * Sets the click handlers for the two tabs, the plan picker, the start and finish actions and
	 * the colour-code screen. Each tab handler switches which list and panels are visible and then
	 * rebuilds the rows for the letter it sets.
	 */
	private void configButtons(){
		botaoPlanoTreino.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				botaoMapaAulas.setBackgroundResource(R.color.blackColor);
				botaoPlanoTreino.setBackgroundResource(R.color.gymColor);

				imageButtonShowColorCode.setVisibility(View.VISIBLE);
				
				// Recovers the letter from the button text by removing the label and its trailing
				// space and taking the first character. For example, text made of the label plus "
				// B" gives 'B'.
				plano=spinnerPlanoTreino.getText().toString().replace(getString(R.string.training_plan_list_exercicses_label) + " ", "").charAt(0);
				spinnerPlanoTreino.setVisibility(View.VISIBLE);
				
				textViewMensagemAulas.setVisibility(View.INVISIBLE);
				
				expandableListExercisesListView.setVisibility(View.GONE);
				linearLayoutExpandableList.setVisibility(View.GONE);
				listViewExercises.setVisibility(View.VISIBLE);	
				belowPanel.setVisibility(View.VISIBLE);
				
				// Reset to 0 before loadListOfExercises, which increments it again as its first
				// step.
				varStatic=0;
				loadListOfExercises();
			}
		});
		botaoMapaAulas.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				botaoMapaAulas.setBackgroundResource(R.color.gymColor);
				botaoPlanoTreino.setBackgroundResource(R.color.blackColor);
				imageButtonShowColorCode.setVisibility(View.GONE);
				spinnerPlanoTreino.setVisibility(View.INVISIBLE);
				
				textViewMensagemAulas.setVisibility(View.VISIBLE);
				// 'Z' makes loadListOfExercises take its class-schedule branch. The picker button
				// is hidden so the letter cannot be changed while the classes are shown.
				plano='Z';
				expandableListExercisesListView.setVisibility(View.VISIBLE);
				linearLayoutExpandableList.setVisibility(View.VISIBLE);
				listViewExercises.setVisibility(View.GONE);
				belowPanel.setVisibility(View.GONE);
				
				varStatic=0;
				loadListOfExercises();
			}
		});
		spinnerPlanoTreino.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// The plan names are stored as one semicolon-separated preference. For example,
				// "PLANO A;PLANO B" gives two choices, while a missing preference gives a single
				// empty choice.
				ArrayList<String> ArrayTipoPlanorPlanos = new ArrayList<>(Arrays.asList(prefs.getString("listOfPlans", "").split(";")));
				escolherTipoValor(ArrayTipoPlanorPlanos);	
			}
		});

		textviewNovoTreino.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Disabled so that a second start request cannot be sent while one is pending.
				// Both response handlers turn it back on.
				textviewNovoTreino.setEnabled(false);
				startTrainingPlanRequest();
			}
		});

		textviewFinalizarTreino.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled until the preview request answers. getPreview re-enables it in both
				// handlers, whatever the outcome.
				textviewFinalizarTreino.setEnabled(false);
				getPreview();
			}
		});

		imageButtonShowColorCode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With an empty plan there are no counts to show, so the click does nothing.
				if(planoTreino.receberTamanho()==0){
					return ;
				}
				else{
					Intent t = new Intent(getApplicationContext(), VirtualGymPlanosListViewActivity.class);
					String plano=spinnerPlanoTreino.getText().toString();
					char letraPlano;
					// Takes the letter from the last character of the button text. For example,
					// text ending in "B" counts the exercises of plan B for each of the four
					// types.
					letraPlano=plano.charAt(plano.length()-1);
					int q1 = planoTreino.receberExerciciosPorTipo("TreinoFuncional", letraPlano);
					int q2 = planoTreino.receberExerciciosPorTipo("CardioFitness", letraPlano);
					int q3 = planoTreino.receberExerciciosPorTipo("Musculacao", letraPlano);
					int q4 = planoTreino.receberExerciciosPorTipo("Alongamentos", letraPlano);
					t.putExtra("numberExeTreinoFuncional", q1 );
					t.putExtra("numberExeCardioFitness",q2 );
					t.putExtra("numberExeMusculacao",q3 );
					t.putExtra("numberExeAlongamentos",q4 );

					// The colour-code screen is opened with counts only, and the extra "1" is
					// passed along with them.
					t.putExtra("noAction", "1" );

					startActivityForResult(t, 1);
				}
			}
		});
	}

	/**
	 * Posts a JSON body with numSocio, id_planoTreino, plano and numFuncionario to
	 * startTrainningPlan. On a success flag of 1 it reloads the plan so initPlan refreshes the
	 * rows and the start and finish buttons. Any other answer shows the server's message or a
	 * generic error.
	 */
	public void startTrainingPlanRequest() {
		try {
			// ProgressDialog.show can throw when the activity window is not usable. The exception
			// is ignored so that the request is still sent.
			progressDialog = ProgressDialog.show(this, "", getString(R.string.saving_train_data_progress_message));
		} catch (Exception e) {
		}

		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put("numSocio", numSocio);
			jsonParams.put("id_planoTreino", id_planoTreino);
			jsonParams.put("plano", String.valueOf(plano));
			jsonParams.put("numFuncionario", prefs.getString("numFuncionario", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
		SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		// The token is read from preferences on every call, with the literal "accessToken" as its
		// default, and stored on RestClient before the request goes out.
		RestClient.currentToken=prefs.getString("accessToken", "accessToken");
		RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "api.php?method=startTrainningPlan", entity, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int n, Header[] header, byte[] b) {
				String str = "";
				try {
					// UTF-8 is a charset every Java platform must support, so this conversion does
					// not fail in practice. If it did, str would stay "" and the JSON parse below
					// would land in the catch.
					str = new String(b, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				try {
					JSONObject obj = new JSONObject(str);

					// The flag is read as a string and parsed. A missing key or a non-numeric
					// value throws, and the catch below turns that into the generic error message.
					if (Integer.parseInt(obj.getString("successStartTrainningPlan")) == 1) {
						progressDialog.dismiss();

						loadTrainingPlan();
					} else {
						progressDialog.dismiss();
						// Skips the message while the activity is finishing, because a dialog
						// cannot be shown on an activity that is going away.
						if (!isFinishing()) {
							if(obj.has("message"))
								showMessage(obj.getString("message"));
							else
								showMessage(getString(R.string.error_starting_train_data_toast_message));
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					progressDialog.dismiss();
					if (!isFinishing())
						showMessage(getString(R.string.error_starting_train_data_toast_message));
				}

				// Re-enabled whatever the response was, so the user can try again after an error.
				textviewNovoTreino.setEnabled(true);
			}

			@Override
			public void onFailure(int n, Header[] header, byte[] b, Throwable t) {
				progressDialog.dismiss();
				if (!isFinishing())
					showMessage(getString(R.string.error_starting_train_data_toast_message));

				textviewNovoTreino.setEnabled(true);
			}
		});
	}

	/**
	 * Builds a single white "OK" button whose listener closes the custom dialog, then passes the
	 * message to the shared dialog helper. The four lists each get exactly one entry, one per
	 * button property. Any exception is printed and no dialog appears.
	 */
	private void showMessage(String message){
		try {
			final Dialog customDialog = LayoutUtilities.getCustomDialog(this);
			ArrayList<String> buttons = new ArrayList<String>();
			ArrayList<Integer> buttonsBG = new ArrayList<Integer>();
			ArrayList<String> buttonsColor = new ArrayList<String>();
			ArrayList<View.OnClickListener> listeners = new ArrayList<View.OnClickListener>();
			buttons.add("OK");
			buttonsBG.add(R.drawable.dialog_button_white_background);
			buttonsColor.add("#121212");
			listeners.add(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					customDialog.dismiss();
				}
			});
			LayoutUtilities.showMessageDialog(LayoutInflater.from(this), "", message, "#ffffff", buttons, buttonsBG, buttonsColor, listeners);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Maps each exercise description to its evolution descriptions, and each of those to the
	 * recorded values, taken from the finalization preview. It is reused and cleared on each
	 * getPreview call.
	 */
	public HashMap<String, HashMap<String, List<Integer>>> histPreview;
	/**
	 * Text of the preview shown inside the finish confirmation. It must be built before
	 * finalizeTrainingPlanRequest reads it.
	 */
	StringBuilder histPreviewString;

	/**
	 * Fetches the finalization preview for this plan and letter, groups the rows, formats them and
	 * then opens the confirmation dialog. Only a success flag of 1 reaches the dialog; any other
	 * flag, a JSON error or a network failure just re-enables the finish button.
	 */
	public void getPreview(){
		if(histPreview==null)
			histPreview = new HashMap<String, HashMap<String, List<Integer>>>();
		else
			histPreview.clear();

		RequestParams params = new RequestParams();
		params.put("id_planoTreino", id_planoTreino);
		params.put("plano", "" + plano);
		params.put("numSocio", numSocio);
		params.put("numFuncionario", prefs.getString("numFuncionario", ""));
		SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		RestClient.currentToken=prefs.getString("accessToken", "accessToken");

		RestClient.get("api.php?method=getPlanFinalizationPreview", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int n, Header[] header, byte[] b) {
				String str = "";

				try {
					str = new String(b, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				try {
					JSONObject obj = new JSONObject(str);

					if (Integer.valueOf(obj.getInt("successGetPlanFinalizationPreview")) == 1) {
						JSONArray list = obj.getJSONArray("getPlanFinalizationPreview");
						for (int i = 0; i < list.length(); i++) {
							JSONObject jsonobject = list.getJSONObject(i);

							String exercicio = jsonobject.getString("descricaoExercicio");
							String evolucao = jsonobject.getString("descricaoEvolucao");
							Integer valor = jsonobject.getInt("registo");

							// Groups the rows by exercise and then by evolution, keeping the
							// values in response order. For example, the rows (Squat, Load, 40),
							// (Squat, Load, 45) and (Squat, Reps, 12) give {Squat: {Load: [40,
							// 45], Reps: [12]}}.
							if(!histPreview.containsKey(exercicio)){
								histPreview.put(exercicio, new HashMap<String, List<Integer>>());
								histPreview.get(exercicio).put(evolucao, new ArrayList<Integer>());
							}
							else{
								if(!histPreview.get(exercicio).containsKey(evolucao)){
									histPreview.get(exercicio).put(evolucao, new ArrayList<Integer>());
								}
							}
							histPreview.get(exercicio).get(evolucao).add(valor);
						}

						// Formats the preview as one line per exercise with tab-indented
						// "evolution: values" lines. The grouping above gives "Squat", then
						// "\tLoad: 40; 45", then "\tReps: 12". HashMap iteration order decides the
						// order of exercises and evolutions, not the response order.
						histPreviewString = new StringBuilder();
						histPreviewString.append("\n\n");
						for(String text1 : histPreview.keySet()){
							histPreviewString.append(text1).append("\n");
							for(String text2 : histPreview.get(text1).keySet()){
								String text3 = TextUtils.join("; ", histPreview.get(text1).get(text2));
								histPreviewString.append("\t").append(text2).append(": ").append(text3).append("\n");
							}
						}

						// Called only after histPreviewString is complete, because the dialog
						// message is built from it.
						finalizeTrainingPlanRequest();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				textviewFinalizarTreino.setEnabled(true);
			}

			@Override
			public void onFailure(int n, Header[] header, byte[] b, Throwable t) {
				textviewFinalizarTreino.setEnabled(true);
			}
		});
	}

	/**
	 * Shows a yes/no confirmation holding the preview text. When the singleton has finalization
	 * questions, it adds a spinner to choose a question and a text box for its answer. Only "yes"
	 * calls finalizeTrainingPlanRequestAux, and "no" just closes the dialog.
	 */
	public void finalizeTrainingPlanRequest() {
		AlertDialog.Builder alertadd = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
															 .setTitle(R.string.finalize_train_confirm_dialog_title)
															 .setMessage(getString(R.string.finalize_train_confirm_dialog_message) + "\n" + histPreviewString.toString())
																.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dlg, int which) {
		        finalizeTrainingPlanRequestAux();
		    }
		}).setNegativeButton(getString(R.string.no), null);

		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(R.layout.dialog_finalize_plan, null);
		final Spinner spinner = (Spinner) layout.findViewById(R.id.spinner);
		final EditText editText = (EditText) layout.findViewById(R.id.editText);

		if(planoTreino.getEvolucoesFinalizarPlanoTreino().size() > 0)
		{
			ArrayList<String> list = new ArrayList<String>();
			for(EvolucaosPlanoTreino evolucao : planoTreino.getEvolucoesFinalizarPlanoTreino())
			{
				list.add(evolucao.descricaoEvolucao);
			}

			// This local adapter only feeds the spinner and hides the field of the same name
			// inside this block.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, list);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
					// Remembers the chosen question and loads its stored answer into the text box.
					// The TextWatcher below writes edits back into the same question object, so
					// each answer is kept in the singleton while the user switches between
					// questions.
					choosenFinalizeIndex = pos;
					editText.setText(planoTreino.getEvolucoesFinalizarPlanoTreino().get(choosenFinalizeIndex).resposta);
				}
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			editText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					// Writes every edit into the question at choosenFinalizeIndex. Setting the
					// text in onItemSelected also passes through here, which writes the same value
					// back.
					planoTreino.getEvolucoesFinalizarPlanoTreino().get(choosenFinalizeIndex).resposta = s.toString();
				}
			});
		}
		else{
			// With no questions both inputs are hidden, and finalizeTrainingPlanRequestAux then
			// sends an empty answers array.
			spinner.setVisibility(View.GONE);
			editText.setVisibility(View.GONE);
		}

		alertadd.setView(layout);

		AlertDialog dialog = alertadd.create();
		// Showing can throw if the activity window is no longer usable, and the exception is
		// ignored.
		try {
			dialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Index into getEvolucoesFinalizarPlanoTreino for the question being answered. It starts at 0,
	 * which is also what the spinner's first selection sets.
	 */
	public int choosenFinalizeIndex=0;

	/**
	 * Posts the finish request: the plan id, the letter, the filled-in answers and numFuncionario
	 * in the JSON body, and the member number in the query string. A success flag of 1 removes the
	 * letter from openPlans, so isFinalize turns true and "new training" replaces "finish".
	 */
	public void finalizeTrainingPlanRequestAux() {
		try {
			progressDialog = ProgressDialog.show(this, "", getString(R.string.saving_train_data_progress_message));
		} catch (Exception e) {
		}

		StringEntity entity = null;
		JSONObject jsonParams = new JSONObject();
		try {

			jsonParams.put("id_planoTreino", id_planoTreino);
			jsonParams.put("plano", "" + plano);

			JSONArray evolucoesArray = new JSONArray();
			for(EvolucaosPlanoTreino evolucao : planoTreino.getEvolucoesFinalizarPlanoTreino()) {
				// Empty answers are left out, so only the questions the user actually answered are
				// sent.
				if (!evolucao.resposta.equals("")) {
					JSONObject evolucaoObj = new JSONObject();
					evolucaoObj.put("idEvolucoesTreino", evolucao.idEvolucoesTreino);
					evolucaoObj.put("resposta", evolucao.resposta);
					evolucoesArray.put(evolucaoObj);
				}
			}
			jsonParams.put("finalizationParams", evolucoesArray);
			jsonParams.put("numFuncionario", prefs.getString("numFuncionario", ""));
			// The entity is only created when the whole JSON body was built without an exception.
			entity = new StringEntity(jsonParams.toString(), "UTF-8");
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		RestClient.currentToken=prefs.getString("accessToken", "accessToken");
		RestClient.postJson(this, Constants.BASE_URL, "api.php?method=finishTrainingPlanOfClient&fk_numSocio=" + numSocio, entity, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int n, Header[] header, byte[] b) {
				progressDialog.dismiss();
				String str = "";
				try {
					str = new String(b, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				try {
					JSONObject obj = new JSONObject(str);

					// The flag is parsed from a string: 0 shows an error toast and 1 marks the
					// plan finished. Any other value does nothing visible, and a JSON error shows
					// the saving error.
					if (Integer.parseInt(obj.getString("successFinishTrainingPlanOfClient")) == 0) {
						Toast.makeText(getBaseContext(), R.string.finalize_train_error_toast_message, Toast.LENGTH_LONG).show();
					} else if (Integer.parseInt(obj.getString("successFinishTrainingPlanOfClient")) == 1) {

						// Removing the letter changes the shared static list that getOpenPlans
						// also returns to the adapter. Notifying the adapter then lets the rows
						// redraw against the new open state.
						TrainingPlanLoader.openPlans.remove(String.valueOf(plano));
						updateFinalize();
						adapter.notifyDataSetChanged();

						Toast.makeText(VirtualGymListExercisesActivity.this, getString(R.string.finalize_train_success_toast_message1) + " " + plano + " " +
								getString(R.string.finalize_train_success_toast_message2), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					Toast.makeText(getBaseContext(), R.string.error_saving_train_data_toast_message, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(int n, Header[] header, byte[] b, Throwable t) {
				progressDialog.dismiss();
				Toast.makeText(getBaseContext(), R.string.error_saving_train_data_toast_message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Shows the stored plan names as a dialog list. A choice sets the button text and the letter,
	 * switches back to the exercise list, and rebuilds the rows and the start and finish buttons.
	 * Errors while building the dialog are ignored.
	 */
	public void escolherTipoValor(ArrayList<String> ArrayTipoPlanoRPlanos){
		final ArrayList<CharSequence> nomeSpiner=new ArrayList<CharSequence>();
		try {

			for(String s:ArrayTipoPlanoRPlanos){
				nomeSpiner.add(s);
			}

			android.app.AlertDialog.Builder builderPlanoRegisto = new android.app.AlertDialog.Builder(this);
			builderPlanoRegisto.setTitle(R.string.select_train_plan)
					.setItems(nomeSpiner.toArray(new CharSequence[nomeSpiner.size()]),	new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									spinnerPlanoTreino.setText(nomeSpiner.get((which)));

									// The letter is the first character left after removing "PLANO
									// ". For example, "PLANO C" gives 'C', and an entry without
									// that prefix gives its own first character.
									plano=nomeSpiner.get((which)).toString().replace("PLANO ", "").charAt(0);

									expandableListExercisesListView.setVisibility(View.GONE);
									linearLayoutExpandableList.setVisibility(View.GONE);
									listViewExercises.setVisibility(View.VISIBLE);
									belowPanel.setVisibility(View.VISIBLE);

									varStatic=0;
									loadListOfExercises();

									updateFinalize();
								}
							});

			android.app.AlertDialog alertPlanoRegisto = builderPlanoRegisto.create();
			alertPlanoRegisto.show();

		}
		catch (Exception e){
		}

	}
	
	/**
	 * Parses the stored plan end as yyyy-MM-dd and turns the end-date label red once the current
	 * time is after it. A missing or malformed value makes parse throw, so the date stays null and
	 * the colour is left as it was.
	 */
	public void checkDateOfTraning(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date dataFimPlano=null;
		
		
		SharedPreferences prefs=getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		try {	
			dataFimPlano=sdf.parse(prefs.getString("fimPlano", ""));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		if(dataFimPlano!=null && new Date().after(dataFimPlano))
			fimPlanoTextView.setTextColor(Color.RED);
	
	
	}
	
	/**
	 * Shows the stored body-fat percentage and picks a coloured icon from it, using the stored age
	 * and sex. There are five age bands (under 26, under 36, under 46, under 56, and older), and
	 * each band has its own E, G, W and B thresholds per sex in Constants.
	 */
	public void calcularMG_Actual(){
		float valueMGFloat=0;
		boolean colocarAzul=false, colocarVerde=false, colocarAmarelo=false, colocarLaranja=false, colocarVermelho=false;
		int idade=0;
		
		
		
		String valueMG = prefs.getString("massa_gorda","");

		// "---" or the text "null" shows "---" and leaves the icon image unchanged.
		if(valueMG.equalsIgnoreCase("---") || valueMG==null || valueMG.equalsIgnoreCase("null")){
			numIMC.setText("---");
			return;
		}
		
		numIMC.setText("% M.G.: " + valueMG);
		
		valueMGFloat=Float.parseFloat(valueMG);


		
		try{
			// An age that is missing or not a number leaves idade at 0, which falls into the
			// youngest band.
			idade=Integer.parseInt(prefs.getString("idade", ""));
		}catch(Exception e){}
		

		// Only "M" in any case uses the male thresholds, and any other value, including empty,
		// uses the W_ set. Within a band the checks run E, G, W, B, and the first threshold the
		// value does not exceed picks blue, green, yellow or orange. A value above B is red.
		if(prefs.getString("sexo", "").equalsIgnoreCase("M")==true){
			if(idade<26){
				if(valueMGFloat<=Constants.MAX_E_MG_25){
					colocarAzul=true;
				}
				else if(valueMGFloat<=Constants.MAX_G_MG_25){
					colocarVerde=true;
				}
				else if(valueMGFloat<=Constants.MAX_W_MG_25){
					colocarAmarelo=true;
				}
				else if(valueMGFloat<=Constants.MAX_B_MG_25){
					colocarLaranja=true;
				}
				else{
					colocarVermelho=true;
				}
			}
			else if(idade<36){
				if(valueMGFloat<=Constants.MAX_E_MG_35){
					colocarAzul=true;
				}
				else if(valueMGFloat<=Constants.MAX_G_MG_35){
					colocarVerde=true;
				}
				else if(valueMGFloat<=Constants.MAX_W_MG_35){
					colocarAmarelo=true;
				}
				else if(valueMGFloat<=Constants.MAX_B_MG_35){
					colocarLaranja=true;
				}
				else{
					colocarVermelho=true;
				}

			}
			else if(idade<46){
				if(valueMGFloat<=Constants.MAX_E_MG_45){
					colocarAzul=true;
				}
				else if(valueMGFloat<=Constants.MAX_G_MG_45){
					colocarVerde=true;
				}
				else if(valueMGFloat<=Constants.MAX_W_MG_45){
					colocarAmarelo=true;
				}
				else if(valueMGFloat<=Constants.MAX_B_MG_45){
					colocarLaranja=true;
				}
				else{
					colocarVermelho=true;
				}
			

			}
			else if(idade<56){
				if(valueMGFloat<=Constants.MAX_E_MG_55){
					colocarAzul=true;
				}
				else if(valueMGFloat<=Constants.MAX_G_MG_55){
					colocarVerde=true;
				}
				else if(valueMGFloat<=Constants.MAX_W_MG_55){
					colocarAmarelo=true;
				}
				else if(valueMGFloat<=Constants.MAX_B_MG_55){
					colocarLaranja=true;
				}
				else{
					colocarVermelho=true;
				}
			
			}
			else{
				if(valueMGFloat<=Constants.MAX_E_MG_65){
					colocarAzul=true;
				}
				else if(valueMGFloat<=Constants.MAX_G_MG_65){
					colocarVerde=true;
				}
				else if(valueMGFloat<=Constants.MAX_W_MG_65){
					colocarAmarelo=true;
				}
				else if(valueMGFloat<=Constants.MAX_B_MG_65){
					colocarLaranja=true;
				}
				else{
					colocarVermelho=true;
				}
			}
		}
		else{
			if(idade<26){
				if(valueMGFloat<=Constants.W_MAX_E_MG_25){
					colocarAzul=true;
				}
				else if(valueMGFloat<=Constants.W_MAX_G_MG_25){
					colocarVerde=true;
				}
				else if(valueMGFloat<=Constants.W_MAX_W_MG_25){
					colocarAmarelo=true;
				}
				else if(valueMGFloat<=Constants.W_MAX_B_MG_25){
					colocarLaranja=true;
				}
				else{
					colocarVermelho=true;
				}

			}
			else if(idade<36){

				if(valueMGFloat<=Constants.W_MAX_E_MG_35){
					colocarAzul=true;
				}
				else if(valueMGFloat<=Constants.W_MAX_G_MG_35){
					colocarVerde=true;
				}
				else if(valueMGFloat<=Constants.W_MAX_W_MG_35){
					colocarAmarelo=true;
				}
				else if(valueMGFloat<=Constants.W_MAX_B_MG_35){
					colocarLaranja=true;
				}
				else{
					colocarVermelho=true;
				}
			

			}
			else if(idade<46){

				if(valueMGFloat<=Constants.W_MAX_E_MG_45){
					colocarAzul=true;
				}
				else if(valueMGFloat<=Constants.W_MAX_G_MG_45){
					colocarVerde=true;
				}
				else if(valueMGFloat<=Constants.W_MAX_W_MG_45){
					colocarAmarelo=true;
				}
				else if(valueMGFloat<=Constants.W_MAX_B_MG_45){
					colocarLaranja=true;
				}
				else{
					colocarVermelho=true;
				}
			
			}
			else if(idade<56){

				if(valueMGFloat<=Constants.W_MAX_E_MG_55){
					colocarAzul=true;
				}
				else if(valueMGFloat<=Constants.W_MAX_G_MG_55){
					colocarVerde=true;
				}
				else if(valueMGFloat<=Constants.W_MAX_W_MG_55){
					colocarAmarelo=true;
				}
				else if(valueMGFloat<=Constants.W_MAX_B_MG_55){
					colocarLaranja=true;
				}
				else{
					colocarVermelho=true;
				}
			
			}
			else{

				if(valueMGFloat<=Constants.W_MAX_E_MG_65){
					colocarAzul=true;
				}
				else if(valueMGFloat<=Constants.W_MAX_G_MG_65){
					colocarVerde=true;
				}
				else if(valueMGFloat<=Constants.W_MAX_W_MG_65){
					colocarAmarelo=true;
				}
				else if(valueMGFloat<=Constants.W_MAX_B_MG_65){
					colocarLaranja=true;
				}
				else{
					colocarVermelho=true;
				}
			}
			
		}
		
		// Exactly one flag is set by the cascade above, so this chain picks a single icon.
		if(colocarAzul)
			iconIMCImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
		else if(colocarVerde)
			iconIMCImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
		else if(colocarAmarelo)
			iconIMCImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
		else if(colocarLaranja)
			iconIMCImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
		else
			iconIMCImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
	}
	
	/**
	 * Compares today's day and month (dd-MM) with the start of the stored birth date. On a match
	 * it shows the birthday background and a congratulations dialog. Any exception, for example a
	 * non-numeric part, clears the background.
	 */
	public void checkBirthdayDateOfUser(){

		try {
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM");
			String birthdayDate = null;

			String todayDayMonth = sdf.format(new Date());


			birthdayDate = prefs.getString("dataDeNascimento", "-");
			String split[] = new String[2];
			String split1[] = new String[2];

			// The stored birth date is split on '-', and parts 0 and 1 are compared as day and
			// month. So it must be in day-month order, for example dd-MM-yyyy, while a value
			// without '-' never matches.
			if (todayDayMonth.contains("-") && birthdayDate.contains("-")) {
				split = todayDayMonth.split("-");
				split1 = birthdayDate.split("-");
			} else {
				linearLayoutBirthday.setBackgroundResource(0);
			}

			if (todayDayMonth.contains("-") && birthdayDate.contains("-")) {
				// Cleared first so that a banner from an earlier load disappears when today is not
				// the birthday.
				linearLayoutBirthday.setBackgroundResource(0);

				if (Integer.parseInt(split[1]) == Integer.parseInt(split1[1]) && Integer.parseInt(split[0]) == Integer.parseInt(split1[0])) {

					linearLayoutBirthday.setBackgroundResource(R.drawable.background_parabens);
					try {
						showAlertDialogMessage(getString(R.string.congrats), getString(R.string.congrats_message1) + "\n\nActiveClub" + getString(R.string.congrats_message2));

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				linearLayoutBirthday.setBackgroundResource(0);
			}

		} catch (Exception e) {
			linearLayoutBirthday.setBackgroundResource(0);
		}
	}
	
	/**
	 * Weekday headers and the classes under each header, built in the 'Z' branch of
	 * loadListOfExercises and handed to the expandable adapter.
	 */
	HashMap<String, List<ListViewItemClasses>> listDataChild;
	List<String> listDataHeader;
	
	/**
	 * Builds the rows for the current letter. For 'Z' it groups the classes by weekday into the
	 * expandable list. Otherwise it turns each exercise into a ListViewItem with label and value
	 * pairs and left and right text columns. In both cases it then updates the shared list adapter
	 * and the finished counter.
	 */
	private void loadListOfExercises()
	{	
		varStatic++;
		
		items = new ArrayList<ListViewItem>();
		
		listExercises=planoTreino.receberListaExercicios(plano);
		
		listDataHeader=new ArrayList<String>();
		listDataChild=new HashMap<String, List<ListViewItemClasses>>();
		
		List<ListViewItemClasses> listDataChild1 = new ArrayList<ListViewItemClasses>();
		List<ListViewItemClasses> listDataChild2 = new ArrayList<ListViewItemClasses>();
		List<ListViewItemClasses> listDataChild3 = new ArrayList<ListViewItemClasses>();
		List<ListViewItemClasses> listDataChild4 = new ArrayList<ListViewItemClasses>();
		List<ListViewItemClasses> listDataChild5 = new ArrayList<ListViewItemClasses>();
		List<ListViewItemClasses> listDataChild6 = new ArrayList<ListViewItemClasses>();
		List<ListViewItemClasses> listDataChild7 = new ArrayList<ListViewItemClasses>();

		// Plan 'Z' holds the group classes, shown grouped by weekday
		if(plano == 'Z'){
			for(int i=0; i<listExercises.size();i++){

				// The cast relies on the 'Z' list holding only AulasGrupo entries, and any other
				// type throws ClassCastException.
				AulasGrupo aula=(AulasGrupo)listExercises.get(i);
				boolean jaExiste=false;

				// A diaSemana from 0 to 6 maps to WEEK_DAYS keys 1 to 7, and other values are
				// skipped. A header is added the first time its day appears, so headers follow the
				// list order. For example, days 2, 0, 2 give headers for keys 3 and 1, and key 3
				// gets two classes.
				if(Integer.parseInt(aula.getdiaSemana())==0){

					for(String s: listDataHeader){
						if(s.equals(ConstantsNew.WEEK_DAYS.get(1)))
							jaExiste=true;;
					}
					if(!jaExiste){
						listDataHeader.add(ConstantsNew.WEEK_DAYS.get(1));
					}

					listDataChild1.add(new ListViewItemClasses(aula.getdiaSemana(),aula.getHora(),aula.getNome(),aula.getDuracao(),aula.getGastoCalorico(),aula.getLocalAtividade(),aula.getNickname(),aula.getNumFuncionario(),aula.getFigura(), aula.getDescricaoBreve(),aula.getCode(),aula.getLotacaoTotal(),aula.getObservacoes()));
					// Puts the same list object under the same key on every class of that day, so
					// the map always points at the growing list.
					listDataChild.put(ConstantsNew.WEEK_DAYS.get(1), listDataChild1);
				}
				else if(Integer.parseInt(aula.getdiaSemana())==1){
					for(String s: listDataHeader){
						if(s.equals(ConstantsNew.WEEK_DAYS.get(2)))
							jaExiste=true;;
					}
					if(!jaExiste){
						listDataHeader.add(ConstantsNew.WEEK_DAYS.get(2));
					}

					listDataChild2.add(new ListViewItemClasses(aula.getdiaSemana(),aula.getHora(),aula.getNome(),aula.getDuracao(),aula.getGastoCalorico(),aula.getLocalAtividade(),aula.getNickname(),aula.getNumFuncionario(),aula.getFigura(), aula.getDescricaoBreve(),aula.getCode(),aula.getLotacaoTotal(),aula.getObservacoes()));
					listDataChild.put(ConstantsNew.WEEK_DAYS.get(2), listDataChild2);
				}
				else if(Integer.parseInt(aula.getdiaSemana())==2){
					for(String s: listDataHeader){
						if(s.equals(ConstantsNew.WEEK_DAYS.get(3)))
							jaExiste=true;;
					}
					if(!jaExiste){

						listDataHeader.add(ConstantsNew.WEEK_DAYS.get(3));
					}	
					listDataChild3.add(new ListViewItemClasses(aula.getdiaSemana(),aula.getHora(),aula.getNome(),aula.getDuracao(),aula.getGastoCalorico(),aula.getLocalAtividade(),aula.getNickname(),aula.getNumFuncionario(),aula.getFigura(), aula.getDescricaoBreve(),aula.getCode(),aula.getLotacaoTotal(),aula.getObservacoes()));
					listDataChild.put(ConstantsNew.WEEK_DAYS.get(3), listDataChild3);
				}
				else if(Integer.parseInt(aula.getdiaSemana())==3){
					for(String s: listDataHeader){
						if(s.equals(ConstantsNew.WEEK_DAYS.get(4)))
							jaExiste=true;;
					}
					if(!jaExiste){
						listDataHeader.add(ConstantsNew.WEEK_DAYS.get(4));
					}
					listDataChild4.add(new ListViewItemClasses(aula.getdiaSemana(),aula.getHora(),aula.getNome(),aula.getDuracao(),aula.getGastoCalorico(),aula.getLocalAtividade(),aula.getNickname(),aula.getNumFuncionario(),aula.getFigura(), aula.getDescricaoBreve(),aula.getCode(),aula.getLotacaoTotal(),aula.getObservacoes()));
					listDataChild.put(ConstantsNew.WEEK_DAYS.get(4), listDataChild4);
				}
				else if(Integer.parseInt(aula.getdiaSemana())==4){
					for(String s: listDataHeader){
						if(s.equals(ConstantsNew.WEEK_DAYS.get(5)))
							jaExiste=true;;
					}
					if(!jaExiste){
						listDataHeader.add(ConstantsNew.WEEK_DAYS.get(5));
					}
					listDataChild5.add(new ListViewItemClasses(aula.getdiaSemana(),aula.getHora(),aula.getNome(),aula.getDuracao(),aula.getGastoCalorico(),aula.getLocalAtividade(),aula.getNickname(),aula.getNumFuncionario(),aula.getFigura(), aula.getDescricaoBreve(),aula.getCode(),aula.getLotacaoTotal(),aula.getObservacoes()));
					listDataChild.put(ConstantsNew.WEEK_DAYS.get(5), listDataChild5);
				}
				else if(Integer.parseInt(aula.getdiaSemana())==5){
					for(String s: listDataHeader){
						if(s.equals(ConstantsNew.WEEK_DAYS.get(6)))
							jaExiste=true;
					}
					if(!jaExiste){
						listDataHeader.add(ConstantsNew.WEEK_DAYS.get(6));
					}
					listDataChild6.add(new ListViewItemClasses(aula.getdiaSemana(),aula.getHora(),aula.getNome(),aula.getDuracao(),aula.getGastoCalorico(),aula.getLocalAtividade(),aula.getNickname(),aula.getNumFuncionario(),aula.getFigura(), aula.getDescricaoBreve(),aula.getCode(),aula.getLotacaoTotal(),aula.getObservacoes()));
					listDataChild.put(ConstantsNew.WEEK_DAYS.get(6), listDataChild6);
				}
				else if(Integer.parseInt(aula.getdiaSemana())==6){
					for(String s: listDataHeader){
						if(s.equals(ConstantsNew.WEEK_DAYS.get(7)))
							jaExiste=true;;
					}
					if(!jaExiste){
						listDataHeader.add(ConstantsNew.WEEK_DAYS.get(7));
					}
					listDataChild7.add(new ListViewItemClasses(aula.getdiaSemana(),aula.getHora(),aula.getNome(),aula.getDuracao(),aula.getGastoCalorico(),aula.getLocalAtividade(),aula.getNickname(),aula.getNumFuncionario(),aula.getFigura(), aula.getDescricaoBreve(),aula.getCode(),aula.getLotacaoTotal(),aula.getObservacoes()));
					listDataChild.put(ConstantsNew.WEEK_DAYS.get(7), listDataChild7);
				}


			}

			listAdapter = new CustomExpandableListViewTrainingClassesAdapter(this, listDataHeader, listDataChild);
			expandableListExercisesListView.setAdapter(listAdapter);

			// Expands every weekday group so that all classes are visible without tapping.
			int count = listAdapter.getGroupCount();
			for (int j = 0; j < count; j++)
				expandableListExercisesListView.expandGroup(j);
		}
		else {
			// The label strings are read once, outside the loop, and shared by all rows.
			final String labelSeries = getString(R.string.edit_train_plan_60);
			final String labelCarga = getString(R.string.edit_train_plan_62);
			final String labelTempo = getString(R.string.edit_train_plan_56);
			final String labelRepeticoes = getString(R.string.edit_train_plan_61);
			final String labelIntervalo = getString(R.string.edit_train_plan_63);
			final String labelVelocidade = getString(R.string.edit_train_plan_65);
			final String labelInclinacao = getString(R.string.edit_train_plan_67);
			final String labelFct = getString(R.string.edit_train_plan_68);

			String exerciseName;

			for (int i = 0; i < listExercises.size(); i++) {

				SubPlanoTreino exercise = listExercises.get(i);
				exerciseName = exercise.getNome();
				String campoLeft = "";
				String campoRight = "";
				String camposLayOut = "";
				String regCarga = "";
				String regRepeticoesTF = "";
				String regDistanciaC = "";
				String regCaloriasC = "";
				String regFrequenciaCardiacaC = "";
				String regCargaRMM = "";
				String[][] labels = null;

				// Prescription values from the plan take precedence and become "parameter: " and
				// value pairs. For example, two values give a 2×2 labels array. Only when there
				// are none are the fixed fields of the exercise's type used.
				if (exercise.getPrescriptionValues().size() > 0) {
					labels = new String[exercise.getPrescriptionValues().size()][2];
					int counter = 0;
					for (SubPlanoTreino.PrescriptionValue p : exercise.getPrescriptionValues()) {
						labels[counter][0] = p.parametro + ": ";
						labels[counter][1] = p.valorPrescrito;
						counter++;
					}
				} else {
					// The type is chosen by the runtime class's simple name. An exercise of any
					// other class gets null labels and empty text columns.
					if (exercise.getClass().getSimpleName().equalsIgnoreCase("TreinoFuncional")) {
						TreinoFuncional treino = (TreinoFuncional) exercise;

						// The left and right strings are the two text columns of the row. The
						// labels array holds the same values as pairs, in display order.
						campoLeft += labelSeries + treino.getSeries() + "\n";
						campoLeft += labelCarga + treino.getCarga() + "\n";
						campoLeft += labelTempo + treino.getTempo();

						campoRight += labelRepeticoes + treino.getRepeticoes() + "\n";
						campoRight += labelIntervalo + treino.getIntervalo();

						labels = new String[5][2];

						labels[0][0] = labelSeries;
						labels[0][1] = treino.getSeries();
						labels[1][0] = labelRepeticoes;
						labels[1][1] = treino.getRepeticoes();
						labels[2][0] = labelCarga;
						labels[2][1] = treino.getCarga();
						labels[3][0] = labelIntervalo;
						labels[3][1] = treino.getIntervalo();
						labels[4][0] = labelTempo;
						labels[4][1] = treino.getTempo();

						regCarga = treino.getRegCarga();
						regRepeticoesTF = treino.getRegRepeticoes();
					}

					if (exercise.getClass().getSimpleName().equalsIgnoreCase("CardioFitness")) {
						CardioFitness treino = (CardioFitness) exercise;

						campoLeft += labelVelocidade + treino.getVelocidade() + "\n";
						campoLeft += labelInclinacao + treino.getInclinacaoNivel();

						campoRight += labelTempo + treino.getTempo() + "\n";
						campoRight += labelFct + treino.getFCT();

						labels = new String[4][2];
						labels[0][0] = labelVelocidade;
						labels[0][1] = treino.getVelocidade();
						labels[1][0] = labelTempo;
						labels[1][1] = treino.getTempo();
						labels[2][0] = labelInclinacao;
						labels[2][1] = treino.getInclinacaoNivel();
						labels[3][0] = labelFct;
						labels[3][1] = treino.getFCT();

						regDistanciaC = treino.getRegDistancia();
						regFrequenciaCardiacaC = treino.getRegFrequenciaCardiaca();
						regCaloriasC = treino.getRegCalorias();
					}

					if (exercise.getClass().getSimpleName().equalsIgnoreCase("Musculacao")) {
						Musculacao treino = (Musculacao) exercise;

						// The machine line is only filled when the machine number is not "0", and
						// otherwise it stays "".
						if (!treino.getNumeroMaquina().equals("0"))
							camposLayOut = String.format(getString(R.string.edit_train_plan_73), treino.getNumeroMaquina());

						campoLeft += labelSeries + treino.getSeries() + "\n";
						campoLeft += labelCarga + treino.getCarga();

						campoRight += labelRepeticoes + treino.getRepeticoes() + "\n";
						campoRight += labelIntervalo + treino.getIntervalo();

						labels = new String[4][2];
						labels[0][0] = labelSeries;
						labels[0][1] = treino.getSeries();
						labels[1][0] = labelRepeticoes;
						labels[1][1] = treino.getRepeticoes();
						labels[2][0] = labelCarga;
						labels[2][1] = treino.getCarga();
						labels[3][0] = labelIntervalo;
						labels[3][1] = treino.getIntervalo();

						regCarga = treino.getRegCarga();
						regCargaRMM = treino.getRegCargaRM();

					}

					if (exercise.getClass().getSimpleName().equalsIgnoreCase("Alongamentos")) {
						Alongamentos treino = (Alongamentos) exercise;

						campoLeft += labelSeries + treino.getSeries();

						campoRight += labelTempo + treino.getTempo();

						labels = new String[2][2];
						labels[0][0] = labelSeries;
						labels[0][1] = treino.getSeries();
						labels[1][0] = labelTempo;
						labels[1][1] = treino.getTempo();
					}
				}

				String observacoes = "";
				// "-" is treated like empty, so no observation text is shown for it.
				if (!exercise.getObservacoes().isEmpty() && !exercise.getObservacoes().equalsIgnoreCase("-"))
					observacoes += exercise.getObservacoes();


				// The recorded-value fields a type does not set stay "", for example the cardio
				// fields on a Musculacao row. Labels, video, finished state and the source
				// exercise are set after construction.
				ListViewItem obj = new ListViewItem(exercise.getImageExercise(), exerciseName, camposLayOut, campoLeft, campoRight,
						observacoes, exercise.getSequencia(), exercise.getClass().getSimpleName(), exercise.getPlano(), regCarga, regRepeticoesTF, regCargaRMM, regDistanciaC, regCaloriasC, regFrequenciaCardiacaC,exercise.getLastRecord());
				obj.labels = labels;
				obj.videoLink = exercise.getVideo();
				obj.finalizado = exercise.getFinalizado();
				obj.datafinalizado = exercise.getDatafinalizado();
				obj.subPlanoTreino = exercise;
				items.add(obj);


				// items is rebuilt fresh in this call and gets one entry per exercise, so index i
				// is the row just added.
				if (exercise.getImageExercise() == null)
					items.get(i).image = null;
			}
		}

		// The adapter is created once and then reused. Later calls swap its data and notify it so
		// that the ListView keeps the same adapter.
		if (adapter == null) {
			adapter = new CustomListViewExercisesAdapter(this, items, id_planoTreino, Integer.parseInt(numSocio));
			listViewExercises.setAdapter(adapter);
		}
		else
		{
			adapter.changeDataSet(this, items, id_planoTreino, Integer.parseInt(numSocio));
			adapter.notifyDataSetChanged();
		}

		// Counted after the rows are in place, so the "finished" label matches the list just
		// built.
		updateFinalizados();

		listViewExercises.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// Opens the exercise screen only when the row's closed overlay is hidden and no
				// load is in progress. The sequence and type are read back from the row's own text
				// views and passed with the member, letter and plan id.
				if(v.findViewById(R.id.itemRelativeLayoutExercisesClosed).getVisibility() != View.VISIBLE && !isTrainningPlanLoading){

					String s1 = ((TextView)v.findViewById(R.id.itemTextViewSequence)).getText().toString();
					String s2 = ((TextView)v.findViewById(R.id.itemTextViewTypePlan)).getText().toString();

					Intent t = new Intent(getApplicationContext(), VirtualGymMainActivity.class);
					t.putExtra("numSocio", numSocio);
					t.putExtra("resultTypePlan", s2);
					t.putExtra("resultFromExercises", s1);
					t.putExtra("resultPlan", plano);
					t.putExtra("id_planoTreino", id_planoTreino);
					// Uses REQUEST_CODE_TRAINING_PLAN so that a result reporting changed values
					// reloads the plan.
					startActivityForResult(t, ConstantsNew.REQUEST_CODE_TRAINING_PLAN);
				}
			}
		});
	}

	int nFinalizados = 0;
	int nTotal = 0;
	@Override
	public void updateFinalizados(){
		nFinalizados = 0;
		nTotal = 0;
		for(ListViewItem li : items){
			if (li.finalizado) {
				nFinalizados++;
			}
			nTotal++;
		}
		exerciciosFinalizadosTextView.setText(getString(R.string.exercises_finalized_text_view_label) + nFinalizados + "/" + nTotal);
	}

	/**
	 * Shows "new training" when the current letter is closed, and "finish training" when it is
	 * still open. Exactly one of the two is visible.
	 */
	public void updateFinalize(){
		if(isFinalize()){
			textviewNovoTreino.setVisibility(View.VISIBLE);
			textviewFinalizarTreino.setVisibility(View.GONE);
		}
		else{
			textviewNovoTreino.setVisibility(View.GONE);
			textviewFinalizarTreino.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True when the current letter is not in the shared openPlans list, that is, when this plan is
	 * not open.
	 */
	public boolean isFinalize(){
		return !TrainingPlanLoader.openPlans.contains(String.valueOf(plano));
	}

	
	
	/**
	 * Opens the data-entry screen for one row, passing the name, plan id, category, member,
	 * letter, sequence and, when it is found by name, the exercise id. Only the TreinoFuncional,
	 * CardioFitness and Musculacao types open it; any other type returns without doing anything.
	 */
	@Override
	public void registTrainingData(ListViewItem result) {
		Intent t = new Intent(getApplicationContext(), VirtualGymInsertDataActivity.class);
		t.putExtra("nomeExercicio", result.title);
		t.putExtra("id_planoTreino", id_planoTreino);
		t.putExtra("exerciseMainCategory", result.subPlanoTreino.exerciseMainCategory);
		String idExercicio=planoTreino.receberIdExerciciosPorNome(result.title);
		if(idExercicio!=null)	
			t.putExtra("idExercicio", idExercicio);
		t.putExtra("numSocio", numSocio);

		switch(result.typePlan){
			case "TreinoFuncional":
				t.putExtra("tipoPlanoTreino", "TREINO FUNCIONAL");
				break;
			case "CardioFitness":
				t.putExtra("tipoPlanoTreino", "CARDIO FITNESS");
				break;
			case "Musculacao":
				t.putExtra("tipoPlanoTreino", "MUSCULAÇÃO");
				break;
			default:
				return;
		}

		final char tempPlano = result.plano;
		final String sequence = result.sequence;
		
		t.putExtra("plano", tempPlano);
		t.putExtra("sequence", sequence);
		
		startActivityForResult(t, ConstantsNew.REQUEST_CODE_TRAINING_PLAN);
	}

	/**
	 * A plain alert with the given title and message, whose "Ok" button only closes it.
	 */
	@Override
	public void showAlertDialogMessage(String Title, String msg){
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

		builder.setTitle(Title);
		builder.setMessage(msg);

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.create().show();
	}

	/**
	 * Returns the shared static list itself, not a copy, so the adapter and this activity see the
	 * same open letters.
	 */
	@Override
	public ArrayList<String> getOpenPlans() {
		return TrainingPlanLoader.openPlans;
	}

	/**
	 * Model of one exercise row. The constructor sets the display and record fields, and
	 * loadListOfExercises then sets labels, videoLink, finalizado, datafinalizado and
	 * subPlanoTreino directly.
	 */
	public static class ListViewItem {
        public String title;
        public Bitmap image;
        /**
         * Formatted machine text, or "" when the exercise has no machine or is not a Musculacao.
         */
        public String maquina;
        public String camposLeft;
        public String camposRight;
        public String observacoes;
        public String sequence;
        public String typePlan;
	    public char plano;
        public String videoLink;
		public Boolean finalizado;
		public Date datafinalizado;
        public SubPlanoTreino subPlanoTreino;
        /**
         * Label and value pairs in display order: [i][0] is the label and [i][1] the value. It is
         * null for an exercise type that has no mapping.
         */
        public String[][] labels;
        public String regCarga;
        public String regRepeticoesTF;
        public String regDistanciaC;
        public String regCaloriasC;
        public String regFrequenciaCardiacaC;
        public String regCargaRMM;

		public ArrayList<SubPlanoTreino.Record> lastRecord;

        public ListViewItem(Bitmap image, String title, String maquina, String camposLeft, String camposRight,
							String observacoes, String sequence, String typePlan,
							char plano, String regCarga, String regRepeticoesTF, String regCargaRMM, String regDistanciaC, String regCaloriasC, String regFrequenciaCardiacaC,
							ArrayList<SubPlanoTreino.Record> lastRecord) {
            super();
            this.image = image;
            this.title = title;
            this.maquina = maquina;
            this.camposLeft = camposLeft;
            this.camposRight = camposRight;
            this.observacoes = observacoes;
            this.sequence = sequence;
            this.typePlan = typePlan;
			this.plano = plano;
            this.regCarga = regCarga;
            this.regRepeticoesTF = regRepeticoesTF;
            this.regDistanciaC = regDistanciaC;
            this.regCaloriasC = regCaloriasC;
            this.regFrequenciaCardiacaC = regFrequenciaCardiacaC;
            this.regCargaRMM = regCargaRMM;

			this.lastRecord = lastRecord;
        }
    }
	
	/**
	 * Model of one group class in the weekday schedule. Fields without public are only reachable
	 * from this package.
	 */
	public static class ListViewItemClasses {
        String diaSemana;
        public String hora;
        public String descricaoAula;
		public String duracao;
		String gastoCalorico;
		public String localAtividade;
		public String nickname;
		public String numFuncionario;
		String nome_imagem;
		String descricao_breve;
		public String code;
		String lotacaoTotal;
		public String videoLink;
		public String observacoes;

        /**
         * Arguments are positional, and nome_imagem comes before descricao_breve. The call sites
         * pass the class's figure there and the short description after it.
         */
        ListViewItemClasses(String diaSemana, String hora, String descricaoAula, String duracao, String gastoCalorico, String localAtividade, String nickname, String numFuncionario, String nome_imagem,String descricao_breve, String code, String lotacaoTotal, String observacoes) {
            super();
            this.diaSemana=diaSemana;
            this.hora=hora;
            this.descricaoAula=descricaoAula;
    		this.duracao=duracao;
    		this.gastoCalorico=gastoCalorico;
    		this.localAtividade=localAtividade;
    		this.nickname=nickname;
    		this.numFuncionario=numFuncionario;
    		this.descricao_breve=descricao_breve;
    		this.code=code;
    		this.lotacaoTotal=lotacaoTotal;
    		this.nome_imagem=nome_imagem;
			this.observacoes=observacoes;

        }
    }
}
