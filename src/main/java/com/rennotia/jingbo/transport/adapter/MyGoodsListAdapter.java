/*
 * Binds the user's own Goods to rows showing name, transport cost, quantity with units picked by
 * pricing type, trade mode, deal status, delivery date and route, each with a cancel button. The
 * button posts the cargo id to the delete endpoint through the hosting MyGoodsActivity. On
 * success, the activity removes the row at the bound index; success and failure both show the
 * server's message.
 */
package com.rennotia.jingbo.transport.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.rennotia.jingbo.transport.MyGoodsActivity;
import com.rennotia.jingbo.transport.R;
import com.rennotia.jingbo.transport.model.Goods;
import com.rennotia.jingbo.transport.model.JsonResult;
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

public class MyGoodsListAdapter extends BaseAdapter{

	/**
	 * The caller's list; the constructor rejects null, so the other methods index it without a
	 * check.
	 */
	private List<Goods> items;
	private LayoutInflater inflater;
	private int layout;
	
	public MyGoodsListAdapter(List<Goods> items, int layout,LayoutInflater inflater) {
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Copied to a final local so the cancel listener can pass the bound position to
		// deleteGoodsItem.
		final int index = position;
		if(convertView == null){
			convertView = inflater.inflate(layout, null);
		}
		final Goods goods = items.get(position);
		
		TextView goods_name = (TextView)convertView.findViewById(R.id.goods_name);
		goods_name.setText(goods.cgName);
		
		TextView goods_price = (TextView)convertView.findViewById(R.id.goods_price);
		goods_price.setText(""+goods.cgTransCost);
		
		// The defaults assume pricing by weight, and only cgTradeType 2 switches to volume. For
		// example, type 2 with cgVolume 8 shows "8" and "方" under the price label "元/方".
		String price_label_str = "元/吨";
		String quantity_string = ""+goods.cgWeight;
		String quantity_label_str = "吨";
		
		if(goods.cgTradeType == 2){
			price_label_str = "元/方";
			quantity_string = ""+goods.cgVolume;
			quantity_label_str = "方";
		}
		TextView price_label = (TextView)convertView.findViewById(R.id.price_label);
		price_label.setText(price_label_str);
		
		TextView goods_quantity = (TextView)convertView.findViewById(R.id.goods_quantity);
		goods_quantity.setText(quantity_string);	
		
		TextView quantity_label = (TextView)convertView.findViewById(R.id.quantity_label);
		quantity_label.setText(quantity_label_str);
		
		TextView trade_mode = (TextView)convertView.findViewById(R.id.trade_mode);
		// Both labels come from Goods helper methods, so their wording is decided there.
		trade_mode.setText(goods.getTradeModeString());
		
		TextView is_deal = (TextView)convertView.findViewById(R.id.is_deal);
		is_deal.setText(goods.getIsDealString());
		
		TextView delivery_date = (TextView)convertView.findViewById(R.id.delivery_date);
		delivery_date.setText(goods.cgDate);
		
		TextView start_target = (TextView)convertView.findViewById(R.id.start_target);
		start_target.setText(new StringBuilder().append(goods.getFrom()).append("→").append(goods.getTo()).toString());
		
		Button cancel_btn = (Button)convertView.findViewById(R.id.cancel_btn);
		// The listener is replaced on every bind, so it always uses the goods and index from the
		// row's latest binding.
		cancel_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Integer tag = (Integer)v.getTag();
				// The context must be a MyGoodsActivity, which supplies startHttpTask,
				// showAlertDialog and deleteGoodsItem; any other host makes this cast throw
				// ClassCastException.
				final MyGoodsActivity act = (MyGoodsActivity) v.getContext();
				Map<String,String> map = new HashMap<String,String>();
				map.put("cgid", goods.cgID);
				HttpUtils.RequestData data = new HttpUtils.RequestData();
				data.uri = new StringBuilder(String.valueOf(ServerAddress.HOST)).append("cargo/delCargo.shtml").toString();
				data.body = HttpUtils.generateBody(map);
				act.startHttpTask(new HttpTask.TaskResultListener() {
					
					@Override
					public void result(HttpUtils.ResposneBundle b) {
						try{
						String str = b.getContent();
						// Any reply containing "exception" shows the text after its first
						// occurrence as the error message.
						int idx = str.indexOf("exception");
						if(idx >= 0){
							str = str.substring(idx+"exception".length(),str.length());
							act.showAlertDialog("错误", str);
						}else{
							Gson gson = new Gson();
							// Parsed as a raw JsonResult, since only the success flag and the info
							// message are read.
							Type type = new TypeToken<JsonResult>(){}.getType();
							JsonResult jsonResult = gson.fromJson(b.getContent(), type);
							if(jsonResult.isSuccess()){
								// The row is removed before the server's message is shown.
								act.deleteGoodsItem(index);
								act.showAlertDialog("提示", jsonResult.getInfo());
							}else{
								act.showAlertDialog("提示", jsonResult.getInfo());
							}
								
						}
						}catch(JsonParseException je){
							act.showAlertDialog("错误", "数据解析出错");
						}
					}
				} , data);
			}
		});
		
		
		
		return convertView;
	}

}
