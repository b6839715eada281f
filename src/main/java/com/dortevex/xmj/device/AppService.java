/*
 * A started and bound service that runs a repeating device-reconnect loop and an hourly login
 * refresh on Handlers created with the service. startConnection posts the loop. Each pass reads
 * the current user's device rows from the DeviceMetaData provider and, through LeProxy, connects
 * or cycles the rows marked connecting and not released. The first pass also schedules one
 * 5-second BLE scan. The flags that gate the loop are static and shared by every method here; the
 * stop methods clear them, remove the pending runnables, and some of them also disconnect all
 * devices and mark every row offline.
 */
package com.dortevex.xmj.device;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.dortevex.life.user.User;
import com.dortevex.xmj.util.MainUitl;

public class AppService extends Service {

	public static final String CONNECTION_TYPE = "con";
	private Context mContext;

	/**
	 * Always returns true, so BluetoothControl's onServiceConnected always sets mIsInit.
	 */
	public boolean initialize() {

		return true;

	}

	/**
	 * Delay in ms between loop passes, and also the retry delay when the adapter is missing or
	 * off.
	 */
	public static int TIME_OUT = 5500;
	private BluetoothAdapter mBluetoothAdapter;

	private Handler mHandler = new Handler();

	/**
	 * Kept apart from mHandler, so onDestroy's clearing of mHandler leaves the login timer to
	 * stopLoginRunnable.
	 */
	private Handler mLoginHandler = new Handler();

