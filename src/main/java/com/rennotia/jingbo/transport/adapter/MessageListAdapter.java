/*
 * Fills time_txt and message_txt of each row from messageTime and sysMessage, reusing the row view
 * the list passes back; ids equal positions, and the caller's list is used directly.
 */
package com.rennotia.jingbo.transport.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennotia.jingbo.transport.R;
import com.rennotia.jingbo.transport.model.MyMessage;

import java.util.List;

/**
 * Lists the user's messages with their time and text.
 */
public class MessageListAdapter extends BaseAdapter {
	List<MyMessage> items;
	int layout;
	LayoutInflater inflater;

	public MessageListAdapter(List<MyMessage> items, int layout, LayoutInflater inflater) {
		super();
		this.items = items;
		this.layout = layout;
		this.inflater = inflater;

		// Rejecting null here lets getCount and getView use the list without checks; an empty list
		// shows nothing.
		if (items == null) {
			throw new IllegalArgumentException("MyMessage 数组不能为空");
		}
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
		if (convertView == null) {
			convertView = inflater.inflate(layout, null);
		}

		MyMessage message = items.get(position);

		TextView time_txt = (TextView) convertView.findViewById(R.id.time_txt);
		// Both texts are set on every bind, so a recycled row never keeps an earlier message.
		time_txt.setText(message.messageTime);

		TextView message_txt = (TextView) convertView.findViewById(R.id.message_txt);
		message_txt.setText(message.sysMessage);
		return convertView;
	}

}
