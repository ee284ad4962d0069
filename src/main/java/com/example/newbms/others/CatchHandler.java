/*
 * Singleton crash logger. init records the package name and the earlier default handler, then
 * installs itself; uncaughtException logs the throwable and passes it on, so the earlier handler's
 * behaviour still happens.
 */
package com.example.newbms.others;

import android.content.Context;
import android.util.Log;

/**
 * Logs uncaught exceptions with the package name, then hands them to the handler that was the
 * default before init.
 */
public class CatchHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CatchHandler";
    private static final CatchHandler INSTANCE = new CatchHandler();
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    /**
     * Empty until init runs, so a crash before init is logged without the package name.
     */
    private String mPackageName = "";

    private CatchHandler() {
    }

    public static CatchHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Installs this handler as the default. Calling it again, as happens when the activity is
     * recreated, keeps the first previous handler rather than chaining to itself.
     */
    public void init(Context context) {
        mPackageName = context.getPackageName();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, mPackageName + " crashed in thread " + thread.getName(), ex);
        // With no earlier handler, the crash is only logged and nothing else is done here.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
