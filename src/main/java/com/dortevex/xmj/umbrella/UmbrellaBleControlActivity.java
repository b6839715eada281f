/*
 * One screen for a single device whose MAC and name come from the starting intent. Buttons
 * connect, disconnect, send typed text and clear a log, all through the shared UmbrellaBle.
 * mLocalReceiver hears UmbrellaBle's local broadcasts, keeps only those for this MAC, and updates
 * the status icon, RSSI text and received-data log. mIsOnline turns true on service discovery or
 * any RSSI reading and false on disconnect, error or timeout; it decides whether the connect
 * button acts. onDestroy disconnects the device and unregisters the receiver.
 */
package com.dortevex.xmj.umbrella;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.xmj.R;

public class UmbrellaBleControlActivity extends BaseActivity implements View.OnClickListener {

    private TextView mMacTextView;//蓝牙设备mac地址
    private TextView mNameTextView;//蓝牙设备名称
    private RelativeLayout mConnectionRelativeLayout;//连接布局
    private TextView mNbSignalTextView;//信号强度
    private RelativeLayout mDisConnectionRelativeLayout;//断开蓝牙连接
    private EditText mInputEditText;//输入框
    private RelativeLayout mSendRelativeLayout;//发送按钮
    private TextView mLogTextView;//日志框
    private RelativeLayout mClearLogRelativeLayout;//清空日志
    private ImageView mNbImageView;//蓝牙状态图标

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;

    private String mLogText;//日志文本
    private String mMac;//蓝牙设备mac地址
    /**
     * Blocks a second connect while true; changed only by broadcasts, not by the disconnect
     * button.
     */
    private boolean mIsOnline;//是否在线

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle("蓝牙控制");
        setContentView(R.layout.activity_umbrella_ble_control);

        mMacTextView = (TextView) findViewById(R.id.macTextView);
        mNameTextView = (TextView) findViewById(R.id.nameTextView);
        mConnectionRelativeLayout = (RelativeLayout) findViewById(R.id.connectionRelativeLayout);
        mNbSignalTextView = (TextView) findViewById(R.id.nbSignalTextView);
        mNbImageView = (ImageView) findViewById(R.id.nbImageView);
        mDisConnectionRelativeLayout = (RelativeLayout) findViewById(R.id.disConnectionRelativeLayout);
        mInputEditText = (EditText) findViewById(R.id.inputEditText);
        mSendRelativeLayout = (RelativeLayout) findViewById(R.id.sendRelativeLayout);
        mLogTextView = (TextView) findViewById(R.id.logTextView);
        mClearLogRelativeLayout = (RelativeLayout) findViewById(R.id.clearLogRelativeLayout);

        mConnectionRelativeLayout.setOnClickListener(this);
        mDisConnectionRelativeLayout.setOnClickListener(this);
        mClearLogRelativeLayout.setOnClickListener(this);
        mSendRelativeLayout.setOnClickListener(this);

        // Registered before mMac is read from the intent; the receiver compares each event's
        // address against mMac.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver, makeFilter());

        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        mIsOnline = false;
        mLogText = "";
        mNbImageView.setBackgroundResource(R.drawable.ic_phone_holder_bluetooth_off);

