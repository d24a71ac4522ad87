/*
 * Activity that shows a server web page in a WebView and returns a result code to its caller.
 * onCreate sets up the view, reads the intent extras into fields and sets the title. It then
 * registers as a token observer and asks AccessTokenUtilities for a token. A page loads only when
 * onTokenChange reports TOKEN_GERADO, chosen from directUrl first, then idTipoQuestionario, then
 * idTarefas. The page answers through console messages of the form flag##text, which open an
 * alert; a flag of 1 makes its Ok button finish with WEB_GENERIC_UPDATE, while back and up finish
 * with WEB_GENERIC_NO_UPDATE.
 */
package com.syrevan.FMFitnessMove;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.FMFitnessMove.library.tokenObserver.Subject;
import com.syrevan.FMFitnessMove.library.tokenObserver.TokenObserver;
import com.syrevan.FMFitnessMove.library.ConstantsNew;

import java.util.HashMap;
import java.util.Map;

public class GenericWebView extends CustomAppCompatActivity implements TokenObserver {

    /**
     * Shown in importAssets and dismissed when a page finishes loading or when the activity is
     * destroyed.
     */
    private ProgressDialog progressDialog;
    WebView webView;
    String idTipoQuestionario;
    String numSocio;
    String idQuestionarios = null;
    String idTarefas = null;
    SharedPreferences prefs;
    private Subject mAccessTokenUtilities;
    String directUrl = null;
    /**
     * Sent as updateInquiry when an existing idQuestionarios is edited. It stays 1 unless the
     * intent carries an int extra named edit.
     */
    int edit = 1;

    /**
     * Must run after setContentView, because it looks up R.id.webView. It must also run before
     * onTokenChange, which needs webView and prefs.
     */
    public void importAssets(){
        LayoutUtilities.setAppLocale(this);
        this.progressDialog = ProgressDialog.show(this, "", GenericWebView.this.getString(R.string.VirtualGymTaskEditorActivity_9));

        webView = (WebView) GenericWebView.this.findViewById(R.id.webView);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setJavaScriptEnabled(true);
        // Alpha 0 makes the background transparent, so the activity layout shows until the page
        // paints.
        webView.setBackgroundColor(Color.argb(0, 255, 255, 255));
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Loads every link in this same WebView instead of passing it to another app.
                // Returning true tells the WebView the navigation is already handled.
                view.loadUrl(url);

                return true; // then it is not handled by default action
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (progressDialog!=null) {
                    // The isFinishing check skips dismissing while the activity is closing;
                    // onDestroy dismisses the dialog in that case.
                    if (progressDialog.isShowing() && !isFinishing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                try {
                    Log.d("CONSOLA", "onConsoleMessage: " + consoleMessage.message());
                    // Example: "1##Saved" splits into "1" and "Saved", so Ok on the alert finishes
                    // with an update result, while "0##Error" only shows its text. A message
                    // without ## has no second part, so the index exception is caught and no alert
                    // appears.
                    String[] text = consoleMessage.message().split("##");

                    Boolean Succes = false;
                    Boolean CloseWindow = false;

                    if (text[0].equals("1")) {
                        Succes = true;
                        CloseWindow = true;
                    }
                    showAlertDialogMessage(getString(R.string.warning), text[1], Succes, CloseWindow);
                }
                catch(Exception e){}
                return true;
            }
        });

