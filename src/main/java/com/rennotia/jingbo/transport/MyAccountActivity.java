/*
 * Shows a two-tab account screen, payables and receivables, each a ListView fed ten BalanceInfo
 * rows at a time from the server. Tabs are added only for the permissions ServerAddress.permission
 * grants. selectedTab picks the list, URL and footer button that loadMoreForSelectedTab works on,
 * and its reply goes to updateContentForSelectedTab, which appends rows and hands the totals row
 * to mainHandler to fill that tab's summary labels. A search started from the header returns
 * through onActivityResult; its conditions are kept in searchContitions, added to requests while
 * searchBundle is set, and dropped when the user leaves that tab.
 */
package com.rennotia.jingbo.transport;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.rennotia.jingbo.transport.adapter.AccountCollectionListAdapter;
import com.rennotia.jingbo.transport.adapter.AccountPaymentListAdapter;
import com.rennotia.jingbo.transport.model.AmountInfo;
import com.rennotia.jingbo.transport.model.BalanceInfo;
import com.rennotia.jingbo.transport.model.JsonResult2;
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

public class MyAccountActivity extends BaseActivity{
	private final String TAG="MyAccountActivity";
	private final int REQUEST_CODE = 1;
	private Button loadMoreCollectionButton;
	private Button loadMorePaymentButton;
	private RelativeLayout payment_content,collection_content;
	/**
	 * 1 means the payable tab and 2 the receivable tab; 0 holds only until onConentViewLoad sets
	 * it from the current tab. Every load and every tab-switch reset goes by this value.
	 */
	private int selectedTab = 0;
	private ListView paymentListView = null;
	private ListView collectionListView = null;
	private AccountCollectionListAdapter collectionAdapter;
	private AccountPaymentListAdapter paymentAdapter;
	private List<BalanceInfo> paymentList = new ArrayList<BalanceInfo>();
	private List<BalanceInfo> collectionList = new ArrayList<BalanceInfo>();
	/**
	 * Filter from the last search, copied into each page request while searchBundle is non-null;
	 * empty when no search is active.
	 */
	private Map<String, String> searchContitions = new HashMap<String, String>();
	private Bundle searchBundle = null;
	private AmountInfo paymentAmount,collectionAmount;
	/**
	 * Keys are tab tags ("tab1", "tab2"). A present key means that tab's first page was already
	 * requested, so switching to it does not fetch again.
	 */
	private Map<String, Boolean> hasLoadedData = new HashMap<String, Boolean>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
	}

	@Override
	protected void onConentViewLoad(ViewGroup container) {
		initLayoutMode(VIEW_MODE.NO_FOOTER);
		initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		initLayoutMode(VIEW_MODE.HEADER_WITH_SEARCH);
		back_btn.setText("返回");
		setTitle("我的账户");
		search_btn.setText("搜索");
		inflater.inflate(R.layout.activity_my_account, container);
		
		search_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent(MyAccountActivity.this,AccountSearchActivity.class);
				startActivityForResult(in, REQUEST_CODE);
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
		
		});
		//show tabs based on role 
		payment_content = (RelativeLayout) findViewById(R.id.payment_content);
		collection_content = (RelativeLayout) findViewById(R.id.collection_content);
		
		TabHost tabHost = (TabHost)findViewById(android.R.id.tabhost);
		tabHost.setup();
		//add application payable 
		if(ServerAddress.permission.contains("payable")){
			tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("应付账款").setContent(R.id.payment_tab));
			payment_content.setVisibility(View.VISIBLE);
			collection_content.setVisibility(View.INVISIBLE);
		}
		if(ServerAddress.permission.contains("recivable")){
			//add application receivable 
			tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator("应收账款").setContent(R.id.collection_tab));
			if(!ServerAddress.permission.contains("payable")){
				payment_content.setVisibility(View.INVISIBLE);
			}
			collection_content.setVisibility(View.VISIBLE);
		}
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){

			@Override
			public void onTabChanged(String tabId) {
				// Leaving a tab with an active search drops the filter, forgets that the tab was
				// loaded and empties its list, so returning to it starts again from page 1 without
				// the filter. selectedTab still holds the tab being left here, which is why this
				// reset runs before it is updated.
				if(searchContitions!=null && searchContitions.size()>0){
					searchContitions.clear();
					if(hasLoadedData.containsKey("tab"+selectedTab)){
						hasLoadedData.remove("tab"+selectedTab);
					}
					switch(selectedTab){
					case 1:
						paymentList.clear();
						break;
					case 2:
						collectionList.clear();
						break;
					}
				}
				if(tabId.equals("tab1")){
					selectedTab = 1;		
				}else if(tabId.equals("tab2")){
					selectedTab = 2;
				}else{
					selectedTab = 1;
				}
				// Only the first visit to a tab triggers a load; later pages come from the footer
				// button.
				if(!hasLoadedData.containsKey(tabId)){
					loadMoreForSelectedTab();
					hasLoadedData.put(tabId, true);
				}
				
			}
		
		});		
		// Both footer buttons call the same loader, which picks the list by selectedTab.
		loadMorePaymentButton = new Button(this);
		loadMorePaymentButton.setText("加载更多");
		loadMorePaymentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMoreForSelectedTab();
			}
			
		});
		paymentListView = (ListView)findViewById(R.id.payment_list);
		paymentListView.addFooterView(loadMorePaymentButton);
		paymentListView.setVerticalScrollBarEnabled(false);
		paymentAdapter = new AccountPaymentListAdapter(paymentList,R.layout.payment_list_item,inflater);
		paymentListView.setAdapter(paymentAdapter);
		paymentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (paymentAdapter != null) {
					Log.e("我的账户", "应付账款");
					// The clicked row is passed whole under the "balance" extra for the details
					// screen.
					BalanceInfo ob = (BalanceInfo) paymentAdapter.getItem(position);
					Intent in = new Intent(MyAccountActivity.this,AccountPaymentDetailsActivity.class);
					in.putExtra("balance", ob);
					startActivity(in);
					overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				}
			}
		});
		
		loadMoreCollectionButton = new Button(this);
		loadMoreCollectionButton.setText("加载更多");
		loadMoreCollectionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMoreForSelectedTab();
			}
			
		});
		collectionListView = (ListView)findViewById(R.id.collection_list);
		collectionListView.addFooterView(loadMoreCollectionButton);
		collectionListView.setVerticalScrollBarEnabled(false);
		collectionAdapter 	= new AccountCollectionListAdapter(collectionList,R.layout.collection_list_item,inflater);
		collectionListView.setAdapter(collectionAdapter);
		collectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (collectionAdapter != null) {
					Log.e("我的账户", "应收账款");
					BalanceInfo ob = (BalanceInfo) collectionAdapter.getItem(position);
					Intent in = new Intent(MyAccountActivity.this,AccountCollectionDetailsActivity.class);
					in.putExtra("balance", ob);
					startActivity(in);
					overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				}
			}
		});
		// A non-null bundle here only enables copying searchContitions into requests; the
		// conditions themselves are filled in onActivityResult.
		searchBundle = this.getIntent().getBundleExtra("searchBundle");
		//选择第一个tab
		tabHost.setCurrentTab(0);
		// The first added tab decides the initial selection: tab1 when the payable permission is
		// present, otherwise tab2.
		selectedTab = tabHost.getCurrentTabTag().equals("tab1") ? 1 : 2;
		Log.e(TAG, "selected tab"+selectedTab);
		loadMoreForSelectedTab();
		//第一个tab将被初始化
		hasLoadedData.put(tabHost.getCurrentTabTag(), true);
	}
	
	/**
	 * load data based on selected tab
	 */
	private void loadMoreForSelectedTab(){
		Map<String, String> map = new HashMap<String, String>();
		List<BalanceInfo> list;
		String url ;
		
		// Any value other than 1 or 2 falls back to the payable list and URL.
		switch(selectedTab){
		case 1:
			list = paymentList;
			url = "banlance/payble.shtml";
			break;
		case 2:
			list = collectionList;
			url = "banlance/recive.shtml";
			break;
		default:
			list = paymentList;
			url = "banlance/payble.shtml";
			break;
		}
		Log.e(TAG, "count:"+list.size());
		if(searchBundle != null){
			if(searchContitions.size() > 0){
				for(String key: searchContitions.keySet()){
					map.put(key, searchContitions.get(key));
				}
				
			}
			
		}
		
		// add limitaion 每一页10条
		int partialPage=(list.size() % 10) > 0 ? 1 : 0;
		int page = (list.size()/10+1)+partialPage;
		map.put("page", ""+page);
		map.put("limit", "10");
		//网络请求
		HttpUtils.RequestData data	= 	new HttpUtils.RequestData();
		data.uri			=	ServerAddress.HOST + url;
		data.body			=	HttpUtils.generateBody(map);
		// the reply belongs to the tab it was asked for, even if another tab is shown by then
		final int tab = selectedTab;
		startHttpTask(new HttpTask.TaskResultListener(){
			@Override
			public void result(HttpUtils.ResposneBundle b) {
				String str = b.getContent();
				// A reply containing the word exception is treated as a server error: the text
				// after its first occurrence is shown and nothing is appended.
				int idx = str.indexOf("exception");
				if(idx >= 0)
				{
					str = str.substring(idx+"exception".length(), str.length());
			      	showAlertDialog("错误", str);				
				}
				else
				{
					Log.e("result", b.getContent());
					updateContentForSelectedTab(b.getContent(), tab);
				}
			}
			
		}, data);	
	}
	/**
	 * Appends one page of rows to the list of the tab it was asked for and passes its totals on to
	 * mainHandler.
	 */
	private void updateContentForSelectedTab(String json, int tab){
		try{
			List<BalanceInfo> list = null;
			BaseAdapter adapter = null;
			AmountInfo amount ;
			Button loadMoreButton = null;
			// For a tab other than 1 or 2, list and adapter stay null, so their first use throws
			// NullPointerException and ends in the parse-error dialog.
			switch(tab){
			case 1:
				list = paymentList;
				adapter = paymentAdapter;
				amount = paymentAmount;
				loadMoreButton = loadMorePaymentButton;
				break;
			case 2:
				list = collectionList;
				adapter = collectionAdapter;
				amount = collectionAmount;
				loadMoreButton = loadMoreCollectionButton;
				break;
			}
			//使用解析方式 2
			Gson gson = new Gson();
			Type type = new TypeToken<JsonResult2<BalanceInfo,AmountInfo>>() {}.getType();
			// A null result or a null rows list also raises NullPointerException and is caught
			// below.
			JsonResult2<BalanceInfo,AmountInfo> jsonResult = gson.fromJson(json, type);
			if(jsonResult.isSuccess()){
				list.addAll(jsonResult.getRows());
				// A short page is taken as the last one and hides the footer button; a full page
				// of 10 keeps it visible, so one more press may fetch an empty page before it
				// hides.
				if(jsonResult.getRows().size()<10){
					loadMoreButton.setVisibility(View.GONE);
				}else{
					loadMoreButton.setVisibility(View.VISIBLE);
				}
				AmountInfo totals = jsonResult.getRow();
				if(totals!=null){
					Log.e(TAG, "amount"+totals.getBeginAt());
					// Totals go through mainHandler with the tab in arg1, so the summary labels
					// are set on a later pass of that handler's looper rather than inside this
					// callback.
					Message message =mainHandler.obtainMessage();
					message.arg1 = tab;
					message.obj = totals;
					mainHandler.sendMessage(message);
				}
				
				adapter.notifyDataSetChanged();
			}else{
				showAlertDialog("提示", jsonResult.getInfo());
			}
		}catch(JsonParseException | NullPointerException e){
			showAlertDialog("错误", "数据解析出错");
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			// Only a result code equal to REQUEST_CODE (1) is accepted; the request code is not
			// checked, so AccountSearchActivity has to return 1 as its result.
			if (resultCode == REQUEST_CODE) {
				searchBundle = data.getExtras();
				if (searchBundle != null) {
					// The new search replaces the earlier one.
					searchContitions.clear();
					for (String key : searchBundle.keySet()) {
						Log.e("搜索", key + ":" + searchBundle.getString(key));
						// Each extra is read with getString, so every condition is stored as a
						// string.
						searchContitions.put(key, searchBundle.getString(key));
					}
					if (searchContitions.size() > 0) {
						//清空列表
						switch (selectedTab) {
						case 1:
							paymentList.clear();
							break;
						case 2:
							collectionList.clear();
							break;
						}
						searchBundle = data.getExtras();
						Log.e(TAG, "清空");
						loadMoreForSelectedTab();
					}
				}

			}
		}
	}
	/**
	 * Handler() binds to the looper of the thread that builds the activity. arg1 selects the label
	 * set: 1 fills the _1 views, any other value the _2 views; obj is the non-null AmountInfo sent
	 * by updateContentForSelectedTab.
	 */
	Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			AmountInfo amount = (AmountInfo) msg.obj;
			Log.e(TAG, "选中tab"+msg.arg1);
			if (msg.arg1 == 1) {
				TextView start_date = (TextView) findViewById(R.id.start_date_1);
				start_date.setText(amount.getBeginAt());
				TextView end_date = (TextView) findViewById(R.id.end_date_1);
				end_date.setText(amount.getEndAt());
				TextView total_amount = (TextView) findViewById(R.id.total_amount_1);
				total_amount.setText("" + amount.getSumAcount());
				TextView settled_amount = (TextView) findViewById(R.id.settled_amount_1);
				settled_amount.setText(""+amount.getSettled());
				TextView unsettled_Amount = (TextView) findViewById(R.id.unsettled_amount_1);
				unsettled_Amount.setText(""+amount.getUnSettled());
			}else{
				TextView start_date = (TextView) findViewById(R.id.start_date_2);
				start_date.setText(amount.getBeginAt());
				TextView end_date = (TextView) findViewById(R.id.end_date_2);
				end_date.setText(amount.getEndAt());
				TextView total_amount = (TextView) findViewById(R.id.total_amount_2);
				total_amount.setText("" + amount.getSumAcount());
				TextView settled_amount = (TextView) findViewById(R.id.settled_amount_2);
				settled_amount.setText(""+amount.getSettled());
				TextView unsettled_Amount = (TextView) findViewById(R.id.unsettled_amount_2);
				unsettled_Amount.setText(""+amount.getUnSettled());
			}
		}
	};
	
	
	
}
