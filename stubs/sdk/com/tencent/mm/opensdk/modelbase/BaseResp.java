/*
 * Stand-in for the WeChat OpenSDK (which needs the WeChat app): the base of the answers WeChat
 * hands back to the app's WXEntryActivity.
 */
package com.tencent.mm.opensdk.modelbase;

import java.io.Serializable;

public abstract class BaseResp implements Serializable {

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }

    public int errCode;
}
