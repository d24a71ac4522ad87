/*
 * Renders one card per client in a list and keeps a full copy of the clients so the visible list
 * can be filtered in place. getView binds each card. It shows the client's number, name and type,
 * the non-zero managers joined by circle separators, the last-entry date and the status text,
 * color and icon, and it wires buttons for the history web view, photo zoom, notifications,
 * copying the registration code and the all-managers dialog. Editing a manager in that dialog
 * creates a ManagerUtilities with this adapter as observer. onSelectedAreaAndProf then asks for
 * confirmation, and changeManager posts the change, updates the dialog's item, redraws the dialog
 * and asks the activity to reload its customers. The dialog, its item and the selected client,
 * area and professional are fields shared across these callbacks, so they must be set in that
 * order.
 */
package com.syrevan.FMFitnessMove.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.FMFitnessMove.GenericWebView;
import com.syrevan.FMFitnessMove.R;
import com.syrevan.FMFitnessMove.VirtualGymListUsersActivity;
import com.syrevan.FMFitnessMove.lazyImages.ImageLoader;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomListViewUsersAdapter extends BaseAdapter implements ManagerUtilities.Observer {

    /**
     * The open all-managers dialog, rebuilt on each "see more" or change-manager click;
     * fillManagersDialog draws nothing while it is null.
     */
    Dialog managerDialog;
    Context context;
    LayoutInflater inflater;
    VirtualGymListUsersActivity virtualGymListUsersActivity;
    /**
     * The very list passed to the constructor, not a copy, so filter's clear and addAll also
     * change the caller's list.
     */
    private List<VirtualGymListUsersActivity.ListViewItem> items;
    private int lastPosition = -1;
    private boolean isUp = true;
    int startValueColor = 90;
    int endValueColor = 50;
    int valueColor = startValueColor;
    int sumValueColor = 20;
    public ImageLoader imageLoader;
    private HashMap<Integer, String> arrayOfColor;
    /**
     * Snapshot of every item taken at construction; filter always rebuilds items from this, so
     * later additions to items alone are lost on the next filter.
     */
    private ArrayList<VirtualGymListUsersActivity.ListViewItem> arraylist;
    /**
     * Item whose managers the dialog shows; changeManager writes the new manager into its maps
     * before redrawing.
     */
    VirtualGymListUsersActivity.ListViewItem managerDialogItem;
    //Observer
    private ManagerUtilities.Funcionario selectedProf;
    private ManagerUtilities.SpinnerItem selectedArea;
    /**
     * Client captured when an edit icon is clicked; onSelectedAreaAndProf reads its name for the
     * confirmation text, so it must be set before that callback fires.
     */
    private VirtualGymListUsersActivity.ListViewItem selectedClient;
    /**
     * Replaced with a new instance on every edit click; it reports back through the observer
     * methods below.
     */
    ManagerUtilities managerUtilities;
    public static ArrayList<String> managerOrder;
    /**
     * Read only while dialog rows are built, so changing it affects only dialogs filled
     * afterwards.
     */
    boolean canUpdateManagers = false;



    /**
     * The context must be an Activity because click handlers cast it back for zooming pictures.
     */
    public CustomListViewUsersAdapter(Activity context, List<VirtualGymListUsersActivity.ListViewItem> items, VirtualGymListUsersActivity virtualGymListUsersActivity) {
        this.context = context;
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.virtualGymListUsersActivity=virtualGymListUsersActivity;
        //Create ImageLoader object
        imageLoader = new ImageLoader(this.context.getApplicationContext());
        // Each new adapter starts with an empty image cache, so photos are fetched again after the
        // adapter is recreated.
        this.imageLoader.clearCache();
        //Array List
        this.arrayOfColor = new HashMap<>();
        //Array List Itens
        this.arraylist = new ArrayList<>();
        this.arraylist.addAll(items);
    }
    public void setCanUpdateManagers(boolean canUpdateManagers) {
        this.canUpdateManagers = canUpdateManagers;
    }

    @Override
    public int getCount() {

        // Counts the filtered items, not the full snapshot.
        return items.size();
    }
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
    /**
     * Joins the first numberManagersToShow names, which must not exceed managers.size(). Each
     * later name is preceded by two spaces, a dot and two spaces, and the dot's index is recorded.
     * For [A, B, C] the text is "A  .  B  .  C" with dots at indexes 3 and 9, and those dots are
     * then drawn as circles.
     */
    private void setManagers(TextView itemTextViewGestores, TextView itemTextViewGestoresSeeMore,VirtualGymListUsersActivity.ListViewItem item, ArrayList<String> managers, int numberManagersToShow){
        ArrayList<Integer> separatorIndexes = new ArrayList<>();
        String managersString = "";
        for(int i = 0; i<numberManagersToShow; ++i){
            if(i==0){
                managersString+=(managers.get(i));
            }
            else{
                managersString+="  ";
                managersString+=".";
                separatorIndexes.add(managersString.length()-1);
                managersString+="  ";
                managersString+=(managers.get(i));
            }
        }
        // No names gives the no_manager string, and since no separators were recorded no circle is
        // added.
        if(managersString.equals("")){
            managersString = context.getString(R.string.no_manager);
        }
        final SpannableString ss = new SpannableString(managersString);
        //Add circle drawable into manager strings
        Drawable d = ContextCompat.getDrawable(context,R.drawable.circle_grey_solid_background_2);
        // The drawable needs bounds before it can be drawn inside an ImageSpan; one instance is
        // shared by every separator span.
        d.setBounds(0, 0, d.getIntrinsicWidth(),d.getIntrinsicHeight());
        if(separatorIndexes.size()>0){
            for(int i : separatorIndexes){
                ss.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE),i, i+1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE );
            }
        }
        itemTextViewGestoresSeeMore.setVisibility(View.GONE);
        itemTextViewGestores.setText(ss);

        // Posted so it runs after layout, when getLineCount reflects the wrapped text. The caller
        // sets the view multi-line first, and if it wraps past one line it is collapsed and the
        // "see more" label shown.
        itemTextViewGestores.post(new Runnable(){
            public void run(){
                if (itemTextViewGestores.getLineCount() > 1){
                    itemTextViewGestores.setSingleLine(true);
                    itemTextViewGestoresSeeMore.setVisibility(View.VISIBLE);
                }
                else{
                    itemTextViewGestores.setSingleLine(true);
                }
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every text, visibility and listener below is set on each call to
        // avoid leaking the previous item's state into the card.
        final VirtualGymListUsersActivity.ListViewItem item = items.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_users_new, null);
        }
        CardView cardView = (CardView) convertView.findViewById(R.id.cardView);
        if (Build.VERSION.SDK_INT >= 21) {
            cardView.setElevation(0);
        }
        ImageView itemImageViewClientHistory = (ImageView) convertView.findViewById(R.id.imageViewClientHistory);
        itemImageViewClientHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iWebView = new Intent(context, GenericWebView.class);
                iWebView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // The history page address uses the baseUrl system property when set, otherwise
                // the default prefix, and carries this item's numSocio as a query parameter.
                iWebView.putExtra("directUrl", System.getProperty("baseUrl", "https://" + "club"+".example/") + "userUtilities/clientTimeline/clientTimeline.php?fk_numSocio=" + item.numSocio + "&types=1&fk_numFuncionarioAtribuidor="+1);
                iWebView.putExtra("customBarName", R.string.historico);
                context.startActivity(iWebView);

            }
        });

        ImageView itemImageViewExercise = (ImageView) convertView
                .findViewById(R.id.itemImageViewExercise);


        // Resets the recycled row to the placeholder before the loader delivers this item's photo.
        itemImageViewExercise.setImageResource(R.drawable.icon_notification_manager_237_padded);
        //Set Image
        imageLoader.DisplayImage(item.image, itemImageViewExercise);
        itemImageViewExercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutUtilities.zoomPic((Activity) context, item.image);
            }
        });
        final ImageView imageViewSendNotification = (ImageView) convertView
                .findViewById(R.id.imageViewSendNotification);
        final ImageView imageViewChangeManager = (ImageView) convertView
                .findViewById(R.id.imageViewChangeManager);

        TextView itemTextViewNum = (TextView) convertView.findViewById(R.id.itemTextViewNum);
        itemTextViewNum.setText(item.numSocio);

        TextView itemTextViewName = (TextView) convertView.findViewById(R.id.itemTextViewNome);
        itemTextViewName.setText(item.name);


        TextView itemTextViewType = (TextView) convertView
                .findViewById(R.id.itemTextViewType);

        itemTextViewType
                .setText(item.tipoSocio);
        TextView itemTextViewGestores = (TextView) convertView
                .findViewById(R.id.itemTextViewGestores);
        final TextView itemTextViewGestoresSeeMore = (TextView) convertView
                .findViewById(R.id.itemTextViewGestoresSeeMore);
        // The drawable is sized at 15dp converted to pixels with dp2px.
        LayoutUtilities.setLeftDrawable(context, itemTextViewGestores, R.drawable.client_manager, dp2px(15));
        ArrayList<String> managers = new ArrayList<>();
        // Each key in managers must also exist in managerNums; a missing key makes get return null
        // and the unboxing comparison throws.
        for(String type: item.managers.keySet()) {
            //If manager num not set, its 0. So only shown those who is !=0
            if(item.managerNums.get(type)!=0){
                managers.add(item.managers.get(type));
            }
        }
        // Restores multi-line mode before measuring, because a recycled row may have been
        // collapsed to one line by an earlier post.
        itemTextViewGestores.setSingleLine(false);
        setManagers(itemTextViewGestores, itemTextViewGestoresSeeMore, item, managers, managers.size());
        // Shared by the "see more" label and the change-manager icon. Each click builds a fresh
        // full-screen dialog and stores it in managerDialog before filling it.
        View.OnClickListener seeMoreOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                managerDialog = new Dialog(context, R.style.full_screen_dialog_2);
                managerDialog.setCancelable(true);
                managerDialog.setContentView(R.layout.show_all_managers);

                CardView cardView = (CardView) managerDialog.findViewById(R.id.cardView);
                if (Build.VERSION.SDK_INT >= 21) {
                    cardView.setElevation(0);
                }


                ImageView imageViewClient = (ImageView) managerDialog.findViewById(R.id.imageViewClient);
                // An empty image skips loading and leaves the layout's default picture; any
                // loading exception is swallowed. item.image must not be null.
                if (!item.image.equals("")) {
                    try {
                        Picasso.get().load(item.image).placeholder(R.drawable.icon_notification_manager_237_padded).into(imageViewClient);
                    } catch (Exception e) {

                    }

                }

                TextView textView = (TextView) managerDialog.findViewById(R.id.textViewNome);
                textView.setText(item.name);
                try {

                    // A multi-word name shows only its first and last words, so "Ana Maria Silva"
                    // becomes "Ana Silva". An empty first word, as with a leading space, throws in
                    // substring and the catch keeps the full name.
                    String[] s = item.name.split(" ");
                    if (s.length > 1) {
                        String firstName = s[0].substring(0, 1) + s[0].substring(1);
                        String lastName = s[s.length - 1].substring(0, 1) + s[s.length - 1].substring(1);
                        textView.setText(firstName + " " + lastName);
                    }
                }
                catch (Exception ex) {

                }

                TextView textViewClientNumber = (TextView) managerDialog.findViewById(R.id.textViewNumber);
                textViewClientNumber.setText(item.tipoSocio + " nº: " + item.numSocio);

                //Status
                TextView status = (TextView) managerDialog.findViewById(R.id.textViewStatus);
                // Capitalizes the first letter and lowercases the rest, so "ACTIVE" becomes
                // "Active"; a status of one character or none is shown unchanged.
                if (item.status.length() > 1) {
                    status.setText(item.status.substring(0, 1).toUpperCase() + item.status.substring(1).toLowerCase());
                } else {
                    status.setText(item.status);
                }
                // Expects "rgb(r,g,b)". "rgb(12,200,34)" yields 12, 200 and 34, but "rgb(12, 200,
                // 34)" fails on " 200" and the catch leaves the default color.
                if (item.cor != null) {
                    try {
                        String strngs[] = item.cor.replace("rgb(", "").replace(")", "").split(",");
                        int colorRed = Integer.parseInt(strngs[0]);
                        int colorGreen = Integer.parseInt(strngs[1]);
                        int colorBlue = Integer.parseInt(strngs[2]);
                        status.setTextColor(Color.rgb(colorRed, colorGreen, colorBlue));
                    } catch (Exception e) {

                    }
                }
                ImageView imageViewClientStatus = (ImageView) managerDialog.findViewById(R.id.imageViewClientStatus);
                int drawable = R.drawable.cliente_ativo;
                // Codes 2 to 5 pick their own icons; any other value keeps the active icon.
                if (item.idStatusClientes.equals(2)) {
                    drawable = R.drawable.cliente_pendente;
                } else if (item.idStatusClientes.equals(3)) {
                    drawable = R.drawable.cliente_suspenso;
                } else if (item.idStatusClientes.equals(4)) {
                    drawable = R.drawable.cliente_sleeper;
                } else if (item.idStatusClientes.equals(5)) {
                    drawable = R.drawable.cliente_inativo;
                }
                imageViewClientStatus.setImageResource(drawable);



                // Must come after managerDialog is assigned and its content view set, since
                // fillManagersDialog reads the field and looks up the container inside it.
                fillManagersDialog(item);


                TextView textViewClose = (TextView) managerDialog.findViewById(R.id.textViewClose);
                textViewClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing both fields stops a later fillManagersDialog(null) from
                        // redrawing a closed dialog. Only this button clears them; a back-press
                        // cancel leaves both set.
                        if (managerDialog != null) {
                            managerDialog.dismiss();
                        }
                        managerDialog = null;
                        managerDialogItem = null;
                    }
                });


                managerDialog.show();

            }
        };
        // The label string is parsed as HTML so markup in the resource is shown as styling.
        itemTextViewGestoresSeeMore.setText(Html.fromHtml(context.getString(R.string.see_more_label)));
        itemTextViewGestoresSeeMore.setOnClickListener(seeMoreOnClickListener);
        imageViewChangeManager.setOnClickListener(seeMoreOnClickListener);
        TextView itemTextViewDataInscricao = (TextView) convertView
                .findViewById(R.id.itemTextViewDataInscricao);
        TextView itemTextViewDataInscricaoDays = (TextView) convertView
                .findViewById(R.id.itemTextViewDataInscricaoDays);
        //Drawable left
        LayoutUtilities.setLeftDrawable(context, itemTextViewDataInscricao, R.drawable.calendar_menu_grey, dp2px(13));
        //Data ultima entrada
        int countDays = 0;
        // countDays is parsed first, so a non-numeric count skips the date as well. The entry date
        // is read with the first pattern and rewritten with the long-month pattern in the default
        // locale, then lowercased. Any failure, including a null field, shows the
        // CustomListViewUsersAdapter_7 text and blanks the day count.
        try {
            SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat format = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy");
            countDays = Integer.parseInt(item.countDays);
            itemTextViewDataInscricao
                    .setText(String.format(context.getString(R.string.last_entry_format), format.format(format1.parse(item.dataUltimaEntrada)).toLowerCase()) + " ");
            itemTextViewDataInscricaoDays.setText(String.format(context.getString(R.string.count_days_formated), countDays));
        } catch (Exception ex) {
            itemTextViewDataInscricao
                    .setText(R.string.CustomListViewUsersAdapter_7);
            itemTextViewDataInscricaoDays.setText("");
        }
        // The raw dataInscricao is kept as the description even when the fallback text was shown.
        itemTextViewDataInscricao
                .setContentDescription(item.dataInscricao);

        int ratio = 0;
        try {
            ratio = Integer.parseInt(item.ratio);
        } catch (Exception ex) {

        }


        // A name equal to "Protegido" blanks the date text and description, overriding both
        // branches above.
        if (item.name.equals("Protegido")) {
            itemTextViewDataInscricao.setText("");
            itemTextViewDataInscricao.setContentDescription("");
        }

        // Counts the channels available: the app flag "1", a non-empty email and a non-empty
        // phone. The send button is hidden only when all three are absent, and email and telefone
        // must not be null.
        int hasContacts=0;
        if(item.hasApp.equals("1")){
            hasContacts++;
        }
        if(!item.email.equals("")){
            hasContacts++;
        }
        if(!item.telefone.equals("")){
            hasContacts++;
        }

        if(hasContacts==0){
            imageViewSendNotification.setVisibility(View.GONE);
        }
        else{
            imageViewSendNotification.setVisibility(View.VISIBLE);
        }

        imageViewSendNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // numSocio is parsed on click, so a non-numeric value throws only when the button
                // is tapped.
                NotificationsUtilites.chooseNotificationToSend(context, item.email, item.telefone, item.hasApp, Integer.parseInt(item.numSocio));
            }
        });

        TextView textViewStatus = (TextView) convertView
                .findViewById(R.id.itemTextViewStatus);

        String status = item.status;
        if(item.status.length()>1){
            textViewStatus.setText(item.status.substring(0,1).toUpperCase()+item.status.substring(1).toLowerCase());
        }
        else{
            textViewStatus.setText(status);
        }

        // The first time a view is bound, its layout colors are saved in a tag. Every later bind
        // restores them, so a recycled row does not keep the previous item's rgb color when this
        // item's color is missing or unparsable.
        if (textViewStatus.getTag(R.id.itemTextViewStatus) == null) {
            textViewStatus.setTag(R.id.itemTextViewStatus, textViewStatus.getTextColors());
        }
        textViewStatus.setTextColor((ColorStateList) textViewStatus.getTag(R.id.itemTextViewStatus));
        // Same "rgb(r,g,b)" parsing as in the dialog. Any failure leaves the layout's default color.
        if (item.cor != null) {
            try {
                String strngs[] = item.cor.replace("rgb(", "").replace(")", "").split(",");
                int colorRed = Integer.parseInt(strngs[0]);
                int colorGreen = Integer.parseInt(strngs[1]);
                int colorBlue = Integer.parseInt(strngs[2]);

                textViewStatus.setTextColor(Color.rgb(colorRed, colorGreen, colorBlue));
            } catch (Exception e) {

            }
        }
        ImageView imageViewClientStatus = (ImageView) convertView.findViewById(R.id.imageViewClientStatus);
        // Same code-to-icon mapping as in the dialog.
        int drawable = R.drawable.cliente_ativo;
        if (item.idStatusClientes.equals(2)) {
            drawable = R.drawable.cliente_pendente;
        } else if (item.idStatusClientes.equals(3)) {
            drawable = R.drawable.cliente_suspenso;
        } else if (item.idStatusClientes.equals(4)) {
            drawable = R.drawable.cliente_sleeper;
        } else if (item.idStatusClientes.equals(5)) {
            drawable = R.drawable.cliente_inativo;
        }
        imageViewClientStatus.setImageResource(drawable);


        ImageView imageViewCopyRegCode = (ImageView) convertView
                .findViewById(R.id.imageViewCopyRegCode);
        // Builds index-aligned lists of text, background, text color and listener with a single
        // "copy code" option. Any exception while building the dialogs is only printed.
        imageViewCopyRegCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final Dialog customDialog = LayoutUtilities.getCustomDialog(context);
                    //Buttons
                    ArrayList<String> optionsText = new ArrayList<>();

                    ArrayList<Integer> optionsBackground = new ArrayList<>();

                    ArrayList<String> optionsTextColor = new ArrayList<>();

                    ArrayList<View.OnClickListener> optionsClickListener = new ArrayList<>();


                    optionsText.add(context.getString(R.string.copiar_codigo));
                    optionsBackground.add(R.drawable.dialog_button_white_background);
                    optionsTextColor.add("#121212");
                    optionsClickListener.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            // The registration code goes on the clipboard as plain text with an
                            // empty label before the dialog closes.
                            ClipData clip = ClipData.newPlainText("", item.codRegisto);
                            clipboard.setPrimaryClip(clip);




                            customDialog.dismiss();
                        }
                    });



                    LayoutUtilities.showMessageDialog(LayoutInflater.from(context), context.getString(R.string.copy_cod_reg), item.codRegisto, "#b4b4b4", optionsText, optionsBackground, optionsTextColor, optionsClickListener);

                    // A white close label is built by hand and appended to the dialog's content
                    // root, with 60 pixels of bottom padding.
                    TextView btnClose=new TextView(context);
                    btnClose.setText(context.getString(R.string.fechar));
                    btnClose.setTextColor(Color.parseColor("#FFFFFF"));
                    btnClose.setTextSize(14);
                    btnClose.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                    btnClose.setPadding(0, 0, 0, 60);
                    btnClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            customDialog.dismiss();
                        }
                    });
                    ((ViewGroup)customDialog.findViewById(android.R.id.content)).addView(btnClose);



                    customDialog.show();



                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        return convertView;
    }


    /**
     * A non-null argument replaces managerDialogItem, while null reuses the current one, as
     * changeManager does after a successful update. Nothing is drawn unless both the dialog and an
     * item are set. All rows are removed first so a redraw never duplicates them, and unlike the
     * card's summary every key gets a row, including those with managerNums 0.
     */
    private void fillManagersDialog(VirtualGymListUsersActivity.ListViewItem managerDialogSelectedItem){
        if(managerDialogSelectedItem!=null){
            managerDialogItem = managerDialogSelectedItem;
        }
        if(managerDialog!=null && managerDialogItem!=null) {
            LinearLayout linearLayoutAllManagers = (LinearLayout) managerDialog.findViewById(R.id.linearLayoutAllManagers);
            linearLayoutAllManagers.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(context);

            int index = 0;
            for (final String type : managerDialogItem.managers.keySet()) {
                final String manager = managerDialogItem.managers.get(type);
                final Integer managerNum = managerDialogItem.managerNums.get(type);
                View showManagerRowView = inflater.inflate(R.layout.show_all_managers_row, null);
                TextView textView = (TextView) showManagerRowView.findViewById(R.id.textView);
                //Set name
                if(manager.length()>1) {
                    // Capitalized like the status text; a null manager name throws here.
                    textView.setText(manager.substring(0, 1).toUpperCase() + manager.substring(1).toLowerCase());
                }
                else{
                    textView.setText(manager);
                }
                //Set area desc
                TextView textViewType = (TextView) showManagerRowView.findViewById(R.id.textViewType);
                textViewType.setText(type);
                linearLayoutAllManagers.addView(showManagerRowView);
                //Check if can be updated/inserted
                ImageView imageViewEdit = (ImageView) showManagerRowView.findViewById(R.id.imageViewEdit);
                if (canUpdateManagers) {
                    imageViewEdit.setVisibility(View.VISIBLE);
                    // The click records the dialog's item as selectedClient and starts a new
                    // employee lookup for this row's type. The user's choice returns through
                    // onSelectedAreaAndProf.
                    imageViewEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //Alterar
                            selectedClient = managerDialogItem;
                            managerUtilities = new ManagerUtilities(context, inflater, CustomListViewUsersAdapter.this);
                            String spinnerTitle = context.getString(R.string.CustomListViewUsersAdapter_8);
                            managerUtilities.setSpinnerTitleMessage(spinnerTitle);
                            managerUtilities.getAllEmployees(0, 2, type);
                        }
                    });
                } else {
                    imageViewEdit.setVisibility(View.GONE);
                }
                ImageView imageView = (ImageView) showManagerRowView.findViewById(R.id.imageView);
                final String UPLOADED_FOLDER_FUNCIONARIOS = "https://cdn.club.example/images/club" + "/users/employees/";
                // The photo address is built from managerNum, so each manager number maps to its
                // own image file.
                String imageUrl = UPLOADED_FOLDER_FUNCIONARIOS + managerNum + ".jpg";
                try {
                    Picasso.get().load(imageUrl).placeholder(R.drawable.client_manager_padded).into(imageView);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LayoutUtilities.zoomPic((Activity) context, imageUrl);
                        }
                    });
                } catch (Exception e) {

                }
                View viewSeparator = (View)showManagerRowView.findViewById(R.id.viewSeparator);
                // With three keys, rows 0 and 1 keep their separator and row 2 hides it.
                viewSeparator.setVisibility((index==managerDialogItem.managers.keySet().size()-1)?View.GONE:View.VISIBLE);
                index++;
            }
        }
    }
    /**
     * filterBy 0 keeps items whose numSocio equals the text, ignoring case. Any other value strips
     * accents and requires every space-separated word to appear anywhere in the accent-stripped
     * name, in any order, so "silva ana" matches "Ana Silva". Empty text restores the whole
     * snapshot.
     */
    public void filter(String charText, int filterBy, String filter) {
        charText = charText.toLowerCase(Locale.getDefault());
        String filterName = "";
        if(filterBy!=0) {
            filterName = StringUtils.stripAccents(charText);
        }
        else {
            filterName=charText;
        }
        items.clear();
        if (filterName.length() == 0) {
            items.addAll(arraylist);
        } else {
            for (VirtualGymListUsersActivity.ListViewItem item : arraylist) {
                if(filterBy==0){
                    if (item.numSocio.toLowerCase(Locale.getDefault()).equalsIgnoreCase(filterName)) {
                        items.add(item);
                    }
                }
                else{
                    String[] names = filterName.toLowerCase().split(" ");
                    StringBuilder sb = new StringBuilder("^");
                    for (String name : names) {
                        // Pattern.quote makes regex characters in the query match literally, and
                        // each lookahead checks one word independently of order.
                        sb.append("(?=.*" + Pattern.quote(name) + ")");
                    }
                    sb.append(".*$");
                    if (StringUtils.stripAccents(item.name.toLowerCase()).matches(sb.toString())) {
                        items.add(item);
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    protected int dp2px(int dp){
        // Rounds to the nearest pixel: 15dp at density 2.0 gives 30.5, cut to 30, and 13dp at
        // density 1.5 gives 20.
        int result  = (int)(dp * context.getResources().getDisplayMetrics().density + 0.5f);
        return result;
    }

    //Interface
    @Override
    public void genericOperation(ManagerUtilities.SpinnerItem spinnerItem, int position) {

    }

    /**
     * The single-selection callbacks do nothing; only the combined area-and-professional callback
     * starts an update.
     */
    @Override
    public void onSelectedArea(ManagerUtilities.SpinnerItem item) {

    }

    @Override
    public void onSelectedProf(ManagerUtilities.Funcionario funcionario) {

    }

    @Override
    public void onSelectedAreaAndProf(ManagerUtilities.SpinnerItem area, ManagerUtilities.Funcionario prof) {
        // Both choices are required. They are stored for changeManager, and the confirmation text
        // is assembled from four string resources around the area, client and professional names.
        if(area!=null && prof!=null) {
            selectedArea = area;
            selectedProf = prof;
            //Ask for confirmation
            String msgTemp = context.getString(R.string.CustomListViewUsersAdapter_9)
                    + selectedArea.desc
                    + context.getString(R.string.CustomListViewUsersAdapter_10)
                    + selectedClient.name
                    + context.getString(R.string.CustomListViewUsersAdapter_11)
                    + selectedProf.getName()
                    + context.getString(R.string.CustomListViewUsersAdapter_12);
            showAlertDialogConfirm(context.getString(R.string.warning), msgTemp);
        }
    }


    //AlertDialog
    private void showAlertDialogConfirm(String title, String msg) {
        // Not cancelable, so the dialog closes only through yes or no, and only yes sends the
        // change.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Setting Dialog Title
        builder.setTitle(title);
        // Setting Dialog Message
        builder.setMessage(msg);
        builder.setCancelable(false);
        // Setting OK Button
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                changeManager();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        // Icon Of Alert Dialog
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        // Showing Alert Message
        builder.create().show();
    }

    private void changeManager(){
        // The progress dialog shown here is dismissed in every path of both response callbacks.
        virtualGymListUsersActivity.progressDialog.showProgressDialog();
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("fk_idAreaResponsavel",selectedArea.id);
            // The assigning employee number comes from shared preferences and is an empty string
            // when not stored.
            jsonParams.put("numFuncionarioAtribuidor", context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("numFuncionario", ""));
            jsonParams.put("numFuncionarioResponsavel", selectedProf.getId());
            JSONArray jsonArray = new JSONArray();
            // The API takes an array of clients; only the selected one is sent.
            jsonArray.put(selectedClient.numSocio);
            jsonParams.put("socios", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity entity = null;
        entity = new StringEntity(jsonParams.toString(), "UTF-8");
        String url = "apiUsers.php?method=updateClientsResponsables";

        // The token is read fresh from preferences before each post, with the literal
        // "accessToken" as fallback.
        RestClient.currentToken = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(context, Constants.BASE_URL, url, entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] response) {
                String webServiceResponseStr = "";
                try {
                    webServiceResponseStr = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject webServiceResponse = new JSONObject(webServiceResponseStr);
                    // The flag arrives as a string and is parsed to int; a missing key or
                    // non-numeric value lands in the catch and shows the generic error.
                    int success = Integer.parseInt(webServiceResponse.getString("successUpdateClientsResponsables"));
                    String title = context.getString(R.string.CustomListViewUsersAdapter_14);
                    String msg = "";
                    // Title and message from the server override the defaults when present.
                    if (webServiceResponse.has("title")) {
                        title = webServiceResponse.getString("title");
                    }
                    if (webServiceResponse.has("message")) {
                        msg = webServiceResponse.getString("message");
                    }
                    if (success == 1) {
                        //Update manager w/ selectedProf
                        for(String type: managerDialogItem.managers.keySet()){
                            if(type.equals(selectedArea.desc)){
                                managerDialogItem.managerNums.put(type, selectedProf.getId());
                                managerDialogItem.managers.put(type, selectedProf.getName());
                            }
                        }

                        fillManagersDialog(null);
                        // Reloads the customer list so the cards reflect the change as well.
                        virtualGymListUsersActivity.getCustomersByPage(true, null);


                    } else {

                        showAlertDialogMessage(title, msg, false);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    showAlertDialogMessage(context.getString(R.string.CustomListViewUsersAdapter_14), context.getString(R.string.CustomListViewUsersAdapter_16), false);

                }
                // Runs after both the success and error branches, so the spinner never stays up
                // after a response.
                virtualGymListUsersActivity.progressDialog.dismissProgressDialog();
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] errorResponse, Throwable e) {
                showAlertDialogMessage(context.getString(R.string.CustomListViewUsersAdapter_14), context.getString(R.string.CustomListViewUsersAdapter_16), false);

                virtualGymListUsersActivity.progressDialog.dismissProgressDialog();
            }
        });
    }
    /**
     * With update true, OK reloads the customer list. Every shown call passes false, so OK only
     * closes the dialog.
     */
    private void showAlertDialogMessage(String title, String msg, boolean update) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Setting Dialog Title
        builder.setTitle(title);
        // Setting Dialog Message
        builder.setMessage(msg);
        builder.setCancelable(false);
        // Setting OK Button
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (update) {

                    virtualGymListUsersActivity.getCustomersByPage(true, null);

                }
            }
        });
        // Icon Of Alert Dialog
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        // Showing Alert Message
        builder.create().show();
    }
}
