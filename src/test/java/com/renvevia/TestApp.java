package com.renvevia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Test helper: a clean process for each test, media sessions, and the listener service. */
final class TestApp {
    private TestApp() {}

    /** Drops the process-wide state that one test would otherwise leave to the next. */
    static void reset() throws ReflectiveOperationException {
        Field store = MediaStateStore.class.getDeclaredField("sInstance");
        store.setAccessible(true);
        store.set(null, null);
        MainActivity.sInstance = null;
        MainActivity.sCachedDuration = 0;
        MediaMonitorService.sInstance = null;
        PageRecorder.SCRIPTS.clear();
        // Online lookups fail fast unless a test points them at its own server.
        System.setProperty("renvevia.lyrics.url", "http://127.0.0.1:1");
        System.setProperty("renvevia.covers.url", "http://127.0.0.1:1");
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A session of the given package, announced to the MediaSessionManager. */
    static MediaSession session(String pkg, String title, String artist, String album, long durationMs,
                                int state) {
        MediaSession session = new MediaSession(app(), pkg);
        MediaController controller = session.getController();
        shadowOf(controller).setPackageName(pkg);
        MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, album)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, durationMs);
        if (title != null) metadata.putString(MediaMetadata.METADATA_KEY_TITLE, title);
        shadowOf(controller).setMetadata(metadata.build());
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder().setState(state, 0, 1f).build());
        shadowOf(app().getSystemService(MediaSessionManager.class)).addController(controller);
        return session;
    }

    /** Creates the service and connects it as the listener, as the system does with access granted. */
    static MediaMonitorService connectService() {
        MediaMonitorService service = Robolectric.buildService(MediaMonitorService.class).create().get();
        service.onListenerConnected();
        idle();
        return service;
    }

    /** A loopback HTTP server answering each path with the given handler; stop it when done. */
    static HttpServer server(Map<String, HttpHandler> routes) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        routes.forEach(server::createContext);
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("renvevia.lyrics.url", base);
        System.setProperty("renvevia.covers.url", base);
        return server;
    }

    static HttpHandler reply(int status, String type, byte[] body) {
        return exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        };
    }

    static HttpHandler json(int status, String body) {
        return reply(status, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for a while, so that answers still in flight land. */
    static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 300;
        await(() -> System.currentTimeMillis() >= end);
    }

    /** Runs the main looper until the condition holds or five seconds pass. */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        await(5000, condition);
    }

    static void await(long timeoutMs, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }
}
