/*
 * Stand-in for the Athena SDK's AthenaCust event builder, which no registry here serves: it builds
 * one page, click or common event and submits it into AthenaAnalytics' cache, as track does.
 */
package com.transsion.athenacust;

import android.os.Bundle;

import com.transsion.athena.data.TrackData;
import com.transsion.ga.AthenaAnalytics;

import java.util.ArrayList;

public class AthenaCust {

    private final String mEvent;
    private final long mTid;
    private final Bundle mData = new Bundle();

    public AthenaCust(String event, long tid) {
        mEvent = event;
        mTid = tid;
    }

    public AthenaCust trackClick(Bundle element, Bundle info) {
        mData.putString("type", "click");
        mData.putBundle("element", element);
        mData.putBundle("info", info);
        return this;
    }

    public AthenaCust trackPV(long pageEnter, long pageExit, int scrollPX, Bundle info) {
        mData.putString("type", "pv");
        mData.putLong("pageEnter", pageEnter);
        mData.putLong("pageExit", pageExit);
        mData.putInt("scrollPX", scrollPX);
        mData.putBundle("info", info);
        return this;
    }

    public AthenaCust trackCommon(Bundle common, Bundle info) {
        mData.putString("type", "common");
        mData.putBundle("common", common);
        mData.putBundle("info", info);
        return this;
    }

    public AthenaCust trackCommon(ArrayList<Bundle> common, Bundle info) {
        mData.putString("type", "common");
        mData.putParcelableArrayList("common", common);
        mData.putBundle("info", info);
        return this;
    }

    public AthenaCust trackCommon(ArrayList<Bundle> common, ArrayList<Bundle> info) {
        mData.putString("type", "common");
        mData.putParcelableArrayList("common", common);
        mData.putParcelableArrayList("info", info);
        return this;
    }

    public AthenaCust setPageId(String pageId) {
        mData.putString("pageId", pageId);
        return this;
    }

    public AthenaCust setPageUrl(String pageUrl) {
        mData.putString("pageUrl", pageUrl);
        return this;
    }

    public AthenaCust setPrePageUrl(String prePageUrl) {
        mData.putString("prePageUrl", prePageUrl);
        return this;
    }

    public AthenaCust setSource(String source) {
        mData.putString("source", source);
        return this;
    }

    public void submit() {
        AthenaAnalytics.cache(mEvent, mTid, new TrackData(mData));
    }
}
