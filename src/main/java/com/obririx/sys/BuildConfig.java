package com.obririx.sys;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
