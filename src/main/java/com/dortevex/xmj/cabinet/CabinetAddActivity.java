/*
 * Registers a new cabinet device or edits an existing one, depending on a boolean intent extra. In
 * add mode it takes one location fix with the AMap client and reverse-geocodes it into region
 * names and a detail address. The serial and mac come from a scanned QR code that the server
 * confirms. In edit mode it fills the form from the device JSON passed in the intent and looks up
 * the region from the stored coordinates. Both paths reach getAddressInfo, which derives the
 * province, city, county and street codes that the submit button sends through addCabinet or
 * editCabinet. Network callbacks run off the UI thread and post view changes through
 * runOnUiThread, and one progress dialog field is shared by every step.
 */
package com.dortevex.xmj.cabinet;

import android.Manifest;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.AoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.geocoder.RegeocodeRoad;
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
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class CabinetAddActivity extends BaseActivity implements View.OnClickListener,GeocodeSearch.OnGeocodeSearchListener {

    /**
     * Request code for the QR scan activity; the location picker uses the literal 200, and
     * onActivityResult tells the two apart by these values.
     */
    private static final int REQUEST_MAC_CODE = 880;

    private EditText mNameEditText;
    private EditText mPhoneEditText;
    private EditText mAddressDetails;

    private TextView mSnTextView;
    private TextView mTimeTextView;
    private TextView mLocationAddressTextView;
    private String mName,mPhone;
    /**
     * Region names are set by reverse geocoding, by the location picker result, or (in edit mode)
     * by the server lookup; the four codes are set only in getAddressInfo and are sent as they
     * stand when the user submits.
     */
    private String mProvince,mCity,mCounty,mCityCode,mCountyCode,mProvinceCode,mStreet,mStreetCode,mAddress,mDetailsAddress;
    /**
     * Coordinates are kept as strings because they go straight into request maps; mMac and mSn
     * come from intent extras, the device JSON or a confirmed scan.
     */
    private String mLongitude,mLatitude,mMac,mSn;
    /**
     * When true, the next edit-mode result of getAddressInfo leaves the address views alone and
     * resets the flag, so text from the location picker is not replaced by the stored device
     * address.
     */
    private boolean mIsLocationAddress;

    private RelativeLayout mScanRelativeLayout,mLocationRelativeLayout,mNameRelativeLayout,mAddressDetailsRelativeLayout;
    private Button mAddButton;

    private GeocodeSearch mGeocodeSearch;
    public AMapLocationClientOption mLocationOption = null;
    private AMapLocationClient mlocationClient; //声明AMapLocationClient类对象
    /**
     * Replaced on every showDialog call; disDialog dismisses only the dialog held here at that
     * moment.
     */
    private MyProgressDialog mMyProgressDialog;
    private boolean mIsAdd;//进来是添加还是修改
    /**
     * Set only when the order-info extra is present; edit mode reads it in onCreate and again in
     * getAddressInfo, so edit mode needs that extra.
     */
    private JSONObject mDeviceJson;

    /**
     * Created while the activity is constructed on the main thread, so the runnables it posts run
     * on the UI thread.
     */
    private Handler mHandler = new Handler();


    /**
     * 定位回调监听
     */
    public AMapLocationListener mLocationListener = new AMapLocationListener() {

        // Receives the fix started in onCreate or onRequestPermissionsResult. A good fix goes to
        // Geo, and the progress dialog is then closed in onRegeocodeSearched.
        @Override
        public void onLocationChanged(AMapLocation location) {
            // Only error code 0 leads to reverse geocoding. Any other result closes the progress dialog.
            if (location != null && location.getErrorCode() == 0) {
                // LatLng takes latitude first; Geo reads both fields back into a LatLonPoint in
                // the same order.
                LatLng location1 = new LatLng(location.getLatitude(), location.getLongitude());
                Geo(location1);
            } else {
                disDialog();
            }

        }
    };

    /**
     * Reads the intent extras before building the views because both the title and the form
     * content depend on the mode and on the device JSON. Add mode shows the scan row and starts
     * locating once permission is held. Edit mode hides the scan row, fills the form from the JSON
     * and asks the server for region codes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(getString(R.string.field_add_title));
        setContentView(R.layout.activity_cabinet_add);

        mIsAdd = getIntent().getBooleanExtra("com.dortevex.EXTRA_ACTION_ADD",false);
        if(!mIsAdd){
            setToolBarTitle(getString(R.string.field_edit_title));
        }

        // A bad JSON string is only printed here, so mDeviceJson stays null and the edit branch
        // below cannot read it.
        try {
            if(getIntent().hasExtra("com.dortevex.EXTRA_ORDER_INFO")){
                mDeviceJson = new JSONObject(getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_INFO"));
            }
            if(getIntent().hasExtra("com.dortevex.EXTRA_JID")){
                mMac = getIntent().getStringExtra("com.dortevex.EXTRA_JID");
            }

            if(getIntent().hasExtra("com.dortevex.EXTRA_ID")){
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

        mLocationRelativeLayout = (RelativeLayout) findViewById(R.id.locationRelativeLayout);
        mNameRelativeLayout = (RelativeLayout) findViewById(R.id.nameRelativeLayout);
        mAddressDetailsRelativeLayout = (RelativeLayout) findViewById(R.id.addressDetailsRelativeLayout);

        mAddButton = (Button) findViewById(R.id.addButton);

        if(mIsAdd){
            mScanRelativeLayout.setVisibility(View.VISIBLE);
            mAddButton.setText(R.string.add_device_add);
            if(mSn != null){
                mSnTextView.setText(mSn);
            }
        }else{
            mScanRelativeLayout.setVisibility(View.GONE);
            mName = mDeviceJson.optString("nickname");
            mSn = mDeviceJson.optString("sn");
            // The mac is upper-cased, as the scan path in getXMJInfoOnWexin also does.
            mMac = mDeviceJson.optString("mac").toUpperCase();
            mNameEditText.setText(mName);
            mSnTextView.setText(mSn);
            mLongitude = mDeviceJson.optString("longitude");
            mLatitude = mDeviceJson.optString("latitude");
            // The isNull check matters because optString turns a JSON null into the text "null",
            // which would then appear in the phone field.
            if(!mDeviceJson.isNull("contactmobile") && mDeviceJson.optString("contactmobile") != null){
                mPhoneEditText.setText(mDeviceJson.optString("contactmobile"));
            }
            mAddButton.setText(R.string.field_add_edit_text);
        }


        mScanRelativeLayout.setOnClickListener(this);
        mAddButton.setOnClickListener(this);
        mLocationRelativeLayout.setOnClickListener(this);
        mNameRelativeLayout.setOnClickListener(this);
        mAddressDetailsRelativeLayout.setOnClickListener(this);

        // Edit mode starts with the flag false so that its first region lookup fills the address
        // views from the stored device address.
        mIsLocationAddress = false;
        if(mIsAdd){
            mIsLocationAddress = true;
            //判断 android 6.0 等级以上允许定位吗？
            if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // Both branches send the same request with code 0; onRequestPermissionsResult
                    // then starts locating or closes the screen.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                }
            } else {
                // initLocation must come first, because it creates mlocationClient and the
                // geocoder that the location listener relies on.
                initLocation();
                showDialog(getString(R.string.release_location_tip));
                mlocationClient.startLocation();
            }
        }else{
            //因为没有 province 所以先用经纬度获取省市区编码，再反向设置编码
            getAddressInfo(mLongitude,mLatitude);
        }

    }

    @Override
    protected void onDestroy() {
        // The client exists only after initLocation, which runs only in add mode once permission
        // is held, hence the null check.
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
            mlocationClient = null;
        }
        super.onDestroy();
    }

    /**
     * Acts only on RESULT_OK; a cancelled scan or cancelled picker leaves every field unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int RUSLUT_OK, Intent data) {
        if (RUSLUT_OK == RESULT_OK) {
            if (requestCode == REQUEST_MAC_CODE) {
                String result = data.getStringExtra("result");

                try {
                    // Keeps only the text after the last '/', so "a/b/XG01" gives "XG01" and text
                    // without a slash is used whole. Trailing empty parts are dropped by split, so
                    // "a/b/" gives "b".
                    String[] macs = result.split("/");
                    result = macs[macs.length - 1];
                    showDialog("正在获取二维码信息");
                    // The dialog shown just before this call is dismissed by every path of the
                    // request callback.
                    getXMJInfoOnWexin(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplication(), "二维码有误", Toast.LENGTH_SHORT).show();
                    return;
                }

            }else if(requestCode == 200){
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

                    // onClick set mIsLocationAddress before opening the picker, so in edit mode
                    // this lookup keeps the views just filled above.
                    getAddressInfo(mLongitude,mLatitude);
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first result, for fine location, decides the outcome, and any request code is
        // handled the same way. A denial closes the screen with a toast; a grant starts the same
        // location flow as onCreate.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                finish();
                Toast.makeText(getApplication(),getString(R.string.main_location_failed),Toast.LENGTH_SHORT).show();
            }else{
                initLocation();
                showDialog(getString(R.string.release_location_tip));
                mlocationClient.startLocation();
            }
        } else{
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onClick(View view) {
        // Each tappable row and the submit button share this handler, which switches on the view
        // id.
        switch (view.getId()){
            case R.id.scanRelativeLayout:
                startActivityForResult(new Intent(this, ScanQRActivity.class), REQUEST_MAC_CODE);
                break;
            case R.id.addButton:
                // The checks run in this order: name, detail address, phone present, phone at
                // least 7 characters, serial present. The first failure shows a toast and returns
                // before any dialog opens; for example, "123456" is rejected and "1234567" passes.
                mName = mNameEditText.getText().toString().trim();
                mPhone = mPhoneEditText.getText().toString().trim();
                if(TextUtils.isEmpty(mName)){
                    Toast.makeText(getApplication(),R.string.field_add_name_input,Toast.LENGTH_SHORT).show();
                    return;
                }
                mDetailsAddress = mAddressDetails.getText().toString().trim();
                if(TextUtils.isEmpty(mDetailsAddress)){
                    Toast.makeText(getApplication(),R.string.release_input_details_address,Toast.LENGTH_SHORT).show();
                    return;
                }

                if(TextUtils.isEmpty(mPhone)){
                    Toast.makeText(getApplication(),R.string.field_add_input_phone_tip,Toast.LENGTH_SHORT).show();
                    return;
                }
                if(mPhone.length() < 7){
                    Toast.makeText(getApplication(),"请输入正确号码",Toast.LENGTH_SHORT).show();
                    return;
                }
                // In add mode mSn stays null until an extra or a confirmed scan supplies it; in
                // edit mode optString gives "" rather than null, so this check passes.
                if(mSn == null){
                    Toast.makeText(getApplication(),R.string.field_add_scan_tip,Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dialog stays open until the add or edit callback dismisses it.
                showDialog(getString(R.string.field_add_add_cabinet));
                if(mIsAdd){
                    addCabinet();
                }else{
                    editCabinet();
                }

                break;
            case R.id.locationRelativeLayout:
                // Set before the picker opens so that the region lookup triggered by its result
                // does not overwrite the picked address.
                mIsLocationAddress = true;
                startActivityForResult(new Intent(this,ReleaseLocationActivity.class),200);

                break;
            case R.id.nameRelativeLayout:
                // Tapping the surrounding row focuses the field, moves the cursor to the end and
                // opens the soft keyboard.
                mNameEditText.setFocusable(true);
                mNameEditText.setFocusableInTouchMode(true);
                mNameEditText.requestFocus();
                mNameEditText.setSelection(mNameEditText.getText().length());
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(mNameEditText, 0);
                break;
            case R.id.addressDetailsRelativeLayout:
                mAddressDetails.setFocusable(true);
                mAddressDetails.setFocusableInTouchMode(true);
                mAddressDetails.requestFocus();
                mAddressDetails.setSelection(mAddressDetails.getText().length());
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(mAddressDetails, 0);
                break;
        }
    }

    private void showDialog(String msg){
        // A new dialog replaces the field on each call, so an earlier dialog that is still showing
        // can no longer be reached through disDialog.
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(CabinetAddActivity.this);
        mMyProgressDialog.setMessage(msg);
    }

    private void setDialogImage(int icon){
        // Does nothing before the first showDialog call.
        if(mMyProgressDialog != null){
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(icon);
        }
    }

    private void delayedDisDialog(){
        // Dismisses the current dialog 1000 ms later on the UI thread through mHandler.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
            }
        },1000);
    }

    private void disDialog(){
        // Exceptions from dismiss are printed and swallowed. The field is not cleared, so a later
        // call targets the same dialog again.
        try {
            if(mMyProgressDialog != null){
                mMyProgressDialog.dismiss();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    private void Geo(LatLng latlng) {
        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(latlng.latitude, latlng.longitude), 200, GeocodeSearch.AMAP);// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
        // The answer arrives through the listener set in initLocation, so mGeocodeSearch must
        // exist before this runs.
        mGeocodeSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
    }

    /**
     * No forward geocode query is sent in this class, so this callback has nothing to handle.
     */
    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int code) {
        // Success needs both the success code and a non-null formatted address; every other
        // outcome only closes the dialog.
        if (code == AMapException.CODE_AMAP_SUCCESS) {
            if(regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null
                    && regeocodeResult.getRegeocodeAddress().getFormatAddress()!= null) {
                final String addressName = regeocodeResult.getRegeocodeAddress().getFormatAddress();
                RegeocodeAddress address = regeocodeResult.getRegeocodeAddress();

                mProvince = address.getProvince();
                mCity = address.getCity();
                mCounty = address.getDistrict();
                mStreet = address.getTownship();

                mAddress = address.getProvince() + address.getCity() + address.getDistrict() ;
                // The coordinates come from the query point, which is the location fix itself,
                // turned into strings by concatenation.
                mLongitude = "" + regeocodeResult.getRegeocodeQuery().getPoint().getLongitude();
                mLatitude = "" + regeocodeResult.getRegeocodeQuery().getPoint().getLatitude();

                // Here mIsAdd is true, so getAddressInfo stores only the region codes and leaves
                // the names just set.
                getAddressInfo(mLongitude,mLatitude);

                mDetailsAddress = "";
                // The detail text is the first road name plus its street number, followed by the
                // first AOI name. For example, road "Main Rd", number "8" and AOI "Park" give
                // "Main Rd8Park"; with no road it is only the AOI name, and with neither it stays
                // "".
                List<RegeocodeRoad> roadLit = address.getRoads();
                if(roadLit.size() > 0){
                    String roadName = roadLit.get(0).getName();
                    mDetailsAddress = roadName + address.getStreetNumber().getNumber();
                    mAddress += roadName ;
                }
                List<AoiItem> aioList = address.getAois();
                if(aioList.size() > 0){
                    mDetailsAddress += aioList.get(0).getAoiName();
                }

                // Views may change only on the UI thread. The later setText wins, so the field
                // shows mDetailsAddress with the cursor at its end.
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
                disDialog();
            }
        } else {
            disDialog();
        }
    }

    /**
     * 初始化设定，可自行修改
     */
    private void initLocation() {
        // Creates the geocoder and the location client together; both Geo and startLocation depend
        // on this having run. The client is built with the application context.
        mGeocodeSearch = new GeocodeSearch(this);
        mGeocodeSearch.setOnGeocodeSearchListener(this);

        // 初始化定位
        mlocationClient = new AMapLocationClient(getApplication());
        // 设置定位回调监听
        mlocationClient.setLocationListener(mLocationListener);
        setUpMap();
    }

    private void setUpMap() {
        // Configures one high-accuracy fix with address data and mock locations off; the option
        // must be set on the client before startLocation.
        mLocationOption = new AMapLocationClientOption();
        // 设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationOption.setNeedAddress(true);// 需要返回地址信息
        // 设置是否只定位一次,默认为false
        mLocationOption.setOnceLocation(true);
        // 设置是否允许模拟位置
        mLocationOption.setMockEnable(false);
        // 设置定位间隔,单位毫秒,默认为2000ms
        mLocationOption.setInterval(2000);
        //给定位客户端对象设置定位参数
        mlocationClient.setLocationOption(mLocationOption);
    }


    private void getXMJInfoOnWexin(final String sn ) {
        // Asks the server about the scanned serial. On code 200 the record's prefix must be one of
        // the three accepted cabinet prefixes, otherwise the scan is rejected and mSn and mMac
        // keep their values. Every path dismisses the dialog.
        Map<String, String> map = new HashMap<>();
        map.put("sn", sn);
        map.put("token", User.get(this).getUserToken());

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
                // The body is read here, on the OkHttp callback thread; only the view updates are
                // posted to the UI thread.
                String result = response.body().string();
                try {
                    JSONObject json = new JSONObject(result);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            try {

                                // A missing record throws in the lines below, and that exception
                                // is caught here and shown as a code error.
                                if (json.optInt("code") == 200) {

                                    JSONObject record = json.optJSONObject("record");
                                    String mac = record.optString("mac").toUpperCase();
                                    String prefix = record.optString("prefix").toUpperCase();

                                    // The prefix is compared ignoring case, so "Xg", "XS" or "yg"
                                    // are all accepted.
                                    if (!prefix.equalsIgnoreCase("xg") && !prefix.equalsIgnoreCase("xs") && !prefix.equalsIgnoreCase("yg") ) {
                                        Toast.makeText(getApplication(), "不是机柜设备，请重新扫码", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    mMac = mac;
                                    // The serial is stored upper-cased, as scanned, only after the
                                    // prefix check passes.
                                    mSn = sn.toUpperCase();
                                    mSnTextView.setText(mSn);

                                } else {
                                    Toast.makeText(getApplication(), R.string.add_device_code_error, Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getApplication(), R.string.add_device_code_error, Toast.LENGTH_SHORT).show();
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
     * 获取省市区信息
     */
    private void getAddressInfo(String longitude,String latitude){
        // Looks up the region for the given coordinates and always tries to refresh the four
        // codes. In edit mode it also replaces the names and, unless mIsLocationAddress is set,
        // fills the address views. A network failure only shows a toast and does not touch the
        // progress dialog.
        Map<String,String> map = new HashMap<>();
        map.put("longitude",longitude);
        map.put("latitude",latitude);
        map.put("token", User.get(this).getUserToken());

        ServiceApi.getAddressInfo(map, new Callback() {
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
                    String json = response.body().string();
                    JSONObject jo = new JSONObject(json);

                    // Any code other than 200 leaves every field unchanged and shows no message.
                    if(jo.optInt("code") == 200){
                        JSONObject record = jo.optJSONObject("record");
                        String townCode = record.optString("towncode");
                        // The town code is cut into nested prefixes, so it must have at least 9
                        // characters. For example, "110101001000" gives province "11", city
                        // "1101", county "110101" and street "110101001". A shorter code throws
                        // here, the outer catch shows a parse error, and the codes not yet cut
                        // keep their previous values.
                        mProvinceCode = townCode.substring(0,2);
                        mCityCode = townCode.substring(0,4);
                        mCountyCode = townCode.substring(0,6);
                        mStreetCode = townCode.substring(0,9);

                        // Add mode keeps the names that came from the geocoder or the picker; only
                        // edit mode takes the server's names.
                        if(!mIsAdd){
                            mProvince = record.optString("province");
                            mCity = record.optString("city");
                            mCounty = record.optString("district");
                            mStreet = record.optString("township");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Consumes the flag once, so later lookups fill the views
                                    // again.
                                    if(mIsLocationAddress){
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
                } catch (Exception e) {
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

    /**
     * 添加机柜
     */
    private void addCabinet(){
        Map map = new HashMap<>();
        // The address sent is city, county and street names run together with the detail text, the
        // same prefix that getAddressInfo strips when editing. For example, "A", "B", "C" and
        // "No.5" give "ABCNo.5". The codes are whatever the latest region lookup stored, and the
        // business hours are a fixed string.
        map.put("address", mCity + mCounty + mStreet + mDetailsAddress);
        map.put("cityareacode", mCityCode);
        map.put("districtareacode", mCountyCode);
        map.put("latitude", mLatitude);
        map.put("longitude", mLongitude);
        map.put("mac", mMac);
        map.put("nickname", mName);
        map.put("provinceareacode", mProvinceCode);
        map.put("streetareacode", mStreetCode);
        map.put("contactmobile",mPhone);
        map.put("businesshours","00:00~23:59(每天)");

        // The user id and token are read from User for each request.
        map.put("userid", User.get(this).getUserId());
        map.put("token", User.get(this).getUserToken());

        ServiceApi.addCabinet(map, new Callback() {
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
                try {
                    String json = response.body().string();
                    final JSONObject jo = new JSONObject(json);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            // Success closes the screen; any other code shows the server's message
                            // and keeps the form open for another try.
                            if(jo.optInt("code") == 200){

                                finish();
                                // The toast uses the application context, so it still shows after
                                // finish.
                                Toast.makeText(getApplication(), R.string.field_add_success, Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(getApplication(), jo.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                } catch (Exception e){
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

    private void editCabinet(){
        // Sends the same fields as addCabinet, including the mac read from the device JSON, to
        // ServiceApi.editCabinet, and handles the response in the same way.
        Map map = new HashMap<>();
        map.put("address", mCity + mCounty + mStreet + mDetailsAddress);
        map.put("cityareacode", mCityCode);
        map.put("districtareacode", mCountyCode);
        map.put("latitude", mLatitude);
        map.put("longitude", mLongitude);
        map.put("mac", mMac);
        map.put("nickname", mName);
        map.put("provinceareacode", mProvinceCode);
        map.put("streetareacode", mStreetCode);
        map.put("contactmobile",mPhone);
        map.put("businesshours","00:00~23:59(每天)");

        map.put("userid", User.get(this).getUserId());
        map.put("token", User.get(this).getUserToken());

        ServiceApi.editCabinet(map, new Callback() {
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
                try {
                    String json = response.body().string();
                    final JSONObject jo = new JSONObject(json);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            // Only code 200 closes the screen; parse errors and network failures
                            // dismiss the dialog and keep the form.
                            if(jo.optInt("code") == 200){

                                finish();
                                Toast.makeText(getApplication(), R.string.field_add_success, Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(getApplication(), jo.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                } catch (Exception e){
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
