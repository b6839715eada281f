/*
 * Listener whose methods follow BluetoothGattCallback's events (connection, service discovery,
 * characteristic reads, writes and changes, RSSI and MTU), each tagged with the stand's MAC so one
 * implementer can follow several stands.
 */
package com.dortevex.xmj.umbrella;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * What UmbrellaService reports about one umbrella stand's Bluetooth link, by the stand's MAC.
 */
public interface UmbrellaBleCallback {

    void onConnected(String mac);

    void onDisconnected(String mac);

    void onServicesDiscovered(String mac);

    void onCharacteristicChanged(String mac, BluetoothGattCharacteristic characteristic);

    void onCharacteristicRead(String mac, BluetoothGattCharacteristic characteristic, int status);

    void onCharacteristicWrite(String mac, BluetoothGattCharacteristic characteristic, int status);

    void onConnectionError(String mac, int error, int status);

    /**
     * This is reported separately from onConnectionError, which carries an error code and a status
     * instead.
     */
    void onConnectTimeout(String mac);

    void onReadRemoteRssi(String mac, int rssi, int status);

    void onMtuChanged(String mac, int mtu, int status);
}
