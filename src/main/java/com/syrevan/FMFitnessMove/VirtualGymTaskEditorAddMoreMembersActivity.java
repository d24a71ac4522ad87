/*
 * Lets the user build and edit a list of secondary members around one optional main member, then
 * hands both back to the calling screen. Both arrive as intent extras, and the flags "edit" and
 * "justView" decide which controls are shown. A number search field, driven by AutoCompleteSetup,
 * feeds chosen items into itemChoosed, which merges them into the secondary list. A RecyclerView
 * adapter reads that list directly and lets each row be removed or swapped with the main member.
 * The save menu action either returns at once or first confirms a typed number and searches it, in
 * which case itemChoosed performs the save. leaveWithoutSaving records any change so leaving
 * through Home can ask for confirmation.
 */
package com.syrevan.FMFitnessMove;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syrevan.FMFitnessMove.library.AutoCompleteSetup;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.CustomAutoCompleteAdapter;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.ProgressBuilder;

import java.util.ArrayList;

public class VirtualGymTaskEditorAddMoreMembersActivity extends CustomAppCompatActivity implements CustomAutoCompleteAdapter.AutoCompleteInterface{
    LinearLayout relativeLayoutMain;
    ImageView imageViewChangeSearchType2;
    EditText editTextNumSocio3;
    LinearLayout linearLayoutAutoCorrect;
    ListView listViewAutoCorrect;
    ProgressBar progressBarAddMoreItems;
    TextView textViewNoClientFound;
    RecyclerView recyclerView;
    AutoCompleteSetup autoCompleteSetup;
    ImageView imageViewFilter2;
    EditText currentEditText;
    LinearLayout linearLayoutMain;

