/*
 * Lists car sources ten per page, with a "加载更多" footer button that fetches the next page from the
 * server. onConentViewLoad builds the list view in code, then either shows a result already held
 * in searchBundle under "list" or requests a page. loadMore posts the search fields together with
 * page and limit. updateListview parses the reply, appends the rows to carList and refreshes the
 * adapter. Tapping a row opens CarSourceDetailsActivity with that row's record.
 */
package com.rennotia.jingbo.transport;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.rennotia.jingbo.transport.adapter.CarSourceListAdapter;
import com.rennotia.jingbo.transport.model.CarSourceInfo;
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
import java.util.Set;

public class CarSourceListActivity extends BaseActivity {
	
	CarSourceListAdapter adapter;
	/**
	 * Holds every row loaded so far and backs the adapter; its size decides which page loadMore
	 * asks for next.
	 */
	List<CarSourceInfo> carList = new ArrayList<CarSourceInfo>();
	/**
	 * Optional search filters. Every key is copied into each page request as a string parameter,
	 * and a "list" key holds a result to show first.
	 */
	Bundle searchBundle;
	Button loadMore;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onConentViewLoad(ViewGroup container) {
		initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		initLayoutMode(VIEW_MODE.NO_FOOTER);
		setTitle("车源");
		
		adapter = new CarSourceListAdapter(carList, R.layout.car_source_item, inflater);
		
		ListView listView = new ListView(this);
		listView.setVerticalScrollBarEnabled(false);
		loadMore = new Button(this);
		loadMore.setText("加载更多");
		// The footer is added before setAdapter, which older Android versions require.
		listView.addFooterView(loadMore);
		container.addView(listView);
		
		listView.setAdapter(adapter);
		
		loadMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		// A preloaded result is shown and then removed from searchBundle, so later page requests
		// do not send it as a parameter.
		if(searchBundle != null && searchBundle.containsKey("list")){
			updateListview(searchBundle.getString("list"));
			searchBundle.remove("list");
		}else{
			loadMore();
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(adapter == null){
					return;
				}
				CarSourceInfo carSource = (CarSourceInfo)adapter.getItem(position);
				Intent intent = new Intent(CarSourceListActivity.this, CarSourceDetailsActivity.class);
				intent.putExtra("car", carSource);
				startActivity(intent);
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
		});
	}

	private void loadMore() {
		Map<String, String> map = new HashMap<String, String>();
		// The page number is worked out from the rows already loaded. With 0 rows: 0/10+1+0 = 1.
		// With 10 rows: 10/10+1+0 = 2. With 15 rows: 15/10+1+1 = 3.
		int restPage = carList.size() % 10 > 0 ? 1 : 0;
		int page = carList.size() / 10 + 1 + restPage;
		if(searchBundle != null){
			Set<String> keySet = searchBundle.keySet();
			for(String key : keySet){
				map.put(key, searchBundle.getString(key));
			}
		}
		// page and limit are put after the search fields, so they override any keys of the same
		// name.
		map.put("page", "" + page);
		map.put("limit", "10");
		HttpUtils.RequestData postData = new HttpUtils.RequestData();
		postData.uri = ServerAddress.HOST + "carSourceInfoQuery/getList.shtml";
		postData.body = HttpUtils.generateBody(map);
		startHttpTask(new HttpTask.TaskResultListener() {
			public void result(HttpUtils.ResposneBundle resposneBundle) {
				String result = resposneBundle.getContent();
	            // A reply containing "exception" is treated as an error, and the text after its
	            // first occurrence is shown. For example "...exception: timeout" shows ":
	            // timeout".
	            int from = result.indexOf("exception");
	            if (from >= 0) {
	                result = result.substring(from + "exception".length(),
	                        result.length());
	                showAlertDialog("错误", result);
	            } else {
	            	updateListview(result);
	            }
			}
		}, postData);
	}
	private void updateListview(String result){
		try {
			Gson gson = new Gson();
			Type type = new TypeToken<JsonResult<CarSourceInfo>>() {}.getType();
			JsonResult<CarSourceInfo> jsonResult = gson.fromJson(result, type);
			if (jsonResult.isSuccess()) {
				// Rows are appended rather than replaced, so the list grows page by page.
				carList.addAll(jsonResult.getRows());
				// A page shorter than the limit of 10 means there are no more rows, so the footer
				// is hidden. An exactly full last page leaves the footer visible, and it is hidden
				// by the next tap that returns fewer rows.
				if(jsonResult.getRows().size() < 10){
					loadMore.setVisibility(View.GONE);
				}
				adapter.notifyDataSetChanged();
			} else {
				showAlertDialog("提示", jsonResult.getInfo());
			}
		} catch (JsonParseException | NullPointerException e) {
			e.printStackTrace();
			showAlertDialog("错误", "数据解析出错");
		}
	}
}
