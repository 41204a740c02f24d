/*
 * Serializable cargo listing with public fields for identity, publish, lock and deal state, route,
 * contacts, vehicle needs and trading terms. Some fields carry non-empty defaults, so an unfilled
 * object already shows values: a transport mode, trade mode 1, a cost of 1000, volume 10, weight
 * 20 and delete flag 1. The four methods only derive display text from fields: two route labels
 * and two code-to-label lookups.
 */
package com.rennotia.jingbo.transport.model;

import java.io.Serializable;

public class Goods implements Serializable {

	public String cgID;// 货物ID
	public String cgName;// 货物名字
	public String cgCompany;// 所属公司

	public String cgMatters;// 重要事项说明
	public String cgAgreeMemId;
	public int cgIsPublish;
	public String cgPubTime;// 货物发布时间
	public int cgIsLock;
	public String cgLockTime;
	public int cgIsDeal;
	public String cgDealTime;
	public String cgDate;// 发货时间
	public int cgAppoint;// 要求车型ID
	public String cgFprovince;// 起始地址--省
	public String cgFcity;// 起始地址--市
	public String cgFcountry;// 起始地址--区

	public String cgTprovince;// 目的地址--省
	public String cgTcity;// 目的地址--市
	public String cgTcountry;// 目的地址--区

	public String cgAddr;// 详细地址
	public String cgCoord;

	public String cgLinkMan;
	public String cgPhone;
	public int cgSource;// 货源类型：1：临时货源、2：长期货源
	public String cgComment;// 备注信息
	public String lockUrl;

	public int cgNum;
	public int cgCarLength;
	public String cgCarType;
	public String cgContract;
	public String cgBidEnd;

	/**
	 * These defaults apply at construction, so a caller that fills only some fields keeps them for
	 * the rest; for example cgTransCost stays 1000 unless assigned.
	 */
	public String cgTransMod = "陆运"; // 运输方式
	public String cgUploadTime = ""; // 实际上传时间
	public int cgTradeMode = 1; // 交易模式：1:抢单交易；2:竞价交易，3：分包交易
	public int cgTradeType = 0; // 交易状态：0:未报价；1:已报价；2：未成功；3：已成功
	public int cgTransCost = 1000; // 货源费用
	public String cgType = "";
	
	public String userID = "";// userID
	public String cgUserID = "";
		
	public int cgVolume = 10;// 货物体积
	public int cgWeight = 20;// 货物重量
	public String cg_BidEnd= null;
	public int delFlag = 1; //删除标识，0：删除，1：正常
	
	/**
	 * Joins province, city and district with dashes and drops a null or empty city or district;
	 * here the district field is named cgFcountry.
	 */
	public String getFrom() {
		String from = cgFprovince;
		if (cgFcity != null && !"".equalsIgnoreCase(cgFcity)) {
			from = from + "-" + cgFcity;
		}
		if (cgFcountry != null && !"".equalsIgnoreCase(cgFcountry)) {
			from = from + "-" + cgFcountry;
		}
		return from;
	}

	public String getTo() {
		String to = cgTprovince;
		if (cgTcity != null && !"".equalsIgnoreCase(cgTcity)) {
			to = to + "-" + cgTcity;
		}
		if (cgTcountry != null && !"".equalsIgnoreCase(cgTcountry)) {
			to = to + "-" + cgTcountry;
		}
		return to;
	}

	/**
	 * Codes 1, 2 and 3 map to the three labels and anything else to "未设置"; the default mode 1
	 * gives "抢单交易".
	 */
	public String getTradeModeString(){
		return this.cgTradeMode == 1 ? "抢单交易" : this.cgTradeMode == 2 ? "竞价交易"
				: this.cgTradeMode == 3 ? "分包交易" :"未设置";
	}
	/**
	 * cgIsDeal has no initializer, so a new object holds 0 and this returns "未设置" until the field
	 * is set to 1, 2 or 3.
	 */
	public String getIsDealString(){
		return this.cgIsDeal == 1 ? "未成交" : this.cgIsDeal == 2 ? "已成交"
				: this.cgIsDeal == 3 ? "已交付" : "未设置";
	}
}
