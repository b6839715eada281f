/*
 * A NumberPicker that adds a way to recolour its selection divider through reflection; the addView
 * overrides pass straight through to NumberPicker.
 */
package com.dortevex.xmj.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

public class MyNumberPicker extends NumberPicker {
	public MyNumberPicker(Context context) {
		super(context);
	}

	public MyNumberPicker(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public MyNumberPicker(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
	}

	@Override
	public void addView(View child) {
		super.addView(child);
	}

	@Override
	public void addView(View child, android.view.ViewGroup.LayoutParams params) {
		super.addView(child, params);
	}

	@Override
	public void addView(View child, int index,
			android.view.ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
	}

	private void updateView(View view) {
		if (view instanceof EditText) {
			((EditText) view).setTextColor(Color.parseColor("#00ff00"));
			((EditText) view).setTextSize(30);
		}
	}
	
	/**
	 * Scans the fields NumberPicker itself declares for one named mSelectionDivider and replaces
	 * its drawable with a plain ColorDrawable of the given colour. If no field has that name,
	 * nothing changes. An IllegalAccessException is only printed.
	 */
	public void setNumberPickerDividerColor(int color) {
	 
	      Field[] pickerFields = NumberPicker.class.getDeclaredFields();
	 
	      for (Field pf : pickerFields) {
	 
	          if (pf.getName().equals("mSelectionDivider")) {
	 
	              pf.setAccessible(true);
	              try {
	                  pf.set(this, new ColorDrawable(color));
	              } catch (IllegalAccessException e) {
	                  e.printStackTrace();
	              }
	 
	          }
	 
	      }
	 
	}
}
