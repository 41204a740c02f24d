/*
 * Serializable holder of quote figures and a seconds count for one cargo id.
 */
package com.rennotia.jingbo.transport.model;

import java.io.Serializable;

public class BidInfo implements Serializable {
	public String cgID;
	public int minQuote;
	public int maxQuote;
	public int secQuote;
	public int currentQuote;
	public int second;
}
