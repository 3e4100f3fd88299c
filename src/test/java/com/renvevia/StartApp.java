package com.renvevia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.media.session.PlaybackState;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.ServerSocket;
import java.net.Socket;

/**
 * Starts the app in its host, Robolectric: the stub server from stubs/ on a loopback port, then
 * what the system does for the app (notification access, MainActivity with its page, the
 * listener service, one Bluetooth media session playing the given track). Prints every call the
 * activity made into the page, then presses home and prints the floating overlay's text.
 * Not a test: the plain test run leaves it out. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageRecorder.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String title = System.getProperty("title", "Harbor Lights");
        String artist = System.getProperty("artist", "Mira Vale");
        String album = System.getProperty("album", "Low Tide Letters");
        long duration = Long.parseLong(System.getProperty("duration", "204000"));

        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Process stub = new ProcessBuilder("java", "stubs/LyricServer.java", String.valueOf(port))
                .inheritIO().start();
        try {
            awaitPort(port);
            System.setProperty("renvevia.lyrics.url", "http://127.0.0.1:" + port);
            System.setProperty("renvevia.covers.url", "http://127.0.0.1:" + port);

            Application app = TestApp.app();
            Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                    new ComponentName(app, MediaMonitorService.class).flattenToString());

            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            WebView page = screen.get().findViewById(R.id.webview);
            shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());

            TestApp.session("com.android.bluetooth", title, artist, album, duration, PlaybackState.STATE_PLAYING);
            TestApp.connectService();

            TestApp.await(15000, StartApp::coverShown);
            for (String script : PageRecorder.SCRIPTS) {
                // Data URIs of cover art run to many kilobytes; their head is enough to read.
                System.out.println(script.length() > 600
                        ? script.substring(0, 500) + "… (" + script.length() + " chars)" : script);
            }

            screen.pause().stop();
            TestApp.idle();
            WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
            for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
                TextView overlayTitle = view.findViewById(R.id.floatingTrackTitle);
                TextView overlayArtist = view.findViewById(R.id.floatingTrackArtist);
                if (overlayTitle != null) {
                    System.out.println("floating overlay: " + overlayTitle.getText() + " / " + overlayArtist.getText());
                }
            }
        } finally {
            stub.destroy();
        }
    }

    /** Done once the online result arrived and, when it named a cover, the cover's colours. */
    private static boolean coverShown() {
        org.json.JSONObject online = PageRecorder.last("onOnlineResult");
        if (online == null) return false;
        if (online.optString("cover").isEmpty()) return true;
        for (org.json.JSONObject c : PageRecorder.calls("onCoverAppearance")) {
            if (!c.optString("url").isEmpty()) return true;
        }
        return false;
    }

    private static void awaitPort(int port) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException notYet) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("stub server did not start on port " + port);
    }
}
