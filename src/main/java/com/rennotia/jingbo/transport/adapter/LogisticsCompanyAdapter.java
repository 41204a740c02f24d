/*
 * Keeps the caller's list itself rather than a copy of it and returns positions as item ids;
 * getView reuses the row view the list passes back and only replaces its text.
 */
package com.rennotia.jingbo.transport.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennotia.jingbo.transport.model.UserInfo;

import java.util.List;

/**
 * Spinner entries of logistics companies, each shown by its name (userRealName); the layout is a
 * bare TextView. A company without a name, such as the blank first entry, shows as empty.
 */
public class LogisticsCompanyAdapter extends BaseAdapter {
	List<UserInfo> items;
	int layout;
	LayoutInflater inflater;

	public LogisticsCompanyAdapter(List<UserInfo> items, int layout, LayoutInflater inflater) {
		this.items = items;
		this.layout = layout;
		this.inflater = inflater;
		// The check comes after the fields are set, but the throw means no adapter is built; an
		// empty list is allowed and gives zero entries.
		if (items == null) {
			throw new IllegalArgumentException("UserInfo 数组不能为空");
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
		((TextView) convertView).setText(items.get(position).userRealName);
		return convertView;
	}

}
