/*
 * Shows the user's notification list with a "load more" footer button, fetching ten messages per
 * page from the server. Messages build up in messageList, which the adapter displays. initListview
 * appends each parsed page and hides the footer once a page comes back short. The first page comes
 * from a JSON string in the launching intent's "list" extra when present, otherwise from the
 * server. Tapping a message whose status is 1 asks the server to update that message's status, and
 * the reply is ignored.
 */
package com.rennotia.jingbo.transport;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.rennotia.jingbo.transport.adapter.MessageListAdapter;
import com.rennotia.jingbo.transport.model.JsonResult;
import com.rennotia.jingbo.transport.model.MyMessage;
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

public class MessageListActivity extends BaseActivity {

    ListView listView;
    Button loadMore;

    /**
     * Backing list shared with the adapter. Pages are only ever appended, and its size sets the
     * next page number.
     */
    List<MyMessage> messageList = new ArrayList<MyMessage>();

    MessageListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onConentViewLoad(ViewGroup container) {
        initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
        initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);

        setTitle("我的通知");

        listView = new ListView(this);
        loadMore = new Button(this);
        loadMore.setText("加载更多");
        // The footer is added before setAdapter, which older Android versions require.
        listView.addFooterView(loadMore);

        listView.setVerticalScrollBarEnabled(false);

        container.addView(listView);

        adapter = new MessageListAdapter(messageList, R.layout.my_message_item, inflater);
        listView.setAdapter(adapter);

        loadMore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadMore();
            }
        });

        Intent in = getIntent();
        // The extra must hold the same JSON shape the server returns, because it goes through the
        // same parser.
        if (in != null && in.hasExtra("list")) {
            initListview(in.getStringExtra("list"));
        } else {
            loadMore();
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (adapter != null) {
                    MyMessage message = (MyMessage) adapter.getItem(position);
                    // Only status 1 triggers the update. This code leaves the local message's
                    // status unchanged, so another tap sends the request again.
                    if (message.messageStatus == 1) {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("msgid", message.messageID + "");
                        HttpUtils.RequestData data = new HttpUtils.RequestData();
                        data.uri = ServerAddress.HOST + "user/updatemsgstatus.shtml";
                        data.body = HttpUtils.generateBody(map);
                        startHttpTask(new HttpTask.TaskResultListener() {

                            @Override
                            public void result(HttpUtils.ResposneBundle b) {
                            }
                        }, data);
                    }
                }

            }
        });
    }

    private void loadMore() {
        Map<String, String> map = new HashMap<String, String>();

        // The page number comes from the count already held, at ten per page: 0 messages gives
        // page 1, 20 gives page 3.
        int page = messageList.size() / 10 + 1;
        map.put("page", page + "");
        map.put("limit", "10");

        HttpUtils.RequestData data = new HttpUtils.RequestData();
        data.uri = ServerAddress.HOST + "user/usermessage.shtml";
        data.body = HttpUtils.generateBody(map);
        startHttpTask(new HttpTask.TaskResultListener() {

            @Override
            public void result(HttpUtils.ResposneBundle b) {
                // 数据处理
                String str = b.getContent();

                // A reply containing "exception" is shown as an error, using the text after its
                // first occurrence, and nothing is appended.
                int idx = str.indexOf("exception");
                if (idx >= 0) {
                    str = str.substring("exception".length() + idx, str.length());
                    showAlertDialog("错误", str);
                } else {
                    initListview(b.getContent());
                }

            }
        }, data);
    }

    private void initListview(String json) {
        try {
            Gson gson = new Gson();
            Type type = new TypeToken<JsonResult<MyMessage>>() {
            }.getType();
            JsonResult<MyMessage> jsonResult = gson.fromJson(json, type);
            if (jsonResult.isSuccess()) {
                messageList.addAll(jsonResult.getRows());
                // A page with fewer than 10 rows is taken as the last one and hides the footer. A
                // full page keeps the footer even if the next page turns out to be empty.
                if (jsonResult.getRows().size() < 10) {
                    loadMore.setVisibility(View.GONE);
                }
                adapter.notifyDataSetChanged();
            } else {
                // On a failed reply, the footer is hidden only when fewer than ten messages are
                // held, and the server's info is shown either way.
                if (messageList == null || messageList.size() < 10) {
                    loadMore.setVisibility(View.GONE);
                }

                showAlertDialog("提示", jsonResult.getInfo());
            }

        } catch (JsonParseException e) {
            // Only parse errors are caught here.
            e.printStackTrace();
            showAlertDialog("提示", "数据解析错误");
        }

    }

}
