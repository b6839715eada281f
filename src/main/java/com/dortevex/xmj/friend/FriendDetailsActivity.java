/*
 * Shows another user's profile and offers one action on them, chosen by the launching intent: send
 * a friend request, or add an existing friend binding to the blacklist. onCreate reads the target
 * user id and mode, shows the matching action row, and requests the profile. The OkHttp callbacks
 * run off the main thread and post their view work back with runOnUiThread. Each action opens a
 * progress dialog first, and each request outcome closes it through disDialog, which also runs in
 * onDestroy. The blacklist request is only sent after the user confirms in a separate dialog.
 */
package com.dortevex.xmj.friend;

import android.app.Dialog;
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
import com.dortevex.xmj.widget.PullBlackUserDialog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 用户信息界面
 */

public class FriendDetailsActivity extends BaseActivity implements View.OnClickListener{

    /**
     * True when the screen offers "add friend" and false when it offers blacklisting; read from
     * the launch intent.
     */
    private boolean mIsAdd;
    private ImageView mIconImageView;
    private TextView mNameTextView;
    private ImageView mFormerGenderIcon;
    private ImageView mStar1ImageView;
    private ImageView mStar2ImageView;
    private ImageView mStar3ImageView;
    private ImageView mStar4ImageView;
    private ImageView mStar5ImageView;
    /**
     * Id of the user shown here; sent as "userid" when loading the profile and as "inviteeuserid"
     * in a friend request.
     */
    private String mUserId;
    private RelativeLayout mAddRelativeLayout;
    private RelativeLayout mPullBlackRelativeLayout;
    private RelativeLayout mCallRelativeLayout;
    /**
     * Id of the friendship binding, sent as "id" in the blacklist request; it is only read from
     * the intent when mIsAdd is false, so it stays null in add mode.
     */
    private String mBindId;

    /**
     * Progress dialog shared by both actions; showDialog replaces it and disDialog dismisses it.
     */
    private MyProgressDialog mMyProgressDialog;
    private PullBlackUserDialog mPullBlackUserDialog;

