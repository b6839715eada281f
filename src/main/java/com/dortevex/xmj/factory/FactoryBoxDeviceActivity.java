/*
 * Shows and edits the list of devices packed into one box. The box's JSON arrives in the launching
 * intent, and the server's device list for that box is merged into a local content provider. The
 * list view is filled from that provider and from the results of local edits. Adding or removing a
 * device starts with a QR scan: the scanned serial is resolved through getXMJInfo to a MAC that
 * keys the local row (jid), then addXMJToBox or removeBoxXMJ calls the server, and on code 200 the
 * local rows, the box's xmj_num and the title are updated. mIsRemoveDevice, set by the button that
 * started the scan, chooses the path, while mSn, mMAC and mJid carry the current scan across the
 * asynchronous callbacks.
 */
package com.dortevex.xmj.factory;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.ScanQRActivity;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.util.BluetoothUtil;
import com.dortevex.xmj.widget.MsgTipDialog;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class FactoryBoxDeviceActivity extends BaseActivity implements AdapterView.OnItemLongClickListener, View.OnClickListener {

    private Handler mHandler = new Handler();
    private MyProgressDialog mMyProgressDialog;
    /**
     * Used both on the UI thread (upOutDeviceDB) and on the OkHttp callback thread (getBoxXmj);
     * SimpleDateFormat is not thread-safe, so each use is wrapped in synchronized(mFormat). The
     * pattern has no year.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
    /**
     * Backing list of mAdapter, read and changed only on the UI thread; any change must be
     * followed by notifyDataSetChanged. Its indices are the positions passed to removeBoxXMJ.
     */
    List<FactoryDevice> mDevices = new ArrayList<>();
    private ListView mBoxGridView;
    /**
     * The box's out_num. It is the boxid in every server call, the out_num filter for device rows,
     * and the jid key of the box's own row in FactoryBoxMetaData.
     */
    private String mBoxNum;
    /**
     * Box serial, shown in the title and stored as out_sn on each device row.
     */
    private String mBoxSn;
    private JSONObject mBoxJson;
    /**
     * Colon-formatted, upper-case MAC from the last successful getXMJInfo reply.
     */
    private String mMAC;
    /**
     * mJid is set equal to mMAC and is the key for upOutDeviceDB; mSearchJid holds the typed
     * search text, which is matched against the sn column.
     */
    private String mJid,mSearchJid;
    /**
     * One request code serves both add and remove scans; the mode travels in mIsRemoveDevice
     * instead.
     */
    private static final int REQUEST_MAC_CODE = 880;
    /**
     * Set to false by the add button and to true by the delete button, just before the scan
     * starts.
     */
    private boolean mIsRemoveDevice;
    private MsgTipDialog mMsgTipDialog;
    private RelativeLayout mAddDeviceRelativeLayout, mDeleteDeviceRelativeLayout, mSearchRelativeLayout, mSearchIconRelativeLayout;
    /**
     * Number of local rows for this box, which caps adding at 60 for most boxes.
     */
    private int mXMJNum;
    /**
     * Upper-cased serial from the latest scan, sent as phoneholdersn and looked up in mDevices
     * when removing.
     */
    private String mSn;
    private EditText mSearchEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle("装箱设备");
        setContentView(R.layout.activity_factory_box_device);
        mBoxGridView = findViewById(R.id.boxGridView);
        mAddDeviceRelativeLayout = findViewById(R.id.addDeviceRelativeLayout);
        mDeleteDeviceRelativeLayout = findViewById(R.id.deleteDeviceRelativeLayout);
        mSearchRelativeLayout = findViewById(R.id.searchRelativeLayout);
        mSearchIconRelativeLayout = findViewById(R.id.searchIconRelativeLayout);
        mSearchEditText = findViewById(R.id.searchEditText);
        // The list starts empty; it is first filled when getBoxXmj finishes and calls
        // getFactoryDevice.
        mBoxGridView.setAdapter(mAdapter);
        mBoxGridView.setOnItemLongClickListener(this);
        mSearchIconRelativeLayout.setOnClickListener(this);
        mDeleteDeviceRelativeLayout.setOnClickListener(this);
        mAddDeviceRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the flag here makes onActivityResult take the add path for this scan.
                mIsRemoveDevice = false;
                Intent intent = new Intent(FactoryBoxDeviceActivity.this, ScanQRActivity.class);
                startActivityForResult(intent, REQUEST_MAC_CODE);
            }
        });
        setRightButtonText("搜索");
