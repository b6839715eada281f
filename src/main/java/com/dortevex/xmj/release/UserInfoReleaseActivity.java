/*
 * Lets the user post a request for a device at a location, with an optional red-envelope amount.
 * On open it gets location permission, takes one high-accuracy fix and reverse geocodes it to fill
 * province, city, district, township and a details line; it then asks the server for area codes
 * for those coordinates. Picking a place in ReleaseLocationActivity (request 200) replaces all of
 * these. The release button first checks the wallet balance: a single balance in the legacy flow,
 * or per-product balances when MyApplication.IS_NEW_APP is set. Only when that balance covers
 * mRedEnvelopes does it post the request, upload the user's location and finish. One progress
 * dialog field is shown at each stage and dismissed by whichever callback ends the chain, and
 * network callbacks return to the UI thread before touching views.
 */
package com.dortevex.xmj.release;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.AoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.geocoder.RegeocodeRoad;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.MyApplication;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.util.LocationUtil;
import com.dortevex.xmj.widget.MyProgressDialog;
import com.dortevex.xmj.widget.SwitchMoneyDialog;
import com.dortevex.xmj.widget.UserInfoReleaseExplainDialog;
import com.dortevex.xmj.widget.UserInfoTimeSelectorDialog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles its own view clicks and receives reverse-geocode results. Location fixes arrive
 * separately through mLocationListener, and each network response through an anonymous OkHttp
 * Callback.
 */
public class UserInfoReleaseActivity extends BaseActivity implements View.OnClickListener, GeocodeSearch.OnGeocodeSearchListener {
    private RadioButton mXmjRadioButton, mUmbrellaRadioButton;
    private EditText mAddressDetails;
    private RelativeLayout mLocationRelativeLayout, mExplainRelativeLayout, mDetailsAddressRelativeLayout;
    private TextView mEndTimeTextView, mLocationAddressTextView, mRedEnvelopesTextView;
    private ImageView mDetailsImageView;
    private Button mReleaseButton;
    private LinearLayout mRedEnvelopesLinearLayout;

    private UserInfoReleaseExplainDialog mUserInfoReleaseExplainDialog;
    private UserInfoTimeSelectorDialog mUserInfoTimeSelectorDialog;
    private SwitchMoneyDialog mSwitchMoneyDialog;

    /**
     * Form state shared by the geocode callback, the picker result, the area lookup and both
     * release requests. The four area codes are prefixes of the server's towncode and stay null
     * until getAddressInfo gets a code 200 reply. mRedEnvelopes holds decimal text that is parsed
     * with Double.valueOf in the balance checks and in releaseUserInfoNew.
     */
    private String mAddress, mRedEnvelopes, mCity, mProvince, mCounty, mStreet, mDetailsAddress, mLongitude, mLatitude, mProvinceCode, mCityCode, mCountyCode, mStreetCode;
    private GeocodeSearch mGeocodeSearch;
    private AMapLocationClient mlocationClient;
    /**
     * Built in setUpMap and handed to mlocationClient; it stays null until location starts.
     */
    public AMapLocationClientOption mLocationOption = null;
    /**
     * Created while the activity is constructed on the main thread, so the runnables posted in
     * delayedDisDialog run on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Static, so it holds one value for the whole process: true from onCreate until onDestroy of
     * this screen.
     */
    public static boolean IS_OPEN_USER_INFO_RELEASE = false;

