/*
 * Shows the people booked into one time block of a gym room and lets staff manage them. The
 * block's start, end, gym and reservation type arrive as intent extras. getRoomBlockDetails posts
 * them to the server and sorts the returned rows into pre-reservation, reservation, entry and
 * wait-list lists. setTabhostAndAdapter then rebuilds the tabs and one CustomAdapter per list, and
 * selectedTab decides which adapter the list view, search, filters and bulk actions work on. Row
 * actions post a change and reload the block; a refused token parks the request in requestToReload
 * until onTokenChange replays it, and the result code returned on exit tells the caller whether
 * anything changed.
 */
package com.syrevan.FMFitnessMove;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alamkanak.weekview.Reservation;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.library.CircleTransform;
import com.syrevan.FMFitnessMove.library.Constants;
import com.syrevan.FMFitnessMove.library.ConstantsNew;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.CustomHorizontalTabsAdapter;
import com.syrevan.FMFitnessMove.library.DinamicFilterDialog;
import com.syrevan.FMFitnessMove.library.Filtro;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.ListaPlanoTreino;
import com.syrevan.FMFitnessMove.library.ManagerUtilities;
import com.syrevan.FMFitnessMove.library.NotificationsUtilites;
import com.syrevan.FMFitnessMove.library.ProgressBuilder;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.StringUtils;
import com.syrevan.FMFitnessMove.library.TipoFiltros;
import com.syrevan.FMFitnessMove.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.FMFitnessMove.library.tokenObserver.Subject;
import com.syrevan.FMFitnessMove.library.tokenObserver.TokenObserver;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that also listens for access-token renewal, client-menu choices and tab taps. Those
 * three interfaces are why onTokenChange, the empty selection callbacks, getActivity and action
 * appear below. Most state is package-visible fields: the network callbacks write them, and the
 * adapters and bulk actions read them.
 */
public class VirtualGymGymReservationsBlockDetails extends CustomAppCompatActivity implements TokenObserver, ManagerUtilities.Observer, CustomHorizontalTabsAdapter.TabsInterface {
    /**
     * Block start and end as yyyy-MM-dd HH:mm:ss strings, parsed with dateFormatDataBase.
     * dataInicio also goes back to the caller in finishActivity and on to the add-reservation
     * screen.
     */
    String dataInicio, dataFim, descricao;
    int fk_idGinasio, maxLotation, idTiposReserva;
    /**
     * Row counts per list. They are copied from the list sizes after each load and shown in the
     * tab labels and in the header beside the list.
     */
    int reserves, waitList, entries, preReserves;
    /**
     * The four lists filled by getRoomBlockDetails and cleared in place on reload. Each
     * CustomAdapter copies its list's contents only in its constructor, so a reload shows only
     * after setTabhostAndAdapter builds new adapters. A list and its adapter share the same
     * Reservation objects, which is why setAdapter can reset selection through these lists.
     */
    ArrayList<Reservation> listReservations;
    ArrayList<Reservation> listEntries;
    ArrayList<Reservation> listWaitList;
    ArrayList<Reservation> listPreReservations;
    /**
     * Start times (HH:mm) of the block's slots, taken from blockDetails in the response and passed
     * on to the add-reservation screen.
     */
    ArrayList<String> listStartDates;
    private ProgressBuilder progressDialog;
    TextView textViewNomeAtividade, textViewData, textViewHora, textViewLotation, textViewEstudio, textViewHoraFinal;
    ImageView imageViewFotoFunc;
    /**
     * Mirror of the select-all checkbox. changebuttonSelectAll writes it and copies it into every
     * row the current tab shows.
     */
    private Boolean buttonSelectAllChecked = false;
    private CheckBox checkBoxSelectAll;
    CustomAdapter customAdapterReserves;
    CustomAdapter customAdapterPreReserves;
    CustomAdapter customAdapterEntries;
    CustomAdapter customAdapterWaitList;
    /**
     * Tag of the tab in view. Per the code's own labels: tag1 pre-reservations, tag2 reservations,
     * tag3 entries without a reservation, tag4 wait list. Nearly every method picks its adapter
     * from this value through the same if/else chain, so a new tab needs a branch in each chain.
     */
    String selectedTab = "tag1";
    private ImageView imageViewCancelSearch, imageViewRemoveAll, imageViewSendNotification,imageViewCheckAllAsPresent;
    private EditText inputSearch;
    private RelativeLayout relativeLayoutSearch;
    private ListView listReserves;
    private SharedPreferences prefs;
    /**
     * Debounces the search box. Each keystroke goes through resetDisconnectTimer, which removes
     * the pending searchCallback and posts it again 1000 ms later. filter therefore runs once, one
     * second after the last change.
     */
    private Handler searchHandler = new Handler();
    /**
     * Set by the clear-search button just before it empties the box. The text watcher then filters
     * at once instead of waiting for the delay, and resets the flag after each change.
     */
    boolean statusSearchCanceled = false;
    private TextWatcher searchTextWatcher;
    /**
     * Runs on the main-thread handler when the one-second search delay ends. It filters only the
     * tab that is active at that moment.
     */
    private Runnable searchCallback = new Runnable() {
        @Override
        public void run() {
            filter();
        }
    };
    ImageView imageViewFilterList;
    /**
     * Filter state handed to DinamicFilterDialog. dynamicFilterKeys holds the option labels per
     * key, dynamicFilter the on/off state per option id, and allFilters which filter types are
     * active. CustomAdapter.filter reads dynamicFilter and allFilters each time it runs.
     */
    private HashMap<String, List<Filtro>> dynamicFilterKeys;
    private HashMap<String, HashMap<Integer, Boolean>> dynamicFilter;
    private ArrayList<TipoFiltros> allFilters;
    private HashMap<String, Boolean> dynamicSelectAll;
    TextView textViewClose;
    TextView textViewTypeHistory;
    TextView textViewTypeHistory2;
    RecyclerView listViewFilterCategories;
    /**
     * Room capacity and reservation total from the extras. In showAddReservationsDialog, lotacao
     * minus reserves caps a multiple reservation.
     */
    int lotacao = 0, totalReservas = 0;
    /**
     * Confirming the filter dialog re-applies the search text and filters to the current tab.
     * Going back leaves the list as it is.
     */
    DinamicFilterDialog.ConfirmInterface confirmInterface = new DinamicFilterDialog.ConfirmInterface() {
        @Override
        public void confirm() {
            filter();
        }

        @Override
        public void goBack() {
        }
    };
    /**
     * Date formats created in importarAssets with the device default locale. dataBase formats must
     * match the server's strings exactly, or parsing throws and the caller's fallback runs.
     */
    private SimpleDateFormat dateFormatDataBase;
    private SimpleDateFormat dateFormatDateDataBase;
    private SimpleDateFormat dateFormatDateDisplay;
    private SimpleDateFormat dateFormatDisplay;
    private SimpleDateFormat dateFormatHourDisplay;
    private SimpleDateFormat dateFormatDisplayDayExt;
    /**
     * Pre-reservation mode from the last response. With 1 the pre-reservation tab is always added;
     * with any other value it is added only when there are pre-reservations.
     */
    int modoPreReserva = 1;
    private Subject mAccessTokenUtilities;
    /**
     * State of the mark-all-present icon. On the reservations tab, checkIfCanCheck recomputes it
     * from whether every shown row is confirmed.
     */
    private Boolean buttonCheckAllAsPresentChecked = false;
    /**
     * Tab labels and their tags, rebuilt together on every load so that index i of tabs matches
     * index i of tabsTags. action relies on this to map a tapped position to a tag.
     */
    ArrayList<CustomHorizontalTabsAdapter.TabItem> tabs = new ArrayList<>();
    ArrayList<String> tabsTags = new ArrayList<>();

