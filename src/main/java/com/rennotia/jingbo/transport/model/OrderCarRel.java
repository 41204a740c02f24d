/*
 * Serializable link between an order and one car. It holds the car's plate, phone, driver and
 * escort names, quantities, cost, a damage value, an audit date and a status string. Values go in
 * through setters or the six-argument constructor and come back through getters. A separate int
 * selected flag starts at 0.
 */
package com.rennotia.jingbo.transport.model;

import java.io.Serializable;

public class OrderCarRel implements Serializable {
	/**
	 * Every string field starts as "" and every number starts at zero, so no getter returns null
	 * on a new object.
	 */
	private String relPK = "";
	private String orderId = "";
	private String seqNumber = "";
	private String carPlate = "";
	private double carDeliveNum = 0;
	/**
	 * carPayNum and carShipment have no initializer, but as double fields they still start at 0.0,
	 * like carDeliveNum and carCost.
	 */
	private double carPayNum;
	private double carCost = 0;
	private String carTel = "";
	private String carStatus = "";
	private String orderCode = "";
	private String driverName = ""; // 驾驶员姓名
	private String superCargo = ""; // 押运员姓名
	private int cgDamage = 0;
	private String auditDate = "";
	private double carShipment;

	public double getCarShipment() {
		return carShipment;
	}

	public void setCarShipment(double carShipment) {
		this.carShipment = carShipment;
	}

	public double getCarPayNum() {
		return carPayNum;
	}

	public void setCarPayNum(double carPayNum) {
		this.carPayNum = carPayNum;
	}

	/**
	 * Status codes 1 to 5, with their meanings in the trailing comments. They are Integer values
	 * while carStatus is held as a String, so comparing them needs a conversion; for example
	 * String.valueOf(CAR_STATUS_OK) gives "5".
	 */
	public static final Integer CAR_STATUS_ALLOTED = 1; // 已指派
	public static final Integer CAR_STATUS_SENDED = 2; // 已发货
	public static final Integer CAR_STATUS_PAYED = 3; // 已支付
	public static final Integer CAR_STATUS_NO_PASS = 4; // 审核不通过
	public static final Integer CAR_STATUS_OK = 5; // 审核通过

	public String getAuditDate() {
		return auditDate;
	}

	public void setAuditDate(String auditDate) {
		this.auditDate = auditDate;
	}

	public int getCgDamage() {
		return cgDamage;
	}

	public void setCgDamage(int cgDamage) {
		this.cgDamage = cgDamage;
	}

	public String getDriverName() {
		return driverName;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	public String getSuperCargo() {
		return superCargo;
	}

	public void setSuperCargo(String superCargo) {
		this.superCargo = superCargo;
	}

	public String getRelPK() {
		return relPK;
	}

	public void setRelPK(String relPK) {
		this.relPK = relPK;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getSeqNumber() {
		return seqNumber;
	}

	public void setSeqNumber(String seqNumber) {
		this.seqNumber = seqNumber;
	}

	public String getCarPlate() {
		return carPlate;
	}

	public void setCarPlate(String carPlate) {
		this.carPlate = carPlate;
	}

	public String getCarTel() {
		return carTel;
	}

	public void setCarTel(String carTel) {
		this.carTel = carTel;
	}

	public String getOrderCode() {
		return orderCode;
	}

	public void setOrderCode(String orderCode) {
		this.orderCode = orderCode;
	}

	public String getCarStatus() {
		return carStatus;
	}

	public void setCarStatus(String carStatus) {
		this.carStatus = carStatus;
	}

	public double getCarDeliveNum() {
		return carDeliveNum;
	}

	public void setCarDeliveNum(double carDeliveNum) {
		this.carDeliveNum = carDeliveNum;
	}

	public double getCarCost() {
		return carCost;
	}

	public void setCarCost(double carCost) {
		this.carCost = carCost;
	}

	/**
	 * Selection flag that starts at 0; this class gives its values no other meaning.
	 */
	private int selected = 0;

	public int getSelected() {
		return selected;
	}

	public void setSelected(int selected) {
		this.selected = selected;
	}

	/**
	 * Leaves every field at its declared default.
	 */
	public OrderCarRel() {

	}

	/**
	 * Stores the six arguments directly, so a null argument replaces the "" default with null.
	 * relPK, the quantities, cost, names, damage value, audit date and selected keep their
	 * defaults.
	 */
	public OrderCarRel(String pOrderId, String pSeqNumber, String pCarPlate,
			String pCarTel, String pOrderCode, String pCarStatus) {
		orderId = pOrderId;
		seqNumber = pSeqNumber;
		carPlate = pCarPlate;
		carTel = pCarTel;
		orderCode = pOrderCode;
		carStatus = pCarStatus;
	}
}
