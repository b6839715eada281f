/*
 * Shows the signed-in user's "more" screen. It turns the stored role string into a role code from
 * 0 to 8, and that code picks the grid of feature entries, the role label and the current role in
 * the switch dialog. onCreate parses the role and builds the grid once. onResume re-reads the
 * role, the local nickname and avatar, and the wallet balances fetched over HTTP, whose callbacks
 * post their results back with runOnUiThread. Tapping a grid cell starts an intent keyed by that
 * entry's type. Tapping the user area opens a role switch that calls the server and, on success,
 * tears down devices, Bluetooth and the chat client before opening SwitchActivity. Long-pressing
 * the balance toggles a test-profit mode kept on User.
 */
package com.dortevex.xmj.activity;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.cabinet.CabinetDispatchPositionActivity;
import com.dortevex.xmj.device.BluetoothControl;
import com.dortevex.xmj.device.DeviceMetaData;
import com.dortevex.xmj.device.DeviceProvider;
import com.dortevex.xmj.device.LeProxy;
import com.dortevex.xmj.userinfo.UserInfoActivity;
import com.dortevex.xmj.userinfo.UserInfoMetaData;
import com.dortevex.xmj.userinfo.UserInfoUtil;
import com.dortevex.xmj.util.ImageLoaderUtil;
import com.dortevex.xmj.util.MainUitl;
import com.dortevex.xmj.widget.MyProgressDialog;
import com.dortevex.xmj.widget.OpenTestProfitDialog;
import com.dortevex.xmj.widget.SwitchTestProfitTypeDialog;
import com.dortevex.xmj.widget.SwitchUserDialog;

import io.rong.imkit.RongIM;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the click, grid item click and long-click listener, so each handler below
 * tells its sources apart by view id.
 */
public class InvestorMoreActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener {
    private RelativeLayout mBlackRelativeLayout;
    private ImageView mUserIconImageView;
    private TextView mUserNameTextView;
    private RelativeLayout mUserRelativeLayout;
    private TextView mUserTypeTextView;
    private LinearLayout mBalanceLinearLayout;
    private TextView mBalanceTextView;
    private TextView mUmbrellaBalanceTextView;
    private GridView mGridView;

    /**
     * Holds only the newest progress dialog. showDialog replaces it on each call, and disDialog
     * dismisses whichever one is stored.
     */
    private MyProgressDialog mMyProgressDialog;
    private SwitchUserDialog mSwitchUserDialog;
    private OpenTestProfitDialog mOpenTestProfitDialog;
    private SwitchTestProfitTypeDialog mSwitchTestProfitTypeDialog;

    /**
     * Grid entries, one Bundle each, with keys "type", "name" and "typeIcon". Padding entries
     * carry only a null "name". After getHomeDeviceTypes runs, the size is a multiple of 3.
     */
    private List<Bundle> mTypes = new ArrayList<>();

    /**
     * Role code from 0 to 8, landlord and repairman both mapping to 2. It keeps the int default 0
     * when onCreate's parsing throws or no role string matches. In onResume, a non-matching role
     * leaves the previous value.
     */
    private int mUserType;

