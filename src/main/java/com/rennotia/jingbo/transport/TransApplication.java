/*
 * Initializes the Baidu map SDK once when the application process starts, before any activity is
 * created.
 */
package com.rennotia.jingbo.transport;

import android.app.Application;

import com.baidu.mapapi.SDKInitializer;

/**
 * Application初始化 百度地图接口
 */
public class TransApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        SDKInitializer.initialize(this);

    }

}
