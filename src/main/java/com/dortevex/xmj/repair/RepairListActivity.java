/*
 * Keeps a local log of items scanned in and out, stored through a content provider, and lets the
 * user list, search, delete, clear and export that log. The add and out buttons set mIsInRepair
 * and open the QR scanner. onActivityResult splits the scanned text and takes one of two paths.
 * For type 0 it asks the server for the record (getXMJInfoOnWexin) and then calls setXmj. For type
 * 1 it calls setBox directly. setXmj and setBox either insert or overwrite a row (inbound) or mark
 * an existing row as out (outbound), and every write ends in getItemDevices, which rebuilds mItems
 * and refreshes the list. Network callbacks post back to the UI thread with runOnUiThread before
 * they touch dialogs, toasts or the provider.
 */
package com.dortevex.xmj.repair;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.ScanQRActivity;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.util.ExcelUtil;
import com.dortevex.xmj.widget.MsgTipDialog;
import com.dortevex.xmj.widget.MyProgressDialog;
import com.dortevex.xmj.widget.NormalActionSheet;

import java.io.File;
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

public class RepairListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Views are looked up once in onCreate and kept for the activity's lifetime; the click
     * handlers below switch on these views' ids.
     */
    private RelativeLayout mSelectorRelativeLayout, mSearchIconRelativeLayout,
            mSelectorXMJRelativeLayout, mSelectorBoxRelativeLayout, mAddRelativeLayout,
            mOutRelativeLayout, mCityRelativeLayout;
    private LinearLayout mSelectorItemLinearLayout;
    private EditText mSnEditText;
    private TextView mSelectorTextView, mCityTextView;
    private ListView mRepairListView;
    /**
     * Created at field initialisation on the main thread, so runnables posted by delayedDisDialog
     * run on the UI thread.
     */
    private Handler mHandler = new Handler();
    private MyProgressDialog mMyProgressDialog;
    /**
     * Rows shown by mAdapter, one JSONObject per provider row with keys sn, isOut, inTime,
     * outTime, boxId, type and city; only getItemDevices rebuilds it.
     */
    private List<JSONObject> mItems = new ArrayList<>();
    /**
     * mFormat has no year and is used for list rows; mFormat1 adds the year and is used for the
     * export file name, sheet name and exported times.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("MM-dd HH:mm");
    private SimpleDateFormat mFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Holds whichever tip dialog was shown last, because each show method replaces it; onDestroy
     * dismisses this one.
     */
    private MsgTipDialog mMsgTipDialog;
    /**
     * Exact jid to filter on; null means no jid filter, and an empty search box is turned into
     * null.
     */
    private String mSearchSn;
    /**
     * device_type value the list is filtered on, "0" or "1"; it is changed together with
     * mIsScanXmj by mSelectorItemClick.
     */
    private String mType;
    /**
     * Request code that onActivityResult matches to recognise a scanner result.
     */
    private static final int REQUEST_MAC_CODE = 880;
    /**
     * Decides how a scan is parsed: true treats it as a type 0 scan with a server lookup, false as
     * a box scan.
     */
    private boolean mIsScanXmj;
    /**
     * Serial from the last scan; the getXMJInfoOnWexin callback reads it when it calls setXmj.
     */
    private String mSn;
    /**
     * True after the add button and false after the out button; it is read later, when the scan
     * result arrives, to choose the inbound or outbound path.
     */
    private boolean mIsInRepair;
    /**
     * 1 writes the first city to new rows; any other value writes the second.
     */
    private int mCityType;
    /**
     * Investor label for the scan being handled. It is reset to null on each scan and only the
     * server lookup fills it, so box rows always store the placeholder.
     */
    private String mInvsetorName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repair_list);
        setToolBarTitle("出入库管理");
        setRightButtonText("操作");
        mSnEditText = (EditText) findViewById(R.id.snEditText);
        mSelectorRelativeLayout = (RelativeLayout) findViewById(R.id.selectorRelativeLayout);
        mSearchIconRelativeLayout = (RelativeLayout) findViewById(R.id.searchIconRelativeLayout);
        mSelectorTextView = (TextView) findViewById(R.id.selectorTextView);
        mRepairListView = (ListView) findViewById(R.id.repairListView);
        mSelectorItemLinearLayout = (LinearLayout) findViewById(R.id.selectorItemLinearLayout);
        mSelectorXMJRelativeLayout = (RelativeLayout) findViewById(R.id.selectorXMJRelativeLayout);
        mSelectorBoxRelativeLayout = (RelativeLayout) findViewById(R.id.selectorBoxRelativeLayout);
        mAddRelativeLayout = (RelativeLayout) findViewById(R.id.addRelativeLayout);
        mOutRelativeLayout = (RelativeLayout) findViewById(R.id.outRelativeLayout);
        mCityRelativeLayout = (RelativeLayout) findViewById(R.id.cityRelativeLayout);
        mCityTextView = (TextView) findViewById(R.id.cityTextView);
        // The adapter is attached before getItemDevices runs, so the first notifyDataSetChanged
        // reaches the list.
        mRepairListView.setAdapter(mAdapter);
        mRepairListView.setOnItemClickListener(this);
        mRepairListView.setOnItemLongClickListener(this);
        mSelectorRelativeLayout.setOnClickListener(this);
        mSearchIconRelativeLayout.setOnClickListener(this);
        mAddRelativeLayout.setOnClickListener(this);
        mOutRelativeLayout.setOnClickListener(this);
        mCityRelativeLayout.setOnClickListener(this);
        // Both selector entries share one listener, which tells them apart by view id.
        mSelectorXMJRelativeLayout.setOnClickListener(mSelectorItemClick);
        mSelectorBoxRelativeLayout.setOnClickListener(mSelectorItemClick);
        // The starting state is the box selection: list filter "1", box-style scan parsing, and
        // city type 1.
        mType = "1";
        mCityType = 1;
        mIsScanXmj = false;
        // mSearchSn is still null here, so the first load lists every row of type "1".
        getItemDevices();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan or any other result code leaves everything unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_MAC_CODE:
                    // A missing result makes split throw; the catch below turns that into the
                    // bad-QR toast.
                    String result = data.getStringExtra("result");
                    try {
                        // Example: "B9/S7" gives arr = [B9, S7], so sn is "S7" and the
                        // second-to-last segment is "B9". Text with no '/' makes arr.length - 2
                        // negative, which throws and shows the toast.
                        String[] arr = result.split("/");
                        String sn = arr[arr.length - 1];
                        // If the second-to-last segment is "shop" (any case), the scan is rejected
                        // with a toast and nothing is stored.
                        if (arr[arr.length - 2].equalsIgnoreCase("shop")) {
                            Toast.makeText(getApplication(), "请扫描小魔夹二维码", Toast.LENGTH_SHORT).show();
                        } else {
                            if (mIsScanXmj) {
                                //小魔夹
                                showDialog("正在获取小魔夹信息");
                                // The serial is stored upper-cased. The progress dialog shown just
                                // above is dismissed inside the lookup callback.
                                mSn = sn.toUpperCase();
                                mInvsetorName = null;
                                getXMJInfoOnWexin(mSn);
                            } else {
                                //包装箱
                                String boxId = arr[0];
                                // On the box path the first segment is the box id and the second
                                // is the serial, so "B9/S7" gives boxId "B9" and mSn "S7"; no
                                // server lookup happens.
                                mSn = arr[1];
                                mInvsetorName = null;
                                setBox(mSn, boxId);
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
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.selectorRelativeLayout:
                // The same control opens and closes the type selector menu.
                if (mSelectorItemLinearLayout.getVisibility() == View.VISIBLE) {
                    mSelectorItemLinearLayout.setVisibility(View.GONE);
                } else mSelectorItemLinearLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.addRelativeLayout:
                // Both buttons open the same scanner. Only this flag differs, and it decides later
                // whether the scan is stored or checked out.
                mIsInRepair = true;
                Intent intent = new Intent(this, ScanQRActivity.class);
                startActivityForResult(intent, REQUEST_MAC_CODE);
                break;
            case R.id.outRelativeLayout:
                mIsInRepair = false;
                intent = new Intent(this, ScanQRActivity.class);
                startActivityForResult(intent, REQUEST_MAC_CODE);
                break;
            case R.id.searchIconRelativeLayout:
                // The search text is trimmed and matched exactly against jid, together with the
                // current type filter.
                mSearchSn = mSnEditText.getText().toString().trim();
                if (mSearchSn.isEmpty()) mSearchSn = null;
                getItemDevices();
                break;
            case R.id.cityRelativeLayout:
                switchCity();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any progress dialog and tip dialog still showing; failures are caught and
        // logged.
        disDialog();
        try {
            if (mMsgTipDialog != null) {
                mMsgTipDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The adapter item is the JSONObject built by getItemDevices, so the keys read here
            // match those written there.
            JSONObject jsonObject = (JSONObject) parent.getAdapter().getItem(position);
            String sn = jsonObject.optString("sn");
            String boxId = jsonObject.optString("boxId");
            // type is stored as text. A non-numeric value throws, is caught below, and nothing
            // opens.
            int type = Integer.valueOf(jsonObject.optString("type"));
            // Type 0 opens the detail screen with the serial only; any other type opens the box
            // detail screen with the serial and the box id.
            if (type == 0) {
                //小魔夹
                Intent intent = new Intent(this, RepairXMJDetailsActivity.class);
                intent.putExtra("com.dortevex.EXTRA_JID", sn);
                startActivity(intent);
            } else {
                //包装箱
                Intent intent = new Intent(this, RepairBoxDetailsActivity.class);
                intent.putExtra("com.dortevex.EXTRA_JID", sn);
                intent.putExtra("com.dortevex.EXTRA_ID", boxId);
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            JSONObject jsonObject = (JSONObject) parent.getAdapter().getItem(position);
            String sn = jsonObject.optString("sn");
            // The serial is the jid, so the delete removes every row with that jid, whatever its
            // type.
            showRemoveDialog(sn);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
    }

    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
        // The toolbar button opens the export / clear-cache action sheet.
        switchTwinkle();
    }

    /**
     * Creates and shows a new progress dialog and keeps it in mMyProgressDialog, where disDialog
     * and setDialogMsg find it.
     */
    private void showDialog(String msg) {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    private void setDialogMsg(String msg) {
        if(mMyProgressDialog != null){
            mMyProgressDialog.setMessage(msg);
        }
    }

    /**
     * Turns off the running message on the current progress dialog and shows the icon instead;
     * does nothing if no dialog was created.
     */
    private void setDialogImage(int resId){
        if(mMyProgressDialog != null){
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(resId);
        }
    }

    /**
     * Posts disDialog to run 1000 ms later on the UI thread through mHandler.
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
     * Dismisses the last progress dialog created; exceptions from dismiss are caught and logged.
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

    private void showMsgDialog(String sn, String msg){
        // The message is the serial followed directly by the text, with no separator; both buttons
        // only close the dialog.
        mMsgTipDialog = new MsgTipDialog(RepairListActivity.this, sn + msg, new MsgTipDialog.DialogClickListener() {

            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String content) {
                dialog.dismiss();
            }
        });
        mMsgTipDialog.show();
    }

    private void showHasXmjDialog(final String sn) {
        mMsgTipDialog = new MsgTipDialog(RepairListActivity.this,
                "小魔夹已存在，是否重新添加覆盖", "添加提示", true, new MsgTipDialog.DialogClickListener() {

            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String content) {
                dialog.dismiss();
                // Confirming overwrites the existing row through addXmj; cancelling leaves the row
                // as it was.
                addXmj(sn);
            }
        });
        mMsgTipDialog.show();
    }

    private void showHasBoxDialog(final String sn, final String boxId) {
        mMsgTipDialog = new MsgTipDialog(RepairListActivity.this,
                "包装箱已存在，是否重新添加覆盖", "添加提示", true, new MsgTipDialog.DialogClickListener() {

            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String content) {
                dialog.dismiss();
                // Confirming overwrites the box row and then refetches its item count inside
                // addBox.
                addBox(sn, boxId);
            }
        });
        mMsgTipDialog.show();
    }

    private void showRemoveDialog(final String sn) {
        mMsgTipDialog = new MsgTipDialog(RepairListActivity.this,
                "是否删除" + sn, "删除提示", true, new MsgTipDialog.DialogClickListener() {

            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String content) {
                dialog.dismiss();
                // Deletion goes by jid, so rows of either type with this serial are removed.
                removeDevice(sn);
            }
        });
        mMsgTipDialog.show();
    }

    private void showClearDBDialog() {
        mMsgTipDialog = new MsgTipDialog(RepairListActivity.this,
                "是否清除出入库缓存", "删除提示", true, new MsgTipDialog.DialogClickListener() {

            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String content) {
                dialog.dismiss();
                // Confirming deletes every row in the provider.
                clearDB();
            }
        });
        mMsgTipDialog.show();
    }

    private void showOutExcelDialog() {
        mMsgTipDialog = new MsgTipDialog(RepairListActivity.this,
                "是否倒出出入库缓存数据", "信息提示", true, new MsgTipDialog.DialogClickListener() {

            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String content) {
                dialog.dismiss();
                // The progress dialog shown here is dismissed by outExcelFactoryDevice when the
                // export finishes.
                showDialog("正在倒出数据");
                // The export queries the provider and writes a file, so it is handed to
                // runOnBackgroundThread instead of running in this click handler.
                runOnBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        outExcelFactoryDevice();
                    }
                });
            }
        });
        mMsgTipDialog.show();
    }

    /**
     * Action sheet with two entries, export and clear, each of which asks for confirmation before
     * acting.
     */
    private void switchTwinkle() {
        NormalActionSheet dialog = new NormalActionSheet(this);
        dialog.addMenuItem("导出表格", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showOutExcelDialog();
            }
        });
        dialog.addMenuItem("清除缓存", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showClearDBDialog();
            }
        });
        dialog.show();
    }

    private void switchCity(){
        NormalActionSheet dialog = new NormalActionSheet(this);
        dialog.addMenuItem("长沙", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Changing city only affects rows written afterwards; rows already stored keep
                // their city.
                mCityType = 1;
                mCityTextView.setText("城市\n长沙");
            }
        });
        dialog.addMenuItem("宁乡", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mCityType = 2;
                mCityTextView.setText("城市\n宁乡");
            }
        });
        dialog.show();
    }

    private void getXMJInfoOnWexin(final String sn) {
        // The request sends the scanned serial and the current user's token.
        Map<String, String> param = new HashMap<>();
        param.put("sn", sn);
        param.put("token", User.get(this).getUserToken());
        ServiceApi.getXMJInfo(param, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls back on a background thread, so dialog and toast work is posted to
                // the UI thread.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string.add_device_request_error, Toast.LENGTH_SHORT)
                                .show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read and parsed on the callback thread. A parse failure falls to the
                // outer catch, which posts the analysis-error toast.
                String res = response.body().string();
                try {
                    final JSONObject json = new JSONObject(res);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            disDialog();
                            try {
                                // Any code other than 200 shows an error toast and stores nothing.
                                int code = json.optInt("code");
                                if (code == 200) {
                                    // A missing record gives null here; the next line then throws,
                                    // and the inner catch shows the code-analysis error.
                                    JSONObject result = json.optJSONObject("record");
                                    boolean isTest = false;
                                    boolean isPrivatized = false;
                                    boolean isPrivate = false;
                                    String str = "";
                                    // The account is accepted only if it is neither JSON null nor
                                    // the literal text "null"; otherwise the label is cleared.
                                    if (!result.isNull("investoraccount") && !result.optString("investoraccount").equalsIgnoreCase("null")) {
                                        mInvsetorName = result.optString("investoraccount");
                                    } else mInvsetorName = null;
                                    if (mInvsetorName != null && !result.isNull("investorname") && !result.optString("investorname").equalsIgnoreCase("null")) {
                                        // The name is appended in brackets only when an account
                                        // was found. Example: account "a1" with name "n1" gives
                                        // "a1(n1)".
                                        mInvsetorName +=("(" + result.optString("investorname") + ")");
                                    }
                                    // A test flag of 1 blocks both inbound and outbound: only a
                                    // message is shown and no row is written.
                                    if (result.optInt("investorderfortest") == 1) {
                                        isTest = true;
                                    }
                                    if (isTest) {
                                        //测试小魔夹
                                        showMsgDialog(sn, "测试小魔夹，请勿入库或者出库");
                                    } else {
                                        // privatized counts as set when it is present and is not
                                        // "0".
                                        if (!result.isNull("privatized") && !result.optString("privatized").equalsIgnoreCase("0")) {
                                            //订单私有化
                                            isPrivatized = true;
                                            str = "订单私有化，请勿出入库";
                                        }
                                        if (result.optString("ownership") != null && result.optString("ownership").equalsIgnoreCase("private")) {
                                            //故障私有化
                                            str = "故障私有化，请先处理故障";
                                            if (mInvsetorName == null) str = "私有化小魔夹，未绑定投资人";
                                            isPrivate = true;
                                        }
                                        // Inbound scans store the device whatever the private
                                        // flags say. On outbound scans the flags raise a message,
                                        // and without them the device is checked out.
                                        if (!mIsInRepair) {
                                            //出库
                                            if (isPrivatized || isPrivate) {
                                                showMsgDialog(sn, str);
                                            } else {
                                                // mSn is the same serial that was passed in as sn,
                                                // because onActivityResult calls this lookup with
                                                // mSn.
                                                setXmj(mSn);
                                            }
                                        } else {
                                            //入库
                                            setXmj(mSn);
                                        }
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
                            Toast.makeText(getApplication(), R.string.add_device_analysis_error, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                }
            }
        });
    }

    private void clearDB() {
        // A null selection deletes all rows; the list is then reloaded so it shows empty.
        getContentResolver().delete(RepairDeviceMetaData.CONTENT_URI, null, null);
        getItemDevices();
        Toast.makeText(getApplication(), "清除成功", Toast.LENGTH_SHORT).show();
    }

    private boolean hasExit(String sn) {
        // Looks up rows by jid for any type; true when at least one row exists.
        Cursor cursor = getContentResolver().query(RepairDeviceMetaData.CONTENT_URI, null, "jid=?",
                new String[]{sn}, null);
        boolean can = cursor.moveToFirst();
        cursor.close();
        return can;
    }

    private void setXmj(final String sn) {
        // Inbound asks before overwriting an existing row and inserts a new row directly. Outbound
        // goes to outXmj, which handles a serial that has no row.
        if (mIsInRepair) {
            if (hasExit(sn)) {
                showHasXmjDialog(sn);
            } else {
                addXmj(sn);
            }
        } else {
            outXmj(sn);
        }
    }

    private void setBox(final String sn, final String boxId) {
        // Same split as setXmj, but the box id travels with the serial to the add and out steps.
        if (mIsInRepair) {
            if (hasExit(sn)) {
                showHasBoxDialog(sn, boxId);
            } else {
                addBox(sn, boxId);
            }
        } else {
            outBox(sn, boxId);
        }
    }

    private void removeDevice(final String sn) {
        try {
            // Exceptions from the delete or the reload are caught, so a failed delete leaves the
            // list unchanged.
            getContentResolver().delete(RepairDeviceMetaData.CONTENT_URI, "jid=?", new String[]{sn});
            getItemDevices();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getItemDevices() {
        // The list is cleared first, so rows from the previous filter never linger.
        mItems.clear();
        Cursor cursor;
        if (mSearchSn == null) {
            // Without a search, every row of the current type is shown; with one, only the exact
            // jid of that type.
            cursor = getContentResolver().query(RepairDeviceMetaData.CONTENT_URI, null, "device_type=?",
                    new String[]{mType}, null);
        } else {
            cursor = getContentResolver().query(RepairDeviceMetaData.CONTENT_URI, null, "jid=? and device_type=?",
                    new String[]{mSearchSn, mType}, null);
        }
        while (cursor.moveToNext()) {
            try {
                JSONObject jsonObject = new JSONObject();
                // The provider's jid column becomes the "sn" key, which the click handlers and the
                // adapter read.
                jsonObject.put("sn", cursor.getString(cursor.getColumnIndex("jid")));
                // is_out is stored as an integer; only 1 counts as checked out.
                jsonObject.put("isOut", cursor.getInt(cursor.getColumnIndex("is_out")) == 1);
                jsonObject.put("inTime", cursor.getString(cursor.getColumnIndex("in_time")));
                jsonObject.put("outTime", cursor.getString(cursor.getColumnIndex("out_time")));
                jsonObject.put("boxId", cursor.getString(cursor.getColumnIndex("box_id")));
                jsonObject.put("type", cursor.getString(cursor.getColumnIndex("device_type")));
                jsonObject.put("city", cursor.getString(cursor.getColumnIndex("city")));
                mItems.add(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        mAdapter.notifyDataSetChanged();
    }

    private void addXmj(String sn) {
        ContentValues values = new ContentValues();
        // Unused fields get the literal text "null"; the export and the adapter both treat that
        // text as empty.
        values.put("box_id", "null");
        values.put("sn", sn);
        // Times are stored as text holding epoch milliseconds, which the list and the export parse
        // back with Long.valueOf.
        values.put("in_time", Long.toString(System.currentTimeMillis()));
        values.put("out_time", "null");
        values.put("device_type", "0");
        values.put("in_user", User.get(this).getUsername());
        values.put("out_user", "null");
        // Writing is_out false together with out_time and out_user set to "null" means overwriting
        // a checked-out row marks it as inbound again.
        values.put("is_out", false);
        values.put("xmj_num", "0");
        if(mCityType == 1) {
            values.put("city", "长沙");
        } else values.put("city", "宁乡");
        if(mInvsetorName == null){
            values.put("inveator_name", "暂无");
        } else values.put("inveator_name", mInvsetorName);
        // Existence is checked again here because the confirm dialog calls this method directly.
        boolean hasExit = hasExit(sn);
        if (hasExit) {
            // An update selects by jid, so jid is put into the values only for an insert.
            getContentResolver().update(RepairDeviceMetaData.CONTENT_URI, values, "jid=?",
                    new String[]{sn});
        } else {
            values.put("jid", sn);
            getContentResolver().insert(RepairDeviceMetaData.CONTENT_URI, values);
        }
        getItemDevices();
    }

    private void outXmj(String sn) {
        // Only an existing row can be checked out. Scanning out again overwrites out_time and
        // out_user with the latest values.
        boolean hasExit = hasExit(sn);
        if (hasExit) {
            ContentValues values = new ContentValues();
            values.put("is_out", true);
            values.put("out_time", Long.toString(System.currentTimeMillis()));
            values.put("out_user", User.get(this).getUsername());
            getContentResolver().update(RepairDeviceMetaData.CONTENT_URI, values, "jid=?",
                    new String[]{sn});
        } else {
            // With no stored row, a tip asks the user to check the item in first; nothing is
            // written.
            mMsgTipDialog = new MsgTipDialog(RepairListActivity.this, "请先入库小魔夹", new MsgTipDialog.DialogClickListener() {

                @Override
                public void onLeftBtnClick(Dialog dialog) {
                    dialog.dismiss();
                }

                @Override
                public void onRightBtnClick(Dialog dialog, String content) {
                    dialog.dismiss();
                }
            });
            mMsgTipDialog.show();
        }
        // The list reloads in both branches so the darker checked-out background shows up straight
        // away.
        getItemDevices();
    }

    /**
     * Writes a type "1" row like addXmj but with the scanned box id. xmj_num is not written here,
     * so on overwrite the old count stays until getBoxXmj replaces it.
     */
    private void addBox(String sn, String boxId) {
        ContentValues values = new ContentValues();
        values.put("box_id", boxId);
        values.put("sn", sn);
        values.put("in_time", Long.toString(System.currentTimeMillis()));
        values.put("out_time", "null");
        values.put("device_type", "1");
        values.put("in_user", User.get(this).getUsername());
        values.put("out_user", "null");
        values.put("is_out", false);
        if(mCityType == 1) {
            values.put("city", "长沙");
        } else values.put("city", "宁乡");
        if(mInvsetorName == null){
            values.put("inveator_name", "暂无");
        } else values.put("inveator_name", mInvsetorName);
        boolean hasExit = hasExit(sn);
        if (hasExit) {
            getContentResolver().update(RepairDeviceMetaData.CONTENT_URI, values, "jid=?",
                    new String[]{sn});
        } else {
            values.put("jid", sn);
            getContentResolver().insert(RepairDeviceMetaData.CONTENT_URI, values);
        }
        // The list is refreshed before the count request, so the new row appears while the
        // progress dialog is up.
        getItemDevices();
        showDialog("正在获取包装箱小魔夹");
        getBoxXmj(sn, boxId);
    }

    private void outBox(String sn, String boxId) {
        boolean hasExit = hasExit(sn);
        if (hasExit) {
            ContentValues values = new ContentValues();
            values.put("is_out", true);
            values.put("out_time", Long.toString(System.currentTimeMillis()));
            values.put("out_user", User.get(this).getUsername());
            getContentResolver().update(RepairDeviceMetaData.CONTENT_URI, values, "jid=?",
                    new String[]{sn});
        } else {
            mMsgTipDialog = new MsgTipDialog(RepairListActivity.this, "请先入库包装箱", new MsgTipDialog.DialogClickListener() {

                @Override
                public void onLeftBtnClick(Dialog dialog) {
                    dialog.dismiss();
                }

                @Override
                public void onRightBtnClick(Dialog dialog, String content) {
                    dialog.dismiss();
                }
            });
            mMsgTipDialog.show();
        }
        getItemDevices();
    }

    private void getBoxXmj(final String sn, String boxId) {
        Map<String, String> param = new HashMap<>();
        // Asks for page 1 with a limit of 60. The stored count is the length of whatever array
        // comes back.
        param.put("boxid", boxId);
        param.put("limit", "60");
        param.put("page", "1");
        param.put("token", User.get(this).getUserToken());
        ServiceApi.getBoxXmjDevice(param, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string.add_device_request_error, Toast.LENGTH_SHORT)
                                .show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String res = response.body().string();
                    JSONObject json = new JSONObject(res);
                    // optJSONArray gives null when "result" is missing; array.length() then throws
                    // inside the runnable and is caught there.
                    final JSONArray array = json.optJSONArray("result");
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // The dialog is dismissed first, so it closes even when the count
                                // update below fails.
                                disDialog();
                                ContentValues values = new ContentValues();
                                values.put("xmj_num", "" + array.length());
                                // Only xmj_num is written; the list is not reloaded because it
                                // does not show this value.
                                getContentResolver().update(RepairDeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{sn});
                                Toast.makeText(getApplication(), "加载完成", Toast.LENGTH_SHORT).show();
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
                            Toast.makeText(getApplication(), R.string.add_device_analysis_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs off the UI thread. It reads every row, turns each one into display strings and passes
     * them to ExcelUtil to write to a file.
     */
    private void outExcelFactoryDevice() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Files go into an XMJ folder at the root of external storage; mkdirs creates it on first
        // use.
        String filePath = path + "/XMJ";
        File file = new File(filePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        // The file name and the sheet name both start with the current time in mFormat1's pattern,
        // followed by a fixed suffix.
        String newName = "/" + mFormat1.format(System.currentTimeMillis()) + "出入库表.xls";
        String sheetName = mFormat1.format(System.currentTimeMillis()) + "出入库表";
        String fileName = filePath + newName;
        // Eleven header titles, in the order passed to ExcelUtil.initExcel.
        String[] head = {"SN", "箱子ID", "入库时间", "出库时间", "入库人", "出库人", "设备类型",
                "小魔夹数量", "是否出库", "投资人", "投资城市"};
        List<JSONObject> items = new ArrayList<>();
        try {
            // Null selection: every row of both types is exported, whatever the current filter or
            // search.
            Cursor cursor = getContentResolver().query(RepairDeviceMetaData.CONTENT_URI, null, null, null, null);
            while (cursor.moveToNext()) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("sn", cursor.getString(cursor.getColumnIndex("jid")));
                jsonObject.put("boxId", cursor.getString(cursor.getColumnIndex("box_id")));
                String inTime = cursor.getString(cursor.getColumnIndex("in_time"));
                // null, the literal "null" and the empty string all become the placeholder;
                // anything else is parsed as epoch milliseconds and formatted.
                if(inTime == null || inTime.equalsIgnoreCase("null") || inTime.equalsIgnoreCase("")){
                    jsonObject.put("inTime", "暂无");
                } else {
                    jsonObject.put("inTime", mFormat1.format(Long.valueOf(inTime)));
                }
                String outTime = cursor.getString(cursor.getColumnIndex("out_time"));
                if(outTime == null || outTime.equalsIgnoreCase("null") || outTime.equalsIgnoreCase("")){
                    jsonObject.put("outTime", "暂无");
                } else {
                    jsonObject.put("outTime", mFormat1.format(Long.valueOf(outTime)));
                }
                String inUser = cursor.getString(cursor.getColumnIndex("in_user"));
                if(inUser == null || inUser.equalsIgnoreCase("null") || inUser.equalsIgnoreCase("")){
                    jsonObject.put("inUser", "暂无");
                } else {
                    jsonObject.put("inUser", inUser);
                }
                String outUser = cursor.getString(cursor.getColumnIndex("out_user"));
                if(outUser == null || outUser.equalsIgnoreCase("null") || outUser.equalsIgnoreCase("")){
                    jsonObject.put("outUser", "暂无");
                } else {
                    jsonObject.put("outUser", outUser);
                }
                // Type 0 gets the first label; any other number gets the box label.
                int type = Integer.valueOf(cursor.getString(cursor.getColumnIndex("device_type")));
                if (type == 0) {
                    //小魔夹
                    jsonObject.put("type", "小魔夹");
                } else jsonObject.put("type", "包装箱");
                String xmjNum = cursor.getString(cursor.getColumnIndex("xmj_num"));
                // Missing counts export as "0", for example for a box row whose count fetch never
                // succeeded.
                if(xmjNum == null || xmjNum.equalsIgnoreCase("null") || xmjNum.equalsIgnoreCase("")){
                    xmjNum = "0";
                }
                jsonObject.put("xmjNum", xmjNum);
                boolean isOut = cursor.getInt(cursor.getColumnIndex("is_out")) == 1;
                jsonObject.put("isOut", isOut ? "是" : "否");
                String name = cursor.getString(cursor.getColumnIndex("inveator_name"));
                if(name == null || name.equalsIgnoreCase("null") || name.equalsIgnoreCase("")){
                    jsonObject.put("name", "暂无");
                } else {
                    jsonObject.put("name", name);
                }
                String city = cursor.getString(cursor.getColumnIndex("city"));
                if(city == null || city.equalsIgnoreCase("null") || city.equalsIgnoreCase("")){
                    jsonObject.put("city", "暂无");
                } else {
                    jsonObject.put("city", city);
                }
                items.add(jsonObject);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ExcelUtil.initExcel(fileName, head, sheetName);
        ExcelUtil.writeRepairObjListToExcel(items, fileName, this);
        // Dismissing the progress dialog is posted to the UI thread because this method runs in
        // the background.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disDialog();
            }
        });
    }

    private View.OnClickListener mSelectorItemClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.selectorXMJRelativeLayout:
                    // The scan mode and the list filter change together, so the rows shown match
                    // the kind of scan that will be stored.
                    mIsScanXmj = true;
                    mType = "0";
                    mSelectorTextView.setText("小魔夹");
                    mSelectorItemLinearLayout.setVisibility(View.GONE);
                    // Any active search text still applies to the reload.
                    getItemDevices();
                    break;
                case R.id.selectorBoxRelativeLayout:
                    mIsScanXmj = false;
                    mType = "1";
                    mSelectorTextView.setText("包装箱");
                    mSelectorItemLinearLayout.setVisibility(View.GONE);
                    getItemDevices();
                    break;
            }
        }
    };

    private BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions, because the rows have no numeric key of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // Views are inflated only when none is recycled; the ViewHolder kept in the tag saves
            // repeated findViewById calls.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_repair_list, null);
                vh = new ViewHolder();
                vh.numTextView = (TextView) convertView.findViewById(R.id.numTextView);
                vh.snTextView = (TextView) convertView.findViewById(R.id.snTextView);
                vh.phoneTextView = (TextView) convertView.findViewById(R.id.phoneTextView);
                vh.timeTextView = (TextView) convertView.findViewById(R.id.timeTextView);
                vh.cityTextView = (TextView) convertView.findViewById(R.id.cityTextView);
                vh.itemLinearLayout = (LinearLayout) convertView.findViewById(R.id.itemLinearLayout);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            try {
                JSONObject jsonObject = mItems.get(position);
                // Rows are numbered from 1.
                vh.numTextView.setText("" + (position + 1));
                vh.snTextView.setText(jsonObject.optString("sn"));
                String inTime = jsonObject.optString("inTime");
                // The literal "null" stored for an unset time shows the placeholder; otherwise the
                // text is parsed as epoch milliseconds.
                if (inTime == null || inTime.equalsIgnoreCase("null")) {
                    vh.phoneTextView.setText("暂无");
                } else {
                    // The inbound time goes into phoneTextView and the outbound time into
                    // timeTextView.
                    vh.phoneTextView.setText(mFormat.format(Long.valueOf(inTime)));
                }
                String outTime = jsonObject.optString("outTime");
                if (outTime == null || outTime.equalsIgnoreCase("null")) {
                    vh.timeTextView.setText("暂无");
                } else {
                    vh.timeTextView.setText(mFormat.format(Long.valueOf(jsonObject.optString("outTime"))));
                }
                // Checked-out rows get the dark background and all others the white one; both
                // branches set it, so recycled views never keep the wrong one.
                if (jsonObject.optBoolean("isOut")) {
                    vh.itemLinearLayout.setBackgroundResource(R.drawable.rounded_rectangle_item_investor_dark_bg);
                } else {
                    vh.itemLinearLayout.setBackgroundResource(R.drawable.rounded_rectangle_item_investor_white_bg);
                }
                String city = jsonObject.optString("city");
                if (city == null || city.equalsIgnoreCase("null")) {
                    vh.cityTextView.setText("暂无");
                } else {
                    vh.cityTextView.setText(city);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    };

    /**
     * Holds one row's views so getView can reuse them.
     */
    class ViewHolder {
        TextView numTextView, snTextView, phoneTextView, timeTextView, cityTextView;
        LinearLayout itemLinearLayout;
    }
}