        // Same preferences file from which LanguageSettingsActivity reads choosenLang. Here it
        // supplies accessToken and numFuncionario.
        prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
    }

    public void initVars()
    {
        // Only keys that are present are read, so missing extras leave the defaults: null for the
        // ids and directUrl, 1 for edit.
        Bundle extras = null;
        extras = getIntent().getExtras();
        if (extras != null) {
            if(extras.containsKey("fk_idTipoQuestionario"))
            {
                idTipoQuestionario = extras.getString("fk_idTipoQuestionario");
            }
            if(extras.containsKey("numSocio"))
            {
                numSocio = extras.getString("numSocio");
            }
            if(extras.containsKey("idQuestionarios"))
            {
                idQuestionarios = extras.getString("idQuestionarios");
            }
            if(extras.containsKey("edit"))
            {
                edit = extras.getInt("edit");
            }
            if(extras.containsKey("idTarefas"))
            {
                idTarefas= extras.getString("idTarefas");
            }
            if(extras.containsKey("directUrl"))
            {
                directUrl = extras.getString("directUrl");
                Log.d("RESTCLIENT", directUrl);
            }
        }
    }


    @Override
    protected void onDestroy() {
        // Dismisses the dialog before super.onDestroy so its window does not outlive the activity.
        // Exceptions are caught so destruction always goes on.
        try{
            if (progressDialog!=null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }catch (Exception e){}
        super.onDestroy();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_close_task);

        importAssets();
        initVars();

        LayoutUtilities.correctRotation(this);

        // An existing questionnaire id means edit mode and gets its own title. A customBarName
        // extra, read as a string resource id, overrides both titles.
        if (idQuestionarios !=null){
            getSupportActionBar().setTitle(R.string.GenericWebView_2);
        }
        else {
            getSupportActionBar().setTitle(R.string.GenericWebView_3);
        }
        Bundle extras = null;
        extras = getIntent().getExtras();
        if (extras != null) {
            if(extras.containsKey("customBarName"))
            {
                getSupportActionBar().setTitle(extras.getInt("customBarName"));
            }
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The static counter is shared through AccessTokenUtilities, so it is zeroed before this
        // screen requests a token.
        AccessTokenUtilities.maxRequest = 0;
        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
        // Registration must come before generateAccessToken so the TOKEN_GERADO notification
        // reaches onTokenChange.
        mAccessTokenUtilities.registerObserver(this);
        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(this, this.getApplicationContext(), null);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Integer id = item.getItemId();

        // The up arrow finishes with the no-update result; super is still called afterwards.
        if (id == android.R.id.home) {
            finishAction(false);

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        finishAction(false);
    }

    /**
     * Both branches set an empty Intent, so only the result code tells the caller whether to
     * refresh.
     */
    public void finishAction(Boolean CloseWindow) {
        if(CloseWindow)
        {
            Intent data = new Intent();
            this.setResult(ConstantsNew.WEB_GENERIC_UPDATE, data);
        }
        else
        {
            Intent data = new Intent();
            this.setResult(ConstantsNew.WEB_GENERIC_NO_UPDATE, data);
        }
        GenericWebView.this.finish();
    }
    private void showAlertDialogMessage(String title,String message, final Boolean Succes, final Boolean CloseWindow) {
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);

        dlgAlert.setTitle(title);
        dlgAlert.setMessage(message);
        // Not cancelable, so Ok is the only way out. For a non-success message, Ok just closes the
        // alert and leaves the page open.
        dlgAlert.setCancelable(false);
        dlgAlert.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(Succes){
                            finishAction(CloseWindow);
                        }
                    }
                });
        dlgAlert.setIcon(android.R.drawable.ic_dialog_alert);
        dlgAlert.create().show();
    }

    @Override
    public void onTokenChange(Integer id) {
        // Other token events are ignored, so nothing loads until a token is generated.
        if(id == AccessTokenUtilities.TOKEN_GERADO)
        {
            String token = prefs.getString("accessToken", "accessToken");
            String numFuncionario = prefs.getString("numFuncionario", "");
            // directUrl takes priority over the other two sources. It is the only branch that
            // sends the token as an Authorization bearer header rather than in the query string.
            if (directUrl!=null){
                final Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", "Bearer " + prefs.getString("accessToken", "accessToken"));
                headers.put("Accept-Language", RestClient.lang);
                // post runs loadUrl on the WebView's thread, whatever thread delivers the observer
                // callback.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(directUrl,headers);
                    }
                });
            }
            else if ((idTipoQuestionario!= null)) {
                final StringBuilder url = new StringBuilder();

                // The baseUrl system property overrides the default host. idQuestionarios and
                // updateInquiry are appended only when editing an existing questionnaire.
                url.append(System.getProperty("baseUrl", "https://" + "FMFitnessMove".toLowerCase() + ".onvirtualgym.com/") + "closeInquiryForm/?numSocio=");
                url.append(numSocio);
                url.append("&numFuncionario=");
                url.append(numFuncionario);
                url.append("&idTipoQuestionario=");
                url.append(idTipoQuestionario);
                url.append("&typeOS=");
                url.append(8); /*TIPO OS ANDROID*/
                url.append("&token=");
                url.append(token);
                if (idQuestionarios!=null){
                    url.append("&updateInquiry=");
                    url.append(edit);
                    url.append("&idQuestionarios=");
                    url.append(idQuestionarios);
                }
                url.append("&lang=");
                url.append(RestClient.lang);

                // The token is replaced with asterisks before the URL is logged.
                Log.d("TESTE2", "RESTCLIENT -> " + url.toString().replace(token, "***"));
                final Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept-Language", RestClient.lang);
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(url.toString(),headers);
                    }
                });
            }
            else if(idTarefas != null)
            {

                StringBuilder url = new StringBuilder();

                url.append(System.getProperty("baseUrl", "https://" + "FMFitnessMove".toLowerCase() + ".onvirtualgym.com/") + "checkInquiryReponses/?idTarefas=");
                url.append(idTarefas);
                url.append("&transparent=0&typeOS=8&token=");
                url.append(token);

                Log.d("TESTE2", "RESTCLIENT -> " + url.toString().replace(token, "***"));

                // Unlike the other branches, this loads directly, without post or extra headers.
                webView.loadUrl(url.toString());
            }
        }
    }
}
