/*
 * Keeps one shared LocalMusic that loads the song list through MusicUtil, starts and binds
 * LocalMusicService, and uses the binder it gets back as the MusicControl for playback. On
 * connection the service's own list takes priority over the locally queried one. The play mode
 * saved in the play-state row with song_id 1 is then pushed to the service. initLocalMusic must
 * run first, because the connection callback and getModel read the stored Context, and
 * getmMusicControl returns null until the service connects.
 */
package com.dortevex.xmj.music;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;

import com.dortevex.xmj.util.MusicUtil;

import java.util.ArrayList;
import java.util.List;

public class LocalMusic {

	private static LocalMusic mInstance = null;

	private static Context mContext;

	private static MusicControl mMusicControl;

	private static Intent mServiceIntent;

	protected List<Bundle> mMusicList = new ArrayList<Bundle>();

	public static final int SONG_LIST_CYALE = 0; 	//列表循环

	public static final int RANDOM_PLAY = 1; 		//随机播放

	public static final int SINGLE_CYALE = 2; 		//单曲循环

	/**
	 * Creation is not synchronized; the first caller creates the instance.
	 */
	public static LocalMusic getInstance() {
		if (mInstance == null) {
			mInstance = new LocalMusic();
		}
		return mInstance;
	}

	public MusicControl getmMusicControl() {
		return mMusicControl;
	}


	public List<Bundle> getMusicList() {
		return mMusicList;
	}

	/**
	 * Forwards the list only once bound; before that, onServiceConnected replaces this field with
	 * the service's list whenever the service already holds one.
	 */
	public void setMusicList(List<Bundle> mMusicList) {
		this.mMusicList = mMusicList;
		if (mMusicControl != null) {
			mMusicControl.setMusicList(this.mMusicList);
		}
	}

	public ServiceConnection getmServiceConn() {
		return mServiceConn;
	}

	public void initLocalMusic(Context context) {
		mContext = context;
		mMusicList = MusicUtil.queryMusicList(context);

		mServiceIntent = new Intent(context, LocalMusicService.class);
		context.startService(mServiceIntent);
		context.bindService(mServiceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Unbind and stop share one try block, so if unbindService throws because nothing is bound,
	 * stopService is skipped.
	 */
	public void stopLocalMusic(Context context) {
		if (context != null) {
			try {
				context.unbindService(mServiceConn);
				context.stopService(mServiceIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public ServiceConnection mServiceConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			mMusicControl = (MusicControl) service;
			mMusicList = mMusicControl.getMusicList();
			mMusicControl.setModel(getModel());
			// A fresh service has no list yet, so one is queried here and handed to it.
			if (mMusicList == null) {
				mMusicList = MusicUtil.queryMusicList(mContext);
				mMusicControl.setMusicList(mMusicList);
			}
		}

		public void onServiceDisconnected(ComponentName name) {
		}
	};

	/**
	 * Returns 0, the list-loop mode, when the play-state row 1 does not exist.
	 */
	private int getModel() {
		int model = 0 ;
		Cursor cursor = mContext.getContentResolver().query(MusicPlayStateMetaData.CONTENT_URI, null,
				"song_id=?", new String[] { "1" }, null);
		if (cursor.moveToFirst()) {
			model = cursor.getInt(cursor.getColumnIndex("song_model"));
		}
		cursor.close();
		return model;
	}
}
