package com.rennotia.jingbo.transport.model;

/**
 * Coordinates and time are kept as strings and are not parsed here.
 */
public class CarRelateLocation {
	public String coordx; // 经度
	public String coordy; // 纬度
	public String time; // 位置时间
	public String username; // 用户名
}
