/*
 * Serializable description of a car source held in public fields. It covers vehicle size, route
 * endpoints split into province, city and district, owner and contact data, and integer codes
 * whose meanings the field comments give. getFrom and getTo join the route parts into one label,
 * and getCarSrc and getDriveType turn two of the codes into display text.
 */
package com.rennotia.jingbo.transport.model;

import java.io.Serializable;

public class CarInfo implements Serializable {
	public String carNo; // 车牌号
	public String driverName; // 司机
	public String carType; // 车型
	public float carLength;
	public float carWidth;
	public float carHeight;
	public float carWeight;
	public int carDriveType; // 1--返程车，2--本地车
	public int carSrcType; // 1--即时车源, 2--长期车源
	public String carRegDate; // 注册时间
	public String carPubDate; // 车源发布时间
	public int carCheck; // 车源审核状态,1--审核通过, 2--审核不通过, 3--待审核
	public String carOutDate; //收货时间
	public String carTime;

	public String carFprovince; // 起始地址--省
	public String carFcity; // 起始地址--市
	public String carFcounty; // 起始地址--区

	public String carTprovince; // 目的地址--省
	public String carTcity; // 目的地址--市
	public String carTcounty; // 目的地址--区

	public String carCoord;
	public String carComment;

	public String linkMan;
	public String phone;
	public int carStatus; //1--待派车，2-- 在途，3--待结算， 4--审核中， 5--审核通过，6--待支付

	public String carTelNo;
	public int delFlag; // 删除标志（0表示删除，1表示未删除）

	public String carPlate; //车牌号
	public String carID; // 车源ID
	public String carOwner;
	public String carOwnerNo;
	public String carOwnerTel;
	public String carVerifyDate; // 审核时间
	
	/**
	 * Only carOutDate gets an empty string here; every other reference field starts null and every
	 * numeric field starts at zero.
	 */
	public CarInfo(){
		carOutDate="";
	}
	
	/**
	 * Starts from the province, then appends "-city" and "-district" only when each is non-null
	 * and non-empty. For example province P, city C and an empty district give "P-C". The province
	 * itself is not checked.
	 */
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

	/**
	 * Maps carSrcType 1 and 2 to their labels; any other value, including the default 0, gives an
	 * empty string.
	 */
	public String getCarSrc() {
		return this.carSrcType == 1 ? "即时车源" : this.carSrcType == 2 ? "长期车源"
				: "";
	}

	public String getDriveType() {
		return this.carDriveType == 1 ? "返程车" : this.carDriveType == 2 ? "本地车"
				: "";
	}
}
