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

    private static String tiles(GridView grid) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.append(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.nameTextView)).getText()).append('|');
        }
        return names.toString();
    }

    @Test
    public void showsTheBalancesFromTheServerAndTheGridOfTheAppVariant() throws Exception {
        signIn("13800000001");
        NormalMoreActivity more = Robolectric.buildActivity(NormalMoreActivity.class).setup().get();
        TextView balance = more.findViewById(R.id.balanceTextView);
        assertTrue(await(() -> balance.getText().toString().equals("50")));
        assertEquals("50", ((TextView) more.findViewById(R.id.umbrellaBalanceTextView)).getText().toString());
        // Four tiles, padded with blank cells to fill the row.
        assertEquals("附近|订单|设置|小魔夹|||", tiles(more.findViewById(R.id.gridView)));
    }

    @Test
    public void signedOutTheHeaderLeadsToLoginAndTheSearchAndSettingTilesOpenTheirScreensThroughTheirIntentFilters() throws Exception {
        NormalMoreActivity more = Robolectric.buildActivity(NormalMoreActivity.class).setup().get();
        more.findViewById(R.id.userRelativeLayout).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());

        GridView grid = more.findViewById(R.id.gridView);
        shadowOf(grid).performItemClick(0);
        Intent search = shadowOf(more).getNextStartedActivity();
        ResolveInfo target = more.getPackageManager().resolveActivity(search, 0);
        assertEquals(NearDeviceActivity.class.getName(), target.activityInfo.name);

        shadowOf(grid).performItemClick(2);
        Intent setting = shadowOf(more).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), more.getPackageManager().resolveActivity(setting, 0).activityInfo.name);
    }

    @Test
    public void theSwitchDialogOffersTheRolesTheUserHas() throws Exception {
        signIn("13800000004");
        NormalMoreActivity more = Robolectric.buildActivity(NormalMoreActivity.class).setup().get();
        more.findViewById(R.id.userRelativeLayout).performClick();
        assertEquals(android.view.View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.cityUserRelativeLayout).getVisibility());
        assertEquals(android.view.View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.investmentUserRelativeLayout).getVisibility());
    }
}
