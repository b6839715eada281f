/* Stand-in for the RongCloud IM typing status, which cannot be had here: who types what kind of message. */
package io.rong.imlib.typingmessage;

public class TypingStatus {

    private final String mTypingContentType;

    public TypingStatus(String typingContentType) {
        mTypingContentType = typingContentType;
    }

    public String getTypingContentType() {
        return mTypingContentType;
    }
}
