/*
 * Checks how MarkPointUtil routes events. It refuses calls before init, and trackData reaches both
 * AthenaAnalytics and FirebaseAnalytics unless the init flag or an invalid app id narrows this.
 * Other tests cover how the Athena page, click and common calls fill the event data, the Athena
 * settings passed on, setEnable and resetCache, the Firebase user properties set at init, and the
 * gate on debuggable apps. Athena events are read after a submit, Firebase events as soon as they
 * are logged.
 */
package com.transsion.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import com.transsion.athena.data.TrackData;
import com.transsion.athenacust.AthenaCust;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

public class TrackingTest extends AppState {

    private static Bundle bundle(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    /**
     * FirebaseAnalytics logs user properties under the same tag, so only lines starting with
     * event= count as events.
     */
    private static List<String> firebaseEvents() {
        List<String> events = new ArrayList<>();
        for (String message : firebaseSent()) {
            if (message.startsWith("event=")) {
                events.add(message);
            }
        }
        return events;
    }

    @Test
    public void callsBeforeInitThrow() {
        // AppState cleared the MarkPointImpl singleton, so no init has run in this test.
        assertThrows(IllegalStateException.class, () -> MarkPointUtil.trackData("open", null, 1L));
        assertThrows(IllegalStateException.class, () -> MarkPointUtil.setEnable(true));
    }

    @Test
    public void trackDataReachesEveryChosenBackend() {
        MarkPointUtil.init(context, "google", APP_ID);
        MarkPointUtil.setDebug(true);

        MarkPointUtil.trackData("open", bundle("from", "home"), 77L);
        MarkPointUtil.trackDataAthena("athena_only", new TrackData(bundle("k", "v")), 78L);
        MarkPointUtil.trackDataFirebase("firebase_only");
        MarkPointUtil.trackDataFirebase("firebase_bundle", bundle("x", "y"));

        // trackDataFirebase calls reach Firebase only, and with no bundle the data logs as null.
        // The Firebase checks use startsWith because each line ends with the user properties.
        assertEquals(Arrays.asList("event=open tid=77 data=Bundle[{from=home}]",
                "event=athena_only tid=78 data=Bundle[{k=v}]"), athenaSent());
        List<String> firebase = firebaseEvents();
        assertEquals(3, firebase.size());
        assertTrue(firebase.get(0).startsWith("event=open data=Bundle[{from=home}]"));
        assertTrue(firebase.get(1).startsWith("event=firebase_only data=null"));
        assertTrue(firebase.get(2).startsWith("event=firebase_bundle data=Bundle[{x=y}]"));
    }

    @Test
    public void flagPicksTheBackends() {
        MarkPointUtil.init(context, "google", APP_ID, MarkPointImpl.ONLY_ATHENA, true);
        MarkPointUtil.trackData("athena_event", null, 1L);
        MarkPointUtil.trackDataFirebase("dropped");
        assertEquals(1, athenaSent().size());
        assertTrue(firebaseEvents().isEmpty());

        // The helpers read the whole log, so the second half starts from an empty one.
        ShadowLog.clear();
        MarkPointUtil.init(context, "google", APP_ID, MarkPointImpl.ONLY_FIREBASE, true);
        MarkPointUtil.trackData("firebase_event", null, 2L);
        // Expected to be false, although the first init left an AthenaAnalytics instance under
        // APP_ID.
        assertFalse(MarkPointUtil.isTidEnable());
        assertTrue(athenaSent().isEmpty());
        assertEquals(1, firebaseEvents().size());
    }

    @Test
    public void invalidAppIdLeavesFirebaseOnly() {
        // With INVALID_APP_ID, Athena is never enabled, but Firebase still gets the event.
        MarkPointUtil.init(context, "google", MarkPointImpl.INVALID_APP_ID, true);
        MarkPointUtil.setDebug(true);
        MarkPointUtil.trackData("event", null, 3L);

        assertFalse(MarkPointUtil.isTidEnable());
        assertTrue(athenaSent().isEmpty());
        assertEquals(1, firebaseEvents().size());
    }

    @Test
    public void athenaPageClickAndCommonEvents() {
        MarkPointUtil.init(context, "google", APP_ID, false);
        Bundle info = bundle("info", "i");
        ArrayList<Bundle> list = new ArrayList<>(Arrays.asList(bundle("c", "1")));

        // Going by the assertions, the first bundle becomes the clicked element, the fifth
        // argument the pageId and the last the source.
        MarkPointUtil.trackClick("click", 1L, bundle("button", "ok"), info, "page", "url", "prev", "src");
        // Expected to log pageEnter=100 and scrollPX=30.
        MarkPointUtil.trackPV("pv", 2L, info, 100L, 200L, 30, "page", "url", "prev", "src");
        MarkPointUtil.trackCommon("common1", 3L, bundle("c", "1"), info, "page", "url", "prev", "src");
        MarkPointUtil.trackCommon("common2", 4L, list, info, "page", "url", "prev", "src");
        // Passing the list as info as well makes info log as [Bundle[{c=1}]].
        MarkPointUtil.trackCommon("common3", 5L, list, list, "page", "url", "prev", "src");
        MarkPointUtil.track(new AthenaCust("custom", 6L).setPageId("p6"));

        // AppState lifted the cache limit, so all six arrive, in call order.
        List<String> sent = athenaSent();
        assertEquals(6, sent.size());
        assertTrue(sent.get(0).startsWith("event=click tid=1 "));
        assertTrue(sent.get(0).contains("element=Bundle[{button=ok}]"));
        assertTrue(sent.get(0).contains("pageId=page"));
        assertTrue(sent.get(0).contains("source=src"));
        assertTrue(sent.get(1).contains("pageEnter=100"));
        assertTrue(sent.get(1).contains("scrollPX=30"));
        assertTrue(sent.get(2).startsWith("event=common1 tid=3 "));
        assertTrue(sent.get(3).contains("common=[Bundle[{c=1}]]"));
        assertTrue(sent.get(4).contains("info=[Bundle[{c=1}]]"));
        // Only setPageId filled this event's data.
        assertTrue(sent.get(5).startsWith("event=custom tid=6 data=Bundle[{pageId=p6}]"));
    }

    @Test
    public void athenaSettings() {
        MarkPointUtil.init(context, "google", APP_ID, MarkPointImpl.ALL_MARKPOINT, true, false);
        MarkPointUtil.setTest(true);
        MarkPointUtil.setPVTid(9L);
        // ConfigListener declares no methods, so an empty anonymous class is enough.
        MarkPointUtil.setConfigListener(new com.transsion.ga.AthenaAnalytics.ConfigListener() {
        });
        MarkPointUtil.setMaxCacheFileSize(1024);
        assertTrue(MarkPointUtil.isTidEnable());

        // With room for 2, the cache drops the oldest event. first and second fill it, the session
        // event pushes first out, and submitAll logs second, then session.
        MarkPointUtil.setMaxCacheSize(2);
        MarkPointUtil.trackData("first", null, 1L);
        MarkPointUtil.trackData("second", null, 2L);
        MarkPointUtil.changeSession(3L, bundle("session", "s"));
        MarkPointUtil.submitAll();
        List<String> sent = athenaSent();
        assertEquals(2, sent.size());
        assertTrue(sent.get(0).startsWith("event=second tid=2"));
        assertEquals("event=session tid=3 data=Bundle[{session=s}]", sent.get(1));
    }

    @Test
    public void setEnableAndResetCache() {
        MarkPointUtil.init(context, "google", APP_ID, MarkPointImpl.ALL_MARKPOINT, true);
        MarkPointUtil.trackData("cached", null, 1L);
        // Athena never receives "cached", which is cleared here, while Firebase got it at once.
        // Nothing sent while tracking is off reaches either backend.
        MarkPointUtil.resetCache();
        MarkPointUtil.setEnable(false);
        MarkPointUtil.trackData("while_off", null, 2L);
        assertFalse(MarkPointUtil.isTidEnable());
        assertTrue(athenaSent().isEmpty());
        assertTrue(firebaseEvents().get(0).startsWith("event=cached"));
        assertEquals(1, firebaseEvents().size());

        MarkPointUtil.setEnable(true);
        MarkPointUtil.trackData("back_on", null, 3L);
        assertEquals(1, athenaSent().size());
        // A null data argument is expected to reach Firebase as an empty Bundle.
        assertTrue(firebaseEvents().get(1).startsWith("event=back_on data=Bundle[{}] userProperties={}"));
    }

    @Test
    public void deviceUserPropertiesAtInit() {
        // ShadowStatFs uses 4096-byte blocks, so 1000 blocks are 4,096,000 bytes, expected as 4.10
        // MB. The memory of 3,000,000,000 bytes is expected as 3.00 GB. Both use units of 1000.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 500, 500);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.totalMem = 3_000_000_000L;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
        Locale.setDefault(Locale.GERMANY);

        MarkPointUtil.init(context, "playstore", APP_ID);

        String sent = joined(firebaseSent());
        assertTrue(sent.contains("userProperty Channel=playstore"));
        assertTrue(sent.contains("userProperty countryLanguage=de_DE"));
        assertTrue(sent.contains("userProperty emmcsize=4.10 MB"));
        assertTrue(sent.contains("userProperty memsize=3.00 GB"));
        assertTrue(sent.contains("userProperty Model=" + Build.MODEL));
    }

    @Test
    public void debuggableAppsAreNotTrackedUnlessDebugIsSet() {
        // Marking the app debuggable makes MarkPointUtil drop Firebase events until setDebug(true)
        // is called.
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        MarkPointUtil.init(context, "google", APP_ID);
        MarkPointUtil.trackDataFirebase("dropped");
        assertTrue(firebaseEvents().isEmpty());

        MarkPointUtil.setDebug(true);
        MarkPointUtil.trackDataFirebase("kept");
        assertEquals(1, firebaseEvents().size());
    }
}
