package com.galvabex.epicknight;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
