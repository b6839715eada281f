package com.dortevex.xmj.umbrella;

/**
 * An umbrella stand's BLE device as a scan finds it (name, address, signal), or one of the
 * stand's slots: its position ("1".."9"), the MAC and SN of the umbrella in it, and its error code.
 */
public class UmbreDevice {

    private String mName;
    private final String mAddress;
    private int mRssi;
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
        mAddress = address;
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

    /** The same device when the address is the same, so a scan lists each device once. */
    @Override
    public boolean equals(Object other) {
        return other instanceof UmbreDevice && String.valueOf(mAddress).equalsIgnoreCase(((UmbreDevice) other).mAddress);
    }

    @Override
    public int hashCode() {
        return String.valueOf(mAddress).toUpperCase().hashCode();
    }
}
