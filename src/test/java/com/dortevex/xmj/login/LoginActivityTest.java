/*
 * Tests LoginActivity: a right password signs in, saves the token and user id and opens the main
 * screen for the account's role. A wrong password leaves the user signed out on the same screen.
 * An empty or ten-digit phone number gets its own toast. After recreation, the fragment container
 * holds one fragment, not two.
 */
package com.dortevex.xmj.login;

import android.view.ViewGroup;

import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.InvestorNewMainActivity;
import com.dortevex.xmj.activity.NormalNewMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginActivityTest extends AccountTestBase {

    @Test
    public void rightPasswordSignsInAndOpensTheRoleMainScreen() throws Exception {
        Robolectric.buildActivity(NormalNewMainActivity.class).setup();
        LoginActivity login = signIn("13800000002", "123456");
        // 13800000002 is an investor account, so it gets InvestorNewMainActivity and user id 1002,
        // and the login screen finishes.
        assertEquals(InvestorNewMainActivity.class.getName(), nextScreen(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertNotNull(mUser.getUserToken());
        assertEquals("1002", mUser.getUserId());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        LoginActivity login = signIn("13800000001", "654321");
        // The error toast comes after the server answers, so it is awaited. The token stays null
        // and the screen stays open.
        assertEquals(login.getString(R.string.login_login_analysis_error), await(ShadowToast::getTextOfLatestToast));
        assertNull(mUser.getUserToken());
        assertFalse(login.isFinishing());
    }

    @Test
    public void emptyOrMalformedPhoneIsRefusedBeforeAsking() {
        String empty = RuntimeEnvironment.getApplication().getString(R.string.login_input_phone_tip);
        signIn("", "123456");
        assertEquals(empty, ShadowToast.getTextOfLatestToast());
        // Ten digits, one short of a full number, get the phone-format toast. It is read right
        // away, with no wait.
        signIn("1380000000", "123456");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_phone_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void afterRecreationTheScreenHoldsOneFragment() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        login.recreate();
        // If recreation added a fragment on top of the restored one, the container would hold two
        // children.
        assertEquals(1, ((ViewGroup) login.get().findViewById(R.id.fragmentRelativeLayout)).getChildCount());
    }
}
