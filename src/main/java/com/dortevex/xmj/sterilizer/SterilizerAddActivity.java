/*
 * Lets the user register a new sterilizer cabinet or edit an existing one. It collects a name,
 * contact phone, serial, location and detailed address and sends them to the server. In add mode
 * it gets location permission, takes a one-shot AMap fix and reverse-geocodes it in
 * onRegeocodeSearched to fill the region and detail fields. The serial and MAC then come from a
 * scanned code that getXMJInfoOnWexin checks. In edit mode everything is prefilled from the device
 * JSON in the intent. getAddressInfo turns the current coordinates into region codes; the name,
 * code and coordinate fields are shared state written by these async callbacks and read when the
 * add button calls addCabinet or editCabinet.
 */
package com.dortevex.xmj.sterilizer;

import android.Manifest;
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
 * The activity is its own click listener and geocode listener; only the reverse-geocode callback
 * does any work, and it needs mGeocodeSearch, which initLocation creates.
 */
public class SterilizerAddActivity extends BaseActivity implements View.OnClickListener,GeocodeSearch.OnGeocodeSearchListener {
    private EditText mNameEditText;
    private TextView mSnTextView;
    private RelativeLayout  mScanRelativeLayout;
    private TextView mTimeTextView;
    private EditText mPhoneEditText;
    private  EditText mAddressDetails;
    private  TextView mLocationAddressTextView;
    private Button mAddButton;
    private LinearLayout mLocationRelativeLayout;
    private RelativeLayout mNameRelativeLayout;
    private RelativeLayout mAddressDetailsRelativeLayout;
    private String mName;
    private String mPhone;
    private  String mSn;
    private String mMac;

    /**
     * Only edit mode reads it: onCreate fills the form from it, and the getAddressInfo callback
     * reads its "address" again, so edit mode needs EXTRA_ORDER_INFO to be present.
     */
    private JSONObject mDeviceJson;
    private boolean mIsAdd;//true 添加消毒柜，false 编辑消毒柜

    private String mProvince;
    private String mCity;
    private String mCounty;
    private String mStreet;
    private String mAddress;
    /**
     * The four codes are nested prefixes of the server's towncode, written only by getAddressInfo
     * and sent as the *areacode parameters on save; they stay null until a lookup succeeds.
     */
    private String mProvinceCode;//省ID
    private String mCityCode;
    private String mCountyCode;
    private String mStreetCode;
    /**
     * Longitude and latitude are kept as strings because they only pass between the intent, the
     * geocoder and the request maps.
     */
    private String mLongitude;//经度
    private String mLatitude;//纬度
    private String mDetailsAddress;//详细地址

    /**
     * Separates the scanner's result from the location picker, which onActivityResult recognizes
     * by request code 200.
     */
    private static final int REQUEST_MAC_CODE = 880;//扫码


    private GeocodeSearch mGeocodeSearch;

    /**
     * Only the most recent dialog is referenced, so disDialog closes only the one opened last by
     * showDialog.
     */
    private MyProgressDialog mMyProgressDialog;//等待滚动界面

    // 声明mlocationClient对象
    private AMapLocationClient mlocationClient;
    // 声明mLocationOption对象
    public AMapLocationClientOption mLocationOption = null;

