package com.syrevan.FMFitnessMove;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.library.ConstantsNew;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.CustomAutoCompleteAdapter;
import com.syrevan.FMFitnessMove.library.CustomHorizontalTabsAdapter;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.ProgressBuilder;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.FMFitnessMove.library.tokenObserver.Subject;
import com.syrevan.FMFitnessMove.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymTaskEditorActivity
        extends CustomAppCompatActivity
        implements
        TokenObserver,
        CustomAutoCompleteAdapter.AutoCompleteInterface,
        CustomHorizontalTabsAdapter.TabsInterface {
    private Integer numSocio;
    private Integer day, month, year, hour, minute, numFuncionarioResponsavel;
    private Boolean edit;
    private CustomAutoCompleteAdapter.AutoCompleteItem numSocioPrincipal;

    private Integer requestToReload = null;
    private String nomeGinasioToReload = null;
    private Integer typeToReload = null;

    private List<Integer> funcIDs;
    private List<String> funcDescs;
    private HashMap<String, List<Integer>> funcIDsByGym;
    private HashMap<String, List<String>> funcDescsByGym;
    private ProgressBuilder progressDialog;
    private Subject mAccessTokenUtilities;

    private Boolean success = false;

    private int currentFuncIndex = -1;

    private ArrayList<CustomAutoCompleteAdapter.AutoCompleteItem> numSocioSecundarios = new ArrayList<>();
    private TextView buttonChooseResponsavel;

    int fk_idStatusGlobalTarefas = 0;

    boolean changed = false;

    private ImageView imageViewEditMoreMembersLabel;
    private ImageView imageViewRemoveSecNumSocio;
    private View viewSeparatorEditeRemoveSecNumSocio;
    private TextView textViewMoreMembersLabel;


    int idGabinete = 0;
    String descGabinete = "";

    private ImageView imageViewRemoveRepetition;
    private TextView textViewRepeatableLabel;
    String idOpcoesTarefaRepetitiva = null;
    private ImageView imageViewEditRepetition;
    JSONObject jsonRepetition;

    public static String createRepetitionMessage(Activity context, JSONObject jsonRepetition) throws JSONException {
        int indexOfRepetition = jsonRepetition.getInt("indexOfRepetition");

        String res = null;
        // The indexOfRepetition values 0 to 5 map to daily, weekly, monthly, yearly, periodically
        // and custom. They must stay in step with the tag mapping in
        // convertRepetionFromBackEndFormat.
        if (indexOfRepetition == 0) {
            res = context.getString(R.string.todos_os_dias);
        } else if (indexOfRepetition == 1) {
            JSONArray jsonArray = jsonRepetition.getJSONArray("allSelecteDayWeeks");

            // An empty weekday selection yields "" rather than null. parseRepetitionJson treats ""
            // as a valid repetition and keeps the remove icon visible with an empty label.
            if (jsonArray.length() == 0) {
                return "";
            } else {
                StringBuilder repetitionDesc = new StringBuilder();

                for (int i = 0; i < jsonArray.length(); i++) {
                    Integer dayWeek = jsonArray.getInt(i);

                    if (repetitionDesc.toString().equals("")) {
                        repetitionDesc.append(context.getString(ConstantsNew.allWeekDays.get(dayWeek)));
                    } else {
                        repetitionDesc.append(", ");
                        repetitionDesc.append(context.getString(ConstantsNew.allWeekDays.get(dayWeek)));
                    }
                }

                res = String.format(context.getString(R.string.todas_as_semanas), repetitionDesc.toString());
            }

        } else if (indexOfRepetition == 2) {
            int index_montly = jsonRepetition.getInt("index_montly");

            if (index_montly == 0) {
                int index_montly_on_the_number = jsonRepetition.getInt("index_montly_on_the_number");
                int index_montly_on_the_day_of_week = jsonRepetition.getInt("index_montly_on_the_day_of_week");

                String temp = context.getString(R.string.no_label) + " " + context.getString(ConstantsNew.allWeekDaysMonthlyRep.get(index_montly_on_the_number)) + " " + context.getString(ConstantsNew.allWeekDays.get(index_montly_on_the_day_of_week));

                res = String.format(context.getString(R.string.todos_os_meses_1), temp);
            } else if (index_montly == 1) {
                int index_montly_on_day_number = jsonRepetition.getInt("index_montly_on_day_number");

                String temp = "";

                // Index 28 stands for the last day of the month: convertRepetionFromBackEndFormat
                // stores 28 when the backend sends daysOfMonth -1. Any other index n is shown as
                // day n+1, so index 0 reads as day 1 and index 27 as day 28.
                if (index_montly_on_day_number == 28) {
                    temp = context.getString(R.string.ultimo_dia);
                } else {
                    temp = String.format(context.getString(R.string.no_dia_label), index_montly_on_day_number + 1);
                }

                res = String.format(context.getString(R.string.todos_os_meses_1), temp);
            }
        } else if (indexOfRepetition == 3) {
            res = context.getString(R.string.todos_os_anos);
        } else if (indexOfRepetition == 4) {
            int index_days_after_conclusiuon = jsonRepetition.getInt("index_days_after_conclusiuon");

            // The stored index is zero-based, so index 0 is displayed as 1 day after conclusion.
            res = String.format(context.getString(R.string.dias_apos_conclusao), index_days_after_conclusiuon + 1);
        } else if (indexOfRepetition == 5) {
            int index_custom_type = jsonRepetition.getInt("index_custom_type");
            int index_custom_number = jsonRepetition.getInt("index_custom_number");

            if (index_custom_type == 0) {
                StringBuilder repetitionDesc = new StringBuilder();

                JSONArray jsonArray = jsonRepetition.getJSONArray("allCustomSelecteDayWeeks");

                if (jsonArray.length() == 0) {
                    return "";
                } else {

                    for (int i = 0; i < jsonArray.length(); i++) {
                        Integer dayWeek = jsonArray.getInt(i);

                        if (repetitionDesc.toString().equals("")) {
                            repetitionDesc.append(context.getString(ConstantsNew.allWeekDays.get(dayWeek)));
                        } else {
                            repetitionDesc.append(", ");
                            repetitionDesc.append(context.getString(ConstantsNew.allWeekDays.get(dayWeek)));
                        }
                    }

                    // The week count is stored zero-based; index_custom_number 1 is shown as
                    // "every 2 weeks".
                    res = String.format(context.getString(R.string.a_cada_semana), index_custom_number + 1, repetitionDesc.toString());
                }
            } else if (index_custom_type == 1) {
                int index_montly_on_day_number = jsonRepetition.getInt("index_montly_on_day_number");

                String temp = "";

                // Same sentinel as in the monthly branch: index 28 means the last day of the
                // month, and any other index is shown one-based.
                if (index_montly_on_day_number == 28) {
                    temp = context.getString(R.string.ultimo_dia);
                } else {
                    temp = String.format(context.getString(R.string.no_dia_label), index_montly_on_day_number + 1);
                }

                res = String.format(context.getString(R.string.a_cada_mes), index_custom_number + 1, temp);
            }
        }
        // Returns null for an unknown indexOfRepetition, or for a monthly or custom sub-type other
        // than 0 or 1. Callers use null to mean "no repetition to show".
        return res;
    }

    /**
     * Fails fast with JSONException before touching any view if indexOfRepetition is absent, so a
     * malformed result leaves the current label and icons unchanged.
     */
    private void parseRepetitionJson() throws JSONException {
        // throws if the repetition index is missing
        jsonRepetition.getInt("indexOfRepetition");

        imageViewRemoveRepetition.setVisibility(View.VISIBLE);
        imageViewEditRepetition.setImageResource(R.drawable.edit_file_2);

        imageViewEditRepetition.setPadding(LayoutUtilities.dp2px(this, 0), 0, 0, 0);

        String repeticao = createRepetitionMessage(this, jsonRepetition);

        // A null message puts the row back in its "no repetition" look: remove icon hidden and
        // arrow icon restored with 9dp left padding. The label text is left untouched.
        if (repeticao != null) {
            textViewRepeatableLabel.setText(repeticao);
        } else {
            imageViewRemoveRepetition.setVisibility(View.GONE);

            imageViewEditRepetition.setImageResource(R.drawable.right_branco);

            imageViewEditRepetition.setPadding(LayoutUtilities.dp2px(this, 9), 0, 0, 0);
        }
    }

    /**
     * Converts the backend's one-based repetition fields into the zero-based indexes used by
     * createRepetitionMessage. For example, optionId 1 becomes index 0, and numberOfWeeks 3
     * becomes index 2.
     */
    private void convertRepetionFromBackEndFormat(JSONObject json) throws JSONException {
        idOpcoesTarefaRepetitiva = json.getString("idOpcoesTarefaRepetitiva");

        jsonRepetition = new JSONObject();

        if (json.getString("tag").equals("daily")) {
            jsonRepetition.put("indexOfRepetition", 0);
        } else if (json.getString("tag").equals("weekly")) {
            jsonRepetition.put("indexOfRepetition", 1);

            jsonRepetition.put("allSelecteDayWeeks", json.getJSONArray("daysOfWeek"));
        } else if (json.getString("tag").equals("monthly")) {
            jsonRepetition.put("indexOfRepetition", 2);

            jsonRepetition.put("index_montly", json.getInt("optionId") - 1);

            int index_montly = jsonRepetition.getInt("index_montly");

            if (index_montly == 0) {
                int numberOfWeeks = json.getInt("numberOfWeeks");

                // A backend -1 means "last" week occurrence and maps to index 4, one past the four
                // ordinal weeks, which are indexes 0 to 3.
                if (numberOfWeeks == -1) {
                    jsonRepetition.put("index_montly_on_the_number", 4);
                } else {
                    jsonRepetition.put("index_montly_on_the_number", numberOfWeeks - 1);
                }

                jsonRepetition.put("index_montly_on_the_day_of_week", json.getInt("daysOfWeek"));
            } else if (index_montly == 1) {
                int daysOfMonth = json.getInt("daysOfMonth");

                // A backend -1 means "last day of month" and maps to the sentinel index 28 that
                // createRepetitionMessage checks for.
                if (daysOfMonth == -1) {
                    jsonRepetition.put("index_montly_on_day_number", 28);
                } else {
                    jsonRepetition.put("index_montly_on_day_number", daysOfMonth - 1);
                }
            }
        } else if (json.getString("tag").equals("yearly")) {
            jsonRepetition.put("indexOfRepetition", 3);
        } else if (json.getString("tag").equals("periodically")) {
            jsonRepetition.put("indexOfRepetition", 4);

            jsonRepetition.put("index_days_after_conclusiuon", json.getInt("daysAfter") - 1);
        } else if (json.getString("tag").equals("custom")) {
            jsonRepetition.put("indexOfRepetition", 5);

            jsonRepetition.put("index_custom_type", json.getInt("optionId") - 1);

            int index_custom_type = jsonRepetition.getInt("index_custom_type");

            if (index_custom_type == 0) {
                jsonRepetition.put("index_custom_number", json.getInt("numberOfWeeks") - 1);

                jsonRepetition.put("allCustomSelecteDayWeeks", json.getJSONArray("daysOfWeek"));

            } else if (index_custom_type == 1) {
                jsonRepetition.put("index_custom_number", json.getInt("numberOfMonths") - 1);

                int daysOfMonth = json.getInt("daysOfMonth");

                if (daysOfMonth == -1) {
                    jsonRepetition.put("index_montly_on_day_number", 28);
                } else {
                    jsonRepetition.put("index_montly_on_day_number", daysOfMonth - 1);
                }
            }
        } else {
            // An unrecognised tag clears the repetition, so parseRepetitionJson is skipped and the
            // views keep their previous state. idOpcoesTarefaRepetitiva has already been
            // overwritten at this point.
            jsonRepetition = null;
        }

        if (jsonRepetition != null) {
            parseRepetitionJson();
        }
    }

    // Call Back method  to get the Message form other Activity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 601 from request 600 reloads the whole task from the server instead of applying
        // extras locally.
        if (requestCode == 600 && resultCode == 601) {
            getTaskInformationOptimized();
        } else if (requestCode == 503) {
            // Check which request we're responding to
            // Make sure the request was successful
            if (resultCode == 1) {
                if (data != null) {
                    Bundle bundle = data.getExtras();

                    if (bundle != null) {
                        if (bundle.containsKey("startTime")) {
                            changed = true;

                            if (bundle.containsKey("numFuncionario")) {
                                int i = 0;
                                // Selects the first employee whose ID equals the returned
                                // numFuncionario. If none matches, currentFuncIndex and the button
                                // text stay as they were.
                                for (Integer funcIDaux : funcIDs) {
                                    if (funcIDaux.equals(bundle.getInt("numFuncionario"))) {
                                        currentFuncIndex = i;

                                        buttonChooseResponsavel.setText(funcDescs.get(i));
                                        break;
                                    }

                                    i++;
                                }
                            }

                            Calendar startTime = (Calendar) bundle.get("startTime");

                            year = startTime.get(Calendar.YEAR);
                            // Calendar.MONTH is zero-based, so 1 is added to store months as 1 to
                            // 12. For example, January (0) is stored as 1.
                            month = startTime.get(Calendar.MONTH) + 1;
                            day = startTime.get(Calendar.DAY_OF_MONTH);

                            setDate(startTime.getTime());

                            hour = startTime.get(Calendar.HOUR_OF_DAY);
                            minute = startTime.get(Calendar.MINUTE);

                            setHour(startTime.getTime());
                        }
                    }
                }
            }
        } else if (requestCode == 504) {
            // Check which request we're responding to
            // Make sure the request was successful
            if (resultCode == 1) {
                if (data != null) {
                    Bundle bundle = data.getExtras();

                    if (bundle != null) {
                        changed = true;

                        if (bundle.containsKey("idGabinete")) {
                            idGabinete = bundle.getInt("idGabinete");
                        }

                        if (bundle.containsKey("descGabinete")) {
                            descGabinete = bundle.getString("descGabinete");
                        }

                        // Called even when neither key is present, so the gabinete view is
                        // refreshed from the current fields on every accepted result.
                        setGabinete();

                        if (bundle.containsKey("startTime")) {
                            Calendar startTime = (Calendar) bundle.get("startTime");

                            year = startTime.get(Calendar.YEAR);
                            month = startTime.get(Calendar.MONTH) + 1;
                            day = startTime.get(Calendar.DAY_OF_MONTH);

                            setDate(startTime.getTime());

                            hour = startTime.get(Calendar.HOUR_OF_DAY);
                            minute = startTime.get(Calendar.MINUTE);

                            setHour(startTime.getTime());
                        }
                    }
                }
            }
        } else if (requestCode == 501) {
            // Check which request we're responding to
            // Make sure the request was successful
            if (resultCode == 1 && data != null && data.getExtras() != null) {
                Bundle bundle = data.getExtras();

                try {
                    changed = true;

                    // A missing or invalid jsonRepetition extra throws JSONException here. The
                    // exception is caught and only logged, but changed has already been set to
                    // true.
                    jsonRepetition = new JSONObject(bundle.getString("jsonRepetition"));

                    parseRepetitionJson();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 502) {
            // Check which request we're responding to
            // Make sure the request was successful
            if (resultCode == 1) {
                // data is dereferenced without a null check, unlike in the other request branches.
                if (data.getExtras() != null) {
                    Bundle bundle = data.getExtras();

                    if (bundle != null) {
                        changed = true;

                        if (bundle.containsKey("numSocioPrincipal")) {
                            numSocioPrincipal = bundle.getParcelable("numSocioPrincipal");
                        }

                        if (bundle.containsKey("numSocioSecundarios")) {
                            numSocioSecundarios = bundle.getParcelableArrayList("numSocioSecundarios");
                        }

                        // The principal member is cleared whenever the bundle leaves it null. This
                        // includes the case where the previous value was kept because the key was
                        // absent and that value was null.
                        if (numSocioPrincipal == null) {
                            clearSocioPrincipal();
                        } else {
                            setNumSocio();
                        }

                        setSecundaryMembers();
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the secondary-member label from the first varForEach entries and appends a "+N
     * people" suffix for the rest. After layout, if the text wraps past one line, it retries with
     * one fewer entry, down to a minimum of one. For example, with 3 members that wrap, it tries
     * 3, then 2, then 1 shown with "+2".
     */
    private void setSecundaryMembersText(final int varForEach) {
        StringBuilder repetitionDesc = new StringBuilder();

        for (int x = 0; x < varForEach; x++) {
            String comporRepetition = "";

            CustomAutoCompleteAdapter.AutoCompleteItem acm = numSocioSecundarios.get(x);

            if (acm.nome == null || acm.nome.isEmpty()) {
                // An entry with no name and numSocio -1 contributes an empty string, but it still
                // gets a ", " separator when it is not the first.
                if (acm.numSocio != -1)
                    comporRepetition = getString(R.string.VirtualGymTaskEditorActivity_1) + String.valueOf(acm.numSocio);
            } else {
                String[] fullName = acm.nome.split(" ");

                if (fullName.length > 1 && !acm.nome.equals(getString(R.string.no_client_data))) {
                    // The first name is truncated only when there is more than one secondary
                    // member. The size() < 1 branch below can never be reached inside this loop.
                    if (fullName[0].length() >= 10 && numSocioSecundarios.size() > 1) {
                        comporRepetition = getString(R.string.VirtualGymTaskEditorActivity_1) + String.valueOf(acm.numSocio) + ": " + acm.nome.substring(0, 10) + "...";
                    } else if (fullName[0].length() >= 15 && numSocioSecundarios.size() < 1) {
                        comporRepetition = getString(R.string.VirtualGymTaskEditorActivity_1) + String.valueOf(acm.numSocio) + ": " + fullName[0];
                    } else {
                        comporRepetition = getString(R.string.VirtualGymTaskEditorActivity_1) + String.valueOf(acm.numSocio) + ": " + fullName[0] + " " + fullName[fullName.length - 1] + " ";
                    }
                } else {
                    comporRepetition = getString(R.string.VirtualGymTaskEditorActivity_1) + String.valueOf(acm.numSocio) + ": " + acm.nome;
                }
            }

            if (repetitionDesc.toString().equals("")) {
                repetitionDesc.append(comporRepetition);
            } else {
                repetitionDesc.append(", ");
                repetitionDesc.append(comporRepetition);
            }
        }

        if (numSocioSecundarios.size() > varForEach) {
            repetitionDesc.append(String.format(getString(R.string.plus_people), numSocioSecundarios.size() - varForEach));
        }

        textViewMoreMembersLabel.setText(repetitionDesc);

        // getLineCount is only valid after layout, so the check is posted to run once the new text
        // has been measured.
        textViewMoreMembersLabel.post(new Runnable() {
            @Override
            public void run() {
                if (textViewMoreMembersLabel.getLineCount() > 1) {
                    if (varForEach > 1) {
                        setSecundaryMembersText((varForEach - 1));
                    }
                }
            }
        });
    }

    private void setSecundaryMembers() {
        if ((numSocioSecundarios == null) || (numSocioSecundarios.size() <= 0)) {
            imageViewRemoveSecNumSocio.setVisibility(View.GONE);

            viewSeparatorEditeRemoveSecNumSocio.setVisibility(View.GONE);

            imageViewEditMoreMembersLabel.setImageResource(R.drawable.right_branco);
            imageViewEditMoreMembersLabel.setPadding(LayoutUtilities.dp2px(this, 9), 0, 0, 0);

            textViewMoreMembersLabel.setText(R.string.adicionar_s_cios);
        } else {
            setSecundaryMembersText(numSocioSecundarios.size());

            // The remove icon is shown only when creating a task, or when editing a task whose
            // global status is 1.
            if (!edit || fk_idStatusGlobalTarefas == 1) {
                imageViewRemoveSecNumSocio.setVisibility(View.VISIBLE);
            } else {
                imageViewRemoveSecNumSocio.setVisibility(View.GONE);
            }

            viewSeparatorEditeRemoveSecNumSocio.setVisibility(View.VISIBLE);

            imageViewEditMoreMembersLabel.setImageResource(R.drawable.edit_file_2);
            imageViewEditMoreMembersLabel.setPadding(LayoutUtilities.dp2px(this, 0), 0, 0, 0);
        }
    }

    RelativeLayout relativeLayoutTabGeneralData;
    RelativeLayout relativeLayoutTabNotficationData;
    RelativeLayout relativeLayoutTabObsData;

    @Override
    public void action(int index) {
        // Tab indexes: 0 is general data, 1 is observations and 2 is notifications. Exactly one
        // panel is visible at a time.
        relativeLayoutTabGeneralData.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        relativeLayoutTabObsData.setVisibility(index == 1 ? View.VISIBLE : View.GONE);
        relativeLayoutTabNotficationData.setVisibility(index == 2 ? View.VISIBLE : View.GONE);
    }

    private void showAlertDialogMessage(String title, String msg) {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            alertDialog.setTitle(title);

            alertDialog.setMessage(msg);

            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog closes the activity with result 101 only when success has been
                    // set. Otherwise it is simply dismissed.
                    if (success) {
                        setPositiveResult();
                    }
                }
            });

            AlertDialog alert = alertDialog.create();

            alert.show();
        } catch (Exception e) {
        }
    }

    private void setPositiveResult() {
        setResult(101, new Intent());
        finish();
    }

    private void getFunc(final String nomeGinasio, final int type) {
        buttonChooseResponsavel.setText(getString(R.string.VirtualGymTaskEditorActivity_21));

        // The cached lists for this gym are dropped before the request, so a failed request leaves
        // no stale entry. funcIDs and funcDescs are replaced with new lists instead of being
        // cleared, because the cached maps may hold the old list objects.
        funcDescsByGym.remove(nomeGinasio);
        funcIDsByGym.remove(nomeGinasio);

        funcIDs = new ArrayList<>();
        funcDescs = new ArrayList<>();

        RequestParams params = new RequestParams();

        params.put("gymName", nomeGinasio);

        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.ovg_manager", Activity.MODE_PRIVATE);

        // The stored token, or the literal default when none is saved, is set on the shared
        // RestClient before the request is sent.
        RestClient.currentToken = sharedPreferences.getString("accessToken", "accessToken");

        RestClient.get("apiUsers.php?method=getAllEmployeesOfGym", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String result = "";
                try {
                    result = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                boolean expiratedToken = false;

                try {
                    JSONObject resultJson = new JSONObject(result);
                    if (resultJson.has("status")) {
                        int status = resultJson.getInt("status");
                        // Any body status outside 2xx is treated as an expired token. The request
                        // is then retried through the token observer, using the saved
                        // requestToReload, nomeGinasioToReload and typeToReload values.
                        if (status < 200 || status > 299) {
                            expiratedToken = true;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (expiratedToken) {
                    mAccessTokenUtilities = AccessTokenUtilities.getInstance();

                    mAccessTokenUtilities.registerObserver(VirtualGymTaskEditorActivity.this);

                    // requestToReload 1 identifies this employee-list request, so it can be
                    // replayed once a new token has been generated.
                    requestToReload = 1;
                    nomeGinasioToReload = nomeGinasio;
                    typeToReload = type;

                    ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymTaskEditorActivity.this, getApplicationContext(), progressDialog);
                } else {
                    try {
                        JSONObject resultJson = new JSONObject(result);

                        int succes = Integer.parseInt(resultJson.getString("successGetAllEmployeesOfGym"));

                        if (succes == 1) {
                            JSONArray json = resultJson.getJSONArray("getAllEmployeesOfGym");

                            int z = 0;

                            for (int i = 0; i < json.length(); i++) {
                                JSONObject obj = json.getJSONObject(i);

                                Integer fkNumFuncionario = obj.getInt("numFuncionario");
                                String nickname = obj.getString("nickname");

                                funcIDs.add(fkNumFuncionario);
                                funcDescs.add(nickname);
                            }

                            funcIDsByGym.put(nomeGinasio, funcIDs);
                            funcDescsByGym.put(nomeGinasio, funcDescs);

                            configButtonChooseResponsavel();

                            // Type 1 also preselects the task's current responsible employee, if
                            // that employee is in the list.
                            if (type == 1) {
                                if (numFuncionarioResponsavel != null && !numFuncionarioResponsavel.equals("null")) {
                                    // the last matching employee wins
                                    for (Integer funcIDAux : funcIDs) {
                                        if (funcIDAux.intValue() == numFuncionarioResponsavel.intValue()) {
                                            currentFuncIndex = z;
                                        }

                                        z++;
                                    }

                                    // currentFuncIndex is not reset before the scan, so an index
                                    // left over from an earlier list may stay in effect when there
                                    // is no match.
                                    if (currentFuncIndex != -1) {
                                        buttonChooseResponsavel.setText(funcDescs.get(currentFuncIndex));
                                    }
                                }
                            }
                        } else {
                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    }
                }
            }

            // não conseguiu comunicar com o servidor
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

}
