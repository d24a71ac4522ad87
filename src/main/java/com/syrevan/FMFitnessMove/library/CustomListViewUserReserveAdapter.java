/*
 * Renders each client booking of a group class as one list row and wires the row's buttons to
 * dialogs, to the host activity and to HTTP calls that block, unblock or remove the client. A
 * booking is a reservation, a pre-reservation, a waiting-list entry or a live reservation, chosen
 * by its typereturn. arraylist keeps every row given at construction, filter rebuilds items (the
 * rows actually shown) from it, and a successful removal takes the item out of itemsOriginal,
 * items and arraylist before notifyDataSetChanged. Each server call shows the shared
 * progressDialog first. A reply whose JSON status falls outside 200–299 stores the call's
 * arguments in the ...ToReload fields under a code from 1 to 5 and asks AccessTokenUtilities for a
 * new token, and onTokenChange later replays or drops that call. The context is cast to
 * VirtualGymDetailsGroupClasses_ClassesSector on many paths, so the adapter must be built by that
 * activity.
 */
package com.syrevan.FMFitnessMove.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.FMFitnessMove.R;
import com.syrevan.FMFitnessMove.VirtualGymCalendarActivity;
import com.syrevan.FMFitnessMove.VirtualGymDetailsGroupClasses_ClassesSector;
import com.syrevan.FMFitnessMove.VirtualGymMainLoginActivity;
import com.syrevan.FMFitnessMove.lazyImages.ImageLoader;
import com.syrevan.FMFitnessMove.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.FMFitnessMove.library.tokenObserver.Subject;
import com.syrevan.FMFitnessMove.library.tokenObserver.TokenObserver;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so AccessTokenUtilities can call onTokenChange after a refresh this
 * adapter asked for. It implements ManagerUtilities.Observer only so it can be handed to the
 * client menu opened from each row; all four of those callbacks are empty here.
 */
public class CustomListViewUserReserveAdapter extends BaseAdapter implements TokenObserver, ManagerUtilities.Observer
{
    View lastView, lastViewObs;
    /**
     * Set to the AccessTokenUtilities singleton only when a server reply reports a non-2xx status,
     * just before this adapter registers itself as its observer.
     */
    private Subject mAccessTokenUtilities;
    Context context;
    LayoutInflater inflater;
    public List<VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem> itemsOriginal;
    public List<VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem> items;
    public ImageLoader imageLoader;
    private HashMap<Integer, Integer> arrayOfPresence;
    public int size;
    /**
     * Code of the request waiting for a fresh token: 1 block, 2 remove pre-reservation, 3 remove
     * reservation, 4 remove from waiting list, 5 unblock. It is null when nothing is pending, and
     * onTokenChange resets it to null after acting on it.
     */
    private Integer requestToReload = null;
    /**
     * The fields from here down to iToReload hold the arguments of the pending request so
     * onTokenChange can repeat the exact call. Only the block (1) and unblock (5) paths fill the
     * day count, the views and numSocioToReload; the three removal paths set only itemToReload.
     */
    private String numSocioToReload;
    private VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem itemToReload;
    private Integer numDiasToReload;
    private TextView tToReload;
    private ImageView bToReload;
    private ImageView b2ToReload;
    private ImageView iToReload;
    private int lastPosition = -1;
    public Date dataSelecionada=new Date();
    public String textViewPreenchida;
    /**
     * One progress dialog shared by every server call of this adapter. Each call reuses it while
     * it is showing and replaces it with a new one when it is not.
     */
    public ProgressDialog progressDialog;
    /**
     * Full set of rows the adapter was created with, minus any removed through the server. filter
     * reads from it and never clears it, so rows hidden by one filter come back under another.
     */
    public ArrayList <VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem> arraylist;

    /**
     * Created lazily on the first row that needs the overflow menu and then kept for the adapter's
     * lifetime.
     */
    Dialog customDialog;

    /**
     * All setup lives in _constructor, which is public, so the same initialisation can be run
     * again on an existing adapter with a new list.
     */
    public CustomListViewUserReserveAdapter(Activity activity, ArrayList<VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem> items)
    {
        _constructor(activity, items);
    }

    public void _constructor(Activity activity, ArrayList<VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem> items)
    {
        // The app locale is applied to the activity before any string or date format is resolved
        // by the rows.
        LayoutUtilities.setAppLocale(activity);

        // setar context para poder usar variaveis da primeira actividade
        this.context = activity;
        // Keeps the caller's list by reference, so the removals done after a successful server
        // call also change the caller's list.
        this.itemsOriginal = items;
        // items is a separate copy: filter clears and refills it without touching the caller's
        // list or arraylist.
        this.items = new ArrayList<>();
        this.items.addAll(items);
        // context da actividade para criar um LayoutInflater requerido para criar as views dos items da listView
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = new ImageLoader(activity.getApplicationContext());
        this.size = size;
        this.arrayOfPresence = new HashMap<>();

        // arraylist is a second copy of the same rows and is the source that filter selects from.
        this.arraylist = new ArrayList<>();
        this.arraylist.addAll(items);

        lastView=null;
        lastViewObs=null;
    }

    @Override
    public int getCount() {
        // Counts the filtered rows in items, not the full set in arraylist.
        return items.size();
    }
    public List<VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem> getItems() {
        return items;
    }

