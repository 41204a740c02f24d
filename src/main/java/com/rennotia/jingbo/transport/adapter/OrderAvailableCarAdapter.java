/*
 * Lists the trucks available for an order inside a DispatchOrderActivity, letting the user tick
 * trucks and ask the server for a truck's track. Each row's checkbox writes a 0/1 selected flag
 * back into the shared TruckInfo list and then syncs the activity's check-all box from that list.
 * The check-car button posts the plate through the activity's HTTP task, then shows an error
 * dialog or opens CarLocationActivity with the raw response.
 */
package com.rennotia.jingbo.transport.adapter;

import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennotia.jingbo.transport.CarLocationActivity;
import com.rennotia.jingbo.transport.DispatchOrderActivity;
import com.rennotia.jingbo.transport.R;
import com.rennotia.jingbo.transport.model.JsonResult;
import com.rennotia.jingbo.transport.model.OrderInfo;
import com.rennotia.jingbo.transport.model.TruckInfo;
import com.rennotia.jingbo.transport.model.UserTrackInfo;
import com.rennotia.jingbo.transport.network.HttpTask;
import com.rennotia.jingbo.transport.network.HttpUtils;
import com.rennotia.jingbo.transport.network.ServerAddress;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderAvailableCarAdapter extends BaseAdapter {
	private List<TruckInfo> items;
	private int layout;
	private LayoutInflater inflater;
	private OrderInfo order;
	private DispatchOrderActivity activity;

	/**
	 * Caches a row's child views; it is stored as the row's tag on first inflation and read back
	 * when the row is recycled.
	 */
	class ViewHolder {
		CheckBox checkBox;
		TextView licence_plate;
		TextView user_name;
		TextView car_type;
		TextView phone_number;
		Button check_car;
		LinearLayout left_column;
	}

	public OrderAvailableCarAdapter(DispatchOrderActivity activity,
			List<TruckInfo> models, int layout, LayoutInflater inflater,
			OrderInfo order) {
		super();
		this.activity = activity;
		this.items = models;
		this.layout = layout;
		this.inflater = inflater;
		this.order = order;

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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Final copy of the position, captured by the listeners below so they act on the item this
		// row showed when it was last bound.
		final int index = position;
		if (convertView == null) {
			convertView = inflater.inflate(layout, null);
			viewHolder = new ViewHolder();
			viewHolder.checkBox = (CheckBox) convertView
					.findViewById(R.id.checkbox);

			viewHolder.licence_plate = (TextView) convertView
					.findViewById(R.id.licence_plate);

			viewHolder.user_name = (TextView) convertView
					.findViewById(R.id.user_name);

			viewHolder.car_type = (TextView) convertView
					.findViewById(R.id.car_type);

			viewHolder.phone_number = (TextView) convertView
					.findViewById(R.id.phone_number);

			viewHolder.left_column = (LinearLayout) convertView
					.findViewById(R.id.left_column);

			viewHolder.check_car = (Button) convertView
					.findViewById(R.id.check_car);

			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		TruckInfo car = items.get(position);
		// The listener is replaced before setChecked runs, so a recycled row's old listener, which
		// captured another index, cannot write this row's state into another item; setChecked may
		// fire the new listener, which writes back the same value and refreshes check-all.
		viewHolder.checkBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							Log.e("checkbox", index + " is checked");
							items.get(index).setSelected(1);
						} else {
							Log.e("checkbox", index + " not checked");
							items.get(index).setSelected(0);
						}

						updateCheckAllStatus();
					}
				});
		if (items.get(position).getSelected() == 0) {
			viewHolder.checkBox.setChecked(false);
		} else {
			viewHolder.checkBox.setChecked(true);
		}
		viewHolder.licence_plate.setText(car.carPlate);

		viewHolder.user_name.setText(car.driverName);

		viewHolder.car_type.setText("");

		viewHolder.phone_number.setText(car.carTelNo);

		// Hides the checkbox column, keeping its space in the layout, for orders whose status is
		// 1.
		if (order.orderStatus == 1) {
			viewHolder.left_column.setVisibility(View.INVISIBLE);
		}

		viewHolder.check_car.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.e("OrderAvailableCarAdapter", "获取车辆位置");

				Map<String, String> map = new HashMap<String, String>();
				map.put("plate", items.get(index).carPlate);
				Log.e("参数：车牌", items.get(index).carPlate);

				HttpUtils.RequestData data = new HttpUtils.RequestData();
				// The body carries only this row's plate, sent to the car-track endpoint on the
				// configured host.
				data.uri = ServerAddress.HOST + "member/getcartrack.shtml";
				data.body = HttpUtils.generateBody(map);

				activity.startHttpTask(new HttpTask.TaskResultListener() {

					@Override
					public void result(HttpUtils.ResposneBundle bundle) {
						try {

							String str = bundle.getContent();
							// A response containing "exception" counts as a server error, and the
							// text after its first occurrence is shown; for example, "err
							// exception: busy" shows ": busy".
							int idx = str.indexOf("exception");
							if (idx >= 0) {
								str = str.substring("exception".length() + idx,
										str.length());
								activity.showAlertDialog("错误", str);

							} else {
								Gson gson = new Gson();
								// The TypeToken keeps the generic parameter, so Gson builds a
								// JsonResult holding a UserTrackInfo rather than raw maps.
								Type type = new TypeToken<JsonResult<UserTrackInfo>>() {
								}.getType();

								JsonResult<UserTrackInfo> jsonResult = gson
										.fromJson(bundle.getContent(), type);

								Log.e("车辆位置信息", jsonResult.toString());

								if (jsonResult.isSuccess()) {

									// On success the raw response text and the plate go to
									// CarLocationActivity as extras, not the parsed object.
									Intent in = new Intent(activity,
											CarLocationActivity.class);
									in.putExtra("json", bundle.getContent());
									in.putExtra("plate", items.get(index).carPlate);
									activity.startActivity(in);
									activity.overridePendingTransition(
											android.R.anim.slide_in_left,
											android.R.anim.slide_out_right);
								} else {
									activity.showAlertDialog("提示",
											jsonResult.getInfo());
								}
							}
						} catch (JsonParseException e) {
							activity.showAlertDialog("错误", "数据解析出错");
						}
					}
				}, data);

			}
		});

		return convertView;
	}

	/**
	 * Ticks the activity's check-all box only when every truck's selected flag is non-zero; the
	 * loop stops at the first 0, and an empty list leaves the box ticked.
	 */
	private void updateCheckAllStatus() {
		CheckBox check_all = (CheckBox) activity.findViewById(R.id.check_all);

		boolean allChecked = true;
		for (TruckInfo car : items) {
			if (car.getSelected() == 0) {
				allChecked = false;
				break;
			}
		}

		check_all.setChecked(allChecked);
	}
}
