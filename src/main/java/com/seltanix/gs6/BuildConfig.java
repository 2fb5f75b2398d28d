package com.seltanix.gs6;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
