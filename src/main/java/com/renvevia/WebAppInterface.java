/*
 * Exposes methods that page JavaScript can call, and forwards them either to the running
 * MediaMonitorService instance (transport controls) or to the owning MainActivity (volume, idle
 * state, permissions, spectrum, navigation). Transport calls quietly do nothing when no service
 * instance exists. Lyric requests run asynchronously through MetadataFetcher. Each result is
 * handed back to the activity on the UI thread, tagged with a playback generation, a track cache
 * key and a request id so the activity can tell which request it answers.
 */
package com.renvevia;

import android.content.Context;
import android.media.AudioManager;
import android.webkit.JavascriptInterface;

/**
 * JavaScript interface bridge between WebView (HTML/JS) and Native Android (Java).
 * All @JavascriptInterface methods are called from JS on a WebView thread,
 * so UI-thread operations must be dispatched back to mActivity.runOnUiThread().
 */
public class WebAppInterface {

    /**
     * Owning activity; used for every delegated call, for system services and for posting work to
     * the UI thread.
     */
    private final MainActivity mActivity;

    public WebAppInterface(MainActivity activity) {
        this.mActivity = activity;
    }

    @JavascriptInterface
    public void togglePlayPause() {
        // sInstance is read each time and is null while the service is not running, so a press
        // from the page is simply dropped.
        if (MediaMonitorService.sInstance != null) {
            MediaMonitorService.sInstance.sendPlayPause();
        }
    }

    @JavascriptInterface
    public void skipNext() {
        if (MediaMonitorService.sInstance != null) {
            MediaMonitorService.sInstance.sendNext();
        }
    }

    @JavascriptInterface
    public void skipPrevious() {
        if (MediaMonitorService.sInstance != null) {
            MediaMonitorService.sInstance.sendPrevious();
        }
    }

    @JavascriptInterface
    public int getVolume() {
        try {
            AudioManager am = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                int maxV = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int currV = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (maxV > 0) {
                    // Converts the music stream level to a 0–100 percentage, e.g. current 7 of max
                    // 15 gives 700/15 ≈ 46.67, rounded to 47.
                    return Math.round((currV * 100.0f) / maxV);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fallback when the AudioManager is null, the maximum is zero or a call throws, so
        // JavaScript always receives a number.
        return 50;
    }

    @JavascriptInterface
    public int setVolumePercent(int percent) {
        return mActivity.setVolumePercent(percent);
    }

    @JavascriptInterface
    public int changeVolumeBy(int delta) {
        return mActivity.changeVolumeBy(delta);
    }

    @JavascriptInterface
    public void restartApp() {
        mActivity.restartApp();
    }

    @JavascriptInterface
    public void onIdleStateChanged(boolean isIdle) {
        mActivity.onIdleStateChanged(isIdle);
    }

    @JavascriptInterface
    public void onUserInteraction() {
        mActivity.onUserInteraction();
    }

    /**
     * JS 端报告当前权限状态。
     */
    @JavascriptInterface
    public void updateMusicPermission(boolean updApi, boolean playbackApi) {
        mActivity.updateMusicPermission(updApi, playbackApi);
    }

    @JavascriptInterface
    public void setSpectrumVisible(final boolean visible) {
        mActivity.setSpectrumVisible(visible);
    }

    @JavascriptInterface
    public void requestLyricSource(final String source, final String artist,
                                   final String title, final String album) {
        // -1 marks "no explicit generation", so the overload below uses the activity's current
        // playback generation.
        requestLyricSource(source, artist, title, album, -1);
    }

    @JavascriptInterface
    public void requestLyricSource(final String source, final String artist,
                                   final String title, final String album,
                                   final long explicitGeneration) {
        // The sources "bluetooth" and "auto" (case-insensitive) start no fetch here.
        if ("bluetooth".equalsIgnoreCase(source) || "auto".equalsIgnoreCase(source)) {
            return;
        }
        // Generation, request id and track key are captured before the fetch starts, so a late
        // result still carries the values of the track it was requested for. An explicit value of
        // zero or less counts as absent.
        final long generation = explicitGeneration > 0
                ? explicitGeneration : mActivity.getCurrentPlaybackGeneration();
        final long reqId = mActivity.nextRequestId();
        final String trackKey = SongIdentity.buildCacheKey(title, artist, album);
        MetadataFetcher.fetchSpecificLyric(source, artist, title, album, MainActivity.sCachedDuration,
                new MetadataFetcher.Callback() {
            @Override
            public void onResult(final String sourceResult, final String lyricsLrc, final String metaJson) {
                // The result is always posted to the UI thread before the activity sees it,
                // whatever thread the fetcher calls back on.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mActivity.dispatchSpecificLyricResult(
                                source, lyricsLrc, metaJson, generation, trackKey, reqId);
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void exitToHome() {
        android.util.Log.i("WebAppInterface", "exitToHome triggered from JS");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Starts the home screen and then sends this task to the back, so the app leaves
                // the foreground without finishing.
                android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_MAIN);
                i.addCategory(android.content.Intent.CATEGORY_HOME);
                i.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                mActivity.startActivity(i);
                mActivity.moveTaskToBack(true);
            }
        });
    }

    /**
     * 检查通知监听权限是否已授予。
     */
    @JavascriptInterface
    public boolean isNotificationListenerGranted() {
        return mActivity.isNotificationListenerEnabled();
    }

    /**
     * 引导用户前往系统设置页授予通知监听权限。
     */
    @JavascriptInterface
    public void openNotificationListenerSettings() {
        mActivity.openNotificationListenerSettings();
    }
}
