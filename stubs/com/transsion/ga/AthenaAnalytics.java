/*
 * Stand-in for the Athena analytics SDK, which no registry here serves. Events are cached while
 * tracking is enabled and "uploaded" by submitAll: each one is written to android.util.Log under
 * the tag AthenaAnalytics, which stands in for the upload server.
 */
package com.transsion.ga;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import com.transsion.athena.data.TrackData;

import java.util.ArrayDeque;

public class AthenaAnalytics {

    private static final String TAG = AthenaAnalytics.class.getSimpleName();

    public interface ConfigListener {
    }

    private static final SparseArray<AthenaAnalytics> sInstances = new SparseArray<>();
    private static final ArrayDeque<String> sCache = new ArrayDeque<>();
    private static boolean sEnabled = true;
    private static int sMaxCacheCount = Integer.MAX_VALUE;
    private static int sMaxCacheFileSize;
    private static boolean sDebug;
    private static boolean sTest;
    private static long sPVTid;
    private static ConfigListener sConfigListener;

    private AthenaAnalytics() {
    }

    public static synchronized void init(Context context, String channel, int appId, boolean debug,
                                         boolean diffCountry) {
        sDebug = debug;
        sInstances.put(appId, new AthenaAnalytics());
    }

    public static synchronized AthenaAnalytics getInstance(int appId) {
        return sInstances.get(appId);
    }

    public void track(String event, TrackData data, long tid) {
        cache(event, tid, data);
    }

    /** Caches one event while tracking is enabled; the oldest goes when the cache is full. */
    public static synchronized void cache(String event, long tid, Object data) {
        if (!sEnabled) {
            return;
        }
        while (sCache.size() >= sMaxCacheCount && !sCache.isEmpty()) {
            sCache.removeFirst();
        }
        sCache.addLast("event=" + event + " tid=" + tid + " data=" + data);
    }

    public static synchronized void enable(boolean enable) {
        sEnabled = enable;
        if (!enable) {
            sCache.clear();
        }
    }

    public static synchronized void submitAll() {
        while (!sCache.isEmpty()) {
            Log.i(TAG, sCache.removeFirst());
        }
    }

    public static void changeSession(long tid, Bundle dimen) {
        cache("session", tid, dimen);
    }

    public static synchronized boolean isTidEnable(int appId) {
        return sEnabled && sInstances.get(appId) != null;
    }

    public static synchronized void setMaxCacheCount(int count) {
        sMaxCacheCount = count;
    }

    public static void setMaxCacheFileSize(int size) {
        sMaxCacheFileSize = size;
    }

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void setTest(boolean test) {
        sTest = test;
    }

    public static void setPVTid(long pageTid) {
        sPVTid = pageTid;
    }

    public static void setConfigListener(ConfigListener listener) {
        sConfigListener = listener;
    }
}
