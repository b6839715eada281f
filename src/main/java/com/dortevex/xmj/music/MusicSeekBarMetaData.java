/*
 * Holds the authority, content URI and column names for the play-status table served by
 * MusicSeekBarProvider. It has the same layout as MusicPlayStateMetaData, but under its own
 * authority and table, and without the song_type and song_model columns.
 */
package com.dortevex.xmj.music;

import android.net.Uri;
import android.provider.BaseColumns;

public class MusicSeekBarMetaData implements BaseColumns {
    public static String AUTHORITY = "com.dortevex.xmj.playstatus.provider";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    public static final String TABLE_NAME = "music_play_status";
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
    public static final String SONG_ISRADIO = "song_isradio";
}
