/* Stand-in for the RongCloud IM kit's emoticon tab, which cannot be had here. */
package io.rong.imkit.emoticon;

public interface IEmoticonTab {
}
