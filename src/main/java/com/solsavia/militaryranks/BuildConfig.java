package com.solsavia.militaryranks;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
