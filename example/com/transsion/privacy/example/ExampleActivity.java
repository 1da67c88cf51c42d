/*
 * Builds a screen with one Buy button, starts MarkPointUtil tracking for app id 2001 and asks for
 * consent through the GDPR dialog, and onStop submits what is cached. MarkPointUtil.init runs
 * before the other MarkPointUtil calls in onCreate, since TrackingTest shows that calls before
 * init throw IllegalStateException.
 */
package com.transsion.privacy.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import com.transsion.privacy.MarkPointUtil;
import com.transsion.transsion_gdpr.DefaultGdprCallback;

/** An app's screen as an app would write it: tracking starts here and consent is asked for. */
public class ExampleActivity extends Activity {
    private static final String TAG = "ExampleActivity";
    private static final int APP_ID = 2001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button buy = new Button(this);
        buy.setText("Buy");
        // The listener is only registered here; it runs on a click, after onCreate has returned
        // and init has run below.
        buy.setOnClickListener(view -> {
            Bundle item = new Bundle();
            item.putString("item", "coffee");
            // Going by TrackingTest's assertions, item becomes the clicked element, "shop" the
            // pageId and "example" the source of the Athena click event.
            MarkPointUtil.trackClick("buy_click", 1002L, item, null, "shop", "shop://main", "", "example");
            MarkPointUtil.trackDataFirebase("buy_click", item);
        });
        setContentView(buy);

        MarkPointUtil.init(this, "example", APP_ID);
        MarkPointUtil.registerContentObserver(this);
        // Once the user agrees, ConsentTest expects one Athena event gdpr_agree with this tid,
        // whose data maps privacy_version to the cloud's version name.
        MarkPointUtil.setGDPRPrivacyTid(1001L, "gdpr_agree", "privacy_version");
        MarkPointUtil.setCallback(new DefaultGdprCallback() {
            @Override
            public void onPositiveCallback(Activity activity) {
                Log.i(TAG, "the user agreed to the privacy policy");
                MarkPointUtil.trackData("consent_given", null, 1003L);
            }

            @Override
            public void onNegativeCallback(Activity activity) {
                Log.i(TAG, "the user disagreed");
            }
        });
        MarkPointUtil.wantToShowGdpr(this, getFragmentManager());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // ExampleHost takes the activity through stop so that this upload of cached events runs.
        MarkPointUtil.submitAll();
    }
}
