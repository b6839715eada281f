/*
 * Collects the details of an umbrella stand and submits them, either adding a new stand found by
 * scanning a QR code or editing one passed in as JSON. In add mode it gets location permission,
 * takes one AMap location fix, reverse-geocodes it, and then asks the server for area codes for
 * those coordinates. In edit mode it sends the stored coordinates straight to that area lookup.
 * Choosing a place in the location screen runs the lookup again with the new coordinates. The
 * fields are shared state, written both by click handlers and by network callbacks on OkHttp
 * threads, and submission sends whatever values the latest replies have left in them.
 */
package com.dortevex.xmj.umbrella;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.google.zxing.client.android.ScanQRActivity;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.release.ReleaseActivity;
import com.dortevex.xmj.release.ReleaseLocationActivity;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The activity is the click listener for all five tappable views and the listener for its own
 * GeocodeSearch, so all results come back through the methods below.
 */
public class UmbrellaAddActivity extends BaseActivity implements View.OnClickListener, GeocodeSearch.OnGeocodeSearchListener {

    /**
     * Request code for the QR scanner. The location picker uses the literal 200, and
     * onActivityResult tells the two results apart by these values.
     */
    private static final int REQUEST_MAC_CODE = 880;

    private RelativeLayout mScanRelativeLayout;
    private RelativeLayout mNameRelativeLayout;
    private RelativeLayout mAddressDetailsRelativeLayout;
    private LinearLayout mLocationRelativeLayout;
    private TextView mSnTextView;
    private TextView mTimeTextView;
    private TextView mLocationAddressTextView;
    private EditText mNameEditText;
    private EditText mPhoneEditText;
    private EditText mAddressDetails;
    private Button mAddButton;
    /**
     * Device record parsed from EXTRA_ORDER_INFO, and set only when that extra is present. Edit
     * mode reads nickname, sn, mac, coordinates, contactmobile and address from it.
     */
    private JSONObject mDeviceJson;
    private boolean mIsAdd;

    /**
     * Upper-case mac sent with add and edit. It comes from EXTRA_JID, from the device record, or
     * from an accepted scan lookup.
     */
    private String mMac;
    /**
     * Null until a serial is known; the add button refuses to submit while it is null. In edit
     * mode it comes from optString, so it is never null there.
     */
    private String mSn;
    private String mName;
    private String mPhone;
    /**
     * Province, city, county and street names are filled by reverse geocoding, by the location
     * picker or, in edit mode, by the area reply. The matching codes below are set only by
     * getAddressInfo.
     */
    private String mProvince;
    private String mCity;
    private String mCounty;
    private String mProvinceCode;
    private String mCityCode;
    private String mCountyCode;
    /**
     * Coordinates are kept as text because they are sent as form values and passed to
     * getAddressInfo as strings.
     */
    private String mLongitude;
    private String mLatitude;
    private String mDetailsAddress;
    private String mAddress;
    private String mStreetCode;
    private String mStreet;

    private MyProgressDialog mMyProgressDialog;
    private AMapLocationClient mlocationClient;
    /**
     * Set when the location comes from the device fix or the picker. In edit mode the next area
     * reply sees it, clears it, and leaves the address label and detail text as they are.
     */
    private boolean mIsLocationAddress;
    private GeocodeSearch mGeocodeSearch;
    //声明AMapLocationClientOption对象
    public AMapLocationClientOption mLocationOption = null;
    /**
     * Created during construction on the main thread, so delayedDisDialog runs its task there.
     */
    private Handler mHandler = new Handler();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle("添加伞架");
        setContentView(R.layout.activity_umbrella_add);
        mIsAdd = getIntent().getBooleanExtra("com.dortevex.EXTRA_ACTION_ADD", !getIntent().hasExtra("com.dortevex.EXTRA_ORDER_INFO"));
        // EXTRA_ACTION_ADD picks the mode: true adds a stand and needs a scan; false edits the
        // device passed in EXTRA_ORDER_INFO. Without either extra (the More tile) it adds.
        if (!mIsAdd) {
            setToolBarTitle("编辑伞架");
        }

