/*
 * Shows a read-only detail view of a Goods record that the caller passes as the Serializable
 * intent extra "goods". The header's search button is relabelled as an edit button; when clicked,
 * it forwards the same record to MyGoodsEditorActivity. The record's fields become label/value
 * rows in a ListView.
 */
package com.rennotia.jingbo.transport;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.rennotia.jingbo.transport.adapter.SimpleReadOnlyAdapter;
import com.rennotia.jingbo.transport.model.Goods;
import com.rennotia.jingbo.transport.model.SubmitModel;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description 我发布的货源详细界面
 */
public class MyGoodsDetailsActivity extends BaseActivity{


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onConentViewLoad(ViewGroup viewGroup) {
		initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		initLayoutMode(VIEW_MODE.HEADER_WITH_SEARCH);
		initLayoutMode(VIEW_MODE.NO_FOOTER);
		// This may be null if the extra is missing. A null record leaves the edit button disabled
		// and the list without an adapter.
		final Goods goods = (Goods) getIntent().getSerializableExtra("goods");
		inflater.inflate(R.layout.activity_my_goods_details, viewGroup);
		setTitle("货源详细");
		search_btn.setText("编辑");
		// Editing is enabled only when cgIsDeal equals 1; any other value, or a missing record,
		// disables it.
		if(goods != null && goods.cgIsDeal == 1){
			search_btn.setEnabled(true);
		}else{
			search_btn.setEnabled(false);
		}
		search_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(MyGoodsDetailsActivity.this, MyGoodsEditorActivity.class);
				// The record is passed on under the same "goods" key, so the editor reads it the
				// same way this screen does.
				in.putExtra("goods", goods);
				startActivity(in);
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
		});

		ListView listView = (ListView) findViewById(R.id.list_view);
        if(goods!=null){
            List<SubmitModel> list = new ArrayList<SubmitModel>();
            list.add(new SubmitModel("货源名称：","key",goods.cgName,""));
            // A cgType of "1" shows as general cargo; any other value, including null, shows as
            // hazardous chemicals.
            list.add(new SubmitModel("货源类型：","key",TextUtils.equals(goods.cgType,"1") ? "普货":"危化品" ,""));
            list.add(new SubmitModel("起始地：","key",goods.getFrom(),""));
            list.add(new SubmitModel("目的地：","key",goods.getTo(),""));
            // Numeric fields are joined to their unit text: yuan, tonnes and cubic metres.
            list.add(new SubmitModel("运输价格：","key",goods.cgTransCost + "元","" ));
            list.add(new SubmitModel("货物重量：","key",goods.cgWeight + "吨","" ));
            list.add(new SubmitModel("货物体积：","key",goods.cgVolume + "方","" ));
            list.add(new SubmitModel("发货日期：","key",goods.cgDate,""));
            list.add(new SubmitModel("联系人：","key",goods.cgLinkMan,""));
            list.add(new SubmitModel("联系电话：","key",goods.cgPhone,""));
            list.add(new SubmitModel("期望运输方式：","key",goods.cgTransMod,""));
            list.add(new SubmitModel("期望车辆类型：","key",goods.cgCarType,""));


            SimpleReadOnlyAdapter readAdpater = new SimpleReadOnlyAdapter(list, R.layout.simple_readonly_item, inflater);
            listView.setAdapter(readAdpater);
        }
	}

}
