/*
 * Builds and shows a full-screen contact dialog for one member. From it the user can copy, call,
 * text or email the given phone and email, or open the notification sender for that member number.
 * The dialog is kept in a static field so dismissDialog can close it from elsewhere, and each new
 * call replaces that reference. Controls tied to an empty email or phone are hidden, and the
 * send-notification button shows only when the visibility flag is "1".
 */
package com.syrevan.FMFitnessMove.library;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrevan.FMFitnessMove.R;
import com.syrevan.FMFitnessMove.VirtualGymNotificationSendNew;

import java.util.ArrayList;

/**
 * Has only static members, so it is used without creating an instance.
 */
public class NotificationsUtilites {


    /**
     * Most recently built contact dialog, shared across calls; each call to
     * chooseNotificationToSend overwrites it, and the close and back handlers dismiss whatever it
     * refers to at click time.
     */
    public static Dialog dialog;
    /**
     * Closes the last built contact dialog if there is one; any exception from dismiss is ignored,
     * so callers need no guard.
     */
    public static void dismissDialog(){
        try{
            if(dialog != null){
                dialog.dismiss();
            }
        }catch (Exception e){}
    }

    /**
     * Shortcut with no top menu and theme 0, which the full method replaces with the default
     * full-screen style.
     */
    public static void chooseNotificationToSend(final Context context, final String email,
                                                final String tel, final String buttonEnviarVisibilidade,
                                                final int numSocio){
        chooseNotificationToSend(context, email, tel, buttonEnviarVisibilidade, numSocio, false, 0);
    }

    /**
     * email, tel and buttonEnviarVisibilidade must be non-null because each is compared with
     * equals; an empty email or tel hides its controls. showTopMenu swaps the plain close text for
     * the top bar with a back arrow.
     */
    public static void chooseNotificationToSend(final Context context, final String email,
                                                final String tel, final String buttonEnviarVisibilidade,
                                                final int numSocio, boolean showTopMenu, int theme){
        // Zero means no theme was chosen; any other value goes straight to the Dialog constructor
        // as a style resource.
        if(theme == 0){
            theme = R.style.full_screen_dialog_2;
        }
        dialog = new Dialog(context, theme);
        // Lets the back key cancel the dialog as well as the close controls.
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.info_notification_dialog_new);
        TextView closeText = (TextView) dialog.findViewById(R.id.textViewClose);
        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // INVISIBLE rather than GONE keeps the close text's space in the layout while the top bar
        // is shown.
        closeText.setVisibility(showTopMenu ? View.INVISIBLE : View.VISIBLE);
        LinearLayout topBar = (LinearLayout) dialog.findViewById(R.id.linearLayoutTopMenu);
        // GONE removes the top bar entirely; the shortcut overload always passes false, so it
        // shows only the close text.
        topBar.setVisibility(showTopMenu ? View.VISIBLE : View.GONE);

