/*
 * Builds a full-screen dialog for editing a list of filter definitions in place. A horizontal tab
 * strip lists the filters, with active ones first. Picking a tab shows one editor, chosen by the
 * filter's type id, which reads the filter's current filterResult string into its widgets and
 * writes a new string back whenever they change. Multiple-choice editors also change the shared
 * option lists and selection maps passed in by the caller. A static hasChanges flag records edits
 * so that leaving can ask for confirmation. Callers construct the object, which builds the tabs
 * and opens the first one, then call showFilterDialog.
 */
package com.syrevan.FMFitnessMove.library;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.syrevan.FMFitnessMove.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the tabs adapter's callback: the adapter calls action with a tab position and
 * getActivity for its context.
 */
public class DinamicFilterDialog implements CustomHorizontalTabsAdapter.TabsInterface {
    Activity activity;
    AlertDialog.Builder mBuilder;
    View mView;
    ConfirmInterface confirmInterface;

    /**
     * Screen size in pixels, read once in the constructor; only the height is used, as the minimum
     * height of the main layout.
     */
    int width, height;

    ImageView imageViewGoBack, imageViewConfirm;
    TextView textViewConfirm;
    CheckBox checkBoxSelectAll, checkBoxCutSchedule;
    RecyclerView listViewFilterTypes;
    ListView listViewFilters;
    LinearLayout linearLayoutFiltrar;
    RelativeLayout relativeLayoutNFiltrado, relativeLayoutFiltrado;
    LinearLayout linearLayoutInicio;
    TextView textViewInicio;
    ImageButton imageButtonInicio;
    LinearLayout linearLayoutFim;
    TextView textViewFim;
    ImageButton imageButtonFim;
    CheckBox checkBoxPositive, checkBoxNegative;
    LinearLayout linearLayoutAge;
    RelativeLayout relativeLayoutAge;
    Spinner spinnerAge;
    TextView textViewAge, textViewAge2;
    RelativeLayout relativeLayoutAge2;
    Spinner spinnerAge2;
    EditText editTextAge;
    TextWatcher ageTextWatcher;
    LinearLayout linearLayoutBirthday, linearLayoutSelectAll, linearLayoutCutSchedule;
    LinearLayout linearLayoutMain;

    /**
     * Checked state for the twelve months and the thirty-one days of the birthday editor, indexed
     * from 0. They are built once with allMonths and allDays, so choices last while this dialog
     * object lives.
     */
    boolean[] selectedMonthsItems, selectedDaysItems;
    /**
     * Null until the birthday editor first opens; that null check is the only point where a stored
     * birthday result is parsed into the selection arrays.
     */
    ArrayList<String> allMonths = null;
    ArrayList<String> allDays = null;

    CustomHorizontalTabsAdapter adapter;
    /**
     * Static, so every instance shares it. The constructor resets it, each editor sets it on a
     * user edit, and the back button reads it to decide whether to ask before leaving.
     */
    public static boolean hasChanges = false;


    /**
     * Maps a filter's tableName to its list of selectable options. The constructor uses the list
     * size to decide whether type 16 filters are offered.
     */
    HashMap<String, List<Filtro>> dynamicFilterKeys;
    /**
     * Maps a filter's tableName to option id and selected flag. Select-all writes here and to each
     * Filtro's active field, so both stay in step.
     */
    HashMap<String, HashMap<Integer, Boolean>> dynamicFilter;
    /**
     * The filters shown as tabs, in input order; configTabLayout reorders only its own copy, tabs.
     */
    ArrayList<TipoFiltros> allFilters;

    public DinamicFilterDialog(ConfirmInterface confirmInterface, Activity activity, HashMap<String, List<Filtro>> dynamicFilterKeys, HashMap<String, HashMap<Integer, Boolean>> dynamicFilter, ArrayList<TipoFiltros> tipoFiltros) {
        // Cleared for every new dialog because the flag is static and may still hold a value from
        // an earlier instance.
        hasChanges = false;
        this.confirmInterface = confirmInterface;
        this.activity = activity;
        this.dynamicFilterKeys = dynamicFilterKeys;
        this.dynamicFilter = dynamicFilter;
        allFilters = new ArrayList<>();
        if (tipoFiltros != null) {
            for (TipoFiltros tf : tipoFiltros) {
                // Type 16 filters are kept only when their table has more than one option. For
                // example, a table with a single option is left out, and a table missing from the
                // map is left out as well.
                if (tf.idTiposFiltro == 16) {
                    if (dynamicFilterKeys.containsKey(tf.tableName)) {
                        if (dynamicFilterKeys.get(tf.tableName).size() > 1) {
                            allFilters.add(tf);
                        }
                    }
                } else {
                    allFilters.add(tf);
                }
            }
        } else {
            // With a null filter list the constructor stops here, so no view, builder or tab is
            // created.
            return;
        }

        // getSize gives the usable display size in pixels; only the height is applied, below.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;

        mBuilder = new AlertDialog.Builder(activity, R.style.full_screen_dialog_4);
        mView = LayoutInflater.from(activity).inflate(R.layout.filter_list_tasks_2, null);
        imageViewGoBack = mView.findViewById(R.id.imageViewGoBack);
        textViewConfirm = mView.findViewById(R.id.textViewConfirm);
        LayoutUtilities.setLeftDrawable(activity, textViewConfirm, R.drawable.guardar_18, LayoutUtilities.dp2px(activity, 12));
        imageViewConfirm = mView.findViewById(R.id.imageViewConfirm);
        checkBoxSelectAll = mView.findViewById(R.id.checkBoxSelectAll);
        checkBoxCutSchedule = mView.findViewById(R.id.checkBoxCutSchedule);
        linearLayoutMain = mView.findViewById(R.id.linearLayoutMain);
        listViewFilterTypes = mView.findViewById(R.id.listViewFilterTypes);
        listViewFilters = mView.findViewById(R.id.listViewFilters);
        linearLayoutFiltrar = mView.findViewById(R.id.linearLayoutFiltrar);
        relativeLayoutNFiltrado = mView.findViewById(R.id.relativeLayoutNFiltrado);
        relativeLayoutFiltrado = mView.findViewById(R.id.relativeLayoutFiltrado);
        linearLayoutInicio = mView.findViewById(R.id.linearLayoutInicio);
        textViewInicio = mView.findViewById(R.id.textViewInicio);
        imageButtonInicio = mView.findViewById(R.id.imageButtonInicio);
        linearLayoutFim = mView.findViewById(R.id.linearLayoutFim);
        textViewFim = mView.findViewById(R.id.textViewFim);
        imageButtonFim = mView.findViewById(R.id.imageButtonFim);
        checkBoxPositive = mView.findViewById(R.id.checkBoxPositive);
        checkBoxNegative = mView.findViewById(R.id.checkBoxNegative);
        linearLayoutAge = mView.findViewById(R.id.linearLayoutAge);
        relativeLayoutAge = mView.findViewById(R.id.relativeLayoutAge);
        spinnerAge = mView.findViewById(R.id.spinnerAge);
        textViewAge = mView.findViewById(R.id.textViewAge);
        textViewAge2 = mView.findViewById(R.id.textViewAge2);
        relativeLayoutAge2 = mView.findViewById(R.id.relativeLayoutAge2);
        spinnerAge2 = mView.findViewById(R.id.spinnerAge2);
        editTextAge = mView.findViewById(R.id.editTextAge);
        linearLayoutBirthday = mView.findViewById(R.id.linearLayoutBirthday);
        linearLayoutSelectAll = mView.findViewById(R.id.linearLayoutSelectAll);
        linearLayoutCutSchedule = mView.findViewById(R.id.linearLayoutCutSchedule);

        // Stretches the content to at least the screen height so the full-screen dialog does not
        // shrink around a short editor.
        linearLayoutMain.setMinimumHeight(height);

        // Must come after every view lookup, because the first build calls setFilter, which uses
        // those views.
        configTabLayout();
    }


