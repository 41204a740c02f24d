/*
 * Declares the Baidu location service permission name as a string constant.
 */
package com.rennotia.jingbo.transport;

public final class Manifest {
  public static final class permission {
    /** 用于访问GPS定位
     */
    public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
  }
}
