package com.syrevan.FMFitnessMove;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.TrainingPlanConfigSingleton;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Screen for editing the exercise list of the current plan type; exercises maps each plan-type
 * index to its top-level rows, and phases and sets keep their children in subItems.
 */
public class VirtualGymManageTrainPlanAtivity extends CustomAppCompatActivity {
    int indexTiposPlanos;
    HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>> exercisesTemp;
    CustomAdapter adapter;
    HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>> exercises;
    TrainingPlanConfigSingleton trainingPlanConfigSingleton;
    TrainingPlanConfigSingleton.Item itemToEdit;
    /**
     * Shared across instances and only decremented, so each new phase gets a distinct negative id
     * (-1, then -2, -3) that cannot clash with the non-negative ids used elsewhere.
     */
    public static int lastAddedId = -1;
    /**
     * Builds the context menu for a row; the option list depends on where the row sits, so the
     * chosen entry is matched by its text through finalOptions rather than by index.
     */
    private void exercisePopup(final TrainingPlanConfigSingleton.Item item, int position){

        final String create_fase = getString(R.string.create_fase);
        final String add_exercise = getString(R.string.add_exercise);
        final String add_set = getString(R.string.add_set);
        final String create_set = getString(R.string.create_set);
        final String edit_fase = getString(R.string.edit_fase_label);
        final String add_gc = getString(R.string.add_gc_label);
        final String remove_set = getString(R.string.remove_set);
        final String edit_set = getString(R.string.edit_set_label);
        final String remove_fase = getString(R.string.remove_fase_label);

        String[] options = {create_fase, add_exercise,
                add_gc ,
                add_set,create_set};
        // Later checks overwrite earlier ones, so the row's own tag wins over its parent ids: a
        // row inside a set gets only the two add options even if it also has an idFase.
        if (item.idFase!=null){
            options = new String[]{add_exercise, add_gc , add_set, create_set};
        }
        if (item.idConjunto !=null){
            options = new String[]{add_exercise,add_gc};
        }
        // Assumes tag is never null; equals is called on it directly.
        if (item.tag.equals("fase")){
            options = new String[]{add_exercise, add_gc ,add_set, create_set, edit_fase, remove_fase};
        }
        if (item.tag.equals("set")){
            options = new String[]{add_exercise, add_gc, edit_set, remove_set};
        }
        final String[] finalOptions = options;
        AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this);
        builder.setTitle(R.string.VirtualGymCalendarActivity_9)
                .setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int which) {
                        // itemToEdit records where a later add result belongs; a phase or set row
                        // is swapped for a "ghost" placeholder carrying the parent ids, so
                        // additions go inside it rather than beside it.
                        itemToEdit = item;
                        if (item.tag.equals("fase")){
                            TrainingPlanConfigSingleton.Item newItem = new TrainingPlanConfigSingleton.Item(0,0, getString(R.string.add_element_label),"ghost");
                            newItem.idFase = item.id;
                            itemToEdit =newItem;
                        }
                        if (item.tag.equals("set")){
                            TrainingPlanConfigSingleton.Item newItem = new TrainingPlanConfigSingleton.Item(0,0, getString(R.string.add_element_label),"ghost");
                            newItem.idFase = item.idFase;
                            newItem.idConjunto = item.id;
                            itemToEdit =newItem;
                        }
                        String selectedOption = finalOptions[which];
                        if (selectedOption.equals(create_fase)){
                            // Creating a phase is top level only, so no anchor row is kept.
                            itemToEdit=null;
                            dialogCreateFase();
                        }else if (selectedOption.equals(add_exercise)){
                            Intent  intent= new Intent(getApplicationContext(), VirtualGymManageTrainPlanAddExerciseAtivity.class);
                            // Exercises added inside a set cannot themselves be sets.
                            intent.putExtra("hideSets", item.idConjunto !=null|| item.tag.equals("set"));
                            // 30000 marks results from the add-exercise screen; 10000 marks
                            // results from the general-info screen, with "type" telling which form
                            // was opened (4 edit phase, 5 new phase, 7 edit set, 8 new set).
                            startActivityForResult(intent, 30000);
                        }else if (selectedOption.equals(add_gc)){
                            Intent  intent= new Intent(getApplicationContext(), VirtualGymManageTrainPlanAddExerciseAtivity.class);
                            intent.putExtra("hideSets", item.idConjunto !=null|| item.tag.equals("set"));
                            intent.putExtra("openGC",true);
                            startActivityForResult(intent, 30000);
                        }else if (selectedOption.equals(add_set)){
                            Intent  intent= new Intent(getApplicationContext(), VirtualGymManageTrainPlanAddExerciseAtivity.class);
                            intent.putExtra("openSet",true);
                            startActivityForResult(intent, 30000);
                        }else if (selectedOption.equals(edit_fase)){
                            itemToEdit=item;
                            // Existing phase names go along so the form can reject a duplicate
                            // name; unlike dialogCreateFase these are not upper-cased.
                            ArrayList<String> namestoValidate = new ArrayList();
                            if (exercises.get(indexTiposPlanos)!=null) {
                                for(TrainingPlanConfigSingleton.Item item : exercises.get(indexTiposPlanos)){
                                    if (item.tag.equals("fase")) {
                                        namestoValidate.add(item.desc);
                                    }
                                }
                            }
                            Intent intent = new Intent(getApplicationContext(),VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                            intent.putExtra("type", 4);
                            intent.putExtra("name",item.desc);
                            intent.putExtra("objectives",item.objetives);
                            intent.putExtra("parameters",item.parameters);
                            intent.putExtra("namestoValidate",namestoValidate);
                            startActivityForResult(intent, 10000);
                        }else if (selectedOption.equals(remove_fase) || selectedOption.equals(remove_set)){
                            itemToEdit=null;
                            deleteRow(item);
                        }else if (selectedOption.equals(create_set)){
                            ArrayList<String> namestoValidate = new ArrayList();
                            Intent intent = new Intent(getApplicationContext(),VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                            intent.putExtra("type", 8);
                            intent.putExtra("name","");
                            intent.putExtra("objectives",new ArrayList());
                            intent.putExtra("parameters",new ArrayList());
                            intent.putExtra("exercises",new ArrayList<TrainingPlanConfigSingleton.Item>());
                            intent.putExtra("namestoValidate",namestoValidate);
                            startActivityForResult(intent, 10000);
                        }else if (selectedOption.equals(edit_set)){
                            itemToEdit=item;
                            ArrayList<String> namestoValidate = new ArrayList();
                            Intent intent = new Intent(getApplicationContext(),VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                            intent.putExtra("type", 7);
                            intent.putExtra("name",item.desc);
                            intent.putExtra("objectives",item.objetives);
                            intent.putExtra("parameters",item.parameters);
                            intent.putExtra("exercises",item.subItems);
                            intent.putExtra("nRondas",item.nRondas);
                            intent.putExtra("durRondas",item.durRondas);
                            intent.putExtra("intRondas",item.intRondas);
                            intent.putExtra("notasCliente",item.observacoes);
                            intent.putExtra("namestoValidate",namestoValidate);
                            startActivityForResult(intent, 10000);
                        }
                    }
                });

        builder.create().show();
    }

    /**
     * Removes the item from whichever list holds it, then rebuilds the view. getArrayOfItem is
     * called twice; the first result is the one used.
     */
    public void deleteRow(TrainingPlanConfigSingleton.Item item) {
        ArrayList array = getArrayOfItem(item);
        if (getArrayOfItem(item) != null) {
            array.remove(item);
        }
        changePlanType();
    }




    public Boolean exitDialogFlag;
    /**
     * getCurrentFocus() can be null when no view has focus; the catch absorbs the resulting
     * exception so hiding the keyboard never stops the flow.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            in.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers the default phases whose names are not yet used in this plan type, compared
     * case-insensitively, followed by a final "create" entry.
     */
    private void dialogCreateFase() {
        ArrayList<String> namestoValidate = new ArrayList();
        if (exercises.get(indexTiposPlanos)!=null) {
            for(TrainingPlanConfigSingleton.Item item : exercises.get(indexTiposPlanos)){
                if (item.tag.equals("fase")) {
                    namestoValidate.add(item.desc.toUpperCase());
                }
            }
        }
        final ArrayList<String> tiposPlanosAux = new ArrayList();
        for (TrainingPlanConfigSingleton.Item iitem : trainingPlanConfigSingleton.defaultPlanPhases) {
            if (!namestoValidate.contains(iitem.desc.toUpperCase())){
                tiposPlanosAux.add(iitem.desc);
            }
        }
        // The create entry must stay last; the click handler recognises it as index size() - 1.
        tiposPlanosAux.add(getString(R.string.create_fase_label));

        // Only the "create" entry is left: open the creation screen directly
        if (tiposPlanosAux.size() == 1)
        {
            Intent intent = new Intent(getApplicationContext(),VirtualGymManageTrainPlanGeneralInfoAtivity.class);
            intent.putExtra("type", 5);
            intent.putExtra("name","");
            intent.putExtra("objectives",new ArrayList());
            intent.putExtra("parameters",new ArrayList());
            intent.putExtra("namestoValidate",namestoValidate);
            startActivityForResult(intent, 10000);
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this);
            builder.setTitle(R.string.add_fase_label_title)
                    .setItems(tiposPlanosAux.toArray(new CharSequence[tiposPlanosAux.size()]), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, final int which) {
                            if (which == tiposPlanosAux.size() - 1) {
                                Intent intent = new Intent(getApplicationContext(),VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                                intent.putExtra("type", 5);
                                intent.putExtra("name","");
                                intent.putExtra("objectives",new ArrayList());
                                intent.putExtra("parameters",new ArrayList());
                                intent.putExtra("namestoValidate",namestoValidate);
                                startActivityForResult(intent, 10000);
                            } else {
                                // Marks the plan as changed.
                                exitDialogFlag = true;
                                addFase(tiposPlanosAux.get(which),new ArrayList<Integer>(),new ArrayList<Integer>());
                            }
                        }
                    });

            builder.create().show();
        }
    }

    private void addFase(String desc,ArrayList<Integer> objetives,ArrayList<Integer> parameters) {
        addFase(null,desc,objetives, parameters);
    }

    private void addFase(Integer idFase,String desc,ArrayList<Integer> objetives,ArrayList<Integer> parameters) {
        addFase(idFase,desc,objetives, parameters,false);
    }

    /**
     * With refresh false the phase is appended to the live list and the view is rebuilt; with
     * refresh true it goes into exercisesTemp and nothing is redrawn, so a caller can build a full
     * list first.
     */
    private void addFase(Integer idFase,String desc,ArrayList<Integer> objetives,ArrayList<Integer> parameters,Boolean refresh) {
        // New phases get temporary negative ids
        if (idFase==null) {
            idFase = lastAddedId--;
        }
        // subItems always starts empty, so callers add exercises or sets afterwards.
        TrainingPlanConfigSingleton.Item item = new TrainingPlanConfigSingleton.Item(0, idFase, desc, "fase");
        item.objetives = objetives;
        item.parameters = parameters;
        item.subItems = new ArrayList();
        if (!refresh) {
            // A plan type with no rows yet has no list in the map, so one is created on first use.
            if (exercises.get(indexTiposPlanos) == null) {
                exercises.put(indexTiposPlanos, new ArrayList<TrainingPlanConfigSingleton.Item>());
            }

            exercises.get(indexTiposPlanos).add(item);
            changePlanType();

        }else{
            if (exercisesTemp.get(indexTiposPlanos) == null) {
                exercisesTemp.put(indexTiposPlanos, new ArrayList<TrainingPlanConfigSingleton.Item>());
            }
            exercisesTemp.get(indexTiposPlanos).add(item);

        }
    }

    /**
     * Finds the list that directly holds item, searching three levels: top-level rows, children of
     * any top-level row, then children of sets nested inside phases. Returns null when not found.
     * exercises must already hold a list for indexTiposPlanos, or this throws.
     */
    private ArrayList<TrainingPlanConfigSingleton.Item> getArrayOfItem(TrainingPlanConfigSingleton.Item item) {
        ArrayList<TrainingPlanConfigSingleton.Item> array = null;
        if (exercises.get(indexTiposPlanos).contains(item)){
            array = exercises.get(indexTiposPlanos);
        }
        if (array == null) {
            for (TrainingPlanConfigSingleton.Item itemSearch : exercises.get(indexTiposPlanos)) {
                if (itemSearch.subItems != null && itemSearch.subItems.contains(item)) {
                    array = itemSearch.subItems;
                    break;
                }
            }
        }
        if (array == null) {
            // Sets nested inside phases
            for (TrainingPlanConfigSingleton.Item itemSearch : exercises.get(indexTiposPlanos)) {
                if (itemSearch.tag.equals("fase") && itemSearch.subItems != null) {
                    for (TrainingPlanConfigSingleton.Item itemSearchSet : itemSearch.subItems) {
                        if (itemSearchSet.subItems != null && itemSearchSet.subItems.contains(item)) {
                            array = itemSearchSet.subItems;
                            break;
                        }
                    }
                }
            }
        }
        return array;
    }

    /**
     * Moves itemFrom to the place of itemTo in drag-and-drop, possibly into another list. Phases
     * may only move at top level, and sets may not go inside sets; refused moves show a message
     * and change nothing.
     */
    private void changePosition(TrainingPlanConfigSingleton.Item itemFrom, TrainingPlanConfigSingleton.Item itemTo) {
        if (itemFrom.equals(itemTo)) {
            return;
        }
        if (itemFrom.tag.equals("fase") && itemTo.idFase != null) {
            Toast.makeText(VirtualGymManageTrainPlanAtivity.this, R.string.message_frag_1, Toast.LENGTH_LONG).show();
            return;
        }
        if (itemFrom.tag.equals("fase") && itemTo.idConjunto != null) {
            Toast.makeText(VirtualGymManageTrainPlanAtivity.this, R.string.message_frag_2, Toast.LENGTH_LONG).show();
            return;
        }
        if (itemFrom.tag.equals("set") && itemTo.idConjunto != null) {
            Toast.makeText(VirtualGymManageTrainPlanAtivity.this, R.string.message_frag_3, Toast.LENGTH_LONG).show();
            return;
        }
        ArrayList<TrainingPlanConfigSingleton.Item> array = getArrayOfItem(itemFrom);

        ArrayList<TrainingPlanConfigSingleton.Item> arrayNew = getArrayOfItem(itemTo);
        // Dropping on a placeholder row: resolve the list it stands for
        if (itemTo.tag.equals("ghost") && arrayNew == null) {
            if (itemTo.idFase == null && itemTo.idConjunto==null) {
                arrayNew =  exercises.get(indexTiposPlanos);
            }else if (itemTo.idConjunto!=null) {
                for(TrainingPlanConfigSingleton.Item item : adapter.items) {
                    if (item.tag.equals("set") && item.id.equals(itemTo.idConjunto)) {
                        if (item.subItems == null) {
                            item.subItems = new ArrayList();
                        }
                        arrayNew = item.subItems;
                    }
                }
            }else if (itemTo.idFase!=null) {
                for(TrainingPlanConfigSingleton.Item item : adapter.items) {
                    if (item.tag.equals("fase") && item.id.equals(itemTo.idFase)) {
                        if (item.subItems == null) {
                            item.subItems = new ArrayList();
                        }
                        arrayNew = item.subItems;
                    }
                }
            }
        }
        if (array != null && arrayNew != null) {
            // The moved item takes over the target's parents; a moved set also carries its
            // children into the new phase.
            itemFrom.idFase = itemTo.idFase;
            itemFrom.idConjunto = itemTo.idConjunto;
            if (itemFrom.tag.equals("set") && itemFrom.subItems!=null){
                for(TrainingPlanConfigSingleton.Item item  : itemFrom.subItems) {
                    item.idFase = itemTo.idFase;
                }
            }
            // For a ghost target indexOf gives -1, which is handled by the append in the catch
            // below.
            Integer indexAuxToInsert = arrayNew.indexOf(itemTo);
            int currentPositionOnArray = array.indexOf(itemFrom);
            // Dropping an item on its own position is a no-op and skips the rebuild.
            if (array.equals(arrayNew) && indexAuxToInsert == currentPositionOnArray) {
                return;
            }
            array.remove(itemFrom);
            if (array.equals(arrayNew)) {
                // Within one list, removing itemFrom first shifts later rows down by one, so the
                // target index is recomputed. Example: moving index 1 onto index 3 of [a,b,c,d]
                // removes b, d is now at 2, and b lands before d as [a,c,b,d].
                indexAuxToInsert = arrayNew.indexOf(itemTo);
            }
            try {
                // An index of -1 throws IndexOutOfBoundsException; the item is then appended to
                // the end of the target list instead.
                arrayNew.add(indexAuxToInsert, itemFrom);
            } catch (Exception e) {
                arrayNew.add(itemFrom);
            }

            exitDialogFlag = true;
            changePlanType();

        }



    }
}
