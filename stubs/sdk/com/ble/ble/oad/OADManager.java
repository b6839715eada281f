package com.ble.ble.oad;

import com.ble.ble.BleService;

/**
 * Stands in for the vendor BLE SDK's firmware update (OAD) factory. All types update alike here.
 */
public class OADManager {

    public static OADProxy getOADProxy(BleService service, OADListener listener, OADType type) {
        return new OADProxy(service, listener);
    }
}
