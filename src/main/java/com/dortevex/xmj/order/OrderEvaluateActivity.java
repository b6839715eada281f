/*
 * Lets the user rate an order from one to five stars and send the rating to the server. onCreate
 * reads the transfer id, the display name, an optional type (default "0") and the order JSON from
 * the intent, and findViews wires up the star rows and the submit button, starting at five stars.
 * Each star click updates mStarLevel, the matching preset text in mEvaluateText and the star icons
 * together, so the three always agree. Submit posts the current level and text through
 * ServiceApi.evaluateOrder, and a reply code of 200 closes the screen.
 */
package com.dortevex.xmj.order;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class OrderEvaluateActivity extends BaseActivity implements View.OnClickListener {
    private ImageView mHeadPortraitImageView;
    private TextView mNameTextView;
    private TextView mDiscTextView;

    private RelativeLayout mStar1RelativeLayout;
    private RelativeLayout mStar2RelativeLayout;
    private RelativeLayout mStar3RelativeLayout;
    private RelativeLayout mStar4RelativeLayout;
    private RelativeLayout mStar5RelativeLayout;
    private ImageView mStar1ImageView;
    private ImageView mStar2ImageView;
    private ImageView mStar3ImageView;
    private ImageView mStar4ImageView;
    private ImageView mStar5ImageView;
    private Button mSubmitButton;

    /**
     * The star count as a string, "1" to "5", sent as the star parameter.
     */
    private String mStarLevel;
    /**
     * The preset description for the chosen level. It is shown under the stars and sent as
     * content; the user does not type it.
     */
    private String mEvaluateText;
    private String mTransferid;
    private String mName;
    /**
     * "0" selects formeravatarurl for the avatar and any other value selects thenavatarurl. The
     * same value is sent as type with the rating.
     */
    private String mType = "0";
    private JSONObject mOrderJson;
    private MyProgressDialog mMyProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.order_evaluate_title);
        setContentView(R.layout.activity_order_evaluate);
        // getStringExtra returns null when an extra is missing. A null name then shows as empty
        // text.
        mTransferid = getIntent().getStringExtra("com.dortevex.EXTRA_ID");
        mName = getIntent().getStringExtra("com.dortevex.EXTRA_NAME");
        if (getIntent().hasExtra("com.dortevex.EXTRA_TYPE")) {
            mType = getIntent().getStringExtra("com.dortevex.EXTRA_TYPE");
        }
        findViews();
    }

    private void findViews() {
        mHeadPortraitImageView = (ImageView) findViewById(R.id.headPortraitImageView);
        mNameTextView = (TextView) findViewById(R.id.nameTextView);
        mDiscTextView = (TextView) findViewById(R.id.discTextView);
        mStar1RelativeLayout = (RelativeLayout) findViewById(R.id.star1RelativeLayout);
        mStar2RelativeLayout = (RelativeLayout) findViewById(R.id.star2RelativeLayout);
        mStar3RelativeLayout = (RelativeLayout) findViewById(R.id.star3RelativeLayout);
        mStar4RelativeLayout = (RelativeLayout) findViewById(R.id.star4RelativeLayout);
        mStar5RelativeLayout = (RelativeLayout) findViewById(R.id.star5RelativeLayout);
        mStar1ImageView = (ImageView) findViewById(R.id.star1ImageView);
        mStar2ImageView = (ImageView) findViewById(R.id.star2ImageView);
        mStar3ImageView = (ImageView) findViewById(R.id.star3ImageView);
        mStar4ImageView = (ImageView) findViewById(R.id.star4ImageView);
        mStar5ImageView = (ImageView) findViewById(R.id.star5ImageView);
        mSubmitButton = (Button) findViewById(R.id.submitButton);
        mStar1RelativeLayout.setOnClickListener(this);
        mStar2RelativeLayout.setOnClickListener(this);
        mStar3RelativeLayout.setOnClickListener(this);
        mStar4RelativeLayout.setOnClickListener(this);
        mStar5RelativeLayout.setOnClickListener(this);
        mSubmitButton.setOnClickListener(this);
        // These defaults match a click on the fifth star, so submitting without touching a star
        // sends level 5 with its text.
        mStarLevel = "5";
        setStarLevel(5);
        mEvaluateText = getString(R.string.order_evaluate_level_5);
        mDiscTextView.setText(mEvaluateText);
        mNameTextView.setText(mName);
        try {
            // If the extra is missing or malformed, this throws into the catch, which only logs
            // the error and leaves the avatar view as it was.
            mOrderJson = new JSONObject(getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_INFO"));
            if (mOrderJson != null) {
                if (mType.equalsIgnoreCase("0")) {
                    String url = mOrderJson.optString("formeravatarurl");
                    // A missing key or a JSON null for the avatar URL falls back to the default
                    // user icon instead of loading the text "null".
                    if (mOrderJson.isNull("formeravatarurl") || url == null) {
                        mHeadPortraitImageView.setImageResource(R.drawable.ic_home_user_icon);
                    } else {
                        ImageLoaderUtil.getInstance().disCircularIcon(this, url,mHeadPortraitImageView);
                    }
                } else {
                    String url = mOrderJson.optString("thenavatarurl");
                    if (mOrderJson.isNull("thenavatarurl") || url == null) {
                        mHeadPortraitImageView.setImageResource(R.drawable.ic_home_user_icon);
                    } else {
                        ImageLoaderUtil.getInstance().disCircularIcon(this, url,mHeadPortraitImageView);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        // The star cases differ only in the level and the string resource. Any change to one level
        // has to keep mStarLevel, mEvaluateText, the icons and the description view in step.
        switch (v.getId()) {
            case R.id.star1RelativeLayout:
                mStarLevel = "1";
                mEvaluateText = getString(R.string.order_evaluate_level_1);
                setStarLevel(1);
                mDiscTextView.setText(mEvaluateText);
                break;
            case R.id.star2RelativeLayout:
                mStarLevel = "2";
                mEvaluateText = getString(R.string.order_evaluate_level_2);
                setStarLevel(2);
                mDiscTextView.setText(mEvaluateText);
                break;
            case R.id.star3RelativeLayout:
                mStarLevel = "3";
                mEvaluateText = getString(R.string.order_evaluate_level_3);
                setStarLevel(3);
                mDiscTextView.setText(mEvaluateText);
                break;
            case R.id.star4RelativeLayout:
                mStarLevel = "4";
                mEvaluateText = getString(R.string.order_evaluate_level_4);
                setStarLevel(4);
                mDiscTextView.setText(mEvaluateText);
                break;
            case R.id.star5RelativeLayout:
                mStarLevel = "5";
                mEvaluateText = getString(R.string.order_evaluate_level_5);
                setStarLevel(5);
                mDiscTextView.setText(mEvaluateText);
                break;
            case R.id.submitButton:
                // The dialog opens before the request, and every callback path closes it through
                // disDialog. The button stays disabled until then, so only one request is sent
                // at a time.
                mSubmitButton.setEnabled(false);
                showDialog();
                evaluateOrder();
                break;
        }
    }

    private void showDialog() {
        // Each call creates a new dialog and overwrites the reference. The disabled submit button
        // keeps a second one from opening while one is showing.
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(getString(R.string.order_has_evaluate));
    }

    private void disDialog() {
        // The button is re-enabled before dismissing, so it works again even if dismiss throws,
        // for example when the window is already gone.
        mSubmitButton.setEnabled(true);
        try {
            if (mMyProgressDialog != null) {
                mMyProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets all five icons to unchecked, then checks star n for each n below or equal to level.
     * For example, level 3 checks stars 1 to 3 and leaves 4 and 5 unchecked. A level of 0 or below
     * leaves all five unchecked, and any level above 5 checks all five.
     */
    private void setStarLevel(int level) {
        mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        mStar2ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        mStar3ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        mStar4ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        mStar5ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        if (level > 0) {
            mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
        } else {
            mStar1ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        }
        if (level > 1) {
            mStar2ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
        } else {
            mStar2ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        }
        if (level > 2) {
            mStar3ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
        } else {
            mStar3ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        }
        if (level > 3) {
            mStar4ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
        } else {
            mStar4ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        }
        if (level > 4) {
            mStar5ImageView.setBackgroundResource(R.drawable.ic_user_star_check_icon);
        } else {
            mStar5ImageView.setBackgroundResource(R.drawable.ic_user_star_uncheck_icon);
        }
    }

    /**
     * Sends the level and text as they are at submit time. The user id and token come from the
     * stored User.
     */
    private void evaluateOrder() {
        Map<String, String> params = new HashMap<>();
        params.put("content", mEvaluateText);
        params.put("star", mStarLevel);
        params.put("transferid", mTransferid);
        params.put("type", mType);
        params.put("userid", User.get(this).getUserId());
        params.put("token", User.get(this).getUserToken());
        ServiceApi.evaluateOrder(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failures arrive off the main thread, so the dialog and toast work is posted to
                // the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string.order_evaluate_network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is read and parsed on the network thread; only the view work is
                    // posted.
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            // Only code 200 counts as success. Any other code keeps the screen
                            // open and shows the server's message, so the user can try again.
                            if (json.optInt("code") == 200) {
                                finish();
                                // The toast uses the application context, so it can still show
                                // after the activity has finished.
                                Toast.makeText(getApplication(), R.string.order_evaluate_success, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Errors reading the body or non-JSON replies end up here. They show a
                    // parse-error toast instead of a server message.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), R.string.order_evaluate_analysis_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
}
