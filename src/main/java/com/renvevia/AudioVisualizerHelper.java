/*
 * Polls the global output mix through a Visualizer on a dedicated capture thread, classifies each
 * buffer as silent or active, and hands the newest buffer to the listener on the main thread.
 * start and stop may be called from any thread; they bump a session counter and post work to the
 * capture thread. Only that thread touches the Visualizer, the capture task, the retry state and
 * the silence and activity counters. Each task, frame and notification carries the session it
 * began in, and isCurrentSession drops stale ones. Frames pass through one pending slot under the
 * object lock, so a slow main thread only sees the latest buffer.
 */
package com.renvevia;

import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

/**
 * Captures the output waveform through Visualizer(0) on a background thread
 * and delivers it Base64-encoded as 8-bit unsigned samples.
 */
public class AudioVisualizerHelper {

    private static final String TAG = "AudioVisualizer";
    /** Maximum number of delayed restarts after the capture fails. */
    private static final int MAX_CAPTURE_RETRIES = 3;

    public interface OnWaveDataListener {
        /** @param encoded Base64 8-bit unsigned waveform buffer, or "" for idle/silence */
        void onWaveform(String encoded, int samplingRateHz);
    }

    /**
     * start increments this only when capture was not already requested, and stop always
     * increments it, so work queued before a stop compares unequal and is discarded.
     */
    private volatile int mSession;
    private volatile boolean mCaptureRequested;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final HandlerThread mCaptureThread = new HandlerThread("BTMusicWaveform");
    private final Handler mCaptureHandler;
    private final Runnable mStartCapture = this::startCapture;
    private final Runnable mRestartCapture = this::restartCapture;
    private final Runnable mDeliverWaveform = this::deliverWaveform;
    private final OnWaveDataListener mListener;

    /** Latest positive waveform sampling rate. */
    private static volatile int sLastSamplingRateHz;

    private Visualizer mVisualizer;
    /**
     * Read by releaseVisualizer; it stays false when the Visualizer was already enabled on
     * creation.
     */
    private boolean mEnabledByUs = false;
    /**
     * The single running poll loop; a runnable that no longer matches this stops rescheduling
     * itself.
     */
    private Runnable mCaptureTask;
    private boolean mRestartPending = false;
    /**
     * Counts delayed restarts since the last good read; a successful getWaveForm and stopCapture
     * reset it to 0.
     */
    private int mCaptureRetries = 0;

    private int mSilenceCount = 0;
    /** Consecutive non-silent polls; drives the periodic audio energy notification. */
    private int mActiveCount = 0;

    private static final class WaveformFrame {
        final String encoded;
        final int rate;
        final int session;

        WaveformFrame(String encoded, int rate, int session) {
            this.encoded = encoded;
            this.rate = rate;
            this.session = session;
        }
    }

    /**
     * Newest undelivered frame; non-null also means a deliver message is already queued on the
     * main handler. Guarded by this.
     */
    private WaveformFrame mPendingFrame;

    /** While false, frames are not delivered and capture polls more slowly. */
    private volatile boolean mSpectrumVisible = true;
    private boolean mClosed;

    public AudioVisualizerHelper(OnWaveDataListener listener) {
        mListener = listener;
        mCaptureThread.start();
        mCaptureHandler = new Handler(mCaptureThread.getLooper());
    }

    public void setSpectrumVisible(boolean visible) {
        if (mSpectrumVisible == visible) return;
        mSpectrumVisible = visible;
        // Becoming visible reposts the capture task at once, so the slower hidden-mode delay does
        // not hold back the first visible frame; the check runs on the capture thread because
        // mCaptureTask lives there.
        if (visible) {
            mCaptureHandler.post(() -> {
                if (mSpectrumVisible && mCaptureTask != null) {
                    mCaptureHandler.removeCallbacks(mCaptureTask);
                    mCaptureHandler.post(mCaptureTask);
                }
            });
        }
    }

    public void start() {
        if (mClosed) return;
        if (!mCaptureRequested) {
            mSession++;
            mCaptureRequested = true;
        }
        // Removing before posting keeps repeated start calls from queueing more than one
        // startCapture.
        mCaptureHandler.removeCallbacks(mStartCapture);
        mCaptureHandler.post(mStartCapture);
    }

