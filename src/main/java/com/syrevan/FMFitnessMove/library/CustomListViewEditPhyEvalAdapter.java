/*
 * Builds one list row per evaluation variable and picks its widgets by the item's question type: a
 * checkbox for 4, a number field for 5, 6 and 7, an observation field for 3, and a bold title when
 * the type is null. Edits are written back into the item along with a validity code, and tagged
 * items publish their answer into the activity's shared tagValues map. Items with a formula get a
 * disabled field whose value comes from substituting tag values into the formula and evaluating it
 * with EvalEx. Each edit of a tagged field recomputes every registered formula that names that
 * tag, through the paired lists below. Because getView inflates a fresh row on every call, each
 * call first drops the item's old formula registrations and then registers the new views.
 */
package com.syrevan.FMFitnessMove.library;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrevan.FMFitnessMove.R;
import com.syrevan.FMFitnessMove.VirtualGymEditPhyEvalActivity;
import com.udojava.evalex.Expression;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Row adapter whose listeners mutate the items in place, so the list passed in ends up holding the
 * entered answers and validity codes.
 */
public class CustomListViewEditPhyEvalAdapter extends BaseAdapter{
    /**
     * Used for colors, string resources and the formula info dialog.
     */
    Context context;
    /**
     * The list is stored as given, so answers and validity set by the row listeners land in the
     * caller's objects.
     */
    private List<VariaveisAF> items;
    LayoutInflater inflater;

    /**
     * Formula rows, kept as pairs: the EditText at index i belongs to the item at the same index
     * in formulaListenersVAF. The two lists must always grow together. Each getView call replaces
     * the entries of its item, so only the views of the latest drawing of a row remain in the
     * lists.
     */
    private ArrayList<EditText> formulaListeners;
    private ArrayList<VariaveisAF> formulaListenersVAF;

    public CustomListViewEditPhyEvalAdapter(Context context, List<VariaveisAF> rowItems) {
        this.context = context;
        this.items = rowItems;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        formulaListeners = new ArrayList<>();
        formulaListenersVAF = new ArrayList<>();
    }

    @Override
    public int getCount() {return items.size(); }

    @Override
    public VariaveisAF getItem(int position) {return items.get(position); }

    /**
     * Every row reports id 0, so this adapter supplies no stable ids.
     */
    @Override
    public long getItemId(int position) {return 0; }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        // convertView is ignored, so each call creates a new row, holder and set of listeners.
        // This is why the formula registrations for the item are replaced further down.
        View root = inflater.inflate(R.layout.physical_evaluation_edit_row, parent, false);
        final ViewHolder holder = new ViewHolder(root);
        final LinearLayout linearLayout = (LinearLayout) root.findViewById(R.id.linearLayoutRow);
        // *** proceed the data to populate the widgets ***
        final VariaveisAF item = items.get(position);

        // Cleared first because append is used below. Required rows (required == 1) get a "* "
        // prefix ahead of the description.
        holder.textViewDesc.setText("");
        if (item.required != null && item.required == 1) {
            holder.textViewDesc.setText("* ");
        }

        // Rows of type 1 and title rows show descricao. Question rows show descricaoVariavel and
        // get horizontal padding, which indents them under their title.
        if (item.type == 1) {
            holder.textViewDesc.append(item.descricao);
        }  else if (item.idTipoPergunta == null) {
           holder.textViewDesc.append(item.descricao);
        } else {
            holder.textViewDesc.append(item.descricaoVariavel);
            linearLayout.setPadding(40, 5, 40, 5);
        }

        // Both fields clear a "0" or "-" placeholder on touch, whether or not they are shown.
        setOnTouchListner(holder.editTextAnswer);
        setOnTouchListner(holder.editTextObs);

        // Hidden by default. Only the formula branch of type 5 shows the info button, and only
        // type 3 shows the observation field.
        holder.imageButtonInfoFormula.setVisibility(View.GONE);
        holder.editTextObs.setVisibility(View.GONE);

