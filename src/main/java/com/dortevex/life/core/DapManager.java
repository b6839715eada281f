package com.dortevex.life.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks Wi-Fi networks whose SSID matches the patterns of each registered listener and reports
 * them as they appear in or vanish from the scan results.
 */
public class DapManager {
	public static final String DAP_SERVICE = "DapManager";
	public static final String ACTION_DAP_STATE_CHANGED = "com.dortevex.dap.STATE_CHANGED";
	private Context mContext;
	/**
	 * Holds the patterns for each listener. It is kept in step with mCaches: discoverServices
	 * fills both maps and stopServiceDiscovery clears both.
	 */
	private Map<DapDiscoveryListener, DAPInfo> mInfos = new ConcurrentHashMap<DapDiscoveryListener, DAPInfo>();
	private Map<DapDiscoveryListener, List<DAPInfo>> mCaches = new ConcurrentHashMap<DapDiscoveryListener, List<DAPInfo>>();
	/**
	 * Holds the SSIDs of the previous scan. A result counts as newly found only when its SSID is
	 * absent here, so several access points sharing one SSID are reported once.
	 */
	private List<ScanResult> mResults = new CopyOnWriteArrayList<ScanResult>();
	private WifiManager mWiFiManager;

	private static final int MSG_SCAN = 101;
	/**
	 * Runs on the main looper, so both the rescans and the posted callbacks happen on the main
	 * thread.
	 */
	private Handler mHander = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_SCAN) {
				mWiFiManager.startScan();
			}
		};
	};

	public DapManager(Context context) {
		mContext = context;
		mWiFiManager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		intentFilter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		intentFilter.addAction("android.net.wifi.CONFIGURED_NETWORKS_CHANGE");
		intentFilter.addAction("android.net.wifi.LINK_CONFIGURATION_CHANGED");
		// Any of these actions reruns the full comparison in mReceiver, not only a finished scan.
		mContext.registerReceiver(mReceiver, intentFilter);
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			if (mWiFiManager.isWifiEnabled()) {
				List<ScanResult> results = mWiFiManager.getScanResults();
				if (results == null) {
					return;
				}
				// Report cached networks that are no longer in the scan results
				for (DapDiscoveryListener listener : mCaches.keySet()) {
					List<DAPInfo> infos = mCaches.get(listener);
					// Loops over a snapshot so that entries removed below do not disturb the
					// iteration.
					for (DAPInfo info : new ArrayList<DAPInfo>(infos)) {
						boolean exit = false;
						for (ScanResult result : results) {
							// Matches by SSID only, so a cached entry stays while any access point
							// with that SSID is still listed.
							if (info.ssid.equals(result.SSID)) {
								exit = true;
								break;
							}
						}
						if (!exit) {
							infos.remove(info);
							listener.onDapInfoLost(info);
						}
					}
				}
				// Report networks that were not in the previous scan and match a listener's patterns
				for (ScanResult result : results) {
					boolean exit = false;
					for (ScanResult result2 : mResults) {
						if (result2.SSID.equals(result.SSID)) {
							exit = true;
							break;
						}
					}
					if (!exit) {
						mResults.add(result);
						for (DapDiscoveryListener listener : mInfos.keySet()) {
							DAPInfo info = mInfos.get(listener);
							boolean has = false;
							if(info.ssidPattern!=null&&result.SSID.matches(info.ssidPattern)){
								has = true;
							}
							// When set, this result replaces the ssidPattern result.
							if(info.bssidPattern!=null){
								has = result.BSSID.matches(info.bssidPattern);
							}
							if(has){
								DAPInfo cacheInfo = new DAPInfo(info);
								cacheInfo.ssid = result.SSID;
								cacheInfo.scanResult = result;
								List<DAPInfo> infos = mCaches.get(listener);
								if (infos == null) {
									infos = new CopyOnWriteArrayList<DAPInfo>();
								}
								infos.add(cacheInfo);
								listener.onDapInfoFound(cacheInfo);
							}
						}
					}
				}
				mResults.clear();
				mResults.addAll(results);
				// Drops any pending rescan first so that at most one is queued. Each broadcast
				// pushes the next scan to 10 * 1000 = 10000 ms later.
				mHander.removeMessages(MSG_SCAN);
				mHander.sendEmptyMessageDelayed(MSG_SCAN, 10*1000);
			} else {
				// Cleared so that every network seen after Wi-Fi comes back counts as new again.
				mResults.clear();
				for (DapDiscoveryListener listener : mCaches.keySet()) {
					List<DAPInfo> infos = mCaches.get(listener);
					for (DAPInfo info : new ArrayList<DAPInfo>(infos)) {
						infos.remove(info);
						listener.onDapInfoLost(info);
					}
				}
			}
		}
	};

	/**
	 * Receives the events of a Wi-Fi network discovery.
	 */
	public static interface DapDiscoveryListener {
		/**
		 * Called when a network matching the discovery patterns is found.
		 */
		public abstract void onDapInfoFound(DAPInfo dapInfo);

		/**
		 * Called when a previously found network is no longer seen.
		 */
		public abstract void onDapInfoLost(DAPInfo dapInfo);

		/**
		 * Called once the discovery has started.
		 */
		public abstract void onDapDiscoveryStarted(DAPInfo dapInfo);

		/**
		 * Called once the discovery has been stopped.
		 */
		public abstract void onDapDiscoveryStopped(DAPInfo dapInfo);
	}

	/**
	 * The patterns of a discovery and, for a found network, its SSID and scan result.
	 */
	public static class DAPInfo implements Parcelable{
		public String ssid;
		public ScanResult scanResult;
		public String ssidPattern;
		public String bssidPattern;
		public DAPInfo() {
		}
		/**
		 * Copies references only, so the copy shares the same scanResult object.
		 */
		public DAPInfo(DAPInfo dapInfo) {
			this.ssid = dapInfo.ssid;
			this.scanResult = dapInfo.scanResult;
			this.ssidPattern = dapInfo.ssidPattern;
			this.bssidPattern = dapInfo.bssidPattern;
		}
		@Override
		public int describeContents() {
			return 0;
		}
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The read order in createFromParcel must match this write order.
			dest.writeString(ssid);
			dest.writeString(ssidPattern);
			dest.writeString(bssidPattern);
			dest.writeParcelable(scanResult, flags);
		}

		public static final Parcelable.Creator<DAPInfo> CREATOR = new Parcelable.Creator<DAPInfo>() {

			@Override
			public DAPInfo createFromParcel(Parcel source) {
				DAPInfo info = new DAPInfo();
				info.ssid = source.readString();
				info.ssidPattern = source.readString();
				info.bssidPattern = source.readString();
				info.scanResult = source.readParcelable(ScanResult.class.getClassLoader());
				return info;
			}

			@Override
			public DAPInfo[] newArray(int size) {
				return new DAPInfo[size];
			}
		};

	}

	/**
	 * Starts discovering Wi-Fi networks whose SSID matches the given pattern.
	 * 
	 * @param ssidPattern
	 *            Regular expression the SSID has to match.
	 * @param listener
	 *            The callback to listen to discovery events.
	 */
	public void discoverServices(String ssidPattern, DapDiscoveryListener listener) {
		discoverServices(ssidPattern, null, listener);
	}

	/**
	 * Starts discovering Wi-Fi networks matching the given patterns.
	 * 
	 * @param ssidPattern
	 *            Regular expression the SSID has to match.
	 * @param bssidPattern
	 *            Regular expression that, when set, decides the match instead
	 *            of ssidPattern.
	 * @param listener
	 *            The callback to listen to discovery events.
	 */
	public void discoverServices(String ssidPattern, String bssidPattern, final DapDiscoveryListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("listener cannot be null");
		}

		if (TextUtils.isEmpty(ssidPattern)) {
			throw new IllegalArgumentException("Service type cannot be empty");
		}

		// A listener that is already discovering keeps its first patterns, and this call is
		// ignored.
		if(mInfos.containsKey(listener)){
			return;
		}

		final DAPInfo info = new DAPInfo();
		info.ssidPattern = ssidPattern;
		info.bssidPattern = bssidPattern;
		mInfos.put(listener, info);
		final List<DAPInfo> infos = new CopyOnWriteArrayList<DAPInfo>();
		mCaches.put(listener, infos);
		// Posted rather than called, so the listener hears about the start after this method
		// returns and ahead of the found events posted below.
		mHander.post(new Runnable() {

			@Override
			public void run() {
				listener.onDapDiscoveryStarted(info);
			}
		});

		// Matches the last known scan results at once, so found events need not wait for the next
		// scan. startScan then brings fresh results through mReceiver.
		List<ScanResult> results = mWiFiManager.getScanResults();
		if(results==null){
			return;
		}
		for (ScanResult result : results) {
			boolean has = false;
			if(info.ssidPattern!=null&&result.SSID.matches(info.ssidPattern)){
				has = true;
			}
			if(info.bssidPattern!=null){
				has = result.BSSID.matches(info.bssidPattern);
			}
			if(has){
				final DAPInfo newinfo = new DAPInfo(info);
				newinfo.ssid = result.SSID;
				newinfo.scanResult = result;
				infos.add(newinfo);
				mHander.post(new Runnable() {

					@Override
					public void run() {
						listener.onDapInfoFound(newinfo);
					}
				});
			}
		}
		mWiFiManager.startScan();
	}

	/**
	 * Stops the discovery started for the listener and calls its
	 * onDapDiscoveryStopped with the discovery's info.
	 * 
	 * @param listener
	 *            The listener passed to discoverServices.
	 */
	public void stopServiceDiscovery(DapDiscoveryListener listener) {
		mCaches.remove(listener);
		// Called directly on the caller's thread. For a listener that was never registered, the
		// argument is null.
		listener.onDapDiscoveryStopped(mInfos.remove(listener));
	}

	/**
	 * Returns the same list the receiver updates, or null when the listener is not discovering.
	 */
	public List<DAPInfo> getDapInfos(DapDiscoveryListener listener) {
		return mCaches.get(listener);
	}

}
