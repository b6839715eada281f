package com.dortevex.xmj.profit;

import android.content.Intent;
import android.widget.ListView;

import com.dortevex.xmj.R;
import com.dortevex.xmj.investor.InvestorTestBase;
import com.dortevex.xmj.investororder.InvestorOrderDetailsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class InvestorProfitDetailsActivityTest extends InvestorTestBase {

    @Test
    public void aHoldersProfitInAllAndInTheMonthWithItsOrders() throws Exception {
        signIn("13800000002");
        // As a row of the profit list opens it: the device's row, and the list's period (month).
        Intent row = new Intent().putExtra("com.dortevex.EXTRA_ID", "X0000001").putExtra("com.dortevex.EXTRA_TYPE", 1)
                .putExtra("com.dortevex.EXTRA_ORDER_INFO", new JSONObject().put("articleequipmentsn", "X0000001")
                        .put("amount", "12.5").put("leftoverday", 540).toString());
        InvestorProfitDetailsActivity details = Robolectric.buildActivity(InvestorProfitDetailsActivity.class, row).setup().get();
        assertTrue(await(() -> text(details, R.id.allProfitTextView).equals("12.5")));
        assertTrue(await(() -> text(details, R.id.nameTextView).equals("phoneholder")));
        rows(details, R.id.listview, 0);

        details.findViewById(R.id.rightRelativeLayout).performClick();
        pickPeriod(2024, 5, 1, 1);
        ListView orders = rows(details, R.id.listview, 1);
        assertTrue(await(() -> text(details, R.id.dayProfitTextView).equals("12.5")));
        assertEquals("1", text(details, R.id.orderNumberTextView));
        tapRow(orders, 0);
        InvestorOrderDetailsActivity order = open(details);
        assertTrue(await(() -> text(order, R.id.profitTextView).equals("12.5")));
    }
}
