/*
 * Plain record of one user's identity, region, contact and bank fields; every string starts empty
 * rather than null, and type starts at 0.
 */
package com.rennotia.jingbo.transport.model;

public class User {
	public String userID = "";
	public String typestr = "";
	public String username = "";
	public String county = "";
	public String alias = "";
	public String realname = "";
	public int type = 0;
	public String province = "";
	public String city = "";
	public String mobile = "";
	public String addr = "";
	public String bank = "";
	public String account = "";
}
