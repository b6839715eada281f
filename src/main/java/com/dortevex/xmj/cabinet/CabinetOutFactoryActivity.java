/*
 * Runs a factory-release workflow for one cabinet device: a QR scan yields a serial, and a server
 * lookup turns it into a MAC and an ownership flag. mSn and mMac are filled only by that lookup,
 * and every action first checks mSn against null, so nothing runs before a successful lookup. The
 * three actions each post a form map with the session token through ServiceApi: reassigning the
 * maintainer, toggling public/private ownership, and marking the device out of factory. Replies
 * arrive on an OkHttp thread and are moved to the UI thread before any view or field changes. A
 * successful release is also written to a local content provider keyed by serial, and the
 * duplicate-release check reads it.
 */
package com.dortevex.xmj.cabinet;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.ScanQRActivity;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.util.BluetoothUtil;
import com.dortevex.xmj.util.Util;
import com.dortevex.xmj.widget.MsgTipDialog;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class CabinetOutFactoryActivity extends BaseActivity implements View.OnClickListener {

    private EditText mPhoneEditText;
    private EditText mNameEditText;
    private TextView mSnEditText;
    private RelativeLayout mScanRelativeLayout;
    /**
     * Request code tying the scanner launch in onClick to the result branch in onActivityResult;
     * results for any other code are ignored.
     */
    private static final int REQUEST_MAC_CODE = 0x370;
    private TextView mMacEditText;
    private CheckBox mReleaseCheckBox;
    private Button mSwitchButton;
    private Button mOutButton;

    /**
     * Colon-separated form built from the server's MAC; each request strips the colons again
     * before sending.
     */
    private String mMac;
    /**
     * Doubles as the "device scanned" flag that gates every action; set by a successful lookup and
     * reset to null after a successful maintainer switch.
     */
    private String mSn;
    private String mType;
    /**
     * True means public. It is flipped before editCabinet sends it and flipped back if that
     * request fails, so it tracks what the app believes the server holds.
     */
    private boolean mIsRelease;
    /**
     * Created with the activity on the main thread, so delayed runnables posted here run on the UI
     * thread.
     */
    private Handler mHandler = new Handler();
    private MyProgressDialog mMyProgressDialog;
    private MsgTipDialog mMsgTipDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle("小魔柜出厂");
        setContentView(R.layout.activity_cabinet_out_factory);
        setRightButtonText("记录");
        mPhoneEditText = findViewById(R.id.phoneEditText);
        mNameEditText = findViewById(R.id.nameEditText);
        mSnEditText = findViewById(R.id.snEditText);
        mScanRelativeLayout = findViewById(R.id.scanRelativeLayout);
        mMacEditText = findViewById(R.id.macEditText);
        mReleaseCheckBox = findViewById(R.id.releaseCheckBox);
        mSwitchButton = findViewById(R.id.switchButton);
        mOutButton = findViewById(R.id.outButton);
        mScanRelativeLayout.setOnClickListener(this);
        mSwitchButton.setOnClickListener(this);
        mOutButton.setOnClickListener(this);
        mReleaseCheckBox.setOnClickListener(mReleaseClick);
        // Starts as private until a lookup reads the device's ownership.
        mIsRelease = false;
    }

    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
        startActivity(new Intent(this, CabinetOutFactoryHistoryActivity.class));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_MAC_CODE) {
                // The scanner's text is split on "/" and only its last two segments matter, e.g.
                // "x/device/AB12" gives sn "AB12" with "device" before it. Text with no "/" leaves
                // one segment, so indexing the second-to-last throws and is caught below as a bad
                // code.
                String result = data.getStringExtra("result");
                try {
                    String[] sources = result.split("/");
                    String sn = sources[sources.length - 1];
                    // A "shop" segment marks a code that is not a device, so it is rejected with a
                    // toast before any request is made.
                    if (sources[sources.length - 2].equalsIgnoreCase("shop")) {
                        Toast.makeText(getApplication(), "请扫描小魔夹二维码", Toast.LENGTH_SHORT).show();
                    } else {
                        // Every callback path of the lookup dismisses this dialog.
                        showDialog("正在获取二维码信息");
                        getXMJInfoOnWexin(sn);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplication(), "二维码有误", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissal happens here too because a successful release calls finish() while its
        // progress dialog is still showing; errors from dismissing are only logged.
        try {
            disDialog();
            if (mMsgTipDialog != null && mMsgTipDialog.isShowing()) {
                mMsgTipDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.scanRelativeLayout:
                startActivityForResult(new Intent(CabinetOutFactoryActivity.this, ScanQRActivity.class), REQUEST_MAC_CODE);
                break;
            case R.id.switchButton:
                // Checks run in order (phone present, phone valid, name present, device scanned);
                // the first failure toasts and returns before any dialog or request.
                String phone = mPhoneEditText.getText().toString().trim();
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(getApplication(), "请输入手机号", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!Util.validationPhoneNumber(phone)) {
                    Toast.makeText(getApplication(), R.string.login_phone_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                String name = mNameEditText.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(getApplication(), "请输入维修员名称", Toast.LENGTH_SHORT).show();
                    return;
                }
                // mMac is set together with mSn, so this check also guarantees switchCabinetUser
                // has a MAC to send.
                if (mSn == null) {
                    Toast.makeText(getApplication(), "请先扫描一个小魔柜二维码", Toast.LENGTH_SHORT).show();
                    return;
                }
                showDialog("正在切换维修员");
                switchCabinetUser(phone, name);
                break;
            case R.id.outButton:
                if (mSn == null) {
                    Toast.makeText(getApplication(), "请先扫描一个小魔柜二维码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // An existing local record for this serial makes the user confirm first;
                // confirming runs the same release as the else branch and later overwrites that
                // record.
                if (hasCabinetExit(mSn)) {
                    showOutExcelMsgDialog(mSn + "已经出厂，是否再次出厂覆盖之前数据", "出厂提示");
                } else {
                    showDialog("正在出厂");
                    outDevice();
                }
                break;
        }
    }

    private View.OnClickListener mReleaseClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Returns without flipping mIsRelease, so the stored ownership is unchanged when no
            // device has been scanned.
            if (mSn == null) {
                Toast.makeText(getApplication(), "请先扫描一个小魔柜二维码", Toast.LENGTH_SHORT).show();
                return;
            }
            // Flipped before the request so editCabinet sends the new value. For example, false
            // becomes true and "public" is sent; a failure flips it back to false.
            if (mIsRelease) {
                mIsRelease = false;
            } else {
                mIsRelease = true;
            }
            showDialog("正在设置小魔柜出厂");
            editCabinet();
        }
    };

    /**
     * Each call builds a new dialog and keeps only the latest reference, which is the one
     * disDialog and onDestroy dismiss.
     */
    private void showDialog(String msg) {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    private void setDialogMsg(String msg) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessage(msg);
        }
    }

    private void setDialogImage(int resourceId) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(resourceId);
        }
    }

    private void delayedDisDialog() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
            }
        }, 1000);
    }

    /**
     * Errors thrown while dismissing are caught and logged, so callbacks arriving late cannot
     * crash the screen here.
     */
    private void disDialog() {
        try {
            if (mMyProgressDialog != null) {
                mMyProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The left button only closes this dialog; the right button closes it and starts the release
     * with its own progress dialog.
     */
    private void showOutExcelMsgDialog(String msg, String title) {
        mMsgTipDialog = new MsgTipDialog(CabinetOutFactoryActivity.this, msg, title, "取消",
                "确定", 0xFF3E95EA, true, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String inputedString) {
                dialog.dismiss();
                showDialog("正在出厂");
                outDevice();
            }
        });
        mMsgTipDialog.show();
    }

    /**
     * Looks up the scanned serial on the server and, only for an accepted cabinet prefix, stores
     * its MAC and serial and sets the release box from its ownership.
     */
    private void getXMJInfoOnWexin(final String sn) {
        Map<String, String> map = new HashMap<>();
        map.put("sn", sn);
        map.put("token", User.get(CabinetOutFactoryActivity.this).getUserToken());
        ServiceApi.getXMJInfo(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string.add_device_request_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Reading the body happens on the OkHttp thread. A body that is not JSON fails in
                // the outer catch, while missing or bad fields fail inside the UI runnable's own
                // catch.
                String result = response.body().string();
                try {
                    final JSONObject json = new JSONObject(result);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            try {
                                if (json.optInt("code") == 200) {
                                    // A 200 reply without a "record" object makes the next line
                                    // throw, which the inner catch reports as a parse error.
                                    JSONObject record = json.optJSONObject("record");
                                    String mac = record.optString("mac").toUpperCase();
                                    String prefix = record.optString("prefix").toUpperCase();
                                    // The prefix is uppercased, then compared ignoring case, so
                                    // "XG", "xg" and "Xg" all pass. The MAC field shows prefix
                                    // plus MAC, e.g. "XG" + "AABBCCDDEEFF".
                                    if (prefix.equalsIgnoreCase("xg")
                                            || prefix.equalsIgnoreCase("yg")
                                            || prefix.equalsIgnoreCase("xs")) {
                                        mMac = BluetoothUtil.addMacColon(mac);
                                        // The serial is stored uppercased, so the local record
                                        // lookup and insert use the uppercase form of what was
                                        // scanned.
                                        mSn = sn.toUpperCase();
                                        mType = "cabinet";
                                        mSnEditText.setText(mSn);
                                        mMacEditText.setText(prefix + mac);
                                        // Both a JSON null or missing field and the literal text
                                        // "null" count as private. Only "public", in any case,
                                        // marks the device as released.
                                        if (!record.isNull("ownership") && !record.optString("ownership").equalsIgnoreCase("null")) {
                                            mIsRelease = record.optString("ownership").equalsIgnoreCase("public");
                                        } else {
                                            mIsRelease = false;
                                        }
                                        mReleaseCheckBox.setChecked(mIsRelease);
                                    } else {
                                        Toast.makeText(getApplication(), "不是小魔柜设备，请扫描小魔柜设备二维码", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(getApplication(), R.string.add_device_code_error, Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getApplication(), R.string.add_device_code_analysis_error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), R.string.add_device_analysis_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends the stored MAC without colons together with the typed phone and name, so a device must
     * have been looked up first.
     */
    private void switchCabinetUser(String phone, String nickName) {
        Map<String, String> map = new HashMap<>();
        map.put("mac", BluetoothUtil.deleteMacColon(mMac));
        map.put("account", phone);
        map.put("nickname", nickName);
        map.put("token", User.get(CabinetOutFactoryActivity.this).getUserToken());
        ServiceApi.switchCabinetUser(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "切换失败，请检查网络是否正常", Toast.LENGTH_SHORT).show();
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
                            // On success the phone, serial and MAC fields and both stored values
                            // are cleared, so another scan is needed before the next action; the
                            // name field keeps its text.
                            if (json.optInt("code") == 200) {
                                Toast.makeText(getApplication(), "切换成功", Toast.LENGTH_SHORT).show();
                                mPhoneEditText.setText("");
                                mSnEditText.setText("");
                                mMacEditText.setText("");
                                mSn = null;
                                mMac = null;
                            } else {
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
     * Sends mIsRelease as "public" or "private" along with the user id and token; the caller has
     * already flipped mIsRelease to the requested value.
     */
    private void editCabinet() {
        Map<String, String> map = new HashMap<>();
        map.put("mac", BluetoothUtil.deleteMacColon(mMac));
        map.put("userid", User.get(CabinetOutFactoryActivity.this).getUserId());
        map.put("token", User.get(CabinetOutFactoryActivity.this).getUserToken());
        map.put("ownership", mIsRelease ? "public" : "private");

        ServiceApi.editCabinet(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        // A network failure undoes the optimistic flip and resyncs the checkbox
                        // with the restored value.
                        mIsRelease = !mIsRelease;
                        mReleaseCheckBox.setChecked(mIsRelease);
                        Toast.makeText(getApplication(), R.string.field_add_net_work_error, Toast.LENGTH_SHORT).show();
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
                            if (json.optInt("code") == 200) {
                                Toast.makeText(getApplication(), R.string.field_add_success, Toast.LENGTH_SHORT).show();
                            } else {
                                // A non-200 reply also reverts the flip and shows the server's
                                // message.
                                mIsRelease = !mIsRelease;
                                mReleaseCheckBox.setChecked(mIsRelease);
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
                            // A reply that cannot be parsed is treated like a failure and reverts
                            // the flip as well.
                            mIsRelease = !mIsRelease;
                            mReleaseCheckBox.setChecked(mIsRelease);
                            Toast.makeText(getApplication(), R.string.field_add_analysis_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Asks the server to mark the stored MAC as out of factory, recording the current user as
     * tester.
     */
    private void outDevice() {
        Map<String, String> map = new HashMap<>();
        map.put("mac", BluetoothUtil.deleteMacColon(mMac));
        map.put("testeruserid", User.get(CabinetOutFactoryActivity.this).getUserId());
        map.put("token", User.get(CabinetOutFactoryActivity.this).getUserToken());
        ServiceApi.outDevice(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "网络异常2，请检查手机网络是否正常", Toast.LENGTH_SHORT).show();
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
                            // On success the progress dialog stays up during the one-second delay.
                            // The runnable then writes the local record and finishes, and
                            // onDestroy dismisses the dialog.
                            if (json.optInt("code") == 200) {
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Record the out-of-factory entry locally, overwriting any earlier one
                                        try {
                                            ContentValues value = new ContentValues();
                                            value.put("out_user", User.get(CabinetOutFactoryActivity.this).getUsername());
                                            // Stored as milliseconds since the epoch, written as
                                            // text.
                                            value.put("out_time", Long.toString(System.currentTimeMillis()));
                                            // The record is keyed by serial in the "jid" column.
                                            // An existing row has only its user and time
                                            // overwritten, while a new row also gets jid. Errors
                                            // in this step are logged and do not stop the success
                                            // toast or finish().
                                            if (hasCabinetExit(mSn)) {
                                                getContentResolver().update(CabinetOutMetaData.CONTENT_URI, value, "jid=?",
                                                        new String[]{mSn});
                                            } else {
                                                value.put("jid", mSn);
                                                getContentResolver().insert(CabinetOutMetaData.CONTENT_URI, value);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        Toast.makeText(getApplication(), "出厂成功", Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                }, 1000);
                            } else {
                                // Only non-200 replies dismiss the dialog here and keep the screen
                                // open for another try.
                                disDialog();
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
                            Toast.makeText(getApplication(), "解析异常2，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Queries the local provider for rows whose jid equals the serial; moveToFirst is true when at
     * least one row matches.
     */
    private boolean hasCabinetExit(String sn) {
        Cursor cursor = getContentResolver().query(CabinetOutMetaData.CONTENT_URI, null,
                "jid=?", new String[]{sn}, null);
        boolean result = cursor.moveToFirst();
        cursor.close();
        return result;
    }
}
