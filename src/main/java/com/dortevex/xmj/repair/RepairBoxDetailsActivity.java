/*
 * Shows the devices packed in one box. onCreate reads the serial and box id from the launching
 * intent, displays them, opens a progress dialog and calls getBoxXmj, which requests the box's
 * devices through ServiceApi. The OkHttp callback parses the "result" array on a worker thread. On
 * the UI thread it then swaps that array into mItems, shows the count, refreshes mAdapter and
 * closes the dialog. A network failure or a parse error goes through showLoadError instead, which
 * also closes the dialog, and mAdapter draws each JSONObject in mItems as one row.
 */
package com.dortevex.xmj.repair;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class RepairBoxDetailsActivity extends BaseActivity {

    private TextView mSnTextView;
    private TextView mIdTextView;
    private TextView mNumTextView;
    private ListView mListView;
    private MyProgressDialog mMyProgressDialog;
    private String mSn;
    private String mBoxId;
    /**
     * Backs mAdapter and is changed on the UI thread only, so the adapter's count matches the list
     * when notifyDataSetChanged runs.
     */
    private List<JSONObject> mItems = new ArrayList<JSONObject>();
    /**
     * Built when the activity is constructed on the main thread, so runnables posted to it run
     * there.
     */
    private Handler mHandler = new Handler();
    /**
     * Formats epoch milliseconds as month-day hour:minute in the default time zone.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("MM-dd HH:mm");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repair_box_details);
        setToolBarTitle("入库包装箱详情");
        mSnTextView = (TextView) findViewById(R.id.snTextView);
        mIdTextView = (TextView) findViewById(R.id.idTextView);
        mNumTextView = (TextView) findViewById(R.id.numTextView);
        mListView = (ListView) findViewById(R.id.listView);
        mListView.setAdapter(mAdapter);
        mSn = getIntent().getStringExtra("com.dortevex.EXTRA_JID");
        // The request sends only the box id; the serial is only displayed.
        mBoxId = getIntent().getStringExtra("com.dortevex.EXTRA_ID");
        mSnTextView.setText(mSn);
        mIdTextView.setText(mBoxId);
        // Opened before the request; both the success path and the error path of the callback
        // close it through disDialog.
        showDialog("正在加载小魔夹");
        getBoxXmj(mSn,mBoxId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a dialog that is still showing if the activity ends before the response arrives.
        disDialog();
    }

    private void showDialog(String message) {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(message);
    }

    /**
     * These dialog setters do nothing when no dialog has been shown yet.
     */
    private void setDialogMsg(String message) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessage(message);
        }
    }

    private void setDialogImage(int id) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(id);
        }
    }

    /**
     * Closes the dialog 1000 ms later on the main thread through mHandler.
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
        // Exceptions from dismiss are logged and swallowed, so this can be called from onDestroy
        // and from late callbacks without crashing.
        try {
            if (mMyProgressDialog != null) {
                mMyProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getBoxXmj(String sn, String boxId) {
        mItems.clear();
        Map<String, String> map = new HashMap<>();
        map.put("boxid", boxId);
        // Fixed to page 1 with limit 60, so at most 60 devices are requested, and the count shown
        // later is the number of rows in this one page.
        map.put("limit", "60");
        map.put("page", "1");
        map.put("token", User.get(this).getUserToken());
        // The callback runs on an OkHttp worker thread, so every view change below is posted with
        // runOnUiThread.
        ServiceApi.getBoxXmjDevice(map, new Callback() {

            @Override
            public void onResponse(Call call, Response res) throws IOException {
                try {
                    // An IOException from reading the body is caught below in the same way as a
                    // parse error.
                    String str = res.body().string();
                    JSONObject jsonObject = new JSONObject(str);
                    // A response without a "result" array makes optJSONArray return null. The loop
                    // then throws, and the catch closes the dialog and shows an error toast.
                    JSONArray jsonArray = jsonObject.optJSONArray("result");
                    // Filled locally so that mItems is never touched off the UI thread.
                    final List<JSONObject> items = new ArrayList<JSONObject>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.optJSONObject(i);
                        items.add(object);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mItems.clear();
                            mItems.addAll(items);
                            mNumTextView.setText("" + mItems.size());
                            mAdapter.notifyDataSetChanged();
                            disDialog();
                            Toast.makeText(getApplication(), "加载完成", Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    showLoadError();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                showLoadError();
            }
        });
    }

    private void showLoadError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disDialog();
                Toast.makeText(getApplication(), "加载失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_repair_box_device, null);
                holder = new ViewHolder();
                holder.numTextView = (TextView) convertView.findViewById(R.id.numTextView);
                holder.snTextView = (TextView) convertView.findViewById(R.id.snTextView);
                holder.macTextView = (TextView) convertView.findViewById(R.id.macTextView);
                holder.timeTextView = (TextView) convertView.findViewById(R.id.timeTextView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                JSONObject jsonObject = mItems.get(position);
                // Row numbers are 1-based: position 0 shows 1.
                holder.numTextView.setText((position + 1) + "");
                holder.snTextView.setText(jsonObject.optString("phoneholdersn"));
                // optString gives an empty string for a missing key, so toUpperCase cannot hit
                // null.
                holder.macTextView.setText(jsonObject.optString("phoneholdermac").toUpperCase());
                // A missing creationtime gives 0, which formats as the epoch start in local time.
                holder.timeTextView.setText(mFormat.format(jsonObject.optLong("creationtime")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    };

    /**
     * Cached in each row view's tag, so findViewById runs once per inflated row.
     */
    class ViewHolder {
        TextView numTextView;
        TextView snTextView;
        TextView timeTextView;
        TextView macTextView;
    }
}
