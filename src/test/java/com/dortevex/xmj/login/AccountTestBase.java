/*
 * Gives the account tests their shared steps: capturing what the program prints so SMS codes can
 * be read back, typing into fields, and signing in through LoginActivity. Before each test,
 * System.out is replaced by a stream that writes each byte both to the old stream and to a buffer,
 * and the old stream is put back after each test. smsCode searches that buffer for the last code
 * printed for a phone number, waiting until one appears.
 */
package com.dortevex.xmj.login;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.dortevex.xmj.R;
import com.dortevex.xmj.ServerTestBase;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Base of the account tests: the SMS codes the server stand-in prints, and signing in on LoginActivity. */
public abstract class AccountTestBase extends ServerTestBase {

    /**
     * Everything printed during the test, searched by smsCode. It is locked on itself because
     * printing and reading can happen on different threads.
     */
    private final ByteArrayOutputStream mConsole = new ByteArrayOutputStream();
    private PrintStream mOut;

    @Before
    public void watchConsole() {
        // Kept so output still reaches the console and can be restored after the test.
        mOut = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                mOut.write(b);
                synchronized (mConsole) {
                    mConsole.write(b);
                }
            }
        }, true));
    }

    @After
    public void restoreConsole() {
        // Putting the saved stream back keeps later test classes from writing into this test's
        // buffer.
        System.setOut(mOut);
    }

    /** The last SMS code the server stand-in printed for the phone number. */
    protected String smsCode(final String phone) throws Exception {
        // Repeats the search until a code turns up, so a code printed after the request was sent
        // is still found.
        return await(() -> {
            String code = null;
            synchronized (mConsole) {
                // Only six-digit codes for exactly this phone match. The loop keeps the last
                // match, so after a second request the newer code wins.
                Matcher m = Pattern.compile("SMS to " + phone + ": your verification code is (\\d{6})").matcher(mConsole.toString());
                while (m.find()) {
                    code = m.group(1);
                }
            }
            return code;
        });
    }

    protected static void type(Activity activity, int id, String text) {
        // The window's decor view holds the whole layout, fragments included, so ids inside a
        // fragment are found too.
        type(activity.getWindow().getDecorView(), id, text);
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Opens LoginActivity and taps "login" with the phone number and password. */
    protected static LoginActivity signIn(String phone, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.phoneEditText, phone);
        type(login, R.id.pwdEditText, password);
        login.findViewById(R.id.loginButton).performClick();
        return login;
    }
}
