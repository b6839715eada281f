/* Stand-in for the RongCloud IM conversation model, which cannot be had here. */
package io.rong.imlib.model;

public class Conversation {

    public enum ConversationType {
        PRIVATE
    }
}
