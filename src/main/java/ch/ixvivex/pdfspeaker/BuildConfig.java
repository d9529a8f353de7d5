package ch.ixvivex.pdfspeaker;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
