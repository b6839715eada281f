package com.dortevex.xmj.umbrella;

/**
 * An umbrella stand found by a Bluetooth scan (name, address, signal), or a slot of an umbrella
 * cabinet (the umbrella's MAC and SN, its error code and its position "1".."9"). Two are the same
 * device when their addresses are.
 */
public class UmbreDevice {

    private final String mName;
    private final String mAddress;
    private final int mRssi;
    private String mMac;
    private String mSn;
    private String mErr;
    private String mPosition;
    private boolean mIsMac;

    public UmbreDevice(String name, String address, int rssi) {
        mName = name;
        mAddress = address;
        mRssi = rssi;
    }

    public UmbreDevice(String address) {
        this(null, address, 0);
        mMac = address;
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    public int getRssi() {
        return mRssi;
    }

    public String getMac() {
        return mMac;
    }

    public void setMac(String mac) {
        mMac = mac;
    }

    public String getSn() {
        return mSn;
    }

    public void setSn(String sn) {
        mSn = sn;
    }

    public String getErr() {
        return mErr;
    }

    public void setErr(String err) {
        mErr = err;
    }

    public String getPosition() {
        return mPosition;
    }

    public void setPosition(String position) {
        mPosition = position;
    }

    public void setIsMac(boolean isMac) {
        mIsMac = isMac;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UmbreDevice && String.valueOf(mAddress).equals(((UmbreDevice) other).mAddress);
    }

    @Override
    public int hashCode() {
        return String.valueOf(mAddress).hashCode();
    }
}
