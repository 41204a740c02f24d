/*
 * Serializable task record with public fields for cargo, route, weights, status and trip costs,
 * plus a toString that lists them.
 */
package com.rennotia.jingbo.transport.model;

import java.io.Serializable;

public class MyTask implements Serializable{

	public String cgDriver="";
	public String cgFLocation="";
	public String cgName="";
	public String cgTLocation="";
	public String cgTime="";
	public String cgType="";
	public float cgVoloume=0;
	public double cgweight=0;
	public double cgWeight=0;
	public double unloadWeight=0;
	public int mStatus=0;
	public String missionId="";
	public String orderId;
	
	/**
	 * The cost fields, begin, cost and end start at -1 rather than 0, so an untouched value can be
	 * told apart from a zero amount.
	 */
	public double parking=-1;
	public double weighing=-1;
	public double repairs=-1;
	public double fuelCosts=-1;
	public double sealFee=-1;
	
	public int begin=-1;
	public double cost=-1;
	public int end=-1;
	public double other=-1;
	/**
	 * Prints the fields in a fixed order. orderId and the capitalised cgWeight are left out; the
	 * lowercase cgweight is included.
	 */
	@Override
	public String toString() {
		return "MyTask [cgDriver=" + cgDriver + ", cgFLocation=" + cgFLocation
				+ ", cgName=" + cgName + ", cgTLocation=" + cgTLocation
				+ ", cgTime=" + cgTime + ", cgType=" + cgType + ", cgVoloume="
				+ cgVoloume + ", cgweight=" + cgweight + ", unloadWeight="
				+ unloadWeight + ", mStatus=" + mStatus + ", missionId="
				+ missionId + ", begin=" + begin + ", cost=" + cost + ", end="
				+ end + ", parking=" + parking + ", weighing=" + weighing
				+ ", repairs=" + repairs + ", fuelCosts=" + fuelCosts
				+ ", sealFee=" + sealFee + ", other=" + other + "]";
	}

	
	
}
