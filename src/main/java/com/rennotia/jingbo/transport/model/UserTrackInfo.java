/*
 * Each coordinate getter parses its text again on every call and throws NumberFormatException for
 * text that is not a number.
 */
package com.rennotia.jingbo.transport.model;

/**
 * A track point read through getters: the same record as CarRelateLocation, with the coordinates
 * parsed from their text.
 */
public class UserTrackInfo extends CarRelateLocation {

	public double getCoordx() {
		return Double.parseDouble(coordx);
	}

	public double getCoordy() {
		return Double.parseDouble(coordy);
	}

	public String getTime() {
		return time;
	}
}
