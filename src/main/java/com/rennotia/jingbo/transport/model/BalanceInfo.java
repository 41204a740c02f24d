/*
 * Serializable settlement record that ties a cargo-side user, a car-side user, an order and its
 * cargo details to a settlement status, a total and two timestamps. Fields are filled through
 * setters. The string fields start empty rather than null, except the payment time, which starts
 * null. The timestamps are stored as text, and toSettleTime and toPayTime turn them into a Date
 * through DateTime only when called.
 */
package com.rennotia.jingbo.transport.model;

import com.rennotia.jingbo.transport.utils.DateTime;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class BalanceInfo implements Serializable {
	
	/**
	 * Values for settleStatus. The field's default of 0 equals OrderUnSettled, so a new record
	 * reads as unsettled until setSettleStatus(OrderSettled) is called.
	 */
	public static final int OrderUnSettled = 0;
	public static final int OrderSettled = 1;

	/**
	 * Identifier and name fields start as an empty string, so these getters return "" rather than
	 * null before any setter runs.
	 */
	private String banlanceId = "";	// BANLANCE_ID          '结算ID',
	private String cgUserId = "";		//	`CG_USER_ID`         '货方ID',
	private String cgUserName = "";		//	CG_USER_NAME       '货方用户名',
	private String carUserId = "";		//	CAR_USER_ID         '车方ID',
	private String carUserName = "";		//	CAR_USER_NAME     '车方用户名',

	private String orderId = "";		//  `ORDER_ID`	'订单ID',
	private String orderDate = "";
	private String cgId = "";		//  `CG_ID`	'货源ID',
	private String flocation = "";		//  `FLOCATION`	'货源起始地址',
	private String tlocation = "";		//  `TLOCATION`	'货源目的地址',
	private String cgName = "";		//  `CG_NAME`	'货源名称',
	private String cgType = "";		//  `CG_TYPE`	'货物类型',
	/**
	 * Cargo weight and volume, both 0.0 until set; no unit is fixed here.
	 */
	private double cgWeight = 0.0;
	private double cgVol = 0.0;
	private int cgTradeType = 0;		//  `CG_TRADE_TYPE`	'交易类型',
	private double cgTransCost = 0.0;		//  '货源费用',

	private int settleStatus = 0;		//  `SETTLE_STATUS`	'结算状态:已结清、未结清',
	private double amount =0.0;		//  `AMOUNT`	'结算总额',

	private String settleTime = "";		//  `SETTLE_TIME`	'结清时间',
	/**
	 * Unlike settleTime this field has no initial value, so it stays null until setPatyTime runs,
	 * and toPayTime returns null until then.
	 */
	private String patyTime;		//  `PATY_TIME`	'支付成功时间',
	private String carPlate = "";
	
	/**
	 * Returns null when settleTime is null, empty or only whitespace, as StringUtils.isBlank
	 * decides; otherwise it passes the text and 16 to a new DateTime, which the return type shows
	 * is a Date. Each call builds a fresh object, so changing the returned Date does not change
	 * this record.
	 */
	public Date toSettleTime(){
		return (StringUtils.isBlank(settleTime)) ? null : new DateTime(settleTime,16);
	}
	
	/**
	 * Applies the toSettleTime rule to patyTime: blank or unset gives null, otherwise a new
	 * DateTime built from the text.
	 */
	public Date toPayTime(){
		return (StringUtils.isBlank(patyTime)) ? null : new DateTime(patyTime,16);
	}

	
	
	public String getCarPlate() {
		return carPlate;
	}
	public void setCarPlate(String carPlate) {
		this.carPlate = carPlate;
	}
	public String getBanlanceId() {
		return banlanceId;
	}
	public void setBanlanceId(String banlanceId) {
		this.banlanceId = banlanceId;
	}
	public String getOrderDate() {
		return orderDate;
	}
	public void setOrderDate(String orderDate) {
		this.orderDate = orderDate;
	}
	public String getCgUserId() {
		return cgUserId;
	}
	public void setCgUserId(String cgUserId) {
		this.cgUserId = cgUserId;
	}
	public String getCgUserName() {
		return cgUserName;
	}
	public void setCgUserName(String cgUserName) {
		this.cgUserName = cgUserName;
	}
	public String getCarUserId() {
		return carUserId;
	}
	public void setCarUserId(String carUserId) {
		this.carUserId = carUserId;
	}
	public String getCarUserName() {
		return carUserName;
	}
	public void setCarUserName(String carUserName) {
		this.carUserName = carUserName;
	}
	public String getOrderId() {
		return orderId;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	public String getCgId() {
		return cgId;
	}
	public void setCgId(String cgId) {
		this.cgId = cgId;
	}
	public String getFlocation() {
		return flocation;
	}
	public void setFlocation(String flocation) {
		this.flocation = flocation;
	}
	public String getTlocation() {
		return tlocation;
	}
	public void setTlocation(String tlocation) {
		this.tlocation = tlocation;
	}
	public String getCgName() {
		return cgName;
	}
	public void setCgName(String cgName) {
		this.cgName = cgName;
	}
	public String getCgType() {
		return cgType;
	}
	public void setCgType(String cgType) {
		this.cgType = cgType;
	}
	public double getCgWeight() {
		return cgWeight;
	}
	public void setCgWeight(double cgWeight) {
		this.cgWeight = cgWeight;
	}
	public double getCgVol() {
		return cgVol;
	}
	public void setCgVol(double cgVol) {
		this.cgVol = cgVol;
	}
	/**
	 * Returns the int trade type widened to double, while setCgTradeType still takes an int.
	 */
	public double getCgTradeType() {
		return cgTradeType;
	}
	public void setCgTradeType(int cgTradeType) {
		this.cgTradeType = cgTradeType;
	}
	public double getCgTransCost() {
		return cgTransCost;
	}
	public void setCgTransCost(double cgTransCost) {
		this.cgTransCost = cgTransCost;
	}
	public int getSettleStatus() {
		return settleStatus;
	}
	public void setSettleStatus(int settleStatus) {
		this.settleStatus = settleStatus;
	}
	public double getAmount() {
		return amount;
	}
	public void setAmount(double amount) {
		this.amount = amount;
	}
	public String getSettleTime() {
		return settleTime;
	}
	public void setSettleTime(String settleTime) {
		this.settleTime = settleTime;
	}
	public String getPatyTime() {
		return patyTime;
	}
	public void setPatyTime(String patyTime) {
		this.patyTime = patyTime;
	}
	
	

}
