/*
 * Binds MyTask entries to rows showing the task name, start and end locations, and a status label.
 * The name and locations are copied straight from fields, while the label is derived from the
 * numeric mStatus on every call.
 */
package com.rennotia.jingbo.transport.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennotia.jingbo.transport.R;
import com.rennotia.jingbo.transport.model.MyTask;

import java.util.List;

public class MyTaskListAdapter extends BaseAdapter {
	List<MyTask> items;
	int layout;
	LayoutInflater inflater;

	public MyTaskListAdapter(List<MyTask> models, int layout, LayoutInflater inflater) {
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(layout, null);
		}

		TextView order_name_txt = (TextView) convertView.findViewById(R.id.order_name_txt);
		order_name_txt.setText(items.get(position).cgName);

		TextView from_txt = (TextView) convertView.findViewById(R.id.from_txt);
		from_txt.setText(items.get(position).cgFLocation);

		TextView to_txt = (TextView) convertView.findViewById(R.id.to_txt);
		to_txt.setText(items.get(position).cgTLocation);

		TextView order_type_txt = (TextView) convertView.findViewById(R.id.order_type_txt);
		// Default label, kept when mStatus matches none of the cases below, for example 0 or 6.
		String status = "任务状态";
		
		// Codes 1 to 5 map to pending, in progress, completed, loaded and cancelled; for example,
		// mStatus 3 shows the completed label.
		switch (items.get(position).mStatus) {
		case 1:
			status = "待执行";
			break;
		case 2:
			status = "执行中";
			break;
		case 3:
			status = "已完成";
			break;
		case 4:
			status = "已装车";
			break;
		case 5:
			status = "已取消";
			break;

		default:
			break;
		}
		
		// The label is set on every call, so a recycled row never keeps the previous task's
		// status.
		order_type_txt.setText(status);
		return convertView;
	}
}
