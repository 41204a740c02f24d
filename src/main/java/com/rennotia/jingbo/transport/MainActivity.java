/*
 * Serves as the home screen after login or skip. On creation it enables push messaging, registers
 * the device token with the server and configures a Baidu location client. Each time it resumes,
 * it rebuilds the menu from the permission keys in ServerAddress.permission, so the entries follow
 * the latest login state. The location client runs only between onResume and onPause. Each fix is
 * stored in ServerAddress.baiduLocation, the first one is submitted to the server, and menu items
 * flagged hasCallback submit the latest fix again before their screen opens. Back asks for
 * confirmation before finishing.
 */
package com.rennotia.jingbo.transport;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.rennotia.jingbo.transport.adapter.MainMenuAdapter;
import com.rennotia.jingbo.transport.model.JsonResult;
import com.rennotia.jingbo.transport.model.MainMenuItem;
import com.rennotia.jingbo.transport.model.PermissionList;
import com.rennotia.jingbo.transport.network.HttpTask;
import com.rennotia.jingbo.transport.network.HttpUtils;
import com.rennotia.jingbo.transport.network.ServerAddress;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    private ListView menuView = null;
    /**
     * True until the first non-null location fix arrives, so only one automatic location
     * submission happens per instance of this activity.
     */
    boolean firstLogin = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 消息统计，推送
        PushAgent mPushAgent = PushAgent.getInstance(getApplicationContext());
        mPushAgent.enable();

        // 注册
        String device_token = UmengRegistrar.getRegistrationId(getApplicationContext());
        Log.e("device_token:", device_token);
        // Only a non-empty token is sent to the server; an empty one skips registration for this
        // launch.
        if (!device_token.isEmpty()) {
            saveDeviceToken(device_token);
        }

        // 注册百度定位监听
        mLocClient = new LocationClient(this);
        // onDestroy unregisters this listener and clears both references.
        myListener = new MyLocationListenner();
        mLocClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        // "bd09ll" asks the Baidu SDK for longitude/latitude in its own coordinate system, so
        // every stored and submitted fix uses that system.
        option.setCoorType("bd09ll"); // 设置坐标类型
        // A scan span of 1000 ms asks for a fix about once a second while the client is started.
        option.setScanSpan(1000);
        // The options are only set here; the client is started in onResume.
        mLocClient.setLocOption(option);
    }

    @Override
    protected void onConentViewLoad(ViewGroup container) {
        initLayoutMode(VIEW_MODE.NO_BOTH);

        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.main_page,
                container);

        // onResume attaches the menu adapter and click listener to this view.
        menuView = (ListView) findViewById(R.id.list_view);

    }

    @Override
    protected void onResume() {
        // Started on every resume and stopped in onPause, so fixes arrive only while this screen
        // is in the foreground.
        if (mLocClient != null) {
            mLocClient.start();
        }
        // Rebuilt on every resume, so the menu reflects whatever ServerAddress.permission holds at
        // that moment, and the order of the checks below fixes the order of the rows. After
        // skipping login, permission holds only "cargoinfo" and "carsourceinfo", so just the first
        // two entries appear.
        final PermissionList list = new PermissionList();

        if (ServerAddress.permission.contains("cargoinfo")) {
            // Each entry pairs an icon and title with the full class name to open and the
            // permission key that enabled it.
            list.add(new MainMenuItem(R.drawable.icon_goodslist, "货源信息",
                    "com.rennotia.jingbo.transport.GoodsTabHostActivity", "cargoinfo"));
        }

        if (ServerAddress.permission.contains("carsourceinfo")) {
            list.add(new MainMenuItem(R.drawable.icon_trucklist, "车源信息",
                    "com.rennotia.jingbo.transport.CarSourceListActivity", "carsourceinfo"));
        }

        if (ServerAddress.permission.contains("pubcargo")) {
            list.add(new MainMenuItem(R.drawable.icon_goodspublish, "发布货源",
                    "com.rennotia.jingbo.transport.PublishGoodsActivity", "pubcargo"));
        }

        if (ServerAddress.permission.contains("pubcarsource")) {
            list.add(new MainMenuItem(R.drawable.icon_truckpublish, "发布车源",
                    "com.rennotia.jingbo.transport.PublishCarSourceActivity", "pubcarsource"));
        }

        if (ServerAddress.permission.contains("audituser")) {
            list.add(new MainMenuItem(R.drawable.icon_userverify, "用户审核",
                    "com.rennotia.jingbo.transport.UserVerificationListActivity", "audituser"));
        }

        if (ServerAddress.permission.contains("auditcar")) {
            list.add(new MainMenuItem(R.drawable.icon_truckverify, "车辆审核",
                    "com.rennotia.jingbo.transport.CarVerificationListActivity", "auditcar"));
        }

        if (ServerAddress.permission.contains("usercenter")) {
            list.add(new MainMenuItem(R.drawable.icon_usercenter, "用户中心",
                    "com.rennotia.jingbo.transport.UserCenterActivity", "usercenter"));
        }

        MainMenuAdapter adapter = new MainMenuAdapter(list, R.layout.main_menu_item, inflater);
        menuView.setAdapter(adapter);
        menuView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Indexing list by position relies on the adapter showing the same list in the
                // same order with no header rows.
                final MainMenuItem item = list.get(position);
                // Wrapped in a Runnable so it can either run at once or be handed to
                // submitLocation.
                Runnable open = new Runnable() {

                    @Override
                    public void run() {
                        // The target is resolved by class name at click time. If no such activity
                        // is declared, startActivity throws ActivityNotFoundException and an
                        // "under development" dialog is shown instead.
                        ComponentName cn = new ComponentName(MainActivity.this, item
                                .getTargetActivity());
                        Intent in = new Intent();
                        in.setComponent(cn);
                        try {
                            MainActivity.this.startActivity(in);
                            MainActivity.this.overridePendingTransition(android.R.anim.slide_in_left,
                                    android.R.anim.slide_out_right);
                        } catch (ActivityNotFoundException e) {
                            showAlertDialog("提示", "功能模块紧张开发中，敬请期待");
                        }
                    }
                };
                // 点击后再提交一次位置
                if (item.hasCallback) {
                    // The location is resubmitted only for items with hasCallback, and only once a
                    // fix has arrived; otherwise the screen opens straight away.
                    if (ServerAddress.baiduLocation != null) {
                        submitLocation(ServerAddress.baiduLocation.getLongitude(),
                                ServerAddress.baiduLocation.getLatitude(), open);
                    } else {
                        open.run();
                    }
                } else {
                    open.run();
                }

            }
        });
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mLocClient != null) {
            mLocClient.stop();
        }
    }

    @Override
    protected void onDestroy() {
        // Both references are cleared after unregistering, so the null check makes a repeated call
        // do nothing.
        if (mLocClient != null) {
            mLocClient.unRegisterLocationListener(myListener);
            myListener = null;
            mLocClient = null;
        }
        super.onDestroy();
    }

    /**
     * 拦截返回键，确认后退出
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back shows a confirmation dialog whose confirm button finishes the activity. The method
        // returns false for every key and never calls super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            };
            showAlertDialogWithCancel("提示", "您确定要退出吗？",
                    confirmListener, "确 定");
        }
        return false;
    }

    @Override
    protected void onBaiduReceiveLocation(BDLocation location) {
        super.onBaiduReceiveLocation(location);
        // Null fixes are ignored, so baiduLocation keeps the last good fix.
        if (location != null) {
            // The fix is kept in a static field so the menu click handler can resubmit the latest
            // position.
            ServerAddress.baiduLocation = location;
            // Only the first fix is submitted, with no follow-up action; later fixes just replace
            // baiduLocation.
            if (firstLogin) {
                firstLogin = false;
                submitLocation(location.getLongitude(), location.getLatitude(), null);
            }
        }
    }

    private void saveDeviceToken(String token) {

        // Sent as a JSON string in jsonStr, an object with the keys device and system, not as a
        // form body.
        Map<String, Object> submitData = new HashMap<String, Object>();
        submitData.put("device", token);
        submitData.put("system", "android");
        JSONObject job = new JSONObject(submitData);

        HttpUtils.RequestData data = new HttpUtils.RequestData();
        data.uri = ServerAddress.HOST + ServerAddress.SAVE_DEVICE_TOKEN;
        data.jsonStr = job.toString();
        Log.e("jsonStr", job.toString());

        startHttpTask(new HttpTask.TaskResultListener() {

            @Override
            public void result(HttpUtils.ResposneBundle b) {
                // 数据处理
                try {
                    String str = b.getContent();

                    // Same "exception" check as the login screen: the text after its first
                    // occurrence is shown, here in a toast.
                    int idx = str.indexOf("exception");
                    if (idx >= 0) {
                        str = str.substring("exception".length() + idx, str.length());
                        Toast.makeText(MainActivity.this, str, Toast.LENGTH_SHORT).show();
                    } else {
                        Gson gson = new Gson();
                        Log.e("result", str);
                        Type type = new TypeToken<JsonResult>() {
                        }.getType();
                        // Parsed with the raw JsonResult type, since only the success flag and
                        // info text are used.
                        JsonResult jsonResult = gson.fromJson(b.getContent(), type);
                        Log.e("jsonResult", jsonResult.toString());
                        // Both outcomes show the server's info text in a toast; success changes
                        // nothing else here.
                        if (jsonResult.isSuccess()) {
                            Toast.makeText(MainActivity.this, jsonResult.getInfo(),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(MainActivity.this, jsonResult.getInfo(),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JsonParseException e) {
                    // Only JsonParseException is caught; it shows a short toast.
                    Toast.makeText(MainActivity.this, "数据解析出错", Toast.LENGTH_SHORT).show();

                }

            }
        }, data);
    }
}
