/*
 * Base activity that reports, at most once per day for each employee and area, which app area is
 * in use. onResume replaces any pending post of the runnable with a new one 3 s later, and onPause
 * sets paused so that a run arriving after the pause does nothing. The runnable maps the concrete
 * activity type to an access id; for MainActivity it uses the section title, and in one section
 * the current fragment as well. sendUsageDateToServer(id) then checks today's log in
 * SharedPreferences and posts the id to the server. On a successful response it queues any surveys
 * the server returns and appends the id to today's log, so the same area is not sent again that
 * day.
 */
package com.syrevan.FMFitnessMove.library;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.FMFitnessMove.MainActivity;
import com.syrevan.FMFitnessMove.R;
import com.syrevan.FMFitnessMove.VirtualGymAddImages;
import com.syrevan.FMFitnessMove.VirtualGymCompareImages;
import com.syrevan.FMFitnessMove.VirtualGymEditPhyEvalActivity;
import com.syrevan.FMFitnessMove.VirtualGymInsertDataActivity;
import com.syrevan.FMFitnessMove.VirtualGymListExercisesActivity;
import com.syrevan.FMFitnessMove.VirtualGymMainActivity;
import com.syrevan.FMFitnessMove.VirtualGymManageExercisesValuesActivity;
import com.syrevan.FMFitnessMove.VirtualGymManageTrainPlanAddExerciseAtivity;
import com.syrevan.FMFitnessMove.VirtualGymManageTrainPlanAtivity;
import com.syrevan.FMFitnessMove.VirtualGymManageTrainPlanGeneralInfoAtivity;
import com.syrevan.FMFitnessMove.VirtualGymOnlineReservActivity;
import com.syrevan.FMFitnessMove.VirtualGymPhysicalCondictionData;
import com.syrevan.FMFitnessMove.VirtualGymPhysicalEvaluationActivity;
import com.syrevan.FMFitnessMove.VirtualGymTrainingDataActivity;
import com.syrevan.FMFitnessMove.VirtualGymTrainingPlanHistoryActivity;
import com.syrevan.FMFitnessMove.library.ovgSurveysUtilities.OVGSurvey;
import com.syrevan.FMFitnessMove.library.ovgSurveysUtilities.OVGSurveyDialog;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomAppCompatActivity extends AppCompatActivity {


    /**
     * Starts as true so the runnable does nothing until onResume has run.
     */
    boolean paused = true;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so the
     * runnable runs on that thread.
     */
    final Handler handler = new Handler();

    Runnable runnable = new Runnable() {
        public void run() {

            // onPause does not remove pending callbacks, so this check is what stops a delayed run
            // after the activity has paused.
            if (paused)
                return;

            // id stays null when MainActivity shows section3 without a
            // VirtualGymOnlineReservActivity fragment, and in that case nothing is sent.
            Integer id = null;

            // MainActivity hosts several sections, so it is told apart by comparing its current
            // title with the string resources.
            if (CustomAppCompatActivity.this instanceof MainActivity){
                String title = ((MainActivity)CustomAppCompatActivity.this).mTitle.toString();
                if (title.equals(getString(R.string.title_section1))){
                    id = ConstantsNew.CLIENTS_MANAGMENT_ACCESS;
                }else if (title.equals(getString(R.string.title_section2))){
                    id = ConstantsNew.TASKS_MANAGMENT_ACCESS;
                }else if (title.equals(getString(R.string.title_Notifications))){
                    id = ConstantsNew.NOTIFICATION_ACCESS;
                }else if (title.equals(getString(R.string.title_section4))){
                    id = ConstantsNew.SCHEDULE_ACCESS;
                }else if (title.equals(getString(R.string.title_section3))){
                    Fragment currentFragment = ((MainActivity)CustomAppCompatActivity.this).getCurrentFragment();

                    if (currentFragment instanceof VirtualGymOnlineReservActivity){
                        // A reservation fragment with id 0 counts as group classes; any other id
                        // counts as other reserves.
                        if (((VirtualGymOnlineReservActivity)currentFragment).id == 0){
                            id = ConstantsNew.GROUP_CLASSES_ACCESS;
                        }else{
                            id = ConstantsNew.OTHER_RESERVES_ACCESS;
                        }
                    }

                }else{
                    // A MainActivity title that matches no known section falls back to general
                    // access.
                    id = ConstantsNew.GERAL_ACCESS;
                }
            }else if (CustomAppCompatActivity.this instanceof VirtualGymTrainingPlanHistoryActivity ||
                    CustomAppCompatActivity.this instanceof VirtualGymManageTrainPlanAtivity ||
                    CustomAppCompatActivity.this instanceof VirtualGymListExercisesActivity ||
                    CustomAppCompatActivity.this instanceof VirtualGymManageExercisesValuesActivity ||
                    CustomAppCompatActivity.this instanceof VirtualGymManageTrainPlanGeneralInfoAtivity ||
                    CustomAppCompatActivity.this instanceof VirtualGymManageTrainPlanAddExerciseAtivity ||
                    CustomAppCompatActivity.this instanceof VirtualGymTrainingDataActivity||
                    CustomAppCompatActivity.this instanceof VirtualGymMainActivity ||
                    CustomAppCompatActivity.this instanceof VirtualGymInsertDataActivity){
                id = ConstantsNew.TRAINING_PLAN_ACCESS;
            }else if (CustomAppCompatActivity.this instanceof VirtualGymPhysicalEvaluationActivity ||
                    CustomAppCompatActivity.this instanceof VirtualGymPhysicalCondictionData ||
                    CustomAppCompatActivity.this instanceof VirtualGymEditPhyEvalActivity ||
                    CustomAppCompatActivity.this instanceof VirtualGymCompareImages ||
                    CustomAppCompatActivity.this instanceof VirtualGymAddImages){
                id = ConstantsNew.PHYS_EVAL_ACCESS;
            }else{
                // Any other activity type is logged as general access.
                id = ConstantsNew.GERAL_ACCESS;
            }

            if (id != null)
                sendUsageDateToServer(id);

        }
    };

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        sendUsageDateToServer();
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    public void sendUsageDateToServer(){

        // Removing the callbacks before posting leaves only one pending run; for example, resuming
        // at 0 s and again at 2 s gives a single run at 5 s.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable,3000);

    }

    public void sendUsageDateToServer(Integer id){
        if (id == null)
            return;

        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        String numFuncionario = prefs.getString("numFuncionario", "");
        // With no stored employee number, nothing is logged or sent.
        if (numFuncionario.equals("")){
            return;
        }

        // One key per employee and day, formatted as yyyy-MM-dd with the default locale and time
        // zone.
        String key = "logAreas_"+numFuncionario+"_"+new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        //Delete all Olders dates on prefences
        Map<String, ?> allEntries = prefs.getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()){
            String keyToVer = entry.getKey();
            // Stale keys from earlier days for this employee are removed. The check includes the
            // trailing '_', so keys of a longer number that starts the same way do not match.
            if (keyToVer.startsWith("logAreas_"+numFuncionario+"_") && !keyToVer.equals(key)){
                // Each stale key is removed with its own apply call.
                prefs.edit().remove(keyToVer).apply();
            }
        }

        String logAreas = prefs.getString(key, "");

        // Today's log holds ids joined by ';', so "3;7" becomes ["3","7"] and id 7 returns early;
        // an empty log splits into [""], which matches no id.
        ArrayList<String> logAreasArray = new ArrayList<>(Arrays.asList( logAreas.split(";")));
        if (logAreasArray.contains(String.valueOf(id))) // Se já tiver logged nao fazer novamente
            return;

        // Request body with the employee number, the OS type code, the access id and the SDK
        // level.
        JSONObject userRequestParams = new JSONObject();
        try {


            userRequestParams.put("numFuncionario",numFuncionario);
            userRequestParams.put("typeOS",8); // 8 é o tipo para android
            userRequestParams.put("fk_idOperacoesUtilizador",id);
            userRequestParams.put("versionOS",android.os.Build.VERSION.SDK_INT);

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        StringEntity entity = new StringEntity(userRequestParams.toString(), "UTF-8");
        RestClient.currentToken = "";
        // The response arrives asynchronously through the callbacks below.
        RestClient.postJson(this, Constants.BASE_URL, "apiUsers.php?method=addUserOperation", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String responseBodyString = "";
                try {
                    // If decoding fails the body stays "", parsing then throws, and the catch
                    // below drops the response, so the id is not recorded.
                    responseBodyString = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {

                    JSONObject jo = new JSONObject(responseBodyString);

                    Integer successAddUserOperation = jo.getInt("successAddUserOperation");

                    // The id is recorded only when the server reports success, so any error or
                    // failure leaves it to be sent again on a later resume.
                    if (successAddUserOperation == 1){

                        // A single dialog instance is shared, and the surveys from each response
                        // are added to it.
                        OVGSurveyDialog ovgSurveyDialog = OVGSurveyDialog.getSingletonInstance(CustomAppCompatActivity.this);

                        if (jo.has("userInquiries")) {
                            JSONArray jsonArray = jo.getJSONArray("userInquiries");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                // Each entry must hold both integer fields; a bad entry throws and
                                // skips the rest, including recording the id.
                                OVGSurvey ovgSurvey = new OVGSurvey(jsonObject.getInt("idQuestionariosOVG"),jsonObject.getInt("fk_idAberturaQuestionarioOVG"));
                                ovgSurveyDialog.addSurvey(ovgSurvey);
                            }
                        }
                        // Called even when the response lists no surveys.
                        ovgSurveyDialog.checkForSurveys(1);

                        // Appends to today's log; for example, "3" with id 7 becomes "3;7", and a
                        // missing key stores the id alone.
                        if (prefs.contains(key)){
                            String valorToSAve = prefs.getString(key, "");
                            valorToSAve +=";"+String.valueOf(id);
                            prefs.edit().putString(key, valorToSAve).apply();
                        }else {
                            prefs.edit().putString(key,String.valueOf(id)).apply();
                        }

                    }

                } catch (Exception e) {
                }
            }

            // Failures are ignored, and because the id is not recorded the report is retried on a
            // later resume.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

}
