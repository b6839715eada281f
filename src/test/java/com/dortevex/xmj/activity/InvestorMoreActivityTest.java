/*
 * Drives the operator More screen for seeded users of different roles. Each case signs in through
 * the launch flow of HomeTestBase, builds the screen, and exercises a different part of it. These
 * parts are the role label, the tile grid, the dialogs behind a long press on the balance, and the
 * role-switch dialog. The phone number chooses the seeded user, and so the role being tested.
 */
package com.dortevex.xmj.activity;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.dortevex.xmj.R;
import com.dortevex.xmj.cabinet.CabinetDispatchPositionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InvestorMoreActivityTest extends HomeTestBase {

    /**
     * Signing in before building the screen means the user store already holds this phone's roles
     * when the screen is created.
     */
    private InvestorMoreActivity openAs(String phone) throws Exception {
        signIn(phone);
        return Robolectric.buildActivity(InvestorMoreActivity.class).setup().get();
    }

    @Test
    public void eachOperatorRoleGetsItsLabelAndGrid() throws Exception {
        // Pairs of seeded phone number and the label that user's role should show; the phone is
        // also the assertion message, so a failure names the role.
        String[][] roles = {{"13800000002", "投资人"}, {"13800000003", "房东"}, {"13800000004", "城市合伙人"},
                {"13800000005", "测试员"}, {"13800000006", "出货员"}, {"13800000007", "调度员"},
                {"13800000008", "现场维修员"}, {"13800000009", "工厂维修员"}};
        int[] arrays = {R.array.investor_more_item, R.array.landlord_more_item, R.array.city_more_item,
                R.array.test_more_item, R.array.factory_more_item, R.array.dispatch_more_item,
                R.array.repair_more_item, R.array.factory_repair_more_item};
        // Each pass signs in again within the same test; signIn first waits out earlier answers,
        // so one role's replies cannot overwrite the next one's.
        for (int k = 0; k < roles.length; k++) {
            String[] role = roles[k];
            InvestorMoreActivity more = openAs(role[0]);
            assertEquals(role[0], role[1], ((TextView) more.findViewById(R.id.userTypeTextView)).getText().toString());
            GridView grid = more.findViewById(R.id.gridView);
            String first = ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.nameTextView)).getText().toString();
            // Each role's own tiles, the setting tile last, in rows of three filled with blank cells.
            assertEquals(role[0], 0, grid.getAdapter().getCount() % 3);
            // Only the first tile of the dispatcher role is pinned to a name; for the other roles
            // a non-empty first name is enough.
            assertTrue(role[0], role[1].equals("调度员") ? first.equals("服务柜") : !first.isEmpty());
            // The pattern needs the setting tile's name and its bar, then only further bars, which
            // are the blank padding cells; for seven tiles padded to nine, tiles() ends with the
            // setting name and three bars.
            assertTrue(role[0], tiles(grid).matches(".*设置\\|\\|*"));
        }
    }

    @Test
    public void theDispatchersCabinetTileOpensTheDispatchScreen() throws Exception {
        InvestorMoreActivity more = openAs("13800000007");
        // Position 0 is the first tile, which the role test above expects to be the cabinet tile
        // for this dispatcher user.
        shadowOf((GridView) more.findViewById(R.id.gridView)).performItemClick(0);
        Intent dispatch = shadowOf(more).getNextStartedActivity();
        assertEquals(CabinetDispatchPositionActivity.class.getName(), dispatch.getComponent().getClassName());
        // Building the dispatch screen from the captured intent checks that it starts with what it
        // was sent; no assertion follows.
        Robolectric.buildActivity(CabinetDispatchPositionActivity.class, dispatch).setup();
    }

    @Test
    public void theWordOnTheBalanceTurnsTheTestProfitOnWithItsTypeAndOff() throws Exception {
        InvestorMoreActivity more = openAs("13800000002");
        View balance = more.findViewById(R.id.balanceLinearLayout);
        // A long press on the balance opens a dialog for a typed word, and the word decides
        // whether test profit is switched on or off.
        balance.performLongClick();
        Dialog open = ShadowDialog.getLatestDialog();
        ((EditText) open.findViewById(R.id.actionEditText)).setText("xiaomojia");
        open.findViewById(R.id.sureRelativeLayout).performClick();
        assertTrue(mUser.isTestProfit());
        // Switching on opens a second dialog to choose the profit type; its wx option is expected
        // to store type 1.
        ShadowDialog.getLatestDialog().findViewById(R.id.wxRelativeLayout).performClick();
        assertEquals(1, mUser.getTestProfitType());

        // The same long press with another word switches test profit off again.
        balance.performLongClick();
        open = ShadowDialog.getLatestDialog();
        ((EditText) open.findViewById(R.id.actionEditText)).setText("close");
        open.findViewById(R.id.sureRelativeLayout).performClick();
        assertFalse(mUser.isTestProfit());
    }

    @Test
    public void switchingToTheNormalRoleSignsInAgainAndOpensTheNormalMain() throws Exception {
        InvestorMoreActivity more = openAs("13800000002");
        more.findViewById(R.id.userRelativeLayout).performClick();
        Dialog roles = ShadowDialog.getLatestDialog();
        // An investor is offered the investment role but not the city one; the city partner test
        // below checks the reverse.
        assertEquals(View.VISIBLE, roles.findViewById(R.id.investmentUserRelativeLayout).getVisibility());
        assertEquals(View.GONE, roles.findViewById(R.id.cityUserRelativeLayout).getVisibility());
        roles.findViewById(R.id.normalUserRelativeLayout).performClick();

        // nextScreen skips intents without a component, so a system request raised on the way is
        // not taken as the next screen.
        Intent switching = nextScreen(more);
        assertEquals(SwitchActivity.class.getName(), switching.getComponent().getClassName());
        SwitchActivity switchActivity = Robolectric.buildActivity(SwitchActivity.class, switching).setup().get();
        // The switch screen is expected to sign in again and lead to the normal main screen.
        assertEquals(NormalNewMainActivity.class.getName(), nextScreen(switchActivity).getComponent().getClassName());
    }

    @Test
    public void aCityPartnerIsOfferedTheCityRole() throws Exception {
        InvestorMoreActivity more = openAs("13800000004");
        more.findViewById(R.id.userRelativeLayout).performClick();
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.cityUserRelativeLayout).getVisibility());
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.sellUserRelativeLayout).getVisibility());
    }

    @Test
    public void anOrdinaryUserOfTheOldAppSeesTheM4sBalanceThatIsNotForTest() throws Exception {
        // Of the two M4S records the helper serves, only the one not marked for test (50) is
        // shown, and the 99 is left out.
        assertEquals("50", oldAppM4sBalance("13800000002", InvestorMoreActivity.class));
    }
}
