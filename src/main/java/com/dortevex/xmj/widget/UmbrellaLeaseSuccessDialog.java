/*
 * Shows a rental-success dialog whose content is set by two flags: isXMJ picks the title, the icon
 * and which of two notice blocks is visible, and isCabinet swaps the icon for a cabinet-out panel,
 * which is shown only when isXMJ is also true. onCreate binds all views, including ten slot
 * images, styles fixed character ranges of two layout texts with spans and then applies the window
 * setup. setOutCabinetNum starts the frame animation of one slot image and keeps it in
 * mOutAnimation; the ok tap stops that animation and reports type 0, while a tap on the link span
 * in the customer text reports type 1. setOutCabinetNum and setIsCabinet use views bound in
 * onCreate, so they must be called after the dialog has been created, or they throw a
 * NullPointerException.
 */
package com.dortevex.xmj.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortevex.xmj.R;

/**
 * 外借成功Dialog
 */
public class UmbrellaLeaseSuccessDialog extends Dialog implements View.OnClickListener {
    private ImageView mIconImageView;
    private RelativeLayout mCabinetOutRelativeLayout;
    private LinearLayout mNotifyLinearLayout;
    private LinearLayout mXmjNotifyLinearLayout;
    private TextView mCustomerTextView;
    private TextView mChargingTextView;
    private RelativeLayout mOkRelativeLayout;
    private TextView mtitleTextView;
    private DialogClickListener listener;
    private Context context;
    /**
     * Both flags default to false, which gives the umbrella variant with an icon and no cabinet
     * panel.
     */
    private boolean isXMJ = false;
    private boolean isCabinet = false;
    /**
     * Animation currently running in a slot image; null when none was started or after a tap
     * stopped it.
     */
    private AnimationDrawable mOutAnimation;
    /**
     * Slot images 1 to 10, picked by number in setOutCabinetNum.
     */
    private ImageView mXmj1ImageView;
    private ImageView mXmj2ImageView;
    private ImageView mXmj3ImageView;
    private ImageView mXmj4ImageView;
    private ImageView mXmj5ImageView;
    private ImageView mXmj6ImageView;
    private ImageView mXmj7ImageView;
    private ImageView mXmj8ImageView;
    private ImageView mXmj9ImageView;
    private ImageView mXmj10ImageView;

    public UmbrellaLeaseSuccessDialog(Context context, DialogClickListener listener) {
        super(context, R.style.CabinetSelectorDialog);
        this.context = context;
        this.listener = listener;
    }

    /**
     * Leaves isCabinet false, so the icon is shown instead of the cabinet panel.
     */
    public UmbrellaLeaseSuccessDialog(Context context, boolean isXMJ, DialogClickListener listener) {
        super(context, R.style.CabinetSelectorDialog);
        this.isXMJ = isXMJ;
        this.context = context;
        this.listener = listener;
    }

    public UmbrellaLeaseSuccessDialog(Context context, boolean isXMJ, boolean isCabinet, DialogClickListener listener) {
        super(context, R.style.CabinetSelectorDialog);
        this.isXMJ = isXMJ;
        this.isCabinet = isCabinet;
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_umbrella_lease_success);
        mtitleTextView = (TextView) this.findViewById(R.id.titleTextView);
        mIconImageView = (ImageView) this.findViewById(R.id.iconImageView);
        mCabinetOutRelativeLayout = (RelativeLayout) this.findViewById(R.id.cabinetOutRelativeLayout);
        mNotifyLinearLayout = (LinearLayout) this.findViewById(R.id.notifyLinearLayout);
        mXmjNotifyLinearLayout = (LinearLayout) this.findViewById(R.id.xmjNotifyLinearLayout);
        mCustomerTextView = (TextView) this.findViewById(R.id.customerTextView);
        mChargingTextView = (TextView) this.findViewById(R.id.chargingTextView);

        mXmj1ImageView = (ImageView) this.findViewById(R.id.xmj1ImageView);
        mXmj2ImageView = (ImageView) this.findViewById(R.id.xmj2ImageView);
        mXmj3ImageView = (ImageView) this.findViewById(R.id.xmj3ImageView);
        mXmj4ImageView = (ImageView) this.findViewById(R.id.xmj4ImageView);
        mXmj5ImageView = (ImageView) this.findViewById(R.id.xmj5ImageView);
        mXmj6ImageView = (ImageView) this.findViewById(R.id.xmj6ImageView);
        mXmj7ImageView = (ImageView) this.findViewById(R.id.xmj7ImageView);
        mXmj8ImageView = (ImageView) this.findViewById(R.id.xmj8ImageView);
        mXmj9ImageView = (ImageView) this.findViewById(R.id.xmj9ImageView);
        mXmj10ImageView = (ImageView) this.findViewById(R.id.xmj10ImageView);

        mOkRelativeLayout = (RelativeLayout) this.findViewById(R.id.okRelativeLayout);
        mOkRelativeLayout.setOnClickListener(this);

        // The title text depends only on isXMJ.
        mtitleTextView.setText(isXMJ ? "小魔夹租借成功" : "雨伞租借成功");
        // Same visibility rule as setIsCabinet: in cabinet mode the icon is hidden and the cabinet
        // panel appears only for the XMJ variant; otherwise the icon shows a variant-specific
        // image.
        if (isCabinet) {
            mIconImageView.setVisibility(View.GONE);
            mCabinetOutRelativeLayout.setVisibility(isXMJ ? View.VISIBLE : View.GONE);
        } else {
            mIconImageView.setVisibility(View.VISIBLE);
            mIconImageView.setBackgroundResource(isXMJ ? R.drawable.ic_xmj_lease_success_icon : R.drawable.ic_umbrella_lease_success_icon);
        }
        // The two notice blocks are mutually exclusive, so exactly one of them is visible for
        // either value of isXMJ.
        mNotifyLinearLayout.setVisibility(isXMJ ? View.GONE : View.VISIBLE);
        mXmjNotifyLinearLayout.setVisibility(isXMJ ? View.VISIBLE : View.GONE);

