/*
 * Shows a list of users, one recycled row each with a name, member type text, registration date
 * and mobile number. The condition string picks which name field fills the first column, and
 * setCondition changes it for rows bound afterwards.
 */
package com.rennotia.jingbo.transport.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennotia.jingbo.transport.R;
import com.rennotia.jingbo.transport.model.UserInfo;

import java.util.List;

public class UserVerificationAdapter extends BaseAdapter {
	private List<UserInfo> items;
	private int layout;
	private LayoutInflater inflater;
	private String condition;

	public UserVerificationAdapter(List<UserInfo> items, int layout,
			LayoutInflater inflater, String condition) {
		this.items = items;
		this.layout = layout;
		this.inflater = inflater;
		this.condition = condition;
		if (items == null) {
			throw new IllegalArgumentException("MainMenuItem 数组不能为空");
		}
	}

	/**
	 * Only stores the value. Rows already on screen keep their text until they are bound again,
	 * for example after notifyDataSetChanged.
	 */
	public void setCondition(String condition) {
		this.condition = condition;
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
		if (convertView == null) {
			convertView = inflater.inflate(layout, null);
		}

		UserInfo user = items.get(index);

		TextView user_name = (TextView) convertView
				.findViewById(R.id.user_name);
		// Only realname shows userRealName; uname, phone, null and any other value all show
		// userName.
		if (TextUtils.equals(condition, "uname")) {
			user_name.setText(user.userName);
		} else if (TextUtils.equals(condition, "phone")) {
			user_name.setText(user.userName);
		} else if (TextUtils.equals(condition, "realname")) {
			user_name.setText(user.userRealName);
		} else {
			user_name.setText(user.userName);
		}

		TextView member_type = (TextView) convertView
				.findViewById(R.id.member_type);
		// The member type text comes from UserInfo's own conversion, not from this adapter.
		member_type.setText(user.getMemberTypeString());

		TextView register_date = (TextView) convertView
				.findViewById(R.id.register_date);
		register_date.setText(user.regDate);

		TextView phone_number = (TextView) convertView
				.findViewById(R.id.phone_number);
		phone_number.setText(user.mobile);

		return convertView;
	}
}
