/*
 * Shows CarInfo records as ListView rows. getView reuses or inflates a row and reads each record's
 * public fields and route getters into fixed text views. It then hides both action buttons of the
 * row layout, so rows from this adapter never offer those actions. Count, item and id are taken
 * directly from the list and its indices.
 */
package com.rennotia.jingbo.transport.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.rennotia.jingbo.transport.R;
import com.rennotia.jingbo.transport.model.CarInfo;

import java.util.List;

public class CarListAdapter extends BaseAdapter {
	List<CarInfo> items;
	int layout;
	LayoutInflater inflater;

	public CarListAdapter(List<CarInfo> items, int layout,
			LayoutInflater inflater) {

		this.items = items;
		this.layout = layout;
		this.inflater = inflater;

		// Null input fails fast; an empty list is allowed and gives an empty list view.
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

		TextView target_txt = (TextView) convertView
				.findViewById(R.id.target_txt);
		// The route is shown as origin and destination joined by an arrow, e.g. from "A" to "B"
		// gives "A→B".
		target_txt.setText(items.get(position).getFrom() + "→"
				+ items.get(position).getTo());

		TextView username_txt = (TextView) convertView
				.findViewById(R.id.username_txt);
		// Public fields are read directly, so a null field shows as empty text rather than
		// failing.
		username_txt.setText(items.get(position).linkMan);

		TextView goods_name_txt = (TextView) convertView
				.findViewById(R.id.goods_name_txt);
		goods_name_txt.setText(items.get(position).carPlate);

		TextView goods_quantity_txt = (TextView) convertView
				.findViewById(R.id.goods_quantity_txt);
		goods_quantity_txt.setText(items.get(position).carType);

		TextView user_type_txt = (TextView) convertView
				.findViewById(R.id.user_type_txt);
		user_type_txt.setText(items.get(position).phone);

		TextView des_value_txt = (TextView) convertView
				.findViewById(R.id.des_value_txt);
		des_value_txt.setText(items.get(position).carComment);

		TextView date_txt = (TextView) convertView.findViewById(R.id.date_txt);
		date_txt.setText(items.get(position).carTime);

		Button jingjia_btn = (Button) convertView.findViewById(R.id.jingjia_btn);
		// GONE removes the first button from layout, letting the neighbouring views take its
		// space.
		jingjia_btn.setVisibility(View.GONE);
		Button qiangdan_btn = (Button) convertView.findViewById(R.id.qiangdan_btn);
		// INVISIBLE hides the second button but keeps its space, so the row keeps its width.
		qiangdan_btn.setVisibility(View.INVISIBLE);
		
		return convertView;
	}

}
