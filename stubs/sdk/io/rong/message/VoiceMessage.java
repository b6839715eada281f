/* Stand-in for the RongCloud IM voice message, which cannot be had here: only its object name is read. */
package io.rong.message;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

@MessageTag("RC:VcMsg")
public class VoiceMessage extends MessageContent {
}
