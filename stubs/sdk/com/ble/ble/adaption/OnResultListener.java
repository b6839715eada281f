package com.ble.ble.adaption;

/**
 * Stands in for the vendor BLE SDK's adaption result listener.
 */
public interface OnResultListener {

    void onSuccess(String address);

    void onError(String address, Error error);
}
