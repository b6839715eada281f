package com.ble.ble.oad;

/**
 * Stands in for the vendor BLE SDK's firmware update (OAD) chip types.
 */
public enum OADType {
    cc2640_r2_oad
}
