package com.syrevan.FMFitnessMove;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.library.Constants;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.TrainingPlanConfigSingleton.Item;
import com.syrevan.FMFitnessMove.library.TrainingPlanInfo;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that serializes a training plan (alternatives, phases, elements, plan info) into one JSON
 * body and posts it to the training plan API, creating or updating depending on edit and preDef.
 */
public class VirtualGymManageTrainPlanAtivity extends CustomAppCompatActivity {

    /**
     * Shared counter for temporary ids of elements not yet stored on the server; it only ever
     * decreases (-1, -2, -3...) and is static, so ids stay distinct across saves within the
     * process.
     */
    public static int lastAddedId = -1;

    Integer numSocio;
    String name, inicio, fim, notasCliente, notasProf, preDefPlanName;
    TrainingPlanInfo trainingPlanInfo;
    ArrayList<Item> tiposPlanos;
    HashMap<Integer, ArrayList<Item>> exercises;
    ArrayList<Integer> globalParameters, globalObjetives;
    Boolean edit, clubPlan;
    SharedPreferences prefs;

    ProgressDialog progressDialog;
    private boolean isBeingSaved;
    ArrayList<String> preDefSelectedGyms;

    //*********************************
    //*         JSON Methods          *
    //*********************************

    private void save(Boolean preDef){

        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray alternativeGlobalParametersArray = new JSONArray();
            int i = 1;
            for (Item item : tiposPlanos) {
                JSONObject jsonItem = new JSONObject();
                JSONObject alternativeGlobalParameters = new JSONObject();
                //1 - global parameters
                JSONArray array = new JSONArray();
                for (Integer parameter : item.parameters) {
                    array.put(String.valueOf(parameter));
                }
                alternativeGlobalParameters.put("globalParameters", array);
                //2 - objetives
                array = new JSONArray();
                for (Integer parameter : item.objetives) {
                    array.put(String.valueOf(parameter));
                }
                alternativeGlobalParameters.put("objetives", array);
                //3 - put into the json item
                jsonItem.put("alternativeGlobalParameters", alternativeGlobalParameters);
                jsonItem.put("descricaoAlternativa", item.desc);
                // Only ids above zero are sent, so an alternative without a stored id is sent
                // without idAlternativasPlanoTreino.
                if(item.id > 0){
                    jsonItem.put("idAlternativasPlanoTreino", String.valueOf(item.id));
                }
                // Alternatives are numbered from zero: with three alternatives ordem is "0", "1",
                // "2".
                jsonItem.put("ordem", String.valueOf(i - 1));
                alternativeGlobalParametersArray.put(jsonItem);
                i++;
            }
            jsonObject.put("planAlternatives", alternativeGlobalParametersArray);

            alternativeGlobalParametersArray = new JSONArray();
            i = 0;
            for (Item item : tiposPlanos) {
                int j = 1;
                // exercises is keyed by the alternative's position in tiposPlanos (0, 1, 2...), so
                // both collections must stay in the same order; a missing key returns null and
                // makes this loop throw.
                for (Item fase : exercises.get(i)) {
                    if(fase.tag.equals("fase")){
                        JSONObject jsonItem = new JSONObject();
                        jsonItem.put("descricaoAlternativa", item.desc);
                        jsonItem.put("descricaoFase", fase.desc);
                        jsonItem.put("fk_idAlternativasPlanoTreino", item.id);
                        jsonItem.put("idFasesPlanoTreino", fase.id);
                        // j counts every element of the alternative, not only phases, so a phase's
                        // ordem is its position in the whole list; phases at positions 1 and 3
                        // send 1 and 3.
                        jsonItem.put("ordem", j);

                        JSONObject phaseGlobalParameters = new JSONObject();
                        //1 - global parameters
                        JSONArray array = new JSONArray();
                        for (Integer parameter : fase.parameters) {
                            array.put(String.valueOf(parameter));
                        }
                        phaseGlobalParameters.put("globalParameters", array);
                        //2 - objetives
                        array = new JSONArray();
                        for (Integer parameter : fase.objetives) {
                            array.put(String.valueOf(parameter));
                        }

                        phaseGlobalParameters.put("objetives", array);

                        jsonItem.put("phaseGlobalParameters", phaseGlobalParameters);
                        alternativeGlobalParametersArray.put(jsonItem);

                    }
                    j++;
                }
                i++;
            }
            jsonObject.put("planPhases", alternativeGlobalParametersArray);

            //fk_numFuncionarioAtribuidor identifies the employee who assigns the plan
            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

            JSONObject planInfo = new JSONObject();
            // Predefined plans carry no dates, client or plan id; they are keyed by name and
            // access rules only.
            if(!preDef){
                planInfo.put("dataFim", fim);
                planInfo.put("dataInicio", inicio);
            }
            planInfo.put("descricao", name);
            // For predefined plans the description set just above is overwritten with
            // preDefPlanName.
            if(preDef){
                planInfo.put("descricao", preDefPlanName);
            }

            planInfo.put("fk_idTipoPlanoTreino", "1");
            planInfo.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));

            if(!preDef){
                // Normal plan (not predefined) - must have a client id
                planInfo.put("fk_numSocio", numSocio);
                // edit is unboxed here, so a null edit throws a NullPointerException, which is not
                // a JSONException and is not caught below.
                if(edit){
                    //For update we need to identify the plan to be updated
                    planInfo.put("idPlanoTreino", trainingPlanInfo.id_planoTreino);
                }
            }
            planInfo.put("observacoes", notasCliente);
            planInfo.put("observacoesProfessor", notasProf);

            JSONObject planGlobalParameters = new JSONObject();
            //1 - global parameters
            JSONArray array = new JSONArray();
            for (Integer parameter : globalParameters) {
                array.put(String.valueOf(parameter));
            }
            planGlobalParameters.put("globalParameters", array);
            //2 - objetives
            array = new JSONArray();
            for (Integer parameter : globalObjetives) {
                array.put(String.valueOf(parameter));
            }
            planGlobalParameters.put("objetives", array);
            planInfo.put("planGlobalParameters", planGlobalParameters);

            //Add pre-defined plan access roles

            JSONObject trainingPlanAccess = new JSONObject();

            if(preDef){
                if(clubPlan){
                    JSONArray gyms = new JSONArray();
                    for(String gymNumStr : preDefSelectedGyms){
                        // preDefSelectedGyms holds preference keys, not gym numbers; each key is
                        // looked up and keys with no stored value are skipped, so the list may end
                        // up empty.
                        String gymNum = prefs.getString(gymNumStr, "");
                        if(!gymNum.equals("")){
                            gyms.put(gymNum);
                        }
                    }
                    trainingPlanAccess.put("ginasios", gyms);
                }else{
                    trainingPlanAccess.put("fk_numFuncionario", prefs.getString("numFuncionario", ""));
                }

                planInfo.put("trainingPlanAccess", trainingPlanAccess);
            }

            jsonObject.put("planInfo", planInfo);

            alternativeGlobalParametersArray = new JSONArray();
            i = 0;
            for (Item item : tiposPlanos) {
                int j = 0;
                for (Item elemento : exercises.get(i)) {
                    // j is incremented before the tag check, so top-level elements are numbered
                    // from 1 by their position among all elements, phases included.
                    j++;
                    if(elemento.tag.equals("exercise")){
                        alternativeGlobalParametersArray.put(getExerciseJSONObject(item, null, elemento, j, "elementId"));
                        //Add equivalent items with a parent id
                        int z = 0;
                        for(Item eq : elemento.subItems){
                            if(eq.tag.equals("exerciseEq")){
                                // Equivalents are numbered by z among equivalents only, starting
                                // at 0, and get no phase description even inside a phase.
                                JSONObject jsonEquivalent = getExerciseJSONObject(item, null, eq, z, "elementId");
                                //remove prescription values
                                jsonEquivalent.remove("prescriptionValues");
                                //add empty prescription values
                                jsonEquivalent.put("prescriptionValues", new JSONArray());
                                JSONArray parentsArray = new JSONArray();
                                // The parent's elementId must already be set for this link;
                                // getExerciseJSONObject only puts a temporary id into the JSON,
                                // not back into the Item, so for a new parent this puts its null
                                // id.
                                parentsArray.put(elemento.elementId);
                                jsonEquivalent.put("pais", parentsArray);
                                alternativeGlobalParametersArray.put(jsonEquivalent);
                                z++;
                            }
                        }
                    } else if(elemento.tag.equals("groupclasses")){
                        alternativeGlobalParametersArray.put(getGCJSONObject(item, null, elemento, j, "elementId"));
                    } else if(elemento.tag.equals("set")){
                        alternativeGlobalParametersArray.put(getSetJSONObject(item, null, elemento, j));
                    } else if(elemento.tag.equals("fase")){
                        int z = 0;
                        for(Item ex : elemento.subItems){
                            if(ex.tag.equals("exercise")){
                                // Inside a phase, exercises and group classes are numbered from 0
                                // by z; equivalent sub-items do not advance z.
                                z++;
                                alternativeGlobalParametersArray.put(getExerciseJSONObject(item, elemento, ex, z - 1, "elementId"));
                                //Add equivalent items with a parent id
                                int w = 0;
                                for(Item eq : ex.subItems){
                                    if(eq.tag.equals("exerciseEq")){
                                        JSONObject jsonEquivalent = getExerciseJSONObject(item, null, eq, w, "elementId");
                                        //remove prescription values
                                        jsonEquivalent.remove("prescriptionValues");
                                        //add empty prescription values
                                        jsonEquivalent.put("prescriptionValues", new JSONArray());
                                        JSONArray parentsArray = new JSONArray();
                                        parentsArray.put(ex.elementId);
                                        jsonEquivalent.put("pais", parentsArray);
                                        alternativeGlobalParametersArray.put(jsonEquivalent);
                                        w++;
                                    }
                                }
                            }else if(ex.tag.equals("groupclasses")){
                                z++;
                                alternativeGlobalParametersArray.put(getGCJSONObject(item, elemento, ex, z - 1, "elementId"));
                            } else if(ex.tag.equals("set")){
                                // Sets read z before incrementing, which gives the same 0-based
                                // numbering as the branches above.
                                alternativeGlobalParametersArray.put(getSetJSONObject(item, elemento, ex, z));
                                z++;
                            }
                        }
                    }
                }
                i++;
            }
            jsonObject.put("planElements", alternativeGlobalParametersArray);

            if(preDef){
                jsonObject.put("planType", "standard");
            }else{
                jsonObject.put("planType", "client");
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "apiTrainingPlan.php?method=";
        // Predefined plans always go to create, even when editing; the reply key checked in
        // onSuccess follows the same rule.
        if(edit && !preDef){
            url += "updateTrainingPlan";
        }else{
            url += "createTrainingPlan";
        }
        StringEntity stringEntity = new StringEntity(jsonObject.toString(), "UTF-8");

        //add Token
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, url, stringEntity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // The flag is cleared on both success and failure so another save can be started.
                VirtualGymManageTrainPlanAtivity.this.isBeingSaved = false;
                String sg = "";
                try {
                    sg = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                try {
                    // Any parse problem, missing key or non-numeric success value falls into the
                    // catch below and shows the no-communication message.
                    JSONObject json = new JSONObject(sg);
                    int response = 0;
                    if(edit && !preDef){
                        response = Integer.parseInt(json.getString("successUpdateTrainingPlan"));
                    }else{
                        response = Integer.parseInt(json.getString("successCreateTrainingPlan"));
                    }
                    String title = json.getString("title");
                    String message = json.getString("message");
                    // Only a successful client plan asks whether to notify the client; that dialog
                    // finishes the activity on either answer.
                    if(response == 1){
                        if(!preDef){
                            int message_id = edit?R.string.training_plan_update_notification_message:R.string.training_plan_save_notification_message;
                            showAlertDialogMessageNotificationConfirmation(message_id, edit, numSocio, prefs.getString("numFuncionario", ""));
                        }else{
                            showAlertDialogMessage(title, message);
                        }
                    }else{
                        showAlertDialogMessage(title, message);
                    }
                } catch (Exception e) {
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
                // Dismissing a dialog on a finishing activity can fail, so it is skipped then;
                // onDestroy dismisses it instead.
                if (!isFinishing()) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                VirtualGymManageTrainPlanAtivity.this.isBeingSaved = false;
                if (!isFinishing()) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });

    }

    /**
     * Generate a json object with the info of a set Item and its inner elements
     * @param item - the plan alternative
     * @param element - the phase holding the set, or null
     * @param exercise - the set
     * @param order - position of the set
     * @return the set as json
     */
    private JSONObject getSetJSONObject(Item item, Item element, Item exercise, Integer order){


        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("descricaoAlternativa", item.desc);

            jsonObject.put("descricaoElemento", exercise.desc);
            jsonObject.put("descricaoFase", element != null?element.desc:"");
            // new elements get a temporary negative id
            int elementId;
            // Elements not yet stored take the next temporary negative id; the id is not written
            // back to the Item, so each save gives such an element a new id.
            if(exercise.elementId == null){
                elementId = lastAddedId;
                lastAddedId--;
            }else{
                elementId = exercise.elementId;
            }
            jsonObject.put("elementId", elementId);
            jsonObject.put("elementTag", "set");
            jsonObject.put("fk_idConjuntosTreino",exercise.id);
            // observacoes is written twice; the later put on 359 wins and removes the key when
            // observacoes is null.
            jsonObject.put("observacoes", (exercise.observacoes!= null)?exercise.observacoes:"");

            jsonObject.put("numRondas", exercise.nRondas);
            jsonObject.put("tempoRonda", exercise.durRondas);
            jsonObject.put("observacoes", exercise.observacoes);
            jsonObject.put("intervaloDescanso", exercise.intRondas);

            JSONObject setGlobalParameters = new JSONObject();
            //1 - global parameters
            JSONArray array = new JSONArray();
            for (Integer parameter : exercise.parameters) {
                array.put(String.valueOf(parameter));
            }
            setGlobalParameters.put("globalParameters", array);
            //2 - objetives
            array = new JSONArray();
            for (Integer parameter : exercise.objetives) {
                array.put(String.valueOf(parameter));
            }
            setGlobalParameters.put("objetives", array);

            jsonObject.put("setGlobalParameters", setGlobalParameters);

            jsonObject.put("ordem", order);

            // i counts every sub-item, so inner elements are numbered by their position in the
            // set, including skipped tags.
            int i = 0;
            JSONArray puttedSubItems = new JSONArray();
            for(Item subItem : exercise.subItems){
                JSONObject innerElement = null;
                if(subItem.tag.equals("exercise")){
                    // Inner elements write their id under setElementId so the server can tell them
                    // from top-level elements.
                    innerElement = getExerciseJSONObject(item, element, subItem, i, "setElementId");
                }else if(subItem.tag.equals("groupclasses")){
                    innerElement = getGCJSONObject(item, element, subItem, i, "setElementId");
                }
                if(innerElement != null){
                    puttedSubItems.put(innerElement);
                }
                i++;
            }

            jsonObject.put("setElementsList", puttedSubItems);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Generate a json object with the Exercise info at Item object
     * @param item - the plan alternative
     * @param element - the phase holding the exercise, or null
     * @param exercise - the exercise
     * @param order - position of the exercise
     * @param key - name of the id field
     * @return the exercise as json
     */
    private JSONObject getExerciseJSONObject(Item item, Item element, Item exercise, Integer order, String key){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("descricaoAlternativa", item.desc);

            jsonObject.put("descricaoElemento", exercise.desc);
            jsonObject.put("descricaoFase", element != null?element.desc:"");
            // new elements get a temporary negative id
            int elementId;
            if(exercise.elementId == null){
                elementId = lastAddedId;
                lastAddedId--;
            }else{
                elementId = exercise.elementId;
            }
            jsonObject.put(key, elementId);
            jsonObject.put("elementTag", "exercise");
            jsonObject.put("fk_idExercicios",exercise.id);

            JSONArray materiais = new JSONArray();
            for(Integer i : exercise.materials){
                JSONObject jsonMaterial = new JSONObject();
                jsonMaterial.put("fk_idMateriaisTreino", i);
                materiais.put(jsonMaterial);
            }

            // An empty materials array is still sent as an empty array.
            if(materiais.length() <= 0){
                materiais = new JSONArray();
            }
            jsonObject.put("materials", materiais);
            jsonObject.put("observacoes", (exercise.observacoes!= null)?exercise.observacoes:"");

            jsonObject.put("ordem", order);

            JSONArray prescriptionValues = new JSONArray();
            int i = 0;
            for(Item prescItem : exercise.subItems){
                // Equivalents are skipped but still advance i, so ordem keeps each parameter's
                // position among all sub-items, from 1.
                if(prescItem.tag.equals("exerciseEq")){
                    i++;
                    continue;
                }
                // Only parameters flagged with addParameter are sent.
                if(prescItem.addParameter){
                    JSONObject pValue = new JSONObject();
                    pValue.put("fk_idParametrosPrescricaoTreino", prescItem.id);
                    pValue.put("ordem", i + 1);
                    pValue.put("parametro", prescItem.desc);
                    pValue.put("valorPrescrito", prescItem.result);

                    prescriptionValues.put(pValue);
                }
                i++;
            }
            jsonObject.put("prescriptionValues", prescriptionValues);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Generate a json object with the group class info at Item object
     * @param item - the plan alternative
     * @param element - the phase holding the group class, or null
     * @param exercise - the group class
     * @param order - position of the group class
     * @param key - name of the id field
     * @return the group class as json
     */
    private JSONObject getGCJSONObject(Item item, Item element, Item exercise, Integer order, String key){
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("descricaoAlternativa", item.desc);

            jsonObject.put("descricaoElemento", exercise.desc);
            jsonObject.put("descricaoFase", element != null?element.desc:"");
            // Weekday and hour are optional and are left out when absent from otherParams.
            if(exercise.otherParams.containsKey("dia_semana")){
                jsonObject.put("diaSemana", exercise.otherParams.get("dia_semana"));
            }
            // new elements get a temporary negative id
            int elementId;
            if(exercise.elementId == null){
                elementId = lastAddedId;
                lastAddedId--;
            }else{
                elementId = exercise.elementId;
            }
            jsonObject.put(key, elementId);
            // The tag sent is "groupClass", not the item tag "groupclasses".
            jsonObject.put("elementTag", "groupClass");
            jsonObject.put("fk_idAtividadesGrupo",exercise.id);
            if(exercise.otherParams.containsKey("hora")){
                jsonObject.put("horas", exercise.otherParams.get("hora"));
            }
            jsonObject.put("observacoes", (exercise.observacoes!= null)?exercise.observacoes:"");

            jsonObject.put("ordem", order);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }


    //*********************************
    //*         Notifications         *
    //*********************************

    private void showAlertDialogMessageNotificationConfirmation(int message_id, final Boolean edit, final int numSocio, final String numFuncionario) {
        try {
            // Any failure to show the dialog is ignored; the activity then stays open.
            AlertDialog.Builder alert = new AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this);
            alert.setTitle(R.string.training_plan_notification_title);
            alert.setMessage(message_id);
            alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    notifyClient(edit, numSocio, numFuncionario);
                    finish();
                }
            });

            alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                }
            });
            alert.setIcon(android.R.drawable.ic_dialog_alert);
            alert.create().show();
        } catch (Exception e) {

        }
    }

    private void notifyClient(final Boolean edit, final int numSocio, final String numFuncionario) {
        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);
        params.put("numFuncionario", numFuncionario);
        // messageType "0" marks an updated plan and "1" a new one.
        params.put("messageType", edit?"0":"1");
        //add Token
        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        // Notification is sent without waiting for or reporting a result.
        RestClient.get("apiTrainingPlan.php?method=sendNotificationClientTrainingPlan", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        try {
            // Dismissal errors are ignored so super.onDestroy always runs.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

}
