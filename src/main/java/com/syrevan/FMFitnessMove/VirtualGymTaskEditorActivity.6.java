package com.syrevan.FMFitnessMove;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.CustomAutoCompleteAdapter;
import com.syrevan.FMFitnessMove.library.CustomHorizontalTabsAdapter;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.tokenObserver.TokenObserver;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymTaskEditorActivity extends CustomAppCompatActivity implements TokenObserver, CustomAutoCompleteAdapter.AutoCompleteInterface, CustomHorizontalTabsAdapter.TabsInterface {

    private LinearLayout linearLayoutSave;
    private ArrayList<String> gyms;

    private int currentTaskIndex = -1;
    private int currentFuncIndex = -1;

    private TextView buttonChooseResponsavel;
    private TextView buttonChooseGinasio;
    private String currentGym;
    private SharedPreferences prefs;
    private List<Integer> funcIDs;
    private List<String> funcDescs;
    private HashMap<String, List<Integer>> funcIDsByGym;
    private HashMap<String, List<String>> funcDescsByGym;
    private List<TipoTarefa> tiposTarefas;
    private CustomAutoCompleteAdapter.AutoCompleteItem numSocioPrincipal;
    private int numFuncionarioAtribuidor;

    private ArrayList<CustomAutoCompleteAdapter.AutoCompleteItem> numSocioSecundarios = new ArrayList<>();
    private String data_tarefa;
    private String hora_tarefa;
    private String dataFimTarefa;
    private Boolean edit;

    boolean changed = false;
    int operationMode = 0;
    String idOpcoesTarefaRepetitiva = null;
    private Integer fk_idGinasio;

    public void configButtonChooseGinasio(){
        final ArrayList<CharSequence> gymList = new ArrayList<>();

        // With a gym id set, the gym name is looked up in prefs, which map each gym name to its id
        // as a string; a missing entry reads as "0". If no name matches, currentGym keeps its
        // previous value.
        if (currentGym != null || fk_idGinasio != null) {
            if (fk_idGinasio != null){
                for (String gym: gyms) {
                    if (Integer.parseInt(prefs.getString(gym, "0")) == fk_idGinasio){
                        currentGym = gym;
                        buttonChooseGinasio.setText(parseGym(gym));
                        break;
                    }
                }
            }
            // This runs whether or not the id lookup matched, so the label always shows
            // currentGym.
            buttonChooseGinasio.setText(parseGym(currentGym));
            // getFunc gets flag 1 when editing and 0 for a new task.
            if (edit) {
                getFunc(currentGym, 1);
            } else {
                getFunc(currentGym, 0);
            }
        }

        // The dialog items are built in the order of gyms, so the index "which" in the click
        // handler maps directly back into gyms.
        for (String gym : gyms) {
            gymList.add(parseGym(gym));
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.VirtualGymTaskEditorActivity_6)
                .setItems(gymList.toArray(new CharSequence[gymList.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        changed = true;
                        currentGym = gyms.get(which);
                        buttonChooseGinasio.setText(parseGym(currentGym));
                        // Both per-gym caches must hold the gym before they are reused; otherwise
                        // the staff list is fetched again.
                        if (funcIDsByGym.containsKey(currentGym) && funcDescsByGym.containsKey(currentGym)) {
                            funcIDs = funcIDsByGym.get(currentGym);
                            funcDescs = funcDescsByGym.get(currentGym);

                            configButtonChooseResponsavel();
                        } else {
                            getFunc(currentGym, 0);
                        }
                    }
                });
        if (edit) {
            // Only podeEditarResponsavel == 2 lets an existing task change gym; any other value
            // turns the button into a plain label with no click listener.
            if (tiposTarefas.get(currentTaskIndex).podeEditarResponsavel != 2) {
                buttonChooseGinasio.setClickable(false);
                // Context.getColor(int) exists only from API 23, so older devices keep the default
                // background and only lose the icon and padding.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    buttonChooseGinasio.setBackgroundColor(getColor(android.R.color.transparent));
                }
                buttonChooseGinasio.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                buttonChooseGinasio.setPadding(5, 5, 5, 5);
                buttonChooseGinasio.setClickable(false);
            } else {
                buttonChooseGinasio.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        clearEditTextFocus();
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });
            }
        }else{
            buttonChooseGinasio.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    clearEditTextFocus();
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }

    }

    /**
     * Shows the text after " - " with only its first letter upper case, e.g. "12 - LISBOA" becomes
     * "Lisboa". With no separator, or more than one, the whole string is formatted the same way.
     * Strings of length 0 or 1 are returned unchanged.
     */
    private String parseGym(String gym) {
        String[] splitedGym = gym.split(" - ");
        if (splitedGym.length == 2){
            if (splitedGym[1].length() <= 1){
                return splitedGym[1];
            }else{
                return splitedGym[1].substring(0,1).toUpperCase() + splitedGym[1].substring(1).toLowerCase();
            }

        }else{
            if (gym.length() <= 1){
                return gym;
            }else{
                return gym.substring(0,1).toUpperCase() + gym.substring(1).toLowerCase();
            }
        }
    }

    /**
     * Resets the label, then preselects the staff member whose id equals numFuncionarioAtribuidor.
     * If none matches, currentFuncIndex and the default label stay as they were.
     */
    public void configButtonChooseResponsavel() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        buttonChooseResponsavel.setText(R.string.VirtualGymTaskEditorActivity_7);
        int i = 0;
        // funcIDs and funcDescs are read by the same index, so they must have equal length and
        // order.
        for (Integer numFuncionario : funcIDs){
            if (numFuncionario.equals(this.numFuncionarioAtribuidor)) {
                currentFuncIndex = i;
                buttonChooseResponsavel.setText(funcDescs.get(i));
                break;
            }
            i++;
        }
        builder.setTitle(R.string.VirtualGymTaskEditorActivity_8)
                .setItems(funcDescs.toArray(new CharSequence[funcDescs.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        changed = true;
                        currentFuncIndex = which;
                        buttonChooseResponsavel.setText(funcDescs.get(which));
                    }
                });

        if (edit) {
            // Same rule as for the gym: only value 2 leaves the assignee editable when editing.
            if (tiposTarefas.get(currentTaskIndex).podeEditarResponsavel != 2) {
                buttonChooseResponsavel.setClickable(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    buttonChooseResponsavel.setBackgroundColor(getColor(android.R.color.transparent));
                }
                buttonChooseResponsavel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                buttonChooseResponsavel.setPadding(5, 5, 5, 5);
                buttonChooseResponsavel.setClickable(false);
            } else {
                buttonChooseResponsavel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        clearEditTextFocus();
                        if (funcDescs != null && funcIDs != null) {
                            // The picker stays closed while the label shows
                            // VirtualGymTaskEditorActivity_9, and also when either staff list is
                            // null.
                            if (!buttonChooseResponsavel.getText().toString().equals(getString(R.string.VirtualGymTaskEditorActivity_9))) {
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        }
                    }
                });
            }
        }else{
            buttonChooseResponsavel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    clearEditTextFocus();
                    if (funcDescs != null && funcIDs != null) {
                        if (!buttonChooseResponsavel.getText().toString().equals(getString(R.string.VirtualGymTaskEditorActivity_9))) {
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                }
            });
        }
    }

    public void configButtonSave() {
        linearLayoutSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // A task with repeat options asks whether the change applies to this
                    // occurrence only or to the whole series before saving. Other tasks save at
                    // once.
                    if (idOpcoesTarefaRepetitiva != null) {
                        final Dialog customDialog = LayoutUtilities.getCustomDialog(VirtualGymTaskEditorActivity.this);
                        // These four lists are parallel: entry i of each describes the same dialog
                        // button, so they must be added to in step.
                        ArrayList<String> text = new ArrayList<>();
                        ArrayList<Integer> resources = new ArrayList<>();
                        ArrayList<String> textColors = new ArrayList<>();
                        ArrayList<View.OnClickListener> events = new ArrayList<>();
                        text.add(getString(R.string.apenas_neste_evento));
                        resources.add(R.drawable.dialog_button_white_background);
                        textColors.add("#121212");
                        events.add(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // operationMode 1 means only this event.
                                operationMode = 1;
                                try {
                                    save();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                customDialog.dismiss();
                            }
                        });

                        text.add(getString(R.string.em_todos_os_eventos));
                        resources.add(R.drawable.dialog_button_white_background);
                        textColors.add("#121212");
                        events.add(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // operationMode 0 means all events, the same as the field's
                                // initial value.
                                operationMode = 0;
                                try {
                                    save();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                customDialog.dismiss();
                            }
                        });

                        text.add(getString(R.string.cancel));
                        resources.add(R.drawable.dialog_button_red_background);
                        textColors.add("#ffffff");
                        events.add(new View.OnClickListener() {

                            // Cancel closes the dialog without touching operationMode or saving.
                            @Override
                            public void onClick(View v) {
                                customDialog.dismiss();
                            }
                        });


                        LayoutUtilities.showMessageDialog(LayoutInflater.from(VirtualGymTaskEditorActivity.this),
                                getString(R.string.confirmar_alteracoes),
                                getString(R.string.confirmar_alteracoes_repetition_question),
                                "#b4b4b4",
                                text,
                                resources,
                                textColors,
                                events);
                    } else {
                        save();
                    }
                } catch (JSONException e){
                    e.printStackTrace();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The main member goes first with principal "1", followed by each secondary member with "0".
     * With no main member the array is empty, even if secondary members exist.
     */
    private JSONArray getSecondaryClientsJSONArray() throws JSONException {
        JSONArray response = new JSONArray();
        if (numSocioPrincipal != null){
            JSONObject object = new JSONObject();
            object.put("fk_numSocio", numSocioPrincipal.numSocio);
            object.put("principal", "1");
            response.put(object);
        }
        if (numSocioPrincipal != null){
            for (CustomAutoCompleteAdapter.AutoCompleteItem item: numSocioSecundarios) {
                JSONObject object = new JSONObject();
                object.put("fk_numSocio", item.numSocio);
                object.put("principal", "0");
                response.put(object);
            }
        }
        return response;
    }

    /**
     * org.json drops a key whose value is null, so any of these dates or times that is unset is
     * left out of the object instead of being sent as null.
     */
    private JSONObject getToUpdateJSONObject () throws JSONException{
        JSONObject response = new JSONObject();
        response.put("dataFimTarefa", dataFimTarefa);
        response.put("data_tarefa", data_tarefa);
        response.put("hora_tarefa", hora_tarefa);
        return response;
    }

}
