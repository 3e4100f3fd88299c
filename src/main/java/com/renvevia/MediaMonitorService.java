/*
 * Runs as a notification listener so it can follow the active media sessions, picks one session to
 * track (Bluetooth first), and turns that session's playback state and metadata into updates for
 * MainActivity and a draggable floating vinyl overlay. Playback and metadata go through
 * MediaStateStore, whose session epoch and playback generation let late lyric, cover and accent
 * results be dropped once the track or session has changed. In the background it also keeps A2DP
 * profile proxies and cached codec or audio-config snapshots taken from Bluetooth broadcasts. The
 * static getBluetoothInfo combines these with AudioManager data and dumpsys probing into a JSON
 * summary of device, codec, sample rate, bit depth and channels. Work that touches the overlay or
 * cover fields is posted to a main-looper Handler, so those fields are read and written on one
 * thread.
 */
package com.renvevia;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothCodecConfig;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;

/**
 * NotificationListenerService + MediaSessionManagerListener.
 * Monitors active Bluetooth media sessions and processes lifecycle events safely.
 */
public class MediaMonitorService extends NotificationListenerService {
    private static final String TAG = "BTMusicService";
    /**
     * Profile id passed to getProfileProxy for the sink side and compared against the profile
     * reported in the listener callbacks; BluetoothProfile.A2DP is used for the source side, so
     * the two proxies never share a slot.
     */
    private static final int PROFILE_A2DP_SINK = 11;

    /**
     * Set in onCreate and cleared in onDestroy; canRunDumpsys falls back to it when a caller
     * passes no context, so a static probe run after the service is destroyed gets no context from
     * here.
     */
    public static MediaMonitorService sInstance = null;

    /**
     * Bound to the main looper; the controller callbacks, cover results, accent results and all
     * overlay updates run here, which keeps the cover, generation and floating fields on a single
     * thread without locks.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MediaSessionManager mSessionManager;
    /**
     * The only session whose callbacks are registered; inspectControllers replaces it, and the
     * transport methods at the end of the file send commands to it.
     */
    private MediaController mActiveController;
    private WindowManager mWindowManager;
    private View mFloatingView;
    private SharedPreferences mPrefs;

    // Playback states
    private boolean mIsPlaying = false;
    /**
     * True only between a successful addView and removeView on the main thread; the content and
     * rotation updaters return early when it is false, so no view work happens without a window.
     */
    private boolean mIsFloatingShown = false;
    /**
     * Decides whether playback shows the overlay or brings up MainActivity. onUserDismissed sets
     * it, and an ACL connect, a new track, hideFloatingView and restoreFullScreen clear it.
     */
    private boolean mUserDismissed = false;
    /**
     * These defaults match the ones read from preferences in onCreate, and a drag that ends in the
     * touch listener writes the new values back to both the fields and the preferences.
     */
    private int mFloatingX = 40;
    private int mFloatingY = 120;
    /**
     * Cover shown on the overlay label; mGeneratedVinylBitmap is the rendered disc built from it
     * and is set to null whenever the cover changes, so the next content update redraws it.
     */
    private Bitmap mCurrentCoverBitmap = null;
    private Bitmap mGeneratedVinylBitmap = null;
    /**
     * URL of the online cover chosen for the current generation. mLoadedBitmapUrl names the bitmap
     * actually held and is set to "local:" plus the generation for embedded art, which is never
     * equal to a fetched URL. mLoadingBitmapUrl marks a download in flight so the same URL is not
     * fetched twice at once.
     */
    private String mCurrentCoverUrl = "";
    private String mLoadedBitmapUrl = "";
    private String mLoadingBitmapUrl = "";
    /**
     * Accent from the downloaded cover; it is dispatched only while mLoadedBitmapUrl still equals
     * mCurrentCoverUrl.
     */
    private CoverAccent mLoadedCoverAccent;
    private CoverAccent mEmbeddedCoverAccent;
    /**
     * Counter raised for each new track and for the placeholder; an embedded-accent thread whose
     * request number no longer matches drops its result.
     */
    private long mEmbeddedCoverRequest;
    /**
     * Song cache key of the last online fetch started here, so the same key is never fetched twice
     * in a row even when metadata for one song arrives repeatedly.
     */
    private String mLastFetchedCoverKey = "";

    // Cached metadata values
    private String mRealTitle = "";
    private String mRealArtist = "";
    private String mRealAlbum = "";
    private String mStreamLyric = "";
    private long mDuration = 0;
    private long mCurrentPosition = 0;
    
    // Playback generation of the current track; asynchronous callbacks
    // carrying an older generation are dropped.
    private long mPlaybackGeneration = 0;

    // Bluetooth audio codec/spec detection
    private PowerManager.WakeLock mWakeLock;
    /**
     * Static so the static getBluetoothInfo can use them without an instance; written by the
     * profile listener and cleared on disconnect or in onDestroy.
     */
    private static volatile BluetoothProfile sA2dpSinkProxy;
    private static volatile BluetoothProfile sA2dpSourceProxy;
    // Set once dumpsys output reports a permission denial. Once set,
    // probeActiveA2dpCodec() and probeActiveBluetoothStreamSampleRateHz()
    // return early to avoid repeated permission-denied attempts.
    private static volatile boolean sDumpPermissionDenied = false;
    private static volatile Object sCachedCodecConfig; // latest A2DP Source BluetoothCodecConfig
    private static volatile Object sCachedSinkAudioConfig; // latest A2DP Sink BluetoothAudioConfig

    // Probe result caches (TTL ~5s)
    private static volatile String sCachedNegotiatedCodec = "";
    private static volatile String sCachedNegotiatedPeer = "";
    private static volatile long sLastCodecProbeTimeMs = 0;
    /**
     * Last non-zero stream rate from probeActiveBluetoothStreamSampleRateHz, together with the
     * time of the last probe; ACL disconnect resets the rate to zero.
     */
    private static int sCachedBtStreamHz = 0;
    private static long sLastBtStreamHzProbeMs = 0;

    /**
     * The adapter reports each proxy bind through this listener. Storing the proxy makes it
     * visible to the receiver and to getBluetoothInfo, and releasing it on disconnect stops reads
     * of a dead proxy.
     */
    private final BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Log.i(TAG, "BluetoothProfile connected: profile=" + profile + " proxy=" + proxy);
            if (profile == PROFILE_A2DP_SINK) sA2dpSinkProxy = proxy;
            else if (profile == BluetoothProfile.A2DP) sA2dpSourceProxy = proxy;

