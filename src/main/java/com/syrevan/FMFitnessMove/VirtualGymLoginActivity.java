/*
 * Login screen for employees: it prefills saved credentials, validates the fields and passes them
 * to LoginUtilities, which reports failure back through loginError. Intent extras for a pending
 * attachment or a pre-reservation are copied into the shared "com.ovg_manager" preferences, where
 * other screens can pick them up after login. A connectivity receiver, active only between
 * onResume and onPause, disables the login button while the network is down. The club code field
 * appears only in the Demos package. Back and Up both return to VirtualGymMainLoginActivity with
 * the stack cleared above it.
 */
package com.syrevan.FMFitnessMove;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.syrevan.FMFitnessMove.library.Constants;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.LoginUtilities;

import org.json.JSONException;

public class VirtualGymLoginActivity extends CustomAppCompatActivity implements LoginUtilities.LoginClass {
    private Button bt_forgotpassword, buttonLogin;
    private EditText editTextUsername, editTextPassword, editTextClubCode;
    private ProgressBar progressBar;
    /**
     * Matches the system connectivity broadcasts that mConnectionDetector reacts to; the two are
     * registered together in onResume.
     */
    protected final IntentFilter mIntentFilter = new IntentFilter(
            ConnectivityManager.CONNECTIVITY_ACTION);
    protected final ConnectionDetector mConnectionDetector = new ConnectionDetector();
    /**
     * Created in onCreate with this activity as its LoginClass callback, so it must exist before
     * connectToServer_DataBase runs.
     */
    LoginUtilities loginUtilities;
    /**
     * Reset on every onResume and filled from the "messageToRead" extra when present. It is then
     * passed, possibly null, to loginEmployee.
     */
    String messageToRead;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        LayoutUtilities.correctRotation(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        importAssets();

        loginUtilities = new LoginUtilities(this);

        // * guarda o pedido de carregamento de anexo recebido nos extras
        Bundle b = getIntent().getExtras();
        // Extras are absent when the screen is opened without any, so the null check keeps that
        // launch from throwing.
        if (b != null) {
            if (b.containsKey("carregamento_anexo")) {
                SharedPreferences prefs = getSharedPreferences("com.ovg_manager",
                        Context.MODE_PRIVATE);
                // Each of the two separate edits writes one key to the same preferences file.
                // fk_idFuncionarioMensagens is stored as null if the extra lacks it.
                prefs.edit().putBoolean("anexo", true).apply();
                prefs.edit().putString("fk_idFuncionarioMensagens", b.getString("fk_idFuncionarioMensagens")).apply();
            }
        }

        SharedPreferences usernameAndPassword = getSharedPreferences("com.ovg_manager",
                Context.MODE_PRIVATE);
        // The password is restored only when a non-empty username was saved as well.
        if (usernameAndPassword.getString("username", "").length() != 0) {
            editTextUsername.setText(usernameAndPassword.getString("username", ""));
            if (usernameAndPassword.getString("password", "").length() > 0) {
                editTextPassword.setText(usernameAndPassword.getString("password", ""));
            }
        }

        // * pede ao sistema uma recolha de lixo
        System.gc();
        Runtime.getRuntime().gc();
        getSupportActionBar().setTitle(R.string.entrar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up opens the main login screen with CLEAR_TOP, which removes the activities above it
            // in the task, then finishes this one before passing the item to the superclass.
            case android.R.id.home:
                Intent returnIntent = new Intent(getApplicationContext(),
                        VirtualGymMainLoginActivity.class);
                returnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(returnIntent);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, the main login screen is started with CLEAR_TOP and
        // this activity is finished explicitly.
        super.onBackPressed();
        Intent returnIntent = new Intent(getApplicationContext(),
                VirtualGymMainLoginActivity.class);
        returnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(returnIntent);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // * pede ao sistema uma recolha de lixo
        System.gc();
        Runtime.getRuntime().gc();
    }

    private void hideKeyboard() {
        InputMethodManager inputms = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        try {
            // Hiding is tried only while an input method is accepting text. A null current focus
            // throws inside the try and is only logged.
            if (inputms.isAcceptingText()) {
                inputms.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void connectToServer_DataBase(View v) throws JSONException {
        hideKeyboard();

        // The username is checked before the password, and each empty field shows its own toast
        // and returns before any request is made.
        if (editTextUsername.length() == 0) {
            Toast.makeText(this, R.string.VirtualGymLoginActivity_1, Toast.LENGTH_SHORT).show();
            return;
        } else if (editTextPassword.length() == 0) {
            Toast.makeText(this, R.string.VirtualGymLoginActivity_2, Toast.LENGTH_SHORT).show();
            return;
        }
        // The button stays disabled and the progress bar visible until loginError restores them,
        // which prevents duplicate login requests.
        buttonLogin.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        loginUtilities.loginEmployee(editTextUsername.getText().toString(), editTextPassword.getText().toString(), messageToRead);
    }

    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                VirtualGymLoginActivity.this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                    }
                });
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onResume() {
        SharedPreferences prefs = getSharedPreferences("com.ovg_manager",
                Context.MODE_PRIVATE);
        super.onResume();
        try {
            // Registering here and unregistering in onPause keep the receiver active only while
            // the screen is in the foreground. Any failure in this block is swallowed silently.
            VirtualGymLoginActivity.this.registerReceiver(mConnectionDetector,
                    mIntentFilter);

            SharedPreferences.Editor editor;

            // Cleared first so a value from an earlier intent is not reused when the current
            // intent has no such extra.
            messageToRead = null;
            Bundle b = getIntent().getExtras();
            if (b != null) {
                if (b.containsKey("messageToRead")) {
                    messageToRead = b.getString("messageToRead");
                }

                // The presence of openPreReserve is recorded as an empty-string key, and the
                // start, duration, task type and dialog message extras are written in one apply.
                if (b.containsKey("openPreReserve")) {
                    editor = prefs.edit();
                    editor.putString("openPreReserve", "");
                    editor.putString("inicio", b.getString("inicio"));
                    editor.putString("duracao", b.getString("duracao"));
                    editor.putString("idTipoTarefa", b.getString("idTipoTarefa"));
                    editor.putString("messageDialog", b.getString("messageDialog"));
                    editor.apply();
                }
            }
        } catch (Exception e) {

        }

    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // unregisterReceiver throws when the receiver is not registered, for example if
            // registration failed in onResume, so the exception is ignored.
            this.unregisterReceiver(mConnectionDetector);
        } catch (Exception e) {

        }
    }

