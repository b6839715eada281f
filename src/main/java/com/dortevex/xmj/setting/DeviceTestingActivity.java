/*
 * Scans for Bluetooth LE devices and lists those whose name prefix matches one of five codes,
 * showing name, address and a signal-strength icon. A scan starts in onResume, on a tap of the
 * refresh row, or after Bluetooth is switched on under request code 1. In each case it starts only
 * when mScanning is false. Each scan lasts SCAN_PERIOD, after which mScanRunnable ends it through
 * startBluetoothScan(false). The LE callback posts each hit to the UI thread, where
 * LeDeviceListAdapter adds or replaces it and redraws the list.
 */
package com.dortevex.xmj.setting;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.xmj.R;
import com.dortevex.xmj.device.LeDevice;

import java.util.ArrayList;

public class DeviceTestingActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * In milliseconds: each scan stops itself 10 seconds after it starts.
	 */
	private static final long SCAN_PERIOD = 10000;
	private static final int REQUEST_ENABLE_BT = 1;

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * True from a successful startBluetoothScan(true) until startBluetoothScan(false). Callers
	 * check it so a resume or a tap during a scan does not start a second one.
	 */
	private boolean mScanning = false;
	/**
	 * Created with the activity on the UI thread, so mScanRunnable runs there and can touch views.
	 */
	private Handler mHandler = new Handler();

	private LeDeviceListAdapter mLeDeviceListAdapter;
	private ListView mListView;
	private RelativeLayout mRefreshRelativeLayout;
	private TextView mRefreshTextView;
	// 扫描时间
	private final Runnable mScanRunnable = new Runnable() {
		@Override
		public void run() {
			mRefreshTextView.setText(R.string.device_testing_refresh);
			startBluetoothScan(false);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolBarTitle(R.string.device_testing_title);
		setContentView(R.layout.activity_device_testing);
		mLeDeviceListAdapter = new LeDeviceListAdapter();
		mListView = (ListView) findViewById(R.id.listview);
		mRefreshRelativeLayout = (RelativeLayout) findViewById(R.id.refreshRelativeLayout);
		mRefreshTextView = (TextView)findViewById(R.id.refreshTextView);

		// android6.0动态权限
		if(Build.VERSION.SDK_INT>=23&&ActivityCompat.checkSelfPermission(DeviceTestingActivity.this,
				Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(DeviceTestingActivity.this,
				Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED){
				// Reached when fine location (on API 23+) or coarse location is not granted. Both
				// branches request both location permissions under code 0, so the rationale check
				// does not change the request.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.ACCESS_FINE_LOCATION)||
						ActivityCompat.shouldShowRequestPermissionRationale(this,
								Manifest.permission.ACCESS_COARSE_LOCATION)){
					ActivityCompat.requestPermissions(DeviceTestingActivity.this,
							new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},0);
				}else{
					ActivityCompat.requestPermissions(DeviceTestingActivity.this,
							new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},0);
				}
		}
		mRefreshRelativeLayout.setOnClickListener(this);
		mListView.setAdapter(mLeDeviceListAdapter);
		// The adapter can be null. Each later use checks mBluetoothAdapter for null before
		// touching it.
		mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		mRefreshTextView.setText(R.string.device_testing_refresh);
	}


	@Override
	protected void onResume() {
		super.onResume();
		// With Bluetooth on, the list is emptied on every resume, even mid-scan. A new scan starts
		// only if none is running.
		if (null != mBluetoothAdapter && mBluetoothAdapter.isEnabled()) {
			if (mLeDeviceListAdapter != null) {
				mLeDeviceListAdapter.clear();
			}
			if (!mScanning) {
				// Stopping first unregisters any scan still using mLeScanCallback, so startLeScan
				// is not called twice with the same callback.
				stopBluetoothScan();
				startBluetoothScan(true);
			}
		} else {
			Toast.makeText(getApplication(), "请先开启手机蓝牙", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_ENABLE_BT:
				if (resultCode == Activity.RESULT_OK) {
					// Re-reads the adapter after the user enables Bluetooth. Any result other than
					// OK closes the screen.
					mBluetoothAdapter = mBluetoothManager.getAdapter();
					if (!mScanning) {
						stopBluetoothScan();
						startBluetoothScan(true);
					}
					Toast.makeText(this, "蓝牙开启成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, "蓝牙开启失败", Toast.LENGTH_SHORT).show();
					finish();
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the pending timeout so mScanRunnable cannot run against a destroyed screen.
		mHandler.removeCallbacks(mScanRunnable);
		stopBluetoothScan();
	}

	private void startBluetoothScan(boolean enable) {
		if (enable) {
			mRefreshTextView.setText("正在刷新");
			if (mBluetoothAdapter != null) {
				// mScanning and the timeout are set only when an adapter exists. With none, only
				// the label changes and mScanning stays false.
				mScanning = true;
				mBluetoothAdapter.startLeScan(mLeScanCallback);
				mHandler.postDelayed(mScanRunnable, SCAN_PERIOD);
			}
		} else {
			mRefreshTextView.setText(R.string.device_testing_refresh);
			// Removing the timeout here makes an early stop and the timed stop end in the same
			// state. When the timeout itself calls this, the removal does nothing.
			mHandler.removeCallbacks(mScanRunnable);
			stopBluetoothScan();
			mScanning = false;
		}
	}

	private void stopBluetoothScan() {
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
		mRefreshTextView.setText(R.string.device_testing_refresh);
	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			// Scan results arrive off the UI thread, so each one is handed to runOnUiThread before
			// the adapter list and notifyDataSetChanged are touched.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try{
						String devName = device.getName();
						if (devName != null) {
							// Only the text before the first underscore counts, compared
							// case-insensitively. "MRS_01A" and "mgs_7" match, but "XMRS_01" does
							// not. A name with no underscore is compared whole, so a plain "MS2"
							// matches.
							if(devName.split("_")[0].equalsIgnoreCase("MRS") || devName.split("_")[0].equalsIgnoreCase("M4S") ||
									devName.split("_")[0].equalsIgnoreCase("MGS") || devName.split("_")[0].equalsIgnoreCase("MXS") ||
									devName.split("_")[0].equalsIgnoreCase("MS2")) {
								mLeDeviceListAdapter.addDevice(new LeDevice(device.getName(), device.getAddress(), rssi, scanRecord));
								mLeDeviceListAdapter.notifyDataSetChanged();
							}
						}
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			});
		}
	};

	private class LeDeviceListAdapter extends BaseAdapter {
		private ArrayList<LeDevice> mLeDevices;
		private LayoutInflater mInflater;

		public LeDeviceListAdapter() {
			super();
			mLeDevices = new ArrayList<LeDevice>();
			mInflater = getLayoutInflater();
		}

		/**
		 * contains and indexOf rely on LeDevice.equals. A repeat report replaces the stored entry
		 * at its old position, so rows keep their order while RSSI updates. Each call walks the
		 * list linearly.
		 */
		public void addDevice(LeDevice device) {
			if (!mLeDevices.contains(device)) {
				mLeDevices.add(device);
			} else {
				int position = mLeDevices.indexOf(device);
				mLeDevices.set(position, device);
			}
		}

		public void clear() {
			mLeDevices.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mLeDevices.size();
		}

		@Override
		public LeDevice getItem(int position) {
			return mLeDevices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Each row is inflated once and its child views are cached in a ViewHolder tag.
			// Recycled rows reuse that holder.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_device_testing, null);
				holder = new ViewHolder();
				holder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
				holder.macTextView = (TextView) convertView.findViewById(R.id.macTextView);
				holder.signalImageView = (ImageView) convertView.findViewById(R.id.signalImageView);
				holder.signalTextView = (TextView) convertView.findViewById(R.id.signalTextView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			LeDevice leDevice = mLeDevices.get(position);
			final String deviceName = leDevice.getName();
			if (!TextUtils.isEmpty(deviceName)) {
				holder.nameTextView.setText(deviceName);
				holder.macTextView.setText(leDevice.getAddress());
				holder.signalTextView.setText(leDevice.getRssi() + "db");
				int rssi = leDevice.getRssi();
				// Negative RSSI is folded to its magnitude, so a larger number means a weaker
				// signal. Examples: -110 gives 110, which picks signal_0; -90 gives signal_2; -82
				// gives signal_3; -80 or stronger gives signal_4.
				rssi = Math.abs(rssi);
				if (rssi > 105) {
					holder.signalImageView.setBackgroundResource(R.drawable.ic_bluetooth_signal_0);
				} else if (rssi > 95) {
					holder.signalImageView.setBackgroundResource(R.drawable.ic_bluetooth_signal_1);
				} else if (rssi > 85) {
					holder.signalImageView.setBackgroundResource(R.drawable.ic_bluetooth_signal_2);
				} else if (rssi > 80) {
					holder.signalImageView.setBackgroundResource(R.drawable.ic_bluetooth_signal_3);
				} else {
					holder.signalImageView.setBackgroundResource(R.drawable.ic_bluetooth_signal_4);
				}
			}
			return convertView;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.refreshRelativeLayout:
				if (null != mBluetoothAdapter && mBluetoothAdapter.isEnabled()) {
					// A tap while a scan is running does nothing. Otherwise the list is cleared
					// and a fresh scan starts.
					if (!mScanning) {
						mLeDeviceListAdapter.clear();
						stopBluetoothScan();
						startBluetoothScan(true);
					}
				} else {
					Toast.makeText(getApplication(), "请先开启手机蓝牙", Toast.LENGTH_LONG).show();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Child views of one list row, stored as that row's tag.
	 */
	private static class ViewHolder {
		public TextView nameTextView;
		public TextView macTextView;
		public ImageView signalImageView;
		public TextView signalTextView;
	}

}
