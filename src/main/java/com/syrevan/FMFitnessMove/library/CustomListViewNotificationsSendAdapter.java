/*
 * Backs a checkbox list for choosing who receives a notification, in employee mode or client mode
 * depending on which constructor is used. In each mode, checked numbers are stored in a map from
 * the parsed numero to a flag. The mode is found by touching the employee list: in client mode
 * that list is null and the exception routes the code to the client list. Every checkbox click
 * sets exitDialogFlag on the host, updates the map, and stores or removes "mostrarMEnsagem" in the
 * "com.ovg_manager" preferences. Client mode also filters the list against a full copy and checks
 * or unchecks all clients. The host reads the result with getArrayOfCLientsOrEmployee.
 */
package com.syrevan.FMFitnessMove.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.Gson;
import com.syrevan.FMFitnessMove.R;
import com.syrevan.FMFitnessMove.VirtualGymChooseForWhoSendNotification;
import com.syrevan.FMFitnessMove.VirtualGymChooseForWhoSendNotification.ListViewItem;
import com.syrevan.FMFitnessMove.VirtualGymChooseForWhoSendNotification.ListViewItemClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class CustomListViewNotificationsSendAdapter extends BaseAdapter {

	Context context;
	LayoutInflater inflater;
	/**
	 * Only the employee constructor sets items and only the client constructor sets itemsClient.
	 * The other one stays null, which getCount and getView use to tell the modes apart.
	 */
	private ArrayList<ListViewItem> items;
	private ArrayList<ListViewItemClient> itemsClient;
	/**
	 * The full client list. itemsClient is the shown, possibly filtered, list that filter and
	 * updateCheckBoxOfClient clear and refill from this copy.
	 */
	private ArrayList<ListViewItemClient> arraylistClients;
	/**
	 * Keys are numero parsed to int. A value of 1 means checked, and 0 is written by
	 * updateCheckBoxOfClient when all clients are unchecked.
	 */
	private HashMap<Integer, Integer> arrayOfClientSelected;
	private HashMap<Integer, Integer> arrayOfFuncSelected;

	private HashMap<Integer, String> arrayOfColor;
	public int size;
	View lastView, lastViewObs;
	private boolean isUp = true;
	int startValueColor = 90;
	int endValueColor = 50;
	int valueColor = 90;
	int sumValueColor = 20;
	private TextView textViewSelecionarClientes;
	private String jsonText;
	VirtualGymChooseForWhoSendNotification virtualGymChooseForWhoSendNotification;

	public CustomListViewNotificationsSendAdapter(VirtualGymChooseForWhoSendNotification virtualGymChooseForWhoSendNotification, Context context,
			ArrayList<ListViewItem> items, String jsonText) {

		this.virtualGymChooseForWhoSendNotification = virtualGymChooseForWhoSendNotification;
		this.context = context;
		this.items = items;
		this.jsonText = jsonText;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		lastView = null;
		lastViewObs = null;
		arrayOfColor = new HashMap<Integer, String>();
		// Create the HashMap to hold the selected employees
		arrayOfFuncSelected = new HashMap<Integer, Integer>();

		// jsonText is a JSON array of numeric strings; for example ["12","40"] adds keys 12 and 40
		// with value 1. A non-numeric entry makes Integer.parseInt throw out of the constructor.
		if (jsonText != null) {
			// Convert the json String to the array of selected numbers
			Gson gson = new Gson();
			String[] selectedNumbers = gson.fromJson(jsonText, String[].class);

			for (String numero : selectedNumbers) {
				arrayOfFuncSelected.put(Integer.parseInt(numero), 1);
			}
		}
	}

	public CustomListViewNotificationsSendAdapter(VirtualGymChooseForWhoSendNotification virtualGymChooseForWhoSendNotification, Context context,
			ArrayList<ListViewItemClient> items, int size, TextView textViewSelecionarClientes, String jsonText) {

		this.virtualGymChooseForWhoSendNotification = virtualGymChooseForWhoSendNotification;
		this.context = context;
		this.itemsClient = items;
		this.jsonText = jsonText;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		lastView = null;
		lastViewObs = null;
		arrayOfColor = new HashMap<Integer, String>();

		arraylistClients = new ArrayList<ListViewItemClient>();
		arraylistClients.addAll(items);

		// Create the HashMap to hold the selected clients
		arrayOfClientSelected = new HashMap<Integer, Integer>();
		this.textViewSelecionarClientes = textViewSelecionarClientes;

		if (jsonText != null) {
			// Convert the json String to the array of selected numbers
			Gson gson = new Gson();
			String[] selectedNumbers = gson.fromJson(jsonText, String[].class);

			for (String numero : selectedNumbers) {
				arrayOfClientSelected.put(Integer.parseInt(numero), 1);
			}
		}
		// getCount gives the client count here. For example, 3 preselected out of 10 clients shows
		// notification_adapter_4, and all 10 shows notification_adapter_6.
		if (arrayOfClientSelected.size() < getCount())
			this.textViewSelecionarClientes
					.setText(R.string.notification_adapter_4);
		else
			this.textViewSelecionarClientes
					.setText(R.string.notification_adapter_6);
	}

	@Override
	public int getCount() {
		// In client mode items is null, so items.size() throws, the exception is swallowed and the
		// client list size is returned.
		try {
			return items.size();
		} catch (Exception e) {
		}
		return itemsClient.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// getting employee or client data for the row
		ListViewItem i;
		ListViewItemClient j;
		try {
			i = items.get(position);
			j = null;
		} catch (Exception e) {
			i = null;
			j = itemsClient.get(position);
		}

		View view;
		// A new row is inflated on every call, so the checkbox starts unchecked and is only set
		// from the maps.
		view = inflater.inflate(R.layout.item_list_send_notification, null);

		// getting TextView and CheckBox
		final CheckBox checkBoxNum = (CheckBox) view
				.findViewById(R.id.checkBoxNum);
		TextView textViewNome = (TextView) view
				.findViewById(R.id.textViewNome);
		// In client mode i is null, so the employee lookup throws and the catch block does the
		// client lookup instead.
		try {
			// Set checked that ones that are on the list
			if (arrayOfFuncSelected.containsKey(Integer
					.parseInt(i.numero)))
				checkBoxNum.setChecked(true);
		} catch (Exception e) {
			// Set checked that ones that are on the list
			if (arrayOfClientSelected.containsKey(Integer
					.parseInt(j.numero))) {
				// An entry of 0, left by unchecking all clients, keeps the box unchecked.
				if (arrayOfClientSelected.get(Integer.parseInt(j.numero)) == 1)
					checkBoxNum.setChecked(true);
				else
					checkBoxNum.setChecked(false);
			}
			if (arrayOfClientSelected.size() == 0)// nenhum selecionado
				textViewSelecionarClientes
						.setText(R.string.notification_adapter_4);
		}

		final SharedPreferences prefs = context.getSharedPreferences(
				"com.ovg_manager", Context.MODE_PRIVATE);
		final ListViewItem finalItem = i;
		final ListViewItemClient finalItemClient = j;
		// setting Listener to the checkBox
		checkBoxNum.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				virtualGymChooseForWhoSendNotification.exitDialogFlag = true;
				// Update the selected numbers
				if (checkBoxNum.isChecked()) {
					if (finalItem == null)
						arrayOfClientSelected.put(
								Integer.parseInt(finalItemClient.numero), 1);
					else
						arrayOfFuncSelected.put(Integer.parseInt(finalItem.numero), 1);
					// Only one map is non-null, so the check against the other one throws and is
					// ignored. As a result, "mostrarMEnsagem" is "SIM" exactly when the active map
					// is non-empty.
					try {
						if (arrayOfClientSelected.size() > 0)
							prefs.edit().putString("mostrarMEnsagem", "SIM")
									.commit();
						else
							prefs.edit().remove("mostrarMEnsagem").commit();
					} catch (Exception e) {
					}
					try {
						if (arrayOfFuncSelected.size() > 0)
							prefs.edit().putString("mostrarMEnsagem", "SIM")
									.commit();
						else
							prefs.edit().remove("mostrarMEnsagem").commit();
					} catch (Exception e) {
					}
				} else {

					if (finalItem == null)
						arrayOfClientSelected.remove(Integer
								.parseInt(finalItemClient.numero));
					else
						arrayOfFuncSelected.remove(Integer.parseInt(finalItem.numero));

					// Clients are tested with containsValue(1) rather than size, because entries
					// of 0 may remain after all clients are unchecked.
					try {
						if (arrayOfClientSelected.containsValue(1))
							prefs.edit().putString("mostrarMEnsagem", "SIM")
									.commit();
						else
							prefs.edit().remove("mostrarMEnsagem").commit();
					} catch (Exception e) {
					}
					try {
						if (arrayOfFuncSelected.size() > 0)
							prefs.edit().putString("mostrarMEnsagem", "SIM")
									.commit();
						else
							prefs.edit().remove("mostrarMEnsagem").commit();
					} catch (Exception e) {
					}
				}

			}
		});

		// The row's text comes from whichever item is non-null.
		if (i == null) {
			checkBoxNum.setText(j.numero);
			textViewNome.setText(j.nome);
		} else {
			checkBoxNum.setText(i.numero);
			textViewNome.setText(i.nome);
		}

		return view;
	}

	// Filter the client list by number (tipo 0) or by name
	public void filter(String charText, int tipo) {
		// Rebuilds itemsClient from the full copy, and empty text restores every client.
		// Selections are not touched.
		itemsClient.clear();
		if (charText.length() == 0) {
			itemsClient.addAll(arraylistClients);
		} else {
			for (ListViewItemClient wp : arraylistClients) {
				// For tipo 0 the numbers are compared as integers, so "7" matches numero "007".
				// Non-numeric text throws NumberFormatException.
				if (tipo == 0) {
					if (Integer.parseInt(wp.numero) == Integer
							.parseInt(charText))
						itemsClient.add(wp);
				} else {
					// Only the client name is lowercased, so charText must already be lowercase to
					// match.
					if (wp.nome.toLowerCase(Locale.getDefault()).contains(
							charText)) {
						itemsClient.add(wp);
					}
				}
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Returns the client map for flag 1, the employee map for flag 0, and null for any other flag;
	 * the map of the unused mode is null.
	 */
	public HashMap<Integer, Integer> getArrayOfCLientsOrEmployee(int flag) {
		if (flag == 1)
			return arrayOfClientSelected;
		else if (flag == 0)
			return arrayOfFuncSelected;
		else
			return null;
	}

	/**
	 * The label works as a toggle. If it contains the notification_adapter_5 text, every client is
	 * set to 1, the label becomes notification_adapter_6 and "mostrarMEnsagem" is stored.
	 * Otherwise every client is set to 0, the label becomes notification_adapter_4 and the key is
	 * removed. Either way any filter is cleared.
	 */
	public void updateCheckBoxOfClient(TextView textViewSelecionarClientes) {
		SharedPreferences prefs = context.getSharedPreferences(
				"com.ovg_manager", Context.MODE_PRIVATE);

		itemsClient.clear();
		if (textViewSelecionarClientes.getText().toString()
				.contains(context.getString(R.string.notification_adapter_5))) {
			textViewSelecionarClientes
					.setText(R.string.notification_adapter_6);
			arrayOfClientSelected.clear();
			itemsClient.addAll(arraylistClients);
			for (ListViewItemClient wp : arraylistClients)
				arrayOfClientSelected.put(Integer.parseInt(wp.numero), 1);
			prefs.edit().putString("mostrarMEnsagem", "SIM").commit();
		} else {
			textViewSelecionarClientes
					.setText(R.string.notification_adapter_4);
			arrayOfClientSelected.clear();
			itemsClient.addAll(arraylistClients);
			for (ListViewItemClient wp : arraylistClients)
				arrayOfClientSelected.put(Integer.parseInt(wp.numero), 0);
			prefs.edit().remove("mostrarMEnsagem").commit();
		}
		notifyDataSetChanged();
	}

}