        try {
            // Extra keys shared with the launching screen; either may be absent, leaving the field
            // null.
            mMac = getIntent().getStringExtra("com.dortevex.EXTRA_JID");
            String name = getIntent().getStringExtra("com.dortevex.EXTRA_NAME");
            mMacTextView.setText(mMac);
            mNameTextView.setText(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ACTION_OPEN_LOCK and ACTION_REG_DATA_AVAILABLE are not in this filter, so those actions are
     * never delivered here.
     */
    private IntentFilter makeFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UmbrellaBle.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(UmbrellaBle.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(UmbrellaBle.ACTION_GATT_CONNECTED);
        intentFilter.addAction(UmbrellaBle.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(UmbrellaBle.ACTION_CONNECT_ERROR);
        intentFilter.addAction(UmbrellaBle.ACTION_CONNECT_TIMEOUT);
        intentFilter.addAction(UmbrellaBle.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(UmbrellaBle.ACTION_RSSI_AVAILABLE);
        return intentFilter;
    }

    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String address = intent.getStringExtra(UmbrellaBle.EXTRA_ADDRESS);
            // Case-insensitive match, so "aa:bb" from the service matches "AA:BB" from the intent;
            // events for other devices are dropped.
            if (address.equalsIgnoreCase(mMac)) {
                switch (intent.getAction()) {
                    case UmbrellaBle.ACTION_RSSI_AVAILABLE:
                        String rssiStr = intent.getStringExtra(UmbrellaBle.EXTRA_RSSI);
                        Log.e("页面rssi", "页面rssi=" + rssiStr);
                        // Any RSSI reading counts as proof the link is up, so the icon turns on
                        // even without a discovery event.
                        mIsOnline = true;
                        mNbImageView.setBackgroundResource(R.drawable.ic_phone_holder_bluetooth_open);
                        mNbSignalTextView.setText(rssiStr);
                        break;
                    case UmbrellaBle.ACTION_CONNECT_TIMEOUT:
                        mIsOnline = false;
                        mNbImageView.setBackgroundResource(R.drawable.ic_phone_holder_bluetooth_off);
                        break;
                    case UmbrellaBle.ACTION_CONNECT_ERROR:
                        mIsOnline = false;
                        mNbImageView.setBackgroundResource(R.drawable.ic_phone_holder_bluetooth_off);
                        break;
                    case UmbrellaBle.ACTION_GATT_CONNECTED:

                        break;
                    case UmbrellaBle.ACTION_GATT_DISCONNECTED:
                        mIsOnline = false;
                        mNbImageView.setBackgroundResource(R.drawable.ic_phone_holder_bluetooth_off);
                        break;
                    case UmbrellaBle.ACTION_GATT_SERVICES_DISCOVERED:
                        mIsOnline = true;
                        mNbImageView.setBackgroundResource(R.drawable.ic_phone_holder_bluetooth_open);
                        // Service discovery is taken as a complete connection, so RSSI polling
                        // starts here and runs until disconnect or stopReadRssi.
                        UmbrellaBle.getInstance().startReadRssi(mMac);
                        Toast.makeText(getApplication(), "蓝牙连接成功", Toast.LENGTH_SHORT).show();
                        break;
                    case UmbrellaBle.ACTION_DATA_AVAILABLE:
                        try {
                            byte[] reqarray = intent.getByteArrayExtra(UmbrellaBle.EXTRA_DATA);
                            String recode = new String(reqarray);
                            // Each message is appended with a "/" separator; bytes "OK" add
                            // "接收=OK/", and the text grows until the clear button empties it.
                            mLogText = mLogText + "接收=" + recode + "/";
                            mLogTextView.setText(mLogText);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }

        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.clearLogRelativeLayout:
                mLogText = "";
                mLogTextView.setText(mLogText);
                break;
            case R.id.connectionRelativeLayout:
                if (!mIsOnline) {
                    // The boolean result is ignored; if UmbrellaBle has no bound service this
                    // quietly does nothing.
                    UmbrellaBle.getInstance().connect(this, mBluetoothAdapter, mMac);
                } else {
                    Toast.makeText(getApplication(), "蓝牙已在线", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.disConnectionRelativeLayout:
                UmbrellaBle.getInstance().disconnect(mMac);
                // Only the icon changes here; mIsOnline stays true until ACTION_GATT_DISCONNECTED
                // arrives for this MAC.
                mNbImageView.setBackgroundResource(R.drawable.ic_phone_holder_bluetooth_off);
                break;
            case R.id.sendRelativeLayout:
                // Trimmed first, so whitespace-only input counts as empty; the bytes use the
                // platform default charset.
                String content = mInputEditText.getText().toString().trim();
                if (TextUtils.isEmpty(content)) {
                    Toast.makeText(getApplication(), "请输入发送的数据", Toast.LENGTH_SHORT).show();
                } else {
                    UmbrellaBle.getInstance().send(mMac, content.getBytes());
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (mMac != null) {
                UmbrellaBle.getInstance().disconnect(mMac);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // In finally, so the receiver is removed even when disconnect throws.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
        }

    }
}
