/*
 * A quantity picker dialog lets the user choose how many times to redeem, from 1 up to a maximum
 * given at construction. The count is shown beside a message, and the reduce and add controls
 * change it by one within that range. The redeem control hands the chosen count, as a decimal
 * string, to the caller's listener. The close icon also goes to the listener, so the listener
 * decides whether the dialog is dismissed.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortevex.xmj.R;

public class IntegralDialog extends Dialog implements View.OnClickListener{
	/** 消息文本*/
	private TextView mMsgTextView;
	/** 减少*/
	private RelativeLayout mReduceRelativeLayout;
	/** 数量*/
	private TextView mNumTextView;
	/** 增加*/
	private RelativeLayout mAddRelativeLayout;
	/** 兑换按钮*/
	private RelativeLayout mExchangeRelativeLayout;
	/** 关闭按钮*/
	private ImageView mCloseImageView;
	
	/** 上下文引用*/
	private Context context;
	/** 显示消息*/
	private String mMsg;
	/** 可兑换的次数*/
	private int mAllTimes;
	/** 兑换的次数*/
	private int mTimes;
	/** 接口*/
	private DialogClickListener listener;

	/**
	 * Only stores the arguments; the views are found and filled later, in onCreate.
	 */
	public IntegralDialog(Context context, String msg, int allTimes, DialogClickListener listener) {
		super(context, R.style.CabinetSelectorDialog);
		this.context = context;
		this.mMsg = msg;
		this.mAllTimes = allTimes;
		this.listener = listener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_integral);
		
		mMsgTextView = (TextView)findViewById(R.id.msgTextView);
		mReduceRelativeLayout = (RelativeLayout)findViewById(R.id.reduceRelativeLayout);
		mNumTextView = (TextView)findViewById(R.id.numTextView);
		mAddRelativeLayout = (RelativeLayout)findViewById(R.id.addRelativeLayout);
		mExchangeRelativeLayout = (RelativeLayout)findViewById(R.id.exchangeRelativeLayout);
		mCloseImageView = (ImageView)findViewById(R.id.closeImageView);
		
		// The count restarts at 1 each time the dialog is created.
		mTimes = 1;
		mMsgTextView.setText(mMsg);
		mNumTextView.setText(Integer.toString(mTimes));
		
		initDialog(context);
		
		mReduceRelativeLayout.setOnClickListener(this);
		mAddRelativeLayout.setOnClickListener(this);
		mExchangeRelativeLayout.setOnClickListener(this);
		mCloseImageView.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reduceRelativeLayout: //减少
			//当前次数小于等于1，则减是没有效果
			if(mTimes <= 1){
				mTimes = 1;
			}else {
				mTimes = mTimes - 1;
			}
			//更新显示次数
			mNumTextView.setText(Integer.toString(mTimes));
			break;
		case R.id.addRelativeLayout://增加
			//当前次数达到可兑换的次数，则加是没有效果
			if(mTimes < mAllTimes){
				mTimes = mTimes + 1;
			}else {
				mTimes = mAllTimes;
			}
			//更新显示次数
			mNumTextView.setText(Integer.toString(mTimes));
			break;
		case R.id.exchangeRelativeLayout: //兑换
			// The dialog is not dismissed here; the listener must dismiss it.
			listener.onRightBtnClick(this, Integer.toString(mTimes));
			break;
		case R.id.closeImageView: //退出
			listener.onLeftBtnClick(this);
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * 初始化Dialog 按键的点击事件
	 */
	private void initDialog(Context context ){
		setCanceledOnTouchOutside(false);
		setOnKeyListener(new OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// A held Back key repeats with repeat counts above 0, so checking for 0 dismisses
				// only once; returning true consumes the event.
				if (keyCode == KeyEvent.KEYCODE_BACK  &&   event.getRepeatCount() == 0 ){
					dialog.dismiss();
					return true; 
				}
				return false;
			}
		});

		// 设置窗口的大小
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Stretches the dialog to the full display width; the height keeps the window's current
		// value.
		lp.width = display.getWidth();
		getWindow().setAttributes(lp);
	}
	
	public interface DialogClickListener{
		void onLeftBtnClick(Dialog dialog);
		void onRightBtnClick(Dialog dialog, String times);
	}

}
