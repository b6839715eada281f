/*
 * A field repair user picks whether a fault order goes back to the factory, optionally enters a
 * courier name and tracking number, and submits. onCreate reads the fault id from the order JSON
 * passed in the intent, and the two selector rows toggle mIsSureFault. Submit opens a progress
 * dialog and calls repairOrderFaultXMJ, which on code 200 chains into sureOrderFault, so the two
 * requests always run in that order. Both requests share mMyProgressDialog, every failure path
 * dismisses it, and only a code 200 from the second request closes the screen. OkHttp callbacks
 * post to the UI thread through runOnUiThread before touching views or showing toasts.
 */
package com.dortevex.xmj.fault;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

public class FaultHandlerReturnActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout mHasFinishLinearLayout;
    private ImageView mHasFinishImageView;
    private LinearLayout mNoFinishLinearLayout;
    private ImageView mNoFinishImageView;
    private EditText mExpressNameEditText;
    private RelativeLayout mExpressNameRelativeLayout;
    private EditText mExpressIdEditText;
    private RelativeLayout mExpressIdRelativeLayout;
    private Button mSubmitButton;
    /**
     * True when the "has finish" row is selected. It is sent as tofactoryway and decides whether
     * the courier name and tracking number are sent.
     */
    private boolean mIsSureFault;
    private JSONObject mJson;
    /**
     * Stays null if the intent extra is missing or is not valid JSON, because the parse exception
     * is caught. It is an empty string when the JSON has no "faultid" key, since optString
     * defaults to "".
     */
    private String mFaultId;

    /**
     * Holds the single dialog shared by both chained requests, so each callback can update or
     * dismiss it.
     */
    private MyProgressDialog mMyProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle("返厂处理");
        setContentView(R.layout.activity_fault_handler_return);

        mHasFinishLinearLayout = (LinearLayout) findViewById(R.id.hasFinishLinearLayout);
        mHasFinishImageView = (ImageView) findViewById(R.id.hasFinishImageView);
        mNoFinishLinearLayout = (LinearLayout) findViewById(R.id.noFinishLinearLayout);
        mNoFinishImageView = (ImageView) findViewById(R.id.noFinishImageView);
        mExpressNameEditText = (EditText) findViewById(R.id.expressNameEditText);
        mExpressNameRelativeLayout = (RelativeLayout) findViewById(R.id.expressNameRelativeLayout);
        mExpressIdEditText = (EditText) findViewById(R.id.expressIdEditText);
        mExpressIdRelativeLayout = (RelativeLayout) findViewById(R.id.expressIdRelativeLayout);
        mSubmitButton = (Button) findViewById(R.id.submitButton);


        // A failure here is only logged and the screen still opens, so submit can go on to send a
        // null or empty faultid.
        try {
            String orderInfo = getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_INFO");
            mJson = new JSONObject(orderInfo);
            mFaultId = mJson.optString("faultid");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The initial state is "not finished", and it must match the icons set just below, because
        // the selector listener sets both icons every time it runs.
        mIsSureFault = false;
        mHasFinishImageView.setBackgroundResource(R.drawable.ic_fault_finish_uncheck);
        mNoFinishImageView.setBackgroundResource(R.drawable.ic_fault_finish_check);

        mHasFinishLinearLayout.setOnClickListener(mSelectorListener);
        mNoFinishLinearLayout.setOnClickListener(mSelectorListener);
        mExpressNameRelativeLayout.setOnClickListener(this);
        mExpressIdRelativeLayout.setOnClickListener(this);
        mSubmitButton.setOnClickListener(this);

    }

    /**
     * Acts as a two-option radio group: each branch sets the flag and swaps both check icons, so
     * exactly one row always shows as checked.
     */
    private View.OnClickListener mSelectorListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.hasFinishLinearLayout:
                    mIsSureFault = true;
                    mHasFinishImageView.setBackgroundResource(R.drawable.ic_fault_finish_check);
                    mNoFinishImageView.setBackgroundResource(R.drawable.ic_fault_finish_uncheck);
                    break;
                case R.id.noFinishLinearLayout:
                    mIsSureFault = false;
                    mHasFinishImageView.setBackgroundResource(R.drawable.ic_fault_finish_uncheck);
                    mNoFinishImageView.setBackgroundResource(R.drawable.ic_fault_finish_check);
                    break;
            }
        }
    };

    /**
     * The two row clicks hand focus to the EditText inside the row. The submit click reads both
     * fields and starts the request chain.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.expressNameRelativeLayout:
                try {
                    // The field is made focusable in touch mode first, because in touch mode
                    // requestFocus fails on a view that is focusable only for key input.
                    mExpressNameEditText.setFocusable(true);
                    mExpressNameEditText.setFocusableInTouchMode(true);
                    mExpressNameEditText.requestFocus();
                    // Puts the caret after the existing text so typing appends to it.
                    mExpressNameEditText.setSelection(mExpressNameEditText.getText().length());
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mExpressNameEditText, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.expressIdRelativeLayout:
                try {
                    mExpressIdEditText.setFocusable(true);
                    mExpressIdEditText.setFocusableInTouchMode(true);
                    mExpressIdEditText.requestFocus();
                    mExpressIdEditText.setSelection(mExpressIdEditText.getText().length());
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mExpressIdEditText, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // The dialog is shown before the request starts. Trimmed blank fields become empty
            // strings, never null.
            case R.id.submitButton:
                showDialog();
                String name = mExpressNameEditText.getText().toString().trim();
                String express = mExpressIdEditText.getText().toString().trim();
                repairOrderFaultXMJ(mFaultId, name, express);
                break;
        }
    }

    /**
     * Each call creates and shows a new dialog and keeps its reference, so later message changes
     * and dismissals act on the newest one.
     */
    private void showDialog(){
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage("正在返厂故障");
    }

    /**
     * Does nothing when no dialog was created or it is already hidden, so every failure path can
     * call it without checks.
     */
    private void disDialog(){
        if(mMyProgressDialog != null && mMyProgressDialog.isShowing()){
            mMyProgressDialog.dismiss();
        }
    }

    private void setDialogMsg(String msg){
        if(mMyProgressDialog != null){
            mMyProgressDialog.setMessage(msg);
        }
    }

    /**
     * Switches the dialog to a fixed icon and message, then dismisses it and finishes the activity
     * after 1000 ms. `new Handler()` binds to the calling thread's looper, so the caller must be
     * on a looper thread such as the UI thread.
     */
    private void showDialogState(final int iconId, final String msg){
        if(mMyProgressDialog != null){
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(iconId);
            mMyProgressDialog.setMessage(msg);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
                finish();
            }
        },1000);
    }

    /**
     * This is the first step of the submit chain and sends only the fault id and the user's
     * credentials. The dialog stays open when it succeeds, because sureOrderFault reuses it.
     */
    private void repairOrderFaultXMJ(final String id, final String name, final String express) {
        Map<String, String> params = new HashMap<>();
        params.put("faultid", id);
        params.put("fieldrepairmanuserid", User.get(this).getUserId());
        params.put("token", User.get(this).getUserToken());
        ServiceApi.repairOrderFaultXMJ(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "操作失败1，请检查网络是否正常", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is read and parsed on the OkHttp callback thread. Only the parsed
                    // object is handed to the UI thread, and it is declared final so the Runnable
                    // can capture it.
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // optInt returns 0 when "code" is absent, so a reply without a code
                            // follows the failure branch and shows its "message".
                            if (json.optInt("code") == 200) {
                                setDialogMsg("正在返厂中");
                                sureOrderFault(id, name, express);
                            } else {
                                disDialog();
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
                            Toast.makeText(getApplication(), "解析异常1，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * This is the second step, run only after the first request returns code 200. It carries the
     * factory-return choice and, when that choice is set, the courier details.
     */
    private void sureOrderFault(final String id, final String name, final String express) {
        Map<String, String> params = new HashMap<>();
        params.put("faultid", id);
        params.put("fieldrepairmanuserid", User.get(this).getUserId());
        // Sends the literal string "true" or "false".
        params.put("tofactoryway", Boolean.toString(mIsSureFault));
        params.put("token", User.get(this).getUserToken());
        // On the "not finished" path the courier fields are never sent, even if the user typed
        // into them. On the "finished" path, blank fields are still sent as empty strings because
        // the null checks always pass.
        if (mIsSureFault) {
            if (name != null) {
                params.put("name", name);
            }
            if (express != null) {
                params.put("tofactoryexpressnum", express);
            }
        }

        ServiceApi.returnOrderFault(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string.fault_history_revoke_network, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog is closed before the code is checked, so it goes away on
                            // both success and error replies.
                            disDialog();
                            if (json.optInt("code") == 200) {
                                Toast.makeText(getApplication(), "返厂成功", Toast.LENGTH_SHORT).show();
                                // Only here does the submit flow close the screen. On an error
                                // code the user stays on the page and can change the input and
                                // submit again.
                                finish();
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
                            Toast.makeText(getApplication(), R.string.fault_history_revoke_analysis, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
}
