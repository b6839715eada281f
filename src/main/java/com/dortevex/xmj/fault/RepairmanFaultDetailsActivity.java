/*
 * Shows one fault order passed in as a JSON intent extra, loads its pictures from the server, and
 * lets the user revoke the order. onCreate fills the text fields from that JSON and calls
 * getFaultDetails. That request's callback runs on an OkHttp background thread, then switches to
 * the UI thread to reveal and load up to nine picture slots chosen by each entry's picnum. Each
 * loadImageN stores its URL for onClick, which opens FaultImageEnlargeActivity with it. The right
 * toolbar button asks for confirmation, shows the progress dialog and calls revokeFault, whose
 * callbacks dismiss the dialog and show a toast; the activity finishes only on code 200.
 */
package com.dortevex.xmj.fault;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.util.ImageLoaderUtil;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class RepairmanFaultDetailsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created when the activity is constructed on the main thread, so runnables posted through it,
     * as in delayedDisDialog, run on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * format is given the creationtime long, which SimpleDateFormat treats as epoch milliseconds;
     * for example, 0 renders as the epoch in the device's time zone.
     */
    private  SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private JSONArray mUserArray;

    private TextView mMacTextView;
    private TextView mApplyNameTextView, mApplyTimeTextView, mApplyCityTextView;
    private TextView mReasonTextView;
    private TextView mSnTextView;

    /**
     * Nine fixed slots: slot N is shown and filled only for a picture entry whose picnum equals N.
     */
    private ImageView mPic1ImageView, mPic2ImageView, mPic3ImageView,
            mPic4ImageView, mPic5ImageView,mPic6ImageView, mPic7ImageView,
            mPic8ImageView, mPic9ImageView;

    private TextView mStatusTextView;
    private RelativeLayout  mStatusRelativeLayout;

    /**
     * Parsed order JSON. onRightButtonClick reads it again to decide whether revoking is allowed
     * and which maintainid to send.
     */
    private JSONObject mJson;
    /**
     * The progress dialog currently tracked. showDialog replaces it, and disDialog dismisses
     * whichever one is stored here.
     */
    private MyProgressDialog mMyProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.fault_details_title_1);
        setContentView(R.layout.activity_repairman_fault_details);
        mSnTextView = (TextView) findViewById(R.id.snTextView);
        mMacTextView = (TextView) findViewById(R.id.macTextView);
        mApplyNameTextView = (TextView) findViewById(R.id.applyNameTextView);
        mApplyTimeTextView = (TextView) findViewById(R.id.applyTimeTextView);
        mApplyCityTextView = (TextView) findViewById(R.id.applyCityTextView);
        mStatusTextView = (TextView) findViewById(R.id.statusTextView);
        mReasonTextView = (TextView) findViewById(R.id.reasonTextView);

        mPic1ImageView = (ImageView) findViewById(R.id.pic1ImageView);
        mPic2ImageView = (ImageView) findViewById(R.id.pic2ImageView);
        mPic3ImageView = (ImageView) findViewById(R.id.pic3ImageView);
        mPic4ImageView = (ImageView) findViewById(R.id.pic4ImageView);
        mPic5ImageView = (ImageView) findViewById(R.id.pic5ImageView);
        mPic6ImageView = (ImageView) findViewById(R.id.pic6ImageView);
        mPic7ImageView = (ImageView) findViewById(R.id.pic7ImageView);
        mPic8ImageView = (ImageView) findViewById(R.id.pic8ImageView);
        mPic9ImageView = (ImageView) findViewById(R.id.pic9ImageView);

        mStatusRelativeLayout = (RelativeLayout) findViewById(R.id.statusRelativeLayout);
        // The status row is always made visible on this screen, whatever the status value is.
        mStatusRelativeLayout.setVisibility(View.VISIBLE);

        mPic1ImageView.setOnClickListener(this);
        mPic2ImageView.setOnClickListener(this);
        mPic3ImageView.setOnClickListener(this);
        mPic4ImageView.setOnClickListener(this);
        mPic5ImageView.setOnClickListener(this);
        mPic6ImageView.setOnClickListener(this);
        mPic7ImageView.setOnClickListener(this);
        mPic8ImageView.setOnClickListener(this);
        mPic9ImageView.setOnClickListener(this);

        // Any exception in this block, including a missing or malformed extra, is caught and
        // printed. Steps after the failing one then keep their layout defaults, and if the failure
        // comes before getFaultDetails no picture request is sent.
        try {
            Intent intent = getIntent();
            String jsonStr = intent.getStringExtra("com.dortevex.EXTRA_ORDER_INFO");
            mJson = new JSONObject(jsonStr);
            // optString returns an empty string for a missing key, so toUpperCase is never called
            // on null here.
            mMacTextView.setText(mJson.optString("mac").toUpperCase());

            mApplyNameTextView.setText(mJson.optString("contactname"));
            // optLong yields 0 when the key is missing or not numeric, which renders as the epoch
            // instead of failing.
            mApplyTimeTextView.setText(mFormat.format(mJson.optLong("creationtime")));
            mReasonTextView.setText(mJson.optString("faultdesc"));
            mApplyCityTextView.setText(mJson.optString("cityname"));

            String maintainId = mJson.optString("maintainid");
            int dealprocess = mJson.optInt("dealprocess");
            // Only dealprocess exactly 1 counts as repaired. A missing key gives optInt's 0, so
            // the revoke label is set on the right button.
            boolean isRepair = dealprocess == 1 ? true : false;
            if(!isRepair) {
                setRightButtonText(getString(R.string.fault_history_revoke));
            }

            // Asynchronous: this returns at once, and the pictures are applied later on the UI
            // thread when the response arrives.
            getFaultDetails(maintainId);

            int solvestatus = mJson.optInt("solvestatus");
            // solvestatus 1 selects the first label. Any other value, including a missing key read
            // as 0, selects the second.
            boolean isCalance = solvestatus == 1 ? true : false;
            mStatusTextView.setText(isCalance ? "已解决" : "未解决");
            mSnTextView.setText(mJson.optString("sn"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onClick(View v) {
        // The intent is built up front but only started when the tapped slot has a URL. A view id
        // matching no case leaves isStart false.
        Intent intent = new Intent(this, FaultImageEnlargeActivity.class);
        boolean isStart = false;
        switch (v.getId()) {
            case R.id.pic1ImageView:
                // The URL stays null until loadImage1 runs, so tapping a slot before the details
                // response arrives does nothing.
                if(mImageUrl1 != null) {
                    intent.putExtra("com.dortevex.EXTRA_NAME", mImageUrl1);
                    isStart = true;
                }
                break;
            case R.id.pic2ImageView:
                if(mImageUrl2 != null) {
                    intent.putExtra("com.dortevex.EXTRA_NAME", mImageUrl2);
                    isStart = true;
                }
                break;
            case R.id.pic3ImageView:
                if(mImageUrl3 != null) {
                    intent.putExtra("com.dortevex.EXTRA_NAME", mImageUrl3);
                    isStart = true;
                }
                break;
            case R.id.pic4ImageView:
                if(mImageUrl4 != null) {
                    intent.putExtra("com.dortevex.EXTRA_NAME", mImageUrl4);
                    isStart = true;
                }
                break;
            case R.id.pic5ImageView:
                if(mImageUrl5 != null) {
                    intent.putExtra("com.dortevex.EXTRA_NAME", mImageUrl5);
                    isStart = true;
                }
                break;
            case R.id.pic6ImageView:
                if(mImageUrl6 != null) {
                    intent.putExtra("com.dortevex.EXTRA_NAME", mImageUrl6);
                    isStart = true;
                }
                break;
            case R.id.pic7ImageView:
                if(mImageUrl7 != null) {
                    intent.putExtra("com.dortevex.EXTRA_NAME", mImageUrl7);
                    isStart = true;
                }
                break;
            case R.id.pic8ImageView:
                if(mImageUrl8 != null) {
                    intent.putExtra("com.dortevex.EXTRA_NAME", mImageUrl8);
                    isStart = true;
                }
                break;
            case R.id.pic9ImageView:
                if(mImageUrl9 != null) {
                    intent.putExtra("com.dortevex.EXTRA_NAME", mImageUrl9);
                    isStart = true;
                }
                break;
        }

        if(isStart) {
            startActivity(intent);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any progress dialog that is still showing when the activity is torn down.
        disDialog();
    }


    /**
     * Set on each right-button click. onCreate computes the same condition into a local variable
     * of the same name, not into this field.
     */
    private boolean isRepair;
    @Override
    protected void onRightButtonClick(View view) {
        super.onRightButtonClick(view);
        // Recomputed from mJson with the same rule as onCreate: only dealprocess 1 suppresses the
        // revoke confirmation.
        int dealprocess = mJson.optInt("dealprocess");
        isRepair = dealprocess == 1 ? true : false;
        // Declared final so the dialog's anonymous click listener can capture it.
        final String maintainId = mJson.optString("maintainid");

        if(!isRepair) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.fault_history_revoke_dialog_tip)
                    .setMessage(R.string.fault_history_revoke_dialog_msg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The progress dialog is shown before the request is sent, so every
                            // revokeFault outcome has a dialog for disDialog to dismiss.
                            showDialog(getString(R.string.fault_history_revoke_tip));
                            revokeFault(maintainId);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null).show();
        }
    }


    private void showDialog(String msg)
    {
        // Only the newest dialog is tracked; disDialog dismisses just the one held here.
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    private void setDialogMsg(String msg)
    {
        // The null check lets this helper run even when no dialog has been shown yet.
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessage(msg);
        }
    }

    private void setDialogImage(int drawableId)
    {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(drawableId);
        }
    }

    private void delayedDisDialog()
    {
        mHandler.postDelayed(new Runnable() {
            public void run() {
                disDialog();
            }
        } , 1000);
    }

    private void disDialog()
    {
        // dismiss is wrapped so any exception it throws, for example after the window is gone, is
        // only printed. This runs both from onDestroy and from the network callbacks.
        try {
            if (mMyProgressDialog != null) {
                mMyProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Written by loadImageN and read by onClick; null means that slot has received no picture.
     */
    private String mImageUrl1,mImageUrl2,mImageUrl3,mImageUrl4,mImageUrl5;
    private String mImageUrl6,mImageUrl7,mImageUrl8,mImageUrl9;
    private void loadImage1(String picUrl)
    {
        // The URL is stored before the image load starts, so a tap opens the enlarged view even
        // while the thumbnail is still loading.
        mImageUrl1 = picUrl;
        ImageLoaderUtil.getInstance().disPlayCustomIcon(this, picUrl, mPic1ImageView);
    }

    private void loadImage2(String picUrl)
    {
        mImageUrl2 = picUrl;
        ImageLoaderUtil.getInstance().disPlayCustomIcon(this, picUrl, mPic2ImageView);
    }

    private void loadImage3(String picUrl)
    {
        mImageUrl3 = picUrl;
        ImageLoaderUtil.getInstance().disPlayCustomIcon(this, picUrl, mPic3ImageView);
    }

    private void loadImage4(String picUrl)
    {
        mImageUrl4 = picUrl;
        ImageLoaderUtil.getInstance().disPlayCustomIcon(this, picUrl, mPic4ImageView);
    }

    private void loadImage5(String picUrl)
    {
        mImageUrl5 = picUrl;
        ImageLoaderUtil.getInstance().disPlayCustomIcon(this, picUrl, mPic5ImageView);
    }

    private void loadImage6(String picUrl)
    {
        mImageUrl6 = picUrl;
        ImageLoaderUtil.getInstance().disPlayCustomIcon(this, picUrl, mPic6ImageView);
    }

    private void loadImage7(String picUrl)
    {
        mImageUrl7 = picUrl;
        ImageLoaderUtil.getInstance().disPlayCustomIcon(this, picUrl, mPic7ImageView);
    }

    private void loadImage8(String picUrl)
    {
        mImageUrl8 = picUrl;
        ImageLoaderUtil.getInstance().disPlayCustomIcon(this, picUrl, mPic8ImageView);
    }

    private void loadImage9(String picUrl)
    {
        mImageUrl9 = picUrl;
        ImageLoaderUtil.getInstance().disPlayCustomIcon(this, picUrl, mPic9ImageView);
    }

    /**
     * Sends maintainid plus the current user's token and updates only the picture slots. The text
     * fields come from the intent extra in onCreate.
     */
    private void getFaultDetails(String maintainId) {
        Map<String, String> param = new HashMap<>();
        param.put("maintainid", maintainId);
        // The token is read from User each time a request is built, not cached in this activity.
        param.put("token", User.get(this).getUserToken());

        // No action is defined for a network failure here, so the slots simply stay as the layout
        // defines them.
        ServiceApi.getRepairmanFaultDetail(param, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Runs on OkHttp's background thread, where reading the body is allowed. A
                    // read or parse error is caught and printed, and no slot is changed.
                    JSONObject json = new JSONObject(response.body().string());
                    // optJSONObject returns null when record is missing or not an object; run
                    // checks for this before reading maintainpics.
                    final JSONObject obj = json.optJSONObject("record");
                    // The view changes must happen on the UI thread, so the parsed record is
                    // handed over through runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONArray maintainpics = obj != null ? obj.optJSONArray("maintainpics") : null;
                            if(maintainpics != null && maintainpics.length() > 0) {
                                // Example: an entry with picnum 3 and a picurl makes slot 3
                                // visible and loads that URL into it. A picnum outside 1 to 9, or
                                // a missing one read as 0, matches no branch. A repeated picnum
                                // reloads the same slot with the later URL.
                                for(int i = 0; i < maintainpics.length(); i++) {
                                    JSONObject ph = maintainpics.optJSONObject(i);
                                    // The value is compared against each slot number in turn; the
                                    // comparisons are independent ifs, but at most one can match.
                                    int  picNum = ph.optInt("picnum");
                                    if(picNum == 1) {
                                        mPic1ImageView.setVisibility(View.VISIBLE);
                                        loadImage1(ph.optString("picurl"));
                                    }

                                    if(picNum == 2) {
                                        mPic2ImageView.setVisibility(View.VISIBLE);
                                        loadImage2(ph.optString("picurl"));
                                    }

                                    if(picNum == 3) {
                                        mPic3ImageView.setVisibility(View.VISIBLE);
                                        loadImage3(ph.optString("picurl"));
                                    }

                                    if(picNum == 4) {
                                        mPic4ImageView.setVisibility(View.VISIBLE);
                                        loadImage4(ph.optString("picurl"));
                                    }

                                    if(picNum == 5) {
                                        mPic5ImageView.setVisibility(View.VISIBLE);
                                        loadImage5(ph.optString("picurl"));
                                    }

                                    if(picNum == 6) {
                                        mPic6ImageView.setVisibility(View.VISIBLE);
                                        loadImage6(ph.optString("picurl"));
                                    }

                                    if(picNum == 7) {
                                        mPic7ImageView.setVisibility(View.VISIBLE);
                                        loadImage7(ph.optString("picurl"));
                                    }

                                    if(picNum == 8) {
                                        mPic8ImageView.setVisibility(View.VISIBLE);
                                        loadImage8(ph.optString("picurl"));
                                    }

                                    if(picNum == 9) {
                                        mPic9ImageView.setVisibility(View.VISIBLE);
                                        loadImage9(ph.optString("picurl"));
                                    }
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * The argument is sent under the maintainid key. The outcome is reported only through toasts
     * and, on success, by finishing the activity.
     */
    private void revokeFault(String faultId) {
        Map<String, String> param = new HashMap<>();
        param.put("maintainid", faultId);
        param.put("token", User.get(this).getUserToken());

        ServiceApi.calanceRepairmanFault(param, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // This callback arrives on a background thread, so the dialog dismissal and the
                // network-error toast are moved to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication() , R.string.fault_history_revoke_network, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    // Declared final so the UI-thread runnable can read the parsed response.
                    final JSONObject json = new JSONObject(response.body().string());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog is dismissed before the result is checked, so it closes
                            // on both success and server rejection.
                            disDialog();
                            // Only code 200 counts as success: a toast is shown and the activity
                            // finishes. Any other code, including a missing one read as 0, shows
                            // the server's message field and leaves the screen open.
                            if (json.optInt("code") == 200) {
                                Toast.makeText(getApplication(), R.string.fault_history_revoke_success, Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(getApplication(),  json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                } catch (Exception e) {
                    // Reached when the body cannot be read or is not valid JSON. The dialog is
                    // still dismissed, on the UI thread, and a parse-failure toast is shown.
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
