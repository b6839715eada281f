/*
 * Home screen for operator accounts. It starts the Bluetooth service, keeps the user's position in
 * static fields, and shows each gainer role's profit in a list that is reloaded on every resume.
 * The profit request posts a form through ServiceApi, and the reply's data.resList becomes a list
 * of JSON objects on OkHttp's thread; only the adapter update is posted back to the UI thread. A
 * tapped row's text goes to the details screen. When the investor-order flag is set, the order
 * screen opens on top at creation.
 */
package com.dortevex.xmj.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.investororder.InverstorNewXMJOrderActivity;
import com.dortevex.xmj.device.LeProxy;
import com.dortevex.xmj.profit.TotalProfitDetailsActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 运营用户首页.
 */
public class InvestorNewMainActivity extends BaseActivity implements AdapterView.OnItemClickListener, AMapLocationListener {

    /** The user's last known position, read by the screens that show a route from here. */
    public static double mCurrentLatitude;
    /**
     * Both coordinates stay 0 until the first fix without an error arrives; a failed fix leaves
     * the previous values in place.
     */
    public static double mCurrentLongitude;

    /**
     * Refilled only through setValue, from the profit query's callback.
     */
    private ProfitListAdapter mAdapter;
    /**
     * Started in onCreate and stopped and released in onDestroy, so location updates end with the
     * screen.
     */
    private AMapLocationClient mLocationClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_investor_main);
        // The operators' device consoles (cabinets, umbrella stands...) talk through the BLE service.
        LeProxy.getInstance().startService(this);
        LeProxy.getInstance().initBluetoothControl(getApplicationContext());
        setLeftButtonHide();
        setToolBarTitle(R.string.app_name);
        mAdapter = new ProfitListAdapter(this);
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        findViewById(R.id.moreRelativeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(InvestorNewMainActivity.this, InvestorMoreActivity.class));
            }
        });
        mLocationClient = new AMapLocationClient(getApplicationContext());
        mLocationClient.setLocationListener(this);
        mLocationClient.startLocation();
        // Set by ApplyActivity once the user became an investor: the role switch lands here.
        if (MyApplication.IS_TO_INVERSTOR_ORDER) {
            startActivity(new Intent(this, InverstorNewXMJOrderActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each return to the screen, so a profit changed elsewhere shows up without
        // recreating it.
        queryAllProfitOnType();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLocationClient.stopLocation();
        mLocationClient.onDestroy();
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        // A non-zero error code means there is no usable position, so the stored coordinates are
        // kept.
        if (location.getErrorCode() == 0) {
            mCurrentLatitude = location.getLatitude();
            mCurrentLongitude = location.getLongitude();
        }
    }

    /** A row is one gainer role's profit; its details page reads the row itself. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, TotalProfitDetailsActivity.class);
        // The row's toString text, not the object itself, travels in the extra.
        intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", parent.getItemAtPosition(position).toString());
        startActivity(intent);
    }

    /** The user's profit of each gainer role, with the product and test flag the profit list sends. */
    private void queryAllProfitOnType() {
        // All four values go as form fields, so the token is a field here and not a header.
        // fortest is the text true or false, and productid is one of two fixed ids chosen by
        // IS_NEW_APP.
        Map<String, String> params = new HashMap<>();
        params.put("userid", User.get(this).getUserId());
        params.put("productid", MyApplication.IS_NEW_APP ? "56c62a11a6a14d6eb7ab29fbf9f2f8b4" : "d194bd2a29ba48d094648a38a4d5896f");
        params.put("fortest", Boolean.toString(User.get(this).isUserTest()));
        params.put("token", User.get(this).getUserToken());
        ServiceApi.queryAllProfitOnType(params, new Callback() {
            // A failed request is dropped without a message, and the list keeps its previous rows.
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // If the body has no data object, data is null and the next line throws; the
                    // catch below only prints the error, and the adapter is not touched.
                    JSONObject data = new JSONObject(response.body().string()).optJSONObject("data");
                    JSONArray array = data.optJSONArray("resList");
                    final ArrayList<JSONObject> profits = new ArrayList<>();
                    // A missing resList is handed on as an empty list.
                    for (int i = 0; array != null && i < array.length(); i++) {
                        profits.add(array.optJSONObject(i));
                    }
                    // The adapter is touched only on the UI thread; the parsing above stays on
                    // OkHttp's thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.setValue(profits);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
