package com.syrevan.FMFitnessMove;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.TrainingPlanConfigSingleton;
import com.syrevan.FMFitnessMove.library.TrainingPlanConfigSingleton.Item;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import org.json.JSONObject;

public class VirtualGymManageTrainPlanAtivity extends CustomAppCompatActivity {

  SharedPreferences prefs;
  ArrayList<TrainingPlanConfigSingleton.Item> tiposPlanos;
  HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>> exercises;
  int indexTiposPlanos;
  boolean accessPermission;
  Boolean clubPlan;
  String preDefPlanName;
  ArrayList<String> preDefSelectedGyms;

  CustomAdapter adapter;

  public static int lastAddedId = -1;
  ArrayList<TrainingPlanConfigSingleton.Item> tiposPlanosTemp;
  HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>> exercisesTemp;
  public Boolean exitDialogFlag;
  JSONObject jsonResponseTemp;

  private void savePlanAsPreDefinedDialog() {
    this.preDefPlanName = "";
    this.clubPlan = false;
    // Reset on every opening so choices from an earlier dialog don't carry over.
    if (this.preDefSelectedGyms == null) {
      this.preDefSelectedGyms = new ArrayList<>();
    }
    this.preDefSelectedGyms.clear();
    String listOfGyms = this.prefs.getString("listOfGyms", "");
    // An empty preference still splits into one empty entry, so gyms never has size 0.
    final ArrayList<String> gyms = new ArrayList<>(Arrays.asList(listOfGyms.split(";")));
    android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
    LayoutInflater           inflater           = LayoutInflater.from(this);
    View                     subView            = inflater.inflate(R.layout.save_plan_as_pre_def_dialog_2, null);
    EditText                 editTextDialog     = (EditText) subView.findViewById(R.id.editTextName);
    TextView                 textViewCanSaveClubPlansLabels = (TextView) subView.findViewById(R.id.textViewCanSaveClubPlansLabels);
    RadioGroup               textViewCanSaveClubPlans = (RadioGroup) subView.findViewById(R.id.textViewCanSaveClubPlans);
    final RadioButton        radioButtonPersonal = (RadioButton) subView.findViewById(R.id.radioButtonPersonal);
    final RadioButton        radioButtonClub = (RadioButton) subView.findViewById(R.id.radioButtonClub);
    final TextView           textViewClubsLabel = (TextView) subView.findViewById(R.id.textViewClubsLabel);
    Button                   buttonCancel = (Button) subView.findViewById(R.id.buttonCancel);
    Button                   buttonSave   = (Button) subView.findViewById(R.id.buttonSave);
    final CheckBox           checkBoxSelectAll = (CheckBox) subView.findViewById(R.id.checkBoxSelectAll);
    final LinearLayout       allClubs = (LinearLayout) subView.findViewById(R.id.allClubs);

    textViewCanSaveClubPlansLabels.setVisibility(this.accessPermission ? View.VISIBLE : View.GONE);
    textViewCanSaveClubPlans.setVisibility(this.accessPermission ? View.VISIBLE : View.GONE);
    if (this.accessPermission) {
      View.OnClickListener l = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          VirtualGymManageTrainPlanAtivity.this.clubPlan = radioButtonClub.isChecked();
          // The club picker is shown only for club plans with more than one gym; with a single
          // gym, save selects it implicitly.
          textViewClubsLabel.setVisibility(((VirtualGymManageTrainPlanAtivity.this.clubPlan) && (gyms.size() > 1)) ? View.VISIBLE : View.GONE);
          checkBoxSelectAll.setVisibility(((VirtualGymManageTrainPlanAtivity.this.clubPlan) && (gyms.size() > 1)) ? View.VISIBLE : View.GONE);
          allClubs.setVisibility(((VirtualGymManageTrainPlanAtivity.this.clubPlan) && (gyms.size() > 1)) ? View.VISIBLE : View.GONE);
        }
      };

