/*
 * Adapts the Athena SDK to MarkPointInterface. Each public constructor first stores the app id
 * through the package-private one, then calls AthenaAnalytics.init with the channel, app id and
 * the debug and different-country flags. Event methods do one of two things: they look up the
 * per-app AthenaAnalytics instance and pass it a TrackData, or they build a fresh AthenaCust,
 * chain the page fields onto it and submit it. Most remaining methods pass straight through to
 * static AthenaAnalytics calls, so they use no state held by this object.
 */
package com.transsion.privacy;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.transsion.athena.data.TrackData;
import com.transsion.athenacust.AthenaCust;
import com.transsion.ga.AthenaAnalytics;

import java.util.ArrayList;

class AthenaImpl implements MarkPointInterface {

    private static final String TAG = AthenaImpl.class.getSimpleName();
    /**
     * Used to look up the per-app SDK instance in trackData and isTidEnable; every constructor sets
     * it.
     */
    private int mAppId = -1;

    /**
     * Stores the id only and does not initialise the SDK; each public constructor chains here
     * before calling init.
     */
    AthenaImpl(int appId){
       this.mAppId = appId;
    }

    /**
     * Both the debug and the different-country flags go to init as false.
     */
    public AthenaImpl(Context context, String channel, int appId) {
        this(appId);
        Log.d(TAG, "AthenaImpl: start");
        AthenaAnalytics.init(context, channel, appId, false, false);
    }

    public AthenaImpl(Context context, String channel, int appId, boolean isDebug) {
        this(appId);
        Log.d(TAG, "AthenaImpl: start");
        AthenaAnalytics.init(context, channel, appId, isDebug, false);
    }

    /**
     * The lone boolean comes before appId here and means isDiffCountry, unlike the four-argument
     * constructor above. Debug therefore stays false.
     */
    public AthenaImpl(Context context, String channel, boolean isDiffCountry, int appId) {
        this(appId);
        Log.d(TAG, "AthenaImpl: start");
        AthenaAnalytics.init(context, channel, appId, false, isDiffCountry);
    }


    public AthenaImpl(Context context, String channel, int appId, boolean isDebug, boolean isDiffCountry) {
        this(appId);
        Log.d(TAG, "AthenaImpl: start");
        AthenaAnalytics.init(context, channel, appId, isDebug, isDiffCountry);
    }

    public void setDebug(boolean isDebug) {
        AthenaAnalytics.setDebug(isDebug);
    }

    @Override
    public void setEnable(boolean enable) {
        // SDK exceptions are logged and swallowed, so a routing caller still reaches its other
        // backend after a failure here.
        try {
            AthenaAnalytics.enable(enable);
        } catch (Exception e) {
            Log.e(TAG, "set Athena enable failed : " + e);
        }
    }

    @Override
    public void resetCache() {
        // Makes the same SDK call as setEnable(false). As there, failures are logged rather than
        // thrown.
        try {
            AthenaAnalytics.enable(false);
        } catch (Exception e) {
            Log.e(TAG, "set Athena enable failed : " + e);
        }
    }

    @Override
    public void trackData(String key, Bundle bundle, long tid) {
        // If getInstance returns null for mAppId, the event is dropped without any log. Otherwise
        // the Bundle is wrapped in a TrackData before tracking.
        AthenaAnalytics instance = AthenaAnalytics.getInstance(mAppId);
        if (null != instance) {
            TrackData trackData = new TrackData(bundle);
            instance.track(key, trackData, tid);
        }
    }

    /**
     * Takes an already built TrackData, so there is no Bundle wrapping. It uses the same
     * null-instance rule as the Bundle overload.
     */
    public void trackData(String key, TrackData data, long tid) {
        AthenaAnalytics instance = AthenaAnalytics.getInstance(mAppId);
        if (null != instance) {
            instance.track(key, data, tid);
        }
    }

    public void setTest(boolean isTest) {
        AthenaAnalytics.setTest(isTest);
    }

    public void setPVTid(long pageTid) {
        AthenaAnalytics.setPVTid(pageTid);
    }

    /**
     * Builds a new AthenaCust from key and tid and fills the click part. It then sets the four
     * page fields and submits at once, so nothing is kept between calls.
     */
    public void trackClick(String key, long tid, Bundle element, Bundle info, String pageId, String pageUrl,
                           String prePageUrl, String source) {
        new AthenaCust(key, tid).trackClick(element, info).setPageId(pageId)
                .setPageUrl(pageUrl).setPrePageUrl(prePageUrl).setSource(source).submit();
    }

    /**
     * pageEnter and pageExit are the page's entry and exit times and scrollPX its scroll distance.
     * All three go to AthenaCust.trackPV together with info.
     */
    public void trackPV(String key, long tid, Bundle info, long pageEnter, long pageExit, int scrollPX,
                        String pageId, String pageUrl, String prePageUrl, String source) {
        new AthenaCust(key, tid).trackPV(pageEnter, pageExit, scrollPX, info).setPageId(pageId)
                .setPageUrl(pageUrl).setPrePageUrl(prePageUrl).setSource(source).submit();
    }

    public void trackCommon(String key, long tid, Bundle commonData, Bundle info, String pageId,
                            String pageUrl, String prePageUrl, String source) {
        new AthenaCust(key, tid).trackCommon(commonData, info).setPageId(pageId)
                .setPageUrl(pageUrl).setPrePageUrl(prePageUrl).setSource(source).submit();
    }

    /**
     * Differs from the single-Bundle overload only in taking a list of commonData bundles.
     */
    public void trackCommon(String key, long tid, ArrayList<Bundle> commonData, Bundle info, String pageId,
                            String pageUrl, String prePageUrl, String source) {
        new AthenaCust(key, tid).trackCommon(commonData, info).setPageId(pageId)
                .setPageUrl(pageUrl).setPrePageUrl(prePageUrl).setSource(source).submit();
    }

    /**
     * Both commonData and info are lists here. Each element is handed to AthenaCust as given.
     */
    public void trackCommon(String key, long tid, ArrayList<Bundle> commonData, ArrayList<Bundle> info, String pageId,
                            String pageUrl, String prePageUrl, String source) {
        new AthenaCust(key, tid).trackCommon(commonData, info).setPageId(pageId)
                .setPageUrl(pageUrl).setPrePageUrl(prePageUrl).setSource(source).submit();
    }

    /**
     * Only submit is called, so the caller must set every field on the AthenaCust beforehand.
     */
    public void track(AthenaCust athenaCust) {
        athenaCust.submit();
    }

    public void setConfigListener(AthenaAnalytics.ConfigListener listener) {
        AthenaAnalytics.setConfigListener(listener);
    }

    public void setMaxCacheCount(int count) {
        AthenaAnalytics.setMaxCacheCount(count);
    }

    public void setMaxCacheFileSize(int size) {
        AthenaAnalytics.setMaxCacheFileSize(size);
    }

    public void changeSession(long tid, Bundle dimen) {
        AthenaAnalytics.changeSession(tid, dimen);
    }

    public void submitAll() {
        AthenaAnalytics.submitAll();
    }

    /**
     * Answers for the app id stored at construction, not for any other app.
     */
    public boolean isTidEnable() {
        return AthenaAnalytics.isTidEnable(mAppId);
    }
}
