/*
 * Stand-in for the cloud-control app's RemoteConfigProvider, another app's part that no registry
 * here serves. It keeps string values by key, set through insert or update; a query on
 * .../config/KEY returns one row with a column KEY holding the value, or no row when it is unset.
 * The project registers it nowhere: the device (or a Robolectric host) installs it.
 */
package com.hoffnung.cloudControl;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class RemoteConfigProvider extends ContentProvider {

    private final Map<String, String> mValues = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        String key = uri.getLastPathSegment();
        MatrixCursor cursor = new MatrixCursor(new String[]{key});
        if (mValues.containsKey(key)) {
            cursor.addRow(new Object[]{mValues.get(key)});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        for (String key : values.keySet()) {
            mValues.put(key, values.getAsString(key));
        }
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        insert(uri, values);
        return values.size();
    }
}
