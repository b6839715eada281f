/*
 * Drives the login screen's register fragment with Robolectric: the tests open it by tag, type the
 * phone, password and code, and request an SMS code. They read back the code through smsCode and
 * check the toasts and the shared mUser. A wrong code is refused before the right one registers,
 * and a number that already has an account gets no code.
 */
package com.dortevex.xmj.login;

import android.view.View;

import com.dortevex.xmj.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class RegisterFragmentTest extends AccountTestBase {

    @Test
    public void aWrongCodeIsRefusedAndTheRightOneRegistersAndSignsIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.registerRelativeLayout).performClick();
        // Runs the pending fragment transaction so findFragmentByTag can find "register_fg" and
        // its view exists.
        shadowOf(getMainLooper()).idle();
        View form = login.getFragmentManager().findFragmentByTag("register_fg").getView();
        type(form, R.id.phoneEditText, "13800000020");
        type(form, R.id.pwdEditText, "abc123");
        form.findViewById(R.id.codeRelativeLayout).performClick();
        String code = smsCode("13800000020");
        // Submitting only after the code request has stored a verify id on mUser keeps the refusal
        // about the code, not a missing request.
        await(() -> mUser.getVerifyid());

        // Always picks a six-digit code unlike the real one: a real "000000" gives "111111", any
        // other gives "000000".
        type(form, R.id.codeEditText, code.equals("000000") ? "111111" : "000000");
        // Clears earlier toasts, so the awaited text can only come from this tap.
        ShadowToast.reset();
        form.findViewById(R.id.registerButton).performClick();
        assertEquals("Wrong verification code", await(ShadowToast::getTextOfLatestToast));

        type(form, R.id.codeEditText, code);
        form.findViewById(R.id.registerButton).performClick();
        // A successful registration signs in and finishes the login activity.
        await(login::isFinishing);
        assertEquals("13800000020", mUser.getUsername());
        assertNotNull(mUser.getUserToken());
    }

    @Test
    public void aPhoneNumberWithAnAccountGetsNoCode() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.registerRelativeLayout).performClick();
        shadowOf(getMainLooper()).idle();
        View form = login.getFragmentManager().findFragmentByTag("register_fg").getView();
        type(form, R.id.phoneEditText, "13800000001");
        form.findViewById(R.id.codeRelativeLayout).performClick();
        // No password is typed here; the request for 13800000001 is refused with this toast.
        assertEquals("This phone number already has an account", await(ShadowToast::getTextOfLatestToast));
    }
}
