package com.dortevex.xmj.investor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.HomeTestBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Base of the investors' screens' tests: the More grids' tiles, lists and the period picker. */
public abstract class InvestorTestBase extends HomeTestBase {

    /** Taps the More grid's tile of that name and opens the screen its intent resolves to. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T openTile(Activity more, String name) throws Exception {
        GridView grid = more.findViewById(R.id.gridView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            TextView tile = grid.getAdapter().getView(i, null, grid).findViewById(R.id.nameTextView);
            if (name.equals(tile.getText().toString())) {
                shadowOf(grid).performItemClick(i);
                Intent intent = shadowOf(more).getNextStartedActivity();
                ResolveInfo target = more.getPackageManager().resolveActivity(intent, 0);
                assertNotNull(name, target);
                return Robolectric.buildActivity((Class<T>) Class.forName(target.activityInfo.name), intent).setup().get();
            }
        }
        throw new AssertionError("No tile " + name);
    }

    /** Opens the screen the activity started last. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T open(Activity from) throws Exception {
        Intent intent = nextScreen(from);
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /** The rows of a pull-to-refresh list, once the calls under way are answered and there are that many. */
    protected static ListView rows(Activity screen, int id, final int count) throws Exception {
        awaitQuiet();
        final ListView list = ((PullToRefreshListView) screen.findViewById(id)).getRefreshableView();
        assertNotNull(count + " rows", await(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == count));
        return list;
    }

    protected static JSONObject row(ListView list, int index) {
        return (JSONObject) list.getAdapter().getItem(index + list.getHeaderViewsCount());
    }

    protected static void tapRow(ListView list, int index) {
        list.performItemClick(null, index + list.getHeaderViewsCount(), 0);
    }

    /**
     * Turns the latest TimeSelectorDialog's wheels to the date, switches its period (day, month,
     * year) that many times and confirms.
     */
    protected static void pickPeriod(int year, int month, int day, int switches) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        turn(dialog.findViewById(R.id.yearNumberPicker), year);
        turn(dialog.findViewById(R.id.monthNumberPicker), month);
        turn(dialog.findViewById(R.id.dayNumberPicker), day);
        for (int i = 0; i < switches; i++) {
            dialog.findViewById(R.id.switchLinearLayout).performClick();
        }
        dialog.findViewById(R.id.okRelativeLayout).performClick();
    }

    private static void turn(NumberPicker picker, int value) {
        int old = picker.getValue();
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
