/*
 * Acts as a thread's uncaught-exception handler that posts a JSON crash report to the app's
 * backend and then passes the crash on to the handler saved when this object was built. Reporting
 * is skipped for some stored user values. Otherwise the report holds the top stack frame as a
 * title, the full stack trace, the language, the time, the SDK level, the app version code and the
 * stored employee number. The send goes through RestClient asynchronously and its outcome is
 * ignored; every path ends by calling the saved default handler.
 */
package com.syrevan.FMFitnessMove.ExceptionHandler;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.FMFitnessMove.library.Constants;
import com.syrevan.FMFitnessMove.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

    Application application;
    private Thread.UncaughtExceptionHandler defaultUEH;

    public CustomExceptionHandler(Application application) {
        this.application = application;
        // Read once at construction, so this is whichever handler was the default before this
        // object. If this object were already the default at that moment, the later calls would
        // chain back to itself.
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * No report is sent when the numFuncionario preference is empty or "2", or when the username
     * is "profovg". In those cases the default handler is still called before the early return.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {

        // Declared outside the try so the stored value still reaches the report body below. It
        // stays empty if reading the preferences fails.
        String numFuncionario = "";
        try{
            // Same preference file that VirtualGymWebCloseTask reads for the token and employee
            // number.
            SharedPreferences prefs = application.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            numFuncionario = prefs.getString("numFuncionario", "");
            // Any exception from these checks is swallowed and execution falls through to building
            // the report, so a failed check never stops a report from being sent.
            try{
                if(numFuncionario.equals("")){
                    defaultUEH.uncaughtException(t, e);
                    return;
                }else if(numFuncionario.equals("2")){
                    defaultUEH.uncaughtException(t, e);
                    return;
                }
                String username = prefs.getString("username", "");
                if(username.equals("profovg")){
                    defaultUEH.uncaughtException(t, e);
                    return;
                }
            }catch(Exception e1){

            }

        }catch(Exception e3){


        }

        // Any exception while building or queuing the report is printed and swallowed, so the
        // default handler at the end still runs.
        try {

            String appVersion;
            try {
                // The integer versionCode is turned into a decimal string; "Desconhecida" is used
                // when the package lookup fails.
                appVersion = "" + application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e2) {
                appVersion = "Desconhecida";
            }
            String title = "";

            StringBuilder systemInfo = new StringBuilder();
            StackTraceElement[] arr = e.getStackTrace();
            if (arr.length > 0) {
                StackTraceElement stackLine = arr[0];

                title += ".";
                title += stackLine.getClassName();
                title += ".";
                title += stackLine.getMethodName();
                title += ".";
                title += stackLine.getLineNumber();

            }
            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            // printStackTrace writes the full trace, including any "Caused by" chains, into the
            // StringWriter.
            e.printStackTrace(printWriter);
            String stacktrace = result.toString();
            systemInfo.append("");
            // Each section is a label line, then its value, then a dashed separator.
            systemInfo.append("Idioma: \n");
            systemInfo.append(RestClient.lang);
            systemInfo.append("\n-------------------------------------------------\n");
            systemInfo.append("Hora do Crash: \n");
            Date now = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            systemInfo.append(sdf.format(now));
            systemInfo.append("\n-------------------------------------------------\n");
            systemInfo.append("Versão do SDK: \n");
            systemInfo.append(Build.VERSION.SDK_INT);
            systemInfo.append("\n-------------------------------------------------\n");
            systemInfo.append("Versão da App: \n");
            systemInfo.append(appVersion);
            systemInfo.append("\n-------------------------------------------------\n");
            systemInfo.append("Número de funcionário: \n");
            systemInfo.append(numFuncionario);
            systemInfo.append("\n-------------------------------------------------\n");
            systemInfo.append("Mensagem: \n");
            // A null message is appended as the text "null" by StringBuilder.
            systemInfo.append(e.getMessage());
            systemInfo.append("\n-------------------------------------------------\n");
            systemInfo.append("Mensagem2: \n");
            systemInfo.append(e.getLocalizedMessage());
            systemInfo.append("\n-------------------------------------------------\n");
            systemInfo.append("StackTrace: \n");
            systemInfo.append(stacktrace);
            systemInfo.append("\n-------------------------------------------------\n");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("title", title);
            jsonObject.put("message", systemInfo);

            // Every report carries the same four fixed labels.
            JSONArray jsonArray = new JSONArray();
            jsonArray.put("Crash_Report");
            jsonArray.put("Android");
            jsonArray.put("Manager");
            jsonArray.put("FMFitnessMove");
            jsonObject.put("labels", jsonArray);
            // Encoded as UTF-8 so that accented characters in the body are sent intact.
            StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
            // The path is relative to Constants.BASE_URL. Both callbacks are empty, so neither a
            // success nor a failure of the send is logged or retried.
            RestClient.postJson(application.getApplicationContext(), Constants.BASE_URL, "apiUsers.php?method=sendCrashingErrorToJira", entity, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                }

            });



        } catch (Exception e2) {

            e2.printStackTrace();
        }

        //call original handler
        defaultUEH.uncaughtException(t, e);
    }



}
