package com.syrevan.FMFitnessMove;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.DragEvent;
import android.view.View;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.TrainingPlanConfigSingleton;
import com.syrevan.FMFitnessMove.library.TrainingPlanInfo;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymManageTrainPlanAtivity extends CustomAppCompatActivity {

    TrainingPlanInfo trainingPlanInfo;
    ProgressDialog progressDialog;
    JSONObject jsonResponseTemp;

    ArrayList<TrainingPlanConfigSingleton.Item> aux;

    HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>> exercises;
    ArrayList<TrainingPlanConfigSingleton.Item> tiposPlanos;
    boolean firstTime;
    TrainingPlanConfigSingleton trainingPlanConfigSingleton;
    int indexTiposPlanos;

    CustomAdapter adapter;
    ListView listExercisesListView;


    public static int PositionOfDraggedItem = -1;
    public int PositionOfItemDraggedOver;
    public int pos;

    ///Copy/
    private void replicateType() {
        // Existing type names are upper-cased, so plan alternatives are offered only when no type
        // with the same name exists, ignoring case.
        ArrayList<String> namestoValidate = new ArrayList<>();
        for (TrainingPlanConfigSingleton.Item item : tiposPlanos) namestoValidate.add(item.desc.toUpperCase());
        final ArrayList<String> tiposPlanosAux = new ArrayList<>();
        for (TrainingPlanConfigSingleton.Item item : trainingPlanConfigSingleton.defaultPlanAlternatives) {
            if (!namestoValidate.contains(item.desc.toUpperCase()))
                tiposPlanosAux.add(item.desc);
        }
        // This option is always appended last. The click handler identifies it by the last index.
        tiposPlanosAux.add(getString(R.string.add_new_type_plan));
        final ArrayList<Integer> objectives = new ArrayList<>();
        // The objectives and parameters are copied into new lists, so the replicated type does not
        // share list instances with the source type.
        objectives.addAll(tiposPlanos.get(indexTiposPlanos).objetives);
        final ArrayList<Integer> parameters = new ArrayList<>();
        parameters.addAll(tiposPlanos.get(indexTiposPlanos).parameters);
        // If every alternative is already used, only the "new type" entry remains. In that case
        // the chooser is skipped and the general-info screen opens directly.
        if (tiposPlanosAux.size() == 1) {
            final Intent intent = new Intent(getApplicationContext(), VirtualGymManageTrainPlanGeneralInfoAtivity.class);
            intent.putExtra("type", 6);
            intent.putExtra("name", tiposPlanos.get(indexTiposPlanos).desc);
            intent.putExtra("objectives", objectives);
            intent.putExtra("parameters", parameters);
            intent.putExtra("namestoValidate", namestoValidate);
            startActivityForResult(intent, 10000);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.choose_plan)
                .setItems(tiposPlanosAux.toArray(new CharSequence[tiposPlanosAux.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == tiposPlanosAux.size() - 1) {
                            Intent intent = new Intent(getApplicationContext(), VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                            intent.putExtra("type", 6);
                            intent.putExtra("name", tiposPlanos.get(indexTiposPlanos).desc);
                            intent.putExtra("objectives", objectives);
                            intent.putExtra("parameters", parameters);
                            intent.putExtra("namestoValidate", namestoValidate);
                            startActivityForResult(intent, 10000);
                        }
                        else {
                            ArrayList<TrainingPlanConfigSingleton.Item> auxExercises = new ArrayList<>();
                            // The source type's items are cloned before addType runs. The new type
                            // then gets its own copies instead of sharing item objects with the
                            // original.
                            for (TrainingPlanConfigSingleton.Item item : exercises.get(indexTiposPlanos)) auxExercises.add(item.clone());
                            addType(tiposPlanosAux.get(which), objectives, parameters);
                            // The clones are stored under indexTiposPlanos as read after addType
                            // returns.
                            exercises.put(indexTiposPlanos, auxExercises);
                            changePlanType();
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void getTrainingPlan() {
        getTrainingPlan(trainingPlanInfo.id_planoTreino);
    }

    public void getTrainingPlan(Integer trainingPlanId) {
        getTrainingPlan(trainingPlanId, false);
    }

    /**
     * When copy is true, the response is kept in jsonResponseTemp and a dialog is shown instead of
     * loading it into the screen. Otherwise the plan is processed directly.
     */
    public void getTrainingPlan(Integer trainingPlanId, final Boolean copy) {
        progressDialog = ProgressDialog.show(VirtualGymManageTrainPlanAtivity.this, this.getString(R.string.VirtualGymTrainingDataActivity_1), this.getString(R.string.VirtualGymTrainingDataActivity_2));
        RequestParams params = new RequestParams();
        params.put("fk_idPlanoTreino", trainingPlanId);
        // The token is re-read before each request. If no token is stored, the literal string
        // "accessToken" is sent.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiTrainingPlan.php?method=getTrainingPlan", params, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String responseString = "";
                try {
                    responseString = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jResponse = new JSONObject(responseString);
                    // Any value other than 1 is treated as failure. The server's own title and
                    // message are shown when both are present, and a generic message otherwise.
                    if (Integer.valueOf(jResponse.getInt("successGetTrainingPlan")) == 1) {
                        if (copy) {
                            jsonResponseTemp = jResponse;
                            showAlertDialogPreDefAlert("");
                        } else {
                            processJson(jResponse, false);
                        }
                    } else {
                        if (jResponse.has("title") && jResponse.has("message")) {
                            showAlertDialogMessage(jResponse.getString("title"), jResponse.getString("message"));
                        } else {
                            showAlertDialogMessage(getString(R.string.VirtualGymTrainingPlanHistoryActivity_4), VirtualGymManageTrainPlanAtivity.this.getString(R.string.VirtualGymTrainingPlanHistoryActivity_6));
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    showAlertDialogMessage(getString(R.string.VirtualGymTrainingPlanHistoryActivity_4), getString(R.string.VirtualGymTrainingPlanHistoryActivity_6));
                }

                // The progress dialog is dismissed after both success and error handling. Any
                // exception from dismiss is ignored so the handler always completes.
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e1) {
                }

                showAlertDialogMessage(getString(R.string.VirtualGymTrainingPlanHistoryActivity_4), VirtualGymManageTrainPlanAtivity.this.getString(R.string.VirtualGymTrainingPlanHistoryActivity_6));
            }
        });
    }

    private TrainingPlanConfigSingleton.Item getGCFromJSON(JSONObject setElementJson) throws JSONException {
        // Group classes are built with category 0 and the internal tag "groupclasses", although
        // the JSON uses "groupClass".
        final TrainingPlanConfigSingleton.Item item = new TrainingPlanConfigSingleton.Item(0, setElementJson.getInt("fk_idAtividadesGrupo"), setElementJson.getString("descricaoElemento"), "groupclasses");
        if (setElementJson.has("elementId")) item.elementId = setElementJson.getInt("elementId");
        if (setElementJson.has("observacoes"))
            item.observacoes = setElementJson.getString("observacoes");
        if (setElementJson.has("diaSemana"))
            item.otherParams.put("dia_semana", setElementJson.getString("diaSemana"));
        if (setElementJson.has("horas"))
            item.otherParams.put("hora", setElementJson.getString("horas"));

        return item;
    }

    private TrainingPlanConfigSingleton.Item getExerciseFromJSON(JSONObject setElementJson) throws JSONException {
        final TrainingPlanConfigSingleton.Item item = new TrainingPlanConfigSingleton.Item(setElementJson.getInt("exerciseMainCategory"), setElementJson.getInt("fk_idExercicios"), setElementJson.getString("descricaoElemento"), "exercise");
        if (setElementJson.has("elementId"))
            item.elementId = setElementJson.getInt("elementId");

        if (setElementJson.has("media")) {
            JSONArray jsonMedia = setElementJson.getJSONArray("media");
            if (jsonMedia.length() > 0 && jsonMedia.getJSONObject(0).has("imageDetails")) {
                JSONObject jsonImage = jsonMedia.getJSONObject(0).getJSONObject("imageDetails");
                if (jsonImage.has("s3Filepath")) {
                    item.otherParams.put("s3Filepath", jsonImage.getString("s3Filepath"));
                }
            }
        }

        // If imagePath is present, it replaces any s3Filepath taken from the first media entry,
        // because it is written last.
        if (setElementJson.has("imagePath")) {
            item.otherParams.put("s3Filepath", setElementJson.getString("imagePath"));
        }

        item.subItems = new ArrayList<>();

        // Add parameters
        final JSONArray jsonExerciseParameters = setElementJson.getJSONArray("prescriptionValues");
        for (int i = 0; i < jsonExerciseParameters.length(); i++) {
            final JSONObject jsonExerciseParam = jsonExerciseParameters.getJSONObject(i);
            // Each prescribed value becomes a sub-item, with the prescribed value stored in
            // result.
            final TrainingPlanConfigSingleton.Item subItem = new TrainingPlanConfigSingleton.Item(0, jsonExerciseParam.getInt("fk_idParametrosPrescricaoTreino"), jsonExerciseParam.getString("parametro"));
            subItem.result = jsonExerciseParam.getString("valorPrescrito");
            item.subItems.add(subItem);
        }

        if (setElementJson.has("observacoes"))
            item.observacoes = setElementJson.getString("observacoes");

        // Materials are optional. Only their ids are kept.
        if (setElementJson.has("materials")) {
            JSONArray jsonMaterials = setElementJson.getJSONArray("materials");
            for (int j = 0; j < jsonMaterials.length(); j++) {
                JSONObject jsonMaterial = jsonMaterials.getJSONObject(j);
                item.materials.add(jsonMaterial.getInt("fk_idMateriaisTreino"));
            }
        }

        return item;
    }

    private TrainingPlanConfigSingleton.Item getSetFromJSON(JSONObject jsonSet) throws JSONException {
        final TrainingPlanConfigSingleton.Item item = new TrainingPlanConfigSingleton.Item(0, jsonSet.getInt("fk_idConjuntosTreino"), jsonSet.getString("descricaoElemento"), "set");

        if (jsonSet.has("elementId"))
            item.elementId = jsonSet.getInt("elementId");

        JSONObject jsonSetGlobalParameters = jsonSet.getJSONObject("setGlobalParameters");
        JSONArray objetives = jsonSetGlobalParameters.getJSONArray("objetives");
        ArrayList<Integer> objetiveList = new ArrayList<>();
        for (int i = 0; i < objetives.length(); i++) {
            objetiveList.add(objetives.getInt(i));
        }
        JSONArray params = jsonSetGlobalParameters.getJSONArray("globalParameters");
        ArrayList<Integer> parametersList = new ArrayList<>();
        for (int i = 0; i < params.length(); i++) {
            parametersList.add(params.getInt(i));
        }
        item.objetives = objetiveList;
        item.parameters = parametersList;
        // observacoes is required for sets, unlike for exercises and group classes, where it is
        // optional.
        item.observacoes = jsonSet.getString("observacoes");
        // org.json's getString returns "null" for a JSON null, so missing round values become 0.
        // For example, "numRondas": null gives 0, and "numRondas": 3 gives 3.
        item.nRondas = jsonSet.getString("numRondas").equals("null") ? 0 : jsonSet.getInt("numRondas");
        item.durRondas = jsonSet.getString("tempoRonda").equals("null") ? 0 : jsonSet.getInt("tempoRonda");
        item.intRondas = jsonSet.getString("intervaloDescanso").equals("null") ? 0 : jsonSet.getInt("intervaloDescanso");

        item.subItems = new ArrayList<>();

        //Populate
        final JSONArray jsonSetElements = jsonSet.getJSONArray("setElementsList");
        for(int k = 0; k < jsonSetElements.length(); k++) {
            final JSONObject setElementJson = jsonSetElements.getJSONObject(k);

            // Add item in list
            if (setElementJson.getString("elementTag").equals("exercise")) {
                final TrainingPlanConfigSingleton.Item subItem = getExerciseFromJSON(setElementJson);
                subItem.idConjunto = item.id;
                item.subItems.add(subItem);
            } else if (setElementJson.getString("elementTag").equals("groupClass")) {
                final TrainingPlanConfigSingleton.Item subItem = getGCFromJSON(setElementJson);
                subItem.idConjunto = item.id;
                item.subItems.add(subItem);
            }
        }
        return item;
    }

    /**
     * Errors while building or showing the dialog are ignored, so a failed alert never interrupts
     * the caller.
     */
    private void showAlertDialogMessage(String title, String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            final AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the flat row list the ListView shows from the nested plan of the current type. Rows
     * follow the tree in depth-first order. Every expanded set or phase gets a trailing "ghost"
     * add-element row, and the whole list always ends with one ghost row. So an empty or missing
     * type still shows a single add row.
     */
    private void setAdapter() {
        hideKeyboard();
        if (firstTime) {
            firstTime = false;
        }
        aux = new ArrayList<TrainingPlanConfigSingleton.Item>();
        if (exercises.get(indexTiposPlanos) != null) {
            for (TrainingPlanConfigSingleton.Item item : exercises.get(indexTiposPlanos)) {
                // Top-level exercises and group classes are shown directly. Only an expanded
                // exercise also lists its "exerciseEq" children.
                if (item.tag.equals("exercise") || item.tag.equals("groupclasses")) {
                    aux.add(item);
                    if (item.tag.equals("exercise") && !item.isColapsed()) {
                        for (TrainingPlanConfigSingleton.Item eq : item.subItems)
                            if (eq.tag.equals("exerciseEq"))
                                aux.add(eq);
                    }
                }
                else if (item.tag.equals("set")) {
                    //Add Set
                    aux.add(item);
                    // A collapsed set shows only its own row. An expanded one lists its exercises
                    // and group classes, then a ghost row tagged with the set id.
                    if (!item.isColapsed()) {
                        //Iterate all
                        for (TrainingPlanConfigSingleton.Item subitem : item.subItems) {
                            if (subitem.tag.equals("exercise") || subitem.tag.equals("groupclasses"))
                                aux.add(subitem);
                        }

                        //Add button to add children
                        final TrainingPlanConfigSingleton.Item item2 = new TrainingPlanConfigSingleton.Item(0, 0, getString(R.string.add_element_label), "ghost");
                        // The ghost row carries idConjunto so an element added from it goes into
                        // this set.
                        item2.idConjunto = item.id;
                        aux.add(item2);
                    }
                }
                else if (item.tag.equals("fase")) {
                    // A phase with no subItems list is skipped entirely, including its own row.
                    if (item.subItems == null) continue;

                    //Add Fase
                    aux.add(item);

                    if (!item.isColapsed()) {
                        //Iterate all children
                        for (TrainingPlanConfigSingleton.Item subitem : item.subItems) {
                            if (subitem.tag.equals("exercise") || subitem.tag.equals("groupclasses")) {
                                aux.add(subitem);
                                if (subitem.tag.equals("exercise") && !subitem.isColapsed()) {
                                    for (TrainingPlanConfigSingleton.Item eq : subitem.subItems)
                                        if (eq.tag.equals("exerciseEq")) {
                                            // Equipment rows under a phase are stamped with that
                                            // phase id before being shown.
                                            eq.idFase = item.id;
                                            aux.add(eq);
                                        }
                                }
                            }
                            else if (subitem.tag.equals("set")) {
                                //Add
                                aux.add(subitem);
                                if (!subitem.isColapsed()) {
                                    //Iterate all children
                                    for (TrainingPlanConfigSingleton.Item itemset : subitem.subItems) {
                                        if (itemset.tag.equals("exercise") || itemset.tag.equals("groupclasses"))
                                            aux.add(itemset);
                                    }

                                    //Add button to add child
                                    final TrainingPlanConfigSingleton.Item item2 = new TrainingPlanConfigSingleton.Item(0, 0, getString(R.string.add_element_label), "ghost");
                                    // A ghost inside a set inside a phase carries both ids, so the
                                    // new element lands in that set within that phase.
                                    item2.idFase = item.id;
                                    item2.idConjunto = subitem.id;
                                    aux.add(item2);
                                }
                            }
                        }

                        //Add button to add children to fase
                        final TrainingPlanConfigSingleton.Item item2 = new TrainingPlanConfigSingleton.Item(0, 0, getString(R.string.add_element_label), "ghost");
                        // This ghost carries only the phase id, so the element goes directly under
                        // the phase rather than into a set.
                        item2.idFase = item.id;
                        aux.add(item2);
                    }
                }
            }
        }
        // The final ghost has no phase or set id, so it adds at the top level of the plan.
        aux.add(new TrainingPlanConfigSingleton.Item(0, 0, getString(R.string.add_element_label), "ghost"));

        // The adapter and drag listener are created only once. Later calls refill the same adapter
        // list in place, keeping the ListView bound to one list instance.
        if (adapter == null) {
            adapter = new CustomAdapter(aux);
            listExercisesListView.setAdapter(adapter);

            listExercisesListView.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View v, DragEvent event) {

                    if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
                        // -1 means no drag origin has been recorded yet. The first location event
                        // of a drag takes the current pos as the origin. The field is static, so
                        // the value is shared across instances.
                        if (PositionOfDraggedItem == -1)
                            PositionOfDraggedItem = pos;

                        PositionOfItemDraggedOver = pos;

                        //Scroll the list when dragging near the edges of the visible range
                        int LastVisiblePosition = listExercisesListView.getLastVisiblePosition();
                        int FirstVisiblePosition = listExercisesListView.getFirstVisiblePosition();
                        // The list auto-scrolls only when the hovered row differs from the dragged
                        // one and lies within one row of a visible edge. For example, with rows 10
                        // to 20 visible, hovering over 19, 20 or 21 scrolls toward 21, and
                        // hovering over 9, 10 or 11 scrolls toward 9.
                        if (PositionOfItemDraggedOver != -1 && PositionOfItemDraggedOver != PositionOfDraggedItem) {
                            if (PositionOfItemDraggedOver == LastVisiblePosition - 1 ||
                                    PositionOfItemDraggedOver == LastVisiblePosition ||
                                    PositionOfItemDraggedOver == LastVisiblePosition + 1)
                                listExercisesListView.smoothScrollToPosition(LastVisiblePosition + 1);
                            else if (PositionOfItemDraggedOver == FirstVisiblePosition - 1 ||
                                    PositionOfItemDraggedOver == FirstVisiblePosition + 1 ||
                                    PositionOfItemDraggedOver == FirstVisiblePosition)
                                listExercisesListView.smoothScrollToPosition(FirstVisiblePosition - 1);
                        }
                    }

                    // Returning true keeps this view receiving the rest of the drag events.
                    return true;
                }
            });
        } else {
            adapter.items.clear();
            adapter.items.addAll(aux);
            adapter.notifyDataSetChanged();
        }
    }
}
