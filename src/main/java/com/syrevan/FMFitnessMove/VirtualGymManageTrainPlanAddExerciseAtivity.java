/*
 * Lets the user pick exercises, training sets or group classes and hands the checked ones back to
 * the caller as the "addedExercises" extra with result EXERCISE_SUCCESS. onCreate reads the launch
 * extras and then calls setLayout, which builds the type selector and opens the first type.
 * goToType either shows a list already held in TrainingPlanConfigSingleton or fetches it; the
 * response parsers fill the singleton's allExercises and hierarchy maps under
 * currentIdMainCategory and then call setAdapter. setAdapter narrows that list by the group filter
 * and the search text and binds it to the RecyclerView. Selection is stored in each item's add
 * flag inside the shared singleton, so it survives switching types until save.
 */
package com.syrevan.FMFitnessMove;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.FMFitnessMove.library.Constants;
import com.syrevan.FMFitnessMove.library.ConstantsNew;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.DinamicFilterDialog;
import com.syrevan.FMFitnessMove.library.Filtro;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.TipoFiltros;
import com.syrevan.FMFitnessMove.library.TrainingPlanConfigSingleton;
import com.syrevan.FMFitnessMove.library.TrainingPlanConfigSingleton.Item;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most of the state here is keyed by currentIdMainCategory. Every fetch, parser, filter and
 * renderer reads it, so it must be set before any of them runs.
 */
public class VirtualGymManageTrainPlanAddExerciseAtivity extends CustomAppCompatActivity{
	Button buttonEditar, buttonGuardar;
	Button buttonSelectType;
	ArrayList<String> trainingMainCategoriesDescs;
	RecyclerView listViewContent;
	ProgressDialog progressDialog;
	RelativeLayout relativeLayoutSearch;
	ImageView imageViewCancelSearch;
	LinearLayout linearLayoutFooter;

	/**
	 * Comes from the launch extras. Together with a fixed idMainCategory, it makes checking one
	 * exercise uncheck every other one in that category.
	 */
	boolean singleSelection = false;
	/**
	 * hideSets and hideGC drop the sets and group classes entries from the selector and from the
	 * saved result. openGC and openSet choose which of those entries opens first.
	 */
	boolean hideSets = false;
	boolean hideGC = false;
	boolean openGC = false;
	boolean openSet = false;
	/**
	 * -1 offers every main category. Any other value limits the selector to that category plus its
	 * equivalence groups.
	 */
	int idMainCategory = -1;
	/**
	 * When this is not -1, the equivalence groups whose filhos contain this exercise id are added
	 * to the selector.
	 */
	int fk_idExercicios = -1;
	/**
	 * Notes returned by the values screen. When non-null, they are copied onto every item of the
	 * saved categories.
	 */
	String observacoes;
	TrainingPlanConfigSingleton trainingPlanConfigSingleton;
	/**
	 * Key into the singleton caches for the list on screen: a main category id, the negated id of
	 * an equivalence group, 1000000 for sets or 2000000 for group classes.
	 */
	int currentIdMainCategory = -1;
	/**
	 * setAdapter uppercases this and splits it on spaces; an empty value means no text filtering.
	 */
	String searchTerm = "";

	/**
	 * Positions of the group classes and sets entries in trainingMainCategoriesDescs. Each stays 0
	 * when its entry is hidden.
	 */
	int setIndex = 0;
	int gcIndex = 0;
	/**
	 * Equivalence groups are listed after the fixed category, so selector position p (p of 1 or
	 * more) maps to eqAux.get(p-1).
	 */
	ArrayList<TrainingPlanConfigSingleton.Item> eqAux;

	/**
	 * Gym names, read once from preferences. Each name is also the preferences key that holds that
	 * gym's id.
	 */
	String[] gyms;

	// All possible filters within search
	private ArrayList<TipoFiltros> allFilters;
	/**
	 * Maps a filter key ("grupos" or "ginasios") to the selected state of each option id.
	 * setAdapter reads the "grupos" map.
	 */
	private HashMap<String, HashMap<Integer, Boolean>> dynamicFilter;
	/**
	 * Maps a filter key to the options DinamicFilterDialog shows, in display order.
	 */
	private HashMap<String, List<Filtro>> dynamicFilterKeys;
	private HashMap<String, Boolean> dynamicSelectAll;
	/**
	 * Position in gyms of the gym whose classes are requested. It changes only through the gym
	 * filter.
	 */
	int indexGym = 0; // store index of user gym

	/**
	 * Creates the progress dialog and hides it at once, so the fetch methods can reuse it with
	 * show(). Then it looks up the views the rest of the activity uses.
	 */
	private void importarAssets(){
		progressDialog = ProgressDialog.show(this, this.getString(R.string.VirtualGymTrainingDataActivity_1), this.getString(R.string.VirtualGymTrainingDataActivity_2));
		progressDialog.dismiss();

		buttonSelectType = (Button)findViewById(R.id.buttonSelectType);
		// Puts a 15 dp down arrow on the right side of the selector button.
		LayoutUtilities.setRightDrawable(getApplicationContext(), buttonSelectType, R.drawable.down_arrow, LayoutUtilities.dp2px(getApplicationContext(), 15));

		listViewContent = findViewById(R.id.listViewContent);

		buttonEditar = findViewById(R.id.buttonEditar);
		buttonGuardar = findViewById(R.id.buttonGuardar);
		relativeLayoutSearch = findViewById(R.id.relativeLayoutSearch);
		imageViewCancelSearch = findViewById(R.id.imageViewCancelSearch);
		linearLayoutFooter = findViewById(R.id.linearLayoutFooter);
	}

	/**
	 * Holds the views of one add_exercise_row and is used by both adapters. The info line is set
	 * to italic once here rather than on every bind.
	 */
	class ViewHolder extends RecyclerView.ViewHolder {
		ImageView itemImageViewExercise;
		TextView textViewNome;
		TextView textViewInfo;
		CheckBox checkboxAdd;

		public ViewHolder(View convertView){
			super(convertView);

			itemImageViewExercise = convertView.findViewById(R.id.itemImageViewExercise);
			textViewNome = convertView.findViewById(R.id.textViewNome);
			textViewInfo = convertView.findViewById(R.id.textViewInfo);
			textViewInfo.setTypeface(null, Typeface.ITALIC);
			checkboxAdd = convertView.findViewById(R.id.checkboxAdd); 
		}
	}

	/**
	 * RecyclerView adapter over the already filtered list that setAdapter builds. Checking a row
	 * writes straight to the item's add flag in the shared cache.
	 */
	class CustomAdapter extends RecyclerView.Adapter<ViewHolder>{
		// List of items shown
		private ArrayList<TrainingPlanConfigSingleton.Item> items;

