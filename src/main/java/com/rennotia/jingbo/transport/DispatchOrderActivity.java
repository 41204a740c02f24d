/*
 * Shows one order and lets the user pick trucks to dispatch for it. onConentViewLoad reads the
 * order from the launching intent and compares its userId with the current user. The order owner
 * at status 1 gets the platform's available trucks; every other case gets the trucks already
 * related to the order. Either list is fetched over HTTP into a list that its adapter shows, and
 * the select-all checkbox and dispatch button act on that same list. A successful dispatch
 * broadcasts CONFIRM_DISPATCH_CAR and finishes, while a confirm_receipt broadcast, listened for
 * between onCreate and onDestroy, swaps in a new order and calls refresh.
 */
package com.rennotia.jingbo.transport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennotia.jingbo.transport.adapter.OrderAvailableCarAdapter;
import com.rennotia.jingbo.transport.adapter.OrderRelatedCarAdapter;
import com.rennotia.jingbo.transport.model.JsonResult;
import com.rennotia.jingbo.transport.model.JsonResult2;
import com.rennotia.jingbo.transport.model.OrderCarRel;
import com.rennotia.jingbo.transport.model.OrderInfo;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class DispatchOrderActivity extends BaseActivity {

    /**
     * Action of the broadcast sent after a successful dispatch; its "order" extra carries this
     * order with orderStatus set to 2.
     */
    public static final String CONFIRM_DISPATCH_CAR = "com.rennotia.jingbo.transport.confirm_dispatch";
    private TextView order_id;
    private TextView order_status;

    /**
     * Set from the intent's "order" extra in onConentViewLoad and replaced by broadcastReceiver;
     * the code reads userId, orderId and orderStatus from it without a null check.
     */
    private OrderInfo order = null;
    private ListView listView = null;

    /**
     * Cleared and refilled in place by getOrderRelatedCar, never reassigned, because it is the
     * list relatedCarAdapter was built with.
     */
    private List<OrderCarRel> relatedCarlist = new ArrayList<>();

    /**
     * Filled only by getCarInfoList, and only read where availableCarAdapter is non-null.
     */
    private List<TruckInfo> availableCarList = new ArrayList<>();

    private CheckBox check_all = null;
    private Button dispatch_btn = null;

    /**
     * onConentViewLoad creates exactly one of these two adapters and nothing later creates the
     * other. The code tests which one is non-null to decide which list to act on.
     */
    private OrderRelatedCarAdapter relatedCarAdapter = null;
    private OrderAvailableCarAdapter availableCarAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.rennotia.jingbo.transport.confirm_receipt");
        // From Android 13 the flag can be given; RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts from this app. Below it, the app's own signature permission does the same.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, intentFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; the receiver is an inner object holding this
        // activity, so it must be removed before the activity goes away.
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onConentViewLoad(ViewGroup container) {
        initLayoutMode(VIEW_MODE.NO_FOOTER);
        initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
        initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
        setTitle("订单派车");
        // The layout must be inflated into the container before the findViewById calls below,
        // which return null otherwise.
        inflater.inflate(R.layout.activity_dispatch_order, container);

        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DispatchOrderActivity.this.finish();
                // The transition is set right after finish so the closing screen slides out to the
                // right instead of using the default animation.
                DispatchOrderActivity.this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        });
        order = (OrderInfo) getIntent().getSerializableExtra("order");

        order_status = (TextView) findViewById(R.id.order_status);
        // getOrderStatus() supplies the display text, while the integer orderStatus field drives
        // the branching below.
        order_status.setText(order.getOrderStatus());

        order_id = (TextView) findViewById(R.id.order_id);
        order_id.setText(order.orderId);
        listView = (ListView) findViewById(R.id.list_view);
        check_all = (CheckBox)findViewById(R.id.check_all);
        dispatch_btn = (Button)findViewById(R.id.dispatch_btn);

        Log.e("OrderReceiptActivity","货主："+order.userId+" 当前用户："+ServerAddress.user.userID);

        // TextUtils.equals also treats two null ids as equal, so a null userId on both sides
        // counts as the owner.
        if(TextUtils.equals(order.userId,ServerAddress.user.userID)){
            dispatch_btn.setText("订单派车");
            // For example, the owner with orderStatus 1 picks from all available trucks, while the
            // owner with status 2 sees the trucks already tied to the order.
            if(order.orderStatus == 1){
                availableCarAdapter = new OrderAvailableCarAdapter(this,availableCarList,R.layout.order_related_car_item,inflater,order);
                listView.setAdapter(availableCarAdapter);
                getCarInfoList();
            }else{
                relatedCarAdapter = new OrderRelatedCarAdapter(this,relatedCarlist,R.layout.order_related_car_item,inflater,order);
                listView.setAdapter(relatedCarAdapter);
                getOrderRelatedCar(order.orderId);
            }
        } else {
            // Non-owners always work on the related-car list, whatever the status.
            dispatch_btn.setText("确认派车");
            relatedCarAdapter = new OrderRelatedCarAdapter(this,relatedCarlist,R.layout.order_related_car_item,inflater,order);
            listView.setAdapter(relatedCarAdapter);
            getOrderRelatedCar(order.orderId);
        }
        RelativeLayout bottomPanelLayout = (RelativeLayout) findViewById(R.id.bottom_panel);
        // The panel shows only for status 1 or 2; status 0 or 3, for example, hides it.
        if(order.orderStatus==1||order.orderStatus==2){
            bottomPanelLayout.setVisibility(View.VISIBLE);
        }else{
            bottomPanelLayout.setVisibility(View.GONE);
        }
        //全选checkbox
        check_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isChecked is read inside the click handler, so it already reflects the new state
                // after the tap.
                boolean isCheck = check_all.isChecked();
                // These branches must match the adapter chosen in onConentViewLoad, so they test
                // that adapter and not the status, which a receipt broadcast may since have
                // changed. relatedCarAdapter is null for the owner in status 1, and
                // availableCarAdapter is null in every other case.
                if(isCheck){
                    if(!TextUtils.equals(order.userId,ServerAddress.user.userID)){
                        for(OrderCarRel car:relatedCarlist){
                            car.setSelected(1);
                        }
                        // notifyDataSetChanged makes the ListView redraw the rows with their new
                        // selected flags.
                        relatedCarAdapter.notifyDataSetChanged();
                    }else{
                        if(availableCarAdapter != null){
                            for(TruckInfo car:availableCarList){
                                car.setSelected(1);
                            }
                            availableCarAdapter.notifyDataSetChanged();
                        }else{
                            for(OrderCarRel car:relatedCarlist){
                                car.setSelected(1);
                            }
                            relatedCarAdapter.notifyDataSetChanged();
                        }
                    }
                }else{
                    if(!TextUtils.equals(order.userId,ServerAddress.user.userID)){
                        for(OrderCarRel car:relatedCarlist){
                            car.setSelected(0);
                        }
                        relatedCarAdapter.notifyDataSetChanged();
                    }else{
                        if(availableCarAdapter != null){
                            for(TruckInfo car:availableCarList){
                                car.setSelected(0);
                            }
                            availableCarAdapter.notifyDataSetChanged();
                        }else{
                            for(OrderCarRel car:relatedCarlist){
                                car.setSelected(0);
                            }
                            relatedCarAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });

        dispatch_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds one object per selected car, e.g. two selected cars give
                // [{"orderId":..,"carPlate":..},{"orderId":..,"carPlate":..}]. selectedCount
                // counts them, so nothing is sent when none is selected.
                JSONArray jarray = new JSONArray();
                // Counts selected cars so an empty selection can be rejected before any request is
                // built.
                int selectedCount=0;
                if(!TextUtils.equals(order.userId,ServerAddress.user.userID)){
                    for(OrderCarRel car:relatedCarlist){
                        if(car.getSelected()==1) {
                            Map<String, String> submitData = new HashMap<>();
                            submitData.put("orderId", order.orderId);
                            submitData.put("carPlate", car.getCarPlate());
                            JSONObject job = new JSONObject(submitData);
                            jarray.put(job);
                            selectedCount++;
                        }
                    }
                }else{
                    if(availableCarAdapter != null){
                        for(TruckInfo car : availableCarList){
                            if(car.getSelected()==1){
                                Map<String, String> submitData = new HashMap<>();
                                submitData.put("orderId", order.orderId);
                                // TruckInfo exposes carPlate as a field, while OrderCarRel is read
                                // through getCarPlate().
                                submitData.put("carPlate", car.carPlate);
                                JSONObject job = new JSONObject(submitData);
                                jarray.put(job);
                                selectedCount++;
                            }
                        }
                    }else{
                        for(OrderCarRel car : relatedCarlist){
                            if(car.getSelected()==1){
                                Map<String, String> submitData = new HashMap<>();
                                submitData.put("orderId", order.orderId);
                                submitData.put("carPlate", car.getCarPlate());
                                JSONObject job = new JSONObject(submitData);
                                jarray.put(job);
                                selectedCount++;
                            }
                        }
                    }
                }
                // With three cars shown and none ticked, selectedCount stays 0, so the user gets
                // an error dialog and no request is sent.
                if(selectedCount == 0){
                    showAlertDialog("错误","请选择相关车辆信息后才可以进行订单拆分");
                    return;
                }
                HttpUtils.RequestData data = new HttpUtils.RequestData();
                data.uri = ServerAddress.HOST+"orderInfo/orderrelcar.shtml";
                // The payload goes in jsonStr as a JSON array string, unlike the two fetch
                // methods, which fill body from a form map.
                data.jsonStr = jarray.toString();

                startHttpTask(new HttpTask.TaskResultListener() {
                    @Override
                    public void result(HttpUtils.ResposneBundle b) {
                        try {
                            String str = b.getContent();
                            // Any response containing "exception" is treated as an error, and the
                            // text after its first occurrence is shown. For example, "x exception:
                            // timeout" displays ": timeout".
                            int idx = str.indexOf("exception");
                            if (idx >= 0) {
                                str = str.substring(idx + "exception".length(),str.length());
                                showAlertDialog("错误", str);
                            } else {

                                Gson gson = new Gson();
                                Log.e("派车结果", b.getContent());
                                // The anonymous TypeToken subclass keeps the generic arguments,
                                // which Gson needs to build JsonResult2<OrderInfo, OrderInfo>.
                                Type type = new TypeToken<JsonResult2<OrderInfo, OrderInfo>>() {}.getType();
                                JsonResult2<OrderInfo, OrderInfo> jsonResult = gson.fromJson(b.getContent(), type);
                                if (jsonResult.isSuccess()) {
                                    // The broadcast and finish run only when the user presses the
                                    // dialog button, not as soon as the response arrives.
                                    DialogInterface.OnClickListener event = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int position) {
                                            Intent notification = new Intent();
                                            notification.setAction(DispatchOrderActivity.CONFIRM_DISPATCH_CAR);
                                            // Status 2 is written to this activity's own order
                                            // before it is attached, so receivers of the broadcast
                                            // see the order as dispatched.
                                            order.orderStatus = 2;
                                            notification.putExtra("order", order);
                                            sendBroadcast(notification);
                                            finish();
                                        }
                                    };
                                    showAlertDialog("提示", jsonResult.getInfo(), event, "我知道了");
                                } else {
                                    showAlertDialog("提示", jsonResult.getInfo());
                                }
                            }
                        } catch (JsonParseException | NullPointerException e) {
                            showAlertDialog("错误", "数据解析出错");
                        }
                    }
                }, data);

            }
        });
    }

    /**
     * 获取平台的可用车辆信息列表
     */
    private void getCarInfoList() {
        // Only the first page of up to 200 trucks is requested; nothing here asks for later pages.
        Map<String, String> map = new HashMap<>();
        map.put("page", "1");
        map.put("limit", "200");

        HttpUtils.RequestData data = new HttpUtils.RequestData();
        data.uri = ServerAddress.HOST + "carInfoQuery/findSendCarList.shtml";
        data.body = HttpUtils.generateBody(map);

        startHttpTask(new HttpTask.TaskResultListener() {
            @Override
            public void result(HttpUtils.ResposneBundle b) {
                try {
                    String str = b.getContent();
                    int idx = str.indexOf("exception");
                    if (idx >= 0) {
                        str = str.substring(idx + "exception".length(),str.length());
                        showAlertDialog("错误", str);
                    } else {
                        Gson gson = new Gson();
                        Type type = new TypeToken<JsonResult<TruckInfo>>() {}.getType();
                        JsonResult<TruckInfo> jsonResult = gson.fromJson(b.getContent(), type);
                        if (jsonResult.isSuccess()) {
                            // Clearing first means a repeated call from refresh replaces the rows
                            // instead of adding duplicates.
                            availableCarList.clear();
                            for (TruckInfo info : jsonResult.getRows()) {
                                availableCarList.add(info);
                            }
                            // This method is only called when availableCarAdapter exists, as set
                            // up in onConentViewLoad and checked in refresh.
                            availableCarAdapter.notifyDataSetChanged();
                        } else {
                            showAlertDialog("提示", jsonResult.getInfo());
                        }
                    }
                } catch (JsonParseException | NullPointerException e) {
                    showAlertDialog("错误", "数据解析出错");
                }
            }
        }, data);
    }

    /**
     * 获取该订单的相关车辆
     */
    private void getOrderRelatedCar(String orderid) {
        Map<String, String> map = new HashMap<>();
        // The request key is lowercase "orderid", while the dispatch payload uses "orderId".
        map.put("orderid", orderid);

        HttpUtils.RequestData data = new HttpUtils.RequestData();
        data.uri = ServerAddress.HOST + "orderInfo/getordercarrel.shtml";
        data.body = HttpUtils.generateBody(map);

        startHttpTask(new HttpTask.TaskResultListener() {
            @Override
            public void result(HttpUtils.ResposneBundle b) {
                try {
                    String str = b.getContent();
                    int idx = str.indexOf("exception");
                    if (idx >= 0) {
                        str = str.substring(idx + "exception".length(),str.length());
                        showAlertDialog("错误", str);
                    } else {
                        Gson gson = new Gson();
                        Type type = new TypeToken<JsonResult<OrderCarRel>>() {}.getType();
                        JsonResult<OrderCarRel> jsonResult = gson.fromJson(b.getContent(), type);
                        // toString on a null result would throw here, so this log line also falls
                        // under the catch below.
                        Log.e("订单关联车辆",jsonResult.toString());
                        if (jsonResult.isSuccess()) {
                            relatedCarlist.clear();
                            // addAll keeps the list instance the adapter was given; getRows()
                            // returning null throws and is caught below.
                            relatedCarlist.addAll(jsonResult.getRows());
                            relatedCarAdapter.notifyDataSetChanged();
                        } else {
                            showAlertDialog("提示", jsonResult.getInfo());
                        }
                    }
                } catch (JsonParseException | NullPointerException e) {
                    showAlertDialog("错误", "数据解析出错");
                }
            }
        }, data);
    }
    /**
     * Reloads the list for the current order with the adapter that onConentViewLoad set up: the
     * available trucks only where it made availableCarAdapter, even if the order's status has
     * changed since. It keeps the adapters set up there.
     */
    private void refresh(){
        // The status text is reset from the order the broadcast just supplied.
        order_status.setText(order.getOrderStatus());
        // The ownership test is repeated because the new order object may carry a different
        // userId, while the adapter tests keep the list type chosen at load.
        if(!TextUtils.equals(order.userId,ServerAddress.user.userID)){
            getOrderRelatedCar(order.orderId);
        }else{
            if(availableCarAdapter != null){
                getCarInfoList();
            }else{
                getOrderRelatedCar(order.orderId);
            }
        }
        // Panel visibility follows the new status, so a receipt that moves the order past status 2
        // hides it.
        RelativeLayout bottomPanelLayout = (RelativeLayout) findViewById(R.id.bottom_panel);
        if(order.orderStatus==1||order.orderStatus==2){
            bottomPanelLayout.setVisibility(View.VISIBLE);
        }else{
            bottomPanelLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the main thread for each matching broadcast and replaces the order before
     * refreshing.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent filter only admits this action, so this test matches every intent the
            // receiver is given.
            if (intent.getAction().equals("com.rennotia.jingbo.transport.confirm_receipt")) {
                // The received order fully replaces the current one, so the status, userId and
                // orderId used from here on come from the broadcast.
                order = (OrderInfo) intent.getSerializableExtra("order");
                Log.e("DispatchOrderActivity","刷新DispatchOrderActivity");
                refresh();
            }
        }
    };
}
