/*
 * Stand-in for the Athena analytics SDK's TrackData, which no registry here serves: the event's
 * data, as this project hands it to AthenaAnalytics.track.
 */
package com.transsion.athena.data;

import android.os.Bundle;

public class TrackData {

    final Bundle mData;

    public TrackData(Bundle data) {
        mData = data;
    }

    @Override
    public String toString() {
        return String.valueOf(mData);
    }
}
