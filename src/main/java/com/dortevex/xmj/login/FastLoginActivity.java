/*
 * Screen for logging in with a phone number and a verification code. onCreate sets the toolbar,
 * inflates the layout and binds the phone field, code field, code tip label and login button. It
 * then registers the activity as click listener for the tip label and the button, and onClick
 * branches on the clicked view's id.
 */
package com.dortevex.xmj.login;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.xmj.R;

public class FastLoginActivity  extends BaseActivity implements View.OnClickListener {
    private EditText mPhoneEditText; /*!< 电话号码输入框*/
    private EditText mCodeEditText; /*!< 验证码输入框*/
    private TextView mCodeTipTextView;/*!< 获取验证码提示*/
    private Button mLoginButton;/*!< 登录按钮*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolBarTitle(R.string.fast_login_title);
        setToolBarColor(android.R.color.white);

        setContentView(R.layout.activity_fast_login);

        mPhoneEditText = (EditText) findViewById(R.id.phoneEditText);
        mCodeEditText = (EditText) findViewById(R.id.codeEditText);
        mCodeTipTextView = (TextView) findViewById(R.id.codeTipTextView);
        mLoginButton = (Button) findViewById(R.id.loginButton);

        // Only the tip label and the login button get listeners. The two edit texts are meant to
        // be read, not clicked.
        mCodeTipTextView.setOnClickListener(this);
        mLoginButton.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        // The view id tells which of the two registered views was tapped. Any other id falls
        // through the switch with no action.
        switch (v.getId()) {
            case R.id.codeTipTextView: // 点击获取验证码
                break;
            case R.id.loginButton: // 点击登录

                break;
        }
    }
}
