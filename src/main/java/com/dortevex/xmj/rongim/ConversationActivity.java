/*
 * Runs a RongIM private chat with one peer and adds two server-backed extras: a contact strip that
 * asks the server to message the peer, and a lock bar for negotiating a lock on an item identified
 * by supplypubid. onCreate takes the peer id and title from the intent URI into the static
 * mUserId, loads the peer profile and wires listeners. onResume resets mLockStatus to -1 and calls
 * queryXMJLock, which loads the lock record and sets mSupplypubid, mLockStatus, mSupplyUserId,
 * mLockerUserId and the bar's visibility; a lock-command broadcast triggers the same query. Bar
 * clicks open a dialog chosen by mLockStatus and the user's role in the record; confirming calls
 * the server under a progress dialog, and a successful reply notifies the peer with a text and a
 * command message, then either re-queries or resets to the no-lock state. Server replies arrive on
 * OkHttp worker threads and reach the views through runOnUiThread.
 */
package com.dortevex.xmj.rongim;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.friend.FriendDetailsActivity;
import com.dortevex.xmj.userinfo.UserInfoActivity;
import com.dortevex.xmj.util.MainUitl;
import com.dortevex.xmj.widget.LeaseSuccessDialog;
import com.dortevex.xmj.widget.MyProgressDialog;
import com.dortevex.xmj.widget.RongImLockDialog;

import io.rong.imkit.RongIM;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.MessageTag;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;
import io.rong.imlib.typingmessage.TypingStatus;
import io.rong.message.CommandMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The activity's own View.OnClickListener serves only the three lock-bar buttons registered in
 * onCreate; the close and call views use their own anonymous listeners. Lock state lives in
 * mSupplypubid, mLockStatus, mSupplyUserId and mLockerUserId, is filled by queryXMJLock and reset
 * by the successful refuse, cancel and remove callbacks.
 */
