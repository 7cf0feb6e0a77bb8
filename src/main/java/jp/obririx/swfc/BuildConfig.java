package jp.obririx.swfc;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
