/*
 * Wraps a tracking engine singleton, MarkPointImpl, and gates it behind user consent. Consent
 * counts when a system setting reads 1 or when the stored "agreed" flag is true and no newer
 * policy version exists. The newer version comes from a JSON string read through a content
 * provider and is compared with a version code kept in SharedPreferences; a newer one clears the
 * stored agreement. When consent is missing, tracking is disabled, its cache reset, and the
 * consent dialog is shown through GdprUtil; an accepting callback stores agreement, re-enables
 * tracking and sends one event carrying the policy version name. Tracking calls at the end forward
 * unchanged to MarkPointImpl.
 */
package com.transsion.privacy;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.lifecycle.LifecycleObserver;

import com.transsion.athena.data.TrackData;
import com.transsion.athenacust.AthenaCust;
import com.transsion.ga.AthenaAnalytics;
import com.transsion.transsion_gdpr.DefaultGdprCallback;
import com.transsion.transsion_gdpr.GdprCallback;
import com.transsion.transsion_gdpr.GdprUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public class MarkPointUtil implements LifecycleObserver {
    /**
     * Baseline policy version: read when no version is stored yet, and returned when the fetched
     * JSON has no usable versionCodeT.
     */
    public static final int defaultVersionCode = 3;

    /**
     * -1 marks "no mode configured"; getSP then falls back to the package-named private file.
     */
    private static int mPrefsMode = -1;
    private static String mPrefsName;
    /**
     * When set through setPrefs(SharedPreferences), this instance wins over any name/mode pair.
     */
    private static SharedPreferences mPrefs;
    private static UserExperienceContentObserver mObserver;
    /**
     * Read each time the system switch is checked or an observer is registered, so
     * setZhanXunPrivacySettingKey must run before registerContentObserver and the show calls to
     * take effect.
     */
    private static String mPrivacySettingKey = MarkPointUtil.KEY_USER_EXPERIENCE;
    private static final String KEY_AGREED_PRIVACY = "agreed_privacy";
    private static final String KEY_NEW_AGREED_PRIVACY = "new_agreed_privacy";
    private static final String KEY_NEW_AGREED_PRIVACY_VERSION = "new_agreed_privacy_version";
    private static final String KEY_USER_EXPERIENCE = "user_experience";
    private static final String KEY_ZHANXUN_USER_EXPERIENCE = "itel_user_analysis_enable";
    /**
     * The setting name is appended to this base to form the query Uri, e.g.
     * ".../config/os_common_gdpr_privacy_version".
     */
    private static final String URI_CLOUD_CONTROL = "content://com.hoffnung.cloudControl.RemoteConfigProvider/config/";
    private static final String defaultVersionName = "20210705V3";
    /**
     * Shared between the version check and the upload step; it keeps the last fetched JSON so the
     * event can carry its version name.
     */
    private static String mNewVersionInfo;
    /**
     * Tid, event key and bundle key for the consent event; until setGDPRPrivacyTid runs they stay
     * 0 and empty.
     */
    private static long mPrivacyTid = 0L;
    private static String mPrivacyKey = "";
    private static String mPrivacyVersionKey = "";

    public static void init(Context context, String channel, int appId) {
        MarkPointImpl.getInstance().init(context, channel, appId);
    }

    public static void init(Context context, String channel, int appId, boolean isDiffCountry) {
        MarkPointImpl.getInstance().init(context, channel, appId, isDiffCountry);
    }

    public static void init(Context context, String channel, int appId, int flag) {
        MarkPointImpl.getInstance().init(context, channel, appId, flag);
    }

    public static void init(Context context, String channel, int appId, boolean isDiffCountry, int flag) {
        MarkPointImpl.getInstance().init(context, channel, appId, isDiffCountry, flag);
    }

    public static void init(Context context, String channel, int appId, int flag, boolean isDebug) {
        MarkPointImpl.getInstance().init(context, channel, appId, flag, isDebug);
    }

    public static void init(Context context, String channel, int appId, int flag, boolean isDebug, boolean isDiffCountry) {
        MarkPointImpl.getInstance().init(context, channel, appId, flag, isDebug, isDiffCountry);
    }

    public static void setZhanXunPrivacySettingKey() {
        mPrivacySettingKey = KEY_ZHANXUN_USER_EXPERIENCE;
    }

    // ====================== GDPR埋点 start =========================
    public static void setGDPRPrivacyTid(long tid, String key, String versionKey) {
        mPrivacyTid = tid;
        mPrivacyKey = key;
        mPrivacyVersionKey = versionKey;
    }


    /**
     * Does not cache what it opens; each call without an injected instance asks the Context again,
     * so changing setPrefs later redirects later reads and writes.
     */
    private static SharedPreferences getSP(Context context) {
        if (mPrefs != null) {
            return mPrefs;
        }

        // Both a non-empty name and a mode other than -1 are needed; setting only one leaves the
        // default file in use.
        if(mPrefsName == null || "".equals(mPrefsName) || mPrefsMode == -1) {

            return context.getSharedPreferences(context.getPackageName(),
                    Context.MODE_PRIVATE);
        } else {

            return context.getSharedPreferences(
                    mPrefsName,
                    mPrefsMode);
        }
    }


    public static void setPrefs(String prefsName, int prefsMode) {
        mPrefsName = prefsName;
        mPrefsMode = prefsMode;
    }

    public static void setPrefs(SharedPreferences prefs) {
        mPrefs = prefs;
    }

    public static boolean getPrivacyAgreed(Context context) {
        return getSP(context).getBoolean(KEY_NEW_AGREED_PRIVACY, false);
    }

    public static void savePrivacyAgreed(Context context) {
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.putBoolean(KEY_NEW_AGREED_PRIVACY, true);
        editor.apply();
    }

    public static void resetPrivacyAgreedStatus(Context context) {
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.putBoolean(KEY_NEW_AGREED_PRIVACY, false);
        editor.apply();
    }

    /**
     * Stores the policy version the agreement now applies to; hasNewVersion compares against this
     * value.
     */
    public static void updPrivacyVersionCode(Context context, int version) {
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.putInt(KEY_NEW_AGREED_PRIVACY_VERSION, version);
        editor.apply();
    }

    /**
     * Re-evaluates consent whenever the observed system setting changes, using the same rule as
     * showGdpr minus the version check.
     */
    public static class UserExperienceContentObserver extends ContentObserver {
        //为了防止引起内存泄露，需要使用弱引用
        private WeakReference<Context> mContext;

        public UserExperienceContentObserver(Context context) {
            // No Handler is passed, so notifications are not posted to any looper.
            super(null);
            // Only a weak reference is kept, so a destroyed Activity can be collected; a cleared
            // reference makes onChange return without touching tracking.
            mContext = new WeakReference<>(context);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.i("MarkPointUtil", "onchange: " + selfChange);
            Context context = mContext.get();
            if (null == context) {
                return;
            }

            // Tracking is turned off and its cache dropped only when both the system switch and
            // the stored agreement are off; either one alone keeps it enabled.
            if (!getIsPrivacyEnable(context) && !getPrivacyAgreed(context)) {
                MarkPointImpl.getInstance().setEnable(false);
                MarkPointImpl.getInstance().resetCache();
            } else {
                MarkPointImpl.getInstance().setEnable(true);
            }
        }
    }

    public static void registerContentObserver(Context context, ContentObserver observer) {
        // The Uri is resolved from mPrivacySettingKey at this moment, and false means changes to
        // child Uris are not reported.
        context.getContentResolver().registerContentObserver(Settings.System
                        .getUriFor(mPrivacySettingKey),
                false, observer);
    }

    public static void registerContentObserver(Context context) {
        // A single observer is created on first use and reused; it keeps its weak reference to
        // that first context even when later calls pass a different one.
        if (null == mObserver) {
            mObserver = new UserExperienceContentObserver(context);
        }
        registerContentObserver(context, mObserver);
    }

    public static void unRegisterObserver(Context context) {
        // mObserver is not cleared here, so a later registerContentObserver registers the same
        // instance again.
        if (null != mObserver) {
            context.getContentResolver().unregisterContentObserver(mObserver);
        }
    }

    private static boolean getIsPrivacyEnable(Context context) {
        final ContentResolver contentResolver = context.getContentResolver();
        // A missing setting counts as 0, so only an explicit 1 means the system switch is on.
        return Settings.System.getInt(contentResolver, mPrivacySettingKey, 0) == 1;
    }

    public static void wantToShowGdpr(FragmentManager fragmentManager) {
        wantToShowGdpr(fragmentManager, null);
    }

    public static void wantToShowGdpr(FragmentManager fragmentManager, GdprUtil.GDPRConfig gdprConfig) {
        GdprUtil.wantToShowGdpr(fragmentManager, gdprConfig);
    }


    /**
     * 系统开关打开时直接启用埋点，否则在有新版本或尚未同意时展示条款
     */
    public static void wantToShowGdpr(Context context, FragmentManager fragmentManager) {
        // Defaults pinCancelDismissEnable to true and passes no config.
        wantToShowGdpr(context, fragmentManager, true, null);
    }

    public static void wantToShowGdpr(Context context, FragmentManager fragmentManager, GdprUtil.GDPRConfig gdprConfig) {
        showGdpr(context, fragmentManager, true, gdprConfig);
    }

    public static void wantToShowGdpr(FragmentManager fragmentManager, boolean pinCancelDismissEnable) {
        wantToShowGdpr(fragmentManager, pinCancelDismissEnable, null);
    }

    public static void wantToShowGdpr(FragmentManager fragmentManager, boolean pinCancelDismissEnable, GdprUtil.GDPRConfig gdprConfig) {
        GdprUtil.wantToShowGdpr(fragmentManager, pinCancelDismissEnable, gdprConfig);
    }

    public static void wantToShowGdpr(Context context, FragmentManager fragmentManager, boolean pinCancelDismissEnable) {
        wantToShowGdpr(context, fragmentManager, pinCancelDismissEnable, null);
    }

    public static void wantToShowGdpr(Context context, FragmentManager fragmentManager, boolean pinCancelDismissEnable, GdprUtil.GDPRConfig gdprConfig) {
        showGdpr(context, fragmentManager, pinCancelDismissEnable, gdprConfig);
    }

    public static void wantToShowGdprAsync(Context context, FragmentManager fragmentManager, boolean pinCancelDismissEnable, GdprUtil.GDPRConfig gdprConfig) {
        showGdprAsync(context, fragmentManager, pinCancelDismissEnable, gdprConfig);
    }

    public static void wantToShowGdprAsync(Context context, FragmentManager fragmentManager, boolean pinCancelDismissEnable) {
        showGdprAsync(context, fragmentManager, pinCancelDismissEnable);
    }

    public static void wantToHideGdpr(FragmentManager fragmentManager) {
        GdprUtil.wantToHideGdpr(fragmentManager);
    }

    public static boolean isGdprFragmentShowing(FragmentManager fragmentManager) {
        return GdprUtil.isGdprFragmentShowing(fragmentManager);
    }

    public static boolean isGdprFragmentAdded(FragmentManager fragmentManager) {
        return GdprUtil.isGdprFragmentAdded(fragmentManager);
    }

    /* ========
     *  gdpr 相关代码
     *  =======
     */
    public static void setCallback(GdprCallback callback) {
        // A null callback installs the default one that only records agreement; a non-null one is
        // wrapped so agreement is still recorded before the caller is notified.
        GdprCallback gdprCallback;
        if (callback == null) {
            gdprCallback = new MarkPointDefaultGdprCallback();
        } else {
            gdprCallback = new MarkPointGdprCallback(callback);
        }
        GdprUtil.init(gdprCallback);
    }

    public static void release() {
        GdprUtil.release();
    }

    /**
     * 使用默认的用户条款
     */
    private static void showGdpr(Context context, FragmentManager fragmentManager, boolean pinCancelDismissEnable) {
        showGdpr(context, fragmentManager, pinCancelDismissEnable, null);
    }

    /**
     * The system switch wins outright: when it is on, no version check or dialog happens.
     */
    private static void showGdpr(Context context, FragmentManager fragmentManager, boolean pinCancelDismissEnable, GdprUtil.GDPRConfig gdprConfig) {
        if (getIsPrivacyEnable(context)) {
            MarkPointImpl.getInstance().setEnable(true);
            return;
        }

        // 更新后的隐私政策内容
        if (!hasNewVersion(context) && getPrivacyAgreed(context)) {
            MarkPointImpl.getInstance().setEnable(true);
        } else {
            MarkPointImpl.getInstance().setEnable(false);
            MarkPointImpl.getInstance().resetCache();

            // Installs the default callback when none exists, so accepting the dialog still
            // records agreement and re-enables tracking.
            if (GdprUtil.getCallback() == null) {
                GdprUtil.init(new MarkPointDefaultGdprCallback());
            }

            GdprUtil.wantToShowGdpr(fragmentManager, pinCancelDismissEnable, gdprConfig);
        }
    }

    private static void showGdprAsync(final Context context, final FragmentManager fragmentManager, final boolean pinCancelDismissEnable) {
        showGdprAsync(context, fragmentManager, pinCancelDismissEnable, null);
    }

    /**
     * Same decision as showGdpr, but the provider query runs on a short-lived HandlerThread, and
     * the enable/dialog step is posted back to the main looper where the FragmentManager can be
     * used.
     */
    private static void showGdprAsync(final Context context, final FragmentManager fragmentManager, final boolean pinCancelDismissEnable, final GdprUtil.GDPRConfig gdprConfig) {
        if (getIsPrivacyEnable(context)) {
            MarkPointImpl.getInstance().setEnable(true);
            return;
        }

        HandlerThread thread = new HandlerThread("dealPrivacy");
        thread.start();
        Handler childHandler = new Handler(thread.getLooper());
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        childHandler.post(new Runnable() {
            @Override
            public void run() {
                // This call also writes preferences and mNewVersionInfo from the background thread
                // before the main-thread step reads them.
                final boolean hasNewVersion = hasNewVersion(context);

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 更新后的隐私政策内容
                        if (!hasNewVersion && getPrivacyAgreed(context)) {
                            MarkPointImpl.getInstance().setEnable(true);
                        } else {
                            MarkPointImpl.getInstance().setEnable(false);
                            MarkPointImpl.getInstance().resetCache();

                            if (GdprUtil.getCallback() == null) {
                                GdprUtil.init(new MarkPointDefaultGdprCallback());
                            }

                            GdprUtil.wantToShowGdpr(fragmentManager, pinCancelDismissEnable, gdprConfig);
                        }
                        // The worker thread is stopped only after the main-thread work has run, so
                        // one thread exists per async call until then.
                        thread.quitSafely();
                    }
                });
            }
        });
    }

    /**
     * Has side effects: on a newer version it clears the stored agreement and stores the new code,
     * so a second call for the same version returns false. Example: stored code 3, cloud JSON
     * {"versionCodeT":4}; 4 > 3 resets agreement, stores 4 and returns true; the next call
     * compares 4 > 4 and returns false.
     */
    private static boolean hasNewVersion(Context context) {
        mNewVersionInfo = getPrivacyVersionInfo(context);
        // A null or empty result means no cloud version, which never forces the dialog on its own.
        if (TextUtils.isEmpty(mNewVersionInfo)) {
            return false;
        }

        final int newVersion = getVersionCode(mNewVersionInfo);

        // 需要更新隐私条款
        if (newVersion > getSP(context).getInt(KEY_NEW_AGREED_PRIVACY_VERSION, defaultVersionCode)) {
            resetPrivacyAgreedStatus(context);
            updPrivacyVersionCode(context, newVersion);

            return true;
        }

        return false;
    }

    // 获取云控上的隐私政策信息
    private static String getPrivacyVersionInfo(Context context) {
        String key = "os_common_gdpr_privacy_version";
        Uri url = Uri.parse(URI_CLOUD_CONTROL + key);
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(url, null, null, null, null);
        // Only the first row is read; with no cursor or no row the method returns whatever
        // mNewVersionInfo held from an earlier call.
        if (cursor != null && cursor.moveToNext()) {
            int index = cursor.getColumnIndex(key);
            mNewVersionInfo = cursor.getString(index);
        }
        if (cursor != null) {
            cursor.close();
        }

        return mNewVersionInfo;
    }

    /**
     * Any parse failure or missing key yields defaultVersionCode, which keeps hasNewVersion false
     * against the default stored value.
     */
    private static int getVersionCode(String info) {
        try {
            JSONObject ob = new JSONObject(info);
            return ob.getInt("versionCodeT");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return defaultVersionCode;
    }

    /**
     * Both an empty versionNameT and any parse error, including absent info, fall back to
     * defaultVersionName.
     */
    private static String getVersionName(String info) {
        try {
            JSONObject ob = new JSONObject(info);
            String newVersion = ob.getString("versionNameT");

            if (TextUtils.isEmpty(newVersion)) {
                newVersion = defaultVersionName;
            }

            return newVersion;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return defaultVersionName;
    }

    private static class MarkPointDefaultGdprCallback extends DefaultGdprCallback {
        @Override
        public void onPositiveCallback(Activity activity) {
            // Uses the context held by MarkPointImpl, so init must have run before the dialog is
            // accepted.
            savePrivacyAgreed(MarkPointImpl.getInstance().getContext());
            MarkPointImpl.getInstance().setEnable(true);
            uploadGdprMarkPoint();
        }

        @Override
        public void onNegativeCallback(Activity activity) {
        }
    }

    private static class MarkPointGdprCallback implements GdprCallback {

        private final GdprCallback mCallback;

        public MarkPointGdprCallback(GdprCallback callback) {
            this.mCallback = callback;
        }

        @Override
        public void onUserAgreementCallback(View view) {
            this.mCallback.onUserAgreementCallback(view);
        }

        @Override
        public void onPrivacyAgreementCallback(View view) {
            this.mCallback.onPrivacyAgreementCallback(view);
        }

        @Override
        public void onNegativeCallback(Activity activity) {
            this.mCallback.onNegativeCallback(activity);
        }

        /**
         * Agreement is saved and tracking enabled before the caller's callback runs, so the caller
         * already sees tracking on; the consent event is sent only afterwards.
         */
        @Override
        public void onPositiveCallback(Activity activity) {
            savePrivacyAgreed(MarkPointImpl.getInstance().getContext());
            MarkPointImpl.getInstance().setEnable(true);
            this.mCallback.onPositiveCallback(activity);
            uploadGdprMarkPoint();
        }
    }

    /**
     * Sends one event under mPrivacyKey whose bundle maps mPrivacyVersionKey to the version name
     * of the last fetched policy; any failure while building or sending is caught and printed
     * rather than thrown into the dialog callback.
     */
    private static void uploadGdprMarkPoint() {
        try {
            Bundle bundle = new Bundle();
            bundle.putString(mPrivacyVersionKey, getVersionName(mNewVersionInfo));
            trackData(mPrivacyKey, bundle, mPrivacyTid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * =============================== MarkPoint =================================
     */
    public static void setEnable(boolean enable) {
        MarkPointImpl.getInstance().setEnable(enable);
    }

    public static void resetCache() {
        MarkPointImpl.getInstance().resetCache();
    }

    public static void trackData(String tag, Bundle data, long tid) {
        MarkPointImpl.getInstance().trackData(tag, data, tid);
    }

    public static void trackDataAthena(String tag, TrackData data, long tid){
        MarkPointImpl.getInstance().trackDataAthena(tag, data, tid);
    }

    public static void trackDataFirebase(String tag, Bundle data){
        MarkPointImpl.getInstance().trackDataFirebase(tag, data);
    }

    public static void trackDataFirebase(String tag){
        // The tag-only form forwards a null bundle.
        MarkPointImpl.getInstance().trackDataFirebase(tag, null);
    }

    public static void setTest(boolean test) {
        MarkPointImpl.getInstance().setTest(test);
    }

    public static void setDebug(boolean debug) {
        MarkPointImpl.getInstance().setDebug(debug);
    }

    public static void setPVTid(long pvTid) {
        MarkPointImpl.getInstance().setPVTid(pvTid);
    }

    public static void trackClick(String key, long tid, Bundle element, Bundle info, String pageId, String pageUrl, String prePageUrl, String source) {
        MarkPointImpl.getInstance().trackClick(key, tid, element, info, pageId, pageUrl, prePageUrl, source);
    }

    public static void trackPV(String key, long tid, Bundle info, long pageEnter, long pageExit, int scrollPX, String pageId, String pageUrl, String prePageUrl, String source) {
        MarkPointImpl.getInstance().trackPV(key, tid, info, pageEnter, pageExit, scrollPX, pageId, pageUrl, prePageUrl, source);
    }

    public static void trackCommon(String key, long tid, Bundle commonData, Bundle info, String pageId, String pageUrl, String prePageUrl, String source) {
        MarkPointImpl.getInstance().trackCommon(key, tid, commonData, info, pageId, pageUrl, prePageUrl, source);
    }
    public static void trackCommon(String key, long tid, ArrayList<Bundle> commonData, Bundle info, String pageId, String pageUrl, String prePageUrl, String source) {
        MarkPointImpl.getInstance().trackCommon(key, tid, commonData, info, pageId, pageUrl, prePageUrl, source);
    }
    public static void trackCommon(String key, long tid, ArrayList<Bundle> commonData, ArrayList<Bundle> info, String pageId, String pageUrl, String prePageUrl, String source) {
        MarkPointImpl.getInstance().trackCommon(key, tid, commonData, info, pageId, pageUrl, prePageUrl, source);
    }

    public static void track(AthenaCust athenaCust) {
        MarkPointImpl.getInstance().track(athenaCust);
    }

    public static void setConfigListener(AthenaAnalytics.ConfigListener configListener) {
        MarkPointImpl.getInstance().setConfigListener(configListener);
    }

    public static void setMaxCacheSize(int maxCacheSize) {
        // The public name says size, but the value is passed on as a maximum cache count.
        MarkPointImpl.getInstance().setMaxCacheCount(maxCacheSize);
    }

    public static void setMaxCacheFileSize(int maxCacheFileSize) {
        MarkPointImpl.getInstance().setMaxCacheFileSize(maxCacheFileSize);
    }

    public static void changeSession(long tid, Bundle data) {
        MarkPointImpl.getInstance().changeSession(tid, data);
    }

    public static void submitAll() {
        MarkPointImpl.getInstance().submitAll();
    }

    public static boolean isTidEnable() {
        return MarkPointImpl.getInstance().isTidEnable();
    }
}
