/*
 * Plays one live audio stream inside a media session service and keeps its now-playing text up to
 * date. onCreate builds an ExoPlayer with a single stream item and wraps it in a MediaSession
 * whose callback filters which controllers may connect and handles a sleep-timer custom command.
 * It then starts the poll loop. Each poll hands an HTTP metadata fetch to a one-thread executor,
 * parses the reply with Station.parse, and posts the result back to the main handler to swap the
 * item's metadata. The destroyed flag and onDestroy's cancelling of callbacks and the executor
 * stop work after teardown.
 */
package com.ralvazo.app;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionCommands;
import androidx.media3.session.SessionError;
import androidx.media3.session.SessionResult;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RadioService extends MediaSessionService {

    /**
     * Custom session action. Only controllers from this app's own package get it offered, and only
     * they have it honored.
     */
    public static final String TIMER = "com.ralvazo.app.SLEEP_TIMER";
    /**
     * Runs on the main looper. The sleep timer, the poll loop and every metadata update run here,
     * so the player is only used from one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Fetches run one at a time and off the main thread. onDestroy shuts this executor down.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private ExoPlayer player;
    private MediaSession session;
    /**
     * Set in onDestroy and read only on the main thread. Queued callbacks check it so they do
     * nothing after release.
     */
    private boolean destroyed;

    /**
     * Pauses and then stops the player. The stream item stays set, so playback can start again
     * later.
     */
    private final Runnable sleep = () -> {
        if (player != null) {
            player.pause();
            player.stop();
        }
    };

    // Refreshes the now-playing metadata every 30 seconds.
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            // Returning here also ends the loop, because the postDelayed at the bottom is never
            // reached.
            if (destroyed) {
                return;
            }
            network.execute(() -> {
                HttpURLConnection connection = null;
                try {
                    // A new connection is opened on each cycle. The 8-second connect and read
                    // timeouts make a stalled server fail the attempt instead of holding the
                    // single worker indefinitely.
                    connection = (HttpURLConnection) new URL(Station.API).openConnection();
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    Station.Track track;
                    try (InputStream in = connection.getInputStream()) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        int read;
                        // The size is checked after each 4096-byte chunk, so at most 1,048,576 +
                        // 4096 bytes are buffered before a large reply throws.
                        while ((read = in.read(buffer)) != -1) {
                            bytes.write(buffer, 0, read);
                            // Refuse responses larger than 1 MiB.
                            if (bytes.size() > 1 << 20) {
                                throw new IOException("Metadata too large");
                            }
                        }
                        // Malformed JSON makes parse throw, and that falls into the catch below.
                        String body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                        track = Station.parse(body);
                    }
                    // ExoPlayer must be used on the thread it was built on, which is the main
                    // looper here.
                    handler.post(() -> {
                        // The service may have been destroyed while the request was in flight.
                        if (destroyed || player == null) return;
                        MediaItem current = player.getCurrentMediaItem();
                        if (current != null) {
                            player.replaceMediaItem(0, current.buildUpon()
                                    .setMediaMetadata(metadata(track.title(), track.artist())
                                            .buildUpon()
                                            .setArtworkUri(track.artwork().isEmpty() ? null : Uri.parse(track.artwork()))
                                            .build())
                                    .build());
                        }
                    });
                } catch (Exception ignored) {
                    // Network errors, timeouts, oversized bodies and bad JSON all end up here and
                    // show fallback text. The freshly built metadata also drops any earlier
                    // artwork URI.
                    handler.post(() -> {
                        if (destroyed || player == null) return;
                        MediaItem current = player.getCurrentMediaItem();
                        if (current != null) {
                            player.replaceMediaItem(0, current.buildUpon()
                                    .setMediaMetadata(metadata("Sample Station", "Track information unavailable"))
                                    .build());
                        }
                    });
                } finally {
                    // Runs on every path, whether the fetch succeeded or failed.
                    if (connection != null) connection.disconnect();
                }
            });
            // The next cycle is scheduled when the fetch is handed off, not when it finishes. A
            // slow fetch therefore leaves the next one queued behind it on the executor.
            handler.postDelayed(this, 30000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        player = new ExoPlayer.Builder(this).build();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build(), true);
        player.setHandleAudioBecomingNoisy(true);
        // Holds wake and Wi-Fi locks while streaming, so playback continues with the screen off.
        player.setWakeMode(C.WAKE_MODE_NETWORK);
        // This is the only item in the player. Polling replaces its metadata at index 0 and never
        // changes its URI or id.
        player.setMediaItem(new MediaItem.Builder()
                .setMediaId("waviq-live")
                .setUri(Station.STREAM)
                .setMediaMetadata(metadata("Sample Station", "Where the world discovers new music"))
                .build());

        // Tapping the session's notification opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        session = new MediaSession.Builder(this, player)
                .setSessionActivity(contentIntent)
                .setCallback(new MediaSession.Callback() {
                    // Only this app and trusted controllers may connect; only this app gets the sleep timer.
                    @Override
                    public MediaSession.ConnectionResult onConnect(MediaSession session, MediaSession.ControllerInfo controller) {
                        if (!getPackageName().equals(controller.getPackageName()) && !controller.isTrusted()) {
                            return MediaSession.ConnectionResult.reject();
                        }
                        // Starts from the default command set and adds the timer only for this
                        // app's package. Other controllers that pass the check can connect but are
                        // not offered the timer.
                        SessionCommands.Builder commands = MediaSession.Callback.super.onConnect(session, controller).availableSessionCommands.buildUpon();
                        if (getPackageName().equals(controller.getPackageName())) {
                            commands.add(new SessionCommand(TIMER, Bundle.EMPTY));
                        }
                        return new MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                                .setAvailableSessionCommands(commands.build())
                                .build();
                    }

                    @Override
                    public ListenableFuture<SessionResult> onCustomCommand(MediaSession session, MediaSession.ControllerInfo controller,
                                                                             SessionCommand custom, Bundle args) {
                        // The caller's package is checked again here instead of relying on the
                        // command set granted at connection.
                        if (TIMER.equals(custom.customAction) && getPackageName().equals(controller.getPackageName())) {
                            // A missing key yields 0, which cancels any pending timer.
                            int minutes = args.getInt("minutes", 0);
                            // For example, 45 returns ERROR_BAD_VALUE and leaves any existing
                            // timer untouched.
                            if (minutes != 0 && minutes != 15 && minutes != 30 && minutes != 60) {
                                return Futures.immediateFuture(new SessionResult(SessionError.ERROR_BAD_VALUE));
                            }
                            // The earlier timer is removed before a new one is posted, so repeated
                            // commands never stack.
                            handler.removeCallbacks(sleep);
                            // sleepEnd is an elapsedRealtime timestamp, and 0 means no timer. For
                            // example, 15 minutes sent at 1,000,000 ms gives 1,900,000.
                            long at = minutes == 0 ? 0 : SystemClock.elapsedRealtime() + minutes * 60_000L;
                            Bundle out = new Bundle();
                            out.putLong("sleepEnd", at);
                            session.setSessionExtras(out);
                            if (minutes > 0) {
                                handler.postDelayed(sleep, minutes * 60_000L);
                            }
                            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
                        }
                        return Futures.immediateFuture(new SessionResult(SessionError.ERROR_NOT_SUPPORTED));
                    }
                })
                .build();
        // The first fetch starts immediately, and the runnable then reschedules itself every 30
        // seconds.
        handler.post(poll);
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        // Every controller gets the same session, and onConnect decides which ones are accepted.
        return session;
    }

    @Override
    public void onDestroy() {
        // Set first so that posts arriving from the worker after the handler is cleared still
        // return early.
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        // Interrupts any fetch in flight. A post it still makes sees destroyed and does nothing.
        network.shutdownNow();
        if (player != null) {
            player.release();
            player = null;
        }
        if (session != null) {
            session.release();
            session = null;
        }
        super.onDestroy();
    }

    /**
     * Metadata is built fresh with the fixed station name and no artwork, so callers that want
     * artwork add it themselves.
     */
    private MediaMetadata metadata(String title, String artist) {
        return new MediaMetadata.Builder()
                .setTitle(title)
                .setArtist(artist)
                .setStation("Sample Station")
                .build();
    }
}
