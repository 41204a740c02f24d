package com.rennotia.jingbo.transport;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
