/*
 * Lets the user add a new convenience cabinet or edit an existing one, depending on a boolean
 * intent extra. In add mode it scans a QR code to identify the device and gets a single location
 * fix. It reverse-geocodes that fix into region names and a detail line, then asks the server for
 * the matching region codes. In edit mode it fills the form from a JSON extra and fetches the
 * codes for the stored coordinates. The location picker can replace the region at any time. Saving
 * checks the name, detail address and serial, then posts the shared fields to the add or edit
 * endpoint, with network replies applied through runOnUiThread and one progress dialog reference
 * shared by every step.
 */
package com.dortevex.xmj.convenience;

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
 * Serves as its own click handler and geocode listener, while the location listener is a separate
 * field. Each network reply is parsed on the callback thread, and its view changes are posted to
 * the UI thread.
 */
public class ConvenienceAddActivity extends BaseActivity implements View.OnClickListener,GeocodeSearch.OnGeocodeSearchListener{

    /**
     * Request code for the QR scanner. The location picker uses the literal 200 instead, and
     * onActivityResult tells the two screens apart by these values.
     */
    private static final int REQUEST_MAC_CODE = 880;

    /**
     * Existing device record from the EXTRA_ORDER_INFO extra. Both onCreate's edit branch and the
     * edit branch of getAddressInfo read it, so edit mode relies on it being present.
     */
    private JSONObject mDeviceJson;
    private MyProgressDialog mMyProgressDialog;
    private RelativeLayout mScanRelativeLayout;
    private EditText mPhoneEditText;
    private Button mAddButton;
    private TextView mTimeTextView;
    private TextView mSnTextView;
    private EditText mAddressDetails;
    private TextView mLocationAddressTextView;
    private LinearLayout mLocationRelativeLayout;
    private EditText mNameEditText;
    private RelativeLayout mNameRelativeLayout;
    private RelativeLayout mAddressDetailsRelativeLayout;

    private String mName ;
    private String mPhone;

    /**
     * Device MAC, kept upper-case and sent as mac on save. It comes from the EXTRA_JID extra, from
     * the device record, or from a QR lookup that accepts the device.
     */
    private String mMac;
    /**
     * Serial shown on screen. Saving is refused while it is null.
     */
    private String mSn;

    /**
     * Region names used both for the shown location line and as the prefix of the saved address.
     */
    private String mProvince;
    private String mCity;
    private String mCounty;
    private String mStreet;
    /**
     * Coordinates are kept as strings, the form in which getAddressInfo and the save requests send
     * them.
     */
    private String mLongitude;
    private String mLatitude;
    private String mDetailsAddress;//街道门牌号+楼号

    /**
     * True for add mode, false for edit. It is set once in onCreate and then only read.
     */
    private boolean mIsAdd;

    private AMapLocationClient mlocationClient;
    public AMapLocationClientOption mLocationOption = null;
    private Handler mHandler = new Handler();

    private String mProvinceCode;//省
    private String mCityCode;//市
    private String mCountyCode;//县

    /**
     * Street-level code. Together with the three codes above, it is written only by getAddressInfo
     * and read only by the save methods.
     */
    private String mStreetCode;
    /**
     * Created in initLocation, so reverse geocoding works only after location setup. Edit mode
     * never creates it.
     */
    private GeocodeSearch mGeocodeSearch;
    /**
     * Marks that a new location is being chosen. This stops the edit branch of getAddressInfo from
     * overwriting the picked address with the stored one, and that branch then clears the flag.
     */
    private boolean mIsLocationAddress;
    /**
     * Province, city and district names joined, plus the first road name when the geocoder returns
     * one.
     */
    private String mAddress;

