/*
 * Drives MediaMonitorService under Robolectric with media sessions registered through TestApp, and
 * reads what reached the page through PageRecorder. The tests cover which session the service
 * follows, metadata and playback updates, the floating overlay shown when the screen leaves,
 * starting MainActivity, transport commands, Bluetooth info, and cover colours served by a local
 * HTTP server. Each test starts from TestApp.reset, and several call TestApp.idle after a change
 * before reading results.
 */
package com.renvevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadata;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The PageRecorder shadow stands in for WebView.evaluateJavascript, so every script the app sends
 * to the page is kept for PageRecorder.last.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageRecorder.class)
public class MediaMonitorServiceTest {

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
    }

    /**
     * setup() takes the activity through creation and resume, and the controller is returned so a
     * test can later pause and stop it.
     */
    private static ActivityController<MainActivity> openScreen() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Title of the session the service follows when these packages play, titled by package. */
    private static String chosen(String... packages) throws Exception {
        // Every session is created paused and titled with its package name, so the snapshot title
        // names whichever package the service picked.
        for (String pkg : packages) {
            TestApp.session(pkg, pkg, "Artist", "Album", 200000, PlaybackState.STATE_PAUSED);
        }
        MediaMonitorService service = TestApp.connectService();
        String title = MediaStateStore.getInstance().getSnapshot().title;
        // Destroying the service, clearing the shadow's controllers and resetting TestApp lets the
        // next call start from an empty session list instead of adding to this one.
        service.onDestroy();
        shadowOf(TestApp.app().getSystemService(MediaSessionManager.class)).clearControllers();
        TestApp.reset();
        return title;
    }

    @Test
    public void followsBluetoothSessionFirstThenBluetoothLikePackageThenFirst() throws Exception {
        // With the bluetooth package present it wins even though it is registered last. Without
        // it, the a2dpsink package beats the plain player. With neither, the first registered
        // package wins.
        assertEquals("com.android.bluetooth",
                chosen("com.example.player", "com.vendor.a2dpsink", "com.android.bluetooth"));
        assertEquals("com.vendor.a2dpsink", chosen("com.example.player", "com.vendor.a2dpsink"));
        assertEquals("com.example.player", chosen("com.example.player", "com.example.video"));
    }

    @Test
    public void metadataReachesThePage() {
        openScreen();
        MediaSession session = TestApp.session("com.android.bluetooth", "Song", "Singer", "Record", 200000,
                PlaybackState.STATE_PLAYING);
        TestApp.connectService();
        JSONObject first = PageRecorder.last("onMetadata");
        assertEquals("Song", first.optString("title"));
        assertEquals("Singer", first.optString("artist"));
        assertEquals(200000, first.optLong("duration"));
        assertTrue(PageRecorder.last("onPlaybackState").optBoolean("playing"));

        // The shadow controller fires the metadata-changed callback as if the session had moved to
        // a new track that has no album.
        shadowOf(session.getController()).executeOnMetadataChanged(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Next Song")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Singer").build());
        TestApp.idle();
        JSONObject next = PageRecorder.last("onMetadata");
        assertEquals("Next Song", next.optString("title"));
        // A title change must raise generation by exactly one and report keepCover as false.
        assertEquals(first.optLong("generation") + 1, next.optLong("generation"));
        assertEquals(false, next.optBoolean("keepCover"));
    }

    @Test
    public void sessionWithoutTitleShowsThePlaceholder() {
        openScreen();
        // A null title with empty artist and album and zero duration is expected to show the fixed
        // placeholder title, and the online result is expected to carry a fixed source string.
        TestApp.session("com.android.bluetooth", null, "", "", 0, PlaybackState.STATE_PLAYING);
        TestApp.connectService();
        assertEquals("蓝牙媒体音频", PageRecorder.last("onMetadata").optString("title"));
        assertEquals("视频模式", PageRecorder.last("onOnlineResult").optString("source"));
    }

    /**
     * Overlay windows are picked out of everything the shadow window manager holds by looking for
     * the floating title view.
     */
    private static List<View> overlays() {
        WindowManager wm = (WindowManager) TestApp.app().getSystemService(Context.WINDOW_SERVICE);
        List<View> found = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view.findViewById(R.id.floatingTrackTitle) != null) found.add(view);
        }
        return found;
    }

    /**
     * The event is recycled after dispatch because MotionEvent.obtain takes it from a shared pool.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void leavingWhilePlayingShowsTheOverlayThatDragsAndRestores() {
        ActivityController<MainActivity> screen = openScreen();
        TestApp.session("com.android.bluetooth", "Song", "Singer", "Record", 200000, PlaybackState.STATE_PLAYING);
        TestApp.connectService();
        assertTrue(overlays().isEmpty());

        screen.pause().stop();
        TestApp.idle();
        List<View> shown = overlays();
        assertEquals(1, shown.size());
        View overlay = shown.get(0);
        assertEquals("Song", ((TextView) overlay.findViewById(R.id.floatingTrackTitle)).getText().toString());
        assertEquals("Singer", ((TextView) overlay.findViewById(R.id.floatingTrackArtist)).getText().toString());

        // A drag from (100,100) to (150,130) moves the overlay by 50 and 30. The expected saved
        // position assumes it started at (40,120), giving 90 and 150 in floating_widget_prefs.
        touch(overlay, MotionEvent.ACTION_DOWN, 100, 100);
        touch(overlay, MotionEvent.ACTION_MOVE, 150, 130);
        touch(overlay, MotionEvent.ACTION_UP, 150, 130);
        SharedPreferences prefs = TestApp.app().getSharedPreferences("floating_widget_prefs", Context.MODE_PRIVATE);
        assertEquals(40 + 50, prefs.getInt("pos_x", -1));
        assertEquals(120 + 30, prefs.getInt("pos_y", -1));

        // Clearing started activities first means the intent read below can only come from the
        // tap.
        shadowOf(TestApp.app()).clearNextStartedActivities();
        // A press and release only 2 and 1 pixels apart must count as a tap: it starts
        // MainActivity and removes the overlay.
        touch(overlay, MotionEvent.ACTION_DOWN, 150, 130);
        touch(overlay, MotionEvent.ACTION_UP, 152, 131);
        TestApp.idle();
        Intent restored = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restored.getComponent().getClassName());
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void playingWithNoScreenStartsMainActivity() {
        // No screen is opened here, so a playing session should make the service start
        // MainActivity itself. The start carries FLAG_ACTIVITY_NEW_TASK, which Android requires
        // when starting from outside an activity, and no overlay is shown.
        TestApp.session("com.android.bluetooth", "Song", "Singer", "Record", 200000, PlaybackState.STATE_PLAYING);
        TestApp.connectService();
        Intent started = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void transportCommandsReachTheSession() throws Exception {
        MediaSession session = TestApp.session("com.android.bluetooth", "Song", "Singer", "Record", 200000,
                PlaybackState.STATE_PAUSED);
        // The controller's binder stands for the session's side of the transport.
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        // mSessionBinder is private, so it is set by reflection. The proxy records each transport
        // method name and returns null.
        Field binder = MediaController.class.getDeclaredField("mSessionBinder");
        binder.setAccessible(true);
        binder.set(session.getController(), Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ISessionController.class}, (proxy, method, args) -> {
                    got.add(method.getName());
                    return null;
                }));
        MediaMonitorService service = TestApp.connectService();
        // Clearing after connecting drops any calls made while the service attached, so only the
        // commands below are compared.
        got.clear();
        service.sendPlayPause();
        service.sendNext();
        service.sendPrevious();
        // The first sendPlayPause sends play because the state is paused. Once the state turns to
        // playing, the same call must send pause.
        shadowOf(session.getController()).executeOnPlaybackStateChanged(
                new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
        TestApp.idle();
        service.sendPlayPause();
        assertEquals(List.of("play", "next", "previous", "pause"), got);
    }

    @Test
    public void bluetoothInfoNamesAdapterStateAndConnectedDevice() throws Exception {
        shadowOf(TestApp.app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With the adapter disabled, the info must report the fixed off text as the device name
        // and off as the state.
        shadowOf(adapter).setEnabled(false);
        JSONObject off = MediaMonitorService.getBluetoothInfo(TestApp.app());
        assertEquals("蓝牙已关闭", off.getString("deviceName"));
        assertEquals("off", off.getString("connectionState"));

        shadowOf(adapter).setEnabled(true);
        // An enabled adapter with one bonded, connected device must report that device's name, the
        // state connected, and connected true.
        BluetoothDevice car = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(car).setName("车载蓝牙");
        shadowOf(car).setConnected(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(car));
        JSONObject on = MediaMonitorService.getBluetoothInfo(TestApp.app());
        assertEquals("车载蓝牙", on.getString("deviceName"));
        assertEquals("connected", on.getString("connectionState"));
        assertTrue(on.getBoolean("connected"));
    }

    @Test
    public void onlineCoverColoursReachThePage() throws Exception {
        // A solid 40 by 40 PNG of one colour is served as the cover, while the lyric endpoint
        // answers 404.
        Bitmap cover = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        cover.eraseColor(Color.rgb(200, 40, 40));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        cover.compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer server = TestApp.server(Map.of(
                "/api/get", TestApp.json(404, "{}"),
                "/art/cover.png", TestApp.reply(200, "image/png", png.toByteArray())));
        // The search reply is added after the server exists because its artwork URL needs the port
        // the server is bound to.
        String coverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/art/cover.png";
        server.createContext("/search", TestApp.json(200,
                "{\"resultCount\":1,\"results\":[{\"artworkUrl100\":\"" + coverUrl + "\"}]}"));
        try {
            openScreen();
            TestApp.session("com.android.bluetooth", "Song", "Singer", "Record", 200000,
                    PlaybackState.STATE_PLAYING);
            TestApp.connectService();
            // The test waits until an onCoverAppearance call is recorded before stopping the
            // server. The finally block stops the server even if the wait fails.
            TestApp.await(() -> PageRecorder.last("onCoverAppearance") != null);
        } finally {
            server.stop(0);
        }
        JSONObject appearance = PageRecorder.last("onCoverAppearance");
        assertNotNull(appearance);
        assertEquals(coverUrl, appearance.getString("url"));
        // The test expects at least two colours and a PNG data URL. The online result must carry
        // the same cover URL that search returned.
        assertTrue(appearance.getJSONArray("colors").length() >= 2);
        assertTrue(appearance.getString("artwork").startsWith("data:image/png;base64,"));
        assertEquals(coverUrl, PageRecorder.last("onOnlineResult").getString("cover"));
    }
}
