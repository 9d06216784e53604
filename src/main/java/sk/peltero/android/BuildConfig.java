package sk.peltero.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
