/*
 * Shows one message conversation for the logged-in employee and lets them reply, delete single
 * messages, or archive, delete or mark the whole conversation unread. onCreate reads the launching
 * intent's extras and fetches the messages through RestClient, either by message id or by subject.
 * The response fills the shared notificacoes list, which setAdapter hands to
 * CustomRecyclerViewAdapter together with a swipe-to-reveal delete button. When a response body
 * carries a status outside 200–299, the handler stores a code in requestToReload, registers as a
 * TokenObserver and asks AccessTokenUtilities for a new token; onTokenChange then repeats that
 * request or sends the user to the login screen. Conversation-level menu actions only set a result
 * code for the calling activity and finish.
 */
package com.syrevan.FMFitnessMove;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.DownloadMessageMediaToCacheTask;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.ListaPlanoTreino;
import com.syrevan.FMFitnessMove.library.RestClient;
import com.syrevan.FMFitnessMove.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.FMFitnessMove.library.tokenObserver.Subject;
import com.syrevan.FMFitnessMove.library.tokenObserver.TokenObserver;
import com.syrevan.LayoutRes.SwipeController;
import com.syrevan.LayoutRes.SwipeControllerButtonHandler;
import com.syrevan.FMFitnessMove.library.ConstantsNew;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so that a token refresh started by any of the request handlers can call
 * back into onTokenChange and resume the request that was rejected.
 */
public class VirtualGymNotificationDetails extends CustomAppCompatActivity implements TokenObserver
{
    /**
     * Bound in importarAssets; setAdapter gives it an adapter, a layout manager and the swipe
     * helper after each successful fetch.
     */
    private RecyclerView listViewNotifications;
    /**
     * Replaced by every setAdapter call; makeDeleteMessageRequest calls notifyDataSetChanged on it
     * after removing an item from notificacoes, which is the same list object the adapter holds.
     */
    private CustomRecyclerViewAdapter adapter;
    /**
     * Shared by every request: each request shows a new dialog into this field, and the same field
     * is handed to generateAccessToken during a token refresh.
     */
    private ProgressDialog progressDialog;
    /**
     * Recreated empty at the start of each fetch, so a retry or reload does not append duplicates;
     * the swipe button indexes into this field by adapter position, so it must be the list last
     * given to setAdapter.
     */
    private ArrayList<NotificationDetails> notificacoes;
    /**
     * Message id from the extras, sent by the fetch used for conversations without a subject and
     * by setNotificationAsReaded when no subject id is set.
     */
    private String fk_idFuncionarioMensagens;
    /**
     * Subject id from the extras; the text "null" (not Java null) marks a conversation without
     * subject, which selects the fetch by message id and keeps the reply bar hidden.
     */
    private String fk_idFuncionarioMensagensAssunto;
    /**
     * Subject text, shown after LayoutUtilities.decodeFromNonLossyAscii and passed unchanged to
     * the reply screen.
     */
    private String assunto;
    /**
     * Reply bar, made visible in onCreate only for conversations that have a subject and a
     * destination name or nickname.
     */
    private LinearLayout responderLinearLayout;
    /**
     * Recipient and sender identifiers copied from the extras; sendResponseActivity chooses from
     * them whom the reply is addressed to.
     */
    private String nicknameDestino;
    private String nomeSocioDestino;
    private TextView textViewAssunto;
    private String numSocioDestino;
    private String numFuncDestino;
    private String numSocioRemetente;
    private String nomeSocioRemetente;
    /**
     * Logged-in employee number from preferences, empty string when none is stored; sent with each
     * delete request.
     */
    private String numFuncLogado;
    /**
     * Assigned only when a response reports a failing status, just before a token refresh is
     * requested.
     */
    private Subject mAccessTokenUtilities;
    /**
     * Which request to repeat after a new token: 1 fetch by message id, 2 fetch by subject, 3 mark
     * as read, 4 delete one message; null when nothing is pending.
     */
    private Integer requestToReload = null;
    /**
     * Arguments of a pending delete, kept so onTokenChange can repeat makeDeleteMessageRequest for
     * code 4 and then cleared.
     */
    private NotificationDetails itemToReload;
    private String typeToReload;
    private String numFuncRemetente;
    /**
     * Any non-null value makes the reply intent carry "funcParaSocio" set to "paraSocio".
     */
    private String funcParaSocio;
    private String toRead;
    /**
     * Reply button; its click handler in onCreate opens the reply screen.
     */
    private TextView textviewFinalizarTreino;
    /**
     * From the "type" extra, 0 when absent; when 1, the adapter shows the read-status line on
     * messages sent by the logged-in employee.
     */
    int type = 0;
    /**
     * From the "filtroArchives" extra, false when absent; true picks the unarchive icon and the
     * unarchive dialog texts.
     */
    private Boolean filtroArchives;
    /**
     * "1" makes setNotificationAsReaded return without a request.
     */
    private String statusLeitura;

    /**
     * The "com.ovg_manager" preferences; the stored "numFuncionario" is compared with message
     * senders to label the logged-in employee's own messages.
     */
    SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The layout must be set before importarAssets, since findViewById can only find views of
        // an inflated layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_details);


        //To change app language
        LayoutUtilities.setAppLocale(this);

        LayoutUtilities.correctRotation(this);

        prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        // The activity must be started with extras: a null bundle would make the getString calls
        // below throw NullPointerException.
        Bundle data = getIntent().getExtras();

        assunto = data.getString("assunto");
        fk_idFuncionarioMensagens = data.getString("fk_idFuncionarioMensagens");
        fk_idFuncionarioMensagensAssunto = data.getString("fk_idFuncionarioMensagensAssunto");
        numSocioDestino = data.getString("numSocioDestino");
        nomeSocioDestino = data.getString("nomeSocioDestino");
        numFuncDestino = data.getString("numFuncionarioDestino");
        nicknameDestino = data.getString("nicknameDestino");
        numSocioRemetente = data.getString("numSocioRemetente");
        nomeSocioRemetente = data.getString("nomeSocioRemetente");
        // Read from preferences rather than from the intent, so it follows whichever employee is
        // logged in.
        numFuncLogado = prefs.getString("numFuncionario", "");
        numFuncRemetente = data.getString("numFuncionarioRemetente");
        funcParaSocio = data.getString("funcParaSocio");
        toRead = data.getString("toRead");
        type = data.getInt("type");
        filtroArchives = data.getBoolean("filtroArchives");
        statusLeitura = data.getString("statusLeitura");

