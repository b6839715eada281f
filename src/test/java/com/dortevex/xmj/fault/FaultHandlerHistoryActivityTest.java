/*
 * Tests the field repairman's fault list and details screens for account 13800000008, against the
 * two reports the list starts with: X0000002 declared and X0000003 at the factory. verify() takes
 * X0000002 from declared to confirmed through the confirmation screen, and the redeploy, return
 * and visibility tests build on it. reporterSees signs in as 13800000003 and reads the state the
 * same report shows in that account's own history. Each screen after the list is built from the
 * intent its predecessor started, so its extras are the ones the app passes.
 */
package com.dortevex.xmj.fault;

import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dortevex.xmj.R;
import com.dortevex.xmj.order.OrderTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class FaultHandlerHistoryActivityTest extends OrderTestBase {

    /** The field repairman's fault list, from the repairman's fault tile. */
    private FaultHandlerHistoryActivity open() throws Exception {
        // Every test starts from this account; the lists and states asserted below are the ones it
        // sees.
        signIn("13800000008");
        return openTile("fault", FaultHandlerHistoryActivity.class);
    }

    /** The details of the fault on the holder, opened from the list. */
    private FaultHandlerDetailsActivity details(FaultHandlerHistoryActivity list, String sn) throws Exception {
        // tapRow gives the intent the list starts for that row, so the details load the report the
        // row shows.
        return Robolectric.buildActivity(FaultHandlerDetailsActivity.class, tapRow(list, rowOf(list, sn))).setup().get();
    }

    /** Verifies the fault on X0000002 as a fault indeed; returns its details, opened again. */
    private FaultHandlerDetailsActivity verify(FaultHandlerHistoryActivity list) throws Exception {
        FaultHandlerDetailsActivity details = details(list, "X0000002");
        details.findViewById(R.id.sureButton).performClick();
        FaultOrderSureActivity sure = Robolectric.buildActivity(FaultOrderSureActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
        // The finished option has to be chosen before the feedback text is entered and submitted.
        sure.findViewById(R.id.hasFinishLinearLayout).performClick();
        ((EditText) sure.findViewById(R.id.feedbackEditText)).setText("指示灯损坏");
        sure.findViewById(R.id.submitButton).performClick();
        // Waits for the submission to reach the server before the details are reopened.
        awaitQuiet();
        // The details are reopened from a newly built list, so they load after the confirmation
        // and show its buttons.
        return details(Robolectric.buildActivity(FaultHandlerHistoryActivity.class).setup().get(), "X0000002");
    }

    /** The reporter's own fault history shows the state. */
    private void reporterSees(String state) throws Exception {
        // Switches accounts, so any screen used after this call belongs to the reporter.
        signIn("13800000003");
        FaultHistoryActivity history = Robolectric.buildActivity(FaultHistoryActivity.class).setup().get();
        assertEquals(state, text(row(history, rowOf(history, "X0000002")), R.id.stateTextView));
    }

    @Test
    public void theFaultTileListsReportsByStatusAndSn() throws Exception {
        FaultHandlerHistoryActivity list = open();
        assertEquals("已申报", text(row(list, rowOf(list, "X0000002")), R.id.stateTextView));
        assertEquals("返厂中", text(row(list, rowOf(list, "X0000003")), R.id.stateTextView));

        // The toolbar's right button opens the status filter as a popup window, reached through
        // the application's shadow.
        list.findViewById(R.id.rightRelativeLayout).performClick();
        PopupWindow statuses = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        statuses.getContentView().findViewById(R.id.returnFactoryRelativeLayout).performClick();
        // Filtering on the factory status leaves one row, X0000003; choosing all brings back both
        // rows.
        awaitRows(list, 1);
        assertEquals("X0000003", text(row(list, 0), R.id.snTextView));

        list.findViewById(R.id.rightRelativeLayout).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.allRelativeLayout).performClick();
        awaitRows(list, 2);
        ((EditText) list.findViewById(R.id.snEditText)).setText("X0000002");
        list.findViewById(R.id.searchRelativeLayout).performClick();
        awaitRows(list, 1);
        assertEquals("X0000002", text(row(list, 0), R.id.snTextView));
    }

    @Test
    public void aDeclaredFaultIsRevokedFromItsRow() throws Exception {
        FaultHandlerHistoryActivity list = open();
        View declared = row(list, rowOf(list, "X0000002"));
        assertEquals("撤销", text(declared, R.id.buttonTextView));
        declared.findViewById(R.id.buttonRelativeLayout).performClick();
        // The revoke prompt is answered through the platform's message and positive-button ids, as
        // on the factory list.
        assertEquals("确定撤销这条故障申报吗？", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // The state is polled because "已取消" (cancelled) appears only after the server has
        // answered.
        assertNotNull(await(() -> "已取消".equals(text(row(list, rowOf(list, "X0000002")), R.id.stateTextView))));
    }

    @Test
    public void aVerifiedFaultIsRepairedAndRedeployedAndItsReporterSeesIt() throws Exception {
        FaultHandlerDetailsActivity details = verify(open());
        // Redeploying a confirmed fault finishes the details, and the reporter's history then
        // shows "已投放" (deployed).
        details.findViewById(R.id.okButton).performClick();
        assertNotNull(await(details::isFinishing));
        assertEquals("投放成功", ShadowToast.getTextOfLatestToast());
        reporterSees("已投放");
    }

    @Test
    public void aVerifiedFaultGoesToTheFactoryWithItsCourier() throws Exception {
        FaultHandlerDetailsActivity details = verify(open());
        details.findViewById(R.id.upButton).performClick();
        // upButton starts the return screen; the finished option, courier name and tracking number
        // are all filled in before submitting.
        FaultHandlerReturnActivity back = Robolectric.buildActivity(FaultHandlerReturnActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
        back.findViewById(R.id.hasFinishLinearLayout).performClick();
        ((EditText) back.findViewById(R.id.expressNameEditText)).setText("顺丰");
        ((EditText) back.findViewById(R.id.expressIdEditText)).setText("SF1234567890");
        back.findViewById(R.id.submitButton).performClick();
        assertNotNull(await(back::isFinishing));
        assertEquals("返厂成功", ShadowToast.getTextOfLatestToast());
        // After the shipment, the reporter sees "返厂中", the same state the factory's list shows.
        reporterSees("返厂中");
    }

    @Test
    public void eachStatusOffersOnlyItsOwnActions() throws Exception {
        FaultHandlerHistoryActivity list = open();
        FaultHandlerDetailsActivity reported = details(list, "X0000002");
        // A declared report offers only confirmation: the sure button shows and the bottom bar
        // with redeploy and return is hidden.
        assertEquals(View.VISIBLE, reported.findViewById(R.id.sureButton).getVisibility());
        assertEquals(View.GONE, reported.findViewById(R.id.bottomLinearLayout).getVisibility());
        // X0000003, already at the factory, offers no bottom actions to the field repairman.
        assertEquals(View.GONE, details(list, "X0000003").findViewById(R.id.bottomRelativeLayout).getVisibility());

        // After confirmation the two sets swap: no sure button, and the bottom bar shows.
        FaultHandlerDetailsActivity confirmed = verify(list);
        assertEquals(View.GONE, confirmed.findViewById(R.id.sureButton).getVisibility());
        assertEquals(View.VISIBLE, confirmed.findViewById(R.id.bottomLinearLayout).getVisibility());
    }
}
