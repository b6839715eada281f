/*
 * Holds the content URI and column names for the playback-state table. MusicPlayStateProvider
 * builds its schema from these same strings, and resolver callers use them too, so the two sides
 * stay in step. The _ID column comes from BaseColumns.
 */
package com.dortevex.xmj.music;

import android.net.Uri;
import android.provider.BaseColumns;

public class MusicPlayStateMetaData implements BaseColumns {
    public static String AUTHORITY = "com.dortevex.xmj.musicplaystate.provider";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    public static final String TABLE_NAME = "music_status";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,TABLE_NAME);
    public static final String SONG_ID = "song_id";
    public static final String SONG_DATA_ID = "song_data_id";
    public static final String SONG_NAME = "song_name";
    public static final String SONG_AUTHOR = "song_author";
    public static final String SONG_IMAGE_URL = "song_image_url";
    public static final String SONG_URL = "song_url";
    public static final String SONG_TIME = "song_time";
    public static final String SONG_CURRENT_TIME = "song_current_time";
    public static final String SONG_STATUS = "song_status";
    public static final String SONG_TYPE = "song_type";
    public static final String SONG_ISRADIO = "song_isradio";
    public static final String SONG_MODEL = "song_model";
}