    private int mDeviceType;//1：小魔夹,2：雨伞
    /**
     * Only the most recent progress dialog is referenced. showDialog overwrites it, so disDialog
     * can close only the latest one.
     */
    private MyProgressDialog mMyProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info_release);
        setToolBarTitle(R.string.user_info_release_title);
        // Cleared again in onDestroy.
        IS_OPEN_USER_INFO_RELEASE = true;
        // The device type starts at 1 until one of the radio buttons is tapped.
        mDeviceType = 1;
        mXmjRadioButton = (RadioButton) findViewById(R.id.xmjRadioButton);
        mUmbrellaRadioButton = (RadioButton) findViewById(R.id.umbrellaRadioButton);
        mAddressDetails = (EditText) findViewById(R.id.addressDetails);
        mLocationRelativeLayout = (RelativeLayout) findViewById(R.id.locationRelativeLayout);
        mLocationAddressTextView = (TextView) findViewById(R.id.locationAddressTextView);
        mDetailsImageView = (ImageView) findViewById(R.id.detailsImageView);
        mEndTimeTextView = (TextView) findViewById(R.id.endTimeTextView);
        mReleaseButton = (Button) findViewById(R.id.releaseButton);
        mExplainRelativeLayout = (RelativeLayout) findViewById(R.id.explainRelativeLayout);
        mRedEnvelopesLinearLayout = (LinearLayout) findViewById(R.id.redEnvelopesLinearLayout);
        mRedEnvelopesTextView = (TextView) findViewById(R.id.redEnvelopesTextView);
        mDetailsAddressRelativeLayout = (RelativeLayout) findViewById(R.id.detailsAddressRelativeLayout);
        // In new-app mode the toolbar's right button is shown; onRightButtonClick handles it.
        if (MyApplication.IS_NEW_APP) {
            setRightButtonText(R.string.release_has_release);
        }

        mEndTimeTextView.setOnClickListener(this);
        mReleaseButton.setOnClickListener(this);
        mExplainRelativeLayout.setOnClickListener(this);
        mRedEnvelopesLinearLayout.setOnClickListener(this);
        mDetailsImageView.setOnClickListener(this);
        mLocationAddressTextView.setOnClickListener(this);
        mDetailsAddressRelativeLayout.setOnClickListener(this);
        // Both radio buttons share one listener, which enforces a single selection by hand.
        mXmjRadioButton.setOnClickListener(mDeviceTypeSelector);
        mUmbrellaRadioButton.setOnClickListener(mDeviceTypeSelector);
        //初始化红包
        mRedEnvelopes = "0";
        // 动态请求权限
        if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Both branches request the same two permissions with request code 0. The answer
            // arrives in onRequestPermissionsResult, which starts location only if the first
            // permission was granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            }
        } else {
            // initLocation must run before startLocation because it creates mlocationClient and
            // mGeocodeSearch. The progress dialog opened next stays up until the geocode or area
            // lookup callbacks dismiss it.
            initLocation();
            showDialog(getString(R.string.release_location_tip));
            mlocationClient.startLocation();
        }
    }

    private View.OnClickListener mDeviceTypeSelector = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both buttons are cleared first and only the tapped one is re-checked, so exactly one
            // stays selected and mDeviceType matches it.
            mXmjRadioButton.setChecked(false);
            mUmbrellaRadioButton.setChecked(false);
            switch (v.getId()) {
                case R.id.xmjRadioButton:
                    mDeviceType = 1;
                    mXmjRadioButton.setChecked(true);
                    break;
                case R.id.umbrellaRadioButton:
                    mDeviceType = 2;
                    mUmbrellaRadioButton.setChecked(true);
                    break;
            }
        }
    };

    /**
     * When UserInfoReleaseRecordActivity.IS_USER_INFO_RELEASE_RECORD is set, this screen just
     * finishes instead of starting that activity again. Otherwise it opens it.
     */
    @Override
    protected void onRightButtonClick(View view) {
        super.onRightButtonClick(view);
        if (UserInfoReleaseRecordActivity.IS_USER_INFO_RELEASE_RECORD) {
            this.finish();
        } else {
            Intent intent = new Intent(UserInfoReleaseActivity.this, UserInfoReleaseRecordActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Handles only a RESULT_OK reply to request 200 from the location picker. Its extras, keyed by
     * the ReleaseActivity constants, overwrite the geocoded fields. The label is shown as city,
     * county and street separated by tabs, and getAddressInfo refreshes the area codes for the new
     * coordinates. Any exception, for example from null data, is printed and the previous fields
     * stay as far as they were already assigned.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 200) {
                try {
                    mProvince = data.getStringExtra(ReleaseActivity.PROVINCE);
                    mCity = data.getStringExtra(ReleaseActivity.CITY);
                    mCounty = data.getStringExtra(ReleaseActivity.COUNTY);
                    mStreet = data.getStringExtra(ReleaseActivity.STREET);
                    mLongitude = data.getStringExtra(ReleaseActivity.LONGITUDE);
                    mLatitude = data.getStringExtra(ReleaseActivity.LATITUDE);
                    mDetailsAddress = data.getStringExtra(ReleaseActivity.DETAILSADDRESS);
                    mLocationAddressTextView.setText(mCity + "\t" + mCounty + "\t" + mStreet);
                    mAddressDetails.setText(mDetailsAddress);
                    getAddressInfo(mLongitude, mLatitude);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only grantResults[0], the fine-location entry, decides the outcome. A denial finishes the
     * screen with a toast. A grant runs the same start sequence as onCreate. An empty array, as
     * when the request is interrupted, leaves the screen open without starting location.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                finish();
                Toast.makeText(getApplication(), getString(R.string.main_location_failed), Toast.LENGTH_SHORT).show();
            } else {
                initLocation();
                showDialog(getString(R.string.release_location_tip));
                mlocationClient.startLocation();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.endTimeTextView:
                showTimeDialog();
                break;
            case R.id.explainRelativeLayout:
                showAddDoalog();
                break;
            case R.id.redEnvelopesLinearLayout:
                showSwitchMoneyDialog();
                break;
            // The image and the address text both open the picker with request code 200, which
            // onActivityResult consumes.
            case R.id.detailsImageView:
            case R.id.locationAddressTextView:
                Intent intent = new Intent(this, ReleaseLocationActivity.class);
                startActivityForResult(intent, 200);
                break;
            // Tapping the row gives the details field focus, puts the cursor after the existing
            // text and opens the soft keyboard.
            case R.id.detailsAddressRelativeLayout:
                mAddressDetails.setFocusable(true);
                mAddressDetails.setFocusableInTouchMode(true);
                mAddressDetails.requestFocus();
                mAddressDetails.setSelection(mAddressDetails.getText().length());
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(mAddressDetails, 0);
                break;
            // The trimmed details text must be non-empty, otherwise a toast is shown and nothing
            // is sent. After that, the dialog shown here is closed by whichever wallet or release
            // callback ends the chain.
            case R.id.releaseButton:
                mDetailsAddress = mAddressDetails.getText().toString().trim();
                if (TextUtils.isEmpty(mDetailsAddress)) {
                    Toast.makeText(getApplication(), R.string.release_input_details_address, Toast.LENGTH_SHORT).show();
                    return;
                }
                showDialog(getString(R.string.release_release_xmj));
                // The new-app flow checks the balance for the selected product; the legacy flow
                // checks one wallet balance.
                if (MyApplication.IS_NEW_APP) {
                    getNewWalletInfo();
                } else {
                    getWalletInfo();
                }
                break;
        }
    }

    /**
     * MyProgressDialog.show creates and displays the dialog. The message is set afterwards on that
     * new instance.
     */
    private void showDialog(String str) {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(str);
    }

    /**
     * Stops the message animation and swaps in an icon, if a dialog exists.
     */
    private void setDialogImage(int resID) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(resID);
        }
    }

    /**
     * Closes the current progress dialog after 1000 ms through mHandler.
     */
    private void delayedDisDialog() {
        //1秒之后让对话框消失
        mHandler.postDelayed(new Runnable() {
            public void run() {
                disDialog();
            }
        }, 1000);
    }

    /**
     * Any exception thrown by dismiss is printed and ignored, so callers need no guard.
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
     * OK stores the chosen amount with Double.toString and shows only its integer part followed by
     * 元. For example, 5.0 is stored as "5.0" and shown as "5元", and 5.9 is stored as "5.9" but
     * shown as "5元".
     */
    private void showSwitchMoneyDialog() {
        mSwitchMoneyDialog = new SwitchMoneyDialog(this, new SwitchMoneyDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onOkListener(Dialog dialog, double money) {
                dialog.dismiss();
                mRedEnvelopes = Double.toString(money);
                mRedEnvelopesTextView.setText(((int) money) + "元");
            }
        });
        mSwitchMoneyDialog.show();
    }

    /**
     * The lookup is asynchronous. Its result arrives in onRegeocodeSearched because initLocation
     * registered this activity as the listener.
     */
    private void Geo(LatLng latLng) {
        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(latLng.latitude, latLng.longitude), 200, GeocodeSearch.AMAP);// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
        mGeocodeSearch.getFromLocationAsyn(query);
    }

    /**
     * Only reverse lookups are issued here, so forward geocoding results need no handling.
     */
    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {
    }

    /**
     * On success this fills province, city, district and township, the coordinates and the details
     * text, then starts getAddressInfo. The dialog is not closed here on success; the area
     * lookup's callbacks close it.
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
        // Only result code 1000 with a formatted address updates the fields. Any other result
        // leaves them unchanged and closes the dialog with an error message.
        if (i == 1000) {
            if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null
                    && regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {
                final String addressName = regeocodeResult.getRegeocodeAddress().getFormatAddress();
                RegeocodeAddress regeocodeAddress = regeocodeResult.getRegeocodeAddress();
                mProvince = regeocodeAddress.getProvince();
                mCity = regeocodeAddress.getCity();
                mCounty = regeocodeAddress.getDistrict();
                mStreet = regeocodeAddress.getTownship();
                // Province, city and district are joined with no separators; the first road name
                // is appended below when there is one.
                mAddress = regeocodeAddress.getProvince() + regeocodeAddress.getCity() + regeocodeAddress.getDistrict();
                // The coordinates come from the query point, so they are exactly the fix passed to
                // Geo, written as Java decimal text.
                mLongitude = "" + regeocodeResult.getRegeocodeQuery().getPoint().getLongitude();
                mLatitude = "" + regeocodeResult.getRegeocodeQuery().getPoint().getLatitude();
                // The area lookup starts before the details text is built. Its callbacks only
                // close the dialog, so the order does not affect the text.
                getAddressInfo(mLongitude, mLatitude);
                // The details text is the first road name plus its street number, then the first
                // AOI name. Without roads, it is the AOI name alone.
                mDetailsAddress = "";
                if (regeocodeAddress.getRoads().size() > 0) {
                    String road = regeocodeAddress.getRoads().get(0).getName();
                    // For example, a first road named "R" with street number "12" and a first AOI
                    // named "P" give "R12P".
                    mDetailsAddress = road + regeocodeAddress.getStreetNumber().getNumber();
                    mAddress = mAddress + road;
                }
                if (regeocodeAddress.getAois().size() > 0) {
                    mDetailsAddress = mDetailsAddress + regeocodeAddress.getAois().get(0).getAoiName();////获得该点所在周边信息
                }
                // The view updates are posted to the UI thread. The details field ends up holding
                // mDetailsAddress, with the cursor at its end.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLocationAddressTextView.setText(mCity + "\t" + mCounty + "\t" + mStreet);
                        mAddressDetails.setText(addressName);
                        mAddressDetails.setText(mDetailsAddress);
                        mAddressDetails.setSelection(mDetailsAddress.length());
                    }
                });

            } else {
                disDialog();
                Toast.makeText(getApplication(), getString(R.string.main_location_failed), Toast.LENGTH_SHORT).show();
            }
        } else {
            disDialog();
            Toast.makeText(getApplication(), getString(R.string.main_location_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both objects take the application or activity context and are created once per start
     * sequence. setUpMap must follow because it configures the client created here.
     */
    private void initLocation() {
        mGeocodeSearch = new GeocodeSearch(this);
        mGeocodeSearch.setOnGeocodeSearchListener(this);
        //初始化定位
        mlocationClient = new AMapLocationClient(getApplication());
        //设置定位回调监听
        mlocationClient.setLocationListener(mLocationListener);

        setUpMap();
    }

    /**
     * Configures a single high-accuracy fix that includes address data and refuses mock locations.
     */
    private void setUpMap() {
        mLocationOption = new AMapLocationClientOption();
        //设置定位模式为Hight_Accuracy，高精度模式。
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationOption.setNeedAddress(true);
        mLocationOption.setOnceLocation(true);
        mLocationOption.setMockEnable(false);
        mLocationOption.setInterval(2000);
        //给定位客户端对象设置定位参数
        mlocationClient.setLocationOption(mLocationOption);
    }

    /**
     * A null location does nothing, and the dialog stays up. A fix with any non-zero error code
     * closes the dialog and shows a toast.
     */
    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            // Only error code 0 leads to reverse geocoding. A failed fix closes the dialog with an
            // error message.
            if (amapLocation != null) {
                if (amapLocation.getErrorCode() == 0) {//获取系统当前位置
                    // LatLng takes latitude first; Geo unpacks it back into a LatLonPoint in the
                    // same order.
                    LatLng latLng = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
                    Geo(latLng);
                } else {
                    disDialog();
                    Toast.makeText(getApplication(), getString(R.string.main_location_failed), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };


    /**
     * Only the left-button callback dismisses the dialog; the right-button callback takes no
     * action here.
     */
    private void showAddDoalog() {
        mUserInfoReleaseExplainDialog = new UserInfoReleaseExplainDialog(this, new UserInfoReleaseExplainDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String str) {

            }
        });
        mUserInfoReleaseExplainDialog.show();
    }

    private void showTimeDialog() {
        mUserInfoTimeSelectorDialog = new UserInfoTimeSelectorDialog(this, new UserInfoTimeSelectorDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onOkListener(Dialog dialog, String year, String month, String day, int sumDay) {
                dialog.dismiss();
            }

        });
        mUserInfoTimeSelectorDialog.show();
    }

    /**
     * Sends the coordinates with the user token. On code 200 it slices record.towncode into
     * province, city, county and street prefixes of length 2, 4, 6 and 9. Every outcome closes the
     * dialog on the UI thread. A non-200 reply leaves the previous codes in place.
     */
    private void getAddressInfo(String longitude, String latitude) {
        Map<String, String> map = new HashMap<>();
        map.put("longitude", longitude);
        map.put("latitude", latitude);
        map.put("token", User.get(this).getUserToken());
        ServiceApi.getAddressInfo(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject jsonResponse = new JSONObject(response.body().string());
                    if (jsonResponse.optInt("code") == 200) {
                        JSONObject recordJson = jsonResponse.optJSONObject("record");
                        String towncode = recordJson.optString("towncode");
                        // For example, towncode "123456789012" gives "12", "1234", "123456" and
                        // "123456789". A code shorter than 9 characters throws partway through;
                        // the exception is caught and the dialog is closed, with the shorter
                        // prefixes already written.
                        mProvinceCode = towncode.substring(0, 2);
                        mCityCode = towncode.substring(0, 4);
                        mCountyCode = towncode.substring(0, 6);
                        mStreetCode = towncode.substring(0, 9);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                        }
                    });
                }
            }
        });
    }

    /**
     * Legacy balance check for the user. The reply's record.balance must be at least 0 and at
     * least mRedEnvelopes before releaseUserInfo is called. Otherwise the dialog closes with a
     * low-balance toast or the server message.
     */
    private void getWalletInfo() {
        Map<String, String> map = new HashMap<>();
        map.put("userid", User.get(this).getUserId());
        map.put("token", User.get(this).getUserToken());
        ServiceApi.getWalletInfo(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string.release_network_error, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject jsonResponse = new JSONObject(response.body().string());
                    if (jsonResponse.optInt("code") == 200) {
                        JSONObject recordJson = jsonResponse.optJSONObject("record");
                        final String balance = recordJson.optString("balance");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // For example, a balance of "3.5" with a red envelope of "5.0"
                                // fails the second test and shows the low-balance toast. A balance
                                // of "5" with "0" posts the request.
                                if (Double.valueOf(balance) >= 0) {
                                    if (Double.valueOf(balance) >= (Double.valueOf(mRedEnvelopes))) {
                                        releaseUserInfo();
                                    } else {
                                        disDialog();
                                        Toast.makeText(getApplication(), R.string.release_red_envelopes_low, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    disDialog();
                                    Toast.makeText(getApplication(), R.string.release_red_envelopes_low, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } else {
                        // Any code other than 200 closes the dialog and shows the server's own
                        // message.
                        final String message = jsonResponse.optString("message");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                Toast.makeText(getApplication(), message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), R.string.release_analysis_error, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * New-app balance check. It posts a JSON body holding only userid, with the token passed
     * separately. The reply's records array holds one entry per product model, and the amount for
     * the selected device type must cover mRedEnvelopes before releaseUserInfoNew runs.
     */
    private void getNewWalletInfo() {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("userid", User.get(this).getUserId());
            ServiceApi.getNewWalletInfo(User.get(this).getUserToken(), jsonObject.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), R.string.release_network_error, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // Despite its name, this is the top-level reply object. Its records array
                        // is read before the code check and is used only when the code is 200.
                        JSONObject jsonArray = new JSONObject(response.body().string());
                        final JSONArray array = jsonArray.optJSONArray("records");
                        if (jsonArray.optInt("code") == 200) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    double xmjBalance = 0;
                                    double umbrellaBalance = 0;
                                    // Entries for model M4S2 set the device-1 balance and entries
                                    // for UM01 set the device-2 balance. Only entries whose
                                    // fortest flag equals the user's test status count, and a
                                    // later matching entry overwrites an earlier one.
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject jsonObject = array.optJSONObject(i);
                                        if (User.get(UserInfoReleaseActivity.this).isUserTest()) {
                                            if (jsonObject.optString("articleproductmodel").equalsIgnoreCase("M4S2")) {
                                                if (jsonObject.optBoolean("fortest")) {
                                                    xmjBalance = Double.valueOf(jsonObject.optString("amount"));
                                                }
                                            } else if (jsonObject.optString("articleproductmodel").equalsIgnoreCase("UM01")) {
                                                if (jsonObject.optBoolean("fortest")) {
                                                    umbrellaBalance = Double.valueOf(jsonObject.optString("amount"));
                                                }
                                            }
                                        } else {
                                            if (jsonObject.optString("articleproductmodel").equalsIgnoreCase("M4S2")) {
                                                if (!jsonObject.optBoolean("fortest")) {
                                                    xmjBalance = Double.valueOf(jsonObject.optString("amount"));
                                                }
                                            } else if (jsonObject.optString("articleproductmodel").equalsIgnoreCase("UM01")) {
                                                if (!jsonObject.optBoolean("fortest")) {
                                                    umbrellaBalance = Double.valueOf(jsonObject.optString("amount"));
                                                }
                                            }
                                        }
                                    }
                                    // A product with no matching entry keeps a balance of 0. That
                                    // passes the non-negative test and then succeeds only when the
                                    // red envelope is "0". For example, an umbrella amount of "3"
                                    // with "5.0" shows the low-balance toast.
                                    if (mDeviceType == 1) {
                                        if (Double.valueOf(xmjBalance) >= 0) {
                                            if (Double.valueOf(xmjBalance) >= (Double.valueOf(mRedEnvelopes))) {
                                                releaseUserInfoNew();
                                            } else {
                                                disDialog();
                                                Toast.makeText(getApplication(), R.string.release_red_envelopes_low, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            disDialog();
                                            Toast.makeText(getApplication(), R.string.release_red_envelopes_low, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        if (Double.valueOf(umbrellaBalance) >= 0) {
                                            if (Double.valueOf(umbrellaBalance) >= (Double.valueOf(mRedEnvelopes))) {
                                                releaseUserInfoNew();
                                            } else {
                                                disDialog();
                                                Toast.makeText(getApplication(), R.string.release_red_envelopes_low, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            disDialog();
                                            Toast.makeText(getApplication(), R.string.release_red_envelopes_low, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            });
                        } else {
                            final String message = jsonArray.optString("message");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    disDialog();
                                    Toast.makeText(getApplication(), message, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                Toast.makeText(getApplication(), R.string.release_analysis_error, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            // An exception while building the request body is only printed, so no callback runs to
            // close the dialog.
            e.printStackTrace();
        }
    }

    /**
     * Legacy release request. It sends the area codes, the coordinates, the red-envelope text and
     * an address built by joining city, county, street and details with no separators. On code 200
     * it uploads the location, shows a success toast, updates the local location through
     * LocationUtil and finishes. Otherwise it shows the server message and stays open.
     */
    private void releaseUserInfo() {
        Map<String, String> map = new HashMap<>();
        map.put("userid", User.get(this).getUserId());
        map.put("description", "需要小魔夹");
        map.put("provinceareacode", mProvinceCode);
        map.put("cityareacode", mCityCode);
        map.put("districtareacode", mCountyCode);
        map.put("streetareacode", mStreetCode);
        // For example, city "A", county "B", street "C" and details "D" are sent as "ABCD".
        map.put("address", mCity + mCounty + mStreet + mDetailsAddress);
        map.put("longitude", mLongitude);
        map.put("latitude", mLatitude);
        map.put("redenvelope", mRedEnvelopes);
        map.put("token", User.get(this).getUserToken());
        ServiceApi.releaseUserInfo(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string.release_network_error, Toast.LENGTH_LONG).show();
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
                                // Both location updates run before finish. Each uses the
                                // coordinates kept in the fields, not values read from the reply.
                                upDataUserLocation(mLatitude, mLongitude);
                                Toast.makeText(getApplication(), "发布成功", Toast.LENGTH_SHORT).show();
                                LocationUtil.upDataUserLocation(UserInfoReleaseActivity.this, Double.valueOf(mLatitude), Double.valueOf(mLongitude));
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
                            Toast.makeText(getApplication(), R.string.release_analysis_error, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * New-app release request. The requester id, description and product id depend on mDeviceType,
     * and fortest mirrors the user's test status. Success and failure are handled the same way as
     * in releaseUserInfo.
     */
    private void releaseUserInfoNew() {
        Map<String, String> map = new HashMap<>();
        map.put("demanderuserid", User.get(this).getUserId());
        map.put("description", (mDeviceType == 1) ? "小魔夹发布" : "雨伞发布");
        // Device type 1 sends the first fixed product id; any other type sends the second.
        map.put("productid", (mDeviceType == 1) ? "56c62a11a6a14d6eb7ab29fbf9f2f8b4" : "d965476559f0428483b03f08941cda39");
        map.put("provinceareacode", mProvinceCode);
        map.put("cityareacode", mCityCode);
        map.put("districtareacode", mCountyCode);
        map.put("streetareacode", mStreetCode);
        map.put("address", mCity + mCounty + mStreet + mDetailsAddress);
        map.put("longitude", mLongitude);
        map.put("latitude", mLatitude);
        map.put("fortest", Boolean.toString(User.get(this).isUserTest()));
        // The amount is sent only when it parses above zero. For example, "0" sends
        // withredenvelope=false with no amount, while "5.0" sends redenvelopeamount=5.0 and
        // withredenvelope=true.
        if (Double.valueOf(mRedEnvelopes) > 0) {
            map.put("redenvelopeamount", mRedEnvelopes);
            map.put("withredenvelope", "true");
        } else {
            map.put("withredenvelope", "false");
        }
        map.put("token", User.get(this).getUserToken());
        ServiceApi.releaseUserInfoNew(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string.release_network_error, Toast.LENGTH_LONG).show();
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
                                upDataUserLocation(mLatitude, mLongitude);
                                Toast.makeText(getApplication(), "发布成功", Toast.LENGTH_SHORT).show();
                                LocationUtil.upDataUserLocation(UserInfoReleaseActivity.this, Double.valueOf(mLatitude), Double.valueOf(mLongitude));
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
                            Toast.makeText(getApplication(), R.string.release_analysis_error, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Parses both coordinate strings and formats them with LocationUtil.getLocationNumber before
     * sending. Nothing waits for the result, and a network failure is ignored.
     */
    private void upDataUserLocation(String latitude, String longitude) {
        Map<String, String> map = new HashMap<>();
        map.put("userid", User.get(this).getUserId());
        map.put("latitude", LocationUtil.getLocationNumber(Double.valueOf(latitude)));
        map.put("longitude", LocationUtil.getLocationNumber(Double.valueOf(longitude)));
        map.put("token", User.get(this).getUserToken());
        ServiceApi.upDataUserLocation(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is never read, so it is closed here to release the connection back to
                // OkHttp.
                response.close();
            }
        });
    }

    /**
     * Clears the open flag. The location client is null if permission was never granted, so it is
     * stopped and destroyed only when it exists.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        IS_OPEN_USER_INFO_RELEASE = false;
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
    }
}
