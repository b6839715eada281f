package com.dortevex.xmj.order;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.HomeTestBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import android.support.v4.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Base of the order and fault screens' tests: the More grid's tiles and the pull-to-refresh lists. */
public abstract class OrderTestBase extends HomeTestBase {

    /** FileProvider keeps the roots of the first test's storage in a static; each test has its own, and leaves none behind. */
    @Before
    @After
    public void forgetFileRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** The screen the More grid's tile of the type opens, through its intent filter. */
    protected static <T extends Activity> T openTile(String type, Class<T> screen) {
        Intent tile = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("iot://127.0.0.1"), "application/" + type)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(screen.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(tile, 0).activityInfo.name);
        return Robolectric.buildActivity(screen, tile).setup().get();
    }

    /** The list of the screen's pull-to-refresh view. */
    protected static ListView list(Activity screen) {
        return ((PullToRefreshListView) screen.findViewById(R.id.listview)).getRefreshableView();
    }

    /** Like await, with the main looper's clock moving on: for what the screens post delayed, such as Bluetooth commands. */
    protected static <T> T run(Callable<T> condition) throws Exception {
        return run(condition, 500);
    }

    /** Waits for the list to hold the number of rows. */
    protected static ListView awaitRows(Activity screen, int rows) throws Exception {
        ListView list = list(screen);
        await(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == rows);
        assertEquals(rows, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        return list;
    }

    /** Waits for the row of the device's order (or fault) and returns its number. */
    protected static int rowOf(Activity screen, String sn) throws Exception {
        ListView list = list(screen);
        Integer row = await(() -> {
            for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
                JSONObject item = (JSONObject) list.getAdapter().getItem(i);
                if (sn.equals(item.optString("articleequipmentsn", item.optString("phoneholdersn")))) {
                    return i - list.getHeaderViewsCount();
                }
            }
            return null;
        });
        assertNotNull(sn, row);
        return row;
    }

    /** Taps the row and returns the screen it opens. */
    protected static Intent tapRow(Activity screen, int row) throws Exception {
        ListView list = list(screen);
        list.performItemClick(null, row + list.getHeaderViewsCount(), 0);
        return nextScreen(screen);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Taps the first view under the latest dialog whose text is the given one. */
    protected static void tapInDialog(String label) {
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label).performClick();
    }

    /** The row's view as the list's adapter binds it. */
    protected static View row(Activity screen, int row) {
        ListView list = list(screen);
        return list.getAdapter().getView(row + list.getHeaderViewsCount(), null, list);
    }
}
