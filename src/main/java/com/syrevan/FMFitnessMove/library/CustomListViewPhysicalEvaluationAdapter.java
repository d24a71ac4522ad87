/*
 * Shows a member's physical evaluations or questionnaires as list rows and routes each row's edit
 * and delete actions. getView fills a row from one Inquiry, formats its registration date, and
 * wires one shared click handler to both the whole row and the edit button. That handler opens
 * either the native evaluation editor or a web view, depending on whether fk_idTipoQuestionario
 * was given at construction. Entries registered more than a month ago go through a confirmation
 * dialog that opens a copy instead of the stored entry. Deletion is handed to the caller through
 * EvaluationInterface, and the shared blockOpenening flag debounces repeated taps.
 */
package com.syrevan.FMFitnessMove.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrevan.FMFitnessMove.GenericWebView;
import com.syrevan.FMFitnessMove.R;
import com.syrevan.FMFitnessMove.VirtualGymEditPhyEvalActivity;
import com.syrevan.LayoutRes.Circle;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CustomListViewPhysicalEvaluationAdapter extends BaseAdapter
{
    Handler handler         = new Handler();
    /**
     * Debounce flag shared by every row's edit handler. It is set on the first accepted tap and
     * cleared one second later by handler, or at once when the date fails to parse, so two taps
     * within that second open only one screen.
     */
    public Boolean blockOpenening   = false;

    Context                         context;
    LayoutInflater                  inflater;
    EvaluationInterface             evaluationInterface;
    Integer                         numSocio;
    private List<Inquiry>           items;
    /**
     * Stays null with the four-argument constructor, which sends edits to
     * VirtualGymEditPhyEvalActivity. Any non-null value sends them to GenericWebView as a
     * questionnaire type instead.
     */
    Integer                         fk_idTipoQuestionario;


    /**
     * Callback for the delete button. The adapter passes the confirmation title, message and entry
     * id but does not remove the item from items itself, so the caller must update the list and
     * refresh.
     */
    public interface EvaluationInterface {
        void delete(String title, String message, Integer pkPhysicalEvaluation);
    }


    public CustomListViewPhysicalEvaluationAdapter(Context context, List<Inquiry> items, Integer numSocio, EvaluationInterface evaluationInterface)
    {
        this.context        = context;
        this.items          = items;
        inflater            = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.numSocio       = numSocio;
        this.evaluationInterface = evaluationInterface;
    }


    /**
     * Same as the other constructor, plus the questionnaire type that switches edits to the web
     * view.
     */
    public CustomListViewPhysicalEvaluationAdapter(Context context, List<Inquiry> items, Integer numSocio, EvaluationInterface evaluationInterface, Integer fk_idTipoQuestionario)
    {
        this.context            = context;
        this.items              = items;
        inflater                = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.numSocio           = numSocio;
        this.evaluationInterface = evaluationInterface;
        this.fk_idTipoQuestionario = fk_idTipoQuestionario;
    }



    @Override
    public int getCount()
    {
        return items.size();
    }


    @Override
    public Inquiry getItem(int position)
    {
        return items.get(position);
    }


    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0, so rows are told apart by position through getItem.
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final Inquiry item = items.get(position);
        View view = inflater.inflate(R.layout.history_layout_row, null);

        // Rows are numbered downward from the list size: with 5 items, position 0 shows 5 and
        // position 4 shows 1.
        Integer num = getCount() - position;

        TextView textViewNAvaliacao = (TextView) view.findViewById(R.id.textViewNAvaliacao);
        TextView textViewNomeAvaliacao = (TextView) view.findViewById(R.id.textViewNomeAvaliacao);

        textViewNAvaliacao.setText(""+num);
        // Capitalises only the first letter, so "STRENGTH" or "strength" becomes "Strength". type2
        // must be non-empty, since substring(0,1) throws on an empty string.
        textViewNomeAvaliacao.setText(item.type2.substring(0,1).toUpperCase() + item.type2.substring(1).toLowerCase());

        TextView textViewObj = (TextView) view.findViewById(R.id.textViewObj);
        textViewObj.setVisibility(View.GONE);

        ImageView imageViewObj = (ImageView) view.findViewById(R.id.imageViewObj);
        imageViewObj.setVisibility(View.GONE);

        ImageView photo = (ImageView) view.findViewById(R.id.imageViewProf);

        TextView textViewProf = (TextView) view.findViewById(R.id.textViewProf);

        textViewProf.setText(String.format(context.getString(R.string.elaborado_por),item.nickname));

        // The photo URL is the fixed employee image folder plus fk_numFuncionario and ".jpg". It
        // is final so the click listener below can capture it.
        final String imageUrl = "https://cdn.studio-platform.example/images/club/users/employees/"+item.fk_numFuncionario+".jpg";
        try
        {
            // Picasso loads asynchronously and scales the image to 60x60. It shows the userphoto
            // drawable until the download ends and crops the result to a circle through
            // CircleTransform.
            Picasso.get()
                    .load(imageUrl) // This is the source of image
                    .resize(60,60)
                    .placeholder(R.drawable.userphoto) // This is default image and show it while the image is actually downloading from network
                    .transform(new CircleTransform()) // This will rounded image corner of the downloaded image
                    .into(photo); // This is an ImageView in which the image will be shown

            photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tap casts context to Activity, so the adapter must be built with an
                    // Activity context. This runs after getView returns, outside the surrounding
                    // try.
                    LayoutUtilities.zoomPic((Activity) context,imageUrl);
                }
            });
        }
        catch (Exception e)
        {

        }

        TextView textViewDates          = (TextView) view.findViewById(R.id.textViewDates);
        ImageView imageViewOpenSeparator= (ImageView) view.findViewById(R.id.imageViewOpenSeparator);

        imageViewOpenSeparator.setVisibility(View.INVISIBLE);


        try {

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            SimpleDateFormat simpleDateFormatDays = new SimpleDateFormat("EEEE");
            SimpleDateFormat simpleDateFormatMonths = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy");

            // Without a locale from LayoutUtilities, both formatters use the device default
            // locale.
            if(LayoutUtilities.getLocale() != null)
            {
                simpleDateFormatDays = new SimpleDateFormat("EEEE", LayoutUtilities.getLocale());
                simpleDateFormatMonths = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy", LayoutUtilities.getLocale());
            }

            // dataRegisto must match "yyyy-MM-dd HH:mm:ss"; anything else jumps to the catch and
            // is shown raw.
            Date dateRegisto = dateFormat.parse(item.dataRegisto);

            // Keeps the first three letters of the weekday, with the first in upper case, then
            // adds the lower-cased long date. In English, "Monday" gives "Mon., " followed by the
            // day, "de", the month name, "de" and the year. A weekday name shorter than three
            // characters would throw.
            textViewDates.setText(
                    simpleDateFormatDays.format(dateRegisto).substring(0, 1).toUpperCase() +
                    simpleDateFormatDays.format(dateRegisto).substring(1, 3).toLowerCase() + "., " +
                    simpleDateFormatMonths.format(dateRegisto).toLowerCase());

        }
        catch (ParseException e1)
        {
            textViewDates.setText(item.dataRegisto);
        }

        ImageButton buttonArchive   = (ImageButton) view.findViewById(R.id.buttonArchive);
        ImageButton buttonDelete    = (ImageButton) view.findViewById(R.id.buttonDelete);
        ImageButton buttonEdit      = (ImageButton) view.findViewById(R.id.buttonEdit);
        ImageButton buttonOpen      = (ImageButton) view.findViewById(R.id.openPlan);

        buttonArchive.setVisibility(View.GONE);
        buttonDelete.setVisibility(View.VISIBLE);
        buttonEdit.setVisibility(View.VISIBLE);
        buttonOpen.setVisibility(View.GONE);

        // Moves the edit button to the parent's right edge; removeRule needs API 17 or later.
        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) buttonEdit.getLayoutParams();
        lp2.removeRule(RelativeLayout.END_OF);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonEdit.setLayoutParams(lp2);

        buttonEdit.setBackgroundResource(R.drawable.circle_white);
        buttonEdit.setImageResource(R.drawable.editar_18);
        // Vertical padding of 8dp, converted to pixels for this screen, keeps the icon inside the
        // white circle.
        buttonEdit.setPadding(0,LayoutUtilities.dp2px(context,8),0,LayoutUtilities.dp2px(context,8));

        View.OnClickListener onClickListenerEditar = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                if (blockOpenening)
                    return;
                else
                    blockOpenening = true;

                // Will let the user edit a avaliation only till an 1 month
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The limit is now minus one month. Date is lenient, so in January the month index
                // becomes -1 and rolls back to December of the previous year.
                Date limitDate = new Date();
                limitDate.setMonth(limitDate.getMonth() - 1);

                Date avalicaoDate = null;
                try {
                    avalicaoDate = dateFormat.parse(item.dataRegisto);
                } catch (ParseException e) {
                    e.printStackTrace();
                    blockOpenening = false;
                    return;
                }

                // Parsing succeeded if execution reaches this point, so avalicaoDate is set.
                if (avalicaoDate.before(limitDate))
                {
                    // Older entries are not edited in place; the dialog offers to start a new one
                    // from the old data instead.
                    showAlertDialogMessageError(context.getString(R.string.physical_evaluation_1),context.getString(R.string.physical_evaluation_2), parent, item);
                }
                else if(null==fk_idTipoQuestionario)
                {
                    // Native editor path: passes the member, the entry id, the stored answers and
                    // the original date so the editor opens on this entry.
                    final Intent intent = new Intent(context, VirtualGymEditPhyEvalActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("numSocio",numSocio);
                    intent.putExtra("idAvaliacaoFisica",item.idAvaliacaoFisica);
                    intent.putExtra("sex",item.sex);
                    intent.putExtra("obj",item.obj);
                    intent.putExtra("ati",item.ati);
                    intent.putExtra("notes",item.notes);
                    intent.putExtra("nextDate",item.getNextDate());
                    intent.putExtra("dataAvaliacao",item.dataRegisto);
                    intent.putExtra("tipoAvaliacaoFisica",item.fk_idTiposAvaliacaoFisica);
                    context.startActivity(intent);
                }
                else
                {
                    // Questionnaire path: every extra is sent as a String built by concatenation,
                    // so a null id arrives as "null".
                    Intent intent = new Intent(context, GenericWebView.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("numSocio",""+numSocio);
                    intent.putExtra("fk_idTipoQuestionario",""+fk_idTipoQuestionario);
                    intent.putExtra("idQuestionarios",""+item.idAvaliacaoFisica);
                    context.startActivity(intent);
                }

                // Runs after every accepted tap, including when the dialog was shown, so the row
                // can be tapped again one second later.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        blockOpenening = false;
                    }
                },1000L);
            }
        };


        //Click listener logo
        view.setOnClickListener(onClickListenerEditar);
        // The row and its edit button share one listener, and so one debounce flag and one age
        // check.
        buttonEdit.setOnClickListener(onClickListenerEditar);

        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only forwards to the caller; nothing is deleted here.
                evaluationInterface.delete(context.getString(R.string.physical_evaluation_3),context.getString(R.string.physical_evaluation_4),item.idAvaliacaoFisica);
            }
        });


        ImageView imageViewOpenSeparator1 = (ImageView) view.findViewById(R.id.imageViewOpenSeparator1);
        // These views of the shared row layout are not used by this list and stay hidden.
        imageViewOpenSeparator1.setVisibility(View.GONE);

        TextView textViewDatesFinal = (TextView) view.findViewById(R.id.textViewDatesFinal);
        textViewDatesFinal.setVisibility(View.GONE);

        TextView textViewState = (TextView) view.findViewById(R.id.textViewState);
        textViewState.setVisibility(View.GONE);

        Circle circleColor = (Circle) view.findViewById(R.id.circleColor);
        circleColor.setVisibility(View.GONE);

        return view;
    }


    private void showAlertDialogMessageError(String title, String message, View view, Inquiry item)
    {
        // The builder uses the list view's root context, so the dialog attaches to the window that
        // shows the list.
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getRootView().getContext());

        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                if(null==fk_idTipoQuestionario)
                {
                    final Intent intent = new Intent(context, VirtualGymEditPhyEvalActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("numSocio", numSocio);
                    intent.putExtra("idAvaliacaoFisica", item.idAvaliacaoFisica);
                    intent.putExtra("sex", item.sex);
                    intent.putExtra("obj", item.obj);
                    intent.putExtra("ati", item.ati);
                    intent.putExtra("notes", item.notes);
                    intent.putExtra("nextDate", item.getNextDate());
                    intent.putExtra("tipoAvaliacaoFisica", item.fk_idTiposAvaliacaoFisica);
                    // Unlike the direct edit, dataAvaliacao is omitted and a newFromOld marker is
                    // added.
                    intent.putExtra("newFromOld","newFromOld");

                    context.startActivity(intent);
                }
                else
                {
                    Intent intent = new Intent(context, GenericWebView.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("numSocio",""+numSocio);
                    intent.putExtra("fk_idTipoQuestionario",""+fk_idTipoQuestionario);
                    intent.putExtra("idQuestionarios",""+item.idAvaliacaoFisica);
                    // edit is put as the int 0, unlike the other extras here, which are Strings.
                    intent.putExtra("edit",0);
                    context.startActivity(intent);

                }

            }
        });
        // "No" just closes the dialog.
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
