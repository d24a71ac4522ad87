/*
 * Shows a tree of filters as an indented checkbox list in which only root filters and children of
 * expanded filters are visible. allItems holds the whole tree, and items is the visible subset
 * that filterArray rebuilds from filhosAtivos, the ids revealed by expanding. Checking a box
 * writes the state into the shared filtro map and the Filtro objects and copies it down to every
 * descendant; with onlySelection set, all filters are cleared first. Tapping a row expands or
 * collapses it.
 */
package com.syrevan.FMFitnessMove.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.syrevan.FMFitnessMove.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomListViewFiltersAdapter extends BaseAdapter {

	// Declare Variables
	Context context;
	LayoutInflater inflater;

	private List<Filtro> items = null;
	private List<Filtro> allItems = null;
	private final HashMap<Integer, Boolean> filtro;

	/**
	 * Ids of children revealed by expanded parents; filterArray shows a non-root filter only if
	 * its id is here.
	 */
	public ArrayList<Integer> filhosAtivos = new ArrayList<Integer>();

	public Boolean onlySelection = false;

	public CustomListViewFiltersAdapter(Context context, List<Filtro> allItems, HashMap<Integer, Boolean> filtro) {

		this.context = context;
		this.allItems = allItems;
		// Field initializers have already run, so filhosAtivos is empty here and only root filters
		// are listed at first.
		filterArray();

		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.filtro = filtro;

	}

	private void filterArray() {
		if (items == null) items = new ArrayList<>();
		items.clear();
		if (allItems != null) {
			for (Filtro i : allItems) {
				if (i.pais.size() == 0 || filhosAtivos.contains(i.id)) {
					items.add(i);
				}
			}
		}
	}

	public List<Filtro> getListFiltro() {
		return items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Filtro getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Copies f's active state to each descendant, both in filtro and on the object, and refreshes
	 * the list only when f has children.
	 */
	private void toogleChilds(Filtro f) {
		if (f.filhos.size() > 0) {
			for (Filtro i : allItems) {
				if (f.filhos.contains(i.id)) {
					filtro.put(i.id, f.active);
					i.active = f.active;
					if (i.filhos.size() > 0) {
						toogleChilds(i);
					}
				}
			}
			notifyDataSetChanged();
		}
	}

	private void collapseChilds(Filtro f) {
		for (Filtro i : allItems) {
			if (f.filhos.contains(i.id) && i.expanded) {
				i.expanded = false;
				filhosAtivos.removeAll(i.filhos);
				collapseChilds(i);
			}
		}
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		final Filtro item = items.get(position);
		
		View rowView = inflater.inflate(R.layout.item_filter, null);

		// desc is a path split on >: A>B>C indents by (3-1)*50 = 100 pixels and labels the box C.
		String[] s = item.desc.split(">");
		rowView.setPadding((s.length - 1) * 50, 0, 0, 0);

		final CheckBox c = (CheckBox) rowView.findViewById(R.id.checkboxFilter);
		c.setText(s[s.length - 1]);

		c.setChecked(item.active);

		c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (onlySelection) {
					for (Filtro f : allItems) {
						filtro.put(f.id, false);
						f.active = false;
					}
				}
				filtro.put(item.id, isChecked);
				item.active = isChecked;
				toogleChilds(item);
				// toogleChilds does not refresh for a leaf, so the clearing of all boxes needs
				// this explicit refresh to be shown.
				if (onlySelection) {
					notifyDataSetChanged();
				}
				DinamicFilterDialog.hasChanges = true;
			}
		});

		ImageView iv = (ImageView) rowView.findViewById(R.id.imageViewExpand);
		iv.setVisibility(item.filhos.size() > 0 ? View.VISIBLE : View.GONE);

		rowView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				item.expanded = !item.expanded;
				if (!item.expanded) {
					// Collapsing removes the direct children and, through collapseChilds, every
					// expanded descendant from filhosAtivos.
					filhosAtivos.removeAll(item.filhos);
					collapseChilds(item);
				} else {
					filhosAtivos.addAll(item.filhos);
				}
				filterArray();
				notifyDataSetChanged();
			}
		});

		return rowView;
	}
}
