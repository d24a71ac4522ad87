/*
 * Builds the list rows for a member's training plans and handles the per-row actions: open or
 * start a plan, edit, delete, and archive. Each row shows the plan's number, name, dates,
 * objectives, author photo and a status circle. The constructor finds the plan with the highest
 * scheme number and writes it and its id into the history activity. The start, delete and archive
 * actions send requests through RestClient, using the access token read from shared preferences,
 * and their responses update the plan lists and redraw the adapter. When a start or delete
 * response reports a non-2xx status, the adapter registers as a token observer, records which
 * request to repeat, and onTokenChange either repeats it or sends the user to the login screen.
 */
package com.syrevan.FMFitnessMove.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.R;
import com.syrevan.FMFitnessMove.VirtualGymListUsersActivity;
import com.syrevan.FMFitnessMove.VirtualGymMainLoginActivity;
import com.syrevan.FMFitnessMove.VirtualGymManageTrainPlanAtivity;
import com.syrevan.FMFitnessMove.VirtualGymTrainingPlanHistoryActivity;
import com.syrevan.FMFitnessMove.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.FMFitnessMove.library.tokenObserver.Subject;
import com.syrevan.FMFitnessMove.library.tokenObserver.TokenObserver;
import com.syrevan.LayoutRes.Circle;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomListViewTrainingPlanAdapter extends BaseAdapter implements TokenObserver {
    Activity activity;
    private Subject mAccessTokenUtilities;
    /**
     * Names the request to repeat once a new access token arrives: 1 means delete infoToReload, 2
     * means start the open plan, and null means nothing is pending. onTokenChange resets it to
     * null after a successful token.
     */
    private Integer requestToReload = null;
    /**
     * Plan whose deletion is repeated when requestToReload is 1; onTokenChange clears it after
     * that retry.
     */
    private TrainingPlanInfo infoToReload;
    /**
     * Holds the caller's list reference as is, so removals and additions made here also change the
     * list the caller passed in.
     */
    private List<TrainingPlanInfo> items;
    Context context;
    private boolean isUp = true;
    private HashMap<Integer, String> arrayOfColor;
    LayoutInflater inflater;
    /**
     * Highest numEsquema seen in the constructor. It starts at 0, so a plan whose scheme number is
     * 0 or below never becomes the most recent.
     */
    Integer mostRecentPlan = 0;
    Integer idUltimoPlanoTreino = 0;
    /**
     * numSocio is the member number sent with every request. idPlanoTreinoOpen is the id of the
     * plan treated as open, where null or 0 means none is open.
     */
    Integer numSocio, idPlanoTreinoOpen = 0;
    VirtualGymTrainingPlanHistoryActivity historyActivity;
    int endValueColor = 50, startValueColor = 90, valueColor = 90, sumValueColor = 20;
    /**
     * Created on the thread that builds the adapter; it is used only to clear blockOpenening after
     * a delay.
     */
    Handler handler = new Handler();
    /**
     * Blocks a second launch of the manage screen from quick repeated taps. It is set when a
     * launch happens and cleared one second later.
     */
    public Boolean blockOpenening = false;
    /**
     * Shown while the start request runs. The success, failure and expired-token paths each
     * dismiss it.
     */
    private ProgressDialog progressDialog;

    /**
     * Only changes which row counts as current; rows show the new state after the list rebinds
     * them through getView.
     */
    public void setIdPlanoTreinoOpen(Integer id_planoTreino_open) {
        this.idPlanoTreinoOpen = id_planoTreino_open;
    }

    public int getCount() {
        return items.size();
    }

    public TrainingPlanInfo getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Scans the plans for the highest scheme number with a strict comparison. For scheme numbers
     * 3, 5, 4 the result is 5 and that plan's id; on a tie the first plan found is kept. An empty
     * list leaves both values at 0.
     */
    public CustomListViewTrainingPlanAdapter(Activity activity, Context context, List<TrainingPlanInfo> items, Integer numSocio, VirtualGymTrainingPlanHistoryActivity historyActivity) {
        super();
        this.context = context;
        this.items = items;
        this.activity = activity;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.numSocio = numSocio;
        this.historyActivity = historyActivity;

        //get the most recent training plan
        for (TrainingPlanInfo planoTreino : items) {
            if (planoTreino.numEsquema > mostRecentPlan) {
                mostRecentPlan = planoTreino.numEsquema;
                idUltimoPlanoTreino = planoTreino.id_planoTreino;
            }
        }
        // The activity gets these values once, here. Plans added to items later do not update
        // them.
        historyActivity.ultimoEsquema = mostRecentPlan;
        historyActivity.idUltimoPlanoTreino = idUltimoPlanoTreino;

        arrayOfColor = new HashMap<Integer, String>();
    }


    /**
     * Shows the names of the first numberOfObj objectives, plus a label counting the rest. After
     * layout it calls itself with one fewer objective until the text fits on one line. For
     * example, with five objectives that wrap, the next pass shows four names plus a count of 1,
     * then three plus 2, and so on.
     */
    private void setObjectives(TextView textViewObj, TrainingPlanConfigSingleton trainingPlanConfigSingleton, TrainingPlanInfo item, Integer numberOfObj) {
        ArrayList<Integer> idObjSuperset = new ArrayList<>();
        for (int i = 0; i < numberOfObj; i++) {
            idObjSuperset.add(item.objectivos.get(i));
        }
        // Names come from the config singleton's "objectives" array, looked up by the ids
        // collected above.
        String objString = trainingPlanConfigSingleton.getStringsByArrayAndIds("objectives", idObjSuperset);

        // The count label is appended only when some objectives were left out, and it shows how
        // many were hidden.
        if ((item.objectivos.size() - numberOfObj) > 0) {
            objString += " + " + String.format(historyActivity.getString(R.string.obj_number_label2), (item.objectivos.size() - numberOfObj));
        }
        textViewObj.setText(objString);
        // shrink the shown objectives until they fit on a single line
        textViewObj.post(new Runnable() {
            public void run() {
                if (textViewObj.getLineCount() > 1)
                    setObjectives(textViewObj, trainingPlanConfigSingleton, item, numberOfObj - 1);
            }
        });
    }

    /**
     * Inflates a new row on every call and does not reuse convertView. Each row therefore gets its
     * own listeners, which capture this position's item and this row view.
     */
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final TrainingPlanInfo item = items.get(position);
        final View vi = inflater.inflate(R.layout.history_layout_row, null);

        ImageView imageViewProf = vi.findViewById(R.id.imageViewProf);
        // Photo path built from the number of the employee who assigned the plan.
        final String imageUrl = "https://cdn.fitness-app.example/images/gym/users/employees/" + (item.fk_numFuncionarioAtribuidor) + ".jpg";
        // Picasso loads asynchronously and shows the placeholder while loading. This catch only
        // covers exceptions thrown while the request and the click listener are being set up.
        try {
            Picasso.get().load(imageUrl)
                    .resize(60, 60)
                    .placeholder(R.drawable.userphoto)
                    .transform(new CircleTransform())
                    .into(imageViewProf);
            imageViewProf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the photo shows the same image enlarged.
                    LayoutUtilities.zoomPic(activity, imageUrl);
                }
            });
        } catch (Exception e) {
        }
        Integer numEsquema = getCount() - position;
        TextView textView, textView2, textViewObj, textViewProf, textViewDates, textViewDatesFinal, textViewState;
        final TrainingPlanConfigSingleton trainingPlanConfigSingleton = TrainingPlanConfigSingleton.getSingletonInstance();

        textView = vi.findViewById(R.id.textViewNAvaliacao);
        textView2 = vi.findViewById(R.id.textViewNomeAvaliacao);
        textViewObj = vi.findViewById(R.id.textViewObj);
        textViewProf = (TextView) vi.findViewById(R.id.textViewProf);
        textViewDates = (TextView) vi.findViewById(R.id.textViewDates);
        textViewDatesFinal = (TextView) vi.findViewById(R.id.textViewDatesFinal);
        textViewState = (TextView) vi.findViewById(R.id.textViewState);
        Circle circle = (Circle) vi.findViewById(R.id.circleColor);
        ImageButton buttonOpen = vi.findViewById(R.id.openPlan);

        // Shows the plan's stored scheme number, not a value derived from the row position.
        textView.setText(item.numEsquema + "");
        textView2.setText(item.nomePlano);

        // If either date fails to parse, the ParseException skips the date texts and the status
        // colour, and the row keeps its layout defaults.
        try {
            SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat ft2 = new SimpleDateFormat("d/M/yy");
            Date currentDate = new Date();
            Date inicioDate = ft.parse(item.inicio);
            Date fimDate = ft.parse(item.fim);

            textViewDates.setText(ft2.format(inicioDate));
            textViewDatesFinal.setText(ft2.format(fimDate));

            // The open plan is marked current whatever its dates. Any other plan counts as not
            // expired only when now is strictly after its start and before its end. Parsed dates
            // fall at midnight, so a plan whose end day is today counts as expired from the start
            // of that day.
            if (item.id_planoTreino.equals(idPlanoTreinoOpen)){
                circle.setFillColor(Color.parseColor("#00c97a"));
                circle.invalidate();
                textViewState.setText(R.string.atual);
            }else {
                if (currentDate.after(inicioDate) && currentDate.before(fimDate)) {
                    circle.setFillColor(Color.parseColor("#008fce"));
                    circle.invalidate();
                    textViewState.setText(R.string.nao_expirado);
                } else {
                    circle.setFillColor(Color.parseColor("#eb4746"));
                    circle.invalidate();
                    textViewState.setText(R.string.expirado);
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Starts with all objectives shown; setObjectives then drops them one at a time until the
        // text fits.
        setObjectives(textViewObj, trainingPlanConfigSingleton, item, item.objectivos.size());

        textViewProf.setText(String.format(context.getString(R.string.elaborado_por), item.professor));

        ImageButton btnEdit = vi.findViewById(R.id.buttonEdit);
        // A plan whose end date lies more than a month before now cannot go straight to editing.
        // The dialog offers to create a new plan from it, to edit it anyway, or to cancel. Newer
        // plans open directly in edit mode.
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //check if is possible to edit the current plan
                SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd");
                Date pastDate = new Date();
                // Date normalises a month of -1 to December of the previous year, so this also
                // works in January.
                pastDate.setMonth(pastDate.getMonth()-1);
                Date endDate = null;
                try {
                    endDate = ft.parse(item.fim);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (endDate.before(pastDate)) {
                    showAlertDialogMessageError(context.getString(R.string.warning), context.getString(R.string.CustomListViewTrainingPlanAdapter_2), parent, item);
                } else {
                    editTrainingPlan(true, item);
                }

            }
        });

        ImageButton btnDelete = vi.findViewById(R.id.buttonDelete);
        // Deletion needs an explicit Yes. The dialog cannot be cancelled by tapping outside it, so
        // the user must pick a button.
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AlertDialog.Builder deletePlanDialog = new AlertDialog.Builder(v.getRootView().getContext());
                deletePlanDialog.setTitle(R.string.CustomListViewTrainingPlanAdapter_9);
                deletePlanDialog.setMessage(R.string.CustomListViewTrainingPlanAdapter_10);
                deletePlanDialog.setCancelable(false);
                deletePlanDialog.setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                deletePlan(item);
                            }
                        });
                deletePlanDialog.setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = deletePlanDialog.create();
                alert.show();
            }
        });

        // Each time the open plan's row is bound, the activity is told again which plan is open
        // and its scheme number.
        if (item.id_planoTreino.equals(idPlanoTreinoOpen)){
            idPlanoTreinoOpen = item.id_planoTreino;
            ((VirtualGymTrainingPlanHistoryActivity)activity).changePlantOpen(item.id_planoTreino, item.numEsquema);
        }

        // The row and its open button share one listener with three cases. If no plan is open,
        // this one is marked open and the user is asked to start it. If this plan is already open,
        // the current training starts directly. If another plan is open, the open plan switches to
        // this one and the user is asked to start it. The open id changes before the confirmation,
        // so it stays changed even if the user declines.
        View.OnClickListener openPlan = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //if no plan is open, open the selected one
                if (idPlanoTreinoOpen == null || idPlanoTreinoOpen == 0) {
                    idPlanoTreinoOpen = item.id_planoTreino;
                    ((VirtualGymTrainingPlanHistoryActivity)activity).changePlantOpen(item.id_planoTreino,item.numEsquema);
                    startTrainingPlanRequestAux(vi);
                    return;
                }

                // equals compares the boxed ids by value; == on Integer objects compares identity,
                // which only matches reliably for small cached values.
                if (item.id_planoTreino.equals(idPlanoTreinoOpen)) {
                    //open plan
                    ((VirtualGymTrainingPlanHistoryActivity) activity).startCurrentTrain();
                } else {
                    //make the selected plan open
                    idPlanoTreinoOpen = item.id_planoTreino;
                    ((VirtualGymTrainingPlanHistoryActivity) activity).changePlantOpen(item.id_planoTreino, item.numEsquema);

                    startTrainingPlanRequestAux(vi);
                }
            }
        };
        vi.setOnClickListener(openPlan);
        buttonOpen.setOnClickListener(openPlan);

        ImageButton btnArchive = vi.findViewById(R.id.buttonArchive);
        // The icon reflects the current archived state, so one button serves both to archive and
        // to unarchive.
        int resourceArchive = item.archived ? R.drawable.arquivar_new_not_white : R.drawable.arquivar_new_white;
        btnArchive.setImageResource(resourceArchive);
        btnArchive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Title and message are chosen from the current state, so the dialog describes
                // archiving or unarchiving as needed.
                int titleAux = item.archived ? R.string.de_archive_plan :R.string.archive_plan;
                int messageAux = item.archived ? R.string.de_archive_task_plan : R.string.archive_task_plan;
                android.support.v7.app.AlertDialog.Builder archivePlanDialog = new android.support.v7.app.AlertDialog.Builder(activity);
                archivePlanDialog.setCancelable(false);
                archivePlanDialog.setTitle(titleAux);
                archivePlanDialog.setMessage(messageAux);
                archivePlanDialog.setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                toogleTask(item);
                            }
                        });
                archivePlanDialog.setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                android.support.v7.app.AlertDialog alert = archivePlanDialog.create();
                alert.show();
            }
        });

        return vi;
    }

    /**
     * Updates optimistically: it flips archived locally and calls the activity's setAdapter before
     * the server answers. If the server does not confirm, it reverses the flip. The value sent is
     * the target state, computed before the flip.
     */
    private void toogleTask(final TrainingPlanInfo item) {
        JSONObject params = new JSONObject();
        try {
            // For example, a plan that is archived sends "0" and one that is not archived sends
            // "1".
            params.put("archived", item.archived ? "0" : "1");
            params.put("fk_numSocio", this.numSocio);
            params.put("idPlanoTreino", item.id_planoTreino);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The flip happens only after the params are built, so the request carries the new state
        // while the local item already shows it.
        item.archived = !item.archived;
        historyActivity.setAdapter();

        StringEntity entityParams = new StringEntity(params.toString(), "UTF-8");
        SharedPreferences sharedFile = activity.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        // The token is read fresh from preferences on each request, with a fixed default used when
        // none is stored.
        RestClient.currentToken = sharedFile.getString("accessToken", "accessToken");
        RestClient.postJson(activity, Constants.BASE_URL, "apiTrainingPlan.php?method=updateCurrentPlanArchiveStatus",
                entityParams, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String responseString = "";
                        try {
                            responseString = new String(responseBody, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(responseString);
                            // A missing success field or one that is not a number throws, and the
                            // catch below then reverses the change as for a failure.
                            Integer success = Integer.parseInt(jsonObject.getString("successUpdateCurrentPlanArchiveStatus"));
                            if (success == 1) {
                                //all went fine
                                //nothing to be done
                            } else {
                                // At this point archived holds the optimistic value, so true means
                                // archiving was requested. Reverting clears the flag and moves the
                                // item back from the archived list to the active list, or the
                                // other way round.
                                if (item.archived) {
                                    item.archived = false;
                                    historyActivity.trainingPlanInfosArchived.remove(item);
                                    historyActivity.trainingPlanInfos.add(item);

                                } else {
                                    item.archived = true;
                                    historyActivity.trainingPlanInfos.remove(item);
                                    historyActivity.trainingPlanInfosArchived.add(item);
                                }
                                //update adapter
                                items.add(item);
                                Collections.sort(items);
                                notifyDataSetChanged();
                                // The alert is shown only while the activity is alive. A
                                // server-supplied message is preferred over the generic
                                // no-communication text.
                                if (!historyActivity.isFinishing()) {
                                    if (jsonObject.has("message")) {
                                        showAlertDialogMessage("", jsonObject.getString("message"));
                                    } else {
                                        showAlertDialogMessage(historyActivity.getString(R.string.no_comunication), historyActivity.getString(R.string.no_comunication_message));
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // An unreadable or unexpected response gets the same reversal and
                            // alert as a network failure.
                            ex.printStackTrace();

                            if (item.archived) {
                                item.archived = false;
                                historyActivity.trainingPlanInfosArchived.remove(item);
                                historyActivity.trainingPlanInfos.add(item);

                            } else {
                                item.archived = true;
                                historyActivity.trainingPlanInfos.remove(item);
                                historyActivity.trainingPlanInfosArchived.add(item);
                            }
                            //update adapter
                            items.add(item);
                            Collections.sort(items);
                            notifyDataSetChanged();

                            if (!historyActivity.isFinishing())
                                showAlertDialogMessage(historyActivity.getString(R.string.no_comunication), historyActivity.getString(R.string.no_comunication_message));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // A transport failure also reverses the optimistic flip, so the shown
                        // state goes back to what the server still holds.
                        if (item.archived) {
                            item.archived = false;
                            historyActivity.trainingPlanInfosArchived.remove(item);
                            historyActivity.trainingPlanInfos.add(item);
                        } else {
                            item.archived = true;
                            historyActivity.trainingPlanInfos.remove(item);
                            historyActivity.trainingPlanInfosArchived.add(item);
                        }
                        //update adapter
                        items.add(item);
                        Collections.sort(items);
                        notifyDataSetChanged();

                        if (!historyActivity.isFinishing())
                            showAlertDialogMessage(historyActivity.getString(R.string.no_comunication), historyActivity.getString(R.string.no_comunication_message));
                    }
                });
    }

    /**
     * Shows a one-button alert on historyActivity. Unlike the two-argument version, it does not
     * check first whether the activity is finishing or destroyed.
     */
    private void showAlertDialogMessage(String title, String text, Boolean edit) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(historyActivity);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(text);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Asks for confirmation before starting a plan. Yes sets the user list screen's static
     * reloadOnResume flag and then calls startTrainingPlanRequest, which sends whatever
     * idPlanoTreinoOpen holds at that moment.
     */
    public void startTrainingPlanRequestAux(final View view) {
        AlertDialog.Builder startPlanDialog = new AlertDialog.Builder(view.getRootView().getContext());
        startPlanDialog.setTitle(R.string.CustomListViewTrainingPlanAdapter_3);
        startPlanDialog.setMessage(R.string.CustomListViewTrainingPlanAdapter_4);
        startPlanDialog.setCancelable(false);
        startPlanDialog.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        VirtualGymListUsersActivity.reloadOnResume = true;
                        startTrainingPlanRequest();
                    }
                });
        startPlanDialog.setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = startPlanDialog.create();
        alert.show();
    }

    /**
     * Sends the member number, the open plan id and the staff number saved in preferences. On
     * confirmed success it enters the current training. A rejection, a bad response or a network
     * failure shows a toast and finishes the activity.
     */
    public void startTrainingPlanRequest() {

        try {
            // If showing the dialog throws, the exception is ignored and the request still goes
            // out, with progressDialog left at its previous value.
            progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.start_trian_progress_message));
        } catch (Exception ex) {

        }

        JSONObject params = new JSONObject();
        try {
            params.put("numSocio", this.numSocio);
            params.put("id_planoTreino", this.idPlanoTreinoOpen);

            SharedPreferences sharedFile = activity.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            // Falls back to an empty string when no staff number is saved.
            params.put("numFuncionario", sharedFile.getString("numFuncionario", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entityParams = new StringEntity(params.toString(), "UTF-8");
        SharedPreferences sharedFile = activity.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        RestClient.currentToken = sharedFile.getString("accessToken", "accessToken");
        RestClient.postJson(activity, Constants.BASE_URL, "api.php?method=startTrainningPlan",
                entityParams, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String responseString = "";
                        try {
                            responseString = new String(responseBody, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        try {
                            // Parsing happens in two stages. First, a status field outside 200–299
                            // is treated as an expired token: for example, 401 triggers a token
                            // refresh while 200 moves on to the success check. A response without
                            // a status field goes straight to the success check.
                            boolean expiredToken = false;
                            try {
                                JSONObject jsonObject = new JSONObject(responseString);
                                //get status code
                                if (jsonObject.has("status")) {
                                    Integer status = jsonObject.getInt("status");
                                    //if the status code is other than 2xx, means that there was an error
                                    if (status < 200 || status > 299) {
                                        //neeed to process an access token
                                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                        //registers the observer and requests a new access token
                                        mAccessTokenUtilities.registerObserver(CustomListViewTrainingPlanAdapter.this);
                                        expiredToken = true;
                                        // Marks the start request for replay. The dialog is
                                        // dismissed because the replay shows a new one.
                                        requestToReload = 2;
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(
                                                activity, context, null);
                                    }
                                }
                            } catch (JSONException ex) {
                                // A parse error here is only logged. The second stage parses again
                                // and sends its exception to the outer catch, which reports
                                // failure.
                                ex.printStackTrace();
                            }
                            if (!expiredToken) {
                                JSONObject jsonObject = new JSONObject(responseString);
                                // Only a success value of 1 enters the training; any other value
                                // shows the toast and closes the screen.
                                Integer success = Integer.parseInt(jsonObject.getString("successStartTrainningPlan"));
                                if (success == 1) {
                                    ((VirtualGymTrainingPlanHistoryActivity) activity).startCurrentTrain();
                                    notifyDataSetChanged();
                                    progressDialog.dismiss();
                                } else {
                                    progressDialog.dismiss();
                                    Toast.makeText(activity, R.string.error_starting_train_data_toast_message, Toast.LENGTH_LONG).show();
                                    activity.finish();
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            progressDialog.dismiss();
                            Toast.makeText(activity, R.string.error_starting_train_data_toast_message, Toast.LENGTH_LONG).show();
                            activity.finish();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        progressDialog.dismiss();
                        Toast.makeText(activity, R.string.error_starting_train_data_toast_message, Toast.LENGTH_LONG).show();
                        activity.finish();
                    }
                });
    }

    /**
     * Opens the manage screen with the scheme number, member, edit flag and the plan itself.
     * Passing edit as false asks it to create a new plan based on this one. FLAG_ACTIVITY_NEW_TASK
     * lets the launch work even when context is not an Activity.
     */
    public void editTrainingPlan(Boolean edit, TrainingPlanInfo item) {

        Intent intent = new Intent(context, VirtualGymManageTrainPlanAtivity.class);
        intent.putExtra("numEsquema", item.numEsquema);
        intent.putExtra("numSocio", numSocio);
        intent.putExtra("edit", edit);
        intent.putExtra("trainingPlanInfo", item);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Taps in the second after a launch are ignored. For example, a tap at 0 ms launches, one
        // at 500 ms is dropped, and one at 1100 ms launches again.
        if (!blockOpenening) {
            blockOpenening = true;
            context.startActivity(intent);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    blockOpenening = false;
                }
            }, 1000);
        }
    }

    /**
     * Offers three choices for an old plan: create new (edit false), edit anyway (edit true), or
     * cancel.
     */
    private void showAlertDialogMessageError(String title, String text, final View view, final TrainingPlanInfo item) {
        AlertDialog.Builder editPlanDialog = new AlertDialog.Builder(view.getRootView().getContext());
        editPlanDialog.setTitle(title);
        editPlanDialog.setMessage(text);
        editPlanDialog.setCancelable(false);
        editPlanDialog.setPositiveButton(R.string.create_new,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        editTrainingPlan(false, item);
                    }
                });
        editPlanDialog.setNegativeButton(R.string.edit_label,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        editTrainingPlan(true, item);
                    }
                });
        editPlanDialog.setNeutralButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = editPlanDialog.create();
        alert.show();
    }

    /**
     * Sends a GET with the member number and plan id. A success value of 1 removes the plan
     * locally and confirms it, 2 shows a specific message, and any other value shows the generic
     * failure text. An expired token stores this plan so it can be retried.
     */
    private void deletePlan(final TrainingPlanInfo item) {
        RequestParams params = new RequestParams();
        params.put("numSocio", (this.numSocio));
        params.put("fk_idPlanoTreino", (item.id_planoTreino));

        SharedPreferences sharedFile = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        RestClient.currentToken = sharedFile.getString("accessToken", "accessToken");
        RestClient.get("api.php?method=deleteTrainingPlan", params,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String responseString = "";
                        try {
                            responseString = new String(responseBody, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        try {
                            boolean expiredToken = false;
                            try {
                                JSONObject jsonObject = new JSONObject(responseString);
                                //get status code
                                if (jsonObject.has("status")) {
                                    Integer status = jsonObject.getInt("status");
                                    //if the status code is other than 2xx, means that there was an error
                                    if (status < 200 || status > 299) {
                                        //neeed to process an access token
                                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                        //registers the observer and requests a new access token
                                        mAccessTokenUtilities.registerObserver(CustomListViewTrainingPlanAdapter.this);
                                        expiredToken = true;
                                        // Stores the request type and the plan so onTokenChange
                                        // can repeat this exact deletion.
                                        requestToReload = 1;
                                        infoToReload = item;
                                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(
                                                activity, context, null);
                                    }
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                            if (!expiredToken) {
                                JSONObject jsonObject = new JSONObject(responseString);
                                Integer success = jsonObject.getInt("successDeleteTrainingPlan");
                                if (success == 1) {
                                    //remove training plan from array
                                    items.remove(item);
                                    // When the last plan is removed, the activity switches to its
                                    // empty layout. listSize always receives the new count.
                                    if (items.size() == 0) {
                                        historyActivity.setNoLayout();
                                    }
                                    historyActivity.listSize(items.size());
                                    notifyDataSetChanged();
                                    showAlertDialogMessage(context.getString(R.string.CustomListViewTrainingPlanAdapter_5), context.getString(R.string.CustomListViewTrainingPlanAdapter_6));
                                } else if (success == 2) {
                                    showAlertDialogMessage(context.getString(R.string.CustomListViewTrainingPlanAdapter_5), context.getString(R.string.CustomListViewTrainingPlanAdapter_7));
                                } else {
                                    showAlertDialogMessage(context.getString(R.string.CustomListViewTrainingPlanAdapter_5), context.getString(R.string.CustomListViewTrainingPlanAdapter_8));
                                }
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            showAlertDialogMessage(context.getString(R.string.CustomListViewTrainingPlanAdapter_5), context.getString(R.string.CustomListViewTrainingPlanAdapter_8));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        showAlertDialogMessage(context.getString(R.string.CustomListViewTrainingPlanAdapter_5), context.getString(R.string.CustomListViewTrainingPlanAdapter_8));
                    }
                });
    }


    /**
     * Shows a one-button alert unless the activity is finishing or destroyed. If those checks
     * themselves throw, the alert is also skipped, so a late response does not try to attach a
     * dialog to a dead window.
     */
    private void showAlertDialogMessage(String title, String text) {
        try {
            if (historyActivity.isFinishing()) {
                return;
            }

            if (historyActivity.isDestroyed()) {
                return;
            }
        } catch (Exception ex) {
            return;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(historyActivity);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(text);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    @Override
    public void onTokenChange(Integer response) {
        if (response == AccessTokenUtilities.TOKEN_GERADO) {
            if (requestToReload != null) {
                if (requestToReload == 1) {
                    if (infoToReload != null) {
                        deletePlan(infoToReload);
                    }
                    // Cleared even when the retry starts, so a later token event cannot delete the
                    // same plan twice.
                    infoToReload = null;
                }
                if (requestToReload == 2) {
                    startTrainingPlanRequest();
                }
            }
            requestToReload = null;
        } else {
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            SharedPreferences sharedFile = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            Intent intent3 = new Intent(context, VirtualGymMainLoginActivity.class);
            intent3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent3);
            ((VirtualGymTrainingPlanHistoryActivity) context).finish();
        }
    }
}
