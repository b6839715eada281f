/*
 * Tests of applying for a role, built on InvestorTestBase. The account 13800000001 opens the
 * apply-role tile from NormalMoreActivity, picks a row, and agrees to ApplyActivity's terms before
 * submitting. Becoming an investor sets the static MyApplication.IS_TO_INVERSTOR_ORDER flag and
 * leads through SwitchActivity and InvestorNewMainActivity to the invest screen, which clears the
 * flag. Becoming a landlord finishes with a toast, and a second application for the same role is
 * refused.
 */
package com.dortevex.xmj.apply;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.InvestorNewMainActivity;
import com.dortevex.xmj.activity.MyApplication;
import com.dortevex.xmj.activity.NormalMoreActivity;
import com.dortevex.xmj.activity.SwitchActivity;
import com.dortevex.xmj.investor.InvestorTestBase;
import com.dortevex.xmj.investororder.InverstorNewXMJOrderActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ApplySelectorActivityTest extends InvestorTestBase {

    /** The terms page of the role the selector's row opens, agreed to. */
    private ApplyActivity apply(int row) throws Exception {
        signIn("13800000001");
        // The selector is reached through the "申请角色" tile of the more screen.
        ApplySelectorActivity selector = openTile(Robolectric.buildActivity(NormalMoreActivity.class).setup().get(), "申请角色");
        selector.findViewById(row).performClick();
        // The row's click opens ApplyActivity, whose agree row must be clicked before submitting.
        ApplyActivity apply = open(selector);
        apply.findViewById(R.id.agreeRelativeLayout).performClick();
        return apply;
    }

    @Test
    public void becomingAnInvestorSwitchesToTheInvestorRoleAndOpensTheInvestScreen() throws Exception {
        ApplyActivity apply = apply(R.id.breakRelativeLayout);
        ((EditText) apply.findViewById(R.id.nameTextView)).setText("Zhang San");
        apply.findViewById(R.id.okButton).performClick();
        // The flag is static, so it is seen across screens; the test waits for it to become true.
        assertTrue(await(() -> MyApplication.IS_TO_INVERSTOR_ORDER));
        awaitQuiet();
        // The looper is advanced two seconds of app time so that anything posted with a delay runs
        // before the next screen is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        SwitchActivity switching = open(apply);
        InvestorNewMainActivity main = open(switching);
        // Investor main, opened while the flag is set, starts the invest screen on its own.
        Intent invest = nextScreen(main);
        assertEquals(InverstorNewXMJOrderActivity.class.getName(), invest.getComponent().getClassName());
        // The invest screen resets the flag, so the investor main screen opens it once.
        Robolectric.buildActivity(InverstorNewXMJOrderActivity.class, invest).setup().pause().stop().destroy();
        assertFalse(MyApplication.IS_TO_INVERSTOR_ORDER);
    }

    @Test
    public void becomingALandlordAddsTheRoleAndAskingAgainIsRefused() throws Exception {
        ApplyActivity apply = apply(R.id.nextRelativeLayout);
        apply.findViewById(R.id.okButton).performClick();
        // A landlord application finishes the apply screen and shows the submitted toast.
        assertTrue(await(apply::isFinishing));
        assertEquals("申请已提交", ShadowToast.getTextOfLatestToast());

        // A new apply screen built from the same intent asks for the same role again.
        apply = Robolectric.buildActivity(ApplyActivity.class, apply.getIntent()).setup().get();
        apply.findViewById(R.id.agreeRelativeLayout).performClick();
        apply.findViewById(R.id.okButton).performClick();
        assertTrue(await(() -> "你已经是该角色".equals(ShadowToast.getTextOfLatestToast())));
        // A landlord application never sets the investor flag.
        assertFalse(MyApplication.IS_TO_INVERSTOR_ORDER);
    }
}
