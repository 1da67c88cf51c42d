/*
 * Stand-in for the GDPR consent library, which no registry here serves. The consent dialog is a
 * plain DialogFragment built in code: a line of terms, the user agreement and privacy policy
 * links, and Agree and Disagree buttons, each answered through the registered GdprCallback.
 */
package com.transsion.transsion_gdpr;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GdprUtil {

    private static final String TAG = "GdprFragment";
    private static GdprCallback sCallback;

    public static class GDPRConfig {
    }

    public static void init(GdprCallback callback) {
        sCallback = callback;
    }

    public static GdprCallback getCallback() {
        return sCallback;
    }

    public static void release() {
        sCallback = null;
    }

    public static void wantToShowGdpr(FragmentManager fragmentManager, GDPRConfig config) {
        wantToShowGdpr(fragmentManager, true, config);
    }

    public static void wantToShowGdpr(FragmentManager fragmentManager, boolean pinCancelDismissEnable,
                                      GDPRConfig config) {
        if (isGdprFragmentAdded(fragmentManager)) {
            return;
        }
        GdprFragment fragment = new GdprFragment();
        Bundle args = new Bundle();
        args.putBoolean("pinCancelDismissEnable", pinCancelDismissEnable);
        fragment.setArguments(args);
        fragment.show(fragmentManager, TAG);
        fragmentManager.executePendingTransactions();
    }

    public static void wantToHideGdpr(FragmentManager fragmentManager) {
        DialogFragment fragment = (DialogFragment) fragmentManager.findFragmentByTag(TAG);
        if (fragment != null) {
            fragment.dismissAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
    }

    public static boolean isGdprFragmentShowing(FragmentManager fragmentManager) {
        DialogFragment fragment = (DialogFragment) fragmentManager.findFragmentByTag(TAG);
        return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing();
    }

    public static boolean isGdprFragmentAdded(FragmentManager fragmentManager) {
        android.app.Fragment fragment = fragmentManager.findFragmentByTag(TAG);
        return fragment != null && fragment.isAdded();
    }

    public static class GdprFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final boolean pinCancelDismissEnable = getArguments().getBoolean("pinCancelDismissEnable", true);
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            TextView terms = new TextView(getActivity());
            terms.setText("We use analytics to improve the app. Please read and accept:");
            layout.addView(terms);

            TextView userAgreement = new TextView(getActivity());
            userAgreement.setText("User Agreement");
            userAgreement.setOnClickListener(v -> {
                if (sCallback != null) sCallback.onUserAgreementCallback(v);
            });
            layout.addView(userAgreement);

            TextView privacyPolicy = new TextView(getActivity());
            privacyPolicy.setText("Privacy Policy");
            privacyPolicy.setOnClickListener(v -> {
                if (sCallback != null) sCallback.onPrivacyAgreementCallback(v);
            });
            layout.addView(privacyPolicy);

            Button agree = new Button(getActivity());
            agree.setText("Agree");
            agree.setOnClickListener(v -> {
                dismissAllowingStateLoss();
                if (sCallback != null) sCallback.onPositiveCallback(getActivity());
            });
            layout.addView(agree);

            Button disagree = new Button(getActivity());
            disagree.setText("Disagree");
            disagree.setOnClickListener(v -> {
                if (pinCancelDismissEnable) dismissAllowingStateLoss();
                if (sCallback != null) sCallback.onNegativeCallback(getActivity());
            });
            layout.addView(disagree);

            Dialog dialog = new Dialog(getActivity());
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
