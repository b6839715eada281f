/*
 * Creates a new venue or edits an existing one, chosen by a boolean intent extra; in edit mode the
 * existing record arrives as a JSON string extra and prefills the form. The location comes either
 * from a one-shot AMap fix that is reverse-geocoded, or from a location picker screen that returns
 * with request code 200. Both paths end in getAddressInfo, which asks the server for a town code
 * and slices it into province, city, county and street region codes. Submitting validates the
 * form, then posts a JSON body through addFieldNew or upDateField, which read the names, codes and
 * coordinates that earlier asynchronous callbacks left in the fields. A progress dialog covers
 * location lookup and submission, and the location and submit result handlers close it with
 * disDialog.
 */
package com.dortevex.xmj.field;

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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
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
 * Acts as the click listener for the form rows and the submit button, and as the reverse-geocode
 * listener, so results of Geo queries arrive in onRegeocodeSearched.
 */
public class FieldAddActivity extends BaseActivity implements View.OnClickListener, GeocodeSearch.OnGeocodeSearchListener {

    private EditText mNameEditText;
    private RelativeLayout mLocationRelativeLayout;
    private RelativeLayout mNameRelativeLayout;
    private RelativeLayout mAddressDetailsRelativeLayout;
    private TextView mTimeTextView;
    private TextView mOwnerNameTextView;
    private EditText mAddressDetails;
    private TextView mLocationAddressTextView;
    private CheckBox mOpenCheckBox;
    private Button mAddButton;
    private EditText mPhoneEditText;
    private EditText mDescEditText;
    private MyProgressDialog mMyProgressDialog;
    /**
     * Request code for the QR scan screen; onActivityResult accepts a result with this code but
     * does nothing with it.
     */
    private static final int REQUEST_MAC_CODE = 880;
    private AMapLocationClient mlocationClient;

    /**
     * Region names are shown as city, county and street separated by tabs, and are concatenated
     * before the detail text to form the saved address.
     */
    private String mProvince;
    private String mCity;
    private String mCounty;
    private String mStreet;
    private String mAddress;
    /**
     * Holds the detail part of the address; submit re-reads it from the detail field, overwriting
     * whatever geocoding or the picker stored.
     */
    private String mDetailsAddress;
    private String mName;
    /**
     * Set only in edit mode from the record; upDateField sends it to identify the venue.
     */
    private String mPlaceid;
    private String mPhone;

    private String mOwnerName;
    private String mDesc;

    /**
     * Region codes are prefixes of the server's town code and are set only in getAddressInfo's
     * success path. Until then they are null, and org.json's put with a null value leaves the key
     * out of the body.
     */
    private String mProvinceCode;
    private String mCityCode;
    private String mCountyCode;
    private String mStreetCode;

    /**
     * Coordinates are kept as strings and sent unchanged; they come from the record in edit mode,
     * from the picker, or from the point of the last geocode query.
     */
    private String mLongitude;
    private String mLatitude;

    private GeocodeSearch mGeocodeSearch;

    /**
     * True when the location row was just filled by a fresh fix or the picker. The next edit-mode
     * getAddressInfo response then only clears it, instead of overwriting the row with stored
     * record values.
     */
    private boolean mIsLocationAddress;

    public AMapLocationClientOption mLocationOption = null;
    private Handler mHandler = new Handler();

