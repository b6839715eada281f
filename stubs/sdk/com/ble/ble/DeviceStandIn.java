package com.ble.ble;

import android.bluetooth.BluetoothAdapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the stand-in for the vendor BLE SDK: plays the peripherals (phone holders, umbrella
 * stands, cabinets) that BleService talks to. A device is in range once registered under its MAC;
 * BleService connects only to registered devices, hands every text command the app writes to
 * {@link #reply} and notifies the answer back to the app.
 */
public class DeviceStandIn {

    private static final Map<String, DeviceStandIn> sDevices = new ConcurrentHashMap<>();

    /** The signal strength BleService reports while it reads RSSI. */
    final int mRssi;
    /** The registers BleService reads and sets (readReg / setReg). */
    final Map<Integer, Integer> mRegisters = new ConcurrentHashMap<>();

    private DeviceStandIn(int rssi) {
        mRssi = rssi;
    }

    /**
     * Puts a device in range under its MAC, written as the app writes it (upper case, colons);
     * a device already registered under it is replaced.
     */
    public static void register(String mac, int rssi) {
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
            throw new IllegalArgumentException("not a MAC address: " + mac);
        }
        sDevices.put(mac, new DeviceStandIn(rssi));
    }

    static DeviceStandIn find(String mac) {
        return mac == null ? null : sDevices.get(mac);
    }

    /**
     * Maps a text command the app wrote to the text the device notifies back, or null for no
     * answer. For now the device echoes the command.
     */
    String reply(String command) {
        return command;
    }
}
