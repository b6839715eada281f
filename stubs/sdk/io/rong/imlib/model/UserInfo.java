/* Stand-in for the RongCloud IM user info, which cannot be had here. */
package io.rong.imlib.model;

import android.net.Uri;

public class UserInfo {

    private final String mUserId;
    private final String mName;
    private final Uri mPortraitUri;

    public UserInfo(String userId, String name, Uri portraitUri) {
        mUserId = userId;
        mName = name;
        mPortraitUri = portraitUri;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getName() {
        return mName;
    }
}
