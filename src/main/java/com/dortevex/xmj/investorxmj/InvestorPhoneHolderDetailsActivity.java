/*
 * Shows one phone holder's details. onCreate fills the nickname, serial and day counts from the
 * JSON passed by the list screen, and each onResume asks the server for the device by serial. That
 * reply fills the mac, version, cabinet and current holder, and starts two more requests:
 * queryAllProfitNew for the earnings figure and, when a holder exists, getOrderOnId for the open
 * lease. Every callback arrives off the UI thread and posts its view updates with runOnUiThread.
 * mNickName and mMac carry values from these steps to the rename screen opened by the nickname
 * row.
 */
package com.dortevex.xmj.investorxmj;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.util.TimeUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Details of one phone holder. The screen is first filled from the JSON in
 * "com.dortevex.EXTRA_ORDER_INFO", then refreshed from the server by "articleequipmentsn" on
 * every resume.
 */
public class InvestorPhoneHolderDetailsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Parsed from the launch extra in onCreate, then read by onResume, the owner-list button and
     * the device-info reply. It stays null if the extra is missing or is not valid JSON.
     */
    private JSONObject mDeviceJson;
    private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private TextView mNameTextView, mNickNameTextView, mSnTextView, mMacTextView, mVersionTextView, mCabinetIdxTextView
            , mCabinetAddressTextView, mMoneyTextView, mNewUserNameTextView, mOrderNumberTextView, mLeaseTimeTextView, mLeaseCityTextView
            , mUseTimeTextView, mDayTextView, mShareStateTextView;
    private ImageView mGenderImageView, mNewUserGenderImageView, mNicknameIcon;
    private LinearLayout mNewUserLinearLayout;
    private RelativeLayout mCabinetIdxRelativeLayout, mCabinetAddressRelativeLayout,
            mNicknameRelativeLayout;
    /**
     * mNickName is the name offered for editing: first from the extra, later possibly the server's
     * product name. mMac is the uppercased mac from the latest device-info reply and is null until
     * that reply arrives.
     */
    private String mNickName, mMac;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.investor_phone_holder_details_title);
        setContentView(R.layout.activity_investor_phone_holder_details);
        setRightButtonResource(R.drawable.ic_investor_phone_holder_owner_icon);
        // A parse failure is only logged, so the view lookups below still run.
        try {
            mDeviceJson = new JSONObject(getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_INFO"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        mNameTextView = findViewById(R.id.nameTextView);
        mGenderImageView = findViewById(R.id.genderImageView);
        mNickNameTextView = findViewById(R.id.nickNameTextView);
        mNicknameIcon = findViewById(R.id.nicknameIcon);
        mSnTextView = findViewById(R.id.snTextView);
        mMacTextView = findViewById(R.id.macTextView);
        mVersionTextView = findViewById(R.id.versionTextView);
        mCabinetIdxTextView = findViewById(R.id.cabinetIdxTextView);
        mCabinetAddressTextView = findViewById(R.id.cabinetAddressTextView);

        mMoneyTextView = findViewById(R.id.moneyTextView);
        mNewUserLinearLayout = findViewById(R.id.newUserLinearLayout);
        mNewUserNameTextView = findViewById(R.id.newUserNameTextView);
        mNewUserGenderImageView = findViewById(R.id.newUserGenderImageView);
        mLeaseTimeTextView = findViewById(R.id.leaseTimeTextView);
        mLeaseCityTextView = findViewById(R.id.leaseCityTextView);
        mUseTimeTextView = findViewById(R.id.useTimeTextView);
        mOrderNumberTextView = findViewById(R.id.orderNumberTextView);
        mShareStateTextView = findViewById(R.id.shareStateTextView);
        mDayTextView = findViewById(R.id.dayTextView);
        mCabinetIdxRelativeLayout = findViewById(R.id.cabinetIdxRelativeLayout);
        mCabinetAddressRelativeLayout = findViewById(R.id.cabinetAddressRelativeLayout);
        mNicknameRelativeLayout = findViewById(R.id.nicknameRelativeLayout);
        mNicknameRelativeLayout.setOnClickListener(this);
        try {
            // Only a transferstatus of 1 makes the nickname row clickable and shows its icon. A
            // missing or different value disables renaming, and the icon is made INVISIBLE rather
            // than gone, so the row keeps its layout.
            boolean isTransfer = mDeviceJson.optInt("transferstatus") == 1 ? true : false;
            mNicknameIcon.setVisibility(isTransfer ? View.VISIBLE : View.INVISIBLE);
            mNicknameRelativeLayout.setEnabled(isTransfer);

            // The server may send either JSON null or the literal text "null". Both fall back to
            // productname.
            if (mDeviceJson.isNull("nickname") || mDeviceJson.optString("nickname").equalsIgnoreCase("null")) {
                mNickName = mDeviceJson.optString("productname");
                mNickNameTextView.setText(mDeviceJson.optString("productname"));
            } else {
                mNickName = mDeviceJson.optString("nickname");
                mNickNameTextView.setText(mDeviceJson.optString("nickname"));
            }

            mSnTextView.setText(mDeviceJson.optString("articleequipmentsn"));
            mDayTextView.setText(mDeviceJson.optString("remainday") + "天");
            // Used days are 540 minus remainday: remainday 200 shows 200天 here and 340天 as used.
            mUseTimeTextView.setText((540 - mDeviceJson.optInt("remainday")) + "天");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, including after the rename screen finishes, so
        // server data is reloaded each time. It relies on mDeviceJson having been set in onCreate.
        geDeviceInfoOnSn(mDeviceJson.optString("articleequipmentsn"));
    }

    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
        Intent intent = new Intent(this, InvestorPhoneHolderOwnerListActivity.class);
        // Passes the article equipment serial, not the mac, under the EXTRA_JID key.
        intent.putExtra("com.dortevex.EXTRA_JID", mDeviceJson.optString("articleequipmentsn"));
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nicknameRelativeLayout:
                Intent intent = new Intent(this, ChangeXMJNickNameActivity.class);
                // If no device-info reply has arrived yet, mNickName is the name from the extra
                // and mMac is null. After a reply, both reflect it.
                intent.putExtra("com.dortevex.EXTRA_NAME", mNickName);
                intent.putExtra("com.dortevex.EXTRA_JID", mMac);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    private void queryAllProfit(String mac) {
        Map<String, String> map = new HashMap<>();
        map.put("phoneholdermac",mac);
        map.put("investoruserid", User.get(this).getUserId());
        map.put("token",User.get(this).getUserToken());
        ServiceApi.queryAllProfit(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject j = new JSONObject(response.body().string());
                    final JSONObject obj = j.optJSONObject("record");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (obj != null) {
                                if (!obj.isNull("totalinvestorprofit") && !obj.optString("totalinvestorprofit").equalsIgnoreCase("null")) {
                                    String m = obj.optString("totalinvestorprofit");
                                    mMoneyTextView.setText(m);
                                } else {
                                    mMoneyTextView.setText("0");
                                }
                            } else {
                                mMoneyTextView.setText("0");
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 查询总收益
     */
    private void queryAllProfitNew(String mac) {
        // Sends the serial as "sn" together with the user id, the user's test flag as "true" or
        // "false", and the token. Failures are ignored, so the money text keeps its last value.
        Map<String, String> map = new HashMap<>();
        map.put("sn", mac);
        map.put("userid", User.get(this).getUserId());
        map.put("fortest", Boolean.toString(User.get(this).isUserTest()));
        map.put("token", User.get(this).getUserToken());
        ServiceApi.queryXMJTotalProfit(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject j = new JSONObject(response.body().string());
                    // data.amount is shown exactly as sent. A missing data object, a JSON null or
                    // the text "null" all show "0", and a non-JSON body is only logged.
                    final JSONObject obj = j.optJSONObject("data");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (obj != null) {
                                if (!obj.isNull("amount") && !obj.optString("amount").equalsIgnoreCase("null")) {
                                    String m = obj.optString("amount");
                                    mMoneyTextView.setText(m);
                                } else {
                                    mMoneyTextView.setText("0");
                                }
                            } else {
                                mMoneyTextView.setText("0");
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sn查询设备详情
     */
    private void geDeviceInfoOnSn(String mac) {
        // Only the serial and the token are sent; the reply drives every other server-filled view
        // on this screen.
        Map<String, String> map = new HashMap<>();
        map.put("sn", mac);
        map.put("token", User.get(this).getUserToken());
        ServiceApi.getDeviceInfoOnSn(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On a network failure only this toast appears; every view keeps what
                        // onCreate or an earlier reply put there.
                        Toast.makeText(InvestorPhoneHolderDetailsActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    // Each part is read with optJSONObject, so a missing part is null here. Any
                    // use of a null part throws inside the UI-thread try below.
                    JSONObject bluetoothj = json.optJSONObject("bluetooth");
                    JSONObject producj = json.optJSONObject("product");
                    JSONObject sharedarticle = json.optJSONObject("sharedarticle");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // This inner try is needed because the runnable runs on the UI thread
                            // after the outer try has already returned; without it, an error here
                            // would go uncaught on the main thread. An error stops the remaining
                            // updates, so a reply without a bluetooth object leaves every
                            // server-filled view unchanged.
                            try {
                                mMacTextView.setText(bluetoothj.optString("mac").toUpperCase());
                                mMac = bluetoothj.optString("mac").toUpperCase();
                                // The product name replaces the nickname only when the launch JSON
                                // had none, so a nickname that is already set is not overwritten
                                // by this reply.
                                if (mDeviceJson.isNull("nickname") || mDeviceJson.optString("nickname").equalsIgnoreCase("null")) {
                                    mNickName = producj.optString("name");
                                    mNickNameTextView.setText(producj.optString("name"));
                                }

                                // Starts the earnings request with the uppercased serial. This
                                // happens on every device reply that gets this far.
                                queryAllProfitNew(bluetoothj.optString("sn").toUpperCase());
                                // A missing or JSON-null version shows "1.0".
                                if (!bluetoothj.isNull("version") && bluetoothj.optString("version") != null) {
                                    mVersionTextView.setText(bluetoothj.optString("version"));
                                } else {
                                    mVersionTextView.setText("1.0");
                                }

                                // The cabinet rows appear only for a sharedarticle whose
                                // holdertype is "socket", in any letter case. For example,
                                // holderpanelequipmentsn "P8" with holdersocketsn "3" reads
                                // "P8(3号)".
                                if (!json.isNull("sharedarticle") && sharedarticle != null) {
                                    if (!sharedarticle.isNull("holdertype") && sharedarticle.optString("holdertype").equalsIgnoreCase("socket")) {
                                        mCabinetIdxRelativeLayout.setVisibility(View.VISIBLE);
                                        mCabinetIdxTextView.setText(sharedarticle.optString("holderpanelequipmentsn") + "(" + sharedarticle.optString("holdersocketsn") + "号)");
                                        // The address row is hidden when place is absent. When
                                        // place exists, its name is shown, with the text "null"
                                        // replaced by 暂无.
                                        if (json.isNull("place")) {
                                            mCabinetAddressRelativeLayout.setVisibility(View.GONE);
                                        } else {
                                            mCabinetAddressRelativeLayout.setVisibility(View.VISIBLE);
                                            JSONObject p = json.optJSONObject("place");
                                            String address = p.optString("name");
                                            if (address != null && !address.equalsIgnoreCase("null")) {
                                                mCabinetAddressTextView.setText(address);
                                            } else {
                                                mCabinetAddressTextView.setText("暂无");
                                            }
                                        }
                                    } else {
                                        mCabinetIdxRelativeLayout.setVisibility(View.GONE);
                                        mCabinetAddressRelativeLayout.setVisibility(View.GONE);
                                    }
                                } else {
                                    mCabinetIdxRelativeLayout.setVisibility(View.GONE);
                                    mCabinetAddressRelativeLayout.setVisibility(View.GONE);
                                }

                                if (json.isNull("holder")) {
                                    mNewUserLinearLayout.setVisibility(View.GONE);
                                } else {
                                    JSONObject holderj = json.optJSONObject("holder");
                                    // The open order is looked up with the serial as sent, not the
                                    // uppercased form used for earnings.
                                    getOrderOnId(bluetoothj.optString("sn"));
                                    mNewUserLinearLayout.setVisibility(View.VISIBLE);
                                    mNewUserNameTextView.setText(holderj.optString("nickname"));
                                    // A sex of "1" picks the male icon and any other number picks
                                    // the girl icon. A non-numeric sex throws here, after the name
                                    // is already set, so only the icon update is skipped.
                                    boolean isMale = Integer.valueOf(holderj.optString("sex")) == 1 ? true : false;
                                    mNewUserGenderImageView.setBackgroundResource(isMale ? R.drawable.ic_investor_phone_holder_male_icon : R.drawable.ic_investor_phone_holder_girl_icon);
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
        });
    }

    /**
     * Asks for the serial's order, with closed sent as the string "false" and the token passed
     * separately. Network failures are ignored, so the order views keep their last text.
     */
    private void getOrderOnId(String sn) {
        try {
            JSONObject json = new JSONObject();
            json.put("articleequipmentsn", sn);
            json.put("closed", "false");
            ServiceApi.getNewOrderOnId(User.get(this).getUserToken(), json.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // record is read with optJSONObject, so a reply without it takes the
                        // placeholder branch instead of throwing. A non-JSON body is only logged.
                        final JSONObject orderJson = new JSONObject(response.body().string()).optJSONObject("record");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (orderJson != null) {
                                    // receivedate goes through TimeUtil.dealDateFormat before
                                    // display, and the share state switches to the in-use string.
                                    mLeaseTimeTextView.setText(TimeUtil.dealDateFormat(orderJson.optString("receivedate")));
                                    mLeaseCityTextView.setText(orderJson.optString("receiveaddress"));
                                    mOrderNumberTextView.setText(orderJson.optString("sharedorderid"));
                                    mShareStateTextView.setText(getString(R.string.investor_phone_holder_share_use));
                                } else {
                                    mLeaseTimeTextView.setText(R.string.investor_phone_holder_no);
                                    mShareStateTextView.setText("调度中");
                                    mLeaseCityTextView.setText(R.string.investor_phone_holder_no);
                                    mOrderNumberTextView.setText(R.string.investor_phone_holder_no);
                                }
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
}
