/*
 * Keeps one shared instance that requests a new access token from the server with the username and
 * password stored in shared preferences. A stored token goes to both the preferences and
 * RestClient.currentToken. Callers first register a TokenObserver, then call generateAccessToken,
 * and each registered observer is told the outcome once and then dropped. A static counter of
 * attempts stops the requests once it passes MAXIMO_PEDIDOS.
 */
package com.syrevan.FMFitnessMove.library.tokenObserver;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.FMFitnessMove.library.Constants;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessTokenUtilities implements Subject {

    public static final int TOKEN_GERADO = 1;
    public static final int TOKEN_NAO_GERADO = 0;

    // token requests since a caller last set it to 0; past MAXIMO_PEDIDOS the session ends
    public static int maxRequest = 0;
    /**
     * Starting from maxRequest 0, five calls send a request; the sixth and later ones fail at once
     * without going to the network, until maxRequest is set back to 0.
     */
    private static final int MAXIMO_PEDIDOS = 5;

    private static AccessTokenUtilities instance;

    private ArrayList<TokenObserver> observers = new ArrayList<>();

    private AccessTokenUtilities() {
    }

    /**
     * The instance is created on the first call and then returned every time after that.
     */
    public static Subject getInstance() {
        if (instance == null) {
            instance = new AccessTokenUtilities();
        }
        return instance;
    }

    @Override
    public void registerObserver(TokenObserver observer) {
        // A repeated registration is ignored, so an observer gets one call per notification.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    // progressDialog: a ProgressDialog, a ProgressBuilder or null; it is dismissed once the answer is in
    public void generateAccessToken(final Activity activity, Context context, final Object progressDialog) {
        maxRequest++;
        if (maxRequest > MAXIMO_PEDIDOS) {
            LayoutUtilities.dismissDialog(activity, progressDialog);
            notifyObservers(TOKEN_NAO_GERADO);
            return;
        }

        final SharedPreferences prefs = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("username", prefs.getString("username", ""));
            jsonObject.put("password", prefs.getString("password", ""));
            jsonObject.put("typeOS", 8);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity se = new StringEntity(jsonObject.toString(), "UTF-8");
        // The old token is cleared before the request, so it stays empty if the request fails or
        // the server refuses.
        RestClient.currentToken = "";
        RestClient.postJson(context, Constants.BASE_URL, "apiUsers.php?method=generateTokenByEmployee", se, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                int result = TOKEN_NAO_GERADO;
                try {
                    JSONObject jResponse = new JSONObject(new String(responseBody, "UTF-8"));
                    // Only a value of 1 stores the token; any other value, a missing key or a body
                    // that is not JSON ends in the catch or skips the branch, and the result stays
                    // TOKEN_NAO_GERADO.
                    if (Integer.parseInt(jResponse.getString("successGenerateTokenByEmployee")) == 1) {
                        String token = jResponse.getString("token");
                        prefs.edit().putString("accessToken", token).apply();
                        RestClient.currentToken = token;
                        result = TOKEN_GERADO;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The dialog is dismissed before observers run, on every path: success, refusal
                // and failure.
                LayoutUtilities.dismissDialog(activity, progressDialog);
                notifyObservers(result);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                LayoutUtilities.dismissDialog(activity, progressDialog);
                notifyObservers(TOKEN_NAO_GERADO);
            }
        });
    }

    // each observer is told once; one that asks again registers again
    private void notifyObservers(int result) {
        // The copy is taken and the list cleared before the loop, so an observer that registers
        // again inside onTokenChange waits for the next round, and the loop does not iterate a
        // list that is being changed.
        ArrayList<TokenObserver> toNotify = new ArrayList<>(observers);
        observers.clear();
        for (TokenObserver observer : toNotify) {
            observer.onTokenChange(result);
        }
    }
}
