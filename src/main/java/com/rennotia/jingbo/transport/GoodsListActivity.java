/*
 * Shows a paged list of goods listings from the server, ten per page, with a footer button that
 * fetches the next page and a tap on a row that opens the details screen for that Goods. The
 * "mode" extra picks the list: 1 gives the user's own listings, with their own title, no search
 * button, another endpoint and an adapter without controls. An optional "searchBundle" extra
 * supplies filters copied into every request, and may carry a first page of JSON under "list".
 * Pages from the bundle and from the network both pass through initListview, which appends to
 * goodsList and refreshes the adapter.
 */
package com.rennotia.jingbo.transport;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.rennotia.jingbo.transport.adapter.GoodsListAdapter;
import com.rennotia.jingbo.transport.model.Goods;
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

public class GoodsListActivity extends BaseActivity {

	GoodsListAdapter adapter;
	ListView listView;
	Button loadMore;
	Bundle searchBundle;
	int mode = 0;
	int total = 0;
	/**
	 * Grows by one page per successful response; its size decides which page loadMore asks for
	 * next.
	 */
	List<Goods> goodsList = new ArrayList<Goods>();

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
		if (mode == 1) {
			setTitle("我的货源");
			search_btn.setVisibility(View.GONE);
		} else {
			setTitle("找货源");
		}
		searchBundle = getIntent().getBundleExtra("searchBundle");
		if (searchBundle != null) {
			search_btn.setVisibility(View.GONE);
		}

		search_btn.setText("搜索");

		search_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent(GoodsListActivity.this, GoodsSearchActivity.class);
				in.putExtra("cgtrademode", 1);
				startActivity(in);
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
		});
		listView = new ListView(this);
		loadMore = new Button(this);
		loadMore.setText("加载更多");
		listView.addFooterView(loadMore);
		listView.setVerticalScrollBarEnabled(false);
		container.addView(listView);
		// The adapter is built on goodsList, and later pages are appended to that list before
		// notifyDataSetChanged.
		adapter = new GoodsListAdapter(goodsList, R.layout.goods_list_item, inflater);
		if (mode == 1) {
			adapter.setNoControl(true);
		}
		listView.setAdapter(adapter);
		loadMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		if (searchBundle != null && searchBundle.containsKey("list")) {
			String info = searchBundle.getString("list");
			initListview(info);
			// Removed after use because loadMore copies every bundle key into the request
			// parameters, so leaving it would send the whole JSON page with each later request.
			searchBundle.remove("list");
		} else {
			loadMore();
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (adapter != null) {
					Goods ob = (Goods) adapter.getItem(position);
					Intent in = new Intent(GoodsListActivity.this, GoodsDetailsActivity.class);
					in.putExtra("goods", ob);
					startActivity(in);
					overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				}
			}
		});
	}

	private void loadMore() {
		Map<String, String> map = new HashMap<String, String>();
		// Page number from the count already loaded: 0 items gives page 1, 20 gives 3, and a part
		// page such as 25 gives 2 + 1 + 1 = 4.
		int rest = goodsList.size() % 10 > 0 ? 1 : 0;
		int page = goodsList.size() / 10 + 1 + rest;
		// "cgdate":装货日期 "cgpubtime":发布日期
		// "cgcartype":要求车型 "cgtype":货物类别
		// "cgname":货物名称
		if (searchBundle != null) {
			// Filters are sent as they are; page, limit and cgtrademode are written afterwards and
			// override any key of the same name.
			for (String key : searchBundle.keySet()) {
				map.put(key, searchBundle.getString(key));
			}
		}
		map.put("page", page + "");
		map.put("limit", "10");
		map.put("cgtrademode", "1");
		HttpUtils.RequestData data = new HttpUtils.RequestData();
		if (mode == 1) {
			data.uri = ServerAddress.HOST + "cargoQuery/cargocuilist.shtml";
		} else {
			data.uri = ServerAddress.HOST + "cargoQuery/cargoinfolistfp.shtml";
		}
		data.body = HttpUtils.generateBody(map);
		startHttpTask(new HttpTask.TaskResultListener() {
			@Override
			public void result(HttpUtils.ResposneBundle b) {
				String str = b.getContent();
				// A body containing "exception" is treated as a server error, and only the text
				// after its first occurrence is shown, e.g. "...exception: timeout" shows ":
				// timeout".
				int idx = str.indexOf("exception");
				if (idx >= 0) {
					str = str.substring(idx + "exception".length(), str.length());
					showAlertDialog("错误", str);
				} else {
					initListview(b.getContent());
				}
			}
		}, data);
	}

	private void initListview(String json) {
		try {
			Gson gson = new Gson();
			Type type = new TypeToken<JsonResult<Goods>>() {
			}.getType();
			JsonResult<Goods> jsonResult = gson.fromJson(json, type);
			if (jsonResult.isSuccess()) {
				goodsList.addAll(jsonResult.getRows());
				// Fewer than ten rows marks the last page, so the footer button is hidden and no
				// further page can be requested.
				if (jsonResult.getRows().size() < 10) {
					loadMore.setVisibility(View.GONE);
				}
				adapter.notifyDataSetChanged();
			} else {
				showAlertDialog("提示", jsonResult.getInfo());
			}
		} catch (JsonParseException | NullPointerException e) {
			showAlertDialog("错误", "数据解析出错");
		}
	}

}
