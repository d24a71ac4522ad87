/*
 * Builds a dialog whose only button opens the app's store listing by its package name. It first
 * tries the market: scheme and, if no activity handles that, switches to the store's web address.
 */
package com.syrevan.FMFitnessMove.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.syrevan.FMFitnessMove.R;

// Shown when the installed version is below the minimum the server accepts: the app can't go on, the
// only way out is the store page of the app
public class UpdateUtilities {

    private Activity activity;

    public UpdateUtilities(Activity activity) {
        this.activity = activity;
    }

    public void showUpdateMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.UpdateUtilities_1);
        builder.setPositiveButton(R.string.update_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
                // The store opens as its own task instead of being stacked onto this app's
                // activities.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
                    activity.startActivity(intent);
                }
                dialog.dismiss();
            }
        });
        // The dialog cannot be cancelled, so Back or a tap outside does not close it; only the
        // update button does.
        builder.setCancelable(false);
        builder.show();
    }
}