    /**
     * Binds views and listeners and creates the date formats and the preferences handle. onCreate
     * calls it before reading the extras, so setBarraPrincipal and the later load find these
     * fields set. The listeners registered here act on whatever adapter selectedTab names at tap
     * time.
     */
    private void importarAssets() {
        textViewClose = (TextView) findViewById(R.id.textViewClose);
        textViewTypeHistory2 = (TextView) findViewById(R.id.textViewTypeHistory2);
        listViewFilterCategories = (RecyclerView) findViewById(R.id.listViewFilterCategories);
        textViewTypeHistory = (TextView) findViewById(R.id.textViewTypeHistory);
        imageViewFilterList = (ImageView) findViewById(R.id.imageViewFilterList);
        imageViewFilterList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on each tap and handed the same filter maps and allFilters
                // list that CustomAdapter.filter reads.
                new DinamicFilterDialog(confirmInterface, VirtualGymGymReservationsBlockDetails.this, dynamicFilterKeys, dynamicFilter, allFilters).showFilterDialog();
            }
        });
        imageViewFotoFunc = (ImageView) findViewById(R.id.imageViewFotoFunc);
        textViewNomeAtividade = (TextView) findViewById(R.id.textViewNomeAtividade);
        textViewData = (TextView) findViewById(R.id.textViewData);
        textViewHora = (TextView) findViewById(R.id.textViewHora);
        textViewHoraFinal = (TextView) findViewById(R.id.textViewHoraFinal);
        textViewLotation = (TextView) findViewById(R.id.textViewLotation);
        textViewEstudio = (TextView) findViewById(R.id.textViewEstudio);
        inputSearch = (EditText) findViewById(R.id.inputSearch);
        imageViewCancelSearch = (ImageView) findViewById(R.id.imageViewCancelSearch);
        relativeLayoutSearch = (RelativeLayout) findViewById(R.id.relativeLayoutSearch);
        listReserves = (ListView) findViewById(R.id.listReserves);
        // Same preferences file that holds the access token and the employee number sent with the
        // requests below.
        prefs = this.getSharedPreferences(
                "com.ovg_manager", Context.MODE_PRIVATE);
        dateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormatDateDataBase = new SimpleDateFormat("yyyy-MM-dd");
        dateFormatDisplay = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        dateFormatDateDisplay = new SimpleDateFormat("EEEE, dd-MM-yyyy");
        dateFormatHourDisplay = new SimpleDateFormat("HH:mm");
        // The localized "of" word is wrapped in single quotes, so SimpleDateFormat prints it
        // literally between day, month name and year instead of reading its letters as pattern
        // symbols.
        dateFormatDisplayDayExt = new SimpleDateFormat("dd '" + getString(R.string.of_label) + "' MMMM '" + getString(R.string.of_label) + "' yyyy");
        checkBoxSelectAll = (CheckBox) findViewById(R.id.checkBoxSelectAll);
        // Ticking select-all marks or unmarks every row currently shown in the active tab.
        // checkIfCanCheck then shows or hides the bulk icons to match the new count.
        checkBoxSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changebuttonSelectAll(isChecked);
                checkIfCanCheck();

            }
        });
        imageViewCheckAllAsPresent = (ImageView) findViewById(R.id.imageViewCheckAllAsPresent);
        // Tapping the icon flips the stored mark-all-present state. It then asks, through
        // changePresentStatus, whether to apply that state to the selected rows.
        imageViewCheckAllAsPresent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changebuttonCheckAllAsPresent(!buttonCheckAllAsPresentChecked);
            }
        });

        textViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only hides the search panel. The typed text and any filtering it caused
                // stay in place.
                relativeLayoutSearch.setVisibility(View.GONE);
            }
        });
        imageViewSendNotification = (ImageView) findViewById(R.id.imageViewSendNotification);
        imageViewSendNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a four-button dialog: SMS, e-mail, app notification and cancel. The five
                // lists are parallel, with index i of each describing button i, so every button
                // must be added to all of them in the same order. Codes 1, 2 and 3 are the channel
                // codes sendNotificationByType understands.
                try {
                    final Dialog customDialog = LayoutUtilities.getCustomDialog(VirtualGymGymReservationsBlockDetails.this);

                    ArrayList<String> buttons = new ArrayList<String>();
                    ArrayList<Integer> buttonsBkg = new ArrayList<Integer>();
                    ArrayList<String> buttonsFontColor = new ArrayList<String>();
                    ArrayList<View.OnClickListener> buttonsActions = new ArrayList<>();
                    ArrayList<Integer> buttonsCompoundDrawable = new ArrayList<Integer>();
                    buttons.add(getString(R.string.send_sms));
                    buttonsBkg.add(R.drawable.dialog_button_white_background);
                    buttonsFontColor.add("#121212");
                    buttonsActions.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendNotificationByType(1);
                        }
                    });
                    buttonsCompoundDrawable.add(R.drawable.lotacao_mobile_18);

                    buttons.add(getString(R.string.send_email));
                    buttonsBkg.add(R.drawable.dialog_button_white_background);
                    buttonsFontColor.add("#121212");
                    buttonsActions.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendNotificationByType(2);
                        }
                    });
                    buttonsCompoundDrawable.add(R.drawable.mail_18);

                    buttons.add(getString(R.string.send_app));
                    buttonsBkg.add(R.drawable.dialog_button_white_background);
                    buttonsFontColor.add("#121212");
                    buttonsActions.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendNotificationByType(3);
                        }
                    });
                    buttonsCompoundDrawable.add(R.drawable.notification_18);

                    buttons.add(getString(R.string.cancel));
                    buttonsBkg.add(R.drawable.dialog_button_red_background);
                    buttonsFontColor.add("#ffffff");
                    buttonsActions.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            customDialog.dismiss();
                        }
                    });

                    LayoutUtilities.showMessageDialog(LayoutInflater.from(VirtualGymGymReservationsBlockDetails.this), getString(R.string.notificar_clientes),
                            getString(R.string.notificar_clientes_message), "#b4b4b4", buttons,
                            buttonsBkg, buttonsFontColor, buttonsActions, buttonsCompoundDrawable, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        imageViewRemoveAll = (ImageView) findViewById(R.id.imageViewRemoveAll);
        imageViewRemoveAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final Dialog customDialog = LayoutUtilities.getCustomDialog(VirtualGymGymReservationsBlockDetails.this);

                    ArrayList<String> buttons = new ArrayList<String>();
                    ArrayList<Integer> buttonsBkg = new ArrayList<Integer>();
                    ArrayList<String> buttonsFontColor = new ArrayList<String>();
                    ArrayList<View.OnClickListener> buttonsActions = new ArrayList<>();
                    buttons.add(getString(R.string.yes));
                    buttonsBkg.add(R.drawable.dialog_button_white_background);
                    buttonsFontColor.add("#121212");
                    buttonsActions.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Collects the rows marked in the active tab and removes them one
                            // request each. The wait-list tab uses the wait-list endpoint; the
                            // other tabs use the reservation endpoint.
                            ArrayList<Reservation> listSelect = new ArrayList<Reservation>();
                            CustomAdapter adapter = null;
                            if (selectedTab.equals("tag1")) //-- Reservas
                            {
                                adapter = customAdapterPreReserves;
                            } else if (selectedTab.equals("tag2")) //-- Reservas
                            {
                                adapter = customAdapterReserves;
                            } else if (selectedTab.equals("tag3")) //-- Entradas
                            {
                                adapter = customAdapterEntries;
                            } else if (selectedTab.equals("tag4")) //-- Lista de Espera
                            {
                                adapter = customAdapterWaitList;
                            }
                            for (Reservation reservation : adapter.getItems()) {
                                if (reservation.sendNotification)
                                    listSelect.add(reservation);
                            }
                            // Only the request for the last marked row is told to reload the
                            // block, found by identity with the list's last element, so the block
                            // is fetched once rather than once per row. Example: three marked rows
                            // send three requests, and only the third passes true.
                            for (Reservation reservation : listSelect) {
                                if (selectedTab.equals("tag4")) {
                                    deleteWaitListAux(reservation, listSelect.get(listSelect.size() - 1) == reservation);
                                } else {
                                    deleteReservationAux(reservation, listSelect.get(listSelect.size() - 1) == reservation);
                                }

                            }

                            // Selection is cleared straight away, before any request answers, so
                            // the checkbox and the bulk icons start fresh.
                            changebuttonSelectAll(false);
                            checkBoxSelectAll.setChecked(false);
                            customDialog.dismiss();

                        }
                    });

                    buttons.add(getString(R.string.cancel));
                    buttonsBkg.add(R.drawable.dialog_button_red_background);
                    buttonsFontColor.add("#ffffff");
                    buttonsActions.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            customDialog.dismiss();
                        }
                    });

                    LayoutUtilities.showMessageDialog(LayoutInflater.from(VirtualGymGymReservationsBlockDetails.this), getString(R.string.remover_reservas),
                            getString(R.string.remover_reservas_message), "#b4b4b4", buttons,
                            buttonsBkg, buttonsFontColor, buttonsActions);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Stores the new mark-all-present state and swaps the icon: the attach image rotated 45
     * degrees when on, the save image upright when off. The adapter lookup only guards the call;
     * changePresentStatus looks up the same adapter again and shows its confirmation prompt.
     */
    private void changebuttonCheckAllAsPresent(Boolean buttonCheckAllAsPresentChecked) {
        this.buttonCheckAllAsPresentChecked = buttonCheckAllAsPresentChecked;
        if (this.buttonCheckAllAsPresentChecked) {
            imageViewCheckAllAsPresent.setImageResource(R.drawable.attach_white);
            imageViewCheckAllAsPresent.setRotation(45);
        } else {
            imageViewCheckAllAsPresent.setImageResource(R.drawable.guardar_237);
            imageViewCheckAllAsPresent.setRotation(0);
        }
        CustomAdapter adapter = null;
        if (selectedTab.equals("tag1")) //-- preReservas
        {
            adapter = customAdapterPreReserves;
        } else if (selectedTab.equals("tag2")) //-- Reservas
        {
            adapter = customAdapterReserves;
        } else if (selectedTab.equals("tag3")) //-- Entradas
        {
            adapter = customAdapterEntries;
        } else if (selectedTab.equals("tag4")) //-- Lista de Espera
        {
            adapter = customAdapterWaitList;
        }
        if (adapter != null)
            changePresentStatus(this.buttonCheckAllAsPresentChecked, false);
    }

    /**
     * Writes the select-all state into sendNotification, which on this screen is each row's
     * selection flag. It covers every row the active adapter currently shows; rows hidden by a
     * search or filter keep their old flag. The adapter is then refreshed so each row's mark icon
     * follows.
     */
    private void changebuttonSelectAll(Boolean result) {
        buttonSelectAllChecked = result;
        CustomAdapter adapter = null;
        if (selectedTab.equals("tag1")) //-- preReservas
        {
            adapter = customAdapterPreReserves;
        } else if (selectedTab.equals("tag2")) //-- Reservas
        {
            adapter = customAdapterReserves;
        } else if (selectedTab.equals("tag3")) //-- Entradas
        {
            adapter = customAdapterEntries;
        } else if (selectedTab.equals("tag4")) //-- Lista de Espera
        {
            adapter = customAdapterWaitList;
        }
        if (adapter != null) {

            for (Reservation reservation : adapter.getItems()) {
                reservation.sendNotification = buttonSelectAllChecked;
            }
            adapter.notifyDataSetChanged();

        }
    }

    /**
     * Shows the bulk icons only when the visible tab has rows and at least one is selected. The
     * present-toggle icon appears only on the reservations tab (tag2). With no adapter yet, all
     * bulk icons are hidden.
     */
    public void checkIfCanCheck() {
        CustomAdapter adapter = null;
        if (selectedTab.equals("tag1")) //-- preReservas
        {
            adapter = customAdapterPreReserves;
        } else if (selectedTab.equals("tag2")) //-- Reservas
        {
            adapter = customAdapterReserves;
        } else if (selectedTab.equals("tag3")) //-- Entradas
        {
            adapter = customAdapterEntries;
        } else if (selectedTab.equals("tag4")) //-- Lista de Espera
        {
            adapter = customAdapterWaitList;
        }
        // Counts marked rows among those currently shown. Hidden rows do not count, even if they
        // are still marked.
        int count = 0;
        if (adapter != null)
            for (Reservation reservation : adapter.getItems()) {
                if (reservation.sendNotification)
                    count++;
            }
        // The present icon's visibility and the other two icons' visibility use the same rule
        // here: hidden when the list is empty or nothing is marked.
        if (selectedTab.equals("tag2") && adapter != null) {
            imageViewCheckAllAsPresent.setVisibility(adapter.getCount() == 0 || count == 0 ? View.GONE : View.VISIBLE);
            imageViewSendNotification.setVisibility(adapter.getCount() == 0 || count == 0 ? View.GONE : View.VISIBLE);
            imageViewRemoveAll.setVisibility(adapter.getCount() == 0 || count == 0 ? View.GONE : View.VISIBLE);
            // On the reservations tab the mark-all-present flag mirrors the rows. With 3 shown
            // rows all confirmed, the flag becomes true and the rotated attach icon shows; with 2
            // of 3 it becomes false. An empty list gives 0 == 0, so the flag is true.
            int confirmados = 0;
            for (Reservation reservation : adapter.getItems()) {
                if (reservation.confirmadoPorProf == 1)
                    confirmados++;

            }
            if (adapter.getItems().size() == confirmados) {
                buttonCheckAllAsPresentChecked = true;
            } else {
                buttonCheckAllAsPresentChecked = false;
            }
            if (buttonCheckAllAsPresentChecked) {
                imageViewCheckAllAsPresent.setImageResource(R.drawable.attach_white);
                imageViewCheckAllAsPresent.setRotation(45);
            } else {
                imageViewCheckAllAsPresent.setImageResource(R.drawable.guardar_237);
                imageViewCheckAllAsPresent.setRotation(0);
            }
        } else if (adapter != null) {
            imageViewCheckAllAsPresent.setVisibility(View.GONE);
            imageViewSendNotification.setVisibility(adapter.getCount() == 0 || count == 0 ? View.GONE : View.VISIBLE);
            imageViewRemoveAll.setVisibility(adapter.getCount() == 0 || count == 0 ? View.GONE : View.VISIBLE);
        } else {
            imageViewCheckAllAsPresent.setVisibility(View.GONE);
            imageViewSendNotification.setVisibility(View.GONE);
            imageViewRemoveAll.setVisibility(View.GONE);
        }
        // Rebuilds the options menu so its items follow the current tab and selection.
        invalidateOptionsMenu();
    }

    /**
     * Rebuilds the tab strip, the four adapters, the list and the search watcher from the lists
     * just loaded; getRoomBlockDetails calls it after each successful load. Tabs are added in this
     * order: pre-reservations when shown, reservations, wait list, then entries. A tab's position
     * is therefore not its tag number.
     */
    private void setTabhostAndAdapter() {

        tabs = new ArrayList<>();
        tabsTags = new ArrayList<>();
        // When pre-reservation mode is not 1 and there are no pre-reservations, the tag1 tab is
        // left out. The selection moves to the wait list if the last change came from it,
        // otherwise to the reservations. Example: mode 2, no pre-reservations and fromWaitList
        // true give tabs [tag2, tag4] with tag4 selected.
        if (modoPreReserva != 1) {
            if (preReserves != 0) {

                tabs.add(new CustomHorizontalTabsAdapter.TabItem(String.format(getString(R.string.virtualGymgymreservationsblockdetails_1), preReserves), R.drawable.lotacao_mobile_branco, R.drawable.lotacao_mobile_b4b4b4));
                tabsTags.add("tag1");
            } else {
                if (fromWaitList) {
                    selectedTab = "tag4";
                } else {
                    selectedTab = "tag2";
                }
            }
        } else {
            // In mode 1 the pre-reservation tab is added even when its count is 0, and selectedTab
            // is kept as it was.
            tabs.add(new CustomHorizontalTabsAdapter.TabItem(String.format(getString(R.string.virtualGymgymreservationsblockdetails_1), preReserves), R.drawable.lotacao_mobile_branco, R.drawable.lotacao_mobile_b4b4b4));
            tabsTags.add("tag1");
        }

        tabs.add(new CustomHorizontalTabsAdapter.TabItem(String.format(getString(R.string.virtualGymgymreservationsblockdetails_2), reserves), R.drawable.lotacao_total_branco, R.drawable.lotacao_total_b4b4b4));
        tabsTags.add("tag2");

        tabs.add(new CustomHorizontalTabsAdapter.TabItem(String.format(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_9), waitList), R.drawable.lista_espera_branco, R.drawable.lista_espera_b4b4b4));
        tabsTags.add("tag4");
        // The entries tab exists only for reservation type 4, so for other types the tag3 adapter
        // is built but never shown.
        if (idTiposReserva == 4) {

            tabs.add(new CustomHorizontalTabsAdapter.TabItem(String.format(getString(R.string.virtualGymgymreservationsblockdetails_3), entries), R.drawable.sem_reservas_branco, R.drawable.sem_reservas_b4b4b4));
            tabsTags.add("tag3");

        }
        // Position of selectedTab in tabsTags, counted by walking the list until the tag matches.
        // It tells the tab adapter which tab to draw as active; in the example above it ends at 1.
        int pos = 0;
        if (!selectedTab.equals("")) {
            for (String tag : tabsTags) {
                if (tag.equals(selectedTab))
                    break;
                pos++;
            }
        }
        LinearLayoutManager horizontalLayout = new LinearLayoutManager(
                VirtualGymGymReservationsBlockDetails.this,
                LinearLayoutManager.HORIZONTAL,
                false);
        CustomHorizontalTabsAdapter tabsAdapter = new CustomHorizontalTabsAdapter(tabs, VirtualGymGymReservationsBlockDetails.this);
        tabsAdapter.activePos = pos;
        listViewFilterCategories.setAdapter(tabsAdapter);
        listViewFilterCategories.setLayoutManager(horizontalLayout);
        // Adapters are recreated rather than refreshed, because each one copies its list only in
        // its constructor. setAdapter then resets selection and attaches the right one.
        customAdapterPreReserves = new CustomAdapter(1);
        customAdapterReserves = new CustomAdapter(2);
        customAdapterEntries = new CustomAdapter(3);
        customAdapterWaitList = new CustomAdapter(4);
        setAdapter();
        checkIfCanCheck();
        // Clear-search sets statusSearchCanceled before emptying the box. The watcher fired by
        // setText then filters straight away and cancels any pending delayed filter.
        imageViewCancelSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statusSearchCanceled = true;
                inputSearch.setText("");
                hideKeyboard();
            }
        });


        // A new watcher is added on each rebuild. The previous one is removed first, so the text
        // handling runs once per change.
        if (searchTextWatcher != null)
            inputSearch.removeTextChangedListener(searchTextWatcher);
        // The watcher is recreated on each rebuild so it captures the current adapters through the
        // outer fields.
        searchTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the clear icon while there is text. A normal edit restarts the one-second
                // delay, while a clear from the icon filters at once. The flag is reset after
                // either path, so the next edit is delayed again.
                if (s.length() > 0) {
                    imageViewCancelSearch.setVisibility(View.VISIBLE);
                } else {
                    imageViewCancelSearch.setVisibility(View.GONE);
                }
                if (statusSearchCanceled) {
                    filter();
                    stopDisconnectTimer();
                } else
                    resetDisconnectTimer();

                statusSearchCanceled = false;
            }
        };
        inputSearch.addTextChangedListener(searchTextWatcher);
    }

    /**
     * Clears every row's selection flag in all four lists, then points the list view, the header
     * label and the count at the adapter of selectedTab. Selection is therefore dropped whenever
     * the tab changes or the block reloads. An unknown tag leaves the list view on its previous
     * adapter.
     */
    private void setAdapter() {
        for (Reservation r : listPreReservations)
            r.sendNotification = false;
        for (Reservation r : listReservations)
            r.sendNotification = false;
        for (Reservation r : listEntries)
            r.sendNotification = false;
        for (Reservation r : listWaitList)
            r.sendNotification = false;
        if (selectedTab.equals("tag1")) //-- Pré Reservas
        {
            listReserves.setAdapter(customAdapterPreReserves);
            textViewTypeHistory.setText(R.string.pre_reservas_desc);
            textViewTypeHistory2.setText(String.valueOf(preReserves));
        } else if (selectedTab.equals("tag2")) //-- Reservas
        {
            listReserves.setAdapter(customAdapterReserves);
            textViewTypeHistory.setText(R.string.reservas_desc);
            textViewTypeHistory2.setText(String.valueOf(reserves));
        } else if (selectedTab.equals("tag3")) //-- Entradas
        {
            listReserves.setAdapter(customAdapterEntries);
            textViewTypeHistory.setText(R.string.entradas_sem_reserva_desc);
            textViewTypeHistory2.setText(String.valueOf(entries));
        } else if (selectedTab.equals("tag4")) //-- Lista de espera
        {
            listReserves.setAdapter(customAdapterWaitList);
            textViewTypeHistory.setText(R.string.lista_de_espera_desc);
            textViewTypeHistory2.setText(String.valueOf(waitList));
        }

    }

    /**
     * Removing before posting keeps at most one filter run pending, however fast the user types.
     */
    public void resetDisconnectTimer() {
        searchHandler.removeCallbacks(searchCallback);
        searchHandler.postDelayed(searchCallback, 1000);
    }

    /**
     * Drops any pending delayed filter. It is used when a clear has already filtered, so no second
     * run follows.
     */
    public void stopDisconnectTimer() {
        searchHandler.removeCallbacks(searchCallback);
    }

    /**
     * Hides the soft keyboard only when an input method is taking text. Any exception, such as
     * having no focused view, is printed and ignored.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        try {
            if (imm.isAcceptingText()) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up the two filter types the dialog offers. Presence (key presencas: option 1 present, 2
     * absent) starts active. Entry (key entrada: option 1 with entry, 2 without) starts inactive.
     * Every option starts on, so with the defaults CustomAdapter.filter passes every row whose
     * confirmation value is 0 or 1.
     */
    public void configFilters() {
        allFilters = new ArrayList<>();
        TipoFiltros tipoFiltros = new TipoFiltros(1, getString(R.string.presencas), "presencas", "null");
        tipoFiltros.active = true;
        allFilters.add(tipoFiltros);
        dynamicFilterKeys = new HashMap<String, List<Filtro>>();
        List<Filtro> filtros = new ArrayList<Filtro>();
        filtros.add(new Filtro(1, getString(R.string.presentes), true));
        filtros.add(new Filtro(2, getString(R.string.ausentes), true));
        dynamicFilterKeys.put("presencas", filtros);

        dynamicFilter = new HashMap<String, HashMap<Integer, Boolean>>();
        HashMap<Integer, Boolean> hashMapPresencas = new HashMap<>();
        hashMapPresencas.put(1, true);
        hashMapPresencas.put(2, true);
        dynamicFilter.put("presencas", hashMapPresencas);
        dynamicSelectAll = new HashMap<String, Boolean>();
        dynamicSelectAll.put("presencas", true);


        tipoFiltros = new TipoFiltros(2, getString(R.string.entradas), "entrada", "null");
        tipoFiltros.active = false;
        allFilters.add(tipoFiltros);
        filtros = new ArrayList<Filtro>();
        filtros.add(new Filtro(1, getString(R.string.com_entradas), true));
        filtros.add(new Filtro(2, getString(R.string.sem_entradas), true));
        dynamicFilterKeys.put("entrada", filtros);

        hashMapPresencas = new HashMap<>();
        hashMapPresencas.put(1, true);
        hashMapPresencas.put(2, true);
        dynamicFilter.put("entrada", hashMapPresencas);
        dynamicSelectAll.put("entrada", true);
    }

    /**
     * Runs the current search text and filter state through the adapter of the active tab only.
     * The other adapters keep their last result until they are active and filtered.
     */
    private void filter() {

        if (selectedTab.equals("tag1")) //-- preReservas
        {
            customAdapterPreReserves.filter(inputSearch.getText().toString());
        } else if (selectedTab.equals("tag2")) //-- Reservas
        {
            customAdapterReserves.filter(inputSearch.getText().toString());
        } else if (selectedTab.equals("tag3")) //-- Entradas
        {
            customAdapterEntries.filter(inputSearch.getText().toString());
        } else if (selectedTab.equals("tag4")) //-- Lista de Espera
        {
            customAdapterWaitList.filter(inputSearch.getText().toString());
        }
    }

    /**
     * Order matters here. importarAssets creates the views and formats and configFilters the
     * filter maps; only then are the extras read and the header and first load started. With no
     * extras nothing is loaded and the four lists stay null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.details_group_class);
        LayoutUtilities.setAppLocale(this);
        LayoutUtilities.correctRotation(this);
        progressDialog = new ProgressBuilder(getActivity(), getString(R.string.VirtualGymTaskEditorActivity_21));
        importarAssets();
        configFilters();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            dataInicio = extras.getString("dataInicio");
            dataFim = extras.getString("dataFim");
            fk_idGinasio = extras.getInt("fk_idGinasio");
            maxLotation = extras.getInt("maxLotation");
            idTiposReserva = extras.getInt("idTiposReserva");
            descricao = extras.getString("descricao");
            lotacao = extras.getInt("lotacao");
            totalReservas = extras.getInt("totalReservas");
            setBarraPrincipal();
            getRoomBlockDetails();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.virtualGymgymreservationsblockdetails_4);
    }

    /**
     * Fills the header from the extras: activity name, the day as dd/MM, and the start and end as
     * HH:mm, e.g. 09:30 and 10:15. A start or end that fails to parse skips the remaining date
     * fields. Capacity and studio are set either way.
     */
    private void setBarraPrincipal() {
        textViewNomeAtividade.setText(LayoutUtilities.capitalizeFirst(descricao));
        try {

            String end = dateFormatHourDisplay.format(dateFormatDataBase.parse(dataFim));
            String init = dateFormatHourDisplay.format(dateFormatDataBase.parse(dataInicio));
            String subtitleDate = dateFormatDisplayDayExt.format(dateFormatDataBase.parse(dataFim));
            subtitleDate = new SimpleDateFormat("dd/MM").format(dateFormatDataBase.parse(dataFim));
            textViewData.setText(subtitleDate);
            textViewHora.setText(init);
            textViewHoraFinal.setText(end);
            long minutesBlock = (dateFormatDataBase.parse(dataFim).getTime() - dateFormatDataBase.parse(dataInicio).getTime()) / (60 * 1000) % 60;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        textViewLotation.setText(LayoutUtilities.capitalizeFirst(String.format(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_1), String.valueOf(maxLotation))));
        textViewEstudio.setText(LayoutUtilities.capitalizeFirst(descricao));

    }

    /**
     * Menu items depend on the tab. Pre-reservations hide the guest and presence items;
     * reservations show them; entries hide add-reservation; the wait list keeps add-reservation
     * but hides guests and presence. If a lookup throws, the catch leaves the remaining items as
     * inflated.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.group_classes_manage_menu, menu);

        try {
            menu.findItem(R.id.showAddReservation).setVisible(true);
            menu.findItem(R.id.action_filter).setVisible(false);
            if (selectedTab.equals("tag1"))
            {
                menu.findItem(R.id.itemAddGuest).setVisible(false);
                menu.findItem(R.id.itemAddMultipleGuest).setVisible(false);
                menu.findItem(R.id.checkAsPresent).setVisible(false);
                menu.findItem(R.id.checkAsNotPresent).setVisible(false);


            } else if (selectedTab.equals("tag2"))
            {
                menu.findItem(R.id.itemAddGuest).setVisible(true);
                menu.findItem(R.id.itemAddMultipleGuest).setVisible(true);
                menu.findItem(R.id.checkAsPresent).setVisible(true);
                menu.findItem(R.id.checkAsNotPresent).setVisible(true);


            } else if (selectedTab.equals("tag3"))
            {
                menu.findItem(R.id.showAddReservation).setVisible(false);

            }
            if (selectedTab.equals("tag4"))
            {
                menu.findItem(R.id.checkAsPresent).setVisible(false);
                menu.findItem(R.id.checkAsNotPresent).setVisible(false);
                menu.findItem(R.id.showAddReservation).setVisible(true);
                menu.findItem(R.id.itemAddGuest).setVisible(false);
                menu.findItem(R.id.itemAddMultipleGuest).setVisible(false);

            }

        } catch (Exception e) {
        }


        return true;
    }

    /**
     * Home goes through finishActivity so the result code is returned. itemAdd opens the add
     * screen for a regular client, itemAddGuest for a guest, and itemAddMultipleGuest for several
     * guests. Search toggles the panel, the send items reuse the notification flow, and the
     * presence items ask to mark rows present or absent. These last branches fall through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finishActivity();
            return true;

        } else if (item.getItemId() == R.id.itemAddGuest) {
            showAddReservationsDialog(true);
            return true;
        } else if (item.getItemId() == R.id.itemAdd) {
            showAddReservationsDialog(false);
            return true;
        } else if (item.getItemId() == R.id.itemAddMultipleGuest) {
            showAddReservationsDialog(true, true);
            return true;
        } else if (item.getItemId() == R.id.action_search) {
            if (relativeLayoutSearch.getVisibility() == View.VISIBLE)
                relativeLayoutSearch.setVisibility(View.GONE);
            else
                relativeLayoutSearch.setVisibility(View.VISIBLE);

        } else if (item.getItemId() == R.id.sendSms) {
            sendNotificationByType(1);
        } else if (item.getItemId() == R.id.sendEmail) {
            sendNotificationByType(2);

        } else if (item.getItemId() == R.id.sendNotification) {
            sendNotificationByType(3);
        } else if (item.getItemId() == R.id.checkAsPresent) {
            changePresentStatus(true, false);
        } else if (item.getItemId() == R.id.checkAsNotPresent) {
            changePresentStatus(false, false);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * List adapter for one tab. items is what the list shows and allItems the full copy taken at
     * construction; filter rebuilds items from allItems, so filtering drops no rows for good. type
     * hides some row parts for entries, while several row decisions read selectedTab instead.
     */
    class CustomAdapter extends BaseAdapter {

        ArrayList<Reservation> items;
        ArrayList<Reservation> allItems;
        LayoutInflater inflater;
        int type = 1;

        //-- Type 1 - pre Reservas
        //-- Type 2 - reservas
        //-- Type 3 - Entreadas
        //-- Type 4 - LIsta de espera


        public CustomAdapter(int type) {
            // Copies the outer list that matches the type, so the lists must be filled before
            // construction. A type outside 1 to 4 gives an empty adapter.
            this.type = type;
            allItems = new ArrayList<>();
            items = new ArrayList<>();
            if (type == 1) {
                items.addAll(listPreReservations);

            } else if (type == 2) {

                items.addAll(listReservations);
            } else if (type == 3) {

                items.addAll(listEntries);
            } else if (type == 4) {

                items.addAll(listWaitList);
            }


            allItems.addAll(items);
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Reservation getItem(int i) {
            return items.get(i);
        }


        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids shift when a filter removes rows above a
            // given row.
            return i;
        }

        /**
         * Returns the live shown list, not a copy. Callers walk it to read and set the selection
         * and presence flags.
         */
        public List<Reservation> getItems() {
            return items;
        }

        /**
         * Rebuilds items from allItems. Presence options come from the filter only when the
         * presence type is active and the tab is tag2. Entry options are read whenever the entry
         * type is active. Otherwise both options of a pair count as on.
         */
        public void filter(String searchData) {
            Boolean presencas1 = true;
            Boolean presencas2 = true;
            Boolean entradas1 = true;
            Boolean entradas2 = true;
            for (TipoFiltros tipoFiltros : allFilters) {
                if (tipoFiltros.active) {
                    if (tipoFiltros.idTiposFiltro == 1 && selectedTab.equals("tag2")) {
                        presencas1 = dynamicFilter.get("presencas").get(1);
                        presencas2 = dynamicFilter.get("presencas").get(2);
                    }
                    if (tipoFiltros.active && tipoFiltros.idTiposFiltro == 2) {
                        entradas1 = dynamicFilter.get("entrada").get(1);
                        entradas2 = dynamicFilter.get("entrada").get(2);
                    }

                }
            }


            // Each space-separated word of the lowercased, accent-stripped search becomes a quoted
            // lookahead, so a name must contain every word, anywhere and in any order. Example:
            // search "ana sil" builds ^(?=.*\Qana\E)(?=.*\Qsil\E).*$, which matches the name
            // "silva ana".
            StringBuilder patternBuilder = new StringBuilder();
            patternBuilder.append("^");
            String[] characters = StringUtils.stripAccents(searchData.toLowerCase()).split(" ");
            for (String c : characters) {
                patternBuilder.append("(?=.*" + Pattern.quote(c) + ")");
            }
            patternBuilder.append(".*$");
            int numSocio = 0;

            // When VirtualGymCalendarActivity.isInteger accepts the text, the search also matches
            // by member number: "123" matches the row whose fk_numSocio is 123, whatever its name.
            // A parsed 0 counts as no number.
            if (VirtualGymCalendarActivity.isInteger(searchData)) {
                numSocio = Integer.parseInt(searchData);
            }

            items.clear();
            // An empty search skips the name test and applies only the presence and entry filters.
            if (searchData.equals("")) {
                for (Reservation data : allItems) {
                    // A row passes when its confirmation value matches an enabled presence option
                    // (1 present, 0 absent) and its hasEntry matches an enabled entry option. A
                    // confirmation value other than 0 or 1 never passes.
                    if (((presencas1 && data.confirmadoPorProf == 1 || presencas2 && data.confirmadoPorProf == 0)) && (entradas1 && data.hasEntry || entradas2 && !data.hasEntry)) {
                        items.add(data);
                    }
                }
            } else {
                for (Reservation data : allItems) {
                    if ((StringUtils.stripAccents(data.nome.toLowerCase()).matches(patternBuilder.toString()) || (numSocio != 0 && data.fk_numSocio == numSocio))
                            && (presencas1 && data.confirmadoPorProf == 1 || presencas2 && data.confirmadoPorProf == 0)
                            && (entradas1 && data.hasEntry || entradas2 && !data.hasEntry)
                            ) {
                        items.add(data);
                    }
                }
            }
            notifyDataSetChanged();


        }

        @Override
        public View getView(final int position, View view, final ViewGroup parent) {
            // A new row view is inflated on every call and the recycled view is not used, so each
            // row's listeners and visibility start from the layout. The closures capture item, so
            // taps act on that row's own Reservation.
            final Reservation item = items.get(position);
            TextView itemTextViewNome, itemTextViewStatus;
            ImageView itemImageViewExercise;
            TextView textViewDateReg, itemTextViewEntDate, textViewNSocio, textViewStart, textViewDuration, textViewBlock;
            TextView textViewEnd;
            ImageView buttonBlock, buttonUnBlock;
            ImageView buttonRemove, imageViewBlock, buttonConfirm;
            ImageView checkBoxGroupClasses, imageViewCheckBoxGroupClasses, imageViewFinalized;
            TextView checkBoxGroupClassesLabel;
            View imageViewOpenSeparator;
            view = inflater.inflate(R.layout.item_list_user_reserve, null);
            view.setEnabled(false);
            buttonBlock = (ImageView) view.findViewById(R.id.buttonBlock);
            buttonUnBlock = (ImageView) view.findViewById(R.id.buttonUnBlock);
            buttonRemove = (ImageView) view.findViewById(R.id.buttonRemove);
            buttonConfirm = (ImageView) view.findViewById(R.id.buttonConfirm);
            textViewBlock = (TextView) view.findViewById(R.id.textBlock);
            imageViewBlock = (ImageView) view.findViewById(R.id.imageViewBlock);
            checkBoxGroupClasses = (ImageView) view.findViewById(R.id.checkBoxGroupClasses);
            checkBoxGroupClassesLabel = (TextView) view.findViewById(R.id.checkBoxGroupClassesLabel);
            imageViewCheckBoxGroupClasses = (ImageView) view.findViewById(R.id.imageViewCheckBoxGroupClasses);
            imageViewOpenSeparator = view.findViewById(R.id.imageViewOpenSeparator);
            itemImageViewExercise = (ImageView) view.findViewById(R.id.itemImageViewExercise);
            LinearLayout linearLayoutDuration = (LinearLayout) view.findViewById(R.id.linearLayoutDuration);
            linearLayoutDuration.setVisibility(View.VISIBLE);
            textViewStart = (TextView) view.findViewById(R.id.textViewStart);
            textViewEnd = (TextView) view.findViewById(R.id.textViewEnd);
            textViewDuration = (TextView) view.findViewById(R.id.textViewDuration);
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            textViewStart.setText(sdf.format(item.start.getTime()));
            textViewEnd.setText(sdf.format(item.end.getTime()));
            // Duration is shown in whole minutes from start to end: 09:30 to 10:15 gives 45.
            long temp = item.start.getTimeInMillis();
            long minutesBlock = (item.end.getTimeInMillis() - temp) / (60 * 1000);
            textViewDuration.setText(String.format(getString(R.string.min_label), minutesBlock));
            LinearLayout linearLayoutButtons = (LinearLayout) view.findViewById(R.id.linearLayoutButtons);
            // The presence button is removed and added back at the end of the button row, which
            // places it last. setConfirmationCheck later sets its real image.
            linearLayoutButtons.removeView(checkBoxGroupClasses);
            if (checkBoxGroupClassesLabel.equals(R.string.virtualGymgymreservationsblockdetails_8)) {

                checkBoxGroupClasses.setImageResource(R.drawable.rejeitar_presenca_18);
                checkBoxGroupClasses.setBackgroundResource(R.drawable.circle_green_3);

            } else {
                checkBoxGroupClasses.setImageResource(R.drawable.conf_presenca_18);
                checkBoxGroupClasses.setBackgroundResource(R.drawable.circle_white);
            }
            linearLayoutButtons.addView(checkBoxGroupClasses);
            textViewNSocio = (TextView) view.findViewById(R.id.textViewNSocio);
            textViewNSocio.setText(String.valueOf(item.fk_numSocio));
            // Rows whose member number is 1000000 hide the number, the status text, the status
            // icon and the first separator, and keep their full name.
            textViewNSocio.setVisibility(item.fk_numSocio == 1000000 ? View.GONE : View.VISIBLE);
            itemTextViewNome = (TextView) view.findViewById(R.id.itemTextViewNome);
            String nomeTemp = item.nome;
            // Other rows show only the first and last words of the name: "first middle last"
            // becomes "first last". The substring pairs rebuild each word unchanged, and a
            // one-word name stays as it is.
            if (item.fk_numSocio != 1000000) {
                try {
                    final String[] nomeArray = item.nome.split(" ");
                    if (nomeArray.length > 1) {
                        String primeiroNome = nomeArray[0].substring(0, 1) + nomeArray[0].substring(1);
                        String ultimonome = nomeArray[nomeArray.length - 1].substring(0, 1) + nomeArray[nomeArray.length - 1].substring(1);
                        nomeTemp = primeiroNome + " " + ultimonome;
                    }
                } catch (Exception e) {

                }
            }
            itemTextViewNome.setText(nomeTemp);
            itemTextViewStatus = (TextView) view.findViewById(R.id.itemTextViewStatus);
            itemTextViewStatus.setVisibility(item.fk_numSocio == 1000000 ? View.GONE : View.VISIBLE);
            // Status text is shown with only its first letter upper case, e.g. "ACTIVE" becomes
            // "Active". One-character values are left as they are.
            String nomeStatus = item.descStatusCliente;
            itemTextViewStatus.setText(
                    item.descStatusCliente.length() > 1 ?
                            item.descStatusCliente.substring(0, 1).toUpperCase() + (item.descStatusCliente.substring(1).toLowerCase()) :
                            nomeStatus

            );
            // corStatusCliente is read as rgb(r,g,b), e.g. "rgb(12,160,80)" gives red 12, green
            // 160 and blue 80. Any value that does not split into three integers leaves the
            // default text color.
            if (item.corStatusCliente != null) {
                try {
                    String[] array = item.corStatusCliente.replace("rgb(", "").replace(")", "").split(",");
                    int r = Integer.parseInt(array[0]);
                    int g = Integer.parseInt(array[1]);
                    int b = Integer.parseInt(array[2]);
                    itemTextViewStatus.setTextColor(Color.rgb(r, g, b));
                } catch (Exception e) {

                }
            }

            // Posted so it runs after the row is laid out. The name gets right padding equal to
            // the status width plus 31 dp, keeping the name text clear of the status.
            itemTextViewStatus.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        itemTextViewStatus.measure(0, 0);
                        int dp = LayoutUtilities.dp2px(VirtualGymGymReservationsBlockDetails.this, 31);
                        int width = itemTextViewStatus.getMeasuredWidth() + dp;
                        itemTextViewNome.setPadding(0, 0, width, 0);
                    } catch (Exception e) {

                    }

                }
            });
            ImageView imageViewClientStatus = (ImageView) view.findViewById(R.id.imageViewClientStatus);
            imageViewClientStatus.setVisibility(item.fk_numSocio == 1000000 ? View.GONE : View.VISIBLE);
            // The client status id picks the icon: 2 pending, 3 suspended, 4 sleeper, 5 inactive,
            // and any other value the active icon.
            int resIdImageStatus = R.drawable.cliente_ativo;
            if (item.fk_idStatusClientes == 2) {
                resIdImageStatus = R.drawable.cliente_pendente;
            } else if (item.fk_idStatusClientes == 3) {
                resIdImageStatus = R.drawable.cliente_suspenso;
            } else if (item.fk_idStatusClientes == 4) {
                resIdImageStatus = R.drawable.cliente_sleeper;
            } else if (item.fk_idStatusClientes == 5) {
                resIdImageStatus = R.drawable.cliente_inativo;
            }
            imageViewClientStatus.setImageResource(resIdImageStatus);
            ImageView imageViewSeparator1 = (ImageView) view.findViewById(R.id.imageViewSeparator1);
            imageViewSeparator1.setVisibility(item.fk_numSocio == 1000000 ? View.GONE : View.VISIBLE);
            SimpleDateFormat sdf2 = new SimpleDateFormat("d/M/yy HH:mm");
            textViewDateReg = (TextView) view.findViewById(R.id.textViewDateReg);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat simpleDate = new SimpleDateFormat("EEEE");
            SimpleDateFormat simpleDateHour = new SimpleDateFormat("dd 'de' MMM '\u00e0s' HH:mm:ss");
            // The registration date shows as a three-letter weekday with a period, then day, short
            // month and time in lower case. With an English locale a Monday starts "Mon., ". The
            // quoted "de" and "às" in the pattern are fixed words.
            String weekdayPrefix = simpleDate.format(item.regist.getTime()).substring(0, 1).toUpperCase() + simpleDate.format(item.regist.getTime()).substring(1, 3).toLowerCase() + "., ";
            textViewDateReg.setText(weekdayPrefix + simpleDateHour.format(item.regist.getTime()).toLowerCase());
            itemTextViewEntDate = (TextView) view.findViewById(R.id.itemTextViewEntDate);
            ImageView imageViewEntDate = (ImageView) view.findViewById(R.id.imageViewEntDate);
            ImageView imageViewNotification = (ImageView) view.findViewById(R.id.imageViewSendNotification);
            final TextView itemTextViewFuncionarioAtribuidor = (TextView) view.findViewById(R.id.itemTextViewFuncionarioAtribuidor);
            ImageView itemImageViewClientOptions = (ImageView) view.findViewById(R.id.itemImageViewClientOptions);

            // Opens the shared client menu with the same shortened name and capitalized status the
            // row shows. ManagerUtilities reports back through this activity, whose selection
            // callbacks are empty.
            itemImageViewClientOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String nomeTemp = item.nome;
                        try {
                            final String[] nomeArray = item.nome.split(" ");
                            if (nomeArray.length > 1) {
                                String primeiroNome = nomeArray[0].substring(0, 1) + nomeArray[0].substring(1);
                                String ultimonome = nomeArray[nomeArray.length - 1].substring(0, 1) + nomeArray[nomeArray.length - 1].substring(1);
                                nomeTemp = primeiroNome + " " + ultimonome;
                            }
                        } catch (Exception e) {

                        }
                        String nomeStatus = item.descStatusCliente;
                        nomeStatus = item.descStatusCliente.length() > 1 ? item.descStatusCliente.substring(0, 1).toUpperCase() + (item.descStatusCliente.substring(1).toLowerCase()) :
                                nomeStatus;
                        new ManagerUtilities(VirtualGymGymReservationsBlockDetails.this, inflater, VirtualGymGymReservationsBlockDetails.this).showClientMenu(item.fk_numSocio, nomeTemp,
                                item.tipoSocio, item.fk_idStatusClientes, nomeStatus, item.corStatusCliente);
                    } catch (Exception e) {

                    }
                }
            });

            final ImageView imageViewObs = (ImageView) view.findViewById(R.id.imageViewObs);
            imageViewObs.setVisibility(View.GONE);
            imageViewObs.setOnClickListener(null);
            // The notes icon is reset first, then shown only for a non-empty note that is not the
            // text "null". Tapping it shows the note in a plain dialog.
            if (item.obs != null && !item.obs.equals("") && !item.obs.equals("null")) {
                imageViewObs.setVisibility(View.VISIBLE);
                imageViewObs.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymGymReservationsBlockDetails.this);
                        builder.setMessage(item.obs);
                        builder.setCancelable(true);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
            }

            // The entry line shows when an entry date exists and the row is not in the entries
            // adapter. The date is reformatted like the registration date; if it fails to parse,
            // the raw string is used.
            if (!item.entryDate.equals("") && type != 3) {
                itemTextViewEntDate.setVisibility(View.VISIBLE);
                imageViewEntDate.setVisibility(View.VISIBLE);
                itemTextViewEntDate.setVisibility(View.VISIBLE);
                imageViewEntDate.setVisibility(View.VISIBLE);
                String data = item.entryDate;
                try {
                    Date d = dateFormat.parse(item.entryDate);
                    data = simpleDate.format(d).substring(0, 1).toUpperCase() + simpleDate.format(d).substring(1, 3).toLowerCase() + "., ";
                    data = data + simpleDateHour.format(d).toLowerCase();
                } catch (ParseException e) {
                }
                itemTextViewEntDate.setText(String.format(getString(R.string.client_reserve_entry), data));
                final String finalData = data;
                // After layout, a text that wraps past one line is replaced by the compact string
                // with the same date.
                itemTextViewEntDate.post(new Runnable() {
                    @Override
                    public void run() {
                        if (itemTextViewEntDate.getLineCount() > 1)
                            itemTextViewEntDate.setText(String.format(getString(R.string.client_reserve_compact), finalData));
                    }
                });

            } else {
                itemTextViewEntDate.setVisibility(View.GONE);
                imageViewEntDate.setVisibility(View.GONE);
            }
            // Controls per row. On the wait-list tab, removal shows and the presence controls are
            // hidden but keep their space. An entry row hides removal, blocking, presence and
            // confirm. A definitive reservation shows presence and hides confirm. A
            // pre-reservation shows confirm instead of presence.
            if (selectedTab.equals("tag4")) {
                buttonRemove.setVisibility(View.VISIBLE);
                checkBoxGroupClasses.setVisibility(View.INVISIBLE);
                checkBoxGroupClassesLabel.setVisibility(View.INVISIBLE);
                imageViewCheckBoxGroupClasses.setVisibility(View.INVISIBLE);
                imageViewOpenSeparator.setVisibility(View.INVISIBLE);
            } else if(item.entrie) {
                buttonRemove.setVisibility(View.GONE);
                buttonBlock.setVisibility(View.GONE);
                checkBoxGroupClasses.setVisibility(View.INVISIBLE);
                checkBoxGroupClassesLabel.setVisibility(View.INVISIBLE);
                imageViewCheckBoxGroupClasses.setVisibility(View.INVISIBLE);
                imageViewOpenSeparator.setVisibility(View.INVISIBLE);
                buttonConfirm.setVisibility(View.GONE);
            } else if(item.definitive) {
                checkBoxGroupClasses.setVisibility(View.VISIBLE);
                checkBoxGroupClassesLabel.setVisibility(View.VISIBLE);
                imageViewCheckBoxGroupClasses.setVisibility(View.VISIBLE);
                imageViewOpenSeparator.setVisibility(View.VISIBLE);
                buttonConfirm.setVisibility(View.GONE);
            } else {
                checkBoxGroupClasses.setVisibility(View.INVISIBLE);
                checkBoxGroupClassesLabel.setVisibility(View.INVISIBLE);
                imageViewCheckBoxGroupClasses.setVisibility(View.INVISIBLE);
                imageViewOpenSeparator.setVisibility(View.INVISIBLE);
                buttonConfirm.setVisibility(View.VISIBLE);
            }
            if(buttonConfirm.getVisibility() == View.VISIBLE) {
                buttonConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row's duration is looked up in the reservations fragment's static
                        // durations list, and the id at the same index in its option-id list is
                        // sent as the booking option. Example: durations [30, 45, 60] and duration
                        // 45 give index 1. The comparison unboxes each list element.
                        int idx = 0;
                        for(Integer duration:VirtualGymGymReservationsFragment.durationsListStatic){
                            if(duration == item.duration){
                                break;
                            }
                            idx++;
                        }
                        confirmPreReservation(item.fk_numSocio, dateFormatDateDataBase.format(item.start.getTime()), dateFormatHourDisplay.format(item.start.getTime()), VirtualGymGymReservationsFragment.idOpcoesReservaListStatic.get(idx), item.duration, item.obs);
                    }
                });
            } else {
                buttonConfirm.setOnClickListener(null);
            }

            // Loads the member's photo by member number into a circular shape, showing the
            // placeholder until it arrives. Any exception thrown while starting the load is
            // ignored.
            String photoUrl = "https://cdn.example/images/gym/users/" + item.fk_numSocio + ".jpg";

            try {
                Picasso.get().load(photoUrl)
                        .placeholder(R.drawable.userphoto)
                        .transform(new CircleTransform()).into(itemImageViewExercise);
            } catch (Exception e) {

            }
            // Each helper sets both the look and the click handler of its control from the row's
            // data.
            setBlockButton(buttonBlock, buttonUnBlock, textViewBlock, imageViewBlock, item);
            setButtonRemove(buttonRemove, item);
            setNotificationButtom(imageViewNotification, item);
            setConfirmationCheck(checkBoxGroupClasses, checkBoxGroupClassesLabel, imageViewCheckBoxGroupClasses, item);
            CardView cardView = (CardView) view.findViewById(R.id.cardView);

            imageViewFinalized = (ImageView) view.findViewById(R.id.imageViewExerciseFinalized);
            // sendNotification doubles as the selection flag. The mark icon follows it; tapping
            // the card flips it and lets checkIfCanCheck update the bulk icons.
            imageViewFinalized.setVisibility(item.sendNotification ? View.VISIBLE : View.GONE);
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.sendNotification = !item.sendNotification;
                    imageViewFinalized.setVisibility(item.sendNotification ? View.VISIBLE : View.GONE);
                    checkIfCanCheck();
                }
            });
            final TextView textViewOrigin = (TextView) view.findViewById(R.id.textViewOrigin);
            if (item.origin != null) {
                textViewOrigin.setVisibility(View.VISIBLE);
                textViewOrigin.setText(item.origin);
            } else {
                textViewOrigin.setVisibility(View.GONE);
                textViewOrigin.setText("");
            }
            if (item.funcionarioAtribuidor != null) {
                itemTextViewFuncionarioAtribuidor.setVisibility(View.VISIBLE);
                itemTextViewFuncionarioAtribuidor.setText(item.funcionarioAtribuidor);
            } else {
                itemTextViewFuncionarioAtribuidor.setVisibility(View.GONE);
                itemTextViewFuncionarioAtribuidor.setText("");
            }
            CardView cardViewFunc = (CardView) view.findViewById(R.id.cardViewFunc);
            View imageViewFuncSeparator = (View) view.findViewById(R.id.imageViewFuncSeparator);
            // Entry rows hide the origin and assigning-employee line. Other rows show it, and
            // after layout the employee name gets right padding equal to the origin width. When
            // both texts exist, the padding grows by 13 dp and a separator shows between them.
            if (type == 3) {
                cardViewFunc.setVisibility(View.GONE);
                itemTextViewFuncionarioAtribuidor.setVisibility(View.GONE);
                imageViewFuncSeparator.setVisibility(View.GONE);
                textViewOrigin.setVisibility(View.GONE);
            } else {
                cardViewFunc.setVisibility(View.VISIBLE);
                if (item.origin != null && item.funcionarioAtribuidor != null) {
                    imageViewFuncSeparator.setVisibility(View.VISIBLE);
                    textViewOrigin.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                textViewOrigin.measure(0, 0);
                                int dp = LayoutUtilities.dp2px(VirtualGymGymReservationsBlockDetails.this, 13);
                                int width = textViewOrigin.getMeasuredWidth() + dp;
                                itemTextViewFuncionarioAtribuidor.setPadding(0, 0, width, 0);
                            } catch (Exception e) {

                            }
                        }
                    });

                } else {
                    textViewOrigin.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                textViewOrigin.measure(0, 0);
                                int width = textViewOrigin.getMeasuredWidth();
                                itemTextViewFuncionarioAtribuidor.setPadding(0, 0, width, 0);
                            } catch (Exception e) {

                            }
                        }
                    });
                    imageViewFuncSeparator.setVisibility(View.GONE);
                }
                itemTextViewFuncionarioAtribuidor.setVisibility(View.VISIBLE);
                textViewOrigin.setVisibility(View.VISIBLE);
            }

            return view;
        }


        /**
         * Draws presence from confirmadoPorProf: 1 is confirmed, anything else is not. The button
         * flips the value on the row and the views at once, then sends it. If the server refuses
         * or fails, revertConfirmOperation flips it back.
         */
        private void setConfirmationCheck(final ImageView checkBoxGroupClasses, final TextView checkBoxGroupClassesLabel, final ImageView imageViewCheckBoxGroupClasses, final Reservation item) {
            if (item.confirmadoPorProf == 1) {
                checkBoxGroupClassesLabel.setText(R.string.virtualGymgymreservationsblockdetails_8);
                imageViewCheckBoxGroupClasses.setImageResource(R.drawable.confirmada);
                checkBoxGroupClasses.setImageResource(R.drawable.rejeitar_presenca_18);
                checkBoxGroupClasses.setBackgroundResource(R.drawable.circle_green_3);
            } else {
                checkBoxGroupClassesLabel.setText(R.string.virtualGymgymreservationsblockdetails_9);
                imageViewCheckBoxGroupClasses.setImageResource(R.drawable.nao_confirmada);
                checkBoxGroupClasses.setImageResource(R.drawable.conf_presenca_18);
                checkBoxGroupClasses.setBackgroundResource(R.drawable.circle_white);
            }
            checkBoxGroupClasses.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.confirmadoPorProf == 1) {
                        item.confirmadoPorProf = 0;
                        checkBoxGroupClassesLabel.setText(R.string.virtualGymgymreservationsblockdetails_9);
                        imageViewCheckBoxGroupClasses.setImageResource(R.drawable.nao_confirmada);
                        checkBoxGroupClasses.setImageResource(R.drawable.conf_presenca_18);
                        checkBoxGroupClasses.setBackgroundResource(R.drawable.circle_white);
                    } else {
                        item.confirmadoPorProf = 1;
                        checkBoxGroupClassesLabel.setText(R.string.virtualGymgymreservationsblockdetails_8);
                        imageViewCheckBoxGroupClasses.setImageResource(R.drawable.confirmada);
                        checkBoxGroupClasses.setImageResource(R.drawable.rejeitar_presenca_18);
                        checkBoxGroupClasses.setBackgroundResource(R.drawable.circle_green_3);
                    }

                    updateConfirmationStatusOfReservation(item);

                }
            });
        }

        /**
         * Counts the channels the row has: app when hasApp is "1", and e-mail and phone when
         * non-empty. With none, the button is hidden but keeps its space. Otherwise, tapping it
         * lets NotificationsUtilites pick a channel for this one client.
         */
        private void setNotificationButtom(ImageView imageViewNotification, final Reservation item) {
            imageViewNotification.setImageResource(R.drawable.notifications);
            int count = 0;
            if (item.hasApp.equals("1")) {
                count++;
            }
            if (!item.email.equals(""))
                count++;
            if (!item.numeroTelemovel.equals(""))
                count++;
            if (count == 0) {
                imageViewNotification.setVisibility(View.INVISIBLE);
                imageViewNotification.setOnClickListener(null);
            } else {
                imageViewNotification.setVisibility(View.VISIBLE);
                imageViewNotification.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NotificationsUtilites.chooseNotificationToSend(VirtualGymGymReservationsBlockDetails.this, item.email, item.numeroTelemovel, item.hasApp, item.fk_numSocio);
                    }
                });
            }
        }

        /**
         * Removal asks for confirmation first. On the wait-list tab it uses the wait-list removal
         * and elsewhere the reservation removal; both reload the block when done.
         */
        private void setButtonRemove(ImageView buttonRemove, final Reservation item) {
            buttonRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (selectedTab.equals("tag4")) {
                        deleteWaitList(item);
                    } else {
                        deleteReservation(item);
                    }

                }
            });
        }

        /**
         * A client shows as blocked while now is before dataBloqueioPreReservasMobile
         * (yyyy-MM-dd). The label then shows that date as dd-MM-yyyy, and the unblock button
         * replaces the block button. A past date, or one that fails to parse, shows the block
         * button instead, except on entry rows.
         */
        private void setBlockButton(ImageView buttonBlock, ImageView buttonUnBlock, final TextView textViewBlock, final ImageView imageViewBlock, final Reservation r) {
            try {
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                Date dateobj = new Date();
                Date currentDate = dateobj;
                // The parsed date is midnight, so on the block date itself the client already
                // counts as unblocked.
                if (currentDate.before(df.parse(r.dataBloqueioPreReservasMobile))) {
                    SimpleDateFormat format1 = new SimpleDateFormat("dd-MM-yyyy");
                    SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd");
                    Date DateIn = null;
                    try {
                        DateIn = format2.parse(r.dataBloqueioPreReservasMobile);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    textViewBlock.setText(String.format(getString(R.string.virtualGymgymreservationsblockdetails_10), format1.format(DateIn)));
                    textViewBlock.setVisibility(View.VISIBLE);
                    imageViewBlock.setVisibility(View.VISIBLE);
                    buttonUnBlock.setVisibility(View.VISIBLE);
                    buttonBlock.setVisibility(View.GONE);
                } else {
                    textViewBlock.setVisibility(View.GONE);
                    imageViewBlock.setVisibility(View.GONE);
                    buttonUnBlock.setVisibility(View.GONE);
                    if(!r.entrie)
                        buttonBlock.setVisibility(View.VISIBLE);
                }
            } catch (ParseException e) {
                textViewBlock.setVisibility(View.GONE);
                imageViewBlock.setVisibility(View.GONE);
                buttonUnBlock.setVisibility(View.GONE);
                if(!r.entrie)
                    buttonBlock.setVisibility(View.VISIBLE);
            }
            buttonBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymGymReservationsBlockDetails.this);
                    builder.setTitle(R.string.virtualGymgymreservationsblockdetails_11);

                    // The four items map by position: 0, 1 and 2 block for 7, 15 and 30 days, and
                    // 3 cancels.
                    builder.setItems(new CharSequence[]{getString(R.string.virtualGymgymreservationsblockdetails_12), getString(R.string.virtualGymgymreservationsblockdetails_13), getString(R.string.virtualGymgymreservationsblockdetails_14), getString(R.string.cancel)},
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // The "which" argument contains the position of the selected item.
                                    switch (which) {

                                        case 0:
                                            bloquearClienteServico(r, 7);
                                            break;
                                        case 1:
                                            bloquearClienteServico(r, 15);
                                            break;
                                        case 2:
                                            bloquearClienteServico(r, 30);
                                            break;
                                        case 3:
                                            dialog.cancel();
                                            break;
                                    }
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();

                }
            });
            buttonUnBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    desbloquearClienteServico(r);
                }
            });
        }
    }


    /**
     * Lifts a client's pre-reservation block with a GET carrying the member number, then reloads
     * the block on success. A body whose status lies outside 200 to 299 is taken as a refused
     * token. The client is kept in itemToReload, code 6 is stored, and the call is repeated from
     * onTokenChange once a new token exists.
     */
    private void desbloquearClienteServico(Reservation r) {

        progressDialog.showProgressDialog();
        RequestParams params = new RequestParams();
        params.put("fk_numSocio", r.fk_numSocio);

        // The token is read from preferences before every request and published through
        // RestClient's static field. If none is stored, the literal default string is sent.
        RestClient.currentToken = getSharedPreferences(
                "com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get("apiGroupClasses.php?method=removeBlockClientMakePreReservationsToGroupClasses", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String sJson = "";
                try {
                    sJson = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                JSONObject json = null;
                try {
                    json = new JSONObject(sJson);
                    if (json.has("status")) { //-- Verify if json is Access Token Error
                        if (!(json.getInt("status") >= 200 && json.getInt("status") <= 299)) //-- Invalid Token, get new Token and remake method
                        {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymGymReservationsBlockDetails.this);
                            requestToReload = 6;
                            itemToReload = r;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymGymReservationsBlockDetails.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonObject = new JSONObject(sJson);

                    // On success the progress dialog is left for getRoomBlockDetails to close;
                    // only the failure paths dismiss it here.
                    boolean success = (Integer.valueOf(jsonObject.getInt("successRemoveBlockClientMakePreReservationsToGroupClasses")) == 1);
                    if (success) {

                        getRoomBlockDetails();

                    } else {
                        String title = jsonObject.getString("title");
                        String message = jsonObject.getString("message");
                        showAlertDialogMessage(title, message);
                        progressDialog.dismissProgressDialog();

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismissProgressDialog();
                    showAlertDialogMessage(getString(R.string.no_comunication),
                            getString(R.string.no_comunication_message));

                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] errorResponse, Throwable e) {

                progressDialog.dismissProgressDialog();
                showAlertDialogMessage(getString(R.string.no_comunication),
                        getString(R.string.no_comunication_message));

            }
        });
    }

    /**
     * Sends the row's new confirmation value with its id and the request time. It is called after
     * the value has already changed locally, so it only undoes on failure. A flag other than 1, an
     * unreadable body and a network failure all call revertConfirmOperation.
     */
    private void updateConfirmationStatusOfReservation(final Reservation item) {
        JSONObject requestParams = new JSONObject();
        try {

            requestParams.put("idReservasTipoHorario", item.id);
            requestParams.put("confirmadoPorProf", item.confirmadoPorProf);
            // The request time carries milliseconds, e.g. a time part of 09:30:05.123.
            requestParams.put("dataPedido", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        StringEntity entity = null;
        entity = new StringEntity(requestParams.toString(), "UTF-8");

        RestClient.currentToken = getSharedPreferences(
                "com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiCalendarAndSchedule.php?method=updateConfirmationStatusOfReservation", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String sJson = "";
                try {
                    sJson = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(sJson);

                    boolean success = (Integer.parseInt(jsonObject.getString("successUpdateConfirmationStatusOfReservation")) == 1);
                    if (!success) {
                        String message = jsonObject.getString("message");
                        revertConfirmOperation(message, item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    revertConfirmOperation(getString(R.string.virtualGymgymreservationsblockdetails_15), item);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] errorResponse, Throwable e) {
                revertConfirmOperation(getString(R.string.virtualGymgymreservationsblockdetails_15), item);

            }
        });
    }

    /**
     * Undoes an optimistic presence change by flipping the value again: a row set to 1 goes back
     * to 0. It then shows the message briefly. Only the reservations adapter is refreshed.
     */
    public void revertConfirmOperation(String message, Reservation item) {
        if (item.confirmadoPorProf == 1)
            item.confirmadoPorProf = 0;
        else
            item.confirmadoPorProf = 1;
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        customAdapterReserves.notifyDataSetChanged();
    }

    /**
     * Blocks a client from making pre-reservations for periodInDays, which is 7, 15 or 30 from the
     * row menu. The token retry stores code 4 together with the client and the period, so
     * onTokenChange can resend the same request.
     */
    private void bloquearClienteServico(final Reservation r, int periodInDays) {
        JSONObject params = new JSONObject();
        StringEntity entity = null;
        try {
            params.put("periodInDays", periodInDays);
            params.put("fk_numSocio", r.fk_numSocio);
            entity = new StringEntity(params.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        RestClient.currentToken = getSharedPreferences(
                "com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiGroupClasses.php?method=blockClientMakePreReservationsToGroupClasses", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // The progress dialog is dismissed as soon as any response arrives. A success then
                // starts getRoomBlockDetails, which shows it again.
                progressDialog.dismissProgressDialog();
                String sJson = "";
                try {
                    sJson = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                JSONObject json = null;
                try {
                    json = new JSONObject(sJson);
                    if (json.has("status")) { //-- Verify if json is Access Token Error
                        if (!(json.getInt("status") >= 200 && json.getInt("status") <= 299)) //-- Invalid Token, get new Token and remake method
                        {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymGymReservationsBlockDetails.this);
                            requestToReload = 4;
                            itemToReload = r;
                            durationToReload = periodInDays;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymGymReservationsBlockDetails.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(sJson);

                    // The success flag arrives as a string and is parsed. A failure shows the
                    // server's own title and message, and an unreadable body shows the
                    // no-communication alert.
                    boolean success = (Integer.parseInt(jsonObject.getString("successBlockClientMakePreReservationsToGroupClasses")) == 1);
                    if (success) {
                        getRoomBlockDetails();
                    } else {
                        String title = jsonObject.getString("title");
                        String message = jsonObject.getString("message");
                        showAlertDialogMessage(title, message);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication),
                            getString(R.string.no_comunication_message));
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] errorResponse, Throwable e) {
                progressDialog.dismissProgressDialog();
                showAlertDialogMessage(getString(R.string.no_comunication),
                        getString(R.string.no_comunication_message));

            }
        });
    }

    @Override
    public void onBackPressed() {
        this.finishActivity();
    }

    /**
     * Returns dataInicio with activityResult, which becomes the reload code once anything in the
     * block has changed, so the caller knows whether to refresh.
     */
    private void finishActivity() {
        Intent intent = new Intent();
        intent.putExtra("dataInicio", dataInicio);
        setResult(activityResult, intent);
        finish();//finishing activity
    }

    /**
     * Starts as no-reload. Successful deletions, confirmed pre-reservations and any returning
     * sub-screen switch it to reload.
     */
    int activityResult = ConstantsNew.OPEN_BLOCK_DETAILS_NO_RELOAD;

    /**
     * Dismisses the progress dialog before the activity goes away; any error while doing so is
     * ignored.
     */
    @Override
    protected void onDestroy() {
        try {

            if (progressDialog != null)
                progressDialog.dismissProgressDialog();

        } catch (Exception e) {

        }
        super.onDestroy();
    }

    /**
     * Asks before taking one client off the wait list. Yes removes the entry and reloads the
     * block.
     */
    public void deleteWaitList(final Reservation r) {
        AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymGymReservationsBlockDetails.this);

        builder.setMessage(R.string.remove_client_from_lista);
        builder.setCancelable(true);

        builder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteWaitListAux(r, true);
                    }
                });

        builder.setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();
                    }
                });

        AlertDialog alert11 = builder.create();

        alert11.show();
    }

    /**
     * Posts the wait-list entry id. Setting fromWaitList first makes the next tab rebuild fall
     * back to the wait list if the pre-reservation tab is dropped. On success the caller is told
     * to reload. updateList false skips the block reload; the bulk remove passes false for every
     * row but the last.
     */
    public void deleteWaitListAux(final Reservation r, boolean updateList) {
        JSONObject params = new JSONObject();
        fromWaitList = true;
        try {
            params.put("idPreReservasTipoHorarioListaEspera", r.id);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        StringEntity entity = null;
        entity = new StringEntity(params.toString(), "UTF-8");

        progressDialog.showProgressDialog();
        RestClient.currentToken = getSharedPreferences(
                "com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiCalendarAndSchedule.php?method=removeFromGenericReservationWaitingList", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String sJson = "";
                try {
                    sJson = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(sJson);

                    boolean success = (Integer.parseInt(jsonObject.getString("successRemoveFromGenericReservationWaitingList")) == 1);
                    if (success) {
                        // Marks the caller for reload as soon as one removal succeeds, even if the
                        // block itself is not reloaded here.
                        activityResult = ConstantsNew.OPEN_BLOCK_DETAILS_RELOAD;
                        if (updateList)
                            getRoomBlockDetails();
                    } else {
                        String title = jsonObject.getString("title");
                        String message = jsonObject.getString("message");
                        showAlertDialogMessage(title, message);
                        progressDialog.dismissProgressDialog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication),
                            getString(R.string.no_comunication_message));
                    progressDialog.dismissProgressDialog();
                }

            }


            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] errorResponse, Throwable e) {

                showAlertDialogMessage(getString(R.string.no_comunication),
                        getString(R.string.no_comunication_message));
                progressDialog.dismissProgressDialog();

            }
        });
    }

    /**
     * Asks before removal. The wording depends on whether the row is a definitive reservation or a
     * pre-reservation, and both versions name the member number.
     */
    public void deleteReservation(final Reservation r) {
        AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymGymReservationsBlockDetails.this);
        if (r.definitive)
            builder.setMessage(String.format(getString(R.string.CustomListViewUserReserveAdapter_8), String.valueOf(r.fk_numSocio)));
        else
            builder.setMessage(String.format(getString(R.string.CustomListViewUserReserveAdapter_9), String.valueOf(r.fk_numSocio)));
        builder.setCancelable(true);

        builder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteReservationAux(r, true);
                    }
                });

        builder.setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();
                    }
                });

        AlertDialog alert11 = builder.create();

        alert11.show();
    }

    /**
     * Posts the row id inside reservationData, with modoReserva 2 for definitive reservations and
     * 1 for pre-reservations, so one endpoint removes either kind. fromWaitList is cleared so a
     * later tab rebuild falls back to the reservations tab. A token error stores code 5, which
     * replays through deleteReservation and so asks for confirmation again.
     */
    public void deleteReservationAux(final Reservation r, boolean updateList) {
        JSONObject params = new JSONObject();
        fromWaitList = false;
        try {


            JSONObject reservationDataObject = new JSONObject();

            reservationDataObject.put("id", r.id);
            params.put("reservationData", reservationDataObject);
            if (r.definitive)
                params.put("modoReserva", 2);
            else
                params.put("modoReserva", 1);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        StringEntity entity = null;
        entity = new StringEntity(params.toString(), "UTF-8");

        progressDialog.showProgressDialog();
        RestClient.currentToken = getSharedPreferences(
                "com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiCalendarAndSchedule.php?method=deleteRoomReservation", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String sJson = "";
                try {
                    sJson = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                JSONObject json = null;
                try {
                    json = new JSONObject(sJson);
                    if (json.has("status")) { //-- Verify if json is Access Token Error
                        if (!(json.getInt("status") >= 200 && json.getInt("status") <= 299)) //-- Invalid Token, get new Token and remake method
                        {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymGymReservationsBlockDetails.this);
                            requestToReload = 5;
                            itemToReload = r;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymGymReservationsBlockDetails.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonObject = new JSONObject(sJson);

                    // Success marks the caller for reload and reloads the block only when
                    // updateList is true. Failures show the server's message or the
                    // no-communication alert and close the progress dialog.
                    boolean success = (Integer.parseInt(jsonObject.getString("successDeleteRoomReservation")) == 1);
                    if (success) {
                        activityResult = ConstantsNew.OPEN_BLOCK_DETAILS_RELOAD;
                        if (updateList)
                            getRoomBlockDetails();
                    } else {
                        String title = jsonObject.getString("title");
                        String message = jsonObject.getString("message");
                        showAlertDialogMessage(title, message);
                        progressDialog.dismissProgressDialog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication),
                            getString(R.string.no_comunication_message));
                    progressDialog.dismissProgressDialog();
                }

            }


            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] errorResponse, Throwable e) {

                showAlertDialogMessage(getString(R.string.no_comunication),
                        getString(R.string.no_comunication_message));
                progressDialog.dismissProgressDialog();

            }
        });
    }

    /**
     * Where the last change came from. It is read only when setTabhostAndAdapter drops the
     * pre-reservation tab, to pick the wait list over the reservations.
     */
    boolean fromWaitList = false;

    /**
     * Reloads the whole block. It clears or creates the four lists and the start times, then posts
     * the block's single date range with the gym, reservation type and employee number. On success
     * it refills everything and rebuilds the tabs. Until the answer arrives, the old adapters
     * still show their own copies.
     */
    private void getRoomBlockDetails() {
        if (listPreReservations == null) {
            listPreReservations = new ArrayList<>();
        } else
            listPreReservations.clear();
        if (listReservations == null) {
            listReservations = new ArrayList<>();
        } else
            listReservations.clear();
        if (listEntries == null) {
            listEntries = new ArrayList<>();
        } else
            listEntries.clear();
        if (listWaitList == null) {
            listWaitList = new ArrayList<>();
        } else
            listWaitList.clear();
        if (listStartDates == null) {
            listStartDates = new ArrayList<>();
        } else
            listStartDates.clear();

        progressDialog.showProgressDialog();
        JSONObject params = new JSONObject();

        try {
            JSONArray roomDatesArray = new JSONArray();
            JSONObject items = new JSONObject();
            items.put("dataInicio", dataInicio);
            items.put("dataFim", dataFim);
            roomDatesArray.put(items);
            params.put("roomDates", roomDatesArray);
            params.put("fk_idGinasio", fk_idGinasio);
            params.put("fk_idTiposReserva", idTiposReserva);
            // The employee number comes from preferences; when none is stored, an empty string is
            // sent.
            params.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        StringEntity entity = null;

        entity = new StringEntity(params.toString(), "UTF-8");

        RestClient.currentToken = getSharedPreferences(
                "com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiCalendarAndSchedule.php?method=getRoomBlockDetails", entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                // The dialog is dismissed before parsing, and only while the activity is not
                // finishing, so a late answer does not touch a closing window.
                if (!VirtualGymGymReservationsBlockDetails.this.isFinishing() && progressDialog != null)
                    progressDialog.dismissProgressDialog();
                String a = "";
                try {
                    a = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(a);
                    // A body with a status outside 200 to 299 means the token was refused. Code 1
                    // makes onTokenChange call this method again once a new token is made.
                    if (jsonObject.has("status")) { //-- Verify if json is Access Token Error
                        if (!(jsonObject.getInt("status") >= 200 && jsonObject.getInt("status") <= 299)) //-- Invalid Token, get new Token and remake method
                        {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymGymReservationsBlockDetails.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymGymReservationsBlockDetails.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {

                    jsonObject = new JSONObject(a);
                    boolean success = (Integer.parseInt(jsonObject.getString("successGetRoomBlockDetails")) == 1);
                    if (success) {
                        JSONArray arrayRes = new JSONArray();
                        if (jsonObject.has("getRoomBlockDetails")) {
                            JSONObject object = jsonObject.getJSONObject("getRoomBlockDetails");
                            // modoPreReserva is read before the rows, so setTabhostAndAdapter sees
                            // the current mode.
                            modoPreReserva = object.getInt("modoPreReserva");

                            if (object.has("reservations")) {
                                arrayRes = object.getJSONArray("reservations");
                            }
                        }
                        // Each row is sorted by its ids. A non-zero pre-reservation id adds it to
                        // the pre-reservations. Independently, a non-zero reservation id adds it
                        // to the reservations, so one row can appear in both lists. With both
                        // zero, a presence-record id makes it an entry; failing that, a wait-list
                        // id makes it a wait-list row.
                        for (int i = 0; i < arrayRes.length(); i++) {
                            JSONObject obj = arrayRes.getJSONObject(i);
                            int idPreReservasTipoHorario = obj.getInt("idPreReservasTipoHorario");
                            int idReservasTipoHorario = obj.getInt("idReservasTipoHorario");
                            int idRegistoPresencas = obj.getInt("id_registoPresencas");
                            int idPreReservasTipoHorarioListaEspera;
                            // A wait-list id sent as the string "null" becomes 0, so such a row
                            // cannot land in the wait list.
                            if (!obj.getString("idPreReservasTipoHorarioListaEspera").equals("null"))
                                idPreReservasTipoHorarioListaEspera = obj.getInt("idPreReservasTipoHorarioListaEspera");
                            else
                                idPreReservasTipoHorarioListaEspera = 0;
                            Date register = null;
                            Date start = null;
                            Date end = null;
                            try {
                                register = dateFormatDataBase.parse(obj.getString("data_registo"));
                                start = dateFormatDataBase.parse(obj.getString("data_reserva"));
                                end = dateFormatDataBase.parse(obj.getString("dataFimReserva"));
                            } catch (ParseException e) {

                                e.printStackTrace();

                            }

                            // Rows whose start or end fails to parse are skipped. Duration is
                            // whole minutes: 09:30 to 10:15 gives 45.
                            if (start != null && end != null) {
                                long diference = end.getTime() - start.getTime();
                                int duration = (int) (diference / (1000 * 60));
                                Calendar startCalendar = new GregorianCalendar();
                                startCalendar.setTime(start);
                                Calendar endCalendar = new GregorianCalendar();
                                endCalendar.setTime(end);
                                Calendar registCalendar = new GregorianCalendar();
                                registCalendar.setTime(register);
                                if (idPreReservasTipoHorario != 0) {
                                    Reservation reservation = new Reservation(startCalendar, endCalendar, duration, 0, 0, 0);
                                    reservation.descStatusCliente = obj.getString("descStatusCliente");
                                    reservation.corStatusCliente = obj.getString("corStatusCliente");
                                    reservation.fk_idStatusClientes = obj.getInt("fk_idStatusClientes");
                                    reservation.tipoSocio = obj.getString("tipoSocio");
                                    reservation.definitive = false;
                                    reservation.id = idPreReservasTipoHorario;
                                    reservation.fk_numSocio = obj.getInt("fk_numSocio");
                                    reservation.nome = obj.getString("nome");
                                    reservation.dataBloqueioPreReservasMobile = obj.getString("dataBloqueioPreReservasMobile");
                                    reservation.email = obj.getString("email");
                                    reservation.numeroTelemovel = obj.getString("numeroTelemovel");
                                    reservation.hasApp = obj.getString("hasApp");
                                    if (obj.has("observacoes"))
                                        reservation.obs = obj.getString("observacoes");
                                    if (obj.has("descricaoOrigem"))
                                        reservation.origin = obj.getString("descricaoOrigem");
                                    else if (obj.has("origem")) {
                                        reservation.origin = obj.getString("origem");
                                    }
                                    // Line breaks are removed from the origin so the origin label
                                    // shows it on one line.
                                    reservation.origin = reservation.origin.replace("\n", "");
                                    if (obj.has("funcionarioAtribuidor") && !obj.getString("funcionarioAtribuidor").equals(""))
                                        reservation.funcionarioAtribuidor = obj.getString("funcionarioAtribuidor");
                                    if (obj.has("hasEntry") && obj.getInt("hasEntry") == 1)
                                        reservation.hasEntry = true;
                                    if (obj.has("entryDate") && !obj.getString("entryDate").equals("null"))
                                        reservation.entryDate = obj.getString("entryDate");
                                    // confirmadoPorProf arrives as a string and is parsed. A
                                    // non-numeric value throws, and the whole load ends in the
                                    // no-communication alert with the lists partly filled.
                                    reservation.confirmadoPorProf = Integer.parseInt(obj.getString("confirmadoPorProf"));
                                    reservation.regist = registCalendar;
                                    listPreReservations.add(reservation);

                                }
                                {
                                    if (idReservasTipoHorario != 0) {
                                        Reservation reservation = new Reservation(startCalendar, endCalendar, duration, 0, 0, 0);
                                        reservation.descStatusCliente = obj.getString("descStatusCliente");
                                        reservation.corStatusCliente = obj.getString("corStatusCliente");
                                        reservation.fk_idStatusClientes = obj.getInt("fk_idStatusClientes");
                                        reservation.tipoSocio = obj.getString("tipoSocio");
                                        reservation.definitive = true;
                                        reservation.id = idReservasTipoHorario;
                                        reservation.fk_numSocio = obj.getInt("fk_numSocio");
                                        reservation.nome = obj.getString("nome");
                                        reservation.dataBloqueioPreReservasMobile = obj.getString("dataBloqueioPreReservasMobile");
                                        reservation.email = obj.getString("email");
                                        reservation.numeroTelemovel = obj.getString("numeroTelemovel");
                                        reservation.hasApp = obj.getString("hasApp");
                                        if (obj.has("observacoes"))
                                            reservation.obs = obj.getString("observacoes");
                                        if (obj.has("descricaoOrigem"))
                                            reservation.origin = obj.getString("descricaoOrigem");
                                        else if (obj.has("origem")) {
                                            reservation.origin = obj.getString("origem");
                                        }
                                        reservation.origin = reservation.origin.replace("\n", "");
                                        if (obj.has("funcionarioAtribuidor") && !obj.getString("funcionarioAtribuidor").equals(""))
                                            reservation.funcionarioAtribuidor = obj.getString("funcionarioAtribuidor");
                                        if (obj.has("hasEntry") && obj.getInt("hasEntry") == 1)
                                            reservation.hasEntry = true;
                                        if (obj.has("entryDate") && !obj.getString("entryDate").equals("null"))
                                            reservation.entryDate = obj.getString("entryDate");
                                        reservation.confirmadoPorProf = Integer.parseInt(obj.getString("confirmadoPorProf"));
                                        reservation.regist = registCalendar;
                                        listReservations.add(reservation);
                                    }

                                    if (idReservasTipoHorario == 0 && idPreReservasTipoHorario == 0 && idRegistoPresencas != 0) {

                                        Reservation reservation = new Reservation(startCalendar, endCalendar, duration, 0, 0, 0);
                                        reservation.descStatusCliente = obj.getString("descStatusCliente");
                                        reservation.corStatusCliente = obj.getString("corStatusCliente");
                                        reservation.fk_idStatusClientes = obj.getInt("fk_idStatusClientes");
                                        reservation.tipoSocio = obj.getString("tipoSocio");
                                        reservation.entrie = true;
                                        // Entries take the reservation id, which is 0 in this
                                        // branch.
                                        reservation.id = idReservasTipoHorario;
                                        reservation.fk_numSocio = obj.getInt("fk_numSocio");
                                        reservation.nome = obj.getString("nome");
                                        reservation.dataBloqueioPreReservasMobile = obj.getString("dataBloqueioPreReservasMobile");
                                        reservation.email = obj.getString("email");
                                        reservation.numeroTelemovel = obj.getString("numeroTelemovel");
                                        reservation.hasApp = obj.getString("hasApp");
                                        if (obj.has("observacoes"))
                                            reservation.obs = obj.getString("observacoes");
                                        if (obj.has("descricaoOrigem"))
                                            reservation.origin = obj.getString("descricaoOrigem");
                                        else if (obj.has("origem")) {
                                            reservation.origin = obj.getString("origem");
                                        }
                                        reservation.origin = reservation.origin.replace("\n", "");
                                        if (obj.has("funcionarioAtribuidor") && !obj.getString("funcionarioAtribuidor").equals(""))
                                            reservation.funcionarioAtribuidor = obj.getString("funcionarioAtribuidor");
                                        if (obj.has("hasEntry") && obj.getInt("hasEntry") == 1)
                                            reservation.hasEntry = true;
                                        if (obj.has("entryDate") && !obj.getString("entryDate").equals("null"))
                                            reservation.entryDate = obj.getString("entryDate");
                                        reservation.confirmadoPorProf = Integer.parseInt(obj.getString("confirmadoPorProf"));
                                        reservation.regist = registCalendar;
                                        listEntries.add(reservation);

                                    }
                                    if (idReservasTipoHorario == 0 && idPreReservasTipoHorario == 0 && idRegistoPresencas == 0 && idPreReservasTipoHorarioListaEspera != 0) {
                                        Reservation reservation = new Reservation(startCalendar, endCalendar, duration, 0, 0, 0);
                                        reservation.descStatusCliente = obj.getString("descStatusCliente");
                                        reservation.corStatusCliente = obj.getString("corStatusCliente");
                                        reservation.fk_idStatusClientes = obj.getInt("fk_idStatusClientes");
                                        reservation.tipoSocio = obj.getString("tipoSocio");
                                        reservation.entrie = false;
                                        // Wait-list rows keep the wait-list id, which
                                        // deleteWaitListAux sends back when the row is removed.
                                        reservation.id = idPreReservasTipoHorarioListaEspera;
                                        reservation.fk_numSocio = obj.getInt("fk_numSocio");
                                        reservation.nome = obj.getString("nome");
                                        reservation.dataBloqueioPreReservasMobile = obj.getString("dataBloqueioPreReservasMobile");
                                        reservation.email = obj.getString("email");
                                        reservation.numeroTelemovel = obj.getString("numeroTelemovel");
                                        reservation.hasApp = obj.getString("hasApp");
                                        if (obj.has("observacoes"))
                                            reservation.obs = obj.getString("observacoes");
                                        if (obj.has("descricaoOrigem"))
                                            reservation.origin = obj.getString("descricaoOrigem");
                                        else if (obj.has("origem")) {
                                            reservation.origin = obj.getString("origem");
                                        }
                                        reservation.origin = reservation.origin.replace("\n", "");
                                        if (obj.has("funcionarioAtribuidor") && !obj.getString("funcionarioAtribuidor").equals(""))
                                            reservation.funcionarioAtribuidor = obj.getString("funcionarioAtribuidor");
                                        if (obj.has("hasEntry") && obj.getInt("hasEntry") == 1)
                                            reservation.hasEntry = true;
                                        if (obj.has("entryDate") && !obj.getString("entryDate").equals("null"))
                                            reservation.entryDate = obj.getString("entryDate");
                                        reservation.confirmadoPorProf = Integer.parseInt(obj.getString("confirmadoPorProf"));
                                        reservation.regist = registCalendar;
                                        listWaitList.add(reservation);

                                    }
                                }
                            }
                        }

                        JSONArray arrayStart = new JSONArray();
                        if (jsonObject.has("getRoomBlockDetails")) {
                            JSONObject object = jsonObject.getJSONObject("getRoomBlockDetails");
                            if (object.has("blockDetails")) {
                                arrayStart = object.getJSONArray("blockDetails");
                            }
                        }
                        // Each blockDetails start is kept as HH:mm; starts that fail to parse are
                        // skipped.
                        for (int i = 0; i < arrayStart.length(); i++) {

                            JSONObject obj = arrayStart.getJSONObject(i);
                            try {
                                listStartDates.add(dateFormatHourDisplay.format(dateFormatDataBase.parse(obj.getString("start"))));
                            } catch (Exception e) {

                            }

                        }
                        // Counts are taken from the freshly filled lists before the tabs are
                        // rebuilt, because the tab labels and the header show them.
                        preReserves = listPreReservations.size();
                        reserves = listReservations.size();
                        entries = listEntries.size();
                        waitList = listWaitList.size();
                        setTabhostAndAdapter();
                    } else {
                        // When the success flag is not 1, the server's title and message are shown
                        // and the tabs keep their old adapters.
                        String title = jsonObject.getString("title");
                        String message = jsonObject.getString("message");
                        showAlertDialogMessage(title, message);

                    }
                } catch (Exception e) {

                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication),
                            getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] errorResponse, Throwable e) {
                progressDialog.dismissProgressDialog();
                showAlertDialogMessage(getString(R.string.no_comunication),
                        getString(R.string.no_comunication_message));

            }
        });
    }

    /**
     * Turns a pre-reservation into a definitive one by adding a generic reservation with
     * modoReserva 2 for the same member, slot and option. The end is the start plus the duration:
     * 09:30 with 45 minutes gives 10:15:00. The two ignore flags switch off the timing and club
     * checks for this request.
     */
    public void confirmPreReservation(int fk_numSocio, String dataReserva, String horaReserva, int fk_idOpcoesReserva, int duration, String obs) {
        progressDialog.showProgressDialog();
        JSONObject params = new JSONObject();
        String data_reserva = dataReserva + " " + horaReserva;
        Date dataInicial;
        long minutesAdd = duration;
        Calendar calendar = Calendar.getInstance();
        try {
            // ":00" is appended because horaReserva is HH:mm while the parser needs seconds.
            dataInicial = dateFormatDataBase.parse(data_reserva + ":00");
            calendar.setTime(dataInicial);
        } catch (ParseException e) {
            return;
        }

        calendar.add(Calendar.MINUTE, (int) minutesAdd);
        String endDateString = dateFormatDataBase.format(calendar.getTime());
        JSONObject items = new JSONObject();
        try {
            params.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));
            params.put("fk_numSocio", fk_numSocio);
            params.put("fk_idGinasio", fk_idGinasio);
            params.put("ignoreTimingValidation", 1);
            params.put("ignoreIndicativeOfClub", 1);
            params.put("modoReserva", 2);
            params.put("data_reserva", data_reserva);
            params.put("dataFimReserva", endDateString);
            params.put("fk_idTiposReserva", idTiposReserva);
            params.put("fk_idOpcoesReserva", fk_idOpcoesReserva);
            if (obs != null)
                params.put("observacoes", obs);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        StringEntity entity = null;

        entity = new StringEntity(params.toString(), "UTF-8");

        RestClient.currentToken = getSharedPreferences(
                "com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiCalendarAndSchedule.php?method=addGenericReservation", entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String a = "";
                try {
                    a = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonObject = new JSONObject(a);
                    // The server's title and message are shown whatever the success flag. The
                    // block is reloaded and the caller marked for reload in both cases.
                    boolean success = (Integer.parseInt(jsonObject.getString("successAddGenericReservation")) == 1);
                    String title = jsonObject.getString("title");
                    String message = jsonObject.getString("message");
                    showAlertDialogMessage(title, message);
                    progressDialog.dismissProgressDialog();
                    activityResult = ConstantsNew.OPEN_BLOCK_DETAILS_RELOAD;
                    getRoomBlockDetails();


                } catch (Exception e) {

                    showAlertDialogMessage(getString(R.string.no_comunication),
                            getString(R.string.no_comunication_message));
                    progressDialog.dismissProgressDialog();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                showAlertDialogMessage(getString(R.string.no_comunication),
                        getString(R.string.no_comunication_message));
                progressDialog.dismissProgressDialog();

            }
        });


    }

    public void showAddReservationsDialog(Boolean isGuest) {
        showAddReservationsDialog(isGuest, false);
    }

    /**
     * Opens the add-reservation screen for the current tab. The title differs for
     * pre-reservations, reservations and the wait list. tabhost is tag2 only from the reservations
     * tab and tag1 otherwise, and waitList is true only from tag4. The result comes back through
     * onActivityResult under ADD_RESERVATION.
     */
    public void showAddReservationsDialog(Boolean isGuest, Boolean isMultiple) {
        if (selectedTab == null)
            return;
        Intent intent = new Intent(getApplicationContext(), AddReservationActivity.class);
        String tabhostTag = "tag1";
        if (selectedTab.equals("tag1"))
            intent.putExtra("getSupportActionBarName", String.format(getString(R.string.pre_reservar_format), descricao));
        else if (selectedTab.equals("tag2")) {
            tabhostTag = "tag2";
            intent.putExtra("getSupportActionBarName", String.format(getString(R.string.reservar_format), descricao));
        } else if (selectedTab.equals("tag4")) {
            intent.putExtra("getSupportActionBarName", String.format(getString(R.string.add_wait_llist_label), descricao));
        }
        intent.putExtra("type", "GENERICRESERVES");
        String dataFormat = "";
        try {
            // The date shown on that screen is the block start formatted as weekday and
            // dd-MM-yyyy. If it fails to parse, an empty string is sent.
            dataFormat = dateFormatDateDisplay.format(dateFormatDataBase.parse(dataInicio));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        intent.putExtra("data", dataFormat);
        intent.putExtra("guest", isGuest);
        intent.putExtra("listStartDates", listStartDates);
        intent.putExtra("dataInicio", dataInicio);
        intent.putExtra("fk_idGinasio", fk_idGinasio);
        intent.putExtra("idTiposReserva", idTiposReserva);
        intent.putExtra("tabhost", tabhostTag);
        intent.putExtra("waitList", selectedTab.equals("tag4"));
        intent.putExtra("multipleReservation", isMultiple);
        // A multiple reservation may add up to capacity minus current reservations, e.g. 20 minus
        // 14 gives 6. A single reservation sends 0.
        if (isMultiple)
            intent.putExtra("multipleReservationMax", lotacao - reserves);
        else
            intent.putExtra("multipleReservationMax", 0);
        startActivityForResult(intent, ConstantsNew.ADD_RESERVATION);
    }

    // crio uma alert dialog
    private void showAlertDialogMessage(String title, String msg) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(
                this);
        builder1.setTitle(title);
        builder1.setMessage(msg);
        builder1.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder1.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alert = builder1.create();
        try {
            alert.show();
        } catch (Exception e) {
        }
    }

    /**
     * Called by AccessTokenUtilities after this activity registered for a token renewal. On
     * TOKEN_GERADO, the request named by requestToReload is repeated with its stored client and
     * period: 1 reload, 2 presence update, 4 block, 5 delete, 6 unblock. The code and item are
     * then cleared, so a later token event does nothing.
     */
    @Override
    public void onTokenChange(Integer state) {
        if (state == AccessTokenUtilities.TOKEN_GERADO) {
            if (requestToReload == null)
                return;

            if (requestToReload == 1) {
                getRoomBlockDetails();
            } else if (requestToReload == 2) {
                if (itemToReload != null) {
                    updateConfirmationStatusOfReservation(itemToReload);
                    itemToReload = null;
                }
            } else if (requestToReload == 4) {
                if (itemToReload != null && durationToReload != null) {
                    bloquearClienteServico(itemToReload, durationToReload);
                    itemToReload = null;
                    durationToReload = null;
                }
            } else if (requestToReload == 5) {
                if (itemToReload != null) {
                    deleteReservation(itemToReload);
                    itemToReload = null;
                }
            } else if (requestToReload == 6) {
                if (itemToReload != null) {
                    desbloquearClienteServico(itemToReload);
                    itemToReload = null;
                }
            }
            requestToReload = null;

        } else {

            // Any other token state clears the training-plan singleton and opens the login screen
            // with CLEAR_TOP, which removes the activities above it when login is already in the
            // task, then closes this screen.
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            SharedPreferences prefs = this.getSharedPreferences(
                    "com.ovg_manager", Context.MODE_PRIVATE);
            Intent myIntent = new Intent(
                    getApplicationContext(),
                    VirtualGymMainLoginActivity.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(myIntent);
            finish();
        }
    }

    /**
     * Asks whether to mark rows present (status true) or absent, then applies the answer. With
     * isAll false, the marked rows of the active tab are used. If none are marked, the prompt says
     * so and the answer applies to every row the adapter shows. Each changed row sends its own
     * update request and refreshes the list.
     */
    private void changePresentStatus(boolean status, boolean isAll) {
        CustomAdapter adapter = null;
        if (selectedTab.equals("tag1"))
        {
            adapter = customAdapterPreReserves;
        } else if (selectedTab.equals("tag2"))
        {
            adapter = customAdapterReserves;
        } else if (selectedTab.equals("tag3"))
        {
            adapter = customAdapterEntries;

        } else if (selectedTab.equals("tag4")) //-- Lista de Espera
        {
            adapter = customAdapterWaitList;

        }
        if (adapter == null)
            return;

        final ArrayList<Reservation> selected = new ArrayList<Reservation>();
        if (!isAll) {
            for (Reservation reservation : adapter.getItems()) {
                if (reservation.sendNotification) {
                    selected.add(reservation);
                }
            }
        }

        // Prompt text: isAll uses strings 5 and 6, no selection 1 and 2, and a selection 3 and 4.
        // The first string of each pair is for present.
        String title;
        if (isAll)
            title = status ? getString(R.string.checkReserves_5) : getString(R.string.checkReserves_6);
        else if (selected.size() == 0)
            title = status ? getString(R.string.checkReserves_1) : getString(R.string.checkReserves_2);
        else
            title = status ? getString(R.string.checkReserves_3) : getString(R.string.checkReserves_4);
        CustomAdapter finalAdapter = adapter;
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("");
        builder1.setMessage(title);
        builder1.setCancelable(false);

        builder1.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (selected.size() == 0) {
                            for (Reservation reservation : finalAdapter.getItems()) {
                                if (status)
                                    reservation.confirmadoPorProf = 1;
                                else
                                    reservation.confirmadoPorProf = 0;
                                updateConfirmationStatusOfReservation(reservation);
                                finalAdapter.notifyDataSetChanged();
                            }
                        } else {

                            for (Reservation reservation : selected) {
                                if (status)
                                    reservation.confirmadoPorProf = 1;
                                else
                                    reservation.confirmadoPorProf = 0;
                                updateConfirmationStatusOfReservation(reservation);
                                finalAdapter.notifyDataSetChanged();
                            }
                        }

                    }
                });

        builder1.setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder1.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog alert = builder1.create();
        alert.show();
    }

    /**
     * Gathers contact data from the marked rows of the active tab: phone numbers for 1, e-mails
     * for 2, member numbers of app users for 3. Unmarked rows are ignored. Marked rows missing the
     * chosen channel are listed by member number; if any exist, the user is warned and may send to
     * the rest.
     */
    private void sendNotificationByType(int type) {
        StringBuilder apphSocios = null;
        StringBuilder noApphSocios = null;
        StringBuilder emails = null;
        StringBuilder contacts = null;
        StringBuilder noContacts = null;
        StringBuilder noEmails = null;
        CustomAdapter categoriesAdapter = null;

        if (selectedTab.equals("tag1"))
        {
            categoriesAdapter = customAdapterPreReserves;
        } else if (selectedTab.equals("tag2"))
        {
            categoriesAdapter = customAdapterReserves;
        } else if (selectedTab.equals("tag3"))
        {
            categoriesAdapter = customAdapterEntries;
        } else if (selectedTab.equals("tag4"))
        {
            categoriesAdapter = customAdapterWaitList;
        }
        if (categoriesAdapter != null) {
            for (Reservation reservation : categoriesAdapter.getItems()) {
                if (reservation.sendNotification) {
                    if (reservation.hasApp.equals("1")) {
                        // App users are joined with commas and later wrapped in brackets, e.g.
                        // [12,34]. Every other list is joined with semicolons, e.g. member numbers
                        // "12;34".
                        if (apphSocios == null) {
                            apphSocios = new StringBuilder();
                            apphSocios.append(reservation.fk_numSocio);
                        } else {
                            apphSocios.append(",").append(reservation.fk_numSocio);
                        }
                    } else {
                        if (noApphSocios == null) {
                            noApphSocios = new StringBuilder();
                            noApphSocios.append(reservation.fk_numSocio);
                        } else {
                            noApphSocios.append(";").append(reservation.fk_numSocio);
                        }
                    }
                    if (!reservation.numeroTelemovel.equals("")) {
                        if (contacts == null) {
                            contacts = new StringBuilder();
                            contacts.append(reservation.numeroTelemovel);
                        } else {
                            contacts.append(";").append(reservation.numeroTelemovel);
                        }
                    } else {
                        if (noContacts == null) {
                            noContacts = new StringBuilder();
                            noContacts.append(reservation.fk_numSocio);
                        } else {
                            noContacts.append(";").append(reservation.fk_numSocio);
                        }
                    }
                    if (!reservation.email.equals("")) {
                        if (emails == null) {
                            emails = new StringBuilder();
                            emails.append(reservation.email);
                        } else {
                            emails.append(";").append(reservation.email);
                        }
                    } else {
                        if (noEmails == null) {
                            noEmails = new StringBuilder();
                            noEmails.append(reservation.fk_numSocio);
                        } else {
                            noEmails.append(";").append(reservation.fk_numSocio);
                        }
                    }
                }
            }
            // When no marked row has the chosen channel, its builder is still null and toString
            // throws. The catch then shows the nothing-to-send message and stops.
            String param = "";
            try {
                if (type == 1) {
                    param = contacts.toString();
                } else if (type == 2) {
                    param = emails.toString();
                } else if (type == 3) {
                    param = "[" + apphSocios.toString() + "]";
                }
            } catch (Exception e) {
                showAlertDialogMessage("", getString(R.string.virtualGymgymreservationsblockdetails_16));
                return;
            }
            if ((noContacts != null && type == 1) || (noEmails != null && type == 2) || (noApphSocios != null && type == 3)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                if (type == 1) {
                    builder.setTitle(R.string.virtualGymgymreservationsblockdetails_17);
                    builder.setMessage(String.format(getString(R.string.virtualGymgymreservationsblockdetails_18), noContacts));
                } else if (type == 2) {
                    builder.setTitle(R.string.virtualGymgymreservationsblockdetails_19);
                    builder.setMessage(String.format(getString(R.string.virtualGymgymreservationsblockdetails_20), noEmails));
                } else if (type == 3) {
                    builder.setTitle(R.string.virtualGymgymreservationsblockdetails_21);
                    builder.setMessage(String.format(getString(R.string.virtualGymgymreservationsblockdetails_22), noApphSocios));
                }

                builder.setCancelable(false);
                // The parameter is copied to a final local so the dialog's button can send it
                // later.
                String finalParam = param;
                builder.setPositiveButton(R.string.virtualGymgymreservationsblockdetails_23,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                sendNotificationByType(type, finalParam);
                            }
                        });
                builder.setNegativeButton(R.string.virtualGymgymreservationsblockdetails_24,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else
                sendNotificationByType(type, param);
        }

    }

    /**
     * Hands the joined list to the chosen channel. For SMS it checks the phone permission. If not
     * granted and no rationale is due, it requests the permission with code 1; if a rationale is
     * due, it shows the explanation; if granted, it opens an sms: link with an empty body. E-mail
     * opens a chooser on a mailto: link.
     */
    private void sendNotificationByType(int type, String param) {
        if (type == 1) // SMS
        {
            try {


                int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
                    } else {
                        new AlertDialog.Builder(this)
                                .setMessage(getString(R.string.VirtualGymAddImages_2))
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    }
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.putExtra("sms_body", "");
                    intent.setData(Uri.parse("sms:" + param));
                    startActivity(intent);
                }
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.virtualGymgymreservationsblockdetails_25, Toast.LENGTH_LONG).show();
            }
        } else if (type == 2) // EMAIL
        {
            try {
                startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO) //
                        .setData(Uri.fromParts("mailto", param, null)), getString(R.string.virtualGymgymreservationsblockdetails_26)));
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.virtualGymgymreservationsblockdetails_27, Toast.LENGTH_LONG).show();
            }
        } else if (type == 3) // App Notification
        {
            // The app channel stores the request type and the bracketed id list in preferences
            // with commit, so they are written before the notification screen opens for a result.
            SharedPreferences prefs = this.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            prefs.edit().putString("TypeOfRequest", "CLIENT").commit();
            prefs.edit().putString("arrayOfClientOrEmployee", param).commit();
            Intent i = new Intent(getApplicationContext(), VirtualGymNotificationSendNew.class);
            startActivityForResult(i, ConstantsNew.SEND_NOTIFICATION_REQUEST_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A NOTIFICATION_REQUEST answered with 9001 closes the dialog held by
        // NotificationsUtilites.
        if (requestCode == ConstantsNew.NOTIFICATION_REQUEST && resultCode == 9001) {
            NotificationsUtilites.dismissDialog();
        }
        // Any returning screen marks the block for reload by the caller and clears the selection,
        // even when nothing was added.
        activityResult = ConstantsNew.OPEN_BLOCK_DETAILS_RELOAD;
        changebuttonSelectAll(false);
        checkBoxSelectAll.setChecked(false);
        // An added reservation reloads the block with fromWaitList false. Result 2002 reloads with
        // fromWaitList true, so the wait list is picked if the pre-reservation tab is dropped.
        if (requestCode == ConstantsNew.ADD_RESERVATION && resultCode == ConstantsNew.ADD_RESERVATION_RELOAD) {
            fromWaitList = false;
            getRoomBlockDetails();
        } else if (requestCode == ConstantsNew.ADD_RESERVATION && resultCode == 2002) {
            fromWaitList = true;
            getRoomBlockDetails();
        }
    }

    /**
     * Which request to replay after a token renewal; itemToReload and durationToReload hold its
     * arguments. null means nothing is waiting.
     */
    private Integer requestToReload = null;

    /**
     * Client-menu callbacks this screen does not act on are left empty.
     */
    @Override
    public void genericOperation(ManagerUtilities.SpinnerItem spinnerItem, int dialogType) {

    }

    /**
     * Returns this activity; onCreate uses it to build the progress dialog.
     */
    @Override
    public Activity getActivity() {
        return VirtualGymGymReservationsBlockDetails.this;
    }

    // a tap on a tab shows that tab's list
    @Override
    public void action(int position) {
        // The position indexes tabsTags, which is built in the same order as the tabs. setAdapter
        // drops every selection, and checkIfCanCheck then hides the bulk icons for the new tab.
        selectedTab = tabsTags.get(position);
        setAdapter();
        checkIfCanCheck();
    }

    @Override
    public void onSelectedAreaAndProf(ManagerUtilities.SpinnerItem areaSelected, ManagerUtilities.Funcionario funcionario) {

    }

    @Override
    public void onSelectedArea(ManagerUtilities.SpinnerItem areaSelected) {

    }

    private Reservation itemToReload = null;
    private Integer durationToReload = null;

    @Override
    public void onSelectedProf(ManagerUtilities.Funcionario funcionario) {

    }
}
