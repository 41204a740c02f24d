/*
 * Single shared holder for one Drawable. getInstance creates it on the first call and returns the
 * same object afterwards, which lets callers pass an image between them.
 */
package com.rennotia.jingbo.transport.model;

import android.graphics.drawable.Drawable;

public class ImageHolder {
	private static ImageHolder holder=null;
	private ImageHolder(){}
	
	public static ImageHolder getInstance(){
		if(holder==null)
			holder=new ImageHolder();
		
		return holder;
	}
	
	private Drawable image;
	
	public void setImage(Drawable img){
		image = img;
	}
	
	public Drawable getImage(){
		return image;
	}
}
