/*
 * Tests the fault list for account 13800000002, which holds one declared fault. The tests reach
 * the list from the More grid's 故障 tile and check how that fault's row is drawn. They also check
 * that the repair-status filter in a popup window reloads the list, that tapping a row starts the
 * details screen, and that pausing during the first load does not add rows twice. Each filter
 * click is followed by rows(), which waits for the reload before counting.
 */
package com.dortevex.xmj.investorfault;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.InvestorMoreActivity;
import com.dortevex.xmj.investor.InvestorTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FaultListActivityTest extends InvestorTestBase {

    @Test
    public void theFaultTileListsTheFaultsIDeclaredFiltersAndOpensOne() throws Exception {
        signIn("13800000002");
        FaultListActivity faults = openTile(Robolectric.buildActivity(InvestorMoreActivity.class).setup().get(), "故障");
        ListView list = rows(faults, R.id.listview, 1);
        assertEquals("X0000002", row(list, 0).getString("articleequipmentsn"));
        // The view is built fresh from the adapter at the first position past the header views, so
        // it shows data index 0 however many headers the pull-to-refresh list adds.
        View item = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        // The sn, name, repair status, address and description views of that one row, joined with
        // spaces so a single assertion covers all five.
        assertEquals("X0000002 phoneholder 未维修 Fuhua 3rd Road, Futian, Shenzhen 不能充电", text(item, R.id.snTextView) + " "
                + text(item, R.id.nameTextView) + " " + text(item, R.id.statusTextView) + " " + text(item, R.id.addressTextView) + " " + text(item, R.id.descTextView));
        // The empty-state layout stays hidden while the list has a row.
        assertEquals(View.GONE, faults.findViewById(R.id.emptyRelativeLayout).getVisibility());

        faults.findViewById(R.id.right2RelativeLayout).performClick();
        // The filter menu is a PopupWindow, reached as the application's latest popup, so the
        // click that shows it has to come first.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.noRepairRelativeLayout).performClick();
        assertEquals("未维修", text(faults, R.id.right2TextView));

        // Counting again waits for the reload that the filter started, so the tap lands on the
        // reloaded list.
        tapRow(rows(faults, R.id.listview, 1), 0);
        assertEquals(FaultDetailsActivity.class.getName(), nextScreen(faults).getComponent().getClassName());
        // Built with no intent extras, so this only shows that the details screen can be set up
        // without a fault passed in.
        Robolectric.buildActivity(FaultDetailsActivity.class).setup();
    }

    @Test
    public void choosingAFilterReloadsTheListWithOnlyThoseFaults() throws Exception {
        signIn("13800000002");
        FaultListActivity faults = Robolectric.buildActivity(FaultListActivity.class).setup().get();
        rows(faults, R.id.listview, 1);
        faults.findViewById(R.id.right2RelativeLayout).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.hasRepairRelativeLayout).performClick();
        // The one fault is unrepaired, so the repaired filter leaves no rows and the all filter
        // brings the one back.
        rows(faults, R.id.listview, 0);
        faults.findViewById(R.id.right2RelativeLayout).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.allRelativeLayout).performClick();
        rows(faults, R.id.listview, 1);
    }

    @Test
    public void pausingAndResumingAtOnceShowsEachFaultOnce() throws Exception {
        signIn("13800000002");
        // Paused and resumed before the first answer is in (setup() would let it in while drawing).
        FaultListActivity faults = Robolectric.buildActivity(FaultListActivity.class)
                .create().start().resume().pause().resume().visible().get();
        // If the resume started a second load and both answers were appended, this count would be
        // two, not one.
        rows(faults, R.id.listview, 1);
    }

    /**
     * Reads a TextView inside a row view, beside the base class's text(Activity, int), which looks
     * only in an activity.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
