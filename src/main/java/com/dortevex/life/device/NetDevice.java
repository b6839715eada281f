package com.dortevex.life.device;

/**
 * A device found on the local network by NetDeviceBrowser.
 */
public class NetDevice {
}
