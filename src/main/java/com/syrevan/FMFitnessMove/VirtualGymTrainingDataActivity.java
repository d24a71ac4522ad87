/*
 * Shows a client's training data and lets them edit which weekdays they train. On creation the
 * screen fills its text fields from a shared preferences store and rates the stored body-fat
 * percentage against age and sex bands. It also builds a three-column grid of day checkboxes whose
 * first entry toggles all seven weekdays at once. It then loads the client's saved days from the
 * server, keyed by the member number passed in the launching intent, and enables the save button
 * only once that load succeeds. Saving posts the seven day flags as JSON and shows the server's
 * reply, while the grid adapter keeps the weekly count label in step with every tap.
 */
package com.syrevan.FMFitnessMove;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.library.Constants;
import com.syrevan.FMFitnessMove.library.ConstantsNew;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymTrainingDataActivity extends CustomAppCompatActivity {

    private TextView programaTreino,metodoTreino,modoAplicacao,tipoTrabalhoMuscular,intensidade,observacoesTreino,MG_atual,MG_ideal,professor,frequenciaTreino;
    private ImageView iconMG;
    /**
     * Opened in importarAssets, so onCreate must call that method before reading any stored value.
     */
    SharedPreferences prefs;
    private LinearLayout linearLayoutMetodoTreino;
    private LinearLayout linearLayoutModo;
    private LinearLayout linearLayoutTrabalho;
    private LinearLayout linearLayoutIntens;
    /**
     * Shared by the load and save requests: each request replaces the reference, and its response
     * handler dismisses whichever dialog the field then holds.
     */
    ProgressDialog progressDialog;
    /**
     * Member number read from the launching intent's extras; it stays 0 when no extras were
     * supplied, and is sent with both the load and the save request.
     */
    private int numSocio;

    private GridView gridViewDaysOfTraining;
    /**
     * Index 0 is the select-all entry and indexes 1 to 7 are the weekdays, matched in order to the
     * server fields seg, ter, qua, qui, sex, sab and dom; the load, save and adapter code index it
     * directly, so the list needs at least eight entries.
     */
    private ArrayList<Day> days;
    /**
     * Holds the same list object as days, so changes made here and in the adapter are seen by
     * both.
     */
    private CustomGridAdapter customGridAdapter;
    private Button buttonSaveTrainDays;

    /*Classe das checkboxes*/
    private class Day{
        String nome;
        /**
         * Boxed, so checks such as if(day.selected) unbox it; every Day built here is given a
         * non-null value.
         */
        Boolean selected;
        private Day(String nome, Boolean selected){
            this.nome = nome;
            this.selected = selected;
        }
    }
    /*View Holder*/
    private class ViewHolder {
        /**
         * Looked up once per inflated cell and kept as the cell's tag, so recycled cells skip
         * findViewById.
         */
        TextView textView;
        CheckBox checkbox;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.training_data);
        LayoutUtilities.correctRotation(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            numSocio = extras.getInt("numSocio");
        }
        // Must run before the lines below, because it binds every view and assigns prefs; it also
        // starts the network load of the training days.
        importarAssets();
        //Importar valores e colocar os campos
        programaTreino.setText(prefs.getString("programaTreino", ""));
        metodoTreino.setText(prefs.getString("metodoTreino", ""));
        modoAplicacao.setText(prefs.getString("modoAplicacao", ""));
        tipoTrabalhoMuscular.setText(prefs.getString("tipoTrabalhoMuscular", ""));
        intensidade.setText(prefs.getString("intensidade", ""));
        // Shows the stored value with a percent suffix; atribuirMassaGordaIdeal replaces it with
        // --- when that value is --- or null.
        MG_atual.setText(prefs.getString("massa_gorda","")+" %   ");
        // Html.fromHtml takes a mode flag from API 24 on; older versions only offer the
        // single-argument form.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            observacoesTreino.setText(Html.fromHtml(prefs.getString("observacoesTreino", ""), Html.FROM_HTML_MODE_COMPACT));
        }
        else{
            observacoesTreino.setText(Html.fromHtml(prefs.getString("observacoesTreino", "")));
        }
        professor.setText(prefs.getString("professor", ""));
        // Age is parsed here, so an empty or non-numeric idade throws before the call, as does an
        // empty massa_gorda inside it; the exception is swallowed and the ideal range and icon
        // stay unset.
        try {
            atribuirMassaGordaIdeal(prefs.getString("massa_gorda",""),Integer.parseInt(prefs.getString("idade","")),prefs.getString("sexo",""));
        }catch (Exception e){}
        // The up arrow is handled in onOptionsItemSelected, which closes the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }
    /**
     * Binds views, opens prefs, wires the save button, builds and sizes the day grid, and finally
     * requests the saved days, so the grid and adapter exist before any response can update them.
     */
    public void importarAssets(){
        prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        programaTreino = (TextView)findViewById(R.id.programaTreinoTextView);
        metodoTreino = (TextView)findViewById(R.id.metodoTreinoTextView);
        modoAplicacao = (TextView)findViewById(R.id.modoAplicacaoTextView);
        tipoTrabalhoMuscular = (TextView)findViewById(R.id.tipoTrabalhoMuscularTextView);
        intensidade = (TextView)findViewById(R.id.intensidadeTextView);
        MG_atual = (TextView)findViewById(R.id.MG_atualTextView);
        MG_ideal = (TextView)findViewById(R.id.MG_idealTextView);
        iconMG = (ImageView)findViewById(R.id.iconMG_ImageView);
        frequenciaTreino = (TextView)findViewById(R.id.frequenciaTextView);
        observacoesTreino = (TextView)findViewById(R.id.observacoesTextView);
        professor = (TextView)findViewById(R.id.professorTextView);
        linearLayoutMetodoTreino=(LinearLayout)findViewById(R.id.linearLayoutMetodoTreino);
        linearLayoutModo = (LinearLayout)findViewById(R.id.linearLayoutModo);
        linearLayoutTrabalho = (LinearLayout)findViewById(R.id.linearLayoutTrabalho);
        linearLayoutIntens = (LinearLayout)findViewById(R.id.linearLayoutIntens);
        buttonSaveTrainDays=(Button)findViewById(R.id.buttonSaveTrainDays);

        // Saving reads the current selected flags of days, so it sends whatever the grid shows at
        // tap time.
        buttonSaveTrainDays.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                saveTrainDays();
            }
        });

        // setCompoundDrawables uses the drawable's bounds as given, so they are set first to a 20
        // dp square converted to pixels.
        Drawable img = getResources().getDrawable( R.drawable.update_list );
        img.setBounds( 0, 0, dp2px(20),dp2px(20));
        buttonSaveTrainDays.setCompoundDrawables( img, null,null,null );
        buttonSaveTrainDays.setCompoundDrawablePadding(dp2px(3));

        gridViewDaysOfTraining = (GridView)findViewById(R.id.gridViewDaysOfTraining);
        // frequenciaTreino was bound above, so the label can show 0 until the server answers.
        setFrequenciaTreino(0);
        gridViewDaysOfTraining.setNumColumns(3);
        days = new ArrayList<>();
        // Every entry starts unselected; the server response fills indexes 1 to 7.
        for(String DAY : ConstantsNew.WEEK_DAYS) {
            days.add(new Day(DAY,false));
        }

        // Rows are the ceiling of entries over three columns: with 8 entries, 8 / 3 = 2 with
        // remainder 2, so numLinhas becomes 3.
        int numColunas = 3;
        int numDias = days.size();
        int numLinhas = numDias/numColunas;
        if(numDias%numColunas > 0) numLinhas+=1;


        customGridAdapter = new CustomGridAdapter(getApplicationContext(),days);
        gridViewDaysOfTraining.setAdapter(customGridAdapter);


        // The grid's height is fixed explicitly: the height measured with no constraints is
        // multiplied by the row count and 10 pixels are added.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gridViewDaysOfTraining.getLayoutParams();
        gridViewDaysOfTraining.measure(0, 0);
        int gridHeight = gridViewDaysOfTraining.getMeasuredHeight();
        params.height = numLinhas*gridHeight+10;
        gridViewDaysOfTraining.setLayoutParams(params);

        // Called last, because its response handler writes into days and customGridAdapter, which
        // are created above.
        getAllTrainningDays();
    }

    /**
     * Fetches the client's saved training days with a GET carrying numSocio, shows a progress
     * dialog meanwhile, and on success updates the flags, the select-all entry, the weekly count
     * and the grid.
     */
    public void getAllTrainningDays(){

        progressDialog = ProgressDialog.show(this, getString(R.string.VirtualGymTrainingDataActivity_1),
                getString(R.string.VirtualGymTrainingDataActivity_2));
        // Stays disabled until a successful response fills the grid, so the save can't send the
        // all-false starting state.
        buttonSaveTrainDays.setEnabled(false);

        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);

        // Falls back to the literal string accessToken when no token is stored.
        RestClient.currentToken = getApplicationContext().getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken","accessToken");

        RestClient.get("api.php?method=getAllTrainningDaysOfClient", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // Skips the dismiss when the dialog is gone or the activity is closing.
                if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
                    progressDialog.dismiss();
                }
                String decodedResponse = "";
                try {
                    // UTF-8 is a charset every Java platform supports, so this catch does not run
                    // in practice; an empty string would in any case fail JSON parsing below.
                    decodedResponse = new String(responseBody,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                /*Converter para JSON*/
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(decodedResponse);

                    // A success value other than 1 shows the server's message and leaves every day
                    // unselected and saving disabled.
                    Integer success = jsonObject.getInt("successGetAllTrainningDaysOfClient");
                    String message = jsonObject.getString("message");
                    /*Verificar se ocorreu erro*/
                    if (success ==1) {
                        // A day counts as selected only when its field is exactly the string 1;
                        // any other value, such as 0, clears it.
                        JSONObject alldays = jsonObject.getJSONObject("getAllTrainningDaysOfClient");
                        days.get(1).selected = alldays.getString("seg").equals("1");
                        days.get(2).selected = alldays.getString("ter").equals("1");
                        days.get(3).selected = alldays.getString("qua").equals("1");
                        days.get(4).selected = alldays.getString("qui").equals("1");
                        days.get(5).selected = alldays.getString("sex").equals("1");
                        days.get(6).selected = alldays.getString("sab").equals("1");
                        days.get(7).selected = alldays.getString("dom").equals("1");

                        // Index 0 is the select-all entry, so it is skipped; only weekdays are
                        // counted.
                        int numDaysSelected = 0;
                        int j = 0;
                        for(Day day : days){
                            if(j!=0){
                                if(day.selected) numDaysSelected++;
                            }
                            j++;
                        }

                        setFrequenciaTreino(numDaysSelected);
                        // Marks select-all when all seven weekdays came back set, matching what
                        // the adapter does after taps.
                        if(numDaysSelected==7){
                            days.get(0).selected = true;
                        }

                        // Enabled only on this path, so a non-1 success value or a JSON error
                        // below leaves saving disabled.
                        buttonSaveTrainDays.setEnabled(true);
                        customGridAdapter.notifyDataSetChanged();
                    } else {
                        showAlertDialogMessage("",message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Missing keys or non-JSON bodies land here, after the dialog has already been
                    // dismissed above.
                    showAlertDialogMessage("",getString(R.string.VirtualGymTrainingDataActivity_3));
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Network or HTTP errors show a message and close the progress dialog; the save
                // button stays disabled.
                showAlertDialogMessage("",getString(R.string.VirtualGymTrainingDataActivity_4));
                LayoutUtilities.dismissDialog(VirtualGymTrainingDataActivity.this, progressDialog);
            }
        });

    }

    /**
     * Sends the seven weekday flags as 1 or 0 plus numSocio in a JSON body, then shows the
     * server's title and message or a generic error.
     */
    public void saveTrainDays(){
        progressDialog = ProgressDialog.show(this, getString(R.string.VirtualGymTrainingDataActivity_1),
                getString(R.string.VirtualGymTrainingDataActivity_5));

        JSONObject jsonObject = new JSONObject();
        try {
            // Index 0, the select-all entry, is never sent; the server receives only the seven
            // weekday flags.
            jsonObject.put("seg", days.get(1).selected? 1:0);
            jsonObject.put("ter", days.get(2).selected? 1:0);
            jsonObject.put("qua", days.get(3).selected? 1:0);
            jsonObject.put("qui", days.get(4).selected? 1:0);
            jsonObject.put("sex", days.get(5).selected? 1:0);
            jsonObject.put("sab", days.get(6).selected? 1:0);
            jsonObject.put("dom", days.get(7).selected? 1:0);
            jsonObject.put("numSocio", numSocio);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON text is sent as the request body encoded as UTF-8.
        StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");

        // Same token lookup as the load request, with the same literal fallback.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken","accessToken");

        RestClient.postJson(this,Constants.BASE_URL,"api.php?method=updateTrainningDaysOfClient",entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] responseBody) {
                // Dismissed before parsing, so the dialog closes even if the body can't be read.
                progressDialog.dismiss();

                String decodedResponse = "";
                try {
                    decodedResponse = new String(responseBody,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                /*Converter para JSON*/
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(decodedResponse);
                    // Any failure below, including a non-numeric success field or a missing title
                    // or message, is caught by the broad catch and shows the generic message
                    // instead.
                    Integer success = Integer.parseInt(jsonObject.getString("successUpdateTrainningDaysOfClient"));
                    String title = jsonObject.getString("title");
                    String message = jsonObject.getString("message");
                    showAlertDialogMessage(title,message);
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage("",getString(R.string.VirtualGymTrainingDataActivity_3));
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] responseBody, Throwable throwable) {
                showAlertDialogMessage("",getString(R.string.VirtualGymTrainingDataActivity_3));
                progressDialog.dismiss();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is the up arrow enabled in onCreate, and it just finishes this activity.
        if (Integer.valueOf(item.getItemId()) == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /*Colocar as Checkboxes*/
    private class CustomGridAdapter extends BaseAdapter {

        /**
         * The adapter holds the activity's days list itself rather than a copy, so selections made
         * here are what saveTrainDays sends.
         */
        private LayoutInflater layoutinflater;
        private List<Day> listItem;
        private Context context;


        private CustomGridAdapter(Context aContext,  List<Day> listItem) {
            this.context = aContext;
            layoutinflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.listItem = listItem;
        }

        @Override
        public int getCount() {
            return listItem.size();
        }

        @Override
        public Day getItem(int position) {
            return listItem.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds or reuses a cell with the holder pattern, shows the day's name and flag, and
         * attaches a click handler that toggles the flag and keeps the select-all entry and weekly
         * count consistent.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder listViewHolder;

            final Day item = listItem.get(position);

            if (convertView == null) {
                listViewHolder = new ViewHolder();
                // Passing false leaves attaching to the GridView, which adds the returned view
                // itself.
                convertView    = layoutinflater.inflate(R.layout.grid_item_checkbox, parent, false);
                listViewHolder.textView = (TextView) convertView.findViewById(R.id.textView);
                listViewHolder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
                convertView.setTag(listViewHolder );
            } else {
                listViewHolder = (ViewHolder) convertView.getTag();
            }

            listViewHolder.textView.setText(item.nome);
            // Set on every bind because a recycled cell may still show another day's state.
            listViewHolder.checkbox.setChecked( item.selected);

            // The checkbox is hidden only for a tenth entry in the list, if there is one.
            if(position==9){
                listViewHolder.checkbox.setVisibility(View.GONE);
            }

            // Created per bind and captures this position and item, so a recycled cell always acts
            // on the day it currently shows.
            View.OnClickListener onClickListener = new View.OnClickListener(){
                public void onClick(View view){
                    item.selected = !item.selected;
                    listViewHolder.checkbox.setChecked( item.selected);

                    // Tapping select-all copies its new state to all seven weekdays.
                    if(position == 0){
                        selectAll(item.selected);
                    }else{
                        // Example: with weekdays 1 to 6 selected and select-all off, selecting day
                        // 7 makes checkIfAllSelected return true, select-all turns on and the
                        // count becomes 7.
                        if(item.selected && listItem.get(0).selected==false){
                            listItem.get(0).selected =checkIfAllSelected();
                            notifyDataSetChanged();
                        }else if(item.selected==false && listItem.get(0).selected==true){
                            listItem.get(0).selected =false;
                            notifyDataSetChanged();
                        }
                        // Recounted after every weekday tap, whether or not select-all changed.
                        countSelectedDays();
                    }
                }
            };

            // Both the label and the whole cell toggle the day.
            listViewHolder.textView.setOnClickListener(onClickListener);
            convertView.setOnClickListener(onClickListener);

            return convertView;
        }

        /**
         * Sets indexes 1 to 7 only and sets the weekly label directly to 7 or 0, without counting.
         */
        private void selectAll(boolean selected) {
            for(int i = 1; i<=7;i++)
            {
                listItem.get(i).selected =selected;
            }
            if(selected) {
                setFrequenciaTreino(7);
            }
            else{
                setFrequenciaTreino(0);
            }
            notifyDataSetChanged();
        }

        /**
         * Returns true only when all of indexes 1 to 7 are selected; index 0 is never visited.
         */
        private Boolean checkIfAllSelected() {
            boolean allChecked = true;
            int i = 1;
            while(i<=7)
            {
                if(listItem.get(i).selected==false && i!=0)
                {
                    allChecked = false;
                }
                i=i+1;
            }
            return allChecked;
        }
        /**
         * Counts every selected entry except index 0 and shows the total as the weekly frequency.
         */
        private void countSelectedDays() {
            int count = 0;
            int i = 0;
            for(Day day : listItem)
            {
                if(day.selected && i!=0){
                    count++;
                }
                i++;
            }
            setFrequenciaTreino(count);
        }
    }

    /**
     * Converts dp to pixels by the screen density, rounded to nearest: at density 1.5, 3 dp gives
     * 4.5 + 0.5 = 5.0, so 5 px.
     */
    protected int dp2px(int dp) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int px = (int)(dp * dm.density + 0.5f);
        return px;
    }
    /**
     * Shows the count immediately followed by the label_per_week string, with no space added here.
     */
    public void setFrequenciaTreino(int numVezes){
        frequenciaTreino.setText(String.format("%s%s", String.valueOf(numVezes),
                getApplicationContext().getString(R.string.label_per_week)));
    }
    /**
     * Picks an ideal body-fat range and a colour icon from the current percentage, age and sex;
     * ages are split at under 26, 36, 46 and 56, and any gender other than M, in any case, uses
     * the second set of bands.
     */
    public void atribuirMassaGordaIdeal(String massaAtual,int age,String gender){
        // The text --- or null, in any case, means no measurement, so the else branch shows ---
        // instead of a rating.
        if(!massaAtual.equalsIgnoreCase("---") && massaAtual!=null &&!massaAtual.equalsIgnoreCase("null")){
            // An empty or non-numeric string throws NumberFormatException here, which onCreate's
            // catch swallows.
            float massaGordaAtual = Float.parseFloat(massaAtual);
            /*sexMasculino (gender equals "M")*/
            if(gender.equalsIgnoreCase("M")){
                /*up to 25 years*/
                if(age < 26){
                    // Each band's upper limits are inclusive and checked in order blue, green,
                    // yellow, orange, anything above is red.
                    MG_ideal.setText("14 - 16%");
                    if(massaGordaAtual <=10){
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                    }else if(massaGordaAtual <= 16){
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                    }else if(massaGordaAtual <= 20){
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                    }else if(massaGordaAtual <= 24){
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                    }else{
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                    }
                }else if(age < 36){
                    // Example: a male of 30 with 21% falls in this band; 21 is above 20 and at
                    // most 22, so the ideal text is 19 - 20% and the icon is yellow.
                    MG_ideal.setText("19 - 20%");
                    if(massaGordaAtual <=15){
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                    }else if(massaGordaAtual <= 20){
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                    }else if(massaGordaAtual <= 22){
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                    }else if(massaGordaAtual <= 24){
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                    }else{
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                    }
                }
                /*from 36 to 45 years*/
                else if(age < 46){
                    MG_ideal.setText("22 - 23%");
                    if(massaGordaAtual <=18){
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                    }else if(massaGordaAtual <= 23){
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                    }else if(massaGordaAtual <= 25){
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                    }else if(massaGordaAtual <= 29){
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                    }else{
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                    }
                }
                /*from 46 to 55 years*/
                else if(age < 56){
                    MG_ideal.setText("24 - 25%");
                    if(massaGordaAtual <=20){
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                    }else if(massaGordaAtual <= 25){
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                    }else if(massaGordaAtual <= 27){
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                    }else if(massaGordaAtual <= 30){
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                    }else{
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                    }
                }
                /*over 55 years*/
                else{
                    MG_ideal.setText("24 - 25%");
                    if(massaGordaAtual <=21){
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                    }else if(massaGordaAtual <= 25){
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                    }else if(massaGordaAtual <= 27){
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                    }else if(massaGordaAtual <= 30){
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                    }else{
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                    }
                }
            }
            /*sexFeminino*/
            else{
                /*up to 25 years*/
                if(age < 26){
                    // Example: a female of 22 with 25% is within the green limit of 25, since each
                    // limit includes its boundary.
                    MG_ideal.setText("23 - 25%");
                    if(massaGordaAtual <=19){
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                    }else if(massaGordaAtual <= 25){
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                    }else if(massaGordaAtual <= 28){
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                    }else if(massaGordaAtual <= 31){
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                    }else{
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                    }
                }
                /*from 26 to 35 years*/
                else if(age < 36){
                    MG_ideal.setText("24 - 25%");
                    if(massaGordaAtual <=20){
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                    }else if(massaGordaAtual <= 25){
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                    }else if(massaGordaAtual <= 29){
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                    }else if(massaGordaAtual <= 33){
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                    }else{
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                    }
                }
                /*from 36 to 45 years*/
                else if(age < 46) {
                    MG_ideal.setText("27 - 29%");
                    if (massaGordaAtual <= 23) {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                    } else if (massaGordaAtual <= 29) {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                    } else if (massaGordaAtual <= 32) {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                    } else if (massaGordaAtual <= 36) {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                    } else {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                    }
                }
                /*from 46 to 55 years*/
                else if(age < 56){
                    MG_ideal.setText("29 - 31%");
                    if(massaGordaAtual <=25){
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                    }else if(massaGordaAtual <= 31){
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                    }else if(massaGordaAtual <= 34){
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                    }else if(massaGordaAtual <= 38){
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                    }else{
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                    }
                }
                /*over 55 years*/
                else{
                    MG_ideal.setText("30 - 32%");
                    if(massaGordaAtual <=26){
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                    }else if(massaGordaAtual <= 32){
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                    }else if(massaGordaAtual <= 35){
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                    }else if(massaGordaAtual <= 38){
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                    }else{
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                    }
                }
            }
        }else{
            // Only the current-value text is replaced; the ideal range and icon keep what the
            // layout set.
            MG_atual.setText("---");
        }
    }
    /**
     * Shows a one-button alert with the given title and message; the button only closes it, since
     * the handler is empty.
     */
    public void showAlertDialogMessage(String Title,String message){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(Title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alert = alertDialog.create();
        alert.show();
    }


}
