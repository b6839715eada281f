/*
 * Builds a common base for screens: it wraps every screen's layout under a shared toolbar, keeps a
 * static list of live screens in creation order, and hides the soft keyboard on taps outside a
 * focused text field. onCreate must run first: it replaces the window content with a vertical
 * container, inflates the toolbar into it, and looks up the toolbar views. Only after that can
 * subclass layouts added through setContentView appear below the toolbar. Every screen reads and
 * changes the one shared list, which the task-clearing and top/previous lookup methods rely on.
 */
package com.dortevex.life.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortevex.life.util.Async;
import com.dortevex.life.util.StatusBarUtil;
import com.dortevex.life.widget.SwipeBackLayout;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends AppCompatActivity {
    /**
     * Shared by all instances; index 0 is the oldest tracked screen and the last index is the
     * newest.
     */
    public static final List<Activity> mActivitys = new ArrayList<>();
    private SwipeBackLayout mSwipeBackLayout;
    private LinearLayout parentLinearLayout;
    private TextView mTitle;
    private ImageView mRightIcon, mRight2Icon;
    private ImageView mLeftImageView;
    private TextView mRight2Text;
    private RelativeLayout mLeftRelativeLayout;
    public RelativeLayout mRight2RelativeLayout;
    private RelativeLayout mRightRelativeLayout;
    private TextView mRightText, mLeftText;
    private Toolbar mToolbar;
    private boolean isBack;
    private boolean mIsControl;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //竖屏显示
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The swipe-back layout is attached only when another screen is already tracked, so the
        // first screen cannot be swiped away.
        if (!mActivitys.isEmpty()) {
            mSwipeBackLayout = (SwipeBackLayout) LayoutInflater.from(this).inflate(R.layout.swipe_back_base, null);
            mSwipeBackLayout.attachToActivity(this);
        }
        mActivitys.add(this);
        // The toolbar layout must be inflated before initToolBar, because initToolBar looks up its
        // views by id.
        initContentView(R.layout.toolbar_layout);
        initToolBar();
        setStatusBar(this);//更改状态栏颜色
        // Keyboard auto-hiding in dispatchTouchEvent starts enabled for each screen.
        mIsControl = true;
    }

    @Override
    public void finish() {
        super.finish();
        // Removing here and again in onDestroy is harmless, because List.remove returns false when
        // the screen is already gone.
        mActivitys.remove(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mActivitys.remove(this);
    }

    /**
     * Clears the window content and puts in a vertical container whose first child is the given
     * layout. Later setContentView calls add their layouts below it.
     */
    private void initContentView(@LayoutRes int layoutResID) {
        ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
        contentView.removeAllViews();

        parentLinearLayout = new LinearLayout(this);
        parentLinearLayout.setOrientation(LinearLayout.VERTICAL);
        contentView.addView(parentLinearLayout);

        LayoutInflater.from(this).inflate(layoutResID, parentLinearLayout, true);
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // Appends to the container rather than replacing it, so the toolbar stays on top.
        // parentLinearLayout is only set in onCreate, so this needs super.onCreate to have run
        // first.
        LayoutInflater.from(this).inflate(layoutResID, parentLinearLayout, true);
    }

    /**
     * leftview 点击事件
     */
    protected void onBlackClick(View v) {
        // isBack is set to true in initToolBar. After setIsBack(false), the left button does
        // nothing unless a subclass overrides this method.
        if (isBack) {
            onBackPressed();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Forward navigation slides the new screen in from the right. onBackPressed uses the
        // mirror animation.
        overridePendingTransition(R.anim.abc_slide_in_right, R.anim.abc_slide_out_left);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.abc_slide_in_left, R.anim.abc_slide_out_right);
    }

    /**
     * 初始化ToolBar
     */
    private void initToolBar() {
        //获取到主页面的ToolBar控件
        mToolbar = findViewById(R.id.toolbar);
        mLeftText = findViewById(R.id.leftText);
        // 获取返回按钮控件
        mLeftImageView = findViewById(R.id.blackIcon);
        // 获取标题控件
        mTitle = findViewById(R.id.title);
        // 获取右边按钮控件
        mRightText = findViewById(R.id.rightText);
        mRightIcon = findViewById(R.id.rightIcon);
        mRight2Icon = findViewById(R.id.right2Icon);
        mRight2Text = findViewById(R.id.right2TextView);
        mLeftRelativeLayout = findViewById(R.id.leftRelativeLayout);
        mRightRelativeLayout = findViewById(R.id.rightRelativeLayout);
        mRight2RelativeLayout = findViewById(R.id.right2RelativeLayout);
        //让Toolbar替换原本的action_bar
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        isBack = true;
        mLeftRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBlackClick(v);
            }
        });
        mRightRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the single right slot and the image-and-text slot send their clicks to
                // onRightButtonClick.
                onRightButtonClick(v);
            }
        });

        mRight2RelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRightButtonClick(v);
            }
        });
    }

    public void hideToolBar() {
        if (mToolbar != null) {
            mToolbar.setVisibility(View.GONE);
        }
    }

    /**
     * toolbar 右按钮点击事件,子类可继承重写
     */
    protected void onRightClick(View v) {

    }

    /**
     * A null title is ignored. Clearing the compound drawables shows the text without any icon.
     */
    public void setLeftButtonText(CharSequence stringTitle) {
        if (stringTitle != null) {
            mLeftText.setVisibility(View.VISIBLE);
            mLeftText.setText(stringTitle);
            mLeftText.setCompoundDrawables(null, null, null, null);
        }
    }

    public void setLeftButtonText(int titleId) {
        if (titleId != 0) {
            mLeftText.setVisibility(View.VISIBLE);
            mLeftText.setText(titleId);
            mLeftText.setCompoundDrawables(null, null, null, null);
        }
    }

    public void setLeftButtonHide() {
        if (mLeftText != null) {
            mLeftText.setVisibility(View.GONE);
        }
        if (mLeftImageView != null) {
            mLeftImageView.setVisibility(View.GONE);

        }
    }



    public void setLeftButtonBackground(int id) {
        if (id != 0) {
            mLeftText.setVisibility(View.VISIBLE);
            mLeftText.setBackgroundResource(id);
        }
    }

    public void setLeftButtonResource(int resId) {
        if (resId != 0) {
            mLeftImageView.setVisibility(View.VISIBLE);
            mLeftImageView.setImageResource(resId);
        }
    }

    public void setInputMethodManagerContral(boolean isControl) {
        this.mIsControl = isControl;
    }

    /**
     * The text and the icon share the right slot, so showing the text hides the icon. The resource
     * variants below do the reverse.
     */
    public void setRightButtonText(CharSequence title) {
        if (title != null) {
            mRightText.setVisibility(View.VISIBLE);
            mRightRelativeLayout.setVisibility(View.VISIBLE);
            mRightIcon.setVisibility(View.GONE);
            mRightText.setText(title);
            mRightText.setCompoundDrawables(null, null, null, null);
        }
    }

    public void setRightButtonText(int resId) {
        if (resId != 0) {
            mRightText.setVisibility(View.VISIBLE);
            mRightRelativeLayout.setVisibility(View.VISIBLE);
            mRightIcon.setVisibility(View.GONE);
            mRightText.setText(resId);
            mRightText.setCompoundDrawables(null, null, null, null);
        }
    }

    private void setRightButtonBackground(int background) {
        if (background != 0) {
            mRightIcon.setVisibility(View.VISIBLE);
            mRightRelativeLayout.setVisibility(View.VISIBLE);
            mRightText.setVisibility(View.GONE);
            mRightIcon.setBackgroundResource(background);
        }
    }

    public void setRightButtonResource(int resId) {
        if (resId != 0) {
            mRightIcon.setVisibility(View.VISIBLE);
            mRightRelativeLayout.setVisibility(View.VISIBLE);
            mRightText.setVisibility(View.GONE);
            mRightIcon.setImageResource(resId);
        }
    }

    /**
     * Switches the right side from the single slot to the icon-plus-text slot. If either argument
     * is 0, only the second slot is hidden and the first slot is left as it is.
     */
    public void setRightButtonImageAndText(int drawableId, int textId) {
        if (drawableId != 0 && textId != 0) {
            mRightRelativeLayout.setVisibility(View.GONE);
            mRight2RelativeLayout.setVisibility(View.VISIBLE);
            mRight2Icon.setBackgroundResource(drawableId);
            mRight2Text.setText(textId);
        } else {
            mRight2RelativeLayout.setVisibility(View.GONE);
        }
    }

    public void setRightButtonImageAndText(int drawableId, String text) {
        if (drawableId != 0 && text != null) {
            mRightRelativeLayout.setVisibility(View.GONE);
            mRight2RelativeLayout.setVisibility(View.VISIBLE);
            mRight2Icon.setBackgroundResource(drawableId);
            mRight2Text.setText(text);
        } else {
            mRight2RelativeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * toolbar 右按钮点击事件,子类可继承重写
     */
    protected void onRightButtonClick(View v) {

    }

    /**
     * 获取ToolBar的Title控件
     */
    public TextView getToolbarTitle() {
        return mTitle;
    }

    public TextView getRightTitle() {
        return mRightText;
    }

    /**
     * 设置ToolBar的Title
     */
    public void setToolBarTitle(CharSequence title) {
        // When the layout has no custom title view, the title falls back to the toolbar's own
        // title. The toolbar is then set as the action bar again.
        if (mTitle != null) {
            mTitle.setText(title);
        } else {
            getToolbar().setTitle(title);
            setSupportActionBar(getToolbar());
        }
    }

    /**
     * 设置ToolBar的Title
     */
    public void setToolBarTitle(int titleId) {
        if (mTitle != null) {
            mTitle.setText(titleId);
        } else {
            getToolbar().setTitle(titleId);
            setSupportActionBar(getToolbar());
        }
    }

    /**
     * 设置toolbar的颜色
     */
    public void setToolBarColor(int color) {
        if (mToolbar != null)
            mToolbar.setBackgroundColor(color);
    }

    /**
     * 获取ToolBar
     */
    public Toolbar getToolbar() {
        // Looks the toolbar up again each time instead of returning the field cached in
        // initToolBar.
        return findViewById(R.id.toolbar);
    }

    public void setIsBack(boolean isBack) {
        this.isBack = isBack;
    }

    /**
     * 关闭除栈顶activity外的所有activity
     */
    public void clearTask() {
        // Iterates over a copy, because finish() removes each screen from mActivitys during the
        // loop. With [A, B, C], A and B are finished and C stays.
        List<Activity> copy = new ArrayList<>(mActivitys);
        int size = copy.size();
        if (size > 1) {
            for (int i = 0; i < size - 1; i++) {
                copy.get(i).finish();
            }
        }
    }

    public static void stopApp() {
        List<Activity> copy = new ArrayList<>(mActivitys);
        for (Activity activity : copy) {
            activity.finish();
        }
        // Clearing the list also drops any entries that finish() did not remove.
        mActivitys.clear();
    }

    public void removeTopActivity() {
        if (mActivitys.size() > 1) {
            // Finishes the newest tracked screen only when at least one other screen would remain.
            mActivitys.get(mActivitys.size() - 1).finish();
        }
    }

    /**
     * 清除除第一个activity外的所有activity
     */
    public void backToRootActivity() {
        List<Activity> copy = new ArrayList<>(mActivitys);
        int size = copy.size();
        if (size > 1) {
            // Keeps index 0 and finishes the rest. With [A, B, C], B and C are finished, so
            // mActivitys.get(0) below is still A.
            for (int i = 1; i < size; i++) {
                copy.get(i).finish();
            }
            // Stores the root screen's title as an extra on this screen's intent.
            getIntent().putExtra("com.dortevex.EXTRA_TITLE", mActivitys.get(0).getTitle());
        }
    }

    public Activity getTopActivity() {
        if (mActivitys.size() > 0)
            return mActivitys.get(mActivitys.size() - 1);

        return null;
    }

    public Activity getPreviousActivity() {
        if (mActivitys.size() > 1) {
            // Second-to-last in creation order. Returns null unless at least two screens are
            // tracked.
            return mActivitys.get(mActivitys.size() - 2);
        }

        return null;
    }

    public static void setStatusBar(Activity activity) {
        // The light status bar is applied only on API 23 (M) and later. Older versions keep the
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarUtil.setLightStatusBar(activity, true);
        }
    }

    public void runOnBackgroundThread(Runnable runnable) {
        Async.run(runnable);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The event is dispatched first, so views handle the tap (for example, focus moving to a
        // tapped field) before the keyboard check runs.
        boolean b = super.dispatchTouchEvent(ev);
        // 获得当前得到焦点的View，并判断是否是EditText
        // 点击界面使得键盘隐藏
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            View v = getCurrentFocus();
            // Checked only on ACTION_UP, and skipped when setInputMethodManagerContral(false) has
            // turned it off.
            if (mIsControl) {
                if (needHideKeyboard(v, ev)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // This is reached only when needHideKeyboard returned true, which means v is a
                    // non-null EditText.
                    imm.hideSoftInputFromWindow(v.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);

                }
            }
        }
        return b;
    }

    // 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘，因为当用户点击EditText时则不能隐藏
    private boolean needHideKeyboard(View v, MotionEvent ev) {
        boolean result = false;
        // A null or non-EditText focus fails instanceof, so the keyboard is left alone.
        if (v instanceof EditText) {
            int[] location = {0, 0};

            v.getLocationInWindow(location);
            int left = location[0];
            int top = location[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();

            // 点击的是输入框区域时不隐藏，保留点击EditText的事件
            result = !(ev.getX() > left && ev.getX() < right && ev.getY() > top && ev.getY() < bottom);
        }
        return result;

    }
}
