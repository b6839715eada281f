/*
 * A content provider over music_info.db, whose single music_info table holds each song's name,
 * author, image and stream URLs, album fields and duration. The column names here are literal
 * strings, not constants, so any code that reads this table must spell them exactly the same way.
 * Request handling is inherited from BaseContentProvider.
 */
package com.dortevex.xmj.music;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortevex.life.core.BaseContentProvider;

public class MusicProvider extends BaseContentProvider {

    @Override
    public boolean onCreate() {
        return super.onCreate();
    }

    @Override
    protected SQLiteOpenHelper onCreateSQLiteOpenHelper() {
        return new MusicSQLiteOpenHelper(getContext());
    }

    private class MusicSQLiteOpenHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "music_info.db";
        /**
         * Raising this makes onUpgrade run on existing databases, and that discards all rows.
         */
        private static final int    DATABASE_VERSION = 2;

        public MusicSQLiteOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            // song_duration is TEXT, so sorting on it compares strings. For example, '90' sorts
            // after '100'.
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS music_info("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "song_name TEXT,"
                    + "song_author TEXT,"
                    + "song_image_url TEXT,"
                    + "song_url TEXT,"
                    + "song_album TEXT,"
                    + "song_album_id TEXT,"
                    + "song_duration TEXT" + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            sqLiteDatabase.execSQL("drop table if exists music_info;");
            onCreate(sqLiteDatabase);
        }
    }
}
