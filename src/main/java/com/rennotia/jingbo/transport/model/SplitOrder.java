/*
 * Carries one driver entry (phone, plate and name) plus a canSubmit flag that starts false.
 */
package com.rennotia.jingbo.transport.model;

public class SplitOrder {
	
	public String phone;
		
	public String plate;
	
	public String driverName;
	
	public boolean canSubmit;
	
	public SplitOrder(String phone, String plate, String driverName){
		this.phone = phone;
		this.plate = plate;
		this.driverName = driverName;
	}

}
