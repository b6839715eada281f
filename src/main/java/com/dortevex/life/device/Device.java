/*
 * A plain holder for one device's properties: each field has a setter and most have a getter.
 * Nothing is validated, converted or derived, so strings such as the battery keep whatever text
 * the caller stored.
 */
package com.dortevex.life.device;

/**
 * A device as the local device table keeps it: os holds the sn, host the last RSSI.
 */
public class Device {

    /**
     * Every field starts as null or false until its setter runs.
     */
    private String mName;
    private String mJid;
    private String mHost;
    private String mModel;
    private String mOs;
    private String mBattery;
    private boolean mOwner;
    private boolean mOnline;
    private boolean mShare;
    private boolean mLock;
    private boolean mAccessPoint;
    private boolean mNetOnline;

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

    public String getOs() {
        return mOs;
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

    public String getName() {
        return mName;
    }

    public String getHost() {
        return mHost;
    }

    public String getModel() {
        return mModel;
    }

    public String getBattery() {
        return mBattery;
    }

    /**
     * Reports mOnline only; mNetOnline is a separate flag set through setNetOnline.
     */
    public boolean isOnline() {
        return mOnline;
    }

    public boolean isShare() {
        return mShare;
    }

    /** Published to the market (the release column). */
    public boolean isLock() {
        return mLock;
    }

    public void setLock(boolean lock) {
        mLock = lock;
    }

    /** Locked by its order (the order_lock column). */
    public boolean isAccessPoint() {
        return mAccessPoint;
    }

    public void setAccessPoint(boolean accessPoint) {
        mAccessPoint = accessPoint;
    }

    public void setNetOnline(boolean netOnline) {
        mNetOnline = netOnline;
    }
}