        // Any exception while reading the extras, such as malformed JSON in EXTRA_ORDER_INFO, is
        // printed, and the screen continues with whatever fields were set before it.
        try {
            if (getIntent().hasExtra("com.dortevex.EXTRA_ORDER_INFO")) {
                String info = getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_INFO");
                mDeviceJson = new JSONObject(info);
            }
            if (getIntent().hasExtra("com.dortevex.EXTRA_JID")) {
                mMac = getIntent().getStringExtra("com.dortevex.EXTRA_JID");
            }
            if (getIntent().hasExtra("com.dortevex.EXTRA_ID")) {
                mSn = getIntent().getStringExtra("com.dortevex.EXTRA_ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        mNameEditText = (EditText) findViewById(R.id.nameEditText);
        mSnTextView = (TextView) findViewById(R.id.snTextView);
        mScanRelativeLayout = (RelativeLayout) findViewById(R.id.scanRelativeLayout);
        mTimeTextView = (TextView) findViewById(R.id.timeTextView);
        mPhoneEditText = (EditText) findViewById(R.id.phoneEditText);
        mAddressDetails = (EditText) findViewById(R.id.addressDetails);
        mLocationAddressTextView = (TextView) findViewById(R.id.locationAddressTextView);
        mLocationRelativeLayout = (LinearLayout) findViewById(R.id.locationRelativeLayout);
        mNameRelativeLayout = (RelativeLayout) findViewById(R.id.nameRelativeLayout);
        mAddressDetailsRelativeLayout = (RelativeLayout) findViewById(R.id.addressDetailsRelativeLayout);
        mAddButton = (Button) findViewById(R.id.addButton);
        // Add mode shows the scan row and pre-fills the serial when EXTRA_ID supplied one. Edit
        // mode hides the scan row because the device is already fixed, and fills the form from the
        // record.
        if (mIsAdd) {
            mScanRelativeLayout.setVisibility(View.VISIBLE);
            mAddButton.setText(R.string.add_device_add);
            if (mSn != null) {
                mSnTextView.setText(mSn);
            }
        } else {
            mScanRelativeLayout.setVisibility(View.GONE);
            mName = mDeviceJson.optString("nickname");
            mSn = mDeviceJson.optString("sn");
            // Upper-cased so the mac has the same form as one stored by an accepted scan lookup.
            mMac = mDeviceJson.optString("mac").toUpperCase();
            mNameEditText.setText(mName);
            mSnTextView.setText(mSn);
            mLongitude = mDeviceJson.optString("longitude");
            mLatitude = mDeviceJson.optString("latitude");
            // isNull is true for both a missing key and a JSON null, so in either case the phone
            // field stays empty.
            if (!mDeviceJson.isNull("contactmobile") && mDeviceJson.optString("contactmobile") != null) {
                mPhoneEditText.setText(mDeviceJson.optString("contactmobile"));
            }
            mAddButton.setText(R.string.field_add_edit_text);
        }

        mScanRelativeLayout.setOnClickListener(this);
        mAddButton.setOnClickListener(this);
        mLocationRelativeLayout.setOnClickListener(this);
        mNameRelativeLayout.setOnClickListener(this);
        mAddressDetailsRelativeLayout.setOnClickListener(this);

        // Add mode takes its location from the device. When permission is missing it asks for both
        // location permissions, and onRequestPermissionsResult starts the fix. Otherwise the fix
        // starts here at once.
        if (mIsAdd) {
            mIsLocationAddress = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                } else {
                    // 否则，请求用户允许权限
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);

                }
            } else {
                // initLocation must run first, because it creates mlocationClient and the
                // GeocodeSearch that the location callback passes its fix to.
                initLocation();
                showDialog(getString(R.string.release_location_tip));
                mlocationClient.startLocation();
            }
        } else {
            // Edit mode takes no fix. The stored coordinates go straight to the area lookup, whose
            // reply fills the labels and detail text from the record.
            getAddressInfo(mLongitude, mLatitude);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled scan or picker leaves all state unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_MAC_CODE) {
            String result = data.getStringExtra("result");
            try {
                // The serial is the text after the last slash, so "x/y/abc12" gives "abc12", and
                // text with no slash is used whole. A null result throws and shows the QR error
                // toast.
                String barcodeContent[] = result.split("/");
                String sn = barcodeContent[barcodeContent.length - 1];
                showDialog("正在获取二维码信息");
                // The lookup gets the serial as scanned; mSn is set, upper-cased, only when the
                // lookup accepts the device.
                getXMJInfoOnWexin(sn);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplication(), "二维码有误", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 200) {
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
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked, and with the order used in onCreate it is fine
        // location. A denial closes the screen with a location error; a grant starts the same
        // one-shot fix as onCreate.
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
            // An empty result array, which Android returns when the request is interrupted, starts
            // no fix and leaves the screen open.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scanRelativeLayout:
                Intent intent = new Intent(this, ScanQRActivity.class);
                startActivityForResult(intent, REQUEST_MAC_CODE);
                break;
            case R.id.addButton:
                // Name and phone are read and trimmed only at submit. The checks run in order:
                // name, detail address, serial. The first one that fails shows its message and
                // stops. Only editCabinet sends the phone.
                mName = mNameEditText.getText().toString().trim();
                mPhone = mPhoneEditText.getText().toString().trim();
                if (TextUtils.isEmpty(mName)) {
                    Toast.makeText(getApplication(), R.string.field_add_name_input, Toast.LENGTH_SHORT).show();
                    return;
                }
                mDetailsAddress = mAddressDetails.getText().toString().trim();
                if (TextUtils.isEmpty(mDetailsAddress)) {
                    Toast.makeText(getApplication(), R.string.release_input_details_address, Toast.LENGTH_SHORT).show();
                    return;
                }
                // mSn can be null only in add mode, before a scan is accepted or when EXTRA_ID was
                // absent.
                if (mSn == null) {
                    Toast.makeText(getApplication(), "请扫描一个伞架二维码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dialog stays up until the add or change reply closes it.
                showDialog(getString(R.string.field_add_add_cabinet));
                if (mIsAdd) {
                    addCabinet();
                } else {
                    editCabinet();
                }

                break;
            case R.id.nameRelativeLayout:
                // Tapping the row around the field focuses it, moves the cursor to the end, and
                // opens the soft keyboard.
                mNameEditText.setFocusable(true);
                mNameEditText.setFocusableInTouchMode(true);
                mNameEditText.requestFocus();
                mNameEditText.setSelection(mNameEditText.getText().length());
                InputMethodManager inputMethod = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethod.showSoftInput(mNameEditText,0);
                break;
            case R.id.addressDetailsRelativeLayout:
                mAddressDetails.setFocusable(true);
                mAddressDetails.setFocusableInTouchMode(true);
                mAddressDetails.requestFocus();
                mAddressDetails.setSelection(mAddressDetails.getText().length());
                InputMethodManager input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                input.showSoftInput(mAddressDetails,0);
                break;
            case R.id.locationRelativeLayout:
                // Set before opening the picker, so the area reply that follows its result keeps
                // the picker's labels in edit mode.
                mIsLocationAddress = true;
                Intent serviceIntent = new Intent(this,ReleaseLocationActivity.class);
                startActivityForResult(serviceIntent,200);
                break;
        }
    }



    /**
     * Drops the reference to any earlier dialog and shows a new one, so disDialog only dismisses
     * the latest dialog.
     */
    private void showDialog(String title) {
        mMyProgressDialog = null;
        mMyProgressDialog= MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(title);
    }

    /**
     * Has an effect only while a dialog reference is held.
     */
    private void setDialogImage(int resID) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(resID);
        }
    }

