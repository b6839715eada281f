/*
 * Screen that drives a phone holder's light and the app's local music player for one device,
 * identified by the JID passed in the launching intent. Taps become short "key:value" text
 * commands sent through LeProxy. The screen does not update its light state from those taps. It
 * redraws from the device's content-provider row whenever its observer fires. onCreate must
 * resolve mDeviceUri before the first upDateView and before the observers are registered, because
 * both use it. mIsPress lets a colour tap's immediate highlight survive the next device refresh.
 */
package com.dortevex.xmj.phoneholder;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.xmj.R;
import com.dortevex.xmj.device.DeviceMetaData;
import com.dortevex.xmj.device.LeProxy;
import com.dortevex.xmj.music.LocalMusic;
import com.dortevex.xmj.music.MusicPlayStateMetaData;
import com.dortevex.xmj.music.MusicSeekBarMetaData;
import com.dortevex.xmj.widget.NormalActionSheet;

public class PhoneHolderColorSettingActivity extends BaseActivity implements View.OnClickListener{

	private RelativeLayout mBlackRelativeLayout;
	private ImageView mLightImageView;
	
	private LinearLayout mWhiteLinearLayout;
	private ImageView mWhiteImageView;
	private TextView mWhiteTextView;
	
	private LinearLayout mRedLinearLayout;
	private ImageView mRedImageView;
	private TextView mRedTextView;
	
	private LinearLayout mGreenLinearLayout;
	private ImageView mGreenImageView;
	private TextView mGreenTextView;
	
	private LinearLayout mBlueLinearLayout;
	private ImageView mBlueImageView;
	private TextView mBlueTextView;
	
	private LinearLayout mOpenOrCloseLightLinearLayout;
	private ImageView mOpenLightImageView;
	private TextView mOpenLightTextView;
	
	private LinearLayout mMusicLinearLayout;
	private ImageView mMusicImageView;
	private TextView mMusicTextView;
	
	private LinearLayout mTwinkleLinearLayout;
	private ImageView mTwinkleImageView;
	private TextView mTwinkleTextView;
	
	private ImageView mMusicImageButton;
	
	private SeekBar mSeekBar;
	private TextView mCurrentProgressTextView;
	
	/**
	 * Mirrors the row's "online" column (true only when it equals 1). Every light command and the
	 * music button are refused while it is false.
	 */
	private boolean mIsOnline;
	/**
	 * Battery level from the row's "battery" column. Any value below 1 blocks the light commands
	 * but not the music play/pause button.
	 */
	private int mCurrentBattery;
	
	private boolean mIsFirst;
	/**
	 * Set to true right after a colour tap has highlighted its row. The next upDateView then skips
	 * its own highlight redraw once and clears the flag, so the tapped colour is not repainted
	 * back to the previous state. Going offline or using the on/off toggle clears it too.
	 */
	private boolean mIsPress;
	
	/**
	 * Chooses what the on/off toggle sends: "flight:0" when true, "flight:1" when false. Only
	 * upDateView changes it.
	 */
	private boolean mIsLightOpen;
	
	/**
	 * Content URI of this device's row, built from its _id. It stays null if no row matches the
	 * JID.
	 */
	private Uri mDeviceUri;
	private int mLightProgress;
	
