/*
 * Shows a list of notification messages, one row each, with a sender title, a reformatted
 * timestamp and a message body that opens and closes on tap. The fields lastview and lastposition
 * are shared by getView and every row's click listener, and they track which single row has its
 * message shown. On first display the last item starts expanded. The title is chosen from the
 * sender and recipient fields and the "numFuncionario" preference. A long press passes the item to
 * the hosting VirtualGymNotificationDetails activity's deleteMessage.
 */
package com.syrevan.FMFitnessMove.library;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrevan.FMFitnessMove.R;
import com.syrevan.FMFitnessMove.VirtualGymNotificationDetails;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

// Custom Adapter for the List View
public class CustomListViewNotificationsDetailsAdapter extends BaseAdapter {

	/**
	 * Holds the activity given to the constructor. The long-click listener casts it back to
	 * VirtualGymNotificationDetails, so the adapter must be built from that activity.
	 */
	Context context;
	LayoutInflater inflater;
	List<VirtualGymNotificationDetails.NotificationDetails> items;
	/**
	 * The row view and position whose message was last opened; null and -1 until a row is tapped
	 * or the first bind chooses the last item.
	 */
	public View lastview;
	public int lastposition;

	public CustomListViewNotificationsDetailsAdapter(Activity activity, List<VirtualGymNotificationDetails.NotificationDetails> items) {
		this.items = items;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		context = activity;
		lastposition = -1;
		lastview = null;

	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		VirtualGymNotificationDetails.NotificationDetails i = items.get(position);
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// getting message data for the row
		final VirtualGymNotificationDetails.NotificationDetails i = items.get(position);
		View view = convertView;
		// Views passed back in convertView are recycled, so every text, listener and visibility
		// below is set again for the item at position.
		if (convertView == null)
			view = inflater.inflate(R.layout.item_list_notification_details, null);

		// get reference to ImageView
		RelativeLayout itemRelativeLayoutExercises = (RelativeLayout) view
				.findViewById(R.id.itemRelativeLayoutExercises);
		ImageView itemImageViewExercise = (ImageView) view
				.findViewById(R.id.itemImageViewExercise);

		// get reference to TextView
		final TextView itemTextViewTitle = (TextView) view.findViewById(R.id.itemTextViewTitle);
		TextView itemTextViewSubTitle = (TextView) view.findViewById(R.id.itemTextViewSubTitle);
		final TextView itemTextViewMensagem = (TextView) view.findViewById(R.id.itemTextViewMensagem);

		SimpleDateFormat formatDateFrom = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat formatDateTo = new SimpleDateFormat(
				"dd 'de' MMMM 'de' yyyy '-' HH:mm");
		// Rewrites the stored "yyyy-MM-dd HH:mm:ss" text as day, month name, year and hour:minute;
		// on a ParseException the subtitle keeps whatever text the view already had.
		try {
			itemTextViewSubTitle
					.setText(formatDateTo.format(formatDateFrom.parse(i.data_registo)));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		itemTextViewMensagem.setText(i.mensagem);

		SharedPreferences prefs = context.getSharedPreferences(
				"com.ovg_manager", Context.MODE_PRIVATE);

		// Absent numbers hold the literal text "null". The branches cover employee to employee,
		// employee to client and client to employee. A sender equal to the stored "numFuncionario"
		// is shown as me_label. If no branch matches, the title is left unchanged.
		if (!i.numFuncionarioRemetente.equals("null") && !i.numFuncionarioDestino.equals("null"))// message between employees
		{
			if (i.numFuncionarioRemetente.equals(prefs.getString("numFuncionario", "")))
				itemTextViewTitle.setText(R.string.me_label);
			else {
				itemTextViewTitle.setText(i.nicknameRemetente);
			}
		} else if (!i.numFuncionarioRemetente.equals("null") && !i.numSocioDestino.equals("null")) {
			// i am the sender
			if (i.numFuncionarioRemetente.equals(prefs.getString("numFuncionario", "")))
				itemTextViewTitle.setText(R.string.me_label);
			else {
				itemTextViewTitle.setText(i.nicknameRemetente);
			}
		} else if (!i.numFuncionarioDestino.equals("null") && !i.numSocioRemetente.equals("null")){
			itemTextViewTitle.setText(i.nomeSocioRemetente);
		}

		// Captured so the listener can compare this row against lastview.
		final View currentView = view;
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Tapping a row other than the last one toggles its message, animating it when
				// opened, and hides the previous row's message. Tapping the same row again changes
				// nothing, but the row is still recorded.
				if (lastview != currentView) {
					if (itemTextViewMensagem.getVisibility() == View.GONE) {
						itemTextViewMensagem.setVisibility(View.VISIBLE);
						Animation animation = AnimationUtils.loadAnimation(context,
								R.anim.up_from_bottom);
						itemTextViewMensagem.startAnimation(animation);
					} else {
						itemTextViewMensagem.setVisibility(View.GONE);
					}
					if (lastview != null) {
						lastview.findViewById(R.id.itemTextViewMensagem).setVisibility(View.GONE);
					}
				}
				// putposition
				lastposition = position;
				// put view
				lastview = currentView;
			}
		});

		// On the first bind the last item opens and becomes lastview. After that, only a row whose
		// view and position both match the record stays open, which clears visibility left over on
		// recycled views.
		if (position == items.size() - 1 && lastview == null) {
			itemTextViewMensagem.setVisibility(View.VISIBLE);
			lastposition = position;
			lastview = view;
		} else if (lastview == view && position == lastposition) {
			itemTextViewMensagem.setVisibility(View.VISIBLE);
		} else {
			itemTextViewMensagem.setVisibility(View.GONE);
		}

		view.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// A row titled me_label passes notification_adapter_2 to deleteMessage, and any
				// other title passes notification_adapter_3.
				if (itemTextViewTitle.getText().toString().equals(context.getString(R.string.me_label))) {
					((VirtualGymNotificationDetails)context).deleteMessage(i,context.getString(R.string.notification_adapter_2));
				} else
					((VirtualGymNotificationDetails)context).deleteMessage(i,context.getString(R.string.notification_adapter_3));
				return true;
			}
		});

		// Every bind, including a rebind of a recycled row, plays up_from_bottom on the whole row.
		Animation animation = AnimationUtils.loadAnimation(context,
				R.anim.up_from_bottom);
		view.startAnimation(animation);

		return view;
	}
}
