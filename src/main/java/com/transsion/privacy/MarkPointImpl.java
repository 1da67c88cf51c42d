/*
 * Single entry point that fans analytics calls out to an Athena backend, a Firebase backend or
 * both. A lazily created singleton must be set up through one of the public init overloads, which
 * store the application context, choose the routing flag mFlag and build the matching backend
 * objects. Apart from getInstance, getContext and the init overloads, every public method first
 * runs checkInit and then routes by mFlag. Calls both backends support go to each enabled one,
 * while page, session, cache, test and config calls exist only for Athena and do nothing under
 * ONLY_FIREBASE.
 */
package com.transsion.privacy;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.transsion.athena.data.TrackData;
import com.transsion.athenacust.AthenaCust;
import com.transsion.ga.AthenaAnalytics;

import java.util.ArrayList;

public class MarkPointImpl implements MarkPointInterface {

    private static final String TAG = MarkPointImpl.class.getSimpleName();
    /**
     * Routing values: 0 is Athena only, 1 is Firebase only, 2 is both. Any other flag passed to a
     * flag-taking init builds no backend, so checkInit throws on the next call.
     */
    public final static int ONLY_ATHENA = 0;
    public final static int ONLY_FIREBASE = 1;
    public final static int ALL_MARKPOINT = 2;
    /**
     * The init overloads without a flag treat any app id at or below this value as invalid and
     * switch to Firebase only.
     */
    public final static int INVALID_APP_ID = 0;

    private static MarkPointImpl mMarkPointImpl = null;
    private Context mContext;
    /**
     * Holds ALL_MARKPOINT until init runs, and every init overwrites it.
     */
    private int mFlag = ALL_MARKPOINT;
    private AthenaImpl mAthenaImpl;
    private FirebaseImpl mFirebaseImpl;

    private MarkPointImpl() {
    }

    /**
     * The lock is taken only while the instance is null. The second check stops two racing threads
     * from each creating one.
     */
    public static MarkPointImpl getInstance() {
        if (null == mMarkPointImpl) {
            synchronized (MarkPointImpl.class) {
                if (null == mMarkPointImpl) {
                    mMarkPointImpl = new MarkPointImpl();
                }
            }
        }
        return mMarkPointImpl;
    }

    private void init(Context context, int flag) {
        // Keeps the application context so the long-lived singleton does not hold the caller's own
        // component.
        this.mContext = context.getApplicationContext();
        mFlag = flag;
    }

    public Context getContext() {
        return mContext;
    }


    /**
     * Example: init(ctx, "ch", 0) finds 0 <= INVALID_APP_ID, sets mFlag to ONLY_FIREBASE and
     * builds no AthenaImpl. A FirebaseImpl is built in both branches.
     */
    public void init(Context context, String channel, int appId) {
        init(context, ALL_MARKPOINT);
        if (appId <= INVALID_APP_ID) {
            Log.i(TAG, "invalid appid, athena disabled");
            mFlag = ONLY_FIREBASE;
        } else {
            mAthenaImpl = new AthenaImpl(mContext, channel, appId);
        }
        mFirebaseImpl = new FirebaseImpl(mContext, channel);
    }

    /**
     * Same id check as the three-argument overload, but also passes isDiffCountry on to Athena.
     */
    public void init(Context context, String channel, int appId, boolean isDiffCountry) {
        init(context, ALL_MARKPOINT);
        if (appId <= INVALID_APP_ID) {
            Log.i(TAG, "invalid appid, athena disabled");
            mFlag = ONLY_FIREBASE;
        } else {
            mAthenaImpl = new AthenaImpl(mContext, channel, isDiffCountry, appId);
        }
        mFirebaseImpl = new FirebaseImpl(mContext, channel);
    }

    /**
     * The flag-driven overloads do not check appId. Athena is built with whatever id is given
     * whenever the flag selects it.
     */
    public void init(Context context, String channel, int appId, int flag) {
        init(context, flag);
        if (mFlag == ONLY_ATHENA || mFlag == ALL_MARKPOINT) {
            mAthenaImpl = new AthenaImpl(mContext, channel, appId);
        }
        if (mFlag == ONLY_FIREBASE || mFlag == ALL_MARKPOINT) {
            mFirebaseImpl = new FirebaseImpl(mContext, channel);
        }
    }

