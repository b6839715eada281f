/*
 * Covers publishing several unpublished holders at once from ListReleaseActivity, reached through
 * the release screen's list button. Rows are checked by tapping and are toggled by tapping again.
 * With nothing checked, the release button only shows a prompt. A release publishes every checked
 * holder at the located point, closes the screen, and adds the holders to the nearby map.
 */
package com.dortevex.xmj.release;

import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.xmj.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ListReleaseActivityTest extends ReleaseTestBase {

    /**
     * The screen from the release screen's button, located, with the user's five unpublished
     * holders: the rented X0000005 and X0000101, the own X0000007, X0000008 and X0000103.
     */
    private ListReleaseActivity open() throws Exception {
        home("13800000001");
        ReleaseActivity release = (ReleaseActivity) tile("release");
        release.findViewById(R.id.listReleaseButton).performClick();
        ListReleaseActivity list = (ListReleaseActivity) next(release);
        TextView details = list.findViewById(R.id.addressDetails);
        // The rows must be loaded and the address located before any tap. Otherwise a tap could
        // land on an empty list, or a publication could go out without a point.
        assertTrue(run(() -> details.getText().length() > 0 && rows(list).getCount() == 5));
        return list;
    }

    /** Taps the row (the list's first position is its loading header). */
    private static void tap(ListReleaseActivity list, int row) {
        ListView view = ((PullToRefreshListView) list.findViewById(R.id.listview)).getRefreshableView();
        shadowOf(view).performItemClick(row + 1);
    }

    @Test
    public void publishesTheCheckedHoldersAtOnceAndTheNearbyMapShowsThem() throws Exception {
        ListReleaseActivity list = open();
        tap(list, 0);
        tap(list, 1);
        list.findViewById(R.id.releaseButton).performClick();
        // Publishing closes the screen, and the server then lists two publications for the user id
        // 1001.
        assertToast("发布成功");
        assertTrue(list.isFinishing());
        JSONArray mine = records("getReleaseRecordNew", "supplieruserid", "1001");
        assertEquals(2, mine.length());
        // Each publication takes the located point's latitude, 22.5431.
        assertEquals(22.5431, mine.getJSONObject(0).getDouble("latitude"), 1e-6);
        // The seeded place, published holder and need, and these two.
        assertTrue(nearbyMarks(5));
    }

    @Test
    public void nothingCheckedPublishesNothingAndAnUncheckedHolderIsLeftOut() throws Exception {
        ListReleaseActivity list = open();
        list.findViewById(R.id.releaseButton).performClick();
        // With nothing checked, the button shows the 请选择小魔夹 prompt and publishes nothing.
        assertToast("请选择小魔夹");
        tap(list, 0);
        tap(list, 1);
        // Tapping row 0 a second time unchecks it, so only row 1 is published, and the record
        // names that holder X0000007.
        tap(list, 0);
        list.findViewById(R.id.releaseButton).performClick();
        assertToast("发布成功");
        JSONArray mine = records("getReleaseRecordNew", "supplieruserid", "1001");
        assertEquals(1, mine.length());
        assertEquals("X0000007", mine.getJSONObject(0).getString("articleequipmentsn"));
    }
}
