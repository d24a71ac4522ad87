/*
 * Loads one physical evaluation of a member from the server, either to change it or as the base
 * for a new one, and lets staff fill it in by evaluation type and group. Each fetch rebuilds the
 * same nested model: type, then group, then a keyed map of VariaveisAF rows, with one list adapter
 * per group. After parsing, configEvalTypesButton sets the current type, then configGroupButton
 * and updateAdapters set the current group, and loadType shows that group's list. Saving runs
 * configGuardar() for the date check, then a confirmation dialog, then configGuardar(1), which
 * validates every answer of the current type and posts the JSON. If a response has a non-2xx
 * status, requestToReload records which call to replay once onTokenChange reports a new token.
 */
package com.syrevan.FMFitnessMove;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.library.Constants;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.CustomListViewEditPhyEvalAdapter;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.ListaPlanoTreino;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.VariaveisAF;
import com.syrevan.FMFitnessMove.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.FMFitnessMove.library.tokenObserver.Subject;
import com.syrevan.FMFitnessMove.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as a TokenObserver so that the token helper can call onTokenChange when a token refresh
 * started by one of the three requests finishes.
 */
public class VirtualGymEditPhyEvalActivity extends CustomAppCompatActivity implements TokenObserver {

    /**
     * Each checkbox, when checked, means that its date is not set; the matching text view and
     * picker button are shown only while it is unchecked.
     */
    private CheckBox checkboxProxDate, checkboxEvalDate;
    private TextView textViewProxDate, textViewProxDateExiste, textViewProxEvalExiste, textViewEvalDate, textViewEvaluationNumber;
    /**
     * Static and public, so it outlives this instance. onCreate resets it to false. exitDialog
     * reads it to decide whether to ask before closing.
     */
    public static boolean changed;
    /**
     * numSocio and sex come from the intent extras. fk_numFuncionario comes from shared
     * preferences. idAvaliacaoFisica and fk_idTiposAvaliacaoFisica are read only when the screen
     * opens an existing evaluation.
     */
    private Integer numSocio, fk_numFuncionario, sex, idAvaliacaoFisica, fk_idTiposAvaliacaoFisica;
    public Integer idCarga, idCardio, idFlex;
    /**
     * obj, ati and notes are the three free-text fields edited through the options menu and sent
     * as observacoes, recomendacoes and notas. An empty nextDate or evalDate means no date has
     * been picked yet.
     */
    private String obj, ati, notes, nextDate, evalDate, currentTypeDesc, currentGroupDesc;
    private Button buttonGuardar, buttonRepor, buttonSelectType;
    private ImageView imageViewEditTypeEval;
    private ListView listViewContent;

    /**
     * Select which type and which group the list shows. currentTypeID is also the type sent on
     * save, and only that type's answers are checked and posted.
     */
    private Integer currentTypeID, currentGroupID;

    private ImageButton buttonPicker, buttonPickerEval;
    /**
     * Mirror the inverted state of the two checkboxes: true means a date row is in use and a date
     * must be supplied before saving. Both stay null until onCreate sets them, so they must not be
     * read earlier.
     */
    private Boolean nextDateExists;
    private Boolean evalDateExists;
    private ProgressDialog progressDialog;
    /**
     * edit is false only when the intent carries "new". newFromOld loads an existing evaluation
     * but saves it as a new record, so every update-only branch tests edit && !newFromOld.
     */
    private boolean edit = true;
    private boolean newFromOld = false;

    /**
     * Keyed type id, then group id, then row key. The row key is the variable id for general
     * questions, the test id for cardio, weight and stretch rows, and variable id + 1000000 for
     * the header row placed above each variable's tests.
     */
    private HashMap<Integer, HashMap<Integer, HashMap<Integer, VariaveisAF>>> data;
    /**
     * groupID and groupDesc hold one list per type, filled in the same order, so a position in one
     * matches the same position in the other. typeID and typeDesc are parallel in the same way.
     */
    private HashMap<Integer, ArrayList<Integer>> groupID;
    private HashMap<Integer, ArrayList<String>> groupDesc;
    private ArrayList<Integer> typeID;
    private ArrayList<String> typeDesc;
    /**
     * Same type and group keys as data. A group that has no rows keeps a null adapter, so
     * selecting it clears the list.
     */
    private HashMap<Integer, HashMap<Integer, CustomListViewEditPhyEvalAdapter>> adapters;
    /**
     * Static maps shared with other classes and keyed by a variable's tag. tagValues holds stored
     * answers and is cleared in onCreate. tagDescriptions holds the question text and is not
     * cleared there.
     */
    public static HashMap<String, String> tagValues = new HashMap<>(), tagDescriptions = new HashMap<>();
    private LinearLayout linearLayoutProxDate, linearLayoutEvalDate;
    private LinearLayout linearLayoutContent;
    private HashMap<Integer, HashMap<Integer, String[]>> groupUnits;

    private Subject mAccessTokenUtilities;
    /**
     * 1 replays the update fetch, 2 the create fetch and 3 the save. null means nothing is
     * pending. onTokenChange resets it after a replay.
     */
    private Integer requestToReload = null;

