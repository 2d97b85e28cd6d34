/*
 * Stand-in for Google Analytics v3's EasyTracker, not a rebuild: a sent hit waits in memory for
 * GAServiceManager's dispatch.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.Map;

public class EasyTracker {
    private static final EasyTracker INSTANCE = new EasyTracker();

    public static EasyTracker getInstance(Context context) {
        return INSTANCE;
    }

    public void send(Map<String, String> hit) {
        GAServiceManager.getInstance().addHit(hit);
    }
}
