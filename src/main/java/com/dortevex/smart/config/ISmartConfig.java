package com.dortevex.smart.config;

/**
 * A Wi-Fi smart-config run that hands a network's SSID and password to a device.
 */
public interface ISmartConfig {

    void start();

    void stop();

    boolean isRunning();
}
