/*
 * Answers queries for two paths under AUTHORITY by passing them to UploadDbManager's download
 * cursors, and turns down every write: insert returns null, and delete and update report 0 rows.
 * query picks the cursor by the uri's last path segment and passes only sortOrder through;
 * projection, selection and selectionArgs are ignored.
 */
package com.talretec.oldandroid.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.talretec.oldandroid.photo.UploadDbManager;

/**
 * Read-only provider of the download task lists. The cursors watch the same uris that
 * UploadDbManager notifies, so the loaders reload on every change.
 */
public class AppProvider extends ContentProvider {
    public static final String AUTHORITY = "com.talretec.oldandroid.provider";

    public static class DownloadsUri {
        /**
         * name is "downloading" (states 1 and 2) or "downloaded" (state 3).
         */
        public static Uri buildUri(String name) {
            return Uri.parse("content://" + AUTHORITY + "/downloads/" + name);
        }

        public static Uri getUri(String name) {
            return buildUri(name);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        UploadDbManager dbManager = UploadDbManager.getInstance(getContext());
        Cursor cursor;
        // Only the last segment decides, so any uri here ending in downloading or downloaded gets
        // that list, and any other name returns null.
        String name = uri.getLastPathSegment();
        if ("downloading".equals(name)) {
            cursor = dbManager.queryDownloadCursor(sortOrder);
        } else if ("downloaded".equals(name)) {
            cursor = dbManager.queryCompletedDownloads(sortOrder);
        } else {
            return null;
        }
        // Registers the requested uri on the cursor, so a notifyChange on that uri marks the
        // cursor as changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
