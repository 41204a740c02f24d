/*
 * Binds each MainMenuItem's icon resource and title to the menu_icon and menu_txt views of the
 * given layout, reusing the row view the list passes back; positions double as ids, and the list
 * is kept as given.
 */
package com.rennotia.jingbo.transport.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennotia.jingbo.transport.R;
import com.rennotia.jingbo.transport.model.MainMenuItem;

import java.util.List;

/**
 * Lists menu entries with their icon and label.
 */
public class MainMenuAdapter extends BaseAdapter {
	List<MainMenuItem> items;
	int layout;
	LayoutInflater inflater;

	public MainMenuAdapter(List<MainMenuItem> items, int layout, LayoutInflater inflater) {
		super();
		this.items = items;
		this.layout = layout;
		this.inflater = inflater;
		// Null is refused up front so getCount and getView never check it; an empty list shows no
		// rows.
		if (items == null) {
			throw new IllegalArgumentException("MainMenuItem 数组不能为空");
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
		MainMenuItem item = items.get(position);
		// Both views are looked up on every bind, so any layout passed in must contain both ids.
		ImageView menu_icon = (ImageView) convertView.findViewById(R.id.menu_icon);
		menu_icon.setImageResource(item.getIcon());
		TextView menu_txt = (TextView) convertView.findViewById(R.id.menu_txt);
		menu_txt.setText(item.getTitle());
		return convertView;
	}

}
