/*
 * Lets the user edit the prescription values of one exercise and pick its training materials, then
 * hands everything back to the calling screen. onCreate binds views and reads the phase list,
 * parameters, material ids and per-parameter counts from the intent extras. setLayout then builds
 * one checkbox-and-field row per parameter whose tag is empty. Edits are written directly into the
 * Item objects, and the materials dialog updates the materials id list; save returns these through
 * setResult with ConstantsNew.EXERCISE_SUCCESS. exitDialogFlag records that a value was typed, so
 * leaving via back or up asks for confirmation.
 */
package com.syrevan.FMFitnessMove;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.TrainingPlanConfigSingleton;
import com.syrevan.FMFitnessMove.library.TrainingPlanConfigSingleton.Item;
import com.syrevan.FMFitnessMove.library.ConstantsNew;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class VirtualGymManageExercisesValuesActivity extends CustomAppCompatActivity {

	LinearLayout linearLayoutAllParameters;
	/**
	 * Parameter Items received from the caller and mutated in place by the rows; the same list is
	 * returned on save.
	 */
	ArrayList<Item> prescriptionParameters = new ArrayList<>();
	ArrayList<Item> allFases = new ArrayList<>();

	int indexChoosenFase=0;
	int idMainCategory=0;
	int id=0;

	Boolean hideFase=false;
	Boolean fromAddExercise=false;

	/**
	 * Maps a parameter id to a count shown next to that parameter's checkbox.
	 */
	HashMap<Integer, Integer> numberPerId= new HashMap<Integer, Integer>();

	EditText editTextObs;

	/**
	 * Becomes true on the first typed change in any value field and is never reset here.
	 */
	public Boolean exitDialogFlag=false;

	Button buttonGuardar, buttonMaterials;

	ArrayList<Integer> materials = new ArrayList<>();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.manage_train_plan_exercise_value);

		// Must run before the extras are read, because restoring the observacoes extra writes into
		// editTextObs.
		importarAssets();

		LayoutUtilities.correctRotation(this);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			hideFase = extras.getBoolean("hideFase", false);
			idMainCategory = extras.getInt("idMainCategory", 0);
			indexChoosenFase = extras.getInt("indexChoosenFase", 0);
			id = extras.getInt("id", 0);
			allFases = (ArrayList<Item>) extras.getSerializable("allFases");

			if (extras.containsKey("materials")){
				materials = extras.getIntegerArrayList("materials");
			}

			if (extras.containsKey("numberPerId"))
				numberPerId = (HashMap) extras.getSerializable("numberPerId");

			// A missing prescriptionParameters extra leaves this field null, which setLayout
			// checks for and then builds no rows.
			prescriptionParameters = (ArrayList<Item>) extras.getSerializable("prescriptionParameters");

			if (extras.containsKey("fromAddExercise")){
				fromAddExercise=extras.getBoolean("fromAddExercise");
			}

			if (extras.containsKey("observacoes")){
				editTextObs.setText(extras.getString("observacoes"));
			}
		}

		setLayout();

		getSupportActionBar().setTitle(getString(R.string.VirtualGymAddExerciseActivity_8));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private void importarAssets() {

		buttonMaterials = (Button) findViewById(R.id.buttonMaterials);

		linearLayoutAllParameters = (LinearLayout) findViewById(R.id.linearLayoutAllParameters);

		editTextObs = (EditText) findViewById(R.id.editTextObs);

		buttonGuardar = (Button) findViewById(R.id.buttonGuardar);
		buttonGuardar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow behaves exactly like the back key.
		if (Integer.valueOf(item.getItemId()) == android.R.id.home) {
			exitDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		exitDialog();
	}

	/**
	 * Finishes at once when nothing was typed; otherwise it asks first, and only the leave button
	 * finishes, without setting a result, so the edits are not handed back.
	 */
	public void exitDialog() {
		if (!exitDialogFlag) {
			finishActivity();
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(VirtualGymManageExercisesValuesActivity.this);

			alert.setTitle(R.string.leave_without_save);
			alert.setMessage(R.string.leave_message_label);
			alert.setPositiveButton(R.string.leave_label, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finishActivity();
				}
			});
			alert.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();

				}
			});

			alert.setIcon(android.R.drawable.ic_dialog_alert);

			alert.create().show();

		}
	}

	private void setLayout() {
		final SharedPreferences settings = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

		// The materials button is only shown when both the exercise id and its main category are
		// positive; setMaterials may hide it again when no material matches.
		buttonMaterials.setVisibility(id>0 && idMainCategory>0 ? View.VISIBLE : View.GONE);

		if (id>0 && idMainCategory>0){
			setMaterials();
		}

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (prescriptionParameters != null) {

			//comecar por todos com tag vazia (parametros de repeticoes, cargas, etc)
			for (final Item item : prescriptionParameters) {
				// Items with any non-empty tag get no row here and are returned unchanged.
				if (!item.tag.equals(""))
					continue;

				View row = inflater.inflate(R.layout.manage_train_plan_exercise_value_row, null);

				final CheckBox checkbox = (CheckBox) row.findViewById(R.id.checkBox);
				TextView textViewExtraInfo = (TextView) row.findViewById(R.id.textViewExtraInfo);
				final EditText editText = (EditText) row.findViewById(R.id.editText);

				// Attached before setChecked below, so restoring the initial state fires it
				// whenever that changes the checkbox, which syncs the field's enabled state and,
				// from the add-exercise screen, stores the choice per parameter id in preferences.
				checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (fromAddExercise)
							settings.edit().putBoolean("idParametrosPrescricaoTreino_" + item.id, isChecked).apply();

						item.addParameter = isChecked;

						editText.setEnabled(item.addParameter);
					}
				});

				checkbox.setText(item.desc);

				if (numberPerId.containsKey(item.id)) {
					textViewExtraInfo.setVisibility(View.VISIBLE);
					textViewExtraInfo.setTypeface(null, Typeface.ITALIC);
					textViewExtraInfo.setText(String.valueOf(numberPerId.get(item.id)) + " " + getString(R.string.exe_label));
				} else {
					textViewExtraInfo.setVisibility(View.VISIBLE);

				}

				checkbox.setChecked(item.addParameter);

				// Clears a lone 0 when the field gains focus so the user types a fresh value
				// instead of appending to it.
				editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							if (editText.getText().toString().equals("0")) {
								editText.setText("");
							}
						}
					}
				});

				// When the edited exercises disagree on this parameter (hasDifferentValues) or it
				// has no value, the field starts empty with a hint instead of one value.
				if (item.result != null && !item.hasDifferentValues)
					editText.setText(item.result);
				else {
					editText.setText("");
					editText.setHint("vários...");
				}

				// Added after the initial setText, so filling the field does not mark the screen
				// dirty; only later edits set exitDialogFlag and copy the text into item.result.
				editText.addTextChangedListener(new TextWatcher() {

					@Override
					public void afterTextChanged(Editable s) {
						exitDialogFlag = true;

						item.result = s.toString();

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
												  int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
											  int before, int count) {
					}
				});

				linearLayoutAllParameters.addView(row);
			}
		}
	}

	/**
	 * Collects the materials linked to this exercise and those linked to its main category, then
	 * wires the button to a multi-choice dialog over whichever list applies.
	 */
	private void setMaterials() {
		ArrayList<Item> aux_list_category = new ArrayList<>();
		ArrayList<Item> aux_list = new ArrayList<>();

		// Each material keeps its links as JSON array strings of ids under the categories and
		// exercises keys; the break adds a material at most once per list, and a malformed array
		// is logged and skips that material for that list.
		for (Item mInfo : TrainingPlanConfigSingleton.getSingletonInstance().trainingMaterials){
			if (mInfo.otherParams.get("categories")!=null&&!mInfo.otherParams.get("categories").equals("")) {
				JSONArray categoryArray = null;
				try {
					categoryArray = new JSONArray(mInfo.otherParams.get("categories"));
					for (int i = 0; i < categoryArray.length(); i++) {
						if (Integer.valueOf(categoryArray.getInt(i)) == idMainCategory) {
							aux_list_category.add(mInfo);
							break;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (mInfo.otherParams.get("exercises")!=null&&!mInfo.otherParams.get("exercises").equals("")) {
				JSONArray exercisesArray = null;
				try {
					exercisesArray = new JSONArray(mInfo.otherParams.get("exercises"));
					for (int i = 0; i < exercisesArray.length(); i++) {
						if (Integer.valueOf(exercisesArray.getInt(i)) == id) {
							aux_list.add(mInfo);
							break;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// materials tied to the exercise take precedence over those tied to its category
		if (aux_list.size()<=0){
			// With no match in either list the button stays hidden and no click handler is
			// attached.
			if (aux_list_category.size()<=0) {
				buttonMaterials.setVisibility(View.GONE);
				return;
			}
		}
		else {
			aux_list_category.clear();
			aux_list_category = aux_list;
		}

		final ArrayList<Item> aux = aux_list_category;

		final ArrayList<String> strings = new ArrayList<>();

		// Shared by the dialog and its buttons: the multi-choice dialog writes each toggle
		// straight into this array, so Save reads it and Cancel must reset it from materials.
		final boolean[] checkedItems = new boolean[aux.size()];

		int cont=0;
		String titleForButton="";
		// Pre-checks materials already selected and joins their names for the button, e.g.
		// selected materials A and B give "A, B".
		for(Item mInfo : aux){
			strings.add(mInfo.desc);
			checkedItems[cont]=materials.contains(mInfo.id);

			//add text
			if (materials.contains(mInfo.id)){
				if (!titleForButton.equals(""))
					titleForButton+=", ";

				titleForButton+=mInfo.desc;
			}

			cont++;
		}

		setTitleForButtons(buttonMaterials, titleForButton);

		buttonMaterials.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymManageExercisesValuesActivity.this);
				builder.setTitle(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_4));

				builder.setMultiChoiceItems(strings.toArray(new CharSequence[strings.size()]), checkedItems,
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							}
						});
				builder.setPositiveButton(R.string.save_label2, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Rebuilds the selection from the array in list order; previously selected
						// ids that are not in this list are dropped.
						materials.clear();

						String titleForButton="";
						for (int i=0; i<checkedItems.length; i++){
							if (checkedItems[i]){
								if (!titleForButton.equals(""))
									titleForButton+=", ";

								titleForButton+=strings.get(i);

								materials.add(aux.get(i).id);
							}
						}

						setTitleForButtons(buttonMaterials, titleForButton);
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						//restore stuff
						int cont=0;
						// Undoes the toggles made in the dialog so reopening it shows the last
						// saved selection.
						for (Item mInfo : aux){
							checkedItems[cont]= materials.contains(mInfo.id);
							cont++;
						}

					}
				});

				builder.create().show();

			}
		});
	}

	/**
	 * An empty selection shows the prompt string in italics. Titles splitting into more than two
	 * comma-separated parts become a count: "A, B, C" splits into 3 parts, so number_selected is
	 * formatted with 3, while "A, B" is shown as is.
	 */
	private void setTitleForButtons(Button mButton, String titleForButton) {
		if (titleForButton.equals("")){
			titleForButton=getString(R.string.seletc_material_label);
			mButton.setTypeface(null, Typeface.ITALIC);
		}
		else
			mButton.setTypeface(null, Typeface.NORMAL);

		if (titleForButton.split(",").length>2){
			int numberSelected=titleForButton.split(",").length;
			mButton.setText(String.format(getString(R.string.number_selected), numberSelected));
		}

		else
			mButton.setText(titleForButton);
	}

	/**
	 * Returns the edited parameters, the observation text and the material ids; the phase list and
	 * index go back exactly as they arrived in the extras.
	 */
	public void save() {
		Intent returnData = new Intent();

		returnData.putExtra("allFases", allFases);

		returnData.putExtra("indexChoosenFase", indexChoosenFase);

		returnData.putExtra("prescriptionParameters", prescriptionParameters);

		returnData.putExtra("observacoes", editTextObs.getText().toString());

		returnData.putExtra("materials", materials);

		//set result
		setResult(ConstantsNew.EXERCISE_SUCCESS, returnData);

		finishActivity();
	}

	public void finishActivity() {
		finish();
		hideKeyboard();
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		try {
			// getCurrentFocus returns null when no view has focus; the resulting exception is
			// caught and logged, and the keyboard is left as it is.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
