/*
 * Sends events to Firebase Analytics and, on construction, tags the Firebase user with device and
 * app properties. The Firebase handle, the context and the device facts live in static fields, so
 * each construction overwrites them for every instance. The debug override is kept per instance.
 * Tracking calls return early when there is no handle or when isIllegal rejects the build or run,
 * while setEnable and resetCache need only the handle.
 */
package com.transsion.privacy;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.format.Formatter;

import androidx.annotation.RequiresApi;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.Locale;

class FirebaseImpl implements MarkPointInterface {

    /**
     * Static and reassigned by every constructor, so all instances share the most recently created
     * handle.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;
    private static Context mContext;
    /**
     * Defaults to false. When true, isIllegal lets events through even from debuggable builds or
     * monkey runs.
     */
    private boolean mIsUserDebug;

    private static String mGaid;
    private static String mModel;
    private static long mMemsize;
    private static long mEmmcsize;
    private static String mCountryLanguage;

    /**
     * mContext must be assigned first, because getInstance and setDefaultProperty both read it.
     */
    public FirebaseImpl(Context context, String channel) {
        mContext = context;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        setDefaultProperty(channel);
    }

    /**
     * The debug flag is set after the user properties are written; those properties do not depend
     * on it.
     */
    public FirebaseImpl(Context context, String channel, boolean isDebug) {
        this(context, channel);
        mIsUserDebug = isDebug;
    }

    public void setDebug(boolean isDebug) {
        mIsUserDebug = isDebug;
    }

    public boolean getDebug() {
        return mIsUserDebug;
    }

    private static void setDefaultProperty(String channel) {
        String versionName = "";
        // If the package lookup throws, versionName falls back to "" and the property is still
        // written.
        try {
            versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        mGaid = getAndroidID(mContext);
        mModel = Build.MODEL;
        mMemsize = getTotalRAMMemory(mContext);
        mEmmcsize = getTotalInternalMemorySize();
        // For example, a default locale of English in the United States gives "en_US".
        mCountryLanguage = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();

        mFirebaseAnalytics.setUserProperty("Channel", channel);
        mFirebaseAnalytics.setUserProperty("countryLanguage", mCountryLanguage);
        mFirebaseAnalytics.setUserProperty("Model", mModel);
        mFirebaseAnalytics.setUserProperty("gaid", mGaid);
        // Both byte counts are turned into readable size strings before storage, so the properties
        // hold text rather than raw numbers.
        mFirebaseAnalytics.setUserProperty("emmcsize", Formatter.formatFileSize(mContext, mEmmcsize));
        mFirebaseAnalytics.setUserProperty("memsize", Formatter.formatFileSize(mContext, mMemsize));
        mFirebaseAnalytics.setUserProperty("versionName", versionName);
    }

    /**
     * Total size of the data partition is block count times block size. For example, 1,000,000
     * blocks of 4096 bytes give 4,096,000,000 bytes.
     */
    private static long getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        return totalBlocks * blockSize;
    }

    /**
     * Total RAM in bytes as reported by ActivityManager.MemoryInfo.totalMem.
     */
    private static long getTotalRAMMemory(Context context) {
        ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        return memInfo.totalMem;
    }

    /**
     * Returns "" for a null context or when the lookup throws, so callers never see an exception
     * from here.
     */
    private static String getAndroidID(Context context) {
        if (context == null)
            return "";
        String androidID = "";
        try {
            ContentResolver contentResolver = context.getContentResolver();
            androidID = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
            androidID = "";
        }
        return androidID;
    }

    // Skips tracking in debuggable builds and monkey runs unless user debug is set
    @RequiresApi(api = Build.VERSION_CODES.FROYO)
    private boolean isIllegal() {
        // Example: a debuggable build with mIsUserDebug false gives true, so the event is dropped.
        // Setting mIsUserDebug to true makes this false whatever the build or monkey state.
        if (!mIsUserDebug && (isDebug(mContext) || ActivityManager.isUserAMonkey())) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isDebug(Context context) {
        // Tests the FLAG_DEBUGGABLE bit and treats a null ApplicationInfo as not debuggable.
        return context.getApplicationInfo() != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Override
    public void setEnable(boolean enable) {
        // Unlike tracking, this skips the isIllegal check, so collection can be toggled in debug
        // builds and monkey runs too.
        if (null != mFirebaseAnalytics) {
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(enable);
        }
    }

    @Override
    public void resetCache() {
        if (null != mFirebaseAnalytics) {
            mFirebaseAnalytics.resetAnalyticsData();
        }
    }

    @Override
    public void trackData(String key, Bundle bundle, long tid) {
        // A null bundle is replaced by an empty Bundle. tid is not used by Firebase.
        if (mFirebaseAnalytics == null || isIllegal()) {
            return;
        }
        if (null == bundle) {
            mFirebaseAnalytics.logEvent(key, new Bundle());
        } else {
            mFirebaseAnalytics.logEvent(key, bundle);
        }

    }

    /**
     * Passes the bundle as given, with no substitution for null; trackDataFirebase routes here.
     */
    public void trackData(String key, Bundle bundle) {
        if (mFirebaseAnalytics == null || isIllegal()) {
            return;
        }
        mFirebaseAnalytics.logEvent(key, bundle);
    }
}
