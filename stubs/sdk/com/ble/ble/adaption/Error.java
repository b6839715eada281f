package com.ble.ble.adaption;

/**
 * Stands in for the vendor BLE SDK's adaption error.
 */
public interface Error {

    int getErrorCode();
}