public class ConversationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static id of the chat peer. Within this class it is set in onCreate from the URI's targetId,
     * restored in onResume from mMyuserId and set to null in onPause and onDestroy. It is the
     * target of every message sent here, the "otheruserid" or "userid" of the server requests and
     * the value the typing listener compares against.
     */
    public static String mUserId;

    /**
     * Static id of the item whose lock is negotiated here; null means no item is known. onCreate
     * falls back to RongImLockUtil.getPublicId while it is null, queryXMJLock overwrites it from
     * the server record, and successful refuse, cancel and remove calls set it back to null. Every
     * lock-bar click is ignored while it is null, and onSent reports to the server only while it
     * is set. Being static, its value carries over into the next instance of this screen.
     */
    public static String mSupplypubid;

    /**
     * Progress dialog shown by showDialog before each request and closed by disDialog in that
     * request's callbacks; showDialog replaces the reference each time.
     */
    private MyProgressDialog mMyProgressDialog;

    /**
     * Holds whichever confirmation dialog (apply, cancel, unlock or remove) was built last, so
     * onDestroy and showXMJLockAgreeDialog can dismiss it.
     */
    private LeaseSuccessDialog mLeaseSuccessDialog;

    /**
     * The agree/refuse prompt, rebuilt by each showXMJLockAgreeDialog call after any one still
     * showing is dismissed.
     */
    private RongImLockDialog mRongImLockDialog;

    /**
     * Lock state of the current record. onResume and the successful refuse, cancel and remove
     * callbacks set -1 (no lock); queryXMJLock copies the record's lockstatus. onClick maps it to
     * a dialog: -1 allows the apply button, 1 opens the cancel or agree dialog, 2 opens the unlock
     * dialog. Before the first onResume it holds Java's default 0.
     */
    private int mLockStatus;

    /**
     * The record's supplyuserid. It is assigned together with mLockerUserId whenever mLockStatus
     * becomes 1 or 2, so the cancel dialogs never read it unset.
     */
    String mSupplyUserId;

    /**
     * The record's lockeruserid.
     */
    String mLockerUserId;

    /**
     * Snapshot of mSupplypubid taken at the end of onCreate, after the stored-id fallback;
     * queryXMJLock compares the server record's id with it to choose between its two branches.
     */
    private String mFirstSupplypubid;

    /**
     * Title from the URI; the handler shows it again when the peer stops typing.
     */
    private String mUserName;

    /**
     * Per-instance copy of the URI's targetId. onResume writes it back to the static mUserId that
     * onPause cleared; it stays null when the activity was started without a URI.
     */
    private String mMyuserId;

    /**
     * Message codes for mHandler, each selecting a toolbar title.
     */
    private final int SET_TEXT_TYPING_TITLE = 100;

    private final int SET_VOICE_TYPING_TITLE = 200;

    /**
     * Code 0 lands in the handler's default branch, which shows mUserName.
     */
    private final int SET_TARGETID_TITLE = 0;

    /**
     * Created during field initialisation, so the no-argument Handler binds to the looper of the
     * thread constructing the activity, the main thread; the typing listener posts codes here so
     * setToolBarTitle runs on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // 100 shows a typing notice, 200 a speaking notice; every other code,
            // SET_TARGETID_TITLE included, restores the peer's name.
            if (msg.what == SET_TEXT_TYPING_TITLE) {
                setToolBarTitle("对方正在输入");
            } else if (msg.what == SET_VOICE_TYPING_TITLE) {
                setToolBarTitle("对方正在讲话");
            } else {
                setToolBarTitle(mUserName);
            }
        }
    };

    /**
     * Lock-bar views: mLockRelativeLayout is the container, mLockLockRelativeLayout the apply
     * button, mLockSureRelativeLayout the agree button and mLockCancelRelativeLayout the cancel
     * button. queryXMJLock, queryXMJReleaseHasExit and the reset callbacks set all four
     * visibilities together.
     */
    private RelativeLayout mLockCancelRelativeLayout;
    private RelativeLayout mLockSureRelativeLayout;
    private RelativeLayout mLockLockRelativeLayout;
    private RelativeLayout mLockRelativeLayout;
    private RelativeLayout mCloseRelativeLayout;
    /**
     * Contact strip: visible at start, hidden after five seconds, by the close view or by a
     * successful sendRongImMessage.
     */
    private LinearLayout mPhoneLinearLayout;
    private LinearLayout mCallLinearLayout;
    /**
     * The peer's "account" field from getUserInfo, written on an OkHttp worker thread and used as
     * the number for ACTION_CALL; null until that response arrives, and it stays null if the
     * request fails.
     */
    private String mPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The intent data carries the conversation URI whose query holds the peer's targetId and
        // title; without data the peer stays unknown to this instance.
        Uri uri = getIntent().getData();

        if (uri != null) {

            mUserName = uri.getQueryParameter("title");

            String mTargetId = uri.getQueryParameter("targetId");

            MainUitl.upDataRongImUserInfo(this, mTargetId);
            // Both the instance copy and the static field get the id: the class reads the static
            // one, and the instance one survives onPause clearing the static.
            mMyuserId = mTargetId;
            mUserId = mTargetId;
            setToolBarTitle(mUserName);
            // Depends on mUserId being set just above, since the profile request sends it as
            // "userid".
            getUserInfo();
        } else {
            // Without a URI mMyuserId stays null, so onResume will set mUserId to null as well.
            setToolBarTitle("当前会话");
        }

        setContentView(R.layout.conversation);
        setInputMethodManagerContral(false);
        mPhoneLinearLayout = (LinearLayout) findViewById(R.id.phoneLinearLayout);
        mCallLinearLayout = (LinearLayout) findViewById(R.id.callLinearLayout);
        mCloseRelativeLayout = (RelativeLayout) findViewById(R.id.closeRelativeLayout);
        mLockRelativeLayout = (RelativeLayout) findViewById(R.id.lockRelativeLayout);
        mLockLockRelativeLayout = (RelativeLayout) findViewById(R.id.lockLockRelativeLayout);
        mLockSureRelativeLayout = (RelativeLayout) findViewById(R.id.lockSureRelativeLayout);
        mLockCancelRelativeLayout = (RelativeLayout) findViewById(R.id.lockCancelRelativeLayout);

        mPhoneLinearLayout.setVisibility(View.VISIBLE);

        // The close view only hides the strip; the five-second timer still runs and hides it again
        // without effect.
        mCloseRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPhoneLinearLayout.setVisibility(View.GONE);
            }
        });

        mLockLockRelativeLayout.setOnClickListener(this);
        mLockSureRelativeLayout.setOnClickListener(this);
        mLockCancelRelativeLayout.setOnClickListener(this);

        mCallLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog opened here is closed by sendRongImMessage in each of its
                // callback paths.
                showDialog("发送信息");

                sendRongImMessage();
            }
        });

        Handler handler = new Handler();

        // Hides the contact strip 5000 ms after onCreate, whether or not the user touched it; the
        // Runnable is posted to a Handler on the main thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPhoneLinearLayout.setVisibility(View.GONE);
            }
        }, 5000);

        // Portrait clicks, send results and typing events go to this screen's listeners. The send
        // listener is set again in onResume because onPause removes it; the other two stay until
        // onDestroy.
        RongIM.getInstance().setConversationClickListener(mInfoClickListener);
        RongIM.getInstance().setSendMessageListener(OnSendMessageListener);
        RongIMClient.setTypingStatusListener(mTypingStatusListener);

        // Falls back to a locally stored item id for this peer only when the static field holds no
        // id from earlier.
        if (ConversationActivity.mSupplypubid == null) {
            ConversationActivity.mSupplypubid = RongImLockUtil.getPublicId(this, ConversationActivity.mUserId);
        }

        // Kept even when null, in which case queryXMJLock always takes its second branch.
        mFirstSupplypubid = mSupplypubid;

        IntentFilter intentFilter = new IntentFilter();
        // Any broadcast with this action makes mRecevier re-run queryXMJLock; the registration is
        // paired with unregisterReceiver in onDestroy.
        intentFilter.addAction("com.dortevex.xmj.LOCK_RONGIM_COMMAND");
        registerReceiver(mRecevier, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset before each query so that, with a known item id, a missing server record leads
        // queryXMJLock to the release check instead of hiding the bar, and so onClick accepts the
        // apply button. Example: status 0 on the first resume after onCreate, or 2 after a lock
        // became active, both become -1 here.
        mLockStatus = -1;
        // Restores the static peer id cleared by onPause; message targets and the typing check
        // depend on it.
        mUserId = mMyuserId;
        RongIM.getInstance().setSendMessageListener(OnSendMessageListener);
        // Lock state is reloaded on every return to the screen.
        queryXMJLock();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // With the static id null the typing listener's targetId comparison fails, so typing
        // events are ignored while paused.
        mUserId = null;
        RongIM.getInstance().setSendMessageListener(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mUserId = null;
        // Removes the RongIM listeners set in onCreate so they stop calling into this destroyed
        // activity.
        RongIM.getInstance().setConversationClickListener(null);
        RongIMClient.setTypingStatusListener(null);

        // Open dialogs are dismissed so none outlives the activity window.
        disDialog();

        if (mLeaseSuccessDialog != null && mLeaseSuccessDialog.isShowing()) {
            mLeaseSuccessDialog.dismiss();
        }

        if (mRongImLockDialog != null && mRongImLockDialog.isShowing()) {
            mRongImLockDialog.dismiss();
        }

        unregisterReceiver(mRecevier);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                Toast.makeText(getApplication(), "要开起拨打电话权限才能打电话哦", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    // mPhone is null until getUserInfo's response arrives; in that case nothing
                    // happens.
                    if (mPhone != null) {
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mPhone));
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onClick(View v) {

        // Each button first needs a known item id, then a matching mLockStatus: cancel acts on 1
        // (cancel dialog) or 2 (unlock dialog), apply on -1, agree on 1. Any other combination
        // does nothing, for example apply while the status is 2.
        switch (v.getId()) {

            case R.id.lockCancelRelativeLayout:

                if (mSupplypubid != null) {
                    if (mLockStatus == 1) {
                        showXMJLockCancelDialog();
                    } else if (mLockStatus == 2) {
                        showXMJUnLockDialog();
                    }
                }

                break;

            case R.id.lockLockRelativeLayout:

                if (mSupplypubid != null) {
                    if (mLockStatus == -1) {
                        showXMJLockApplyDialog();
                    }
                }

                break;

            case R.id.lockSureRelativeLayout:
                if (mSupplypubid != null) {
                    if (mLockStatus == 1) {
                        showXMJLockAgreeDialog();
                    }
                }

                break;

        }

    }

    /**
     * Replaces the stored progress dialog with a newly shown one carrying msg; disDialog closes
     * only the one stored last.
     */
    private void showDialog(String msg) {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    /**
     * Does nothing when no progress dialog exists or it is already closed; every request callback
     * here calls it before showing a result.
     */
    private void disDialog() {
        if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
            mMyProgressDialog.dismiss();
        }
    }

    /**
     * Confirming closes the dialog, shows progress and calls getCurrentOrder, which goes on to
     * bindXMJRongIm only when the user has no current rental order; the left button just closes.
     */
    private void showXMJLockApplyDialog() {

        mLeaseSuccessDialog = new LeaseSuccessDialog(this, "小魔夹锁定申请", "您是否需要向供应人发出锁定请求呢？锁定小魔夹后，如有突发情况需解约，需要双方商量好，单方面的解约需要承担违约金。",
                true, new LeaseSuccessDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String inputText) {
                dialog.dismiss();
                showDialog("正在申请锁定");
                getCurrentOrder();
            }

        });

        // Texts and colours are set after show(); the colours are ARGB ints with alpha 0xff, left
        // for the dismiss button and right for the confirm button.
        mLeaseSuccessDialog.show();
        mLeaseSuccessDialog.setLeftText("取消");
        mLeaseSuccessDialog.setLeftTextColor(0xff9e9e9e);

        mLeaseSuccessDialog.setRightText("确定");
        mLeaseSuccessDialog.setRightTextColor(0xff3e95ea);

    }

    /**
     * Called by the agree button and automatically by queryXMJLock whenever the record shows
     * status 1 with me as supplier; closing any showing dialog first keeps repeated queries, on
     * each resume or broadcast, from stacking prompts.
     */
    private void showXMJLockAgreeDialog() {

        if (mLeaseSuccessDialog != null && mLeaseSuccessDialog.isShowing()) {
            mLeaseSuccessDialog.dismiss();
            mLeaseSuccessDialog = null;
        }

        if (mRongImLockDialog != null && mRongImLockDialog.isShowing()) {
            mRongImLockDialog.dismiss();
            mRongImLockDialog = null;
        }

        mRongImLockDialog = new RongImLockDialog(this, "锁定请求", "您好，对方请求锁定您的小魔夹，您是否同意？", true, new RongImLockDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                // Refuse: on success refuseBindXMJRongIm resets the screen to the no-lock state.
                dialog.dismiss();
                showDialog("取消锁定");
                refuseBindXMJRongIm(mSupplypubid);
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String inputText) {
                // Agree: on success applyBindXMJRongIm re-queries, which loads status 2.
                dialog.dismiss();
                showDialog("正在确认锁定");
                applyBindXMJRongIm(mSupplypubid);
            }

            @Override
            public void onCloseClick(Dialog dialog) {
                dialog.dismiss();
            }
        });

        mRongImLockDialog.show();
        mRongImLockDialog.setLeftText("拒绝");
        mRongImLockDialog.setLeftTextColor(0xff9e9e9e);

        mRongImLockDialog.setRightText("同意");
        mRongImLockDialog.setRightTextColor(0xff3e95ea);

    }

    private void showXMJLockCancelDialog() {

        mLeaseSuccessDialog = new LeaseSuccessDialog(this, "小魔夹锁定取消", "“确定撤销”则要承担相应的违约金，自动扣除违约金3元", true, new LeaseSuccessDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String inputText) {
                dialog.dismiss();
                // Ids are compared case-insensitively against the supplier and locker ids that
                // queryXMJLock stored with the status.
                if (mSupplyUserId.equalsIgnoreCase(mUserId)
                        && mLockerUserId.equalsIgnoreCase(User.get(ConversationActivity.this).getUserId())) {
                    showDialog("正在取消锁定");
                    removeBindXMJRongIm(mSupplypubid);
                } else if (mSupplyUserId.equalsIgnoreCase(User.get(ConversationActivity.this).getUserId())
                        && mLockerUserId.equalsIgnoreCase(mUserId)) {
                    showDialog("正在取消锁定");
                    refuseBindXMJRongIm(mSupplypubid);
                }
            }
        });

        mLeaseSuccessDialog.show();
        mLeaseSuccessDialog.setLeftText("取消");
        mLeaseSuccessDialog.setLeftTextColor(0xff9e9e9e);

        mLeaseSuccessDialog.setRightText("确定撤销");
        mLeaseSuccessDialog.setRightTextColor(0xff3e95ea);

    }

    private void showXMJUnLockDialog() {

        mLeaseSuccessDialog = new LeaseSuccessDialog(this, "小魔夹锁定取消", "您是否确定取消弹窗？", true, new LeaseSuccessDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String inputText) {
                dialog.dismiss();
                if (mSupplyUserId.equalsIgnoreCase(mUserId)
                        && mLockerUserId.equalsIgnoreCase(User.get(ConversationActivity.this).getUserId())) {
                    showDialog("正在取消锁定");
                    cancelBindXMJRongIm(mSupplypubid, "1");
                } else if (mSupplyUserId.equalsIgnoreCase(User.get(ConversationActivity.this).getUserId())
                        && mLockerUserId.equalsIgnoreCase(mUserId)) {
                    showDialog("正在取消锁定");
                    cancelBindXMJRongIm(mSupplypubid, "3");
                }
            }
        });

        mLeaseSuccessDialog.show();
        mLeaseSuccessDialog.setLeftText("取消");
        mLeaseSuccessDialog.setLeftTextColor(0xff9e9e9e);

        mLeaseSuccessDialog.setRightText("确定");
        mLeaseSuccessDialog.setRightTextColor(0xff3e95ea);

    }

    /**
     * Opened only by cancelBindXMJRongIm on code 205; it repeats the cancel with type "2" for the
     * locker and "4" for the supplier. Trace: the locker confirms the unlock, type "1" returns
     * 205, this dialog sends type "2", and 200 resets the state.
     */
    private void showXMJLockRemoveDialog() {

        mLeaseSuccessDialog = new LeaseSuccessDialog(this, "小魔夹锁定取消", "“确定撤销”则要承担相应的违约金，自动扣除违约金3元", true, new LeaseSuccessDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String inputText) {
                dialog.dismiss();
                if (mSupplyUserId.equalsIgnoreCase(mUserId)
                        && mLockerUserId.equalsIgnoreCase(User.get(ConversationActivity.this).getUserId())) {
                    showDialog("正在取消锁定");
                    cancelBindXMJRongIm(mSupplypubid, "2");
                } else if (mSupplyUserId.equalsIgnoreCase(User.get(ConversationActivity.this).getUserId())
                        && mLockerUserId.equalsIgnoreCase(mUserId)) {
                    showDialog("正在取消锁定");
                    cancelBindXMJRongIm(mSupplypubid, "4");
                }
            }
        });

        mLeaseSuccessDialog.show();
        mLeaseSuccessDialog.setLeftText("取消");
        mLeaseSuccessDialog.setLeftTextColor(0xff9e9e9e);

        mLeaseSuccessDialog.setRightText("确定撤销");
        mLeaseSuccessDialog.setRightTextColor(0xff3e95ea);

    }

    /**
     * 监听器 --》 会话头像点击
     */
    private RongIM.ConversationClickListener mInfoClickListener = new RongIM.ConversationClickListener() {

        // My own avatar opens my profile screen; any other avatar opens the friend details screen
        // for the conversation's targetId. Returning true marks the click as handled so RongIM
        // skips its default action, while the other callbacks return false and keep RongIM's
        // default handling.
        @Override
        public boolean onUserPortraitClick(Context context, Conversation.ConversationType conversationType, UserInfo user, String targetId) {

            if (user.getUserId().equalsIgnoreCase(User.get(ConversationActivity.this).getUserId())) {
                Intent intent = new Intent(ConversationActivity.this, UserInfoActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(ConversationActivity.this, FriendDetailsActivity.class);
                intent.putExtra("com.dortevex.EXTRA_ID", targetId);
                intent.putExtra("com.dortevex.EXTRA_TYPE", true);
                startActivity(intent);
            }

            return true;
        }

        @Override
        public boolean onUserPortraitLongClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo, String s) {
            return false;
        }

        @Override
        public boolean onMessageClick(Context context, View view, io.rong.imlib.model.Message message) {
            return false;
        }

        @Override
        public boolean onMessageLinkClick(Context context, String s, io.rong.imlib.model.Message message) {
            return false;
        }

        @Override
        public boolean onMessageLongClick(Context context, View view, io.rong.imlib.model.Message message) {
            return false;
        }

    };

    /**
     * Installed as RongIM's send listener while the screen is resumed.
     */
    private RongIM.OnSendMessageListener OnSendMessageListener = new RongIM.OnSendMessageListener() {
        @Override
        public io.rong.imlib.model.Message onSend(io.rong.imlib.model.Message message) {
            // The outgoing message is passed through unchanged.
            return message;
        }

        @Override
        public boolean onSent(io.rong.imlib.model.Message message, RongIM.SentMessageErrorCode sentMessageErrorCode) {
            // After each sent message, whether it succeeded or failed, upDataRongImMsg reports to
            // the server, but only while an item id is known.
            if (mSupplypubid != null) {
                upDataRongImMsg();
            }
            return false;
        }
    };

    /**
     * Fetches the peer's profile with my token and mUserId, keeps "account" as mPhone and passes
     * nickname and avatar to MainUitl.upDataUserInfo on the main thread. Network failures are
     * ignored and a missing "entity" or parse error is only logged, leaving mPhone null.
     */
    private void getUserInfo() {

        Map<String, String> params = new HashMap<>();

        params.put("token", User.get(this).getUserToken());
        params.put("userid", mUserId);

        ServiceApi.getUserInfo(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    JSONObject jsonReturn = new JSONObject(response.body().string());
                    final JSONObject info = jsonReturn.optJSONObject("entity");
                    // mPhone is written here on the OkHttp worker thread, before the UI update is
                    // posted.
                    mPhone = info.optString("account");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                String name = info.optString("nickname");
                                // An avatar counts as absent when it is JSON null, empty or the
                                // literal string "null"; then a null URI is passed, and
                                // R.drawable.ic_head_icon_1 is passed as the default drawable in
                                // both cases.
                                if (info.isNull("avatarurl") || info.optString("avatarurl").equalsIgnoreCase("")
                                        || info.optString("avatarurl").equalsIgnoreCase("null")) {
                                    MainUitl.upDataUserInfo(ConversationActivity.this, mUserId, name, null, R.drawable.ic_head_icon_1);
                                } else {
                                    String uri = info.optString("avatarurl");
                                    MainUitl.upDataUserInfo(ConversationActivity.this, mUserId, name,
                                            uri, R.drawable.ic_head_icon_1);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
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
     * 发送文本消息
     */
    private void sendMessage(String msg, String cmd) {

        // Two private messages go to mUserId: first the visible text msg, then a CommandMessage
        // carrying the JSON below. Send results are ignored, so a failed send is not shown to the
        // user.
        TextMessage myTextMessage = TextMessage.obtain(msg);

        io.rong.imlib.model.Message myMessage = io.rong.imlib.model.Message.obtain(mUserId, Conversation.ConversationType.PRIVATE, myTextMessage);

        RongIMClient.getInstance().sendMessage(myMessage, null, null, new IRongCallback.ISendMessageCallback() {

            @Override
            public void onAttached(io.rong.imlib.model.Message message) {

            }

            @Override
            public void onSuccess(io.rong.imlib.model.Message message) {

            }

            @Override
            public void onError(io.rong.imlib.model.Message message, RongIMClient.ErrorCode errorCode) {

            }
        });

        // The JSON holds cmd under "data", the current mSupplypubid and my own user id under
        // "targetId"; callers send before clearing mSupplypubid so the command still names the
        // item.
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("data", cmd);
            jsonObject.put("supplypubid", mSupplypubid);
            jsonObject.put("targetId", User.get(this).getUserId());

        } catch (Exception e) {
            e.printStackTrace();
        }

        CommandMessage commandMessage = CommandMessage.obtain("锁定操作", jsonObject.toString());

        io.rong.imlib.model.Message commandInfoMessage = io.rong.imlib.model.Message.obtain(mUserId, Conversation.ConversationType.PRIVATE, commandMessage);

        RongIMClient.getInstance().sendMessage(commandInfoMessage, null, null, new IRongCallback.ISendMessageCallback() {
            @Override
            public void onAttached(io.rong.imlib.model.Message message) {

            }

            @Override
            public void onSuccess(io.rong.imlib.model.Message message) {

            }

            @Override
            public void onError(io.rong.imlib.model.Message message, RongIMClient.ErrorCode errorCode) {

            }
        });
    }

    /**
     * Posts the item id and my user id; the reply is parsed and discarded and failures are
     * ignored, so nothing on this screen changes.
     */
    private void upDataRongImMsg() {

        Map<String, String> params = new HashMap<>();

        params.put("token", User.get(this).getUserToken());
        params.put("supplypubid", mSupplypubid);
        params.put("userid", User.get(this).getUserId());

        ServiceApi.upDataRongImMsg(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    new JSONObject(response.body().string());

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Reads the lock record between me and mUserId and sets the bar. With a record, mSupplypubid,
     * mLockStatus, mSupplyUserId and mLockerUserId come from it. Without one, the bar is hidden,
     * or the release check decides when a lock id is still known.
     */
    private void queryXMJLock() {

        // The record is keyed by both participants: the peer as "otheruserid", me as "selfuserid".
        Map<String, String> map = new HashMap<>();

        map.put("otheruserid", mUserId);
        map.put("selfuserid", User.get(ConversationActivity.this).getUserId());
        map.put("token", User.get(ConversationActivity.this).getUserToken());

        ServiceApi.queryXMJLock(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    final JSONObject json = new JSONObject(response.body().string());

                    // The body is parsed on the worker thread; all state and view changes happen
                    // in this Runnable on the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // No record: if a status of 1 or 2 was loaded since the last onResume,
                            // that lock is gone and the bar is hidden; otherwise a known item id
                            // is checked with queryXMJReleaseHasExit, and without one the bar is
                            // hidden.
                            if (json.isNull("record") || json.optJSONObject("record") == null) {

                                if (mLockStatus > 0) {
                                    mLockRelativeLayout.setVisibility(View.GONE);
                                    mLockLockRelativeLayout.setVisibility(View.GONE);
                                    mLockCancelRelativeLayout.setVisibility(View.GONE);
                                    mLockSureRelativeLayout.setVisibility(View.GONE);
                                } else {

                                    if (mSupplypubid != null) {
                                        queryXMJReleaseHasExit();
                                    } else {
                                        mLockRelativeLayout.setVisibility(View.GONE);
                                        mLockLockRelativeLayout.setVisibility(View.GONE);
                                        mLockCancelRelativeLayout.setVisibility(View.GONE);
                                        mLockSureRelativeLayout.setVisibility(View.GONE);
                                    }
                                }

                                return;
                            }

                            JSONObject object = json.optJSONObject("record");
                            if (object == null) {
                                return;
                            }

                            // From here the server record is authoritative: its id replaces the
                            // static one and is passed with the peer id to
                            // RongImLockUtil.removeLockId.
                            ConversationActivity.mSupplypubid = object.optString("supplypubid");
                            RongImLockUtil.removeLockId(ConversationActivity.this, mSupplypubid, mUserId);
                            // lockstatus is parsed as an int; values other than 1 and 2 set
                            // mLockStatus but change no view.
                            mLockStatus = Integer.valueOf(object.optString("lockstatus"));

                            // Both branches store the same fields and set the same visibilities
                            // per role; they differ only in the order the two role checks are
                            // made.
                            if (mFirstSupplypubid != null && mSupplypubid.equalsIgnoreCase(mFirstSupplypubid)) {
                                // Status 1, pending: the locker sees the cancel button; the
                                // supplier sees the agree button and gets the agree prompt at
                                // once.
                                if (mLockStatus == 1) {

                                    String supplyUserId = object.optString("supplyuserid");
                                    String lockerUserId = object.optString("lockeruserid");
                                    mSupplyUserId = supplyUserId;
                                    mLockerUserId = lockerUserId;

                                    // Example: me "A", peer "B", supplyuserid "B", lockeruserid
                                    // "A" shows the bar with only the cancel button.
                                    if (supplyUserId.equalsIgnoreCase(mUserId)
                                            && lockerUserId.equalsIgnoreCase(User.get(ConversationActivity.this).getUserId())) {
                                        mLockRelativeLayout.setVisibility(View.VISIBLE);
                                        mLockLockRelativeLayout.setVisibility(View.GONE);
                                        mLockCancelRelativeLayout.setVisibility(View.VISIBLE);
                                        mLockSureRelativeLayout.setVisibility(View.GONE);
                                    } else if (supplyUserId.equalsIgnoreCase(User.get(ConversationActivity.this).getUserId())
                                            && lockerUserId.equalsIgnoreCase(mUserId)) {
                                        mLockRelativeLayout.setVisibility(View.VISIBLE);
                                        mLockLockRelativeLayout.setVisibility(View.GONE);
                                        mLockCancelRelativeLayout.setVisibility(View.GONE);
                                        mLockSureRelativeLayout.setVisibility(View.VISIBLE);

                                        showXMJLockAgreeDialog();
                                    } else {
                                        // Neither role pair matches the two participants, so
                                        // nothing is offered.
                                        mLockRelativeLayout.setVisibility(View.GONE);
                                        mLockLockRelativeLayout.setVisibility(View.GONE);
                                        mLockCancelRelativeLayout.setVisibility(View.GONE);
                                        mLockSureRelativeLayout.setVisibility(View.GONE);
                                    }

                                } else if (mLockStatus == 2) {
                                    // Status 2, active: either participant sees the cancel button,
                                    // which onClick routes to the unlock dialog.
                                    String supplyUserId = object.optString("supplyuserid");
                                    String lockerUserId = object.optString("lockeruserid");
                                    mSupplyUserId = supplyUserId;
                                    mLockerUserId = lockerUserId;

                                    if (supplyUserId.equalsIgnoreCase(mUserId)
                                            && lockerUserId.equalsIgnoreCase(User.get(ConversationActivity.this).getUserId())
                                            || supplyUserId.equalsIgnoreCase(User.get(ConversationActivity.this).getUserId())
                                            && lockerUserId.equalsIgnoreCase(mUserId)) {
                                        mLockRelativeLayout.setVisibility(View.VISIBLE);
                                        mLockLockRelativeLayout.setVisibility(View.GONE);
                                        mLockCancelRelativeLayout.setVisibility(View.VISIBLE);
                                        mLockSureRelativeLayout.setVisibility(View.GONE);
                                    } else {
                                        mLockRelativeLayout.setVisibility(View.GONE);
                                        mLockLockRelativeLayout.setVisibility(View.GONE);
                                        mLockCancelRelativeLayout.setVisibility(View.GONE);
                                        mLockSureRelativeLayout.setVisibility(View.GONE);
                                    }

                                }
                            } else {
                                // Same role logic as the first branch, checked in the opposite
                                // order.
                                if (mLockStatus == 1) {
                                    String supplyUserId = object.optString("supplyuserid");
                                    String lockerUserId = object.optString("lockeruserid");
                                    mSupplyUserId = supplyUserId;
                                    mLockerUserId = lockerUserId;

                                    if (lockerUserId.equalsIgnoreCase(mUserId)
                                            && supplyUserId.equalsIgnoreCase(User.get(ConversationActivity.this).getUserId())) {
                                        mLockRelativeLayout.setVisibility(View.VISIBLE);
                                        mLockLockRelativeLayout.setVisibility(View.GONE);
                                        mLockCancelRelativeLayout.setVisibility(View.GONE);
                                        mLockSureRelativeLayout.setVisibility(View.VISIBLE);
                                        showXMJLockAgreeDialog();
                                    } else if (supplyUserId.equalsIgnoreCase(mUserId)
                                            && lockerUserId.equalsIgnoreCase(User.get(ConversationActivity.this).getUserId())) {
                                        mLockRelativeLayout.setVisibility(View.VISIBLE);
                                        mLockLockRelativeLayout.setVisibility(View.GONE);
                                        mLockCancelRelativeLayout.setVisibility(View.VISIBLE);
                                        mLockSureRelativeLayout.setVisibility(View.GONE);
                                    } else {
                                        mLockRelativeLayout.setVisibility(View.GONE);
                                        mLockLockRelativeLayout.setVisibility(View.GONE);
                                        mLockCancelRelativeLayout.setVisibility(View.GONE);
                                        mLockSureRelativeLayout.setVisibility(View.GONE);
                                    }

                                } else if (mLockStatus == 2) {
                                    // Status 2 again: both roles get the cancel button.
                                    String supplyUserId = object.optString("supplyuserid");
                                    String lockerUserId = object.optString("lockeruserid");
                                    mSupplyUserId = supplyUserId;
                                    mLockerUserId = lockerUserId;

                                    if (supplyUserId.equalsIgnoreCase(mUserId)
                                            && lockerUserId.equalsIgnoreCase(User.get(ConversationActivity.this).getUserId())
                                            || supplyUserId.equalsIgnoreCase(User.get(ConversationActivity.this).getUserId())
                                            && lockerUserId.equalsIgnoreCase(mUserId)) {
                                        mLockRelativeLayout.setVisibility(View.VISIBLE);
                                        mLockLockRelativeLayout.setVisibility(View.GONE);
                                        mLockCancelRelativeLayout.setVisibility(View.VISIBLE);
                                        mLockSureRelativeLayout.setVisibility(View.GONE);
                                    } else {
                                        mLockRelativeLayout.setVisibility(View.GONE);
                                        mLockLockRelativeLayout.setVisibility(View.GONE);
                                        mLockCancelRelativeLayout.setVisibility(View.GONE);
                                        mLockSureRelativeLayout.setVisibility(View.GONE);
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
     * 小魔夹的锁定联系人
     */
    private void bindXMJRongIm(String supplypubid) {

        // Sends the lock request for supplypubid as me. getCurrentOrder calls it from its OkHttp
        // callback, so it may start on a worker thread; it touches no views until its own
        // callbacks switch to the main thread.
        Map<String, String> map = new HashMap<>();

        map.put("supplypubid", supplypubid);
        map.put("userid", User.get(ConversationActivity.this).getUserId());
        map.put("token", User.get(ConversationActivity.this).getUserToken());

        ServiceApi.bindXMJRongIm(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Every outcome closes the progress dialog opened by the apply dialog.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "锁定失败，请检查手机网络是否正常", Toast.LENGTH_SHORT).show();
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
                            // On code 200 the record is reloaded, which shows the cancel button to
                            // me as locker, RongImLockUtil's store is cleared, and the peer is
                            // notified with a text and the apply command.
                            if (json.optInt("code") == 200) {

                                queryXMJLock();
                                RongImLockUtil.clearRongImLockDB(ConversationActivity.this);
                                sendMessage(User.get(ConversationActivity.this).getNickname() + "发起一条锁定申请", "申请锁定");

                                Toast.makeText(getApplication(), "提交锁定成功，正等待对方同意", Toast.LENGTH_SHORT).show();
                            } else {
                                // Any other code shows the server's "message" text.
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    // A body that is not JSON ends in a retry toast.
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

    /**
     * 小魔夹的锁定联系人，同意锁定
     */
    private void applyBindXMJRongIm(String supplypubid) {

        // Accepts the pending request as supplier; on 200 it re-queries, which yields status 2 and
        // the cancel button, then notifies the peer with the confirm command.
        Map<String, String> map = new HashMap<>();

        map.put("supplypubid", supplypubid);
        map.put("userid", User.get(ConversationActivity.this).getUserId());
        map.put("token", User.get(ConversationActivity.this).getUserToken());

        ServiceApi.applyBindXMJRongIm(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "锁定失败，请检查手机网络是否正常", Toast.LENGTH_SHORT).show();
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

                            if (json.optInt("code") == 200) {
                                queryXMJLock();

                                sendMessage(User.get(ConversationActivity.this).getNickname() + "同意锁定申请", "确认锁定");
                                Toast.makeText(getApplication(), "锁定成功", Toast.LENGTH_SHORT).show();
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

    /**
     * 小魔夹的锁定联系人，拒绝锁定申请
     */
    private void refuseBindXMJRongIm(String supplypubid) {

        // Serves the refuse button of the agree dialog and the supplier's confirm in the cancel
        // dialog.
        Map<String, String> map = new HashMap<>();

        map.put("supplypubid", supplypubid);
        map.put("userid", User.get(ConversationActivity.this).getUserId());
        map.put("token", User.get(ConversationActivity.this).getUserToken());

        ServiceApi.refuseBindXMJRongIm(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "拒绝失败，请检查手机网络是否正常", Toast.LENGTH_SHORT).show();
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
                            if (json.optInt("code") == 200) {

                                // The peer is notified before mSupplypubid is cleared below, so
                                // the command still names the item.
                                sendMessage(User.get(ConversationActivity.this).getNickname() + "拒绝锁定申请", "拒绝锁定");

                                Toast.makeText(getApplication(), "操作成功", Toast.LENGTH_SHORT).show();

                                // Back to the no-lock state: no item id, status -1, bar hidden;
                                // later clicks are ignored until a query finds a record again.
                                mSupplypubid = null;
                                mLockStatus = -1;
                                mLockRelativeLayout.setVisibility(View.GONE);
                                mLockLockRelativeLayout.setVisibility(View.GONE);
                                mLockCancelRelativeLayout.setVisibility(View.GONE);
                                mLockSureRelativeLayout.setVisibility(View.GONE);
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

    /**
     * 小魔夹的锁定联系人，取消锁定
     */
    private void cancelBindXMJRongIm(String supplypubid, String cancelType) {

        // Ends an active lock with the cancel type chosen by the unlock or remove dialog ("1" to
        // "4"). Code 200 resets to the no-lock state, 205 asks for the second confirmation, and
        // any other code shows the server message.
        Map<String, String> map = new HashMap<>();

        map.put("supplypubid", supplypubid);
        map.put("canceltype", cancelType);
        map.put("userid", User.get(ConversationActivity.this).getUserId());
        map.put("token", User.get(ConversationActivity.this).getUserToken());

        ServiceApi.cancelBindXMJRongIm(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "解锁失败，请检查手机网络是否正常", Toast.LENGTH_SHORT).show();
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

                            if (json.optInt("code") == 200) {
                                // Sent before the reset below so the command still carries the
                                // item id.
                                sendMessage(User.get(ConversationActivity.this).getNickname() + "取消锁定申请", "取消锁定");
                                Toast.makeText(getApplication(), "解锁成功", Toast.LENGTH_SHORT).show();

                                mSupplypubid = null;
                                mLockStatus = -1;
                                mLockRelativeLayout.setVisibility(View.GONE);
                                mLockLockRelativeLayout.setVisibility(View.GONE);
                                mLockCancelRelativeLayout.setVisibility(View.GONE);
                                mLockSureRelativeLayout.setVisibility(View.GONE);

                            } else if (json.optInt("code") == 205) {
                                // The item id is kept, so the retry from showXMJLockRemoveDialog
                                // targets the same item; the progress dialog was already closed
                                // above.
                                showXMJLockRemoveDialog();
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

    /**
     * Withdraws my own pending request as locker. On 200 it notifies the peer with the same cancel
     * command cancelBindXMJRongIm sends, then resets the state as refuse does.
     */
    private void removeBindXMJRongIm(String supplypubid) {

        Map<String, String> map = new HashMap<>();

        map.put("supplypubid", supplypubid);
        map.put("userid", User.get(ConversationActivity.this).getUserId());
        map.put("token", User.get(ConversationActivity.this).getUserToken());

        ServiceApi.removeBindXMJRongIm(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "取消失败，请检查手机网络是否正常", Toast.LENGTH_SHORT).show();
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
                            if (json.optInt("code") == 200) {

                                sendMessage(User.get(ConversationActivity.this).getNickname() + "解除锁定", "取消锁定");

                                mSupplypubid = null;
                                mLockStatus = -1;
                                mLockRelativeLayout.setVisibility(View.GONE);
                                mLockLockRelativeLayout.setVisibility(View.GONE);
                                mLockCancelRelativeLayout.setVisibility(View.GONE);
                                mLockSureRelativeLayout.setVisibility(View.GONE);

                                Toast.makeText(getApplication(), "取消成功", Toast.LENGTH_SHORT).show();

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

    /**
     * 查询当前的租赁订单
     */
    private void getCurrentOrder() {

        // Checks for a current rental order of mine before any lock request; the progress dialog
        // from the apply dialog stays open until bindXMJRongIm's callbacks close it.
        Map<String, String> map = new HashMap<>();

        map.put("thenuserid", User.get(ConversationActivity.this).getUserId());
        map.put("token", User.get(ConversationActivity.this).getUserToken());

        ServiceApi.queryCurrentOrder(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "请先确认手机网络是否正常", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());

                    // A record that is JSON null or not an object means no order, so bindXMJRongIm
                    // runs straight from this worker callback; a record blocks the request with a
                    // toast.
                    if (json.isNull("record") || json.optJSONObject("record") == null) {
                        bindXMJRongIm(mSupplypubid);
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                Toast.makeText(getApplication(), "当前已有租赁订单哦，请先结算再申请锁定", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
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

    /**
     * Only events for a private chat with the current peer count; after onPause mUserId is null,
     * so targetId.equals fails and events are ignored.
     */
    private RongIMClient.TypingStatusListener mTypingStatusListener = new RongIMClient.TypingStatusListener() {

        @Override
        public void onTypingStatusChanged(Conversation.ConversationType type, String targetId, Collection<TypingStatus> typingStatusSet) {
            //当输入状态的会话类型和targetID与当前会话一致时，才需要显示

            if (type.equals(Conversation.ConversationType.PRIVATE) && targetId.equals(mUserId)) {
                int count = typingStatusSet.size();
                //count表示当前会话中正在输入的用户数量
                if (count > 0) {
                    // Only the first status in the set is read.
                    Iterator iterator = typingStatusSet.iterator();
                    TypingStatus status = (TypingStatus) iterator.next();
                    String objectName = status.getTypingContentType();

                    // The content type is compared with the object names declared in the
                    // MessageTag annotations of TextMessage and VoiceMessage; any other type
                    // leaves the title unchanged.
                    MessageTag textTag = TextMessage.class.getAnnotation(MessageTag.class);
                    MessageTag voiceTag = VoiceMessage.class.getAnnotation(MessageTag.class);

                    //匹配对方正在输入的是文本消息还是语音消息
                    if (objectName.equals(textTag.value())) {
                        //显示“对方正在输入”
                        mHandler.sendEmptyMessage(SET_TEXT_TYPING_TITLE);
                    } else if (objectName.equals(voiceTag.value())) {
                        //显示“对方正在讲话”
                        mHandler.sendEmptyMessage(SET_VOICE_TYPING_TITLE);
                    }
                } else {
                    // An empty set means nobody is typing, so code 0 restores the peer's name.
                    mHandler.sendEmptyMessage(SET_TARGETID_TITLE);
                }

            }

        }

    };

    /**
     * Reached from queryXMJLock when there is no lock record, the status is not positive and an
     * item id is known. It looks the item up by id alone and either offers the apply button or
     * drops the local id.
     */
    private void queryXMJReleaseHasExit() {

        Map<String, String> map = new HashMap<>();

        map.put("supplypubid", mSupplypubid);
        map.put("token", User.get(ConversationActivity.this).getUserToken());

        ServiceApi.queryXMJReleaseHasExit(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {

                    final JSONObject json = new JSONObject(response.body().string());
                    // A missing or JSON null record hides the bar and passes the id to
                    // RongImLockUtil.removeLockId, called here on the worker thread.
                    if (json.isNull("record")) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mLockRelativeLayout.setVisibility(View.GONE);
                                mLockLockRelativeLayout.setVisibility(View.GONE);
                                mLockCancelRelativeLayout.setVisibility(View.GONE);
                                mLockSureRelativeLayout.setVisibility(View.GONE);
                            }
                        });

                        RongImLockUtil.removeLockId(ConversationActivity.this, mSupplypubid, mUserId);
                        return;
                    }

                    // A record that is not an object is handled the same way.
                    if (json.optJSONObject("record") == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mLockRelativeLayout.setVisibility(View.GONE);
                                mLockLockRelativeLayout.setVisibility(View.GONE);
                                mLockCancelRelativeLayout.setVisibility(View.GONE);
                                mLockSureRelativeLayout.setVisibility(View.GONE);
                            }
                        });
                        RongImLockUtil.removeLockId(ConversationActivity.this, mSupplypubid, mUserId);
                        return;
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            JSONObject object = json.optJSONObject("record");

                            // True when lockstatus is missing, JSON null or the string "null": the
                            // item has no lock status, so only the apply button is shown, and
                            // onClick accepts it because onResume set the status to -1.
                            if (!(!object.isNull("lockstatus") && object.optString("lockstatus") != null
                                    && !object.optString("lockstatus").equalsIgnoreCase("null"))) {
                                mLockRelativeLayout.setVisibility(View.VISIBLE);
                                mLockLockRelativeLayout.setVisibility(View.VISIBLE);
                                mLockCancelRelativeLayout.setVisibility(View.GONE);
                                mLockSureRelativeLayout.setVisibility(View.GONE);
                            } else {
                                // The item carries a lockstatus: the local id is dropped and the
                                // bar is left as it was.
                                RongImLockUtil.removeLockId(ConversationActivity.this, mSupplypubid, mUserId);
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /***
     * 给权属人发送消息
     */
    private void sendRongImMessage() {

        // Asks the server to reach the peer. On 200 the strip is hidden and MainUitl.sendMessage
        // gets the peer id and my nickname; the server's "message" is shown for every parsed
        // reply, success or not.
        Map<String, String> params = new HashMap<>();

        params.put("otheruserid", mUserId);
        params.put("selfuserid", User.get(ConversationActivity.this).getUserId());
        params.put("token", User.get(ConversationActivity.this).getUserToken());

        ServiceApi.sendRongImMessage(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "发送失败，请检查网络是否正常", Toast.LENGTH_SHORT).show();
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
                            if (json.optInt("code") == 200) {

                                mPhoneLinearLayout.setVisibility(View.GONE);
                                MainUitl.sendMessage(mUserId, User.get(ConversationActivity.this).getNickname());
                            }

                            Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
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

    /**
     * Re-runs queryXMJLock when the lock-command broadcast arrives; a receiver registered without
     * a handler runs on the main thread. Unlike onResume, mLockStatus is not reset first, so a
     * record that vanished after status 1 or 2 was loaded hides the bar.
     */
    private BroadcastReceiver mRecevier = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equalsIgnoreCase("com.dortevex.xmj.LOCK_RONGIM_COMMAND")) {
                ConversationActivity.this.queryXMJLock();
            }
        }
    };

}
