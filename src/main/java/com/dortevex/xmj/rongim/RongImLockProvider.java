/*
 * Supplies the base content provider with a SQLite helper for rongimlock.db. Its single table
 * pairs a published holder's id with a friend's id, one row per autoincrement id. No constraint
 * covers the pair, so the same chat can be stored more than once.
 */
package com.dortevex.xmj.rongim;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortevex.life.core.BaseContentProvider;

/**
 * The local table of the chats' lock requests (RongImMetaData): which published holder a chat
 * with a user is about.
 */
public class RongImLockProvider extends BaseContentProvider {

    @Override
    protected SQLiteOpenHelper onCreateSQLiteOpenHelper() {
        return new LockSQLiteOpenHelper(getContext());
    }

    private static class LockSQLiteOpenHelper extends SQLiteOpenHelper {

        LockSQLiteOpenHelper(Context context) {
            super(context, "rongimlock.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + RongImMetaData.TABLE_NAME + "("
                    + RongImMetaData._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + RongImMetaData.XMJ_PUBLIC_ID + " TEXT,"
                    + RongImMetaData.FRIEND_ID + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
