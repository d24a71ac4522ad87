/*
 * Shows a sign-up form for an employee account, checks the input on the device, posts it as JSON
 * to the server, and then either logs in or explains why the account was refused. importarAssets
 * binds the views and wires the register button, whose handler checks required fields, the code
 * format and the password match before calling regist. regist sends the request asynchronously; on
 * success, a dialog's Ok button logs in with the same credentials, while other replies show an
 * app-store redirect dialog or a plain error dialog. The rejecting paths end in loginError, which
 * hides the progress bar and re-enables the button so the form can be sent again. Back and Up both
 * return to the main login screen.
 */
package com.syrevan.FMFitnessMove;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.FMFitnessMove.library.Constants;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.LoginUtilities;
import com.syrevan.FMFitnessMove.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LoginUtilities.LoginClass so that LoginUtilities, created in
 * showAlertDialogMessageLogin with this activity, has a loginError callback to reset the form.
 */
public class VirtualGymRegistActivity extends CustomAppCompatActivity implements LoginUtilities.LoginClass {

    // User Interface
    private EditText editTextCustomerNumber, editTextUsername, editTextPassword, editTextRepeatPassword, editTextCustomerRegistCode;
    private TextView textViewRequestCode;
    private Button spinner_gyms, buttonRegist;
    private ProgressBar progressBar;

    //Spinner Data
    ArrayList<String> AllGyms;
    private String nome, email, numSocio,
            id_planoTreino, errorTitle, errorMsg,
            numEsquema;

    //Loading Square
    private ProgressDialog progressdialog;

    //Calendar
    static final int DATE_DIALOG_ID = 100;


