package com.valmerel.phonegap.taokewang;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
