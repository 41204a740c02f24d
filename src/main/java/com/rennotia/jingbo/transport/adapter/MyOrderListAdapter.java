/*
 * Binds a list of Order objects to rows of a caller-supplied layout, showing each order's id, from
 * and to addresses and status text. The list is held by reference, so the row count and contents
 * follow whatever the caller's list holds when the list view asks, and a null list makes the
 * constructor throw.
 */
package com.rennotia.jingbo.transport.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennotia.jingbo.transport.R;
import com.rennotia.jingbo.transport.model.Order;

import java.util.List;

public class MyOrderListAdapter extends BaseAdapter {
	List<Order> items;
	int layout;
	LayoutInflater inflater;

	public MyOrderListAdapter(List<Order> models, int layout, LayoutInflater inflater) {
		super();
		this.items = models;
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
		// The row id is simply the position, so an id follows the slot and not the order if the
		// list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is; otherwise a new one is inflated without a parent, and
		// the four text views are looked up again on every call either way.
		if (convertView == null) {
			convertView = inflater.inflate(layout, null);
		}

		TextView order_name_txt = (TextView) convertView.findViewById(R.id.order_name_txt);
		order_name_txt.setText(items.get(position).orderId);

		TextView from_txt = (TextView) convertView.findViewById(R.id.from_txt);
		from_txt.setText(items.get(position).fromAddress);

		TextView to_txt = (TextView) convertView.findViewById(R.id.to_txt);
		to_txt.setText(items.get(position).toAddress);

		TextView order_type_txt = (TextView) convertView.findViewById(R.id.order_type_txt);
		order_type_txt.setText(items.get(position).getOrderStatus());

		return convertView;
	}
}
