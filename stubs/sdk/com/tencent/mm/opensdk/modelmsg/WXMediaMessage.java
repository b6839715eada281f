/*
 * Stand-in for the WeChat OpenSDK (which needs the WeChat app): a message to share.
 */
package com.tencent.mm.opensdk.modelmsg;

public class WXMediaMessage {

    /** What the message carries. */
    public interface IMediaObject {
        boolean checkArgs();
    }

    public IMediaObject mediaObject;
    public byte[] thumbData;
}
