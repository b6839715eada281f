/*
 * Builds a message tip dialog from the dialog_msg_tip layout, with a title, a message, a right
 * (confirm) button and an optional left (cancel) button. The constructors only store values, and
 * onCreate applies them after binding the views. The message text is always set, even when it is
 * null. The title, the button texts and the right text colour are applied only when they were
 * given. Both button areas report to the caller's DialogClickListener. initDialog makes the dialog
 * ignore touches outside it, closes it on back, and sets its width to six sevenths of the screen.
 */
package com.dortevex.xmj.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortevex.xmj.R;

public class MsgTipDialog extends Dialog implements View.OnClickListener{
	private Context context;
	private String mTitle , mMsg , mRightText,mLeftText ;
	private DialogClickListener listener;
	private TextView mTitleTextView ,mMsgTextView ,mSureTextView,mCancelTextView ;
	private View mLineView ;
	private RelativeLayout mSureRelativeLayout ,mCancelRelativeLayout ;
	/**
	 * 0 means "not set", so a colour value of exactly 0 can never be applied and leaves the
	 * layout's colour in place.
	 */
	private int mRightTextColor = 0 ;
	/**
	 * Shows or hides the cancel button and the divider line.
	 * Constructors that do not set it leave both hidden.
	 */
	private boolean mIsCancelShow ;
	/**
	 * 构造函数
	 * @param context
	 * @param listener 回调
	 * @param msg
	 */
	public MsgTipDialog(Context context,DialogClickListener listener, String msg) {
		// This constructor and the next differ only in the order of their parameters. Both leave
		// the title, the button texts and the colour unset and the cancel button hidden.
		super(context, R.style.CabinetSelectorDialog);
		mMsg = msg ;
		this.context=context;
		this.listener=listener;
	}
	/**
	 * 构造函数
	 * @param context
	 * @param msg
	 * @param listener 回调
	 */
	public MsgTipDialog(Context context,String msg, DialogClickListener listener) {
		super(context, R.style.CabinetSelectorDialog);
		mMsg = msg ;
		this.context=context;
		this.listener=listener;
	}
	/**
	 * 构造函数
	 * @param context
	 * @param msg
	 * @param title
	 * @param rightText
	 * @param rightColor
	 * @param isCancelShow
	 * @param listener 回调
	 */
	public MsgTipDialog(Context context,String msg, String title, String rightText,int rightColor , boolean isCancelShow, DialogClickListener listener) {
		super(context, R.style.CabinetSelectorDialog);
		mMsg = msg ;
		mTitle = title ;
		mIsCancelShow = isCancelShow ;
		mRightText = rightText ;
		mRightTextColor= rightColor ;
		this.context=context;
		this.listener=listener;
	}
	/**
	 * 构造函数
	 * @param context
	 * @param msg
	 * @param title
	 * @param leftText
	 * @param rightText
	 * @param rightColor
	 * @param isCancelShow
	 * @param listener 回调
	 */
	public MsgTipDialog(Context context,String msg, String title,String leftText, String rightText,int rightColor , boolean isCancelShow, DialogClickListener listener) {
		super(context, R.style.CabinetSelectorDialog);
		mMsg = msg ;
		mTitle = title ;
		mIsCancelShow = isCancelShow ;
		mLeftText = leftText ;
		mRightText = rightText ;
		mRightTextColor= rightColor ;
		this.context=context;
		this.listener=listener;
	}
	/**
	 * 构造函数
	 * @param context
	 * @param msg
	 * @param title
	 * @param isCancelShow
	 * @param listener 回调
	 */
	public MsgTipDialog(Context context,String msg, String title,boolean isCancelShow, DialogClickListener listener) {
		super(context, R.style.CabinetSelectorDialog);
		mMsg = msg ;
		mTitle = title ;
		mIsCancelShow = isCancelShow ;
		this.context=context;
		this.listener=listener;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_msg_tip);
		
		mTitleTextView = (TextView)findViewById(R.id.titleTextView);
		mMsgTextView = (TextView)findViewById(R.id.msgTextView);
		mSureRelativeLayout = (RelativeLayout)findViewById(R.id.sureRelativeLayout);
		mCancelTextView = (TextView)findViewById(R.id.cancelTextView);
		mSureTextView = (TextView)findViewById(R.id.sureTextView);
		mLineView = findViewById(R.id.lineView);
		mCancelRelativeLayout = (RelativeLayout)findViewById(R.id.cancelRelativeLayout);
		
		mSureRelativeLayout.setOnClickListener(this);
		mCancelRelativeLayout.setOnClickListener(this);
		
		// The message is set without a null check, unlike the title, so a null message shows as
		// empty text.
		mMsgTextView.setText(mMsg);
		
		initDialog(context);
		
		
		if (mTitle != null){
			mTitleTextView.setText(mTitle);
		}
		
		if (mIsCancelShow == true) {
			mLineView.setVisibility(View.VISIBLE);
			mCancelRelativeLayout.setVisibility(View.VISIBLE);
		}else{
			mLineView.setVisibility(View.GONE);
			mCancelRelativeLayout.setVisibility(View.GONE);
		}
		
		// A left text takes effect only through the constructor that takes leftText; the others
		// keep the layout's default wording.
		if (mLeftText != null) {
			mCancelTextView.setText(mLeftText);
		}
		
		if (mRightText != null) {
			mSureTextView.setText(mRightText);
		}
		
		if (mRightTextColor != 0) {
			mSureTextView.setTextColor(mRightTextColor);
		}
		
	}
	@Override
	public void onClick(View view) {
		// The listener is called without a null check, so it must be supplied for clicks to work.
		switch (view.getId()) {
		case R.id.sureRelativeLayout:
			// The right button always passes an empty string as its second argument.
			listener.onRightBtnClick(MsgTipDialog.this,"");
			break;
		case R.id.cancelRelativeLayout:
			listener.onLeftBtnClick(MsgTipDialog.this);
			break;
		}
	}
	public interface DialogClickListener{
		
		public void onLeftBtnClick(android.app.Dialog dialog);
		public void onRightBtnClick(android.app.Dialog dialog,String stationNo);
	}
	@SuppressWarnings("deprecation")
	private void initDialog(Context context){
		// 触摸外部不可取消
        setCanceledOnTouchOutside(false);
		// 设置返回按键监听
		setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		        // Only the first press of back closes the dialog, ignoring auto-repeat; returning
		        // true consumes the key, so dismiss is used rather than cancel.
		        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
		            dialog.dismiss();
		            return true;
		        }else{
		            return false;
		        }
			}
		});

		// 设置长宽度
		Display display = getWindow().getWindowManager().getDefaultDisplay(); 
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Integer division is done first, e.g. a 1080-pixel display gives 1080/7 = 154, then 154*6
		// = 924 pixels, a little under an exact six sevenths.
		lp.width = display.getWidth()/7*6; // 设置宽度
		getWindow().setAttributes(lp);		
	}
}
