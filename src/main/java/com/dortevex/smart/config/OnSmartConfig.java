package com.dortevex.smart.config;

import java.net.InetAddress;

/**
 * Events of a smart-config run.
 */
public interface OnSmartConfig {

    void onStartFail(Exception e);

    void onStart();

    void onTransfer(String ssid, String password);

    void onTransferComplate(int count, String ssid, String password);

    void onStop();

    /** A device answered from this address. */
    void onResult(InetAddress address);
}
