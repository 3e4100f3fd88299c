/*
 * The full screen: a WebView page (assets/index.html) that shows the track, lyrics, cover colours,
 * spectrum and Bluetooth status. The service, the page bridge and the visualizer call in here, and
 * every push to the page goes through callPage as one JSON object. Track results carry the
 * playback generation, track key and request id they were asked for, and are dropped when those
 * are no longer current.
 */
package com.renvevia;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Page pushes run on the UI thread through callPage whatever thread the call comes from. The
 * WebView, bridge and visualizer helper are created in onCreate and used until onDestroy.
 */
public class MainActivity extends Activity implements MediaStateStore.Listener {
    private static final String TAG = "BTMusicMain";

    /** Set in onCreate and cleared in onDestroy while it is still this activity. */
    public static MainActivity sInstance = null;
    /** Duration of the last dispatchMetadata; the page's lyric-source requests use it. */
    public static long sCachedDuration = 0;

    /**
     * Only callPage writes to the page, by evaluating a script on the UI thread.
     */
    private WebView mWebView;
    /**
     * Exposed to the page as window.Android; the volume methods read the resulting level back
     * through its getVolume.
     */
    private WebAppInterface mBridge;
    /**
     * Runs only between onResume and onPause; onDestroy closes it for good. Each frame goes to the
     * page as onWaveform.
     */
    private AudioVisualizerHelper mVisualizerHelper;

    // Generation and cache key of the track the page shows now.
    private volatile long mCurrentGeneration = 0;
    /**
     * Kept non-null because dispatchSpecificLyricResult calls equals on it.
     */
    private volatile String mCurrentTrackKey = "";
    /**
     * Only the latest id counts. If requests take ids 1 and 2, the answer to 1 arrives when get()
     * already returns 2, so it is dropped.
     */
    private final AtomicLong mRequestId = new AtomicLong();

    // Flags the page sends with updateMusicPermission; both stay true until it says otherwise.
    private volatile boolean mUpdApi = true;
    /**
     * Gates only dispatchPlaybackState. mUpdApi gates metadata, online results and specific-lyric
     * answers.
     */
    private volatile boolean mPlaybackApi = true;

    /**
     * Returns null before the first onCreate and after onDestroy, so callers must check the
     * result.
     */
    public static MainActivity getInstance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        // The screen stays on from the start; only onIdleStateChanged(true) clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);

