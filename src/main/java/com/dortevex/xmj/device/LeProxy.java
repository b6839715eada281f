/*
 * Wraps one bound BLE service so the app can connect to devices by MAC address, send and read
 * data, and hear back through broadcasts. The lifecycle runs in order: startService, then
 * initBluetoothControl to bind, after which mServiceConn hands the binder to setBleService. Events
 * from the service arrive in mBleCallBack. They become local broadcasts and writes to the device's
 * row in DeviceMetaData.CONTENT_URI. After services are found, a Timer task turns on notifications
 * before the row is marked online. Static per-MAC flag maps hold send, first-connection and OAD
 * state shared by every caller.
 */
package com.dortevex.xmj.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.ble.ble.BleCallBack;
import com.ble.ble.BleService;
import com.ble.ble.adaption.OnResultListener;
import com.ble.ble.constants.BleUUIDS;
import com.ble.ble.oad.OADListener;
import com.ble.ble.oad.OADManager;
import com.ble.ble.oad.OADProxy;
import com.ble.ble.oad.OADType;
import com.ble.ble.util.GattUtil;
import com.ble.gatt.GattAttributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class LeProxy {

    /**
     * Made on the first getInstance call; mContext, mServiceIntent and the three flag maps are
     * static, so every caller shares them.
     */
    private static LeProxy mInstance;
    private static Context mContext;
    private static Intent mServiceIntent;
    private BleService mBleService;
    /**
     * Per-MAC flags; an address missing from a map reads as false through isSend, isOAD and
     * isFirstConnection.
     */
    private static Map<String, Boolean> mSend = new HashMap<>();
    private static Map<String, Boolean> mConnection = new HashMap<>();
    /**
     * Set by each connect call and read in onServicesDiscovered to choose the OAD notification
     * path over the normal one.
     */
    private static Map<String, Boolean> mOADConnection = new HashMap<>();

    private static final String TAG = "LeProxy";

    public static final String ACTION_GATT_CONNECTED = ".LeProxy.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = ".LeProxy.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = ".LeProxy.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = ".LeProxy.ACTION_DATA_AVAILABLE";
    public static final String ACTION_REG_DATA_AVAILABLE = ".LeProxy.ACTION_REG_DATA_AVAILABLE";
    public static final String ACTION_RSSI_AVAILABLE = ".LeProxy.ACTION_RSSI_AVAILABLE";
    public static final String ACTION_CONNECT_TIMEOUT = ".LeProxy.ACTION_CONNECT_TIMEOUT";
    public static final String ACTION_CONNECT_ERROR = ".LeProxy.ACTION_CONNECT_ERROR";
    public static final String ACTION_OPEN_LOCK = ".LeProxy.ACTION_OPEN_LOCK";
    public static final String ACTION_DATA_NAVIGATION = "com.dortevex.xmj.ACTION_DATA_NAVIGATION";
    public static final String BLUETOOTH_DATA_SHOWMAP = "com.dortevex.xmj" +
            ".BLUETOOTH_DATA_SHOWMAP";

    public static final String EXTRA_RSSI = ".LeProxy.EXTRA_RSSI";
    public static final String EXTRA_UUID = ".LeProxy.EXTRA_UUID";

    public static final String EXTRA_REG_FLAG = ".LeProxy.EXTRA_REG_FLAG";
    public static final String EXTRA_REG_DATA = ".LeProxy.EXTRA_REG_DATA";
    public static final String EXTRA_DATA = ".LeProxy.EXTRA_DATA";
    public static final String EXTRA_ADDRESS = ".LeProxy.EXTRA_ADDRESS";

    /**
     * Builds and keeps the intent that initBluetoothControl binds with and stopService stops, so
     * this must run before either of them.
     */
    public void startService(Context mContext){
        mServiceIntent = new Intent(mContext, BleService.class);
        mContext.startService(mServiceIntent);
    }

    /**
     * Until onServiceConnected fires, mBleService is null, and most methods here return false,
     * null or an empty list.
     */
    public void initBluetoothControl(Context mContext){
        LeProxy.mContext = mContext;
        mContext.bindService(mServiceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * An unbind of a connection that was never bound throws; it is printed and swallowed here.
     */
    public void unInitBluetoothControl(Context mContext){
        try {
            mContext.unbindService(mServiceConn);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopService(Context mContext) {
        try {
            mContext.stopService(mServiceIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static LeProxy getInstance() {
        if(mInstance == null){
            mInstance = new LeProxy();
        }
        return mInstance;
    }

    private LeProxy(){

    }

    /**
     * Takes the service with mBleCallBack as its event sink, then sets 5 as the connection limit,
     * 1500 as the reconnect delay, decoding on and a 3000 (3*1000) connect timeout, all before
     * initialize.
     */
    public void setBleService(IBinder service) {
        mBleService = ((BleService.LocalBinder) service).getService(mBleCallBack);
        mBleService.setMaxConnectedNumber(5);
        mBleService.setReconnectDelay(1500);
        mBleService.setDecode(true);
        mBleService.setConnectTimeout(3*1000);
        mBleService.initialize();
    }

    /**
     * Assumes the service is bound; it reads mBleService without a null check.
     */
    public void setConnectionTimeout(int connectionTimeout){
        mBleService.setConnectTimeout(connectionTimeout);
    }

    public void requestConnectionPriority(String address, int connectionPriority){
        // Skipped below API 21 (LOLLIPOP), the level at which BluetoothGatt gained connection
        // priority requests.
        if(mBleService != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            mBleService.requestConnectionPriority(address, connectionPriority);
        }
    }

    public void setMacSend(String mac, boolean send) {
        mSend.put(mac, send);
    }

    public boolean isSend(String mac) {
        return mSend.containsKey(mac) ? mSend.get(mac) : false;
    }

    public void setOAD(String mac, boolean connection) {
        mOADConnection.put(mac, connection);
    }

    public boolean isOAD(String mac) {
        return mOADConnection.containsKey(mac) ? mOADConnection.get(mac) : false;
    }

    /**
     * Asks for CONNECTION_PRIORITY_HIGH with no API-level check, unlike requestConnectionPriority.
     */
    public void openPhoneHolderUpDataNotify(String mac){
        if(mBleService != null){
            mBleService.requestConnectionPriority(mac, BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }
    }

    public void setFirstConnection(String mac, boolean connection) {
        mConnection.put(mac, connection);
    }

    public void setAutoConnect(String address, boolean enable){
        if(mBleService != null){
            mBleService.setAutoConnect(address, enable);
        }
    }

    public boolean isFirstConnection(String mac) {
        return mConnection.containsKey(mac) ? mConnection.get(mac) : false;
    }

    /**
     * Returns null while the service is unbound, so callers must check.
     */
    public OADProxy getOADProxy(OADListener listener, OADType type) {
        if (mBleService != null) {
            return OADManager.getOADProxy(mBleService, listener, type);
        } else {
            return null;
        }
    }

    /**
     * The OAD flag is stored before connecting, and even when unbound, so that
     * onServicesDiscovered later reads the value set here.
     */
    public boolean connect(String mac, boolean autoConnect, boolean oad){
        setOAD(mac, oad);
        if(mBleService != null){
            return mBleService.connect(mac, autoConnect);
        }else {
            return false;
        }
    }

    /**
     * Every listed address is marked as a normal (non-OAD) connection before the batch connect.
     */
    public void connect(List<String> list){
        for (String mac : list) {
            setOAD(mac, false);
        }
        if (mBleService != null) {
            mBleService.connect(list);
        }
    }

    public void setDecode(boolean decode){
        if(mBleService!=null) {
            mBleService.setDecode(decode);
        }
    }

    /**
     * Auto-connect is cleared for the address before the disconnect is requested.
     */
    public void disconnect(String address){
        if(mBleService != null){
            mBleService.setAutoConnect(address, false);
            mBleService.disconnect(address);
        }
    }

    public BluetoothGatt getBluetoothGatt(String address){
        if(mBleService != null){
            return mBleService.getBluetoothGatt(address);
        }
        return null;
    }

    public void stoopRssi(){
        if(mBleService != null){
            mBleService.stopReadRssi();
        }
    }


    /**
     * When unbound this gives a new empty list rather than null.
     */
    public List<BluetoothDevice> getConnectedDevices(){
        if(mBleService != null){
            return mBleService.getConnectedDevices();
        }
        return new ArrayList<>();
    }

    public boolean send(String address, byte[] data, boolean keep){
        if(mBleService != null){
            boolean send = mBleService.send(address, data, keep);
            return send;
        }else {
            return false;
        }
    }

    /**
     * Finds the address's GATT and, through GattUtil, the characteristic by service and
     * characteristic UUID, then writes data to it; keep is passed through unchanged.
     */
    public boolean send(String address, UUID serviceUUID, UUID characterUUID, byte[] data, boolean keep){
        if(mBleService != null){
            BluetoothGatt gatt = mBleService.getBluetoothGatt(address);
            BluetoothGattCharacteristic characteristic = GattUtil.
                    getGattCharacteristic(gatt, serviceUUID, characterUUID);
            boolean send = mBleService.send(gatt, characteristic, data, keep);
            return send;
        }
        return false;
    }

    /**
     * False when unbound or for a null address; otherwise true only when the service reports
     * STATE_CONNECTED.
     */
    public boolean isConnected(String address){
        return mBleService != null &&
                address != null &&
                mBleService.getConnectionState(address) == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Assumes the service is bound. Resolves the characteristic like the UUID send overload and
     * turns its notifications on; both timer tasks call this after service discovery.
     */
    public boolean enableNotification(String address, UUID serviceUUID, UUID characterUUID){
        BluetoothGatt gatt = mBleService.getBluetoothGatt(address);
        BluetoothGattCharacteristic characteristic = GattUtil.
                getGattCharacteristic(gatt, serviceUUID, characterUUID);
        return setCharacteristicNotification(gatt, characteristic, true);
    }

    public boolean setCharacteristicNotification(
            BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable){
        if(mBleService != null){
            return mBleService.setCharacteristicNotification(gatt,
                    characteristic,
                    enable);
        }
        return false;
    }

    public void readReg( String address,int reg){
        if(mBleService != null){
            mBleService.readReg(address, reg);
        }
    }

    public void setReg(String address,int reg, int value){
        if(mBleService != null){
            mBleService.setReg(address, reg, value);
        }
    }

    /**
     * Assumes the service is bound; there is no null check here.
     */
    public boolean refresh(String address){
        return mBleService.refresh(address);
    }

    /**
     * Finds the characteristic the same way as the UUID send overload; a successful read comes
     * back through onCharacteristicRead as ACTION_DATA_AVAILABLE.
     */
    public boolean readCharacteristic(String address, UUID serviceUUID, UUID characterUUID){
        if(mBleService != null){
            BluetoothGatt gatt = mBleService.getBluetoothGatt(address);
            BluetoothGattCharacteristic characteristic =
                    GattUtil.getGattCharacteristic(gatt, serviceUUID, characterUUID);
            return mBleService.read(gatt, characteristic);
        }
        return false;
    }

    /**
     * A service disconnect leaves mBleService as it was.
     */
    private final ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LeProxy.getInstance().setBleService(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Turns each service event into a local broadcast carrying EXTRA_ADDRESS and, for some events,
     * an update of the device's row.
     */
    private final BleCallBack mBleCallBack = new BleCallBack() {
        @Override
        public void onConnected(final String address) {
            // RSSI reading starts with 1000 as the interval argument, and its results land in
            // onReadRemoteRssi.
            mBleService.startReadRssi(address, 1000);
            updateBroadcast(address, ACTION_GATT_CONNECTED);
        }

        @Override
        public void onConnectTimeout(String address) {
            updateBroadcast(address, ACTION_CONNECT_TIMEOUT);
        }

        @Override
        public void onConnectionError(String address, int error, int status){
            updateBroadcast(address, ACTION_CONNECT_ERROR);
        }

        @Override
        public void onDisconnected(String address) {
            // Broadcast first; then the row goes offline with RSSI "0", followed by the
            // DEVICE_OFFLINE and possibly DEVICE_STILL broadcasts.
            updateBroadcast(address, ACTION_GATT_DISCONNECTED);
            upDataDeviceOnline(address, false);
        }

        @Override
        public void onServicesDiscovered(final String address) {
            // Each discovery gets its own Timer, with the first tick after 50 ms and then one
            // every 20 ms; the task cancels the timer when it finishes. Only the normal path marks
            // the row online.
            Timer timer = new Timer();
            if (isOAD(address)) {
                OADService oadTask = new OADService(address);
                oadTask.timer = timer;
                timer.schedule(oadTask, 50, 20);
            } else {
                ServicesDiscoveredTask task = new ServicesDiscoveredTask(address);
                task.timer = timer;
                timer.schedule(task, 50, 20);
            }
        }

        @Override
        public void onCharacteristicChanged(String address,
                                            BluetoothGattCharacteristic characteristic) {
            // The raw bytes are broadcast first. The same bytes, decoded with the platform default
            // charset, are then parsed as a key:value state line.
            updateBroadcast(address, characteristic);
            upDataDeviceState(address, new String(characteristic.getValue()));
        }

        @Override
        public void onCharacteristicWrite(String address,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
        }

        @Override
        public void onCharacteristicRead(String address,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            // Failed reads are dropped without a broadcast.
            if(status==BluetoothGatt.GATT_SUCCESS){
                updateBroadcast(address, characteristic);
            }
        }

        @Override
        public void onRegRead(String address, String regAddr, int regValue, int status){
            if(status==BluetoothGatt.GATT_SUCCESS){
                // EXTRA_REG_FLAG carries the register value and EXTRA_REG_DATA the register
                // address string.
                Intent broadcast = new Intent(ACTION_REG_DATA_AVAILABLE);
                broadcast.putExtra(EXTRA_ADDRESS, address);
                broadcast.putExtra(EXTRA_REG_FLAG, regValue);
                broadcast.putExtra(EXTRA_REG_DATA, regAddr);
                LocalBroadcastManager.getInstance(mBleService).sendBroadcast(broadcast);
            }
        }

        @Override
        public void onReadRemoteRssi(String address, int rssi, int status){

            // RSSI is stored and broadcast only for rows marked online, which
            // ServicesDiscoveredTask sets and the OAD path does not.
            if(status == BluetoothGatt.GATT_SUCCESS && hasDeviceOnline(address)){
                ContentValues values = new ContentValues();
                // Stored as a string, e.g. -67 becomes "-67".
                values.put(DeviceMetaData.RSSI, Integer.toString(rssi));
                upDataDevice(address, values);
                Intent broadcast = new Intent(ACTION_RSSI_AVAILABLE);
                broadcast.putExtra(EXTRA_ADDRESS, address);
                broadcast.putExtra(EXTRA_RSSI, rssi);
                LocalBroadcastManager.getInstance(mBleService).sendBroadcast(broadcast);
            }
        }
        @Override
        public void onMtuChanged(String address, int mtu, int status) {
            super.onMtuChanged(address, mtu, status);
        }

        @Override
        public void onServicesUndiscovered(String address, int status) {

        }
    };

    /**
     * Writes the values to the device's row through the row's own URI, so that the screens
     * observing that row hear of it; false when the device has no row.
     */
    private boolean upDataDevice(String address, ContentValues values) {
        Cursor cursor = mBleService.getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?",
                new String[]{address}, null);
        if (cursor == null) {
            return false;
        }
        boolean found = cursor.moveToFirst();
        if (found) {
            // The first matching row's _ID builds the row URI, e.g. _ID 7 appends /7 to
            // CONTENT_URI, and only that row is updated even if more rows share the address.
            Uri row = ContentUris.withAppendedId(DeviceMetaData.CONTENT_URI, cursor.getLong(cursor.getColumnIndex(DeviceMetaData._ID)));
            mBleService.getContentResolver().update(row, values, null, null);
        }
        cursor.close();
        return found;
    }

    /** Whether the device's row says it is online (the link is up and its services found). */
    private boolean hasDeviceOnline(String address) {
        Cursor cursor = mBleService.getContentResolver().query(DeviceMetaData.CONTENT_URI, null,
                "jid=? AND online=1", new String[]{address}, null);
        boolean online = cursor != null && cursor.moveToFirst();
        if (cursor != null) {
            cursor.close();
        }
        return online;
    }

    /**
     * The device's row goes on line once its services are found, and off line when the link
     * drops: DEVICE_OFFLINE, and DEVICE_STILL too when no screen meant to drop it (mIsLoseAram).
     * A device of the user's that comes on line is asked for its state (sync), and one published
     * to the market can have its publication cancelled: CANCEL_RELEASE.
     */
    private void upDataDeviceOnline(String address, boolean online) {
        Context context = mBleService;
        ContentValues values = new ContentValues();
        values.put(DeviceMetaData.ONLINE, online);
        if (!online) {
            values.put(DeviceMetaData.RSSI, "0");
        }
        upDataDevice(address, values);
        if (online) {
            // A second query re-reads the row, already updated, to decide on sync and
            // CANCEL_RELEASE; a device with no row gets nothing sent.
            Cursor cursor = context.getContentResolver().query(DeviceMetaData.CONTENT_URI, null,
                    "jid=?", new String[]{address}, null);
            if (cursor != null && cursor.moveToFirst()) {
                // A holder of the user's reports its state once it is on line.
                send(address, "sync:mrs".getBytes(), true);
                if (cursor.getInt(cursor.getColumnIndex(DeviceMetaData.RELEASE)) == 1) {
                    context.sendBroadcast(new Intent(DeviceProvider.CANCEL_RELEASE).putExtra(EXTRA_ADDRESS, address));
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        // These go out through global sendBroadcast, not LocalBroadcastManager as updateBroadcast
        // does, so receivers must register for the matching kind.
        context.sendBroadcast(new Intent(DeviceProvider.DEVICE_OFFLINE).putExtra(EXTRA_ADDRESS, address));
        if (!DeviceProvider.mIsLoseAram) {
            context.sendBroadcast(new Intent(DeviceProvider.DEVICE_STILL).putExtra(EXTRA_ADDRESS, address));
        }
        // Cleared after each drop, so a set flag keeps DEVICE_STILL back for only the next
        // disconnect.
        DeviceProvider.mIsLoseAram = false;
    }

    /**
     * A line the device notifies, "key:value": the value goes to the device row's column of that
     * name (bat is the battery, xmjlock and outlock the locks; true and false are stored as 1 and 0), and the line is handed to
     * the screens as ACTION_OPEN_LOCK.
     */
    private void upDataDeviceState(String address, String data) {
        // Only the first colon splits, so "a:b:c" gives key "a" and value "b:c". A line with no
        // colon or a leading colon is ignored and not broadcast.
        int colon = data.indexOf(':');
        if (colon <= 0) {
            return;
        }
        String key = data.substring(0, colon).trim();
        String value = data.substring(colon + 1).trim();
        // Example: "bat: 80" maps to BATTERY and stores "80", and "xmjlock:true" stores "1" in
        // XMJ_LOCK; any other key is taken as the column name itself.
        String column = key.equals("bat") ? DeviceMetaData.BATTERY : key.equals("xmjlock") ? DeviceMetaData.XMJ_LOCK
                : key.equals("outlock") ? DeviceMetaData.OUT_LOCK : key;
        Context context = mBleService;
        // Selection "0" matches no rows, so this query yields only the table's column names, used
        // to check that the column exists.
        Cursor columns = context.getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "0", null, null);
        if (columns != null) {
            // Columns that don't exist or are in STATE_KEPT are not written, e.g. "online:1" is
            // ignored; the line is still broadcast below.
            if (columns.getColumnIndex(column) >= 0 && !STATE_KEPT.contains(column)) {
                ContentValues values = new ContentValues();
                // Only exact lowercase "true" and "false" are converted.
                values.put(column, value.equals("true") ? "1" : value.equals("false") ? "0" : value);
                upDataDevice(address, values);
            }
            columns.close();
        }
        // Every parsed line is broadcast whole, whether or not a column was written.
        context.sendBroadcast(new Intent(ACTION_OPEN_LOCK).putExtra(EXTRA_ADDRESS, address).putExtra(EXTRA_DATA, data));
    }

    /** Columns the device does not report: who and what it is, and how the app keeps it. */
    private static final List<String> STATE_KEPT = java.util.Arrays.asList(DeviceMetaData._ID,
            DeviceMetaData.JID, DeviceMetaData.SN, DeviceMetaData.NAME, DeviceMetaData.ADD_USER,
            DeviceMetaData.MODEL, DeviceMetaData.TYPE, DeviceMetaData.PASSWORD, DeviceMetaData.ONLINE,
            DeviceMetaData.RELEASE, DeviceMetaData.OWNER, DeviceMetaData.SHARE, DeviceMetaData.PRODUCT_ID);

    /**
     * OAD path: tick 0 (50 ms) enables notifications on the OAD image-block characteristic,
     * calling once more if the first call returns false. Tick 1 (70 ms) broadcasts
     * ACTION_GATT_SERVICES_DISCOVERED and stops the task and its timer.
     */
    private class OADService extends TimerTask {
        int count;
        String address;
        Timer timer;

        OADService(String address) {
            this.address = address;
        }

        /**
         * Cancelling the Timer as well as the task lets the timer's thread end; timer must be
         * assigned before the task is scheduled.
         */
        void cancelTask() {
            updateBroadcast(address, ACTION_GATT_SERVICES_DISCOVERED);
            cancel();
            timer.cancel();
        }

        @Override
        public void run() {
            switch (count) {
                case 0:
                    if (!enableNotification(address, GattAttributes.TI_OAD_Service, GattAttributes.TI_OAD_Image_Block)) {
                        enableNotification(address, GattAttributes.TI_OAD_Service, GattAttributes.TI_OAD_Image_Block);
                    }
                    break;
                default:
                    cancelTask();
                    break;
            }
            count++;
        }

    }

    /**
     * Normal path: tick 0 (50 ms) enables notifications on CHARACTERS[1] of PRIMARY_SERVICE, with
     * one retry when the call returns false. Tick 1 (70 ms) does nothing, and tick 2 (90 ms) marks
     * the row online and broadcasts.
     */
    private class ServicesDiscoveredTask extends TimerTask {
        int count;
        String address;
        Timer timer;

        ServicesDiscoveredTask(String address) {
            this.address = address;
        }

        void cancelTask() {
            // The row is marked online, with "sync:mrs" sent when it exists, before the broadcast,
            // so receivers already see it online.
            upDataDeviceOnline(address, true);
            updateBroadcast(address, ACTION_GATT_SERVICES_DISCOVERED); //发送搜索服务成功的广播
            cancel();
            timer.cancel();
        }

        @Override
        public void run() {
            switch (count) {
                case 0:
                    if (!enableNotification(address,
                            BleUUIDS.PRIMARY_SERVICE,
                            BleUUIDS.CHARACTERS[1])) {
                        enableNotification(address,
                                BleUUIDS.PRIMARY_SERVICE,
                                BleUUIDS.CHARACTERS[1]);
                    }
                    break;
                case 1:
                    break;
                default:
                    cancelTask();
                    break;
            }
            count++;
        }
    }

    /**
     * The bound service is the broadcast context, so this needs mBleService set.
     */
    private void updateBroadcast(String address,String action){
        Intent broadcast = new Intent(action);
        broadcast.putExtra(EXTRA_ADDRESS, address);
        LocalBroadcastManager.getInstance(mBleService).sendBroadcast(broadcast);
    }

    /**
     * The UUID goes in EXTRA_UUID as a string and the raw value bytes in EXTRA_DATA.
     */
    private void updateBroadcast(String address,BluetoothGattCharacteristic characteristic){
        Intent broadcast = new Intent(ACTION_DATA_AVAILABLE);
        broadcast.putExtra(EXTRA_ADDRESS, address);
        broadcast.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
        broadcast.putExtra(EXTRA_DATA, characteristic.getValue());
        LocalBroadcastManager.getInstance(mBleService).sendBroadcast(broadcast);
    }

    /**
     * Success and error both broadcast ACTION_GATT_SERVICES_DISCOVERED, so a receiver cannot tell
     * them apart.
     */
    private OnResultListener mAdaptionResultListener = new OnResultListener() {
        @Override
        public void onSuccess(String address) {
            updateBroadcast(address, ACTION_GATT_SERVICES_DISCOVERED);
        }

        @Override
        public void onError(String address, com.ble.ble.adaption.Error error) {
            updateBroadcast(address, ACTION_GATT_SERVICES_DISCOVERED);
            error.getErrorCode();
        }
    };

    /**
     * For each row, closeAlarm sends "rent:true" while the link is still up, then disconnects;
     * after that every row is set offline. Any exception, including from a null cursor, is printed
     * and ends the loop, which also skips the offline update.
     */
    public void disConnectionAllDevice(Context context) {
        try {
            String btPath;
            Cursor query = context.getContentResolver().
                    query(DeviceMetaData.CONTENT_URI, null, null, null, null);
            while (query.moveToNext()) {
                btPath = query.getString(query.getColumnIndex("jid"));
                closeAlarm(context,btPath);
                disconnect(btPath);
            }
            query.close();
            upDataDeviceOffline(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void closeAlarm(Context context,String btPath){
        send(btPath, "rent:true".getBytes(), true);
    }

    /**
     * A null selection updates every row at once, with no DEVICE_OFFLINE broadcast.
     */
    private void upDataDeviceOffline(Context context){
        ContentValues contentValues = new ContentValues();
        contentValues.put("online", false);
        contentValues.put("rssi", "0");
        context.getContentResolver().update(DeviceMetaData.CONTENT_URI, contentValues,
                null, null);

    }

    /**
     * Clears connection_state on every row.
     */
    public void upDataAllNoAutoConnection(Context context){
        ContentValues contentValues = new ContentValues();
        contentValues.put("connection_state",false);
        context.getContentResolver().update(DeviceMetaData.CONTENT_URI, contentValues,
                null, null);
    }
}
