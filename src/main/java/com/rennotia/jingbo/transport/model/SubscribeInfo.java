/*
 * Holds a subscribed route between two places, each given as province, city and county, and
 * formats each end as one space-separated string.
 */
package com.rennotia.jingbo.transport.model;

import android.text.TextUtils;

public class SubscribeInfo {
	public String fromProv;
	public String fromCity;
	public String fromCounty;
	public String toProv;
	public String toCity;
	public String toCounty;
	public String userID;
	public String subID;
	
	public String getFrom(){
		// The province always leads; city and county are added only when non-empty, so "A", "",
		// "C" yields "A C".
		String from = fromProv;
		if (!TextUtils.isEmpty(fromCity)){
			from += " " + fromCity;
		}
		if (!TextUtils.isEmpty(fromCounty)){
			from += " " + fromCounty;
		}
		return from;
	}
	
	public String getTo(){
		// Applies the same rule as getFrom to the destination fields.
		String  to = toProv;
		if (!TextUtils.isEmpty(toCity)){
			to += " " + toCity;
		}
		if (!TextUtils.isEmpty(toCounty)){
			to += " " + toCounty;
		}
		return to;
	}
}
