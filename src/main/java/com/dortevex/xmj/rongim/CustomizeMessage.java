/*
 * Defines a custom RongIM message type, tagged "app:custom", that carries one string field,
 * content. It has two ways in and out: JSON bytes through encode and the byte[] constructor, and a
 * Parcel through writeToParcel, the Parcel constructor and CREATOR. All parsing errors are caught
 * and ignored, so a bad payload yields an instance whose content is null.
 */
package com.dortevex.xmj.rongim;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "app:custom", flag = 3)
public class CustomizeMessage extends MessageContent {

    private String content;

    @Override
    public byte[] encode() {
        JSONObject jsonObj = new JSONObject();
        try {
            // Writes the fixed literal under "content" whatever the field holds.
            jsonObj.put("content", "这是一条消息内容");
        } catch (JSONException e) {
        }
        try {
            return jsonObj.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only when UTF-8 is reported unsupported, and the caller then gets null bytes.
        return null;
    }

    public CustomizeMessage(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
        }
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            // content stays null when the key is absent or the JSON does not parse.
            if (jsonObj.has("content")) {
                content = jsonObj.optString("content");
            }
        } catch (JSONException e) {
        }
    }

    public CustomizeMessage(Parcel in) {
        // Reads the single string that writeToParcel writes, so the two must change together if
        // fields are added.
        content = ParcelUtils.readFromParcel(in);

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, content);

    }

    /**
     * Parcelable requires this; the framework rebuilds instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<CustomizeMessage> CREATOR = new Parcelable.Creator<CustomizeMessage>() {

        @Override
        public CustomizeMessage createFromParcel(Parcel source) {
            return new CustomizeMessage(source);
        }

        @Override
        public CustomizeMessage[] newArray(int size) {
            return new CustomizeMessage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
