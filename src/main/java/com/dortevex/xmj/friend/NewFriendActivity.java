/*
 * Looks up a user by phone number. The search button sends the trimmed text and the current token
 * to ServiceApi.getUserInfo. The asynchronous OkHttp callback parses the reply, then switches to
 * the UI thread either to show a toast or to open FriendDetailsActivity with the user's id. There
 * are three failure outcomes: a network error, a reply without an entity, and a body that cannot
 * be parsed.
 */
package com.dortevex.xmj.friend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 新朋友: finds a user by phone number and opens their details, where they can be added.
 */
public class NewFriendActivity extends BaseActivity {

    private EditText mPhoneEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.friend_list_new_frient);
        setContentView(R.layout.activity_new_friend);
        mPhoneEditText = (EditText) findViewById(R.id.phoneEditText);
        findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only trimming is applied; an empty or malformed number still sends a request,
                // and the server's reply decides the outcome.
                getUserInfo(mPhoneEditText.getText().toString().trim());
            }
        });
    }

    private void getUserInfo(String phone) {
        Map<String, String> params = new HashMap<>();
        params.put("token", User.get(this).getUserToken());
        params.put("account", phone);
        ServiceApi.getUserInfo(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls back on a background thread, so toasts and startActivity are posted
                // to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplication(), R.string.user_info_contral_fail, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body can be read only once. A missing or non-object "entity" yields null
                    // and the not-found toast, while a body that is not JSON throws into the catch
                    // below.
                    final JSONObject info = new JSONObject(response.body().string()).optJSONObject("entity");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (info == null) {
                                Toast.makeText(getApplication(), R.string.new_friend_not_found, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            Intent intent = new Intent(NewFriendActivity.this, FriendDetailsActivity.class);
                            // optString gives "" when "userid" is absent, so the details screen
                            // can open with an empty id.
                            intent.putExtra("com.dortevex.EXTRA_ID", info.optString("userid"));
                            intent.putExtra("com.dortevex.EXTRA_TYPE", true);
                            startActivity(intent);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplication(), R.string.user_info_contral_analysis, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
}
