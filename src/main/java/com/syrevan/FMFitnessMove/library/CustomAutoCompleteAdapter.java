/*
 * List adapter for autocomplete suggestions of members. Each row shows either a member (name,
 * status, member type and number, club) or an error message rendered from HTML. Rows are recycled
 * through a ViewHolder kept in the view tag, and clicking a member row passes its item to
 * AutoCompleteInterface.itemChoosed. update appends items and clear empties the list, and both
 * refresh the view. AutoCompleteItem is Parcelable but writes only its number, name and
 * description.
 */
package com.syrevan.FMFitnessMove.library;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrevan.FMFitnessMove.R;

import java.util.ArrayList;

public class CustomAutoCompleteAdapter extends BaseAdapter {

    //Fields difening the adapter
    ArrayList<AutoCompleteItem> autoCompleteItems;
    Context context;
    LayoutInflater inflater;
    /**
     * Receives the item of a clicked member row.
     */
    AutoCompleteInterface classInterface;

    //Constructor used to create adapter
    //@param autoCompleteItems Array list containing items that are to be populated on view
    //@param context Application Context
    public CustomAutoCompleteAdapter(
            ArrayList<AutoCompleteItem> autoCompleteItems,Context context,
            AutoCompleteInterface classInterface
            ) {
        // The list is kept by reference, so update and clear also change the caller's list.
        this.autoCompleteItems = autoCompleteItems;
        this.context = context;
        this.classInterface = classInterface;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    //Returns number of items present in adapter
    //@return The number of data items represented by the adapter
    public int getCount() {
        return autoCompleteItems.size();
    }

    //Returns Object representing Items
    //@param position Position of item
    //@return Custom Object representing data at given position
    public Object getItem(int position) {
        return autoCompleteItems.get(position);
    }

    //Returns position of the item
    //@param position Position of item in the list

    //@return Item id
    public long getItemId(int position)
    {
        // The id is simply the position, so it does not identify the same item across update or
        // clear.
        return position;
    }

    //Creates view for the item
    //@param position Position of item
    //@param convertView View present at the given position
    //@param parent Parent view group
    //@return View
    public View getView(int position, View convertView, ViewGroup parent) {

        final AutoCompleteItem item = autoCompleteItems.get(position);
        View rowView = convertView;
        ViewHolder viewHolder = null;

        if (rowView == null) {
            viewHolder = new ViewHolder();
            // Inflated against the parent for its layout params but not attached, because the list
            // attaches the row itself.
            rowView = inflater.inflate(R.layout.autocompleteitem, parent,false);
            viewHolder.textView = (TextView) rowView.findViewById(R.id.textView);
            viewHolder.textViewStatus = (TextView) rowView.findViewById(R.id.textViewStatus);
            viewHolder.textViewNumSocio = (TextView) rowView.findViewById((R.id.textViewNumSocio));
            viewHolder.textViewClube = (TextView) rowView.findViewById(R.id.textViewClube);
            viewHolder.imageViewTextViewClubeSeparator = (ImageView) rowView.findViewById(R.id.imageViewTextViewClubeSeparator);
            viewHolder.relativeLayoutMain = (RelativeLayout) rowView.findViewById(R.id.relativeLayoutMain);
            viewHolder.textViewError = (TextView) rowView.findViewById(R.id.textViewError);
            viewHolder.linearLayoutError = (LinearLayout) rowView.findViewById(R.id.linearLayoutError);
            // Storing the holder in the tag lets recycled rows skip the findViewById lookups.
            rowView.setTag(viewHolder);
        }
        else{
            viewHolder = (ViewHolder) rowView.getTag();
        }

        // Both branches set the visibility of both sections, because a recycled row may last have
        // shown the other kind of item.
        if (!item.error) {

            viewHolder.relativeLayoutMain.setVisibility(View.VISIBLE);
            viewHolder.linearLayoutError.setVisibility(View.GONE);
            viewHolder.textView.setText(item.nome);

            // Member rows need status and clube set (the six-argument constructor), since their
            // lengths are read here. Longer values are shown with a leading capital and the rest
            // lowercase, for example "ACTIVO" becomes "Activo"; values of one character or fewer
            // are shown as given.
            if (item.status.length() > 1)
                viewHolder.textViewStatus.setText(item.status.substring(0, 1).toUpperCase() + item.status.substring(1).toLowerCase());
            else
                viewHolder.textViewStatus.setText(item.status);

            // For example, tipoSocio "Sócio" and number 42 give "Sócio nº 42".
            viewHolder.textViewNumSocio.setText(item.tipoSocio + " nº " + item.numSocio);

            if (item.clube.length() > 1)
                viewHolder.textViewClube.setText(item.clube.substring(0, 1).toUpperCase() + item.clube.substring(1).toLowerCase());
            else
                viewHolder.textViewClube.setText(item.clube);

            // The club text and its separator are hidden together when the club is empty.
            viewHolder.textViewClube.setVisibility(item.clube.length() == 0 ? View.GONE : View.VISIBLE);
            viewHolder.imageViewTextViewClubeSeparator.setVisibility(item.clube.length() == 0 ? View.GONE : View.VISIBLE);

            //Notify the listener when the row is clicked
            rowView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    classInterface.itemChoosed(item);
                }
            });
        }else{
            viewHolder.relativeLayoutMain.setVisibility(View.GONE);
            viewHolder.linearLayoutError.setVisibility(View.VISIBLE);
            // The error text is interpreted as HTML.
            viewHolder.textViewError.setText(Html.fromHtml(item.nome));
            // Clearing the listener and clickability stops a recycled error row from reporting the
            // member it showed before.
            rowView.setOnClickListener(null);
            rowView.setClickable(false);

        }

        return rowView;
    }

    //Append items to the list
    public void update(ArrayList<AutoCompleteItem> autoCompleteItems){
        // Adds to the existing items rather than replacing them; call clear first to show a fresh
        // result set.
        this.autoCompleteItems.addAll(autoCompleteItems);
        notifyDataSetChanged();
    }

    public void clear() {
        autoCompleteItems.clear();
        notifyDataSetChanged();
    }

    //View Holder used when re-using views
    static class ViewHolder {
        //RelativeLayout
        TextView textView;
        TextView textViewStatus;
        TextView textViewNumSocio;
        TextView textViewClube;
        ImageView imageViewTextViewClubeSeparator;
        RelativeLayout relativeLayoutMain;
        //Linear Layout
        TextView textViewError;
        LinearLayout linearLayoutError;

    }

    public interface AutoCompleteInterface{
        public void itemChoosed(AutoCompleteItem item);
        public void filterClosed();
        public void textChanged(String str);
    }

    public static class AutoCompleteItem implements Parcelable {
        public int numSocio;
        public String nome;
        public String descricao;
        public String status;
        public String tipoSocio;
        public String clube;
        /**
         * Only the error constructor sets this to true.
         */
        public Boolean error = false;

        /**
         * Leaves status, tipoSocio and clube null, so items built this way cannot be shown as
         * member rows by getView.
         */
        public AutoCompleteItem(int numSocio, String nome, String descricao){
            this.numSocio = numSocio;
            this.nome = nome;
            this.descricao = descricao;

        }
        public AutoCompleteItem(int numSocio, String nome, String descricao, String status, String tipo,String clube){
            this.numSocio = numSocio;
            this.nome = nome;
            this.descricao = descricao;
            this.status = status;
            this.tipoSocio = tipo;
            this.clube = clube;
        }

        /**
         * The message is stored in nome, which getView renders as HTML.
         */
        public AutoCompleteItem(String error){
            this.error = true;
            this.nome = error;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes only numSocio, nome and descricao; the other fields return as null or false
            // after unparceling, and the read order below must match this order.
            dest.writeInt(this.numSocio);
            dest.writeString(this.nome);
            dest.writeString(this.descricao);
        }

        protected AutoCompleteItem(Parcel in) {
            this.numSocio = in.readInt();
            this.nome = in.readString();
            this.descricao = in.readString();
        }

        /**
         * Used by Parcel to rebuild items through the protected constructor.
         */
        public static final Parcelable.Creator<AutoCompleteItem> CREATOR = new Parcelable.Creator<AutoCompleteItem>() {
            @Override
            public AutoCompleteItem createFromParcel(Parcel source) {
                return new AutoCompleteItem(source);
            }

            @Override
            public AutoCompleteItem[] newArray(int size) {
                return new AutoCompleteItem[size];
            }
        };
    }

}
