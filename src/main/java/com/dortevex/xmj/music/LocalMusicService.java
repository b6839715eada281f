/*
 * Plays the shared song list with a MediaPlayer and publishes its state through two content
 * providers: the play-state row with song_id 1 holds the current song, status and mode, and the
 * seek-bar row holds duration and position. Clients drive it through ServiceBinder, which forwards
 * each MusicControl call to a private method, or through the four broadcast actions while a client
 * is bound. Each play request sets songIndex and the path, name and author fields, and then
 * playMusic prepares the player. PreparedListener starts the audio, writes the song info and
 * begins the 200 ms time refresh.
 */
package com.dortevex.xmj.music;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.dortevex.xmj.util.MusicUtil;
import com.dortevex.xmj.util.Util;
import com.dortevex.xmj.widget.LrcHandle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Random;

public class LocalMusicService extends Service {

	/**
	 * These four actions reach KEYChangeReceiver only between onBind or onRebind and onUnbind,
	 * because the receiver is registered only during that span.
	 */
	public static String KEY_MEDIA_PLAY = "com.dortevex.xmj.KEY_MEDIA_PLAY";

	public static String KEY_MEDIA_PAUSE = "com.dortevex.xmj.KEY_MEDIA_PAUSE";

	public static String KEY_NEXT = "com.dortevex.xmj.KEY_NEXT";

	public static String KEY_PREVIOUS = "com.dortevex.xmj.KEY_PREVIOUS";

	private MediaPlayer mMediaPlayer;
	private List<Bundle> mMusicList;

	/**
	 * Position in mMusicList of the current song; play, next, previous, continueMusic and the
	 * completion listener change it.
	 */
	private int songIndex = 0;

	private int currentTime = 0;

	private String mMusicPath;

	/**
	 * Holds one of LocalMusic's SONG_LIST_CYALE, RANDOM_PLAY or SINGLE_CYALE; it is 0 until
	 * setModel is called.
	 */
	private int mModel;

	private String mSongName;

	private String mAuthor;

	/**
	 * True after onPause paused a running player, or after stop and onDestroy; resume restarts
	 * only while it is true, and onPrepared clears it.
	 */
	private boolean isPlaying = false;

	private Visualizer mVisualizer;

	/**
	 * Static, so setOnVisualizerListener can be called without a service instance; it receives
	 * waveform bytes while playing.
	 */
	private static onVisualizerListener mOnVisualizerListener = null;

