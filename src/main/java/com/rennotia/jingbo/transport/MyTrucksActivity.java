/*
 * Lists trucks fetched page by page from the server's findByUserIDList endpoint. A header button
 * opens AddNewCarActivity, and tapping a row opens TruckDetailsActivity with the chosen TruckInfo.
 * onConentViewLoad builds the views and the adapter over carList, then calls loadMore for the
 * first page. loadMore derives the page number from carList's size and posts the request; its
 * result handler passes the body to updateListview, which appends the rows, refreshes the adapter
 * and hides the load-more footer once a short page arrives. carList is the state shared across
 * these steps.
 */
package com.rennotia.jingbo.transport;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.rennotia.jingbo.transport.adapter.MyTrucksAdapter;
import com.rennotia.jingbo.transport.model.JsonResult;
import com.rennotia.jingbo.transport.model.TruckInfo;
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

public class MyTrucksActivity extends
		BaseActivity {

	int mode = 0;
	List<TruckInfo> carList = new ArrayList<TruckInfo>();

	Button loadMoreButton;
	MyTrucksAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onConentViewLoad(ViewGroup container) {
		// Header with back, title and search button and no footer; the search button is relabelled
		// below as the add-vehicle action.
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		initLayoutMode(VIEW_MODE.HEADER_WITH_SEARCH);
		initLayoutMode(VIEW_MODE.NO_FOOTER);
		
		inflater.inflate(R.layout.activity_my_trucks, container);

		setTitle("我的车辆");
		search_btn.setText("添加车辆");
		search_btn.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent in = new Intent();
				in.setClass(MyTrucksActivity.this, AddNewCarActivity.class);
				startActivity(in);
			}
		});
		
		loadMoreButton = new Button(this);
		loadMoreButton.setText("加载更多");
		loadMoreButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		
		ListView listView = (ListView) findViewById(R.id.list_view);
		// The footer is added before setAdapter, which older Android releases require for a
		// ListView. It scrolls with the rows, so tapping it at the end requests the next page.
		listView.addFooterView(loadMoreButton);
		listView.setVerticalScrollBarEnabled(false);
		adapter = new MyTrucksAdapter(carList,
				R.layout.my_trucks_item, inflater);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (adapter != null) {
					TruckInfo truck = (TruckInfo) adapter.getItem(position);
					Intent in = new Intent(MyTrucksActivity.this, TruckDetailsActivity.class);
					// The truck goes out as the "car" extra, so TruckInfo must be Serializable or
					// Parcelable for putExtra to accept it.
					in.putExtra("car", truck);
					startActivity(in);
					overridePendingTransition(android.R.anim.slide_in_left,
							android.R.anim.slide_out_right);
				}
			}
		});
		
		// Requests the first page: carList is empty here, so loadMore computes page 1.
		loadMore();
	}
	
	Bundle searchBundle;
	private void loadMore() {
		Map<String, String> map = new HashMap<String, String>();
		// next page number, derived from how many trucks are already loaded
		int mod = carList.size() % 10;
		// rest adds one more page when the count isn't a multiple of 10. Traces: 0 trucks gives
		// page 1, 10 gives 2, 20 gives 3, and 15 gives 1 + 1 + 1 = 3.
		int rest = 0;
		if (mod > 0) {
			rest = 1;
		}
		int page = (carList.size() / 10) + 1 + rest;
		// Any search fields are copied into the request first; page and limit are put after them,
		// so they replace same-named keys.
		if (searchBundle != null) {
			for (String key : searchBundle.keySet()) {
				map.put(key, searchBundle.getString(key));
			}
		}
		map.put("page", "" + page);
		map.put("limit", "10");
		
		HttpUtils.RequestData data = new HttpUtils.RequestData();
		data.uri = ServerAddress.HOST + "carInfoQuery/findByUserIDList.shtml";
		data.body = HttpUtils.generateBody(map);
		
		startHttpTask(new HttpTask.TaskResultListener() {
			@Override
			public void result(HttpUtils.ResposneBundle bundle) {
				String str = bundle.getContent();
				// A body containing "exception" is treated as a server error: the text after its
				// first occurrence is shown and the list is left unchanged.
				int idx = str.indexOf("exception");
				if(idx>=0)
				{
					str=str.substring(idx+"exception".length(), str.length());
					showAlertDialog("错误", str);
					return;
				}
				updateListview(bundle.getContent());
			}
		}, data);
	}

	private void updateListview(String json) {
		try {

			Gson gson = new Gson();
			Type type = new TypeToken<JsonResult<TruckInfo>>() {
			}.getType();
			JsonResult<TruckInfo> jsonResult = gson.fromJson(json, type);

			if (jsonResult.isSuccess()) {
				carList.addAll(jsonResult.getRows());
				// Pages hold up to 10 rows, matching the limit sent; a shorter page means no more
				// data, so the footer is hidden and nothing here shows it again.
				if (jsonResult.getRows().size() < 10) {
					loadMoreButton.setVisibility(View.GONE);
				}
				adapter.notifyDataSetChanged();
			} else {
				showAlertDialog("提示", jsonResult.getInfo());
			}

		} catch (JsonParseException e) {
			e.printStackTrace();
			// Malformed JSON leaves carList untouched and shows a parse-error dialog instead.
			showAlertDialog("错误", "数据解析出错");
		}
	}
}
