/*
 * Keeps a list of pending surveys and, when a matching opening id arrives, shows one of them in a
 * full-screen dialog where the user picks one to five stars and types a note, then posts both
 * answers to the server. The instance is normally reached through getSingletonInstance, which
 * keeps one object and the activity passed on its first call. addSurvey fills the list, and
 * checkForSurveys takes a survey out of it and calls showSurvey. showSurvey builds the dialog on
 * first use, fetches the survey's title and questions, and stores the question ids as view tags
 * that the Apply handler later reads. Apply only gets a listener after a star is tapped, so a rank
 * of at least 1 is always sent.
 */
package com.syrevan.FMFitnessMove.library.ovgSurveysUtilities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.R;
import com.syrevan.FMFitnessMove.library.Constants;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class OVGSurveyDialog{

    /**
     * Supplies the dialog context, shared preferences and strings, and is checked with isFinishing
     * before any progress dialog is dismissed or an alert is shown.
     */
    private CustomAppCompatActivity activity;
    /**
     * Once created, later calls to getSingletonInstance return this object with its first
     * activity, whatever activity they pass, until removeSingletonInstance clears it.
     */
    private static OVGSurveyDialog singletonInstance;

    /**
     * Holds at most one entry per idQuestionariosOVG, because addSurvey skips duplicates. An entry
     * is removed when checkForSurveys picks it.
     */
    private final ArrayList<OVGSurvey> allSurveys = new ArrayList<>();

    /**
     * The views' tags carry data between the fetch and the post: textViewtitulo holds the survey
     * id, textViewRankQuestion holds the id of the type 1 question, and editTextObs holds the id
     * of the type 3 question.
     */
    TextView textViewtitulo, textViewRankQuestion, textViewFechar;
    ImageView imageView1Star, imageView2Star, imageView3Star, imageView4Star, imageView5Star;
    EditText editTextObs;
    Button buttonApply;
    Dialog dialog;
    /**
     * 0 means no star is chosen yet, and 1 to 5 is the last star tapped. showSurvey resets it to 0
     * for each new survey.
     */
    int rank = 0;

    public OVGSurveyDialog(CustomAppCompatActivity activity){
        this.activity = activity;
    }

    /**
     * Returns the field itself, not a copy, so any change the caller makes also changes the
     * pending list.
     */
    public ArrayList<OVGSurvey> getAllSurveys(){
        return allSurveys;
    }

    /**
     * The activity argument is used only when no instance exists yet.
     */
    public static OVGSurveyDialog getSingletonInstance(CustomAppCompatActivity activity){
        if (singletonInstance == null) {
            singletonInstance = new OVGSurveyDialog(activity);
        }
        return singletonInstance;
    }

    /**
     * The next getSingletonInstance call then builds a new object with an empty list, no dialog
     * and the activity it is given.
     */
    public static void removeSingletonInstance(){
        singletonInstance = null;
    }

    /**
     * Scans the list linearly and keeps the first survey with a given idQuestionariosOVG. For
     * example, adding two surveys with id 7 leaves only the first one.
     */
    public void addSurvey(OVGSurvey survey){
        boolean toAdd = true;
        for (OVGSurvey old: allSurveys){
            if(old.idQuestionariosOVG == survey.idQuestionariosOVG){
                toAdd = false;
                break;
            }
        }
        if(toAdd){
            allSurveys.add(survey);
        }
    }

    /**
     * Picks the first survey whose fk_idAberturaQuestionarioOVG matches and removes it before
     * showing it, so this list offers it only once. When nothing matches, surveyToShow stays null
     * and no dialog opens.
     */
    public void checkForSurveys(int fkAberturaQuestionarioOVG){
        OVGSurvey surveyToShow = null;
        for(OVGSurvey survey: allSurveys){
            if(survey.fk_idAberturaQuestionarioOVG == fkAberturaQuestionarioOVG){
                surveyToShow = survey;
                break;
            }
        }
        allSurveys.remove(surveyToShow);
        if(surveyToShow != null){
            showSurvey(surveyToShow.idQuestionariosOVG);
        }
    }

    /**
     * The dialog is built once and reused. The stars, rank and typed text are reset here, and the
     * questions with their ids when this survey's answer arrives, so nothing of a previous survey
     * carries over.
     */
    public void showSurvey(final int idQuestionariosOVG) {
        // The views and listeners are created once, on the first call, and reused after that.
        if(dialog == null){
            setUpDialog();
        }
        // Apply starts in its inactive look with no listener. A star tap switches the background
        // and attaches the submit listener.
        buttonApply.setBackgroundResource(R.drawable.custom_buttom_background_3);
        buttonApply.setOnClickListener(null);
        editTextObs.setText("");
        imageView1Star.setImageResource(R.drawable.aval_quest_empty);
        imageView2Star.setImageResource(R.drawable.aval_quest_empty);
        imageView3Star.setImageResource(R.drawable.aval_quest_empty);
        imageView4Star.setImageResource(R.drawable.aval_quest_empty);
        imageView5Star.setImageResource(R.drawable.aval_quest_empty);
        rank = 0;
        SharedPreferences prefs = activity.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        RequestParams params = new RequestParams();
        params.put("idQuestionariosOVG", idQuestionariosOVG);

        // The GET uses the stored access token, which is written to the static
        // RestClient.currentToken just before the request.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        // The request is asynchronous, so the dialog appears only later, from onSuccess. onFailure
        // is empty, so a network failure shows nothing at all.
        RestClient.get("apiInquiriesOVG.php?method=getOVGInquiryById", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String resposta_post = "";

                try {
                    // If decoding fails, resposta_post stays empty, and the JSONObject constructor
                    // below throws into the catch, so no dialog is shown.
                    resposta_post = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject respostaJsonPost = new JSONObject(resposta_post);

                    // A flag other than 1, or any missing key, leaves the dialog hidden, because
                    // dialog.show() comes last in this block.
                    if (respostaJsonPost.getInt("successGetOVGInquiryById") == 1) {
                        textViewtitulo.setText(respostaJsonPost.getJSONObject("info").getString("titulo"));
                        // Apply reads this tag back as the survey id for the post.
                        textViewtitulo.setTag(idQuestionariosOVG);
                        // A previous survey's questions are cleared only now, as this survey's
                        // replace them, so a dialog still showing keeps ids that match its text.
                        editTextObs.setHint("");
                        editTextObs.setTag(null);
                        textViewRankQuestion.setText("");
                        textViewRankQuestion.setTag(null);
                        JSONArray perguntas = respostaJsonPost.getJSONArray("perguntas");
                        // Only type 1 (star question) and type 3 (text question) are used, and
                        // other types are ignored. If a type appears twice, the later entry wins.
                        // For example, types [1, 3, 1] leave the text and id of the third question
                        // on textViewRankQuestion.
                        for (int i = 0; i < perguntas.length(); i++){
                            JSONObject pergunta = perguntas.getJSONObject(i);
                            if(pergunta.getInt("fk_idTipoPergunta") == 1){
                                textViewRankQuestion.setText(pergunta.getString("pergunta"));
                                textViewRankQuestion.setTag(pergunta.getInt("idQuestionariosPerguntasOVG"));
                            }else if(pergunta.getInt("fk_idTipoPergunta") == 3){
                                editTextObs.setHint(pergunta.getString("pergunta"));
                                editTextObs.setTag(pergunta.getInt("idQuestionariosPerguntasOVG"));
                            }
                        }
                        dialog.show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

            }
        });
    }

    /**
     * setContentView has to run before importaAssets so that findViewById can find the layout's
     * views, and importaAssets has to run before setMainButtons, which attaches listeners to those
     * views.
     */
    private void setUpDialog() {
        dialog = new Dialog(activity, R.style.full_screen_dialog);
        dialog.setContentView(R.layout.ovg_survey_layout);
        importaAssets(dialog);
        setMainButtons();
    }

    private void importaAssets(Dialog dialog) {
        textViewtitulo = (TextView) dialog.findViewById(R.id.textViewtitulo);
        textViewRankQuestion = (TextView) dialog.findViewById(R.id.textViewRankQuestion);
        imageView1Star = (ImageView) dialog.findViewById(R.id.imageView1Star);
        imageView2Star = (ImageView) dialog.findViewById(R.id.imageView2Star);
        imageView3Star = (ImageView) dialog.findViewById(R.id.imageView3Star);
        imageView4Star = (ImageView) dialog.findViewById(R.id.imageView4Star);
        imageView5Star = (ImageView) dialog.findViewById(R.id.imageView5Star);
        editTextObs = (EditText) dialog.findViewById(R.id.editTextObs);
        buttonApply = (Button) dialog.findViewById(R.id.buttonApply);
        textViewFechar = (TextView) dialog.findViewById(R.id.textViewFechar);
    }

    /**
     * One listener handles all five stars and tells them apart by view id.
     */
    private void setMainButtons() {

        View.OnClickListener evaluateListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping star n fills stars 1 to n, empties the rest and sets rank to n. For
                // example, tapping star 3 fills three stars and sets rank to 3.
                if (v.getId() == R.id.imageView1Star) {
                    imageView1Star.setImageResource(R.drawable.aval_quest);
                    imageView2Star.setImageResource(R.drawable.aval_quest_empty);
                    imageView3Star.setImageResource(R.drawable.aval_quest_empty);
                    imageView4Star.setImageResource(R.drawable.aval_quest_empty);
                    imageView5Star.setImageResource(R.drawable.aval_quest_empty);
                    rank = 1;
                } else if (v.getId() == R.id.imageView2Star) {
                    imageView1Star.setImageResource(R.drawable.aval_quest);
                    imageView2Star.setImageResource(R.drawable.aval_quest);
                    imageView3Star.setImageResource(R.drawable.aval_quest_empty);
                    imageView4Star.setImageResource(R.drawable.aval_quest_empty);
                    imageView5Star.setImageResource(R.drawable.aval_quest_empty);
                    rank = 2;
                } else if (v.getId() == R.id.imageView3Star) {
                    imageView1Star.setImageResource(R.drawable.aval_quest);
                    imageView2Star.setImageResource(R.drawable.aval_quest);
                    imageView3Star.setImageResource(R.drawable.aval_quest);
                    imageView4Star.setImageResource(R.drawable.aval_quest_empty);
                    imageView5Star.setImageResource(R.drawable.aval_quest_empty);
                    rank = 3;
                } else if (v.getId() == R.id.imageView4Star) {
                    imageView1Star.setImageResource(R.drawable.aval_quest);
                    imageView2Star.setImageResource(R.drawable.aval_quest);
                    imageView3Star.setImageResource(R.drawable.aval_quest);
                    imageView4Star.setImageResource(R.drawable.aval_quest);
                    imageView5Star.setImageResource(R.drawable.aval_quest_empty);
                    rank = 4;
                } else if (v.getId() == R.id.imageView5Star) {
                    imageView1Star.setImageResource(R.drawable.aval_quest);
                    imageView2Star.setImageResource(R.drawable.aval_quest);
                    imageView3Star.setImageResource(R.drawable.aval_quest);
                    imageView4Star.setImageResource(R.drawable.aval_quest);
                    imageView5Star.setImageResource(R.drawable.aval_quest);
                    rank = 5;
                }
                // Each star tap attaches a new submit listener. That listener reads rank, the tags
                // and the typed text only when Apply is pressed.
                buttonApply.setBackgroundResource(R.drawable.custom_buttom_background_2);
                buttonApply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The progress dialog opens before the body is built. Every exit path
                        // below dismisses it.
                        final ProgressDialog progressDialog = ProgressDialog.show(activity,
                                activity.getString(R.string.VirtualGymTrainingDataActivity_1),
                                activity.getString(R.string.VirtualGymTrainingDataActivity_2));
                        JSONObject jsonToPost = new JSONObject();

                        try {
                            jsonToPost.put("typeOS", 8);
                            // Casting a null tag to int throws. So if the fetched survey had no
                            // type 1 or type 3 question, the catch closes the progress dialog and
                            // nothing is posted.
                            jsonToPost.put("idQuestionariosOVG",(int) textViewtitulo.getTag());

                            // The body has the form
                            // {"typeOS":8,"idQuestionariosOVG":id,"respostas":[{"idQuestionariosPerguntasOVG":rankId,"resposta":rank},{"idQuestionariosPerguntasOVG":obsId,"resposta":text}]}.
                            // For example, rank 4 with an empty note sends 4 and "".
                            JSONArray respostas = new JSONArray();
                            JSONObject rankRespostas = new JSONObject();
                            rankRespostas.put("idQuestionariosPerguntasOVG", (int) textViewRankQuestion.getTag());
                            rankRespostas.put("resposta", rank);
                            JSONObject obsRespostas = new JSONObject();
                            obsRespostas.put("idQuestionariosPerguntasOVG", (int) editTextObs.getTag());
                            obsRespostas.put("resposta", editTextObs.getText().toString());

                            respostas.put(rankRespostas);
                            respostas.put(obsRespostas);

                            jsonToPost.put("respostas", respostas);
                        }catch (Exception e){
                            e.printStackTrace();
                            progressDialog.dismiss();
                            return;
                        }

                        StringEntity entity = new StringEntity(jsonToPost.toString(), "UTF-8");
                        // The POST goes out with an empty token, unlike the GET in showSurvey. The
                        // static token stays empty afterwards for any other RestClient caller
                        // until something sets it again.
                        RestClient.currentToken = "";

                        RestClient.postJson(activity, Constants.BASE_URL, "apiInquiriesOVG.php?method=saveOVGInquiry", entity, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                String resposta_post = "";

                                try {
                                    resposta_post = new String(response, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    JSONObject respostaJsonPost = new JSONObject(resposta_post);
                                    // On success both the progress dialog and the survey dialog
                                    // close. The progress dialog is only dismissed while the
                                    // activity is still alive.
                                    if(new Integer(respostaJsonPost.getInt("successSaveOVGInquiry")) == 1){
                                        if (progressDialog != null && activity != null && !activity.isFinishing()) {
                                            progressDialog.dismiss();
                                        }
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                    }else{
                                        // The server's message is shown when the response has
                                        // one, otherwise the no-communication message.
                                        if (progressDialog != null && activity != null && !activity.isFinishing()) {
                                            progressDialog.dismiss();
                                            if(respostaJsonPost.has("message")) {
                                                showAlertDialogMessage(activity, "", respostaJsonPost.getString("message"));
                                            } else {
                                                showAlertDialogMessage(activity, activity.getString(R.string.no_comunication), activity.getString(R.string.no_comunication_message));
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // A response that cannot be decoded or parsed is reported with
                                    // the generic no-communication message. The survey dialog
                                    // stays open, so the user can press Apply again.
                                    if (progressDialog != null && activity != null && !activity.isFinishing()) {
                                        progressDialog.dismiss();
                                        showAlertDialogMessage(activity, activity.getString(R.string.no_comunication), activity.getString(R.string.no_comunication_message));
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                // On a network failure the user gets the same message, and the
                                // survey dialog and its answers remain in place for another try.
                                if (progressDialog != null && activity != null && !activity.isFinishing()) {
                                    progressDialog.dismiss();
                                    showAlertDialogMessage(activity, activity.getString(R.string.no_comunication), activity.getString(R.string.no_comunication_message));
                                }
                            }
                        });

                    }
                });

            }
        };

        imageView1Star.setOnClickListener(evaluateListener);
        imageView2Star.setOnClickListener(evaluateListener);
        imageView3Star.setOnClickListener(evaluateListener);
        imageView4Star.setOnClickListener(evaluateListener);
        imageView5Star.setOnClickListener(evaluateListener);
        textViewFechar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

        });
    }

    /**
     * Shows a simple alert whose Ok button only closes it. Any exception thrown while building or
     * showing it is swallowed, so callers never see a failure from here.
     */
    private static void showAlertDialogMessage(CustomAppCompatActivity activity, String title, String message) {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialog.create().show();
        } catch (Exception e) {

        }
    }
}