    /**
     * Closes the current dialog one second later, on the main thread through mHandler.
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
     * Any exception from dismiss is printed and swallowed, so callbacks that close the dialog
     * never crash the screen.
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
     * Reverse geocodes within a 200 metre radius using AMap coordinates. The answer comes back in
     * onRegeocodeSearched, and mGeocodeSearch must already exist from initLocation.
     */
    private void Geo(LatLng latLng) {
        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(latLng.latitude, latLng.longitude),
                200, GeocodeSearch.AMAP);
        mGeocodeSearch.getFromLocationAsyn(query);
    }

    /**
     * Required by the listener interface. No forward search is ever started, so nothing is done
     * here.
     */
    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }

    /**
     * Only result code 1000 with an address fills the fields; anything else leaves every field
     * unchanged and closes the dialog with an error message.
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
        if (i == 1000) {
            if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null
                    && regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {
                final String addressName = regeocodeResult.getRegeocodeAddress()
                        .getFormatAddress();


                RegeocodeAddress regeocodeAddress = regeocodeResult.getRegeocodeAddress();
                // Township is used as the street name, both for the label and for the address
                // prefix sent on submit.
                mProvince  = regeocodeAddress.getProvince();
                mCity = regeocodeAddress.getCity();
                mCounty = regeocodeAddress.getDistrict();
                mStreet = regeocodeAddress.getTownship();
                mAddress = regeocodeAddress.getProvince() + regeocodeAddress.getCity() + regeocodeAddress.getDistrict();
                // Coordinates come from the query point, which is the fix passed to Geo, turned
                // into text by concatenating with an empty string.
                mLongitude = "" + regeocodeResult.getRegeocodeQuery().getPoint().getLongitude();
                mLatitude = "" + regeocodeResult.getRegeocodeQuery().getPoint().getLatitude();
                // The area-code lookup starts here and runs in the background while the detail
                // text is built below.
                getAddressInfo(mLongitude, mLatitude);
                // The detail text starts empty. It gets the first road name plus the street
                // number, then the first AOI name. For example, road "Main Rd", number "8" and AOI
                // "Park" give "Main Rd8Park". With neither, it stays empty.
                mDetailsAddress = "";
                if (regeocodeAddress.getRoads().size() > 0) {
                    String road = regeocodeAddress.getRoads().get(0).getName()
                            + regeocodeAddress.getStreetNumber().getNumber();
                    mDetailsAddress = road;
                    mAddress += regeocodeAddress.getRoads().get(0).getName();
                }
                if (regeocodeAddress.getAois().size() > 0) {
                    mDetailsAddress += regeocodeAddress.getAois().get(0).getAoiName();
                }



                // The views are changed through runOnUiThread, so this works on whatever thread
                // the search callback arrives. The second setText replaces the formatted address,
                // so the field ends up holding mDetailsAddress with the cursor at its end.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        mLocationAddressTextView.setText(mCity + "\t" + mCounty + "\t" + mStreet);
                        mAddressDetails.setText(addressName);
                        mAddressDetails.setText(mDetailsAddress);
                        mAddressDetails.setSelection(mDetailsAddress.length());
                    }
                });

            } else {
                // Success code but no address: nothing is filled, and the dialog closes with the
                // location error.
                disDialog();
                Toast.makeText(getApplication(), getString(R.string.main_location_failed), Toast.LENGTH_SHORT).show();
            }
        } else {
            disDialog();
            Toast.makeText(getApplication(), getString(R.string.main_location_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        // The null check matters because edit mode, and add mode before permission is granted,
        // never create the client.
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
            mlocationClient = null;
        }
        super.onDestroy();
    }

    /**
     * Creates the geocoder and the location client; the client is built with the application
     * context. This must come before startLocation and before Geo.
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
     * Receives the single fix requested in setUpMap and hands a good one to Geo, which leads to
     * onRegeocodeSearched.
     */
    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            // Only a fix with error code 0 moves on to reverse geocoding; any other result closes
            // the dialog with an error message.
            if (null != aMapLocation && aMapLocation.getErrorCode() == 0) {
                LatLng latLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                Geo(latLng);

            } else {
                disDialog();
                Toast.makeText(getApplication(), getString(R.string.main_location_failed), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Sets up a one-shot, high-accuracy fix with address information that refuses mock locations,
     * and attaches these options to mlocationClient.
     */
    private void setUpMap() {
        //初始化定位参数
        mLocationOption = new AMapLocationClientOption();
        //设置定位模式为Hight_Accuracy高精度模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置是否返回地址信息
        mLocationOption.setNeedAddress(true);
        //设置只定位一次
        mLocationOption.setOnceLocation(true);
        //不允许模拟位置
        mLocationOption.setMockEnable(false);
        mLocationOption.setInterval(2000);
        //设置定位参数
        mlocationClient.setLocationOption(mLocationOption);
    }

    /**
     * Sends the scanned serial and the user token. The reply body is read and parsed on the OkHttp
     * thread, then the dialog is closed and the code checked on the UI thread.
     */
    private void getXMJInfoOnWexin(String sn) {
        Map<String, String> data = new HashMap<>();
        data.put("sn", sn);
        data.put("token", User.get(this).getUserToken());
        ServiceApi.getXMJInfo(data, new Callback() {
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
                String body = response.body().string();
                try {
                    final JSONObject json = new JSONObject(body);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            try {
                                // Code 200 with a record is checked further. Any other code shows
                                // the QR error. A missing record throws inside the try and shows
                                // the same QR error.
                                if (json.optInt("code") == 200) {
                                    JSONObject recordJSON = json.optJSONObject("record");
                                    String xmjMac = recordJSON.optString("mac").toUpperCase();
                                    String prefix = recordJSON.optString("prefix").toUpperCase();
                                    // Only records whose prefix is "uh", in any case, are accepted
                                    // as umbrella stands; mMac and mSn change only then.
                                    if (prefix.equalsIgnoreCase("uh")) {
                                        mMac = xmjMac;
                                        // The serial is upper-cased here, so the displayed and
                                        // submitted serial differs from the scanned text only in
                                        // letter case.
                                        mSn = sn.toUpperCase();
                                        mSnTextView.setText(mSn);
                                    } else {
                                        Toast.makeText(getApplication(), "不是伞架设备，请重新扫码", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(getApplication(), "二维码错误，请扫描正确的伞架二维码", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getApplication(), "二维码错误，请扫描正确的伞架二维码", Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
                } catch (Exception e) {
                    // A body that is not JSON closes the dialog with a parse error, and mMac and
                    // mSn stay as they were.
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
     * Runs asynchronously; a network failure or an unreadable reply shows an error. addCabinet and
     * editCabinet read the area codes it sets, so they stay null until a reply with code 200 has
     * arrived.
     */
    private void getAddressInfo(String longitude,String latitude) {
        // The coordinates and token are sent as form values. The reply is handled entirely in the
        // callback below, on an OkHttp thread.
        Map<String,String> data = new HashMap<>();
        data.put("longitude",longitude);
        data.put("latitude",latitude);
        data.put("token", User.get(this).getUserToken());
        ServiceApi.getAddressInfo(data, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    if (json.optInt("code") == 200) {
                        JSONObject recordJSON = json.optJSONObject("record");
                        String areaCode = recordJSON.optString("towncode");
                        // towncode must have at least 9 characters, or substring throws and the
                        // catch shows a parse error, leaving the codes not yet cut as they were.
                        // Example: "123456789012" gives province "12", city "1234", county
                        // "123456", street "123456789".
                        mProvinceCode = areaCode.substring(0,2);
                        mCityCode = areaCode.substring(0,4);
                        mCountyCode = areaCode.substring(0,6);
                        mStreetCode = areaCode.substring(0,9);
                        // In edit mode the names from the reply always replace the current ones,
                        // even after a picker result. Only the label and detail update below
                        // depends on the flag.
                        if (!mIsAdd) {
                            mProvince = recordJSON.optString("province");
                            mCity = recordJSON.optString("city");
                            mCounty = recordJSON.optString("district");
                            mStreet = recordJSON.optString("township");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The flag is used once: the first reply after a device fix or
                                    // a pick clears it, and later replies update the views again.
                                    if (mIsLocationAddress) {
                                        mIsLocationAddress = false;
                                    } else {
                                        mLocationAddressTextView.setText(mCity + "\t" + mCounty + "\t" + mStreet);
                                        // The stored address begins with the city, county and street names that saving puts
                                        // before the detail text, so the detail field takes only what follows them.
                                        String address = mDeviceJson.optString("address");
                                        // For example, city "A", county "B", street "C" and stored
                                        // address "ABCGate 3" give the detail text "Gate 3". An
                                        // address without that prefix is shown whole.
                                        mAddressDetails.setText(address.startsWith(mCity + mCounty + mStreet) ? address.substring((mCity + mCounty + mStreet).length()) : address);
                                    }

                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Any missing record or short towncode also lands here. This method never
                    // closes the progress dialog, so it only shows the parse error.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplication(), R.string.field_add_analysis_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A network failure shows an error. The area codes keep their earlier
                        // values, or stay null if none has arrived yet.
                        Toast.makeText(getApplication(), R.string.field_add_net_work_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Builds the add request from the shared fields. The sent address is city, county and street
     * names followed by the detail text. Business hours are fixed to the whole day. No contact
     * phone is sent.
     */
    private void addCabinet() {
        Map data = new HashMap<>();
        data.put("address",mCity+mCounty+mStreet+mDetailsAddress);
        data.put("cityareacode",mCityCode);
        data.put("districtareacode",mCountyCode);
        data.put("latitude",mLatitude);
        data.put("longitude",mLongitude);
        data.put("mac",mMac);
        data.put("nickname",mName);
        data.put("provinceareacode",mProvinceCode);

        data.put("streetareacode",mStreetCode);
        // 营业时间
        data.put("businesshours","00:00~23:59(每天)");
        // The user id and token come from the logged-in User for this context.
        data.put("userid", User.get(this).getUserId());
        data.put("token", User.get(this).getUserToken());
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(),R.string.field_add_net_work_error,Toast.LENGTH_SHORT).show();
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
                                // On code 200 the screen closes. The toast uses the application
                                // context, so it still shows after finish.
                                finish();
                                Toast.makeText(getApplication(),R.string.field_add_success,Toast.LENGTH_SHORT).show();
                            } else {
                                // Any other code shows the server's message and keeps the form
                                // open so the user can try again.
                                Toast.makeText(getApplication(),json.optString("message"),Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                }catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(),R.string.field_add_analysis_error,Toast.LENGTH_SHORT).show();
                        }
                    });


                }
            }
        };
        // The request runs asynchronously; the dialog opened in onClick stays up until one of the
        // callbacks above closes it.
        ServiceApi.addUmbrella(data, callback);
    }

    /**
     * Sends the same fields as addCabinet plus contactmobile, which is the trimmed phone text and
     * may be empty, to the change endpoint. The reply is handled the same way as in addCabinet.
     */
    private void editCabinet() {
        Map data = new HashMap<>();
        data.put("address",mCity+mCounty+mStreet+mDetailsAddress);

        data.put("cityareacode",mCityCode);
        data.put("districtareacode",mCountyCode);
        data.put("latitude",mLatitude);
        data.put("longitude",mLongitude);
        data.put("mac",mMac);
        data.put("nickname",mName);
        data.put("provinceareacode",mProvinceCode);
        data.put("streetareacode",mStreetCode);
        data.put("contactmobile",mPhone);
        data.put("businesshours","00:00~23:59(每天)");
        data.put("userid", User.get(this).getUserId());
        data.put("token", User.get(this).getUserToken());
        // Code 200 closes the screen with the success toast, any other code shows the server
        // message, and a network or parse failure closes the dialog with an error.
        ServiceApi.changeUmbrella(data, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(),R.string.field_add_net_work_error,Toast.LENGTH_SHORT).show();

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
                                finish();
                                Toast.makeText(getApplication(),R.string.field_add_success,Toast.LENGTH_SHORT).show();
                            }else {
                                Toast.makeText(getApplication(),json.optString("message"),Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(),R.string.field_add_analysis_error,Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            }
        });
    }
}
