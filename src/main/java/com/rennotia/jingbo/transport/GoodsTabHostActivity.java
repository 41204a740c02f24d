/*
 * Shows three tabbed lists of goods, one per trade mode, and fetches them page by page from the
 * server. Selecting a tab sets goodsType, which picks the list, adapter and footer button that
 * loadMoreForSelectedTab and updateContentForSelectedTab work on, and goodsType is also sent as
 * the cgtrademode parameter. A reply is appended to the tab it was requested for only if that tab
 * is still shown, and hasLoadedData keeps tabs from being fetched again on every switch. Search
 * filters come back through onActivityResult and are added to requests until the user switches
 * tab; onResume then reloads the current tab from page 1.
 */
package com.rennotia.jingbo.transport;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;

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

/**
 * 货源列表 分标签
 */
public class GoodsTabHostActivity extends BaseActivity {

	private final String TAG = GoodsTabHostActivity.class.getSimpleName();

	// 货物类型
	private int goodsType = 1;

	private ListView captureGoodsListView = null;
	private ListView bidGoodsListView = null;
	private ListView divideGoodsListView = null;

	/**
	 * Each adapter is built over the matching list below, not a copy, so rows added to the list
	 * show after notifyDataSetChanged.
	 */
	private GoodsListAdapter captureGoodsAdapter = null;
	private GoodsListAdapter bidGoodsAdapter = null;
	private GoodsListAdapter divideGoodsAdapter = null;

	private Button loadMoreCaptureGoodsButton = null;
	private Button loadMoreBidGoodsButton = null;
	private Button loadMoreDivideGoodsButton = null;

	/**
	 * goodsType 1, 2 and 3 pick the capture, bid and divide list in each switch below.
	 */
	private List<Goods> captureGoodsList = new ArrayList<Goods>();
	private List<Goods> bidGoodsList = new ArrayList<Goods>();
	private List<Goods> divideGoodsList = new ArrayList<Goods>();

	/**
	 * Filters last returned by the search screen; they are copied into each request while
	 * searchBundle is set, and cleared when another tab is selected.
	 */
	private Map<String, String> searchContitions = new HashMap<String, String>();
	private Bundle searchBundle = null;

	/**
	 * Keys are the tab ids "tab1" to "tab3"; a present key means that tab has been fetched and is
	 * not fetched again when it is selected.
	 */
	private Map<String, Boolean> hasLoadedData = new HashMap<String, Boolean>();

