/*
 * Turns an EditText into a member search box backed by a paged server query, and runs an
 * advanced-filter dialog whose choices are stored in SharedPreferences. Typing schedules a search
 * one second after the last change, Enter runs one at once, and scrolling to the bottom of the
 * list asks for the next page; all three paths end in getAutoCompleteUserData. That method builds
 * the JSON request, reads the saved filters back in, and posts the request through RestClient.
 * Text-search results fill or extend a CustomAutoCompleteAdapter on the ListView, while a lookup
 * by member number reports one item through the interface's itemChoosed. The page counter,
 * last-page flag, loading flag and request generation are shared between each request and its
 * response handler, so a restart must go through the reset argument to keep them consistent.
 */
package com.syrevan.FMFitnessMove.library;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.FMFitnessMove.R;
import com.syrevan.FMFitnessMove.VirtualGymCalendarActivity;
import com.syrevan.FMFitnessMove.library.CustomAutoCompleteAdapter.AutoCompleteItem;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance holds the search state for one EditText and its result list; every listener it
 * installs captures this instance, so the fields below are shared by the typing, scrolling, dialog
 * and network callbacks.
 */
public class AutoCompleteSetup {
    // the context of the autocompletesetup
    Context context;
    /**
     * Its text is read by search() and watched by the listeners installed in the constructor.
     */
    public EditText editTextNumSocio;
    ListView listViewAutoCorrect;
    LinearLayout linearLayoutAutoCorrect;
    /**
     * Shown when a request starts and hidden when its reply or failure has been handled.
     */
    ProgressBar progressBarAddMoreItems;
    /**
     * Shown only when a text search ends with no rows in the adapter at all.
     */
    TextView textViewNoClientFound;
    /**
     * Rows asked for per request; a reply with fewer rows than this marks the last page, and page
     * N starts at offset (N - 1) * pageSize.
     */
    int pageSize = 25;

    // adapter of the listview
    CustomAutoCompleteAdapter adapter;

    // hold the current page and its offset for pagination
    int pageOffset;
    /**
     * Null right after a reset, meaning no page has been requested yet; the next request turns it
     * into 1 and each later one adds 1.
     */
    Integer page;
    // advances on every reset so responses to an earlier search can be told apart
    int requestGeneration = 0;
    /**
     * Text of the current text search, sent as name, numSocio, phoneFilter or emailFilter
     * depending on mode; a lookup by parsed number in search() leaves it unchanged.
     */
    String searchTerm = "";

    // if there are no more results to retrieve from the database
    boolean lastpage = false;

    // when set, the next text change does not trigger a search
    public Boolean fromAutoCompleteSelected = false;
    /**
     * True from the start of a request until its reply is handled; the scroll listener will not
     * start another page while it is set.
     */
    boolean isLoadingMoreItems = false;

    /**
     * Opened on the "com.ovg_manager" file; it holds the saved filter lists and flags, plus
     * numFuncionario and the access token sent with each request.
     */
    SharedPreferences prefs;

    /**
     * Receives textChanged for every edit and itemChoosed for number lookups, and is handed to
     * each adapter created here.
     */
    CustomAutoCompleteAdapter.AutoCompleteInterface classInterface;

    // if mode == 0 search by name and supports searching by number.
    // if mode == 1 search by phone
    // if mode == 2 search by email
    public int mode = 0;

    /**
     * When false, a number lookup reports a bare item with that number before the request is sent;
     * the reply still reports again once it arrives.
     */
    public Boolean waitForResponse = true;
    /**
     * Set by cancelSearch; a successful number lookup that sees it reports the no-client
     * placeholder instead of the member found, then clears it.
     */
    boolean searchCanceled = false;


    // used to search with a delay
    // Runnable that is executed when we want to search for the term
    private Runnable searchCallback = new Runnable() {
        @Override
        public void run() {
            linearLayoutAutoCorrect.setVisibility(View.VISIBLE);
            // A delayed search is always a fresh text search: page 1 and a new generation.
            getAutoCompleteUserData(true);
        }
    };

    /**
     * Created with no Looper argument, so it posts to the looper of the thread that builds this
     * object; searchCallback therefore runs on that thread.
     */
    private Handler searchHandler = new Handler();

