/*
 * Adapts one keyed list of class sessions from a map into list rows, and narrows that list with a
 * format and class filter. The constructor copies the chosen list into a master copy and a
 * displayed copy. getView fills one row per displayed item: action icons, the instructor photo,
 * start and end times, reservation counts, and up to three capacity boxes that it sizes to a
 * common width and re-anchors. filter rebuilds the displayed list from the master copy, records
 * the criteria in static fields shared by every instance, and asks the list to redraw.
 */
package com.syrevan.FMFitnessMove.library;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrevan.FMFitnessMove.R;
import com.syrevan.FMFitnessMove.VirtualGymListClassesActivity;
import com.syrevan.FMFitnessMove.VirtualGymListClassesActivity.ClassesItem;
import com.syrevan.FMFitnessMove.lazyImages.ImageLoaderImageGroupClass;
import com.syrevan.FMFitnessMove.lazyImages.ImageLoaderImageProf;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

public class CustomListViewClassesAdapter extends BaseAdapter {
    int position;
    LayoutInflater inflater;
    Context context;
    private int lastPosition = -1;
    /**
     * Last format filter passed to filter: 0 means any, 1 needs in-person capacity, 2 needs online
     * capacity. Being static, it is shared by all instances.
     */
    public static Integer filterFormatId = 0;
    /**
     * Last class-id filter passed to filter, stored by reference rather than copied, so later
     * changes to the caller's list show here; empty means no class restriction.
     */
    public static ArrayList<Integer> filterClasseId = new ArrayList<Integer>();
    VirtualGymListClassesActivity virtualGymListClassesActivity;
    public ImageLoaderImageProf imageLoader;
    public ImageLoaderImageGroupClass imageLoaderGroupClasses;
    /**
     * Rows currently shown; getCount and getView read it, and filter clears and refills it from
     * allItems.
     */
    public ArrayList<ClassesItem> items = new ArrayList<ClassesItem>();
    LinkedHashMap<String, ArrayList<ClassesItem>> arraylist;
    /**
     * Unfiltered copy filled once in the constructor; filter always starts from it, so earlier
     * filters never narrow later ones.
     */
    ArrayList<ClassesItem> allItems = new ArrayList<ClassesItem>();