        // Must run before the subject branch below, which writes to textViewAssunto and the reply
        // bar bound here.
        importarAssets();

        // A missing extra would be Java null and throw here, so callers must pass the subject id.
        // Example: "null" shows "Sem Assunto" and fetches by message id; any other value such as
        // "7" shows the decoded subject and fetches by subject.
        if(fk_idFuncionarioMensagensAssunto.equals("null"))
        {
            textViewAssunto.setText("Sem Assunto");
            getAllDetailsOfNotification();
        }
        else
        {
            textViewAssunto.setText(LayoutUtilities.decodeFromNonLossyAscii(assunto));
            getAllDetailsOfNotificationBySubject();
        }

        // Example: subject "7" with nomeSocioDestino set shows the bar; subject "null" hides it
        // whatever names are present.
        if((nomeSocioDestino != null || nicknameDestino != null) && !fk_idFuncionarioMensagensAssunto.equals("null"))
        {
            responderLinearLayout.setVisibility(View.VISIBLE);
        }

        // The up arrow is handled in onOptionsItemSelected, where it finishes the activity.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.details_label);

        // Opens the reply screen; its result comes back through onActivityResult, which reloads
        // the conversation.
        textviewFinalizarTreino.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                sendResponseActivity(v);
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.notifications_details_menu, menu);

        // The icon mirrors the list the user came from: archived conversations offer unarchive,
        // the others offer archive.
        if(filtroArchives)
            menu.findItem(R.id.itemArchive).setIcon(R.drawable.unarchive);
        else
            menu.findItem(R.id.itemArchive).setIcon(R.drawable.archive);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Integer itemId = item.getItemId();

        // The up arrow finishes without setting a result of its own, so an earlier setResult from
        // a reload, read mark or delete still reaches the caller.
        if(itemId == android.R.id.home)
        {
            finish();
            return true;
        }
        //If user clicked to delete the conversation
        else if(itemId == R.id.itemDelete)
        {
            // No request is made here: confirming only returns
            // SEND_NOTIFICATION_REQUEST_DELETE_NOTIFICATION to the calling activity and finishes,
            // leaving the deletion to whatever handles that result.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VirtualGymNotificationDetails.this);

            alertDialogBuilder.setTitle(R.string.eliminate_consersation_confirmation_dialog_title);
            alertDialogBuilder.setIcon(android.R.drawable.ic_delete);

            // Not cancelable, so the dialog closes only through its two buttons; cancel just
            // dismisses it and the activity stays open.
            alertDialogBuilder.setMessage(R.string.eliminate_consersation_confirmation_dialog_message).setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    Intent intent = new Intent();
                    // Every result this activity sets carries this same extra with the
                    // notifications title string.
                    intent.putExtra("result_selected_item_Notifications", getString(R.string.title_Notifications));
                    setResult(ConstantsNew.SEND_NOTIFICATION_REQUEST_DELETE_NOTIFICATION, intent);
                    finish();
                }
            }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();

            //showing the dialog
            alertDialog.show();

            return true;
        }
        //If user clicked to archive the conversation
        else if(itemId == R.id.itemArchive)
        {
            // One dialog serves both archive and unarchive; filtroArchives chooses the title and
            // message, and confirming returns the same result code in both cases.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VirtualGymNotificationDetails.this);


            alertDialogBuilder.setIcon(android.R.drawable.ic_delete);

            String title;
            String message;

            if(filtroArchives)
            {
                title = getString(R.string.dearchive_consersation_confirmation_dialog_title);
                message = getString(R.string.dearchive_consersation_confirmation_dialog_message);
            }
            else
            {
                title = getString(R.string.archive_consersation_confirmation_dialog_title);
                message = getString(R.string.archive_consersation_confirmation_dialog_message);
            }

            alertDialogBuilder.setTitle(title);

            alertDialogBuilder.setMessage(message).setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    Intent intent = new Intent();
                    intent.putExtra("result_selected_item_Notifications", getString(R.string.title_Notifications));
                    setResult(ConstantsNew.SEND_NOTIFICATION_REQUEST_ARCHIVE_NOTIFICATION, intent);
                    finish();
                }
            }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();

            //showing the dialog
            alertDialog.show();

            return true;
        }
        //If user clicked to mark the conversation as unread
        else if(itemId == R.id.itemMarkUnReaded)
        {
            // Like the other conversation actions, confirming sends no request and only returns
            // SEND_NOTIFICATION_REQUEST_MARK_UNREADED_NOTIFICATION to the caller before finishing.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VirtualGymNotificationDetails.this);
            alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialogBuilder.setTitle(R.string.mark_unread_confirmation_dialog_title);
            alertDialogBuilder.setMessage(R.string.mark_unread_confirmation_dialog_message).setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    Intent intent = new Intent();
                    intent.putExtra("result_selected_item_Notifications", getString(R.string.title_Notifications));
                    setResult(ConstantsNew.SEND_NOTIFICATION_REQUEST_MARK_UNREADED_NOTIFICATION, intent);
                    finish();
                }
            }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();

            //showing the dialog
            alertDialog.show();

            return true;
        }
        // Items not handled above go to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads every message of a conversation without subject by message id, fills notificacoes,
     * stores how many are unread under "numNotificacoes" and shows the list through setAdapter.
     */
    private void getAllDetailsOfNotification()
    {
        // The dialog stays up until the response is handled, or is handed to generateAccessToken
        // when the token is refreshed.
        progressDialog = ProgressDialog.show(VirtualGymNotificationDetails.this,"",getString(R.string.VirtualGymNotificationDetails_3));
        notificacoes = new ArrayList<NotificationDetails>();
        RequestParams params = new RequestParams();

        params.put("fk_idFuncionarioMensagens", fk_idFuncionarioMensagens);

        // RestClient.currentToken is static and is set just before each request from the stored
        // "accessToken"; the text "accessToken" is used when nothing is stored.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get("apiUsers.php?method=getAllNotificationDetails", params, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response)
            {
                String s = "";
                try
                {
                    // UTF-8 is a charset every Java platform must support; if decoding did fail, s
                    // would stay empty and both JSON parses below would fail into their catch
                    // blocks.
                    s = new String(response, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }

                try
                {
                    //Invalid token?
                    JSONObject statusResponse = new JSONObject(s);

                    // A body whose "status" lies outside 200–299 is taken as a rejected token.
                    // Example: a body with status 401 starts a refresh and stores code 1 for
                    // replay; a body with status 200 or without "status" goes on to the normal
                    // parse.
                    if(statusResponse.has("status") && (statusResponse.getInt("status") < 200 || statusResponse.getInt("status") > 299))
                    {
                        //Generate a valid accessToken
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymNotificationDetails.this);
                        // The code is stored before generateAccessToken so onTokenChange can tell
                        // which request to repeat once the new token arrives.
                        requestToReload = 1;
                        ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(VirtualGymNotificationDetails.this, getApplicationContext() ,progressDialog);

                        //Return from the function.
                        return;

                    }
                }
                catch (JSONException ex)
                {
                    ex.printStackTrace();
                }

                try
                {
                    // The flag arrives as a string and is parsed to an int; 0 means the server
                    // reported failure, any other value success.
                    int success = Integer.parseInt(new JSONObject(s).getString("successGetAllNotificationDetails"));

                    if(success != 0)
                    {
                        JSONArray response_arr = new JSONObject(s).getJSONArray("getAllNotificationDetails");

                        NotificationDetails notificacao;
                        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
                        // Counts messages whose statusLeitura is "0" while the list is built.
                        int nr_notificacoes_novas = 0;

                        for (int i = 0; i < response_arr.length(); ++i)
                        {
                            JSONObject objeto = response_arr.getJSONObject(i);
                            // getString turns JSON null into the text "null", which is why the
                            // rest of the class compares fields against "null"; a message lacking
                            // any key throws JSONException, caught below, and nothing is shown.
                            notificacao = new NotificationDetails(objeto.getString("id_funcionarios_mensagens"), objeto.getString("data_registo"),
                                    objeto.getString("mensagem"), objeto.getString("numFuncionarioRemetente"), objeto.getString("nicknameRemetente"),
                                    objeto.getString("numFuncionarioDestino"), objeto.getString("nicknameDestino"), objeto.getString("numSocioRemetente"),
                                    objeto.getString("nomeSocioRemetente"), objeto.getString("numSocioDestino"), objeto.getString("nomeSocioDestino"), objeto.getString("statusLeitura"), objeto.getString("fk_idFuncionarioMensagensAssunto"),
                                    objeto.getString("deletedByRemetente"), objeto.getString("deletedByDestino"));
                            notificacoes.add(notificacao);

                            //Messages not readed
                            if(objeto.getString("statusLeitura").equals("0"))
                                nr_notificacoes_novas++;
                        }

                        SharedPreferences.Editor ed = prefs.edit();

                        ed.putString("numNotificacoes", Integer.toString(nr_notificacoes_novas));

                        // commit writes the count synchronously before the list is shown.
                        ed.commit();

                        // The adapter is built only after the whole array is parsed, so the list
                        // appears complete or not at all.
                        setAdapter(notificacoes);

                        progressDialog.dismiss();
                    }
                    else
                    {
                        progressDialog.dismiss();

                        // finish runs right after the dialog is shown, not when its OK button is
                        // pressed.
                        showAlertDialogMessageOk(getString(R.string.no_comunication), getString(R.string.no_comunication_message));

                        finish();
                    }
                }
                catch (JSONException e)
                {
                    // A malformed body only closes the dialog and logs; the screen stays open with
                    // no list.
                    progressDialog.dismiss();
                    e.printStackTrace();
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {


                // On network failure the user can retry, which calls this method again with a new
                // dialog and an empty list, or close the activity.
                progressDialog.dismiss();

                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VirtualGymNotificationDetails.this);
                alertDialogBuilder.setTitle(R.string.warning);
                alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialogBuilder.setMessage(R.string.no_comunication_message_try_again).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        getAllDetailsOfNotification();
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        finish();
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();

                //showing the dialog
                alertDialog.show();
            }
        });

    }

    /**
     * Loads the messages of a subject for the logged-in employee, reading each message's first
     * attachment name and type, and shows them through setAdapter; unlike the fetch by id it
     * stores no unread count.
     */
    private void getAllDetailsOfNotificationBySubject()
    {
        progressDialog = ProgressDialog.show(VirtualGymNotificationDetails.this,"",getString(R.string.VirtualGymNotificationDetails_3));
        notificacoes = new ArrayList<NotificationDetails>();
        RequestParams params = new RequestParams();

        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

        params.put("fk_idFuncionarioMensagensAssunto", fk_idFuncionarioMensagensAssunto);
        // The employee number goes with the subject id; an empty string is sent when none is
        // stored.
        params.put("numFuncionario", prefs.getString("numFuncionario", ""));

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get("apiUsers.php?method=getAllNotificationDetailsOfEmployeeBySubject", params, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response)
            {
                String s = "";
                try
                {
                    s = new String(response, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }

                try
                {
                    //Invalid token?
                    JSONObject statusResponse = new JSONObject(s);

                    if(statusResponse.has("status") && (statusResponse.getInt("status") < 200 || statusResponse.getInt("status") > 299))
                    {
                        //Generate a valid accessToken
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymNotificationDetails.this);
                        // Code 2 makes onTokenChange repeat this fetch by subject.
                        requestToReload = 2;
                        ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(VirtualGymNotificationDetails.this, getApplicationContext() ,progressDialog);

                        //Return from the function.
                        return;

                    }
                }
                catch (JSONException ex)
                {
                    ex.printStackTrace();
                }

                try
                {
                    int success = Integer.parseInt(new JSONObject(s).getString("successGetAllNotificationDetailsOfEmployeeBySubject"));

                    if(success != 0)
                    {
                        JSONArray response_arr = new JSONObject(s).getJSONArray("getAllNotificationDetailsOfEmployeeBySubject");

                        NotificationDetails notificacao;

                        for (int i = 0; i < response_arr.length(); ++i)
                        {
                            JSONObject objeto = response_arr.getJSONObject(i);
                            notificacao = new NotificationDetails(objeto.getString("id_funcionarios_mensagens"), objeto.getString("data_registo"),
                                    objeto.getString("mensagem"), objeto.getString("numFuncionarioRemetente"), objeto.getString("nicknameRemetente"),
                                    objeto.getString("numFuncionarioDestino"), objeto.getString("nicknameDestino"), objeto.getString("numSocioRemetente"),
                                    objeto.getString("nomeSocioRemetente"), objeto.getString("numSocioDestino"), objeto.getString("nomeSocioDestino"), objeto.getString("statusLeitura")
                                    , objeto.getString("fk_idFuncionarioMensagensAssunto"), objeto.getString("deletedByRemetente"), objeto.getString("deletedByDestino"));

                            // A message may list several attachments separated by commas; only the
                            // first is kept. Example: "abc,def" keeps "abc", and a mediaType of
                            // "1,3" keeps 1.
                            String media = objeto.getString("media");
                            if(media.contains(","))
                            {
                                media = media.split(",")[0];
                            }

                            String aux = objeto.getString("mediaType");

                            if(aux.contains(","))
                                aux = aux.split(",")[0];

                            // The literal "null" means no attachment and leaves mediaType null.
                            // Any other value must be numeric.
                            Integer mediaType = aux.equals("null") ? null : Integer.valueOf(Integer.parseInt(aux));

                            // The text "null" becomes an empty string, which hides the download
                            // button in the adapter through TextUtils.isEmpty.
                            if(!media.equals("null"))
                            {
                                notificacao.media = media;
                            }
                            else
                            {
                                notificacao.media  = "";
                            }

                            notificacao.mediaType = mediaType;

                            notificacoes.add(notificacao);
                        }

                        setAdapter(notificacoes);


                        // Exceptions from closing the dialog are swallowed so the list stays
                        // shown.
                        try
                        {
                            LayoutUtilities.dismissProgressDialog(VirtualGymNotificationDetails.this, progressDialog);
                        }
                        catch (Exception ex){}
                    }
                    else
                    {
                        LayoutUtilities.dismissProgressDialog(VirtualGymNotificationDetails.this, progressDialog);

                        // As in the fetch by id, finish runs straight after the dialog is shown.
                        showAlertDialogMessageOk(getString(R.string.no_comunication), getString(R.string.no_comunication_message));

                        finish();
                    }
                }
                catch (JSONException e)
                {
                    LayoutUtilities.dismissProgressDialog(VirtualGymNotificationDetails.this, progressDialog);

                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {


                // The retry and close choices match the fetch by id, but the warning is skipped
                // when the activity is already finishing.
                LayoutUtilities.dismissProgressDialog(VirtualGymNotificationDetails.this, progressDialog);

                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VirtualGymNotificationDetails.this);
                alertDialogBuilder.setTitle(R.string.warning);
                alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialogBuilder.setMessage(R.string.no_comunication_message_try_again).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        getAllDetailsOfNotificationBySubject();
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        finish();
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();

                //showing the dialog
                if (!isFinishing())
                    alertDialog.show();
            }
        });

    }

    /**
     * Tells the server the conversation is read and, on success, sets
     * SEND_NOTIFICATION_REQUEST_SUCCESS as the result without finishing; network failures are
     * ignored.
     */
    private void setNotificationAsReaded()
    {
        // A conversation the caller already marked read ("1") needs no request.
        if(statusLeitura.equals("1"))
            return;

        RequestParams params = new RequestParams();

        //Using subject or not?
        if(fk_idFuncionarioMensagensAssunto == null)
        {
            params.put("fk_idFuncionarioMensagens", fk_idFuncionarioMensagens);
        }
        else
        {
            params.put("fk_idFuncionarioMensagensAssunto", fk_idFuncionarioMensagensAssunto);
        }
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiUsers.php?method=setNotificationAsReaded", params, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response)
            {
                String s = "";
                try
                {
                    s = new String(response, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }

                try
                {
                    //Invalid token?
                    JSONObject statusResponse = new JSONObject(s);

                    if(statusResponse.has("status") && (statusResponse.getInt("status") < 200 || statusResponse.getInt("status") > 299))
                    {
                        //Generate a valid accessToken
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymNotificationDetails.this);
                        // Code 3 makes onTokenChange repeat this request after the token refresh.
                        requestToReload = 3;
                        ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(VirtualGymNotificationDetails.this, getApplicationContext() ,progressDialog);

                        //Return from the function.
                        return;

                    }
                }
                catch (JSONException ex)
                {
                    ex.printStackTrace();
                }

                try
                {
                    int success = Integer.parseInt(new JSONObject(s).getString("successSetNotificationAsReaded"));

                    if(success != 0)
                    {
                        Intent intent = new Intent();
                        intent.putExtra("result_selected_item_Notifications", getString(R.string.title_Notifications));
                        setResult(ConstantsNew.SEND_NOTIFICATION_REQUEST_SUCCESS, intent);

                    }
                }
                catch (JSONException e)
                {
                    progressDialog.dismiss();
                    e.printStackTrace();
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
            {

            }
        });
    }


    /**
     * Binds the views used by the rest of the class; must run after setContentView and before any
     * of these fields is used.
     */
    public void importarAssets()
    {
        listViewNotifications = (RecyclerView) findViewById(R.id.listNotifications);
        responderLinearLayout = (LinearLayout) findViewById(R.id.responderLinearLayout);
        textViewAssunto = (TextView) findViewById(R.id.textViewAssunto);
        textviewFinalizarTreino = (TextView) findViewById(R.id.textviewFinalizarTreino);
    }

    /**
     * One message as returned by the server; every value is kept as text, including "null" for
     * JSON null. media and mediaType are filled only by the fetch by subject and stay null after
     * the fetch by id.
     */
    public class NotificationDetails
    {
        public String id_funcionarios_mensagens;
        public String data_registo;
        public String mensagem;
        public String numFuncionarioRemetente;
        public String nicknameRemetente;
        public String numFuncionarioDestino;
        public String nicknameDestino;
        public String numSocioRemetente;
        public String nomeSocioRemetente;
        public String numSocioDestino;
        public String nomeSocioDestino;
        /**
         * "1" marks a read message and "0" an unread one.
         */
        public String statusLeitura;
        public String fk_idFuncionarioMensagensAssunto;

        public String deletedByRemetente;
        public String deletedByDestino;
        /**
         * First attachment name, or "" when there is none; also the base of the cached file name
         * in the adapter.
         */
        public String media;
        /**
         * 1 gives a ".jpg" cache file, 3 a ".pdf" and any other value ".mp4"; null when the server
         * sent "null".
         */
        public Integer mediaType;

        public NotificationDetails(String id_funcionarios_mensagens, String data_registo, String mensagem, String numFuncionarioRemetente, String nicknameRemetente
                , String numFuncionarioDestino, String nicknameDestino, String numSocioRemetente, String nomeSocioRemetente,
                                   String numSocioDestino, String nomeSocioDestino, String statusLeitura, String fk_idFuncionarioMensagensAssunto,
                                   String deletedByRemetente, String deletedByDestino)
        {
            this.id_funcionarios_mensagens = id_funcionarios_mensagens;
            this.data_registo = data_registo;
            this.mensagem = mensagem;
            this.numFuncionarioRemetente = numFuncionarioRemetente;
            this.nicknameRemetente = nicknameRemetente;
            this.numFuncionarioDestino = numFuncionarioDestino;
            this.nicknameDestino = nicknameDestino;
            this.numSocioRemetente = numSocioRemetente;
            this.nomeSocioRemetente = nomeSocioRemetente;
            this.numSocioDestino = numSocioDestino;
            this.nomeSocioDestino = nomeSocioDestino;
            this.statusLeitura = statusLeitura;
            this.fk_idFuncionarioMensagensAssunto = fk_idFuncionarioMensagensAssunto;
            this.deletedByRemetente = deletedByRemetente;
            this.deletedByDestino = deletedByDestino;
        }
    }


    /**
     * Pressing OK finishes the activity as well as closing the dialog.
     */
    private void showAlertDialogMessageOk(String titulo, String mensagem)
    {
        //show alert dialog that closes the activity when confirmed
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VirtualGymNotificationDetails.this);

        alertDialogBuilder.setTitle(titulo);
        alertDialogBuilder.setMessage(mensagem);

        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which) {


                finish();
            }
        });
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog a = alertDialogBuilder.create();

        a.show();
    }

    /**
     * After the reply screen reports success or a sent message, reloads the conversation with the
     * same branch as onCreate and sets SEND_NOTIFICATION_REQUEST_SUCCESS so the caller sees the
     * change; other request or result codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        //Returning from VirtualGymNotificationSendNew class
        if(requestCode == ConstantsNew.SEND_NOTIFICATION_REQUEST_CODE)
        {
            if(resultCode == ConstantsNew.SEND_NOTIFICATION_REQUEST_SUCCESS || resultCode == ConstantsNew.NOTIFICATION_REQUEST_NOTIFICATION_SENT)
            {
                //Get again objects

                if(fk_idFuncionarioMensagensAssunto.equals("null"))
                {
                    textViewAssunto.setText("Sem Assunto");
                    getAllDetailsOfNotification();
                }
                else
                {
                    textViewAssunto.setText(LayoutUtilities.decodeFromNonLossyAscii(assunto));
                    getAllDetailsOfNotificationBySubject();
                }


                //notify to previous activity
                Intent intent = new Intent();
                intent.putExtra("result_selected_item_Notifications", getString(R.string.title_Notifications));
                setResult(ConstantsNew.SEND_NOTIFICATION_REQUEST_SUCCESS, intent);
            }
        }
    }

    /**
     * Builds the reply intent from the extras this activity received. The caller must pass
     * "numFuncionarioRemetente", since it is compared with "" at once. Example: sender "" and
     * destination employee "" sends the reply to the member in numSocioDestino; sender "" and
     * destination "12" sends it to employee 12.
     */
    public void sendResponseActivity(View v)
    {
        Intent intent = new Intent(getApplicationContext(), VirtualGymNotificationSendNew.class);
        //Sem numFuncionarioRemetente
        if(numFuncRemetente.equals(""))
        {
            //Sem numFuncionarioDestino, a resposta vai para o Socio
            if (numFuncDestino.equals(""))
            {
                intent.putExtra("numSocioDestino", numSocioDestino);
                intent.putExtra("nomeSocioDestino", nomeSocioDestino);
                intent.putExtra("numFuncionarioRemetente", numFuncRemetente);
            }
            else
            {
                intent.putExtra("numFuncionarioDestino", numFuncDestino);
                intent.putExtra("nicknameDestino", nicknameDestino);
                intent.putExtra("numFuncionarioRemetente", numFuncRemetente);
            }
        }
        //Com numFuncionarioRemetente
        else
        {
            // With a sender employee present, only a Java null destination employee addresses the
            // reply to the member; any other value, empty included, addresses employee
            // numFuncDestino.
            if(numFuncDestino == null)
            {
                intent.putExtra("numSocioDestino", numSocioDestino);
                intent.putExtra("nomeSocioDestino", nomeSocioDestino);
                intent.putExtra("numFuncionarioRemetente", numFuncRemetente);
            }
            else
            {
                intent.putExtra("numFuncionarioDestino", numFuncDestino);
                intent.putExtra("nicknameDestino", nicknameDestino);
                intent.putExtra("numFuncionarioRemetente", numFuncRemetente);
            }
        }

        // The flag's own value is not forwarded; any non-null value becomes "paraSocio".
        if(funcParaSocio != null)
            intent.putExtra("funcParaSocio","paraSocio");

        intent.putExtra("fk_idFuncionarioMensagensAssunto", fk_idFuncionarioMensagensAssunto);
        intent.putExtra("assunto",assunto);

        // The request code is the one onActivityResult checks before reloading.
        startActivityForResult(intent, ConstantsNew.SEND_NOTIFICATION_REQUEST_CODE);
    }

    public static String extractUrls(String input)
    {
        List<String> result = new ArrayList<String>();
        Pattern pattern = Pattern.compile("((www.)+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)", Pattern.CASE_INSENSITIVE);

        Matcher matcher = pattern.matcher(input);

        while (matcher.find())
        {
            result.add(input.substring(matcher.start(0), matcher.end(0)));
        }

        // Distinct matches only: String.replace already replaces every occurrence, so handling a
        // repeated URL twice would prefix it twice.
        Iterator<String> myVeryOwnIterator = new HashSet<String>(result).iterator();
        String s;

        //Colocar https://.. quando necessario
        while(myVeryOwnIterator.hasNext())
        {
            s = myVeryOwnIterator.next();

            if(!s.contains("https://"))
                input = input.replace(s,"https://"+s);
        }

        while(input.contains("https://https://") || input.contains("https://http://"))
        {
            input = input.replace("https://https://", "https://");
            input = input.replace("https://http://", "http://");
        }


        pattern = Pattern.compile("((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)", Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(input);

        result.clear();

        while (matcher.find())
        {
            result.add(input.substring(matcher.start(0), matcher.end(0)));
        }

        myVeryOwnIterator = new HashSet<String>(result).iterator();

        //Transformar os urls em links
        while(myVeryOwnIterator.hasNext())
        {
            s = myVeryOwnIterator.next();
            // Each distinct URL is wrapped once, again relying on replace covering every
            // occurrence.
            input = input.replace(s, "<b><a href="+s+">"+s+"</a></b>");
        }

        // Html.fromHtml treats plain newlines as spaces, so line breaks must become tags to
        // survive.
        input = input.replace("\n", "<br/>");

        return input;
    }

    /**
     * Scales by screen density and adds 0.5 before truncating, which rounds to the nearest pixel.
     * Example: 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
     */
    protected int dp2px(int dp)
    {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Swipe-revealed button of the message list; setAdapter creates it with type 1, which
     * onButtonClick treats as delete.
     */
    class HiddenMenuButton extends com.syrevan.LayoutRes.HiddenMenuButton
    {
        public HiddenMenuButton(Integer underlineColor, Bitmap icon, Integer type)
        {
            super(underlineColor, icon, type);
        }

        @Override
        public void onButtonClick(final int position)
        {
            // The position indexes notificacoes, so this relies on that field being the list the
            // adapter shows.
            final NotificationDetails item = notificacoes.get(position);

            if(getType() == 1)
            {
                String type = "";
                // Works out the logged-in employee's role, sent to the server as type. Example:
                // employee "5" to a member gives "Remetente" when 5 is logged in, else "". Member
                // to employee gives "Destino". Between employees: "Remetente" when the logged-in
                // one sent it, otherwise "Destino". The local type hides the activity's type
                // field.
                if(item.numFuncionarioRemetente.equals("null") || item.numFuncionarioDestino.equals("null"))
                {
                    if(!item.numFuncionarioRemetente.equals("null") && !item.numSocioDestino.equals("null"))
                    {
                        if(item.numFuncionarioRemetente.equals(prefs.getString("numFuncionario","")))
                        {
                            type = "Remetente";
                        }
                    }
                    else if(!item.numFuncionarioDestino.equals("null") && !item.numSocioRemetente.equals("null"))
                    {
                        type = "Destino";
                    }
                }
                else
                {
                    if(!item.numFuncionarioRemetente.equals(prefs.getString("numFuncionario","")))
                    {
                        type = "Destino";
                    }
                    else
                        type = "Remetente";
                }

                // An empty role is still passed on to the confirmation dialog and request.
                deleteMessage(item, type);
            }
        }
    }

    /**
     * Asks for confirmation; only the positive button sends the delete request, and cancel leaves
     * the list untouched.
     */
    public void deleteMessage(final NotificationDetails item, final String type)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VirtualGymNotificationDetails.this);
        alertDialogBuilder.setTitle(R.string.VirtualGymNotificationDetails_4);
        alertDialogBuilder.setIcon(android.R.drawable.ic_delete);
        alertDialogBuilder.setMessage(R.string.VirtualGymNotificationDetails_5).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                makeDeleteMessageRequest(item, type);
            }
        }).setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        //showing the dialog
        alertDialog.show();
    }

    /**
     * Deletes one message on the server for the given role; on success removes it from the list
     * shown, sets SEND_NOTIFICATION_REQUEST_SUCCESS for the caller and finishes once no messages
     * remain.
     */
    private void makeDeleteMessageRequest(final NotificationDetails item, final String type)
    {
        progressDialog = ProgressDialog.show(VirtualGymNotificationDetails.this,"",getString(R.string.VirtualGymNotificationDetails_6));
        RequestParams params = new RequestParams();

        params.put("id_funcionarios_mensagens", item.id_funcionarios_mensagens);
        params.put("type", type);
        params.put("numFuncionario", numFuncLogado);

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiUsers.php?method=deleteNotificationOfClientOrEmployee", params, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response)
            {
                String s = "";
                try
                {
                    s = new String(response, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }

                try
                {
                    //Invalid token?
                    JSONObject statusResponse = new JSONObject(s);

                    if(statusResponse.has("status") && (statusResponse.getInt("status") < 200 || statusResponse.getInt("status") > 299))
                    {
                        //Generate a valid accessToken
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymNotificationDetails.this);
                        // Code 4 plus the saved item and role let onTokenChange repeat this exact
                        // delete after the token refresh.
                        requestToReload = 4;
                        itemToReload = item;
                        typeToReload = type;
                        ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(VirtualGymNotificationDetails.this, getApplicationContext() ,progressDialog);

                        //Return from the function.
                        return;

                    }
                }
                catch (JSONException ex)
                {
                    ex.printStackTrace();
                }

                try
                {
                    // Any non-zero flag counts as success; 0 leaves the list unchanged and shows
                    // the failure toast.
                    boolean success = (Integer.parseInt(new JSONObject(s).getString("successDeleteNotificationOfClientOrEmployee")) != 0);
                    if(!success)
                    {
                        progressDialog.dismiss();
                        Toast.makeText(VirtualGymNotificationDetails.this, R.string.VirtualGymNotificationDetails_7, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Removing from notificacoes changes the adapter's list too, since both
                        // refer to the same object, so notifyDataSetChanged is enough to redraw.
                        notificacoes.remove(item);
                        adapter.notifyDataSetChanged();
                        progressDialog.dismiss();

                        //notify to previous activity
                        Intent intent = new Intent();
                        intent.putExtra("result_selected_item_Notifications", getString(R.string.title_Notifications));
                        setResult(ConstantsNew.SEND_NOTIFICATION_REQUEST_SUCCESS, intent);

                        Toast.makeText(VirtualGymNotificationDetails.this, R.string.VirtualGymNotificationDetails_8,Toast.LENGTH_LONG).show();

                        // Deleting the last message leaves nothing to show, so the activity closes
                        // with the result set just above.
                        if(notificacoes.size() == 0)
                            finish();
                    }
                }
                catch (JSONException e)
                {
                    progressDialog.dismiss();
                    e.printStackTrace();
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
            {
                // Network failures show the same toast as a server-reported failure and keep the
                // list as it was.
                progressDialog.dismiss();
                Toast.makeText(VirtualGymNotificationDetails.this, R.string.VirtualGymNotificationDetails_7, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * TOKEN_GERADO repeats the request recorded in requestToReload and clears it; any other status
     * removes the ListaPlanoTreino singleton and opens VirtualGymMainLoginActivity with
     * FLAG_ACTIVITY_CLEAR_TOP, finishing this screen.
     */
    @Override
    public void onTokenChange(Integer status)
    {
        if(status == AccessTokenUtilities.TOKEN_GERADO)
        {
            if(requestToReload != null)
            {
                if(requestToReload != null)
                {
                    if (requestToReload == 1)
                        getAllDetailsOfNotification();

                    if (requestToReload == 2)
                        getAllDetailsOfNotificationBySubject();

                    if(requestToReload == 3)
                        setNotificationAsReaded();

                    if(requestToReload == 4)
                    {
                        // The delete is repeated only if both its saved arguments are present;
                        // they are cleared either way so a later token change cannot repeat it.
                        if(itemToReload != null && typeToReload != null)
                            makeDeleteMessageRequest(itemToReload, typeToReload);

                        itemToReload = null;
                        typeToReload = null;
                    }
                }
                requestToReload = null;
            }
            // Cleared on every TOKEN_GERADO call, so each stored request is repeated at most once.
            requestToReload = null;
        }
        else
        {
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();

            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            Intent intent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Holds the views of one item_list_notification_details row, looked up once when the row is
     * created.
     */
    class ViewHolder extends RecyclerView.ViewHolder
    {
        TextView txtTitle;
        ImageView imageExercise;
        RelativeLayout layout;
        /**
         * Root view of the row; the adapter compares it with lastview to know which row is
         * expanded.
         */
        View vi;

        TextView itemTextViewSubTitle;
        TextView itemTextViewReadStatus;
        TextView itemTextViewMensagem;
        ImageButton imageViewStartDownload;
        ProgressBar progressBar;

        public ViewHolder(View v)
        {
            super(v);
            vi = v;
            layout = (RelativeLayout) v.findViewById(R.id.itemRelativeLayoutExercises);
            imageExercise = (ImageView) vi.findViewById(R.id.itemImageViewExercise);
            txtTitle = (TextView) vi.findViewById(R.id.itemTextViewTitle);
            itemTextViewSubTitle = (TextView) vi.findViewById(R.id.itemTextViewSubTitle);
            itemTextViewMensagem = (TextView) vi.findViewById(R.id.itemTextViewMensagem);
            itemTextViewReadStatus = (TextView) vi.findViewById(R.id.itemTextViewReadStatus);
            imageViewStartDownload = (ImageButton) vi.findViewById(R.id.imageViewStartDownload);
            progressBar = (ProgressBar) vi.findViewById(R.id.progressBarMedia);
        }
    }

    /**
     * Created in setAdapter; the row click handler in the adapter scrolls through it.
     */
    LinearLayoutManager linearLayoutManager;

    /**
     * Called after each successful fetch: builds a new adapter over the given list, a new layout
     * manager and the swipe helper with the delete button, then scrolls to the last item.
     */
    public void setAdapter (ArrayList<NotificationDetails> notificacoes)
    {
        adapter = new CustomRecyclerViewAdapter(notificacoes);

        listViewNotifications.setAdapter(adapter);

        linearLayoutManager = new LinearLayoutManager(getApplicationContext());

        listViewNotifications.setLayoutManager(linearLayoutManager);

        // The trash icon is drawn at 80×80 px, without filtering.
        Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.trash), 80, 80, false);

        // Type 1 is the value HiddenMenuButton.onButtonClick checks before deleting.
        HiddenMenuButton deleteButton = new HiddenMenuButton(ResourcesCompat.getColor(getResources(), R.color.hidden_button_color, null), bitmap,1);

        ArrayList<SwipeControllerButtonHandler> buttonsList = new ArrayList<SwipeControllerButtonHandler>();

        buttonsList.add(deleteButton);

        // The swipe buttons' width, passed to SwipeController as a raw pixel value.
        final int BUTTON_WIDTH = 150;

        SwipeController swipeController = new SwipeController(buttonsList, BUTTON_WIDTH);

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeController);
        itemTouchHelper.attachToRecyclerView(listViewNotifications);
        // Scrolls so the last item starts 127 px below the list's top edge.
        linearLayoutManager.scrollToPositionWithOffset(notificacoes.size()-1, 127);
    }

    /**
     * Binds messages to rows and tracks one expanded row: lastposition and lastview record the row
     * whose message text is open, so opening another collapses it.
     */
    public class CustomRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder>
    {
        ArrayList<NotificationDetails> items;
        /**
         * Application context, used for preferences, the expand animation and the download task.
         */
        Context context = getApplicationContext();
        public int lastposition;
        public View lastview;

        public CustomRecyclerViewAdapter(ArrayList<NotificationDetails> items)
        {
            this.items = items;
            // -1 and null mean no row is expanded yet, which lets the last row open itself when it
            // is first bound.
            lastposition = -1;
            lastview = null;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_notification_details, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // - get data from your itemsData at this position
            // - replace the contents of the view with that itemsData

            final NotificationDetails item = items.get(position);

            // Server times in "yyyy-MM-dd HH:mm:ss" are shown as day, month name and year with the
            // time, in the default locale; on a parse failure the subtitle is left unchanged.
            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat sdf = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy '-' HH:mm");
            Date d;

            try
            {
                d = s.parse(item.data_registo);
                holder.itemTextViewSubTitle.setText(sdf.format(d));
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }

            // The order matters: the decoded text is HTML-escaped first so message content cannot
            // become markup, then extractUrls adds its own anchors and breaks, and Html.fromHtml
            // renders them; escaping after extractUrls would escape the links too.
            holder.itemTextViewMensagem.setText(Html.fromHtml(extractUrls(TextUtils.htmlEncode(LayoutUtilities.decodeFromNonLossyAscii(item.mensagem)))));

            SharedPreferences prefs = context.getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

            // Rows are recycled, so the status line is reset to hidden before deciding whether
            // this message needs it.
            holder.itemTextViewReadStatus.setVisibility(View.GONE);

            //Mensagem entre um Funcionario e um Socio
            if(!(!item.numFuncionarioRemetente.equals("null") && !item.numFuncionarioDestino.equals("null")))
            {
                //Enviada por um Funcionario a um Socio
                if(!item.numFuncionarioRemetente.equals("null") && !item.numSocioDestino.equals("null"))
                {
                    if(item.numFuncionarioRemetente.equals(prefs.getString("numFuncionario", "")))
                    {
                        holder.txtTitle.setText(R.string.me_label);

                        // Read status appears only for the logged-in employee's own messages and
                        // only when the activity was opened with type 1; statusLeitura "1" picks
                        // the first string resource, anything else the second.
                        if(type == 1)
                        {
                            holder.itemTextViewReadStatus.setVisibility(View.VISIBLE);

                            if(item.statusLeitura.equals("1"))
                                holder.itemTextViewReadStatus.setText(R.string.VirtualGymNotificationDetails_1);
                            else
                                holder.itemTextViewReadStatus.setText(R.string.VirtualGymNotificationDetails_2);
                        }
                    }
                    else
                        holder.txtTitle.setText(item.nicknameRemetente);
                }

                //Enviada por um Socio a um Funcionario
                else if(!item.numFuncionarioDestino.equals("null") && !item.numSocioRemetente.equals("null"))
                {
                    holder.txtTitle.setText(item.nomeSocioRemetente);
                }
            }
            else
            {
                //Message sent by employee
                if(item.numFuncionarioRemetente.equals(prefs.getString("numFuncionario", "")))
                {
                    holder.txtTitle.setText(R.string.me_label);

                    if(type == 1)
                    {
                        holder.itemTextViewReadStatus.setVisibility(View.VISIBLE);

                        if(item.statusLeitura.equals("1"))
                            holder.itemTextViewReadStatus.setText(R.string.VirtualGymNotificationDetails_1);
                        else
                            holder.itemTextViewReadStatus.setText(R.string.VirtualGymNotificationDetails_2);
                    }
                }
                else
                    holder.txtTitle.setText(item.nicknameRemetente);
            }

            // The attachment (media): the first tap downloads it with DownloadMessageMediaToCacheTask into the
            // file that task names, which the next tap opens full screen.
            holder.imageViewStartDownload.setVisibility(TextUtils.isEmpty(item.media) ? View.GONE : View.VISIBLE);
            // The cached file is named from media plus an extension chosen by mediaType; if it
            // exists it opens in MediaFullScreen with its file URI and type, otherwise the
            // progress bar is shown and the download task starts.
            holder.imageViewStartDownload.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    File file = new File(Environment.getExternalStorageDirectory(), "StudioApp - Club/MessageMedia/" + item.media + (item.mediaType == 1 ? ".jpg" : item.mediaType == 3 ? ".pdf" : ".mp4"));
                    if (file.exists())
                    {
                        Intent intent = new Intent(VirtualGymNotificationDetails.this, MediaFullScreen.class);
                        intent.putExtra("webViewDirectLink", Uri.fromFile(file).toString());
                        intent.putExtra("webViewDirectLinkType", item.mediaType);
                        startActivity(intent);
                        return;
                    }
                    holder.progressBar.setVisibility(View.VISIBLE);
                    // The task receives the row position, progress bar, item and context, and the
                    // button itself through setImageViewStartDownload.
                    DownloadMessageMediaToCacheTask task = new DownloadMessageMediaToCacheTask(position, holder.progressBar, null, item, context);
                    task.setImageViewStartDownload(holder.imageViewStartDownload);
                    task.execute();
                }
            });

            // Final copy of the row view so the click handler can compare it with lastview.
            final View aux = holder.vi;
            holder.vi.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Tapping a row other than the expanded one toggles its text and collapses the
                    // previous row; tapping the expanded row changes nothing but re-records it.
                    if(lastview != aux)
                    {
                        if(holder.itemTextViewMensagem.getVisibility() == View.GONE)
                        {
                            holder.itemTextViewMensagem.setVisibility(View.VISIBLE);
                            Animation bottomUp = AnimationUtils.loadAnimation(CustomRecyclerViewAdapter.this.context,
                                    R.anim.up_from_bottom);
                            holder.itemTextViewMensagem.startAnimation(bottomUp);
                        }
                        else
                        {
                            holder.itemTextViewMensagem.setVisibility(View.GONE);
                        }

                        //The last opened item
                        if(lastview != null)
                            lastview.findViewById(R.id.itemTextViewMensagem).setVisibility(View.GONE);

                        // Compares the list's on-screen area with the row's: measure with
                        // unspecified sizes gives the row's full height with its text shown, while
                        // the visible rect gives the part on screen now.
                        Rect rectAfter = new Rect();
                        listViewNotifications.getGlobalVisibleRect(rectAfter);
                        int heightLista = rectAfter.height();
                        int limiteInferiorLista = rectAfter.bottom;
                        int limiteSuperiorLista = rectAfter.top;

                        Rect rectf = new Rect();
                        holder.vi.getGlobalVisibleRect(rectf);

                        holder.vi.measure(0, 0);       //unspecified, unspecified

                        int tamanhoTotal = holder.vi.getMeasuredHeight();
                        int limiteInferior = rectf.bottom;
                        int limiteSuperior = rectf.top;
                        int tamanhoClicado = rectf.height();

                        // Example: list 1000 px tall ending at 1200, row top 1000, full height
                        // 400: 1000 + 400 > 1200, so the row is scrolled to offset 600 and its
                        // bottom meets the list's bottom. A row taller than the list, or the last
                        // row, is scrolled to an offset equal to its visible height.
                        if((heightLista > tamanhoTotal) && position != items.size()-1)
                        {
                            if(limiteSuperior + tamanhoTotal > limiteInferiorLista)
                                linearLayoutManager.scrollToPositionWithOffset(position,heightLista-tamanhoTotal);
                        }
                        else
                        {
                            linearLayoutManager.scrollToPositionWithOffset(position, tamanhoClicado);
                        }
                    }

                    lastposition = position;
                    lastview = aux;
                }
            });

            // On first binding the last row opens by default; later bindings keep a row open only
            // if it is the same view at the same position as the recorded one, and collapse every
            // other row.
            if(position == items.size()-1 && lastview == null)
            {
                holder.itemTextViewMensagem.setVisibility(View.VISIBLE);
                lastposition = position;
                lastview = holder.vi;
            }
            //fica aberto o elemento para ser possivel com a rotacao do ecra
            else if(lastview == holder.vi && position == lastposition)
            {
                holder.itemTextViewMensagem.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.itemTextViewMensagem.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
