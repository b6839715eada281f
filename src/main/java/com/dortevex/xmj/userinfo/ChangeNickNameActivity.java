/*
 * Lets the user change their nickname. onCreate fills the field from an intent extra, and a button
 * click trims and validates the text before calling changeUserInfo. changeUserInfo sends the new
 * value with the stored user id and token through ServiceApi and shows a progress dialog. Each
 * network callback returns to the UI thread, closes that dialog through the shared
 * mMyProgressDialog field, and then reports the outcome. Only a server code of 200 updates the
 * local user record and closes the screen.
 */
package com.dortevex.xmj.userinfo;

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

public class ChangeNickNameActivity extends BaseActivity implements View.OnClickListener {
    private EditText mNameEditTextView;
    private Button mChangeButton;
    private MyProgressDialog mMyProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.change_nickname_title);
        setContentView(R.layout.activity_change_nickname);
        mNameEditTextView = (EditText)findViewById(R.id.nameEditTextView);
        mChangeButton = (Button)findViewById(R.id.changeButton);
        // The extra key is a string literal here, not one of the UmengIntentConstant keys.
        final String name = getIntent().getStringExtra("com.dortevex.EXTRA_NAME");
        mNameEditTextView.setText(name);
        mChangeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
            if (v.getId() == R.id.changeButton) {
                // Trimming makes a whitespace-only entry empty, so the check below rejects it and
                // no request is sent.
                final String name = mNameEditTextView.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(getApplication(), R.string.change_nickname_input_name, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    changeUserInfo("nickname", name);
                }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any dialog still showing if the screen is destroyed while a request is
        // pending, so it is not left attached to a finished activity.
        disDialog();
    }

    private void showDialog() {
        // Each call creates a new dialog and stores it in the field that disDialog later
        // dismisses.
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(getString(R.string.user_info_change_info));
    }

    private void disDialog() {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.dismiss();
        }
    }

    /**
     * name becomes the request parameter key and value its content; the user id and token are
     * added beside it from the stored User.
     */
    private void changeUserInfo(final String name, final String value) {
        Map<String, String> parmas = new HashMap<String, String>();
        parmas.put(name, value);
        parmas.put("userid", User.get(this).getUserId());
        parmas.put("token", User.get(this).getUserToken());
        showDialog();
        ServiceApi.changeUserInfo(parmas, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp delivers callbacks off the main thread, so dialog and Toast work is
                // posted with runOnUiThread.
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
                    // The body is read and parsed on the callback thread; a malformed body throws
                    // and is handled by the catch below.
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            // optInt returns 0 when "code" is absent, so a reply without it is
                            // treated as failure and its "message" is shown.
                            if (json.optInt("code") == 200) {
                                // The local record changes only after the server confirms with
                                // 200, so it never runs ahead of the server's data.
                                UserInfoUtil.upDataUserInfoDB(ChangeNickNameActivity.this,value,null,null,-1);
                                finish();
                                Toast.makeText(getApplication(), R.string.user_info_change_success, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
                }catch (Exception e) {
                    // Catches parse errors and any runtime error from reading the response, and
                    // shows a generic parse-failure message instead.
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
