/* Stand-in for the RongCloud IM command message, which cannot be had here: a named command with its data. */
package io.rong.message;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

@MessageTag("RC:CmdMsg")
public class CommandMessage extends MessageContent {

    private String mName;
    private String mData;

    public static CommandMessage obtain(String name, String data) {
        CommandMessage message = new CommandMessage();
        message.mName = name;
        message.mData = data;
        return message;
    }
}
