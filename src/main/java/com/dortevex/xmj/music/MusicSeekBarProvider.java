/*
 * A content provider that stores playback status in music_play_status.db, using the table and
 * column names from MusicSeekBarMetaData. Requests are handled by the inherited
 * BaseContentProvider code. This class adds only the open helper that creates the table and
 * recreates it when the version changes.
 */
package com.dortevex.xmj.music;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortevex.life.core.BaseContentProvider;

public class MusicSeekBarProvider extends BaseContentProvider {

    @Override
    public boolean onCreate() {
        return super.onCreate();
    }

    @Override
    protected SQLiteOpenHelper onCreateSQLiteOpenHelper() {
        return new MusicPlaySQLiteOpenHelper(getContext());
    }

    private class MusicPlaySQLiteOpenHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "music_play_status.db";
        /**
         * onUpgrade runs only after this is raised above the version stored on the device, and it
         * will then drop and recreate the table.
         */
        private static final int    DATABASE_VERSION = 1;

        public MusicPlaySQLiteOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            // The UNIQUE constraint on song_id allows at most one status row per song.
            // song_data_id uses NOCASE collation, so 'AB' and 'ab' match in comparisons and
            // lookups.
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "  + MusicSeekBarMetaData.TABLE_NAME + "("
                    + MusicSeekBarMetaData._ID                  + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + MusicSeekBarMetaData.SONG_ID              + " TEXT UNIQUE,"
                    + MusicSeekBarMetaData.SONG_NAME            + " TEXT,"
                    + MusicSeekBarMetaData.SONG_AUTHOR          + " TEXT,"
                    + MusicSeekBarMetaData.SONG_IMAGE_URL       + " TEXT,"
                    + MusicSeekBarMetaData.SONG_URL             + " TEXT,"
                    + MusicSeekBarMetaData.SONG_TIME            + " TEXT,"
                    + MusicSeekBarMetaData.SONG_CURRENT_TIME    + " TEXT,"
                    + MusicSeekBarMetaData.SONG_STATUS          + " INTEGER,"
                    + MusicSeekBarMetaData.SONG_DATA_ID         + " TEXT COLLATE NOCASE" + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            // The table is dropped with all its rows before it is recreated, so no data survives a
            // version change.
            sqLiteDatabase.execSQL("drop table if exists " + MusicSeekBarMetaData.TABLE_NAME + ";");
            onCreate(sqLiteDatabase);
        }
    }
}
