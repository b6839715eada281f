package com.dortevex.phone;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.ble.ble.DeviceStandIn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for an umbrella stand's plain GATT side, on Robolectric's Bluetooth shadows (the
 * framework's BluetoothGatt cannot be replaced): a stand in range that the app opens a GATT link
 * to connects, offers its service 0xfff0, takes the text the app writes to 0xfffe and notifies the
 * device stand-in's answer on 0x8910, one notification a line.
 */
public final class GattStandIn {

    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fffe-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("00008910-0000-1000-8000-00805f9b34fb");

    /** The links served so far, and the last write each one answered. */
    private static final Map<BluetoothGatt, byte[]> sAnswered = Collections.synchronizedMap(new WeakHashMap<>());

    private GattStandIn() {
    }

    /** Serves the links the app has opened to devices in range; call it as the phone's time goes on. */
    public static void serve() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (String mac : new ArrayList<>(DeviceStandIn.inRange())) {
            BluetoothDevice device = adapter.getRemoteDevice(mac);
            for (BluetoothGatt gatt : new ArrayList<>(shadowOf(device).getBluetoothGatts())) {
                if (shadowOf(gatt).isClosed()) {
                    continue;
                }
                if (!sAnswered.containsKey(gatt)) {
                    sAnswered.put(gatt, null);
                    BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                    service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
                    BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
                    service.addCharacteristic(notify);
                    shadowOf(gatt).addDiscoverableService(service);
                    shadowOf(gatt).setRssi(DeviceStandIn.signal(mac));
                    shadowOf(gatt).notifyConnection(mac);
                    continue;
                }
                byte[] written = shadowOf(gatt).getLatestWrittenBytes();
                if (written != null && written != sAnswered.get(gatt)) {
                    sAnswered.put(gatt, written);
                    String answer = DeviceStandIn.answer(mac, new String(written));
                    BluetoothGattService service = gatt.getService(SERVICE);
                    for (String line : answer == null || service == null ? new String[0] : answer.split("\n")) {
                        BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY);
                        notify.setValue(line.getBytes());
                        // A notification, as the Bluetooth stack hands it to the link's callback.
                        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
                    }
                }
            }
        }
    }
}
