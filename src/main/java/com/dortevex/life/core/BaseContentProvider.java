/*
 * Maps content URIs straight onto SQLite tables held by one helper that the subclass supplies. The
 * path's first segment is used verbatim as the table name, and a second segment narrows the
 * statement to that row by _id, placed ahead of any caller selection. Queries register their
 * cursor for change notification, and insert, update and delete notify the same URI, so open
 * cursors on it are told to reload.
 */
package com.dortevex.life.core;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * A provider over one SQLite database: the first path segment of a URI names the table, an
 * optional second one the row id. Every change notifies the URI's observers.
 */
public abstract class BaseContentProvider extends ContentProvider {

    /**
     * Assigned in onCreate before any other call reaches the provider; SQLiteOpenHelper opens the
     * database only on the first getReadableDatabase or getWritableDatabase.
     */
    private SQLiteOpenHelper mOpenHelper;

    protected abstract SQLiteOpenHelper onCreateSQLiteOpenHelper();

    @Override
    public boolean onCreate() {
        mOpenHelper = onCreateSQLiteOpenHelper();
        return true;
    }

    /**
     * An empty path has no segment 0, so this throws IndexOutOfBoundsException.
     */
    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    /**
     * With two or more segments the id comes from the last one: devices/5 with selection name=?
     * gives _id=5 AND (name=?). ContentUris.parseId throws NumberFormatException when that segment
     * is not a number.
     */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        String byId = BaseColumns._ID + "=" + ContentUris.parseId(uri);
        return selection == null ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = mOpenHelper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
                selectionArgs, null, null, sortOrder);
        // Ties the cursor to this URI so that the notifyChange calls below make it report a
        // change.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mOpenHelper.getWritableDatabase().insert(table(uri), null, values);
        // SQLiteDatabase.insert returns -1 on failure; then no notification is sent and the caller
        // gets null instead of a row URI.
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().delete(table(uri), where(uri, selection), selectionArgs);
        // Observers are notified even when no row matched and count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().update(table(uri), values, where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
