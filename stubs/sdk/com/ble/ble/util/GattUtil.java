package com.ble.ble.util;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * Stands in for the vendor BLE SDK's GATT helper.
 */
public class GattUtil {

    /** Null when there is no gatt, or it has not that service or characteristic. */
    public static BluetoothGattCharacteristic getGattCharacteristic(BluetoothGatt gatt,
                                                                    UUID serviceUuid,
                                                                    UUID characteristicUuid) {
        BluetoothGattService service = gatt == null ? null : gatt.getService(serviceUuid);
        return service == null ? null : service.getCharacteristic(characteristicUuid);
    }
}