//        读取传入的装箱信息
        try {
            // If the extra is missing or not valid JSON, the exception is only logged, so mBoxNum
            // and mBoxSn stay null and the title stays as set above.
            mBoxJson = new JSONObject(getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_INFO"));
            mBoxNum = mBoxJson.optString("out_num");
            mBoxSn = mBoxJson.optString("sn");
            setToolBarTitle(mBoxSn);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Syncs the server list into the provider and then reloads from it; on a network failure
        // the local rows are loaded alone.
        getBoxXmj();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != mMsgTipDialog) {
            if (mMsgTipDialog.isShowing()) {
                mMsgTipDialog.dismiss();
            }
        }
        // Closes any progress dialog still open from a pending request before the window goes
        // away.
        disDialog();
    }

    //    接收扫码结果
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled scans are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_MAC_CODE://扫描二维码
                    String result = intent.getStringExtra("result");
                    try {
                        // The scan text is split on '/'; the last segment is the serial and the
                        // one before it is the type. For example, "x/y/abc12" gives sn "abc12" and
                        // param "y". Fewer than two segments, or a null result, throw and are
                        // caught below as a bad code.
                        String[] ars = result.split("/");
                        String sn = ars[ars.length - 1];
                        String param = ars[ars.length - 2];
                        // A segment of "shop" means a different kind of code was scanned, so
                        // nothing is requested.
                        if (param.equalsIgnoreCase("shop")) {
                            Toast.makeText(getApplication(), "请扫描箱子二维码", Toast.LENGTH_SHORT).show();
                        } else {
                            if (!mIsRemoveDevice) {
                                // For these two box numbers the 60-device cap is not applied.
                                if (mBoxNum.equalsIgnoreCase("ad1f9ae8526d694a4371302a8ffdc6a4") || mBoxNum.equalsIgnoreCase("8c84c17250f4ff5d792005b840e14ec0")) {
                                    showDialog("正在获取二维码信息");
                                    // mSn is upper-cased, but the lookup request below is sent the
                                    // serial as scanned.
                                    mSn = sn.toUpperCase();
                                    getXMJInfoOnWexin(sn);
                                } else {
                                    // mXMJNum is counted from the local rows of this box, on load
                                    // and on removal. Until getBoxXmj has finished and reloaded, it
                                    // reflects only what was already stored locally.
                                    if (mXMJNum < 60) {
                                        showDialog("正在获取二维码信息");
                                        mSn = sn.toUpperCase();
                                        getXMJInfoOnWexin(sn);
                                    } else {
                                        Toast.makeText(getApplication(), "包装箱已满，请换另一个", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } else {
                                // In remove mode no capacity check is needed before the lookup.
                                showDialog("正在获取二维码信息");
                                mSn = sn.toUpperCase();
                                getXMJInfoOnWexin(sn);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getApplication(), "二维码有误", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The click position indexes mDevices directly, since the adapter maps positions one to
        // one.
        FactoryDevice device = mDevices.get(position);
        showMsgDialog("是否删除" + device.getSn(), "删除设备", device.getJid(), device.getSn(), position);
        // Returning false leaves the long press unconsumed.
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.deleteDeviceRelativeLayout://删除设备前，先扫描
                // Puts the next scan result into remove mode, which ends in the same confirmation
                // dialog that a long press opens.
                mIsRemoveDevice = true;
                startActivityForResult(new Intent(this, ScanQRActivity.class), REQUEST_MAC_CODE);
                break;
            case R.id.searchIconRelativeLayout:
                // The tap reads the search field into mSearchJid. Hiding the search panel resets it
                // to null.
                mSearchJid = mSearchEditText.getText().toString().trim();
                if (mSearchJid != null) {
                    // The search replaces the whole list with at most one row, because only the
                    // first matching cursor row is read.
                    mDevices.clear();
                    Cursor cursor = getContentResolver().query(FactoryDeviceMetaData.CONTENT_URI, null, "sn=?", new String[]{mSearchJid}, null);
                    if (cursor.moveToFirst()) {
                        FactoryDevice device = new FactoryDevice();
                        device.setJid(cursor.getString(cursor.getColumnIndex("jid")));
                        device.setOutNum(cursor.getString(cursor.getColumnIndex("out_num")));
                        device.setOutTime(cursor.getString(cursor.getColumnIndex("out_time")));
                        device.setSn(cursor.getString(cursor.getColumnIndex("sn")));
                        device.setOutName(cursor.getString(cursor.getColumnIndex("out_name")));
                        // Unlike getFactoryDevice, the search row also carries out_sn.
                        device.setOutSN(cursor.getString(cursor.getColumnIndex("out_sn")));
                        mDevices.add(device);
                    }
                    cursor.close();
                    mAdapter.notifyDataSetChanged();
                    // The title count becomes 0 or 1 here and no longer reflects the box; mXMJNum
                    // is left unchanged.
                    setToolBarTitle(mBoxSn+"("+mDevices.size()+")");
                }
                break;
        }
    }

    @Override
    protected void onRightButtonClick(View view) {
        super.onRightButtonClick(view);
        // Acts as a toggle. Hiding the panel drops the search and reloads the full box list from
        // the provider, while showing it only reveals the field, because searching runs when the
        // icon is tapped.
        if (mSearchRelativeLayout.getVisibility() == View.VISIBLE) {
            mSearchRelativeLayout.setVisibility(View.GONE);
            setRightButtonText("搜索");
            mSearchJid = null;
            mDevices.clear();
            getFactoryDevice();
        } else {
            mSearchRelativeLayout.setVisibility(View.VISIBLE);
            setRightButtonText("隐藏");
        }
    }



    /**
     * Asks before deleting; only the right button goes on to removeBoxXMJ with the captured jid,
     * sn and position. Storing the dialog in mMsgTipDialog lets onDestroy dismiss the newest one.
     */
    private void showMsgDialog(String content, String userName, final String jid, final String sn, final int position) {
        mMsgTipDialog = new MsgTipDialog(this, content
                , userName, "取消"
                , "确定", -12675606
                , true, new MsgTipDialog.DialogClickListener() {

            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String tag) {
                dialog.dismiss();
                showDialog("正在删除设备");
                removeBoxXMJ(jid, sn, position);
            }
        });
        mMsgTipDialog.show();
    }

    //显示加载中
    private void showDialog(String content) {
        mMyProgressDialog = null;
        // disDialog and setDialogMsg act on the dialog created by the latest call.
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(content);
    }

    //设置加载中
    private void setDialogMsg(String content) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessage(content);
        }
    }

    //设置加载中
    private void setDialogImage(int image) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(image);
        }
    }

    //停止加载中
    private void delayedDisDialog() {
        //延时取消加载中窗口
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
            }
        }, 1000);
    }

    //停止加载中
    private void disDialog() {
        // Exceptions from dismissing are logged and ignored, so callers running inside network
        // callbacks do not crash.
        try {
            if (mMyProgressDialog != null) {
                mMyProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //判断是否装箱
    private boolean hasOutHas(String jid) {
        // Checks whether any local row has this jid, in any box and not only this one. The cursor
        // is closed before returning.
        Cursor cursor = getContentResolver().query(FactoryDeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{jid}, null);
        boolean state = cursor.moveToFirst();
        cursor.close();
        return state;
    }

    //根据sn拿position
    private int getDevicePosition(String sn) {
        // Does a linear, case-insensitive search on sn and returns the first index or -1. For
        // example, mSn "AB12" matches a stored "ab12".
        int position = -1;
        for (int i = 0; i < mDevices.size(); i++) {
            FactoryDevice factoryDevice = mDevices.get(i);
            if (factoryDevice.getSn().equalsIgnoreCase(sn)) {
                position = i;
                break;
            }
        }
        return position;
    }

    private BaseAdapter mAdapter = new BaseAdapter() {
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
            // Positions double as ids, because rows have no stable key here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse their ViewHolder from the tag, which avoids repeated
            // findViewById calls.
            if (convertView == null) {

                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_factory_box_device, null);
                holder.numTextView = convertView.findViewById(R.id.numTextView);
                holder.snTextView = convertView.findViewById(R.id.snTextView);
                holder.timeTextView = convertView.findViewById(R.id.timeTextView);
                holder.phoneTextView = convertView.findViewById(R.id.phoneTextView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                FactoryDevice device = mDevices.get(position);
                // Pads to two digits: position 0 shows "01", 8 shows "09" and 9 shows "10".
                if (position < 9) {
                    holder.numTextView.setText("0" + (position + 1));
                } else {
                    holder.numTextView.setText("" + (position + 1));
                }
                holder.snTextView.setText(device.getSn());
                holder.timeTextView.setText(device.getOutTime());
                holder.phoneTextView.setText(device.getOutName());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        class ViewHolder {
            TextView numTextView;
            TextView snTextView;
            TextView timeTextView;
            TextView phoneTextView;
        }
    };

    /**
     * Rebuilds mDevices from every local row whose out_num is mBoxNum, then sets mXMJNum, sets the
     * title to "sn(count)" and writes the count into the box row. It touches views, so every
     * caller runs it on the UI thread, either directly or through runOnUiThread.
     */
    private void getFactoryDevice() {
        try {
            mDevices.clear();
            Cursor cursor = getContentResolver().query(FactoryDeviceMetaData.CONTENT_URI, null, "out_num=?", new String[]{mBoxNum}, null);
            while (cursor.moveToNext()) {
                FactoryDevice device = new FactoryDevice();
                device.setJid(cursor.getString(cursor.getColumnIndex("jid")));
                device.setOutNum(cursor.getString(cursor.getColumnIndex("out_num")));
                device.setOutTime(cursor.getString(cursor.getColumnIndex("out_time")));
                device.setSn(cursor.getString(cursor.getColumnIndex("sn")));
                device.setOutName(cursor.getString(cursor.getColumnIndex("out_name")));
                // out_sn is not read for the box list, only for search results.
                mDevices.add(device);
            }
            cursor.close();
            mAdapter.notifyDataSetChanged();
            mXMJNum = mDevices.size();
            setToolBarTitle(mBoxSn+"("+mDevices.size()+")");
            ContentValues values = new ContentValues();
            // The count is stored as text; 12 devices give "12".
            values.put("xmj_num", mDevices.size() + "");
            // The box row is matched on its jid column using mBoxNum, the same value that groups
            // the device rows.
            getContentResolver().update(FactoryBoxMetaData.CONTENT_URI, values, "jid=?", new String[]{mBoxNum});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the device from the box on the server, then mirrors the removal locally. The
     * position must still point at the same device when the reply arrives, since
     * mDevices.remove(position) relies on it.
     */
    private void removeBoxXMJ(final String jid, String sn, final int position) {
        Map<String, String> param = new HashMap<>();
        param.put("boxid", mBoxNum);
        param.put("phoneholdersn", sn);
        param.put("token", User.get(this).getUserToken());
        ServiceApi.removeBoxXMJ(param, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "删除失败，网络异常", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is read and parsed on the OkHttp thread; only the parsed object is
                    // handed to the UI thread.
                    final JSONObject json = new JSONObject(response.body().string());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            int code = json.optInt("code");
                            if (code == 200) {
                                // If no local row has this jid, the server removal succeeded but
                                // the list, count and title are left as they were.
                                if (hasOutHas(jid)) {
                                    //删除本地数据库
                                    getContentResolver().delete(FactoryDeviceMetaData.CONTENT_URI, "jid=?", new String[]{jid});
                                    mDevices.remove(position);
                                    mAdapter.notifyDataSetChanged();
                                    Cursor boxCursor = getContentResolver().query(FactoryDeviceMetaData.CONTENT_URI, null, "out_num=?", new String[]{mBoxNum}, null);
                                    // The count is taken again from the provider instead of the
                                    // list size, so while a search is shown mXMJNum still covers
                                    // the whole box even though the title shows the filtered size.
                                    mXMJNum = boxCursor.getCount();
                                    boxCursor.close();
                                    ContentValues values = new ContentValues();
                                    values.put("xmj_num", mXMJNum + "");
                                    setToolBarTitle(mBoxSn+"("+mDevices.size()+")");
                                    getContentResolver().update(FactoryBoxMetaData.CONTENT_URI, values, "jid=?", new String[]{mBoxNum});
                                }
                            } else {
                                // On any non-200 code the server's own message is shown.
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), "解析异常，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Resolves a scanned serial to its device record. The MAC in the reply, upper-cased and
     * colon-formatted by BluetoothUtil.addMacColon, becomes mMAC and mJid, the key under which the
     * device is stored locally.
     */
    private void getXMJInfoOnWexin(String xmj) {
        Map<String, String> param = new HashMap<>();
        param.put("sn", xmj);
        param.put("token", User.get(this).getUserToken());
        ServiceApi.getXMJInfo(param, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //失败
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string.add_device_request_error , Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String datas = response.body().string();
                try {
                    final JSONObject json = new JSONObject(datas);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            try {
                                int code = json.optInt("code");
                                if (code == 200) {
//                                    得到了设备信息
                                    JSONObject record = json.optJSONObject("record");
                                    String mac = record.optString("mac").toUpperCase();
                                    String password = record.optString("password");
                                    String brand = record.optString("prefix").toUpperCase();

                                    mMAC = BluetoothUtil.addMacColon(mac);
                                    mJid = mMAC;
                                    // Add mode sends mSn to the server; remove mode needs mSn to
                                    // be among the rows currently listed, so while a search is
                                    // shown only the found row can be removed this way.
                                    if (!mIsRemoveDevice) {
                                        showDialog("正在装箱");
                                        addXMJToBox();
                                    } else {
                                        int positon = getDevicePosition(mSn);
                                        if (positon == -1) {
                                            Toast.makeText(getApplication(), "设备不在包装箱内", Toast.LENGTH_SHORT).show();
                                        } else {
                                            // The scanned MAC is passed as the jid, so the local
                                            // delete uses the server's MAC rather than the jid
                                            // read from the list row.
                                            showMsgDialog("是否删除" + mSn, "删除设备", mMAC, mSn, positon);
                                        }
                                    }
                                } else {
                                    // A non-200 code means the serial was not accepted.
                                    Toast.makeText(getApplication(), R.string.add_device_code_error , Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getApplication(), R.string.add_device_code_analysis_error , Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Reached when the body is not valid JSON, before any UI work has been queued.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), R.string.add_device_analysis_error , Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches the server's device list for this box in one request; the limit of 60 matches the
     * cap enforced when adding. The provider writes run on the OkHttp thread, and only the reload
     * afterwards is posted to the UI thread.
     */
    private void getBoxXmj() {
        Map<String, String> param = new HashMap<>();
        param.put("boxid", mBoxNum);
        param.put("limit", "60");
        param.put("page", "1");
        param.put("token", User.get(this).getUserToken());
        ServiceApi.getBoxXmjDevice(param, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getFactoryDevice();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    JSONArray result = json.optJSONArray("result");
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject device = result.optJSONObject(i);
                        // The MAC is upper-cased and colon-formatted here just as in
                        // getXMJInfoOnWexin, so rows written by both paths share one jid form.
                        String jid = BluetoothUtil.addMacColon(device.optString("phoneholdermac").toUpperCase());
                        ContentValues values = new ContentValues();
                        values.put("out_num", mBoxNum);
                        values.put("out_sn", mBoxSn);
                        values.put("sn", device.optString("phoneholdersn"));
                        // A device with no local row anywhere is inserted with a placeholder name
                        // and the server's creation time; optLong gives 0 when creationtime is
                        // absent.
                        if (!hasOutHas(jid)) {
                            values.put("jid", jid);
                            values.put("out_name", "暂无");
                            synchronized (mFormat) {
                                values.put("out_time", mFormat.format(device.optLong("creationtime")));
                            }
                            getContentResolver().insert(FactoryDeviceMetaData.CONTENT_URI, values);
                        } else {
//                            更新设备装箱信息
                            getContentResolver().update(FactoryDeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{jid});
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplication(), "加载完成", Toast.LENGTH_SHORT).show();
                            // The reload reads the provider as just synced, refreshing the list,
                            // mXMJNum, the title and the box's xmj_num.
                            getFactoryDevice();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Asks the server to put the scanned device (mSn) into this box. The local database is written
     * only after code 200, so a rejected add leaves the list untouched.
     */
    private void addXMJToBox() {
        Map<String, String> param = new HashMap<>();
        param.put("boxid", mBoxNum);
        param.put("phoneholdersn", mSn);
        param.put("token", User.get(this).getUserToken());
        ServiceApi.addXMJToBox(param, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "装箱失败，请重试", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            int code = json.optInt("code");
                            if (code == 200) {
                                upOutDeviceDB();
                                Toast.makeText(getApplication(), "添加成功", Toast.LENGTH_SHORT).show();
                            } else {
                                // The server's message explains the rejection.
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), "出产解析异常，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Records the device locally as packed now by the current user into this box, as an upsert
     * keyed by mJid: an existing row, even one from another box, is moved here, and otherwise a
     * new row is inserted with the jid.
     */
    private void upOutDeviceDB() {
        ContentValues values = new ContentValues();
        values.put("sn", mSn);
        values.put("out_sn", mBoxSn);
        values.put("out_name", User.get(this).getUsername());
        values.put("out_num", mBoxNum);
        synchronized (mFormat) {
            values.put("out_time", mFormat.format(System.currentTimeMillis()));
        }
        if (hasOutHas(mJid)) {
            getContentResolver().update(FactoryDeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{mJid});
        } else {
            values.put("jid", mJid);
            getContentResolver().insert(FactoryDeviceMetaData.CONTENT_URI, values);
        }
        // Reloads so that the new row, mXMJNum, the title and the box's xmj_num all reflect the
        // addition.
        getFactoryDevice();
    }
}
