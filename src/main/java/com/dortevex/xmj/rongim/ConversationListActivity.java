/*
 * Hosts the RongIM conversation list screen and keeps a static flag telling whether that screen is
 * in the foreground. onCreate sets the title, inflates the layout and registers a behavior
 * listener through the static RongIM setter. onResume clears both the flag and the static
 * MainUitl.mMsgNumber counter. onPause and onDestroy set the flag back to true.
 */
package com.dortevex.xmj.rongim;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.xmj.R;
import com.dortevex.xmj.util.MainUitl;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIConversation;
import io.rong.imlib.model.Conversation;

public class ConversationListActivity extends BaseActivity {

    /**
     * Process-wide and static: it is false only between onResume and onPause, and it starts as
     * true before the screen is first shown.
     */
    public static boolean mHasRongImNofiction = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolBarTitle("消息");

        setContentView(R.layout.conversationlist);

        RongIM.setConversationListBehaviorListener(mListListener);

    }

    @Override
    protected void onResume() {
        super.onResume();
        MainUitl.mMsgNumber = 0;
        mHasRongImNofiction = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHasRongImNofiction = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHasRongImNofiction = true;
    }

    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);

    }

    /**
     * A callback that returns true consumes the event, and one that returns false leaves it to
     * RongIM's default handling. Only portrait clicks are consumed, so tapping an avatar does
     * nothing here.
     */
    private RongIM.ConversationListBehaviorListener mListListener = new RongIM.ConversationListBehaviorListener() {
        @Override
        public boolean onConversationPortraitClick(Context context, Conversation.ConversationType conversationType, String targetId) {
            return true;//开发者自己处理点击头像事件。
        }

        @Override
        public boolean onConversationPortraitLongClick(Context context, Conversation.ConversationType conversationType, String targetId) {
            return false;
        }

        @Override
        public boolean onConversationLongClick(Context context, View view, UIConversation uiConversation) {
            return false;
        }

        @Override
        public boolean onConversationClick(Context context, View view, UIConversation uiConversation) {
            // Resets ConversationActivity's static id before RongIM's default handling opens the
            // tapped conversation, since this method returns false.
            ConversationActivity.mSupplypubid = null;
            return false;
        }

    };

}
