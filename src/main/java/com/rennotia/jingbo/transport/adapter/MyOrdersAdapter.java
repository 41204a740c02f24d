/*
 * Binds OrderInfo entries to rows of a caller-supplied layout, showing order number, goods name,
 * date, transaction type, status and a route line. Each call fetches one OrderInfo by position and
 * fills every text view from it, taking the type, status and endpoints from the model's getters
 * rather than from raw fields. The constructor throws on a null list.
 */
package com.rennotia.jingbo.transport.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennotia.jingbo.transport.R;
import com.rennotia.jingbo.transport.model.OrderInfo;

import java.util.List;

public class MyOrdersAdapter extends BaseAdapter {
	List<OrderInfo> items;
	int layout;
	LayoutInflater inflater;
	
	public MyOrdersAdapter(List<OrderInfo> infos, int layout, LayoutInflater inflater) {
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
		if(convertView == null){
			convertView = inflater.inflate(layout, null);
		}
		// Fetched once here so that all six text views below come from the same item.
		OrderInfo order = items.get(position);
		
		TextView order_number = (TextView) convertView.findViewById(R.id.order_number);
		order_number.setText(order.orderId);
		
		TextView goods_name = (TextView) convertView.findViewById(R.id.goods_name);
		goods_name.setText(order.cgName);
		
		TextView deliver_date = (TextView) convertView.findViewById(R.id.deliver_date);
		deliver_date.setText(order.cgDate);
		
		TextView transaction_type =(TextView) convertView.findViewById(R.id.transaction_type);
		transaction_type.setText(order.getCgType());
		
		TextView order_status =(TextView) convertView.findViewById(R.id.order_status);
		order_status.setText(order.getOrderStatus());
		
		TextView start_target = (TextView) convertView.findViewById(R.id.start_target);
		// Joins origin and destination with an arrow; for example, from "A" and to "B" give "A ->
		// B", and a null endpoint is concatenated as the text "null".
		start_target.setText(order.getFrom()+" -> "+order.getTo());
		
		return convertView;
	}

}
