/*
 * Shows one truck's details as read-only label and value rows, built from a TruckInfo passed in
 * the "car" intent extra. The header button, relabelled "编辑", opens TruckEditActivity and passes
 * that same object under the same extra name. If the extra is missing, no adapter is set and the
 * list stays empty.
 */
package com.rennotia.jingbo.transport;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.rennotia.jingbo.transport.adapter.SimpleReadOnlyAdapter;
import com.rennotia.jingbo.transport.model.SubmitModel;
import com.rennotia.jingbo.transport.model.TruckInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 货车详细信息
 */
public class TruckDetailsActivity extends BaseActivity {
    private TruckInfo car = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onConentViewLoad(ViewGroup parent) {
        initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
        initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
        initLayoutMode(VIEW_MODE.HEADER_WITH_SEARCH);
        initLayoutMode(VIEW_MODE.NO_FOOTER);
        setTitle("车辆详情");
        search_btn.setText("编辑");
        inflater.inflate(R.layout.activity_truck_detail, parent);
        // Read after the layout is inflated; getSerializableExtra returns null when the extra is
        // absent, and in that case the edit button forwards null.
        car = (TruckInfo) getIntent().getSerializableExtra("car");


        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent();
                in.putExtra("car", car);
                in.setClass(TruckDetailsActivity.this, TruckEditActivity.class);
                startActivity(in);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        });
        ListView listView = (ListView) findViewById(R.id.list_view);
        if (car != null) {

            // Rows are shown in the order they are added here; every row passes "key" and an empty
            // string as its second and fourth arguments, so only the label and the value differ.
            List<SubmitModel> list = new ArrayList();
            list.add(new SubmitModel("车牌号：", "key", car.carPlate, ""));
            list.add(new SubmitModel("联系人：", "key", car.carOwner, ""));
            list.add(new SubmitModel("联系电话：", "key", car.carOwnerTel, ""));
            list.add(new SubmitModel("身份证号码：", "key", car.carOwnerNo, ""));

            list.add(new SubmitModel("车辆识别码：", "key", car.carNo, ""));
            list.add(new SubmitModel("注册日期：", "key", car.carRegDate, ""));
            list.add(new SubmitModel("起始地：", "key", car.getFrom(), ""));
            list.add(new SubmitModel("目的地：", "key", car.getTo(), ""));
            list.add(new SubmitModel("车辆类型：", "key", car.carType, ""));

            // Units are appended by string concatenation, so a carLength of 9.6 shows as "9.6米";
            // the same applies to width and height, and carWeight gets "吨".
            list.add(new SubmitModel("车辆长度：", "key", car.carLength + "米", ""));
            list.add(new SubmitModel("车辆宽度：", "key", car.carWidth + "米", ""));
            list.add(new SubmitModel("车辆高度：", "key", car.carHeight + "米", ""));
            list.add(new SubmitModel("车辆载重：", "key", car.carWeight + "吨", ""));

            list.add(new SubmitModel("审核状态：", "key", car.getCheckStatus(), ""));
            list.add(new SubmitModel("随车电话：", "key", car.carTelNo, ""));
            list.add(new SubmitModel("车辆状态：", "key", car.getCarStatus(), ""));
            list.add(new SubmitModel("驾驶员姓名：", "key", car.driverName, ""));
            list.add(new SubmitModel("用户姓名：", "key", car.userRealName, ""));
            list.add(new SubmitModel("运输类型：", "key", car.getTransType(), ""));
            list.add(new SubmitModel("挂靠公司名称：", "key", car.compName, ""));
            // The adapter is set only in this branch, so the rows are built once from the extra;
            // nothing here rebuilds them after an edit.
            SimpleReadOnlyAdapter readAdpater = new SimpleReadOnlyAdapter(list, R.layout.simple_readonly_item, inflater);
            listView.setAdapter(readAdpater);
        }

    }
}
