/*
 * Tests WeChat sign-in from the login screen. WeChat's answer reaches the app through
 * WXEntryActivity. An account the server does not know is sent to WxLoginGetCodeActivity to bind a
 * phone with an SMS code. A known account is signed in without that step. Both tests end by
 * checking mUser and that the login activity finishes.
 */
package com.dortevex.xmj.login;

import android.content.Intent;

import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.MyApplication;
import com.dortevex.xmj.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Sign-in with WeChat: LoginFragment, the WeChat stand-in answering through WXEntryActivity, WxLoginGetCodeActivity. */
public class WxLoginTest extends AccountTestBase {

    /** Taps WeChat sign-in and lets WeChat's answer reach the app. */
    private LoginActivity signInWithWeChat() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.wxLoginRelativeLayout).performClick();
        // nextScreen gives the intent the login screen started; Robolectric does not launch it, so
        // the helper checks its target and builds it.
        Intent answer = nextScreen(login);
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        // Building WXEntryActivity with that same intent carries the answer into the app; the
        // login activity is returned for later checks.
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        return login;
    }

    @Test
    public void anUnknownAccountBindsAPhoneWithAnSmsCodeThenIsSignedIn() throws Exception {
        LoginActivity login = signInWithWeChat();
        // An unknown account is sent on to the phone-binding screen.
        Intent bind = nextScreen(login);
        assertEquals(WxLoginGetCodeActivity.class.getName(), bind.getComponent().getClassName());

        WxLoginGetCodeActivity activity = Robolectric.buildActivity(WxLoginGetCodeActivity.class, bind).setup().get();
        type(activity, R.id.phoneEditText, "13800000011");
        activity.findViewById(R.id.codeRelativeLayout).performClick();
        type(activity, R.id.codeEditText, smsCode("13800000011"));
        // The register tap waits until the code request has set a verify id, as in the phone
        // registration test.
        await(() -> mUser.getVerifyid());
        activity.findViewById(R.id.registerButton).performClick();
        await(activity::isFinishing);
        // Binding finishes the binding screen and also the login screen underneath it.
        assertTrue(await(login::isFinishing));
        assertEquals("13800000011", mUser.getUsername());
        // MyApplication.IS_WX_LOGIN is a static flag, so it records that this sign-in came through
        // WeChat.
        assertTrue(MyApplication.IS_WX_LOGIN);
    }

    @Test
    public void aKnownAccountIsSignedInAtOnce() throws Exception {
        // SendAuth.sAccount is static and outlives the test; the old value is kept for the finally
        // block.
        String phoneAccount = SendAuth.sAccount;
        // An account id the server already links to 13800000001, so no phone binding is asked for.
        SendAuth.sAccount = "oWxSeed01";
        try {
            LoginActivity login = signInWithWeChat();
            assertTrue(await(login::isFinishing));
            assertEquals("13800000001", mUser.getUsername());
            assertNotNull(mUser.getUserToken());
        } finally {
            SendAuth.sAccount = phoneAccount;
        }
    }
}
