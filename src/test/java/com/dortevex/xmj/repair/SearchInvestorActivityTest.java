/*
 * Scans three codes on the investor lookup screen. A known holder fills in its investor's phone,
 * name and device field. An unknown code shows the code error toast, and a cabinet code brings a
 * dialog asking to switch to the repair role.
 */
package com.dortevex.xmj.repair;

import com.dortevex.xmj.R;
import com.dortevex.xmj.factoryout.FactoryTestBase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A holder's investor, found from the holder's code. */
public class SearchInvestorActivityTest extends FactoryTestBase {

    @Test
    public void aScannedHolderNamesItsInvestorAndACabinetPointsToTheRepairRole() throws Exception {
        signInAs("13800000006");
        SearchInvestorActivity screen = openTile("查投资人", SearchInvestorActivity.class);
        screen.findViewById(R.id.scanRelativeLayout).performClick();
        // The lowercase code still finds the holder.
        scan(screen, "https://qr.example/xmj/x0000001");
        awaitQuiet();
        assertEquals("13800000002", text(screen, R.id.phoneTextView));
        assertEquals("Investor", text(screen, R.id.investorNameTextView));
        assertEquals("ZMA4C138000101", text(screen, R.id.macEditText));

        screen.findViewById(R.id.scanRelativeLayout).performClick();
        scan(screen, "https://qr.example/xmj/NOSUCH");
        assertTrue(toasted(screen.getString(R.string.add_device_code_error)));
        screen.findViewById(R.id.scanRelativeLayout).performClick();
        scan(screen, "https://qr.example/xmj/C0000001");
        confirm("小魔柜添加需要切到维修员角色");
    }
}