    /**
     * Stores the views and interface, then installs the text watcher, the key listener and the
     * scroll listener, so the EditText starts triggering searches as soon as construction ends.
     */
    public AutoCompleteSetup(Context context, EditText editTextNumSocio, ListView listViewAutoCorrect,
                             LinearLayout linearLayoutAutoCorrect, ProgressBar progressBarAddMoreItems, TextView textViewNoClientFound,
                             CustomAutoCompleteAdapter.AutoCompleteInterface classInterface) {
        this.context = context;
        this.editTextNumSocio = editTextNumSocio;
        this.listViewAutoCorrect = listViewAutoCorrect;
        this.linearLayoutAutoCorrect = linearLayoutAutoCorrect;
        this.progressBarAddMoreItems = progressBarAddMoreItems;
        this.textViewNoClientFound = textViewNoClientFound;
        this.classInterface = classInterface;

        prefs = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        // addTextChangedListener adds a watcher rather than replacing one, so this must run once
        // per EditText or every edit would schedule its search twice.
        setTextChangeListener();

        // Infinite scroll: when the last row comes into view, the next page is fetched.
        listViewAutoCorrect.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With an empty list nothing is visible and 0 + 0 equals a total of 0, which would
                // otherwise look like reaching the end.
                if (firstVisibleItem == 0 && visibleItemCount == 0) {
                    return;
                }
                // Example: rows 15 to 24 visible out of 25 gives 15 + 10 == 25, so page 2 at
                // offset 25 is requested. This also fires when a short first page fits on screen,
                // which is why lastpage must stop it.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    // Blocks a second request for the same page while onScroll keeps firing during
                    // the wait.
                    if (isLoadingMoreItems) {
                        return;
                    }
                    if (lastpage) {
                        return;
                    }
                    getAutoCompleteUserData(false);
                }
            }
        });
    }

    /**
     * Affects only the next successful number lookup; text searches ignore this flag.
     */
    public void cancelSearch() {
        this.searchCanceled = true;
    }

    // handle changes in text of the EditText
    public void setTextChangeListener() {
        editTextNumSocio.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any edit drops the remembered chosen item before the text changes.
                autoCompleteItemChoosen = null;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Reported for every edit, including one caused by picking a suggestion, before
                // the flag below is checked.
                classInterface.textChanged(editable.toString());
                // One-shot: the flag is consumed here, so only the very next edit is skipped, and
                // the list contents are left as they were.
                if (fromAutoCompleteSelected) {
                    fromAutoCompleteSelected = false;
                    return;
                }
                if (adapter != null) {
                    // Empties the visible list at once, so stale rows are not shown during the
                    // one-second wait.
                    adapter.clear();
                }
                searchTerm = editable.toString();
                // A search is scheduled for non-empty text unless mode is 0 and isInteger accepts
                // the text. In that case, and for empty text, any pending search is cancelled and
                // the panel hidden, leaving number lookups to Enter.
                if (!searchTerm.equals("") && !(com.syrevan.FMFitnessMove.VirtualGymCalendarActivity.isInteger(searchTerm) && (mode == 0))) {
                    resetDisconnectTimer();
                } else {
                    stopDisconnectTimer();
                    linearLayoutAutoCorrect.setVisibility(View.GONE);
                }
                fromAutoCompleteSelected = false;
            }
        });

        editTextNumSocio.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on key release and consumes that event; the key-down event returns
                // false and keeps its default handling.
                if (((keyCode == KeyEvent.KEYCODE_ENTER)) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    search();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Runs a search now. Text that Integer.parseInt accepts, such as "00123" giving 123, becomes a
     * single-member lookup by number. Anything else, like "ana" or an empty box, throws and falls
     * through to a page-1 text search with the current text, after cancelling any pending delayed
     * search.
     */
    public void search() {
        try {
            linearLayoutAutoCorrect.setVisibility(View.VISIBLE);
            getAutoCompleteUserData(true, Integer.parseInt(editTextNumSocio.getText().toString()));
        } catch (Exception e) {
            if (adapter != null) {
                adapter.clear();
            }
            searchTerm = editTextNumSocio.getText().toString();
            stopDisconnectTimer();
            linearLayoutAutoCorrect.setVisibility(View.VISIBLE);
            getAutoCompleteUserData(true);
        }
    }

    /**
     * Builds one filter row with white 12sp text, 10dp padding above and below, and 30dp between
     * the text and its compound drawable.
     */
    private TextView createTextView() {
        TextView checkbox = new TextView(context);
        checkbox.setCompoundDrawablePadding(LayoutUtilities.dp2px(context, 30));
        checkbox.setPadding(0, LayoutUtilities.dp2px(context, 10), 0, LayoutUtilities.dp2px(context, 10));
        checkbox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        checkbox.setTextColor(Color.WHITE);
        return checkbox;
    }

    /**
     * One selectable filter value. id is what is sent to the server, descricao is the label shown,
     * and active is the current 1/0 choice. activeOriginal is a second 1/0 value that
     * checkIfFilterIsChanged compares with active. Lists of these are sorted by ascending id.
     */
    class FilterItem implements Comparable<FilterItem> {
        int id;
        String descricao;
        int activeOriginal;
        int active;

        public FilterItem(int id, String descricao, int activeOriginal, int active) {
            this.id = id;
            this.descricao = descricao;
            this.activeOriginal = activeOriginal;
            this.active = active;
        }

        @Override
        public int compareTo(FilterItem o) {
            // Items with equal ids compare as 0.
            return Integer.compare(this.id, o.id);
        }
    }

    /**
     * Loaded from preferences by setUpArrays and replaced with fresh lists on each call, including
     * every request, so unsaved edits last only until the next call.
     */
    ArrayList<FilterItem> statusSocio, tiposSocio, allGymFilters;
    /**
     * Whether each filter group is sent at all; null until setUpArrays first runs.
     */
    Boolean allGymFiltersActive, tiposSocioActive, statusSocioActive;
    /**
     * Icons that open the dialog and show whether the filter differs from its plain state; null
     * until setUpFilter is called.
     */
    ArrayList<ImageView> allImageViewFilter;

    /**
     * Stores the icons, shows the current filter state on them and makes each one open the filter
     * dialog. The dialog builds one tappable row per state, gym and member type; taps change only
     * the in-memory lists until Save persists them.
     */
    public void setUpFilter(ArrayList<ImageView> allImageViewFilter,
                            CustomAutoCompleteAdapter.AutoCompleteInterface autoCompleteInterface) {
        this.allImageViewFilter = allImageViewFilter;
        setUpArrays();
        checkIfFilterIsChanged();

        for (ImageView imageView : allImageViewFilter) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each opening starts from the saved state, dropping edits left by a cancelled
                    // dialog.
                    setUpArrays();

                    LayoutInflater.from(context);
                    Dialog dialog = new Dialog(context, R.style.full_screen_dialog_2);
                    // Back presses and outside taps cannot close it, so it ends only through
                    // Cancel or Save.
                    dialog.setCancelable(false);
                    dialog.setContentView(R.layout.search_filters);

                    LinearLayout linearLayoutStates = (LinearLayout) dialog.findViewById(R.id.linearLayoutStates);
                    // Cleared first so the layout holds only rows built from the current list.
                    linearLayoutStates.removeAllViews();

                    // add the filters for the user states to the dialog
                    int i = 0;
                    for (FilterItem filterItem : statusSocio) {
                        final TextView textView = createTextView();
                        // Rows are added in list order, so the row's index is also the position of
                        // its item in statusSocio.
                        final int finalI = i;

                        textView.setText(filterItem.descricao);
                        LayoutUtilities.setRightDrawable(context, textView,
                                filterItem.active == 1 ? R.drawable.exercise_completed_white_2_padded : R.drawable.exercise_completed_27_2_padded,
                                LayoutUtilities.dp2px(context, 20));

                        textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Flips 1 to 0 or 0 to 1 on the item in the current list, and
                                // nothing is persisted until Save. The white check drawable marks
                                // an active item.
                                statusSocio.get(finalI).active = (statusSocio.get(finalI).active == 0 ? 1 : 0);
                                LayoutUtilities.setRightDrawable(context, textView,
                                        statusSocio.get(finalI).active == 1 ? R.drawable.exercise_completed_white_2_padded : R.drawable.exercise_completed_27_2_padded,
                                        LayoutUtilities.dp2px(context, 20));
                            }
                        });

                        linearLayoutStates.addView(textView);
                        i++;
                    }

                    // add the filters for the gyms to the dialog
                    CheckBox checkBoxGymsLabel = (CheckBox) dialog.findViewById(R.id.checkBoxGymsLabel);
                    LinearLayout linearLayoutGyms = dialog.findViewById(R.id.linearLayoutGyms);
                    ScrollView scrollViewGyms = dialog.findViewById(R.id.scrollViewGyms);

                    // The group checkbox decides whether gym ids are sent at all. The list below
                    // is only hidden while it is unchecked, and INVISIBLE keeps its space in the
                    // layout.
                    checkBoxGymsLabel.setChecked(allGymFiltersActive);
                    checkBoxGymsLabel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            allGymFiltersActive = b;
                            scrollViewGyms.setVisibility(allGymFiltersActive ? View.VISIBLE : View.INVISIBLE);
                        }
                    });
                    scrollViewGyms.setVisibility(allGymFiltersActive ? View.VISIBLE : View.INVISIBLE);
                    linearLayoutGyms.removeAllViews();

                    i = 0;
                    // Same row pattern as the states, toggling allGymFilters by index.
                    for (FilterItem filter : allGymFilters) {
                        final TextView textView = createTextView();
                        final int finalI = i;

                        textView.setText(filter.descricao);
                        LayoutUtilities.setRightDrawable(context, textView,
                                filter.active == 1 ? R.drawable.exercise_completed_white_2_padded : R.drawable.exercise_completed_27_2_padded,
                                LayoutUtilities.dp2px(context, 20));

                        textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                allGymFilters.get(finalI).active = (allGymFilters.get(finalI).active == 0 ? 1 : 0);
                                LayoutUtilities.setRightDrawable(context, textView,
                                        allGymFilters.get(finalI).active == 1 ? R.drawable.exercise_completed_white_2_padded : R.drawable.exercise_completed_27_2_padded,
                                        LayoutUtilities.dp2px(context, 20));
                            }
                        });

                        linearLayoutGyms.addView(textView);
                        i++;
                    }

                    // add the filters for the 'tipos de socio'
                    CheckBox checkBoxTypesLabel = (CheckBox) dialog.findViewById(R.id.checkBoxTypesLabel);
                    LinearLayout linearLayoutTypes = dialog.findViewById(R.id.linearLayoutTypes);
                    ScrollView scrollViewTypes = dialog.findViewById(R.id.scrollViewTypes);

                    // Same group switch as the gyms, for tiposSocio and its flag.
                    checkBoxTypesLabel.setChecked(tiposSocioActive);
                    checkBoxTypesLabel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            tiposSocioActive = b;
                            scrollViewTypes.setVisibility(tiposSocioActive ? View.VISIBLE : View.INVISIBLE);
                        }
                    });
                    scrollViewTypes.setVisibility(tiposSocioActive ? View.VISIBLE : View.INVISIBLE);
                    linearLayoutTypes.removeAllViews();

                    i = 0;
                    for (FilterItem filter : tiposSocio) {
                        final TextView textView = createTextView();
                        final int finalI = i;

                        textView.setText(filter.descricao);
                        LayoutUtilities.setRightDrawable(context, textView,
                                filter.active == 1 ? R.drawable.exercise_completed_white_2_padded : R.drawable.exercise_completed_27_2_padded,
                                LayoutUtilities.dp2px(context, 20));

                        textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                tiposSocio.get(finalI).active = (tiposSocio.get(finalI).active == 0 ? 1 : 0);
                                LayoutUtilities.setRightDrawable(context, textView,
                                        tiposSocio.get(finalI).active == 1 ? R.drawable.exercise_completed_white_2_padded : R.drawable.exercise_completed_27_2_padded,
                                        LayoutUtilities.dp2px(context, 20));
                            }
                        });

                        linearLayoutTypes.addView(textView);
                        i++;
                    }

                    // Cancel writes nothing to preferences and leaves the filter icons untouched.
                    TextView textViewDialogCancel = (TextView) dialog.findViewById(R.id.textViewCancel);
                    textViewDialogCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The dialog is dismissed after a 50 ms delay on the main thread rather
                            // than at once; the filter lists keep their edited state until
                            // setUpArrays reloads them.
                            autoCompleteInterface.filterClosed();
                            Handler mHandler = new Handler(Looper.getMainLooper());
                            mHandler.postDelayed(new Runnable() {

                                public void run() {
                                    dialog.dismiss();
                                }
                            }, 50);
                        }
                    });

                    TextView textViewDialogOk = (TextView) dialog.findViewById(R.id.textViewSave);
                    textViewDialogOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Save writes two group flags and all three lists, then refreshes the
                            // icons before closing.
                            SharedPreferences.Editor editor = prefs.edit();

                            editor.putBoolean("allGymFiltersActive", allGymFiltersActive);
                            // statusSocioActive is not written here; setUpArrays reads it with a
                            // default of true.
                            editor.putBoolean("tiposSocioActive", tiposSocioActive);

                            // add the clients statuses to the preferences
                            HashSet<String> filtersValues = new HashSet<String>();
                            for (FilterItem filter : statusSocio) {
                                String tmp = "";
                                tmp += filter.id + "##";
                                tmp += filter.descricao + "##";
                                tmp += filter.activeOriginal + "##";
                                tmp += filter.active;

                                filtersValues.add(tmp);
                            }
                            editor.putStringSet("statusSocio", filtersValues);

                            // add the allGyms filter to the preferences
                            filtersValues = new HashSet<String>();
                            for (FilterItem filter : allGymFilters) {
                                String tmp = "";
                                tmp += filter.id + "##";
                                tmp += filter.descricao + "##";
                                tmp += filter.activeOriginal + "##";
                                tmp += filter.active;

                                filtersValues.add(tmp);
                            }
                            editor.putStringSet("allGymFilters", filtersValues);

                            // add the 'tipos de socio' filter to the preferences
                            filtersValues = new HashSet<String>();
                            for (FilterItem filter : tiposSocio) {
                                String tmp = "";
                                tmp += filter.id + "##";
                                tmp += filter.descricao + "##";
                                tmp += filter.activeOriginal + "##";
                                tmp += filter.active;

                                filtersValues.add(tmp);
                            }
                            editor.putStringSet("tiposSocio", filtersValues);
                            // apply updates the in-memory preferences at once and writes to disk
                            // in the background, so any later setUpArrays already sees these
                            // values.
                            editor.apply();

                            // Recomputed from the edited lists and flags, which still match what
                            // was just saved.
                            checkIfFilterIsChanged();

                            autoCompleteInterface.filterClosed();
                            Handler mHandler = new Handler(Looper.getMainLooper());
                            mHandler.postDelayed(new Runnable() {

                                public void run() {
                                    dialog.dismiss();
                                }
                            }, 50);
                        }
                    });

                    dialog.show();
                }
            });
        }
    }

    /**
     * Rebuilds the three lists and flags from preferences; with nothing saved, each list is empty.
     * Each entry must hold four ##-separated parts with numeric first, third and fourth parts,
     * otherwise parseInt or the array index throws.
     */
    private void setUpArrays() {
        // get the client states
        statusSocioActive = prefs.getBoolean("statusSocioActive", true);
        HashSet<String> filtersValues = (HashSet<String>) prefs.getStringSet("statusSocio", new HashSet<String>());
        statusSocio = new ArrayList<FilterItem>();
        for (String filterStr : filtersValues) {
            String[] tmp = filterStr.split("##");
            FilterItem filterItem = new FilterItem(Integer.parseInt(tmp[0]), tmp[1], Integer.parseInt(tmp[2]),
                    Integer.parseInt(tmp[3]));

            statusSocio.add(filterItem);
        }
        // String sets have no defined order, so sorting by id keeps the rows and the sent ids in a
        // stable order between calls.
        Collections.sort(statusSocio);

        // get the 'tipos de socio'
        tiposSocioActive = prefs.getBoolean("tiposSocioActive", false);
        filtersValues = (HashSet<String>) prefs.getStringSet("tiposSocio", new HashSet<String>());
        tiposSocio = new ArrayList<FilterItem>();
        for (String gymIdStr : filtersValues) {
            String[] tmp = gymIdStr.split("##");
            FilterItem filterItem = new FilterItem(Integer.parseInt(tmp[0]), tmp[1], Integer.parseInt(tmp[2]),
                    Integer.parseInt(tmp[3]));

            tiposSocio.add(filterItem);
        }
        Collections.sort(tiposSocio);

        // get the gyms
        allGymFiltersActive = prefs.getBoolean("allGymFiltersActive", false);
        filtersValues = (HashSet<String>) prefs.getStringSet("allGymFilters", new HashSet<String>());
        allGymFilters = new ArrayList<FilterItem>();
        for (String gymIdStr : filtersValues) {
            String[] tmp = gymIdStr.split("##");
            FilterItem filterItem = new FilterItem(Integer.parseInt(tmp[0]), tmp[1], Integer.parseInt(tmp[2]),
                    Integer.parseInt(tmp[3]));

            allGymFilters.add(filterItem);
        }
        Collections.sort(allGymFilters);
    }

    /**
     * Picks the selected or plain drawable for every filter icon from the loaded lists and flags.
     */
    private void checkIfFilterIsChanged() {
        Boolean filterChanged = false;
        // Skips the icon update until both setUpArrays and setUpFilter have run.
        if ((statusSocioActive == null) || (statusSocio == null) || (tiposSocioActive == null) || (tiposSocio ==
                null) || (allGymFiltersActive == null) || (allGymFilters == null) || (allImageViewFilter == null)) {
            return;
        } else {
            // The plain state is: status filter on, types and gyms off, and every status item
            // still at its activeOriginal value. Example: with status on and the others off, one
            // item with activeOriginal 1 and active 0 counts as changed.
            if (statusSocioActive && !tiposSocioActive && !allGymFiltersActive) {
                // check se apenas os status estão selecionados e não foi realizada nenhuma alteração
                filterChanged = false;
                for (FilterItem fi : statusSocio) {
                    // significa que o user alterou algum dos estados selecionados no inicio da busca
                    if (fi.activeOriginal != fi.active) {
                        filterChanged = true;
                        break;
                    }
                }
            } else {
                // Turning on types or gyms, or turning off status, always counts as changed.
                filterChanged = true;
            }
        }

        for (ImageView imageView : allImageViewFilter) {
            imageView.setImageResource(filterChanged ? R.drawable.filtros_selec_branco :
                    R.drawable.filtros_branco);
        }
    }

    /**
     * Cleared by the text watcher before each edit; nothing else in this class sets it.
     */
    AutoCompleteItem autoCompleteItemChoosen = null;

    // (re)schedule the delayed search
    public void resetDisconnectTimer() {
        // Removing first keeps at most one pending search. Typing a, an, ana within a second
        // restarts the wait each time, so one search for "ana" runs one second after the last key.
        searchHandler.removeCallbacks(searchCallback);
        searchHandler.postDelayed(searchCallback, 1000);
    }

    // cancel the pending delayed search
    public void stopDisconnectTimer() {
        searchHandler.removeCallbacks(searchCallback);
    }

    /**
     * Text search using searchTerm and mode; reset true starts over at page 1, false fetches the
     * next page.
     */
    public void getAutoCompleteUserData(boolean reset) {
        getAutoCompleteUserData(reset, null);
    }

    /**
     * Builds and posts one page request. A non-null numSocio makes it a single-member lookup whose
     * outcome goes to itemChoosed instead of the list; such a lookup reports through itemChoosed
     * on success, refusal, a malformed reply or failure alike.
     */
    public void getAutoCompleteUserData(boolean reset, Integer numSocio) {
        // Set before anything else so that scroll events during the request do not start another
        // one.
        isLoadingMoreItems = true;
        progressBarAddMoreItems.setVisibility(View.VISIBLE);
        textViewNoClientFound.setVisibility(View.GONE);

        JSONObject jsonParams = new JSONObject();

        // A reset drops the adapter reference and the page count and bumps requestGeneration,
        // which makes replies to requests sent before this one stale.
        if (reset) {
            adapter = null;
            page = null;
            lastpage = false;
            requestGeneration++;
        }
        if (page == null) {
            page = 1;
        } else {
            page += 1;
        }

        // Example: after a reset, page becomes 1 and the offset 0; two scroll loads later, page is
        // 3 and pageOffset is 50.
        pageOffset = (page - 1) * pageSize;
        // Captured per request; the handlers compare it with the field to tell whether a newer
        // reset has happened meanwhile.
        final int generation = requestGeneration;
        try {
            jsonParams.put("pageOffset", pageOffset);
            jsonParams.put("pageSize", pageSize);

            // Sent on every request, and empty when no employee number is stored.
            jsonParams.put("numFuncionario", prefs.getString("numFuncionario", ""));
            // An explicit number wins over mode. Otherwise mode 0 sends the term as numSocio when
            // isInteger accepts it and as name if not.
            if (numSocio != null) {
                jsonParams.put("numSocio", numSocio);
            } else if (mode == 0) {
                if (VirtualGymCalendarActivity.isInteger(searchTerm)) {
                    jsonParams.put("numSocio", searchTerm);
                } else {
                    jsonParams.put("name", searchTerm);
                }
            } else if (mode == 1) {
                jsonParams.put("phoneFilter", searchTerm);
            } else if (mode == 2) {
                jsonParams.put("emailFilter", searchTerm);
            }

            // Filters are reloaded from preferences on every request, so saved dialog changes
            // apply to the next page or search without any other call.
            setUpArrays();
            // add the advanced filters
            JSONObject searchAdvancedFilters = new JSONObject();
            // A group is sent only when its flag is on, as an array of the ids whose active is 1;
            // an enabled group with nothing ticked is sent as an empty array.
            if (statusSocioActive) {
                JSONArray jsonArrayStatus = new JSONArray();
                for (FilterItem filterItem : statusSocio) {
                    if (filterItem.active == 1) {
                        jsonArrayStatus.put(filterItem.id);
                    }
                }
                searchAdvancedFilters.put("clientStatusFilter", jsonArrayStatus);
            }

            if (allGymFiltersActive) {
                JSONArray jsonArrayGyms = new JSONArray();
                for (FilterItem filterItem : allGymFilters) {
                    if (filterItem.active == 1) {
                        jsonArrayGyms.put(filterItem.id);
                    }
                }
                searchAdvancedFilters.put("ginasios", jsonArrayGyms);
            }

            if (tiposSocioActive) {
                JSONArray jsonArrayClientsType = new JSONArray();
                for (FilterItem filterItem : tiposSocio) {
                    if (filterItem.active == 1) {
                        jsonArrayClientsType.put(filterItem.id);
                    }
                }
                searchAdvancedFilters.put("clientsType", jsonArrayClientsType);
            }
            jsonParams.put("searchAdvancedFilters", searchAdvancedFilters);
        } catch (Exception e) {
            // Any error while building, such as a malformed stored filter, is only printed; the
            // request still goes out with the fields added before the error.
            e.printStackTrace();
        }

        // Lets the caller proceed with the bare number at once instead of waiting for the server.
        if ((numSocio != null) && !waitForResponse) {
            classInterface.itemChoosed(new AutoCompleteItem(numSocio, "", ""));
        }

        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
        // The token is read fresh from preferences for every request; when none is stored, the
        // default string "accessToken" is used.
        RestClient.currentToken = context.getSharedPreferences("com.ovg_manager",
                Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(context,
                "apiUsers.php?method=getAutoCompleteUserData", entity,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        // Stale text searches are dropped, while number lookups are handled
                        // whatever their generation.
                        if ((numSocio == null) && (generation != requestGeneration)) {
                            return;
                        }
                        String success = "";
                        try {
                            // UTF-8 is always supported, so this catch is not expected to run; if
                            // it did, success would stay empty and parsing would fail into the
                            // JSONException branch.
                            success = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException uee) {
                            uee.printStackTrace();
                        }
                        try {
                            JSONObject jsonResponse = new JSONObject(success);
                            // A missing key throws JSONException and lands in the error branch
                            // below.
                            Integer successGetAutoComplete = jsonResponse.getInt("successGetAutoComplete");

                            if (successGetAutoComplete == 1) {
                                ArrayList<AutoCompleteItem> data = new ArrayList<AutoCompleteItem>();

                                JSONArray jsonArray = jsonResponse.getJSONArray("getAutoComplete");

                                // Example: with pageSize 25, a reply of 12 rows sets lastpage, so
                                // scrolling stops requesting. Exactly 25 rows leaves it false, and
                                // one more request, possibly empty, follows.
                                if (jsonArray.length() < pageSize) {
                                    lastpage = true;
                                }

                                // Declared outside the loop so that afterwards it holds the last
                                // row, which is what a number lookup reports.
                                AutoCompleteItem autoCompleteItem = null;
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                                    // The gym is added to the subtitle only when the field is
                                    // present; without it the gym is left empty.
                                    if (jsonObject.has("ginasioCliente")) {
                                        autoCompleteItem = new CustomAutoCompleteAdapter.AutoCompleteItem(jsonObject.getInt("numSocio"),
                                                jsonObject.getString("nomeOriginal"),
                                                jsonObject.getString("status") + " | " + jsonObject.getString("numSocio") + " | " +
                                                        jsonObject.getString("ginasioCliente"),
                                                jsonObject.getString("status"),
                                                jsonObject.getString("tipoSocio"),
                                                jsonObject.getString("ginasioCliente"));
                                    } else {
                                        autoCompleteItem = new CustomAutoCompleteAdapter.AutoCompleteItem(jsonObject.getInt("numSocio"),
                                                jsonObject.getString("nomeOriginal"),
                                                jsonObject.getString("status") + " | " + jsonObject.getString("numSocio"),
                                                jsonObject.getString("status"),
                                                jsonObject.getString("tipoSocio"),
                                                jsonObject.optString("ginasioCliente"));
                                    }
                                    data.add(autoCompleteItem);
                                }

                                // A first page always replaces the list: with offset 0, a new
                                // adapter is created instead of updating the old one.
                                if (pageOffset == 0) {
                                    adapter = null;
                                }

                                // Text searches fill the list; here a number lookup leaves the
                                // list alone.
                                if (numSocio == null) {
                                    if (adapter == null) {
                                        adapter = new CustomAutoCompleteAdapter(data, context, classInterface);
                                        listViewAutoCorrect.setAdapter(adapter);
                                    } else {
                                        adapter.update(data);
                                    }
                                    // Shown only when the adapter holds no rows at all after this
                                    // page.
                                    if (adapter.getCount() == 0) {
                                        textViewNoClientFound.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    // With no rows or a cancelled search, the placeholder carrying
                                    // the requested number and the no_client_data text is reported
                                    // instead.
                                    if ((autoCompleteItem != null) && !searchCanceled) {
                                        classInterface.itemChoosed(autoCompleteItem);
                                    } else {
                                        classInterface.itemChoosed(new AutoCompleteItem(numSocio, context.getString(R.string.no_client_data),
                                                context.getString(R.string.no_client_data)));
                                    }
                                }
                                // Cleared only after a reply with success code 1.
                                searchCanceled = false;
                            } else if (numSocio != null) {
                                // As on a malformed answer, a refused lookup still reports the
                                // requested number, so a caller waiting for the member gets one.
                                classInterface.itemChoosed(new AutoCompleteItem(numSocio, context.getString(R.string.no_client_data),
                                        context.getString(R.string.no_client_data)));
                            }
                            // Loading ends here for successful replies and refusals alike, letting
                            // the scroll listener ask for more.
                            isLoadingMoreItems = false;
                            progressBarAddMoreItems.setVisibility(View.GONE);
                        } catch (JSONException e) {
                            // On a malformed reply, a number lookup still gets its placeholder,
                            // and the list is replaced or updated with one message row. That row
                            // is built from nao_foi_possivel_encontrar and the search term wrapped
                            // in <b> tags.
                            if (numSocio != null) {
                                classInterface.itemChoosed(new AutoCompleteItem(numSocio, context.getString(R.string.no_client_data),
                                        context.getString(R.string.no_client_data)));
                            }
                            progressBarAddMoreItems.setVisibility(View.GONE);

                            ArrayList<AutoCompleteItem> data = new ArrayList<AutoCompleteItem>();
                            String text = context.getString(R.string.nao_foi_possivel_encontrar) + " <b>\"" + searchTerm + "\"</b>";
                            AutoCompleteItem autoCompleteItem = new AutoCompleteItem(text);
                            data.add(autoCompleteItem);

                            if (adapter == null) {
                                adapter = new CustomAutoCompleteAdapter(data, context, classInterface);
                                listViewAutoCorrect.setAdapter(adapter);
                            } else {
                                adapter.update(data);
                            }
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
                                          Throwable error) {
                        // A failed request ends the loading state and steps the page counter
                        // back, so the next scroll asks for the same page again.
                        if (numSocio != null) {
                            classInterface.itemChoosed(new AutoCompleteItem(numSocio, context.getString(R.string.no_client_data),
                                    context.getString(R.string.no_client_data)));
                        }
                        // The placeholder above is reported even for stale lookups; only the
                        // paging state is guarded by the generation.
                        if (generation != requestGeneration) {
                            return;
                        }
                        // Example: page 3 fails, page returns to 2, and the next load increments
                        // it back to 3 at offset 50.
                        page -= 1;
                        isLoadingMoreItems = false;
                        progressBarAddMoreItems.setVisibility(View.GONE);
                    }
                });
    }
}
