/*
 * Runs DapManager on Robolectric's Wi-Fi service. Each test registers a listener that appends one
 * line per callback to mEvents, feeds networks through the scan helper, and compares the joined
 * event list. A scan is simulated by replacing the shadow's results, sending the scan-results
 * broadcast and draining the main looper, so the manager's receiver has run before anything is
 * asserted.
 */
package com.dortevex.life.core;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.dortevex.xmj.ServerTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Wi-Fi discovery by SSID pattern, with Robolectric's Wi-Fi as the host. */
public class DapManagerTest extends ServerTestBase {

    private Application mApp;
    private WifiManager mWifi;
    private final List<String> mEvents = new ArrayList<>();

    /**
     * Each line carries the SSID, or for start and stop the pattern, so the expected strings show
     * exactly which network caused which callback.
     */
    private final DapManager.DapDiscoveryListener mListener = new DapManager.DapDiscoveryListener() {
        @Override
        public void onDapInfoFound(DapManager.DAPInfo info) {
            mEvents.add("found " + info.ssid);
        }

        @Override
        public void onDapInfoLost(DapManager.DAPInfo info) {
            mEvents.add("lost " + info.ssid);
        }

        @Override
        public void onDapDiscoveryStarted(DapManager.DAPInfo info) {
            mEvents.add("started " + info.ssidPattern);
        }

        @Override
        public void onDapDiscoveryStopped(DapManager.DAPInfo info) {
            mEvents.add("stopped " + info.ssidPattern);
        }
    };

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mWifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        // Every test starts with Wi-Fi on; the first test switches it off later to end discovery.
        mWifi.setWifiEnabled(true);
    }

    /** The networks in range; the scan's broadcast tells the manager. */
    private void scan(ScanResult... results) {
        shadowOf(mWifi).setScanResults(Arrays.asList(results));
        mApp.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Idling the main looper delivers the broadcast now, so the receiver has run before the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ScanResult network(String ssid, String bssid) {
        // Only the SSID and BSSID vary; security, signal level and frequency are the same for
        // every network.
        return ShadowScanResult.newInstance(ssid, bssid, "[WPA2-PSK]", -50, 2412);
    }

    @Test
    public void reportsMatchingNetworksAsTheyAppearAndVanish() {
        DapManager dap = new DapManager(mApp);
        dap.discoverServices("XMJ-.*", mListener);
        // Drained so the started callback has been delivered before the first check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[started XMJ-.*]", mEvents.toString());

        // Trace: scan 1 finds XMJ-0001, and Home does not match. Scan 2 drops XMJ-0001, reporting
        // it lost, and finds XMJ-0002. Scan 3 lists XMJ-0002 under two BSSIDs, which adds no
        // event, so one entry remains.
        scan(network("XMJ-0001", "a0:00:00:00:00:01"), network("Home", "b0:00:00:00:00:01"));
        scan(network("XMJ-0002", "a0:00:00:00:00:02"), network("Home", "b0:00:00:00:00:01"));
        scan(network("XMJ-0002", "a0:00:00:00:00:02"), network("XMJ-0002", "a0:00:00:00:00:03"));
        assertEquals(1, dap.getDapInfos(mListener).size());
        // Turning Wi-Fi off and broadcasting the state change makes the manager report the
        // remaining XMJ-0002 as lost, before stopServiceDiscovery reports stopped.
        mWifi.setWifiEnabled(false);
        mApp.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        dap.stopServiceDiscovery(mListener);

        assertEquals("[started XMJ-.*, found XMJ-0001, lost XMJ-0001, found XMJ-0002, lost XMJ-0002, stopped XMJ-.*]",
                mEvents.toString());
    }

    @Test
    public void aBssidPatternDecidesTheMatch() {
        DapManager dap = new DapManager(mApp);
        // With a BSSID pattern given, that pattern alone decides. XMJ-0001 matches the SSID
        // pattern but its c0 BSSID does not, so it is skipped. Shop matches only by its a0 BSSID
        // and is found.
        dap.discoverServices("XMJ-.*", "a0:.*", mListener);
        scan(network("XMJ-0001", "c0:00:00:00:00:01"), network("Shop", "a0:00:00:00:00:05"));

        assertEquals("[started XMJ-.*, found Shop]", mEvents.toString());
    }

    @Test
    public void accessPointsSharingAnSsidAreFoundOnce() {
        DapManager dap = new DapManager(mApp);
        dap.discoverServices("XMJ-.*", mListener);
        // Two access points with one SSID give a single found event and a single entry.
        scan(network("XMJ-0001", "a0:00:00:00:00:01"), network("XMJ-0001", "a0:00:00:00:00:02"));
        assertEquals("[started XMJ-.*, found XMJ-0001]", mEvents.toString());
        assertEquals(1, dap.getDapInfos(mListener).size());
    }
}
