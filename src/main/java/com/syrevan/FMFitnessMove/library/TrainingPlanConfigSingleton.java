/*
 * Loads and holds one shared instance of the lookup lists that training plan code reads: units,
 * answer types, muscle groups, objectives, global parameters with parent and child links, exercise
 * categories, materials, default alternatives and phases, and groups of equivalent exercises. The
 * three-argument getSingletonInstance stores a callback and, when no instance exists, sends a
 * server request. The response handler builds a fresh instance, fills it from the JSON reply and
 * reports success or failure through the callback. checkAndClearData drops the instance when the
 * staff number changes, so that the next call reloads the lists.
 */
package com.syrevan.FMFitnessMove.library;

import android.content.Context;
import android.content.SharedPreferences;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrainingPlanConfigSingleton{
    /**
     * Shared by all callers and replaced as a whole on each reload, so a caller holding an older
     * reference keeps the old lists.
     */
    private static TrainingPlanConfigSingleton singletonInstance = null;

    public ArrayList<Item> units= new ArrayList<Item>();
    public ArrayList<Item> unitsAnswersType= new ArrayList<Item>();
    public ArrayList<Item> muscularGroups= new ArrayList<Item>();
    public ArrayList<Item> objectives= new ArrayList<Item>();
    public ArrayList<Item> trainingGlobalParameters= new ArrayList<Item>();
    public ArrayList<Item> trainingMainCategories= new ArrayList<Item>();
    public ArrayList<Item> trainingMaterials= new ArrayList<Item>();
    public ArrayList<Item> defaultPlanAlternatives= new ArrayList<Item>();
    public ArrayList<Item> defaultPlanPhases= new ArrayList<Item>();
    /**
     * Defaults to 60 and is overwritten only when the reply carries
     * defaultValues.prolongamentoPlanoTreino.
     */
    public int prolongamentoPlanoTreino = 60;
    public ArrayList<Item> getExercisesEquivalentsList= new ArrayList<Item>();



    public HashMap<Integer, ArrayList<Item>> prescriptionParameters = new HashMap<Integer, ArrayList<Item>>();
    public HashMap<Integer, ArrayList<Item>> hierarchy = new HashMap<Integer, ArrayList<Item>>();
    public HashMap<Integer, ArrayList<Item>> allExercises = new HashMap<Integer, ArrayList<Item>>();


    /**
     * Static, and overwritten by every call to the three-argument getSingletonInstance; the
     * response handler reports to whichever callback was stored last.
     */
    private static CallBack callBack;

    /**
     * Returns null when nothing has been loaded or the instance was dropped, and never starts a
     * request.
     */
    public static TrainingPlanConfigSingleton getSingletonInstanceButNotCreate(){
        return singletonInstance;
    }
    /**
     * Creates an empty instance when none exists; its lists stay empty because no request is made
     * here.
     */
    public static TrainingPlanConfigSingleton getSingletonInstance(){
        if(singletonInstance==null) {
            singletonInstance = new TrainingPlanConfigSingleton();
        }

        return singletonInstance;
    }
    /**
     * The instance is set only inside the response handler, so callers should wait for
     * singletonCreated rather than rely on the return value. When an instance already exists, no
     * request is made, and the new callback is stored but not called.
     */
    public static TrainingPlanConfigSingleton getSingletonInstance(Context context, CallBack callBack, String numFuncionario){
        TrainingPlanConfigSingleton.callBack = callBack;
        if(singletonInstance==null) {
            // Creation of the data contained in the singleton object
            getClientTrainingPlans(numFuncionario);
        }
        return singletonInstance;
    }
    public void checkAndClearData(Context context, String numFuncionario){
        // The last staff number is kept in private shared preferences under LAST_NUM_FUNCIONARIO.
        // Its default is an empty string, so the first check with any non-empty number clears the
        // instance.
        SharedPreferences preferences = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        if(!numFuncionario.equals(preferences.getString("LAST_NUM_FUNCIONARIO", ""))){
            // With the instance dropped, the next three-argument getSingletonInstance call starts
            // a fresh load for the new number.
            singletonInstance = null;
            preferences.edit().putString("LAST_NUM_FUNCIONARIO", numFuncionario).apply();
        }
    }
    public static interface CallBack {
        public void singletonCreated(Boolean sucess);
    }

    /**
     * Picks one list by its field name, then joins the descriptions of the items whose id is in
     * ids, in list order, with a comma and a space between them. An unknown name leaves the list
     * empty, so the result is an empty string. Example: units holds id 2 Kg and id 5 Min, and ids
     * is [5, 2]; the result is Kg, Min.
     */
    public String getStringsByArrayAndIds(String array, ArrayList<Integer> ids){
        ArrayList<Item> selectedArray = new ArrayList<Item>();

        if(array.equals("units")){
            selectedArray = units;
        }else if(array.equals("unitsAnswersType")){
            selectedArray = unitsAnswersType;
        }else if(array.equals("muscularGroups")){
            selectedArray = muscularGroups;
        }else if(array.equals("objectives")){
            selectedArray = objectives;
        }else if(array.equals("trainingGlobalParameters")){
            selectedArray = trainingGlobalParameters;
        }else if(array.equals("trainingMainCategories")){
            selectedArray = trainingMainCategories;
        }else if(array.equals("trainingMaterials")){
            selectedArray = trainingMaterials;
        }


        String result = "";
        for (TrainingPlanConfigSingleton.Item item : selectedArray) {
            // Items whose id is not in ids are skipped, so an empty ids list gives an empty
            // string.
            if (ids.contains(item.id)) {
                // The separator goes only before the second and later matches, so the result has
                // no leading or trailing comma.
                if(!result.equals("")) result+=", ";
                result+=item.desc;
            }
        }
        return result;
    }
    /**
     * A lookup entry with an id and a description. The same type also serves as a node in a plan
     * hierarchy, with phase, set and round fields, parent and child id lists, nested subItems and
     * editing flags. It is Serializable, so every field it holds must be serializable too.
     */
    public static class Item implements Serializable{
        public Integer idMainCategory;
        public Integer id;
        public String desc;

        //Para plano de treino hierarquia
        public Integer idConjunto;
        public Integer idFase;
        public String observacoes;
        public int nRondas=0;
        public int durRondas=0;
        public int intRondas=0;
        public String tag = "";
        /**
         * filhos and pais stay null unless set. The parser sets both for global parameters, and
         * only filhos for groups of equivalent exercises.
         */
        public ArrayList<Integer> filhos;
        public ArrayList<Integer> pais;
        public ArrayList<Item> subItems;


        public ArrayList<Integer> objetives = new ArrayList<Integer>();
        public ArrayList<Integer> parameters = new ArrayList<Integer>();
        public ArrayList<Integer> materials = new ArrayList<Integer>();


        public Integer elementId;
        public boolean add = false;

        public boolean colapsed = true;

        public String result = "0";
        public boolean addParameter = true;
        public boolean addParametersToMultipleChange = false;
        public boolean hasDifferentValues=false;

        /**
         * Holds extra text values by key; for materials, the parser stores categories and
         * exercises here.
         */
        public HashMap<String, String> otherParams = new HashMap<String, String>();

        Item inOriginalPlan;

        public Item(int idMainCategory, int id, String desc) {
            this.idMainCategory = idMainCategory;
            this.id = id;
            this.desc = desc;
        }
        public Item(int idMainCategory, int id, String desc, String tag) {
            this.idMainCategory = idMainCategory;
            this.id = id;
            this.desc = desc;
            this.tag = tag;
        }

        public void setColapsed(boolean colapsed) {
            this.colapsed = colapsed;
        }
        /**
         * Copies the id lists into new lists and clones subItems recursively, so the copy's lists
         * and child items can change without touching the source. otherParams is not copied, so
         * both items share one map. elementId, addParametersToMultipleChange, hasDifferentValues
         * and inOriginalPlan are not carried over and keep their defaults in the copy.
         */
        public Item clone(){
            Item newItem = new Item(idMainCategory, id, desc, tag);
            newItem.observacoes = observacoes;

            // A null list stays null in the copy, so a null test on filhos or pais gives the same
            // answer for both items.
            if(filhos!=null){
                newItem.filhos = new ArrayList<Integer>();
                newItem.filhos.addAll(filhos);
            }

            if(pais!=null){
                newItem.pais = new ArrayList<Integer>();
                newItem.pais.addAll(pais);
            }

            newItem.objetives.addAll(objetives);
            newItem.parameters.addAll(parameters);
            newItem.materials.addAll(materials);

            newItem.add = this.add;
            newItem.colapsed = this.colapsed;
            newItem.result = this.result;
            newItem.addParameter = this.addParameter;

            if(this.subItems!=null){
                newItem.subItems = new ArrayList<Item>();

                for(Item item: this.subItems){
                    newItem.subItems.add(item.clone());
                }
            }
            newItem.otherParams = this.otherParams;
            newItem.idFase=this.idFase;
            newItem.idConjunto=this.idConjunto;
            newItem.nRondas=this.nRondas;
            newItem.durRondas=this.durRondas;
            newItem.intRondas=this.intRondas;
            return newItem;
        }

        public boolean isColapsed() {

            return colapsed;
        }
    }

    /**
     * Sends numFuncionario to getTrainingPrescriptionConfigurations and rebuilds the instance from
     * the reply; the outcome reaches callers only through the stored callback.
     */
    public static void getClientTrainingPlans(String numFuncionario){
        RequestParams params = new RequestParams();
        params.put("numFuncionario", numFuncionario);
        RestClient.get("apiTrainingPlan.php?method=getTrainingPrescriptionConfigurations", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {

                String response = "";
                try {
                    // If the UTF-8 decode fails, response stays empty, the JSONObject constructor
                    // below throws, and the catch reports false.
                    response =new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {

                    JSONObject o = new JSONObject(response);

                    // A missing flag throws and ends in the catch. Any value other than 1 reports
                    // false and leaves the current instance in place.
                    if(Integer.valueOf(o.getInt("successGetTrainingPrescriptionConfigurations"))==1){
                        // A fresh instance is published before parsing finishes. If a later
                        // required array is missing, the partly filled instance is dropped again
                        // and the callback reports false.
                        singletonInstance = new TrainingPlanConfigSingleton();
                        if(o.has("defaultValues")){
                            JSONObject obj = o.getJSONObject("defaultValues");
                            if (obj.has("prolongamentoPlanoTreino")) {
                                int prolongamentoPlanoTreino = obj.getInt("prolongamentoPlanoTreino");
                                singletonInstance.prolongamentoPlanoTreino = prolongamentoPlanoTreino;
                            }
                        }


                        // This array and the six read after it are fetched without a has check, so
                        // a missing key throws and the catch drops the instance. Every parsed item
                        // gets idMainCategory 0.
                        JSONArray jsonArray = o.getJSONArray("getUnits");
                        for(int i = 0; i<jsonArray.length(); i++){
                            JSONObject obj = jsonArray.getJSONObject(i);
                            Item item = new Item(0, obj.getInt("idUnidadeMetas"), obj.getString("descricao"));
                            singletonInstance.units.add(item);
                        }
                        jsonArray = o.getJSONArray("getUnitsAnswersType");
                        for(int i = 0; i<jsonArray.length(); i++){
                            JSONObject obj = jsonArray.getJSONObject(i);
                            Item item = new Item(0, obj.getInt("idUnidadeResposta"), obj.getString("descricao"));
                            singletonInstance.unitsAnswersType.add(item);
                        }
                        jsonArray = o.getJSONArray("getMuscularGroups");
                        for(int i = 0; i<jsonArray.length(); i++){
                            JSONObject obj = jsonArray.getJSONObject(i);
                            Item item = new Item(0, obj.getInt("idGruposMusculares"), obj.getString("descricao"));
                            singletonInstance.muscularGroups.add(item);
                        }
                        jsonArray = o.getJSONArray("getObjectives");
                        for(int i = 0; i<jsonArray.length(); i++){
                            JSONObject obj = jsonArray.getJSONObject(i);
                            Item item = new Item(0, obj.getInt("idObjetivo"), obj.getString("descricao"));
                            singletonInstance.objectives.add(item);
                        }

                        jsonArray = o.getJSONArray("getTrainingGlobalParameters");
                        for(int i = 0; i<jsonArray.length(); i++){
                            JSONObject obj = jsonArray.getJSONObject(i);
                            Item item = new Item(0, obj.getInt("idParametrosGlobaisTreino"), obj.getString("descricao"), obj.getString("tag"));
                            // Both lists are created before parsing, so a missing or malformed
                            // filhos or pais array leaves an empty list, not null. If one element
                            // fails to parse, the ids read before it stay in the list.
                            item.filhos = new ArrayList<>();
                            try {
                                JSONArray list = obj.getJSONArray("filhos");
                                for (int j = 0; j < list.length(); j++) {
                                    int idFilho = list.getInt(j);
                                    item.filhos.add(idFilho);
                                }
                            }catch(Exception e){}

                            item.pais = new ArrayList<>();
                            try {
                                JSONArray list = obj.getJSONArray("pais");
                                for (int j = 0; j < list.length(); j++) {
                                    int idPai = list.getInt(j);
                                    item.pais.add(idPai);
                                }
                            }catch(Exception e){}

                            singletonInstance.trainingGlobalParameters.add(item);
                        }

                        jsonArray = o.getJSONArray("getTrainingMainCategories");
                        for(int i = 0; i<jsonArray.length(); i++){
                            JSONObject obj = jsonArray.getJSONObject(i);
                            Item item = new Item(0, obj.getInt("idCategoriasExercicios"), obj.getString("descricao"));
                            singletonInstance.trainingMainCategories.add(item);
                        }
                        jsonArray = o.getJSONArray("getTrainingMaterials");
                        for(int i = 0; i<jsonArray.length(); i++){
                            JSONObject obj = jsonArray.getJSONObject(i);
                            Item item = new Item(0, obj.getInt("idMateriaisTreino"), obj.getString("descricao"));

                            // The literal text null is not stored, so otherParams holds only other
                            // values. A missing categories or exercises key still throws and fails
                            // the whole load.
                            if(!obj.getString("categories").equals("null")) item.otherParams.put("categories", obj.getString("categories"));
                            if(!obj.getString("exercises").equals("null")) item.otherParams.put("exercises", obj.getString("exercises"));
                            singletonInstance.trainingMaterials.add(item);
                        }
                        // These last three arrays are optional and checked with has; when one is
                        // absent, its list stays empty.
                        if(o.has("getDefaultPlanAlternatives")) {
                            jsonArray = o.getJSONArray("getDefaultPlanAlternatives");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject obj = jsonArray.getJSONObject(i);
                                Item item = new Item(0, obj.getInt("idAlternativasPlanoTreino"), obj.getString("descricaoAlternativa"));
                                singletonInstance.defaultPlanAlternatives.add(item);
                            }
                        }
                        if(o.has("getDefaultPlanPhases")) {
                            jsonArray = o.getJSONArray("getDefaultPlanPhases");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject obj = jsonArray.getJSONObject(i);
                                Item item = new Item(0, obj.getInt("idFasesPlanoTreino"), obj.getString("descricaoFase"));
                                singletonInstance.defaultPlanPhases.add(item);
                            }
                        }
                        if(o.has("getExercisesEquivalentsList")) {
                            jsonArray = o.getJSONArray("getExercisesEquivalentsList");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject obj = jsonArray.getJSONObject(i);
                                Item item = new Item(0, obj.getInt("idListaEquivalentesExercicios"), obj.getString("descricao"));
                                item.filhos = new ArrayList<>();
                                // Unlike filhos for global parameters, a missing exercises array
                                // here throws and fails the whole load.
                                JSONArray list = obj.getJSONArray("exercises");
                                for (int j = 0; j < list.length(); j++) {
                                    JSONObject objItem = list.getJSONObject(j);
                                    int idExercise = objItem.getInt("fk_idExercicios");
                                    item.filhos.add(idExercise);
                                }
                                singletonInstance.getExercisesEquivalentsList.add(item);
                            }
                        }

                        callBack.singletonCreated(true);
                    }else callBack.singletonCreated(false);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // After this reset, the next three-argument getSingletonInstance call starts a
                    // new request.
                    singletonInstance = null;
                    callBack.singletonCreated(false);
                }
            }



            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                // Network or HTTP errors leave any existing instance in place and only report
                // false.
                callBack.singletonCreated(false);
            }

        });
    }
}
