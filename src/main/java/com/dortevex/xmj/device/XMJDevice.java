/*
 * Holds one device entry for passing between screens: either a MAC and position, or a position
 * with error code, battery and time, plus flags. Two entries are equal when their positions are
 * equal. Parceling carries only some fields, in a fixed order that the Parcel constructor reads
 * back.
 */
package com.dortevex.xmj.device;

import android.os.Parcel;
import android.os.Parcelable;

public class XMJDevice implements Parcelable {
    private String mac;//MAC地址
    private String position;//停放位置
    private String sn;//SN码
    private String err;//报错码
    private String battery;//电量
    private String time;
    private boolean isMac;
    private boolean isBattery;
    private boolean isPrivate;


    /**
     * Sets isMac true; every other field stays null or false.
     */
    public XMJDevice(String mac, String position) {
        this.mac = mac;
        this.position = position;
        this.isMac = true;
    }

    public XMJDevice(String mac, String position, boolean isMac) {
        this.mac = mac;
        this.position = position;
        this.isMac = isMac;
    }

    /**
     * Leaves mac null and isMac false.
     */
    public XMJDevice(String position, String err, String battery) {
        this.position = position;
        this.err = err;
        this.battery = battery;
    }

    public XMJDevice(String position, String err, String battery, String time) {
        this.position = position;
        this.err = err;
        this.battery = battery;
        this.time = time;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getErr() {
        return err;
    }

    public void setErr(String err) {
        this.err = err;
    }

    public String getBattery() {
        return battery;
    }

    public void setBattery(String battery) {
        this.battery = battery;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public boolean isMac() {
        return isMac;
    }

    public void setIsMac(boolean isMac) {
        this.isMac = isMac;
    }

    public boolean isBattery() {
        return isBattery;
    }

    public void setIsBattery(boolean battery) {
        this.isBattery = battery;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setIsPrivate(boolean aPrivate) {
        this.isPrivate = aPrivate;
    }

    /**
     * Equality rests on position alone; the other object's position must not be null, since equals
     * is called on it.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof XMJDevice) {
            return ((XMJDevice) o).getPosition().equals(position);
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order is mac, position, battery, err, time, then isPrivate as one byte (1 or 0), and the
     * Parcel constructor must read in this same order. sn, isMac and isBattery are not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mac);
        dest.writeString(position);
        dest.writeString(battery);
        dest.writeString(err);
        dest.writeString(time);
        dest.writeByte((byte) (isPrivate ?1 : 0));
    }

    /**
     * A device rebuilt here has sn null and isMac and isBattery false, whatever the written one
     * held.
     */
    public XMJDevice(Parcel in) {
        this.mac = in.readString();
        this.position = in.readString();
        this.battery = in.readString();
        this.err = in.readString();
        this.time = in.readString();
        this.isPrivate = in.readByte() == 1;
    }

    /**
     * Android uses this to rebuild single instances and arrays from a Parcel.
     */
    public static final Creator<XMJDevice> CREATOR = new Creator<XMJDevice>() {
        @Override
        public XMJDevice createFromParcel(Parcel source) {
            return new XMJDevice(source);
        }

        @Override
        public XMJDevice[] newArray(int size) {
            return new XMJDevice[size];
        }
    };
}
