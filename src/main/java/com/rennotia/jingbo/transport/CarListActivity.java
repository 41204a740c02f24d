/*
 * Shows car sources in a list that grows by pages of ten: either every source or only the user's
 * own, depending on the mode extra. It can start from a search result passed in a searchBundle
 * extra. That bundle's list entry is parsed as the first page, and its other entries are sent as
 * filters with every later page request. Each page reply goes through initListview, which appends
 * rows and hides the load-more footer once a page comes back short; tapping a row opens its
 * details.
 */
package com.rennotia.jingbo.transport;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.rennotia.jingbo.transport.adapter.CarListAdapter;
import com.rennotia.jingbo.transport.model.CarInfo;
import com.rennotia.jingbo.transport.model.JsonResult;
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

public class CarListActivity extends BaseActivity {
	
	// 0: search all car sources, 1: list the user's own car sources
	int mode = 0;
	
	CarListAdapter adapter;
	
	List<CarInfo> carList = new ArrayList<CarInfo>();
	
	Button loadMore;
	
	/**
	 * Search filters from the intent, all read as strings; null when the screen is opened without
	 * a search.
	 */
	Bundle searchBundle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onConentViewLoad(ViewGroup container) {
		mode = getIntent().getIntExtra("mode", 0);
		
		initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		initLayoutMode(VIEW_MODE.HEADER_WITH_SEARCH);
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		
		if(mode==1) {
			setTitle("我的车源");
			search_btn.setVisibility(View.GONE);
			
		} else
			setTitle("找车源");
		
		searchBundle = getIntent().getBundleExtra("searchBundle");
		// A list opened with search results hides the search button, as mode 1 does above.
		if(searchBundle!=null)
			search_btn.setVisibility(View.GONE);
		search_btn.setText("搜索");
		search_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent in = new Intent(CarListActivity.this, CarSearchActivity.class);
				startActivity(in);
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
		});
		
		adapter = new CarListAdapter(carList, R.layout.goods_item, inflater);
		ListView listView = new ListView(this);
		listView.setVerticalScrollBarEnabled(false);
		loadMore = new Button(this);
		loadMore.setText("加载更多");
		listView.addFooterView(loadMore);
		// The list is built in code and added to the container rather than inflated, with the
		// load-more button as its footer.
		container.addView(listView);
		
		listView.setAdapter(adapter);
		
		loadMore.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		
		if(searchBundle!=null&&searchBundle.containsKey("list")) {
			initListview(searchBundle.getString("list"));
			// Removing the list entry matters because loadMore copies every remaining key into the
			// request; without this, the raw JSON would be sent as a filter.
			searchBundle.remove("list");
		} else
			loadMore();
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(adapter!=null) {
					CarInfo car = (CarInfo)adapter.getItem(position);
					Intent in = new Intent(CarListActivity.this, CarDetailsActivity.class);
					in.putExtra("car", car);
					startActivity(in);
					overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				}
			}
		});
	}
	
	private void loadMore() {
		Map<String, String> map = new HashMap<String, String>();
		// Page number counted from 1, based on the rows already shown. 0 rows gives page 1, 20
		// rows gives 20/10 + 1 = 3, and 25 rows gives 2 + 1 + 1 = 4, since any remainder adds one
		// more.
		int mod = carList.size()%10;
		int page = carList.size()/10 + 1 + (mod>0?1:0);
		if(searchBundle!=null) {
			for(String key : searchBundle.keySet())
				map.put(key, searchBundle.getString(key));
		}
		// Page and limit are put after the filters, so they replace any keys of the same name from
		// the search bundle.
		map.put("page", ""+page);
		map.put("limit", "10");
		HttpUtils.RequestData data = new HttpUtils.RequestData();
		if(mode==1)
			data.uri = ServerAddress.HOST + "carSourceInfoQuery/findByUserIDList.shtml";
		else
			data.uri = ServerAddress.HOST + "carSourceInfoQuery/getList.shtml";
		// Unlike the subscription request, this one sends the map through HttpUtils.generateBody
		// rather than as a JSON string.
		data.body = HttpUtils.generateBody(map);
		startHttpTask(new HttpTask.TaskResultListener() {
			
			@Override
			public void result(HttpUtils.ResposneBundle b) {
				String str = b.getContent();
			    // Same exception check as elsewhere: the text after the first occurrence of the
			    // word is shown and the list is left unchanged.
			    int idx = str.indexOf("exception");
			    if(idx>=0) {
			    	str = str.substring("exception".length() + idx, str.length());
			    	showAlertDialog("错误", str);
			    } else {
			    	initListview(b.getContent());	
			    }
			}
		 }, data);
	}
	
	private void initListview(String json) {
		try{
			Gson gson = new Gson();
			JsonResult<CarInfo> jsonResult;
			Type type = new TypeToken<JsonResult<CarInfo>>(){}.getType();
			jsonResult = gson.fromJson(json, type);
			// A successful reply appends its rows. Fewer than ten rows marks the last page, so the
			// footer is hidden and no further page can be requested.
			if(jsonResult.isSuccess()) {
				carList.addAll(jsonResult.getRows());
				if(jsonResult.getRows().size()<10)
					loadMore.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
			} else {
				showAlertDialog("提示", jsonResult.getInfo());
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
			showAlertDialog("错误", "数据解析出错");
		}
	}
}
