/*
 * Shows a web form for closing a task inside a WebView and returns to the caller whether its data
 * should be reloaded. onCreate sets up the WebView, reads the task id and optional repetition
 * values from the intent, and then asks AccessTokenUtilities for a token. When onTokenChange
 * reports TOKEN_GERADO, the form URL is built from those values, the stored employee number and
 * the token, and then loaded. The page answers through console messages of the form type##message,
 * which appear in a dialog that may finish the activity with an update or no-update result.
 */
package com.syrevan.FMFitnessMove;

import android.app.AlertDialog;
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

import com.syrevan.FMFitnessMove.library.Constants;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.ProgressBuilder;
import com.syrevan.FMFitnessMove.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.FMFitnessMove.library.tokenObserver.Subject;
import com.syrevan.FMFitnessMove.library.tokenObserver.TokenObserver;
import com.syrevan.FMFitnessMove.library.ConstantsNew;

public class VirtualGymWebCloseTask extends CustomAppCompatActivity implements TokenObserver{

    /**
     * Assigned at the end of importAssets. onTokenChange reads it, so importAssets must run before
     * a token arrives.
     */
    SharedPreferences prefs;
    WebView webView;
    String idTarefa;
    /**
     * Null means the extra was absent, and onTokenChange then leaves that parameter out of the
     * URL.
     */
    String repeticao = null;
    String dataTarefaRepeticao = null;
    /**
     * Shown from importAssets until a page finishes loading. It is also dismissed in onDestroy.
     */
    private ProgressBuilder progressDialog;
    private Subject mAccessTokenUtilities;

    public void importAssets() {
        LayoutUtilities.setAppLocale(this);
        progressDialog = new ProgressBuilder(this, getString(R.string.VirtualGymTaskEditorActivity_21));
        progressDialog.showProgressDialog();

        webView = (WebView)findViewById(R.id.webView);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes every opening fetch the form fresh instead of reusing a cached copy.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setBackgroundColor(Color.argb(0, 255, 255, 255));

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded in this same WebView instead of being handed to an external
                // browser.
                view.loadUrl(url);
                // then it is not handled by default action
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Skips the dismiss once the activity is finishing.
                if(!isFinishing() && progressDialog != null){
                    progressDialog.dismissProgressDialog();
                }
            }

        });

        webView.setWebChromeClient(new WebChromeClient(){
            // The console message is split on "##". Types "-1", "1" and "-2" close the screen, and
            // "-2" closes without reload. For example, "1##Done" ends with the update result after
            // OK, "-2##Saved" ends with the no-update result, and "0##Hi" only shows the dialog. A
            // message without "##" makes msg[1] throw, which is caught, so no dialog appears.
            // Returning true marks the message as handled.
            public boolean onConsoleMessage(ConsoleMessage cmsg){
                try {
                    Log.d("RESTCLIENT", "onConsoleMessage: " + cmsg.message());
                    String[] msg = cmsg.message().split("##");
                    String type = msg[0];
                    String message = msg[1];
                    Boolean close = false;
                    Boolean reload = true;
                    if(type.equals("-1") ||  type.equals("1") ||  type.equals("-2")){
                        close = true;
                    }
                    if (type.equals("-2")){
                        reload = false;
                    }

                    showAlertDialogMessage(getString(R.string.warning), message, close, reload);
                }
                catch (Exception e){ }
                return true;
            }
        });


        prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

    }

    @Override
    protected void onDestroy() {
        try{
            // A failed dismiss is ignored so that super.onDestroy still runs.
            if(progressDialog != null){ progressDialog.dismissProgressDialog();}
        }catch(Exception e){
        }
        super.onDestroy();
    }

    public void initVars(){
        // Without extras, idTarefa stays null, and string concatenation then puts "idTarefa=null"
        // into the URL.
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            idTarefa = bundle.getString("idTarefa");
            if(bundle.containsKey("repeticao")){
                repeticao = bundle.getString("repeticao");
            }
            if(bundle.containsKey("dataTarefaRepeticao")){
                dataTarefaRepeticao = bundle.getString("dataTarefaRepeticao");
            }

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_close_task);

        // importAssets runs before initVars, and both run before the token request, so the
        // WebView, prefs and the task values exist when onTokenChange builds the URL.
        importAssets();
        initVars();

        LayoutUtilities.setAppLocale(this);
        LayoutUtilities.correctRotation(this);


        getSupportActionBar().setTitle(R.string.VirtualGymWebCloseTask_2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        //get a token and call generateaccessToken when is ready
        AccessTokenUtilities.maxRequest = 0;
        // A shared instance; this activity registers itself to be told through onTokenChange when
        // the token state changes.
        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
        mAccessTokenUtilities.registerObserver(this);
        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(this, this.getApplicationContext(), null);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The boxed id is unboxed for the comparison with the int constant.
        Integer id = Integer.valueOf(item.getItemId());

        if (id == android.R.id.home) {
            finishAction(false);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finishAction(false);
    }

    /**
     * The caller receives WEB_CLOSE_TASK_RESPONSE_UPDATE when reloadData is true, and
     * WEB_CLOSE_TASK_RESPONSE_NO_UPDATE otherwise.
     */
    public void finishAction(Boolean reloadData){

        if(reloadData){
            setResult(ConstantsNew.WEB_CLOSE_TASK_RESPONSE_UPDATE, new Intent());
        }else{
            setResult(ConstantsNew.WEB_CLOSE_TASK_RESPONSE_NO_UPDATE, new Intent());
        }
        finish();
    }

    private void showAlertDialogMessage(String title, String message, final Boolean close, final Boolean reloadData){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(message);
        // Not cancelable, so only OK dismisses it, and the close decision is always applied
        // through its click handler.
        builder.setCancelable(false);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {

                if(close){
                    finishAction(reloadData);
                }
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.create().show();
    }

    @Override
    public void onTokenChange(Integer tokenState) {

        // Any other token state leaves the WebView without a URL.
        if(tokenState == AccessTokenUtilities.TOKEN_GERADO){

            // Falls back to the literal "accessToken" when no token is stored.
            String accessToken = prefs.getString("accessToken", "accessToken");
            String numFuncionario = prefs.getString("numFuncionario", "");

            StringBuilder sb = new StringBuilder();
            // The query begins "?&idTarefa=", for example
            // ...closeTaskForm/index.html?&idTarefa=12&repeticao=3&numFuncionario=45&typeOS=8&token=....
            // Values are concatenated as they are.
            sb.append(Constants.BASE_URL + "closeTaskForm/index.html?");
            sb.append("&idTarefa=" + this.idTarefa);
            if(repeticao != null){
                sb.append("&repeticao=" + repeticao);
            }
            if(dataTarefaRepeticao != null){
                sb.append("&dataTarefaRepeticao=" + dataTarefaRepeticao);
            }
            sb.append("&numFuncionario=" + numFuncionario);
            // The constant 8 is sent on every request.
            sb.append("&typeOS=" + 8);
            sb.append("&token=" + accessToken);
            // the access token is masked in the log
            Log.d("TESTE2", "RESTCLIENT -> " +  sb.toString().replace("&token=" + accessToken, "&token=***"));

            webView.loadUrl(sb.toString());

        }
    }

}
