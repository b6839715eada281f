/* Stand-in for the RongCloud IM kit's emoji listener, which cannot be had here. */
package io.rong.imkit.emoticon;

public interface IEmojiItemClickListener {
    void onEmojiClick(String emoji);

    void onDeleteClick();
}
