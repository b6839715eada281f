/*
 * Shows one envelope taken from a JSON row. On the open tap it sends the envelope's id with the
 * signed-in user's id and token to the server. The HTTP callback runs off the main thread, so both
 * outcomes go through show, which posts to a main-looper Handler before touching any view. Success
 * hides the open button and reveals the amount; any failure re-enables the button and toasts the
 * reason. The close tap reports mOpened to the listener, and the dialog never dismisses itself.
 */
package com.dortevex.xmj.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Opens one red envelope that a share earned (a row of getRedEnvelopesOpenRecord): the open button
 * asks the server to open it into the balance and shows the amount. Closing tells the listener
 * whether the envelope was opened.
 */
public class OpenRedEnvelopesDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private JSONObject mJson;
    private DialogClickListener listener;
    private TextView mMoneyTextView;
    private TextView mTipTextView;
    private View mOpenImageView;
    /**
     * Becomes true only after a successful open and is never reset; it is the value the close tap
     * reports.
     */
    private boolean mOpened;
    /**
     * Bound to the main looper so show can update views from the network callback's thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface DialogClickListener {
        void onLeftBtnClick(Dialog dialog);

        void onRightBtnClick(Dialog dialog, boolean opened);
    }

    public OpenRedEnvelopesDialog(Context context, JSONObject json, DialogClickListener listener) {
        super(context, R.style.CabinetSelectorDialog);
        this.context = context;
        this.mJson = json;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_open_red_envelopes);
        // Outside taps no longer close the dialog, leaving the close button, which reports
        // mOpened, as the way out by touch.
        setCanceledOnTouchOutside(false);
        ((TextView) findViewById(R.id.nameTextView)).setText(mJson.optString("nickname"));
        mMoneyTextView = (TextView) findViewById(R.id.moneyTextView);
        mTipTextView = (TextView) findViewById(R.id.tipTextView);
        mOpenImageView = findViewById(R.id.openImageView);
        mOpenImageView.setOnClickListener(this);
        findViewById(R.id.closeRelativeLayout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.openImageView:
                // Disabled before the request so a second tap cannot send another open while the
                // first is in flight; show re-enables it only on failure.
                mOpenImageView.setEnabled(false);
                openRedEnvelopes();
                break;
            case R.id.closeRelativeLayout:
                listener.onRightBtnClick(this, mOpened);
                break;
        }
    }

    private void openRedEnvelopes() {
        Map<String, String> params = new HashMap<>();
        params.put("redenvelopeid", mJson.optString("redenvelopeid"));
        params.put("userid", User.get(context).getUserId());
        params.put("token", User.get(context).getUserToken());
        ServiceApi.openRedEnvelopes(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure passes a null amount, so the button comes back and this fixed
                // text is shown.
                show(null, "开启失败，请检查网络是否正常");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    // Only code 200 yields an amount. Any other code passes null, so the server's
                    // message is toasted instead; for example, code 500 with a message keeps the
                    // envelope unopened.
                    show(json.optInt("code") == 200 ? json.optString("amount") : null, json.optString("message"));
                } catch (Exception e) {
                    // A body that is not JSON lands here and is handled like any other failure.
                    show(null, "解析异常，请重试");
                }
            }
        });
    }

    /** On the main thread: the amount opened, or the reason it was not. */
    private void show(final String amount, final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A null amount means the open failed: the button is enabled again so the user can
                // retry.
                if (amount == null) {
                    mOpenImageView.setEnabled(true);
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    return;
                }
                mOpened = true;
                mOpenImageView.setVisibility(View.GONE);
                mMoneyTextView.setText(amount);
                mMoneyTextView.setVisibility(View.VISIBLE);
                mTipTextView.setVisibility(View.VISIBLE);
            }
        });
    }
}
