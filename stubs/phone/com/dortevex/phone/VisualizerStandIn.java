package com.dortevex.phone;

import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

/**
 * Stand-in for the phone's audio visualizer (a Robolectric shadow, registered with
 * @Config(shadows = ...), as the framework's capture runs in native audio code): it offers the
 * capture sizes and rate a phone offers, and while it is enabled hands the app's capture listener
 * a capture twenty times a second, as the audio system does. Robolectric's player makes no sound,
 * so the waveform is silence.
 */
@Implements(Visualizer.class)
public class VisualizerStandIn extends ShadowVisualizer {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mCapture = new Runnable() {
        @Override
        public void run() {
            triggerDataCapture();
            mHandler.postDelayed(this, 50);
        }
    };

    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[]{128, 1024};
    }

    @Implementation
    protected static int getMaxCaptureRate() {
        return 20000;
    }

    @Override
    @Implementation
    protected int native_setEnabled(boolean enabled) {
        mHandler.removeCallbacks(mCapture);
        if (enabled) {
            mHandler.postDelayed(mCapture, 50);
        }
        return super.native_setEnabled(enabled);
    }

    @Override
    @Implementation
    protected void native_release() {
        mHandler.removeCallbacks(mCapture);
        super.native_release();
    }
}