    /**
     * True for creation; it selects the title, the button text, whether a location fix starts, and
     * which request submit sends.
     */
    private boolean mIsAdd;
    /**
     * The record being edited; it stays null when the extra is missing or cannot be parsed.
     */
    private JSONObject mDeviceJson;
    /**
     * Enabled flag; it starts true for new venues and is sent as the string "true" or "false".
     */
    private boolean mIsOpen;
    private String mMac;
    private String mSn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle("添加场地");
        setContentView(R.layout.activity_field_add);
        // A missing extra reads as false, which selects edit mode.
        mIsAdd = getIntent().getBooleanExtra("com.dortevex.EXTRA_ACTION_ADD", false);
        if (!mIsAdd) {
            setToolBarTitle("编辑场地");
        }
        try {
            // A parse failure is only printed, leaving mDeviceJson null.
            if (getIntent().hasExtra("com.dortevex.EXTRA_ORDER_INFO")) {
                mDeviceJson = new JSONObject(getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_INFO"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mNameEditText = (EditText) findViewById(R.id.nameEditText);
        mDescEditText = (EditText) findViewById(R.id.descEditText);
        // The contact view is cast to EditText, although the field is typed TextView; submit reads
        // its text.
        mOwnerNameTextView = (EditText) findViewById(R.id.ownerNameTextView);
        mTimeTextView = (TextView) findViewById(R.id.timeTextView);
        mPhoneEditText = (EditText) findViewById(R.id.phoneEditText);
        mAddressDetails = (EditText) findViewById(R.id.addressDetails);
        mLocationAddressTextView = (TextView) findViewById(R.id.locationAddressTextView);
        mLocationRelativeLayout = (RelativeLayout) findViewById(R.id.locationRelativeLayout);
        mNameRelativeLayout = (RelativeLayout) findViewById(R.id.nameRelativeLayout);
        mAddressDetailsRelativeLayout = (RelativeLayout) findViewById(R.id.addressDetailsRelativeLayout);
        mOpenCheckBox = (CheckBox) findViewById(R.id.openCheckBox);
        mAddButton = (Button) findViewById(R.id.addButton);
        // Defaults new venues to open; edit mode overrides this with the record's value.
        mIsOpen = true;
        if (mIsAdd) {
            mAddButton.setText(R.string.add_device_add);
        } else {
            // Prefills from the record; optString returns an empty string for missing keys. The
            // coordinates read here feed the getAddressInfo call at the end of onCreate.
            mPlaceid = mDeviceJson.optString("placeid");
            mName = mDeviceJson.optString("name");
            mDesc = mDeviceJson.optString("description");
            mOwnerName = mDeviceJson.optString("contactname");
            mNameEditText.setText(mName);
            mOwnerNameTextView.setText(mOwnerName);
            mLongitude = mDeviceJson.optString("longitude");
            mLatitude = mDeviceJson.optString("latitude");
            mIsOpen = mDeviceJson.optBoolean("enabled");
            mOpenCheckBox.setChecked(mIsOpen);
            // isNull is checked first because optString turns a JSON null into the text "null",
            // which would otherwise appear in the phone field.
            if (!mDeviceJson.isNull("contactmobile") && mDeviceJson.optString("contactmobile") != null) {
                mPhoneEditText.setText(mDeviceJson.optString("contactmobile"));
            }
            mDescEditText.setText(mDesc);
            mAddButton.setText(R.string.field_add_edit_text);
        }

        // The listeners are attached after the prefill, so the setChecked call above does not fire
        // the toggle listener.
        mAddButton.setOnClickListener(this);
        mLocationRelativeLayout.setOnClickListener(this);
        mNameRelativeLayout.setOnClickListener(this);
        mAddressDetailsRelativeLayout.setOnClickListener(this);
        mOpenCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // 切换开放状态并同步到复选框
                if (mIsOpen) {
                    mIsOpen = false;
                } else {
                    mIsOpen = true;
                }
                mOpenCheckBox.setChecked(mIsOpen);
            }
        });

