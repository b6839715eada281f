package com.ble.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.ble.ble.constants.BleUUIDS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the vendor BLE SDK's service. Its peripherals are the devices registered with
 * DeviceStandIn: it connects to them, hands them the app's text commands and notifies their
 * answers on characteristic BleUUIDS.CHARACTERS[1]. Every callback is posted on the main looper,
 * so it comes after the call returns, as from the real stack. The devices talk plain text, so
 * there is nothing to decode.
 */
public class BleService extends Service {

    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Integer> mStates = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, BluetoothGatt> mGatts = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, Boolean> mAutoConnect = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, Runnable> mRssiTasks = Collections.synchronizedMap(new HashMap<>());
    private BleCallBack mCallBack;
    private BluetoothAdapter mAdapter;
    private int mMaxConnected = 1;
    private int mReconnectDelay;
    private int mConnectTimeout = 10000;

    public class LocalBinder extends Binder {

        public BleService getService(BleCallBack callBack) {
            mCallBack = callBack;
            return BleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public boolean initialize() {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        return mAdapter != null;
    }

    public void setMaxConnectedNumber(int number) {
        mMaxConnected = number;
    }

    public void setReconnectDelay(int delay) {
        mReconnectDelay = delay;
    }

    public void setDecode(boolean decode) {
    }

    public void setConnectTimeout(int timeout) {
        mConnectTimeout = timeout;
    }

    public void setAutoConnect(String address, boolean enable) {
        mAutoConnect.put(address, enable);
    }

    /**
     * False before initialize() or when the maximum number of links is reached. A device that is
     * not registered gives onConnectTimeout after the connect timeout.
     */
    public boolean connect(final String address, boolean autoConnect) {
        if (mAdapter == null || address == null) {
            return false;
        }
        if (mStates.containsKey(address)) {
            return true;
        }
        if (mStates.size() >= mMaxConnected) {
            return false;
        }
        setAutoConnect(address, autoConnect);
        mStates.put(address, BluetoothProfile.STATE_CONNECTING);
        if (DeviceStandIn.find(address) == null) {
            mHandler.postDelayed(() -> {
                if (mStates.remove(address, BluetoothProfile.STATE_CONNECTING)) {
                    mCallBack.onConnectTimeout(address);
                }
            }, mConnectTimeout);
        } else {
            mHandler.post(() -> linkUp(address));
        }
        return true;
    }

    public void connect(List<String> addresses) {
        for (String address : addresses) {
            connect(address, false);
        }
    }

    private void linkUp(final String address) {
        if (!mStates.replace(address, BluetoothProfile.STATE_CONNECTING, BluetoothProfile.STATE_CONNECTED)) {
            return;
        }
        mGatts.put(address, mAdapter.getRemoteDevice(address)
                .connectGatt(this, false, new BluetoothGattCallback() {
                }));
        mCallBack.onConnected(address);
        mHandler.post(() -> {
            if (getConnectionState(address) == BluetoothProfile.STATE_CONNECTED) {
                mCallBack.onServicesDiscovered(address);
            }
        });
    }

    public void disconnect(final String address) {
        Integer state = mStates.remove(address);
        BluetoothGatt gatt = mGatts.remove(address);
        if (gatt != null) {
            gatt.close();
        }
        mRssiTasks.remove(address);
        if (state != null && state == BluetoothProfile.STATE_CONNECTED) {
            mHandler.post(() -> mCallBack.onDisconnected(address));
        }
    }

    /**
     * Stand-in only: the device drops the link (it restarts after a firmware update). With
     * auto-connect still on for it, it is connected again after the reconnect delay.
     */
    public void drop(final String address) {
        disconnect(address);
        mHandler.postDelayed(() -> {
            if (Boolean.TRUE.equals(mAutoConnect.get(address))) {
                connect(address, true);
            }
        }, mReconnectDelay);
    }

    public int getConnectionState(String address) {
        Integer state = mStates.get(address);
        return state == null ? BluetoothProfile.STATE_DISCONNECTED : state;
    }

    /** Null unless connected. */
    public BluetoothGatt getBluetoothGatt(String address) {
        return mGatts.get(address);
    }

    public List<BluetoothDevice> getConnectedDevices() {
        List<BluetoothDevice> devices = new ArrayList<>();
        synchronized (mGatts) {
            for (String address : mGatts.keySet()) {
                devices.add(mAdapter.getRemoteDevice(address));
            }
        }
        return devices;
    }

    public void requestConnectionPriority(String address, int priority) {
        BluetoothGatt gatt = mGatts.get(address);
        if (gatt != null) {
            gatt.requestConnectionPriority(priority);
        }
    }

    /**
     * Writes a text command to a connected device; its answer, if any, is notified through
     * onCharacteristicChanged, each line of it as one notification.
     */
    public boolean send(final String address, byte[] data, boolean keep) {
        final DeviceStandIn device = DeviceStandIn.find(address);
        if (data == null || device == null || getConnectionState(address) != BluetoothProfile.STATE_CONNECTED) {
            return false;
        }
        final String command = new String(data);
        mHandler.postDelayed(() -> {
            String answer = device.reply(command);
            for (String line : answer == null ? new String[0] : answer.split("\n")) {
                if (getConnectionState(address) != BluetoothProfile.STATE_CONNECTED) {
                    break;
                }
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                        BleUUIDS.CHARACTERS[1], BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_READ);
                characteristic.setValue(line.getBytes());
                mCallBack.onCharacteristicChanged(address, characteristic);
            }
        }, device.latency(command));
        return true;
    }

    public boolean send(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data,
                        boolean keep) {
        return gatt != null && characteristic != null
                && send(gatt.getDevice().getAddress(), data, keep);
    }

    /**
     * Read results reach no BleCallBack here, since the gatt was opened with an empty callback;
     * the SDK reports them through onCharacteristicRead.
     */
    public boolean read(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        return gatt != null && characteristic != null && gatt.readCharacteristic(characteristic);
    }

    public boolean setCharacteristicNotification(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic,
                                                 boolean enable) {
        return gatt != null && characteristic != null
                && gatt.setCharacteristicNotification(characteristic, enable);
    }

    /** The device's register value arrives through onRegRead, its address in hex. */
    public void readReg(final String address, final int reg) {
        final DeviceStandIn device = DeviceStandIn.find(address);
        if (device != null && getConnectionState(address) == BluetoothProfile.STATE_CONNECTED) {
            mHandler.post(() -> mCallBack.onRegRead(address, Integer.toHexString(reg),
                    device.mRegisters.getOrDefault(reg, 0), BluetoothGatt.GATT_SUCCESS));
        }
    }

    public void setReg(String address, int reg, int value) {
        DeviceStandIn device = DeviceStandIn.find(address);
        if (device != null && getConnectionState(address) == BluetoothProfile.STATE_CONNECTED) {
            device.mRegisters.put(reg, value);
        }
    }

    /** Nothing is cached here: true while connected. */
    public boolean refresh(String address) {
        return mGatts.containsKey(address);
    }

    /** Reports the device's RSSI through onReadRemoteRssi every interval ms while connected. */
    public void startReadRssi(final String address, final int interval) {
        final DeviceStandIn device = DeviceStandIn.find(address);
        if (device == null) {
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (mRssiTasks.get(address) == this) {
                    mCallBack.onReadRemoteRssi(address, device.mRssi, BluetoothGatt.GATT_SUCCESS);
                    mHandler.postDelayed(this, interval);
                }
            }
        };
        mRssiTasks.put(address, task);
        mHandler.postDelayed(task, interval);
    }

    public void stopReadRssi() {
        mRssiTasks.clear();
    }
}
