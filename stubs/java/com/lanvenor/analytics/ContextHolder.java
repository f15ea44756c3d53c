package com.lanvenor.analytics;

import android.content.Context;

/** Stand-in for the maker's analytics SDK (not served): holds the app Context. No analytics server here. */
public class ContextHolder {
    private static final ContextHolder INSTANCE = new ContextHolder();
    private Context context;

    public static ContextHolder getInstance() {
        return INSTANCE;
    }

    public Context getApplicationContext() {
        return context;
    }

    public void setApplicationContext(Context context) {
        this.context = context;
    }
}
