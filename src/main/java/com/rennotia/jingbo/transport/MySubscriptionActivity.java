/*
 * Shows two paged lists behind a left/right switcher: the user's route subscriptions (mode 0) and
 * goods listings (mode 1), each fetched ten rows at a time from its own endpoint. The switcher
 * buttons set the mode, swap which list is visible and fetch page 1 only when that list is empty,
 * while the footer buttons fetch the next page. onResume reloads the list for the current mode
 * from page 1, so coming back from AddSubscribeActivity, which the header's add button opens,
 * refetches it. Each response is checked for the word exception, then parsed with Gson and
 * appended to the list its adapter displays.
 */
package com.rennotia.jingbo.transport;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.rennotia.jingbo.transport.adapter.GoodsListAdapter;
import com.rennotia.jingbo.transport.adapter.SubscribeListAdapter;
import com.rennotia.jingbo.transport.model.Goods;
import com.rennotia.jingbo.transport.model.JsonResult;
import com.rennotia.jingbo.transport.model.SubscribeInfo;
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

public class MySubscriptionActivity extends BaseActivity {

    ListView listView, listView2;
    Button loadMore, loadMore2;
    SubscribeListAdapter subAdpater;
    GoodsListAdapter goodsAdapter;
    /**
     * 0 selects subscriptions and 1 selects goods. onResume reads it to decide which list to
     * reload.
     */
    int mode = 0;
    /**
     * These lists are shared with their adapters, and their sizes give the next page number in
     * loadMore and loadMore2.
     */
    List<Goods> goodsList = new ArrayList<Goods>();
    List<SubscribeInfo> subsList = new ArrayList<SubscribeInfo>();

    AlertDialog alertDialog;
    int checkedItem = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();


