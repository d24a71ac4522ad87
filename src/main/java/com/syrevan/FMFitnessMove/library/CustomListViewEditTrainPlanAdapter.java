/*
 * Backs the training-plan editing list: each entry is a SubPlanoTreino, and getView picks the
 * row's content by the entry's runtime class name. Group classes (AulasGrupo) get a plain summary,
 * while exercise rows also get a Picasso-loaded image, an edit button and drag-and-drop
 * reordering. A long press stores the start position on the activity and begins a drag anchored at
 * the touch point that onTouch saved in the row's ViewHolder; the drop handler then calls
 * changePosition, which renumbers the string sequence numbers and re-sorts the list. items is the
 * caller's own list object, so removals, sorting and filterDay's clear act on it directly, while
 * allItems holds the full set that filterDay rebuilds from. Edits, deletions and drags also write
 * state onto the host activity (initialPositon, pos, exitDialogFlag, groupClassesIds).
 */
package com.syrevan.FMFitnessMove.library;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.support.v7.app.AlertDialog;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.syrevan.FMFitnessMove.R;
import com.syrevan.FMFitnessMove.VirtualGymEditTrainPlanActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomListViewEditTrainPlanAdapter extends BaseAdapter implements View.OnTouchListener
{
    /**
     * Used for resources, string formats and the notes EditText; dialogs and the popup menu are
     * built on activity instead.
     */
    Context context;
    /**
     * The displayed rows, held by reference to the constructor's list, so every sort, removal and
     * clear here is seen by the caller.
     */
    private List<SubPlanoTreino> items;
    /**
     * Full set of entries that filterDay selects from; deleteRow removes from it too so a deleted
     * entry does not come back after filtering.
     */
    private List<SubPlanoTreino> allItems;
    LayoutInflater inflater;
    /**
     * Host screen, which receives edit requests and drag and delete state through its fields.
     */
    VirtualGymEditTrainPlanActivity activity;
    Integer numSocio;
    private int firstPosition = 0;
    private int lastPosition = 0;
    /**
     * Adapter position of the row a drag last entered; -1 until the first ACTION_DRAG_ENTERED.
     */
    private int prevPosition = -1;

    public CustomListViewEditTrainPlanAdapter(Context context, List<SubPlanoTreino> items, Integer numSocio, VirtualGymEditTrainPlanActivity activity)
    {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.numSocio = numSocio;
        this.activity = activity;
        firstPosition = 0;
        // With an empty list this becomes -1.
        lastPosition = items.size() - 1;
        prevPosition = -1;

        // keep a copy of all items so the list can be filtered later
        allItems = new ArrayList<SubPlanoTreino>();
        // A new list but the same element objects, so changes to an entry's sequence, notes or
        // collapsed flag show in both lists, while items.clear() leaves this one intact.
        allItems.addAll(items);
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public SubPlanoTreino getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so a row's id changes whenever it moves or a row above
        // it is deleted.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        final SubPlanoTreino item = items.get(position);

        ViewHolder vh;

        // A freshly inflated row gets the touch listener and its holder once; a recycled row
        // reuses both, so every per-item setting below must be applied again on each call.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_training_plan_row, parent, false);
            convertView.setOnTouchListener(this);
            vh = new ViewHolder(convertView);
            vh.setSubPlanoTreino(item);
            convertView.setTag(vh);



        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        final ViewHolder finalViewHolder = vh;
        // Visibility is restored from the entry's own collapsed flag because a recycled row may
        // still show the previous entry's state.
        if(item.isColapsed()) {
            finalViewHolder.linearLayoutRetracted.setVisibility(View.VISIBLE);
            finalViewHolder.linearLayoutExpandaded.setVisibility(View.GONE);
            finalViewHolder.textViewInfo.setVisibility(View.GONE);
            finalViewHolder.textViewObs.setVisibility(View.GONE);
            finalViewHolder.imageViewColapse.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_arrow_right));
        } else {
            finalViewHolder.linearLayoutRetracted.setVisibility(View.GONE);
            finalViewHolder.linearLayoutExpandaded.setVisibility(View.VISIBLE);
            finalViewHolder.textViewInfo.setVisibility(View.VISIBLE);
            finalViewHolder.textViewObs.setVisibility(View.VISIBLE);
            finalViewHolder.imageViewColapse.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_arrow_down));
        }

        // Toggles by reading the retracted layout's current visibility and writes the new state
        // back to the entry, so a later rebind or colapseAll keeps it consistent.
        finalViewHolder.imageViewColapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(finalViewHolder.linearLayoutRetracted.getVisibility() == View.VISIBLE) {
                    item.setColapsed(false);
                    finalViewHolder.linearLayoutRetracted.setVisibility(View.GONE);
                    finalViewHolder.linearLayoutExpandaded.setVisibility(View.VISIBLE);
                    finalViewHolder.textViewInfo.setVisibility(View.VISIBLE);
                    finalViewHolder.textViewObs.setVisibility(View.VISIBLE);
                    finalViewHolder.imageViewColapse.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_arrow_down));
                } else {
                    item.setColapsed(true);
                    finalViewHolder.linearLayoutRetracted.setVisibility(View.VISIBLE);
                    finalViewHolder.linearLayoutExpandaded.setVisibility(View.GONE);
                    finalViewHolder.textViewInfo.setVisibility(View.GONE);
                    finalViewHolder.textViewObs.setVisibility(View.GONE);
                    finalViewHolder.imageViewColapse.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_arrow_right));
                }
            }
        });


        // Dispatch is on the simple class name, compared case-insensitively; an exercise of any
        // other class skips every branch below, keeps an empty url and an empty summary.
        final String className = item.getClass().getSimpleName();
        final String idExercicio = item.getIdExercicio();

        String url = "";
        // Two builders: the formatted one fills textViewInfo, the other is the values text passed
        // to editExercise. For Musculacao both get the same pieces appended separately; the other
        // exercise types alias one to the other, and group classes leave this one empty.
        StringBuilder StringBuilderValores = new StringBuilder("");
        final StringBuilder StringBuilderValoresFormated = new StringBuilder("");

        if(className.equalsIgnoreCase("AulasGrupo"))
        {
            vh.textViewNome.setText(item.getNome());
            AulasGrupo aulaGrupo = (AulasGrupo) item;
            // Group class summary is time, duration, nickname and location, each through its own
            // format string.
            StringBuilderValoresFormated.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_1),aulaGrupo.getHora()));
            StringBuilderValoresFormated.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_2),aulaGrupo.getDuracao()));
            StringBuilderValoresFormated.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_3),aulaGrupo.getNickname()));
            StringBuilderValoresFormated.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_4),aulaGrupo.getLocalAtividade()));

            // Group classes have no picture and no edit button.
            vh.itemImageViewExercise.setVisibility(View.GONE);
            vh.imageViewEditExercise.setVisibility(View.GONE);
            // a recycled row may still carry an exercise row's drag handler
            vh.imageViewColapse.setOnLongClickListener(null);

        } else {
            // Exercise titles carry their sequence number, e.g. sequence "3" and name "Supino"
            // give "3 - Supino".
            vh.textViewNome.setText(item.getSequencia() + " - " + item.getNome());
            // a recycled row may have been hidden by a group class
            vh.itemImageViewExercise.setVisibility(View.VISIBLE);
            vh.imageViewEditExercise.setVisibility(View.VISIBLE);

            if (className.equalsIgnoreCase("Musculacao"))
            {
                url = "https://cdn.example/images/app/exercises/musculacao/" + idExercicio + ".png";
                Musculacao musc = (Musculacao) item;

                StringBuilderValoresFormated.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_5),musc.getCarga()));
                StringBuilderValores.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_5),musc.getCarga()));

                StringBuilderValoresFormated.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_6),musc.getSeries()));
                StringBuilderValores.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_6),musc.getSeries()));

                StringBuilderValoresFormated.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_7),musc.getRepeticoes()));
                StringBuilderValores.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_7),musc.getRepeticoes()));

                StringBuilderValoresFormated.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_8),musc.getIntervalo()));
                StringBuilderValores.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_8),musc.getIntervalo()));

            }
            else if (className.equalsIgnoreCase("TreinoFuncional"))
            {
                url = "https://cdn.example/images/app/exercises/treinoFuncional/" + idExercicio + ".png";
                TreinoFuncional func = (TreinoFuncional) item;

                StringBuilderValoresFormated.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_9),func.getCarga()));
                StringBuilderValoresFormated.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_10),func.getSeries()));
                StringBuilderValoresFormated.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_11),func.getRepeticoes()));
                StringBuilderValoresFormated.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_12),func.getIntervalo()));
                StringBuilderValoresFormated.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_13),func.getTempo()));

                // From here both names refer to the same builder object, so the edit values equal
                // the displayed text.
                StringBuilderValores = StringBuilderValoresFormated;
            }
            else if (className.equalsIgnoreCase("CardioFitness"))
            {
                url = "https://cdn.example/images/app/exercises/cardioFitness/" + idExercicio + ".png";
                CardioFitness cf = (CardioFitness) item;

                StringBuilderValoresFormated.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_14),cf.getTempo()));
                StringBuilderValoresFormated.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_15),cf.getVelocidade()));
                StringBuilderValoresFormated.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_16),cf.getInclinacaoNivel()));
                StringBuilderValoresFormated.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_17),cf.getFCT()));
                StringBuilderValores = StringBuilderValoresFormated;

            }
            else if (className.equalsIgnoreCase("Alongamentos"))
            {
                url = "https://cdn.example/images/app/exercises/alongamentos/" + idExercicio + ".png";
                Alongamentos along = (Alongamentos) item;

                StringBuilderValoresFormated.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_18),along.getTempo()));
                StringBuilderValoresFormated.append(String.format(context.getString(R.string.CustomListViewEditTrainPlanAdapter_19),along.getSeries()));

                StringBuilderValores = StringBuilderValoresFormated;
            }

            try
            {
                // Any exception thrown by the Picasso call is swallowed, leaving the image view as
                // it was; the placeholder shows until the load finishes.
                Picasso.get()
                        .load(url)
                        .placeholder(R.drawable.no_exercise)
                        .into(vh.itemImageViewExercise);
            }
            catch (Exception e)
            {
            }

            // Captured as a final local so the click listener opens the same URL that was loaded
            // into the row.
            final String finalUrl = url;
            vh.itemImageViewExercise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    zoomPic(finalUrl);
                }
            });

            // The whole row is what gets dragged, and its tag gives the holder with the last touch
            // point.
            final View rowView = convertView;

            vh.itemImageViewExercise.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // Collapses every entry first so rows are compact during the drag; the start
                    // position goes to activity.initialPositon, which the drop handler reads, and
                    // to the activity's static field.
                    colapseAll();
                    activity.initialPositon = position;
                    VirtualGymEditTrainPlanActivity.PositionOfDraggedItem = position;

                    ViewHolder holder = (ViewHolder) rowView.getTag();
                    // Adding .5 before the int cast rounds the non-negative touch coordinates to
                    // the nearest pixel, e.g. 12.6 becomes (int) 13.1 = 13 and 12.4 becomes 12.
                    final int touchedX = (int) (holder.lastTouchedX + .5f);
                    final int touchedY = (int) (holder.lastTouchedY + .5f);

                    // Anchor the drag shadow at the last touch point
                    rowView.startDrag(null, new View.DragShadowBuilder(rowView) {
                        @Override
                        public void onProvideShadowMetrics(Point shadowSize, Point touchPoint) {
                            super.onProvideShadowMetrics(shadowSize, touchPoint);
                            touchPoint.x = touchedX;
                            touchPoint.y = touchedY;
                        }

                        @Override
                        public void onDrawShadow(Canvas canvas) {
                            // Draws the row as the default builder does; only the touch point is
                            // customised.
                            super.onDrawShadow(canvas);
                        }
                    }, rowView, 0);
                    return true;
                }
            });


            // Same drag start as the image long-press, so either control can pick the row up;
            // group class rows clear this listener above.
            finalViewHolder.imageViewColapse.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    colapseAll();
                    activity.initialPositon = position;
                    VirtualGymEditTrainPlanActivity.PositionOfDraggedItem = position;

                    ViewHolder holder = (ViewHolder) rowView.getTag();
                    final int touchedX = (int) (holder.lastTouchedX + .5f);
                    final int touchedY = (int) (holder.lastTouchedY + .5f);

                    // Anchor the drag shadow at the last touch point
                    rowView.startDrag(null, new View.DragShadowBuilder(rowView) {
                        @Override
                        public void onProvideShadowMetrics(Point shadowSize, Point touchPoint) {
                            super.onProvideShadowMetrics(shadowSize, touchPoint);
                            touchPoint.x = touchedX;
                            touchPoint.y = touchedY;
                        }

                        @Override
                        public void onDrawShadow(Canvas canvas) {
                            super.onDrawShadow(canvas);
                        }
                    }, rowView, 0);
                    return true;
                }
            });

            // Each exercise row is a drop target. The listener returns true for every action,
            // including ACTION_DRAG_STARTED, which Android requires for the view to get the later
            // events of that drag.
            convertView.setOnDragListener(new View.OnDragListener()
            {
                @Override
                public boolean onDrag(View v, DragEvent event) {

                    int action = event.getAction();
                    // The list is found through the root view by id, and getPositionForView turns
                    // this row view into its adapter position.
                    ListView parent = (ListView) v.getRootView().findViewById(R.id.listExercisesListView);

                    switch (action) {
                        case DragEvent.ACTION_DRAG_STARTED:
                            // nothing to do if the drag just started
                            break;

                        case DragEvent.ACTION_DRAG_ENTERED:
                            // enter the drop area, record the position!
                            prevPosition = parent.getPositionForView(v);
                            v.setBackgroundResource(R.drawable.line_top); // line view
                            activity.pos = parent.getPositionForView(v);
                            break;

                        case DragEvent.ACTION_DROP:
                            // dragged object was dropped on this list item.
                            final int curPosition = parent.getPositionForView(v);

                            // The target row's sequence number becomes the dragged entry's new
                            // sequence; the dragged entry is looked up by the start position saved
                            // at long-press. E.g. dropping the entry at sequence 2 onto the row
                            // with sequence 5 calls changePosition(entry, 5).
                            Integer newSequence = Integer.parseInt(items.get(curPosition).getSequencia());
                            SubPlanoTreino draggedItem = items.get(activity.initialPositon);
                            changePosition(draggedItem, newSequence);

                            // Clears the insertion marker on the row that received the drop.
                            v.setBackgroundResource(android.R.color.transparent);
                            break;

                        case DragEvent.ACTION_DRAG_ENDED:
                            break;

                        case DragEvent.ACTION_DRAG_EXITED:
                            // If the dragged object exits the drop area, reset the backgrounds.
                            v.setBackgroundResource(android.R.color.transparent);
                            break;

                        default:
                            break;
                    }

                    // Indicate that we handled the event
                    return true;
                }
            });

        }
        // Filled for every row, so a recycled row never keeps the previous entry's summary.
        vh.textViewInfo.setText(StringBuilderValoresFormated.toString());
        vh.textViewObs.setText(String.format(context.getString(R.string.obs_formated), item.getObservacoes()));

                // Options on note exercise
        vh.imageViewNotas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the notes editor for the entry bound to this row at the time of binding.
                showTextDialogNotes(item);
            }
        });

                // If user clicks in the delete icon remove the exercise
        vh.imageViewDeleteExercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete uses the position captured at bind time; notifyDataSetChanged in
                // deleteRow rebinds the rows so later clicks use updated positions.
                activity.exitDialogFlag = true;
                deleteRow(item, position);
            }
        });

        // Captured so the edit handlers send the values text built for this entry.
        final StringBuilder finalValues = StringBuilderValores;

                // If user clicks in the edit icon edit the exercise
        vh.imageViewEditExercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Group classes send an empty values string in place of the exercise values.
                if (className.equalsIgnoreCase("AulasGrupo"))
                    activity.editExercise(item.getNome(), "", item.getObservacoes(), Character.toString(item.getPlano()), item.getSequencia());
                else
                    activity.editExercise(item.getNome(), finalValues.toString(), item.getObservacoes(), Character.toString(item.getPlano()), item.getSequencia());
            }
        });

        vh.imageViewOptions.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // The popup offers the same actions as the row icons; group classes lose the edit
                // entry to match their hidden edit button.
                PopupMenu popup = new PopupMenu(activity, finalViewHolder.imageViewOptions);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.options_plan_menu, popup.getMenu());
                if(className.equalsIgnoreCase("AulasGrupo")) {
                    popup.getMenu().removeItem(R.id.itemEdit);
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item2)
                    {
                        // Each menu choice runs the same code as the matching row icon.
                        if(item2.getItemId() == R.id.itemDelete) {
                            activity.exitDialogFlag = true;
                            deleteRow(item, position);
                        }
                        else if(item2.getItemId() == R.id.itemEdit) {
                            if (className.equalsIgnoreCase("AulasGrupo"))
                                activity.editExercise(item.getNome(), "", item.getObservacoes(), Character.toString(item.getPlano()), item.getSequencia());
                            else
                                activity.editExercise(item.getNome(), finalValues.toString(), item.getObservacoes(), Character.toString(item.getPlano()), item.getSequencia());
                        }
                        else if(item2.getItemId() == R.id.itemObs) {
                            showTextDialogNotes(item);
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });


        return convertView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Saves where the finger was on the row so a following long-press can anchor the drag
        // shadow there; returning false leaves the event to the view's own handling, which
        // long-click detection relies on.
        ViewHolder holder = (ViewHolder) v.getTag();
        // Save the ViewHolder's last touch point
        holder.lastTouchedX = event.getX();
        holder.lastTouchedY = event.getY();
        return false;
    }



    /**
     * Removes by index from items and by object from allItems, then closes the gap in numbering:
     * deleting sequence 3 from 1..5 turns 4 and 5 into 3 and 4. The position must be valid in
     * items and every sequence must parse as an integer. A group class also drops its id from the
     * activity's groupClassesIds.
     */
    public void deleteRow(SubPlanoTreino item, int position) {

        items.remove(position);

        Integer removedSequence = Integer.parseInt(item.getSequencia());
        for(SubPlanoTreino i : items)
            if(Integer.parseInt(i.getSequencia()) > removedSequence)
                i.setSequencia((Integer.parseInt(i.getSequencia()) - 1) + "");

        allItems.remove(item);

        if(item.getClass().getSimpleName().equalsIgnoreCase("AulasGrupo"))
            activity.groupClassesIds.remove(item.getIdExercicio());

        notifyDataSetChanged();
    }


    /**
     * Caches a row's views so recycled rows skip the lookups; lastTouchedX and lastTouchedY are
     * written by onTouch and read by the long-press handlers.
     */
    public static class ViewHolder {
        SubPlanoTreino subPlanoTreino;
        TextView textViewNome;
        TextView textViewInfo;
        TextView textViewObs;
        ImageButton imageViewDeleteExercise;
        ImageButton imageViewEditExercise;
        public ImageView itemImageViewExercise;
        ImageButton imageViewNotas;
        ImageButton imageViewColapse;
        ImageButton imageViewOptions;
        LinearLayout linearLayoutRetracted;
        LinearLayout linearLayoutExpandaded;

        public float lastTouchedX;
        public float lastTouchedY;


        public ViewHolder(View view) {
            textViewNome = (TextView) view.findViewById(R.id.textViewNome);
            textViewInfo = (TextView) view.findViewById(R.id.textViewInfo);
            textViewObs = (TextView) view.findViewById(R.id.textViewObs);
            imageViewDeleteExercise = (ImageButton) view.findViewById(R.id.imageViewDeleteExercise);
            imageViewEditExercise = (ImageButton) view.findViewById(R.id.imageViewEditExercise);
            itemImageViewExercise = (ImageView) view.findViewById(R.id.itemImageViewExercise);
            imageViewNotas = (ImageButton) view.findViewById(R.id.imageViewNotas);
            imageViewColapse = (ImageButton) view.findViewById(R.id.imageViewColapse);
            imageViewOptions = (ImageButton) view.findViewById(R.id.imageViewOptions);
            linearLayoutRetracted =  (LinearLayout) view.findViewById(R.id.linearLayoutRetracted);
            linearLayoutExpandaded =  (LinearLayout) view.findViewById(R.id.linearLayoutExpandaded);
        }

        public void setSubPlanoTreino(SubPlanoTreino subPlanoTreino)
        {
            this.subPlanoTreino = subPlanoTreino;
        }
    }


    /**
     * Marks every displayed entry collapsed and rebinds, so all rows show their retracted layout.
     */
    public void colapseAll(){
        for(SubPlanoTreino i : items)
            i.setColapsed(true);

        notifyDataSetChanged();
    }

    /**
     * Shifts the entries between the old and new sequence by one toward the gap, then puts the
     * moved entry at the new number. Moving 2 to 5 in 1..5 turns 3,4,5 into 2,3,4 and the entry
     * becomes 5; moving 5 to 2 turns 2,3,4 into 3,4,5 and the entry becomes 2. Equal sequences
     * change nothing.
     */
    public void changePosition(SubPlanoTreino movedItem, Integer newSequence)
    {
        Integer initialSequence = Integer.parseInt(movedItem.getSequencia());

        // Order other rows
        if(newSequence > initialSequence)
            for(SubPlanoTreino i : items)
            {
                Integer currentItemSequence = Integer.parseInt(i.getSequencia());
                if(currentItemSequence > initialSequence && currentItemSequence <= newSequence)
                    i.setSequencia( (currentItemSequence - 1) + "");
            }

        if(newSequence < initialSequence)
            for(SubPlanoTreino i : items)
            {
                Integer currentItemSequence = Integer.parseInt(i.getSequencia());
                if(currentItemSequence < initialSequence && currentItemSequence >= newSequence)
                    i.setSequencia( (currentItemSequence + 1) + "");
            }

        // Place item right on final place
        movedItem.setSequencia(newSequence + "");

        // The row order then follows SubPlanoTreino's own compareTo, which Collections.sort
        // requires it to provide.
        Collections.sort(items);

        notifyDataSetChanged();
    }


    /**
     * Rebuilds items from allItems, keeping entries whose weekday number equals day, or all of
     * them when day is -1. Every element is cast to AulasGrupo before the -1 check, so allItems
     * must hold only group classes or the cast throws. The caller's list is cleared in place.
     */
    public void filterDay(Integer day)
    {
        items.clear();
        // filter by day the items list
        for(SubPlanoTreino a : allItems)
            if(Integer.parseInt(((AulasGrupo) a).getdiaSemana()) == day || day == -1)
            {
                items.add(a);
            }

        notifyDataSetChanged();
    }


    public void showTextDialogNotes(final SubPlanoTreino item)
    {
        final EditText taskEditText = new EditText(context);
        taskEditText.setTextColor(Color.WHITE);
        // An empty note or the literal text "null" opens the editor blank instead of showing that
        // text.
        if(item.getObservacoes().length() == 0 || item.getObservacoes().equals("null"))
            taskEditText.setText("");
        else
            taskEditText.setText(item.getObservacoes());

        // Saving writes the text straight into the entry and rebinds the rows; cancel closes
        // without changes.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.edit_obs)
                .setView(taskEditText)
                .setPositiveButton(R.string.save_string, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // add new observation

                        item.setObservacoes(taskEditText.getText().toString());
                        notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.cancel_string, null)
                .create();

        dialog.show();
    }


    public void zoomPic(String url)
    {
        // A title-less dialog showing the full exercise picture, with a progress animation while
        // it loads and the no_exercise drawable if it fails.
        final Dialog builder = new Dialog(activity);
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setContentView(R.layout.zoom_pic_dialog);

        final ImageView image = (ImageView) builder.findViewById(R.id.imageViewZoom);
        final TextView textView = (TextView) builder.findViewById(R.id.textViewZoom);

        // The zoom layout also has a text view, which is hidden so only the picture shows.
        image.setVisibility(View.VISIBLE);
        textView.setVisibility(View.GONE);

        try
        {
            // Any exception thrown by the Picasso call is swallowed and the dialog still opens.
            Picasso.get()
                    .load(url)
                    .error(R.drawable.no_exercise)
                    .placeholder(R.drawable.progress_animation)
                    .into(image);
        }
        catch(Exception e)
        {
        }

        builder.show();

    }
}
