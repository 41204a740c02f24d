/*
 * Lists CarRelateOrder records, one row per vehicle, and lets each row request that vehicle's
 * track. getView fills driver, plate, cost, tonnage, phone and a status label. It then wires the
 * location button to post the plate to the server through the hosting BaseActivity. The reply is
 * either shown as an error, or parsed as JsonResult<UserTrackInfo>. On success the raw JSON and
 * plate are handed to CarTrailActivity.
 */
package com.rennotia.jingbo.transport.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.rennotia.jingbo.transport.BaseActivity;
import com.rennotia.jingbo.transport.CarTrailActivity;
import com.rennotia.jingbo.transport.R;
import com.rennotia.jingbo.transport.model.CarRelateOrder;
import com.rennotia.jingbo.transport.model.JsonResult;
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

public class CarRelatedAdapter extends BaseAdapter {

	List<CarRelateOrder> items;
	int layout;
	LayoutInflater inflater;

	public CarRelatedAdapter(List<CarRelateOrder> items, int layout,
			LayoutInflater inflater) {
		this.items = items;
		this.layout = layout;
		this.inflater = inflater;

		// The list must be non-null; getView and the click handler both index into it.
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

		TextView driver = (TextView) convertView.findViewById(R.id.driver);
		driver.setText(items.get(position).driverName);

		TextView plate = (TextView) convertView.findViewById(R.id.plate);
		plate.setText(items.get(position).carPlate);

		TextView cost = (TextView) convertView.findViewById(R.id.cost);
		// The cost is prefixed with a yuan sign and the tonnage suffixed with a unit; a null value
		// would print as "null".
		cost.setText("￥" + items.get(position).carCost);

		TextView amount = (TextView) convertView.findViewById(R.id.amount);
		amount.setText(items.get(position).carDeliveNum + "吨");

		TextView phone = (TextView) convertView.findViewById(R.id.phone);
		phone.setText(items.get(position).carTel);

		String status = null;
		TextView status_txt = (TextView) convertView.findViewById(R.id.status);
		// Codes 1 to 6 each map to a fixed label; any other code falls to default, which appends
		// the raw code, e.g. 9 shows the fallback text followed by 9.
		switch (items.get(position).carStatus) {
		case 1:
			status = "已分配";
			break;
		case 2:
			status = "已发车";
			break;
		case 3:
			status = "已交付";
			break;
		case 4:
			status = "未通过";
			break;
		case 5:
			status = "已完成";
			break;
		case 6:
			status = "已结算";
			break;
		default:
			status = "未知状态"+items.get(position).carStatus;
			break;
		}

		status_txt.setText(status);
		
		Button location = (Button)convertView.findViewById(R.id.location);
		// Storing the position in the tag lets the shared-style listener find its record at click
		// time. Reused rows get a fresh tag and listener on every bind.
		location.setTag(position);
		location.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Integer index = (Integer)v.getTag();
				// The row's context must be a BaseActivity, since startHttpTask, showAlertDialog
				// and startActivity are called on it.
				final BaseActivity act = (BaseActivity)v.getContext();
				Map<String,String> map = new HashMap<String,String>();
				// Only the plate is sent, encoded into the request body by generateBody.
				map.put("plate", items.get(index).carPlate);
				HttpUtils.RequestData data = new HttpUtils.RequestData();
				data.uri = ServerAddress.HOST + "member/getcartrack.shtml";
				data.body = HttpUtils.generateBody(map);
				act.startHttpTask(new HttpTask.TaskResultListener() {
					@Override
					public void result(HttpUtils.ResposneBundle b) {
						try{
							String str=b.getContent();
							// A reply containing "exception" is shown as an error with the text after it
							int idx = str.indexOf("exception");
							if(idx >= 0){
								// Everything after the marker is kept, e.g. "xxexception: timeout"
								// shows ": timeout".
								str = str.substring(idx + "exception".length(), str.length());
								act.showAlertDialog("错误", str);
							}else{
								Gson gson = new Gson();
								Type type = new TypeToken<JsonResult<UserTrackInfo>>() {}.getType();
								// Parsing uses the full reply, not the trimmed string, which is
								// only used on the error branch.
								JsonResult<UserTrackInfo> jsonResult = gson.fromJson(b.getContent(), type);
								
								if (jsonResult.isSuccess()) {
									final Intent in = new Intent(act,CarTrailActivity.class);
									// The unparsed JSON is passed on, so CarTrailActivity parses
									// the track data itself.
									in.putExtra("json", b.getContent());
									in.putExtra("plate", items.get(index).carPlate);
									act.startActivity(in);
									// Swaps the default transition for a slide in from the left.
									act.overridePendingTransition(
											android.R.anim.slide_in_left, 
											android.R.anim.slide_out_right);
								} else {
									act.showAlertDialog("提示", jsonResult.getInfo());
								}
							}
						}catch(JsonParseException e){
							// Malformed JSON is reported as a parse error instead of crashing the
							// callback.
							act.showAlertDialog("错误", "数据解析出错");
						}
					}
				}, data);
			}
		});
		return convertView;
	}

}