        if (item.idTipoPergunta != null) {
            if ( item.idTipoPergunta == 4) {//BOOLEAN
                holder.textViewUnit.setText("");
                holder.editTextAnswer.setVisibility(View.GONE);
                holder.checkboxAnswer.setVisibility(View.VISIBLE);

                // Only "0" and the empty answer mean unchecked; any other answer shows as checked.
                if (item.getAnswer().equals("0")) {
                    holder.checkboxAnswer.setChecked(false);
                } else if (item.getAnswer().equals("")) {
                    holder.checkboxAnswer.setChecked(false);
                } else {
                    holder.checkboxAnswer.setChecked(true);
                }

                // The listener is attached after setChecked, so filling in the initial state
                // neither sets the changed flag nor rewrites the answer.
                holder.checkboxAnswer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        VirtualGymEditPhyEvalActivity.changed = true;
                        if (isChecked) {
                            item.setAnswer("1");
                        } else {
                            item.setAnswer("0");
                        }
                    }
                });

            }else if ( item.idTipoPergunta == 5) {//TEXT NUMBER
                holder.textViewUnit.setText(item.abreviaturaUnidade);
                holder.editTextAnswer.setVisibility(View.VISIBLE);
                holder.checkboxAnswer.setVisibility(View.GONE);

                // Filled before the text watcher is added at the end of getView, so showing a
                // stored answer does not mark the evaluation as changed.
                holder.editTextAnswer.setText(item.getAnswer());

                if (item.hasFormula) {
                    holder.imageButtonInfoFormula.setVisibility(View.VISIBLE);
                    // Opens a message dialog that shows the formula with tags replaced by their
                    // descriptions. The single OK button's listener dismisses customDialog.
                    holder.imageButtonInfoFormula.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                final Dialog customDialog = LayoutUtilities.getCustomDialog(context);
                                ArrayList<String> buttonsList = new ArrayList<String>();
                                ArrayList<Integer> buttonsDrawable = new ArrayList<Integer>();
                                ArrayList<String> buttonsColors = new ArrayList<String>();
                                ArrayList<View.OnClickListener> buttonsListeners = new ArrayList<View.OnClickListener>();

                                buttonsList.add("OK");
                                buttonsDrawable.add(R.drawable.dialog_button_white_background);
                                buttonsColors.add("#121212");
                                buttonsListeners.add(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        customDialog.dismiss();
                                    }
                                });

                                LayoutUtilities.showMessageDialog(LayoutInflater.from(context), "",
                                        context.getString(R.string.edit_phy_eval_adapter_1)  + " "
                                                + getFormulaToDisplay(item.formula),
                                        "#ffffff",
                                        buttonsList, buttonsDrawable, buttonsColors, buttonsListeners);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

            } else if (item.idTipoPergunta == 6 || item.idTipoPergunta == 7) {//TEXT NUMERIC
                holder.textViewUnit.setText(item.abreviaturaUnidade);
                holder.editTextAnswer.setVisibility(View.VISIBLE);
                holder.checkboxAnswer.setVisibility(View.GONE);

                holder.editTextAnswer.setText(item.getAnswer());
                // Assumes the field sits in a LinearLayout, since the cast needs
                // LinearLayout.LayoutParams. Weight 3 widens the answer field for these types.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.editTextAnswer.getLayoutParams();
                params.weight = 3;
                holder.editTextAnswer.setLayoutParams(params);

            } else if (item.idTipoPergunta == 3) {//TEXT STRING
                holder.textViewUnit.setText(item.abreviaturaUnidade);
                holder.editTextAnswer.setVisibility(View.VISIBLE);
                holder.checkboxAnswer.setVisibility(View.GONE);

                // For text answers the unit and answer field are hidden, leaving only editTextObs,
                // and the description is widened to weight 10.
                holder.textViewUnit.setVisibility(View.GONE);
                holder.editTextAnswer.setVisibility(View.GONE);
                holder.editTextObs.setVisibility(View.VISIBLE);

                holder.editTextObs.setText(item.getAnswer());
                LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) holder.textViewDesc.getLayoutParams();
                params2.weight = 10;
                holder.textViewDesc.setLayoutParams(params2);
            }

            // Applied to both fields, including the hidden one, so both carry the item's input
            // type and validity color.
            setInputTypesAndInicialColors(holder.editTextAnswer, item);
            setInputTypesAndInicialColors(holder.editTextObs, item);

        } else {//TITLE
            holder.textViewUnit.setVisibility(View.GONE);
            holder.editTextAnswer.setVisibility(View.GONE);
            holder.checkboxAnswer.setVisibility(View.GONE);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.textViewDesc.getLayoutParams();
            params.weight = 10;
            holder.textViewDesc.setLayoutParams(params);
            holder.textViewDesc.setTypeface(null, Typeface.BOLD);
        }

        // Boolean and title rows get no text watcher. Every other question row watches both
        // fields, and either one can write the answer.
        if (item.idTipoPergunta != null && item.idTipoPergunta != 4) {
            addTextChangedListener(holder.editTextAnswer, item);
            addTextChangedListener(holder.editTextObs, item);
        }

        // Drops the views registered for this item by an earlier drawing, so recalculations do not
        // write into discarded rows and the lists do not grow with each redraw.
        removeFormulaListeners(item);
        // A formula item registers both of its fields, so both receive recalculated values. The
        // watchers are already attached, so a value set here runs the validation and tag
        // propagation.
        checkIfHasFormula(holder.editTextAnswer, item);
        checkIfHasFormula(holder.editTextObs, item);

        return root;
    }

    /**
     * Walks backwards so a removal does not shift indexes still to be visited. It removes the same
     * index from both lists to keep the pairs aligned, and matches items by identity.
     */
    private void removeFormulaListeners(VariaveisAF item) {
        for (int j = formulaListenersVAF.size() - 1; j >= 0; j--) {
            if (formulaListenersVAF.get(j) == item) {
                formulaListenersVAF.remove(j);
                formulaListeners.remove(j);
            }
        }
    }

    /**
     * Collects each %{name} tag, where name holds no %, { or }, and replaces the ones found in
     * tagValues. If "%{" or "}" is still present, for example from an unknown tag, the result is
     * null. Otherwise EvalEx evaluates the text and the result is rounded HALF_UP to casasDecimais
     * places. Example: "%{a}/%{b}" with a = "10" and b = "4" becomes "10/4", which gives 2.5, or
     * 2.50 with two places. An evaluation error, such as an empty tag value leaving "10/", also
     * gives null.
     */
    private BigDecimal calculateformula(String formula, Integer casasDecimais) {
        ArrayList<String> allMatchesTags = new ArrayList<>();
        Matcher mat = Pattern.compile("\\%\\{[^\\%\\{\\}]*\\}").matcher(formula);
        while (mat.find()) {
            String tag = mat.group().replace("%{", "").replace("}", "");
            allMatchesTags.add(tag);
        }

        for (String tag : allMatchesTags) {
            if (VirtualGymEditPhyEvalActivity.tagValues.containsKey(tag)) {
                formula = formula.replace("%{" + tag + "}", VirtualGymEditPhyEvalActivity.tagValues.get(tag));
            }
        }

        if (formula.contains("%{") || formula.contains("}")) {
            return null;
        } else {
            try {
                BigDecimal result = new Expression(formula).eval();
                return result.setScale(casasDecimais, RoundingMode.HALF_UP);
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Replaces tags with their descriptions from tagDescriptions and leaves tags without a
     * description as %{name}. Spacing is added after substitution, so a / * - or + inside a
     * description is also padded with spaces.
     */
    private String getFormulaToDisplay(String formula) {
        ArrayList<String> allMatchesTags = new ArrayList<>();
        Matcher mat = Pattern.compile("\\%\\{[^\\%\\{\\}]*\\}").matcher(formula);
        while (mat.find()) {
            String tag = mat.group().replace("%{", "").replace("}", "");
            allMatchesTags.add(tag);
        }

        for (String tag : allMatchesTags) {
            if (VirtualGymEditPhyEvalActivity.tagDescriptions.containsKey(tag)) {
                formula = formula.replace("%{" + tag + "}", VirtualGymEditPhyEvalActivity.tagDescriptions.get(tag));
            }
        }

        formula = formula.replace("/", " / ");
        formula = formula.replace("*", " * ");
        formula = formula.replace("-", " - ");
        formula = formula.replace("+", " + ");

        return formula;
    }

    /**
     * Returning false lets the EditText still handle the touch for focus and cursor placement.
     * Clearing the placeholder fires the text watcher with "", which marks a required item invalid
     * (3).
     */
    private void setOnTouchListner(final EditText editText) {
        editText.setFocusable(true);
        editText.setClickable(true);
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                EditText et = (EditText) v;
                if (et.getText().toString().equals("0") || et.getText().toString().equals("-")) {
                    et.setText("");
                }
                return false;
            }
        });
    }

    private void setOnFocusListener(final EditText editText, final VariaveisAF item) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && TextUtils.isEmpty(editText.getText().toString())) {
                    if (item.inputType.equals("FLOAT") || item.inputType.equals("DOUBLE")) {
                        editText.setText("0");
                    } else if (item.inputType.equals("INT")) {
                        editText.setText("0");
                    } else if (item.inputType.equals("STRING")) {
                        editText.setText("-");
                    } else {
                        editText.setText("0");
                    }
                } else {
                    if (editText.getText().toString().equals("0") || editText.getText().toString().equals("-")) {
                        editText.setText("");
                    }
                }
            }
        });
    }

    /**
     * FLOAT and DOUBLE allow decimals and INT allows digits only. Other types get auto-complete
     * text, except type 3, which keeps the layout's input type. Validity 2 and 3 are shown in red
     * and 1 in black; any other value leaves the layout color.
     */
    private void setInputTypesAndInicialColors(final EditText editText, final VariaveisAF item) {
        if (item.inputType.equals("FLOAT") || item.inputType.equals("DOUBLE")) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else if (item.inputType.equals("INT")) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            if (item.idTipoPergunta != 3) {
                editText.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
            }
        }

        if (item.getValid() == 2) {
            editText.setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_dark));
        } else if (item.getValid() == 3){
            editText.setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_dark));
        } else if (item.getValid() == 1) {
            editText.setTextColor(ContextCompat.getColor(context, R.color.blackColorLetters));
        }
    }

    /**
     * Sets the changed flag on every change and classifies the text in order. A full regex match
     * that is not a placeholder is valid (1). An empty value or the placeholder on an optional
     * item is also 1. An empty value or the placeholder on a required item is 3. Anything else is
     * 2. Example: a required INT item showing "0" skips the first branch because of the
     * placeholder test, then lands on validity 3 in red. The text is stored as the answer in every
     * case.
     */
    public void addTextChangedListener(final EditText editText, final VariaveisAF item) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                VirtualGymEditPhyEvalActivity.changed = true;
                if (s.toString().matches(item.regex)
                        && !s.toString().equals("0") && !s.toString().equals("-")) {
                    item.setAnswer(s.toString());
                    item.setValid(1);
                    editText.setTextColor(ContextCompat.getColor(context, R.color.blackColorLetters));
                } else if ((s.toString().equals("")  && item.required == 0)
                        || (s.toString().equals("0") && !item.inputType.equals("STRING") && item.required == 0)
                        || (s.toString().equals("-") && item.inputType.equals("STRING") && item.required == 0)) {
                    item.setAnswer(s.toString());
                    item.setValid(1);
                    editText.setTextColor(ContextCompat.getColor(context, R.color.blackColorLetters));
                } else if (s.toString().equals("") &&  item.required == 1) {
                    item.setAnswer(s.toString());
                    item.setValid(3);
                    editText.setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_dark));
                }  else if ((s.toString().equals("0") && !item.inputType.equals("STRING") && item.required == 1)) {
                    item.setAnswer(s.toString());
                    item.setValid(3);
                    editText.setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_dark));
                } else if (s.toString().equals("-") && item.inputType.equals("STRING") && item.required == 1) {
                    item.setAnswer(s.toString());
                    item.setValid(3);
                    editText.setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_dark));
                } else {
                    item.setAnswer(s.toString());
                    item.setValid(2);
                    editText.setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_dark));
                }

                // The new answer is published under the item's tag, then each registered formula
                // containing that tag is recomputed. i follows the index in the paired list. A
                // null or zero result clears the field. Setting that text fires the formula
                // field's own watcher, so a formula item with a tag can trigger further
                // recalculation.
                if (item.hasTag) {
                    VirtualGymEditPhyEvalActivity.tagValues.put(item.tag, item.getAnswer());
                    int i = 0;
                    for (VariaveisAF formulaItem : formulaListenersVAF) {
                        if (formulaItem.hasFormula && formulaItem.formula.contains("%{" + item.tag + "}")) {
                            BigDecimal result = calculateformula(formulaItem.formula, formulaItem.casasDecimais);
                            if (result != null) {
                                if (result.compareTo(BigDecimal.ZERO) == 0) {
                                    formulaListeners.get(i).setText("");
                                } else {
                                    formulaListeners.get(i).setText(String.valueOf(result));
                                }
                            } else {
                                formulaListeners.get(i).setText("");
                            }

                        }
                        i++;
                    }
                }
            }
        });
    }


    /**
     * Registers the field and item as a pair, disables the field and shows the initial result.
     * Unlike the watcher path, a null or zero result leaves the text set earlier from getAnswer in
     * place. The tag value is published last, so formulas recomputed later can read it.
     */
    public void checkIfHasFormula(EditText editText, VariaveisAF item) {
        if (item.hasFormula) {
            editText.setEnabled(false);
            formulaListeners.add(editText);
            formulaListenersVAF.add(item);
            BigDecimal result = calculateformula(item.formula, item.casasDecimais);
            if (result != null) {
                if (result.compareTo(BigDecimal.ZERO) != 0) {
                    editText.setText(String.valueOf(result));
                }
            }
        } else {
            editText.setEnabled(true);
        }
        if (item.hasTag) {
            VirtualGymEditPhyEvalActivity.tagValues.put(item.tag, item.getAnswer());
        }
    }

    /**
     * Built fresh in each getView call and not stored on the row; it only groups the lookups of
     * the row's widgets.
     */
    private class ViewHolder {
        TextView textViewDesc;
        TextView textViewUnit;
        CheckBox checkboxAnswer;
        EditText editTextAnswer;
        EditText editTextObs;
        ImageButton imageButtonInfoFormula;

        public ViewHolder(View v) {
            textViewDesc = (TextView)v.findViewById(R.id.textViewDesc);
            textViewUnit = (TextView)v.findViewById(R.id.textViewUnit);
            checkboxAnswer = (CheckBox)v.findViewById(R.id.checkboxAnswer);
            editTextAnswer =(EditText)v.findViewById(R.id.editTextAnswer);
            editTextObs =(EditText)v.findViewById(R.id.editTextObs);
            imageButtonInfoFormula =(ImageButton)v.findViewById(R.id.imageButtonInfoFormula);
        }
    }
}
