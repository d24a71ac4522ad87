package com.syrevan.FMFitnessMove;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.CustomAutoCompleteAdapter;
import com.syrevan.FMFitnessMove.library.CustomHorizontalTabsAdapter;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.tokenObserver.TokenObserver;
import java.util.ArrayList;
import org.json.JSONObject;

public class VirtualGymTaskEditorActivity extends CustomAppCompatActivity implements TokenObserver, CustomAutoCompleteAdapter.AutoCompleteInterface, CustomHorizontalTabsAdapter.TabsInterface {

    private Boolean edit;

    private ArrayList<CustomAutoCompleteAdapter.AutoCompleteItem> numSocioSecundarios = new ArrayList<>();
    boolean canChooseNumSocio = true;

    private TextView textViewData;
    private TextView textViewHora;
    private ImageView imageViewAddHour;
    private RelativeLayout linearLayoutHora;
    private LinearLayout linearLayoutSave;
    private ImageView imageViewAddDate;
    private View viewSeparator;
    private EditText editTextNumSocio;
    private TextView editTextNumSocio2;
    private ListView listViewAutoCorrect;
    private ImageView imageViewCancelSearch;
    private ImageView imageViewFilter;
    private TextView editTextObs;
    private TextView buttonSave;
    private LinearLayout linearLayoutObs;
    private LinearLayout linearLayoutAutoCorrect;
    private TextView textViewNoClientFound;
    private ImageView imageViewEditGoToNumSocio;
    private ProgressBar progressBarAddMoreItems;
    private LinearLayout relativeLayoutMain;
    private RecyclerView listViewFilterCategories;
    private ImageView imageViewChangeSearchType;
    ImageView imageViewGabinetes;
    ImageView imageViewEditGabinetes;
    private ImageView imageViewRemoveNumSocio;
    private ImageView imageViewRemoveRepetition;
    private ImageView imageViewEditRepetition;
    private ImageView imageViewRemoveSecNumSocio;
    private ImageView imageViewEditMoreMembersLabel;
    private TextView textViewMoreMembersLabel;
    LinearLayout linearLayoutFirstParamenters;
    private LinearLayout linearLayoutSocioPrincipal;
    LinearLayout linearLayoutDisp;
    RelativeLayout linearLayoutTabSelector, relativeLayoutTabGeneralData, relativeLayoutTabObsData, relativeLayoutTabNotficationData;
    ImageView imageViewNotMsg, imageViewObsMsg, imageViewLembrete;
    TextView textViewNotMsg, textViewNot, textViewNotTotal, textViewObsTotal, textViewObsMsg, textViewLembrete, textViewObsLabel;
    RecyclerView recyclerViewNot, recyclerViewObs;
    LinearLayout linearLayoutLembrete, linearLayoutGabinetes, linearLayoutAddMembers, linearLayoutLastParamenters, linearLayoutConfirmation;
    JSONObject jsonRepetition;
    TextView textViewConfirmation, textViewGabinetes;
    private TextView buttonChooseGinasio, buttonChooseResponsavel, buttonChooseDuration, buttonChooseTiposTarefas;
    RelativeLayout relativeLayoutAddNot;
    private RelativeLayout relativeLayoutSearch;
    EditText editTextAddNot, editTextAddObs;
    ImageView imageViewAddNot, imageViewEditarLembrete, imageViewAddOvs, imageViewApagarLembrete;
    View viewSeparatorNot;
    private View viewSeparatorDataHora, viewSeparatorEditeRemoveSecNumSocio, viewSeparatorEditRemoveLembrete, viewSeparatorEditeRemoveGabinete;

    boolean changed = false;

    private LinearLayout linearLayoutDuration, linearLayoutRepeatable;
    private TextView textViewRepeatableLabel;


