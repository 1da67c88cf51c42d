/*
 * Stand-in for Firebase Analytics, which no registry here serves. What the real SDK would upload
 * is written to android.util.Log under the tag FirebaseAnalytics, which stands in for the server.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAnalytics {

    private static final String TAG = FirebaseAnalytics.class.getSimpleName();
    private static FirebaseAnalytics sInstance;

    private final Map<String, String> mUserProperties = new HashMap<>();
    private boolean mCollectionEnabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    /**
     * A null value stays in the map here, unlike Firebase, where null removes the property.
     */
    public synchronized void setUserProperty(String name, String value) {
        mUserProperties.put(name, value);
        Log.i(TAG, "userProperty " + name + "=" + value);
    }

    public synchronized void logEvent(String name, Bundle params) {
        if (mCollectionEnabled) {
            Log.i(TAG, "event=" + name + " data=" + params + " userProperties=" + mUserProperties);
        }
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }

    public synchronized void resetAnalyticsData() {
        mUserProperties.clear();
    }
}