    /**
     * Main member; may stay null when no such extra is passed, and every use checks for null
     * before reading numSocio.
     */
    private CustomAutoCompleteAdapter.AutoCompleteItem numSocioPrincipal;
    /**
     * Backing list for the RecyclerView adapter; onCreate guarantees it is non-null even if the
     * extra holds null, so the adapter and menu code can iterate it freely.
     */
    private ArrayList<CustomAutoCompleteAdapter.AutoCompleteItem> numSocioSecundarios = new ArrayList<>();
    /**
     * Written by the global layout listener in onResume whenever the visible frame changes.
     */
    boolean keyBoardOpen = true;
    private boolean globalLayoutListenerAdded = false;
    private ProgressBuilder progressDialog;
    /**
     * Controls the swap button on each row; it defaults to true only when extras exist, otherwise
     * it keeps the field default false.
     */
    private boolean edit;
    /**
     * When true, the search area, the save item and the row remove buttons are hidden, leaving a
     * read-only list.
     */
    private boolean justView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.extra_members_task_editor);
        // Built once here so the same progress dialog can be shown before a search-and-save and
        // dismissed in itemChoosed.
        progressDialog = new ProgressBuilder(this, getString(R.string.VirtualGymTaskEditorActivity_21));

        //vai buscar os extras
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("numSocioPrincipal")) {
                numSocioPrincipal = extras.getParcelable("numSocioPrincipal");
            }
            if (extras.containsKey("numSocioSecundarios")) {
                numSocioSecundarios = extras.getParcelableArrayList("numSocioSecundarios");
            }
            // Guards against the extra being present but null, because getParcelableArrayList
            // would then replace the initial empty list with null.
            if (numSocioSecundarios == null) {
                numSocioSecundarios = new ArrayList<>();
            }
            edit = extras.getBoolean("edit", true);
            justView = extras.getBoolean("justView", false);
        }

        // Views must be bound before setLayout, which attaches listeners and the adapter to them.
        importarAssets();
        setLayout();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.socios_secundarios);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (globalLayoutListenerAdded) {
            return;
        }
        globalLayoutListenerAdded = true;

        // Compares the visible window frame with the root view height on each layout pass. For
        // example, with a 2000 px root and r.bottom at 1200, keypadHeight is 800, above the 300 px
        // threshold, so the keyboard counts as open; with r.bottom at 1900 the gap is 100 and it
        // counts as closed.
        relativeLayoutMain.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                relativeLayoutMain.getWindowVisibleDisplayFrame(r);
                int screenHeight = relativeLayoutMain.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                double keypadHeight = screenHeight - r.bottom;

                if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to
                    // determine keypad height.
                    // keyboard is opened
                    keyBoardOpen = true;
                } else {
                    // keyboard is closed
                    keyBoardOpen = false;
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.repeat_task_editor_menu, menu);
        // Save is hidden in view-only mode but the icon and enabled state below are still
        // computed.
        menu.findItem(R.id.save).setVisible(!justView);

        // true only when there are secondary members and none of them has a name
        boolean nomesVazios = numSocioSecundarios != null && !numSocioSecundarios.isEmpty();
        if (nomesVazios) {
            for (CustomAutoCompleteAdapter.AutoCompleteItem item : numSocioSecundarios) {
                if (!item.nome.isEmpty()) {
                    nomesVazios = false;
                    break;
                }
            }
        }
        // Picks the check icon and enables the item once there are members whose names are known;
        // otherwise the save icon is shown disabled. invalidateOptionsMenu calls elsewhere rerun
        // this whenever the list changes.
        if (numSocioSecundarios != null && numSocioSecundarios.size() > 0 && !nomesVazios) {
            menu.findItem(R.id.save).setIcon(R.drawable.visto_branco_ajustado);
            menu.findItem(R.id.save).setEnabled(true);
        } else {
            menu.findItem(R.id.save).setIcon(R.drawable.guardar_180_ajustado);
            menu.findItem(R.id.save).setEnabled(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Integer id = item.getItemId();
        if (id == android.R.id.home) {
            // leaveWithoutSaving becomes true after any typing, chosen item, swap or removal, so
            // an untouched screen closes straight away.
            if (leaveWithoutSaving) {//just showup the alert dialog if there is any modification
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("");
                builder.setMessage(R.string.leave_witout_saving).setCancelable(
                        false).setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        }).setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                finish();
            }

            return true;

        } else if (id == R.id.save) {
            // Any unparsable text, including an empty field or a name typed in name mode, throws
            // inside parseInt and leaves the value at 0, which means nothing pending and saves
            // directly.
            Integer typedInNumSocio = 0;
            try {
                typedInNumSocio = Integer.parseInt(editTextNumSocio3.getText().toString());
            } catch (Exception e) {

            }
            if (typedInNumSocio == 0) {
                save();
            } else {
                // A number is still in the field, so the user confirms the final member list
                // before it is searched and added.
                try {
                    //se houver um extra membro
                    final Dialog customDialog = LayoutUtilities.getCustomDialog(this);
                    ArrayList<String> itemNames = new ArrayList<>();
                    ArrayList<Integer> backgroundColors = new ArrayList<>();
                    ArrayList<String> whiteLettersBlackLetters = new ArrayList<>();
                    ArrayList<View.OnClickListener> onClickLisseners = new ArrayList<>();

                    itemNames.add(getString(R.string.yes));
                    backgroundColors.add(R.drawable.dialog_button_white_background);
                    whiteLettersBlackLetters.add("#121212");
                    final Integer finalNumSocioNaCaixa = typedInNumSocio;
                    onClickLisseners.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //check if the member that is in the corfirmation is the main member
                            if (numSocioPrincipal != null && finalNumSocioNaCaixa.equals(numSocioPrincipal.numSocio)) {
                                save();
                            } else {
                                //check if it exists in the server or just save the numbers
                                progressDialog.showProgressDialog();
                                // Marks that the next chosen search result must trigger save in
                                // itemChoosed instead of only being added to the list.
                                searchAndSave = true;
                                autoCompleteSetup.search();
                            }
                            customDialog.dismiss();
                        }
                    });

                    itemNames.add(getString(R.string.cancel));
                    backgroundColors.add(R.drawable.dialog_button_red_background);
                    whiteLettersBlackLetters.add("#ffffff");
                    onClickLisseners.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            customDialog.dismiss();
                        }
                    });
                    StringBuilder stringBuilder = new StringBuilder();
                    // Builds the comma separated number list for the message, leaving out the
                    // typed number when it equals the main member. For example, typed 42, main 10
                    // and secondaries 7 and 9 give "42, 7, 9"; typed 10 gives "7, 9".
                    if (numSocioPrincipal == null || !typedInNumSocio.equals(numSocioPrincipal.numSocio)) {
                        stringBuilder.append(typedInNumSocio);
                    }
                    for (CustomAutoCompleteAdapter.AutoCompleteItem secundario : numSocioSecundarios) {
                        if (!stringBuilder.toString().equals("")) {
                            stringBuilder.append(", ");
                        }
                        stringBuilder.append(secundario.numSocio);
                    }
                    LayoutUtilities.showMessageDialog(LayoutInflater.from(this),
                            getString(R.string.continuar_socios_secundarios_title), String.format(getString(R.string.continuar_socios_secundarios_message), stringBuilder.toString()),
                            "#b4b4b4", itemNames, backgroundColors, whiteLettersBlackLetters, onClickLisseners);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The save branch falls through to the superclass as well, while Home returns true above.
        return super.onOptionsItemSelected(item);


    }

    private void importarAssets() {
        relativeLayoutMain = (LinearLayout) findViewById(R.id.relativeLayoutMain);
        imageViewChangeSearchType2 = (ImageView) findViewById(R.id.imageViewChangeSearchType2);
        editTextNumSocio3 = (EditText) findViewById(R.id.editTextNumSocio3);
        linearLayoutAutoCorrect = (LinearLayout) findViewById(R.id.linearLayoutAutoCorrect);
        listViewAutoCorrect = (ListView) findViewById(R.id.listViewAutoCorrect);
        progressBarAddMoreItems = (ProgressBar) findViewById(R.id.progressBarAddMoreItems);
        textViewNoClientFound = (TextView) findViewById(R.id.textViewNoClientFound);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        imageViewFilter2 = (ImageView) findViewById(R.id.imageViewFilter2);
        linearLayoutMain = (LinearLayout) findViewById(R.id.linearLayoutMain);
    }

    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    boolean canShowCancel = true;

    /**
     * canShowCancel keeps at most one of these warnings on screen at a time; the dialog cannot be
     * cancelled, so pressing Ok is the only way out and always resets the flag.
     */
    private void showAlertDialogMessageSocioPrincipal(String title, String message) {
        if (!canShowCancel) {
            return;
        }
        canShowCancel = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                canShowCancel = true;
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    boolean leaveWithoutSaving = false;
    boolean searchAndSave = false;

    /**
     * Returns both members with result code 1 under the same extra keys that onCreate reads, so
     * the caller can pass them back in unchanged on a later visit.
     */
    private void save() {
        Intent output = new Intent();
        output.putExtra("numSocioPrincipal", numSocioPrincipal);
        output.putParcelableArrayListExtra("numSocioSecundarios", numSocioSecundarios);
        setResult(1, output);
        finish();
    }

    /**
     * Sets up the search field, its filter icon, the search type chooser and the list adapter; it
     * relies on the views bound in importarAssets.
     */
    private void setLayout() {
        if (justView) {
            linearLayoutMain.setVisibility(View.GONE);
        } else {
            linearLayoutMain.setVisibility(View.VISIBLE);
        }
        currentEditText = editTextNumSocio3;
        autoCompleteSetup = new AutoCompleteSetup(this, currentEditText, listViewAutoCorrect, linearLayoutAutoCorrect, progressBarAddMoreItems, textViewNoClientFound, this);
        // This flag on AutoCompleteSetup is set here before the filter icons are configured.
        autoCompleteSetup.waitForResponse = false;
        ArrayList<ImageView> imageViews = new ArrayList<>();
        imageViews.add(imageViewFilter2);
        autoCompleteSetup.setUpFilter(imageViews, this);

        // Any text change, including the clearing done by setTextSearchMode and itemChoosed, marks
        // the screen as modified.
        editTextNumSocio3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                leaveWithoutSaving = true;
            }
        });
        // On focus the autocomplete helper is pointed at this field again and its text listener is
        // reinstalled, so searches follow the field being edited.
        editTextNumSocio3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    currentEditText = editTextNumSocio3;
                    autoCompleteSetup.editTextNumSocio = currentEditText;
                    autoCompleteSetup.setTextChangeListener();
                }
            }
        });
        // The index picked here goes straight to setTextSearchMode, so the order must stay name or
        // number = 0, phone = 1, email = 2.
        final String[] items = new String[]{getString(R.string.search_label_n_or_name), getString(R.string.search_label_phone), getString(R.string.search_label_email)};

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                setTextSearchMode(i);
            }
        });

        imageViewChangeSearchType2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog dialog = builder.create();
                dialog.show();
            }

        });

        //recyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        CustomAdapter adapter = new CustomAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

    }

    /**
     * Merges a chosen item into the secondary list keyed by numSocio. A nameless item whose number
     * is already listed is ignored. The main member's number only raises a warning. A named item
     * with a known number overwrites that entry's number, name and description in place, and a new
     * number is appended. Only the update and append paths refresh the list and the menu.
     */
    private void addNewSecondaryMember(CustomAutoCompleteAdapter.AutoCompleteItem finalItemSelected) {
        boolean alreadyAdded = false;
        if (finalItemSelected.nome.equals("")) {
            for (CustomAutoCompleteAdapter.AutoCompleteItem item1 : numSocioSecundarios) {
                if (item1.numSocio == finalItemSelected.numSocio) {
                    alreadyAdded = true;
                    break;
                }
            }
        }

        if (alreadyAdded) {
            return;
        } else {
            // The main member can never also be a secondary member, so that number never enters
            // the list.
            if (numSocioPrincipal != null && numSocioPrincipal.numSocio == finalItemSelected.numSocio) {
                showAlertDialogMessageSocioPrincipal("", getString(R.string.warning_sec_members_1));
            } else {
                CustomAutoCompleteAdapter.AutoCompleteItem targetItem = null;
                for (CustomAutoCompleteAdapter.AutoCompleteItem item : numSocioSecundarios) {
                    if (item.numSocio == finalItemSelected.numSocio) {
                        targetItem = item;
                        break;
                    }
                }
                if (targetItem == null) {
                    numSocioSecundarios.add(finalItemSelected);
                } else {
                    targetItem.numSocio = finalItemSelected.numSocio;
                    targetItem.nome = finalItemSelected.nome;
                    targetItem.descricao = finalItemSelected.descricao;
                }
                // The adapter reads numSocioSecundarios directly, so it must be told after each
                // change; the menu is rebuilt because the save state depends on the list.
                recyclerView.getAdapter().notifyDataSetChanged();
                invalidateOptionsMenu();
            }
        }

    }

    /**
     * If no view has focus, getCurrentFocus returns null and the resulting exception is caught and
     * logged instead of crashing.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        try {
            if (imm.isAcceptingText()) {
                imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches the autocomplete mode and clears the field so earlier text is not searched under
     * the new mode; the hint shows which mode is active, with any unknown value falling back to
     * name or number.
     */
    private void setTextSearchMode(int mode) {
        if (autoCompleteSetup == null) {
            return;
        }
        autoCompleteSetup.mode = mode;
        editTextNumSocio3.setText("");
        if (mode == 1) {
            editTextNumSocio3.setHint(R.string.search_label_phone);
        } else if (mode == 2) {
            editTextNumSocio3.setHint(R.string.search_label_email);
        } else {
            editTextNumSocio3.setHint(R.string.search_label_n_or_name);
        }
    }

    @Override
    public void itemChoosed(CustomAutoCompleteAdapter.AutoCompleteItem item) {
        editTextNumSocio3.setText("");
        addNewSecondaryMember(item);
        leaveWithoutSaving = true;
        if (numSocioSecundarios != null && numSocioSecundarios.size() > 0) {
            // Scrolls to the last row, where a newly appended member appears.
            recyclerView.smoothScrollToPosition(numSocioSecundarios.size() - 1);
        }

        // Only a result with a non-empty description completes a pending search-and-save; in that
        // case the list is returned and the screen finishes before the progress dialog is
        // dismissed.
        if (searchAndSave && !item.descricao.equals("")) {
            save();
            progressDialog.dismissProgressDialog();
        }
    }

    @Override
    public void filterClosed() {

    }

    @Override
    public void textChanged(String text) {

    }

    /*********
     * MY LIST STUFF*****
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolder> {
        public CustomAdapter() {

        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.extra_members_task_editor_row, parent, false);
            ViewHolder viewHolder = new ViewHolder(v);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // Each row shows the member number plus a shortened name. "Ana Maria Silva" splits
            // into three words and is shown as "Ana Silva", while a single word name or the
            // no_client_data text is shown whole.
            final CustomAutoCompleteAdapter.AutoCompleteItem item = numSocioSecundarios.get(position);
            String listText = "";
            listText += getString(R.string.VirtualGymTaskEditorActivity_1) + String.valueOf(item.numSocio);
            String[] splittedSpaces = item.nome.split(" ");
            if (splittedSpaces.length > 1 && !item.nome.equals(getString(R.string.no_client_data))) {
                listText += ": " + splittedSpaces[0] + " " + splittedSpaces[splittedSpaces.length - 1];
            } else {
                listText += ": " + item.nome;
            }
            holder.textViewSocio.setText(listText);

            // The swap button promotes this row to main member after confirmation.
            holder.imageViewChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        final Dialog customDialog = LayoutUtilities.getCustomDialog(VirtualGymTaskEditorAddMoreMembersActivity.this);
                        ArrayList<String> itemNames = new ArrayList<>();
                        ArrayList<Integer> backgroundColors = new ArrayList<>();
                        ArrayList<String> whiteLettersBlackLetters = new ArrayList<>();
                        ArrayList<View.OnClickListener> onClickLisseners = new ArrayList<>();


                        itemNames.add(getString(R.string.change));
                        backgroundColors.add(R.drawable.dialog_button_white_background);
                        whiteLettersBlackLetters.add("#121212");
                        onClickLisseners.add(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {


                                // Without a main member the row object itself becomes the main
                                // member and leaves the list, so the whole list is refreshed.
                                if (numSocioPrincipal == null) {
                                    numSocioPrincipal = item;
                                    numSocioSecundarios.remove(item);
                                    CustomAdapter.this.notifyDataSetChanged();
                                } else {
                                    //swap
                                    int principalNumSocio = item.numSocio;
                                    String principalNome = item.nome;
                                    String principalDescricao = item.descricao;

                                    int oldPrincipalNumSocio = numSocioPrincipal.numSocio;
                                    String oldPrincipalNome = numSocioPrincipal.nome;
                                    String oldPrincipalDescricao = numSocioPrincipal.descricao;

                                    numSocioPrincipal.numSocio = principalNumSocio;
                                    numSocioPrincipal.nome = principalNome;
                                    numSocioPrincipal.descricao = principalDescricao;

                                    item.numSocio = oldPrincipalNumSocio;
                                    item.nome = oldPrincipalNome;
                                    item.descricao = oldPrincipalDescricao;
                                    CustomAdapter.this.notifyItemChanged(position);

                                }
                                leaveWithoutSaving = true;
                                customDialog.dismiss();

                            }
                        });


                        itemNames.add(getString(R.string.cancel));
                        backgroundColors.add(R.drawable.dialog_button_red_background);
                        whiteLettersBlackLetters.add("#ffffff");

                        onClickLisseners.add(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                customDialog.dismiss();
                            }
                        });

                        LayoutUtilities.showMessageDialog(LayoutInflater.from(VirtualGymTaskEditorAddMoreMembersActivity.this),
                                getString(R.string.socio_princial_title), String.format(getString(R.string.socio_princial_message), item.numSocio),
                                "#b4b4b4", itemNames, backgroundColors, whiteLettersBlackLetters, onClickLisseners);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Removes the row's item from the list, refreshes all rows because positions shift,
            // and rebuilds the menu so the save state matches the new list.
            holder.imageViewRemoveNumSocio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    numSocioSecundarios.remove(item);
                    notifyDataSetChanged();
                    leaveWithoutSaving = true;
                    ((Activity) view.getContext()).invalidateOptionsMenu();
                }
            });

            // The swap button is shown only when edit is false, and the remove button is hidden in
            // view-only mode.
            holder.imageViewChange.setVisibility(edit ? View.GONE : View.VISIBLE);
            holder.imageViewRemoveNumSocio.setVisibility(justView ? View.GONE : View.VISIBLE);


        }

        @Override
        public int getItemCount() {
            return numSocioSecundarios.size();
        }

    }

    /**
     * Holds the row's label and its two action buttons, looked up once when the row view is
     * inflated.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        View vi;
        TextView textViewSocio;
        ImageView imageViewChange;
        ImageView imageViewRemoveNumSocio;

        public ViewHolder(View itemView) {
            super(itemView);
            vi = itemView;
            textViewSocio = (TextView) vi.findViewById(R.id.textViewSocio);
            imageViewChange = (ImageView) vi.findViewById(R.id.imageViewChange);
            imageViewRemoveNumSocio = (ImageView) vi.findViewById(R.id.imageViewRemoveNumSocio);
        }
    }


}
