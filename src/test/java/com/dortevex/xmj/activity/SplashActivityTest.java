/*
 * Robolectric tests of SplashActivity's routing, built on ServerTestBase and its stored user
 * mUser. They cover the first launch: asking for storage, then showing the welcome pages, whose
 * last page leads to the normal main screen. They also cover a denied storage permission and
 * stored credentials that route to the main screen of the account's role. A refused password must
 * clear the stored credentials. launchAndRoute builds a fresh splash and returns the class name of
 * the screen it starts.
 */
package com.dortevex.xmj.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.dortevex.xmj.R;
import com.dortevex.xmj.ServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends ServerTestBase {

    private String launchAndRoute() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = nextScreen(splash);
        // The assertion fails at once if the splash has started no screen.
        assertNotNull("the splash routes somewhere", next);
        return next.getComponent().getClassName();
    }

    @Test
    public void firstLaunchAsksForStorageThenShowsWelcomeWhoseButtonOpensNormalMain() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The first started intent is the permission request, which has no component, so no screen
        // has opened yet.
        assertNull(shadowOf(splash).getNextStartedActivity().getComponent());
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);

        grantStorage();
        // The permissions the splash asked for are answered as granted, after grantStorage has
        // also granted storage to the shadow app.
        splash.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(WelcomeActivity.class.getName(), nextScreen(splash).getComponent().getClassName());

        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity welcome = controller.get();
        ViewPager pager = welcome.findViewById(R.id.viewPager);
        TextView experience = welcome.findViewById(R.id.experienceTextView);
        pager.setCurrentItem(1);
        // The experience button stays hidden on page 1 and shows only on page 3.
        assertEquals(View.GONE, experience.getVisibility());
        pager.setCurrentItem(3);
        assertEquals(View.VISIBLE, experience.getVisibility());
        experience.performClick();
        assertEquals(NormalNewMainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        // Tapping the button stores that the welcome has been seen, so later launches skip it.
        assertTrue(mUser.isWelcome());

        Robolectric.buildActivity(NormalNewMainActivity.class).setup();
        // With the welcome seen and no credentials stored, a launch routes straight to the normal
        // main screen.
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
        assertEquals(NormalNewMainActivity.class.getName(), nextScreen(splash).getComponent().getClassName());
    }

    @Test
    public void storedCredentialsSignInToTheMainScreenOfTheRole() throws Exception {
        grantStorage();
        mUser.setIsWelcome(true);
        mUser.setUsername("13800000002");
        mUser.setPassword("123456");
        // The stored 13800000002 account signs in as an investor and leaves a token behind.
        assertEquals(InvestorNewMainActivity.class.getName(), launchAndRoute());
        assertNotNull(mUser.getUserToken());

        mUser.setUsername("13800000001");
        mUser.setPassword("123456");
        // Changing the stored credentials to 13800000001 routes a new launch to the normal main
        // screen, and the username is kept.
        assertEquals(NormalNewMainActivity.class.getName(), launchAndRoute());
        assertEquals("13800000001", mUser.getUsername());
    }

    @Test
    public void refusedPasswordClearsTheStoredCredentialsAndOpensNormalMainSignedOut() throws Exception {
        grantStorage();
        mUser.setIsWelcome(true);
        mUser.setUsername("13800000002");
        mUser.setPassword("wrong");
        // The wrong password still ends on the normal main screen, but with the username, password
        // and token all cleared.
        assertEquals(NormalNewMainActivity.class.getName(), launchAndRoute());
        assertNull(mUser.getUsername());
        assertNull(mUser.getPassword());
        assertNull(mUser.getUserToken());
    }
}