		// Pass in the item list into the constructor
		public CustomAdapter(ArrayList<TrainingPlanConfigSingleton.Item> items) {
			this.items = items;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Inflate the custom layout
			Context context = parent.getContext();
			LayoutInflater inflater = LayoutInflater.from(context);
			// Passing attachToRoot false lets the RecyclerView attach the row itself.
			View rowView = inflater.inflate(R.layout.add_exercise_row, parent, false);

			// Return a new holder instance
			ViewHolder viewHolder = new ViewHolder(rowView);
			return viewHolder;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			// Get the data model based on position
			final TrainingPlanConfigSingleton.Item item = items.get(position);
			// A recycled holder still carries the listener of its previous item, so it is removed
			// before setChecked below. Otherwise restoring the check state would change the old
			// item's add flag.
			holder.checkboxAdd.setOnCheckedChangeListener(null);
			// Items with no s3Filepath load the bare base URL.
			String imageUrl = ConstantsNew.IMAGE_EXERCISES_URL;
			if(item.otherParams.containsKey("s3Filepath")){
				imageUrl = imageUrl + item.otherParams.get("s3Filepath");
			}

			// Main categories 2, 3 and 4 each have their own placeholder. Any other value,
			// including 0, uses the default one.
			int backupDrawable = R.drawable.no_funcional;
			if(item.idMainCategory == 2){
				backupDrawable = R.drawable.no_cardio;
			}else if(item.idMainCategory == 3){
				backupDrawable = R.drawable.no_musculacao;
			}else if(item.idMainCategory == 4){
				backupDrawable = R.drawable.no_alongamento;
			}

			// Picasso skips the memory cache and scales the image to 50 dp square. Any exception
			// while starting the load is ignored, so the row still binds.
			try {
				Picasso.get().load(imageUrl).
						error(backupDrawable)
						.memoryPolicy(MemoryPolicy.NO_CACHE)
						.resize(LayoutUtilities.dp2px(getApplicationContext(), 50), LayoutUtilities.dp2px(getApplicationContext(), 50))
						.into(holder.itemImageViewExercise);
			}catch (Exception e){
			}

			// Group classes and sets have no picture, so their image view is removed from the
			// layout.
			holder.itemImageViewExercise.setVisibility(item.tag.equals("groupclasses") || item.tag.equals("set") ? View.GONE : View.VISIBLE);

			// Session rows of a group class carry all their JSON fields in otherParams. They show
			// the time, then the formatted nickname and place on separate lines. Activity summary
			// rows lack those keys, so they take the else branch.
			if(item.tag.equals("groupclasses") && item.otherParams.containsKey("hora") &&
					item.otherParams.containsKey("nickname") &&
					item.otherParams.containsKey("localAtividade")){
				holder.textViewNome.setText(item.desc);
				holder.textViewInfo.setText(item.otherParams.get("hora")+"\n"+String.format(getString(R.string.CustomListViewEditTrainPlanAdapter_3), item.otherParams.get("nickname")+"\n"+item.otherParams.get("localAtividade")));
			}else{
				// The info text is the path of the hierarchy entry the item belongs to, with ">"
				// turned into "|". With several matches the last one wins. Example: an exercise
				// with pais [3], where entry 3 reads "Upper > Chest", shows "Upper | Chest".
				String info = "";
				// With a fixed idMainCategory, that category's hierarchy is used even while an
				// equivalence list is on screen, because equivalence keys get no hierarchy of
				// their own.
				for(Item aux : trainingPlanConfigSingleton.hierarchy.get(idMainCategory == -1 ? currentIdMainCategory : idMainCategory)){
					if(item.pais.contains(aux.id)){
						info = aux.desc.replace(">", "|");
					}
				}

				holder.textViewInfo.setText(info);
				holder.textViewNome.setText(item.desc);
			}

			holder.checkboxAdd.setChecked(item.add);

			// Single selection clears the add flag on the whole cached category, not just the
			// visible rows, then redraws so the other checkboxes show the change. Equivalence
			// lists hold the same item objects, so they are cleared too.
			if(singleSelection && idMainCategory != -1){
				holder.checkboxAdd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						for(TrainingPlanConfigSingleton.Item aux : trainingPlanConfigSingleton.allExercises.get(idMainCategory)){
							aux.add = false;
						}

						item.add = isChecked;

						notifyDataSetChanged();
					}
				});
			}else{
				holder.checkboxAdd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						item.add = isChecked;
					}
				});
			}
		}

		// Return the size of arrayList
		@Override
		public int getItemCount() {
			return items.size();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_train_plan_add_exercise);
		
		LayoutUtilities.correctRotation(this);
		
		importarAssets();

		// The singleton keeps item lists across screens, so checks left from an earlier visit are
		// cleared before any list is shown. A failure while clearing is ignored.
		trainingPlanConfigSingleton = TrainingPlanConfigSingleton.getSingletonInstance();

		try{
			Iterator<Integer> it = trainingPlanConfigSingleton.allExercises.keySet().iterator();
			while(it.hasNext()){
				for(Item item : trainingPlanConfigSingleton.allExercises.get(it.next())){
					item.add = false;
				}
			}
		}catch (Exception e){}

		// Each extra defaults to its field's initial value, so a launch with no extras offers
		// every category with multiple selection.
		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			singleSelection = bundle.getBoolean("singleSelection", false);
			hideSets = bundle.getBoolean("hideSets", false);
			hideGC = bundle.getBoolean("hideGC", false);
			openGC = bundle.getBoolean("openGC", false);
			openSet = bundle.getBoolean("openSet", false);
			idMainCategory = bundle.getInt("idMainCategory", -1);
			fk_idExercicios = bundle.getInt("fk_idExercicios", -1);
		}
		
		// setLayout depends on the extras read above, so it has to run after them.
		setLayout();

		// Resizing with the keyboard lets initKeyBoardListener see the visible height change.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.add_element_label));
	}

	@Override
	protected void onDestroy() {
		// A progress dialog that is still showing is dismissed so its window does not outlive the
		// activity. Errors here are ignored.
		try {
			if (this.progressDialog != null && this.progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) { }
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// This is the result of the values screen opened by buttonEditar. Its notes and its edited
		// prescription parameter list replace those of the current category.
		if(requestCode == ConstantsNew.EDIT_VALUES){ 
			if(resultCode == ConstantsNew.EXERCISE_SUCCESS){
				Bundle bundle = data.getExtras();
				this.observacoes = bundle.getString("observacoes");
				trainingPlanConfigSingleton.prescriptionParameters.put(currentIdMainCategory, (ArrayList<Item>)bundle.getSerializable("prescriptionParameters"));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_exercise_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Search toggles the search bar. Filter opens the dialog only after setFilters has built
		// its data. Every branch except home falls through to the superclass.
		Integer i = item.getItemId();
		if (i == android.R.id.home) {
			finish();
			return true;
		} else if (i == R.id.action_search) {
			if(relativeLayoutSearch.getVisibility() == View.VISIBLE){
				relativeLayoutSearch.setVisibility(View.GONE);
			}else{
				relativeLayoutSearch.setVisibility(View.VISIBLE);
			}
		}else if(i == R.id.action_filter2) {
			if(allFilters != null && dynamicFilter != null && dynamicFilterKeys != null){
				DinamicFilterDialog filterDialog = new DinamicFilterDialog(confirmInterface, this, dynamicFilterKeys, dynamicFilter, allFilters);
				filterDialog.showFilterDialog();
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/*
	 * Filter interface listener on click apply filters
	 */
	DinamicFilterDialog.ConfirmInterface confirmInterface = new DinamicFilterDialog.ConfirmInterface() {
		// Runs when the dialog's filters are applied. The chosen gym is the first active option in
		// list order; if none is active, the index becomes the list size. Example: with options A,
		// B, C and B active, the index is 1. If that differs from indexGym, classes for that gym
		// are fetched again, which rebuilds the filters. Otherwise the list is redrawn with
		// setAdapter(false), which keeps the choices the dialog just set.
		@Override
		public void confirm() {
			// "ginasios" exists only while group classes are shown, so currentIdMainCategory is
			// still 2000000 when the refetch runs.
			if(dynamicFilterKeys.containsKey("ginasios")){
				int index = 0;
				for (Filtro filtro : dynamicFilterKeys.get("ginasios")) {
					if(filtro.active){
						break;
					}
					index++;
				}
				if(index != indexGym){
					indexGym = index;

					getPrescriptionGroupClasses();
					return;
				}
			}

			setAdapter(false);
		}

		@Override
		public void goBack() { }
	};
	
	/**
	 * Hides the soft keyboard of the focused view. With no focused view the call throws, and the
	 * exception is only printed.
	 */
	private void hideKeyboard() {    
		InputMethodManager inputMethodManager = (InputMethodManager)  getSystemService(Activity.INPUT_METHOD_SERVICE);
		try{
			if(inputMethodManager.isAcceptingText()){
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Wires the search bar and the buttons, builds the selector labels and opens the first type.
	 * The selector order is main categories, equivalence groups, group classes, then sets.
	 * Example: four main categories with nothing hidden put group classes at 4 and sets at 5.
	 */
	private void setLayout(){
		
		final EditText inputSearch = (EditText)findViewById(R.id.inputSearch);
		inputSearch.setOnKeyListener(new OnKeyListener(){
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
		        boolean b = false;
		        switch (keyCode) {
		        // Enter hides the keyboard and reruns the search without rebuilding the filters.
		        // Returning true keeps the key from reaching the EditText.
		        case KeyEvent.KEYCODE_ENTER:
		        	hideKeyboard();
		        	searchTerm = inputSearch.getText().toString();
		        	setAdapter(false);
		            b = true;
		            break;
		        }
		        return b;
		    }
		});
		
		inputSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				searchTerm = s.toString();
				imageViewCancelSearch.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
				setAdapter(false);
			}
		});
		
		TextView textViewClose = (TextView)findViewById(R.id.textViewClose);
		textViewClose.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){				
				// Clearing the text fires afterTextChanged, which resets searchTerm and redraws
				// the full list.
				inputSearch.setText("");
				relativeLayoutSearch.setVisibility(View.GONE);
				hideKeyboard();
			}
		});

		imageViewCancelSearch.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				inputSearch.setText("");
				hideKeyboard();
			}
		});

		buttonEditar.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view){
				// Sets have no prescription values to edit, so the button does nothing while the
				// sets list is shown.
				if(currentIdMainCategory != 1000000){
					Intent intent = new Intent(getApplicationContext(), VirtualGymManageExercisesValuesActivity.class);
					intent.putExtra("fromAddExercise", true);
					intent.putExtra("observacoes", observacoes);
					// Sends the current category's cached parameter list. onActivityResult stores
					// the edited list back under the same key.
					intent.putExtra("prescriptionParameters", trainingPlanConfigSingleton.prescriptionParameters.get(currentIdMainCategory));
					startActivityForResult(intent, ConstantsNew.EDIT_VALUES);
				}
			}
		});
		
		
		buttonGuardar.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view){
				// The result is built from the singleton caches rather than the visible list. That
				// way, checks made on any type, and under any search or filter, are included.
				ArrayList<TrainingPlanConfigSingleton.Item> result = new ArrayList<>();
				
				for(int i=0; i<trainingPlanConfigSingleton.trainingMainCategories.size(); i++){
					int idMainCategory = trainingPlanConfigSingleton.trainingMainCategories.get(i).id;
					
					if(trainingPlanConfigSingleton.allExercises.get(idMainCategory) == null){
						continue;
					}
					for(TrainingPlanConfigSingleton.Item aux : trainingPlanConfigSingleton.allExercises.get(idMainCategory)){
						// Every item of a category, checked or not, receives the notes and that
						// category's prescription parameters. The values edited for a category
						// therefore apply to all of its picks.
						if(VirtualGymManageTrainPlanAddExerciseAtivity.this.observacoes != null){
							aux.observacoes = VirtualGymManageTrainPlanAddExerciseAtivity.this.observacoes;
						}
						aux.subItems = trainingPlanConfigSingleton.prescriptionParameters.get(idMainCategory);
						
						if(aux.add){
							result.add(aux);
						}
					}
				}
				
				// Equivalence lists, with negative keys, are not walked. Their items are the same
				// objects as in the main category list, so checked ones are already in the result.
				if (trainingPlanConfigSingleton.allExercises.containsKey(1000000) && !hideSets) {
					for (TrainingPlanConfigSingleton.Item aux : trainingPlanConfigSingleton.allExercises.get(1000000)) {
						if (VirtualGymManageTrainPlanAddExerciseAtivity.this.observacoes != null) {
							aux.observacoes = VirtualGymManageTrainPlanAddExerciseAtivity.this.observacoes;
						}

						if (aux.add) {
							result.add(aux);
						}
					}
				}
				
				// A group class summary row and its session rows can each be checked, and each
				// checked one is added as a separate item.
				if (trainingPlanConfigSingleton.allExercises.containsKey(2000000) && !hideGC) {
					for (TrainingPlanConfigSingleton.Item aux : trainingPlanConfigSingleton.allExercises.get(2000000)) {
						if (VirtualGymManageTrainPlanAddExerciseAtivity.this.observacoes != null) {
							aux.observacoes = VirtualGymManageTrainPlanAddExerciseAtivity.this.observacoes;
						}

						if (aux.add) {
							result.add(aux);
						}
					}
				}

				Intent intent = new Intent();
				intent.putExtra("addedExercises", result);
				setResult(ConstantsNew.EXERCISE_SUCCESS,intent);
                finish();
			}
		});

		// With a fixed idMainCategory only that category is listed, so it sits at position 0,
		// which goToType relies on.
		trainingMainCategoriesDescs = new ArrayList<>();
		for(TrainingPlanConfigSingleton.Item item : trainingPlanConfigSingleton.trainingMainCategories){
			if(idMainCategory == -1 || item.id.equals(idMainCategory)){
				trainingMainCategoriesDescs.add(item.desc);
			}
		}

		// Each equivalence group that contains the exercise adds one label after the category, in
		// the singleton's order. It is kept in eqAux at the same offset.
		if(fk_idExercicios != -1){
			eqAux = new ArrayList<>();
			for(TrainingPlanConfigSingleton.Item item : trainingPlanConfigSingleton.getExercisesEquivalentsList){
				if(item.filhos.contains(fk_idExercicios)){
					eqAux.add(item);
					trainingMainCategoriesDescs.add(item.desc);
				}
			}
		}

		if(!hideGC){
			trainingMainCategoriesDescs.add(getString(R.string.VirtualGymListClassesActivity_1));
			// Each index is taken right after its label is added, so it matches that label's
			// position.
			gcIndex = trainingMainCategoriesDescs.size() -1;
		}

		if(!hideSets){
			trainingMainCategoriesDescs.add(getString(R.string.conjuntos_label));
			setIndex = trainingMainCategoriesDescs.size() -1;
		}

		// If openGC is set while group classes are hidden, gcIndex is still 0, so the first entry
		// opens instead.
		if(openGC){
			goToType(gcIndex, trainingMainCategoriesDescs);
		}else if(openSet){
			goToType(setIndex, trainingMainCategoriesDescs);
		}else {
			goToType(0, trainingMainCategoriesDescs); // Select first as default on screen load
		}

		// The dialog lists the same labels, so the picked position maps straight to goToType.
		buttonSelectType.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymManageTrainPlanAddExerciseAtivity.this);
				builder.setTitle(R.string.VirtualGymAddExerciseActivity_12)
				.setItems(trainingMainCategoriesDescs.toArray(new CharSequence[trainingMainCategoriesDescs.size()]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						goToType(which, trainingMainCategoriesDescs);
					}
				});
				builder.create().show();
			}
		});
		
		initKeyBoardListener();
	}
	
	/**
	 * Watches the visible window height to hide the footer buttons while the soft keyboard is up.
	 * A drop of more than 150 px hides the footer, and a rise of more than 150 px shows it again;
	 * the first layout only records the height. Example: 1800 to 1000 hides it, 1000 to 1800 shows
	 * it, and 1800 to 1700 changes nothing.
	 */
	private void initKeyBoardListener(){
		View mContentView = getWindow().getDecorView();
		mContentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			private final Rect windowVisibleDisplayFrame = new Rect();
		    private int lastVisibleDecorViewHeight;
		
		    @Override
		    public void onGlobalLayout() {
		        mContentView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
		        final int visibleDecorViewHeight = windowVisibleDisplayFrame.height();
		
		        if (lastVisibleDecorViewHeight != 0) {
		            if (lastVisibleDecorViewHeight > visibleDecorViewHeight + 150) {
		    			linearLayoutFooter.setVisibility(View.GONE);
		            }else if (lastVisibleDecorViewHeight + 150 < visibleDecorViewHeight) {
		            	linearLayoutFooter.setVisibility(View.VISIBLE);
		            }
		        }
		        lastVisibleDecorViewHeight = visibleDecorViewHeight;
		    }
		});
	}

	/*
	 * Loads the type selected at the given position: main category, equivalents, group classes or sets
	 */
	private void goToType(int pos, ArrayList<String> larray) {
		// An empty selector list leaves the screen unchanged.
		if (larray.size() == 0) return;
		
		// The gym list is read only once and kept for the life of the activity.
		SharedPreferences appPreferences = getSharedPreferences ("com.ovg_manager", Context.MODE_PRIVATE);
		if(gyms == null){
			gyms = appPreferences.getString("listOfGyms", "").split(";");
		}

		buttonSelectType.setText(larray.get(pos));

		// Without a fixed category, positions below the number of main categories map one to one
		// onto trainingMainCategories, which were added to the selector in the same order.
		if(idMainCategory == -1){
			if(pos < trainingPlanConfigSingleton.trainingMainCategories.size()){
				currentIdMainCategory = trainingPlanConfigSingleton.trainingMainCategories.get(pos).id;
				// A cached, non-empty list is shown without a request. An empty or missing one is
				// fetched, and the parser calls setAdapter when it finishes.
				if(trainingPlanConfigSingleton.allExercises.containsKey(currentIdMainCategory) && !trainingPlanConfigSingleton.allExercises.get(currentIdMainCategory).isEmpty()){
					setAdapter(true);
				}else{
					getExercises();
				}
			}else if(pos == setIndex){
				// Sets are cached under 1000000.
				currentIdMainCategory = 1000000;
				if(trainingPlanConfigSingleton.allExercises.containsKey(currentIdMainCategory) && !trainingPlanConfigSingleton.allExercises.get(currentIdMainCategory).isEmpty()){
					setAdapter(true);
				}else{
					getTrainingSets();
				}
			}else if(pos == gcIndex){
				// Group classes are cached under 2000000, so a later visit shows the classes of
				// the gym fetched last.
				currentIdMainCategory = 2000000;
				if(trainingPlanConfigSingleton.allExercises.containsKey(currentIdMainCategory) && !trainingPlanConfigSingleton.allExercises.get(currentIdMainCategory).isEmpty()){
					setAdapter(true);
				}else{
					getPrescriptionGroupClasses();
				}
			}
			
			// Parameter editing is offered for every type except sets.
			buttonEditar.setVisibility(currentIdMainCategory == 1000000 ? View.GONE : View.VISIBLE);
		}else{
			if(pos == 0){ // 0 will always be the default idMainCategory
				currentIdMainCategory = idMainCategory;
				if(trainingPlanConfigSingleton.allExercises.containsKey(currentIdMainCategory) && !trainingPlanConfigSingleton.allExercises.get(currentIdMainCategory).isEmpty()){
					setAdapter(true);
				}else{
					getExercises();
				}
			}else{
				// Example: equivalence group 7 is cached under key -7.
				currentIdMainCategory = -eqAux.get(pos-1).id; // So no conflict with trainingPlanConfigSingleton.trainingMainCategories
				// An existing equivalence list is reused even when it is empty. Filters are not
				// rebuilt here, so the ones left from the previous list stay in effect.
				if(trainingPlanConfigSingleton.allExercises.containsKey(currentIdMainCategory)){
					setAdapter(false);
				}else{
					// The equivalence list holds the very item objects of the fixed category whose
					// ids are in the group's filhos. Checking one here therefore also checks it in
					// the category list. It is built from whatever that category's cached list
					// holds at this moment.
					trainingPlanConfigSingleton.allExercises.put(currentIdMainCategory, new ArrayList<Item>());
					
					for(Item item: trainingPlanConfigSingleton.allExercises.get(idMainCategory)){
						if(eqAux.get(pos-1).filhos.contains(item.id)){
							trainingPlanConfigSingleton.allExercises.get(currentIdMainCategory).add(item);
						}
					}

					setAdapter(false);
				}
			}

			buttonEditar.setVisibility(View.VISIBLE);
		}
	}

	/*
	 * Get List of upcoming classes (week)
	 */
	private void getPrescriptionGroupClasses(){
		// Builds the group class filter hierarchy locally. It has a root entry with id -1 for the
		// activity summaries, then seven day entries with ids 0 to 6, each labelled with a weekday
		// name.
		Calendar d;
		
		// Five pattern letters give the full weekday name in the default locale.
		SimpleDateFormat daysFormat  = new SimpleDateFormat("EEEEE"); // Dias da semana
		SharedPreferences appPreferences = getSharedPreferences ("com.ovg_manager", Context.MODE_PRIVATE);
		
		// The caches are replaced before the request so that a failed call leaves an empty list
		// instead of stale data; an empty list is fetched again on a later visit.
		trainingPlanConfigSingleton.hierarchy.put(currentIdMainCategory, new ArrayList<Item>());
		trainingPlanConfigSingleton.allExercises.put(currentIdMainCategory, new ArrayList<Item>());

		trainingPlanConfigSingleton.hierarchy.get(currentIdMainCategory).add(new Item(0, -1, getString(R.string.modalidade_label)));
		int i = 0;
		for(int day=2; day<9; day++){ // Sunday 1 - Saturday 7
			d = Calendar.getInstance(); 
			d.set(Calendar.DAY_OF_WEEK,day);
			trainingPlanConfigSingleton.hierarchy.get(currentIdMainCategory).add(new Item(0, i, String.format(getString(R.string.classes_of_label), daysFormat.format(d.getTime()))));

			i++;
		}
		// The dialog is shown before the asynchronous post and is dismissed by whichever callback
		// runs.
		progressDialog.show();
		JSONObject jsonParams = new JSONObject();
		try {
			// The gym id is read from the preferences key named after the selected gym, with "2"
			// when that key is missing.
			jsonParams.put("fk_idGinasio", appPreferences.getString(gyms[indexGym], "2"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		StringEntity entity = new StringEntity(jsonParams.toString(),"UTF-8");
		
		// The shared client's token is set from preferences right before each request.
		RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
		
		RestClient.postJson(getApplicationContext(), Constants.BASE_URL,"apiTrainingPlan.php?method=getPrescriptionGroupClasses",entity, new AsyncHttpResponseHandler(){
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String contentString = "";
	           	try {
					contentString = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				try{
					JSONObject jsonResponse = new JSONObject(contentString);
					// The success flag arrives as a string and is parsed as a number; 1 means the
					// lists below are present. Any parsing error shows the generic alert.
					if(Integer.parseInt(jsonResponse.getString("successGetPrescriptionGroupClasses")) == 1){
						ArrayList<Integer> activitiesAux = new ArrayList<>();
						
						JSONArray getPrescriptionGroupClassesJson = jsonResponse.getJSONArray("getPrescriptionGroupClasses");
						for(int i=0; i<getPrescriptionGroupClassesJson.length(); i++){
							JSONObject aux = getPrescriptionGroupClassesJson.getJSONObject(i);
							
							// Each row yields two items. The first is parented to the root entry
							// -1 and is added only for the first row of each activity id, giving
							// one summary row per activity. It is built for every row but dropped
							// on repeats.
							TrainingPlanConfigSingleton.Item item = new TrainingPlanConfigSingleton.Item(0, aux.getInt("fk_idAtividadeGrupo"), aux.getString("descricao"), "groupclasses");
							item.pais = new ArrayList<>();
							item.pais.add(-1);
							if(!activitiesAux.contains(aux.getInt("fk_idAtividadeGrupo"))){
								trainingPlanConfigSingleton.allExercises.get(currentIdMainCategory).add(item);
								activitiesAux.add(aux.getInt("fk_idAtividadeGrupo"));
							}

							Iterator<String> keys = aux.keys();
							// The second item is the session itself. It copies every JSON field
							// into otherParams for the row text and is parented to its dia_semana,
							// which matches a day entry. Example: with rows for activity 5 on days
							// 1 and 3, the list gets one summary with pais [-1] and two sessions
							// with pais [1] and [3].
							item = new TrainingPlanConfigSingleton.Item(0, aux.getInt("fk_idAtividadeGrupo"), aux.getString("descricao"), "groupclasses");
							while(keys.hasNext()){
								String key = keys.next();
								String value = aux.getString(key);

								item.otherParams.put(key, value);
							}
							item.pais = new ArrayList<>();
							item.pais.add(aux.getInt("dia_semana"));
							trainingPlanConfigSingleton.allExercises.get(currentIdMainCategory).add(item);
						}
						
						// setAdapter(true) rebuilds the filters, and only the root entry starts
						// active, so at first only the summary rows show.
						setAdapter(true);
					}else{
						// Server errors carry a title and message to show. Otherwise the generic
						// no communication text is used.
						if(jsonResponse.has("message")){
							showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"));
						}else{
							showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
					showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
				}
				// The isFinishing check avoids touching the dialog of an activity that is closing.
				if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
			}
		});
	}

	/*
	 * Get List of sets
	 */
	private void getTrainingSets(){
		// goToType sets currentIdMainCategory just before this call, so sets land under 1000000.
		// The request sends top category 0 and the stored staff number, or "0" when none is
		// stored.
		trainingPlanConfigSingleton.hierarchy.put(currentIdMainCategory, new ArrayList<Item>());
		trainingPlanConfigSingleton.allExercises.put(currentIdMainCategory, new ArrayList<Item>());

		SharedPreferences appPreferences = getSharedPreferences ("com.ovg_manager", Context.MODE_PRIVATE);
		progressDialog.show();
		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put("idCategoriasExerciciosTop", 0);
			jsonParams.put("fk_numFuncionarioAtribuidor", appPreferences.getString("numFuncionario", "0"));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		StringEntity entity = new StringEntity(jsonParams.toString(),"UTF-8");
		
		RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
		
		RestClient.postJson(getApplicationContext(), Constants.BASE_URL,"apiTrainingPlan.php?method=getTrainingSets", entity, new AsyncHttpResponseHandler(){
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String contentString = "";
	           	try {
					contentString = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				try{
					JSONObject jsonResponse = new JSONObject(contentString);
					if(Integer.parseInt(jsonResponse.getString("successGetTrainingSets")) == 1){
						JSONArray hierarchy = jsonResponse.getJSONArray("getSetCategoryHierarchy");
						JSONArray sets = jsonResponse.getJSONArray("getTrainingSets");
						// The parser fills both caches and calls setAdapter itself.
						setSetHierarchyLayout(hierarchy, sets);
					}else{
						if(jsonResponse.has("message")){
							showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"));
						}else{
							showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
					showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
				}
				if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
			}
		});
	}

	/*
	 * Get exercises hierarchy by main category id - parent and childreen categories would be received at the same time
	 */
	private void getExercises(){
		// Requests the category's hierarchy, its exercises and its prescription parameters in one
		// call. setHierarchyLayout fills both caches from the response.
		trainingPlanConfigSingleton.hierarchy.put(currentIdMainCategory, new ArrayList<Item>());
		trainingPlanConfigSingleton.allExercises.put(currentIdMainCategory, new ArrayList<Item>());

		progressDialog.show();
		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put("fk_idParametrosGlobaisTreino_Categoria", "22");
			jsonParams.put("idCategoriasExerciciosTop", currentIdMainCategory);
			jsonParams.put("loadParameters", "1");
			
			SharedPreferences appPreferences = getSharedPreferences ("com.ovg_manager", Context.MODE_PRIVATE);
			jsonParams.put("fk_numFuncionario", appPreferences.getString("numFuncionario", "0"));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		StringEntity entity = new StringEntity(jsonParams.toString(),"UTF-8");
		
		RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
		
		RestClient.postJson(getApplicationContext(), Constants.BASE_URL,"apiTrainingPlan.php?method=getTrainingMainCategoryHierarchy", entity, new AsyncHttpResponseHandler(){
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String contentString = "";
	           	try {
					contentString = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				try{
					JSONObject jsonResponse = new JSONObject(contentString);
					if(Integer.parseInt(jsonResponse.getString("successGetTrainingMainCategoryHierarchy")) == 1){
						JSONArray hierarchy = jsonResponse.getJSONArray("getCategoryHierarchy");
						JSONArray exercises = jsonResponse.getJSONArray("getExercisesList");
						setHierarchyLayout(hierarchy, exercises);
						
						// Parameters are parsed only the first time a category loads, so values
						// edited through buttonEditar survive later reloads of its exercises.
						if(!trainingPlanConfigSingleton.prescriptionParameters.containsKey(currentIdMainCategory)){
							trainingPlanConfigSingleton.prescriptionParameters.put(currentIdMainCategory, new ArrayList<Item>());
							JSONArray parameters = jsonResponse.getJSONArray("getCategoryPrescriptionParameters");
							for(int i=0; i<parameters.length(); i++){
								JSONObject aux = parameters.getJSONObject(i);
								
								// Only active parameters are kept. Whether each one starts
								// preselected comes from a per-parameter preference, which is true
								// when it was never set.
								if(aux.getInt("active") == 1){

									TrainingPlanConfigSingleton.Item item = new TrainingPlanConfigSingleton.Item(0, aux.getInt("idParametrosPrescricaoTreino"), aux.getString("descricao"), "");
									item.addParameter = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getBoolean("idParametrosPrescricaoTreino_"+aux.getInt("idParametrosPrescricaoTreino"), true);

									Iterator<String> keys = aux.keys();
									while(keys.hasNext()){
										String key = keys.next();
										String value = aux.getString(key);
										
										item.otherParams.put(key, value);
									}
									
									trainingPlanConfigSingleton.prescriptionParameters.get(currentIdMainCategory).add(item);
								}
							}
						}
						
					}else{
						if(jsonResponse.has("message")){
							showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"));
						}else{
							showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
					showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
				}
				if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
			}
		});
	}

	/*
	 * Builds the full path name of the first category matching the given ids
	 */
	private String getParentName(JSONArray hierarchy, ArrayList<Integer> ids) throws JSONException {
		// Recursive walk: it finds the first hierarchy entry whose id is in ids and prefixes that
		// entry's own parent path. Example: entries 1 "Upper" (pais null), 2 "Chest" (pais [1])
		// and 3 "Flat" (pais [2]); ids [2] gives "Upper > Chest". When several ids are given, only
		// the first matching entry in array order is followed. No match returns "".
		JSONObject category;
		for(int i=0; i<hierarchy.length(); i++){
			category = hierarchy.getJSONObject(i);
			if(ids.contains(category.getInt("idCategoriasExercicios"))){ // Get the first match -> parent
				JSONArray pais = new JSONArray();
				// org.json's getString returns "null" for a JSON null, so such a parent list is
				// treated as empty.
				if(!category.getString("pais").equals("null")){
					pais = category.getJSONArray("pais");
				}
				
				ArrayList<Integer> ancestrals = new ArrayList<>();
				for(int j=0; j<pais.length(); j++){
					ancestrals.add(pais.getInt(j));
				}
				
				String parents = "";
				if(ancestrals.size() > 0){
					parents = getParentName(hierarchy, ancestrals)+" > ";
				}
				parents += category.getString("descricao");
				
				return parents;
			}
		}
		return "";
	}

	private void setAdapter(Boolean filter){
		// Filters are rebuilt only when asked. Callers pass false after search or dialog changes
		// so the user's filter choices stay in effect.
		if(filter){
			setFilters();
		}

		ArrayList<TrainingPlanConfigSingleton.Item> all = trainingPlanConfigSingleton.allExercises.get(currentIdMainCategory);
		ArrayList<TrainingPlanConfigSingleton.Item> filtered = new ArrayList<>();

		// The group filter applies only when its type is active, which setFilters does only for
		// group classes. An item shows when the option for its first parent is selected. An item
		// whose parent has no option throws on unboxing and is skipped.
		if(allFilters != null && allFilters.get(0).active){
			for(TrainingPlanConfigSingleton.Item item : all){
				try {
					if (item.pais.size() > 0 && dynamicFilter.get("grupos").get(item.pais.get(0))) {
						filtered.add(item);
					}
				}catch (Exception e){}
			}
		}else{
			// Here filtered refers to the cached list itself, but exercises copies it, so the
			// adapter never holds the cached list.
			filtered = all;
		}

		ArrayList<TrainingPlanConfigSingleton.Item> exercises = new ArrayList<>();
		if(searchTerm.equals("")){
			exercises.addAll(filtered);
		}else{
			for(TrainingPlanConfigSingleton.Item item : filtered){
				// Each space-separated word must appear somewhere in the description, in any order
				// and case, through one lookahead per quoted word. Example: "press leg" becomes
				// ^(?=.*\QPRESS\E)(?=.*\QLEG\E).*$, which matches "LEG PRESS 45".
				String[] keywords = searchTerm.toUpperCase().split(" ");
				StringBuilder searchPattern = new StringBuilder("^");
				for (String w : keywords) {
					searchPattern.append("(?=.*" + Pattern.quote(w) + ")");
				}
				searchPattern.append(".*$");
				try {
					if(item.desc.toUpperCase().matches(searchPattern.toString())) {
						exercises.add(item);
					}
				}catch (Exception e){}
			}
		}
		// Each call creates a new adapter and layout manager for the list.
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		CustomAdapter adapter = new CustomAdapter(exercises);
		listViewContent.setAdapter(adapter);
		listViewContent.setLayoutManager(linearLayoutManager);
	}

	/**
	 * Create all possible filters for search
	 */
	private void setFilters(){
		// Rebuilds all filter data from scratch for the current list. Each collection is created
		// on first use and cleared after that, so DinamicFilterDialog sees only the current type's
		// options.
		if(allFilters == null){
			allFilters = new ArrayList<>();
		}
		allFilters.clear();
		if(dynamicFilterKeys == null){
			dynamicFilterKeys = new HashMap<>();
		}
		dynamicFilterKeys.clear();
		if(dynamicFilter == null){
			dynamicFilter = new HashMap<>();
		}
		dynamicFilter.clear();
		if(dynamicSelectAll == null){
			dynamicSelectAll = new HashMap<>();
		}
		dynamicSelectAll.clear();

		/* Groups filters */
		TipoFiltros tipoFiltros = new TipoFiltros(1, getString(R.string.grups_label), "grupos");
		// The group filter is active and single-choice only for group classes. For other types it
		// exists, but setAdapter ignores it.
		tipoFiltros.active = (currentIdMainCategory == 2000000);
		tipoFiltros.onlySelection = (currentIdMainCategory == 2000000);
		allFilters.add(tipoFiltros);

		dynamicFilterKeys.put("grupos", new ArrayList<Filtro>());
		dynamicFilter.put("grupos", new HashMap<Integer, Boolean>());
		int i=0;

		for(Item item : trainingPlanConfigSingleton.hierarchy.get(currentIdMainCategory)){
			// For group classes only the first hierarchy entry, the root -1, starts selected; for
			// other types every option starts selected. dynamicSelectAll ends up holding the last
			// entry's state.
			Boolean active = (i==0 || currentIdMainCategory != 2000000);

			Filtro filtro = new Filtro(item.id, item.desc, active);

			if(item.filhos != null){
				filtro.filhos = item.filhos;
			}
			if(item.pais != null){
				filtro.pais = item.pais;
			}

			dynamicFilterKeys.get("grupos").add(filtro);
			dynamicFilter.get("grupos").put(item.id, active);
			dynamicSelectAll.put("grupos", active);

			i++;
		}

		// Only the group classes list gets a gym filter, and confirmInterface watches it for a
		// change of gym.
		if(currentIdMainCategory == 2000000){
			SharedPreferences appPreferences = getSharedPreferences ("com.ovg_manager", Context.MODE_PRIVATE);

			/* Gyms filters */
			tipoFiltros = new TipoFiltros(2, getString(R.string.gyms_label), "ginasios");
			tipoFiltros.active = (currentIdMainCategory == 2000000);
			tipoFiltros.onlySelection = (currentIdMainCategory == 2000000);
			allFilters.add(tipoFiltros);

			dynamicFilterKeys.put("ginasios", new ArrayList<Filtro>());
			dynamicFilter.put("ginasios", new HashMap<Integer, Boolean>());
			i = 0;

			// Each gym name is a preferences key holding its gym id, with "2" when missing; only
			// the gym at indexGym starts selected.
			for(String gym : gyms){
				Boolean active = (i==indexGym || currentIdMainCategory != 2000000);

				// A stored gym id that is not a number makes parseInt throw.
				Filtro filtro = new Filtro(Integer.parseInt(appPreferences.getString(gym, "2")), gym, active);

				dynamicFilterKeys.get("ginasios").add(filtro);
				dynamicFilter.get("ginasios").put(Integer.parseInt(appPreferences.getString(gym, "2")), active);
				dynamicSelectAll.put("ginasios", true);

				i++;
			}
		}
	}
	
	/**
	 * Turns the sets response into cached set items and hierarchy entries, then renders with fresh
	 * filters. Each set is parented to its first pais id, or 0 when there is none, and holds its
	 * exercise elements as subItems; elements with any other elementTag are skipped. Each exercise
	 * records its set id and carries its prescribed values as parameter subItems.
	 */
	private void setSetHierarchyLayout(JSONArray hierarchy, JSONArray jsonSets) throws JSONException{
		JSONObject category;
		for(int i=0; i<jsonSets.length(); i++){
			category = jsonSets.getJSONObject(i);
			int idParent = 0;
			
			TrainingPlanConfigSingleton.Item set = new TrainingPlanConfigSingleton.Item(0, category.getInt("idConjuntosTreino"), category.getString("descricao"), "set");
			
			if(category.has("pais")){
				JSONArray parents = category.getJSONArray("pais");
				if(parents.length() >= 1){
					idParent = parents.getInt(0);
				}
			}
			
			set.subItems = new ArrayList<>();
			JSONArray exercises = category.getJSONArray("setElementsList");
			for(int j = 0; j<exercises.length(); j++){
				JSONObject exerciseAux = exercises.getJSONObject(j);
				
				if(exerciseAux.getString("elementTag").equals("exercise")){
					TrainingPlanConfigSingleton.Item exercise = new TrainingPlanConfigSingleton.Item(0, exerciseAux.getInt("fk_idExercicios"), exerciseAux.getString("descricaoElemento"), "exercise");
					exercise.idConjunto = set.id;
					
					JSONArray prescriptionParameters = exerciseAux.getJSONArray("prescriptionValues");
					exercise.subItems = new ArrayList<>();
					for(int k=0; k<prescriptionParameters.length(); k++){
						JSONObject parameterAux = prescriptionParameters.getJSONObject(k);
						TrainingPlanConfigSingleton.Item parameter = new TrainingPlanConfigSingleton.Item(0, parameterAux.getInt("fk_idParametrosPrescricaoTreino"), parameterAux.getString("parametro"));
						// The prescribed value is kept in result, so it travels with the set when
						// the set is saved.
						parameter.result = parameterAux.getString("valorPrescrito");
						exercise.subItems.add(parameter);
					}
					
					set.subItems.add(exercise);
				}
			}
			
			set.pais = new ArrayList<>();
			set.pais.add(idParent);
			trainingPlanConfigSingleton.allExercises.get(currentIdMainCategory).add(set);
		}
		
		// Each hierarchy entry gets its full path, such as "Upper > Chest", which the row info and
		// the group filter then show. A filhos of "null" becomes an empty list.
		for(int i=0; i<hierarchy.length(); i++){
			category = hierarchy.getJSONObject(i);
			
			String parents = "";
			Integer id = category.getInt("idCategoriasExercicios");
			JSONArray pais = new JSONArray();
			if(!category.getString("pais").equals("null")){
				pais = category.getJSONArray("pais");
			}
			
			ArrayList<Integer> ancestrals = new ArrayList<>();
			for(int j=0; j<pais.length(); j++){
				ancestrals.add(pais.getInt(j));
			}
			
			ArrayList<Integer> filhos = new ArrayList<>();
			if(!category.getString("filhos").equals("null")){
				JSONArray arrayfilhos = category.getJSONArray("filhos");
				for(int j=0; j<arrayfilhos.length(); j++){
					filhos.add(arrayfilhos.getInt(j));
				}
			}
			
			if(ancestrals.size() > 0){
				parents = getParentName(hierarchy, ancestrals)+" > ";
			}
			parents += category.getString("descricao");
			
			Item item = new Item(0, id, parents);
			item.pais = ancestrals;
			item.filhos = filhos;
			trainingPlanConfigSingleton.hierarchy.get(currentIdMainCategory).add(item);
		}
		setAdapter(true);
	}

	/**
	 * Same flow as the sets parser, but for exercises. Each exercise keeps the first media entry's
	 * s3Filepath for its thumbnail and is parented to its first pais id, or 0 when there is none.
	 * Hierarchy entries are then built with their full paths and rendered with fresh filters.
	 */
	private void setHierarchyLayout(JSONArray hierarchy, JSONArray jsonExercises) throws JSONException{
		JSONObject category;
		for(int i=0; i<jsonExercises.length(); i++){
			category = jsonExercises.getJSONObject(i);
			// Exercises are created with currentIdMainCategory as the first argument, where the
			// other items in this class pass 0.
			TrainingPlanConfigSingleton.Item item = new TrainingPlanConfigSingleton.Item(currentIdMainCategory, category.getInt("idExercicios"), category.getString("descricao"), "exercise");

			/* Get Images */
			if(category.has("media")){
				JSONArray images = category.getJSONArray("media");
				if(images.length() > 0){
					JSONObject image = images.getJSONObject(0);
					if(image.has("imageDetails")) {
						if(image.getJSONObject("imageDetails").has("s3Filepath")) {
							item.otherParams.put("s3Filepath", image.getJSONObject("imageDetails").getString("s3Filepath"));
						}
					}
				}
			}

			int idParent = 0;
			if(category.has("pais")){
				JSONArray parents = category.getJSONArray("pais");
				if(parents.length() >= 1){
					idParent = parents.getInt(0);
				}
			}
			
			item.pais = new ArrayList<>();
			item.pais.add(idParent);
			trainingPlanConfigSingleton.allExercises.get(currentIdMainCategory).add(item);
		}
		
		for(int i=0; i<hierarchy.length(); i++){
			category = hierarchy.getJSONObject(i);
			
			String parents = "";
			Integer id = category.getInt("idCategoriasExercicios");
			JSONArray pais = category.getJSONArray("pais");
			
			ArrayList<Integer> ancestrals = new ArrayList<>();
			for(int j=0; j<pais.length(); j++){
				ancestrals.add(pais.getInt(j));
			}
			
			ArrayList<Integer> filhos = new ArrayList<>();
			if(!category.getString("filhos").equals("null")){
				JSONArray arrayfilhos = category.getJSONArray("filhos");
				for(int j=0; j<arrayfilhos.length(); j++){
					filhos.add(arrayfilhos.getInt(j));
				}
			}
			
			if(ancestrals.size() > 0){
				parents = getParentName(hierarchy, ancestrals)+" > ";
			}
			parents += category.getString("descricao");
			
			
			Item item = new Item(0, id, parents);
			item.pais = ancestrals;
			item.filhos = filhos;
			trainingPlanConfigSingleton.hierarchy.get(currentIdMainCategory).add(item);
		}
		setAdapter(true);
	}

	/**
	 * A ListView version of CustomAdapter with the same row binding. It inflates a new row on
	 * every getView call, so no listener from another item is ever attached, and it stores the
	 * holder as the row's tag.
	 */
	public class CustomListViewAdapter extends BaseAdapter{

		private ArrayList<TrainingPlanConfigSingleton.Item> items;

		public CustomListViewAdapter(ArrayList<TrainingPlanConfigSingleton.Item> items){
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public TrainingPlanConfigSingleton.Item getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the row id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final TrainingPlanConfigSingleton.Item item = items.get(position);

			Context context = parent.getContext();
			LayoutInflater inflater = LayoutInflater.from(context);
			View rowView = inflater.inflate(R.layout.add_exercise_row, parent, false);

			// Create viewHolder and set on rootView
			ViewHolder viewHolder = new ViewHolder(rowView);
			rowView.setTag(viewHolder);

			String imageUrl = ConstantsNew.IMAGE_EXERCISES_URL;
			if(item.otherParams.containsKey("s3Filepath")){
				imageUrl = imageUrl + item.otherParams.get("s3Filepath");
			}

			int backupDrawable = R.drawable.no_funcional;
			if(item.idMainCategory == 2){
				backupDrawable = R.drawable.no_cardio;
			}else if(item.idMainCategory == 3){
				backupDrawable = R.drawable.no_musculacao;
			}else if(item.idMainCategory == 4){
				backupDrawable = R.drawable.no_alongamento;
			}

			try {
				Picasso.get().load(imageUrl).
						error(backupDrawable)
						.memoryPolicy(MemoryPolicy.NO_CACHE)
						.resize(LayoutUtilities.dp2px(getApplicationContext(), 50), LayoutUtilities.dp2px(getApplicationContext(), 50))
						.into(viewHolder.itemImageViewExercise);
			}catch (Exception e){
			}

			viewHolder.itemImageViewExercise.setVisibility(item.tag.equals("groupclasses") || item.tag.equals("set") ? View.GONE : View.VISIBLE);

			if(item.tag.equals("groupclasses") && item.otherParams.containsKey("hora") &&
					item.otherParams.containsKey("nickname") && 
					item.otherParams.containsKey("localAtividade")){
				viewHolder.textViewNome.setText(item.desc);
				viewHolder.textViewInfo.setText(item.otherParams.get("hora")+"\n"+String.format(getString(R.string.CustomListViewEditTrainPlanAdapter_3), item.otherParams.get("nickname")+"\n"+item.otherParams.get("localAtividade")));
			}else{
				String info = "";
				// Same info rule as onBindViewHolder above.
				for(Item aux : trainingPlanConfigSingleton.hierarchy.get(idMainCategory == -1 ? currentIdMainCategory : idMainCategory)){
					if(item.pais.contains(aux.id)){
						info = aux.desc.replace(">", "|");
					}
				}

				viewHolder.textViewInfo.setText(info);
				viewHolder.textViewNome.setText(item.desc);
			}

			viewHolder.checkboxAdd.setChecked(item.add);

			// Same single selection rule as the RecyclerView adapter; here notifyDataSetChanged
			// rebuilds every row.
			if(singleSelection && idMainCategory != -1){
				viewHolder.checkboxAdd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						for(TrainingPlanConfigSingleton.Item aux : trainingPlanConfigSingleton.allExercises.get(idMainCategory)){
							aux.add = false;
						}

						item.add = isChecked;

						notifyDataSetChanged();        		
					}
				});
			}else{
				viewHolder.checkboxAdd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						item.add = isChecked;
					}
				});
			}
			return rowView;
		}

	}

	/**
	 * Shows a modal alert with an Ok button. The empty click handler is enough because the dialog
	 * closes itself when its button is pressed.
	 */
	public void showAlertDialogMessage(String title, String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog alert = builder.create();
		alert.show();
	}
}
