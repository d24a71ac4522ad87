/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification whose text and
 * tap target depend on the numeric Type field of the data payload. Title and Message are decoded
 * first. On Android O and later, a channel is created, and then the builder is filled per type.
 * Type 1 opens the Url, type 0 chooses its screens from the top running activity and adds a block
 * action, and every other type opens the login screen with extras that describe the message. Each
 * notification is posted under an id taken from the current time.
 */
package com.syrevan.FMFitnessMove.fcm;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.syrevan.FMFitnessMove.MainActivity;
import com.syrevan.FMFitnessMove.R;
import com.syrevan.FMFitnessMove.VirtualGymLoginActivity;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;

import java.util.Map;

public class FcmMessageService extends FirebaseMessagingService {

    /**
     * Reassigned on each message before it is used.
     */
    private NotificationManager mNotificationManager;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d("FCM", "From: " + remoteMessage.getFrom());

        if (remoteMessage.getNotification() != null) {
            Log.d("FCM", "Notification Message Body: " + remoteMessage.getNotification().getBody());
        }

        // Check if message contains a data payload.
        Map data = remoteMessage.getData();

        // The map entries are overwritten, so every later read of Title and Message gets the
        // decoded text.
        if (data.containsKey("Title")) {
            data.put("Title", LayoutUtilities.decodeFromNonLossyAscii((String) data.get("Title")));
        }

        if (data.containsKey("Message")) {
            data.put("Message", LayoutUtilities.decodeFromNonLossyAscii((String) data.get("Message")));

        }