        // A resume passes true, so a list that already holds rows is cleared and refetched from
        // page 1 rather than extended.
        if (mode == 0) {
            loadMore(true);
        } else if (mode == 1) {
            loadMore2(true);
        }
    }

    @Override
    protected void onConentViewLoad(ViewGroup contentView) {
        initLayoutMode(VIEW_MODE.HEADER_WITH_SEARCH);
        initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
        initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
        initLayoutMode(VIEW_MODE.HEADER_WITH_SWITCHER);
        setSwicherLeft("订阅路线");
        setSwicherRight("货源信息");

        setTitle("路线设置");
        left_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mode = 0;
                switchLeft();
                listView2.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);

                // Page 1 is fetched only when no subscriptions are held, so switching back keeps
                // the rows already loaded.
                if (subsList.size() == 0) {
                    loadMore(true);
                }
            }
        });

        right_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mode = 1;
                switchRight();
                listView.setVisibility(View.GONE);
                listView2.setVisibility(View.VISIBLE);

                if (goodsList.size() == 0) {
                    loadMore2(true);
                }
            }
        });

        search_btn.setText("添加");
        search_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // New subscriptions are added in AddSubscribeActivity. This screen shows them only
                // through the reload in onResume.
                Intent in = new Intent(MySubscriptionActivity.this, AddSubscribeActivity.class);
                startActivity(in);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        });

        inflater.inflate(R.layout.activity_my_subscription, contentView);

        listView = (ListView) findViewById(R.id.listview);
        listView2 = (ListView) findViewById(R.id.listview2);

        loadMore = new Button(this);
        loadMore.setText("加载更多");
        loadMore.setGravity(Gravity.CENTER);
        loadMore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        loadMore.setLayoutParams(new ListView.LayoutParams(
                ListView.LayoutParams.MATCH_PARENT,
                ListView.LayoutParams.MATCH_PARENT));
        listView.addFooterView(loadMore);

        loadMore2 = new Button(this);
        loadMore2.setText("加载更多");
        loadMore2.setGravity(Gravity.CENTER);
        loadMore2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        loadMore2.setLayoutParams(new ListView.LayoutParams(
                ListView.LayoutParams.MATCH_PARENT,
                ListView.LayoutParams.MATCH_PARENT));
        listView2.addFooterView(loadMore2);

        // Footer clicks pass false, so the next page is appended to the rows already held.
        loadMore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadMore(false);
            }
        });

        loadMore2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadMore2(false);
            }
        });


        // Each adapter gets the list itself, so addAll and clear on that list appear after
        // notifyDataSetChanged.
        subAdpater = new SubscribeListAdapter(subsList, R.layout.subscribe_item, inflater);
        listView.setAdapter(subAdpater);

        goodsAdapter = new GoodsListAdapter(goodsList, R.layout.goods_item, inflater);
        goodsAdapter.setNoControl(true);
        listView2.setAdapter(goodsAdapter);

        listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter,
                                    View view, int pos, long id) {
            }
        });
    }

    private void loadMore(boolean isOrigin) {

        Map<String, String> params = new HashMap<String, String>();

        // Same formula as the goods list: 0 rows gives page 1, and 10 rows gives 0+1+1 = 2.
        int page = ((subsList.size() % 10) > 0 ? 1 : 0) + subsList.size() / 10 + 1;

        // A reload clears the held rows and starts again from page 1. With an empty list the
        // page is already 1 and nothing is cleared.
        if (isOrigin && page > 1) {
            subsList.clear();
            subAdpater.notifyDataSetChanged();
            page = 1;
        }

        if (isOrigin && page > 1) {
            goodsList.clear();
            page--;
        }

        params.put("page", "" + page);
        // The limit of 10 matches the divisor in the page formula and the short-page test in
        // initListview.
        params.put("limit", "10");

        HttpUtils.RequestData httpData = new HttpUtils.RequestData();
        httpData.uri = ServerAddress.HOST + "usersc/getsclist.shtml";
        httpData.body = HttpUtils.generateBody(params);

        this.startHttpTask(new HttpTask.TaskResultListener() {

            @Override
            public void result(HttpUtils.ResposneBundle bundle) {
                String data = bundle.getContent();

                // Any occurrence of the word exception counts as an error. The text after it is
                // shown, and initListview is not called, so the list keeps its rows.
                int excStart = data.indexOf("exception");

                if (excStart >= 0) {
                    data = data.substring(excStart + "exception".length(), data.length());
                    showAlertDialog("错误", data);
                } else {

                    initListview(bundle.getContent());
                }
            }
        }, httpData);
    }

    private void initListview(String json) {

        try {
            Gson gson = new Gson();

            Type type = new TypeToken<JsonResult<SubscribeInfo>>() {
            }.getType();

            // A null result, which Gson returns for empty input, or null rows raises
            // NullPointerException, which is caught below and reported as a parse error.
            JsonResult<SubscribeInfo> result = gson.fromJson(json, type);

            if (result.isSuccess()) {

                subsList.addAll(result.getRows());

                // Fewer than 10 rows marks the last page and hides the footer; a full page shows
                // it again.
                if (result.getRows().size() < 10 || subsList.size() == 0) {
                    loadMore.setVisibility(View.GONE);
                } else {
                    loadMore.setVisibility(View.VISIBLE);
                }

                subAdpater.notifyDataSetChanged();

            } else {
                // A failed result leaves the list and its footer as they were and shows the
                // server's info text.
                showAlertDialog("提示", result.getInfo());
            }

        } catch (JsonParseException | NullPointerException e) {
            showAlertDialog("错误", "数据解析出错");

        }

    }

    private void loadMore2(boolean isOrigin) {

        Map<String, String> params = new HashMap<String, String>();

        // For example, 20 goods held gives 0+2+1 = 3 as the next page.
        int page = ((goodsList.size() % 10) > 0 ? 1 : 0) + goodsList.size() / 10 + 1;

        // A reload clears the held goods and starts again from page 1.
        if (isOrigin && page > 1) {
            goodsList.clear();
            goodsAdapter.notifyDataSetChanged();
            page = 1;
        }

        params.put("page", "" + page);
        params.put("limit", "10");

        HttpUtils.RequestData httpData = new HttpUtils.RequestData();
        httpData.uri = ServerAddress.HOST + "cargoQuery/cargonuslist.shtml";
        httpData.body = HttpUtils.generateBody(params);

        this.startHttpTask(new HttpTask.TaskResultListener() {

            @Override
            public void result(HttpUtils.ResposneBundle bundle) {
                String data = bundle.getContent();

                int excStart = data.indexOf("exception");

                if (excStart >= 0) {
                    data = data.substring(excStart + "exception".length(), data.length());
                    showAlertDialog("错误", data);
                } else {

                    // The response always goes to initListview2, even if the mode changed while
                    // the request was running, because it belongs to the goods list rather than
                    // the visible one.
                    initListview2(bundle.getContent());
                }
            }
        }, httpData);
    }

    private void initListview2(String json) {

        try {
            Gson gson = new Gson();

            Type type = new TypeToken<JsonResult<Goods>>() {
            }.getType();

            // As with subscriptions, a null result or null rows goes to the catch and is reported
            // as a parse error.
            JsonResult<Goods> result = gson.fromJson(json, type);

            if (result.isSuccess()) {

                goodsList.addAll(result.getRows());

                // A short or empty page hides loadMore2; a full page shows it again.
                if (result.getRows().size() < 10 || goodsList.size() == 0) {
                    loadMore2.setVisibility(View.GONE);
                } else {
                    loadMore2.setVisibility(View.VISIBLE);
                }

                goodsAdapter.notifyDataSetChanged();

            } else {
                // A failed result leaves the goods list and loadMore2 unchanged and shows the
                // server's info text.
                showAlertDialog("提示", result.getInfo());
            }

        } catch (JsonParseException | NullPointerException e) {
            showAlertDialog("错误", "数据解析出错");

        }

    }
}
