/*
 * Keeps pairs of public id and friend id in a provider table at RongImMetaData.CONTENT_URI,
 * accessed only through the ContentResolver. setRongImLockId inserts a pair only when hasExit
 * finds no row matching both ids, so pairs written through it stay unique. removeLockId deletes
 * one pair, getPublicId looks a pair up by friend id alone, and clearRongImLockDB empties the
 * table.
 */
package com.dortevex.xmj.rongim;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class RongImLockUtil {

    public static void setRongImLockId(Context context, String publicId, String friendid) {
        if (!hasExit(context, publicId, friendid)) {
            ContentValues values = new ContentValues();
            values.put(RongImMetaData.XMJ_PUBLIC_ID, publicId);
            values.put(RongImMetaData.FRIEND_ID, friendid);
            context.getContentResolver().insert(RongImMetaData.CONTENT_URI, values);
        }
    }

    public static boolean hasExit(Context context, String publicId, String friendid) {
        // Both columns are matched through bound ? arguments. The method returns true when at
        // least one row matches.
        Cursor cursor = context.getContentResolver().query(RongImMetaData.CONTENT_URI, null, RongImMetaData.XMJ_PUBLIC_ID + "=? and " + RongImMetaData.FRIEND_ID + "=?", new String[]{publicId, friendid}, null);
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    public static void clearRongImLockDB(Context context) {
        // A null selection deletes every row.
        context.getContentResolver().delete(RongImMetaData.CONTENT_URI, null, null);
    }

    public static String getPublicId(Context context, String friendId) {
        String publicId = null;
        // If several rows share this friend id, only the first row the provider returns is used.
        // The result is null when no row matches.
        Cursor cursor = context.getContentResolver().query(RongImMetaData.CONTENT_URI, null, RongImMetaData.FRIEND_ID + "=?", new String[]{friendId}, null);
        if (cursor.moveToFirst()) {
            publicId = cursor.getString(cursor.getColumnIndex(RongImMetaData.XMJ_PUBLIC_ID));
        }
        cursor.close();
        return publicId;
    }

    public static void removeLockId(Context context, String publicId, String friendid) {
        // Failures are printed and swallowed, so the caller cannot tell whether the removal
        // happened.
        try {
            if (hasExit(context, publicId, friendid)) {
                context.getContentResolver().delete(RongImMetaData.CONTENT_URI, RongImMetaData.XMJ_PUBLIC_ID + "=? and " + RongImMetaData.FRIEND_ID + "=?", new String[]{publicId, friendid});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