    /**
     * The handler is created with the activity, so delayedDisDialog runs disDialog on that same
     * thread one second later.
     */
    private Handler mHandler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle("添加消毒柜");
        setContentView(R.layout.activity_sterilizer_add);
        // A missing extra reads as false, so a caller has to set the flag explicitly to get add
        // mode rather than edit mode.
        mIsAdd = getIntent().getBooleanExtra("com.dortevex.EXTRA_ACTION_ADD", false);
        if (!mIsAdd) {
            setToolBarTitle("编辑消毒柜");
        }
        try {
            // A malformed JSON extra is caught here, which leaves mDeviceJson null and also skips
            // the two extras after it.
            if (getIntent().hasExtra("com.dortevex.EXTRA_ORDER_INFO")) {
                mDeviceJson = new JSONObject(getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_INFO"));
            }
            if (getIntent().hasExtra("com.dortevex.EXTRA_JID")) {
                mMac = getIntent().getStringExtra("com.dortevex.EXTRA_JID");
            }
            if (getIntent().hasExtra("com.dortevex.EXTRA_ID")) {
                mSn = getIntent().getStringExtra("com.dortevex.EXTRA_ID");
            }
        }catch (Exception e) {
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
        // In add mode a serial passed as EXTRA_ID is shown at once, which lets the add button pass
        // its null check without scanning; mMac then comes only from EXTRA_JID.
        if (mIsAdd) {
            mScanRelativeLayout.setVisibility(View.VISIBLE);
            mAddButton.setText(R.string.add_device_add);
            if (mSn != null)
                mSnTextView.setText(mSn);
        }else  {//编辑柜子
            // Edit mode hides the scan row, so the serial and MAC loaded from the device JSON
            // cannot be replaced.
            mScanRelativeLayout.setVisibility(View.GONE);
            mName = mDeviceJson.optString("nickname");
            mSn = mDeviceJson.optString("sn");
            // optString returns an empty string for a missing key, so the upper-casing here does
            // not fail when "mac" is absent.
            mMac = mDeviceJson.optString("mac").toUpperCase();
            mNameEditText.setText(mName);
            mSnTextView.setText(mSn);
            mLongitude = mDeviceJson.optString("longitude");
            mLatitude = mDeviceJson.optString("latitude");
            // The phone field is prefilled only when "contactmobile" exists and is not JSON null;
            // otherwise it stays empty.
            if(!mDeviceJson.isNull("contactmobile") && mDeviceJson.optString("contactmobile") != null){
                mPhoneEditText.setText( mDeviceJson.optString("contactmobile"));
            }
            mAddButton.setText(R.string.field_add_edit_text);
        }
        mScanRelativeLayout.setOnClickListener(this);
        mAddButton.setOnClickListener(this);
        mLocationRelativeLayout.setOnClickListener(this);
        mNameRelativeLayout.setOnClickListener(this);
        mAddressDetailsRelativeLayout.setOnClickListener(this);

        // Setting the flag before locating tells the edit-mode branch of getAddressInfo to leave
        // the labels alone once; the permission result arrives in onRequestPermissionsResult with
        // request code 0.
        if (mIsAdd) {//添加界面启动定位
            mIsLocationAddress = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(SterilizerAddActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                            0);
                } else {
                    ActivityCompat.requestPermissions(SterilizerAddActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                }
            } else {
                // Permission has already been granted
                initLocation();
                // The dialog opened here is closed either by the location listener on a failed fix
                // or by onRegeocodeSearched after geocoding.
                showDialog(getString(R.string.release_location_tip));
                mlocationClient.startLocation();
            }
        }else{//编辑界面获取相关地址信息
            // Edit mode never creates the location client; it only looks up region codes and names
            // for the stored coordinates.
            getAddressInfo( mLongitude, mLatitude);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_MAC_CODE) {
                // A null result makes the split in the try block throw, and the catch turns that
                // into the invalid-QR toast.
                String result = data.getStringExtra("result");
                String iron_jid;
                try {
                    // The id is taken as the last segment of the scanned text: "a/b/XS001" gives
                    // "XS001", and text with no slash is used whole.
                    String [] results = result.split("/");
                    iron_jid = results[results.length-1];

                    showDialog("正在获取二维码信息");
                    // mSn and mMac only change when the server confirms the device has the "xs"
                    // prefix.
                    getXMJInfoOnWexin(iron_jid);

                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(getApplication(),"二维码有误",Toast.LENGTH_SHORT).show();
                }
            }else if(requestCode == 200){
                try {
                    mProvince = data.getStringExtra(ReleaseActivity.PROVINCE);
                    mCity = data.getStringExtra(ReleaseActivity.CITY);
                    mCounty = data.getStringExtra(ReleaseActivity.COUNTY);
                    mStreet = data.getStringExtra(ReleaseActivity.STREET);
                    mLongitude = data.getStringExtra(ReleaseActivity.LONGITUDE);
                    mLatitude = data.getStringExtra(ReleaseActivity.LATITUDE);
                    mDetailsAddress  =  data.getStringExtra(ReleaseActivity.DETAILSADDRESS);
                    mLocationAddressTextView.setText(mCity + "\t" + mCounty + "\t" + mStreet);
                    mAddressDetails.setText(mDetailsAddress);
                    // Here mIsLocationAddress is true from the click, so in edit mode the lookup
                    // updates only the codes and keeps the labels just written from the pick.
                    getAddressInfo(mLongitude, mLatitude);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, which is fine location given the order in the request;
        // an empty result is passed to the superclass without any other action.
        if(grantResults.length  > 0){
            switch (grantResults[0]) {
                case PackageManager.PERMISSION_GRANTED:
                    initLocation();
                    showDialog(getString(R.string.release_location_tip));
                    mlocationClient.startLocation();
                    break;
                // A denial closes the screen; the toast uses the application context, so it still
                // shows after finish().
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    finish();
                    Toast.makeText(getApplication(),getString(R.string.main_location_failed), Toast.LENGTH_SHORT).show();
                    break;
            }
        } else{
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.addButton:
                // Checks run in order: name, then detailed address, then serial, and the first
                // failure stops the submit with a toast. The phone is read but not required.
                mName = mNameEditText.getText().toString().trim();
                mPhone = mPhoneEditText.getText().toString().trim();
                if (TextUtils.isEmpty(mName)){
                    Toast.makeText(getApplication(), R.string.field_add_name_input,Toast.LENGTH_SHORT).show();
                    return;
                }
                mDetailsAddress = mAddressDetails.getText().toString().trim();
                if (TextUtils.isEmpty(mDetailsAddress)){
                    Toast.makeText(getApplication(), R.string.release_input_details_address,Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only null is rejected. In edit mode mSn comes from the device JSON, and in add
                // mode it is set by an accepted scan or by EXTRA_ID.
                if (mSn == null) {
                    Toast.makeText(getApplication(), "请扫描一个消毒柜二维码",Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dialog stays open until the add or edit request callback closes it.
                showDialog(getString(R.string.field_add_add_cabinet));
                if(mIsAdd){
                    addCabinet();
                }else{
                    editCabinet();
                }
                break;
            case R.id.scanRelativeLayout: {
                // The scanner's text comes back to onActivityResult under REQUEST_MAC_CODE.
                Intent scanQrCodeIntent = new Intent(this, ScanQRActivity.class);
                this.startActivityForResult(scanQrCodeIntent, REQUEST_MAC_CODE);
                break;
            }
            case R.id.locationRelativeLayout:
                // The flag makes the lookup triggered by the returning pick keep the picked labels
                // in edit mode rather than reloading them from the device JSON.
                mIsLocationAddress = true;
                Intent intent = new Intent(SterilizerAddActivity.this, ReleaseLocationActivity.class);
                startActivityForResult(intent, 200);
                break;
            case R.id.nameRelativeLayout:
                // Focus and the soft keyboard are forced on the field, and the cursor goes to the
                // end of its text, so a tap anywhere on the row edits the name.
                mNameEditText.setFocusable(true);
                mNameEditText.setFocusableInTouchMode(true);
                mNameEditText.requestFocus();
                mNameEditText.setSelection(mNameEditText.getText().length());
                ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(mNameEditText, 0);
                break;
            case R.id.addressDetailsRelativeLayout:
                mAddressDetails.setFocusable(true);
                mAddressDetails.setFocusableInTouchMode(true);
                mAddressDetails.requestFocus();
                mAddressDetails.setSelection(mAddressDetails.getText().length());
                ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(mAddressDetails, 0);
                break;
        }
    }

    /**
     * 显示进度滚动条
     */
    private void showDialog(String text){
        // Any dialog opened earlier is only dropped from the field, not dismissed, before the new
        // one is shown.
        mMyProgressDialog = null;
        mMyProgressDialog  = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(text);
    }
    /**
     * 进度滚动   成功或者是失败
     */
    private void setDialogImage(int drawable){
        // Stops the spinner animation and shows a result icon on the current dialog; it does
        // nothing when no dialog has been opened.
        if(mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(drawable);
        }
    }
    private  void  delayedDisDialog() {
        // The one-second delay leaves the dialog on screen briefly before disDialog closes it.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
            }
        },1000);
    }
    private void disDialog(){
        try {
            // Exceptions from dismiss are caught so that closing the dialog never ends the
            // activity.
            if (mMyProgressDialog != null)
                mMyProgressDialog.dismiss();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据经纬度逆地理编码
     */
    private void Geo(LatLng latLng) {
        // LatLonPoint takes latitude first, the same order as LatLng.
        LatLonPoint point = new LatLonPoint(latLng.latitude,latLng.longitude);
        // The query uses a radius of 200 and the "autonavi" coordinate type; the answer arrives
        // asynchronously in onRegeocodeSearched.
        RegeocodeQuery query=new RegeocodeQuery(point,200,"autonavi");
        mGeocodeSearch.getFromLocationAsyn(query);
    }
    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
        if(rCode == 1000){ //1000说明搜索成功
            if( regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null
                    && regeocodeResult.getRegeocodeAddress().getFormatAddress() != null ){
                final String addressName  =  regeocodeResult.getRegeocodeAddress().getFormatAddress();
                RegeocodeAddress regeocodeAddress = regeocodeResult.getRegeocodeAddress();
                mProvince = regeocodeAddress.getProvince();
                mCity = regeocodeAddress.getCity();
                mCounty = regeocodeAddress.getDistrict();
                mStreet = regeocodeAddress.getTownship();
                // mAddress collects province, city, district and then the first road name; it is
                // not part of the request maps built on save.
                mAddress  =  regeocodeAddress.getProvince() + regeocodeAddress.getCity()+ regeocodeAddress.getDistrict();
                // The coordinates are read back from the query point, so they are the located fix
                // and not a point from the returned address.
                mLongitude =  "" +regeocodeResult.getRegeocodeQuery().getPoint().getLongitude();
                mLatitude  =   "" + regeocodeResult.getRegeocodeQuery().getPoint().getLatitude();
                // In add mode this lookup only fills the four region codes that the save request
                // needs.
                getAddressInfo(mLongitude, mLatitude);
                // The detailed address is the first road name plus the street number, then the
                // first AOI name is appended. With no roads, it is the AOI name alone.
                mDetailsAddress = "";
                if (regeocodeAddress.getRoads().size() > 0) {
                    String roadName = regeocodeAddress.getRoads().get(0).getName();
                    mDetailsAddress = roadName + regeocodeAddress.getStreetNumber().getNumber();
                    mAddress += roadName;
                }
                if (regeocodeAddress.getAois().size() > 0) {
                    mDetailsAddress += regeocodeAddress.getAois().get(0).getAoiName();
                }
                // The UI update is posted to the main thread in case the callback arrives on
                // another. The detail field ends up with mDetailsAddress and the cursor at its
                // end.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        mLocationAddressTextView.setText(mCity + "\t" + mCounty + "\t" + mStreet);
                        mAddressDetails.setText(addressName);
                        mAddressDetails.setText(mDetailsAddress);
                        mAddressDetails.setSelection(mAddressDetails.getText().length());
                    }
                });
            } else {
                // Missing result data and a non-1000 code both end the same way: the dialog closes
                // and the location-failed toast is shown.
                disDialog();
                Toast.makeText(getApplication(), getString(R.string.main_location_failed), Toast.LENGTH_SHORT).show();
            }
        } else {
            disDialog();
            Toast.makeText(getApplication(), getString(R.string.main_location_failed), Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }

    @Override
    protected void onDestroy() {
        // The client exists only after initLocation, so in edit mode or without permission there
        // is nothing to stop.
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
            mlocationClient = null;
        }
        super.onDestroy();
    }


    /**
     * 定位监听
     */
    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            // An error code of 0 means a valid fix. Any other result closes the dialog with an
            // error message, and no reverse geocoding happens for it.
            if (amapLocation!= null&&amapLocation.getErrorCode() == 0) {
                LatLng myLatLng;
                // A valid fix goes to reverse geocoding, and the dialog stays open until
                // onRegeocodeSearched.
                myLatLng = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
                Geo(myLatLng);
            } else {
                disDialog();
                Toast.makeText(getApplication(), getString(R.string.main_location_failed), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * 初始化定位
     */
    private boolean mIsLocationAddress; //是否是定位地址编辑或者已选择的地址
    /**
     * Creates the geocoder before the location client, because the location listener calls Geo,
     * which uses mGeocodeSearch. Callers start the client only after this returns.
     */
    private void  initLocation() {
        mGeocodeSearch = new GeocodeSearch(this);
        mGeocodeSearch.setOnGeocodeSearchListener(this);
        //初始化定位
        mlocationClient = new AMapLocationClient(getApplication());
        //设置定位回调监听
        mlocationClient.setLocationListener(mLocationListener);
        // The client has to be configured before startLocation is called.
        setUpMap();
    }

    /**
     * Asks for a single high-accuracy fix with address data and mock locations off, so each
     * startLocation should lead to one listener call.
     */
    private void setUpMap() {
        //初始化定位参数
        mLocationOption = new AMapLocationClientOption();
        //设置定位模式为Hight_Accuracy高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置是否返回地址信息
        mLocationOption.setNeedAddress(true);
        //设置是否只定位一次,默认为false
        mLocationOption.setOnceLocation(true);
        //设置是否允许模拟位置,默认为false，不允许模拟位置
        mLocationOption.setMockEnable(false);
        //设置定位间隔,单位毫秒,默认为2000ms
        mLocationOption.setInterval(2000);
        //给定位客户端对象设置定位参数
        mlocationClient.setLocationOption(mLocationOption);
    }
    /**
     *获取二维码对应的设备信息
     */
    private void getXMJInfoOnWexin(String  jSonObject) {
        // The parameter holds the scanned id and is sent as "sn" together with the user's token.
        Map<String, String > parms = new HashMap<String, String>();
        parms.put("sn", jSonObject);
        parms.put("token",User.get(SterilizerAddActivity.this).getUserToken());

        // OkHttp calls these methods on a background thread, so every dialog and toast step is
        // posted with runOnUiThread.
        ServiceApi.getXMJInfo(parms, new Callback() {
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
                // The body is read and parsed on the background thread; only the JSON object is
                // passed to the main thread.
                final String result =response.body().string();
                try{
                    final JSONObject json = new JSONObject(result);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            try {
                                // A code of 200 with no "record" object throws inside the inner
                                // try and produces the wrong-QR toast.
                                int code = json.optInt("code");
                                if (code == 200) {
                                    JSONObject record = json.optJSONObject("record");
                                    String mac = record.optString("mac").toUpperCase();
                                    String prefix = record.optString("prefix").toUpperCase();
                                    // The prefix is compared case-insensitively, and only "xs" is
                                    // accepted as a sterilizer. For any other prefix mMac, mSn and
                                    // the serial label stay as they were.
                                    if (prefix.equalsIgnoreCase("xs")) {//消毒柜设备
                                        mMac = mac;
                                        // The stored serial is the scanned id in upper case, and
                                        // the MAC comes from the server record, also in upper
                                        // case.
                                        mSn = jSonObject.toUpperCase();
                                        mSnTextView.setText(mSn);
                                    } else {
                                        Toast.makeText(getApplication(), "不是消毒柜设备，请重新扫码", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(getApplication(), "二维码错误，请扫描正确的消毒柜二维码", Toast.LENGTH_SHORT).show();
                                }
                            }catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getApplication(), "二维码错误，请扫描正确的消毒柜二维码", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }catch (Exception e) {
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
     * Sends the coordinates and the token and expects a record with "towncode". It is called from
     * onCreate in edit mode, after a location pick and after each reverse geocode.
     */
    private void getAddressInfo(String longitude, String latitude) {
        Map<String, String > parms = new HashMap<String, String>();
        parms.put("longitude", longitude);
        parms.put("latitude", latitude);
        parms.put("token",User.get(SterilizerAddActivity.this).getUserToken());
        ServiceApi.getAddressInfo(parms, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplication(), R.string.field_add_net_work_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The field writes below happen on the OkHttp thread; only the label and
                    // detail updates are posted to the main thread.
                    final String result = response.body().string();
                    JSONObject object = new JSONObject(result);
                    int code = object.optInt("code");
                    if(code == 200) {
                        JSONObject record = object.optJSONObject("record");
                        String areaCode = record.optString("towncode");
                        // The server's "towncode" is cut into nested prefixes: 2 characters for
                        // the province, 4 for the city, 6 for the county and 9 for the street. For
                        // example, "123456789012" gives "12", "1234", "123456" and "123456789". A
                        // code shorter than 9 characters throws at one of these substrings, and
                        // the catch below shows a parse error. The codes assigned before that
                        // point keep their new values and the rest keep their old ones.
                        mProvinceCode = areaCode.substring(0,2);
                        mCityCode  = areaCode.substring(0,4);
                        mCountyCode  = areaCode.substring(0,6);
                        mStreetCode  = areaCode.substring(0,9);
                        // Only edit mode takes the region names from the server; add mode keeps
                        // the names from reverse geocoding or the pick.
                        if (!mIsAdd) {
                            mProvince  = record.optString("province");
                            mCity = record.optString("city");
                            mCounty = record.optString("district");
                            mStreet = record.optString("township");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The flag skips one reload: after a pick or a located fix the
                                    // labels already show the new place, so the flag is cleared
                                    // and the labels stay. Without the flag the stored address is
                                    // restored into the form.
                                    if (mIsLocationAddress) {
                                        mIsLocationAddress = false;
                                    }else{
                                        mLocationAddressTextView.setText(mCity + "\t" + mCounty + "\t" + mStreet);
                                        // The stored address begins with the city, county and street names that saving puts
                                        // before the detail text, so the detail field takes only what follows them.
                                        String address = mDeviceJson.optString("address");
                                        mAddressDetails.setText(address.startsWith(mCity + mCounty + mStreet) ? address.substring((mCity + mCounty + mStreet).length()) : address);
                                    }
                                }
                            });
                        }
                    }

                }catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplication(), R.string.field_add_analysis_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
    /*
     * 添加消毒柜
    */
    private void addCabinet() {
        Map<String, String> parms = new HashMap<String, String>();
        // The saved address is city, county and street followed by the detail text, e.g. "A", "B",
        // "C" and "12 Road" give "ABC12 Road". The edit-mode restore strips that prefix again.
        parms.put("address", mCity + mCounty + mStreet + mDetailsAddress);
        parms.put("cityareacode", mCityCode);
        parms.put("districtareacode", mCountyCode);
        parms.put("latitude", mLatitude);
        parms.put("longitude", mLongitude);
        parms.put("mac", mMac);
        parms.put("nickname", mName);
        parms.put("provinceareacode", mProvinceCode);
        parms.put("streetareacode", mStreetCode);
        // Business hours are fixed to the whole day, and the user id and token come from the
        // logged-in User.
        parms.put("businesshours", "00:00~23:59(每天)");
        parms.put("userid", User.get(SterilizerAddActivity.this).getUserId());
        parms.put("token",User.get(SterilizerAddActivity.this).getUserToken());
        // The add request has no contact phone; only editCabinet puts contactmobile into its map.
        ServiceApi.addSterilizer(parms, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string.field_add_net_work_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    final String result = response.body().string();
                    final JSONObject json = new JSONObject(result);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            // On code 200 the screen closes and the success toast uses the
                            // application context. Any other code keeps the form open and shows
                            // the server's "message".
                            if(json.optInt("code") == 200) {
                                finish();
                                Toast.makeText(getApplication(), R.string.field_add_success, Toast.LENGTH_SHORT).show();
                            }else {
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), R.string.field_add_analysis_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
    /**
     * 编辑消毒柜
     */
    private void editCabinet(){
        // Builds the same fields as addCabinet plus contactmobile and sends them to the change
        // endpoint; mMac from the device JSON identifies the cabinet.
        Map<String, String> parms = new HashMap<String, String>();
        parms.put("address", mCity + mCounty + mStreet + mDetailsAddress);
        parms.put("cityareacode", mCityCode);
        parms.put("districtareacode", mCountyCode);
        parms.put("latitude", mLatitude);
        parms.put("longitude", mLongitude);
        parms.put("mac", mMac);
        parms.put("nickname", mName);
        parms.put("provinceareacode", mProvinceCode);
        parms.put("streetareacode", mStreetCode);
        parms.put("contactmobile", mPhone);
        parms.put("businesshours", "00:00~23:59(每天)");
        parms.put("userid", User.get(SterilizerAddActivity.this).getUserId());
        parms.put("token",User.get(SterilizerAddActivity.this).getUserToken());
        ServiceApi.changeSterilizer(parms, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string.field_add_net_work_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    final String result = response.body().string();
                    final JSONObject json = new JSONObject(result);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            // The response is handled as in addCabinet: success closes the screen,
                            // a non-200 code shows the server message, and a parse failure shows
                            // the analysis-error toast.
                            if(json.optInt("code") == 200) {
                                finish();
                                Toast.makeText(getApplication(), R.string.field_add_success, Toast.LENGTH_SHORT).show();
                            }else {
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), R.string.field_add_analysis_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
}
