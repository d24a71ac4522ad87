package com.syrevan.FMFitnessMove;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.TrainingPlanConfigSingleton;
import java.util.ArrayList;
import java.util.HashMap;

public class VirtualGymManageTrainPlanAtivity extends CustomAppCompatActivity {

    String name,notasCliente,notasProf,inicio,fim;
    //Ids de Objetivos
    ArrayList <Integer> globalObjetives;
    //Ids de Parametros
    ArrayList <Integer> globalParameters;

    /**
     * Position of the currently selected type in tiposPlanos and the key of its exercises.
     */
    int indexTiposPlanos;

    ArrayList<TrainingPlanConfigSingleton.Item> tiposPlanos;

    ProgressDialog progressDialog;
    /**
     * Keys are positions in tiposPlanos; deleteTypeByIndex renumbers them so they stay contiguous
     * from 0.
     */
    HashMap<Integer,ArrayList<TrainingPlanConfigSingleton.Item>> exercises;
    TrainingPlanConfigSingleton trainingPlanConfigSingleton;

    public Boolean exitDialogFlag;

    //Control
    boolean multipleSelection;

    ArrayList<TrainingPlanConfigSingleton.Item> aux;
    ArrayList<TrainingPlanConfigSingleton.Item> itemsToChange;

    //View to layout
    Button buttonGuardar;
    ImageButton imageButtonEditGeneralInfo;
    ImageView imageViewEditType,imageViewAddType;
    View viewAux;
    TextView textViewEditParameters;
    ImageButton imageButtonSingleSelection,imageButtonMultipleSelection;