    /**
     * Copies the list stored under key into both items and allItems; a missing key leaves both
     * empty. Any other exception is swallowed, leaving inflater, context and imageLoader unset.
     */
    public CustomListViewClassesAdapter(Context context, LinkedHashMap<String, ArrayList<ClassesItem>> arraylist, String key,VirtualGymListClassesActivity virtualGymListClassesActivity) {
        try {
            ArrayList<ClassesItem> keyItems = arraylist.get(key);
            if (keyItems != null) {
                items.addAll(keyItems);
                allItems.addAll(keyItems);
            }
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.context = context;
            this.virtualGymListClassesActivity = virtualGymListClassesActivity;
            this.arraylist = arraylist;
            imageLoader = new ImageLoaderImageProf(context.getApplicationContext());
        } catch (Exception e) {

        }
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        // position indexes the filtered list, not allItems, so it must stay in step with getCount.
        final ClassesItem item = items .get(position);

        View view = convertView;
        // A recycled row keeps the listeners, visibilities and layout rules of whatever item it
        // showed before, which is why every listener is rebound to this item and every box below
        // is set explicitly.
        if(convertView == null){
            view = inflater.inflate(R.layout.item_list_class, null);
        }
        ImageView imageViewEdit = (ImageView) view.findViewById(R.id.imageViewEditClass);
        imageViewEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                virtualGymListClassesActivity.startEditClass(item);
            }});
        // Edit and clone icons follow a static flag on the activity, checked on every bind.
        imageViewEdit.setVisibility(VirtualGymListClassesActivity.canUpdateGroupClassesMap ? View.VISIBLE: View.GONE);
        ImageView imageViewClone = (ImageView) view.findViewById(R.id.imageViewCloneClass);
        imageViewClone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                virtualGymListClassesActivity.startCloneClass(item);
            }});
        imageViewClone.setVisibility(VirtualGymListClassesActivity.canUpdateGroupClassesMap ? View.VISIBLE: View.GONE);
        RelativeLayout relativeLayoutExercises = (RelativeLayout) view.findViewById(R.id.itemRelativeLayoutExercises);
        ImageView ImageViewNivelAula = (ImageView) view.findViewById(R.id.itemImageViewExercise);
        TextView TextViewTitle = (TextView) view.findViewById(R.id.itemTextViewTitle);
        TextView TextViewLocal = (TextView) view.findViewById(R.id.itemTextViewStudio);
        final TextView itemTextViewData = (TextView) view.findViewById(R.id.itemTextViewData);
        final TextView itemTextViewData2 = (TextView) view.findViewById(R.id.itemTextViewData2);
        TextView itemTextViewData3 = (TextView) view.findViewById(R.id.itemProfessor);
        TextView itemTextViewLotacao = (TextView) view.findViewById(R.id.itemTextViewSequence);
        ImageView itemImageViewModalidade = (ImageView) view.findViewById(R.id.itemImageViewModalidade);

        String url = "https://cdn.example/gym/images/club/users/employees/";
        // The employee number is parsed to an int and written back, so "0042" becomes "42.jpg"; a
        // non-numeric value throws out of getView. The click handler below zooms the same URL.
        final String imageUrl = url + Integer.parseInt(item.numFuncionario)+ ".jpg";
        ImageView imageViewExercicio = (ImageView) view.findViewById(R.id.fotoProf);
        imageLoader.DisplayImage( imageUrl, imageViewExercicio);
        imageViewExercicio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutUtilities.zoomPic(virtualGymListClassesActivity.getActivity(), imageUrl);
            }
        });

        // With no bitmap on the item, a bundled placeholder drawable is shown instead.
        if ( item.getImagem()== null ) {
            itemImageViewModalidade.setImageResource(R.drawable.no_group_classes_images);
        } else {
            itemImageViewModalidade.setImageBitmap(item.getImagem());
        }





        ImageView ImageViewInfo = (ImageView) view.findViewById(R.id.itemImageViewInfo);
        ImageView ImageViewFavoritos = (ImageView) view.findViewById(R.id.itemImageViewFavoritos);
        TextView TextViewPreReserva = (TextView) view.findViewById(R.id.itemPreReservas);

        TextViewTitle.setText(item.nomeAtividade);

        SimpleDateFormat inputFormat = new SimpleDateFormat("HH:mm:ss");
        SimpleDateFormat outputFormat = new SimpleDateFormat("HH:mm");
        // Start and end come from hora plus duracao minutes, e.g. "18:30:00" and "45" give "18:30"
        // and "19:15"; "23:30:00" plus 60 rolls past midnight and shows "00:30". The location text
        // is set only inside this block, when parsing succeeds.
        try {
            Date dateHour = inputFormat.parse(item.hora);
            Calendar cal = Calendar.getInstance();
            cal.setTime(dateHour);
            cal.add(Calendar.MINUTE, Integer.parseInt(item.duracao));
            Date dateHourFim = cal.getTime();

            // Only the first letter of the location is kept upper-case and the rest is
            // lower-cased, e.g. "MAIN STUDIO" becomes "Main studio".
            TextViewLocal.setText(String.format("%s%s",item.localAtividade.substring(0, 1).toUpperCase(), item.localAtividade.substring(1).toLowerCase()));
            itemTextViewData.setText(outputFormat.format(dateHour));
            itemTextViewData2.setText(outputFormat.format(dateHourFim));
        } catch ( ParseException e ){
            // Both time fields are cleared on a parse failure so a recycled row does not keep the
            // previous item's times.
            itemTextViewData.setText("");
            itemTextViewData2.setText("");
            e.printStackTrace();
        }


        TextView TextViewTipoOnline = (TextView) view.findViewById(R.id.textViewTipoOnline);
        // The online badge is shown only for a non-zero online capacity; a value that fails to
        // parse hides it instead of throwing.
        try {
            if ( Integer.parseInt( item.lotacaoTotalOnline) == 0) {
                TextViewTipoOnline.setVisibility(View.GONE);
            } else {
                TextViewTipoOnline.setVisibility(View.VISIBLE);
            }
        } catch ( Exception e) {
            TextViewTipoOnline.setVisibility(View.GONE);
        }


        TextView TextViewTipoPres = (TextView) view.findViewById(R.id.textViewTipoPres);
        try {
            if ( Integer.parseInt( item.lotacaoTotal) == 0) {
                TextViewTipoPres.setVisibility(View.GONE);
            } else {
                TextViewTipoPres.setVisibility(View.VISIBLE);
            }
        } catch ( Exception e) {
            TextViewTipoPres.setVisibility(View.GONE);
        }

        // Forced visible on each bind, because the text chosen below always applies to it.
        TextViewPreReserva.setVisibility(View.VISIBLE);

        // Only the part before the first " - " is shown, e.g. "Name - 12" shows "Name".
        itemTextViewData3.setText(item.professorResponsavel.split(" - ") [0]);
        itemTextViewLotacao.setText(item.totalReservas + "/" + item.lotacao);

        // In mode 0 the text depends on pre-reservations made versus picked up: none made, all
        // picked up, or some made with both counts. A negative made count matches no branch,
        // leaving the earlier text. In other modes only zero versus non-zero is checked.
        if ( VirtualGymListClassesActivity.modoPreReserva == 0 ) {
            if ( Integer.parseInt( item.totalPreReservasEfetuadas ) == 0 ) {
                TextViewPreReserva.setText(R.string.classes_adapter_2);
            } else if ( Integer.parseInt( item.totalPreReservasLevantadas ) == Integer.parseInt( item.totalPreReservasEfetuadas ) ) {
                TextViewPreReserva.setText(String.format(context.getString(R.string.classes_adapter_3), item.totalPreReservasEfetuadas));
            } else if ( Integer.parseInt( item.totalPreReservasEfetuadas ) > 0 ) {
                TextViewPreReserva.setText(String.format(context.getString(R.string.classes_adapter_4), item.totalPreReservasEfetuadas, item.totalPreReservasLevantadas));
            }
        } else {
            if (Integer.parseInt( item.totalPreReservasEfetuadas) == 0) {
                TextViewPreReserva.setText(R.string.classes_adapter_6);
            } else {
                TextViewPreReserva.setText(String.format(context.getString(R.string.classes_adapter_7), item.totalPreReservasEfetuadas));
            }
        }

        // A non-empty item message replaces whichever pre-reservation text was chosen above.
        if ( !item.message.equals("") ) {
            TextViewPreReserva.setText( item.message );
        }


        // The level icon is looked up by name, e.g. code "B" looks for drawable "level_b";
        // getIdentifier returns 0 when no such drawable exists.
        ImageViewNivelAula.setImageResource(context.getResources().getIdentifier("level_" + item.code.toLowerCase(), "drawable", context.getPackageName()));
        ImageViewFavoritos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                virtualGymListClassesActivity.startHistoryChartsDetails(item);
            }
        });

        // The time range is read from the text views when clicked, e.g. "18:30 - 19:15", or " - "
        // after a parse failure. The same listener serves the info icon and the whole row.
        View.OnClickListener clickInfo = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                virtualGymListClassesActivity.startInfo(item, itemTextViewData.getText().toString() + " - " + itemTextViewData2.getText().toString() );
            }
        };
        ImageViewInfo.setOnClickListener(clickInfo);
        view.setOnClickListener(clickInfo);


        LinearLayout relativeLayoutLiveReserves = (LinearLayout) view.findViewById(R.id.relativeLayoutLiveReserves);
        LinearLayout relativeLayoutPreReserves = (LinearLayout) view.findViewById(R.id.relativeLayoutPreReserves);
        LinearLayout relativeLayoutReserves = (LinearLayout) view.findViewById(R.id.relativeLayoutReserves);

        TextView itemTextViewLiveReserves = (TextView) view.findViewById(R.id.itemTextViewLiveReserves);
        TextView itemTextViewPreReserves = (TextView) view.findViewById(R.id.itemTextViewPreReserves);
        TextView itemTextViewReserves = (TextView) view.findViewById(R.id.itemTextViewReserves);

        // Unlike the badge check above, these capacity parses are not guarded, so a non-numeric
        // capacity throws here.
        if ( Integer.parseInt( item.lotacaoTotalOnline) == 0 ) {
            itemTextViewLiveReserves.setVisibility(View.GONE);
            relativeLayoutLiveReserves.setVisibility(View.GONE);
        } else {
            itemTextViewLiveReserves.setVisibility(View.VISIBLE);
            relativeLayoutLiveReserves.setVisibility(View.VISIBLE);
            SpannableStringBuilder sbLiveReserves = new SpannableStringBuilder();
            sbLiveReserves.append("  ").append(item.totalReservasOnline).append("/").append(item.lotacaoTotalOnline);
            itemTextViewLiveReserves.setText(sbLiveReserves);
        }



        if ( Integer.parseInt( item.lotacaoTotal) == 0 ) {
            itemTextViewReserves.setVisibility(View.GONE);
            relativeLayoutReserves.setVisibility(View.GONE);
        } else {
            itemTextViewReserves.setVisibility(View.VISIBLE);
            relativeLayoutReserves.setVisibility(View.VISIBLE);
            SpannableStringBuilder sbReserves = new SpannableStringBuilder();
            sbReserves.append("  ").append(item.totalReservas).append("/").append(item.lotacaoTotal);
            itemTextViewReserves.setText(sbReserves);
        }



        // Uses <= 0, so a negative pre-reservation capacity also hides the box.
        if ( Integer.parseInt( item.lotacaoTotalPreReservas) <= 0 ) {
            itemTextViewPreReserves.setVisibility(View.GONE);
            relativeLayoutPreReserves.setVisibility(View.GONE);

        } else {
            itemTextViewPreReserves.setVisibility(View.VISIBLE);
            relativeLayoutPreReserves.setVisibility(View.VISIBLE);
            SpannableStringBuilder sbReserves = new SpannableStringBuilder();
            sbReserves.append("  ").append(item.totalPreReservas).append("/").append(item.lotacaoTotalPreReservas);
            itemTextViewPreReserves.setText(sbReserves);
        }



        // Inner text widths are reset to WRAP_CONTENT before measuring; otherwise a recycled row
        // would be measured with the fixed widths set for the previous item.
        LinearLayout.LayoutParams lpLive = (LinearLayout.LayoutParams) itemTextViewLiveReserves.getLayoutParams();
        lpLive.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        itemTextViewLiveReserves.setLayoutParams(lpLive);
        LinearLayout.LayoutParams lpPre = (LinearLayout.LayoutParams) itemTextViewPreReserves.getLayoutParams();
        lpPre.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        itemTextViewPreReserves.setLayoutParams(lpPre);
        LinearLayout.LayoutParams lpReserves = (LinearLayout.LayoutParams) itemTextViewReserves.getLayoutParams();
        lpReserves.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        itemTextViewReserves.setLayoutParams(lpReserves);


        // Measure the visible reserve boxes so they can all be given the same width
        int maiorLargura = 0;
        int larguraPreReserves = 0;
        int larguraReserves = 0;
        int larguraLiveReserves = 0;

        int numVisiveis = 0;
        // measure(0,0) passes UNSPECIFIED specs, giving each box's natural width. maiorLargura
        // only holds the last visible box here; the true maximum is taken after the early return.
        if ( relativeLayoutLiveReserves.getVisibility() == View.VISIBLE ) {
            numVisiveis++;
            relativeLayoutLiveReserves.measure(0,0);
            larguraLiveReserves = relativeLayoutLiveReserves.getMeasuredWidth();
            maiorLargura = larguraLiveReserves;
        }

        if ( relativeLayoutPreReserves.getVisibility() == View.VISIBLE ) {
            numVisiveis++;
            relativeLayoutPreReserves.measure(0,0);
            larguraPreReserves = relativeLayoutPreReserves.getMeasuredWidth();
            maiorLargura = larguraPreReserves;
        }

        if ( relativeLayoutReserves.getVisibility() == View.VISIBLE ) {
            numVisiveis++;
            relativeLayoutReserves.measure(0,0);
            larguraReserves = relativeLayoutReserves.getMeasuredWidth();
            maiorLargura = larguraReserves;
        }


        // Base chain from the right: reserves left of pre-reservations, live left of reserves. The
        // rules left by the overflow and anchoring steps on a recycled row are removed first.
        // removeRule exists only from API 17, so older devices keep those old rules.
        RelativeLayout.LayoutParams paramsReserves = (RelativeLayout.LayoutParams) relativeLayoutReserves.getLayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            paramsReserves.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }

        paramsReserves.addRule(RelativeLayout.LEFT_OF, R.id.relativeLayoutPreReserves);
        relativeLayoutReserves.setLayoutParams(paramsReserves);

        RelativeLayout.LayoutParams paramsLive = (RelativeLayout.LayoutParams) relativeLayoutLiveReserves.getLayoutParams();
        paramsLive.addRule(RelativeLayout.LEFT_OF, R.id.relativeLayoutReserves);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            paramsLive.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            paramsLive.removeRule(RelativeLayout.BELOW);
        }

        relativeLayoutLiveReserves.setLayoutParams(paramsLive);

        // With nothing visible the text views stay at WRAP_CONTENT and no sizing is done.
        if (numVisiveis == 0) {
            return view;
        }

        if (larguraLiveReserves > maiorLargura) {
            maiorLargura = larguraLiveReserves;
        }

        if (larguraPreReserves > maiorLargura) {
            maiorLargura = larguraPreReserves;
        }

        if (larguraReserves > maiorLargura) {
            maiorLargura = larguraReserves;
        }

        // context must be an Activity here; any other context fails the cast.
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Available width is the screen minus 20dp. For example, 1080px at density 3 gives 1080 -
        // 30 - 30 = 1020.
        int width = metrics.widthPixels - LayoutUtilities.dp2px(context, 10) - LayoutUtilities.dp2px(context, 10);

        // Each box is at least a third of the available row width
        int minLargura = (width - LayoutUtilities.dp2px(context, 10) - LayoutUtilities.dp2px(context, 10)) / 3;

        if (minLargura > maiorLargura) {
            maiorLargura = minLargura;
        }

        // Each text view grows by the gap between its box and the common width. A box of 200 with
        // text 150 and maiorLargura 320 gets text 270, making the box 320. A hidden box measured
        // as 0 gets the full width, which has no effect while it is GONE.
        int diffLive = maiorLargura - larguraLiveReserves;
        itemTextViewLiveReserves.measure(0,0);
        lpLive.width = itemTextViewLiveReserves.getMeasuredWidth() + diffLive;
        itemTextViewLiveReserves.setLayoutParams(lpLive);



        int diffPreReserves = maiorLargura - larguraPreReserves;
        itemTextViewPreReserves.measure(0,0);
        lpPre.width = itemTextViewPreReserves.getMeasuredWidth() + diffPreReserves;
        itemTextViewPreReserves.setLayoutParams(lpPre);

        int diff = maiorLargura - larguraReserves;
        itemTextViewReserves.measure(0,0);
        lpReserves.width = itemTextViewReserves.getMeasuredWidth() + diff;
        itemTextViewReserves.setLayoutParams(lpReserves);


        // Needed width is the common width times the visible boxes, plus 20dp. With three boxes of
        // 320, 960 + 60 = 1020 fits in 1020; at 340 each, 1080 overflows.
        int tamanho = maiorLargura * numVisiveis;
        int tamanho2 = tamanho + LayoutUtilities.dp2px(context, 10) + LayoutUtilities.dp2px(context, 10);

        // Move the live box below the others when the row would overflow
        if ( tamanho2 > width ) {
            // On overflow, live gets fresh params placing it below the pre-reservation box and
            // against the right edge, dropping its LEFT_OF link to reserves.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, R.id.relativeLayoutPreReserves);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.removeRule(RelativeLayout.LEFT_OF);
            }
            relativeLayoutLiveReserves.setLayoutParams(params);
        }

        // Without the pre-reservation box, whatever was chained left of it has no visible anchor,
        // so the rightmost remaining box is pinned to the right edge. That is live when reserves
        // is also gone, otherwise reserves, with live still chained to its left.
        if ( relativeLayoutPreReserves.getVisibility()  == View.GONE) {
            if ( relativeLayoutReserves.getVisibility() == View.GONE) {
                RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) relativeLayoutLiveReserves.getLayoutParams();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    params2.removeRule(RelativeLayout.LEFT_OF);
                }

                params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                relativeLayoutLiveReserves.setLayoutParams(params2);
            } else {
                RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) relativeLayoutReserves.getLayoutParams();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    params2.removeRule(RelativeLayout.LEFT_OF);
                }

                params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                relativeLayoutReserves.setLayoutParams(params2);
            }
        }



        return view;
    }

    /**
     * Records the criteria in the static fields, then rebuilds items from allItems in their
     * original order.
     */
    public void filter(Integer filterFormatId, ArrayList<Integer> filterClasseId) {
        CustomListViewClassesAdapter.filterFormatId = filterFormatId;
        CustomListViewClassesAdapter.filterClasseId = filterClasseId;
        items.clear();

        // Format 0 with no class ids copies every item without checking capacities.
        if ((filterFormatId.equals(0)) && ( filterClasseId.size() == 0)) {
            items.addAll(allItems);
        } else {
            for (ClassesItem item : allItems) {
                boolean printado = false;

                // An item passes the class check when the id list is empty or contains its group
                // id.
                if (!(!filterClasseId.contains(item.id_AtividadesGrupo) && filterClasseId.size() != 0)) {
                    // A format outside 0, 1 and 2 never sets printado, so every item is excluded.
                    if (filterFormatId.equals(1)) {
                        if (Integer.parseInt(item.lotacaoTotal) != 0) {
                            printado = true;
                        }
                    }

                    if (filterFormatId.equals(2)) {
                        if (Integer.parseInt(item.lotacaoTotalOnline) != 0) {
                            printado = true;
                        }
                    }

                    if (filterFormatId.equals(0)) {
                        printado = true;
                    }



                    if (printado) {
                        items.add(item);
                    }
                }
            }
        }
        // Tells the list the data changed so it re-reads getCount and rebinds rows from the
        // rebuilt items.
        notifyDataSetChanged();
    }

}
