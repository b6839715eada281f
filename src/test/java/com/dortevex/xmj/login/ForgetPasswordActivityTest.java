/*
 * Tests ForgetPasswordActivity, used both signed out and signed in. reset() asks for an SMS code,
 * reads it back from the printed output, waits until the user holds a verify id, and then submits
 * the new password. The screen shows its success for a second, so each test steps the main looper
 * clock forward while it waits for the next screen. The tests also cover an unknown phone and
 * passwords refused before anything is sent.
 */
package com.dortevex.xmj.login;

import com.dortevex.xmj.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ForgetPasswordActivityTest extends AccountTestBase {

    /** Asks for a code for the phone, types it and the new password, and taps "next". */
    private void reset(ForgetPasswordActivity activity, String phone, String password) throws Exception {
        type(activity, R.id.phoneEditText, phone);
        activity.findViewById(R.id.codeTipTextView).performClick();
        type(activity, R.id.codeEditText, smsCode(phone));
        // Waits until mUser holds the verify id, so next is tapped only after the code request has
        // been answered.
        await(() -> mUser.getVerifyid());
        type(activity, R.id.pwdEditText, password);
        activity.findViewById(R.id.nextButton).performClick();
    }

    /** The screen shows its success for a second before it goes on. */
    private static void waitASecond() {
        // Moving the paused main looper's clock forward runs the delayed step that follows the
        // success message.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void resetWithAnSmsCodeThenSignInWithTheNewPassword() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgetRelativeLayout).performClick();
        ForgetPasswordActivity activity = Robolectric.buildActivity(ForgetPasswordActivity.class, nextScreen(login)).setup().get();
        reset(activity, "13800000001", "654321");
        // Each poll moves the clock a second, so the delayed finish runs whenever the reset answer
        // arrives.
        await(() -> {
            waitASecond();
            return activity.isFinishing();
        });

        // The new password signing in is what shows that the reset took effect.
        assertTrue(await(signIn("13800000001", "654321")::isFinishing));
        assertNotNull(mUser.getUserToken());
    }

    @Test
    public void signedInTheSameScreenChangesThePasswordAndSignsOut() throws Exception {
        signIn("13800000001", "123456");
        await(() -> mUser.getUserToken());
        ForgetPasswordActivity activity = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        reset(activity, "13800000001", "654321");
        // Signed in, the reset ends by starting LoginActivity. It also clears the token and the
        // stored password and sets isToMain.
        assertEquals(LoginActivity.class.getName(), await(() -> {
            waitASecond();
            return shadowOf(activity).getNextStartedActivity();
        }).getComponent().getClassName());
        assertNull(mUser.getUserToken());
        assertNull(mUser.getPassword());
        assertTrue(mUser.isToMain());
    }

    @Test
    public void anUnknownPhoneGetsNoCodeAndBadPasswordsAreRefused() throws Exception {
        ForgetPasswordActivity activity = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        type(activity, R.id.phoneEditText, "13800000099");
        activity.findViewById(R.id.codeTipTextView).performClick();
        // A phone number with no account gets a toast instead of a code.
        assertEquals("This phone number has no account", await(ShadowToast::getTextOfLatestToast));

        type(activity, R.id.phoneEditText, "13800000001");
        // A five-character password and a password with Chinese characters are each refused with
        // their own toast.
        type(activity, R.id.pwdEditText, "12345");
        activity.findViewById(R.id.nextButton).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_phone_register_pwd_error), ShadowToast.getTextOfLatestToast());
        type(activity, R.id.pwdEditText, "密码123456");
        activity.findViewById(R.id.nextButton).performClick();
        assertEquals("密码不能包含中文", ShadowToast.getTextOfLatestToast());
    }
}
