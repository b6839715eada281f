/*
 * Checks that a city partner's More grid opens two lists: the investor list with three rows and
 * the application list with one, as the server's data gives them for 13800000004.
 */
package com.dortevex.xmj.investor;

import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.InvestorMoreActivity;
import com.dortevex.xmj.apply.ApplyInfoListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InvestorListActivityTest extends InvestorTestBase {

    @Test
    public void aCityPartnersTilesOpenTheInvestorAndApplicationListsAsTheCodeFillsThem() throws Exception {
        signIn("13800000004");
        InvestorMoreActivity more = Robolectric.buildActivity(InvestorMoreActivity.class).setup().get();
        InvestorListActivity investors = openTile(more, "投资人");
        // rows first waits for the calls under way to be answered, so the count is read only after
        // the list has been filled.
        rows(investors, R.id.listview, 3);
        ApplyInfoListActivity applications = openTile(more, "申请列表");
        rows(applications, R.id.listview, 1);
    }
}
