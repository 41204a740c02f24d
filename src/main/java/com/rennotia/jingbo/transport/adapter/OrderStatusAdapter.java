/*
 * Binds orderDate and orderComment of each entry to the order_date and order_comment views,
 * reusing the row view the list passes back; item ids are positions, and the caller's list is kept
 * as it is.
 */
package com.rennotia.jingbo.transport.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennotia.jingbo.transport.R;
import com.rennotia.jingbo.transport.model.OrderStatusComment;

import java.util.List;

/**
 * Lists an order's status entries with their date and comment, in the order given.
 */
public class OrderStatusAdapter extends BaseAdapter {
	List<OrderStatusComment> items;
	int layout;
	LayoutInflater inflater;

	public OrderStatusAdapter(List<OrderStatusComment> items, int layout, LayoutInflater inflater) {
		this.items = items;
		this.layout = layout;
		this.inflater = inflater;
		// Null is refused so later calls can use the list unchecked; an empty history gives zero
		// rows.
		if (items == null) {
			throw new IllegalArgumentException("OrderStatusComment 数组不能为空");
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
		OrderStatusComment status = items.get(position);
		TextView order_date = (TextView) convertView.findViewById(R.id.order_date);
		// Both fields default to empty strings in OrderStatusComment, so an entry left unset shows
		// blank text.
		order_date.setText(status.orderDate);
		TextView order_comment = (TextView) convertView.findViewById(R.id.order_comment);
		order_comment.setText(status.orderComment);
		return convertView;
	}
}
