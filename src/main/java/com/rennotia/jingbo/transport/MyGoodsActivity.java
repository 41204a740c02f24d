/*
 * Shows the user's cargo listings in one tab and a form for publishing a new cargo entry in the
 * other. The list tab pages through the server ten rows at a time: loadMoreForSelectedTab derives
 * the next page from the size of goodsList, appends the parsed rows and refreshes the adapter, and
 * it runs at setup, on every tab switch and from the footer button. The form is driven by the list
 * of SubmitModel objects, each also used as the view tag of its input widget, so the publish
 * handler can walk the list, read each widget, check and convert its text, and post the collected
 * map as JSON. The province, city and district spinners are backed by shared lists that the
 * selection listeners clear and refill, so each level follows the one above it.
 */
package com.rennotia.jingbo.transport;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import com.rennotia.jingbo.transport.adapter.MyGoodsListAdapter;
import com.rennotia.jingbo.transport.adapter.SimpleSubmitAdapter;
import com.rennotia.jingbo.transport.model.Goods;
import com.rennotia.jingbo.transport.model.JsonResult;
import com.rennotia.jingbo.transport.model.SCity;
import com.rennotia.jingbo.transport.model.SProvince;
import com.rennotia.jingbo.transport.model.SubmitModel;
import com.rennotia.jingbo.transport.network.HttpTask;
import com.rennotia.jingbo.transport.network.HttpUtils;
import com.rennotia.jingbo.transport.network.ServerAddress;
import com.rennotia.jingbo.transport.view.CustSubmitListView;
import com.rennotia.jingbo.transport.view.MyDatePicker;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyGoodsActivity
extends BaseActivity
{
	private final String TAG = "MyGoodsActivity";
	private Button loadMoreButton;
	private ListView goodsListView = null;
	/**
	 * Backing list of MyGoodsListAdapter; rows are only appended by the load callback and removed
	 * by deleteGoodsItem, and its size is what decides the next page requested.
	 */
	private List<Goods> goodsList = new ArrayList<Goods>();
	private MyGoodsListAdapter goodsListAdapter;
	private Bundle searchBundle = null;
	private Spinner from_province_btn;
	private Spinner to_province_btn;
	private Spinner from_city_btn;
	private Spinner to_city_btn;
	private Spinner from_district_btn;
	private Spinner to_district_btn;
	/**
	 * These four lists are the live data of the city and district spinner adapters, so they are
	 * changed in place and then announced with notifyDataSetChanged rather than replaced.
	 */
	private List<SCity> fromCityList = new ArrayList<SCity>();
	private List<String> fromCountryList = new ArrayList<String>();
	private List<SCity> toCityList = new ArrayList<SCity>();
	private List<String> toCountryList = new ArrayList<String>();
	/**
	 * Form definition in display order; the publish handler iterates it in this order, so the
	 * first failing field, counting from the top, is the one reported.
	 */
	private List<SubmitModel> list;

	@Override
	protected void onConentViewLoad(ViewGroup container) 
	{
		initLayoutMode(BaseActivity.VIEW_MODE.NO_FOOTER);
		initLayoutMode(BaseActivity.VIEW_MODE.HEADER_WITH_TITLE);
		initLayoutMode(BaseActivity.VIEW_MODE.HEADER_WITH_BACK);
		this.back_btn.setText("返回");
		this.setTitle("货源信息");

		inflater.inflate(R.layout.activity_my_goods, container);
		TabHost tabHost = (TabHost)findViewById(R.id.tabhost);
		tabHost.setup();

		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("货源列表").setContent(R.id.goods_list_tab));
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator("发布货源").setContent(R.id.publish_goods_tab));

		// Any tab switch, including to the publish tab, requests another page of listings.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			@Override
			public void onTabChanged(String tabId) 
			{
				loadMoreForSelectedTab();
			}
		});
		tabHost.setCurrentTab(0);

		// The button becomes the list's footer below, so it scrolls with the rows and is hidden
		// once a short page shows there are no more.
		loadMoreButton = new Button(MyGoodsActivity.this);
		loadMoreButton.setText("加载更多");
		loadMoreButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				loadMoreForSelectedTab();
			}
		});

		/*----------------    货源列表     ----------------*/
		goodsListView = (ListView)findViewById(R.id.my_goods_list);
		goodsListView.addFooterView(loadMoreButton);
		goodsListView.setVerticalScrollBarEnabled(false);
		goodsListAdapter = new MyGoodsListAdapter(goodsList, R.layout.my_goods_item, inflater);
		goodsListView.setAdapter(goodsListAdapter);
		goodsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				if(MyGoodsActivity.this.goodsListAdapter != null)
				{
					Goods ob = (Goods)MyGoodsActivity.this.goodsListAdapter.getItem(position);
					Intent in = new Intent(MyGoodsActivity.this,MyGoodsDetailsActivity.class);
					// Passing the Goods object directly as an extra requires it to be Serializable
					// or Parcelable for this overload of putExtra.
					in.putExtra("goods", ob);
					startActivity(in);
					overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				}
			}
		});

		/*----------------    发布货源     ----------------*/
		final CustSubmitListView listView = (CustSubmitListView)findViewById(R.id.list_view);
		list = new ArrayList<SubmitModel>();
		SubmitModel cgName = new SubmitModel("货物名称：","cgName", "","");
		list.add(cgName);
		SubmitModel cgType = new SubmitModel("货源类型：", "cgType", "","","select");
		list.add(cgType);
		final SubmitModel cgTradeType = new SubmitModel("计价方式", "cgTradeType", "","","select");
		list.add(cgTradeType);
		SubmitModel cgWeight = new SubmitModel("货物重量：", "cgWeight", "","单位 吨");
		cgWeight.jsonType = "float";
		list.add(cgWeight);
		SubmitModel cgVolume = new SubmitModel("货物体积：","cgVolume","","单位 方",true);
		cgVolume.jsonType = "float";
		list.add(cgVolume);
		SubmitModel cgAddr = new SubmitModel("货源详细地址：","cgAddr","","",true);
		list.add(cgAddr);
		SubmitModel cgDate = new SubmitModel("发货截止日期：","cgDate","","格式  2015-1-16","date");
		list.add(cgDate);
		SubmitModel cgFprovince = new SubmitModel("始发省：","cgFprovince", "","","select");
		list.add(cgFprovince);
		SubmitModel cgFcity = new SubmitModel("始发市：","cgFcity", "","","select");
		list.add(cgFcity);
		SubmitModel cgFcountry = new SubmitModel("始发区县：","cgFcountry","","",true,"select");
		list.add(cgFcountry);
		SubmitModel cgTprovince = new SubmitModel("目的省：","cgTprovince","","","select");
		list.add(cgTprovince);
		SubmitModel cgTcity = new SubmitModel("目的市：","cgTcity","","","select");
		list.add(cgTcity);
		SubmitModel cgTcountry = new SubmitModel("目的区县：","cgTcountry","","",true,"select");
		list.add(cgTcountry);
		SubmitModel cgCarType = new SubmitModel("期望车辆类型：","cgCarType","","",true,"select");
		list.add(cgCarType);
		SubmitModel cgCarLength = new SubmitModel("车辆长度：","cgCarLength","","单位 米",true);
		cgCarLength.jsonType = "float";
		list.add(cgCarLength);
		SubmitModel cgTransCost = new SubmitModel("运输费用：","cgTransCost","","单位 元");
		cgTransCost.jsonType = "float";
		list.add(cgTransCost);
		SubmitModel cgLinkMan= new SubmitModel("联系人：","cgLinkMan","","");
		list.add(cgLinkMan);
		SubmitModel cgPhone = new SubmitModel("联系电话：","cgPhone","","");
		list.add(cgPhone);
		final SubmitModel cgTradeMode = new SubmitModel("交易模式：","cgTradeMode","","","select");
		// Default mode 1 is in place before any spinner event, so it is what gets sent if the
		// trade mode listener never changes it.
		cgTradeMode.setSubmitValue(1);
		list.add(cgTradeMode);
		SubmitModel cgMatters = new SubmitModel("注意事项：","cgMatters","","",true);
		list.add(cgMatters);
		SubmitModel cgComment = new SubmitModel("备注说明：","cgComment","","",true);
		list.add(cgComment);
		
		// Widgets are looked up below by findViewWithTag with the SubmitModel instances as tags,
		// so the same model objects held in list must be the ones given to this adapter.
		SimpleSubmitAdapter submitAdpater = new SimpleSubmitAdapter(list,R.layout.simple_submit_item, inflater);
		listView.setAdapter(submitAdpater);

		Spinner cgTypeSpinner = (Spinner)listView.getContentView().findViewWithTag(cgType);
		ArrayAdapter<CharSequence> goodsTypeArray = ArrayAdapter.createFromResource(this,R.array.goods_type,android.R.layout.simple_spinner_item);
		cgTypeSpinner.setAdapter(goodsTypeArray);

		Spinner cgTradeTypeSpinner = (Spinner)listView.getContentView().findViewWithTag(cgTradeType);
		final ArrayAdapter tradeTypeArray = ArrayAdapter.createFromResource(this,R.array.trade_type,android.R.layout.simple_spinner_item);
		cgTradeTypeSpinner.setAdapter(tradeTypeArray);
		cgTradeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) 
			{
				String value = (String)tradeTypeArray.getItem(position);
				// Weight pricing maps to 1 and volume pricing to 2; any other text leaves the
				// submit value as it was, and with none set the spinner's text is sent instead.
				if(TextUtils.equals(value, "按重量计价"))
				{
					cgTradeType.setSubmitValue(1);
				}else if(TextUtils.equals(value, "按体积计价"))
				{
					cgTradeType.setSubmitValue(2);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) 
			{
			}
		});

		Spinner cgCarTypeSpinner = (Spinner)listView.getContentView().findViewWithTag(cgCarType);
		ArrayAdapter<CharSequence> wanteTypeArray = ArrayAdapter.createFromResource(this,R.array.wanted_type,android.R.layout.simple_spinner_item);
		cgCarTypeSpinner.setAdapter(wanteTypeArray);

		Spinner cgTradeModeSpinner = (Spinner)listView.getContentView().findViewWithTag(cgTradeMode);
		final ArrayAdapter tradeModeArray = ArrayAdapter.createFromResource(this,R.array.trade_mode,android.R.layout.simple_spinner_item);
		cgTradeModeSpinner.setAdapter(tradeModeArray);
		cgTradeModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) 
			{
				String value = (String)tradeModeArray.getItem(position);
				// Bidding maps to 2, subcontracting to 3, and every other entry, including the
				// first, falls back to 1.
				if(TextUtils.equals(value, "竞价货源"))
				{
					cgTradeMode.setSubmitValue(2);
				}else if(TextUtils.equals(value, "分包货源"))
				{
					cgTradeMode.setSubmitValue(3);
				}else
				{
					cgTradeMode.setSubmitValue(1);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) 
			{
			}
		});
		
		from_province_btn = (Spinner)listView.getContentView().findViewWithTag(cgFprovince);
		from_city_btn = (Spinner)listView.getContentView().findViewWithTag(cgFcity);
		from_district_btn = (Spinner)listView.getContentView().findViewWithTag(cgFcountry);

		// The province list comes from loadProvice and the listener below indexes a fresh
		// loadProvice() result by the spinner position, so both are assumed to list provinces in
		// the same order.
		final ArrayAdapter<SProvince> adapter = new ArrayAdapter<SProvince>(this, android.R.layout.simple_spinner_item, loadProvice());
		from_province_btn.setAdapter(adapter);

		final ArrayAdapter<SCity> adapter2 = new ArrayAdapter<SCity>(this, android.R.layout.simple_spinner_item, fromCityList);
		from_city_btn.setAdapter(adapter2);
		final ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, fromCountryList);
		from_district_btn.setAdapter(adapter3);
		from_province_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) 
			{
				SProvince p = loadProvice().get(position);
				if(p != null && p.cityList != null)
				{
					// The district list is cleared as well, because its entries belong to the
					// previous province's city. It is refilled here for the city the city spinner now
					// shows, as a kept position fires no city event; selecting a city refills it too.
					fromCountryList.clear();
					fromCityList.clear();
					fromCityList.addAll(p.cityList);
					// The city position is clamped to the new province's range: if the city
					// spinner was on position 5 and the new province has 3 cities, city 2 is used;
					// a position of -1 becomes 0.
					SCity c = adapter2.getItem(Math.max(0, Math.min(from_city_btn.getSelectedItemPosition(), fromCityList.size() - 1)));
					if(c != null && c.areaList != null)
					{
						fromCountryList.addAll(c.areaList);
					}
					adapter3.notifyDataSetChanged();
					adapter2.notifyDataSetChanged();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) 
			{
			}
		});
		from_city_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) 
			{
				// Only the district list changes here, since a city pick cannot alter the
				// province's city list.
				SCity c = adapter2.getItem(position);
				if(c != null && c.areaList != null)
				{
					fromCountryList.clear();
					fromCountryList.addAll(c.areaList);
					adapter3.notifyDataSetChanged();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) 
			{
			}
		});
		
		to_province_btn = (Spinner)listView.getContentView().findViewWithTag(cgTprovince);
		to_city_btn = (Spinner)listView.getContentView().findViewWithTag(cgTcity);
		to_district_btn = (Spinner)listView.getContentView().findViewWithTag(cgTcountry);

		final ArrayAdapter<SProvince> t_adapter = new ArrayAdapter<SProvince>(this, android.R.layout.simple_spinner_item, loadProvice());
		to_province_btn.setAdapter(t_adapter);
		
		final ArrayAdapter<SCity> t_adapter2 = new ArrayAdapter<SCity>(this, android.R.layout.simple_spinner_item, toCityList);
		to_city_btn.setAdapter(t_adapter2);
		
		final ArrayAdapter<String> t_adapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, toCountryList);
		to_district_btn.setAdapter(t_adapter3);
		to_province_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) 
			{
				// Same refill as the departure side, acting on the destination lists and adapters.
				SProvince p = loadProvice().get(position);
				if(p != null && p.cityList != null)
				{
					toCountryList.clear();
					toCityList.clear();
					toCityList.addAll(p.cityList);
					// Clamped exactly as for the departure city, so a stale city position never
					// indexes past the new list.
					SCity c = t_adapter2.getItem(Math.max(0, Math.min(to_city_btn.getSelectedItemPosition(), toCityList.size() - 1)));
					if(c != null && c.areaList != null)
					{
						toCountryList.addAll(c.areaList);
					}
					t_adapter3.notifyDataSetChanged();
					t_adapter2.notifyDataSetChanged();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) 
			{
			}
		});
		to_city_btn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) 
			{
				SCity c = t_adapter2.getItem(position);
				if(c != null && c.areaList != null)
				{
					toCountryList.clear();
					toCountryList.addAll(c.areaList);
					t_adapter3.notifyDataSetChanged();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) 
			{
			}
		});

		/*----------------    发布货源按钮     ----------------*/
		Button publish_btn = (Button)findViewById(R.id.save_btn);
		publish_btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Map<String,Object> submitData = new HashMap<String,Object>();
				// The goods type is sent as a 1-based string of the spinner position, for example
				// the first entry gives "1" and the third gives "3".
				cgType.setSubmitValue(String.valueOf(cgTypeSpinner.getSelectedItemPosition() + 1));
				Object value = null;
				String text = null;
				boolean submitEnable = true;
				// Each model is read according to its type: edit fields and date pickers give
				// their text, select fields give the selected item's text, and nothing is read for
				// any other type.
				for(SubmitModel model : list)
				{
					if(TextUtils.equals(model.getType(), "edit"))
					{
						EditText widget = (EditText)listView.getContentView().findViewWithTag(model);
						text = widget.getText().toString();
						value = text;
					}else if(TextUtils.equals(model.getType(), "select"))
					{
						Spinner widget = (Spinner)listView.getContentView().findViewWithTag(model);
						Object selected = widget.getSelectedItem();
						if(selected != null)
						{
							text = selected.toString();
							value = text;
						}
					}else if(TextUtils.equals(model.getType(), "date"))
					{
						MyDatePicker widget = (MyDatePicker)listView.getContentView().findViewWithTag(model);
						text = widget.getText().toString();
						value = text;
					}

					// Empty text means an unfilled field; such a field is simply left out of the
					// map when it is nullable, and otherwise stops the loop with an alert.
					if(!TextUtils.isEmpty(text))
					{
						// Numeric fields are parsed and stored as their submit value; a parse
						// failure such as "12t" for a float field shows an alert naming the label
						// and aborts the whole submit.
						if(TextUtils.equals("int", model.jsonType))
						{
							try
							{
								int num = Integer.valueOf(text);
								model.setSubmitValue(num);
							}catch(Exception e)
							{
								showAlertDialog("提示", model.getLabel()+"必须为数字");
								submitEnable = false;
								break;
							}
						}else if(TextUtils.equals("float", model.jsonType))
						{
							try
							{
								float num = Float.valueOf(text);
								model.setSubmitValue(num);
							}catch(Exception e)
							{
								showAlertDialog("提示", model.getLabel()+"必须为数字");
								submitEnable = false;
								break;
							}
						}
						String key = model.getKey();
						// A submit value already set on the model, such as a parsed number, the
						// goods type index or a trade mode code, takes priority over the raw text.
						value = model.getSubmitValue() == null ? value :model.getSubmitValue();
						submitData.put(key, value);
						// Clearing these after each stored entry matters because value and text live
						// across iterations. A spinner with no selection leaves text untouched, so a
						// stale value would otherwise be submitted under the next key.
						value = null;
						text = null;
					}else
					{
						if(!model.isNullable())
						{
							showAlertDialog("提示", model.getLabel()+"不能为空");
							submitEnable = false;
							break;
						}
					}
				}

				if(submitEnable)
				{
					// The map is serialised with org.json, so Integer and Float values go out as
					// JSON numbers and the rest as strings.
					JSONObject job = new JSONObject(submitData);
					HttpUtils.RequestData data = new HttpUtils.RequestData();
					data.uri= ServerAddress.HOST+"cargo/addCargo.shtml";
					data.jsonStr = job.toString();
					startHttpTask(new HttpTask.TaskResultListener()
					{
						@SuppressWarnings("unchecked")
						@Override
						public void result(HttpUtils.ResposneBundle b) 
						{
							try
							{
								String str = b.getContent();
								// A response containing "exception" is treated as a server error
								// and the text after the first occurrence is shown as the message.
								int idx = str.indexOf("exception");
								if(idx >= 0)
								{
									str = str.substring(idx+"exception".length(),str.length());
									showAlertDialog("错误", str);
								}else
								{
									Gson gson = new Gson();
									Type type = new TypeToken<JsonResult<Goods>>(){}.getType();
									// Null content, null results or malformed JSON all end in the
									// catch below and show the parse error dialog instead of
									// crashing.
									JsonResult<Goods> jsonResult = gson.fromJson(b.getContent(), type);
									if(jsonResult.isSuccess())
									{
										DialogInterface.OnClickListener event = new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog,int which) 
											{
												finish();
											}
										};
										// On success the confirm button closes this screen, so the
										// user returns to whatever launched it.
										showAlertDialog("提示", jsonResult.getInfo(), event,"确定");
									}else
									{
										showAlertDialog("提示", jsonResult.getInfo());
									}
								}
							}catch(JsonParseException | NullPointerException e)
							{
								showAlertDialog("错误", "数据解析出错");
							}
						}}, data);
				}
			}
		});

		loadMoreForSelectedTab();
	}

	/**
	 * Requests the next page of listings with a fixed limit of 10 and appends what comes back.
	 */
	private void loadMoreForSelectedTab()
	{
		Map<String,String> map = new HashMap<String,String>();
		// The page is the number of rows held divided by 10, plus one, plus one more if that
		// division leaves a remainder: 0 rows asks for page 1, 20 rows for page 3 and 23 rows for
		// page 4.
		int mod = goodsList.size() % 10;
		int rest = mod > 0 ? 1 : 0;
		int page = goodsList.size()/10+1+rest;
		map.put("page", ""+page);
		map.put("limit", ""+10);
		HttpUtils.RequestData data = new HttpUtils.RequestData();
		data.uri= ServerAddress.HOST+"cargoQuery/cargocuilist.shtml";
		data.body = HttpUtils.generateBody(map);
		startHttpTask(new HttpTask.TaskResultListener()
		{
			@SuppressWarnings("unchecked")
			@Override
			public void result(HttpUtils.ResposneBundle b) 
			{
				String str = b.getContent();
				int idx = str.indexOf("exception");
				if(idx >= 0)
				{
					str = str.substring(idx+"exception".length(),str.length());
					showAlertDialog("错误", str);
				}else
				{
					try
					{
						Gson gson = new Gson();
						Type type = new TypeToken<JsonResult<Goods>>(){}.getType();
						JsonResult<Goods> jsonResult = gson.fromJson(b.getContent(), type);
						if(jsonResult.isSuccess())
						{
							goodsList.addAll(jsonResult.getRows());
							// A page shorter than the limit marks the end of the data, so the
							// footer button is hidden; nothing here makes it visible again.
							if(jsonResult.getRows().size() < 10)
							{
								loadMoreButton.setVisibility(View.GONE);
							}
							goodsListAdapter.notifyDataSetChanged();
						}else
						{
							showAlertDialog("提示", jsonResult.getInfo());
						}
					}catch(JsonParseException | NullPointerException e)
					{
						showAlertDialog("错误", "数据解析出错");
					}
				}
			}}, data);
	}
	
	/**
	 * Removes the row at the given index, which must be inside goodsList, and refreshes the list;
	 * because the page number is derived from the list size, a removal can change the page the
	 * next load asks for.
	 */
	public void deleteGoodsItem(int position)
	{
		goodsList.remove(position);
		goodsListAdapter.notifyDataSetChanged();
	}
}
