/*
 * A bottom-anchored, full-width dialog whose content is a vertical list of text rows built in
 * code. Callers add items with addMenuItem, and the first show appends a 取消 row whose listener
 * does nothing, so tapping it only dismisses the sheet.
 */
package com.dortevex.xmj.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortevex.xmj.R;

/**
 * 功能:底部菜单弹层. Each menu item runs its listener and closes the sheet; the last row cancels.
 */
public class ActionSheet extends Dialog {

    private final LinearLayout mMenuLayout;
    /**
     * This flag keeps the cancel row to a single copy across repeated show calls; items added
     * after the first show land below it.
     */
    private boolean mCancelAdded;

    public ActionSheet(Context context) {
        super(context, R.style.ActionSheetDialog);
        mMenuLayout = new LinearLayout(context);
        mMenuLayout.setOrientation(LinearLayout.VERTICAL);
        mMenuLayout.setBackgroundColor(Color.WHITE);
        setContentView(mMenuLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void addMenuItem(String title, final View.OnClickListener listener) {
        TextView item = new TextView(getContext());
        item.setText(title);
        item.setTag(title);
        item.setTextSize(16);
        item.setTextColor(Color.BLACK);
        item.setGravity(Gravity.CENTER);
        // This sets 36 pixels of vertical padding per row, not scaled for screen density.
        item.setPadding(0, 36, 0, 36);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss runs first, so the sheet closes whatever the listener does, even if it
                // throws.
                dismiss();
                listener.onClick(v);
            }
        });
        mMenuLayout.addView(item);
    }

    @Override
    public void show() {
        if (!mCancelAdded) {
            mCancelAdded = true;
            addMenuItem("取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
        super.show();
    }
}
