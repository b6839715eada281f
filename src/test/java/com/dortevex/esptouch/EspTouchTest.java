/*
 * Drives each ESP-Touch encoder end to end against an EspTouchDevice that is created before every
 * test with two network names and stopped after it. Each test builds an encoder whose listener
 * records events and stops the encoder when the device answers. The encoder then runs on a thread
 * for at most 30 seconds, and the test checks the event order and the SSID and password the device
 * received. A one-slot array lets the listener reach the encoder that is built after it.
 */
package com.dortevex.esptouch;

import com.dortevex.device.EspTouchDevice;
import com.dortevex.smart.config.ISmartConfig;
import com.dortevex.smart.config.OnSmartConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** ESP-Touch set-up against the device stand-in, which decodes what the encoders broadcast. */
public class EspTouchTest {

    private EspTouchDevice mDevice;
    /**
     * Shared by the listener and run; a fresh instance exists for each test because JUnit creates
     * a new object per test method.
     */
    private final List<String> mEvents = new ArrayList<>();

    @Before
    public void startDevice() throws Exception {
        mDevice = new EspTouchDevice("HomeWifi-2G", "Office");
    }

    @After
    public void stopDevice() {
        mDevice.stop();
    }

    /** Runs the set-up until the device answers (the run then stops) and returns its events. */
    private List<String> run(final ISmartConfig[] config) throws Exception {
        // The encoder runs on its own thread so the wait can be bounded. join returns after 30 s
        // at most, and isRunning must be false by then, meaning the stop in onResult took effect.
        Thread thread = new Thread(config[0]::start);
        thread.start();
        thread.join(30000);
        assertFalse(config[0].isRunning());
        return mEvents;
    }

    private OnSmartConfig listener(final ISmartConfig[] config) {
        return new OnSmartConfig() {
            @Override
            public void onStartFail(Exception e) {
                mEvents.add("fail " + e);
            }

            @Override
            public void onStart() {
                mEvents.add("start");
            }

            @Override
            public void onTransfer(String ssid, String password) {
                mEvents.add("transfer " + ssid);
            }

            @Override
            public void onTransferComplate(int count, String ssid, String password) {
            }

            @Override
            public void onStop() {
                mEvents.add("stop");
            }

            @Override
            public void onResult(InetAddress address) {
                mEvents.add("result");
                // Stopping here ends the run, which is why every expected event list ends with
                // result and then stop.
                config[0].stop();
            }
        };
    }

    @Test
    public void version1HandsTheDeviceSsidAndPasswordAndHearsItsAnswer() throws Exception {
        // The array exists before the encoder so listener(config) can capture it; config[0] is
        // filled on the next line, before run starts anything.
        ISmartConfig[] config = new ISmartConfig[1];
        config[0] = new EspTouch_V_1_0("HomeWifi-2G", "pass1234", listener(config));
        assertEquals("[start, transfer HomeWifi-2G, result, stop]", run(config).toString());
        assertEquals("HomeWifi-2G", mDevice.ssid());
        assertEquals("pass1234", mDevice.password());
    }

    @Test
    public void version2SendsOnlyTheCrcOfAVisibleSsid() throws Exception {
        ISmartConfig[] config = new ISmartConfig[1];
        config[0] = new EspTouch_V_2_0("Office", "a0:b1:c2:d3:e4:f5", "x", false, listener(config));
        assertEquals("[start, transfer Office, result, stop]", run(config).toString());
        assertEquals("Office", mDevice.ssid());
        // Even a one-character password reaches the device intact.
        assertEquals("x", mDevice.password());
        // V2 tells the device where to answer: the phone's own (network) address, not the loopback.
        assertFalse(mDevice.phone().isLoopbackAddress());
    }

    @Test
    public void version2SendsAHiddenSsidWhole() throws Exception {
        ISmartConfig[] config = new ISmartConfig[1];
        // With the flag set to true, an SSID containing a space still arrives whole at the device.
        config[0] = new EspTouch_V_2_0("Hidden net", "a0:b1:c2:d3:e4:f5", "secret-99", true, listener(config));
        assertEquals("[start, transfer Hidden net, result, stop]", run(config).toString());
        assertEquals("Hidden net", mDevice.ssid());
        assertEquals("secret-99", mDevice.password());
    }
}
