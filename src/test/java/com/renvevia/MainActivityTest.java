/*
 * Robolectric tests of MainActivity and its WebView bridge. The PageRecorder shadow records each
 * window function the activity calls, so PageRecorder.last and PageRecorder.calls show what
 * reached the page. TestApp supplies media sessions, the service connection, a local HTTP server,
 * and ways to wait for or drain background and main-thread work. Every test resets TestApp first,
 * builds and resumes the activity with open, and uses the same bridge object the page would see as
 * window.Android.
 */
package com.renvevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageRecorder.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView page;
    private WebAppInterface bridge;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
    }

    private void open() {
        // setup() takes the activity through create, start and resume, so the visualizer is
        // started and FLAG_KEEP_SCREEN_ON is already set.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = activity.findViewById(R.id.webview);
        bridge = (WebAppInterface) shadowOf(page).getJavascriptInterface("Android");
    }

    private void pageFinished() {
        // Robolectric never finishes loading the asset page, so the client callback is fired by
        // hand. TestApp.idle then runs the pushes that syncToActivity queued on the UI thread.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        TestApp.idle();
    }

    @Test
    public void loadedPageGetsTheTrackThatIsPlaying() {
        TestApp.session("com.android.bluetooth", "Song", "Singer", "Record", 200000, PlaybackState.STATE_PLAYING);
        TestApp.connectService();
        open();
        assertEquals("file:///android_asset/index.html", shadowOf(page).getLastLoadedUrl());
        // Nothing reaches onMetadata before pageFinished, although the session already plays; the
        // current track arrives only through onPageFinished.
        assertNull(PageRecorder.last("onMetadata"));

        pageFinished();
        assertEquals("Song", PageRecorder.last("onMetadata").optString("title"));
        assertTrue(PageRecorder.last("onPlaybackState").optBoolean("playing"));
        assertTrue(PageRecorder.last("onBluetoothStatus").has("deviceName"));
    }

    @Test
    public void lyricSourceAnswerReachesThePageOnlyForTheNewestRequestOfTheTrack() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // The local server answers every /api/search with one matching result of 200 s, and asked
        // counts how many searches arrive.
        HttpServer server = TestApp.server(Map.of("/api/search", exchange -> {
            asked.incrementAndGet();
            TestApp.json(200, "[{\"trackName\":\"Song\",\"artistName\":\"Singer\",\"albumName\":\"Record\","
                    + "\"duration\":200,\"syncedLyrics\":\"[00:01.00]la\"}]").handle(exchange);
        }));
        try {
            open();
            MediaSession session = TestApp.session("com.android.bluetooth", "Song", "Singer", "Record", 200000,
                    PlaybackState.STATE_PLAYING);
            TestApp.connectService();
            long generation = PageRecorder.last("onMetadata").getLong("generation");

            bridge.requestLyricSource("lrclib", "Singer", "Song", "Record", generation);
            // Two requests for the same track both reach the server, but only one answer is
            // pushed. dispatchSpecificLyricResult drops any reply whose request id is no longer
            // the newest.
            bridge.requestLyricSource("lrclib", "Singer", "Song", "Record", generation);
            TestApp.await(() -> asked.get() == 2 && PageRecorder.last("onSpecificLyric") != null);
            // settle gives the slower reply time to arrive, so a second push would be seen if one
            // were made.
            TestApp.settle();
            assertEquals(1, PageRecorder.calls("onSpecificLyric").size());
            JSONObject answer = PageRecorder.last("onSpecificLyric");
            assertEquals("[00:01.00]la", answer.getString("lyric"));
            assertEquals("Song", new JSONObject(answer.getString("meta")).getString("title"));

            // The track changes while the page still asks for the old one.
            shadowOf(session.getController()).executeOnMetadataChanged(new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, "Other").putString(MediaMetadata.METADATA_KEY_ARTIST, "Singer")
                    .build());
            TestApp.idle();
            bridge.requestLyricSource("lrclib", "Singer", "Song", "Record", generation);
            TestApp.await(() -> asked.get() == 3);
            TestApp.settle();
            assertEquals(1, PageRecorder.calls("onSpecificLyric").size());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void volumeIsSetAndStepped() {
        open();
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        int percent = bridge.setVolumePercent(50);
        // setVolumePercent(50) sets index round(max × 0.5). With max 15 that is 8, and the
        // returned percent is round(8 × 100 / 15) = 53.
        assertEquals(Math.round(max * 0.5f), am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(Math.round(Math.round(max * 0.5f) * 100f / max), percent);
        // 150 is clamped to 100 before scaling, so the index reaches max and the reported percent
        // is 100.
        assertEquals(100, bridge.setVolumePercent(150));
        assertEquals(max, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        bridge.changeVolumeBy(-2);
        assertEquals(max - 2, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0, bridge.changeVolumeBy(-100));
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // One step up from 0 reports round(100 / max), for example 7 when max is 15.
        assertEquals(Math.round(100f / max), bridge.changeVolumeBy(1));
    }

    @Test
    public void restartStartsTheLauncherInANewTaskAndFinishes() {
        open();
        bridge.restartApp();
        TestApp.idle();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // The flags are masked so that other flags on the intent do not affect the check.
        assertEquals(flags, restart.getFlags() & flags);
        assertTrue(activity.isFinishing());
    }

    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void idleLetsTheScreenSleepAndInputKeepsItOn() {
        open();
        assertTrue(keepsScreenOn());
        bridge.onIdleStateChanged(true);
        TestApp.idle();
        assertFalse(keepsScreenOn());
        bridge.onIdleStateChanged(false);
        TestApp.idle();
        assertTrue(keepsScreenOn());
        bridge.onIdleStateChanged(true);
        // Idle and interaction are queued back to back; after idle the later addFlags wins, so
        // input overrides an idle notice sent just before it.
        bridge.onUserInteraction();
        TestApp.idle();
        assertTrue(keepsScreenOn());
    }

    @Test
    public void musicPermissionFlagsStopTheirPushes() {
        open();
        bridge.updateMusicPermission(false, true);
        // With updApi off, metadata and online results are dropped while playback state still gets
        // through.
        activity.dispatchMetadata("Song", "Singer", "Record", 1000, "");
        activity.dispatchOnlineResult("", "", "");
        activity.dispatchPlaybackState(true, 10, 1f);
        TestApp.idle();
        assertNull(PageRecorder.last("onMetadata"));
        assertNull(PageRecorder.last("onOnlineResult"));
        assertEquals(1, PageRecorder.calls("onPlaybackState").size());

        // Turning playbackApi off stops the second playback push, so its count stays at one.
        bridge.updateMusicPermission(true, false);
        activity.dispatchMetadata("Song", "Singer", "Record", 1000, "");
        activity.dispatchPlaybackState(false, 20, 1f);
        TestApp.idle();
        assertEquals(1, PageRecorder.calls("onMetadata").size());
        assertEquals(1, PageRecorder.calls("onPlaybackState").size());
    }

    @Test
    public void audioEnergyWhileNothingPlaysIsAmbientVideo() {
        open();
        // With no session playing, energy marks the audio as ambient, and the store's listener
        // push reports kind VIDEO with ambient true.
        activity.notifyAudioEnergyDetected();
        TestApp.idle();
        JSONObject state = PageRecorder.last("onMediaState");
        assertEquals("VIDEO", state.optString("kind"));
        assertTrue(state.optBoolean("ambient"));

        activity.notifyAudioSilence();
        TestApp.idle();
        assertFalse(PageRecorder.last("onMediaState").optBoolean("ambient"));

        // While a session plays, sound is the music itself.
        MediaStateStore store = MediaStateStore.getInstance();
        // Marking the session clock as playing makes energy count as the music itself, so no new
        // onMediaState push appears and the flag stays false.
        store.updatePlaybackState(store.getSessionEpoch(), true, 0, 1f, 0);
        int before = PageRecorder.calls("onMediaState").size();
        activity.notifyAudioEnergyDetected();
        TestApp.idle();
        assertEquals(before, PageRecorder.calls("onMediaState").size());
        assertFalse(store.getSnapshot().isAmbientAudio);
    }

    @Test
    public void notificationAccessIsCheckedAndItsSettingsOpened() {
        open();
        assertFalse(bridge.isNotificationListenerGranted());
        // The setting holds two colon-separated components, and only the second one, this app's
        // service, has to match.
        Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners",
                "com.other/.Listener:" + new ComponentName(activity, MediaMonitorService.class).flattenToString());
        assertTrue(bridge.isNotificationListenerGranted());

        bridge.openNotificationListenerSettings();
        TestApp.idle();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }
}
