/*
 * Shows selection dialogs and a client action menu for a gym manager screen, loading employees,
 * training plans and task types from REST endpoints and reporting each choice to the caller's
 * Observer. getAllEmployees fills the parallel lists func and funcDescs, then opens either the
 * employee dialog or the area-and-employee dialog, whose area entries come from the static
 * spinnerItems. startTrainningPlan loads plans into spinnerItemsPlans and either opens the single
 * plan directly or shows createPlansDialog. Spinner listeners write the index fields choosenIndex,
 * choosenManagerTypeIndex and choosenPlanIndex, and the confirm handlers read them, so each dialog
 * relies on its spinner having fired at least once. When the employee request reports a bad
 * status, the instance registers for token renewal and onTokenChange replays that request.
 */
package com.syrevan.FMFitnessMove.library;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.R;
import com.syrevan.FMFitnessMove.VirtualGymInquiryHistoryActivity;
import com.syrevan.FMFitnessMove.VirtualGymListExercisesActivity;
import com.syrevan.FMFitnessMove.VirtualGymListUsersActivity;
import com.syrevan.FMFitnessMove.VirtualGymMainLoginActivity;
import com.syrevan.FMFitnessMove.VirtualGymPhysicalEvaluationActivity;
import com.syrevan.FMFitnessMove.VirtualGymTaskEditorActivity;
import com.syrevan.FMFitnessMove.VirtualGymTrainingPlanHistoryActivity;
import com.syrevan.FMFitnessMove.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.FMFitnessMove.library.tokenObserver.Subject;
import com.syrevan.FMFitnessMove.library.tokenObserver.TokenObserver;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so that AccessTokenUtilities can call onTokenChange once it has tried
 * to renew the access token for a rejected employee request.
 */
public class ManagerUtilities implements TokenObserver {

    /**
     * Parallel with funcDescs, except that funcDescs starts with a placeholder prompt, so
     * funcDescs entry k+1 describes func entry k. Both lists are refilled by getAllEmployees on
     * each successful load.
     */
    private ArrayList<Funcionario> func;
    private ArrayList<String> funcDescs;
    /**
     * Rebuilt by each area dialog as the placeholder followed by the descriptions from
     * spinnerItems, so spinner position p maps to spinnerItems entry p-1.
     */
    public ArrayList<String> managerTypesDescs;
    /**
     * Static and shared by every instance. This class reads spinnerItems but never fills it, so it
     * must be set before createAreaDialog or createAreaAndEmployeesDialog runs, or their loops
     * fail on null.
     */
    public static ArrayList<SpinnerItem> spinnerItems;
    /**
     * Replaced with a new list on each successful plan load in startTrainningPlan and read by
     * createPlansDialog.
     */
    public static ArrayList<SpinnerItem> spinnerItemsPlans;
    private Context context;
    private Observer observer;
    private LayoutInflater inflater;

    /**
     * Set only when a token renewal is requested, and the instance registers itself with it as an
     * observer.
     */
    private Subject mAccessTokenUtilities;
    /**
     * Remembers which request to replay after a token renewal; 1 means the employee list.
     * numFuncionarioToReload, typeToReload, fk_idGinasioToReload and argToReload keep that
     * request's arguments.
     */
    private Integer requestToReload = null;
    private Integer numFuncionarioToReload = null;
    private Integer typeToReload = null;
    private Integer fk_idGinasioToReload = null;
    private String argToReload = null;

    /**
     * Callbacks the dialogs use to hand back a choice. genericOperation receives operation 1 when
     * a training plan is picked, and onSelectedArea receives null when the area dialog is
     * cancelled.
     */
    public interface Observer {
        void onSelectedProf(Funcionario funcionario);

        void onSelectedArea(SpinnerItem item);

        void onSelectedAreaAndProf(SpinnerItem item, Funcionario funcionario);

        void genericOperation(SpinnerItem item, int operation);
    }

    /**
     * Starts empty but is replaced by a string resource in the constructor, so it is set before
     * any dialog reads it.
     */
    private String spinnerTitleMessage = "";

    /**
     * Stores the context, inflater and observer for later dialogs. The context is also cast to
     * Activity when a token must be renewed, so callers are expected to pass an Activity.
     */
    public ManagerUtilities(Context context, LayoutInflater inflater, Observer observer) {
        this.context = context;
        this.inflater = inflater;
        this.observer = observer;
        funcDescs = new ArrayList<>();
        func = new ArrayList<>();
        spinnerTitleMessage = context.getString(R.string.ManagerUtilities_1);
    }

    /**
     * Changes the title of the employee and area dialogs only; the plans dialog sets its own title
     * resource.
     */
    public void setSpinnerTitleMessage(String title) {
        spinnerTitleMessage = title;
    }

    /**
     * Uses type 1, which leads to the employee-only dialog.
     */
    public void getAllEmployees(final Integer numFuncionario) {
        getAllEmployees(numFuncionario, 1, null, null);
    }

