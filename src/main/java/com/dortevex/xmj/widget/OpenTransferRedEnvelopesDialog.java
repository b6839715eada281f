/*
 * Shows a dialog for opening a transferred red envelope. Tapping the open button sends the
 * envelope id, the stored user id and the token to the server, and the reply decides what the
 * dialog shows. The network callback runs off the UI thread, so it only writes result fields and
 * posts a numbered message to mHandler, which updates the views. mHasOpen is shared by the click
 * handler and mHandler and blocks a second request while one is in progress. The caller hears
 * about taps through DialogClickListener and decides when to dismiss.
 */
package com.dortevex.xmj.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Function:开启转赠红包的弹层
 */
public class OpenTransferRedEnvelopesDialog extends Dialog implements View.OnClickListener {
    private ImageView mBottomImageView;//红包底部图标
    private ImageView mTopImageView;//红包顶部图标
    private ImageView mOpenImageView;//红包开启按钮
    private TextView mTipTextView;//提示信息
    private RelativeLayout mCloseRelativeLayout;//关闭按钮
    private TextView mMoneyTextView;//红包金额
    private RelativeLayout mNoOpenRelativeLayout;//未开启布局
    private RelativeLayout mHasOpenRelativeLayout;//已开启布局
    private RelativeLayout mNoOpenBgRelativeLayout;//未开启大背景布局

    private AnimationDrawable mRocketAnimation;//开启按钮图标动画

    private Context context;
    private DialogClickListener listener;
    private boolean mIsOpen;//是否已开启红包
    /**
     * Set to true on the UI thread before the request starts. Cleared by mHandler on codes 1, 2
     * and 4 so the user can retry, and left true after a successful open.
     */
    private boolean mHasOpen;//是否在开启红包过程中
    /**
     * Must not be null. Only its "redenvelopeid" value is read; a missing key is sent as an empty
     * string, because optString returns "" when the key is absent.
     */
    private JSONObject mJson;//数据来源
    private String mMonetText;//红包文本
    private String mErrText;//错误信息文本

    /**
     * 构造函数
     *
     * @param context
     * @param listener
     */
    public OpenTransferRedEnvelopesDialog(Context context, JSONObject json, DialogClickListener listener) {
        super(context,  R.style.CabinetSelectorDialog);
        this.context = context;
        this.listener = listener;
        this.mJson = json;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_open_transfer_envelopes);

        // Both flags are reset every time the dialog is created, so a re-created dialog starts in
        // the unopened state.
        mIsOpen = false;
        mHasOpen = false;
        mBottomImageView = (ImageView) findViewById(R.id.bottomImageView);
        mTopImageView = (ImageView) findViewById(R.id.topImageView);
        mOpenImageView = (ImageView) findViewById(R.id.openImageView);
        mTipTextView = (TextView) findViewById(R.id.tipTextView);
        mCloseRelativeLayout = (RelativeLayout) findViewById(R.id.closeRelativeLayout);
        mNoOpenRelativeLayout = (RelativeLayout) findViewById(R.id.noOpenRelativeLayout);
        mHasOpenRelativeLayout = (RelativeLayout) findViewById(R.id.hasOpenRelativeLayout);
        mNoOpenBgRelativeLayout = (RelativeLayout) findViewById(R.id.noOpenBgRelativeLayout);
        mMoneyTextView = (TextView) findViewById(R.id.moneyTextView);

        // Only the open button and the close area get click listeners, so onClick handles just
        // these two ids.
        mOpenImageView.setOnClickListener(this);
        mCloseRelativeLayout.setOnClickListener(this);