	// 页面化载入滚动等监听
	@Override
	protected void onConentViewLoad(ViewGroup container) {
		// 初始化视图模型
		initLayoutMode(VIEW_MODE.NO_FOOTER);
		initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		initLayoutMode(VIEW_MODE.HEADER_WITH_SEARCH);

		// Header 标题栏
		back_btn.setText("返回");
		setTitle("货源信息");
		search_btn.setText("搜索");

		// 设置内容页面
		inflater.inflate(R.layout.activity_goods_tabhost, container);

		// 搜索按钮事件
		search_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(GoodsTabHostActivity.this,
						GoodsSearchActivity.class);
				// onActivityResult looks only at the result code, not at this request code; result
				// code 1 carries the search filters.
				startActivityForResult(in, 1);
				overridePendingTransition(android.R.anim.slide_in_left,
						android.R.anim.slide_out_right);
			}
		});

		// 定义TabHost控件的实例
		TabHost tabHost = (TabHost) findViewById(R.id.tabhost);

		// setup() must run before addTab because this TabHost is found by id instead of being
		// provided by a TabActivity.
		tabHost.setup();
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("抢单货源")
				.setContent(R.id.goods_capture_tab));
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator("竞价货源")
				.setContent(R.id.goods_bid_tab));
		tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator("分包货源")
				.setContent(R.id.goods_divide_tab));

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				// reset search condition
				if (searchContitions != null && searchContitions.size() > 0) {
					// A search applied to the tab being left is dropped together with that tab's
					// rows and loaded flag, so when that tab is shown again it is fetched from
					// page 1 without filters.
					searchContitions.clear();

					if (hasLoadedData.containsKey("tab" + goodsType)) {
						hasLoadedData.remove("tab" + goodsType);
					}

					switch (goodsType) {
					case 1:
						captureGoodsList.clear();
						break;
					case 2:
						bidGoodsList.clear();
						break;
					case 3:
						divideGoodsList.clear();
						break;
					}
				}

				// tab1, tab2 and tab3 give goodsType 1, 2 and 3; any other id also gives 3.
				if (tabId.equals("tab1")) {
					goodsType = 1;
				} else if (tabId.equals("tab2")) {
					goodsType = 2;
				} else {
					goodsType = 3;
				}

				// Keys "tab1" to "tab3" must match the tab spec ids and the "tab" + goodsType keys
				// used above. A tab is fetched only on its first visit, after a search reset or after
				// its reply came while another tab was shown.
				if (!hasLoadedData.containsKey(tabId)) {
					loadMoreForSelectedTab();
					hasLoadedData.put(tabId, true);
				}
			}
		});

		// 初始化抢单货源listview
		loadMoreCaptureGoodsButton = new Button(GoodsTabHostActivity.this);
		// The footer button asks for the next page of the currently selected tab; the bid and
		// divide buttons below do the same.
		loadMoreCaptureGoodsButton.setText("加载更多");
		loadMoreCaptureGoodsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMoreForSelectedTab();
			}
		});

		captureGoodsListView = (ListView) findViewById(R.id.goods_capture_list);
		// The footer is added before setAdapter, an order that older Android releases require for
		// footer views.
		captureGoodsListView.addFooterView(loadMoreCaptureGoodsButton);
		captureGoodsListView.setVerticalScrollBarEnabled(false);

		captureGoodsAdapter = new GoodsListAdapter(captureGoodsList,
				R.layout.goods_list_item, inflater);
		captureGoodsListView.setAdapter(captureGoodsAdapter);

		captureGoodsListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (captureGoodsAdapter != null) {
							// 获取当前项
							Goods ob = (Goods) captureGoodsAdapter
									.getItem(position);

							Intent in = new Intent(GoodsTabHostActivity.this,
									GoodsDetailsActivity.class);
							// The selected Goods is put in the intent under the key "goods" for
							// GoodsDetailsActivity.
							in.putExtra("goods", ob);
							startActivity(in);
							overridePendingTransition(
									android.R.anim.slide_in_left,
									android.R.anim.slide_out_right);
						}
					}
				});

		// 初始化竞价货源listview
		loadMoreBidGoodsButton = new Button(GoodsTabHostActivity.this);
		loadMoreBidGoodsButton.setText("加载更多");
		loadMoreBidGoodsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMoreForSelectedTab();
			}
		});

		bidGoodsListView = (ListView) findViewById(R.id.goods_bid_list);
		bidGoodsListView.addFooterView(loadMoreBidGoodsButton);
		bidGoodsListView.setVerticalScrollBarEnabled(false);

		bidGoodsAdapter = new GoodsListAdapter(bidGoodsList,
				R.layout.goods_list_item, inflater);
		bidGoodsListView.setAdapter(bidGoodsAdapter);

		bidGoodsListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (bidGoodsAdapter != null) {
							// 获取当前项
							Goods ob = (Goods) bidGoodsAdapter
									.getItem(position);

							Intent in = new Intent(GoodsTabHostActivity.this,
									GoodsDetailsActivity.class);
							in.putExtra("goods", ob);
							startActivity(in);
							overridePendingTransition(
									android.R.anim.slide_in_left,
									android.R.anim.slide_out_right);
						}
					}
				});

		// 初始化分包货源listview
		loadMoreDivideGoodsButton = new Button(GoodsTabHostActivity.this);
		loadMoreDivideGoodsButton.setText("加载更多");
		loadMoreDivideGoodsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMoreForSelectedTab();
			}
		});

		divideGoodsListView = (ListView) findViewById(R.id.goods_divide_list);
		divideGoodsListView.addFooterView(loadMoreDivideGoodsButton);
		divideGoodsListView.setVerticalScrollBarEnabled(false);

		divideGoodsAdapter = new GoodsListAdapter(divideGoodsList,
				R.layout.goods_list_item, inflater);
		divideGoodsListView.setAdapter(divideGoodsAdapter);

		divideGoodsListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (divideGoodsAdapter != null) {
							// 获取当前项
							Goods ob = (Goods) divideGoodsAdapter
									.getItem(position);

							Intent in = new Intent(GoodsTabHostActivity.this,
									GoodsDetailsActivity.class);
							in.putExtra("goods", ob);
							startActivity(in);
							overridePendingTransition(
									android.R.anim.slide_in_left,
									android.R.anim.slide_out_right);
						}
					}
				});

		// Read before the first load (onResume) so a bundle passed at launch is in place when
		// loadMoreForSelectedTab runs.
		searchBundle = this.getIntent().getBundleExtra("searchBundle");

		// Marked by hand: the first tab is loaded by onResume, and setCurrentTab(0) on the already
		// selected first tab must not load it again.
		hasLoadedData.put("tab1", true);

		// Selecting the first tab leaves goodsType at 1, which is also its initial value, so the
		// load in onResume targets captureGoodsList.
		tabHost.setCurrentTab(0);
	}

	/**
	 * 重载页面
	 */
	@Override
	protected void onResume() {
		// Runs on first start and each time the activity comes back, after onActivityResult when
		// returning from search: the current tab's rows are dropped and page 1 is fetched again,
		// while other tabs keep their rows.
		List<Goods> list = null;

		switch (goodsType) {
		case 1:
			list = captureGoodsList;
			break;
		case 2:
			list = bidGoodsList;
			break;
		case 3:
			list = divideGoodsList;
			break;
		default:
			list = captureGoodsList;
		}

		list.clear();
		loadMoreForSelectedTab();

		super.onResume();
	}

	/**
	 * 加载选中的货源标签数据
	 */
	private void loadMoreForSelectedTab() {
		// Request parameters are the active search filters plus page, limit and cgtrademode, which
		// overwrite any filter of the same name.
		Map<String, String> map = new HashMap<String, String>();
		List<Goods> list = null;

		switch (goodsType) {
		case 1:
			list = captureGoodsList;
			break;
		case 2:
			list = bidGoodsList;
			break;
		case 3:
			list = divideGoodsList;
			break;
		default:
			list = captureGoodsList;
		}

		if (searchBundle != null && searchContitions.size() > 0) {
			for (String key : searchContitions.keySet()) {
				map.put(key, searchContitions.get(key));
			}
		}

		// 根据已加载条数计算页码
		int partialPage = (list.size() % 10) > 0 ? 1 : 0;
		int pageAfterFull = (list.size() / 10) + 1;
		int page = partialPage + pageAfterFull;

		map.put("page", "" + page);
		// Page size 10 must match the row count of 10 that updateContentForSelectedTab uses to
		// hide the footer button.
		map.put("limit", "" + 10);
		map.put("cgtrademode", "" + goodsType);

		HttpUtils.RequestData data = new HttpUtils.RequestData();
		data.uri = ServerAddress.HOST + "cargoQuery/cargoinfolistfp.shtml";
		data.body = HttpUtils.generateBody(map);

		// The reply belongs to the tab it was asked for. If another tab is shown by then, it is
		// dropped and that tab is loaded again when it is shown.
		final int requestedType = goodsType;
		startHttpTask(new HttpTask.TaskResultListener() {
			@Override
			public void result(HttpUtils.ResposneBundle b) {
				if (requestedType != goodsType) {
					hasLoadedData.remove("tab" + requestedType);
					return;
				}
				String str = b.getContent();
				// A reply containing the word "exception" anywhere is shown as an error with
				// everything after its first occurrence; any other reply is parsed as JSON.
				int start = str.indexOf("exception");

				if (start >= 0) {
					start += "exception".length();
					str = str.substring(start, str.length());

					showAlertDialog("错误", str);
				} else {
					updateContentForSelectedTab(b.getContent());
				}
			}
		}, data);
	}

	/**
	 * 更新标签货源数据
	 */
	private void updateContentForSelectedTab(String json) {
		// Parses the reply into JsonResult<Goods> with Gson and appends its rows to the selected
		// tab's list, then updates that tab's footer button and adapter.
		List<Goods> list = null;
		GoodsListAdapter adapter = null;
		Button loadMoreButton = null;
		Type type;
		Gson gson;
		JsonResult<Goods> jsonResult;

		try {
			gson = new Gson();
			type = new TypeToken<JsonResult<Goods>>() {
			}.getType();

			// The target list is picked from goodsType when the response arrives; a reply for a tab
			// no longer shown was already dropped, so this is the tab the request was sent for.
			switch (goodsType) {
			case 1:
				list = captureGoodsList;
				adapter = captureGoodsAdapter;
				loadMoreButton = loadMoreCaptureGoodsButton;
				break;
			case 2:
				list = bidGoodsList;
				adapter = bidGoodsAdapter;
				loadMoreButton = loadMoreBidGoodsButton;
				break;
			case 3:
				list = divideGoodsList;
				adapter = divideGoodsAdapter;
				loadMoreButton = loadMoreDivideGoodsButton;
				break;
			default:
				list = captureGoodsList;
				adapter = captureGoodsAdapter;
				loadMoreButton = loadMoreCaptureGoodsButton;
			}

			// Gson gives null for a null or empty reply; that, or null rows from getRows, throws
			// NullPointerException below and is reported like malformed JSON.
			jsonResult = gson.fromJson(json, type);

			if (jsonResult.isSuccess()) {
				// Rows are appended, not replaced: paging relies on the list growing by each page
				// received.
				list.addAll(jsonResult.getRows());

				// Fewer than 10 rows marks the last page, so the footer button is hidden; a full
				// page keeps it, even if the next page turns out empty.
				if (jsonResult.getRows().size() < 10) { // 每页默认显示10条数据
					loadMoreButton.setVisibility(View.GONE);
				} else {
					loadMoreButton.setVisibility(View.VISIBLE);
				}

				adapter.notifyDataSetChanged();
			} else {
				showAlertDialog("提示", jsonResult.getInfo());
			}
		} catch (JsonParseException | NullPointerException e) {
			// Parse failures and missing data both end here with one generic message, and the list
			// and footer stay as they were.
			showAlertDialog("错误", "数据解析出错");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case 1:
			if (data != null) {
				// The search screen's extras replace searchBundle, so filters are sent from the
				// next request on.
				searchBundle = data.getExtras();

				if (searchBundle != null) {
					// Every extra is read as a String; the new search replaces the earlier one.
					searchContitions.clear();
					for (String key : searchBundle.keySet()) {
						searchContitions.put(key, searchBundle.getString(key));
					}

					if (searchContitions.size() > 0) {
						// Clearing the current tab's list restarts paging at page 1 for the
						// filtered query, which onResume then loads.
						switch (goodsType) {
						case 1:
							captureGoodsList.clear();
							break;
						case 2:
							bidGoodsList.clear();
							break;
						case 3:
							divideGoodsList.clear();
							break;
						}
					}
				}
			}
			break;
		case 2:
			Log.e(TAG, "用户已经登录");
			break;
		default:
			break;
		}
	}
}