    /**
     * Binds the layout views and attaches the date listeners. It must run after setContentView and
     * before any code that reads these fields. Both date rows start checked, meaning no date.
     */
    private void importarAssets() {

        linearLayoutProxDate = (LinearLayout) findViewById(R.id.linearLayoutProxDate);
        linearLayoutEvalDate = (LinearLayout) findViewById(R.id.linearLayoutEvalDate);
        linearLayoutContent = (LinearLayout) findViewById(R.id.linearLayoutContent);

        buttonSelectType = (Button) findViewById(R.id.buttonSelectType);
        imageViewEditTypeEval = (ImageView) findViewById(R.id.imageViewEditTypeEval);

        buttonRepor = (Button) findViewById(R.id.buttonRepor);
        buttonGuardar = (Button) findViewById(R.id.buttonGuardar);

        buttonPicker = findViewById(R.id.buttonPicker);
        // The calendar icon and the date text both open the same picker with option 1, the
        // next-evaluation mode, and write the result into textViewProxDateExiste.
        buttonPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateTimePicker(textViewProxDateExiste, 1);
            }
        });

        textViewEvaluationNumber = findViewById(R.id.textViewEvaluationNumber);
        textViewProxDate = findViewById(R.id.textViewProxDate);
        textViewProxDateExiste = findViewById(R.id.textViewProxDateExiste);
        textViewProxDateExiste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateTimePicker(textViewProxDateExiste, 1);
            }
        });

        listViewContent = (ListView) findViewById(R.id.listViewContent);

        checkboxProxDate = (CheckBox) findViewById(R.id.checkboxProxDate);
        // The checkbox is checked before its listener is attached, so this first state change
        // triggers no callback and leaves nextDateExists to be set in onCreate.
        checkboxProxDate.setChecked(true);
        textViewProxDate.setText(R.string.VirtualGymEditPhyEvalActivity_1);

        progressDialog = new ProgressDialog(VirtualGymEditPhyEvalActivity.this);

        checkboxProxDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking means a next date will be given, so the flag is the inverse of
                // isChecked.
                nextDateExists = !isChecked;

                if(!isChecked) {
                    textViewProxDate.setText(R.string.VirtualGymEditPhyEvalActivity_2);
                    textViewProxDateExiste.setVisibility(View.VISIBLE);
                    buttonPicker.setVisibility(View.VISIBLE);

                    // Shows the placeholder text only while no date has been picked. When onCreate
                    // unchecks the box for a stored date, nextDate is still "" at that moment, so
                    // the placeholder appears briefly before onCreate writes the formatted date
                    // over it.
                    if(nextDate.equals(""))
                        textViewProxDateExiste.setText(R.string.edit_phy_eval_3);
                } else {
                    textViewProxDate.setText(R.string.VirtualGymEditPhyEvalActivity_1);
                    buttonPicker.setVisibility(View.GONE);
                    textViewProxDateExiste.setVisibility(View.GONE);
                }
            }
        });

        checkboxEvalDate = findViewById(R.id.checkboxEvalDate);
        textViewEvalDate = findViewById(R.id.textViewEvalDate);
        textViewProxEvalExiste = findViewById(R.id.textViewProxEvalExiste);
        // Same pairing as the next-date row, but option 2 limits the picker to dates up to now and
        // stores the result in evalDate.
        textViewProxEvalExiste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateTimePicker(textViewProxEvalExiste, 2);
            }
        });

        buttonPickerEval = findViewById(R.id.buttonPickerEval);
        buttonPickerEval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateTimePicker(textViewProxEvalExiste, 2);
            }
        });

        // Starts checked before the listener exists. onCreate never unchecks it, so the
        // evaluation-date row is in use only after the user clears the box.
        checkboxEvalDate.setChecked(true);
        textViewEvalDate.setText(R.string.edit_phy_eval_1);

        checkboxEvalDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same inversion as for the next date: evalDateExists is true only while the box
                // is unchecked.
                evalDateExists = !isChecked;

                if(!isChecked) {
                    textViewEvalDate.setText(R.string.edit_phy_eval_2);
                    textViewProxEvalExiste.setVisibility(View.VISIBLE);
                    buttonPickerEval.setVisibility(View.VISIBLE);

                    // evalDate is set to "" in onCreate after the views are bound. It may already
                    // hold a stored date from the extras, and in that case the formatted text
                    // stays.
                    if(evalDate.equals(""))
                        textViewProxEvalExiste.setText(R.string.edit_phy_eval_3);
                } else {
                    textViewEvalDate.setText(R.string.edit_phy_eval_1);
                    buttonPickerEval.setVisibility(View.GONE);
                    textViewProxEvalExiste.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.physical_evaluation_edit);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // tagValues is static, so answers from an earlier instance would remain without this
        // clear. The update fetch refills it.
        tagValues.clear();

        // Called before importarAssets and the data fields are set.
        LayoutUtilities.correctRotation(this);
        importarAssets();

        // These fields must hold values before the setChecked(false) call below, because that call
        // fires the listener, which reads nextDate.
        nextDate = "";
        evalDate = "";
        nextDateExists = evalDateExists = false;
        changed = false;

        SharedPreferences sharedPreferences = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        // A missing key falls back to the default string, which is then parsed. A stored value
        // that is not a number makes parseInt throw a NumberFormatException here.
        fk_numFuncionario = Integer.parseInt(sharedPreferences.getString("numFuncionario","1000000"));

        // The caller must supply extras with at least numSocio and sex. getExtras returns null
        // when the intent has none, and the next line would then fail.
        Bundle extras = getIntent().getExtras();
        numSocio = extras.getInt("numSocio");
        sex = extras.getInt("sex");

        // Only the presence of "new" counts; its value is ignored. In create mode the reset button
        // is hidden and the text fields start empty.
        if(extras.containsKey("new")) {
            edit = false;
            obj = ati = notes = "";
            buttonRepor.setVisibility(View.GONE);
        } else {
            idAvaliacaoFisica = extras.getInt("idAvaliacaoFisica");
            obj = extras.getString("obj");
            ati = extras.getString("ati");
            notes = extras.getString("notes");
            fk_idTiposAvaliacaoFisica = extras.getInt("tipoAvaliacaoFisica");

            if(extras.containsKey("nextDate")) {
                // The all-zero timestamp string marks a stored evaluation with no next date. Any
                // other value unchecks the box, which fires the listener and sets nextDateExists
                // to true, and the stored value is kept as nextDate.
                if(!extras.getString("nextDate").equals("0000-00-00 00:00:00")) {
                    checkboxProxDate.setChecked(false);
                    nextDateExists = true;
                    nextDate = extras.getString("nextDate");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

                    try {
                        // Converts the stored yyyy-MM-dd HH:mm:ss text to the dd-MM-yyyy HH:mm:ss
                        // form that the picker and configGuardar() parse back from the text view.
                        // If parsing fails, the placeholder text set by the listener stays.
                        textViewProxDateExiste.setText(sdf2.format(sdf.parse(nextDate)));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The stored evaluation date is copied into evalDate and shown in the text view. The
            // checkbox stays checked, so the row remains hidden and evalDateExists stays false
            // until the user unchecks it.
            if(extras.containsKey("dataAvaliacao")) {
                evalDate = extras.getString("dataAvaliacao");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

                try {
                    textViewProxEvalExiste.setText(sdf2.format(sdf.parse(evalDate)));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        // Set independently of "new". It normally comes with an existing evaluation, whose answers
        // are loaded by the update fetch and then saved as a new record.
        if(extras.containsKey("newFromOld"))
            newFromOld = true;

        // The create labels are used whenever the save will create a record: a brand-new
        // evaluation or one copied from an older one.
        if(!edit || newFromOld) {
            buttonGuardar.setText(R.string.VirtualGymEditPhyEvalActivity_4);
            getSupportActionBar().setTitle(R.string.VirtualGymEditPhyEvalActivity_6);
        } else {
            buttonGuardar.setText(R.string.VirtualGymEditPhyEvalActivity_3);
            getSupportActionBar().setTitle(R.string.VirtualGymEditPhyEvalActivity_5);
        }

        // Copies from an older evaluation still use the update endpoint, because they need the
        // stored answers. Only true new ones use the create endpoint.
        if(edit)
            getPhysicalEvaluationToUpdate();
        else
            getPhysicalEvaluationToCreate();
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        getMenuInflater().inflate(R.menu.physical_evaluation_edit_menu, menu);
        return true;
    }

    /**
     * Home and back both go through exitDialog. The three menu items open the same text dialog
     * with option 1, 2 or 3 for objectives, other recommendations and notes. The superclass result
     * is always returned.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {

        Integer id = item.getItemId();

        if(id == android.R.id.home) {
            exitDialog();
        } else if(id == R.id.itemObjectivos) {
            showTextDialogNotes(1);
        } else if(id == R.id.itemOutras) {
            showTextDialogNotes(2);
        } else if(id == R.id.itemNotas) {
            showTextDialogNotes(3);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        exitDialog();
    }

    /**
     * With no recorded change the screen closes at once. Otherwise "yes" closes it, while "no" and
     * "cancel" both just close the dialog and keep the form open.
     */
    public void exitDialog() {
        if(!changed) {
            finish();
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VirtualGymEditPhyEvalActivity.this);
            alertDialogBuilder.setTitle(R.string.VirtualGymEditPhyEvalActivity_7);
            alertDialogBuilder.setMessage(R.string.VirtualGymEditPhyEvalActivity_8);

            alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    finish();
                }
            });
            alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                }
            });
            alertDialogBuilder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            AlertDialog alertDialog = alertDialogBuilder.create();

            // Avoids showing a window for an activity that is already closing. The same guard
            // appears before every dialog shown in this class.
            if(!isFinishing()) {
                alertDialog.show();
            }
        }
    }

    /**
     * Dismisses a progress dialog that is still showing so that it does not outlive the activity
     * window. Any exception is ignored, and the finally block still runs super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        try {
            if(progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch(final Exception e) {
            // ignored
        } finally {
            super.onDestroy();
        }
    }

    /**
     * Fetches the stored evaluation with its answers and all available types, groups and
     * variables. Every container is rebuilt first, so a replay after a token refresh starts from
     * empty maps instead of adding duplicates.
     */
    public void getPhysicalEvaluationToUpdate() {
        progressDialog.setMessage(getString(R.string.edit_wait_progress_dialog));
        progressDialog.show();

        typeID = new ArrayList<>();
        typeDesc = new ArrayList<>();

        groupID = new HashMap<>();
        groupDesc = new HashMap<>();

        data = new HashMap<>();
        adapters = new HashMap<>();

        // Sends the member, the evaluation id and the employee number as query parameters.
        RequestParams rp = new RequestParams();
        rp.put("numSocio", numSocio);
        rp.put("fk_idAvaliacaoFisica", idAvaliacaoFisica);
        rp.put("numFuncionario", fk_numFuncionario);

        // The token is reread from preferences on every call, so a replay after a refresh uses the
        // new token. The default string is used only when no token is stored.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiPhysicalEvaluation.php?method=getPhysicalEvaluationToUpdateMobile", rp, new AsyncHttpResponseHandler() {
            public void onSuccess(int arg0, Header[] headers, byte[] arg3) {
                String a = "";
                try {
                    a = new String(arg3, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(a);

                    // A non-2xx status in the body is treated as an expired token. The activity
                    // registers as an observer, marks request 1 for replay and asks for a new
                    // token. Returning skips the parsing, and onTokenChange calls this method
                    // again on success.
                    if (jsonObject.has("status")) {
                        if (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299) {
                            /**
                             * Access token has expired
                             */
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymEditPhyEvalActivity.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(VirtualGymEditPhyEvalActivity.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    // A body that is not JSON is only logged here. The second parse below then
                    // fails as well and reaches the catch that shows the error dialog.
                    e.printStackTrace();
                }

                try {
                    JSONObject jso = new JSONObject(a);
                    // getInt throws when the key is missing. That goes to the catch below, which
                    // shows the error dialog, and its OK button closes the screen.
                    Integer success = jso.getInt("successGetPhysicalEvaluationToUpdateMobile");

                    if(success == 1) {
                        // Runs before the model is built, so the content area weight already
                        // matches the date rows that are visible.
                        checkDatesPermissions(jso.getJSONObject("datesPermission"));

                        // A missing array is read as empty. Later, configEvalTypesButton and
                        // configGroupButton read element 0, so the response must have at least one
                        // type and at least one group for the selected type.
                        JSONArray aTypes = new JSONArray();

                        if(jso.has("getAllPhysicalEvaluationTypes"))
                            aTypes = jso.getJSONArray("getAllPhysicalEvaluationTypes");

                        // Types come first because each type creates the empty group lists and
                        // maps that the later loops look up. A group or variable whose type is not
                        // listed makes those lookups return null.
                        for(int j = 0; j < aTypes.length(); j++) {
                            JSONObject jo = aTypes.getJSONObject(j);
                            Integer idType = jo.getInt("idTiposAvaliacaoFisica");
                            String typeDescricao = jo.getString("descricao");

                            typeID.add(idType);
                            typeDesc.add(typeDescricao);

                            groupID.put(idType, new ArrayList<Integer>());
                            groupDesc.put(idType, new ArrayList<String>());

                            data.put(idType, new HashMap<Integer, HashMap<Integer, VariaveisAF>>());
                            adapters.put(idType, new HashMap<Integer, CustomListViewEditPhyEvalAdapter>());
                        }

                        JSONArray a2 = new JSONArray();

                        if(jso.has("getPhysicalEvaluationsTypes"))
                            a2 = jso.getJSONArray("getPhysicalEvaluationsTypes");

                        for(int j = 0; j < a2.length(); j ++) {
                            JSONObject jo = a2.getJSONObject(j);
                            Integer idType = jo.getInt("fk_idTiposAvaliacaoFisica");
                            Integer idGroup = jo.getInt("idGrupoAvaliacaoFisica");
                            String descricao = jo.getString("descricao");

                            // Adds the group id and its description at the same position in the
                            // two parallel lists. The adapter slot starts as null and is filled by
                            // updateAdapters only if rows arrive.
                            groupID.get(idType).add(idGroup);
                            groupDesc.get(idType).add(descricao);
                            data.get(idType).put(idGroup, new HashMap<Integer, VariaveisAF>());
                            adapters.get(idType).put(idGroup, null);
                        }

                        JSONArray a3 = new JSONArray();

                        if(jso.has("getAllPhysicalEvaluationsActiveVariables"))
                            a3 = jso.getJSONArray("getAllPhysicalEvaluationsActiveVariables");

                        // A single counter runs over all general variables in response order,
                        // across all groups. Within each group the recorded order values therefore
                        // keep the server order, even though they are not consecutive.
                        int ordem = 0;

                        for(int j = 0; j < a3.length(); j++) {
                            JSONObject jo = a3.getJSONObject(j);
                            Integer idVariable = jo.getInt("idVariaveisAvaliacaoFisica");
                            Integer type = jo.getInt("fk_idTipoPergunta");
                            Integer idGroup = jo.getInt("fk_idGrupoAvaliacaoFisica");
                            Integer required = jo.getInt("required");
                            Integer idType = jo.getInt("fk_idTiposAvaliacaoFisica");
                            Integer idResposta = jo.getInt("idRespostasAvaliacaoFisica");
                            String descricao = jo.getString("descricao");
                            String units = jo.getString("abreviaturaUnidade");
                            String inputType = jo.getString("tipoResposta");
                            String regex = jo.getString("regex");
                            String resposta = jo.getString("resposta");

                            VariaveisAF vAF = new VariaveisAF(idVariable, descricao, type, regex, units, idGroup,
                                    required, idType);

                            String formula = jo.getString("formula");
                            String tag = jo.getString("tag");

                            // org.json returns JSON null as the text "null", so this comparison
                            // detects a missing formula. Only rows that have a formula read
                            // casasDecimais.
                            if(!formula.equals("null")) {
                                vAF.hasFormula = true;
                                vAF.formula = formula;
                                vAF.casasDecimais = jo.getInt("casasDecimais");
                            }

                            // Only here, in the update fetch, is the stored answer put into
                            // tagValues under its tag. The create fetch records only the
                            // description.
                            if(!tag.equals("null")) {
                                vAF.hasTag = true;
                                vAF.tag = tag;
                                tagValues.put(tag, resposta);
                                tagDescriptions.put(tag, descricao);
                            }

                            data.get(idType).get(idGroup).put(idVariable, vAF);
                            data.get(idType).get(idGroup).get(idVariable).setType(1); // Variaveis AF
                            data.get(idType).get(idGroup).get(idVariable).setOrder(ordem);

                            // 0 for non-text inputs and - for STRING inputs count as "no answer".
                            // Example: required 1, NUMBER input, answer 0 gives code 3. Required 0
                            // with answer abc and regex \d+ gives code 2. The same answer 0 with
                            // required 0 gives code 1, because the placeholders are never marked
                            // invalid.
                            if(required == 1 && !inputType.equals("STRING") && resposta.equals("0"))
                                data.get(idType).get(idGroup).get(idVariable).setValid(3); // Resposta obrigatoria
                            else if(required == 1 && inputType.equals("STRING") && resposta.equals("-"))
                                data.get(idType).get(idGroup).get(idVariable).setValid(3); // Resposta obrigatoria
                            else {
                                // String.matches needs the whole answer to match the regex, not
                                // just a part of it.
                                if (!resposta.matches(regex) && !resposta.equals("0") && !resposta.equals("-"))
                                    data.get(idType).get(idGroup).get(idVariable).setValid(2); // Resposta inválida
                                else
                                    data.get(idType).get(idGroup).get(idVariable).setValid(1); // Resposta válida
                            }

                            data.get(idType).get(idGroup).get(idVariable).setInputType(inputType);
                            // Keeps the existing answer row id so that configGuardar(1) can send
                            // it with the answer. The create fetch never sets it.
                            data.get(idType).get(idGroup).get(idVariable).setIdRespostasAvaliacaoFisica(idResposta);
                            data.get(idType).get(idGroup).get(idVariable).setAnswer(resposta);
                            ordem++;
                        }

                        JSONArray a4 = new JSONArray();

                        if(jso.has("getCardioExams"))
                            a4 = jso.getJSONArray("getCardioExams");

                        ordem = 0;

                        for(int j = 0; j < a4.length(); j++) {
                            JSONObject jo = a4.getJSONObject(j);
                            Integer idVariable = jo.getInt("idVariaveisAvaliacaoFisica");
                            Integer idGroup = jo.getInt("fk_idGrupoAvaliacaoFisica");
                            Integer required = jo.getInt("required");
                            Integer idType = jo.getInt("fk_idTiposAvaliacaoFisica");
                            Integer type = jo.getInt("fk_idTipoPergunta");
                            Integer idResposta = jo.getInt("idRespostasTestesCardio");
                            Integer idVariableTest = jo.getInt("idVariaveisTestesCardio");
                            String descricao = jo.getString("descricao");
                            String units = jo.getString("abreviaturaUnidade");
                            String inputType = jo.getString("tipoResposta");
                            String regex = jo.getString("regex");
                            String resposta = jo.getString("resposta");
                            String variableDesc = jo.getString("descricaoVariavel");

                            // Each tested variable gets one header row per group, under a key
                            // offset from its id. For example, variable 12 gets key 1000012. The
                            // header takes the next order value before its first test row, so it
                            // comes directly before that row in the group's order.
                            if(!data.get(idType).get(idGroup).containsKey(idVariable + 1000000)) {
                                data.get(idType).get(idGroup).put(idVariable + 1000000,
                                        new VariaveisAF(2, idVariable, descricao)); // header row for this variable
                                data.get(idType).get(idGroup).get(idVariable + 1000000).setOrder(ordem);
                                ordem++;
                            }

                            // The test row is keyed by the test id, not the variable id. Cardio,
                            // weight and stretch rows of one group share this map.
                            data.get(idType).get(idGroup).put(idVariableTest,
                                    new VariaveisAF(idVariable, descricao, type, regex,
                                            units, idGroup, required, idType, idVariableTest,
                                            variableDesc));

                            // This type code chooses the answer array the row goes into on save: 2
                            // means cardioAnswers.
                            data.get(idType).get(idGroup).get(idVariableTest).setType(2); // 2 = Cardio
                            data.get(idType).get(idGroup).get(idVariableTest).setOrder(ordem);

                            if(required == 1 && !inputType.equals("STRING") && resposta.equals("0"))
                                data.get(idType).get(idGroup).get(idVariableTest).setValid(3);
                            else if(required == 1 && inputType.equals("STRING") && resposta.equals("-"))
                                data.get(idType).get(idGroup).get(idVariableTest).setValid(3); // Resposta obrigatoria
                            else {
                                if (!resposta.matches(regex) && !resposta.equals("0") && !resposta.equals("-"))
                                    data.get(idType).get(idGroup).get(idVariableTest).setValid(2); // Resposta inválida
                                else
                                    data.get(idType).get(idGroup).get(idVariableTest).setValid(1); // Resposta válida
                            }

                            data.get(idType).get(idGroup).get(idVariableTest).setInputType(inputType);
                            // The cardio answer id is stored in the general answer id field. On
                            // save, that field is read back and sent as idRespostasTestesCardio.
                            data.get(idType).get(idGroup).get(idVariableTest).setIdRespostasAvaliacaoFisica(idResposta);
                            data.get(idType).get(idGroup).get(idVariableTest).setAnswer(resposta);
                            ordem++;
                        }

                        JSONArray a5 = new JSONArray();

                        if(jso.has("getWeightExams"))
                            a5 = jso.getJSONArray("getWeightExams");

                        ordem = 0;

                        for(int j = 0; j < a5.length(); j++) {
                            JSONObject jo = a5.getJSONObject(j);
                            Integer idVariable = jo.getInt("idVariaveisAvaliacaoFisica");
                            Integer idGroup = jo.getInt("fk_idGrupoAvaliacaoFisica");
                            Integer required = jo.getInt("required");
                            Integer idType = jo.getInt("fk_idTiposAvaliacaoFisica");
                            Integer type = jo.getInt("fk_idTipoPergunta");
                            Integer idResposta = jo.getInt("idRespostasTestesCarga");
                            Integer idVariableTest = jo.getInt("idVariaveisTestesCarga");
                            String descricao = jo.getString("descricao");
                            String units = jo.getString("abreviaturaUnidade");
                            String inputType = jo.getString("tipoResposta");
                            String regex = jo.getString("regex");
                            String resposta = jo.getString("resposta");
                            String variableDesc = jo.getString("descricaoVariavel");

                            // Same header-then-tests layout as the cardio loop, with its own order
                            // counter that restarts at 0.
                            if(!data.get(idType).get(idGroup).containsKey(idVariable + 1000000)) {
                                data.get(idType).get(idGroup).put(idVariable + 1000000,
                                        new VariaveisAF(2, idVariable, descricao)); // header row for this variable
                                data.get(idType).get(idGroup).get(idVariable + 1000000).setOrder(ordem);
                                ordem++;
                            }

                            data.get(idType).get(idGroup).put(idVariableTest,
                                    new VariaveisAF(idVariable, descricao, type, regex,
                                            units, idGroup, required, idType, idVariableTest,
                                            variableDesc));

                            // Type 3 sends this row in weightAnswers, with its id in
                            // idRespostasTestesCarga.
                            data.get(idType).get(idGroup).get(idVariableTest).setType(3); // 3 = Força
                            data.get(idType).get(idGroup).get(idVariableTest).setOrder(ordem);

                            if(required == 1 && !inputType.equals("STRING") && resposta.equals("0"))
                                data.get(idType).get(idGroup).get(idVariableTest).setValid(3);
                            else if(required == 1 && inputType.equals("STRING") && resposta.equals("-"))
                                data.get(idType).get(idGroup).get(idVariableTest).setValid(3); // Resposta obrigatoria
                            else {
                                if (!resposta.matches(regex) && !resposta.equals("0") && !resposta.equals("-"))
                                    data.get(idType).get(idGroup).get(idVariableTest).setValid(2); // Resposta inválida
                                else
                                    data.get(idType).get(idGroup).get(idVariableTest).setValid(1); // Resposta válida
                            }

                            data.get(idType).get(idGroup).get(idVariableTest).setInputType(inputType);
                            data.get(idType).get(idGroup).get(idVariableTest).setIdRespostasAvaliacaoFisica(idResposta);
                            data.get(idType).get(idGroup).get(idVariableTest).setAnswer(resposta);
                            ordem++;
                        }

                        JSONArray a6 = new JSONArray();

                        if(jso.has("getStretchExams"))
                            a6 = jso.getJSONArray("getStretchExams");

                        ordem = 0;

                        for(int j = 0; j < a6.length(); j++) {
                            JSONObject jo = a6.getJSONObject(j);
                            Integer idVariable = jo.getInt("idVariaveisAvaliacaoFisica");
                            Integer idGroup = jo.getInt("fk_idGrupoAvaliacaoFisica");
                            Integer required = jo.getInt("required");
                            Integer idType = jo.getInt("fk_idTiposAvaliacaoFisica");
                            Integer type = jo.getInt("fk_idTipoPergunta");
                            Integer idResposta = jo.getInt("idRespostasTestesFlexibilidade");
                            Integer idVariableTest = jo.getInt("idVariaveisTestesFlexibilidade");
                            String descricao = jo.getString("descricao");
                            String units = jo.getString("abreviaturaUnidade");
                            String inputType = jo.getString("tipoResposta");
                            String regex = jo.getString("regex");
                            String resposta = jo.getString("resposta");
                            String variableDesc = jo.getString("descricaoVariavel");

                            // Same header-then-tests layout again. The stretch rows get type 4 and
                            // are sent in stretchAnswers.
                            if(!data.get(idType).get(idGroup).containsKey(idVariable + 1000000)) {
                                data.get(idType).get(idGroup).put(idVariable + 1000000,
                                        new VariaveisAF(2, idVariable, descricao)); // header row for this variable
                                data.get(idType).get(idGroup).get(idVariable + 1000000).setOrder(ordem);
                                ordem++;
                            }

                            data.get(idType).get(idGroup).put(idVariableTest,
                                    new VariaveisAF(idVariable, descricao, type, regex,
                                            units, idGroup, required, idType, idVariableTest,
                                            variableDesc));

                            data.get(idType).get(idGroup).get(idVariableTest).setType(4); // 4 = Flex
                            data.get(idType).get(idGroup).get(idVariableTest).setOrder(ordem);

                            if(required == 1 && !inputType.equals("STRING") && resposta.equals("0"))
                                data.get(idType).get(idGroup).get(idVariableTest).setValid(3);
                            else if(required == 1 && inputType.equals("STRING") && resposta.equals("-"))
                                data.get(idType).get(idGroup).get(idVariableTest).setValid(3); // Resposta obrigatoria
                            else {
                                if (!resposta.matches(regex) && !resposta.equals("0") && !resposta.equals("-"))
                                    data.get(idType).get(idGroup).get(idVariableTest).setValid(2); // Resposta inválida
                                else
                                    data.get(idType).get(idGroup).get(idVariableTest).setValid(1); // Resposta válida
                            }

                            data.get(idType).get(idGroup).get(idVariableTest).setInputType(inputType);
                            data.get(idType).get(idGroup).get(idVariableTest).setIdRespostasAvaliacaoFisica(idResposta);
                            data.get(idType).get(idGroup).get(idVariableTest).setAnswer(resposta);
                            ordem++;
                        }

                        // The order matters. configEvalTypesButton chooses currentTypeID, which
                        // configGroupButton needs. updateAdapters builds the adapters and resets
                        // the group to the first one. loadType then shows that group.
                        configEvalTypesButton();
                        configGroupButton();

                        updateAdapters();
                        loadType();

                        // The save button gets its listener only after a successful load, so
                        // before that nothing can be saved from an empty model.
                        buttonGuardar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                configGuardar();
                            }
                        });

                        if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } else {
                        // The server's own message is shown in a dialog that cannot be cancelled,
                        // and its OK button closes the screen.
                        showGetEvalErrorMessageAlertDialog(getString(R.string.warning), jso.getString("errorMessage"));

                        if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showGetEvalErrorMessageAlertDialog(getString(R.string.warning), getString(R.string.sql_exception_error_message));

                    if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                showGetEvalErrorMessageAlertDialog(getString(R.string.warning), getString(R.string.server_comunication_error_message));
                if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Same parsing as the update fetch, except that only the member and employee are sent. No
     * answer ids are stored, no tag values are collected, and an expired token marks request 2 for
     * replay.
     */
    public void getPhysicalEvaluationToCreate() {
        progressDialog.setMessage(getString(R.string.wait_create_progress_dialog));
        progressDialog.show();

        typeID = new ArrayList<>();
        typeDesc = new ArrayList<>();

        groupID = new HashMap<>();
        groupDesc = new HashMap<>();

        data = new HashMap<>();
        adapters = new HashMap<>();

        RequestParams rp = new RequestParams();
        rp.put("numSocio", numSocio);
        rp.put("numFuncionario", fk_numFuncionario);

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiPhysicalEvaluation.php?method=getPhysicalEvaluationToCreateMobile", rp, new AsyncHttpResponseHandler() {
            public void onSuccess(int arg0, Header[] arg1, byte[] arg3) {
                String a = "";
                try {
                    a = new String(arg3, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonObject = new JSONObject(a);
                    if(jsonObject.has("status")) {
                        if(jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299) {
                            /**
                             * Access token has expired
                             */
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymEditPhyEvalActivity.this);
                            requestToReload = 2;
                            ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(VirtualGymEditPhyEvalActivity.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jso = new JSONObject(a);
                    Integer success = jso.getInt("successGetPhysicalEvaluationToCreateMobile");

                    if (success == 1) {
                        // Applies the same date-row permissions as the update path before the
                        // model is built.
                        checkDatesPermissions(jso.getJSONObject("datesPermission"));

                        JSONArray aTypes = new JSONArray();

                        if(jso.has("getAllPhysicalEvaluationTypes"))
                            aTypes = jso.getJSONArray("getAllPhysicalEvaluationTypes");

                        for(int j = 0; j < aTypes.length(); j++) {
                            JSONObject jo = aTypes.getJSONObject(j);
                            Integer idType = jo.getInt("idTiposAvaliacaoFisica");
                            String typeDescricao = jo.getString("descricao");

                            typeID.add(idType);
                            typeDesc.add(typeDescricao);

                            groupID.put(idType, new ArrayList<Integer>());
                            groupDesc.put(idType, new ArrayList<String>());

                            data.put(idType, new HashMap<Integer, HashMap<Integer, VariaveisAF>>());
                            adapters.put(idType, new HashMap<Integer, CustomListViewEditPhyEvalAdapter>());
                        }

                        JSONArray a2 = new JSONArray();

                        if(jso.has("getPhysicalEvaluationsTypes"))
                            a2 = jso.getJSONArray("getPhysicalEvaluationsTypes");

                        for(int j = 0; j < a2.length(); j ++) {
                            JSONObject jo = a2.getJSONObject(j);
                            Integer idType = jo.getInt("fk_idTiposAvaliacaoFisica");
                            Integer idGroup = jo.getInt("idGrupoAvaliacaoFisica");
                            String descricao = jo.getString("descricao");

                            groupID.get(idType).add(idGroup);
                            groupDesc.get(idType).add(descricao);
                            data.get(idType).put(idGroup, new HashMap<Integer, VariaveisAF>());
                            adapters.get(idType).put(idGroup, null);
                        }

                        JSONArray a3 = new JSONArray();

                        if(jso.has("getAllPhysicalEvaluationsActiveVariables"))
                            a3 = jso.getJSONArray("getAllPhysicalEvaluationsActiveVariables");

                        // The order counter and validity rules are the same as in the update loop.
                        // The server's resposta value is used as the starting answer.
                        int ordem = 0;

                        for(int j = 0; j < a3.length(); j++) {
                            JSONObject jo = a3.getJSONObject(j);
                            Integer idVariable = jo.getInt("idVariaveisAvaliacaoFisica");
                            Integer type = jo.getInt("fk_idTipoPergunta");
                            Integer idGroup = jo.getInt("fk_idGrupoAvaliacaoFisica");
                            Integer required = jo.getInt("required");
                            Integer idType = jo.getInt("fk_idTiposAvaliacaoFisica");
                            Integer idResposta = jo.getInt("idRespostasAvaliacaoFisica");
                            String descricao = jo.getString("descricao");
                            String units = jo.getString("abreviaturaUnidade");
                            String inputType = jo.getString("tipoResposta");
                            String regex = jo.getString("regex");
                            String resposta = jo.getString("resposta");

                            VariaveisAF vAF = new VariaveisAF(idVariable, descricao, type, regex, units, idGroup,
                                    required, idType);

                            String formula = jo.getString("formula");
                            String tag = jo.getString("tag");

                            if(!formula.equals("null")) {
                                vAF.hasFormula = true;
                                vAF.formula = formula;
                                vAF.casasDecimais = jo.getInt("casasDecimais");
                            }

                            if(!tag.equals("null")) {
                                vAF.hasTag = true;
                                vAF.tag = tag;
                                tagDescriptions.put(tag, descricao);
                            }

                            data.get(idType).get(idGroup).put(idVariable, vAF);
                            data.get(idType).get(idGroup).get(idVariable).setType(1); // Variaveis AF
                            data.get(idType).get(idGroup).get(idVariable).setOrder(ordem);

                            if(required == 1 && !inputType.equals("STRING") && resposta.equals("0"))
                                data.get(idType).get(idGroup).get(idVariable).setValid(3); // Resposta obrigatoria
                            else if(required == 1 && inputType.equals("STRING") && resposta.equals("-"))
                                data.get(idType).get(idGroup).get(idVariable).setValid(3); // Resposta obrigatoria
                            else {
                                if (!resposta.matches(regex) && !resposta.equals("0") && !resposta.equals("-"))
                                    data.get(idType).get(idGroup).get(idVariable).setValid(2); // Resposta inválida
                                else
                                    data.get(idType).get(idGroup).get(idVariable).setValid(1); // Resposta válida
                            }

                            // Unlike the update path, no answer row id is set, so configGuardar(1)
                            // never finds a positive id for these rows and sends the answers
                            // without one.
                            data.get(idType).get(idGroup).get(idVariable).setInputType(inputType);
                            data.get(idType).get(idGroup).get(idVariable).setAnswer(resposta);
                            ordem++;
                        }

                        JSONArray a4 = new JSONArray();

                        if(jso.has("getCardioExams"))
                            a4 = jso.getJSONArray("getCardioExams");

                        ordem = 0;

                        for(int j = 0; j < a4.length(); j++) {
                            JSONObject jo = a4.getJSONObject(j);
                            Integer idVariable = jo.getInt("idVariaveisAvaliacaoFisica");
                            Integer idGroup = jo.getInt("fk_idGrupoAvaliacaoFisica");
                            Integer required = jo.getInt("required");
                            Integer idType = jo.getInt("fk_idTiposAvaliacaoFisica");
                            Integer type = jo.getInt("fk_idTipoPergunta");
                            Integer idResposta = jo.getInt("idRespostasTestesCardio");
                            Integer idVariableTest = jo.getInt("idVariaveisTestesCardio");
                            String descricao = jo.getString("descricao");
                            String units = jo.getString("abreviaturaUnidade");
                            String inputType = jo.getString("tipoResposta");
                            String regex = jo.getString("regex");
                            String resposta = jo.getString("resposta");
                            String variableDesc = jo.getString("descricaoVariavel");

                            // Header row key uses the same offset as in the update path, for
                            // example variable 7 gets key 1000007. It is created once per variable
                            // and group.
                            if(!data.get(idType).get(idGroup).containsKey(idVariable + 1000000)) {
                                data.get(idType).get(idGroup).put(idVariable + 1000000,
                                        new VariaveisAF(2, idVariable, descricao)); // header row for this variable
                                data.get(idType).get(idGroup).get(idVariable + 1000000).setOrder(ordem);
                                ordem++;
                            }

                            data.get(idType).get(idGroup).put(idVariableTest,
                                    new VariaveisAF(idVariable, descricao, type, regex,
                                            units, idGroup, required, idType, idVariableTest,
                                            variableDesc));

                            data.get(idType).get(idGroup).get(idVariableTest).setType(2); // 2 = Cardio
                            data.get(idType).get(idGroup).get(idVariableTest).setOrder(ordem);

                            if(required == 1 && !inputType.equals("STRING") && resposta.equals("0"))
                                data.get(idType).get(idGroup).get(idVariableTest).setValid(3); // Resposta obrigatoria
                            else if(required == 1 && inputType.equals("STRING") && resposta.equals("-"))
                                data.get(idType).get(idGroup).get(idVariableTest).setValid(3); // Resposta obrigatoria
                            else {
                                if (!resposta.matches(regex) && !resposta.equals("0") && !resposta.equals("-"))
                                    data.get(idType).get(idGroup).get(idVariableTest).setValid(2); // Resposta inválida
                                else
                                    data.get(idType).get(idGroup).get(idVariableTest).setValid(1); // Resposta válida
                            }

                            data.get(idType).get(idGroup).get(idVariableTest).setInputType(inputType);
                            data.get(idType).get(idGroup).get(idVariableTest).setAnswer(resposta);
                            ordem++;
                        }

                        JSONArray a5 = new JSONArray();

                        if(jso.has("getWeightExams"))
                            a5 = jso.getJSONArray("getWeightExams");

                        ordem = 0;

                        for(int j = 0; j < a5.length(); j++) {
                            JSONObject jo = a5.getJSONObject(j);
                            Integer idVariable = jo.getInt("idVariaveisAvaliacaoFisica");
                            Integer idGroup = jo.getInt("fk_idGrupoAvaliacaoFisica");
                            Integer required = jo.getInt("required");
                            Integer idType = jo.getInt("fk_idTiposAvaliacaoFisica");
                            Integer type = jo.getInt("fk_idTipoPergunta");
                            Integer idResposta = jo.getInt("idRespostasTestesCarga");
                            Integer idVariableTest = jo.getInt("idVariaveisTestesCarga");
                            String descricao = jo.getString("descricao");
                            String units = jo.getString("abreviaturaUnidade");
                            String inputType = jo.getString("tipoResposta");
                            String regex = jo.getString("regex");
                            String resposta = jo.getString("resposta");
                            String variableDesc = jo.getString("descricaoVariavel");

                            if(!data.get(idType).get(idGroup).containsKey(idVariable + 1000000)) {
                                data.get(idType).get(idGroup).put(idVariable + 1000000,
                                        new VariaveisAF(2, idVariable, descricao)); // header row for this variable
                                data.get(idType).get(idGroup).get(idVariable + 1000000).setOrder(ordem);
                                ordem++;
                            }

                            data.get(idType).get(idGroup).put(idVariableTest,
                                    new VariaveisAF(idVariable, descricao, type, regex,
                                            units, idGroup, required, idType, idVariableTest,
                                            variableDesc));

                            data.get(idType).get(idGroup).get(idVariableTest).setType(3); // 3 = Força
                            data.get(idType).get(idGroup).get(idVariableTest).setOrder(ordem);

                            if(required == 1 && !inputType.equals("STRING") && resposta.equals("0"))
                                data.get(idType).get(idGroup).get(idVariableTest).setValid(3); // Resposta obrigatoria
                            else if(required == 1 && inputType.equals("STRING") && resposta.equals("-"))
                                data.get(idType).get(idGroup).get(idVariableTest).setValid(3); // Resposta obrigatoria
                            else {
                                if (!resposta.matches(regex) && !resposta.equals("0") && !resposta.equals("-"))
                                    data.get(idType).get(idGroup).get(idVariableTest).setValid(2); // Resposta inválida
                                else
                                    data.get(idType).get(idGroup).get(idVariableTest).setValid(1); // Resposta válida
                            }

                            data.get(idType).get(idGroup).get(idVariableTest).setInputType(inputType);
                            data.get(idType).get(idGroup).get(idVariableTest).setAnswer(resposta);
                            ordem++;
                        }

                        JSONArray a6 = new JSONArray();

                        if(jso.has("getStretchExams"))
                            a6 = jso.getJSONArray("getStretchExams");

                        ordem = 0;

                        for(int j = 0; j < a6.length(); j++) {
                            JSONObject jo = a6.getJSONObject(j);
                            Integer idVariable = jo.getInt("idVariaveisAvaliacaoFisica");
                            Integer idGroup = jo.getInt("fk_idGrupoAvaliacaoFisica");
                            Integer required = jo.getInt("required");
                            Integer idType = jo.getInt("fk_idTiposAvaliacaoFisica");
                            Integer type = jo.getInt("fk_idTipoPergunta");
                            Integer idResposta = jo.getInt("idRespostasTestesFlexibilidade");
                            Integer idVariableTest = jo.getInt("idVariaveisTestesFlexibilidade");
                            String descricao = jo.getString("descricao");
                            String units = jo.getString("abreviaturaUnidade");
                            String inputType = jo.getString("tipoResposta");
                            String regex = jo.getString("regex");
                            String resposta = jo.getString("resposta");
                            String variableDesc = jo.getString("descricaoVariavel");

                            if(!data.get(idType).get(idGroup).containsKey(idVariable + 1000000)) {
                                data.get(idType).get(idGroup).put(idVariable + 1000000,
                                        new VariaveisAF(2, idVariable, descricao)); // header row for this variable
                                data.get(idType).get(idGroup).get(idVariable + 1000000).setOrder(ordem);
                                ordem++;
                            }

                            data.get(idType).get(idGroup).put(idVariableTest,
                                    new VariaveisAF(idVariable, descricao, type, regex,
                                            units, idGroup, required, idType, idVariableTest,
                                            variableDesc));

                            data.get(idType).get(idGroup).get(idVariableTest).setType(4); // 4 = Flex
                            data.get(idType).get(idGroup).get(idVariableTest).setOrder(ordem);

                            if(required == 1 && !inputType.equals("STRING") && resposta.equals("0"))
                                data.get(idType).get(idGroup).get(idVariableTest).setValid(3); // Resposta obrigatoria
                            else if(required == 1 && inputType.equals("STRING") && resposta.equals("-"))
                                data.get(idType).get(idGroup).get(idVariableTest).setValid(3); // Resposta obrigatoria
                            else {
                                if (!resposta.matches(regex) && !resposta.equals("0") && !resposta.equals("-"))
                                    data.get(idType).get(idGroup).get(idVariableTest).setValid(2); // Resposta inválida
                                else
                                    data.get(idType).get(idGroup).get(idVariableTest).setValid(1); // Resposta válida
                            }

                            data.get(idType).get(idGroup).get(idVariableTest).setInputType(inputType);
                            data.get(idType).get(idGroup).get(idVariableTest).setAnswer(resposta);
                            ordem++;
                        }

                        // Same call order as the update path: type, group, adapters, then display.
                        configEvalTypesButton();
                        configGroupButton();

                        updateAdapters();
                        loadType();

                        buttonGuardar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                configGuardar();
                            }
                        });

                        progressDialog.dismiss();
                    } else {
                        showGetEvalErrorMessageAlertDialog(getString(R.string.warning), jso.getString("errorMessage"));
                        progressDialog.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showGetEvalErrorMessageAlertDialog(getString(R.string.warning), getString(R.string.sql_exception_error_message));
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                showGetEvalErrorMessageAlertDialog(getString(R.string.warning), getString(R.string.server_comunication_error_message));
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Shows or hides the two date rows and gives their weight to the list area. The base weight is
     * 8, and each hidden row adds 1. Example: evaluation date hidden and next date shown gives 9,
     * both hidden gives 10, both shown stays 8. If a key is missing, that row keeps its visibility
     * and adds nothing.
     */
    public void checkDatesPermissions(JSONObject jso) {
        int linearWeigth = 8;

        try {
            // Any value other than 1 hides the evaluation-date row.
            if(jso.getInt("currentDatePermission") != 1) {
                //se não for 1 esconder
                linearLayoutEvalDate.setVisibility(View.GONE);
                linearWeigth = 9;
            } else {
                linearLayoutEvalDate.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Only the value 1 shows the next-date row. Any other value hides it and adds 1 to the
            // weight.
            if(jso.getInt("nextDatePermission") == 1) {
                //se for 1 apresentar
                linearLayoutProxDate.setVisibility(View.VISIBLE);
            } else {
                linearLayoutProxDate.setVisibility(View.GONE);
                linearWeigth++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linearLayoutContent.getLayoutParams();
        params.weight = linearWeigth;
        linearLayoutContent.setLayoutParams(params);
    }

    /**
     * Builds one adapter per type and group from a sorted copy of that group's rows. The adapter
     * receives the copied list, not the map. Groups with no rows keep the null set during parsing.
     */
    public void updateAdapters() {
        for(Integer type : adapters.keySet()) {
            for(Integer group : adapters.get(type).keySet()) {
                List<VariaveisAF> list = new ArrayList<>(data.get(type).get(group).values());
                Collections.sort(list);

                if(list.size() > 0) {
                    CustomListViewEditPhyEvalAdapter adapter = new CustomListViewEditPhyEvalAdapter(
                            VirtualGymEditPhyEvalActivity.this, list);
                    adapters.get(type).put(group, adapter);
                }
            }
        }

        // Calling this again resets the current group to the first group of the current type.
        configGroupButton();
    }

    /**
     * Shows the current group's list. It needs currentTypeID to be a key of adapters, otherwise
     * the outer lookup returns null. A null adapter for an empty group clears the list.
     */
    public void loadType() {
        buttonSelectType.setText(currentGroupDesc);
        textViewEvaluationNumber.setText(currentTypeDesc);
        listViewContent.setAdapter(adapters.get(currentTypeID).get(currentGroupID));
    }

    /* Evaluation */

    public void configGuardar() {
        if(!checkboxProxDate.isChecked()) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            Calendar c = new GregorianCalendar();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            Date dateCompare = c.getTime();
            Date date = null;

            try {
                // Parses the text shown on screen, not nextDate. The placeholder text fails to
                // parse, which leaves date null and skips this check. configGuardar(1) then stops
                // on the empty nextDate instead.
                date = sdf.parse(textViewProxDateExiste.getText().toString());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (date != null && date.before(dateCompare)) {
                showAlertDialogMessage(getString(R.string.warning), getString(R.string.VirtualGymEditPhyEvalActivity_9) + "\n" + getString(R.string.VirtualGymEditPhyEvalActivity_10));
                return;
            }
        }

        // Only the confirmation text differs between update and create. Its yes button calls
        // configGuardar(1) and its no button calls configGuardar(0).
        if(edit && !newFromOld)
            showAlertDialogMessageConfirmAction(getString(R.string.warning), getString(R.string.VirtualGymEditPhyEvalActivity_11));
        else
            showAlertDialogMessageConfirmAction(getString(R.string.warning), getString(R.string.VirtualGymEditPhyEvalActivity_12));
    }

    /**
     * Choice 0 is the "no" answer and does nothing. Any other value builds the request from the
     * current fields and checks every row of the current type. It posts only if nothing is invalid
     * or missing. The token replay also calls it with 1, which skips the past-date check and the
     * confirmation.
     */
    public void configGuardar(Integer choice) {

        if(choice == 0)
            return;

        String nextDateText = "";

        // A next-date row in use with nothing picked stops the save. A row not in use sends the
        // all-zero timestamp string, the same value onCreate reads as "no next date".
        if(nextDateExists) {
            if(nextDate.equals("")) {
                showAlertDialogMessage(getString(R.string.VirtualGymEditPhyEvalActivity_13), getString(R.string.VirtualGymEditPhyEvalActivity_14));
                return;
            } else {
                nextDateText = nextDate;
            }
        } else
            nextDateText = "0000-00-00 00:00:00";

        String dataAvaliacaoText = "";

        // An evaluation date is required only while its row is in use. When it is not, dataRegisto
        // is left out of the request.
        if(evalDateExists) {
            if(evalDate.equals("")) {
                showAlertDialogMessage(getString(R.string.VirtualGymEditPhyEvalActivity_13), getString(R.string.VirtualGymEditPhyEvalActivity_15));
                return;
            } else {
                dataAvaliacaoText = evalDate;
            }
        }

        JSONObject jso = new JSONObject();

        try {
            // The evaluation id is sent only for a true update. A copy from an older evaluation is
            // sent without it, to the create endpoint.
            if(edit && !newFromOld)
                jso.put("idAvaliacaoFisica", idAvaliacaoFisica);

            // The four empty arrays are stored first. The loop below fetches them back with
            // getJSONArray and appends to those same array objects.
            JSONArray aAnswers = new JSONArray();
            jso.put("answers", aAnswers);

            JSONArray aAnswersCardio = new JSONArray();
            jso.put("cardioAnswers", aAnswersCardio);

            JSONArray aAnswersWeight = new JSONArray();
            jso.put("weightAnswers", aAnswersWeight);

            JSONArray aAnswersFlex = new JSONArray();
            jso.put("stretchAnswers", aAnswersFlex);

            // The saved type is whichever type is currently selected, which the type picker may
            // have changed from the stored one.
            jso.put("fk_idTiposAvaliacaoFisica", currentTypeID);
            jso.put("fk_numFuncionario", fk_numFuncionario);
            jso.put("fk_numSocio", numSocio);
            jso.put("notas", notes);
            jso.put("observacoes", obj);
            jso.put("próximaAvaliacao", nextDateText);
            jso.put("recomendacoes", ati);
            jso.put("isMobile", 1);

            if(!dataAvaliacaoText.equals("")) {
                jso.put("dataRegisto", dataAvaliacaoText);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Preparar dados

        Boolean allValid = true, isEmptyMissing = false, isInvalid = false;

        // Aviso resp. vazias

        StringBuilder sb = new StringBuilder(
                "------------------------------------------\n" + getString(R.string.VirtualGymEditPhyEvalActivity_16) +
                        "\n------------------------------------------");
        ArrayList<String> groupsEmpty = new ArrayList<>();

        // Aviso resp. invalidas

        StringBuilder sb2 = new StringBuilder(
                "------------------------------------------\n" + getString(R.string.VirtualGymEditPhyEvalActivity_17) +
                        "\n------------------------------------------");
        ArrayList<String> groupsError = new ArrayList<>();

        // Only the current type is scanned, so answers entered under another type are neither
        // validated nor sent.
        Integer idType = currentTypeID;
        // Counts groups in the order of groupID, so that groupDesc, filled in the same order,
        // gives the matching group name.
        int index = 0;

        for(Integer idGroup : groupID.get(idType)) {
            // Rows are visited in HashMap key order, not display order, so the report lists a
            // group's problems in that order.
            for(Integer idVariable : data.get(idType).get(idGroup).keySet()) {
                VariaveisAF v = data.get(idType).get(idGroup).get(idVariable);

                // Rows without a question type are ignored completely, whatever their validity
                // code.
                if(v.idTipoPergunta != null) {
                    if(v.getValid() == 1) {
                        // A valid but empty answer adds nothing to the request, so a blank
                        // optional field is not sent.
                        if(v.type == 1 && !v.getAnswer().equals("")) {
                            try {
                                JSONArray aAnswers = jso.getJSONArray("answers");

                                JSONObject jsoAnswer = new JSONObject();

                                if(edit && !newFromOld) {
                                    jsoAnswer.put("fk_idAvaliacaoFisica", idAvaliacaoFisica);

                                    // A positive answer id means the stored row already exists,
                                    // and it is sent only for true updates. In create mode the
                                    // field is never set, so this branch does not add it.
                                    if(v.idRespostasAvaliacaoFisica > 0) {
                                        jsoAnswer.put("idRespostasAvaliacaoFisica", v.idRespostasAvaliacaoFisica);
                                    }
                                }

                                jsoAnswer.put("fk_idVariaveisAvaliacaoFisica", idVariable);
                                jsoAnswer.put("resposta", v.getAnswer());

                                aAnswers.put(jsoAnswer);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        if(v.type == 2 && !v.getAnswer().equals("")) {
                            try {
                                JSONArray aAnswers = jso.getJSONArray("cardioAnswers");

                                JSONObject jsoAnswer = new JSONObject();

                                if(edit && !newFromOld) {
                                    jsoAnswer.put("fk_idAvaliacaoFisica", idAvaliacaoFisica);

                                    if(v.idRespostasAvaliacaoFisica > 0) {
                                        // Reads back the cardio answer id that the update fetch
                                        // stored in the general answer id field.
                                        jsoAnswer.put("idRespostasTestesCardio", v.idRespostasAvaliacaoFisica);
                                    }
                                }

                                jsoAnswer.put("fk_idVariaveisTestesCardio", idVariable);
                                jsoAnswer.put("resposta", v.getAnswer());

                                aAnswers.put(jsoAnswer);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        if(v.type == 3 && !v.getAnswer().equals("")) {
                            try {
                                JSONArray aAnswers = jso.getJSONArray("weightAnswers");

                                JSONObject jsoAnswer = new JSONObject();

                                if(edit && !newFromOld) {
                                    jsoAnswer.put("fk_idAvaliacaoFisica", idAvaliacaoFisica);

                                    if(v.idRespostasAvaliacaoFisica > 0) {
                                        jsoAnswer.put("idRespostasTestesCarga", v.idRespostasAvaliacaoFisica);
                                    }
                                }

                                // The map key of a weight row is its test id, so that key is sent
                                // as the test variable id.
                                jsoAnswer.put("fk_idVariaveisTestesCarga", idVariable);
                                jsoAnswer.put("resposta", v.getAnswer());

                                aAnswers.put(jsoAnswer);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        if(v.type == 4 && !v.getAnswer().equals("")) {
                            try {
                                JSONArray aAnswers = jso.getJSONArray("stretchAnswers");

                                JSONObject jsoAnswer = new JSONObject();

                                if(edit && !newFromOld) {
                                    jsoAnswer.put("fk_idAvaliacaoFisica", idAvaliacaoFisica);

                                    if(v.idRespostasAvaliacaoFisica > 0) {
                                        jsoAnswer.put("idRespostasTestesFlexibilidade", v.idRespostasAvaliacaoFisica);
                                    }
                                }

                                jsoAnswer.put("fk_idVariaveisTestesFlexibilidade", idVariable);
                                jsoAnswer.put("resposta", v.getAnswer());

                                aAnswers.put(jsoAnswer);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    } else if(v.getValid() == 2) {
                        // Invalid rows (code 2) are listed under their group name. The heading is
                        // written only for the first problem row seen in each group, and
                        // groupsError may hold repeats.
                        String groupName = groupDesc.get(currentTypeID).get(index);
                        // resp. invalida

                        isInvalid = true;

                        if(v.type == 1) {
                            if(groupsError.contains(groupName)) {
                                sb2.append("\n");
                                // General questions show only the question text. Test rows also
                                // add their variable description in parentheses, so tests of the
                                // same variable can be told apart.
                                sb2.append("\n\t\t - " + v.descricao);
                            } else {
                                sb2.append("\n\n" + groupName + "\n");
                                sb2.append("\n\t\t - " + v.descricao);
                            }
                        } else {
                            if(groupsError.contains(groupName)) {
                                sb2.append("\n\t\t - " + v.descricao + " (" + v.descricaoVariavel + ")\n");
                            } else {
                                sb2.append("\n\n" + groupName + "\n");
                                sb2.append("\n\t\t - " + v.descricao + " (" + v.descricaoVariavel + ")\n");
                            }
                        }

                        groupsError.add(groupName);
                        allValid = false;
                    } else if(v.getValid() == 3) {
                        // Missing required answers (code 3) are listed the same way in the
                        // separate report, which tracks its headings in groupsEmpty.
                        String groupName = groupDesc.get(currentTypeID).get(index);
                        // resp. vazia

                        isEmptyMissing = true;

                        if(v.type == 1) {
                            if(groupsEmpty.contains(groupName)) {
                                sb.append("\n");
                                sb.append("\n\t\t - " + v.descricao);
                            } else {
                                sb.append("\n\n" + groupName + "\n");
                                sb.append("\n\t\t - " + v.descricao);
                            }
                        } else {
                            if(groupsEmpty.contains(groupName)) {
                                sb.append("\n\t\t - " + v.descricao + " (" + v.descricaoVariavel + ")\n");
                            } else {
                                sb.append("\n\n" + groupName + "\n");
                                sb.append("\n\t\t - " + v.descricao + " (" + v.descricaoVariavel + ")\n");
                            }
                        }

                        groupsEmpty.add(groupName);
                        allValid = false;
                    }
                }
            }

            index++;
        }

        // Invalid answers are reported first, then missing ones after a blank line. Example: one
        // invalid row in group A and two empty rows in group B give the invalid section for A
        // followed by the missing section for B. Nothing is posted.
        if(!allValid) {
            StringBuilder sbGeneral = new StringBuilder("");

            if(isInvalid) {
                sbGeneral.append(sb2.toString());

                if(isEmptyMissing)
                    sbGeneral.append("\n\n" + sb.toString());
            } else if(isEmptyMissing) {
                sbGeneral.append(sb.toString());
            }

            // The OK button of this dialog calls loadType, which sets the list's adapter again.
            showAlertDialogMessage("", sbGeneral.toString());
            return;
        }

        // The whole object is sent as the UTF-8 request body.
        StringEntity se = new StringEntity(jso.toString(), "UTF-8");

        String method;

        // A true update goes to the update method. A new evaluation or a copy goes to the create
        // method.
        if(edit && !newFromOld)
            method = "apiPhysicalEvaluation.php?method=updatePhysicalEvaluation";
        else
            method = "apiPhysicalEvaluation.php?method=createPhysicalEvaluation";

        progressDialog.setMessage(getString(R.string.VirtualGymEditPhyEvalActivity_18));
        progressDialog.show();

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, method, se, new AsyncHttpResponseHandler() {
            public void onSuccess(int arg0, Header[] arg1, byte[] arg3) {
                // Dismissed before parsing, so the progress dialog is gone in every result branch.
                if(progressDialog != null) {
                    progressDialog.dismiss();
                }

                String a = "";
                try {
                    a = new String(arg3, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(a);
                    if(jsonObject.has("status")) {
                        // Same expired-token handling as the fetches. Request 3 makes
                        // onTokenChange call configGuardar(1), which rebuilds the request from the
                        // form as it is at that moment.
                        if(jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299) {
                            /**
                             * Access token has expired
                             */
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymEditPhyEvalActivity.this);
                            requestToReload = 3;
                            ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(VirtualGymEditPhyEvalActivity.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // action is the verb placed into the numbered error messages: the update text for
                // a true update, the create text otherwise.
                String action = "";
                Integer success = 0;

                if(edit && !newFromOld)
                    action = getString(R.string.VirtualGymEditPhyEvalActivity_19);
                else
                    action = getString(R.string.VirtualGymEditPhyEvalActivity_20);

                try {
                    JSONObject jso = new JSONObject(a);

                    // The success flag is read as a string and parsed. A missing key or
                    // non-numeric text throws, and the broad catch below reports it as a
                    // communication failure.
                    if(edit && !newFromOld)
                        success = Integer.parseInt(jso.getString("successUpdatePhysicalEvaluation"));
                    else
                        success = Integer.parseInt(jso.getString("successCreatePhysicalEvaluation"));

                    // When the server sends its own title and message, they are shown as they are.
                    // The local messages are used only when message is absent.
                    if(jso.has("message")) {
                        if(success == 1) {
                            showEditEvalSuccessMessageAlertDialog(jso.getString("title"), jso.getString("message"));
                        } else {
                            showEditEvalErrorMessageAlertDialog(jso.getString("title"), jso.getString("message"));
                        }
                    } else {
                        if(success == 1) {
                            if(edit && !newFromOld) {
                                showEditEvalSuccessMessageAlertDialog(getString(R.string.VirtualGymEditPhyEvalActivity_21), getString(R.string.VirtualGymEditPhyEvalActivity_22));
                            } else {
                                showEditEvalSuccessMessageAlertDialog(getString(R.string.VirtualGymEditPhyEvalActivity_21), getString(R.string.VirtualGymEditPhyEvalActivity_23));
                            }
                        } else {
                            // Each listed code chooses its own local message, formatted with
                            // action. Any other code gets the generic no-communication message.
                            if(success == 0) {
                                showEditEvalErrorMessageAlertDialog(getString(R.string.VirtualGymEditPhyEvalActivity_24), String.format(getString(R.string.VirtualGymEditPhyEvalActivity_25), action));
                            } else if(success == 3) {
                                showEditEvalErrorMessageAlertDialog(getString(R.string.VirtualGymEditPhyEvalActivity_24), String.format(getString(R.string.VirtualGymEditPhyEvalActivity_26), action));
                            } else if(success == 5) {
                                showEditEvalErrorMessageAlertDialog(getString(R.string.VirtualGymEditPhyEvalActivity_24), String.format(getString(R.string.VirtualGymEditPhyEvalActivity_27), action));
                            } else if(success == 6) {
                                showEditEvalErrorMessageAlertDialog(getString(R.string.VirtualGymEditPhyEvalActivity_24), String.format(getString(R.string.VirtualGymEditPhyEvalActivity_28), action));
                            } else if (success == 8) {
                                showEditEvalErrorMessageAlertDialog(getString(R.string.VirtualGymEditPhyEvalActivity_24), String.format(getString(R.string.VirtualGymEditPhyEvalActivity_29), action));
                            } else {
                                showEditEvalErrorMessageAlertDialog(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showEditEvalErrorMessageAlertDialog(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                if(progressDialog != null) {
                    progressDialog.dismiss();
                }

                // A transport failure leaves the form open with its data, so the save can be tried
                // again.
                showEditEvalErrorMessageAlertDialog(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * By default the first type is selected. In edit mode the stored type id replaces it, and its
     * description is looked up in the parallel lists. The stored id must appear among the listed
     * types, otherwise later group lookups for it return null.
     */
    public void configEvalTypesButton() {
        currentTypeDesc = typeDesc.get(0);
        textViewEvaluationNumber.setText(currentTypeDesc);
        currentTypeID = typeID.get(0);

        if(edit) {
            currentTypeID = fk_idTiposAvaliacaoFisica;

            for(int i = 0; i < typeDesc.size(); i ++) {
                if(typeID.get(i).equals(currentTypeID)) {
                    currentTypeDesc = typeDesc.get(i);
                    textViewEvaluationNumber.setText(currentTypeDesc);
                }
            }
        }

        // Choosing a type in the picker changes the type that will be saved. It then resets the
        // group to that type's first group before showing the list.
        imageViewEditTypeEval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.app.AlertDialog.Builder ad = new android.app.AlertDialog.Builder(VirtualGymEditPhyEvalActivity.this);
                ad.setTitle(R.string.VirtualGymEditPhyEvalActivity_30)
                        .setItems(typeDesc.toArray(new CharSequence[typeDesc.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                currentTypeDesc = typeDesc.get(which);
                                textViewEvaluationNumber.setText(currentTypeDesc);
                                currentTypeID = typeID.get(which);

                            /* Carregar description, data e adapter dependendo do exame selecionado */

                                configGroupButton();
                                loadType();
                            }
                        });
                ad.create().show();
            }
        });
    }

    /**
     * Always resets to the first group of the current type, so the type must have at least one
     * group. The click listener reads currentTypeID when it runs, so it always lists the groups of
     * the type selected at that moment.
     */
    public void configGroupButton() {
        currentGroupDesc = groupDesc.get(currentTypeID).get(0);
        buttonSelectType.setText(currentGroupDesc);
        currentGroupID = groupID.get(currentTypeID).get(0);

        buttonSelectType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.app.AlertDialog.Builder ad = new android.app.AlertDialog.Builder(VirtualGymEditPhyEvalActivity.this);
                ad.setTitle(R.string.VirtualGymEditPhyEvalActivity_31)
                        .setItems(groupDesc.get(currentTypeID).toArray(new CharSequence[groupDesc.get(currentTypeID).size()]),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        currentGroupDesc = groupDesc.get(currentTypeID).get(which);
                                        buttonSelectType.setText(currentGroupDesc);
                                        currentGroupID = groupID.get(currentTypeID).get(which);
                                        loadType();
                                    }
                                }
                        );
                ad.create().show();
            }
        });
    }

    /**
     * Option 1 picks the next-evaluation date, from now minus one second onward. Option 2 picks
     * the evaluation date, up to now. The dialog opens on the date page and writes the chosen
     * value into the given text view.
     */
    public void showDateTimePicker(final TextView v, final int option) {
        final View dialogView = View.inflate(this, R.layout.date_time_picker, null);
        final android.app.AlertDialog b = new android.app.AlertDialog.Builder(this).create();

        final Button buttonDate = dialogView.findViewById(R.id.buttonDate);
        final Button buttonHour = dialogView.findViewById(R.id.buttonHour);
        final DatePicker date_picker = dialogView.findViewById(R.id.date_picker);

        if(option == 1)
            date_picker.setMinDate(System.currentTimeMillis() - 1000);
        else if(option == 2)
            date_picker.setMaxDate(System.currentTimeMillis());

        final TimePicker time_picker = dialogView.findViewById(R.id.time_picker);

        // If the view holds a date rather than the placeholder, the picker starts from it. The
        // text has the form DD-MM-YYYY HH:mm:ss, so split("-") gives day, month and year at
        // positions 0, 1 and 2, and split(":") gives hour and minute.
        if(!v.getText().toString().equals(getString(R.string.edit_phy_eval_3))) {
            String data = v.getText().toString().split(" ")[0];
            String hora = v.getText().toString().split(" ")[1];
            date_picker.init(Integer.parseInt(data.split("-")[2]), Integer.parseInt(data.split("-")[1]), Integer.parseInt(data.split("-")[0]), null);

            if(!v.getText().toString().equals(getString(R.string.edit_phy_eval_3))) {
                // DatePicker months count from 0, so 1 is subtracted. This second init replaces
                // the first one.
                date_picker.init(Integer.parseInt(data.split("-")[2]), Integer.parseInt(data.split("-")[1]) - 1, Integer.parseInt(data.split("-")[0]), null);
                // setHour and setMinute exist only from API 23. On older devices the time page
                // starts at the picker's default time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    time_picker.setHour(Integer.parseInt(hora.split(":")[0]));
                    time_picker.setMinute(Integer.parseInt(hora.split(":")[1]));
                }
            }
        }

        // The button for the page on screen is disabled. The two listeners below swap the pages
        // and the enabled states together.
        buttonDate.setEnabled(false);
        buttonHour.setEnabled(true);

        date_picker.setVisibility(View.VISIBLE);
        time_picker.setVisibility(View.GONE);
        time_picker.setIs24HourView(true);

        buttonDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonDate.setEnabled(false);
                buttonHour.setEnabled(true);

                date_picker.setVisibility(View.VISIBLE);
                time_picker.setVisibility(View.GONE);
            }
        });

        buttonHour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonDate.setEnabled(true);
                buttonHour.setEnabled(false);

                date_picker.setVisibility(View.GONE);
                time_picker.setVisibility(View.VISIBLE);
            }
        });

        dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePicker datePicker = dialogView.findViewById(R.id.date_picker);
                TimePicker timePicker = dialogView.findViewById(R.id.time_picker);
                // The calendar is built from the picker fields with seconds at zero, so the saved
                // times always end in :00.
                Calendar calendar = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                        timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sdf.setTimeZone(calendar.getTimeZone());

                // nextDate and evalDate take the yyyy-MM-dd form, the same form onCreate reads
                // from the extras. configGuardar(1) sends both strings as they are.
                if (option == 1) {
                    nextDate = sdf2.format(calendar.getTime());
                } else if(option == 2) {
                    evalDate = sdf2.format(calendar.getTime());
                }

                v.setText(sdf.format(calendar.getTime()));
                b.dismiss();
            }
        });

        b.setView(dialogView);
        if(!isFinishing())
            b.show();
    }

    /**
     * Edits one of the three text fields: 1 for objectives (obj), 2 for other recommendations
     * (ati), 3 for notes. The dialog cannot be cancelled, so only its two buttons close it. Only
     * the save button writes the text back.
     */
    public void showTextDialogNotes(final int option) {
        final Dialog dialogView = new Dialog(this);
        dialogView.setContentView(R.layout.text_dialog2);
        dialogView.setCancelable(false);
        ImageView img = dialogView.findViewById(R.id.image);
        img.setImageResource(R.drawable.edit_file_2);

        final EditText text = dialogView.findViewById(R.id.text);
        TextView title = dialogView.findViewById(R.id.title);
        Button cancelar = dialogView.findViewById(R.id.buttonCancelarNotes);
        Button guardar = dialogView.findViewById(R.id.buttonGuardarNotes);

        // 1 = objectivos, 2 = recomendações, 3 = notas
        if(option == 1) {
            title.setText(R.string.VirtualGymEditPhyEvalActivity_32);
            text.setText(obj);
        } else if(option == 2) {
            title.setText(R.string.VirtualGymEditPhyEvalActivity_33);
            text.setText(ati);
        } else if(option == 3) {
            title.setText(R.string.VirtualGymEditPhyEvalActivity_34);
            text.setText(notes);
        }

        // Sets the text colour of the edit field to white.
        text.setTextColor(Color.parseColor("#ffffff"));

        text.setMovementMethod(new ScrollingMovementMethod());

        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogView.dismiss();
            }
        });

        guardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(option == 1) {
                    obj = text.getText().toString();
                } else if(option == 2) {
                    ati = text.getText().toString();
                } else if(option == 3) {
                    notes = text.getText().toString();
                }

                dialogView.dismiss();
            }
        });

        dialogView.show();
    }

    /**
     * General message dialog. Its OK button calls loadType, which sets the current group's adapter
     * on the list again.
     */
    private void showAlertDialogMessage(final String title, final String message) {
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(VirtualGymEditPhyEvalActivity.this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);

        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadType();
            }
        });

        android.app.AlertDialog alertDialog = alertDialogBuilder.create();
        if(!isFinishing())
            alertDialog.show();
    }

    /**
     * Shown when loading fails. It cannot be cancelled, and its OK button closes the screen, so an
     * incomplete form is never left open for editing.
     */
    public void showGetEvalErrorMessageAlertDialog(String title, String message) {
        final android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(false);

        dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });

        android.app.AlertDialog dlg = dialog.create();
        if (!isFinishing())
            dlg.show();
    }

    /**
     * Save errors leave the form as it is, so the user can correct it and save again.
     */
    private void showEditEvalErrorMessageAlertDialog(String title, String message) {
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(VirtualGymEditPhyEvalActivity.this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);

        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        android.app.AlertDialog alertDialog = alertDialogBuilder.create();
        if(!isFinishing())
            alertDialog.show();
    }

    /**
     * A successful save closes the screen when OK is pressed.
     */
    private void showEditEvalSuccessMessageAlertDialog(String title, String message) {
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(VirtualGymEditPhyEvalActivity.this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);

        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        android.app.AlertDialog alertDialog = alertDialogBuilder.create();
        if(!isFinishing())
            alertDialog.show();
    }

    /**
     * Cannot be cancelled, so one of the two buttons must be chosen. Yes saves with
     * configGuardar(1). No calls configGuardar(0), which returns at once.
     */
    private void showAlertDialogMessageConfirmAction(String title, String message) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymEditPhyEvalActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                configGuardar(1);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                configGuardar(0);
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        android.app.AlertDialog alertDialog = builder.create();
        if(!isFinishing())
            alertDialog.show();
    }

    @Override
    public void onTokenChange(Integer success) {
        // On success, the request recorded before the token refresh is run again once.
        // requestToReload is then cleared, so a later token change replays nothing.
        if (success == AccessTokenUtilities.TOKEN_GERADO) {
            if (requestToReload != null) {
                if (requestToReload == 1) {
                    getPhysicalEvaluationToUpdate();
                }

                if (requestToReload == 2) {
                    getPhysicalEvaluationToCreate();
                }

                if (requestToReload == 3) {
                    configGuardar(1);
                }
            }
            requestToReload = null;
        } else {
            // When the refresh fails, the shared plan instance is removed, the login screen is
            // opened with CLEAR_TOP so the activities above it are cleared, and this screen
            // closes.
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

            Intent intent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }
}
