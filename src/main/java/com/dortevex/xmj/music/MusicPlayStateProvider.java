/*
 * A content provider backed by music_status.db, which has one table, music_status, with its
 * columns named in MusicPlayStateMetaData. Query, insert and the other requests are not overridden
 * here, so they come from BaseContentProvider. This class supplies only the open helper, which
 * creates the schema on first use and rebuilds it when the version changes.
 */
package com.dortevex.xmj.music;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortevex.life.core.BaseContentProvider;

public class MusicPlayStateProvider extends BaseContentProvider {

    @Override
    public boolean onCreate() {
        return super.onCreate();
    }

    @Override
    protected SQLiteOpenHelper onCreateSQLiteOpenHelper() {
        return new MusicSQLiteOpenHelper(getContext());
    }

    private class MusicSQLiteOpenHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "music_status.db";
        /**
         * Raising this above the version stored on the device makes SQLiteOpenHelper call
         * onUpgrade on the next open. Here that wipes all saved state.
         */
        private static final int    DATABASE_VERSION = 5;

        public MusicSQLiteOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            // Because song_id is UNIQUE, inserting a second row with an existing song_id breaks
            // the constraint unless the caller uses a replace conflict strategy. song_data_id
            // compares without regard to case, so 'AB' equals 'ab'.
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "  + MusicPlayStateMetaData.TABLE_NAME + "("
                    + MusicPlayStateMetaData._ID                  + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + MusicPlayStateMetaData.SONG_ID              + " TEXT UNIQUE,"
                    + MusicPlayStateMetaData.SONG_NAME            + " TEXT,"
                    + MusicPlayStateMetaData.SONG_AUTHOR          + " TEXT,"
                    + MusicPlayStateMetaData.SONG_IMAGE_URL       + " TEXT,"
                    + MusicPlayStateMetaData.SONG_URL             + " TEXT,"
                    + MusicPlayStateMetaData.SONG_TIME            + " TEXT,"
                    + MusicPlayStateMetaData.SONG_CURRENT_TIME    + " TEXT,"
                    + MusicPlayStateMetaData.SONG_STATUS          + " INTEGER,"
                    + MusicPlayStateMetaData.SONG_TYPE            + " INTEGER,"
                    + MusicPlayStateMetaData.SONG_ISRADIO         + " INTEGER,"
                    + MusicPlayStateMetaData.SONG_MODEL           + " INTEGER,"
                    + MusicPlayStateMetaData.SONG_DATA_ID         + " TEXT COLLATE NOCASE" + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            // There is no migration. The table is dropped and recreated empty, so every stored row
            // is lost whatever oldVersion was.
            sqLiteDatabase.execSQL("drop table if exists " + MusicPlayStateMetaData.TABLE_NAME + ";");
            onCreate(sqLiteDatabase);
        }
    }
}
