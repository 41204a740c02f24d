/*
 * Binds CarSourceInfo records to ListView rows. getView takes the record at the position once,
 * then writes route, contact, departure time, plate and car type into text views found in a
 * recycled or newly inflated row. Counts and ids map directly onto the list.
 */
package com.rennotia.jingbo.transport.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennotia.jingbo.transport.R;
import com.rennotia.jingbo.transport.model.CarSourceInfo;

import java.util.List;

public class CarSourceListAdapter extends BaseAdapter {
	List<CarSourceInfo> items;
	int layout;
	LayoutInflater inflater;

	public CarSourceListAdapter(List<CarSourceInfo> items, int layout,
			LayoutInflater inflater) {
		this.items = items;
		this.layout = layout;
		this.inflater = inflater;

		// A null list throws at construction; an empty one is valid.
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
			// Inflation happens only for the first use of a row; later calls rebind the same view.
			convertView = inflater.inflate(layout, null);
		}

		// The record is fetched once and reused for every field below.
		CarSourceInfo car = items.get(position);

		TextView start_target_txt = (TextView) convertView
				.findViewById(R.id.start_target_txt);
		// Getters give the route ends, joined with an arrow, e.g. "X→Y".
		start_target_txt.setText(car.getFrom() + "→" + car.getTo());

		TextView user_name = (TextView) convertView
				.findViewById(R.id.user_name);
		user_name.setText(car.linkMan);

		TextView car_departure_date = (TextView) convertView
				.findViewById(R.id.car_departure_date);
		car_departure_date.setText(car.carTime);

		TextView licence_plate = (TextView) convertView
				.findViewById(R.id.licence_plate);
		licence_plate.setText(car.carPlate);

		TextView car_type = (TextView) convertView.findViewById(R.id.car_type);
		car_type.setText(car.carType);

		// Every text view is rewritten above, so the reused row holds only this record's data.
		return convertView;
	}

}
