/*
 * Backs a list of exercises and group classes from which the user ticks items to add; each row
 * shows a name, a Picasso-loaded thumbnail and a checkbox. The constructor keeps a full copy in
 * allItems and starts the visible list with only the items whose filter flag is set. filter later
 * rebuilds the visible list from allItems and refreshes the list. Ticking a row writes the choice
 * straight into the shared Exercise object and sets two flags on the owning activity, and tapping
 * a thumbnail opens a dialog showing the image larger.
 */
package com.syrevan.FMFitnessMove.library;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrevan.FMFitnessMove.R;
import com.syrevan.FMFitnessMove.VirtualGymAddExerciseActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class CustomListViewAddExerciseAdapter extends BaseAdapter {
	
    Context context;
    LayoutInflater inflater;
	VirtualGymAddExerciseActivity activity;
	/**
	 * Every item passed in, kept so that filter can rebuild items from scratch after any earlier
	 * narrowing.
	 */
	private ArrayList<VirtualGymAddExerciseActivity.Exercise> allItems;
	/**
	 * The rows currently shown; getCount, getItem and getView all index into this list, not
	 * allItems.
	 */
	private List<VirtualGymAddExerciseActivity.Exercise> items;
	
	public static class ViewHolder {
		private TextView textViewNome;
		private ImageView itemImageViewExercise;
		private CheckBox checkboxAdd;
		public ViewHolder(View v) {
			itemImageViewExercise = (ImageView) v.findViewById(R.id.itemImageViewExercise);
			textViewNome = (TextView) v.findViewById(R.id.textViewNome);
			checkboxAdd = (CheckBox) v.findViewById(R.id.checkboxAdd);
		}
	}
 
    /**
     * Both lists hold the same Exercise objects, so checkbox changes made through either list show
     * up in the other.
     */
    public CustomListViewAddExerciseAdapter(Context context,
                                       List<VirtualGymAddExerciseActivity.Exercise> items, VirtualGymAddExerciseActivity activity) {
        this.context = context;
		this.items = new ArrayList<>();
		for (VirtualGymAddExerciseActivity.Exercise item : items) {
			if (item.filter) this.items.add(item);
		}
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
        allItems = new ArrayList<>();
        allItems.addAll(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public VirtualGymAddExerciseActivity.Exercise getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
	@Override 
	public View getView(final int position, View rowView, final ViewGroup parent) { 
		// A new row is inflated on every call, so each listener below is bound to this position's
		// item only.
		final VirtualGymAddExerciseActivity.Exercise item = items.get(position);
	    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
	    rowView = inflater.inflate(R.layout.add_exercise_row, parent,false);
	    final ViewHolder holder = new ViewHolder(rowView);
	    rowView.setTag(holder);

	    // Group classes show no image, and their text spans three lines: name, time and teacher.
	    if (item.type.equals("Aulas de Grupo")) {
			holder.itemImageViewExercise.setVisibility(View.GONE);
			holder.textViewNome.setText(item.nome + "\n" + item.hora + "\nProfessor: " + item.prof);
		}
	    else {
			holder.textViewNome.setText(item.nome);
			String urlImage = "";
			// Types outside the four below keep an empty URL and the generic placeholder image.
			int res = R.drawable.no_exercise;
			String id = item.id;
			if (item.type.equals("Cardio")) {
				urlImage = "https://cdn-onvirtualgym.ptisp.systems/onvirtualgym/images/FMFitnessMove/exercises/cardioFitness/" + id + ".png";
				res = R.drawable.no_cardio;
			}
			else if (item.type.equals("Musculação")) {
				urlImage = "https://cdn-onvirtualgym.ptisp.systems/onvirtualgym/images/FMFitnessMove/exercises/musculacao/" + id + ".png";
				res = R.drawable.no_musculacao;
			}
			else if (item.type.equals("Alongamentos")) {
				urlImage = "https://cdn-onvirtualgym.ptisp.systems/onvirtualgym/images/FMFitnessMove/exercises/alongamentos/" + id + ".png";
				res = R.drawable.no_alongamento;
			}
			else if (item.type.equals("Treino Funcional")) {
				urlImage = "https://cdn-onvirtualgym.ptisp.systems/onvirtualgym/images/FMFitnessMove/exercises/treinoFuncional/" + id + ".png";
				res = R.drawable.no_funcional;
			}
			// If the download fails, Picasso shows the type-specific placeholder chosen above
			// instead.
			try{ Picasso.get().load(urlImage).error(res).into(holder.itemImageViewExercise); }  catch(Exception e) {}
			final String finalUrlImage = urlImage;
			holder.itemImageViewExercise.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					zoomPic(finalUrlImage);
				}
			});
		}
		// The saved state is applied before the listener is attached, so restoring it does not set
		// the activity flags.
		holder.checkboxAdd.setChecked(item.add);
	    holder.checkboxAdd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Both flags are set on every toggle, whichever way it goes, and the choice is
				// stored on the Exercise itself.
				activity.exitDialogFlag2 = true;
	            item.setAdd(isChecked);
	            activity.exitDialogFlag = true;
	        }
	    });
	    
	    // Tapping anywhere on the row flips the checkbox, which in turn runs the change listener
	    // above.
	    rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (holder.checkboxAdd.isChecked()) holder.checkboxAdd.setChecked(false);
				else holder.checkboxAdd.setChecked(true);
			}
		});
		return rowView; 
	}
	
	/**
	 * Opens an untitled dialog showing the image, with an animated placeholder while it loads and
	 * the generic image if loading fails.
	 */
	public void zoomPic(String urlImage) {
		final Dialog zoomDialog = new Dialog(activity);
		zoomDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		zoomDialog.setContentView(R.layout.zoom_pic_dialog);
		ImageView imageViewZoom = (ImageView) zoomDialog.findViewById(R.id.imageViewZoom);
		TextView textViewZoom = (TextView) zoomDialog.findViewById(R.id.textViewZoom);
		imageViewZoom.setVisibility(View.VISIBLE);
		textViewZoom.setVisibility(View.GONE);
		try{ Picasso.get().load(urlImage).error(R.drawable.no_exercise).placeholder(R.drawable.progress_animation).into(imageViewZoom); }  catch(Exception e) {}
		zoomDialog.show();
	}
	
	// Keeps items whose name contains every search word (in any order), narrowed by day or muscle group
	public void filter(Integer idGrupoMuscular, String charText) {
		// The visible list is emptied and refilled from allItems on each call, so filters never
		// stack.
		items.clear();
		for (VirtualGymAddExerciseActivity.Exercise item : allItems) {
			if (item.type.equals("Aulas de Grupo")) {
				String itemName = item.nome.toUpperCase();
				Boolean flag = false;
				// Each space-separated word becomes a lookahead; for example "leg press" builds
				// ^(?=.*\QLEG\E)(?=.*\QPRESS\E).*$, which also matches "PRESS LEG". Pattern.quote
				// keeps characters such as "+" literal.
				String str[] = charText.toUpperCase().split(" ");
				StringBuilder regex = new StringBuilder("^");
				for (String word : str)
					regex.append("(?=.*" + Pattern.quote(word) + ")");
				regex.append(".*$");
				if (itemName.matches(regex.toString()) || charText.equals("")) flag = true;
				// For group classes the number is compared with the weekday field, and -1 means
				// any day.
				if ((item.diaSemana == idGrupoMuscular || idGrupoMuscular == -1) && flag) items.add(item);
			}
			else if (item.type.equals("Cardio")) {
				Boolean flag = false;
				String itemName = item.nome.toUpperCase();
				String str[] = charText.toUpperCase().split(" ");
				StringBuilder regex = new StringBuilder("^");
				for (String word : str)
					regex.append("(?=.*" + Pattern.quote(word) + ")");
				regex.append(".*$");
				if (itemName.matches(regex.toString())) flag = true;
				// Cardio is matched by name alone; the group number is ignored.
				if (flag || charText.equals("")) items.add(item);
			}
			else {
				// For every other type, 0 means any muscle group; idGrupoMuscular must hold a
				// number, otherwise parseInt throws.
				if (Integer.parseInt(item.idGrupoMuscular)==idGrupoMuscular || idGrupoMuscular == 0){
					Boolean flag = false;
					String itemName = item.nome.toUpperCase();
					String str[] = charText.toUpperCase().split(" ");
					StringBuilder regex = new StringBuilder("^");
					for (String word : str)
						regex.append("(?=.*" + Pattern.quote(word) + ")");
					regex.append(".*$");
					if (itemName.matches(regex.toString())) flag = true;
					if (flag || charText.equals("")) items.add(item);
				}
			}
		}
		// Tells the list to redraw from the refilled items.
		notifyDataSetChanged();
	}
}
