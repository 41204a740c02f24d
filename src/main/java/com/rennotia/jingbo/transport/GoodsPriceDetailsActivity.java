/*
 * Lets the user view a cargo listing's bidding state and submit a price quote. The activity reads
 * a BidInfo and a Goods from the Intent, fills the labels, and keeps the working price in
 * bidInfo.currentQuote, which the minus and plus buttons adjust and the offer button posts as
 * JSON. A CountDownTimer shows the remaining bid time and disables offering when it runs out.
 * After a successful offer, updateInfo re-queries the bid and copies the latest quotes into
 * bidInfo and the floor-price labels.
 */
package com.rennotia.jingbo.transport;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rennotia.jingbo.transport.model.BidInfo;
import com.rennotia.jingbo.transport.model.Goods;
import com.rennotia.jingbo.transport.model.JsonResult;
import com.rennotia.jingbo.transport.model.JsonResult2;
import com.rennotia.jingbo.transport.network.HttpTask;
import com.rennotia.jingbo.transport.network.HttpUtils;
import com.rennotia.jingbo.transport.network.ServerAddress;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GoodsPriceDetailsActivity extends BaseActivity {

	/**
	 * Shared by the click listeners, the timer and updateInfo: currentQuote is the price being
	 * edited, while the quote fields are refreshed from the server.
	 */
	BidInfo bidInfo;
	Goods goods;
	/**
	 * Created only when time remains, so it stays null otherwise; onDestroy checks for that before
	 * cancelling.
	 */
	CountDownTimer timer;
	
	EditText price_edit;
	Button offer_btn,minus_btn,add_btn;
	TextView min_value_txt,s_min_value_txt;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	protected void onConentViewLoad(ViewGroup container) {
		
		// If either extra is missing, an error dialog is shown and no listeners are wired.
		bidInfo = (BidInfo)this.getIntent().getSerializableExtra("bid");
		goods = (Goods)this.getIntent().getSerializableExtra("goods");
		
		this.initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		this.initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		this.setTitle("货源竞价详细");
	
		inflater.inflate(R.layout.goods_price_details_page, container);
		
		this.price_edit = (EditText)findViewById(R.id.price_edit);
		this.offer_btn = (Button)findViewById(R.id.offer_btn);
		this.minus_btn = (Button)findViewById(R.id.minus_btn);
		this.add_btn = (Button)findViewById(R.id.add_btn);
		
		//交易价格
		TextView price_value_txt = (TextView)findViewById(R.id.price_value_txt);
		
		if(goods != null && bidInfo != null)
		{
			//初始报价
			bidInfo.currentQuote = bidInfo.minQuote > 0 ? bidInfo.minQuote : goods.cgTransCost;
			// The starting quote is the floor price when positive, otherwise the transport cost
			// (minQuote 0 with cgTransCost 500 gives 500). The code never reads this field's text
			// back.
			this.price_edit.setText("￥" + bidInfo.currentQuote);
			
			// With no time left the offer button starts disabled, and no timer is created below.
			if(bidInfo.second <= 0 )
			{
				this.offer_btn.setEnabled(false);
			}
			
			offer_btn.setOnClickListener(new View.OnClickListener() {
				
				// Rejects a non-positive quote with a dialog; otherwise posts userQuote and cgID
				// as a JSON string to cargoBid/addBid.shtml.
				@Override
				public void onClick(final View v) {
					
					//检查报价
					if(bidInfo.currentQuote  <= 0)
					{
						showAlertDialog(" 提示", "出价金额必须大于0元");
					}
					else {
						
						Map<String, Object> submitData = new HashMap<String, Object>();
						submitData.put("userQuote", bidInfo.currentQuote);
						submitData.put("cgID", bidInfo.cgID);
						
						JSONObject job = new JSONObject(submitData);
						
						HttpUtils.RequestData requestData = new HttpUtils.RequestData();
						requestData.uri = ServerAddress.HOST + "cargoBid/addBid.shtml";
						requestData.jsonStr = job.toString();
						Log.e("jsonStr", requestData.jsonStr);
						
						startHttpTask(new HttpTask.TaskResultListener() {
							
							@Override
							public void result(HttpUtils.ResposneBundle result) {
	
	
								try {
									String contentStr = result.getContent();
									// A reply containing "exception" is treated as a server error:
									// the text after its first occurrence becomes the message, and
									// no JSON parse is tried.
									int index = contentStr.indexOf("exception");
									if(index >= 0)
									{
										contentStr = contentStr.substring(index + "exception".length(), contentStr.length());
										showAlertDialog("错误", contentStr);
									}
									else {
										Gson gson = new Gson();
										
										Log.e("result", result.getContent());
										// TypeToken keeps the generic argument so Gson can build
										// JsonResult<Goods>; a malformed body throws
										// JsonParseException, caught below.
										java.lang.reflect.Type type = new TypeToken<JsonResult<Goods>>(){}.getType();
										JsonResult<Goods> jsonResult = gson.fromJson(result.getContent(), type);
										Log.e("jsonResult", jsonResult.toString());
										// On success the success dialog opens at once, and the bid
										// is re-queried 600 ms later through a runnable posted on
										// the clicked view.
										if(jsonResult.isSuccess())
										{
											/**
											 * 报价成功后，更新竞价信息
											 */
											v.postDelayed(new Runnable() {
												
												@Override
												public void run() {
													
													updateInfo(goods.cgID);
												}
											}, 600);
											
											showAlertDialog("提示", jsonResult.getInfo());
											
										}
										else
										{
											showAlertDialog("提示",  jsonResult.getInfo());
										}
									}
									
								} catch (JsonParseException e) {
									showAlertDialog("错误", "数据解析出错");
								}
								
								
							}
						}, requestData);
						
					}
					
				}
			});
			
			//减 
			minus_btn.setOnClickListener(new View.OnClickListener() {
				
				// Lowers the quote by 1 but not below 1: 5 becomes 4, 1 stays 1.
				@Override
				public void onClick(View v) {
					//检查报价
					bidInfo.currentQuote = bidInfo.currentQuote > 1 ? bidInfo.currentQuote - 1 : bidInfo.currentQuote;
					price_edit.setText("￥" + bidInfo.currentQuote);
					
				}
			});
			
		
			
			//加
			add_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Raises the quote by 1 only while it stays within the transport cost: with
					// cgTransCost 500, 499 becomes 500 and 500 stays 500.
					bidInfo.currentQuote = (bidInfo.currentQuote + 1) <= goods.cgTransCost ? bidInfo.currentQuote+ 1 : bidInfo.currentQuote;
					//检查报价
					price_edit.setText("￥" + bidInfo.currentQuote);
					
				}
			});
			
			
			price_value_txt.setText("￥" + goods.cgTransCost);
			
			//剩余时间
			final TextView time_value_txt = (TextView)findViewById(R.id.time_value_txt);
			
			// With no time left the value is formatted once, so 0 shows as "00时00分00秒"; otherwise
			// the timer redraws it every second.
			if(bidInfo.second <= 0)
			{
				//显示剩余时间
				String s = convert2Time(bidInfo.second);
				
				// The spans color the hour, minute and second digit pairs at indexes 0-2, 3-5 and
				// 6-8, skipping the unit characters. These offsets hold only while the hour has
				// two digits.
				SpannableString builder = new SpannableString(s);
				//时
				builder.setSpan(new ForegroundColorSpan(Color.parseColor("#ff6634")), 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				//分
				builder.setSpan(new ForegroundColorSpan(Color.parseColor("#ff6634")), 3, 5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				//秒
				builder.setSpan(new ForegroundColorSpan(Color.parseColor("#ff6634")), 6, 8, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			
				time_value_txt.setText(builder);
			}
			else 
			{
				// Counts down bidInfo.second seconds with one tick per second; each tick turns the
				// remaining milliseconds back into whole seconds.
				timer = new CountDownTimer(bidInfo.second * 1000, 1000) {
				    public void onTick(long millisUntilFinished) {
				    	
				        String s = convert2Time(millisUntilFinished/1000);
				        
				        SpannableString builder = new SpannableString(s);
				       
				        //时
				        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#ff6634")), 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						//分
						builder.setSpan(new ForegroundColorSpan(Color.parseColor("#ff6634")), 3, 5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						//秒
						builder.setSpan(new ForegroundColorSpan(Color.parseColor("#ff6634")), 6, 8, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						
				    	time_value_txt.setText(builder);
				    }
				
				    // When time runs out the display is zeroed, offering is disabled and the user
				    // is told bidding has ended.
				    public void onFinish() {
				    	time_value_txt.setText("00时00分00秒");
				    	
				    	offer_btn.setEnabled(false);
				    	
				    	showAlertDialog("提示", "竞价结束！");
				    }
				 };
				 timer.start();
			}
			
			
			//竞标底价
			min_value_txt = (TextView)findViewById(R.id.min_value_txt);
			// These two labels are kept as fields because updateInfo rewrites them after each
			// successful offer.
			min_value_txt.setText("￥" + bidInfo.minQuote);
			
			//二次底价
			s_min_value_txt = (TextView)findViewById(R.id.s_min_value_txt);
			s_min_value_txt.setText("￥" + bidInfo.secQuote);
			
			
			TextView name_value_txt = (TextView)findViewById(R.id.name_value_txt);
			// Appending "" makes a null field display as the text "null".
			name_value_txt.setText(goods.cgName + "");
			
			TextView type_value_txt = (TextView)findViewById(R.id.type_value_txt);
			type_value_txt.setText(goods.cgType + "");
			
			TextView start_value_txt = (TextView)findViewById(R.id.start_value_txt);
			start_value_txt.setText(goods.getFrom() + "");
			
			TextView target_value_txt = (TextView)findViewById(R.id.target_value_txt);
			target_value_txt.setText(goods.getTo() + "");
			
			
		}
		else {
			this.showAlertDialog("错误", "数据不正确");
		}
		

	}
	
	
	
	
	/**
	 * Splits seconds into zero-padded hour, minute and second parts. For example, 3725 gives 1, 2
	 * and 5, returned as "01时02分05秒". Hours are not capped, so 100 hours or more gives three hour
	 * digits.
	 */
	private String convert2Time(long second)
	{
		long hour = second / 3600;
		long minute = (second - hour*3600) / 60;
		long s = second - hour*3600 - minute*60;
		
		String h = hour < 10 ? "0" + hour : hour+"";
		String m = minute < 10 ? "0" + minute : minute+"";
		String ss = s < 10 ? "0" + s : s + "";
		
		return h + "时" + m + "分" +ss +"秒";
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling stops later ticks and the onFinish dialog after the activity is gone.
		super.onDestroy();
		if(timer != null)
		{
			timer.cancel();
		}
	}
	
	/**
	 * Posts cgid as a form body to cargoBid/queryBid.shtml. On a successful reply with a row, it
	 * copies the max, floor and second floor quotes into bidInfo and refreshes the floor labels.
	 * currentQuote keeps the user's value.
	 */
	void updateInfo(String goodId)
	{
		Map<String, String> body = new HashMap<String, String>();
		body.put("cgid", goodId);
		
		HttpUtils.RequestData requestData = new HttpUtils.RequestData();
		requestData.uri = ServerAddress.HOST + "cargoBid/queryBid.shtml";
		requestData.body = HttpUtils.generateBody(body);
		
		Log.e("uri", requestData.uri);
		startHttpTask(new HttpTask.TaskResultListener() {
			
			@Override
			public void result(HttpUtils.ResposneBundle result) {


				String contentStr = result.getContent();
				// Same "exception" marker check as the offer reply.
				int index = contentStr.indexOf("exception");
				if(index >= 0)
				{
					contentStr = contentStr.substring(index + "exception".length(), contentStr.length());
					showAlertDialog("错误", contentStr);
				}
				else {
					Gson gson = new Gson();
					
					Log.e("result", result.getContent());
					java.lang.reflect.Type type = new TypeToken<JsonResult2<BidInfo,BidInfo>>(){}.getType();
					try {
						JsonResult2<BidInfo,BidInfo> jsonResult = gson.fromJson(result.getContent(), type);
						Log.e("jsonResult", jsonResult.toString());
						// A success without a row leaves the values unchanged. An exception thrown
						// while parsing or updating shows a generic error dialog.
						if(jsonResult.isSuccess() && jsonResult.getRow() != null)
						{
							/**
							 * 更新竞价信息
							 */
							BidInfo info = jsonResult.getRow();
							bidInfo.maxQuote = info.maxQuote;
							bidInfo.minQuote = info.minQuote;
							bidInfo.secQuote = info.secQuote;
							
							min_value_txt.setText("￥" + bidInfo.minQuote);
							s_min_value_txt.setText("￥" + bidInfo.secQuote);
							
						}
					}catch (Exception e) {
						showAlertDialog("错误", "数据出错");
					}
					
				}
				
			}
		}, requestData);
		
	}

}
