package com.ble.ble;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Stands in for the vendor BLE SDK's callback: BleService reports links and data through it. Every
 * method does nothing until overridden.
 */
public abstract class BleCallBack {

    public void onConnected(String address) {
    }

    public void onConnectTimeout(String address) {
    }

    public void onConnectionError(String address, int error, int status) {
    }

    public void onDisconnected(String address) {
    }

    public void onServicesDiscovered(String address) {
    }

    public void onServicesUndiscovered(String address, int status) {
    }

    public void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic) {
    }

    public void onCharacteristicWrite(String address, BluetoothGattCharacteristic characteristic,
                                      int status) {
    }

    public void onCharacteristicRead(String address, BluetoothGattCharacteristic characteristic,
                                     int status) {
    }

    public void onRegRead(String address, String regAddr, int regValue, int status) {
    }

    public void onReadRemoteRssi(String address, int rssi, int status) {
    }

    public void onMtuChanged(String address, int mtu, int status) {
    }
}
