/*
 * After a local music-volume change that differs from the phone's reported volume, reads
 * AudioService's volume event log through dumpsys on a worker thread. On the main thread it then
 * decides whether Bluetooth has just resent the same volume over that local change. That holds
 * when the last two Bluetooth updates carry phoneVolume, a local adjustment falls between them, a
 * matching VOLUME_CHANGED delivery is recent and the stream still sits at phoneVolume; the stream
 * is then set back to localVolume. revision ties each result to the call that started it, and
 * later calls or reset make older results void.
 */
package com.renvevia;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Restores the local volume when Bluetooth repeats a music volume update over a local change. */
final class BluetoothVolumeSync {
    private static final String TAG = "CanvasVolume";
    /**
     * Group 1 is the index and group 2 the caller; only lines from com.android.bluetooth count as
     * phone updates.
     */
    private static final Pattern SET_MUSIC =
            Pattern.compile("setStreamVolume\\(stream:STREAM_MUSIC index:(\\d+) flags:[^)]*\\) from (\\S+)");

    private final AudioManager audio;
    private final String packageName;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final HandlerThread thread = new HandlerThread("CanvasVolume");
    private final Handler worker;
    private int revision;
    /**
     * Last Bluetooth index read from the log. It serves as the earlier value when the log holds
     * only one Bluetooth update; -1 means unknown.
     */
    private int knownPhone = -1;
    /**
     * Log timestamps are compared with this as strings. Zero-padded fixed-width fields make string
     * order follow time order, so only local adjustments logged since the last reset count.
     */
    private String activeSince;

    BluetoothVolumeSync(Context context) {
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        packageName = context.getPackageName();
        thread.start();
        worker = new Handler(thread.getLooper());
        reset();
    }

    private static String stamp(long time) {
        return new SimpleDateFormat("MM-dd HH:mm:ss:SSS", Locale.US).format(new Date(time));
    }

    void reset() {
        revision++;
        knownPhone = -1;
        activeSince = stamp(System.currentTimeMillis());
        // Cancels any pending log read; a result already posted to main is dropped by the revision
        // check.
        worker.removeCallbacksAndMessages(null);
    }

    void close() {
        reset();
        thread.quitSafely();
    }

    void changed(int localVolume, int phoneVolume) {
        final int snapshot = ++revision;
        worker.removeCallbacksAndMessages(null);
        // Rejected calls have already bumped revision and cleared the worker, which cancels any
        // earlier pending check.
        if (audio == null || localVolume < 0 || phoneVolume < 0 || localVolume == phoneVolume) return;
        final long detectedAt = System.currentTimeMillis();
        final String localActiveSince = activeSince;
        worker.post(() -> {
            History history = readHistory(localActiveSince);
            if (history == null) return;
            main.post(() -> {
                if (snapshot != revision) return;
                // previous is taken before knownPhone is updated, so a lone Bluetooth line is
                // compared against the value remembered from an earlier read.
                int previous = history.previousPhone >= 0 ? history.previousPhone : knownPhone;
                if (history.lastPhone >= 0) knownPhone = history.lastPhone;
                boolean repeated = history.lastIsPhone && history.lastPhone == phoneVolume
                        && previous == phoneVolume && history.localAdjustment
                        && history.deliveryMatches(phoneVolume, detectedAt)
                        && audio.getStreamVolume(AudioManager.STREAM_MUSIC) == phoneVolume;
                // Leave a muted stream untouched; isStreamMute exists from API 23.
                if (repeated && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                        || !audio.isStreamMute(AudioManager.STREAM_MUSIC))) {
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, localVolume, 0);
                    Log.i(TAG, "Repeated Bluetooth volume " + phoneVolume
                            + ", restoring TV volume " + localVolume);
                }
            });
        });
    }

    private History readHistory(String localActiveSince) {
        Process process = null;
        try {
            process = new ProcessBuilder("/system/bin/dumpsys", "-t", "2", "audio")
                    .redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                History history = new History();
                boolean started = false;
                for (String line; (line = reader.readLine()) != null;) {
                    // Only the volume-changes section is parsed: it begins at this header and ends
                    // at a blank line or the next event log.
                    if (line.startsWith("Events log: volume changes")) {
                        started = true;
                        continue;
                    }
                    if (!started) continue;
                    if (line.trim().isEmpty() || line.startsWith("Events log:")) break;
                    // Shorter lines cannot hold the 18-character timestamp prefix compared below.
                    if (line.length() < 18) continue;

                    if (line.contains("sending VOLUME_CHANGED stream:STREAM_MUSIC ")) {
                        // Keeps only the latest delivery after the latest Bluetooth update, since
                        // each update resets this to "".
                        history.delivery = line;
                        continue;
                    }
                    Matcher setMusic = SET_MUSIC.matcher(line);
                    if (setMusic.find() && "com.android.bluetooth".equals(setMusic.group(2))) {
                        history.previousPhone = history.lastPhone;
                        history.lastPhone = Integer.parseInt(setMusic.group(1));
                        // Records whether a local change fell between the previous Bluetooth
                        // update and this one. For example, Bluetooth 7, a local key press, then
                        // Bluetooth 7 gives previousPhone 7, lastPhone 7 and localAdjustment true.
                        history.localAdjustment = history.localAfterPhone;
                        history.localAfterPhone = false;
                        history.lastIsPhone = true;
                        history.delivery = "";
                        continue;
                    }
                    if (!(line.contains("adjustSuggestedStreamVolume(")
                            || line.contains("adjustStreamVolume(")
                            || line.contains("setStreamVolume(stream:STREAM_MUSIC"))) {
                        continue;
                    }
                    history.lastIsPhone = false;
                    // A change counts as local when it is logged since activeSince and comes from
                    // this package or from a WindowManager raise or lower.
                    history.localAfterPhone = line.substring(0, 18).compareTo(localActiveSince) >= 0
                            && (line.endsWith("from " + packageName)
                            || line.contains("from android/WindowManager ")
                            && (line.contains("dir:ADJUST_RAISE")
                            || line.contains("dir:ADJUST_LOWER")));
                }
                // Returns null when the section never appears, and the caller then does nothing.
                return started ? history : null;
            }
        } catch (Exception e) {
            Log.w(TAG, "AudioService event history unavailable", e);
            return null;
        } finally {
            if (process != null) process.destroy();
        }
    }

    private static final class History {
        int previousPhone = -1;
        int lastPhone = -1;
        String delivery = "";
        boolean lastIsPhone;
        boolean localAfterPhone;
        boolean localAdjustment;

        boolean deliveryMatches(int volume, long detectedAt) {
            // For volume 7, the delivery must contain index:7 and be stamped no earlier than 1800
            // ms before the change was detected.
            return delivery.length() >= 18
                    && delivery.contains("sending VOLUME_CHANGED stream:STREAM_MUSIC index:" + volume + " ")
                    && delivery.substring(0, 18).compareTo(stamp(detectedAt - 1800)) >= 0;
        }
    }
}
