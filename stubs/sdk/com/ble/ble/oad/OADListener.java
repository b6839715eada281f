package com.ble.ble.oad;

/**
 * Stands in for the vendor BLE SDK's firmware update (OAD) listener. Progress counts bytes of the
 * image; durations are milliseconds since programming started.
 */
public interface OADListener {

    void onPrepared(String address);

    void onInterrupted(String address, int written, int total, long duration);

    void onBlockWrite(byte[] block);

    void onProgressChanged(String address, int written, int total, long duration);

    void onFinished(String address, int code, long duration);

    void onStatusChange(String address, int status);
}