    /**
     * Parsed user info, used for role lookups and role ids. It stays null if onCreate's parsing
     * throws, which switchUser checks before reading role ids.
     */
    private JSONArray mUserArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_investor_more);

        // Each branch calls UserInfoUtil.getUserType again and compares ignoring case. An
        // exception, such as a null result reaching equalsIgnoreCase, goes to the catch and leaves
        // mUserType unchanged.
        try {
            mUserArray = new JSONArray(User.get(InvestorMoreActivity.this).getUserInfo());
            if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_ROLE)) {
                //普通用户
                mUserType = 0;
            } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_INVESTOR)) {
                //投资人
                mUserType = 1;
            } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_LANDLORD) || UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_REPAIRMAN)) {
                //工长和房东
                mUserType = 2;
            } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_PARTNER)) {
                //城市合伙人
                mUserType = 3;
            } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_TESTER)) {
                //测试员用户
                mUserType = 4;
            } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_SHIPPER)) {
                //出货员用户
                mUserType = 5;
            } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_DISPATCHER)) {
                //调度员用户
                mUserType = 6;
            } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_FIELDREPAIRMAN)) {
                //现场维修员用户
                mUserType = 7;
            } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_FTYREPAIRMAN)) {
                //工厂维修员用户
                mUserType = 8;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // On API 21 and above, content is laid out behind a transparent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //透明状态栏
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        hideToolBar();

        // This must run after mUserType is set, because the role code picks the string array. The
        // grid is built only here, so a role change seen later in onResume updates the label but
        // not the grid entries.
        getHomeDeviceTypes();

        mBlackRelativeLayout = (RelativeLayout) findViewById(R.id.blackRelativeLayout);
        mUserIconImageView = (ImageView) findViewById(R.id.userIconImageView);
        mUserNameTextView = (TextView) findViewById(R.id.userNameTextView);
        mUserRelativeLayout = (RelativeLayout) findViewById(R.id.userRelativeLayout);
        mUserTypeTextView = (TextView) findViewById(R.id.userTypeTextView);
        mBalanceLinearLayout = (LinearLayout) findViewById(R.id.balanceLinearLayout);
        mBalanceTextView = (TextView) findViewById(R.id.balanceTextView);
        mUmbrellaBalanceTextView = (TextView) findViewById(R.id.umbrellaBalanceTextView);
        mGridView = (GridView) findViewById(R.id.gridView);

        // Role 0 has no branch, so the label keeps whatever text the layout gives it.
        if (mUserType == 1) {
            mUserTypeTextView.setText(R.string.user_setting_switch_investment_user);
        } else if (mUserType == 2) {
            mUserTypeTextView.setText(R.string.user_setting_switch_field_user);
        } else if (mUserType == 3) {
            mUserTypeTextView.setText(R.string.user_setting_switch_city_user);
        } else if (mUserType == 4) {
            mUserTypeTextView.setText("测试员");//测试员用户
        }  else if (mUserType == 5) {
            mUserTypeTextView.setText("出货员");//出货员用户
        }  else if (mUserType == 6) {
            mUserTypeTextView.setText("调度员");//调度员用户
        }  else if (mUserType == 7) {
            mUserTypeTextView.setText("现场维修员");//现场维修员用户
        }  else if (mUserType == 8) {
            mUserTypeTextView.setText("工厂维修员");//工厂维修员用户
        }


        // mTypes is already filled by getHomeDeviceTypes at this point, so the first layout pass
        // shows the full grid.
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);

        mBlackRelativeLayout.setOnClickListener(this);
        mUserIconImageView.setOnClickListener(this);
        mUserRelativeLayout.setOnClickListener(this);
        mBalanceLinearLayout.setOnLongClickListener(this);


        // The username is shown first; getDBUserInfo in onResume replaces it with the stored
        // nickname when one exists.
        mUserNameTextView.setText(User.get(this).getUsername());
        MainUitl.getUserTypeList(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each of these methods catches its own exceptions, so a failing local query does not stop
        // the wallet request.
        try {
            getDBUserInfo();
            getNewWalletInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Repeats onCreate's mapping on every resume so the label follows role changes. Unlike
            // onCreate, the label is set inside each branch, and role 0 leaves the old label text
            // in place.
            mUserArray = new JSONArray(User.get(InvestorMoreActivity.this).getUserInfo());
            if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_ROLE)) {
                //普通用户
                mUserType = 0;
            } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_INVESTOR)) {
                //投资人
                mUserType = 1;
                mUserTypeTextView.setText(R.string.user_setting_switch_investment_user);
            } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_LANDLORD) || UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_REPAIRMAN)) {
                //工长和房东
                mUserType = 2;
                mUserTypeTextView.setText(R.string.user_setting_switch_field_user);
            } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_PARTNER)) {
                //城市合伙人
                mUserType = 3;
                mUserTypeTextView.setText(R.string.user_setting_switch_city_user);
            } else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_TESTER)) {
                //测试员用户
                mUserType = 4;
                mUserTypeTextView.setText("测试员");//测试员用户
            }  else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_SHIPPER)) {
                //出货员用户
                mUserType = 5;
                mUserTypeTextView.setText("出货员");//出货员用户
            }  else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_DISPATCHER)) {
                //调度员用户
                mUserType = 6;
                mUserTypeTextView.setText("调度员");//调度员用户
            }  else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_FIELDREPAIRMAN)) {
                //现场维修员用户
                mUserType = 7;
                mUserTypeTextView.setText("现场维修员");//现场维修员用户
            }  else if (UserInfoUtil.getUserType(mUserArray).equalsIgnoreCase(UserInfoUtil.TYPE_FTYREPAIRMAN)) {
                //工厂维修员用户
                mUserType = 8;
                mUserTypeTextView.setText("工厂维修员");//工厂维修员用户
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the test-profit dialogs so they do not outlive the activity's window. Both
        // fields are null when those dialogs were never opened.
        if (mOpenTestProfitDialog != null) {
            mOpenTestProfitDialog.dismiss();
        }
        if (mSwitchTestProfitTypeDialog != null) {
            mSwitchTestProfitTypeDialog.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        // The three registered views are told apart by id, and any other id is ignored.
        switch (view.getId()) {
            case R.id.blackRelativeLayout:
                onBackPressed();
                break;

            case R.id.userIconImageView:
                startActivity(new Intent(InvestorMoreActivity.this, UserInfoActivity.class));
                break;

            case R.id.userRelativeLayout:
                showSwitchDialog();
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The position indexes mTypes directly. A padding cell has no "type", so getString
            // returns null and equalsIgnoreCase throws; the catch below swallows it, and tapping a
            // blank cell does nothing.
            Bundle bundle = mTypes.get(position);
            if (bundle.getString("type").equalsIgnoreCase("cabinet")) {
                // Only the dispatcher role (6) opens the cabinet entry as an explicit activity;
                // every other role takes the same implicit-intent path used for the other entries.
                if (mUserType == 6) {
                    startActivity(new Intent(this, CabinetDispatchPositionActivity.class));
                } else {
                    Intent intent = new Intent();
                    intent.setDataAndType(Uri.parse("iot://" + getString(R.string.xmpp_host)), "application/" + bundle.getString("type"));
                    intent.setPackage(this.getPackageName());
                    startActivity(intent);
                }
            } else {
                Intent intent = new Intent();
                // The MIME subtype is the entry's "type" string as read from the resource array.
                intent.setDataAndType(Uri.parse("iot://" + getString(R.string.xmpp_host)), "application/" + bundle.getString("type"));

                // When IS_NEW_APP is set, the "factororder" entry is redirected to the
                // "application/newfactororder" type, with the same data URI.
                if (bundle.getString("type").equalsIgnoreCase("factororder") && MyApplication.IS_NEW_APP) {
                    intent.setDataAndType(Uri.parse("iot://" + getString(R.string.xmpp_host)), "application/newfactororder");
                }

                intent.setPackage(this.getPackageName());
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.balanceLinearLayout) {
            showTestProfitDialog();
        }
        // Returning false leaves the long press unconsumed, so it is not marked as handled after
        // the dialog opens.
        return false;
    }

    private void getHomeDeviceTypes() {
        // The investor array is the starting value, so codes 0 and 1, and any code above 8, all
        // get the investor entries.
        String[] types = getResources().getStringArray(R.array.investor_more_item);
        if (mUserType == 1) {
            types = getResources().getStringArray(R.array.investor_more_item);
        } else if (mUserType == 2) {
            types = getResources().getStringArray(R.array.landlord_more_item);
        } else if (mUserType == 3) {
            types = getResources().getStringArray(R.array.city_more_item);
        } else if (mUserType == 4) {
            types = getResources().getStringArray(R.array.test_more_item);//测试员用户
        }  else if (mUserType == 5) {
            types = getResources().getStringArray(R.array.factory_more_item);//出货员用户
        }  else if (mUserType == 6) {
            types = getResources().getStringArray(R.array.dispatch_more_item);//调度员用户
        }  else if (mUserType == 7) {
            types = getResources().getStringArray(R.array.repair_more_item);//现场维修员用户
        }  else if (mUserType == 8) {
            types = getResources().getStringArray(R.array.factory_repair_more_item);//工厂维修员用户
        }

        if (types != null) {
            // The flat array is read in triples: type, name, icon name. The bound length - 2 drops
            // a trailing one or two leftover strings. For example, 10 strings give i = 0, 3, 6 and
            // three entries, and the tenth string is ignored.
            for (int i = 0; i < types.length - 2; i += 3) {
                Bundle bundle = new Bundle();
                bundle.putString("type", types[i]);
                bundle.putString("name", types[i + 1]);
                bundle.putString("typeIcon", types[i + 2]);
                mTypes.add(bundle);
            }

            // Pads the list to a multiple of 3 with blank entries. For example, 7 entries leave 7
            // % 3 = 1, so two blanks are added for 9; 8 entries get one blank. getView draws these
            // blanks as empty white cells.
            if (mTypes.size() % 3 != 0) {
                if (mTypes.size() % 3 == 1) {
                    Bundle bundle = new Bundle();
                    bundle.putString("name", null);

                    Bundle bundle2 = new Bundle();
                    bundle2.putString("name", null);

                    mTypes.add(bundle);
                    mTypes.add(bundle2);
                } else if (mTypes.size() % 3 == 2) {
                    Bundle bundle = new Bundle();
                    bundle.putString("name", null);
                    mTypes.add(bundle);
                }
            }
        }
    }

    private void getDBUserInfo() {
        try {
            // Looks up the local user-info row whose phone column equals the username. A null
            // cursor throws in moveToFirst and is caught here.
            Cursor cursor = getContentResolver().query(UserInfoMetaData.CONTENT_URI, null, "phone=?", new String[]{User.get(this).getUsername()}, null);
            // With no matching row, the name keeps the username set in onCreate and the icon is
            // left unchanged.
            if (cursor.moveToFirst()) {
                String nickName = cursor.getString(cursor.getColumnIndex("nickname"));
                if (nickName != null) {
                    mUserNameTextView.setText(nickName);
                }

                String headUrl = cursor.getString(cursor.getColumnIndex("head_url"));
                if (headUrl != null) {
                    // Each field is applied only when non-null, so a missing nickname or avatar
                    // does not clear what is already shown.
                    ImageLoaderUtil.getInstance().disCircularIcon(this, headUrl, mUserIconImageView);
                }
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the user id and token to the wallet endpoint. A failed request is ignored and the
     * balance text stays as it was.
     */
    private void getWalletInfo() {
        Map<String, String> map = new HashMap<>();
        map.put("userid", User.get(this).getUserId());
        map.put("token", User.get(this).getUserToken());

        ServiceApi.getWalletInfo(map, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    int code = json.optInt("code");
                    // A non-200 code or an unparsable body changes nothing on screen. A missing
                    // "record" makes record null, and the resulting exception is caught below.
                    if (code == 200) {
                        JSONObject record = json.optJSONObject("record");
                        final String balance = record.optString("balance");

                        // runOnUiThread moves the view update onto the main thread, because views
                        // must only be changed there.
                        InvestorMoreActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // With test profit on, one of two fixed strings replaces the
                                // server balance. Type 0 picks the first, and any other type picks
                                // the second; the type is set in showSwitchTestProfitTypeDialog.
                                if (User.get(InvestorMoreActivity.this).isTestProfit()) {
                                    if (User.get(InvestorMoreActivity.this).getTestProfitType() == 0) {
                                        mBalanceTextView.setText(("14279.5"));
                                    } else {
                                        mBalanceTextView.setText(("16823.5"));
                                    }
                                } else {
                                    mBalanceTextView.setText(balance);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void getNewWalletInfo() {
        try {
            // The request body is a JSON object holding only the user id; the token is passed as a
            // separate argument.
            JSONObject json = new JSONObject();
            json.put("userid", User.get(this).getUserId());

            ServiceApi.getNewWalletInfo(User.get(this).getUserToken(), json.toString(), new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject json = new JSONObject(response.body().string());

                        // This is read before the code check. If "records" is missing, array is
                        // null and both balances keep their previous text.
                        final JSONArray array = json.optJSONArray("records");

                        int code = json.optInt("code");
                        if (code == 200 && array != null) {
                            InvestorMoreActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Each record is routed by model and its fortest flag. Test
                                    // users only take fortest records, and other users only take
                                    // non-fortest ones. Models M4S2 and UM01 apply only when
                                    // IS_NEW_APP is set. For example, a test user with IS_NEW_APP
                                    // true and a record {M4S2, fortest true, amount "5"} sees "5"
                                    // as the balance. When several records match the same view,
                                    // the last one in the array wins.
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject object = array.optJSONObject(i);
                                        if (User.get(InvestorMoreActivity.this).isUserTest()) {
                                            // A record without a model gives optString's empty
                                            // string, which matches none of the three branches, so
                                            // that record is skipped.
                                            if (object.optString("articleproductmodel").equalsIgnoreCase("M4S2")) {
                                                if (object.optBoolean("fortest") && MyApplication.IS_NEW_APP) {
                                                    mBalanceTextView.setText(object.optString("amount"));
                                                }
                                            } else if (object.optString("articleproductmodel").equalsIgnoreCase("UM01")) {
                                                if (object.optBoolean("fortest") && MyApplication.IS_NEW_APP) {
                                                    mUmbrellaBalanceTextView.setText(object.optString("amount"));
                                                }
                                            } else if (object.optString("articleproductmodel").equalsIgnoreCase("M4S")) {
                                                if (object.optBoolean("fortest") && !MyApplication.IS_NEW_APP) {
                                                    mBalanceTextView.setText(object.optString("amount"));
                                                }
                                            }
                                        } else {
                                            if (object.optString("articleproductmodel").equalsIgnoreCase("M4S2")) {
                                                if (!object.optBoolean("fortest") && MyApplication.IS_NEW_APP) {
                                                    mBalanceTextView.setText(object.optString("amount"));
                                                }
                                            } else if (object.optString("articleproductmodel").equalsIgnoreCase("UM01")) {
                                                if (!object.optBoolean("fortest") && MyApplication.IS_NEW_APP) {
                                                    mUmbrellaBalanceTextView.setText(object.optString("amount"));
                                                }
                                            } else if (object.optString("articleproductmodel").equalsIgnoreCase("M4S")) {
                                                // Non-test M4S records are shown only when
                                                // IS_NEW_APP is false.
                                                if (!object.optBoolean("fortest") && !MyApplication.IS_NEW_APP) {
                                                    mBalanceTextView.setText(object.optString("amount"));
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void switchUser(String userType) {
        // The static USER_TYPE is set before the request is sent, so it holds the requested type
        // even when the switch then fails.
        SwitchActivity.USER_TYPE = userType;
        String role_id = null;
        if (mUserArray != null) {
            // role_id stays null when mUserArray is null or when UserInfoUtil finds no id for that
            // type. It is then sent as the "userroleid" value.
            role_id = UserInfoUtil.getUserTypeId(mUserArray, userType);
        }

        final Map<String, String> map = new HashMap<>();
        map.put("token", User.get(this).getUserToken());
        map.put("userroleid", role_id);

        ServiceApi.switchUser(map, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure, the progress dialog shown by showSwitchDialog is closed
                // and a toast is shown.
                InvestorMoreActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string.user_setting_switch_user_network, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());

                    InvestorMoreActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The progress dialog is closed before the code is checked, so it goes
                            // away on both success and a rejected switch.
                            disDialog();
                            if (json.optInt("code") == 200) {
                                // Order matters. Devices are messaged and disconnected while their
                                // rows are still read, then every row is marked offline, and then
                                // Bluetooth and the chat client are torn down. Each stage has its
                                // own try, so a failure in one stage does not skip the later ones.
                                disConnecDevice();
                                upOnline();

                                //解绑断开蓝牙服务
                                try {
                                    if (BluetoothControl.getInstance().getApplicationService() != null) {
                                        BluetoothControl.getInstance().getApplicationService().stopLoginRunnable();
                                        // stopConnection is only called when automatic connection
                                        // is enabled; the login runnable is stopped and the
                                        // service unbound either way.
                                        if (MyApplication.IS_AUTO_CONNECTION) {
                                            BluetoothControl.getInstance().getApplicationService().stopConnection();
                                        }
                                        BluetoothControl.getInstance().unBine();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                //停止蓝牙服务
                                try {
                                    LeProxy.getInstance().unInitBluetoothControl(InvestorMoreActivity.this.getApplication());
                                    stopApp();
                                    try {
                                        DeviceProvider.mIsLoseAram = true;
                                        // The chat client is disconnected and logged out inside an
                                        // inner try. If that fails, the connection flag is still
                                        // reset and SwitchActivity still opens.
                                        RongIM.getInstance().disconnect();
                                        RongIM.getInstance().logout();

                                        //撤销通知
                                        NotificationManager notificationManager = (NotificationManager) InvestorMoreActivity.this.getSystemService(NOTIFICATION_SERVICE);
                                        // Cancels the notification posted under id 888888; the id
                                        // must match the one used when that notification was
                                        // posted.
                                        notificationManager.cancel(888888);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    MainUitl.mIsRongIMConnection = false;
                                    // The Application context is used to start SwitchActivity, the
                                    // last step after teardown.
                                    startActivity(new Intent(getApplication(), SwitchActivity.class));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else {
                                // Any non-200 code is reported with the "is current user" toast,
                                // and no teardown happens.
                                Toast.makeText(getApplication(), R.string.user_setting_is_current_user, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // A body that cannot be read or parsed also closes the progress dialog, on the
                    // main thread, and shows the analysis-error toast.
                    InvestorMoreActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), R.string.user_setting_switch_user_analysis, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    private void showDialog(String msg) {
        // Each call creates a new dialog and keeps only its reference. disDialog can dismiss only
        // the dialog shown most recently.
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    private void disDialog() {
        try {
            // Null when no dialog has been shown yet. Exceptions from dismiss are swallowed so the
            // callers in the network callbacks carry on.
            if (mMyProgressDialog != null) {
                mMyProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showSwitchDialog() {
        //投资人
        boolean isInvestment = UserInfoUtil.hasUserExit(mUserArray, UserInfoUtil.TYPE_INVESTOR);
        //工长或房东
        boolean isLandlord = UserInfoUtil.hasUserExit(mUserArray, UserInfoUtil.TYPE_LANDLORD) || UserInfoUtil.hasUserExit(mUserArray, UserInfoUtil.TYPE_REPAIRMAN);
        boolean isCommon = false;
        //城市合伙人
        boolean isCity = UserInfoUtil.hasUserExit(mUserArray, UserInfoUtil.TYPE_PARTNER);
        boolean isFactory = UserInfoUtil.hasUserExit(mUserArray, UserInfoUtil.TYPE_SHIPPER);//出货员用户
        boolean isDepatch = UserInfoUtil.hasUserExit(mUserArray, UserInfoUtil.TYPE_DISPATCHER);//调度员用户
        boolean isTest = UserInfoUtil.hasUserExit(mUserArray, UserInfoUtil.TYPE_TESTER);//测试员用户
        boolean isField = UserInfoUtil.hasUserExit(mUserArray, UserInfoUtil.TYPE_FIELDREPAIRMAN);//现场维修员用户
        boolean isFactoryRepair = UserInfoUtil.hasUserExit(mUserArray, UserInfoUtil.TYPE_FTYREPAIRMAN);//工厂维修员用户

        mSwitchUserDialog = new SwitchUserDialog(this, mUserType, isInvestment, isLandlord, isCity, isFactory, isDepatch, isTest, isField, isFactoryRepair, new SwitchUserDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dlg) {
                dlg.dismiss();
            }

            @Override
            public void onOkListener(Dialog dlg, int type) {
                dlg.dismiss();

                // Picking the current role only shows a toast and sends no request.
                if (type == mUserType) {
                    Toast.makeText(getApplication(), R.string.user_setting_has_current_user, Toast.LENGTH_SHORT).show();
                } else {
                    // Switching to the common role (0) needs no membership flag. Every other code
                    // requires its flag, and a code without its flag does nothing silently.
                    if (type == 0) {
                        showDialog(getString(R.string.user_setting_switch_tip));
                        switchUser(UserInfoUtil.TYPE_ROLE);
                    } else if (type == 1) {
                        if (mUserType != 1) {
                            if (isInvestment) {
                                showDialog(getString(R.string.user_setting_switch_tip));
                                switchUser(UserInfoUtil.TYPE_INVESTOR);
                            }
                        }
                    } else if (type == 2) {
                        if (mUserType != 2) {
                            if (isLandlord) {
                                showDialog(getString(R.string.user_setting_switch_tip));
                                // A user holding both landlord and repairman roles is switched as
                                // landlord.
                                if (UserInfoUtil.hasUserExit(mUserArray, UserInfoUtil.TYPE_LANDLORD)) {
                                    switchUser(UserInfoUtil.TYPE_LANDLORD);
                                } else {
                                    switchUser(UserInfoUtil.TYPE_REPAIRMAN);
                                }
                            }
                        }
                    } else if (type == 3) {
                        if (mUserType != 3) {
                            if (isCity) {
                                showDialog(getString(R.string.user_setting_switch_tip));
                                switchUser(UserInfoUtil.TYPE_PARTNER);
                            }
                        }
                    } else if (type == 4) {
                        if (mUserType != 4) {
                            if (isTest) {
                                showDialog(getString(R.string.user_setting_switch_tip));
                                switchUser(UserInfoUtil.TYPE_TESTER);
                            }
                        }
                    } else if (type == 5) {
                        if (mUserType != 5) {
                            if (isFactory) {
                                showDialog(getString(R.string.user_setting_switch_tip));
                                switchUser(UserInfoUtil.TYPE_SHIPPER);
                            }
                        }
                    } else if (type == 6) {
                        if (mUserType != 6) {
                            if (isDepatch) {
                                showDialog(getString(R.string.user_setting_switch_tip));
                                switchUser(UserInfoUtil.TYPE_DISPATCHER);
                            }
                        }
                    } else if (type == 7) {
                        if (mUserType != 7) {
                            if (isField) {
                                showDialog(getString(R.string.user_setting_switch_tip));
                                switchUser(UserInfoUtil.TYPE_FIELDREPAIRMAN);
                            }
                        }
                    } else if (type == 8) {
                        if (mUserType != 8) {
                            if (isFactoryRepair) {
                                showDialog(getString(R.string.user_setting_switch_tip));
                                switchUser(UserInfoUtil.TYPE_FTYREPAIRMAN);
                            }
                        }
                    }
                }
            }
        });

        mSwitchUserDialog.show();
    }

    private void showTestProfitDialog() {
        mOpenTestProfitDialog = new OpenTestProfitDialog(this, new OpenTestProfitDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dlg) {
                dlg.dismiss();
            }

            @Override
            public void onOkListener(Dialog dlg, String action) {
                // "close" turns test profit off, and "xiaomojia" turns it on and then asks for the
                // profit type. Any other action just closes the dialog.
                if (action.equalsIgnoreCase("close")) {
                    dlg.dismiss();
                    User.get(InvestorMoreActivity.this).setIsTestProfit(false);
                } else if (action.equalsIgnoreCase("xiaomojia")) {
                    dlg.dismiss();
                    User.get(InvestorMoreActivity.this).setIsTestProfit(true);
                    showSwitchTestProfitTypeDialog();
                } else {
                    dlg.dismiss();
                }
            }
        });
        mOpenTestProfitDialog.show();
    }

    private void showSwitchTestProfitTypeDialog() {
        mSwitchTestProfitTypeDialog = new SwitchTestProfitTypeDialog(this, new SwitchTestProfitTypeDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dlg) {
                dlg.dismiss();
            }

            @Override
            public void onOkListener(Dialog dlg, int type) {
                dlg.dismiss();
                // The stored type decides which fixed balance string getWalletInfo shows: type 0
                // gives the first string, and any other value gives the second.
                User.get(InvestorMoreActivity.this).setTestProfitType(type);
            }
        });
        mSwitchTestProfitTypeDialog.show();
    }

    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // The count includes the blank padding entries, so blank cells are drawn and can be
            // tapped.
            return mTypes.size();
        }

        @Override
        public Object getItem(int position) {
            return mTypes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            if (view == null) {
                // Inflating with a null parent means the root's layout parameters from the item
                // layout are not applied. The holder is stored as the tag so recycled views skip
                // the findViewById calls.
                view = getLayoutInflater().inflate(R.layout.item_more, null);
                holder = new ViewHolder();
                holder.iconImageView = (ImageView) view.findViewById(R.id.iconImageView);
                holder.nameTextView = (TextView) view.findViewById(R.id.nameTextView);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            Bundle bundle = mTypes.get(position);
            if (bundle.getString("name") != null) {
                holder.nameTextView.setText(bundle.getString("name"));
                // The drawable id is resolved at runtime from the icon name. An unknown name
                // yields 0, and setBackgroundResource(0) clears the background.
                int resid = getResources().getIdentifier(bundle.getString("typeIcon"), "drawable", getPackageName());
                holder.iconImageView.setBackgroundResource(resid);
            } else {
                holder.nameTextView.setText("");
                // Both branches set the text and the background, so a recycled view never keeps
                // the previous entry's content.
                holder.iconImageView.setBackgroundColor(Color.WHITE);
            }

            return view;
        }
    };

    private void  disConnecDevice() {
        // Goes over every device row, sends the bytes of "rent:true" to each jid, and then
        // disconnects that device using the upper-cased jid.
        Cursor cursor = getCursor();
        while (cursor.moveToNext()) {
            String jid = cursor.getString(cursor.getColumnIndex("jid"));
            LeProxy.getInstance().send(jid, "rent:true".getBytes(), true);
            LeProxy.getInstance().disconnect(jid.toUpperCase());
        }

        // The cursor is closed after the loop; a null cursor would throw at moveToNext before
        // reaching here.
        cursor.close();
    }

    private void  upOnline() {
        ContentValues values = new ContentValues();
        // With a null selection, the update covers every device row, setting each one offline with
        // rssi 0.
        values.put("online", false);
        values.put("rssi", 0);
        getContentResolver().update(DeviceMetaData.CONTENT_URI, values, null, null);
    }

    private Cursor  getCursor() {
        // Returns all columns of every device row, and the caller is responsible for closing the
        // cursor.
        return getContentResolver().query(DeviceMetaData.CONTENT_URI, null, null, null, null);
    }

    /**
     * Caches one grid cell's views, stored as the view tag in getView and read back when a view is
     * reused.
     */
    class ViewHolder {
        ImageView iconImageView;
        TextView nameTextView;
    }
}
