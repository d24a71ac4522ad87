package com.syrevan.FMFitnessMove.library;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrevan.FMFitnessMove.MainActivity;
import com.syrevan.FMFitnessMove.R;
import com.syrevan.FMFitnessMove.VirtualGymListNotificationsActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * List adapter for the conversation list; each row shows sender, subject and date, and greys out
 * unread messages received by the current employee.
 */
public class CustomListViewNotificationsAdapter extends BaseAdapter {

	Context context;
	LayoutInflater inflater;
	List<VirtualGymListNotificationsActivity.Notification> items;
	private int lastPosition = -1;

	public CustomListViewNotificationsAdapter(Activity activity, List<VirtualGymListNotificationsActivity.Notification> items) {
		this.items = items;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		context = activity;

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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// getting notification data for the row
		final VirtualGymListNotificationsActivity.Notification i = items.get(position);

		View view;
		
		// A recycled row is reused as is, so every visual property set below must be set on both
		// branches or it carries over from the previous row.
		if (convertView == null)
			view = inflater.inflate(R.layout.item_list_notification, null);
		else
			view = convertView;

		// get reference to ImageView
		RelativeLayout itemRelativeLayoutExercises = (RelativeLayout) view
				.findViewById(R.id.itemRelativeLayoutExercises);
		ImageView itemImageViewExercise = (ImageView) view
				.findViewById(R.id.itemImageViewExercise);

		// get reference to TextView
		TextView itemTextViewTitle = (TextView) view
				.findViewById(R.id.itemTextViewTitle);
		TextView itemTextViewAssunto = (TextView) view
				.findViewById(R.id.itemTextViewAssunto);
		TextView itemTextViewData = (TextView) view
				.findViewById(R.id.itemTextViewData);
		// Missing fields arrive as the literal string "null", not as Java null, so they are
		// compared with equals("null").
		if (i.fk_idFuncionarioMensagensAssunto.equals("null")) {
			itemTextViewAssunto.setText(R.string.no_subject_label);
		} else
			itemTextViewAssunto.setText(i.assunto);

		// Server timestamps such as "2020-03-05 14:07:00" are shown as "05 de março de 2020 -
		// 14:07" in the device locale; on a parse failure the date text keeps whatever the
		// recycled row held.
		SimpleDateFormat formatDateFrom = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat formatDateTo = new SimpleDateFormat(
				"dd 'de' MMMM 'de' yyyy '-' HH:mm");
		try {
			itemTextViewData
					.setText(formatDateTo.format(formatDateFrom.parse(i.data_registo)));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		SharedPreferences prefs = context.getSharedPreferences(
				"com.ovg_manager", Context.MODE_PRIVATE);

		// Three cases: employee to employee, employee to client, and client to employee; any other
		// combination leaves the title unchanged.
		if (!i.numFuncionarioRemetente.equals("null") && !i.numFuncionarioDestino.equals("null"))// message between employees
		{
			if (i.numFuncionarioRemetente.equals(prefs.getString("numFuncionario", ""))) {
				// A count of "0" or "1" shows the plain name; any other value appends the message
				// count to the title.
				if (!i.countMensagens.equals("0") && !i.countMensagens.equals("1" ))
					itemTextViewTitle.setText(String.format(context.getString(R.string.notification_adapter_1),i.countMensagens));
				else
					itemTextViewTitle.setText(R.string.me_label);
			} else {
				// received message
				if (!i.countMensagens.equals("0") && !i.countMensagens.equals("1")) // if it has a
																			// number of
																			// messages
					itemTextViewTitle.setText(i.nicknameRemetente + " ("
							+ i.countMensagens + ")");
				else
					itemTextViewTitle.setText(i.nicknameRemetente);
			}
		} else if (!i.numFuncionarioRemetente.equals("null") && !i.numSocioDestino.equals("null")) {
			// i am the sender
			if (i.numFuncionarioRemetente.equals(prefs.getString("numFuncionario", ""))) {
				if (!i.countMensagens.equals("0") && !i.countMensagens.equals("1"))
					itemTextViewTitle.setText(String.format(context.getString(R.string.notification_adapter_1),i.countMensagens));
				else
					itemTextViewTitle.setText(R.string.me_label);
			}
		} else if (!i.numFuncionarioDestino.equals("null") && !i.numSocioRemetente.equals("null")){
			// received Message
			if (!i.countMensagens.equals("0") && !i.countMensagens.equals("1")) // if it has a number of messages
				itemTextViewTitle.setText(i.nomeSocioRemetente + " ("+ i.countMensagens + ")");
			else
				itemTextViewTitle.setText(i.nomeSocioRemetente);
		}

		// Only messages the current employee did not send can be unread; both branches reset the
		// background and typeface so recycled rows do not keep the bold style.
		if (!i.numFuncionarioRemetente.equals(prefs.getString("numFuncionario", ""))) {
			if (i.statusLeitura.equals("0")) {
				view.setBackgroundColor(Color.argb(64, 184, 184, 184));// cinzento
				itemTextViewTitle.setTypeface(Typeface.DEFAULT_BOLD);
				itemTextViewAssunto.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				view.setBackgroundColor(Color.TRANSPARENT);
				itemTextViewTitle.setTypeface(Typeface.DEFAULT);
				itemTextViewAssunto.setTypeface(Typeface.DEFAULT);
			}
		} else {
			view.setBackgroundColor(Color.TRANSPARENT);
			itemTextViewTitle.setTypeface(Typeface.DEFAULT);
			itemTextViewAssunto.setTypeface(Typeface.DEFAULT);
		}

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Assumes the context is a MainActivity whose container currently holds
				// VirtualGymListNotificationsActivity; otherwise the cast throws.
				VirtualGymListNotificationsActivity fragment = (VirtualGymListNotificationsActivity) ((MainActivity) context).getSupportFragmentManager().findFragmentById(R.id.container);
				fragment.startDetailsActivity(i);
			}
		});
		view.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				
				VirtualGymListNotificationsActivity fragment = (VirtualGymListNotificationsActivity) ((MainActivity) context).getSupportFragmentManager().findFragmentById(R.id.container);
				fragment.deleteConversation(i);
				
				// Returning false lets the click handling continue after the long press.
				return false;
			}
		});

		Animation animation = AnimationUtils.loadAnimation(context,
				R.anim.up_from_bottom);
		view.startAnimation(animation);
		// lastPosition is recorded but the animation still runs for every bound row.
		lastPosition = position;

		return view;
	}
	
}
