/*
 * Customizes RongIM's chat input extension. On init it registers SightMessage and its item
 * provider with RongIM. For any conversation type it supplies the image, file and location
 * plugins, and it provides one emoji tab. onAttachedToExtension stores the extension's input box
 * in mEditText, and the emoji tab's click handlers edit that box, so they depend on attachment
 * having happened first.
 */
package com.dortevex.xmj.rongim;

import android.text.Editable;
import android.view.KeyEvent;
import android.widget.EditText;

import io.rong.imkit.IExtensionModule;
import io.rong.imkit.RongExtension;
import io.rong.imkit.RongIM;
import io.rong.imkit.emoticon.EmojiTab;
import io.rong.imkit.emoticon.IEmojiItemClickListener;
import io.rong.imkit.emoticon.IEmoticonTab;
import io.rong.imkit.plugin.CombineLocationPlugin;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imkit.plugin.ImagePlugin;
import io.rong.imkit.widget.provider.FilePlugin;
import io.rong.imkit.widget.provider.SightMessageItemProvider;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.SightMessage;

import java.util.ArrayList;
import java.util.List;

public class MyExtentsionModule implements IExtensionModule {

    /**
     * Set only in onAttachedToExtension and not cleared on detach, so it holds whichever input box
     * was attached last.
     */
    private EditText mEditText;

    @Override
    public void onInit(String appKey) {
        // Registers the message type and its display provider together so RongIM can handle
        // SightMessage content.
        RongIM.registerMessageType(SightMessage.class);
        RongIM.registerMessageTemplate(new SightMessageItemProvider());
    }

    @Override
    public void onDisconnect() {

    }

    @Override
    public void onReceivedMessage(Message message) {

    }


    @Override
    public void onAttachedToExtension(RongExtension extension) {
        mEditText = extension.getInputEditText();
    }

    @Override
    public void onDetachedFromExtension() {

    }

    @Override
    public List<IPluginModule> getPluginModules(Conversation.ConversationType conversationType) {
        // Builds a new list on each call. The same three plugins come back for any
        // conversationType, in the order image, file, location.
        List<IPluginModule> pluginModules = new ArrayList<IPluginModule>();
        ImagePlugin imagePlugin = new ImagePlugin();  //系统默认图片插件
        FilePlugin filePlugin = new FilePlugin();  //系统默认文件插件
        CombineLocationPlugin locationPlugin = new CombineLocationPlugin();  //地理位置插件
        pluginModules.add(imagePlugin);
        pluginModules.add(filePlugin);
        pluginModules.add(locationPlugin);
        return pluginModules;
    }

    @Override
    public List<IEmoticonTab> getEmoticonTabs() {
        List<IEmoticonTab> tabs = new ArrayList<IEmoticonTab>();
        EmojiTab emojiTab = new EmojiTab();  //系统默认表情需要添加
        emojiTab.setOnItemClickListener(new IEmojiItemClickListener() {
            @Override
            public void onEmojiClick(String emoji) {
                // Inserts at the selection start. If text is selected, the emoji goes in front of
                // the selection and does not replace it.
                int index = mEditText.getSelectionStart();  //获取当前光标的位置
                Editable editable = mEditText.getText();  //获取EditText的文字
                editable.insert(index, emoji);
            }

            @Override
            public void onDeleteClick() {
                // Sends a delete key press so the EditText removes text as if the key were typed.
                // Only ACTION_DOWN is dispatched.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                mEditText.dispatchKeyEvent(event);
            }
        });
        tabs.add(emojiTab);
        return tabs;
    }

    @Override
    public void onConnect(String token) {

    }

}
