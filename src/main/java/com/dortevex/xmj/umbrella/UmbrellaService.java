/*
 * Bound service that holds one BluetoothGatt per device address and turns client requests into
 * GATT connects, writes, notification subscriptions and RSSI polling. Clients go through
 * ServiceBinder, which forwards to the service's own methods, and GATT events from mGattCallback
 * are passed, keyed by address, to the one UmbrellaBleCallback stored by the latest
 * requestConnect. A link runs connect, then onConnectionStateChange starting discovery, then
 * onServicesDiscovered subscribing to NOTIFICATION_VALUE and reporting readiness. After that,
 * requestWriteCharacteristic can write to WRITE_VALUE. connect, disconnect and onDestroy share the
 * service's lock over the gatt map.
 */
package com.dortevex.xmj.umbrella;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 伞设备的服务
 */
public class UmbrellaService extends Service {

    /**
     * Set to this in onCreate; every ServiceBinder call is forwarded through it.
     */
    private UmbrellaService mInstance;
    /**
     * Created in onCreate and handed to every client by onBind.
     */
    private ServiceBinder mBinder;
    /**
     * Keyed by device address; connect replaces any earlier gatt for an address and disconnect
     * removes and closes it.
     */
    private Map<String, BluetoothGatt> mBluetoothGatts;
    /**
     * One listener for all devices; each requestConnect overwrites it, so events for every address
     * go to the latest caller.
     */
    private UmbrellaBleCallback connectionStateCallback;
    public static final UUID SERVICR_VALUE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_VALUE = UUID.fromString("0000fffe-0000-1000-8000-00805f9b34fb");
/**
 * Looked up in requestWriteCharacteristic from the gatt of the address being written.
 */
private BluetoothGattCharacteristic mGattCharacteristicWrite;
public static final UUID NOTIFICATION_VALUE = UUID.fromString("00008910-0000-1000-8000-00805f9b34fb");//订阅的值
    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it asks the device to send notifications.
     */
    private static final UUID CLIENT_CONFIG_VALUE = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * One counter for all addresses, reset to 0 on any successful connect, so failures of
     * different devices count toward the same two retries.
     */
    int reconnectCount =0;
    //是否可以自动重连
    private boolean canreconntect = false;
    /**
     * Address whose RSSI is polled; setting it to null stops the reads but not the runnable's
     * rescheduling.
     */
    private String mMac;
    private Handler mHandler = new Handler();
    /**
     * Reads mMac's remote RSSI every 1000 ms and reposts itself even with no address or gatt, so
     * only removeCallbacks ends the loop; values arrive in onReadRemoteRssi.
     */
    private Runnable mReadRssiRunnable = new Runnable() {
        @Override
        public void run() {
            if (mMac != null) {
                BluetoothGatt gatt = mBluetoothGatts.get(mMac);
                if (gatt != null) {
                    gatt.readRemoteRssi();
                }
            }
            mHandler.postDelayed(this,1000);
        }
    };
/**
 * 定义gatt的回调
 */
    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            String mac = gatt.getDevice().getAddress();
            // GATT_SUCCESS with STATE_CONNECTED is the only path that starts service discovery;
            // onConnected is reported before any services are known.
            if (status == BluetoothGatt.GATT_SUCCESS) {//设备可以连接的状态
                if (newState == BluetoothProfile.STATE_CONNECTED) {//连接状态
                    reconnectCount = 0;
                    //对蓝牙设备进行服务的搜索Discovering services作为下一步，成功后回调。

                    gatt.discoverServices();

                    if (connectionStateCallback != null) {
                        connectionStateCallback.onConnected(mac);
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {//断开设备的状态
                    // A clean disconnect closes the gatt and drops it from the map, so later
                    // writes for this address fail until connect runs again.
                    disconnect(mac);
                    if (connectionStateCallback != null) {
                        connectionStateCallback.onDisconnected(mac);
                    }
                }
            } else {//非正常状态下的连接
                // A connect reported with an error status is torn down at once and is never
                // retried.
                if (newState == BluetoothProfile.STATE_CONNECTED){
                    disconnect(mac);
                    if (connectionStateCallback != null) {
                        connectionStateCallback.onConnectionError(mac, status, newState);
                    }
                }else {
                    // The first two failures close the gatt, count up and connect again. The
                    // third reports onConnectionError, resets the count and turns reconnect off.
                    if (canreconntect){
                        disconnect(mac);
                        if (reconnectCount < 2) {
                            reconnectCount++;
                            // If connect cannot create a gatt, the error is reported at once,
                            // although reconnectCount has already been increased.
                            if (!connect(UmbrellaService.this, BluetoothAdapter.getDefaultAdapter(), mac)
                                    && connectionStateCallback != null) {
                                connectionStateCallback.onConnectionError(mac, status, newState);
                            }
                        } else {
                            reconnectCount = 0;
                            canreconntect = false;
                            if (connectionStateCallback != null) {
                                connectionStateCallback.onConnectionError(mac, status, newState);
                            }
                        }
                    }else {
                        disconnect(mac);
                        if (connectionStateCallback != null) {
                            connectionStateCallback.onConnectionError(mac, status, newState);
                        }

                    }

                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            String mac = gatt.getDevice().getAddress();
            // The value is decoded with the platform default charset for the log only; the
            // callback receives the characteristic itself.
            Log.e("数据回调通知","数据回调通知="+new String(characteristic.getValue())+" "+mac);
            if (connectionStateCallback != null) {
                connectionStateCallback.onCharacteristicChanged(mac, characteristic);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            String mac = gatt.getDevice().getAddress();
            if (connectionStateCallback != null) {
                connectionStateCallback.onCharacteristicRead(mac, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            String mac = gatt.getDevice().getAddress();
            Log.e("写的数据","写的数据="+new String(characteristic.getValue()));
            if (connectionStateCallback != null) {
                connectionStateCallback.onCharacteristicWrite(mac, characteristic, status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            String mac = gatt.getDevice().getAddress();
            List<BluetoothGattService> services = gatt.getServices();
                Log.e("服务集合","服务集合="+services.size());
                // Diagnostic pass over every service, characteristic and descriptor, run whatever
                // the discovery status is.
                for (int i = 0;i<services.size();i++){
                    Log.e("蓝牙服务",""+services.get(i).getUuid());
                    List<BluetoothGattCharacteristic> gattCharacteristics =gatt.getService(services.get(i).getUuid()).getCharacteristics();
                    Log.e("特征大小","特征大小="+gattCharacteristics.size());
                    for (int j = 0;j<gattCharacteristics.size();j++){
                        int charaProp = gattCharacteristics.get(j).getProperties();
                        Log.e("特征类型","特证类型="+gattCharacteristics.get(j).getUuid());
                        // These checks use ==, so a line is logged only when a characteristic has
                        // exactly that one property; one that is readable and writable logs none
                        // of the three.
                        if (charaProp == BluetoothGattCharacteristic.PROPERTY_READ) {
                            Log.e("可读","可读");
                        }
                        if (charaProp == BluetoothGattCharacteristic.PROPERTY_WRITE) {
                            Log.e("可写","可写");
                        }
                        if (charaProp == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                            Log.e("可通知","可通知");
                        }
                        List<BluetoothGattDescriptor> gattDescriptors = gattCharacteristics.get(j).getDescriptors();
                        for (int k = 0;k<gattDescriptors.size();k++){
                            Log.e("判断值","判断值="+gattDescriptors.get(k).getPermissions());
                        }
                        try {
                            // Sleeps 50 ms per characteristic on the GATT callback thread, so with
                            // 6 characteristics the subscription below starts about 300 ms later.
                            SystemClock.sleep(50);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    Log.e("----------------","------------------");
                }
            // Subscribes to the stand's notifications and reports the link as ready.
            if (status == BluetoothGatt.GATT_SUCCESS && gatt.getService(SERVICR_VALUE) != null) {
                // When discovery fails or SERVICR_VALUE is absent, no subscription is made and
                // onServicesDiscovered never reaches the callback.
                characteristicNotification(mac, gatt.getService(SERVICR_VALUE));
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            Log.e("蓝牙rssi","蓝牙rssi="+rssi+" "+status);
            String mac = gatt.getDevice().getAddress();
            if (connectionStateCallback != null) {
                connectionStateCallback.onReadRemoteRssi(mac, rssi, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        mBinder = new ServiceBinder();
        // Wrapped so single get, put and remove calls from GATT callback threads and client calls
        // are synchronized.
        mBluetoothGatts = Collections.synchronizedMap(new HashMap<String, BluetoothGatt>());

    }

    @Override
    public void onDestroy() {
        mMac = null;
        // RSSI polling stops before the gatts it reads from are closed.
        mHandler.removeCallbacks(mReadRssiRunnable);
        // Same monitor as the synchronized connect and disconnect, so neither can change the map
        // mid-teardown; iterating a copy avoids walking the values while entries change.
        synchronized (this) {
            for (BluetoothGatt gatt : new ArrayList<>(mBluetoothGatts.values())) {
                gatt.disconnect();
                gatt.close();
            }
            mBluetoothGatts.clear();
        }
        super.onDestroy();
    }
    private void startReadRssi(String mac) {
        // One address is polled at a time; a second call switches the loop to the new address.
        mMac = mac;
        mHandler.post(mReadRssiRunnable);
    }
    private void stopReadRssi(String mac){
        // Stops polling whichever address is current, whatever mac is passed.
        mMac = null;
        mHandler.removeCallbacks(mReadRssiRunnable);
    }
    /**
     * 请求链接
     */
    public boolean requestConnect(Context context, BluetoothAdapter bluetoothAdapter, String jid, UmbrellaBleCallback connectionStateCallback, boolean canreconntect) {
        this.connectionStateCallback = connectionStateCallback;
        this.canreconntect = canreconntect;
        BluetoothGatt gatt = mBluetoothGatts.get(jid);
        // Returns false without a new attempt, though the callback and reconnect flag above have
        // already been replaced.
        if ((gatt != null) && (gatt.getServices().size() == 0)) {//链接过但是未建立服务
            return false;
        }
        // A gatt that already has services is torn down and replaced by connect.
        return connect(context, bluetoothAdapter, jid);
    }

    /**
     * 链接设备
     */
    private synchronized boolean connect(Context context, BluetoothAdapter bluetoothAdapter, String jid) {
        // getRemoteDevice throws IllegalArgumentException for a malformed address, which is not
        // caught here.
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(jid);//获取BLE对象并进行连接
        // autoConnect false makes a direct connection attempt; its outcome arrives in
        // onConnectionStateChange.
        BluetoothGatt gatt = device.connectGatt(context, false, mGattCallback);
        // The old gatt for this address is closed after the new one is opened and before the new
        // one is stored.
        BluetoothGatt bluetoothGatt = mBluetoothGatts.remove(jid);//移除已有连接
        if (null != bluetoothGatt) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
        }
        if (null == gatt) {
            mBluetoothGatts.remove(jid);
            return false;
        }
        mBluetoothGatts.put(jid, gatt);//重新链接
        return true;
    }


    /**
     * 断开连接
     */
    public synchronized void disconnect(String jid) {

        // Unknown addresses are a no-op; this also runs from mGattCallback, so a gatt is closed as
        // soon as it disconnects or fails.
        if (mBluetoothGatts.containsKey(jid)) {
            BluetoothGatt gatt = mBluetoothGatts.remove(jid);
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
                Log.e("进行断开连接","执行到了设备断开的指令");
            }
            mBluetoothGatts.remove(jid);
        }

    }
    /**
     * 发送数据到从设备
     * @param jid 设备标识
     * @param values 要发送的数据
     * @return 结果
     */
    public boolean requestWriteCharacteristic(String jid,byte[] values){
        BluetoothGatt gatt = mBluetoothGatts.get(jid);
        BluetoothGattService writeService = gatt != null ? gatt.getService(SERVICR_VALUE) : null;
        // The looked-up characteristic is kept in mGattCharacteristicWrite and overwritten on
        // every call, for whichever address is written.
        mGattCharacteristicWrite = writeService != null ? writeService.getCharacteristic(WRITE_VALUE) : null;
        if (gatt != null && mGattCharacteristicWrite != null){
            boolean result;
            Log.e("开始写数据","开始写数据");
            try{
                mGattCharacteristicWrite.setValue(values);
                Log.e("数据存入成功","数据存入成功");
                // true means only that the write was handed to the stack; its outcome comes later
                // through onCharacteristicWrite, and an exception from setValue or the write
                // returns false.
                result = gatt.writeCharacteristic(mGattCharacteristicWrite);
                Log.e("写完","写完="+result);
            }catch (Exception e){
                e.printStackTrace();
                return false;
            }
            Log.e("发送的结果","发送的结果="+result);
            return result;
        }

        // Trace for an unknown address: gatt is null, so writeService and mGattCharacteristicWrite
        // are null, both failures are logged, and onCharacteristicWrite(jid, null, -1) fires
        // before false is returned.
        if (gatt == null){
            Log.e("发送数据失败1","发送BLE数据失败:gatt = null");
        }
        // When the characteristic is not found for this gatt, the call returns false. If the
        // lookup fails, onCharacteristicWrite reports
        // a null characteristic with status -1.
        if (mGattCharacteristicWrite == null){
            Log.e("发送数据失败2","发送BLE数据失败:characteristic = null");
            // Repeats the lookup from above, so for the same gatt it yields the same result.
            BluetoothGattService service = gatt != null ? gatt.getService(SERVICR_VALUE) : null;
            if (service != null) {
                mGattCharacteristicWrite = service.getCharacteristic(WRITE_VALUE);
            }
            if (mGattCharacteristicWrite == null){
                if(connectionStateCallback != null){
                    connectionStateCallback.onCharacteristicWrite(jid,null,-1);
                }
            }
            return false;
        }
        return false;
    }
    /**
     * 订阅广播<br>
     * 为了处理通信
     * @param jid 设备
     * @return 结果
     */
    public boolean characteristicNotification(String jid, BluetoothGattService service){
        // Requires a gatt for jid in the map and a non-null service. The local notification is
        // set and the notify descriptor written; the local result is logged while true is returned
        // either way.
        boolean asBoolean = mBluetoothGatts.get(jid).setCharacteristicNotification(
                service.getCharacteristic(NOTIFICATION_VALUE), true);
        // If the service has no NOTIFICATION_VALUE characteristic, this line dereferences null and
        // throws NullPointerException.
        BluetoothGattDescriptor descriptor = service.getCharacteristic(NOTIFICATION_VALUE).getDescriptor(CLIENT_CONFIG_VALUE);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // The descriptor write's result is not checked, and onServicesDiscovered below is
            // reported without waiting for the write to finish.
            mBluetoothGatts.get(jid).writeDescriptor(descriptor);
        }
        Log.e("订阅结果","订阅结果:"+asBoolean);
        if (connectionStateCallback != null){
            connectionStateCallback.onServicesDiscovered(jid);
        }
        return true;
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The Intent is never read, so the null Intent of a restart needs no handling.
        return START_STICKY;
    }//被系统杀死后自动重启，并以空Intent调用onStartCommand

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * 用于Activity与service通讯
     */
    class ServiceBinder extends Binder implements UmbrellaBleControl {


        @Override
        public boolean connect(Context context, BluetoothAdapter bluetoothAdapter, String jid, UmbrellaBleCallback connectionStateCallback, boolean canreconntect) {
            return mInstance.requestConnect(context, bluetoothAdapter, jid, connectionStateCallback, canreconntect);
        }

        @Override
        public void disconnect(String jid) {
            mInstance.disconnect(jid);
        }

        @Override
        public boolean send(String value, byte[] bytes) {
            // value is the device address, used as jid to pick the gatt.
            return mInstance.requestWriteCharacteristic(value,bytes);
        }

        @Override
        public void startReadRssi(String mac) {
            mInstance.startReadRssi(mac);
        }

        @Override
        public void stopReadRssi(String mac) {
            mInstance.stopReadRssi(mac);
        }


    }
}
