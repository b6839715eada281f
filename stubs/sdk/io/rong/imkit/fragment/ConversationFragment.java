/*
 * Stand-in for the RongCloud IM kit's private chat view, which cannot be had here: the texts
 * between the connected user and the chat's target (from the activity's
 * rong://.../conversation/private?targetId= data), each under its sender's name, which is the
 * portrait the app's ConversationClickListener hears of, and the input bar. Sending goes through
 * the app's OnSendMessageListener and the RongIMClient stand-in.
 */
package io.rong.imkit.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.rong.RongCloud;
import io.rong.imkit.RongExtension;
import io.rong.imkit.RongIM;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.message.TextMessage;

/**
 * Lists only the text messages with the target, and rebuilds that list only in onResume and after
 * its own send; the kit's view also shows other message types and updates as messages arrive.
 */
public class ConversationFragment extends Fragment {

    private LinearLayout mMessages;
    private RongExtension mExtension;
    private String mTargetId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getContext();
        mTargetId = getActivity().getIntent().getData() == null ? null
                : getActivity().getIntent().getData().getQueryParameter("targetId");
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        mMessages = new LinearLayout(context);
        mMessages.setOrientation(LinearLayout.VERTICAL);
        root.addView(mMessages);
        mExtension = new RongExtension(context, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        root.addView(mExtension);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        showMessages();
    }

    private void showMessages() {
        mMessages.removeAllViews();
        String me = RongIMClient.getInstance().getCurrentUserId();
        if (me == null || mTargetId == null) {
            return;
        }
        for (final Message message : RongCloud.messages(me, mTargetId)) {
            if (!(message.getContent() instanceof TextMessage)) {
                continue;
            }
            final String name = RongIM.getInstance().getUserName(message.getSenderUserId());
            TextView portrait = new TextView(getContext());
            portrait.setText(name);
            portrait.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RongIM.ConversationClickListener listener = RongIM.getInstance().getConversationClickListener();
                    if (listener != null) {
                        listener.onUserPortraitClick(v.getContext(), Conversation.ConversationType.PRIVATE,
                                new UserInfo(message.getSenderUserId(), name, null), mTargetId);
                    }
                }
            });
            TextView text = new TextView(getContext());
            text.setText(((TextMessage) message.getContent()).getContent());
            mMessages.addView(portrait);
            mMessages.addView(text);
        }
    }

    private void send() {
        String text = mExtension.getInputEditText().getText().toString();
        if (text.isEmpty() || mTargetId == null) {
            return;
        }
        final RongIM.OnSendMessageListener listener = RongIM.getInstance().getSendMessageListener();
        Message message = Message.obtain(mTargetId, Conversation.ConversationType.PRIVATE, TextMessage.obtain(text));
        if (listener != null && (message = listener.onSend(message)) == null) {
            return;
        }
        RongIMClient.getInstance().sendMessage(message, null, null, new IRongCallback.ISendMessageCallback() {
            @Override
            public void onAttached(Message message) {
            }

            @Override
            public void onSuccess(Message message) {
                if (listener != null) {
                    listener.onSent(message, null);
                }
                mExtension.getInputEditText().setText("");
                // Unlike the kit, which lists a message while it is being sent and marks it when
                // sending fails, here a message appears only after success, and onError leaves the
                // input and the list as they were.
                showMessages();
            }

            @Override
            public void onError(Message message, RongIMClient.ErrorCode errorCode) {
            }
        });
    }
}
