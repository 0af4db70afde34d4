/*
 * Drives playback end to end through the real screen, service and player, with the station server
 * on this machine supplying the API, stream and artwork. Each test first sets the server's state,
 * then waits for on-screen text instead of calling the player directly, because decoding and
 * network work run on other threads. The server's state is static and outlives a test, so every
 * test resets it in launch before the host is built. Poll-driven tests must set the next reply
 * before advancing looper time, or the poll reads the old state.
 */
package com.ralvazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import station.StationServer;

/**
 * Conscrypt is off, so HTTPS connections use the JVM's own TLS providers.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PlaybackTest {
    /**
     * A fresh host for each test: built in launch, torn down in close.
     */
    private AppHost host;

    @Before
    public void launch() throws Exception {
        // The song is set before the host exists so that the very first now-playing request
        // already sees it.
        StationServer.song("Midnight Frequencies", "Kaya Bloom", null);
        StationServer.streamUp(true);
        host = new AppHost().open();
        // Every test starts from the paused, ready screen.
        AppHost.idleUntil(() -> host.shows("Tap play to join the live stream"));
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void playPauseAndRetryLiveStream() {
        // The tap shows the buffering status at once; idling could let the player reach playing first.
        host.find("Listen live").get(0).performClick();
        assertTrue(host.shows("Connecting to the live stream…"));
        AppHost.idleUntil(() -> host.shows("Playing live · Background listening on"));
        assertTrue(host.shows("Pause live radio"));
        // The service's last foreground notification must open MainActivity when tapped; the class
        // name is read from the saved intent behind its content PendingIntent.
        Notification notification = shadowOf(host.service.get()).getLastForegroundNotification();
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        host.tap("Pause live radio");
        AppHost.idleUntil(() -> host.shows("Tap play to join the live stream"));

        // With the stream down the server answers 503, so the next play attempt must end in the
        // retry state rather than playing.
        StationServer.streamUp(false);
        host.tap("Listen live");
        AppHost.idleUntil(() -> host.shows("Unable to connect. Check your internet and tap Retry."));
        assertTrue(host.shows("Retry live stream"));
        // The stream is brought back before the retry tap, so the retry can reach the playing
        // state again.
        StationServer.streamUp(true);
        host.tap("Retry live stream");
        AppHost.idleUntil(() -> host.shows("Playing live · Background listening on"));
    }

    /** Sets the stand-in's reply, lets the next 30-second poll land, and waits for the title. */
    private void nextPoll(Runnable reply, String title) {
        reply.run();
        // idleFor only moves the main looper's clock; the network reply and UI update can still be
        // pending, hence the wait that follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        AppHost.idleUntil(() -> host.shows(title));
    }

    @Test
    public void nowPlayingChangesAtNextPollWithoutStoppingPlayback() {
        // The launch song shows before any play tap.
        assertTrue(host.shows("Midnight Frequencies"));
        assertTrue(host.shows("Kaya Bloom"));
        host.tap("Listen live");
        AppHost.idleUntil(() -> host.shows("Playing live · Background listening on"));
        // A live reply replaces the song title; the checks after it show the station name in the
        // artist line and the playing status unchanged.
        nextPoll(() -> StationServer.live("DJ Nova"), "Live with DJ Nova");
        assertTrue(host.shows("Sample Station"));
        assertTrue(host.shows("Playing live · Background listening on"));
    }

    @Test
    public void failingRepliesShowTrackInformationUnavailable() {
        // Three bad replies in turn: a 500 status, truncated JSON, and a valid reply padded with 1
        // << 20 = 1,048,576 characters.
        String[][] replies = {{"500", "{}"}, {"200", "{\"is_online\": tru"},
                {"200", "{\"is_online\":true,\"now_playing\":{\"song\":{\"title\":\"Huge\"}},\"pad\":\"" + "x".repeat(1 << 20) + "\"}"}};
        for (String[] reply : replies) {
            nextPoll(() -> StationServer.failing(Integer.parseInt(reply[0]), reply[1]), "Track information unavailable");
            assertTrue(host.shows("Sample Station"));
            // song() clears the failure status, so each loop also proves that the next good poll
            // restores the track.
            nextPoll(() -> StationServer.song("Back Again", "Kaya Bloom", null), "Back Again");
        }
    }

    @Test
    public void artworkFromStationHostReplacesPlaceholder() {
        // The artwork view is found by its content description; the same ImageView is read
        // throughout, so its drawable shows each change.
        ImageView artwork = (ImageView) host.find("WAVIQ Radio studio artwork").get(0);
        nextPoll(() -> StationServer.song("One", "A", "https://radio.station.example/art/waviq_logo.png"), "One");
        // Bitmap widths tell the images apart: 96 after the first art URL, 128 after the second.
        AppHost.idleUntil(() -> artworkWidth(artwork) == 96);
        nextPoll(() -> StationServer.song("Two", "B", "https://radio.station.example/art/brand_logo.png"), "Two");
        AppHost.idleUntil(() -> artworkWidth(artwork) == 128);
        // Art on a different host is not loaded: the view shows a 320-wide image as soon as the
        // title lands, with no wait.
        nextPoll(() -> StationServer.song("Three", "C", "https://media.station.example/art/waviq_logo.png"), "Three");
        assertEquals(320, artworkWidth(artwork));
        // A song without art also leaves the 320-wide image.
        nextPoll(() -> StationServer.song("Four", "D", null), "Four");
        assertEquals(320, artworkWidth(artwork));
    }

    /**
     * Assumes the drawable is a BitmapDrawable; any other kind throws ClassCastException and fails
     * the test.
     */
    private static int artworkWidth(ImageView artwork) {
        return ((BitmapDrawable) artwork.getDrawable()).getBitmap().getWidth();
    }
}
