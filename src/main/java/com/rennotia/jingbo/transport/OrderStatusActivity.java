/*
 * Displays the order status entries handed over by OrderDetailsActivity in a ListView, under a
 * titled header whose back button finishes the activity.
 */
package com.rennotia.jingbo.transport;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.rennotia.jingbo.transport.adapter.OrderStatusAdapter;
import com.rennotia.jingbo.transport.model.OrderStatusComment;

import java.util.List;

public class OrderStatusActivity extends BaseActivity {

	private List<OrderStatusComment> list = null;

	@Override
	protected void onConentViewLoad(ViewGroup container) {
		initLayoutMode(VIEW_MODE.NO_FOOTER);
		initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		back_btn.setText("返回");
		setTitle("订单状态");

		back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		inflater.inflate(R.layout.activity_order_status, container);
		// The "list" extra must be present, since its size is logged right away, and the unchecked
		// cast assumes it holds OrderStatusComment items.
		list=(List<OrderStatusComment>) this.getIntent().getSerializableExtra("list");
		Log.e("Status","number of status:"+list.size());
		ListView listView = (ListView) findViewById(R.id.list_view);
		OrderStatusAdapter adapter=new OrderStatusAdapter(list, R.layout.order_status_item, inflater);
		listView.setAdapter(adapter);

	}
}
