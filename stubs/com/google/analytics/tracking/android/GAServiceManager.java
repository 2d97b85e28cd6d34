/*
 * Stand-in for Google Analytics v3's GAServiceManager, not a rebuild: hits are kept in memory and
 * a dispatch logs and drops them. Nothing is sent anywhere.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GAServiceManager {
    private static final GAServiceManager INSTANCE = new GAServiceManager();
    private final List<Map<String, String>> hits = new ArrayList<>();

    public static GAServiceManager getInstance() {
        return INSTANCE;
    }

    synchronized void addHit(Map<String, String> hit) {
        hits.add(hit);
    }

    public synchronized void dispatchLocalHits() {
        for (Map<String, String> hit : hits) {
            Log.i("GAServiceManager", "hit " + hit);
        }
        hits.clear();
    }
}