    public void init(Context context, String channel, int appId, boolean isDiffCountry, int flag) {
        init(context, flag);
        if (mFlag == ONLY_ATHENA || mFlag == ALL_MARKPOINT) {
            mAthenaImpl = new AthenaImpl(mContext, channel, isDiffCountry, appId);
        }
        if (mFlag == ONLY_FIREBASE || mFlag == ALL_MARKPOINT) {
            mFirebaseImpl = new FirebaseImpl(mContext, channel);
        }
    }

    /**
     * The nested init builds each backend the flag selects, so the setDebug calls below find
     * non-null objects. Athena's debug switch is applied only after its SDK init has already run
     * with debug false.
     */
    public void init(Context context, String channel, int appId, int flag, boolean isDebug) {
        init(context, channel, appId, flag);
        if (mFlag == ONLY_ATHENA || mFlag == ALL_MARKPOINT) {
            mAthenaImpl.setDebug(isDebug);
        }
        if (mFlag == ONLY_FIREBASE || mFlag == ALL_MARKPOINT) {
            mFirebaseImpl.setDebug(isDebug);
        }
    }

    /**
     * Forwards to the five-argument overload, which takes isDiffCountry before flag, and then
     * applies debug the same way as above.
     */
    public void init(Context context, String channel, int appId, int flag, boolean isDebug, boolean isDiffCountry) {
        init(context, channel, appId, isDiffCountry, flag);
        if (mFlag == ONLY_ATHENA || mFlag == ALL_MARKPOINT) {
            mAthenaImpl.setDebug(isDebug);
        }
        if (mFlag == ONLY_FIREBASE || mFlag == ALL_MARKPOINT) {
            mFirebaseImpl.setDebug(isDebug);
        }
    }

    private void checkInit() {
        // Passes as soon as either backend exists. The routing below depends on init having built
        // each backend that mFlag selects.
        if (null == mAthenaImpl && null == mFirebaseImpl) {
            throw new IllegalStateException("you have not been called init method");
        }
    }

    @Override
    public void setEnable(boolean enable) {
        checkInit();
        // Reaches both backends under ALL_MARKPOINT. Athena failures are swallowed inside
        // AthenaImpl, so Firebase is still updated.
        if (mFlag == ONLY_ATHENA || mFlag == ALL_MARKPOINT) {
            mAthenaImpl.setEnable(enable);
        }
        if (mFlag == ONLY_FIREBASE || mFlag == ALL_MARKPOINT) {
            mFirebaseImpl.setEnable(enable);
        }
    }

    @Override
    public void resetCache() {
        checkInit();
        if (mFlag == ONLY_ATHENA || mFlag == ALL_MARKPOINT) {
            mAthenaImpl.resetCache();
        }
        if (mFlag == ONLY_FIREBASE || mFlag == ALL_MARKPOINT) {
            mFirebaseImpl.resetCache();
        }
    }

    @Override
    public void trackData(String key, Bundle bundle, long tid) {
        checkInit();
        if (mFlag == ONLY_ATHENA || mFlag == ALL_MARKPOINT) {
            mAthenaImpl.trackData(key, bundle, tid);
        }
        if (mFlag == ONLY_FIREBASE || mFlag == ALL_MARKPOINT) {
            // With ALL_MARKPOINT the same event goes to both backends; Firebase ignores tid.
            mFirebaseImpl.trackData(key, bundle, tid);
        }
    }

    /**
     * Sends a prebuilt TrackData to Athena only, and does nothing under ONLY_FIREBASE.
     */
    public void trackDataAthena(String key, TrackData data, long tid) {
        checkInit();
        if (mFlag == ONLY_ATHENA || mFlag == ALL_MARKPOINT) {
            mAthenaImpl.trackData(key, data, tid);
        }
    }

    /**
     * Firebase only. Unlike trackData, a null bundle is passed on unchanged.
     */
    public void trackDataFirebase(String key, Bundle bundle) {
        checkInit();
        if (mFlag == ONLY_FIREBASE || mFlag == ALL_MARKPOINT) {
            mFirebaseImpl.trackData(key, bundle);
        }
    }


    /**
     * Athena only; Firebase has no test mode here.
     */
    public void setTest(boolean isTest) {
        checkInit();
        if (mFlag == ONLY_ATHENA || mFlag == ALL_MARKPOINT) {
            mAthenaImpl.setTest(isTest);
        }

    }

    /**
     * Athena receives its SDK debug switch, while Firebase receives the per-instance override that
     * isIllegal reads.
     */
    public void setDebug(boolean isDebug) {
        checkInit();
        if (mFlag == ONLY_ATHENA || mFlag == ALL_MARKPOINT) {
            mAthenaImpl.setDebug(isDebug);
        }
        if (mFlag == ONLY_FIREBASE || mFlag == ALL_MARKPOINT) {
            mFirebaseImpl.setDebug(isDebug);
        }
    }

