/*
 * Stand-in for the RongCloud IM kit's conversation list, which cannot be had here: a row per
 * partner of the connected user, latest first, with the partner's name and the last text. A tap
 * goes to the app's ConversationListBehaviorListener and, unless it takes it, opens the chat.
 */
package io.rong.imkit.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.rong.RongCloud;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIConversation;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

public class ConversationListFragment extends Fragment {

    private LinearLayout mList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mList = new LinearLayout(getContext());
        mList.setOrientation(LinearLayout.VERTICAL);
        return mList;
    }

    @Override
    public void onResume() {
        super.onResume();
        mList.removeAllViews();
        String me = RongIMClient.getInstance().getCurrentUserId();
        if (me == null) {
            return;
        }
        // The last text of each partner, the latest conversation last.
        Map<String, Message> last = new LinkedHashMap<>();
        for (Message message : RongCloud.messages(me, null)) {
            if (message.getContent() instanceof TextMessage) {
                String partner = me.equals(message.getSenderUserId()) ? message.getTargetId() : message.getSenderUserId();
                last.remove(partner);
                last.put(partner, message);
            }
        }
        List<String> partners = new ArrayList<>(last.keySet());
        for (int i = partners.size() - 1; i >= 0; i--) {
            final String partner = partners.get(i);
            final String title = RongIM.getInstance().getUserName(partner);
            TextView row = new TextView(getContext());
            row.setPadding(24, 24, 24, 24);
            row.setText(title + ": " + ((TextMessage) last.get(partner).getContent()).getContent());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RongIM.ConversationListBehaviorListener listener = RongIM.getConversationListBehaviorListener();
                    if (listener == null || !listener.onConversationClick(v.getContext(), v, new UIConversation(partner, title))) {
                        RongIM.getInstance().startPrivateChat(v.getContext(), partner, title);
                    }
                }
            });
            mList.addView(row);
        }
    }
}
