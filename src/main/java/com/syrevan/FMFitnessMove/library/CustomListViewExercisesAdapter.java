/*
 * Shows the exercises of a training plan as rows of item_list_exercises. From a row the user can
 * mark an exercise finished or unfinished, enter data for it, open its image and video, and expand
 * its notes. getView rebuilds every part of a recycled row from its item and keeps the row's state
 * in the tag of the check image: "0"/"1" for a plan in the host's open list, "2"/"3" for any other
 * plan, with 1 and 3 meaning finished. The click listeners read that tag to decide what to do.
 * Finalize and remove clicks change the tag at once and call changeStateOfExercise; the server's
 * answer either updates the item and tells the host, or calls notifyDataSetChanged so the rows are
 * rebuilt from the unchanged item. The context must be an Activity that implements
 * ExerciseAtivity.
 */
package com.syrevan.FMFitnessMove.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.FMFitnessMove.R;
import com.syrevan.FMFitnessMove.VirtualGymListExercisesActivity;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * InflateParams is suppressed because getView inflates rows with a null parent.
 */
@SuppressLint("InflateParams")
public class CustomListViewExercisesAdapter extends BaseAdapter {

    /**
     * Cast to Activity and to ExerciseAtivity in getView and changeStateOfExercise, so the object
     * given to the constructor must be both.
     */
    Context context;
    List<VirtualGymListExercisesActivity.ListViewItem> items;
    LayoutInflater inflater;
    Integer id_planoTreino;
    int nFinalizados,nTotal;
    /**
     * The notes header of the row whose notes were toggled last. It is paired with lastViewObs,
     * that row's notes text, so the next toggle can collapse it; changeDataSet clears both.
     */
    View lastView;
    View lastViewObs;
    Integer numSocio;
    private int lastPosition = -1;

    /**
     * Shades are percentages of 255 used for the row background: start 90, floor 50, step 20.
     * valueColor holds the last shade handed out and isUp the current direction, so new rows get
     * 90, 70, 50, 70, 90, 70, and so on.
     */
    int endValueColor = 50;
    private boolean isUp = true;
    int startValueColor = 90;
    int valueColor = 90;
    int sumValueColor = 20;
    /**
     * While true, every click listener in a row returns at once and the finalize button is drawn
     * at half opacity.
     */
    public boolean listIsUpdating = false;

    /**
     * Maps the 1-based row position to the color string chosen the first time that position was
     * drawn, so a rebuilt row keeps its shade. Shades therefore follow the order in which
     * positions are first drawn, not the list order, and the map is kept across changeDataSet.
     */
    private HashMap<Integer, String> arrayOfColor = new HashMap();

    /**
     * valueColor starts at startValueColor so the first new row, which takes no step, gets shade
     * 90.
     */
    public CustomListViewExercisesAdapter(Activity context, List<VirtualGymListExercisesActivity.ListViewItem> list, Integer id_planoTreino, Integer numSocio){
        valueColor = startValueColor;
        changeDataSet(context, list, id_planoTreino, numSocio);
    }

    /**
     * Redraws the rows so the button opacity and click blocking follow the new flag.
     */
    public void setListIsUpdating(boolean listIsUpdating) {
        this.listIsUpdating = listIsUpdating;
        this.notifyDataSetChanged();
    }

    /**
     * context must be assigned before dp2px runs below, since dp2px reads this.context for the
     * screen density. Nothing here calls notifyDataSetChanged. lastView and lastViewObs are
     * cleared so a notes toggle does not collapse a row from the earlier data.
     */
    public void changeDataSet(Activity context, List<VirtualGymListExercisesActivity.ListViewItem> list, Integer id_planoTreino, Integer numSocio){
        this.items = list;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.id_planoTreino = id_planoTreino;
        this.numSocio = numSocio;
        lastView = null;
        lastViewObs = null;
        // The bullet drawn by every label ImageSpan in getView, 4dp square; at density 2 that is 8
        // by 8 pixels.
        bulletDrawable = context.getResources().getDrawable(R.drawable.circle_black);
        bulletDrawable.setBounds(0, 0, dp2px(4), dp2px(4));
    }

