/*
 * Subclasses the support-library AlertDialog.Builder without adding behaviour; it only passes the
 * context through.
 */
package com.syrevan.LayoutRes;

import android.content.Context;
import android.support.v7.app.AlertDialog;

public class CustomAlertDialogBuilder extends AlertDialog.Builder {

    public CustomAlertDialogBuilder(Context context) {
        super(context);
    }
}