	private final IBinder mBinder = new LocalBinder();

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
	};

	@Override
	public void onDestroy() {
		// Flags and runnables are cleared before the handler is emptied, so a delayed reconnect
		// that still fires sees mIsConnectionStart false and does nothing.
		stopAutoConnection();
		stopLoginRunnable();
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent paramIntent) {
		return this.mBinder;
	}

	public boolean onUnbind(Intent paramIntent) {
		return super.onUnbind(paramIntent);
	}

	public class LocalBinder extends Binder {
		/**
		 * Package-private, so only code in this package can reach the service instance through the
		 * binder.
		 */
		AppService getService() {
			return AppService.this;
		}
	}

	/**
	 * Static, so these values outlive a destroyed service and are seen by the next instance.
	 */
	private static boolean mIsConnectionStart;
	private static boolean mIsFirstConnection;

	private static boolean mIsScand;// 是否在扫描中

	public boolean isConnectionStart() {
		return mIsConnectionStart;
	}

	// 开始自动连接
	public void startConnection() {
		// The guard keeps repeated calls from posting a second copy of the loop.
		if (!mIsConnectionStart) {
			mIsConnectionStart = true;
			mFirstScan = true;// 第一次的时候要扫描
			LeProxy.getInstance().setConnectionTimeout(3000);
			mHandler.post(mConnectionBluetoothRunnable);
		}
	}

	public void stopConnection() {
		mIsConnectionStart = false;
		mIsFirstConnection = false;
		mHandler.removeCallbacks(mConnectionBluetoothRunnable);
		// Disconnects every device of the current user, then resets ONLINE and RSSI on all rows.
		disConnecDevice();
		upOnline();
	}

	public void startLoginRunnable() {
		mLoginHandler.removeCallbacks(mLoginRunnable);
		// 1000 * 60 * 60 = 3,600,000 ms, one hour; removing first leaves at most one pending login
		// run.
		mLoginHandler.postDelayed(mLoginRunnable, 1000 * 60 * 60);
	}

	public void stopLoginRunnable() {
		mLoginHandler.removeCallbacks(mLoginRunnable);
	}

	public void stopScan() {
		mFirstScan = false;
		mHandler.removeCallbacks(mScanBluetoothRunnable);
		scanLeDevice(false);
	}

	/**
	 * Does what stopAutoConnection and stopConnection together do, with any exception printed and
	 * swallowed.
	 */
	public void stopAllDevice() {
		try {
			mFirstScan = false;
			mIsConnectionStart = false;
			mIsFirstConnection = false;
			mHandler.removeCallbacks(mScanBluetoothRunnable);
			mHandler.removeCallbacks(mConnectionBluetoothRunnable);
			scanLeDevice(false);
			disConnecDevice();
			upOnline();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stopAutoConnection() {
		mFirstScan = false;
		mIsConnectionStart = false;
		mIsFirstConnection = false;
		mHandler.removeCallbacks(mScanBluetoothRunnable);
		mHandler.removeCallbacks(mConnectionBluetoothRunnable);
		scanLeDevice(false);
	}

	private Runnable mScanBluetoothRunnable = new Runnable() {
		@Override
		public void run() {
			scanLeDevice(true);
		}
	};

	private Runnable mConnectionBluetoothRunnable = new Runnable() {
		@Override
		public void run() {
			mIsConnectionStart = true;

			BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();
			if (mBluetoothAdapter == null
					|| !mBluetoothAdapter.isEnabled()) {
				// Retries after TIME_OUT without reading the provider, until Bluetooth is on.
				mHandler.postDelayed(this, TIME_OUT);
				return;
			}

			Cursor cursor = getCursor();

			if (mFirstScan) {
				mFirstScan = false;
				// The scan starts 12000 ms after the first pass only, since mFirstScan is cleared
				// here.
				mHandler.postDelayed(mScanBluetoothRunnable, 12000);

			}

			while (cursor.moveToNext()) {
				final String jid = cursor.getString(cursor
						.getColumnIndex(DeviceMetaData.JID));

				boolean is_online = cursor.getInt(cursor
						.getColumnIndex(DeviceMetaData.ONLINE)) == 1;
				boolean is_connected = LeProxy.getInstance()
						.isConnected(jid.toUpperCase());

				boolean isConnectionState = cursor.getInt(cursor
						.getColumnIndex(DeviceMetaData.CONNECTION_STATE)) == 1;

				// A null RELEASE counts as released; only a non-null value other than 1 lets a row
				// through.
				boolean isRelease = true;
				if (!cursor.isNull(cursor
						.getColumnIndex(DeviceMetaData.RELEASE))) {
					if (cursor.getInt(cursor
							.getColumnIndex(DeviceMetaData.RELEASE)) == 1)
						isRelease = true;
					else
						isRelease = false;
				}

				// Example: connected false, online false gives a direct connect. Connected true
				// with online false, or the reverse, gives a disconnect and then a connect 3000 ms
				// later. Both true gives nothing.
				if (isConnectionState && !isRelease) {
					// A connected but offline device, or an online but unconnected one, is
					// disconnected and reconnected. The reconnect is posted to run 3 s after the
					// disconnect.
					if (!is_connected || !is_online) {
						if (!is_connected && !is_online) {
							LeProxy.getInstance().connect(jid, false, false);
						} else {
							LeProxy.getInstance().disconnect(jid);
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// Skipped when auto-connection was stopped meanwhile.
									if (mIsConnectionStart) {
										LeProxy.getInstance().connect(jid, false, false);
									}
								}
							}, 3000);
						}
					}
				}

			}
			cursor.close();
			
			// The loop reposts itself, so it runs until a stop method removes it.
			mHandler.postDelayed(this, TIME_OUT);
		}

	};

	private static boolean mFirstScan;

	private Runnable mLoginRunnable = new Runnable() {
		@Override
		public void run() {
			try {

				String user = User.get(mContext).getUsername();
				String pwd = User.get(mContext).getPassword();
				User.get(mContext).getUserToken();
				// When isWxLogin is true the token is refreshed. Otherwise a new login happens
				// only when both credentials are non-null and the current time is past
				// getTokenTime.
				if (User.get(mContext).isWxLogin()) {
					MainUitl.upDataToken(mContext);
				} else {
					if (null != user && null != pwd) {
						if (System.currentTimeMillis() > User.get(mContext)
								.getTokenTime()) {
							MainUitl.loginService(mContext, user, pwd, false);
						}
					}
				}

				// The next run is posted only on success; an exception ends the hourly chain until
				// startLoginRunnable is called again.
				mLoginHandler.postDelayed(this, 1000 * 60 * 60);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	private Cursor getCursor() {
		// Returns all columns of the rows whose ADD_USER equals the current username; callers must
		// close it.
		Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI,
				null, DeviceMetaData.ADD_USER + "=?",
				new String[] { User.get(this).getUsername() }, null);
		return cursor;
	}

	private void disConnecDevice() {
		Cursor cursor = getCursor();

		while (cursor.moveToNext()) {
			String jid = cursor.getString(cursor
					.getColumnIndex(DeviceMetaData.JID));
			LeProxy.getInstance().disconnect(jid.toUpperCase());
		}
		cursor.close();
	}

	private void upOnline() {
		ContentValues contentValues = new ContentValues();
		contentValues.put(DeviceMetaData.ONLINE, false);
		contentValues.put(DeviceMetaData.RSSI, 0);
		// A null selection updates every row, not only the current user's.
		getContentResolver().update(DeviceMetaData.CONTENT_URI, contentValues,
				null, null);
	}

	private static boolean mScan = false;

	private void scanLeDevice(boolean enable) {
		// Does nothing until a connection pass has set mBluetoothAdapter.
		if (null == mBluetoothAdapter) {
			return;
		}
		if (enable) {
			if (!mIsScand) {
				mIsScand = true;
				mBluetoothAdapter.startLeScan(mLeScanCallback);
				// mIsScand blocks overlapping scans; each scan is stopped by mScanRunnable after
				// 5000 ms.
				mHandler.postDelayed(mScanRunnable, 5000);
			}
		} else {
			mIsScand = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			mHandler.removeCallbacks(mScanRunnable);
		}
	}

	private final Runnable mScanRunnable = new Runnable() {
		@Override
		public void run() {
			scanLeDevice(false);
		}
	};

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				byte[] scanRecord) {
		}
	};
}
