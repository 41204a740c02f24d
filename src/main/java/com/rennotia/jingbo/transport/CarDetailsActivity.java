/*
 * Shows a read-only detail page for one vehicle listing passed in through the launching Intent.
 * The content callback applies the header modes and title, inflates the page into the given
 * container, then turns each CarInfo field into a label/value row and hands the rows to a
 * SimpleReadOnlyAdapter for the ListView.
 */
package com.rennotia.jingbo.transport;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;

import com.rennotia.jingbo.transport.adapter.SimpleReadOnlyAdapter;
import com.rennotia.jingbo.transport.model.CarInfo;
import com.rennotia.jingbo.transport.model.SubmitModel;

import java.util.ArrayList;
import java.util.List;

public class CarDetailsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	protected void onConentViewLoad(ViewGroup container) {
		
		this.initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		this.initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		this.setTitle("车源详细");
		inflater.inflate(R.layout.goods_details_page, container);
		
		ListView listView = (ListView)findViewById(R.id.listview);
		
		//获取传入的车源
		Intent intent = getIntent();
		// The vehicle must arrive as a Serializable extra under the exact key "car".
		CarInfo carInfo = (CarInfo)intent.getSerializableExtra("car");
		// Without a vehicle no adapter is set, so the list stays empty.
		if(carInfo != null)
		{
			List<SubmitModel> mData = new ArrayList<SubmitModel>();
			mData.add(new SubmitModel("车牌号：", "key", carInfo.carPlate, ""));
			mData.add(new SubmitModel("联系人：", "key", carInfo.linkMan, ""));
			mData.add(new SubmitModel("联系电话：", "key", carInfo.phone, ""));
			mData.add(new SubmitModel("起始地：", "key", carInfo.getFrom(), ""));
			mData.add(new SubmitModel("目的地：", "key", carInfo.getTo(), ""));
			mData.add(new SubmitModel("车辆类型：", "key", carInfo.carType, ""));
			// Each dimension is concatenated with its unit, so the value shows followed by 米 (or 吨
			// for weight).
			mData.add(new SubmitModel("车辆长度：", "key", carInfo.carLength + "米", ""));
			mData.add(new SubmitModel("车辆宽度：", "key", carInfo.carWidth + "米", ""));
			mData.add(new SubmitModel("车辆高度：", "key", carInfo.carHeight + "米", ""));
			mData.add(new SubmitModel("车辆载重：", "key", carInfo.carWeight+"吨", ""));
			mData.add(new SubmitModel("行驶类型：", "key", carInfo.getDriveType(), ""));
			mData.add(new SubmitModel("车源类型 ：", "key", carInfo.getCarSrc(), ""));
			// Only the first ten characters of the publish timestamp are shown, so carPubDate must
			// be non-null and at least ten characters long.
			mData.add(new SubmitModel("发布时间：", "key", carInfo.carPubDate.substring(0, 10), ""));
			mData.add(new SubmitModel("发车时间：", "key", carInfo.carTime, ""));
			// Rows appear in the order they were added, each using the simple_readonly_item
			// layout.
			SimpleReadOnlyAdapter readAdpater = new SimpleReadOnlyAdapter(mData, R.layout.simple_readonly_item, this.inflater);
			
			listView.setAdapter(readAdpater);
		}
		
	}

}
