/*
 * Binds getLabel and getValue of each SubmitModel to label_txt and value_txt, reusing the row view
 * the list passes back; nothing in the row writes to the model, and item ids are positions.
 */
package com.rennotia.jingbo.transport.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennotia.jingbo.transport.R;
import com.rennotia.jingbo.transport.model.SubmitModel;

import java.util.List;

/**
 * Shows each SubmitModel as a label and its value, read only.
 */
public class SimpleReadOnlyAdapter extends BaseAdapter {
	List<SubmitModel> items;
	int layout;
	LayoutInflater inflater;

	public SimpleReadOnlyAdapter(List<SubmitModel> items, int layout, LayoutInflater inflater) {
		this.items = items;
		this.layout = layout;
		this.inflater = inflater;
		// A null list is refused here so later calls need no check; an empty one shows no rows.
		if (items == null) {
			throw new IllegalArgumentException("SubmitModel 数组不能为空");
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
		SubmitModel model = items.get(position);
		// Both views are set on every bind, so a recycled row shows only the current model's label
		// and value.
		TextView label_txt = (TextView) convertView.findViewById(R.id.label_txt);
		label_txt.setText(model.getLabel());
		TextView value_txt = (TextView) convertView.findViewById(R.id.value_txt);
		value_txt.setText(model.getValue());
		return convertView;
	}

}
