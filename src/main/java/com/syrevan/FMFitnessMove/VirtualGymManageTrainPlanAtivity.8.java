package com.syrevan.FMFitnessMove;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.TrainingPlanConfigSingleton;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymManageTrainPlanAtivity extends CustomAppCompatActivity {
    int indexTiposPlanos;
    ArrayList<TrainingPlanConfigSingleton.Item> tiposPlanos;
    HashMap<Integer,ArrayList<TrainingPlanConfigSingleton.Item>> exercises;
    ArrayList<TrainingPlanConfigSingleton.Item> tiposPlanosTemp;
    HashMap<Integer,ArrayList<TrainingPlanConfigSingleton.Item>> exercisesTemp;

    /**
     * Caches a row's child views so they are looked up only once per inflated row. Every view is
     * looked up by id in the constructor, and any id missing from the row layout leaves its field
     * null.
     */
    public static class ViewHolder {
        public TrainingPlanConfigSingleton.Item item;
        /**
         * Coordinates of the last touch on this row, kept for later handling of the same gesture.
         */
        public float lastTouchedX,lastTouchedY;

        CheckBox checkboxExercise;
        View separator1,separator2;
        TextView textViewNome,textViewInfo, textViewObs;
        public ImageView itemImageViewExercise;
        ImageButton imageViewColapse,imageViewOptions,imageViewAddElement,imageViewNotas,imageViewEditExercise,imageViewDeleteExercise;

        LinearLayout linearLayoutRetracted,linearLayoutExpandaded;

        /**
         * The item is set separately from the constructor because a holder stays with its row view
         * while the shown item changes.
         */
        public void setItem(TrainingPlanConfigSingleton.Item item) {
            this.item = item;
        }

        public ViewHolder(View view) {
            checkboxExercise = (CheckBox) view.findViewById(R.id.checkboxExercise);
            separator1=(View) view.findViewById(R.id.separator1);
            separator2=(View) view.findViewById(R.id.separator2);

            textViewNome = (TextView) view.findViewById(R.id.textViewNome);
            textViewInfo = (TextView) view.findViewById(R.id.textViewInfo);
            textViewObs = (TextView) view.findViewById(R.id.textViewObs);
            imageViewEditExercise = (ImageButton) view.findViewById(R.id.imageViewEditExercise);
            imageViewDeleteExercise = (ImageButton) view.findViewById(R.id.imageViewDeleteExercise);

            itemImageViewExercise = (ImageView) view.findViewById(R.id.itemImageViewExercise);

            imageViewNotas = (ImageButton) view.findViewById(R.id.imageViewNotas);

            imageViewColapse = (ImageButton) view.findViewById(R.id.imageViewColapse);
            imageViewAddElement = (ImageButton) view.findViewById(R.id.imageViewAddElement);
            imageViewOptions = (ImageButton) view.findViewById(R.id.imageViewOptions);

            linearLayoutRetracted= (LinearLayout) view.findViewById(R.id.linearLayoutRetracted);
            linearLayoutExpandaded= (LinearLayout) view.findViewById(R.id.linearLayoutExpandaded);



        }
    }


    /**
     * Fills either the temporary or the main plan collections from one server response, chosen by
     * myIsTemp. Both target collections are cleared first, so any earlier content of that pair is
     * replaced, never merged. The three passes over getPlanElements must run in this order:
     * top-level elements first, then phase members, then equivalent exercises, because each later
     * pass looks up items that an earlier pass put into the lists.
     */
    private void processJson(JSONObject myJson, Boolean myIsTemp) throws JSONException {
        ArrayList<TrainingPlanConfigSingleton.Item> tempPlans;
        HashMap<Integer,ArrayList<TrainingPlanConfigSingleton.Item>> tempPlansExercises;
        if(myIsTemp==true){
            tempPlans=tiposPlanosTemp;
            tempPlansExercises=exercisesTemp;
        }
        else{
            tempPlans=tiposPlanos;
            tempPlansExercises=exercises;
        }

        tempPlans.clear();
        tempPlansExercises.clear();

        JSONArray planAlternatives= myJson.getJSONArray("getPlanAlternatives");
        JSONObject planAlternative;
        JSONObject planAlternativeGlobalParameters;
        JSONArray globalArrayParameters;
        JSONArray globalArrayObjetives;

        for(int i = 0; i < planAlternatives.length(); i++){
            planAlternative=planAlternatives.getJSONObject(i);
            planAlternativeGlobalParameters=planAlternative.getJSONObject("alternativeGlobalParameters");

            globalArrayObjetives=planAlternativeGlobalParameters.getJSONArray("objetives");
            ArrayList<Integer> globalPlanObjetivos = new ArrayList<>();
            int objetivo;
            for(int k = 0; k <globalArrayObjetives.length(); k++){
                objetivo=globalArrayObjetives.getInt(k);
                globalPlanObjetivos.add(objetivo);
            }

            globalArrayParameters=planAlternativeGlobalParameters.getJSONArray("globalParameters");
            ArrayList<Integer> globalPlanParameters = new ArrayList<>();
            int param;
            for(int k = 0; k<globalArrayParameters.length(); k++){
                param=globalArrayParameters.getInt(k);
                globalPlanParameters.add(param);
            }
            int idPlano=planAlternative.getInt("idAlternativasPlanoTreino");
            String desc=planAlternative.getString("descricaoAlternativa");

            addType(idPlano,desc,globalPlanObjetivos,globalPlanParameters,myIsTemp);
        }


        JSONArray planPhases= myJson.getJSONArray("getPlanPhases");
        JSONObject planPhase;
        JSONObject planPhaseGlobalParameters ;
        JSONArray globalArrayParametersPhase;
        JSONArray globalArrayObjetivesPhase;

        for(int i = 0; i < planPhases.length(); i++){
            planPhase=planPhases.getJSONObject(i);

            // Finds the plan type whose desc matches this phase's descricaoAlternativa. If none
            // matches, pos ends equal to tempPlans.size(), one past the last type.
            int pos=0;
            for (TrainingPlanConfigSingleton.Item planType:tempPlans) {
                if(planType.desc.equals(planPhase.getString("descricaoAlternativa"))){
                    break;
                }
                pos++;
            }
            planPhaseGlobalParameters=planPhase.getJSONObject("phaseGlobalParameters");

            globalArrayObjetivesPhase=planPhaseGlobalParameters.getJSONArray("objetives");
            ArrayList<Integer> globalPlanObjetivosPhase = new ArrayList<>();
            int objetivo;
            for(int k = 0; k <globalArrayObjetivesPhase.length(); k++){
                objetivo=globalArrayObjetivesPhase.getInt(k);
                globalPlanObjetivosPhase.add(objetivo);
            }

            globalArrayParametersPhase=planPhaseGlobalParameters.getJSONArray("globalParameters");
            ArrayList<Integer> globalPlanParametersPhase = new ArrayList<>();
            int param;
            for(int k = 0; k<globalArrayParametersPhase.length(); k++){
                param=globalArrayParametersPhase.getInt(k);
                globalPlanParametersPhase.add(param);
            }
            // addFase gets no plan position as an argument, so the target plan is passed through
            // indexTiposPlanos and has to be set before the call.
            indexTiposPlanos=pos;

            int idPlanFase=planPhase.getInt("idFasesPlanoTreino");
            String desc=planPhase.getString("descricaoFase");

            addFase(idPlanFase,desc,globalPlanObjetivosPhase,globalPlanParametersPhase,myIsTemp);
        }

//id Plano, desc, ordem fase
        JSONArray planElements= myJson.getJSONArray("getPlanElements");

        JSONObject planElement;
        for(int i = 0; i<planElements.length(); i++){
            planElement=planElements.getJSONObject(i);

            // The exercise lists in tempPlansExercises are keyed by the plan type's position in
            // tempPlans, not by its id, so the position is found again from the description.
            int pos=0;

            for (TrainingPlanConfigSingleton.Item planType:tempPlans) {
                if(planType.desc.equals(planElement.getString("descricaoAlternativa"))){
                    break;
                }
                pos++;
            }

            JSONArray arrayPais;
            arrayPais= new JSONArray();

            if(planElement.has("pais")==true){
                arrayPais=planElement.getJSONArray("pais");
            }


            // ordemFase arrives 1-based and becomes a list index, with zero or negative values
            // clamped to 0. For example, ordemFase 2 inserts at index 1.
            int ordemFase= planElement.getInt("ordemFase")-1;
            if(ordemFase<0){
                ordemFase=0;
            }

            // An order past the current end is appended rather than inserted. For example, with 3
            // items and ordemFase 5, index 4 is greater than 2, so the element goes at the end.
            // Elements therefore keep their given order only as far as the list is already filled.
            if(ordemFase>tempPlansExercises.get(pos).size()-1){//ordem fora da lista: adiciona no fim

                //é um exercicio, ou grupo ou set
                //exercicios com pais ficam para o ultimo ciclo
                if(planElement.getString("elementTag").equals("exercise") && planElement.getString("descricaoFase").equals("null") && arrayPais.length()==0){

                    tempPlansExercises.get(pos).add(getExerciseFromJSON(planElement));
                }
                else if(planElement.getString("elementTag").equals("set") && planElement.getString("descricaoFase").equals("null") ){

                    tempPlansExercises.get(pos).add(getSetFromJSON(planElement));
                }
                else if(planElement.getString("elementTag").equals("groupClass") && planElement.getString("descricaoFase").equals("null") ){

                    tempPlansExercises.get(pos).add(getGCFromJSON(planElement));
                }


            }else{

                if(planElement.getString("elementTag").equals("exercise") && planElement.getString("descricaoFase").equals("null") && arrayPais.length()==0){

                    tempPlansExercises.get(pos).add(ordemFase,getExerciseFromJSON(planElement));
                }
                else if(planElement.getString("elementTag").equals("set") && planElement.getString("descricaoFase").equals("null")  ){

                    tempPlansExercises.get(pos).add(ordemFase,getSetFromJSON(planElement));
                }
                else if(planElement.getString("elementTag").equals("groupClass") && planElement.getString("descricaoFase").equals("null")  ){

                    tempPlansExercises.get(pos).add(ordemFase,getGCFromJSON(planElement));
                }

            }
        }

        //elementos que pertencem a uma fase
        for(int i = 0; i<planElements.length(); i++){
            planElement=planElements.getJSONObject(i);
            if(planElement.getString("descricaoFase").equals("null")==false){
                //nestase caso vou ter de meter na fase certa

                int pos=0;
                for (TrainingPlanConfigSingleton.Item planType:tempPlans) {
                    if(planType.desc.equals(planElement.getString("descricaoAlternativa"))){
                        break;
                    }
                    pos++;
                }
                TrainingPlanConfigSingleton.Item fase=null;
                for (TrainingPlanConfigSingleton.Item elemento:tempPlansExercises.get(pos)) {

                    if(elemento.tag.equals("fase") && elemento.desc.equals(planElement.getString("descricaoFase"))){
                        fase=elemento;
                        break;
                    }
                }
                if(fase!=null){
                    if(fase.subItems==null){
                        fase.subItems = new ArrayList<>();

                    }
                    if(planElement.getString("elementTag").equals("exercise")){
                        TrainingPlanConfigSingleton.Item exercise=getExerciseFromJSON(planElement);
                        // Each child records its phase id. For a set, the exercises inside it are
                        // stamped as well, so every level carries the phase id.
                        exercise.idFase=fase.id;
                        fase.subItems.add(exercise);
                    }
                    else if(planElement.getString("elementTag").equals("set")){
                        TrainingPlanConfigSingleton.Item set=getSetFromJSON(planElement);
                        set.idFase=fase.id;
                        if(set.subItems!=null){
                            for(TrainingPlanConfigSingleton.Item exercise: set.subItems){
                                exercise.idFase=fase.id;
                            }
                        }
                        fase.subItems.add(set);
                    }
                    else if(planElement.getString("elementTag").equals("groupClass")){
                        TrainingPlanConfigSingleton.Item groupClassCompoundSet=getGCFromJSON(planElement);
                        groupClassCompoundSet.idFase=fase.id;
                        fase.subItems.add(groupClassCompoundSet);
                    }
                }
            }
        }

        //agora os exercise eqiv
        for(int i = 0; i<planElements.length(); i++){
            planElement=planElements.getJSONObject(i);

            int pos=0;

            for (TrainingPlanConfigSingleton.Item planType:tempPlans) {
                if(planType.desc.equals(planElement.getString("descricaoAlternativa"))){
                    break;
                }
                pos++;
            }

            JSONArray arrayPais;
            arrayPais= new JSONArray();

            if(planElement.has("pais")==true){
                arrayPais=planElement.getJSONArray("pais");
            }

            if(planElement.getString("elementTag").equals("exercise") && planElement.getString("descricaoFase").equals("null") && arrayPais.length()>0 ){


                TrainingPlanConfigSingleton.Item exercise=getExerciseFromJSON(planElement);
                exercise.tag="exerciseEq";
                for (TrainingPlanConfigSingleton.Item elemento:tempPlansExercises.get(pos)){
                    // elementId is compared to the int from arrayPais through equals, so a null
                    // elementId has to be skipped first.
                    if (elemento.elementId!=null && elemento.elementId.equals(arrayPais.getInt(0))){
                        if(elemento.subItems==null){
                            elemento.subItems = new ArrayList<>();

                        }
                        elemento.subItems.add(exercise);

                    }
                    else{
                        if(elemento.tag.equals("fase")){
                            // This loop assumes every "fase" item has a non-null subItems list.
                            for (TrainingPlanConfigSingleton.Item elemento2:elemento.subItems) {
                                if (elemento2.elementId!=null && elemento2.elementId.equals(arrayPais.getInt(0))){
                                    if(elemento2.subItems==null){
                                        elemento2.subItems = new ArrayList<>();

                                    }
                                    elemento2.subItems.add(exercise);

                                }
                            }
                        }
                    }
                }
            }
        }


        // Temporary data always opens on the first plan type. Main data opens on the first type
        // that has any elements, or on type 0 if all are empty.
        if(myIsTemp==true){
            indexTiposPlanos=0;
            changePlanType();
        }
        else{
            setInitalLayout();

            indexTiposPlanos=0;
            for(int i = 0; i<tiposPlanos.size(); i++){//escolher o primeiro que tenha elementos
                // This relies on exercises holding a list for every index from 0 to
                // tiposPlanos.size()-1.
                if(exercises.get(i).size()>0){
                    indexTiposPlanos=i;
                    break;
                }
            }

            changePlanType();
        }


    }




    /**
     * The adapter holds the caller's list by reference, so getCount reflects later changes to that
     * list.
     */
    public class CustomAdapter extends BaseAdapter implements View.OnTouchListener{
        ArrayList<TrainingPlanConfigSingleton.Item> items ;

        /**
         * The "EEEE" pattern gives the full weekday name in the default locale.
         */
        SimpleDateFormat format = new SimpleDateFormat("EEEE");

        private int lastPosition,firstPosition;
        private int prevPosition;


        public CustomAdapter(ArrayList<TrainingPlanConfigSingleton.Item> items) {
            super();
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public TrainingPlanConfigSingleton.Item getItem(int position) {
            return items.get(position);
        }

    }


}