	/**
	 * Playback state copied from the music providers so the play button can resume where it
	 * stopped. mMusicIndex, mMusicPath and mPlayStatus come from upDataPlayView, and mCurrentTime
	 * from upSeekbarStatus.
	 */
	private int mMusicIndex = 0;
	private String mJid;
	private int mCurrentTime;
	private String mMusicPath;
	/**
	 * 1 means playing. The play button sets 3 locally on pause without waiting for the provider.
	 */
	private int mPlayStatus;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_holder_color_setting);
		
		// The JID selects the device row and is also the address every command is sent to.
		mJid = getIntent().getStringExtra("com.dortevex.EXTRA_JID");
		
		// From API 21 on, content is laid out under a transparent status bar.
		if (Build.VERSION.SDK_INT >= 21) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			getWindow().setStatusBarColor(Color.TRANSPARENT);
		}
		
		hideToolBar();
		// The local player this screen pauses and resumes.
		if (LocalMusic.getInstance().getmMusicControl() == null) {
			LocalMusic.getInstance().initLocalMusic(getApplicationContext());
		}
		
		initView();
		
		// Finds the device row by JID. This must happen before upDateView, which queries
		// mDeviceUri directly.
		Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{mJid}, null);
		if(cursor.moveToFirst()){
			long id = cursor.getLong(cursor.getColumnIndex("_id"));
			mDeviceUri = ContentUris.withAppendedId(DeviceMetaData.CONTENT_URI, id);
		}
		cursor.close();
		
		mIsFirst = true;
		mIsPress = false;
		// The three refreshes run once before the observers are registered, so the screen shows
		// current state at once. After that, observer callbacks keep it in step.
		upDateView();
		
		upDataPlayView();
		upSeekbarStatus();
		
		//注册数据观察者
		getContentResolver().registerContentObserver(MusicPlayStateMetaData.CONTENT_URI, true, mPlayObserver);
		getContentResolver().registerContentObserver(MusicSeekBarMetaData.CONTENT_URI, true, mPlayStatusObserver);
		// Device changes are watched on this one row only (descendants false), while both music
		// URIs are watched with descendants included.
		getContentResolver().registerContentObserver(mDeviceUri, false, mDevicesObserver);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the same three observers that onCreate registered.
		getContentResolver().unregisterContentObserver(mPlayObserver);
		getContentResolver().unregisterContentObserver(mDevicesObserver);
		getContentResolver().unregisterContentObserver(mPlayStatusObserver);
	}
	
	//数据观察者
	private ContentObserver mDevicesObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			// Any change to the device row, including a reply to a command sent here, redraws the
			// light controls, battery and online state, and brightness.
			upDateView();
		}
	};
	private ContentObserver mPlayObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			// A change to the play state refreshes the play button icon and the stored track index
			// and path.
			upDataPlayView();
		}
	};
	private ContentObserver mPlayStatusObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// A change to playback progress refreshes mCurrentTime, so a later resume starts from
			// the latest position.
			upSeekbarStatus();
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.blackRelativeLayout:
			finish();
			break;
		case R.id.openOrCloseLightLinearLayout:
			// Each light action checks online first and battery second, showing a toast and doing
			// nothing else if either check fails.
			if(!mIsOnline){
				Toast.makeText(getApplication(), R.string.device_info_device_offline, Toast.LENGTH_SHORT).show();
				return;
			}
			
			if (mCurrentBattery < 1) {
				Toast.makeText(getApplication(), R.string.phone_holder_power_low, Toast.LENGTH_SHORT).show();
				return;
			}
			// Clearing the flag makes sure the device update that follows this toggle redraws the
			// colour rows in full.
			mIsPress = false;
			// Turning on sends code 1, which upDateView shows as white, so switching on always
			// selects white.
			if(mIsLightOpen){
				sendMessage("flight:0");
			}else{
				sendMessage("flight:1");
			}
			break;
		case R.id.twinkleLinearLayout:
			if(!mIsOnline){
				Toast.makeText(getApplication(), R.string.device_info_device_offline, Toast.LENGTH_SHORT).show();
				return;
			}
			
			if (mCurrentBattery < 1) {
				Toast.makeText(getApplication(), R.string.phone_holder_power_low, Toast.LENGTH_SHORT).show();
				return;
			}
			switchTwinkle();
			break;
		case R.id.musicLinearLayout:
			if(!mIsOnline){
				Toast.makeText(getApplication(), R.string.device_info_device_offline, Toast.LENGTH_SHORT).show();
				return;
			}
			
			if (mCurrentBattery < 1) {
				Toast.makeText(getApplication(), R.string.phone_holder_power_low, Toast.LENGTH_SHORT).show();
				return;
			}
			
			// The music screen gets the same JID so it targets the same device.
			Intent intent = new Intent(this, PhoneHolderMusicPlayActivity.class);
			intent.putExtra("com.dortevex.EXTRA_JID", mJid);
			startActivity(intent);
			break;
		case R.id.musicImageButton:
			if(!mIsOnline){
				Toast.makeText(getApplication(), R.string.device_info_device_offline, Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Pausing or resuming goes straight to the local player with the state last read from
			// the providers. If the player control is null, nothing happens and mPlayStatus is
			// unchanged.
			if(mPlayStatus == 1){
				if(LocalMusic.getInstance().getmMusicControl() != null){
					LocalMusic.getInstance().getmMusicControl().onPause();
					mPlayStatus = 3;
				}
			}else{
				if(LocalMusic.getInstance().getmMusicControl() != null){
					LocalMusic.getInstance().getmMusicControl().continueMusic(mMusicIndex, mMusicPath, mCurrentTime);
					mPlayStatus = 1;
				}
			}
			break;
		default:
			break;
		}
	}

	
	private void initView() {
		mBlackRelativeLayout = (RelativeLayout) findViewById(R.id.blackRelativeLayout);
		mLightImageView = (ImageView) findViewById(R.id.lightImageView);
		
		mWhiteLinearLayout = (LinearLayout) findViewById(R.id.whiteLinearLayout);
		mWhiteImageView = (ImageView) findViewById(R.id.whiteImageView);
		mWhiteTextView = (TextView) findViewById(R.id.whiteTextView);
		
		mRedLinearLayout = (LinearLayout) findViewById(R.id.redLinearLayout);
		mRedImageView = (ImageView) findViewById(R.id.redImageView);
		mRedTextView = (TextView) findViewById(R.id.redTextView);
		
		mGreenLinearLayout = (LinearLayout) findViewById(R.id.greenLinearLayout);
		mGreenImageView = (ImageView) findViewById(R.id.greenImageView);
		mGreenTextView = (TextView) findViewById(R.id.greenTextView);
		
		mBlueLinearLayout = (LinearLayout) findViewById(R.id.blueLinearLayout);
		mBlueImageView = (ImageView) findViewById(R.id.blueImageView);
		mBlueTextView = (TextView) findViewById(R.id.blueTextView);
		
		mOpenOrCloseLightLinearLayout = (LinearLayout) findViewById(R.id.openOrCloseLightLinearLayout);
		mOpenLightImageView = (ImageView) findViewById(R.id.openLightImageView);
		mOpenLightTextView = (TextView) findViewById(R.id.openLightTextView);
		
		mMusicLinearLayout = (LinearLayout) findViewById(R.id.musicLinearLayout);
		mMusicImageView = (ImageView) findViewById(R.id.musicImageView);
		mMusicTextView = (TextView) findViewById(R.id.musicTextView);
		
		mTwinkleLinearLayout = (LinearLayout) findViewById(R.id.twinkleLinearLayout);
		mTwinkleImageView = (ImageView) findViewById(R.id.twinkleImageView);
		mTwinkleTextView = (TextView) findViewById(R.id.twinkleTextView);
		
		mMusicImageButton = (ImageView) findViewById(R.id.musicImageButton);
		
		mSeekBar = (SeekBar) findViewById(R.id.seekBar);
		mCurrentProgressTextView = (TextView) findViewById(R.id.currentProgressTextView);
		
		// The four colour rows share one listener that highlights and sends a colour code. The
		// remaining controls go through onClick.
		mWhiteLinearLayout.setOnClickListener(mColorSelectorClickListener);
		mRedLinearLayout.setOnClickListener(mColorSelectorClickListener);
		mGreenLinearLayout.setOnClickListener(mColorSelectorClickListener);
		mBlueLinearLayout.setOnClickListener(mColorSelectorClickListener);
		
		mBlackRelativeLayout.setOnClickListener(this);
		mMusicLinearLayout.setOnClickListener(this);
		mTwinkleLinearLayout.setOnClickListener(this);
		mOpenOrCloseLightLinearLayout.setOnClickListener(this);
		
		mMusicImageButton.setOnClickListener(this);
		
		mSeekBar.setOnSeekBarChangeListener(mLightSeekBarChangeListener);
	}
	
	/**
	 * Redraws from the device row using the columns online, flight, battery and bright. Codes 0–4
	 * map to off, white, red, green and blue. Codes 5–7, sent by the blink menu, match no branch
	 * here, so the colour rows and glow keep their last look.
	 */
	private void upDateView(){
		Cursor cursor = getContentResolver().query(mDeviceUri, null, null, null, null);
		if(cursor.moveToFirst()){
			mIsOnline = cursor.getInt(cursor.getColumnIndex("online")) == 1;
			int flight = cursor.getInt(cursor.getColumnIndex("flight"));
			mCurrentBattery = cursor.getInt(cursor.getColumnIndex("battery"));
			
			// Offline hides the glow and gives the toggle its "open light" icon and text. It also
			// drops any pending mIsPress, so the full redraw below runs.
			if(!mIsOnline){
				mLightImageView.setVisibility(View.GONE);
				mOpenLightImageView.setBackgroundResource(R.drawable.ic_open_light_icon);
				mOpenLightTextView.setTextColor(0xff4d5359);
				mOpenLightTextView.setText(R.string.phone_holder_color_open_light);
				mIsPress = false;
			}
			
			// This block is skipped exactly once after a colour tap, because that tap already
			// highlighted its row itself.
			if(!mIsPress){
				if(flight == 1){
					// Only while online does a colour code turn on the glow, the toggle's "close"
					// look and mIsLightOpen. The colour highlight below is drawn either way.
					if(mIsOnline){
						mIsLightOpen = true;
						
						mLightImageView.setVisibility(View.VISIBLE);
						mOpenOrCloseLightLinearLayout.setBackgroundResource(R.drawable.shape_rounded_rectangle_white);
						mOpenLightImageView.setBackgroundResource(R.drawable.ic_close_light_icon);
						mOpenLightTextView.setTextColor(0xffffffff);
					}
					
					mOpenLightTextView.setText(R.string.phone_holder_color_close_light);
					mRedLinearLayout.setBackgroundResource(R.drawable.shape_rounded_rectangle_dark);
					mRedImageView.setBackgroundResource(R.drawable.ic_flashlight_dark_icon);
					mRedTextView.setTextColor(0xff4d5359);
					mGreenLinearLayout.setBackgroundResource(R.drawable.shape_rounded_rectangle_dark);
					mGreenImageView.setBackgroundResource(R.drawable.ic_flashlight_dark_icon);
					mGreenTextView.setTextColor(0xff4d5359);
					mBlueLinearLayout.setBackgroundResource(R.drawable.shape_rounded_rectangle_dark);
					mBlueImageView.setBackgroundResource(R.drawable.ic_flashlight_dark_icon);
					mBlueTextView.setTextColor(0xff4d5359);
					
					mWhiteLinearLayout.setBackgroundResource(R.drawable.shape_rounded_rectangle_white);
					mWhiteImageView.setBackgroundResource(R.drawable.ic_flashlight_white_icon);
					mWhiteTextView.setTextColor(0xffffffff);
					
				}else if(flight == 2){
					if(mIsOnline){
						mIsLightOpen = true;
						
						mLightImageView.setVisibility(View.VISIBLE);
						mOpenOrCloseLightLinearLayout.setBackgroundResource(R.drawable.shape_rounded_rectangle_white);
						mOpenLightImageView.setBackgroundResource(R.drawable.ic_close_light_icon);
						mOpenLightTextView.setTextColor(0xffffffff);
					}
					
					
					mOpenLightTextView.setText(R.string.phone_holder_color_close_light);
					mWhiteLinearLayout.setBackgroundResource(R.drawable.shape_rounded_rectangle_dark);
					mWhiteImageView.setBackgroundResource(R.drawable.ic_flashlight_dark_icon);
					mWhiteTextView.setTextColor(0xff4d5359);
					mGreenLinearLayout.setBackgroundResource(R.drawable.shape_rounded_rectangle_dark);
					mGreenImageView.setBackgroundResource(R.drawable.ic_flashlight_dark_icon);
					mGreenTextView.setTextColor(0xff4d5359);
					mBlueLinearLayout.setBackgroundResource(R.drawable.shape_rounded_rectangle_dark);
					mBlueImageView.setBackgroundResource(R.drawable.ic_flashlight_dark_icon);
					mBlueTextView.setTextColor(0xff4d5359);
					
					mRedLinearLayout.setBackgroundResource(R.drawable.shape_rounded_rectangle_red);
					mRedImageView.setBackgroundResource(R.drawable.ic_flashlight_red_icon);
					mRedTextView.setTextColor(0xffff0000);
				}else if(flight == 3){
					if(mIsOnline){
						mIsLightOpen = true;
						
						mLightImageView.setVisibility(View.VISIBLE);
						mOpenOrCloseLightLinearLayout.setBackgroundResource(R.drawable.shape_rounded_rectangle_white);
						mOpenLightImageView.setBackgroundResource(R.drawable.ic_close_light_icon);
						mOpenLightTextView.setTextColor(0xffffffff);
					}
					
					mOpenLightTextView.setText(R.string.phone_holder_color_close_light);
					mWhiteLinearLayout.setBackgroundResource(R.drawable.shape_rounded_rectangle_dark);
					mWhiteImageView.setBackgroundResource(R.drawable.ic_flashlight_dark_icon);
					mWhiteTextView.setTextColor(0xff4d5359);
					mRedLinearLayout.setBackgroundResource(R.drawable.shape_rounded_rectangle_dark);
					mRedImageView.setBackgroundResource(R.drawable.ic_flashlight_dark_icon);
					mRedTextView.setTextColor(0xff4d5359);
					mBlueLinearLayout.setBackgroundResource(R.drawable.shape_rounded_rectangle_dark);
					mBlueImageView.setBackgroundResource(R.drawable.ic_flashlight_dark_icon);
					mBlueTextView.setTextColor(0xff4d5359);
					
					mGreenLinearLayout.setBackgroundResource(R.drawable.shape_rounded_rectangle_green);
					mGreenImageView.setBackgroundResource(R.drawable.ic_flashlight_green_icon);
					mGreenTextView.setTextColor(0xff00ff00);
				}else if(flight == 4){
					if(mIsOnline){
						mIsLightOpen = true;
						
						mLightImageView.setVisibility(View.VISIBLE);
						mOpenOrCloseLightLinearLayout.setBackgroundResource(R.drawable.shape_rounded_rectangle_white);
						mOpenLightImageView.setBackgroundResource(R.drawable.ic_close_light_icon);
						mOpenLightTextView.setTextColor(0xffffffff);
					}
					
					mOpenLightTextView.setText(R.string.phone_holder_color_close_light);
					mWhiteLinearLayout.setBackgroundResource(R.drawable.shape_rounded_rectangle_dark);
					mWhiteImageView.setBackgroundResource(R.drawable.ic_flashlight_dark_icon);
					mWhiteTextView.setTextColor(0xff4d5359);
					mRedLinearLayout.setBackgroundResource(R.drawable.shape_rounded_rectangle_dark);
					mRedImageView.setBackgroundResource(R.drawable.ic_flashlight_dark_icon);
					mRedTextView.setTextColor(0xff4d5359);
					mGreenLinearLayout.setBackgroundResource(R.drawable.shape_rounded_rectangle_dark);
					mGreenImageView.setBackgroundResource(R.drawable.ic_flashlight_dark_icon);
					mGreenTextView.setTextColor(0xff4d5359);
					
					mBlueLinearLayout.setBackgroundResource(R.drawable.shape_rounded_rectangle_blue);
					mBlueImageView.setBackgroundResource(R.drawable.ic_flashlight_blue_icon);
					mBlueTextView.setTextColor(0xff0000ff);
				}else if(flight == 0){
					// Code 0 darkens every colour row and resets the toggle, whatever the online
					// state.
					mIsLightOpen = false;
					
					mLightImageView.setVisibility(View.GONE);
					mOpenOrCloseLightLinearLayout.setBackgroundResource(R.drawable.shape_rounded_rectangle_dark);
					mOpenLightImageView.setBackgroundResource(R.drawable.ic_open_light_icon);
					mOpenLightTextView.setTextColor(0xff4d5359);
					
					mOpenLightTextView.setText(R.string.phone_holder_color_open_light);
					mWhiteLinearLayout.setBackgroundResource(R.drawable.shape_rounded_rectangle_dark);
					mWhiteImageView.setBackgroundResource(R.drawable.ic_flashlight_dark_icon);
					mWhiteTextView.setTextColor(0xff4d5359);
					mRedLinearLayout.setBackgroundResource(R.drawable.shape_rounded_rectangle_dark);
					mRedImageView.setBackgroundResource(R.drawable.ic_flashlight_dark_icon);
					mRedTextView.setTextColor(0xff4d5359);
					mGreenLinearLayout.setBackgroundResource(R.drawable.shape_rounded_rectangle_dark);
					mGreenImageView.setBackgroundResource(R.drawable.ic_flashlight_dark_icon);
					mGreenTextView.setTextColor(0xff4d5359);
					mBlueLinearLayout.setBackgroundResource(R.drawable.shape_rounded_rectangle_dark);
					mBlueImageView.setBackgroundResource(R.drawable.ic_flashlight_dark_icon);
					mBlueTextView.setTextColor(0xff4d5359);
				}
			}else{
				mIsPress = false;
			}
			
			// The glow colour is set outside the mIsPress check, so the glow follows the device's
			// actual colour even when the row highlight was kept. For code 0 or 5–7 the previous
			// glow drawable is left as it is.
			if(flight == 1){
				mLightImageView.setBackgroundResource(R.drawable.ic_light_white_bg);
			}else if(flight == 2){
				mLightImageView.setBackgroundResource(R.drawable.ic_light_red_bg);
			}else if(flight == 3){
				mLightImageView.setBackgroundResource(R.drawable.ic_light_green_bg);
			}else if(flight == 4){
				mLightImageView.setBackgroundResource(R.drawable.ic_light_blue_bg);
			}
			
			// Brightness 0–100 sets the seek bar and the label, and scales to a glow alpha of
			// 0–255 by integer division. For example, 60 gives 60*255/100 = 15300/100 = 153.
			// Setting the progress from code does not reach onStopTrackingTouch, so no command is
			// echoed back.
			int bright = cursor.getInt(cursor.getColumnIndex("bright"));
			mSeekBar.setProgress(bright);
			mCurrentProgressTextView.setText(bright + "%");
			mLightImageView.getBackground().setAlpha(Integer.valueOf(bright * 255 / 100));
		}else{
			// If the row is gone, the screen closes.
			finish();
		}
		cursor.close();
	}
	
	/**
	 * Reads the single play-state row keyed by song_id "1". If it is missing, the stored playback
	 * fields keep their earlier values.
	 */
	private void upDataPlayView(){
		Cursor cursor = getContentResolver().query(MusicPlayStateMetaData.CONTENT_URI, null,
				"song_id=?", new String[]{"1"}, null);
		if(cursor.moveToFirst()){
			mPlayStatus = cursor.getInt(cursor.getColumnIndex("song_status"));
			mMusicPath = cursor.getString(cursor.getColumnIndex("song_url"));
			mMusicIndex = (int) cursor.getLong(cursor.getColumnIndex("song_data_id"));
			// Status 1 (playing) shows the icon used to stop. Any other status shows the icon used
			// to start.
			if(mPlayStatus == 1){
				mMusicImageButton.setBackgroundResource(R.drawable.ic_phone_holder_color_setting_music_close);
			}else {
				mMusicImageButton.setBackgroundResource(R.drawable.ic_phone_holder_color_setting_music_open);
			}
		}
		cursor.close();
	}
	
	/**
	 * Reads the progress row keyed by song_id "1" into mCurrentTime.
	 */
	private void upSeekbarStatus(){
		Cursor cursor = getContentResolver().query(MusicSeekBarMetaData.CONTENT_URI, null,
				"song_id=?", new String[]{"1"}, null);
		if(cursor.moveToFirst()){
			cursor.getInt(cursor.getColumnIndex("song_time"));
			mCurrentTime=cursor.getInt(cursor.getColumnIndex("song_current_time"));
			
		}else{
			// If there is no progress row yet, one is created with only song_id "1", so the query
			// finds it from then on.
			ContentValues values=new ContentValues();
			values.put("song_id", "1");
			getContentResolver().insert(MusicSeekBarMetaData.CONTENT_URI, values);
		}
		
		cursor.close();
	}
	
	//监听seekbar滑动操作
	private SeekBar.OnSeekBarChangeListener mLightSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Brightness is sent once per drag, when the finger lifts, as "bright:N" with N the
			// seek bar's progress. No command is sent while dragging.
			int progress = seekBar.getProgress();
			sendMessage("bright:" + progress);
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}
	};
	
	private View.OnClickListener mColorSelectorClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			// Offline uses a different toast string from the other controls, then the same battery
			// rule applies.
			if(!mIsOnline){
				Toast.makeText(getApplication(), R.string.phone_holder_color_device_offline, Toast.LENGTH_SHORT).show();
				return;
			}
			
			if (mCurrentBattery < 1) {
				Toast.makeText(getApplication(), R.string.phone_holder_power_low, Toast.LENGTH_SHORT).show();
				return;
			}
			
			// 重置
			mWhiteLinearLayout.setBackgroundResource(R.drawable.shape_rounded_rectangle_dark);
			mWhiteImageView.setBackgroundResource(R.drawable.ic_flashlight_dark_icon);
			mWhiteTextView.setTextColor(0xff4d5359);
			mRedLinearLayout.setBackgroundResource(R.drawable.shape_rounded_rectangle_dark);
			mRedImageView.setBackgroundResource(R.drawable.ic_flashlight_dark_icon);
			mRedTextView.setTextColor(0xff4d5359);
			mGreenLinearLayout.setBackgroundResource(R.drawable.shape_rounded_rectangle_dark);
			mGreenImageView.setBackgroundResource(R.drawable.ic_flashlight_dark_icon);
			mGreenTextView.setTextColor(0xff4d5359);
			mBlueLinearLayout.setBackgroundResource(R.drawable.shape_rounded_rectangle_dark);
			mBlueImageView.setBackgroundResource(R.drawable.ic_flashlight_dark_icon);
			mBlueTextView.setTextColor(0xff4d5359);

			// 选中
			if (view.getId() == R.id.whiteLinearLayout) {
				mWhiteLinearLayout.setBackgroundResource(R.drawable.shape_rounded_rectangle_white);
				mWhiteImageView.setBackgroundResource(R.drawable.ic_flashlight_white_icon);
				mWhiteTextView.setTextColor(0xffffffff);
			} else if (view.getId() == R.id.redLinearLayout) {
				mRedLinearLayout.setBackgroundResource(R.drawable.shape_rounded_rectangle_red);
				mRedImageView.setBackgroundResource(R.drawable.ic_flashlight_red_icon);
				mRedTextView.setTextColor(0xffff0000);
			} else if (view.getId() == R.id.greenLinearLayout) {
				mGreenLinearLayout.setBackgroundResource(R.drawable.shape_rounded_rectangle_green);
				mGreenImageView.setBackgroundResource(R.drawable.ic_flashlight_green_icon);
				mGreenTextView.setTextColor(0xff00ff00);
			} else if (view.getId() == R.id.blueLinearLayout) {
				mBlueLinearLayout.setBackgroundResource(R.drawable.shape_rounded_rectangle_blue);
				mBlueImageView.setBackgroundResource(R.drawable.ic_flashlight_blue_icon);
				mBlueTextView.setTextColor(0xff0000ff);
			}
			
			// The highlight above is drawn before any reply arrives. This flag stops the next
			// device refresh from overwriting it.
			mIsPress = true;
			
			// Row to code: white 1, red 2, green 3, blue 4. These match the branches in
			// upDateView.
			switch (view.getId()) {
			case R.id.whiteLinearLayout:
				sendMessage("flight:1");
				break;
			case R.id.redLinearLayout:
				sendMessage("flight:2");
				break;
			case R.id.greenLinearLayout:
				sendMessage("flight:3");
				break;
			case R.id.blueLinearLayout:
				sendMessage("flight:4");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * An action sheet offers three blink rates, sending codes 5, 6 and 7. These leave mIsPress
	 * untouched, and upDateView shows nothing specific for them.
	 */
	private void switchTwinkle(){
		NormalActionSheet normalActionSheet = new NormalActionSheet(this);
		normalActionSheet.addMenuItem("1HZ", new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	sendMessage("flight:5");
            }
        });
        normalActionSheet.addMenuItem("3HZ", new android.view.View.OnClickListener() {
        	
            @Override
            public void onClick(View v) {
            	sendMessage("flight:6");
            }
        });
        normalActionSheet.addMenuItem("5HZ", new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	sendMessage("flight:7");
            }
        });
        normalActionSheet.show();
	}
	
	private void sendMessage(String text){
		// The text is encoded with the platform default charset and sent to this screen's JID.
		LeProxy.getInstance().send(mJid, text.getBytes(), true);
	}	
}
