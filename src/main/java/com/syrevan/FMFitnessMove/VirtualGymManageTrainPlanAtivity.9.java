package com.syrevan.FMFitnessMove;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import com.syrevan.FMFitnessMove.library.ConstantsNew;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.TrainingPlanConfigSingleton;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class VirtualGymManageTrainPlanAtivity extends CustomAppCompatActivity {

    //region VARIABLES
    ListView listExercisesListView;

    TrainingPlanConfigSingleton.Item itemToEdit;
    TrainingPlanConfigSingleton.Item itemToAddAlternatives;
    TrainingPlanConfigSingleton.Item itemToChange;

    public int pos;
    public int initialPositon;
    public static int PositionOfDraggedItem = -1;

    public static int lastAddedId = -1;

    boolean multipleSelection;
    //endregion

    //region setup
    public class CustomAdapter extends BaseAdapter implements View.OnTouchListener {

        ArrayList<TrainingPlanConfigSingleton.Item> items;

        SimpleDateFormat format = new SimpleDateFormat("EEEE");

        @Override
        public long getItemId(int i) {
            return i;
        }
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            final TrainingPlanConfigSingleton.Item item = items.get(position);

            View retval = convertView;
            ViewHolder viewHolder = null;
            if(convertView == null){
                retval = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_training_plan_row, parent, false);

                retval.setOnTouchListener(this);
                viewHolder = new ViewHolder(retval);
                viewHolder.setItem(item);
                retval.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) retval.getTag();
            }

            viewHolder.separator1.setVisibility(item.idFase == null ? View.GONE : View.VISIBLE);
            viewHolder.separator2.setVisibility(item.idConjunto == null && !item.tag.equals("exerciseEq") ? View.GONE : View.VISIBLE);

            final View rowView1 = retval;

            if(item.tag.equals("exerciseEq")){
                rowView1.setOnDragListener(null);
            }else{
                rowView1.setOnDragListener(new View.OnDragListener() {

                    @Override
                    public boolean onDrag(View v, DragEvent event) {

                        int action = event.getAction();
                        ListView list = (ListView) v.getRootView().findViewById(R.id.listExercisesListView);


                        switch (action) {
                            case DragEvent.ACTION_DRAG_ENTERED: {
                                prevPosition = list.getPositionForView(v);

                                v.setBackgroundResource(R.drawable.line_top);
                                pos = list.getPositionForView(v);

                                break;
                            }
                            case DragEvent.ACTION_DROP: {
                                // Dropped, move the dragged item to this row's position
                                changePosition(items.get(initialPositon), items.get(list.getPositionForView(v)));
                                v.setBackgroundResource(android.R.color.transparent);

                            }
                            break;
                            case DragEvent.ACTION_DRAG_EXITED:
                                v.setBackgroundResource(android.R.color.transparent);

                                break;
                            case DragEvent.ACTION_DRAG_LOCATION:
                                break;
                            case DragEvent.ACTION_DRAG_STARTED:
                                break;
                            case DragEvent.ACTION_DRAG_ENDED:
                                break;
                        }
                        return true;
                    }
                });
            }

            if(item.tag.equals("ghost")){

                ((TextView)viewHolder.textViewNome).setTypeface(null, Typeface.ITALIC);
                ((View)viewHolder.linearLayoutRetracted).setVisibility(View.VISIBLE);
                ((View)viewHolder.linearLayoutExpandaded).setVisibility(View.GONE);
                ((TextView)viewHolder.textViewInfo).setVisibility(View.GONE);
                ((TextView)viewHolder.textViewObs).setVisibility(View.GONE);
                ((View)viewHolder.itemImageViewExercise.getParent()).setVisibility(View.GONE);
                ((View)viewHolder.imageViewColapse).setVisibility(View.GONE);
                ((View)viewHolder.checkboxExercise).setVisibility(View.GONE);
                ((View)viewHolder.imageViewAddElement).setVisibility(View.VISIBLE);
                ((View)viewHolder.itemImageViewExercise).setVisibility(View.INVISIBLE);
                ((View)viewHolder.imageViewOptions).setVisibility(View.INVISIBLE);


                ((TextView)viewHolder.textViewNome).setText(item.desc);

                View.OnClickListener listener = new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        exercisePopup(item, position);
                    }
                };
                viewHolder.imageViewAddElement.setOnClickListener(listener);
                rowView1.setOnClickListener(listener);

            }else {
                viewHolder.textViewNome.setTypeface(null, Typeface.BOLD);

                ((View)viewHolder.itemImageViewExercise.getParent()).setVisibility(View.VISIBLE);
                ((View) viewHolder.imageViewColapse).setVisibility(multipleSelection && item.tag.equals("exercise") ? View.GONE : View.VISIBLE);
                ((View) viewHolder.checkboxExercise).setVisibility(multipleSelection && item.tag.equals("exercise") ? View.VISIBLE : View.GONE);
                ((View) viewHolder.imageViewAddElement).setVisibility(View.GONE);
                ((View) viewHolder.itemImageViewExercise).setVisibility(View.VISIBLE);
                ((View) viewHolder.imageViewOptions).setVisibility(View.VISIBLE);

                if(item.tag.equals("exercise")){
                    viewHolder.checkboxExercise.setOnCheckedChangeListener(null);
                    viewHolder.checkboxExercise.setChecked(item.addParametersToMultipleChange);
                    viewHolder.checkboxExercise.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            item.addParametersToMultipleChange = b;
                        }
                    });
                }
                viewHolder.textViewNome.setText(item.desc);

                if (item.tag.equals("exercise") || item.tag.equals("groupclasses") || item.tag.equals("exerciseEq")) {

                    if (item.isColapsed() || multipleSelection) {    // retracted

                        ((View) viewHolder.linearLayoutRetracted).setVisibility(View.VISIBLE);
                        ((View) viewHolder.linearLayoutExpandaded).setVisibility(View.GONE);
                        ((TextView) viewHolder.textViewInfo).setVisibility(View.GONE);
                        ((TextView) viewHolder.textViewObs).setVisibility(View.GONE);
                        viewHolder.imageViewColapse.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow_right));

                    } else {   // details shown

                        ((View) viewHolder.linearLayoutRetracted).setVisibility(View.VISIBLE);
                        ((View) viewHolder.linearLayoutExpandaded).setVisibility(View.GONE);
                        ((TextView) viewHolder.textViewInfo).setVisibility(View.VISIBLE);
                        ((TextView) viewHolder.textViewObs).setVisibility(View.VISIBLE);
                        viewHolder.imageViewColapse.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow_down));

                    }
                } else {

                    ((View) viewHolder.linearLayoutRetracted).setVisibility(View.VISIBLE);
                    ((View) viewHolder.linearLayoutExpandaded).setVisibility(View.GONE);
                    ((TextView) viewHolder.textViewInfo).setVisibility(View.GONE);
                    ((TextView) viewHolder.textViewObs).setVisibility(View.GONE);
                    viewHolder.imageViewColapse.setImageDrawable(item.isColapsed() ? getResources().getDrawable(R.drawable.icon_arrow_right) : getResources().getDrawable(R.drawable.icon_arrow_down));

                }
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        boolean newStatus = !item.isColapsed();
                        if(item.tag.equals("exercise") || item.tag.equals("groupclasses")){
                            for(TrainingPlanConfigSingleton.Item ex : items){
                                if(ex.tag.equals("exercise") || ex.tag.equals("groupclasses")){
                                    ex.setColapsed(true);
                                }
                            }
                        }
                        item.setColapsed(newStatus);
                        changePlanType();

                    }
                };

                rowView1.setOnClickListener(listener);
                viewHolder.imageViewColapse.setOnClickListener(listener);


                String urlFinal = ConstantsNew.IMAGE_EXERCISES_URL;
                if(item.otherParams.containsKey("s3Filepath")){
                    urlFinal +=  item.otherParams.get("s3Filepath");
                }
                int errorResource = R.drawable.no_funcional;
                if(item.idMainCategory == 2){
                    errorResource = R.drawable.no_cardio;
                } else if(item.idMainCategory == 3){
                    errorResource = R.drawable.no_musculacao;
                } else if(item.idMainCategory == 4){
                    errorResource = R.drawable.no_alongamento;
                }

                if(item.tag.equals("fase")){
                    viewHolder.itemImageViewExercise.setTag("");
                    viewHolder.itemImageViewExercise.setPadding(0, LayoutUtilities.dp2px(getApplicationContext(), 12), 0, LayoutUtilities.dp2px(getApplicationContext(), 12));
                    viewHolder.itemImageViewExercise.setImageResource(R.drawable.fase_presc);
                }
                else if(item.tag.equals("set")){
                    viewHolder.itemImageViewExercise.setTag("");
                    viewHolder.itemImageViewExercise.setPadding(0, LayoutUtilities.dp2px(getApplicationContext(), 12), 0, LayoutUtilities.dp2px(getApplicationContext(), 12));
                    viewHolder.itemImageViewExercise.setImageResource(R.drawable.conjunto);
                } else if(item.tag.equals("groupclasses")){
                    viewHolder.itemImageViewExercise.setTag("");
                    viewHolder.itemImageViewExercise.setPadding(0, LayoutUtilities.dp2px(getApplicationContext(), 12), 0, LayoutUtilities.dp2px(getApplicationContext(), 12));
                    viewHolder.itemImageViewExercise.setImageResource(R.drawable.groupclassiconfray);
                } else {

                    viewHolder.itemImageViewExercise.setPadding(0, 0, 0, 0);

                    if((viewHolder.itemImageViewExercise.getTag() == null || !viewHolder.itemImageViewExercise.getTag().equals(urlFinal))){
                        try {
                            Picasso.get().load(urlFinal).error(errorResource).memoryPolicy(MemoryPolicy.NO_CACHE).resize(LayoutUtilities.dp2px(getApplicationContext(), 50), LayoutUtilities.dp2px(getApplicationContext(), 50)).into(viewHolder.itemImageViewExercise);
                        }catch (Exception ex){}
                    }

                    viewHolder.itemImageViewExercise.setTag(urlFinal);
                }

                View.OnLongClickListener l2 = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        initialPositon = position;
                        PositionOfDraggedItem = position;

                        ViewHolder viewHolder = (ViewHolder) rowView1.getTag();
                        final int touchedX = (int) (viewHolder.lastTouchedX + .5f);
                        final int touchedY = (int) (viewHolder.lastTouchedY + .5f);

                        try {
                            rowView1.startDrag(null, new View.DragShadowBuilder(rowView1) {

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
                            }, rowView1, 0);
                        } catch (Exception ex) {

                        }
                        return true;
                    }
                };
                //no dragging for equivalent exercises
                if (item.tag.equals("exerciseEq")) {
                    rowView1.setOnLongClickListener(null);
                    viewHolder.itemImageViewExercise.setOnLongClickListener(null);
                    viewHolder.imageViewColapse.setOnLongClickListener(null);
                } else {
                    rowView1.setOnLongClickListener(l2);
                    viewHolder.itemImageViewExercise.setOnLongClickListener(l2);
                    viewHolder.imageViewColapse.setOnLongClickListener(l2);
                }

                StringBuilder stringBuilder = new StringBuilder("");

                if(item.subItems != null) {
                    if (item.tag.equals("exercise")) {
                        for (TrainingPlanConfigSingleton.Item i2 : item.subItems) {
                            if (i2.addParameter && !i2.tag.equals("exerciseEq")) {
                                stringBuilder.append("•   ");
                                stringBuilder.append(i2.desc);
                                stringBuilder.append(": ");
                                stringBuilder.append(i2.result);
                                stringBuilder.append("\n");
                            }
                        }
                    }
                }

                TrainingPlanConfigSingleton configSingleton = TrainingPlanConfigSingleton.getSingletonInstance();
                if(item.materials.size() > 0) {
                    stringBuilder.append("•   ");stringBuilder.append(getString(R.string.materials_label));stringBuilder.append(": ");
                    for(TrainingPlanConfigSingleton.Item material : configSingleton.trainingMaterials){
                        if(item.materials.contains(material.id)) stringBuilder.append(material.desc).append("; ");
                    }
                }
                if(item.tag.equals("groupclasses") && item.otherParams.size() > 0) {
                    if (item.otherParams.containsKey("dia_semana")) {
                        try {
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(Calendar.DAY_OF_WEEK, Integer.parseInt(item.otherParams.get("dia_semana")) + 2);
                            stringBuilder.append("•   ");stringBuilder.append(getString(R.string.day_of_week));stringBuilder.append(": ");
                            stringBuilder.append(format.format(calendar.getTime())).append("\n");
                        }catch (Exception ex){}
                    }
                    if (item.otherParams.containsKey("hora")) {
                        stringBuilder.append("•   ");stringBuilder.append(getString(R.string.times_label));stringBuilder.append(": ");
                        stringBuilder.append(item.otherParams.get("hora")).append("\n");
                    }
                }
                viewHolder.textViewInfo.setText(stringBuilder.toString());

                if (item.observacoes != null && !item.observacoes.equals("")) {
                    viewHolder.textViewObs.setText(String.format(getString(R.string.obs_formated), item.observacoes));
                    viewHolder.textViewObs.setTypeface(null, Typeface.NORMAL);
                } else {
                    viewHolder.textViewObs.setText(R.string.no_obs_label);
                    viewHolder.textViewObs.setTypeface(null, Typeface.ITALIC);
                }
                viewHolder.textViewObs.setVisibility(item.tag.equals("exerciseEq") ? View.GONE : viewHolder.textViewObs.getVisibility());

                viewHolder.imageViewNotas.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showTextDialogNotes(item);
                    }
                });

                viewHolder.imageViewDeleteExercise.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteRow(item);
                    }
                });
                viewHolder.imageViewEditExercise.setVisibility(item.tag.equals("groupclasses") ? View.GONE : View.VISIBLE);
                viewHolder.imageViewEditExercise.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editExercise(item);
                    }
                });

                if (item.tag.equals("exercise") || item.tag.equals("groupclasses") || item.tag.equals("exerciseEq")) {
                    final ViewHolder vh = viewHolder;
                    viewHolder.imageViewOptions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PopupMenu popup = new PopupMenu(VirtualGymManageTrainPlanAtivity.this, vh.imageViewOptions);
                            //inflating menu from xml resource
                            popup.getMenuInflater().inflate(R.menu.options_plan_menu, popup.getMenu());
                            popup.getMenu().findItem(R.id.itemEdit).setVisible(!item.tag.equals("groupclasses"));
                            popup.getMenu().findItem(R.id.itemChangeExe).setVisible(!item.tag.equals("groupclasses") && !item.tag.equals("exerciseEq"));
                            popup.getMenu().findItem(R.id.itemRepExe).setVisible(!item.tag.equals("groupclasses") && !item.tag.equals("exerciseEq"));
                            popup.getMenu().findItem(R.id.itemAddEq).setVisible(!item.tag.equals("groupclasses") && !item.tag.equals("exerciseEq") && item.idConjunto == null);
                            popup.getMenu().findItem(R.id.itemObs).setVisible(!item.tag.equals("exerciseEq"));
                            popup.getMenu().findItem(R.id.itemDelete).setTitle(item.tag.equals("groupclasses") ? getString(R.string.label_delete_gc) : getString(R.string.label_delete_exe));
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item2) {

                                    if (item2.getItemId() == R.id.itemDelete) {
                                        deleteRow(item);
                                    } else if (item2.getItemId() == R.id.itemEdit) {
                                        itemToEdit = item;
                                        editExercise(item);
                                    } else if (item2.getItemId() == R.id.itemObs) {
                                        showTextDialogNotes(item);
                                    }else if (item2.getItemId() == R.id.itemChangeExe) {
                                        itemToChange = item;
                                        Intent intent = new Intent(getApplicationContext(), VirtualGymManageTrainPlanAddExerciseAtivity.class);
                                        intent.putExtra("hideSets", true);
                                        intent.putExtra("hideGC", true);
                                        intent.putExtra("idMainCategory", item.idMainCategory);
                                        intent.putExtra("fk_idExercicios", item.id);
                                        intent.putExtra("singleSelection", true);
                                        startActivityForResult(intent, 30000);
                                    } else if (item2.getItemId() == R.id.itemAddEq) {
                                        itemToAddAlternatives = item;
                                        Intent intent = new Intent(getApplicationContext(), VirtualGymManageTrainPlanAddExerciseAtivity.class);
                                        intent.putExtra("hideSets", true);
                                        intent.putExtra("hideGC", true);
                                        intent.putExtra("idMainCategory", item.idMainCategory);
                                        intent.putExtra("fk_idExercicios", item.id);
                                        startActivityForResult(intent, 30000);
                                    }else if (item2.getItemId() == R.id.itemRepExe) {

                                        TrainingPlanConfigSingleton.Item exe = item.clone();
                                        exe.elementId = VirtualGymManageTrainPlanAtivity.lastAddedId--;
                                        if(getArrayOfItem(item) != null){
                                            getArrayOfItem(item).add(exe);
                                        }
                                        changePlanType();
                                    }

                                    return true;
                                }
                            });

                            popup.show();//showing popup menu
                        }
                    });
                } else {
                    viewHolder.imageViewOptions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            exercisePopup(item, position);
                        }
                    });
                }
            }

            return retval;
        }
        private void editExercise(TrainingPlanConfigSingleton.Item item){

            itemToEdit = item;
            Intent intent = new Intent(getApplicationContext(), VirtualGymManageExercisesValuesActivity.class);
            intent.putExtra("hideFase", true);
            intent.putExtra("observacoes", item.observacoes);
            if(item.tag.equals("exerciseEq")){
                intent.putExtra("prescriptionParameters", new ArrayList<TrainingPlanConfigSingleton.Item>());
            }else {
                intent.putExtra("prescriptionParameters", item.subItems);
            }
            intent.putExtra("idMainCategory", item.idMainCategory);
            intent.putExtra("materials", item.materials);
            intent.putExtra("id", item.id);
            startActivityForResult(intent, 40000);

        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            ViewHolder vh = (ViewHolder) view.getTag();
            vh.lastTouchedX = motionEvent.getX();
            vh.lastTouchedY = motionEvent.getY();
            return false;
        }

        private int prevPosition;

        public void showTextDialogNotes(final TrainingPlanConfigSingleton.Item item) {

            final EditText taskEditText = new EditText(getApplicationContext());
            taskEditText.setTextColor(Color.WHITE);
            if(item.observacoes != null && item.observacoes.length() != 0 && !item.observacoes.equals("null")) {
                taskEditText.setText(item.observacoes);
            }else{
                taskEditText.setText("");
            }
            android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this)
                    .setTitle(R.string.edit_obs)
                    .setView(taskEditText)
                    .setPositiveButton(R.string.save_string, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            item.observacoes = taskEditText.getText().toString();
                            notifyDataSetChanged();
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(taskEditText.getWindowToken(), 0);

                        }
                    })
                    .setNegativeButton(R.string.cancel_string, null)
                    .create();
            dialog.show();
        }
    }
    //endregion

}
