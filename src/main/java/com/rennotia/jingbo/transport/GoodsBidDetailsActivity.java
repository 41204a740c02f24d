/*
 * Shows a cargo bid page for the "bid" BidInfo and "goods" Goods passed as intent extras. The
 * quote being edited starts at the lowest existing quote or the transport cost, and minus/plus
 * buttons move it in steps of 1 within 1..cgTransCost. The offer button posts it as JSON to
 * cargoBid/addBid.shtml. After a success, updateInfo re-queries cargoBid/queryBid.shtml 600 ms
 * later and refreshes the lowest and second quotes. A CountDownTimer counts bidInfo.second down as
 * HH时MM分SS秒, disables offering when it finishes, and is cancelled in onDestroy.
 */
package com.rennotia.jingbo.transport;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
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

public class GoodsBidDetailsActivity extends BaseActivity {
	/**
	 * bidInfo.currentQuote is the quote under edit, shared by the minus, plus and offer handlers.
	 */
	BidInfo bidInfo;
	Goods goods;
	TextView min_value_txt;
	EditText price_edit;
	TextView s_min_value_txt;
	Button offer_btn, minus_btn, add_btn;
	/**
	 * Only created when time remains.
	 */
	CountDownTimer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onConentViewLoad(ViewGroup container) {
		bidInfo = (BidInfo) getIntent().getSerializableExtra("bid");
		goods = (Goods) getIntent().getSerializableExtra("goods");
		initLayoutMode(VIEW_MODE.NO_FOOTER);
		initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		setTitle("货源竞价");
		inflater.inflate(R.layout.goods_bid_details_page, container);
		price_edit = (EditText) findViewById(R.id.price_edit);
		offer_btn = (Button) findViewById(R.id.offer_btn);
		minus_btn = (Button) findViewById(R.id.minus_btn);
		add_btn = (Button) findViewById(R.id.add_btn);
		TextView price_value_txt = (TextView) findViewById(R.id.price_value_txt);
		// Both extras are required. Without them, only an error dialog appears and no button gets
		// a listener.
		if (goods != null && bidInfo != null) {
			// Starting quote: minQuote if it is positive, otherwise the transport cost. For
			// example, minQuote 0 and cgTransCost 500 give 500.
			bidInfo.currentQuote = bidInfo.minQuote > 0 ? bidInfo.minQuote
					: goods.cgTransCost;
			price_edit.setText("￥" + bidInfo.currentQuote);
			// With no time left, bidding is closed from the start.
			if(bidInfo.second<=0){
				offer_btn.setEnabled(false);
			}
			offer_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (bidInfo.currentQuote <= 0) {
						showAlertDialog(" 提示", "出价金额必须大于0元");
					} else {
						// The bid goes out as a JSON string in jsonStr, whereas updateInfo sends a
						// form body.
						HashMap<String, Object> submitData = new HashMap<String, Object>();
						submitData.put("userQuote", bidInfo.currentQuote);
						submitData.put("cgID", bidInfo.cgID);
						JSONObject job = new JSONObject(submitData);
						HttpUtils.RequestData data = new HttpUtils.RequestData();
						data.uri = ServerAddress.HOST + "cargoBid/addBid.shtml";
						data.jsonStr = job.toString();
						startHttpTask(new HttpTask.TaskResultListener() {
							@Override
							public void result(HttpUtils.ResposneBundle response) {
								try {
									String errMsg = response.getContent();
									int index = errMsg.indexOf("exception");
									if (index >= 0) {
										errMsg = errMsg.substring(
												index + "exception".length(),
												errMsg.length());
										showAlertDialog("错误", errMsg);
									} else {
										Gson gson = new Gson();
										Type type = new TypeToken<JsonResult<Goods>>() {}.getType();
										JsonResult<Object> jo = gson.fromJson(response.getContent(), type);
										if (jo.isSuccess()) {
											// The refresh runs 600 ms later on the clicked view's
											// handler. It uses goods.cgID, while the bid itself
											// used bidInfo.cgID.
											v.postDelayed(new Runnable() {
												@Override
												public void run() {
													updateInfo(goods.cgID);
												}
											}, 600);
											showAlertDialog("提示", jo.getInfo());
										} else {
											showAlertDialog("提示", jo.getInfo());
										}
									}
								} catch (JsonParseException | NullPointerException e) {
									showAlertDialog("错误", "数据解析出错");
								}
							}
						}, data);
					}
				}
			});
			minus_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Decrements only while the quote is above 1. For example, 2 becomes 1, then
					// stays at 1.
					bidInfo.currentQuote = bidInfo.currentQuote > 1 ? bidInfo.currentQuote - 1
							: bidInfo.currentQuote;
					price_edit.setText("￥" + bidInfo.currentQuote);
				}
			});
			add_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Capped at the transport cost. With a cost of 500, a quote of 500 stays 500.
					if (bidInfo.currentQuote + 1 <= goods.cgTransCost) {
						bidInfo.currentQuote++;
					}
					price_edit.setText("￥" + bidInfo.currentQuote);
				}
			});
			price_value_txt.setText("￥" + goods.cgTransCost);
			final TextView time_value_txt = (TextView) findViewById(R.id.time_value_txt);
			// With no time left, the fixed text is shown without a timer. A value of 0 or less
			// displays "00时00分00秒".
			if (bidInfo.second <= 0) {
				String time = convert2Time(Math.max(0, bidInfo.second));
				// Ranges 0-2, 3-5 and 6-8 colour the two-digit hour, minute and second numbers,
				// leaving the unit characters uncoloured. This holds only while hours stay below
				// 100.
				SpannableString spanText = new SpannableString(time);
				spanText.setSpan(
						new ForegroundColorSpan(Color.parseColor("#ff6634")), 0,
						2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				spanText.setSpan(
						new ForegroundColorSpan(Color.parseColor("#ff6634")), 3,
						5, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				spanText.setSpan(
						new ForegroundColorSpan(Color.parseColor("#ff6634")), 6,
						8, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				time_value_txt.setText(spanText);
			} else {
				// Seconds are converted to milliseconds. Each tick's remainder is truncated to
				// whole seconds, so 3599500 ms shows 00时59分59秒.
				timer = new CountDownTimer(bidInfo.second * 1000, 1000) {
					@Override
					public void onTick(long millisUntilFinished) {
						String time = convert2Time(millisUntilFinished / 1000);
						SpannableString spanText = new SpannableString(time);
						spanText.setSpan(
								new ForegroundColorSpan(Color
										.parseColor("#ff6634")), 0, 2,
								Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
						spanText.setSpan(
								new ForegroundColorSpan(Color
										.parseColor("#ff6634")), 3, 5,
								Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
						spanText.setSpan(
								new ForegroundColorSpan(Color
										.parseColor("#ff6634")), 6, 8,
								Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
						time_value_txt.setText(spanText);
					}

					@Override
					public void onFinish() {
						// When the timer ends, the display is fixed at zero and offering is
						// disabled.
						time_value_txt.setText("00时00分00秒");
						offer_btn.setEnabled(false);
						showAlertDialog("提示", "竞价结束！");
					}
				};
				timer.start();
			}

			min_value_txt = ((TextView) findViewById(R.id.min_value_txt));
			min_value_txt.setText("￥" + bidInfo.minQuote);
			s_min_value_txt = ((TextView) findViewById(R.id.s_min_value_txt));
			s_min_value_txt.setText("￥" + bidInfo.secQuote);
			TextView name_value_txt = (TextView) findViewById(R.id.name_value_txt);
			// Concatenating "" turns a null name into the text "null".
			name_value_txt.setText(goods.cgName + "");
			TextView type_value_txt = (TextView) findViewById(R.id.type_value_txt);
			// Type "1" shows 普货. Any other value, including null, shows 危化品.
			type_value_txt.setText(TextUtils.equals(goods.cgType, "1") ? "普货"
					: "危化品");
			TextView start_value_txt = (TextView) findViewById(R.id.start_value_txt);
			start_value_txt.setText(goods.getFrom() + "");
			TextView target_value_txt = (TextView) findViewById(R.id.target_value_txt);
			target_value_txt.setText(goods.getTo() + "");
		} else {
			showAlertDialog("错误", "数据不正确");
		}
	}

	/**
	 * Splits a count of seconds into hours, minutes and seconds, each padded to at least two
	 * digits. For example, 3725 gives hour 1, minute (3725-3600)/60 = 2 and second 5, so
	 * "01时02分05秒".
	 */
	private String convert2Time(long second) {
		long hour = second / 3600;
		long minute = (second - 3600 * hour) / 60;
		long s = second - 3600 * hour - 60 * minute;
		String hour_t = "";
		String minute_t = "";
		String s_t = "";
		if (hour < 10) {
			hour_t = "0" + hour;
		} else {
			hour_t = hour + "";
		}
		if (minute < 10) {
			minute_t = "0" + minute;
		} else {
			minute_t = minute + "";
		}
		if (s < 10) {
			s_t = "0" + s;
		} else {
			s_t = s + "";
		}
		return hour_t + "时" + minute_t + "分" + s_t + "秒";
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
		}
	}
	
	/**
	 * Sends cgid as a form body. On success with a row, it copies maxQuote, minQuote and secQuote
	 * into bidInfo and refreshes the two quote labels. currentQuote and the timer are left
	 * unchanged.
	 */
	void updateInfo(String goodId) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("cgid", goodId);
		HttpUtils.RequestData data = new HttpUtils.RequestData();
		data.uri = ServerAddress.HOST + "cargoBid/queryBid.shtml";
		data.body = HttpUtils.generateBody(map);
		startHttpTask(new HttpTask.TaskResultListener() {
			@Override
			public void result(HttpUtils.ResposneBundle response) {
				// The exception-text check runs outside the try block. Only parsing and updating
				// errors reach the 数据出错 dialog.
				String errMsg = response.getContent();
				int index = errMsg.indexOf("exception");
				if (index >= 0) {
					errMsg = errMsg.substring(index + "exception".length(),
							errMsg.length());
					showAlertDialog("错误", errMsg);
				} else {
					Gson gson = new Gson();
					Type type = new TypeToken<JsonResult2<BidInfo, BidInfo>>() {
					}.getType();
					JsonResult2<BidInfo, BidInfo> js = null;
					try {
						js = gson.fromJson(response.getContent(), type);
						if (js.isSuccess()) {
							if (js.getRow() != null) {
								BidInfo refreshBid = js.getRow();
								bidInfo.maxQuote = refreshBid.maxQuote;
								bidInfo.minQuote = refreshBid.minQuote;
								bidInfo.secQuote = refreshBid.secQuote;
								min_value_txt.setText("￥"
										+ bidInfo.minQuote);
								s_min_value_txt.setText("￥"
										+ bidInfo.secQuote);
							}
						}
					} catch (Exception e) {
						showAlertDialog("错误", "数据出错");
					}
				}
			}
		}, data);
	}
}
