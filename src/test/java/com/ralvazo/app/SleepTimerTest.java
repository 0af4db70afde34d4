/*
 * Checks the sleep timer on a playing stream, set both from the on-screen dialog and through the
 * service's custom session command. The session's extras hold the deadline under "sleepEnd" as an
 * elapsedRealtime value, with 0 meaning no timer. Every test starts playing in launchAndPlay, and
 * time is moved on only by idling the main looper. Timer requests come from the app's own package;
 * a test with another package checks that a trusted outside controller still cannot reach the
 * timer.
 */
package com.ralvazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.session.MediaController;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionError;
import androidx.media3.session.SessionResult;

import com.google.common.util.concurrent.ListenableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.ExecutionException;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SleepTimerTest {
    /**
     * One command object is used both to send timer requests and to look them up among a
     * controller's available commands.
     */
    private static final SessionCommand TIMER = new SessionCommand(RadioService.TIMER, Bundle.EMPTY);
    private AppHost host;
    /**
     * The service's session: its extras show the deadline, and its token lets tests build their
     * own controllers.
     */
    private MediaSession session;

    @Before
    public void launchAndPlay() throws Exception {
        StationServer.song("Midnight Frequencies", "Kaya Bloom", null);
        StationServer.streamUp(true);
        host = new AppHost().open();
        session = host.service.get().onGetSession(null);
        AppHost.idleUntil(() -> host.shows("Tap play to join the live stream"));
        host.tap("Listen live");
        AppHost.idleUntil(() -> host.shows("Playing live · Background listening on"));
    }

    @After
    public void close() {
        host.close();
    }

    private static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private long sleepEnd() {
        // Falls back to 0 when the key is absent, so 0 means no timer is pending.
        return session.getSessionExtras().getLong("sleepEnd", 0);
    }

    @Test
    public void sleepChoiceCountsDownThenStopsPlayback() {
        host.tap("Set sleep timer");
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Stop listening after", dialog.getTitle().toString());
        // Item 0 turns the timer off and item 3 is 60 minutes; item 1, clicked below, is 15
        // minutes.
        assertEquals("Off", dialog.getItems()[0].toString());
        assertEquals("60 minutes", dialog.getItems()[3].toString());
        // Taken before the click, so the deadline must lie between this and now plus 15 minutes,
        // that is 15 × 60,000 = 900,000 ms.
        long chosen = SystemClock.elapsedRealtime();
        dialog.clickOnItem(1);
        AppHost.idleUntil(() -> host.shows("15 min"));
        assertTrue(sleepEnd() >= chosen + 15 * 60_000L && sleepEnd() <= SystemClock.elapsedRealtime() + 15 * 60_000L);
        assertTrue(host.shows("Sleep timer: 15 minutes remaining"));
        // After 61 seconds a full minute has gone, so the label drops from 15 to 14.
        idle(Duration.ofSeconds(61));
        assertTrue(host.shows("14 min"));
        // Another 15 minutes passes the deadline: playback stops and the button goes back to plain
        // "Sleep".
        idle(Duration.ofMinutes(15));
        AppHost.idleUntil(() -> host.shows("Tap play to join the live stream"));
        assertTrue(host.shows("Sleep"));
    }

    @Test
    public void choiceMadeWhileTheAppIsAwayFailsPlainly() {
        host.tap("Set sleep timer");
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The dialog stays open while the activity goes to the background; the choice made then
        // must fail with a toast and set no deadline.
        host.activity.pause().stop();
        dialog.clickOnItem(1);
        assertEquals("Could not set timer", ShadowToast.getTextOfLatestToast());
        assertEquals(0, sleepEnd());
        // The activity is brought back so close() can pause, stop and destroy it in order.
        host.activity.start().resume();
    }

    private MediaController connect(Context context) throws Exception {
        ListenableFuture<MediaController> future = new MediaController.Builder(context, session.getToken()).buildAsync();
        // The future completes only as the looper runs; future.get then throws ExecutionException
        // if the session refused the connection.
        AppHost.idleUntil(future::isDone);
        return future.get();
    }

    private int send(MediaController controller, int minutes) throws Exception {
        Bundle args = new Bundle();
        args.putInt("minutes", minutes);
        ListenableFuture<SessionResult> result = controller.sendCustomCommand(TIMER, args);
        // Returns only the result code, so callers compare it with the SessionResult and
        // SessionError constants.
        AppHost.idleUntil(result::isDone);
        return result.get().resultCode;
    }

    @Test
    public void newChoiceReplacesPendingTimerAndOffCancelsIt() throws Exception {
        MediaController own = connect(RuntimeEnvironment.getApplication());
        assertEquals(SessionResult.RESULT_SUCCESS, send(own, 15));
        // The second request replaces the first: at 16 minutes the 15-minute deadline has passed,
        // yet playback goes on.
        assertEquals(SessionResult.RESULT_SUCCESS, send(own, 60));
        idle(Duration.ofMinutes(16));
        assertTrue(host.shows("Playing live · Background listening on"));
        // Zero minutes cancels the pending timer; 16 + 45 = 61 minutes is past the replaced
        // 60-minute deadline, and playback still runs.
        assertEquals(SessionResult.RESULT_SUCCESS, send(own, 0));
        assertEquals(0, sleepEnd());
        idle(Duration.ofMinutes(45));
        assertTrue(host.shows("Playing live · Background listening on"));
        own.release();
    }

    @Test
    public void minutesOutsideTheChoicesAreRefusedAndKeepPendingTimer() throws Exception {
        MediaController own = connect(RuntimeEnvironment.getApplication());
        assertEquals(SessionResult.RESULT_SUCCESS, send(own, 30));
        long pending = sleepEnd();
        // 20 is not one of the offered choices: it is refused and the 30-minute deadline stays as
        // it was.
        assertEquals(SessionError.ERROR_BAD_VALUE, send(own, 20));
        assertEquals(pending, sleepEnd());
        // After 31 minutes the kept 30-minute timer has fired and playback is stopped.
        idle(Duration.ofMinutes(31));
        AppHost.idleUntil(() -> host.shows("Tap play to join the live stream"));
        own.release();
    }

    @Test
    public void otherPackagesConnectOnlyWhenTrustedAndNeverGetTheTimer() throws Exception {
        // A context that reports another package name, so the session sees a controller from
        // outside the app.
        Context other = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.example.car";
            }
        };
        // Without MEDIA_CONTENT_CONTROL the session refuses the connection and connect throws;
        // once the permission is granted, the same package connects.
        assertThrows(ExecutionException.class, () -> connect(other));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MEDIA_CONTENT_CONTROL);
        MediaController trusted = connect(other);
        assertFalse(trusted.getAvailableSessionCommands().contains(TIMER));
        // media3 refuses a command that the session did not offer before the callback sees it.
        assertNotEquals(SessionResult.RESULT_SUCCESS, send(trusted, 15));
        // The refused request left no deadline behind.
        assertEquals(0, sleepEnd());
        trusted.release();
    }
}
