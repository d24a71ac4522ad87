/*
 * Displays a member's progress chart for one exercise by loading a server-rendered page into a
 * WebView. onCreateOptionsMenu picks the list of evolution types for the plan type, loads the
 * first one, and adds one menu item per type. Menu choices and the week, month and two-month
 * buttons all call getChartsData, which builds urlFinal and asks AccessTokenUtilities for a token.
 * The page is loaded only when onTokenChange reports state 1. Any other state clears the plan data
 * and returns to login.
 */
package com.syrevan.FMFitnessMove;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Spinner;
import android.content.Context;

import com.syrevan.FMFitnessMove.library.Constants;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.EvolucaosPlanoTreino;
import com.syrevan.FMFitnessMove.library.ListaPlanoTreino;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.FMFitnessMove.library.tokenObserver.Subject;
import com.syrevan.FMFitnessMove.library.tokenObserver.TokenObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VirtualGymChartsEvolutionActivity extends CustomAppCompatActivity implements TokenObserver {
    private WebView webView;
    private String idExercicio;
    private String nomeExercicio;
    private String numSocio;
    private int idPlanoTreino;
    private String tipoPlanoTreino;
    /**
     * Days of history requested from the chart page. The three buttons set it to 7, 30 or 60.
     */
    private int interval; // dias
    private Subject mAccessTokenUtilities;

    private Button bt_lastWeek;
    private Button bt_lastMonth;
    private Button bt_last2Month;
    private Spinner spinnerChartOptions;

    /**
     * Written by getChartsData and read later in onTokenChange, so the URL loaded is the one from
     * the latest request.
     */
    private String urlFinal;
    private ProgressDialog progressDialog;
    private ArrayList<EvolucaosPlanoTreino> allEvolutionsTypes;
    /**
     * Index into allEvolutionsTypes of the chart on screen. After the general chart is chosen, it
     * holds a menu id past the end of the list.
     */
    private int currentIndex = 0;
    private ArrayList<String> allEvolutionsDesc;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chart_evolutions);

        if(ListaPlanoTreino.getSingletonInstance().receberTamanho()==0) {
            finish();
        }

        Bundle extras = getIntent().getExtras();
        this.nomeExercicio = extras.getString("nomeExercicio");
        this.idExercicio   = extras.getString("idExe");
        this.numSocio      = extras.getString("numSocio");
        this.tipoPlanoTreino = extras.getString("tipoPlanoTreino");
        this.idPlanoTreino   = extras.getInt("idPlanoTreino");

        webView            = (WebView) findViewById(R.id.chartview);
        this.bt_lastWeek   = (Button) findViewById(R.id.bt_lastWeek);
        this.bt_lastMonth  = (Button) findViewById(R.id.bt_lastMonth);
        this.bt_last2Month = (Button) findViewById(R.id.bt_last2Month);
        this.spinnerChartOptions = (Spinner) findViewById(R.id.spinnerChartOptions);

        // Starts at 7 days, the same value showLastWeek sets.
        interval = 7;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chart_top_menu, menu);
        int id = 0;
        allEvolutionsTypes = new ArrayList<EvolucaosPlanoTreino>();
        // The list of evolution types is taken from position 1, 3 or 2 of the plan's evolutions,
        // depending on the plan type text.
        if(tipoPlanoTreino.equals("TREINO FUNCIONAL")) {
            allEvolutionsTypes = ListaPlanoTreino.getSingletonInstance().getEvolucoesPlanoTreino().get(1);
        }else if(tipoPlanoTreino.equals("MUSCULAÇÃO")) {
            allEvolutionsTypes = ListaPlanoTreino.getSingletonInstance().getEvolucoesPlanoTreino().get(3);
        }else {
            allEvolutionsTypes = ListaPlanoTreino.getSingletonInstance().getEvolucoesPlanoTreino().get(2);
        }
        //Evolucoes default
        currentIndex=0;
        // With an empty list, no chart loads until a menu choice is made.
        if(allEvolutionsTypes.size()>=1) {
            EvolucaosPlanoTreino evolucaoTreino= allEvolutionsTypes.get(currentIndex); // por defeito escolhemos a primeira evolucao
            getSupportActionBar().setTitle(evolucaoTreino.descricaoEvolucao);

            bt_lastWeek.setVisibility(View.VISIBLE);
            bt_lastMonth.setVisibility(View.VISIBLE);
            bt_last2Month.setVisibility(View.VISIBLE);
            getChartsData(evolucaoTreino.chartIndex,"new",evolucaoTreino.idRelacaoEvolucaoGruposTreino,evolucaoTreino.descricaoEvolucao,evolucaoTreino.abreviatura);
        }
        // Item ids are the list positions, so onOptionsItemSelected can use an id directly as an
        // index. For example, three types give ids 0, 1 and 2.
        for(EvolucaosPlanoTreino etreino: allEvolutionsTypes) {
            menu.add(0,id,0,etreino.descricaoEvolucao);
            id++;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }else {
            currentIndex = id;
            // With three types, any id above 2 shows the general chart. Hiding the buttons keeps
            // the showLast handlers from indexing the list with that out-of-range currentIndex.
            if((allEvolutionsTypes.size()-1)<id) {  // ids fora da lista correspondem ao grafico geral
                bt_lastWeek.setVisibility(View.GONE);
                bt_lastMonth.setVisibility(View.GONE);
                bt_last2Month.setVisibility(View.GONE);
                getChartsData(Constants.URL_GERAL_CHARTS, "geral", 0,"","");
                return true;
            }
            EvolucaosPlanoTreino evolucaoTreino= allEvolutionsTypes.get(currentIndex);
            getSupportActionBar().setTitle(evolucaoTreino.descricaoEvolucao);

            bt_lastWeek.setVisibility(View.VISIBLE);
            bt_lastMonth.setVisibility(View.VISIBLE);
            bt_last2Month.setVisibility(View.VISIBLE);
            getChartsData(evolucaoTreino.chartIndex,"new",evolucaoTreino.idRelacaoEvolucaoGruposTreino,evolucaoTreino.descricaoEvolucao,evolucaoTreino.abreviatura);
        }
        return true;
    }

    /**
     * Builds urlFinal from the chart path, the screen size and the current selection, then starts
     * token generation. The WebView is loaded later, in onTokenChange. For attribute "geral",
     * urlGrafico is used as the whole base, with no BASE_URL prefix, and only numSocio and the
     * plan id are sent.
     */
    public void getChartsData(String urlGrafico,String attribute, int id,String desc,String unidade) {

        String url = "";
        if(!attribute.equals("geral")) {
            url = Constants.BASE_URL;
        }
        url = url + urlGrafico;
        // Masking screenLayout gives the size class. Large and extra-large screens both pass the
        // test and get the 1005x425 chart area. All other screens get 540x235.
        if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)>= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            // The size parameters open the query string with "?", so every later parameter is
            // joined with "&".
            url = url + "?width=" + 0 + "&height=" + 0 + "&widthC=" + 1005 + "&heightC=" + 425; // TABLET
        }else{
            url = url + "?width=" + 0 + "&height=" + 0 + "&widthC=" + 540 + "&heightC=" + 235; // TELEMOVEL
        }

        if(!attribute.equals("geral")) {
            // The parameters are joined by concatenation, with desc and unidade URL-encoded and
            // interval taken from the field at the moment of the call.
            urlFinal= url+"&numSocio="+numSocio+"&idExe="+idExercicio+"&interval="+interval+"&attribute="+attribute+"&id="+id+"&desc="+Uri.encode(desc)+"&unidade="+Uri.encode(unidade);
        }else { //caso seja para apenas desenhar os gráficos gerais
            urlFinal= url+"&numSocio="+numSocio+"&id_planoTreino="+idPlanoTreino;
        }


        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);


        // Reset before each token request, before this activity registers as observer and
        // generation starts.
        AccessTokenUtilities.maxRequest = 0;
        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
        mAccessTokenUtilities.registerObserver(this);
        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymChartsEvolutionActivity.this, getApplicationContext(), progressDialog);
        // A new client is set on every call. It dismisses the progress dialog once a page finishes
        // loading, and the null check covers the case where no dialog is held.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });

    }

    /**
     * Opens the chart options spinner by simulating a tap on it.
     */
    public void openChartsOptionsListView(View view) {
        spinnerChartOptions.performClick();
    }

    /**
     * Marks the pressed button green and the others black, sets a 7-day interval, and reloads the
     * evolution at currentIndex. This needs the list to be non-empty and currentIndex to be inside
     * it.
     */
    public void showLastWeek(View view) {
        bt_lastWeek.setBackgroundColor(Color.rgb(Constants.RED_COLOR, Constants.GREEN_COLOR, Constants.BLUE_COLOR));
        bt_lastMonth.setBackgroundColor(Color.rgb(0,0,0));
        bt_last2Month.setBackgroundColor(Color.rgb(0,0,0));
        interval=7;
        getChartsData(allEvolutionsTypes.get(currentIndex).chartIndex,"new",allEvolutionsTypes.get(currentIndex).idRelacaoEvolucaoGruposTreino,allEvolutionsTypes.get(currentIndex).descricaoEvolucao,allEvolutionsTypes.get(currentIndex).abreviatura);

    }
    /**
     * Same as showLastWeek but with a 30-day interval.
     */
    public void showLastMonth(View view) {
        bt_lastWeek.setBackgroundColor(Color.rgb(0,0,0));
        bt_lastMonth.setBackgroundColor(Color.rgb(Constants.RED_COLOR, Constants.GREEN_COLOR, Constants.BLUE_COLOR));
        bt_last2Month.setBackgroundColor(Color.rgb(0,0,0));
        interval=30;
        getChartsData(allEvolutionsTypes.get(currentIndex).chartIndex,"new",allEvolutionsTypes.get(currentIndex).idRelacaoEvolucaoGruposTreino,allEvolutionsTypes.get(currentIndex).descricaoEvolucao,allEvolutionsTypes.get(currentIndex).abreviatura);

    }
    /**
     * Same as showLastWeek but with a 60-day interval.
     */
    public void showLast2Month(View view) {
        bt_lastWeek.setBackgroundColor(Color.rgb(0,0,0));
        bt_lastMonth.setBackgroundColor(Color.rgb(0,0,0));
        bt_last2Month.setBackgroundColor(Color.rgb(Constants.RED_COLOR, Constants.GREEN_COLOR, Constants.BLUE_COLOR));
        interval = 60;
        getChartsData(allEvolutionsTypes.get(currentIndex).chartIndex,"new",allEvolutionsTypes.get(currentIndex).idRelacaoEvolucaoGruposTreino,allEvolutionsTypes.get(currentIndex).descricaoEvolucao,allEvolutionsTypes.get(currentIndex).abreviatura);

    }

    @Override
    public void onTokenChange(Integer state) {
        // State 1 means a token is ready, so the stored chart URL is loaded with auth headers.
        if (state.intValue() == AccessTokenUtilities.TOKEN_GERADO) {
            final SharedPreferences sharedPref = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            final Map headers = new HashMap();
            headers.put("Content-Type", "application/json");
            // If no token is stored, the fallback sent is the literal text "accessToken".
            headers.put("Authorization", "Bearer " + sharedPref.getString("accessToken", "accessToken"));
            headers.put("Accept-Language", RestClient.lang);

            // Posting to the WebView runs loadUrl on the UI thread, whatever thread delivers the
            // callback.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(urlFinal,headers);
                    Log.d("TESTE2", "RESTCLIENT -> " + urlFinal);
                }
            });
        } else {
            // Any other state drops the cached plan data and the saved title, then sends the user
            // back to the login screen.
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).edit().remove("mTitle").apply();

            Intent intent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            //Clear activities on top of the login activity
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
            startActivity(intent);
        }
    }

}
