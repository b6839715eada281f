/*
 * Shows one place passed in as a JSON string extra, then loads that place's devices from the
 * server on every resume and sorts them into three lists, each with its own adapter and count
 * header. onCreate parses the extra and keeps the place id. onResume empties the lists and calls
 * getFieldListNew, whose OkHttp callback builds new lists off the UI thread and swaps them into
 * the fields on the UI thread before notifying the adapters. The scan button starts a QR scanner
 * for a result, and a successful scan is rebroadcast as "scan_qr_success" before the screen
 * closes. The navigation button hands the place JSON and the position held statically by
 * NormalNewMainActivity to MainUitl.showLocation.
 */
package com.dortevex.xmj.field;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.ScanQRActivity;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.NormalNewMainActivity;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.login.LoginActivity;
import com.dortevex.xmj.util.LocationUtil;
import com.dortevex.xmj.util.MainUitl;
import com.dortevex.xmj.widget.ListViewForScrollView;
import com.dortevex.xmj.widget.MsgTipDialog;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows one place taken from the "com.dortevex.EXTRA_ORDER_INFO" extra, with its devices split
 * into cabinet, umbrella and convenience lists. Scan results from here are handed on by broadcast.
 */
public class FieldNormalDetailsActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout mBlackRelativeLayout; //返回背景
    private ImageView mIconImageView;
    private TextView mNameTextView;
    private TextView mAddressTextView;
    private RelativeLayout mNavigationImageView; //导航
    private TextView mDistanceTextView; //距离

    private RelativeLayout mScanRelativeLayout; //扫码

    private LinearLayout mCabinetNumLinearLayout;
    private TextView mCabinetNumTextView;
    private ListViewForScrollView mCabinetListView;

    private LinearLayout mUmbrellaNumLinearLayout;
    private TextView mUmbrellaNumTextView;
    private ListViewForScrollView mUmbrellaListView;

    private LinearLayout mConvenienceNumLinearLayout;
    private TextView mConvenienceNumTextView;
    private ListViewForScrollView mConvenienceListView;

    /**
     * Request code that ties the scanner's result in onActivityResult back to the scan button;
     * results for any other code are ignored.
     */
    private static final int REQUEST_MAC_CODE = 0x370;

    /**
     * Only one progress dialog is tracked at a time, because showDialog dismisses and replaces any
     * dialog that is still showing.
     */
    private MyProgressDialog mMyProgressDialog; //加载和提示dialog
    private MsgTipDialog mMsgTipDialog;


    /**
     * Parsed intent extra. It stays null if parsing in onCreate fails, and then the navigation
     * click throws on it, which its catch logs.
     */
    private JSONObject mDeviceJosn;
    /**
     * Sent as entity.placeid in every list request. It stays null if parsing failed, and
     * org.json's put with a null value drops the key, so the entity is then sent without a
     * placeid.
     */
    private String mPlaceid;

    /**
     * The three lists back the three adapters. They are written only on the UI thread, by onResume
     * and by the runOnUiThread block of the list response.
     */
    private ArrayList<JSONObject> mCabinetList = new ArrayList<JSONObject>(); //机柜list
    private ArrayList<JSONObject> mUmbrellaList = new ArrayList<JSONObject>(); //伞柜list
    private ArrayList<JSONObject> mConvenienceList = new ArrayList<JSONObject>(); //便民柜list

    private int mCodeTimeOut;
    /**
     * Created together with the activity on the main thread, so runnables posted through it, such
     * as the one in delayedDisDialog, run on the UI thread.
     */
    private Handler mHandler = new Handler();

    private String mSn;


    /**
     * Adapters are attached before the extra is parsed, so the list views already have empty data
     * even if parsing fails. Listeners are set after the try block, so the buttons still work when
     * the header could not be filled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_field_normal_details);
        // Lets the layout draw behind the status bar and makes that bar transparent. This runs
        // only on API 21 and above, the level at which setStatusBarColor exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            /**
             * 将状态栏设置成透明色，setStatusBarColor也需要Android5.0以上才有效果
             */
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        hideToolBar();
        findviews();

        mCabinetListView.setAdapter(mCabinetAdapter);
        mUmbrellaListView.setAdapter(mUmbrellaAdapter);
        mConvenienceListView.setAdapter(mConvenienceAdapter);

        try {
            // Every header value comes from the "placeExt" object. If the extra is malformed or
            // that object is missing, the first failing call throws and the remaining header texts
            // are skipped.
            mDeviceJosn = new JSONObject(getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_INFO"));
            mPlaceid = mDeviceJosn.optJSONObject("placeExt").optString("placeid");
            mNameTextView.setText(mDeviceJosn.optJSONObject("placeExt").optString("name"));
            mAddressTextView.setText(mDeviceJosn.optJSONObject("placeExt").optString("address"));
            // The distance is read as an int (0 when the key is absent) and is formatted by
            // LocationUtil.getDistanceForKm.
            mDistanceTextView.setText(LocationUtil.getDistanceForKm(mDeviceJosn.optJSONObject("placeExt").optInt("distance")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        mBlackRelativeLayout.setOnClickListener(this);
        mScanRelativeLayout.setOnClickListener(this);
        mNavigationImageView.setOnClickListener(this);
    }


    /**
     * Runs after onCreate on first start and again on every return, so the initial load happens
     * here, not in onCreate. The lists are cleared and the adapters notified before the request
     * goes out, so rows from an earlier visit are not shown while it is in flight. The headers
     * keep their text and visibility until a response arrives.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mCabinetList.clear();
        mUmbrellaList.clear();
        mConvenienceList.clear();
        mCabinetAdapter.notifyDataSetChanged();
        mUmbrellaAdapter.notifyDataSetChanged();
        mConvenienceAdapter.notifyDataSetChanged();
        getFieldListNew();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disDialog();
        if (mMsgTipDialog != null) {
            mMsgTipDialog.dismiss();
        }
    }

    /**
     * Only an OK result for the scanner request is handled. The scanned text is rebroadcast with
     * action "scan_qr_success" and extra "scan_result_info", and this screen then finishes. If
     * anything in the try throws, the toast is shown and the screen stays open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_MAC_CODE) {
                try {
                    String result = data.getStringExtra("result");
                    Intent intent = new Intent("scan_qr_success");
                    intent.putExtra("scan_result_info", result);
                    FieldNormalDetailsActivity.this.sendBroadcast(intent);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplication(), "二维码有误", Toast.LENGTH_SHORT).show();
                }

            }
        }
    }


    /**
     * Must run after setContentView and before the adapter and listener calls in onCreate, because
     * those calls use the fields it fills.
     */
    private void findviews() {
        mBlackRelativeLayout = (RelativeLayout) findViewById(R.id.blackRelativeLayout);
        mIconImageView = (ImageView) findViewById(R.id.iconImageView);
        mNameTextView = (TextView) findViewById(R.id.nameTextView);
        mAddressTextView = (TextView) findViewById(R.id.addressTextView);
        mNavigationImageView = (RelativeLayout) findViewById(R.id.navigationImageView);
        mDistanceTextView = (TextView) findViewById(R.id.distanceTextView);
        mCabinetNumLinearLayout = (LinearLayout) findViewById(R.id.cabinetNumLinearLayout);
        mCabinetNumTextView = (TextView) findViewById(R.id.cabinetNumTextView);
        mCabinetListView = (ListViewForScrollView) findViewById(R.id.cabinetListView);
        mUmbrellaNumLinearLayout = (LinearLayout) findViewById(R.id.umbrellaNumLinearLayout);
        mUmbrellaNumTextView = (TextView) findViewById(R.id.umbrellaNumTextView);
        mUmbrellaListView = (ListViewForScrollView) findViewById(R.id.umbrellaListView);
        mConvenienceNumLinearLayout = (LinearLayout) findViewById(R.id.convenienceNumLinearLayout);
        mConvenienceNumTextView = (TextView) findViewById(R.id.convenienceNumTextView);
        mConvenienceListView = (ListViewForScrollView) findViewById(R.id.convenienceListView);
        mScanRelativeLayout = (RelativeLayout) findViewById(R.id.scanRelativeLayout);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.navigationImageView: //导航
                try {
                    // optJSONObject returns the object held inside mDeviceJosn, so the added
                    // markType key stays in the stored place data for later clicks. If placeExt is
                    // absent this throws, and the catch just logs it.
                    JSONObject json = mDeviceJosn.optJSONObject("placeExt");
                    json.put("markType", "cabinet");
                    // The current latitude and longitude are read from static fields of
                    // NormalNewMainActivity, so they hold whatever that activity last stored in
                    // them.
                    MainUitl.showLocation(FieldNormalDetailsActivity.this, json, NormalNewMainActivity.mCurrentLatitude, NormalNewMainActivity.mCurrentLongitude);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.scanRelativeLayout: //扫码
                // The login screen opens only when both the user id and the token are null. In
                // every other case the scanner starts for a result that comes back to
                // onActivityResult with REQUEST_MAC_CODE.
                if (User.get(FieldNormalDetailsActivity.this).getUserId() == null && User.get(FieldNormalDetailsActivity.this).getUserToken() == null) {
                        Intent intent3 = new Intent(this, LoginActivity.class);
                        startActivity(intent3);
                } else {
                    Intent intent = new Intent(this, ScanQRActivity.class);
                    startActivityForResult(intent, REQUEST_MAC_CODE);
                }
                break;

            case R.id.blackRelativeLayout: //返回
                finish();
                break;

        }
    }

    /**
     * 进度条对话框显示
     *
     * @param msg
     */
    private void showDialog(String msg) {
        // Any dialog still showing is dismissed before a new one is created, so the field never
        // loses track of a visible progress dialog.
        if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
            mMyProgressDialog.dismiss();
        }
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    /**
     * 进度条中加图标，进入终边状态
     *
     * @param icon
     */
    private void setDialogImage(int icon) {
        if (mMyProgressDialog != null) {
            // Does nothing when no dialog has been created yet. Otherwise
            // setMessageRunnable(false) is called before the icon is set.
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(icon);
        }
    }

    /**
     * 设置对话框消息
     *
     * @param msg
     */
    private void setDialogMsg(String msg) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessage(msg);
        }
    }

    /**
     * The dismissal runs 1000 ms later on the UI thread through mHandler. disDialog's null check
     * and try block also cover the case where onDestroy has already dismissed the dialog by then.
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
     * 取消进度条对话框
     */
    private void disDialog() {
        // A failure inside dismiss is only logged, so callers such as onDestroy carry on.
        try {
            if (mMyProgressDialog != null) {
                mMyProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 提示框对话框（步骤提示）
     *
     * @param msg
     */
    private void showMsgDialog(String msg) {
        // Both buttons only close the dialog. Each call builds a new dialog, and the field keeps
        // only the latest one, which is the one onDestroy dismisses.
        mMsgTipDialog = new MsgTipDialog(this, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String msg) {
                dialog.dismiss();
            }
        }, msg);
        mMsgTipDialog.show();
    }



    /**
     * Sends the body {"current":"1","size":"20","entity":{"placeid":mPlaceid}}, with both numbers
     * as strings, together with the user's token. It asks only for page 1 with size 20, and no
     * further pages are requested. Errors while building the request are caught and logged, and
     * then no request is made.
     */
    private void getFieldListNew() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("current", "1");
            jsonObject.put("size", "20");

            JSONObject jsonObject2 = new JSONObject();
            jsonObject2.put("placeid", mPlaceid);
            jsonObject.put("entity", jsonObject2);

            ServiceApi.getFieldDeviceList(User.get(FieldNormalDetailsActivity.this).getUserToken(), jsonObject.toString(), new Callback() {

                // On failure nothing is refreshed. After the clear in onResume the lists are
                // empty, but the headers keep what they last showed until the next
                // successful load.
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Records are sorted into local lists on the OkHttp callback thread. The field
                    // lists, views and adapters are touched only inside runOnUiThread below.
                    try {
                        final ArrayList<JSONObject> cabinets = new ArrayList<JSONObject>();
                        final ArrayList<JSONObject> umbrellas = new ArrayList<JSONObject>();
                        final ArrayList<JSONObject> conveniences = new ArrayList<JSONObject>();
                        // The whole body is read once as a string. A body that is not JSON throws,
                        // and the lists stay as onResume left them.
                        JSONObject json = new JSONObject(response.body().string());
                        JSONArray array = json.optJSONArray("records");
                        // A missing or empty "records" array leaves all three local lists empty,
                        // so the UI block below hides all three headers.
                        if (array != null && array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jsonObject = array.optJSONObject(i);
                                // The order of checks decides the list. First, a product.type of
                                // "cabinet" in any case sends the record to the cabinet list.
                                // Next, a product.name of "convenience" sends it to the
                                // convenience list. Every other record goes to the umbrella list.
                                // For example, type "CABINET" with name "convenience" counts as a
                                // cabinet. A record without a product object throws here, and the
                                // whole response is dropped.
                                if (jsonObject.optJSONObject("product").optString("type").equalsIgnoreCase("cabinet")) {
                                    cabinets.add(jsonObject);
                                } else if (jsonObject.optJSONObject("product").optString("name").equalsIgnoreCase("convenience")) {
                                    conveniences.add(jsonObject);
                                } else {
                                    umbrellas.add(jsonObject);
                                }
                            }
                        }

                        // The fresh contents are swapped in here, so changes to adapter data and
                        // the notifyDataSetChanged calls both happen on the UI thread.
                        FieldNormalDetailsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mCabinetList.clear();
                                mCabinetList.addAll(cabinets);
                                mUmbrellaList.clear();
                                mUmbrellaList.addAll(umbrellas);
                                mConvenienceList.clear();
                                mConvenienceList.addAll(conveniences);

                                // A header is visible only when its list has at least one record.
                                // The count text for three records reads "(3台)".
                                mCabinetNumLinearLayout.setVisibility(mCabinetList.size() > 0 ? View.VISIBLE : View.GONE);
                                mUmbrellaNumLinearLayout.setVisibility(mUmbrellaList.size() > 0 ? View.VISIBLE : View.GONE);
                                mConvenienceNumLinearLayout.setVisibility(mConvenienceList.size() > 0 ? View.VISIBLE : View.GONE);
                                mCabinetNumTextView.setText("(" + mCabinetList.size() + "台)");
                                mUmbrellaNumTextView.setText("(" + mUmbrellaList.size() + "台)");
                                mConvenienceNumTextView.setText("(" + mConvenienceList.size() + "台)");

                                mCabinetAdapter.notifyDataSetChanged();
                                mUmbrellaAdapter.notifyDataSetChanged();
                                mConvenienceAdapter.notifyDataSetChanged();

                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds cabinet rows. The device number and location come from the record's "sharedpanel"
     * object, the count row is shown and the status row is hidden.
     */
    private BaseAdapter mCabinetAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return mCabinetList.size();
        }

        @Override
        public Object getItem(int position) {
            return mCabinetList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                // The row is inflated without a parent. Its holder is stored as the view's tag, so
                // recycled rows skip the findViewById lookups.
                convertView = getLayoutInflater().inflate(R.layout.item_field_normal_details, null);
                viewHolder = new ViewHolder();
                viewHolder.snTipTextView = (TextView) convertView.findViewById(R.id.snTipTextView);
                viewHolder.snTextView = (TextView) convertView.findViewById(R.id.snTextView);
                viewHolder.numLinearLayout = (LinearLayout) convertView.findViewById(R.id.numLinearLayout);
                viewHolder.leaseNumTextView = (TextView) convertView.findViewById(R.id.leaseNumTextView);
                viewHolder.rentNumTextView = (TextView) convertView.findViewById(R.id.rentNumTextView);
                viewHolder.statusLinearLayout = (LinearLayout) convertView.findViewById(R.id.statusLinearLayout);
                viewHolder.statusTextView = (TextView) convertView.findViewById(R.id.statusTextView);
                viewHolder.addressTextView = (TextView) convertView.findViewById(R.id.addressTextView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            try {
                JSONObject jsonObject = mCabinetList.get(position);
                viewHolder.snTipTextView.setText("机柜");
                viewHolder.snTextView.setText(jsonObject.optJSONObject("sharedpanel").optString("panelequipmentsn")); //设备编号
                viewHolder.numLinearLayout.setVisibility(View.VISIBLE);
                viewHolder.statusLinearLayout.setVisibility(View.GONE);
                viewHolder.addressTextView.setText(jsonObject.optJSONObject("sharedpanel").optString("location"));
                // The counts arrive as strings and are parsed with Integer.valueOf. optString
                // gives "" for a missing key, which throws NumberFormatException. The catch then
                // skips the rest of the binding, so the count texts keep whatever the recycled
                // view last showed.
                int capacty = Integer.valueOf(jsonObject.optString("socketnum")).intValue();
                int reusableQuantity = Integer.valueOf(jsonObject.optString("articlenum"));
                int leaseReusableQuantity = Integer.valueOf(jsonObject.optString("idlesocketnum"));
                viewHolder.leaseNumTextView.setText(reusableQuantity + "");
                // A negative value is drawn in red. Zero and positive values use the fixed color
                // constant, so for example -1 shows in red and 0 does not.
                viewHolder.leaseNumTextView.setTextColor(reusableQuantity < 0 ? Color.RED : 0xff26b53c);
                viewHolder.rentNumTextView.setText(leaseReusableQuantity + "");
                viewHolder.rentNumTextView.setTextColor(leaseReusableQuantity < 0 ? Color.RED : 0xff26b53c);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }
    };

    /**
     * Binds umbrella rows the same way as the cabinet adapter, over mUmbrellaList, with each row
     * labeled 伞柜.
     */
    private BaseAdapter mUmbrellaAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return mUmbrellaList.size();
        }

        @Override
        public Object getItem(int position) {
            return mUmbrellaList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_field_normal_details, null);
                viewHolder = new ViewHolder();
                viewHolder.snTipTextView = (TextView) convertView.findViewById(R.id.snTipTextView);
                viewHolder.snTextView = (TextView) convertView.findViewById(R.id.snTextView);
                viewHolder.numLinearLayout = (LinearLayout) convertView.findViewById(R.id.numLinearLayout);
                viewHolder.leaseNumTextView = (TextView) convertView.findViewById(R.id.leaseNumTextView);
                viewHolder.rentNumTextView = (TextView) convertView.findViewById(R.id.rentNumTextView);
                viewHolder.statusLinearLayout = (LinearLayout) convertView.findViewById(R.id.statusLinearLayout);
                viewHolder.statusTextView = (TextView) convertView.findViewById(R.id.statusTextView);
                viewHolder.addressTextView = (TextView) convertView.findViewById(R.id.addressTextView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            try {
                JSONObject jsonObject = mUmbrellaList.get(position);
                viewHolder.snTipTextView.setText("伞柜");
                viewHolder.snTextView.setText(jsonObject.optJSONObject("sharedpanel").optString("panelequipmentsn")); //设备编号
                viewHolder.numLinearLayout.setVisibility(View.VISIBLE);
                viewHolder.statusLinearLayout.setVisibility(View.GONE);
                viewHolder.addressTextView.setText(jsonObject.optJSONObject("sharedpanel").optString("location"));
                int capacty = Integer.valueOf(jsonObject.optString("socketnum")).intValue();
                int reusableQuantity = Integer.valueOf(jsonObject.optString("articlenum"));
                int leaseReusableQuantity = Integer.valueOf(jsonObject.optString("idlesocketnum"));
                viewHolder.leaseNumTextView.setText(reusableQuantity + "");
                viewHolder.leaseNumTextView.setTextColor(reusableQuantity < 0 ? Color.RED : 0xff26b53c);
                viewHolder.rentNumTextView.setText(leaseReusableQuantity + "");
                viewHolder.rentNumTextView.setTextColor(leaseReusableQuantity < 0 ? Color.RED : 0xff26b53c);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }
    };

    /**
     * Binds convenience rows. The count row is hidden and the status row is shown instead.
     */
    private BaseAdapter mConvenienceAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mConvenienceList.size();
        }

        @Override
        public Object getItem(int position) {
            return mConvenienceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_field_normal_details, null);
                viewHolder = new ViewHolder();
                viewHolder.snTipTextView = (TextView) convertView.findViewById(R.id.snTipTextView);
                viewHolder.snTextView = (TextView) convertView.findViewById(R.id.snTextView);
                viewHolder.numLinearLayout = (LinearLayout) convertView.findViewById(R.id.numLinearLayout);
                viewHolder.leaseNumTextView = (TextView) convertView.findViewById(R.id.leaseNumTextView);
                viewHolder.rentNumTextView = (TextView) convertView.findViewById(R.id.rentNumTextView);
                viewHolder.statusLinearLayout = (LinearLayout) convertView.findViewById(R.id.statusLinearLayout);
                viewHolder.statusTextView = (TextView) convertView.findViewById(R.id.statusTextView);
                viewHolder.addressTextView = (TextView) convertView.findViewById(R.id.addressTextView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            try {
                JSONObject jsonObject = mConvenienceList.get(position);
                viewHolder.snTipTextView.setText("便民柜");
                viewHolder.snTextView.setText(jsonObject.optJSONObject("sharedpanel").optString("panelequipmentsn")); //设备编号
                viewHolder.numLinearLayout.setVisibility(View.GONE);
                viewHolder.statusLinearLayout.setVisibility(View.VISIBLE);
                viewHolder.addressTextView.setText(jsonObject.optJSONObject("sharedpanel").optString("location"));
                // The counts are still parsed and written into the hidden views. A parse failure
                // throws before the status text and the label color are set, so those keep their
                // recycled values.
                int capacty = Integer.valueOf(jsonObject.optString("socketnum")).intValue();
                int reusableQuantity = Integer.valueOf(jsonObject.optString("articlenum"));
                int leaseReusableQuantity = Integer.valueOf(jsonObject.optString("idlesocketnum"));
                viewHolder.leaseNumTextView.setText(reusableQuantity + "");
                viewHolder.leaseNumTextView.setTextColor(reusableQuantity < 0 ? Color.RED : 0xff26b53c);
                viewHolder.rentNumTextView.setText(leaseReusableQuantity + "");
                viewHolder.rentNumTextView.setTextColor(leaseReusableQuantity < 0 ? Color.RED : 0xff26b53c);
                // When reached, the status is always the fixed text 正常, whatever the record holds,
                // and the label takes the fixed color. Only this adapter sets that color, and each
                // adapter has its own ListView, so its rows are never recycled into the other two
                // lists.
                viewHolder.statusTextView.setText("正常");
                viewHolder.snTipTextView.setTextColor(0xff26b53c);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }
    };


    /**
     * Caches the row's child views. All three adapters share this one holder shape because they
     * inflate the same item layout. It is an inner, non-static class, so each holder keeps a
     * reference to the activity.
     */
    class ViewHolder {
        TextView snTipTextView;
        TextView snTextView;
        LinearLayout numLinearLayout;
        TextView leaseNumTextView;
        TextView rentNumTextView;
        LinearLayout statusLinearLayout;
        TextView statusTextView;
        TextView addressTextView;
    }

}
