/*
 * Shows one order passed in through the intent's "order" extra. It fills the text views, turns the
 * numeric status into a bracketed label, and wires the back, split and cancel buttons. For an
 * order in status 2 it posts the order id to the car-relation endpoint and appends the returned
 * rows to the list behind the car adapter. Cancelling posts to the cancel endpoint and closes the
 * screen once the user dismisses the success dialog. Splitting opens another screen and closes
 * this one when that screen returns RESULT_OK; with no order extra the activity finishes at once.
 */
package com.rennotia.jingbo.transport;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennotia.jingbo.transport.adapter.CarRelatedAdapter;
import com.rennotia.jingbo.transport.model.CarRelateOrder;
import com.rennotia.jingbo.transport.model.Goods;
import com.rennotia.jingbo.transport.model.JsonResult;
import com.rennotia.jingbo.transport.model.Order;
import com.rennotia.jingbo.transport.network.HttpTask;
import com.rennotia.jingbo.transport.network.HttpUtils;
import com.rennotia.jingbo.transport.network.ServerAddress;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyOrderDetailsActivity extends BaseActivity {

    ListView listview;

    TextView order_type_txt;

    /**
     * Backing list shared with relateAdapter; getRelateCar appends to it and must call
     * notifyDataSetChanged after each change so the ListView redraws.
     */
    List<CarRelateOrder> list = new ArrayList<CarRelateOrder>();
    CarRelatedAdapter relateAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onConentViewLoad(ViewGroup container) {

        initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
        initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);

        setTitle("订单详细");

        final Order order = (Order) getIntent().getSerializableExtra("order");
        getIntent().getIntExtra("mode", 0);

        final String toActivity = getIntent().getStringExtra("goto");

        inflater.inflate(R.layout.order_details, container);

        back_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Only the exact value orderList changes the behaviour: a new list screen is
                // started before this one finishes. A missing extra or any other value just
                // finishes and returns to whatever screen is beneath in the back stack.
                if (toActivity != null && toActivity.equals("orderList")) {
                    Intent in = new Intent(MyOrderDetailsActivity.this, MyOrderListActivity.class);
                    startActivity(in);
                    finish();
                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                } else {
                    finish();
                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                }
            }
        });

        listview = (ListView) findViewById(R.id.listview);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.attach_panel);

        // The adapter is attached while list is still empty; rows arrive later, and only for
        // orders in status 2.
        relateAdapter = new CarRelatedAdapter(list, R.layout.order_relate_car_item, inflater);
        listview.setAdapter(relateAdapter);

        if (order != null) {

            TextView order_name_txt = (TextView) findViewById(R.id.order_name_txt);
            order_name_txt.setText(order.orderId);

            order_type_txt = (TextView) findViewById(R.id.order_type_txt);

            String status = "";
            // Codes 1 to 5 each get a fixed label. Any other code keeps the raw number after the
            // unknown-status label, so status 7 ends up as that label followed by 7, then wrapped
            // in brackets below.
            switch (order.orderStatus) {
                case 1: {
                    status = "待执行";
                    break;
                }
                case 2: {
                    // The request is asynchronous, so the related cars appear after the screen is
                    // already shown.
                    getRelateCar(order.orderId);
                    status = "执行中";
                    break;
                }
                case 3: {
                 
                    status = "已完成";
                    break;
                }
                case 4: {
                    status = "已取消";
                    break;
                }
                case 5: {
                    status = "已结算";
                    break;
                }
                default:
                    status = "未知状态" + order.orderStatus;
                    break;
            }

            status = "[" + status + "]";

            order_type_txt.setText(status);

            TextView from_txt = (TextView) findViewById(R.id.from_txt);
            from_txt.setText(order.fromAddress);

            TextView to_txt = (TextView) findViewById(R.id.to_txt);
            to_txt.setText(order.toAddress);

            TextView good_type_value_txt = (TextView) findViewById(R.id.good_type_value_txt);
            good_type_value_txt.setText(order.cgName);

            TextView cost_value_txt = (TextView) findViewById(R.id.cost_value_txt);
            // Appending an empty string converts orderQuote to text whatever its declared type.
            cost_value_txt.setText(order.orderQuote + "");

            Button cancel_btn = (Button) findViewById(R.id.cancel_btn);
            Button split_btn = (Button) findViewById(R.id.split_btn);

            split_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent in = new Intent(MyOrderDetailsActivity.this, SpliteOrderActivity.class);
                    in.putExtra("orderid", order.orderId);
                    // Request code 100 is set here, but onActivityResult below checks only the
                    // result code.
                    startActivityForResult(in, 100);
                }
            });
            cancel_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    cancelOrder(order.orderId);
                }
            });

            // Only pending orders can be cancelled or split
            if (order.orderStatus != 1) {
                cancel_btn.setVisibility(View.GONE);
                split_btn.setVisibility(View.GONE);
            }

        }
        else {
            // No order extra means there is nothing to show, so the screen closes right after the
            // layout is inflated.
            finish();
        }

    }

    /**
     * Posts orderid to the car-relation endpoint. On a successful JSON reply its rows are added to
     * what list already holds and the adapter is refreshed; a failure reply shows the server's
     * info text and leaves the list unchanged.
     */
    private void getRelateCar(String orderid) {

        Map<String, String> map = new HashMap<String, String>();
        map.put("orderid", orderid);

        HttpUtils.RequestData data = new HttpUtils.RequestData();
        data.uri = ServerAddress.HOST + "orderInfo/getordercarrel.shtml";
        data.body = HttpUtils.generateBody(map);
        startHttpTask(new HttpTask.TaskResultListener() {

            @Override
            public void result(HttpUtils.ResposneBundle response) {

                String str = response.getContent();
                // A reply containing the word exception anywhere counts as a server error, and the
                // text after its first occurrence is shown. For a body of abc exception: timeout
                // the dialog shows ": timeout".
                int pos = str.indexOf("exception");
                if (pos >= 0) {
                    str = str.substring(pos + "exception".length(), str.length());
                    showAlertDialog("错误", str);
                }
                else {
                    Gson gson = new Gson();
                    Type type = new TypeToken<JsonResult<CarRelateOrder>>() {
                    }.getType();
                    JsonResult<CarRelateOrder> jsonResult = gson.fromJson(response.getContent(), type);

                    if (jsonResult.isSuccess()) {
                        list.addAll(jsonResult.getRows());
                        relateAdapter.notifyDataSetChanged();
                    }
                    else {
                        showAlertDialog("提示", jsonResult.getInfo());
                    }
                }

            }
        }, data);
    }

    /**
     * Posts the cancel request with an empty reason. A success reply opens a dialog whose button
     * finishes the activity. A failure reply or an exception text shows an alert and leaves the
     * screen open.
     */
    private void cancelOrder(String orderid) {

        Map<String, String> map = new HashMap<String, String>();
        map.put("orderid", orderid);
        map.put("reason", "");

        HttpUtils.RequestData data = new HttpUtils.RequestData();
        data.uri = ServerAddress.HOST + "orderInfo/orderCancel.shtml";
        data.body = HttpUtils.generateBody(map);
        startHttpTask(new HttpTask.TaskResultListener() {

            @Override
            public void result(HttpUtils.ResposneBundle response) {

                String str = response.getContent();
                int pos = str.indexOf("exception");
                if (pos >= 0) {
                    str = str.substring(pos + "exception".length(), str.length());
                    showAlertDialog("错误", str);
                }
                else {
                    Gson gson = new Gson();
                    // The reply is read as JsonResult<Goods>, but only isSuccess and getInfo are
                    // used, so the row type plays no part here.
                    Type type = new TypeToken<JsonResult<Goods>>() {
                    }.getType();
                    JsonResult<Goods> jsonResult = gson.fromJson(response.getContent(), type);

                    if (jsonResult.isSuccess()) {
                        DialogInterface.OnClickListener event = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        };
                        showAlertDialog("提示", jsonResult.getInfo(), event, "关  闭");
                    }
                    else {
                        showAlertDialog("提示", jsonResult.getInfo());
                    }
                }

            }
        }, data);
    }

    /**
     * Any child returning RESULT_OK closes this screen, whatever the request code. The split
     * screen, started with code 100, is the only screen launched for a result here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            finish();
        }
    };
}
