package com.syrevan.FMFitnessMove;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.TrainingPlanConfigSingleton;
import com.syrevan.FMFitnessMove.library.TrainingPlanConfigSingleton.Item;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class VirtualGymManageTrainPlanAtivity extends CustomAppCompatActivity {
    public static int lastAddedId = -1;
    Button buttonChoosePlanType;
    ImageView imageViewEditType;
    TextView textViewName;
    TextView inicioPlanoTextView;
    TextView fimPlanoTextView;
    int numEsquema;
    String name;
    String inicio;
    String fim;
    String notasCliente;
    String notasProf;
    ArrayList<Integer> globalParameters;
    ArrayList<Integer> globalObjetives;
    int indexTiposPlanos;
    ArrayList<Item> tiposPlanos;
    HashMap<Integer, ArrayList<Item>> exercises;
    TrainingPlanConfigSingleton trainingPlanConfigSingleton;
    public Boolean exitDialogFlag;
    TextView textViewNumber;
    ArrayList<Item> itemsToChange;
    Item itemToChange;
    Item itemToAddAlternatives;
    Item itemToEdit;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 40000: ligação de parâmetros de prescrição
        if(requestCode == 40000 ){
            if(resultCode == 10001) {
                if(itemToEdit != null) {
                    exitDialogFlag = true;
                    Bundle bundle = data.getExtras();
                    itemToEdit.observacoes = bundle.getString("observacoes");
                    itemToEdit.subItems = (ArrayList<Item>)bundle.getSerializable("prescriptionParameters");
                    itemToEdit.materials = bundle.getIntegerArrayList("materials");
                } else if(itemsToChange != null) {
                    exitDialogFlag = true;
                    ArrayList<Item> prescriptions = (ArrayList<Item>)data.getExtras().getSerializable("prescriptionParameters");
                    for (Item itemToChange : itemsToChange) {
                        if (itemToChange.subItems != null) {
                            for (Item subItem : itemToChange.subItems) {
                                for (Item prescription : prescriptions) {
                                    // Only prescriptions marked addParameter overwrite a result,
                                    // and only on sub-items whose id matches. Every item in
                                    // itemsToChange gets the same values, so one prescription
                                    // screen can set a parameter across many exercises at once.
                                    if (prescription.addParameter && subItem.id.equals(prescription.id)) {
                                        subItem.result = prescription.result;
                                    }
                                }
                            }
                        }
                    }
                }
                // Both edit targets are cleared whichever branch ran, so a later result for
                // request 40000 cannot apply to a stale item.
                itemsToChange = null;
                itemToEdit = null;
                changePlanType();
            }
        } else if(requestCode == 10000){ // criar ou editar tipo/fase/conjunto/plano
            if(resultCode == 10001) {
                Bundle b = data.getExtras();

                int createOrEdit = b.getInt("type");
                String name = b.getString("name");
                int nRondas = b.getInt("nRondas");
                int durRondas = b.getInt("durRondas");
                int intRondas = b.getInt("intRondas");
                String inicio = b.getString("inicio");
                String fim = b.getString("fim");
                String notasCliente = b.getString("notasCliente");
                String notasProf = b.getString("notasProf");
                ArrayList<Integer> objetivos = b.getIntegerArrayList("objectives");
                ArrayList<Integer> parametros = b.getIntegerArrayList("parameters");
                ArrayList<Item> exercises = (ArrayList<Item>)b.getSerializable("exercises");
                // add conjunto a fase/conjunto
                if(createOrEdit == 8 && itemToEdit != null) {
                    exitDialogFlag = true;
                    ArrayList<Item> itensToChange = null;
                    // The target list depends on where the edited item sits. With no phase and no
                    // set it is the top level of the current plan type; with a phase only it is
                    // that phase's children; with a set only it is a top-level set's children;
                    // with both it is the set inside that phase. The four tests cover every null
                    // combination, so the final else never runs.
                    if (itemToEdit.idFase == null && itemToEdit.idConjunto == null) {
                        itensToChange = this.exercises.get(indexTiposPlanos);
                    } else if (itemToEdit.idFase != null && itemToEdit.idConjunto == null) {
                        // procurar fase com id igual ao que foi passado
                        for (Item subItem : this.exercises.get(indexTiposPlanos)) {
                            if (subItem.tag.equals("fase") && subItem.subItems != null) {
                                if (subItem.id.equals(itemToEdit.idFase)) {
                                    itensToChange = subItem.subItems;
                                    break;
                                }
                            }
                        }
                    } else if (itemToEdit.idFase == null && itemToEdit.idConjunto != null) {
                        // procurar conjunto id igual ao que foi passado
                        for (Item subItem : this.exercises.get(indexTiposPlanos)) {
                            if (subItem.tag.equals("set") && subItem.subItems != null) {
                                if (subItem.id.equals(itemToEdit.idConjunto)) {
                                    itensToChange = subItem.subItems;
                                    break;
                                }
                            }
                        }
                    } else if (itemToEdit.idFase != null && itemToEdit.idConjunto != null) {
                        // procurar fase id igual ao passado, e depois id igual ao passado para a lista de conjuntos
                        for (Item fase : this.exercises.get(indexTiposPlanos)) {
                            if (fase.tag.equals("fase") && fase.subItems != null) {
                                if (fase.id.equals(itemToEdit.idFase)) {
                                    for (Item conjunto : fase.subItems) {
                                        if (conjunto.tag.equals("set") && conjunto.subItems != null) {
                                            if (conjunto.id.equals(itemToEdit.idConjunto)) {
                                                itensToChange = conjunto.subItems;
                                                // This break only leaves the loop over sets; the
                                                // outer loop over phases keeps going, but ids are
                                                // compared, so a later phase can only match when the
                                                // same phase id appears twice.
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else { // mete no nivel $indexTiposPlanos
                        itensToChange = this.exercises.get(indexTiposPlanos);
                    }

                    // New local items take ids from lastAddedId, counting down from -1 (-1, -2,
                    // -3, ...), so they are always negative and can be told apart from ids that
                    // came in the plan data. The post-decrement means the first new set gets -1
                    // and the counter then holds -2. The field is static, so the sequence carries
                    // on across instances of this activity.
                    Item newConjunto = new Item(0, lastAddedId--, name, "set");
                    newConjunto.idFase = itemToEdit.idFase;
                    newConjunto.objetives = objetivos;
                    newConjunto.parameters = parametros;
                    newConjunto.observacoes = notasCliente;
                    newConjunto.nRondas = nRondas;
                    newConjunto.durRondas = durRondas;
                    newConjunto.intRondas = intRondas;
                    newConjunto.subItems = new ArrayList<>();
                    for(Item list : exercises) {
                        // Each exercise moved into the new set is pointed at the set's id, which
                        // is negative until the plan is saved.
                        list.idConjunto = newConjunto.id;
                        newConjunto.subItems.add(list);
                    }
                    // When no phase or set with a matching id is found, itensToChange is still
                    // null here and this add throws. The request-30000 path tests for that case
                    // instead.
                    itensToChange.add(newConjunto);

                    changePlanType();
                } else if(createOrEdit == 7) {
                    exitDialogFlag = true;
                    itemToEdit.objetives = objetivos;
                    itemToEdit.parameters = parametros;
                    itemToEdit.observacoes = notasCliente;
                    itemToEdit.nRondas = nRondas;
                    itemToEdit.durRondas = durRondas;
                    itemToEdit.intRondas = intRondas;
                    // The exercise list is rebuilt from the result instead of merged, so exercises
                    // removed on the editing screen disappear from this set.
                    itemToEdit.subItems = new ArrayList<>();
                    for(Item list : exercises) {
                        list.idConjunto = itemToEdit.id;
                        itemToEdit.subItems.add(list);
                    }
                    changePlanType();
                } else if(createOrEdit == 5) {
                    exitDialogFlag = true;
                    addFase(name, objetivos, parametros);
                } else if(createOrEdit == 4 && itemToEdit != null) {
                    exitDialogFlag = true;
                    itemToEdit.desc = name;
                    itemToEdit.objetives = objetivos;
                    itemToEdit.parameters = parametros;
                    changePlanType();
                    itemToEdit = null;
                } else if(createOrEdit == 6) {
                    exitDialogFlag = true;
                    ArrayList<Item> copyExercises = new ArrayList<>();
                    for(Item i : this.exercises.get(indexTiposPlanos)) {
                        // Each item is cloned so the duplicated type does not share Item objects
                        // with the original, and editing one plan type leaves the other unchanged.
                        copyExercises.add(i.clone());
                    }
                    addType(name, objetivos, parametros);
                    // addType runs first and, going by this branch, moves indexTiposPlanos to the
                    // new type; the deep copies taken beforehand are then stored under that new
                    // index. Taking the copies after addType would read the new, empty type
                    // instead of the one being duplicated.
                    this.exercises.put(indexTiposPlanos, copyExercises);
                    changePlanType();
                } else if(createOrEdit == 3) {
                    exitDialogFlag = true;
                    addType(name, objetivos, parametros);
                } else if(createOrEdit == 2) {
                    exitDialogFlag = true;
                    tiposPlanos.get(indexTiposPlanos).desc = name;
                    tiposPlanos.get(indexTiposPlanos).objetives = objetivos;
                    tiposPlanos.get(indexTiposPlanos).parameters = parametros;
                    changePlanType();
                } else if(createOrEdit == 1) {
                    exitDialogFlag = true;
                    this.name = name;
                    this.inicio = inicio;
                    this.fim = fim;
                    this.notasCliente = notasCliente;
                    this.notasProf = notasProf;
                    globalObjetives = objetivos;
                    globalParameters = parametros;
                    setGlobalParameters();
                }
            }
        } else if(requestCode == 30000) { // escolha de exercicios
            if(resultCode == 10001) {
                Bundle b = data.getExtras();
                exitDialogFlag = true;
                ArrayList<Item> listaEx = (ArrayList<Item>)b.getSerializable("addedExercises");


                if(itemToEdit != null) {
                    exitDialogFlag = true;
                    ArrayList<Item> itensToChange = null;
                    if (itemToEdit.idFase == null && itemToEdit.idConjunto == null) {
                        itensToChange = this.exercises.get(indexTiposPlanos);
                    } else if (itemToEdit.idFase != null && itemToEdit.idConjunto == null) {
                        // procurar fase com id igual ao que foi passado
                        for (Item subItem : this.exercises.get(indexTiposPlanos)) {
                            if (subItem.tag.equals("fase") && subItem.subItems != null) {
                                if (subItem.id.equals(itemToEdit.idFase)) {
                                    itensToChange = subItem.subItems;
                                    break;
                                }
                            }
                        }
                    } else if (itemToEdit.idFase == null && itemToEdit.idConjunto != null) {
                        // procurar conjunto id igual ao que foi passado
                        for (Item subItem : this.exercises.get(indexTiposPlanos)) {
                            if (subItem.tag.equals("set") && subItem.subItems != null) {
                                if (subItem.id.equals(itemToEdit.idConjunto)) {
                                    itensToChange = subItem.subItems;
                                    break;
                                }
                            }
                        }
                    } else if (itemToEdit.idFase != null && itemToEdit.idConjunto != null) {
                        // procurar fase id igual ao passado, e depois id igual ao passado para a lista de conjuntos
                        for (Item fase : this.exercises.get(indexTiposPlanos)) {
                            if (fase.tag.equals("fase") && fase.subItems != null) {
                                if (fase.id.equals(itemToEdit.idFase)) {
                                    for (Item conjunto : fase.subItems) {
                                        if (conjunto.tag.equals("set") && conjunto.subItems != null) {
                                            if (conjunto.id.equals(itemToEdit.idConjunto)) {
                                                itensToChange = conjunto.subItems;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else { // mete no nivel $indexTiposPlanos
                        itensToChange = this.exercises.get(indexTiposPlanos);
                    }
                    // When no container matches the edited item's phase or set ids, the chosen
                    // exercises are dropped and nothing is added.
                    if(itensToChange != null) {
                        for (Item list : listaEx) {
                            list.idFase = itemToEdit.idFase;
                            list.idConjunto = itemToEdit.idConjunto;
                            // A chosen set brings its own exercises along. Those take the phase of
                            // the insertion point, while the set itself also takes the set id of
                            // the insertion point.
                            if(list.tag.equals("set") && list.subItems != null) { // exercicios do conjunto
                                for(Item exercise : list.subItems) {
                                    exercise.idFase = itemToEdit.idFase;
                                }
                            }
                            itensToChange.add(list);
                        }
                    }
                    itemToEdit = null;
                } else if(itemToChange != null && listaEx.size() == 1) { // alteração de exercicio
                    exitDialogFlag = true;
                    itemToChange.id = listaEx.get(0).id;
                    itemToChange.desc = listaEx.get(0).desc;
                    itemToChange.otherParams = listaEx.get(0).otherParams;
                    itemToChange = null;
                } else if(itemToAddAlternatives != null) { // alternative exercises
                    exitDialogFlag = true;
                    for(Item list : listaEx) {
                        // Alternative exercises are retagged so the counting in
                        // getNumberOfExercisesOrGroupClasses does not treat them as main
                        // exercises.
                        list.tag = "exerciseEq";
                        itemToAddAlternatives.subItems.add(list);
                    }
                    itemToAddAlternatives = null;
                }
                // Runs for every successful result of this request, even when no branch matched,
                // so the title count and the list are always redrawn.
                changePlanType();
            }
        }

    }

    private void setGlobalParameters() {
        textViewNumber.setText(String.format(
                getString(R.string.edit_train_plan_4_2), numEsquema));
        String title;
        // Names longer than 35 characters are cut to 35 plus "...", e.g. a 40-character name is
        // shown as 38 characters.
        if(name.length() > 35) {
            title = name.substring(0, 35)+"...";
        } else {
            title = name;
        }
        title += "\n";
        // An empty name replaces the whole first line, including the newline added above, with the
        // no-name label.
        if(name.equals("")) {
            title = getString(R.string.no_name_label);
        }
        if(globalObjetives.size() == 0) {
            title += getString(R.string.no_objectives);
        } else if(globalObjetives.size() == 1) {
            // With exactly one objective, the first config objective whose id is in the list
            // supplies the label. If none matches, nothing is appended after the newline.
            findTitle: for (Item item : trainingPlanConfigSingleton.objectives) {
                if (globalObjetives.contains(item.id)) {
                    title += "(" + item.desc + ")";
                    break findTitle;
                }
            }
        } else {
            title += String.format(
                    getString(R.string.obj_number_label), globalObjetives.size());
        }

        textViewName.setText(title);

        // Dates arrive as yyyy-MM-dd and are shown as dd-MM-yyyy, e.g. 2020-03-15 is shown as
        // 15-03-2020. A value that fails to parse, including null, is shown unchanged.
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        try {
            inicioPlanoTextView.setText(sdf.format(sdf1.parse(inicio)));
        } catch (Exception e1) {
            inicioPlanoTextView.setText(inicio);
        }
        try {
            fimPlanoTextView.setText(sdf.format(sdf1.parse(fim)));
        } catch (Exception e1) {
            fimPlanoTextView.setText(fim);
        }
    }

    /**
     * Counts exercises and group classes at up to three levels: the top level of the type, inside
     * sets, and inside phases and their sets. Set and phase items themselves are not counted, and
     * neither are items with any other tag.
     */
    private int getNumberOfExercisesOrGroupClasses(int indexTiposPlanos) {
        int count = 0;
        try {
            if(exercises != null && exercises.get(indexTiposPlanos) != null) {
                for (Item item : exercises.get(indexTiposPlanos)) {
                    if(item.tag.equals("exercise") || item.tag.equals("groupclasses")) {
                        count++;
                    } else if(item.tag.equals("set")) {
                        // A set with null subItems throws here; the catch below then returns the
                        // count reached so far instead of failing.
                        for (Item exercise : item.subItems) {
                            if(exercise.tag.equals("exercise") || exercise.tag.equals("groupclasses")) {
                                count++;
                            }
                        }
                    } else if(item.tag.equals("fase") && item.subItems != null) {
                        for (Item conjunto : item.subItems) {
                            if(conjunto.tag.equals("exercise") || conjunto.tag.equals("groupclasses")) {
                                count++;
                            } else if(conjunto.tag.equals("set")) {
                                for (Item exercise : conjunto.subItems) {
                                    if(exercise.tag.equals("exercise") || exercise.tag.equals("groupclasses")) {
                                        count++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // contagem parcial em caso de subItems nulos
        }
        return count;
    }

    private void changePlanType() {
        imageViewEditType.setVisibility(View.VISIBLE);
        String desc = tiposPlanos.get(indexTiposPlanos).desc;
        // nomes de uma só letra são mostrados com o formato de tipo de plano
        ArrayList<String> letters = new ArrayList<>();
        letters.add("A");
        letters.add("B");
        letters.add("C");
        letters.add("D");
        letters.add("E");
        letters.add("F");
        // The cut to 20 characters comes before the letter check, so only a description that is
        // exactly one letter from A to F, in either case, takes the plan-type format.
        if(desc.length() > 20) {
            desc = desc.substring(0, 20) + "...";
        }
        String title = letters.contains(desc.toUpperCase())
                ? String.format(getString(R.string.VirtualGymMainActivity_1), desc) : desc;
        // The number in brackets is the count of exercises and group classes in the current type,
        // e.g. "Plano A (7)".
        title += " ("+getNumberOfExercisesOrGroupClasses(indexTiposPlanos)+")";
        title += "\n";
        if(tiposPlanos.get(indexTiposPlanos).objetives.size() == 0) {
            title += getString(R.string.no_objectives);
        } else if(tiposPlanos.get(indexTiposPlanos).objetives.size() == 1) {
            findTitle: for (Item item : trainingPlanConfigSingleton.objectives) {
                if (tiposPlanos.get(indexTiposPlanos).objetives.contains(item.id)) {
                    title += "(" + item.desc + ")";
                    break findTitle;
                }
            }
        } else {
            title += String.format(
                    getString(R.string.obj_number_label), tiposPlanos.get(indexTiposPlanos).objetives.size());
        }
        buttonChoosePlanType.setText(title);
        // The list view is refreshed after every title change, so any change to the item tree
        // shows once this method is called.
        setAdapter();
    }
}