        if (data != null) {
            // Logs every key and value of the payload.
            for (Object item : data.keySet()) {
                Log.i("FCM", item + ": " + data.get(item));
            }

            Log.i("FCM", "Message ID: " + remoteMessage.getMessageId());


            // Keeps the low 28 bits of the current milliseconds (mask 268435455), so the id is
            // never negative and repeats about every 74.6 hours. It also serves as the
            // PendingIntent request code, which keeps each notification's tap intent separate.
            Integer messageId = (int) (System.currentTimeMillis() & 0xfffffff);


            Intent resultIntent;

            String CHANNEL_ID = "my_channel_01";
            // Fetched again on every message.
            mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.logo_gym);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "Notificações Clube", importance);
                mChannel.setDescription("Notificações Clube");
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                mChannel.enableVibration(true);
                // Durations are in milliseconds and alternate between off and on, starting with a
                // delay of 100.
                mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                mChannel.setShowBadge(false);
                // Creating a channel whose id already exists does not add a second channel.
                mNotificationManager.createNotificationChannel(mChannel);

            }

            // Auto-cancel removes the notification when it is tapped.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getBaseContext(), CHANNEL_ID)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_gcm_small)
                    .setLargeIcon(icon);



            // A missing or non-numeric Type makes parseInt throw out of this method, so no
            // notification is posted.
            if (Integer.parseInt((String) data.get("Type")) == 1) {

                // Type 1 opens the given Url with whatever app handles ACTION_VIEW for it.
                resultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) data.get("Url")));

                notificationBuilder.setContentTitle(String.format(getString(R.string.FcmMessageService_1), "FProjeto Base OvgM Fitness Move"))
                        .setContentText((CharSequence) data.get("Message"))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText((CharSequence) data.get("Message"))
                                .setBigContentTitle((CharSequence) data.get("Title"))
                                .setSummaryText(String.format(getString(R.string.FcmMessageService_2), data.get("Professor")))
                );

            } else {

                // Default text for every type except 1. Types 3, 4, 5 and 7 replace it and use
                // Title as the title. Type 2, type 0 and unknown types keep it. For example, Type
                // "5" gives Title as the title and FcmMessageService_7 filled with Professor as
                // the text.
                notificationBuilder.setContentText(String.format(getString(R.string.FcmMessageService_3), data.get("Professor")));

                if(Integer.parseInt((String) data.get("Type")) == 2) {
                    notificationBuilder.setContentTitle(String.format(getString(R.string.FcmMessageService_4), "FMFitnessMove"));
                }else if(Integer.parseInt((String) data.get("Type")) == 3) {
                    notificationBuilder.setContentTitle((CharSequence) data.get("Title"));
                    notificationBuilder.setContentText(String.format(getString(R.string.FcmMessageService_5), data.get("Professor")));
                }else if(Integer.parseInt((String) data.get("Type")) == 4) {
                    notificationBuilder.setContentTitle((CharSequence) data.get("Title"));
                    notificationBuilder.setContentText(String.format(getString(R.string.FcmMessageService_6), data.get("Professor")));
                }else if(Integer.parseInt((String) data.get("Type")) == 5) {
                    notificationBuilder.setContentTitle((CharSequence) data.get("Title"));
                    notificationBuilder.setContentText(String.format(getString(R.string.FcmMessageService_7), data.get("Professor")));
                }else if(Integer.parseInt((String) data.get("Type")) == 7) {
                    notificationBuilder.setContentTitle((CharSequence) data.get("Title"));
                    notificationBuilder.setContentText(String.format(getString(R.string.FcmMessageService_8), data.get("Professor")));
                }else{
                    notificationBuilder.setContentTitle(String.format(getString(R.string.FcmMessageService_9), "FMFitnessMove"));
                }


                // The login screen is the default target for all these types.
                resultIntent = new Intent(this, VirtualGymLoginActivity.class);
                if(data.containsKey("IdFuncionariosMensagens") || Integer.parseInt((String) data.get("Type")) == 7) {


                    // Any failure of the running-task lookup is ignored, and resultIntent keeps
                    // the login screen as its target.
                    try{
                        ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
                        String topActivityClassName = am.getRunningTasks(1).get(0).topActivity.getClassName();
                        if(!topActivityClassName.contains("VirtualGymLoginActivity") && !topActivityClassName.contains("Launcher") ){
                            resultIntent = new Intent(this, VirtualGymLoginActivity.class);
                        }
                    }catch(Exception fe){}

                    // Type 7 carries pre-reservation details. Other types with a message id carry
                    // only that id under messageToRead.
                    if(Integer.parseInt((String) data.get("Type")) == 7){
                        resultIntent.putExtra("openPreReserve", "");
                        resultIntent.putExtra("inicio", (String) data.get("inicio"));
                        resultIntent.putExtra("duracao", (String) data.get("duracao"));
                        resultIntent.putExtra("idTipoTarefa", (String) data.get("idTipoTarefa"));
                        resultIntent.putExtra("messageDialog", (String) data.get("messageDialog"));
                    }else{
                        resultIntent.putExtra("messageToRead", (String) data.get("IdFuncionariosMensagens"));
                    }

                }else {

                    // Without a message id, the title, sender and text travel as extras.
                    resultIntent.putExtra("Title", (String) data.get("Title"));
                    resultIntent.putExtra("From", ((String) data.get("Professor")));
                    resultIntent.putExtra("Mensagem", (String) data.get("Message"));
                }

                // The expanded view shows the full Message, with Title as its heading and
                // Professor in the summary.
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText((CharSequence) data.get("Message"))
                        .setBigContentTitle((CharSequence) data.get("Title"))
                        .setSummaryText(String.format(getString(R.string.FcmMessageService_10), data.get("Professor")))
                );

            }


            // With CLEAR_TOP and SINGLE_TOP, an existing instance of the target that is already in
            // the task is brought to the front instead of a new copy being stacked.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            if(Integer.parseInt((String) data.get("Type")) != 0) {

                // On Android S and later the immutable flag is used. On older versions
                // UPDATE_CURRENT refreshes the extras of a matching PendingIntent; the per-message
                // request code keeps each one apart.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    notificationBuilder.setContentIntent(PendingIntent.getActivity(this, messageId, resultIntent, PendingIntent.FLAG_IMMUTABLE));
                } else {
                    notificationBuilder.setContentIntent(PendingIntent.getActivity(this, messageId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                }
            }else{

                // With no task of the app (it is closed) the tap and the action open the login screen, as
                // from the launcher; if the lookup fails, both intents stay null and carry no target.
                Intent activityAux = null;
                Intent resultIntent2 = null;
                try{
                    ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
                    // An empty task list is treated as "Launcher", which selects the login screen.
                    String topActivityClassName = am.getRunningTasks(1).isEmpty() ? "Launcher" : am.getRunningTasks(1).get(0).topActivity.getClassName();
                    // the notification tap opens the same screen as the block action
                    Class<?> resultClass;
                    // For example, if the top is MainActivity, both intents go to MainActivity. If
                    // the top name contains VirtualGymLoginActivity or Launcher, both go to the
                    // login screen.
                    if(!topActivityClassName.contains("VirtualGymLoginActivity") && !topActivityClassName.contains("Launcher") ){
                        activityAux = new Intent(this, MainActivity.class);
                        resultClass = MainActivity.class;
                    }else{
                        activityAux = new Intent(this, VirtualGymLoginActivity.class);
                        resultClass = VirtualGymLoginActivity.class;
                    }
                    activityAux.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    resultIntent2 = new Intent(this, resultClass);

                    resultIntent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // The two intents go to the same screen and differ by messageToReadType0: "1"
                    // for a tap, which also carries the message details, and "2" for the block
                    // action, which carries none.
                    resultIntent2.putExtra("messageToReadType0", "1");
                    resultIntent2.putExtra("profNot", ((String) data.get("Professor")));
                    resultIntent2.putExtra("messageNot", (String) data.get("Message"));
                    resultIntent2.putExtra("titleNot", (String) data.get("Title"));
                    activityAux.putExtra("messageToReadType0", "2");

                }catch(Exception e){}

                // The fixed request code 1 with UPDATE_CURRENT means type-0 notifications for the
                // same target screen share one action PendingIntent.
                notificationBuilder.addAction(R.drawable.icon_not_fechar,
                        "Bloquear Notificação",
                        PendingIntent.getActivity(this, 1, activityAux, PendingIntent.FLAG_UPDATE_CURRENT));

                // Maximum priority matters for notifications shown before Android O; from O on,
                // the channel importance applies.
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);


                // CANCEL_CURRENT cancels any earlier PendingIntent with the same request code and
                // intent before it creates this one.
                notificationBuilder.setContentIntent(PendingIntent.getActivity(this, messageId, resultIntent2, PendingIntent.FLAG_CANCEL_CURRENT));
            }

            // Posting again with the same id would replace the notification that is shown, instead
            // of adding a new one.
            mNotificationManager.notify(messageId, notificationBuilder.build());
        }

    }



}
