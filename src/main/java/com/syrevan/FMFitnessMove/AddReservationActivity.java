/*
 * Builds and submits a booking form for a club member or a named guest, in one of three shapes
 * chosen by the "type" extra: a group class, a generic reservation with start-time and duration
 * spinners, or a task suggestion with a picked duration and time. onCreate copies the intent
 * extras into fields, binds views through importarAssets, and then runs the matching setUp method,
 * which shows or hides rows and installs the save button's click listener. Member search runs
 * through AutoCompleteSetup, which reports the pick through itemChoosed; that stores
 * numSocioPrincipal and swaps the search box for a read-only label, and clearSocioPrincipal undoes
 * the swap. A global layout listener infers the soft keyboard from the visible window height and
 * switches between the search panel and the main form. Each add method posts JSON through
 * RestClient and, on a success flag of 1, sets a result code and finishes; otherwise an alert is
 * shown that may finish the screen with a reload result.
 */
package com.syrevan.FMFitnessMove;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.FMFitnessMove.library.AutoCompleteSetup;
import com.syrevan.FMFitnessMove.library.Constants;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.CustomAutoCompleteAdapter;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.ProgressBuilder;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.ConstantsNew;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the autocomplete callback interface so the AutoCompleteSetup built in each setUp
 * method can hand the chosen member back through itemChoosed.
 */
public class AddReservationActivity extends CustomAppCompatActivity implements CustomAutoCompleteAdapter.AutoCompleteInterface {

    /**
     * Acts as the save button; the toolbar save item reaches it through performClick, so whichever
     * listener the active setUp method installs holds the whole submit logic for that form type.
     */
    TextView buttonAddReservation;
    LinearLayout linearLayoutSave, linearLayoutCount, linearLayoutCount2;
    /**
     * Repetition count for multiple reservations, sent as text under inputRepetitions; when
     * multipleReservation is set and this is empty, the submit listeners show a warning instead of
     * posting.
     */
    EditText editTextCount;

    LinearLayout linearLayoutObs;
    LinearLayout linearLayoutSocio, linearLayoutNumSocio, linearLayoutDuration2;
    RelativeLayout relativeLayoutSearch;
    LinearLayout linearLayoutResponsavel;
    TextView textViewResponsavel, textViewData, textViewInicio, textViewFim, textViewSocio;
    /**
     * imageViewRemoveNumSocio and imageViewEditGoToNumSocio swap visibility as a member is chosen
     * or cleared, while the filter and search-type icons only show while no member is chosen.
     */
    ImageView imageViewFilter, imageViewEditGoToNumSocio, imageViewRemoveNumSocio, imageViewChangeSearchType;

    EditText editTextNumSocio, editTextObs;
    /**
     * Read-only label that replaces the search field once a member is chosen; it shows the member
     * number and a shortened name built in setNumSocio.
     */
    TextView editTextNumSocio2;
    Button buttonEditTextObs;
    EditText editTextSocio;

    View viewSeparator;

    /**
     * Opened on the "com.ovg_manager" preferences file, which also supplies numFuncionario,
     * ginasioActual and the access token read before every request.
     */
    private SharedPreferences prefs;

    // setup of autocorrection and auxiliar
    AutoCompleteSetup autoCompleteSetup;
    /**
     * The suggestion list and its container are positioned by the layout listener in onResume,
     * which pads the container so the list starts just under the search field.
     */
    ListView listViewAutoCorrect;
    LinearLayout linearLayoutAutoCorrect;
    ProgressBar progressBarAddMoreItems;
    TextView textViewNoClientFound;

    /**
     * Member picked from the autocomplete list; null means none, which blocks submission for
     * non-guest group and generic bookings and makes addSugestion return without posting.
     */
    private CustomAutoCompleteAdapter.AutoCompleteItem numSocioPrincipal;
    boolean clientCleared = false;

    LinearLayout linearLayoutMain;
    RelativeLayout relativeLayoutMain;
    /**
     * Starts true so the first menu build hides the save item; the first layout pass that finds no
     * keyboard flips it to false, which differs from the old value and rebuilds the menu with save
     * visible.
     */
    boolean keyboardOpen = true;
    /**
     * Keeps onResume from registering a second layout listener every time the activity comes back
     * to the foreground.
     */
    private boolean globalLayoutListenerAdded = false;

    //auxiliar dates
    private SimpleDateFormat dateFormatDataBase, dateFormatDateDataBase, dateFormatDateDisplay, dateFormatDateDisplayHour, simpleDateFormatDataBaseDate, simpleDateFormatDataBaseHour;

    // auxiliar lists
    ArrayList<String> listStartDates;

    // Progress bar builder
    ProgressBuilder progressDialog;
    /**
     * Set true by the form's click handlers; back and home then ask for confirmation through
     * exitDialog instead of closing at once.
     */
    boolean changed = false;

    //// auxiliar variables - Information from the parent activity
    String professor, data, inicio, fim, dia, fk_idFuncionariosAtividadesGrupo, dataInicio, tabhost;
    /**
     * The int and boolean extras keep their default of 0 or false when the intent omits them;
     * missing string extras are set to "" by onCreate only when an extras bundle exists.
     */
    int fk_idGinasio, idTiposReserva, fk_idTipoTarefa;
    /**
     * waitList hides the observation row and routes group and generic bookings to waiting-list
     * endpoints; guest replaces member search with a free-text guest name.
     */
    boolean waitList, guest;

    // multiple reservation
    boolean multipleReservation;
    /**
     * Used only as the hint text of the count field.
     */
    int multipleReservationMax;

    //// auxiliar variables - choosen by the user
    String choosenDataInicio;
    /**
     * Duration and option id move together: both are read at the same spinner position from
     * index-aligned static lists on VirtualGymGymReservationsFragment.
     */
    int choosenDuration, choosenidOpcoesReserva;

    //// auxiliar variables - sugestions
    Calendar calendarI, calendarF;
    /**
     * calendarI is the suggestion start and calendarF the start plus choosenSugestionsDuration
     * minutes, both recomputed by updateSugestionsLayout; tiposHorario comes from the extras and
     * is forwarded unchanged in the suggestion request.
     */
    String tiposHorario;
    /**
     * Suggestion length in minutes, taken from the descInt of the chosen duration filter; it is
     * added to calendarI and also shown with a " min" suffix.
     */
    int choosenSugestionsDuration;

