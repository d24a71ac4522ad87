/*
 * Lets the user edit the numbers and the note of one exercise in a training plan, then hands the
 * edited data back to the calling screen as an activity result. onCreate reads the exercise name,
 * a newline-separated values string of "label: value" lines, the note and two pass-through extras.
 * It then shows one label and one input per line when there are 2, 4 or 5 lines. save() is the
 * only exit: the save button, the action bar's up arrow and the back key all call it, so leaving
 * the screen always returns a result. It rebuilds the values from the inputs, sets exitDialogFlag
 * when anything differs from what came in, and finishes.
 */
package com.syrevan.FMFitnessMove;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.ConstantsNew;

public class VirtualGymEditExerciseValuesActivity extends CustomAppCompatActivity {

    private String nome;
    /**
     * Raw values string from the intent. Both onCreate and save split it on newlines, so its line
     * count decides which inputs are shown and which are written back.
     */
    private String values;
    private String obs;
    /**
     * plano and sequencia are never shown or edited; save copies them unchanged into the result
     * intent.
     */
    private String plano;
    private String sequencia;
    private Button buttonSave;
    private EditText editText1;
    private EditText editText2;
    private EditText editText3;
    private EditText editText4;
    private EditText editText5;
    private EditText editTextObs;
    private TextView textViewNome;
    private TextView textView1;
    private TextView textView2;
    private TextView textView3;
    private TextView textView4;
    private TextView textView5;
    /**
     * Set in save() when the note or any shown value differs from the incoming one. It starts
     * false, is only ever set to true, and goes back in the result under the same name.
     */
    private Boolean exitDialogFlag = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_training_plan_exercise);
        LayoutUtilities.correctRotation(VirtualGymEditExerciseValuesActivity.this);
        // Views must be bound before the extras are applied below, because every setText call uses
        // these fields.
        importarAssets();
        Bundle bundle = getIntent().getExtras();
        // getExtras() is used without a null check, so the caller must supply these extras. values
        // in particular must be non-null because it is split right away.
        nome = bundle.getString("nome");
        values = bundle.getString("values");
        obs = bundle.getString("obs");
        plano = bundle.getString("plano");
        sequencia = bundle.getString("sequencia");
        // Each line is expected as "label: value". Example: "Series: 3\nReps: 12" splits into two
        // lines, so textView1 shows Series, editText1 shows 3, textView2 shows Reps and editText2
        // shows 12.
        String[] valuesSplit = values.split("\n");
        textViewNome.setText(nome);
        editTextObs.setText(obs);
        buttonSave.setText(R.string.VirtualGymEditExerciseValuesActivity_1);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        // Only 5, 4 and 2 lines are handled. Any other count matches no branch and leaves the rows
        // as the layout defines them.
        if(valuesSplit.length == 5){
            textView1.setText(valuesSplit[0].split(": ")[0]);
            textView2.setText(valuesSplit[1].split(": ")[0]);
            textView3.setText(valuesSplit[2].split(": ")[0]);
            textView4.setText(valuesSplit[3].split(": ")[0]);
            textView5.setText(valuesSplit[4].split(": ")[0]);
            editText1.setText(valuesSplit[0].split(": ")[1]);
            editText2.setText(valuesSplit[1].split(": ")[1]);
            editText3.setText(valuesSplit[2].split(": ")[1]);
            editText4.setText(valuesSplit[3].split(": ")[1]);
            editText5.setText(valuesSplit[4].split(": ")[1]);
        }

        // With four lines the fifth row is hidden, so the form shows exactly the lines given.
        if(valuesSplit.length == 4){
            textView5.setVisibility(View.GONE);
            editText5.setVisibility(View.GONE);
            textView1.setText(valuesSplit[0].split(": ")[0]);
            textView2.setText(valuesSplit[1].split(": ")[0]);
            textView3.setText(valuesSplit[2].split(": ")[0]);
            textView4.setText(valuesSplit[3].split(": ")[0]);
            editText1.setText(valuesSplit[0].split(": ")[1]);
            editText2.setText(valuesSplit[1].split(": ")[1]);
            editText3.setText(valuesSplit[2].split(": ")[1]);
            editText4.setText(valuesSplit[3].split(": ")[1]);
        }

        if(valuesSplit.length == 2){
            textView3.setVisibility(View.GONE);
            editText3.setVisibility(View.GONE);
            textView4.setVisibility(View.GONE);
            editText4.setVisibility(View.GONE);
            textView5.setVisibility(View.GONE);
            editText5.setVisibility(View.GONE);
            textView1.setText(valuesSplit[0].split(": ")[0]);
            textView2.setText(valuesSplit[1].split(": ")[0]);
            editText1.setText(valuesSplit[0].split(": ")[1]);
            editText2.setText(valuesSplit[1].split(": ")[1]);
        }
        // An empty string still splits into one element, so none of the branches above run. This
        // separate check hides all five rows, leaving only the name and the note.
        if(values.equals("")){
            textView1.setVisibility(View.GONE);
            editText1.setVisibility(View.GONE);
            textView2.setVisibility(View.GONE);
            editText2.setVisibility(View.GONE);
            textView3.setVisibility(View.GONE);
            editText3.setVisibility(View.GONE);
            textView4.setVisibility(View.GONE);
            editText4.setVisibility(View.GONE);
            textView5.setVisibility(View.GONE);
            editText5.setVisibility(View.GONE);
        }
        getSupportActionBar().setTitle(R.string.VirtualGymEditExerciseValuesActivity_2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer id = item.getItemId();
        // The up arrow saves and finishes instead of navigating, so it returns the same result as
        // the save button.
        if (id == android.R.id.home) {
            save();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called; save() sets the result and finishes the activity
        // itself.
        save();
    }

    /**
     * Binds the views and gives each of the five inputs the same focus rule.
     */
    private void importarAssets() {
        textView1 = (TextView) findViewById(R.id.textView1);
        textView2 = (TextView) findViewById(R.id.textView2);
        textView3 = (TextView) findViewById(R.id.textView3);
        textView4 = (TextView) findViewById(R.id.textView4);
        textView5 = (TextView) findViewById(R.id.textView5);
        textViewNome = (TextView) findViewById(R.id.textViewNome);
        editText1 = (EditText) findViewById(R.id.editText1);
        editText2 = (EditText) findViewById(R.id.editText2);
        editText3 = (EditText) findViewById(R.id.editText3);
        editText4 = (EditText) findViewById(R.id.editText4);
        editText5 = (EditText) findViewById(R.id.editText5);
        editTextObs = (EditText) findViewById(R.id.editTextObs);
        buttonSave =  (Button) findViewById(R.id.buttonSave);

        editText1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus==false && TextUtils.isEmpty(editText1.getText().toString())){
                    // an empty field that loses focus falls back to 0
                    editText1.setText("0");
                }
                else{
                    // When a field holding just "0" gains focus it is cleared, so typing starts
                    // from empty. Together with the blur rule, a field never stays empty once the
                    // user leaves it.
                    if(hasFocus && editText1.getText().toString().equals("0"))
                        editText1.setText("");
                }
            }
        });

        editText2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus==false && TextUtils.isEmpty(editText2.getText().toString())){
                    // an empty field that loses focus falls back to 0
                    editText2.setText("0");
                }
                else{
                    if(hasFocus && editText2.getText().toString().equals("0"))
                        editText2.setText("");
                }
            }
        });

        editText3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus==false && TextUtils.isEmpty(editText3.getText().toString())){
                    // an empty field that loses focus falls back to 0
                    editText3.setText("0");
                }
                else{
                    if(hasFocus && editText3.getText().toString().equals("0"))
                        editText3.setText("");
                }
            }
        });

        editText4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus==false && TextUtils.isEmpty(editText4.getText().toString())){
                    // an empty field that loses focus falls back to 0
                    editText4.setText("0");
                }
                else{
                    if(hasFocus && editText4.getText().toString().equals("0"))
                        editText4.setText("");
                }
            }
        });

        editText5.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus==false && TextUtils.isEmpty(editText5.getText().toString())){
                    // an empty field that loses focus falls back to 0
                    editText5.setText("0");
                }
                else{
                    if(hasFocus && editText5.getText().toString().equals("0"))
                        editText5.setText("");
                }
            }
        });

    }

    /**
     * Builds the result from the inputs and closes the screen. Hidden inputs are also filled with
     * "0", but they are never appended, because the branches below write only as many lines as the
     * incoming string had.
     */
    public void save(){
        String[] valuesSplit = values.split("\n");
        StringBuilder stringBufferFinal = new StringBuilder("");

        // Empty inputs become "0" first, so both the written values and the change checks below
        // see a number, matching the blur rule in importarAssets.
        if(editText1.getText().toString().equals(""))
            editText1.setText("0");
        if(editText2.getText().toString().equals(""))
            editText2.setText("0");
        if(editText3.getText().toString().equals(""))
            editText3.setText("0");
        if(editText4.getText().toString().equals(""))
            editText4.setText("0");
        if(editText5.getText().toString().equals(""))
            editText5.setText("0");

        // The note is compared with the one received; any edit to it sets the flag even if no
        // value changed.
        if(!editTextObs.getText().toString().equals(obs))
            exitDialogFlag = true;

        // The result holds only the input contents, one per line, without the incoming labels, and
        // any ": " typed into an input is collapsed to ":". Example: for "Series: 3\nReps: 12",
        // inputs 3 and 15 give "3\n15", and since 15 differs from 12 the flag becomes true.
        if(valuesSplit.length == 5){
            stringBufferFinal.append(editText1.getText().toString().replace(": ", ":"));
            stringBufferFinal.append("\n" + editText2.getText().toString().replace(": ", ":"));
            stringBufferFinal.append("\n" + editText3.getText().toString().replace(": ", ":"));
            stringBufferFinal.append("\n" + editText4.getText().toString().replace(": ", ":"));
            stringBufferFinal.append("\n" + editText5.getText().toString().replace(": ", ":"));
            // Each input is compared with the value part of the matching incoming line. The order
            // of these checks does not matter, since each one only sets the flag.
            if(!editText4.getText().toString().equals(valuesSplit[3].split(": ")[1]))
                exitDialogFlag = true;
            if(!editText5.getText().toString().equals(valuesSplit[4].split(": ")[1]))
                exitDialogFlag = true;
            if(!editText3.getText().toString().equals(valuesSplit[2].split(": ")[1]))
                exitDialogFlag = true;
            if(!editText1.getText().toString().equals(valuesSplit[0].split(": ")[1]))
                exitDialogFlag = true;
            if(!editText2.getText().toString().equals(valuesSplit[1].split(": ")[1]))
                exitDialogFlag = true;
        }

        if(valuesSplit.length == 4){
            stringBufferFinal.append(editText1.getText().toString().replace(": ", ":"));
            stringBufferFinal.append("\n" + editText2.getText().toString().replace(": ", ":"));
            stringBufferFinal.append("\n" + editText3.getText().toString().replace(": ", ":"));
            stringBufferFinal.append("\n" + editText4.getText().toString().replace(": ", ":"));
            if(!editText4.getText().toString().equals(valuesSplit[3].split(": ")[1]))
                exitDialogFlag = true;
            if(!editText3.getText().toString().equals(valuesSplit[2].split(": ")[1]))
                exitDialogFlag = true;
            if(!editText1.getText().toString().equals(valuesSplit[0].split(": ")[1]))
                exitDialogFlag = true;
            if(!editText2.getText().toString().equals(valuesSplit[1].split(": ")[1]))
                exitDialogFlag = true;
        }

        if(valuesSplit.length == 2){
            stringBufferFinal.append(editText1.getText().toString().replace(": ", ":"));
            stringBufferFinal.append("\n" + editText2.getText().toString().replace(": ", ":"));
            if(!editText1.getText().toString().equals(valuesSplit[0].split(": ")[1]))
                exitDialogFlag = true;
            if(!editText2.getText().toString().equals(valuesSplit[1].split(": ")[1]))
                exitDialogFlag = true;
        }

        // The name, plano and sequencia go back as received. If the incoming values string was
        // empty, no branch ran and the written values are empty too.
        Intent mIntent = new Intent();
        mIntent.putExtra("nome", nome);
        mIntent.putExtra("values", stringBufferFinal.toString());
        mIntent.putExtra("obs", editTextObs.getText().toString());
        mIntent.putExtra("plano", plano);
        mIntent.putExtra("sequencia", sequencia);
        mIntent.putExtra("exitDialogFlag", exitDialogFlag);
        // The result code is the same whether or not anything changed; the caller tells the two
        // cases apart through exitDialogFlag.
        setResult(ConstantsNew.EXERCISE_SUCCESS, mIntent);
        VirtualGymEditExerciseValuesActivity.this.finish();
    }

}
