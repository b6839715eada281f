/*
 * Binds a device to a place in add mode, or edits an existing binding, depending on the Intent
 * extras. The serial comes from a QR scan or from a prefilled record. getDeviceInfoOnSn looks that
 * serial up and fills the product fields, the type label, mIsInitDevice and mScoketNum. Submitting
 * checks that both text fields are filled, shows a progress dialog and posts either fieldAddDevice
 * or upDateFieldDevice, whose callbacks dismiss the dialog. After a successful add, and only when
 * the lookup set mIsInitDevice, initDevice sends the slot count for the same serial.
 */
package com.dortevex.xmj.field;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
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
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class FieldDeviceAddActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Ties the scan activity started in onClick to the result handled in onActivityResult.
     */
    private final static int REQUEST_MAC_CODE = 880;
    /**
     * Chooses add or edit mode: toolbar title, scan row visibility, button label, which request
     * submit sends, and whether the lookup overwrites the address field.
     */
    private boolean mIsAdd;
    private MyProgressDialog mMyProgressDialog;
    private EditText mSnEditText, mAddressEditText;
    private RelativeLayout mScanRelativeLayout;
    private Button mAddButton;
    private TextView mTypeTextView;
    /**
     * mPlaceid comes from the launching Intent. The four product fields are set only by a
     * successful lookup and stay null until then; Android's JSONObject.put with a null value drops
     * the key, so fieldAddDevice then sends no such key.
     */
    private String mPlaceid, mProductid, mProductmodel, mProductname, mProducttype;
    /**
     * Serial sent by getDeviceInfoOnSn, set either from the edit record or from an uppercased scan
     * result.
     */
    private String mSn = "";
    private JSONObject mDeviceJson;
    /**
     * Slot count sent by initDevice: 9, 12 or 10 from the lookup, otherwise the int default 0 or a
     * value left by an earlier lookup.
     */
    private int mScoketNum;
    /**
     * mIsInitDevice gates initDevice after an add; mIsScan selects which JSON shape the prefill
     * extra is read as.
     */
    private boolean mIsInitDevice = false, mIsScan;
    /**
     * Created on the main thread, so delayedDisDialog's runnable dismisses the dialog on the UI
     * thread.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle("绑定设备");
        setContentView(R.layout.activity_field_add_device);
        mSnEditText = (EditText) findViewById(R.id.snEditText);
        mScanRelativeLayout = (RelativeLayout) findViewById(R.id.scanRelativeLayout);
        mTypeTextView = (TextView) findViewById(R.id.typeTextView);
        mAddressEditText = (EditText) findViewById(R.id.addressEditText);
        mAddButton = (Button) findViewById(R.id.addButton);
        mScanRelativeLayout.setOnClickListener(this);
        mAddButton.setOnClickListener(this);
        mPlaceid = getIntent().getStringExtra("com.dortevex.EXTRA_ID");
        mIsAdd = getIntent().getBooleanExtra("com.dortevex.EXTRA_VALUE", false);
        if (getIntent().hasExtra("com.dortevex.EXTRA_SCAN")) {
            mIsScan = getIntent().getBooleanExtra("com.dortevex.EXTRA_SCAN", false);
        }else{
            mIsScan=false;
        }
        if (mIsAdd) {
            setToolBarTitle("绑定设备");
            mScanRelativeLayout.setVisibility(View.VISIBLE);
            mAddButton.setText("绑定");
        } else {
            setToolBarTitle("编辑设备");
            mScanRelativeLayout.setVisibility(View.GONE);
            mAddButton.setText("确定");
        }
        mIsInitDevice = false;
        try {
            // The extra comes in two shapes: a scan result with nested panelequipment, sharedpanel
            // and product objects, or a flat edit record with panelequipmentsn and productmodel.
            if (getIntent().hasExtra("com.dortevex.EXTRA_ORDER_INFO")) {
                mDeviceJson = new JSONObject(getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_INFO"));
                if (mIsScan) {//扫描回来的
                    // If a nested object is missing, optJSONObject returns null, the call throws,
                    // and the catch below skips the rest of the prefill.
                    mSnEditText.setText(mDeviceJson.optJSONObject("panelequipment").optString("sn"));
                    mAddressEditText.setText(mDeviceJson.optJSONObject("sharedpanel").optString("location"));
                    String productmodel = mDeviceJson.optJSONObject("product").optString("model");
                    // UMHD gives the first label, MGS4G or MGS4G2 the second, and any other model,
                    // including an empty one, the third.
                    if (productmodel.equalsIgnoreCase("UMHD")) {
                        mTypeTextView.setText("雨伞架");
                    } else if (productmodel.equalsIgnoreCase("MGS4G") || productmodel.equalsIgnoreCase("MGS4G2")) {
                        mTypeTextView.setText("小魔柜");
                    } else {
                        mTypeTextView.setText("便民柜");
                    }
                } else {//编辑跳转过来的
                    // Setting mSn lets the lookup below query this serial. The address is cleared
                    // because the lookup fills it in edit mode.
                    mSn = mDeviceJson.optString("panelequipmentsn");
                    mSnEditText.setText(mDeviceJson.optString("panelequipmentsn"));
                    mAddressEditText.setText("");
                    String productmodel = mDeviceJson.optString("productmodel");
                    if (productmodel.equalsIgnoreCase("UMHD")) {
                        mTypeTextView.setText("雨伞架");
                    } else if (productmodel.equalsIgnoreCase("MGS4G") || productmodel.equalsIgnoreCase("MGS4G2")) {
                        mTypeTextView.setText("小魔柜");
                    } else {
                        mTypeTextView.setText("便民柜");
                    }
                    // Only the edit branch starts a lookup, so a scan-shaped extra leaves the
                    // product fields unset.
                    getDeviceInfoOnSn();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed scan returns without any change.
        if (resultCode != RESULT_OK)
            return;
        if (requestCode == REQUEST_MAC_CODE) {
            String resultStr = data.getStringExtra("result");
            try {
                // The last path segment is taken as the serial: "a/b/xy12" gives "XY12", and
                // "a/b/" gives "B" because split drops trailing empty strings. A null result
                // throws and is reported in the catch.
                String[] strings = resultStr.split("/");
                String result = strings[strings.length - 1];
                // Opened before the lookup; the lookup's callbacks dismiss it.
                showDialog("正在获取二维码信息");
                mSn = result.toUpperCase();
                getDeviceInfoOnSn();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplication(), "二维码有误", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disDialog();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.scanRelativeLayout:
                Intent intent = new Intent(this, ScanQRActivity.class);
                startActivityForResult(intent, REQUEST_MAC_CODE);
                break;
            case R.id.addButton:
                // Both values are trimmed, so whitespace-only input fails the checks and no
                // request is sent.
                String sn = mSnEditText.getText().toString().trim();
                String address = mAddressEditText.getText().toString().trim();
                if (TextUtils.isEmpty(sn)) {
                    Toast.makeText(getApplication(), "请先扫码一个设备", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (TextUtils.isEmpty(address)) {
                    Toast.makeText(getApplication(), "请先输入摆放位置", Toast.LENGTH_SHORT).show();
                    break;
                }
                // The add or update callbacks dismiss this dialog on every path.
                showDialog("正在设置");
                if (mIsAdd) {
                    fieldAddDevice(sn, address);
                } else {
                    upDateFieldDevice(sn, address);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Keeps the new dialog in mMyProgressDialog so that the helpers below and disDialog act on it.
     */
    private void showDialog(String string) {//显示进度条
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(FieldDeviceAddActivity.this);
        mMyProgressDialog.setMessage(string);
    }

    /**
     * Skipped when no dialog has been shown yet.
     */
    private void setDialogMsg(String string) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessage(string);
        }
    }

    /**
     * Stops the running message and shows a static icon instead; does nothing without a dialog.
     */
    private void setDialogImage(int imageId) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(imageId);
        }
    }

    /**
     * Dismisses the current dialog 1000 ms later on the main thread.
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
     * Exceptions from dismiss are logged and swallowed; the same call also runs from onDestroy.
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
     * Looks up mSn with the user token. OkHttp calls these callbacks off the main thread, so every
     * UI change is posted through runOnUiThread.
     */
    public void getDeviceInfoOnSn() {
        Map<String, String> map = new HashMap<>();
        map.put("sn", mSn);
        map.put("token", User.get(this).getUserToken());
        ServiceApi.getDeviceInfoOnSn(map, new Callback() {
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
                try {
                    // The body is read and parsed on the background thread; a parse failure falls
                    // to the outer catch below.
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                disDialog();
                                // Only code 200 updates state; any other code shows the server
                                // message and leaves the previous fields as they were.
                                if (json.optInt("code") == 200) {
                                    JSONObject bluetooth = json.optJSONObject("bluetooth");
                                    // A missing bluetooth or product object throws into the inner
                                    // catch after the dialog is already dismissed. Example: prefix
                                    // "zg" with model "mgs4g" gives 12 slots, while "MGS4G2" does
                                    // not match exactly and gives 10.
                                    String prefix = bluetooth.optString("prefix").toUpperCase();
                                    if (prefix.equalsIgnoreCase("uh")) {
                                        mTypeTextView.setText("雨伞架");
                                        mScoketNum = 9;
                                        mIsInitDevice = true;
                                    } else if (prefix.equalsIgnoreCase("zg") || prefix.equalsIgnoreCase("xg") || prefix.equalsIgnoreCase("yg")) {
                                        mIsInitDevice = true;
                                        mTypeTextView.setText("小魔柜");
                                        if (json.optJSONObject("product").optString("model").equalsIgnoreCase("mgs4g")) {
                                            mScoketNum = 12;
                                        } else {
                                            mScoketNum = 10;
                                        }
                                    } else {
                                        // mScoketNum is not reset here, but initDevice will not
                                        // run while this flag is false.
                                        mIsInitDevice = false;
                                        mTypeTextView.setText("便民柜");
                                    }
                                    mProductid = bluetooth.optString("productid");
                                    mProductmodel = json.optJSONObject("product").optString("model");
                                    mProductname = json.optJSONObject("product").optString("name");
                                    mProducttype = json.optJSONObject("product").optString("type");
                                    // Shows the uppercased serial that was actually queried.
                                    mSnEditText.setText(mSn);
                                    // In edit mode the stored location fills the field; in add
                                    // mode the user's typed address is kept.
                                    if (!mIsAdd) {
                                        mAddressEditText.setText(json.optJSONObject("sharedpanel").optString("location"));
                                    }
                                } else {
                                    Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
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
     * Builds the JSON body from the form values, mPlaceid, the lookup's product fields and the
     * current user id. The token is passed separately. A JSON build failure is only logged, which
     * leaves the dialog open.
     */
    private void fieldAddDevice(final String sn, final String address) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("panelequipmentsn", sn);
            jsonObject.put("placeid", mPlaceid);
            jsonObject.put("location", address);
            jsonObject.put("productid", mProductid);
            jsonObject.put("productmodel", mProductmodel);
            jsonObject.put("productname", mProductname);
            jsonObject.put("producttype", mProducttype);
            jsonObject.put("manageruserid", User.get(this).getUserId());
            ServiceApi.fieldAddDevice(User.get(this).getUserToken(), jsonObject.toString(), new Callback() {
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
                    try {
                        final JSONObject json = new JSONObject(response.body().string());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                if (json.optInt("code") == 200) {
                                    // initDevice is started before finish and its result is not
                                    // awaited; the success toast and finish follow either way.
                                    if (mIsInitDevice)
                                        initDevice(sn);
                                    Toast.makeText(getApplication(), "操作成功", Toast.LENGTH_SHORT).show();
                                    finish();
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
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the serial, mScoketNum as a decimal string and the token. Both callbacks are empty, so
     * neither success nor failure is reported.
     */
    private void initDevice(String sn) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("panelequipmentsn", sn);
        map.put("socketnum", Integer.toString(mScoketNum));
        map.put("token", User.get(this).getUserToken());
        ServiceApi.initDevice(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
            }
        });
    }

    /**
     * Unlike fieldAddDevice, sends only the serial, place, location and manager id, with no
     * product fields. On code 200 it finishes; otherwise it shows the server message and stays
     * open.
     */
    private void upDateFieldDevice(final String sn, final String address) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("panelequipmentsn", sn);
            jsonObject.put("placeid", mPlaceid);
            jsonObject.put("location", address);
            jsonObject.put("manageruserid", User.get(this).getUserId());
            ServiceApi.upDateFieldDevice(User.get(this).getUserToken(), jsonObject.toString(), new Callback() {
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
                    try {
                        final JSONObject json = new JSONObject(response.body().string());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                // A body that parses but lacks code yields 0 from optInt and shows
                                // the message branch, which may be empty.
                                if (json.optInt("code") == 200) {
                                    Toast.makeText(getApplication(), "操作成功", Toast.LENGTH_SHORT).show();
                                    finish();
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
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
