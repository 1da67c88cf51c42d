/*
 * Checks MarkPointUtil's consent handling: where the agreement is stored, how a system settings
 * switch turns tracking on and off through the registered observer, when wantToShowGdpr shows the
 * dialog against the cloud policy version, and what the dialog's buttons and callback do. Each
 * test starts from AppState's reset. startApp then initialises all backends, installs an empty
 * RemoteConfigProvider and takes a FragmentManager from a resumed Activity. Dialogs are driven by
 * clicking their views and idling the main looper.
 */
package com.transsion.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.hoffnung.cloudControl.RemoteConfigProvider;
import com.transsion.transsion_gdpr.GdprCallback;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ConsentTest extends AppState {
    private static final String VERSION_KEY = "os_common_gdpr_privacy_version";
    private FragmentManager fragmentManager;

    @Before
    public void startApp() {
        MarkPointUtil.init(context, "google", APP_ID, MarkPointImpl.ALL_MARKPOINT, true);
        Robolectric.setupContentProvider(RemoteConfigProvider.class, "com.hoffnung.cloudControl.RemoteConfigProvider");
        fragmentManager = Robolectric.buildActivity(Activity.class).setup().get().getFragmentManager();
    }

    /**
     * For example, cloudVersion(4, "20221101V4") stores
     * {"versionCodeT":4,"versionNameT":"20221101V4"} under os_common_gdpr_privacy_version, the key
     * the consent checks read.
     */
    private void cloudVersion(int code, String name) {
        ContentValues values = new ContentValues();
        values.put(VERSION_KEY, "{\"versionCodeT\":" + code + ",\"versionNameT\":\"" + name + "\"}");
        context.getContentResolver().insert(
                Uri.parse("content://com.hoffnung.cloudControl.RemoteConfigProvider/config/" + VERSION_KEY), values);
    }

    /** The system turns its user-experience switch, which notifies the observers. */
    private void systemSwitch(String key, int value) {
        Settings.System.putInt(context.getContentResolver(), key, value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looks only in the most recent dialog and clicks exact text matches only, so "Agree" does not
     * also click "Disagree".
     */
    private static void tap(String text) {
        ArrayList<View> views = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : views) {
            if (text.contentEquals(((TextView) view).getText())) {
                view.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storedPrivacyAgreement() {
        MarkPointUtil.savePrivacyAgreed(context);
        assertTrue(MarkPointUtil.getPrivacyAgreed(context));

        // Naming a file switches to it, and nothing is saved there yet, so the agreement saved in
        // the default file no longer counts.
        MarkPointUtil.setPrefs("consent", Context.MODE_PRIVATE);
        assertFalse(MarkPointUtil.getPrivacyAgreed(context));
        MarkPointUtil.savePrivacyAgreed(context);
        MarkPointUtil.updPrivacyVersionCode(context, 5);
        SharedPreferences consent = context.getSharedPreferences("consent", Context.MODE_PRIVATE);
        assertTrue(consent.getBoolean("new_agreed_privacy", false));
        // Both the agreement and updPrivacyVersionCode's value land in the current file, under
        // new_agreed_privacy and new_agreed_privacy_version.
        assertEquals(5, consent.getInt("new_agreed_privacy_version", 0));

        SharedPreferences own = context.getSharedPreferences("own", Context.MODE_PRIVATE);
        MarkPointUtil.setPrefs(own);
        assertFalse(MarkPointUtil.getPrivacyAgreed(context));
        MarkPointUtil.savePrivacyAgreed(context);
        assertTrue(own.getBoolean("new_agreed_privacy", false));
        MarkPointUtil.resetPrivacyAgreedStatus(context);
        assertFalse(MarkPointUtil.getPrivacyAgreed(context));
    }

    @Test
    public void observerFollowsTheSystemSwitch() {
        String key = "itel_user_analysis_enable";
        List<Boolean> appObserver = new ArrayList<>();
        // After this call the test drives itel_user_analysis_enable instead of the default
        // user_experience key, and expects the observer to watch it.
        MarkPointUtil.setZhanXunPrivacySettingKey();
        MarkPointUtil.registerContentObserver(context);
        // An app observer registered this way is expected to get its own onChange, one after the
        // first switch.
        MarkPointUtil.registerContentObserver(context, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                appObserver.add(selfChange);
            }
        });
        MarkPointUtil.trackData("cached", null, 1L);

        systemSwitch(key, 0);
        assertFalse(MarkPointUtil.isTidEnable());
        // Expected to be empty: the cached event is lost when tracking goes off, as
        // AthenaAnalytics.enable(false) clears its cache.
        assertTrue(athenaSent().isEmpty());
        assertEquals(1, appObserver.size());

        systemSwitch(key, 1);
        assertTrue(MarkPointUtil.isTidEnable());

        // With an agreement saved, the next change is expected to turn tracking on, even though
        // setEnable(false) ran and the switch reads 0.
        MarkPointUtil.savePrivacyAgreed(context);
        MarkPointUtil.setEnable(false);
        systemSwitch(key, 0);
        assertTrue(MarkPointUtil.isTidEnable());

        MarkPointUtil.resetPrivacyAgreedStatus(context);
        systemSwitch(key, 1);
        MarkPointUtil.unRegisterObserver(context);
        systemSwitch(key, 0);
        assertTrue(MarkPointUtil.isTidEnable());
    }

    @Test
    public void consentIsAskedWhenNeeded() {
        cloudVersion(4, "20221101V4");
        MarkPointUtil.setGDPRPrivacyTid(55L, "gdpr_agree", "policy_version");
        MarkPointUtil.trackData("before_consent", null, 1L);

        // With cloud version 4 and no agreement saved, the dialog is expected to show, tracking to
        // be off and the before_consent event to be lost.
        MarkPointUtil.wantToShowGdpr(context, fragmentManager);
        assertFalse(MarkPointUtil.isTidEnable());
        assertTrue(athenaSent().isEmpty());
        assertTrue(MarkPointUtil.isGdprFragmentShowing(fragmentManager));

        // Agree saves the agreement, turns tracking on, removes the dialog and caches one
        // gdpr_agree event with tid 55, whose policy_version is the cloud version name.
        tap("Agree");
        assertTrue(MarkPointUtil.getPrivacyAgreed(context));
        assertTrue(MarkPointUtil.isTidEnable());
        assertFalse(MarkPointUtil.isGdprFragmentAdded(fragmentManager));
        assertEquals(Collections.singletonList("event=gdpr_agree tid=55 data=Bundle[{policy_version=20221101V4}]"),
                athenaSent());

        MarkPointUtil.setEnable(false);
        // After agreeing to version 4, no dialog is expected, and the call turns tracking back on
        // despite setEnable(false).
        MarkPointUtil.wantToShowGdpr(context, fragmentManager, false);
        assertTrue(MarkPointUtil.isTidEnable());
        assertFalse(MarkPointUtil.isGdprFragmentAdded(fragmentManager));

        // A newer cloud version 5 voids the agreement. The call is expected to clear it, already
        // store 5 as the version code in the file named after the package, turn tracking off and
        // show the dialog again.
        cloudVersion(5, "20230101V5");
        MarkPointUtil.wantToShowGdpr(context, fragmentManager, null);
        assertFalse(MarkPointUtil.getPrivacyAgreed(context));
        assertEquals(5, context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getInt("new_agreed_privacy_version", 0));
        assertFalse(MarkPointUtil.isTidEnable());
        assertTrue(MarkPointUtil.isGdprFragmentShowing(fragmentManager));
    }

    @Test
    public void systemSwitchOnNeedsNoDialog() {
        // user_experience is the key that AppState restores. With it at 1, the call is expected to
        // enable tracking with no dialog and no saved agreement.
        Settings.System.putInt(context.getContentResolver(), "user_experience", 1);
        MarkPointUtil.setEnable(false);

        MarkPointUtil.wantToShowGdpr(context, fragmentManager, true, null);
        assertTrue(MarkPointUtil.isTidEnable());
        assertFalse(MarkPointUtil.isGdprFragmentAdded(fragmentManager));
    }

    @Test
    public void asyncLookupReachesTheSameDecision() throws InterruptedException {
        cloudVersion(4, "20221101V4");
        // savePrivacyAgreed stores no version code, and the test expects this agreement to be
        // cleared against cloud version 4 and the dialog shown, as in the synchronous path.
        MarkPointUtil.savePrivacyAgreed(context);

        MarkPointUtil.wantToShowGdprAsync(context, fragmentManager, true);
        // The lookup finishes off the main thread, so this polls at most 250 times 20 ms, 5
        // seconds in all. It idles the main looper each round so the posted fragment commits, and
        // stops as soon as the fragment is added.
        for (int i = 0; i < 250 && !MarkPointUtil.isGdprFragmentAdded(fragmentManager); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(MarkPointUtil.isGdprFragmentShowing(fragmentManager));
        assertFalse(MarkPointUtil.getPrivacyAgreed(context));
        assertFalse(MarkPointUtil.isTidEnable());
    }

    @Test
    public void dialogShownAndHiddenDirectly() {
        MarkPointUtil.setCallback(null);
        MarkPointUtil.wantToShowGdpr(fragmentManager, false);
        // Two show calls in a row must leave a single fragment in the manager.
        MarkPointUtil.wantToShowGdpr(fragmentManager);
        assertTrue(MarkPointUtil.isGdprFragmentAdded(fragmentManager));
        assertTrue(MarkPointUtil.isGdprFragmentShowing(fragmentManager));
        assertEquals(1, fragmentManager.getFragments().size());

        // With no callback set, Disagree leaves the dialog up, so Agree can still be clicked.
        tap("Disagree");
        assertTrue(MarkPointUtil.isGdprFragmentShowing(fragmentManager));
        tap("Agree");
        assertTrue(MarkPointUtil.getPrivacyAgreed(context));
        assertFalse(MarkPointUtil.isGdprFragmentAdded(fragmentManager));

        MarkPointUtil.resetPrivacyAgreedStatus(context);
        // After release, hide removes the fragment shown just before it, and a dialog shown afresh
        // is expected not to save the agreement when Agree is clicked.
        MarkPointUtil.release();
        MarkPointUtil.wantToShowGdpr(fragmentManager, null);
        MarkPointUtil.wantToHideGdpr(fragmentManager);
        assertFalse(MarkPointUtil.isGdprFragmentAdded(fragmentManager));
        assertFalse(MarkPointUtil.isGdprFragmentShowing(fragmentManager));
        MarkPointUtil.wantToShowGdpr(fragmentManager, true, null);
        tap("Agree");
        assertFalse(MarkPointUtil.getPrivacyAgreed(context));
    }

    @Test
    public void appCallbackGetsTheAnswers() {
        List<String> calls = new ArrayList<>();
        // Each button reaches its callback in order. onPositiveCallback already reads true, so the
        // agreement is saved before it runs.
        MarkPointUtil.setCallback(new GdprCallback() {
            public void onUserAgreementCallback(View view) {
                calls.add("user agreement");
            }

            public void onPrivacyAgreementCallback(View view) {
                calls.add("privacy policy");
            }

            public void onPositiveCallback(Activity activity) {
                calls.add("agree, saved " + MarkPointUtil.getPrivacyAgreed(activity));
            }

            public void onNegativeCallback(Activity activity) {
                calls.add("disagree");
            }
        });
        MarkPointUtil.setGDPRPrivacyTid(7L, "gdpr", "version");
        MarkPointUtil.wantToShowGdpr(context, fragmentManager, false);

        tap("User Agreement");
        tap("Privacy Policy");
        tap("Disagree");
        tap("Agree");
        assertEquals(Arrays.asList("user agreement", "privacy policy", "disagree", "agree, saved true"), calls);
        // No cloud value was set, so the logged version name is expected to be 20210705V3.
        assertEquals(Collections.singletonList("event=gdpr tid=7 data=Bundle[{version=20210705V3}]"), athenaSent());
    }
}
