/*
 * Builds one row per task in a list, showing the task's status, client, responsible employee,
 * date, time and a set of action icons whose visibility depends on the task's global status, the
 * matching task-type filter and whether the logged-in employee is responsible. getView reads each
 * ListViewItem, fills the inflated row and wires click listeners. These open web views, the task
 * editor or the close screen, or ask for confirmation before calling cancelTask, reopenTask or
 * toggleArchive on the hosting VirtualGymListTasksActivity. One action is promoted to a
 * highlighted button and also bound to the whole row. When more than five other icons are visible,
 * the extra ones move into an overflow dialog.
 */
package com.syrevan.FMFitnessMove.library;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrevan.FMFitnessMove.GenericWebView;
import com.syrevan.FMFitnessMove.R;
import com.syrevan.FMFitnessMove.VirtualGymCalendarActivity;
import com.syrevan.FMFitnessMove.VirtualGymListTasksActivity;
import com.syrevan.FMFitnessMove.VirtualGymListTasksActivity.ListViewItem;
import com.syrevan.FMFitnessMove.VirtualGymTaskEditorActivity;
import com.syrevan.FMFitnessMove.VirtualGymWebCloseTask;
import com.syrevan.FMFitnessMove.lazyImages.ImageLoader;
import com.syrevan.FMFitnessMove.library.ManagerUtilities.Funcionario;
import com.syrevan.FMFitnessMove.library.ManagerUtilities.Observer;
import com.syrevan.FMFitnessMove.library.ManagerUtilities.SpinnerItem;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

/**
 * Acts as the Observer handed to ManagerUtilities when the client menu is opened; the observer
 * callbacks below leave the list unchanged.
 */
public class CustomListViewTasksAdapter extends BaseAdapter implements Observer {

    // Declare Variables
    Context context;
    /**
     * The rows getCount and getView read; replaced wholesale by updateList.
     */
    private List<ListViewItem> items;
    LayoutInflater inflater;
    /**
     * Created from the application context in the constructor.
     */
    public ImageLoader imageLoader;
    /**
     * Created lazily on the first row that needs an overflow menu and then shared by every later
     * row of this adapter.
     */
    Dialog customDialog;

    /**
     * Host screen used to start activities for result, show dialogs, read the logged-in employee
     * from prefs and run the cancel, reopen and archive operations.
     */
    VirtualGymListTasksActivity virtualGymListTasksActivity;

    /**
     * Holds the screenSize given to the constructor.
     */
    public int size;
    /**
     * Starts as a copy of the constructor's items; each updateList call appends to it without
     * clearing, so it collects every list ever passed in.
     */
    public ArrayList<ListViewItem> arraylist;