    @Override
    public int getCount() {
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
     * Callbacks the host Activity provides: the plan numbers, as strings, that are open; a refresh
     * after a finished state is saved; opening data entry for an item; and showing a titled
     * message.
     */
    public interface ExerciseAtivity {
        ArrayList<String> getOpenPlans();

        void updateFinalizados();

        void registTrainingData(VirtualGymListExercisesActivity.ListViewItem item);

        void showAlertDialogMessage(String tittle, String mensagem);
    }

    /**
     * Every visibility, listener and image is set on each call, because convertView may still hold
     * the state of a different item.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final VirtualGymListExercisesActivity.ListViewItem item = items.get(position);
        // 1-based position, used as the key into arrayOfColor and to skip the shade step for the
        // first row.
        final int nPosition = position + 1;
        nFinalizados = 0;
        nTotal = 0;

        final View view;
        if(convertView == null) {
            view = inflater.inflate(R.layout.item_list_exercises, null);
        }
        else {
            view = convertView;
        }

        final RelativeLayout itemRelativeLayout = (RelativeLayout)view.findViewById(R.id.itemRelativeLayoutExercises);
        ImageView imagemViewexercise = (ImageView)view.findViewById(R.id.itemImageViewExercise);
        TextView txtTitle = (TextView)view.findViewById(R.id.itemTextViewTitle);
        TextView txtSubTitle = (TextView)view.findViewById(R.id.itemTextViewSubTitle);
        TextView txtFirstSub = (TextView)view.findViewById(R.id.itemTextViewSubFirst);
        TextView txtSecondSub = (TextView)view.findViewById(R.id.itemTextViewSubSecond);

        final ImageView imageViewEditRegistOfExercise = (ImageView)view.findViewById(R.id.imageViewEditRegistOfExercise);
        final RelativeLayout itemRelativeLayoutExercisesClosed = (RelativeLayout)view.findViewById(R.id.itemRelativeLayoutExercisesClosed);
        final ImageView imageViewIfCompleted = (ImageView)view.findViewById(R.id.imageViewIfCompleted);
        TextView textViewNameOfExercice = (TextView)view.findViewById(R.id.textViewNameOfExercice);
        final ImageView imageViewFinalizeExercise = (ImageView)view.findViewById(R.id.imageViewFinalizeExercise);
        final ImageView imageViewRemoveExercise = (ImageView)view.findViewById(R.id.imageViewRemoveExercise);

        /*Items*/
        LinearLayout ViewItem1 = (LinearLayout)view.findViewById(R.id.ViewItem1);
        ImageView itemImageViewItem1 = (ImageView)view.findViewById(R.id.itemImageViewItem1);
        TextView textviewItem1 = (TextView)view.findViewById(R.id.textviewItem1);

        LinearLayout ViewItem2 = (LinearLayout)view.findViewById(R.id.ViewItem2);
        ImageView itemImageViewItem2 = (ImageView)view.findViewById(R.id.itemImageViewItem2);
        TextView textviewItem2 = (TextView)view.findViewById(R.id.textviewItem2);

        LinearLayout ViewItem3 = (LinearLayout)view.findViewById(R.id.ViewItem3);
        final ImageView itemImageViewItem3 = (ImageView)view.findViewById(R.id.itemImageViewItem3);
        ImageView imageViewPlayVideo = (ImageView)view.findViewById(R.id.imageViewPlayVideo);
        TextView textviewItem3 = (TextView)view.findViewById(R.id.textviewItem3);

        final LinearLayout txtObservacoesLL = (LinearLayout)view.findViewById(R.id.itemObservacoesLL);
        final ImageView itemTextViewObservacoesIV = (ImageView)view.findViewById(R.id.itemTextViewObservacoesIV);
        final TextView itemTextViewObservacoesLabel = (TextView)view.findViewById(R.id.itemTextViewObservacoesLabel);
        final TextView txtObservacoes = (TextView)view.findViewById(R.id.itemTextViewObservacoes);

        final ImageView txtcheckDone = (ImageView)view.findViewById(R.id.itemTextViewCheckDone);
        ImageView imageViewColorCode = (ImageView)view.findViewById(R.id.imageViewColorCode);
        TextView itemTextViewSequence = (TextView)view.findViewById(R.id.itemTextViewSequence);
        TextView itemTextViewTypePlan = (TextView)view.findViewById(R.id.itemTextViewTypePlan);

        TextView itemTextViewCampo = (TextView)view.findViewById(R.id.textViewCampo);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // The exercise image is a square 17% of the screen width, and the edit, finalize and play
        // buttons are as wide with half that height. For example, 1080 px gives 183 and 91.
        int dimensionImg = (int) (displayMetrics.widthPixels * 0.17F);

        int dimensionImgHalf = dimensionImg / 2;

        RelativeLayout.LayoutParams paramsImg = (RelativeLayout.LayoutParams)imagemViewexercise.getLayoutParams();
        paramsImg.width = dimensionImg;
        paramsImg.height = dimensionImg;

        imagemViewexercise.setLayoutParams(paramsImg);

        paramsImg = (RelativeLayout.LayoutParams)imageViewEditRegistOfExercise.getLayoutParams();
        paramsImg.width = dimensionImg;
        paramsImg.height = dimensionImgHalf;

        imageViewEditRegistOfExercise.setLayoutParams(paramsImg);

        paramsImg = (RelativeLayout.LayoutParams)imageViewFinalizeExercise.getLayoutParams();
        paramsImg.width = dimensionImg;
        paramsImg.height = dimensionImgHalf;

        imageViewFinalizeExercise.setLayoutParams(paramsImg);

        paramsImg = (RelativeLayout.LayoutParams)imageViewPlayVideo.getLayoutParams();
        paramsImg.width = dimensionImg;
        paramsImg.height = dimensionImgHalf;

        imageViewPlayVideo.setLayoutParams(paramsImg);

        // Read later for the access token placed in the video link.
        SharedPreferences appPrefs = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        // The state code comes from two checks: whether the item's plan number is in the host's
        // open plans, and whether the item is finished. Open and finished gives 1, open and
        // unfinished gives 0, other and finished gives 3, other and unfinished gives 2. The same
        // code goes into the tag the click listeners read and into updateViews.
        if (((ExerciseAtivity)context).getOpenPlans().contains(String.valueOf(item.plano))) {
            if (item.finalizado) {
                txtcheckDone.setImageDrawable(context.getResources().getDrawable(R.drawable.exercise_completed));
                txtcheckDone.setTag("1");
                updateViews(1, itemRelativeLayoutExercisesClosed, imageViewIfCompleted, item);
            }
            else {
                txtcheckDone.setImageDrawable(context.getResources().getDrawable(R.drawable.exercise_start));
                txtcheckDone.setTag("0");
                updateViews(0, itemRelativeLayoutExercisesClosed, imageViewIfCompleted, item);
            }
        }
        else {
            if (item.finalizado) {
                txtcheckDone.setImageDrawable(context.getResources().getDrawable(R.drawable.exercise_completed));
                txtcheckDone.setTag("3");
                updateViews(3, itemRelativeLayoutExercisesClosed, imageViewIfCompleted, item);
            }
            else {
                txtcheckDone.setImageDrawable(context.getResources().getDrawable(R.drawable.exercise_not_completed));
                txtcheckDone.setTag("2");
                updateViews(2, itemRelativeLayoutExercisesClosed, imageViewIfCompleted, item);
            }
        }

        // A shade is computed only the first time a position is drawn; later binds reuse the
        // stored string.
        if (!arrayOfColor.containsKey(nPosition)) {

            // Trace with start 90, floor 50, step 20: position 1 sets isUp false but skips the
            // step, keeping 90. Position 2 steps down to 70 and position 3 to 50. Position 4 finds
            // the floor and turns up to 70, position 5 gives 90, and position 6 finds the start
            // and turns down to 70. The direction flips only when valueColor equals 90 or 50
            // exactly.
            if (valueColor == startValueColor) {
                isUp = false;
            } else if (valueColor == endValueColor) {
                isUp = true;
            }

            if (isUp && nPosition != 1) {
                valueColor = valueColor+sumValueColor;
            }
            else if (!isUp && nPosition != 1) {
                valueColor = valueColor-sumValueColor;
            }

            String hexColor;

            // The shade percent is scaled to 0..255, rounded and written in hex ahead of the
            // gymColor string. For example, 90 gives 229.5, rounded to 230, "e6"; 70 gives "b3";
            // 50 gives "80". toHexString adds no leading zero, which none of these values needs.
            hexColor = "#" + Integer.toHexString(Math.round((float) (valueColor / 100.0 * 255))) +
                    context.getResources().getString(R.string.gymColor);
            hexColor = hexColor.toUpperCase();

            view.setBackgroundColor(Color.parseColor(hexColor));

            arrayOfColor.put(nPosition, hexColor);
        }
        else {
            view.setBackgroundColor(Color.parseColor(arrayOfColor.get(nPosition)));
        }

        // For tags 0 and 1 this opens data entry. For 2 and 3 it shows a message whose title and
        // text are formatted with the plan number.
        imageViewEditRegistOfExercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listIsUpdating) {
                    return;
                }
                if (txtcheckDone.getTag().equals("0")) {
                    ((ExerciseAtivity)context).registTrainingData(item);
                }
                else if (txtcheckDone.getTag().equals("1")) {
                    ((ExerciseAtivity)context).registTrainingData(item);
                }
                else if (txtcheckDone.getTag().equals("2") || txtcheckDone.getTag().equals("3")) {
                    ((ExerciseAtivity)context).showAlertDialogMessage(
                            String.format(context.getString(R.string.CustomListViewExercisesAdapter_1), item.plano),
                            String.format(context.getString(R.string.CustomListViewExercisesAdapter_2), item.plano, item.plano));
                }
            }
        });

        // Drawn at half opacity while the list is updating, so the blocked state is visible.
        imageViewFinalizeExercise.setAlpha(listIsUpdating?(float)0.5:(float)1);
        imageViewFinalizeExercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listIsUpdating) {
                    return;
                }
                // Only an unfinished exercise in an open plan can be finished. The tag and icon
                // change before the request. If the server refuses or the call fails,
                // changeStateOfExercise calls notifyDataSetChanged, which rebuilds the row from
                // item.finalizado, left unchanged.
                if (txtcheckDone.getTag().equals("0")) {
                    txtcheckDone.setImageDrawable(context.getResources().getDrawable(R.drawable.exercise_completed));
                    txtcheckDone.setTag("1");

                    try {
                        changeStateOfExercise(item, 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Shows the completed overlay at once, matching the new tag "1".
                    updateViews(1, itemRelativeLayoutExercisesClosed, imageViewIfCompleted, item);
                }
                else if (txtcheckDone.getTag().equals("2") || txtcheckDone.getTag().equals("3")) {
                    ((ExerciseAtivity)context).showAlertDialogMessage(
                            String.format(context.getString(R.string.CustomListViewExercisesAdapter_1), item.plano),
                            String.format(context.getString(R.string.CustomListViewExercisesAdapter_2), item.plano, item.plano));
                }
            }
        });

        imageViewRemoveExercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listIsUpdating) {
                    return;
                }
                // The reverse of finalize: only a finished exercise in an open plan goes back to
                // tag 0, with the same immediate change and rebuild on failure.
                if (txtcheckDone.getTag().equals("1")) {
                    txtcheckDone.setImageDrawable(context.getResources().getDrawable(R.drawable.exercise_not_completed));
                    txtcheckDone.setTag("0");

                    try {
                        changeStateOfExercise(item, 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    updateViews(0, itemRelativeLayoutExercisesClosed, imageViewIfCompleted, item);
                }
                else if (txtcheckDone.getTag().equals("2") || txtcheckDone.getTag().equals("3")) {
                    ((ExerciseAtivity)context).showAlertDialogMessage(
                            String.format(context.getString(R.string.CustomListViewExercisesAdapter_1), item.plano),
                            String.format(context.getString(R.string.CustomListViewExercisesAdapter_2), item.plano, item.plano));
                }
            }
        });

        imageViewIfCompleted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listIsUpdating) {
                    return;
                }
                // Tapping the completed badge opens data entry, and only for a finished exercise
                // in an open plan.
                if (txtcheckDone.getTag().equals("1")) {
                    txtcheckDone.setTag("1");

                    ((ExerciseAtivity)context).registTrainingData(item);
                }
                else if (txtcheckDone.getTag().equals("2") || txtcheckDone.getTag().equals("3")) {
                    ((ExerciseAtivity)context).showAlertDialogMessage(
                            String.format(context.getString(R.string.CustomListViewExercisesAdapter_1), item.plano),
                            String.format(context.getString(R.string.CustomListViewExercisesAdapter_2), item.plano, item.plano));
                }
            }
        });


        // Layout parameters are replaced on each bind so the row always fills the width and wraps
        // its content.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        itemRelativeLayout.setLayoutParams(params);

        itemRelativeLayout.setBackgroundColor(0);
        itemRelativeLayout.getBackground().setAlpha(140);

        String tag = "";
        String muscGroup = null;
        // typePlan is matched ignoring case. Each branch sets the tag used in the video and
        // thumbnail links and the type's color dot, and reads the agonist muscle by casting
        // subPlanoTreino to that type's class. Cardio has no muscle group. An unknown type leaves
        // tag empty and muscGroup null.
        if (item.typePlan.equalsIgnoreCase("Musculacao")) {
            tag = "musc";
            imageViewColorCode.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.circle_musc));
            muscGroup = ((Musculacao)item.subPlanoTreino).getMusculoAgonista();
        } else if (item.typePlan.equalsIgnoreCase("TreinoFuncional")) {
            tag = "func";
            imageViewColorCode.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.circle_func));
            muscGroup = ((TreinoFuncional)item.subPlanoTreino).getMusculoAgonista();
        } else if (item.typePlan.equalsIgnoreCase("CardioFitness")) {
            tag = "cardio";
            muscGroup = null;
            imageViewColorCode.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.circle_cardio));
        } else if (item.typePlan.equalsIgnoreCase("Alongamentos")) {
            tag = "along";
            imageViewColorCode.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.circle_along));
            muscGroup = ((Alongamentos)item.subPlanoTreino).getMusculoAgonista();
        }

        // Fills the placeholders of the shared template: type tag, exercise id, member number, the
        // fixed "8", and the access token from preferences, which is empty when absent.
        String video = TrainingPlanLoader.defaultVideoLink;
        video = video.replace("#tag#", tag);
        video = video.replace("#nome#", item.subPlanoTreino.getIdExercicio());
        video = video.replace("#numSocio#", String.valueOf(numSocio));
        video = video.replace("#typeOS#", "8");
        video = video.replace("#token#", appPrefs.getString("accessToken", ""));

        // For example, tag musc and exercise id 12 give Media/ContentThumb/musc_12.jpg under
        // BASE_URL.
        String thumb = Constants.BASE_URL + "Media/ContentThumb/" + tag + "_" + item.subPlanoTreino.getIdExercicio() + ".jpg";

        //se inicialmente vier um valor válido
        final String[] videoOptions = !item.videoLink.equals("null") && item.videoLink.equals("1") ? new String[]{thumb, video} : null;

        txtTitle.setText(item.title);
        // Type-specific fallback image. It is used when there is no URL, as Picasso's placeholder,
        // and when starting the load throws.
        int imageReplace = R.drawable.no_exercise;
        if (item.typePlan.equalsIgnoreCase("Musculacao")) {
            imageReplace = R.drawable.no_musculacao;
        } else if (item.typePlan.equalsIgnoreCase("TreinoFuncional")) {
            imageReplace = R.drawable.no_funcional;
        } else if (item.typePlan.equalsIgnoreCase("CardioFitness")) {
            imageReplace = R.drawable.no_cardio;
        } else if (item.typePlan.equalsIgnoreCase("Alongamentos")) {
            imageReplace = R.drawable.no_alongamento;
        }

        // Without an image URL the row shows the fallback and tapping does nothing. The listener
        // is cleared because a recycled row may still carry one.
        if (item.subPlanoTreino == null || item.subPlanoTreino.imageUrl == null) {
            imagemViewexercise.setImageDrawable(ContextCompat.getDrawable(context, imageReplace));
            imagemViewexercise.setOnClickListener(null);
        }
        else {
            try {
                Picasso.get().load(item.subPlanoTreino.imageUrl).placeholder(imageReplace).into(imagemViewexercise);
            }
            catch (Exception e){
                imagemViewexercise.setImageDrawable(ContextCompat.getDrawable(context, imageReplace));
            }

            // Copied into a final local so the anonymous listener can capture it. The dialog gets
            // videoOptions, which holds the thumbnail and video links only when videoLink is "1"
            // and is null otherwise.
            final String finalMuscGroup = muscGroup;
            imagemViewexercise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LayoutUtilities.showExerciseInfoDialog((Activity)context, "tabImage", item.subPlanoTreino.imageUrl,
                            videoOptions, item.subPlanoTreino.getEspecificacao(), finalMuscGroup);
                }
            });
        }

        // The closed overlay repeats the exercise title.
        textViewNameOfExercice.setText(item.title);

        // The machine subtitle is hidden when empty and shown again otherwise, since the row may
        // be recycled.
        if(item.maquina.equals(""))
            txtSubTitle.setVisibility(View.GONE);
        else {
            txtSubTitle.setVisibility(View.VISIBLE);
            txtSubTitle.setText(item.maquina);
        }

        // Sets the same type color dot as the earlier chain, so both choose the same drawable.
        if (item.typePlan.equalsIgnoreCase("Musculacao")) {
            imageViewColorCode.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.circle_musc));
        }
        else if (item.typePlan.equalsIgnoreCase("TreinoFuncional")) {
            imageViewColorCode.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.circle_func));
        }
        else if (item.typePlan.equalsIgnoreCase("CardioFitness")) {
            imageViewColorCode.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.circle_cardio));
        }
        else if (item.typePlan.equalsIgnoreCase("Alongamentos")) {
            imageViewColorCode.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.circle_along));
        }

        // The play button is only hidden for "null". Other values show it again, since the
        // recycled row may have hidden it.
        if(item.videoLink.equals("null")) {
            imageViewPlayVideo.setOnClickListener(null);
            imageViewPlayVideo.setVisibility(View.GONE);
        }
        else {
            imageViewPlayVideo.setVisibility(View.VISIBLE);
        }
        // Each label is a pair: name, then value. The text starts with a newline; each pair adds a
        // space carrying the bullet, a space, the name, and the value in bold. Pairs are separated
        // by two line breaks, or by one when the lowercased name or value contains "ç". Nothing
        // follows the last pair.
        if(item.labels != null){
            SpannableStringBuilder spanBuilder = new SpannableStringBuilder();

            spanBuilder.append("\n");

            int totalRow = item.labels.length;
            int positionL = 0;
            // spanSum is the index of the next bullet's space. It starts at 1 because of the
            // leading newline: after " " is appended the length is 2, so the first bullet covers
            // [1,2).
            int spanSum = 1;
            for (String[] lab: item.labels) {

                ImageSpan span = new ImageSpan(bulletDrawable, ImageSpan.ALIGN_BOTTOM) {
                    @Override
                    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
                        Drawable b = getDrawable();
                        // save and restore keep the translation from affecting later drawing on
                        // the same canvas.
                        canvas.save();

                        // FontMetricsInt.top is negative, so subtracting half of it moves the
                        // bullet down from the line top, then 2dp back up. For example, top 0,
                        // metrics top -40 and density 2 give 0 + 20 - 4 = 16.
                        int transY = top - (paint.getFontMetricsInt().top / 2) - dp2px(2);

                        canvas.translate(x, transY);
                        b.draw(canvas);
                        canvas.restore();
                    }
                };

                spanBuilder.append(" ");
                spanBuilder.setSpan(span, spanSum, spanBuilder.length(), 0);

                spanBuilder.append(" ");
                spanBuilder.append(lab[0]);

                int start = spanBuilder.length();

                spanBuilder.append(lab[1]);
                spanBuilder.setSpan(new StyleSpan(Typeface.BOLD), start, spanBuilder.length(), 0);

                if (positionL != totalRow-1 && !lab[0].toLowerCase().contains("ç") && !lab[1].toLowerCase().contains("ç")) {
                    spanBuilder.append("\n");
                }

                if (positionL != totalRow-1) {
                    spanBuilder.append("\n");
                }

                // The next bullet's space starts right after any line breaks that were added.
                spanSum = spanBuilder.length();

                positionL++;
            }

            // Only the first subtitle carries the labels; the second is hidden in both branches.
            txtFirstSub.setVisibility(View.VISIBLE);
            txtFirstSub.setText(spanBuilder);
            txtSecondSub.setVisibility(View.GONE);
        }
        else {
            txtFirstSub.setVisibility(View.GONE);
            txtSecondSub.setVisibility(View.GONE);
        }

        // Last records are laid out in two columns, and the grid's height is set here at 20dp per
        // row instead of being measured.
        GridView gridViewLastRecords = (GridView)view.findViewById(R.id.gridViewLastRecords);
        gridViewLastRecords.setNumColumns(2);

        // A null list is treated as empty, which hides the records label and gives the grid a
        // height of 0.
        List<SubPlanoTreino.Record> itemLastRecords = item.lastRecord;
        if (item.lastRecord == null) {
            itemLastRecords = new ArrayList<SubPlanoTreino.Record>();
        }

        if (itemLastRecords.size() == 0) {
            itemTextViewCampo.setVisibility(View.GONE);
        }
        else {
            itemTextViewCampo.setVisibility(View.VISIBLE);
        }

        // Rows are the ceiling of records / 2. For example, 3 records give 1.5, truncated to 1,
        // then bumped to 2, so the grid is 40dp high.
        double numRows = (double)itemLastRecords.size()/(double)2;
        int numRowsInt = (int)numRows;
        if (numRows > numRowsInt) {
            numRowsInt++;
        }
        LinearLayout.LayoutParams gridViewLastRecordsParams = (LinearLayout.LayoutParams)gridViewLastRecords.getLayoutParams();
        gridViewLastRecordsParams.height = numRowsInt * dp2px(20);

        gridViewLastRecords.setLayoutParams(gridViewLastRecordsParams);
        // The grid is made non-focusable, so it does not take focus within the row.
        gridViewLastRecords.setFocusable(false);
        gridViewLastRecords.setAdapter(new CustomLastRecordExerciseAdapter(context, itemLastRecords));

        // All three metric slots are hidden first; then only non-empty values other than "0" are
        // shown. Cardio fills kcal, km and bpm into slots 1 to 3. Functional puts reps in slot 1
        // and load in slot 2. Strength puts load in slot 1 and RM load in slot 2. Any other type
        // also hides the edit button. typePlan is compared with case here.
        ViewItem1.setVisibility(View.GONE);
        ViewItem2.setVisibility(View.GONE);
        ViewItem3.setVisibility(View.GONE);

        if(item.typePlan.equals("CardioFitness")) {
            imageViewEditRegistOfExercise.setVisibility(View.VISIBLE);

            ViewItem1.setVisibility(View.GONE);
            ViewItem2.setVisibility(View.GONE);
            ViewItem3.setVisibility(View.GONE);

            if(!item.regCaloriasC.equals("") && !item.regCaloriasC.equals("0")){
                ViewItem1.setVisibility(View.VISIBLE);
                textviewItem1.setText(item.regCaloriasC+" KCAL");
                itemImageViewItem1.setImageResource(R.drawable.food_plan_icon);
            }

            if(!item.regDistanciaC.equals("") && !item.regDistanciaC.equals("0")){
                ViewItem2.setVisibility(View.VISIBLE);
                textviewItem2.setText(item.regDistanciaC+" KM");
                itemImageViewItem2.setImageResource(R.drawable.icon_distancia);
            }

            if(!item.regFrequenciaCardiacaC.equals("") && !item.regFrequenciaCardiacaC.equals("0")){
                ViewItem3.setVisibility(View.VISIBLE);
                textviewItem3.setText(item.regFrequenciaCardiacaC+" BPM");
                itemImageViewItem3.setImageResource(R.drawable.icon_freq_card);
            }
        }else if(item.typePlan.equals("TreinoFuncional")) {
            imageViewEditRegistOfExercise.setVisibility(View.VISIBLE);

            ViewItem1.setVisibility(View.GONE);
            ViewItem2.setVisibility(View.GONE);
            ViewItem3.setVisibility(View.GONE);

            if(!item.regCarga.equals("") && !item.regCarga.equals("0")){
                ViewItem2.setVisibility(View.VISIBLE);
                textviewItem2.setText(item.regCarga+" KG");
                itemImageViewItem2.setImageResource(R.drawable.icon_carga);
            }

            if(!item.regRepeticoesTF.equals("") && !item.regRepeticoesTF.equals("0")) {
                ViewItem1.setVisibility(View.VISIBLE);
                textviewItem1.setText(item.regRepeticoesTF+" REPS");
                itemImageViewItem1.setImageResource(R.drawable.icon_reps_tf);
            }
        }else if(item.typePlan.equals("Musculacao")) {
            imageViewEditRegistOfExercise.setVisibility(View.VISIBLE);

            ViewItem1.setVisibility(View.GONE);
            ViewItem2.setVisibility(View.GONE);
            ViewItem3.setVisibility(View.GONE);

            if(!item.regCarga.equals("") && !item.regCarga.equals("0")) {
                ViewItem1.setVisibility(View.VISIBLE);
                textviewItem1.setText(item.regCarga+" KG");
                itemImageViewItem1.setImageResource(R.drawable.icon_carga);
            }

            if(!item.regCargaRMM.equals("") && !item.regCargaRMM.equals("0")) {
                ViewItem2.setVisibility(View.VISIBLE);
                textviewItem2.setText(item.regCargaRMM+" KG");
                itemImageViewItem2.setImageResource(R.drawable.icon_carga_rm);
            }
        }else{
            imageViewEditRegistOfExercise.setVisibility(View.GONE);
        }

        // The notes header is shown only when there are notes.
        if(item.observacoes.equals("")) {
            txtObservacoesLL.setVisibility(View.GONE);
            txtObservacoes.setVisibility(View.GONE);
        }
        else {
            txtObservacoesLL.setVisibility(View.VISIBLE);
            txtObservacoes.setText(item.observacoes);
        }

        // Every bind starts with the notes collapsed, whatever state the recycled row had.
        itemTextViewObservacoesLabel.setText(R.string.check_obs);
        itemTextViewObservacoesIV.setImageResource(R.drawable.icon_arrow_down);
        txtObservacoes.setVisibility(View.GONE);
        txtObservacoesLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row expands when the current label contains the open string resource, and
                // collapses otherwise.
                if(itemTextViewObservacoesLabel.getText().toString().contains(context.getString(R.string.open))){
                    itemTextViewObservacoesLabel.setText(R.string.close_obs);
                    itemTextViewObservacoesIV.setImageResource(R.drawable.icon_arrow_up);
                    txtObservacoes.setVisibility(View.VISIBLE);
                }else{
                    itemTextViewObservacoesLabel.setText(R.string.open_obs);
                    itemTextViewObservacoesIV.setImageResource(R.drawable.icon_arrow_down);
                    txtObservacoes.setVisibility(View.GONE);
                }

                // collapse the observations of the previously opened row
                if(lastView != null && lastView != txtObservacoesLL){
                    // Collapses the notes of the previously toggled row when it is a different
                    // header, so at most one row stays expanded through this path.
                    lastViewObs.setVisibility(View.GONE);
                    ((TextView)lastView.findViewById(R.id.itemTextViewObservacoesLabel)).setText(R.string.open_obs);
                    ((ImageView)lastView.findViewById(R.id.itemTextViewObservacoesIV)).setImageResource(R.drawable.icon_arrow_down);
                }
                // Remembers this row's header and notes text for the next toggle.
                lastView = txtObservacoesLL;
                lastViewObs = txtObservacoes;
            }
        });

        // Sequence and type are written as plain text for every row.
        itemTextViewSequence.setText(item.sequence);
        itemTextViewTypePlan.setText(item.typePlan);

       return view;
    }

    /**
     * Converts dp to pixels rounded to the nearest whole pixel. For example, 4dp at density 2.625
     * gives 10.5 + 0.5 = 11.
     */
    protected int dp2px(int dp)
    {
        return (int) (dp * this.context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Code 0 makes the closed overlay invisible, keeping its space. Code 1 shows it with the start
     * icon, but hides that icon for Alongamentos. Code 2 shows the not-completed icon and code 3
     * the completed icon. Any other code changes nothing.
     */
    private void updateViews(int colorCode, RelativeLayout itemRelativeLayoutExercisesClosed, ImageView imageViewIfCompleted, VirtualGymListExercisesActivity.ListViewItem item) {
        if (colorCode == 0) {
            itemRelativeLayoutExercisesClosed.setVisibility(View.INVISIBLE);
        }
        else if (colorCode == 1) {
            if(item.typePlan.equals("Alongamentos")){
                itemRelativeLayoutExercisesClosed.setVisibility(View.VISIBLE);
                imageViewIfCompleted.setImageResource(R.drawable.exercise_start_ss);
                imageViewIfCompleted.setVisibility(View.INVISIBLE);
            }else{
                itemRelativeLayoutExercisesClosed.setVisibility(View.VISIBLE);
                imageViewIfCompleted.setVisibility(View.VISIBLE);
                imageViewIfCompleted.setImageResource(R.drawable.exercise_start_ss);
            }
        }
        else if (colorCode == 2) {
            itemRelativeLayoutExercisesClosed.setVisibility(View.VISIBLE);
            imageViewIfCompleted.setVisibility(View.VISIBLE);
            imageViewIfCompleted.setImageResource(R.drawable.exercise_not_completed_ss);
        }
        else if (colorCode == 3) {
            itemRelativeLayoutExercisesClosed.setVisibility(View.VISIBLE);
            imageViewIfCompleted.setVisibility(View.VISIBLE);
            imageViewIfCompleted.setImageResource(R.drawable.exercise_completed_ss);
        }
    }

    Drawable bulletDrawable;


    /**
     * Sends the new finished state (1 finished, 0 not) to updateExerciseFinalizedState and applies
     * it to the item only when the server confirms. The type codes are: Musculacao 3,
     * TreinoFuncional 2, CardioFitness 1, Alongamentos 4. Any other type returns without a
     * request, so the row keeps its changed tag until it is next rebuilt.
     */
    public void changeStateOfExercise(final VirtualGymListExercisesActivity.ListViewItem item, final Integer finalState) throws JSONException {
        final JSONObject jsonParams = new JSONObject();
        final ExerciseAtivity listExec = (ExerciseAtivity)context;

        if (item.typePlan.equalsIgnoreCase("Musculacao")) {
            jsonParams.put("type", 3);
        } else if (item.typePlan.equalsIgnoreCase("TreinoFuncional")) {
            jsonParams.put("type", 2);
        } else if (item.typePlan.equalsIgnoreCase("CardioFitness")) {
            jsonParams.put("type", 1);
        }
        else if (item.typePlan.equalsIgnoreCase("Alongamentos")) {
            jsonParams.put("type", 4);
        }
        else {
            return;
        }

        // The body identifies the exercise by sequence, exercise id, plan number as a string, the
        // adapter's training plan id and the member number.
        jsonParams.put("state",finalState);
        jsonParams.put("sequencia", item.sequence);
        jsonParams.put("id_maqExercicio", item.subPlanoTreino.getIdExercicio());
        jsonParams.put("plano", String.valueOf(item.plano));
        jsonParams.put("idPlanoTreino", id_planoTreino);

        SharedPreferences appPrefs = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        jsonParams.put("numSocio", numSocio);
        // Staff number from preferences, empty when absent.
        jsonParams.put("numFuncionario", appPrefs.getString("numFuncionario", ""));

        // The JSON body is sent as UTF-8 text.
        StringEntity entityParams = new StringEntity(jsonParams.toString(),  "UTF-8");
        RestClient.postJson(context, Constants.BASE_URL, "api.php?method=updateExerciseFinalizedState", entityParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int httpCode, Header[] headers, byte[] response) {
                // If decoding fails, the string stays empty, the JSON parse below throws, and the
                // catch rebuilds the list.
                String responseString = "";
                try {
                    responseString = new String(response,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try{
                    JSONObject jsonResponse = new JSONObject(responseString);
                    // The flag is read as a string and then parsed, so a missing or non-numeric
                    // value throws and ends in the catch. When it is 1, both the item and
                    // subPlanoTreino take the new state and the host refreshes its counts. No
                    // rebuild is needed, since the row already shows the new state.
                    if (Integer.parseInt(jsonResponse.getString("successUpdateExerciseFinalizedState")) == 1) {
                        if (finalState == 1) {
                            item.finalizado = true;
                            item.subPlanoTreino.setFinalizado(true);
                        }
                        else {
                            item.finalizado = false;
                            item.subPlanoTreino.setFinalizado(false);
                        }

                        listExec.updateFinalizados();
                    }
                    else {
                        // On refusal the rows are rebuilt from the unchanged item, undoing the tag
                        // and icon change made on click.
                        CustomListViewExercisesAdapter.this.notifyDataSetChanged();
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                    CustomListViewExercisesAdapter.this.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // An HTTP failure is handled the same way as a refusal: the rows are rebuilt from
                // the unchanged item.
                CustomListViewExercisesAdapter.this.notifyDataSetChanged();
            }
        });
    }
}