        // Only add mode sets the flag, so in edit mode the first server response fills the
        // location row from the record.
        mIsLocationAddress = false;
        if (mIsAdd) {
            mIsLocationAddress = true;
            // If a location permission is missing, both are requested with code 0, and
            // onRequestPermissionsResult starts the fix on grant. Both branches issue the same
            // request.
            if (Build.VERSION.SDK_INT >= 23
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    //帮助提示
                    ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                } else {
                    // 识别勾选“不再提示”
                    ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                }
            } else {
                // initLocation must run first because it creates mlocationClient and
                // mGeocodeSearch. The dialog stays up until the geocode callback or a location
                // error closes it.
                initLocation();
                showDialog(getString(R.string.release_location_tip));
                mlocationClient.startLocation();
            }
        } else {
            // Edit mode takes no fix; the server lookup of the stored coordinates fills the names,
            // codes and detail text.
            getAddressInfo(mLongitude, mLatitude);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The client exists only if initLocation ran, which happens in add mode once permission is
        // granted.
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored whatever their request code.
        if (resultCode != Activity.RESULT_OK)
            return;
        switch (requestCode) {
        case REQUEST_MAC_CODE:
            break;
        // Code 200 is the location picker started from the location row. Its extras replace the
        // names, coordinates and detail text, then getAddressInfo refreshes the region codes.
        // Because onClick set mIsLocationAddress, an edit-mode response won't overwrite the picked
        // names.
        case 200:
            try {
                mProvince = data.getStringExtra(ReleaseActivity.PROVINCE);
                mCity = data.getStringExtra(ReleaseActivity.CITY);
                mCounty = data.getStringExtra(ReleaseActivity.COUNTY);
                mStreet = data.getStringExtra(ReleaseActivity.STREET);
                mLongitude = data.getStringExtra(ReleaseActivity.LONGITUDE);
                mLatitude = data.getStringExtra(ReleaseActivity.LATITUDE);
                mDetailsAddress = data.getStringExtra(ReleaseActivity.DETAILSADDRESS);
                mLocationAddressTextView.setText(mCity + "	" + mCounty + "	" + mStreet);
                mAddressDetails.setText(mDetailsAddress);
                getAddressInfo(mLongitude, mLatitude);
            } catch (Exception e) {
                e.printStackTrace();
            }

            break;
        default:
            break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only grantResults[0] is checked, which is fine location since it is requested first. A
        // denial closes the screen with a toast.
        if (grantResults.length > 0) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                finish();
                Toast.makeText(getApplication(), getString(R.string.main_location_failed), Toast.LENGTH_SHORT).show();
            } else {
                // On grant, location starts the same way as in onCreate's granted branch.
                initLocation();
                showDialog(getString(R.string.release_location_tip));
                mlocationClient.startLocation();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.locationRelativeLayout:
            // The flag is set before the picker opens, so the getAddressInfo response that follows
            // its result keeps the picked names.
            mIsLocationAddress = true;
            startActivityForResult(new Intent(this, ReleaseLocationActivity.class), 200);
            break;
        case R.id.nameRelativeLayout:
            // Tapping the name row focuses the name field, moves the cursor to the end and opens
            // the keyboard.
            mNameEditText.setFocusable(true);
            mNameEditText.setFocusableInTouchMode(true);
            mNameEditText.requestFocus();
            mNameEditText.setSelection(mNameEditText.getText().length());
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(mNameEditText, 0);
            break;
        case R.id.scanRelativeLayout:
            startActivityForResult(new Intent(FieldAddActivity.this, ScanQRActivity.class), REQUEST_MAC_CODE);
            break;
        case R.id.addressDetailsRelativeLayout:
            mAddressDetails.setFocusable(true);
            mAddressDetails.setFocusableInTouchMode(true);
            mAddressDetails.requestFocus();
            mAddressDetails.setSelection(mAddressDetails.getText().length());
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(mAddressDetails, 0);
            break;
        case R.id.addButton:
            // The values are read trimmed and checked in order: name, description, contact, phone,
            // then phone length of at least 7. The first failure shows a toast and returns before
            // any dialog. Example: "123 4567" trims to a length of 8 and passes, while "123456"
            // has length 6 and fails.
            mName = mNameEditText.getText().toString().trim();
            mPhone = mPhoneEditText.getText().toString().trim();
            mDesc = mDescEditText.getText().toString().trim();
            mOwnerName = mOwnerNameTextView.getText().toString().trim();
            if (TextUtils.isEmpty(mName)) {
                Toast.makeText(getApplication(), R.string.field_add_name_input, Toast.LENGTH_SHORT).show();
                return;
            } else if (TextUtils.isEmpty(mDesc)) {
                Toast.makeText(getApplication(), "请输入场地描述", Toast.LENGTH_SHORT).show();
                return;
            } else if (TextUtils.isEmpty(mOwnerName)) {
                Toast.makeText(getApplication(), "请输入联系人名称", Toast.LENGTH_SHORT).show();
                return;
            } else if (TextUtils.isEmpty(mPhone)) {
                Toast.makeText(getApplication(), R.string.field_add_input_phone_tip, Toast.LENGTH_SHORT).show();
                return;
            } else if (mPhone.length() < 7) {
                Toast.makeText(getApplication(), "请输入正确号码", Toast.LENGTH_SHORT).show();
                return;
            }

            // The detail address is checked last and is required.
            mDetailsAddress = mAddressDetails.getText().toString().trim();

            if (TextUtils.isEmpty(mDetailsAddress)) {
                Toast.makeText(getApplication(), R.string.release_input_details_address, Toast.LENGTH_SHORT).show();
                return;
            }
            // The dialog is shown before the request starts; both request callbacks close it.
            showDialog("正在设置场所");
            if (mIsAdd) {
                addFieldNew();
            } else {
                upDateField();
            }

            break;

        default:
            break;
        }
    }

    /**
     * 显示dialog
     *
     * @param message
     */
    private void showDialog(String message) {
        // The old reference is replaced without dismissing it, so disDialog can close only the
        // newest dialog.
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(message);
    }

    private void setDialogImage(int icon) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(icon);
        }
    }

    /**
     * 延时关闭dialog
     */
    private void delayedDisDialog() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
            }
        }, 1000);
    }

    private void disDialog() {
        // Any exception from dismiss is printed and ignored.
        try {
            if (mMyProgressDialog != null) {
                mMyProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // Only result code 1000 with a formatted address updates the fields and closes the
        // location dialog. Any other code closes the dialog with an error message.
        if (rCode == 1000) {
            if (result != null && result.getRegeocodeAddress() != null && result.getRegeocodeAddress().getFormatAddress() != null) {
                final String addressName = result.getRegeocodeAddress().getFormatAddress();
                RegeocodeAddress regeocodeAddress = result.getRegeocodeAddress();

                // The names come from the reverse-geocode result, with township used as the
                // street.
                mProvince = regeocodeAddress.getProvince();
                mCity = regeocodeAddress.getCity();
                mCounty = regeocodeAddress.getDistrict();
                mStreet = regeocodeAddress.getTownship();
                mAddress = regeocodeAddress.getProvince() + regeocodeAddress.getCity() + regeocodeAddress.getDistrict();
                // The coordinates come from the query point, which is the fix passed to Geo,
                // turned into strings by concatenation.
                mLongitude = result.getRegeocodeQuery().getPoint().getLongitude() + "";
                mLatitude = result.getRegeocodeQuery().getPoint().getLatitude() + "";

                // Fetches region codes for these coordinates; in add mode the response sets only
                // the codes.
                getAddressInfo(mLongitude, mLatitude);

                // The detail text is the first road name plus the street number, then the first
                // AOI name. Example: road "East Road", number "12" and AOI "Lake Park" give "East
                // Road12Lake Park"; with no roads and no AOIs it stays empty.
                mDetailsAddress = "";
                if (regeocodeAddress.getRoads().size() > 0) {
                    String name = regeocodeAddress.getRoads().get(0).getName();
                    mDetailsAddress = name + regeocodeAddress.getStreetNumber().getNumber();
                    mAddress += name;
                }
                if (regeocodeAddress.getAois().size() > 0) {
                    mDetailsAddress += regeocodeAddress.getAois().get(0).getAoiName();
                }
                // UI changes run on the main thread. The detail field is set twice and the second
                // value wins, then the cursor moves to the end.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        mLocationAddressTextView.setText(mCity + "	" + mCounty + "	" + mStreet);
                        mAddressDetails.setText(addressName);
                        mAddressDetails.setText(mDetailsAddress);
                        mAddressDetails.setSelection(mAddressDetails.getText().length());
                    }
                });
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    disDialog();
                    Toast.makeText(getApplication(), getString(R.string.main_location_failed), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {
    }

    /**
     * Binds this activity as the geocode listener and builds the location client on the
     * application context before applying the options.
     */
    private void initLocation() {
        mGeocodeSearch = new GeocodeSearch(this);
        mGeocodeSearch.setOnGeocodeSearchListener(this);
        mlocationClient = new AMapLocationClient(getApplication());
        mlocationClient.setLocationListener(mLocationListener);
        setUpMap();
    }

    private void setUpMap() {
        mLocationOption = new AMapLocationClientOption();
        // Uses a high-accuracy, single fix with an address and mock locations refused, so each
        // startLocation yields one callback. The 2000 ms interval applies to continuous mode.
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationOption.setNeedAddress(true);
        mLocationOption.setOnceLocation(true);
        mLocationOption.setMockEnable(false);
        mLocationOption.setInterval(2000);
        mlocationClient.setLocationOption(mLocationOption);
    }

    /**
     * A fix with error code 0 is reverse-geocoded; any other code closes the dialog with a failure
     * toast, and a null fix is ignored.
     */
    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(final AMapLocation loc) {
            if (loc != null) {
                if (loc.getErrorCode() == 0) {
                    // LatLng takes latitude first; Geo turns it back into a LatLonPoint.
                    LatLng latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
                    Geo(latLng);
                } else {
                    disDialog();
                    Toast.makeText(getApplication(), getString(R.string.main_location_failed), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * 经纬度转地址
     */
    private void Geo(LatLng currentLatLng) {
        // Builds the query with a radius of 200 and the "autonavi" coordinate type; the
        // asynchronous result arrives in onRegeocodeSearched.
        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(currentLatLng.latitude, currentLatLng.longitude), 200, "autonavi");
        mGeocodeSearch.getFromLocationAsyn(query);
    }

    /**
     * Posts the coordinates and the user token. A code 200 reply's town code is sliced into
     * prefixes of length 2, 4, 6 and 9: for "123456789012" that gives "12", "1234", "123456" and
     * "123456789". A town code shorter than 9 characters, or a missing record, throws into the
     * catch, which shows the parse-error toast.
     */
    private void getAddressInfo(String longitude, String latitude) {
        Map<String, String> map = new HashMap<>();
        map.put("longitude", longitude);
        map.put("latitude", latitude);
        map.put("token", User.get(this).getUserToken());
        ServiceApi.getAddressInfo(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure only shows a toast; the codes keep their previous values and
                // the dialog is left alone.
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
                    JSONObject json = new JSONObject(response.body().string());
                    // A reply with any other code is ignored without a message.
                    if (json.optInt("code") == 200) {
                        JSONObject record = json.optJSONObject("record");
                        String townCode = record.optString("towncode");
                        // 按位截取省、市、区、街道的区划代码
                        mProvinceCode = townCode.substring(0, 2);
                        mCityCode = townCode.substring(0, 4);
                        mCountyCode = townCode.substring(0, 6);
                        mStreetCode = townCode.substring(0, 9);
                        if (!mIsAdd) {
                            // Edit mode also takes the region names from the server record.
                            mProvince = record.optString("province");
                            mCity = record.optString("city");
                            mCounty = record.optString("district");
                            mStreet = record.optString("township");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The flag is consumed here, so only the first response after
                                    // a fix or a pick skips the refill.
                                    if (mIsLocationAddress) {
                                        mIsLocationAddress = false;
                                    } else {
                                        mLocationAddressTextView.setText(mCity + "	" + mCounty + "	" + mStreet);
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
     * 添加场所
     */
    private void addFieldNew() {
        try {
            // The body includes the address as names plus detail, enabled as a string, fixed
            // all-day business hours and the editor's user id.
            JSONObject fieldJson = new JSONObject();
            fieldJson.put("enabled", Boolean.toString(mIsOpen));
            fieldJson.put("address", mCity + mCounty + mStreet + mDetailsAddress);
            fieldJson.put("cityareacode", mCityCode);
            fieldJson.put("districtareacode", mCountyCode);
            fieldJson.put("latitude", mLatitude);
            fieldJson.put("longitude", mLongitude);
            fieldJson.put("name", mName);
            fieldJson.put("provinceareacode", mProvinceCode);
            fieldJson.put("streetareacode", mStreetCode);
            fieldJson.put("contactmobile", mPhone);
            fieldJson.put("contactname", mOwnerName);
            fieldJson.put("description", mDesc);
            fieldJson.put("businesshours", "00:00~23:59(每天)");
            fieldJson.put("editoruserid", User.get(this).getUserId());

            // The OkHttp callbacks run off the main thread, so UI work is posted with
            // runOnUiThread. Code 200 finishes the screen with a success toast; otherwise the
            // server's message is shown and the screen stays open.
            ServiceApi.addField(User.get(this).getUserToken(), fieldJson.toString(), new Callback() {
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
                        // A body that is not valid JSON goes to the outer catch and shows the
                        // parse-error toast.
                        final JSONObject json = new JSONObject(response.body().string());
                        try {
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
        } catch (Exception e) {
            // Exceptions raised while building the body are only printed.
            e.printStackTrace();
        }
    }

    /**
     * 更新场所
     */
    private void upDateField() {
        try {
            // Sends the same body as addFieldNew to a different endpoint; the callbacks behave the
            // same way.
            JSONObject fieldJson = new JSONObject();
            // placeid is the only extra key; it comes from the edited record.
            fieldJson.put("placeid", mPlaceid);
            fieldJson.put("enabled", Boolean.toString(mIsOpen));
            fieldJson.put("address", mCity + mCounty + mStreet + mDetailsAddress);
            fieldJson.put("cityareacode", mCityCode);
            fieldJson.put("districtareacode", mCountyCode);
            fieldJson.put("latitude", mLatitude);
            fieldJson.put("longitude", mLongitude);
            fieldJson.put("name", mName);
            fieldJson.put("provinceareacode", mProvinceCode);
            fieldJson.put("streetareacode", mStreetCode);
            fieldJson.put("contactmobile", mPhone);
            fieldJson.put("contactname", mOwnerName);
            fieldJson.put("description", mDesc);
            fieldJson.put("businesshours", "00:00~23:59(每天)");
            fieldJson.put("editoruserid", User.get(this).getUserId());
            ServiceApi.upDateField(User.get(this).getUserToken(), fieldJson.toString(), new Callback() {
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
                        // A body that is not valid JSON goes to the outer catch and shows the
                        // parse-error toast.
                        final JSONObject json = new JSONObject(response.body().string());
                        try {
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
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
