/* Stand-in for the RongCloud IM text message, which cannot be had here. */
package io.rong.message;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

@MessageTag("RC:TxtMsg")
public class TextMessage extends MessageContent {

    private String mContent;

    public static TextMessage obtain(String content) {
        TextMessage message = new TextMessage();
        message.mContent = content;
        return message;
    }

    public String getContent() {
        return mContent;
    }
}
