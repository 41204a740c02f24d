/*
 * Backs an editable list of split-order rows that show each row's plate, phone and driver, with a
 * delete button per row. setCarInfo fills a row from a chosen CarInfo and marks it submittable,
 * and hasCarInfo checks whether a plate is already in use. Each change redraws the list through
 * notifyDataSetChanged.
 */
package com.rennotia.jingbo.transport.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennotia.jingbo.transport.R;
import com.rennotia.jingbo.transport.model.CarInfo;
import com.rennotia.jingbo.transport.model.SplitOrder;

import java.util.List;

public class SplitOrderListAdapter extends BaseAdapter {
	List<SplitOrder> items;
	int layout;
	LayoutInflater inflater;

	public SplitOrderListAdapter(List<SplitOrder> items, int layout,LayoutInflater inflater) {
		this.items = items;
		this.layout = layout;
		this.inflater = inflater;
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
	public View getView(int index, View convertView, ViewGroup parent) {
		if(convertView==null ){
			convertView = inflater.inflate(layout,null);
		}
		TextView plate_txt = (TextView)convertView.findViewById(R.id.plate_no_txt);
		plate_txt.setText(items.get(index).plate);
		TextView phone_txt = (TextView)convertView.findViewById(R.id.phone_no_txt);
		phone_txt.setText(items.get(index).phone);
		TextView driver_txt = (TextView)convertView.findViewById(R.id.driver_txt);
		driver_txt.setText(items.get(index).driverName);
		TextView delete_txt = (TextView)convertView.findViewById(R.id.delete_btn);
		// The position is stored in the tag when the row is bound and read back on click; each
		// redraw after a removal rebinds the tags to the new positions.
		delete_txt.setTag(index);
		delete_txt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Deletion is refused while only one row remains, so this button never empties the
				// list.
				if(items.size()>1){
					final int index = (Integer)v.getTag();
					items.remove(index);
					notifyDataSetChanged();
				}
			}
		});
		
		return convertView;
	}
	
	public void setCarInfo(int index,CarInfo info){
		// Indexes past the end are ignored. For example, with 3 rows, index 2 is filled and index
		// 3 is skipped.
		if(items.size()-1>=index){
			items.get(index).plate = info.carPlate;
			items.get(index).phone = info.carTelNo;
			items.get(index).driverName = info.driverName;
			items.get(index).canSubmit = true;
			notifyDataSetChanged();
		}
	}
	
	public boolean hasCarInfo(CarInfo info){
		boolean result = false;
		for(SplitOrder order:items){
			// Matches on the plate alone using TextUtils.equals, which treats two nulls as equal.
			if(TextUtils.equals(order.plate, info.carPlate)){
				result = true;
				break;
			}
		}
		return result;
	}

}
