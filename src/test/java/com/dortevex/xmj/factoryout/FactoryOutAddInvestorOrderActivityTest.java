/*
 * Tests the offline investor order screen. fill types a quantity of 5, a share of 50, an investor
 * phone and the contact fields, checks the computed total and presses pay. The tests check that a
 * known investor's order is confirmed and then listed first among paid orders, and that an unknown
 * investor is refused. They also check the reduce option's price, that a platform order omits the
 * investor from the request, and that an answer arriving after the page is destroyed shows no
 * dialog.
 */
package com.dortevex.xmj.factoryout;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import com.dortevex.xmj.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** An offline investor order entered from typed fields. */
public class FactoryOutAddInvestorOrderActivityTest extends FactoryTestBase {

    private FactoryOutAddInvestorOrderActivity fill(String investor) throws Exception {
        signInAs("13800000006");
        FactoryOutAddInvestorOrderActivity screen = openTile("线下投资订单", FactoryOutAddInvestorOrderActivity.class);
        ((EditText) screen.findViewById(R.id.numEditTextView)).setText("5");
        ((EditText) screen.findViewById(R.id.shareEditText)).setText("50");
        ((EditText) screen.findViewById(R.id.investorEditText)).setText(investor);
        ((EditText) screen.findViewById(R.id.nameEditText)).setText("Li Lei");
        ((EditText) screen.findViewById(R.id.phoneEditTextView)).setText("13900000000");
        ((EditText) screen.findViewById(R.id.addressEditText)).setText("Futian, Shenzhen");
        // The total is computed while the fields are typed; for these five holders it reads 1020.
        assertEquals("1020", text(screen, R.id.totalMonetTextView));
        // Pay sends the order, and each test handles the answer that follows.
        screen.findViewById(R.id.payRelativeLayout).performClick();
        return screen;
    }

    @Test
    public void theTypedOrderIsPaidAndListedForShipping() throws Exception {
        FactoryOutAddInvestorOrderActivity screen = fill("13800000002");
        // Confirming the success dialog lets the screen finish.
        confirm("投资订单下单成功");
        assertTrue(screen.isFinishing());

        FactoryNewOutUserActivity orders = openTile("投资订单出货", FactoryNewOutUserActivity.class);
        orders.findViewById(R.id.rightRelativeLayout).performClick();
        menu("已付款");
        awaitQuiet();
        ListView list = ((PullToRefreshListView) orders.findViewById(R.id.listview)).getRefreshableView();
        // The newest order is in row 0, and its quantity column joins the product name, a tab and
        // the count.
        assertNotNull("newest first", await(() -> "小魔夹MS2\tx5".equals(text(row(list, 0), R.id.numTextView))));
        assertEquals("1002", text(row(list, 0), R.id.nameTextView));
    }

    @Test
    public void anUnknownInvestorIsRefused() throws Exception {
        FactoryOutAddInvestorOrderActivity screen = fill("13899999999");
        // An unknown investor is refused with a toast, and the screen stays open.
        assertTrue(toasted("投资人不存在"));
        assertTrue(!screen.isFinishing());
    }

    @Test
    public void reducingToTenPutsItsPriceInThePriceFieldThatIsSent() throws Exception {
        signInAs("13800000006");
        FactoryOutAddInvestorOrderActivity screen = openTile("线下投资订单", FactoryOutAddInvestorOrderActivity.class);
        ((EditText) screen.findViewById(R.id.numEditTextView)).setText("5");
        screen.findViewById(R.id.reduceRelativeLayout).performClick();
        // 2880 is 10 × 288, so the reduce option prices ten holders even though five were typed.
        // The unit price goes into the field that is sent.
        assertEquals("2880", text(screen, R.id.totalMonetTextView));
        assertEquals("288", text(screen, R.id.unitPriceEditText));
    }

    @Test
    public void aPlatformOrderSendsNoInvestor() throws Exception {
        signInAs("13800000006");
        FactoryOutAddInvestorOrderActivity screen = openTile("线下投资订单", FactoryOutAddInvestorOrderActivity.class);
        ((EditText) screen.findViewById(R.id.numEditTextView)).setText("5");
        ((EditText) screen.findViewById(R.id.shareEditText)).setText("50");
        ((EditText) screen.findViewById(R.id.investorEditText)).setText("13800000002");
        // The investor phone was typed before choosing the platform option, so the request must
        // drop it.
        screen.findViewById(R.id.platformLinearLayout).performClick();
        // The stand-in takes no investor for a platform order; a server that keeps what is sent.
        String[] sent = new String[1];
        // Port 0 lets the system pick a free loopback port.
        com.sun.net.httpserver.HttpServer orders = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        orders.createContext("/creatOfflineInvestorOrder", exchange -> {
            sent[0] = new String(exchange.getRequestBody().readAllBytes());
            // The answer is a 500 with no body (-1), since only the request is checked here.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        orders.start();
        // The app's ServiceApi sends its requests to this port from now on.
        com.dortevex.xmj.api.ServiceApi.sPort = orders.getAddress().getPort();
        try {
            screen.findViewById(R.id.payRelativeLayout).performClick();
            // This waits until the handler has captured the body, which is null before then.
            assertNotNull(await(() -> sent[0]));
            // The body must name the platform type and carry no investoruserid key at all; on
            // failure, the message shows the body.
            assertTrue(sent[0], sent[0].contains("investortype=platform") && !sent[0].contains("investoruserid"));
        } finally {
            // stop(0) shuts the server down without waiting for exchanges in progress.
            orders.stop(0);
        }
    }

    @Test
    public void anOrderAnsweredAfterThePageIsGoneShowsNoDialog() throws Exception {
        signInAs("13800000006");
        // The controller is kept so that the page can be taken through destroy below.
        ActivityController<FactoryOutAddInvestorOrderActivity> page = Robolectric.buildActivity(FactoryOutAddInvestorOrderActivity.class).setup();
        ((EditText) page.get().findViewById(R.id.numEditTextView)).setText("5");
        ((EditText) page.get().findViewById(R.id.shareEditText)).setText("50");
        ((EditText) page.get().findViewById(R.id.investorEditText)).setText("13800000002");
        page.get().findViewById(R.id.payRelativeLayout).performClick();
        // Gone before the answer's dialog has run on the main thread.
        page.pause().stop().destroy();
        awaitQuiet();
        Dialog latest = ShadowDialog.getLatestDialog();
        // The test passes if no dialog was ever created or if the latest one is not showing.
        assertTrue(latest == null || !latest.isShowing());
    }
}
