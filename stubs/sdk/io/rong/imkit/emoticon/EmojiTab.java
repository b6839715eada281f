/* Stand-in for the RongCloud IM kit's emoji tab, which cannot be had here: one emoji. */
package io.rong.imkit.emoticon;

public class EmojiTab implements IEmoticonTab {

    public static final String SMILE = "\uD83D\uDE0A";
    private IEmojiItemClickListener mListener;

    public void setOnItemClickListener(IEmojiItemClickListener listener) {
        mListener = listener;
    }

    public IEmojiItemClickListener getOnItemClickListener() {
        return mListener;
    }
}