    private void startCapture() {
        // Returns while a poll loop runs or a delayed restart waits, so a second Visualizer is not
        // created over the first.
        if (!mCaptureRequested || mCaptureTask != null || mRestartPending) return;
        try {
            mVisualizer = new Visualizer(0); // audio session 0 = global mix
            // If the Visualizer is already enabled, its capture size is left alone and
            // mEnabledByUs stays false.
            if (!mVisualizer.getEnabled()) {
                int[] captureRange = Visualizer.getCaptureSizeRange();
                // Clamps 2048 into the supported range; for a range of 128..1024 this gives 1024.
                int desiredCapture = Math.max(captureRange[0], Math.min(2048, captureRange[1]));
                int sizeResult = mVisualizer.setCaptureSize(desiredCapture);
                if (sizeResult != Visualizer.SUCCESS) {
                    Log.w(TAG, "Using the current capture size; setCaptureSize returned "
                            + sizeResult);
                }

                int enabledResult = mVisualizer.setEnabled(true);
                if (enabledResult != Visualizer.SUCCESS) {
                    throw new IllegalStateException("setEnabled returned " + enabledResult);
                }
                mEnabledByUs = true;
            }

            startWaveformCapture(mVisualizer, mSession);

        } catch (Throwable t) {
            Log.e(TAG, "Cannot start Visualizer(0): " + t.getMessage(), t);
            releaseVisualizer();
            // A first failure is not retried; a failure during a scheduled restart
            // (mCaptureRetries above 0) schedules the next one, up to MAX_CAPTURE_RETRIES.
            if (mCaptureRetries > 0) scheduleRestart();
        }
    }

    private void startWaveformCapture(Visualizer visualizer, int session) {
        final int captureSize = visualizer.getCaptureSize();
        final byte[] waveform = new byte[captureSize];
        // getSamplingRate reports milliHertz, so 44100000 becomes 44100 Hz; a zero result leaves
        // the stored rate unchanged.
        final int samplingRateHz = Math.round(visualizer.getSamplingRate() / 1000f);
        if (samplingRateHz > 0) sLastSamplingRateHz = samplingRateHz;

        // The interval is rounded up to whole milliseconds: 20000 mHz gives 50 ms, while 30000 mHz
        // gives 34 ms and is raised to the 46 ms floor.
        int maxRate = Visualizer.getMaxCaptureRate();
        // Poll no faster than the maximum capture rate (in mHz) allows, and never below 46 ms.
        final long displayIntervalMs = maxRate > 0
                ? Math.max(46L, (1000000L + maxRate - 1L) / maxRate)
                : 46L;
        mCaptureTask = new Runnable() {
            private boolean retriedCapture;

            @Override
            public void run() {
                // Ends a loop whose runnable was superseded by a newer task or whose session has
                // ended.
                if (mCaptureTask != this || !isCurrentSession(session)) return;
                try {
                    int result = visualizer.getWaveForm(waveform);
                    // Retry an invalid-operation result once after a short delay
                    // before treating it as a failure.
                    if (result == Visualizer.ERROR_INVALID_OPERATION && !retriedCapture) {
                        retriedCapture = true;
                        mCaptureHandler.postDelayed(this, 30L);
                        return;
                    }
                    if (result != Visualizer.SUCCESS) {
                        throw new IllegalStateException("getWaveForm returned " + result);
                    }
                    retriedCapture = false;
                    // A good read restores the full restart budget for later failures.
                    mCaptureRetries = 0;
                    processWaveform(waveform, samplingRateHz, session);
                    // Keep capturing while hidden, but at a slower rate.
                    mCaptureHandler.postDelayed(this, mSpectrumVisible
                            ? displayIntervalMs : Math.max(250L, displayIntervalMs));
                } catch (RuntimeException e) {
                    Log.w(TAG, "Visualizer stopped returning waveform data: " + e.getMessage());
                    // Releasing clears mCaptureTask, so this runnable does not run again;
                    // scheduleRestart then builds a new Visualizer and task after a delay.
                    releaseVisualizer();
                    scheduleRestart();
                }
            }
        };
        mCaptureHandler.post(mCaptureTask);
        Log.i(TAG, "Reading waveform from Visualizer, captureSize=" + captureSize
                + ", maxCaptureSize=" + Visualizer.getCaptureSizeRange()[1]
                + ", sampleRateHz=" + samplingRateHz
                + ", enabledByUs=" + mEnabledByUs);
    }

    private void scheduleRestart() {
        if (!mCaptureRequested || mCaptureRetries >= MAX_CAPTURE_RETRIES) return;

        mCaptureRetries++;
        mRestartPending = true;
        // The delays grow linearly: 70, 140 and 210 ms. mRestartPending blocks startCapture until
        // restartCapture clears it.
        mCaptureHandler.postDelayed(mRestartCapture, 70L * mCaptureRetries);
    }

    private void restartCapture() {
        mRestartPending = false;
        startCapture();
    }

