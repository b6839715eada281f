/*
 * Drives a music player screen for one phone-holder device, chosen by the JID passed in the
 * intent, and keeps it in step with content-provider tables. Play state, mode, song and artwork
 * come from the play-state row with song_id 1, progress comes from the seek-bar row, and the
 * online flag and name come from the device's own row. A content observer re-reads each table when
 * it changes. Play, pause, next, previous and mode taps are forwarded to LocalMusic's music
 * control, and visualizer callbacks pick a random colour that a repeating runnable sends to the
 * device while it is online. A menu item or the empty-list tip rescans external storage for .mp3
 * files and refreshes the song list.
 */
package com.dortevex.xmj.phoneholder;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.xmj.R;
import com.dortevex.xmj.device.DeviceMetaData;
import com.dortevex.xmj.device.LeProxy;
import com.dortevex.xmj.music.LocalMusic;
import com.dortevex.xmj.music.LocalMusicService;
import com.dortevex.xmj.music.MusicMetaData;
import com.dortevex.xmj.music.MusicPlayStateMetaData;
import com.dortevex.xmj.music.MusicSeekBarMetaData;
import com.dortevex.xmj.util.ImageLoaderUtil;
import com.dortevex.xmj.util.MusicUtil;
import com.dortevex.xmj.widget.ActionSheet;
import com.dortevex.xmj.widget.MyProgressDialog;
import com.dortevex.xmj.widget.RoundImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jxl.format.RGB;