    /**
     * Receives the fix requested from onCreate or onRequestPermissionsResult and passes its
     * coordinates to Geo. Geo's reply then arrives in onRegeocodeSearched.
     */
    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            // Only error code 0 counts as a fix. Any other result closes the progress dialog with
            // an error message, and no geocoding starts.
            if(aMapLocation!=null){
                if(aMapLocation.getErrorCode() == 0){
                    LatLng latLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                    Geo(latLng);

                }else{
                    disDialog();
                    Toast.makeText(getApplication(), getString(R.string.main_location_failed), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };//定位回调

    /**
     * Reads the mode and the optional extras and binds the views. It then either starts locating
     * (add) or fetches region codes for the stored coordinates (edit).
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle("添加便民柜");
        setContentView(R.layout.activity_convenience_add);

        mIsAdd = getIntent().getBooleanExtra("com.dortevex.EXTRA_ACTION_ADD", false);
        if(!mIsAdd){//编辑
            setToolBarTitle("编辑便民柜");
        }
        // A malformed EXTRA_ORDER_INFO is only logged here, and mDeviceJson then stays null.
        try{
            if (getIntent().hasExtra("com.dortevex.EXTRA_ORDER_INFO")) {
                mDeviceJson = new JSONObject(getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_INFO"));
            }
            if(getIntent().hasExtra("com.dortevex.EXTRA_JID")){
                mMac = getIntent().getStringExtra("com.dortevex.EXTRA_JID");
            }
            if(getIntent().hasExtra("com.dortevex.EXTRA_ID")){
                mSn = getIntent().getStringExtra("com.dortevex.EXTRA_ID");
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // The views are bound before the mode branch below, because that branch writes into them.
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

        if(mIsAdd){
            mScanRelativeLayout.setVisibility(View.VISIBLE);
            mAddButton.setText(R.string.add_device_add);
            // A serial passed in the EXTRA_ID extra is shown at once and lets saving go ahead
            // without a scan. In that case mMac comes only from EXTRA_JID.
            if(mSn!=null){
                mSnTextView.setText(mSn);
            }
        }else{
            mScanRelativeLayout.setVisibility(View.GONE);
            // Edit mode reads the form from the device record, and optString gives an empty string
            // for a missing key.
            mName = mDeviceJson.optString("nickname");
            mSn = mDeviceJson.optString("sn");
            mMac = mDeviceJson.optString("mac").toUpperCase();
            mNameEditText.setText(mName);
            mSnTextView.setText(mSn);
            mLongitude = mDeviceJson.optString("longitude");
            mLatitude = mDeviceJson.optString("latitude");
            // With Android's JSONObject, optString on a JSON null returns the text "null". The
            // isNull check keeps that text out of the phone field.
            if(!mDeviceJson.isNull("contactmobile")
                    &&mDeviceJson.optString("contactmobile")!=null){
                mPhoneEditText.setText(mDeviceJson.optString("contactmobile"));
            }
            mAddButton.setText(R.string.field_add_edit_text);
        }

        // The scan, location, name and detail rows and the add button all share onClick, which
        // tells them apart by view id.
        mScanRelativeLayout.setOnClickListener(this);
        mAddButton.setOnClickListener(this);
        mLocationRelativeLayout.setOnClickListener(this);
        mNameRelativeLayout.setOnClickListener(this);
        mAddressDetailsRelativeLayout.setOnClickListener(this);


        //获取当前位置
        if(mIsAdd){//添加

            // getAddressInfo reads this flag only in edit mode, so in add mode it has no effect on
            // the code lookup.
            mIsLocationAddress = true;
            // When a permission is missing, both branches make the same request with code 0. The
            // answer comes back to onRequestPermissionsResult, which starts locating just like the
            // else branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                }
            } else {
                // initLocation must run first because it creates mlocationClient, which
                // startLocation uses, and mGeocodeSearch, which Geo uses later.
                initLocation();
                showDialog(getString(R.string.release_location_tip));
                mlocationClient.startLocation();
            }
        }else{
            // Edit mode skips locating and uses the stored coordinates to get the region codes and
            // names.
            getAddressInfo(mLongitude,mLatitude);
        }
    }

    /**
     * Handles results from the two screens this activity starts. Any result other than RESULT_OK,
     * such as a cancelled scan, changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_MAC_CODE) {
                final String content = data.getStringExtra("result");
                try {
                    // The serial is the text after the last slash; for example, a scan of
                    // "a/b/AB12" gives "AB12", and text with no slash is used whole. A null result
                    // throws here and shows the QR error toast.
                    String[] temps = content.split("/");
                    String sn = temps[temps.length - 1];
                    showDialog("正在获取二维码信息");
                    // The lookup is sent the serial as scanned. mSn is set, upper-cased, only when
                    // the lookup accepts the device.
                    getXMJInfoOnWexin(sn);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplication(), "二维码有误", Toast.LENGTH_SHORT).show();
                }

            }else if(requestCode == 200){
                try{
                    // The picker returns region names, coordinates and the detail line under
                    // ReleaseActivity's keys. The names are shown at once, and the codes follow
                    // from getAddressInfo.
                    mProvince = data.getStringExtra(ReleaseActivity.PROVINCE);
                    mCity = data.getStringExtra(ReleaseActivity.CITY);
                    mCounty = data.getStringExtra(ReleaseActivity.COUNTY);
                    mStreet = data.getStringExtra(ReleaseActivity.STREET);
                    mLongitude = data.getStringExtra(ReleaseActivity.LONGITUDE);
                    mLatitude = data.getStringExtra(ReleaseActivity.LATITUDE);
                    mDetailsAddress = data.getStringExtra(ReleaseActivity.DETAILSADDRESS);

                    // Names are joined by tabs for display: "CityA", "CountyB" and "StreetC"
                    // appear as CityA, tab, CountyB, tab, StreetC.
                    mLocationAddressTextView.setText(mCity+"\t"+mCounty+"\t"+mStreet);
                    mAddressDetails.setText(mDetailsAddress);

                    //获取区域编码
                    getAddressInfo(mLongitude,mLatitude);

                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        }
    }
    /**
     * Only the first grant result, the fine location permission, decides the outcome. A denial
     * closes the screen, and a grant starts the same locating sequence as onCreate. An empty
     * result array leads only to the super call.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                // The toast uses the application context, so it can still be shown after finish.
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
    /**
     * Dispatches clicks from the rows and the add button by view id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.addButton:
                // Name, detail address and serial are checked in that order, and the first missing
                // one stops the save with a toast. The phone is not checked and may be empty.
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
                if(mSn==null){
                    Toast.makeText(getApplication(), "请扫描一个便民柜二维码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The save callbacks close the dialog opened here on every outcome.
                showDialog(getString(R.string.field_add_add_cabinet));

                // Both paths read the fields just trimmed plus the region names, codes and
                // coordinates stored by the geocoding and code lookups.
                if(mIsAdd){
                    addCabinet();
                }else{
                    editCabinet();
                }
                break;
            case R.id.scanRelativeLayout:
                // The scanner's result comes back to onActivityResult under REQUEST_MAC_CODE.
                startActivityForResult(new Intent(this, ScanQRActivity.class), REQUEST_MAC_CODE);
                break;
            case R.id.locationRelativeLayout:
                // Set before opening the picker so that, in edit mode, the code lookup after the
                // pick keeps the picked address.
                mIsLocationAddress = true;
                startActivityForResult(new Intent(this, ReleaseLocationActivity.class), 200);
                break;
            case R.id.nameRelativeLayout:
                // Tapping the row makes the field editable, puts the cursor at the end and opens
                // the keyboard. The detail row below works the same way.
                mNameEditText.setFocusable(true);
                mNameEditText.setFocusableInTouchMode(true);
                mNameEditText.requestFocus();
                mNameEditText.setSelection(mNameEditText.getText().length());
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mNameEditText,0);
                break;
            case R.id.addressDetailsRelativeLayout:
                mAddressDetails.setFocusable(true);
                mAddressDetails.setFocusableInTouchMode(true);
                mAddressDetails.requestFocus();
                mAddressDetails.setSelection(mAddressDetails.getText().length());
                InputMethodManager imm3 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm3.showSoftInput(mAddressDetails,0);
                break;
        }
    }
    /**
     * 弹出菊花
     * @param titleText
     */
    private void showDialog(String titleText) {
        // Each call opens a new dialog and keeps only the newest one in mMyProgressDialog, which
        // is the one disDialog dismisses.
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(titleText);
    }


    /**
     * 弹出dialog图片状态
     * @param statusImg
     */
    private void setDialogImage(int statusImg) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(statusImg);
        }
    }