        mWebView = findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mBridge = new WebAppInterface(this);
        // Registered before loadUrl so that window.Android exists when index.html first runs.
        mWebView.addJavascriptInterface(mBridge, "Android");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The page starts empty, so the service's current track is pushed once it exists.
                if (MediaMonitorService.sInstance != null) {
                    MediaMonitorService.sInstance.syncToActivity(MainActivity.this);
                }
            }
        });
        mWebView.loadUrl("file:///android_asset/index.html");

        // The store calls onMediaStateChanged from now until onDestroy removes this listener.
        MediaStateStore.getInstance().addListener(this);
        mVisualizerHelper = new AudioVisualizerHelper((encoded, rate) ->
                callPage("onWaveform", json("data", encoded, "rate", rate)));

        // The Visualizer on the global mix needs RECORD_AUDIO.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Runtime permission requests exist only from Android M; on older versions the
            // install-time grant applies.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // While the full screen is visible the floating view is hidden; onStop hands control back
        // to the service.
        if (MediaMonitorService.sInstance != null) MediaMonitorService.sInstance.hideFloatingView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mVisualizerHelper.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mVisualizerHelper.stop();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen while playing shows the floating vinyl.
        if (MediaMonitorService.sInstance != null) MediaMonitorService.sInstance.onUserDismissed();
    }

    @Override
    protected void onDestroy() {
        MediaStateStore.getInstance().removeListener(this);
        mVisualizerHelper.close();
        // A recreated activity can run onCreate before the old one's onDestroy. This check keeps
        // the newer instance registered.
        if (sInstance == this) sInstance = null;
        super.onDestroy();
    }

    /** Runs window.NAME(ARG) in the page on the UI thread, if the page defines NAME. */
    private void callPage(String name, JSONObject arg) {
        // The argument's JSON text is a valid JavaScript object literal. For example,
        // ("onPlaybackState", {"playing":true}) becomes window.onPlaybackState &&
        // window.onPlaybackState({"playing":true}).
        final String js = "window." + name + " && window." + name + "(" + arg + ")";
        // evaluateJavascript must run on the UI thread, so every push is posted there, in call
        // order.
        runOnUiThread(() -> {
            if (mWebView != null) mWebView.evaluateJavascript(js, null);
        });
    }

    /**
     * Arguments alternate key and value, so the count must be even. A null value becomes "" so the
     * key still appears, because putting null would remove it. A value JSONObject rejects, such as
     * a NaN speed, logs a warning and leaves the object with only the pairs before it.
     */
    private static JSONObject json(Object... pairs) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                o.put((String) pairs[i], pairs[i + 1] != null ? pairs[i + 1] : "");
            }
        } catch (JSONException e) {
            Log.w(TAG, "Unable to build page argument: " + e.getMessage());
        }
        return o;
    }

    /**
     * This short form leaves the current generation and key unchanged and starts no online lookup.
     * sCachedDuration is updated even when mUpdApi blocks the push.
     */
    public void dispatchMetadata(String title, String artist, String album, long duration, String lyric) {
        sCachedDuration = duration;
        if (!mUpdApi) return;
        callPage("onMetadata", json("title", title, "artist", artist, "album", album,
                "duration", duration, "lyric", lyric));
    }

    public void dispatchMetadata(String title, String artist, String album, long duration, String lyric,
                                 final long generation, String key, boolean keepCoverAppearance) {
        // The generation and key are recorded before any fetch starts, so every later result is
        // compared against this track.
        sCachedDuration = duration;
        mCurrentGeneration = generation;
        mCurrentTrackKey = key != null ? key : "";
        if (mUpdApi) {
            callPage("onMetadata", json("title", title, "artist", artist, "album", album,
                    "duration", duration, "lyric", lyric, "generation", generation, "key", key,
                    "keepCover", keepCoverAppearance));
        }
        // With keepCoverAppearance the page keeps its cover and no lookup starts.
        if (keepCoverAppearance) return;
        // A new track: look up its online lyric and cover under the service's own condition.
        boolean hasLyric = lyric != null && !lyric.trim().isEmpty();
        // A track whose session already supplies a lyric is always looked up; one without a lyric
        // is looked up only if the classifier does not call it a video.
        if (hasLyric || !MetadataFetcher.isVideoTrack(title, artist, album, duration)) {
            MetadataFetcher.fetchForTrack(generation, title, artist, album, duration,
                    (onlineLyric, coverUrl, source) -> runOnUiThread(() -> {
                        // The callback arrives on the fetch thread and is posted to the UI thread.
                        // If generation 6 was dispatched while generation 5 was fetching, the
                        // result for 5 is discarded here.
                        if (generation != mCurrentGeneration) return;
                        dispatchOnlineResult(onlineLyric, coverUrl, source);
                        // onOnlineCoverResolved itself drops an empty URL.
                        if (MediaMonitorService.sInstance != null) {
                            MediaMonitorService.sInstance.onOnlineCoverResolved(coverUrl, generation);
                        }
                    }));
        }
    }

    public void dispatchPlaybackState(boolean playing, long position, float speed) {
        // Skipped entirely while the page has disabled playback updates.
        if (!mPlaybackApi) return;
        callPage("onPlaybackState", json("playing", playing, "position", position, "speed", speed));
    }

    public void dispatchOnlineResult(String lyric, String coverUrl, String source) {
        if (!mUpdApi) return;
        callPage("onOnlineResult", json("lyric", lyric, "cover", coverUrl, "source", source));
    }

    public void dispatchCoverAppearance(long generation, String url, CoverAccent accent) {
        // Stale generations are dropped. accent must not be null, since its colors and artwork are
        // read; the artwork is a PNG data URI.
        if (generation != mCurrentGeneration) return;
        callPage("onCoverAppearance", json("url", url,
                "colors", new JSONArray(Arrays.asList(accent.colors)), "artwork", accent.artwork));
    }

    public void dispatchBluetoothStatus(JSONObject status) {
        // The status object is passed on unchanged as the single argument.
        callPage("onBluetoothStatus", status);
    }

    public long getCurrentPlaybackGeneration() {
        return mCurrentGeneration;
    }

    public long nextRequestId() {
        // The first id handed out is 1. Ids stay unique across threads, and each new one makes all
        // earlier ones stale.
        return mRequestId.incrementAndGet();
    }

    /**
     * A null trackKey never matches, because the stored key is at least "". Such answers are
     * dropped.
     */
    public void dispatchSpecificLyricResult(String source, String lyricsLrc, String metaJson,
                                            long generation, String trackKey, long reqId) {
        // Only the answer to the newest request for the track on screen reaches the page.
        if (generation != mCurrentGeneration || !mCurrentTrackKey.equals(trackKey)
                || reqId != mRequestId.get() || !mUpdApi) {
            return;
        }
        callPage("onSpecificLyric", json("source", source, "lyric", lyricsLrc, "meta", metaJson));
    }

    public int setVolumePercent(int percent) {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Percent is clamped to 0–100 and scaled to the stream's index range. With max 15, 50
        // gives round(7.5) = 8, and 150 is clamped to 100, giving 15.
        int clamped = Math.max(0, Math.min(100, percent));
        am.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(max * clamped / 100f), 0);
        // Returns whatever the bridge reports after the change, not the requested percent.
        return mBridge.getVolume();
    }

    public int changeVolumeBy(int delta) {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The delta counts stream steps, not percent. With max 15 and the current index at 3, a
        // delta of -5 gives -2, which is clamped to 0.
        int index = am.getStreamVolume(AudioManager.STREAM_MUSIC) + delta;
        am.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(0, Math.min(max, index)), 0);
        return mBridge.getVolume();
    }

    public void restartApp() {
        runOnUiThread(() -> {
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (intent != null) {
                // CLEAR_TASK with NEW_TASK replaces the whole task with a fresh launcher activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
            // finish runs even when there is no launch intent, so the screen always closes.
            finish();
        });
    }

    public void onIdleStateChanged(final boolean isIdle) {
        runOnUiThread(() -> {
            if (isIdle) {
                // Clearing the flag lets the system's normal screen timeout apply again.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch or key turns keep-screen-on back on, even after idle cleared it, until the
        // page reports idle again.
        runOnUiThread(() -> getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }

    public void updateMusicPermission(boolean updApi, boolean playbackApi) {
        // The volatile fields let other threads see the new flags on their next dispatch.
        mUpdApi = updApi;
        mPlaybackApi = playbackApi;
    }

    public void setSpectrumVisible(boolean visible) {
        mVisualizerHelper.setSpectrumVisible(visible);
    }

    /** Sound heard while no session plays counts as ambient (video or app) audio. */
    public void notifyAudioEnergyDetected() {
        // Energy during playback leaves the flag as it is and does not clear it.
        if (!MediaStateStore.getInstance().getSnapshot().clock.isPlaying) {
            MediaStateStore.getInstance().setAmbientAudioActive(true);
        }
    }

    public void notifyAudioSilence() {
        // Silence clears the flag whatever the playback state.
        MediaStateStore.getInstance().setAmbientAudioActive(false);
    }

    @Override
    public void onMediaStateChanged(MediaStateStore.MediaSnapshot snapshot) {
        // kind is the enum constant's name, for example VIDEO, and reason is the classifier's
        // code.
        callPage("onMediaState", json("kind", snapshot.classification.kind.name(),
                "reason", snapshot.classification.reasonCode, "ambient", snapshot.isAmbientAudio));
    }

    public boolean isNotificationListenerEnabled() {
        // The setting lists flattened component names separated by colons, and is null when none
        // are set.
        String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        ComponentName self = new ComponentName(this, MediaMonitorService.class);
        if (flat != null) {
            for (String name : flat.split(":")) {
                // Components are compared after parsing, so the short and full class forms both
                // match. A malformed entry parses to null and never matches.
                if (self.equals(ComponentName.unflattenFromString(name))) return true;
            }
        }
        return false;
    }

    public void openNotificationListenerSettings() {
        runOnUiThread(() -> {
            try {
                // NEW_TASK is added for the settings screen. A device without that screen throws,
                // which is logged instead of crashing.
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e) {
                Log.w(TAG, "Notification listener settings unavailable: " + e.getMessage());
            }
        });
    }
}
