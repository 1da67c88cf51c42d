/*
 * Stand-in for the GDPR consent library's callback, which no registry here serves: the answers
 * and link taps of the consent dialog.
 */
package com.transsion.transsion_gdpr;

import android.app.Activity;
import android.view.View;

public interface GdprCallback {
    void onUserAgreementCallback(View view);

    void onPrivacyAgreementCallback(View view);

    void onPositiveCallback(Activity activity);

    void onNegativeCallback(Activity activity);
}
