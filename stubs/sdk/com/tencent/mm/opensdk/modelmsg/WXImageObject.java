/*
 * Stand-in for the WeChat OpenSDK (which needs the WeChat app): an image to share, kept as PNG
 * bytes, so the bitmap may be recycled once this is made.
 */
package com.tencent.mm.opensdk.modelmsg;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WXImageObject implements WXMediaMessage.IMediaObject {

    public byte[] imageData;

    public WXImageObject(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        imageData = out.toByteArray();
    }

    @Override
    public boolean checkArgs() {
        return imageData != null && imageData.length > 0;
    }
}
