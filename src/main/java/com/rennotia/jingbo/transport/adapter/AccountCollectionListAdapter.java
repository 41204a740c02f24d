/*
 * Adapts a list of BalanceInfo records to a ListView row per record. The constructor takes the
 * list, a row layout id and an inflater. getView inflates the row only when no recycled view is
 * offered, then fills five text fields from the record at the given position. Count, item and id
 * all come straight from the list index.
 */
package com.rennotia.jingbo.transport.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennotia.jingbo.transport.R;
import com.rennotia.jingbo.transport.model.BalanceInfo;

import java.util.List;

/**
 * Position doubles as the item id, so ids shift when the list is reordered.
 */
public class AccountCollectionListAdapter extends BaseAdapter {

	List<BalanceInfo> items;
	int layout;
	LayoutInflater inflater;

	public AccountCollectionListAdapter(List<BalanceInfo> items, int layout,
			LayoutInflater inflater) {
		this.items = items;
		this.layout = layout;
		this.inflater = inflater;

		// A null list is rejected here, so getCount and getView can assume a list; an empty list
		// simply yields zero rows.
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
		// A recycled row is reused as is; every field below is overwritten each call, so no text
		// from the previous record survives.
		if (convertView == null) {
			convertView = inflater.inflate(layout, null);
		}

		final BalanceInfo balance = items.get(position);

		TextView goods_name = (TextView) convertView
				.findViewById(R.id.goods_name);
		goods_name.setText(balance.getCgName());

		TextView goods_owner = (TextView) convertView
				.findViewById(R.id.goods_owner);
		goods_owner.setText(balance.getCgUserName());

		TextView goods_transfer = (TextView) convertView
				.findViewById(R.id.goods_transfer);
		goods_transfer.setText(balance.getCarUserName());

		TextView goods_balance = (TextView) convertView
				.findViewById(R.id.goods_balance);
		// Concatenating an empty string gives setText the amount's text form, for example 250.0
		// becomes "250.0".
		goods_balance.setText(balance.getAmount() + "");

		TextView pay_date = (TextView) convertView.findViewById(R.id.pay_date);
		pay_date.setText(balance.getSettleTime());

		return convertView;
	}

}