    public void stop() {
        mCaptureRequested = false;
        // Incremented even when capture was not running, so in-flight frames and queued
        // notifications fail isCurrentSession.
        mSession++;
        // Clears the slot under the same lock enqueueWaveform uses, so no frame from the old
        // session survives to be delivered.
        synchronized (this) {
            mPendingFrame = null;
            mMainHandler.removeCallbacks(mDeliverWaveform);
        }
        mCaptureHandler.removeCallbacks(mStartCapture);
        // The Visualizer is released on the capture thread, which owns it.
        mCaptureHandler.post(this::stopCapture);
    }

    public void close() {
        mClosed = true;
        stop();
        // quitSafely still runs the stopCapture that stop has already posted before the thread
        // ends.
        mCaptureThread.quitSafely();
    }

    private void stopCapture() {
        mCaptureHandler.removeCallbacks(mRestartCapture);
        mRestartPending = false;
        mCaptureRetries = 0;
        mSilenceCount = 0;
        mActiveCount = 0;
        releaseVisualizer();
    }

    private void releaseVisualizer() {
        if (mCaptureTask != null) {
            mCaptureHandler.removeCallbacks(mCaptureTask);
            mCaptureTask = null;
        }
        if (mVisualizer != null) {
            // Only disable the Visualizer if this helper enabled it; always release it.
            try { if (mEnabledByUs) mVisualizer.setEnabled(false); } catch (Throwable ignored) {}
            try { mVisualizer.release(); } catch (Throwable ignored) {}
            mVisualizer = null;
            Log.i(TAG, "Visualizer stopped and released");
        }
        mEnabledByUs = false;
    }

    private void processWaveform(byte[] waveform, int samplingRateHz, int session) {
        // Samples are unsigned 8-bit values centred on 128. The variance is taken from the sum and
        // the sum of squares around that centre.
        int len = waveform.length, sum = 0;
        long sumSq = 0;
        for (byte sample : waveform) {
            int value = (sample & 0xff) - 128;
            sum += value;
            sumSq += (long) value * value;
        }
        // Variance below 1 means no real signal, only a steady offset.
        double variance = (double) sumSq / len - ((double) sum / len) * ((double) sum / len);
        // A buffer of all 128s gives variance 0. So does a buffer of all 130s (mean 2, mean square
        // 4), and both count as silent.
        if (variance < 1) {
            mActiveCount = 0;
            // Only the second consecutive silent buffer sends an empty frame, so the listener gets
            // one idle signal rather than one per poll; the 45th sends the silence notification
            // once.
            if (++mSilenceCount == 2) {
                enqueueWaveform(null, samplingRateHz, session);
            }
            if (mSilenceCount == 45) {
                mMainHandler.post(() -> {
                    MainActivity activity = MainActivity.sInstance;
                    if (activity != null && isCurrentSession(session)) {
                        activity.notifyAudioSilence();
                    }
                });
            }
            return;
        }
        mSilenceCount = 0;
        // Energy notifications fire on the third consecutive active buffer and then at 20, 40, 60
        // and so on.
        if (++mActiveCount == 3 || (mActiveCount > 3 && mActiveCount % 20 == 0)) {
            mMainHandler.post(() -> {
                MainActivity activity = MainActivity.sInstance;
                if (activity != null && isCurrentSession(session)) {
                    activity.notifyAudioEnergyDetected();
                }
            });
        }
        enqueueWaveform(waveform, samplingRateHz, session);
    }

    private void enqueueWaveform(byte[] waveform, int samplingRateHz, int session) {
        // Hidden or stale frames are dropped before the Base64 work, which runs outside the lock.
        if (mListener == null || !mSpectrumVisible || !isCurrentSession(session)) return;
        String encoded = waveform == null ? "" : Base64.encodeToString(waveform, Base64.NO_WRAP);
        synchronized (this) {
            // Checked again under the lock because stop may have changed the session during
            // encoding.
            if (!isCurrentSession(session)) return;
            boolean createMessage = mPendingFrame == null;
            mPendingFrame = new WaveformFrame(encoded, samplingRateHz, session);
            // Only the first frame after a delivery posts a message; later frames overwrite the
            // slot, so the main thread receives the newest one.
            if (createMessage) mMainHandler.post(mDeliverWaveform);
        }
    }

    private void deliverWaveform() {
        WaveformFrame frame;
        synchronized (this) {
            frame = mPendingFrame;
            mPendingFrame = null;
        }
        // Visibility and session can change after queueing, so both are checked again on the main
        // thread.
        if (frame != null && mSpectrumVisible && isCurrentSession(frame.session)) {
            mListener.onWaveform(frame.encoded, frame.rate);
        }
    }

    /**
     * 最近一次有效波形的采样率（Hz）。
     * 若尚未采集过波形返回 0。
     */
    public static int getLastSamplingRateHz() {
        return sLastSamplingRateHz;
    }

    private boolean isCurrentSession(int session) {
        return mCaptureRequested && session == mSession;
    }
}
