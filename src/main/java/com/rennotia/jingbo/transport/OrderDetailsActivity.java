/*
 * Shows one order's fields as read-only rows and offers cancel, status-tracking and dispatch
 * actions for it. The order arrives as the "order" extra and lives in the order field, which the
 * button handlers read at click time. A broadcast receiver, registered in onCreate and removed in
 * onDestroy, swaps in a new order from confirm-receipt or confirm-dispatch broadcasts and calls
 * refresh to rebuild the rows. cancelOrder and trackStatus each post the order id to a server
 * endpoint and handle the reply in a callback; trackStatus then opens OrderStatusActivity with the
 * returned status list.
 */
package com.rennotia.jingbo.transport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.rennotia.jingbo.transport.adapter.SimpleReadOnlyAdapter;
import com.rennotia.jingbo.transport.model.JsonResult;
import com.rennotia.jingbo.transport.model.OrderInfo;
import com.rennotia.jingbo.transport.model.OrderStatusComment;
import com.rennotia.jingbo.transport.model.SubmitModel;
import com.rennotia.jingbo.transport.network.HttpTask;
import com.rennotia.jingbo.transport.network.HttpUtils;
import com.rennotia.jingbo.transport.network.ServerAddress;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderDetailsActivity extends
		BaseActivity {

	private ListView listView;
	private OrderInfo order = null;
	
	
	IntentFilter intentFilter = new IntentFilter();
	{
		intentFilter.addAction("com.rennotia.jingbo.transport.confirm_receipt");
		intentFilter.addAction("com.rennotia.jingbo.transport.confirm_dispatch");
	}
	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		 @Override
		 public void onReceive(Context context, Intent intent) {
			 String action = intent.getAction();
			 // Both actions carry the updated order as the "order" extra; it replaces the current
			 // order and the read-only rows are rebuilt from it.
			 if (action.equals("com.rennotia.jingbo.transport.confirm_receipt")||action.equals("com.rennotia.jingbo.transport.confirm_dispatch")) {
					Log.e("OrderDetailsActivity","刷新OrderDetailsActivity");
				 OrderDetailsActivity.this.order = (OrderInfo) intent.getSerializableExtra("order");
				 refresh();
			 }
		 }
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver-export flag exists only from API 33; there the receiver is registered as
		// not exported. Below it, the receiver asks its senders for the app's own signature
		// permission. Either way only this app's broadcasts reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver       (broadcastReceiver,intentFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}
	
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; a receiver still registered when the activity
		// is destroyed is reported by Android as leaked.
		unregisterReceiver(broadcastReceiver);
	}



	@Override
	protected void onConentViewLoad(ViewGroup container) {
		initLayoutMode(VIEW_MODE.NO_FOOTER);
		initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		back_btn.setText("返回");
		setTitle("订单详细");
		
		inflater.inflate(R.layout.activity_order_detail, container);
		// The button handlers read this field when clicked, so they act on whichever order a
		// broadcast last set, not only the one read here.
		order = (OrderInfo) this.getIntent().getSerializableExtra("order");
	
		back_btn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(android.R.anim.slide_in_left,
						android.R.anim.slide_out_right);
			}
		});
		
		Button cancel_btn = (Button) findViewById(R.id.cancel_order);
		cancel_btn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelOrder(order.orderId);
			}
		});
		
		Button track_status = (Button) findViewById(R.id.track_status);
		track_status.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				trackStatus(order.orderId);
			}
		});
		Button spliter_order = (Button) findViewById(R.id.spliter_order);
		spliter_order.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in=new Intent(OrderDetailsActivity.this,DispatchOrderActivity.class);
				in.putExtra("order",order);
				startActivity(in);
				
			}
		});
		
		
		// Cancel is offered only for status 1 or 2, and the dispatch button is hidden only for
		// status 4; every other code shows it.
		if(order.orderStatus==1 ||order.orderStatus==2)
		{
			cancel_btn.setVisibility(View.VISIBLE);
		}
		else
		{
			cancel_btn.setVisibility(View.GONE);
		}
		
		if(order.orderStatus==4)
		{
			spliter_order.setVisibility(View.GONE);
		}
		else
		{
			spliter_order.setVisibility(View.VISIBLE);
		}
		
		listView = (ListView) findViewById(R.id.list_view);
		// refresh writes into listView, so it runs only after listView has been looked up just
		// above.
		if (order != null) {
			refresh();
		}
	}
	
	
	
	private void cancelOrder(String orderid) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("orderid", orderid);

		HttpUtils.RequestData data = new HttpUtils.RequestData();
		data.uri = ServerAddress.HOST + "orderInfo/orderCancel.shtml";
		data.body = HttpUtils.generateBody(map);
		

		startHttpTask(new HttpTask.TaskResultListener() {

			@Override
			public void result(HttpUtils.ResposneBundle bundle) {

				String str = bundle.getContent();
				// A body containing "exception" shows the text after it and skips parsing, the
				// same convention loadMore-style handlers use.
				int idx = str.indexOf("exception");
				if (idx >= 0) {
					str = str.substring(idx + "exception".length(),
							str.length());
					showAlertDialog("错误", str);
					return;
				}
			
				try {
					Gson gson = new Gson();
					Type type = new TypeToken<JsonResult>() {
					}.getType();
					// Parsed with the raw JsonResult type, since only success and info are read;
					// both outcomes just show the server's info message.
					JsonResult jsonResult = gson.fromJson(bundle.getContent(), type);

					if (jsonResult.isSuccess()) {
					
				
						showAlertDialog("提示", jsonResult.getInfo());
					} else {
						showAlertDialog("提示", jsonResult.getInfo());
					}
			
				} catch (JsonParseException | NullPointerException e) {
					// NullPointerException is caught too, which covers Gson returning null for an
					// empty body before isSuccess is called.
					showAlertDialog("错误", "数据解析出错");
				}
			}
		}, data);
	}
	private void trackStatus(String orderid) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("orderid", orderid);

		HttpUtils.RequestData data = new HttpUtils.RequestData();
		data.uri = ServerAddress.HOST + "orderInfo/getorderstatus.shtml";
		data.body = HttpUtils.generateBody(map);
		

		startHttpTask(new HttpTask.TaskResultListener() {

			@Override
			public void result(HttpUtils.ResposneBundle bundle) {

				String str = bundle.getContent();
				int idx = str.indexOf("exception");
				if (idx >= 0) {
					str = str.substring(idx + "exception".length(),
							str.length());
					showAlertDialog("错误", str);
					return;
				}
			
				try {
					Gson gson = new Gson();
					Type type = new TypeToken<JsonResult<OrderStatusComment>>() {
					}.getType();
					JsonResult<OrderStatusComment> jsonResult = gson.fromJson(bundle.getContent(), type);

					Log.e("jsonResult",jsonResult.toString());
					if (jsonResult.isSuccess()) {
					
						// Rows are copied into an ArrayList so the extra is a known Serializable
						// list; OrderStatusActivity reads it back under the "list" key.
						List<OrderStatusComment> list = new ArrayList<OrderStatusComment>();
						list.addAll(jsonResult.getRows());
				
						Intent in = new Intent(OrderDetailsActivity.this,OrderStatusActivity.class);
						in.putExtra("list",(Serializable)list);
						startActivity(in);
						overridePendingTransition(android.R.anim.slide_in_left,
								android.R.anim.slide_out_right);
					} else {
						showAlertDialog("提示", jsonResult.getInfo());
					}
			
				} catch (JsonParseException | NullPointerException e) {
					showAlertDialog("错误", "数据解析出错");
				}
			}
		}, data);
	}
	private void refresh()
	{
		List<SubmitModel> list = new ArrayList<SubmitModel>();
		// Twelve label/value rows in fixed display order; each passes the same "key" and an empty
		// last argument.
		list.add(new SubmitModel("订单号：", "key", order.orderId, ""));
		list.add(new SubmitModel("货源名：", "key", order.cgName, ""));
		list.add(new SubmitModel("发货日期：", "key", order.cgDate, ""));
		list.add(new SubmitModel("始发地：", "key",order.getFrom() , ""));
		list.add(new SubmitModel("目的地：", "key",order.getTo() , ""));
		list.add(new SubmitModel("订单生成日期：", "key",order.orderDate, ""));
		list.add(new SubmitModel("价格：", "key",String.valueOf(order.orderQuote)+"元", ""));
		list.add(new SubmitModel("状态：", "key",order.getOrderStatus(), ""));
		// A weight of exactly 0 means the cargo is given by volume: cgWeight 0 with cgVol 3.5
		// shows "3.5方"; any other weight shows cgWeight followed by "吨".
		list.add(new SubmitModel("货物重量/体积：", "key", (order.cgWeight == (double)0) ? (String.valueOf(order.cgVol) + "方")
				: (String.valueOf(order.cgWeight) + "吨"), ""));
		list.add(new SubmitModel("货主名称：","key",order.ownerName,""));
		// isPayed 0 shows the unsettled label; any other value shows the settled one.
		list.add(new SubmitModel("结算状态：", "key",(order.isPayed == 0)?"未结算":"已结算", ""));
		list.add(new SubmitModel("完成日期：","key",order.orderFinish,""));
		
		// A new adapter is built on each call, so a refresh after a broadcast replaces every row
		// rather than adding to them.
		SimpleReadOnlyAdapter readAdpater = new SimpleReadOnlyAdapter(list,
				R.layout.simple_readonly_item, inflater);
		listView.setAdapter(readAdpater);
	}
}
