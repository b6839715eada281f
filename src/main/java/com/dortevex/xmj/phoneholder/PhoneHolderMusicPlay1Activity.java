/*
 * Drives a single-track music screen for a device found by a JID extra: a looping raw audio
 * resource plays through MediaPlayer while a Visualizer on the same audio session turns each
 * waveform capture into an "rgb:R#G#B" string. Once the device is online, a Handler runnable
 * resends the latest colour string through LeProxy every 100 ms, and another runnable refreshes
 * the progress bar and time labels every 200 ms. The device's online flag and name come from a
 * content provider row matched by JID, and they are read again whenever a ContentObserver fires;
 * going offline stops the colour loop and pauses playback. The playback controls, list taps and
 * the BLUETOOTH_MUSIC_PLAY broadcast only act while that flag is set. Volume comes from the music
 * stream and is kept in step by the slider and the hardware volume keys.
 */
package com.dortevex.xmj.phoneholder;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import com.dortevex.xmj.util.MusicUtil;
import com.dortevex.xmj.widget.RoundImageView;

import java.util.ArrayList;
import java.util.List;

import jxl.format.RGB;

public class PhoneHolderMusicPlay1Activity extends BaseActivity implements View.OnClickListener,
    AdapterView.OnItemClickListener{
  /**
   * Intent action listened for by mMusicBroadcast, registered in registerMusic and unregistered in
   * onDestroy.
   */
  public static final String BLUETOOTH_MUSIC_PLAY = "BLUETOOTH_MUSIC_PLAY";
  private TextView mTitleTextView;
  private SeekBar mVoiceSeekBar;
  private RelativeLayout mBlackRelativeLayout;
  private SeekBar mSeekBar;
  private RoundImageView mSingerImageView;
  private TextView mCurrentTimeTextView, mAllTimeTextView;
  private RelativeLayout mPreviousRelativeLayout, mPlayOrStopRelativeLayout, mNextRelativeLayout;
  private RelativeLayout mOrderRelativeLayout, mSingerRelativeLayout, mRandomRelativeLayout,
      mListRelativeLayout;
  private ImageView mPreviousImageView, mPlayOrStopImageView, mNextImageView, mOrderImageView,
      mSingleImageView, mRandomImageView;
  private TextView mSongNameTextView, mSingerTextView, mNoSongTipTextView;
  private ListView mListview;
  private LinearLayout mLocalMusicLinearLayout;
  private Animation animation;
  private MediaPlayer mMediaPlayer;
  private Visualizer mVisualizer;
  /**
   * True once the colour runnable has been posted; upDataColorText posts it only while this is
   * false, and upDateDevice clears it when the device goes offline, so only one sending chain is
   * started at a time.
   */
  private boolean mIsSendColor;
  /**
   * Stays null when no provider row matches the JID; upDateDevice then returns at once and the
   * observer is never registered.
   */
  private Uri mDeviceUri;
  private boolean mIsOnline;
  /**
   * Latest colour string, overwritten by every waveform capture and read by
   * mSendMessageColorRunnable, which always sends the newest value.
   */
  private String mColorStr;
  private String mJid;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_phone_holder_music_play);
    // The JID serves both as the provider lookup key and as the LeProxy send target.
    mJid = getIntent().getStringExtra("com.dortevex.EXTRA_JID");
    // On API 21 and later the layout extends behind a transparent status bar.
    if (Build.VERSION.SDK_INT >= 21) {
      View decorView = getWindow().getDecorView();
      int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
      decorView.setSystemUiVisibility(option);
      getWindow().setStatusBarColor(Color.TRANSPARENT);
    }
    hideToolBar();
    setStatusBar(this);
    initView();
    mIsSendColor = false;
    initAudioManager();
    // A linear interpolator keeps the rotation at constant speed, and fillAfter keeps its final
    // transform once it ends.
    animation = AnimationUtils.loadAnimation(PhoneHolderMusicPlay1Activity.this, R.anim.singer_rotate);
    LinearInterpolator lin = new LinearInterpolator();
    animation.setInterpolator(lin);
    animation.setFillAfter(true);
    // Any exception inside initMediaPlayer is caught there; if the Visualizer could not be built,
    // mVisualizer stays null, which onRequestPermissionsResult checks.
    initMediaPlayer();
    // With no matching row, mIsOnline stays false, so every playback control only shows the
    // offline toast.
    Cursor deviceCursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null,
        "jid=?", new String[] { mJid }, null);
    if (deviceCursor.moveToFirst()) {
      long deviceId = deviceCursor.getLong(deviceCursor.getColumnIndex("_id"));
      mDeviceUri = ContentUris.withAppendedId(DeviceMetaData.CONTENT_URI, deviceId);
    }
    deviceCursor.close();
    // Needs both mDeviceUri and mTitleTextView, so it has to run after initView and the lookup
    // above.
    upDateDevice();
    mNoSongTipTextView.setVisibility(View.GONE);
    mListview.setVisibility(View.VISIBLE);
    mListview.setAdapter(mAdapter);
    mListview.setOnItemClickListener(this);
    // Shows the stream volume that initAudioManager read.
    mVoiceSeekBar.setProgress(mCurrentSount);
    mVoiceSeekBar.setMax(mMaxSound);
    registerMusic();
    // The list holds one fixed entry matching the texts set in initView; every row acts on the
    // same player.
    Bundle localMusic1 = new Bundle();
    localMusic1.putString("song_name", "dream it possible");
    localMusic1.putString("song_author", "华为主题曲");
    mMusicList.add(localMusic1);
    mAdapter.notifyDataSetChanged();
    if (mDeviceUri != null) {
      getContentResolver().registerContentObserver(mDeviceUri, false, mDevicesObserver);
    }
    // RECORD_AUDIO is requested with code 0 on API 23 and later; both branches make the same
    // request, and the outcome arrives in onRequestPermissionsResult.
    if (Build.VERSION.SDK_INT >= 23) {
      if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
          != PackageManager.PERMISSION_GRANTED) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            android.Manifest.permission.RECORD_AUDIO)) {
          ActivityCompat.requestPermissions(this,
              new String[] { android.Manifest.permission.RECORD_AUDIO }, 0);
        } else {
          ActivityCompat.requestPermissions(this,
              new String[] { android.Manifest.permission.RECORD_AUDIO }, 0);
        }
      }
    }
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    if (mMediaPlayer != null) {
      mMediaPlayer.stop();
      mMediaPlayer.release();
      mMediaPlayer = null;
    }
    // The Visualizer is disabled before release so capture callbacks stop first.
    if (mVisualizer != null) {
      mVisualizer.setEnabled(false);
      mVisualizer.release();
      mVisualizer = null;
    }
    getContentResolver().unregisterContentObserver(mDevicesObserver);
    // Removing both runnables ends the colour and progress loops, which would otherwise keep
    // reposting themselves.
    mHandler.removeCallbacks(mSendMessageColorRunnable);
    mHandler.removeCallbacks(mSeekBarRunnable);
    unregisterReceiver(mMusicBroadcast);
  }

  /**
   * Binds every view and routes clicks to onClick; it has to run before any other method touches
   * these fields.
   */
  private void initView() {
    mBlackRelativeLayout = (RelativeLayout) findViewById(R.id.blackRelativeLayout);
    mTitleTextView = (TextView) findViewById(R.id.titleTextView);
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
    mSongNameTextView.setText("dream it possible");
    mSingerTextView.setText("华为主题曲");
    mVoiceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
      }

      @Override public void onStartTrackingTouch(SeekBar seekBar) {
      }

      // Volume is applied only when the drag ends, not on each progress change.
      @Override public void onStopTrackingTouch(SeekBar seekBar) {
        mCurrentSount = seekBar.getProgress();
        setMediaVolume(mCurrentSount);
      }
    });
    mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
      }

      @Override public void onStartTrackingTouch(SeekBar seekBar) {
      }

      // Progress is in milliseconds because mSeekBarRunnable sets the max to the duration; the
      // seek happens whether playing or paused.
      @Override public void onStopTrackingTouch(SeekBar seekBar) {
        if (mMediaPlayer != null) {
          if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.seekTo(seekBar.getProgress());
          } else {
            mMediaPlayer.seekTo(seekBar.getProgress());
          }
        }
      }
    });
  }

  protected int mMaxSound;
  protected int mCurrentSount;
  protected int mMusicIndex = 0;
  private List<Bundle> mMusicList = new ArrayList<Bundle>();
  private Handler mHandler = new Handler();
  /**
   * The Handler is created during construction, so onChange is delivered to the thread that
   * constructs the activity.
   */
  private ContentObserver mDevicesObserver = new ContentObserver(new Handler()) {
    @Override public void onChange(boolean selfChange) {
      upDateDevice();
    }
  };
  /**
   * Reposts itself every 100 ms whatever the state, sending only when online and a colour exists;
   * only removeCallbacks in upDateDevice or onDestroy ends the chain.
   */
  private Runnable mSendMessageColorRunnable = new Runnable() {
    @Override public void run() {
      if (mIsOnline && mColorStr != null) {
        LeProxy.getInstance().send(mJid, mColorStr.getBytes(), true);
      }
      mHandler.postDelayed(this, 100);
    }
  };
  /**
   * Reschedules itself every 200 ms only while mMediaPlayer is non-null, so releasing the player
   * also ends this loop.
   */
  private Runnable mSeekBarRunnable = new Runnable() {
    @Override public void run() {
      if (mMediaPlayer != null) {
        mSeekBar.setMax(mMediaPlayer.getDuration());
        mSeekBar.setProgress(mMediaPlayer.getCurrentPosition());
        mCurrentTimeTextView.setText(MusicUtil.convertToDuration(mMediaPlayer.getCurrentPosition()));
        mAllTimeTextView.setText(MusicUtil.convertToDuration(mMediaPlayer.getDuration()));
        mHandler.postDelayed(this, 200);
      }
    }
  };
  private BaseAdapter mAdapter = new BaseAdapter() {
    @Override public int getCount() {
      return mMusicList.size();
    }

    @Override public Object getItem(int i) {
      return mMusicList.get(i);
    }

    @Override public long getItemId(int i) {
      return i;
    }

    // Reuses recycled rows through the ViewHolder stored in the view tag, so the inflate and
    // lookups happen once per row view.
    @Override public View getView(int i, View view, ViewGroup viewGroup) {
      ViewHolder holder;
      if (view == null) {
        holder = new ViewHolder();
        view = getLayoutInflater().inflate(R.layout.item_phone_holder_music_list, null);
        holder.positionTextView = (TextView) view.findViewById(R.id.positionTextView);
        holder.nameTextView = (TextView) view.findViewById(R.id.nameTextView);
        holder.singerTextView = (TextView) view.findViewById(R.id.singerTextView);
        view.setTag(holder);
      } else {
        holder = (ViewHolder) view.getTag();
      }
      Bundle bundle = mMusicList.get(i);
      int position = i + 1;
      // Pads to two digits: i = 0 shows "01", i = 9 shows "10", i = 10 shows "11".
      if (position < 10) {
        holder.positionTextView.setText("0" + position);
      } else {
        holder.positionTextView.setText("" + position);
      }
      holder.nameTextView.setText(bundle.getString("song_name"));
      holder.singerTextView.setText(bundle.getString("song_author"));
      return view;
    }
  };

  /**
   * All rows share one player: while playing it restarts from 0, and while paused it resumes from
   * the current position.
   */
  @Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    if (mLocalMusicLinearLayout.getVisibility() == View.VISIBLE) {
      mLocalMusicLinearLayout.setVisibility(View.GONE);
    }
    if (mIsOnline) {
      if (mMediaPlayer != null) {
        if (mMediaPlayer.isPlaying()) {
          mMediaPlayer.seekTo(0);
        } else {
          mMediaPlayer.start();
        }
        upDataStartPlay();
      }
    } else {
      Toast.makeText(getApplication(), R.string.phone_holder_music_play_device_offline,
          Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * An empty grantResults only forwards the call; a denial finishes the activity; a grant with
   * mVisualizer still null means initMediaPlayer threw at or before building it, so the progress
   * loop was never posted either, and rebuilding the player starts both.
   */
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (grantResults.length > 0) {
      if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        finish();
        Toast.makeText(getApplication(), "权限未开启", Toast.LENGTH_SHORT).show();
      } else if (mVisualizer == null) {
        if (mMediaPlayer != null) {
          mMediaPlayer.release();
        }
        initMediaPlayer();
      }
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * Previous and next both restart the single track from 0, since there is only one source.
   */
  @Override public void onClick(View view) {
    switch (view.getId()) {
      case R.id.blackRelativeLayout: {
        onBlackClick();
        break;
      }
      case R.id.previousRelativeLayout: {
        if (!mIsOnline) {
          Toast.makeText(getApplication(), R.string.phone_holder_music_play_device_offline,
              Toast.LENGTH_SHORT).show();
        } else {
          if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(0);
            upDataStartPlay();
          }
        }
        break;
      }
      case R.id.playOrStopRelativeLayout: {
        if (!mIsOnline) {
          Toast.makeText(getApplication(), R.string.phone_holder_music_play_device_offline,
              Toast.LENGTH_SHORT).show();
        } else {
          if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
              mMediaPlayer.pause();
              mPlayOrStopImageView.setBackgroundResource(R.drawable.ic_music_play_play);
              stopWorkingView(mSingerImageView);
            } else {
              mMediaPlayer.start();
              upDataStartPlay();
            }
          }
        }
        break;
      }
      case R.id.nextRelativeLayout: {
        if (!mIsOnline) {
          Toast.makeText(getApplication(), R.string.phone_holder_music_play_device_offline,
              Toast.LENGTH_SHORT).show();
        } else {
          if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(0);
            upDataStartPlay();
          }
        }
        break;
      }
      // Order, single and random modes have no handling.
      case R.id.orderRelativeLayout:
        break;
      case R.id.singerRelativeLayout:
        break;
      case R.id.randomRelativeLayout:
        break;
      // Toggles the list panel; a panel in INVISIBLE state is left as it is.
      case R.id.listRelativeLayout: {
        if (mLocalMusicLinearLayout.getVisibility() == View.VISIBLE) {
          mLocalMusicLinearLayout.setVisibility(View.GONE);
        } else if (mLocalMusicLinearLayout.getVisibility() == View.GONE) {
          mLocalMusicLinearLayout.setVisibility(View.VISIBLE);
        }
        break;
      }
    }
  }

  /**
   * Back first closes the list panel and only leaves the screen when it is already hidden.
   */
  @Override public void onBackPressed() {
    if (mLocalMusicLinearLayout.getVisibility() == View.VISIBLE) {
      mLocalMusicLinearLayout.setVisibility(View.GONE);
    } else {
      super.onBackPressed();
    }
  }

  /**
   * Builds the looping player and its Visualizer in one try block, so a failure at any step leaves
   * the later steps undone, including posting the progress loop.
   */
  private void initMediaPlayer() {
    try {
      mMediaPlayer = new MediaPlayer();
      AssetFileDescriptor fileDescriptor = getResources().openRawResourceFd(R.raw.police);
      mMediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(),
          fileDescriptor.getStartOffset(), fileDescriptor.getLength());
      // prepare is synchronous, so duration and audio session id are valid right after it.
      mMediaPlayer.prepare();
      mMediaPlayer.setLooping(true);
      mVisualizer = new Visualizer(mMediaPlayer.getAudioSessionId());
      // Uses the smallest capture size the device supports.
      mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
      mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
        @Override
        public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
          // Colours are derived only while audio is actually playing, so a paused player stops
          // updating mColorStr.
          if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            upDataColorText(bytes);
          }
        }

        @Override
        public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
          if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
          }
        }
      }, Visualizer.getMaxCaptureRate() / 2, true, true);
      mVisualizer.setEnabled(true);
      // On completion the Visualizer is disabled, which stops further colour updates.
      mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override public void onCompletion(MediaPlayer mediaPlayer) {
          mVisualizer.setEnabled(false);
        }
      });
      mHandler.post(mSeekBarRunnable);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Hexcone colour conversion where lightness is the strongest channel; e.g. hue 0.5, saturation
   * 1, lightness 1 gives segment 3 with factor 0, so p = 0, q = 1, t = 0 and the result is (0,
   * 255, 255).
   */
  private RGB hsltorgb(float hue, float saturation, float lightness) {
    float r = 0, g = 0, b = 0;
    // Keeps only the fractional part of hue, so a hue of 1.25 behaves like 0.25; each sixth of the
    // circle picks one case below.
    hue = (hue - (int) hue) * 6;
    int segment = (int) hue;
    float factorial = hue - segment;
    float p = lightness * (1 - saturation);
    float q = lightness * (1 - saturation * factorial);
    float t = lightness * (1 - saturation * (1 - factorial));
    switch (segment) {
      case 0:
        r = lightness;
        g = t;
        b = p;
        break;
      case 1:
        r = q;
        g = lightness;
        b = p;
        break;
      case 2:
        r = p;
        g = lightness;
        b = t;
        break;
      case 3:
        r = p;
        g = q;
        b = lightness;
        break;
      case 4:
        r = t;
        g = p;
        b = lightness;
        break;
      case 5:
        r = lightness;
        g = p;
        b = q;
        break;
      default:
        break;
    }
    // Channels in 0..1 are scaled to 0..255 and truncated, not rounded.
    RGB rgb = new RGB((int) (r * 255), (int) (g * 255), (int) (b * 255));
    return rgb;
  }

  // Turns the RMS amplitude of the waveform into a colour and starts sending it to the device.
  private void upDataColorText(byte[] bytes) {
    // Bytes are read unsigned, then the mean and the integer variance give an RMS deviation; an
    // empty array would divide by zero. E.g. an RMS of 63 gives lightness 63/127 ≈ 0.496, hue
    // 178/360, a passed lightness of 49/255, segment 2, and roughly "rgb:0#49#47".
    int temp = 0;
    float sum;
    float lightness;
    float saturation;
    float hue;
    RGB rgb;
    for (int i = 0; i < bytes.length; i++) {
      temp += bytes[i] & 0xFF;
    }
    int ave = temp / bytes.length;
    int var = 0;
    for (int i = 0; i < bytes.length; i++) {
      int t = (bytes[i] & 0xFF) - ave;
      var += t * t;
    }
    // var / bytes.length is integer division, and the root is truncated to an int before use.
    sum = (int) Math.sqrt(var / bytes.length);
    lightness = (sum / 127);
    saturation = 1;
    hue = (lightness * 360);
    // Truncating to whole degrees quantises the hue into 360 steps.
    hue = (int) hue / 360f;
    // The lightness passed on is (int)(lightness * 100) / 255, so lightness 1 maps to only about
    // 0.39 and colours stay dim.
    rgb = hsltorgb(hue, saturation, (int) (lightness * 100) / 255f);
    mColorStr = "rgb:" + rgb.getRed() + "#" + rgb.getGreen() + "#" + rgb.getBlue();
    // Starts the sending loop only on the first capture while online; later captures just replace
    // mColorStr.
    if (!mIsSendColor && mIsOnline) {
      mIsSendColor = true;
      mHandler.post(mSendMessageColorRunnable);
    }
  }

  /**
   * Works on a 0..255 scale for saturation and lightness with hue in degrees; e.g. h 0, s 255, l
   * 128 gives q 255.5, rounded to 256 then capped to 255, p = 1, and the result (255, 1, 1).
   */
  public static RGB HSL2RGB(float h, float s, float l) {
    float r;
    float g;
    float b;
    if (s == 0) {
      r = l;
      g = r;
      b = g;
    } else {
      float q;
      // Below the midpoint q grows with lightness times (256 + s) / 256; above it, q blends toward
      // 255.
      if (l < 128) {
        q = (l * (256 + s) / 256);
      } else {
        q = (l + s - (l * s) / 256);
      }
      if (q > 255) {
        q = (Math.round(q));
      }
      // Any q above 254 is forced to 255, so q never exceeds the channel range.
      if (q > 254) {
        q = 255;
      }
      // p is the lower bound, mirrored from q about lightness; with s 0 handled above, p ≤ q here
      // for the usual ranges.
      float p = (l * 2 - q);
      r = RGBFromHue(p, q, h + 120);
      g = RGBFromHue(p, q, h);
      b = RGBFromHue(p, q, h - 120);
    }
    // Each channel is clamped into 0..255 before rounding.
    if (r < 0) {
      r = 0;
    }
    if (r > 255) {
      r = 255;
    }
    if (g < 0) {
      g = 0;
    }
    if (g > 255) {
      g = 255;
    }
    if (b < 0) {
      b = 0;
    }
    if (b > 255) {
      b = 255;
    }
    return new RGB(Math.round(r), Math.round(g), Math.round(b));
  }

  /**
   * Wraps h once into 0..360, then ramps from p to q over 0..60, holds q until 180, ramps back to
   * p until 240, and returns p after; e.g. h 210 gives the midpoint of p and q.
   */
  public static float RGBFromHue(float p, float q, float h) {
    if (h < 0) {
      h = h + 360;
    }
    if (h >= 360) {
      h = h - 360;
    }
    if (h < 60) {
      return (p + (q - p) * h / 60);
    } else if (h < 180) {
      return (q);
    } else if (h < 240) {
      return (p + (q - p) * (240 - h) / 60);
    } else {
      return (p);
    }
  }

  /**
   * Same panel-first rule as onBackPressed, for the dark backdrop tap.
   */
  public void onBlackClick() {
    if (mLocalMusicLinearLayout.getVisibility() == View.VISIBLE) {
      mLocalMusicLinearLayout.setVisibility(View.GONE);
    } else {
      onBackPressed();
    }
  }

  /**
   * Volume keys move mCurrentSount within 0..mMaxSound, update the slider and the stream, and
   * return true so the key is not handled again by the default path.
   */
  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_VOLUME_DOWN:
        if (mCurrentSount >= 1) {
          mCurrentSount--;
        }
        mVoiceSeekBar.setProgress(mCurrentSount);
        setMediaVolume(mCurrentSount);
        return true;
      case KeyEvent.KEYCODE_VOLUME_UP:
        if (mCurrentSount < mMaxSound) {
          mCurrentSount++;
        }
        mVoiceSeekBar.setProgress(mCurrentSount);
        setMediaVolume(mCurrentSount);
        return true;
      default:
        return super.onKeyDown(keyCode, event);
    }
  }

  class ViewHolder {
    TextView positionTextView;
    TextView nameTextView;
    TextView singerTextView;
  }

  /**
   * Reads the device row again on each call, since the observer fires on any change to it.
   */
  private void upDateDevice() {
    if (mDeviceUri == null) {
      return;
    }
    Cursor cursor = getContentResolver().query(mDeviceUri, null, null, null, null);
    if (cursor.moveToFirst()) {
      // Only a value of 1 in the online column counts as online.
      mIsOnline = cursor.getInt(cursor.getColumnIndex("online")) == 1;
      String name = cursor.getString(cursor.getColumnIndex("name"));
      mTitleTextView.setText(name);
      // Going offline stops the colour loop and clears mIsSendColor, so the next capture after
      // reconnecting starts it again; playback is paused and the controls reset.
      if (!mIsOnline) {
        mHandler.removeCallbacks(mSendMessageColorRunnable);
        mIsSendColor = false;
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
          mMediaPlayer.pause();
          stopWorkingView(mSingerImageView);
          mPlayOrStopImageView.setBackgroundResource(R.drawable.ic_music_play_play);
        }
      }
    }
    cursor.close();
  }

  /**
   * Clearing the animation before starting it restarts the rotation from its first frame instead
   * of leaving a running one.
   */
  private void upDataStartPlay() {
    mPlayOrStopImageView.setBackgroundResource(R.drawable.ic_music_play_pause);
    stopWorkingView(mSingerImageView);
    startWorkingView(mSingerImageView);
  }

  public void stopWorkingView(RoundImageView mImageView) {
    mImageView.clearAnimation();
  }

  public void startWorkingView(RoundImageView mImageView) {
    mImageView.startAnimation(animation);
  }

  protected AudioManager mAudioManager;

  private void initAudioManager() {
    mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    mMaxSound = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    mCurrentSount = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
  }

  public void setMediaVolume(int leve) {
    // Flags 0 changes the volume without showing the system volume UI.
    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, leve, 0);
  }

  private void registerMusic() {
    IntentFilter localIntentFilter = new IntentFilter();
    localIntentFilter.addAction(BLUETOOTH_MUSIC_PLAY);
    registerReceiver(mMusicBroadcast, localIntentFilter);
  }

  private BroadcastReceiver mMusicBroadcast = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      // Playback starts only when LocalMusic has at least one entry, the device is online and the
      // player exists.
      if (intent.getAction().equalsIgnoreCase(BLUETOOTH_MUSIC_PLAY)
          && LocalMusic.getInstance().getMusicList().size() > 0) {
        if (mIsOnline && mMediaPlayer != null) {
          mMediaPlayer.start();
          upDataStartPlay();
        }
      }
    }
  };
}
