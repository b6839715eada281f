/*
 * Collects a finished or not-finished choice and feedback text for one fault, then submits them
 * with the user's id and token through ServiceApi.sureOrderFault. onCreate reads the fault id from
 * the order JSON and sets the choice to not finished; the two choice rows flip mIsSureFault and
 * their check icons. The submit button rejects empty feedback, opens the progress dialog and sends
 * the request, whose callbacks close the dialog on the main thread. Code 200 closes the screen;
 * any other result keeps it open with a toast.
 */
package com.dortevex.xmj.fault;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
 * Confirms a fault on an order passed as JSON in "com.dortevex.EXTRA_ORDER_INFO". The user picks
 * finished or not finished, enters feedback, then submits.
 */
public class FaultOrderSureActivity extends BaseActivity implements View.OnClickListener{

    private JSONObject mJson;
    /**
     * True when finished is picked; it is sent as the string "true" or "false" in checkstate.
     */
    private boolean mIsSureFault;
    private MyProgressDialog mMyProgressDialog;
    /**
     * Stays null when the intent extra is missing or is not valid JSON.
     */
    private String mFaultId;

    private EditText mFeedbackEditText;
    private LinearLayout mHasFinishLinearLayout;
    private ImageView mHasFinishImageView;
    private LinearLayout mNoFinishLinearLayout;
    private ImageView mNoFinishImageView;
    private Button mSubmitButton;

    /**
     * Sets both icons on each tap, so exactly one of the two options shows as checked.
     */
    private View.OnClickListener mSureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            switch (id){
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fault_order_sure);
        setToolBarTitle("确定故障");

        mFeedbackEditText = findViewById(R.id.feedbackEditText);
        mHasFinishLinearLayout = findViewById(R.id.hasFinishLinearLayout);
        mHasFinishImageView = findViewById(R.id.hasFinishImageView);
        mNoFinishLinearLayout = findViewById(R.id.noFinishLinearLayout);
        mNoFinishImageView = findViewById(R.id.noFinishImageView);
        mSubmitButton = findViewById(R.id.submitButton);

        // A missing or invalid extra throws into the catch, which logs it and lets onCreate go on
        // with mFaultId still null.
        try {
            String jsonString = getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_INFO");
            mJson = new JSONObject(jsonString);

            mFaultId = mJson.optString("faultid");
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // Not finished stays the choice until the user taps one of the two rows.
        mIsSureFault = false;
        mHasFinishImageView.setBackgroundResource(R.drawable.ic_fault_finish_uncheck);
        mNoFinishImageView.setBackgroundResource(R.drawable.ic_fault_finish_check);

        mHasFinishLinearLayout.setOnClickListener(mSureClickListener);
        mNoFinishLinearLayout.setOnClickListener(mSureClickListener);
        mSubmitButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id){
            case R.id.submitButton:
                // Trimmed, so feedback of only whitespace counts as empty and is rejected before
                // any dialog or request.
                String feedback = mFeedbackEditText.getText().toString().trim();

                if (TextUtils.isEmpty(feedback)) {
                    Toast.makeText(getApplication(), "请输入故障信息", Toast.LENGTH_SHORT).show();
                    return;
                }

                showDialog();
                sureOrderFault(mFaultId, feedback);
                break;
        }
    }

    /**
     * Replaces the dialog reference; disDialog dismisses only the newest dialog.
     */
    private void showDialog() {

        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(FaultOrderSureActivity.this);
        mMyProgressDialog.setMessage("正在确认订单故障");
    }

    /**
     * The isShowing check skips a dialog that is already closed.
     */
    private void disDialog() {
        if(mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
            mMyProgressDialog.dismiss();
        }
    }

    /**
     * Shows a result icon and message on the open dialog, then after one second closes it and
     * finishes the activity.
     */
    private void showDialogState(int imageRes, String msg){

        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(imageRes);
            mMyProgressDialog.setMessage(msg);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
                finish();
            }
        }, 1000);
    }

    /**
     * Sends the choice and feedback together with the fault id read in onCreate and the user's id
     * and token.
     */
    private void sureOrderFault(String faultid, String checkdesc) {

        Map<String, String> params = new HashMap<>();
        params.put("faultid", faultid);
        params.put("fieldrepairmanuserid", User.get(FaultOrderSureActivity.this).getUserId());
        params.put("checkdesc", checkdesc);
        params.put("checkstate", Boolean.toString(mIsSureFault));
        params.put("token", User.get(FaultOrderSureActivity.this).getUserToken());

        ServiceApi.sureOrderFault(params, new Callback() {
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
                    // A body that is not JSON goes to the catch, which closes the dialog and shows
                    // the parse-error toast.
                    JSONObject json = new JSONObject(response.body().string());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();

                            // Only code 200 finishes the screen; with any other code it stays open
                            // so the user can submit again.
                            if (json.optInt("code") == 200) {
                                Toast.makeText(getApplication(), "确认成功", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                catch (Exception e){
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
