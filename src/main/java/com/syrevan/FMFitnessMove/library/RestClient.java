/*
 * Sends the app's HTTP requests through one shared asynchronous client and retries them after
 * renewing the access token. get, postJson and postImage add the bearer token and language
 * headers, count the request under a text key in calledMethods, and wrap the caller's handler. The
 * wrapper reads the JSON status field: 200 goes to the caller, while 110 or 111 calls
 * generateToken, which logs in with the stored credentials and replays the same request. Anything
 * else, or more than maximoTentativas attempts, becomes a failure. A rejected renewal closes all
 * progress dialogs and opens the login screen.
 */
package com.syrevan.FMFitnessMove.library;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.MainActivity;
import com.syrevan.FMFitnessMove.OnVirtualGym;
import com.syrevan.FMFitnessMove.VirtualGymMainLoginActivity;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RestClient {

    /**
     * One client shared by every request; headers added to it are kept and apply to later requests
     * as well.
     */
    public static AsyncHttpClient client = new AsyncHttpClient();

    public static final String TAG = "RESTCLIENT";
    public static String currentToken = "";
    public static String lang = "";
    public Context context;

    /**
     * Recreates the client only if it is null, then sets 300000 ms connect, response and overall
     * timeouts on every call.
     */
    public static AsyncHttpClient getInstance(){
        if(client == null){
            client = new AsyncHttpClient();
        }

        client.setConnectTimeout(300000);
        client.setResponseTimeout(300000);
        client.setTimeout(300000);
        return client;
    }


    /**
     * Attempt count per request key. A key is removed once its request succeeds or fails, so only
     * replays after a token renewal raise it above 1.
     */
    static HashMap<String,Integer> calledMethods = new HashMap<String, Integer>();
    /**
     * Example: the first call for a key stores 0 then 1; a replay after a token renewal raises it
     * to 2.
     */
    static void addMethodToStack(String methodTag){
        if(!calledMethods.containsKey(methodTag)){
            calledMethods.put(methodTag,0);
        }

        calledMethods.put(methodTag,calledMethods.get(methodTag)+1);
    }

    static void removeMethodFromStack(String methodTag){
        calledMethods.remove(methodTag);
    }

    /**
     * Highest attempt count still handled normally; with 2, a request whose key reaches 3 is
     * treated as status 500.
     */
    public static int maximoTentativas = 2;

    /**
     * Returns the status field of the JSON body, or 200 when the field is missing or the body is
     * not a JSON object; the HTTP status code and headers are not consulted.
     */
    private static int getStatus(int statusCode, Header[] headers, byte[] response) {
        int status = 200;
        String connectionResponse = "";
        try {
            connectionResponse = new String(response, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // read the "status" field of the response, if present
        try {
            JSONObject jResponse = new JSONObject(connectionResponse);

            if (jResponse.has("status")) {
                status = jResponse.getInt("status");
            } else {
                status = 200;
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return status;
    }

    /**
     * Returns at once when OnVirtualGym.onVirtualGym is null, and the caller's handler then
     * receives no callback.
     */
    private static void generateToken(final String method, final String url, final RequestParams params, final Context context, final StringEntity stringEntity, final HttpEntity httpEntity, final AsyncHttpResponseHandler responseHandler) {
        if(OnVirtualGym.onVirtualGym == null){
            return;
        }
        final SharedPreferences prefs = OnVirtualGym.onVirtualGym.getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE);
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("username", prefs.getString("username", ""));
            jsonObject.put("password", prefs.getString("password", ""));
            jsonObject.put("typeOS",8);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity se = new StringEntity(jsonObject.toString(),"UTF-8");
        // Cleared so no request adds a bearer header until the new token arrives.
        currentToken = "";
        // Goes through postJsonAux like any other request, so the token call is itself counted and
        // status-checked.
        postJson(OnVirtualGym.onVirtualGym.getApplicationContext(), Constants.BASE_URL,"apiUsers.php?method=generateTokenByEmployee", se, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String connectionResponse = "";
                try {
                    connectionResponse = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jResponse = new JSONObject(connectionResponse);

                    // The field must parse to 1. Any other value counts as rejected credentials
                    // and logs out, while a missing field or unparsable body falls to the catch
                    // and fails the original request.
                    if (Integer.parseInt(jResponse.getString("successGenerateTokenByEmployee")) == 1){
                        String token = jResponse.getString("token");
                        prefs.edit().putString("accessToken", token).apply();
                        currentToken = token;

                        // Replays the original call by its method name; because currentToken is
                        // now set, the replay adds the new bearer header.
                        if(method.equals("get")){
                            RestClient.get(url,params,responseHandler);
                        }else if(method.equals("postJsonAux")){
                            RestClient.postJsonAux(context, url,stringEntity,responseHandler);
                        }else if(method.equals("postImage")){
                            RestClient.postImage(context, url,httpEntity,responseHandler);
                        }
                    }else{
                        // Logout path: clears the training plan singleton, closes every registered
                        // spinner, and starts the login screen in a new task.
                        ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
                        try{
                            // Iterates over a copy because dismissProgressDialog removes each
                            // builder from allOpenDialogs.
                            for(ProgressBuilder builder: new ArrayList<>(ProgressBuilder.allOpenDialogs)){
                                    builder.dismissProgressDialog();
                            }
                        }catch (Exception e){}

                        Intent intent = new Intent(OnVirtualGym.onVirtualGym.getApplicationContext(), VirtualGymMainLoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        OnVirtualGym.onVirtualGym.startActivity(intent);

                        // Finishes the main activity and drops its static reference.
                        if(MainActivity.instance != null){
                            MainActivity.instance.finish();
                            MainActivity.instance = null;
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    responseHandler.onFailure(statusCode, headers, responseBody, new Throwable());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A transport failure of the token request is reported as a failure of the
                // original request.
                responseHandler.onFailure(statusCode, headers, responseBody, error);
            }
        });
    }

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {

        getInstance();
        // Authorization, Content-type and Accept-Language are added only when a token exists.
        if(!currentToken.equals("")){
            client.addHeader("Authorization", "Bearer "+currentToken);
            client.addHeader("Content-type","application/json");
            client.addHeader("Accept-Language",lang);
        }
        Log.i(TAG, "get: " + getAbsoluteUrl(url));
        Log.i(TAG, "params: " + params.toString());
        // The wrapper keeps everything needed to replay this call after a token renewal.
        CustomAsyncHttpResponseHandler customAsyncHttpResponseHandler = new CustomAsyncHttpResponseHandler("get",url,params,null,null,null,responseHandler);
        // Counted before sending, so the wrapper sees at least 1 when the response arrives.
        RestClient.addMethodToStack(customAsyncHttpResponseHandler.getMethodTag());

        client.get(getAbsoluteUrl(url), params, customAsyncHttpResponseHandler);
    }

    /**
     * Expects an absolute URL, which the postJson overloads build; Accept-Language is added even
     * without a token.
     */
    private static void postJsonAux(Context context, String url, StringEntity se, AsyncHttpResponseHandler responseHandler) {

        getInstance();
        if(!currentToken.equals("")){
            client.addHeader("Authorization", "Bearer "+currentToken);
        }
        client.addHeader("Accept-Language",lang);

        Log.i(TAG, "postJson: " + url);
        CustomAsyncHttpResponseHandler customAsyncHttpResponseHandler = new CustomAsyncHttpResponseHandler("postJsonAux",url,null,context,se,null,responseHandler);
        RestClient.addMethodToStack(customAsyncHttpResponseHandler.getMethodTag());
        client.post(context, url, se, "application/json", customAsyncHttpResponseHandler);
    }

    public static void postImage(Context context, String url, HttpEntity entity, AsyncHttpResponseHandler responseHandler) {

        getInstance();
        if(!currentToken.equals("")){
            client.addHeader("Authorization", "Bearer "+currentToken);
        }
        client.addHeader("Accept-Language",lang);

        Log.i(TAG, "postImage: " + getAbsoluteUrl(url));

        CustomAsyncHttpResponseHandler customAsyncHttpResponseHandler = new CustomAsyncHttpResponseHandler("postImage",url,null,context,null,entity,responseHandler);
        RestClient.addMethodToStack(customAsyncHttpResponseHandler.getMethodTag());

        // The body is sent as image/jpeg to BASE_URL plus the relative url.
        client.post(context, getAbsoluteUrl(url), entity, "image/jpeg", customAsyncHttpResponseHandler);
    }

    public static void postJson(final Context context, String url, StringEntity se, AsyncHttpResponseHandler responseHandler) {
        postJsonAux(context, getAbsoluteUrl(url), se, responseHandler);
    }

    /**
     * hostname is prefixed verbatim, as generateToken does with Constants.BASE_URL and
     * "apiUsers.php?method=generateTokenByEmployee".
     */
    public static void postJson(final Context context, String hostname, String url, StringEntity se, AsyncHttpResponseHandler responseHandler) {
        postJsonAux(context, hostname + url, se, responseHandler);
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        Log.i("URL", Constants.BASE_URL + relativeUrl);
        return Constants.BASE_URL + relativeUrl;
    }

    /**
     * Wraps the caller's handler and remembers the request, so it can turn server status codes
     * into success, token renewal or failure.
     */
    private static class CustomAsyncHttpResponseHandler extends AsyncHttpResponseHandler{

        String method;
        String url;
        RequestParams params;
        Context context;
        StringEntity stringEntity;
        HttpEntity httpEntity;
        AsyncHttpResponseHandler responseHandler;

        /**
         * Example: a get of "x.php" with no params gives "get---x.php---null---null". For JSON
         * posts the last part is the body text, so identical requests share one counter.
         */
        public String getMethodTag(){
            String methodTag = method+ "---"+url;
            if(params != null){
                methodTag += "---"+params.toString();
            }else{
                methodTag += "---"+null;
            }
            try {
                methodTag += "---"+EntityUtils.toString(stringEntity);
            } catch (Exception e) {
                methodTag += "---"+null;
            }

            return methodTag;
        }

        public CustomAsyncHttpResponseHandler(String method, String url, RequestParams params, Context context, StringEntity stringEntity, HttpEntity httpEntity, AsyncHttpResponseHandler responseHandler) {
            this.method = method;
            this.url = url;
            this.params = params;
            this.context = context;
            this.stringEntity = stringEntity;
            this.httpEntity = httpEntity;
            this.responseHandler = responseHandler;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] response) {

            // A missing key means the count was removed meanwhile, for instance by an identical
            // request finishing first; it is re-added as 1.
            Integer nTentativas = calledMethods.get(getMethodTag());
            if(nTentativas == null){
                RestClient.addMethodToStack(getMethodTag());
                nTentativas = calledMethods.get(getMethodTag());
            }

            int status = getStatus(statusCode, headers, response);


            // Past the attempt limit, the response is failed whatever its body says, which ends
            // the renewal loop.
            if(nTentativas > maximoTentativas){
                status = 500;
            }

            // get corresponding action to status
            switch (status) {
                // 110 and 111 share the renewal branch; the key stays in calledMethods, so the
                // replay raises its count.
                case 110:
                    case 111:
                        RestClient.generateToken(method, url,params,context,stringEntity,httpEntity, responseHandler);
                        break;
                    case 200:
                        RestClient.removeMethodFromStack(getMethodTag());
                        responseHandler.onSuccess(statusCode, headers, response);
                            break;
                        default:
                            // Every other status, including the forced 500, goes to the caller as
                            // a failure with the original HTTP code and body.
                            RestClient.removeMethodFromStack(getMethodTag());

                            responseHandler.onFailure(statusCode, headers, response, new Throwable());
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // Transport-level failures end the request at once, without a retry.
            RestClient.removeMethodFromStack(getMethodTag());
            responseHandler.onFailure(statusCode, headers, responseBody, error);
        }
    }
}
