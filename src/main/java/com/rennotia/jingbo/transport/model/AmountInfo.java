/*
 * Mutable bean for a period, with beginAt and endAt kept as plain strings, and three float totals:
 * overall, settled and unsettled. The setters store values as given and nothing links the totals,
 * so sumAcount need not equal settled plus unSettled.
 */
package com.rennotia.jingbo.transport.model;

public class AmountInfo {
	private String beginAt;
	private String endAt;
	private float sumAcount;
	private float settled;
	private float unSettled;
	public String getBeginAt() {
		return beginAt;
	}
	public void setBeginAt(String beginAt) {
		this.beginAt = beginAt;
	}
	public String getEndAt() {
		return endAt;
	}
	public void setEndAt(String endAt) {
		this.endAt = endAt;
	}
	public float getSumAcount() {
		return sumAcount;
	}
	public void setSumAcount(float sumAcount) {
		this.sumAcount = sumAcount;
	}
	public float getSettled() {
		return settled;
	}
	public void setSettled(float settled) {
		this.settled = settled;
	}
	public float getUnSettled() {
		return unSettled;
	}
	public void setUnSettled(float unSettled) {
		this.unSettled = unSettled;
	}

	
}