    /**
     * The handler is created while the activity is constructed, so runnables posted by
     * delayedDisDialog run on that thread.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle("");
        setContentView(R.layout.activity_user_info_details);
        mIconImageView = (ImageView)findViewById(R.id.iconImageView);
        mNameTextView = (TextView)findViewById(R.id.nameTextView);
        mFormerGenderIcon = (ImageView)findViewById(R.id.formerGenderIcon);
        mStar1ImageView = (ImageView)findViewById(R.id.star1ImageView);
        mStar2ImageView = (ImageView)findViewById(R.id.star2ImageView);
        mStar3ImageView = (ImageView)findViewById(R.id.star3ImageView);
        mStar4ImageView = (ImageView)findViewById(R.id.star4ImageView);
        mStar5ImageView = (ImageView)findViewById(R.id.star5ImageView);
        mAddRelativeLayout = (RelativeLayout)findViewById(R.id.addRelativeLayout);
        mPullBlackRelativeLayout = (RelativeLayout)findViewById(R.id.pullBlackRelativeLayout);
        mCallRelativeLayout = (RelativeLayout)findViewById(R.id.callRelativeLayout);

        // An exception while reading the extras is only printed; setup carries on with whatever
        // fields were assigned before it.
        try {
            mUserId = getIntent().getStringExtra("com.dortevex.EXTRA_ID");
            // A missing extra means add mode, so a caller must pass false explicitly to get the
            // blacklist row, as FriendListActivity's icon click does.
            mIsAdd = getIntent().getBooleanExtra("com.dortevex.EXTRA_TYPE", true);
            if (mIsAdd){
                mAddRelativeLayout.setVisibility(View.VISIBLE);
                mPullBlackRelativeLayout.setVisibility(View.GONE);
            }else{
                mAddRelativeLayout.setVisibility(View.GONE);
                mPullBlackRelativeLayout.setVisibility(View.VISIBLE);
                mBindId = getIntent().getStringExtra("com.dortevex.EXTRA_JID");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        mAddRelativeLayout.setOnClickListener(this);
        mPullBlackRelativeLayout.setOnClickListener(this);
        mCallRelativeLayout.setOnClickListener(this);
        // The profile request is sent only after all views are looked up, because its callback
        // writes into them.
        getUserInfo();
    }

    @Override
    public void onClick(View view) {
        // Only the add and blacklist ids have cases; clicks from any other registered view fall
        // through the switch without effect.
        switch (view.getId()){
            case R.id.addRelativeLayout:
                // The progress dialog is opened before the request so that addFriend's callbacks,
                // which each call disDialog, have a dialog to close.
                showDialog(getString(R.string.user_info_black_tip));
                addFriend();
                break;
            case R.id.pullBlackRelativeLayout:
                // Blacklisting does not start here; the request is sent only from the confirmation
                // dialog's OK callback.
                showPullBlackDialog();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any dialog still showing, for example while a request is pending when the
        // activity finishes.
        disDialog();
    }

    /**
     * Opens a new progress dialog with the given message and stores it, replacing the earlier
     * reference without dismissing it.
     */
    private void showDialog(String msg){
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    /**
     * Changes the message of the current progress dialog; does nothing if none has been shown yet.
     */
    private void setDialogMsg(String msg){
        if (mMyProgressDialog != null){
            mMyProgressDialog.setMessage(msg);
        }
    }

    /**
     * Stops the dialog's message runnable before switching it to the given icon resource; does
     * nothing when no dialog exists.
     */
    private void setDialogImage(int id){
        if (mMyProgressDialog != null){
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(id);
        }
    }

    /**
     * Closes both dialogs 1000 ms after the call, on the handler's thread.
     */
    private void delayedDisDialog(){
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
            }
        }, 1000);
    }

    /**
     * Dismisses the progress and confirmation dialogs if they were ever created; exceptions from
     * dismiss are printed, not thrown, so network callbacks and onDestroy can call this in any
     * dialog state.
     */
    private void disDialog(){
        try {
            if (mMyProgressDialog != null){
                mMyProgressDialog.dismiss();
            }
            if (mPullBlackUserDialog != null){
                mPullBlackUserDialog.dismiss();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A new confirmation dialog is built on each tap and kept in mPullBlackUserDialog so disDialog
     * can close it.
     */
    private void showPullBlackDialog(){
        mPullBlackUserDialog = new PullBlackUserDialog(this, new PullBlackUserDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onOkListener(Dialog dialog) {
                // The confirmation closes before the progress dialog opens, and only then is the
                // blacklist request sent.
                dialog.dismiss();
                showDialog(getString(R.string.user_info_black_tip));
                upDataBlacklist();
            }
        });
        mPullBlackUserDialog.show();
    }

    /**
     * Loads the profile of mUserId using the stored token and fills in the name, gender icon and
     * avatar; a network failure or a response without an "entity" object leaves the views as they
     * are.
     */
    private void getUserInfo(){
        final Map<String,String> params = new HashMap<>();
        params.put("token", User.get(this).getUserToken());
        params.put("userid", mUserId);
        ServiceApi.getUserInfo(params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The whole body is read and parsed on the callback thread; read or parse
                    // errors reach the catch below and are only printed.
                    JSONObject result = new JSONObject(response.body().string());
                    final JSONObject info = result.optJSONObject("entity");
                    if (info == null) {
                        return;
                    }
                    // The view updates must run on the main thread, so they are posted with
                    // runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mNameTextView.setText(info.optString("nickname"));
                            String iconUrl = info.optString("avatarurl");
                            // Only a "sex" value of "1", compared case-insensitively, picks the
                            // woman icon; any other value, including a missing field, shows the
                            // man icon.
                            boolean gender = info.optString("sex").equalsIgnoreCase("1");
                            mFormerGenderIcon.setBackgroundResource(gender ? R.drawable.ic_order_woman_icon : R.drawable.ic_order_man_icon);
                            ImageLoaderUtil.getInstance().disPlayRoundIcon(FriendDetailsActivity.this, iconUrl, mIconImageView);
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends a friend request from the signed-in user to mUserId; each outcome dismisses the
     * progress dialog and shows a toast.
     */
    private void addFriend(){
        final Map<String,String> params = new HashMap<>();
        params.put("inviteruserid", User.get(this).getUserId());
        params.put("inviteeuserid", mUserId);
        params.put("token",User.get(this).getUserToken());
        ServiceApi.addFriend(params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls onFailure on a background thread, so the dialog and toast work is
                // posted to the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(),R.string.user_info_contral_fail,Toast.LENGTH_SHORT).show();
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
                            // A "code" of 200 counts as success; otherwise the server's "message"
                            // becomes the toast, and a missing code reads as 0 from optInt and so
                            // counts as failure.
                            if (json.optInt("code") == 200){
                                Toast.makeText(getApplication(),R.string.user_info_add_success,Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(getApplication(),json.optString("message"),Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
                }catch (Exception e){
                    // Reached when the body could not be read or was not a JSON object; the user
                    // gets the parse-error toast instead of the server message.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(),R.string.user_info_contral_analysis,Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Marks binding mBindId as blacklisted by sending "blacklist" as "1"; the callbacks work like
     * addFriend's and differ only in the success toast.
     */
    private void upDataBlacklist(){
        final Map<String,String> params = new HashMap<>();
        params.put("id", mBindId);
        params.put("blacklist","1");
        params.put("token",User.get(this).getUserToken());
        ServiceApi.upDataBlacklist(params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(),R.string.user_info_contral_fail,Toast.LENGTH_SHORT).show();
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
                            // Same check on 200 as in addFriend: on success the blacklist toast is
                            // shown, otherwise the server's message.
                            if (json.optInt("code") == 200){
                                Toast.makeText(getApplication(),R.string.user_info_black_success,Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(getApplication(),json.optString("message"),Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(),R.string.user_info_contral_analysis,Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

}