    /**
     * Returns null for every position; code that needs a row's data reads it through getItems()
     * instead.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup)
    {
        // texto e imagem

        final VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem item = this.items.get(position);

        // A fresh row is inflated on every call and the recycled convertView is discarded, so no
        // listener or visibility left by another booking carries over; every setting below applies
        // to this row only.
        convertView = this.inflater.inflate(R.layout.item_list_user_reserve, null);

        // Variables
        convertView.setEnabled(true);

        LinearLayout itemLinearLayoutDuration = convertView.findViewById(R.id.linearLayoutDuration);
        // The duration block of the shared row layout is not used for bookings and is hidden on
        // every row.
        itemLinearLayoutDuration.setVisibility(View.GONE);

        ImageView itemImageViewClientOptions = convertView.findViewById(R.id.itemImageViewClientOptions);
        // Opens the client menu built by ManagerUtilities for this booking's client, passing this
        // adapter as the observer of the menu's choices.
        itemImageViewClientOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try{

                    // The name is cut to its first and last word; rebuilding each word from
                    // substring(0,1) and substring(1) leaves it unchanged. "Ana Maria Silva" gives
                    // "Ana Silva", while a one-word name is kept whole. A name with a leading
                    // space yields an empty first word, substring throws, and the catch leaves the
                    // full name.
                    String itemNomeFormatado = item.nome;
                    try
                    {
                        String[] words = item.nome.split(" ");
                        if(words.length > 1)
                        {
                            String itemNomeFormatadoFname = words[0].substring(0, 1) + words[0].substring(1);
                            String itemNomeFormatadoLname = words[words.length -1].substring(0, 1) + words[words.length -1].substring(1);
                            itemNomeFormatado = itemNomeFormatadoFname + " " + itemNomeFormatadoLname;
                        }
                    }
                    catch(Exception e){}

                    // Status text gets one capital then lower case: "aCTIVE" becomes "Active". A
                    // value of length 0 or 1 is used as is.
                    String itemDescStatusClienteFormatado = item.descStatusCliente;
                    if(item.descStatusCliente.length() >1){
                        itemDescStatusClienteFormatado = item.descStatusCliente.substring(0, 1).toUpperCase() + item.descStatusCliente.substring(1).toLowerCase();
                    }

                    ManagerUtilities managerUtilities = new ManagerUtilities(CustomListViewUserReserveAdapter.this.context, inflater, CustomListViewUserReserveAdapter.this);
                    // numSocio is parsed to an int here. A non-numeric value throws
                    // NumberFormatException, which the outer catch swallows, so the menu simply
                    // does not open.
                    managerUtilities.showClientMenu(Integer.parseInt(item.numSocio), itemNomeFormatado, item.tipoSocio, item.fk_idStatusClientes, itemDescStatusClienteFormatado, item.corStatusCliente);
                }
                catch (Exception e){
                }
            }
        });

        TextView itemTextViewNSocio = convertView.findViewById(R.id.textViewNSocio);
        itemTextViewNSocio.setText(item.numSocio);
        // Rows whose numSocio is exactly "1000000" hide the member number, status text, status
        // icon and first separator, and their name is shown without the first/last-word
        // shortening.
        if(item.numSocio.equals("1000000")){
            itemTextViewNSocio.setVisibility(View.GONE);
        }
        else{
            itemTextViewNSocio.setVisibility(View.VISIBLE);
        }

        String itemNomeFormatado = item.nome;
        TextView itemTextViewNome = convertView.findViewById(R.id.itemTextViewNome);
        if(!item.numSocio.equals("1000000")){
            try
            {
                String[] words = item.nome.split(" ");
                if(words.length > 1)
                {
                    String itemNomeFormatadoFname = words[0].substring(0, 1) + words[0].substring(1);
                    String itemNomeFormatadoLname = words[words.length -1].substring(0, 1) + words[words.length -1].substring(1);
                    itemNomeFormatado = itemNomeFormatadoFname + " " + itemNomeFormatadoLname;
                }
            }
            catch(Exception e){}
        }
        itemTextViewNome.setText(itemNomeFormatado);

        final TextView itemTextViewStatus = convertView.findViewById(R.id.itemTextViewStatus);
        if(item.numSocio.equals("1000000")){
            itemTextViewStatus.setVisibility(View.GONE);
        }
        else{
            itemTextViewStatus.setVisibility(View.VISIBLE);
        }

        String itemDescStatusClienteFormatado = item.descStatusCliente;
        if(item.descStatusCliente.length() >1){
            itemDescStatusClienteFormatado = item.descStatusCliente.substring(0, 1).toUpperCase() + item.descStatusCliente.substring(1).toLowerCase();
        }
        itemTextViewStatus.setText(itemDescStatusClienteFormatado);
        if(item.corStatusCliente != null) {
            try {
                // Parses the colour as "rgb(r,g,b)": "rgb(12,200,30)" loses its wrapper, splits on
                // commas into 12, 200 and 30, and goes to Color.rgb. Any parse failure or fewer
                // than three parts is caught and the text keeps its layout colour.
                String[] corStatusCliente = item.corStatusCliente.replace("rgb(", "").replace(")", "").split(",");
                itemTextViewStatus.setTextColor(Color.rgb(Integer.parseInt(corStatusCliente[0]), Integer.parseInt(corStatusCliente[1]), Integer.parseInt(corStatusCliente[2])));
            } catch (Exception e) {
            }
        }
        // Posted so it runs after the row is laid out. measure(0,0) measures the status label
        // unconstrained to get its natural width, and that width plus 31dp becomes the name's
        // right padding, keeping room for the status at the right of the name.
        itemTextViewStatus.post(new Runnable() {
            @Override
            public void run() {
                try {
                    itemTextViewStatus.measure(0,0);
                    int realWidth = itemTextViewStatus.getMeasuredWidth() + LayoutUtilities.dp2px(context, 31);
                    itemTextViewNome.setPadding(0, 0, realWidth, 0);
                }
                catch (Exception e){
                }
            }
        });

        ImageView itemImageViewClientStatus = convertView.findViewById(R.id.imageViewClientStatus);
        if(item.numSocio.equals("1000000")){
            itemImageViewClientStatus.setVisibility(View.GONE);
        }
        else{
            itemImageViewClientStatus.setVisibility(View.VISIBLE);
        }

        // Status ids 2 to 5 pick the pending, suspended, sleeper and inactive icons; every other
        // id, 1 included, keeps the active icon.
        int idImagemStatus = R.drawable.cliente_ativo;
        if(item.fk_idStatusClientes.equals(2))
            idImagemStatus = R.drawable.cliente_pendente;
        else if(item.fk_idStatusClientes.equals(3))
            idImagemStatus = R.drawable.cliente_suspenso;
        else if(item.fk_idStatusClientes.equals(4))
            idImagemStatus = R.drawable.cliente_sleeper;
        else if(item.fk_idStatusClientes.equals(5))
            idImagemStatus = R.drawable.cliente_inativo;

        itemImageViewClientStatus.setImageResource(idImagemStatus);

        ImageView imageViewSeparator1 = convertView.findViewById(R.id.imageViewSeparator1);
        if(item.numSocio.equals("1000000")){
            imageViewSeparator1.setVisibility(View.GONE);
        }
        else{
            imageViewSeparator1.setVisibility(View.VISIBLE);
        }

        String itemDateReg = "";

        TextView itemTextViewDateReg = convertView.findViewById(R.id.textViewDateReg);
        try
        {
            // The registration date is parsed from "yyyy-MM-dd HH:mm:ss" and shown as a
            // three-letter weekday with a capital first letter, then "., ", then the date in the
            // R.string.date1 pattern lower-cased. The weekday uses the default locale, while the
            // date part uses LayoutUtilities.getLocale().
            String pattern = "yyyy-MM-dd HH:mm:ss";
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            SimpleDateFormat newFormatDay = new SimpleDateFormat( "EEEE" );
            SimpleDateFormat newFormat = new SimpleDateFormat( this.context.getString(R.string.date1), LayoutUtilities.getLocale() );

            Date myDate = sdf.parse(item.data_registo);

            itemDateReg = newFormatDay.format(myDate).substring(0, 1).toUpperCase() + newFormatDay.format(myDate).substring(1, 3).toLowerCase() + "., ";

            itemDateReg += newFormat.format(myDate).toLowerCase();

            itemTextViewDateReg.setText(itemDateReg);
        }
        catch(ParseException pe)
        {
            // An unparsable registration date is shown exactly as received.
            itemTextViewDateReg.setText(item.data_registo);
        }

        ImageView buttonBlock=convertView.findViewById(R.id.buttonBlock);
        ImageView buttonUnBlock=convertView.findViewById(R.id.buttonUnBlock);

        ImageView buttonRemove=convertView.findViewById(R.id.buttonRemove);
        ImageView buttonConfirm=convertView.findViewById(R.id.buttonConfirm);

        final TextView textBlock=convertView.findViewById(R.id.textBlock);
        final ImageView imageViewBlock=convertView.findViewById(R.id.imageViewBlock);

        final ImageView checkBoxGroupClasses=convertView.findViewById(R.id.checkBoxGroupClasses);
        final TextView checkBoxGroupClassesLabel=convertView.findViewById(R.id.checkBoxGroupClassesLabel);
        final ImageView imageViewCheckBoxGroupClasses=convertView.findViewById(R.id.imageViewCheckBoxGroupClasses);
        final View imageViewOpenSeparator=convertView.findViewById(R.id.imageViewOpenSeparator);

        final ImageView imageViewObs=convertView.findViewById(R.id.imageViewObs);
        final LinearLayout linearLayoutButtons=convertView.findViewById(R.id.linearLayoutButtons);

        // The notes icon starts hidden with no listener. It is shown only when obs is non-null,
        // non-empty and not the literal text "null", and a tap then shows the note in a plain
        // dialog.
        imageViewObs.setVisibility(View.GONE);
        imageViewObs.setOnClickListener(null);

        if(item.obs != null && !item.obs.equals("") && !item.obs.equals("null"))
        {
            imageViewObs.setVisibility(View.VISIBLE);
            imageViewObs.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CustomListViewUserReserveAdapter.this.context);
                    builder.setMessage(item.obs);
                    builder.setCancelable(true);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            });
        }

        // date is the current moment; the format call's result is not used.
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        sdf.format(date);

        Date dateBloqueio = null;
        // The literal text "null" in dataBloqueioPreReservasMobile means the client has no
        // pre-reservation block, so the block button is offered.
        if(!item.dataBloqueioPreReservasMobile.equals("null"))
        {
            try {
                // The block end is parsed as a day at midnight, so the client counts as blocked
                // only while now is before the start of that day; from midnight of the end day the
                // row offers Block again.
                dateBloqueio = sdf.parse(item.dataBloqueioPreReservasMobile);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            //Verificar se o cliente já está bloqueado ou não
            if(date.before(dateBloqueio)) // Bloqueado
            {
                textBlock.setVisibility(View.VISIBLE);
                imageViewBlock.setVisibility(View.VISIBLE);
                try
                {
                    String pattern = "yyyy-MM-dd";
                    SimpleDateFormat sdf1 = new SimpleDateFormat(pattern);
                    SimpleDateFormat newFormatDay = new SimpleDateFormat( "EEEE" );
                    // The block label formats the weekday fully lower case ("mon., ") and the day
                    // with the fixed pattern "dd 'de' MMM" in the default locale, then places both
                    // into R.string.CustomListViewUserReserveAdapter_1.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "dd 'de' MMM" );

                    Date myDate = sdf1.parse(item.dataBloqueioPreReservasMobile);

                    String itemDateBlock = newFormatDay.format(myDate).substring(0, 1).toLowerCase() + newFormatDay.format(myDate).substring(1, 3).toLowerCase() + "., ";

                    itemDateBlock += simpleDateFormat.format(myDate).toLowerCase();

                    textBlock.setText(String.format(this.context.getString(R.string.CustomListViewUserReserveAdapter_1), itemDateBlock));
                }
                catch(ParseException pe)
                {
                }

                // A blocked client gets the Unblock button in place of Block; exactly one of the
                // two is visible on each row.
                buttonBlock.setVisibility(View.GONE);
                buttonUnBlock.setVisibility(View.VISIBLE);
            }
            else // Desbloqueado
            {
                textBlock.setVisibility(View.GONE);
                imageViewBlock.setVisibility(View.GONE);

                buttonBlock.setVisibility(View.VISIBLE);
                buttonUnBlock.setVisibility(View.GONE);
            }
        }
        else
        {
            textBlock.setVisibility(View.GONE);
            imageViewBlock.setVisibility(View.GONE);

            buttonBlock.setVisibility(View.VISIBLE);
            buttonUnBlock.setVisibility(View.GONE);
        }

        // confirmadPorProf is 1 for confirmed; any other value draws the unconfirmed state. Only
        // "reservas" rows get the round background on the toggle, and later steps hide the toggle
        // for every other type.
        if(item.confirmadPorProf == 1){
            checkBoxGroupClassesLabel.setText(R.string.CustomListViewUserReserveAdapter_2);
            imageViewCheckBoxGroupClasses.setImageResource(R.drawable.confirmada);

            if(item.typereturn.equals("reservas")) {
                checkBoxGroupClasses.setImageResource(R.drawable.rejeitar_presenca_18);
                checkBoxGroupClasses.setBackgroundResource(R.drawable.circle_green_3);
            }else{
                checkBoxGroupClasses.setImageResource(R.drawable.rejeitar_presenca_branco);
            }
        }else{
            checkBoxGroupClassesLabel.setText(R.string.CustomListViewUserReserveAdapter_3);
            imageViewCheckBoxGroupClasses.setImageResource(R.drawable.nao_confirmada);

            if(item.typereturn.equals("reservas")){
                checkBoxGroupClasses.setImageResource(R.drawable.conf_presenca_18);
                checkBoxGroupClasses.setBackgroundResource(R.drawable.circle_white);
            }else{
                checkBoxGroupClasses.setImageResource(R.drawable.conf_presenca_branco);
            }
        }
        // Toggling changes confirmadPorProf between 1 and 0 on the item itself, which is shared
        // with arraylist, and redraws the same three views. The host activity is then told through
        // updateConfirmationStatusOfReserv and setConfirmationButton; the adapter itself makes no
        // server call here.
        checkBoxGroupClasses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if(item.confirmadPorProf == 1){
                    item.confirmadPorProf = 0;

                    checkBoxGroupClassesLabel.setText(R.string.CustomListViewUserReserveAdapter_3);
                    imageViewCheckBoxGroupClasses.setImageResource(R.drawable.nao_confirmada);

                    if(item.typereturn.equals("reservas")){
                        checkBoxGroupClasses.setImageResource(R.drawable.conf_presenca_18);
                        checkBoxGroupClasses.setBackgroundResource(R.drawable.circle_white);
                    }else{
                        checkBoxGroupClasses.setImageResource(R.drawable.conf_presenca_branco);
                    }
                }else{
                    item.confirmadPorProf = 1;

                    checkBoxGroupClassesLabel.setText(R.string.CustomListViewUserReserveAdapter_2);
                    imageViewCheckBoxGroupClasses.setImageResource(R.drawable.confirmada);

                    if(item.typereturn.equals("reservas")) {
                        checkBoxGroupClasses.setImageResource(R.drawable.rejeitar_presenca_18);
                        checkBoxGroupClasses.setBackgroundResource(R.drawable.circle_green_3);
                    }else{
                        checkBoxGroupClasses.setImageResource(R.drawable.rejeitar_presenca_branco);
                    }
                }

                ((VirtualGymDetailsGroupClasses_ClassesSector)context).updateConfirmationStatusOfReserv(item);
                ((VirtualGymDetailsGroupClasses_ClassesSector)context).setConfirmationButton();
            }
        });

        ImageView itemImageViewExercise = convertView.findViewById(R.id.itemImageViewExercise);

        ImageView imageViewEntDate = convertView.findViewById(R.id.imageViewEntDate);
        final TextView itemTextViewEntDate = convertView.findViewById(R.id.itemTextViewEntDate);

        TextView itemTextViewFuncionarioAtribuidor = convertView.findViewById(R.id.itemTextViewFuncionarioAtribuidor);
        ImageView imageViewFunc = convertView.findViewById(R.id.imageViewFunc);
        ImageView imageViewFuncSeparator = convertView.findViewById(R.id.imageViewFuncSeparator);

        final TextView itemTextViewClassSubscription = convertView.findViewById(R.id.itemTextViewClassSubscription);

        final ImageView imageViewSendNotification = convertView.findViewById(R.id.imageViewSendNotification);

        buttonBlock.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The block menu has four entries: positions 0, 1 and 2 block for 7, 15 and 30
                // days, and position 3 cancels. The row's views are passed on so the server reply
                // can update them in place.
                final CharSequence[] dialogList={context.getString(R.string.CustomListViewUserReserveAdapter_5), context.getString(R.string.CustomListViewUserReserveAdapter_6), context.getString(R.string.CustomListViewUserReserveAdapter_7), context.getString(R.string.cancel_label)};

                AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                builder1.setTitle(R.string.CustomListViewUserReserveAdapter_4);
                builder1.setItems(dialogList, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int item0)
                    {
                        switch(item0)
                        {
                            case 0:
                                bloquearClienteServico(item.numSocio, 7, imageViewBlock, textBlock, buttonBlock, buttonUnBlock, item);
                                break;
                            case 1:
                                bloquearClienteServico(item.numSocio, 15, imageViewBlock, textBlock, buttonBlock, buttonUnBlock, item);
                                break;
                            case 2:
                                bloquearClienteServico(item.numSocio, 30, imageViewBlock, textBlock, buttonBlock, buttonUnBlock, item);
                                break;
                            case 3:
                                dialog.cancel();
                                break;
                        }
                    }
                });

                AlertDialog alertDialog1 = builder1.create();
                alertDialog1.show();
            }
        });


        buttonUnBlock.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Unblocking needs no choice, so it goes straight to the server call with the same
                // row views.
                desBloquearClienteServico(item.numSocio, imageViewBlock, textBlock, buttonBlock, buttonUnBlock, item);
            }
        });

        // An empty entryDate hides the entry line and its icon; otherwise the date is formatted
        // like the registration date, or shown raw when it cannot be parsed.
        if(item.entryDate.equals("")){
            itemTextViewEntDate.setVisibility(View.GONE);
            imageViewEntDate.setVisibility(View.GONE);
        }
        else{
            itemTextViewEntDate.setVisibility(View.VISIBLE);
            imageViewEntDate.setVisibility(View.VISIBLE);

            String itemDateEnt = item.entryDate;
            try
            {
                String pattern = "yyyy-MM-dd HH:mm:ss";
                SimpleDateFormat sdfEnt = new SimpleDateFormat(pattern);
                SimpleDateFormat newFormatDay = new SimpleDateFormat( "EEEE" );
                SimpleDateFormat newFormat = new SimpleDateFormat( this.context.getString(R.string.date1), LayoutUtilities.getLocale() );

                Date myDate = sdfEnt.parse(item.entryDate);

                itemDateEnt = newFormatDay.format(myDate).substring(0, 1).toUpperCase() + newFormatDay.format(myDate).substring(1, 3).toLowerCase() + "., ";

                itemDateEnt += newFormat.format(myDate).toLowerCase();
            }
            catch(ParseException pe)
            {
                itemDateEnt = item.entryDate;
            }
            itemTextViewEntDate.setText(String.format(this.context.getString(R.string.client_reserve_entry), itemDateEnt));

            final String finalItemDateEnt = itemDateEnt;
            // Runs after layout. When the entry text wraps to more than one line it is replaced by
            // the compact string resource with the same date.
            itemTextViewEntDate.post(new Runnable() {
                @Override
                public void run() {
                    if(itemTextViewEntDate.getLineCount() > 1){
                        itemTextViewEntDate.setText(String.format(context.getString(R.string.client_reserve_compact), finalItemDateEnt));
                    }
                }
            });
        }

        buttonRemove.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The confirmation text and the removal call depend on the type: "reservas" and
                // "reservas-live" go to removerReserva, "pre-reservas" to removerPreReserva and
                // "lista-espera" to removerWaitList. Any other typereturn makes this button do
                // nothing.
                if(item.typereturn.equals("reservas") || item.typereturn.equals("reservas-live"))
                {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                    // set dialog message
                    alertDialogBuilder
                            .setMessage(String.format(context.getString(R.string.CustomListViewUserReserveAdapter_8), item.numSocio))
                            .setCancelable(true)
                            .setPositiveButton(context.getString(R.string.yes),new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    removerReserva(item);

                                }
                            })
                            .setNegativeButton(context.getString(R.string.no),new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    dialog.cancel();

                                }
                            });

                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();

                    // show it
                    alertDialog.show();
                }
                else if(item.typereturn.equals("pre-reservas"))
                {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                    // set dialog message
                    alertDialogBuilder
                            .setMessage(String.format(context.getString(R.string.CustomListViewUserReserveAdapter_9), item.numSocio))
                            .setCancelable(true)
                            .setPositiveButton(context.getString(R.string.yes),new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    removerPreReserva(item);

                                }
                            })
                            .setNegativeButton(context.getString(R.string.no),new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    dialog.cancel();

                                }
                            });

                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();

                    // show it
                    alertDialog.show();
                }
                else if(item.typereturn.equals("lista-espera"))
                {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                    // set dialog message
                    alertDialogBuilder
                            .setMessage(String.format(context.getString(R.string.CustomListViewUserReserveAdapter_10), item.numSocio))
                            .setCancelable(true)
                            .setPositiveButton(context.getString(R.string.yes),new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    removerWaitList(item);

                                }
                            })
                            .setNegativeButton(context.getString(R.string.no),new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    dialog.cancel();

                                }
                            });

                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();

                    // show it
                    alertDialog.show();
                }
            }
        });

        // The member photo path is built from numSocio and loaded into the row's picture by
        // ImageLoader.
        String imagePath = "https://cdn.gym-app.example/images/users/" + item.numSocio + ".jpg";
        // colocar imagem através do URL
        imageLoader.DisplayImage(imagePath, itemImageViewExercise);

        boolean verificarPresenca=false;
        int z=0;
        while(z<Constants.VERIFY_GYM_GROUP_CLASSES_PRESENCE.length && verificarPresenca==false)
        {
            if(Constants.VERIFY_GYM_GROUP_CLASSES_PRESENCE[z].equals("FProjeto Base OvgM Fitness Move"))
                verificarPresenca=true;

            z++;
        }

        // Each type shows its own set of actions. INVISIBLE keeps the hidden views' space in the
        // row, GONE removes it, and a type not listed keeps the layout's defaults.
        if(item.typereturn.equals("reservas"))
        {
            checkBoxGroupClasses.setVisibility(View.VISIBLE);
            checkBoxGroupClassesLabel.setVisibility(View.VISIBLE);
            imageViewCheckBoxGroupClasses.setVisibility(View.VISIBLE);
            imageViewOpenSeparator.setVisibility(View.VISIBLE);
            buttonConfirm.setVisibility(View.GONE);
        }
        else if(item.typereturn.equals("pre-reservas"))
        {
            checkBoxGroupClasses.setVisibility(View.INVISIBLE);
            checkBoxGroupClassesLabel.setVisibility(View.INVISIBLE);
            imageViewCheckBoxGroupClasses.setVisibility(View.INVISIBLE);
            imageViewOpenSeparator.setVisibility(View.INVISIBLE);
            buttonConfirm.setVisibility(View.VISIBLE);
        }
        else if(item.typereturn.equals("lista-espera"))
        {
            checkBoxGroupClasses.setVisibility(View.INVISIBLE);
            checkBoxGroupClassesLabel.setVisibility(View.INVISIBLE);
            imageViewCheckBoxGroupClasses.setVisibility(View.INVISIBLE);
            imageViewOpenSeparator.setVisibility(View.INVISIBLE);
            buttonConfirm.setVisibility(View.VISIBLE);
        }
        else if(item.typereturn.equals("reservas-live"))
        {
            checkBoxGroupClasses.setVisibility(View.INVISIBLE);
            checkBoxGroupClassesLabel.setVisibility(View.INVISIBLE);
            imageViewCheckBoxGroupClasses.setVisibility(View.INVISIBLE);
            imageViewOpenSeparator.setVisibility(View.INVISIBLE);
            buttonConfirm.setVisibility(View.GONE);
        }

        // Find the main action button for this item type and move it to the end of the row
        View preOptionViewForBackOption = null;
        // Finds the one action that matches this row's type: the confirmation toggle for
        // "reservas", Confirm for "pre-reservas" and "lista-espera", the notification icon for
        // "reservas-live". A tap anywhere on the row then forwards to it, and the action is
        // restyled with a white circle.
        for(int i = 0; i < linearLayoutButtons.getChildCount(); i++){
            View option = linearLayoutButtons.getChildAt(i);

            if(item.typereturn.equals("reservas") && option.getId() == R.id.checkBoxGroupClasses){
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkBoxGroupClasses.performClick();
                    }
                });

                if(item.confirmadPorProf == 1){
                    ((ImageView)option).setImageResource(R.drawable.rejeitar_presenca_18);
                    ((ImageView)option).setBackgroundResource(R.drawable.circle_green_3);
                }else{
                    ((ImageView)option).setImageResource(R.drawable.conf_presenca_18);
                    ((ImageView)option).setBackgroundResource(R.drawable.circle_white);
                }
            }
            else if(item.typereturn.equals("pre-reservas") && option.getId() == R.id.buttonConfirm){
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        buttonConfirm.performClick();
                    }
                });

                ((ImageView)option).setBackgroundResource(R.drawable.circle_white);
                ((ImageView)option).setImageResource(R.drawable.kiosk_121212);
            }
            else if(item.typereturn.equals("lista-espera") && option.getId() == R.id.buttonConfirm){
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        buttonConfirm.performClick();
                    }
                });

                ((ImageView)option).setBackgroundResource(R.drawable.circle_white);
                ((ImageView)option).setImageResource(R.drawable.kiosk_121212);
            }
            else if(item.typereturn.equals("reservas-live") && option.getId() == R.id.imageViewSendNotification){
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imageViewSendNotification.performClick();
                    }
                });

                ((ImageView)option).setBackgroundResource(R.drawable.circle_white);
                ((ImageView)option).setImageResource(R.drawable.notification_18);
            }
            else
            {
                continue;
            }

            // Only a matched option reaches here; the continue above skips all others, so at most
            // one option ends up selected.
            preOptionViewForBackOption = option;
        }
        if(preOptionViewForBackOption != null)
        {
            // Removing and re-adding the main action puts it last in linearLayoutButtons, and its
            // margins are zeroed so it sits flush at the row's end. It is also left out of the
            // overflow count below.
            linearLayoutButtons.removeView(preOptionViewForBackOption);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)preOptionViewForBackOption.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            preOptionViewForBackOption.setLayoutParams(params);
            linearLayoutButtons.addView(preOptionViewForBackOption);
        }

        // Confirm gets a listener only when visible, that is for "pre-reservas" and "lista-espera"
        // rows. It hands numSocio and obs to the host activity, and a JSONException there is only
        // printed.
        if(buttonConfirm.getVisibility() == View.VISIBLE){
            buttonConfirm.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        ((VirtualGymDetailsGroupClasses_ClassesSector)context).confirmPreReservation(item.numSocio, item.obs);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }else{
            buttonConfirm.setOnClickListener(null);
        }

        lastPosition = position;

        // Counts the ways to reach the client: an app flag of "1", a non-empty email and a
        // non-empty mobile number. With none, the notification icon is made INVISIBLE and loses
        // its listener.
        int numContactos = 0;
        if(item.hasApp.equals("1")){
            numContactos++;
        }
        if(!item.email.equals("")){
            numContactos++;
        }
        if(!item.numeroTelemovel.equals("")){
            numContactos++;
        }

        if(numContactos == 0){
            imageViewSendNotification.setVisibility(View.INVISIBLE);
            imageViewSendNotification.setOnClickListener(null);
        }else{
            imageViewSendNotification.setVisibility(View.VISIBLE);
            imageViewSendNotification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chooser gets all three contact values and picks the channel; numSocio is
                    // parsed to an int here.
                    NotificationsUtilites.chooseNotificationToSend(CustomListViewUserReserveAdapter.this.context, item.email, item.numeroTelemovel, item.hasApp , Integer.parseInt(item.numSocio));
                }
            });
        }

        // Inserir origem do registo
        final TextView textViewOrigin = convertView.findViewById(R.id.textViewOrigin);
        // The origin label is shown only when origin is non-null and is cleared otherwise.
        if(item.origin!=null)
        {
            textViewOrigin.setVisibility(View.VISIBLE);
            textViewOrigin.setText(item.origin);
        }
        else
        {
            textViewOrigin.setVisibility(View.GONE);
            textViewOrigin.setText("");
        }

        if(item.funcionarioAtribuidor!=null)
        {
            // The assigning employee's photo is loaded with Picasso at 60 by 60 pixels, cut to a
            // circle, with a placeholder until it arrives. A tap zooms the same image. Any
            // exception while setting this up is ignored, and the employee views are still shown.
            final String imageViewFuncPath = "https://cdn.gym-app.example/images/users/employees/"+item.numFuncionarioAtribuidor+".jpg";
            try
            {
                final String finalImageViewFuncPath = imageViewFuncPath;
                Picasso.get()
                        .load(finalImageViewFuncPath)
                        .resize(60, 60)
                        .placeholder(R.drawable.client_manager_padded)
                        .transform(new CircleTransform()).into(imageViewFunc);

                imageViewFunc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LayoutUtilities.zoomPic((Activity)context, finalImageViewFuncPath);
                    }
                });
            }
            catch(Exception e){}

            imageViewFunc.setVisibility(View.VISIBLE);
            itemTextViewFuncionarioAtribuidor.setVisibility(View.VISIBLE);
            imageViewFuncSeparator.setVisibility(View.VISIBLE);
            itemTextViewFuncionarioAtribuidor.setText(item.funcionarioAtribuidor);
        }
        else
        {
            imageViewFunc.setVisibility(View.GONE);
            itemTextViewFuncionarioAtribuidor.setVisibility(View.GONE);
            imageViewFuncSeparator.setVisibility(View.GONE);
            itemTextViewFuncionarioAtribuidor.setText("");
        }

        // The employee picture stays visible whenever there is an origin or an employee, so a row
        // with only an origin still shows the picture.
        if(item.origin==null && item.funcionarioAtribuidor==null)
        {
            imageViewFunc.setVisibility(View.GONE);
        }
        else
        {
            imageViewFunc.setVisibility(View.VISIBLE);

            // With no employee, the employee label is made INVISIBLE rather than GONE, so it keeps
            // its place, and its right padding equals the origin's measured width. With an
            // employee, the padding is the origin's width plus 13dp, leaving room between the two
            // texts.
            if(item.funcionarioAtribuidor==null)
            {
                itemTextViewFuncionarioAtribuidor.setVisibility(View.INVISIBLE);
                textViewOrigin.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            textViewOrigin.measure(0,0);
                            int realWidth = textViewOrigin.getMeasuredWidth();
                            itemTextViewFuncionarioAtribuidor.setPadding(0, 0, realWidth, 0);
                        }
                        catch (Exception e){}
                    }
                });
            }
            else
            {
                textViewOrigin.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try {
                            textViewOrigin.measure(0,0);
                            int realWidth = textViewOrigin.getMeasuredWidth() + LayoutUtilities.dp2px(context, 13);
                            itemTextViewFuncionarioAtribuidor.setPadding(0, 0, realWidth, 0);
                        }
                        catch (Exception e){}
                    }
                });
            }
        }

        // The subscription text is set only when classSubscription holds a real value (non-null,
        // not empty, not "null"); in both branches the view stays INVISIBLE and keeps its space.
        if(item.classSubscription != null && !item.classSubscription.equals("") && !item.classSubscription.equals("null")){
            itemTextViewClassSubscription.setVisibility(View.INVISIBLE);
            itemTextViewClassSubscription.setText(this.context.getString(R.string.sub_in_class));
        }else{
            itemTextViewClassSubscription.setVisibility(View.INVISIBLE);
            itemTextViewClassSubscription.setText("");
        }

        // ------------------------ Presença geral para classes de grupo ------------------------ //

        final CardView  cardView= convertView.findViewById(R.id.cardView);
        final ImageView imageViewExerciseFinalized = convertView.findViewById(R.id.imageViewExerciseFinalized);

        // sendNotification marks the row as selected. Tapping the card flips it, shows or hides
        // the indicator to match, and asks the host activity to re-check its state through
        // checkIfCanCheck.
        imageViewExerciseFinalized.setVisibility(item.sendNotification ? View.VISIBLE : View.GONE);
        cardView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                item.sendNotification = !item.sendNotification;

                imageViewExerciseFinalized.setVisibility(item.sendNotification ? View.VISIBLE : View.GONE);

                ((VirtualGymDetailsGroupClasses_ClassesSector)context).checkIfCanCheck();
            }
        });

        // If the indicator view's tag holds a ClassReserveItem, that item's link to the view is
        // cleared; a missing tag or any other type just ends up in the empty catch. The current
        // item then keeps the reference to its own row's indicator.
        try {((VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem) imageViewExerciseFinalized.getTag()).imageViewExerciseFinalized = null;}
        catch (Exception e) {}
        item.imageViewExerciseFinalized = imageViewExerciseFinalized;

        final ImageView imageViewMultipleOptions = convertView.findViewById(R.id.imageViewMultipleOptions);
        // The "more" icon starts hidden and appears only when the row has too many visible
        // actions.
        imageViewMultipleOptions.setVisibility(View.GONE);

        final ArrayList<ImageView> options = new ArrayList<ImageView>();

        // Collects the visible ImageView actions in linearLayoutButtons in layout order, leaving
        // out the main action moved to the end above. Views that are not ImageViews are skipped.
        int optionsSize = linearLayoutButtons.getChildCount();
        for(int i = 0; i < optionsSize; i++){
            View option = linearLayoutButtons.getChildAt(i);

            if(!(option instanceof ImageView)){
                continue;
            }

            if(preOptionViewForBackOption == null || option.getId() != preOptionViewForBackOption.getId()) {
                if(option.getVisibility() == View.VISIBLE){
                    options.add((ImageView) option);
                }
            }
        }

        int numOptionsVisiveis = options.size();
        // Ai verifico se o número de optionsVisiveis é maior que 4. Caso a resposta seja não, não aparece o icon..
        if(numOptionsVisiveis > 4)
        {
            imageViewMultipleOptions.setVisibility(View.VISIBLE);

            if(customDialog == null){
                customDialog = LayoutUtilities.getCustomDialog(this.context);
            }

            // These four lists are kept index-aligned: entry i gives the label, background, text
            // colour and action of the i-th overflow button.
            final ArrayList<String> buttonsList = new ArrayList<>();
            final ArrayList<Integer> buttonsColor = new ArrayList<>();
            final ArrayList<String> buttonsTextColor = new ArrayList<>();
            final ArrayList<View.OnClickListener> buttonsOnClickListner = new ArrayList<>();
            for(int i = 3; i < options.size(); i++){
                final ImageView imageView = options.get(i);
                // Each overflow action is hidden before its label is looked up, so an id with no
                // label below leaves the row without getting a dialog entry.
                imageView.setVisibility(View.GONE);

                String buttonString = null;
                final int imageViewId = imageView.getId();
                if(imageViewId == R.id.imageViewSendNotification){
                    buttonString = this.context.getString(R.string.settings_options_1_title);
                }else if(imageViewId == R.id.imageViewObs){
                    buttonString = this.context.getString(R.string.label_observacoes);
                }else if(imageViewId == R.id.buttonConfirm){
                    buttonString = this.context.getString(R.string.confirmar);
                }else if(imageViewId == R.id.buttonRemove){
                    buttonString = this.context.getString(R.string.CustomListViewUserReserveAdapter_14);
                }else if(imageViewId == R.id.buttonBlock){
                    buttonString = this.context.getString(R.string.block);
                }else if(imageViewId == R.id.buttonUnBlock){
                    buttonString = this.context.getString(R.string.desbloquear);
                }else if(imageViewId == R.id.checkBoxGroupClasses){
                    buttonString = this.context.getString(R.string.confirmar);
                }

                if(buttonString != null){
                    buttonsList.add(buttonString);
                    buttonsColor.add(R.drawable.dialog_button_white_background);
                    buttonsTextColor.add("#121212");
                    buttonsOnClickListner.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each dialog entry performs a click on the hidden action view, so it
                            // runs the same listener that was set on that view earlier.
                            imageView.performClick();

                            if(imageViewId == R.id.imageViewArquiveTarefa) {
                                customDialog.dismiss();
                            }
                        }
                    });
                }
            }

            imageViewMultipleOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows the overflow dialog titled with R.string.outras_operacoes, built from
                    // the four index-aligned lists.
                    LayoutUtilities.showMessageDialog(LayoutInflater.from(CustomListViewUserReserveAdapter.this.context), CustomListViewUserReserveAdapter.this.context.getString(R.string.outras_operacoes), "", "#b4b4b4", buttonsList, buttonsColor, buttonsTextColor, buttonsOnClickListner, null, true);
                }
            });
        }

        return convertView;
    }

    /**
     * Asks the server to block the client from making pre-reservations for numDias days, then
     * updates the given row views and the item in place. The views and item are captured so the
     * reply can update this exact row, and they are stored again if the call must be repeated
     * after a token refresh.
     */
    private void bloquearClienteServico(String numSocio, int numDias, ImageView imageViewBlock, TextView textBlock, ImageView buttonBlock, ImageView buttonUnBlock, final VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem item)
    {
        // A new progress dialog is created when there is none or the old one is no longer showing;
        // one that is still showing is reused rather than stacked.
        if(this.progressDialog==null)
        {
            this.progressDialog = ProgressDialog.show(this.context, "", this.context.getString(R.string.CustomListViewUserReserveAdapter_15));
        }

        if(!this.progressDialog.isShowing())
        {
            this.progressDialog = ProgressDialog.show(this.context, "", this.context.getString(R.string.CustomListViewUserReserveAdapter_15));
        }

        JSONObject jsonParams = new JSONObject();
        StringEntity entity = null;

        try
        {
            // The body is {"periodInDays": numDias, "fk_numSocio": numSocio}. If building it
            // fails, entity stays null and the request is still sent.
            jsonParams.put("periodInDays", numDias);
            jsonParams.put("fk_numSocio", numSocio);

            entity = new StringEntity(jsonParams.toString(),"UTF-8");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        SharedPreferences prefs = this.context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        // The token saved in the "com.ovg_manager" preferences under "accessToken" is put on
        // RestClient before the call; the key's own name is the fallback when nothing is saved.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.postJson(this.context, Constants.BASE_URL, "apiGroupClasses.php?method=blockClientMakePreReservationsToGroupClasses", entity, new AsyncHttpResponseHandler()
        {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response)
            {
                String jsonString = "";

                try
                {
                    jsonString = new String(response, "UTF-8");

                }
                catch (UnsupportedEncodingException e1)
                {
                    e1.printStackTrace();
                }

                // Refresh the access token on a non-2xx status
                try
                {
                    // A body carrying a "status" outside 200–299 counts as an expired session even
                    // though HTTP reported success. The arguments are stored under code 1 and a
                    // refresh is started. The return leaves the progress dialog open, because it
                    // is handed to generateAccessToken.
                    JSONObject responseCheckSession = new JSONObject(jsonString);

                    if(responseCheckSession.has("status"))
                    {
                        if(responseCheckSession.getInt("status")<200 || responseCheckSession.getInt("status")>299)
                        {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(CustomListViewUserReserveAdapter.this);

                            requestToReload = 1;

                            numSocioToReload = numSocio;
                            numDiasToReload = numDias;
                            iToReload = imageViewBlock;
                            tToReload = textBlock;
                            bToReload = buttonBlock;
                            b2ToReload = buttonUnBlock;
                            itemToReload = item;

                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken((VirtualGymDetailsGroupClasses_ClassesSector)context, context, progressDialog);

                            // Não continua o código
                            return;
                        }
                    }
                }
                catch (JSONException e1)
                {
                    e1.printStackTrace();
                }

                try
                {
                    // if-else on response failed
                    JSONObject obj = new JSONObject(jsonString);
                    // The success flag comes back as a string and is parsed to an int; only 1
                    // counts as success. A missing key or a body that is not JSON throws and ends
                    // in the catch below, which shows the communication error.
                    int val = Integer.parseInt(obj.getString("successBlockClientMakePreReservationsToGroupClasses"));
                    if(val == 1)
                    {
                        // The block end is now plus numDias days, for example today plus 7 for the
                        // first menu entry. It is shown as dd-MM-yyyy but stored on the item as
                        // yyyy-MM-dd, the format getView parses, so a rebuilt row shows the same
                        // block.
                        Calendar cal = new GregorianCalendar();

                        // Get the date numDias days from now
                        cal.setTime(cal.getTime());
                        cal.add(Calendar.DAY_OF_MONTH, numDias);

                        Date blockEnd = cal.getTime();

                        SimpleDateFormat formatterComplete = new SimpleDateFormat("dd-MM-yyyy");
                        String blockEndLabel= formatterComplete.format(blockEnd);

                        SimpleDateFormat formatterNormal = new SimpleDateFormat("yyyy-MM-dd");
                        String blockEndStored = formatterNormal.format(blockEnd);

                        textBlock.setText(String.format(CustomListViewUserReserveAdapter.this.context.getString(R.string.CustomListViewUserReserveAdapter_16), blockEndLabel));

                        item.setDataBloqueioPreReservasMobile(blockEndStored);

                        buttonBlock.setVisibility(View.GONE);

                        textBlock.setVisibility(View.VISIBLE);
                        imageViewBlock.setVisibility(View.VISIBLE);

                        buttonUnBlock.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();

                    showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
                }

                // Reached after success, a server-side refusal or a parse error, but not after the
                // token-refresh return above.
                if(progressDialog != null)
                {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
            {
                // Transport failures close the dialog and show the generic communication error;
                // nothing is stored for a retry.
                if(progressDialog != null)
                {
                    progressDialog.dismiss();
                }
                showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * Removes the client's pre-reservation block. The member number goes in the query string and
     * the body is an empty JSON object.
     */
    private void desBloquearClienteServico(String numSocio, ImageView imageViewBlock, TextView textBlock, ImageView buttonBlock, ImageView buttonUnBlock, final VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem item)
    {
        // Uses the same show-or-reuse rule for the shared progress dialog as the block call.
        if(this.progressDialog==null)
        {
            this.progressDialog = ProgressDialog.show(this.context, "", this.context.getString(R.string.CustomListViewUserReserveAdapter_15));
        }

        if(!this.progressDialog.isShowing())
        {
            this.progressDialog = ProgressDialog.show(this.context, "", this.context.getString(R.string.CustomListViewUserReserveAdapter_15));
        }

        JSONObject jsonParams = new JSONObject();
        StringEntity entity = null;

        entity = new StringEntity(jsonParams.toString(),"UTF-8");

        SharedPreferences prefs = this.context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.postJson(this.context, Constants.BASE_URL, "apiGroupClasses.php?method=removeBlockClientMakePreReservationsToGroupClasses&fk_numSocio="+numSocio, entity, new AsyncHttpResponseHandler()
        {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response)
            {
                String jsonString = "";

                try
                {
                    jsonString = new String(response, "UTF-8");

                }
                catch (UnsupportedEncodingException e1)
                {
                    e1.printStackTrace();
                }

                // Refresh the access token on a non-2xx status
                try
                {
                    // An expired session stores the arguments under code 5; no day count is needed
                    // for unblocking.
                    JSONObject responseCheckSession = new JSONObject(jsonString);

                    if(responseCheckSession.has("status"))
                    {
                        if(responseCheckSession.getInt("status")<200 || responseCheckSession.getInt("status")>299)
                        {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(CustomListViewUserReserveAdapter.this);

                            requestToReload = 5;

                            numSocioToReload = numSocio;
                            iToReload = imageViewBlock;
                            tToReload = textBlock;
                            bToReload = buttonBlock;
                            b2ToReload = buttonUnBlock;
                            itemToReload = item;

                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken((VirtualGymDetailsGroupClasses_ClassesSector)context, context, progressDialog);

                            // Não continua o código
                            return;
                        }
                    }
                }
                catch (JSONException e1)
                {
                    e1.printStackTrace();
                }

                try
                {
                    // if-else on response failed
                    JSONObject obj = new JSONObject(jsonString);
                    int val = Integer.parseInt(obj.getString("successRemoveBlockClientMakePreReservationsToGroupClasses"));
                    if(val == 1)
                    {
                        // Writing the literal "null" is the same marker getView reads as "not
                        // blocked", so a rebuilt row shows the Block button.
                        item.setDataBloqueioPreReservasMobile("null");

                        buttonBlock.setVisibility(View.VISIBLE);

                        imageViewBlock.setVisibility(View.GONE);
                        textBlock.setVisibility(View.GONE);

                        buttonUnBlock.setVisibility(View.GONE);
                    }
                    else
                    {
                        showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();

                    showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
                }

                if(progressDialog != null)
                {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
            {
                if(progressDialog != null)
                {
                    progressDialog.dismiss();
                }
                showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * Deletes one pre-reservation on the server, identified by fk_idPreReservasAtividadeGrupo, and
     * on success drops it from every list the adapter holds.
     */
    private void removerPreReserva(final VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem item)
    {
        // Same progress-dialog rule as the other server calls.
        if(this.progressDialog==null)
        {
            this.progressDialog = ProgressDialog.show(this.context, "", this.context.getString(R.string.CustomListViewUserReserveAdapter_15));
        }

        if(!this.progressDialog.isShowing())
        {
            this.progressDialog = ProgressDialog.show(this.context, "", this.context.getString(R.string.CustomListViewUserReserveAdapter_15));
        }

        SharedPreferences prefs = this.context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        JSONObject jsonParams = new JSONObject();
        StringEntity entity = null;

        try
        {
            jsonParams.put("idPreReservasAtividadesGrupo", item.fk_idPreReservasAtividadeGrupo);

            entity = new StringEntity(jsonParams.toString(),"UTF-8");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.postJson(this.context, Constants.BASE_URL, "apiGroupClasses.php?method=removePreReservationOfClientToActivityGroupClasses", entity, new AsyncHttpResponseHandler()
        {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response)
            {
                String jsonString = "";

                try
                {
                    jsonString = new String(response, "UTF-8");

                }
                catch (UnsupportedEncodingException e1)
                {
                    e1.printStackTrace();
                }

                // Refresh the access token on a non-2xx status
                try
                {
                    // An expired session stores only the item under code 2; onTokenChange replays
                    // the removal with it.
                    JSONObject responseCheckSession = new JSONObject(jsonString);

                    if(responseCheckSession.has("status"))
                    {
                        if(responseCheckSession.getInt("status")<200 || responseCheckSession.getInt("status")>299)
                        {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(CustomListViewUserReserveAdapter.this);

                            requestToReload = 2;

                            itemToReload = item;

                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken((VirtualGymDetailsGroupClasses_ClassesSector)context, context, progressDialog);

                            // Não continua o código
                            return;
                        }
                    }
                }
                catch (JSONException e1)
                {
                    e1.printStackTrace();
                }

                try
                {
                    // if-else on response failed
                    JSONObject obj = new JSONObject(jsonString);
                    int val = Integer.parseInt(obj.getString("successRemovePreReservationOfClientToActivityGroupClasses"));
                    if(val == 1)
                    {
                        // Remover a pre-reservation do item

                        if(CustomListViewUserReserveAdapter.this.itemsOriginal != null){
                            CustomListViewUserReserveAdapter.this.itemsOriginal.remove(item);
                        }
                        CustomListViewUserReserveAdapter.this.items.remove(item);
                        CustomListViewUserReserveAdapter.this.arraylist.remove(item);

                        // Sets "UpdateView" to "SIM" in the shared preferences with commit, which
                        // writes synchronously before the host and list are refreshed.
                        prefs.edit().putString("UpdateView", "SIM").commit();

                        ((VirtualGymDetailsGroupClasses_ClassesSector)context).updateReservationsNumber(false, false);

                        CustomListViewUserReserveAdapter.this.notifyDataSetChanged();

                        CustomListViewUserReserveAdapter.this.progressDialog.dismiss();
                    }
                    else
                    {
                        CustomListViewUserReserveAdapter.this.progressDialog.dismiss();

                        showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();

                    CustomListViewUserReserveAdapter.this.progressDialog.dismiss();

                    showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
            {
                CustomListViewUserReserveAdapter.this.progressDialog.dismiss();
                showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * Deletes a reservation, sending the reservation id, member number, class-instructor id and
     * activity day, and on success removes it from the adapter's lists.
     */
    private void removerReserva(final VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem item)
    {
        // Same progress-dialog rule as the other server calls.
        if(this.progressDialog==null)
        {
            this.progressDialog = ProgressDialog.show(this.context, "", this.context.getString(R.string.CustomListViewUserReserveAdapter_15));
        }

        if(!this.progressDialog.isShowing())
        {
            this.progressDialog = ProgressDialog.show(this.context, "", this.context.getString(R.string.CustomListViewUserReserveAdapter_15));
        }

        SharedPreferences prefs = this.context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        JSONObject jsonParams = new JSONObject();
        StringEntity entity = null;

        try
        {
            jsonParams.put("idReservasAtividadesGrupo", item.fk_idReservasAtividadeGrupo);
            jsonParams.put("fk_numSocio", item.numSocio);
            jsonParams.put("fk_idFuncionariosAtividadesGrupo", item.fk_idFuncionariosAtividadesGrupo);
            jsonParams.put("dataAtividade", item.dia);

            entity = new StringEntity(jsonParams.toString(),"UTF-8");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.postJson(this.context, Constants.BASE_URL, "apiGroupClasses.php?method=removeReservationOfClientToActivityGroupClasses", entity, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response)
            {
                String jsonString = "";

                try
                {
                    jsonString = new String(response, "UTF-8");

                }
                catch (UnsupportedEncodingException e1)
                {
                    e1.printStackTrace();
                }

                // Refresh the access token on a non-2xx status
                try
                {
                    // An expired session stores the item under code 3 for replay after the token
                    // refresh.
                    JSONObject responseCheckSession = new JSONObject(jsonString);

                    if(responseCheckSession.has("status"))
                    {
                        if(responseCheckSession.getInt("status")<200 || responseCheckSession.getInt("status")>299)
                        {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(CustomListViewUserReserveAdapter.this);

                            requestToReload = 3;

                            itemToReload = item;

                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken((VirtualGymDetailsGroupClasses_ClassesSector)context, context, progressDialog);

                            // Não continua o código
                            return;
                        }
                    }
                }
                catch (JSONException e1)
                {
                    e1.printStackTrace();
                }

                try
                {
                    // if-else on response failed
                    JSONObject obj = new JSONObject(jsonString);
                    int val = Integer.parseInt(obj.getString("successRemoveReservationOfClientToActivityGroupClasses"));
                    if(val == 1)
                    {
                        // Remover a reservation do item

                        if(CustomListViewUserReserveAdapter.this.itemsOriginal != null){
                            // The row goes from the caller's list, the shown list and the full
                            // list, and the list is redrawn before the host updates its counters.
                            CustomListViewUserReserveAdapter.this.itemsOriginal.remove(item);
                        }
                        CustomListViewUserReserveAdapter.this.items.remove(item);
                        CustomListViewUserReserveAdapter.this.arraylist.remove(item);

                        prefs.edit().putString("UpdateView", "SIM").commit();

                        CustomListViewUserReserveAdapter.this.notifyDataSetChanged();

                        // The host's counter update gets true, false for "reservas" and true, true
                        // for "reservas-live"; other types do not update the counter.
                        if(item.typereturn.equals("reservas")){
                            ((VirtualGymDetailsGroupClasses_ClassesSector)context).updateReservationsNumber(true, false);
                        }else if(item.typereturn.equals("reservas-live")){
                            ((VirtualGymDetailsGroupClasses_ClassesSector)context).updateReservationsNumber(true, true);
                        }

                        CustomListViewUserReserveAdapter.this.progressDialog.dismiss();
                    }
                    else
                    {
                        CustomListViewUserReserveAdapter.this.progressDialog.dismiss();

                        showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();

                    CustomListViewUserReserveAdapter.this.progressDialog.dismiss();

                    showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
            {
                CustomListViewUserReserveAdapter.this.progressDialog.dismiss();
                showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * Removes the client from the class waiting list. The id is sent as idPreReservasListaEspera
     * but is taken from fk_idReservasAtividadeGrupo.
     */
    private void removerWaitList(final VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem item)
    {
        // Same progress-dialog rule as the other server calls.
        if(this.progressDialog==null)
        {
            this.progressDialog = ProgressDialog.show(this.context, "", this.context.getString(R.string.CustomListViewUserReserveAdapter_15));
        }

        if(!this.progressDialog.isShowing())
        {
            this.progressDialog = ProgressDialog.show(this.context, "", this.context.getString(R.string.CustomListViewUserReserveAdapter_15));
        }

        SharedPreferences prefs = this.context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        JSONObject jsonParams = new JSONObject();
        StringEntity entity = null;

        try
        {
            jsonParams.put("idPreReservasListaEspera", item.fk_idReservasAtividadeGrupo);

            entity = new StringEntity(jsonParams.toString(),"UTF-8");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.postJson(this.context, Constants.BASE_URL, "apiGroupClasses.php?method=removeClientFromWaitingListOfGroupClass", entity, new AsyncHttpResponseHandler()
        {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response)
            {
                String jsonString = "";

                try
                {
                    jsonString = new String(response, "UTF-8");

                }
                catch (UnsupportedEncodingException e1)
                {
                    e1.printStackTrace();
                }

                // Refresh the access token on a non-2xx status
                try
                {
                    // An expired session stores the item under code 4 for replay after the token
                    // refresh.
                    JSONObject responseCheckSession = new JSONObject(jsonString);

                    if(responseCheckSession.has("status"))
                    {
                        if(responseCheckSession.getInt("status")<200 || responseCheckSession.getInt("status")>299)
                        {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(CustomListViewUserReserveAdapter.this);

                            requestToReload = 4;

                            itemToReload = item;

                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken((VirtualGymDetailsGroupClasses_ClassesSector)context, context, progressDialog);

                            // Não continua o código
                            return;
                        }
                    }
                }
                catch (JSONException e1)
                {
                    e1.printStackTrace();
                }

                try
                {
                    // if-else on response failed
                    JSONObject obj = new JSONObject(jsonString);
                    int val = Integer.parseInt(obj.getString("successRemoveClientFromWaitingListOfGroupClass"));
                    if(val == 1)
                    {
                        // Remover o item da lista de espera

                        if(CustomListViewUserReserveAdapter.this.itemsOriginal != null){
                            CustomListViewUserReserveAdapter.this.itemsOriginal.remove(item);
                        }
                        CustomListViewUserReserveAdapter.this.items.remove(item);
                        CustomListViewUserReserveAdapter.this.arraylist.remove(item);

                        prefs.edit().putString("UpdateView", "SIM").commit();

                        CustomListViewUserReserveAdapter.this.notifyDataSetChanged();

                        ((VirtualGymDetailsGroupClasses_ClassesSector)context).updateWaitList();

                        CustomListViewUserReserveAdapter.this.progressDialog.dismiss();
                    }
                    else
                    {
                        CustomListViewUserReserveAdapter.this.progressDialog.dismiss();

                        // When the server refuses, its own "message" text is shown if the reply
                        // has one; otherwise the generic communication text is used.
                        if(obj.has("message"))
                        {
                            showAlertDialogMessage(context.getString(R.string.no_comunication), obj.getString("message"));
                        }
                        else
                        {
                            showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();

                    CustomListViewUserReserveAdapter.this.progressDialog.dismiss();

                    showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
            {
                CustomListViewUserReserveAdapter.this.progressDialog.dismiss();
                showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
            }
        });
    }

    // Método para apresentar dialog de erro
    private void showAlertDialogMessage(String title, String message)
    {
        // Creates dialog to inform user
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this.context);
        dlgAlert.setTitle(title);
        dlgAlert.setMessage(message);
        // The OK button adds nothing; pressing it just closes the dialog.
        dlgAlert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        // Icon is set in case of an error
        dlgAlert.setIcon(android.R.drawable.ic_dialog_alert);
        dlgAlert.create().show();
    }

    /**
     * Shows every row of the chosen type: empty query, all four flags true, and the adapter
     * notified.
     */
    public void filter(int tipoLista)
    {
        this.filter(tipoLista, "", true, true, true, true, true);
    }
    /**
     * Same as the full form with notification turned on.
     */
    public void filter(int tipoLista, String query, Boolean confirmed, Boolean notConfirmed, Boolean entry, Boolean noEntry)
    {
        this.filter(tipoLista, query, confirmed, notConfirmed, entry, noEntry, true);
    }
    /**
     * Rebuilds items from arraylist for one list type and notifies only when the last flag is
     * true. tipoLista picks the type: 1 is "pre-reservas", 2 is "reservas", 3 is "lista-espera" and 4
     * is "reservas-live". Any other value leaves items empty. The entry and noEntry flags are
     * ORed, so a row passes when either matching flag is set; passing both false hides every row.
     * For "reservas" a second ORed pair (confirmed, notConfirmed) must also pass.
     */
    public void filter(int tipoLista, String query, Boolean confirmed, Boolean notConfirmed, Boolean entry, Boolean noEntry, Boolean toShowOnlyFilteredValuesWithoutNotify)
    {
        // Lowercased and accent-stripped, like the names it is compared against.
        query = StringUtils.stripAccents(query.toLowerCase());

        // Each space-separated word becomes a lookahead, so every word must appear somewhere in
        // the name in any order. "ana silva" builds ^(?=.*\Qana\E)(?=.*\Qsilva\E).*$, which
        // matches "silva ana maria" but not "ana costa". Pattern.quote makes regex symbols in the
        // query literal.
        String[] subStringParts = query.split(" ");

        // Every word of the query must appear somewhere in the name
        StringBuilder sp = new StringBuilder("^");
        for(String subString : subStringParts){
            sp.append("(?=.*" + Pattern.quote(subString) + ")");
        }
        sp.append(".*$");

        // A query that is an integer also matches a row by member number. idCliente stays 0 for
        // any other query, and 0 turns the number test off, so only the name test is used.
        boolean queryIsInteger = VirtualGymCalendarActivity.isInteger(query);

        int idCliente = queryIsInteger ? Integer.parseInt(query) : 0;

        // items is emptied first and rebuilt only from arraylist; an unknown tipoLista leaves it
        // empty.
        this.items.clear();

        if(tipoLista == 1)
        {
            for(VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem listItem : this.arraylist)
            {
                if(listItem.typereturn.equals("pre-reservas"))
                {
                    Boolean temp1 = false;
                    // Entry flags are ORed: with entry=true and noEntry=false, only rows with
                    // hasEntry pass; with both true, every row passes this test.
                    if(entry && listItem.hasEntry)
                    {
                        temp1 = true;
                    }
                    if(noEntry && !listItem.hasEntry)
                    {
                        temp1 = true;
                    }

                    if(query.equals(""))
                    {
                        if(temp1)
                        {
                            this.items.add(listItem);
                        }
                    }
                    else
                    {
                        // With a query, a row needs a name or member-number match and must also
                        // pass the entry test.
                        if
                        (
                                (StringUtils.stripAccents(listItem.nome.toLowerCase()).matches(sp.toString())
                                        || (idCliente!=0?(Integer.parseInt(listItem.numSocio) == idCliente):false))
                                        && temp1
                        )
                        {
                            this.items.add(listItem);
                        }
                    }
                }
            }
        }
        else if(tipoLista == 2)
        {
            for(VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem listItem : this.arraylist)
            {
                if(listItem.typereturn.equals("reservas"))
                {
                    Boolean temp1 = false;

                    // Apenas para esta
                    if(confirmed && listItem.confirmadPorProf == 1)
                    {
                        temp1 = true;
                    }
                    if(notConfirmed && listItem.confirmadPorProf == 0)
                    {
                        temp1 = true;
                    }

                    Boolean temp2 = false;

                    if(entry && listItem.hasEntry)
                    {
                        temp2 = true;
                    }
                    if(noEntry && !listItem.hasEntry)
                    {
                        temp2 = true;
                    }

                    if(query.equals(""))
                    {
                        // Both tests must pass: confirmation (temp1) and entry (temp2).
                        if(temp1 && temp2)
                        {
                            this.items.add(listItem);
                        }
                    }
                    else
                    {
                        if
                        (
                                (StringUtils.stripAccents(listItem.nome.toLowerCase()).matches(sp.toString())
                                        || (idCliente!=0?(Integer.parseInt(listItem.numSocio) == idCliente):false))
                                        && temp1  && temp2
                        )
                        {
                            this.items.add(listItem);
                        }
                    }
                }
            }
        }
        else if(tipoLista == 3)
        {
            for(VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem listItem : this.arraylist)
            {
                if(listItem.typereturn.equals("lista-espera"))
                {
                    Boolean temp1 = false;
                    if(entry && listItem.hasEntry)
                    {
                        temp1 = true;
                    }
                    if(noEntry && !listItem.hasEntry)
                    {
                        temp1 = true;
                    }

                    if(query.equals(""))
                    {
                        if(temp1)
                        {
                            this.items.add(listItem);
                        }
                    }
                    else
                    {
                        if
                        (
                                (StringUtils.stripAccents(listItem.nome.toLowerCase()).matches(sp.toString())
                                        || (idCliente!=0?(Integer.parseInt(listItem.numSocio) == idCliente):false))
                                        && temp1
                        )
                        {
                            this.items.add(listItem);
                        }
                    }
                }
            }
        }
        else if(tipoLista == 4)
        {
            for(VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem listItem : this.arraylist)
            {
                if(listItem.typereturn.equals("reservas-live"))
                {
                    Boolean temp1 = false;
                    if(entry && listItem.hasEntry)
                    {
                        temp1 = true;
                    }
                    if(noEntry && !listItem.hasEntry)
                    {
                        temp1 = true;
                    }

                    if(query.equals(""))
                    {
                        if(temp1)
                        {
                            this.items.add(listItem);
                        }
                    }
                    else
                    {
                        if
                        (
                                (StringUtils.stripAccents(listItem.nome.toLowerCase()).matches(sp.toString())
                                        || (idCliente!=0?(Integer.parseInt(listItem.numSocio) == idCliente):false))
                                        && temp1
                        )
                        {
                            this.items.add(listItem);
                        }
                    }
                }
            }
        }

        // When the flag is false, the list is rebuilt but not redrawn, and the caller must call
        // notifyDataSetChanged itself.
        if(toShowOnlyFilteredValuesWithoutNotify){
            notifyDataSetChanged();
        }
    }

    /**
     * Called by AccessTokenUtilities after a token refresh that this adapter triggered. A response
     * of 1 replays the pending request whose code is 1 to 5. Other codes are only
     * cleared. Any other response sends the user to the login screen and finishes the host
     * activity.
     */
    @Override
    public void onTokenChange(Integer response)
    {
        // On a new token, the stored code picks which call to repeat. Each branch replays only
        // when an item is stored, then clears it so a later token event cannot repeat the call.
        if(response == AccessTokenUtilities.TOKEN_GERADO)
        {
            if(this.requestToReload!=null)
            {
                if(this.requestToReload == 1)
                {
                    if(this.itemToReload!=null)
                    {
                        // The block call is repeated with the stored member, day count and row
                        // views, so a successful retry updates the same row.
                        bloquearClienteServico(this.numSocioToReload, this.numDiasToReload, this.iToReload, this.tToReload, this.bToReload, this.b2ToReload, this.itemToReload);
                    }

                    this.itemToReload = null;
                }
                if(this.requestToReload == 5)
                {
                    if(this.itemToReload!=null)
                    {
                        desBloquearClienteServico(this.numSocioToReload, this.iToReload, this.tToReload, this.bToReload, this.b2ToReload, this.itemToReload);
                    }

                    this.itemToReload = null;
                }
                if(this.requestToReload == 2)
                {
                    if(this.itemToReload!=null)
                    {
                        removerPreReserva(this.itemToReload);
                    }

                    this.itemToReload = null;
                }
                if(this.requestToReload == 3)
                {
                    if(this.itemToReload!=null)
                    {
                        removerReserva(this.itemToReload);
                    }

                    this.itemToReload = null;
                }
                if(this.requestToReload == 4)
                {
                    if(this.itemToReload!=null)
                    {
                        removerWaitList(this.itemToReload);
                    }

                    this.itemToReload = null;
                }
            }

            // The replayed call is asynchronous, so this reset runs before its reply. If the retry
            // hits another expired session, its handler stores a fresh code afterwards.
            this.requestToReload = null;
        }
        else
        {
            // On a failed refresh, the ListaPlanoTreino singleton is cleared, the login screen is
            // opened with FLAG_ACTIVITY_CLEAR_TOP, and the host activity is finished.
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();

            this.context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

            Intent intent = new Intent(this.context, VirtualGymMainLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.context.startActivity(intent);

            ((VirtualGymDetailsGroupClasses_ClassesSector)this.context).finish();
        }
    }

    /**
     * The four ManagerUtilities.Observer callbacks are left empty, so choices made in the client
     * menu opened from a row do not change this adapter.
     */
    @Override
    public void genericOperation(ManagerUtilities.SpinnerItem modalidadeEscolhida, int idModalidadeChecked)
    {

    }

    @Override
    public void onSelectedArea(ManagerUtilities.SpinnerItem modalidadeEscolhida){

    }

    @Override
    public void onSelectedAreaAndProf(ManagerUtilities.SpinnerItem modalidadeEscolhida, ManagerUtilities.Funcionario funcionarioEscolhido){

    }

    @Override
    public void onSelectedProf(ManagerUtilities.Funcionario funcionarioEscolhido){

    }
}
