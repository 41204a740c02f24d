/*
 * Serializable car-source form in which every string defaults to "" and both type codes default to
 * 1, so its helper methods return usable text on a new object. getFrom and getTo build
 * "province-city-district" route labels and skip empty parts. getDriveType and getSourceType turn
 * the two codes into display text.
 */
package com.rennotia.jingbo.transport.model;

import java.io.Serializable;

public class CarSourceInfo implements Serializable {
	public String userID = "";
	public String carPlate = "";
	/**
	 * Both codes start at 1, so a new object gets the first label from getDriveType and from
	 * getSourceType; values other than 1 or 2 give "".
	 */
	public int carDriveType = 1;
	public int carSrcType = 1;
	public String carTime = "";
	public String carPubDate = "";
	public int carOutDate = 0;

	public String carFprovince = "";// 起始地址--省
	public String carFcity = "";// 起始地址--市
	public String carFcounty = "";// 起始地址--区

	public String carTprovince = "";// 目的地址--省
	public String carTcity = "";// 目的地址--市
	public String carTcounty = "";// 目的地址--区

	public String carComment = "";
	public String linkMan = "";
	public String phone = "";

	public String carType = "";
	public double carLength = 0.0;
	public double carWidth = 0.0;
	public double carHeight = 0.0;
	public double carWeight = 0.0;

	public String getFrom() {
		String from = carFprovince;
		if (carFcity != null && !"".equalsIgnoreCase(carFcity)) {
			from = from + "-" + carFcity;
		}
		if (carFcounty != null && !"".equalsIgnoreCase(carFcounty)) {
			from = from + "-" + carFcounty;
		}
		return from;
	}

	/**
	 * With all parts left at their empty defaults this returns ""; with only the province set it
	 * returns the province alone, with no dash.
	 */
	public String getTo() {
		String to = carTprovince;
		if (carTcity != null && !"".equalsIgnoreCase(carTcity)) {
			to = to + "-" + carTcity;
		}
		if (carTcounty != null && !"".equalsIgnoreCase(carTcounty)) {
			to = to + "-" + carTcounty;
		}
		return to;
	}

	public String getDriveType() {
		return this.carDriveType == 1 ? "返程车" : this.carDriveType == 2 ? "本地车"
				: "";
	}

	public String getSourceType() {
		return this.carSrcType == 1 ? "即时车源" : this.carSrcType == 2 ? "长期车源"
				: "";
	}
}
