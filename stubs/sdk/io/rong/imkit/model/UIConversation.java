/* Stand-in for the RongCloud IM kit's conversation list row, which cannot be had here. */
package io.rong.imkit.model;

public class UIConversation {

    private final String mTargetId;
    private final String mTitle;

    public UIConversation(String targetId, String title) {
        mTargetId = targetId;
        mTitle = title;
    }

    public String getConversationTargetId() {
        return mTargetId;
    }

    public String getUIConversationTitle() {
        return mTitle;
    }
}
