/*
 * Stand-in for the RongCloud IM kit's input bar, which cannot be had here: a text field, a button
 * per emoji tab of the registered modules (it puts an emoji in through the tab's listener) and a
 * send button.
 */
package io.rong.imkit;

import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import io.rong.imkit.emoticon.EmojiTab;
import io.rong.imkit.emoticon.IEmoticonTab;

public class RongExtension extends LinearLayout {

    private final EditText mInput;

    public RongExtension(Context context, OnClickListener onSend) {
        super(context);
        mInput = new EditText(context);
        mInput.setHint("Message");
        addView(mInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        for (IExtensionModule module : RongExtensionManager.getInstance().getExtensionModules()) {
            module.onAttachedToExtension(this);
            for (IEmoticonTab tab : module.getEmoticonTabs()) {
                if (tab instanceof EmojiTab) {
                    final EmojiTab emojiTab = (EmojiTab) tab;
                    Button emoji = new Button(context);
                    emoji.setText(EmojiTab.SMILE);
                    emoji.setOnClickListener(v -> emojiTab.getOnItemClickListener().onEmojiClick(EmojiTab.SMILE));
                    addView(emoji);
                }
            }
        }
        Button send = new Button(context);
        send.setText("Send");
        send.setOnClickListener(onSend);
        addView(send);
    }

    public EditText getInputEditText() {
        return mInput;
    }
}
