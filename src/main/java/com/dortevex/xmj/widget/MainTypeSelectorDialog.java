/*
 * Shows the popwindow_main_selector layout as a dialog pinned to the top of the screen. onCreate
 * measures the display and gives the inflated view a layout width equal to the screen width in
 * pixels and a height that wraps its content. The constructor keeps only the selector type, the
 * context and the listener, which the shown code stores but does not call.
 */
package com.dortevex.xmj.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortevex.xmj.R;

public class MainTypeSelectorDialog extends Dialog implements View.OnClickListener{
	private Context context;
	private DialogClickListener listener;
	private int mSelectorType;
	/**
	 * 构造函数
	 * @param context
	 * @param showType
	 * @param title
	 * @param msg
	 * @param listener 回调
	 */
	public MainTypeSelectorDialog(Context context,int showType, String title, String msg, DialogClickListener listener) {
		super(context, R.style.MainSelectorDialog);
		mSelectorType=showType;
		this.context=context;
		this.listener=listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setGravity(Gravity.TOP);
		DisplayMetrics metric=new DisplayMetrics();
		this.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metric);
		int screenWidth=metric.widthPixels;
		// The width comes from the display metrics in pixels, e.g. 1080 on a 1080-pixel-wide
		// screen, and the height follows the layout's content.
		ViewGroup.LayoutParams param=new ViewGroup.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);	
		setContentView(LayoutInflater.from(context).inflate(R.layout.popwindow_main_selector, null),param);
	}
	

	
	@Override
	public void onClick(View v) {
		v.getId();
	}
	public interface DialogClickListener{
		public void onLeftBtnClick(android.app.Dialog dialog);
		public void onOkListener(android.app.Dialog dialog,String stationText,String cabinetText);
	}
	
}
