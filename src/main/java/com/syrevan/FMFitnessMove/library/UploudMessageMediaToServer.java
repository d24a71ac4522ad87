/*
 * Runs on the IntentService worker thread to upload one file to the server as a multipart request
 * and report the outcome in a notification. It first goes into the foreground with an "upload
 * started" notification, on a low-importance channel that it creates on Android O and later. From
 * the intent extras it builds the request URL, sends the file and a nextRequest field, and reads a
 * JSON success flag from the reply. It then leaves the foreground and reposts the same
 * notification ID with the result text; tapping it opens the login activity with the conversation
 * id.
 */
package com.syrevan.FMFitnessMove.library;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;

import com.syrevan.FMFitnessMove.R;
import com.syrevan.FMFitnessMove.VirtualGymLoginActivity;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UploudMessageMediaToServer extends IntentService {

    /**
     * Reassigned for each intent handled; IntentService handles queued intents one at a time, so
     * the value always belongs to the current upload.
     */
    File file;
    //Identificacao da notificacao
    private static int UPLOUD_NOTIFICATION_ID = 100000;

    public UploudMessageMediaToServer() {
        super("UploudMessageMediaToServer");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; on older versions the compat builder
        // ignores the channel id passed below.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            //Construir o canal
            NotificationChannel notificationChannel = new NotificationChannel("Carregamento de Ficheiros", "Carregamento de ficheiros", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("Carregamento de ficheiros");
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setVibrationPattern(null);
            notificationChannel.setShowBadge(false);
            //enviar o canal
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        //Build the notification:
        Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.logo_gym);
        // The channel id must match the channel created above exactly, or on Android O and later
        // the notification is not shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext(), "Carregamento de Ficheiros")
                .setSmallIcon(R.drawable.ic_gcm_small)
                .setVibrate(null)
                .setLargeIcon(icon);
        builder.setContentTitle("Anexo");//titulo da notificacao
        builder.setContentText("O anexo começou a ser carregado");//texto da notificacao
        // The service goes into the foreground before the upload starts, so it keeps running while
        // the request blocks.
        startForeground(UPLOUD_NOTIFICATION_ID, builder.build());

        // This text stays in place when the extras are null, or when the reply cannot be parsed or
        // lacks the success key.
        String alert = "O anexo não foi carregado";
        Bundle extra = intent.getExtras();
        //Se tiver os parâmetros disponiveis, abre a conversa do aluno automaticamente:
        if (extra != null) {

            String id_aluno = extra.getString("fk_idFuncionarioMensagens");
            String mediaType = extra.getString("mediaType");
            String path = extra.getString("uri");
            String nextRequest = extra.getString("nextRequest");
            StringBuilder insertImageToNotification = new StringBuilder();
            // With id "7" and mediaType "image" the query part becomes
            // "?fk_id_funcionarios_mensagens=7&mediaType=image" after the base URL.
            insertImageToNotification.append(Constants.BASE_URL + "aws_sdk/aws-php-sample/addImageToNotification.php").append("?fk_id_funcionarios_mensagens=").append(id_aluno).append("&mediaType=").append(mediaType);
            file = new File(path);
            //Permitir o request:
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            // Relaxes StrictMode for this thread so that network I/O on it is not flagged.
            StrictMode.setThreadPolicy(policy);

            MultipartUtility multipart = null;//cria o objecto para encaminhar o ficheiro
            //cria o objeto HttpURLConnection objeto mas sem ligacao ao "servidor"
            try { //tenta ligar ao servidor
                multipart = new MultipartUtility(insertImageToNotification.toString(), "UTF-8");
                multipart.addFilePart("anexo", file);
                multipart.addFormField("nextRequest", nextRequest);
                // Sends the request and returns the server reply as a list of lines.
                List<String> response = multipart.finish();//se ligar

                String responseServer = "";
                // The lines ["{", "\"a\":1}"] become "{ \"a\":1} ", which still parses as JSON.
                for (String line : response) {//obter a resposta linha a linha
                    responseServer += line + " ";
                }

                JSONObject jsonObject;//tratar da resposta
                try {
                    jsonObject = new JSONObject(responseServer);
                    // If the key is missing, getInt throws JSONException, which is caught below,
                    // and the default alert is kept.
                    Integer success = jsonObject.getInt("successAddImageToNotification");
                    if (success != 0) {
                        alert = "O anexo foi carregado!";
                    } else {
                        alert = "O anexo não foi carregado!";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (IOException ex) {//ocorreu um erro na ligacao ao servidor
                // Any IOException from opening, sending or reading the request ends here and gets
                // this message.
                alert = "O anexo não foi carregado, porque o ficheiro não existe!";
            }

            //create intent pa qual tenho que ir quando se clicar na notificacoa
            Intent entrar_directo_na_conversa = new Intent(this, VirtualGymLoginActivity.class);
            entrar_directo_na_conversa.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            entrar_directo_na_conversa.putExtra("carregamento_anexo", "1");//isto e para indicar na atividade que eu quero voltar
            entrar_directo_na_conversa.putExtra("fk_idFuncionarioMensagens", id_aluno);
            // FLAG_CANCEL_CURRENT cancels an earlier pending intent with request code 0 for this
            // activity, so the new extras take effect.
            PendingIntent intent_pendente = PendingIntent.getActivity(this, 0, entrar_directo_na_conversa, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(intent_pendente);
        }

        builder.setContentText(alert);
        if (mNotificationManager != null) {
            // Removes the foreground notification, then notify reposts the same ID with the result
            // as an ordinary notification.
            stopForeground(true);
            mNotificationManager.notify(UPLOUD_NOTIFICATION_ID, builder.build());
        }
    }

}