	// message 1 refreshes the play time every 200 ms, any other message stops the refresh
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (mMediaPlayer != null) {
					upPlayTime();
					// Re-posts only while the player exists, so the loop ends once onDestroy
					// clears it.
					handler.sendEmptyMessageDelayed(1, 200);
				}
			} else {
				handler.removeMessages(1);
			}
		}
	};

	private KEYChangeReceiver mReceiver;
	private ServiceBinder mBinder;
	private LrcHandle mLrcHandler;
	/**
	 * Set in onCreate so the inner binder can reach the service's private methods.
	 */
	private LocalMusicService mInstance;

	/**
	 * Returned by the binder's lyric getters; they stay null until assigned.
	 */
	private List<String> mWordsList;
	private List<Integer> mTimeList;
	private List<LrcContent> mLrcList;


	/**
	 * Registers the receiver on every bind; because onUnbind returns true, later binds go through
	 * onRebind, which calls this again.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(KEY_MEDIA_PLAY);
		mFilter.addAction(KEY_MEDIA_PAUSE);
		mFilter.addAction(KEY_NEXT);
		mFilter.addAction(KEY_PREVIOUS);
		registerReceiver(mReceiver, mFilter);
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		try {
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public void onRebind(Intent intent) {
		onBind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		mReceiver = new KEYChangeReceiver();
		mBinder = new ServiceBinder();
		mMediaPlayer = new MediaPlayer();
		// Runs when a song ends and picks the next index by mode. In list loop the index wraps
		// after the last song; with 5 songs, 4 becomes 0. In random mode any index from 0 to
		// size-1 may come up, including the same one. In single loop the index stays, so the same
		// song restarts from 0.
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if(mModel == LocalMusic.SONG_LIST_CYALE){
					songIndex ++;
					if(songIndex > mMusicList.size() -1){
						songIndex = 0;
					}
				}else if(mModel == LocalMusic.RANDOM_PLAY){
					Random random = new Random();
					songIndex = random.nextInt(mMusicList.size());
				}else if(mModel == LocalMusic.SINGLE_CYALE){
					// single loop keeps the current song
				}
				mMusicPath = mMusicList.get(songIndex).getString("song_url");
				mSongName = mMusicList.get(songIndex).getString("song_name");
				mAuthor = mMusicList.get(songIndex).getString("song_author");
				currentTime = 0;
				playMusic(currentTime);
			}
		});
	}

	/**
	 * Sends each action to the same private method that the binder uses.
	 */
	public class KEYChangeReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (KEY_MEDIA_PLAY.equals(action)) {
				resume();
			} else if (KEY_MEDIA_PAUSE.equals(action)) {
				onPause();
			} else if (KEY_NEXT.equals(action)) {
				next();
			} else if (KEY_PREVIOUS.equals(action)) {
				previous();
			}
		};
	}

	/**
	 * Handed to LocalMusic as its MusicControl; each method delegates to the service instance, and
	 * the lyric getters return the live field lists.
	 */
	class ServiceBinder extends Binder implements MusicControl {

		@Override
		public void play(int i) {
			mInstance.play(i);
		}

		@Override
		public void next() {
			mInstance.next();
		}

		@Override
		public void previous() {
			mInstance.previous();
		}

		@Override
		public void onPause() {
			mInstance.onPause();
		}

		@Override
		public void stop() {
			mInstance.stop();
		}

		@Override
		public void resume() {
			mInstance.resume();
		}

		@Override
		public void visualizer(MediaPlayer meditaPlayer) {
			mInstance.setupVisualizer(meditaPlayer);
		}

		@Override
		public void setMusicList(List<Bundle> mMusicList) {
			mInstance.setMusicList(mMusicList);
		}

		@Override
		public List<Bundle> getMusicList() {
			return mInstance.getmMusicList();
		}

		@Override
		public boolean getPlaystatus() {
			return mInstance.getPlayStatus();
		}

		@Override
		public void changSeekBar(int timeLength) {
			mInstance.changSeekBar(timeLength);
		}

		@Override
		public void continueMusic(int i, String mMusicSongUrl, int timeLength) {
			mInstance.continueMusic(i, mMusicSongUrl, timeLength);
		}

		@Override
		public void setModel(int model) {
			mInstance.setModel(model);
		}

		@Override
		public List<String> getWorkList() {
			return mInstance.mWordsList;
		}

		@Override
		public List<Integer> getTimeList() {
			return mInstance.mTimeList;
		}

		@Override
		public List<LrcContent> getLrcList() {
			return mInstance.mLrcList;
		}
	}

	/**
	 * Resets the player so a new data source can be set, then prepares it synchronously; every
	 * failure is printed and swallowed, leaving the player unprepared.
	 */
	public void prepareSong() {
		try {
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(mMusicPath);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			mMediaPlayer.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing without a player or a path; otherwise it marks status 1 in the play-state row
	 * before preparing.
	 */
	public void playMusic(int currentTime) {
		if (mMediaPlayer != null && mMusicPath != null) {
			upMusicStop(1);
			prepareSong();
			// The listener carries the start offset so that onPrepared can seek to it after
			// starting.
			mMediaPlayer.setOnPreparedListener(new PreparedListener(currentTime));
		}
	}

	private final class PreparedListener implements MediaPlayer.OnPreparedListener {
		private int currentTime;

		public PreparedListener(int currentTime) {
			this.currentTime = currentTime;
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			mMediaPlayer.start();
			setupVisualizer(mMediaPlayer);
			// Seeks only for a positive offset; 0 plays from the beginning.
			if (currentTime > 0) {
				mMediaPlayer.seekTo(currentTime);
			}
			isPlaying = false;

			Bundle bundle;
			// When a replaced list is shorter than songIndex, the first entry's info is written
			// instead of throwing.
			if (songIndex >= mMusicList.size()) {
				bundle = mMusicList.get(0);
			} else {
				bundle = mMusicList.get(songIndex);
			}

			upMusicInfo(bundle);
			// Removing any pending message 1 before sending keeps a single refresh loop running.
			handler.removeMessages(1);
			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * Ignores a null or empty list; an index outside 0..size-1 makes List.get throw.
	 */
	private void play(int songIndex) {
		if (mMusicList != null && mMusicList.size() > 0) {
			this.songIndex = songIndex;
			mMusicPath = mMusicList.get(this.songIndex).getString("song_url");
			mSongName = mMusicList.get(this.songIndex).getString("song_name");
			mAuthor = mMusicList.get(this.songIndex).getString("song_author");
			playMusic(0);
		}

	}

	/**
	 * List loop wraps past the end (3 songs: 2 becomes 0), random mode picks any index, and single
	 * loop leaves the index so the current song replays from 0.
	 */
	private void next() {
		if (mMusicList == null || mMusicList.size() == 0) {
			return;
		}
		upMusicStop(1);
		if(mModel == LocalMusic.SONG_LIST_CYALE){
			if (mMusicList != null && mMusicList.size() > 0) {
				songIndex++;
				if (songIndex >= mMusicList.size()) {
					if (songIndex >= mMusicList.size()) {
						songIndex = 0;
					}
				}
			}
		}else if(mModel == LocalMusic.RANDOM_PLAY){
			Random random = new Random();
			songIndex = random.nextInt(mMusicList.size());
		}
		mMusicPath = mMusicList.get(songIndex).getString("song_url");
		mSongName = mMusicList.get(songIndex).getString("song_name");
		mAuthor = mMusicList.get(songIndex).getString("song_author");
		playMusic(0);
	}

	/**
	 * List loop wraps below zero to the last song (3 songs: 0 becomes 2); the other modes behave
	 * as in next.
	 */
	private void previous() {
		if (mMusicList == null || mMusicList.size() == 0) {
			return;
		}
		upMusicStop(1);
		if(mModel == LocalMusic.SONG_LIST_CYALE){
			if (mMusicList != null && mMusicList.size() > 0) {
				songIndex--;
				if (songIndex < 0) {
					if (songIndex < 0) {
						songIndex = mMusicList.size() - 1;
					}
				}
			}
		}else if(mModel == LocalMusic.RANDOM_PLAY){
			Random random = new Random();
			songIndex = random.nextInt(mMusicList.size());
		}
		mMusicPath = mMusicList.get(songIndex).getString("song_url");
		mSongName = mMusicList.get(songIndex).getString("song_name");
		mAuthor = mMusicList.get(songIndex).getString("song_author");

		playMusic(0);
	}

	/**
	 * Status 3 and message 2 stop the time refresh. The visualizer is released and rebuilt on
	 * resume or the next prepare. The paused flag is set only if the player was actually playing.
	 */
	private void onPause() {
		upMusicStop(3);
		handler.sendEmptyMessage(2);
		if (mVisualizer != null) {
			mVisualizer.release();
			mVisualizer = null;
		}
		if ((mMediaPlayer != null) && (mMediaPlayer.isPlaying())) {
			mMediaPlayer.pause();
			isPlaying = true;
		}

	}

	/**
	 * Reads song_type from row 1 and writes status 3 only when it is 1, then stops the player and
	 * prepares it again so a later start call is valid.
	 */
	private void stop() {
		int type = -1;
		Cursor cursor = getContentResolver().query(MusicPlayStateMetaData.CONTENT_URI, null,
				"song_id=?", new String[] { "1" }, null);
		if (cursor.moveToFirst()) {
			type = cursor.getInt(cursor.getColumnIndex("song_type"));
		}
		cursor.close();
		if (type == 1) {
			upMusicStop(3);
		}
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			isPlaying = true;
			try {
				mMediaPlayer.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Always writes status 1, but restarts the player and visualizer only when the paused flag is
	 * set.
	 */
	private void resume() {
		upMusicStop(1);
		if (isPlaying) {
			mMediaPlayer.start();
			setupVisualizer(mMediaPlayer);
			isPlaying = false;
		}
	}

	private void setMusicList(List<Bundle> list) {
		mMusicList = list;
	}

	private boolean getPlayStatus() {
		if (mMediaPlayer != null) {
			return mMediaPlayer.isPlaying();
		}
		return false;
	}

	/**
	 * Reloads the current path and starts it at the given offset, rather than seeking the running
	 * player.
	 */
	private void changSeekBar(int timeLength) {
		playMusic(timeLength);
	}

	/**
	 * Plays the given path at an offset and takes the name and author from the list entry at
	 * songIndex, so the list must cover that index.
	 */
	private void continueMusic(int songIndex, String musicSongName, int timeLength) {
		this.songIndex = songIndex;
		mMusicPath = musicSongName;
		mSongName = mMusicList.get(songIndex).getString("song_name");
		mAuthor = mMusicList.get(songIndex).getString("song_author");
		playMusic(timeLength);
	}

	private List<Bundle> getmMusicList() {
		return mMusicList;
	}


	/**
	 * Saves the mode to row 1 so LocalMusic can restore it on the next connection; update errors
	 * are printed, and a missing row is not created here.
	 */
	private void setModel(int model){
		mModel = model;
		try {
			ContentValues values = new ContentValues();
			values.put("song_model", mModel);
			getContentResolver().update(MusicPlayStateMetaData.CONTENT_URI, values,
					"song_id=?", new String[] { "1" });
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private void initLrc() {
		String lrcName = null;
		try {
			mLrcHandler = new LrcHandle();
			if (MusicUtil.lrcList.size() > 0) {
				for (int i = 0; i < MusicUtil.lrcList.size(); i++) {
					String mName = MusicUtil.lrcList.get(i);
					String name = MusicUtil.getFileName(mName);
					if (mSongName.equalsIgnoreCase(MusicUtil.getMusicName(name)) && mAuthor
							.equalsIgnoreCase(MusicUtil.getAuthorName(name))) {
						lrcName = MusicUtil.lrcList.get(i);
						break;
					}
				}
				if (lrcName == null || lrcName.equalsIgnoreCase("")) {
					if (MusicUtil.lrcList.size() > 0) {
						for (int i = 0; i < MusicUtil.lrcList.size(); i++) {
							if (mSongName.equalsIgnoreCase(MusicUtil.getFileName(MusicUtil.lrcList.get(i)))) {
								String lrcFilepath = MusicUtil.lrcList.get(i);
								break;
							}
						}
					}
				}
			}
			mTimeList = mLrcHandler.getTime();
			mWordsList = mLrcHandler.getWords();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes duration and position as strings to seek-bar row 1 and inserts the row the first time
	 * it is missing.
	 */
	private void upPlayTime() {
		Cursor cursor = getContentResolver().query(MusicSeekBarMetaData.CONTENT_URI, null,
				"song_id=?", new String[] { "1" }, null);
		ContentValues values = new ContentValues();
		values.put("song_time",
				Integer.toString(mMediaPlayer.getDuration()));
		values.put("song_current_time",
				Integer.toString(mMediaPlayer.getCurrentPosition()));

		if (cursor.moveToFirst()) {
			getContentResolver().update(MusicSeekBarMetaData.CONTENT_URI, values,
					"song_id=?", new String[] { "1" });
		} else {
			values.put("song_id", "1");
			getContentResolver().insert(MusicSeekBarMetaData.CONTENT_URI, values);
		}
		cursor.close();
	}

	/**
	 * START_STICKY has the system recreate the service after it is killed; start intents carry no
	 * commands.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	/**
	 * Writes the song's fields, index, mode, status 1 and type 1 into row 1, inserting the row if
	 * needed; a missing image URL, including the text null, triggers cover extraction.
	 */
	private void upMusicInfo(Bundle map) {
		String name = map.getString("song_name");
		String author = map.getString("song_author");
		String url = map.getString("song_url");
		String imageurl = map.getString("song_image_url");

		Cursor cursor = getContentResolver().query(MusicPlayStateMetaData.CONTENT_URI, null,
				"song_id=?", new String[] { "1" }, null);
		ContentValues values = new ContentValues();
		values.put("song_name", name);
		values.put("song_author", author);
		values.put("song_image_url", imageurl);
		values.put("song_url", url);
		values.put("song_data_id", songIndex);
		values.put("song_status", 1);
		values.put("song_type", 1);
		values.put("song_isradio", 0);
		values.put("song_model", mModel);

		if (cursor.moveToFirst()) {
			getContentResolver().update(MusicPlayStateMetaData.CONTENT_URI, values,
					"song_id=?", new String[] { "1" });
		} else {
			values.put("song_id", "1");
			getContentResolver().insert(MusicPlayStateMetaData.CONTENT_URI, values);
		}
		cursor.close();

		if (imageurl == null || imageurl.equalsIgnoreCase("null") || imageurl.equalsIgnoreCase("")) {
			createAlbumThumbnail(url, name);
		}
	}

	/**
	 * Changes only song_status in row 1: this class writes 1 when playing or about to play and 3
	 * when paused or stopped.
	 */
	private void upMusicStop(int state) {
		ContentValues values = new ContentValues();
		values.put("song_status", state);
		getContentResolver().update(MusicPlayStateMetaData.CONTENT_URI, values,
				"song_id=?", new String[] { "1" });
	}

	private void createAlbumThumbnail(String url, String name) {
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			mmr.setDataSource(url);
			byte[] embedPic = mmr.getEmbeddedPicture();
			String picName = name + ".jpg";
			File dirFile = new File(Util.getSDPath(), "XMJ");

			if (!dirFile.exists())
				dirFile.mkdir();

			File file = new File(dirFile, picName);
			FileOutputStream fout = new FileOutputStream(file);
			try {
				fout.write(embedPic);
				fout.flush();
			} finally {
				fout.close();
			}
			String imageUrl = "file://" + file.getAbsolutePath();
			upDatephoto(imageUrl);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				mmr.release();
			} catch (Exception e) {
			}
		}
	}

	private void upDatephoto(String imageUrl) {
		ContentValues values = new ContentValues();
		values.put("song_image_url", imageUrl);
		getContentResolver().update(MusicPlayStateMetaData.CONTENT_URI, values,
				"song_id=?", new String[] { "1" });
	}


	/**
	 * Releases the visualizer before the player whose audio session it taps.
	 */
	public void onDestroy() {
		isPlaying = true;
		if (mVisualizer != null) {
			mVisualizer.release();
			mVisualizer = null;
		}
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/**
	 * Builds the visualizer only when none exists, on mMediaPlayer's audio session, with the
	 * largest supported capture size at the maximum rate; the waveform is forwarded only while
	 * playing.
	 */
	private void setupVisualizer(MediaPlayer mediaplayer) {
		if(mediaplayer == null){
			return;
		}
		if (mVisualizer == null) {
			mVisualizer = new Visualizer(mMediaPlayer.getAudioSessionId());
			mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
			mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
				@Override
				public void onWaveFormDataCapture(Visualizer visualizer, byte[] data, int samplingRate) {
					try {
						if (mMediaPlayer.isPlaying()) {
							if (mOnVisualizerListener != null) {
								mOnVisualizerListener.onVisualizerDataChange(data);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {

				}
			}, Visualizer.getMaxCaptureRate(), true, true);
			mVisualizer.setEnabled(true);
		}
	}

	public static void setOnVisualizerListener(onVisualizerListener onvisualizerlistener) {
		mOnVisualizerListener = onvisualizerlistener;
	}

	/**
	 * Receives one byte array per waveform capture.
	 */
	public interface onVisualizerListener {
		void onVisualizerDataChange(byte[] data);
	}
}
