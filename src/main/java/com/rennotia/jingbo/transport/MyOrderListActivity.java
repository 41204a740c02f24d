/*
 * Lists the user's orders page by page in two tabs, current (which = 0) and history (which = 1),
 * each with its own endpoint. orderList is one list shared by the adapter and loadMore. Switching
 * tabs or resuming clears it, notifies the adapter and requests the first page again, and each
 * reply appends its rows. loadMore works out the page number from how many rows are already held.
 * Tapping a row opens the detail screen with that order and the current tab as extras.
 */
package com.rennotia.jingbo.transport;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.rennotia.jingbo.transport.adapter.MyOrderListAdapter;
import com.rennotia.jingbo.transport.model.JsonResult;
import com.rennotia.jingbo.transport.model.Order;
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

public class MyOrderListActivity extends BaseActivity {

    MyOrderListAdapter adapter;

    Button loadMore;

    /**
     * Selected tab: 0 for current orders, 1 for history. It picks the endpoint, is passed to the
     * detail screen as mode, and is captured per request for the reply guard.
     */
    int which = 0;

    List<Order> orderList = new ArrayList<Order>();;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume reloads from page one, so the list is fetched fresh each time the screen
        // comes back. This relies on adapter having been created in onConentViewLoad before the
        // first resume.
        orderList.clear();
        adapter.notifyDataSetChanged();
        loadMore();
    }

    @Override
    protected void onConentViewLoad(ViewGroup container) {

        initLayoutMode(VIEW_MODE.HEADER_WITH_SWITCHER);
        initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);

        final Button left_btn = setSwicherLeft("当前订单");
        final Button right_btn = setSwicherRight("历史订单");
        left_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // which is set before loadMore so the request goes to the matching endpoint and
                // the reply guard accepts it. The pressed button is then disabled, so tapping the
                // active tab again cannot trigger a reload.
                switchLeft();
                which = 0;
                orderList.clear();
                adapter.notifyDataSetChanged();
                loadMore();
                v.setEnabled(false);
                right_btn.setEnabled(true);
            }
        });
        right_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchRight();
                which = 1;
                orderList.clear();
                adapter.notifyDataSetChanged();
                loadMore();
                v.setEnabled(false);
                left_btn.setEnabled(true);
            }
        });
        ListView listView = new ListView(this);
        listView.setVerticalScrollBarEnabled(false);

        loadMore = new Button(this);
        loadMore.setText("加载更多");
        // The footer button sits after all order rows, and each reply toggles its visibility.
        listView.addFooterView(loadMore);

        container.addView(listView);

        adapter = new MyOrderListAdapter(orderList, R.layout.my_order_item, inflater);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (adapter != null) {

                    // The whole Order is passed as a serializable extra, with which as mode.
                    Order order = (Order) adapter.getItem(position);
                    Intent in = new Intent(MyOrderListActivity.this, MyOrderDetailsActivity.class);
                    in.putExtra("order", order);
                    in.putExtra("mode", which);
                    startActivity(in);
                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                }
            }
        });

        loadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore();
            }
        });
    }

    private void loadMore() {

        String address = "orderInfo/findByUserIDList.shtml";
        if (which == 1)
            address = "orderInfo/findbyUserIdHisList.shtml";

        // Page number comes from the rows already held: size/10 + 1, plus one more when size is
        // not a multiple of 10. An empty list gives page 1, 10 rows give page 2 and 20 rows give
        // page 3.
        int page = orderList.size() % 10 > 0 ? 1 : 0;
        page = (orderList.size() / 10) + 1 + page;

        Map<String, String> map = new HashMap<String, String>();
        map.put("page", page + "");
        // limit matches the 10 used in the page arithmetic above and in the short-page check in
        // the reply.
        map.put("limit", "10");

        HttpUtils.RequestData data = new HttpUtils.RequestData();
        data.uri = ServerAddress.HOST + address;
        data.body = HttpUtils.generateBody(map);
        // The reply belongs to the tab it was asked for; after a switch it is dropped.
        final int asked = which;
        startHttpTask(new HttpTask.TaskResultListener() {

            @Override
            public void result(HttpUtils.ResposneBundle response) {
                if (asked != which) {
                    return;
                }

                String str = response.getContent();
                int pos = str.indexOf("exception");
                // As on the detail screen, the word exception marks a server error and only the
                // text after it is shown.
                if (pos >= 0) {
                    str = str.substring(pos + "exception".length(), str.length());
                    showAlertDialog("错误", str);
                }
                else {
                    try {
                        Gson gson = new Gson();
                        Type type = new TypeToken<JsonResult<Order>>() {
                        }.getType();
                        JsonResult<Order> jsonResult = gson.fromJson(response.getContent(), type);

                        if (jsonResult.isSuccess()) {
                            orderList.addAll(jsonResult.getRows());
                            // A short page means there is nothing more to load; a full page shows the
                            // footer again.
                            if (jsonResult.getRows().size() < 10) {
                                loadMore.setVisibility(View.GONE);
                            } else {
                                loadMore.setVisibility(View.VISIBLE);
                            }
                            adapter.notifyDataSetChanged();
                        }
                        else {
                            showAlertDialog("提示", jsonResult.getInfo());
                        }
                    } catch (JsonParseException | NullPointerException e) {
                        // not JSON, or an empty body, which parses to null
                        showAlertDialog("错误", "数据解析出错");
                    }
                }

            }
        }, data);

    }

}
