package com.dortevex.xmj.phoneholder;

import android.os.Bundle;

import com.dortevex.life.core.BaseActivity;
import com.dortevex.xmj.R;

/**
 * The holder's instructions, opened from the holder list: a title and the text.
 */
public class PhoneHolderVoiceListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.phone_holder_voice_list_title);
        setContentView(R.layout.activity_phone_holder_voice_list);
    }
}
