package com.dortevex.xmj.device;

/**
 * A device a Bluetooth scan heard: its name, address, signal and advertisement. Two are the same
 * device when their addresses are.
 */
public class LeDevice {

    private final String mName;
    private final String mAddress;
    private final int mRssi;
    private final byte[] mScanRecord;

    public LeDevice(String name, String address, int rssi, byte[] scanRecord) {
        mName = name;
        mAddress = address;
        mRssi = rssi;
        mScanRecord = scanRecord;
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

    @Override
    public boolean equals(Object other) {
        return other instanceof LeDevice && mAddress.equals(((LeDevice) other).mAddress);
    }

    @Override
    public int hashCode() {
        return mAddress.hashCode();
    }
}
