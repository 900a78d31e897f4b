/*
 * Stand-in for Crashlytics, which no registry serves and whose crash-reporting service is not rebuilt:
 * logged exceptions go to Android's log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logged exception", throwable);
    }
}
