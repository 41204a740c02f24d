/*
 * Lists members awaiting review, ten per page, with an optional search on one chosen field, and
 * opens UserVerificationDetailActivity with the tapped UserInfo. loadMore builds the page number
 * and filter from the current list size and the spinner's condition, posts them to
 * member/memuncheck.shtml, and updateListview appends the returned rows and shows or hides the
 * "load more" footer. The condition field is shared by the spinner listener, the search button and
 * the request builder, and it is also passed to the adapter.
 */
package com.rennotia.jingbo.transport;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import com.rennotia.jingbo.transport.adapter.UserVerificationAdapter;
import com.rennotia.jingbo.transport.model.JsonResult;
import com.rennotia.jingbo.transport.model.UserInfo;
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

public class UserVerificationListActivity extends BaseActivity{
    
   private ListView listView;
   private List<UserInfo> userList = new ArrayList<UserInfo>();
   private UserVerificationAdapter adapter;
   
   private Button loadMoreButton;
   
   private ImageButton search_btn;
   private EditText search_text;
   /**
    * Name of the server parameter the search text is sent under; an empty value means no filter is
    * sent.
    */
   private String condition = "";
   
	@Override
	protected void onConentViewLoad(ViewGroup contentView) {
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		initLayoutMode(VIEW_MODE.NO_FOOTER);
		inflater.inflate(R.layout.activity_user_verification, contentView);
		this.setTitle("待审核用户");
		
		back_btn.setText("返回");
		
		Spinner search_condition = (Spinner)findViewById(R.id.search_condition);
		
		search_condition.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				Spinner spinner = (Spinner)parent;
				String condition_string = spinner.getItemAtPosition(position).toString();

				// Maps the spinner labels to parameter names: "用户名" to uname, "电话" to phone, "姓名"
				// to realname, and any other label to no filter. The search box is cleared so old
				// text is not sent under a new field.
				if(TextUtils.equals(condition_string, "用户名"))
				{
					condition = "uname";
				}else if (TextUtils.equals(condition_string, "电话"))
				{
					condition = "phone";
				}else if (TextUtils.equals(condition_string, "姓名"))
				{
	                 condition = "realname";
				}else{
					condition = "";
				}
				adapter.setCondition(condition);
				search_text.setText("");
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
                 condition = "uname";
			}
		});
		
		search_text = (EditText)findViewById(R.id.search_text);
		search_btn = (ImageButton)findViewById(R.id.search_button);
		search_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With a field chosen, an empty search box is rejected. With no field chosen, the
				// search runs unfiltered.
				if(!TextUtils.isEmpty(condition) && TextUtils.isEmpty(search_text.getText().toString().trim()))
				{
					showAlertDialog("提示", "请输入查询条件");
				}else{
				    loadMore(true);
				}
			}
		});
		
        loadMoreButton = new Button(this);
        loadMoreButton.setText("加载更多");
        loadMoreButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadMore(false);
			}
		});
        
		adapter = new UserVerificationAdapter(userList,R.layout.user_verification_item,inflater,condition);
		listView = (ListView)findViewById(R.id.listView);
		// The footer is added before setAdapter, which older Android versions require for
		// addFooterView.
		listView.addFooterView(loadMoreButton);
		listView.setVerticalScrollBarEnabled(false);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent in = new Intent(UserVerificationListActivity.this, UserVerificationDetailActivity.class);
				in.putExtra("user", userList.get(position));
				startActivity(in);
			}
		});
		
		// The first load runs with an empty list, so it requests page 1.
		loadMore(false);
	}
	
	private void loadMore(final boolean search)
	{
		Map<String, String> map = new HashMap<String , String>();

		// A search restarts from page 1 by emptying the list first; the footer asks for the next
		// page of the same search.
		if(search)
		{
			userList.clear();  
			adapter.notifyDataSetChanged();
		}
		
		// Page number derived from rows already held: 0 rows gives page 1, 10 gives page 2, and 15
		// gives remainder 5, so sub is 1 and the page is 15/10 + 1 + 1 = 3.
		int yushu = userList.size()%10;
		int sub = 0;
		if(yushu>0)
		{
		   sub = 1;
		}
		int page = (userList.size()/10+1)+sub;
		map.put("page", ""+page);
		map.put("limit", "10");
		
		if(!TextUtils.isEmpty(condition))
		{
			// The search text goes under the chosen parameter, for example phone=13800000000.
			map.put(condition, search_text.getText().toString().trim());
		}
		
		HttpUtils.RequestData data = new HttpUtils.RequestData();
		data.uri = ServerAddress.HOST + "member/memuncheck.shtml";
		data.body = HttpUtils.generateBody(map);
		
		startHttpTask(new HttpTask.TaskResultListener() {
			
			@Override
			public void result(HttpUtils.ResposneBundle b) {
				
				String str = b.getContent();
            	// Same error convention as the detail screen: text after the word "exception" is
            	// shown as the error message.
            	int index = str.indexOf("exception");
            	if ( index >= 0 )
            	{
            		str = str.substring(index + "exception".length(), str.length());
            		showAlertDialog("错误", str);
            	}
            	else
            	{
				    updateListview(b.getContent(), search);
            	}
			}
		}, data);
	}	

    private void updateListview( String json, boolean search )
    {
    	try
    	{
    		Gson gson = new Gson();
    		Type userType = new TypeToken<JsonResult<UserInfo>>(){}.getType();
    		JsonResult<UserInfo> result = gson.fromJson(json, userType);
    		
    		if (result.isSuccess())
    		{
    			if(search)
    			{
    			  // For a search the list is cleared again when the reply arrives, so only that
    			  // reply's rows remain.
    			  userList.clear();  
    			}
    			userList.addAll(result.getRows());
    			// A page with fewer than 10 rows is taken as the last page and hides the footer; a
    			// full page shows it again.
    			if(result.getRows().size()<10){
    				loadMoreButton.setVisibility(View.GONE);
    			}else{
        			loadMoreButton.setVisibility(View.VISIBLE);
    			}
        		adapter.notifyDataSetChanged();
    		}
    		else
    		{
    			showAlertDialog("提示", result.getInfo());
    		}
    	}
    	catch(JsonParseException | NullPointerException e)
    	{
    		e.printStackTrace();
    		showAlertDialog("错误", "数据解析出错");
    	}
    }
}
