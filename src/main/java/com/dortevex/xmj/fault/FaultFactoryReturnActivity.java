/*
 * Lets a factory repairman choose between two outcomes for a fault (the hasFinish and noFinish
 * rows) and submit that choice to the server. The fault id comes from order JSON passed in the
 * launching intent. The chosen option lives in one boolean that two selector rows toggle. On
 * submit, the courier name and tracking number are required only for the hasFinish option, and the
 * form is then posted through ServiceApi. A progress dialog is shown before the request and
 * dismissed on the UI thread in every callback path; only a success response closes the screen.
 */
package com.dortevex.xmj.fault;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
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

public class FaultFactoryReturnActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout mHasFinishLinearLayout;
    private ImageView mHasFinishImageView;
    private LinearLayout mNoFinishLinearLayout;
    private ImageView mNoFinishImageView;
    private RelativeLayout mExpressNameRelativeLayout;
    private EditText mExpressNameEditText;
    private RelativeLayout mExpressIdRelativeLayout;
    private EditText mExpressIdEditText;
    private Button mSubmitButton;

    /**
     * True when the hasFinish row is selected. It decides whether the express fields are required
     * on submit and is sent as tofieldway. It starts false, matching the icons set in onCreate.
     */
    private boolean mIsSureFault;
    /**
     * Read from the "faultid" key of the intent's order JSON. It stays null if the extra is
     * missing or not valid JSON, and is then put into the request map unchanged.
     */
    private String mFaultId;

    private MyProgressDialog mMyProgressDialog;

    /**
     * Parsed order info from the intent; only its faultid is read here.
     */
    private JSONObject mJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle("返回原地");
        setContentView(R.layout.activity_fault_factory_return);

        mHasFinishLinearLayout = (LinearLayout) findViewById(R.id.hasFinishLinearLayout);
        mHasFinishImageView = (ImageView) findViewById(R.id.hasFinishImageView);
        mNoFinishLinearLayout = (LinearLayout) findViewById(R.id.noFinishLinearLayout);
        mNoFinishImageView = (ImageView) findViewById(R.id.noFinishImageView);
        mExpressNameEditText = (EditText) findViewById(R.id.expressNameEditText);
        mExpressNameRelativeLayout = (RelativeLayout) findViewById(R.id.expressNameRelativeLayout);
        mExpressIdEditText = (EditText) findViewById(R.id.expressIdEditText);
        mExpressIdRelativeLayout = (RelativeLayout) findViewById(R.id.expressIdRelativeLayout);
        mSubmitButton = (Button) findViewById(R.id.submitButton);

        // A missing extra or malformed JSON is caught and only logged, so the screen still opens
        // with mFaultId null.
        try {
            mJson = new JSONObject(getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_INFO"));
            mFaultId = mJson.optString("faultid");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The default selection is the noFinish row. These icons must agree with mIsSureFault,
        // since nothing else syncs them before the first tap.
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
     * Acts like a radio pair: each tap sets the flag and swaps the two icons so that exactly one
     * row shows as checked.
     */
    private View.OnClickListener mSelectorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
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
     * The two input rows forward taps to their EditTexts, so tapping anywhere on a row starts
     * editing that field.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.expressNameRelativeLayout:
                // Focuses the field, moves the cursor after any existing text and asks the input
                // method to show the keyboard. Any exception is logged and ignored.
                try {
                    mExpressNameEditText.setFocusable(true);
                    mExpressNameEditText.setFocusableInTouchMode(true);
                    mExpressNameEditText.requestFocus();
                    mExpressNameEditText.setSelection(mExpressNameEditText.getText().length());
                    InputMethodManager inputMethodManager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
                    inputMethodManager.showSoftInput(mExpressNameEditText, 0);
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
                    InputMethodManager inputMethodManager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
                    inputMethodManager.showSoftInput(mExpressIdEditText, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Inputs are trimmed, so whitespace-only text counts as empty. For example, with the
            // hasFinish option and a name of "  ", a toast asks for the company name and no
            // request is sent. With the noFinish option the fields are not checked.
            case R.id.submitButton:
                String strExpressName = mExpressNameEditText.getText().toString().trim();
                String strExpressId = mExpressIdEditText.getText().toString().trim();

                if (mIsSureFault) {
                    if (TextUtils.isEmpty(strExpressName)) {
                        Toast.makeText(getApplication(), "请输入快递公司名称", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (TextUtils.isEmpty(strExpressId)) {
                        Toast.makeText(getApplication(), "请输入快递单号", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // The dialog is shown before the request starts so that every callback path can
                // dismiss it.
                showDialog();
                sureOrderFault(mFaultId, strExpressName, strExpressId);
                break;
        }
    }

    /**
     * Replaces any previous dialog reference with a new one; an earlier dialog is not dismissed
     * here.
     */
    private void showDialog() {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage("正在设置返回");
    }

    /**
     * The guard makes this a no-op when the dialog was never created or is already closed.
     */
    private void disDialog() {
        if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
            mMyProgressDialog.dismiss();
        }
    }

    private void setDialogMsg(String str) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessage(str);
        }
    }

    private void showDialogState(int iconResId, String str) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(iconResId);
            mMyProgressDialog.setMessage(str);
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
                finish();
            }
        }, 1000);
    }

    /**
     * Builds the form parameters, adds the express fields only for the hasFinish option, and sends
     * them. Results are handled on the UI thread.
     */
    private void sureOrderFault(String faultId, String strExpressName, String strExpressId) {
        Map<String, String> param = new HashMap<>();
        param.put("faultid", faultId);
        // The user id and token both come from the stored user for this context.
        param.put("factoryrepairmanuserid", User.get(this).getUserId());
        // Sent as the string "true" or "false".
        param.put("tofieldway", Boolean.toString(mIsSureFault));
        param.put("token", User.get(this).getUserToken());
        if (mIsSureFault) {
            // The caller passes trimmed strings, which are never null, so these checks always
            // pass. Emptiness is checked earlier in onClick.
            if (strExpressName != null) {
                param.put("tofieldexpressbrand", strExpressName);
            }
            if (strExpressId != null) {
                param.put("tofieldexpressnum", strExpressId);
            }
        }
        ServiceApi.factoryReturnOrderFault(param, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "操作失败，请检查手机网络是否正常", Toast.LENGTH_SHORT).show();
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
                            disDialog();
                            // Only code 200 counts as success and closes the screen. Any other
                            // code shows the server's message and leaves the screen open for
                            // another try.
                            if (json.optInt("code") == 200) {
                                Toast.makeText(getApplication(), "操作成功", Toast.LENGTH_SHORT).show();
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
                            Toast.makeText(getApplication(), "解析异常，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
}
