/*
 * Serializable order view whose public fields hold cargo route parts, customer, service-staff and
 * owner details, amounts and several integer flags, all with empty or zero defaults except
 * orderStatus and orderType, which start at 1. getOrderStatus and getCgType return text labels
 * rather than the stored codes. getFrom and getTo join the route parts with dashes.
 */
package com.rennotia.jingbo.transport.model;

import java.io.Serializable;

public class OrderInfo implements Serializable{
	public String orderId="";
	public String orderName="";
	public String cgId="";
	public String cgName="";
	public String cgAddr="";
	public String cgDate="";
	public String cgFProv="";
	public String cgFCity="";
	public String cgFCounty="";
	public String cgTProv="";
	public String cgTCity="";
	public String cgTCounty="";
	
	public String orderDate="";
	public String userId="";
	public String userName="";
	public String mobile="";
	public double orderQuote=0.0;
	/**
	 * Boxed Integer fields set to 1 here. The type allows null, but a null orderStatus makes
	 * getOrderStatus throw NullPointerException at intValue.
	 */
	public Integer orderStatus=1; // 待执行=1,执行中=2,已完成=3,已取消=4,已结算=5,已支付=6
	public Integer orderType=1;
	public String orderFinish="";
	public String fromAddress="";
	public String toAddress="";
	public double cgWeight=0.0; // 货源重量，单位：吨
	public double cgVol=0.0; // 货源体积，单位：立方
	public String offservName=""; // 营业部
	public String offservRealName=""; // 运营客服
	public String offservTel=""; // 运营客服联系方式
	
    public String orderComment = ""; //订单备注
    
	//货主的老板id
	public String ownerId="";
	public String ownerName="";
	
	public double cgNumber=0.0;
	public int cgType=0;	//货源类型：1：抢单、2：竞价、3：分包、4：协议成交
	public int isPayed = 0; //是否支付：0：未支付，1：已支付
	public int sourceType = 0; //订单来源：1:渠道，2：自然
	public String custName="";		// 客户部门
	public double custPrice = 0.0; // 订单客户出价
	
	public int creditFlag = 0;  //赊销标识（1为赊销，0为正常）

	/**
	 * Maps codes 1 to 4 to their labels and anything else, including the default 0, to "未知类型".
	 */
	public String getCgType() {
		return cgType == 1 ? "抢单"
				: cgType == 2 ? "竞价" :
					cgType  == 3 ? "分包" : cgType == 4 ? "协议成交" : "未知类型";
	}
	/**
	 * Checks codes 1 to 6 in turn. The default 1 gives "待执行", 6 gives "已支付", and any other value
	 * gives "未知状态".
	 */
	public String getOrderStatus(){
		return orderStatus.intValue() == 1 ? "待执行" :
			orderStatus.intValue() == 2 ? "执行中" :
				orderStatus.intValue() == 3 ? "已完成" :
					orderStatus.intValue() == 4 ? "已取消" :
						orderStatus.intValue() == 5 ? "已结算" :
							orderStatus.intValue() == 6 ? "已支付" : "未知状态";
	}
	/**
	 * Starts from the province and adds city and county, each with a dash, only when non-null and
	 * non-empty. For example P, "" and D give "P-D".
	 */
	public String getFrom(){
		String from = cgFProv;
		if(cgFCity != null && !("".equalsIgnoreCase(cgFCity)))
			from = from + "-" + cgFCity;
		if(cgFCounty != null && !("".equalsIgnoreCase(cgFCounty)))
			from = from + "-" + cgFCounty;
		return from;
	}
	/**
	 * Same joining rule for the destination parts; with every part at its "" default the result is
	 * "".
	 */
	public String getTo(){
		String to = cgTProv;
		if(cgTCity != null && !("".equalsIgnoreCase(cgTCity)))
			to = to + "-" + cgTCity;
		if(cgTCounty != null && !("".equalsIgnoreCase(cgTCounty)))
			to = to + "-" + cgTCounty;
		return to;
	}

}
