package com.dortevex.xmj;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.ble.ble.BleService;
import com.dortevex.life.user.User;
import com.dortevex.server.StandInServer;
import com.dortevex.xmj.activity.MyApplication;
import com.dortevex.xmj.api.ServiceApi;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the server stand-in on a free port, the client pointed at it, and a
 * fresh user store.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    protected StandInServer mServer;
    protected User mUser;
    /**
     * Calls of earlier tests still under way: one can stay blocked for good, committing preferences
     * through the looper of a test that has ended. The waits for this test's calls skip them.
     */
    private static java.util.List<okhttp3.Call> sEarlierCalls = new java.util.ArrayList<>();

    @Before
    public void startServer() throws Exception {
        sEarlierCalls = runningCalls();
        mServer = StandInServer.start(0);
        ServiceApi.sPort = mServer.port();
        // User keeps the first application's preferences in a static; each test has a new one.
        Field instance = User.class.getDeclaredField("mUser");
        instance.setAccessible(true);
        instance.set(null, null);
        mUser = User.get(RuntimeEnvironment.getApplication());
        // The app variant as a new launch has it (a test may have set the old one).
        MyApplication.IS_NEW_APP = true;
        // The BLE service, for the screens that bind it.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                Robolectric.setupService(BleService.class).onBind(null));
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    protected void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Runs the main looper until the condition holds, as the server answers on other threads. */
    protected static <T> T await(Callable<T> condition) throws Exception {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = condition.call();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** Waits until no call of the app's client is under way, then runs what their answers posted. */
    protected static void awaitQuiet() throws Exception {
        // Until what the answers posted has started no further call.
        do {
            await(() -> !calling());
            shadowOf(Looper.getMainLooper()).idle();
        } while (calling());
    }

    /**
     * Runs the app's clock on by the time once the calls of the app's client under way have
     * answered, so that the app's timers do not outrun the server's answer on a busy machine.
     */
    protected static void tick(long millis) throws Exception {
        await(() -> !calling());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /**
     * Runs the app's clock on, 50 ms a step, while the servers answer in real time, until the
     * condition holds (its result) or the steps run out (null).
     */
    protected static <T> T run(Callable<T> condition, int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            tick(50);
            T result = condition.call();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(5);
        }
        return null;
    }

    /** Whether a call that this test's app made is under way. */
    private static boolean calling() throws Exception {
        return !sEarlierCalls.containsAll(runningCalls());
    }

    private static java.util.List<okhttp3.Call> runningCalls() throws Exception {
        Field client = ServiceApi.class.getDeclaredField("sClient");
        client.setAccessible(true);
        return ((OkHttpClient) client.get(null)).dispatcher().runningCalls();
    }

    /** The next screen of the app that the activity opens (the system's permission request is not one). */
    protected static Intent nextScreen(final Activity activity) throws Exception {
        return await(new Callable<Intent>() {
            @Override
            public Intent call() {
                Intent next;
                while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
                    if (next.getComponent() != null) {
                        return next;
                    }
                }
                return null;
            }
        });
    }
}