            // Push current Bluetooth codec/sample rate data to MainActivity
            // as soon as the proxy arrives.
            MainActivity act = MainActivity.getInstance();
            if (act != null) {
                // A status push here lets an open activity show codec data as soon as a proxy
                // exists, without waiting for the next Bluetooth broadcast.
                act.dispatchBluetoothStatus(getBluetoothInfo(MediaMonitorService.this));
            }
        }
        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == PROFILE_A2DP_SINK) {
                // Volume tracking is tied to the sink link, so its state is reset when the sink
                // proxy goes away.
                if (mVolumeSync != null) mVolumeSync.reset();
                sA2dpSinkProxy = null;
            } else if (profile == BluetoothProfile.A2DP) {
                sA2dpSourceProxy = null;
            }
        }
    };

    private static final String VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION";

    /**
     * Handles two kinds of input: music-stream volume changes, which go to mVolumeSync, and a
     * fixed set of Bluetooth connection and config broadcasts, which update the static caches and
     * push a fresh getBluetoothInfo result to MainActivity.
     */
    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            final String action = intent.getAction();
            if (VOLUME_CHANGED.equals(action)) {
                if (mVolumeSync != null) {
                    // Volume changes are forwarded only when all of these hold: the music stream
                    // changed, the followed session belongs to the Bluetooth package, the sink
                    // proxy exists and exactly one sink device is connected. With zero or two
                    // devices nothing is sent.
                    int stream = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
                    if (stream == AudioManager.STREAM_MUSIC) {
                        if (mActiveController != null
                                && "com.android.bluetooth".equals(mActiveController.getPackageName())
                                && sA2dpSinkProxy != null) {
                            try {
                                if (sA2dpSinkProxy.getConnectedDevices().size() == 1) {
                                    // Passes the previous and new stream values; each falls back
                                    // to -1 when the broadcast lacks the extra.
                                    mVolumeSync.changed(
                                        intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", -1),
                                        intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1));
                                }
                            } catch (SecurityException e) {}
                        }
                    }
                }
            } else {
                // A sink connection change resets volume tracking before the general handling
                // below, so the next volume change is measured against a fresh state.
                if (mVolumeSync != null
                        && "android.bluetooth.a2dp-sink.profile.action.CONNECTION_STATE_CHANGED".equals(action)) {
                    mVolumeSync.reset();
                }
                // Catch ACL_CONNECTED / ACL_DISCONNECTED / A2DP source / A2DP sink / PLAYING_STATE_CHANGED events
                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) ||
                    BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) ||
                    "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED".equals(action) ||
                    "android.bluetooth.a2dp-sink.profile.action.CONNECTION_STATE_CHANGED".equals(action) ||
                    "android.bluetooth.a2dp-sink.profile.action.AUDIO_CONFIG_CHANGED".equals(action) ||
                    "android.bluetooth.a2dp-sink.profile.action.PLAYING_STATE_CHANGED".equals(action) ||
                    "android.bluetooth.a2dp.profile.action.CODEC_CONFIG_CHANGED".equals(action) ||
                    "android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED".equals(action)) {
                    Log.i(TAG, "Bluetooth state/audio config changed (" + action + ")");

                    if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                        // A fresh link clears the dismissal so the next playback brings
                        // MainActivity back instead of the overlay.
                        mUserDismissed = false;
                    }

                    if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                        // Clearing every cached snapshot on ACL disconnect makes the next
                        // getBluetoothInfo query the proxies and probes again rather than report
                        // the old device's codec or rate.
                        sCachedSinkAudioConfig = null;
                        sCachedCodecConfig = null;
                        sCachedNegotiatedCodec = "";
                        sCachedNegotiatedPeer = "";
                        sCachedBtStreamHz = 0;
                    }

                    // Cache incoming config snapshots carried by the broadcasts
                    if ("android.bluetooth.a2dp-sink.profile.action.AUDIO_CONFIG_CHANGED".equals(action)) {
                        // Only a non-null extra replaces the cache, so a broadcast without the
                        // config keeps the last known one.
                        Parcelable ac = intent.getParcelableExtra("android.bluetooth.a2dp-sink.profile.extra.AUDIO_CONFIG");
                        if (ac != null) sCachedSinkAudioConfig = ac;
                    }
                    if ("android.bluetooth.a2dp.profile.action.CODEC_CONFIG_CHANGED".equals(action)) {
                        Parcelable codecStatus = intent.getParcelableExtra("android.bluetooth.codec.extra.CODEC_STATUS");
                        if (codecStatus != null) {
                            try {
                                // The codec status is read by reflection and only its codec config
                                // is kept; any reflection failure leaves the previous cache in
                                // place.
                                sCachedCodecConfig = codecStatus.getClass().getMethod("getCodecConfig").invoke(codecStatus);
                            } catch (Exception e) {}
                        }
                    }

                    MainActivity act = MainActivity.getInstance();
                    if (act != null) {
                        // Runs for every listed action, including ACL and adapter changes, so the
                        // activity's Bluetooth panel is rebuilt after each event.
                        act.dispatchBluetoothStatus(getBluetoothInfo(context));
                    }
                }
            }
        }
    };

    /**
     * Created in onCreate only when the DUMP permission is held, together with the volume filter
     * action; otherwise it stays null and every use above checks for null first.
     */
    private BluetoothVolumeSync mVolumeSync;

    /**
     * Registered with mHandler, so state and metadata changes reach the handlers on the main
     * thread.
     */
    private final MediaController.Callback mControllerCallback = new MediaController.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackState state) {
            handlePlaybackState(state);
        }
        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            handleMetadata(metadata);
        }
        @Override
        public void onSessionDestroyed() {
            Log.i(TAG, "MediaSession destroyed");
            // Cut off all in-flight callbacks from the dying session — any
            // lyric or cover fetch that fires after this point is silently dropped.
            MediaStateStore.getInstance().startNewSession("destroyed");
            // Called after startNewSession, so the null state is stored under the new epoch and
            // the activity is told playback stopped.
            handlePlaybackState(null);
        }
    };

    /**
     * Every change to the active session list runs the full selection again in inspectControllers.
     */
    private final MediaSessionManager.OnActiveSessionsChangedListener mSessionListener =
            new MediaSessionManager.OnActiveSessionsChangedListener() {
        @Override
        public void onActiveSessionsChanged(List<MediaController> controllers) {
            inspectControllers(controllers);
        }
    };

    /**
     * Returns false once a dumpsys run has reported a permission denial, or when there is no
     * context at all, and otherwise requires the DUMP permission for the given context or
     * sInstance.
     */
    private static boolean canRunDumpsys(Context ctx) {
        if (sDumpPermissionDenied) return false;
        Context c = (ctx != null) ? ctx : sInstance;
        if (c == null) return false;
        return c.checkCallingOrSelfPermission(android.Manifest.permission.DUMP)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // Re-arm dumpsys attempts on each (re)start.
        sDumpPermissionDenied = false;
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        mPrefs = getSharedPreferences("floating_widget_prefs", Context.MODE_PRIVATE);
        mFloatingX = mPrefs.getInt("pos_x", 40);
        mFloatingY = mPrefs.getInt("pos_y", 120);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            // Created here but acquired only in handlePlaybackState with a timeout, so a new play
            // event turns the screen on without keeping it on.
            mWakeLock = pm.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "RenveVia:WakeLock");
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
        filter.addAction("android.bluetooth.a2dp-sink.profile.action.CONNECTION_STATE_CHANGED");
        filter.addAction("android.bluetooth.a2dp-sink.profile.action.AUDIO_CONFIG_CHANGED");
        filter.addAction("android.bluetooth.a2dp-sink.profile.action.PLAYING_STATE_CHANGED");
        filter.addAction("android.bluetooth.a2dp.profile.action.CODEC_CONFIG_CHANGED");
        filter.addAction("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED");
        // The volume action is registered only with DUMP permission, matching the creation of
        // mVolumeSync.
        if (checkCallingOrSelfPermission(android.Manifest.permission.DUMP) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            mVolumeSync = new BluetoothVolumeSync(this);
            filter.addAction(VOLUME_CHANGED);
        }
        // The receiver must be registered before the proxies are requested so that early
        // connection broadcasts are not missed; it is unregistered in onDestroy.
        registerReceiver(mBluetoothReceiver, filter);

        // Bind A2DP sink and source profile proxies to monitor BT connection states
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                // Both proxies arrive later through mProfileListener, not as a return value.
                adapter.getProfileProxy(this, mProfileListener, PROFILE_A2DP_SINK);
                adapter.getProfileProxy(this, mProfileListener, BluetoothProfile.A2DP);
            }
        } catch (Throwable t) {
            Log.w(TAG, "Failed to bind Bluetooth profile proxies: " + t.getMessage());
        }

        Log.i(TAG, "MediaMonitorService created");
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        Log.i(TAG, "NotificationListenerService connected, registering MediaSessionManager");
        mSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
        if (mSessionManager != null) {
            ComponentName cn = new ComponentName(this, MediaMonitorService.class);
            try {
                // The listener is added before the first session read, so a session change between
                // the two calls is still delivered.
                mSessionManager.addOnActiveSessionsChangedListener(mSessionListener, cn);
                // The initial list goes through the same selection as later changes; a
                // SecurityException here means the listener lacks notification access.
                List<MediaController> currentControllers = mSessionManager.getActiveSessions(cn);
                inspectControllers(currentControllers);
            } catch (SecurityException e) {
                Log.e(TAG, "Permission denied for getActiveSessions: " + e.getMessage());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing the volume sync first stops its use before the proxies it relies on are closed
        // below.
        if (mVolumeSync != null) mVolumeSync.close();
        sInstance = null;
        // The overlay removal is posted to mHandler, so it happens after onDestroy returns.
        hideFloatingView();
        if (mSessionManager != null) {
            mSessionManager.removeOnActiveSessionsChangedListener(mSessionListener);
        }
        if (mActiveController != null) {
            mActiveController.unregisterCallback(mControllerCallback);
        }
        try {
            unregisterReceiver(mBluetoothReceiver);
        } catch (Exception e) {}

        // Close A2DP profile proxies
        try {
            // Proxies are closed and set to null so the static getBluetoothInfo stops using them
            // once the service is gone.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                if (sA2dpSinkProxy != null) {
                    adapter.closeProfileProxy(PROFILE_A2DP_SINK, sA2dpSinkProxy);
                    sA2dpSinkProxy = null;
                }
                if (sA2dpSourceProxy != null) {
                    adapter.closeProfileProxy(BluetoothProfile.A2DP, sA2dpSourceProxy);
                    sA2dpSourceProxy = null;
                }
            }
        } catch (Throwable t) {}
    }

    private void inspectControllers(List<MediaController> controllers) {
        // With no sessions left, the old callback is dropped, a new epoch starts and a null state
        // is pushed, so MainActivity shows stopped playback.
        if (controllers == null || controllers.isEmpty()) {
            if (mActiveController != null) {
                try {
                    mActiveController.unregisterCallback(mControllerCallback);
                } catch (Exception e) {}
                mActiveController = null;
                if (mVolumeSync != null) mVolumeSync.reset();
            }
            MediaStateStore.getInstance().startNewSession("empty");
            handlePlaybackState(null);
            return;
        }
        MediaController selectedSession = null;
        // Priority 1: Audio Bluetooth daemon
        for (MediaController c : controllers) {
            if ("com.android.bluetooth".equals(c.getPackageName())) {
                selectedSession = c;
                break;
            }
        }
        // Priority 2: Fallback keyword search in package names
        if (selectedSession == null) {
            for (MediaController c : controllers) {
                String pkg = c.getPackageName();
                if (pkg != null) {
                    String lowerPkg = pkg.toLowerCase(java.util.Locale.US);
                    if (lowerPkg.contains("bluetooth") || lowerPkg.contains("a2dp") ||
                        lowerPkg.contains("avrcp") || lowerPkg.contains("btmusic") ||
                        lowerPkg.contains("btaudio") || lowerPkg.contains("btsink")) {
                        selectedSession = c;
                        break;
                    }
                }
            }
        }
        // If no package matches either rule, the first controller in the list is followed.
        if (selectedSession == null) {
            selectedSession = controllers.get(0);
        }
        // The session token decides identity. When the same session is chosen again nothing is
        // re-registered or re-dispatched, so repeated list changes do not reset the track.
        if (mActiveController == null || !mActiveController.getSessionToken().equals(selectedSession.getSessionToken())) {
            if (mVolumeSync != null) mVolumeSync.reset();
            if (mActiveController != null) {
                try {
                    mActiveController.unregisterCallback(mControllerCallback);
                } catch (Exception e) {}
            }
            mActiveController = selectedSession;
            // A new epoch starts before the callback is registered, so results still running for
            // the previous controller are dropped by MediaStateStore.
            MediaStateStore.getInstance().startNewSession(
                    selectedSession.getSessionToken().toString());
            mActiveController.registerCallback(mControllerCallback, mHandler);
            Log.i(TAG, "Bound to controller: " + mActiveController.getPackageName() 
                    + " token: " + mActiveController.getSessionToken());
            // The current state and metadata are read right away because registerCallback reports
            // only later changes.
            handlePlaybackState(mActiveController.getPlaybackState());
            handleMetadata(mActiveController.getMetadata());
        }
    }

    private void handlePlaybackState(PlaybackState state) {
        // Read once up front, so both the stored state and the null case are tied to the session
        // that is current now.
        long generation = MediaStateStore.getInstance().getSessionEpoch();

        if (state == null) {
            MediaStateStore.getInstance().updatePlaybackState(
                    generation, false, 0, 0, System.currentTimeMillis());
            mIsPlaying = false;
            updateFloatingRotationState();
            MainActivity act = MainActivity.getInstance();
            if (act != null) act.dispatchPlaybackState(false, 0, 0f);
            return;
        }
        int rawState = state.getState();
        long rawPosition = state.getPosition();
        float rawSpeed = state.getPlaybackSpeed();
        // A zero, negative, NaN or infinite speed is treated as 1.0, so the position estimate
        // never runs backwards or becomes undefined.
        if (Float.isNaN(rawSpeed) || Float.isInfinite(rawSpeed) || rawSpeed <= 0f) {
            rawSpeed = 1.0f;
        }
        boolean isNowPlaying = (rawState == PlaybackState.STATE_PLAYING);
        long lastUpdateTime = state.getLastPositionUpdateTime();

        MediaStateStore.getInstance().updatePlaybackState(
                generation, isNowPlaying, rawPosition, rawSpeed, lastUpdateTime);
        // The estimate extends the last reported position by elapsed realtime times speed, and
        // only while playing. Example: position 60000 ms reported 1000 ms ago at speed 1.5 gives
        // 61500 ms; with a 61000 ms duration it is clamped to 61000. When paused, the raw position
        // is used as is.
        long estimatedPos;
        if (isNowPlaying && rawPosition >= 0 && lastUpdateTime > 0) {
            long now = SystemClock.elapsedRealtime();
            // If the update time lies after the current elapsed realtime, the raw position is used
            // instead of adding a negative elapsed time.
            if (now >= lastUpdateTime) {
                long elapsed = now - lastUpdateTime;
                long scaledElapsed = (long) (elapsed * rawSpeed);
                estimatedPos = rawPosition + scaledElapsed;
            } else {
                estimatedPos = rawPosition;
            }
        } else {
            estimatedPos = rawPosition;
        }
        // A negative reported position is clamped to zero.
        if (estimatedPos < 0) estimatedPos = 0;

        // Sanity check estimated position against duration
        if (mDuration > 0 && estimatedPos > mDuration) {
            estimatedPos = mDuration;
        }
        mCurrentPosition = estimatedPos;
        if (isNowPlaying) {
            boolean wasPlaying = mIsPlaying;
            mIsPlaying = true;
            updateFloatingRotationState();

            // The five-second timeout lets the lock release itself; it is not acquired again while
            // still held.
            if (mWakeLock != null && !mWakeLock.isHeld()) {
                mWakeLock.acquire(5 * 1000L);
            }

            // Show the floating overlay only if the user dismissed the main UI;
            // otherwise hide it and bring up MainActivity if it is not running.
            if (mUserDismissed) {
                showFloatingView();
            } else {
                hideFloatingView();
                if (MainActivity.getInstance() == null) {
                    Intent activityIntent = new Intent(this, MainActivity.class);
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(activityIntent);
                }
            }

            MainActivity act = MainActivity.getInstance();
            if (act != null) {
                act.dispatchPlaybackState(true, estimatedPos, rawSpeed);
                // Refresh Bluetooth Info if play status changed OR if we haven't loaded real config yet
                if (!wasPlaying || sCachedSinkAudioConfig == null) {
                    act.dispatchBluetoothStatus(getBluetoothInfo(MediaMonitorService.this));
                }
            }
        } else {
            // States such as buffering or connecting leave mIsPlaying and the overlay unchanged
            // and send no playback event.
            if (rawState == PlaybackState.STATE_PAUSED || rawState == PlaybackState.STATE_STOPPED) {
                mIsPlaying = false;
                updateFloatingRotationState();

                MainActivity act = MainActivity.getInstance();
                if (act != null) act.dispatchPlaybackState(false, estimatedPos, rawSpeed);
            }
        }
    }

    /**
     * Called when the audio stream is actively playing but no MediaMetadata is available
     * (e.g. video apps like xhs/tiktok that do not write MediaSession metadata).
     *
     * Shows a placeholder "bluetooth media audio" banner so the UI is never empty.
     */
    private void onNoMetadataAudio() {
        // Placeholder text is applied only during playback, so a metadata-less update while paused
        // keeps the last track's fields.
        if (!mIsPlaying) return;

        Log.i(TAG, "Audio stream active with no track metadata (video/app stream, e.g. xhs/tiktok)");

        // No lyrics from a video/app stream.
        mStreamLyric = "";

        // Show a stable placeholder so the UI is never empty.
        mRealTitle = "蓝牙媒体音频";
        mRealArtist = "视频 / 媒体声音";
        mRealAlbum = "";
        mDuration = 0;
        mCurrentCoverUrl = "";
        mCurrentCoverBitmap = null;
        mGeneratedVinylBitmap = null;
        mLoadedBitmapUrl = "";
        mLoadingBitmapUrl = "";
        mLoadedCoverAccent = null;
        mEmbeddedCoverAccent = null;
        // Raising the request counter voids any embedded-accent thread still running for the
        // previous cover.
        mEmbeddedCoverRequest++;

        // Update floating view if present.
        updateFloatingViewContent();

        // Dispatch to MainActivity if present.
        MainActivity act = MainActivity.getInstance();
        if (act != null) {
            act.dispatchMetadata(mRealTitle, mRealArtist, mRealAlbum, mDuration, "");
            act.dispatchOnlineResult("", "", "视频模式");
            // Position zero and speed 1.0 are sent because a placeholder stream has no known
            // duration to place a position in.
            act.dispatchPlaybackState(mIsPlaying, 0, 1.0f);
        }
    }

    private void handleMetadata(MediaMetadata metadata) {
        // Without metadata, audio may still be playing; show the placeholder instead.
        if (metadata == null) {
            onNoMetadataAudio();
            return;
        }

        // Read the core text fields
        String title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
        String artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
        String album = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM);
        long dur = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);
        String mediaId = null;
        try {
            mediaId = metadata.getString(MediaMetadata.METADATA_KEY_MEDIA_ID);
        } catch (Exception e) {}

        // A blank title, or the literal "Not Provided" in any case, counts as missing and leads to
        // the placeholder instead of a track.
        boolean hasRealTitle = title != null && !title.trim().isEmpty() &&
                !"Not Provided".equalsIgnoreCase(title.trim());
        if (!hasRealTitle) {
            // No track metadata — likely video/app streaming (xhs, tiktok, etc.)
            onNoMetadataAudio();
            return;
        }

        long sessionGen = MediaStateStore.getInstance().getSessionEpoch();
        MediaStateStore.MediaSnapshot snapshot =
                MediaStateStore.getInstance().handleMetadata(
                        sessionGen, title, artist, album, dur, mediaId);
        // MediaStateStore compares the epoch and returns null when this metadata belongs to a
        // session that has already been replaced; it also classifies the change as a stream lyric,
        // an enrichment of the same song or a new track.
        if (snapshot == null) return; // Stale session.

        mRealTitle = snapshot.title;
        mRealArtist = snapshot.artist;
        mRealAlbum = snapshot.album;
        mDuration = snapshot.duration;
        mStreamLyric = snapshot.streamLyric;
        mPlaybackGeneration = snapshot.playbackGeneration;

        MainActivity act = MainActivity.getInstance();

        // Stream-lyric and enrichment updates keep the cover fields and the generation-based
        // state, so a lyric line does not make the overlay or activity reload art.
        if (snapshot.changeType == MediaStateStore.ChangeType.STREAM_LYRIC) {
            Log.i(TAG, "Bluetooth stream lyric updated: [" + mStreamLyric + "]");
            // A stream lyric arrived for the current track. Preserve existing
            // cover art by passing the generation and key for proper matching.
            if (act != null) {
                act.dispatchMetadata(mRealTitle, mRealArtist, mRealAlbum,
                    mDuration, mStreamLyric,
                    snapshot.playbackGeneration, snapshot.songCacheKey,
                    true /* keepCoverAppearance */);
            }
            updateFloatingViewContent(); // don't rebuild cover
            return;
        }

        if (snapshot.changeType == MediaStateStore.ChangeType.METADATA_ENRICHMENT) {
            Log.i(TAG, "Metadata enriched for same track: album=[" + mRealAlbum + "] duration=" + mDuration);
            // SAME SONG — don't reset anything, just refresh text.
            if (act != null) {
                act.dispatchMetadata(mRealTitle, mRealArtist, mRealAlbum,
                    mDuration, mStreamLyric,
                    snapshot.playbackGeneration, snapshot.songCacheKey,
                    true /* keepCoverAppearance */);
            }
            updateFloatingViewContent(); // don't rebuild cover
            return;
        }

        // NEW TRACK: full reset.
        long capturedGen = snapshot.playbackGeneration;
        // For a new track the overlay rule is re-armed and position and cover state are cleared
        // before any cover source is tried.
        mUserDismissed = false;
        mCurrentPosition = 0;
        mCurrentCoverUrl = "";
        mLoadingBitmapUrl = "";
        mLoadedCoverAccent = null;
        mEmbeddedCoverAccent = null;
        // The counter is raised once and the value captured, so an accent computed for an earlier
        // track fails the check in loadEmbeddedCoverAccent.
        final long embeddedCoverRequest = ++mEmbeddedCoverRequest;

        Log.i(TAG, "New song loaded (gen " + capturedGen + "): [" + mRealTitle + "] by [" + mRealArtist + "]");

        // Cover art resolution — one pass, no duplication.
        Bitmap bmp = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
        // Album art is preferred; the general art key is used only when album art is missing.
        if (bmp == null) {
            bmp = metadata.getBitmap(MediaMetadata.METADATA_KEY_ART);
        }

        boolean hasLyric = mStreamLyric != null && !mStreamLyric.trim().isEmpty();

        if (bmp != null) {
            mCurrentCoverBitmap = bmp;
            // The generation-tagged marker never matches an online URL, so loadCoverBitmapAsync
            // will not treat embedded art as an already loaded download.
            mLoadedBitmapUrl = "local:" + capturedGen;
            mGeneratedVinylBitmap = null;
            loadEmbeddedCoverAccent(bmp, capturedGen, embeddedCoverRequest);
            updateFloatingViewContent();
        } else {
            mCurrentCoverBitmap = null;
            mGeneratedVinylBitmap = null;
            // Without embedded art the overlay shows the plain label colour until an online cover
            // arrives.
            mLoadedBitmapUrl = "";

            // Only fetch online covers while MainActivity is not running,
            // and skip video/app streams without lyrics.
            if (act == null
                    && (hasLyric || !MetadataFetcher.isVideoTrack(mRealTitle, mRealArtist, mRealAlbum, mDuration))) {
                String cacheKey = snapshot.songCacheKey;
                if (!cacheKey.isEmpty() && !cacheKey.equals(mLastFetchedCoverKey)) {
                    mLastFetchedCoverKey = cacheKey;
                    MetadataFetcher.fetchForTrack(
                            capturedGen, mRealTitle, mRealArtist, mRealAlbum,
                            mDuration,
                            new MetadataFetcher.Callback() {
                        @Override
                        public void onResult(String lyric, String coverUrl, String source) {
                            if (coverUrl != null && !coverUrl.isEmpty()) {
                                // The captured generation goes with the URL so
                                // onOnlineCoverResolved can drop a result that comes after the
                                // track changed.
                                onOnlineCoverResolved(coverUrl, capturedGen);
                            }
                        }
                    });
                }
            }
        }

        updateFloatingViewContent();
        if (act != null) {
            act.dispatchMetadata(mRealTitle, mRealArtist, mRealAlbum, mDuration, mStreamLyric,
                    snapshot.playbackGeneration, snapshot.songCacheKey,
                    false /* keepCoverAppearance */);
            dispatchCoverAppearance(act);
        }
    }

    /**
     * Called when an online cover URL has been resolved for a track.
     */
    public void onOnlineCoverResolved(final String coverUrl, final long generation) {
        // Runs on the caller's thread, so the generation check and URL write are posted to
        // mHandler to stay on the main thread with the rest of the cover state.
        if (coverUrl == null || coverUrl.isEmpty()) return;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Ignore if playback has moved to a different song since fetch started.
                if (generation != mPlaybackGeneration) return;

                mCurrentCoverUrl = coverUrl;

                // Load immediately if the floating view is shown or MainActivity is running.
                if (mIsFloatingShown || MainActivity.getInstance() != null) {
                    loadCoverBitmapAsync(coverUrl, generation);
                }
            }
        });
    }

    private void loadCoverBitmapAsync(final String coverUrl, final long capturedGen) {
        if (coverUrl == null || coverUrl.isEmpty()) {
            return;
        }
        // An already held bitmap for this URL only needs its accent re-sent; an in-flight download
        // for the same URL makes the call a no-op.
        if (coverUrl.equals(mLoadedBitmapUrl) && mCurrentCoverBitmap != null) {
            dispatchCoverAppearance(MainActivity.getInstance());
            return;
        }
        if (coverUrl.equals(mLoadingBitmapUrl)) {
            return;
        }
        // Set on the main thread before the worker starts, so a second call for the same URL
        // returns early until the finally block clears it.
        mLoadingBitmapUrl = coverUrl;
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(coverUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(4000);
                    conn.setReadTimeout(4000);
                    try (java.io.InputStream is = conn.getInputStream()) {
                        final Bitmap bmp = BitmapFactory.decodeStream(is);
                        if (bmp != null) {
                            // The accent is computed on the worker thread so the main thread only
                            // swaps fields.
                            final CoverAccent palette = CoverAccent.fromBitmap(bmp);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Validate generation and URL.
                                    if (capturedGen == mPlaybackGeneration && coverUrl.equals(mCurrentCoverUrl)) {
                                        mCurrentCoverBitmap = bmp;
                                        mLoadedBitmapUrl = coverUrl;
                                        mLoadedCoverAccent = palette;
                                        mGeneratedVinylBitmap = null;
                                        updateFloatingViewContent();
                                        dispatchCoverAppearance(MainActivity.getInstance());
                                    } else {
                                        Log.d(TAG, "Discarded stale floating cover for gen " + capturedGen + " (current is " + mPlaybackGeneration + ")");
                                    }
                                }
                            });
                        }
                    } catch (Exception streamEx) {
                        Log.w(TAG, "Failed to load floating cover: " + streamEx.getMessage());
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Failed to load floating cover: " + e.getMessage());
                } finally {
                    if (conn != null) conn.disconnect();
                    // The loading marker is cleared on the main thread whether the download worked
                    // or not, and only if it still names this URL under this generation, so a
                    // newer download's marker stays in place.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (capturedGen == mPlaybackGeneration && coverUrl.equals(mLoadingBitmapUrl)) {
                                mLoadingBitmapUrl = "";
                            }
                        }
                    });
                }
            }
        }).start();
    }

    private void loadEmbeddedCoverAccent(
            final Bitmap bitmap, final long generation, final long request) {
        // The accent is computed off the main thread for embedded art and dispatched with an empty
        // URL, the same form dispatchCoverAppearance uses for embedded accents.
        new Thread(() -> {
            try {
                final CoverAccent accent = CoverAccent.fromBitmap(bitmap);
                mHandler.post(() -> {
                    // Both the request counter and the generation must still match; either a new
                    // track or the placeholder makes the result stale.
                    if (request != mEmbeddedCoverRequest || generation != mPlaybackGeneration) {
                        return;
                    }
                    mEmbeddedCoverAccent = accent;
                    MainActivity activity = MainActivity.getInstance();
                    if (activity != null && accent != null) {
                        activity.dispatchCoverAppearance(generation, "", accent);
                    }
                });
            } catch (RuntimeException error) {
                Log.w(TAG, "Unable to prepare embedded artwork", error);
            }
        }, "BTMusicCoverAccent").start();
    }

    private void dispatchCoverAppearance(MainActivity activity) {
        if (activity == null) return;
        // Both accents can be sent in one call: the embedded one under an empty URL, then the
        // downloaded one only if its URL is still the current cover URL.
        if (mEmbeddedCoverAccent != null) {
            activity.dispatchCoverAppearance(mPlaybackGeneration, "", mEmbeddedCoverAccent);
        }
        if (mLoadedCoverAccent != null && mLoadedBitmapUrl.equals(mCurrentCoverUrl)) {
            activity.dispatchCoverAppearance(
                    mPlaybackGeneration, mLoadedBitmapUrl, mLoadedCoverAccent);
        }
    }

    /**
     * Dispatch current active track state to newly-opened main layout
     * so that it doesn't start with blank 'No data' states.
     */
    public void syncToActivity(MainActivity act) {
        // The store's snapshot is preferred because it holds the clock needed to estimate the live
        // position.
        MediaStateStore.MediaSnapshot snapshot =
                MediaStateStore.getInstance().getSnapshot();

        if (snapshot != null && snapshot.hasTrack()) {
            Log.i(TAG, "Syncing current track to MainActivity from MediaStateStore: " + snapshot.title);
            act.dispatchMetadata(snapshot.title, snapshot.artist, snapshot.album,
                    snapshot.duration, snapshot.streamLyric, snapshot.playbackGeneration,
                    snapshot.songCacheKey, false);
            long now = SystemClock.elapsedRealtime();
            // The snapshot clock gives the position at the current elapsed realtime, capped at the
            // duration when one is known.
            long pos = snapshot.clock.getEstimatedPositionMs(now);
            // Cap sanity check.
            if (snapshot.duration > 0 && pos > snapshot.duration) pos = snapshot.duration;
            act.dispatchPlaybackState(snapshot.clock.isPlaying, pos, snapshot.clock.speed);
        } else if (!mRealTitle.isEmpty()
                && (!"蓝牙媒体音频".equals(mRealTitle) || mIsPlaying)) {
            // Fallback for older local values.
            act.dispatchMetadata(mRealTitle, mRealArtist, mRealAlbum,
                    mDuration, mStreamLyric, mPlaybackGeneration,
                    SongIdentity.buildCacheKey(mRealTitle, mRealArtist, mRealAlbum),
                    false);
            act.dispatchPlaybackState(mIsPlaying, mCurrentPosition, 1.0f);
        }
        dispatchCoverAppearance(act);
        act.dispatchBluetoothStatus(getBluetoothInfo(MediaMonitorService.this));
    }

    /**
     * Returns the currently negotiated A2DP codec on the active bluetooth peer
     * (e.g. "AAC", "LDAC", "SBC", "aptX") by parsing live
     * `dumpsys bluetooth_manager` output. Results are cached per peer.
     */
    private static String probeActiveA2dpCodec(Context ctx, String peerHint) {
        // The peer hint is trimmed and lower-cased so it can be matched against lower-cased block
        // headers in the dump.
        String peerKey = peerHint == null ? "" : peerHint.trim().toLowerCase(java.util.Locale.US);
        
        // Return from memory cache if valid and for the same peer
        if (!sCachedNegotiatedCodec.isEmpty() && peerKey.equals(sCachedNegotiatedPeer)) {
            // A non-empty cached codec for the same peer is returned with no time check; the cache
            // is cleared only by the ACL-disconnect branch of the receiver.
            return sCachedNegotiatedCodec;
        }

        if (!canRunDumpsys(ctx)) return "";
        // Throttle out-of-process runs: reuse the last value for 5 seconds for the same peer
        long now = SystemClock.elapsedRealtime();
        // Inside five seconds of the last run for the same peer the cached value is returned even
        // when it is empty, which limits dumpsys launches when no codec could be found.
        if (now - sLastCodecProbeTimeMs < 5000L && sLastCodecProbeTimeMs > 0
                && peerKey.equals(sCachedNegotiatedPeer)) {
            return sCachedNegotiatedCodec;
        }
        // The time and peer are recorded before the run, so a run that fails still starts the
        // five-second window.
        sLastCodecProbeTimeMs = now;
        sCachedNegotiatedPeer = peerKey;

        java.lang.Process proc = null;
        BufferedReader br = null;
        try {
            // The dump is run with a one-second timeout argument and its standard output is read
            // line by line.
            proc = Runtime.getRuntime().exec(
                    new String[]{"dumpsys", "-t", "1", "bluetooth_manager"});
            br = new BufferedReader(new InputStreamReader(proc.getInputStream()));

            String line;
            String peerCodec = "";
            String sinkCodecPreferred = "";
            boolean aacSupported = false;
            boolean trackingPeer = false;
            int activeAvdtpHandle = -1;
            boolean inSinkSection = false;
            java.util.Map<Integer, String> handleToCodec = new java.util.HashMap<>();

            while ((line = br.readLine()) != null) {
                // A denial line turns off every later dumpsys probe in this process until onCreate
                // re-arms it.
                if (line.contains("Permission Denial:")) {
                    sDumpPermissionDenied = true;
                    break;
                }
                String trim = line.trim();

                // Scan for real A2DP Source active codec first
                if (trim.startsWith("Current Codec:")) {
                    // The offset skips the "Current Codec:" prefix; "None" and empty values are
                    // ignored so a later line can still set the codec.
                    String c = trim.substring(14).trim();
                    if (!c.isEmpty() && !"None".equalsIgnoreCase(c)) {
                        peerCodec = c;
                    }
                    continue;
                }
                if (trim.startsWith("A2DP AAC State:")) {
                    aacSupported = true;
                    continue;
                }
                // The flag holds until the first "Codec Preferred:" line after the sink header, so
                // only that line is taken as the sink preference.
                if (trim.startsWith("A2DP Sink State:")) {
                    inSinkSection = true;
                    continue;
                }
                if (inSinkSection && trim.startsWith("Codec Preferred:")) {
                    sinkCodecPreferred = trim.substring(16).trim();
                    inSinkSection = false;
                    continue;
                }

                // Each header starts a new peer block and forgets the handle-to-codec map of the
                // previous block, so handles from different peers are never mixed.
                if (trim.startsWith("BTA ID:")) {
                    // Start of a new connection block
                    String bta = trim.toLowerCase(java.util.Locale.US);
                    if (!peerKey.isEmpty() && !"—".equals(peerKey)) {
                        trackingPeer = bta.contains(peerKey);
                    } else {
                        // With no peer hint, or the dash used for an unknown address, every block
                        // is tracked except one whose header contains the literal zero address.
                        trackingPeer = !bta.contains("00:00:00:00:00:00");
                    }
                    activeAvdtpHandle = -1;
                    handleToCodec.clear();
                    continue;
                }
                
                // If not tracking a valid peer, we can't look up the exact negotiated codec handles
                if (!trackingPeer) continue;

                // A stream endpoint handle line opens a record; the next "Codec:" line is stored
                // under that handle.
                if (trim.startsWith("SEP AVDTP handle:")) {
                    try {
                        activeAvdtpHandle = Integer.parseInt(trim.substring(17).trim());
                    } catch (NumberFormatException e) {
                        activeAvdtpHandle = -1;
                    }
                } else if (trim.startsWith("Codec:")) {
                    if (activeAvdtpHandle >= 0) {
                        String codec = trim.substring(6).trim();
                        if (!codec.isEmpty()) {
                            handleToCodec.put(activeAvdtpHandle, codec);
                        }
                    }
                } else if (trim.startsWith("AVDTP handle:")) {
                    try {
                        // The negotiated handle line picks one codec from the map. Example:
                        // endpoints 3 and 5 recorded as SBC and AAC, then "AVDTP handle: 5" gives
                        // AAC and stops the scan.
                        int negotiatedHandle = Integer.parseInt(trim.substring(13).trim());
                        String negotiatedCodec = handleToCodec.get(negotiatedHandle);
                        if (negotiatedCodec != null && !negotiatedCodec.isEmpty()) {
                            peerCodec = negotiatedCodec;
                            // The negotiated handle settles the codec; stop scanning.
                            break;
                        }
                    } catch (NumberFormatException ignored) {}
                }
            }

            // If no negotiated link codec was found, deduce from Sink Codec Preferred
            if (peerCodec.isEmpty() && !sinkCodecPreferred.isEmpty()) {
                // Fallback when no handle matched: an "optional" preference gives AAC only if an
                // AAC state line was seen, a "mandatory" or "default" preference gives SBC, and
                // anything else leaves the codec empty.
                if (sinkCodecPreferred.toLowerCase(java.util.Locale.US).contains("optional") && aacSupported) {
                    peerCodec = "AAC";
                } else if (sinkCodecPreferred.toLowerCase(java.util.Locale.US).contains("mandatory")
                        || sinkCodecPreferred.toLowerCase(java.util.Locale.US).contains("default")) {
                    peerCodec = "SBC";
                }
            }

            // Only a non-empty result is cached, so an empty probe keeps any earlier codec in the
            // cache.
            if (!peerCodec.isEmpty()) {
                sCachedNegotiatedCodec = peerCodec;
            }
            return peerCodec;
        } catch (Throwable t) {
            Log.w(TAG, "probeActiveA2dpCodec failed: " + t.getMessage());
            return "";
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception ignored) {
                }
            }
            if (proc != null) {
                try {
                    proc.destroy();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Probe the sample rate that a bluetooth-owned AudioTrack is actively feeding
     * to the hardware mixer. On Android 8.0+, we first try `AudioManager.getActivePlaybackConfigurations()`,
     * and fall back to scanning live `dumpsys audio` output for bluetooth sessions.
     * Caches for 5 seconds.
     */
    private static int probeActiveBluetoothStreamSampleRateHz(Context ctx, AudioManager audioManager) {
        long now = SystemClock.elapsedRealtime();
        // A positive cached rate younger than five seconds is returned; the probe time is updated
        // before any work, so failures also wait the full window.
        if (sCachedBtStreamHz > 0 && now - sLastBtStreamHzProbeMs < 5000L) {
            return sCachedBtStreamHz;
        }
        sLastBtStreamHzProbeMs = now;

        // Try Android 8.0+ API first; the first started non-Bluetooth stream is the fallback
        int btHz = 0;
        int otherStartedHz = 0;
        if (audioManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                java.util.List<AudioPlaybackConfiguration> cfgs = audioManager.getActivePlaybackConfigurations();
                if (cfgs != null) {
                    for (AudioPlaybackConfiguration cfg : cfgs) {
                        if (cfg == null) continue;
                        // Each configuration's text form is searched for a sampleRate field, so
                        // configurations whose text has none are skipped.
                        String str = cfg.toString();
                        java.util.regex.Matcher m = java.util.regex.Pattern.compile("sampleRate=(\\d+)").matcher(str);
                        if (m.find()) {
                            int hz = Integer.parseInt(m.group(1));
                            if (hz > 0) {
                                // A stream counts as Bluetooth-owned when its text names the
                                // Bluetooth package or contains the literal pid marker in the
                                // code.
                                boolean isBt = str.contains("com.android.bluetooth") || str.contains("u/pid:1002/");
                                if (isBt) {
                                    btHz = hz;
                                    // A started Bluetooth stream ends the search; a non-started
                                    // one is kept but the loop goes on in case a later one is
                                    // started.
                                    if (str.contains("state:started")) {
                                        break;
                                    }
                                } else if (str.contains("state:started") && otherStartedHz == 0) {
                                    // Only the first started non-Bluetooth rate is kept, as a
                                    // fallback when no Bluetooth stream is found.
                                    otherStartedHz = hz;
                                }
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
                // On failure only a Bluetooth rate found so far is kept
                otherStartedHz = 0;
            }
        }

        // A Bluetooth rate wins over the non-Bluetooth fallback. Example: a Bluetooth stream at
        // 44100 and a started other stream at 48000 give 44100.
        int resultHz = btHz > 0 ? btHz : otherStartedHz;

        // Fall back to scanning dumpsys audio if the API gave nothing
        if (resultHz <= 0 && canRunDumpsys(ctx)) {
            java.lang.Process proc = null;
            BufferedReader br = null;
            try {
                // The dumpsys path runs only when the API found nothing and dumpsys is allowed.
                proc = Runtime.getRuntime().exec(new String[]{"dumpsys", "-t", "1", "audio"});
                br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                String line;
                int dumpStartedHz = 0;
                int dumpLastFoundHz = 0;
                java.util.regex.Pattern sampleRatePat = java.util.regex.Pattern.compile("sampleRate=(\\d+)");
                while ((line = br.readLine()) != null) {
                    // Early-exit if dumpsys access is denied
                    if (line.contains("Permission Denial:")) {
                        sDumpPermissionDenied = true;
                        break;
                    }
                    // Only Bluetooth lines are considered here; non-Bluetooth rates are not used
                    // as a fallback in this path.
                    boolean isBtTrack = line.contains("com.android.bluetooth") || line.contains("u/pid:1002/");
                    if (!isBtTrack) continue;
                    java.util.regex.Matcher m = sampleRatePat.matcher(line);
                    if (m.find()) {
                        int hz = Integer.parseInt(m.group(1));
                        if (hz > 0) {
                            // A started line ends the scan at once; otherwise the last Bluetooth
                            // rate seen is kept.
                            if (line.contains("state:started")) {
                                dumpStartedHz = hz;
                                break;
                            }
                            dumpLastFoundHz = hz;
                        }
                    }
                }
                if (dumpStartedHz > 0) resultHz = dumpStartedHz;
                else if (dumpLastFoundHz > 0) resultHz = dumpLastFoundHz;
            } catch (Throwable ignored) {
            } finally {
                if (br != null) try {
                    br.close();
                } catch (Exception ignored) {
                }
                if (proc != null) try {
                    proc.destroy();
                } catch (Exception ignored) {
                }
            }
        }

        // Only positive rates are cached, so a zero result does not overwrite an earlier cached
        // rate.
        if (resultHz > 0) {
            sCachedBtStreamHz = resultHz;
        }
        return resultHz;
    }


  private static String mapChannelConfigToLabel(int channelConfig) {
    // Mono and stereo are matched against both output and input constants, so input-style channel
    // configs are labelled too.
    if (channelConfig == android.media.AudioFormat.CHANNEL_OUT_MONO
        || channelConfig == android.media.AudioFormat.CHANNEL_IN_MONO) {
      return "单声道";
    }
    if (channelConfig == android.media.AudioFormat.CHANNEL_OUT_STEREO
        || channelConfig == android.media.AudioFormat.CHANNEL_IN_STEREO) {
      return "立体声";
    }

    // Other masks are labelled by the number of set bits. Example: a 6-bit mask gives the 5.1
    // label, 3 bits gives "3" with the channel suffix, and 0 bits gives an empty string.
    int count = Integer.bitCount(channelConfig);
    if (count == 1) return "单声道";
    if (count == 2) return "立体声";
    if (count == 6) return "5.1声道";
    if (count == 8) return "7.1声道";
    if (count > 2) return count + "声道";
    return "";
  }

    public static JSONObject getBluetoothInfo(Context ctx) {
        JSONObject res = new JSONObject();
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            boolean connected = false;
            // The dash values stay in the result when no device is found and also act as the
            // no-peer marker in probeActiveA2dpCodec.
            String deviceName = "—";
            String deviceAddress = "—";
            String connectionState = "disconnected";
            String codecName = "";
            String sampleRate = "";
            String channels = "";
            String bitDepth = "";
            String debugStatus = "none";
            BluetoothDevice activeDev = null;

            // With no adapter or Bluetooth turned off, no device fields are looked up; later codec
            // and rate sources can still fill the audio fields.
            if (adapter == null || !adapter.isEnabled()) {
                deviceName = "蓝牙已关闭";
                connectionState = "off";
            } else {
                // The sink proxy's first device is preferred, and the source proxy is asked only
                // if the sink has none.
                if (sA2dpSinkProxy != null) {
                    try {
                        java.util.List<BluetoothDevice> l = sA2dpSinkProxy.getConnectedDevices();
                        if (l != null && !l.isEmpty()) activeDev = l.get(0);
                    } catch (Throwable ignored) {}
                }
                if (activeDev == null && sA2dpSourceProxy != null) {
                    try {
                        java.util.List<BluetoothDevice> l = sA2dpSourceProxy.getConnectedDevices();
                        if (l != null && !l.isEmpty()) activeDev = l.get(0);
                    } catch (Throwable ignored) {}
                }

                java.util.Set<BluetoothDevice> bonded = adapter.getBondedDevices();
                if (bonded != null && !bonded.isEmpty()) {
                    String fName = null;
                    String fAddr = null;
                    for (BluetoothDevice dev : bonded) {
                        if (dev == null) continue;
                        // The first bonded device is remembered so a name and address can still be
                        // shown when nothing is connected.
                        if (fName == null) {
                            fName = dev.getName();
                            fAddr = dev.getAddress();
                        }

                        boolean isConn = (activeDev != null && activeDev.equals(dev));
                        if (!isConn) {
                            try {
                                // A bonded device that is not the proxy's device can still count
                                // as connected through a reflective isConnected call; the first
                                // connected device ends the loop and becomes activeDev.
                                java.lang.reflect.Method isConnectedMethod = dev.getClass().getMethod("isConnected");
                                Object connObj = isConnectedMethod.invoke(dev);
                                if (connObj instanceof Boolean && (Boolean) connObj) {
                                    isConn = true;
                                }
                            } catch (Exception ignored) {}
                        }

                        if (isConn) {
                            connected = true;
                            activeDev = dev;
                            deviceName = dev.getName() != null ? dev.getName() : "已连接设备";
                            deviceAddress = dev.getAddress() != null ? dev.getAddress() : "—";
                            connectionState = "connected";
                            break;
                        }
                    }
                    if (!connected && fName != null) {
                        deviceName = fName;
                        deviceAddress = fAddr != null ? fAddr : "—";
                        connectionState = "disconnected";
                    }
                } else {
                    connected = false;
                    deviceName = "—";
                    deviceAddress = "—";
                    connectionState = "disconnected";
                }
            }

            // The source proxy is asked for a codec status only when no codec config is cached,
            // first with the device argument and then with no arguments if that method signature
            // is absent.
            if (sCachedCodecConfig == null && sA2dpSourceProxy != null) {
                try {
                    Object status = null;
                    try {
                        java.lang.reflect.Method m = sA2dpSourceProxy.getClass().getMethod(
                                "getCodecStatus", BluetoothDevice.class);
                        status = m.invoke(sA2dpSourceProxy, activeDev);
                    } catch (NoSuchMethodException e) {
                        java.lang.reflect.Method m = sA2dpSourceProxy.getClass().getMethod("getCodecStatus");
                        status = m.invoke(sA2dpSourceProxy);
                    }
                    if (status != null) {
                        java.lang.reflect.Method getConfigM = status.getClass().getMethod("getCodecConfig");
                        Object parsed = getConfigM.invoke(status);
                        if (parsed != null) {
                            sCachedCodecConfig = parsed;
                        }
                    }
                } catch (Throwable ignored) {}
            }

            // The cached codec config is used only while a device counts as connected; the sink
            // audio config read next may overwrite sample rate, bit depth and channels, but never
            // the codec name.
            if (sCachedCodecConfig != null && connected) {
                // Fields are read in order; a failure skips the remaining ones
                try {
                    int codecType = (Integer) sCachedCodecConfig.getClass().getMethod("getCodecType").invoke(sCachedCodecConfig);
                    switch (codecType) {
                        case BluetoothCodecConfig.SOURCE_CODEC_TYPE_SBC: codecName = "SBC"; break;
                        case BluetoothCodecConfig.SOURCE_CODEC_TYPE_AAC: codecName = "AAC"; break;
                        case BluetoothCodecConfig.SOURCE_CODEC_TYPE_APTX: codecName = "aptX"; break;
                        case BluetoothCodecConfig.SOURCE_CODEC_TYPE_APTX_HD: codecName = "aptX HD"; break;
                        case BluetoothCodecConfig.SOURCE_CODEC_TYPE_LDAC: codecName = "LDAC"; break;
                        default: codecName = ""; break;
                    }
                    int sr = (Integer) sCachedCodecConfig.getClass().getMethod("getSampleRate").invoke(sCachedCodecConfig);
                    // Masks are tested from the lowest bit up, so a mask with several bits set
                    // gives the lowest rate. Example: 0x3 gives "44100".
                    if ((sr & BluetoothCodecConfig.SAMPLE_RATE_44100) != 0) sampleRate = "44100";
                    else if ((sr & BluetoothCodecConfig.SAMPLE_RATE_48000) != 0) sampleRate = "48000";
                    else if ((sr & BluetoothCodecConfig.SAMPLE_RATE_88200) != 0) sampleRate = "88200";
                    else if ((sr & BluetoothCodecConfig.SAMPLE_RATE_96000) != 0) sampleRate = "96000";
                    else if ((sr & BluetoothCodecConfig.SAMPLE_RATE_176400) != 0) sampleRate = "176400";
                    else if ((sr & BluetoothCodecConfig.SAMPLE_RATE_192000) != 0) sampleRate = "192000";
                    int bps = (Integer) sCachedCodecConfig.getClass().getMethod("getBitsPerSample").invoke(sCachedCodecConfig);
                    if ((bps & BluetoothCodecConfig.BITS_PER_SAMPLE_16) != 0) bitDepth = "16bit";
                    else if ((bps & BluetoothCodecConfig.BITS_PER_SAMPLE_24) != 0) bitDepth = "24bit";
                    else if ((bps & BluetoothCodecConfig.BITS_PER_SAMPLE_32) != 0) bitDepth = "32bit";
                    int cm = (Integer) sCachedCodecConfig.getClass().getMethod("getChannelMode").invoke(sCachedCodecConfig);
                    if ((cm & BluetoothCodecConfig.CHANNEL_MODE_STEREO) != 0) channels = "立体声";
                    else if ((cm & BluetoothCodecConfig.CHANNEL_MODE_MONO) != 0) channels = "单声道";
                    debugStatus = "BluetoothCodecConfig";
                } catch (Throwable ignored) {}
            }

            if (connected) {
                // Try A2DP Sink Audio Config (AUDIO_CONFIG)
                Object ac = null;
                if (sA2dpSinkProxy != null && activeDev != null) {
                    try {
                        java.lang.reflect.Method getAudioConfigMethod = sA2dpSinkProxy.getClass()
                                .getMethod("getAudioConfig", BluetoothDevice.class);
                        ac = getAudioConfigMethod.invoke(sA2dpSinkProxy, activeDev);
                        // A live config read from the sink proxy replaces the cache; if the call
                        // fails or returns null, the config cached from the broadcast is used.
                        if (ac != null) sCachedSinkAudioConfig = ac;
                    } catch (Throwable ignored) {}
                }
                if (ac == null) ac = sCachedSinkAudioConfig;

                if (ac != null) {
                    try {
                        int sr = (Integer) ac.getClass().getMethod("getSampleRate").invoke(ac);
                        int format = (Integer) ac.getClass().getMethod("getAudioFormat").invoke(ac);
                        int channelConfig = (Integer) ac.getClass().getMethod("getChannelConfig").invoke(ac);

                        // Each value from the sink config replaces the earlier one only when it
                        // maps to something, so a zero rate or unknown format keeps the
                        // codec-config value.
                        if (sr > 0) sampleRate = String.valueOf(sr);
                        String fBits = mapAudioFormatToBitDepth(format);
                        if (!fBits.isEmpty()) bitDepth = fBits;
                        String cName = mapChannelConfigToLabel(channelConfig);
                        if (!cName.isEmpty()) channels = cName;

                        debugStatus = "BluetoothAudioConfig(" + ac + ")";
                    } catch (Throwable ignored) {}
                }

                // Fallback to parsing the negotiated A2DP codec from dumpsys output
                if (codecName.isEmpty()) {
                    // The device address is the peer hint; when no device was found it is the
                    // dash, which makes the probe consider every non-zero peer block.
                    String probed = probeActiveA2dpCodec(ctx, deviceAddress);
                    if (!probed.isEmpty()) {
                        codecName = "A2DP · " + probed;
                        debugStatus += "+BTA_AV(" + probed + ")";
                    } else if (sA2dpSinkProxy != null) {
                        // If dumpsys gives nothing but a sink proxy exists, a generic A2DP label
                        // is shown rather than an empty codec.
                        codecName = "A2DP";
                    }
                }

                // Fallback to the active stream sample rate queried from live AudioTrack records
                if (sampleRate.isEmpty() && ctx != null) {
                    // The stream probe runs only while connected and only when no config gave a
                    // rate.
                    int realHz = probeActiveBluetoothStreamSampleRateHz(ctx, (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE));
                    if (realHz > 0) {
                        sampleRate = String.valueOf(realHz);
                        debugStatus += "+BtAudioTrack(" + realHz + "Hz)";
                    }
                }
            }

            // Sample rate, channel config, and audio format queried from the output AudioDeviceInfo
            if (ctx != null) {
                // The output device checks below run whether or not Bluetooth is connected, and
                // only fill fields that are still empty.
                try {
                    AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                    if (am != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        AudioDeviceInfo[] outputs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                        if (outputs != null && outputs.length > 0) {
                            // Pick a preferred output (Bluetooth A2DP wins)
                            AudioDeviceInfo leadDev = outputs[0];
                            // A2DP ends the search at once; among the other preferred types the
                            // last one in the list wins, and if none match the first output is
                            // used.
                            for (AudioDeviceInfo d : outputs) {
                                int type = d.getType();
                                if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                                    type == AudioDeviceInfo.TYPE_HDMI ||
                                    type == AudioDeviceInfo.TYPE_HDMI_ARC ||
                                    type == AudioDeviceInfo.TYPE_USB_DEVICE ||
                                    type == AudioDeviceInfo.TYPE_USB_HEADSET || type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                                    leadDev = d;
                                    if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                                        break;
                                    }
                                }
                            }

                            // Name the output when no codec was resolved
                            if (codecName.isEmpty()) {
                                // While connected, a missing codec is named plain A2DP; otherwise
                                // the label follows the chosen output's type, with anything not
                                // HDMI or USB shown as PCM.
                                if (connected) {
                                    codecName = "A2DP";
                                } else {
                                    int type = leadDev.getType();
                                    if (type == AudioDeviceInfo.TYPE_HDMI || type == AudioDeviceInfo.TYPE_HDMI_ARC) {
                                        codecName = "HDMI";
                                    } else if (type == AudioDeviceInfo.TYPE_USB_DEVICE || type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                                        codecName = "USB";
                                    } else {
                                        codecName = "PCM";
                                    }
                                }
                            }

                            // Extract bit depth format fallback if missing
                            if (bitDepth.isEmpty()) {
                                // The first 16- or 24-bit encoding ends the loop; otherwise the
                                // last mapped encoding is kept. Example: encodings float then
                                // 16-bit give 16bit.
                                int[] enc = leadDev.getEncodings();
                                if (enc != null && enc.length > 0) {
                                    for (int e : enc) {
                                        String fb = mapAudioFormatToBitDepth(e);
                                        if (!fb.isEmpty()) {
                                            bitDepth = fb;
                                            if ("16bit".equals(fb) || "24bit".equals(fb)) break; // Favor common 16/24 depth first
                                        }
                                    }
                                }
                            }

                            // Extract channels fallback if missing
                            if (channels.isEmpty()) {
                                // Stereo support wins; otherwise the largest count decides. A list
                                // with only zero counts leaves the field empty and the mask check
                                // below runs.
                                int[] counts = leadDev.getChannelCounts();
                                if (counts != null && counts.length > 0) {
                                    int maxC = 0;
                                    boolean hasStereo = false;
                                    for (int c : counts) {
                                        if (c == 2) hasStereo = true;
                                        if (c > maxC) maxC = c;
                                    }
                                    if (hasStereo) channels = "立体声";
                                    else if (maxC == 1) channels = "单声道";
                                    else if (maxC > 2) channels = maxC + "声道";
                                }
                                if (channels.isEmpty()) {
                                    int[] masks = leadDev.getChannelMasks();
                                    if (masks != null && masks.length > 0) {
                                        String cm = mapChannelConfigToLabel(masks[0]);
                                        if (!cm.isEmpty()) channels = cm;
                                    }
                                }
                            }

                            // Extract sample rate fallback if missing
                            if (sampleRate.isEmpty()) {
                                int[] rates = leadDev.getSampleRates();
                                // A rate is taken from the device only when it reports exactly
                                // one, because a list of rates does not show which one is in use.
                                if (rates != null && rates.length == 1 && rates[0] > 0) {
                                    sampleRate = String.valueOf(rates[0]);
                                }
                            }

                            if ("none".equals(debugStatus)) {
                                debugStatus = "AudioDeviceInfo(type=" + leadDev.getType() + ")";
                            }
                        }
                    }
                    // Fallback to the visualizer's last captured sampling rate
                    if (sampleRate.isEmpty()) {
                        // The visualizer's last rate, then the system output-rate property, are
                        // the last two sources, tried only while the rate is still empty.
                        int visualizerHz = AudioVisualizerHelper.getLastSamplingRateHz();
                        if (visualizerHz > 0) sampleRate = String.valueOf(visualizerHz);
                    }

                    // Fallback to the device OS output sample rate property
                    if (sampleRate.isEmpty()) {
                        if (am != null) {
                            String prop = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
                            if (prop != null && !prop.trim().isEmpty()) {
                                sampleRate = String.valueOf(Integer.parseInt(prop.trim()));
                            }
                        }
                    }
                } catch (Exception ignored) {}
            }

            // The rate is formatted in kilohertz with one decimal. Example: 48000 becomes
            // "48.0kHz" and 44100 becomes "44.1kHz"; zero or less clears it.
            if (!sampleRate.isEmpty()) {
                int hzVal = Integer.parseInt(sampleRate);
                if (hzVal <= 0) {
                    sampleRate = "";
                } else if (hzVal % 1000 == 0) {
                    sampleRate = (hzVal / 1000) + ".0kHz";
                } else {
                    sampleRate = String.format(java.util.Locale.US, "%.1fkHz", hzVal / 1000.0f);
                }
            }

            Log.i(TAG, "Real Audio/BT Spec resolved [" + debugStatus + "]: codec=" + codecName
                    + ", sampleRate=" + sampleRate + ", bitDepth=" + bitDepth + ", channels=" + channels);

            // Keys are added only at the end, so an exception anywhere above returns an empty
            // object.
            res.put("connected", connected);
            res.put("connectionState", connectionState);
            res.put("deviceName", deviceName);
            res.put("deviceAddress", deviceAddress);
            res.put("codec", codecName);
            res.put("sampleRate", sampleRate);
            res.put("bitDepth", bitDepth);
            res.put("channels", channels);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * The overlay appears only if playback is running; otherwise the flag waits for the next play
     * event in handlePlaybackState.
     */
    public void onUserDismissed() {
        mUserDismissed = true;
        if (mIsPlaying) {
            showFloatingView();
        }
    }

    /**
     * Clears the dismissal before removing the overlay, so the next play event brings the activity
     * back rather than the overlay.
     */
    public void restoreFullScreen() {
        mUserDismissed = false;
        hideFloatingView();
        Intent it = new Intent(this, MainActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(it);
    }

    /**
     * Posted so the animation reads mIsPlaying on the main thread after any state change queued
     * before it.
     */
    private void updateFloatingRotationState() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mFloatingView == null || !mIsFloatingShown) return;
                ImageView vinyl = mFloatingView.findViewById(R.id.floatingVinylIcon);
                if (vinyl == null) return;

                if (mIsPlaying) {
                    // An animation already running is left alone, so repeated play events do not
                    // restart the spin.
                    if (vinyl.getAnimation() == null) {
                        android.view.animation.RotateAnimation rotate = new android.view.animation.RotateAnimation(
                                0, 360,
                                android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f,
                                android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f
                        );
                        // One full turn every seven seconds, repeated with a linear interpolator
                        // for a constant speed.
                        rotate.setDuration(7000);
                        rotate.setRepeatCount(android.view.animation.Animation.INFINITE);
                        rotate.setInterpolator(new android.view.animation.LinearInterpolator());
                        vinyl.startAnimation(rotate);
                    }
                } else {
                    vinyl.clearAnimation();
                }
            }
        });
    }

    /**
     * Reads the current fields when the post runs rather than when it was made, so several quick
     * updates show only the latest track.
     */
    private void updateFloatingViewContent() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mFloatingView == null || !mIsFloatingShown) return;
                TextView title = mFloatingView.findViewById(R.id.floatingTrackTitle);
                TextView artist = mFloatingView.findViewById(R.id.floatingTrackArtist);
                ImageView vinyl = mFloatingView.findViewById(R.id.floatingVinylIcon);

                if (title != null) {
                    title.setText(mRealTitle.isEmpty() ? "蓝牙音乐" : mRealTitle);
                    title.setSelected(true);
                }
                if (artist != null) {
                    if (mRealArtist != null && !mRealArtist.isEmpty()) {
                        artist.setText(mRealArtist);
                        artist.setVisibility(View.VISIBLE);
                    } else {
                        artist.setVisibility(View.GONE);
                    }
                }
                if (vinyl != null) {
                    // The disc is rebuilt only when the cached render was cleared, at 44 dp; at
                    // density 2 that is an 88-pixel bitmap.
                    if (mGeneratedVinylBitmap == null) {
                        final float density = getResources().getDisplayMetrics().density;
                        int coverSizePx = (int) (44 * density);
                        mGeneratedVinylBitmap = createVinylBitmap(mCurrentCoverBitmap, coverSizePx);
                    }
                    vinyl.setImageBitmap(mGeneratedVinylBitmap);
                }
            }
        });
    }

    /**
     * Draws a disc on a new square bitmap: a dark base, paired groove rings, a cover or plain
     * colour label, then the spindle hole. Example with 88 px: radius 44, grooves from about 41.4
     * px inwards in steps of about 4 px while above about 25.5 px, label radius 24.2, hole radius
     * about 3.5.
     */
    private Bitmap createVinylBitmap(Bitmap cover, int sizePx) {
        Bitmap out = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        float radius = sizePx / 2f;

        // 1. Draw vinyl disc base (dark circle)
        p.setColor(Color.parseColor("#121316"));
        p.setStyle(Paint.Style.FILL);
        canvas.drawCircle(radius, radius, radius, p);

        // 2. Draw matte grooves (dark rings)
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.2f);

        float maxGrooveRadius = radius * 0.94f;
        float minGrooveRadius = radius * 0.58f;
        float ringStep = sizePx * 0.045f;

        // Each groove is a lighter ring with a darker ring one pixel inside it, giving a two-tone
        // line.
        for (float currentR = maxGrooveRadius; currentR > minGrooveRadius; currentR -= ringStep) {
            p.setColor(Color.parseColor("#1E2026"));
            canvas.drawCircle(radius, radius, currentR, p);
            p.setColor(Color.parseColor("#0A0B0E"));
            canvas.drawCircle(radius, radius, currentR - 1, p);
        }

        // 3. Draw the center label
        float labelRadius = radius * 0.55f;
        if (cover != null) {
            BitmapShader shader = new BitmapShader(cover, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix m = new Matrix();
            // The shorter cover side is scaled to the label diameter and the image centred, so
            // non-square art is cropped to the circle. Example: a 300x300 cover on an 88 px disc
            // scales by about 0.161.
            float scale = (labelRadius * 2f) / Math.min(cover.getWidth(), cover.getHeight());
            m.setScale(scale, scale);
            float tx = radius - (cover.getWidth() * scale) / 2f;
            float ty = radius - (cover.getHeight() * scale) / 2f;
            m.postTranslate(tx, ty);
            shader.setLocalMatrix(m);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(shader);
            canvas.drawCircle(radius, radius, labelRadius, paint);

            p.setColor(Color.parseColor("#40000000"));
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(2f);
            canvas.drawCircle(radius, radius, labelRadius, p);
        } else {
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.parseColor("#E06D53"));
            canvas.drawCircle(radius, radius, labelRadius, p);
        }

        // 4. Draw center spindle hole
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.parseColor("#08090A"));
        float holeRadius = radius * 0.08f;
        canvas.drawCircle(radius, radius, holeRadius, p);

        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.parseColor("#444955"));
        p.setStrokeWidth(1.5f);
        canvas.drawCircle(radius, radius, holeRadius, p);

        return out;
    }

    private void showFloatingView() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A second show while one overlay exists is ignored; a missing window manager
                // means the overlay cannot be added.
                if (mIsFloatingShown || mWindowManager == null) return;
                try {
                    // Overlay windows use the application-overlay type from Android O and the
                    // phone type before it.
                    int layoutParamsType = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ?
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                            WindowManager.LayoutParams.TYPE_PHONE;

                    final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            layoutParamsType,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                            PixelFormat.TRANSLUCENT
                    );

                    params.gravity = Gravity.TOP | Gravity.START;
                    params.x = mFloatingX;
                    params.y = mFloatingY;

                    mFloatingView = LayoutInflater.from(MediaMonitorService.this).inflate(R.layout.floating_vinyl, null);
                    mWindowManager.addView(mFloatingView, params);
                    mIsFloatingShown = true;

                    // Load real-time track cover art into the vinyl
                    if (!mCurrentCoverUrl.isEmpty() &&
                        (!mCurrentCoverUrl.equals(mLoadedBitmapUrl) || mCurrentCoverBitmap == null)) {
                        // A cover URL that was stored while nothing was visible, or whose bitmap
                        // is missing, is downloaded now under the current generation.
                        loadCoverBitmapAsync(mCurrentCoverUrl, mPlaybackGeneration);
                    }

                    // Populate current track and title/artist texts
                    updateFloatingViewContent();

                    // Start rotation animation if music is actively playing
                    updateFloatingRotationState();

                    // Setup draggable touch listeners
                    mFloatingView.setOnTouchListener(new View.OnTouchListener() {
                        // The start point and a move flag are kept per gesture so a tap and a drag
                        // can be told apart on release.
                        private int initialX;
                        private int initialY;
                        private float initialTouchX;
                        private float initialTouchY;
                        private boolean isMove = false;

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    initialX = params.x;
                                    initialY = params.y;
                                    initialTouchX = event.getRawX();
                                    initialTouchY = event.getRawY();
                                    isMove = false;
                                    return true;

                                case MotionEvent.ACTION_MOVE:
                                    int dx = (int) (event.getRawX() - initialTouchX);
                                    int dy = (int) (event.getRawY() - initialTouchY);
                                    // A move of more than 6 pixels on either axis counts as a
                                    // drag; smaller jitter leaves the window still and still
                                    // counts as a tap.
                                    if (Math.abs(dx) > 6 || Math.abs(dy) > 6) {
                                        isMove = true;
                                        params.x = initialX + dx;
                                        params.y = initialY + dy;
                                        mWindowManager.updateViewLayout(mFloatingView, params);
                                    }
                                    return true;

                                case MotionEvent.ACTION_UP:
                                    // A tap restores the activity; a drag saves the final position
                                    // to both the fields and the preferences so the next overlay
                                    // opens there.
                                    if (!isMove) {
                                        // Clicked! Restore full-screen app
                                        restoreFullScreen();
                                    } else {
                                        // Nail down and save new screen coordinates persistently
                                        mFloatingX = params.x;
                                        mFloatingY = params.y;
                                        if (mPrefs != null) {
                                            mPrefs.edit().putInt("pos_x", mFloatingX).putInt("pos_y", mFloatingY).apply();
                                        }
                                        Log.i(TAG, "Floating position saved: (" + mFloatingX + ", " + mFloatingY + ")");
                                    }
                                    return true;
                            }
                            return false;
                        }
                    });

                    Log.i(TAG, "Floating vinyl capsule shown at (" + params.x + ", " + params.y + ")");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to show floating window: " + e.getMessage());
                }
            }
        });
    }

    public void hideFloatingView() {
        // The dismissal flag is cleared at once on the calling thread, while the view removal is
        // posted and happens only if an overlay is showing.
        mUserDismissed = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mIsFloatingShown && mFloatingView != null && mWindowManager != null) {
                    try {
                        ImageView vinyl = mFloatingView.findViewById(R.id.floatingVinylIcon);
                        if (vinyl != null) {
                            vinyl.clearAnimation();
                        }
                        mWindowManager.removeView(mFloatingView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mFloatingView = null;
                    mIsFloatingShown = false;
                    Log.i(TAG, "Floating mini vinyl icon removed");
                }
            }
        });
    }

    /**
     * Chooses pause or play from the service's own mIsPlaying flag rather than asking the
     * controller for its state.
     */
    public void sendPlayPause() {
        if (mActiveController != null && mActiveController.getTransportControls() != null) {
            if (mIsPlaying) {
                mActiveController.getTransportControls().pause();
            } else {
                mActiveController.getTransportControls().play();
            }
        }
    }

    public void sendNext() {
        if (mActiveController != null && mActiveController.getTransportControls() != null) {
            mActiveController.getTransportControls().skipToNext();
        }
    }

    public void sendPrevious() {
        if (mActiveController != null && mActiveController.getTransportControls() != null) {
            mActiveController.getTransportControls().skipToPrevious();
        }
    }

    /**
     * Used for both the sink audio config format and the output device encodings; any value not
     * listed yields an empty string, so callers keep their earlier value.
     */
    private static String mapAudioFormatToBitDepth(int format) {
        switch (format) {
            case AudioFormat.ENCODING_PCM_16BIT: return "16bit";
            case AudioFormat.ENCODING_PCM_8BIT: return "8bit";
            case AudioFormat.ENCODING_PCM_24BIT_PACKED: return "24bit";
            case AudioFormat.ENCODING_PCM_32BIT: return "32bit";
            case AudioFormat.ENCODING_PCM_FLOAT: return "32bit";
            default: return "";
        }
    }
}