    /**
     * Must run after setContentView and before any setUp method, since it binds every view field,
     * builds the shared date formatters and installs the listeners common to all three form types.
     */
    public void importarAssets() {

        linearLayoutSave = (LinearLayout) findViewById(R.id.linearLayoutSave);
        viewSeparator = (View) findViewById(R.id.viewSeparator);

        linearLayoutMain = (LinearLayout) findViewById(R.id.linearLayoutMain);
        linearLayoutNumSocio = (LinearLayout) findViewById(R.id.linearLayoutNumSocio);
        relativeLayoutSearch = (RelativeLayout) findViewById(R.id.relativeLayoutSearch);
        linearLayoutResponsavel = (LinearLayout) findViewById(R.id.linearLayoutResponsavel);
        linearLayoutDuration2 = (LinearLayout) findViewById(R.id.linearLayoutDuration2);
        imageViewFilter = (ImageView) findViewById(R.id.imageViewFilter);
        imageViewEditGoToNumSocio = (ImageView) findViewById(R.id.imageViewEditGoToNumSocio);

        relativeLayoutMain = (RelativeLayout) findViewById(R.id.relativeLayoutMain);

        imageViewChangeSearchType = (ImageView) findViewById(R.id.imageViewChangeSearchType);

        editTextNumSocio2 = (TextView) findViewById(R.id.editTextNumSocio2);

        imageViewRemoveNumSocio = (ImageView) findViewById(R.id.imageViewRemoveNumSocio);

        textViewResponsavel = (TextView) findViewById(R.id.textViewResponsavel);
        textViewData = (TextView) findViewById(R.id.textViewData);
        textViewInicio = (TextView) findViewById(R.id.textViewInicio);
        textViewFim = (TextView) findViewById(R.id.textViewFim);
        textViewSocio = (TextView) findViewById(R.id.textViewSocio);

        linearLayoutSocio = (LinearLayout) findViewById(R.id.linearLayoutSocio);
        linearLayoutObs = (LinearLayout) findViewById(R.id.linearLayoutObs);


        editTextNumSocio = (EditText) findViewById(R.id.editTextNumSocio);
        editTextObs = (EditText) findViewById(R.id.editTextObs);
        buttonEditTextObs = (Button) findViewById(R.id.buttonEditTextObs);
        editTextSocio = (EditText) findViewById(R.id.editTextSocio);
        buttonAddReservation = (TextView) findViewById(R.id.buttonAddReservation);

        LayoutUtilities.setLeftDrawable(this, buttonAddReservation, R.drawable.guardar_18, LayoutUtilities.dp2px(this, 12));


        listViewAutoCorrect = (ListView) findViewById(R.id.listViewAutoCorrect);
        linearLayoutAutoCorrect = (LinearLayout) findViewById(R.id.linearLayoutAutoCorrect);
        progressBarAddMoreItems = (ProgressBar) findViewById(R.id.progressBarAddMoreItems);
        textViewNoClientFound = (TextView) findViewById(R.id.textViewNoClientFound);

        // dateFormatDataBase is the parser for dataInicio and the formatter for computed end
        // times, so an incoming dataInicio has to include seconds in the yyyy-MM-dd HH:mm:ss
        // layout or parsing fails.
        dateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LayoutUtilities.getLocale());
        dateFormatDateDataBase = new SimpleDateFormat("yyyy-MM-dd", LayoutUtilities.getLocale());
        dateFormatDateDisplay = new SimpleDateFormat("dd-MM-yyyy", LayoutUtilities.getLocale());
        dateFormatDateDisplayHour = new SimpleDateFormat("HH:mm", LayoutUtilities.getLocale());
        simpleDateFormatDataBaseDate = new SimpleDateFormat("yyyy-MM-dd", LayoutUtilities.getLocale());
        simpleDateFormatDataBaseHour = new SimpleDateFormat("HH:mm:ss", LayoutUtilities.getLocale());

        editTextCount = findViewById(R.id.editTextCount);
        linearLayoutCount = findViewById(R.id.linearLayoutCount);
        linearLayoutCount2 = findViewById(R.id.linearLayoutCount2);

