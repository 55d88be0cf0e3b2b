/*
 * Turns each NotificationMessage in a list into a row of the notification list. getView reuses a
 * recycled row or inflates a new one, then fills in the text, time and icons and styles the row by
 * status. Each row's checkbox mirrors the message's read flag, so that flag also serves as the
 * selection state, and clearSelection clears it on every message and redraws. The hosting context
 * must be a NotificationMessageCenterScreen, because it becomes the click listener of every
 * checkbox.
 */
package com.brinetia.mobileclient.notifications;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.StringUtils;

import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.screens.NotificationMessageCenterScreen;

import java.util.List;

public class NotificationMessageAdapter extends ArrayAdapter<NotificationMessage> {
	private final Context context;
	private List<NotificationMessage> messages;

	public NotificationMessageAdapter(Context context,
			int resource, List<NotificationMessage> objects) {
		super(context, resource, objects);
		this.context = context;
		// Kept so that getView and clearSelection can reach messages by position in the list
		// object handed to the constructor.
		this.messages = objects;
	}

	public void clearSelection() {
		for (NotificationMessage message : messages) {
			message.setRead(false);
		}
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		if (convertView == null) {

			// get layout from XML file
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// assign view to conversion variable rowView
			rowView = (LinearLayout) inflater.inflate(
					R.layout.notification_listactivity_row, parent, false);
		}

		TextView messageText = rowView.findViewById(R.id.messageText);
		TextView messageDate = rowView.findViewById(R.id.messageDate);

		CheckBox selectMessage = rowView
				.findViewById(R.id.selectMessage);

		ImageView priorityIcon = rowView.findViewById(R.id.priority_icon);
		ImageView attachIcon = rowView.findViewById(R.id.attachIcon);

		// Rows are recycled, so the tag and listener are set again on every call; the tag carries
		// this row's current position for the shared listener.
		selectMessage.setTag(position);
		// The cast throws ClassCastException unless the adapter was created with that screen as
		// its context.
		selectMessage.setOnClickListener((NotificationMessageCenterScreen) this.context);

		TextView messageSubject = rowView
				.findViewById(R.id.messageSubject);

		NotificationMessage message = messages.get(position);

		// getStatus must not return null here, because equals is called on it; one status value
		// gets the bold subject on white and every other value the normal subject on light gray.
		if (message.getStatus().equals("")) {
			messageSubject.setTypeface(null, Typeface.BOLD);
			rowView.setBackgroundColor(Color.WHITE);
		} else {
			messageSubject.setTypeface(null, Typeface.NORMAL);
			rowView.setBackgroundColor(Color.LTGRAY);
		}

		messageSubject.setText(message.getSubject());

		if (message.isHighPriority()) {
			priorityIcon.setVisibility(View.VISIBLE);
		} else {
			priorityIcon.setVisibility(View.INVISIBLE);
		}
		messageText.setText(message.getText());
		messageDate.setText(message.getFormattedTime());

		// GONE frees the icon's space when no app name is set, while the priority icon above uses
		// INVISIBLE and keeps its slot.
		if (StringUtils.isEmpty(message.getAppName())) {
			attachIcon.setVisibility(View.GONE);
		} else {
			attachIcon.setVisibility(View.VISIBLE);
		}

		// reselect after adapter refresh
		if (message.isRead()) {
			// Both states are set explicitly because a recycled row still holds the checkbox state
			// of the message it showed before.
			selectMessage.setChecked(true);
		} else {
			selectMessage.setChecked(false);
		}
		return rowView;
	}
}
