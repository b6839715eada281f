// Phone stand-in: the host's part only (a phone to run the app on). It runs PhoneSession under
// Robolectric through JUnitCore; the session starts the server stand-in and takes typed commands.
package com.dortevex.phone;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Started by {@code mvn -q test-compile exec:java}. Exits the JVM when the session ends, as the
 * app's OkHttp threads would keep it alive.
 */
public class Phone {

    public static void main(String[] args) {
        // The build has no pre-instrumented android-all, as for the tests (see surefire's argLine).
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // The phone keeps the time of the seeded places and times: Shenzhen's.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Shanghai"));
        Result result = new JUnitCore().run(PhoneSession.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
