/*
 * Stand-in for the GDPR consent library's default callback, which no registry here serves: the two
 * link taps are handled here (the stand-in has no documents to open), the answers by subclasses.
 */
package com.transsion.transsion_gdpr;

import android.view.View;

public abstract class DefaultGdprCallback implements GdprCallback {
    @Override
    public void onUserAgreementCallback(View view) {
    }

    @Override
    public void onPrivacyAgreementCallback(View view) {
    }
}
