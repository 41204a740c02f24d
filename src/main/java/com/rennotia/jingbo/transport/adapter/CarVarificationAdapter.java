/*
 * Displays TruckInfo records in a ListView, one row per truck, showing plate, type, owner and
 * owner phone. The constructor also stores a condition string alongside the list, layout and
 * inflater. getView reuses the offered row or inflates the layout, then fills the four fields from
 * the record at that position.
 */
package com.rennotia.jingbo.transport.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennotia.jingbo.transport.R;
import com.rennotia.jingbo.transport.model.TruckInfo;

import java.util.List;

public class CarVarificationAdapter extends BaseAdapter {
	private List<TruckInfo> items;
	private int layout;
	private LayoutInflater inflater;
	private String condition;

	public CarVarificationAdapter(List<TruckInfo> items, int layout,
			LayoutInflater inflater, String condition) {
		this.items = items;
		this.layout = layout;
		this.inflater = inflater;
		this.condition = condition;

		// Null lists are refused with IllegalArgumentException; the other arguments are not
		// checked.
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
		// Ids equal positions, so they are stable only while the list order is unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Passing no parent means the root layout parameters come from the ListView, not the
			// row XML.
			convertView = inflater.inflate(layout, null);
		}

		final TruckInfo car = items.get(position);

		TextView licence_plate = (TextView) convertView
				.findViewById(R.id.licence_plate);
		licence_plate.setText(car.carPlate);

		TextView car_type = (TextView) convertView.findViewById(R.id.car_type);
		car_type.setText(car.carType);

		TextView user_name = (TextView) convertView
				.findViewById(R.id.user_name);
		user_name.setText(car.carOwner);

		TextView phone_number = (TextView) convertView
				.findViewById(R.id.phone_number);
		// The owner phone is shown as stored, with no formatting applied.
		phone_number.setText(car.carOwnerTel);

		return convertView;
	}
}
