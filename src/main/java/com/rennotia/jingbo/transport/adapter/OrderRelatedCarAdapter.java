/*
 * Backs a list of cars tied to one order inside DispatchOrderActivity, where each row shows the
 * car's plate, driver and phone, a selection checkbox and two buttons. Checkbox changes write 1 or
 * 0 into the row's OrderCarRel and then resync the activity's check_all box, so selection lives in
 * the item list rather than in the views. The receipt button opens OrderReceiptActivity with the
 * order and the car. The car button posts the plate to the server's car-track endpoint through the
 * activity's HTTP task, and opens CarLocationActivity with the raw reply on success. The order's
 * status decides which parts of each row are visible.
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

import com.rennotia.jingbo.transport.BaseActivity;
import com.rennotia.jingbo.transport.CarLocationActivity;
import com.rennotia.jingbo.transport.DispatchOrderActivity;
import com.rennotia.jingbo.transport.OrderReceiptActivity;
import com.rennotia.jingbo.transport.R;
import com.rennotia.jingbo.transport.model.JsonResult;
import com.rennotia.jingbo.transport.model.OrderCarRel;
import com.rennotia.jingbo.transport.model.OrderInfo;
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

public class OrderRelatedCarAdapter extends BaseAdapter {
	private DispatchOrderActivity activity;
	private List<OrderCarRel> items;
	private int layout;
	private LayoutInflater inflater;
	/**
	 * Shared by every row: its orderStatus drives visibility, and it is passed whole to the
	 * receipt screen.
	 */
	private OrderInfo order;

	public OrderRelatedCarAdapter(DispatchOrderActivity activity,
			List<OrderCarRel> items, int layout, LayoutInflater inflater,OrderInfo order) {
		this.activity = activity;
		this.items = items;
		this.layout = layout;
		this.inflater = inflater;
		this.order = order;
		// The fields are assigned before this check, but a null list still aborts construction
		// with IllegalArgumentException, so getCount and getView can rely on having a list.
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
	public View getView(final int index, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Rows are recycled: a row is inflated and its child views are cached in a ViewHolder tag
		// only once, then reused for other positions.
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
			viewHolder.left_column = (LinearLayout)convertView.findViewById(R.id.left_column);
			viewHolder.check_receipt =(Button) convertView
					.findViewById(R.id.check_receipt);
			viewHolder.check_car = (Button) convertView
					.findViewById(R.id.check_car);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final OrderCarRel car = items.get(index);

		// The listener is replaced before setChecked below. When a recycled row changes state, it
		// is the listener for this index that fires and writes back the same value, not the one
		// left over from the row's previous position.
		viewHolder.checkBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							Log.e("checkbox", " is checked");
							items.get(index).setSelected(1);
						} else {
							Log.e("checkbox", " not checked");
							items.get(index).setSelected(0);
						}
						updateCheckAllStatus();
					}
				});
		// Any nonzero selected value counts as checked; for example, 2 shows a ticked box.
		if (items.get(index).getSelected() == 0) {
			viewHolder.checkBox.setChecked(false);
		} else {
			viewHolder.checkBox.setChecked(true);
		}

		viewHolder.licence_plate.setText(car.getCarPlate());
		viewHolder.user_name.setText(car.getDriverName());
		// Car type is always blanked.
		viewHolder.car_type.setText("");
		viewHolder.phone_number.setText(car.getCarTel());
		// Status 1 makes the left column INVISIBLE, which keeps its space; every other status
		// shows it.
		if (order.orderStatus == 1) {
			viewHolder.left_column.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.left_column.setVisibility(View.VISIBLE);
		}
		// The checkbox appears for status 1 or 2. For any other status it is GONE and takes no
		// space.
		if(order.orderStatus==1||order.orderStatus==2){
			viewHolder.checkBox.setVisibility(View.VISIBLE);
		}else{
			viewHolder.checkBox.setVisibility(View.GONE);
		}
		
		viewHolder.check_receipt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button's context must be a BaseActivity, or this cast throws
				// ClassCastException.
				BaseActivity act = (BaseActivity) v.getContext();
				Intent in = new Intent();
				in.setClass(act, OrderReceiptActivity.class);
				// Both objects go in as extras, so OrderCarRel and OrderInfo must be types an
				// Intent extra accepts, such as Serializable or Parcelable.
				in.putExtra("order",order);
				in.putExtra("car",car);
				
				act.startActivity(in);
			}
		});
		
		viewHolder.check_car.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.e("OrderRelatedCarAdapter", "检查车辆");
				Map<String, String> map = new HashMap<String, String>();
				
				// The request body holds only the plate, read from the list at click time for this
				// row's index.
				map.put("plate", items.get(index).getCarPlate());
				Log.e("参数：车牌", items.get(index).getCarPlate());
				HttpUtils.RequestData data = new HttpUtils.RequestData();
				data.uri = ServerAddress.HOST + "member/getcartrack.shtml";
				data.body = HttpUtils.generateBody(map);
				activity.startHttpTask(
						new HttpTask.TaskResultListener() {

							@Override
							public void result(
									HttpUtils.ResposneBundle bundle) {
								try {
									String str = bundle.getContent();
									// A reply containing the word exception is treated as a server
									// error, and everything after its first occurrence is shown.
									// For example, "java.lang.exception: timeout" shows ":
									// timeout".
									int idx = str.indexOf("exception");
									if (idx >= 0) {
										str = str.substring(
												"exception"
														.length() + idx,
												str.length());
										activity.showAlertDialog(
												"错误", str);
										return;
									}
									// A reply that is not JSON throws JsonParseException, and an
									// empty one parses to null; both end in the catch below.
									Gson gson = new Gson();
									Type type = new TypeToken<JsonResult<UserTrackInfo>>() {
									}.getType();
									JsonResult<UserTrackInfo> jsonResult = gson
											.fromJson(
													bundle.getContent(), type);
									Log.e("车辆位置信息",jsonResult.toString());
									// On success the unparsed reply text, not the parsed object,
									// goes to CarLocationActivity under "json", so that screen
									// parses it again; a failure shows the server's info message
									// instead.
									if (jsonResult.isSuccess()) {
										Intent in = new Intent(activity,CarLocationActivity.class);
										in.putExtra("json", bundle.getContent());
										in.putExtra("plate", items.get(index).getCarPlate());
										activity.startActivity(in);
										// Called right after startActivity so that the slide
										// animations apply to this transition.
										activity.overridePendingTransition(
												android.R.anim.slide_in_left,
												android.R.anim.slide_out_right);
									} else {
										activity.showAlertDialog(
												"提示",
												jsonResult.getInfo());
									}
								} catch (JsonParseException | NullPointerException e) {
									activity.showAlertDialog(
											"错误",
											"数据解析出错");
								}
							}
						}, data);
				
			}
		});

		return convertView;
	}

	/**
	 * Ticks check_all only when every item has a nonzero selected value; the loop stops at the
	 * first zero, and an empty list leaves the box ticked. The activity's layout must contain
	 * check_all, or setChecked throws.
	 */
	private void updateCheckAllStatus() {
		CheckBox check_all = (CheckBox) activity.findViewById(R.id.check_all);

		boolean allChecked = true;
		for (OrderCarRel car : items) {
			if (car.getSelected() == 0) {
				allChecked = false;
				break;
			}
		}

		check_all.setChecked(allChecked);
	}

	/**
	 * Caches one row's child views so that findViewById runs only when the row is first inflated.
	 */
	class ViewHolder {
		CheckBox checkBox;
		TextView licence_plate;
		TextView user_name;
		TextView car_type;
		TextView phone_number;
		Button check_receipt;
		Button check_car;
		LinearLayout left_column;
	}
}