    public CustomListViewTasksAdapter(Activity context, List<ListViewItem> items, int screenSize, VirtualGymListTasksActivity virtualGymListTasksActivity) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(context.getApplicationContext());
        this.size = screenSize;
        this.arraylist = new ArrayList<ListViewItem>();
        // Copies the elements, so later changes to the caller's list do not reach arraylist, while
        // items still refers to the caller's list itself.
        this.arraylist.addAll(items);
        this.virtualGymListTasksActivity = virtualGymListTasksActivity;
    }

    /**
     * Swaps in a new list by reference; the ListView is not told to redraw here, so a caller must
     * call notifyDataSetChanged afterwards for the new rows to appear.
     */
    public void updateList(List<ListViewItem> items) {
        this.items = items;
        this.arraylist.addAll(items);
    }

    @Override
    public int getCount() {
        // Row count comes from items alone; arraylist plays no part.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Always null, so callers cannot fetch row data through the adapter; the row's
        // ListViewItem is read directly from items in getView.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Set by the task-type lookup further down and read by the cancel and reopen permission
        // checks.
        Filtro filtro;
        final ListViewItem item = items.get(position);

        final View itemView = inflater.inflate(R.layout.item_list_tasks_new, null);

        TextView textViewStatus = (TextView) itemView.findViewById(R.id.textViewStatus);
        ImageView imageViewStatusColor = (ImageView) itemView.findViewById(R.id.imageViewStatusColor);

        String selectedColor = "";

        // When the global status is 1, the task's own status text and colour are shown; any other
        // global status shows the global status text and colour. substring(0, 1) requires the
        // chosen text to be non-empty.
        if (item.fk_idStatusGlobalTarefas.equals(1)) {
            // Capitalises only the first letter, e.g. "OPEN" or "open" both become "Open".
            String res = String.format("%s%s", item.statusTarefa.substring(0, 1).toUpperCase(), item.statusTarefa.substring(1).toLowerCase()
                    );
            textViewStatus.setText(res);
            selectedColor = item.corStatusTarefa;
        } else{
            String res = String.format("%s%s", item.statusGlobalTarefa.substring(0, 1).toUpperCase(), item.statusGlobalTarefa.substring(1).toLowerCase());
            textViewStatus.setText(res);
            selectedColor = item.corStatusGlobalTarefa;
        }

        // Parses colours of the form "rgb(r, g, b)", for example "rgb(255, 128, 0)" gives 255, 128
        // and 0. Any malformed value is swallowed and the indicator keeps its layout colour.
        if (selectedColor != null){
            try {
                selectedColor = selectedColor.replace("rgb(", "");
                selectedColor = selectedColor.replace(")", "");
                String[] separatedRGB = selectedColor.split(",");

                int r = Integer.parseInt(separatedRGB[0].trim());
                int g = Integer.parseInt(separatedRGB[1].trim());
                int b = Integer.parseInt(separatedRGB[2].trim());

                // The indicator's background is recoloured in place, and the instanceof chain
                // covers the three drawable kinds the layout may use; any other kind is left as it
                // is.
                Drawable background = imageViewStatusColor.getBackground();
                if (background instanceof ShapeDrawable) {
                    // cast to 'ShapeDrawable'
                    ShapeDrawable shapeDrawable = (ShapeDrawable) background;
                    shapeDrawable.getPaint().setColor(Color.rgb(r, g, b));
                } else if (background instanceof GradientDrawable) {
                    // cast to 'GradientDrawable'
                    GradientDrawable gradientDrawable = (GradientDrawable) background;
                    gradientDrawable.setColor(Color.rgb(r, g, b));
                } else if (background instanceof ColorDrawable) {
                    ColorDrawable colorDrawable = (ColorDrawable) background;
                    colorDrawable.setColor(Color.rgb(r, g, b));
                }
            } catch (Exception ex){}
        }

        //Set item image
        ImageView imgRepetition = (ImageView) itemView.findViewById(R.id.imageViewRepettion);
        // The repeat icon appears only when the task has a repetition option id above zero.
        if(item.idOpcoesTarefaRepetitiva > 0){
            imgRepetition.setVisibility(View.VISIBLE);
        } else {
            imgRepetition.setVisibility(View.GONE);
        }

        TextView txtMembro = (TextView) itemView.findViewById(R.id.textViewSocio);

        TextView txtMembroStatus = (TextView) itemView.findViewById(R.id.textViewStatusSocio);
        String strMembroStatus = item.descStatusCliente;
        // Status texts of length 0 or 1 are shown as they are; longer ones get sentence case, e.g.
        // "SUSPENDED" becomes "Suspended".
        if(item.descStatusCliente.length()>1){
            strMembroStatus = item.descStatusCliente.substring(0,1).toUpperCase()+item.descStatusCliente.substring(1).toLowerCase();
        }
        txtMembroStatus.setText(strMembroStatus);

        // Unlike the status indicator above, the parts are not trimmed here, so only the compact
        // form "rgb(10,20,30)" parses; anything else leaves the layout's text colour.
        if(item.corStatusCliente != null) {
            try {
                String newColorString = item.corStatusCliente.replace("rgb(", "");
                newColorString = newColorString.replace(")", "");
                String[] separatedRGB = newColorString.split(",");

                int r = Integer.parseInt(separatedRGB[0]);
                int g = Integer.parseInt(separatedRGB[1]);
                int b = Integer.parseInt(separatedRGB[2]);

                txtMembroStatus.setTextColor(Color.rgb(r,g,b));
            } catch (Exception ex) {
            }
        }
        // Measuring with 0, 0 (unspecified size) gives the status text's natural width, which is
        // needed before the view is laid out.
        txtMembroStatus.measure(0,0);
        // Reserves right padding on the name so it does not run under the status group: icon
        // width, one margin, the measured status text width, the separator ball size and two more
        // margins, added in that order.
        txtMembro.setPadding(0,0, LayoutUtilities.getPixelsFromDimen(context,R.dimen.client_status_in_icon_in_task_width) + LayoutUtilities.getPixelsFromDimen(context,R.dimen.custom_separator_ball_margin) +
                txtMembroStatus.getMeasuredWidth() + (LayoutUtilities.getPixelsFromDimen(context,R.dimen.separator_ball_size) + LayoutUtilities.getPixelsFromDimen(context,R.dimen.custom_separator_ball_margin) * 2), 0);

        ImageView imgStatus = (ImageView) itemView.findViewById(R.id.imageViewClientStatus);

        // Maps the client status id to an icon: 2, 3, 4 and 5 each pick their own drawable, and
        // any other value, including 1, falls through to cliente_ativo.
        int selectedIcon = (item.fk_idStatusClientes.equals(2) ? R.drawable.cliente_pendente : (item.fk_idStatusClientes.equals(3) ? R.drawable.cliente_suspenso :
                (item.fk_idStatusClientes.equals(4) ? R.drawable.cliente_sleeper : (item.fk_idStatusClientes.equals(5) ? R.drawable.cliente_inativo : R.drawable.cliente_ativo))));
        imgStatus.setImageResource(selectedIcon);

        ImageView imgHistory = (ImageView) itemView.findViewById(R.id.imageViewClientHistory);
        imgHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, GenericWebView.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The server base comes from the "baseUrl" system property, with a built-in
                // default when it is unset; the log covers operations 1 to 9 for this task.
                String url = System.getProperty("baseUrl", "https://gym-portal.example/") + "logView/taskLog.php?fk_idTarefas=" + item.idTarefas + "&operations=1;2;3;4;5;6;7;8;9";
                intent.putExtra("directUrl", url);
                Log.d("RESTCLIENT", url);
                // Passes a string resource id, not text, as the custom bar name.
                intent.putExtra("customBarName", R.string.historico);
                context.startActivity(intent);
            }
        });

        TextView txtTipoTarefa = (TextView) itemView.findViewById(R.id.textViewTipoTarefa);
        txtTipoTarefa.setText(item.tipoTarefa);

        LinearLayout linearLayoutHora = (LinearLayout) itemView.findViewById(R.id.linearLayoutHora);
        TextView txtHora = (TextView) itemView.findViewById(R.id.textViewHora);
        TextView txtHoraFim = (TextView) itemView.findViewById(R.id.textViewHoraFim);

        // Both an empty string and the literal text "null" count as no time, hiding the whole time
        // block.
        if(item.hora_tarefa.equals("") || item.hora_tarefa.equals("null")){
            linearLayoutHora.setVisibility(View.GONE);
        }
        else{
            SimpleDateFormat formatterDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat formatterHour = new SimpleDateFormat("HH:mm:ss");
            SimpleDateFormat formatterHour2 = new SimpleDateFormat("HH:mm");
            linearLayoutHora.setVisibility(View.VISIBLE);
            try {
                // The start time must be in HH:mm:ss form and is shown as HH:mm; a start of
                // exactly "00:00" is taken as no time and hides the block.
                Date dateHora = formatterHour.parse(item.hora_tarefa);
                String horaToShow = formatterHour2.format(dateHora);

                txtHora.setText(horaToShow);
                if(horaToShow.equals("00:00")){
                    linearLayoutHora.setVisibility(View.GONE);
                }
            } catch (ParseException e) {
                // On a bad start time the raw value is still written into the text view, but the
                // block stays hidden.
                linearLayoutHora.setVisibility(View.GONE);
                txtHora.setText(item.hora_tarefa);
            }

            try {
                // The end time is taken from the full date-time in dataFimTarefa. If that parse
                // fails the whole block hides, even when the start time was valid; a successful
                // parse never brings back a block already hidden above.
                Date dateHora = formatterDateTime.parse(item.dataFimTarefa);
                String horaToShow = formatterHour2.format(dateHora);
                txtHoraFim.setText(horaToShow);
            } catch (ParseException e) {
                linearLayoutHora.setVisibility(View.GONE);
            }
        }

        TextView txtData = (TextView) itemView.findViewById(R.id.textViewData);
        // As with the time, an empty string or the text "null" hides the date.
        if(item.data_tarefa.equals("") || item.data_tarefa.equals("null")){
            txtData.setVisibility(View.GONE);
        }
        else{

            SimpleDateFormat formatterDate = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat formatterDate2 = new SimpleDateFormat("dd MMM yyyy");

            // Falls back to the device's default locale for month names when LayoutUtilities has
            // no locale set.
            if(LayoutUtilities.getLocale() != null) {
                formatterDate2 = new SimpleDateFormat("dd MMM yyyy", LayoutUtilities.getLocale());
            }
            txtData.setVisibility(View.VISIBLE);

            try {
                Date dateData = formatterDate.parse(item.data_tarefa);

                Date today = new Date();
                // Tomorrow and yesterday are exactly 24 hours either side of now; comparing their
                // yyyy-MM-dd strings means a task dated the current calendar day shows
                // tasks_adapter_10, the next day tasks_adapter_11 and the previous day the
                // yesterday string.
                Date tomorrow = new Date(today.getTime() + (1000 * 60 * 60 *24));
                Date yesterday = new Date(today.getTime() - (1000 * 60 * 60 *24));

                if(formatterDate.format(today).equals(formatterDate.format(dateData))){
                    txtData.setText(R.string.tasks_adapter_10);
                }else if(formatterDate.format(tomorrow).equals(formatterDate.format(dateData))){
                    txtData.setText(R.string.tasks_adapter_11);
                }else if(formatterDate.format(yesterday).equals(formatterDate.format(dateData))){
                    txtData.setText(R.string.yesterday);
                } else{
                    txtData.setText(formatterDate2.format(dateData));
                }
            } catch (ParseException e) {
                // An unparseable date is shown as the raw string.
                txtData.setText(item.data_tarefa);
            }
        }

        ImageView imgFotoSocio = (ImageView) itemView.findViewById(R.id.imageViewFotoSocio);

        // With an empty image address the layout's own image stays; load errors thrown while
        // building the request are swallowed.
        if(!item.imagem.equals("")) {
            try {
                // Fetched at 60 by 60 pixels and cropped to a circle by CircleTransform, showing
                // the placeholder while loading.
                Picasso.get().load(item.imagem)
                        .resize(60, 60)
                        .placeholder(R.drawable.icon_notification_manager_237_padded)
                        .transform(new CircleTransform())
                        .into(imgFotoSocio);
            }
            catch(Exception ex){}
        }

        imgFotoSocio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Zooms on item.imagem even when it is empty.
                LayoutUtilities.zoomPic(virtualGymListTasksActivity.getActivity(), item.imagem);
            }
        });

        TextView txtNSocio = (TextView) itemView.findViewById(R.id.textViewNSocio);
        txtNSocio.setText(item.tipoSocio+" nº: " + item.fk_numSocio);

        String text;
        try {
            String[] arrClientName = item.nome.split(" ");
            if(arrClientName.length < 2) {
                // The two substrings rebuild the same word, so a one-word name is kept unchanged.
                text = item.nome.substring(0,1) + item.nome.substring(1);
            } else{
                // Keeps only the first and last words, e.g. "Ana Maria Costa" becomes "Ana Costa".
                // An empty word makes substring throw, and the catch then falls back to the full
                // name.
                String newName = item.nome.split(" ")[0].substring(0,1) + item.nome.split(" ")[0].substring(1) + " " + item.nome.split(" ")[item.nome.split(" ").length - 1].substring(0,1) + item.nome.split(" ")[item.nome.split(" ").length - 1].substring(1);
                text = newName;
            }
        }catch (Exception ex){
            text = item.nome;
        }

        text = text.trim();
        txtMembro.setText(text);

        ImageView imgFotoFunc = (ImageView) itemView.findViewById(R.id.imageViewFotoFunc);

        try {
            // The employee photo address is built from the responsible employee's number; the
            // placeholder stays when no image loads.
            final String imageUrl = "https://cdn.gym-media.example/images/club/users/employees/" + item.numFuncionarioResponsavel + ".jpg";
            Picasso.get().load(imageUrl)
                    .resize(60, 60)
                    .placeholder(R.drawable.client_manager_padded)
                    .transform(new CircleTransform())
                    .into(imgFotoFunc);

            imgFotoFunc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LayoutUtilities.zoomPic(virtualGymListTasksActivity.getActivity(), imageUrl);
                }
            });
        }catch (Exception ex){}

        TextView txtFunc = (TextView) itemView.findViewById(R.id.textViewFunc);
        txtFunc.setText(item.responsavel);
        final LinearLayout linearLayoutConfirmation = (LinearLayout) itemView.findViewById(R.id.linearLayoutConfirmation2);

        TextView txtConfirmation = (TextView) itemView.findViewById(R.id.textViewConfirmation);

        ImageView imgConfirmation = (ImageView) itemView.findViewById(R.id.imageViewCalendarIcon);

        // The confirmation block needs all three: the permission flag set, a description and a
        // colour; any one missing hides both the icon and the block.
        if(item.podeConfirmarPresenca == 0 || item.descStatusConfirmacao.equals("") || item.corStatusConfirmacao.equals("")){
            imgConfirmation.setVisibility(View.GONE);
            linearLayoutConfirmation.setVisibility(View.GONE);
        }
        else{

            imgConfirmation.setVisibility(View.VISIBLE);
            linearLayoutConfirmation.setVisibility(View.VISIBLE);

            txtConfirmation.setText(item.descStatusConfirmacao);
        }

        filtro = null;
        // Linear scan of the static filter list for the first entry whose id equals this task's
        // type id; with no match filtro stays null, and the row then offers neither cancel nor
        // reopen.
        for(Filtro f : VirtualGymCalendarActivity.filtrosTarefasKeys){
            if(f.id != null && f.id.equals(item.idTipoTarefa)){
                filtro = f;
                break;
            }
        }

        ImageView imageViewSendNotification = (ImageView) itemView.findViewById(R.id.imageViewSendNotification);

        // Counts the contact channels available, app, email and mobile number, from 0 to 3; the
        // send icon shows when at least one exists.
        int numOfOptions = item.hasApp.equals("1") ? 1 : 0;
        numOfOptions += !item.email.equals("") ? 1 : 0;
        numOfOptions += !item.numTelemovel.equals("") ? 1 : 0;

        if(numOfOptions > 0) {
            imageViewSendNotification.setVisibility(View.VISIBLE);
        } else{
            imageViewSendNotification.setVisibility(View.GONE);
        }

        imageViewSendNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NotificationsUtilites.chooseNotificationToSend(context, item.email, item.numTelemovel, item.hasApp, item.fk_numSocio);
            }
        });

        ImageView imageViewEditarTarefa = (ImageView) itemView.findViewById(R.id.imageViewEditarTarefa);
        final View.OnClickListener onClickListenerEditarTarefa = new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, VirtualGymTaskEditorActivity.class);
                intent.putExtra("edit", true);
                // idTarefas and numFuncionarioResponsavel must hold plain integers, since
                // Integer.parseInt here throws NumberFormatException on anything else.
                intent.putExtra("idTarefa", Integer.parseInt(item.idTarefas));
                intent.putExtra("idTipoTarefa", item.idTipoTarefa);
                intent.putExtra("numSocio", item.fk_numSocio);
                intent.putExtra("nome", item.nome);
                intent.putExtra("data_tarefa", item.data_tarefa);
                intent.putExtra("hora_tarefa", item.hora_tarefa);
                intent.putExtra("dataFimTarefa", item.dataFimTarefa);
                intent.putExtra("fk_idGinasio", item.fk_idGinasio);
                intent.putExtra("numFuncionarioResponsavel", Integer.parseInt(item.numFuncionarioResponsavel));
                intent.putExtra("type", "T");
                // Inside the anonymous listener this.getClass() names the listener class, not the
                // adapter, and that name is sent as classFrom.
                intent.putExtra("classFrom", this.getClass().toString());
                // Started through the host activity so its result arrives there under
                // REQUEST_TASK_EDITOR.
                virtualGymListTasksActivity.startActivityForResult(intent, ConstantsNew.REQUEST_TASK_EDITOR);
            }
        };
        imageViewEditarTarefa.setOnClickListener(onClickListenerEditarTarefa);

        ImageView imgClientOptions = (ImageView) itemView.findViewById(R.id.imageViewClientOptions);
        imgClientOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new ManagerUtilities is built on each tap, with this adapter as its observer.
                ManagerUtilities managerUtilities = new ManagerUtilities(context, inflater, CustomListViewTasksAdapter.this);
                String clientName = item.nome;
                try {
                    String[] arrClientName = item.nome.split(" ");
                    // Same first-and-last-word shortening as the row label; if it throws, the full
                    // name is kept.
                    if (arrClientName.length > 1) {
                        String firstName = item.nome.split(" ")[0].substring(0, 1) + item.nome.split(" ")[0].substring(1);
                        String lastName = item.nome.split(" ")[item.nome.split(" ").length - 1].substring(0, 1) + item.nome.split(" ")[item.nome.split(" ").length - 1].substring(1);
                        clientName = firstName + " " + lastName;
                    }
                } catch (Exception ex){}
                String strMembroStatus = item.descStatusCliente;
                if(item.descStatusCliente.length()>1){
                    strMembroStatus = item.descStatusCliente.substring(0,1).toUpperCase()+item.descStatusCliente.substring(1).toLowerCase();
                }
                managerUtilities.showClientMenu(item.fk_numSocio , clientName , item.tipoSocio, item.fk_idStatusClientes , strMembroStatus , item.corStatusCliente);
            }
        });

        ImageView imageViewFinalizarTarefa = (ImageView) itemView.findViewById(R.id.imageViewFinalizarTarefa);
        final View.OnClickListener onClickListenerFinalizarTarefa = new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent closeTask = new Intent(context, VirtualGymWebCloseTask.class);
                closeTask.putExtra("idTarefa", item.idTarefas);
                // The result returns to the host activity under WEB_CLOSE_TASK.
                virtualGymListTasksActivity.startActivityForResult(closeTask, ConstantsNew.WEB_CLOSE_TASK);
            }
        };
        imageViewFinalizarTarefa.setOnClickListener(onClickListenerFinalizarTarefa);
        // Only the responsible employee can close an open task
        imageViewFinalizarTarefa.setVisibility((item.fk_idStatusGlobalTarefas == 1 &&
                virtualGymListTasksActivity.prefs.getString("numFuncionario", "").equals(String.valueOf(item.numFuncionarioResponsavel))) ? View.VISIBLE : View.GONE);


        ImageView imageViewCancelarTarefa = (ImageView) itemView.findViewById(R.id.imageViewCancelarTarefa);
        imageViewCancelarTarefa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(virtualGymListTasksActivity.getActivity());
                // Not cancelable, so the dialog only closes through Yes or No.
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setTitle(R.string.tasks_adapter_5);
                alertDialogBuilder.setMessage(R.string.tasks_adapter_6);
                alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            // Exceptions from the cancel request are printed and not shown to the
                            // user.
                            virtualGymListTasksActivity.cancelTask(item.idTarefas);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                });
                alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                AlertDialog dialogAux = alertDialogBuilder.create();
                dialogAux.show();
            }
        });

        // Filter cancelTask values: 0 never allows cancelling, 1 allows it only to the responsible
        // employee, 2 allows it to anyone; other values count as not allowed. The icon also needs
        // global status 1.
        boolean canCancel = filtro != null && filtro.cancelTask != 0 && ((filtro.cancelTask == 1 &&
                virtualGymListTasksActivity.prefs.getString("numFuncionario", "").equals(String.valueOf(item.numFuncionarioResponsavel))) || filtro.cancelTask == 2);
        imageViewCancelarTarefa.setVisibility((item.fk_idStatusGlobalTarefas == 1 && canCancel) ? View.VISIBLE : View.GONE);

        final ImageView imageViewReabriTarefa = (ImageView) itemView.findViewById(R.id.imageViewReabriTarefa);
        final View.OnClickListener onClickListenerReabriTarefa = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(virtualGymListTasksActivity.getActivity());

                alertDialogBuilder.setTitle(R.string.CustomListViewTasksAdapter_1);
                alertDialogBuilder.setMessage(R.string.CustomListViewTasksAdapter_2);
                // This dialog can be dismissed with back or an outside tap, and its No button does
                // nothing beyond the default dismiss.
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.setPositiveButton(virtualGymListTasksActivity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            // The reopen call gets the type, task, client, employee, date and time
                            // so the host can rebuild the task.
                            virtualGymListTasksActivity.reopenTask(item.idTipoTarefa, item.idTarefas, item.fk_numSocio, item.numFuncionarioResponsavel, item.data_tarefa, item.hora_tarefa);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                alertDialogBuilder.setNegativeButton(virtualGymListTasksActivity.getString(R.string.no), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                AlertDialog dialogAux = alertDialogBuilder.create();
                dialogAux.show();
            }
        };
        imageViewReabriTarefa.setOnClickListener(onClickListenerReabriTarefa);

        // reopenTask follows the same 0, 1, 2 rule as cancelTask, and the icon shows only for
        // global status 3 or 4.
        boolean canReOpen = filtro != null && filtro.reopenTask != 0 && ((filtro.reopenTask == 1 &&
                 virtualGymListTasksActivity.prefs.getString("numFuncionario", "").equals(String.valueOf(item.numFuncionarioResponsavel))) || filtro.reopenTask == 2);
        imageViewReabriTarefa.setVisibility((item.fk_idStatusGlobalTarefas == 3 || item.fk_idStatusGlobalTarefas == 4) && canReOpen ? View.VISIBLE : View.GONE);

        final ImageView imageViewArquiveTarefa = (ImageView) itemView.findViewById(R.id.imageViewArquiveTarefa);
        imageViewArquiveTarefa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int title;
                int message;

                // archived == 1 means the task is already archived, so the dialog offers to
                // unarchive; any other value offers to archive.
                if(item.archived == 1){
                    title =  R.string.de_archive_task;
                    message = R.string.de_archive_task_confirm;
                } else {
                    title = R.string.archive_task;
                    message = R.string.archive_task_confirm;
                }

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(virtualGymListTasksActivity.getActivity());
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setTitle(title);
                alertDialogBuilder.setMessage(message);
                alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            // The whole item is passed so the host can flip its archived flag.
                            virtualGymListTasksActivity.toggleArchive(item);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                AlertDialog dialogAux = alertDialogBuilder.create();
                dialogAux.show();
            }
        });

        // The icon reflects the current archive state.
        imageViewArquiveTarefa.setImageResource(item.archived == 1 ? R.drawable.arquivar_new_not : R.drawable.arquivar_new_grey);

        // Archiving is offered only for global status 1.
        imageViewArquiveTarefa.setVisibility(item.fk_idStatusGlobalTarefas == 1 ? View.VISIBLE : View.GONE);

        final ImageView imageViewVerRespostas = (ImageView) itemView.findViewById(R.id.imageViewVerRespostas);
        final View.OnClickListener onClickListenerVerRespostas = new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(virtualGymListTasksActivity.getActivity(), GenericWebView.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("idTarefas", item.idTarefas);
                intent.putExtra("customBarName", R.string.check_responses);
                virtualGymListTasksActivity.startActivity(intent);
            }
        };
        imageViewVerRespostas.setOnClickListener(onClickListenerVerRespostas);

        // Responses can be viewed only for global status 2.
        imageViewVerRespostas.setVisibility(item.fk_idStatusGlobalTarefas == 2 ? View.VISIBLE : View.GONE);

        LinearLayout linearLayoutActions = (LinearLayout) itemView.findViewById(R.id.linearLayoutActions);
        RelativeLayout relativeLayoutMain = (RelativeLayout) itemView.findViewById(R.id.relativeLayoutMain);
        // Stays 0 when the global status is not 1 to 4, so no icon is promoted and nothing is
        // excluded from the overflow count.
        int selectedActionId = 0;
        // Picks the main action by global status: status 1 uses close when the user may close,
        // otherwise edit; status 2 uses view responses; status 3 or 4 uses reopen. The chosen icon
        // is moved to the end of the action strip, restyled as a white circle without margins, and
        // its listener is also bound to the whole row.
        if (item.fk_idStatusGlobalTarefas == 1){
            if(imageViewFinalizarTarefa.getVisibility() == View.VISIBLE){
                // Removing and then adding a view places it last in the LinearLayout.
                linearLayoutActions.removeView(imageViewFinalizarTarefa);
                linearLayoutActions.addView(imageViewFinalizarTarefa);
                selectedActionId = imageViewFinalizarTarefa.getId();
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)imageViewFinalizarTarefa.getLayoutParams();
                layoutParams.setMargins(0,0,0,0);
                imageViewFinalizarTarefa.setLayoutParams(layoutParams);
                imageViewFinalizarTarefa.setImageResource(R.drawable.guardar_18);
                imageViewFinalizarTarefa.setBackgroundResource(R.drawable.circle_white);
                relativeLayoutMain.setOnClickListener(onClickListenerFinalizarTarefa);
            }
            else{
                linearLayoutActions.removeView(imageViewEditarTarefa);
                linearLayoutActions.addView(imageViewEditarTarefa);
                selectedActionId = imageViewEditarTarefa.getId();
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)imageViewEditarTarefa.getLayoutParams();
                layoutParams.setMargins(0,0,0,0);
                imageViewEditarTarefa.setLayoutParams(layoutParams);
                imageViewEditarTarefa.setImageResource(R.drawable.edit_file_2_black);
                imageViewEditarTarefa.setBackgroundResource(R.drawable.circle_white);
                relativeLayoutMain.setOnClickListener(onClickListenerEditarTarefa);
            }
        } else if(item.fk_idStatusGlobalTarefas == 2){
            linearLayoutActions.removeView(imageViewVerRespostas);
            linearLayoutActions.addView(imageViewVerRespostas);
            selectedActionId = imageViewVerRespostas.getId();
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)imageViewVerRespostas.getLayoutParams();
            layoutParams.setMargins(0,0,0,0);
            imageViewVerRespostas.setLayoutParams(layoutParams);
            imageViewVerRespostas.setImageResource(R.drawable.eye_18);
            imageViewVerRespostas.setBackgroundResource(R.drawable.circle_white);
            relativeLayoutMain.setOnClickListener(onClickListenerVerRespostas);
        } else if(item.fk_idStatusGlobalTarefas == 3 || item.fk_idStatusGlobalTarefas == 4) {

            linearLayoutActions.removeView(imageViewReabriTarefa);
            linearLayoutActions.addView(imageViewReabriTarefa);
            selectedActionId = imageViewReabriTarefa.getId();
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)imageViewReabriTarefa.getLayoutParams();
            layoutParams.setMargins(0,0,0,0);
            imageViewReabriTarefa.setLayoutParams(layoutParams);
            imageViewReabriTarefa.setImageResource(R.drawable.reverse_18);
            imageViewReabriTarefa.setBackgroundResource(R.drawable.circle_white);
            relativeLayoutMain.setOnClickListener(onClickListenerReabriTarefa);
        }

        // The promoted icon's id, kept out of the overflow count below.
        final int actionIdToIgnore = selectedActionId;
        // Makes the action strip clickable, so taps on its gaps stop there instead of reaching the
        // row listener set above.
        linearLayoutActions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        ImageView imageViewMultipleOptions = (ImageView) itemView.findViewById(R.id.imageViewMultipleOptions);
        imageViewMultipleOptions.setVisibility(View.GONE);
        ArrayList<ImageView> imageViewsVisible = new ArrayList<ImageView>();
        int childCount = linearLayoutActions.getChildCount();
        // Collects the visible ImageView children except the promoted one, in layout order.
        for (int i = 0; i < childCount; i++) {
            View child = linearLayoutActions.getChildAt(i);
            if (child instanceof ImageView && child.getId() != actionIdToIgnore) {
                if(child.getVisibility() == View.VISIBLE){
                    imageViewsVisible.add((ImageView) child);
                }
            }
        }

        // Overflow starts at six visible icons: the first four stay inline, and those from index 4
        // on are hidden and listed in a dialog. For example, with seven visible, indices 4, 5 and
        // 6 move to the menu and four stay beside the promoted icon.
        if (imageViewsVisible.size() > 5) {
            imageViewMultipleOptions.setVisibility(View.VISIBLE);

            if (customDialog == null) {
                customDialog = LayoutUtilities.getCustomDialog(context);
            }

            // Four parallel lists kept index-aligned for showMessageDialog; each entry is added to
            // all four together.
            final ArrayList<String> buttonsString = new ArrayList<String>();
            final ArrayList<Integer> buttonsBackGround = new ArrayList<Integer>();
            final ArrayList<String> buttonsTextColor = new ArrayList<String>();
            final ArrayList<View.OnClickListener> buttonsListner = new ArrayList<View.OnClickListener>();

            for (int i = 4; i < imageViewsVisible.size(); i++) {

                final ImageView imageView = imageViewsVisible.get(i);
                imageView.setVisibility(View.GONE);
                final int imageViewId = imageView.getId();
                String buttonText = null;

                // Ids matched here get a label; a hidden icon with no match is hidden but gets no
                // menu entry.
                if (imageViewId == R.id.imageViewSendNotification) {
                    buttonText = context.getString(R.string.settings_options_1_title);
                } else if (imageViewId == R.id.imageViewVerRespostas) {
                    buttonText = context.getString(R.string.check_responses);
                } else if (imageViewId == R.id.imageViewArquiveTarefa){
                    buttonText = item.archived == 1 ? context.getString(R.string.de_arquivar_tarefa) : context.getString(R.string.arquivar_tarefa);
                } else if (imageViewId == R.id.imageViewReabriTarefa){
                    buttonText = context.getString(R.string.CustomListViewTasksAdapter_1);
                } else if (imageViewId == R.id.imageViewCancelarTarefa) {
                    buttonText = context.getString(R.string.tasks_adapter_5);
                } else if (imageViewId == R.id.imageViewEditarTarefa) {
                    buttonText = context.getString(R.string.VirtualGymCalendarActivity_13);
                } else if (imageViewId == R.id.imageViewFinalizarTarefa){
                    buttonText = context.getString(R.string.VirtualGymCloseTask_2);
                } else if (imageViewId == R.id.imageViewClientOptions) {
                    buttonText = context.getString(R.string.details_label);
                } else if (imageViewId == R.id.imageViewClientHistory) {
                    buttonText = context.getString(R.string.historico);
                }

                if (buttonText != null) {
                    buttonsString.add(buttonText);
                    buttonsBackGround.add(R.drawable.dialog_button_white_background);
                    buttonsTextColor.add("#121212");
                    buttonsListner.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Runs the hidden icon's own listener, so each menu entry behaves
                            // exactly like tapping that icon.
                            imageView.performClick();
                            // Only the archive entry dismisses the adapter's shared customDialog.
                            if (imageViewId == R.id.imageViewArquiveTarefa) {
                                customDialog.dismiss();
                            }
                        }
                    });
                }
            }

            imageViewMultipleOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Builds the options dialog from the parallel lists on each tap, with a
                        // grey title colour and white buttons with dark text; any failure while
                        // showing it is swallowed.
                        LayoutUtilities.showMessageDialog(LayoutInflater.from(context), context.getString(R.string.outras_operacoes), "", "#b4b4b4", buttonsString, buttonsBackGround, buttonsTextColor, buttonsListner, null, true);
                    } catch (Exception e) {
                    }
                }
            });
        }
        return itemView;
    }

    @Override
    public void genericOperation(SpinnerItem spinnerItem, int numOfOperation) {

    }

    @Override
    public void onSelectedArea(SpinnerItem spinnerItem) {
    }

    @Override
    public void onSelectedProf(Funcionario fucionario) {
    }

    @Override
    public void onSelectedAreaAndProf(SpinnerItem spinnerItem, Funcionario fucionario) {
    }

    /**
     * Returns true when Integer.valueOf parses the text, e.g. "42" gives true while "4a", "" or
     * null give false through the caught NumberFormatException. The null check never fails,
     * because valueOf returns an object or throws.
     */
    public static Boolean isValidInteger(String integer) {
        try {
            Integer intNum = Integer.valueOf(integer);
            return intNum != null;
        } catch (NumberFormatException e) {
        }
        return false;
    }
}
