/*
 * Runs a find screen for one Bluetooth LE device named by the jid extra, which is also compared
 * with the addresses of scanned devices. The device's content-provider row drives the UI:
 * upDateView reads its online and rssi columns, and a ContentObserver on that row reruns it
 * whenever the row changes. The radar button toggles a repeating LE scan together with the
 * RadarView animation. When the scan reports the matching device, scanning stops and LeProxy
 * connects to it, or reconnects after a delay if it is already connected. While the device is
 * online, tapping the bell image sends a command to it through LeProxy.
 */
package com.dortevex.xmj.phoneholder;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.xmj.R;
import com.dortevex.xmj.device.DeviceMetaData;
import com.dortevex.xmj.device.LeProxy;
import com.dortevex.xmj.util.BluetoothUtil;
import com.dortevex.xmj.widget.MyProgressDialog;
import com.dortevex.xmj.widget.RadarView;

public class PhoneHolderFindActivity extends BaseActivity implements View.OnClickListener {

    private RadarView mRadarView;  
    private RelativeLayout mBlackRelativeLayout;
    private LinearLayout mDistanceLinearLayout;
    private TextView mDistanceTextView;
    private LinearLayout mScanLinearLayout;
    private TextView mScanTextView;
    private Button mBellButton;
    private Button mRadarButton;
    private RelativeLayout mBellRelativeLayout;
    private ImageView mBellImageView;
      private MyProgressDialog mMyProgressDialog;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Period in milliseconds, used both as the scan restart interval and as the reconnect delay
     * after a disconnect, so 5000 means 5 seconds for each.
     */
    private final int SCAN_PERIOD = 5000;
    private String mJid;
    /**
     * Read by mScanRunnable to choose between stopping and restarting the scan; while it stays
     * false, each period calls startLeScan again and reposts the runnable.
     */
    private boolean mIsScanDevice;
    private boolean mIsOnline;
    private boolean mIsRadarStart;
    private Handler mHandler = new Handler();
    private Uri mDeviceUri;
    /**
     * Reruns upDateView whenever the observed device row changes, so the online state and distance
     * follow the provider.
     */
    private ContentObserver mDevicesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            upDateView();
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_holder_find);
		mJid = getIntent().getStringExtra("com.dortevex.EXTRA_JID");

		// From Lollipop on, content is laid out under a transparent status bar; older versions
		// keep the default window.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
		    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		    getWindow().setStatusBarColor(Color.TRANSPARENT);
		}
		hideToolBar();
		mIsOnline = false;
		// Looks up the row id once; if no row has this jid, the screen closes.
		Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null,
				"jid=?", new String[] { mJid }, null);
		if (cursor.moveToFirst()) {
			long id = cursor.getLong(cursor.getColumnIndex("_id"));
			mDeviceUri = ContentUris.withAppendedId(DeviceMetaData.CONTENT_URI, id);
		}
		cursor.close();
		// Returning here leaves every view field null and the observer unregistered, so nothing
		// below may run without a device row.
		if (mDeviceUri == null) {
			finish();
			return;
		}
		mBlackRelativeLayout = (RelativeLayout) findViewById(R.id.blackRelativeLayout);
		mDistanceLinearLayout = (LinearLayout) findViewById(R.id.distanceLinearLayout);
		mDistanceTextView = (TextView) findViewById(R.id.distanceTextView);
		mScanLinearLayout = (LinearLayout) findViewById(R.id.scanLinearLayout);
		mScanTextView = (TextView) findViewById(R.id.scanTextView);
        mRadarView = (RadarView)findViewById(R.id.radarView);  
        mBellButton = (Button) findViewById(R.id.bellButton);
        mRadarButton = (Button) findViewById(R.id.radarButton);
        mBellRelativeLayout = (RelativeLayout) findViewById(R.id.bellRelativeLayout);
        mBellImageView = (ImageView) findViewById(R.id.bellImageView);
        
        mIsRadarStart = false;
        mRadarButton.setOnClickListener(this);
        mBellButton.setOnClickListener(this);
        mBlackRelativeLayout.setOnClickListener(this);
        mBellImageView.setOnClickListener(this);
        // Draws the initial state before the observer is registered, so the first frame does not
        // wait for a row change.
        upDateView();	
		getContentResolver().registerContentObserver(mDeviceUri, false,mDevicesObserver);

	}

	@Override
	protected void onDestroy() {
		// A running scan is stopped first; mIsRadarStart is only true after mBluetoothAdapter was
		// set, so the stop call has an adapter.
		if (mIsRadarStart) {
			scanLeDevice(false);
		}
		super.onDestroy();
		getContentResolver().unregisterContentObserver(mDevicesObserver);
		// disDialog swallows the exception thrown when no dialog was ever shown.
		disDialog();
	}
    @Override
    public void onClick(View view) {
    	switch (view.getId()) {
		case R.id.radarButton:
			// While the device is offline, every radar tap first disconnects all devices through
			// LeProxy, whether the radar is starting or stopping.
			if (!mIsOnline) {
				LeProxy.getInstance().disConnectionAllDevice(this);
			}
			if (!mIsRadarStart) {
		        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		        mBluetoothAdapter = bluetoothManager.getAdapter();
		        // Scanning starts only with an enabled adapter; otherwise a notice dialog is shown
		        // and closed after 1000 ms.
		        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
		        	mIsRadarStart = true;
		        	mRadarButton.setText(getString(R.string.phone_holder_find_stop_radar));
					// The animation start is posted, so it runs after the current click has been
					// handled.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mRadarView.start();
						}
					});
		        	scanLeDevice(true);
		        } else {
		        	this.showDialog(getString(R.string.add_device_open_bluetooth_tip));
		        	this.setDialogImage(R.drawable.ic_tip_notice_icon);
		        	mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							disDialog();
						}
					}, 1000);
		        }
			} else {
	        	// Stopping clears the raindrop effects before the flag is reset, so the UI matches
	        	// the next upDateView call, which checks mIsRadarStart.
	        	mRadarView.hasRaindrop(false);
	        	mRadarView.removeRaindrop();
				mIsRadarStart = false;
        		scanLeDevice(false);
        		mHandler.removeCallbacks(mScanRunnable);
				mRadarButton.setText(getString(R.string.phone_holder_find_start_radar));
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mRadarView.stop();
					}
				});
			} 
	        break;
		case R.id.blackRelativeLayout:
			finish();
	        break;
		case R.id.bellImageView:
			if (mIsOnline) {
				// The command bytes are sent only while the row says online; offline taps do
				// nothing.
				LeProxy.getInstance().send(mJid, "di:true".getBytes(), true);
			}
	        break;
		}
    	
    }
    /**
     * Refreshes the UI from the device row: online is true only when the column equals 1. The rssi
     * column must hold an integer string, because Integer.valueOf throws otherwise. The raindrop
     * effect shows only when the device is online and the radar is running. If the row has
     * disappeared, the screen finishes.
     */
    private void upDateView() {
		Cursor cursor = getContentResolver().query(mDeviceUri, null, null, null, null);
		if (cursor.moveToFirst()) {
			mIsOnline = (cursor.getInt(cursor.getColumnIndex("online")) == 1);
			if (mIsOnline) {
				mBellRelativeLayout.setVisibility(View.VISIBLE);
				mDistanceLinearLayout.setVisibility(View.VISIBLE);
				// The distance from BluetoothUtil is turned into text by concatenating it with an
				// empty string.
				String distance = BluetoothUtil.getDistance(Integer.valueOf(cursor.getString(cursor.getColumnIndex("rssi"))))
						+ "";
				mDistanceTextView.setText(distance);
				if (mIsRadarStart) {
					mRadarView.hasRaindrop(true);// 显示水滴扫描效果
				}else{
					mRadarView.hasRaindrop(false);// 删除水滴扫描效果
					mRadarView.removeRaindrop();// 删除中间光效果
				}
	        	
			} else {
				mBellRelativeLayout.setVisibility(View.GONE);
				mDistanceLinearLayout.setVisibility(View.GONE);
				mRadarView.hasRaindrop(false);// 删除水滴扫描效果
				mRadarView.removeRaindrop();// 删除中间光效果
			}
		} else {
			finish();
		}
		cursor.close();
    }
	/**
	 * Each call replaces the field with a newly shown dialog, so disDialog only closes the latest
	 * one.
	 */
	private void showDialog(String message) {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(PhoneHolderFindActivity.this);
        mMyProgressDialog.setMessage(message);
    }
	/**
	 * Has no effect unless showDialog ran first.
	 */
	private void setDialogImage(int res){
        if(mMyProgressDialog != null){
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(res);
        }
    }
	private void delayedDisDialog() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				disDialog();
			}
		}, 1000);
	}
	/**
	 * Any failure, including a null dialog, is caught and logged instead of being thrown.
	 */
	private void disDialog() {
		try {
			mMyProgressDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    /**
     * Requires mBluetoothAdapter to be set. Enabling schedules mScanRunnable for SCAN_PERIOD and
     * starts the scan. Disabling cancels that runnable and stops the scan with the same callback,
     * which must be the one passed to startLeScan.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            mHandler.postDelayed(mScanRunnable, SCAN_PERIOD);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mHandler.removeCallbacks(mScanRunnable);
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }
	
	private final Runnable mScanRunnable = new Runnable() {
        @Override
        public void run() {
			if (mIsScanDevice) {
				scanLeDevice(false);
			} else {
				scanLeDevice(true);
			}
        }
    };
	
    /**
     * Reacts only to the device whose address equals mJid, ignoring letter case. Scanning stops at
     * once, so a single connection attempt follows. The connection work then runs on the main
     * thread with a 10*1000 = 10000 ms timeout.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi,
                byte[] scanRecord) {
			
			if (mJid.equalsIgnoreCase(device.getAddress())) {
				scanLeDevice(false);
				mHandler.removeCallbacks(mScanRunnable);
				PhoneHolderFindActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LeProxy.getInstance().setConnectionTimeout(10*1000);
						if (!LeProxy.getInstance().isConnected(mJid)) {
							if (LeProxy.getInstance().connect(mJid, true, false)) {
								LeProxy.getInstance().setDecode(true);
							}
						}else{
							LeProxy.getInstance().disconnect(mJid);
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (LeProxy.getInstance().connect(mJid, true, false)) {
										LeProxy.getInstance().setDecode(true);
									}
								}
							}, SCAN_PERIOD);
						}
					}
				});

			}
        }

    };
}
