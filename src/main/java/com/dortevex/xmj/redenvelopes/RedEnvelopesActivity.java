/*
 * Shows how many unexchanged envelopes have been shared to the user, opens the first one in a
 * dialog, shares an image with a QR code through WeChat, and links to the record screen. onResume
 * and a confirmed dialog both fetch page 1 of records with exchangestatus 0. The UI thread then
 * replaces mRedEnvelopesList and, based on totalCount, shows either the empty view or the count
 * view. Sharing draws the QR code of a per-user link onto a background image, adds a thumbnail and
 * sends the result through msgApi.
 */
package com.dortevex.xmj.redenvelopes;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.util.PhotoSmallUtil;
import com.dortevex.xmj.util.QrCodeUtil;
import com.dortevex.xmj.widget.OpenRedEnvelopesDialog;
import com.dortevex.xmj.widget.ShareDialog;
import com.dortevex.xmj.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class RedEnvelopesActivity extends BaseActivity implements View.OnClickListener{
    private RelativeLayout mBlackRelativeLayout;
    private RelativeLayout mRecordRelativeLayout;
    private LinearLayout mWxLinearLayout;
    private ImageView mQrImageView;
    /**
     * Shown only when the server reports a total of 0.
     */
    private RelativeLayout mNoRelativeLayout;
    /**
     * Shown with the count when the total is above 0; tapping it opens the first envelope.
     */
    private LinearLayout mHasRelativeLayout;
    private TextView mNumTextView;

    /**
     * Created in onCreate and used only by shareWx.
     */
    private IWXAPI msgApi;

    /**
     * Both dialog fields hold the most recently shown dialog so onDestroy can dismiss it.
     */
    private ShareDialog mShareDialog;
    private OpenRedEnvelopesDialog mOpenRedEnvelopesDialog;

    /**
     * The latest page-1 results; only the first element is ever opened.
     */
    private List<JSONObject> mRedEnvelopesList = new ArrayList<>();
    /**
     * The server's totalCount, which can exceed the at most 10 entries loaded into the list.
     */
    private int mTotalRedEnvelopes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_red_envelopes);
        msgApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        hideToolBar();
        mBlackRelativeLayout = findViewById(R.id.blackRelativeLayout);
        mRecordRelativeLayout = findViewById(R.id.recordRelativeLayout);
        mWxLinearLayout = findViewById(R.id.wxLinearLayout);
        mNoRelativeLayout = findViewById(R.id.noRelativeLayout);
        mHasRelativeLayout = findViewById(R.id.hasRelativeLayout);
        mNumTextView = findViewById(R.id.numTextView);
        mQrImageView = findViewById(R.id.qrImageView);

        mBlackRelativeLayout.setOnClickListener(this);
        mRecordRelativeLayout.setOnClickListener(this);
        mWxLinearLayout.setOnClickListener(this);
        mHasRelativeLayout.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes each time the screen becomes visible, including after returning from the
        // record screen.
        getRedEnvelopesOpenRecord("1");
    }

    @Override
    protected void onDestroy() {
        // Dismissing open dialogs here keeps their windows from outliving the activity.
        super.onDestroy();
        if (mShareDialog != null){
            mShareDialog.dismiss();
        }
        if (mOpenRedEnvelopesDialog != null){
            mOpenRedEnvelopesDialog.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.blackRelativeLayout:{
                onBackPressed();
                break;
            }
            case R.id.recordRelativeLayout:{
                startActivity(new Intent(this,RedEnvelopesRecordActivity.class));
                break;
            }
            case R.id.wxLinearLayout:{
                showShareDialog();
                break;
            }
            case R.id.hasRelativeLayout:{
                showOpenRedEnvelopesDialog();
                break;
            }
        }
    }

    private void showShareDialog(){
        // A new dialog is built on every tap; the field only keeps the latest one.
        mShareDialog = new ShareDialog(this, new ShareDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onOkListener(Dialog dialog, int type) {
                dialog.dismiss();
                shareWx(type);
            }
        });
        mShareDialog.show();
    }

    private void showOpenRedEnvelopesDialog(){
        // Does nothing until a response has filled the list, or when the user has no envelopes.
        if (mRedEnvelopesList.size() > 0){
            JSONObject openRedEnvelopes = mRedEnvelopesList.get(0);
            mOpenRedEnvelopesDialog = new OpenRedEnvelopesDialog(this, openRedEnvelopes, new OpenRedEnvelopesDialog.DialogClickListener() {
                @Override
                public void onLeftBtnClick(Dialog dialog) {
                    dialog.dismiss();
                }
                @Override
                public void onRightBtnClick(Dialog dialog,boolean confirm) {
                    // After a confirmed open, page 1 is fetched again so the count and list drop
                    // the opened envelope.
                    if (confirm){
                        getRedEnvelopesOpenRecord("1");
                    }
                    dialog.dismiss();
                }
            });
            mOpenRedEnvelopesDialog.show();
        }
    }

    private void shareWx(int type){
        // The link carries the user id both in the path and as the userid query value.
        String shareUrl = "https://app.example/share/"+User.get(this).getUserId()+"?userid="+User.get(this).getUserId();
        // Type 1 maps to scene 1 and anything else to scene 0; in the WeChat SDK these are the
        // timeline and chat scenes.
        int shareType = (type == 1 ? 1 : 0);

        BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.share_bg);
        Bitmap shareBitmap = drawable.getBitmap();
        Bitmap qrBitmap = QrCodeUtil.createQRImage(this,shareUrl);
        // The QR code is combined onto the background bitmap to form the shared image.
        Bitmap compoundBitmap = QrCodeUtil.compoundBitmap(shareBitmap,qrBitmap);

        WXImageObject imgObj = new WXImageObject(compoundBitmap);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        // The thumbnail is scaled from the compound bitmap before that bitmap is recycled, because
        // scaling reads its pixels.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(compoundBitmap, 150, 150, true);
        compoundBitmap.recycle();
        // The thumbnail is encoded to bytes, since the message carries its thumbnail as a byte
        // array.
        msg.thumbData = PhotoSmallUtil.bmpToByteArray(thumbBmp, 32);

        WXEntryActivity.mIsLogin = false;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time serves as the transaction id for this request.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = shareType;

        // The app is registered with WeChat right before the request is sent.
        msgApi.registerApp("YOUR_WX_APP_ID");
        msgApi.sendReq(req);
    }

    private void getRedEnvelopesOpenRecord(String page){
        Map<String,String> params = new HashMap<>();
        // Asks for envelopes shared by the current user that have exchangestatus 0, ten per page.
        params.put("shareuserid", User.get(this).getUserId());
        params.put("limit","10");
        params.put("page",page);
        params.put("exchangestatus","0");
        params.put("token",User.get(this).getUserToken());

        ServiceApi.getRedEnvelopesOpenRecord(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    // Written on the OkHttp thread and read by the UI-thread block posted below.
                    mTotalRedEnvelopes = jsonObject.optInt("totalCount");
                    JSONArray jsonArray = jsonObject.optJSONArray("result");
                    // The list is cleared and refilled on the UI thread, so it always holds only
                    // the latest response.
                    final List<JSONObject> newList = new ArrayList<>();
                    if (jsonArray != null && jsonArray.length() > 0){
                        for (int i = 0; i < jsonArray.length(); i++){
                            newList.add(jsonArray.optJSONObject(i));
                        }
                    }

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mRedEnvelopesList.clear();
                            mRedEnvelopesList.addAll(newList);
                            if (mTotalRedEnvelopes > 0){
                                mNoRelativeLayout.setVisibility(View.GONE);
                                mHasRelativeLayout.setVisibility(View.VISIBLE);
                                // The count is concatenated into a String, because setText with a
                                // bare int would treat it as a resource id.
                                mNumTextView.setText(""+mTotalRedEnvelopes);
                            }else{
                                mNoRelativeLayout.setVisibility(View.VISIBLE);
                                mHasRelativeLayout.setVisibility(View.GONE);
                            }
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
}
