package com.dortevex.xmj.widget;

import android.content.Context;

/** The bottom menu sheet under the name its callers use. */
public class NormalActionSheet extends ActionSheet {

    public NormalActionSheet(Context context) {
        super(context);
    }
}
