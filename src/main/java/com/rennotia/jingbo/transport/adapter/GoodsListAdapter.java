/*
 * Binds a list of Goods to rows showing route, name, quantity, delivery date, pricing type and
 * comment, plus up to three action buttons chosen by trade mode. Each button first checks for a
 * permission string in ServerAddress.permission. Without it, a non-cancelable dialog offers the
 * login screen, started for result with request code 2. With it, capture posts the cargo id to
 * pickCargo and opens the first returned order, bid queries the bids and opens the bid details,
 * and divide opens the divide screen directly. Each click reads its row from the shared items list
 * by the position stored in the button's tag.
 */
package com.rennotia.jingbo.transport.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.rennotia.jingbo.transport.BaseActivity;
import com.rennotia.jingbo.transport.GoodsBidDetailsActivity;
import com.rennotia.jingbo.transport.GoodsDivideDetailsActivity;
import com.rennotia.jingbo.transport.GoodsTabHostActivity;
import com.rennotia.jingbo.transport.LoginActivity;
import com.rennotia.jingbo.transport.OrderDetailsActivity;
import com.rennotia.jingbo.transport.R;
import com.rennotia.jingbo.transport.model.BidInfo;
import com.rennotia.jingbo.transport.model.Goods;
import com.rennotia.jingbo.transport.model.JsonResult;
import com.rennotia.jingbo.transport.model.JsonResult2;
import com.rennotia.jingbo.transport.model.OrderInfo;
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

public class GoodsListAdapter extends BaseAdapter{

	/**
	 * The caller's list, held as is. The constructor rejects null, so the other methods index it
	 * without a check.
	 */
	private List<Goods> items;
	private LayoutInflater inflater;
	private int layout;
	/**
	 * When true, getView hides all three action buttons whatever the trade mode. Only rows bound
	 * after setNoControl reflect a change.
	 */
	private boolean noControl = false;
	
	/**
	 * Shared by all three login prompts; each click without permission builds a fresh builder into
	 * it.
	 */
	private AlertDialog.Builder ab;
	
