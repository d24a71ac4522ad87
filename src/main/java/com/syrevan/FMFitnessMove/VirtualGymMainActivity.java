/*
 * Shows one exercise at a time from the shared training-plan singleton, restyling the screen for
 * its type (functional, cardio, strength or stretching) and filling four label/value pairs with
 * that type's data. The plan letter and the current sequence number are not kept in fields: the
 * navigation, registration and dialog handlers read them back from the plan label and the number
 * label. onCreate and onActivityResult choose the exercise from intent extras, and each display
 * path calls configWidget first and then a mostrarDados method, which records the sequence and
 * refreshes the image. Registration opens the data-entry screen and passes its change result up to
 * this screen's caller, and the plan-type list can send back a new type or exercise to show.
 */
package com.syrevan.FMFitnessMove;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrevan.FMFitnessMove.library.Alongamentos;
import com.syrevan.FMFitnessMove.library.CardioFitness;
import com.syrevan.FMFitnessMove.library.ConstantsNew;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.ListaPlanoTreino;
import com.syrevan.FMFitnessMove.library.Musculacao;
import com.syrevan.FMFitnessMove.library.SubPlanoTreino;
import com.syrevan.FMFitnessMove.library.TreinoFuncional;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * State is split between fields and widgets: currentExercise and sequencia track the exercise on
 * screen, while the plan letter comes from the last character of textViewPlano and the sequence
 * from the text of numExercicio.
 */
public class VirtualGymMainActivity extends CustomAppCompatActivity{

    private TextView nomeExercicio;
    private TextView numExercicio;
    private TextView totalExercicios;
    private TextView dadosPrimeiroCampo;
    private TextView dadosSegundoCampo;
    private TextView dadosTerceiroCampo;
    private TextView primeiroCampo;
    private TextView segundoCampo;
    private TextView terceiroCampo;
    private TextView quartoCampo;
    private TextView dadosQuartoCampo;
    private TextView planoTreinoTextView;
    private TextView textViewPlano;
    private Button bt_info_icon;
    private Button bt_observationsExe;
    /**
     * Shared singleton holding every plan's exercises; each lookup below passes the plan letter
     * and, for typed lookups, a type name string such as "Musculacao".
     */
    ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
    private String numSocio;
    private ImageButton nextButton;
    private ImageButton previousButton;
    private ImageButton bt_imagemExercicio;


    //LAYOUTS QUE VÃO SER ALTERADOS DEPENDENDO DO PLANO DE TREINO
    private LinearLayout linearLayoutBackDataExe;
    private LinearLayout linearLayoutBackNameExe;
    private LinearLayout linearLayoutBirthday;
    private LinearLayout linearLayoutBackMain;
    private ImageView imageViewBackExe;

    private Button bt_registarDados;

    private Handler mHandler = new Handler();
    private Handler mHandler2 = new Handler();

    /**
     * Sequence of the exercise on screen, copied by each mostrarDados method and sent as the
     * "sequence" extra; it stays "0" until an exercise is shown, and a null exercise leaves the
     * previous value in place.
     */
    String sequencia = "0";

    /**
     * Must be assigned before the matching mostrarDados call, because changeImg reads it to choose
     * the image and registTrainingData reads it for the category and plan type.
     */
    SubPlanoTreino currentExercise;

