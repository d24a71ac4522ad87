package com.syrevan.FMFitnessMove.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.syrevan.FMFitnessMove.R;
import com.syrevan.FMFitnessMove.VirtualGymLoginActivity;

public class FcmBadgeService {

    /**
     * Shows one summary notification for unread items. It always uses id 1, so each call replaces
     * the previous one instead of stacking.
     */
    public static void showBadge(Context context, Integer badge){

        NotificationManager notificationmanager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent resultIntent = new Intent(context, VirtualGymLoginActivity.class);
        resultIntent.putExtra( "messageToRead" , "-1");
        // The tap opens the login screen with messageToRead "-1", reusing any existing instance of
        // it.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        String channelId = "my_channel_02";
        // The channel is created on Android O and later. Creating it again with the same id leaves
        // the user's existing settings in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(channelId, "Notificações Clube 2", importance);
            mChannel.setDescription("Notificações Clube 2");
            mChannel.enableLights(false);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(false);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mChannel.setShowBadge(true);
            notificationmanager.createNotificationChannel(mChannel);
        }

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_gym);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_gcm_small)
                .setLargeIcon(icon)
                .setContentText(String.format(context.getString(R.string.FcmBadgeService_1), (badge+1)))
                .setContentIntent(PendingIntent.getActivity(context, 1, resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT))
                .setNumber(badge);

        notificationmanager.notify(1, notificationBuilder.build());


    }

}
