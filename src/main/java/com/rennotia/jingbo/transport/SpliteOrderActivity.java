/*
 * Lets the user split an order across cars by building a list of rows, giving each row a chosen
 * car, and saving all of them in one request. When the page loads it fetches the car list, and
 * once that succeeds the list backs a single-choice dialog that opens when a row is clicked. The
 * dialog writes the picked car into the clicked row through the list adapter and refuses a car
 * that is already in use. The header button, relabelled "保存", sends every row marked canSubmit
 * together with the order id from the intent, and on success returns RESULT_OK to the caller.
 */
package com.rennotia.jingbo.transport;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.rennotia.jingbo.transport.adapter.SplitOrderListAdapter;
import com.rennotia.jingbo.transport.adapter.SplitOrderPlateChoiceAdapter;
import com.rennotia.jingbo.transport.model.CarInfo;
import com.rennotia.jingbo.transport.model.Goods;
import com.rennotia.jingbo.transport.model.JsonResult;
import com.rennotia.jingbo.transport.model.SplitOrder;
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

/**
 * 订单拆分
 */
public class SpliteOrderActivity extends BaseActivity {
    /**
     * Adapter that shows list; code that adds rows calls notifyDataSetChanged on it, and the
     * choice dialog checks for duplicate cars and writes cars into rows through it.
     */
    SplitOrderListAdapter submitAdpater;
    /**
     * Rows in display order; it starts with one placeholder row and grows by one for each tap on
     * the footer.
     */
    List<SplitOrder> list = new ArrayList();

    /**
     * Stays null until the car list request succeeds; showChoiceDialog checks it before doing
     * anything else.
     */
    SplitOrderPlateChoiceAdapter plateChoiceAdapter;
    /**
     * Created on the first row click that finds the adapter ready, then reused, so later clicks
     * reopen this same dialog.
     */
    AlertDialog alertDialog;
    /**
     * Row index the dialog writes into; its listener reads this field, so the reused dialog
     * targets the row set by the most recent click.
     */
    int checkedItem = 0;
    /**
     * Order id from the "orderid" extra; saving is refused while it is null or empty.
     */
    String orderId;

