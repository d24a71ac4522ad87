/*
 * Feeds an ExpandableListView with a list of day headers and a map from each header to its
 * classes. A group position indexes listDataHeader, and that header string is the key into
 * listDataChild. Group rows use the platform one-line layout, and child rows use the two-line
 * layout with the class description over a detail line. The adapter keeps the caller's list and
 * map themselves, not copies.
 */
package com.syrevan.FMFitnessMove.library;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.syrevan.FMFitnessMove.VirtualGymListExercisesActivity.ListViewItemClasses;

import java.util.HashMap;
import java.util.List;

// Group classes of a plan: one group a weekday, its classes as children
public class CustomExpandableListViewTrainingClassesAdapter extends BaseExpandableListAdapter {

    private Activity activity;
    private List<String> listDataHeader;
    private HashMap<String, List<ListViewItemClasses>> listDataChild;

    public CustomExpandableListViewTrainingClassesAdapter(Activity activity, List<String> listDataHeader, HashMap<String, List<ListViewItemClasses>> listDataChild) {
        this.activity = activity;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listDataChild;
    }

    @Override
    public int getGroupCount() {
        return listDataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A header with no entry in the map counts as a group with zero children, not as an error.
        List<ListViewItemClasses> children = listDataChild.get(listDataHeader.get(groupPosition));
        return children == null ? 0 : children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return listDataHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Unlike getChildrenCount, this does not check for a missing map entry; it is reached only
        // for positions that getChildrenCount reported.
        return listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat from group to group; with hasStableIds false, the list does not rely on
        // them being unique.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A new row is inflated only when no recycled view is passed in; otherwise only its
            // text is replaced.
            convertView = LayoutInflater.from(activity).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText((String) getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        ListViewItemClasses item = (ListViewItemClasses) getChild(groupPosition, childPosition);

        // hora comes as HH:mm:ss, duracao in minutes
        String hora = item.hora != null && item.hora.length() >= 5 ? item.hora.substring(0, 5) : item.hora;
        // With hora "18:30:00", duracao 45, localAtividade "Sala 1" and nickname "ana", the line
        // reads "18:30 · 45 min · Sala 1 · ana".
        String detalhes = hora + " · " + item.duracao + " min · " + item.localAtividade + " · " + item.nickname;
        // Notes go on a second line only when present; the literal text "null" counts as no notes,
        // just like an empty string.
        if (item.observacoes != null && !item.observacoes.equals("") && !item.observacoes.equals("null")) {
            detalhes += "\n" + item.observacoes;
        }

        ((TextView) convertView.findViewById(android.R.id.text1)).setText(item.descricaoAula);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(detalhes);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
