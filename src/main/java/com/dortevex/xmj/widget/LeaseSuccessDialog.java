/*
 * A bottom-style confirmation dialog for a lease result, built from the dialog_lease_success
 * layout in onCreate. Its three constructors only store values: a title with a message and a
 * left-button flag, an image resource with a title and OK text, or nothing but the listener.
 * onCreate then binds the views, applies the window settings from initDialog, and fills in only
 * the values that were set. Clicks on the two button areas go to the caller's DialogClickListener.
 * The public setters reach views that onCreate looks up, so they work only after the dialog has
 * been created, for example after show().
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortevex.xmj.R;

public class LeaseSuccessDialog extends Dialog implements View.OnClickListener{
	private Context context;
	/**
	 * -1 means "no image": onCreate shows msgImageView only when this holds another value, which
	 * only the second constructor sets.
	 */
	private int mMsgRsID = -1 ;
	private DialogClickListener listener;
	private TextView mTitleTextView;
	private TextView mMsgTextView ;
	private RelativeLayout mCancelRelativeLayout , mSureRelativeLayout ;
	private LinearLayout mTipLinearLayout,mFirstLinearLayout;
	/**
	 * Stays false unless the first constructor sets it, so the other two constructors hide both
	 * the left button and its cancelView divider.
	 */
	private boolean mIsLeftShow = false  ;
	private TextView mCancelTextView; // 左边按钮文字
	private View mCancelView;
	private ImageView mMsgImageView,mOkImageView;
	private String mTitle;
	private String mMsg ;
	private String mOkText ; // OK按钮文字
	private TextView mOkTextView , mMoneyTextView ; // 右边按钮文字
	/**
	 * 构造函数
	 * @param context
	 * @param title
	 * @param msg
	 * @param isLeftShow 是否显示左侧按钮
	 * @param listener 回调
	 */
	public LeaseSuccessDialog(Context context, String title, String msg, boolean isLeftShow, DialogClickListener listener) {
		super(context, R.style.CabinetSelectorDialog);
		this.context=context;
		mTitle = title ;
		mIsLeftShow = isLeftShow ;
		this.listener=listener;
		mMsg = msg ;
	}
	/**
	 * 构造函数
	 * @param context
	 * @param rsID 
	 * @param title
	 * @param okText OK按钮文字
	 * @param listener 回调
	 */
	public LeaseSuccessDialog(Context context, int rsID , String title, String okText,DialogClickListener listener) {
		super(context, R.style.CabinetSelectorDialog);
		mTitle = title ;
		mMsgRsID = rsID ;
		mOkText = okText ;
		this.context=context;
		this.listener=listener;
	}
	
	/**
	 * 构造函数
	 * @param context
	 * @param listener 回调
	 */
	public LeaseSuccessDialog(Context context,DialogClickListener listener) {
		super(context, R.style.CabinetSelectorDialog);
		this.context=context;
		this.listener=listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_lease_success);
		mTitleTextView = (TextView) findViewById(R.id.titleTextView);
		mMsgTextView = (TextView) findViewById(R.id.msgTextView);
		mMsgImageView=(ImageView)findViewById(R.id.msgImageView);
		mOkImageView=(ImageView)findViewById(R.id.okImageView);
		mOkTextView=(TextView)findViewById(R.id.okTextView);
		mMoneyTextView=(TextView)findViewById(R.id.moneyTextView);
		mCancelRelativeLayout=(RelativeLayout)findViewById(R.id.cancelRelativeLayout);
		mCancelTextView=(TextView)findViewById(R.id.cancelTextView);
		mCancelView=findViewById(R.id.cancelView);
		mSureRelativeLayout=(RelativeLayout)findViewById(R.id.sureRelativeLayout);
		mTipLinearLayout=(LinearLayout)findViewById(R.id.tipLinearLayout);
		mFirstLinearLayout=(LinearLayout)findViewById(R.id.firstLinearLayout);
		mSureRelativeLayout.setOnClickListener(this);
		mCancelRelativeLayout.setOnClickListener(this);
		
		initDialog(context);
		
		// Each optional value is applied only when a constructor set it; otherwise the text
		// already in the layout stays.
		if (mTitle!=null) {
			mTitleTextView.setText(mTitle);
		}
		
		if (mOkText!= null) {
			mOkTextView.setText(mOkText);
		}
		if (mMsgRsID != -1) {
			mMsgImageView.setVisibility(View.VISIBLE);
			mMsgImageView.setBackgroundResource(mMsgRsID);
		}
		
		if (mMsg!=null) {
			mMsgTextView.setVisibility(View.VISIBLE);
			mMsgTextView.setText(mMsg);
		}
		// The divider view follows the left button so that no line is left beside a hidden button.
		mCancelRelativeLayout.setVisibility(mIsLeftShow?View.VISIBLE:View.GONE);
		mCancelView.setVisibility(mIsLeftShow?View.VISIBLE:View.GONE);
	}
	@Override
	public void onClick(View v) {
		// The listener is called without a null check, so every constructor needs a non-null
		// listener or a click will throw.
		switch (v.getId()) {
		case R.id.sureRelativeLayout:
			// The right button always reports the fixed position "0".
			listener.onRightBtnClick(LeaseSuccessDialog.this,"0");
			break;
		case R.id.cancelRelativeLayout:
			listener.onLeftBtnClick(LeaseSuccessDialog.this);
			break;
		}
	}
	public interface DialogClickListener{
		public void onLeftBtnClick(android.app.Dialog dialog);
		public void onRightBtnClick(android.app.Dialog dialog,String position);
	}
	/**
	 * 显示或隐藏提示信息
	 * @param isFreeShow true:显示,false:隐藏
	 */
	public void setMoneyTextShow(boolean isFreeShow ) {
		// mTipLinearLayout is null until onCreate has run, so this and the other view setters
		// below must be called after the dialog is created.
		mTipLinearLayout.setVisibility(isFreeShow?View.VISIBLE:View.GONE);
	}
	public void showFirstOrder(boolean isShow){
		mFirstLinearLayout.setVisibility(isShow?View.VISIBLE:View.GONE);
	}
	public void setOkImageView(boolean isShow ){
		mOkImageView.setVisibility(isShow?View.VISIBLE:View.GONE);
	}
	/**
	 * 设置左边按钮文字
	 * @param leftText
	 */
	public void setLeftText(String leftText) {
		mCancelTextView.setText(leftText);
	}
	/**
	 * 设置左边按钮文字颜色
	 * @param leftTextColor
	 */
	public void setLeftTextColor(int leftTextColor) {
		mCancelTextView.setTextColor(leftTextColor);
	}
	/**
	 * 设置右边按钮的文字
	 * @param rightText
	 */
	public void setRightText(String rightText) {
		mOkTextView.setText(rightText);
	}
	/**
	 * 设置右边按钮文字颜色
	 * @param rightTextColor
	 */
	public void setRightTextColor(int rightTextColor) {
		mOkTextView.setTextColor(rightTextColor);
	}
	@SuppressWarnings("deprecation")
	private void initDialog(Context context){
		// 触摸外部不可取消
        setCanceledOnTouchOutside(false);
		// 设置返回按键监听
		setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		        // A repeat count of 0 reacts only to the first back press and not to auto-repeat
		        // from a held key. Returning true consumes the event, so the dialog is dismissed
		        // rather than cancelled and no OnCancelListener runs.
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
		// The window takes the full display width; the height stays as the style and layout give
		// it.
		lp.width = display.getWidth();
		getWindow().setAttributes(lp);		
	}
	
}
