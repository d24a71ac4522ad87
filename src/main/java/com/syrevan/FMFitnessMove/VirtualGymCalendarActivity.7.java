package com.syrevan.FMFitnessMove;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.syrevan.FMFitnessMove.library.DinamicFilterDialog;
import com.syrevan.FMFitnessMove.library.Filtro;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.ManagerUtilities;
import com.syrevan.FMFitnessMove.library.TipoFiltros;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import org.json.JSONException;

public class VirtualGymCalendarActivity extends Fragment implements WeekView.EventClickListener, WeekView.EventLongPressListener, WeekView.EmptyViewLongPressListener, ManagerUtilities.Observer {

    private Dialog dialog;
    private Boolean selectAllDisp;
    private Boolean selectAllTarefas;
    private Boolean selectAllCargos;
    private Boolean selectAllConfirm;
    private boolean selectAllFunc;
    private HashMap<String, HashMap<Integer, Boolean>> dynamicFilter;
    private HashMap<String, List<Filtro>> dynamicFilterKeys;
    private ArrayList<TipoFiltros> allFilters;
    Integer currentFilter;
    private String searchTerm;
    private HashMap<String, List<WeekViewEvent>> eventsFiltered;
    String actionBarMenu;
    public WeekView mWeekView;

    private RelativeLayout relativeLayoutSearch;
    private EditText inputSearch;
    private ImageView imageViewCancelSearch;
    private TextView textViewSearch;
    private RelativeLayout relativeLayoutMoreFilters;
    DinamicFilterDialog.ConfirmInterface confirmInterface;
    private SharedPreferences prefs;
    ArrayList<String> customFilterDescs;
    ArrayList<Integer> customFilterID;
    HorizontalScrollView horizontalScrollView;
    LinearLayout linearLayoutPinned;
    ImageView imageViewFilterList;
    TextView textViewClose;
    Integer predefined;
    ArrayList<View> allPinnedView;
    ArrayList<TextView> allPinned;
    Integer lastCalledFilter;
    View firstView;

