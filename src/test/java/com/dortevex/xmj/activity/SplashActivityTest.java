package com.dortevex.xmj.activity;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import android.support.v4.view.ViewPager;

import com.dortevex.life.user.User;
import com.dortevex.server.StandInServer;
import com.dortevex.xmj.R;
import com.dortevex.xmj.api.ServiceApi;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private StandInServer mServer;
    private User mUser;

    @Before
    public void setUp() throws Exception {
        mServer = StandInServer.start(0);
        ServiceApi.sPort = mServer.port();
        // User keeps the first application's preferences in a static; each test has a new one.
        Field instance = User.class.getDeclaredField("mUser");
        instance.setAccessible(true);
        instance.set(null, null);
        mUser = User.get(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private void grantStorage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Runs the main looper until the splash opens a screen, as the server answers on its own
     * thread; the system's permission request is not a screen of the app.
     */
    private Intent routeOf(SplashActivity splash) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            }
            if (next == null) {
                Thread.sleep(20);
            }
        }
        return null;
    }

    private String launchAndRoute() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = routeOf(splash);
        assertNotNull("the splash routes somewhere", next);
        return next.getComponent().getClassName();
    }

    @Test
    public void firstLaunchAsksForStorageThenShowsWelcomeWhoseButtonOpensNormalMain() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(shadowOf(splash).getNextStartedActivity().getComponent());
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);

        grantStorage();
        splash.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(WelcomeActivity.class.getName(), routeOf(splash).getComponent().getClassName());

        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity welcome = controller.get();
        ViewPager pager = welcome.findViewById(R.id.viewPager);
        TextView experience = welcome.findViewById(R.id.experienceTextView);
        pager.setCurrentItem(1);
        assertEquals(View.GONE, experience.getVisibility());
        pager.setCurrentItem(3);
        assertEquals(View.VISIBLE, experience.getVisibility());
        experience.performClick();
        assertEquals(NormalNewMainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(mUser.isWelcome());

        Robolectric.buildActivity(NormalNewMainActivity.class).setup();
        assertEquals(NormalNewMainActivity.class.getName(), launchAndRoute());
    }

    @Test
    public void deniedStorageOffersToContinueWithoutIt() throws Exception {
        mUser.setIsWelcome(true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelRelativeLayout).performClick();
        assertEquals(NormalNewMainActivity.class.getName(), routeOf(splash).getComponent().getClassName());
    }

    @Test
    public void storedCredentialsSignInToTheMainScreenOfTheRole() throws Exception {
        grantStorage();
        mUser.setIsWelcome(true);
        mUser.setUsername("13800000002");
        mUser.setPassword("123456");
        assertEquals(InvestorNewMainActivity.class.getName(), launchAndRoute());
        assertNotNull(mUser.getUserToken());

        mUser.setUsername("13800000001");
        mUser.setPassword("123456");
        assertEquals(NormalNewMainActivity.class.getName(), launchAndRoute());
        assertEquals("13800000001", mUser.getUsername());
    }

    @Test
    public void refusedPasswordClearsTheStoredCredentialsAndOpensNormalMainSignedOut() throws Exception {
        grantStorage();
        mUser.setIsWelcome(true);
        mUser.setUsername("13800000002");
        mUser.setPassword("wrong");
        assertEquals(NormalNewMainActivity.class.getName(), launchAndRoute());
        assertNull(mUser.getUsername());
        assertNull(mUser.getPassword());
        assertNull(mUser.getUserToken());
    }
}
