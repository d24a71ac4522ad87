/*
 * Edits the general information of one training-plan element and hands the edited values back to
 * the calling screen in a result Intent. onCreate reads the launch extras into fields, and
 * setInitalLayout wires four tab buttons and uses the integer type to choose which rows and tabs
 * stay visible. It then builds the objective, method, work and application selectors from lists in
 * TrainingPlanConfigSingleton. The exercises tab shows the shared exercises list through
 * CustomAdapter, which supports collapsing rows, reordering by drag and drop, and adding or
 * editing entries in child activities whose results arrive in onActivityResult. Every edit sets
 * exitDialogFlag, which decides whether leaving asks for confirmation, and save checks the name
 * before calling setResult and finish.
 */
package com.syrevan.FMFitnessMove;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.TimePicker;

import com.syrevan.FMFitnessMove.library.ConstantsNew;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.TrainingPlanConfigSingleton;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class VirtualGymManageTrainPlanGeneralInfoAtivity extends CustomAppCompatActivity {

    /**
     * Launch extras; when the Intent carries none, every field below keeps its declared default
     * and type stays 0.
     */
    Bundle b;
    /**
     * Chooses the layout branch in setInitalLayout and the Save and title labels in onCreate;
     * values outside 1..8 match no layout method.
     */
    int type;
    String name;
    String notasCliente;
    String notasProf;
    /**
     * Start and end dates as yyyy-MM-dd text, which is the format showDateTimePicker writes and
     * parses; the empty string means no date has been chosen yet.
     */
    String inicio = "";
    String fim = "";
    LinearLayout linearLayoutOptions;
    TextView textViewChoosenOption;
    TextView textViewChoosenOption2;
    LinearLayout linearLayoutSave;
    Button buttonGuardar;
    LinearLayout linearLayoutChoosenOption;
    ImageButton imageButtonPlanInfo;
    ImageButton imageButtonNotasCliente;
    ImageButton imageButtonNotasProf;
    ImageButton imageButtonExercises;
    LinearLayout linearLayoutInfo;
    /**
     * Round values from the extras; they are only written into the round fields by
     * setLayoutForSet, and 0 is shown when a key is absent.
     */
    int nRondas = 0;
    int durRondas = 0;
    int intRondas = 0;
    /**
     * Names already in use elsewhere; save compares the typed name against them in upper case.
     */
    ArrayList<String> namestoValidate = new ArrayList<String>();
    /**
     * The list that save returns and every reorder, add, edit and delete changes; the adapter
     * shows a copy of it with a trailing placeholder row.
     */
    ArrayList<TrainingPlanConfigSingleton.Item> exercises = new ArrayList<TrainingPlanConfigSingleton.Item>();
    LinearLayout linearLayoutExercises;
    ListView listExercisesListView;
    CustomAdapter adapter;
    /**
     * Becomes true on any edit, which makes exitDialog ask before leaving; nothing in this class
     * resets it to false.
     */
    public Boolean exitDialogFlag = false;
    /**
     * Ids taken from the singleton's objectives list, replaced as a whole when the objectives
     * dialog is saved.
     */
    ArrayList<Integer> objectives = new ArrayList<Integer>();
    /**
     * One list shared by four selectors (training methods, muscular types, application methods and
     * set types); each selector adds or removes only the ids from its own group, so the ids of the
     * other groups stay in place.
     */
    ArrayList<Integer> parameters = new ArrayList<Integer>();
    /**
     * The exercise whose values screen is open; onActivityResult writes the returned values into
     * this same object and then clears the reference.
     */
    TrainingPlanConfigSingleton.Item itemToEdit;
    /**
     * Static, so it is shared by every instance of the activity; -1 means no drag position is
     * known yet, and the list-level drag listener falls back to pos when it finds -1.
     */
    public static int PositionOfDraggedItem = -1;
    public int PositionOfItemDraggedOver = -1;
    /**
     * Adapter position of the row that was long-pressed; the drop handler reads the dragged item
     * from this index.
     */
    public int initialPositon;
    /**
     * Adapter position of the row the drag last entered, which the list-level listener uses to
     * decide whether to auto-scroll.
     */
    public int pos = 0;
    /**
     * Together with canAutoUpdate, controls whether setSetTypes picks a set type by itself;
     * firstTime is cleared after the first call.
     */
    Boolean firstTime = true;
    /**
     * While true, setSetTypes replaces the chosen set type each time the exercise count changes;
     * it becomes false for good once the set-type dialog is saved, or on the first call if
     * parameters already has entries.
     */
    Boolean canAutoUpdate = true;

    EditText editTextName;
    EditText editTextNRounds;
    EditText editTextDurRounds;
    EditText editTextIntRounds;
    TextView textViewInicio;
    TextView textViewFim;
    ImageButton imageButtonInicio;
    ImageButton imageButtonFim;
    Button buttonObj;
    Button buttonMetodo;
    Button buttonTrabalho;
    Button buttonAplicacao;
    Button buttonSetType;

    LinearLayout linearLayoutClientNotes;
    LinearLayout linearLayoutProfNotes;
    EditText editTextClientNotes;
    EditText editTextProfNotes;

    /**
     * Read by every selector builder and by showDateTimePicker; it is assigned at the start of
     * setInitalLayout, so those methods must not run before it.
     */
    TrainingPlanConfigSingleton trainingPlanConfigSingleton;

    /**
     * Binds every view field to the inflated layout; it has to run after setContentView and before
     * any other method here, because they all use these fields directly.
     */
    private void importarAssets() {


        linearLayoutSave = (LinearLayout) findViewById(R.id.linearLayoutSave);
        buttonGuardar = (Button) findViewById(R.id.buttonGuardar);
        linearLayoutChoosenOption = (LinearLayout) findViewById(R.id.linearLayoutChoosenOption);
        linearLayoutOptions = (LinearLayout) findViewById(R.id.linearLayoutOptions);
        imageButtonPlanInfo = (ImageButton) findViewById(R.id.imageButtonPlanInfo);
        imageButtonNotasCliente = (ImageButton) findViewById(R.id.imageButtonNotasCliente);
        imageButtonNotasProf = (ImageButton) findViewById(R.id.imageButtonNotasProf);
        imageButtonExercises = (ImageButton) findViewById(R.id.imageButtonExercises);
        textViewChoosenOption = (TextView) findViewById(R.id.textViewChoosenOption);
        textViewChoosenOption2 = (TextView) findViewById(R.id.textViewChoosenOption2);

        linearLayoutInfo = (LinearLayout) findViewById(R.id.linearLayoutInfo);

        editTextName = (EditText) findViewById(R.id.editTextName);
        editTextNRounds = (EditText) findViewById(R.id.editTextNRounds);
        editTextDurRounds = (EditText) findViewById(R.id.editTextDurRounds);
        editTextIntRounds = (EditText) findViewById(R.id.editTextIntRounds);
        textViewInicio = (TextView) findViewById(R.id.textViewInicio);
        imageButtonInicio = (ImageButton) findViewById(R.id.imageButtonInicio);
        textViewFim = (TextView) findViewById(R.id.textViewFim);
        imageButtonFim = (ImageButton) findViewById(R.id.imageButtonFim);
        buttonObj = (Button) findViewById(R.id.buttonObj);
        buttonMetodo = (Button) findViewById(R.id.buttonMetodo);
        buttonTrabalho = (Button) findViewById(R.id.buttonTrabalho);
        buttonAplicacao = (Button) findViewById(R.id.buttonAplicacao);
        buttonSetType = (Button) findViewById(R.id.buttonSetType);

        linearLayoutClientNotes = (LinearLayout) findViewById(R.id.linearLayoutClientNotes);
        editTextClientNotes = (EditText) findViewById(R.id.editTextClientNotes);
        linearLayoutProfNotes = (LinearLayout) findViewById(R.id.linearLayoutProfNotes);
        editTextProfNotes = (EditText) findViewById(R.id.editTextProfNotes);


        linearLayoutExercises = (LinearLayout) findViewById(R.id.linearLayoutExercises);
        listExercisesListView = (ListView) findViewById(R.id.listExercisesListView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_train_plan_general_info);
        importarAssets();
        initKeyBoardListener();
        // The extras are copied into fields before setInitalLayout runs, because the layout
        // methods fill the editors from name, notasCliente, the dates and the round values.
        b = getIntent().getExtras();
        if (b != null) {
            // getInt returns 0 when the key is missing, and 0 selects no layout branch.
            type = b.getInt("type");
            if (b.containsKey("name"))
                name = b.getString("name");
            if (b.containsKey("notasCliente"))
                notasCliente = b.getString("notasCliente");
            if (b.containsKey("notasProf"))
                notasProf = b.getString("notasProf");
            if (b.containsKey("inicio"))
                inicio = b.getString("inicio");
            if (b.containsKey("fim"))
                fim = b.getString("fim");
            if (b.containsKey("objectives"))
                objectives = b.getIntegerArrayList("objectives");
            if (b.containsKey("parameters"))
                parameters = b.getIntegerArrayList("parameters");
            if (b.containsKey("namestoValidate"))
                namestoValidate = b.getStringArrayList("namestoValidate");
            // The exercises arrive as a Serializable list; if the key is absent, the empty list
            // created at the field declaration is used.
            if (b.containsKey("exercises"))
                exercises = (ArrayList<TrainingPlanConfigSingleton.Item>) b.getSerializable("exercises");
            if (b.containsKey("nRondas"))
                nRondas = b.getInt("nRondas");
            if (b.containsKey("durRondas"))
                durRondas = b.getInt("durRondas");
            if (b.containsKey("intRondas"))
                intRondas = b.getInt("intRondas");
        }
        // Adds the tab handlers, the per-type layout and the selectors; the text watchers are
        // attached at its end, after the editors are filled, so loading the initial values does
        // not mark the screen as changed.
        setInitalLayout();
        // Types 7 and 8 are the ones that get the set layout, and they use the add and create
        // labels; every other type uses the update and edit labels.
        buttonGuardar.setText((type == 7 || type == 8) ? R.string.add_label : R.string.update_label);
        getSupportActionBar().setTitle((type == 7 || type == 8) ? R.string.create_set_label : R.string.edit_infos_label);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            // The action-bar up arrow goes through the same unsaved-changes check as the back key.
            case android.R.id.home:
                exitDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Back never closes the screen directly, so unsaved edits always pass through the confirmation
     * when exitDialogFlag is set.
     */
    @Override
    public void onBackPressed() {
        exitDialog();
    }

    /**
     * With no recorded change it finishes at once without calling setResult, so the caller gets
     * Android's default canceled result; otherwise it shows a dialog whose Leave button finishes
     * the same way and whose Cancel button only closes the dialog.
     */
    public void exitDialog() {
        if (!exitDialogFlag) {
            finish();
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            // Setting Dialog Title
            alertDialog.setTitle(R.string.leave_without_save);
            // Setting Dialog Message
            alertDialog.setMessage(R.string.leave_message_label);
            // Setting Positive "Leave" Button
            alertDialog.setPositiveButton(R.string.leave_label,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            // Setting Neutral "Cancel" Button
            alertDialog.setNeutralButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            // Setting Icon to Dialog

            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

            // Showing Alert Message
            alertDialog.create().show();
        }

    }

    /**
     * Watches global layout passes to detect the soft keyboard and hides the Save button while the
     * keyboard is shown, so the button does not float above the keyboard.
     */
    private void initKeyBoardListener() {
        // Минимальное значение клавиатуры
        final int MIN_KEYBOARD_HEIGHT_PX = 150;
        // Окно верхнего уровня view
        final View decorView = getWindow().getDecorView();
        // Слушатель глобального макета view
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    // Видимый прямоугольник внутри окна
                    private final Rect windowVisibleDisplayFrame = new Rect();
                    // Последняя видимая высота прямоугольника
                    private int lastVisibleDecorViewHeight;

                    @Override
                    public void onGlobalLayout() {
                        // Получить видимый прямоугольник объекта view
                        decorView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
                        // Получить видимую высоту окна
                        final int visibleDecorViewHeight = windowVisibleDisplayFrame.height();
                        // В первый раз высота ещё не сохранена, сравнивать не с чем
                        if (lastVisibleDecorViewHeight != 0) {
                            // The height has to change by more than 150 px before the button
                            // changes state; for example, a drop from 1800 to 1000 hides it (1800
                            // > 1000 + 150), a return to 1800 shows it again (1000 + 150 < 1800),
                            // and a change of 100 px in either direction leaves it as it is.
                            if (lastVisibleDecorViewHeight > visibleDecorViewHeight + MIN_KEYBOARD_HEIGHT_PX) {
                                // Клавиатура показана
                                buttonGuardar.setVisibility(View.GONE);
                            } else if (lastVisibleDecorViewHeight + MIN_KEYBOARD_HEIGHT_PX < visibleDecorViewHeight) {
                                // Клавиатура скрыта
                                buttonGuardar.setVisibility(View.VISIBLE);
                            }
                        }
                        // Сохранить текущую высоту окна в последний раз видимый прямоугольный
                        lastVisibleDecorViewHeight = visibleDecorViewHeight;
                    }
                });

    }

    /**
     * Takes the results of the two child screens started from the adapter: an add appends the
     * returned items, and an edit overwrites fields on itemToEdit. Both rebuild the list with
     * setAdapter. Any other request code or result code is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ConstantsNew.ADD_EXERCISE) {
            if (resultCode == ConstantsNew.EXERCISE_SUCCESS) { // add exercise
                Bundle bundle = data.getExtras();
                ArrayList<TrainingPlanConfigSingleton.Item> list = (ArrayList<TrainingPlanConfigSingleton.Item>) bundle.getSerializable("addedExercises");
                // Only a non-empty returned list counts as a change; the list is appended even
                // when empty, which adds nothing.
                if (list.size() > 0)
                    exitDialogFlag = true;
                // New items go to the end of exercises, before the placeholder row that setAdapter
                // adds again; appending the same item twice produces two rows.
                exercises.addAll(list);
                itemToEdit = null;
                setAdapter();
            }
        } else if (requestCode == ConstantsNew.EDIT_VALUES) {
            if (resultCode == ConstantsNew.EXERCISE_SUCCESS) { // edit exercice
                // itemToEdit is the same object held in exercises and in the adapter copy, so
                // writing its fields updates both without looking it up again; when it is null,
                // the returned values are dropped and the list is only refreshed.
                if (itemToEdit != null) {
                    Bundle bundle = data.getExtras();
                    // Only the notes, the prescription parameters and the materials are replaced;
                    // the item's id, tag and position stay as they were.
                    itemToEdit.observacoes = bundle.getString("observacoes");
                    itemToEdit.subItems = (ArrayList<TrainingPlanConfigSingleton.Item>) bundle.getSerializable("prescriptionParameters");
                    itemToEdit.materials = bundle.getIntegerArrayList("materials");
                    exitDialogFlag = true;
                }
                // Cleared so that a later result cannot write into an item that is no longer being
                // edited.
                itemToEdit = null;
                setAdapter();
            }
        }
    }

    /**
     * Builds the result Intent from the editors and fields, rejects a name already in use, and
     * finishes with EXERCISE_SUCCESS. The name check comes after the first two extras are put, but
     * on rejection the method returns before setResult, so the partly filled Intent is discarded
     * and the screen stays open.
     */
    public void save() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("type", type);
        returnIntent.putExtra("name", editTextName.getText().toString());
        // The list is upper-cased so that names differing only in case count as the same name.
        ArrayList<String> namestoValidateCapital = new ArrayList<String>();
        for (String s : namestoValidate)
            namestoValidateCapital.add(s.toUpperCase());
        if (namestoValidateCapital.contains(editTextName.getText().toString().toUpperCase())) {
            // A matching name is allowed only when it equals the element's own original name. For
            // example, with namestoValidate ["Push"] and name null, typing "push" is refused; with
            // name "Push", typing "PUSH" is accepted as a rename to itself.
            if (name == null || !name.toUpperCase().equals(editTextName.getText().toString().toUpperCase())) {
                showAlertDialogMessage(getString(R.string.warning), getString(R.string.name_already_in_use_label));
                return;
            }
        }
        // The dates come from the inicio and fim fields, which only the picker's confirm handler
        // updates, not from the text views.
        returnIntent.putExtra("inicio", inicio);
        returnIntent.putExtra("fim", fim);
        returnIntent.putExtra("notasCliente", editTextClientNotes.getText().toString());
        returnIntent.putExtra("notasProf", editTextProfNotes.getText().toString());
        returnIntent.putExtra("objectives", objectives);
        returnIntent.putExtra("parameters", parameters);
        returnIntent.putExtra("exercises", exercises);
        // An empty round field leaves its key out of the result; any other text is parsed as an
        // int.
        if (!editTextNRounds.getText().toString().equals(""))
            returnIntent.putExtra("nRondas", Integer.parseInt(editTextNRounds.getText().toString()));
        if (!editTextDurRounds.getText().toString().equals(""))
            returnIntent.putExtra("durRondas", Integer.parseInt(editTextDurRounds.getText().toString()));
        if (!editTextIntRounds.getText().toString().equals(""))
            returnIntent.putExtra("intRondas", Integer.parseInt(editTextIntRounds.getText().toString()));
        // This result code is the one the caller is expected to check for, as the child screens
        // also use it here when they return.
        setResult(ConstantsNew.EXERCISE_SUCCESS, returnIntent);
        finish();
    }

    /**
     * Each tab handler first calls deselectAll to reset all four tabs and panels, then highlights
     * its own button and shows its panel, so exactly one panel is visible after a tab click. The
     * per-type layout method, which calls performClick on a tab, runs only after all tab handlers
     * are set.
     */
    private void setInitalLayout() {
        trainingPlanConfigSingleton = TrainingPlanConfigSingleton.getSingletonInstance();
        imageButtonPlanInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The info and exercises tabs use ADJUST_NOTHING, so the window does not resize
                // for the keyboard; the two notes tabs use ADJUST_RESIZE, which keeps their
                // editors above the keyboard.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                deselectAll();
                imageButtonPlanInfo.setBackgroundResource(R.color.gymColorMenu);
                linearLayoutInfo.setVisibility(View.VISIBLE);
                textViewChoosenOption.setText(type == 7 || type == 8 ? getString(R.string.general_info_sets) : getString(R.string.general_info_option_1));
            }
        });
        imageButtonNotasCliente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                deselectAll();
                imageButtonNotasCliente.setBackgroundResource(R.color.gymColorMenu);
                linearLayoutClientNotes.setVisibility(View.VISIBLE);
                textViewChoosenOption.setText(R.string.general_info_option_2);
            }
        });
        imageButtonExercises.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                deselectAll();
                imageButtonExercises.setBackgroundResource(R.color.gymColorMenu);
                linearLayoutExercises.setVisibility(View.VISIBLE);
                textViewChoosenOption.setText(R.string.exe_label);
                // The exercises tab hides both header labels that deselectAll has just made
                // visible, so the list gets the full height.
                textViewChoosenOption.setVisibility(View.GONE);
                textViewChoosenOption2.setVisibility(View.GONE);
                // The adapter is built when the tab first opens, and setAdapter also runs
                // setSetTypes, so the set-type button gets its text and click handler only from
                // this point or from an earlier onActivityResult.
                setAdapter();
            }
        });
        imageButtonNotasProf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                deselectAll();
                imageButtonNotasProf.setBackgroundResource(R.color.gymColorMenu);
                linearLayoutProfNotes.setVisibility(View.VISIBLE);
                textViewChoosenOption.setText(R.string.general_info_option_3);
                textViewChoosenOption2.setVisibility(View.VISIBLE);
                textViewChoosenOption2.setTypeface(null,Typeface.ITALIC);
                textViewChoosenOption2.setText(R.string.general_info_option_4);
            }
        });
        buttonGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        // Exactly one layout method runs for types 1 to 8, and each of them selects the info tab;
        // for any other type no tab is selected and no row is hidden.
        if (type == 7 || type == 8)
            setLayoutForSet();
        else if (type == 4 || type == 5)
            setLayoutForFase();
        else if (type == 2 || type == 3 || type == 6)
            setLayoutForPlanType();
        else if (type == 1)
            setLayoutForGlobalType();
        // The selectors read the ids in objectives and parameters, so they have to run after
        // onCreate has copied those lists from the extras.
        setObjectives();
        setTrainingMethods();
        setMuscleTrain();
        setApplicationMethods();
        // One watcher is shared by the six editors; any text change, including clearing a field,
        // marks the screen as changed.
        TextWatcher changeText = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                exitDialogFlag = true;
            }
        };
        // Attached after the layout methods have called setText, otherwise filling in the stored
        // values would already set exitDialogFlag.
        editTextName.addTextChangedListener(changeText);
        editTextNRounds.addTextChangedListener(changeText);
        editTextDurRounds.addTextChangedListener(changeText);
        editTextIntRounds.addTextChangedListener(changeText);
        editTextClientNotes.addTextChangedListener(changeText);
        editTextProfNotes.addTextChangedListener(changeText);
    }

    /**
     * Shows the rows of the exercises tab from its own list, which setAdapter refills from
     * exercises plus a placeholder. It also records the last touch point on each row so that the
     * drag shadow stays under the finger.
     */
    public class CustomAdapter extends BaseAdapter implements View.OnTouchListener {
        /**
         * setAdapter clears and refills this list in place; the adapter never writes to exercises
         * itself, except through deleteRow and changePostition, which go back through setAdapter.
         */
        ArrayList<TrainingPlanConfigSingleton.Item> items;

        public CustomAdapter(ArrayList<TrainingPlanConfigSingleton.Item> items) {
            this.items = items;
        }

        private int lastPosition;
        private int prevPosition;
        private int firstPosition;
        /**
         * Formats only the weekday name, in the device locale, for the day line of group-class
         * rows.
         */
        SimpleDateFormat format = new SimpleDateFormat("EEEE");

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public TrainingPlanConfigSingleton.Item getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses recycled rows through their ViewHolder and sets visibility, texts, image and
         * listeners again on each call, because a recycled row may come from a different kind of
         * item. Placeholder rows return early; all other rows get the collapse toggle, drag
         * handling, detail text and action buttons.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final View itemView;
            final ViewHolder viewHolder;
            final TrainingPlanConfigSingleton.Item item = items.get(i);
            final int position = i;
            // The touch listener and the holder are attached only when a row is inflated;
            // holder.item is set only at that moment, so it is not updated when a recycled row is
            // bound to another position.
            if (view == null) {
                itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.edit_training_plan_row, viewGroup, false);
                itemView.setOnTouchListener(this);
                viewHolder = new ViewHolder(itemView);
                viewHolder.setItem(item);
                itemView.setTag(viewHolder);
            }
            // Recover ViewHolder from view
            else {
                viewHolder = (ViewHolder) view.getTag();
                itemView = view;
            }
            // The two separators are hidden for every row, including the placeholder.
            viewHolder.separator1.setVisibility(View.GONE);
            viewHolder.separator2.setVisibility(View.GONE);
            // The row tagged ghost is the trailing add row; tapping it opens the add menu, and it
            // returns before the collapse, image, drag and detail wiring below.
            if (item.tag.equals("ghost")) {
                viewHolder.linearLayoutRetracted.setVisibility(View.VISIBLE);
                viewHolder.linearLayoutExpandaded.setVisibility(View.GONE);
                ((View) viewHolder.itemImageViewExercise.getParent()).setVisibility(View.GONE);
                viewHolder.imageViewColapse.setVisibility(View.GONE);
                viewHolder.imageViewAddElement.setVisibility(View.VISIBLE);
                viewHolder.itemImageViewExercise.setVisibility(View.INVISIBLE);
                viewHolder.imageViewOptions.setVisibility(View.INVISIBLE);
                viewHolder.textViewNome.setText(item.desc);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        exercisePopup(item, position);
                    }
                });
                return itemView;
            }
            ((View) viewHolder.itemImageViewExercise.getParent()).setVisibility(View.VISIBLE);
            viewHolder.imageViewColapse.setVisibility(View.VISIBLE);
            viewHolder.imageViewAddElement.setVisibility(View.GONE);
            viewHolder.itemImageViewExercise.setVisibility(View.VISIBLE);
            viewHolder.imageViewOptions.setVisibility(View.VISIBLE);
            viewHolder.textViewNome.setText(item.desc);
            // Only exercise and group-class rows switch between the short and the expanded layout;
            // rows with any other tag always stay short, and their arrow alone shows the collapsed
            // state.
            if (item.tag.equals("exercise") || item.tag.equals("groupclasses")) {
                if (item.isColapsed()) {
                    viewHolder.linearLayoutRetracted.setVisibility(View.VISIBLE);
                    viewHolder.linearLayoutExpandaded.setVisibility(View.GONE);
                    viewHolder.textViewInfo.setVisibility(View.GONE);
                    viewHolder.textViewObs.setVisibility(View.GONE);
                    viewHolder.imageViewColapse.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow_right));
                } else {
                    viewHolder.linearLayoutRetracted.setVisibility(View.GONE);
                    viewHolder.linearLayoutExpandaded.setVisibility(View.VISIBLE);
                    viewHolder.textViewInfo.setVisibility(View.VISIBLE);
                    viewHolder.textViewObs.setVisibility(View.VISIBLE);
                    viewHolder.imageViewColapse.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow_down));
                }
            } else {
                viewHolder.linearLayoutRetracted.setVisibility(View.VISIBLE);
                viewHolder.linearLayoutExpandaded.setVisibility(View.GONE);
                viewHolder.textViewInfo.setVisibility(View.GONE);
                viewHolder.textViewObs.setVisibility(View.GONE);
                viewHolder.imageViewColapse.setImageDrawable(getResources().getDrawable(!item.isColapsed() ? R.drawable.icon_arrow_down : R.drawable.icon_arrow_right));
            }
            // Toggles the item's collapsed flag and rebuilds the whole list through setAdapter,
            // which also runs setSetTypes again.
            View.OnClickListener onRowClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(item.isColapsed())
                        item.setColapsed(false);
                    else
                        item.setColapsed(true);
                    setAdapter();
                }
            };
            itemView.setOnClickListener(onRowClick);
            viewHolder.imageViewColapse.setOnClickListener(onRowClick);
            // Rows without an urlFinal load the bare base URL, which will normally fail and show
            // the category placeholder instead.
            String urlFinal = ConstantsNew.IMAGE_EXERCISES_URL;
            // The image URL is the base URL plus the item's s3Filepath when that key is present.
            if (item.otherParams.containsKey("s3Filepath")) {
                urlFinal += item.otherParams.get("s3Filepath");
            }
            // The error placeholder depends on the main category: 2, 3 and 4 each have their own
            // drawable, and every other value, including unknown ones, uses no_funcional.
            int drawableblank = R.drawable.no_funcional;
            if (item.idMainCategory == 2)
                drawableblank = R.drawable.no_cardio;
            else if (item.idMainCategory == 3)
                drawableblank = R.drawable.no_musculacao;
            else if (item.idMainCategory == 4)
                drawableblank = R.drawable.no_alongamento;
            try {
                // Picasso loads the image asynchronously into the row and uses the chosen
                // placeholder when loading fails; exceptions thrown while starting the request are
                // swallowed.
                Picasso.get().load(urlFinal).error(drawableblank).into(viewHolder.itemImageViewExercise);
            } catch (Exception e) {
            }
            final View rowView = itemView;
            // A long press on the row, the image or the collapse arrow stores the row's position
            // in initialPositon and PositionOfDraggedItem and starts a system drag that uses the
            // row itself as the local state.
            View.OnLongClickListener onDrag = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    initialPositon = position;
                    PositionOfDraggedItem = position;
                    ViewHolder holder = (ViewHolder) rowView.getTag();
                    // Adding 0.5 before the int cast rounds a non-negative coordinate to the
                    // nearest pixel, so a touch at 12.6 anchors the shadow at 13.
                    final int touchedX = (int) (holder.lastTouchedX + .5f);
                    final int touchedY = (int) (holder.lastTouchedY + .5f);
                    // The drag shadow is anchored at the recorded touch point instead of the
                    // default centre, so the shadow does not jump when the drag starts.
                    rowView.startDrag(null, new View.DragShadowBuilder(rowView) {
                        @Override
                        public void onProvideShadowMetrics(Point outShadowSize,
                                                           Point outShadowTouchPoint) {
                            super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint);
                            outShadowTouchPoint.x = touchedX;
                            outShadowTouchPoint.y = touchedY;
                        }

                        @Override
                        public void onDrawShadow(Canvas canvas) {
                            super.onDrawShadow(canvas);
                        }
                    }, rowView, 0);
                    return true;
                }
            };
            itemView.setOnLongClickListener(onDrag);
            viewHolder.itemImageViewExercise.setOnLongClickListener(onDrag);
            viewHolder.imageViewColapse.setOnLongClickListener(onDrag);

            // Each row handles its own drag events: entering draws a top line and stores pos,
            // leaving clears it, and a drop moves the dragged item next to this row. It returns
            // true for every event so the row keeps receiving the events that follow.
            itemView.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View view, DragEvent event) {
                    final int action = event.getAction();
                    // The ListView is found through the root view so that the row's adapter
                    // position can be asked for with getPositionForView.
                    ListView listView = (ListView) view.getRootView().findViewById(R.id.listExercisesListView);
                    switch (action) {
                        case DragEvent.ACTION_DRAG_ENTERED:
                            prevPosition = listView.getPositionForView(view);
                            view.setBackgroundResource(R.drawable.line_top);
                            pos = listView.getPositionForView(view);
                            break;
                        case DragEvent.ACTION_DRAG_EXITED:
                            view.setBackgroundResource(android.R.color.transparent);
                            break;
                        // The drop target is read from the adapter copy, so dropping on the
                        // placeholder row gives an item that is not in exercises, and
                        // changePostition then appends the dragged item at the end.
                        case DragEvent.ACTION_DROP:
                            TrainingPlanConfigSingleton.Item value = items.get(listView.getPositionForView(view));
                            // This local item hides the outer item of getView; it is the item at
                            // the long-press position, not the one this row shows.
                            TrainingPlanConfigSingleton.Item item = items.get(initialPositon);
                            changePostition(item, value);
                            view.setBackgroundResource(android.R.color.transparent);
                            break;
                    }
                    return true;
                }
            });
            // The detail text is made of "desc: result" lines for the exercise's sub-items that
            // have addParameter set, then the materials, then the group-class day and time.
            StringBuilder auxString = new StringBuilder("");
            if (item.subItems != null && item.tag.equals("exercise")) {
                for (TrainingPlanConfigSingleton.Item param : item.subItems) {
                    if (param.addParameter) {
                        auxString.append(param.desc);
                        auxString.append(": ");
                        auxString.append(param.result);
                        auxString.append("\n");
                    }
                }
            }
            TrainingPlanConfigSingleton trainingPlanConfigSingleton = TrainingPlanConfigSingleton.getSingletonInstance();
            // Materials are listed in the order of the singleton's trainingMaterials rather than
            // the item's own order, joined by "; " without a newline; ids that are not in that
            // list are skipped.
            if (item.materials.size() > 0) {
                auxString.append(getString(R.string.materials_label));
                auxString.append(": ");
                for (TrainingPlanConfigSingleton.Item material : trainingPlanConfigSingleton.trainingMaterials)
                    if (item.materials.contains(material.id))
                        auxString.append(material.desc).append("; ");
            }
            if (item.tag.equals("groupclasses") && item.otherParams.size() > 0) {

                // With Calendar's numbering (SUNDAY = 1, MONDAY = 2), adding 2 turns a stored 0
                // into MONDAY and a stored 4 into FRIDAY; only the weekday name of the resulting
                // date is printed.
                if (item.otherParams.containsKey("dia_semana")) {
                    try {
                        Calendar c = Calendar.getInstance();
                        // A value that is not a number throws inside the try, and the day line is
                        // left out.
                        c.set(Calendar.DAY_OF_WEEK, Integer.parseInt(item.otherParams.get("dia_semana")) + 2);
                        auxString.append(getString(R.string.day_of_week));
                        auxString.append(": ");
                        auxString.append(format.format(c.getTime()));
                        auxString.append("\n");
                    } catch (Exception e) {
                    }
                }
                // The time is copied as stored, without parsing or formatting.
                if (item.otherParams.containsKey("hora")) {
                    auxString.append(getString(R.string.times_label));
                    auxString.append(": ");
                    auxString.append(item.otherParams.get("hora"));
                    auxString.append("\n");
                }
            }
            // The expanded part of the row shows this text only when the row is not collapsed; it
            // is built either way.
            viewHolder.textViewInfo.setText(auxString.toString());
            if (item.observacoes != null)
                viewHolder.textViewObs.setText(String.format(getString(R.string.obs_formated), item.observacoes));
            viewHolder.imageViewNotas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTextDialogNotes(item);
                }
            });
            viewHolder.imageViewDeleteExercise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteRow(item);
                }
            });
            // Group classes cannot be edited here, so both the edit button and the popup's edit
            // entry are hidden for them.
            viewHolder.imageViewEditExercise.setVisibility(item.tag.equals("groupclasses") ? View.GONE : View.VISIBLE);
            viewHolder.imageViewEditExercise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editExercise(item);
                }
            });
            // Exercise and group-class rows get a popup with delete, edit and notes; rows with
            // other tags reuse the add menu of the placeholder row.
            if (item.tag.equals("exercise") || item.tag.equals("groupclasses"))
                viewHolder.imageViewOptions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The popup is anchored to the options button of this row's holder, which
                        // is the view that was tapped.
                        PopupMenu popup = new PopupMenu(VirtualGymManageTrainPlanGeneralInfoAtivity.this, viewHolder.imageViewOptions);
                        popup.getMenuInflater().inflate(R.menu.options_plan_menu, popup.getMenu());
                        MenuItem itemToShow = popup.getMenu().findItem(R.id.itemEdit);
                        itemToShow.setVisible(!item.tag.equals("groupclasses"));
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                if (menuItem.getItemId() == R.id.itemDelete) {
                                    deleteRow(item);
                                } else if (menuItem.getItemId() == R.id.itemEdit) {
                                    editExercise(item);
                                } else if (menuItem.getItemId() == R.id.itemObs) {
                                    showTextDialogNotes(item);
                                }
                                return true;
                            }
                        });
                        popup.show();
                    }
                });
            else
                viewHolder.imageViewOptions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        exercisePopup(item, position);
                    }
                });
            return itemView;
        }

        /**
         * Offers two ways to add to the list; both open the add screen with hideSets, the second
         * also with openGC, and both results come back through the ADD_EXERCISE branch of
         * onActivityResult.
         */
        private void exercisePopup(final TrainingPlanConfigSingleton.Item item, final int position) {
            final String[] options = new String[]{
                    getString(R.string.add_exercise),
                    getString(R.string.add_gc_label)};
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymManageTrainPlanGeneralInfoAtivity.this);
            builder.setTitle(R.string.VirtualGymCalendarActivity_9).setItems(options, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String option = options[which];
                    // The chosen entry is identified by comparing its text with the resource
                    // strings, so the two labels have to stay different.
                    if (option.equals(getString(R.string.add_exercise))) {
                        Intent intent = new Intent(getApplicationContext(), VirtualGymManageTrainPlanAddExerciseAtivity.class);
                        intent.putExtra("hideSets", true);
                        startActivityForResult(intent, ConstantsNew.ADD_EXERCISE);
                    } else if (option.equals(getString(R.string.add_gc_label))) {
                        Intent intent = new Intent(getApplicationContext(), VirtualGymManageTrainPlanAddExerciseAtivity.class);
                        intent.putExtra("hideSets", true);
                        intent.putExtra("openGC", true);
                        startActivityForResult(intent, ConstantsNew.ADD_EXERCISE);
                    }
                }
            });
            builder.create().show();
        }

        /**
         * Records the item in itemToEdit before starting the values screen, because
         * onActivityResult writes the returned values into that reference.
         */
        private void editExercise(TrainingPlanConfigSingleton.Item item) {
            itemToEdit = item;
            Intent intent = new Intent(getApplicationContext(), VirtualGymManageExercisesValuesActivity.class);
            intent.putExtra("hideFase", true);
            intent.putExtra("observacoes", item.observacoes);
            intent.putExtra("prescriptionParameters", item.subItems);
            intent.putExtra("idMainCategory", item.idMainCategory);
            intent.putExtra("materials", item.materials);
            intent.putExtra("id", item.id);
            startActivityForResult(intent, ConstantsNew.EDIT_VALUES);

        }

        /**
         * Records the touch point in the row's own coordinates on every touch event, which the
         * long-click handler later uses as the shadow anchor.
         */
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            ViewHolder viewholder = (ViewHolder) view.getTag();
            viewholder.lastTouchedX = motionEvent.getX();
            viewholder.lastTouchedY = motionEvent.getY();
            // Returning false leaves the event unconsumed, so the click and long-click listeners
            // on the row still fire.
            return false;
        }

        /**
         * ArrayList.remove(Object) removes the first element equal to the item, and then the list
         * is rebuilt from exercises.
         */
        public void deleteRow(TrainingPlanConfigSingleton.Item item) {
            exercises.remove(item);
            setAdapter();
        }

        /**
         * Edits an item's notes in a dialog with a single text field; Save writes the text into
         * the item object itself, and Cancel leaves it unchanged.
         */
        public void showTextDialogNotes(final TrainingPlanConfigSingleton.Item item) {
            final EditText taskEditText = new EditText(getApplicationContext());
            taskEditText.setTextColor(Color.WHITE);
            // A stored literal "null", an empty string and a real null all open the dialog with an
            // empty field.
            if (item.observacoes != null && item.observacoes.length() != 0 && !item.observacoes.equals("null"))
                taskEditText.setText(item.observacoes);
            else
                taskEditText.setText("");
            AlertDialog dialog = new AlertDialog.Builder(VirtualGymManageTrainPlanGeneralInfoAtivity.this)
                    .setTitle(R.string.edit_obs)
                    .setView(taskEditText)
                    .setPositiveButton(R.string.save_string, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String value = taskEditText.getText().toString();
                            item.observacoes = value;
                            // The adapter is refreshed and the screen is marked as changed.
                            exitDialogFlag = true;
                            // Only the adapter is redrawn; the list is not rebuilt, because the
                            // item object shared with exercises already holds the new text.
                            notifyDataSetChanged();
                        }
                    })
                    .setNegativeButton(R.string.cancel_string, null)
                    .create();
            dialog.show();
        }
    }

    /**
     * Caches the views of one list row so that getView does not look them up again on reuse; the
     * touch coordinates stored in it are what links onTouch to the drag shadow.
     */
    public static class ViewHolder {

        TextView textViewNome;
        TextView textViewInfo;
        TextView textViewObs;
        ImageButton imageViewDeleteExercise;
        ImageButton imageViewEditExercise;
        public ImageView itemImageViewExercise;
        ImageButton imageViewNotas;
        ImageButton imageViewColapse;
        View separator1;
        View separator2;
        LinearLayout linearLayoutRetracted;
        LinearLayout linearLayoutExpandaded;
        ImageButton imageViewAddElement;
        ImageButton imageViewOptions;
        public TrainingPlanConfigSingleton.Item item;
        /**
         * Coordinates from MotionEvent.getX and getY, relative to the row, so they can be used
         * directly as the shadow's touch point.
         */
        public float lastTouchedX;
        public float lastTouchedY;

        public void setItem(TrainingPlanConfigSingleton.Item item) {
            this.item = item;
        }

        public ViewHolder(View view) {
            separator1 = view.findViewById(R.id.separator1);
            separator2 = view.findViewById(R.id.separator2);
            textViewNome = (TextView) view.findViewById(R.id.textViewNome);
            textViewInfo = (TextView) view.findViewById(R.id.textViewInfo);
            textViewObs = (TextView) view.findViewById(R.id.textViewObs);
            imageViewDeleteExercise = (ImageButton) view.findViewById(R.id.imageViewDeleteExercise);
            imageViewEditExercise = (ImageButton) view.findViewById(R.id.imageViewEditExercise);
            itemImageViewExercise = (ImageView) view.findViewById(R.id.itemImageViewExercise);
            imageViewNotas = (ImageButton) view.findViewById(R.id.imageViewNotas);
            imageViewColapse = (ImageButton) view.findViewById(R.id.imageViewColapse);
            imageViewAddElement = (ImageButton) view.findViewById(R.id.imageViewAddElement);
            imageViewOptions = (ImageButton) view.findViewById(R.id.imageViewOptions);
            linearLayoutRetracted = (LinearLayout) view.findViewById(R.id.linearLayoutRetracted);
            linearLayoutExpandaded = (LinearLayout) view.findViewById(R.id.linearLayoutExpandaded);
        }
    }

    /**
     * Rebuilds the rows as a copy of exercises plus a new placeholder row and recalculates the set
     * type from the number of real items. The first call creates the adapter and a list-level drag
     * listener for auto-scroll; later calls refill the same adapter in place.
     */
    private void setAdapter() {

        final ArrayList<TrainingPlanConfigSingleton.Item> itens = new ArrayList<TrainingPlanConfigSingleton.Item>();
        itens.addAll(exercises);
        setSetTypes(itens.size());
        // The placeholder has id 0, the tag ghost and idConjunto -1; it exists only in the adapter
        // copy and never in exercises.
        TrainingPlanConfigSingleton.Item item = new TrainingPlanConfigSingleton.Item(0, 0, getString(R.string.add_element_label), "ghost");
        item.idConjunto = -1;
        itens.add(item);
        // The adapter and the list-level listener are created only once; afterwards only the
        // adapter's contents change, so the drag listener is never attached twice.
        if (adapter == null) {
            adapter = new CustomAdapter(itens);
            listExercisesListView.setAdapter(adapter);
            listExercisesListView.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View view, DragEvent event) {
                    // While a drag moves over the list, hovering near the last or first visible
                    // row scrolls the list by one row. For example, with rows 3 to 9 visible,
                    // hovering over row 8 scrolls to row 10, and hovering over row 4 scrolls to
                    // row 2.
                    if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
                        if (PositionOfDraggedItem == -1) {
                            PositionOfDraggedItem = pos;
                        }
                        PositionOfItemDraggedOver = pos;
                        final int lastItemPosition = listExercisesListView.getLastVisiblePosition();
                        final int firstItemPosition = listExercisesListView.getFirstVisiblePosition();
                        // No scrolling happens while the hovered row is the row the drag started
                        // from, or while no row has been entered yet.
                        if (PositionOfItemDraggedOver != -1 && PositionOfItemDraggedOver != PositionOfDraggedItem) {
                            if (PositionOfItemDraggedOver == lastItemPosition - 1 || PositionOfItemDraggedOver == lastItemPosition || PositionOfItemDraggedOver == lastItemPosition + 1) {
                                listExercisesListView.smoothScrollToPosition(lastItemPosition + 1);
                            } else if (PositionOfItemDraggedOver == firstItemPosition - 1 || PositionOfItemDraggedOver == firstItemPosition + 1 || PositionOfItemDraggedOver == firstItemPosition) {
                                listExercisesListView.smoothScrollToPosition(firstItemPosition - 1);
                            }
                        }
                    }
                    return true;
                }
            });
        } else {
            adapter.items.clear();
            adapter.items.addAll(itens);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Moves start to the index that end had before start was removed. With [A, B, C, D], dropping
     * A on C gives index 2 and then [B, C, A, D], after C; dropping D on B gives index 1 and then
     * [A, D, B, C], before B. A target that is not in exercises, such as the placeholder row,
     * appends start at the end.
     */
    private void changePostition(TrainingPlanConfigSingleton.Item start, TrainingPlanConfigSingleton.Item end) {
        ArrayList<TrainingPlanConfigSingleton.Item> items = exercises;
        // The target index has to be read before the removal; reading it afterwards would shift it
        // by one whenever the dragged item came before the target.
        Integer i = items.indexOf(end);
        items.remove(start);
        items.add(i == -1 ? items.size() : i, start);
        setAdapter();
    }

    /**
     * Used for types 7 and 8: selects the info tab, hides the professional-notes tab, fills the
     * name, client notes, rounds and dates, and hides the date buttons and the method and work
     * rows.
     */
    private void setLayoutForSet() {
        imageButtonPlanInfo.performClick();
        imageButtonNotasProf.setVisibility(View.GONE);
        if (name != null) {
            editTextName.setText(name);
        }
        if (notasCliente != null) {
            editTextClientNotes.setText(notasCliente);
        }
        // The round fields are always filled, with 0 when the value was not passed, so save always
        // finds a number to parse unless the user clears the field.
        editTextNRounds.setText(String.valueOf(nRondas));
        editTextDurRounds.setText(String.valueOf(durRondas));
        editTextIntRounds.setText(String.valueOf(intRondas));
        textViewInicio.setText(inicio);
        textViewFim.setText(fim);
        ((LinearLayout) imageButtonInicio.getParent()).setVisibility(View.GONE);
        ((LinearLayout) imageButtonFim.getParent()).setVisibility(View.GONE);
        ((LinearLayout) buttonMetodo.getParent()).setVisibility(View.GONE);
        ((LinearLayout) buttonTrabalho.getParent()).setVisibility(View.GONE);
    }

    /**
     * Used for types 4 and 5: the name is limited to 45 characters, the tab bar is hidden so only
     * the info panel can be used, and the date, round and set-type rows are hidden.
     */
    private void setLayoutForFase() {
        editTextName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(45)});
        imageButtonPlanInfo.performClick();
        // Hiding the options bar leaves the info panel, selected by the click just before it, as
        // the only reachable panel.
        linearLayoutOptions.setVisibility(View.GONE);
        ((LinearLayout) imageButtonInicio.getParent()).setVisibility(View.GONE);
        ((LinearLayout) imageButtonFim.getParent()).setVisibility(View.GONE);
        ((LinearLayout) editTextNRounds.getParent()).setVisibility(View.GONE);
        ((LinearLayout) editTextDurRounds.getParent()).setVisibility(View.GONE);
        ((LinearLayout) editTextIntRounds.getParent()).setVisibility(View.GONE);
        ((LinearLayout) buttonSetType.getParent()).setVisibility(View.GONE);
        if (name != null) {
            editTextName.setText(name);
        }
    }

    /**
     * Resets all tabs to the unselected colour and hides all four panels so that the tab handler
     * can show a single one; it also makes Save visible and closes the keyboard.
     */
    private void deselectAll() {
        textViewChoosenOption.setVisibility(View.VISIBLE);
        textViewChoosenOption2.setVisibility(View.GONE);
        buttonGuardar.setVisibility(View.VISIBLE);
        hideKeyboard();
        imageButtonPlanInfo.setBackgroundResource(R.color.blackColor);
        imageButtonNotasCliente.setBackgroundResource(R.color.blackColor);
        imageButtonNotasProf.setBackgroundResource(R.color.blackColor);
        imageButtonExercises.setBackgroundResource(R.color.blackColor);
        linearLayoutInfo.setVisibility(View.GONE);
        linearLayoutClientNotes.setVisibility(View.GONE);
        linearLayoutProfNotes.setVisibility(View.GONE);
        linearLayoutExercises.setVisibility(View.GONE);
    }

    /**
     * Asks the input method manager to close the keyboard for the focused window; when no view has
     * focus, the resulting exception is caught and its stack trace printed.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used for type 1: the exercises tab and the round and set-type rows are hidden, and the name,
     * both notes and both dates are filled in. This is the only layout where the date buttons get
     * a click handler.
     */
    private void setLayoutForGlobalType() {
        imageButtonPlanInfo.performClick();
        imageButtonExercises.setVisibility(View.GONE);
        ((LinearLayout) editTextNRounds.getParent()).setVisibility(View.GONE);
        ((LinearLayout) editTextDurRounds.getParent()).setVisibility(View.GONE);
        ((LinearLayout) editTextIntRounds.getParent()).setVisibility(View.GONE);
        ((LinearLayout) buttonSetType.getParent()).setVisibility(View.GONE);
        if (name != null) {
            editTextName.setText(name);
        }
        if (notasCliente != null) {
            editTextClientNotes.setText(notasCliente);
        }
        if (notasProf != null) {
            editTextProfNotes.setText(notasProf);
        }
        textViewInicio.setText(inicio);
        textViewFim.setText(fim);
        // A ParseException from reading the stored date text is only printed, and the picker is
        // not shown.
        imageButtonInicio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showDateTimePicker("inicio");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
        imageButtonFim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showDateTimePicker("fim");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Used for types 2, 3 and 6: the same rows are hidden as in setLayoutForFase, and the two
     * header labels are hidden as well.
     */
    private void setLayoutForPlanType() {
        editTextName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(45)});
        imageButtonPlanInfo.performClick();
        linearLayoutOptions.setVisibility(View.GONE);
        textViewChoosenOption.setVisibility(View.GONE);
        textViewChoosenOption2.setVisibility(View.GONE);
        ((LinearLayout) imageButtonInicio.getParent()).setVisibility(View.GONE);
        ((LinearLayout) imageButtonFim.getParent()).setVisibility(View.GONE);
        ((LinearLayout) editTextNRounds.getParent()).setVisibility(View.GONE);
        ((LinearLayout) editTextDurRounds.getParent()).setVisibility(View.GONE);
        ((LinearLayout) editTextIntRounds.getParent()).setVisibility(View.GONE);
        ((LinearLayout) buttonSetType.getParent()).setVisibility(View.GONE);
        if (name != null) {
            editTextName.setText(name);
        }
    }

    /**
     * Shows a selection summary on a selector button: an empty summary shows the italic
     * no-selection text, up to two comma-separated parts are shown as they are, and more parts are
     * replaced by their count. For example, "A, B" is shown as it is, while "A, B, C" becomes the
     * number_selected text with 3.
     */
    private void setTitleForButtons(Button buttonName, String name) {
        if (name.equals("")) {
            name = getString(R.string.no_selection);
            buttonName.setTypeface(null, Typeface.ITALIC);
        } else
            buttonName.setTypeface(null, Typeface.NORMAL);
        // The count comes from splitting on commas, so a description that itself contains a comma
        // counts as more than one part.
        if (name.split(",").length > 2) {
            buttonName.setText(String.format(getString(R.string.number_selected), name.split(",").length));
        } else
            buttonName.setText(name);
    }

    /**
     * Builds the objectives selector from the singleton's objectives list. The boolean array is
     * handed to the multi-choice dialog, which updates it in place as boxes are ticked; Save
     * rebuilds objectives from the array, and Cancel resets the array from objectives.
     */
    private void setObjectives() {
        final ArrayList<String> objectivesString = new ArrayList<String>();
        // The array has the same length and order as the singleton's objectives list, so the index
        // i in the Save handler matches objectivesString and the singleton's list at the same
        // index.
        final boolean[] objectivesCheckedItems = new boolean[trainingPlanConfigSingleton.objectives.size()];
        int i = 0;
        String auxString = "";
        for (TrainingPlanConfigSingleton.Item item : trainingPlanConfigSingleton.objectives) {
            objectivesString.add(item.desc);
            objectivesCheckedItems[i] = objectives.contains(item.id);
            if (objectives.contains(item.id)) {
                if (!auxString.equals(""))
                    auxString += ", ";
                auxString += item.desc;
            }
            i++;
        }
        setTitleForButtons(buttonObj, auxString);
        buttonObj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymManageTrainPlanGeneralInfoAtivity.this);

                builder.setTitle(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_4));
                // The empty listener is enough, because the dialog itself writes each tick into
                // the checked array.
                builder.setMultiChoiceItems(objectivesString.toArray(new CharSequence[objectivesString.size()]), objectivesCheckedItems,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                            }
                        });
                builder.setPositiveButton(R.string.save_label2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // objectives holds nothing but objective ids, so it can be cleared and
                        // filled again; the other selectors share parameters and cannot do this.
                        objectives.clear();
                        String auxString = "";
                        buttonObj.setText("");
                        for (int i = 0; i < objectivesCheckedItems.length; i++) {
                            if (objectivesCheckedItems[i]) {
                                if (!auxString.equals(""))
                                    auxString += ", ";
                                auxString += objectivesString.get(i);
                                objectives.add(trainingPlanConfigSingleton.objectives.get(i).id);
                            }
                        }
                        setTitleForButtons(buttonObj, auxString);
                        exitDialogFlag = true;
                    }
                });
                // Cancel copies the saved state back into the array, so the boxes ticked in a
                // cancelled dialog do not show up the next time it opens.
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int i = 0;
                        for (TrainingPlanConfigSingleton.Item item : trainingPlanConfigSingleton.objectives) {
                            objectivesCheckedItems[i] = objectives.contains(item.id);
                            i++;
                        }
                    }
                });
                android.app.AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Finds the group tagged trainingMethods in trainingGlobalParameters and collects the entries
     * whose ids are listed as its children, in the order of the singleton's list. If more than one
     * group has that tag, the last one found wins; if none has it, the list is empty and the
     * dialog has no entries.
     */
    private void setTrainingMethods() {
        ArrayList<TrainingPlanConfigSingleton.Item> items = new ArrayList<TrainingPlanConfigSingleton.Item>();
        ArrayList<Integer> filhos = null;
        for (TrainingPlanConfigSingleton.Item item : trainingPlanConfigSingleton.trainingGlobalParameters)
            if (item.tag != null && item.tag.equals("trainingMethods"))
                filhos = item.filhos;
        if (filhos != null)
            for (TrainingPlanConfigSingleton.Item item : trainingPlanConfigSingleton.trainingGlobalParameters)
                if (filhos.contains(item.id))
                    items.add(item);
        final ArrayList<String> trainMethodString = new ArrayList<String>();
        final boolean[] trainMethodCheckedItems = new boolean[items.size()];
        int i = 0;
        String auxString = "";
        for (TrainingPlanConfigSingleton.Item item : items) {
            trainMethodString.add(item.desc);
            trainMethodCheckedItems[i] = parameters.contains(item.id);
            if (parameters.contains(item.id)) {
                if (!auxString.equals(""))
                    auxString += ", ";
                auxString += item.desc;
            }
            i++;
        }
        setTitleForButtons(buttonMetodo, auxString);
        final ArrayList<TrainingPlanConfigSingleton.Item> finalList = items;
        buttonMetodo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymManageTrainPlanGeneralInfoAtivity.this);
                builder.setTitle(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_4));
                builder.setMultiChoiceItems(trainMethodString.toArray(new CharSequence[trainMethodString.size()]), trainMethodCheckedItems,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                            }
                        });
                // Save adds each ticked id that parameters lacks and removes each unticked one,
                // leaving the ids of the other three groups untouched.
                builder.setPositiveButton(R.string.save_label2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String auxString = "";
                        buttonMetodo.setText("");
                        for (int i = 0; i < trainMethodCheckedItems.length; i++) {
                            if (trainMethodCheckedItems[i]) {
                                if (!auxString.equals(""))
                                    auxString += ", ";
                                auxString += trainMethodString.get(i);
                                // The contains check keeps an id from being added twice when it
                                // was already ticked before the dialog opened.
                                if (!parameters.contains(finalList.get(i).id))
                                    parameters.add(finalList.get(i).id);
                            } else
                                parameters.remove(finalList.get(i).id);
                        }
                        setTitleForButtons(buttonMetodo, auxString);
                        exitDialogFlag = true;
                    }
                });
                // Cancel restores the ticks from parameters for this group's entries only.
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int i = 0;
                        for (TrainingPlanConfigSingleton.Item item : finalList) {
                            trainMethodCheckedItems[i] = parameters.contains(item.id);
                            i++;
                        }
                    }
                });
                android.app.AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Builds the work selector from the group tagged muscularTypes, in the same way as
     * setTrainingMethods, storing its ids in the shared parameters list and its ticks in its own
     * array.
     */
    private void setMuscleTrain() {
        ArrayList<TrainingPlanConfigSingleton.Item> items = new ArrayList<TrainingPlanConfigSingleton.Item>();
        ArrayList<Integer> filhos = null;
        for (TrainingPlanConfigSingleton.Item item : trainingPlanConfigSingleton.trainingGlobalParameters)
            if (item.tag != null && item.tag.equals("muscularTypes"))
                filhos = item.filhos;
        if (filhos != null)
            for (TrainingPlanConfigSingleton.Item item : trainingPlanConfigSingleton.trainingGlobalParameters)
                if (filhos.contains(item.id))
                    items.add(item);
        final ArrayList<String> muscleTrainString = new ArrayList<String>();
        final boolean[] muscleTrainCheckedItems = new boolean[items.size()];
        int i = 0;
        String auxString = "";
        for (TrainingPlanConfigSingleton.Item item : items) {
            muscleTrainString.add(item.desc);
            muscleTrainCheckedItems[i] = parameters.contains(item.id);
            if (parameters.contains(item.id)) {
                if (!auxString.equals(""))
                    auxString += ", ";
                auxString += item.desc;
            }
            i++;
        }
        setTitleForButtons(buttonTrabalho, auxString);
        final ArrayList<TrainingPlanConfigSingleton.Item> finalList = items;
        buttonTrabalho.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymManageTrainPlanGeneralInfoAtivity.this);
                builder.setTitle(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_4));
                builder.setMultiChoiceItems(muscleTrainString.toArray(new CharSequence[muscleTrainString.size()]), muscleTrainCheckedItems,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                            }
                        });
                builder.setPositiveButton(R.string.save_label2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String auxString = "";
                        buttonTrabalho.setText("");
                        for (int i = 0; i < muscleTrainCheckedItems.length; i++) {
                            if (muscleTrainCheckedItems[i]) {
                                if (!auxString.equals(""))
                                    auxString += ", ";
                                auxString += muscleTrainString.get(i);
                                if (!parameters.contains(finalList.get(i).id))
                                    parameters.add(finalList.get(i).id);
                            } else
                                parameters.remove(finalList.get(i).id);
                        }
                        setTitleForButtons(buttonTrabalho, auxString);
                        exitDialogFlag = true;
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int i = 0;
                        for (TrainingPlanConfigSingleton.Item item : finalList) {
                            muscleTrainCheckedItems[i] = parameters.contains(item.id);
                            i++;
                        }
                    }
                });
                android.app.AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Builds the application-method selector from the group tagged applicationMethods, in the same
     * way as setTrainingMethods, with its ids kept in parameters next to the other groups.
     */
    private void setApplicationMethods() {
        ArrayList<TrainingPlanConfigSingleton.Item> items = new ArrayList<TrainingPlanConfigSingleton.Item>();
        ArrayList<Integer> filhos = null;
        for (TrainingPlanConfigSingleton.Item item : trainingPlanConfigSingleton.trainingGlobalParameters)
            if (item.tag != null && item.tag.equals("applicationMethods"))
                filhos = item.filhos;
        if (filhos != null)
            for (TrainingPlanConfigSingleton.Item item : trainingPlanConfigSingleton.trainingGlobalParameters)
                if (filhos.contains(item.id))
                    items.add(item);
        final ArrayList<String> applicationMethodsString = new ArrayList<String>();
        final boolean[] applicationMethodsCheckedItems = new boolean[items.size()];
        int i = 0;
        String auxString = "";
        for (TrainingPlanConfigSingleton.Item item : items) {
            applicationMethodsString.add(item.desc);
            applicationMethodsCheckedItems[i] = parameters.contains(item.id);
            if (parameters.contains(item.id)) {
                if (!auxString.equals(""))
                    auxString += ", ";
                auxString += item.desc;
            }
            i++;
        }
        setTitleForButtons(buttonAplicacao, auxString);
        final ArrayList<TrainingPlanConfigSingleton.Item> finalList = items;
        buttonAplicacao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymManageTrainPlanGeneralInfoAtivity.this);
                builder.setTitle(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_4));
                builder.setMultiChoiceItems(applicationMethodsString.toArray(new CharSequence[applicationMethodsString.size()]), applicationMethodsCheckedItems,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                            }
                        });
                builder.setPositiveButton(R.string.save_label2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String auxString = "";
                        buttonAplicacao.setText("");
                        for (int i = 0; i < applicationMethodsCheckedItems.length; i++) {
                            if (applicationMethodsCheckedItems[i]) {
                                if (!auxString.equals(""))
                                    auxString += ", ";
                                auxString += applicationMethodsString.get(i);
                                if (!parameters.contains(finalList.get(i).id))
                                    parameters.add(finalList.get(i).id);
                            } else
                                parameters.remove(finalList.get(i).id);
                        }
                        setTitleForButtons(buttonAplicacao, auxString);
                        exitDialogFlag = true;
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int i = 0;
                        for (TrainingPlanConfigSingleton.Item item : finalList) {
                            applicationMethodsCheckedItems[i] = parameters.contains(item.id);
                            i++;
                        }
                    }
                });
                android.app.AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Called by every setAdapter with the number of real exercises. While canAutoUpdate holds, it
     * replaces the selected set type with the entry at an index that depends on that count, and
     * each call rebuilds the single-choice selector and its handlers with fresh arrays.
     */
    private void setSetTypes(int size) {
        // Any id already in parameters on the first call, even one that is not a set type, turns
        // off automatic choice, so a plan opened with saved parameters keeps them.
        if (parameters != null && parameters.size() > 0 && firstTime)
            canAutoUpdate = false;
        firstTime = false;
        // The index grows with the count and stops at 2: 0 or 1 items give -1 (no automatic type),
        // 2 give 0, 3 give 1, and 4 or more give 2. If the set-type list is shorter than index +
        // 1, nothing is added.
        int position = -1;
        if (size > 3)
            position = 2;
        else if (size > 1)
            position = size - 2;
        ArrayList<TrainingPlanConfigSingleton.Item> items = new ArrayList<TrainingPlanConfigSingleton.Item>();
        ArrayList<Integer> filhos = null;
        for (TrainingPlanConfigSingleton.Item item : trainingPlanConfigSingleton.trainingGlobalParameters)
            if (item.tag != null && item.tag.equals("setTypes"))
                filhos = item.filhos;
        if (filhos != null)
            for (TrainingPlanConfigSingleton.Item item : trainingPlanConfigSingleton.trainingGlobalParameters)
                if (filhos.contains(item.id))
                    items.add(item);
        final ArrayList<String> setTypesString = new ArrayList<String>();
        final boolean[] setTypesCheckedItems = new boolean[items.size()];
        int i = 0;
        String auxString = "";
        // While automatic, only the set-type ids are removed from the shared parameters list.
        if (canAutoUpdate)
            for (TrainingPlanConfigSingleton.Item item : items)
                parameters.remove(Integer.valueOf(item.id));

        for (TrainingPlanConfigSingleton.Item item : items) {
            // The automatic id is added before the checked state is computed, so the same pass
            // also shows it as ticked and in the button text.
            if (i == position && canAutoUpdate) {
                parameters.add(item.id);
            }
            setTypesString.add(item.desc);
            setTypesCheckedItems[i] = parameters.contains(item.id);
            if (parameters.contains(item.id)) {
                if (!auxString.equals(""))
                    auxString += ", ";
                auxString += item.desc;
            }
            i++;
        }
        setTitleForButtons(buttonSetType, auxString);
        final ArrayList<TrainingPlanConfigSingleton.Item> finalList = items;
        // The handler is replaced on each call, so it always refers to the arrays built by the
        // latest call.
        buttonSetType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymManageTrainPlanGeneralInfoAtivity.this);
                builder.setTitle(R.string.select_type);
                // The initial selection is the first set type found in parameters; when none is
                // found, i ends up equal to the list size.
                int i = 0;
                for (TrainingPlanConfigSingleton.Item item : finalList) {
                    if (parameters.contains(item.id))
                        break;
                    i++;
                }
                builder.setSingleChoiceItems(setTypesString.toArray(new CharSequence[setTypesString.size()]), i,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The single-choice dialog does not fill the boolean array by
                                // itself, so each tap marks only the tapped index as true, which
                                // leaves at most one type ticked.
                                for (int i = 0; i < setTypesCheckedItems.length; i++)
                                    setTypesCheckedItems[i] = i == which ? true : false;
                            }
                        });
                builder.setPositiveButton(R.string.save_label2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String auxString = "";
                        buttonSetType.setText("");
                        for (int i = 0; i < setTypesCheckedItems.length; i++) {
                            if (setTypesCheckedItems[i]) {
                                if (!auxString.equals(""))
                                    auxString += ", ";
                                auxString += setTypesString.get(i);
                                if (!parameters.contains(finalList.get(i).id))
                                    parameters.add(finalList.get(i).id);
                            } else
                                parameters.remove(finalList.get(i).id);
                        }
                        // After a manual save the set type is no longer changed when exercises are
                        // added, removed or reordered.
                        canAutoUpdate = false;
                        setTitleForButtons(buttonSetType, auxString);
                        exitDialogFlag = true;
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int i = 0;
                        for (TrainingPlanConfigSingleton.Item item : finalList) {
                            setTypesCheckedItems[i] = parameters.contains(item.id);
                            i++;
                        }
                    }
                });
                android.app.AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Shows only the date picker, sets its range to at most prolongamentoPlanoTreino days from
     * today (from tomorrow for the end date), and opens it on the stored date when one exists.
     * Confirming checks the chosen date against the cap and against the other date, and only a
     * valid date updates the text view, the field and exitDialogFlag and closes the dialog;
     * otherwise a warning is shown and the picker stays open.
     */
    public void showDateTimePicker(final String field) throws ParseException {

        // Reading the stored date from the text view uses this yyyy-MM-dd format; text it cannot
        // parse throws ParseException to the caller before the dialog is shown.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        final View dialogView = View.inflate(this, R.layout.date_time_picker, null);
        final android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(this).create();
        Button buttonDate = (Button) dialogView.findViewById(R.id.buttonDate);
        Button buttonHour = (Button) dialogView.findViewById(R.id.buttonHour);
        final DatePicker date_picker = (DatePicker) dialogView.findViewById(R.id.date_picker);
        final TimePicker time_picker = (TimePicker) dialogView.findViewById(R.id.time_picker);
        date_picker.setVisibility(View.VISIBLE);
        buttonDate.setVisibility(View.GONE);
        buttonHour.setVisibility(View.GONE);
        time_picker.setVisibility(View.GONE);
        time_picker.setIs24HourView(true);
        // Only the end date gets a minimum in the picker (tomorrow); the start date can go back to
        // any past day.
        if (field.equals("fim")) {
            Calendar minDate = new GregorianCalendar();
            minDate.add(Calendar.DAY_OF_MONTH, 1);
            date_picker.setMinDate(minDate.getTimeInMillis());
        }
        // The cap is today plus prolongamentoPlanoTreino days, keeping the current time of day, so
        // the last allowed day is always selectable because the picked date is taken at midnight.
        Calendar maxDate = new GregorianCalendar();
        maxDate.add(Calendar.DAY_OF_MONTH, trainingPlanConfigSingleton.prolongamentoPlanoTreino);
        date_picker.setMaxDate(maxDate.getTimeInMillis());
        Calendar date = Calendar.getInstance();
        // The stored value is checked against the field but read from the text view; both hold the
        // same text because the confirm handler and the layout method write them together.
        if (field.equals("inicio") && !inicio.equals("")) {
            date.setTime(format.parse(textViewInicio.getText().toString()));
            date_picker.init(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), null);
        } else if (field.equals("fim") && !fim.equals("")) {
            date.setTime(format.parse(textViewFim.getText().toString()));
            // For the end date, the picker opens on the stored date.
            date_picker.init(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), null);
        }
        dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar calendar;
                // The picked date is taken at local midnight, so comparisons against now or
                // against the cap are made at midnight of the chosen day.
                calendar = new GregorianCalendar(date_picker.getYear(), date_picker.getMonth(), date_picker.getDayOfMonth());
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat format2 = new SimpleDateFormat("dd-MM-yyyy");
                // For the start date, a date past the cap is refused, and so is one after the
                // stored end date; the same day as the end date is accepted. For example, with the
                // end ten days away, picking twelve days away shows the warning with the end date
                // in dd-MM-yyyy.
                if (field.equals("inicio")) {
                    Calendar maxDate = new GregorianCalendar();
                    maxDate.add(Calendar.DAY_OF_MONTH, trainingPlanConfigSingleton.prolongamentoPlanoTreino);
                    Calendar theOtherDate;
                    // When the other date is empty or can't be parsed, only the cap is checked.
                    try {
                        Date parsedDate = format.parse(fim);
                        theOtherDate = Calendar.getInstance();
                        theOtherDate.setTime(parsedDate);
                    } catch (ParseException e) {
                        theOtherDate = null;
                    }
                    if (calendar.after(maxDate)) {
                        showAlertDialogMessage(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_5), String.format(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_6), format2.format(maxDate.getTime())));
                    } else if (theOtherDate != null && theOtherDate.before(calendar)) {
                        showAlertDialogMessage(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_5), String.format(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_7), format2.format(theOtherDate.getTime())));
                    } else {
                        textViewInicio.setText(format.format(calendar.getTime()));
                        exitDialogFlag = true;
                        inicio = format.format(calendar.getTime());
                        alertDialog.dismiss();
                    }
                } else {
                    // minDate is the current time, so any chosen day before tomorrow, including
                    // today at midnight, is refused, which repeats the picker's own minimum.
                    Calendar minDate = new GregorianCalendar();
                    Calendar maxDate = new GregorianCalendar();
                    maxDate.add(Calendar.DAY_OF_MONTH, trainingPlanConfigSingleton.prolongamentoPlanoTreino);
                    Calendar theOtherDate;
                    // If inicio cannot be parsed, now is used instead; a chosen date that has
                    // passed the minimum check is always after now, so in that case only the
                    // minimum and the cap apply.
                    try {
                        Date parsedDate = format.parse(inicio);
                        theOtherDate = Calendar.getInstance();
                        theOtherDate.setTime(parsedDate);
                    } catch (ParseException e) {
                        theOtherDate = Calendar.getInstance();
                    }
                    // The checks run in order (before the minimum, after the cap, before the start
                    // date), and only the first one that fails shows its message; the start date
                    // itself is allowed as the end date.
                    if (calendar.before(minDate)) {
                        showAlertDialogMessage(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_5), getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_8));
                    } else if (calendar.after(maxDate)) {
                        showAlertDialogMessage(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_5), String.format(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_9), format2.format(maxDate.getTime())));
                    } else if (theOtherDate.after(calendar)) {
                        showAlertDialogMessage(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_5), String.format(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_10), format2.format(theOtherDate.getTime())));
                    } else {
                        textViewFim.setText(format.format(calendar.getTime()));
                        exitDialogFlag = true;
                        fim = format.format(calendar.getTime());
                        alertDialog.dismiss();
                    }
                }

            }
        });
        // The view is set on the dialog created earlier; the confirm handler closes this same
        // dialog on success.
        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    /**
     * A simple one-button notice.
     */
    private void showAlertDialogMessage(String title, String message) {
        // Pressing OK closes the dialog through AlertDialog's default button handling; the
        // listener only needs to exist for the button to be shown, and it does nothing else.
        android.app.AlertDialog.Builder alertDialogMessage = new android.app.AlertDialog.Builder(VirtualGymManageTrainPlanGeneralInfoAtivity.this);
        // Setting Dialog Title
        alertDialogMessage.setTitle(title);
        // Setting Dialog Message
        alertDialogMessage.setMessage(message);
        // Setting Positive "Ok" Button
        alertDialogMessage.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        // Setting Icon to Dialog

        alertDialogMessage.setIcon(android.R.drawable.ic_dialog_alert);

        // Showing Alert Message
        alertDialogMessage.create().show();
    }

}