      radioButtonPersonal.setOnClickListener(l);
      radioButtonClub.setOnClickListener(l);
    }
    editTextDialog.addTextChangedListener(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}

      @Override
      public void afterTextChanged(Editable s) {
        VirtualGymManageTrainPlanAtivity.this.preDefPlanName = s.toString();
      }
    });

    final ArrayList<CheckBox> checkBoxes = new ArrayList<>();
    allClubs.removeAllViews();
    for (final String gym : gyms) {
      CheckBox ch = new CheckBox(this);
      ch.setText(gym);
      ch.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      ch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          // The list follows the checkbox states; "select all" toggles each box, which goes
          // through this same listener.
          if (isChecked) VirtualGymManageTrainPlanAtivity.this.preDefSelectedGyms.add(gym);
          else VirtualGymManageTrainPlanAtivity.this.preDefSelectedGyms.remove(gym);
        }
      });
      checkBoxes.add(ch);
      allClubs.addView(ch);
    }

    checkBoxSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        for (CheckBox ch : checkBoxes) {
          ch.setChecked(isChecked);
        }
      }
    });

    alertDialogBuilder.setView(subView);
    final android.support.v7.app.AlertDialog dialog = alertDialogBuilder.create();
    buttonCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();
      }
    });
    buttonSave.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // With a single gym the checkbox list is hidden, so that gym is selected implicitly; this
        // runs on every tap, so repeated failed saves add it again.
        if (gyms.size() == 1) VirtualGymManageTrainPlanAtivity.this.preDefSelectedGyms.add(gyms.get(0));
        StringBuilder warningMessage = new StringBuilder("");
        // Warnings are built up into one message; the first problem adds the common prefix, so the
        // "_1" variants are used only when no earlier warning exists.
        if (VirtualGymManageTrainPlanAtivity.this.preDefPlanName.equals("")) {
          if (warningMessage.length() == 0) {
            warningMessage.append(VirtualGymManageTrainPlanAtivity.this.getString(R.string.pre_def_no_name_warning_1));
          }
          warningMessage.append(" ");
          warningMessage.append(VirtualGymManageTrainPlanAtivity.this.getString(R.string.pre_def_no_name_warning_2));
        }
        // The personal/club choice is required only for users allowed to save club plans.
        if ((!radioButtonClub.isChecked()) && (!radioButtonPersonal.isChecked()) && (VirtualGymManageTrainPlanAtivity.this.accessPermission)) {
          if (warningMessage.length() == 0) {
            warningMessage.append(VirtualGymManageTrainPlanAtivity.this.getString(R.string.pre_def_no_name_warning_1));
            warningMessage.append(" ");
            warningMessage.append(VirtualGymManageTrainPlanAtivity.this.getString(R.string.pre_def_no_name_warning_3_1));
          } else {
            warningMessage.append(" ");
            warningMessage.append(VirtualGymManageTrainPlanAtivity.this.getString(R.string.pre_def_no_name_warning_3));
          }
        }

        // clubPlan is updated only by the radio listeners, which are attached only with
        // accessPermission.
        if ((VirtualGymManageTrainPlanAtivity.this.accessPermission) && (VirtualGymManageTrainPlanAtivity.this.clubPlan) && (VirtualGymManageTrainPlanAtivity.this.preDefSelectedGyms.size() == 0)) {
          if (warningMessage.length() == 0) {
            warningMessage.append(VirtualGymManageTrainPlanAtivity.this.getString(R.string.pre_def_no_name_warning_1));
            warningMessage.append(" ");
            warningMessage.append(VirtualGymManageTrainPlanAtivity.this.getString(R.string.pre_def_no_name_warning_4_1));
          } else {
            warningMessage.append(" ");
            warningMessage.append(VirtualGymManageTrainPlanAtivity.this.getString(R.string.pre_def_no_name_warning_4));
          }
        }

        if (warningMessage.length() > 0) {
          VirtualGymManageTrainPlanAtivity.this.showAlertDialogMessage("", warningMessage.toString());
          // The dialog stays open so the user can correct the input.
          return;
        }
        VirtualGymManageTrainPlanAtivity.this.save(true);
        dialog.dismiss();
      }
    });
    dialog.show();
  }

  private void showAlertDialogPreDefAlert(String previousName) {
    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
    alertDialog.setTitle(R.string.load_predef_label);
    alertDialog.setMessage(String.format(this.getString(R.string.load_predef_message), previousName));
    alertDialog.setCancelable(false);
    alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Loading replaces the plan with unsaved content, so leaving now asks for confirmation.
        VirtualGymManageTrainPlanAtivity.this.exitDialogFlag = true;
        try {
          VirtualGymManageTrainPlanAtivity.this.processJson(VirtualGymManageTrainPlanAtivity.this.jsonResponseTemp, false);
        } catch (Exception e) { e.printStackTrace(); }
        // The pending response is consumed once; the neutral button checks for null before reusing
        // it.
        VirtualGymManageTrainPlanAtivity.this.jsonResponseTemp = null;
      }
    });
    alertDialog.setNeutralButton(R.string.more_options, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        try {
          if (VirtualGymManageTrainPlanAtivity.this.jsonResponseTemp != null) {
            // Cleared before processJson so the temp list holds only the pre-defined plan's types.
            VirtualGymManageTrainPlanAtivity.this.tiposPlanosTemp.clear();
            VirtualGymManageTrainPlanAtivity.this.processJson(VirtualGymManageTrainPlanAtivity.this.jsonResponseTemp, true);
          }

        } catch (Exception e) { e.printStackTrace(); }

        // 0 = only in the current plan, 1 = only in the pre-defined plan, 2 = in both
        final ArrayList<String> allTypes = new ArrayList<>();
        // Keyed by upper-cased desc so types that differ only in case are merged; allTypes keeps
        // the first spelling seen, in order.
        final HashMap< String , Integer > typeCounts = new HashMap<>();
        for (Item item : VirtualGymManageTrainPlanAtivity.this.tiposPlanos) {
          if (!typeCounts.containsKey(item.desc.toUpperCase())) {
            allTypes.add(item.desc);
            typeCounts.put(item.desc.toUpperCase(), 0);
          }
        }
        // A type already counted from the current plan becomes 2, otherwise it is new here and
        // becomes 1; if the same desc is repeated in the pre-defined plan, the second copy also
        // sets 2.
        for (Item item : VirtualGymManageTrainPlanAtivity.this.tiposPlanosTemp) {
          if (!typeCounts.containsKey(item.desc.toUpperCase())) {
            allTypes.add(item.desc);
            typeCounts.put(item.desc.toUpperCase(), 1);
          } else typeCounts.put(item.desc.toUpperCase(), 2);
        }
        LayoutInflater inflater = (LayoutInflater) VirtualGymManageTrainPlanAtivity.this.getSystemService("layout_inflater");
        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this);
        View dialogView = inflater.inflate(R.layout.dialog_spinner_predef_more_options, null);

        alertDialog.setTitle(R.string.load_predef_label);
        LinearLayout linearLayout = (LinearLayout) dialogView.findViewById(R.id.linearLayout);
        linearLayout.removeAllViews();
        final HashMap< String, Integer > typesResults = new HashMap<>();
        for (final String desc : allTypes) {
          View dialogViewRow = inflater.inflate(R.layout.dialog_spinner_predef_more_options_row,null);
          TextView textViewDesc = (TextView) dialogViewRow.findViewById(R.id.textViewDesc);
          TextView textViewDesc2 = (TextView) dialogViewRow.findViewById(R.id.textViewDesc2);
          Spinner spinner = (Spinner) dialogViewRow.findViewById(R.id.spinner);
          final String descUpper = desc.toUpperCase();
          Integer val = typeCounts.get(descUpper);
          ArrayList<String> spinnerList = new ArrayList<>();
          final ArrayList<Integer> spinnerListValues = new ArrayList<>();
          String label;
          // Each row's default in typesResults equals the first spinner value, matching the
          // spinner's initial selection before the user touches it.
          if (val == 1) {
            label = VirtualGymManageTrainPlanAtivity.this.getString(R.string.preds_label_1);
            typesResults.put(descUpper, 5);
            spinnerList.add(VirtualGymManageTrainPlanAtivity.this.getString(R.string.preds_label_9));
            spinnerListValues.add( 5 );
            spinnerList.add(VirtualGymManageTrainPlanAtivity.this.getString(R.string.preds_label_10));
            spinnerListValues.add(6);
          } else {
            if (val == 2) {
              label = VirtualGymManageTrainPlanAtivity.this.getString(R.string.preds_label_2);
              typesResults.put(descUpper, 0);
              spinnerList.add(VirtualGymManageTrainPlanAtivity.this.getString(R.string.preds_label_4));
              spinnerListValues.add(0);
              spinnerList.add(VirtualGymManageTrainPlanAtivity.this.getString(R.string.preds_label_5));
              spinnerListValues.add(1);
              spinnerList.add(VirtualGymManageTrainPlanAtivity.this.getString(R.string.preds_label_6));
              spinnerListValues.add(2);
              spinnerList.add(VirtualGymManageTrainPlanAtivity.this.getString(R.string.preds_label_7));
              spinnerListValues.add(3);
            } else {
              label = VirtualGymManageTrainPlanAtivity.this.getString(R.string.preds_label_3);
              typesResults.put(descUpper, 4);
              spinnerList.add(VirtualGymManageTrainPlanAtivity.this.getString(R.string.preds_label_8));
              spinnerListValues.add(4);
              spinnerList.add(VirtualGymManageTrainPlanAtivity.this.getString(R.string.preds_label_6));
              spinnerListValues.add(2);
              spinnerList.add(VirtualGymManageTrainPlanAtivity.this.getString(R.string.preds_label_7));
              spinnerListValues.add(3);
            }
          }

          textViewDesc.setText(desc);
          textViewDesc2.setText(label);
          ArrayAdapter<String> adapter = new ArrayAdapter<String>(VirtualGymManageTrainPlanAtivity.this, android.R.layout.simple_spinner_item, spinnerList);
          adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
          spinner.setAdapter(adapter);
          spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
              // spinnerListValues is parallel to spinnerList, so the position maps straight to the
              // action code.
              typesResults.put(descUpper, spinnerListValues.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
          });
          linearLayout.addView(dialogViewRow);
        }

        alertDialog.setPositiveButton(R.string.load_predef_label, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            VirtualGymManageTrainPlanAtivity.this.loadPredefTrainPlanByParams(allTypes, typesResults);
          }
        });
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {

          }
        });
        alertDialog.setView(dialogView);
        alertDialog.create().show();
      }
    });

    alertDialog.setNegativeButton("Não", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    alertDialog.create().show();
  }

  /**
   * Applies the per-type choices from the "more options" dialog; typesResults must hold an entry
   * for every type in tiposPlanos and tiposPlanosTemp, keyed by the upper-cased desc, or the
   * unboxing of val throws.
   */
  private void loadPredefTrainPlanByParams(ArrayList<String> allTypes, HashMap<String, Integer> typesResults) {

    // 0 = replace, 1 = merge, 3 = delete type, 4 = clear, 5 = add the pre-defined type
    ArrayList<Integer> toDelete = new ArrayList<>();
    int i = 0;
    for (Item item : this.tiposPlanos) {
      Integer val = typesResults.get(item.desc.toUpperCase());
      // exercises is keyed by position in tiposPlanos, so i must advance once per type in the same
      // order as the list.
      if (val == 0) {
        this.exercises.get(i).clear();
        // For value 0 and 1 the type is in both plans, so the lookup by desc finds a real index in
        // tiposPlanosTemp.
        Integer toSetIndex = getIndexOfPlanByDesc(this.tiposPlanosTemp, item.desc);
        this.exercises.get(i).addAll(this.exercisesTemp.get(toSetIndex));
      } else {
        if (val == 1) {
          Integer toSetIndex = getIndexOfPlanByDesc(this.tiposPlanosTemp, item.desc);
          for (Item item1 : this.exercisesTemp.get(toSetIndex)) {
            // Phases with the same name, ignoring case, are merged by appending their sub-items;
            // any other item, or a phase with no match, is appended as is.
            if (item1.tag.equals("fase")) {
              boolean wasNotFound = true;
              Item toGo = null;
              for (Item item2 : this.exercises.get(i)) {
                if ( (item2.tag.equals("fase")) && (item2.desc.toUpperCase().equals(item1.desc.toUpperCase())) ) {
                  wasNotFound = false;
                  toGo = item2;
                  break;
                }
              }
              if (wasNotFound) this.exercises.get(i).add(item1);
              else toGo.subItems.addAll(item1.subItems);
            } else this.exercises.get(i).add(item1);
          }
        } else if (val == 3) {
          // Deletion is deferred because removing now would shift the positions that exercises is
          // keyed by while the loop still uses them.
          toDelete.add(i);
        } else if (val == 4) {
          this.exercises.get(i).clear();
        }
      }
      i++;
    }

    int j = 0;
    // j tracks the position in tiposPlanosTemp, which is also the key into exercisesTemp.
    for (Item item : this.tiposPlanosTemp) {
      Integer val = typesResults.get(item.desc.toUpperCase());
      if (val == 5) {
        this.tiposPlanos.add(item);
        // The new type goes at the end of tiposPlanos, so its exercises key is the new size minus
        // one; the list is shared with exercisesTemp, not copied.
        this.exercises.put(this.tiposPlanos.size() - 1, this.exercisesTemp.get(j));
      }
      j++;
    }

    // The temp structures are cleared only after the type-5 lists have been moved over; clearing
    // the map drops the keys but leaves the moved lists intact.
    this.tiposPlanosTemp.clear();
    this.exercisesTemp.clear();
    int removedItems = 0;
    // toDelete is in ascending order, so each earlier removal shifts later indexes down by one;
    // for example, deleting 1 and 3 calls deleteTypeByIndex(1) and then deleteTypeByIndex(2).
    for (Integer index : toDelete) {
      deleteTypeByIndex(index - removedItems);
      removedItems++;
    }
    this.indexTiposPlanos = 0;
    changePlanType();
  }

  /**
   * Case-insensitive search; when nothing matches it returns items.size(), one past the last
   * index, rather than -1.
   */
  private Integer getIndexOfPlanByDesc(ArrayList<Item> items, String desc) {
    Integer i = 0;
    for (Item item : items) {
      if (item.desc.toUpperCase().equals(desc.toUpperCase())) return i;
      i++;
    }
    return i;
  }

  private void getPreDefTrainingPlan(Boolean newArray, Item item ) {
    // newArray loads the plan into the temp structures for comparison; otherwise the current plan
    // is cleared first and replaced.
    if (newArray) {
      this.jsonResponseTemp = null;
      getTrainingPlan(item.id, true);
    }
    else {
      this.tiposPlanos.clear();
      this.exercises.clear();
      getTrainingPlan(item.id);
    }
  }

  public void exitDialog( ) {

    // exitDialogFlag is a Boolean and is unboxed here, so it must be set before this runs.
    if (!this.exitDialogFlag) {
      finish();
    } else {

      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
      builder.setTitle(R.string.leave_without_save);
      builder.setMessage(R.string.leave_message_label);
      builder.setPositiveButton(R.string.leave_label, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
          finish();
        }
      });
      builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
          paramDialogInterface.dismiss();
        }
      });
      builder.setIcon(android.R.drawable.ic_dialog_alert);
      builder.create().show();
    }
  }

  private void addType(  String desc, ArrayList<Integer> objectives, ArrayList< Integer > parameters ) {
    addType(null, desc, objectives, parameters);
  }

  private void addType(Integer id, String desc, ArrayList<Integer> objectives, ArrayList< Integer > parameters) {
    addType(id, desc, objectives, parameters, false);
  }

  /**
   * toTemp puts the type into the temp structures, which are used while a pre-defined plan is
   * being loaded; indexTiposPlanos is set in both cases.
   */
  private void addType(Integer id, String desc, ArrayList<Integer> objectives, ArrayList< Integer > parameters, Boolean toTemp) {
    // new types get decreasing negative ids until saved
    if (id == null) id = lastAddedId--;
    final Item item = new Item(0, id, desc);
    item.objetives = objectives;
    item.parameters = parameters;
    if (!toTemp) {
      this.tiposPlanos.add(item);
      this.indexTiposPlanos = this.tiposPlanos.size() - 1;
      // The exercises key is the type's position in tiposPlanos, matching the positional lookups
      // used elsewhere.
      this.exercises.put(this.indexTiposPlanos, new ArrayList<Item>());
      changePlanType();
    } else {
      this.tiposPlanosTemp.add(item);
      this.indexTiposPlanos = this.tiposPlanosTemp.size() - 1;
      this.exercisesTemp.put(this.indexTiposPlanos, new ArrayList<Item>());
    }

    setTypePlansLayout();
  }
}