        // Runs after the views are bound and sets up the window: full width, no cancel on outside
        // taps, and back-key handling.
        initDialog(context);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.openImageView:
                // Prevents a second concurrent request when the button is tapped again before the
                // reply arrives.
                if (!mHasOpen) {
                    mHasOpen = true;
                    openRedEnvelopes();
                }
                // The listener gets true on every tap of the open button, straight away, whatever
                // the request later returns. The real outcome is shown only through this dialog's
                // own views and toasts.
                listener.onRightBtnClick(this, true);
                break;
            case R.id.closeRelativeLayout:
                listener.onRightBtnClick(this, false);
                break;
            default:
                break;
        }
    }

    /**
     * 初始化弹层参数
     */
    private void initDialog(Context context) {
        // Taps outside the dialog do not close it; only the close area or the back key does.
        setCanceledOnTouchOutside(false);
        setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Handles only the first back-key event (repeat count 0), so holding the key does
                // not fire repeated dismisses. It closes the dialog without calling the listener
                // and consumes the event.
                if (keyCode == KeyEvent.KEYCODE_BACK  && event.getRepeatCount() == 0){
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        WindowManager manager = getWindow().getWindowManager();
        Display display = manager.getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // Makes the dialog window as wide as the default display in pixels.
        layoutParams.width = display.getWidth();
        getWindow().setAttributes(layoutParams);
    }

    /**
     * Created with the default constructor, so it is bound to the Looper of the thread that builds
     * the dialog, which must be the UI thread. Codes: 1 network failure, 2 reply could not be
     * parsed, 3 opened, 4 server returned a non-200 code.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // On a network failure the unopened layout and open icon are restored, and the
                // flag is cleared so another tap resends the request.
                mHasOpen = false;
                if (null != mRocketAnimation) {
                    mRocketAnimation.stop();
                }
                mNoOpenRelativeLayout.setVisibility(View.VISIBLE);
                mHasOpenRelativeLayout.setVisibility(View.GONE);
                mTipTextView.setVisibility(View.VISIBLE);
                mOpenImageView.setVisibility(View.VISIBLE);
                mOpenImageView.setBackgroundResource(R.drawable.ic_red_envelopes_open_icon);
                Toast.makeText(context, "开启失败，请检查网络是否正常", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 2) {
                mHasOpen = false;
                if (null != mRocketAnimation) {
                    mRocketAnimation.stop();
                }
                mNoOpenRelativeLayout.setVisibility(View.VISIBLE);
                mHasOpenRelativeLayout.setVisibility(View.GONE);
                mTipTextView.setVisibility(View.VISIBLE);
                mOpenImageView.setVisibility(View.VISIBLE);
                mOpenImageView.setBackgroundResource(R.drawable.ic_red_envelopes_open_icon);
                Toast.makeText(context, "解析异常，请重试", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 3) {
                // mMonetText was written on the network thread before this message was sent, so it
                // is already set when read here.
                mMoneyTextView.setText(mMonetText);
                if (null != mRocketAnimation) {
                    mRocketAnimation.stop();
                }
                mTipTextView.setVisibility(View.GONE);
                mOpenImageView.setVisibility(View.GONE);
                // Bottom image slides out 100 ms later, and both halves are hidden at that moment.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mBottomImageView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_out_to_bottom));
                        mBottomImageView.setVisibility(View.GONE);
                        mTopImageView.setVisibility(View.GONE);
                    }
                }, 100);
                // Starts straight away, before the delayed runnables. Timeline: top slides at 0
                // ms, bottom at 100 ms, and the layouts swap at 400 ms.
                mTopImageView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_out_to_top));
                // After 400 ms the unopened layout is replaced by the opened one showing the
                // amount.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mNoOpenRelativeLayout.setVisibility(View.GONE);
                        mHasOpenRelativeLayout.setVisibility(View.VISIBLE);
                    }
                }, 400);
            } else if (msg.what == 4) {
                mHasOpen = false;
                if (null != mRocketAnimation) {
                    mRocketAnimation.stop();
                }
                mNoOpenRelativeLayout.setVisibility(View.VISIBLE);
                mHasOpenRelativeLayout.setVisibility(View.GONE);
                mTipTextView.setVisibility(View.VISIBLE);
                mOpenImageView.setVisibility(View.VISIBLE);
                mOpenImageView.setBackgroundResource(R.drawable.ic_red_envelopes_open_icon);
                Toast.makeText(context, mErrText, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * 开启红包
     */
    private void openRedEnvelopes() {
        Map<String, String> params = new HashMap<String, String>();
        // User.get(context) supplies the id and token, so a user must already be stored for the
        // request to carry valid credentials.
        params.put("redenvelopeid", mJson.optString("redenvelopeid"));
        params.put("userid", User.get(context).getUserId());
        params.put("token", User.get(context).getUserToken());

        // The okhttp callbacks run on a background thread, so they touch no views and only send
        // messages to mHandler.
        ServiceApi.openTransferRedEnvelopes(params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mIsOpen = false;
                Message msg = new Message();
                msg.what = 1;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body can be read only once. Any failure here, such as invalid JSON, goes
                    // to the catch block and becomes code 2.
                    JSONObject json = new JSONObject(response.body().string());
                    Message msg = new Message();
                    // optInt returns 0 when "code" is missing, so a reply without it takes the
                    // error branch and shows its "message" value, or an empty toast.
                    if (json.optInt("code") == 200) {
                        mIsOpen = true;
                        msg.what = 3;
                        mMonetText = json.optString("amount");
                    } else {
                        mIsOpen = false;
                        msg.what = 4;
                        mErrText = json.optString("message");
                    }
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    mIsOpen = false;
                    Message msg = new Message();
                    msg.what = 2;
                    mHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * 弹层按钮点击监听接口
     */
    public interface DialogClickListener {
        void onLeftBtnClick(Dialog dialog);

        void onRightBtnClick(Dialog dialog, boolean openIsSucc);
    }

}
