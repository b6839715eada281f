/*
 * Home screen for ordinary users. A location fix stores the position in static fields and loads
 * nearby places into the list. Scanning a QR code here, or a scan broadcast from another screen,
 * looks the device up by SN, and the reply in onSnInfoSuuess chooses between the pay screen, the
 * umbrella rent sheet and a refusal toast. An order-success broadcast shows the rent success
 * sheet. Replies may arrive off the UI thread, so view changes are posted with runOnUiThread. The
 * receiver, the location client and any open progress dialog are released in onDestroy.
 */
package com.dortevex.xmj.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.google.zxing.client.android.ScanQRActivity;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.field.FieldNormalDetailsActivity;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.device.LeProxy;
import com.dortevex.xmj.login.LoginActivity;
import com.dortevex.xmj.util.MainUitl;
import com.dortevex.xmj.widget.MyProgressDialog;
import com.dortevex.xmj.widget.UmbrellaLeaseSuccessDialog;
import com.dortevex.xmj.widget.UmbrellaRentDialog;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 普通用户首页.
 */
public class NormalNewMainActivity extends BaseActivity implements View.OnClickListener, MainUitl.OrderState,
        NearlyDeviceAdapter.OnLocationStateListener, AMapLocationListener {

    /**
     * Identifies the scanner's result in onActivityResult; results with other request codes are
     * ignored there.
     */
    private static final int REQUEST_SCAN_CODE = 881;

    /** The user's last known position, read by the screens that show a route from here. */
    public static double mCurrentLatitude;
    public static double mCurrentLongitude;
    /** The MAC of the device being added, cleared once it is added. */
    public static String mAddMac;
    /** Set once this screen is shown; an operator who then signs in is taken to the investor main. */
    public static boolean mIsNormalMainActivityShow;

    /**
     * Starts empty and is filled by setList from each nearby-places reply.
     */
    private NearlyDeviceAdapter mAdapter;
    private AMapLocationClient mLocationClient;
    /**
     * Null until the first scan. lookUpCode replaces it on each scan, and disDialog dismisses the
     * current one.
     */
    private MyProgressDialog mMyProgressDialog;

    /** A code scanned elsewhere (nearby map, place details) or the result of an order being made. */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Only the two actions registered in onCreate arrive here, so anything other than a scan
        // is an order success. DATA_IS_XMJ defaults to true, which makes isCabinet false when the
        // extra is absent. DATA_OUT_NUM must hold a number, because Integer.parseInt throws
        // NumberFormatException on null or on other text.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(PaySelectorActivity.SACAN_QR_SUCCESS)) {
                lookUpCode(intent.getStringExtra(PaySelectorActivity.SCAN_RESULT_INFO));
            } else {
                showLeaseSuccess(true, !intent.getBooleanExtra(PaySelectorActivity.DATA_IS_XMJ, true),
                        Integer.parseInt(intent.getStringExtra(PaySelectorActivity.DATA_OUT_NUM)));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_main);
        mIsNormalMainActivityShow = true;
        // The same Bluetooth start-up that the investor home screen runs.
        LeProxy.getInstance().startService(this);
        LeProxy.getInstance().initBluetoothControl(getApplicationContext());
        setLeftButtonHide();
        setToolBarTitle(R.string.app_name);
        findViewById(R.id.nearRelativeLayout).setOnClickListener(this);
        findViewById(R.id.scanRelativeLayout).setOnClickListener(this);
        findViewById(R.id.moreRelativeLayout).setOnClickListener(this);
        mAdapter = new NearlyDeviceAdapter(this, new ArrayList<JSONObject>());
        // The adapter reports a row's navigation request to onLocationListener.
        mAdapter.setOnLocationStateListener(this);
        ((ListView) findViewById(R.id.listView)).setAdapter(mAdapter);
        // A place row opens the place with its devices, where the user can scan one to rent it.
        ((ListView) findViewById(R.id.listView)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(NormalNewMainActivity.this, FieldNormalDetailsActivity.class);
                // Passes the row's toString text, not the object itself.
                intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", parent.getAdapter().getItem(position).toString());
                startActivity(intent);
            }
        });

        IntentFilter filter = new IntentFilter(PaySelectorActivity.SACAN_QR_SUCCESS);
        filter.addAction(PaySelectorActivity.CREAT_ORDER_SUCCESSFUL);
        // Registered for the activity's whole life and unregistered in onDestroy.
        registerReceiver(mReceiver, filter);

        // One fix gives the position the nearby list and the routes start from.
        mLocationClient = new AMapLocationClient(getApplicationContext());
        mLocationClient.setLocationListener(this);
        // Without fine-location permission, the request dialog comes first and location starts in
        // onRequestPermissionsResult; otherwise location starts at once.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        } else {
            mLocationClient.startLocation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Location starts whatever the dialog returned; the request code and the grant results are
        // not read.
        mLocationClient.startLocation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every return to the screen, not only at creation.
        MainUitl.setBespeakOrderState(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches registerReceiver in onCreate; the location client is stopped before it is
        // released.
        unregisterReceiver(mReceiver);
        mLocationClient.stopLocation();
        mLocationClient.onDestroy();
        // Closes a progress dialog that is still showing from a lookup that never answered.
        disDialog();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nearRelativeLayout:
                startActivity(new Intent(this, NearDeviceActivity.class));
                break;
            case R.id.moreRelativeLayout:
                startActivity(new Intent(this, NormalMoreActivity.class));
                break;
            case R.id.scanRelativeLayout:
                // Without a token, the login screen opens instead of the scanner.
                if (User.get(this).getUserToken() == null) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    startActivityForResult(new Intent(this, ScanQRActivity.class), REQUEST_SCAN_CODE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the scanner is looked up; the code is read from the result extra.
        if (requestCode == REQUEST_SCAN_CODE && resultCode == RESULT_OK) {
            lookUpCode(data.getStringExtra("result"));
        }
    }

    /**
     * The device's SN is the last "/"-separated part of the code; its record tells whether and how
     * it can be rented (onSnInfoSuuess).
     */
    private void lookUpCode(String code) {
        // split drops trailing empty parts, so a/b/SN01 and a/b/SN01/ both give SN01, and a code
        // with no slash is used whole after trim. A code made only of slashes leaves no parts, and
        // the index below throws ArrayIndexOutOfBoundsException; a null code throws
        // NullPointerException.
        String[] parts = code.trim().split("/");
        // The dialog stays up until onSnInfoSuuess or one of the error callbacks calls disDialog.
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(getString(R.string.main_scan_searching));
        MainUitl.geDeviceInfoOnSn(this, parts[parts.length - 1]);
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        // A fix with an error is skipped entirely: the stored position does not change and no
        // request is sent.
        if (location.getErrorCode() != 0) {
            return;
        }
        mCurrentLatitude = location.getLatitude();
        mCurrentLongitude = location.getLongitude();
        try {
            // Every value is sent as a string; the request asks for page 1, holding up to 20
            // places, within distance 2000 of the fix.
            JSONObject entity = new JSONObject();
            entity.put("enabled", "true");
            entity.put("latitude", Double.toString(mCurrentLatitude));
            entity.put("longitude", Double.toString(mCurrentLongitude));
            entity.put("distance", "2000");
            JSONObject request = new JSONObject();
            request.put("current", "1");
            request.put("size", "20");
            request.put("entity", entity);
            // Each successful fix sends a new request, and the last reply to arrive decides the
            // list.
            ServiceApi.getNearlyField(User.get(this).getUserToken(), request.toString(), new Callback() {
                // A failed request leaves the list as it was.
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // The records array sits at the top level of the reply; when it is
                        // missing, an empty list is passed to the adapter.
                        JSONArray records = new JSONObject(response.body().string()).optJSONArray("records");
                        final ArrayList<JSONObject> places = new ArrayList<>();
                        for (int i = 0; records != null && i < records.length(); i++) {
                            places.add(records.optJSONObject(i));
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter.setList(places, 1);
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

    /** A row's navigation button: the place's own coordinates, as the map's place card does. */
    @Override
    public void onLocationListener(JSONObject jsonObject) {
        try {
            // A row without placeExt makes place null, and the put throws; the catch only prints
            // the error, so nothing opens.
            JSONObject place = jsonObject.optJSONObject("placeExt");
            // optJSONObject returns the stored object, so this put also changes the row's own JSON
            // held by the adapter.
            place.put("markType", "cabinet");
            MainUitl.showLocation(this, place, mCurrentLatitude, mCurrentLongitude);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The rent success sheet; for a cabinet it shows the slot the holder comes out of. */
    private void showLeaseSuccess(boolean isXmj, boolean isCabinet, int outNum) {
        // Both buttons only dismiss the sheet; the umbrella path passes -1 as the slot number.
        UmbrellaLeaseSuccessDialog dialog = new UmbrellaLeaseSuccessDialog(this, isXmj, isCabinet,
                new UmbrellaLeaseSuccessDialog.DialogClickListener() {
                    @Override
                    public void onLeftBtnClick(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onRightBtnClick(Dialog dialog, int type) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
        dialog.setOutCabinetNum(outNum);
    }

    /** An umbrella stand or a convenience cabinet rents an umbrella from the balance in its sheet. */
    private void showUmbrellaRent(JSONObject device) {
        UmbrellaRentDialog dialog = new UmbrellaRentDialog(this, new UmbrellaRentDialog.DialogClickListener() {
            @Override
            public void onOkListener(Dialog dialog, int code, JSONObject json) {
                // A rent reported done but with a reply code other than 200 only shows the
                // server's message and leaves the sheet open. ACTION_RENT_DEVICE is ignored, and
                // any code not listed here is shown as a network error.
                if (code == UmbrellaRentDialog.ACTION_RENT_SUCCESS && json.optInt("code") == 200) {
                    dialog.dismiss();
                    showLeaseSuccess(false, false, -1);
                } else if (code == UmbrellaRentDialog.ACTION_RENT_SUCCESS) {
                    Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                } else if (code == UmbrellaRentDialog.ACTION_NO_DEVICE) {
                    Toast.makeText(getApplication(), R.string.main_umbrella_none, Toast.LENGTH_SHORT).show();
                } else if (code == UmbrellaRentDialog.ACTION_CONNETION_BLUETOOTH) {
                    Toast.makeText(getApplication(), R.string.main_umbrella_offline, Toast.LENGTH_SHORT).show();
                } else if (code != UmbrellaRentDialog.ACTION_RENT_DEVICE) {
                    Toast.makeText(getApplication(), R.string.main_network_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }
        });
        // The device record is handed over before show.
        dialog.setDeviceJson(device);
        dialog.show();
    }

    /**
     * A holder (rented from the person holding it) or a cabinet goes to PaySelectorActivity, an
     * umbrella stand or a convenience cabinet to the umbrella sheet; other devices and refused
     * codes only say so.
     */
    @Override
    public void onSnInfoSuuess(final int viewCode, boolean evertransfer, final JSONObject mJson) {
        // Posted to the UI thread because it dismisses the dialog, shows toasts and opens screens.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disDialog();
                // A record without a product object gives an empty type, which falls through to
                // the not-rentable toast. Types compare case-insensitively, so Cabinet and cabinet
                // both match.
                String type = mJson.optJSONObject("product") == null ? "" : mJson.optJSONObject("product").optString("type");
                // Any viewCode other than 200 is a refusal and shows the reply's message, whatever
                // the type.
                if (viewCode != 200) {
                    Toast.makeText(getApplication(), mJson.optString("message"), Toast.LENGTH_SHORT).show();
                } else if (type.equalsIgnoreCase("phoneholder") || type.equalsIgnoreCase("cabinet")) {
                    Intent intent = new Intent(NormalNewMainActivity.this, PaySelectorActivity.class);
                    intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", mJson.toString());
                    // true for a phone holder and false for a cabinet; the whole record goes along
                    // as text.
                    intent.putExtra("com.dortevex.EXTRA_TYPE", type.equalsIgnoreCase("phoneholder"));
                    startActivity(intent);
                } else if (type.equalsIgnoreCase("umbrella") || type.equalsIgnoreCase("panel")) {
                    showUmbrellaRent(mJson);
                } else {
                    Toast.makeText(getApplication(), R.string.main_scan_not_rentable, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onNetworkError(int errorCode, boolean isLease) {
        // Both error callbacks ignore the code and the lease flag and differ only in their
        // message.
        showError(R.string.main_network_error);
    }

    @Override
    public void onAnalysisError(int errorCode, boolean isLease) {
        showError(R.string.main_analysis_error);
    }

    /**
     * Posts to the UI thread, so it can be called from any thread.
     */
    private void showError(final int resId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disDialog();
                Toast.makeText(getApplication(), resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void disDialog() {
        // Null before the first scan; Dialog.dismiss on a dialog that is already closed does
        // nothing.
        if (mMyProgressDialog != null) {
            mMyProgressDialog.dismiss();
        }
    }

    // The order, wallet and release flows of MainUitl report to other screens.
    @Override
    public void onCreatOrderSussess(JSONObject json, String mType, String mCabinetMac, String mPhoneHolderMac) {
    }

    @Override
    public void onWalletInfoSuccess(JSONObject json, boolean isLease) {
    }

    @Override
    public void onAlipayOrderSuccess(JSONObject json, boolean isLease, String mType) {
    }

    @Override
    public void onCurrentOrderSuccess(JSONObject json, boolean isLease) {
    }

    @Override
    public void onUserInfoSuccess() {
    }

    @Override
    public void onCabinetListSuccess(JSONObject json) {
    }

    @Override
    public void onUserReleaseSuccess(JSONObject json) {
    }

    @Override
    public void onReleaseRecordSuccess(JSONObject json) {
    }

    @Override
    public void onAlipayOrderStatus(JSONObject json, String mOutOrderNo, boolean isLease, String mType) {
    }

    @Override
    public void onWxOrderSuccess(JSONObject json, boolean isLease, String mType) {
    }

    @Override
    public void onWxOrderStatus(JSONObject json, String mOutOrderNo, boolean isLease, String mType) {
    }
}