    /**
     * Reads the member number, plan letter, exercise type and sequence from the launching intent,
     * styles the screen for that type, shows the exercise and then checks the birthday.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before importarAssets, since findViewById finds nothing without
        // it and every later view call would fail.
        setContentView(R.layout.main);
        LayoutUtilities.correctRotation(this);

        importarAssets();

        // Hidden from the start; each display method hides it again, so no path in this screen
        // turns it on.
        bt_info_icon.setVisibility(View.GONE);

        //OBTER DADOS DO MENU DE PLANOS
        Bundle extras = getIntent().getExtras();
        // All four extras must be present: getExtras returns null for an intent without extras,
        // and resultTypePlan is compared with equals further down.
        this.numSocio = extras.getString("numSocio");
        // The plan label must end with this letter, because alterarIconPlanoTreino,
        // registTrainingData, the navigation handlers and both dialogs recover the plan with
        // charAt(length - 1).
        char plano=extras.getChar("resultPlan");

        //SETAR PLANO ATUAL
        textViewPlano.setText(String.format(getString(R.string.VirtualGymMainActivity_1),plano));
        //NUMERO DE EXERCICIOS DISPONIVEIS NO PLANO DE TREINO
        totalExercicios.setText("T: " + planoTreino.receberExerciciosPorPlano(plano));

        String resultTypePlan=extras.getString("resultTypePlan");
        String resultFromExercises=extras.getString("resultFromExercises");

        // The type name chooses the configWidget index (0 functional, 1 cardio, 2 strength, 3
        // stretching) and the exercise by its sequence string; an unknown type shows nothing and
        // leaves currentExercise null, so registTrainingData and changeImg return early.
        if (resultTypePlan.equals("TreinoFuncional")) {
            configWidget(0);
            // The lookup runs once for currentExercise and again for the display call; both must
            // yield the same exercise, or the image and the registered category would not match
            // the text shown.
            currentExercise = planoTreino.receberExerciciosPelaSequencia("TreinoFuncional",plano,resultFromExercises);
            mostrarDadosExercicioTreinoFuncional((TreinoFuncional) planoTreino.receberExerciciosPelaSequencia("TreinoFuncional",plano,resultFromExercises),plano);
        }else if (resultTypePlan.equals("CardioFitness")) {
            configWidget(1);
            currentExercise = planoTreino.receberExerciciosPelaSequencia("CardioFitness",plano,resultFromExercises);
            mostrarDadosExercicioCardio((CardioFitness) planoTreino.receberExerciciosPelaSequencia("CardioFitness",plano,resultFromExercises),plano);
        }else if (resultTypePlan.equals("Musculacao")) {
            configWidget(2);
            currentExercise = planoTreino.receberExerciciosPelaSequencia("Musculacao",plano,resultFromExercises);
            mostrarDadosExercicioMusculacao((Musculacao) planoTreino.receberExerciciosPelaSequencia("Musculacao",plano,resultFromExercises),plano);
        }else if (resultTypePlan.equals("Alongamentos")) {
            configWidget(3);
            currentExercise = planoTreino.receberExerciciosPelaSequencia("Alongamentos",plano,resultFromExercises);
            mostrarDadosExercicioAlongamentos((Alongamentos)planoTreino.receberExerciciosPelaSequencia("Alongamentos",plano,resultFromExercises),plano);
        }

        //VERIFICAR SE O UTILIZADOR FAZ ANOS JA
        checkBirthdayDateOfUser();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.lista_exercicios);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every menu item closes the screen, including the home/up arrow enabled in onCreate; no
        // result is set here, so the caller receives whatever setResult onActivityResult stored
        // earlier, if any.
        finish();

        return true;
    }

    public void checkBirthdayDateOfUser(){

        try {

            // Keeps only today's day and month, for example "14-03", so the year of birth plays no
            // part.
            SimpleDateFormat dataFomatada = new SimpleDateFormat("dd-MM");
            String dataActual = dataFomatada.format(new Date());

            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            // A missing birthday yields "-", which contains a dash but splits into an array with
            // no second element, so the index below throws and the outer catch clears the
            // background.
            String dataNascimento = prefs.getString("dataDeNascimento", "-");

            String[] split_dataActual = new String[2];
            String[] split_dataNascimento = new String[2];
            // When neither value has a dash the arrays stay full of nulls, and parseInt(null)
            // throws a NumberFormatException into the same outer catch.
            if (dataActual.contains("-") && dataNascimento.contains("-")){
                split_dataActual = dataActual.split("-");
                split_dataNascimento = dataNascimento.split("-");
            }else {
                linearLayoutBirthday.setBackgroundResource(0);
            }

                    // Cleared before the test, so a greeting background left by an earlier check
                    // does not stay once the dates no longer match.
                    linearLayoutBirthday.setBackgroundResource(0);

                    // Compares month and then day as integers, so leading zeros do not matter:
                    // today "05-03" and a stored "5-3-1990" split into ["05","03"] and
                    // ["5","3","1990"] and match; any parts after the month in the stored value
                    // are ignored.
                    if (    Integer.parseInt(split_dataActual[1]) == Integer.parseInt(split_dataNascimento[1]) &&
                            Integer.parseInt(split_dataActual[0]) == Integer.parseInt(split_dataNascimento[0])
                    ){

                        linearLayoutBirthday.setBackgroundResource(R.drawable.background_parabens);

                        // The dialog has its own catch, so a failure while showing it keeps the
                        // greeting background instead of reaching the outer catch, which would
                        // clear it.
                        try {

                            showAlertDialogMessage(getString(R.string.VirtualGymMainActivity_2), getString(R.string.VirtualGymMainActivity_3));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }



        }catch (Exception e){
            // Any parse or index failure lands here and leaves the plain background.
            linearLayoutBirthday.setBackgroundResource(0);
        }
        }

    /**
     * Informational dialog; the empty listener only gives the button its label, since AlertDialog
     * dismisses itself when one of its buttons is pressed.
     */
    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {


            }
        });
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.create().show();
    }

    /**
     * Binds every view field and hides the register button until configWidget shows it for a type
     * that can be registered; it must run right after setContentView and before any other method
     * touches a field.
     */
    public void importarAssets() {

        linearLayoutBackMain = (LinearLayout)findViewById(R.id.linearLayoutBackMain);
        linearLayoutBirthday = (LinearLayout)findViewById(R.id.linearLayoutBirthday);
        imageViewBackExe = (ImageView)findViewById(R.id.imageViewBackExe);
        linearLayoutBackNameExe = (LinearLayout)findViewById(R.id.linearLayoutNameExe);
        linearLayoutBackDataExe = (LinearLayout)findViewById(R.id.linearLayoutDataExe);
        bt_registarDados = (Button)findViewById(R.id.bt_registo);
        bt_registarDados.setVisibility(View.GONE);
        textViewPlano = (TextView) findViewById(R.id.textViewPlano);
        nomeExercicio = (TextView) findViewById(R.id.nomeExercicioTextView);
        numExercicio = (TextView) findViewById(R.id.numExerciseTextView);
        totalExercicios = (TextView) findViewById(R.id.totalExercisesTextView);
        bt_imagemExercicio = (ImageButton) findViewById(R.id.imageExercise);

        //PRIMEIRA LINHA DE DADOS DO TREINO
        primeiroCampo = (TextView) findViewById(R.id.label_seriesTextView);
        // The four label views hold short codes such as "S: " that each display method rewrites
        // for its exercise type.
        segundoCampo = (TextView) findViewById(R.id.label_repeticoesTextView);
        terceiroCampo = (TextView) findViewById(R.id.label_cargaTextView);
        quartoCampo = (TextView) findViewById(R.id.label_intervaloTextView);

        //SEGUNDA LINHA DE DADOS DO TREINO
        dadosPrimeiroCampo = (TextView) findViewById(R.id.seriesTextView);
        // The matching value views; the display methods change their horizontal text scale to
        // squeeze long values.
        dadosSegundoCampo = (TextView) findViewById(R.id.repeticoesTextView);
        dadosTerceiroCampo = (TextView) findViewById(R.id.cargaTextView);
        dadosQuartoCampo = (TextView) findViewById(R.id.intervaloTextView);

        planoTreinoTextView = (TextView) findViewById(R.id.planoTreinoTextView);

        bt_info_icon = (Button) findViewById(R.id.bt_info_icon);
        bt_observationsExe = (Button) findViewById(R.id.bt_observations);
        //-------------------------------------------------------------------------------------------

        nextButton = (ImageButton)findViewById(R.id.nextButton);
        previousButton = (ImageButton)findViewById(R.id.previousButton);
    }

    /**
     * Opens the data-entry screen for the exercise on screen, and does nothing while no exercise
     * is loaded.
     */
    public void registTrainingData (View v){

        if (this.currentExercise == null){
            return;
        }

        Intent i = new Intent(getApplicationContext(), VirtualGymInsertDataActivity.class);

        i.putExtra("nomeExercicio",nomeExercicio.getText().toString());
        i.putExtra("exerciseMainCategory", this.currentExercise.exerciseMainCategory);

        // The id is looked up by the displayed name, so two exercises with the same name resolve
        // to whichever one the plan returns; when none is found the extra is left out.
        String idexercicio= planoTreino.receberIdExerciciosPorNome(nomeExercicio.getText().toString());

        if (idexercicio!=null)
            i.putExtra("idExercicio",idexercicio);

        // The data and chart screens read the plan type by its code, as the exercise list passes it.
        if (this.currentExercise instanceof TreinoFuncional)
            i.putExtra("tipoPlanoTreino", "TREINO FUNCIONAL");
        else if (this.currentExercise instanceof CardioFitness)
            i.putExtra("tipoPlanoTreino", "CARDIO FITNESS");
        else if (this.currentExercise instanceof Musculacao)
            i.putExtra("tipoPlanoTreino", "MUSCULAÇÃO");
        // Stretching gets no plan-type extra; configWidget hides the register button for that
        // type.
        i.putExtra("numSocio",this.numSocio);

        // Recovers the plan letter from the end of the plan label, so a label ending in "B" gives
        // 'B'.
        char plan = textViewPlano.getText().toString().charAt(textViewPlano.getText().length()-1);
        String sequence = sequencia;

        // The plan travels as a char extra and the sequence as a String, so the receiving screen
        // must read them with getCharExtra and getStringExtra.
        i.putExtra("plano",plan);
        i.putExtra("sequence",sequence);

        // This request code routes the reply to the first branch of onActivityResult.
        startActivityForResult(i, ConstantsNew.REQUEST_CODE_TRAINING_PLAN);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A change reported by the data-entry screen is passed on to this screen's own caller with
        // the same result code; any other result from that screen is ignored.
        if (requestCode == ConstantsNew.REQUEST_CODE_TRAINING_PLAN) {

            if (resultCode == ConstantsNew.CHANGE_VALUES_PLAN_TRAINNING) {
                setResult(ConstantsNew.CHANGE_VALUES_PLAN_TRAINNING);
            }
        }
        else if (requestCode == 1) {
            // Request code 1 is the plan-type list opened by alterarIconPlanoTreino; only an OK
            // result changes what is shown.
            if (resultCode == Activity.RESULT_OK) {

                // The default -1 means the list sent back a specific exercise rather than a whole
                // type; 0 to 3 choose a type and show its first exercise in the current plan.
                int resultFromPlans = data.getIntExtra("resultFromPlans",-1);
                // The plan always comes from the label, so a reply can switch the type or exercise
                // but never the plan.
                char plano = textViewPlano.getText().toString().charAt(textViewPlano.getText().length()-1);

                if(resultFromPlans != -1){
                    // An index outside 0 to 3 matches no case here or in configWidget, which
                    // leaves the screen as it was apart from the underline.
                    configWidget(resultFromPlans);
                    switch (resultFromPlans){
                        case 0:
                            TreinoFuncional treino = (TreinoFuncional)planoTreino.receberPrimeiroExercicio("TreinoFuncional",plano);
                            currentExercise = treino;
                            mostrarDadosExercicioTreinoFuncional(treino,plano);
                            break;

                        case 1:
                            CardioFitness cardio = (CardioFitness)planoTreino.receberPrimeiroExercicio("CardioFitness",plano);
                            currentExercise = cardio;
                            mostrarDadosExercicioCardio(cardio,plano);
                            break;

                        case 2:
                            Musculacao musculacao = (Musculacao)planoTreino.receberPrimeiroExercicio("Musculacao",plano);
                            currentExercise = musculacao;
                            mostrarDadosExercicioMusculacao(musculacao, plano);
                            break;

                        case 3:
                            Alongamentos alongamentos = (Alongamentos)planoTreino.receberPrimeiroExercicio("Alongamentos",plano);
                            currentExercise = alongamentos;
                            mostrarDadosExercicioAlongamentos(alongamentos,plano);
                            break;
                    }
                }
                else{
                    data.getCharExtra("resultPlan",'A');
                    // Both strings must be present in this branch, as resultTypePlan is compared
                    // with equals.
                    String resultTypePlan=data.getStringExtra("resultTypePlan");
                    String resultFromExercises=data.getStringExtra("resultFromExercises");

                    if (resultTypePlan.equals("TreinoFuncional")) {
                        configWidget(0);
                        TreinoFuncional treinoFuncional = (TreinoFuncional) planoTreino.receberExerciciosPelaSequencia("TreinoFuncional",plano,resultFromExercises);
                        currentExercise = treinoFuncional;
                        mostrarDadosExercicioTreinoFuncional(treinoFuncional,plano);
                    }else if (resultTypePlan.equals("CardioFitness")) {
                        configWidget(1);
                        CardioFitness cardioFitness = (CardioFitness) planoTreino.receberExerciciosPelaSequencia("CardioFitness",plano,resultFromExercises);
                        currentExercise = cardioFitness;
                        mostrarDadosExercicioCardio(cardioFitness,plano);
                    }else if (resultTypePlan.equals("Musculacao")) {
                        configWidget(2);
                        Musculacao musculacao = (Musculacao) planoTreino.receberExerciciosPelaSequencia("Musculacao",plano,resultFromExercises);
                        currentExercise = musculacao;
                        mostrarDadosExercicioMusculacao(musculacao,plano);
                    }else if (resultTypePlan.equals("Alongamentos")) {
                        configWidget(3);
                        Alongamentos alongamentos = (Alongamentos)planoTreino.receberExerciciosPelaSequencia("Alongamentos",plano,resultFromExercises);
                        currentExercise = alongamentos;
                        mostrarDadosExercicioAlongamentos(alongamentos, plano);
                    }
                }
            }
        }
    }

    /**
     * Restyles the screen for one exercise type, using the same index order as onCreate,
     * onActivityResult and the navigation handlers; only the stretching case hides the register
     * button.
     */
    public void configWidget(int num){

        switch (num)  {
            case 0:
                this.planoTreinoTextView.setText(R.string.VirtualGymPlanosListViewActivity_1);
                bt_registarDados.setVisibility(View.VISIBLE);

                linearLayoutBackMain.setBackgroundResource(R.drawable.background_main_aq);
                imageViewBackExe.setImageResource(R.drawable.background_image_exe_aq);
                nextButton.setImageResource(R.drawable.bt_next_aq);
                previousButton.setImageResource(R.drawable.bt_previous_aq);

                // Alpha 153 of 255 gives 60% opacity for the plan label and 76 gives about 30% for
                // the name and data panels; each case uses these two levels with its own colour.
                textViewPlano.setBackgroundColor(Color.argb(153,35,100,0));
                linearLayoutBackNameExe.setBackgroundColor(Color.argb(76,35,100,0));
                linearLayoutBackDataExe.setBackgroundColor(Color.argb(76,35,100,0));

                break;
            case 1:
                this.planoTreinoTextView.setText(R.string.VirtualGymPlanosListViewActivity_3);
                bt_registarDados.setVisibility(View.VISIBLE);

                linearLayoutBackMain.setBackgroundResource(R.drawable.background_main_card);
                imageViewBackExe.setImageResource(R.drawable.background_image_exe_card);
                nextButton.setImageResource(R.drawable.bt_next_card);
                previousButton.setImageResource(R.drawable.bt_previous_card);

                textViewPlano.setBackgroundColor(Color.argb(153,243,0,0));
                linearLayoutBackNameExe.setBackgroundColor(Color.argb(76,243,0,0));
                linearLayoutBackDataExe.setBackgroundColor(Color.argb(76,243,0,0));
                break;
            case 2:
                this.planoTreinoTextView.setText(R.string.VirtualGymPlanosListViewActivity_5);
                bt_registarDados.setVisibility(View.VISIBLE);

                linearLayoutBackMain.setBackgroundResource(R.drawable.background_main_musc);
                imageViewBackExe.setImageResource(R.drawable.background_image_exe_musc);
                nextButton.setImageResource(R.drawable.bt_next_musc);
                previousButton.setImageResource(R.drawable.bt_previous_musc);

                textViewPlano.setBackgroundColor(Color.argb(153,0,149,243));
                linearLayoutBackNameExe.setBackgroundColor(Color.argb(76,0,149,243));
                linearLayoutBackDataExe.setBackgroundColor(Color.argb(76,0,149,243));
                break;
            case 3:
                this.planoTreinoTextView.setText(R.string.VirtualGymPlanosListViewActivity_7);
                bt_registarDados.setVisibility(View.GONE);

                linearLayoutBackMain.setBackgroundResource(R.drawable.background_main_al);
                imageViewBackExe.setImageResource(R.drawable.background_image_exe_al);
                nextButton.setImageResource(R.drawable.bt_next_al);
                previousButton.setImageResource(R.drawable.bt_previous_al);


                textViewPlano.setBackgroundColor(Color.argb(153,233, 153, 0));
                linearLayoutBackNameExe.setBackgroundColor(Color.argb(76,233, 153, 0));
                linearLayoutBackDataExe.setBackgroundColor(Color.argb(76,233, 153, 0));
                break;
        }
        // OR-ing the underline flag keeps the existing paint flags, and repeating it on later
        // calls has no further effect.
        this.planoTreinoTextView.setPaintFlags(this.planoTreinoTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

    }

    /**
     * Sends the number of exercises of each type in the current plan to the plan-type list, whose
     * reply arrives in onActivityResult under request code 1.
     */
    public void alterarIconPlanoTreino(View v){
        //com a info de quantos exercicios tem cada tipo de exercicio no meu plano de treino
        Intent i = new Intent(getApplicationContext(),VirtualGymPlanosListViewActivity.class);

        char plano = textViewPlano.getText().toString().charAt(textViewPlano.getText().length()-1);

        int num_treinoFuncional = planoTreino.receberExerciciosPorTipo("TreinoFuncional",plano);
        int num_cardioFitness = planoTreino.receberExerciciosPorTipo("CardioFitness",plano);
        int num_musculacao = planoTreino.receberExerciciosPorTipo("Musculacao",plano);
        int num_alongamentos = planoTreino.receberExerciciosPorTipo("Alongamentos",plano);

        i.putExtra("numberExeTreinoFuncional",num_treinoFuncional);
        i.putExtra("numberExeCardioFitness",num_cardioFitness);
        i.putExtra("numberExeMusculacao",num_musculacao);
        i.putExtra("numberExeAlongamentos",num_alongamentos);

        startActivityForResult(i, 1);
    }

    /**
     * An empty name means the last display call had no exercise, so there is no sequence to move
     * on from.
     */
    public void proximoExercicio(View v) {

        if(nomeExercicio.getText().toString().length() == 0){
            return;
        }

        // Strips the four-character prefix "Nº: " written by the display methods, so "Nº: 7" gives
        // 7; the sequence must be numeric for this parse.
        int num_exercicio_anterior = Integer.parseInt(numExercicio.getText().toString().substring(4));
        char plano = textViewPlano.getText().toString().charAt(textViewPlano.getText().length() - 1);

        // The singleton decides which exercise follows the current sequence in this plan; it is
        // stored before the display call so changeImg sees it.
        SubPlanoTreino exercicio = planoTreino.receberProximoExercicio(num_exercicio_anterior, plano);
        currentExercise = exercicio;

        // Dispatch matches the exact runtime simple class name, so a type not named here updates
        // currentExercise but leaves the text, styling and image of the previous exercise.
        if(exercicio.getClass().getSimpleName().equals("TreinoFuncional")){
            configWidget(0);
            mostrarDadosExercicioTreinoFuncional((TreinoFuncional) exercicio,plano);
        }else if(exercicio.getClass().getSimpleName().equals("CardioFitness")){
            configWidget(1);
            mostrarDadosExercicioCardio((CardioFitness) exercicio,plano);
        }else if(exercicio.getClass().getSimpleName().equals("Musculacao")){
            configWidget(2);
            mostrarDadosExercicioMusculacao((Musculacao) exercicio,plano);
        }else if(exercicio.getClass().getSimpleName().equals("Alongamentos")){
            configWidget(3);
            mostrarDadosExercicioAlongamentos((Alongamentos) exercicio,plano);
        }

    }

    /**
     * Picks a placeholder for the exercise's type and loads the remote image when a URL exists;
     * a load that throws shows the placeholder instead.
     */
    private void changeImg() {

        if (this.currentExercise == null){
            return;
        }

        // The simple class name, compared ignoring case, picks the placeholder; any other type
        // keeps the generic no_exercise image.
        String exeType = this.currentExercise.getClass().getSimpleName();

        int nullImage = R.drawable.no_exercise;

        if(exeType.equalsIgnoreCase("Musculacao")){
            nullImage = R.drawable.no_musculacao;
        }else if (exeType.equalsIgnoreCase("TreinoFuncional")){
            nullImage = R.drawable.no_funcional;
        }else if (exeType.equalsIgnoreCase("CardioFitness")){
            nullImage = R.drawable.no_cardio;
        }else if (exeType.equalsIgnoreCase("Alongamentos")){
            nullImage = R.drawable.no_alongamento;
        }

        //load default no image
        if (this.currentExercise != null && this.currentExercise.imageUrl != null) {
            try {
                // Picasso loads into the button asynchronously, so the catch only sees errors
                // raised while the request is being built.
                Picasso.get().load(this.currentExercise.imageUrl).into(bt_imagemExercicio);
            } catch (Exception e) {
                bt_imagemExercicio.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), nullImage));
            }
        } else {
            bt_imagemExercicio.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), nullImage));
        }

    }

    /**
     * Fills the four pairs with series, load, repetitions and interval; a null exercise blanks
     * every field, and the navigation handlers read the empty name as no exercise loaded.
     */
    public void mostrarDadosExercicioTreinoFuncional(TreinoFuncional exercicio, char plano) {



        if (exercicio == null) {

            nomeExercicio.setText("");
            numExercicio.setText("");
            primeiroCampo.setText("");
            dadosPrimeiroCampo.setText("");
            segundoCampo.setText("");
            dadosSegundoCampo.setText("");
            terceiroCampo.setText("");
            dadosTerceiroCampo.setText("");
            quartoCampo.setText("");
            dadosQuartoCampo.setText("");

            bt_info_icon.setVisibility(View.GONE);
            bt_observationsExe.setVisibility(View.GONE);

            return;
        }

        // Name, number and sequencia are set together, so the text the navigation handlers parse
        // and the sequence sent on registration stay in step.
        this.nomeExercicio.setText(exercicio.getNome());
        this.numExercicio.setText("N\u00ba: " + exercicio.getSequencia());

        //numero da sequencia
        this.sequencia = exercicio.getSequencia();

        this.primeiroCampo.setText("S: ");
        this.dadosPrimeiroCampo.setText(exercicio.getSeries());

        // The scale is reset to full width first, so a squeeze from an earlier long value does not
        // stick; a value over 8 characters, such as "12-10-8-6-4" with 11, is drawn at half width.
        dadosPrimeiroCampo.setTextScaleX(1.0f);
        if (this.dadosPrimeiroCampo.getText().length() > 8) {
            dadosPrimeiroCampo.setTextScaleX(0.5f);
        }

        this.segundoCampo.setText("C: "); //CARGA
        this.dadosSegundoCampo.setText(exercicio.getCarga());

        dadosSegundoCampo.setTextScaleX(1.0f);
        if (this.dadosSegundoCampo.getText().length() > 8) {
            dadosSegundoCampo.setTextScaleX(0.5f);
        }

        this.terceiroCampo.setText("R: ");
        this.dadosTerceiroCampo.setText(exercicio.getRepeticoes());

        dadosTerceiroCampo.setTextScaleX(1.0f);
        if (this.dadosTerceiroCampo.getText().length() > 8) {
            dadosTerceiroCampo.setTextScaleX(0.5f);
        }

        this.quartoCampo.setText("I: ");
        this.dadosQuartoCampo.setText(exercicio.getIntervalo() + "''");

        dadosQuartoCampo.setTextScaleX(1.0f);
        // The limit is 10 here because the value carries a two-character suffix, so an interval of
        // up to 8 characters stays at full width.
        if (this.dadosQuartoCampo.getText().length() > 10) {
            dadosQuartoCampo.setTextScaleX(0.5f);
        }

        // The image is refreshed from currentExercise rather than from this parameter, so every
        // caller must assign currentExercise first.
        changeImg();

        // The info and observations buttons are hidden for every exercise, whatever its type.
        bt_info_icon.setVisibility(View.GONE);
        bt_observationsExe.setVisibility(View.GONE);

    }

    /**
     * Cardio shows time, speed, incline/level and heart rate, and resets the text scale, so a
     * scale set by an earlier strength exercise does not carry over.
     */
    public void mostrarDadosExercicioCardio(CardioFitness exercicio, char plano) {

            if (exercicio == null) {

                nomeExercicio.setText("");
                numExercicio.setText("");
                primeiroCampo.setText("");
                dadosPrimeiroCampo.setText("");
                segundoCampo.setText("");
                dadosSegundoCampo.setText("");
                terceiroCampo.setText("");
                dadosTerceiroCampo.setText("");
                quartoCampo.setText("");
                dadosQuartoCampo.setText("");

                bt_info_icon.setVisibility(View.GONE);
                bt_observationsExe.setVisibility(View.GONE);

                return;
            }

            this.nomeExercicio.setText(exercicio.getNome());
            this.numExercicio.setText("N\u00ba: " + exercicio.getSequencia());

            //numero da sequencia
            this.sequencia = exercicio.getSequencia();

            dadosPrimeiroCampo.setTextScaleX(1.0f);
            dadosSegundoCampo.setTextScaleX(1.0f);
            dadosTerceiroCampo.setTextScaleX(1.0f);
            dadosQuartoCampo.setTextScaleX(1.0f);

            this.primeiroCampo.setText("T: "); //TEMPO
            // Cardio values are never squeezed: all four scales were reset just above and no
            // length check follows.
            this.dadosPrimeiroCampo.setText(exercicio.getTempo()+"'");

            this.segundoCampo.setText("V: "); //VELOCIDADE
            this.dadosSegundoCampo.setText(exercicio.getVelocidade());

            this.terceiroCampo.setText("I/N: ");
            this.dadosTerceiroCampo.setText(exercicio.getInclinacaoNivel());

            this.quartoCampo.setText("FC: ");
            this.dadosQuartoCampo.setText(exercicio.getFCT());

            changeImg();

            bt_info_icon.setVisibility(View.GONE);
            bt_observationsExe.setVisibility(View.GONE);



    }

    /**
     * Same layout as the functional display, with series, load, repetitions and interval and the
     * same 8 and 10 character squeeze limits.
     */
    public void mostrarDadosExercicioMusculacao(Musculacao exercicio, char plano) {


            if (exercicio == null) {

                nomeExercicio.setText("");
                numExercicio.setText("");
                primeiroCampo.setText("");
                dadosPrimeiroCampo.setText("");
                segundoCampo.setText("");
                dadosSegundoCampo.setText("");
                terceiroCampo.setText("");
                dadosTerceiroCampo.setText("");
                quartoCampo.setText("");
                dadosQuartoCampo.setText("");

                bt_info_icon.setVisibility(View.GONE);
                bt_observationsExe.setVisibility(View.GONE);

                return;
            }

            this.nomeExercicio.setText(exercicio.getNome());
            this.numExercicio.setText("N\u00ba: " + exercicio.getSequencia());

            //numero da sequencia
            this.sequencia = exercicio.getSequencia();

            this.primeiroCampo.setText("S: ");
            this.dadosPrimeiroCampo.setText(exercicio.getSeries());

            dadosPrimeiroCampo.setTextScaleX(1.0f);
            if (this.dadosPrimeiroCampo.getText().length() > 8){
                    dadosPrimeiroCampo.setTextScaleX(0.5f);
                }

            this.segundoCampo.setText("C: ");
            this.dadosSegundoCampo.setText(exercicio.getCarga());

        dadosSegundoCampo.setTextScaleX(1.0f);
        if (this.dadosSegundoCampo.getText().length() > 8){
            dadosSegundoCampo.setTextScaleX(0.5f);
        }

            this.terceiroCampo.setText("R: ");
            this.dadosTerceiroCampo.setText(exercicio.getRepeticoes());

        dadosTerceiroCampo.setTextScaleX(1.0f);
        if (this.dadosTerceiroCampo.getText().length() > 8){
            dadosTerceiroCampo.setTextScaleX(0.5f);
        }

            this.quartoCampo.setText("I: ");
            this.dadosQuartoCampo.setText(exercicio.getIntervalo()+ "''");

        dadosQuartoCampo.setTextScaleX(1.0f);
        if (this.dadosQuartoCampo.getText().length() > 10){
            dadosQuartoCampo.setTextScaleX(0.5f);
        }

            changeImg();

            bt_info_icon.setVisibility(View.GONE);
            bt_observationsExe.setVisibility(View.GONE);



    }

    /**
     * Stretching uses only two pairs, series and time, and blanks the other two; a null exercise
     * blanks all four.
     */
    public void mostrarDadosExercicioAlongamentos(Alongamentos exercicio, char plano) {


            if (exercicio == null) {

                nomeExercicio.setText("");
                numExercicio.setText("");
                primeiroCampo.setText("");
                dadosPrimeiroCampo.setText("");
                segundoCampo.setText("");
                dadosSegundoCampo.setText("");
                terceiroCampo.setText("");
                dadosTerceiroCampo.setText("");
                quartoCampo.setText("");
                dadosQuartoCampo.setText("");

                bt_info_icon.setVisibility(View.GONE);
                bt_observationsExe.setVisibility(View.GONE);

                return;
            }

            this.nomeExercicio.setText(exercicio.getNome());
            this.numExercicio.setText("N\u00ba: " + exercicio.getSequencia());

            //numero da sequencia
            this.sequencia = exercicio.getSequencia();

            // Only the first two scales are reset because the third and fourth values are emptied
            // below; their scale stays as it was until another display resets it.
            dadosPrimeiroCampo.setTextScaleX(1.0f);
            dadosSegundoCampo.setTextScaleX(1.0f);

            this.primeiroCampo.setText("S: ");
            this.dadosPrimeiroCampo.setText(exercicio.getSeries());

            this.segundoCampo.setText("T: ");
            this.dadosSegundoCampo.setText(exercicio.getTempo() + "''");

            changeImg();

            this.terceiroCampo.setText("");
            this.dadosTerceiroCampo.setText("");

            this.quartoCampo.setText("");
            this.dadosQuartoCampo.setText("");

            bt_info_icon.setVisibility(View.GONE);
            bt_observationsExe.setVisibility(View.GONE);


    }

    /**
     * Works like proximoExercicio but asks the singleton for the exercise before the current
     * sequence.
     */
    public void anteriorExercicio(View v){

        if(nomeExercicio.getText().toString().length() == 0){
            return;
        }

        // Same prefix strip as in proximoExercicio, so "Nº: 3" gives 3.
        int numExAtual = Integer.parseInt(numExercicio.getText().toString().substring(4));
        char plano = textViewPlano.getText().toString().charAt(textViewPlano.getText().length() - 1);

        SubPlanoTreino exercicioAntigo = planoTreino.receberAnteriorExercicio(numExAtual, plano);
        currentExercise = exercicioAntigo;

        if(exercicioAntigo.getClass().getSimpleName().equals("TreinoFuncional")){
            configWidget(0);
            mostrarDadosExercicioTreinoFuncional((TreinoFuncional) exercicioAntigo,plano);
        }else if(exercicioAntigo.getClass().getSimpleName().equals("CardioFitness")){
            configWidget(1);
            mostrarDadosExercicioCardio((CardioFitness) exercicioAntigo,plano);
        }else if(exercicioAntigo.getClass().getSimpleName().equals("Musculacao")){
            configWidget(2);
            mostrarDadosExercicioMusculacao((Musculacao) exercicioAntigo,plano);
        }else if(exercicioAntigo.getClass().getSimpleName().equals("Alongamentos")){
            configWidget(3);
            mostrarDadosExercicioAlongamentos((Alongamentos) exercicioAntigo,plano);
        }
    }


    /*funcao que vai permitir aparecer a imagem do alongamento depends do id*/
    public void changeToInfoStretchingExercise (View v){

        // Looks up the strength exercise at the current sequence, then the stretching exercise
        // whose id it holds, and shows that exercise's image and name in a dialog; the exercise on
        // screen must be a strength exercise for this lookup.
        char plano = textViewPlano.getText().toString().charAt(textViewPlano.getText().length()-1);
        // The sequence stays text after the "Nº: " prefix, because the sequence lookup takes a
        // String.
        String numExercise = numExercicio.getText().toString().substring(4);

        Musculacao musculacao = (Musculacao) planoTreino.receberExerciciosPelaSequencia("Musculacao", plano, numExercise);
        SubPlanoTreino alongamento = planoTreino.receberExercicioPorId("Alongamentos",plano,musculacao.getIdExercicioAlongamento());

        // A missing stretching exercise shows a toast and no dialog.
        if(alongamento == null){
            Toast.makeText(getApplicationContext(), R.string.VirtualGymMainActivity_4,Toast.LENGTH_LONG).show();
            return;
        }

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.exercise_info_dialog);
        dialog.setTitle(R.string.VirtualGymMainActivity_5);
        dialog.getWindow().setGravity(Gravity.CENTER);

        ImageView imagem = (ImageView)dialog.findViewById(R.id.imageDialog);
        // The dialog shows the bitmap held by the exercise object, not the remote image loaded on
        // the main screen.
        imagem.setImageBitmap(alongamento.getImageExercise());

        TextView info = (TextView)dialog.findViewById(R.id.textDialog);
        info.setText(alongamento.getNome());

        //TAMANHO DA JANELA
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        // The dialog takes six sevenths of the width and six elevenths of the height, multiplying
        // before the integer division; a 1080x1920 screen gives 925x1047 pixels.
        dialog.getWindow().setLayout(6*width/7,6*height/11);

        dialog.show();

    }

    /**
     * Shows the observations of the functional exercise at the current sequence in a scrolling
     * text dialog, or a toast when the lookup returns null.
     */
    public void changeToObservationsOfExercise (View v){

        char plano = textViewPlano.getText().toString().charAt(textViewPlano.getText().length()-1);
        String numExercise = numExercicio.getText().toString().substring(4);

        TreinoFuncional treinoFuncional = (TreinoFuncional) planoTreino.receberExerciciosPelaSequencia("TreinoFuncional", plano, numExercise);

        if(treinoFuncional == null){
            Toast.makeText(getApplicationContext(), R.string.VirtualGymMainActivity_6,Toast.LENGTH_LONG).show();
            return;
        }

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.text_dialog);
        dialog.setTitle(R.string.VirtualGymMainActivity_7);

        ImageView imagem = (ImageView)dialog.findViewById(R.id.image);
        imagem.setImageResource(R.drawable.icon_notas);

        TextView info = (TextView)dialog.findViewById(R.id.text);
        // Turns each literal backslash-n pair in the stored text into a real line break, so "Warm
        // up\nStretch" shows on two lines.
        info.setText(treinoFuncional.getObservacoes().replace("\\n","\n"));
        info.setTextColor(Color.parseColor("#ffffff"));
        // ScrollingMovementMethod lets long notes scroll inside the TextView.
        info.setMovementMethod(new ScrollingMovementMethod());

        dialog.show();

    }
}
