/* Stand-in for the RongCloud IM message, which cannot be had here. */
package io.rong.imlib.model;

public class Message {

    private String mTargetId;
    private String mSenderUserId;
    private long mSentTime;
    private Conversation.ConversationType mConversationType;
    private MessageContent mContent;

    public static Message obtain(String targetId, Conversation.ConversationType type, MessageContent content) {
        Message message = new Message();
        message.mTargetId = targetId;
        message.mConversationType = type;
        message.mContent = content;
        return message;
    }

    public String getTargetId() {
        return mTargetId;
    }

    public String getSenderUserId() {
        return mSenderUserId;
    }

    public void setSenderUserId(String senderUserId) {
        mSenderUserId = senderUserId;
    }

    public long getSentTime() {
        return mSentTime;
    }

    public void setSentTime(long sentTime) {
        mSentTime = sentTime;
    }

    public MessageContent getContent() {
        return mContent;
    }
}
