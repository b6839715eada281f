package com.dortevex.xmj.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortevex.xmj.ServerTestBase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Base of the home screens' tests: a seeded user signed in the app's way, the phone's position. */
public abstract class HomeTestBase extends ServerTestBase {

    /** Signs the seeded user in as the launch does; returns the main screen it opens. */
    protected Intent signIn(String phone) throws Exception {
        // Answers still due to screens of an earlier sign-in would overwrite this one's roles.
        awaitQuiet();
        grantStorage();
        mUser.setIsWelcome(true);
        mUser.setUsername(phone);
        mUser.setPassword("123456");
        mUser.setUserInfo(null);
        Intent main = nextScreen(Robolectric.buildActivity(SplashActivity.class).setup().get());
        // The roles the sign-in gave, as the role list (which an earlier screen may still be fetching) has them.
        await(() -> mUser.getUserTypeInfo() != null && mUser.getUserTypeInfo().equals(mUser.getUserInfo()));
        return main;
    }

    /** Location allowed, and the phone at the given point. */
    protected static void locateAt(double latitude, double longitude) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** The first view under root whose text is the given one, or null. */
    protected static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