    private void importarAssets(){
        hideKeyboard();

        linearLayoutTabSelector = this.findViewById(R.id.linearLayoutTabSelector);
        relativeLayoutTabGeneralData = this.findViewById(R.id.relativeLayoutTabGeneralData);
        relativeLayoutTabObsData = this.findViewById(R.id.relativeLayoutTabObsData);
        relativeLayoutTabNotficationData = this.findViewById(R.id.relativeLayoutTabNotficationData);
        imageViewObsMsg = this.findViewById(R.id.imageViewObsMsg);
        textViewObsMsg = this.findViewById(R.id.textViewObsMsg);
        recyclerViewObs = this.findViewById(R.id.recyclerViewObs);
        textViewObsTotal = this.findViewById(R.id.textViewObsTotal);
        textViewObsLabel = this.findViewById(R.id.textViewObsLabel);
        editTextAddObs = this.findViewById(R.id.editTextAddObs);
        imageViewAddOvs=this.findViewById(R.id.imageViewAddOvs);
        linearLayoutLembrete = this.findViewById(R.id.linearLayoutLembrete);
        imageViewLembrete = this.findViewById(R.id.imageViewLembrete);
        imageViewEditarLembrete = this.findViewById(R.id.imageViewEditarLembrete);
        textViewLembrete = this.findViewById(R.id.textViewLembrete);
        imageViewApagarLembrete = this.findViewById(R.id.imageViewApagarLembrete);
        textViewNotMsg = this.findViewById(R.id.textViewNotMsg);
        imageViewNotMsg = this.findViewById(R.id.imageViewNotMsg);
        textViewNot = this.findViewById(R.id.textViewNot);
        viewSeparatorNot=this.findViewById(R.id.viewSeparatorNot);
        relativeLayoutAddNot=this.findViewById(R.id.relativeLayoutAddNot);
        imageViewAddNot=this.findViewById(R.id.imageViewAddNot);
        editTextAddNot=this.findViewById(R.id.editTextAddNot);
        recyclerViewNot = this.findViewById(R.id.recyclerViewNot);
        textViewNotTotal = this.findViewById(R.id.textViewNotTotal);
        linearLayoutConfirmation = this.findViewById(R.id.linearLayoutConfirmation);
        textViewConfirmation = this.findViewById(R.id.textViewConfirmation);
        linearLayoutHora = this.findViewById(R.id.linearLayoutHora);
        viewSeparatorDataHora = this.findViewById(R.id.viewSeparatorDataHora);
        viewSeparatorEditeRemoveSecNumSocio = this.findViewById(R.id.viewSeparatorEditeRemoveSecNumSocio);
        viewSeparatorEditRemoveLembrete = this.findViewById(R.id.viewSeparatorEditeRemoveLembrete);
        viewSeparatorEditeRemoveGabinete = this.findViewById(R.id.viewSeparatorEditeRemoveGabinete);
        linearLayoutObs = this.findViewById(R.id.linearLayoutObs);
        linearLayoutSave = this.findViewById(R.id.linearLayoutSave);

        viewSeparator = this.findViewById(R.id.viewSeparator);
        linearLayoutDuration = this.findViewById(R.id.linearLayoutDuration);
        linearLayoutRepeatable = this.findViewById(R.id.linearLayoutRepeatable);
        textViewRepeatableLabel = this.findViewById(R.id.textViewRepeatableLabel);
        buttonChooseTiposTarefas = this.findViewById(R.id.buttonChooseTiposTarefas);


        buttonChooseGinasio = this.findViewById(R.id.buttonChooseGinasio);
        LayoutUtilities.setRightDrawable(this, buttonChooseGinasio, R.drawable.down_branco, LayoutUtilities.dp2px(this, 15));
        buttonChooseResponsavel = this.findViewById(R.id.buttonChooseResponsavel);
        LayoutUtilities.setRightDrawable(this, buttonChooseResponsavel, R.drawable.down_branco, LayoutUtilities.dp2px(this, 15));
        buttonChooseDuration = this.findViewById(R.id.buttonChooseDuration);
        LayoutUtilities.setRightDrawable(this, buttonChooseDuration, R.drawable.down_branco, LayoutUtilities.dp2px(this, 15));
        buttonSave = this.findViewById(R.id.buttonSave);
        LayoutUtilities.setLeftDrawable(this, buttonSave, R.drawable.guardar_18, LayoutUtilities.dp2px(this, 12));

        textViewData = this.findViewById(R.id.textViewData);
        textViewHora = this.findViewById(R.id.textViewHora);
        editTextNumSocio = this.findViewById(R.id.editTextNumSocio);
        editTextNumSocio2 = this.findViewById(R.id.editTextNumSocio2);
        imageViewEditGoToNumSocio = this.findViewById(R.id.imageViewEditGoToNumSocio);
        imageViewFilter = this.findViewById(R.id.imageViewFilter);
        editTextObs = this.findViewById(R.id.editTextObs);
        imageViewAddDate = this.findViewById(R.id.imageViewAddDate);
        imageViewAddHour = this.findViewById(R.id.imageViewAddHour);
        linearLayoutAutoCorrect = this.findViewById(R.id.linearLayoutAutoCorrect);
        listViewAutoCorrect = this.findViewById(R.id.listViewAutoCorrect);
        textViewNoClientFound = this.findViewById(R.id.textViewNoClientFound);
        progressBarAddMoreItems = this.findViewById(R.id.progressBarAddMoreItems);
        relativeLayoutMain = this.findViewById(R.id.relativeLayoutMain);
        imageViewChangeSearchType = this.findViewById(R.id.imageViewChangeSearchType);
        linearLayoutAddMembers = this.findViewById(R.id.linearLayoutAddMembers);
        imageViewRemoveNumSocio = this.findViewById(R.id.imageViewRemoveNumSocio);
        imageViewRemoveRepetition = this.findViewById(R.id.imageViewRemoveRepetition);
        imageViewEditRepetition = this.findViewById(R.id.imageViewEditRepetition);
        imageViewRemoveSecNumSocio = this.findViewById(R.id.imageViewRemoveSecNumSocio);
        imageViewEditMoreMembersLabel = this.findViewById(R.id.imageViewEditMoreMembersLabel);
        textViewMoreMembersLabel = this.findViewById(R.id.textViewMoreMembersLabel);
        linearLayoutDisp = this.findViewById(R.id.linearLayoutDisp);

        linearLayoutGabinetes = this.findViewById(R.id.linearLayoutGabinetes);
        imageViewGabinetes = this.findViewById(R.id.imageViewGabinetes);
        imageViewEditGabinetes = this.findViewById(R.id.imageViewEditGabinetes);
        textViewGabinetes = this.findViewById(R.id.textViewGabinetes);

        linearLayoutFirstParamenters = this.findViewById(R.id.linearLayoutFirstParamenters);
        linearLayoutLastParamenters = this.findViewById(R.id.linearLayoutLastParamenters);
        relativeLayoutSearch = this.findViewById(R.id.relativeLayoutSearch);
        linearLayoutSocioPrincipal = this.findViewById(R.id.linearLayoutSocioPrincipal);
        imageViewCancelSearch = this.findViewById(R.id.imageViewCancelSearch);
        listViewFilterCategories = this.findViewById(R.id.listViewFilterCategories);

        imageViewCancelSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears only the search text. A main member already chosen is removed through
                // clearSocioPrincipal.
                editTextNumSocio.setText("");
            }
        });

        // The search panel starts hidden and is only opened by other logic.
        relativeLayoutSearch.setVisibility(View.GONE);

        linearLayoutSocioPrincipal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The main member can only be picked when creating a task, not when editing one,
                // and only while canChooseNumSocio allows it. edit is a Boolean, so it must be
                // assigned before this click or unboxing throws.
                if(!edit && canChooseNumSocio){
                    // Focus must be given before showSoftInput. The implicit request is only
                    // honoured for a view that already has input focus.
                    editTextNumSocio.requestFocus();  InputMethodManager inputMethodManager=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(editTextNumSocio,InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

        relativeLayoutMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the background takes focus away from any edit text.
                clearEditTextFocus();
            }
        });

        ((Button) this.findViewById(R.id.buttonEditTextObs)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A new dialog is built on every tap, so its state never carries over. Its editor
                // is always filled from the activity's observation field.
                final Dialog dialog = new Dialog(VirtualGymTaskEditorActivity.this, R.style.full_screen_dialog_2);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.edit_observation);
                // Resize mode makes the dialog window shrink above the soft keyboard. The global
                // layout listener relies on this to re-run when the keyboard appears or
                // disappears.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                final TextView textViewConfirm, textViewClear, textViewClose;
                final EditText editTextObs;

                textViewConfirm = dialog.findViewById(R.id.textViewConfirm);
                textViewClear = dialog.findViewById(R.id.textViewClear);
                editTextObs = dialog.findViewById(R.id.editTextObs);
                textViewClose = dialog.findViewById(R.id.textViewClose);

                editTextObs.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Layout passes also fire while the dialog editor has no focus. The close
                        // button keeps whatever visibility it had last until the editor is focused
                        // again.
                        if(editTextObs.hasFocus()) {
                            Rect r = new Rect();
                            // The frame is measured on the activity's relativeLayoutMain, not on
                            // the dialog's window. The result therefore depends on how the
                            // activity window resizes, even though the listener is attached to the
                            // dialog's editor.
                            relativeLayoutMain.getWindowVisibleDisplayFrame(r);
                            int screenHeight = relativeLayoutMain.getRootView().getHeight();

                            // r.bottom is the position above soft keypad or device button.
                            // if keypad is shown, the r.bottom is smaller than that before.
                            int keypadHeight = screenHeight - r.bottom;

                            // Counts the keyboard as open only when the hidden band is over 15% of
                            // the root height. A 2000 px root therefore needs more than 300 px
                            // covered, so a navigation bar or system inset alone does not show the
                            // close button.
                            if (keypadHeight > screenHeight * 0.15) {
                                // keyboard is opened
                                textViewClose.setVisibility(View.VISIBLE);
                            } else {
                                textViewClose.setVisibility(View.GONE);
                            }
                        }
                    }
                });

                // The dialog is seeded with the activity's current observation before the watcher
                // is attached. This initial fill therefore does not set changed or arm the confirm
                // button.
                editTextObs.setText(VirtualGymTaskEditorActivity.this.editTextObs.getText().toString());

                editTextObs.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                        // Any edit in the dialog marks the task as changed, including one reverted
                        // before confirming or one discarded by closing.
                        changed = true;

                        // The clear button is shown grey while there is nothing to clear. Its
                        // click handler stays active, and clearing an empty editor still counts as
                        // a change.
                        if(editTextObs.getText().toString().length() == 0){
                            textViewClear.setTextColor(Color.parseColor("#b4b4b4"));
                        }else {
                            textViewClear.setTextColor(Color.parseColor("#ffffff"));
                        }

                        textViewConfirm.setTextColor(Color.parseColor("#ffffff"));

                        // The confirm handler is attached only after the first text change.
                        // Tapping confirm on an untouched dialog does nothing, and the activity's
                        // observation text stays as it was. Each later change installs a fresh
                        // listener that replaces the previous one.
                        textViewConfirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The dialog's local editor shadows the activity field, so the
                                // outer instance has to be named to copy the text back. Confirming
                                // with empty text writes an empty observation.
                                VirtualGymTaskEditorActivity.this.editTextObs.setText(editTextObs.getText().toString());
                                // hide() keeps the dialog object alive instead of dismissing it.
                                // Every tap on the edit button builds a new Dialog with new
                                // listeners.
                                dialog.hide();

                            }
                        });
                    }
                });

                // Sets the clear button colour for the seeded text, since afterTextChanged has not
                // run yet. It is grey when the text is empty and white otherwise.
                if(editTextObs.getText().toString().length() == 0){
                    textViewClear.setTextColor(Color.parseColor("#b4b4b4"));
                }else {
                    textViewClear.setTextColor(Color.parseColor("#ffffff"));
                }

                textViewClear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editTextObs.setText("");
                    }
                });

                textViewClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The keyboard is hidden before the dialog goes away. Closing this way
                        // leaves the activity's observation unchanged, even if the dialog text was
                        // edited.
                        hideKeyboard();
                        dialog.hide();
                    }
                });

                dialog.show();

            }
        });

        imageViewRemoveNumSocio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                clearSocioPrincipal();
            }
        });

        imageViewRemoveRepetition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changed = true;
                // A null jsonRepetition means the task does not repeat. The label, the removed
                // delete icon and the arrow icon with its left padding all show that state.
                jsonRepetition = null;
                textViewRepeatableLabel.setText(R.string.n_o_se_repete);
                imageViewRemoveRepetition.setVisibility(View.GONE);
                imageViewEditRepetition.setImageResource(R.drawable.right_branco);
                // The arrow icon gets 9 dp of left padding, converted to pixels for the screen
                // density.
                imageViewEditRepetition.setPadding(LayoutUtilities.dp2px(VirtualGymTaskEditorActivity.this, 9),0 ,0 ,0);
            }
        });

        imageViewRemoveSecNumSocio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {

                    // All dialog setup sits inside the try, so a failure while building the
                    // confirmation is logged and no dialog appears. The separator is still made
                    // visible below.
                    final Dialog infoDialog = LayoutUtilities.getCustomDialog(getActivity());

                    // backgrounds, labels, colors and listeners are parallel lists. Index 0 is the
                    // "yes" button and index 1 is "no", so every add has to stay in the same order
                    // across all four.
                    ArrayList<Integer> backgrounds = new ArrayList<Integer>();
                    ArrayList<String> labels = new ArrayList<String>();
                    ArrayList<String> colors = new ArrayList<>();

                    ArrayList<View.OnClickListener> listeners = new ArrayList<View.OnClickListener>();

                    labels.add(getActivity().getString(R.string.yes));
                    backgrounds.add(R.drawable.dialog_button_red_background);
                    colors.add("#ffffff");

                    listeners.add(new View.OnClickListener() {
                        public void onClick(View view) {

                            changed = true;
                            // Confirming removes every secondary member at once. The label goes
                            // back to the add prompt, and the remove icon and its separator are
                            // hidden.
                            numSocioSecundarios.clear();
                            textViewMoreMembersLabel.setText(R.string.adicionar_s_cios);
                            imageViewRemoveSecNumSocio.setVisibility(View.GONE);
                            imageViewEditMoreMembersLabel.setImageResource(R.drawable.right_branco);
                            imageViewEditMoreMembersLabel.setPadding(LayoutUtilities.dp2px(VirtualGymTaskEditorActivity.this, 9),0 ,0 ,0);

                            infoDialog.dismiss();
                            // This runs after dismiss(). The final line of the outer click has
                            // already made the separator visible, so only this callback turns it
                            // off again.
                            viewSeparatorEditeRemoveSecNumSocio.setVisibility(View.GONE);

                        }
                    });

                    labels.add(getActivity().getString(R.string.no));
                    backgrounds.add(R.drawable.dialog_button_white_background);
                    colors.add("#121212");

                    listeners.add(new View.OnClickListener() {
                        public void onClick(View view) {

                            // Declining keeps the secondary members and leaves the separator
                            // shown.
                            viewSeparatorEditeRemoveSecNumSocio.setVisibility(View.VISIBLE);
                            infoDialog.dismiss();

                        }
                    });

                    LayoutUtilities.showMessageDialog(LayoutInflater.from(getActivity()), getString(R.string.eliminar_socios_sec), getString(R.string.eliminar_socios_sec_message), "#b4b4b4", labels, backgrounds, colors , listeners);

                }catch (Exception e){
                    e.printStackTrace();
                }

                // Runs as soon as the dialog is requested, before any answer is given. The
                // separator is shown whether or not the dialog was built.
                viewSeparatorEditeRemoveSecNumSocio.setVisibility(View.VISIBLE);
            }
        });

    }
}
