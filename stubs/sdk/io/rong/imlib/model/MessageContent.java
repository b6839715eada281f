/* Stand-in for the RongCloud IM message content, which cannot be had here. */
package io.rong.imlib.model;

public abstract class MessageContent {
}
