/*
 * Keeps the Android context, a list of network devices and a listener for device-search events.
 * The listener starts as one whose callbacks all do nothing, and setNetDeviceListener replaces it.
 */
package com.dortevex.life.device;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class NetDeviceBrowser {
   

    /**
     * Callbacks for a device search: before it starts, when it stops, when a device is found or
     * removed, and when a search cannot run, with the exception that stopped it.
     */
    public interface NetDeviceListener {

        void onWillSearch();

        void onStopSearch();

        void onFindNetDevice(NetDevice device);
        
        void onRemoveNetDevice(NetDevice device);
        
        void onNotSearch(Exception e);
    }

    private Context mContext;
    
    private List<NetDevice> mNetDevices = new ArrayList<NetDevice>();;

    /**
     * Default listener whose callbacks do nothing, so the browser has a listener before one is
     * set.
     */
    private NetDeviceListener mNetDeviceListener = new NetDeviceListener() {

        @Override
        public void onWillSearch() {

        }

        @Override
        public void onStopSearch() {

        }

        @Override
        public void onFindNetDevice(NetDevice device) {

        }

        @Override
        public void onRemoveNetDevice(NetDevice device) {

        }

        @Override
        public void onNotSearch(Exception e) {

        }
    };

    public NetDeviceBrowser(Context context) {
        mContext = context;
    }

    /**
     * Returns the list itself, not a copy, so changes made through it change the browser's own
     * list.
     */
    public List<NetDevice> getNetDevices() {
        return mNetDevices;
    }

    public NetDeviceListener getNetDeviceListener() {
        return mNetDeviceListener;
    }

    public void setNetDeviceListener(NetDeviceListener netDeviceListener) {
        this.mNetDeviceListener = netDeviceListener;
    }

    public void searchNetDevice(){

    }

    public void stop() {

    }

    public void refreshNetDevice() {

    }

}