        // Back arrow in the top bar; it closes the dialog just as the close text does.
        ImageView btnBack = (ImageView) dialog.findViewById(R.id.imageViewGoBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        LinearLayout linearLayoutEmail = (LinearLayout) dialog.findViewById(R.id.linearLayoutEmail);
        // The email row appears only for a non-empty address; the text is set in either case.
        linearLayoutEmail.setVisibility(!email.equals("") ? View.VISIBLE : View.GONE);
        TextView emailTV = (TextView) dialog.findViewById(R.id.textViewEmail);
        emailTV.setText(email);
        TextView buttonCopyEmail = (TextView) dialog.findViewById(R.id.textViewCopyEmail);
        // Underlines the localized copy label by wrapping it in <u> and parsing it as HTML.
        buttonCopyEmail.setText(Html.fromHtml("<u>"+context.getString(R.string.copiar)+"</u>"));
        // Copy opens a second dialog that shows the email, with one button that puts it on the
        // clipboard.
        buttonCopyEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The copy listener below dismisses this dialog once the email is copied.
                    final Dialog customDialog = LayoutUtilities.getCustomDialog(context);

                    //Arrays de dados a apresentar na dialog
                    ArrayList<String> buttonNames = new ArrayList<>(); //textos dos botoes
                    ArrayList<Integer> backgrounds = new ArrayList<>(); //backgrounds para os botoes
                    ArrayList<String> textColors = new ArrayList<>(); //cores dos textos nos botoes
                    ArrayList<View.OnClickListener> onClickListeners = new ArrayList<>(); //listeners dos botoes

                    // The four lists run in parallel, so index i of each describes button i; one
                    // entry is added to each, giving a single button.
                    buttonNames.add(context.getString(R.string.copiar_email));
                    backgrounds.add(R.drawable.dialog_button_white_background);
                    textColors.add("#121212");
                    onClickListeners.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            // Plain-text clip with an empty label; its content is the email
                            // exactly as passed in.
                            ClipData clip = ClipData.newPlainText("", email);
                            clipboard.setPrimaryClip(clip);
                            customDialog.dismiss();
                        }
                    });

                    LayoutInflater inflater = LayoutInflater.from(context);
                    // Shows the localized title, the email as a grey message, and the single copy
                    // button built above.
                    LayoutUtilities.showMessageDialog(inflater, context.getString(R.string.email_na_app),
                            email, "#b4b4b4", buttonNames, backgrounds, textColors, onClickListeners);
                } catch (Exception e) {
                    // A failure while building or showing the copy dialog is only logged, and the
                    // contact dialog stays open.
                    e.printStackTrace();
                }
            }
        });

        LinearLayout linearLayoutPhone = (LinearLayout) dialog.findViewById(R.id.linearLayoutPhone);
        // The phone row appears only for a non-empty number.
        linearLayoutPhone.setVisibility(!tel.equals("") ? View.VISIBLE : View.GONE);

        TextView phoneTV = (TextView) dialog.findViewById(R.id.textViewPhone);
        phoneTV.setText(tel);
        TextView buttonCopyPhone = (TextView) dialog.findViewById(R.id.textViewCopyPhone);
        buttonCopyPhone.setText(Html.fromHtml("<u>"+context.getString(R.string.copiar)+"</u>"));
        // Same flow as the email copy, using the phone number and phone-specific strings.
        buttonCopyPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    final Dialog customDialog = LayoutUtilities.getCustomDialog(context);

                    //Arrays de dados a apresentar na dialog
                    ArrayList<String> buttonNames = new ArrayList<>(); //textos dos botoes
                    ArrayList<Integer> backgrounds = new ArrayList<>(); //backgrounds para os botoes
                    ArrayList<String> textColors = new ArrayList<>(); //cores dos textos nos botoes
                    ArrayList<View.OnClickListener> onClickListeners = new ArrayList<>(); //listeners dos botoes

                    buttonNames.add(context.getString(R.string.copiar_tel));
                    backgrounds.add(R.drawable.dialog_button_white_background);
                    textColors.add("#121212");
                    onClickListeners.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("", tel);
                            clipboard.setPrimaryClip(clip);
                            customDialog.dismiss();
                        }
                    });

                    LayoutInflater inflater = LayoutInflater.from(context);
                    LayoutUtilities.showMessageDialog(inflater, context.getString(R.string.tel_na_app),
                            tel, "#b4b4b4", buttonNames, backgrounds, textColors, onClickListeners);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });



        ImageView buttonSendNotification = (ImageView) dialog.findViewById(R.id.buttonSendNotification);
        buttonSendNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands the recipient to the sender screen through shared preferences rather than
                // intent extras: the request type CLIENT plus a one-element bracketed recipient
                // list.
                SharedPreferences sharedPreferences = context.getSharedPreferences("com.ovg_manager",
                        Context.MODE_PRIVATE);
                sharedPreferences.edit().putString("TypeOfRequest", "CLIENT").apply();
                // Example: member 42 is stored as "[42]".
                String arrayOfClientOrEmployee = "["+numSocio+"]";
                sharedPreferences.edit().putString("arrayOfClientOrEmployee",
                        arrayOfClientOrEmployee).apply();

                Intent intent = new Intent(context, VirtualGymNotificationSendNew.class);
                // From an Activity, the sender is started for a result with NOTIFICATION_REQUEST
                // so that Activity can react when it returns; other contexts start it without a
                // result.
                if (context instanceof Activity) {
                    ((Activity)context).startActivityForResult(intent, ConstantsNew.NOTIFICATION_REQUEST);
                } else {
                    context.startActivity(intent);
                }
            }
        });
        // Visible only when the flag is exactly the string "1"; any other value, including "0" or
        // empty, hides it.
        buttonSendNotification.setVisibility(buttonEnviarVisibilidade.equals("1") ?
                                                View.VISIBLE :
                                                View.GONE);

        ImageView buttonCallPhone = (ImageView) dialog.findViewById(R.id.buttonCall);
        // Calling needs a number, so the button is hidden when tel is empty.
        buttonCallPhone.setVisibility(!tel.equals("") ? View.VISIBLE : View.GONE);
        buttonCallPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    // Launch the phone call with the number
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    // The tel: URI carries the number exactly as given, without reformatting.
                    callIntent.setData(Uri.parse("tel:"+tel));

                    // ACTION_CALL needs CALL_PHONE. Without it, a dialog with the phone_permission
                    // text and a close button is shown instead of calling, and the permission is
                    // not requested here.
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        // This local dialog shadows the static field, so the close button below
                        // dismisses only this message dialog.
                        final Dialog dialog = LayoutUtilities.getCustomDialog(context);
                        //Arrays de dados a apresentar na dialog
                        ArrayList<String> buttonNames = new ArrayList<>(); //textos dos botoes
                        ArrayList<Integer> backgrounds = new ArrayList<>(); //backgrounds para os botoes
                        ArrayList<String> textColors = new ArrayList<>(); //cores dos textos nos botoes
                        ArrayList<View.OnClickListener> onClickListeners = new ArrayList<>(); //listeners dos botoes

                        String title = "";
                        String message = context.getString(R.string.phone_permission);
                        String strTextColor = "#b4b4b4";

                        buttonNames.add(context.getString(R.string.fechar));
                        backgrounds.add(R.drawable.dialog_button_white_background);
                        textColors.add("#121212");
                        onClickListeners.add(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });

                        LayoutInflater inflater = LayoutInflater.from(context);
                        LayoutUtilities.showMessageDialog(inflater,
                                title, message, strTextColor, buttonNames, backgrounds, textColors,
                                onClickListeners);
                    } else{
                        // Places the call directly; this runs only when the permission is held.
                        context.startActivity(callIntent);
                    }
                }catch (Exception e){
                    // Any exception, such as no app handling the call, shows a long toast instead.
                    Toast.makeText(context, R.string.NotificationsUtilites_7, Toast.LENGTH_LONG).show();
                }
            }
        });

        ImageView buttonSendSMS = (ImageView) dialog.findViewById(R.id.buttonSendSms);
        // Texting needs a number, so the button is hidden when tel is empty.
        buttonSendSMS.setVisibility(!tel.equals("") ? View.VISIBLE : View.GONE);
        buttonSendSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                // The empty sms_body extra leaves the message blank for the user to write.
                sendIntent.putExtra("sms_body", "");
                sendIntent.setData(Uri.parse("sms:" + tel));
                context.startActivity(sendIntent);
            }
        });

        ImageView buttonSendEmail = (ImageView) dialog.findViewById(R.id.buttonSendEmail);
        // Hidden when there is no email address.
        buttonSendEmail.setVisibility(!email.equals("") ? View.VISIBLE : View.GONE);
        buttonSendEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    // ACTION_SENDTO with a mailto URI limits the handlers to apps that send email,
                    // and the chooser lets the user pick one.
                    Intent myIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto", email, null));

                    context.startActivity(Intent.createChooser(myIntent, "Send email..."));
                }catch (Exception e){
                    // If no app can send email, or the start fails, a long toast is shown.
                    Toast.makeText(context, R.string.NotificationsUtilites_6, Toast.LENGTH_LONG).show();
                }
            }
        });


        // Shown only after every view is wired, so all buttons work on first display.
        dialog.show();
    }


}
