/*
 * Bridges the device media store, the app's own music table at MusicMetaData.CONTENT_URI and the
 * file system for a music player. synchroMusic copies long enough media-store tracks into the
 * table, keyed by file path through isCurrentPhoneMusic, and queryMusicList reads the rows back as
 * Bundles. Recursive walkers collect music and lyric paths into the static lists or hand files to
 * the media scanner, and the scan walks broadcast each visited path and the running count. The
 * static mContext must be set before any method that reads it, and list and lrcList are only
 * appended to here, so paths from earlier walks stay in them.
 */
package com.dortevex.xmj.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;

import com.dortevex.xmj.music.MusicMetaData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MusicUtil {

    /**
     * Each constant serves both as a broadcast action and as the extra key inside it: the size
     * broadcast carries the current mScandList count as a string, and the filename one carries the
     * path being visited.
     */
    public static final  String SCAND_MUSIC_UPDATE_SIZE = "update_music_size";
    public static final String SCAND_MUSIC_UPDATE_FILENAME_VIEW = "update_filename_view";

    /**
     * Must be set before use; synchroMusic, isCurrentPhoneMusic, isUpDateMp3 and both scan walks
     * read it instead of taking a context argument.
     */
    public static Context mContext;
    /**
     * Paths accepted by scandMusicInfo and scandSecondMusicInfo; both walks append to this one
     * list.
     */
    public static List<String> mScandList = new ArrayList<>();
    /**
     * Each scan walk checks its flag on every recursive call, so setting it to false stops that
     * walk at the next file or folder and clears mScandList.
     */
    public static boolean mIsScan;
    public static boolean mIsSecondScan;

    /**
     * Broadcast by stopAllPlay after it has sent the play/pause key events.
     */
    public static final String MUSIC_PLAY = "com.dortevex.xmj.music_play";

    /**
     * Accumulators for searchMp3Infos and searchLrc/searchSecondLrc; walking the same tree twice
     * appends the same paths again.
     */
    public static List<String> list = new ArrayList<>();
    public static List<String> lrcList = new ArrayList<>();

    /**
     * @Description: 获取全部音乐
     */
    public static List<Bundle> queryMusicList(Context context) {
        // One Bundle per row in cursor order, each holding the seven song_ columns as strings; an
        // empty table gives an empty list.
        List<Bundle> mMusicList = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        // A null projection, selection and sort order fetch every column of every row.
        Cursor cursor = resolver.query(MusicMetaData.CONTENT_URI, null, null, null, null);

        while (cursor.moveToNext()) {
            Bundle mMusicMap = new Bundle();
            mMusicMap.putString("song_name", cursor.getString(cursor.getColumnIndex("song_name")));
            mMusicMap.putString("song_image_url", cursor.getString(cursor.getColumnIndex("song_image_url")));
            mMusicMap.putString("song_duration", cursor.getString(cursor.getColumnIndex("song_duration")));
            mMusicMap.putString("song_album", cursor.getString(cursor.getColumnIndex("song_album")));
            mMusicMap.putString("song_album_id", cursor.getString(cursor.getColumnIndex("song_album_id")));
            mMusicMap.putString("song_url", cursor.getString(cursor.getColumnIndex("song_url")));
            mMusicMap.putString("song_author", cursor.getString(cursor.getColumnIndex("song_author")));

            mMusicList.add(mMusicMap);
        }
        cursor.close();
        return mMusicList;
    }


    /**
     * @Description: 将系统媒体库中时长超过60秒的音乐同步到音乐表
     */
    public static void synchroMusic() {
        // Upserts each media-store track into the music table, using the file path (DATA) as the
        // key.
        ContentResolver cr = mContext.getContentResolver();

        // Rows come sorted by TITLE_KEY, so inserts happen in title order.
        Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.Media.TITLE_KEY);

        while (cursor.moveToNext()) {
            // Read as long and cast to int for getAlbumArt, which looks up the album art path for
            // that album.
            long album_id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));

            ContentValues mMusicMap = new ContentValues();
            mMusicMap.put("song_album_id",cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
            mMusicMap.put("song_album",cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
            mMusicMap.put("song_name",cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
            mMusicMap.put("song_author",cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
            mMusicMap.put("song_url",cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
            // The art path gets a "file:/" prefix; when getAlbumArt returns null, string
            // concatenation stores the text "file:/null".
            mMusicMap.put("song_image_url","file:/"+getAlbumArt(mContext, (int) album_id));

            mMusicMap.put("song_duration",cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));

            // Only tracks longer than 60000 ms (60 s) are written. A null or non-numeric duration
            // reads as 0, so that song is skipped.
            if(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION))>60000){
                // An existing row with the same song_url is updated in place, otherwise a new one
                // is inserted, so repeated syncs do not add a second row for a path already in the
                // table.
                if(isCurrentPhoneMusic(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)))){
                    mContext.getContentResolver().update(MusicMetaData.CONTENT_URI, mMusicMap, "song_url=?", new String[]{cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA))});
                }else{
                    mContext.getContentResolver().insert(MusicMetaData.CONTENT_URI, mMusicMap);
                }
            }
        }
        cursor.close();
    }

    /**
     * @Description: 判断音乐是否已存在于音乐表中
     */
    public static boolean isCurrentPhoneMusic(String url){
        // True as soon as one row matches the path exactly; the cursor is closed on both branches.
        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = resolver.query(MusicMetaData.CONTENT_URI, null, "song_url=?", new String[]{url}, null);
        if (cursor.moveToFirst()) {
            cursor.close();
            return true;
        } else {
            cursor.close();
        }
        return false;
    }

    /**
     * @param :总时长
     * @Description: 换换时间
     */
    public static String convertToDuration(int totalDuration) {
        // Truncates to whole seconds and formats as [h:]mm:ss. Example: 3725000 ms gives 3725 s
        // and 62 min, so hours 1, minutes 2, seconds 5 and "1:02:05"; 65000 ms gives "01:05" with
        // no hour part.
        int seconds = totalDuration / 1000;

        int minuts = seconds / 60;

        // The hour count is taken modulo 60, so 60 hours or more loses whole multiples of 60
        // hours; the hour is not zero-padded.
        int hours = (minuts / 60) % 60;
        int minutes = minuts % 60;
        int second = seconds % 60;
        String hourStr = null;
        if (hours > 0) {
            hourStr = hours + ":";
        }
        String minuteStr = null;
        // 更换时间分钟格式
        if (minutes > 9) {
            if (hourStr == null) {
                minuteStr = minutes + ":";
            } else {
                minuteStr = hourStr + minutes + ":";
            }
        } else {
            if (hourStr == null) {
                minuteStr = "0" + minutes + ":";
            } else {
                minuteStr = hourStr + "0" + minutes + ":";
            }
        }
        // 更换时间秒格式
        if (second > 9) {
            minuteStr = minuteStr + second;
        } else {
            minuteStr = minuteStr + "0" + second;
        }

        return minuteStr;
    }

    /**
     * @Description: 获取专辑封面路径
     */
    public static String getAlbumArt(Context context, int album_id) {
        String mUriAlbums = "content://media/external/audio/albums";
        String[] projection = new String[]{"album_art"};
        Cursor cur = context.getContentResolver().query(
                Uri.parse(mUriAlbums + "/" + Integer.toString(album_id)),
                projection, null, null, null);
        String album_art = null;
        // With no matching row the method returns null; otherwise it returns the first row's
        // value, which may itself be null.
        if (cur.getCount() > 0 && cur.getColumnCount() > 0) {
            cur.moveToNext();
            album_art = cur.getString(0);
        }
        cur.close();
        return album_art;
    }

    /**
     * @param url
     * @return
     * @Description 获取图片的Bitmap对象
     */
    public static Bitmap getBitmap(String url) {
        // Blocking network call, so it belongs off the UI thread. Returns null on an IOException
        // or when the response cannot be decoded as an image.
        Bitmap bm = null;
        try {
            URL iconUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) iconUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bm = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bm;
    }

    /**
     * @param file:
     * @param type:
     * @Description: 获取文件夹中所有音乐
     */
    public static List<String> searchMp3Infos(File file, String[] type) {

        // Depth-first walk: a plain file whose absolute path ends with any entry of type is
        // appended once, and a directory recurses into its children.
        if (file != null) {
            if (!file.isDirectory()) {
                String temp = file.getAbsolutePath();
                for (int i = 0; i < type.length; i++) {
                    if (temp.endsWith(type[i])) {
                        list.add(temp);
                        break;
                    }
                }
            } else {
                // listFiles returns null for an unreadable folder or on an I/O error, and that
                // folder is then skipped.
                File[] files = file.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        searchMp3Infos(files[i], type);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Hands every file under the tree whose path ends with a type suffix to the media scanner; the
     * result is true on every path.
     */
    public static boolean isUpDateMp3(File file, String[] type) {

        if (file != null) {
            if (!file.isDirectory()) {
                String temp = file.getAbsolutePath();
                for (int i = 0; i < type.length; i++) {
                    if (temp.endsWith(type[i])) {
                        // scanFile returns at once and indexes in the background; with a null
                        // callback nothing reports when indexing ends.
                        MediaScannerConnection.scanFile(mContext, new String[]{temp}, null, null);
                        return true;
                    }
                }
                return true;
            } else {
                File[] files = file.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        isUpDateMp3(files[i], type);
                    }
                }
            }
        }
        return true;
    }


    /**
     * Same walk as isUpDateMp3, but only a file passed at the top level uses the given context;
     * subfolders are walked by isUpDateMp3, which uses mContext, so mContext must be set before
     * passing a directory.
     */
    public static boolean isUpDateMp31(Context context, File file, String[] type) {

        if (file != null) {
            if (!file.isDirectory()) {
                String temp = file.getAbsolutePath();
                for (int i = 0; i < type.length; i++) {
                    if (temp.endsWith(type[i])) {
                        MediaScannerConnection.scanFile(context, new String[]{temp}, null, null);
                        return true;
                    }
                }
                return true;
            } else {
                File[] files = file.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        isUpDateMp3(files[i], type);
                    }
                }
            }
        }
        return true;
    }

    /**
     * @Description: 扫描音乐
     */
    public static boolean scandMusicInfo(File file, String[] type) {

        // Clearing mIsScan makes each remaining recursive call return at once and empty the list.
        if (!mIsScan) {
            mScandList.clear();
            return true;
        }

        if (file != null) {
            if (!file.isDirectory()) {
                String temp = file.getAbsolutePath();

                // Sent for every visited file, music or not, so the UI can show progress.
                Intent filenameintent = new Intent(SCAND_MUSIC_UPDATE_FILENAME_VIEW);
                filenameintent.putExtra(SCAND_MUSIC_UPDATE_FILENAME_VIEW, temp);
                mContext.sendBroadcast(filenameintent);

                for (int i = 0; i < type.length; i++) {
                    if (temp.endsWith(type[i])) {

                        // A suffix match alone is not enough: the file must also report a duration
                        // above 15 s.
                        if(isTrueMp3(temp)){
                            mScandList.add(temp);
                            //通知UI更新数量
                            Intent intent = new Intent(SCAND_MUSIC_UPDATE_SIZE);
                            // Count after the add; the third accepted file sends "3".
                            intent.putExtra(SCAND_MUSIC_UPDATE_SIZE, mScandList.size() + "");
                            mContext.sendBroadcast(intent);
                        }
                        return true;
                    }
                }
                return true;
            } else {
                File[] files = file.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        scandMusicInfo(files[i], type);
                    }
                }
            }
        }
        return true;
    }

    /**
     * @Description:扫描二次音乐
     */
    public static boolean scandSecondMusicInfo(File file, String[] type) {

        // Gated by mIsSecondScan instead of mIsScan but fills the same mScandList as
        // scandMusicInfo, so running both adds to one list.
        if (!mIsSecondScan) {
            mScandList.clear();
            return true;
        }

        if (file != null) {
            if (!file.isDirectory()) {
                String temp = file.getAbsolutePath();
                Intent filenameintent = new Intent(SCAND_MUSIC_UPDATE_FILENAME_VIEW);
                filenameintent.putExtra(SCAND_MUSIC_UPDATE_FILENAME_VIEW, temp);
                mContext.sendBroadcast(filenameintent);
                for (int i = 0; i < type.length; i++) {
                    if (temp.endsWith(type[i])) {
                        if(isTrueMp3(temp)){
                            mScandList.add(temp);
                            //通知UI更新数量
                            Intent intent = new Intent(SCAND_MUSIC_UPDATE_SIZE);
                            intent.putExtra(SCAND_MUSIC_UPDATE_SIZE, mScandList.size() + "");
                            mContext.sendBroadcast(intent);
                        }
                        return true;
                    }
                }
                return true;
            } else {
                File[] files = file.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        scandSecondMusicInfo(files[i], type);
                    }
                }
            }
        }
        return true;
    }



    /**
     * @Description 判断是否是真正音乐文件
     * @param path  文件路径
     */
    private static boolean isTrueMp3(String path){
        // Any failure, such as an unreadable file or a missing duration (Long.valueOf on null
        // throws NumberFormatException), lands in the catch and gives false.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try{
            mmr.setDataSource(path);
            String time = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Duration text "15000" gives false and "15001" gives true.
            long duration = Long.valueOf(time);
            //时长超过15秒才视为音乐
            if(duration>15000)
                return true;
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            try{
                // release runs whether or not extraction failed, freeing the retriever's native
                // resources.
                mmr.release();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return false;
    }



    /**
     * @Description:获取歌词文件（.lrc）
     */
    public static List<String> searchLrc(File file, String[] type) {

        // Same walk as searchMp3Infos, but matches are appended to lrcList.
        if (file != null) {
            if (!file.isDirectory()) {
                String temp = file.getAbsolutePath();
                for (int i = 0; i < type.length; i++) {
                    if (temp.endsWith(type[i])) {
                        lrcList.add(temp);
                        break;
                    }
                }
            } else {
                File[] files = file.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        searchLrc(files[i], type);
                    }
                }
            }
        }
        return lrcList;
    }

    /**
     * @Description:获取歌词文件（.lrc）
     */
    public static List<String> searchSecondLrc(File file, String[] type) {

        // Same walk as searchLrc, appending to the same lrcList.
        if (file != null) {
            if (!file.isDirectory()) {
                String temp = file.getAbsolutePath();
                for (int i = 0; i < type.length; i++) {
                    if (temp.endsWith(type[i])) {
                        lrcList.add(temp);
                        break;
                    }
                }
            } else {
                File[] files = file.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        searchSecondLrc(files[i], type);
                    }
                }
            }
        }
        return lrcList;
    }





    public static int getnowEndTime() {
        //当天已过去的秒数，最小为1
        int nowendtime = 0;
        // Example: at 13:05:20 this gives 13*3600 + 5*60 + 20 = 47120; at 00:00:00 the sum is 0
        // and the floor below makes it 1. The hour-zero branch yields the same sum as the other
        // branch.
        Calendar calendar = Calendar.getInstance();
        int minute = calendar.get(calendar.MINUTE);
        int hour = calendar.get(calendar.HOUR_OF_DAY);
        int second = calendar.get(calendar.SECOND);
        if (hour > 0) {
            nowendtime = minute * 60 + hour * 60 * 60 + second;
        } else {
            nowendtime = minute * 60 + second;
        }
        if (nowendtime <= 0) {
            nowendtime = 1;
        }
        return nowendtime;
    }

    /**
     * @Description: 获取当前时间（HH:mm）
     */
    public static String getnowTimeString() {
        // Uses the 24-hour clock and zero-pads both fields to two digits: 9:05 gives "09:05",
        // 14:30 gives "14:30".
        Calendar calendar = Calendar.getInstance();
        int minute = calendar.get(calendar.MINUTE);
        int hour = calendar.get(calendar.HOUR_OF_DAY);
        String nowTime = "";
        if (hour < 10) {
            if (minute < 10) {
                nowTime = "0" + hour + ":" + "0" + minute;
            } else {
                nowTime = "0" + hour + ":" + minute;
            }
        } else {
            if (minute < 10) {
                nowTime = hour + ":" + "0" + minute;
            } else {
                nowTime = hour + ":" + minute;
            }
        }
        return nowTime;
    }

    public static String getFileName(String pathandname) {
        // Returns the text between the last '/' and the last '.', so "/sdcard/Music/Artist -
        // Song.mp3" gives "Artist - Song". With no slash or no dot it returns "". The last dot
        // must come after the last slash, or substring throws StringIndexOutOfBoundsException.
        int start = pathandname.lastIndexOf("/");
        int end = pathandname.lastIndexOf(".");
        if (start != -1 && end != -1) {
            return pathandname.substring(start + 1, end);
        } else {
            return "";
        }
    }

    public static String getAuthorName(String pathandname) {
        // Splits at the last hyphen and trims, so "A-ha - Take On Me" gives "A-ha"; with no hyphen
        // it returns "".
        int start = pathandname.lastIndexOf("-");
        if (start != -1) {
            return pathandname.substring(0, start).trim();
        } else {
            return "";
        }
    }

    public static String getMusicName(String pathandname) {
        // Text after the last hyphen, trimmed: "A-ha - Take On Me" gives "Take On Me", but "X -
        // Re-mix" gives "mix".
        int start = pathandname.lastIndexOf("-");
        if (start != -1) {
            return pathandname.substring(start + 1).trim();
        } else {
            return "";
        }
    }

    public static void stopAllPlay(Context context) {
        // Does nothing unless some stream is currently playing music.
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(am.isMusicActive()){
            // A key press is a down event followed by an up event. Both go out as ordered
            // broadcasts so a media-button receiver can toggle the playing app, which pauses it
            // since music is active.
            KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            Intent intent = new Intent("android.intent.action.MEDIA_BUTTON");
            intent.putExtra("android.intent.extra.KEY_EVENT", keyEvent);
            context.sendOrderedBroadcast(intent, null);

            KeyEvent keyEvent2 = new KeyEvent(KeyEvent.ACTION_UP,
                    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            Intent intent2 = new Intent("android.intent.action.MEDIA_BUTTON");
            intent2.putExtra("android.intent.extra.KEY_EVENT", keyEvent2);
            context.sendOrderedBroadcast(intent2, null);

            // Broadcast after the key pair so listeners on MUSIC_PLAY can react.
            Intent intent3 = new Intent(MUSIC_PLAY);
            context.sendBroadcast(intent3);
        }
    }

}
