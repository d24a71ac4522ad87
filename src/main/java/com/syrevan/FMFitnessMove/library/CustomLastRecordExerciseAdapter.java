/*
 * Makes one single-line TextView per record, 20dp tall with 12sp text, and reuses recycled
 * TextViews. Only the text changes on reuse.
 */
package com.syrevan.FMFitnessMove.library;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

// Cells of the grid of an exercise's last records: "descricao: registo abreviatura", one line each
public class CustomLastRecordExerciseAdapter extends BaseAdapter {

    private Context context;
    private List<SubPlanoTreino.Record> items;

    public CustomLastRecordExerciseAdapter(Context context, List<SubPlanoTreino.Record> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The recycled view can be cast to TextView because this adapter never creates any other
        // kind of view.
        TextView textView = (TextView) convertView;
        if (textView == null) {
            textView = new TextView(context);
            // 20dp is turned into pixels for the screen; at a density of 2 the row is 40px tall.
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics())));
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textView.setSingleLine(true);
            // Text too long for the cell is cut at the end with an ellipsis instead of wrapping.
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }

        SubPlanoTreino.Record record = items.get(position);
        // A record with descricao "Peso", registo 60 and abreviatura "kg" shows "Peso: 60 kg"; a
        // null field prints as "null".
        textView.setText(record.descricao + ": " + record.registo + " " + record.abreviatura);
        return textView;
    }
}
