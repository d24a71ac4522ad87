package com.syrevan.FMFitnessMove;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MenuItem;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.ListaPlanoTreino;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.FMFitnessMove.library.tokenObserver.Subject;
import com.syrevan.FMFitnessMove.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the screens of a client's records (physical evaluations, questionnaires, training plans,
 * body images) share: a progress dialog while a call runs, the server's answer read as JSON, a new
 * access token asked for when the server refuses the current one (the call is then made again),
 * the way back to the login when no new token is given, and Home closing the screen.
 */
public abstract class ClientRecordsActivity extends CustomAppCompatActivity implements TokenObserver {

    /** What a screen does with the server's answer to a call. */
    protected interface Answer {
        void read(JSONObject answer) throws JSONException;
    }

    /** The call to make again once a new access token is given. */
    private Runnable toRepeat = null;
    protected ProgressDialog progressDialog;

    @Override
    protected void onDestroy() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /** Home closes the screen. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void showProgressDialog() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(this, "", getString(R.string.wait_please_label));
        }
    }

    protected void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * GETs the method (a path of the API with its method) and hands the answer on; "repeat" makes
     * the same call again after a new access token. An answer that can't be read, or no answer,
     * is reported as a failed communication.
     */
    protected void call(String method, RequestParams params, final Runnable repeat, final Answer answer) {
        showProgressDialog();
        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.get(method, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                dismissProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(new String(response, "UTF-8"));
                    if (!tokenRefused(jsonObject, repeat)) {
                        answer.read(jsonObject);
                    }
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                dismissProgressDialog();
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * True when the answer's status (outside 2xx) says the access token was refused: a new one is
     * asked for, and "repeat" runs once it is given.
     */
    protected boolean tokenRefused(JSONObject answer, Runnable repeat) throws JSONException {
        if (!answer.has("status") || (answer.getInt("status") >= 200 && answer.getInt("status") <= 299)) {
            return false;
        }
        toRepeat = repeat;
        Subject accessTokenUtilities = AccessTokenUtilities.getInstance();
        accessTokenUtilities.registerObserver(this);
        ((AccessTokenUtilities) accessTokenUtilities).generateAccessToken(this, getApplicationContext(), progressDialog);
        return true;
    }

    /**
     * The answer of a delete: success reloads the list ("reload"); otherwise the server's message,
     * or the general error, under the title.
     */
    protected void readDelete(JSONObject answer, String successKey, String title, Runnable reload) throws JSONException {
        if (answer.getInt(successKey) == 1) {
            reload.run();
        } else if (answer.has("message")) {
            showAlertDialogMessage(title, answer.getString("message"));
        } else {
            showAlertDialogMessage(title, getString(R.string.screens_delete_error));
        }
    }

    /** Asks first, then runs the delete. */
    protected void confirmDelete(String title, String message, final Runnable delete) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                delete.run();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    protected void showAlertDialogMessage(String title, String message) {
        if (isFinishing())
            return;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.create().show();
    }

    //
    // Observer
    //
    @Override
    public void onTokenChange(Integer success) {
        Runnable repeat = toRepeat;
        toRepeat = null;
        if (success == AccessTokenUtilities.TOKEN_GERADO) {
            if (repeat != null) {
                repeat.run();
            }
        } else {
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            Intent intent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }
}
