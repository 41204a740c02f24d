/*
 * Lists the signed-in user's orders in tabs chosen by ServerAddress.user.type, fetches them from
 * the server ten rows per page, and opens OrderDetailsActivity when a row is tapped.
 * onConentViewLoad builds the tabs, lists, footer buttons and adapters, then loads the first tab.
 * Tab changes, footer clicks and broadcasts all call loadMoreForSelectedTab, whose response passes
 * through updateContentForSelectedTab into that tab's list. The two row lists belong to this
 * activity and are shared with their adapters, so each change to them is followed by
 * notifyDataSetChanged. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.rennotia.jingbo.transport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;

import com.rennotia.jingbo.transport.adapter.MyOrdersAdapter;
import com.rennotia.jingbo.transport.model.JsonResult;
import com.rennotia.jingbo.transport.model.OrderInfo;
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

public class MyOrdersActivity extends BaseActivity {

    private final String TAG = "MyOrdersActivity";

    /**
     * Its current tab tag, "tab1" for delivery or "tab2" for carriage, decides which endpoint,
     * list and adapter each load and refresh uses.
     */
    private TabHost tabHost = null;

    private ListView deliveryOrdersListView = null;
    private ListView carriageOriderListView = null;

    /**
     * These are the backing lists handed to the adapters. Rows are appended one page at a time and
     * are cleared only by the refresh broadcast, and a list's size sets the next page number.
     */
    private List<OrderInfo> deliveryOrdersList = new ArrayList<OrderInfo>();
    private List<OrderInfo> carriageOrdersList = new ArrayList<OrderInfo>();

    private Button loadMoreDeliveryOrderButton;
    private Button loadMoreCarriageOrderButton;

    private Bundle searchBundle = null;

    private MyOrdersAdapter carriageOrdersAdapter;
    private MyOrdersAdapter deliveryOrdersAdapter;

    /**
     * Holds the tags of tabs whose first page has already been requested, so selecting a tab loads
     * it once and later visits keep the rows already shown.
     */
    private Map<String, Boolean> hasLoadedData = new HashMap<String, Boolean>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Listens for the confirm-receipt and confirm-dispatch actions so the orders shown are
        // refetched after either change.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rennotia.jingbo.transport.confirm_receipt");
        filter.addAction("com.rennotia.jingbo.transport.confirm_dispatch");
        this.registerReceiver(broadcastReceiver, filter);
    }

    @Override
    protected void onConentViewLoad(ViewGroup contentView)
    {
        initLayoutMode(VIEW_MODE.NO_FOOTER);
        initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
        initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);

        back_btn.setText("返回");
        setTitle("我的订单");

        inflater.inflate(R.layout.activity_my_orders, contentView);
        deliveryOrdersListView = (ListView) findViewById(R.id.delivery_order_list);
        carriageOriderListView = (ListView) findViewById(R.id.carriage_order_list);
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();

        // Type 2 gets only the carriage tab "tab2", type 3 only the delivery tab "tab1", and type
        // 4 gets both, delivery first. Other values add no tab. With one tab, index 0 is that tab,
        // so its tag picks its list.
        if(ServerAddress.user.type == 2){
            tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator("承运订单")
                    .setContent(R.id.carriage_order_tab)) ;
            deliveryOrdersListView.setVisibility(View.INVISIBLE);
            carriageOriderListView.setVisibility(View.VISIBLE);
        }else if(ServerAddress.user.type == 3){
            tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("发货订单")
                    .setContent(R.id.delivery_order_tab)) ;
            carriageOriderListView.setVisibility(View.INVISIBLE);
            deliveryOrdersListView.setVisibility(View.VISIBLE);
        }else if(ServerAddress.user.type == 4){
            tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("发货订单")
                    .setContent(R.id.delivery_order_tab)) ;
            tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator("承运订单")
                    .setContent(R.id.carriage_order_tab)) ;
            deliveryOrdersListView.setVisibility(View.VISIBLE);
            carriageOriderListView.setVisibility(View.VISIBLE);
        }

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Only the first selection of a tab triggers a load. The tag is stored once the
                // request starts, not once it succeeds, so switching tabs does not request it
                // again.
                if(!hasLoadedData.containsKey(tabId)) {
                    loadMoreForSelectedTab();
                    hasLoadedData.put(tabId, true);
                }
            }
        });

        // deliveryOrdersListView
        loadMoreDeliveryOrderButton = new Button(MyOrdersActivity.this);
        loadMoreDeliveryOrderButton.setText("加载更多");
        // The button does not pass its list. loadMoreForSelectedTab resolves the list from the
        // current tab tag.
        loadMoreDeliveryOrderButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadMoreForSelectedTab();
            }
        });

        // As a footer view, the button sits after the last row. updateContentForSelectedTab hides
        // it once a page comes back short.
        deliveryOrdersListView.addFooterView(loadMoreDeliveryOrderButton);
        deliveryOrdersListView.setVerticalScrollBarEnabled(false);
        // The adapter receives the list itself, so appends and clears on deliveryOrdersList appear
        // after notifyDataSetChanged. Both tabs use the delivery_order_item row layout.
        deliveryOrdersAdapter = new MyOrdersAdapter(deliveryOrdersList, R.layout.delivery_order_item,
                inflater);
        deliveryOrdersListView.setAdapter(deliveryOrdersAdapter);

        deliveryOrdersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int pos, long id) {
                if(deliveryOrdersAdapter != null) {
                    // pos indexes the adapter's rows. The OrderInfo travels as an intent extra,
                    // which requires it to be Serializable or Parcelable for putExtra to accept
                    // it.
                    OrderInfo order = (OrderInfo) deliveryOrdersAdapter.getItem(pos);
                    Intent in = new Intent(MyOrdersActivity.this,
                            OrderDetailsActivity.class);
                    in.putExtra("order", order);
                    MyOrdersActivity.this.startActivity(in);
                    MyOrdersActivity.this.overridePendingTransition(
                            android.R.anim.slide_in_left,
                            android.R.anim.slide_out_right);

                }
            }
        });

        // carriageOriderListView
        loadMoreCarriageOrderButton = new Button(MyOrdersActivity.this);
        loadMoreCarriageOrderButton.setText("加载更多");
        loadMoreCarriageOrderButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadMoreForSelectedTab();
            }
        });

        carriageOriderListView.addFooterView(loadMoreCarriageOrderButton);
        carriageOriderListView.setVerticalScrollBarEnabled(false);
        carriageOrdersAdapter = new MyOrdersAdapter(carriageOrdersList, R.layout.delivery_order_item,
                inflater);
        carriageOriderListView.setAdapter(carriageOrdersAdapter);

        carriageOriderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int pos, long id) {
                if(carriageOrdersAdapter != null){
                    OrderInfo order = (OrderInfo)carriageOrdersAdapter.getItem(pos);
                    Intent in = new Intent(MyOrdersActivity.this,
                            OrderDetailsActivity.class);
                    in.putExtra("order", order);
                    MyOrdersActivity.this.startActivity(in);

                    MyOrdersActivity.this.overridePendingTransition(
                            android.R.anim.slide_in_left,
                            android.R.anim.slide_out_right);
                }
            }

        });

        // Selects the first tab added and loads its page 1 directly, then marks that tag as loaded
        // so the change listener does not request it a second time.
        tabHost.setCurrentTab(0);
        loadMoreForSelectedTab();
        hasLoadedData.put(tabHost.getCurrentTabTag(), true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate. Without it the receiver stays registered after
        // the activity is destroyed.
        this.unregisterReceiver(broadcastReceiver);
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Only the current tab is refreshed. Its list is cleared first so the next page
            // restarts at 1 (size 0 gives page 1), while the other tab keeps its rows.
            if (action.equals("com.rennotia.jingbo.transport.confirm_receipt")
                    || action.equals("com.rennotia.jingbo.transport.confirm_dispatch")) {

                Log.e(TAG, "刷新TabHost");
                if (TextUtils.equals(tabHost.getCurrentTabTag(), "tab1")) { // 发货
                    deliveryOrdersList.clear();
                    deliveryOrdersAdapter.notifyDataSetChanged();
                } else { // 承运
                    carriageOrdersList.clear();
                    carriageOrdersAdapter.notifyDataSetChanged();
                }
                loadMoreForSelectedTab();
            }
        }
    };

    /**
     * 获得当前的TabHost加载更多数据
     */
    private void loadMoreForSelectedTab() {

        // Requests the next page for whichever tab is current. The rows are appended to that tab's
        // list when the response arrives, even if another tab is shown by then.
        Map<String, String> params = new HashMap<String, String>();

        String uri;
        HttpUtils.RequestData httpData = new HttpUtils.RequestData();

        List<OrderInfo> list;
        final String tab = tabHost.getCurrentTabTag();

        if (TextUtils.equals(tab, "tab1")) { // 发货订单
            uri = ServerAddress.HOST + "orderInfo/cgUserOrders.shtml";
            list = deliveryOrdersList;
        } else { // 承运订单
            uri = ServerAddress.HOST + "orderInfo/carUserOrders.shtml";
            list = carriageOrdersList;
        }
        httpData.uri = uri;

        // The next page is derived from the rows held: 0 rows gives 0+0+1 = 1 and 20 rows gives
        // 0+2+1 = 3. A partial remainder adds one more, so 25 rows gives 1+2+1 = 4.
        int page = ((list.size() % 10) > 0 ? 1 : 0) + list.size() / 10 + 1;

        // Search entries are copied first, so the page and limit put afterwards replace any keys
        // of the same name.
        if(searchBundle != null){
            Set<String> keys = searchBundle.keySet();
            for(String key : keys){
                params.put(key, searchBundle.getString(key));
            }
        }

        params.put("page", "" + page);
        // The limit of 10 matches the divisor in the page formula and the short-page test in
        // updateContentForSelectedTab.
        params.put("limit", "10");

        httpData.body = HttpUtils.generateBody(params);

        this.startHttpTask(new HttpTask.TaskResultListener() {

            @Override
            public void result(HttpUtils.ResposneBundle bundle) {
                String data = bundle.getContent();


                // Any occurrence of the word exception in the body counts as a server error. The
                // text after the word becomes the dialog message, so "...exception: timeout" shows
                // ": timeout".
                int excStart = data.indexOf("exception");

                if (excStart >= 0) {
                    data = data.substring(excStart + "exception".length(), data.length());
                    showAlertDialog("错误", data);
                } else {

                    updateContentForSelectedTab(bundle.getContent(), tab);
                }
            }
        }, httpData);
    }

    /**
     * 数据加载完毕,更新UI
     */
    private void updateContentForSelectedTab(String json, String tab) {
        try {
            Gson gson = new Gson();

            List<OrderInfo> currentList;
            MyOrdersAdapter currentAdapter = null;
            Button currentButton = null;

            Type type = new TypeToken<JsonResult<OrderInfo>>() {
            }.getType();

            // The target list is chosen from the tab that was current when the request was sent.
            if (TextUtils.equals(tab, "tab1")) { // 发货订单
                currentList = deliveryOrdersList;
                currentAdapter = deliveryOrdersAdapter;
                currentButton = loadMoreDeliveryOrderButton;
            } else { // 承运订单
                currentList = carriageOrdersList;
                currentAdapter = carriageOrdersAdapter;
                currentButton = loadMoreCarriageOrderButton;
            }

            // Gson returns null for empty input, and the rows may also be null. Either one raises
            // NullPointerException below, which the catch reports as a parse error.
            JsonResult<OrderInfo> result = gson.fromJson(json, type);

            if (result.isSuccess()) {
                currentList.addAll(result.getRows());

                // A page shorter than the limit of 10 means there are no more rows, so the footer
                // is hidden. A full page keeps it visible even if the next page turns out to be
                // empty.
                if(result.getRows().size() < 10){
                   currentButton.setVisibility(View.GONE);
                }else{
                    currentButton.setVisibility(View.VISIBLE);
                }
                currentAdapter.notifyDataSetChanged();
            } else {
                // On a server-reported failure the list stays unchanged and the server's info text
                // is shown.
                showAlertDialog("提示", result.getInfo());
            }

        } catch (JsonParseException | NullPointerException e) {
            showAlertDialog("错误", "数据解析出错");
        }
    }
}
