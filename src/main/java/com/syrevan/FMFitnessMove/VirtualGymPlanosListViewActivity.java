/*
 * Shows a fixed list of four training-plan categories, each with an exercise count taken from
 * intent extras, and returns the tapped row's position to the caller. Rows whose count is zero are
 * disabled through isEnabled, so they cannot be picked. With the "noAction" extra present, rows
 * have no click handler and Back closes the screen; without it, Back only shows a toast, so the
 * screen ends only by choosing an enabled row. getView sizes each row's background image from the
 * screen height and density.
 */
package com.syrevan.FMFitnessMove;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrevan.FMFitnessMove.library.LayoutUtilities;

import java.util.ArrayList;
import java.util.List;

public class VirtualGymPlanosListViewActivity extends Activity {

    //Create a MyCustomAdapter variable
    private MyCustomAdapter mAdapter;

    //Create a ListView variable
    private ListView listViewPlans;

    /**
     * True when the "noAction" key is present at all, whatever its value.
     */
    private boolean noAction = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_plans_listview);

        LayoutUtilities.correctRotation(this);

        importarAssets();

        Bundle extras = getIntent().getExtras();
        // A missing count defaults to 0, which disables that row.
        int numberExeTreinoFuncional = extras.getInt("numberExeTreinoFuncional", 0);
        int numberExeCardioFitness = extras.getInt("numberExeCardioFitness", 0);
        int numberExeMusculacao = extras.getInt("numberExeMusculacao", 0);
        int numberExeAlongamentos = extras.getInt("numberExeAlongamentos", 0);

        if (extras.containsKey("noAction"))
            noAction = true;

        //Fill the items list
        List<ListViewItem> items = new ArrayList<ListViewItem>();
        // The row order is fixed: functional training, cardio fitness, body building, stretching.
        // The position 0–3 is both the returned result and the selector of the row's background
        // image.
        items.add(new ListViewItem(getString(R.string.VirtualGymPlanosListViewActivity_1), getString(R.string.VirtualGymPlanosListViewActivity_2), String.valueOf(numberExeTreinoFuncional)));
        items.add(new ListViewItem(getString(R.string.VirtualGymPlanosListViewActivity_3), getString(R.string.VirtualGymPlanosListViewActivity_4), String.valueOf(numberExeCardioFitness)));
        items.add(new ListViewItem(getString(R.string.VirtualGymPlanosListViewActivity_5), getString(R.string.VirtualGymPlanosListViewActivity_6), String.valueOf(numberExeMusculacao)));
        items.add(new ListViewItem(getString(R.string.VirtualGymPlanosListViewActivity_7), getString(R.string.VirtualGymPlanosListViewActivity_8), String.valueOf(numberExeAlongamentos)));

        mAdapter = new MyCustomAdapter(items);
        listViewPlans.setAdapter(mAdapter);

        if (!noAction) {
            //Add the onItemClickListener
            listViewPlans.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    Intent returnIntent = new Intent();
                    // The caller receives the row position under "resultFromPlans", for example 2
                    // for the body-building row.
                    returnIntent.putExtra("resultFromPlans", position);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            });
        }

    }

    public void onResume() {
        super.onResume();
    }

    public void importarAssets() {
        //Import the ListView Asset
        listViewPlans = (ListView) findViewById(R.id.listExercisesListView);

        // Rows carry their own vertical margins from getView, so the list draws no divider.
        listViewPlans.setDividerHeight(0);
    }

    /**
     * Without noAction, Back does not finish; only the toast is shown.
     */
    public void onBackPressed() {

        if (noAction)
            finish();
        else
            Toast.makeText(this, R.string.VirtualGymPlanosListViewActivity_9, Toast.LENGTH_SHORT).show();
    }

    /**
     * The ListViewItem class
     * This class holds each row's info
     * It holds: plan, specification and number of exercises
     */
    public class ListViewItem {

        public String plan;
        public String specification;
        public String numberExercises;

        public ListViewItem(String plan, String specification, String numberExercises) {
            this.plan = plan;
            this.specification = specification;
            this.numberExercises = numberExercises;
        }
    }

    /**
     * The MyCustomAdapter class
     * This is the adapter of the listview
     */
    private class MyCustomAdapter extends BaseAdapter {

        List<ListViewItem> items; //The items to show in the ListView
        /**
         * Taken from the activity's system service once and reused for every row.
         */
        LayoutInflater inflater;  //This is what we use to link the file with java code, we use it to "blow" the xml

        public MyCustomAdapter(List<ListViewItem> items) {
            this.items = items;
            //Get the context's layout inflater
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            //We must define how much items we have
            return items.size();
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {

            //Define the density

            int density = 0;

            // Density and height are read through two separate DisplayMetrics queries of the same
            // default display.
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            density = metrics.densityDpi;

            //Get the item in position "i"
            ListViewItem item = items.get(i);

            //Verify that what I get back has any object
            if (convertView == null) {
                //If it's empty, then "blow the xml" into a real view
                convertView = inflater.inflate(R.layout.item_list_training_plan, parent, false);
            }

            //And after that get each assets of the view
            ImageView itemImageViewBackPlans = (ImageView) convertView.findViewById(R.id.itemImageViewBackPlans);

            DisplayMetrics d = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(d);

            // Image height is a quarter of the screen height minus a fixed offset for the density.
            // For example, 1920 px at a density other than high, medium or low gives 480 − 45 =
            // 435 px. The offsets and margins are raw pixels, not dp.
            int ht = d.heightPixels / 4;

            if (density == DisplayMetrics.DENSITY_HIGH)
                ht -= 35;
            else if (density == DisplayMetrics.DENSITY_MEDIUM)
                ht -= 25;
            else if (density == DisplayMetrics.DENSITY_LOW)
                ht -= 11;
            else
                ht -= 45;

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ht);

            if (density == DisplayMetrics.DENSITY_HIGH)
                layoutParams.setMargins(0, 10, 0, 10);
            else if (density == DisplayMetrics.DENSITY_MEDIUM)
                layoutParams.setMargins(0, 3, 0, 3);
            else if (density == DisplayMetrics.DENSITY_LOW)
                layoutParams.setMargins(0, 5, 0, 5);
            else
                layoutParams.setMargins(0, 7, 0, 7);

            itemImageViewBackPlans.setLayoutParams(layoutParams);

            TextView itemTextViewPlan = (TextView) convertView.findViewById(R.id.itemTextViewPlan);
            TextView itemTextViewSpecification = (TextView) convertView.findViewById(R.id.itemTextViewSpecification);
            TextView itemTextViewNumberExercises = (TextView) convertView.findViewById(R.id.itemTextViewNumberExercises);

            // Any position of 3 or more falls to the stretching image.
            if (i == 0)
                itemImageViewBackPlans.setImageResource(R.drawable.list_plans_functional_training);
            else if (i == 1)
                itemImageViewBackPlans.setImageResource(R.drawable.list_plans_cardio);
            else if (i == 2)
                itemImageViewBackPlans.setImageResource(R.drawable.list_plans_body_building);
            else
                itemImageViewBackPlans.setImageResource(R.drawable.list_plans_stretching);

            itemTextViewPlan.setText(item.plan);
            itemTextViewSpecification.setText(item.specification);
            itemTextViewNumberExercises.setText(item.numberExercises);

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // The count text always comes from String.valueOf of an int, so parsing succeeds; a
            // count of 0 makes the row unclickable.
            if (Integer.parseInt(items.get(position).numberExercises) == 0)
                return false;
            else
                return true;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the ListView ask isEnabled for each row instead of treating
            // every row as clickable.
            return false;
        }

        @Override
        public String getItem(int i) {
            // The click handler uses only the position, and nothing here reads the item through
            // this method.
            return null;
        }

        @Override
        public long getItemId(int i) {
            // The row id is simply its position.
            return i;
        }
    }//End of MyCustomAdapter
}
