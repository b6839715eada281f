/*
 * Robolectric tests of NormalMoreActivity that use the HomeTestBase helpers signIn, await, tiles
 * and oldAppM4sBalance. They check that a signed-in account's balances appear once they have been
 * fetched, and that the grid lists the new variant's tiles in the order of its string array. They
 * check that the header and tiles start the expected screens, resolving intents that carry no
 * class through the package manager's intent filters. The last checks cover the role-switch
 * dialog's rows and the old app's M4S2 balance.
 */
package com.dortevex.xmj.activity;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.GridView;
import android.widget.TextView;

import com.dortevex.xmj.R;
import com.dortevex.xmj.login.LoginActivity;
import com.dortevex.xmj.setting.AboutActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NormalMoreActivityTest extends HomeTestBase {

    @Test
    public void showsTheBalancesFromTheServerAndTheGridOfTheAppVariant() throws Exception {
        signIn("13800000001");
        NormalMoreActivity more = Robolectric.buildActivity(NormalMoreActivity.class).setup().get();
        TextView balance = more.findViewById(R.id.balanceTextView);
        // The balance text is filled in after setup returns, so the test waits for it instead of
        // reading it at once; once it shows 50 the umbrella balance is read directly.
        assertTrue(await(() -> balance.getText().toString().equals("50")));
        assertEquals("50", ((TextView) more.findViewById(R.id.umbrellaBalanceTextView)).getText().toString());
        // The new variant's tiles in their order, padded with blank cells to fill the row.
        String[] items = more.getResources().getStringArray(R.array.normal_more_new_item);
        StringBuilder names = new StringBuilder();
        // The array holds three entries per tile and only the second of each is a shown name: with
        // six entries, indices 1 and 4 are taken. Each name is followed by '|'.
        for (int i = 1; i < items.length; i += 3) {
            names.append(items[i]).append('|');
        }
        // Pattern.quote keeps any regex characters in the names literal, and the trailing \|*
        // accepts the blank padding cells; for example the names "A|B|" match a grid of "A|B|||".
        assertTrue(tiles(more.findViewById(R.id.gridView)).matches(java.util.regex.Pattern.quote(names.toString()) + "\\|*"));
    }

    @Test
    public void signedOutTheHeaderLeadsToLoginAndTheSearchAndSettingTilesOpenTheirScreensThroughTheirIntentFilters() throws Exception {
        NormalMoreActivity more = Robolectric.buildActivity(NormalMoreActivity.class).setup().get();
        // With no sign-in, the header click must start LoginActivity by explicit class.
        more.findViewById(R.id.userRelativeLayout).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());

        GridView grid = more.findViewById(R.id.gridView);
        shadowOf(grid).performItemClick(0);
        Intent search = shadowOf(more).getNextStartedActivity();
        // The search tile's intent is not checked by class; resolveActivity matches it against the
        // manifest's intent filters, which must lead to NearDeviceActivity.
        ResolveInfo target = more.getPackageManager().resolveActivity(search, 0);
        assertEquals(NearDeviceActivity.class.getName(), target.activityInfo.name);

        // String.split drops trailing empty strings, so blank padding cells are not counted:
        // "A|B|C||" gives three names and index 2, the last real tile.
        shadowOf(grid).performItemClick(tiles(grid).split("\\|").length - 1);
        Intent setting = shadowOf(more).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), more.getPackageManager().resolveActivity(setting, 0).activityInfo.name);
    }

    @Test
    public void theSwitchDialogOffersTheRolesTheUserHas() throws Exception {
        signIn("13800000004");
        NormalMoreActivity more = Robolectric.buildActivity(NormalMoreActivity.class).setup().get();
        more.findViewById(R.id.userRelativeLayout).performClick();
        // This account has the city role but not the investment role, so only the city row is
        // shown.
        assertEquals(android.view.View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.cityUserRelativeLayout).getVisibility());
        assertEquals(android.view.View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.investmentUserRelativeLayout).getVisibility());
    }

    @Test
    public void anOrdinaryUserOfTheOldAppSeesTheM4sBalanceThatIsNotForTest() throws Exception {
        assertEquals("50", oldAppM4sBalance("13800000001", NormalMoreActivity.class));
    }
}
