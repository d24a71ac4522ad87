/*
 * Collects a customer number and asks the server to start password recovery for it, then moves on
 * to the email step or shows why it cannot. sendForgotPasswordRequest hides the keyboard and
 * rejects an empty number before calling ForgotPasswordRequest. That method disables the send
 * button, shows the progress bar and posts the number as JSON. The async callbacks re-enable the
 * button and hide the bar, then open VirtualGymInsertEmail or show a dialog with the server's
 * title and message or a generic communication error. Under one package name, a club code field is
 * also shown and prefilled from shared preferences.
 */
package com.syrevan.FMFitnessMove;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.FMFitnessMove.library.Constants;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymForgotPasswordActivity extends CustomAppCompatActivity {

    static final int DATE_DIALOG_ID = 100;
    private ArrayList<String> AllGyms;
    private String numFuncionario;
    private EditText editTextCustomerNumber;
    private EditText editTextClubCode;
    private ProgressDialog progressdialog;
    private ProgressBar progressBar;
    private String errorTitle, errorMsg;
    private Button bt_sendForgotPassword;
    private Button spinner_gyms;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password);
        LayoutUtilities.correctRotation(VirtualGymForgotPasswordActivity.this);
        importarAssets();
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.forgotpasswordtitle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds the views and sets up the club code field. It appears only when the package name
     * equals the one checked below; otherwise it is hidden and nothing else is set up for it.
     */
    public void importarAssets() {
        spinner_gyms = (Button) findViewById(R.id.spinner_gyms);
        editTextCustomerNumber = (EditText) findViewById(R.id.editTextCustomerNumber);
        editTextClubCode = (EditText) findViewById(R.id.editTextClubCode);
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextClubCode, R.drawable.text_field_icon_club_code_black, LayoutUtilities.dp2px(getApplicationContext(), 20));
        bt_sendForgotPassword = (Button) findViewById(R.id.bt_sendForgotPassword);
        progressBar = (ProgressBar) findViewById(R.id.progressBarForgotPassword);
        SharedPreferences sp = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        if(!getPackageName().equals("com.syrevan.Demos")) {
            editTextClubCode.setVisibility(View.GONE);
        }
        else {
            editTextClubCode.setVisibility(View.VISIBLE);
            // The saved club code is reused only when all three keys are present. Focus then moves
            // to the customer number, since the code is already filled in.
            if (sp.contains("clubCode") && sp.contains("GYM_NAME") && sp.contains("GYM_NAME_LONG")) {
                editTextClubCode.setText(sp.getString("clubCode", ""));
                editTextCustomerNumber.requestFocus();
            }
            editTextClubCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // When the club code field loses focus, the typed code and a localized error
                    // text are passed to Constants.updateGymName.
                    if (!hasFocus) {
                        Constants.updateGymName(VirtualGymForgotPasswordActivity.this, editTextClubCode.getText().toString(), getString(R.string.club_code_error_message));
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // FLAG_ACTIVITY_CLEAR_TOP brings back an existing login activity by removing the
            // activities above it, instead of stacking a new one. The call then still falls
            // through to the superclass.
            Intent mIntent = new Intent(this.getApplicationContext(), VirtualGymLoginActivity.class);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mIntent);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * getCurrentFocus returns null when no view has focus. The exception that follows is caught
     * and logged, so the request still goes ahead.
     */
    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        try {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Checks only that a customer number was typed; an empty field shows a toast and sends
     * nothing.
     */
    public void sendForgotPasswordRequest (View v) throws UnsupportedEncodingException, JSONException {
        hideKeyboard();
        if (editTextCustomerNumber.length() == 0) {
            Toast toast = Toast
                    .makeText(
                            VirtualGymForgotPasswordActivity.this,
                            R.string.indicate_n_client_error_toast,
                            Toast.LENGTH_SHORT);
            toast.show();
            return;
        }
        ForgotPasswordRequest();
    }


    /**
     * Posts {"numFuncionario": <number>} to the recovery method under Constants.BASE_URL, after
     * clearing RestClient.currentToken.
     */
    public void ForgotPasswordRequest () throws JSONException {
        errorMsg = null;
        JSONObject forgotObj =new JSONObject();
        // The button stays disabled until a callback runs, so repeated taps cannot send duplicate
        // requests.
        bt_sendForgotPassword.setEnabled(false);

        errorMsg = null;
        errorTitle = null;

        progressBar.setVisibility(View.VISIBLE);

        // Stores the typed number in numFuncionario and puts it in the payload in the same step.
        forgotObj.put("numFuncionario", numFuncionario = editTextCustomerNumber.getText().toString());

        StringEntity entity = new StringEntity(forgotObj.toString(), "UTF-8");
        String SCRIPT = "";
        RestClient.currentToken = "";
        SCRIPT = "apiUsers.php?method=generateTokenToRecoverPassword";
        RestClient.postJson(VirtualGymForgotPasswordActivity.this, Constants.BASE_URL, SCRIPT, entity,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] response) {
                String JSONresponse = "";
                try {
                    // If decoding fails the string stays empty, and parsing it below throws
                    // JSONException, which ends in the generic error dialog.
                    JSONresponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                progressBar.setVisibility(View.GONE);
                bt_sendForgotPassword.setEnabled(true);
                try {
                    String successGenerateTokenToRecoverPassword = new JSONObject(JSONresponse).getString("successGenerateTokenToRecoverPassword");
                    // The status field is read as a string and parsed to an int. 1 opens the email
                    // step. 0, 2, 3 and 4 show the server's title and message, but only when a
                    // message key is present. Any other number shows nothing.
                    if(Integer.parseInt(successGenerateTokenToRecoverPassword) == 0){
                        if(new JSONObject(JSONresponse).has("message"))
                            showAlertDialogMessage(new JSONObject(JSONresponse).getString("title"),new JSONObject(JSONresponse).getString("message"));
                    }
                    else if(Integer.parseInt(successGenerateTokenToRecoverPassword) == 1){
                        JSONArray array = new JSONObject(JSONresponse).getJSONArray("generateTokenToRecoverPassword");
                        String email = "";
                        String username = "";
                        // Each entry overwrites email and username, so the last entry wins. With
                        // an empty array both stay empty strings and the next screen still opens.
                        for (int i=0;i<array.length();i++){
                            JSONObject objs =  array.getJSONObject(i);
                            email = objs.getString("encEmail");
                            username = objs.getString("username");
                        }
                        Intent mintent = new Intent(getApplicationContext(), VirtualGymInsertEmail.class);
                        // The customer number is read again from the field rather than from
                        // numFuncionario; both hold the same text unless the field changed during
                        // the request.
                        mintent.putExtra("numFuncionario", editTextCustomerNumber.getText().toString());
                        mintent.putExtra("username", username);
                        mintent.putExtra("email", email);
                        startActivity(mintent);

                    }else if(Integer.parseInt(successGenerateTokenToRecoverPassword) == 2){
                        if(new JSONObject(JSONresponse).has("message"))
                            showAlertDialogMessage(new JSONObject(JSONresponse).getString("title"),new JSONObject(JSONresponse).getString("message"));
                    }else if(Integer.parseInt(successGenerateTokenToRecoverPassword) == 3){
                        if(new JSONObject(JSONresponse).has("message"))
                            showAlertDialogMessage(new JSONObject(JSONresponse).getString("title"),new JSONObject(JSONresponse).getString("message"));
                    }else if(Integer.parseInt(successGenerateTokenToRecoverPassword) == 4){
                        if(new JSONObject(JSONresponse).has("message"))
                            showAlertDialogMessage(new JSONObject(JSONresponse).getString("title"),new JSONObject(JSONresponse).getString("message"));
                    }

                } catch (JSONException e) {
                    // Missing keys or an unparsable body end up here, and the dialog uses
                    // localized strings rather than the server's text.
                    e.printStackTrace();
                    errorTitle = "Error regist";
                    showAlertDialogMessage(getString(R.string.warning), getString(R.string.server_comunication_error_message));
                }

            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] errorResponse, Throwable e) {
                // Network or HTTP failures restore the button and the progress bar the same way as
                // success, so the user can retry.
                progressBar.setVisibility(View.GONE);
                bt_sendForgotPassword.setEnabled(true);
                showAlertDialogMessage(getString(R.string.warning), getString(R.string.server_comunication_error_message));
            }
        });
    }

    /**
     * Builds an alert whose OK button only dismisses it.
     */
    private void showAlertDialogMessage(String title, String message){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                VirtualGymForgotPasswordActivity.this);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog,
                                int which) {

            }
        });
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog mAlertDialog = alertDialog.create();
        // A callback can arrive after the activity has started finishing, and a finishing
        // activity's window cannot host a new dialog, so showing is skipped then.
        if(!VirtualGymForgotPasswordActivity.this.isFinishing()){  mAlertDialog.show(); }
    }


    /**
     * Same kind of dialog, but its OK button closes this activity, and it is shown without the
     * isFinishing check.
     */
    private void showAlertDialogMessageOk(String title, String message){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(VirtualGymForgotPasswordActivity.this);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alertDialog.setIcon(android.R.drawable.ic_dialog_info);
        AlertDialog mAlertDialog = alertDialog.create();
        mAlertDialog.show();

    }

}
