/*
 * Shows the user's point balance and lets points be exchanged in blocks of mExchangeNum. Each
 * resume fetches the wallet and stores the points in mIntegral. Tapping exchange then checks that
 * balance and offers an IntegralDialog with the maximum number of exchanges. Confirming opens a
 * progress dialog and sends the exchange request with the chosen number, and success fetches the
 * wallet again. The card area opens CardActivity, and the back area finishes the screen. Network
 * callbacks run off the UI thread and post their view and dialog work through runOnUiThread.
 */
package com.dortevex.xmj.integral;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.widget.IntegralDialog;
import com.dortevex.xmj.widget.MyProgressDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class IntegralActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Last balance parsed from the wallet response. It stays 0 until a response succeeds, so until
     * then the exchange click is refused.
     */
    private int mIntegral;
    /**
     * Points per exchange, used both as the minimum balance and as the divisor for the number of
     * allowed exchanges.
     */
    private int mExchangeNum = 100;

    private List<JSONObject> mItems = new ArrayList<>();

    /**
     * Progress dialog created by showDialog when an exchange is confirmed and closed by disDialog.
     */
    private MyProgressDialog mMyProgressDialog;

    private RelativeLayout mBlackRelativeLayout;
    private TextView mIntegralTextView;
    private PullToRefreshListView mListView;

    private RelativeLayout mCardRelativeLayout;
    private RelativeLayout mExchangeRelativeLayout;

    private IntegralDialog mIntegralDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_integral);
        //5.0
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        hideToolBar();

        mBlackRelativeLayout = (RelativeLayout) findViewById(R.id.blackRelativeLayout);
        mIntegralTextView = (TextView) findViewById(R.id.integralTextView);
        mListView = (PullToRefreshListView) findViewById(R.id.listview);
        mCardRelativeLayout = (RelativeLayout) findViewById(R.id.cardRelativeLayout);
        mExchangeRelativeLayout = (RelativeLayout) findViewById(R.id.exchangeRelativeLayout);

        mListView.setAdapter(mAdapter);
        mBlackRelativeLayout.setOnClickListener(this);
        mCardRelativeLayout.setOnClickListener(this);
        mExchangeRelativeLayout.setOnClickListener(this);
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Reloading on every resume also refreshes the balance after returning from CardActivity.
        getWalletInfo();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Closes any progress dialog still open when the activity is destroyed. If none was ever
        // shown, the null is caught inside disDialog.
        disDialog();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.blackRelativeLayout:
                finish();
                break;
            case R.id.cardRelativeLayout:
                Intent intent = new Intent(this, CardActivity.class);
                startActivity(intent);
                break;
            case R.id.exchangeRelativeLayout:
                if (mIntegral >= mExchangeNum) {
                    // Example: 350 points with 100 per exchange allows 3 exchanges in the dialog
                    // message, while 99 points only shows the shortage toast.
                    int times = mIntegral / mExchangeNum;
                    showIntegralDialog(mExchangeNum + "积分可兑换，您现在可兑换" + times + "次", times);
                } else {
                    Toast.makeText(getApplication(), "积分不足" + mExchangeNum + "，不能兑换", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    class ViewHolder {
        TextView snTextView;
        TextView integralTextView;
        RelativeLayout exchangeRelativeLayout;
    }

    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {

            return mItems.size();
        }

        @Override
        public Object getItem(int position) {

            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Inflates item_integral once per new view and stores a ViewHolder as its tag for
            // reuse.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_integral, null);
                ViewHolder holder = new ViewHolder();
                holder.snTextView = (TextView) convertView.findViewById(R.id.snTextView);
                holder.integralTextView = (TextView) convertView.findViewById(R.id.integralTextView);
                holder.exchangeRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.exchangeRelativeLayout);
                convertView.setTag(holder);
            } else {
                ViewHolder holder = (ViewHolder) convertView.getTag();
            }

            return convertView;
        }
    };


    private void showDialog(String msg) {

        mMyProgressDialog = null;
        // The new dialog is kept in the field so that disDialog, setDialogMsg and setDialogImage
        // can reach it later.
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    private void disDialog() {

        // The try block means a null field or a failing dismiss is only logged and never crashes
        // the caller.
        try {
            mMyProgressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setDialogImage(int imageRes) {

        // Skips quietly when no progress dialog has been created.
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(imageRes);
        }
    }

    private void setDialogMsg(String msg) {

        // Changes the message only while the dialog is showing.
        if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
            mMyProgressDialog.setMessage(msg);
        }
    }

    private void showIntegralDialog(String msg, int times) {

        // The left button only closes the dialog. The right button closes it, shows progress, then
        // sends the number string supplied by IntegralDialog.
        mIntegralDialog = new IntegralDialog(this, msg, times, new IntegralDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {

                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String number) {

                dialog.dismiss();
                showDialog("正在兑换积分");
                exchangeIntegral(number);
            }
        });
        mIntegralDialog.show();
    }

    /**
     * 获取钱包信息
     */
    private void getWalletInfo() {

        Map<String, String> map = new HashMap<>();
        map.put("userid", User.get(this).getUserId());
        map.put("token", User.get(this).getUserToken());
        ServiceApi.getWalletInfo(map, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        Toast.makeText(getApplication(), "获取积分失败，请检查网络是否正常", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    JSONObject json = new JSONObject(response.body().string());
                    // Only code 200 updates the balance. Any other code is ignored without a
                    // message, so the previous balance stays.
                    if (json.optInt("code") == 200) {
                        try {
                            // A missing record makes optJSONObject return null, and a non-numeric
                            // points value makes Integer.valueOf throw. Either way the inner catch
                            // logs it, leaving mIntegral and the text unchanged.
                            final String integral = json.optJSONObject("record").optString("points");
                            // mIntegral is set here on the background thread, while the text view
                            // is updated on the UI thread.
                            mIntegral = Integer.valueOf(integral);
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    mIntegralTextView.setText(integral);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 兑换积分
     */
    private void exchangeIntegral(String number) {

        Map<String, String> map = new HashMap<>();
        map.put("userid", User.get(this).getUserId());
        map.put("type", "freeuse");
        // The number is sent exactly as the dialog returned it.
        map.put("number", number);
        map.put("token", User.get(this).getUserToken());
        ServiceApi.exchangeIntegral(map, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        disDialog();
                        Toast.makeText(getApplication(), "兑换失败，请检查网络是否正常", Toast.LENGTH_SHORT).show();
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

                            // Every outcome closes the progress dialog: network failure, a parsed
                            // response, or a parse error.
                            disDialog();
                            if (json.optInt("code") == 200) {
                                // On success the balance is fetched again rather than reduced
                                // locally, so mIntegral and the text follow the server's figure.
                                getWalletInfo();
                                Toast.makeText(getApplication(), "兑换成功", Toast.LENGTH_SHORT).show();
                            } else {
                                // Any other code shows the server's message text.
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
                            Toast.makeText(getApplication(), "兑换失败，解析异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

}