    /**
     * 延时1秒结束dialog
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
     * 结束dialog
     */
    private void disDialog() {
        // A null dialog is skipped, and errors from dismiss are caught and logged.
        try {
            if (mMyProgressDialog != null) {
                mMyProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the address within 200 meters of the point, in the AMAP coordinate system. The
     * reply comes to onRegeocodeSearched through the listener set in initLocation.
     */
    private void Geo(LatLng latLng) {
        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(
                latLng.latitude, latLng.longitude), 200, GeocodeSearch.AMAP);

        mGeocodeSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // 1000 is the search service's success code. Any other code, or no address, closes the
        // progress dialog with an error message and leaves the fields unchanged.
        if (rCode == 1000) {
            if (result != null && result.getRegeocodeAddress() != null
                    && result.getRegeocodeAddress().getFormatAddress() != null) {
                final String addressName = result.getRegeocodeAddress()
                        .getFormatAddress();
                final RegeocodeAddress regeocodeAddress = result.getRegeocodeAddress();
                // Region names come from the geocoder. The coordinates below are read back from
                // the query point, so they match the point that was asked for.
                mProvince = regeocodeAddress.getProvince();
                mCity = regeocodeAddress.getCity();
                mCounty = regeocodeAddress.getDistrict();
                mStreet = regeocodeAddress.getTownship();
                mAddress = regeocodeAddress.getProvince()+regeocodeAddress.getCity()+regeocodeAddress.getDistrict();

                mLongitude = result.getRegeocodeQuery().getPoint().getLongitude() + "";
                mLatitude = result.getRegeocodeQuery().getPoint().getLatitude() + "";

                // Asks the server for the region codes of the same coordinates, so the names and
                // codes describe one place.
                getAddressInfo(mLongitude, mLatitude);

                // The detail line is built as first road name, street number, then first AOI name.
                // For example, road "A Rd", number "5", AOI "Park" gives "A Rd5Park". Without
                // roads, the AOI name alone is used.
                mDetailsAddress = "";
                String road = null;
                if(regeocodeAddress.getRoads().size()>0){
                    road = regeocodeAddress.getRoads().get(0).getName() ;
                    mDetailsAddress = road+regeocodeAddress.getStreetNumber().getNumber();
                    mAddress = mAddress+road;
                }
                if(regeocodeAddress.getAois().size()>0){
                    mDetailsAddress = mDetailsAddress+regeocodeAddress.getAois().get(0).getAoiName();
                }


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        mLocationAddressTextView.setText(mCity+"\t"+mCounty+"\t"+mStreet);
                        mAddressDetails.setText(addressName);
                        mAddressDetails.setText(mDetailsAddress);
                        // The detail field ends up holding mDetailsAddress, with the cursor placed
                        // at its end.
                        mAddressDetails.setSelection(mDetailsAddress.length());
                    }
                });
            }else{
                disDialog();
                Toast.makeText(getApplication(), getString(R.string.main_location_failed), Toast.LENGTH_SHORT).show();
            }
        }else{
            disDialog();
            Toast.makeText(getApplication(), getString(R.string.main_location_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {
    }

    @Override
    protected void onDestroy() {
        // Stops and releases the location client only if one was created; edit mode never creates
        // it.
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
            mlocationClient = null;
        }
        super.onDestroy();
    }

    /**
     * 初始化定位
     */
    private void initLocation() {
        // The geocoder's listener is this activity, so replies reach onRegeocodeSearched.
        mGeocodeSearch = new GeocodeSearch(this);
        mGeocodeSearch.setOnGeocodeSearchListener(this);
        // 初始化定位
        mlocationClient = new AMapLocationClient(getApplication());
        // 设置定位回调监听
        mlocationClient.setLocationListener(mLocationListener);
        setUpMap();
    }

    /**
     * 设置定位参数
     */
    private void setUpMap() {
        // Asks for one high-accuracy fix that includes an address and does not allow mock
        // locations. In once-only mode the listener gets a single result.
        mLocationOption = new AMapLocationClientOption();
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationOption.setNeedAddress(true);
        mLocationOption.setOnceLocation(true);
        mLocationOption.setMockEnable(false);
        mLocationOption.setInterval(2000);

        mlocationClient.setLocationOption(mLocationOption);
    }



    /**
     * 获取二维码对应的设备信息
     * @param sn
     */
    private void getXMJInfoOnWexin(String sn) {
        // Sends the scanned serial together with the user token. The dialog opened in
        // onActivityResult is closed on every outcome below.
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
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read and parsed on the callback thread, and only the view work is
                // posted to the UI thread.
                final String result = response.body().string();
                try {
                    final JSONObject json = new JSONObject(result);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            try {
                                // A reply with no record object throws inside this try, and the
                                // catch shows the same QR error toast.
                                if (json.optInt("code") == 200) {
                                    JSONObject data = json.optJSONObject("record");
                                    String mac = data.optString("mac").toUpperCase();
                                    String prefix = data.optString("prefix").toUpperCase();
                                    // Only a device whose prefix is "cv", in any case, counts as
                                    // this cabinet type. mMac, mSn and the serial label change
                                    // only here.
                                    if (prefix.equalsIgnoreCase("cv")) {
                                        mMac = mac;
                                        mSn = sn.toUpperCase();
                                        mSnTextView.setText(mSn);
                                    } else {
                                        Toast.makeText(getApplication(), "不是便民柜设备，请重新扫码", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(getApplication(), "二维码错误，请扫描正确的便民柜二维码", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getApplication(), "二维码错误，请扫描正确的便民柜二维码", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Reached when the body is not valid JSON.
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
     * Fills the four area codes that add and edit send. A network failure or an unreadable reply
     * shows an error; on any failure the codes keep their previous values, null at first. In edit
     * mode it also replaces the region names and, unless a location was just picked, the shown
     * address.
     */
    private void getAddressInfo(final String lon,final String lat) {
        // Sends the coordinates together with the user token. The reply is parsed off the UI
        // thread, and only the posted Runnable touches the views.
        Map<String, String> map = new HashMap<>();
        map.put("longitude", lon);
        map.put("latitude", lat);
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
            public void onResponse(Call call, final Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    // A code other than 200 shows no message and leaves every field as it was.
                    if (json.optInt("code") == 200) {
                        JSONObject data = json.optJSONObject("record");
                        //获取区域编码
                        String towncode = data.optString("towncode");
                        // Region codes are nested prefixes of one towncode: 2, 4, 6 and 9
                        // characters for province, city, county and street. For example,
                        // "110105012000" gives "11", "1101", "110105" and "110105012". A towncode
                        // shorter than 9 characters throws inside this try; the catch shows a
                        // parse error, and only the codes assigned before the throw change.
                        mProvinceCode = towncode.substring(0,2);
                        mCityCode = towncode.substring(0,4);
                        mCountyCode = towncode.substring(0,6);
                        mStreetCode = towncode.substring(0,9);

                        // In add mode, the names already set by the geocoder or the picker are
                        // kept. Only edit mode takes the server's names.
                        if(!mIsAdd){
                            mProvince = data.optString("province");
                            mCity = data.optString("city");
                            mCounty = data.optString("district");
                            mStreet = data.optString("township");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(mIsLocationAddress){//修改地址
                                        // Clearing the flag here means a later lookup in edit mode
                                        // fills the fields from the record again.
                                        mIsLocationAddress = false;
                                    }else{
                                        mLocationAddressTextView.setText(mCity+"\t"+mCounty+"\t"+mStreet);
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
     * 添加便民柜
     */
    private void addCabinet() {
        // The address is the region names followed by the detail text; for example "CityA",
        // "CountyB", "StreetC" and "No. 5" give "CityACountyBStreetCNo. 5", the prefix that
        // getAddressInfo strips when editing. No contact phone is sent here, and business hours
        // are a fixed all-day text.
        Map<String, String> map = new HashMap<>();
        map.put("address", mCity+mCounty+mStreet+mDetailsAddress);
        // The codes and coordinates are whatever the last lookups stored when the button was
        // pressed.
        map.put("cityareacode", mCityCode);
        map.put("districtareacode", mCountyCode);
        map.put("latitude", mLatitude);
        map.put("longitude", mLongitude);
        map.put("mac", mMac);
        map.put("nickname", mName);
        map.put("provinceareacode", mProvinceCode);
        map.put("streetareacode", mStreetCode);
        map.put("businesshours", "00:00~23:59(每天)");
        map.put("userid",User.get(this).getUserId());
        map.put("token",User.get(this).getUserToken());

        ServiceApi.addConvenience(map, new Callback() {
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
            public void onResponse(Call call, final Response response) throws IOException {
                try {
                    // Code 200 closes the screen with a success toast. Any other code shows the
                    // server's message and keeps the form open for another try.
                    final JSONObject json = new JSONObject(response.body().string());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            if (json.optInt("code") == 200) {
                                finish();
                                Toast.makeText(getApplication(), R.string.field_add_success, Toast.LENGTH_SHORT).show();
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
                            Toast.makeText(getApplication(), R.string.field_add_analysis_error, Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            }
        });
    }

    /**
     * 编辑便民柜
     */
    private void editCabinet() {
        // Sends the same fields as addCabinet plus contactmobile, to the change endpoint. The
        // reply is handled the same way.
        Map<String, String> map = new HashMap<>();
        map.put("address", mCity+mCounty+mStreet+mDetailsAddress);
        map.put("cityareacode", mCityCode);
        map.put("districtareacode", mCountyCode);
        map.put("latitude", mLatitude);
        map.put("longitude", mLongitude);
        map.put("mac", mMac);
        map.put("nickname", mName);
        map.put("provinceareacode", mProvinceCode);
        map.put("streetareacode", mStreetCode);
        map.put("contactmobile",mPhone);
        map.put("businesshours", "00:00~23:59(每天)");
        map.put("userid",User.get(this).getUserId());
        map.put("token",User.get(this).getUserToken());

        ServiceApi.changeConvenience(map, new Callback() {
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
            public void onResponse(Call call, final Response response) throws IOException {
                try {
                    // A body that is not valid JSON lands in the catch, which shows a parse error
                    // instead of the server's message.
                    final JSONObject json = new JSONObject(response.body().string());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            if (json.optInt("code") == 200) {
                                finish();
                                Toast.makeText(getApplication(), R.string.field_add_success, Toast.LENGTH_SHORT).show();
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
                            Toast.makeText(getApplication(), R.string.field_add_analysis_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
}
