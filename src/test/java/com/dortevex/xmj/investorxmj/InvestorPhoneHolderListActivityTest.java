/*
 * Tests the investor's holder list as account 13800000002, which holds seven holders. The tests
 * reach it from the 我的小魔夹 tile and check the title's count. They open a holder's details by its
 * sn, rename the holder, filter the list by state and search by sn. Renaming is also tried from an
 * account that does not hold the holder, and the city list is checked for opening details. Every
 * filter or search change is followed by rows(), which waits for the reload before counting.
 */
package com.dortevex.xmj.investorxmj;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.InvestorMoreActivity;
import com.dortevex.xmj.investor.InvestorTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InvestorPhoneHolderListActivityTest extends InvestorTestBase {

    private InvestorPhoneHolderListActivity openList() throws Exception {
        signIn("13800000002");
        return openTile(Robolectric.buildActivity(InvestorMoreActivity.class).setup().get(), "我的小魔夹");
    }

    /** Opens the row of that sn in the list's details. */
    private InvestorPhoneHolderDetailsActivity details(InvestorPhoneHolderListActivity list, ListView rows, String sn) throws Exception {
        // The bound counts data rows only, leaving out the header and footer views, so index i
        // matches row(rows, i).
        for (int i = 0; i < rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount(); i++) {
            if (row(rows, i).getString("articleequipmentsn").equals(sn)) {
                tapRow(rows, i);
                // The tap starts the details screen, and open() builds it from that intent.
                return open(list);
            }
        }
        throw new AssertionError("No row " + sn);
    }

    @Test
    public void theXmjTileListsMyHoldersAndADetailShowsItsProfitAndCurrentOrderAndRenamesIt() throws Exception {
        InvestorPhoneHolderListActivity list = openList();
        ListView rows = rows(list, R.id.normalListView, 7);
        // The toolbar title carries the same count of seven as the list.
        assertEquals("我的小魔夹(7个)", list.getToolbarTitle().getText().toString());

        InvestorPhoneHolderDetailsActivity details = details(list, rows, "X0000005");
        // The details arrive from their own call, so the test waits for the current order number
        // before reading the other fields.
        assertTrue(await(() -> text(details, R.id.orderNumberTextView).equals("1")));
        assertEquals("Normal user", text(details, R.id.newUserNameTextView));
        assertEquals("使用中", text(details, R.id.shareStateTextView));
        assertEquals("A4C138000105", text(details, R.id.macTextView));

        details.findViewById(R.id.nicknameRelativeLayout).performClick();
        ChangeXMJNickNameActivity rename = open(details);
        ((EditText) rename.findViewById(R.id.nameEditTextView)).setText("Desk holder");
        rename.findViewById(R.id.changeButton).performClick();
        // A successful rename finishes the rename screen.
        assertTrue(await(rename::isFinishing));

        // A newly built list loads again, so the details it opens show the saved nickname.
        list = Robolectric.buildActivity(InvestorPhoneHolderListActivity.class).setup().get();
        InvestorPhoneHolderDetailsActivity renamed = details(list, rows(list, R.id.normalListView, 7), "X0000005");
        assertEquals("Desk holder", text(renamed, R.id.nickNameTextView));

        // X0000001 is the holder that has earned, 12.5 in profit.
        InvestorPhoneHolderDetailsActivity earning = details(list, rows(list, R.id.normalListView, 7), "X0000001");
        assertTrue(await(() -> text(earning, R.id.moneyTextView).equals("12.5")));
    }

    @Test
    public void theFilterShowsTheRentedHoldersAndASevenCharacterSnSearches() throws Exception {
        InvestorPhoneHolderListActivity list = openList();
        rows(list, R.id.normalListView, 7);
        list.findViewById(R.id.screenLinearLayout).performClick();
        PopupWindow filter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // This filter, shown as 租用中, leaves the two rented holders.
        filter.getContentView().findViewById(R.id.ms2PublicRelativeLayout).performClick();
        // X0000005, rented by 13800000001, and X0000022, rented by 13800000010.
        assertEquals("X0000005", row(rows(list, R.id.normalListView, 2), 0).getString("articleequipmentsn"));
        assertEquals("租用中", text(list, R.id.screenTextView));

        list.findViewById(R.id.screenLinearLayout).performClick();
        // The other filter leaves X0000002, the holder whose fault is listed on the fault screen.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ms2OtherRelativeLayout).performClick();
        assertEquals("the holder with a fault not yet repaired", "X0000002",
                row(rows(list, R.id.normalListView, 1), 0).getString("articleequipmentsn"));

        list.findViewById(R.id.screenLinearLayout).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ms2AllRelativeLayout).performClick();
        rows(list, R.id.normalListView, 7);
        EditText sn = list.findViewById(R.id.snEditText);
        // The six-character text is typed first, and only the seven-character sn is expected to
        // narrow the list, here to X0000003.
        sn.setText("000000");
        sn.setText("0000003");
        assertEquals("X0000003", row(rows(list, R.id.normalListView, 1), 0).getString("articleequipmentsn"));
        // Clearing the sn brings all seven back.
        sn.setText("");
        rows(list, R.id.normalListView, 7);
    }

    @Test
    public void renamingSomeoneElsesHolderIsRefused() throws Exception {
        // 13800000003 tries to rename A4C138000105, which is the mac of X0000005, a holder of
        // 13800000002; the server answers with a toast.
        signIn("13800000003");
        ChangeXMJNickNameActivity rename = Robolectric.buildActivity(ChangeXMJNickNameActivity.class,
                new android.content.Intent().putExtra("com.dortevex.EXTRA_JID", "A4C138000105")).setup().get();
        ((EditText) rename.findViewById(R.id.nameEditTextView)).setText("Mine now");
        rename.findViewById(R.id.changeButton).performClick();
        assertTrue(await(() -> "Not a holder of yours".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void aCityRowOpensItsDetails() throws Exception {
        signIn("13800000002");
        InvestorPhoneHolderCityListActivity city = Robolectric.buildActivity(InvestorPhoneHolderCityListActivity.class).setup().get();
        // The city list shows three rows, and tapping the first opens a details screen that stays
        // open.
        tapRow(rows(city, R.id.normalListView, 3), 0);
        InvestorPhoneHolderDetailsActivity details = open(city);
        assertTrue(!details.isFinishing());
    }
}
