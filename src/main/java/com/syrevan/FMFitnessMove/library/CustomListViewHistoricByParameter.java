/*
 * Lists the registered values of one parameter, each row showing the value with its unit, the date
 * reformatted from yyyy-MM-dd to day and short month, and edit and delete buttons. Row backgrounds
 * step through shades whose hex prefix comes from a percentage swinging between 90 and 50 in steps
 * of 20. The shade is cached per row number, so a row keeps it when redrawn. Edit and delete open
 * dialogs and hand the record id to the hosting activity, which performs the update or deletion.
 */
package com.syrevan.FMFitnessMove.library;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrevan.FMFitnessMove.R;
import com.syrevan.FMFitnessMove.VirtualGymInsertDataActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CustomListViewHistoricByParameter extends BaseAdapter {

	// Declare Variables
	Context context;
	LayoutInflater inflater;
	List<VirtualGymInsertDataActivity.ListViewItem> items;
	List<VirtualGymInsertDataActivity.ListViewItem> arraylist;

	/**
	 * Maps row number to the color string computed for it, so a row's shade is fixed once the row
	 * is first drawn.
	 */
	private HashMap<Integer, String> arrayOfColor;

	/**
	 * Shared shading state: valueColor is the last percentage used and isUp the direction of the
	 * next step; both persist across getView calls.
	 */
	private boolean isUp = true;
	int startValueColor = 90;
	int endValueColor = 50;
	int valueColor = startValueColor;

	int sumValueColor = 20;

	/**
	 * These hold only the most recently bound row's views; the listeners below capture item and
	 * context, not these fields.
	 */
	private TextView textViewDateOfRegist;
	private TextView textViewValueOfRegist;
	private ImageView imageViewEditRegist;
	private ImageView imageViewDeleteRegist;

	public CustomListViewHistoricByParameter(Activity context, List<VirtualGymInsertDataActivity.ListViewItem> items) {
		this.items = items;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		arraylist = new ArrayList<VirtualGymInsertDataActivity.ListViewItem>();
		arraylist.addAll(items);
		arrayOfColor = new HashMap<Integer, String>();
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

	public View getView(final int position, View view, ViewGroup parent) {

		final VirtualGymInsertDataActivity.ListViewItem item = items.get(position);
		int rowNumber = position + 1;

		// Reuses a recycled row view when one is given; its child views are looked up again on
		// every call.
		if (view == null) {
			view = inflater.inflate(R.layout.item_list_historic_by_parameter, null);
		}

		textViewDateOfRegist = (TextView) view.findViewById(R.id.textViewDateOfRegist);
		textViewValueOfRegist = (TextView) view.findViewById(R.id.textViewValueOfRegist);
		imageViewEditRegist = (ImageView) view.findViewById(R.id.imageViewEditRegist);
		imageViewDeleteRegist = (ImageView) view.findViewById(R.id.imageViewDeleteRegist);

		textViewValueOfRegist.setText(item.valorRegisto + " " + item.unidadeRegisto);

		// Trace from the start: row 1 keeps 90 and turns isUp off, row 2 drops to 70, row 3 to 50,
		// row 4 flips up to 70, row 5 to 90, row 6 back to 70. Because valueColor is shared, the
		// sequence follows the order in which row numbers are first drawn.
		if(!arrayOfColor.containsKey(rowNumber)) {

			if(valueColor == startValueColor) {
				isUp = false;
			} else if(valueColor == endValueColor) {
				isUp = true;
			}
			if(isUp && rowNumber != 1) {
				valueColor = valueColor + sumValueColor;
			} else if(!isUp && rowNumber != 1) {
				valueColor = valueColor - sumValueColor;
			}

			// Percentage to a 0-255 value: 90 gives 229.5, rounded to 230 (E6); 70 gives 179 (B3);
			// 50 gives 128 (80). That hex pair is put in front of the gymColor string resource and
			// parsed as a color.
			double d = ((double) valueColor / 100);
			d=d*255;


			String s = "#" + Integer.toHexString(Math.round((float)d)) + context.getResources().getString(R.string.gymColor);
			s = s.toUpperCase();
			view.setBackgroundColor(Color.parseColor(s));
			arrayOfColor.put(rowNumber, s);
		} else {
			view.setBackgroundColor(Color.parseColor(arrayOfColor.get(rowNumber)));
		}



		// SimpleDateFormat uses the default locale, so the short month name follows the device
		// language.
		DateFormat oldFormatter = new SimpleDateFormat("yyyy-MM-dd");
		DateFormat newFormatter = new SimpleDateFormat("dd MMM");
		Date d = null;
		String dataRegisto = item.dataRegisto;
		try {
			d = oldFormatter.parse(dataRegisto);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		String dataRegistoFormat = newFormatter.format(d);
		textViewDateOfRegist.setText(dataRegistoFormat);

		imageViewEditRegist.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle(R.string.historic_by_parameter_adapter_1);
				alert.setMessage(R.string.historic_by_parameter_adapter_2);

				final EditText input = new EditText(context);
				input.setText(item.valorRegisto);
				input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				input.setLayoutParams(lp);
				alert.setView(input);

				alert.setPositiveButton(R.string.update_label,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								String newValor = input.getText().toString();
								// An empty value is refused with a message; otherwise the new
								// value is echoed in a toast and sent with the record id to the
								// activity, only when the context is a
								// VirtualGymInsertDataActivity.
								if (newValor.equals("")) {
									Toast.makeText(context, R.string.historic_by_parameter_adapter_3,
											Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(context, input.getText().toString(),
											Toast.LENGTH_LONG).show();
									if(context instanceof VirtualGymInsertDataActivity) {
										((VirtualGymInsertDataActivity)context).updatRegisteredData(item.idRegisto,newValor);
									}
								}
							}
						});

				alert.setNegativeButton(R.string.cancel_label,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
							}
						});
				alert.show();
			}
		});

		imageViewDeleteRegist.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle(R.string.historic_by_parameter_4);
				alert.setMessage(R.string.historic_by_parameter_5);

				alert.setPositiveButton(R.string.historic_by_parameter_6, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Deletion is delegated to the activity by record id; this adapter's list
						// is not changed here.
						if (context instanceof VirtualGymInsertDataActivity) {
							((VirtualGymInsertDataActivity) context).deleteRegisteredData(item.idRegisto);
						}
					}
				});

				alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
						int whichButton) {
							dialog.cancel();
					}
				});
				alert.show();
			}
		});
		return view;
	}
}
