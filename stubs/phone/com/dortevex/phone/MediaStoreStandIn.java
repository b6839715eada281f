package com.dortevex.phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's media store (the system's media provider, which Robolectric lacks) and
 * its audio decoder: the .mp3 files in the phone's external storage are its audio rows (title from
 * the file name, as the media scanner gives an untagged file; no album art), each one's duration
 * read from its MPEG audio frames, and the media player (Robolectric's) plays them for as long.
 */
public class MediaStoreStandIn extends ContentProvider {

    /** Layer III bit rates in kbit/s by index: MPEG-1, and MPEG-2 / 2.5. */
    private static final int[] MPEG1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    /** Mounts the phone's storage, puts the media store on it and lets its player play the files it lists. */
    public static void install() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (File file : audio(Environment.getExternalStorageDirectory(), new ArrayList<>())) {
                if (DataSource.toDataSource(file.getPath()).equals(source)) {
                    return new ShadowMediaPlayer.MediaInfo(duration(file), 0);
                }
            }
            return null;
        });
    }

    /** Audio rows for audio/media; albums have no art (no rows). */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!uri.getPath().contains("/audio/media")) {
            return new MatrixCursor(projection != null ? projection : new String[]{"album_art"});
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.TITLE_KEY, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DURATION});
        List<File> files = audio(Environment.getExternalStorageDirectory(), new ArrayList<>());
        files.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            String title = file.getName().substring(0, file.getName().length() - 4);
            cursor.addRow(new Object[]{i + 1, file.getPath(), title, title.toLowerCase(), MediaStore.UNKNOWN_STRING,
                    file.getParentFile().getName(), 0, String.valueOf(duration(file))});
        }
        return cursor;
    }

    private static List<File> audio(File folder, List<File> found) {
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                audio(files[i], found);
            } else if (files[i].getName().toLowerCase().endsWith(".mp3")) {
                found.add(files[i]);
            }
        }
        return found;
    }

    /** The length in ms of a constant bit rate MPEG Layer III file: its audio bytes at the first frame's bit rate. */
    static int duration(File file) {
        try {
            byte[] b = Files.readAllBytes(file.toPath());
            int at = 0;
            if (b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
                at = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
            }
            while (at + 3 < b.length && !((b[at] & 0xff) == 0xff && (b[at + 1] & 0xe6) == 0xe2)) {
                at++;
            }
            if (at + 3 >= b.length) {
                return 0;
            }
            int kbps = (((b[at + 1] >> 3) & 3) == 3 ? MPEG1 : MPEG2)[(b[at + 2] >> 4) & 0xf];
            return kbps == 0 ? 0 : (int) ((b.length - at) * 8L / kbps);
        } catch (IOException | ArrayIndexOutOfBoundsException e) {
            return 0;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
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