    /**
     * Replaced by the rows of a successful car list response.
     */
    List<CarInfo> carPlateList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orderId = getIntent().getStringExtra("orderid");
    }

    @Override
    protected void onConentViewLoad(ViewGroup parent) {
        initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
        initLayoutMode(VIEW_MODE.HEADER_WITH_SEARCH);
        initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
        setTitle("订单派车");
        search_btn.setText("保存");
        getCarInfoList();
        inflater.inflate(R.layout.splite_order_page, parent);
        ListView listView = (ListView) findViewById(R.id.listview);
        TextView addView = new TextView(this);
        addView.setText("+");
        addView.setGravity(Gravity.CENTER);
        addView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        addView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        listView.addFooterView(addView);
        addView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap appends another placeholder row with the same default texts, and
                // notifyDataSetChanged makes the list show it.
                list.add(new SplitOrder("电话号码", "车牌号", "司机"));
                submitAdpater.notifyDataSetChanged();
            }
        });

        // The list is given one row before the adapter is attached, so a fresh page already shows
        // one row to fill.
        list.add(new SplitOrder("电话号码", "车牌号", "司机"));
        submitAdpater = new SplitOrderListAdapter(list, R.layout.splite_order_item, inflater);
        listView.setAdapter(submitAdpater);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // No header views are added, so the position is also the index into list.
                showChoiceDialog("请选择", position);
            }
        });

        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked first so no payload is built without an order id; TextUtils.isEmpty
                // treats null and "" alike.
                if (TextUtils.isEmpty(orderId)) {
                    showAlertDialog("错误", "缺少OrderId,无法进行拆分");
                    return;
                }
                // Builds one JSON object per submittable row, each repeating orderId; for example,
                // three rows of which two have canSubmit give an array of two objects and a count
                // of 2.
                JSONArray jarray = new JSONArray();
                int count = 0;
                for (SplitOrder s : list) {
                    if (s.canSubmit) {
                        JSONObject job;
                        Map<String, String> submitData = new HashMap<>();
                        submitData.put("carPlate", s.plate);
                        submitData.put("carTel", s.phone);
                        submitData.put("driverName", s.driverName);
                        submitData.put("orderId", orderId);
                        job = new JSONObject(submitData);
                        jarray.put(job);
                        count++;
                    }

                }
                // With no submittable rows nothing is sent, and the user is told to choose cars
                // first.
                if (count == 0) {
                    showAlertDialog("错误", "请选择相关车辆信息后才可以进行订单拆分");
                    return;
                }


                HttpUtils.RequestData data = new HttpUtils.RequestData();
                data.uri = ServerAddress.HOST + "orderInfo/orderrelcar.shtml";
                // The array goes out through jsonStr rather than body, and the uri is built on
                // ServerAddress.HOST.
                data.jsonStr = jarray.toString();

                startHttpTask(new HttpTask.TaskResultListener() {
                    @Override
                    public void result(HttpUtils.ResposneBundle b) {
                        try {

                            String str = b.getContent();
                            // A reply that contains the lowercase word "exception" counts as an
                            // error, and the text after its first occurrence is shown; for "server
                            // exception: timeout", idx is 7, the substring starts at 16, and ":
                            // timeout" is displayed.
                            int idx = str.indexOf("exception");
                            if (idx >= 0) {
                                str = str.substring("exception".length() + idx, str.length());
                                showAlertDialog("错误", str);
                                return;
                            }

                            // Only isSuccess and getInfo are read from the parsed result; the
                            // Goods type argument matters only for parsing.
                            Gson gson = new Gson();
                            Type type = new TypeToken<JsonResult<Goods>>() {
                            }.getType();
                            JsonResult<Goods> jsonResult = gson.fromJson(b.getContent(), type);
                            if (jsonResult.isSuccess()) {
                                // The page closes with RESULT_OK only when the user taps the
                                // dialog button, not as soon as the reply arrives.
                                DialogInterface.OnClickListener event = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                };
                                showAlertDialog("提示", "订单拆分成功,请等待确认。", event, "我知道了");
                            } else {
                                showAlertDialog("提示", jsonResult.getInfo());
                            }
                        } catch (JsonParseException | NullPointerException jse) {
                            showAlertDialog("错误", "数据解析出错");
                        }
                    }
                }, data);

            }
        });

    }

    /**
     * 获取车辆信息列表
     */
    private void getCarInfoList() {
        Map<String, String> map = new HashMap<String, String>();

        // A single request asks for page 1 with a limit of 200, with the body built by
        // HttpUtils.generateBody.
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
                                  // Error replies are handled the same way as in the save reply:
                                  // the text after the first "exception" is shown, and no choice
                                  // adapter is built.
                                  int idx = str.indexOf("exception");
                                  if (idx >= 0) {
                                      str = str.substring("exception".length() + idx, str.length());
                                      showAlertDialog("错误", str);
                                      return;
                                  }

                                  Gson gson = new Gson();
                                  Type type = new TypeToken<JsonResult<CarInfo>>() {
                                  }.getType();
                                  JsonResult<CarInfo> jsonResult = gson.fromJson(b.getContent(), type);
                                  if (jsonResult.isSuccess()) {
                                      // The choice adapter is built over the new rows here; on any
                                      // failure path plateChoiceAdapter stays null, so row clicks
                                      // open nothing.
                                      carPlateList = jsonResult.getRows();
                                      plateChoiceAdapter = new SplitOrderPlateChoiceAdapter(carPlateList, R.layout.splite_order_choice_item, inflater);
                                  } else {
                                      showAlertDialog("提示", jsonResult.getInfo());
                                  }
                              } catch (JsonParseException | NullPointerException jse) {
                                  showAlertDialog("错误", "数据解析出错");
                              }
                          }
                      }
                , data);
    }


    /**
     * Opens the plate choice for the given row. It does nothing until the car list has loaded.
     */
    public void showChoiceDialog(String title, int row) {
        if (plateChoiceAdapter != null) {
            checkedItem = row;
            // Built only once, so the title and the initial checked position passed on the first
            // open are the ones that stay.
            if (alertDialog == null) {
                AlertDialog.Builder ab = new AlertDialog.Builder(this);
                ab.setTitle(title)
                        .setSingleChoiceItems(plateChoiceAdapter, checkedItem, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int position) {
                                CarInfo info = plateChoiceAdapter.getItem(position);
                                // If hasCarInfo reports the car as already used, a notice appears
                                // and the dialog stays open for another pick; otherwise the car
                                // goes into row checkedItem and the dialog closes.
                                if (submitAdpater.hasCarInfo(info)) {
                                    showAlertDialog("提示","一个车牌只能使用一次");
                                } else {
                                    submitAdpater.setCarInfo(checkedItem, info);
                                    dialog.dismiss();
                                }
                            }
                        });
                alertDialog = ab.create();
            }
            alertDialog.show();
        }
    }
}
