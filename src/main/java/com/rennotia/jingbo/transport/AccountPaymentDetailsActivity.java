/*
 * Shows the payable-side settlement details for one BalanceInfo taken from the Intent extra
 * "balance". Once the content view loads, it configures a titled header with back and no footer,
 * then inflates the payment layout. It fills the amount and order id text views. It builds two
 * lists of SubmitModel rows, one for the settlement and one for the order, and binds each to a
 * CustSubmitListView through SimpleSubmitAdapter. The rows and the layout match the receivable
 * details screen; only the status wording reads as paid or unpaid.
 */
package com.rennotia.jingbo.transport;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rennotia.jingbo.transport.adapter.SimpleSubmitAdapter;
import com.rennotia.jingbo.transport.model.BalanceInfo;
import com.rennotia.jingbo.transport.model.SubmitModel;
import com.rennotia.jingbo.transport.view.CustSubmitListView;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 账户查询之应付账款详情页面 
 */
public class AccountPaymentDetailsActivity extends BaseActivity {

	/**
	 * Filled from the Intent in onConentViewLoad; every row and text view below reads it, so the
	 * extra must be present and be a BalanceInfo.
	 */
	private BalanceInfo  balance = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onConentViewLoad(ViewGroup parent) {
		initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
		initLayoutMode(VIEW_MODE.NO_FOOTER);		
		setTitle("结算详情");
		inflater.inflate(R.layout.activity_account_payment_details, parent);
		balance = (BalanceInfo)getIntent().getSerializableExtra("balance");
		
		// Back finishes the activity without setting any result.
		back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AccountPaymentDetailsActivity.this.finish();
			}
		});
		
		TextView balance_value = (TextView) findViewById(R.id.balance_value);
		// The amount is shown exactly as string concatenation renders it.
		balance_value.setText(balance.getAmount() + "");
		
		TextView order_id = (TextView) findViewById(R.id.order_id);
		order_id.setText(balance.getOrderId());
		
		CustSubmitListView balance_view = (CustSubmitListView) findViewById(R.id.balance_details);
		CustSubmitListView order_view = (CustSubmitListView) findViewById(R.id.order_details);

		List<SubmitModel> balance_list = new ArrayList<SubmitModel>();
		balance_list.add(new SubmitModel("发货方","cgUserName",balance.getCgUserName(),"",false,"edit",true));
		balance_list.add(new SubmitModel("承运方","carUserName",balance.getCarUserName(),"",false,"edit",true));
		balance_list.add(new SubmitModel("车牌号","carPlate",balance.getCarPlate(),"",false,"edit",true));
		balance_list.add(new SubmitModel("货源名称","cgName",balance.getCgName(),"",false,"edit",true));
		balance_list.add(new SubmitModel("结算时间","settleTime",balance.getSettleTime(),"",false,"edit",true));
		// Weight is shown unless it equals zero, in which case volume is shown instead; for
		// example, weight 0 with some volume displays that volume.
		balance_list.add(new SubmitModel("交付量","quantity",balance.getCgWeight()== 0 ? balance.getCgVol() + "" : balance.getCgWeight() + "",
				"",false,"edit",true));
		balance_list.add(new SubmitModel("运输价格","cgTransCost", balance.getCgTransCost() + "","",false,"edit",true));
		balance_list.add(new SubmitModel("支付时间","patyTime",balance.getPatyTime(),"",false,"edit",true));
		// Only a status equal to BalanceInfo.OrderSettled reads as paid; every other status value
		// reads as unpaid.
		balance_list.add(new SubmitModel("支付状态","settleStatus",balance.getSettleStatus() == BalanceInfo.OrderSettled ? "已支付" : "未支付","",false,"edit",true));
		
		
		
		SimpleSubmitAdapter balanceAdpater = new SimpleSubmitAdapter(balance_list,R.layout.simple_submit_item,inflater);
		balance_view.setAdapter(balanceAdpater);

		// Order rows reuse some balance values, such as cargo name, price, settle time and carrier
		// name, under order captions.
		List<SubmitModel> order_list = new ArrayList<SubmitModel>();
		order_list.add(new SubmitModel("货源名称","cgName", balance.getCgName() + "" ,"",false,"edit",true));
		order_list.add(new SubmitModel("价格","cgTransCost", balance.getCgTransCost()+"","",false,"edit",true));
		order_list.add(new SubmitModel("起始地","start",balance.getFlocation(),"",false,"edit",true));
		order_list.add(new SubmitModel("目的地","end",balance.getTlocation(),"",false,"edit",true));
		order_list.add(new SubmitModel("订单生成时间","orderDate",balance.getOrderDate(),"",false,"edit",true));
		order_list.add(new SubmitModel("货物重量(体积)","quantity",balance.getCgWeight()== 0 ? balance.getCgVol() + "" : balance.getCgWeight() + "",
				"",false,"edit",true));
		// This row is fixed at 0, and the carrier phone row below is fixed at an empty string,
		// whatever the balance holds.
		order_list.add(new SubmitModel("实际交付量","account",0+"","",false,"edit",true));
		order_list.add(new SubmitModel("订单完成时间","settleTime",balance.getSettleTime(),"",false,"edit",true));
		order_list.add(new SubmitModel("承运人名称","carUserName",balance.getCarUserName(),"",false,"edit",true));
		order_list.add(new SubmitModel("承运人电话","mobile","","",false,"edit",true));
		SimpleSubmitAdapter orderAdpater = new SimpleSubmitAdapter(order_list,R.layout.simple_submit_item,inflater);
		order_view.setAdapter(orderAdpater);
		
		// The refresh calls come after both adapters have been attached.
		balanceAdpater.notifyDataSetChanged();
		orderAdpater.notifyDataSetChanged();
	}
}