        // Removing the chosen member counts as a change, so leaving afterwards asks for
        // confirmation.
        imageViewRemoveNumSocio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changed = true;
                clearSocioPrincipal();
            }
        });

        // Edits the observation in a full-screen dialog that holds its own EditText seeded from
        // the form field; the form field is written only by the confirm action, so closing or
        // cancelling the dialog keeps the old text.
        buttonEditTextObs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changed = true;
                final Dialog dialog = new Dialog(AddReservationActivity.this, R.style.full_screen_dialog_2);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.edit_observation);
                // Resizing the window for the keyboard is what lets the layout listener below
                // measure a smaller visible frame.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                TextView textViewConfirm = (TextView) dialog.findViewById(R.id.textViewConfirm);
                TextView textViewClear = (TextView) dialog.findViewById(R.id.textViewClear);
                // This local EditText shadows the activity field of the same name; the form field
                // is reached through AddReservationActivity.this.editTextObs.
                final EditText editTextObs = (EditText) dialog.findViewById(R.id.editTextObs);
                final TextView textViewClose = (TextView) dialog.findViewById(R.id.textViewClose);

                // Shows the close label only while the keyboard is judged open, by the same 15
                // percent test as the main listener: a root height of 2000 and r.bottom of 1200
                // give 800, above 300, so close becomes visible.
                editTextObs.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (editTextObs.hasFocus()) {
                            Rect r = new Rect();
                            relativeLayoutMain.getWindowVisibleDisplayFrame(r);

                            int screenHeight = relativeLayoutMain.getRootView().getHeight();

                            // r.bottom is the position above soft keypad or device button.
                            int keypadHeight = screenHeight - r.bottom;

                            if (keypadHeight > screenHeight * 0.15) {
                                // keyboard is opened
                                textViewClose.setVisibility(View.VISIBLE);
                            } else {
                                // keyboard is closed
                                textViewClose.setVisibility(View.GONE);
                            }
                        }
                    }
                });

                // Seeding the dialog before adding the text watcher means this initial text does
                // not install the confirm listener.
                editTextObs.setText(AddReservationActivity.this.editTextObs.getText().toString());

                editTextObs.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // The clear label turns grey when the text is empty and white otherwise,
                        // recomputed on each edit.
                        if (editTextObs.getText().toString().length() == 0) {
                            textViewClear.setTextColor(Color.parseColor("#b4b4b4"));
                        } else {
                            textViewClear.setTextColor(Color.parseColor("#ffffff"));
                        }
                        textViewConfirm.setTextColor(Color.parseColor("#ffffff"));
                        // Confirm is wired here on the first edit and rewired on each later one;
                        // before any edit the confirm label has no click listener.
                        textViewConfirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                changed = true;
                                AddReservationActivity.this.editTextObs.setText(editTextObs.getText().toString());
                                // dismiss() releases the dialog; every click on the
                                // observation button builds a new one.
                                dialog.dismiss();
                            }
                        });
                    }
                });

                // Sets the initial clear-label colour to match the seeded text, since the watcher
                // only runs on later edits.
                if (editTextObs.getText().toString().length() == 0) {
                    textViewClear.setTextColor(Color.parseColor("#b4b4b4"));
                } else {
                    textViewClear.setTextColor(Color.parseColor("#ffffff"));
                }


                // Clearing empties only the dialog text; the resulting text change wires confirm,
                // which then writes the empty string into the form field.
                textViewClear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        changed = true;
                        editTextObs.setText("");
                    }
                });

                // Close dismisses without copying, so any edit in the dialog is dropped.
                textViewClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        changed = true;
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });


        // Tapping the member row with no member chosen focuses the search field and asks for the
        // keyboard; the layout listener then sees the focused field and the keyboard and switches
        // to the search panel.
        linearLayoutNumSocio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changed = true;
                if (numSocioPrincipal == null) {
                    editTextNumSocio.requestFocus();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editTextNumSocio, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

    }

    /**
     * Hides the keyboard attached to the member search field's window, calling hide with two
     * different flags in turn; an exception from either call is held and printed after the try so
     * it never reaches the caller.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        Exception ex = null;
        try {
            imm.hideSoftInputFromWindow(editTextNumSocio.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            imm.hideSoftInputFromWindow(editTextNumSocio.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            ex = e;
        }
        if (ex != null) {
            ex.printStackTrace();
        }
    }

    /**
     * Reverses setNumSocio: forgets the member, empties the search field and puts it back on
     * screen, restores the search-type, filter and go-to icons, hides the remove icon and resets
     * the label to the add-member text.
     */
    private void clearSocioPrincipal() {
        numSocioPrincipal = null;
        editTextNumSocio.setText("");
        editTextNumSocio2.setText(R.string.adicionar_s_cio);
        editTextNumSocio.setVisibility(View.VISIBLE);
        imageViewChangeSearchType.setVisibility(View.VISIBLE);
        imageViewFilter.setVisibility(View.VISIBLE);
        imageViewRemoveNumSocio.setVisibility(View.GONE);
        imageViewEditGoToNumSocio.setVisibility(View.VISIBLE);
    }

    /**
     * Order matters here: the layout must be set before importarAssets binds views, and the extras
     * must be read before the setUp method, which reads fields such as guest, waitList,
     * listStartDates and dataInicio.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_reservation);
        LayoutUtilities.correctRotation(this);
        // Progress bar builder
        progressDialog = new ProgressBuilder(AddReservationActivity.this, getString(R.string.VirtualGymTaskEditorActivity_21));

        // Kept in a field for the generic and suggestion requests; addReservation reads the same
        // file again into a local.
        prefs = getSharedPreferences(
                "com.ovg_manager", Context.MODE_PRIVATE);
        importarAssets();

        // get bundle
        String titulo = "", type = "";

        // Without an extras bundle every field keeps its default and type stays "", so the check
        // below closes the screen.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("getSupportActionBarName")) {
                titulo = extras.getString("getSupportActionBarName");
            }
            if (extras.containsKey("type")) {
                type = extras.getString("type");
            }
            if (extras.containsKey("tabhost")) {
                tabhost = extras.getString("tabhost");
            } else {
                tabhost = "";
            }
            if (extras.containsKey("dia")) {
                dia = extras.getString("dia");
            } else {
                dia = "";
            }
            if (extras.containsKey("fk_idFuncionariosAtividadesGrupo")) {
                fk_idFuncionariosAtividadesGrupo = extras.getString("fk_idFuncionariosAtividadesGrupo");
            } else {
                fk_idFuncionariosAtividadesGrupo = "";
            }
            if (extras.containsKey("guest")) {
                guest = extras.getBoolean("guest");
            }
            if (extras.containsKey("waitList")) {
                waitList = extras.getBoolean("waitList");
            }
            // setup of data
            if (extras.containsKey("professor")) {
                professor = extras.getString("professor");
            } else {
                professor = "";
            }

            if (extras.containsKey("data")) {
                data = extras.getString("data");
            } else {
                data = "";
            }
            if (extras.containsKey("inicio")) {
                inicio = extras.getString("inicio");
            } else {
                inicio = "";
            }
            if (extras.containsKey("fim")) {
                fim = extras.getString("fim");
            } else {
                fim = "";
            }
            if (extras.containsKey("dataInicio")) {
                dataInicio = extras.getString("dataInicio");
            } else {
                dataInicio = "";
            }
            if (extras.containsKey("fk_idGinasio")) {
                fk_idGinasio = extras.getInt("fk_idGinasio");
            }
            if (extras.containsKey("idTiposReserva")) {
                idTiposReserva = extras.getInt("idTiposReserva");
            }
            if (extras.containsKey("listStartDates")) {
                // Unchecked cast: the extra has to be an ArrayList of strings, each one a start
                // time offered by the generic-reservation spinner.
                listStartDates = (ArrayList<String>) extras.get("listStartDates");
            }
            if (extras.containsKey("multipleReservation")) {
                multipleReservation = extras.getBoolean("multipleReservation");
            }
            if (extras.containsKey("multipleReservationMax")) {
                multipleReservationMax = extras.getInt("multipleReservationMax");
            }
            // data for the sugestions
            if (extras.containsKey("fk_idTipoTarefa")) {
                fk_idTipoTarefa = extras.getInt("fk_idTipoTarefa");
            }
            if (extras.containsKey("tiposHorario")) {
                tiposHorario = extras.getString("tiposHorario");
            } else {
                tiposHorario = "";
            }
        }
        // A missing type finishes before the action bar is touched; a non-empty type other than
        // the three below still gets the action bar but no form-specific save listener.
        if (type.equals("")) {
            finish();
            return;
        }

        if (type.equals("GROUPCLASSES")) {
            setUpToAddGroupClass();
        } else if (type.equals("GENERICRESERVES")) {
            // Any exception while building the generic form is reported, and the screen closes
            // after Ok.
            try {
                setUpToGenericReserves();
            }catch (Exception e){
                e.printStackTrace();
                // Passing true makes Ok on this alert set a reload result and finish the screen.
                showAlertDialogMessage(getString(R.string.add_reservation_menu_title), getString(R.string.no_comunication_message), true);
            }
        } else if (type.equals("SUGESTIONS")) {
            setUpSugestions();
        }

        // The home button handled in onOptionsItemSelected depends on this up arrow being enabled.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(titulo);
    }

    @Override
    public void onResume() {
        // Registers the keyboard listener once; heightDiff is the root view height minus the
        // bottom of the visible frame, and more than 15 percent of the root height counts as an
        // open keyboard.
        super.onResume();
        if (globalLayoutListenerAdded) {
            return;
        }
        globalLayoutListenerAdded = true;
        relativeLayoutMain.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Remembering the previous state lets the end of the listener rebuild the menu
                // only when the keyboard state actually flips.
                boolean wasOpen = keyboardOpen;
                //r will be populated with the coordinates of your view that area still visible.
                Rect r = new Rect();
                relativeLayoutMain.getWindowVisibleDisplayFrame(r);

                int heightDiff;
                // Example: a root height of 1920 and a visible bottom of 1100 give 820, which
                // exceeds 288, so the keyboard is treated as open.
                heightDiff = relativeLayoutMain.getRootView().getHeight() - r.bottom;

                final int[] location = new int[2];
                int screenPos = 0;
                relativeLayoutMain.getLocationOnScreen(location);

                screenPos = location[1];

                final int[] locationSearchPanel = new int[2];
                int screenPosSearchPanel = 0;
                editTextNumSocio.getLocationInWindow(locationSearchPanel);

                screenPosSearchPanel = locationSearchPanel[1];
                // With the search field focused, an open keyboard shows only the search panel, and
                // a closed one restores the form and discards the unfinished query.
                if (editTextNumSocio.hasFocus() == true) {
                    if (heightDiff > relativeLayoutMain.getRootView().getHeight() * 0.15) {
                        // if more than 15% of the screen, its probably a keyboard...
                        keyboardOpen = true;
                        linearLayoutMain.setVisibility(View.GONE);
                        linearLayoutSave.setVisibility(View.GONE);
                        viewSeparator.setVisibility(View.GONE);
                        relativeLayoutSearch.setVisibility(View.VISIBLE);
                        linearLayoutSave.setVisibility(View.GONE);
                    } else {
                        keyboardOpen = false;
                        linearLayoutMain.setVisibility(View.VISIBLE);
                        linearLayoutSave.setVisibility(View.VISIBLE);
                        viewSeparator.setVisibility(View.VISIBLE);
                        relativeLayoutSearch.setVisibility(View.GONE);
                        editTextNumSocio.setText("");
                        linearLayoutAutoCorrect.setVisibility(View.GONE);
                        linearLayoutSave.setVisibility(View.VISIBLE);

                    }
                    // The search field's vertical offset relative to relativeLayoutMain plus 40 dp
                    // becomes the top padding, so the suggestion list starts just under the field.
                    linearLayoutAutoCorrect.setPadding(0, (screenPosSearchPanel - screenPos) + LayoutUtilities.dp2px(AddReservationActivity.this, 40), 0, 0);
                } else {
                    // Without focus on the search field only the save bar follows the keyboard;
                    // the form stays visible and the search panel and suggestions are hidden.
                    if (heightDiff > relativeLayoutMain.getRootView().getHeight() * 0.15) {
                        linearLayoutSave.setVisibility(View.GONE);
                        keyboardOpen = true;
                    } else {
                        linearLayoutSave.setVisibility(View.VISIBLE);
                        keyboardOpen = false;
                    }

                    linearLayoutMain.setVisibility(View.VISIBLE);
                    viewSeparator.setVisibility(View.VISIBLE);
                    relativeLayoutSearch.setVisibility(View.GONE);
                    // Clearing the search text here also drops any query typed before focus moved
                    // elsewhere.
                    editTextNumSocio.setText("");
                    linearLayoutAutoCorrect.setVisibility(View.GONE);
                }
                // Rebuilds the menu so the save item follows keyboardOpen; only on a change, as the rebuilt menu
                // lays the window out again and calls this listener anew.
                if (wasOpen != keyboardOpen)
                    invalidateOptionsMenu();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.edit_task_menu, menu);
        // Hides the save item while the keyboard is judged open, matching the hidden save bar.
        menu.findItem(R.id.save).setVisible(!keyboardOpen);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Asks before leaving: the negative button finishes without saving, the neutral button only
     * closes the dialog.
     */
    public void exitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AddReservationActivity.this);
        builder.setTitle(R.string.leave_without_save);
        builder.setMessage(R.string.leave_without_save_message);
        builder.setNegativeButton(R.string.exitdialog_1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The boxed id is unboxed for each int comparison below.
        Integer id = item.getItemId();
        if (id == android.R.id.home) {
            // With the keyboard open, home only hides the keyboard; otherwise it closes at once or
            // asks first, depending on changed.
            if (keyboardOpen == false) {
                if (changed) {
                    exitDialog();
                } else {
                    finish();
                }
            } else {
                hideKeyboard();
            }
            return true;
        } else if (id == R.id.save) {
            // Runs the same submit listener as tapping the save button, then falls through to the
            // superclass result.
            buttonAddReservation.performClick();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Unlike home, back does not check the keyboard state and goes straight to the changed
        // test.
        if (changed) {
            exitDialog();
        } else {
            finish();
        }
    }

    /**
     * For multiple reservations shows the count rows, hides the guest-name row and hints the
     * maximum count, for example "Max: 5" when multipleReservationMax is 5.
     */
    private void checkIfMultipleReservation() {
        if (multipleReservation) {
            linearLayoutCount.setVisibility(View.VISIBLE);
            linearLayoutCount2.setVisibility(View.VISIBLE);
            linearLayoutSocio.setVisibility(View.GONE);
            editTextCount.setHint("Max: " + multipleReservationMax);
        }
    }

    /**
     * Fills the class header from the extras, shows either the guest-name row or the member
     * search, and installs a save listener that validates the input and calls addReservation.
     */
    public void setUpToAddGroupClass() {
        // Presents all fields

        textViewResponsavel.setText(professor.split(" - ")[0]);
        // The responsible's text keeps only the part of professor before the first " - "; "A - B"
        // becomes "A", and a value without that separator is shown whole.
        textViewData.setText(data);
        textViewInicio.setText(inicio);
        textViewFim.setText(String.format(getString(R.string.as_label), fim));
        textViewSocio.setText(R.string.VirtualGymDetailsGroupClasses_ClassesSector_16);

        // Guests type a name instead of searching, so no AutoCompleteSetup is built and
        // autoCompleteSetup stays null, which setTextSearchMode checks for.
        if (guest) {
            linearLayoutNumSocio.setVisibility(View.GONE);
            linearLayoutSocio.setVisibility(View.VISIBLE);
        } else {
            // Get all remaining fields
            linearLayoutNumSocio.setVisibility(View.VISIBLE);
            linearLayoutSocio.setVisibility(View.GONE);


            // setup of auto complete
            autoCompleteSetup = new AutoCompleteSetup(this, editTextNumSocio, listViewAutoCorrect, linearLayoutAutoCorrect, progressBarAddMoreItems, textViewNoClientFound, this);
            autoCompleteSetup.waitForResponse = false;
            ArrayList<ImageView> arrayList = new ArrayList<ImageView>();
            arrayList.add(imageViewFilter);
            autoCompleteSetup.setUpFilter(arrayList, this);
            setChangeMode();

        }
        // The wait list hides observations with INVISIBLE, keeping their space; otherwise the
        // member row visibility is applied again from guest.
        if (waitList) {
            linearLayoutObs.setVisibility(View.INVISIBLE);
        } else {
            linearLayoutNumSocio.setVisibility(guest ? View.GONE : View.VISIBLE);
        }

        buttonAddReservation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changed = true;
                try {
                    // Empty fields become null so the add methods leave the observation and
                    // guest-name keys out of the request.
                    String obs = null;
                    if (editTextObs.getText().length() != 0) {
                        obs = editTextObs.getText().toString();
                    }
                    String nomeSocioConvidado = null;
                    if (editTextSocio.getText().length() != 0) {
                        nomeSocioConvidado = editTextSocio.getText().toString();
                    }
                    // Submission needs a chosen member or guest mode, and in multiple mode also a
                    // count; guests post the fixed member number "1000000" with the typed name,
                    // members post their own number with no guest name.
                    if (numSocioPrincipal != null || guest) {
                        if (editTextCount.getText().toString().isEmpty() && multipleReservation) {
                            // warning dialog
                            new android.app.AlertDialog.Builder(view.getContext())
                                    .setTitle(getString(R.string.add_reservation_menu_title))
                                    .setMessage(getString(R.string.reservations_error_message_add_count))
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();

                        } else {
                            if (guest) {
                                addReservation("1000000", true, obs, nomeSocioConvidado);
                            } else {
                                addReservation(String.valueOf(numSocioPrincipal.numSocio), false, obs, null);
                            }
                        }
                    } else {
                        // warning dialog
                        new android.app.AlertDialog.Builder(view.getContext())
                                .setTitle(getString(R.string.add_reservation_menu_title))
                                .setMessage(getString(R.string.reservations_club_member_error_message))
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                } catch (JSONException e) {
                    // A JSON error while building the request is only printed; no alert is shown
                    // for it.
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        checkIfMultipleReservation();
    }

    /**
     * Builds one list dialog and reuses it on each tap of the search-type icon; item 0 is name or
     * number, 1 is phone and 2 is email, and the index goes straight to setTextSearchMode.
     */
    private void setChangeMode() {

        final String[] array = {
                getString(R.string.search_label_n_or_name),
                getString(R.string.search_label_phone),
                getString(R.string.search_label_email)
        };

        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(AddReservationActivity.this);
        builder.setItems(array, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                setTextSearchMode(which);
            }
        });
        imageViewChangeSearchType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changed = true;
                builder.create().show();
            }
        });
    }

    /**
     * Stores the chosen index as the autocomplete mode, empties the current query and switches the
     * hint; any index other than 1 or 2 falls back to the name-or-number hint.
     */
    private void setTextSearchMode(int modeSelected) {
        if (autoCompleteSetup == null) {
            return;
        }
        autoCompleteSetup.mode = modeSelected;
        editTextNumSocio.setText("");
        if (modeSelected == 1) {
            editTextNumSocio.setHint(R.string.search_label_phone);
        } else if (modeSelected == 2) {
            editTextNumSocio.setHint(R.string.search_label_email);
        } else {
            editTextNumSocio.setHint(R.string.search_label_n_or_name);
        }
    }


    /**
     * Builds the generic form only when start times exist; with a null or empty list it returns
     * before any listener is installed, so the save button does nothing.
     */
    public void setUpToGenericReserves() {
        if (listStartDates == null || listStartDates.size() == 0) {
            return;
        }
        // Hides specific fields
        linearLayoutResponsavel.setVisibility(View.GONE);
        textViewFim.setVisibility(View.GONE);
        // Setup of variables
        textViewData.setText(data);
        textViewInicio.setVisibility(View.GONE);


        if (guest) {
            linearLayoutNumSocio.setVisibility(View.GONE);
            linearLayoutSocio.setVisibility(View.VISIBLE);
        } else {
            // Get all remaining fields
            linearLayoutNumSocio.setVisibility(View.VISIBLE);
            linearLayoutSocio.setVisibility(View.GONE);

            // setup of auto complete
            autoCompleteSetup = new AutoCompleteSetup(this, editTextNumSocio, listViewAutoCorrect, linearLayoutAutoCorrect, progressBarAddMoreItems, textViewNoClientFound, this);
            autoCompleteSetup.waitForResponse = false;
            ArrayList<ImageView> arrayList = new ArrayList<ImageView>();
            arrayList.add(imageViewFilter);
            autoCompleteSetup.setUpFilter(arrayList, this);
            setChangeMode();
        }

        // setup of spinner of Start dates
        Spinner spin = (Spinner) findViewById(R.id.spinner);
        // The start-time spinner lists listStartDates as given, and the default is set below.
        spin.setVisibility(View.VISIBLE);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getApplicationContext(), R.layout.simple_spinner_item, listStartDates);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(adapter);
        // Defaults to the first start time so a value exists even before the spinner reports a
        // selection.
        choosenDataInicio = listStartDates.get(0);

        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                choosenDataInicio = listStartDates.get(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // setup of duration spinner
        final Spinner spinDurations = (Spinner) findViewById(R.id.spinner2);
        spinDurations.setVisibility(View.VISIBLE);
        // Labels come from opcoesDuracaoListStatic while values come from durationsListStatic and
        // idOpcoesReservaListStatic, so all three must share order and length; an empty list makes
        // get(0) throw, which onCreate catches and reports.
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this.getApplicationContext(), R.layout.simple_spinner_item, VirtualGymGymReservationsFragment.opcoesDuracaoListStatic);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinDurations.setAdapter(adapter2);
        choosenDuration = VirtualGymGymReservationsFragment.durationsListStatic.get(0);
        choosenidOpcoesReserva = VirtualGymGymReservationsFragment.idOpcoesReservaListStatic.get(0);

        spinDurations.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // One position indexes all three lists: position 2 picks the third label, the
                // third duration and the third option id.
                choosenDuration = VirtualGymGymReservationsFragment.durationsListStatic.get(pos);
                choosenidOpcoesReserva = VirtualGymGymReservationsFragment.idOpcoesReservaListStatic.get(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // Wait-list generic bookings hide observations and never send them.
        if (waitList) {
            linearLayoutObs.setVisibility(View.INVISIBLE);
        }
        if (guest) {
            linearLayoutNumSocio.setVisibility(View.GONE);
        } else {
            linearLayoutNumSocio.setVisibility(View.VISIBLE);
        }

        buttonAddReservation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changed = true;
                try {
                    String obs = null;
                    if (editTextObs.getText().length() != 0) {
                        obs = editTextObs.getText().toString();
                    }
                    String nomeSocioConvidado = null;
                    if (editTextSocio.getText().length() != 0) {
                        nomeSocioConvidado = editTextSocio.getText().toString();
                    }
                    if (numSocioPrincipal != null || guest) {
                        if (editTextCount.getText().toString().isEmpty() && multipleReservation) {
                            // warning dialog
                            new android.app.AlertDialog.Builder(view.getContext())
                                    .setTitle(getString(R.string.add_reservation_menu_title))
                                    .setMessage(getString(R.string.reservations_error_message_add_count))
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();

                        } else {
                            // The date sent is dataInicio reparsed with the full timestamp pattern
                            // and reformatted as yyyy-MM-dd, so "yyyy-MM-dd 10:30:00" keeps only
                            // its date part and the spinner's start time supplies the clock time.
                            if (waitList) {
                                addGenericReservationWaitList(numSocioPrincipal.numSocio,
                                        dateFormatDateDataBase.format(dateFormatDataBase.parse(dataInicio)),
                                        choosenDataInicio,
                                        choosenidOpcoesReserva,
                                        choosenDuration);
                            } else {
                                if (guest) {
                                    // Guests again post the fixed member number 1000000 together
                                    // with the typed guest name.
                                    addGenericReservation(1000000,
                                            dateFormatDateDataBase.format(dateFormatDataBase.parse(dataInicio)),
                                            choosenDataInicio,
                                            choosenidOpcoesReserva,
                                            choosenDuration,
                                            obs, nomeSocioConvidado);
                                } else {
                                    addGenericReservation(numSocioPrincipal.numSocio,
                                            dateFormatDateDataBase.format(dateFormatDataBase.parse(dataInicio)),
                                            choosenDataInicio,
                                            choosenidOpcoesReserva,
                                            choosenDuration,
                                            obs, null);
                                }
                            }
                        }
                    } else {
                        // warning dialog
                        new android.app.AlertDialog.Builder(view.getContext())
                                .setTitle(getString(R.string.add_reservation_menu_title))
                                .setMessage(getString(R.string.reservations_club_member_error_message))
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                } catch (ParseException e) {
                    // A dataInicio that does not match yyyy-MM-dd HH:mm:ss stops the submit here
                    // with only a printed trace.
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        checkIfMultipleReservation();
    }


    /**
     * Hides the responsible, second duration and guest rows and builds a duration picker, a time
     * picker and member search; the save button calls addSugestion, and updateSugestionsLayout
     * fills the labels from dataInicio on first call.
     */
    public void setUpSugestions() {
        // Hide all fields
        linearLayoutResponsavel.setVisibility(View.GONE);
        linearLayoutDuration2.setVisibility(View.GONE);
        findViewById(R.id.spinner2).setVisibility(View.GONE);

        linearLayoutSocio.setVisibility(View.GONE);

        // setup of spinner of durations
        final ArrayList<Integer> durationsValue = new ArrayList<Integer>();
        final ArrayList<String> durationsString = new ArrayList<String>();
        // durationsValue and durationsString are built in one pass, so a picked dialog index maps
        // to the matching minutes value.
        for (VirtualGymCheckPtAvailability.Filter filter : VirtualGymCheckPtAvailability.durations) {
            durationsValue.add(filter.descInt);
            durationsString.add(filter.descString);
        }

        RelativeLayout duration = (RelativeLayout) findViewById(R.id.relativeLayoutDuration);
        duration.setVisibility(View.VISIBLE);

        duration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changed = true;
                final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(AddReservationActivity.this);
                builder.setTitle(R.string.escolha_a_duracao).setItems(durationsString.toArray(new CharSequence[durationsString.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Recomputes the start, end and labels at once with the new duration.
                        choosenSugestionsDuration = durationsValue.get(which);
                        updateSugestionsLayout();
                    }
                });
                builder.create().show();
            }
        });

        RelativeLayout time = (RelativeLayout) findViewById(R.id.relativeLayoutTime);
        time.setVisibility(View.VISIBLE);

        time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changed = true;
                // Depends on calendarI being set, which the updateSugestionsLayout call at the end
                // of setUpSugestions does before any tap.
                showDateTimePicker();
            }
        });

        buttonAddReservation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changed = true;
                addSugestion();
            }
        });

        // setup of auto complete
        autoCompleteSetup = new AutoCompleteSetup(this, editTextNumSocio, listViewAutoCorrect, linearLayoutAutoCorrect, progressBarAddMoreItems, textViewNoClientFound, this);
        autoCompleteSetup.waitForResponse = false;
        ArrayList<ImageView> arrayList = new ArrayList<ImageView>();
        arrayList.add(imageViewFilter);
        autoCompleteSetup.setUpFilter(arrayList, this);
        setChangeMode();

        updateSugestionsLayout();
    }

    /**
     * Lets the user change only the clock time: year, month and day are fixed from calendarI, and
     * the picked hour and minute build a new start with seconds dropped.
     */
    public void showDateTimePicker() {
        View promptsView = View.inflate(AddReservationActivity.this, R.layout.time_picker, null);

        // create an alert dialog
        final android.app.AlertDialog dial = new android.app.AlertDialog.Builder(AddReservationActivity.this).create();
        // The start is formatted and then split on the space, dashes and colons to recover its
        // date and time numbers.
        String dateTime = dateFormatDataBase.format(calendarI.getTime());

        final int year = Integer.parseInt(dateTime.split(" ")[0].split("-")[0]);
        // The month taken from the formatted text is 1-based, so it is reduced by one when the
        // GregorianCalendar is built; "07" becomes month index 6, July.
        final int month = Integer.parseInt(dateTime.split(" ")[0].split("-")[1]);
        final int day = Integer.parseInt(dateTime.split(" ")[0].split("-")[2]);

        TimePicker timePicker = (TimePicker) promptsView.findViewById(R.id.time_picker);
        // setHour and setMinute exist only from API 23, so on older devices the picker opens
        // without the current start time preset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.setHour(Integer.parseInt(dateTime.split(" ")[1].split(":")[0]));
            timePicker.setMinute(Integer.parseInt(dateTime.split(" ")[1].split(":")[1]));
        }
        timePicker.setIs24HourView(true);

        promptsView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changed = true;
                TimePicker timePicker = (TimePicker) promptsView.findViewById(R.id.time_picker);
                // Reads the picker through the deprecated getters, which work on every API level
                // unlike getHour and getMinute.
                GregorianCalendar date =  new GregorianCalendar(year, month - 1, day, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                calendarI = date;
                updateSugestionsLayout();
                dial.dismiss();
            }
        });

        // show dialog
        dial.setView(promptsView);
        dial.show();
    }

    /**
     * On first call sets the duration to the first filter's minutes and the start to dataInicio,
     * then always derives the end as start plus duration and refreshes the duration, date and
     * time-range labels.
     */
    private void updateSugestionsLayout() {
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd 'de' MMMM 'de' yyyy", LayoutUtilities.getLocale());

        if (calendarI == null) {
            choosenSugestionsDuration = VirtualGymCheckPtAvailability.durations.get(0).descInt;
            try {
                calendarI = Calendar.getInstance();
                // A dataInicio that fails to parse is ignored, leaving calendarI at the current
                // time.
                calendarI.setTime(dateFormatDataBase.parse(dataInicio));
            } catch (ParseException e) {
            }
        }
        calendarF = Calendar.getInstance();
        calendarF.setTime(calendarI.getTime());
        // Example: a start of 09:30 with 45 minutes gives an end of 10:15, shown as "09:30 -
        // 10:15".
        calendarF.add(Calendar.MINUTE, choosenSugestionsDuration);

        ((TextView) findViewById(R.id.textViewDuration)).setText(String.valueOf(choosenSugestionsDuration) + " min");

        textViewData.setText(sdf.format(calendarI.getTime()));

        ((TextView) findViewById(R.id.textViewTime)).setText(dateFormatDateDisplayHour.format(calendarI.getTime()) + " - " + dateFormatDateDisplayHour.format(calendarF.getTime()));
    }

    /**
     * Posts a generic wait-list entry from member, date, start time and duration; start and end
     * are built exactly as in addGenericReservation, and a success flag of 1 returns result 2002
     * and finishes.
     */
    public void addGenericReservationWaitList(int fk_numSocio, String data, String horaInicioReserva, int fk_idOpcoesReserva, int duracao) {
        progressDialog.showProgressDialog();
        Calendar cF = null;
        // horaInicioReserva must be HH:mm, since ":00" is appended before parsing with the full
        // timestamp pattern; data_reserva is then sent without seconds while dataFimReserva
        // carries them.
        String inicio = data + " " + horaInicioReserva;
        cF = Calendar.getInstance();
        try {
            cF.setTime(dateFormatDataBase.parse(inicio + ":00"));
        } catch (ParseException e1) {
            return;
        }
        // Example: a start of "10:00" with a duration of 60 gives an end of 11:00:00 on the same
        // date.
        cF.add(Calendar.MINUTE, duracao);
        String fim = dateFormatDataBase.format(cF.getTime());
        JSONObject jsonObject = new JSONObject();
        JSONObject jsonObjectMultiple = new JSONObject();
        try {
            jsonObject.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));
            jsonObject.put("fk_numSocio", fk_numSocio);
            jsonObject.put("fk_idGinasio", fk_idGinasio);
            jsonObject.put("data_reserva", inicio);
            jsonObject.put("dataFimReserva", fim);
            jsonObject.put("fk_idTiposReserva", idTiposReserva);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity se = new StringEntity(jsonObject.toString(), "UTF-8");
        if (multipleReservation) {
            se = new StringEntity(jsonObjectMultiple.toString(), "UTF-8");
        }

        // The token is read from preferences into the static RestClient field before each request,
        // falling back to the literal "accessToken" when none is stored.
        RestClient.currentToken = getSharedPreferences(
                "com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiCalendarAndSchedule.php?method=addToGenericReservationWaitingList", se, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String result = "";
                try {
                    result = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject resObject = new JSONObject(result);

                    // The success flag is read as a string and parsed; a missing key or
                    // non-numeric value lands in the catch and shows the generic no-communication
                    // alert without reload.
                    int success = Integer.parseInt(resObject.getString("successAddToGenericReservationWaitingList"));
                    String title = resObject.getString("title");
                    String message = resObject.getString("message");
                    if (success == 1) {
                        Intent returnIntent = new Intent();
                        setResult(2002, returnIntent);
                        finish();
                    } else {
                        // A refusal shows the server's title and message, and Ok then finishes the
                        // screen with a reload result.
                        showAlertDialogMessage(title, message, true);
                        progressDialog.dismissProgressDialog();
                    }
                } catch (Exception e) {
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
                    progressDialog.dismissProgressDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
                progressDialog.dismissProgressDialog();
            }

        });

    }

    /**
     * Builds start and end from the date, start time and duration, adds the booking fields and
     * posts them either alone or wrapped for a multiple reservation; a success flag of 1 returns
     * ADD_RESERVATION_RELOAD and finishes.
     */
    public void addGenericReservation(final int fk_numSocio, final String data, String horaInicioReserva, int fk_idOpcoesReserva, int duracao, String obs, String nomeSocioConvidado) {

        // Multiple mode changes both the endpoint and the name of the success field read from the
        // response.
        String campoSuccess = multipleReservation ? "successAddMultipleReservations" : "successAddGenericReservation";
        String url = multipleReservation ? "apiImportInfo.php?method=addMultipleReservations" : "apiCalendarAndSchedule.php?method=addGenericReservation";
        progressDialog.showProgressDialog(false);

        Calendar cF = null;
        String inicio = data + " " + horaInicioReserva;
        cF = Calendar.getInstance();
        try {
            cF.setTime(dateFormatDataBase.parse(inicio + ":00"));
        } catch (ParseException e1) {
            return;
        }
        cF.add(Calendar.MINUTE, duracao);
        String fim = dateFormatDataBase.format(cF.getTime());
        JSONObject jsonObject = new JSONObject();
        JSONObject jsonObjectMultiple = new JSONObject();
        try {
            jsonObject.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));
            jsonObject.put("fk_numSocio", fk_numSocio);
            jsonObject.put("fk_idGinasio", fk_idGinasio);
            jsonObject.put("ignoreTimingValidation", 1);
            // tabhost "tag1" sends modoReserva 1 and "tag2" sends 2; any other tab omits the key.
            if (tabhost.equals("tag1")) {
                jsonObject.put("modoReserva", 1);
            } else if (tabhost.equals("tag2")) {
                jsonObject.put("modoReserva", 2);
            }
            jsonObject.put("data_reserva", inicio);
            jsonObject.put("dataFimReserva", fim);
            jsonObject.put("fk_idTiposReserva", idTiposReserva);
            jsonObject.put("fk_idOpcoesReserva", fk_idOpcoesReserva);
            if (obs != null) {
                jsonObject.put("observacoes", obs);
            }
            if (nomeSocioConvidado != null) {
                jsonObject.put("nomeSocioConvidado", nomeSocioConvidado);
            }
            // The multiple-reservation wrapper carries the count as text, inputType "2" and the
            // single booking object as inputValues.
            if (multipleReservation) {
                jsonObjectMultiple.put("inputRepetitions", editTextCount.getText().toString());
                jsonObjectMultiple.put("inputType", "2");
                jsonObjectMultiple.put("inputValues", jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The plain booking object is sent by default and swapped for the wrapper in multiple
        // mode.
        StringEntity se = new StringEntity(jsonObject.toString(), "UTF-8");
        if (multipleReservation) {
            se = new StringEntity(jsonObjectMultiple.toString(), "UTF-8");
        }

        RestClient.currentToken = getSharedPreferences(
                "com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        final String campoSucces = campoSuccess;
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, url, se, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String result = "";
                try {
                    result = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject resObject = new JSONObject(result);

                    // Reads the success field chosen above, so a response to the
                    // multiple-reservation endpoint is checked under
                    // successAddMultipleReservations.
                    int success = Integer.parseInt(resObject.getString(campoSucces));
                    String title = resObject.getString("title");
                    String message = resObject.getString("message");
                    if (success == 1) {
                        Intent returnIntent = new Intent();
                        setResult(ConstantsNew.ADD_RESERVATION_RELOAD, returnIntent);
                        finish();
                    } else {
                        showAlertDialogMessage(title, message, true);
                        progressDialog.dismissProgressDialog();
                    }
                } catch (Exception e) {
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
                    progressDialog.dismissProgressDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
                progressDialog.dismissProgressDialog();
            }

        });

    }

    /**
     * Dismisses any progress dialog still showing when the activity is destroyed; an exception
     * from that is swallowed so super.onDestroy always runs.
     */
    @Override
    protected void onDestroy() {
        try {
            if (progressDialog != null) {
                progressDialog.dismissProgressDialog();
            }
        }catch (Exception e){}

        super.onDestroy();
    }

    /**
     * Picks the group-class endpoint, success key and message key by case: wait list first, then
     * guest, then the member tab, where tabhost "tag1" pre-reserves and "tag2" reserves and any
     * other tab keeps an empty url; multiple mode then overrides the keys and url.
     */
    public void addReservation(final String fk_numSocio, final Boolean convidado, String obs, String nomeSocioConvidado) throws JSONException {

        progressDialog.showProgressDialog(false);
        // setup of request
        String url = "";
        String campoSuccess = "successAddReservationOfClientToActivityGroupClasses";
        String campoMessage = "messageAddReservationOfClientToActivityGroupClasses";
        // titulo ends as the last string assigned on the chosen branch and titles the failure
        // alert shown later.
        String titulo = getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_19);
        titulo = getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_20);
        if (waitList) {
            titulo = getString(R.string.no_comunication_message);
            titulo = getString(R.string.lista_espera_label);
            url = "apiGroupClasses.php?method=addClientToWaitingListOfGroupClass";
            campoSuccess = "successAddClientToWaitingListOfGroupClass";
            campoMessage = "message";
        } else if (convidado) {
            url = "apiGroupClasses.php?method=addReservationOfClientToActivityGroupClassesGuestMember";
            campoSuccess = "successAddReservationOfClientToActivityGroupClasses";
            campoMessage = "messageAddReservationOfClientToActivityGroupClasses";
        } else {
            if (tabhost.equals("tag1")) {
                titulo = getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_21);
                titulo = getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_22);
                url = "apiGroupClasses.php?method=addPreReservationOfClientToActivityGroupClasses";
                campoSuccess = "successAddPreReservationOfClientToActivityGroupClasses";
                campoMessage = "message";
            } else if (tabhost.equals("tag2")) {
                url = "apiGroupClasses.php?method=addReservationOfClientToActivityGroupClasses";
                campoSuccess = "successAddReservationOfClientToActivityGroupClasses";
                campoMessage = "messageAddReservationOfClientToActivityGroupClasses";
            }
        }

        // Multiple mode reads its success flag and message from different response keys whichever
        // endpoint was chosen above.
        if (multipleReservation) {
            campoSuccess = "successAddMultipleReservations";
            campoMessage = "message";
        }

        final String finalCampoSuccess = campoSuccess;
        final String finalTitulo = titulo;
        final String finalCampoMessage = campoMessage;
        SharedPreferences prefs = getSharedPreferences(
                "com.ovg_manager", Context.MODE_PRIVATE);
        JSONObject jsonObject = new JSONObject();
        // The client time is sent to the hour only, as yyyy-MM-dd HH.
        SimpleDateFormat dateFormatDateHour = new SimpleDateFormat("yyyy-MM-dd HH", LayoutUtilities.getLocale());
        // The member number goes out under both numSocio and fk_numSocio; guests send "1000000"
        // here.
        jsonObject.put("numSocio", fk_numSocio);
        jsonObject.put("fk_numSocio", fk_numSocio);
        jsonObject.put("data_atividade", dia);
        jsonObject.put("clientDateTime", dateFormatDateHour.format(Calendar.getInstance().getTime()));
        jsonObject.put("idFuncionariosAtividadesGrupo", fk_idFuncionariosAtividadesGrupo);
        jsonObject.put("gymName", prefs.getString("ginasioActual", ""));
        jsonObject.put("desktop", 1);
        jsonObject.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));
        if (obs != null) {
            jsonObject.put("observacoes", obs);
        }

        if (nomeSocioConvidado != null) {
            jsonObject.put("nomeSocioConvidado", nomeSocioConvidado);
        }

        JSONObject jsonObjectMultiple = new JSONObject();
        // Group-class multiple reservations use inputType "1", where generic ones use "2".
        if (multipleReservation) {
            jsonObjectMultiple.put("inputRepetitions", editTextCount.getText().toString());
            jsonObjectMultiple.put("inputType", "1");
            jsonObjectMultiple.put("inputValues", jsonObject);
        }

        StringEntity se = new StringEntity(jsonObject.toString(), "UTF-8");
        if (multipleReservation) {
            se = new StringEntity(jsonObjectMultiple.toString(), "UTF-8");
            url = "apiImportInfo.php?method=addMultipleReservations";
        }

        RestClient.currentToken = getSharedPreferences(
                "com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, url, se, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String result = "";
                try {
                    result = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject resObject = new JSONObject(result);

                    int success = Integer.parseInt(resObject.getString(finalCampoSuccess));
                    // On success the result is 2002 for the wait list, ADD_RESERVATION_RELOAD for
                    // tab "tag2" and 2002 otherwise; the progress dialog is dismissed first unless
                    // the activity is already finishing.
                    if (success == 1) {
                        if (!isFinishing() && progressDialog != null) {
                            progressDialog.dismissProgressDialog();
                        }
                        Intent returnIntent = new Intent();
                        if (waitList) {
                            setResult(2002, returnIntent);
                        } else if (tabhost.equals("tag2")) {
                            setResult(ConstantsNew.ADD_RESERVATION_RELOAD, returnIntent);
                        } else {
                            setResult(2002, returnIntent);
                        }

                        finish();
                    } else {
                        // The message is read under the key chosen for the branch, so for example
                        // wait-list refusals read "message".
                        String message = resObject.getString(finalCampoMessage);
                        // Only a refused multiple reservation finishes the screen on Ok; single
                        // bookings leave the form open for another try.
                        showAlertDialogMessageReload(finalTitulo, message, tabhost.equals("tag2"), multipleReservation);
                        if (!isFinishing() && progressDialog != null) {
                            progressDialog.dismissProgressDialog();
                        }
                    }
                } catch (Exception e) {
                    // Unparseable replies and network failures never pass reload, so the form
                    // stays open after the alert.
                    showAlertDialogMessageReload(getString(R.string.no_comunication), getString(R.string.no_comunication_message),
                            tabhost.equals("tag2"), false);
                    if (!isFinishing() && progressDialog != null) {
                        progressDialog.dismissProgressDialog();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                if (!isFinishing() && progressDialog != null) {
                    progressDialog.dismissProgressDialog();
                }
                showAlertDialogMessageReload(getString(R.string.no_comunication), getString(R.string.no_comunication_message),
                        tabhost.equals("tag2"), false);
            }

        });

    }

    /**
     * Posts a task suggestion for the chosen member with the start date and time taken separately
     * from calendarI; it returns with nothing shown when no member is chosen.
     */
    public void addSugestion() {
        if (numSocioPrincipal == null) {
            return;
        }
        progressDialog.showProgressDialog();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("data_tarefa", simpleDateFormatDataBaseDate.format(calendarI.getTime()));
            jsonObject.put("hora_tarefa", simpleDateFormatDataBaseHour.format(calendarI.getTime()));
            jsonObject.put("duracao", choosenSugestionsDuration);
            jsonObject.put("fk_idRelacaoTipoTarefaDuracao", choosenSugestionsDuration);
            jsonObject.put("fk_numFuncionario", prefs.getString("numFuncionario", ""));
            jsonObject.put("fk_numSocio", numSocioPrincipal.numSocio);
            jsonObject.put("fk_idTipoTarefa", fk_idTipoTarefa);
            jsonObject.put("fk_idGinasio", fk_idGinasio);
            jsonObject.put("tiposHorario", tiposHorario);
            String obs = null;
            if (editTextObs.getText().length() != 0) {
                obs = editTextObs.getText().toString();
            }
            // With org.json, putting null removes the key, so an empty observation is left out of
            // the request.
            jsonObject.put("obs", obs);
        } catch (JSONException e) {
            e.printStackTrace();
            progressDialog.dismissProgressDialog();
            return;
        }
        StringEntity se = new StringEntity(jsonObject.toString(), "UTF-8");

        RestClient.currentToken = getSharedPreferences(
                "com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiTaskSugestions.php?method=addClientTaskSugestion", se, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String result = "";
                try {
                    result = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject resObject = new JSONObject(result);

                    // A success flag of 1 with an empty message finishes with a reload result; 1
                    // with a message shows it and finishes after Ok; any other flag shows the
                    // message and keeps the form open.
                    int success = Integer.parseInt(resObject.getString("successAddClientTaskSugestion"));
                    if (success == 1) {
                        if (resObject.getString("message").equals("")) {
                            Intent returnIntent = new Intent();
                            setResult(ConstantsNew.ADD_RESERVATION_RELOAD, returnIntent);
                            finish();
                        } else {
                            showAlertDialogMessage(resObject.getString("title"), resObject.getString("message"), true);
                        }

                    } else {
                        showAlertDialogMessage(resObject.getString("title"), resObject.getString("message"), false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
                }
                // The progress dialog is dismissed after every onSuccess branch, including the
                // ones that have just called finish.
                progressDialog.dismissProgressDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
                progressDialog.dismissProgressDialog();
            }

        });

    }

    /**
     * Shows a non-cancelable alert whose Ok, when reload is true, sets result 2002 for wait-list
     * screens or ADD_RESERVATION_RELOAD otherwise and finishes; with reload false Ok only closes
     * the alert.
     */
    private void showAlertDialogMessage(String title, String message, final Boolean reload) {
        android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(AddReservationActivity.this);

        alert.setTitle(title);
        alert.setMessage(message);
        alert.setCancelable(false);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent returnIntent = new Intent();
                if (reload) {
                    if (waitList) {
                        setResult(2002, returnIntent);
                    } else {
                        setResult(ConstantsNew.ADD_RESERVATION_RELOAD, returnIntent);
                    }
                    finish();
                }
            }
        });

        alert.setIcon(android.R.drawable.ic_dialog_alert);
        android.app.AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * Like showAlertDialogMessage, but outside the wait list the reload result is
     * ADD_RESERVATION_RELOAD only when tenispadel is true and the tab is "tag2", else 2002; the
     * alert is skipped while finishing and errors from show are ignored.
     */
    private void showAlertDialogMessageReload(String title, String message, final Boolean tenispadel, final Boolean reload) {
        android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(AddReservationActivity.this);

        alert.setTitle(title);
        alert.setMessage(message);
        alert.setCancelable(false);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent returnIntent = new Intent();
                if (reload) {
                    if (waitList) {
                        setResult(2002, returnIntent);
                    } else {
                        // Callers pass tenispadel as tabhost.equals("tag2"), so in practice this
                        // matches the tab test alone.
                        if (tenispadel && tabhost.equals("tag2")) {
                            setResult(ConstantsNew.ADD_RESERVATION_RELOAD, returnIntent);
                        } else {
                            setResult(2002, returnIntent);
                        }
                    }
                    finish();
                }
            }
        });

        alert.setIcon(android.R.drawable.ic_dialog_alert);
        android.app.AlertDialog alertDialog = alert.create();
        try {
            if (!isFinishing()) {
                alertDialog.show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Needs numSocioPrincipal to be set: it hides the search field, shows the read-only label and
     * hides the search icons in favour of the remove icon.
     */
    private void setNumSocio() {
        editTextNumSocio.setText("");
        editTextNumSocio.setVisibility(View.GONE);
        editTextNumSocio2.setVisibility(View.VISIBLE);
        editTextNumSocio2.setEnabled(false);
        editTextNumSocio2.setInputType(InputType.TYPE_CLASS_TEXT);
        String baseText = getString(R.string.VirtualGymTaskEditorActivity_1) + String.valueOf(numSocioPrincipal.numSocio);
        // The label keeps the first and last name only: "A B C" shows as "A C", while a single
        // name or the no-client placeholder is shown whole.
        String[] nome = numSocioPrincipal.nome.split(" ");
        if (nome.length > 1 && !numSocioPrincipal.nome.equals(getString(R.string.no_client_data))) {
            editTextNumSocio2.setText(baseText + ": " + nome[0] + " " + nome[nome.length - 1]);
        } else {
            editTextNumSocio2.setText(baseText + ": " + numSocioPrincipal.nome);
        }

        // getColor(int) on the activity exists only from API 23, so older devices keep the label's
        // default background and text colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            editTextNumSocio2.setBackgroundColor(getColor(android.R.color.transparent));
            editTextNumSocio2.setTextColor(getColor(R.color.whiteColorLetters));
        }

        imageViewRemoveNumSocio.setVisibility(View.VISIBLE);
        imageViewEditGoToNumSocio.setVisibility(View.GONE);
        imageViewChangeSearchType.setVisibility(View.GONE);
        imageViewFilter.setVisibility(View.GONE);
    }


    /**
     * Clears the search field's focus before storing the member, so the next layout pass takes the
     * unfocused branch and restores the main form; the keyboard is then hidden and the suggestion
     * list closed.
     */
    @Override
    public void itemChoosed(CustomAutoCompleteAdapter.AutoCompleteItem selected) {
        editTextNumSocio.clearFocus();
        this.autoCompleteSetup.fromAutoCompleteSelected = true;
        this.numSocioPrincipal = selected;
        setNumSocio();
        linearLayoutAutoCorrect.setVisibility(View.GONE);
        hideKeyboard();
    }

    @Override
    public void textChanged(String newText) {

    }

    @Override
    public void filterClosed() {
    }
}
