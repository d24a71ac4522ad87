/*
 * Screen that creates or edits one calendar entry for a gym: either an ordinary schedule assigned
 * to an employee, or a block restriction over employees, task types and schedule types. onCreate
 * reads the launch extras to choose create, edit-entry or edit-block mode and prefills the date,
 * time, type and gym widgets, and picker dialogs then update those fields and set the changed
 * flag. Saving calls saveDisp or saveBlock depending on blockSchedule. Each one checks the date
 * and times and posts JSON through RestClient. A 'status' field outside 200-299 in the reply
 * starts a token refresh, after which onTokenChange reruns the same save through requestToReload.
 * The ConfigBlock dialog stages checkbox edits in Block.newValue and commits them to Block.block
 * only on confirm.
 */
package com.syrevan.FMFitnessMove;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.library.Constants;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.Filtro;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.ListaPlanoTreino;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.FMFitnessMove.library.tokenObserver.Subject;
import com.syrevan.FMFitnessMove.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymCreateEventActivity extends CustomAppCompatActivity implements TokenObserver {

    /**
     * Parallel lists of schedule-type ids and labels: dispDescs.get(i) labels dispIDs.get(i), and
     * currentDisp indexes both. They are filled only from the arrayDisp extra, with the
     * block-schedule entry appended last.
     */
    private List<Integer> dispIDs;
    private List<String> dispDescs;

    /**
     * Employee numbers and labels for the currently chosen gym, index-aligned and addressed by
     * currentFunc. changeGym and getFunc replace both references instead of mutating a shared
     * list, and that is what lets a late server reply tell whether its gym is still the current
     * one.
     */
    private List<Integer> funcIDs;
    private List<String> funcDescs;

    /**
     * Per-gym cache of the employee lists, keyed by the raw entry from the listOfGyms preference
     * rather than the display name. Switching back to a gym that is already loaded reuses these
     * lists without a request.
     */
    private HashMap<String, List<Integer>> funcIDsByGym;
    private HashMap<String, List<String>> funcDescsByGym;

    /**
     * Launch flag read from the extras; together with edit it selects which prefill branch of
     * onCreate runs.
     */
    private Boolean block;
    /**
     * Block-configuration dialog currently in use. The grid adapter calls setAdapter on it when a
     * category tab is tapped, so it has to be assigned before its grid is shown, as configBlock()
     * does.
     */
    private ConfigBlock configBlock;
    private Subject mAccessTokenUtilities;
    /**
     * Which save to repeat after a token refresh: 1 for saveDisp, 2 for saveBlock, null when
     * nothing is pending.
     */
    private Integer requestToReload = null;

    private TextView buttonChooseDisp;
    /**
     * Index into dispIDs/dispDescs; -1 means no type has been picked, which saveDisp refuses when
     * creating.
     */
    private Integer currentDisp = -1;

    private LinearLayout linearLayoutFunc;
    private TextView buttonChooseFunc;
    private Integer currentFunc = -1;
    /**
     * True when the launch carried no arrayFunc. The employee section is then hidden, the
     * employees tab is dropped from the block dialog, and saveBlock sends only the signed-in
     * user's number.
     */
    private Boolean hideFunc = false;

    private EditText editTextTitle;
    private EditText editTextObs;
    private TextView buttonChooseGinasio;

    private TextView buttonConfigBlock;
    /**
     * Id of the schedule type appended to the type list; picking it switches the form into block
     * mode. It stays null when no arrayDisp extra was passed, and then showDisp never matches it.
     */
    private Integer blockScheduleId;

    private Boolean edit;
    /**
     * Set only when editing a normal entry; addDate then stops the picker from going earlier than
     * this many days before today.
     */
    private Integer maxDays;

    /**
     * Values copied from the extras when editing. On update saveDisp sends fk_idTipoHorario and
     * TipoHorario back unchanged, and numFuncionarioResponsavel replaces the signed-in user as the
     * preselected employee.
     */
    private String fk_idTipoHorario = null;
    private String fk_idGinasio = null;
    private String TipoHorario = null;
    private String numFuncionarioResponsavel = null;

    private TextView buttonSave;

    private SharedPreferences prefs;
    private RelativeLayout relativeLayoutMain;
    /**
     * Chooses the save path for the menu item, the save button and the token retry: saveBlock when
     * true, saveDisp otherwise. showDisp and the block-edit branch of onCreate set it.
     */
    private Boolean blockSchedule = false;

    private TextView textViewData;
    private TextView textViewHora1;
    private TextView textViewHora2;

    /**
     * Picked date and times, boxed so that null means not chosen yet; addDate, addTime1 and
     * addTime2 then seed them with the present date or time. month is 1-based here, unlike
     * Calendar and DatePicker.
     */
    private Integer year;
    private Integer month;
    private Integer day;
    private Integer hour1;
    private Integer minute1;
    private Integer hour2;
    private Integer minute2;

    /**
     * Server id of the entry being edited, sent back as id on update; not used when creating.
     */
    private String id;

    private ImageView imageViewAddHour1;
    private ImageView imageViewAddHour2;
    private ImageView imageViewAddDate;

    /**
     * Block items per category for the configuration dialog. Each list is shared by reference with
     * its BlockButton, so edits made through the dialog land in the same lists that saveBlock
     * reads.
     */
    private List<Block> blockListFuncionarios;
    private List<Block> blockListTarefas;
    private List<Block> blockListDisp;
    private List<BlockButton> blockButtonList;
    /**
     * Action bar titles. They are static, and onCreate reassigns both from string resources each
     * time before setting the title.
     */
    public static String ADD = "Adicionar Evento";
    public static String EDIT = "Editar Evento";

    /**
     * Label of the tab whose items the select-all control changes. It must equal a
     * BlockButton.desc, because the grid adapter copies desc into it and selectAll compares it
     * against these same literals. onCreate switches it to Tarefas when the employees tab is
     * removed.
     */
    private String currentblock = "Funcionários";

    /**
     * One checkable item of the block dialog. block is the committed state that saveBlock sends;
     * newValue is a choice staged in the open dialog, and it is null when the item has not been
     * touched since the last confirm or cancel.
     */
    public class Block{
        public Boolean block;
        public Integer id;
        public String desc;
        public Boolean newValue;

        public Block(Integer id, String desc, Boolean block) {
            this.id = id;
            this.desc = desc;
            this.block = block;
        }
    }

    /**
     * A category tab in the block dialog. selected marks the tab whose blockList is shown in the
     * list view; the grid's click handler leaves exactly one tab selected, because the tab labels
     * differ.
     */
    public class BlockButton{
        public Boolean selected;
        public String desc;
        public List<Block> blockList;

        public BlockButton(String desc, Boolean selected, List<Block> blockList) {
            this.desc = desc;
            this.selected = selected;
            this.blockList = blockList;
        }
    }

    /**
     * ConfigBlock.confirm sets these when a committed value in the matching category actually
     * flips. When editing, saveBlock sends only the codigos of flagged categories: 1 for
     * employees, 2 for tasks, 3 for schedule types.
     */
    private Boolean funcChanged = false;
    private Boolean taskChanged = false;
    private Boolean dispChanged = false;

    /**
     * Raw gym entries from the listOfGyms preference. Each entry is also a preference key whose
     * value is that gym's id, and parseGym turns it into a display name.
     */
    ArrayList<String> gyms;

    JSONArray jsonArrayFunc;

    /**
     * changed drives the unsaved-changes prompt on back and up navigation. titleSeted stays false
     * until onCreate finishes, so prefilling the title in edit mode does not count as a user
     * change.
     */
    boolean changed = false;
    boolean titleSeted = false;


    /**
     * Builds the form in a fixed order. View binding and listeners (importarAssets) come first
     * because every later step writes into those views. Then the block categories are built from
     * the calendar screen's static filter lists, and last the extras choose create, edit-entry or
     * edit-block mode and prefill the fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_event);

        LayoutUtilities.setAppLocale(this);
        LayoutUtilities.correctRotation(this);

        funcIDsByGym = new HashMap<>();
        funcDescsByGym = new HashMap<>();

        prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        // An empty listOfGyms still gives one element, the empty string, because String.split
        // returns the whole input when there is no separator; changeGym then works with an empty
        // gym key.
        gyms = new ArrayList<>(Arrays.asList(prefs.getString("listOfGyms", "").split(";")));

        EDIT = getString(R.string.VirtualGymCreateEventActivity_1);
        ADD = getString(R.string.VirtualGymCreateEventActivity_2);

        importarAssets();

        blockListFuncionarios = new ArrayList<>();
        blockListTarefas = new ArrayList<>();
        blockListDisp = new ArrayList<>();
        blockButtonList = new ArrayList<>();

        // This order sets the grid order. Index 0 is the employees tab and index 1 the tasks tab,
        // which the no-arrayFunc branch below relies on when it selects index 1 and removes index
        // 0.
        blockButtonList.add(new BlockButton("Funcionários", true, blockListFuncionarios));
        blockButtonList.add(new BlockButton("Tarefas", false, blockListTarefas));
        blockButtonList.add(new BlockButton("Disponibilidade", false, blockListDisp));

        // Only filters flagged blockable become task items. All start unblocked; the block-edit
        // branch later marks the ones listed in the taskTypes extra. A null filter list leaves
        // that category empty.
        if(VirtualGymCalendarActivity.filtrosTarefasKeys != null) {
            for (Filtro f : VirtualGymCalendarActivity.filtrosTarefasKeys) {
                if(f.blockable)
                    blockListTarefas.add(new Block(f.id, f.desc, false));
            }
        }

        // The block-schedule type (id 1000000, the same value used for blockScheduleId and sent as
        // fk_idTipoHorario by saveBlock) is left out of the blockable schedule types.
        if(VirtualGymCalendarActivity.filtrosDispKeys != null) {
            for (Filtro f : VirtualGymCalendarActivity.filtrosDispKeys) {
                if(f.id != 1000000)
                    blockListDisp.add(new Block(f.id, f.desc, false));
            }
        }

        if(VirtualGymCalendarActivity.filtrosFuncKeys != null) {
            for (Filtro f : VirtualGymCalendarActivity.filtrosFuncKeys) {
                blockListFuncionarios.add(new Block(f.id, f.desc, false));
            }
        }

        dispIDs = new ArrayList<>();
        dispDescs = new ArrayList<>();

        funcIDs = new ArrayList<>();
        funcDescs = new ArrayList<>();

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            edit = extras.getBoolean("edit");
            block = extras.getBoolean("block");

            // A malformed arrayDisp string gives an empty list, and an element missing id or desc
            // is skipped on its own. In both cases the block-schedule entry is still appended at
            // the end.
            if(extras.containsKey("arrayDisp")){
                JSONArray arrayDisp;
                try {
                    arrayDisp = new JSONArray(extras.getString("arrayDisp"));
                } catch (JSONException ex) {
                    arrayDisp = new JSONArray();
                }

                JSONObject json;
                for(int i = 0; i < arrayDisp.length(); i++){
                    try {
                        json = arrayDisp.getJSONObject(i);

                        dispIDs.add(json.getInt("id"));
                        dispDescs.add(json.getString("desc"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Appended after the server-supplied types, so it is always the last choice.
                // showDisp compares ids against this value to enter block mode.
                blockScheduleId = 1000000;
                dispIDs.add(blockScheduleId);
                dispDescs.add(getString(R.string.VirtualGymCreateEventActivity_4));
            }

            // Create mode: the type chooser gets a dropdown arrow, the date and start time may be
            // prefilled, and the gym chooser is shown. The first gym's employees are loaded by
            // changeGym at the end of the branch.
            if(!edit){
                LayoutUtilities.setRightDrawable(this, buttonChooseDisp, R.drawable.down_branco, dp2px(15));
                // The date extra is split on a space into a yyyy-MM-dd day part and an HH:mm time
                // part; a time part of 09:30 gives hour1 9 and minute1 30. If the day part fails
                // to parse it is shown as received, but the Integer.parseInt calls below still
                // need numeric fields.
                if(extras.containsKey("date")){
                    String date = extras.getString("date");

                    String pattern = "yyyy-MM-dd";
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
                    String pattern2 = "dd-MM-yyyy";
                    SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat(pattern2);

                    try {
                        Date d = simpleDateFormat.parse(date.split(" ")[0]);
                        textViewData.setText(simpleDateFormat2.format(d));

                    } catch (ParseException e) {
                        textViewData.setText(date.split(" ")[0]);
                    }

                    textViewHora1.setText(date.split(" ")[1]);

                    year = Integer.parseInt(date.split(" ")[0].split("-")[0]);
                    month = Integer.parseInt(date.split(" ")[0].split("-")[1]);
                    day = Integer.parseInt(date.split(" ")[0].split("-")[2]);
                    hour1 = Integer.parseInt(date.split(" ")[1].split(":")[0]);
                    minute1 = Integer.parseInt(date.split(" ")[1].split(":")[1]);

                }

                // These fill the initial funcIDs/funcDescs lists. changeGym at the end of this
                // branch then replaces both with the selected gym's lists, so the values here only
                // last until then.
                if(extras.containsKey("arrayFunc")){
                    try {
                        jsonArrayFunc = new JSONArray(extras.getString("arrayFunc"));
                    } catch (JSONException ex) {
                        jsonArrayFunc = new JSONArray();
                    }

                    JSONObject json;
                    for(int i = 0; i < jsonArrayFunc.length(); i++){
                        try {
                            json = jsonArrayFunc.getJSONObject(i);
                            funcIDs.add(json.getInt("id"));
                            funcDescs.add(json.getString("desc"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                else{
                    // With no employee list, the employee section and the employees tab are
                    // hidden. The tasks tab is selected before index 0 is removed, so the first
                    // remaining tab is the selected one and matches currentblock.
                    hideFunc();
                    hideFunc = true;
                    blockButtonList.get(1).selected = true;
                    blockButtonList.remove(0);
                    currentblock="Tarefas";
                }

                buttonChooseGinasio.setVisibility(View.VISIBLE);

                changeGym();
            }
            else if(edit && !block) {

                // Edit of a normal entry: the fields come from dateInitial and dateFinal, both
                // split the same way as the create-mode date. Only the time part of dateFinal is
                // read, because saveDisp builds both instants from the single date label.
                maxDays = extras.getInt("maxDays");

                editTextTitle.setText(extras.getString("titulo"));
                editTextObs.setText(extras.getString("observacoes"));

                String patternFrom = "yyyy-MM-dd";
                SimpleDateFormat simpleDateFormatFrom = new SimpleDateFormat(patternFrom);
                String patternTo = "dd-MM-yyyy";
                SimpleDateFormat simpleDateFormatTo = new SimpleDateFormat(patternTo);
                String dateStart = extras.getString("dateInitial");
                String dateEnd = extras.getString("dateFinal");

                try {
                    Date d = simpleDateFormatFrom.parse(dateStart.split(" ")[0]);
                    textViewData.setText(simpleDateFormatTo.format(d));

                } catch (ParseException e) {
                    textViewData.setText(dateStart.split(" ")[0]);
                }

                textViewHora1.setText(dateStart.split(" ")[1]);

                year = Integer.parseInt(dateStart.split(" ")[0].split("-")[0]);
                month = Integer.parseInt(dateStart.split(" ")[0].split("-")[1]);
                day = Integer.parseInt(dateStart.split(" ")[0].split("-")[2]);
                hour1 = Integer.parseInt(dateStart.split(" ")[1].split(":")[0]);
                minute1 = Integer.parseInt(dateStart.split(" ")[1].split(":")[1]);

                hour2 = Integer.parseInt(dateEnd.split(" ")[1].split(":")[0]);
                minute2 = Integer.parseInt(dateEnd.split(" ")[1].split(":")[1]);

                fk_idTipoHorario = extras.getString("fk_idTipoHorario");
                fk_idGinasio = extras.getString("fk_idGinasio");
                TipoHorario = extras.getString("TipoHorario");
                numFuncionarioResponsavel = extras.getString("numFuncionario");

                // In edit mode the employee chooser is shown only when the entry's schedule-type
                // filter has editInt 2; showDisp below does not change its visibility while
                // editing.
                if(VirtualGymCalendarActivity.filtrosDispKeys != null) {
                    for (Filtro filtro : VirtualGymCalendarActivity.filtrosDispKeys) {
                        if (filtro.id == Integer.parseInt(fk_idTipoHorario)) {
                            if (filtro.editInt == 2)
                                buttonChooseFunc.setVisibility(View.VISIBLE);
                        }
                    }
                }

                textViewHora1.setText(dateStart.split(" ")[1]);
                textViewHora2.setText(dateEnd.split(" ")[1]);

                id = extras.getString("id");

                // Finds the entry's type in dispIDs by comparing string forms. When no arrayDisp
                // was passed the list is empty, currentDisp stays -1 and showDisp is not called.
                for(int i = 0; i < dispIDs.size(); i++){
                    if(fk_idTipoHorario.equals(String.valueOf(dispIDs.get(i)))){
                        currentDisp = i;
                        showDisp();
                        break;
                    }
                }

                // Finds the gym whose preference value equals the entry's fk_idGinasio and loads
                // its employees. If no gym matches, changeGym is not called, currentGymIndex stays
                // 0 and the employee lists stay empty.
                int currentGym=0;
                for(String gym: gyms){
                    if(prefs.getString(gym, "").equals(fk_idGinasio)){
                        currentGymIndex = currentGym;
                        changeGym();
                        break;
                    }
                    currentGym++;
                }

                // The type cannot be changed when editing; saveDisp sends the original
                // fk_idTipoHorario rather than anything read through currentDisp.
                buttonChooseDisp.setEnabled(false);
            }
            else if(edit && block){
                editTextTitle.setText(extras.getString("titulo"));
                editTextObs.setText(extras.getString("observacoes"));

                String patternFrom = "yyyy-MM-dd";
                SimpleDateFormat simpleDateFormatFrom = new SimpleDateFormat(patternFrom);
                String patternTo = "dd-MM-yyyy";
                SimpleDateFormat simpleDateFormatTo = new SimpleDateFormat(patternTo);
                String dateStart = extras.getString("dateInitial");
                String dateEnd = extras.getString("dateFinal");

                try {
                    Date d = simpleDateFormatFrom.parse(dateStart.split(" ")[0]);
                    textViewData.setText(simpleDateFormatTo.format(d));

                } catch (ParseException e) {
                    textViewData.setText(dateStart.split(" ")[0]);
                }

                textViewHora1.setText(dateStart.split(" ")[1]);

                year = Integer.parseInt(dateStart.split(" ")[0].split("-")[0]);
                month = Integer.parseInt(dateStart.split(" ")[0].split("-")[1]);
                day = Integer.parseInt(dateStart.split(" ")[0].split("-")[2]);
                hour1 = Integer.parseInt(dateStart.split(" ")[1].split(":")[0]);
                minute1 = Integer.parseInt(dateStart.split(" ")[1].split(":")[1]);

                hour2 = Integer.parseInt(dateEnd.split(" ")[1].split(":")[0]);
                minute2 = Integer.parseInt(dateEnd.split(" ")[1].split(":")[1]);

                fk_idTipoHorario = extras.getString("fk_idTipoHorario");
                TipoHorario = extras.getString("TipoHorario");
                fk_idGinasio = extras.getString("fk_idGinasio");

                textViewHora1.setText(dateStart.split(" ")[1]);
                textViewHora2.setText(dateEnd.split(" ")[1]);

                id = extras.getString("id");

                buttonConfigBlock.setVisibility(View.VISIBLE);
                buttonChooseFunc.setVisibility(View.GONE);
                // Forces block mode even when no type list was passed and showDisp below never
                // runs.
                blockSchedule = true;

                // employees, taskTypes and scheduleTypes are each a ';'-separated id list.
                // Matching uses the string form, so a token 7 marks the Block with id 7, but a
                // token written as 07 would not.
                if(extras.getString("employees")!=null) {
                    String funcf = extras.getString("employees");
                    String[] func = funcf.split(";");

                    List<String> argsFuncs = new ArrayList<>(Arrays.asList(func));
                    for(Block b: blockListFuncionarios){
                        if(argsFuncs.contains(b.id.toString())){
                            b.block = true;
                        }
                    }
                }

                if(extras.getString("taskTypes")!=null) {
                    String tasksf = extras.getString("taskTypes");
                    String[] task = tasksf.split(";");

                    List<String> argsFuncs = new ArrayList<>(Arrays.asList(task));
                    for(Block b: blockListTarefas){
                        if(argsFuncs.contains(b.id.toString())){
                            b.block = true;
                        }
                    }
                }

                if(extras.getString("scheduleTypes")!=null) {
                    String schedulesf = extras.getString("scheduleTypes");
                    String[] schedule = schedulesf.split(";");

                    List<String> argsDisp = new ArrayList<>(Arrays.asList(schedule));
                    for(Block b: blockListDisp){
                        if(argsDisp.contains(b.id.toString())){
                            b.block = true;
                        }
                    }
                }

                for(int i = 0; i < dispIDs.size(); i++){
                    if(fk_idTipoHorario.equals(String.valueOf(dispIDs.get(i)))){
                        currentDisp = i;
                        showDisp();
                        break;
                    }
                }

                int currentGym=0;
                for(String gym: gyms){
                    if(prefs.getString(gym, "").equals(fk_idGinasio)){
                        currentGymIndex = currentGym;
                        changeGym();
                        break;
                    }
                    currentGym++;
                }

                buttonChooseDisp.setEnabled(false);

            }
            else {
                finish();
            }

        }
        else{
            finish();
        }

        titleSeted = true;

        if(edit)
            getSupportActionBar().setTitle(EDIT);
        else
            getSupportActionBar().setTitle(ADD);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_task_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Asks before discarding edits. The leave button finishes without calling setResult, whereas
     * the unchanged path sets RESULT_OK first; the cancel button only dismisses the dialog.
     */
    public void exitDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.leave_without_save);
        builder.setMessage(R.string.leave_without_save_message);

        builder.setNegativeButton(R.string.exitdialog_1, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int arg1)
            {
                finish();
            }
        });

        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int arg1)
            {
                dialog.dismiss();
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Up navigation behaves like onBackPressed. The save item picks saveBlock or saveDisp by
     * blockSchedule, the same way the save button does. The request runs asynchronously, so a
     * result is set only later by its success handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == android.R.id.home){
            if(!changed) {
                setResult(RESULT_OK);
                finish();
                return true;
            } else
                exitDialog();

        } else if (item.getItemId() == R.id.save){
            if(blockSchedule) {
                try {
                    saveBlock();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else
                saveDisp();

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if(changed)
            exitDialog();
        else {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Binds the views and wires every listener. It must run before the extras are read, since
     * onCreate's prefill writes into these views. It also reads the gyms field, so gyms must be
     * loaded first.
     */
    private void importarAssets(){

        relativeLayoutMain = findViewById(R.id.relativeLayoutMain);

        textViewData = findViewById(R.id.textViewData);
        textViewHora1 = findViewById(R.id.textViewHora1);
        textViewHora2 = findViewById(R.id.textViewHora2);

        imageViewAddHour1 = findViewById(R.id.imageViewAddHour1);
        imageViewAddHour2 = findViewById(R.id.imageViewAddHour2);
        imageViewAddDate = findViewById(R.id.imageViewAddDate);

        buttonChooseDisp = findViewById(R.id.buttonChooseDisp);

        buttonChooseFunc = findViewById(R.id.buttonChooseFunc);
        buttonChooseFunc.setVisibility(View.GONE);

        buttonConfigBlock = findViewById(R.id.buttonConfigBlock);
        buttonConfigBlock.setVisibility(View.GONE);

        buttonSave = findViewById(R.id.buttonSave);

        editTextObs = findViewById(R.id.editTextObs);
        editTextTitle = findViewById(R.id.editTextTitle);

        buttonChooseGinasio = findViewById(R.id.buttonChooseGinasio);

        // Marks the form changed on title edits, but only once onCreate has finished prefilling.
        editTextTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if(titleSeted)
                    changed=true;
            }
        });
        
        imageViewAddDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDate();
            }
        });

        imageViewAddHour1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTime1();
            }
        });

        imageViewAddHour2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTime2();
            }
        });

        buttonChooseDisp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addDisp();
            }
        });

        buttonChooseFunc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addFunc();
            }
        });

        buttonConfigBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                configBlock();
            }
        });

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(blockSchedule) {
                    try {
                        saveBlock();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else
                    saveDisp();
            }
        });

        linearLayoutFunc = findViewById(R.id.linearLayoutFunc);

        // Display names are built once, in the same order as gyms, so the index picked in the
        // dialog is also valid for gyms.
        final ArrayList<String> gyms1 = new ArrayList<>();

        for(String gym: gyms){
            gyms1.add(parseGym(gym));
        }

        buttonChooseGinasio.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {

                // Picking a gym clears the employee choice through changeGym and may start a
                // network load of that gym's employees.
                final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymCreateEventActivity.this).setTitle(R.string.VirtualGymTaskEditorActivity_6).setItems(gyms1.toArray(new CharSequence[gyms1.size()]),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                currentGymIndex = arg1;
                                changed = true;

                                changeGym();
                            }

                        });

                builder.create().show();
            }

        });

        LayoutUtilities.setRightDrawable(this, buttonChooseGinasio, R.drawable.down_branco, dp2px(15));
        LayoutUtilities.setRightDrawable(this, buttonChooseFunc, R.drawable.down_branco, dp2px(15));
        LayoutUtilities.setRightDrawable(this, buttonConfigBlock, R.drawable.down_branco, dp2px(15));
        LayoutUtilities.setLeftDrawable(this, buttonSave, R.drawable.guardar_18, dp2px(12));

        // Observation editor: a full-screen dialog edits a copy of the text and writes it back to
        // the form only on confirm. Inside it the local editTextObs hides the field of the same
        // name, so the form's field is reached as VirtualGymCreateEventActivity.this.editTextObs.
        Button buttonEditTextObs = findViewById(R.id.buttonEditTextObs);
        buttonEditTextObs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(VirtualGymCreateEventActivity.this, R.style.full_screen_dialog_2);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.edit_observation);
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                final TextView textViewConfirm = dialog.findViewById(R.id.textViewConfirm);
                final TextView textViewClear = dialog.findViewById(R.id.textViewClear);
                final EditText editTextObs = dialog.findViewById(R.id.editTextObs);
                final TextView textViewClose = dialog.findViewById(R.id.textViewClose);

                editTextObs.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if(editTextObs.hasFocus()){
                            Rect r = new Rect();

                            relativeLayoutMain.getWindowVisibleDisplayFrame(r);
                            int screenHeight = relativeLayoutMain.getRootView().getHeight();

                            // r.bottom is the position above soft keypad or device button.
                            // if keypad is shown, the r.bottom is smaller than that before.
                            int keypadHeight = screenHeight - r.bottom;

                            // Worked example: with a root view 2000 px tall and r.bottom at 1200,
                            // keypadHeight is 800. That is above 2000 × 0.15 = 300, so the close
                            // label is shown.
                            if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                                // keyboard is opened
                                textViewClose.setVisibility(View.VISIBLE);
                            }
                            else {
                                // keyboard is closed
                                textViewClose.setVisibility(View.GONE);
                            }
                        }
                    }
                });
                
                // The copy starts from the form's current observation text.
                editTextObs.setText(VirtualGymCreateEventActivity.this.editTextObs.getText().toString());

                // The confirm label gets its click listener only on the first text change, and a
                // new one on each later change, so an unchanged dialog can be closed but not
                // confirmed. The clear label's color follows whether the text is empty.
                editTextObs.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) { }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (editTextObs.getText().toString().length() == 0) {
                            textViewClear.setTextColor(Color.parseColor("#b4b4b4"));
                        } else {
                            textViewClear.setTextColor(Color.parseColor("#ffffff"));
                        }

                        textViewConfirm.setTextColor(Color.parseColor("#ffffff"));
                        textViewConfirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                changed=true;
                                VirtualGymCreateEventActivity.this.editTextObs.setText(editTextObs.getText().toString());
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                try {
                                    imm.hideSoftInputFromWindow(dialog.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                    imm.hideSoftInputFromWindow(dialog.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                dialog.dismiss();
                            }
                        });
                    }
                });

                if (editTextObs.getText().toString().length() == 0) {
                    textViewClear.setTextColor(Color.parseColor("#b4b4b4"));
                } else {
                    textViewClear.setTextColor(Color.parseColor("#ffffff"));
                }

                // Clearing goes through setText, which fires the watcher above and so enables
                // confirm too.
                textViewClear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editTextObs.setText("");
                    }
                });

                // Closing throws away the dialog's text; the form's observation field keeps its
                // previous value.
                textViewClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyboard();
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Index of the selected gym into both gyms and gyms1. It defaults to 0, which is the gym
     * loaded on create and the one the saves use unless another is picked.
     */
    int currentGymIndex = 0;

    /**
     * Shows the selected gym and points funcIDs/funcDescs at its employees. The previous employee
     * choice is cleared first because indexes differ between gyms. Cached lists are reused and the
     * preselection runs at once; otherwise getFunc loads them and the preselection runs when the
     * reply arrives.
     */
    private void changeGym(){

        currentFunc = -1;
        buttonChooseGinasio.setText(parseGym(gyms.get(currentGymIndex)));

        if(funcIDsByGym.containsKey(gyms.get(currentGymIndex)) && funcDescsByGym.containsKey(gyms.get(currentGymIndex))){
            funcIDs = funcIDsByGym.get(gyms.get(currentGymIndex));
            funcDescs = funcDescsByGym.get(gyms.get(currentGymIndex));
            configButtonChooseResponsavel();
        }
        else
            getFunc(gyms.get(currentGymIndex), 0);
    }

    /**
     * getCurrentFocus() returns null when no view has focus; the catch then swallows the resulting
     * exception and the keyboard is left as it is.
     */
    private void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        try {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads one gym's employees. The cache entry is dropped and new empty lists are installed at
     * once and captured as gymFuncIDs/gymFuncDescs. The reply fills these captured lists, so until
     * it arrives funcIDs is empty and saveDisp falls back to the signed-in user's number.
     */
    private void getFunc(final String nomeGinasio, final int tipoActividade){

        buttonChooseFunc.setText(getString(R.string.VirtualGymTaskEditorActivity_21));

        funcDescsByGym.remove(nomeGinasio);
        funcIDsByGym.remove(nomeGinasio);
        funcIDs = new ArrayList<>();
        funcDescs = new ArrayList<>();
        final List<Integer> gymFuncIDs = funcIDs;
        final List<String> gymFuncDescs = funcDescs;

        RequestParams params = new RequestParams();
        params.put("gymName", nomeGinasio);

        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.get("apiUsers.php?method=getAllEmployeesOfGym", params,
                new AsyncHttpResponseHandler() {

                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {

                        String response ="";
                        try {
                            response = new String(responseBody, "UTF-8");
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        }

                        JSONObject jSON;
                        try {

                            jSON = new JSONObject(response);

                            // The load counts as successful only when successGetAllEmployeesOfGym
                            // parses to 1. Each label is the nickname followed by the number, so
                            // nickname X with number 12 gives 'X - 12'.
                            if(Integer.valueOf(Integer.parseInt(jSON.getString("successGetAllEmployeesOfGym"))) == 1){

                                JSONArray getAllEmployeesOfGym = jSON.getJSONArray("getAllEmployeesOfGym");
                                for (int i = 0; i < getAllEmployeesOfGym.length(); i++) {

                                    JSONObject obj = getAllEmployeesOfGym.getJSONObject(i);

                                    Integer id = obj.getInt("numFuncionario");
                                    String desc = obj.getString("nickname") + " - " + id;

                                    gymFuncIDs.add(id);
                                    gymFuncDescs.add(desc);

                                }

                                funcIDsByGym.put(nomeGinasio, gymFuncIDs);
                                funcDescsByGym.put(nomeGinasio, gymFuncDescs);
                                // If the user switched gym while this request was pending, funcIDs
                                // now refers to another list and the preselection is skipped. The
                                // loaded list still goes into the cache for later use.
                                if(funcIDs == gymFuncIDs)
                                    configButtonChooseResponsavel();

                            } else {
                                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                        }

                    }

                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    }

                });
    }

    /**
     * Preselects the responsible employee. That is the event's numFuncionario when editing,
     * otherwise the signed-in user. If neither is in the gym's list, currentFunc stays -1, as
     * changeGym left it, and the button keeps its placeholder text.
     */
    public void configButtonChooseResponsavel(){

        buttonChooseFunc.setText(R.string.VirtualGymTaskEditorActivity_7);
        int currentFuncNum = Integer.parseInt(prefs.getString("numFuncionario", " - "));
        if(numFuncionarioResponsavel != null)
            currentFuncNum = Integer.parseInt(numFuncionarioResponsavel);

        int cont = 0;

        for(Integer f: funcIDs){
            if(f.equals(currentFuncNum)){
                currentFunc = cont;
                buttonChooseFunc.setText(funcDescs.get(cont));
                break;
            }

            cont++;
        }

        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this).setTitle(R.string.VirtualGymTaskEditorActivity_8).setItems(funcDescs.toArray(new CharSequence[funcDescs.size()]),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        currentFunc = arg1;
                        buttonChooseFunc.setText(funcDescs.get(arg1));
                    }

                });
    }

    /**
     * Checks the form and posts one schedule entry, as added when creating or updated when
     * editing. The checks run in order, and each failure shows a message and returns: unset date
     * or time, equal times, start after end, no type chosen when creating, and no employee chosen
     * when the gym has employees.
     */
    public void saveDisp(){

        String pattern = "yyyy-MM-dd HH:mm";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);

        String pattern2 = "dd-MM-yyyy HH:mm";
        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat(pattern2);

        // '----' is the text the date and time labels hold while unset; any label still showing it
        // stops the save.
        if(textViewData.getText().toString().equals("----") || textViewHora1.getText().toString().equals("----") || textViewHora2.getText().toString().equals("----") ){
            showAlertDialogMessage(getString(R.string.VirtualGymCreateEventActivity_6), getString(R.string.VirtualGymCreateEventActivity_7));
            return;
        }

        // Equal times need their own check because Date.after returns false for equal instants, so
        // the start-after-end test below would let them through.
        if(textViewHora1.getText().toString().equals(textViewHora2.getText().toString())){
            showAlertDialogMessage(getString(R.string.VirtualGymCreateEventActivity_8), getString(R.string.VirtualGymCreateEventActivity_16));
            return;
        }

        Date dateFrom = null, dateTo = null;

        try {
            dateFrom = simpleDateFormat2.parse(textViewData.getText().toString() + " " + textViewHora1.getText().toString());
            dateTo = simpleDateFormat2.parse(textViewData.getText().toString() + " " + textViewHora2.getText().toString());

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Both instants use the single date label, so start 10:00 and end 09:00 give dateFrom
        // after dateTo and the save is refused. A parse failure leaves dateTo null, which is
        // refused as well.
        if(dateTo == null || dateFrom.after(dateTo)){
            showAlertDialogMessage(getString(R.string.VirtualGymCreateEventActivity_8), getString(R.string.VirtualGymCreateEventActivity_9));
            return;
        }

        // Converts the label's day-first form into the year-first yyyy-MM-dd HH:mm form sent in
        // the request.
        String start = simpleDateFormat.format(dateFrom);
        String end = simpleDateFormat.format(dateTo);

        if(!edit && currentDisp == -1){
            showAlertDialogMessage(getString(R.string.VirtualGymCreateEventActivity_6), getString(R.string.VirtualGymCreateEventActivity_10));
            return;
        }

        // Skipped when the gym has no employees, because the signed-in user's number is sent in
        // that case.
        if(currentFunc == -1 && funcIDs.size() > 0){
            showAlertDialogMessage(getString(R.string.VirtualGymCreateEventActivity_6), getString(R.string.VirtualGymCreateEventActivity_11));
            return;
        }

        // The endpoint takes an array, and here it always holds a single entry.
        JSONArray requestArray = new JSONArray();
        JSONObject jSONObject = new JSONObject();

        // Set the request parameters
        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        try {
            // The gym id is the preference value stored under the selected gym entry.
            jSONObject.put("fk_idGinasio", prefs.getString(gyms.get(currentGymIndex), ""));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // When creating, the type id and label come from the list pick. When updating, the
        // originals from the extras are sent together with the entry id.
        if(!edit){
            try {
                jSONObject.put("status", "added");
                if(funcIDs.size()>0)
                    jSONObject.put("numFuncionario", funcIDs.get(currentFunc));
                else
                    jSONObject.put("numFuncionario", prefs.getString("numFuncionario", "1"));
                jSONObject.put("fk_idTipoHorario", dispIDs.get(currentDisp));
                jSONObject.put("TipoHorario", dispDescs.get(currentDisp));
                jSONObject.put("start", start);
                jSONObject.put("end", end);
                jSONObject.put("titulo", editTextTitle.getText().toString());
                jSONObject.put("observacoes", editTextObs.getText().toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        else{
            try {

                jSONObject.put("status", "updated");
                jSONObject.put("fk_idTipoHorario", fk_idTipoHorario);
                jSONObject.put("TipoHorario", TipoHorario);
                jSONObject.put("start", start);
                jSONObject.put("end", end);
                jSONObject.put("titulo", editTextTitle.getText().toString());
                jSONObject.put("observacoes", editTextObs.getText().toString());

                if(funcIDs.size()>0)
                    jSONObject.put("numFuncionario", funcIDs.get(currentFunc));
                else
                    jSONObject.put("numFuncionario", prefs.getString("numFuncionario", "1"));

                jSONObject.put("id", id);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        requestArray.put(jSONObject);

        StringEntity params=null;
        params = new StringEntity(requestArray.toString(), "UTF-8");

        // The role sent in the query is cod_cargo, or cargo when cod_cargo is empty. It is
        // URL-encoded because it is appended to the query string by hand.
        String tipoUsr = prefs.getString("cod_cargo", "");

        // Handle cases where the 'cod_cargo' property is empty
        if(tipoUsr.equals(""))
            tipoUsr = prefs.getString("cargo", "");
        else
            tipoUsr = prefs.getString("cod_cargo", "");

        String numFunc = prefs.getString("numFuncionario", "");

        tipoUsr = URLEncoder.encode(tipoUsr);

        SharedPreferences preferences = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        RestClient.currentToken = preferences.getString("accessToken", "accessToken");
        // The assigning user's number and role go in the query string, and the entry array is the
        // JSON body.
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiCalendarAndSchedule.php?method=saveHorarioFuncionario" + "&fk_numFuncionarioAtribuidor=" + numFunc + "&role=" + tipoUsr, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String response ="";
                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }

                JSONObject jSON = null;
                try {
                    jSON = new JSONObject(response);
                    // A 'status' field outside 200-299 is treated as a token failure. The activity
                    // registers as observer, records 1 in requestToReload and asks for a new
                    // token, and onTokenChange then reruns saveDisp. Replies without 'status', or
                    // that fail to parse here, fall through to the normal check below.
                    if (jSON.has("status") && (jSON.getInt("status") < 200 || jSON.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymCreateEventActivity.this);
                        requestToReload = 1;
                        ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(VirtualGymCreateEventActivity.this, getApplicationContext(), null);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {

                    JSONObject jSONR = new JSONObject(response);
                    if (Integer.parseInt(jSONR.getString("successSaveHorarioFuncionario")) == 1) {

                        Intent intent = new Intent();
                        intent.putExtra("title", jSONR.getString("title"));
                        intent.putExtra("message",jSONR.getString("message"));

                        // Result code 101 with the server's title and message tells the caller the
                        // save succeeded. Any other outcome leaves the screen open and shows an
                        // alert.
                        setResult(101, intent);
                        finish();
                    }
                    else{
                        showAlertDialogMessage(jSONR.getString("title"), jSONR.getString("message"));
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A missing field or a non-numeric success flag ends here with the generic
                    // error.
                    showAlertDialogMessage(getString(R.string.VirtualGymCreateEventActivity_12), getString(R.string.VirtualGymCreateEventActivity_13));
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showAlertDialogMessage(getString(R.string.VirtualGymCreateEventActivity_12), getString(R.string.VirtualGymCreateEventActivity_13));
            }




        });

    }

    /**
     * Posts a schedule restriction over the chosen time span. It repeats saveDisp's placeholder
     * and ordering checks, but builds a single object, not an array, holding a restrictions array
     * of one element. It throws JSONException to its caller if building that object fails.
     */
    public void saveBlock() throws JSONException {

        String pattern = "yyyy-MM-dd HH:mm";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);

        String pattern2 = "dd-MM-yyyy HH:mm";
        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat(pattern2);

        if(textViewData.getText().toString().equals("----") || textViewHora1.getText().toString().equals("----") || textViewHora2.getText().toString().equals("----") ){
            showAlertDialogMessage(getString(R.string.VirtualGymCreateEventActivity_6), getString(R.string.VirtualGymCreateEventActivity_7));
            return;
        }

        Date dateFrom = null, dateTo = null;

        try {
            dateFrom = simpleDateFormat2.parse(textViewData.getText().toString() + " " + textViewHora1.getText().toString());
            dateTo = simpleDateFormat2.parse(textViewData.getText().toString() + " " + textViewHora2.getText().toString());

        } catch (ParseException e) {
            e.printStackTrace();
        }

        if(dateTo == null || dateFrom.after(dateTo)){
            showAlertDialogMessage(getString(R.string.VirtualGymCreateEventActivity_8), getString(R.string.VirtualGymCreateEventActivity_9));
            return;
        }

        String start = simpleDateFormat.format(dateFrom);
        String end = simpleDateFormat.format(dateTo);

        // Set the request parameters
        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        JSONObject jSONObject = new JSONObject();

        // The gym id is sent only when creating, both here and inside the restriction; an edited
        // restriction carries its id instead.
        if(!edit) {
            jSONObject.put("fk_idGinasio", prefs.getString(gyms.get(currentGymIndex), ""));
        }

        // The assigning user, override 0 and the role (cod_cargo, or cargo when that is empty) are
        // sent in the body here, not in the query string as saveDisp does.
        jSONObject.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", "1"));
        jSONObject.put("override", 0);

        String tipoUsr = prefs.getString("cod_cargo", "");

        // Handle cases where the 'cod_cargo' property is empty
        if(tipoUsr.equals(""))
            jSONObject.put("role", prefs.getString("cargo", ""));
        else
            jSONObject.put("role",  prefs.getString("cod_cargo", ""));

        JSONArray restrictions = new JSONArray();
        JSONObject scheduleRestrictionsTime = new JSONObject();
        JSONArray codigos = new JSONArray();
        JSONArray employees = new JSONArray();
        JSONArray scheduleTypes = new JSONArray();
        JSONArray taskTypes = new JSONArray();

            scheduleRestrictionsTime.put("end",end);
            scheduleRestrictionsTime.put("start",start);
            scheduleRestrictionsTime.put("titulo",editTextTitle.getText().toString());
            scheduleRestrictionsTime.put("observacoes", editTextObs.getText().toString());
            if(!edit) {
                scheduleRestrictionsTime.put("fk_idGinasio", prefs.getString(gyms.get(currentGymIndex), ""));
            }
            // Every restriction uses the block-schedule type id, the same value as
            // blockScheduleId.
            scheduleRestrictionsTime.put("fk_idTipoHorario",1000000);

            // codigos holds all three codes on create. On edit it holds only the codes of
            // categories that confirm flagged as changed, so changing only task items sends just
            // 2.
            if(!edit){
                scheduleRestrictionsTime.put("status", 1);
                codigos.put("1");
                codigos.put("2");
                codigos.put("3");
            }
            else {
                scheduleRestrictionsTime.put("status", 2);
                scheduleRestrictionsTime.put("id", id);

                if(funcChanged)
                    codigos.put("1");

                if(taskChanged)
                    codigos.put("2");

                if(dispChanged)
                    codigos.put("3");
            }
            scheduleRestrictionsTime.put("codigos",codigos);

        // With the employees tab hidden, the restriction covers only the signed-in user. Otherwise
        // it covers every employee item whose committed block is true, whatever any uncommitted
        // newValue says.
        if(hideFunc)
            employees.put(prefs.getString("numFuncionario", "1"));
        else {
            for (VirtualGymCreateEventActivity.Block b : blockListFuncionarios) {
                if (b.block)
                    employees.put(b.id.toString());
            }
        }
            scheduleRestrictionsTime.put("employees",employees);

            // Only committed values are read, so choices left staged in a cancelled dialog are
            // never sent.
            for(VirtualGymCreateEventActivity.Block b: blockListDisp){
                if(b.block)
                    scheduleTypes.put(b.id.toString());
            }
            scheduleRestrictionsTime.put("scheduleTypes",scheduleTypes);

            for(VirtualGymCreateEventActivity.Block b: blockListTarefas){
                if(b.block)
                    taskTypes.put(b.id.toString());
            }
            scheduleRestrictionsTime.put("taskTypes",taskTypes);

        restrictions.put(scheduleRestrictionsTime);

        jSONObject.put("restrictions", restrictions);

        StringEntity params = new StringEntity(jSONObject.toString(), "UTF-8");

        SharedPreferences preferences= getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        RestClient.currentToken = preferences.getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiCalendarAndSchedule.php?method=updateScheduleRestrictions", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response ="";
                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }

                JSONObject jSON = null;
                try {
                    jSON = new JSONObject(response);
                    // Same token-failure handling as saveDisp, but it records 2 so that
                    // onTokenChange reruns saveBlock.
                    if (jSON.has("status") && (jSON.getInt("status") < 200 || jSON.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymCreateEventActivity.this);
                        requestToReload = 2;
                        ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(VirtualGymCreateEventActivity.this, getApplicationContext(), null);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {

                    JSONObject jSONR = new JSONObject(response);
                    if (Integer.parseInt(jSONR.getString("successUpdateScheduleRestrictions")) == 1) {

                        Intent intent = new Intent();
                        intent.putExtra("title", jSONR.getString("title"));
                        intent.putExtra("message",jSONR.getString("message"));

                        setResult(101, intent);
                        finish();
                    }
                    else{
                        showAlertDialogMessage(jSONR.getString("title"), jSONR.getString("message"));
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    showAlertDialogMessage(getString(R.string.VirtualGymCreateEventActivity_12), getString(R.string.VirtualGymCreateEventActivity_13));
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showAlertDialogMessage(getString(R.string.VirtualGymCreateEventActivity_12), getString(R.string.VirtualGymCreateEventActivity_13));
            }

        });

    }

    /**
     * Applies the type at currentDisp. The block-schedule entry shows the block configuration
     * button in place of the employee chooser and switches saves to saveBlock. Any other type
     * restores the employee section unless it is hidden for this launch, and shows the employee
     * chooser only when creating.
     */
    public void showDisp(){

        buttonChooseDisp.setText(dispDescs.get(currentDisp));
        if(dispIDs.get(currentDisp).equals(blockScheduleId)) {
            showFunc();
            buttonConfigBlock.setVisibility(View.VISIBLE);
            buttonChooseFunc.setVisibility(View.GONE);
            blockSchedule = true;
        } else {
            if(hideFunc)
                hideFunc();
            else
                showFunc();
            buttonConfigBlock.setVisibility(View.GONE);
            if(!edit)
                buttonChooseFunc.setVisibility(View.VISIBLE);
            blockSchedule = false;
        }
    }

    /**
     * Lists every type, the block entry included. The picked index goes straight into currentDisp,
     * which works because the dialog items are dispDescs in order.
     */
    public void addDisp(){

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this).setTitle(R.string.VirtualGymCreateEventActivity_14).setItems(dispDescs.toArray(new CharSequence[dispDescs.size()]),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        changed = true;
                        currentDisp = arg1;
                        showDisp();
                    }

                });
        builder.create().show();
    }

    /**
     * The item index is the index into funcIDs. The list shown is the current gym's list at the
     * time of tapping, so it may be empty while getFunc is still loading.
     */
    public void addFunc(){

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this).setTitle(R.string.VirtualGymTaskEditorActivity_8).setItems(funcDescs.toArray(new CharSequence[funcDescs.size()]),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        changed = true;
                        currentFunc = arg1;
                        buttonChooseFunc.setText(funcDescs.get(arg1));
                    }

                });
        builder.create().show();
    }

    /**
     * A new ConfigBlock is made each time and kept in the field, so the grid adapter's tab clicks
     * reach the dialog that is on screen.
     */
    public void configBlock(){
        configBlock = new ConfigBlock();
        configBlock.showConfigBlock();

    }

    /**
     * Dialog for choosing which employees, task types and schedule types a block covers. Checkbox
     * changes only fill Block.newValue; the positive button commits them through confirm and the
     * negative button drops them through cancel. The Block.block values that saveBlock reads
     * therefore change only on confirm.
     */
    private class ConfigBlock {

        View view;
        GridView gv;
        ListView listViewBlock;
        CustomListAdapter customListAdapter;
        CheckBox checkBoxSelectAll;
        TextView textViewSelectAll;
        LinearLayout linearLayoutSelectAll;
        LinearLayout linearLayoutBlock;

        public ConfigBlock() { }

        /**
         * Sizes the dialog to the full display and the spacer view to the display height minus
         * 145dp; at 1920 px and density 3 that is 1920 - 435 = 1485 px.
         */
        public void showConfigBlock(){

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            int width = size.x;
            int height = size.y;

            AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymCreateEventActivity.this);
            View view = getLayoutInflater().inflate(R.layout.config_block_list, null);
            gv = (GridView) view.findViewById(R.id.gridViewBlock);
            listViewBlock = (ListView) view.findViewById(R.id.listViewBlock);
            checkBoxSelectAll = view.findViewById(R.id.checkBoxSelectAll);
            textViewSelectAll = view.findViewById(R.id.textViewSelectAll);
            linearLayoutSelectAll = view.findViewById(R.id.linearLayoutSelectAll);
            linearLayoutBlock = view.findViewById(R.id.linearLayoutBlock);

            this.view = (View) view.findViewById(R.id.view);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)this.view.getLayoutParams();
            layoutParams.height = height-dp2px(145);
            this.view.setLayoutParams(layoutParams);

            // Shows the list of whichever tab is marked selected. This must come after the field
            // lookups above, because setAdapter uses listViewBlock and the select-all checkbox.
            gv.setAdapter(new CustomGridAdapter(VirtualGymCreateEventActivity.this, blockButtonList));

            for(BlockButton b: blockButtonList){
                if(b.selected){
                    setAdapter(b.blockList);
                    break;
                }
            }

            // Tapping the row toggles the checkbox and stages the new value for every item of the
            // current tab; the label switches between the select-all and remove-all texts.
            linearLayoutSelectAll.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    Boolean newValue;

                    if(checkBoxSelectAll.isChecked()) {

                        checkBoxSelectAll.setChecked(false);
                        newValue = false;

                        textViewSelectAll.setText(R.string.select_all);
                    }
                    else {
                        checkBoxSelectAll.setChecked(true);
                        newValue = true;

                        textViewSelectAll.setText(R.string.remove_all);
                    }

                    selectAll(newValue);

                }
            });

            // Confirm marks the form changed even when no item flipped.
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    changed = true;
                    confirm();
                    dialog.dismiss();

                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    cancel();
                    dialog.dismiss();
                }
            });

            builder.setView(view);
            AlertDialog dialog = builder.create();
            dialog.getWindow().setLayout(width, height);
            dialog.show();

        }

        /**
         * Binds a tab's items to the list and sets the select-all box from the committed values.
         * The box is checked only when every item is blocked: 3 items with 3 blocked leave
         * unselectes at 0. An empty list also counts as all selected.
         */
        public void setAdapter(List<Block> blocks){
            customListAdapter = new CustomListAdapter(VirtualGymCreateEventActivity.this, blocks);

            listViewBlock.setAdapter(customListAdapter);
            Integer unselectes = blocks.size();

            for(Block b: blocks){
                if(b.block)
                    unselectes--;
            }

            // The listener is removed while the box is set in code, so restoring its state does
            // not stage a select-all or a clear-all.
            checkBoxSelectAll.setOnCheckedChangeListener(null);
            if(unselectes == 0) {
                checkBoxSelectAll.setChecked(true);
                textViewSelectAll.setText(R.string.remove_all);
            }
            else {
                checkBoxSelectAll.setChecked(false);
                textViewSelectAll.setText(R.string.select_all);
            }

            checkBoxSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    selectAll(isChecked);
                }
            });

        }

        /**
         * Copies staged values into block for all three categories, not only the visible tab, so
         * choices made on several tabs survive tab switches and are committed together. A
         * category's changed flag is set only when a value really differs, and each newValue is
         * reset to null afterwards.
         */
        public void confirm(){

            for(Block b: blockListFuncionarios){
                if(b.newValue!=null) {
                    if(b.block!=b.newValue){
                        b.block=b.newValue;
                        funcChanged = true;
                    }
                    b.newValue = null;
                }
            }

            for(Block b: blockListTarefas){
                if(b.newValue!=null) {
                    if(b.block!=b.newValue){
                        b.block=b.newValue;
                        taskChanged = true;
                    }
                    b.newValue = null;
                }
            }

            for(Block b: blockListDisp){
                if(b.newValue!=null) {
                    if(b.block!=b.newValue){
                        b.block=b.newValue;
                        dispChanged = true;
                    }
                    b.newValue = null;
                }
            }

        }

        /**
         * Drops every staged value and leaves the committed block states as they were before the
         * dialog opened.
         */
        public void cancel(){

            for(Block b: blockListFuncionarios){
                if(b.newValue!=null)
                    b.newValue = null;
            }

            for(Block b: blockListTarefas){
                if(b.newValue!=null)
                    b.newValue = null;
            }

            for(Block b: blockListDisp){
                if(b.newValue!=null)
                    b.newValue = null;
            }

        }

        /**
         * Stages newValue for every item of the tab named by currentblock, then redraws the list
         * so the rows show the staged state.
         */
        public void selectAll(Boolean newValue){
            if(currentblock.equals("Funcionários")){
                for(Block b: blockListFuncionarios)
                    b.newValue = newValue;
            }
            else if(currentblock.equals("Tarefas")){
                for(Block b: blockListTarefas)
                    b.newValue = newValue;
            }
            else if(currentblock.equals("Disponibilidade")){
                for(Block b: blockListDisp)
                    b.newValue = newValue;
            }

            customListAdapter.notifyDataSetChanged();
        }

    }

    /**
     * List rows for one category's Block items. Each row shows the staged value when there is one
     * and the committed value otherwise, and any checkbox change is staged into newValue.
     */
    public class CustomListAdapter extends BaseAdapter {

        private List<Block> listItem;
        private Context context;
        private LayoutInflater layoutinflater;

        public CustomListAdapter(Context context, List<Block> listItem) {
            this.context = context;
            this.listItem = listItem;
            layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return listItem.size();
        }

        /**
         * Returns the position, not the Block; rows read their item from listItem directly.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A new row is inflated on every call, so the holder and listeners below always belong to
         * this item.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            final Block item = listItem.get(position);

            final ViewHolder listViewHolder = new ViewHolder();
            View view = layoutinflater.inflate(R.layout.list_item_block_list, parent, false);
            listViewHolder.checkBoxSelect = (CheckBox) view.findViewById(R.id.checkBoxSelect);
            listViewHolder.textViewBlockDesc = (TextView) view.findViewById(R.id.textViewBlockDesc);

            listViewHolder.textViewBlockDesc.setText(item.desc);

            // Cleared before the initial state is set, so that showing a row does not stage a
            // value.
            listViewHolder.checkBoxSelect.setOnCheckedChangeListener(null);

            if (item.newValue == null) {
                if (item.block)
                    listViewHolder.checkBoxSelect.setChecked(true);
                else
                    listViewHolder.checkBoxSelect.setChecked(false);
            }
            else{
                if(item.newValue)
                    listViewHolder.checkBoxSelect.setChecked(true);
                else
                    listViewHolder.checkBoxSelect.setChecked(false);
            }

            // Tapping anywhere on the row flips the checkbox, which fires the listener below.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view){

                    if(listViewHolder.checkBoxSelect.isChecked())
                        listViewHolder.checkBoxSelect.setChecked(false);
                    else
                        listViewHolder.checkBoxSelect.setChecked(true);

                }
            });

            listViewHolder.checkBoxSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    item.newValue = isChecked;

                }
            });

            return view;
        }

        class ViewHolder {
            CheckBox checkBoxSelect;
            TextView textViewBlockDesc;
        }

    }

    /**
     * Category tabs of the block dialog; the selected tab is drawn bold and disabled so it cannot
     * be picked again.
     */
    public class CustomGridAdapter extends BaseAdapter {

        private List<BlockButton> listItem;
        private Context context;
        private LayoutInflater layoutinflater;

        public CustomGridAdapter(Context context, List<BlockButton> listItem) {
            this.context = context;
            this.listItem = listItem;
            layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return listItem.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through convertView, so text, color, typeface, enabled state and
         * listener are set again on every call.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            final BlockButton item = listItem.get(position);

            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = layoutinflater.inflate(R.layout.list_item_block_buttons, parent, false);
                holder.buttonGridView = (Button) convertView.findViewById(R.id.buttonGridView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.buttonGridView.setText(item.desc);

            if(item.selected) {
                holder.buttonGridView.setTextColor(getResources().getColor(R.color.whiteColorLetters));
                holder.buttonGridView.setTypeface(null, Typeface.BOLD);
                holder.buttonGridView.setEnabled(false);
            } else {
                holder.buttonGridView.setTextColor(getResources().getColor(R.color.lightGrey));
                holder.buttonGridView.setTypeface(null, Typeface.NORMAL);
                holder.buttonGridView.setEnabled(true);
            }

            // Selects the tapped tab by matching desc and records it in currentblock for
            // selectAll. It then swaps the list to that tab's items through the dialog held in
            // configBlock and redraws the grid to move the highlight.
            holder.buttonGridView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view){

                    for(BlockButton b: blockButtonList){
                        if(b.desc.equals(item.desc)) {
                            b.selected = true;
                            currentblock = b.desc;
                        }
                        else
                            b.selected = false;
                    }

                    configBlock.setAdapter(item.blockList);
                    notifyDataSetChanged();

                }
            });

                return convertView;
        }

        class ViewHolder {
            Button buttonGridView;
        }

    }

    /**
     * Opens a date picker seeded with the current choice, or today when none is set. month is
     * stored 1-based, so it is shifted by one in both directions for DatePicker.
     */
    public void addDate(){
        Calendar mcurrentDate = Calendar.getInstance();
        if (year == null && month == null && day == null) {
            year = mcurrentDate.get(Calendar.YEAR);
            month = (mcurrentDate.get(Calendar.MONTH) + 1);
            day = mcurrentDate.get(Calendar.DAY_OF_MONTH);
        }

        DatePickerDialog mDatePicker = new DatePickerDialog(VirtualGymCreateEventActivity.this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                year = selectedyear;
                month = selectedmonth + 1;
                day = selectedday;

                // The picked values are joined without padding and parsed again to get a padded
                // label: day 5 and month 3 give 5-3-yyyy, shown as 05-03-yyyy.
                String pattern = "d-M-yyyy";
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);

                String pattern2 = "dd-MM-yyyy";
                SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat(pattern2);

                String theDate = day + "-" + month + "-" + year;

                try {
                    Date d = simpleDateFormat.parse(theDate);
                    textViewData.setText(simpleDateFormat2.format(d));

                } catch (ParseException e) {
                    textViewData.setText(theDate);
                }

                changed = true;
            }
        }, year, month-1, day);

        // When maxDays is set, the earliest selectable day is today minus maxDays, so 7 allows
        // going back one week. No latest day is set.
        Calendar maxDate = Calendar.getInstance();

        if(maxDays!=null) {
            maxDate.add(Calendar.DATE, -1 * maxDays);
            mDatePicker.getDatePicker().setMinDate(maxDate.getTimeInMillis());
        }
        mDatePicker.show();
    }

    /**
     * Start-time picker in 24-hour mode, seeded with the current choice or the present time. The
     * label is padded by parsing and formatting again, so hour 9 and minute 5 become 09:05.
     */
    public void addTime1(){
        Calendar calendar = Calendar.getInstance();
        if (hour1 == null && minute1 == null) {
            hour1 = calendar.get(Calendar.HOUR_OF_DAY);
            minute1 = calendar.get(Calendar.MINUTE);
        }
        TimePickerDialog timePickerDialog = new TimePickerDialog(VirtualGymCreateEventActivity.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int min) {

                hour1 = hour;
                minute1 = min;

                String pattern = "H:m";
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);

                String pattern2 = "HH:mm";
                SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat(pattern2);

                String theDate = hour + ":" + min;

                try {
                    Date d = simpleDateFormat.parse(theDate);
                    textViewHora1.setText(simpleDateFormat2.format(d));

                } catch (ParseException e) {
                    textViewHora1.setText(theDate);
                }

                changed = true;

            }

        }, hour1, minute1, true);
        timePickerDialog.show();
    }

    /**
     * Same as addTime1 for the end time, writing hour2/minute2 and textViewHora2.
     */
    public void addTime2(){
        Calendar calendar = Calendar.getInstance();
        if (hour2 == null && minute2 == null) {
            hour2 = calendar.get(Calendar.HOUR_OF_DAY);
            minute2 = calendar.get(Calendar.MINUTE);
        }
        TimePickerDialog timePickerDialog = new TimePickerDialog(VirtualGymCreateEventActivity.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int min) {

                hour2 = hour;
                minute2 = min;

                String pattern = "H:m";
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);

                String pattern2 = "HH:mm";
                SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat(pattern2);

                String theDate = hour + ":" + min;

                try {
                    Date d = simpleDateFormat.parse(theDate);
                    textViewHora2.setText(simpleDateFormat2.format(d));

                } catch (ParseException e) {
                    textViewHora2.setText(theDate);
                }

                changed = true;
            }

        }, hour2, minute2, true);
        timePickerDialog.show();
    }

    /**
     * Alerts can be requested from network callbacks that arrive after the activity has started
     * finishing, for example after a successful save; the dialog is shown only while it is not
     * finishing.
     */
    private void showAlertDialogMessage(String title, String message){

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder( VirtualGymCreateEventActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int arg1)
            {
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        android.app.AlertDialog dialog = builder.create();

        if(!isFinishing())
            dialog.show();

    }

    /**
     * Called after a token refresh. On success the save recorded in requestToReload runs again and
     * the marker is cleared. On any other status the activity clears a singleton, opens the login
     * screen with FLAG_ACTIVITY_CLEAR_TOP and finishes.
     */
    @Override
    public void onTokenChange(Integer finalStatus) {

        if (finalStatus == AccessTokenUtilities.TOKEN_GERADO) { // Generate access token success.

            // Retry the request that failed with the expired token
            if (requestToReload != null) {
                if (requestToReload == 1)
                    saveDisp();
                else if (requestToReload == 2) {
                    try {
                        saveBlock();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            requestToReload = null;

        } else {

            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            Intent dashboard = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            dashboard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(dashboard);
            finish();

        }
    }

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest: 15dp at density 1.5
     * is 22.5 + 0.5 = 23 px.
     */
    protected int dp2px(int dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        int pixels = (int) (dp * metrics.density + 0.5f);
        return pixels;
    }

    /**
     * Returns early when the employee section is already gone, so the visibility is not set again.
     */
    public void hideFunc(){
        if(linearLayoutFunc.getVisibility() == View.GONE)
            return;

        linearLayoutFunc.setVisibility(View.GONE);
    }

    /**
     * Counterpart of hideFunc; showDisp calls it whenever the employee section should be visible.
     */
    public void showFunc(){
        if(linearLayoutFunc.getVisibility() == View.VISIBLE)
            return;

        linearLayoutFunc.setVisibility(View.VISIBLE);
    }

    /**
     * Turns a gym entry into a display name. With exactly one ' - ', the part after it is kept and
     * capitalized, so '3 - CENTRAL' gives 'Central', and a one-character part is returned
     * unchanged. Otherwise, including entries with two separators such as 'A - B - C', the whole
     * entry is capitalized, giving 'A - b - c'.
     */
    private String parseGym(String gym){
        String[] parts = gym.split(" - ");
        if(parts.length == 2){
            if(parts[1].length()<=1)
                return parts[1];
            else
                return parts[1].substring(0, 1).toUpperCase() + parts[1].substring(1).toLowerCase();
        }else {
            if (gym.length() > 1)
                return gym.substring(0, 1).toUpperCase() + gym.substring(1).toLowerCase();
            else
                return gym;
        }
    }

}
