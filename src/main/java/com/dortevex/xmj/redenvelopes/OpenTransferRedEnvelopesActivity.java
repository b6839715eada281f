/*
 * Runs a six-envelope draw screen: tapping one closed envelope posts an open request with the
 * envelope id from the launching intent's JSON extra and the stored user id and token. On a 200
 * reply it plays a two-stage flip on the tapped envelope. That slot then shows the real prize, a
 * device when the reply type is 10 or 11 and otherwise the returned cash amount, and starts the
 * same flip on the five other slots, which fill with randomly picked device or cash labels.
 * mAnimationType carries the tapped slot number from onClick through the network callback into
 * every animation listener, and mOpening blocks further taps while a request is out and after a
 * success. The prize panel's button places a phone call, asking for the call permission first on
 * API 23 and above.
 */
package com.dortevex.xmj.redenvelopes;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;
import com.dortevex.xmj.widget.MsgTipDialog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The six envelope slots are kept as six hand-copied groups of fields, animations and listeners
 * whose names end in the slot number 1 to 6, with no arrays or loops. A change to one slot's
 * behaviour must be repeated in all six groups, and in each listener's list of the other five
 * slots.
 */
public class OpenTransferRedEnvelopesActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Header controls handled in onClick: the first finishes the activity, and the other two open
     * the rule screen and the record screen.
     */
    private RelativeLayout mBlackRelativeLayout, mActivityRuleRelativeLayout, mOpenRecordRelativeLayout;

    /**
     * Per slot, NormalBg is the clickable closed envelope that both animation stages run on and
     * that is hidden once the second stage ends. OpenBg replaces it after the flip. OpenAnim is
     * made visible only on the tapped slot. FalseImage shows on a non-tapped slot that drew a
     * device label. TrueCenterImage shows on the tapped slot when the prize is a device.
     */
    private ImageView mRedEnvelopesNormalBg1, mRedEnvelopesOpenBg1, mRedEnvelopesOpenAnim1, mRedEnvelopesOpenFalseImage1, mRedEnvelopesOpenTrueCenterImage1;
    private ImageView mRedEnvelopesNormalBg2, mRedEnvelopesOpenBg2, mRedEnvelopesOpenAnim2, mRedEnvelopesOpenFalseImage2, mRedEnvelopesOpenTrueCenterImage2;
    private ImageView mRedEnvelopesNormalBg3, mRedEnvelopesOpenBg3, mRedEnvelopesOpenAnim3, mRedEnvelopesOpenFalseImage3, mRedEnvelopesOpenTrueCenterImage3;
    private ImageView mRedEnvelopesNormalBg4, mRedEnvelopesOpenBg4, mRedEnvelopesOpenAnim4, mRedEnvelopesOpenFalseImage4, mRedEnvelopesOpenTrueCenterImage4;
    private ImageView mRedEnvelopesNormalBg5, mRedEnvelopesOpenBg5, mRedEnvelopesOpenAnim5, mRedEnvelopesOpenFalseImage5, mRedEnvelopesOpenTrueCenterImage5;
    private ImageView mRedEnvelopesNormalBg6, mRedEnvelopesOpenBg6, mRedEnvelopesOpenAnim6, mRedEnvelopesOpenFalseImage6, mRedEnvelopesOpenTrueCenterImage6;

    /**
     * OpenContent is shown on every slot after its flip. OpenTrue is the real-result panel, shown
     * only on the tapped slot. BottomButton is shown only for a device prize, and tapping it
     * starts the phone call in onClick.
     */
    private RelativeLayout mRedEnvelopesOpenContent1, mRedEnvelopesOpenTrue1, mRedEnvelopesOpenTrueBottomButton1;
    private RelativeLayout mRedEnvelopesOpenContent2, mRedEnvelopesOpenTrue2, mRedEnvelopesOpenTrueBottomButton2;
    private RelativeLayout mRedEnvelopesOpenContent3, mRedEnvelopesOpenTrue3, mRedEnvelopesOpenTrueBottomButton3;
    private RelativeLayout mRedEnvelopesOpenContent4, mRedEnvelopesOpenTrue4, mRedEnvelopesOpenTrueBottomButton4;
    private RelativeLayout mRedEnvelopesOpenContent5, mRedEnvelopesOpenTrue5, mRedEnvelopesOpenTrueBottomButton5;
    private RelativeLayout mRedEnvelopesOpenContent6, mRedEnvelopesOpenTrue6, mRedEnvelopesOpenTrueBottomButton6;

    /**
     * In these names the last digit is the slot number, so Text11 and TopText21 belong to slot 1
     * and Text16 and TopText26 belong to slot 6. FalseTip and FalseText label the decoy prize on a
     * non-tapped slot. TrueCenterText receives mOpenMoney, and TrueTopText and TrueBottomText
     * carry the heading and status line of the real result.
     */
    private TextView mRedEnvelopesOpenFalseTip1, mRedEnvelopesOpenFalseText11, mRedEnvelopesOpenTrueCenterText11, mRedEnvelopesOpenTrueTopText21, mRedEnvelopesOpenTrueBottomText11;
    private TextView mRedEnvelopesOpenFalseTip2, mRedEnvelopesOpenFalseText12, mRedEnvelopesOpenTrueCenterText12, mRedEnvelopesOpenTrueTopText22, mRedEnvelopesOpenTrueBottomText12;
    private TextView mRedEnvelopesOpenFalseTip3, mRedEnvelopesOpenFalseText13, mRedEnvelopesOpenTrueCenterText13, mRedEnvelopesOpenTrueTopText23, mRedEnvelopesOpenTrueBottomText13;
    private TextView mRedEnvelopesOpenFalseTip4, mRedEnvelopesOpenFalseText14, mRedEnvelopesOpenTrueCenterText14, mRedEnvelopesOpenTrueTopText24, mRedEnvelopesOpenTrueBottomText14;
    private TextView mRedEnvelopesOpenFalseTip5, mRedEnvelopesOpenFalseText15, mRedEnvelopesOpenTrueCenterText15, mRedEnvelopesOpenTrueTopText25, mRedEnvelopesOpenTrueBottomText15;
    private TextView mRedEnvelopesOpenFalseTip6, mRedEnvelopesOpenFalseText16, mRedEnvelopesOpenTrueCenterText16, mRedEnvelopesOpenTrueTopText26, mRedEnvelopesOpenTrueBottomText16;

    /**
     * OpenFalse is the decoy panel of a non-tapped slot, and FalseTextLinearLayout holds its cash
     * figure. TrueCenterLinearLayout holds the real cash amount, and TrueBottom is the real
     * result's bottom row.
     */
    private LinearLayout mRedEnvelopesOpenFalse1, mRedEnvelopesOpenFalseTextLinearLayout1, mRedEnvelopesOpenTrueCenterLinearLayout1, mRedEnvelopesOpenTrueBottom1;
    private LinearLayout mRedEnvelopesOpenFalse2, mRedEnvelopesOpenFalseTextLinearLayout2, mRedEnvelopesOpenTrueCenterLinearLayout2, mRedEnvelopesOpenTrueBottom2;
    private LinearLayout mRedEnvelopesOpenFalse3, mRedEnvelopesOpenFalseTextLinearLayout3, mRedEnvelopesOpenTrueCenterLinearLayout3, mRedEnvelopesOpenTrueBottom3;
    private LinearLayout mRedEnvelopesOpenFalse4, mRedEnvelopesOpenFalseTextLinearLayout4, mRedEnvelopesOpenTrueCenterLinearLayout4, mRedEnvelopesOpenTrueBottom4;
    private LinearLayout mRedEnvelopesOpenFalse5, mRedEnvelopesOpenFalseTextLinearLayout5, mRedEnvelopesOpenTrueCenterLinearLayout5, mRedEnvelopesOpenTrueBottom5;
    private LinearLayout mRedEnvelopesOpenFalse6, mRedEnvelopesOpenFalseTextLinearLayout6, mRedEnvelopesOpenTrueCenterLinearLayout6, mRedEnvelopesOpenTrueBottom6;

    /**
     * Each slot gets its own pair loaded from the same two anim resources, because the tapped
     * slot's second-stage listener starts five first stages at once and each stage's listener is
     * stored on its Animation object. If slots shared one instance, the last setAnimationListener
     * call would replace the others and only one slot would continue to its second stage.
     */
    private Animation mAnimationFalse1, mAnimationTrue1, mAnimationFalse2, mAnimationTrue2, mAnimationFalse3, mAnimationTrue3;
    private Animation mAnimationFalse4, mAnimationTrue4, mAnimationFalse5, mAnimationTrue5, mAnimationFalse6, mAnimationTrue6;

    /**
     * Holds the dialog most recently created by showMsgDialog, so onDestroy can dismiss it.
     */
    private MsgTipDialog mMsgTipDialog;

    /**
     * Request data from the intent extra. Only its redenvelopeid is read, in openRedEnvelopes. It
     * stays null when the extra is absent or not valid JSON, because onCreate catches and prints
     * the parse exception.
     */
    private JSONObject mJson;

    /**
     * mXMJType is the reply type (10 or 11) of a device prize and picks one of two device
     * headings. mAnimationType is the tapped slot number, 1 to 6, and stays 0 before the first
     * tap. mOpenType is 0 for a device prize and 1 for cash, and is set from each successful
     * reply.
     */
    private int mXMJType, mAnimationType, mOpenType;
    /**
     * True from the moment an open request goes out until it fails; stays true once an envelope opens.
     */
    private boolean mOpening;
    /**
     * Cash amount copied as text from a successful reply, shown unchanged on the tapped slot. It
     * keeps its previous value, initially empty, when the reply has no amount.
     */
    private String mOpenMoney = "";
    /**
     * Pool of 25 decoy cash labels, used only for the five slots the user did not tap. Repeated
     * entries weight the draw: for example "0.58" fills indexes 6 to 9. Because the index is
     * clamped into 1..24 (see the decoy branch below), "88.88" at indexes 23 and 24 comes up 3
     * times in 25, and index 0 is never picked.
     */
    private String[] mMoneys = {"0.02", "0.02", "0.08", "0.08", "0.18", "0.18", "0.58", "0.58", "0.58", "0.58", "0.88", "0.88", "0.88", "1.88", "1.88", "2.88", "2.88", "4.88", "4.88", "8.88", "8.88", "8.88", "8.88", "88.88", "88.88"};

    /**
     * Inflates the screen, binds every view of the six slots, loads twelve animations and
     * registers this activity as the click listener for 15 views: 3 header controls, 6 closed
     * envelopes and 6 prize-panel buttons. Later code assumes all of these fields are non-null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_transfer_red_envelopes);
        // setStatusBarColor exists only from API 21. The two layout flags let the content draw
        // behind the now transparent status bar.
        if (Build.VERSION.SDK_INT >= 21) {
            /**
             * 设置状态栏
             */
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        hideToolBar();
        // A missing or malformed extra is only logged, leaving mJson null.
        try {
            mJson = new JSONObject(getIntent().getStringExtra("com.dortevex.EXTRA_VALUE"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each id must exist in activity_open_transfer_red_envelopes. findViewById returns null
        // for an unknown id, and the setOnClickListener calls below would then throw.
        mBlackRelativeLayout = (RelativeLayout) findViewById(R.id.blackRelativeLayout);
        mActivityRuleRelativeLayout = (RelativeLayout) findViewById(R.id.activityRuleRelativeLayout);
        mOpenRecordRelativeLayout = (RelativeLayout) findViewById(R.id.openRecordRelativeLayout);

        // Slot 1 bindings. Slots 2 to 6 below follow the same order with their own ids.
        mRedEnvelopesNormalBg1 = (ImageView) findViewById(R.id.redEnvelopesNormalBg1);
        mRedEnvelopesOpenBg1 = (ImageView) findViewById(R.id.redEnvelopesOpenBg1);
        mRedEnvelopesOpenContent1 = (RelativeLayout) findViewById(R.id.redEnvelopesOpenContent1);
        mRedEnvelopesOpenAnim1 = (ImageView) findViewById(R.id.redEnvelopesOpenAnim1);
        mRedEnvelopesOpenFalse1 = (LinearLayout) findViewById(R.id.redEnvelopesOpenFalse1);
        mRedEnvelopesOpenFalseTip1 = (TextView) findViewById(R.id.redEnvelopesOpenFalseTip1);
        mRedEnvelopesOpenFalseImage1 = (ImageView) findViewById(R.id.redEnvelopesOpenFalseImage1);
        mRedEnvelopesOpenFalseTextLinearLayout1 = (LinearLayout) findViewById(R.id.redEnvelopesOpenFalseTextLinearLayout1);
        mRedEnvelopesOpenFalseText11 = (TextView) findViewById(R.id.redEnvelopesOpenFalseText11);
        mRedEnvelopesOpenTrue1 = (RelativeLayout) findViewById(R.id.redEnvelopesOpenTrue1);
        mRedEnvelopesOpenTrueCenterImage1 = (ImageView) findViewById(R.id.redEnvelopesOpenTrueCenterImage1);
        mRedEnvelopesOpenTrueCenterLinearLayout1 = (LinearLayout) findViewById(R.id.redEnvelopesOpenTrueCenterLinearLayout1);
        mRedEnvelopesOpenTrueCenterText11 = (TextView) findViewById(R.id.redEnvelopesOpenTrueCenterText11);
        mRedEnvelopesOpenTrueTopText21 = (TextView) findViewById(R.id.redEnvelopesOpenTrueTopText21);
        mRedEnvelopesOpenTrueBottom1 = (LinearLayout) findViewById(R.id.redEnvelopesOpenTrueBottom1);
        mRedEnvelopesOpenTrueBottomText11 = (TextView) findViewById(R.id.redEnvelopesOpenTrueBottomText11);
        mRedEnvelopesOpenTrueBottomButton1 = (RelativeLayout) findViewById(R.id.redEnvelopesOpenTrueBottomButton1);

        mRedEnvelopesNormalBg2 = (ImageView) findViewById(R.id.redEnvelopesNormalBg2);
        mRedEnvelopesOpenBg2 = (ImageView) findViewById(R.id.redEnvelopesOpenBg2);
        mRedEnvelopesOpenContent2 = (RelativeLayout) findViewById(R.id.redEnvelopesOpenContent2);
        mRedEnvelopesOpenAnim2 = (ImageView) findViewById(R.id.redEnvelopesOpenAnim2);
        mRedEnvelopesOpenFalse2 = (LinearLayout) findViewById(R.id.redEnvelopesOpenFalse2);
        mRedEnvelopesOpenFalseTip2 = (TextView) findViewById(R.id.redEnvelopesOpenFalseTip2);
        mRedEnvelopesOpenFalseImage2 = (ImageView) findViewById(R.id.redEnvelopesOpenFalseImage2);
        mRedEnvelopesOpenFalseTextLinearLayout2 = (LinearLayout) findViewById(R.id.redEnvelopesOpenFalseTextLinearLayout2);
        mRedEnvelopesOpenFalseText12 = (TextView) findViewById(R.id.redEnvelopesOpenFalseText12);
        mRedEnvelopesOpenTrue2 = (RelativeLayout) findViewById(R.id.redEnvelopesOpenTrue2);
        mRedEnvelopesOpenTrueCenterImage2 = (ImageView) findViewById(R.id.redEnvelopesOpenTrueCenterImage2);
        mRedEnvelopesOpenTrueCenterLinearLayout2 = (LinearLayout) findViewById(R.id.redEnvelopesOpenTrueCenterLinearLayout2);
        mRedEnvelopesOpenTrueCenterText12 = (TextView) findViewById(R.id.redEnvelopesOpenTrueCenterText12);
        mRedEnvelopesOpenTrueTopText22 = (TextView) findViewById(R.id.redEnvelopesOpenTrueTopText22);
        mRedEnvelopesOpenTrueBottom2 = (LinearLayout) findViewById(R.id.redEnvelopesOpenTrueBottom2);
        mRedEnvelopesOpenTrueBottomText12 = (TextView) findViewById(R.id.redEnvelopesOpenTrueBottomText12);
        mRedEnvelopesOpenTrueBottomButton2 = (RelativeLayout) findViewById(R.id.redEnvelopesOpenTrueBottomButton2);

        mRedEnvelopesNormalBg3 = (ImageView) findViewById(R.id.redEnvelopesNormalBg3);
        mRedEnvelopesOpenBg3 = (ImageView) findViewById(R.id.redEnvelopesOpenBg3);
        mRedEnvelopesOpenContent3 = (RelativeLayout) findViewById(R.id.redEnvelopesOpenContent3);
        mRedEnvelopesOpenAnim3 = (ImageView) findViewById(R.id.redEnvelopesOpenAnim3);
        mRedEnvelopesOpenFalse3 = (LinearLayout) findViewById(R.id.redEnvelopesOpenFalse3);
        mRedEnvelopesOpenFalseTip3 = (TextView) findViewById(R.id.redEnvelopesOpenFalseTip3);
        mRedEnvelopesOpenFalseImage3 = (ImageView) findViewById(R.id.redEnvelopesOpenFalseImage3);
        mRedEnvelopesOpenFalseTextLinearLayout3 = (LinearLayout) findViewById(R.id.redEnvelopesOpenFalseTextLinearLayout3);
        mRedEnvelopesOpenFalseText13 = (TextView) findViewById(R.id.redEnvelopesOpenFalseText13);
        mRedEnvelopesOpenTrue3 = (RelativeLayout) findViewById(R.id.redEnvelopesOpenTrue3);
        mRedEnvelopesOpenTrueCenterImage3 = (ImageView) findViewById(R.id.redEnvelopesOpenTrueCenterImage3);
        mRedEnvelopesOpenTrueCenterLinearLayout3 = (LinearLayout) findViewById(R.id.redEnvelopesOpenTrueCenterLinearLayout3);
        mRedEnvelopesOpenTrueCenterText13 = (TextView) findViewById(R.id.redEnvelopesOpenTrueCenterText13);
        mRedEnvelopesOpenTrueTopText23 = (TextView) findViewById(R.id.redEnvelopesOpenTrueTopText23);
        mRedEnvelopesOpenTrueBottom3 = (LinearLayout) findViewById(R.id.redEnvelopesOpenTrueBottom3);
        mRedEnvelopesOpenTrueBottomText13 = (TextView) findViewById(R.id.redEnvelopesOpenTrueBottomText13);
        mRedEnvelopesOpenTrueBottomButton3 = (RelativeLayout) findViewById(R.id.redEnvelopesOpenTrueBottomButton3);

        mRedEnvelopesNormalBg4 = (ImageView) findViewById(R.id.redEnvelopesNormalBg4);
        mRedEnvelopesOpenBg4 = (ImageView) findViewById(R.id.redEnvelopesOpenBg4);
        mRedEnvelopesOpenContent4 = (RelativeLayout) findViewById(R.id.redEnvelopesOpenContent4);
        mRedEnvelopesOpenAnim4 = (ImageView) findViewById(R.id.redEnvelopesOpenAnim4);
        mRedEnvelopesOpenFalse4 = (LinearLayout) findViewById(R.id.redEnvelopesOpenFalse4);
        mRedEnvelopesOpenFalseTip4 = (TextView) findViewById(R.id.redEnvelopesOpenFalseTip4);
        mRedEnvelopesOpenFalseImage4 = (ImageView) findViewById(R.id.redEnvelopesOpenFalseImage4);
        mRedEnvelopesOpenFalseTextLinearLayout4 = (LinearLayout) findViewById(R.id.redEnvelopesOpenFalseTextLinearLayout4);
        mRedEnvelopesOpenFalseText14 = (TextView) findViewById(R.id.redEnvelopesOpenFalseText14);
        mRedEnvelopesOpenTrue4 = (RelativeLayout) findViewById(R.id.redEnvelopesOpenTrue4);
        mRedEnvelopesOpenTrueCenterImage4 = (ImageView) findViewById(R.id.redEnvelopesOpenTrueCenterImage4);
        mRedEnvelopesOpenTrueCenterLinearLayout4 = (LinearLayout) findViewById(R.id.redEnvelopesOpenTrueCenterLinearLayout4);
        mRedEnvelopesOpenTrueCenterText14 = (TextView) findViewById(R.id.redEnvelopesOpenTrueCenterText14);
        mRedEnvelopesOpenTrueTopText24 = (TextView) findViewById(R.id.redEnvelopesOpenTrueTopText24);
        mRedEnvelopesOpenTrueBottom4 = (LinearLayout) findViewById(R.id.redEnvelopesOpenTrueBottom4);
        mRedEnvelopesOpenTrueBottomText14 = (TextView) findViewById(R.id.redEnvelopesOpenTrueBottomText14);
        mRedEnvelopesOpenTrueBottomButton4 = (RelativeLayout) findViewById(R.id.redEnvelopesOpenTrueBottomButton4);

        mRedEnvelopesNormalBg5 = (ImageView) findViewById(R.id.redEnvelopesNormalBg5);
        mRedEnvelopesOpenBg5 = (ImageView) findViewById(R.id.redEnvelopesOpenBg5);
        mRedEnvelopesOpenContent5 = (RelativeLayout) findViewById(R.id.redEnvelopesOpenContent5);
        mRedEnvelopesOpenAnim5 = (ImageView) findViewById(R.id.redEnvelopesOpenAnim5);
        mRedEnvelopesOpenFalse5 = (LinearLayout) findViewById(R.id.redEnvelopesOpenFalse5);
        mRedEnvelopesOpenFalseTip5 = (TextView) findViewById(R.id.redEnvelopesOpenFalseTip5);
        mRedEnvelopesOpenFalseImage5 = (ImageView) findViewById(R.id.redEnvelopesOpenFalseImage5);
        mRedEnvelopesOpenFalseTextLinearLayout5 = (LinearLayout) findViewById(R.id.redEnvelopesOpenFalseTextLinearLayout5);
        mRedEnvelopesOpenFalseText15 = (TextView) findViewById(R.id.redEnvelopesOpenFalseText15);
        mRedEnvelopesOpenTrue5 = (RelativeLayout) findViewById(R.id.redEnvelopesOpenTrue5);
        mRedEnvelopesOpenTrueCenterImage5 = (ImageView) findViewById(R.id.redEnvelopesOpenTrueCenterImage5);
        mRedEnvelopesOpenTrueCenterLinearLayout5 = (LinearLayout) findViewById(R.id.redEnvelopesOpenTrueCenterLinearLayout5);
        mRedEnvelopesOpenTrueCenterText15 = (TextView) findViewById(R.id.redEnvelopesOpenTrueCenterText15);
        mRedEnvelopesOpenTrueTopText25 = (TextView) findViewById(R.id.redEnvelopesOpenTrueTopText25);
        mRedEnvelopesOpenTrueBottom5 = (LinearLayout) findViewById(R.id.redEnvelopesOpenTrueBottom5);
        mRedEnvelopesOpenTrueBottomText15 = (TextView) findViewById(R.id.redEnvelopesOpenTrueBottomText15);
        mRedEnvelopesOpenTrueBottomButton5 = (RelativeLayout) findViewById(R.id.redEnvelopesOpenTrueBottomButton5);

        mRedEnvelopesNormalBg6 = (ImageView) findViewById(R.id.redEnvelopesNormalBg6);
        mRedEnvelopesOpenBg6 = (ImageView) findViewById(R.id.redEnvelopesOpenBg6);
        mRedEnvelopesOpenContent6 = (RelativeLayout) findViewById(R.id.redEnvelopesOpenContent6);
        mRedEnvelopesOpenAnim6 = (ImageView) findViewById(R.id.redEnvelopesOpenAnim6);
        mRedEnvelopesOpenFalse6 = (LinearLayout) findViewById(R.id.redEnvelopesOpenFalse6);
        mRedEnvelopesOpenFalseTip6 = (TextView) findViewById(R.id.redEnvelopesOpenFalseTip6);
        mRedEnvelopesOpenFalseImage6 = (ImageView) findViewById(R.id.redEnvelopesOpenFalseImage6);
        mRedEnvelopesOpenFalseTextLinearLayout6 = (LinearLayout) findViewById(R.id.redEnvelopesOpenFalseTextLinearLayout6);
        mRedEnvelopesOpenFalseText16 = (TextView) findViewById(R.id.redEnvelopesOpenFalseText16);
        mRedEnvelopesOpenTrue6 = (RelativeLayout) findViewById(R.id.redEnvelopesOpenTrue6);
        mRedEnvelopesOpenTrueCenterImage6 = (ImageView) findViewById(R.id.redEnvelopesOpenTrueCenterImage6);
        mRedEnvelopesOpenTrueCenterLinearLayout6 = (LinearLayout) findViewById(R.id.redEnvelopesOpenTrueCenterLinearLayout6);
        mRedEnvelopesOpenTrueCenterText16 = (TextView) findViewById(R.id.redEnvelopesOpenTrueCenterText16);
        mRedEnvelopesOpenTrueTopText26 = (TextView) findViewById(R.id.redEnvelopesOpenTrueTopText26);
        mRedEnvelopesOpenTrueBottom6 = (LinearLayout) findViewById(R.id.redEnvelopesOpenTrueBottom6);
        mRedEnvelopesOpenTrueBottomText16 = (TextView) findViewById(R.id.redEnvelopesOpenTrueBottomText16);
        mRedEnvelopesOpenTrueBottomButton6 = (RelativeLayout) findViewById(R.id.redEnvelopesOpenTrueBottomButton6);

        // Twelve separate instances, one false-stage and one true-stage animation per slot, for
        // the reason given at the fields.
        mAnimationFalse1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.open_red_envelopes_false);
        mAnimationTrue1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.open_red_envelopes_true);
        mAnimationFalse2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.open_red_envelopes_false);
        mAnimationTrue2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.open_red_envelopes_true);
        mAnimationFalse3 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.open_red_envelopes_false);
        mAnimationTrue3 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.open_red_envelopes_true);
        mAnimationFalse4 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.open_red_envelopes_false);
        mAnimationTrue4 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.open_red_envelopes_true);
        mAnimationFalse5 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.open_red_envelopes_false);
        mAnimationTrue5 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.open_red_envelopes_true);
        mAnimationFalse6 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.open_red_envelopes_false);
        mAnimationTrue6 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.open_red_envelopes_true);

        // The prize-panel buttons get the listener now although they stay hidden until the second
        // stage ends on a device prize.
        mBlackRelativeLayout.setOnClickListener(this);
        mActivityRuleRelativeLayout.setOnClickListener(this);
        mOpenRecordRelativeLayout.setOnClickListener(this);
        mRedEnvelopesNormalBg1.setOnClickListener(this);
        mRedEnvelopesNormalBg2.setOnClickListener(this);
        mRedEnvelopesNormalBg3.setOnClickListener(this);
        mRedEnvelopesNormalBg4.setOnClickListener(this);
        mRedEnvelopesNormalBg5.setOnClickListener(this);
        mRedEnvelopesNormalBg6.setOnClickListener(this);
        mRedEnvelopesOpenTrueBottomButton1.setOnClickListener(this);
        mRedEnvelopesOpenTrueBottomButton2.setOnClickListener(this);
        mRedEnvelopesOpenTrueBottomButton3.setOnClickListener(this);
        mRedEnvelopesOpenTrueBottomButton4.setOnClickListener(this);
        mRedEnvelopesOpenTrueBottomButton5.setOnClickListener(this);
        mRedEnvelopesOpenTrueBottomButton6.setOnClickListener(this);
    }

    /**
     * Dismisses the last message dialog so it does not outlive the activity's window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMsgTipDialog != null)
            mMsgTipDialog.dismiss();
    }

    /**
     * Receives the answer to the CALL_PHONE request made in onClick with request code 0. Only the
     * first entry is checked, because exactly one permission is requested. A grant dials straight
     * away. A denial shows a dialog asking the user to enable the phone-call permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When grantResults is empty, the only step is the second super call below, so no call is
        // placed and no dialog appears.
        if (grantResults.length > 0) {
            if (permissions[0].equalsIgnoreCase(Manifest.permission.CALL_PHONE)
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    // ACTION_CALL dials without user confirmation and needs CALL_PHONE. Any
                    // exception from starting it, such as no handling activity, is only logged.
                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:000-0000-0000")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                showMsgDialog("请先开启拨打电话的权限哦");
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Dispatches on the clicked view's id. An envelope tap records its slot number in
     * mAnimationType before calling openRedEnvelopes, because the network reply and every
     * animation listener read that field to decide which slot is the real one.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.blackRelativeLayout:
                finish();
                break;
            case R.id.activityRuleRelativeLayout:
                startActivity(new Intent(this, OpenTransferRedEnvelopesRuleActivity.class));
                break;
            case R.id.openRecordRelativeLayout:
                startActivity(new Intent(this, OpenRedEnvelopesRecordActivity.class));
                break;
            case R.id.redEnvelopesNormalBg1:
                // mOpening is true while a request is in flight and after any success, so taps are
                // ignored then. A fresh request is possible only after a failure reset it.
                if (mOpening) break;
                mAnimationType = 1;
                openRedEnvelopes();
                break;
            case R.id.redEnvelopesNormalBg2:
                if (mOpening) break;
                mAnimationType = 2;
                openRedEnvelopes();
                break;
            case R.id.redEnvelopesNormalBg3:
                if (mOpening) break;
                mAnimationType = 3;
                openRedEnvelopes();
                break;
            case R.id.redEnvelopesNormalBg4:
                if (mOpening) break;
                mAnimationType = 4;
                openRedEnvelopes();
                break;
            case R.id.redEnvelopesNormalBg5:
                if (mOpening) break;
                mAnimationType = 5;
                openRedEnvelopes();
                break;
            case R.id.redEnvelopesNormalBg6:
                if (mOpening) break;
                mAnimationType = 6;
                openRedEnvelopes();
                break;
            // All six prize-panel buttons lead to the same phone call, whichever slot they belong
            // to.
            case R.id.redEnvelopesOpenTrueBottomButton1:
            case R.id.redEnvelopesOpenTrueBottomButton2:
            case R.id.redEnvelopesOpenTrueBottomButton3:
            case R.id.redEnvelopesOpenTrueBottomButton4:
            case R.id.redEnvelopesOpenTrueBottomButton5:
            case R.id.redEnvelopesOpenTrueBottomButton6:
                // Runtime permission checks apply from API 23. On older versions the else branch
                // dials directly, relying on the install-time grant.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        try {
                            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:000-0000-0000")));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Both branches make the same request, so no rationale is shown either
                        // way. The outcome arrives in onRequestPermissionsResult.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 0);
                        } else {
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 0);
                        }
                    }
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:000-0000-0000")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Builds and shows a new MsgTipDialog with the given text each time, replacing the stored
     * reference. Both buttons only dismiss it, and the input text passed to the right button is
     * ignored.
     */
    private void showMsgDialog(String msg) {
        mMsgTipDialog = new MsgTipDialog(this, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();

            }

            @Override
            public void onRightBtnClick(Dialog dialog, String inputText) {
                dialog.dismiss();

            }
        }, msg);
        mMsgTipDialog.show();
    }

    /**
     * First flip stage of slot 1. When it ends, the envelope gets the checked background if slot 1
     * was tapped and the unchecked one otherwise. The second stage then starts on the same view,
     * with its listener attached first so its end is handled.
     */
    private Animation.AnimationListener mAnimationListenerFalse1 = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (mAnimationType == 1) {
                mRedEnvelopesNormalBg1.setBackgroundResource(R.drawable.ic_ren_envelopes_open_check);
            } else {
                mRedEnvelopesNormalBg1.setBackgroundResource(R.drawable.ic_ren_envelopes_open_un_check);
            }
            mAnimationTrue1.setAnimationListener(mAnimationListenertrue1);
            mRedEnvelopesNormalBg1.startAnimation(mAnimationTrue1);
        }
    };

    /**
     * Second flip stage of slot 1. When it ends, the closed envelope is swapped for the open
     * background and content. If slot 1 was tapped, it shows the real prize and sets off the other
     * five slots. Otherwise it shows a random decoy.
     */
    private Animation.AnimationListener mAnimationListenertrue1 = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mRedEnvelopesNormalBg1.setVisibility(View.GONE);
            mRedEnvelopesOpenBg1.setVisibility(View.VISIBLE);
            mRedEnvelopesOpenContent1.setVisibility(View.VISIBLE);
            if (mAnimationType == 1) {
                mRedEnvelopesOpenAnim1.setVisibility(View.VISIBLE);
                mRedEnvelopesOpenTrue1.setVisibility(View.VISIBLE);
                // mOpenType 0 means the reply type was 10 or 11. In that case the device image and
                // the phone button are shown instead of a cash amount.
                if (mOpenType == 0) {
                    mRedEnvelopesOpenTrueCenterImage1.setVisibility(View.VISIBLE);
                    mRedEnvelopesOpenTrueBottomButton1.setVisibility(View.VISIBLE);
                    // Reply type 10 selects the first device heading; type 11 (the only other
                    // value reaching here) selects the second.
                    if (mXMJType == 10) {
                        mRedEnvelopesOpenTrueTopText21.setText("获取小魔夹M2");
                    } else {
                        mRedEnvelopesOpenTrueTopText21.setText("获取小魔夹M3");
                    }
                    mRedEnvelopesOpenTrueBottomText11.setText("领取请联系客服");
                } else {
                    mRedEnvelopesOpenTrueCenterLinearLayout1.setVisibility(View.VISIBLE);
                    // Concatenating with "" turns the stored amount text into the CharSequence
                    // setText needs. An empty mOpenMoney shows a blank amount.
                    mRedEnvelopesOpenTrueCenterText11.setText("" + mOpenMoney);
                    mRedEnvelopesOpenTrueTopText21.setText("获取现金红包");
                    mRedEnvelopesOpenTrueBottomText11.setText("已存入余额");
                }
                mRedEnvelopesOpenBg1.setBackgroundResource(R.drawable.ic_ren_envelopes_open_check);
                // Starts the first stage on the five other slots at once. Their second-stage
                // listeners compare mAnimationType with their own number, find it different and
                // take the decoy branch, so the cascade stops after this one round.
                mAnimationFalse2.setAnimationListener(mAnimationListenerFalse2);
                mRedEnvelopesNormalBg2.startAnimation(mAnimationFalse2);
                mAnimationFalse3.setAnimationListener(mAnimationListenerFalse3);
                mRedEnvelopesNormalBg3.startAnimation(mAnimationFalse3);
                mAnimationFalse4.setAnimationListener(mAnimationListenerFalse4);
                mRedEnvelopesNormalBg4.startAnimation(mAnimationFalse4);
                mAnimationFalse5.setAnimationListener(mAnimationListenerFalse5);
                mRedEnvelopesNormalBg5.startAnimation(mAnimationFalse5);
                mAnimationFalse6.setAnimationListener(mAnimationListenerFalse6);
                mRedEnvelopesNormalBg6.startAnimation(mAnimationFalse6);
            } else {
                // Decoy for a slot the user did not tap. It is drawn locally and is independent of
                // the server reply.
                mRedEnvelopesOpenFalse1.setVisibility(View.VISIBLE);
                // A fresh Random is drawn and multiplied by 100 in int arithmetic, which can wrap
                // around. The device label is shown when the result divides evenly by 7, and a
                // cash label otherwise.
                if (new Random().nextInt() * 100 % 7 == 0) {
                    mRedEnvelopesOpenFalseTip1.setText("小魔夹M2");
                    mRedEnvelopesOpenFalseImage1.setVisibility(View.VISIBLE);
                } else {
                    // nextInt(25) + 1 yields 1 to 25, and 25 is clamped to 24, the last index of
                    // the 25-entry mMoneys. So index 24 is chosen for two of the 25 possible
                    // draws, and index 0 for none.
                    int i = new Random().nextInt(25) + 1;
                    if (i > 24) {
                        i = 24;
                    }
                    mRedEnvelopesOpenFalseTip1.setText("现金红包");
                    mRedEnvelopesOpenFalseTextLinearLayout1.setVisibility(View.VISIBLE);
                    mRedEnvelopesOpenFalseText11.setText("" + mMoneys[i]);
                }
            }
        }
    };

    /**
     * Slot 2 first stage, the same as slot 1's: checked background only when slot 2 was tapped,
     * then the second stage on the same view.
     */
    private Animation.AnimationListener mAnimationListenerFalse2 = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (mAnimationType == 2) {
                mRedEnvelopesNormalBg2.setBackgroundResource(R.drawable.ic_ren_envelopes_open_check);
            } else {
                mRedEnvelopesNormalBg2.setBackgroundResource(R.drawable.ic_ren_envelopes_open_un_check);
            }
            mAnimationTrue2.setAnimationListener(mAnimationListenertrue2);
            mRedEnvelopesNormalBg2.startAnimation(mAnimationTrue2);
        }
    };

    /**
     * Slot 2 second stage. It shows the real prize and fans out to slots 1, 3, 4, 5 and 6 when
     * slot 2 was tapped, and a decoy otherwise.
     */
    private Animation.AnimationListener mAnimationListenertrue2 = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mRedEnvelopesNormalBg2.setVisibility(View.GONE);
            mRedEnvelopesOpenBg2.setVisibility(View.VISIBLE);
            mRedEnvelopesOpenContent2.setVisibility(View.VISIBLE);
            if (mAnimationType == 2) {
                mRedEnvelopesOpenAnim2.setVisibility(View.VISIBLE);
                mRedEnvelopesOpenTrue2.setVisibility(View.VISIBLE);
                // Device prize when the reply type was 10 or 11, cash otherwise, as for slot 1.
                if (mOpenType == 0) {
                    mRedEnvelopesOpenTrueCenterImage2.setVisibility(View.VISIBLE);
                    mRedEnvelopesOpenTrueBottomButton2.setVisibility(View.VISIBLE);
                    if (mXMJType == 10) {
                        mRedEnvelopesOpenTrueTopText22.setText("获取小魔夹M2");
                    } else {
                        mRedEnvelopesOpenTrueTopText22.setText("获取小魔夹M3");
                    }
                    mRedEnvelopesOpenTrueBottomText12.setText("领取请联系客服");
                } else {
                    mRedEnvelopesOpenTrueCenterLinearLayout2.setVisibility(View.VISIBLE);
                    mRedEnvelopesOpenTrueCenterText12.setText("" + mOpenMoney);
                    mRedEnvelopesOpenTrueTopText22.setText("获取现金红包");
                    mRedEnvelopesOpenTrueBottomText12.setText("已存入余额");
                }
                mRedEnvelopesOpenBg2.setBackgroundResource(R.drawable.ic_ren_envelopes_open_check);
                // Slot 2's list of other slots starts from slot 1. Each slot's list must omit only
                // itself, or the tapped slot would replay its own first stage.
                mAnimationFalse1.setAnimationListener(mAnimationListenerFalse1);
                mRedEnvelopesNormalBg1.startAnimation(mAnimationFalse1);
                mAnimationFalse3.setAnimationListener(mAnimationListenerFalse3);
                mRedEnvelopesNormalBg3.startAnimation(mAnimationFalse3);
                mAnimationFalse4.setAnimationListener(mAnimationListenerFalse4);
                mRedEnvelopesNormalBg4.startAnimation(mAnimationFalse4);
                mAnimationFalse5.setAnimationListener(mAnimationListenerFalse5);
                mRedEnvelopesNormalBg5.startAnimation(mAnimationFalse5);
                mAnimationFalse6.setAnimationListener(mAnimationListenerFalse6);
                mRedEnvelopesNormalBg6.startAnimation(mAnimationFalse6);
            } else {
                // Decoy for slot 2, drawn with the same divisibility-by-7 test and clamped index
                // as slot 1.
                mRedEnvelopesOpenFalse2.setVisibility(View.VISIBLE);
                if (new Random().nextInt() * 100 % 7 == 0) {
                    mRedEnvelopesOpenFalseTip2.setText("小魔夹M2");
                    mRedEnvelopesOpenFalseImage2.setVisibility(View.VISIBLE);
                } else {
                    int i = new Random().nextInt(25) + 1;
                    if (i > 24) {
                        i = 24;
                    }
                    mRedEnvelopesOpenFalseTip2.setText("现金红包");
                    mRedEnvelopesOpenFalseTextLinearLayout2.setVisibility(View.VISIBLE);
                    mRedEnvelopesOpenFalseText12.setText("" + mMoneys[i]);
                }
            }
        }
    };

    /**
     * Slot 3 first stage: chooses the checked or unchecked background from mAnimationType, then
     * chains the second stage.
     */
    private Animation.AnimationListener mAnimationListenerFalse3 = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (mAnimationType == 3) {
                mRedEnvelopesNormalBg3.setBackgroundResource(R.drawable.ic_ren_envelopes_open_check);
            } else {
                mRedEnvelopesNormalBg3.setBackgroundResource(R.drawable.ic_ren_envelopes_open_un_check);
            }
            mAnimationTrue3.setAnimationListener(mAnimationListenertrue3);
            mRedEnvelopesNormalBg3.startAnimation(mAnimationTrue3);
        }
    };

    /**
     * Slot 3 second stage. It reveals the real result and animates slots 1, 2, 4, 5 and 6 when
     * slot 3 was tapped, and a random decoy otherwise.
     */
    private Animation.AnimationListener mAnimationListenertrue3 = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mRedEnvelopesNormalBg3.setVisibility(View.GONE);
            mRedEnvelopesOpenBg3.setVisibility(View.VISIBLE);
            mRedEnvelopesOpenContent3.setVisibility(View.VISIBLE);
            if (mAnimationType == 3) {
                mRedEnvelopesOpenAnim3.setVisibility(View.VISIBLE);
                mRedEnvelopesOpenTrue3.setVisibility(View.VISIBLE);
                // mOpenType and mXMJType were set by the reply before any animation started, so
                // they are current here.
                if (mOpenType == 0) {
                    mRedEnvelopesOpenTrueCenterImage3.setVisibility(View.VISIBLE);
                    mRedEnvelopesOpenTrueBottomButton3.setVisibility(View.VISIBLE);
                    if (mXMJType == 10) {
                        mRedEnvelopesOpenTrueTopText23.setText("获取小魔夹M2");
                    } else {
                        mRedEnvelopesOpenTrueTopText23.setText("获取小魔夹M3");
                    }
                    mRedEnvelopesOpenTrueBottomText13.setText("领取请联系客服");
                } else {
                    mRedEnvelopesOpenTrueCenterLinearLayout3.setVisibility(View.VISIBLE);
                    mRedEnvelopesOpenTrueCenterText13.setText("" + mOpenMoney);
                    mRedEnvelopesOpenTrueTopText23.setText("获取现金红包");
                    mRedEnvelopesOpenTrueBottomText13.setText("已存入余额");
                }
                mRedEnvelopesOpenBg3.setBackgroundResource(R.drawable.ic_ren_envelopes_open_check);
                // Fan-out to the five other slots. Their listeners take the decoy branch because
                // mAnimationType is 3.
                mAnimationFalse1.setAnimationListener(mAnimationListenerFalse1);
                mRedEnvelopesNormalBg1.startAnimation(mAnimationFalse1);
                mAnimationFalse2.setAnimationListener(mAnimationListenerFalse2);
                mRedEnvelopesNormalBg2.startAnimation(mAnimationFalse2);
                mAnimationFalse4.setAnimationListener(mAnimationListenerFalse4);
                mRedEnvelopesNormalBg4.startAnimation(mAnimationFalse4);
                mAnimationFalse5.setAnimationListener(mAnimationListenerFalse5);
                mRedEnvelopesNormalBg5.startAnimation(mAnimationFalse5);
                mAnimationFalse6.setAnimationListener(mAnimationListenerFalse6);
                mRedEnvelopesNormalBg6.startAnimation(mAnimationFalse6);
            } else {
                // Decoy for slot 3. Every value shown here comes from Random and mMoneys, none
                // from the reply.
                mRedEnvelopesOpenFalse3.setVisibility(View.VISIBLE);
                if (new Random().nextInt() * 100 % 7 == 0) {
                    mRedEnvelopesOpenFalseTip3.setText("小魔夹M2");
                    mRedEnvelopesOpenFalseImage3.setVisibility(View.VISIBLE);
                } else {
                    int i = new Random().nextInt(25) + 1;
                    if (i > 24) {
                        i = 24;
                    }
                    mRedEnvelopesOpenFalseTip3.setText("现金红包");
                    mRedEnvelopesOpenFalseTextLinearLayout3.setVisibility(View.VISIBLE);
                    mRedEnvelopesOpenFalseText13.setText("" + mMoneys[i]);
                }
            }
        }
    };

    /**
     * Slot 4 first stage, same pattern: background by whether slot 4 was tapped, then the second
     * stage.
     */
    private Animation.AnimationListener mAnimationListenerFalse4 = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (mAnimationType == 4) {
                mRedEnvelopesNormalBg4.setBackgroundResource(R.drawable.ic_ren_envelopes_open_check);
            } else {
                mRedEnvelopesNormalBg4.setBackgroundResource(R.drawable.ic_ren_envelopes_open_un_check);
            }
            mAnimationTrue4.setAnimationListener(mAnimationListenertrue4);
            mRedEnvelopesNormalBg4.startAnimation(mAnimationTrue4);
        }
    };

    /**
     * Slot 4 second stage. It shows the real result when slot 4 was tapped and otherwise a decoy.
     */
    private Animation.AnimationListener mAnimationListenertrue4 = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mRedEnvelopesNormalBg4.setVisibility(View.GONE);
            mRedEnvelopesOpenBg4.setVisibility(View.VISIBLE);
            mRedEnvelopesOpenContent4.setVisibility(View.VISIBLE);
            if (mAnimationType == 4) {
                mRedEnvelopesOpenAnim4.setVisibility(View.VISIBLE);
                mRedEnvelopesOpenTrue4.setVisibility(View.VISIBLE);
                // Device branch with the contact button for reply types 10 and 11; the cash amount
                // otherwise.
                if (mOpenType == 0) {
                    mRedEnvelopesOpenTrueCenterImage4.setVisibility(View.VISIBLE);
                    mRedEnvelopesOpenTrueBottomButton4.setVisibility(View.VISIBLE);
                    if (mXMJType == 10) {
                        mRedEnvelopesOpenTrueTopText24.setText("获取小魔夹M2");
                    } else {
                        mRedEnvelopesOpenTrueTopText24.setText("获取小魔夹M3");
                    }
                    mRedEnvelopesOpenTrueBottomText14.setText("领取请联系客服");
                } else {
                    mRedEnvelopesOpenTrueCenterLinearLayout4.setVisibility(View.VISIBLE);
                    mRedEnvelopesOpenTrueCenterText14.setText("" + mOpenMoney);
                    mRedEnvelopesOpenTrueTopText24.setText("获取现金红包");
                    mRedEnvelopesOpenTrueBottomText14.setText("已存入余额");
                }
                mRedEnvelopesOpenBg4.setBackgroundResource(R.drawable.ic_ren_envelopes_open_check);
                // The other slots are started in the order 1, 3, 2, 5, 6. Order does not matter,
                // since each runs independently on its own Animation instance.
                mAnimationFalse1.setAnimationListener(mAnimationListenerFalse1);
                mRedEnvelopesNormalBg1.startAnimation(mAnimationFalse1);
                mAnimationFalse3.setAnimationListener(mAnimationListenerFalse3);
                mRedEnvelopesNormalBg3.startAnimation(mAnimationFalse3);
                mAnimationFalse2.setAnimationListener(mAnimationListenerFalse2);
                mRedEnvelopesNormalBg2.startAnimation(mAnimationFalse2);
                mAnimationFalse5.setAnimationListener(mAnimationListenerFalse5);
                mRedEnvelopesNormalBg5.startAnimation(mAnimationFalse5);
                mAnimationFalse6.setAnimationListener(mAnimationListenerFalse6);
                mRedEnvelopesNormalBg6.startAnimation(mAnimationFalse6);
            } else {
                // Slot 4 decoy: about one device label for every seven draws in spirit of the
                // mod-7 test, otherwise a cash label from indexes 1 to 24.
                mRedEnvelopesOpenFalse4.setVisibility(View.VISIBLE);
                if (new Random().nextInt() * 100 % 7 == 0) {
                    mRedEnvelopesOpenFalseTip4.setText("小魔夹M2");
                    mRedEnvelopesOpenFalseImage4.setVisibility(View.VISIBLE);
                } else {
                    int i = new Random().nextInt(25) + 1;
                    if (i > 24) {
                        i = 24;
                    }
                    mRedEnvelopesOpenFalseTip4.setText("现金红包");
                    mRedEnvelopesOpenFalseTextLinearLayout4.setVisibility(View.VISIBLE);
                    mRedEnvelopesOpenFalseText14.setText("" + mMoneys[i]);
                }
            }
        }
    };

    /**
     * Slot 5 first stage: background by whether slot 5 was tapped, then its second stage.
     */
    private Animation.AnimationListener mAnimationListenerFalse5 = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (mAnimationType == 5) {
                mRedEnvelopesNormalBg5.setBackgroundResource(R.drawable.ic_ren_envelopes_open_check);
            } else {
                mRedEnvelopesNormalBg5.setBackgroundResource(R.drawable.ic_ren_envelopes_open_un_check);
            }
            mAnimationTrue5.setAnimationListener(mAnimationListenertrue5);
            mRedEnvelopesNormalBg5.startAnimation(mAnimationTrue5);
        }
    };

    /**
     * Slot 5 second stage. It reveals the real result and fans out when slot 5 was tapped, and
     * shows a decoy otherwise.
     */
    private Animation.AnimationListener mAnimationListenertrue5 = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mRedEnvelopesNormalBg5.setVisibility(View.GONE);
            mRedEnvelopesOpenBg5.setVisibility(View.VISIBLE);
            mRedEnvelopesOpenContent5.setVisibility(View.VISIBLE);
            if (mAnimationType == 5) {
                mRedEnvelopesOpenAnim5.setVisibility(View.VISIBLE);
                mRedEnvelopesOpenTrue5.setVisibility(View.VISIBLE);
                // Same device/cash split as the other slots, driven by mOpenType from the reply.
                if (mOpenType == 0) {
                    mRedEnvelopesOpenTrueCenterImage5.setVisibility(View.VISIBLE);
                    mRedEnvelopesOpenTrueBottomButton5.setVisibility(View.VISIBLE);
                    if (mXMJType == 10) {
                        mRedEnvelopesOpenTrueTopText25.setText("获取小魔夹M2");
                    } else {
                        mRedEnvelopesOpenTrueTopText25.setText("获取小魔夹M3");
                    }
                    mRedEnvelopesOpenTrueBottomText15.setText("领取请联系客服");
                } else {
                    mRedEnvelopesOpenTrueCenterLinearLayout5.setVisibility(View.VISIBLE);
                    mRedEnvelopesOpenTrueCenterText15.setText("" + mOpenMoney);
                    mRedEnvelopesOpenTrueTopText25.setText("获取现金红包");
                    mRedEnvelopesOpenTrueBottomText15.setText("已存入余额");
                }
                mRedEnvelopesOpenBg5.setBackgroundResource(R.drawable.ic_ren_envelopes_open_check);
                // Starts slots 1, 3, 4, 2 and 6. Each first stage re-attaches its listener before
                // starting, so the chain works however the slot was reached.
                mAnimationFalse1.setAnimationListener(mAnimationListenerFalse1);
                mRedEnvelopesNormalBg1.startAnimation(mAnimationFalse1);
                mAnimationFalse3.setAnimationListener(mAnimationListenerFalse3);
                mRedEnvelopesNormalBg3.startAnimation(mAnimationFalse3);
                mAnimationFalse4.setAnimationListener(mAnimationListenerFalse4);
                mRedEnvelopesNormalBg4.startAnimation(mAnimationFalse4);
                mAnimationFalse2.setAnimationListener(mAnimationListenerFalse2);
                mRedEnvelopesNormalBg2.startAnimation(mAnimationFalse2);
                mAnimationFalse6.setAnimationListener(mAnimationListenerFalse6);
                mRedEnvelopesNormalBg6.startAnimation(mAnimationFalse6);
            } else {
                // Slot 5 decoy, drawn fresh each time this branch runs.
                mRedEnvelopesOpenFalse5.setVisibility(View.VISIBLE);
                if (new Random().nextInt() * 100 % 7 == 0) {
                    mRedEnvelopesOpenFalseTip5.setText("小魔夹M2");
                    mRedEnvelopesOpenFalseImage5.setVisibility(View.VISIBLE);
                } else {
                    int i = new Random().nextInt(25) + 1;
                    if (i > 24) {
                        i = 24;
                    }
                    mRedEnvelopesOpenFalseTip5.setText("现金红包");
                    mRedEnvelopesOpenFalseTextLinearLayout5.setVisibility(View.VISIBLE);
                    mRedEnvelopesOpenFalseText15.setText("" + mMoneys[i]);
                }
            }
        }
    };

    /**
     * Slot 6 first stage. The callbacks are declared in a different order from the other slots,
     * which has no effect on behaviour.
     */
    private Animation.AnimationListener mAnimationListenerFalse6 = new Animation.AnimationListener() {


        @Override
        public void onAnimationEnd(Animation animation) {
            if (mAnimationType == 6) {
                mRedEnvelopesNormalBg6.setBackgroundResource(R.drawable.ic_ren_envelopes_open_check);
            } else {
                mRedEnvelopesNormalBg6.setBackgroundResource(R.drawable.ic_ren_envelopes_open_un_check);
            }
            mAnimationTrue6.setAnimationListener(mAnimationListenertrue6);
            mRedEnvelopesNormalBg6.startAnimation(mAnimationTrue6);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    };

    /**
     * Slot 6 second stage. It reveals the real result and animates slots 1 to 5 when slot 6 was
     * tapped, and a decoy otherwise.
     */
    private Animation.AnimationListener mAnimationListenertrue6 = new Animation.AnimationListener() {

        @Override
        public void onAnimationEnd(Animation animation) {
            mRedEnvelopesNormalBg6.setVisibility(View.GONE);
            mRedEnvelopesOpenBg6.setVisibility(View.VISIBLE);
            mRedEnvelopesOpenContent6.setVisibility(View.VISIBLE);
            if (mAnimationType == 6) {
                mRedEnvelopesOpenAnim6.setVisibility(View.VISIBLE);
                mRedEnvelopesOpenTrue6.setVisibility(View.VISIBLE);
                // Device prize for reply types 10 and 11; otherwise the cash amount with its
                // balance note.
                if (mOpenType == 0) {
                    mRedEnvelopesOpenTrueCenterImage6.setVisibility(View.VISIBLE);
                    mRedEnvelopesOpenTrueBottomButton6.setVisibility(View.VISIBLE);
                    if (mXMJType == 10) {
                        mRedEnvelopesOpenTrueTopText26.setText("获取小魔夹M2");
                    } else {
                        mRedEnvelopesOpenTrueTopText26.setText("获取小魔夹M3");
                    }
                    mRedEnvelopesOpenTrueBottomText16.setText("领取请联系客服");
                } else {
                    mRedEnvelopesOpenTrueCenterLinearLayout6.setVisibility(View.VISIBLE);
                    mRedEnvelopesOpenTrueCenterText16.setText("" + mOpenMoney);
                    mRedEnvelopesOpenTrueTopText26.setText("获取现金红包");
                    mRedEnvelopesOpenTrueBottomText16.setText("已存入余额");
                }
                mRedEnvelopesOpenBg6.setBackgroundResource(R.drawable.ic_ren_envelopes_open_check);
                // Fan-out to slots 1, 3, 4, 5 and 2, each ending in its decoy branch because
                // mAnimationType is 6.
                mAnimationFalse1.setAnimationListener(mAnimationListenerFalse1);
                mRedEnvelopesNormalBg1.startAnimation(mAnimationFalse1);
                mAnimationFalse3.setAnimationListener(mAnimationListenerFalse3);
                mRedEnvelopesNormalBg3.startAnimation(mAnimationFalse3);
                mAnimationFalse4.setAnimationListener(mAnimationListenerFalse4);
                mRedEnvelopesNormalBg4.startAnimation(mAnimationFalse4);
                mAnimationFalse5.setAnimationListener(mAnimationListenerFalse5);
                mRedEnvelopesNormalBg5.startAnimation(mAnimationFalse5);
                mAnimationFalse2.setAnimationListener(mAnimationListenerFalse2);
                mRedEnvelopesNormalBg2.startAnimation(mAnimationFalse2);
            } else {
                // Slot 6 decoy, using the same random test and clamped index into mMoneys as the
                // other slots.
                mRedEnvelopesOpenFalse6.setVisibility(View.VISIBLE);
                if (new Random().nextInt() * 100 % 7 == 0) {
                    mRedEnvelopesOpenFalseTip6.setText("小魔夹M2");
                    mRedEnvelopesOpenFalseImage6.setVisibility(View.VISIBLE);
                } else {
                    int i = new Random().nextInt(25) + 1;
                    if (i > 24) {
                        i = 24;
                    }
                    mRedEnvelopesOpenFalseTip6.setText("现金红包");
                    mRedEnvelopesOpenFalseTextLinearLayout6.setVisibility(View.VISIBLE);
                    mRedEnvelopesOpenFalseText16.setText("" + mMoneys[i]);
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    };

    /**
     * Sends the open request for the tapped slot. mOpening is set before the call so further
     * envelope taps are ignored until the reply. OkHttp runs the callbacks on a background thread,
     * so every field change and view update is posted with runOnUiThread.
     */
    private void openRedEnvelopes() {
        mOpening = true;
        Map<String, String> params = new HashMap<>();
        // optString yields an empty string when the id key is missing, so the request is still
        // sent.
        params.put("redenvelopeid", mJson.optString("redenvelopeid"));
        params.put("userid", User.get(this).getUserId());
        params.put("token", User.get(this).getUserToken());
        ServiceApi.openTransferRedEnvelopes(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mOpening = false;
                        showMsgDialog("开启失败，请检测手机网络是否正常");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is read and parsed on the callback thread before anything is
                    // posted, so the UI thread only sees the finished JSONObject.
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only code 200 counts as a successful open. Any other code clears
                            // mOpening and shows the server's message text instead.
                            if (json.optInt("code") == 200) {
                                // The type string is parsed as an int. For example, type "10"
                                // gives mOpenType 0 and mXMJType 10, and type "1" gives mOpenType
                                // 1 with the amount shown as cash.
                                int typeint = Integer.valueOf(json.optString("type"));
                                if (typeint == 10 || typeint == 11) {
                                    mOpenType = 0;
                                } else {
                                    mOpenType = 1;
                                }

                                if (mOpenType == 1) {
                                    // The amount is copied only when present and not JSON null.
                                    // Otherwise mOpenMoney keeps its earlier value.
                                    if (!json.isNull("amount") && json.optString("amount") != null) {
                                        mOpenMoney = json.optString("amount");
                                    }
                                } else {
                                    // mXMJType changes only on device prizes, so it is read only
                                    // in the mOpenType 0 branch of the listeners.
                                    mXMJType = typeint;
                                }

                                // Starts the first stage on the tapped slot only. Its second-stage
                                // listener later starts the other five slots.
                                if (mAnimationType == 1) {
                                    mAnimationFalse1.setAnimationListener(mAnimationListenerFalse1);
                                    mRedEnvelopesNormalBg1.startAnimation(mAnimationFalse1);
                                } else if (mAnimationType == 2) {
                                    mAnimationFalse2.setAnimationListener(mAnimationListenerFalse2);
                                    mRedEnvelopesNormalBg2.startAnimation(mAnimationFalse2);
                                } else if (mAnimationType == 3) {
                                    mAnimationFalse3.setAnimationListener(mAnimationListenerFalse3);
                                    mRedEnvelopesNormalBg3.startAnimation(mAnimationFalse3);
                                } else if (mAnimationType == 4) {
                                    mAnimationFalse4.setAnimationListener(mAnimationListenerFalse4);
                                    mRedEnvelopesNormalBg4.startAnimation(mAnimationFalse4);
                                } else if (mAnimationType == 5) {
                                    mAnimationFalse5.setAnimationListener(mAnimationListenerFalse5);
                                    mRedEnvelopesNormalBg5.startAnimation(mAnimationFalse5);
                                } else if (mAnimationType == 6) {
                                    mAnimationFalse6.setAnimationListener(mAnimationListenerFalse6);
                                    mRedEnvelopesNormalBg6.startAnimation(mAnimationFalse6);
                                }
                            } else {
                                // A refusal from the server, unlike a success, re-enables taps.
                                mOpening = false;
                                showMsgDialog(json.optString("message"));
                            }
                        }
                    });

                } catch (Exception e) {
                    // Failure to read or parse the body is logged, then on the UI thread taps are
                    // re-enabled and a dialog reports a parse error and asks the user to retry.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mOpening = false;
                            showMsgDialog("解析异常，请重试");
                        }
                    });
                }
            }
        });
    }

}
