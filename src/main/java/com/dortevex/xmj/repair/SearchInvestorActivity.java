/*
 * Looks up the investor of a scanned device. Tapping the scan row starts ScanQRActivity for a
 * result. onActivityResult takes the last path segment of the scanned text as the serial, rejects
 * codes whose second-to-last segment is "shop", shows a progress dialog and calls
 * getXMJInfoOnWexin. That request's callback runs on the UI thread and fills the MAC, serial and
 * investor fields from the reply's "record" object; for prefix "xg" it also switches mType to
 * "cabinet" and shows an info dialog. onDestroy turns off Bluetooth auto-connect for mAddMac and
 * closes any open dialog.
 */
package com.dortevex.xmj.repair;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.ScanQRActivity;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.MyApplication;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.device.BluetoothControl;
import com.dortevex.xmj.device.LeProxy;
import com.dortevex.xmj.util.BluetoothUtil;
import com.dortevex.xmj.widget.MsgTipDialog;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class SearchInvestorActivity extends BaseActivity implements View.OnClickListener {

    private final int SCAN_PERIOD = 5000;
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult.
     */
    private final static int REQUEST_MAC_CODE = 880;

    // UI
    private EditText mNameEditText;
    private EditText mMacEditText;
    private EditText mPwdEditText;
    private RelativeLayout mScanRelativeLayout;
    private Button mAddButton;
    private RelativeLayout mAddNoRelativeLayout;
    private TextView mScanTextView;
    private TextView mPhoneTextView;
    private TextView mInvestorNameTextView;

    // Logic
    private String mName;
    private String mMAC;
    private String mPassword;
    /**
     * Empty until a scan is accepted, then holds the serial upper-cased.
     */
    private String mSn = "";

    private MyProgressDialog mMyProgressDialog;
    /**
     * Static, so it is shared by all instances; onCreate resets it, and onDestroy turns off
     * auto-connect for it when it is set.
     */
    public static String mAddMac;

    private MsgTipDialog mMsgTipDialog;

    /**
     * Starts as "phoneholder" and becomes "cabinet" when the looked-up device has prefix "xg".
     */
    private String mType = "phoneholder";
    private int FIRST_TIME_OUT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle("查询投资人");
        setContentView(R.layout.activity_search_investor);
        mNameEditText = (EditText) this.findViewById(R.id.nameEditText);
        mMacEditText = (EditText) this.findViewById(R.id.macEditText);
        mPwdEditText = (EditText) this.findViewById(R.id.pwdEditText);
        mScanRelativeLayout = (RelativeLayout) this.findViewById(R.id.scanRelativeLayout);
        mAddButton = (Button) this.findViewById(R.id.addButton);
        mAddNoRelativeLayout = (RelativeLayout) this.findViewById(R.id.addNoRelativeLayout);
        mScanTextView = (TextView) this.findViewById(R.id.scanTextView);
        mPhoneTextView = (TextView) this.findViewById(R.id.phoneTextView);
        mInvestorNameTextView = (TextView) this.findViewById(R.id.investorNameTextView);
        mNameEditText.setText(getString(R.string.add_device_default_name));
        mScanRelativeLayout.setOnClickListener(this);
        mAddButton.setOnClickListener(this);
        mAddNoRelativeLayout.setOnClickListener(this);
        // Cleared on each start, so onDestroy does not act on a MAC left by an earlier instance.
        mAddMac = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code other than RESULT_OK, such as a cancelled scan, is ignored, so data is
        // read only on success.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_MAC_CODE:
                    String result = data.getStringExtra("result");
                    try {
                        // The last path segment is the serial number; a "shop" segment before it marks a shop code
                        String[] packet = result.split("/");
                        // For example, "a/b/ab12" gives sn "ab12" and f "b" and is accepted, while
                        // "a/shop/12" is rejected. Text with no slash has one segment, so
                        // packet[version - 2] throws and the catch shows the bad-code toast.
                        int version = packet.length;
                        String sn = packet[version - 1];
                        String f = packet[version - 2];
                        if (f.equalsIgnoreCase("shop")) {
                            Toast.makeText(getApplication(), "请扫描小魔夹二维码", Toast.LENGTH_SHORT).show();
                        } else {
                            showDialog("正在获取二维码信息");
                            // mSn keeps the upper-cased serial, while the request sends the serial
                            // as scanned.
                            mSn = sn.toUpperCase();
                            getXMJInfoOnWexin(sn);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getApplication(), "二维码有误", Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.addButton:
                break;
            case R.id.scanRelativeLayout:
                // Only the scan row starts anything; its result comes back through
                // onActivityResult with REQUEST_MAC_CODE.
                Intent intent = new Intent(this, ScanQRActivity.class);
                startActivityForResult(intent, REQUEST_MAC_CODE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // One try covers the whole teardown, so an exception from the Bluetooth calls is logged
        // rather than crashing destroy.
        try {
            if (mAddMac != null) {
                LeProxy.getInstance().setAutoConnect(mAddMac, false);
                mAddMac = null;
            }
            // Sets the connection timeout of the shared LeProxy instance to 3000 ms.
            LeProxy.getInstance().setConnectionTimeout(3000);
            // The app-wide connection is restarted only when MyApplication.IS_AUTO_CONNECTION is
            // set.
            if (MyApplication.IS_AUTO_CONNECTION) {
                BluetoothControl.getInstance().getApplicationService().startConnection();
            }
            disDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showDialog(String message) {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(message);
    }

    /**
     * These dialog setters act only when a progress dialog has been shown.
     */
    private void setDialogMsg(String message) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessage(message);
        }
    }

    private void setDialogImage(int id) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(id);
        }
    }

    /**
     * Closes the dialogs 1000 ms later on the main thread.
     */
    private void delayedDisDialog() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
            }
        }, 1000);
    }

    /**
     * Both buttons only dismiss; the dialog carries a fixed message and no other action.
     */
    private void showSuccessDialog() {
        mMsgTipDialog = new MsgTipDialog(this, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onRightBtnClick(Dialog dialog, String editText) {
                dialog.dismiss();

            }

            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }
        }, "小魔柜添加需要切到维修员角色，进入我的界面，选择我的机柜里面进行添加");
        mMsgTipDialog.show();
    }

    /**
     * Closes both the progress dialog and the tip dialog; each sits in its own try, so a failure
     * closing one still lets the other close.
     */
    private void disDialog() {
        try {
            if (mMyProgressDialog != null) {
                mMyProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (mMsgTipDialog != null) {
                mMsgTipDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Declared below its first use, but field initializers run at construction, so it is set
     * before any method runs.
     */
    private Handler mHandler = new Handler();

    private void getXMJInfoOnWexin(final String sn) {
        Map<String, String> map = new HashMap<>();
        map.put("sn", sn);
        map.put("token", User.get(this).getUserToken());
        // Callbacks run on an OkHttp worker thread, so every view change is posted with
        // runOnUiThread.
        ServiceApi.getXMJInfo(map, new Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String str = response.body().string();
                try {
                    // Parsed on the worker thread; text that isn't a JSON object goes to the outer
                    // catch and its analysis-error toast.
                    final JSONObject json = new JSONObject(str);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Runs first because showSuccessDialog comes later in this same
                            // runnable, so the new tip dialog is not closed by this call.
                            disDialog();
                            try {
                                // optInt gives 0 when code is missing, which takes the error-toast
                                // branch like any other non-200 code.
                                int code = json.optInt("code");
                                if (code == 200) {
                                    // A missing "record" gives null; the NullPointerException on
                                    // the next line lands in the catch with the code-analysis
                                    // toast.
                                    JSONObject jsonObject = json.optJSONObject("record");
                                    String mac = jsonObject.optString("mac").toUpperCase();
                                    String password = jsonObject.optString("password");
                                    String prefix = jsonObject.optString("prefix").toUpperCase();
                                    // mMAC holds the value from BluetoothUtil.addMacColon, while
                                    // the field shows the prefix joined to the upper-cased mac;
                                    // for example, "XG" and "A1B2" give "XGA1B2".
                                    mMAC = BluetoothUtil.addMacColon(mac);
                                    mMacEditText.setText(prefix + mac);
                                    mPwdEditText.setText(sn);
                                    // isNull covers a missing key and JSON null, and the text
                                    // check covers the string "null"; when either is true, the
                                    // view keeps its previous text.
                                    if (!jsonObject.isNull("investoraccount") && !jsonObject.optString("investoraccount").equalsIgnoreCase("null")) {
                                        mPhoneTextView.setText(jsonObject.optString("investoraccount"));
                                    }
                                    if (!jsonObject.isNull("investorname") && !jsonObject.optString("investorname").equalsIgnoreCase("null")) {
                                        mInvestorNameTextView.setText(jsonObject.optString("investorname"));
                                    }
                                    // prefix was upper-cased above, and the case-insensitive
                                    // compare still matches it against "xg".
                                    if (prefix.equalsIgnoreCase("xg")) {
                                        mType = "cabinet";
                                        showSuccessDialog();
                                    }
                                } else {
                                    Toast.makeText(getApplication(), R.string.add_device_code_error,
                                            Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getApplication(), R.string.add_device_code_analysis_error,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e1) {
                    e1.printStackTrace();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), R.string.add_device_analysis_error,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure closes the dialogs and shows the request-error toast.
                runOnUiThread(new Runnable() {
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string.add_device_request_error,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

}
