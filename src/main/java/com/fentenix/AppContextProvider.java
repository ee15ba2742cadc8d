/*
 * Process-wide holder of one Context, reached through getInstance().
 */
package com.fentenix;

import android.content.Context;

/**
 * 持有应用的 Context，由应用启动时设置一次
 */
public final class AppContextProvider {

    private static final AppContextProvider INSTANCE = new AppContextProvider();

    /**
     * Null until setContext runs, and it can be set back to null, so every reader has to handle
     * null.
     */
    private Context context;

    public static AppContextProvider getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
