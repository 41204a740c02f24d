/*
 * Shows two paged lists behind a header switcher: the user's route subscriptions and goods
 * listings, each fetched from the server ten rows at a time and parsed with Gson. The mode field
 * records which tab is showing. onResume reloads that tab from page 1, while switching tabs
 * fetches only when the target list is empty. Each list has a footer button that requests the next
 * page. The parse step appends rows, hides the footer when a page comes back short and notifies
 * the adapter. Error text in a response, an unsuccessful result or a parse failure is shown in an
 * alert dialog instead.
 */
package com.rennotia.jingbo.transport;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

import com.rennotia.jingbo.transport.adapter.GoodsListAdapter;
import com.rennotia.jingbo.transport.adapter.SubscribeListAdapter;
import com.rennotia.jingbo.transport.model.Goods;
import com.rennotia.jingbo.transport.model.JsonResult;
import com.rennotia.jingbo.transport.model.SubscribeInfo;
import com.rennotia.jingbo.transport.network.HttpTask.TaskResultListener;
import com.rennotia.jingbo.transport.network.HttpUtils;
import com.rennotia.jingbo.transport.network.HttpUtils.RequestData;
import com.rennotia.jingbo.transport.network.HttpUtils.ResposneBundle;
import com.rennotia.jingbo.transport.network.ServerAddress;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 路线设置
 */
public class SubscribeActivity extends BaseActivity {

