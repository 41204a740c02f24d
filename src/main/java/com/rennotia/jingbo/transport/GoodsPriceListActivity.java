/*
 * Lists goods listings open for price bidding (trade mode 2), ten per page from a single endpoint,
 * with a footer button for the next page and a tap on a row opening the details screen. An
 * optional "searchBundle" extra supplies filters sent with each request and may hold a first page
 * of JSON under "list"; when the bundle is present the search button is hidden. Pages from the
 * bundle and from the network both go through initListview, which appends to goodsList and
 * refreshes the adapter.
 */
package com.rennotia.jingbo.transport;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.rennotia.jingbo.transport.adapter.GoodsPriceListAdapter;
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

public class GoodsPriceListActivity extends BaseActivity {

	GoodsPriceListAdapter adapter;
	Bundle searchBundle;
	Button loadMore;
	/**
	 * Holds every page loaded so far; the adapter is built on it and its size sets the next page
	 * number.
	 */
	List<Goods> goodsList = new ArrayList<Goods>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onConentViewLoad(ViewGroup container) {
		initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		initLayoutMode(VIEW_MODE.HEADER_WITH_SEARCH);
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		setTitle("货源竞价");
		searchBundle = getIntent().getBundleExtra("searchBundle");
		if (searchBundle != null) {
			search_btn.setVisibility(View.GONE);
		}
		search_btn.setText("搜索");

		search_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent(GoodsPriceListActivity.this, GoodsSearchActivity.class);
				in.putExtra("cgtrademode", 2);
				startActivity(in);
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
		});

		ListView listView = new ListView(this);
		listView.setVerticalScrollBarEnabled(false);
		loadMore = new Button(this);
		loadMore.setText("加载更多");
		listView.addFooterView(loadMore);
		container.addView(listView);
		adapter = new GoodsPriceListAdapter(goodsList, R.layout.goods_price_item, inflater);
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
			// Dropped after use, since loadMore copies every bundle key into the request and would
			// otherwise send the JSON page back to the server.
			searchBundle.remove("list");
		} else {
			loadMore();
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (adapter != null) {
					Goods ob = (Goods) adapter.getItem(position);
					Intent in = new Intent(GoodsPriceListActivity.this, GoodsDetailsActivity.class);
					in.putExtra("goods", ob);
					startActivity(in);
					overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				}
			}
		});
	}

	private void loadMore() {
		Map<String, String> map = new HashMap<String, String>();
		// Page arithmetic: 0 loaded asks for page 1, 10 for page 2, and 15 for 1 + 1 + 1 = 3.
		int rest = goodsList.size() % 10 > 0 ? 1 : 0;
		int page = goodsList.size() / 10 + 1 + rest;
		if (searchBundle != null) {
			for (String key : searchBundle.keySet()) {
				map.put(key, searchBundle.getString(key));
			}
		}
		map.put("page", page + "");
		map.put("limit", "10");
		// Written after the bundle keys, so it overrides any cgtrademode the filters carry.
		map.put("cgtrademode", "2");
		HttpUtils.RequestData data = new HttpUtils.RequestData();
		data.uri = ServerAddress.HOST + "cargoQuery/cargoinfolistfp.shtml";
		data.body = HttpUtils.generateBody(map);
		startHttpTask(new HttpTask.TaskResultListener() {
			@Override
			public void result(HttpUtils.ResposneBundle b) {
				String str = b.getContent();
				// Any body containing "exception" is shown as an error, trimmed to the text after
				// the first occurrence of that word.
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
				// A page with fewer than ten rows is taken as the last one and hides the footer
				// button.
				if (jsonResult.getRows().size() < 10) {
					loadMore.setVisibility(View.GONE);
				}
				adapter.notifyDataSetChanged();
			} else {
				showAlertDialog("提示", jsonResult.getInfo());
			}
		} catch (JsonParseException e) {
			showAlertDialog("错误", "数据解析出错");
		}
	}
}
