/*
 * Lets the user pick how an item repeats and returns that choice to the caller as a JSON string.
 * onCreate restores the index fields and the two weekday lists from the "jsonRepetition" extra.
 * importarAssets binds the views, and setLayout then wires each picker dialog and checkbox. Every
 * change writes one field and calls setDynamicLayout, which shows or hides the panels, syncs the
 * checkboxes, rebuilds jsonRepetition and shows the summary text. save rebuilds the JSON, puts it
 * in the result intent and finishes, so the saved data always matches the fields at that moment.
 */
package com.syrevan.FMFitnessMove;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrevan.FMFitnessMove.library.ConstantsNew;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe que permite escolher a periodicidade de um determinado item, seja nota, lembrete ou tarefa.
 */
public class VirtualGymTaskEditorRepeatTaskActivity extends CustomAppCompatActivity {


    RelativeLayout relativeLayoutMonthly;

    /**
     * Position in ConstantsNew.allReps chosen in the type dialog. setDynamicLayout reacts to 1
     * (weekday checkboxes), 2 (monthly panel), 4 (days-after panel) and 5 (custom panel). Any
     * other value shows none of these panels.
     */
    int indexOfRepetition = 0;

    TextView buttonDaysAfterConclusion;


    CheckBox on_the;
    TextView on_the_number , on_the_day_of_week;


    CheckBox on_day;
    TextView on_day_number , textView_on_day;

    /**
     * 0 means the on_the option is selected and 1 means on_day. It drives which monthly controls
     * are enabled and coloured in setDynamicLayout.
     */
    int index_montly = 0;
    int index_montly_on_the_number = 0;
    int index_montly_on_the_day_of_week = 0;
    int index_montly_on_day_number = 0;
    /**
     * All picker indices are zero-based positions in their dialogs and are shown as index + 1, so
     * this default of 6 is displayed as "7".
     */
    int index_days_after_conclusiuon = 6;
    int index_custom_number = 0;
    int index_custom_type = 0;

    TextView buttonSave,buttonChooseRepetitionType;

    CheckBox mon, tue, wed, thu, fri, sat, sun;

    /**
     * Rebuilt by createJson on every layout refresh, so after onCreate it mirrors the current
     * fields rather than the extra that was passed in.
     */
    JSONObject jsonRepetition;


    LinearLayout linearLayoutWeekly1 , linearLayoutWeekly2;

    /**
     * Weekday indices 0 (mon) to 6 (sun), as assigned by the checkbox listener. The first list is
     * used in mode 1; the second in mode 5 with custom type 0.
     */
    ArrayList<Integer> allSelecteDayWeeks = new ArrayList<>();
    ArrayList<Integer> allCustomSelecteDayWeeks = new ArrayList<>();

    TextView textViewResult;
    LinearLayout linearLayoutSave;

