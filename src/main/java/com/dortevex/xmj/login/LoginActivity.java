/*
 * Hosts a login screen that swaps between a login and a register fragment inside one container,
 * driven by two tab headers. Both tabs are created lazily and kept in mFragments, and switching
 * shows the chosen one and hides the rest instead of replacing them. Fragments are tagged
 * "login_fg" and "register_fg" so that after recreation they can be found again in the
 * FragmentManager. A GO_TO_LOGIN broadcast sends the screen back to the login tab. It is
 * registered in onCreate and unregistered in onDestroy. The static MyApplication.IS_LOGIN_OUT flag
 * triggers a one-time dialog in onResume.
 */
package com.dortevex.xmj.login;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.MyApplication;
import com.dortevex.xmj.widget.MsgTipDialog;

import java.util.ArrayList;

public class LoginActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Broadcast action handled by mRecever. A broadcast with it moves the screen to the login tab
     * only while the receiver is registered, from onCreate through onDestroy.
     */
    public static final String GO_TO_LOGIN = "com.dortevex.xmj.GO_TO_LOGIN";

    private RelativeLayout mLoginRelativeLayout;
    private TextView mLoginTextView;
    private View mLoginView;
    private RelativeLayout mRegisterRelativeLayout;
    private TextView mRegisterTextView;
    private View mRegisterView;
    private RelativeLayout mFragmentRelativeLayout;

    /**
     * Fragments currently added to fragmentRelativeLayout, matched by instanceof when switching
     * tabs. New ones are appended only when no fragment of that type is present yet.
     */
    private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
    private FragmentManager mFragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // 在5.0及以上实现状态栏透明
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // LAYOUT_FULLSCREEN lets the layout draw under the status bar and LAYOUT_STABLE keeps
            // the insets from shifting. With the transparent color below, the content shows
            // through the status bar.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        hideToolBar();

        // This is sent on every onCreate, including recreation after a configuration change, not
        // just on the first launch.
        sendBroadcast(new Intent("com.dortevex.xmj.INIT_RONGIM_LISTENER"));

        //绑定id
        mLoginRelativeLayout = (RelativeLayout) findViewById(R.id.loginRelativeLayout);
        mLoginTextView = (TextView) findViewById(R.id.loginTextView);
        mLoginView = findViewById(R.id.loginView);
        mRegisterRelativeLayout = (RelativeLayout) findViewById(R.id.registerRelativeLayout);
        mRegisterTextView = (TextView) findViewById(R.id.registerTextView);
        mRegisterView = findViewById(R.id.registerView);
        mFragmentRelativeLayout = (RelativeLayout) findViewById(R.id.fragmentRelativeLayout);

        mLoginRelativeLayout.setOnClickListener(this);
        mRegisterRelativeLayout.setOnClickListener(this);

        mFragmentManager = getFragmentManager();
        //Fragment初始化
        if(savedInstanceState == null) {
            LoginFragment fragment = new LoginFragment();
            mFragments.add(fragment);
            // replace clears whatever sits in the container before adding the login fragment. The
            // tag must match the one looked up in the restore branch below.
            mFragmentManager.beginTransaction().replace(R.id.fragmentRelativeLayout, fragment, "login_fg").commit();
        } else {
            // mFragments is a new, empty list in every instance, so the fragments restored by the
            // FragmentManager are looked up by tag and tracked again before the loop below.
            Fragment restoredLogin = mFragmentManager.findFragmentByTag("login_fg");
            if(restoredLogin != null) {
                mFragments.add(restoredLogin);
            }
            Fragment restoredRegister = mFragmentManager.findFragmentByTag("register_fg");
            if(restoredRegister != null) {
                mFragments.add(restoredRegister);
            }
            Fragment currentFragment = null;
            // Shows the restored login fragment and hides a restored register fragment, so the
            // screen always reopens on the login tab.
            for (int i = 0; i < mFragments.size(); i ++) {
                Fragment fragment = mFragments.get(i);
                if(fragment instanceof LoginFragment) {
                    currentFragment = fragment;
                    mFragmentManager.beginTransaction().show(fragment).commit();
                } else {
                    mFragmentManager.beginTransaction().hide(fragment).commit();
                }
            }
            // Nothing tagged "login_fg" was restored, so a fresh login fragment is added next to
            // any restored register fragment, which stays hidden.
            if(currentFragment == null) {
                LoginFragment fragment = new LoginFragment();
                mFragments.add(fragment);
                mFragmentManager.beginTransaction().add(R.id.fragmentRelativeLayout, fragment, "login_fg").commit();
            }
        }
        // Sets the tab headers to match the login fragment shown above: the login title gets the
        // highlight color and its indicator is visible, while the register header is dimmed.
        mLoginTextView.setTextColor(0xff075ea2);
        mLoginView.setVisibility(View.VISIBLE);
        mRegisterTextView.setTextColor(0xff889cb4);
        mRegisterView.setVisibility(View.GONE);

        IntentFilter loginFilter = new IntentFilter();
        loginFilter.addAction(GO_TO_LOGIN);
        // Registered on every onCreate. The matching unregisterReceiver in onDestroy keeps the
        // receiver from outliving this instance.
        registerReceiver(mRecever, loginFilter);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is static and shared across the app. It is cleared before the dialog is shown,
        // so one logout notice produces one dialog even if the activity resumes again.
        if(MyApplication.IS_LOGIN_OUT) {
            MyApplication.IS_LOGIN_OUT = false;
            showLoginOutMsgDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the registerReceiver call in onCreate.
        unregisterReceiver(mRecever);
    }

    @Override
    public void onClick(View v) {
        // Both headers are reset to the dimmed state first, so only the clicked header ends up
        // highlighted.
        mLoginTextView.setTextColor(0xff889cb4);
        mLoginView.setVisibility(View.GONE);
        mRegisterTextView.setTextColor(0xff889cb4);
        mRegisterView.setVisibility(View.GONE);

        if(v.getId() == R.id.loginRelativeLayout) {
            mLoginTextView.setTextColor(0xff075ea2);
            mLoginView.setVisibility(View.VISIBLE);
        }else if(v.getId() == R.id.registerRelativeLayout) {
            mRegisterTextView.setTextColor(0xff075ea2);
            mRegisterView.setVisibility(View.VISIBLE);
        }
        // Each show or hide is its own committed transaction. A fragment is created only the first
        // time its tab is chosen.
        switch (v.getId()) {
            case R.id.loginRelativeLayout:
                Fragment currentFragment = null;
                for (int i = 0; i < mFragments.size(); i ++) {
                    Fragment fragment = mFragments.get(i);
                    if(fragment instanceof LoginFragment) {
                        currentFragment = fragment;
                        mFragmentManager.beginTransaction().show(fragment).commit();
                    } else {
                        mFragmentManager.beginTransaction().hide(fragment).commit();
                    }
                }
                if(currentFragment == null) {
                    LoginFragment fragment = new LoginFragment();
                    mFragments.add(fragment);
                    mFragmentManager.beginTransaction().add(R.id.fragmentRelativeLayout, fragment, "login_fg").commit();
                }
                break;
            case R.id.registerRelativeLayout:
                // currentFragment was declared in the previous case. The whole switch body is one
                // scope, so it is in scope here but never initialized in this path, which is why
                // it is assigned before use.
                currentFragment = null;
                for (int i = 0; i < mFragments.size(); i ++) {
                    Fragment fragment = mFragments.get(i);
                    if(fragment instanceof RegisterFragment) {
                        currentFragment = fragment;
                        mFragmentManager.beginTransaction().show(fragment).commit();
                    } else {
                        mFragmentManager.beginTransaction().hide(fragment).commit();
                    }
                }
                // With mFragments = [LoginFragment], the first Register click hides the login
                // fragment, finds no RegisterFragment, and adds one tagged "register_fg", leaving
                // [Login, Register]. Later clicks only toggle visibility.
                if(currentFragment == null) {
                    RegisterFragment fragment = new RegisterFragment();
                    mFragments.add(fragment);
                    mFragmentManager.beginTransaction().add(R.id.fragmentRelativeLayout, fragment, "register_fg").commit();
                }
                break;
        }
    }

    /**
     * Runs the same show/hide/add steps as the login tab click, plus the header reset, so a
     * broadcast puts the screen in the same state as tapping the login tab.
     */
    private BroadcastReceiver mRecever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registered in onCreate lists only GO_TO_LOGIN, and this check repeats
            // that match, ignoring case.
            if(intent.getAction().equalsIgnoreCase(GO_TO_LOGIN)) {
                mLoginTextView.setTextColor(0xff075ea2);
                mLoginView.setVisibility(View.VISIBLE);
                mRegisterTextView.setTextColor(0xff889cb4);
                mRegisterView.setVisibility(View.GONE);
                Fragment currentFragment = null;
                for (int i = 0; i < mFragments.size(); i ++) {
                    Fragment fragment = mFragments.get(i);
                    if(fragment instanceof LoginFragment) {
                        currentFragment = fragment;
                        mFragmentManager.beginTransaction().show(fragment).commit();
                    } else {
                        mFragmentManager.beginTransaction().hide(fragment).commit();
                    }
                }
                if(currentFragment == null) {
                    LoginFragment fragment = new LoginFragment();
                    mFragments.add(fragment);
                    mFragmentManager.beginTransaction().add(R.id.fragmentRelativeLayout, fragment, "login_fg").commit();
                }
            }
        }
    };

    /**
     * Message: the account has been logged in on another phone, so change the password or log in
     * again. Both buttons only dismiss the dialog and leave the screen as it is.
     */
    private void showLoginOutMsgDialog() {
        MsgTipDialog dialog = new MsgTipDialog(this, new MsgTipDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(Dialog dialog, String content) {
                dialog.dismiss();
            }
        }, "当前账号已在其他手机登录，请修改密码或者重新登录");
        dialog.show();
    }
}
