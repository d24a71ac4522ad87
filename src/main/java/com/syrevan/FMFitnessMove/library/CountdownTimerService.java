/*
 * Runs a countdown inside a foreground service and reports it to the rest of the app.
 * onStartCommand reads the static seconds, label and nomeExercicio that callers set beforehand,
 * starts a CounterClass that ticks once a second, and posts an ongoing notification whose stop
 * action sends a STOP intent back to this same service. Each tick stores the remaining whole
 * seconds in seconds, rebuilds notification 101 and sends the count as the "VALUE" extra of a
 * local TIME_INFO broadcast. Finishing sends "STOPPED", shows the final text and vibrates. Stop
 * requests and onDestroy also broadcast, leaving out "VALUE" when canceledOnStart is set, and then
 * reset that flag.
 */
package com.syrevan.FMFitnessMove.library;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.syrevan.FMFitnessMove.R;

import java.util.concurrent.TimeUnit;

/**
 * Timer Service class
 *
 */
public class CountdownTimerService extends Service {

    /**
     * Action of every local broadcast this service sends; receivers read the "VALUE" extra, which
     * holds either the remaining seconds as text or "STOPPED".
     */
    public static final String TIME_INFO = "time_info";

    public static String label;
    /**
     * Countdown length read on each start command; onTick overwrites it with the remaining
     * seconds, so a start without setting it again begins from the last remaining count.
     */
    public static int seconds;
    /**
     * When true, the next stop or destroy broadcast carries no "VALUE" extra; each of those paths
     * sets it back to false after reading it.
     */
    public static Boolean canceledOnStart = false;
    public static String nomeExercicio;
    public static String idExercicio;
    public static String tipoPlanoTreino;
    /**
     * Used both to create the channel on API 26+ and in every notification builder, so the two
     * must match.
     */
    String NOTIFICATION_CHANNEL_ID = "Timer";
    String channelName = "Timer Service";
    NotificationChannel channel = null;
    private static NotificationManager manager;
    /**
     * The countdown currently running; it is replaced on every start command.
     */
    private CounterClass timer;
    /**
     * Marks an intent as a stop request; it is set on the notification's pending intent and
     * checked at the top of onStartCommand.
     */
    String ACTION_STOP_SERVICE = "STOP";
    String ACTION_PAUSE_SERVICE = "STOP";
    Intent stopSelf;
    /**
     * Built before the timer starts, because onTick and onFinish attach this same pending intent
     * to the notifications they rebuild.
     */
    PendingIntent pStopSelf;

    public CountdownTimerService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called when service is started
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // Calling equals on the constant means an intent whose action is null simply falls through
        // to the start path.
        if (ACTION_STOP_SERVICE.equals(intent.getAction())) {
            Intent i = new Intent(TIME_INFO);

            if (!canceledOnStart)
                i.putExtra("VALUE", "STOPPED");

            canceledOnStart = false;

            // Broadcasts the Intent to receivers in this app.
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);

            stopSelf();
            // Cancelling stops further onTick calls, which would otherwise post the notification
            // again after the stop.
            timer.cancel();
            return START_NOT_STICKY;
        }

        // Runs only when the request is not a stop; the code below starts a new timer and
        // foreground notification.
        stopSelf = new Intent(this, CountdownTimerService.class);
        stopSelf.setAction(ACTION_STOP_SERVICE);
        // FLAG_IMMUTABLE exists only from API 23, so older releases use FLAG_CANCEL_CURRENT; both
        // variants use request code 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pStopSelf = PendingIntent.getService(this, 0, stopSelf, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pStopSelf = PendingIntent.getService(this, 0, stopSelf, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        // Cancels the previous countdown so that two timers never tick at once and send
        // interleaved values.
        if (timer != null)
            timer.cancel();
        // Example: seconds = 30 gives 30000 ms with a 1000 ms interval, so onTick fires about once
        // a second.
        timer = new CounterClass(seconds * 1000, 1000);
        timer.start();

        // Notification channels exist only from API 26; creating one again with the same id keeps
        // the existing channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }

        //Builds the foreground notification with a stop action
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_gcm_small)
                .setContentTitle(nomeExercicio)
                .setContentText(String.format(getString(R.string.CountdownTimerService_1), label, seconds))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .addAction(R.drawable.stop, getString(R.string.CountdownTimerService_2), pStopSelf)
                .build();

        // Id 101 is reused in onTick and onFinish, so each call replaces this same notification
        // instead of adding another.
        startForeground(101, notification);

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {

        // Sends the same broadcast as the stop path, so receivers are notified whichever way the
        // service ends.
        timer.cancel();
        super.onDestroy();
        Intent i = new Intent(TIME_INFO);

        if (!canceledOnStart)
            i.putExtra("VALUE", "STOPPED");

        canceledOnStart = false;

        // Broadcasts the Intent to receivers in this app.
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started and never bound.
        return null;
    }

    /**
     * Count down class Used to set timer
     */
    public class CounterClass extends CountDownTimer {


        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public CounterClass(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

            // toSeconds truncates, so for example 29950 ms becomes "29".
            String hms = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished));

            Intent i = new Intent(TIME_INFO);

            //Keep the remaining seconds
            seconds = Integer.parseInt(hms);

            //Add action to notification
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_gcm_small)
                    .setContentTitle(nomeExercicio)
                    .setContentText(String.format(getString(R.string.CountdownTimerService_1), label, Integer.parseInt(hms)))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .addAction(R.drawable.stop, getString(R.string.CountdownTimerService_2), pStopSelf)
                    .build();

            // Posting again under id 101 updates the displayed countdown text in place.
            startForeground(101, notification);
            i.putExtra("VALUE", hms);

            LocalBroadcastManager.getInstance(CountdownTimerService.this).sendBroadcast(i);
        }

        @Override
        public void onFinish() {
            // Sends "STOPPED" whatever the value of canceledOnStart, unlike the stop and destroy
            // paths.
            Intent i = new Intent(TIME_INFO);
            i.putExtra("VALUE", "STOPPED");
            LocalBroadcastManager.getInstance(CountdownTimerService.this).sendBroadcast(i);

            // The notification stays ongoing with its stop action, and the service keeps running
            // in the foreground until it is stopped.
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_gcm_small)
                    .setContentTitle(nomeExercicio)
                    .setContentText(String.format(getString(R.string.CountdownTimerService_3), label))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .addAction(R.drawable.stop, getString(R.string.CountdownTimerService_2), pStopSelf)
                    .build();

            startForeground(101, notification);

            // Vibrates for 1000 ms, and only when the vibrator service is available.
            Vibrator vibr = (Vibrator) CountdownTimerService.this.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibr != null)
                vibr.vibrate(1000);
        }
    }
}
