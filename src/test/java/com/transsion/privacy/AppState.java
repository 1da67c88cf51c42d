/*
 * Base for the Robolectric tests. Before each test it puts MarkPointUtil's and MarkPointImpl's
 * private statics back by reflection, releases GdprUtil, and re-enables AthenaAnalytics and
 * FirebaseAnalytics with an unlimited cache, so no test sees state left by another. The helpers
 * then read what each backend sent from ShadowLog, by tag.
 */
package com.transsion.privacy;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.transsion.ga.AthenaAnalytics;
import com.transsion.transsion_gdpr.GdprUtil;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric keeps static state between tests: each test starts as a freshly started app would,
 * and reads what the stand-ins sent from the log.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppState {
    static final int APP_ID = 2001;
    Context context;

    @Before
    public void freshProcess() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // With the singleton null, MarkPointUtil calls throw IllegalStateException until init
        // runs, which callsBeforeInitThrow relies on.
        setStatic(MarkPointImpl.class, "mMarkPointImpl", null);
        setStatic(MarkPointUtil.class, "mObserver", null);
        setStatic(MarkPointUtil.class, "mPrefs", null);
        setStatic(MarkPointUtil.class, "mPrefsName", null);
        setStatic(MarkPointUtil.class, "mPrefsMode", -1);
        // observerFollowsTheSystemSwitch changes the watched key, and systemSwitchOnNeedsNoDialog
        // needs user_experience back.
        setStatic(MarkPointUtil.class, "mPrivacySettingKey", "user_experience");
        setStatic(MarkPointUtil.class, "mNewVersionInfo", null);
        GdprUtil.release();
        AthenaAnalytics.enable(true);
        // athenaSettings caps the cache at 2, which would drop events in later tests.
        AthenaAnalytics.setMaxCacheCount(Integer.MAX_VALUE);
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(true);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** What Athena uploads once its cache is submitted. */
    static List<String> athenaSent() {
        // submitAll empties the cache into the log, and sent reads the whole log, so a second call
        // within one test also returns the earlier events.
        AthenaAnalytics.submitAll();
        return sent("AthenaAnalytics");
    }

    static List<String> firebaseSent() {
        return sent("FirebaseAnalytics");
    }

    private static List<String> sent(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    static String joined(List<String> messages) {
        return String.join("\n", messages);
    }
}