    private void importarAssets(View view) {
        mWeekView = view.findViewById(R.id.weekView);
        horizontalScrollView = view.findViewById(R.id.horizontalScrollView);
        linearLayoutPinned = view.findViewById(R.id.linearLayoutPinned);
        imageViewFilterList = view.findViewById(R.id.imageViewFilterList);
        textViewClose = view.findViewById(R.id.textViewClose);
        dialog = null;
        selectAllDisp = false;
        selectAllTarefas = true;
        selectAllCargos = true;
        selectAllConfirm = true;
        selectAllFunc = true;
        textViewSearch = view.findViewById(R.id.textViewSearch);
        relativeLayoutSearch = view.findViewById(R.id.relativeLayoutSearch);
        relativeLayoutMoreFilters = view.findViewById(R.id.relativeLayoutMoreFilters);
        inputSearch = view.findViewById(R.id.inputSearch);
        // setText is called before the listeners are attached, so restoring the saved search term
        // does not start a filter pass.
        inputSearch.setText(searchTerm);
        // Pressing Enter hides the keyboard and applies the search. The event is consumed so the
        // Enter key is not handled again.
        inputSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    hideKeyboard();
                    searchTerm = inputSearch.getText().toString();
                    filterEvents();
                    return true;
                }
                return false;
            }
        });
        // Every edit refilters at once, including the clear triggered by the cancel icon.
        inputSearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // This handler uses imageViewCancelSearch, which is assigned only after this
                // listener is attached. It works because the handler runs only when the text
                // changes after setup, but the assignment must stay inside this method.
                imageViewCancelSearch.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                searchTerm = s.toString();
                filterEvents();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        imageViewCancelSearch = view.findViewById(R.id.imageViewCancelSearch);
        imageViewCancelSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                inputSearch.setText("");
            }
        });
    }

    private void setPinnedFilters() {
        allPinnedView = new ArrayList<>();
        allPinned = new ArrayList<>();
        if (getActivity() == null) {
            return;
        }
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        HashSet<String> array = new HashSet<>();
        // If no pin set is stored yet, the first two filter ids are pinned and saved. After that,
        // an empty stored set stays empty and is not reseeded.
        if (prefs.contains("pinnedFiltersCalendar")) {
            array = (HashSet<String>) prefs.getStringSet("pinnedFiltersCalendar", new HashSet<String>());
        } else {
            // By default the first two filters are pinned
            if (customFilterID != null) {
                int i = 0;
                // The loop stops after index 1, so at most two ids are seeded. With fewer filters,
                // only those that exist are seeded.
                while (i < customFilterID.size()) {
                    array.add(String.valueOf(customFilterID.get(i)));
                    if (i >= 1) {
                        break;
                    }
                    i++;
                }
            }
            prefs.edit().putStringSet("pinnedFiltersCalendar", array).apply();
        }
        // The bar is rebuilt from scratch each time, including after a pin change in the dialog.
        // The view lists are reset at the top of the method to keep their indices matched with the
        // bar.
        linearLayoutPinned.removeAllViews();
        if (customFilterID != null) {
            for (int i = 0; i < customFilterID.size(); i++) {
                final Integer id = customFilterID.get(i);
                final String desc1 = customFilterDescs.get(i);
                // The predefined filter is always shown first, whether or not it is pinned. The
                // second loop skips it so it never appears twice.
                if (id.equals(predefined)) {
                    View pinnedFilter = inflater.inflate(R.layout.pinned_filter_col, null);
                    final TextView textViewPinned = (TextView) pinnedFilter.findViewById(R.id.textViewSecondPinned);
                    textViewPinned.setText(desc1);
                    textViewPinned.setTag(id);
                    // A chip is highlighted only while no search text is active, since typing a
                    // search replaces the active filter.
                    if (id.equals(lastCalledFilter) && searchTerm.equals("")) {
                        textViewPinned.setBackgroundResource(R.drawable.rounded_edittext_filter_gymcolor_selected);
                    } else {
                        textViewPinned.setBackgroundResource(R.drawable.rounded_edittext_filter_gymcolor_not_selected);
                    }
                    // firstView is the leftmost chip and serves as the origin for scroll offsets.
                    // It is set only once, so it keeps pointing to the view from the first build.
                    if (firstView == null) {
                        firstView = pinnedFilter;
                    }
                    textViewPinned.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clearing the search text first triggers the text watcher, which
                            // refilters with an empty term before the new filter id is applied.
                            inputSearch.setText("");
                            String idAndYear = "filterIdUsage_" + id;
                            // These usage counts decide which filters show in the most-used
                            // section of the all-filters dialog.
                            int usage = prefs.getInt(idAndYear, 0) + 1;
                            prefs.edit().putInt(idAndYear, usage).apply();
                            Calendar cal = mWeekView.getFirstVisibleDay();
                            Integer weekNumber = (cal.get(Calendar.WEEK_OF_YEAR));
                            String weekNumber1 = cal.get(Calendar.YEAR) + "" + weekNumber;
                            currentFilter = id;
                            actionBarMenu = desc1;
                            ((MainActivity) getActivity()).setActionBarTitle(actionBarMenu);
                            cal = mWeekView.getFirstVisibleDay();
                            weekNumber = (cal.get(Calendar.WEEK_OF_YEAR));
                            weekNumber1 = cal.get(Calendar.YEAR) + "" + weekNumber;
                            // The cached filtered events for the visible week are dropped so the
                            // week view reloads them with currentFilter. The key is year followed
                            // by week number, for example 2024 and week 7 give "20247".
                            eventsFiltered.remove(weekNumber1);
                            mWeekView.notifyDatasetChanged();
                        }
                    });
                    allPinnedView.add(pinnedFilter);
                    allPinned.add(textViewPinned);
                    linearLayoutPinned.addView(pinnedFilter);
                }
            }
            for (int i = 0; i < customFilterID.size(); i++) {
                final Integer id = customFilterID.get(i);
                final String str = customFilterDescs.get(i);
                if (array.contains(String.valueOf(id)) && !id.equals(predefined)) {
                    View pinnedFilter = inflater.inflate(R.layout.pinned_filter_col, null);
                    final TextView textViewPinned = (TextView) pinnedFilter.findViewById(R.id.textViewSecondPinned);
                    textViewPinned.setText(str);
                    textViewPinned.setTag(id);
                    if (id.equals(lastCalledFilter) && searchTerm.equals("")) {
                        textViewPinned.setBackgroundResource(R.drawable.rounded_edittext_filter_gymcolor_selected);
                    } else {
                        textViewPinned.setBackgroundResource(R.drawable.rounded_edittext_filter_gymcolor_not_selected);
                    }
                    if (firstView == null) {
                        firstView = pinnedFilter;
                    }
                    textViewPinned.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            inputSearch.setText("");
                            String idAndYear = "filterIdUsage_" + id;
                            int usage = prefs.getInt(idAndYear, 0) + 1;
                            prefs.edit().putInt(idAndYear, usage).apply();
                            Calendar cal = mWeekView.getFirstVisibleDay();
                            Integer weekNumber = (cal.get(Calendar.WEEK_OF_YEAR));
                            String weekNumber1 = cal.get(Calendar.YEAR) + "" + weekNumber;
                            currentFilter = id;
                            actionBarMenu = str;
                            ((MainActivity) getActivity()).setActionBarTitle(actionBarMenu);
                            cal = mWeekView.getFirstVisibleDay();
                            weekNumber = (cal.get(Calendar.WEEK_OF_YEAR));
                            weekNumber1 = cal.get(Calendar.YEAR) + "" + weekNumber;
                            eventsFiltered.remove(weekNumber1);
                            mWeekView.notifyDatasetChanged();
                        }
                    });
                    allPinnedView.add(pinnedFilter);
                    allPinned.add(textViewPinned);
                    linearLayoutPinned.addView(pinnedFilter);
                }
            }
            scrollToAPinnedFilter();
        }
        imageViewFilterList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no filter currently applied, the advanced filter dialog opens directly.
                // Otherwise the list of all filters is shown.
                if (lastCalledFilter == null || lastCalledFilter.equals(0)) {
                    DinamicFilterDialog dinamicFilterDialog = new DinamicFilterDialog(confirmInterface, getActivity(), dynamicFilterKeys, dynamicFilter, allFilters);
                    dinamicFilterDialog.showFilterDialog();
                } else {
                    showAllFilters();
                }
            }
        });
        textViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relativeLayoutSearch.setVisibility(View.GONE);
                relativeLayoutMoreFilters.setVisibility(View.VISIBLE);
            }
        });
    }

    private void scrollToAPinnedFilter() {
        try {
            // allPinned and allPinnedView are filled in step, so the same index gives the text
            // view and its enclosing chip.
            for (int i = 0; i < allPinned.size(); i++) {
                final View viewSelected = allPinnedView.get(i);
                if (allPinned.get(i).getTag().equals(lastCalledFilter)) {
                    scrollToAPinnedFilter(viewSelected);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void scrollToAPinnedFilter(final View viewSelected) {
        if (viewSelected == null || firstView == null) {
            return;
        }

        // The scroll is posted so it runs after layout, when getLeft and getTop hold real
        // positions. The scroll target is the chip's offset from the first chip.
        horizontalScrollView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    int leftFirst = firstView.getLeft();
                    int topFirst = firstView.getTop();

                    int leftSelected = viewSelected.getLeft();
                    int topSelected = viewSelected.getTop();

                    int offsetLeft = leftSelected - leftFirst;
                    int offsetTop = topSelected - topFirst;
                    horizontalScrollView.smoothScrollTo(offsetLeft, offsetTop);
                } catch (Exception e) {
                }
            }
        });
    }

    private void showAllFilters() {
        Dialog dialog = new Dialog(getActivity(), R.style.full_screen_dialog_2);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.filter_intermitiated_layout);
        setFilterDialogLayout(dialog);
        TextView closeTextView = dialog.findViewById(R.id.textViewClose);
        closeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.hide();
            }
        });
        dialog.show();
    }

    private void setFilterDialogLayout(final Dialog dialog) {
        final RelativeLayout advancedSearch = dialog.findViewById(R.id.relativeLayoutAdvancedSearch);
        // Lists the predefined filter first, then up to three most-used filters, then the rest;
        // the pin and predefined icons on each row are wired here. It rebuilds itself when the
        // predefined filter changes, so it must clear both containers before adding rows.
        final TextView textViewAdvancedSearch = dialog.findViewById(R.id.textViewAdvancedSearch);
        advancedSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DinamicFilterDialog dinamicFilterDialog = new DinamicFilterDialog(confirmInterface, getActivity(), dynamicFilterKeys, dynamicFilter, allFilters);
                dinamicFilterDialog.showFilterDialog();
                dialog.hide();
            }
        });
        // A filter enters the most-used list only after more than 5 recorded uses, because every
        // threshold starts at 5. An id of 0 marks an empty slot and is dropped below.
        int max1 = 5;
        int max2 = 5;
        int max3 = 5;
        Integer idMostUsed1 = 0;
        Integer idMostUsed2 = 0;
        Integer idMostUsed3 = 0;
        // This is a single pass, not a sort. A new highest count takes slot 1 without moving the
        // old leader down to slot 2. For example, usages 7 then 9 give slot 1 = the 9-use filter
        // and leave slot 2 empty.
        for (int i = 0; i < customFilterID.size(); i++) {
            int id = customFilterID.get(i);
            String idAndYear = "filterIdUsage_" + id;
            int idUsage = prefs.getInt(idAndYear, 0);
            if (idUsage > max1) {
                max1 = idUsage;
                idMostUsed1 = id;
            } else if (idUsage > max2) {
                max2 = idUsage;
                idMostUsed2 = id;
            } else if (idUsage > max3) {
                max3 = idUsage;
                idMostUsed3 = id;
            }
        }
        ArrayList<Integer> mostUsedFilters = new ArrayList<>();
        if (idMostUsed1 > 0) {
            mostUsedFilters.add(idMostUsed1);
        }
        if (idMostUsed2 > 0) {
            mostUsedFilters.add(idMostUsed2);
        }
        if (idMostUsed3 > 0) {
            mostUsedFilters.add(idMostUsed3);
        }
        // The list is padded with the first one or two filters so the most-used section is not
        // nearly empty. A padded id may already be in the list, which is harmless because it is
        // only checked with contains.
        if (mostUsedFilters.size() <= 1) {
            if (customFilterID.size() > 0) {
                mostUsedFilters.add(customFilterID.get(0));
            }
            if (customFilterID.size() > 1) {
                mostUsedFilters.add(customFilterID.get(1));
            }
        } else if (mostUsedFilters.size() == 2) {
            if (customFilterID.size() > 0) {
                mostUsedFilters.add(customFilterID.get(0));
            }
        }
        final ImageView[] predefinedFilterImageView = {null};
        LinearLayout linearLayoutMostUsedFilters = dialog.findViewById(R.id.linearLayoutMostUsedFilters);
        ArrayList<View> moreUsedFiltersArray = new ArrayList<>();
        LinearLayout linearLayoutOtherFilters = dialog.findViewById(R.id.linearLayoutOtherFilters);
        linearLayoutMostUsedFilters.removeAllViews();
        linearLayoutOtherFilters.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View viewPredefinedFilter = null;
        // This loop reads customFilterDescs and customFilterID by the same index, so the two lists
        // must stay the same length and in the same order.
        for (int i = 0; i < customFilterDescs.size(); i++) {
            final int filterId = customFilterID.get(i);
            final String desc = customFilterDescs.get(i);
            View view = inflater.inflate(R.layout.filter_intermitiated_layout_row, null);
            TextView textView = view.findViewById(R.id.textView);
            textView.setText(desc);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inputSearch.setText("");
                    String idAndYear = "filterIdUsage_" + filterId;
                    int usage = prefs.getInt(idAndYear, 0) + 1;
                    prefs.edit().putInt(idAndYear, usage).apply();
                    Calendar cal = mWeekView.getFirstVisibleDay();
                    Integer weekNumber = (cal.get(Calendar.WEEK_OF_YEAR));
                    String weekNumber1 = cal.get(Calendar.YEAR) + "" + weekNumber;
                    currentFilter = filterId;
                    actionBarMenu = desc;
                    ((MainActivity) getActivity()).setActionBarTitle(actionBarMenu);
                    cal = mWeekView.getFirstVisibleDay();
                    weekNumber = (cal.get(Calendar.WEEK_OF_YEAR));
                    weekNumber1 = cal.get(Calendar.YEAR) + "" + weekNumber;
                    eventsFiltered.remove(weekNumber1);
                    mWeekView.notifyDatasetChanged();
                }
            });
            final ImageView imageViewFixar = view.findViewById(R.id.imageView);
            // The predefined filter always shows as pinned, even when its id is not in the stored
            // set.
            HashSet<String> array = (HashSet<String>) prefs.getStringSet("pinnedFiltersCalendar", new HashSet<String>());
            if (array.contains(String.valueOf(filterId)) || predefined.equals(filterId)) {
                imageViewFixar.setImageResource(R.drawable.afixado);
            } else {
                imageViewFixar.setImageResource(R.drawable.afixar);
            }
            imageViewFixar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (predefined.equals(filterId)) {
                        showAlertDialogMessage(getString(R.string.warning), getString(R.string.pinned_warning));
                        return;
                    }
                    // Pins are stored as string ids in a preference string set. The bar is rebuilt
                    // right away so the change appears without reopening the screen.
                    HashSet<String> array = (HashSet<String>) prefs.getStringSet("pinnedFiltersCalendar", new HashSet<String>());
                    boolean contains = array.contains(String.valueOf(filterId));
                    if (contains) {
                        array.remove(String.valueOf(filterId));
                        imageViewFixar.setImageResource(R.drawable.afixar);
                    } else {
                        array.add(String.valueOf(filterId));
                        imageViewFixar.setImageResource(R.drawable.afixado);
                    }
                    prefs.edit().putStringSet("pinnedFiltersCalendar", array).apply();
                    setPinnedFilters();
                }
            });
            ImageView imageViewPredefined = view.findViewById(R.id.imageViewPredefined);
            if (predefined.equals(filterId)) {
                imageViewPredefined.setImageResource(R.drawable.aval_quest_white);
            } else {
                imageViewPredefined.setImageResource(R.drawable.aval_quest_empty_white);
            }
            imageViewPredefined.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The predefined filter cannot be unset by tapping it again. Another filter
                    // has to be chosen instead.
                    if (predefined.equals(filterId)) {
                        showAlertDialogMessage(getString(R.string.warning), getString(R.string.predefined_warning));
                        return;
                    }
                    // A one-element array lets the click handlers share and replace the reference
                    // to the icon that is currently marked predefined.
                    if (predefinedFilterImageView[0] != null) {
                        predefinedFilterImageView[0].setImageResource(R.drawable.aval_quest_empty_white);
                    }
                    imageViewPredefined.setImageResource(R.drawable.aval_quest_white);
                    predefinedFilterImageView[0] = imageViewPredefined;
                    predefined = filterId;
                    try {
                        LayoutUtilities.setPredefinedFilter(getContext(), 2, filterId, prefs.getString("numFuncionario", ""));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    setPinnedFilters();
                    // The dialog is laid out again so the new predefined row moves to the top of
                    // the most-used section.
                    setFilterDialogLayout(dialog);
                }
            });
            // The predefined row is held back and added first after the loop, so it heads the
            // most-used section whatever its position in the list.
            if (predefined.equals(filterId)) {
                predefinedFilterImageView[0] = imageViewPredefined;
                viewPredefinedFilter = view;
            } else if (mostUsedFilters.contains(filterId)) {
                moreUsedFiltersArray.add(view);
            } else {
                linearLayoutOtherFilters.addView(view);
            }
        }
        if (viewPredefinedFilter != null) {
            linearLayoutMostUsedFilters.addView(viewPredefinedFilter);
        }
        for (int i = 0; i < moreUsedFiltersArray.size(); i++) {
            linearLayoutMostUsedFilters.addView(moreUsedFiltersArray.get(i));
        }
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // The keyboard is hidden only while it is accepting text. A missing current focus
            // throws, and that exception is caught here.
            if (inputManager.isAcceptingText())
                inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
