/*
 * Shows a read-only list of CarInfo entries for picking a car, one recycled row each with the
 * plate, phone number and driver name.
 */
package com.rennotia.jingbo.transport.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennotia.jingbo.transport.R;
import com.rennotia.jingbo.transport.model.CarInfo;

import java.util.List;

public class SplitOrderPlateChoiceAdapter extends BaseAdapter {
	List<CarInfo> items;
	int layout;
	LayoutInflater inflater;

	public SplitOrderPlateChoiceAdapter(List<CarInfo> items, int layout,LayoutInflater inflater) {
		this.items = items;
		this.layout = layout;
		this.inflater = inflater;
		// A null list is rejected at construction, so the other methods can use items without
		// checking.
		if (items == null) {
			throw new IllegalArgumentException("SubmitModel 数组不能为空");
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public CarInfo getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		// Rows are recycled, and all three text fields are rewritten on each bind, so no value
		// carries over from a previous position.
		if(convertView==null ){
			convertView = inflater.inflate(layout,null);
		}
		TextView plate_txt = (TextView)convertView.findViewById(R.id.plate_no_txt);
		plate_txt.setText(items.get(index).carPlate);
		TextView phone_txt = (TextView)convertView.findViewById(R.id.phone_no_txt);
		phone_txt.setText(items.get(index).carTelNo);
		TextView driver_txt = (TextView)convertView.findViewById(R.id.driver_txt);
		driver_txt.setText(items.get(index).driverName);
		
		return convertView;
	}

}
