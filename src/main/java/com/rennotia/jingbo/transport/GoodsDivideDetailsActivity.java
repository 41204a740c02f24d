/*
 * Lets the user pick part of a split cargo listing taken from the "goods" Intent extra. The total
 * shown, and the upper bound kept in totalNum, is the volume for trade type 2 and the weight
 * otherwise. The minus and add buttons step the quantity field by one, clamped to the range zero
 * to totalNum. The capture button validates that quantity and posts it, with the cargo id, to the
 * split-pick endpoint, then reports success or the server's message. Without a listing, an error
 * dialog appears and no buttons are wired.
 */
package com.rennotia.jingbo.transport;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rennotia.jingbo.transport.model.Goods;
import com.rennotia.jingbo.transport.model.JsonResult;
import com.rennotia.jingbo.transport.model.Order;
import com.rennotia.jingbo.transport.network.HttpTask;
import com.rennotia.jingbo.transport.network.HttpUtils;
import com.rennotia.jingbo.transport.network.ServerAddress;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoodsDivideDetailsActivity extends BaseActivity{
	private TextView goods_price_txt = null;
	private TextView goods_weight_lbl = null;
	private TextView goods_weight_txt = null;
	private TextView deliver_date_txt = null; 
	private Button minus_btn = null;
	private Button add_btn = null;
	private Button capture_btn = null;
	private EditText pick_number_edit = null;
	private Goods goods = null;
	/**
	 * Upper bound for the picked quantity; it stays 0 when no listing was passed.
	 */
	private int totalNum = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onConentViewLoad(ViewGroup container) {
		
		goods = (Goods) getIntent().getSerializableExtra("goods");
		
		initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		initLayoutMode(VIEW_MODE.NO_FOOTER);		
		setTitle("分包货源抢单");
				
		inflater.inflate(R.layout.goods_divide_details_page, container);
		goods_price_txt = (TextView)findViewById(R.id.goods_price_txt);
		goods_weight_lbl = (TextView)findViewById(R.id.goods_weight_label);
		goods_weight_txt = (TextView)findViewById(R.id.goods_weight_txt);
		deliver_date_txt = (TextView)findViewById(R.id.deliver_date_txt);
		capture_btn = (Button)findViewById(R.id.capture_btn);
		minus_btn = (Button)findViewById(R.id.minus_btn);
		add_btn = (Button)findViewById(R.id.add_btn);
		pick_number_edit = (EditText)findViewById(R.id.pick_num_edit);
		
		if(goods != null)
		{
			// Trade type 2 measures the cargo in cubic metres, so volume replaces weight in the
			// label, price and bound.
			if(goods.cgTradeType == 2){
				goods_weight_lbl.setText("货物体积");
				goods_price_txt.setText("￥"+goods.cgTransCost+"/方");
				goods_weight_txt.setText(goods.cgVolume+"方");
				totalNum = goods.cgVolume;
			} else {
				goods_weight_lbl.setText("货物重量");
				goods_price_txt.setText("￥"+goods.cgTransCost+"/吨");
				goods_weight_txt.setText(goods.cgWeight+"吨");		
				totalNum = goods.cgWeight;
			}	
			deliver_date_txt.setText(goods.cgDate);			

			minus_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Empty or unparsable text counts as 0.
					double pickNum = convertStr2Double(pick_number_edit.getText().toString());
					
					// Clamps at zero: 0.5 becomes "0", while 3 becomes "2.0", because
					// Double.toString always writes a decimal part.
					if(pickNum -1d <= 0d){
						pick_number_edit.setText("0");
					} else {
						pick_number_edit.setText(new Double(pickNum -1d).toString());
					}
				}
			});
			
			add_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					double pickNum = convertStr2Double(pick_number_edit.getText().toString());
					// Clamps at the total: with totalNum 10, a field of 9.5 becomes "10.0" and a
					// field of 4 becomes "5.0". A typed value above the total is pulled down to
					// "10.0".
					if(pickNum + 1d > totalNum){
						pick_number_edit.setText(new Double(totalNum).toString());
					} else {
						pick_number_edit.setText(new Double(pickNum + 1d).toString());
					}
				}
			});
			
			capture_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					double picknum = convertStr2Double(pick_number_edit.getText().toString());
					
					// Zero, negative and unparsable quantities are all rejected here, before any
					// request is sent.
					if(picknum <= 0){
						showAlertDialog(" 提示", "抢单失败: 抢单量不能小于0，请重新输入抢单量");
						return;
					} else if(picknum > totalNum){
						showAlertDialog(" 提示", "抢单量不能大于货源总量，请重新输入！");				
						return;
					}
					
					Map<String, String> map = new HashMap<String, String>();
					map.put("cgid", goods.cgID);
					// Sent in Double form, so a typed "3" goes out as "3.0".
					map.put("picknum", new Double(picknum).toString());
					
					HttpUtils.RequestData data = new HttpUtils.RequestData();
					data.uri = ServerAddress.HOST+"minuscg/pickcargo.shtml";
					data.body = HttpUtils.generateBody(map);
					
					startHttpTask(new HttpTask.TaskResultListener(){

						@Override
						public void result(HttpUtils.ResposneBundle b) {
							try{
								String str = b.getContent();
								
								// Same convention as the detail page: any "exception" text in the
								// reply is shown as an error, using the text after that word.
								int idx = str.indexOf("exception");
								
								if (idx >= 0) {
									String msg = str.substring(
											"exception".length()+idx,
											str.length());
									showAlertDialog("错误", msg);

								}
								
								else {
								Gson gson = new Gson();
								Type type = new TypeToken<JsonResult<Order>>() {
								}.getType();
								final JsonResult<Order> jsonResult = gson
										.fromJson(b.getContent(), type);

								if (jsonResult.isSuccess()) {
									final List<Order> orderList = new ArrayList<Order>();
									orderList.addAll(jsonResult.getRows());
									
									// A size is never negative, so every successful reply whose
									// rows are non-null shows the success dialog. Null rows fail
									// at addAll and fall into the catch.
									if(jsonResult.getRows().size() >= 0){
										showAlertDialog("提示","抢单成功,请到订单详情页拆分订单");
									}
								} else {
									showAlertDialog("提示", jsonResult.getInfo());
								}
								}
							} catch(JsonParseException | NullPointerException e){
								showAlertDialog("错误", "数据解析出错");
							}

							
						}
						
					},data);
					
					
				}
			});
			
			TextView name_value_txt = (TextView)findViewById(R.id.name_value_txt);
			name_value_txt.setText(goods.cgName+"");
			
			TextView type_value_txt = (TextView)findViewById(R.id.type_value_txt);
			type_value_txt.setText((TextUtils.equals(goods.cgType,"1")?"普货":"危化品"));
			
			TextView start_value_txt = (TextView)findViewById(R.id.start_value_txt);
			start_value_txt.setText(goods.getFrom()+"");
			
			TextView target_value_txt = (TextView)findViewById(R.id.target_value_txt);
			target_value_txt.setText(goods.getTo()+"");

		}else{
			// With no listing, none of the buttons above gets a listener.
			showAlertDialog("错误","数据不正确");
			
		}
		
	}
	
	
	/**
	 * Returns 0 on any parse failure: "" or "abc" give 0, while "2.5" gives 2.5.
	 */
	private double convertStr2Double(String str){
		double d = 0d;
		
		try{
			d = Double.parseDouble(str);
		}catch (Exception e){
			d = 0d;
		}
		
		return d;
	}
}