    private void setInitalLayout(){
        //Edit Parameters
        textViewEditParameters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing happens while aux is null; itemsToChange is rebuilt from scratch on
                // every click, so earlier selections do not carry over.
                if(aux != null){

                    itemsToChange = new ArrayList<>();
                    //number of occurrences per parameter id
                    HashMap <Integer,Integer> numberPerId = new HashMap<>();
                    ArrayList<Integer> idsExistentes = new ArrayList<>();
                    ArrayList<TrainingPlanConfigSingleton.Item> prescriptionParameters = new ArrayList<>();


                    for(TrainingPlanConfigSingleton.Item ite : aux){
                        if(ite.tag.equals("exercise") && ite.addParametersToMultipleChange){
                            // An exercise appearing more than once in aux is collected into
                            // itemsToChange only once.
                            if(!itemsToChange.contains(ite)) {
                                itemsToChange.add(ite);
                            }

                            if(ite.subItems != null) {
                                for (TrainingPlanConfigSingleton.Item item : ite.subItems) {
                                    // Only sub-items with an empty tag are treated as prescription
                                    // parameters; other tags are skipped.
                                    if (item.tag.equals("")) {
                                        if (!idsExistentes.contains(item.id) && item.addParameter) {
                                            prescriptionParameters.add(item);
                                            idsExistentes.add(item.id);
                                            numberPerId.put(item.id, 1);
                                        } else if (item.addParameter) {
                                            // numberPerId counts how many selected exercises carry
                                            // this parameter id. Example: three exercises with a
                                            // parameter of id 5 give numberPerId {5=3}.
                                            int numVezes = numberPerId.get(item.id);
                                            numberPerId.put(item.id, ++numVezes);
                                            // idsExistentes and prescriptionParameters are
                                            // appended together, so the position of an id in one
                                            // list is the position of its first item in the other.
                                            int index = idsExistentes.indexOf(item.id);

                                            // Parameters are matched by id: an id already seen is
                                            // flagged as having different values if its result
                                            // differs from the first occurrence collected, so the
                                            // first exercise's parameter acts as the reference
                                            // value shown for that id.
                                            if (!prescriptionParameters.get(index).result.equals(item.result)) {
                                                prescriptionParameters.get(index).hasDifferentValues = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    Intent mIntent = new Intent(getApplicationContext(), VirtualGymManageExercisesValuesActivity.class);
                    mIntent.putExtra("hideFase",true);
                    mIntent.putExtra("prescriptionParameters", prescriptionParameters);
                    mIntent.putExtra("numberPerId", numberPerId);
                    // Request code 40000 identifies the return from the multiple-exercise
                    // parameter editor.
                    startActivityForResult(mIntent, 40000);
                }
            }
        });

        // The screen starts in single selection mode: the parameter editor link is hidden and only
        // the multiple-selection toggle is shown.
        textViewEditParameters.setVisibility(View.GONE);
        textViewEditParameters.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        viewAux.setVisibility(View.VISIBLE);
        imageViewEditType.setVisibility(View.VISIBLE);
        imageViewAddType.setVisibility(View.VISIBLE);

        imageButtonSingleSelection.setVisibility(View.GONE);
        imageButtonMultipleSelection.setVisibility(View.VISIBLE);

        imageButtonSingleSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textViewEditParameters.setVisibility(View.GONE);

                viewAux.setVisibility(View.VISIBLE);
                imageViewEditType.setVisibility(View.VISIBLE);
                imageViewAddType.setVisibility(View.VISIBLE);

                // Switching selection mode hides the type edit and add controls in multiple mode
                // and shows the parameter editor link, then redraws the current type through
                // changePlanType.
                multipleSelection = false;
                changePlanType();

                imageButtonSingleSelection.setVisibility(View.GONE);
                imageButtonMultipleSelection.setVisibility(View.VISIBLE);
            }
        });

        imageButtonMultipleSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textViewEditParameters.setVisibility(View.VISIBLE);

                viewAux.setVisibility(View.GONE);
                imageViewEditType.setVisibility(View.GONE);
                imageViewAddType.setVisibility(View.GONE);

                multipleSelection = true;
                changePlanType();

                imageButtonSingleSelection.setVisibility(View.VISIBLE);
                imageButtonMultipleSelection.setVisibility(View.GONE);
            }
        });

        // setGlobalParameters runs before the listeners that send globalParameters to the editor.
        setGlobalParameters();
        //Edit General Info
        imageButtonEditGeneralInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mIntent = new Intent(getApplicationContext(), VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                // The type extra tells the shared editor what it is editing: 1 for the plan's
                // general info, 2 for the selected type, 3 for a new type; all return with request
                // code 10000.
                mIntent.putExtra("type", 1);
                mIntent.putExtra("name", name);
                mIntent.putExtra("notasCliente", notasCliente);
                mIntent.putExtra("notasProf", notasProf);
                mIntent.putExtra("inicio", inicio);
                mIntent.putExtra("fim", fim);
                mIntent.putExtra("objectives", globalObjetives);
                mIntent.putExtra("parameters", globalParameters);

                startActivityForResult(mIntent, 10000);
            }
        });

        setTypePlansLayout();

        //Edit Type
        imageViewEditType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Upper-cased names of the existing types are sent to the editor, so a new or
                // renamed type can be checked against them ignoring case.
                final ArrayList<String> namestoValidate = new ArrayList<>();
                for(TrainingPlanConfigSingleton.Item item : tiposPlanos){
                    namestoValidate.add(item.desc.toUpperCase());
                }


                String [] opcoes = new String[]{getString(R.string.option_type_plan_1), getString(R.string.option_type_plan_2), getString(R.string.option_type_plan_3), getString(R.string.add_element_label), getString(R.string.option_type_plan_4)};
                // With a single type left the delete option is not offered, so a plan always keeps
                // at least one type; the which indexes 0 to 3 stay the same in both arrays.
                if(tiposPlanos.size() == 1){
                    opcoes = new String[]{getString(R.string.option_type_plan_1), getString(R.string.option_type_plan_2), getString(R.string.option_type_plan_3), getString(R.string.add_element_label)};
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this);
                builder.setTitle(R.string.VirtualGymCalendarActivity_9)
                        .setItems(opcoes , new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which)
                                {
                                    case 0:
                                        replicateType();
                                        break;
                                    case 1:
                                        Intent mIntent = new Intent(getApplicationContext(), VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                                        mIntent.putExtra("type", 2);
                                        mIntent.putExtra("name", tiposPlanos.get(indexTiposPlanos).desc);
                                        mIntent.putExtra("objectives", tiposPlanos.get(indexTiposPlanos).objetives);
                                        mIntent.putExtra("parameters", tiposPlanos.get(indexTiposPlanos).parameters);
                                        mIntent.putExtra("namestoValidate", namestoValidate);

                                        startActivityForResult(mIntent, 10000);
                                        break;
                                    case 2:
                                        final android.support.v7.app.AlertDialog.Builder builder2 = new android.support.v7.app.AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this);
                                        builder2.setIcon(android.R.drawable.ic_dialog_alert)
                                                .setMessage(R.string.clear_plan_label)
                                                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        //Limpar todos os exercicios
                                                        exercises.get(indexTiposPlanos).clear();
                                                        changePlanType();
                                                    }
                                                })
                                                .setNegativeButton(getString(R.string.no), null);
                                        builder2.create().show();
                                        break;
                                    case 3:
                                        //Empty exercise for the add
                                        TrainingPlanConfigSingleton.Item item = new TrainingPlanConfigSingleton.Item(0,0,getString(R.string.add_element_label),"ghost");;
                                        exercisePopup(item,0);
                                        break;
                                    case 4:
                                        final android.support.v7.app.AlertDialog.Builder builder3 = new android.support.v7.app.AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this);
                                        builder3.setIcon(android.R.drawable.ic_dialog_alert)
                                                .setMessage(R.string.delete_plan_type_question)
                                                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        deleteTypeByIndex(indexTiposPlanos);
                                                        // After a deletion the selection returns to the
                                                        // first type, because the previous index may no
                                                        // longer exist.
                                                        indexTiposPlanos = 0;
                                                        changePlanType();
                                                    }
                                                })
                                                .setNegativeButton(getString(R.string.no), null);
                                        builder3.create().show();
                                        break;
                                }
                            }
                        });

                builder.create().show();
            }
        });

        //Add Type
        imageViewAddType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ArrayList<String> namestoValidate = new ArrayList<>();
                for(TrainingPlanConfigSingleton.Item item : tiposPlanos){
                    namestoValidate.add(item.desc.toUpperCase());
                }

                final ArrayList<String> tiposPlanosAux = new ArrayList<>();
                for (TrainingPlanConfigSingleton.Item  item : trainingPlanConfigSingleton.defaultPlanAlternatives){
                    // Only default alternatives whose name is not already used, ignoring case, are
                    // offered.
                    if(!namestoValidate.contains(item.desc.toUpperCase())){
                        String value = item.desc;
                        // Single-character names are expanded through a formatted string resource
                        // before being shown.
                        if (value.length() == 1){
                            value = String.format(getString(R.string.VirtualGymMainActivity_1),value);
                        }

                        tiposPlanosAux.add(value);
                    }
                }
                // The create option is always appended last; its index is how the click handler
                // tells it apart from a default alternative.
                tiposPlanosAux.add(getString(R.string.create_plan_type_label));

                // If only the create option is left, every default alternative is already in use,
                // so the editor opens directly without a chooser.
                if(tiposPlanosAux.size() == 1){
                    Intent mIntent = new Intent(getApplicationContext(), VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                    mIntent.putExtra("type", 3);
                    mIntent.putExtra("name", "");
                    mIntent.putExtra("objectives", new ArrayList<Integer>());
                    mIntent.putExtra("parameters", new ArrayList<Integer>());
                    mIntent.putExtra("namestoValidate", namestoValidate);

                    startActivityForResult(mIntent, 10000);
                }
                else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this);
                    builder.setTitle(R.string.choose_type_plan_to_add)
                            .setItems(tiposPlanosAux.toArray(new CharSequence[tiposPlanosAux.size()]) , new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int index) {
                                    if(index == tiposPlanosAux.size() - 1){
                                        //adicionar
                                        Intent mIntent = new Intent(getApplicationContext(), VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                                        mIntent.putExtra("type", 3);
                                        mIntent.putExtra("name", "");
                                        mIntent.putExtra("objectives", new ArrayList<Integer>());
                                        mIntent.putExtra("parameters", new ArrayList<Integer>());
                                        mIntent.putExtra("namestoValidate", namestoValidate);

                                        startActivityForResult(mIntent, 10000);
                                    }
                                    else{
                                        // Picking a default alternative adds it immediately with
                                        // empty objectives and parameters and sets exitDialogFlag.
                                        exitDialogFlag = true;
                                        addType(tiposPlanosAux.get(index), new ArrayList<Integer>(),new ArrayList<Integer>());
                                    }
                                }
                            });
                    builder.create().show();
                }
            }
        });

        //Save
        buttonGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isBeingSaved stops repeated taps from starting another save while one is in
                // progress.
                if(!isBeingSaved) {
                    isBeingSaved = true;
                    progressDialog = ProgressDialog.show(VirtualGymManageTrainPlanAtivity.this, getString(R.string.VirtualGymTrainingDataActivity_1), getString(R.string.VirtualGymTrainingDataActivity_2));
                    save();
                }
            }
        });
    }

    private void deleteTypeByIndex(int index){
        //Delete last type
        if(index == (tiposPlanos.size() -1)){
            exercises.remove(index);
            tiposPlanos.remove(index);
        }
        else { //delete other type
            // When a type in the middle is deleted, the exercises map is keyed by type position,
            // so every key after the deleted one is shifted down by one to stay aligned with
            // tiposPlanos. Example: deleting index 1 of types 0,1,2 moves the exercises of key 2
            // to key 1.
            HashMap<Integer,ArrayList<TrainingPlanConfigSingleton.Item>> exercisesAux = new HashMap<>();
            // The copy is taken before exercises is cleared, since the rebuild reads the old
            // entries from it.
            exercisesAux.putAll(exercises);

            tiposPlanos.remove(index);
            exercises.clear();

            for (int i = 0; i < tiposPlanos.size();i++){
                if(i < index) {
                    exercises.put(i,exercisesAux.get(i));
                }
                else{
                    exercises.put(i,exercisesAux.get(i+1));
                }
            }
        }

        // The type layout is rebuilt after every deletion so it reflects the shortened
        // tiposPlanos.
        setTypePlansLayout();
    }

    private boolean isBeingSaved;

    private void save(){
        save(false);
    }
}
