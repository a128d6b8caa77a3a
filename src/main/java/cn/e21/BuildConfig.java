package cn.e21;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
