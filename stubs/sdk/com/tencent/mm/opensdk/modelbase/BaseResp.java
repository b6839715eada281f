/*
 * Stand-in for the WeChat OpenSDK, whose WeChat app cannot be had here. Only the members the app
 * calls.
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