    @Override
    public void action(int listId) {
        // listId is a position in the current tabs list, which configTabLayout rebuilds, so it
        // indexes the list as last ordered.
        setFilter(tabs.get(listId).tipoFiltros);
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    /**
     * A second entry point, for a filter adapter, that routes a chosen filter through the same
     * setFilter path as a tab click.
     */
    class CustomFilterInterface implements CustomHorizontalFilterAdapter.FilterInterface {
        @Override
        public void onFilterClick(TipoFiltros tipoFiltros) {
            setFilter(tipoFiltros);
        }
    }

    /**
     * Resets the editor area and maps the filter's type id to an editor kind from 0 to 5, then
     * hands off to the two-argument setFilter.
     */
    private void setFilter(TipoFiltros tipoFiltros) {
        // Every editor section is hidden first, so only the sections the chosen editor turns back
        // on remain visible.
        linearLayoutFiltrar.setVisibility(View.GONE);
        linearLayoutInicio.setVisibility(View.GONE);
        linearLayoutFim.setVisibility(View.GONE);
        listViewFilters.setVisibility(View.GONE);
        checkBoxPositive.setVisibility(View.GONE);
        checkBoxNegative.setVisibility(View.GONE);
        linearLayoutAge.setVisibility(View.GONE);
        relativeLayoutAge2.setVisibility(View.GONE);
        editTextAge.setVisibility(View.GONE);
        linearLayoutSelectAll.setVisibility(View.GONE);
        linearLayoutCutSchedule.setVisibility(View.GONE);
        linearLayoutCutSchedule.setVisibility(View.GONE);
        linearLayoutBirthday.setVisibility(View.GONE);
        linearLayoutAge.setVisibility(View.GONE);

        // The outer container stays visible for every type; the individual editors inside it
        // decide what appears.
        linearLayoutFiltrar.setVisibility(View.VISIBLE);

        // Filter type ids grouped by editor: 1 date range, 2 yes/no, 3 age, 4 birthday, 5 ordering; others multiple choice
        ArrayList<Integer> filterArray1 = new ArrayList<>();
        int[] mArray1 = {9, 10, 11, 12, 1000001, 18, 25, 24, 52};
        for (int i = 0; i < mArray1.length; i++) {
            filterArray1.add(mArray1[i]);
        }

        ArrayList<Integer> filterArray2 = new ArrayList<>();
        int[] mArray2 = {13, 14, 20, 22, 23};
        for (int i = 0; i < mArray2.length; i++) {
            filterArray2.add(mArray2[i]);
        }

        ArrayList<Integer> filterArray3 = new ArrayList<>();
        int[] mArray3 = {15};
        for (int i = 0; i < mArray3.length; i++) {
            filterArray3.add(mArray3[i]);
        }

        ArrayList<Integer> filterArray4 = new ArrayList<>();
        int[] mArray4 = {42};
        for (int i = 0; i < mArray4.length; i++) {
            filterArray4.add(mArray4[i]);
        }

        ArrayList<Integer> filterArray5 = new ArrayList<>();
        int[] mArray5 = {43};
        for (int i = 0; i < mArray5.length; i++) {
            filterArray5.add(mArray5[i]);
        }

        // Ids found in none of the groups keep 0 and get the multiple-choice editor. For example,
        // 15 gives 3 (age), 43 gives 5 (ordering), and 17 gives 0.
        int onFilterKey = 0;

        if (filterArray1.contains(tipoFiltros.idTiposFiltro)) {
            onFilterKey = 1;
        } else if (filterArray2.contains(tipoFiltros.idTiposFiltro)) {
            onFilterKey = 2;
        } else if (filterArray3.contains(tipoFiltros.idTiposFiltro)) {
            onFilterKey = 3;
        } else if (filterArray4.contains(tipoFiltros.idTiposFiltro)) {
            onFilterKey = 4;
        } else if (filterArray5.contains(tipoFiltros.idTiposFiltro)) {
            onFilterKey = 5;
        }

        setFilter(tipoFiltros, onFilterKey);
    }

    /**
     * Opens the editor for the given kind according to the filter's active flag, then wires the
     * two toggle areas that switch the flag. type is final because the click listeners capture it.
     */
    private void setFilter(TipoFiltros tipoFiltros, final int type) {

        // An inactive filter still calls its editor with false, which hides that editor's
        // sections.
        if (type == 0) {
            onMultipleChoiceCheckedChanged(tipoFiltros, tipoFiltros.active);
        } else if (type == 1) {
            onDateCheckedChanged(tipoFiltros, tipoFiltros.active);
        } else if (type == 2) {
            ondoubleChoiceCheckedChanged(tipoFiltros, tipoFiltros.active);
        } else if (type == 3) {
            onAgeChoiceCheckedChanged(tipoFiltros, tipoFiltros.active);
        } else if (type == 4) {
            onBirthdayChoiceCheckedChanged(tipoFiltros, tipoFiltros.active);
        } else if (type == 5) {
            onOrdenationChoiceCheckedChanged(tipoFiltros, tipoFiltros.active);
        }

        // Exactly one of the two toggle areas is shown: the "filtered" one when active, the "not
        // filtered" one otherwise.
        relativeLayoutFiltrado.setVisibility(tipoFiltros.active ? View.VISIBLE : View.GONE);
        relativeLayoutNFiltrado.setVisibility(tipoFiltros.active ? View.GONE : View.VISIBLE);


        // Tapping the "not filtered" area activates the filter, opens its editor with its stored
        // result, and swaps the toggle areas.
        relativeLayoutNFiltrado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hasChanges = true;
                tipoFiltros.active = true;

                if (type == 0) {
                    onMultipleChoiceCheckedChanged(tipoFiltros, tipoFiltros.active);
                } else if (type == 1) {
                    onDateCheckedChanged(tipoFiltros, tipoFiltros.active);
                } else if (type == 2) {
                    ondoubleChoiceCheckedChanged(tipoFiltros, tipoFiltros.active);
                } else if (type == 3) {
                    onAgeChoiceCheckedChanged(tipoFiltros, tipoFiltros.active);
                } else if (type == 4) {
                    onBirthdayChoiceCheckedChanged(tipoFiltros, tipoFiltros.active);
                } else if (type == 5) {
                    onOrdenationChoiceCheckedChanged(tipoFiltros, tipoFiltros.active);
                }


                relativeLayoutFiltrado.setVisibility(tipoFiltros.active ? View.VISIBLE : View.GONE);
                relativeLayoutNFiltrado.setVisibility(tipoFiltros.active ? View.GONE : View.VISIBLE);

                // Rebuilds the tabs so the newly active filter moves into the active group; the
                // selected tab is kept by id.
                configTabLayout();
            }
        });

        // Tapping the "filtered" area deactivates the filter and hides its editor. filterResult is
        // left unchanged, so reactivating restores the previous values.
        relativeLayoutFiltrado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hasChanges = true;
                tipoFiltros.active = false;

                if (type == 0) {
                    onMultipleChoiceCheckedChanged(tipoFiltros, tipoFiltros.active);
                } else if (type == 1) {
                    onDateCheckedChanged(tipoFiltros, tipoFiltros.active);
                } else if (type == 2) {
                    ondoubleChoiceCheckedChanged(tipoFiltros, tipoFiltros.active);
                } else if (type == 3) {
                    onAgeChoiceCheckedChanged(tipoFiltros, tipoFiltros.active);
                } else if (type == 4) {
                    onBirthdayChoiceCheckedChanged(tipoFiltros, tipoFiltros.active);
                } else if (type == 5) {
                    onOrdenationChoiceCheckedChanged(tipoFiltros, tipoFiltros.active);
                }

                relativeLayoutFiltrado.setVisibility(tipoFiltros.active ? View.VISIBLE : View.GONE);
                relativeLayoutNFiltrado.setVisibility(tipoFiltros.active ? View.GONE : View.VISIBLE);
                configTabLayout();
            }
        });
    }

    /**
     * Ordering editor. It fills two spinners with a field (name or member number) and a direction
     * (ascending or descending), restores them from filterResult, and writes filterResult again on
     * each selection.
     */
    public void onOrdenationChoiceCheckedChanged(final TipoFiltros tipoFiltros, boolean checked) {
        if (checked) {
            linearLayoutAge.setVisibility(View.VISIBLE);
            final ArrayList<String> spinnerArray = new ArrayList<String>();
            spinnerArray.add(activity.getString(R.string.ordenation_name));
            spinnerArray.add(activity.getString(R.string.ordenation_n_socio));

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(activity, R.layout.spinner_item, spinnerArray);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerAge.setAdapter(spinnerArrayAdapter);
            // Removing the listeners before setSelection keeps the restore from writing
            // filterResult through the previous listeners.
            spinnerAge.setOnItemSelectedListener(null);

            final ArrayList<String> possibleChoices2 = new ArrayList<String>();
            possibleChoices2.add(activity.getString(R.string.ordenation_asc));
            possibleChoices2.add(activity.getString(R.string.ordenation_desc));

            ArrayAdapter<String> spinnerArrayAdapter2 = new ArrayAdapter<String>(activity, R.layout.spinner_item, possibleChoices2);
            spinnerArrayAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerAge2.setAdapter(spinnerArrayAdapter2);
            spinnerAge2.setOnItemSelectedListener(null);
            try {
                // The stored form is "CB?ID=<field>#CB?ID=<direction>", for example
                // "CB?ID=numSocio#CB?ID=2". convertString turns each code into its label, and the
                // loops below turn that label into a spinner position, which is 1 and 1 here.
                String strSpinnerDays = tipoFiltros.filterResult.split("#")[0].replace("CB?ID=", "");
                int pos = 0;
                for (String item : spinnerArray) {
                    if (item.equals(convertString(strSpinnerDays))) {
                        break;
                    }
                    pos++;
                }
                spinnerAge.setSelection(pos);

                String strSpinnerDays2 = tipoFiltros.filterResult.split("#")[1].replace("CB?ID=", "");
                int pos2 = 0;
                for (String item : possibleChoices2) {
                    if (item.equals(convertString(strSpinnerDays2))) {
                        break;
                    }
                    pos2++;
                }
                spinnerAge2.setSelection(pos2);
            } catch (Exception e) {
                spinnerAge.setSelection(0);
                spinnerAge2.setSelection(0);
                onOrdenationChoiceCheckedChanged(tipoFiltros, spinnerArray, possibleChoices2);
            }


            // Either spinner changing rebuilds the whole result from both current positions.
            spinnerAge.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                    onOrdenationChoiceCheckedChanged(tipoFiltros, spinnerArray, possibleChoices2);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapter) {
                }
            });

            spinnerAge2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                    onOrdenationChoiceCheckedChanged(tipoFiltros, spinnerArray, possibleChoices2);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapter) {
                }
            });
        } else {
            linearLayoutAge.setVisibility(View.GONE);
        }
    }


    /**
     * Builds the ordering result from both spinners' positions, turning each label into its code
     * with convertString. Any exception leaves an empty result.
     */
    public void onOrdenationChoiceCheckedChanged(TipoFiltros tipoFiltros, ArrayList<String> spinnerArray, ArrayList<String> possibleChoices2) {
        try {
            // Variable names aside, this is the field code, such as "nome"; strDay below is the
            // direction code, "1" or "2".
            String strMonth = "CB?ID=" + convertString(spinnerArray.get(spinnerAge.getSelectedItemPosition()));

            String strDay = "CB?ID=" + convertString(possibleChoices2.get(spinnerAge2.getSelectedItemPosition()));

            tipoFiltros.filterResult = strMonth + "#" + strDay;
        } catch (Exception e) {
            tipoFiltros.filterResult = "";
        }
    }

    /**
     * Maps in both directions between the four ordering labels and their codes: a label returns
     * its code and a code returns its label. Any other input returns "". Labels are checked first,
     * so a label that matched a code text would be read as a label.
     */
    public String convertString(String strSpinnerDays) {
        if (strSpinnerDays.equals(activity.getString(R.string.ordenation_name))) {
            return "nome";
        }
        if (strSpinnerDays.equals(activity.getString(R.string.ordenation_n_socio))) {
            return "numSocio";
        }
        if (strSpinnerDays.equals(activity.getString(R.string.ordenation_asc))) {
            return "1";
        }
        if (strSpinnerDays.equals(activity.getString(R.string.ordenation_desc))) {
            return "2";
        }


        // Code-to-label direction, used when restoring the spinners from a stored result.
        if (strSpinnerDays.equals("nome")) {
            return activity.getString(R.string.ordenation_name);
        }
        if (strSpinnerDays.equals("numSocio")) {
            return activity.getString(R.string.ordenation_n_socio);
        }
        if (strSpinnerDays.equals("1")) {
            return activity.getString(R.string.ordenation_asc);
        }
        if (strSpinnerDays.equals("2")) {
            return activity.getString(R.string.ordenation_desc);
        }

        return "";
    }


    /**
     * Birthday editor. Months and days are picked in two multi-choice dialogs opened from the two
     * text views, and the selection is stored as month and day number lists.
     */
    public void onBirthdayChoiceCheckedChanged(final TipoFiltros tipoFiltros, boolean checked) {
        if (checked) {
            linearLayoutBirthday.setVisibility(View.VISIBLE);

            ArrayList<Integer> birthdayMonths = new ArrayList<>();
            ArrayList<Integer> birthdayDays = new ArrayList<>();

            // Parses "CB?ID=a$b#CB?ID=c$d" into integer lists. Parts that do not split into
            // exactly two pieces are skipped, and unparsable numbers are ignored one at a time.
            if (!tipoFiltros.filterResult.equals("")) {
                String[] birthdayRes = tipoFiltros.filterResult.split("#");
                if (birthdayRes.length == 2) {
                    String[] birthdayRes1 = birthdayRes[0].split("=");
                    if (birthdayRes1.length == 2) {
                        // split takes a regular expression, so the dollar sign is escaped; without
                        // the escape it would match the end of input and split nothing.
                        String[] birthdayMonthsArr = birthdayRes1[1].split("\\$");
                        for (int i = 0; i < birthdayMonthsArr.length; i++) {
                            try {
                                birthdayMonths.add(Integer.parseInt(birthdayMonthsArr[i]));
                            } catch (Exception e) {
                            }
                        }
                    }

                    String[] birthdayRes2 = birthdayRes[1].split("=");
                    if (birthdayRes2.length == 2) {
                        String[] birthdayDaysArr = birthdayRes2[1].split("\\$");
                        for (int i = 0; i < birthdayDaysArr.length; i++) {
                            try {
                                birthdayDays.add(Integer.parseInt(birthdayDaysArr[i]));
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }

            Log.d("RESTCLIENT", "onBirthdayChoiceCheckedChanged: " + birthdayMonths.toString());
            Log.d("RESTCLIENT", "onBirthdayChoiceCheckedChanged: " + birthdayDays.toString());

            // Format: "CB?ID=0$2$4#CB?ID=0$12$30"

            if (allMonths == null) {
                // Month names come from SimpleDateFormat "MMMM" in the default locale. Only this
                // first build applies the parsed months; later openings keep the in-memory
                // selection.
                allMonths = new ArrayList<String>();
                final Calendar calendar = Calendar.getInstance();
                // Setting day 1 before each month stops a current day such as the 31st from
                // rolling a short month into the next one, which would give a wrong name.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                final DateFormat df = new SimpleDateFormat("MMMM");
                selectedMonthsItems = new boolean[12];

                for (int x = 0; x < 12; x++) {
                    calendar.set(Calendar.MONTH, x);
                    allMonths.add(df.format(calendar.getTime()));
                    // The stored numbers are 1-based, so index x checks x + 1. The leading 0 of
                    // the stored form never matches. For example, stored 0$2$4 checks indexes 1
                    // and 3, February and April.
                    selectedMonthsItems[x] = birthdayMonths.contains((x + 1));
                }
            }

            // The listener captures the field arrays, so the dialog edits the same arrays the
            // result builder reads.
            textViewAge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showMultiChoiceDialog(activity, tipoFiltros, allMonths, selectedMonthsItems);
                }
            });

            // Day labels are "1" to "31"; as with months, stored days are applied only on the
            // first build.
            if (allDays == null) {
                allDays = new ArrayList<String>();
                selectedDaysItems = new boolean[31];

                for (int x = 0; x < 31; x++) {
                    allDays.add((x + 1) + "");
                    selectedDaysItems[x] = birthdayDays.contains((x + 1));
                }
            }

            textViewAge2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showMultiChoiceDialog(activity, tipoFiltros, allDays, selectedDaysItems);
                }
            });

            // Writes the result and labels straight away, so a freshly opened editor already holds
            // the normalized format.
            onBirthdayChoiceCheckedChanged(tipoFiltros);
        } else {
            linearLayoutBirthday.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the two labels and the stored result from the selection arrays. It needs allMonths
     * and allDays to exist; if they do not, the catch leaves an empty result.
     */
    public void onBirthdayChoiceCheckedChanged(TipoFiltros tipoFiltros) {
        try {
            final StringBuilder sbMonth = new StringBuilder();
            final StringBuilder sbMonthResult = new StringBuilder();
            // The result always starts with 0, so an empty selection still yields
            // "CB?ID=0#CB?ID=0". February and April with day 12 give "CB?ID=0$2$4#CB?ID=0$12".
            sbMonthResult.append("0");

            for (int i = 0; i < allMonths.size(); i++) {
                if (selectedMonthsItems[i]) {
                    if (sbMonth.toString().equals("")) {
                        sbMonth.append(allMonths.get(i));
                    } else {
                        sbMonth.append(", ");
                        sbMonth.append(allMonths.get(i));
                    }

                    // Stores 1-based numbers to match what the parser expects.
                    sbMonthResult.append("$");
                    sbMonthResult.append((i + 1));
                }
            }

            final StringBuilder sbDay = new StringBuilder();
            final StringBuilder sbDayResult = new StringBuilder();
            sbDayResult.append("0");

            for (int i = 0; i < allDays.size(); i++) {
                if (selectedDaysItems[i]) {
                    if (sbDay.toString().equals("")) {
                        sbDay.append(allDays.get(i));
                    } else {
                        sbDay.append(", ");
                        sbDay.append(allDays.get(i));
                    }

                    sbDayResult.append("$");
                    sbDayResult.append((i + 1));
                }
            }

            // With nothing chosen, the text views show the prompt strings instead of an empty
            // label.
            if (sbMonth.toString().equals("")) {
                textViewAge.setText(activity.getString(R.string.filtrar_por_mes));
            } else {
                textViewAge.setText(sbMonth.toString());
            }

            if (sbDay.toString().equals("")) {
                textViewAge2.setText(activity.getString(R.string.filtrar_por_dia));
            } else {
                textViewAge2.setText(sbDay.toString());
            }

            // Months come first and days second, the order the parser reads.
            tipoFiltros.filterResult = "CB?ID=" + sbMonthResult.toString() + "#CB?ID=" + sbDayResult.toString();
        } catch (Exception e) {
            tipoFiltros.filterResult = "";
        }
    }

    /**
     * Shows one multi-choice list over the given labels. Edits go into a copy of the selection,
     * which replaces the caller's array only when OK is pressed.
     */
    private void showMultiChoiceDialog(Activity activity, final TipoFiltros tipoFiltros, ArrayList<String> possibleChoices, boolean[] selectedItemsArray) {
        android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(activity);

        String[] possibleChoicesArr = possibleChoices.toArray(new String[0]);
        // The framework updates the checked array passed to setMultiChoiceItems as items are
        // tapped, so a copy is needed for Cancel to discard the changes.
        boolean[] selectedItemsArray2 = new boolean[selectedItemsArray.length];

        for (int x = 0; x < selectedItemsArray.length; x++) {
            selectedItemsArray2[x] = selectedItemsArray[x];
        }

        // A listener is required by this setMultiChoiceItems form; the checked states are read
        // from the array instead.
        alert.setMultiChoiceItems(possibleChoicesArr, selectedItemsArray2, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            }
        });
        final boolean[] selectedItems = selectedItemsArray2;
        // OK copies the edited states back in place, so the captured field arrays change, then
        // rebuilds the labels and result.
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                for (int x = 0; x < selectedItems.length; x++) {
                    selectedItemsArray[x] = selectedItems[x];
                }

                onBirthdayChoiceCheckedChanged(tipoFiltros);
                dialog.dismiss();
            }
        });
        // Cancel closes without copying, so the stored selection is untouched.
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        android.app.AlertDialog dialog = alert.create();
        dialog.show();
    }

    /**
     * Multiple-choice editor. It lists the options of the filter's table with their selection, and
     * offers select-all and, for some types, a cut-schedule checkbox.
     */
    public void onMultipleChoiceCheckedChanged(final TipoFiltros tipoFiltros, boolean checked) {
        if (checked) {
            listViewFilters.setVisibility(View.VISIBLE);
            linearLayoutSelectAll.setVisibility(View.VISIBLE);

            // Only type ids 17 and 50 show the extra checkbox, always with the same label.
            if (tipoFiltros.idTiposFiltro == 17 || tipoFiltros.idTiposFiltro == 50) {
                linearLayoutCutSchedule.setVisibility(View.VISIBLE);
                checkBoxCutSchedule.setText(R.string.schedule_filter_availability_office);
            }

            // The adapter gets both structures for the filter's table; select-all below writes the
            // same objects, so notifyDataSetChanged shows its changes.
            final CustomListViewFiltersAdapter adapter = new CustomListViewFiltersAdapter(activity, dynamicFilterKeys.get(tipoFiltros.tableName), dynamicFilter.get(tipoFiltros.tableName));
            adapter.onlySelection = tipoFiltros.onlySelection;
            listViewFilters.setAdapter(adapter);
            List<Filtro> listaF = adapter.getListFiltro();

            // Counts selected options to choose the initial select-all state.
            int filtroTamanho = listaF.size();
            int filtroSelecionado = 0;
            for (Filtro f : listaF) {
                if (f.active) {
                    filtroSelecionado++;
                }
            }

            // A no-op listener replaces the one from any earlier opening, so the setChecked below
            // does not select or clear the options of the previous table.
            checkBoxSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                }
            });

            checkBoxSelectAll.setVisibility(tipoFiltros.onlySelection ? View.GONE : View.VISIBLE);
            // Integer division: with 5 options and 2 selected, 2 >= 5 / 2 holds, so the box starts
            // checked with the remove label. With no options, 0 >= 0 also gives checked.
            checkBoxSelectAll.setChecked(filtroSelecionado >= filtroTamanho / 2);
            checkBoxSelectAll.setText(filtroSelecionado >= filtroTamanho / 2 ? R.string.remove_selected : R.string.select_all_label);

            // Removed before restoring, so setting the stored state does not overwrite
            // filterResult or set hasChanges.
            checkBoxCutSchedule.setOnCheckedChangeListener(null);
            String cutCheck = tipoFiltros.filterResult;
            // Accepts both "CUT_SCHEDULE=1" and a bare "1" as checked; anything else, including
            // "", is unchecked.
            if (tipoFiltros.filterResult.contains("CUT_SCHEDULE=")) {
                cutCheck = tipoFiltros.filterResult.replace("CUT_SCHEDULE=", "");
            }
            if (cutCheck.equals("1")) {
                checkBoxCutSchedule.setChecked(true);
            } else {
                checkBoxCutSchedule.setChecked(false);
            }
            // Each change stores the full "CUT_SCHEDULE=1" or "CUT_SCHEDULE=0" form in
            // filterResult.
            checkBoxCutSchedule.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (checkBoxCutSchedule.isChecked()) {
                        tipoFiltros.filterResult = "CUT_SCHEDULE=1";
                    } else {
                        tipoFiltros.filterResult = "CUT_SCHEDULE=0";
                    }
                    hasChanges = true;
                }
            });

            // Checking selects every option and unchecking clears every one, whatever was selected
            // before; the label flips to the opposite action.
            checkBoxSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Writes both the Filtro flag and the selection map entry, so the two
                        // views of the selection stay equal.
                        for (Filtro filtro : dynamicFilterKeys.get(tipoFiltros.tableName)) {
                            filtro.active = true;
                            dynamicFilter.get(tipoFiltros.tableName).put(filtro.id, true);
                        }
                        adapter.notifyDataSetChanged();
                        checkBoxSelectAll.setText(R.string.remove_selected);
                    } else {
                        for (Filtro filtro : dynamicFilterKeys.get(tipoFiltros.tableName)) {
                            filtro.active = false;
                            dynamicFilter.get(tipoFiltros.tableName).put(filtro.id, false);
                        }
                        adapter.notifyDataSetChanged();
                        checkBoxSelectAll.setText(R.string.select_all_label);
                    }
                    hasChanges = true;
                }
            });
        } else {
            listViewFilters.setVisibility(View.GONE);
            linearLayoutSelectAll.setVisibility(View.GONE);
            linearLayoutCutSchedule.setVisibility(View.GONE);
        }
    }

    /**
     * Age editor. A spinner holds three comparison choices and a text field holds the age, stored
     * as "CB?ID=<1-based position>#TF_NUM?VALUE=<age>".
     */
    public void onAgeChoiceCheckedChanged(final TipoFiltros tipoFiltros, boolean checked) {
        if (checked) {
            linearLayoutAge.setVisibility(View.VISIBLE);
            editTextAge.setVisibility(View.VISIBLE);

            ArrayList<String> spinnerArray = new ArrayList<String>();
            String[] possibleChoices = {activity.getString(R.string.DinamicFilterDialog_3), activity.getString(R.string.DinamicFilterDialog_4), activity.getString(R.string.DinamicFilterDialog_5)};

            for (int i = 0; i < possibleChoices.length; i++) {
                spinnerArray.add(possibleChoices[i]);
            }

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(activity, R.layout.spinner_item, spinnerArray);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerAge.setAdapter(spinnerArrayAdapter);
            // Listeners are cleared before restoring, so setSelection and setText do not trigger
            // writes. The previous text watcher is removed before another is added, so reopening
            // this editor does not stack watchers.
            spinnerAge.setOnItemSelectedListener(null);


            editTextAge.removeTextChangedListener(ageTextWatcher);
            editTextAge.addTextChangedListener(ageTextWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            try {
                String[] filterResult0 = tipoFiltros.filterResult.split("\\?");
                String[] agePositionArr = filterResult0[0].split("=");

                String[] filterResult = tipoFiltros.filterResult.split("#");

                // For example, "CB?ID=2#TF_NUM?VALUE=30" gives position 2 and age 30. A missing
                // part or non-numeric value throws and falls into the default branch.
                int agePosition = Integer.parseInt(filterResult[0].replace("CB?ID=", ""));
                int ageAmount = Integer.parseInt(filterResult[1].replace("TF_NUM?VALUE=", ""));

                // The stored id is 1-based while spinner positions start at 0, so 2 selects the
                // second choice.
                spinnerAge.setSelection(agePosition - 1);
                editTextAge.setText(String.valueOf(ageAmount));
            } catch (Exception e) {
                // The default age is set while the no-op watcher is attached, and the explicit
                // call then writes the result from the current spinner, for example
                // "CB?ID=1#TF_NUM?VALUE=18".
                editTextAge.setText(18 + "");
                onAgeChoiceCheckedChanged(tipoFiltros);
            }

            // Attached only after the restore so that, together with the cleared listener, the
            // restored values are not written back at once.
            spinnerAge.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                    onAgeChoiceCheckedChanged(tipoFiltros);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapter) {
                }
            });
            editTextAge.removeTextChangedListener(ageTextWatcher);
            // From here on, every text edit rewrites the result; text that is not an integer,
            // including an empty field, leaves filterResult empty.
            editTextAge.addTextChangedListener(ageTextWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    onAgeChoiceCheckedChanged(tipoFiltros);
                }
            });
        } else {
            linearLayoutAge.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the age result from the spinner position plus one and the typed integer; any parse
     * failure stores "".
     */
    public void onAgeChoiceCheckedChanged(TipoFiltros tipoFiltros) {
        try {
            int agePosition = spinnerAge.getSelectedItemPosition() + 1;
            int ageAmount = Integer.parseInt(editTextAge.getText().toString());
            String filterRes = "CB?ID=" + agePosition + "#TF_NUM?VALUE=" + ageAmount;
            tipoFiltros.filterResult = filterRes;
        } catch (Exception e) {
            tipoFiltros.filterResult = "";
        }
    }

    /**
     * Two-option editor with a positive and a negative checkbox. Both checked means no
     * restriction, and one checked stores an index.
     */
    public void ondoubleChoiceCheckedChanged(final TipoFiltros tipoFiltros, boolean checked) {
        if (checked) {
            checkBoxPositive.setVisibility(View.VISIBLE);
            checkBoxNegative.setVisibility(View.VISIBLE);

            // Ids 13, 14 and 20 get their own labels; every other id in this group uses yes and
            // no.
            if (tipoFiltros.idTiposFiltro == 13) {
                checkBoxPositive.setText(R.string.DinamicFilterDialog_6);
                checkBoxNegative.setText(R.string.DinamicFilterDialog_7);
            } else if (tipoFiltros.idTiposFiltro == 14) {
                checkBoxPositive.setText(R.string.DinamicFilterDialog_8);
                checkBoxNegative.setText(R.string.DinamicFilterDialog_9);
            } else if (tipoFiltros.idTiposFiltro == 20) {
                checkBoxPositive.setText(R.string.DinamicFilterDialog_10);
                checkBoxNegative.setText(R.string.DinamicFilterDialog11);
            } else {
                checkBoxPositive.setText(R.string.yes);
                checkBoxNegative.setText(R.string.no);
            }

            // Removed first, so restoring the boxes from filterResult does not run the write
            // logic.
            checkBoxPositive.setOnCheckedChangeListener(null);
            checkBoxNegative.setOnCheckedChangeListener(null);

            // Accepts the prefixed form or the bare value. "1" or "M" restores positive only, "0"
            // or "F" restores negative only, and anything else, including "", checks both.
            String filterIndex = tipoFiltros.filterResult;
            if (tipoFiltros.filterResult.contains("CHB?INDEX=")) {
                filterIndex = tipoFiltros.filterResult.replace("CHB?INDEX=", "");
            }
            if (filterIndex.equals("1") || filterIndex.equals("M")) {
                checkBoxPositive.setChecked(true);
                checkBoxNegative.setChecked(false);
            } else if (filterIndex.equals("0") || filterIndex.equals("F")) {
                checkBoxPositive.setChecked(false);
                checkBoxNegative.setChecked(true);
            } else {
                checkBoxPositive.setChecked(true);
                checkBoxNegative.setChecked(true);
            }

            // One listener serves both boxes and looks at both states, so the result does not
            // depend on which box changed.
            CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Both checked clears the result, so this filter adds no restriction.
                    if (checkBoxPositive.isChecked() && checkBoxNegative.isChecked()) {
                        tipoFiltros.filterResult = "";
                    } else if (checkBoxPositive.isChecked()) {
                        // Id 20 stores letters M and F; the other ids store 1 and 0.
                        if (tipoFiltros.idTiposFiltro == 20) {
                            tipoFiltros.filterResult = "CHB?INDEX=M";
                        } else {
                            tipoFiltros.filterResult = "CHB?INDEX=1";
                        }
                    } else if (checkBoxNegative.isChecked()) {
                        if (tipoFiltros.idTiposFiltro == 20) {
                            tipoFiltros.filterResult = "CHB?INDEX=F";
                        } else {
                            tipoFiltros.filterResult = "CHB?INDEX=0";
                        }
                    } else {
                        // At least one box must stay checked: unchecking the last one checks the
                        // other. That re-enters this listener with one box checked, so unchecking
                        // a lone positive ends with negative only, stored as "0" or "F".
                        if (buttonView.getId() == checkBoxPositive.getId()) {
                            checkBoxNegative.setChecked(true);
                        } else if (buttonView.getId() == checkBoxNegative.getId()) {
                            checkBoxPositive.setChecked(true);
                        }
                    }
                    // Set on every change, including the change made by the re-check above.
                    hasChanges = true;
                }
            };

            checkBoxPositive.setOnCheckedChangeListener(onCheckedChangeListener);
            checkBoxNegative.setOnCheckedChangeListener(onCheckedChangeListener);
        } else {
            checkBoxPositive.setVisibility(View.GONE);
            checkBoxNegative.setVisibility(View.GONE);
        }
    }

    /**
     * Shared date format for the default month range in onDateCheckedChanged.
     */
    final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Date-range editor. It shows a start and an end date, each changed through a date picker,
     * stored as "DATE?1$<start>$<end>" in yyyy-MM-dd.
     */
    public void onDateCheckedChanged(final TipoFiltros tipoFiltros, boolean checked) {
        if (checked) {
            linearLayoutInicio.setVisibility(View.VISIBLE);
            linearLayoutFim.setVisibility(View.VISIBLE);

            try {
                // Removing "DATE?" leaves "1$<start>$<end>", so index 1 is the start and index 2
                // the end. A result without two dates throws and takes the current-month default.
                String onlyDates = tipoFiltros.filterResult.replace("DATE?", "");
                String[] onlyDates2 = onlyDates.split("\\$");
                textViewInicio.setText((onlyDates2[1]));
                textViewFim.setText((onlyDates2[2]));
            } catch (Exception e) {
                // The default range is the first to the last day of the current month.
                Calendar startOfMonth = Calendar.getInstance();
                startOfMonth.set(Calendar.DATE, 1);
                Calendar endOfMonth = Calendar.getInstance();
                // Moving to the first of next month and stepping back one day gives the last day
                // of this month, for example the 30th in a 30-day month.
                endOfMonth.add(Calendar.MONTH, 1);
                endOfMonth.set(Calendar.DATE, 1);
                endOfMonth.add(Calendar.DATE, -1);

                String startOfMonthStr = simpleDateFormat.format(startOfMonth.getTime());
                String endOfMonthStr = simpleDateFormat.format(endOfMonth.getTime());
                // The default is stored at once, so an opened date filter always holds a range.
                tipoFiltros.filterResult = "DATE?" + "1$" + startOfMonthStr + "$" + endOfMonthStr;

                textViewInicio.setText(startOfMonthStr);
                textViewFim.setText(endOfMonthStr);
            }

            // 1 and 2 tell showDateTimePicker whether the start or the end changes.
            imageButtonInicio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDateTimePicker(tipoFiltros, 1);
                }
            });

            imageButtonFim.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDateTimePicker(tipoFiltros, 2);
                }
            });
        } else {
            linearLayoutInicio.setVisibility(View.GONE);
            linearLayoutFim.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a date picker dialog and, on set, writes the picked date into the start (field 1) or
     * end (field 2) text view and rebuilds the stored range.
     */
    public void showDateTimePicker(final TipoFiltros tipoFiltros, final int field) {
        final View dialogView = View.inflate(activity, R.layout.date_time_picker, null);
        final android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(activity).create();

        LinearLayout linearLayoutChooseMode = dialogView.findViewById(R.id.linearLayoutChooseMode);
        Button buttonDate = dialogView.findViewById(R.id.buttonDate);
        Button buttonHour = dialogView.findViewById(R.id.buttonHour);
        final DatePicker datePicker = dialogView.findViewById(R.id.date_picker);
        final TimePicker timePicker = dialogView.findViewById(R.id.time_picker);

        // The shared layout also holds a time picker and mode buttons; only the date picker is
        // shown.
        datePicker.setVisibility(View.VISIBLE);
        linearLayoutChooseMode.setVisibility(View.GONE);

        buttonDate.setVisibility(View.GONE);
        buttonHour.setVisibility(View.GONE);
        timePicker.setVisibility(View.GONE);

        timePicker.setIs24HourView(true);

        dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DatePicker months are 0-based like Calendar's, so they pass through unchanged.
                Calendar calendar = new GregorianCalendar(datePicker.getYear(),
                        datePicker.getMonth(),
                        datePicker.getDayOfMonth());

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

                String selectedDate = simpleDateFormat.format(calendar.getTime());

                if (field == 1) {
                    textViewInicio.setText(selectedDate);
                } else if (field == 2) {
                    textViewFim.setText(selectedDate);
                }

                // The range is rebuilt from both text views, so changing one bound keeps the other
                // as shown.
                if (field == 1 || field == 2) {
                    tipoFiltros.filterResult = "DATE?" + "1$" + textViewInicio.getText().toString() + "$" + textViewFim.getText().toString();
                }

                alertDialog.dismiss();
                hasChanges = true;
            }
        });

        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    /**
     * Current tab order, active filters first; indexes here are the positions action receives.
     */
    ArrayList<CustomHorizontalTabsAdapter.TabItem> tabs;

    /**
     * Rebuilds the tab list with active filters first, each keeping its original order. It keeps
     * the selected tab by matching tab ids, and creates the adapter the first time only. The first
     * build opens tab 0 when there is at least one tab.
     */
    public void configTabLayout() {
        // Records the selected tab before rebuilding, because the reorder can move it to another
        // position.
        CustomHorizontalTabsAdapter.TabItem activeTab = null;
        if (adapter != null && tabs != null) {
            activeTab = tabs.get(adapter.activePos);
        }

        tabs = new ArrayList<>();
        for (TipoFiltros tipoFiltros : allFilters) {
            if (tipoFiltros.active) {
                String descricao = tipoFiltros.descricao;
                // Descriptions longer than one character are changed to an initial capital, for
                // example "BIRTHDAY" to "Birthday", unless they contain "PT". Single-character
                // descriptions are kept.
                if (descricao.length() > 1 && !descricao.contains("PT")) {
                    descricao = descricao.substring(0, 1).toUpperCase() + descricao.substring(1).toLowerCase();
                }

                // Active tabs carry the green circle drawable in both slots; inactive tabs, below,
                // get null.
                CustomHorizontalTabsAdapter.TabItem tabItem = new CustomHorizontalTabsAdapter.TabItem(
                        tipoFiltros.idTiposFiltro,
                        descricao,
                        R.drawable.circle_green_filters,
                        R.drawable.circle_green_filters);
                tabItem.tipoFiltros = tipoFiltros;
                tabs.add(tabItem);
            }
        }

        for (TipoFiltros tipoFiltros : allFilters) {
            if (!tipoFiltros.active) {
                String descricao = tipoFiltros.descricao;
                if (descricao.length() > 1 && !descricao.contains("PT")) {
                    descricao = descricao.substring(0, 1).toUpperCase() + descricao.substring(1).toLowerCase();
                }
                CustomHorizontalTabsAdapter.TabItem tabItem =
                        new CustomHorizontalTabsAdapter.TabItem(
                                tipoFiltros.idTiposFiltro,
                                descricao,
                                null,
                                null);
                tabItem.tipoFiltros = tipoFiltros;
                tabs.add(tabItem);
            }
        }

        // The adapter is created once, on the first call, which comes from the constructor; later
        // calls swap its list.
        if (adapter == null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
            adapter = new CustomHorizontalTabsAdapter(tabs, this);
            listViewFilterTypes.setAdapter(adapter);
            listViewFilterTypes.setLayoutManager(layoutManager);
            // The first build opens the editor for tab 0, so the dialog never starts empty when
            // there is a filter.
            if (!tabs.isEmpty()) {
                setFilter(tabs.get(0).tipoFiltros);
            }
        } else {
            if (activeTab != null) {
                int count = 0;
                for (CustomHorizontalTabsAdapter.TabItem tab : tabs) {
                    // Tabs are matched by id with equals. For example, with A, B and C and A
                    // selected, activating B reorders them to B, A, C, and the selection moves
                    // from 0 to 1. With no match, activePos stays as it was.
                    if (activeTab.id.equals(tab.id)) {
                        adapter.activePos = count;
                        break;
                    }
                    count++;
                }
            }
            // Scrolls the strip so the selected tab stays in view after the reorder.
            listViewFilterTypes.scrollToPosition(adapter.activePos);
            adapter.tabs = tabs;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the built view in a dialog and wires its back and confirm controls; the view must have
     * been built by the constructor. All edits are already made on the caller's objects, so the
     * callbacks carry no data.
     */
    public void showFilterDialog() {
        try {
            // The listeners below capture this dialog so each action can close it.
            mBuilder.setView(mView);
            AlertDialog dialog = mBuilder.create();
            dialog.show();

            imageViewGoBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With edits pending, leaving needs confirmation; otherwise goBack runs and
                    // the dialog closes.
                    if (hasChanges) {
                        exitDialog(dialog);
                    } else {
                        confirmInterface.goBack();
                        dialog.dismiss();
                    }
                }
            });
            textViewConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The text and the icon do the same thing: confirm, then close.
                    confirmInterface.confirm();
                    dialog.dismiss();
                }
            });
            imageViewConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmInterface.confirm();
                    dialog.dismiss();
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Asks whether to leave without saving. Leaving calls goBack and closes both the prompt and
     * the filter dialog passed in; cancel closes only the prompt.
     */
    public void exitDialog(Dialog dialogAux) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(R.string.leave_without_save);
        alertDialog.setMessage(R.string.leave_without_save_message);
        // The negative button is the leave action; it dismisses the outer dialog it received as
        // dialogAux.
        alertDialog.setNegativeButton(R.string.exitdialog_1,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        confirmInterface.goBack();
                        dialogAux.dismiss();
                        dialog.dismiss();
                    }
                });
        // The neutral button keeps the filter dialog open with its edits.
        alertDialog.setNeutralButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.create().show();
    }

    /**
     * Callbacks for the owner: confirm after the user accepts, and goBack when leaving with no
     * edits or after the leave prompt.
     */
    public interface ConfirmInterface {
        void confirm();

        void goBack();
    }
}
