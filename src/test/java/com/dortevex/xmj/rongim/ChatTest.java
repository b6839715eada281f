/*
 * Checks chat between two seeded users. One user sends through a conversation screen, then the
 * test signs the other in, who finds the message in the conversation list and answers. A second
 * test follows the push notification the message raises. signInToChat waits for the chat client's
 * current user to match before anything is sent, and say types into the window's first text field
 * and taps Send.
 */
package com.dortevex.xmj.rongim;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dortevex.xmj.activity.HomeTestBase;
import com.dortevex.xmj.activity.SplashActivity;
import com.dortevex.xmj.util.MainUitl;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import io.rong.imlib.RongIMClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Chat between two seeded users through the app's conversation screens and the RongIM stand-in. */
public class ChatTest extends HomeTestBase {

    /** Each sign-in connects to chat again, as signing out leaves it. */
    @Before
    public void signedOutOfChat() {
        MainUitl.mIsRongIMConnection = false;
    }

    private void signInToChat(String phone, String userId) throws Exception {
        // Cleared again here because each test signs in two users in turn.
        MainUitl.mIsRongIMConnection = false;
        signIn(phone);
        // Waits until the chat client reports this user, so the messages that follow are sent as
        // them.
        assertNotNull(await(() -> userId.equals(RongIMClient.getInstance().getCurrentUserId())));
    }

    /** The conversation screen as the kit's private chat opens it. */
    private static ConversationActivity chat(Intent intent) throws Exception {
        ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
        awaitQuiet();
        return chat;
    }

    private static ConversationActivity chatWith(String userId, String title) throws Exception {
        // The kit's private-chat URI, with the other user's id as targetId and the title the
        // screen shows.
        return chat(new Intent(Intent.ACTION_VIEW, Uri.parse("rong://com.dortevex.xmj/conversation/private?targetId="
                + userId + "&title=" + title)));
    }

    private static void say(Activity chat, String text) {
        // Searches from the window's decor view, so views outside the content area are found too.
        View root = chat.getWindow().getDecorView();
        ((EditText) firstOf(root, EditText.class)).setText(text);
        withText(root, "Send").performClick();
    }

    /**
     * Depth-first and preorder: the root itself counts, children are searched in order and the
     * first hit wins. It returns null when nothing matches.
     */
    private static View firstOf(View root, Class<?> type) {
        if (type.isInstance(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = firstOf(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aMessageToAnotherUserIsInTheirConversationListAndTheyAnswer() throws Exception {
        signInToChat("13800000001", "1001");
        say(chatWith("1002", "Investor"), "Is the holder free?");

        signInToChat("13800000002", "1002");
        ConversationListActivity list = fromTile("消息", ConversationListActivity.class);
        // The list row shows the sender's name before the message text.
        View row = withText(list.getWindow().getDecorView(), "Normal user: Is the holder free?");
        assertNotNull(row);
        row.performClick();
        // The kit's private chat: an intent the conversation screen's filter answers.
        Intent open = await(() -> shadowOf(list).getNextStartedActivity());
        // The package manager resolves the intent, so the manifest filter, not the test, picks the
        // screen.
        assertEquals(ConversationActivity.class.getName(), list.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        ConversationActivity chat = chat(open);
        assertNotNull(withText(chat.getWindow().getDecorView(), "Is the holder free?"));
        say(chat, "Yes, come over");
        assertNotNull(withText(chat.getWindow().getDecorView(), "Yes, come over"));
    }

    @Test
    public void aPushForTheSignedInUserOpensTheAppThroughTheLauncher() throws Exception {
        signInToChat("13800000001", "1001");
        say(chatWith("1002", "Investor"), "Are you there?");
        signInToChat("13800000002", "1002");

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // After the sign-in as 1002, the message from 1001 appears as a notification tagged
        // rong_push with id 0.
        Notification push = shadowOf(manager).getNotification("rong_push", 0);
        assertNotNull(push);
        push.contentIntent.send();
        // Sending the content intent reaches the receiver through the main looper. Idling it lets
        // the receiver post its own notification.
        shadowOf(Looper.getMainLooper()).idle();
        // SealNotificationReceiver's own notification, which opens the launcher.
        Notification own = null;
        // Any notification other than the push is taken as the receiver's. If there are several,
        // the last one in the list is kept.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (notification != push) {
                own = notification;
            }
        }
        assertNotNull(own);
        assertEquals(SplashActivity.class.getName(),
                shadowOf(own.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
