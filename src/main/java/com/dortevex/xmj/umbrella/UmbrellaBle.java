/*
 * Keeps one app-wide handle to UmbrellaService and turns its BLE events into local broadcasts.
 * startUmberllaService builds and starts the service intent. bindUmbrellaBle binds with that same
 * intent and remembers the context. Once onServiceConnected delivers the binder as an
 * UmbrellaBleControl, connect, disconnect, send and the RSSI calls are forwarded to it. Each event
 * the service reports through mBlueCallback is rebroadcast with the device address in
 * EXTRA_ADDRESS, so screens filter by MAC.
 */
package com.dortevex.xmj.umbrella;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class UmbrellaBle {

    /**
     * Set by startUmberllaService and reused by bind and unbind, so the start call must come
     * first.
     */
    private static Intent mServiceIntent;
    /**
     * Stays null until the service binds and again after unBindUmbrellaBle; connect returns false
     * while it is null.
     */
    private static UmbrellaBleControl mUmbrellaBleControl;
    /**
     * Context from the last bind; every broadcast sent by this class goes through its
     * LocalBroadcastManager.
     */
    private static Context mContext;

    private static UmbrellaBle mInstance = null;

    /**
     * Actions and extras are plain strings that IntentFilter matches exactly, so receivers must
     * use these constants as they stand.
     */
    public final static String ACTION_GATT_CONNECTED = ".UmbrellaBle.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = ".UmbrellaBle.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = ".UmbrellaBle.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = ".UmbrellaBle.ACTION_DATA_AVAILABLE";
    public final static String ACTION_REG_DATA_AVAILABLE = ".UmbrellaBle.ACTION_REG_DATA_AVAILABLE";
    public static final String ACTION_RSSI_AVAILABLE = ".UmbrellaBle.ACTION_RSSI_AVAILABLE";
    public final static String ACTION_CONNECT_TIMEOUT = ".UmbrellaBle.ACTION_CONNECT_TIMEOUT";
    public final static String ACTION_CONNECT_ERROR = ".UmbrellaBle.ACTION_CONNECT_ERROR";

    public final static String ACTION_OPEN_LOCK = ".UmbrellaBle.ACTION_OPEN_LOCK";

    public final static String EXTRA_DATA = ".UmbrellaBle.EXTRA_DATA";
    public final static String EXTRA_REG_DATA = ".UmbrellaBle.EXTRA_REG_DATA";
    public final static String EXTRA_REG_FLAG = ".UmbrellaBle.EXTRA_REG_FLAG";
    public final static String EXTRA_ADDRESS = ".UmbrellaBle.EXTRA_ADDRESS";
    public final static String EXTRA_UUID = ".UmbrellaBle.EXTRA_UUID";
    public static final String EXTRA_RSSI = ".UmbrellaBle.EXTRA_RSSI";

    /**
     * Created on first call and then reused; all state is in static fields, so every caller shares
     * one service, control and context.
     */
    public static UmbrellaBle getInstance() {
        if (mInstance == null) {
            mInstance = new UmbrellaBle();
        }
        return mInstance;
    }

    public ServiceConnection getServiceConn() {
        return mServiceConn;
    }

    public void startUmberllaService(Context context) {

        mServiceIntent = new Intent(context, UmbrellaService.class);
        context.startService(mServiceIntent);

    }

    public void bindUmbrellaBle(Context context) {
        mContext = context;
        // BIND_AUTO_CREATE creates the service if it is not running; the control handle arrives
        // later, asynchronously, in mServiceConn.
        mContext.bindService(mServiceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public void unBindUmbrellaBle(Context context) {
        try {
            if (context != null) {
                try {
                    // unbindService throws IllegalArgumentException when this connection is not
                    // bound, so a repeat unbind is caught and the stop still runs.
                    context.unbindService(mServiceConn);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                // Cleared before stopping the service, so connect reports false from here until a
                // new bind completes.
                mUmbrellaBleControl = null;
                context.stopService(mServiceIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 事件回调代理
     */
    private UmbrellaBleCallback mBlueCallback = new UmbrellaBleCallback() {

        @Override
        public void onDisconnected(String mac) {
            updateBroadcast(mac, ACTION_GATT_DISCONNECTED);
        }

        @Override
        public void onServicesDiscovered(String mac) {
            Log.e("服务发现回调", "服务发现回调");
            updateBroadcast(mac, ACTION_GATT_SERVICES_DISCOVERED);
        }

        @Override
        public void onCharacteristicChanged(String mac, BluetoothGattCharacteristic characteristic) {

            // Decodes the bytes with the platform default charset for the log only; the broadcast
            // carries the raw bytes.
            Log.e("数据回调", "数据回调=" + new String(characteristic.getValue()));
            updateBroadcast(mac, characteristic);
        }

        @Override
        public void onConnected(String mac) {
        }

        @Override
        public void onMtuChanged(String mac, int arg2, int arg3) {

        }

        @Override
        public void onConnectionError(String mac, int arg2, int arg3) {
            updateBroadcast(mac, ACTION_CONNECT_ERROR);
        }

        @Override
        public void onReadRemoteRssi(String mac, int rssi, int arg3) {

            Intent intent = new Intent(ACTION_RSSI_AVAILABLE);
            intent.putExtra(EXTRA_ADDRESS, mac);
            // RSSI travels as text, so -67 arrives as "-67" and receivers must read it with
            // getStringExtra.
            intent.putExtra(EXTRA_RSSI, "" + rssi);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

        @Override
        public void onConnectTimeout(String mac) {
            updateBroadcast(mac, ACTION_CONNECT_TIMEOUT);
        }

        @Override
        public void onCharacteristicRead(String mac, BluetoothGattCharacteristic characteristic, int arg3) {

        }

        @Override
        public void onCharacteristicWrite(String mac, BluetoothGattCharacteristic characteristic, int arg3) {

        }
    };


    public ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service's binder must implement UmbrellaBleControl, or this cast throws
            // ClassCastException.
            mUmbrellaBleControl = (UmbrellaBleControl) service;
        }
    };
    //蓝牙设备连接
    public boolean connect(Context context, BluetoothAdapter adapter, String address) {
        if (mUmbrellaBleControl != null) {
            // The final true is passed as isDirect on every connect made through this class.
            return mUmbrellaBleControl.connect(context, adapter, address, mBlueCallback, true);
        } else {
            return false;
        }
    }

    /**
     * 断开连接
     */
    public void disconnect(String macAddress) {
        mUmbrellaBleControl.disconnect(macAddress);
    }

    /**
     * 发送数据
     */
    public void send(String macAddress, byte[] data) {
        // The control's boolean result is not passed on to the caller.
        mUmbrellaBleControl.send(macAddress, data);

    }

    /**
     * 获取信号强度
     */
    public void startReadRssi(String macAddress) {
        mUmbrellaBleControl.startReadRssi(macAddress);
    }

    /**
     * 停止获取信号强度
     */
    public void stopReadRssi(String macAddress) {
        mUmbrellaBleControl.stopReadRssi(macAddress);
    }

    private void updateBroadcast(final String address, final String action) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_ADDRESS, address);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Sends ACTION_DATA_AVAILABLE with the characteristic UUID as a string and its current value
     * bytes in EXTRA_DATA.
     */
    private void updateBroadcast(final String address, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        intent.putExtra(EXTRA_ADDRESS, address);
        intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
        intent.putExtra(EXTRA_DATA, characteristic.getValue());
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

    }

}
