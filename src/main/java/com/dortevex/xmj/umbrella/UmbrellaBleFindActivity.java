/*
 * Lists nearby Bluetooth LE devices so the user can pick one, then opens
 * UmbrellaBleControlActivity with its address and name. A scan starts on each onResume and on
 * pull-to-refresh. It stops 12 seconds after the latest start, when a row is tapped, or when the
 * activity is destroyed. Results reach mLeScanCallback, are moved to the UI thread and go into
 * UmbrellaAdapter, which keeps the strongest signal first. If Bluetooth is off, onResume asks the
 * system to enable it, and onActivityResult closes the screen when the user declines.
 */
package com.dortevex.xmj.umbrella;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.xmj.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 查找伞的蓝牙
 */
public class UmbrellaBleFindActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Backs mListView; onItemClick reads the tapped UmbreDevice back out of it by position.
     */
    private UmbrellaAdapter mAdapter;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Holds only the delayed scan stop queued by startBluetoothScan, so clearing all its messages
     * cancels just that stop.
     */
    private Handler mHandler = new Handler();
    /**
     * Request code that onActivityResult matches to recognise the answer from the enable-Bluetooth
     * prompt.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private SwipeRefreshLayout mRefreshLayout;
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle("发现蓝牙");
        UmbrellaBle.getInstance().startUmberllaService(this);//开启蓝牙服务

        setContentView(R.layout.activity_umbrella_ble_find);

        mAdapter = new UmbrellaAdapter();
        mRefreshLayout = findViewById(R.id.refreshLayout);
        mListView = findViewById(R.id.listView);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        // Pull-to-refresh empties the list and stops before starting, so the new scan begins from
        // no results with a fresh 12 second window.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mAdapter.clear();
                stopBluetoothScan();
                startBluetoothScan();
            }
        });

        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();//获取蓝牙适配器
        // Posted on a separate Handler, not mHandler, so the message clearing in
        // startBluetoothScan and onDestroy does not remove this delayed bind.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                UmbrellaBle.getInstance().bindUmbrellaBle(UmbrellaBleFindActivity.this);
            }
        }, 3000);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A null adapter also takes this branch, so a device without Bluetooth is sent to the
        // enable prompt as well.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {//若蓝牙是关闭状态
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);//获取蓝牙管理器的Intent
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);//调用系统的界面用来打开蓝牙
        } else {//是打开状态
            if (mAdapter != null) {
                mAdapter.clear();
            }
            // Stopping before starting makes this a restart when a scan from before the pause is
            // still running.
            stopBluetoothScan();
            startBluetoothScan();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        stopBluetoothScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The system delivers this result before onResume runs again, so after a successful enable
        // the scan starts there with the refreshed adapter.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {//接收结果正常
                mBluetoothAdapter = mBluetoothManager.getAdapter();//初始化蓝牙适配器
                Toast.makeText(this, "蓝牙开启成功", Toast.LENGTH_SHORT).show();
            } else {//接收结果异常
                Toast.makeText(this, "蓝牙开启失败", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The pending 12 second stop stays queued on mHandler and runs later, stopping the already
        // stopped scan and hiding the spinner again.
        stopBluetoothScan();
        mRefreshLayout.setRefreshing(false);
        UmbreDevice device = (UmbreDevice) parent.getAdapter().getItem(position);
        String jid = device.getAddress();
        Intent intent = new Intent(this, UmbrellaBleControlActivity.class);
        // The address goes out as the jid extra; UmbrellaService keys its connections by this same
        // address string.
        intent.putExtra("com.dortevex.EXTRA_JID", jid);
        intent.putExtra("com.dortevex.EXTRA_NAME", device.getName());
        startActivity(intent);
    }

    /**
     * 适配器
     */
    private class UmbrellaAdapter extends BaseAdapter {

        private ArrayList<UmbreDevice> mDevices;

        public UmbrellaAdapter() {
            mDevices = new ArrayList<UmbreDevice>();
        }

        /**
         * Does not notify the view; the scan callback calls notifyDataSetChanged right after
         * adding.
         */
        public void addDevice(UmbreDevice umbreDevice) {
            // Duplicates are judged by UmbreDevice's equals; when it matches, the listed entry
            // keeps the rssi it was added with.
            if (!mDevices.contains(umbreDevice)) {
                mDevices.add(umbreDevice);//装入列表中

                // Sorting ascending by rssi and then reversing puts the strongest signal first:
                // -70, -40, -55 sorts to -70, -55, -40 and reverses to -40, -55, -70.
                Collections.sort(mDevices, new Comparator<UmbreDevice>() {
                    @Override
                    public int compare(UmbreDevice lhs, UmbreDevice rhs) {
                        return Integer.valueOf(lhs.getRssi()).compareTo(rhs.getRssi());
                    }
                });
                Collections.reverse(mDevices);
            }
        }

        /**
         * Notifies straight away so the ListView never reads positions from the emptied list.
         */
        public void clear() {
            mDevices.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return mDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they shift whenever a new device is sorted in above a row.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when no convertView is offered; its ViewHolder is stored as
            // the tag so reused rows skip findViewById.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_umbrella_ble_devicet, null);
                holder = new ViewHolder();
                holder.deviceAddress = convertView.findViewById(R.id.device_address);
                holder.deviceName = convertView.findViewById(R.id.device_name);
                holder.deviceRssi = convertView.findViewById(R.id.txt_rssi);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            UmbreDevice device = mDevices.get(position);
            final String deviceName = device.getName();
            // A device with no advertised name shows a fixed placeholder label instead of a blank
            // row.
            if (!TextUtils.isEmpty(deviceName))
                holder.deviceName.setText(deviceName);
            else
                holder.deviceName.setText("未知设备");
            holder.deviceAddress.setText(device.getAddress());
            holder.deviceRssi.setText("rssi: " + device.getRssi() + "dbm");

            return convertView;
        }

    }

    /**
     * 设备控件
     */
    private class ViewHolder {
        TextView deviceName;
        TextView deviceAddress;
        TextView deviceRssi;
    }

    /**
     * 蓝牙扫描资源
     */
    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

                    // Scan callbacks may not arrive on the main thread, so the list change and the
                    // notify are moved there, keeping the adapter's list touched only on the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.addDevice(new UmbreDevice(device.getName(), device.getAddress(), rssi));
                            mAdapter.notifyDataSetChanged();
                        }
                    });

                }
            };

    /**
     * 启动蓝牙扫描
     */
    private void startBluetoothScan() {
        Log.e("启动扫描","启动扫描");
        if (null != mBluetoothAdapter) {
            // Each start queues its own 12000 ms stop. Stops queued by earlier starts are removed
            // first, so only the latest one ends the current scan.
            mHandler.removeCallbacksAndMessages(null);
            mBluetoothAdapter.startLeScan(mLeScanCallback);//在蓝牙适配器中开启扫描蓝牙
            // 延时在 12 秒后停止查找.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Also hides the pull-to-refresh spinner; this runnable and onItemClick are
                    // the two places that turn it off.
                    stopBluetoothScan();
                    mRefreshLayout.setRefreshing(false);
                }
            }, 12000);
        }

    }

    /**
     * 停止扫描
     */
    private void stopBluetoothScan() {
        // A null adapter makes this a no-op; passing the same callback object given to startLeScan
        // is what ends that scan.
        if (null != mBluetoothAdapter) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

}
