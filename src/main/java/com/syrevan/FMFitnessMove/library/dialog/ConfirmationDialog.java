/*
 * Builds a confirmation dialog with a title, a body, one confirm button and a "do not show again"
 * checkbox. The choice is stored in SharedPreferences under a key made from the title and the
 * body. showDialog either shows the dialog or, if that key is already true, calls the callback at
 * once. The callback always gets the member number and notes passed to the constructor, with true.
 */
package com.syrevan.FMFitnessMove.library.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrevan.FMFitnessMove.R;

public class ConfirmationDialog {

    /**
     * Passed back unchanged to the callback, together with obs.
     */
    String numSocio;
    String code;
    String obs;
    CheckBox checkboxConfirm;
    Dialog customDialog;
    SharedPreferences prefs;
    ConfirmationDialogInterface confirmationDialogInterface;

    public ConfirmationDialog(final String numSocio, final String obs, Context context, final LayoutInflater inflater, final String headerTitle, String body, String checkboxMessage,
                              ConfirmationDialogInterface confirmationDialogInterface, final SharedPreferences prefs) {

        this.numSocio = numSocio;
        this.obs = obs;
        this.prefs = prefs;
        this.confirmationDialogInterface = confirmationDialogInterface;
        // Title "Apagar" and body "Tem a certeza?" give the key "confirmation_dialog_ApagarTem a
        // certeza?"; dialogs with the same title and body share one stored choice.
        this.code = "confirmation_dialog_"+headerTitle+body;

        //Dialog cuatomspecific temporarialy for this purpuse
        customDialog = new Dialog(context, R.style.full_screen_dialog_3);
        // Back or an outside tap dismisses the dialog without calling the callback.
        customDialog.setCancelable(true);
        customDialog.setContentView(R.layout.confirmation_dialog);
        TextView textViewClose = customDialog.findViewById(R.id.textViewClose);
        textViewClose.setVisibility(View.VISIBLE);
        textViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing this way never calls confirm, so the caller gets no callback on cancel.
                customDialog.dismiss();
            }
        });
        ((TextView) customDialog.findViewById(R.id.textViewTitle)).setText(headerTitle);
        TextView texviewMessage = customDialog.findViewById(R.id.textViewMessage);
        texviewMessage.setText(body);
        texviewMessage.setTextColor(Color.parseColor("#ffffff"));

        //buttons specific
        LinearLayout linearLayoutAllButtons = customDialog.findViewById(R.id.linearLayoutAllButtons);
        // Clears whatever the layout puts in the button area, so the confirm button added below is
        // the only one.
        linearLayoutAllButtons.removeAllViews();
        final View viewButton = inflater.inflate(R.layout.custom_dialog_button, null);
        TextView textViewButton= viewButton.findViewById(R.id.textView);
        LinearLayout buttonLinearLayout = viewButton.findViewById(R.id.linearLayoutBackGround);
        textViewButton.setText(R.string.confirm);
        buttonLinearLayout.setBackgroundResource(R.drawable.dialog_button_white_background);
        textViewButton.setTextColor(Color.parseColor("#121212"));
        //Listener do botao
        buttonLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference is only ever set to true here; nothing in this class clears it.
                if(checkboxConfirm.isChecked())
                    prefs.edit().putBoolean(code,true).apply();

                // The flag is always true; shown code never calls the interface with false.
                confirmationDialogInterface.confirm(numSocio, obs,true);
                customDialog.dismiss();
            }
        });
        linearLayoutAllButtons.addView(viewButton);

        // The button listener reads this field only when clicked, after the constructor has
        // returned, so assigning it after the listener is set still works.
        checkboxConfirm = customDialog.findViewById(R.id.checkboxConfirm);
        checkboxConfirm.setText(checkboxMessage);
    }

    public void showDialog(){
        //if the checkbox was checked, then its activiated the code to do not show confirmation anymore
        if(prefs.getBoolean(code,false)){
            // The callback runs synchronously inside showDialog and the dialog is never shown.
            confirmationDialogInterface.confirm(numSocio,obs,true);
        }else {
            //Open the specific dialog if was not checked it still
            customDialog.show();
        }
    }


    /**
     * Implemented by the caller to act on a confirmation.
     */
    public interface ConfirmationDialogInterface {
        void confirm(String numSocio, String obs, Boolean isConfirm);
    }
}