public class PhoneHolderMusicPlayActivity extends BaseActivity implements
		View.OnClickListener, LocalMusicService.onVisualizerListener,
		AdapterView.OnItemClickListener {
	private TextView mTitleTextView, mCurrentTimeTextView, mAllTimeTextView,
			mSongNameTextView, mSingerTextView, mNoSongTipTextView;
	private RelativeLayout mBlackRelativeLayout, mMusicMenuRelativeLayout,
			mPreviousRelativeLayout, mPlayOrStopRelativeLayout,
			mNextRelativeLayout, mOrderRelativeLayout, mSingerRelativeLayout,
			mRandomRelativeLayout, mListRelativeLayout;
	private ImageView mPreviousImageView, mPlayOrStopImageView,
			mNextImageView, mOrderImageView, mSingleImageView,
			mRandomImageView;
	private LinearLayout mLocalMusicLinearLayout;
	private RoundImageView mSingerImageView;
	private SeekBar mVoiceSeekBar, mSeekBar;
	private Animation animation;
	/**
	 * Playback position read from the seek-bar row; playOrStop and the broadcast receiver pass it
	 * as the point to resume from.
	 */
	private int mCurrentTime;
	private ListView mListview;
	protected String mMusicPath;
	/**
	 * Index into the shared music list: refreshed from song_data_id, reset to 0 when no play-state
	 * row exists, and set by list taps.
	 */
	protected int mMusicIndex = 0;
	private List<Bundle> mMusicList = new ArrayList<Bundle>();
	private MyProgressDialog mMyProgressDialog;
	/**
	 * Play state from song_status. 1 means playing, and playOrStop writes 3 after pausing; any
	 * value other than 1 is treated as not playing.
	 */
	private int mPlayStatus;
	/**
	 * Key of the single play-state row that the play-state queries and writes here use.
	 */
	private String mSongId = "1";
	/**
	 * Row URI of this device, built in onCreate from the JID lookup.
	 */
	private Uri mDeviceUri;
	private Handler mHandler = new Handler();
	/**
	 * Mirrors the device row's online column, where 1 means online; it gates playback commands and
	 * the colour sends.
	 */
	private boolean mIsOnline;
	/**
	 * Latest colour as rgb:R#G#B. Each visualizer callback overwrites it, and the send runnable
	 * reads it.
	 */
	private String mColorStr;
	protected AudioManager mAudioManager;
	/**
	 * Music-stream volume range and current level, kept in step with the volume seek bar.
	 */
	protected int mMaxSound, mCurrentSount;
	/**
	 * True while the colour runnable is scheduled, so visualizer callbacks post it only once. It
	 * is cleared wherever the runnable is removed, except in onDestroy.
	 */
	private boolean mIsSendColor;
	private String mJid;

	/**
	 * Each observer's Handler uses the looper of the thread that builds the activity, the main
	 * thread, so onChange may update views directly.
	 */
	private ContentObserver mPlayObserver = new ContentObserver(new Handler()) {
		public void onChange(boolean selfChange) {
			upDataPlayView();
		};
	};

	/**
	 * Re-reads progress whenever the seek-bar table changes.
	 */
	private ContentObserver mPlayStatusObserver = new ContentObserver(
			new Handler()) {
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			upSeekbarStatus();
		};
	};

	/**
	 * Registered on this device's row only, to refresh the online state and title.
	 */
	private ContentObserver mDevicesObserver = new ContentObserver(
			new Handler()) {
		public void onChange(boolean selfChange) {
			upDateDevice();
		};
	};
	protected int mModel;
	/**
	 * Broadcast action that starts playback when it is not already playing; see mMusicBroadcast.
	 */
	public static final String BLUETOOTH_MUSIC_PLAY = "BLUETOOTH_MUSIC_PLAY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_holder_music_play);
		mJid = getIntent().getStringExtra(("com.dortevex.EXTRA_JID"));
		// On Lollipop and later the layout draws under a transparent status bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			View decorView = getWindow().getDecorView();
			decorView
					.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			getWindow().setStatusBarColor(Color.TRANSPARENT);
		}
		hideToolBar();
		setStatusBar(this);
		initView();
		mIsSendColor = false;
		initAudioManager();
		// The rotation loaded here is restarted on the artwork whenever the status is 1 and
		// cleared otherwise.
		animation = AnimationUtils.loadAnimation(this, R.anim.singer_rotate);
		LinearInterpolator lin = new LinearInterpolator();
		animation.setInterpolator(lin);
		animation.setFillAfter(true);

		// Finds the device row by JID. Only the first match is used, and mDeviceUri stays null
		// when there is none.
		Cursor cursor = getContentResolver().query(
				DeviceMetaData.CONTENT_URI, null, "jid=?",
				new String[] { mJid }, null);
		if (cursor.moveToFirst()) {
			long id = cursor.getLong(cursor
					.getColumnIndex("_id"));
			mDeviceUri = ContentUris
					.withAppendedId(DeviceMetaData.CONTENT_URI, id);
		}
		cursor.close();
		upDateDevice();

		// Registers this activity for visualizer data through a static setter on the service.
		LocalMusicService.setOnVisualizerListener(this);

		// Takes the list instance held by LocalMusic; the adapter reads this field.
		mMusicList = LocalMusic.getInstance().getMusicList();

		if (mMusicList.size() > 0) {
			mNoSongTipTextView.setVisibility(View.GONE);
			mListview.setVisibility(View.VISIBLE);
		} else {
			mNoSongTipTextView.setVisibility(View.VISIBLE);
			mListview.setVisibility(View.GONE);
		}

		mListview.setAdapter(mAdapter);
		mListview.setOnItemClickListener(this);
		mVoiceSeekBar.setProgress(mCurrentSount);
		mVoiceSeekBar.setMax(mMaxSound);
		// Fills the views from the current provider rows before the observers are registered, so
		// the screen is populated even if no change notification ever arrives.
		upDataPlayView();
		upSeekbarStatus();
		registerMusic();
		getContentResolver().registerContentObserver(mDeviceUri, false,
				mDevicesObserver);
		// notifyForDescendants is true here, so changes to any child URI of these tables also
		// trigger a refresh.
		getContentResolver().registerContentObserver(
				MusicPlayStateMetaData.CONTENT_URI, true, mPlayObserver);
		getContentResolver().registerContentObserver(
				MusicSeekBarMetaData.CONTENT_URI, true, mPlayStatusObserver);

		// On Marshmallow and later, RECORD_AUDIO is requested at runtime with request code 0. Both
		// branches issue the same request, and a denial closes the screen in
		// onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ActivityCompat.checkSelfPermission(PhoneHolderMusicPlayActivity.this,
					Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(PhoneHolderMusicPlayActivity.this,
						Manifest.permission.RECORD_AUDIO)) {
					ActivityCompat.requestPermissions(PhoneHolderMusicPlayActivity.this,
							new String[]{Manifest.permission.RECORD_AUDIO},
							0);

				} else {
					ActivityCompat.requestPermissions(PhoneHolderMusicPlayActivity.this,
							new String[]{Manifest.permission.RECORD_AUDIO},
							0);
				}
			}
		}

	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Playback is paused when the screen closes. mPlayStatus changes only in this field; the
		// provider row is not written.
		disDialog();
		if (LocalMusic.getInstance().getmMusicControl() != null) {
			LocalMusic.getInstance().getmMusicControl().onPause();
			mPlayStatus = 3;
		}
		// Releases the observers, the colour loop and the receiver that onCreate and registerMusic
		// set up.
		getContentResolver().unregisterContentObserver(mDevicesObserver);
		getContentResolver().unregisterContentObserver(mPlayObserver);
		getContentResolver().unregisterContentObserver(mPlayStatusObserver);
		mHandler.removeCallbacks(mSendMessageColorRunnable);
		unregisterReceiver(mMusicBroadcast);
	}

	/**
	 * Looks up every view and routes all taps to onClick.
	 */
	private void initView() {
		mBlackRelativeLayout = (RelativeLayout) findViewById(R.id.blackRelativeLayout);
		mTitleTextView = (TextView) findViewById(R.id.titleTextView);
		mMusicMenuRelativeLayout = (RelativeLayout) findViewById(R.id.musicMenuRelativeLayout);
		mVoiceSeekBar = (SeekBar) findViewById(R.id.voiceSeekBar);
		mSingerImageView = (RoundImageView) findViewById(R.id.singerImageView);
		mCurrentTimeTextView = (TextView) findViewById(R.id.currentTimeTextView);
		mSeekBar = (SeekBar) findViewById(R.id.seekBar);
		mAllTimeTextView = (TextView) findViewById(R.id.allTimeTextView);
		mPreviousRelativeLayout = (RelativeLayout) findViewById(R.id.previousRelativeLayout);
		mPlayOrStopRelativeLayout = (RelativeLayout) findViewById(R.id.playOrStopRelativeLayout);
		mNextRelativeLayout = (RelativeLayout) findViewById(R.id.nextRelativeLayout);
		mOrderRelativeLayout = (RelativeLayout) findViewById(R.id.orderRelativeLayout);
		mSingerRelativeLayout = (RelativeLayout) findViewById(R.id.singerRelativeLayout);
		mRandomRelativeLayout = (RelativeLayout) findViewById(R.id.randomRelativeLayout);
		mListRelativeLayout = (RelativeLayout) findViewById(R.id.listRelativeLayout);
		mPreviousImageView = (ImageView) findViewById(R.id.previousImageView);
		mPlayOrStopImageView = (ImageView) findViewById(R.id.playOrStopImageView);
		mNextImageView = (ImageView) findViewById(R.id.nextImageView);
		mOrderImageView = (ImageView) findViewById(R.id.orderImageView);
		mSingleImageView = (ImageView) findViewById(R.id.singleImageView);
		mRandomImageView = (ImageView) findViewById(R.id.randomImageView);
		mSongNameTextView = (TextView) findViewById(R.id.songNameTextView);
		mSingerTextView = (TextView) findViewById(R.id.singerTextView);
		mLocalMusicLinearLayout = (LinearLayout) findViewById(R.id.localMusicLinearLayout);
		mNoSongTipTextView = (TextView) findViewById(R.id.noSongTipTextView);
		mListview = (ListView) findViewById(R.id.listview);
		mBlackRelativeLayout.setOnClickListener(this);
		mPreviousRelativeLayout.setOnClickListener(this);
		mPlayOrStopRelativeLayout.setOnClickListener(this);
		mNextRelativeLayout.setOnClickListener(this);
		mOrderRelativeLayout.setOnClickListener(this);
		mSingerRelativeLayout.setOnClickListener(this);
		mRandomRelativeLayout.setOnClickListener(this);
		mListRelativeLayout.setOnClickListener(this);
		mNoSongTipTextView.setOnClickListener(this);
		mMusicMenuRelativeLayout.setOnClickListener(this);
		// Volume is applied only when the drag ends, not on every progress step.
		mVoiceSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						int progress = seekBar.getProgress();
						setMediaVolume(progress);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

					}
				});
		// Dragging the progress bar has no effect until the finger is released.
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// resume playback at the position the user dragged to
				if (LocalMusic.getInstance().getmMusicControl() != null) {
					LocalMusic.getInstance().getmMusicControl()
							.continueMusic(mMusicIndex, mMusicPath,
									seekBar.getProgress());
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

			}
		});
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the id of the tapped view.
		switch (v.getId()) {
		case R.id.blackRelativeLayout:
			onBlackClick();
			break;
		case R.id.nextRelativeLayout:
			// Next, previous and play need a non-empty list and an online device; each failure
			// shows its own toast.
			if (LocalMusic.getInstance().getMusicList().size() > 0) {
				if (!mIsOnline) {
					Toast.makeText(
							PhoneHolderMusicPlayActivity.this.getApplication(),
							R.string.phone_holder_music_play_device_offline, Toast.LENGTH_SHORT)
							.show();
				} else {
					if (LocalMusic.getInstance().getmMusicControl() != null) {
						LocalMusic.getInstance().getmMusicControl().next();
					}
				}
			} else {
				Toast.makeText(
						PhoneHolderMusicPlayActivity.this.getApplication(),
						R.string.phone_holder_music_play_synchronize_local_music, Toast.LENGTH_SHORT).show();
			}
			break;
		// Mode buttons only send the mode to the control. The highlighted icon changes later, when
		// upDataPlayView re-reads song_model.
		case R.id.orderRelativeLayout:
			LocalMusic.getInstance().getmMusicControl()
					.setModel(LocalMusic.SONG_LIST_CYALE);
			break;
		// Toggles using the cached status, song id, index, path and position.
		case R.id.playOrStopRelativeLayout:
			if (LocalMusic.getInstance().getMusicList().size() > 0) {
				if (!mIsOnline) {
					Toast.makeText(
							PhoneHolderMusicPlayActivity.this.getApplication(),
							R.string.phone_holder_music_play_device_offline, Toast.LENGTH_SHORT)
							.show();
				} else {
					playOrStop(mPlayStatus, mSongId, mMusicIndex, mMusicPath,
							mCurrentTime);
				}
			} else {
				Toast.makeText(
						PhoneHolderMusicPlayActivity.this.getApplication(),
						R.string.phone_holder_music_play_synchronize_local_music, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.previousRelativeLayout:
			if (LocalMusic.getInstance().getMusicList().size() > 0) {
				if (!mIsOnline) {
					Toast.makeText(
							PhoneHolderMusicPlayActivity.this.getApplication(),
							R.string.phone_holder_music_play_device_offline, Toast.LENGTH_SHORT)
							.show();
				} else {
					if (LocalMusic.getInstance().getmMusicControl() != null) {
						LocalMusic.getInstance().getmMusicControl().previous();
					}
				}
			} else {
				Toast.makeText(
						PhoneHolderMusicPlayActivity.this.getApplication(),
						R.string.phone_holder_music_play_synchronize_local_music, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.randomRelativeLayout:
			LocalMusic.getInstance().getmMusicControl()
					.setModel(LocalMusic.RANDOM_PLAY);
			break;
		case R.id.singerRelativeLayout:
			LocalMusic.getInstance().getmMusicControl()
					.setModel(LocalMusic.SINGLE_CYALE);
			break;
		// Toggles the slide-up song list. A visibility of INVISIBLE matches neither branch and is
		// left as it is.
		case R.id.listRelativeLayout:
			if (mLocalMusicLinearLayout.getVisibility() == View.VISIBLE) {
				mLocalMusicLinearLayout.setVisibility(View.GONE);
				mLocalMusicLinearLayout.startAnimation(AnimationUtils
						.loadAnimation(this, R.anim.slide_out_to_bottom));
			} else if (mLocalMusicLinearLayout.getVisibility() == View.GONE) {
				mLocalMusicLinearLayout.setVisibility(View.VISIBLE);
				mLocalMusicLinearLayout.startAnimation(AnimationUtils
						.loadAnimation(this, R.anim.slide_in_from_bottom));
			}
			break;
		case R.id.musicMenuRelativeLayout:
			showMemu();
			break;
		// The empty-list tip and the menu item start the same rescan, each showing the progress
		// dialog first.
		case R.id.noSongTipTextView:
			showDialog();
			PhoneHolderMusicPlayActivity.this
					.runOnBackgroundThread(new Runnable() {
						@Override
						public void run() {
							udDataMusicInfo();
						}
					});
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the song list first; only a second press leaves the screen.
		if (mLocalMusicLinearLayout.getVisibility() == View.VISIBLE) {
			mLocalMusicLinearLayout.setVisibility(View.GONE);
			mLocalMusicLinearLayout.startAnimation(AnimationUtils
					.loadAnimation(this, R.anim.slide_out_to_bottom));
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Acts like back. With the list hidden it calls onBackPressed, which then takes its else
	 * branch.
	 */
	public void onBlackClick() {
		if (mLocalMusicLinearLayout.getVisibility() == View.VISIBLE) {
			mLocalMusicLinearLayout.setVisibility(View.GONE);
			mLocalMusicLinearLayout.startAnimation(AnimationUtils
					.loadAnimation(this, R.anim.slide_out_to_bottom));
		} else {
			onBackPressed();
		}
	}

	@Override
	public void onVisualizerDataChange(byte[] data) {
		// Only the even-indexed bytes are summed. An empty array makes the division throw, the
		// catch swallows it, and no colour is produced for that callback.
		try {
			int sum = 0;
			for (int i = 0; i < data.length; i++) {
				if (i % 2 == 0) {
					int i2 = data[i];
					sum += i2;
				}
			}
			int average = sum / data.length;
			double random = Math.random();
			double random2 = Math.random();
			double random3 = Math.random();

			// The colour comes from Math.random alone: hue 0..359 degrees, and saturation and
			// value 0..99 percent, each scaled to 0..1 for hsltorgb.
			int gChannel = (int) (Math.random() * 100);
			int rChannel = (int) (Math.random() * 360);
			int bChannel = (int) (Math.random() * 100);
			RGB rgb = hsltorgb(rChannel / 360f, bChannel / 100f, gChannel / 100f);
			// Example: channels 102, 204 and 204 give rgb:102#204#204.
			mColorStr = "rgb:" + rgb.getRed() + "#" + rgb.getGreen() + "#"
					+ rgb.getBlue();
			// Starts the send loop only once; later callbacks just replace mColorStr, which the
			// loop picks up on its next run.
			if (!mIsSendColor && mIsOnline) {
				mIsSendColor = true;
				mHandler.post(mSendMessageColorRunnable);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Converts hue/saturation/value components to an RGB colour.
	 * */
	private RGB hsltorgb(float h, float s, float v) {
		int i;
		float f, p, q, t;
		float r = 0, g = 0, b = 0;
		// Keeps only the fractional part of h, then splits the hue circle into six sectors: i is
		// the sector 0..5 and f the position within it.
		h = h - (int) h;
		h = h * 6;
		i = (int) h;
		f = h - i;
		// p, q and t are the low, falling and rising channel values within the sector. Example: h
		// 0.5, s 0.5, v 0.8 gives i 3, f 0, p 0.4, q 0.8, t 0.4, so case 3 yields r 0.4, g 0.8, b
		// 0.8.
		p = v * (1 - s);
		q = v * (1 - s * f);
		t = v * (1 - s * (1 - f));
		switch (i) {
		case 0:
			r = v;
			g = t;
			b = p;
			break;
		case 1:
			r = q;
			g = v;
			b = p;
			break;
		case 2:
			r = p;
			g = v;
			b = t;
			break;
		case 3:
			r = p;
			g = q;
			b = v;
			break;
		case 4:
			r = t;
			g = p;
			b = v;
			break;
		case 5:
			r = v;
			g = p;
			b = q;
			break;
		}

		// Channels are truncated, not rounded: 0.4 becomes 102, 1.0 becomes 255 and 0.999 becomes
		// 254.
		return new RGB((int) (r * 255), (int) (g * 255), (int) (b * 255));
	}

	/**
	 * Sends the latest colour string to the device, then reschedules itself 100 ms later until
	 * removeCallbacks stops it. The send is skipped while offline or before any colour exists, but
	 * the loop keeps running.
	 */
	private Runnable mSendMessageColorRunnable = new Runnable() {

		@Override
		public void run() {
			if (mIsOnline && null != mColorStr) {
				LeProxy.getInstance().send(mJid, mColorStr.getBytes(), true);
			}
			mHandler.postDelayed(this, 100);
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The tapped index is stored even when offline, so a later play toggle uses it.
		mMusicIndex = position;
		if (mLocalMusicLinearLayout.getVisibility() == View.VISIBLE) {
			mLocalMusicLinearLayout.setVisibility(View.GONE);
			mLocalMusicLinearLayout.startAnimation(AnimationUtils
					.loadAnimation(this, R.anim.slide_out_to_bottom));
		}

		if (mIsOnline) {
			// After the song starts, the stored mode from getModel is sent to the control again.
			LocalMusic.getInstance().getmMusicControl().play(mMusicIndex);
			LocalMusic.getInstance().getmMusicControl().setModel(getModel());
		} else {
			Toast.makeText(
					PhoneHolderMusicPlayActivity.this.getApplication(),
					R.string.phone_holder_music_play_device_offline, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hardware volume keys move the music stream one step, clamped to 0..mMaxSound, and return
		// true so the default key handling doesn't also run. Example: with a max of 15 and a level
		// of 15, Volume Up stays at 15.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (mCurrentSount < mMaxSound) {
				mCurrentSount++;
			}
			mVoiceSeekBar.setProgress(mCurrentSount);
			setMediaVolume(mCurrentSount);
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (mCurrentSount >= 1) {
				mCurrentSount--;
			}
			mVoiceSeekBar.setProgress(mCurrentSount);
			setMediaVolume(mCurrentSount);
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Shows the rows of mMusicList using the view-holder pattern; getView inflates a row only when
	 * no recycled view is passed in.
	 */
	private BaseAdapter mAdapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.item_phone_holder_music_list, null);
				viewHolder.positionTextView = (TextView) convertView
						.findViewById(R.id.positionTextView);
				viewHolder.nameTextView = (TextView) convertView
						.findViewById(R.id.nameTextView);
				viewHolder.singerTextView = (TextView) convertView
						.findViewById(R.id.singerTextView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Bundle musicInfo = mMusicList.get(position);
			// Positions are one-based and zero-padded below 10: position 0 shows 01 and position 9
			// shows 10.
			int index = position + 1;
			if (index < 10) {
				viewHolder.positionTextView.setText("0" + index);
			} else {
				viewHolder.positionTextView.setText(index + "");
			}
			viewHolder.nameTextView.setText(musicInfo.getString("song_name"));
			viewHolder.singerTextView
					.setText(musicInfo.getString("song_author"));
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return mMusicList.get(position);
		}

		@Override
		public int getCount() {
			return mMusicList.size();
		}
	};
	/**
	 * On BLUETOOTH_MUSIC_PLAY, starts playback when songs exist, the device is online and the
	 * status is not 1. It never pauses.
	 */
	private BroadcastReceiver mMusicBroadcast = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equalsIgnoreCase(BLUETOOTH_MUSIC_PLAY)) {
				if (LocalMusic.getInstance().getMusicList().size() > 0) {
					if (mIsOnline) {
						if (mPlayStatus != 1) {
							playOrStop(mPlayStatus, mSongId, mMusicIndex,
									mMusicPath, mCurrentTime);
						}
					}
				}
			}
		};

	};

	/**
	 * Refreshes the online flag and title from the device row. Going offline also stops the colour
	 * loop and clears mIsSendColor so the loop can start again later.
	 */
	private void upDateDevice() {
		Cursor deviceCursor = getContentResolver().query(mDeviceUri, null,
				null, null, null);
		if (deviceCursor.moveToFirst()) {
			int isOn = deviceCursor.getInt(deviceCursor
					.getColumnIndex("online"));
			mIsOnline = isOn == 1;
			String deviceName = deviceCursor.getString(deviceCursor
					.getColumnIndex("name"));
			mTitleTextView.setText(deviceName);
			if (!mIsOnline) {
				mHandler.removeCallbacks(mSendMessageColorRunnable);
				mIsSendColor = false;
			}
		}
		deviceCursor.close();
	}

	/**
	 * Caches one list row's text views on the row's tag.
	 */
	class ViewHolder {
		TextView positionTextView, nameTextView, singerTextView;
	}

	/**
	 * 音乐播放的图片更新
	 * 
	 * */
	private void upDataPlayView() {
		// Reads the play-state row for mSongId, which supplies the status, path, index, mode,
		// title, artist and artwork.
		Cursor cursor = getContentResolver().query(
				MusicPlayStateMetaData.CONTENT_URI, null,
				"song_id=?",
				new String[] { mSongId }, null);
		if (cursor.moveToFirst()) {
			mPlayStatus = cursor.getInt(cursor
					.getColumnIndex("song_status"));
			mMusicPath = cursor.getString(cursor
					.getColumnIndex("song_url"));
			mMusicIndex = (int) cursor.getLong(cursor
					.getColumnIndex("song_data_id"));
			mModel = cursor.getInt(cursor
					.getColumnIndex("song_model"));
			String songName = cursor.getString(cursor
					.getColumnIndex("song_name"));
			String songAuthor = cursor.getString(cursor
					.getColumnIndex("song_author"));
			// The modes match the setModel calls in onClick. Any other value leaves the icons
			// unchanged.
			if (mModel == LocalMusic.SONG_LIST_CYALE) {
				mOrderImageView.setBackgroundResource(R.drawable.ic_music_play_order_open);
				mSingleImageView.setBackgroundResource(R.drawable.ic_music_play_single_off);
				mRandomImageView.setBackgroundResource(R.drawable.ic_music_play_random_off);
			} else if (mModel == LocalMusic.SINGLE_CYALE) {
				mOrderImageView.setBackgroundResource(R.drawable.ic_music_play_order_off);
				mSingleImageView.setBackgroundResource(R.drawable.ic_music_play_single_open);
				mRandomImageView.setBackgroundResource(R.drawable.ic_music_play_random_off);
			} else if (mModel == LocalMusic.RANDOM_PLAY) {
				mOrderImageView.setBackgroundResource(R.drawable.ic_music_play_order_off);
				mSingleImageView.setBackgroundResource(R.drawable.ic_music_play_single_off);
				mRandomImageView.setBackgroundResource(R.drawable.ic_music_play_random_open);
			}
			// Without a song name, the app name is shown and the artist is cleared.
			if (songName != null) {
				mSongNameTextView.setText(songName);
				mSingerTextView.setText(songAuthor);
			} else {
				mSongNameTextView.setText(R.string.app_name);
				mSingerTextView.setText("");
			}

			String url = cursor.getString(cursor
					.getColumnIndex("song_image_url"));
			// A null URL or the literal string file:/null counts as no artwork and shows the
			// default icon.
			if (url != null && !url.equalsIgnoreCase("file:/" + "null")) {
				ImageLoaderUtil.getInstance().disPlayCustomIcon(
						PhoneHolderMusicPlayActivity.this, url, mSingerImageView);
			} else {
				mSingerImageView.setImageResource(R.drawable.ic_music_play_default_icon);
			}
			// Stopping before starting restarts the rotation on each refresh while playing.
			if (mPlayStatus == 1) {
				mPlayOrStopImageView.setBackgroundResource(R.drawable.ic_music_play_pause);
				stopWorkingView(mSingerImageView);
				startWorkingView(mSingerImageView);
			} else {
				mPlayOrStopImageView.setBackgroundResource(R.drawable.ic_music_play_play);
				stopWorkingView(mSingerImageView);
			}
		} else {
			// With no state row, the first listed song becomes the target of the play button, and
			// the views are reset.
			if (LocalMusic.getInstance().getMusicList().size() > 0) {
				mMusicPath = LocalMusic.getInstance().getMusicList().get(0)
						.getString("song_url");
				mMusicIndex = 0;
			}
			stopWorkingView(mSingerImageView);
			mSingerImageView.setImageResource(R.drawable.ic_music_play_default_icon);
			mPlayOrStopImageView.setBackgroundResource(R.drawable.ic_music_play_play);
			mSongNameTextView.setText(R.string.app_name);
			mCurrentTimeTextView.setText("00:00");
			mAllTimeTextView.setText("00:00");
		}
		cursor.close();
	}

	/**
	 * 播放进度更新
	 * 
	 * */
	private void upSeekbarStatus() {
		// Uses the fixed key 1 for the seek-bar row. song_time sets the bar's max and
		// song_current_time its progress, and both are formatted by MusicUtil.
		Cursor cursor = getContentResolver().query(
				MusicSeekBarMetaData.CONTENT_URI, null,
				"song_id=?", new String[] { "1" }, null);
		if (cursor.moveToFirst()) {
			int allTime = cursor.getInt(cursor
					.getColumnIndex("song_time"));
			mCurrentTime = cursor.getInt(cursor
					.getColumnIndex("song_current_time"));
			mSeekBar.setMax(allTime);
			mSeekBar.setProgress(mCurrentTime);
			mCurrentTimeTextView.setText(MusicUtil
					.convertToDuration(mCurrentTime));
			mAllTimeTextView.setText(MusicUtil.convertToDuration(allTime));
		} else {
			// When the row is missing, a row holding only song_id 1 is inserted, and the views
			// keep their previous values.
			ContentValues values = new ContentValues();
			values.put("song_id", "1");
			getContentResolver().insert(MusicSeekBarMetaData.CONTENT_URI,
					values);
		}
		cursor.close();
	}

	/**
	 * 更新本地音乐路径
	 * 
	 * */
	private void upDateLocalMusic() {
		// Runs on the scanning thread. Each scanned path not yet in the music table gets a
		// metadata row, and paths already present are skipped, so a rescan doesn't add duplicates.
		for (int i = 0; i < MusicUtil.mScandList.size(); i++) {
			boolean b = isLocalMusic(MusicUtil.mScandList.get(i));
			if (!b) {
				upDateLocalMusicProvider(MusicUtil.mScandList.get(i));
			}
		}

		// The rebuilt list replaces LocalMusic's, and the views switch to it after a fixed 2 s
		// pause.
		List<Bundle> musicList = MusicUtil.queryMusicList(this);
		LocalMusic.getInstance().setMusicList(musicList);
		SystemClock.sleep(2000);
		// View changes go through runOnUiThread because this method runs on the scanning thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				disDialog();
				mMusicList = LocalMusic.getInstance().getMusicList();
				if (mMusicList.size() > 0) {
					mNoSongTipTextView.setVisibility(View.GONE);
					mListview.setVisibility(View.VISIBLE);
				} else {
					mNoSongTipTextView.setVisibility(View.VISIBLE);
					mListview.setVisibility(View.GONE);
				}
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Returns song_model from the play-state row with key 1.
	 */
	public int getModel() {
		Cursor cursor = getContentResolver().query(
				MusicPlayStateMetaData.CONTENT_URI, null,
				"song_id=?", new String[] { "1" },
				null);
		if (cursor.moveToFirst()) {
			int model = cursor.getInt(cursor
					.getColumnIndex("song_model"));
			cursor.close();
			return model;
		}
		cursor.close();
		// Falls back to the order mode when no state row exists.
		return LocalMusic.SONG_LIST_CYALE;
	}

	/**
	 * 动画停止播放
	 * */
	public void stopWorkingView(RoundImageView imageView) {
		imageView.clearAnimation();
	}

	/**
	 * 动画开始播放
	 * */
	public void startWorkingView(RoundImageView imageView) {
		imageView.startAnimation(animation);
	}

	/**
	 * Shows the progress dialog used during a rescan and keeps a reference to it for disDialog.
	 */
	private void showDialog() {
		mMyProgressDialog = MyProgressDialog.show(this);
		mMyProgressDialog.setMessage("正在更新音乐");
	}

	/**
	 * Does nothing when no dialog exists or it is already hidden, so the rescan can dismiss it
	 * from more than one place.
	 */
	private void disDialog() {
		if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
			mMyProgressDialog.dismiss();
		}
	}

	/**
	 * Exact match on song_url; any matching row counts.
	 */
	private boolean isLocalMusic(String musicUri) {
		Cursor cursor = getContentResolver().query(MusicMetaData.CONTENT_URI,
				null, "song_url=?",
				new String[] { musicUri }, null);
		if (cursor.moveToFirst()) {
			cursor.close();
			return true;
		}
		cursor.close();
		return false;
	}

	/**
	 * Reads the title, album, artist and duration from the file and inserts them with its path. A
	 * file that can't be read is logged and skipped, and the retriever is released either way.
	 */
	private void upDateLocalMusicProvider(String musicUri) {
		MediaMetadataRetriever str = new MediaMetadataRetriever();
		try {
			str.setDataSource(musicUri);
			String songName = str
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			String songAlbum = str
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String songAuthor = str
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String songDuration = str
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			ContentValues contentValues = new ContentValues();
			contentValues.put("song_album", songAlbum);
			contentValues.put("song_name", songName);
			contentValues.put("song_author", songAuthor);
			contentValues.put("song_url", musicUri);
			contentValues.put("song_duration", songDuration);
			getContentResolver().insert(MusicMetaData.CONTENT_URI,
					contentValues);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				str.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Status 1 pauses and stops the colour loop; any other status resumes at currentTime. The new
	 * status, 3 or 1, is then written to the play-state row. Nothing happens when no music control
	 * exists.
	 */
	public void playOrStop(int playStatus, String songId, int musicIndex,
			String musicPath, int currentTime) {
		if (LocalMusic.getInstance().getmMusicControl() != null) {
			if (playStatus == 1) {
				playStatus = 3;
				mHandler.removeCallbacks(mSendMessageColorRunnable);
				mIsSendColor = false;
				LocalMusic.getInstance().getmMusicControl().onPause();
			} else {
				playStatus = 1;
				LocalMusic.getInstance()
						.getmMusicControl()
						.continueMusic(musicIndex, musicPath, currentTime);
			}
			upDataPlayState(playStatus, songId);
		}
	}

	/**
	 * Updates song_status for songId, or inserts a row with that id when none exists.
	 */
	public void upDataPlayState(int state, String songId) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("song_status", state);
		Cursor cursor = getContentResolver().query(
				MusicPlayStateMetaData.CONTENT_URI, null,
				"song_id=?",
				new String[] { songId }, null);
		if (cursor.moveToFirst()) {
			getContentResolver().update(MusicPlayStateMetaData.CONTENT_URI,
					contentValues, "song_id=?",
					new String[] { songId });
		} else {
			contentValues.put("song_id", songId);
			getContentResolver().insert(MusicPlayStateMetaData.CONTENT_URI,
					contentValues);
		}
		cursor.close();
	}

	/**
	 * Reads the music stream's range and current level once; the key handler tracks the level
	 * locally after that.
	 */
	private void initAudioManager() {
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mMaxSound = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mCurrentSount = mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Flag 0 changes the volume without showing the system volume panel.
	 */
	public void setMediaVolume(int sount) {
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, sount, 0);
	}

	/**
	 * Points MusicUtil at the application context, then scans external storage on a new thread
	 * when storage is mounted. If isUpDateMp3 reports a change for .mp3 files, the music is
	 * synchronised and the list rebuilt. The dialog is dismissed on the UI thread whether storage
	 * is mounted or not, and whether the scan succeeds or throws.
	 */
	private void udDataMusicInfo() {
		MusicUtil.mContext = getApplication();
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			new Thread() {
				@Override
				public void run() {
					try {
						String[] pattern = { ".mp3" };
						boolean b = MusicUtil.isUpDateMp3(new File(Environment
								.getExternalStorageDirectory().toString()), pattern);
						if (b) {
							MusicUtil.synchroMusic();
							upDateLocalMusic();
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						disDialogOnUiThread();
					}
				}
			}.start();
		} else {
			disDialogOnUiThread();
		}
	}

	private void disDialogOnUiThread() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				disDialog();
			}
		});
	}

	/**
	 * The menu's single item starts the same rescan as the empty-list tip.
	 */
	private void showMemu() {
		ActionSheet menuDialog = new ActionSheet(this);
		menuDialog.addMenuItem("更新音乐", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog();
				PhoneHolderMusicPlayActivity.this
						.runOnBackgroundThread(new Runnable() {
							@Override
							public void run() {
								udDataMusicInfo();
							}
						});
			}
		});
		menuDialog.show();
	}

	/**
	 * Receives BLUETOOTH_MUSIC_PLAY broadcasts; the receiver is unregistered in onDestroy.
	 */
	private void registerMusic() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(BLUETOOTH_MUSIC_PLAY);
		registerReceiver(mMusicBroadcast, filter);
	}

	/**
	 * A denied first result closes the screen and shows a toast. An empty result array is only
	 * passed on to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(grantResults.length>0){
			if (grantResults[0]!=PackageManager.PERMISSION_GRANTED){
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				finish();
				Toast.makeText(getApplication(), "权限未开启", Toast.LENGTH_SHORT).show();
			}
		}else{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

}
