/*
 * Lets the user rename a device. The current name is prefilled from the launch intent, and a
 * trimmed, non-empty name is sent through ServiceApi.changeXMJName along with the device mac, user
 * id and token, while a progress dialog covers the request. The network callback runs off the UI
 * thread, so each outcome posts back with runOnUiThread to close the dialog and show a toast. Only
 * a reply whose code is 200 finishes the screen.
 */
package com.dortevex.xmj.investorxmj;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Screen for renaming one device. The current name arrives in the "com.dortevex.EXTRA_NAME" extra
 * and the device id in "com.dortevex.EXTRA_JID". The new name is sent to the server together with
 * the signed-in user's id and token.
 */
public class ChangeXMJNickNameActivity extends BaseActivity implements View.OnClickListener {

    private EditText mNameEditTextView;
    private Button mChangeButton;
    /**
     * Holds the EXTRA_JID extra, which is sent to the server as "mac". It is null if the launching
     * screen did not put that extra.
     */
    private String mMac;
    /**
     * Null until the first request. It is set by showDialog and is not cleared after dismissal, so
     * disDialog can be called again on a dialog already closed.
     */
    private MyProgressDialog mMyProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.change_nickname_title);
        setContentView(R.layout.activity_change_xmj_nickname);
        mNameEditTextView = (EditText) findViewById(R.id.nameEditTextView);
        mChangeButton = (Button) findViewById(R.id.changeButton);
        String name = getIntent().getStringExtra("com.dortevex.EXTRA_NAME");
        mMac = getIntent().getStringExtra("com.dortevex.EXTRA_JID");
        mNameEditTextView.setText(name);
        mChangeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.changeButton:
                // Because of the trim, input such as three spaces counts as empty: it gets the
                // prompt toast and no request is sent.
                String name = mNameEditTextView.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(getApplication(),R.string.change_nickname_input_name,Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    changeUserInfo(name);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a dialog that is still showing when the screen is destroyed, for example while a
        // rename request is still in flight.
        disDialog();
    }

    private void showDialog() {
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(getString(R.string.user_info_change_info));
    }

    private void disDialog() {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.dismiss();
        }
    }

    /**
     * Sends the request asynchronously. The dialog is shown before the call, and each outcome
     * (network failure, parsed reply, unparseable reply) dismisses it on the UI thread.
     */
    private void changeUserInfo(String name) {
        Map<String, String> map = new HashMap<>();
        map.put("nickname", name);
        map.put("mac", mMac);
        map.put("userid", User.get(this).getUserId());
        map.put("token", User.get(this).getUserToken());
        showDialog();
        ServiceApi.changeXMJName(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string.user_info_change_fail, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is read and parsed on the OkHttp callback thread. A non-JSON body
                    // throws here and reaches the catch below, which shows the parse-failure
                    // toast.
                    String result = response.body().string();
                    final JSONObject json = new JSONObject(result);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            // optInt gives 0 when "code" is missing or not numeric, so such
                            // replies take the else branch and toast the server's "message" text.
                            if (json.optInt("code") == 200) {
                                // The toast uses the application context, so it still shows after
                                // this activity has finished.
                                finish();
                                Toast.makeText(getApplication(), R.string.user_info_change_success, Toast.LENGTH_SHORT).show();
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
                            Toast.makeText(getApplication(), R.string.user_info_change_analysis, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
}
