package com.ble.ble.oad;

import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ble.ble.BleService;
import com.ble.ble.DeviceStandIn;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Stands in for the vendor BLE SDK's firmware update (OAD) proxy. It reads the image file and
 * writes it block by block to the connected device; once all is written the device restarts,
 * dropping the link. Callbacks are posted on the main looper.
 */
public class OADProxy {

    /** Bytes per block: what fits the MTU of 251 the callers request before prepare. */
    private static final int BLOCK_SIZE = 240;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mWriteTask = this::writeBlock;
    private final BleService mService;
    private OADListener mListener;
    private String mAddress;
    private byte[] mImage;
    private int mWritten;
    private int mInterval;
    private long mStart;
    private boolean mProgramming;

    OADProxy(BleService service, OADListener listener) {
        mService = service;
        mListener = listener;
    }

    /** onPrepared follows when the file holds an image, onInterrupted when not. */
    public void prepare(final String address, String filePath, boolean unused) {
        mAddress = address;
        try {
            mImage = Files.readAllBytes(Paths.get(filePath));
        } catch (IOException e) {
            mImage = new byte[0];
        }
        mHandler.post(() -> {
            if (mListener != null && mImage.length > 0) {
                mListener.onPrepared(address);
            } else if (mListener != null) {
                mListener.onInterrupted(address, 0, 0, 0);
            }
        });
    }

    /** Writes one block every interval ms. */
    public void startProgramming(int interval) {
        if (mImage == null || mImage.length == 0 || mProgramming) {
            return;
        }
        mProgramming = true;
        mWritten = 0;
        mInterval = interval;
        mStart = SystemClock.uptimeMillis();
        mHandler.postDelayed(mWriteTask, interval);
    }

    private void writeBlock() {
        if (mListener == null) {
            return;
        }
        long duration = SystemClock.uptimeMillis() - mStart;
        if (mService.getConnectionState(mAddress) != BluetoothProfile.STATE_CONNECTED) {
            mProgramming = false;
            mListener.onInterrupted(mAddress, mWritten, mImage.length, duration);
            return;
        }
        byte[] block = Arrays.copyOfRange(mImage, mWritten, Math.min(mWritten + BLOCK_SIZE, mImage.length));
        mWritten += block.length;
        mListener.onBlockWrite(block);
        mListener.onProgressChanged(mAddress, mWritten, mImage.length, duration);
        if (mWritten < mImage.length) {
            mHandler.postDelayed(mWriteTask, mInterval);
            return;
        }
        mProgramming = false;
        DeviceStandIn.flash(mAddress, mImage);
        mListener.onFinished(mAddress, 0, duration);
        mService.drop(mAddress);
        mListener.onStatusChange(mAddress, BluetoothProfile.STATE_DISCONNECTED);
    }

    public boolean isProgramming() {
        return mProgramming;
    }

    public void stopProgramming() {
        mProgramming = false;
        mHandler.removeCallbacks(mWriteTask);
    }

    public void release() {
        stopProgramming();
        mListener = null;
    }
}
