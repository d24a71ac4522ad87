/*
 * Wraps a non-cancelable full-screen spinner dialog with an optional message and a 10-second
 * auto-dismiss timer. Each shown builder is recorded in the static allOpenDialogs list and removed
 * again on dismissal, which lets other code close every open spinner at once, as RestClient does
 * before opening the login screen.
 */
package com.syrevan.FMFitnessMove.library;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;

import com.syrevan.FMFitnessMove.R;

import java.util.ArrayList;

public class ProgressBuilder{

    private Context context;
    private Dialog dialog;

    /**
     * Shared across instances; showing the same builder twice adds it twice, while one dismiss
     * removes only a single entry.
     */
    public static ArrayList<ProgressBuilder> allOpenDialogs = new ArrayList<>();

    /**
     * Created with no argument, the Handler binds to the constructing thread's looper, so the
     * timeout runs on that thread.
     */
    private Handler timeoutHandler = new Handler();
    private Runnable timeoutCallback = new Runnable() {
        @Override
        public void run() {
            dismissProgressDialog();
        }
    };

    public ProgressBuilder(Context context){
        this.context = context;
        dialog = new Dialog(context, R.style.full_screen_progress_dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_progress_spinner);
        // The back key does not close it; only dismissProgressDialog or the timeout does.
        dialog.setCancelable(false);
    }

    public ProgressBuilder(Context context, String message){
        this.context = context;
        dialog = new Dialog(context, R.style.full_screen_progress_dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_progress_spinner);
        dialog.setCancelable(false);

        setMessage(message);
    }

    public ProgressBuilder(Context context, Integer resourceId){
        this.context = context;
        dialog = new Dialog(context, R.style.full_screen_progress_dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_progress_spinner);
        dialog.setCancelable(false);

        setMessage(resourceId);
    }

    public TextView getTextView(){
        return (TextView) dialog.findViewById(R.id.textView);
    }

    public void setMessage(String message){
        getTextView().setText(message);
    }

    public void setMessage(Integer resourceId){
        getTextView().setText(resourceId);
    }

    public Dialog getDialog(){
        return dialog;
    }

    public void showProgressDialog(){
        showProgressDialog(true);
    }

    /**
     * Registers itself, shows the dialog, and when withTimeout is true starts a timer that
     * dismisses it after 10 seconds.
     */
    public void showProgressDialog(Boolean withTimeout){
        allOpenDialogs.add(this);
        dialog.show();

        if(withTimeout){
            resetDisconnectTimer();
        }
    }

    /**
     * Same as showProgressDialog(false): the spinner stays until dismissed.
     */
    public void showProgressDialogNoTimeOut(){
        allOpenDialogs.add(this);
        dialog.show();
    }

    public void dismissProgressDialog(){
        try{
            // Deregistered before dismissing, so the entry is removed even if dismiss throws.
            allOpenDialogs.remove(this);
            dialog.dismiss();
        }catch (Exception e){}

        // The timer is stopped even when dismissing failed.
        stopDisconnectTimer();
    }


    public void resetDisconnectTimer() {
        timeoutHandler.removeCallbacks(timeoutCallback);
        // Restarts the countdown: any pending timeout is dropped first, so each call gives a fresh
        // 10000 ms.
        timeoutHandler.postDelayed(timeoutCallback, 10000);
    }

    public void stopDisconnectTimer() {
        timeoutHandler.removeCallbacks(timeoutCallback);
    }
}
