package com.dortevex.xmj.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.dortevex.xmj.R;
import com.dortevex.xmj.ServerTestBase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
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

    /** The names of a More grid's cells, each followed by a bar. */
    protected static String tiles(GridView grid) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.append(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.nameTextView)).getText()).append('|');
        }
        return names.toString();
    }

    /** The screen the More grid's tile of that name opens, through its intent filter. */
    protected static <T extends Activity> T fromTile(String name, Class<T> screen) throws Exception {
        NormalMoreActivity more = Robolectric.buildActivity(NormalMoreActivity.class).setup().get();
        GridView grid = more.findViewById(R.id.gridView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View tile = grid.getAdapter().getView(i, null, grid);
            if (name.equals(((TextView) tile.findViewById(R.id.nameTextView)).getText().toString())) {
                shadowOf(grid).performItemClick(i);
            }
        }
        Intent intent = shadowOf(more).getNextStartedActivity();
        assertEquals(screen.getName(), more.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        T opened = Robolectric.buildActivity(screen, intent).setup().get();
        awaitQuiet();
        return opened;
    }

    /**
     * The M4S balance that the More screen shows a user of the old app, signed in, when the wallet
     * holds a real (50) and a test (99) M4S record: the stand-in keeps no M4S wallet, so a server
     * in its place answers with them.
     */
    protected String oldAppM4sBalance(String phone, Class<? extends Activity> screen) throws Exception {
        signIn(phone);
        MyApplication.IS_NEW_APP = false;
        com.sun.net.httpserver.HttpServer wallets = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        wallets.createContext("/getNewWalletInfo", exchange -> {
            byte[] body = ("{\"code\":200,\"records\":[{\"articleproductmodel\":\"M4S\",\"amount\":\"50\",\"fortest\":false},"
                    + "{\"articleproductmodel\":\"M4S\",\"amount\":\"99\",\"fortest\":true}]}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        wallets.start();
        com.dortevex.xmj.api.ServiceApi.sPort = wallets.getAddress().getPort();
        try {
            Activity more = Robolectric.buildActivity(screen).setup().get();
            awaitQuiet();
            return ((TextView) more.findViewById(R.id.balanceTextView)).getText().toString();
        } finally {
            wallets.stop(0);
        }
    }
}