    public void setPVTid(long pageTid) {
        checkInit();
        if (mFlag == ONLY_ATHENA || mFlag == ALL_MARKPOINT) {
            mAthenaImpl.setPVTid(pageTid);
        }
    }

    /**
     * This and the page-view and common-event methods below are Athena only. Under ONLY_FIREBASE
     * they return without sending anything.
     */
    public void trackClick(String key, long tid, Bundle element, Bundle info, String pageId, String pageUrl,
                           String prePageUrl, String source) {
        checkInit();
        if (mFlag == ONLY_ATHENA || mFlag == ALL_MARKPOINT) {
            mAthenaImpl.trackClick(key, tid, element, info, pageId, pageUrl, prePageUrl, source);
        }
    }


    public void trackPV(String key, long tid, Bundle info, long pageEnter, long pageExit, int scrollPX,
                        String pageId, String pageUrl, String prePageUrl, String source) {
        checkInit();
        if (mFlag == ONLY_ATHENA || mFlag == ALL_MARKPOINT) {
            mAthenaImpl.trackPV(key, tid, info, pageEnter, pageExit, scrollPX, pageId, pageUrl, prePageUrl, source);
        }
    }

    public void trackCommon(String key, long tid, Bundle commonData, Bundle info, String pageId,
                            String pageUrl, String prePageUrl, String source) {
        checkInit();
        if (mFlag == ONLY_ATHENA || mFlag == ALL_MARKPOINT) {
            mAthenaImpl.trackCommon(key, tid, commonData, info, pageId, pageUrl, prePageUrl, source);
        }
    }

    public void trackCommon(String key, long tid, ArrayList<Bundle> commonData, Bundle info, String pageId,
                            String pageUrl, String prePageUrl, String source) {
        checkInit();
        if (mFlag == ONLY_ATHENA || mFlag == ALL_MARKPOINT) {
            mAthenaImpl.trackCommon(key, tid, commonData, info, pageId, pageUrl, prePageUrl, source);
        }
    }

    public void trackCommon(String key, long tid, ArrayList<Bundle> commonData, ArrayList<Bundle> info,
                            String pageId, String pageUrl, String prePageUrl, String source) {
        checkInit();
        if (mFlag == ONLY_ATHENA || mFlag == ALL_MARKPOINT) {
            mAthenaImpl.trackCommon(key, tid, commonData, info, pageId, pageUrl, prePageUrl, source);
        }
    }

    /**
     * Under ONLY_FIREBASE the given AthenaCust is never submitted.
     */
    public void track(AthenaCust athenaCust) {
        checkInit();
        if (mFlag == ONLY_ATHENA || mFlag == ALL_MARKPOINT) {
            mAthenaImpl.track(athenaCust);
        }
    }

    public void setConfigListener(AthenaAnalytics.ConfigListener listener) {
        checkInit();
        if (mFlag == ONLY_ATHENA || mFlag == ALL_MARKPOINT) {
            mAthenaImpl.setConfigListener(listener);
        }
    }

    public void setMaxCacheCount(int count) {
        checkInit();
        if (mFlag == ONLY_ATHENA || mFlag == ALL_MARKPOINT) {
            mAthenaImpl.setMaxCacheCount(count);
        }
    }

    public void setMaxCacheFileSize(int size) {
        checkInit();
        if (mFlag == ONLY_ATHENA || mFlag == ALL_MARKPOINT) {
            mAthenaImpl.setMaxCacheFileSize(size);
        }
    }

    public void changeSession(long tid, Bundle dimen) {
        checkInit();
        if (mFlag == ONLY_ATHENA || mFlag == ALL_MARKPOINT) {
            mAthenaImpl.changeSession(tid, dimen);
        }
    }

    public void submitAll() {
        checkInit();
        if (mFlag == ONLY_ATHENA || mFlag == ALL_MARKPOINT) {
            mAthenaImpl.submitAll();
        }
    }

    /**
     * Returns false under ONLY_FIREBASE instead of throwing, since no Athena backend is consulted.
     */
    public boolean isTidEnable() {
        checkInit();
        if (mFlag == ONLY_ATHENA || mFlag == ALL_MARKPOINT) {
            return mAthenaImpl.isTidEnable();
        } else {
            return false;
        }
    }
}