    RelativeLayout relativeLayoutPeriodicly, relativeLayoutCustom;
    TextView custom_number , custom_type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.repeat_task_editor);

        // Views must be bound first, because setLayout and setDynamicLayout dereference these
        // fields.
        importarAssets();

        Bundle extras = getIntent().getExtras();
        if(extras != null){
            try {
                // Missing keys keep their field defaults. A JSONException stops reading at the
                // failing key, so keys read before it stay applied and the rest keep their
                // defaults.
                jsonRepetition = new JSONObject(extras.getString("jsonRepetition"));
                if (jsonRepetition != null){
                    if (jsonRepetition.has("indexOfRepetition")){
                        indexOfRepetition = jsonRepetition.getInt("indexOfRepetition");
                    }
                    if (jsonRepetition.has("index_montly")){
                        index_montly = jsonRepetition.getInt("index_montly");
                    }
                    if (jsonRepetition.has("index_montly_on_the_number")){
                        index_montly_on_the_number = jsonRepetition.getInt("index_montly_on_the_number");
                    }
                    if (jsonRepetition.has("index_montly_on_the_day_of_week")){
                        index_montly_on_the_day_of_week = jsonRepetition.getInt("index_montly_on_the_day_of_week");
                    }
                    if (jsonRepetition.has("index_montly_on_day_number")){
                        index_montly_on_day_number = jsonRepetition.getInt("index_montly_on_day_number");
                    }
                    if (jsonRepetition.has("index_days_after_conclusiuon")){
                        index_days_after_conclusiuon = jsonRepetition.getInt("index_days_after_conclusiuon");
                    }
                    if (jsonRepetition.has("index_custom_number")){
                        index_custom_number = jsonRepetition.getInt("index_custom_number");
                    }
                    if (jsonRepetition.has("index_custom_type")){
                        index_custom_type = jsonRepetition.getInt("index_custom_type");
                    }

                    // Values are added as they are, with no range check; only values 0 to 6
                    // correspond to a checkbox.
                    if (jsonRepetition.has("allSelecteDayWeeks")){
                        JSONArray ja =  jsonRepetition.getJSONArray("allSelecteDayWeeks");
                        for (int i = 0; i < ja.length(); i++) {
                            Integer month = ja.getInt(i);
                            allSelecteDayWeeks.add(month);
                        }
                    }

                    if (jsonRepetition.has("allCustomSelecteDayWeeks")){
                        JSONArray ja =  jsonRepetition.getJSONArray("allCustomSelecteDayWeeks");
                        for (int i = 0; i < ja.length(); i++) {
                            Integer month = ja.getInt(i);
                            allCustomSelecteDayWeeks.add(month);
                        }
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Runs after the fields are restored, so the first setDynamicLayout call reflects the
        // incoming repetition.
        setLayout();


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.periodicidade_label);
    }

    private void importarAssets() {

        textViewResult = (TextView) findViewById(R.id.textViewResult);
        linearLayoutSave= (LinearLayout) findViewById(R.id.linearLayoutSave);

        buttonChooseRepetitionType = (TextView) findViewById(R.id.buttonChooseRepetitionType);
        buttonSave = (TextView) findViewById(R.id.buttonSave);

        linearLayoutWeekly1 = (LinearLayout) findViewById(R.id.linearLayoutWeekly1);
        linearLayoutWeekly2 = (LinearLayout) findViewById(R.id.linearLayoutWeekly2);

        mon = (CheckBox) findViewById(R.id.mon);
        tue = (CheckBox) findViewById(R.id.tue);
        wed = (CheckBox) findViewById(R.id.wed);
        thu = (CheckBox) findViewById(R.id.thu);
        fri = (CheckBox) findViewById(R.id.fri);
        sat = (CheckBox) findViewById(R.id.sat);
        sun = (CheckBox) findViewById(R.id.sun);

        relativeLayoutMonthly = (RelativeLayout) findViewById(R.id.relativeLayoutMonthly);

        on_the = (CheckBox) findViewById(R.id.on_the);
        on_the_number = (TextView) findViewById(R.id.on_the_number);
        on_the_day_of_week = (TextView) findViewById(R.id.on_the_day_of_week);

        on_day = (CheckBox) findViewById(R.id.on_day);
        textView_on_day = (TextView) findViewById(R.id.textView_on_day);
        on_day_number = (TextView) findViewById(R.id.on_day_number);


        relativeLayoutPeriodicly = (RelativeLayout) findViewById(R.id.relativeLayoutPeriodicly);
        buttonDaysAfterConclusion = (TextView) findViewById(R.id.buttonDaysAfterConclusion);



        relativeLayoutCustom = (RelativeLayout) findViewById(R.id.relativeLayoutCustom);
        custom_number = (TextView) findViewById(R.id.custom_number);
        custom_type = (TextView) findViewById(R.id.custom_type);


        // Every picker gets a 15dp arrow here; setDynamicLayout later swaps the monthly ones to
        // down_grey at 12dp when their option is not selected.
        LayoutUtilities.setRightDrawable(this, buttonChooseRepetitionType, R.drawable.down_branco, LayoutUtilities.dp2px(this, 15));
        LayoutUtilities.setRightDrawable(this, buttonDaysAfterConclusion, R.drawable.down_branco, LayoutUtilities.dp2px(this, 15));
        LayoutUtilities.setRightDrawable(this, on_day_number, R.drawable.down_branco, LayoutUtilities.dp2px(this, 15));
        LayoutUtilities.setRightDrawable(this, on_the_day_of_week, R.drawable.down_branco, LayoutUtilities.dp2px(this, 15));
        LayoutUtilities.setRightDrawable(this, on_the_number, R.drawable.down_branco, LayoutUtilities.dp2px(this, 15));
        LayoutUtilities.setRightDrawable(this, custom_type, R.drawable.down_branco, LayoutUtilities.dp2px(this, 15));
        LayoutUtilities.setRightDrawable(this, custom_number, R.drawable.down_branco, LayoutUtilities.dp2px(this, 15));

        LayoutUtilities.setLeftDrawable(this, buttonSave, R.drawable.guardar_18, LayoutUtilities.dp2px(this, 12));
    }



    private void setLayout() {


        // The footer button and the menu save item both end in save().
        linearLayoutSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });


        // Set before any checked-change listener is attached, so these calls trigger no refresh
        // and do not change index_montly.
        on_the.setChecked(index_montly == 0);
        on_day.setChecked(index_montly == 1);


        // The clicked position becomes indexOfRepetition directly, so the order of
        // ConstantsNew.allReps must match the mode numbers tested in setDynamicLayout.
        ArrayList<String> reps = new ArrayList<>();
        for (Integer rep : ConstantsNew.allReps){
            reps.add(getString(rep));
        }
        AlertDialog.Builder builderReps = new AlertDialog.Builder(this);
        builderReps.setTitle("")
                .setItems(reps.toArray(new CharSequence[reps.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int repeticao) {
                        indexOfRepetition = repeticao;
                        // The lists are cleared before the refresh, so the boxes and the summary
                        // shown now match the emptied lists that save() will store.
                        allSelecteDayWeeks.clear();
                        allCustomSelecteDayWeeks.clear();
                        setDynamicLayout();
                    }
                });
        buttonChooseRepetitionType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builderReps.create().show();
            }
        });


        // One listener is shared by all seven weekday boxes and maps the view id to a weekday
        // index, e.g. wed becomes 2.
        CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Integer dayWeek = null;
                if(mon.getId() == buttonView.getId()){
                    dayWeek = 0;
                }else if(tue.getId() == buttonView.getId()){
                    dayWeek = 1;
                }else if(wed.getId() == buttonView.getId()){
                    dayWeek = 2;
                }else if(thu.getId() == buttonView.getId()){
                    dayWeek = 3;
                }else if(fri.getId() == buttonView.getId()){
                    dayWeek = 4;
                }else if(sat.getId() == buttonView.getId()){
                    dayWeek = 5;
                }else if(sun.getId() == buttonView.getId()){
                    dayWeek = 6;
                }
                // Ignores any button that is not one of the seven weekday boxes.
                if(dayWeek == null){
                    return;
                }
                // Selections are recorded only in mode 1, or in mode 5 with custom type 0; in
                // other modes the box change just triggers a refresh.
                if (indexOfRepetition == 1){
                    if(isChecked){
                        if(!allSelecteDayWeeks.contains(dayWeek)) allSelecteDayWeeks.add(dayWeek);
                    }else{
                        // dayWeek is an Integer, so remove(Object) deletes the value rather than
                        // an index. For example, unchecking wed removes the entry 2 wherever it
                        // sits in the list.
                        allSelecteDayWeeks.remove(dayWeek);
                    }
                }else if (indexOfRepetition == 5){
                    if (index_custom_type == 0){
                        if(isChecked){
                            if(!allCustomSelecteDayWeeks.contains(dayWeek)) allCustomSelecteDayWeeks.add(dayWeek);
                        }else{
                            allCustomSelecteDayWeeks.remove(dayWeek);
                        }
                    }
                }
                // The refresh calls setWeekDays, which re-enters this listener only for boxes
                // whose checked state actually changes.
                setDynamicLayout();
            }
        };
        mon.setOnCheckedChangeListener(checkedListener);
        tue.setOnCheckedChangeListener(checkedListener);
        wed.setOnCheckedChangeListener(checkedListener);
        thu.setOnCheckedChangeListener(checkedListener);
        fri.setOnCheckedChangeListener(checkedListener);
        sat.setOnCheckedChangeListener(checkedListener);
        sun.setOnCheckedChangeListener(checkedListener);


        on_the.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Keeps the two monthly options exclusive. Checking on_the unchecks on_day, and
                // on_day's listener then sets on_the to the state it already has, so the chain
                // stops. Unchecking on_the checks on_day, whose listener sets index_montly to 1.
                on_day.setChecked(!isChecked);
                if(isChecked){
                    index_montly = 0;
                }
                setDynamicLayout();
            }
        });


        // Labels come from ConstantsNew.allWeekDaysMonthlyRep. The clicked position is stored
        // as-is and later used to look up the same list in setDynamicLayout.
        ArrayList<String> allOcorranceWeekDays = new ArrayList<>();
        for (Integer week : ConstantsNew.allWeekDaysMonthlyRep){
            allOcorranceWeekDays.add(getString(week));
        }
        AlertDialog.Builder buildeOcorranceWeekDays = new AlertDialog.Builder(this);
        buildeOcorranceWeekDays.setTitle("")
                .setItems(allOcorranceWeekDays.toArray(new CharSequence[allOcorranceWeekDays.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int index) {
                        index_montly_on_the_number = index;
                        setDynamicLayout();
                    }
                });
        on_the_number.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buildeOcorranceWeekDays.create().show();
            }
        });


        // Same position-to-label contract, using ConstantsNew.allWeekDays for the weekday shown
        // after the occurrence.
        ArrayList<String> all_week_day = new ArrayList<>();
        for (Integer week : ConstantsNew.allWeekDays){
            all_week_day.add(getString(week));
        }
        AlertDialog.Builder buildeWeekDays = new AlertDialog.Builder(this);
        buildeWeekDays.setTitle("")
                .setItems(all_week_day.toArray(new CharSequence[all_week_day.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int index) {
                        index_montly_on_the_day_of_week = index;
                        setDynamicLayout();
                    }
                });
        on_the_day_of_week.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buildeWeekDays.create().show();
            }
        });


        // Mirror of the on_the listener: checking sets index_montly to 1, and unchecking flips
        // on_the on, which sets it back to 0.
        on_day.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                on_the.setChecked(!isChecked);
                if(isChecked){
                    index_montly = 1;
                }
                setDynamicLayout();
            }
        });


        // Dias 1 a 28, e o índice 28 representa o último dia do mês
        ArrayList<String> all_days = new ArrayList<>();
        // The stored value is the position, so the day is index + 1, e.g. position 14 is day 15.
        // Position 28 is the only one not stored as a day number.
        for (int i = 0; i < 29; i++){
            if(i == 28){
                all_days.add(getString(R.string.last));
            }else{
                all_days.add(String.valueOf(i + 1));
            }
        }
        AlertDialog.Builder buildeDayMonth = new AlertDialog.Builder(this);
        buildeDayMonth.setTitle("")
                .setItems(all_days.toArray(new CharSequence[all_days.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int index) {
                        index_montly_on_day_number = index;
                        setDynamicLayout();
                    }
                });
        on_day_number.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buildeDayMonth.create().show();
            }
        });



        ArrayList<String> a_days = new ArrayList<>();
        // 60 entries, positions 0 to 59, displayed as 1 to 60.
        for (int i = 0; i < 60; i++){
            a_days.add(String.valueOf(i + 1));
        }
        AlertDialog.Builder bA_days = new AlertDialog.Builder(this);
        bA_days.setTitle("")
                .setItems(a_days.toArray(new CharSequence[a_days.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int index) {
                        index_days_after_conclusiuon = index;
                        setDynamicLayout();
                    }
                });
        buttonDaysAfterConclusion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bA_days.create().show();
            }
        });







        ArrayList<String> customNumbers = new ArrayList<>();
        // 12 entries, positions 0 to 11, displayed as 1 to 12.
        for (int i = 0; i < 12; i++){
            customNumbers.add(String.valueOf(i + 1));
        }
        AlertDialog.Builder bCustomNumbers = new AlertDialog.Builder(this);
        bCustomNumbers.setTitle("")
                .setItems(customNumbers.toArray(new CharSequence[customNumbers.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int index) {
                        index_custom_number = index;
                        setDynamicLayout();
                    }
                });
        custom_number.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bCustomNumbers.create().show();
            }
        });



        ArrayList<String> customTypes = new ArrayList<>();
        // Custom type position 0 makes setDynamicLayout show the weekday boxes, and position 1
        // shows the monthly panel. The position indexes ConstantsNew.allCustomTypes.
        for (Integer type : ConstantsNew.allCustomTypes){
            customTypes.add(getString(type));
        }
        AlertDialog.Builder bCustomTypes = new AlertDialog.Builder(this);
        bCustomTypes.setTitle("")
                .setItems(customTypes.toArray(new CharSequence[customTypes.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int index) {
                        index_custom_type = index;
                        setDynamicLayout();
                    }
                });
        custom_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bCustomTypes.create().show();
            }
        });

        // Initial pass fills every label and builds the first JSON and summary from the restored
        // fields.
        setDynamicLayout();
    }

    /**
     * Recomputes the whole screen from the fields alone, so it can be called after any single
     * change without tracking what changed.
     */
    private void setDynamicLayout() {
        buttonChooseRepetitionType.setText(ConstantsNew.allReps.get(indexOfRepetition));
        // Weekday rows appear in mode 1, or in mode 5 with custom type 0. The monthly panel
        // appears in mode 2, or in mode 5 with custom type 1.
        linearLayoutWeekly1.setVisibility((indexOfRepetition == 1 || (indexOfRepetition == 5 && index_custom_type == 0)) ? View.VISIBLE : View.GONE);
        linearLayoutWeekly2.setVisibility((indexOfRepetition == 1 || (indexOfRepetition == 5 && index_custom_type == 0)) ? View.VISIBLE : View.GONE);
        relativeLayoutMonthly.setVisibility((indexOfRepetition == 2 || (indexOfRepetition == 5 && index_custom_type == 1)) ? View.VISIBLE : View.GONE);


        on_the_number.setEnabled(index_montly == 0);
        // These lookups assume the stored indices fit the ConstantsNew lists; an out-of-range
        // index restored from the extra makes the lookup fail.
        on_the_number.setText(ConstantsNew.allWeekDaysMonthlyRep.get(index_montly_on_the_number));
        on_the_day_of_week.setEnabled(index_montly == 0);
        on_the_day_of_week.setText(ConstantsNew.allWeekDays.get(index_montly_on_the_day_of_week));
        // In mode 5 the day number stays enabled whatever index_montly is, because the on_day
        // checkbox is hidden there and textView_on_day labels the picker instead.
        on_day_number.setEnabled(index_montly == 1 || indexOfRepetition == 5);
        // Position 28 shows the "last" label; any other position shows index + 1, e.g. 0 shows
        // "1".
        if(index_montly_on_day_number == 28){
            on_day_number.setText(R.string.last);
        }else{
            on_day_number.setText(String.valueOf(index_montly_on_day_number + 1));
        }



        relativeLayoutPeriodicly.setVisibility((indexOfRepetition == 4) ? View.VISIBLE : View.GONE);
        buttonDaysAfterConclusion.setText(String.valueOf(index_days_after_conclusiuon + 1));


        relativeLayoutCustom.setVisibility((indexOfRepetition == 5) ? View.VISIBLE : View.GONE);
        custom_number.setText(String.valueOf(index_custom_number + 1));
        custom_type.setText(ConstantsNew.allCustomTypes.get(index_custom_type));


        // In custom mode only the day-number picker, with its plain label, remains from the
        // monthly controls.
        on_the.setVisibility((indexOfRepetition == 5) ? View.GONE : View.VISIBLE);
        on_the_number.setVisibility((indexOfRepetition == 5) ? View.GONE : View.VISIBLE);
        on_the_day_of_week.setVisibility((indexOfRepetition == 5) ? View.GONE : View.VISIBLE);
        on_day.setVisibility((indexOfRepetition == 5) ? View.GONE : View.VISIBLE);
        textView_on_day.setVisibility((indexOfRepetition == 5) ? View.VISIBLE : View.GONE);


        // May fire the weekday listener for boxes whose state differs from the lists, which calls
        // this method again before the rest of this pass runs.
        setWeekDays();


        // The selected monthly option is drawn white with a 15dp arrow. The other option uses a
        // fixed non-white colour and the down_grey arrow at 12dp.
        if(index_montly == 0){
            on_the.setTextColor(Color.WHITE);
            on_the_number.setTextColor(Color.WHITE);
            on_the_day_of_week.setTextColor(Color.WHITE);
            LayoutUtilities.setRightDrawable(this, on_the_number, R.drawable.down_branco, LayoutUtilities.dp2px(this, 15));
            LayoutUtilities.setRightDrawable(this, on_the_day_of_week, R.drawable.down_branco, LayoutUtilities.dp2px(this, 15));
        }else{
            on_the.setTextColor(Color.parseColor("#b4b4b4"));
            on_the_number.setTextColor(Color.parseColor("#b4b4b4"));
            on_the_day_of_week.setTextColor(Color.parseColor("#b4b4b4"));
            LayoutUtilities.setRightDrawable(this, on_the_number, R.drawable.down_grey, LayoutUtilities.dp2px(this, 12));
            LayoutUtilities.setRightDrawable(this, on_the_day_of_week, R.drawable.down_grey, LayoutUtilities.dp2px(this, 12));
        }

        if(index_montly == 1){
            on_day.setTextColor(Color.WHITE);
            on_day_number.setTextColor(Color.WHITE);
            LayoutUtilities.setRightDrawable(this, on_day_number, R.drawable.down_branco, LayoutUtilities.dp2px(this, 15));
        }else{
            on_day.setTextColor(Color.parseColor("#b4b4b4"));
            on_day_number.setTextColor(Color.parseColor("#b4b4b4"));
            LayoutUtilities.setRightDrawable(this, on_day_number, R.drawable.down_grey, LayoutUtilities.dp2px(this, 12));
        }












        // Cleared first, so the summary stays empty when no message is produced.
        textViewResult.setText("");
        try {
            // Overwrites jsonRepetition, so the summary is computed from the current fields.
            createJson();
            if(jsonRepetition != null){
                String message = VirtualGymTaskEditorActivity.createRepetitionMessage(this, jsonRepetition);
                // Text is shown only when createRepetitionMessage returns a non-null result.
                if(message != null){
                    textViewResult.setText(message);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Only mode 1, and mode 5 with custom type 0, write the boxes. In other modes the boxes keep
     * their previous state while hidden.
     */
    private void setWeekDays() {
        if (indexOfRepetition == 1){
            mon.setChecked(allSelecteDayWeeks.contains(0));
            tue.setChecked(allSelecteDayWeeks.contains(1));
            wed.setChecked(allSelecteDayWeeks.contains(2));
            thu.setChecked(allSelecteDayWeeks.contains(3));
            fri.setChecked(allSelecteDayWeeks.contains(4));
            sat.setChecked(allSelecteDayWeeks.contains(5));
            sun.setChecked(allSelecteDayWeeks.contains(6));
        }else if (indexOfRepetition == 5){
            if (index_custom_type == 0){
                mon.setChecked(allCustomSelecteDayWeeks.contains(0));
                tue.setChecked(allCustomSelecteDayWeeks.contains(1));
                wed.setChecked(allCustomSelecteDayWeeks.contains(2));
                thu.setChecked(allCustomSelecteDayWeeks.contains(3));
                fri.setChecked(allCustomSelecteDayWeeks.contains(4));
                sat.setChecked(allCustomSelecteDayWeeks.contains(5));
                sun.setChecked(allCustomSelecteDayWeeks.contains(6));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.repeat_task_editor_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer id = item.getItemId();

        // Finishing here skips setResult, so the caller gets no "jsonRepetition" extra.
        if (id == android.R.id.home) {
            this.finish();
            return true;
        } else if (id == R.id.save) {
            // save() already calls finish(); the flow still continues to the super call below.
            save();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a fresh object each time and writes every key that onCreate reads, so passing the
     * result back in restores the same screen.
     */
    private void createJson() {
        jsonRepetition = new JSONObject();
        try {
            jsonRepetition.put("indexOfRepetition", indexOfRepetition);
            jsonRepetition.put("index_montly", index_montly);
            jsonRepetition.put("index_montly_on_the_number", index_montly_on_the_number);
            jsonRepetition.put("index_montly_on_the_day_of_week", index_montly_on_the_day_of_week);
            jsonRepetition.put("index_montly_on_day_number", index_montly_on_day_number);
            jsonRepetition.put("index_days_after_conclusiuon", index_days_after_conclusiuon);
            jsonRepetition.put("index_custom_number", index_custom_number);
            jsonRepetition.put("index_custom_type", index_custom_type);

            // Days are written in list order, which is the order in which they were checked.
            JSONArray ja = new JSONArray();
            for (Integer day : allSelecteDayWeeks){
                ja.put(day);
            }
            jsonRepetition.put("allSelecteDayWeeks", ja);

            JSONArray jc = new JSONArray();
            for (Integer day : allCustomSelecteDayWeeks){
                jc.put(day);
            }
            jsonRepetition.put("allCustomSelecteDayWeeks", jc);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns result code 1 with the JSON string under the same "jsonRepetition" key that onCreate
     * reads.
     */
    private void save() {
        createJson();
        Intent resultIntent = new Intent();
        resultIntent.putExtra("jsonRepetition", jsonRepetition.toString());
        setResult(1, resultIntent);
        finish();
    }

}
