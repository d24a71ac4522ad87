/*
 * Binds a list of TabItems to rows of horizontal_tab_item, styling the row at activePos as active:
 * bold white text, blue background and the active icon. Any other row gets normal grey text, a
 * transparent background and the inactive icon. A tap stores the tapped position in activePos,
 * rebinds every row and then passes the position to TabsInterface.action. The interface also
 * supplies the Activity used for inflating.
 */
package com.syrevan.FMFitnessMove.library;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrevan.FMFitnessMove.R;

import java.util.List;

// Horizontal strip of tabs: the tab at activePos shows active; a tap makes the tab active and calls action
public class CustomHorizontalTabsAdapter extends RecyclerView.Adapter<CustomHorizontalTabsAdapter.ViewHolder> {

    /**
     * action receives the tapped position after activePos is already set to it; getActivity gives
     * the context for inflating rows.
     */
    public interface TabsInterface {
        void action(int position);

        Activity getActivity();
    }

    /**
     * Only title and the two icons are used when binding; id and tipoFiltros are left for callers,
     * and no constructor sets tipoFiltros.
     */
    public static class TabItem {
        public Integer id;
        public String title;
        // drawables of the icon on the active tab (white) and on the others (grey); null for none
        public Integer activeIcon, inactiveIcon;
        public TipoFiltros tipoFiltros;

        public TabItem(String title) {
            this(null, title, null, null);
        }

        public TabItem(String title, Integer activeIcon, Integer inactiveIcon) {
            this(null, title, activeIcon, inactiveIcon);
        }

        public TabItem(Integer id, String title, Integer activeIcon, Integer inactiveIcon) {
            this.id = id;
            this.title = title;
            this.activeIcon = activeIcon;
            this.inactiveIcon = inactiveIcon;
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textViewDesc;

        ViewHolder(View v) {
            super(v);
            textViewDesc = (TextView) v.findViewById(R.id.textViewDesc);
        }
    }

    public List<TabItem> tabs;
    /**
     * Callers can set activePos directly, but the rows only restyle once the adapter is notified.
     */
    public int activePos = 0;
    private TabsInterface tabsInterface;

    public CustomHorizontalTabsAdapter(List<TabItem> tabs, TabsInterface tabsInterface) {
        this.tabs = tabs;
        this.tabsInterface = tabsInterface;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(tabsInterface.getActivity()).inflate(R.layout.horizontal_tab_item, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        TabItem item = tabs.get(position);
        boolean active = position == activePos;

        holder.textViewDesc.setText(item.title);
        holder.textViewDesc.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
        holder.textViewDesc.setTextColor(active ? Color.WHITE : Color.DKGRAY);
        holder.itemView.setBackgroundColor(active ? Color.parseColor("#008fce") : Color.TRANSPARENT);

        Integer icon = active ? item.activeIcon : item.inactiveIcon;
        // A resource id of 0 sets no drawable, so a null icon leaves the tab without one.
        holder.textViewDesc.setCompoundDrawablesWithIntrinsicBounds(icon != null ? icon : 0, 0, 0, 0);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not taken from the bind, because rows can
                // shift after binding; NO_POSITION means the row is no longer tied to a position,
                // and the tap is ignored.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                activePos = pos;
                // Every row is rebound so that the tab that was active before is redrawn as
                // inactive.
                notifyDataSetChanged();
                tabsInterface.action(pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return tabs.size();
    }
}
