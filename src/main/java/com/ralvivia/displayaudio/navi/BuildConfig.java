package com.ralvivia.displayaudio.navi;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