    private void importAssets() {
        editTextClubCode = (EditText) findViewById(R.id.editTextClubCode);
        // Each field gets a left icon sized by converting 20 dp with LayoutUtilities.dp2px.
        LayoutUtilities.setLeftDrawable(getApplicationContext(),
                editTextClubCode, R.drawable.text_field_icon_club_code_black,
                LayoutUtilities.dp2px(getApplicationContext(), 20));
        editTextUsername = (EditText) findViewById(R.id.editTextUsername);
        LayoutUtilities.setLeftDrawable(getApplicationContext(),
                editTextUsername,
                R.drawable.text_field_icon_username_black_new,
                LayoutUtilities.dp2px(getApplicationContext(), 20));
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        LayoutUtilities.setLeftDrawable(getApplicationContext(),
                editTextPassword,
                R.drawable.text_field_icon_password_black_new,
                LayoutUtilities.dp2px(getApplicationContext(), 20));

        buttonLogin = (Button) findViewById(R.id.bt_connect);
        bt_forgotpassword = (Button) findViewById(R.id.bt_forgotpassword);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);

        final SharedPreferences prefs = getSharedPreferences(
                "com.ovg_manager", Context.MODE_PRIVATE);
        // The club code field is used only when the app runs under the Demos package name and is
        // hidden otherwise.
        if (getPackageName().equals("com.syrevan.Demos")) {
            editTextClubCode.setVisibility(View.VISIBLE);
            // The saved club code is restored only when the code and both gym-name keys are all
            // stored, and focus then moves on to the username.
            if (prefs.contains("clubCode") && prefs.contains("GYM_NAME") && prefs.contains("GYM_NAME_LONG")) {
                editTextClubCode.setText(prefs.getString("clubCode", ""));
                editTextUsername.requestFocus();
            }
            editTextClubCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // When the field loses focus, the typed code and an error message are passed
                    // to Constants.updateGymName.
                    if (!hasFocus) {
                        Constants.updateGymName(VirtualGymLoginActivity.this, editTextClubCode
                                .getText().toString(), getString(R.string.club_code_error_message));
                    }
                }
            });
        } else {
            editTextClubCode.setVisibility(View.GONE);
        }
        CheckBox rememberMe = (CheckBox) findViewById(R.id.checkboxRememberMe);
        // autoLogin defaults to 1, so remember-me starts checked when nothing has been saved; the
        // listener below writes 1 or 0 back on every change.
        if (prefs.getInt("autoLogin", 1) == 1) {
            rememberMe.setChecked(true);
        } else {
            rememberMe.setChecked(false);
        }
        rememberMe
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {
                            prefs.edit().putInt("autoLogin", 1).apply();
                        } else {
                            prefs.edit().putInt("autoLogin", 0).apply();
                        }
                    }
                });

        bt_forgotpassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmailToChangePassword();
            }
        });
    }

    /**
     * Opens the forgot-password screen on top of this one without finishing the login screen.
     */
    private void sendEmailToChangePassword() {
        Intent i = new Intent(getApplicationContext(), VirtualGymForgotPasswordActivity.class);
        startActivity(i);
    }

    @Override
    public void loginError() {
        progressBar.setVisibility(View.GONE);
        buttonLogin.setEnabled(true);
    }

    /**
     * Inner receiver that reaches the activity's button and dialog helper directly; it is only
     * active while registered between onResume and onPause.
     */
    protected class ConnectionDetector extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The extra defaults to false, so a broadcast without it counts as connected and
            // re-enables the login button unless a login request is in progress.
            boolean noConnectivity = intent.getBooleanExtra(
                    ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (noConnectivity) {
                Log.i("Test", "No connection");
                showAlertDialogMessage("Erro",
                        getString(R.string.VirtualGymLoginActivity_3));
                buttonLogin.setEnabled(false);
            } else {
                buttonLogin.setEnabled(progressBar.getVisibility() != View.VISIBLE);
            }
        }

    }
}
