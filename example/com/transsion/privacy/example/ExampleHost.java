/*
 * Drives ExampleActivity once under Robolectric and prints the analytics log lines to stdout. The
 * RemoteConfigProvider is installed and given a policy version before the activity starts, because
 * onCreate already asks for the consent dialog. Then Agree is clicked in that dialog, the consent
 * state is printed, Buy is clicked and the activity is taken through stop so that onStop submits
 * the cached events.
 */
package com.transsion.privacy.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.hoffnung.cloudControl.RemoteConfigProvider;
import com.transsion.privacy.MarkPointUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;

/**
 * The smallest device for the example: the cloud-control app holds a privacy-policy version, the
 * user opens ExampleActivity, agrees in the consent dialog, taps Buy and leaves. It prints the
 * stand-ins' log; it is no test and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        String authority = "com.hoffnung.cloudControl.RemoteConfigProvider";
        Robolectric.setupContentProvider(RemoteConfigProvider.class, authority);
        ContentValues policy = new ContentValues();
        policy.put("os_common_gdpr_privacy_version", "{\"versionCodeT\":4,\"versionNameT\":\"20221101V4\"}");
        // The provider keys values by the ContentValues key and answers queries by the URI's last
        // path segment, so both carry the same name.
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://" + authority + "/config/os_common_gdpr_privacy_version"), policy);

        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        // setup() has already run onCreate, so the consent dialog is the latest dialog shown.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Agree");
        System.out.println("consent dialog: agreed=" + MarkPointUtil.getPrivacyAgreed(controller.get())
                + ", still showing=" + MarkPointUtil.isGdprFragmentShowing(controller.get().getFragmentManager()));
        tap(controller.get().getWindow().getDecorView(), "Buy");
        controller.pause().stop().destroy();
    }

    /**
     * FIND_VIEWS_WITH_TEXT matches case-insensitive substrings, so "Agree" also finds "Disagree",
     * and only exact matches are clicked. Idling the main looper afterwards runs the work the
     * click posted before the caller checks any state.
     */
    private static void tap(View root, String text) {
        ArrayList<View> views = new ArrayList<>();
        root.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : views) {
            if (text.contentEquals(((TextView) view).getText())) {
                view.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
