/* Stand-in for the RongCloud IM short-video message, which cannot be had here. */
package io.rong.message;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

@MessageTag(value = "RC:SightMsg", flag = 3)
public class SightMessage extends MessageContent {
}
