package com.rennotia.jingbo.transport.model;

//关联订单示例
public class CarRelateOrder {
	/**
	 * carCost and carDeliveNum are whole numbers here, while OrderCarRel holds them as doubles.
	 */
	public String orderId; // 订单Id
	public String seqNumber; // 货源排序号
	public String carPlate; // 车牌号
	public int carCost;
	public String carTel; // 车方手机号码
	public int carDeliveNum; // 发货数量
	public String driverName;
	public String superCargo;
	public int carStatus; // 车源状态，如：配车中，待支付等
}
