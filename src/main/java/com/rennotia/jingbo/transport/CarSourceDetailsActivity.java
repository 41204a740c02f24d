/*
 * Shows every field of one car-source record as a read-only list of label and value rows.
 * onConentViewLoad reads the CarSourceInfo serialized under the "car" extra and builds one
 * SubmitModel per field, in display order. It binds the rows to the list view through
 * SimpleReadOnlyAdapter. Without that extra the list view gets no adapter and stays empty.
 */
package com.rennotia.jingbo.transport;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;

import com.rennotia.jingbo.transport.adapter.SimpleReadOnlyAdapter;
import com.rennotia.jingbo.transport.model.CarSourceInfo;
import com.rennotia.jingbo.transport.model.SubmitModel;

import java.util.ArrayList;
import java.util.List;

public class CarSourceDetailsActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onConentViewLoad(ViewGroup container) {
		initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		initLayoutMode(VIEW_MODE.NO_FOOTER);
		setTitle("车源详细");
		inflater.inflate(R.layout.activity_truck_source_detail, container);
		ListView listView = (ListView) findViewById(R.id.list_view);

		// CarSourceListActivity puts the tapped record under "car".
		CarSourceInfo carSource = (CarSourceInfo) getIntent()
				.getSerializableExtra("car");
		if (carSource != null) {
			List<SubmitModel> list = new ArrayList<SubmitModel>();
			list.add(new SubmitModel("车牌号：", "key", carSource.carPlate, ""));
			list.add(new SubmitModel("行驶类型：", "key", carSource.getDriveType(),
					""));
			list.add(new SubmitModel("车源类型：", "key",
					carSource.getSourceType(), ""));
			list.add(new SubmitModel("发车时间：", "key", carSource.carTime, ""));
			list.add(new SubmitModel("发布时间: ", "key", carSource.carPubDate, ""));
			// A carOutDate of 0 shows as not expired (否); any other value shows as expired (是).
			list.add(new SubmitModel("是否过期：", "key",
					carSource.carOutDate == 0 ? "否" : "是", ""));
			list.add(new SubmitModel("起始地：", "key", carSource.getFrom(), ""));
			list.add(new SubmitModel("目的地：", "key", carSource.getTo(), ""));
			list.add(new SubmitModel("车辆类型：", "key", carSource.carType, ""));
			// Dimensions get a metre suffix and the load gets a ton suffix, so a length of 6
			// appears as "6米".
			list.add(new SubmitModel("车辆长度：", "key", carSource.carLength + "米",
					""));
			list.add(new SubmitModel("车辆宽度：", "key", carSource.carWidth + "米", ""));
			list.add(new SubmitModel("车辆高度：", "key", carSource.carHeight + "米",
					""));
			list.add(new SubmitModel("车辆载重：", "key",
					carSource.carWeight + "吨", ""));
			list.add(new SubmitModel("联系人：", "key", carSource.linkMan, ""));
			list.add(new SubmitModel("联系电话：", "key", carSource.phone, ""));
			list.add(new SubmitModel("备注说明：", "key", carSource.carComment, ""));
			
			// The rows appear in the order they were added above, one simple_readonly_item per
			// row.
			@SuppressWarnings("rawtypes")
			SimpleReadOnlyAdapter readAdpater = new SimpleReadOnlyAdapter(list,
					R.layout.simple_readonly_item, inflater);
			listView.setAdapter(readAdpater);
		}
	}
}
