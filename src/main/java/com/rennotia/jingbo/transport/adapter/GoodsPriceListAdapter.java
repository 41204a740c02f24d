/*
 * Binds Goods to price-list rows showing route, name, transport cost in yuan, cargo type, weight
 * in tons, comment and date, each with a bid button. The button sends the cargo id to the bid
 * query endpoint through the hosting BaseActivity. A successful reply carrying a row opens the bid
 * details screen with that bid and the goods; otherwise the server's message or a generic error is
 * shown.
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
import com.rennotia.jingbo.transport.GoodsBidDetailsActivity;
import com.rennotia.jingbo.transport.R;
import com.rennotia.jingbo.transport.model.BidInfo;
import com.rennotia.jingbo.transport.model.Goods;
import com.rennotia.jingbo.transport.model.JsonResult2;
import com.rennotia.jingbo.transport.network.HttpTask;
import com.rennotia.jingbo.transport.network.HttpUtils;
import com.rennotia.jingbo.transport.network.ServerAddress;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoodsPriceListAdapter extends BaseAdapter {
	
	/**
	 * Package-private fields; items is the caller's list, and the constructor rejects null.
	 */
	LayoutInflater inflater;
	int layout;
	List<Goods> items;
	
	public GoodsPriceListAdapter(List<Goods> items, int layout,LayoutInflater inflater){
		super();
		this.items = items;
		this.layout = layout;
		this.inflater = inflater;
		if(items == null){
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
		// The position doubles as the id, so ids shift when rows are inserted or removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = inflater.inflate(layout, null);
		}
		final Goods goods = items.get(position);
		TextView target_txt = (TextView)convertView.findViewById(R.id.target_txt);
		// Each field reads items.get(position), the same object held in goods.
		target_txt.setText(new StringBuilder().append(items.get(position).getFrom()).append("→").append(items.get(position).getTo()).toString());
		
		TextView username_txt = (TextView)convertView.findViewById(R.id.username_txt);
		username_txt.setText(items.get(position).cgName);
		
		TextView user_type_txt = (TextView)convertView.findViewById(R.id.user_type_txt);
		// Fills this view with cgTransCost followed by 元.
		user_type_txt.setText(new StringBuilder().append(items.get(position).cgTransCost).append("元").toString());
		
		TextView goods_name_txt = (TextView)convertView.findViewById(R.id.goods_name_txt);
		goods_name_txt.setText(items.get(position).cgType);
		
		TextView goods_quantity_txt = (TextView)convertView.findViewById(R.id.goods_quantity_txt);
		// Always shows weight in tons, whatever the pricing type of the goods.
		goods_quantity_txt.setText(new StringBuilder().append(items.get(position).cgWeight).append("吨").toString());

		TextView des_value_txt = (TextView)convertView.findViewById(R.id.des_value_txt);
		des_value_txt.setText(items.get(position).cgComment);
		
		TextView date_txt = (TextView)convertView.findViewById(R.id.date_txt);
		date_txt.setText(items.get(position).cgDate);
		
		Button jingjia_btn = (Button)convertView.findViewById(R.id.jingjia_btn);
		// The tag holds the position so onClick can look up the cargo id in items.
		jingjia_btn.setTag(position);
		jingjia_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				final Integer p = (Integer)v.getTag();
				// The context must be a BaseActivity, both for this cast and for startHttpTask.
				final BaseActivity act = (BaseActivity)v.getContext();
				Map<String,String> map = new HashMap<String ,String>();
				map.put("cgid", items.get(p).cgID);
				HttpUtils.RequestData data = new HttpUtils.RequestData();
				data.uri = new StringBuilder(String.valueOf(ServerAddress.HOST)).append("cargoBid/queryBid.shtml").toString();
				data.body = HttpUtils.generateBody(map);
				act.startHttpTask(new HttpTask.TaskResultListener() {
					
					@Override
					public void result(HttpUtils.ResposneBundle b) {
						String str = b.getContent();
						// A reply containing "exception" is an error, and the text after its first
						// occurrence becomes the message.
						int idx = str.indexOf("exception");
						if(idx >= 0){
							str = str.substring(idx+"exception".length(),str.length());
							act.showAlertDialog("错误", str);
						}else{
							Gson gson = new Gson();
							Type type = new TypeToken<JsonResult2<BidInfo,BidInfo>>(){}.getType();
							
							// Any failure here, such as malformed JSON or a null result, ends in
							// the generic data-error dialog.
							try {
								JsonResult2<BidInfo,BidInfo> qr = gson.fromJson(b.getContent(), type);
								if(qr.isSuccess() && qr.getRow() != null){
									Intent in = new Intent(act,GoodsBidDetailsActivity.class);
									in.putExtra("bid", qr.getRow());
									// goods was captured when the row was bound, so it is the item
									// shown at that time.
									in.putExtra("goods", goods);
									act.startActivity(in);
									act.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
								}else{
									act.showAlertDialog("提示", qr.getInfo());
								}
							} catch (Exception e) {
								act.showAlertDialog("错误", "数据出错");
							}
								
						}
					}
				}, data);
			}
		});
		return convertView;
	}
}
