package com.dortevex.life.device;

/**
 * A device as the local device table keeps it: os holds the sn, host the last RSSI.
 */
public class Device {

    private String mName;
    private String mJid;
    private String mHost;
    private String mModel;
    private String mOs;
    private String mBattery;
    private boolean mOwner;
    private boolean mOnline;
    private boolean mShare;

    public void setName(String name) {
        mName = name;
    }

    public String getJid() {
        return mJid;
    }

    public void setJid(String jid) {
        mJid = jid;
    }

    public void setHost(String host) {
        mHost = host;
    }

    public void setModel(String model) {
        mModel = model;
    }

    public void setOs(String os) {
        mOs = os;
    }

    public void setBattery(String battery) {
        mBattery = battery;
    }

    public void setOwner(boolean owner) {
        mOwner = owner;
    }

    public void setOnline(boolean online) {
        mOnline = online;
    }

    public void setShare(boolean share) {
        mShare = share;
    }
}