        // 更换字体颜色
        String customerTel = mCustomerTextView.getText().toString();
        String chargingTel = mChargingTextView.getText().toString();

        Spannable spannableCustomer = Spannable.Factory.getInstance().newSpannable(customerTel);
        Spannable spannableCharging = Spannable.Factory.getInstance().newSpannable(chargingTel);
        // Characters 16 to 19 (end index 20 is exclusive) become a tap target reporting type 1;
        // setSpan throws IndexOutOfBoundsException if the text is shorter than 20 characters.
        spannableCustomer.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                listener.onRightBtnClick(UmbrellaLeaseSuccessDialog.this, 1);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Removes the default link underline; the colour comes from the separate
                // ForegroundColorSpan on the same range.
                ds.setUnderlineText(false);
            }
        }, 16, 20, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Colours the same 16 to 20 range opaque blue (alpha FF) so the tappable part stands out.
        spannableCustomer.setSpan(new ForegroundColorSpan(0xFF3E9CD6), 16, 20, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mCustomerTextView.setText(spannableCustomer);
        // A ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
        mCustomerTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Colours characters 14 and 15 (end 16 exclusive) of the charging text opaque red; this
        // range has no click handler.
        spannableCharging.setSpan(new ForegroundColorSpan(0xFFFF0000), 14, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mChargingTextView.setText(spannableCharging);
        mChargingTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Called last, after all views are bound and styled, to set key handling and the window
        // width.
        this.initDialog(context);
    }

    @Override
    public void onClick(View v) {
        // The animation is stopped and cleared before the listener is called, so it is no longer
        // running if the listener dismisses the dialog.
        switch (v.getId()) {
            case R.id.cancelRelativeLayout:
                if (mOutAnimation != null) {
                    mOutAnimation.stop();
                    mOutAnimation = null;
                }
                break;
            case R.id.okRelativeLayout:
                if (mOutAnimation != null) {
                    mOutAnimation.stop();
                    mOutAnimation = null;
                }
                listener.onRightBtnClick(this, 0);
                break;
        }
    }

    /**
     * Maps num 1 to 10 onto the matching slot image, e.g. 3 uses mXmj3ImageView; any other num
     * leaves mOutAnimation unchanged. The cast throws ClassCastException if that image's drawable
     * is not an AnimationDrawable, and a null drawable leaves mOutAnimation null.
     */
    public void setOutCabinetNum(int num) {
        switch (num) {
            case 1:
                mOutAnimation = (AnimationDrawable) mXmj1ImageView.getDrawable();
                break;
            case 2:
                mOutAnimation = (AnimationDrawable) mXmj2ImageView.getDrawable();
                break;
            case 3:
                mOutAnimation = (AnimationDrawable) mXmj3ImageView.getDrawable();
                break;
            case 4:
                mOutAnimation = (AnimationDrawable) mXmj4ImageView.getDrawable();
                break;
            case 5:
                mOutAnimation = (AnimationDrawable) mXmj5ImageView.getDrawable();
                break;
            case 6:
                mOutAnimation = (AnimationDrawable) mXmj6ImageView.getDrawable();
                break;
            case 7:
                mOutAnimation = (AnimationDrawable) mXmj7ImageView.getDrawable();
                break;
            case 8:
                mOutAnimation = (AnimationDrawable) mXmj8ImageView.getDrawable();
                break;
            case 9:
                mOutAnimation = (AnimationDrawable) mXmj9ImageView.getDrawable();
                break;
            case 10:
                mOutAnimation = (AnimationDrawable) mXmj10ImageView.getDrawable();
                break;
        }
        // Guards against a slot image without a drawable, or a first call with a num outside 1 to
        // 10.
        if (mOutAnimation != null)
            mOutAnimation.start();
    }

    /**
     * Lets the caller switch cabinet mode after creation, applying the same visibility rules as
     * onCreate with the current isXMJ.
     */
    public void setIsCabinet(boolean isCabinet) {
        this.isCabinet = isCabinet;
        if (isCabinet) {
            mIconImageView.setVisibility(View.GONE);
            mCabinetOutRelativeLayout.setVisibility(isXMJ ? View.VISIBLE : View.GONE);
        } else {
            mIconImageView.setVisibility(View.VISIBLE);
            mIconImageView.setBackgroundResource(isXMJ ? R.drawable.ic_xmj_lease_success_icon : R.drawable.ic_umbrella_lease_success_icon);
        }
    }

    /**
     * 对Dialog进行初始化设置
     */
    private void initDialog(Context context) {
        this.setCanceledOnTouchOutside(false);  //点击外部不让消失
        this.setOnKeyListener(new OnKeyListener() {   //监听
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getRepeatCount() == 0) {
                    dialog.dismiss();
                    return true;
                } else {
                    return false;
                }
            }
        });


        Display display = this.getWindow().getWindowManager()
                .getDefaultDisplay();
        //对话框窗口的属性
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        // Integer division runs before the multiplication, e.g. a 1080-pixel display gives 1080 /
        // 30 = 36, then 36 * 29 = 1044; a 1081-pixel display also gives 1044.
        params.width = display.getWidth() / 30 * 29;      //宽
        this.getWindow().setAttributes(params);
    }

    /**
     * onRightBtnClick receives type 0 from the ok area and 1 from the link span in the customer
     * text.
     */
    public interface DialogClickListener {
        void onLeftBtnClick(Dialog dialog);

        void onRightBtnClick(Dialog dialog, int type);
    }
}
