/*
 * Shows one cargo listing, passed in the launching Intent under "goods", as header fields plus a
 * label/value list, and turns the single action button into one of three flows chosen by
 * cgTradeMode. Mode 1 posts the cargo id to the pick endpoint and, when orders come back, offers
 * to open the first one. Mode 2 queries bid data and opens the bid screen with the bid and the
 * listing. Mode 3 opens the split-pick screen. Each flow first checks ServerAddress.permission for
 * its own key and, if that key is absent, offers login instead. Replies containing the word
 * "exception" are shown as errors.
 */
package com.rennotia.jingbo.transport;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.rennotia.jingbo.transport.adapter.SimpleSubmitAdapter;
import com.rennotia.jingbo.transport.model.BidInfo;
import com.rennotia.jingbo.transport.model.Goods;
import com.rennotia.jingbo.transport.model.JsonResult;
import com.rennotia.jingbo.transport.model.JsonResult2;
import com.rennotia.jingbo.transport.model.OrderInfo;
import com.rennotia.jingbo.transport.model.SubmitModel;
import com.rennotia.jingbo.transport.network.HttpTask;
import com.rennotia.jingbo.transport.network.HttpUtils;
import com.rennotia.jingbo.transport.network.ServerAddress;
import com.rennotia.jingbo.transport.view.CustSubmitListView;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoodsDetailsActivity extends BaseActivity {

	/**
	 * Rebuilt on every click that fails a permission check; it is only read right after it is
	 * built.
	 */
	private AlertDialog.Builder ab;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onConentViewLoad(ViewGroup container) {
		initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		initLayoutMode(VIEW_MODE.HEADER_WITH_SEARCH);
		initLayoutMode(VIEW_MODE.NO_FOOTER);
		setTitle("货源详细");

		// The header's search button is reused as a link to the transport agreement page.
		search_btn.setText("运输协议");
		search_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent(GoodsDetailsActivity.this,
						TransportAgreementActivity.class);
				startActivity(in);
				overridePendingTransition(android.R.anim.slide_in_left,
						android.R.anim.slide_out_right);
			}
		});

		inflater.inflate(R.layout.goods_details_page, container);

		// Fields are read from the listing straight away, so the caller must supply a Goods under
		// "goods".
		final Goods goods = (Goods) getIntent().getSerializableExtra("goods");

		final Button action_btnButton = (Button) findViewById(R.id.action_btn);

		TextView goods_name = (TextView) findViewById(R.id.goods_name);
		goods_name.setText(goods.cgName);

		TextView deliver_date = (TextView) findViewById(R.id.deliver_date);
		deliver_date.setText(goods.cgDate);

		TextView goods_price = (TextView) findViewById(R.id.goods_price);
		// Shows the bare integer cost; the unit is added only in amount_value below.
		goods_price.setText(Integer.toString(goods.cgTransCost));

		TextView start_place = (TextView) findViewById(R.id.start_place);
		start_place.setText(goods.getFrom());
		
		TextView target_place = (TextView) findViewById(R.id.target_place);
		target_place.setText(goods.getTo());
		
		TextView amount_value = (TextView) findViewById(R.id.amount_value);

		// Trade type 2 is priced per cubic metre (方) and any other value per tonne (吨); for
		// example, cost 120 with type 2 shows "120元/方".
		if(goods.cgTradeType == 2){
			amount_value.setText(goods.cgTransCost+"元/方");
		} else {
			amount_value.setText(goods.cgTransCost+"元/吨");
		}
		

		CustSubmitListView listView = (CustSubmitListView) findViewById(R.id.goods_details);
		if (goods != null) {
			// Each row is a label and a value; SimpleSubmitAdapter renders the rows with the
			// simple_submit_item layout.
			List<SubmitModel> list = new ArrayList<SubmitModel>();
			list.add(new SubmitModel("货源名称：", "key", goods.cgName, ""));
			// Only cgType "1" shows as general cargo (普货); any other value, null included, shows
			// as hazardous chemicals (危化品).
			list.add(new SubmitModel("货源类型：", "key", (TextUtils.equals(goods.cgType,"1")?"普货":"危化品"), ""));
			list.add(new SubmitModel("起始地：", "key", goods.getFrom(), ""));
			list.add(new SubmitModel("目的地：", "key", goods.getTo(), ""));
			if(goods.cgTradeType == 2){
				list.add(new SubmitModel("运输价格：", "key", goods.cgTransCost+"元/方", ""));
			} else {
				list.add(new SubmitModel("运输价格：", "key", goods.cgTransCost+"元/吨", ""));
			}

			list.add(new SubmitModel("货物重量：", "key", goods.cgWeight+"吨", ""));
			list.add(new SubmitModel("货物体积：", "key", goods.cgVolume+"方", ""));
			list.add(new SubmitModel("发货日期：", "key", goods.cgDate, ""));
			list.add(new SubmitModel("联系人：", "key", goods.cgLinkMan, ""));

			list.add(new SubmitModel("联系电话：", "key", goods.cgPhone, ""));
			list.add(new SubmitModel("期望运输方式：", "key", goods.cgTransMod, ""));
			list.add(new SubmitModel("期望车辆类型：", "key", goods.cgCarType, ""));

			SimpleSubmitAdapter readAdpater = new SimpleSubmitAdapter(list,R.layout.simple_submit_item, inflater);
			listView.setAdapter(readAdpater);
		}

		// 1-抢单 2-竞价 3-分包
		if (goods.cgTradeMode == 1) {
			// Mode 1 is direct picking: one request, and the reply decides what happens next.
			action_btnButton.setText("抢单");

			action_btnButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				      // Without the "pickcargo" key, the user is asked to log in and no request is
				      // sent.
				      if(!ServerAddress.permission.contains("pickcargo")){
				      
							ab = new AlertDialog.Builder(GoodsDetailsActivity.this);
					        ab.setTitle("提示").setMessage(
					            "登录后才能使用此功能.现在登录？")
					            .setCancelable(false)
					            .setPositiveButton("是",
					                    new DialogInterface.OnClickListener() {
					                        public void onClick(DialogInterface dialogInterface, int i) {
					                            Intent in = new Intent(GoodsDetailsActivity.this , LoginActivity.class);
					    						in.putExtra("source", GoodsDetailsActivity.class.toString());
					    						// Starts login for a result with request code 2,
					    						// tagging the source with this class's toString form
					    						// ("class " plus the full name).
					    						startActivityForResult(in,2);
					                        }
					                    })
					            .setNegativeButton("否",
					                    new DialogInterface.OnClickListener() {
					                        // "否" only dismisses the dialog; the user stays on
					                        // this page.
					                        public void onClick(DialogInterface dialog, int which) {

					                        }
					                    });
					        ab.show();
					        return;
				      }
					Map<String, String> map = new HashMap<String, String>();
					// The request body carries only the cargo id.
					map.put("cgid",goods.cgID);

					HttpUtils.RequestData data = new HttpUtils.RequestData();
					data.uri = ServerAddress.HOST+"cargo/pickCargo.shtml";
					data.body = HttpUtils.generateBody(map);

					startHttpTask(new HttpTask.TaskResultListener() {

						@Override
						public void result(HttpUtils.ResposneBundle b) {
							try {
								
								String str = b.getContent();
								
								// An error reply is detected by text search, not by parsing. For
								// example, content "...exception: timeout" makes idx point at the
								// 'e', so the dialog shows ": timeout".
								int idx = str.indexOf("exception");
								
								if (idx >= 0) {
									String msg = str.substring(
											"exception".length() + idx,
											str.length());
									showAlertDialog("错误", msg);

								} else {

									Gson gson = new Gson();
									Type type = new TypeToken<JsonResult<OrderInfo>>() {
									}.getType();
									final JsonResult<OrderInfo> jsonResult = gson
											.fromJson(b.getContent(),
													type);

									// Success alone is not enough; a dialog follows only if rows
									// were returned.
									if (jsonResult.isSuccess()) {
										final List<OrderInfo> orderList = new ArrayList<OrderInfo>();
										// An empty body (null result) or a reply without rows ends in
										// the parse error below.
										orderList.addAll(jsonResult.getRows());

										// A successful reply with zero rows shows nothing at all.
										if (jsonResult.getRows().size() > 0) {
											showAlertDialog("提示",
													"抢单成功,请到订单详情页拆分订单",
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															
															//取第一个订单
															OrderInfo ob = orderList.get(0);
															// orderList is final so this listener can read it
															// after result has returned.
															Intent in = new Intent(GoodsDetailsActivity.this , OrderDetailsActivity.class);
															in.putExtra("order", ob);
															startActivity(in);
															overridePendingTransition(android.R.anim.slide_in_left ,android.R.anim.slide_out_right);
														}
													}, "确定");
										}

									}else{
										// A failed reply shows the server's own info text.
										showAlertDialog("提示",jsonResult.getInfo());
									}
								}

							} catch (JsonParseException | NullPointerException e) {

								// Gson syntax errors are JsonParseException subclasses. A null
								// reply body reaching indexOf above also ends here as a
								// NullPointerException.
								showAlertDialog("错误", "数据解析出错");
							}
						}

					}, data);
					
					
					}
					
				
			});
		} else if (goods.cgTradeMode == 2) {
			// Mode 2 is bidding. Clicking does not place a bid; it fetches the current bid record
			// first.
			action_btnButton.setText("竞价");
			action_btnButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

			      // Guarded by the "bidcargo" key, with the same login prompt as mode 1.
			      if(!ServerAddress.permission.contains("bidcargo")){
			      
						ab = new AlertDialog.Builder(GoodsDetailsActivity.this);
				        ab.setTitle("提示").setMessage(
				            "登录后才能使用此功能.现在登录？")
				            .setCancelable(false)
				            .setPositiveButton("是",
				                    new DialogInterface.OnClickListener() {
				                        public void onClick(DialogInterface dialogInterface, int i) {
				                            Intent in = new Intent(GoodsDetailsActivity.this , LoginActivity.class);
				    						in.putExtra("source", GoodsDetailsActivity.class.toString());
				    						startActivityForResult(in,2);
				                        }
				                    })
				            .setNegativeButton("否",
				                    new DialogInterface.OnClickListener() {
				                        public void onClick(DialogInterface dialog, int which) {

				                        }
				                    });
				        ab.show();
				        return;
			      }
			      
					Map<String, String> map = new HashMap<String, String>();
					map.put("cgid",goods.cgID);

					HttpUtils.RequestData data = new HttpUtils.RequestData();
					// Queries existing bid data for this cargo id; bidding itself happens on
					// GoodsBidDetailsActivity.
					data.uri = ServerAddress.HOST+"cargoBid/queryBid.shtml";
					data.body = HttpUtils.generateBody(map);

					startHttpTask(new HttpTask.TaskResultListener() {

						@Override
						public void result(HttpUtils.ResposneBundle b) {
						
							String str = b.getContent();
							
							// Same exception convention as mode 1, but this check runs outside the
							// try below.
							int idx = str.indexOf("exception");
							
							if (idx >= 0) {
								String msg = str.substring(
										"exception".length() + idx,
										str.length());
								showAlertDialog("错误", msg);

							} else {
								Gson gson = new Gson();
								Type type = new TypeToken<JsonResult2<BidInfo, BidInfo>>() {}.getType();
								
								
								// Any exception while parsing or reading the result becomes a
								// generic data error dialog.
								try{
								final JsonResult2<BidInfo, BidInfo> jsonResult = gson.fromJson(b.getContent(), type);
								
								// Navigation needs both a success flag and a non-null row;
								// otherwise the server info is shown.
								if (jsonResult.isSuccess() && jsonResult.getRow() != null) {
									Intent in = new Intent(GoodsDetailsActivity.this , GoodsBidDetailsActivity.class);
									
									in.putExtra("bid",jsonResult.getRow());
									// The listing is forwarded along with the bid, so the next
									// screen needs no second lookup.
									in.putExtra("goods",goods);
									startActivity(in);
									overridePendingTransition(android.R.anim.slide_in_left ,android.R.anim.slide_out_right);
								} else {
									showAlertDialog("提示", jsonResult.getInfo());
								}
								
								}catch(Exception e){
									showAlertDialog("错误", "数据出错");
								}
							}
							}

					}, data);
				
				}
			});
		} else if (goods.cgTradeMode == 3) {
			// Mode 3 shares the "抢单" label with mode 1 but leads to a quantity-picking screen.
			action_btnButton.setText("抢单");
			action_btnButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Guarded by the "minuscargo" key; this mode sends no request from this page.
					if(!ServerAddress.permission.contains("minuscargo")){
					      
						ab = new AlertDialog.Builder(GoodsDetailsActivity.this);
				        ab.setTitle("提示").setMessage(
				            "登录后才能使用此功能.现在登录？")
				            .setCancelable(false)
				            .setPositiveButton("是",
				                    new DialogInterface.OnClickListener() {
				                        public void onClick(DialogInterface dialogInterface, int i) {
				                            Intent in = new Intent(GoodsDetailsActivity.this , LoginActivity.class);
				    						in.putExtra("source", GoodsDetailsActivity.class.toString());
				    						startActivityForResult(in,2);
				                        }
				                    })
				            .setNegativeButton("否",
				                    new DialogInterface.OnClickListener() {
				                        public void onClick(DialogInterface dialog, int which) {

				                        }
				                    });
				        ab.show();
				        return;
					}

					Intent in = new Intent(GoodsDetailsActivity.this , GoodsDivideDetailsActivity.class);
					// The next screen reads the listing from the same "goods" extra key.
					in.putExtra("goods",goods);
					startActivity(in);
					overridePendingTransition(android.R.anim.slide_in_left ,android.R.anim.slide_out_right);
					
				}
			});
		}
	}

}
