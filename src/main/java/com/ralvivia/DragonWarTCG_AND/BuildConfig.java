package com.ralvivia.DragonWarTCG_AND;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
