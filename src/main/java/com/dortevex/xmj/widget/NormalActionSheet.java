package com.dortevex.xmj.widget;

import android.content.Context;
import android.view.View;

/**
 * An ActionSheet whose tapped item carries its own text as its tag, for the callers that match
 * the choice by its text.
 */
public class NormalActionSheet extends ActionSheet {

    public NormalActionSheet(Context context) {
        super(context);
    }

    @Override
    public void addMenuItem(final String title, final View.OnClickListener listener) {
        super.addMenuItem(title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setTag(title);
                listener.onClick(v);
            }
        });
    }
}