    /**
     * importarAssets must run after setContentView and before the view fields are used, because it
     * is what assigns them; textViewRequestCode would still be null without it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        LayoutUtilities.correctRotation(this);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        importarAssets();


        textViewRequestCode.setText("");

        // Demo app: look up the gym name from the first two characters of the regist code
        if(getPackageName().equals("com.syrevan.Demos")){
            editTextCustomerRegistCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        // The length check keeps substring(0,2) from throwing on shorter input;
                        // for example "AB1234" passes "AB" as the gym prefix.
                        if(editTextCustomerRegistCode.getText().toString().length() >= 2) {
                            Constants.updateGymName(VirtualGymRegistActivity.this, editTextCustomerRegistCode.getText().toString().substring(0,2), getString(R.string.regist_code_message));
                        }
                    }
                }
            });
        }

        // The gym picker button stays hidden on this screen, though importarAssets still binds it.
        spinner_gyms.setVisibility(View.INVISIBLE);

        getSupportActionBar().setTitle(R.string.criar_conta);
    }

    /**
     * Looks up every form view by id and adds a 20 dp icon, converted to pixels by dp2px, to the
     * left of the username, password and code fields.
     */
    public void importarAssets() {
        editTextCustomerNumber = (EditText) findViewById(R.id.editTextCustomerNumber);

        editTextUsername = (EditText) findViewById(R.id.editTextUsername);
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextUsername, R.drawable.text_field_icon_username_black_new, LayoutUtilities.dp2px(getApplicationContext(), 20));

        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextPassword, R.drawable.text_field_icon_password_black_new, LayoutUtilities.dp2px(getApplicationContext(), 20));

        editTextRepeatPassword = (EditText) findViewById(R.id.editTextRepeatPassword);
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextRepeatPassword, R.drawable.text_field_icon_password_black_new, LayoutUtilities.dp2px(getApplicationContext(), 20));

        editTextCustomerRegistCode = (EditText) findViewById(R.id.editTextCustomerRegistCode);
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextCustomerRegistCode, R.drawable.text_field_icon_club_code_black, LayoutUtilities.dp2px(getApplicationContext(), 20));

        textViewRequestCode = (TextView) findViewById(R.id.textViewRequestCode);

        spinner_gyms = (Button) findViewById(R.id.spinner_gyms);

        buttonRegist = (Button) findViewById(R.id.bt_registUser);

        progressBar = (ProgressBar) findViewById(R.id.progressBarRegister);

        buttonRegist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Progress is shown and the button disabled before validation, so a second tap
                // cannot send a second request; each rejecting branch below undoes this through
                // loginError.
                progressBar.setVisibility(View.VISIBLE);
                buttonRegist.setEnabled(false);

                getPackageName().equals("com.onvirtualgym.Demos");

                // EditText.length() counts the typed characters; the customer number field is not
                // part of this required-field check.
                if (editTextUsername.length() == 0 || editTextPassword.length() == 0 || editTextRepeatPassword.length() == 0 || editTextCustomerRegistCode.length() == 0) {
                    Toast.makeText(VirtualGymRegistActivity.this, R.string.VirtualGymRegistActivity_1, Toast.LENGTH_SHORT).show();
                    loginError();
                } else {
                    // Spaces are stripped and written back into the field, so the value checked
                    // here is the one regist sends; "AB 12 34" becomes "AB1234".
                    editTextCustomerRegistCode.setText(editTextCustomerRegistCode.getText().toString().replace(" ", ""));

                    if (!isRegistCodeValid(editTextCustomerRegistCode.getText().toString())) {
                        showAlertDialogMessage( getString(R.string.VirtualGymRegistActivity_2),(getString(R.string.VirtualGymRegistActivity_3) + " \n\n "+ getString(R.string.VirtualGymRegistActivity_4)));

                        loginError();
                    } else {


                        // Exact, case-sensitive comparison of the two password entries.
                        if (editTextPassword.getText().toString().equals(editTextRepeatPassword.getText().toString())) {
                            buttonRegist.setEnabled(false);

                            regist();

                        } else {
                            Toast.makeText(VirtualGymRegistActivity.this, R.string.VirtualGymRegistActivity_5, Toast.LENGTH_SHORT).show();

                            loginError();
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds the request body from the code, username and password fields, a fixed typeOS of 8 and
     * the package name as appNameID. A JSONException from put is only logged, and whatever was
     * built is still sent.
     */
    public void regist() {
        JSONObject json = new JSONObject();
        try {
            json.put("codRegisto", editTextCustomerRegistCode.getText().toString());
            json.put("username", editTextUsername.getText().toString());
            json.put("password", editTextPassword.getText().toString());
            json.put("typeOS", 8);
            json.put("appNameID", getPackageName());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The body is encoded as UTF-8 and passed with Constants.BASE_URL and the
        // createEmployeeAccount path to RestClient.postJson.
        StringEntity se = new StringEntity(json.toString(), "UTF-8");

        RestClient.postJson(getApplicationContext(), Constants.BASE_URL,
                "apiUsers.php?method=createEmployeeAccount", se, new AsyncHttpResponseHandler() {

                    // Runs for a successful HTTP status; the button is re-enabled at once, while
                    // the progress bar stays until loginError or the login that follows.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        buttonRegist.setEnabled(true);

                        // If decoding fails, the empty string makes the JSONObject constructor
                        // throw, so the reply ends in the generic error dialog in the catch below.
                        String stringResposta = "";
                        try {
                            stringResposta = new String(responseBody, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONObject responseObject = new JSONObject(stringResposta);

                            // The flag arrives as a string and is parsed; "1" means the account
                            // was created, and a missing or non-numeric flag throws into the
                            // catch.
                            if (Integer.parseInt(responseObject.getString("successCreateEmployeeAccount")) == 1) {
                                getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);


                                // The server's own title and message are shown; pressing Ok in
                                // this dialog starts the login.
                                showAlertDialogMessageLogin(responseObject.getString("title"), responseObject.getString("message"));
                            } else {
                                // Any other reply is parsed again; when it has both message and
                                // newPackageName, the user is offered another app instead of a
                                // plain error.
                                if(new JSONObject(stringResposta).has("message") && new JSONObject(stringResposta).has("newPackageName")) {

                                    AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymRegistActivity.this);
                                    builder.setTitle(R.string.warning);
                                    builder.setMessage(new JSONObject(stringResposta).getString("message"));

                                    // A final copy is needed so the click listener, an anonymous
                                    // class, can read the reply.
                                    final String finalStringResposta = stringResposta;
                                    builder.setPositiveButton(R.string.open_label, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = null;
                                            String link = null;
                                            try {
                                                // Tries the store app's market scheme first; if no
                                                // app handles it, startActivity throws
                                                // ActivityNotFoundException and the catch opens the
                                                // store's web page for the same package instead.
                                                link = "market://details?id=" + new JSONObject(finalStringResposta).getString("newPackageName");
                                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                                startActivity(intent);
                                            } catch (Exception e) {
                                                try {
                                                    link = "https://play.google.com/store/apps/details?id=" + new JSONObject(finalStringResposta).getString("newPackageName");
                                                } catch (JSONException ex) {
                                                    ex.printStackTrace();
                                                }
                                                intent = new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse(link));
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                                startActivity(intent);
                                            }

                                            dialog.dismiss();
                                        }
                                    });

                                    // Not cancelable, so only the Open button closes the dialog.
                                    builder.setCancelable(false);
                                    builder.show();

                                    // The form is re-enabled right after the dialog is shown, not
                                    // after the button is pressed.
                                    loginError();
                                }else{
                                    // A refusal without newPackageName shows the server's title
                                    // and message; if either key is missing, getString throws and
                                    // the generic dialog is shown instead.
                                    showAlertDialogMessage(responseObject.getString("title"), responseObject.getString("message"));

                                    loginError();
                                }
                            }

                        } catch (Exception e) {
                            // Catches any parse or missing-key failure in the reply and treats it
                            // like a network failure.
                            e.printStackTrace();
                            showAlertDialogMessage(getString(R.string.VirtualGymRegistActivity_6), getString(R.string.VirtualGymRegistActivity_7));

                            loginError();
                        }
                    }

                    // Runs for an error status or a failed connection; the user gets the same
                    // generic dialog as for an unreadable reply.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        buttonRegist.setEnabled(true);

                        showAlertDialogMessage(getString(R.string.VirtualGymRegistActivity_6), getString(R.string.VirtualGymRegistActivity_7));

                        loginError();
                    }
                });
    }

    /**
     * Non-cancelable success dialog whose Ok button calls loginEmployee with the username and
     * password as they read when Ok is pressed, and null as the third argument; JSONException from
     * that call is only logged.
     */
    private void showAlertDialogMessageLogin(String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    new LoginUtilities(VirtualGymRegistActivity.this).loginEmployee(editTextUsername.getText().toString(), editTextPassword.getText().toString(), null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * getCurrentFocus returns null when no view has focus, so the resulting NullPointerException
     * is caught and logged rather than crashing.
     */
    private void hideKeyboard() {
        /**Função que esconde o teclado do dispositivo*/
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        try {
            inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the action bar Up arrow; the boxed id is unboxed to an int for the comparison with
     * android.R.id.home.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id_aux = item.getItemId();
        Integer id = Integer.valueOf(id_aux);
        if (id == android.R.id.home) {

            Intent intent = new Intent(getApplicationContext(),
                    VirtualGymMainLoginActivity.class);
            // With CLEAR_TOP, if the login activity is already in the task, the activities above
            // it are removed instead of a new copy being stacked on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The default back handling already finishes this activity; the login screen is then
        // started explicitly so it is shown even if it is not below this one.
        super.onBackPressed();

        Intent intent = new Intent(getApplicationContext(),
                VirtualGymMainLoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Cancelable dialog whose Ok button only closes it; show can throw when the activity's window
     * is gone, for example when a network reply arrives after the user has left the screen.
     */
    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);

        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        try {
            alertDialog.show();
        } catch(Exception e) {
            // failures showing the dialog are ignored
        }
    }

    /**
     * Upper-cases the code and requires six or more letters or digits and nothing else: "ab12cd"
     * passes as "AB12CD", while "AB12" (too short) and "AB-123" (a hyphen) fail. The code is still
     * sent with its original letter case.
     */
    public static boolean isRegistCodeValid(String registCode) {
        boolean res = false;
        registCode = registCode.toUpperCase();

        String pattern = "^[A-Z0-9]{6,}$";
        if (registCode.matches(pattern)) {
            res = true;
        }
        return res;
    }

    /**
     * Resets the form after any rejection: the progress bar is hidden and the register button can
     * be pressed again.
     */
    @Override
    public void loginError() {
        progressBar.setVisibility(View.GONE);
        buttonRegist.setEnabled(true);
    }
}
