/*
 * Renders each anamnesis question as a list row whose answer widgets depend on each answer's
 * question type, and writes edits straight back into the answer objects. getView inflates a row
 * and hides every optional widget. For each answer it then shows a free-text observation field
 * (type 3), an S/N radio pair (type 4), a numeric field (type 5) or a text field (any other type).
 * Types 9999 and 9998 then swap that field for a 1/0 radio pair. Edits set the activity's static
 * changed flag, and type 9999 also asks the activity to recompute the risk factor.
 */
package com.syrevan.FMFitnessMove.library;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.syrevan.FMFitnessMove.R;
import com.syrevan.FMFitnessMove.VirtualGymFichaAnamneseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomListViewFichaAnamneseAdapter extends BaseAdapter {

	/**
	 * Position of the row whose observation field holds focus, or -1 when none does; it is shared
	 * by all rows, so a delayed focus request from one row cannot pull focus away from another.
	 */
	private int lastFocussedPosition = -1;
	private Handler handler = new Handler();

	// Declare Variables
	Context context;
	LayoutInflater inflater;
	HashMap<String, String> risco;

	private List<FichaAnamnese> items = null;

	VirtualGymFichaAnamneseActivity activity;

	/**
	 * Keeps the caller's list itself, so answers edited in the rows are seen by whoever holds that
	 * list; the activity is kept for the risk-factor callback.
	 */
	public CustomListViewFichaAnamneseAdapter(Context context, List<FichaAnamnese> items,VirtualGymFichaAnamneseActivity activity) {

		this.context = context;
		this.items = items;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public FichaAnamnese getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Inflates a fresh row on every call and ignores convertView, so each row's widgets and
	 * listeners belong to one position's question only.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Declare Variables
		View itemView = this.inflater.inflate(R.layout.ficha_anamnese_edit_row, parent, false);
		final ViewHolder viewHolder = new ViewHolder(itemView);

		final FichaAnamnese item = items.get(position);
		viewHolder.textViewDesc.setText(item.pergunta);

		// Every optional widget starts hidden; the answer loop below reveals only what its
		// question types need, and the checkbox is never shown.
		viewHolder.checkboxAnswer.setVisibility(View.GONE);
		viewHolder.editTextAnswer.setVisibility(View.GONE);
		viewHolder.editTextObs.setVisibility(View.GONE);
		viewHolder.radioGroupSN.setVisibility(View.GONE);
		viewHolder.viewSeparator.setVisibility(View.GONE);
		viewHolder.textViewQuant.setVisibility(View.GONE);

		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) viewHolder.textViewDesc.getLayoutParams();
		lp.weight = 10;
		viewHolder.textViewDesc.setLayoutParams(lp);

		// Bolding question with no response
		ArrayList<FichaAnamnese.FichaAnamneseRespostas> respostas = item.respostas;
		// A question with no answers gets a bold description and no answer widget, since the loop
		// below does not run.
		if(respostas.size() == 0) {
			viewHolder.textViewDesc.setTypeface(null, Typeface.BOLD);
		}

		// All answers share the same row widgets, so with several answers the last one's text or
		// check state is what shows.
		for (final FichaAnamnese.FichaAnamneseRespostas resp : respostas) {
			
			final Integer idTipoPergunta = resp.fk_idTipoPergunta;

	        if (idTipoPergunta == 3) {
				viewHolder.editTextObs.setVisibility(View.VISIBLE);
				// Text and hint are set before the watcher is added, so filling the field does not
				// mark the form as changed.
				viewHolder.editTextObs.setText(resp.resposta);
				viewHolder.editTextObs.setHint(resp.placeHolder);
				viewHolder.editTextObs.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// On gaining focus, posts a second focus request 200 ms later that runs
						// only if no row is recorded or this row already is, and then records this
						// position; losing focus clears the record so another row can claim it.
						if (hasFocus) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (lastFocussedPosition == -1 || lastFocussedPosition == position) {
										lastFocussedPosition = position;
										viewHolder.editTextObs.requestFocus();
									}
								}
							}, 200);
						} else {
							lastFocussedPosition = -1;
						}
					}
				});
				viewHolder.editTextObs.addTextChangedListener(new TextWatcher() {

	                @Override
	                public void onTextChanged(CharSequence s, int start, int before, int count) {
	                }

	                @Override
	                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	                }

	                @Override
	                public void afterTextChanged(Editable etxt) {
						// Any edit in any row marks the whole form as changed, and the answer
						// object is updated on every keystroke.
						VirtualGymFichaAnamneseActivity.changed  = true;
		                resp.resposta = etxt.toString();
	                }
	            });

			} else if (idTipoPergunta == 4) {
				viewHolder.radioGroupSN.setVisibility(View.VISIBLE);
				
				// Any stored value other than S, including N, shows as No; the check is set before
				// the listener is attached, so it does not count as a change.
				if(resp.resposta.equals("S")) {
					viewHolder.radioButtonSim.setChecked(true);
				} else {
					viewHolder.radioButtonNao.setChecked(true);
				}
				viewHolder.radioGroupSN.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						VirtualGymFichaAnamneseActivity.changed  = true;
						// Reads the two buttons instead of checkedId; if neither is checked, the
						// stored answer stays as it was.
						if(viewHolder.radioButtonSim.isChecked()) {
							resp.resposta = "S";
						}
						if(viewHolder.radioButtonNao.isChecked()) {
							resp.resposta = "N";
						}
					}
				});

			} else if (idTipoPergunta == 5) {
				viewHolder.editTextAnswer.setVisibility(View.VISIBLE);
				viewHolder.editTextAnswer.setText(resp.resposta);
				viewHolder.viewSeparator.setVisibility(View.VISIBLE);
				viewHolder.textViewQuant.setVisibility(View.VISIBLE);

				viewHolder.editTextAnswer.setInputType(InputType.TYPE_CLASS_NUMBER);
				viewHolder.editTextAnswer.setFocusable(true);
				viewHolder.editTextAnswer.setClickable(true);
				viewHolder.editTextAnswer.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Touching a field that shows the 0 or - placeholder empties it before
						// typing; returning false lets the EditText still handle the touch.
						if (viewHolder.editTextAnswer.getText().toString().equals("0") || viewHolder.editTextAnswer.getText().toString().equals("-")) {
							viewHolder.editTextAnswer.setText("");
						}
						return false;
					}
				});
				viewHolder.editTextAnswer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Leaving the field empty writes 0, and refocusing a field showing 0 or -
						// empties it; because setText fires the watcher below, blurring an empty
						// field stores 0 in the answer and sets changed.
						if (!hasFocus && TextUtils.isEmpty(viewHolder.editTextAnswer.getText().toString())) {
							viewHolder.editTextAnswer.setText("0");
						} else if (hasFocus && (viewHolder.editTextAnswer.getText().toString().equals("0") || viewHolder.editTextAnswer.getText().toString().equals("-"))) {
							viewHolder.editTextAnswer.setText("");
						}
					}
				});
				viewHolder.editTextAnswer.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable etxt) {
						VirtualGymFichaAnamneseActivity.changed  = true;
						resp.resposta = etxt.toString();
					}
				});
			} else {
				// Fallback for every type other than 3, 4 and 5, including 9999 and 9998, which
				// are turned into radios after this chain.
				viewHolder.editTextAnswer.setVisibility(View.VISIBLE);
				viewHolder.editTextAnswer.setText(resp.resposta);
				viewHolder.viewSeparator.setVisibility(View.VISIBLE);
				viewHolder.textViewQuant.setVisibility(View.VISIBLE);

				// Plain text input with the auto-complete flag.
				viewHolder.editTextAnswer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
				viewHolder.editTextAnswer.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (viewHolder.editTextAnswer.getText().toString().equals("0") || viewHolder.editTextAnswer.getText().toString().equals("-")) {
							viewHolder.editTextAnswer.setText("");
						}
						return false;
					}
				});
				viewHolder.editTextAnswer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Same placeholder rule as the numeric branch, but an emptied text answer
						// becomes - instead of 0.
						if (!hasFocus && TextUtils.isEmpty(viewHolder.editTextAnswer.getText().toString())) {
							viewHolder.editTextAnswer.setText("-");
						} else if (hasFocus && (viewHolder.editTextAnswer.getText().toString().equals("0") || viewHolder.editTextAnswer.getText().toString().equals("-"))) {
							viewHolder.editTextAnswer.setText("");
						}
					}
				});
				viewHolder.editTextAnswer.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable etxt) {
						VirtualGymFichaAnamneseActivity.changed  = true;
						resp.resposta = etxt.toString();
					}
				});
			}

	        // Runs after the if-chain, so these types first get the text-field setup from the
	        // fallback branch; this block hides that field, its quantity label and its separator
	        // again and shows a 1/0 radio pair.
	        if(idTipoPergunta == 9999 || idTipoPergunta == 9998) {
				viewHolder.radioGroupSN.setVisibility(View.VISIBLE);

				viewHolder.editTextAnswer.setVisibility(View.GONE);
				viewHolder.textViewQuant.setVisibility(View.GONE);
				viewHolder.viewSeparator.setVisibility(View.GONE);


				// Only the stored value 1 shows as Yes; anything else shows No.
				if(resp.resposta.equals("1")) {
					viewHolder.radioButtonSim.setChecked(true);
				} else {
					viewHolder.radioButtonNao.setChecked(true);
				}
				viewHolder.radioGroupSN.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// This listener does not set the changed flag; for type 9999 it asks the
						// activity to recompute the risk factor after storing the new 1 or 0.
						if(viewHolder.radioButtonSim.isChecked()) {
							resp.resposta = "1";
						}
						if(viewHolder.radioButtonNao.isChecked()) {
							resp.resposta = "0";
						}
						if(idTipoPergunta == 9999) activity.calcRiskFator();
					}
				});
			}
		}

		return itemView;
	}
	
	/**
	 * Looks up the row's widgets once, right after inflation, one holder per inflated row.
	 */
	private class ViewHolder {

		TextView textViewDesc;
		TextView textViewQuant;
		View viewSeparator;
		CheckBox checkboxAnswer;
		EditText editTextAnswer;
		EditText editTextObs;
		RadioGroup radioGroupSN;
		RadioButton radioButtonSim;
		RadioButton radioButtonNao;

		public ViewHolder(View v) {

			textViewDesc = (TextView) v.findViewById(R.id.textViewDesc);
			textViewQuant = (TextView) v.findViewById(R.id.textViewQuant);
			viewSeparator = (View) v.findViewById(R.id.viewSeparator);
			checkboxAnswer = (CheckBox) v.findViewById(R.id.checkboxAnswer);
			editTextAnswer = (EditText) v.findViewById(R.id.editTextAnswer);
			editTextObs = (EditText) v.findViewById(R.id.editTextObs);
			radioGroupSN = (RadioGroup) v.findViewById(R.id.radioGroupSN);
			radioButtonSim = (RadioButton) v.findViewById(R.id.radioButtonSim);
			radioButtonNao = (RadioButton) v.findViewById(R.id.radioButtonNao);
		}
	}
}