	public GoodsListAdapter(List<Goods> items, int layout,LayoutInflater inflater) {
		super();
		this.items = items;
		this.layout = layout;
		this.inflater = inflater;
		// The field is assigned before this check, but the throw aborts construction, so no
		// adapter ever holds a null list.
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
		// The id is the position itself, so it is not stable when rows are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when one is given. Every text, visibility and listener below is
		// set again on each bind, so nothing from the previous item remains.
		if(convertView == null){
			convertView = inflater.inflate(layout, null);
		}
		final Goods goods = items.get(position);
		
		TextView start_target_txt = (TextView)convertView.findViewById(R.id.start_target_txt);
		start_target_txt.setText(new StringBuilder().append(goods.getFrom()).append("→").append(goods.getTo()).toString());
		
		TextView goods_name_txt = (TextView)convertView.findViewById(R.id.goods_name_txt);
		goods_name_txt.setText(goods.cgName);
		
		TextView goods_quantity_txt = (TextView)convertView.findViewById(R.id.goods_quantity_txt);
		// Weight is used only when positive; otherwise volume is shown. For example, cgWeight 0
		// with cgVolume 12 gives "12 方".
		if(goods.cgWeight>0){
			goods_quantity_txt.setText(new StringBuilder().append(goods.cgWeight).append(" 吨"));	
		}else{
			goods_quantity_txt.setText(new StringBuilder().append(goods.cgVolume).append(" 方"));
		}
		
		TextView deliver_date_text = (TextView)convertView.findViewById(R.id.deliver_date_txt);
		deliver_date_text.setText(goods.cgDate);
		
		TextView trade_type_txt = (TextView)convertView.findViewById(R.id.trade_type_txt);
		// Pricing by cgTradeType: 1 per ton, 2 per cubic metre. Any other value gets an empty string
		// so a recycled row keeps no old label.
		if(goods.cgTradeType == 1){
			trade_type_txt.setText("按重量计价");
		}else if(goods.cgTradeType == 2){
			trade_type_txt.setText("按体积计价");
		}else{
			trade_type_txt.setText("");
		}

		TextView goods_comments_txt = (TextView)convertView.findViewById(R.id.goods_comments_txt);
		goods_comments_txt.setText(goods.cgComment);
		
		Button capture_goods_btn = (Button)convertView.findViewById(R.id.capture_goods_btn);
		// Hidden first, so each button stays hidden unless its trade mode shows it below.
		capture_goods_btn.setVisibility(View.GONE);	
		
		Button bid_goods_btn = (Button)convertView.findViewById(R.id.bid_goods_btn);
		bid_goods_btn.setVisibility(View.GONE);
	
		Button divide_goods_btn = (Button)convertView.findViewById(R.id.divide_goods_btn);
		divide_goods_btn.setVisibility(View.GONE);
		
		// Mode 1 shows capture, 2 shows bid, and 3 shows capture and divide. Unused buttons become
		// INVISIBLE so they keep their space, while any other mode leaves all three GONE.
		if(goods.cgTradeMode == 1){//抢货
			capture_goods_btn.setVisibility(View.VISIBLE);
			bid_goods_btn.setVisibility(View.INVISIBLE);
			divide_goods_btn.setVisibility(View.INVISIBLE);
		}else if(goods.cgTradeMode == 2){
			capture_goods_btn.setVisibility(View.INVISIBLE);
			bid_goods_btn.setVisibility(View.VISIBLE);
			divide_goods_btn.setVisibility(View.INVISIBLE);
		}else if(goods.cgTradeMode == 3){
			capture_goods_btn.setVisibility(View.VISIBLE);
			bid_goods_btn.setVisibility(View.INVISIBLE);
			divide_goods_btn.setVisibility(View.VISIBLE);
		}		
		// Applied last so it overrides whatever the trade mode chose.
		if(noControl){
			capture_goods_btn.setVisibility(View.GONE);
			bid_goods_btn.setVisibility(View.GONE);
			divide_goods_btn.setVisibility(View.GONE);
		}
		// The position travels in the tag and is read back in onClick to pick the item from items.
		capture_goods_btn.setTag(position);
		capture_goods_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The view's context must be a BaseActivity or this cast throws; the activity
				// supplies startHttpTask and showAlertDialog.
				final BaseActivity act = (BaseActivity) v.getContext();
				// Without the permission, offer to open the login screen
				if(!ServerAddress.permission.contains("pickcargo")){
					ab = new AlertDialog.Builder(act);
					// Not cancelable, so the user must choose; "否" only closes the dialog.
					ab.setTitle("提示").setMessage("登录后才能使用此功能.现在登录？").setCancelable(false)
					.setPositiveButton("是", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							Intent in = new Intent(act,LoginActivity.class);
							in.putExtra("source", GoodsTabHostActivity.class.toString());
							act.startActivityForResult(in,2);
						}
					} )
					.setNegativeButton("否", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
					ab.show();
				}else{
					final Integer p = (Integer)v.getTag();
					Map<String,String> map = new HashMap<String,String>();
					// Only the cargo id is sent, and HttpUtils.generateBody builds the request
					// body from this map.
					map.put("cgid", items.get(p).cgID);
					HttpUtils.RequestData data = new HttpUtils.RequestData();
					data.uri = new StringBuilder(String.valueOf(ServerAddress.HOST)).append("cargo/pickCargo.shtml").toString();
					data.body = HttpUtils.generateBody(map);
					act.startHttpTask(new HttpTask.TaskResultListener() {
						
						@Override
						public void result(HttpUtils.ResposneBundle b) {
							// An empty body (null result) or a reply without rows is caught with
							// the parse errors.
							try{
							String str = b.getContent();
							// Any reply containing "exception" is treated as a server error, and
							// the text after its first occurrence is shown. For example,
							// "...exception: timeout" shows ": timeout".
							int idx = str.indexOf("exception");
							if(idx >= 0){
								str = str.substring(idx+"exception".length(),str.length());
								act.showAlertDialog("错误", str);
							}else{
								Gson gson = new Gson();
								Type type = new TypeToken<JsonResult<OrderInfo>>(){}.getType();
								JsonResult<OrderInfo> jsonResult = gson.fromJson(b.getContent(), type);
								// On success with an empty rows list nothing is shown. With rows,
								// the first order opens once the user confirms the dialog.
								if(jsonResult.isSuccess()){
									// Copied into a final local so the dialog's click listener can
									// read it after this method returns.
									final List<OrderInfo> orderList = new ArrayList<OrderInfo>(); 
									orderList.addAll(jsonResult.getRows());
									if(jsonResult.getRows().size()>0){
										act.showAlertDialog("提示","抢单成功,请到订单详情页拆分订单",	new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog,int which) {
												final OrderInfo ob = orderList.get(0);
												Intent in = new Intent(act, OrderDetailsActivity.class);
												in.putExtra("order", ob);
												act.startActivity(in);
												act.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
											}
										},"确定");
									}
								}else{
									act.showAlertDialog("提示", jsonResult.getInfo());
								}
									
							}
							}catch(JsonParseException | NullPointerException je){
								act.showAlertDialog("错误", "数据解析出错");
							}
						}
					}, data);
				}
			}
		});
		
		bid_goods_btn.setTag(position);
		bid_goods_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final BaseActivity act = (BaseActivity)v.getContext();
				// Same login prompt as capture, gated on the bidcargo permission.
				if(!ServerAddress.permission.contains("bidcargo")){
					ab = new AlertDialog.Builder(act);
					ab.setTitle("提示").setMessage("登录后才能使用此功能.现在登录？").setCancelable(false)
					.setPositiveButton("是", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							Intent in = new Intent(act,LoginActivity.class);
							in.putExtra("source", GoodsTabHostActivity.class.toString());
							act.startActivityForResult(in,2);
						}
					} )
					.setNegativeButton("否", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
					ab.show();
				}else{
					final Integer p = (Integer)v.getTag();
					Map<String,String> map = new HashMap<String ,String>();
					map.put("cgid", items.get(p).cgID);
					HttpUtils.RequestData data = new HttpUtils.RequestData();
					data.uri = new StringBuilder(String.valueOf(ServerAddress.HOST)).append("cargoBid/queryBid.shtml").toString();
					data.body = HttpUtils.generateBody(map);
					act.startHttpTask(new HttpTask.TaskResultListener() {
						
						@Override
						public void result(HttpUtils.ResposneBundle b) {
							String str = b.getContent();
							int idx = str.indexOf("exception");
							if(idx >= 0){
								str = str.substring(idx+"exception".length(),str.length());
								act.showAlertDialog("错误", str);
							}else{
								Gson gson = new Gson();
								Type type = new TypeToken<JsonResult2<BidInfo,BidInfo>>(){}.getType();
								// Any exception in parsing or navigation, including a null parse
								// result, ends in the generic data-error dialog.
								try {
									JsonResult2<BidInfo,BidInfo> qr = gson.fromJson(b.getContent(), type);
									// Requires both success and a non-null row; otherwise the
									// server's info message is shown.
									if(qr.isSuccess() && qr.getRow() != null){
										Intent in = new Intent(act,GoodsBidDetailsActivity.class);
										in.putExtra("bid", qr.getRow());
										// The goods is read again from items at the tagged
										// position.
										in.putExtra("goods", items.get(p));
										act.startActivity(in);
										act.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
									}else{
										act.showAlertDialog("提示",qr.getInfo());
									}
								} catch (Exception e) {
									act.showAlertDialog("错误", "数据出错");
								}
									
							}
						}
					}, data);
				}
					
			}
		});
		
		divide_goods_btn.setTag(position);
		divide_goods_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final BaseActivity act = (BaseActivity)v.getContext();
				// Same login prompt, gated on the minuscargo permission.
				if(!ServerAddress.permission.contains("minuscargo")){
					ab = new AlertDialog.Builder(act);
					ab.setTitle("提示").setMessage("登录后才能使用此功能.现在登录？").setCancelable(false)
					.setPositiveButton("是", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							Intent in = new Intent(act,LoginActivity.class);
							in.putExtra("source", GoodsTabHostActivity.class.toString());
							act.startActivityForResult(in,2);
						}
					} )
					.setNegativeButton("否", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
					ab.show();
				}else{
					// Dividing sends no request here; the selected goods goes straight to the
					// divide details screen.
					final Integer p = (Integer)v.getTag();
					Goods goods = items.get(p);
					Intent in = new Intent(act, GoodsDivideDetailsActivity.class);
					in.putExtra("goods", goods);
					act.startActivity(in);
					act.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				}
			}
		});
		return convertView;
	}
	
	public void setNoControl(boolean nc){
		this.noControl  = nc;
	}

}
