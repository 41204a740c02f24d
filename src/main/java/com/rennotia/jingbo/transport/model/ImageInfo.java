/*
 * Image record of an id and two URL strings. Each starts empty, so the getters return null only if
 * null was set.
 */
package com.rennotia.jingbo.transport.model;

public class ImageInfo {
	private String imgId="";
	private String imgIncUrl="";
	private String imgUrl="";
	public String getImgId() {
		return imgId;
	}
	public void setImgId(String imgId) {
		this.imgId = imgId;
	}
	public String getImgIncUrl() {
		return imgIncUrl;
	}
	public void setImgIncUrl(String imgIncUrl) {
		this.imgIncUrl = imgIncUrl;
	}
	public String getImgUrl() {
		return imgUrl;
	}
	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
	
	
}
