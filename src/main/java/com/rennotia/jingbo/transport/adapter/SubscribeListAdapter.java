/*
 * Lists subscribed routes as from/to rows, each with a delete button that asks the server to drop
 * the subscription before the row leaves the list. The click handler posts the subscription id
 * through the host BaseActivity's HTTP task. The reply callback parses a JsonResult; on success it
 * removes the item and redraws, and otherwise it shows an alert dialog.
 */
package com.rennotia.jingbo.transport.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennotia.jingbo.transport.BaseActivity;
import com.rennotia.jingbo.transport.R;
import com.rennotia.jingbo.transport.model.JsonResult;
import com.rennotia.jingbo.transport.model.SubscribeInfo;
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

public class SubscribeListAdapter extends BaseAdapter {
	List<SubscribeInfo> items;
	int layout;
	LayoutInflater inflater;

	public SubscribeListAdapter(List<SubscribeInfo> items, int layout,LayoutInflater inflater) {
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
		TextView from_txt = (TextView)convertView.findViewById(R.id.from);
		from_txt.setText(items.get(index).getFrom());
		TextView to_txt = (TextView)convertView.findViewById(R.id.to);
		to_txt.setText(items.get(index).getTo());
		TextView delete_txt = (TextView)convertView.findViewById(R.id.delete_btn);
		// The current position is stored so the click handler can look up the row's item, and it
		// is refreshed each time the row is bound again.
		delete_txt.setTag(index);
		delete_txt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The item is removed locally only after the server reports success. The row
				// captured here is the one removed, wherever earlier removals have moved it.
				final int index = (Integer)v.getTag();
				final SubscribeInfo item = items.get(index);
				// The button's context must be a BaseActivity, which runs the request and shows
				// every dialog.
				final BaseActivity act = (BaseActivity)v.getContext();
				Map<String,String> map = new HashMap<String, String>();
				// subid is the only request parameter.
				map.put("subid", item.subID);
				HttpUtils.RequestData data = new HttpUtils.RequestData();
				data.uri = ServerAddress.HOST + "usersc/del.shtml";
				data.body = HttpUtils.generateBody(map);
				act.startHttpTask(new HttpTask.TaskResultListener() {
					
					@Override
					public void result(HttpUtils.ResposneBundle bundle) {
						try {
							String str = bundle.getContent();
							int idx = str
									.indexOf("exception");
							// A reply containing exception shows the text after its first
							// occurrence as an error and leaves the list untouched. For example,
							// "server exception: busy" shows ": busy".
							if (idx >= 0) {
								str = str.substring(
										"exception"
												.length() + idx,
										str.length());
								act.showAlertDialog("错误",
										str);
								return;
							}
							
							Gson gson = new Gson();
							// Object is used as the payload type because only the success flag and
							// the info message are read.
							Type type = new TypeToken<JsonResult<Object>>() {
							}.getType();
							JsonResult<Object> jsonResult = gson
									.fromJson(bundle.getContent(),
											type);
							if(jsonResult.isSuccess()){
								items.remove(item);
								notifyDataSetChanged();
								act.showAlertDialog("提示","删除订阅路线成功");
							}else{
								act.showAlertDialog("提示",jsonResult.getInfo());
							}
						} catch (JsonParseException | NullPointerException e) {
							act.showAlertDialog("错误", "数据解析出错");
						}
					}
				}, data);
				
			}
		});
		
		return convertView;
	}

}
