/*
 * Walks the friends and blacklist screens, opened from the More grid's tiles, as different seeded
 * accounts: opening a chat from a friend, finding a user by phone and adding them only once, and
 * blocking a friend and then unblocking them from the blacklist. Each list is read again by
 * reopening its tile, and toasts and list changes that follow server answers are waited for with
 * await.
 */
package com.dortevex.xmj.friend;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.xmj.R;
import com.dortevex.xmj.activity.HomeTestBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Friends and the blacklist, from the More grid's tiles. */
public class FriendTest extends HomeTestBase {

    /** The names the list shows. */
    private static String names(android.app.Activity screen) {
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.listview)).getRefreshableView();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Only JSONObject items count, which skips the rows the pull-to-refresh list adds;
            // each name ends with '|', so two friends give "Investor|Landlord|" and none gives "".
            if (list.getAdapter().getItem(i) instanceof JSONObject) {
                names.append(((JSONObject) list.getAdapter().getItem(i)).optString("buddynickname")).append('|');
            }
        }
        return names.toString();
    }

    /** The view of the row showing the name, bound as the list binds it. */
    private static View row(android.app.Activity screen, String name) {
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.listview)).getRefreshableView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Returns the first row with the name, bound by getView with no recycled view so its
            // click handlers work without layout; with no match it returns null.
            if (adapter.getItem(i) instanceof JSONObject && name.equals(((JSONObject) adapter.getItem(i)).optString("buddynickname"))) {
                return adapter.getView(i, null, list);
            }
        }
        return null;
    }

    @Test
    public void aFriendOpensAChatWithThatUser() throws Exception {
        signIn("13800000001");
        FriendListActivity friends = fromTile("好友", FriendListActivity.class);
        assertEquals("Investor|Landlord|", names(friends));
        ListView list = ((PullToRefreshListView) friends.findViewById(R.id.listview)).getRefreshableView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof JSONObject
                    && "Investor".equals(((JSONObject) list.getAdapter().getItem(i)).optString("buddynickname"))) {
                // Clicks the Investor row with its bound view, position and id, as a tap on it
                // would.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        Intent chat = await(() -> shadowOf(friends).getNextStartedActivity());
        // The chat intent's data URI names the friend as targetId, here Investor's "1002".
        assertEquals("1002", chat.getData().getQueryParameter("targetId"));
    }

    @Test
    public void aUserFoundByPhoneIsAddedAsAFriendAndCannotBeAddedTwice() throws Exception {
        signIn("13800000002");
        FriendListActivity friends = fromTile("好友", FriendListActivity.class);
        assertEquals("Normal user|", names(friends));
        friends.findViewById(R.id.rightRelativeLayout).performClick();
        NewFriendActivity search = Robolectric.buildActivity(NewFriendActivity.class, nextScreen(friends)).setup().get();
        ((EditText) search.findViewById(R.id.phoneEditText)).setText("13800000003");
        search.findViewById(R.id.searchButton).performClick();
        FriendDetailsActivity details = Robolectric.buildActivity(FriendDetailsActivity.class, nextScreen(search)).setup().get();
        // For a user who is not yet a friend the block option is hidden; for a friend, in the
        // blocking test, the add option is hidden instead.
        assertEquals(View.GONE, details.findViewById(R.id.pullBlackRelativeLayout).getVisibility());
        details.findViewById(R.id.addRelativeLayout).performClick();
        assertNotNull(await(() -> "已添加好友".equals(ShadowToast.getTextOfLatestToast())));

        // Reopening the tile reloads the friends, now with Landlord added.
        assertEquals("Normal user|Landlord|", names(fromTile("好友", FriendListActivity.class)));
        details.findViewById(R.id.addRelativeLayout).performClick();
        // A second add of the same user is refused, and the server's message is shown as a toast.
        assertNotNull(await(() -> "Already your friend".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void aBlockedFriendLeavesTheFriendsForTheBlacklistUntilUnblocked() throws Exception {
        signIn("13800000001");
        FriendListActivity friends = fromTile("好友", FriendListActivity.class);
        // The avatar in Landlord's row opens that friend's details screen.
        row(friends, "Landlord").findViewById(R.id.iconImageView).performClick();
        FriendDetailsActivity details = Robolectric.buildActivity(FriendDetailsActivity.class, nextScreen(friends)).setup().get();
        assertEquals(View.GONE, details.findViewById(R.id.addRelativeLayout).getVisibility());
        details.findViewById(R.id.pullBlackRelativeLayout).performClick();
        // Blocking takes effect only after the dialog's OK is clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.okRelativeLayout).performClick();
        assertNotNull(await(() -> "已拉黑".equals(ShadowToast.getTextOfLatestToast())));
        // The blocked user leaves the friends list.
        assertEquals("Investor|", names(fromTile("好友", FriendListActivity.class)));

        BlacklistActivity blacklist = fromTile("黑名单", BlacklistActivity.class);
        assertEquals("Landlord|", names(blacklist));
        // Unblocking from the row empties the blacklist, which then shows its empty view, and
        // Landlord is back among the friends.
        row(blacklist, "Landlord").findViewById(R.id.cancelRelativeLayout).performClick();
        assertNotNull(await(() -> "已取消拉黑".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(await(() -> blacklist.findViewById(R.id.emptyLinearLayout).getVisibility() == View.VISIBLE));
        assertEquals("", names(blacklist));
        assertEquals("Investor|Landlord|", names(fromTile("好友", FriendListActivity.class)));
    }
}
