/*
 * Shows system settings as a read-only list with one 联系客服 row, built as a SubmitModel and rendered
 * by SimpleReadOnlyAdapter.
 */
package com.rennotia.jingbo.transport;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;

import com.rennotia.jingbo.transport.adapter.SimpleReadOnlyAdapter;
import com.rennotia.jingbo.transport.model.SubmitModel;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onConentViewLoad(ViewGroup container) {
		initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		setTitle("系统设置");

		// Reuses the goods_details_page layout, so it must keep a ListView with id listview for
		// the lookup below.
		inflater.inflate(R.layout.goods_details_page, container);

		ListView listView = (ListView) findViewById(R.id.listview);

		List<SubmitModel> list = new ArrayList<SubmitModel>();
		list.add(new SubmitModel("联系客服：", "key", "400-000-0000", ""));

		SimpleReadOnlyAdapter readAdpater = new SimpleReadOnlyAdapter(list,
				R.layout.simple_readonly_item, inflater);
		listView.setAdapter(readAdpater);

	}

}
