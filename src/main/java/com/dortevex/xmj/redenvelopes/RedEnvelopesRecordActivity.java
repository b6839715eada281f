/*
 * Lists the user's opened red envelopes. onCreate sets up an empty string adapter and a back area,
 * then makes one request. The response is turned into display strings on the callback thread and
 * swapped into the adapter on the UI thread.
 */
package com.dortevex.xmj.redenvelopes;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/** The red envelopes the user's shares earned and the user has opened. */
public class RedEnvelopesRecordActivity extends BaseActivity {
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_red_envelopes_record);
        // The screen has no toolbar; tapping blackRelativeLayout closes it.
        hideToolBar();
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.listview)).setAdapter(mAdapter);
        findViewById(R.id.blackRelativeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The records load once per creation, with no paging or refresh, so records beyond the
        // first 100 are never shown.
        getRedEnvelopesOpenRecord();
    }

    private void getRedEnvelopesOpenRecord() {
        Map<String, String> params = new HashMap<>();
        params.put("shareuserid", User.get(this).getUserId());
        params.put("limit", "100");
        params.put("page", "1");
        params.put("exchangestatus", "1");
        params.put("token", User.get(this).getUserToken());
        ServiceApi.getRedEnvelopesOpenRecord(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RedEnvelopesRecordActivity.this, "加载失败，请检查网络", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A missing "result" array gives zero rows, so the list is cleared rather than
                    // left as it was.
                    JSONArray result = new JSONObject(response.body().string()).optJSONArray("result");
                    final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    final String[] rows = new String[result == null ? 0 : result.length()];
                    for (int i = 0; i < rows.length; i++) {
                        // An element that is not an object gives null here. The next line then
                        // throws, and the catch discards the whole batch.
                        JSONObject item = result.optJSONObject(i);
                        // Each row reads: nickname, two spaces, the amount followed by 元, two
                        // spaces, then openedtime formatted as epoch milliseconds in the device's
                        // time zone. A missing openedtime becomes 0, which formats as the epoch
                        // start.
                        rows[i] = item.optString("nickname") + "  " + item.optString("amount") + "元  "
                                + format.format(item.optLong("openedtime"));
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.clear();
                            mAdapter.addAll(rows);
                        }
                    });
                } catch (Exception e) {
                    // A parse error is only logged: no toast appears, and the list keeps whatever
                    // it showed before.
                    e.printStackTrace();
                }
            }
        });
    }
}
