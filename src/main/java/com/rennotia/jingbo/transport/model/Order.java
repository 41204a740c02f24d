/*
 * Serializable order record held in public fields; getOrderStatus turns the numeric status into a
 * label.
 */
package com.rennotia.jingbo.transport.model;

import java.io.Serializable;

public class Order implements Serializable{
	public String orderId;//订单ID
	
	public String cgId;//货物ID
	public String cgName;//货物名称
	public String orderDate;//订单日期
	
	public String userId;//分配的车方id
	public String userName;//车方名称
	
	public int orderStatus;// 待执行=1,执行中=2,已完成=3,已取消=4,已结算=5
	public String orderFinish;//预计运输到访时间
	
	public String fromAddress;
	public String toAddress;
	public int orderQuote;
	
	public String orderName;
	
	/**
	 * The switch picks a label for codes 1 to 5; any other value, such as the default 0, keeps
	 * "未知状态". For example orderStatus 3 gives "已完成".
	 */
	public String getOrderStatus(){
		String status="未知状态";
		switch(orderStatus){
		case 1: status="待执行";break;
		case 2: status="执行中";break;
		case 3: status="已完成";break;
		case 4: status="已取消";break;
		case 5: status="已结算";break;
		}
		return status;
	}
}