    /**
     * A type of 2 leads to the area-and-employee dialog with no area preselected; any type other
     * than 1 or 2 loads the lists but opens no dialog.
     */
    public void getAllEmployees(final Integer numFuncionario, final Integer type) {
        getAllEmployees(numFuncionario, type, null, null);
    }

    /**
     * arg is the area description to preselect in the area spinner of the type 2 dialog.
     */
    public void getAllEmployees(final Integer numFuncionario, final Integer type, final String arg) {
        getAllEmployees(numFuncionario, type, null, arg);
    }

    /**
     * Requests the gym's employees asynchronously. On success it refills func and funcDescs with
     * them and then opens the dialog chosen by type. numFuncionario is the current employee,
     * whom the dialogs refuse to select.
     */
    public void getAllEmployees(final Integer numFuncionario, final Integer type, final Integer fk_idGinasio, final String arg) {
        // The gym is identified by fk_idGinasio when given, otherwise by the name stored under
        // "ginasioActual". An empty string is sent if that name is missing.
        SharedPreferences settings = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        RequestParams params = new RequestParams();
        params.put("method", "getAllEmployeesOfGym");
        if (fk_idGinasio != null) {
            params.put("fk_idGinasio", fk_idGinasio);
        } else {
            params.put("gymName", settings.getString("ginasioActual", ""));
        }
        // Sets the shared token from preferences before every request; if none is stored, the
        // literal default "accessToken" is sent.
        RestClient.currentToken = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiUsers.php", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String resposta = "";
                try {
                    // A failed decode leaves resposta empty, which makes both JSON parses below
                    // throw and get caught, so no dialog opens.
                    resposta = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonObject = new JSONObject(resposta);
                    if (jsonObject.has("status")) {
                        // A "status" field outside 200–299 (401, for example) starts token
                        // renewal. The request's numFuncionario and type are saved first so
                        // onTokenChange can replay them, and the method returns without reading
                        // the employee list.
                        if (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299) {
                            // get access token
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(ManagerUtilities.this);
                            requestToReload = 1;
                            numFuncionarioToReload = numFuncionario;
                            typeToReload = type;
                            fk_idGinasioToReload = fk_idGinasio;
                            argToReload = arg;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken((Activity) context, context, null);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The response is parsed a second time here because the first parse's scope ended
                // with the status check.
                try {
                    JSONObject jsonObject = new JSONObject(resposta);
                    // The success flag arrives as a string and is parsed; "0" leaves the lists and
                    // screen unchanged, and any other value than "1" does too.
                    if (Integer.parseInt(jsonObject.getString("successGetAllEmployeesOfGym")) == 0) {

                    } else if (Integer.parseInt(jsonObject.getString("successGetAllEmployeesOfGym")) == 1) {
                        JSONObject mainObject = new JSONObject(resposta);
                        JSONArray jsonArray = mainObject.getJSONArray("getAllEmployeesOfGym");

                        // The placeholder goes first so spinner position 0 means no employee
                        // chosen, which is why the listeners subtract one.
                        func.clear();
                        funcDescs.clear();
                        funcDescs.add(context.getString(R.string.ManagerUtilities_2));

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);

                            // A non-numeric "numFuncionario" or a missing field throws
                            // JSONException or NumberFormatException. The JSON case is caught
                            // below, and rows added before it stay in the lists.
                            Funcionario fun = new Funcionario(Integer.parseInt(object.getString("numFuncionario")), object.getString("nickname"));

                            // Builds rows such as "nick - 42". The confirm handlers later split on
                            // " - " and take element 1 to recover 42.
                            String desc = fun.getName() + " - " + fun.getId();

                            funcDescs.add(desc);
                            func.add(fun);
                        }

                        // Dispatches on type only after all rows are in, so the dialog shows the
                        // full list; type 2 also passes arg for area preselection.
                        if (type == 1) {
                            createEmployeesDialog(numFuncionario);

                        } else if (type == 2) {
                            createAreaAndEmployeesDialog(numFuncionario, arg);

                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

            }
        });
    }

    /**
     * Shows a spinner of funcDescs and calls onSelectedProf with the chosen Funcionario. Picking
     * the current employee or the placeholder shows a toast instead.
     */
    public void createEmployeesDialog(final int numFuncionario) {

        // func holds no placeholder, so this toast appears whenever fewer than two employees are
        // loaded, including a gym with exactly one employee.
        if (func.size() <= 1) {
            Toast.makeText(context, R.string.ManagerUtilities_3, Toast.LENGTH_LONG).show();
            return;
        }

        AlertDialog.Builder dialogBuilder;
        View dialogView;

        dialogBuilder = new AlertDialog.Builder(context);
        dialogView = inflater.inflate(R.layout.dialog_spinner, null);

        dialogBuilder.setTitle(spinnerTitleMessage);

        final Spinner mSpinner = (Spinner) dialogView.findViewById(R.id.spinner);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, funcDescs);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Shifts past the placeholder: position 3 gives func index 2. The placeholder
                // itself gives -1, which the confirm handler never uses because it checks the text
                // first.
                choosenIndex = position - 1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        dialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // Compares the selected text with the placeholder string, ignoring case, so a real
                // employee row is never mistaken for it.
                if (!mSpinner.getSelectedItem().toString().equalsIgnoreCase(context.getString(R.string.ManagerUtilities_2))) {

                    // Recovers the employee number from the row text; "nick - 42" splits into
                    // "nick" and "42", giving 42.
                    final int numP = Integer.parseInt(mSpinner.getSelectedItem().toString().split(" - ")[1]);

                    // Selecting oneself only shows a toast, and the observer is not called.
                    if (numFuncionario == numP) {
                        Toast.makeText(context, R.string.ManagerUtilities_4, Toast.LENGTH_LONG).show();
                    } else {
                        // choosenIndex was set by the spinner listener for the current selection,
                        // so it matches the row whose number was just parsed.
                        observer.onSelectedProf(func.get(choosenIndex));
                    }

                    dialog.dismiss();
                } else {
                    Toast.makeText(context, R.string.ManagerUtilities_5, Toast.LENGTH_LONG).show();
                }

            }
        });
        dialogBuilder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        dialogBuilder.setView(dialogView);

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Shows a spinner of areas built from spinnerItems. Confirm reports the chosen SpinnerItem,
     * and Cancel reports null, so the observer can tell a cancel from a choice.
     */
    public void createAreaDialog() {
        managerTypesDescs = new ArrayList<String>();
        managerTypesDescs.add(context.getString(R.string.choose_manager_type));

        for (SpinnerItem item : spinnerItems) {
            managerTypesDescs.add(item.desc);
        }

        AlertDialog.Builder dialogBuilder;
        View dialogView;

        dialogBuilder = new AlertDialog.Builder(context);
        dialogView = inflater.inflate(R.layout.dialog_spinner, null);

        dialogBuilder.setTitle(spinnerTitleMessage);

        final Spinner mSpinner = (Spinner) dialogView.findViewById(R.id.spinner);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, managerTypesDescs);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Position p maps to spinnerItems entry p-1 because managerTypesDescs starts with
                // the placeholder.
                choosenManagerTypeIndex = position - 1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        dialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // With the placeholder still selected it only shows a toast; AlertDialog closes
                // after the button click either way, so the user must reopen it.
                if (!mSpinner.getSelectedItem().toString().equalsIgnoreCase(context.getString(R.string.choose_manager_type))) {
                    observer.onSelectedArea(spinnerItems.get(choosenManagerTypeIndex));

                } else {
                    Toast.makeText(context, context.getString(R.string.choose_manager_type), Toast.LENGTH_LONG).show();
                }

            }
        });
        dialogBuilder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Unlike the other dialogs, cancelling here notifies the observer, with null as
                // the area.
                observer.onSelectedArea(null);
            }
        });

        dialogBuilder.setView(dialogView);

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Shows two spinners, employees from funcDescs and areas from spinnerItems. It calls
     * onSelectedAreaAndProf only when both are real choices and the employee is not
     * numFuncionario.
     */
    public void createAreaAndEmployeesDialog(int numFuncionario, String arg) {

        // Same guard as the employee dialog, since func lacks the placeholder row.
        if (func.size() <= 1) {
            Toast.makeText(context, context.getString(R.string.ManagerUtilities_3), Toast.LENGTH_LONG).show();
            return;
        }

        managerTypesDescs = new ArrayList<String>();
        managerTypesDescs.add(context.getString(R.string.choose_manager_type));
        int i = 0;
        Integer idx = null;
        // Finds the area whose description equals arg. If several match, the last one wins because
        // the loop never breaks, and idx stays null when arg is null or nothing matches.
        for (SpinnerItem item : spinnerItems) {
            managerTypesDescs.add(item.desc);
            if (arg != null && item.desc.equals(arg)) {
                idx = i;
            }
            i++;
        }

        AlertDialog.Builder dialogBuilder;
        View dialogView;

        dialogBuilder = new AlertDialog.Builder(context);
        dialogView = inflater.inflate(R.layout.dialog_spinner, null);

        dialogBuilder.setTitle(spinnerTitleMessage);

        final Spinner mSpinner = (Spinner) dialogView.findViewById(R.id.spinner);

        // The first spinner reuses the employee rows, and its listener follows the same minus-one
        // rule as the employee dialog.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, funcDescs);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                choosenIndex = position - 1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        // spinner2 belongs to the shared dialog_spinner layout and is made visible only for this
        // combined dialog.
        final Spinner mSpinner2 = (Spinner) dialogView.findViewById(R.id.spinner2);
        mSpinner2.setVisibility(View.VISIBLE);
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, managerTypesDescs);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner2.setAdapter(adapter);
        mSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                choosenManagerTypeIndex = position - 1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        // Adds one for the placeholder: a match at spinnerItems index 2 selects spinner position
        // 3.
        if (idx != null) {
            mSpinner2.setSelection(idx + 1);
        }

        dialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                if (!mSpinner.getSelectedItem().toString().equalsIgnoreCase(context.getString(R.string.choose_employees))) {
                    final String[] temp = mSpinner.getSelectedItem().toString().split(" - ");

                    // Rows without " - ", such as the placeholder, split into one part; the guard
                    // stops them before parseInt and closes the dialog.
                    if (temp.length < 2) {
                        Toast.makeText(context, context.getString(R.string.choose_employees), Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                        return;
                    }

                    final int numP = Integer.parseInt(temp[1]);

                    // numFuncionario is compared with the parsed row number, not with
                    // choosenIndex, so self-selection is caught whichever spinner fired last.
                    if (numFuncionario == numP) {
                        Toast.makeText(context, context.getString(R.string.ManagerUtilities_4), Toast.LENGTH_LONG).show();
                    } else {
                        // The area is checked only after the employee passes, so the user sees at
                        // most one toast per click.
                        if (mSpinner2.getSelectedItem().toString().equalsIgnoreCase(context.getString(R.string.choose_manager_type))) {
                            Toast.makeText(context, context.getString(R.string.choose_manager_type), Toast.LENGTH_LONG).show();
                        } else {
                            // Both indices come from the spinner listeners and are already shifted
                            // past their placeholders.
                            observer.onSelectedAreaAndProf(spinnerItems.get(choosenManagerTypeIndex), func.get(choosenIndex));
                        }
                    }

                } else {
                    Toast.makeText(context, context.getString(R.string.choose_employees), Toast.LENGTH_LONG).show();
                    dialog.dismiss();
                }
            }
        });
        dialogBuilder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        dialogBuilder.setView(dialogView);

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Written by the spinner listeners and read by the confirm handlers; they persist between
     * dialogs of the same instance.
     */
    int choosenIndex = 0;
    int choosenManagerTypeIndex = 0;

    /**
     * Same as the three-argument form with no trigger view, so dialogs use the stored context and
     * there is no view to re-enable.
     */
    public void startTrainningPlan(int numSocio, String action) {
        startTrainningPlan(numSocio, action, null);
    }

    /**
     * Loads the plans the current employee may open for member numSocio. With exactly one plan it
     * acts at once; otherwise it shows createPlansDialog. v, when given, is re-enabled on every
     * exit path.
     */
    public void startTrainningPlan(int numSocio, String action, View v) {
        // the view may be null, so dialogs fall back to the stored context
        final Context dialogContext = v != null ? v.getContext() : context;
        // Offline, it shows a warning and returns before building any request, so no callback runs
        // and the view has to be re-enabled here.
        if (!LayoutUtilities.isInternetAvailable(context)) {
            new android.app.AlertDialog.Builder(dialogContext)
                    .setTitle(dialogContext.getString(R.string.warning))
                    .setMessage(dialogContext.getString(R.string.error_server))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            if (v != null) {
                v.setEnabled(true);
            }
            return;
        }

        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);
        // The employee number is sent as the stored string, which is empty if none is saved.
        params.put("numFuncionario", context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("numFuncionario", ""));

        RestClient.currentToken = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("api.php?method=getAllTrainingPlanThatProfCanOpen", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String resposta = "";
                try {
                    resposta = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(resposta);

                    // Only a success flag of 1 replaces spinnerItemsPlans; other flags keep the
                    // previous list and show nothing.
                    if (Integer.valueOf(jsonObject.getInt("successGetAllTrainingPlanThatProfCanOpen")) == 1) {
                        spinnerItemsPlans = new ArrayList<SpinnerItem>();

                        JSONArray jsonArray = jsonObject.getJSONArray("getAllTrainingPlanThatProfCanOpen");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);

                            spinnerItemsPlans.add(new SpinnerItem(object.getInt("id_planoTreino"), object.getString("descricao")));
                        }

                        // With a single plan the dialog is skipped. The plan is reported to the
                        // observer with operation 1, and an "openTrainPlan" action also starts the
                        // exercises screen with the member number and plan id as strings.
                        if (jsonArray.length() == 1) {

                            // The single plan is always at index 0.
                            SpinnerItem item = spinnerItemsPlans.get(0);

                            observer.genericOperation(item, 1);

                            if (action.equals("openTrainPlan")) {
                                Intent i = new Intent(context.getApplicationContext(), VirtualGymListExercisesActivity.class);
                                i.putExtra("numSocio", String.valueOf(numSocio));
                                i.putExtra("id_planoTreino", String.valueOf(item.id));
                                context.startActivity(i);
                            }
                        } else {
                            // A list of zero plans also reaches this call, and createPlansDialog
                            // shows its empty toast instead of a dialog.
                            createPlansDialog(numSocio, action);
                        }


                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after both branches and after a JSON error, so the trigger can be tapped
                // again in every success case.
                if (v != null) {
                    v.setEnabled(true);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // A failure with a JSON body shows its "errorMessage", falling back to "message"
                // and then to an empty text. A failure without a body shows nothing.
                try {
                    if (errorResponse != null) {
                        String resposta = new String(errorResponse, "UTF-8");
                        JSONObject jsonObject = new JSONObject(resposta);
                        String erro = jsonObject.optString("errorMessage", jsonObject.optString("message", ""));
                        new android.app.AlertDialog.Builder(dialogContext)
                                .setTitle(dialogContext.getString(R.string.warning))
                                .setMessage(erro)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                // Re-enables the view even when the error body could not be decoded or parsed.
                if (v != null) {
                    v.setEnabled(true);
                }

            }
        });
    }

    /**
     * Lists spinnerItemsPlans by description. Confirm reports the chosen plan with operation 1
     * and, for "openTrainPlan", opens the exercises screen.
     */
    public void createPlansDialog(final int numSocio, final String action) {

        // Guards an empty plan list; spinnerItemsPlans must already have been assigned by
        // startTrainningPlan.
        if (spinnerItemsPlans.size() < 1) {
            Toast.makeText(context, R.string.ManagerUtilities_6, Toast.LENGTH_LONG).show();
            return;
        }

        ArrayList<String> plans = new ArrayList<>();

        for (SpinnerItem item : spinnerItemsPlans) {
            plans.add(item.desc);
        }

        AlertDialog.Builder dialogBuilder;
        View dialogView;

        dialogBuilder = new AlertDialog.Builder(context);
        dialogView = inflater.inflate(R.layout.dialog_spinner, null);

        dialogBuilder.setTitle(R.string.ManagerUtilities_7);

        final Spinner mSpinner = (Spinner) dialogView.findViewById(R.id.spinner);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, plans);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // No placeholder in this list, so the position is used as the index directly.
                choosenPlanIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        dialogBuilder.setPositiveButton(R.string.ManagerUtilities_8, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // choosenPlanIndex matches the current selection, because a Spinner reports its
                // initial selection to the listener after it is laid out.
                SpinnerItem item = spinnerItemsPlans.get(choosenPlanIndex);

                observer.genericOperation(item, 1);

                // Any other action only notifies the observer and leaves the next step to it.
                if (action.equals("openTrainPlan")) {
                    Intent i = new Intent(context.getApplicationContext(), VirtualGymListExercisesActivity.class);
                    i.putExtra("numSocio", String.valueOf(numSocio));
                    i.putExtra("id_planoTreino", String.valueOf(item.id));
                    context.startActivity(i);
                }

            }
        });
        dialogBuilder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        dialogBuilder.setView(dialogView);

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Set and read by the plans dialog.
     */
    int choosenPlanIndex = 0;

    /**
     * Receives the outcome of token renewal. 1 means a new token, which replays the saved employee
     * request; anything else ends the session.
     */
    @Override
    public void onTokenChange(Integer result) {
        if (result == AccessTokenUtilities.TOKEN_GERADO) {
            // token generated
            if (requestToReload != null && requestToReload == 1 && numFuncionarioToReload != null && typeToReload != null) {
                // Replays with all saved arguments of the first call, including fk_idGinasio and
                // arg. Clearing the saved fields prevents a second token event from replaying
                // again.
                getAllEmployees(numFuncionarioToReload, typeToReload, fk_idGinasioToReload, argToReload);
                numFuncionarioToReload = null;
                typeToReload = null;
                fk_idGinasioToReload = null;
                argToReload = null;
            }
            requestToReload = null;
        } else {
            // token not generated
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            // CLEAR_TOP removes the activities above an existing login screen in the task before
            // the current activity is finished.
            Intent i = new Intent(context, VirtualGymMainLoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);
            ((Activity) context).finish();
        }
    }

    /**
     * Builds a full-screen member dialog with photo, name, number, status icon and coloured status
     * label. One row is added per option: tasks, start plan, plan history, physical evaluation and
     * any extra questionnaire options. Each row starts its action for numSocio.
     */
    public void showClientMenu(final int numSocio, String nome, String label, Integer idStatus, String labelStatus, String statusColor) {
        final SharedPreferences settings = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        // "arrayModulos" holds a JSON array of module codes as strings; the code "5" turns on the
        // tasks option. The stored value must exist, because the loop iterates the parsed array.
        String arrayModulos = settings.getString("arrayModulos", null);
        String[] array = new Gson().fromJson(arrayModulos, String[].class);
        boolean hasTasks = false;
        for (String item : array) {
            if (item.equals("5")) {
                hasTasks = true;
            }
        }

        // Created lazily so the size and loop below can read it when no extra options were
        // registered.
        if (VirtualGymListUsersActivity.extraOptions == null) {
            VirtualGymListUsersActivity.extraOptions = new ArrayList<>();
        }

        CharSequence[] options;
        int i = 0;
        if (hasTasks) {
            // Sized for the fixed options, the extras and a final cancel entry. With tasks and 2
            // extras that is 7: indices 0–3 fixed, 4–5 extras and 6 cancel; without tasks there is
            // one fixed option fewer.
            options = new CharSequence[5 + VirtualGymListUsersActivity.extraOptions.size()];
            options[i++] = context.getString(R.string.ManagerUtilities_13);
            options[i++] = context.getString(R.string.ManagerUtilities_14);
            options[i++] = context.getString(R.string.ManagerUtilities_9);
            options[i++] = context.getString(R.string.ManagerUtilities_10);
        } else {
            options = new CharSequence[4 + VirtualGymListUsersActivity.extraOptions.size()];
            options[i++] = context.getString(R.string.ManagerUtilities_14);
            options[i++] = context.getString(R.string.ManagerUtilities_9);
            options[i++] = context.getString(R.string.ManagerUtilities_10);
        }
        for (String item : VirtualGymListUsersActivity.extraOptions) {
            options[i++] = item;
        }
        options[i] = context.getString(R.string.cancel_label);

        final Dialog dialog = new Dialog(context, R.style.full_screen_dialog_2);

        dialog.setCancelable(true);
        dialog.setContentView(R.layout.manage_client_dialog);

        ImageView imageViewClientStatus = (ImageView) dialog.findViewById(R.id.imageViewClientStatus);
        int idImage = R.drawable.cliente_ativo;
        // Status 2 to 5 choose specific drawables; 1 and any other value keep the default active
        // image.
        if (idStatus.equals(2)) {
            idImage = R.drawable.cliente_pendente;
        } else if (idStatus.equals(3)) {
            idImage = R.drawable.cliente_suspenso;
        } else if (idStatus.equals(4)) {
            idImage = R.drawable.cliente_sleeper;
        } else if (idStatus.equals(5)) {
            idImage = R.drawable.cliente_inativo;
        }
        imageViewClientStatus.setImageResource(idImage);

        CardView cardView = (CardView) dialog.findViewById(R.id.cardView);
        // Elevation exists only from Lollipop on, so older devices skip this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cardView.setElevation(0);
        }

        ImageView imageViewClient = (ImageView) dialog.findViewById(R.id.imageViewClient);
        try {
            // Loads the member photo by number, showing the placeholder drawable while loading or
            // on error; any exception is ignored so the menu still opens.
            Picasso.get()
                    .load("https://cdn.example/images/Tests/users/" + numSocio + ".jpg").placeholder(R.drawable.icon_notification_manager_237_padded).into(imageViewClient);
        } catch (Exception e) {
        }

        TextView textViewNome = (TextView) dialog.findViewById(R.id.textViewNome);
        textViewNome.setText(nome);
        // Each text is hidden, not removed, when its value is null, so the layout keeps its
        // spacing. The number line would otherwise read "null nº: …".
        textViewNome.setVisibility((nome == null) ? View.INVISIBLE : View.VISIBLE);
        TextView textViewNumber = (TextView) dialog.findViewById(R.id.textViewNumber);
        textViewNumber.setText(label + " nº: " + numSocio);
        textViewNumber.setVisibility((label == null) ? View.INVISIBLE : View.VISIBLE);
        TextView textViewStatus = (TextView) dialog.findViewById(R.id.textViewStatus);
        if (labelStatus != null) {
            // Capitalises only the first letter, so "ACTIVE" becomes "Active"; a one-letter label
            // is shown as is.
            if (labelStatus.length() > 1) {
                labelStatus = labelStatus.substring(0, 1).toUpperCase() + labelStatus.substring(1).toLowerCase();
            }
            textViewStatus.setText(labelStatus);
        }
        textViewStatus.setVisibility((labelStatus == null) ? View.INVISIBLE : View.VISIBLE);
        try {
            if (statusColor != null) {
                // Turns "rgb(12,34,56)" into 12, 34 and 56 and applies it as the text colour. Any
                // parse failure is ignored and the default colour stays.
                statusColor = statusColor.replace("rgb(", "").replace(")", "");
                String[] colors = statusColor.split(",");
                textViewStatus.setTextColor(Color.rgb(Integer.parseInt(colors[0]), Integer.parseInt(colors[1]), Integer.parseInt(colors[2])));
            }
        } catch (Exception e) {
        }

        // Cleared first so the layout only holds the rows built here.
        final LinearLayout linearLayoutOptions = (LinearLayout) dialog.findViewById(R.id.linearLayoutOptions);
        linearLayoutOptions.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(context);
        for (i = 0; i < options.length; i++) {
            if (options[i] != context.getString(R.string.cancel_label)) {
                View view = inflater.inflate(R.layout.manage_client_dialog_row, null);
                TextView textView = (TextView) view.findViewById(R.id.textView);
                textView.setText(options[i]);
                ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
                // The history icon is the default, and the tasks and start-plan rows replace it.
                imageView.setImageResource(R.drawable.historico_branco);

                // Handlers are chosen by comparing the label with string resources, so renaming a
                // resource changes which action a row gets.
                if (options[i].equals(context.getString(R.string.ManagerUtilities_13))) {
                    imageView.setImageResource(R.drawable.attach_white);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Task types are loaded once and cached in static lists; the first use
                            // fetches them and opens the task editor when the load succeeds.
                            if (VirtualGymTaskEditorActivity.todosTiposTarefas != null && VirtualGymTaskEditorActivity.todosTiposTarefasDescs != null) {
                                addTask(numSocio);
                            } else {
                                getAllMobileFilters(settings, true, numSocio);
                            }
                        }
                    });
                } else if (options[i].equals(context.getString(R.string.ManagerUtilities_9))) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent i = new Intent(context.getApplicationContext(), VirtualGymTrainingPlanHistoryActivity.class);
                            i.putExtra("numSocio", String.valueOf(numSocio));
                            context.startActivity(i);
                        }
                    });
                } else if (options[i].equals(context.getString(R.string.ManagerUtilities_14))) {
                    imageView.setImageResource(R.drawable.play_white);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Passes the row view so startTrainningPlan shows dialogs in its
                            // context and re-enables it when done.
                            startTrainningPlan(numSocio, "openTrainPlan", view);
                        }
                    });
                } else if (options[i].equals(context.getString(R.string.ManagerUtilities_10))) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent i = new Intent(context.getApplicationContext(), VirtualGymPhysicalEvaluationActivity.class);
                            i.putExtra("numSocio", String.valueOf(numSocio));
                            context.startActivity(i);
                        }
                    });
                } else if (options[i].equals(context.getString(R.string.cancel_label))) {
                    imageView.setVisibility(View.GONE);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                } else if (VirtualGymListUsersActivity.extraOptionsMap.containsKey(options[i])) {
                    // Final copies let the listener read this row's label after the loop moves on;
                    // the label is also the key for the questionnaire type id.
                    final CharSequence[] finalOptions = options;
                    final int finalI = i;
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent i = new Intent(context.getApplicationContext(), VirtualGymInquiryHistoryActivity.class);
                            i.putExtra("numSocio", String.valueOf(numSocio));
                            i.putExtra("idTipoQuestionario", VirtualGymListUsersActivity.extraOptionsMap.get(finalOptions[finalI]));
                            i.putExtra("title", finalOptions[finalI]);
                            context.startActivity(i);
                        }
                    });
                }

                int val = 30;
                // Every row but the first gets 30 dp of top padding to separate it from the row
                // above.
                int topMargin = (i == 0) ? 0 : LayoutUtilities.dp2px(context, val);

                int bottomMargin = 0;

                view.setPadding(0, topMargin, 0, bottomMargin);

                linearLayoutOptions.addView(view);
            }
        }

        // The close text is the dialog's explicit dismiss control, besides the back press allowed
        // by setCancelable.
        TextView textViewClose = (TextView) dialog.findViewById(R.id.textViewClose);
        textViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Opens the task editor in create mode, with the current time as the start. The member number
     * is added only when non-null, so the editor can tell a member task from a general one.
     */
    public void addTask(Integer numSocio) {
        Intent intent = new Intent(context, VirtualGymTaskEditorActivity.class);
        intent.putExtra("edit", false);
        // The pattern gives year-month-day and 24-hour time in the device's default time zone.
        intent.putExtra("date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        if (numSocio != null) {
            intent.putExtra("numSocio", numSocio);
        }
        // Sends this class's name so the editor can tell where it was opened from.
        intent.putExtra("classFrom", this.getClass().toString());
        context.startActivity(intent);
    }

    /**
     * Fetches the task types this employee may use and caches them in the editor's static lists.
     * When openAddTaskOnSucess is true it then opens the editor for numSocio; the progress dialog
     * is dismissed on every path.
     */
    public void getAllMobileFilters(SharedPreferences settings, final Boolean openAddTaskOnSucess, final Integer numSocio) {
        final ProgressDialog progressDialog = ProgressDialog.show(context, "", "A carregar tarefas.\n\nPor favor aguarde...");

        RequestParams params = new RequestParams();
        // The gym id is read from the preference whose key is the stored "ginasioActual" value; if
        // either lookup is missing, an empty string is sent.
        params.put("fk_idGinasio", settings.getString(settings.getString("ginasioActual", ""), ""));
        params.put("numFuncionario", settings.getString("numFuncionario", ""));

        RestClient.currentToken = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiTasks.php?method=getAllTaskTypeByEmployee", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String resposta = "";
                try {
                    resposta = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonObject = new JSONObject(resposta);

                    // A missing success field throws before the lists are touched, and the catch
                    // below closes the progress dialog.
                    Integer success = jsonObject.getInt("successGetAllTaskTypeByEmployee");

                    // The lists are emptied or created before parsing so stale types never mix
                    // with new ones. A flag other than 1 therefore leaves them empty but non-null,
                    // and the next tap on the tasks row goes straight to addTask.
                    if (VirtualGymTaskEditorActivity.todosTiposTarefas != null && VirtualGymTaskEditorActivity.todosTiposTarefasDescs != null) {
                        VirtualGymTaskEditorActivity.todosTiposTarefas.clear();
                        VirtualGymTaskEditorActivity.todosTiposTarefasDescs.clear();
                    } else {
                        VirtualGymTaskEditorActivity.todosTiposTarefas = new ArrayList<>();
                        VirtualGymTaskEditorActivity.todosTiposTarefasDescs = new ArrayList<>();
                    }

                    if (success == 1) {
                        JSONArray jsonArray = jsonObject.getJSONArray("getAllTaskTypeByEmployee");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);

                            Integer idTipoTarefa = object.getInt("idTipoTarefa");
                            String descricao = object.getString("descricao");
                            Filtro filtro = new Filtro(idTipoTarefa, descricao, true);
                            filtro.addTask = object.getInt("podeCriar");
                            filtro.editTaskHour = object.getInt("podeEditar");
                            filtro.editTaskEmp = object.getInt("podeEditarResponsavel");
                            filtro.cancelTask = object.getInt("podeCancelar");
                            filtro.reopenTask = object.getInt("podeReabrir");
                            filtro.hasTaskSpaceConfig = object.getInt("hasTaskSpaceConfig");
                            filtro.podeAlternar = object.getInt("podeAlternar");
                            filtro.isWorkflowTask = object.getInt("isWorkflowTask");
                            filtro.hasSubTasks = object.getInt("hasSubTasks");
                            filtro.isRepeatable = object.getInt("isRepeatable");

                            // Empty schedule strings are skipped, so only real descriptions reach
                            // the filter.
                            JSONArray allowedSchedules = object.getJSONArray("allowedSchedules");

                            for (int k = 0; k < allowedSchedules.length(); k++) {
                                String allowedDescription = allowedSchedules.getString(k);

                                if (!allowedDescription.equals("")) {
                                    filtro.allowedSchedules.add(allowedDescription);
                                }
                            }

                            // Durations are copied as integers in server order.
                            JSONArray jsonDuracoesArray = object.getJSONArray("duracoes");
                            ArrayList<Integer> duracoes = new ArrayList<>();

                            for (int k = 0; k < jsonDuracoesArray.length(); k++) {
                                duracoes.add(jsonDuracoesArray.getInt(k));
                            }

                            // The editor's type record takes the permission flags from filtro, so
                            // both views of a task type stay the same.
                            VirtualGymTaskEditorActivity.TipoTarefa tarefa = new VirtualGymTaskEditorActivity.TipoTarefa(idTipoTarefa, descricao,
                                    object.getInt("showDateTime"), filtro.addTask, filtro.editTaskHour, filtro.editTaskEmp, filtro.cancelTask, duracoes,
                                    object.getString("color"), filtro.allowedSchedules, filtro.hasTaskSpaceConfig, filtro.podeAlternar, filtro.isWorkflowTask,
                                    filtro.hasSubTasks, filtro.isRepeatable);
                            VirtualGymTaskEditorActivity.todosTiposTarefas.add(tarefa);
                            VirtualGymTaskEditorActivity.todosTiposTarefasDescs.add(descricao);
                        }

                        // The editor opens only after every type has been cached, so it sees the
                        // full list.
                        if (openAddTaskOnSucess) {
                            addTask(numSocio);
                        }
                        progressDialog.dismiss();
                    } else {
                        progressDialog.dismiss();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Holds an employee's number and nickname; getName and getId build the " - " spinner rows.
     */
    public static class Funcionario {
        private int _id;
        private String _name;

        public Funcionario(int id, String name) {
            _id = id;
            _name = name;
        }

        public void setId(int id) {
            this._id = id;
        }

        public int getId() {
            return this._id;
        }

        public void setName(String name) {
            this._name = name;
        }

        public String getName() {
            return this._name;
        }
    }

    /**
     * A spinner entry pairing an id with display text; desc is what both the area and plan
     * spinners show.
     */
    public static class SpinnerItem {
        public int id;
        /**
         * Stays 0 when the two-argument constructor is used.
         */
        public int aditionalConfig;
        public String desc;

        public SpinnerItem(int id, String desc) {
            this.id = id;
            this.desc = desc;
        }

        public SpinnerItem(int id, int aditionalConfig, String desc) {
            this.id = id;
            this.aditionalConfig = aditionalConfig;
            this.desc = desc;
        }
    }
}
