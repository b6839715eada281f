/*
 * A loading dialog with a transparent window background. It shows a spinner and an optional
 * message whose trailing dots are animated. The static show overloads fill in defaults step by
 * step (no title, no message, not cancelable, no cancel listener) and then show the dialog. show()
 * starts the dot animation on a Handler and dismiss() removes it. setMessage works both before and
 * after onCreate by storing the text until the view exists.
 */
package com.dortevex.xmj.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortevex.xmj.R;

/**
 * @Description :进度条弹框
 */
public class MyProgressDialog extends AlertDialog {
	private ProgressBar mProgress;
	private TextView mMessageView;
	private ImageView mIcon;
	private CharSequence mMessage;

	/**
	 * When false, the next tick removes its own callback and the dots stop; setMessageRunnable
	 * sets it.
	 */
	private boolean mIsRun = true;// 定时刷新开关
	private int mTime;
	private Handler mHandler = new Handler();

	private Runnable mTimeOutRunnable = new Runnable() {
		@Override
		public void run() {
			if (!mIsRun) {
				mHandler.removeCallbacks(this);
				return;
			}

			// Before the first tick show() sets mTime to 1, so the ticks run 2, 3, 4... and the
			// message gets "...", ".", "..", then repeats every 300 ms.
			mTime++;

			CharSequence oldMsg = mMessage;
			// With no message there is nothing to animate, so the loop stops instead of posting
			// again.
			if (oldMsg == null) {
				mHandler.removeCallbacks(this);
				return;
			}

			CharSequence newMsg;
			if (mTime % 3 == 0) {
				newMsg = mMessage + ".";
			} else if (mTime % 3 == 1) {
				newMsg = mMessage + "..";
			} else {
				newMsg = mMessage + "...";
			}

			if (mMessageView != null)
				mMessageView.setText(newMsg);
			// Each tick posts the next one, so the loop runs until dismiss removes the callback or
			// one of the stop checks above returns.
			mHandler.postDelayed(this, 300);

		}
	};

	protected MyProgressDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		setContentView(R.layout.progress_dialog);
		mProgress = (ProgressBar) findViewById(R.id.progress);
		mMessageView = (TextView) findViewById(R.id.message);
		mIcon = (ImageView) findViewById(R.id.icon);

		// Shows a message given before creation, since setMessage only stored it while the view
		// was still null.
		mMessageView.setText(mMessage);
		if (mMessage != null) {
			mMessageView.setVisibility(View.VISIBLE);
		} else {
			mMessageView.setVisibility(View.GONE);
		}
	}

	public static MyProgressDialog show(Context context) {
		return show(context, null);
	}

	public static MyProgressDialog show(Context context, CharSequence title) {
		return show(context, title, null);
	}

	public static MyProgressDialog show(Context context, CharSequence title,
			CharSequence message) {
		return show(context, title, message, false);
	}

	public static MyProgressDialog show(Context context, CharSequence title,
			CharSequence message, boolean cancelable) {
		return show(context, title, message, cancelable, null);
	}

	public static MyProgressDialog show(Context context, CharSequence title,
			CharSequence message, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		MyProgressDialog dialog = new MyProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.show();

		return dialog;
	}

	@Override
	public void show() {
		super.show();
		mTime = 1;
		// Posted rather than run directly, so the first tick runs on the handler's looper after
		// show() returns.
		mHandler.post(mTimeOutRunnable);
	}

	@Override
	public void dismiss() {
		super.dismiss();
		mHandler.removeCallbacks(mTimeOutRunnable);

	}

	@Override
	public void setMessage(CharSequence message) {
		// Before onCreate there is no view yet, so only mMessage is stored and onCreate applies it
		// later.
		if (mMessageView != null) {
			mMessageView.setText(message);
			if (message != null) {
				mMessage = message;
				mMessageView.setVisibility(View.VISIBLE);
			} else {
				mMessage = null;
				mMessageView.setVisibility(View.GONE);
			}
		} else {
			mMessage = message;
		}
	}

	@Override
	public void setIcon(int resId) {
		// Does nothing before onCreate (mIcon is null) or when the id is 0. Otherwise the spinner
		// is hidden and the icon takes its place.
		if ((mIcon == null) || (resId == 0))
			return;

		if (mProgress != null) {
			mProgress.setVisibility(View.GONE);
		}
		mIcon.setBackgroundResource(resId);
		mIcon.setVisibility(View.VISIBLE);

	}

	/**
	 * @param flag
	 *            显示progress或隐藏
	 */
	public void setProgressShow(int flag) {
		// flag is passed straight to setVisibility, so it should be View.VISIBLE, View.INVISIBLE
		// or View.GONE.
		if (mProgress != null) {
			mProgress.setVisibility(flag);
		}
	}

	public void setMessageRunnable(boolean flag) {
		mIsRun = flag;
	}
}
