/*
 * Binds TruckInfo entries to rows showing licence plate, vehicle type, owner name and owner phone
 * number. Each call takes one TruckInfo by position and copies four string fields into text views
 * of the caller-supplied layout, and the constructor throws on a null list.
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

public class MyTrucksAdapter extends BaseAdapter {
	List<TruckInfo> items;
	int layout;
	LayoutInflater inflater;
	
	public MyTrucksAdapter(List<TruckInfo> infos, int layout, LayoutInflater inflater) {
		super();
		this.items = infos;
		this.layout = layout;
		this.inflater = inflater;
		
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
		// A recycled row is reused if given, else one is inflated without a parent; since all four
		// text views are set on each call, no value from a previous truck remains.
		if(convertView == null){
			convertView = inflater.inflate(layout, null);
		}
		
		TruckInfo car = items.get(position);
		
		TextView licence_plate = (TextView) convertView.findViewById(R.id.licence_plate);
		licence_plate.setText(car.carPlate);
		
		TextView car_type = (TextView) convertView.findViewById(R.id.car_type);
		car_type.setText(car.carType);
		
		TextView user_name = (TextView) convertView.findViewById(R.id.user_name);
		user_name.setText(car.carOwner);
		
		TextView phone_number = (TextView) convertView.findViewById(R.id.phone_number);
		phone_number.setText(car.carOwnerTel);
		return convertView;
	}

}
