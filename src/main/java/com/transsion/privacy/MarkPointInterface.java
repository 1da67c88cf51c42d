/*
 * Common contract implemented by both analytics backends and the routing facade.
 */
package com.transsion.privacy;

import android.os.Bundle;

interface MarkPointInterface {
    void setEnable(boolean enable) throws IllegalStateException;

    void resetCache() throws IllegalStateException;

    void trackData(String key, Bundle bundle, long tid);
}