	/**
	 * listView shows subsList through subAdpater and listView2 shows goodsList through
	 * goodsAdapter; the switcher keeps only one of them visible.
	 */
	ListView listView;
	ListView listView2;
	SubscribeListAdapter subAdpater;
	GoodsListAdapter goodsAdapter;
	Button loadMore, loadMore2;
	/**
	 * 0 while the subscription tab is active, 1 for goods; the switcher buttons set it and
	 * onResume reads it to pick which list to reload.
	 */
	int mode = 0;
	List<Goods> goodsList = new ArrayList<Goods>();
	List<SubscribeInfo> subsList = new ArrayList<SubscribeInfo>();
	int checkedItem = 0;
	AlertDialog alertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The active tab reloads each time the activity returns to the foreground, for example
		// after AddSubscribeActivity closes, so new subscriptions show up.
		if (mode == 0)
			loadMore(true);
		else if (mode == 1)
			loadMore2(true);
	}

	@Override
	protected void onConentViewLoad(ViewGroup container) {
		initLayoutMode(VIEW_MODE.HEADER_WITH_SEARCH);
		initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		initLayoutMode(VIEW_MODE.HEADER_WITH_SWITCHER);
		setSwicherLeft("订阅路线");
		setSwicherRight("货源信息");
		setTitle("路线设置");
		left_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.e("left", "click");
				mode = 0;
				switchLeft();
				listView2.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				// Rows already loaded are kept across tab switches; a request is made only when
				// this tab's list is still empty.
				if (subsList.size() == 0)
					loadMore(true);
			}
		});
		right_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mode = 1;
				switchRight();
				listView.setVisibility(View.GONE);
				listView2.setVisibility(View.VISIBLE);
				if (goodsList.size() == 0)
					loadMore2(true);
			}
		});
		search_btn.setText("添加");
		search_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent(SubscribeActivity.this,
						AddSubscribeActivity.class);
				startActivity(in);
				overridePendingTransition(android.R.anim.slide_in_left,
						android.R.anim.slide_out_right);
			}
		});
		// The footer buttons and adapters below all attach to these list views, so inflation and
		// lookup must come first.
		inflater.inflate(R.layout.subscribe_page, container);
		listView = (ListView) findViewById(R.id.listview);
		listView2 = (ListView) findViewById(R.id.listview2);

		loadMore = new Button(this);
		loadMore.setText("加载更多");
		loadMore.setGravity(Gravity.CENTER);
		loadMore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		loadMore.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		// The footer is added before setAdapter, which older Android versions require for footers
		// to appear.
		listView.addFooterView(loadMore);

		loadMore2 = new Button(this);
		loadMore2.setText("加载更多");
		loadMore2.setGravity(Gravity.CENTER);
		loadMore2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		loadMore2.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		listView2.addFooterView(loadMore2);

		loadMore.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A non-refresh call requests the page after the rows already held, and the result
				// is appended to them.
				loadMore(false);
			}
		});

		loadMore2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				loadMore2(false);
			}
		});

		subAdpater = new SubscribeListAdapter(subsList,
				R.layout.subscribe_item, inflater);
		listView.setAdapter(subAdpater);

		goodsAdapter = new GoodsListAdapter(goodsList, R.layout.goods_item,
				inflater);
		goodsAdapter.setNoControl(true);
		listView2.setAdapter(goodsAdapter);

		listView2.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});

	}

	private void loadMore(boolean refresh) {

		Map<String, String> map = new HashMap<String, String>();
		// The page number comes from the rows held: 0 rows gives page 1, and 10 rows gives 10/10 +
		// 1 + 0 = page 2.
		int mod = subsList.size() % 10;
		int partialPage = mod > 0 ? 1 : 0;
		int page = subsList.size() / 10 + 1 + partialPage;

		// On refresh the held rows are dropped and page 1 is requested again. An empty list keeps
		// page 1 and clears nothing.
		if (refresh && page > 1) {
			subsList.clear();
			subAdpater.notifyDataSetChanged();
			page = 1;
		}
		Log.e("加载更多页", "第" + page + "页");
		if (refresh && page > 1) {
			goodsList.clear();
			page--;
		}
		// page and limit go into the request body; limit 10 matches the page size in this
		// arithmetic and in the footer rule in initListview.
		map.put("page", "" + page);
		map.put("limit", "10");

		RequestData data = new RequestData();
		data.uri = ServerAddress.HOST + "usersc/getsclist.shtml";
		data.body = HttpUtils.generateBody(map);
		Log.e("uri", data.uri);
		startHttpTask(new TaskResultListener() {

			@Override
			public void result(ResposneBundle b) {
				String str = b.getContent();
				// A response containing the word exception anywhere counts as a server error. The
				// text after its first occurrence goes into the dialog, and no rows are parsed.
				int idx = str.indexOf("exception");

				if (idx >= 0) {
					str = str.substring(idx
							+ "exception".length(), str.length());
					showAlertDialog("错误", str);
				} else {
					Log.e("result", b.getContent());
					initListview(b.getContent());
				}
			}
		}, data);
	}

	private void initListview(String json) {
		try {
			Gson gson = new Gson();
			// The TypeToken keeps the generic argument, so Gson builds SubscribeInfo rows instead
			// of untyped maps.
			final Type type = new TypeToken<JsonResult<SubscribeInfo>>() {
			}.getType();

			JsonResult<SubscribeInfo> jsonResult = gson.fromJson(json, type);
			if (jsonResult.isSuccess()) {
				// Rows are appended, not replaced, because any refresh clearing already happened
				// in loadMore before the request.
				subsList.addAll(jsonResult.getRows());
				// A page shorter than 10 rows means no more data, so the footer is hidden; a full
				// page shows it again.
				if (jsonResult.getRows().size() < 10 || subsList.size() == 0) {
					loadMore.setVisibility(View.GONE);
				} else {
					loadMore.setVisibility(View.VISIBLE);
				}
				subAdpater.notifyDataSetChanged();
			} else {
				showAlertDialog("提示", jsonResult.getInfo());
			}
			Log.e("jsonResult", jsonResult.toString());
		} catch (JsonParseException | NullPointerException e) {
			showAlertDialog("错误", "数据解析出错");
		}

	}

	private void loadMore2(boolean refresh) {

		Map<String, String> map = new HashMap<String, String>();
		int mod = goodsList.size() % 10;
		int partialPage = mod > 0 ? 1 : 0;
		// Uses the same arithmetic as loadMore, applied to goodsList: 0 rows gives page 1 and 10
		// rows gives page 2.
		int page = goodsList.size() / 10 + 1 + partialPage;

		// Same paging rule as loadMore: on refresh the list is cleared and page 1 is requested.
		if (refresh && page > 1) {
			goodsList.clear();
			goodsAdapter.notifyDataSetChanged();
			page = 1;
		}
		Log.e("加载更多页", "第" + page + "页");
		map.put("page", "" + page);
		map.put("limit", "10");

		RequestData data = new RequestData();
		// The goods query uses its own endpoint with the same page and limit fields.
		data.uri = ServerAddress.HOST + "cargoQuery/cargonuslist.shtml";
		data.body = HttpUtils.generateBody(map);
		Log.e("uri", data.uri);
		startHttpTask(new TaskResultListener() {

			@Override
			public void result(ResposneBundle b) {
				String str = b.getContent();
				int idx = str.indexOf("exception");

				if (idx >= 0) {
					str = str.substring(idx
							+ "exception".length(), str.length());
					showAlertDialog("错误", str);
				} else {
					Log.e("result", b.getContent());
					// The same exception check as loadMore applies; only a response without that
					// word reaches the goods parser.
					initListview2(b.getContent());
				}
			}
		}, data);

	}

	private void initListview2(String json) {

		try {
			Gson gson = new Gson();
			// Rows are typed as Goods here so goodsAdapter receives the same element type as
			// goodsList.
			final Type type = new TypeToken<JsonResult<Goods>>() {
			}.getType();

			JsonResult<Goods> jsonResult = gson.fromJson(json, type);
			if (jsonResult.isSuccess()) {
				goodsList.addAll(jsonResult.getRows());
				// Fewer than 10 rows marks the last page and hides the goods footer; a full page
				// shows it again.
				if (jsonResult.getRows().size() < 10 || goodsList.size() == 0) {
					loadMore2.setVisibility(View.GONE);
				} else {
					loadMore2.setVisibility(View.VISIBLE);
				}
				goodsAdapter.notifyDataSetChanged();
			} else {
				// When the server reports failure, its info text is shown and the list and footer
				// stay as they were.
				showAlertDialog("提示", jsonResult.getInfo());
			}
			Log.e("jsonResult", jsonResult.toString());
		} catch (JsonParseException | NullPointerException e) {
			showAlertDialog("错误", "数据解析出错");
		}

	}

}
