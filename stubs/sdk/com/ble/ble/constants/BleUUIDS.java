package com.ble.ble.constants;

import java.util.UUID;

/**
 * Stands in for the vendor BLE SDK's UUID constants: the devices' primary service and its
 * characteristics (the second one notifies the devices' answers).
 */
public class BleUUIDS {

    public static final UUID PRIMARY_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID[] CHARACTERS = {
            UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb")
    };
}
